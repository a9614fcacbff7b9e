package eldevan.connector.workday.xml.humanResource;

/**
 * The type of an ID's parent (e.g. Integration_Document_Name); written as the parent_type
 * attribute's value, which is its text.
 */
public class Parent_type_type0 {

	private String localParent_type_type0;

	public Parent_type_type0() {
	}

	public void setParent_type_type0(String param) {
		this.localParent_type_type0 = param;
	}

	@Override
	public String toString() {
		return localParent_type_type0;
	}
}
