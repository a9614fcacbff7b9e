package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ServiceNowConnector extends AbstractConnector {

	/**
     * The logger for this class
     */
	private static ConnectorLogger log = ConnectorLogger
			.getLogger(ServiceNowConnector.class);

	private ServiceNowRestClient snowClient;
	private Set<String> connectionModifiedUsers;
	private Set<String> connectionRemovedUsers;
	private String _serviceNowTableApi;
	private String _sysparmDisplayValue;
	private Integer _pageSize;
	private String _accountFilter;
	private boolean _manageInheritedRole;
	
    /** Gets cache of users for added entitlement and adds all the unique users in connectionModifiedUsers object
     * 
     * @param serviceNowClient - ServiceNowRestClient used to invoke ServiceNow API
     * @param entitlementType - entitlement type could be sys_user_has_role or sys_user_grmember depending on added/removed entitlement type 
     * @param lastAggDateTime - date and time of the last aggregation
     */
    private void cacheUsersForAddedEntitlement(ServiceNowRestClient serviceNowClient, String entitlementType, String lastAggDateTime) {
        Integer offset = null;
        //Do pagination and add all the users whose entitlements or roles were updated since the last aggregation to connectionModifiedUsers collection
		do {
			String serviceEndpoint = _serviceNowTableApi + entitlementType;
			GetRecordsRequest request = new GetRecordsRequest(serviceEndpoint);
			request.addParam("sysparm_limit", _pageSize.toString());
			request.addParam("sysparm_offset", offset != null ? offset.toString() : "0");
			String sysParmQuery = null;
			if (serviceEndpoint.contains(_serviceNowTableApi + "sys_user_has_role")) {
				if(_manageInheritedRole) {
					//Include the inherited entitlements in delta aggregation
					sysParmQuery = "sys_updated_on>=" + lastAggDateTime;
				}else {
					//Exclude inherited entitlements in delta aggregation
					sysParmQuery = "sys_updated_on>=" + lastAggDateTime + "^" + "inherited" + "=" + _manageInheritedRole;
				}
				
			} else if (serviceEndpoint.contains(_serviceNowTableApi + "sys_user_grmember")) {
				//Include group membership modification in delta aggregation
				sysParmQuery = "sys_updated_on>=" + lastAggDateTime;
			}
			
			/* The account filter refers to user fields, which are reached through
			 * the "user." prefix of the entitlement record
			 */
			if (!Util.isNullOrEmpty(_accountFilter)) {
				// Prefix the columns of the user schema inside the filter with "user."
				schema = super.config.getSchema("account");
				List<String> userColumns = schema != null ? schema.getAttributeNames() : null;
				String[] delimiter = { "^", "^OR", "^NQ" };

				// A modifiable copy of String
	            String actFilter = _accountFilter;
	            for (String field : userColumns) {
	               for (String op : delimiter) {
	                  // Only column names that directly follow a delimiter are rewritten, and
	                  // every occurrence of that pair is replaced.
	                  if (actFilter.contains(op + field)) {
	                     String tempStr = actFilter.replace((op + field), (op + "user" + "." + field));
	                     actFilter = tempStr;
	                  }
	               }
	            }
	            
				// The first term of the filter has no delimiter before it, so it gets its "user."
				// prefix here. For example "active=true^ORemail=a" becomes
				// "user.active=true^ORuser.email=a".
				actFilter = "user" + "." + actFilter;
				sysParmQuery += "^" + actFilter;
			}

			request.addParam("sysparm_query", sysParmQuery);
			GetRecordsResponse response = null;
			response = serviceNowClient.query(request, "");

			// The next offset is taken before the page is read, so the records of the current page
			// are still processed below.
			offset = getOffset(response, offset);

	        // populate connectionModifiedUsers with the users of the returned records
	        if (response != null) {
	            List<?> jsonArray = (List<?>) response.getResults();
	            if (jsonArray != null) {
	            	Iterator<?> jsonRecordsItr = jsonArray.iterator();
	            	Map<String, Object> jsonResult = null;
                    while (jsonRecordsItr.hasNext()) {
                    	jsonResult = (Map<String, Object>) jsonRecordsItr.next();
                        if (!Util.isEmpty(jsonResult)) {
                            Map<String, Object> userJsonElement = (Map<String, Object>) jsonResult.get("user");
                            if (!Util.isEmpty(userJsonElement) && userJsonElement.get("value") != null) {
                                String uservalue = userJsonElement.get("value").toString();
                                if (!Util.isNullOrEmpty(uservalue)) {
                                    // populate connectionModifiedUsers object
                                    if (connectionModifiedUsers != null) {
                                        connectionModifiedUsers.add(uservalue);
                                    } else {
                                        // The set is created lazily and stays null when nothing
                                        // changed; as a set, it keeps a user seen on several pages
                                        // or entitlement types once.
                                        connectionModifiedUsers = new HashSet<String>();
                                        connectionModifiedUsers.add(uservalue);
                                    }
                                }
                            }
                        }
                    }
                }
	        }
		}while (offset != null);
	}
	
	/**
	 * Adds the users whose entitlements of the given type were deleted since the last
	 * aggregation, read from the sys_audit_delete table, to connectionRemovedUsers
	 */
	private void cacheUsersForRemovedEntitlement(ServiceNowRestClient serviceNowClient, String entitlementType, String lastAggDateTime) {
		Integer offset = null;
		do {
			String serviceEndpoint = _serviceNowTableApi + "sys_audit_delete";
			GetRecordsRequest request = new GetRecordsRequest(serviceEndpoint);
			// Deleted rows are found in the audit table by the name of the table they were deleted
			// from.
			String sysparam_query = "sys_updated_on>=" + lastAggDateTime + "^" + "tablename" + "=" + entitlementType;
			request.addParam("sysparm_query", sysparam_query);
			request.addParam("sysparm_limit", _pageSize.toString());
			request.addParam("sysparm_offset", offset != null ? offset.toString() : "0");
			GetRecordsResponse response = null;
			try {
				response = serviceNowClient.query(request, "");
			} catch (InsufficientPermissionException e) {
				log.warn(() -> e.getMessage());
			}
           
			offset = getOffset(response, offset);

			// populate connectionRemovedUsers for sys_audit_delete table data
			if (response != null) {
				List<?> jsonArray = (List<?>) response.getResults();
				if (jsonArray != null) {
					Map<String, Object> jsonResult;
					Iterator<?> jsonRecordsItr = jsonArray.iterator();
		            while (jsonRecordsItr.hasNext()) {
		            	jsonResult = (Map<String, Object>) jsonRecordsItr.next();
		                String payloadString = (String) jsonResult.get("payload");
						if (!Util.isNullOrEmpty(payloadString)) {
							try {
								JSONObject jsonObject = null;
								JSONObject userJSONObject = null;
								// The deleted record is stored as XML whose root element is the
								// table name. org.json places an element's text under "content"
								// when the element also has attributes; a user element with text
								// alone is not a JSON object and the record is skipped.
								JSONObject xmlJSONObject = XML.toJSONObject(payloadString);
								// Handling JSONException on getting
								// entitlement for service now api
								// input
								if (entitlementType.equals("sys_user_has_role")) {
									userJSONObject =
											xmlJSONObject != null && xmlJSONObject.optJSONObject("sys_user_has_role") != null
											? xmlJSONObject.getJSONObject("sys_user_has_role") : null;
								} else if (entitlementType.equals("sys_user_grmember")) {
									userJSONObject =
											xmlJSONObject != null && xmlJSONObject.optJSONObject("sys_user_grmember") != null
											? xmlJSONObject.getJSONObject("sys_user_grmember") : null;
								}
								if (userJSONObject != null && userJSONObject.optJSONObject("user") != null) {
									jsonObject = userJSONObject.getJSONObject("user");
									if (jsonObject != null && !jsonObject.isNull("content")) {
										String user_sys_id = jsonObject.get("content").toString();
										if (!Util.isNullOrEmpty(user_sys_id)) {
											// populate connectionRemovedUsers object
											if (connectionRemovedUsers != null) {
												connectionRemovedUsers.add(user_sys_id);
											} else {
												connectionRemovedUsers = new HashSet<String>();
												connectionRemovedUsers.add(user_sys_id);
											}
										}
									}
								}
							} catch (JSONException e) {
								// One unparsable payload aborts the whole cache build instead of
								// skipping the record.
								throw new InvalidResponseException("Failed to parse response. "
										+ "Failed to create users cache whose entitlements were removed after the last aggregation benchmark date. ",
										null, e);
							}
						}
		            }
				}
			}
		}while (offset != null);
	}
	
	/**
	 * Builds the map of the schema attributes from a ServiceNow record, with the
	 * disabled and locked flags derived from "active" and "locked_out"
	 */
	private Map<String, Object> parseJsonToMap(Map<String,Object> jsnMap, Schema schema) {
		// A missing or empty schema is a configuration error, not an empty result.
		if (schema == null || Util.isEmpty(schema.getAttributes())) {
			throw new InvalidConfigurationException("Schema not defined for " + this.objectType + "."
					, "Furnish the " + this.objectType + " schema in the application configuration.", null); 
		}
		Map<String, Object> returnMap = new HashMap<String, Object>();
		for (Schema.Attribute att : schema.getAttributes()) {
			String attName = att.getName(); 
			Object attVal = jsnMap.get(attName);
			
			// A map value holds "value" and "display_value" keys; _sysparmDisplayValue chooses
			// which one is kept.
			if (!Util.isNullOrEmpty(attName) && attVal!=null && attVal instanceof Map){
				Map<String,String> json = (Map<String,String>) attVal;
				String val = null;
				if(_sysparmDisplayValue.equalsIgnoreCase("false")) {
					val = json.get("value");
				}else if(_sysparmDisplayValue.equalsIgnoreCase("true")) {
					val = json.get("display_value");
				}else if(_sysparmDisplayValue.equalsIgnoreCase("all")) {
					//Check if attribute name is part of useSysIdReference then get sys id
					//else get display value
					List<String> sysidParamList = (List<String>) super.config.getAttribute("useSysIdReference");

					// In "all" mode only attributes listed in useSysIdReference keep the raw
					// value; all others take the display value.
					if(!Util.isEmpty(sysidParamList) && sysidParamList.contains(attName)) {

						val = json.get("value");
					}else{
						val = json.get("display_value");
					}
					// The disabled and locked flags read the raw "value", not the display value,
					// whichever of the two is kept for the attribute.
					if(attName.equals("active")) {
						String activeStateVal = json.get("value");
						if(!Util.isNullOrEmpty(activeStateVal) && !activeStateVal.equals("true")) {
							returnMap.put("*disabled*",true);
						}
					}
					if (attName.equals("locked_out")) {
						String lockedStateVal = json.get("value");
						if (!Util.isNullOrEmpty(lockedStateVal) && lockedStateVal.equals("true")) {
							returnMap.put("*locked*", true);
						}
					}
				}
				// Null or empty values are left out of the map rather than stored.
				if(!Util.isNullOrEmpty(val)) {
					returnMap.put(attName, val);
				}
			}else {
				String val = (String)jsnMap.get(attName);
				if(!Util.isNullOrEmpty(val)) {
					returnMap.put(attName, val);
					// Any active value other than "true" marks the account disabled.
					if(attName.equals("active") && !val.equals("true")) {
						returnMap.put("*disabled*",true);
					}else if (attName.equals("locked_out") && val.equals("true")) {
						returnMap.put("*locked*",true);
					}
				}
				
			}
		}
		log.debug(() -> "User map is - " + returnMap);
		return returnMap;
	}
	
	/**
	 * Returns the offset of the next page, or null when there is no further page
	 */
	private Integer getOffset(GetRecordsResponse response, Integer offset) {
		Integer newOffset = null;
		Integer jsonArraySize = null;
		
		// A null response yields a null offset, so callers stop paging.
		if (response != null) {
			Map<?, ?> error = (Map<?, ?>) response.getError();
			if (error != null) {
				String message = (String) error.get("message");
				String detail = (String) error.get("detail");

				// Both message and detail must be present; an error object lacking either is
				// rejected outright.
				if (Util.isNullOrEmpty(message) || Util.isNullOrEmpty(detail)) {
					throw new InvalidResponseException("Failed to retrieve offset of the next page.", null, null);
				}

				// During delta aggregation a "No Record found" error ends paging instead of
				// failing the run; any other error stops the aggregation.
				if (isDeltaEnabled() && message.equals("No Record found")) {
					final String message1 = message;
					final String detail1 = detail;
					log.warn(() -> "Failed to retrieve offset of the next page. Message: " + message1 + " , Detail: "
							+ detail1);
				} else {
					throw new InvalidResponseException(
							"Failed to retrieve offset of the next page. Message: " + message + " , Detail: " + detail,
							null, null);
				}
			} else {
				jsonArraySize = response.getRecordsCount();
				// Paging goes on only while a page holds between one and _pageSize records; an
				// empty or oversized page ends it. With a page size of 100, pages of 100 and 40
				// give offsets 100 and 140, and the following empty page returns null.
				if (jsonArraySize != null && jsonArraySize != 0 && jsonArraySize <= _pageSize) {
					if (offset == null) {
						newOffset = jsonArraySize;
					} else {
						newOffset = offset + jsonArraySize;
					}
				} else {
					newOffset = null;
				}
			}
		}
		return newOffset;
	}
	/**
	 * Throws ObjectNotFoundException when the account or group is not found in ServiceNow
	 */
	private void checkIfAccountExist(String nativeIdentifier) {
		String objName = null;
		if ("account".equals(objectType)) {
			objName = getEndPointUrl("sys_user");
		} else if ("group".equals(objectType)) {
			objName = getEndPointUrl("sys_user_group");

		}
		GetRecordsRequest request = new GetRecordsRequest(buildResourcePath(objName, nativeIdentifier));
		GetRecordsResponse response = snowClient.query(request, "");
		if (response != null) {
			Map<?, ?> error = (Map<?, ?>) response.getError();
			if (error != null) {
				String message = (String) error.get("message");
				// Only "No Record found" means a missing object; any other error, or a null
				// response, is reported as an invalid response. A response without an error
				// returns normally.
				if (!Util.isNullOrEmpty(message) && message.equals("No Record found")) {
					throw new ObjectNotFoundException("The " + objectType + " '" + nativeIdentifier + "' "
							+ "was not found in the ServiceNow instance.", null, null);
				}
				throw new InvalidResponseException(
						"Cannot read " + this.objectType + " '" + nativeIdentifier + "'. " + message, null, null);
			}
		} else {
			throw new InvalidResponseException("Empty response received from ServiceNow.", null, null);
		}
	}
	}
