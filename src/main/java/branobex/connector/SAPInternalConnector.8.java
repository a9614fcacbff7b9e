package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import connector.common.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.object.Attributes;

public class SAPInternalConnector extends AbstractConnector {

	private static Log log;

	/**
	 * Language used when reading descriptions; 'E' is used when not set.
	 */
	public String _descriptionLanguage;

	/**
	 * Flag indicating if the authorization objects should be split.
	 */
	public boolean splitAuthObjects;
	
	/**
	 * Character length for long authorization objects to split into multiple objects.
	 */
	private int charLimitToSplitAuthObjects;
	
	/**
	 * Map to store organization field
	 */
	Map<String, SAPAuthObject> mapOfOrganizationFields;

	/**
	 * When set, description data is not read for CUA roles.
	 */
	public boolean skipWhenSAPOnCloud;
	
	 private void prepareListFromResults(List<SAPAuthObject> authObjectList, String authObject, JCoDestination destination, 
			 String id) throws ConnectorException {
		 SAPAuthObject authorizationObject = new SAPAuthObject();
		 // The record is name#field[#low[#high]] and must hold at least name and field. For
		 // example, "S_TCODE#TCD#SU01" gives low "SU01" and high null.
		 String temp[] = authObject.split("#");
		 String authName = null;
		 String field = null;
		 String lowValue = null;
		 String highValue = null;
		 int empRecLength = temp.length;
		 authName = temp[0];
		 field = temp[1];
		 if(empRecLength > 3) {
			 lowValue = temp[2]; 
			 highValue = temp[3];
		 } else if (empRecLength > 2) {
			 lowValue = temp[2];
		 }
		 authorizationObject.setAuthObjName(authName.trim());
		 authorizationObject.setFieldName(field.trim());
		 // replace organization variables like $ORGVALUE$ with their organization values
		 if(lowValue != null && lowValue.startsWith("$")) {
			 // Organization values are queried only while the map is empty, so one query serves
			 // every later variable.
			 if(Util.isEmpty(mapOfOrganizationFields)) {
				 log.debug("Fetching Organization field values for Role " +id );
				 fetchOrgFieldValues(destination, id);
			 }
			 if(!Util.isEmpty(mapOfOrganizationFields) && mapOfOrganizationFields.containsKey(lowValue)) {
				 SAPAuthObject authObjectFromMap = mapOfOrganizationFields.get(lowValue);
				 authorizationObject.setLowValue(authObjectFromMap.getLowValue());
				 authorizationObject.setHighValue(authObjectFromMap.getHighValue());
			 } else {
				 authorizationObject.setLowValue(lowValue);
				 authorizationObject.setHighValue(highValue);
			 }
		 } else {
			 authorizationObject.setLowValue(lowValue);
			 authorizationObject.setHighValue(highValue);
		 }
		 
		 authObjectList.add(authorizationObject);
		 
	 }

		/**
		 * Method to fetch and set Organization authorization fields values in map
		 * Method to replace $ORGVALUE$ with their actual values (if present) 
		 * @param destination
		 * @param id
		 * @throws ConnectorException
		 */
	 	private void fetchOrgFieldValues(JCoDestination destination, String id) throws ConnectorException {
			List<String> fields = new ArrayList<String>();
			fields.add ("VARBL");
			fields.add ("LOW");
			fields.add ("HIGH");

			List<String> conditions = new ArrayList<String>();
			// Doubling single quotes keeps the id inside the quoted literal.
			conditions.add("AGR_NAME = '" + String.valueOf(id).replace("'", "''") + "'");

			if (log.isDebugEnabled())
				log.debug("Executing RFC_READ_TABLE call to AGR_1252 table");

			List<String> results = querySAPTable (destination, "AGR_1252", conditions, fields,
			"DATA", "#");
			
			setOrgFieldValuesInMap(results);
	}
	 	
	/**
	 * Method to set Organization field values in map which we got from querying AGR_1252 table
	 * @param results
	 */
	private void setOrgFieldValuesInMap(List<String> results) {
		if(!Util.isEmpty(results)) {
			for(String result: results) {
				SAPAuthObject authorizationObject = new SAPAuthObject();
				
				// The row is VARBL#LOW#HIGH and is keyed by VARBL. A later row with the same VARBL
				// replaces an earlier one.
				String temp[] = result.split("#");
				String lowOrgValue = null;
				String highOrgValue = null;
				String varbl = null;
				int authRecLength = 0;
				
				if(!Util.isEmpty(temp)) {
					authRecLength = temp.length;
				}
				varbl = temp[0];
				if(authRecLength > 2) {
					lowOrgValue = temp[1];
					highOrgValue = temp[2];
				} else if(authRecLength > 1) {
					lowOrgValue = temp[1];
				}
				authorizationObject.setLowValue(lowOrgValue);
				authorizationObject.setHighValue(highOrgValue);
				// The map must already be initialised before this put.
				mapOfOrganizationFields.put(varbl, authorizationObject);
			}
		}
	}
	 
