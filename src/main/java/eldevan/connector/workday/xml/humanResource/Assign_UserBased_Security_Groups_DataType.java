package eldevan.connector.workday.xml.humanResource;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * 
 *        Represents a collection of UserBased Security Groups assigned to a
 *        specific Workday Account. This object will contain the Workday_Account
 *        Object ID along with a collection of User-Based Security Group Object
 *        IDs. In the event that the account has no groups assigned to it, this
 *        object will consist of only the Workday Account.
 *      
 * 
 * <p>Java class for Assign_User-Based_Security_Groups_Data complex type.
 * 
 */
public class Assign_UserBased_Security_Groups_DataType implements WorkdayXMLRequest {

	protected System_UserObjectType localWorkday_Account_Reference;
	/**
	 * The setter stores the caller's list itself, not a copy, so later changes to that list show
	 * up in toXML.
	 */
	protected List<UserBased_Security_GroupObjectType> localUserBased_Security_Group_Reference;

	// indicator field
	protected boolean localUserBased_Security_Group_ReferenceTracker = false;

	public Assign_UserBased_Security_Groups_DataType() {
	}
	
	/**
	 * Gets the value of the workday_Account_Reference property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link System_UserObjectType }
	 *     
	 */
	public System_UserObjectType getWorkday_Account_Reference() {
		return localWorkday_Account_Reference;
	}

	/**
	 * Sets the value of the workday_Account_Reference property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link System_UserObjectType }
	 *     
	 */
	public void setWorkday_Account_Reference(System_UserObjectType value) {
		localWorkday_Account_Reference = value;
	}

	/**
	 * Gets the value of the userBased_Security_Group_Reference property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot, or null if no list has been set or added to.
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link UserBased_Security_GroupObjectType }
	 * 
	 */
	public List<UserBased_Security_GroupObjectType> getUserBased_Security_Group_Reference() {
		return localUserBased_Security_Group_Reference;
	}
	
	public void setUserBased_Security_Group_Reference(List<UserBased_Security_GroupObjectType> userBased_Security_Group_Reference) {
		if (userBased_Security_Group_Reference != null) {
			localUserBased_Security_Group_ReferenceTracker = true;
		}
		else {
			localUserBased_Security_Group_ReferenceTracker = false;
		}
		this.localUserBased_Security_Group_Reference = userBased_Security_Group_Reference; 
	}
	
	/**
	 * The list is created on the first add, so adding works whether or not a list was set. A list
	 * passed to the setter is appended to directly.
	 */
	public void addUserBased_Security_Group_Reference(UserBased_Security_GroupObjectType group) {
		if (localUserBased_Security_Group_Reference == null) {
			localUserBased_Security_Group_Reference = new ArrayList<UserBased_Security_GroupObjectType>();
		}
		localUserBased_Security_Group_ReferenceTracker = true;
		this.localUserBased_Security_Group_Reference.add(group);
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<bsvc:Assign_User-Based_Security_Groups_Data>");
		if (localWorkday_Account_Reference != null)
			sb.append(localWorkday_Account_Reference.toXML());
		if (!Util.isEmpty(localUserBased_Security_Group_Reference)) {
			// toXML is called on each element, so every entry in the list must be non-null.
			for (UserBased_Security_GroupObjectType i : localUserBased_Security_Group_Reference) {
				sb.append(i.toXML());
			}
		}
		sb.append("</bsvc:Assign_User-Based_Security_Groups_Data>");
		return sb.toString();	
	}
}
