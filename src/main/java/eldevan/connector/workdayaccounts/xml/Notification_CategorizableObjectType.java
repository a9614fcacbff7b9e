/*
 * Collects ID entries for one categorizable object in a list that can be replaced wholesale with
 * setID or grown one entry at a time with addID.
 */
package eldevan.connector.workdayaccounts.xml;

import java.util.ArrayList;
import java.util.List;

public class Notification_CategorizableObjectType implements WorkdayAccountsXMLRequest{
	protected List<Notification_CategorizableObjectIDType> localID;
	
	
	public List<Notification_CategorizableObjectIDType> getID() {
		return localID;
	}

	
	protected void validateID(List<Notification_CategorizableObjectIDType> param){
		
	}

	
	public void setID(List<Notification_CategorizableObjectIDType> param){
		
		validateID(param);
		
		// Keeps the caller's list itself rather than a copy, so later edits made through either
		// reference are shared.
		this.localID=param;
	}
	
	public void addID(Notification_CategorizableObjectIDType param){
		// The list is created on first add; until then getID returns null unless setID has run.
		if (localID == null){
			localID = new ArrayList<Notification_CategorizableObjectIDType>(){};
		}

		localID.add(param);
	}

	public String toXML(){
		return null;
	}


	
	

}
