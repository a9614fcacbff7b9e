/*
 * Holds one attribute change: its name, its values and the Item.Operation to apply. Only code in
 * this package can construct one, and the getters only read the fields.
 */
package eldevan.connector.cerner.model;

import java.util.ArrayList;
import java.util.List;

import eldevan.Item;

/**
 * This class holds the name, values and operation of a particular attribute
 */
public class ModifiedItem {

	ModifiedItem (String name, List<String> value , Item.Operation operation ) {

		this.value = new ArrayList<String>();

		this.name = name;
		// Keeps the caller's list itself, so later changes to that list show through getValue.
		this.value = value;
		this.operation = operation;

	}

	private String name ;
	private List<String> value ;
	private Item.Operation operation;

	public String getName() {
		return name;
	}

	public List<String> getValue() {
		return value;
	}

	public Item.Operation getOperation() {
		return operation;
	}
}
