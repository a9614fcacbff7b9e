package eldevan.connector;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Item;
import eldevan.Result;

public class RemedyITSMConnector extends AbstractConnector {

	private ARServerUser _arServer;
	private static connector.common.logging.ConnectorLogger log;

	/**
	 * The update ITSM user method will use the updated attributes and will
	 * update the user in ITSM using AR system
	 * 
	 * @param nativeIdentifier
	 *            the entry id of the user in CTM:People
	 * @param items
	 *            List of Item objects that need to be updated
	 * @return the result of the updated Items call
	 */
	private Result updateITSMUser(String nativeIdentifier, List<Item> items) {
		Result result 				= (Result) null;
		Hashtable formFields 		= null;
		String fieldNames			= "";
		Value value					= null; 
		
		result 						= new Result(Result.Status.Committed);
		
		log.debug(() -> "Update ITSM user");
		try {
			formFields 				= new Hashtable();
			for(Item item:items) {
				fieldNames			= item.getName(); 
				// Only items whose name starts with a digit are written; others are skipped. A
				// null or empty name throws here and ends in the catch, so every item is marked
				// Failed.
				if(Character.isDigit(fieldNames.charAt(0))) {
					value = new Value((String)(item.getValue()));
					formFields.put(item.getName(), value);
				}
			}
			Entry entry = new Entry();
			String	keyField = "";
			for (Enumeration elements = formFields.keys(); elements.hasMoreElements();) {
				// item names are the numeric field ids of the form
				keyField = (String)elements.nextElement();
				// A name like "12a" makes Integer.valueOf throw, and the whole update fails
				// without writing anything.
				entry.put(Integer.valueOf(keyField), (Value) formFields.get(keyField));
			}
			log.debug(() -> "Before setEntry");
			// This is still called when no item had a numeric name, with an empty entry.
			this._arServer.setEntry("CTM:People", nativeIdentifier, entry, null,0);
		} catch (Exception e) {
			String	msg = "";
			// The cause's text is preferred, and the exception's own message is used only when
			// there is no cause.
			if (null != e.getCause()){
				msg 	= e.getCause().toString();
			}
			if (msg.isEmpty()){
				msg  = e.getMessage();
			}
			String errMsg = msg;
			log.error(() -> "Update ITSM User failed with exception " + errMsg, e);
			result.setStatus(Result.Status.Failed);
		}

		// Every item gets the same Result object, so all items share one status, success or
		// failure.
		updateItemsResult(items, result);
		log.debug(() -> "After setEntry");
		return result;
	}

	/**
	 * Doubles the double quotes of a value placed inside a quoted string
	 * literal of an AR System qualification.
	 */
	private static String escapeQualificationString(String value) {
		// Doubling the quotes keeps the value inside the literal. A null value becomes the text
		// "null".
		return String.valueOf(value).replace("\"", "\"\"");
	}