	 /**
	  * The comparator sort puts entries with the same key next to each other, which the merge loop
	  * relies on. The loop walks a copy because merging removes entries from authObjectList.
	  */
	 private void prepareFinalListWithAuthObjects(List<SAPAuthObject> authObjectList) throws ConnectorException {
			Collections.sort(authObjectList, new SAPAuthObject());
			SAPAuthObject prevObj = null;
			List<SAPAuthObject> newAuthObjectList = new ArrayList<SAPAuthObject>();
			newAuthObjectList.addAll(authObjectList);
			for (SAPAuthObject authObject : newAuthObjectList) {
				// A skipped entry does not become prevObj, so a later low-only entry with the same
				// key can still merge with the chain before it.
				if(!Util.isNullOrEmpty(authObject.getHighValue()) || Util.isNullOrEmpty(authObject.getLowValue())) {					
					// Objects having a High value or no Low value are kept as they are
					// and their values are not concatenated
				} else {					
					if (prevObj != null) {						
						if (prevObj.getAuthObjKey().equals((authObject.getAuthObjKey()))) {
							// When splitting is enabled, only values below the character limit are combined
							// otherwise all values of the same object are combined into one object
							if(splitAuthObjects) {
								// This checks the accumulated length of the chain. With a limit of
								// 5, "0001" (4) merges into "0001,0002" (9), and the next value
								// then starts a new chain.
								if(prevObj.getLowValue().chars().count() < charLimitToSplitAuthObjects ) {
									concateLowFieldValues(authObjectList, prevObj, authObject);
								}
							} else {								
								concateLowFieldValues(authObjectList, prevObj, authObject);
							}
						}
					}					
					// A merged entry carries the joined value forward. For example, 01, 02 and 03
					// end as one entry "01,02,03".
					prevObj = authObject;
				}
			}
		}
	 
	 /**
	 * @param authObjectList
	 * @param prevObj
	 * @param authObject
	 */
	 private void concateLowFieldValues(List<SAPAuthObject> authObjectList, SAPAuthObject prevObj, SAPAuthObject authObject) {
		// using the StringBuilder avoid unnecessary temp String objects creation
		int expectedSize = prevObj.getLowValue().length() + authObject.getLowValue().length() + 1;
		StringBuilder builder = new StringBuilder(expectedSize);
		builder.append(prevObj.getLowValue()).append(",").append(authObject.getLowValue());
		authObject.setLowValue(builder.toString());
		// remove the object once the low field value is determined
		authObjectList.remove(prevObj);
	 }

		public <T extends Iterable<String>> String printList (T list){
			StringBuffer sb = new StringBuffer();

			int count = 0;
			int limit = 29;
			if (list != null) {
				for (String str : list) {
					// At most 30 entries are printed; from the 31st on, "..." replaces the rest.
					// An empty or null list gives "".
					if (count > limit) {
						// when more than the limit, append an ellipsis, remove
						// the last ", "
						// characters appended during the iteration
						sb.setLength(sb.length() - 2);
						sb.append("...");
						break;
					}
					count++;
					sb.append(str).append(", ");
				}
			}

			if (count > 0 && count <= limit) {
				sb.setLength(sb.length() - 2); // remove last ", " characters
			}
			return sb.toString();
		}

			/**
			 * Method to populate CUA Role details
			 * 
			 * @param destination
			 * @param id
			 * @param attrs
			 * @param attrNames
			 * @throws ConnectorException
			 */
			public Attributes<String, Object> populateCUARoleObject(
					JCoDestination destination, String id,
					Attributes<String, Object> attrs, List<String> attrNames)
					throws ConnectorException {

				String cuaSystemName = null;
				String role = null;
				String roleType="Single"; // default is Single

				List<String> tokens = splitIdIntoTokens(id);
				int tokenSize = 0;

				if (!Util.isEmpty(tokens)) {
					tokenSize = tokens.size();
					if (tokenSize > 1) {
						cuaSystemName = tokens.get(0);
						role = tokens.get(1);

						if(tokenSize == 3) {
							roleType = tokens.get(2);
							// A third token other than "X" is used as the type as given, not
							// replaced by "Single".
							if(roleType.trim().equals("X"))
								roleType = "Composite";
							// else let it remain same as single
						}
					}
				}

				// Name and Type are filled only when Subsystem is requested and present.
				if (attrNames.contains("Subsystem")) {
					if(Util.isNotNullOrEmpty(cuaSystemName)) {
						attrs.put("Subsystem", cuaSystemName.trim());

						// format of Name = Sub System name\Role
						if (attrNames.contains("Name")) {
							if(Util.isNotNullOrEmpty(role)) {
								attrs.put("Name", cuaSystemName.trim()+"\\"+role.trim());
							}
						}
						if (attrNames.contains("Type")) {
							if(Util.isNotNullOrEmpty(role)) {
								attrs.put("Type", roleType);
							}
						}
					}
				}
				if(skipWhenSAPOnCloud == false) {
					// This runs even when the id had fewer than two tokens, in which case role is
					// still null.
					getDescriptionData(destination, role, attrs, attrNames);
				}


				return attrs;
			}

