package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.Item;

public class RemedyITSMConnector
	extends AbstractConnector 
{	
	private ARServerUser _arServer;
	private String		_admin;
	private String		_appType;
	
	private static ConnectorLogger log;
    
	private String createAccount(String identity, List<Item> attrs) throws ARException, Exception {
		String tempVal = "";
		Hashtable<String,Value> joinAttrs = new Hashtable<String,Value>();
		String formName = "";
		if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) formName = "CTM:People";
		else formName = "User";
		boolean updateItsmGroup = false;
		String assignmentAvailability = ""; 
		List<String> groups = new ArrayList<String>();
		for(Item attr : attrs) { 
			tempVal = attr.getName();
			// Names starting with a digit are Remedy field IDs and are sent as is. Every key put
			// in joinAttrs must parse with Integer.valueOf, or building the entry throws
			// NumberFormatException.
			if(Character.isDigit(tempVal.charAt(0))) {
				if(tempVal.equalsIgnoreCase(Integer.toString(104))) { 
					if ( attr.getValue() instanceof List )
					{
						log.debug( () -> 
						{
							return "Remedy : Multivalued Group Attribute";
						} );
						// Each element is cast to String, so any other element type throws
						// ClassCastException.
						Iterator iterator = ((List)attr.getValue()).iterator();
						while ( iterator.hasNext() )
						{
							String group = (String)iterator.next();
							groups.add(group);							
						}
						
					}
					else {
						groups.add((String)attr.getValue());
					}
				}
				else if(_appType.equalsIgnoreCase("BMC ITSM - Direct") && tempVal.equalsIgnoreCase(Integer.toString(1000000346))) {
					assignmentAvailability = attr.getValue().toString();
				}
				else if(isBMCRemedyApp(_appType) && tempVal.equalsIgnoreCase("124")) {
					// Field 124 is sent only when its value is "Yes"; any other value leaves it
					// out of the entry.
					if(attr.getValue().toString().equalsIgnoreCase("Yes")) {
						joinAttrs.put(tempVal, new Value((String) attr.getValue()));
					}
				}
				else if(_appType.equalsIgnoreCase("BMC ITSM - Direct") && tempVal.equalsIgnoreCase(Integer.toString(1000000025))) {
					if(attr.getValue().toString().equalsIgnoreCase("Yes")) {
						joinAttrs.put(tempVal, new Value("No"));
						updateItsmGroup = true;
					}
					else {
						joinAttrs.put(tempVal, new Value("No"));
					}
				}
				else {
					joinAttrs.put(tempVal, new Value((String) attr.getValue()));										
				}
			}
			else if(tempVal.equalsIgnoreCase("Groups")) {
				if ( attr.getValue() instanceof List )
				{
					log.debug( () -> 
					{
						return "ITSM : Multivalued Group Attribute";
					} );
					Iterator iterator = ((List)attr.getValue()).iterator();
					while ( iterator.hasNext() )
					{
						String group = (String)iterator.next();
						groups.add(group);
					}
					
				}
				else {
					groups.add((String)attr.getValue());
				}
			}
			else {
				if(isBMCRemedyApp(_appType)) {
					// For Remedy types the password goes to field 102; for other types it is
					// dropped.
					if("Password".equalsIgnoreCase(tempVal)) joinAttrs.put("102", new Value((String)attr.getValue()));
				}
			}
		}
		String identityId = "";
		// Field 2 always gets the admin name, replacing any value passed in for it.
		joinAttrs.put("2", new Value(this._admin));
		Entry entry = new Entry();
		Enumeration e = joinAttrs.keys();
		String key = "";	
		
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			entry.put(Integer.valueOf(key), (Value) joinAttrs.get(key));
		}
		log.debug( () -> 
		{
			return "Before createEntry";
		} );
		identityId = _arServer.createEntry(formName, entry);
		
		final String identityIdSave = identityId; 
		log.debug( () -> 
		{
			return "After createEntry.  EntryID - " + identityIdSave;
		} );
		
		if(isBMCRemedyApp(_appType)) { //set more than only one groups
			if(!groups.isEmpty()) {
				int groupListLen = groups.size();
				for( int i = 0; i < groupListLen; i++ ) { //set more than 1 group for remedy app
					if(!groups.get(i).equalsIgnoreCase("")) addRemedyConnection(identityId, groups.get(i));
				}
			}	
		}else{
			// The ITSM path checks only the first group for an empty name, while the Remedy path
			// skips each empty name.
			if(!groups.isEmpty() && !groups.get(0).equalsIgnoreCase("")) {
				addITSMConnection(identityId, groups, attrs);
			}
		}
		// Field 1000000025 is always created as "No"; when "Yes" was requested it is switched on
		// only here, after the user and its group connections exist.
		if(updateItsmGroup) {
			log.debug( () -> 
			{
				return "Update ITSM user";
			} );
			joinAttrs.clear();
			joinAttrs.put(Integer.toString(1000000346), new Value(assignmentAvailability));
			joinAttrs.put(Integer.toString(1000000025), new Value( "0"));
			e = joinAttrs.keys();
			key = "";	
			entry.clear();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				entry.put(Integer.valueOf(key), (Value) joinAttrs.get(key));
			}
			log.debug( () -> 
			{
				return "Before setEntry";
			} );
			// Only reached for "BMC ITSM - Direct", so the form matches the one used at creation.
			_arServer.setEntry("CTM:People", identityId, entry, null, 0);
			log.debug( () -> 
			{
				return "After setEntry";
			} );
		}
		return identityId;
	}
	
	/**
	 * Every attribute name must be a numeric field ID, and field 2 is always set to the admin
	 * name.
	 */
	private String createGroup(String identity, List<Item> attrs) throws ARException, Exception {
		String tempVal = "";
		Hashtable<String,Value> joinAttrs = new Hashtable<String,Value>();
		String formName = "";
		if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) formName = "CTM:Support Group";
		else formName = "Group";
		Iterator iterator = attrs.iterator();
		while ( iterator.hasNext() )
		{
			Item attr = (Item) iterator.next();
			tempVal = attr.getName();
			joinAttrs.put(tempVal, new Value((String) attr.getValue()));
		}
		String groupId = "";
		joinAttrs.put("2", new Value(this._admin));
		Entry entry = new Entry();
		Enumeration e = joinAttrs.keys();
		String key = "";	
		
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			entry.put(Integer.valueOf(key), (Value) joinAttrs.get(key));
		}
		log.debug( () -> 
		{
			return "Before createEntry";
		} );
		groupId = _arServer.createEntry(formName, entry);
		
		final String groupIdSave = groupId;
		log.debug( () -> 
		{
			return "After createEntry.  EntryID - " + groupIdSave;
		} );
		
		return groupId;
	}
	
	/**
	 * Matches either Remedy type name, ignoring case.
	 */
	private boolean isBMCRemedyApp(String appType) {
		boolean rarSel = false;
		if(appType.equalsIgnoreCase("BMC Remedy - Direct") || appType.equalsIgnoreCase("BMC Remedy")) rarSel = true;
		return rarSel;
	}

}
