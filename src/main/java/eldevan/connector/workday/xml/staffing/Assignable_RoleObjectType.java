package eldevan.connector.workday.xml.staffing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Assignable_RoleObjectType implements XmlRequest {

	protected Assignable_RoleObjectIDType[] localID;

	protected String localDescriptor;

	public Assignable_RoleObjectType() {
	}

	/**
	 * Returns local variable localID
	 * 
	 * @return local variable localID
	 */
	public Assignable_RoleObjectIDType[] getID() {
		return localID;
	}

	/**
	 * Hook to validate values for variable usage; currently accepts any value
	 * 
	 * @param param
	 */
	protected void validateID(Assignable_RoleObjectIDType[] param) {
	}

	/**
	 * Sets local variable
	 * 
	 * @param param
	 *            value to use
	 */
	public void setID(Assignable_RoleObjectIDType[] param) {
		// An override of validateID can reject a value by throwing before the field changes.
		validateID(param);
		this.localID = param;
	}

	/**
	 * Convenience method to add variable
	 * 
	 * @param param
	 *            value to add
	 */
	public void addID(Assignable_RoleObjectIDType param) {
		Assignable_RoleObjectIDType[] temp;
		List<Assignable_RoleObjectIDType> arraylist;

		// A null list counts as empty, so the first add yields a one-element array.
		if (localID == null) {
			localID = new Assignable_RoleObjectIDType[0];
		}
		// Each add builds a new array, so an array already returned by getID keeps its old
		// contents.
		arraylist = new ArrayList<Assignable_RoleObjectIDType>(Arrays.asList(localID));
		arraylist.add(param);
		temp = new Assignable_RoleObjectIDType[arraylist.size()];
		localID = arraylist.toArray(temp);
	}

	/**
	 * Returns local variable localDescriptor
	 * 
	 * @return local variable localDescriptor
	 */
	public String getDescriptor() {
		return localDescriptor;
	}

	/**
	 * Sets local variable
	 * 
	 * @param param
	 *            value to use
	 */
	public void setDescriptor(String param) {
		this.localDescriptor = param;
	}

	/* (non-Javadoc)
	 * @see eldevan.connector.workday.xml.staffing.XmlRequest#toXml()
	 */
	@Override
	public String toXml() {
		StringBuilder out = new StringBuilder();

		out.append("<bsvc:Assignable_Role_Reference>\n");
		// With no IDs the element is still written, empty; IDs appear in array order.
		if (this.localID != null) {
			for (Assignable_RoleObjectIDType id : this.localID) {
				out.append(id.toXml());
			}
		}
		out.append("</bsvc:Assignable_Role_Reference>");

		return out.toString();
	}
}