			/**
			 * Method to populate CUA Profile details
			 * 
			 * @param destination
			 * @param id
			 * @param attrs
			 * @param attrNames
			 * @throws ConnectorException
			 */
			public Attributes<String, Object> populateCUAProfileObject(
					JCoDestination destination, String id,
					Attributes<String, Object> attrs, List<String> attrNames)
					throws ConnectorException {

				// format of ID = Sub System name\Profile name\Type
				String temp[] = id.split("\\\\");

				String cuaSystemName = null;
				String profile = null;
				String type = null;

				List<String> tokens = splitIdIntoTokens(id);

				if (!Util.isEmpty(tokens)) {
					// All three tokens are required; otherwise subsystem, profile and type stay
					// null.
					if(tokens.size() > 2) {
						cuaSystemName = tokens.get(0);
						profile = tokens.get(1);
						type = tokens.get(2);
					}

				}
				if (attrNames.contains("Subsystem")) {
					if(Util.isNotNullOrEmpty(cuaSystemName)) {
						attrs.put("Subsystem", cuaSystemName.trim());

						// format of Name = Sub System name\Profile name
						if (attrNames.contains("Name")) {
							if(Util.isNotNullOrEmpty(profile)) {
								String prof = cuaSystemName.trim()+"\\"+profile.trim();
								attrs.put("Name", prof);
								attrs.put("ID", prof);

							}
						}
					}
				}

				if (attrNames.contains("Type")) {
					if(Util.isNotNullOrEmpty(type)) {
						type = type.trim();
						String profileType = null;
						// S, C and G map to names regardless of case; any other code is stored
						// unchanged.
						if(type.equalsIgnoreCase("S")) {
							profileType = "Single";
						} else if(type.equalsIgnoreCase("C")) {
							profileType = "Composite";
						} else if(type.equalsIgnoreCase("G")) {
							profileType = "Generated";
						} else {
							profileType = type;
						}
						if(Util.isNotNullOrEmpty(profileType)) {
							attrs.put("Type", profileType);
						}
					}
				}

				// we have to set "Description" here
				if(attrNames.contains("Description")) {
					List<String> conditions = new ArrayList<String>();
					List<String> fields = new ArrayList<String>();

					if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
						// String.valueOf turns a null profile into "null" instead of failing. The
						// language falls back to 'E' when not set.
						conditions.add ("PROFN = '" + String.valueOf(profile).replace("'", "''") + "' AND LANGU = '" +_descriptionLanguage +"'");
					} else {
						conditions.add ("PROFN = '" + String.valueOf(profile).replace("'", "''") + "' AND LANGU = 'E'");
					}

					fields.add ("PTEXT");

					if (log.isDebugEnabled())
						log.debug("Executing RFC_READ_TABLE call to USRSYSPRFT table");

					List<String> resultData = querySAPTable (destination, "USRSYSPRFT", conditions, fields,
							"DATA", "#");
					if(!Util.isEmpty(resultData)) {
						// Only the first matching text row is used.
						String description = resultData.get(0);
						attrs.put("Description", description);
					}

				}


				return attrs;
			}

			private List<String> splitIdIntoTokens(String idString) {
				// split the ID on backslashes and keep at most the first three tokens
				List<String> tokens = new ArrayList<String>();
				// Only the first three tokens are kept; "A\B\C\D" gives [A, B, C]. Trailing empty
				// parts are dropped by split.
				String temp[] = idString.split("\\\\");
				for(int i =0; i < temp.length; i++) {
					if(i == 0) 
						tokens.add(0, temp[0]);
					if(i == 1) 
						tokens.add(1, temp[1]);
					if(i == 2) 
						tokens.add(2, temp[2]);
				}
				return tokens;
			}

		    /**
		     * Method to fetch Profiles associated with CUA Role
		     * @param destination
		     * @param id
		     * @return
		     * @throws ConnectorException
		     */
		    public List<String> getProfilesOfRoles(JCoDestination destination, String id) throws ConnectorException
		    {
		    	List<String> conditions = new ArrayList<String>();
		    	conditions.add ("AGR_NAME = '" + String.valueOf(id).replace("'", "''") + "'");
		    	
				List<String> fields = new ArrayList<String>();
				fields.add ("PROFILE");
				String delimiter = ",";
				
				if (log.isDebugEnabled())
					log.debug("Executing RFC_READ_TABLE call to AGR_PROF table");
				
				// Rows come back joined with "," because this call passes that delimiter.
				List<String> profileList = querySAPTable(destination, "AGR_PROF", conditions, fields, "DATA", delimiter);
				
				return profileList;
		    }	
}