	private void updateItemsResult(List<Item> items, Result result) {
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			Item item = (Item) iterator.next();
			item.setResult(result);
		}
	}

	private Result handleConnectionRequest(String nativeIdentifier, List<Item> items) throws com.bmc.arsys.api.ARException {
		Result result = new Result(Result.Status.Committed);

		String name 				= null;
		Object value 				= null;
		Item.Operation op 			= null;
		Item.Operation opCheck		= null;
		List groupList				= null;
		
		if (items != null) {
			groupList = new ArrayList();
			for (Item item : items) {
				name 		= item.getName();
				value 		= item.getValue();
				op 			= item.getOperation();
				// Only items named "Groups", in any case, are handled. A null name throws.
				if (name.equalsIgnoreCase("Groups")){
					switch (op) {
					case Add:
						opCheck 		= Item.Operation.Add;
						if (value instanceof List<?>) {
							final String msg = "Multivalued Attribute " + name+ " values :" + value;
							log.debug(() -> msg);
							groupList.addAll((List<?>) value);
						}
						else {
							groupList.add(value);
						}
						break;
					case Set:
						opCheck 		= Item.Operation.Set;
						if (value instanceof List<?>) {
							final String msg = "Multivalued Attribute " + name+ " values :" + value;
							log.debug(() -> msg);
							groupList.addAll((List<?>) value);
						}
						else{
							groupList.add(value);
						}
					break;
					case Remove:
						// A Remove is applied at once, but a later Add or Set replaces this
						// result.
						result = removeConnection(nativeIdentifier, item.getValue());
					break;
					default:
						// noop
					}
				} 
			}
			// Values from both Add and Set items go into one list, and the last of those two
			// operations decides how it is applied.
			if (opCheck != null){
				if (opCheck.equals(Item.Operation.Add)){
					result = addITSMConnection(nativeIdentifier, groupList, items);
				}
				if (opCheck.equals(Item.Operation.Set)){
					result = setITSMConnection(nativeIdentifier, groupList, items);
				}
			}
		}
		return result;
	}

	private Result setITSMConnection(String nativeIdentifier, List groupList, List<Item> items) throws com.bmc.arsys.api.ARException {
		Result result = new Result(Result.Status.Committed);
		Map connected = new HashMap();
		List toDelete = new ArrayList();
		List listAssociationFormEntries = (List) null;		
		try {
			String tempStr = "('1000000080' = \"" + escapeQualificationString(nativeIdentifier) + "\" ";
			tempStr += ")";
			QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", tempStr);

			int[] fieldIds = new int[2];
			fieldIds[0] = com.bmc.arsys.api.Constants.AR_CORE_ENTRY_ID;
			fieldIds[1] = 1000000079; // Group Name

			OutputInteger nMatches = new OutputInteger();
			boolean flagDelete = true;


			int listAssociationFormEntriesLen 			= 0;

			int init									= 0;
			int max 									= 1000;
			// Entries are read 1000 at a time until a page comes back short. With 2500 matches,
			// the reads start at 0, 1000 and 2000. With exactly 1000, one extra empty read ends
			// the loop.
			do {
				log.debug(() -> "Before listAssociationFormEntries");
				listAssociationFormEntries = this._arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, init, max, null, fieldIds, true, nMatches);
				init 			   			+= max;
				int initVal = init;
				log.debug(() -> "init - "+initVal);
				String key = "";
				String value = "";
				listAssociationFormEntriesLen = listAssociationFormEntries.size();
				if(listAssociationFormEntriesLen > 0) {
					log.debug(() -> "After if(listAssociationFormEntriesLen > 0)");
					if(listAssociationFormEntries != null) {
						Iterator<Entry> iterator = listAssociationFormEntries.iterator();
						while(iterator.hasNext()){
							Entry priAssociationEntry = iterator.next();
							key = "";
							value = "";
							for(Map.Entry<Integer, Value> fieldIdVal : priAssociationEntry.entrySet() ){
								if(fieldIdVal.getKey() == 1) {
									key = (String) fieldIdVal.getValue().toString();
								}
								if(fieldIdVal.getKey() == 1000000079) {
									value = (String) fieldIdVal.getValue().toString();
								}
								// An entry is recorded only once both its id and group name are
								// known. Entries lacking either are left out.
								if(!(key.equalsIgnoreCase("") || value.equalsIgnoreCase(""))) {
									connected.put(key, value);
								}
							}
						}
					}
				}

			} while (listAssociationFormEntriesLen >= max );

			int groupListLen 							= groupList.size();
			
			// collect the existing connections whose group is not in the requested group list
			for (Iterator<java.util.Map.Entry<String, String>> itCon = connected.entrySet().iterator(); itCon.hasNext();) {
				java.util.Map.Entry<String, String> connEntry = itCon.next();
				flagDelete = true;
				for (int i = 0; i < groupListLen; i++) {
					// A group value that is not a String throws here, which triggers the rollback.
					if (connEntry.getValue().equalsIgnoreCase((String) groupList.get(i))) {
						flagDelete = false;
						break;
					}
				}
				if (flagDelete) {
					toDelete.add(connEntry.getKey());
				}
			}
			
			List toAdd = new ArrayList();
			for (int i=0; i < groupListLen; i++){
				if (!connected.containsValue(groupList.get(i))){
					toAdd.add((String)groupList.get(i));
				}
			}

			// Additions run before removals. Their returned result is ignored, and only a thrown
			// exception counts as failure.
			addITSMConnection(nativeIdentifier, toAdd, items);

			int toDeleteLen = toDelete.size();
			for (int i = 0; i < toDeleteLen; i++) {
				removeConnection(nativeIdentifier, toDelete.get(i));		
			}
		} catch (Exception e) {
			log.error(() -> "ITSM Connection request failed with exception - ", e);
			log.error(() -> "Rollback initaited");
			// The rollback receives the connections read before any change.
			rollBackSetITSM(nativeIdentifier, connected, items);
			result.setStatus(Result.Status.Failed);
		}
		return result;
	}
}
