package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

public class RemedyITSMConnector extends AbstractConnector {
		
	private ARServerUser _arServer;


	private static ConnectorLogger log;

	/**
	 * Doubles embedded double quotes so the value is read as a single
	 * string literal inside a qualification.
	 */
	private static String quoteQualificationString(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}


	private void rollBackSetITSM(String nativeIdentifier, Map<String, String> connected, List<Item> items) throws ConnectorException {
		try {
			// The identifier is quoted with doubled inner quotes so it stays one string literal in
			// the qualification.
			String strQualification = "('1000000080' = \"" + quoteQualificationString(nativeIdentifier) + "\" )";
			QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", strQualification);

			List listAssociationFormEntries = null;
			OutputInteger nMatches = new OutputInteger();
			
			// Field 1 values are collected below and passed to deleteEntry as entry IDs.
			int[] fieldIds = { 1, 1000000079 };
			int init = 0;
			int max = 1000;
			int listAssociationFormEntriesLen = 0;
			List<String> associationIDs = new ArrayList<>();
			
			// Fetch the user's support group associations page by page
			do {
				log.debug(() -> "Before listAssociationFormEntries");
				listAssociationFormEntries = _arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, init, max, null,
						fieldIds, true, nMatches);
				// The offset advances by a full page whether or not the page was full; initVal is
				// an effectively final copy for the lambda.
				init = init + max;
				int initVal = init;
				log.debug(() -> "init - " + initVal);
				listAssociationFormEntriesLen = listAssociationFormEntries.size();
 
				if (listAssociationFormEntriesLen > 0) {
					log.debug(() -> "After if(listAssociationFormEntriesLen > 0)");

					if (listAssociationFormEntries != null) {
						for (Entry priAssociationEntry : (List<Entry>) listAssociationFormEntries) {

							for (Map.Entry fieldIdVal : priAssociationEntry.entrySet()) {
								if ((Integer) fieldIdVal.getKey() == 1) {
									String associationID = ((Value) fieldIdVal.getValue()).toString();
									associationIDs.add(associationID);
								}
							}
						}
					}
				}
			} while (listAssociationFormEntriesLen >= max);

			// All IDs are gathered before any delete, so removing entries cannot shift the offsets
			// of pages still to be read.
			int associationIDsLen = associationIDs.size();
			for (int i = 0; i < associationIDsLen; i++) {
				String associationID = associationIDs.get(i);
				_arServer.deleteEntry("CTM:Support Group Association", associationID, 0);
			}

			// Restore the previously connected groups
			List groupList = new ArrayList<>();
			for (Map.Entry<String, String> entry : connected.entrySet()) {
				// Empty values are skipped so that only real groups are re-added.
				if (!entry.getValue().equalsIgnoreCase("")) {
					groupList.add(entry.getValue());
				}
			}
			addITSMConnection(nativeIdentifier, groupList, items);

		} catch (Exception e) {
			// Prefer the cause's text and fall back to the exception's own message when there is
			// no cause.
			String errorMsg = "";
			if (e.getCause() != null) {
				errorMsg = e.getCause().toString();
			}
			if(errorMsg.isEmpty()) {
				errorMsg = e.getMessage();
			}
			String errMsg = errorMsg; 
			log.error(() -> "Roll back of set connection failed with exception  - " + errMsg, e);
			throw new ConnectorException("Exception occurred :" + errorMsg, e);
		}

	}

	
	/**
	 * Sets the Remedy connection for the user specified  
	 */
	private Result setRemedyConnection(String nativeIdentifier, List groupList) throws ARException {
		
		log.debug(() -> "Inside setRemedyConnection");

		Result result = new Result(Result.Status.Committed);
		// Stays empty until field 104 is read, so a failure before that makes the rollback write
		// an empty value.
		String connected = "";
		try {
			int[] ids = { 104 };
			Entry entry = null;
			log.debug(() -> "Before getEntry");
			entry = _arServer.getEntry("User", nativeIdentifier, ids);
			log.debug(() -> "After getEntry");

			Value value = null;
			Value compare = null;

			// Remember the current connected groups for a rollback
			for (Map.Entry fieldVal : entry.entrySet()) {
				if ((Integer) fieldVal.getKey() == 104) {
					value = (Value) fieldVal.getValue();
					compare = new Value();
					// An empty Value leaves connected as "".
					if (!value.equals(compare)) {
						connected = ((Value) fieldVal.getValue()).toString();
					}
				}
			}			
			
			int[] id = { 106 };
			List groupIDs = new ArrayList<>();
			String groupID = null;
			List entryList = null;

			entry = null;
			groupList.size();
			entryList = _arServer.getListEntryObjects("Group", groupList, id);
			for (Iterator iterator2 = entryList.iterator(); iterator2.hasNext();) {
				Entry listValue = (Entry) iterator2.next();
				for (Iterator iterator3 = listValue.entrySet().iterator(); iterator3.hasNext();) {
					Map.Entry fieldVal = (Map.Entry) iterator3.next();
					if ((Integer) fieldVal.getKey() == 106) {
						groupID = ((Value) fieldVal.getValue()).toString();
						break;
					}
				}
				groupIDs.add(groupID);
			}
			
			String gId = groupID;
			log.debug(() -> "The groupIDs are - " + gId);
			StringBuffer groupBuffer = new StringBuffer();
			int groupIDLen = groupIDs.size();
			for (int i = 0; i < groupIDLen; i++) {
				// IDs "10" and "20" give "10;20;", with a trailing separator.
				groupBuffer.append((String) groupIDs.get(i)).append(";");
			}

			log.debug(() -> "The groupBuffer is - " + groupBuffer);
			String groupString = new String(groupBuffer);
			

			entry = new Entry();

			// Replaces the whole field 104 value with the joined group IDs.
			entry.put(104, new Value(groupString));
			log.debug(() -> "Before setEntry");
			_arServer.setEntry("User", nativeIdentifier, entry, null, 0);
			log.debug(() -> "After setEntry");

		} catch (Exception e) {
			log.error(() -> "Set Remedy Connection failed - " + e.getMessage(), e);
			log.error(() -> "Rollback initiated");
			// Writes back the saved value; an ARException here escapes the method.
			Entry entry = new Entry();
			entry.put(104, new Value(connected));
			log.debug(() -> "Before setEntry");
			_arServer.setEntry("User", nativeIdentifier, entry, null, 0);
			log.debug(() -> "After setEntry");
			log.error(() -> "Rollback completed");
			// The failure is reported through the result status, not by throwing.
			result.setStatus(Result.Status.Failed);
		}

		log.debug(() -> "Exiting setRemedyConnection");
		return result;


	}

}
