package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

import connector.common.JsonUtil;
import connector.common.Util;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class SAPInternalConnector extends AbstractConnector {
	private static Log log = LogFactory.getLog(SAPInternalConnector.class);
	/*Whether Central User Administration is on or not.*/
	public boolean _isCUASystem = false;
	public String tableForAuthorizations = null;
	
	/*Type of the object currently being processed.*/
	private ObjectType _currentObjectType = ObjectType.UNKNOWN;
	List<String> roleWithoutAuthorizationList = null;
	 // below map contains key as Authorization object and value as its list of organization fields.
	Map<String, SAPAuthObject> mapOfOrganizationFields = null;
	public boolean skipWhenSAPOnCloud = false;
	
	/**
	 * Selects which populate method buildGroupObject calls for the object being read.
	 */
	enum ObjectType {
		UNKNOWN,
		ACCOUNT,
		PROFILE,
		ROLE
	};

	/**
	 * Alters the status of an account by executing the given SAP function.
	 * 
	 * @param identity
	 * @param name
	 * @param objectRequest
	 * @throws ObjectNotFoundException
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 */
	public void alterAccountStatus(String identity, String name, ProvisioningPlan.AbstractRequest objectRequest)
			throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {

		JCoDestination destination = null;

		try {
			destination = connect();
			// The account must exist before the status function is looked up and run.
			userExistanceCheck(destination, identity);
			JCoFunction jcoFuntion = getFunction(destination, name);
			JCoParameterList importParameters = jcoFuntion.getImportParameterList();
			importParameters.setValue("USERNAME", identity);
			executeFunctionForTable(destination, jcoFuntion, objectRequest);
		} catch (ConnectorException ce) {
			throw new ConnectorException(ce);
		}
	}

	/**
	 * Return the same date format i.e yyyy-MM-dd irrespective of input format. 
	 * @param dateValue
	 * @return
	 * @throws ConnectorException 
	 */
	private String getFormattedDate(Object dateValue) throws ConnectorException {
		String tempDate = null;
		try {
			SimpleDateFormat displayDateformatter = new SimpleDateFormat("yyyy-MM-dd");
			// Strings already in year-month-day form are returned unchanged, including one-digit
			// months and days. Any other string is parsed with the long pattern below.
			if (dateValue.getClass().equals(String.class)) {
				tempDate = dateValue.toString();
				log.debug("date is provided in string format:" + tempDate);
				String datePattern = "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})";
				if (!tempDate.matches(datePattern)) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy H:m:s a");
					try {
						// Parsing above datformat and converting it to yyyy-MM-dd
						Date formattedDate = simpleDateFormat.parse(tempDate);
						tempDate = displayDateformatter.format(formattedDate);
					} catch (ParseException pe) {
						log.warn(pe.getMessage(), pe);
					}
				}
			} else {
				// Any value that is neither a String nor a Date fails this cast. The catch below
				// turns that, and a null value, into a ConnectorException.
				Date dateObj = (Date) dateValue;
				tempDate = displayDateformatter.format(dateObj);
			}
		} catch (Exception e) {
			ConnectorException connEx = new ConnectorException(
					new Message("sap_date_formatting_error", dateValue, e.getMessage()), e);
			if (log.isErrorEnabled()) {
				log.error(connEx.getMessage(), connEx);
			}
			throw connEx;
		}

		return tempDate;
	}

	/**
	 * This method handles start date and end date for all required operations.
	 * 
	 * @return requestedRoleDetailsList
	 * @throws ConnectorException
	 */
	public List<String> handleRoleDates(ProvisioningPlan.AttributeRequest attributeRequest, List<String> requestedSourceList)
			throws ConnectorException {
		String startDate = null;
		String endDate = null;
		Map startDateMap = null;
		Map endDateMap = null;
		List<String> roleDetailsList = new ArrayList<String>();
		Attributes<String, Object> dateAttributes = attributeRequest.getArguments();
		if (!Util.isEmpty(dateAttributes)) {
			Object start_date = dateAttributes.get("startDate");
			if (start_date != null) {
				if (start_date instanceof Map) {
					startDateMap = (Map) start_date;
				} else if (start_date instanceof String) {
					startDate = getFormattedDate(start_date);
				}
			}
			Object end_date = dateAttributes.get("endDate");
			if (end_date != null) {
				if (end_date instanceof Map) {
					endDateMap = (Map) end_date;
				} else if (end_date instanceof String) {
					endDate = getFormattedDate(end_date);
				}
			}
		}
		// Each role string is emitted as value, start, end joined by a backslash on CUA systems
		// and by "#" otherwise, with "noStartDate" or "noEndDate" standing in for a missing date.
		// For example, Z_ROLE with only a start date becomes "Z_ROLE#<start>#noEndDate".
		Iterator iterator = requestedSourceList.iterator();
		while (iterator.hasNext()) {
			String rolevalue = (String) iterator.next();
			StringBuffer roleValueWithDates = new StringBuffer();
			roleValueWithDates.append(rolevalue);
			if (_isCUASystem) {
				// On CUA systems the value carries a prefix before the backslash. Only the part
				// after it is used as the key into the per-role date maps, while the emitted
				// string keeps the full value.
				int slashPosition = rolevalue.indexOf("\\");
				if (slashPosition != -1)
					rolevalue = rolevalue.substring(slashPosition + 1);
			}
			// When a per-role map is given, the date is recomputed for every role. A role missing
			// from the map yields null, and getFormattedDate then fails with a ConnectorException.
			// A plain string date, by contrast, applies to every role.
			if (!Util.isEmpty(startDateMap)) {
				String startDateStr = (String) startDateMap.get(rolevalue);
				startDate = getFormattedDate(startDateStr);
			}
			if (!Util.isEmpty(endDateMap)) {
				String endDateStr = (String) endDateMap.get(rolevalue);
				endDate = getFormattedDate(endDateStr);
			}
			// The order check runs only when both dates are known, so a lone start or end date is
			// never validated here.
			if (!Util.isNothing(startDate) && !Util.isNothing(endDate)) {
				checkDate(startDate, endDate);
			}
			if (!Util.isNothing(startDate)) {
				if (_isCUASystem) {
					roleValueWithDates.append("\\").append(startDate);
				} else if (!_isCUASystem) {
					roleValueWithDates.append("#").append(startDate);
				}
			} else {
				if (_isCUASystem)
					roleValueWithDates.append("\\")
							.append("noStartDate");
				else if (!_isCUASystem)
					roleValueWithDates.append("#")
							.append("noStartDate");
			}
			if (!Util.isNothing(endDate)) {
				if (_isCUASystem) {
					roleValueWithDates.append("\\").append(endDate);
				} else if (!_isCUASystem) {
					roleValueWithDates.append("#").append(endDate);
				}
			} else {
				if (_isCUASystem)
					roleValueWithDates.append("\\")
							.append("noEndDate");
				else if (!_isCUASystem)
					roleValueWithDates.append("#")
							.append("noEndDate");
			}
			roleDetailsList.add(roleValueWithDates.toString());
		}
		return roleDetailsList;
	}

	/**
	 * This method validates the format of both dates and that the end date is
	 * not before the start date.
	 * 
	 * @param startDate
	 * @param endDate
	 * @throws ConnectorException
	 * 
	 */
	private void checkDate(String startDate, String endDate) throws ConnectorException {
		try {
			Date start;
			Date end;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String datePattern = "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})";
			// Both dates must match the numeric pattern before they are compared. The catch below
			// rewraps every failure, including the end-before-start case, as a single validation
			// error.
			if (startDate.matches(datePattern) && endDate.matches(datePattern)) {
				start = simpleDateFormat.parse(startDate);
				end = simpleDateFormat.parse(endDate);
				if (end.before(start)) {
					ConnectorException connExcep = new ConnectorException(new Message(
							"sap_start_date_before_end_date_error", end.toString(), start.toString()));
					throw connExcep;
				}
			} else {
				ConnectorException connExcep = new ConnectorException(
						new Message("sap_invalid_date_format_error"));
				throw connExcep;
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(new Message("sap_date_validation_error", e));
			throw new ConnectorException(new Message("sap_date_validation_error", e));
		}
	}

	/**
	 * based on operations add/remove/set to Roles/Profiles attribute values.
	 * 
	 * @param existingSourceList
	 * @param requestedSourceList
	 * @param attributeRequest
	 * @param setList
	 * @throws ConnectorException
	 */
	public void buildSourceListToAssign(List<String> existingSourceList, List<String> requestedSourceList,
			ProvisioningPlan.AttributeRequest attributeRequest, List<String> setList) throws ConnectorException {
		List<String> requestedRoleWithDateValues = null;
		switch (attributeRequest.getOperation()) {

		// Set replaces the whole list. For roles, the dated values are also copied into setList,
		// and existingSourceList must be non-null for Set and Add.
		case Set:
			if (!Util.isEmpty(existingSourceList))
				existingSourceList.clear();
			if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
				requestedRoleWithDateValues = new ArrayList<String>();
				requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
				if (!Util.isEmpty(requestedRoleWithDateValues)) {
					setList.addAll(requestedRoleWithDateValues);
					existingSourceList.addAll(setList);
				}
			} else {
				existingSourceList.addAll(requestedSourceList);
			}
			break;

		case Add:
			if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
				requestedRoleWithDateValues = new ArrayList<String>();
				requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
				existingSourceList.addAll(requestedRoleWithDateValues);
			} else {
				existingSourceList.addAll(requestedSourceList);
			}
			break;
		case Remove:
			// Remove deletes only entries exactly equal to a requested value. No date suffixes are
			// added or stripped here.
			if (!Util.isEmpty(requestedSourceList)) {
				if (!Util.isEmpty(existingSourceList))
					existingSourceList.removeAll(requestedSourceList);
			}
			break;

		default:
			if (log.isDebugEnabled())
				log.debug("Unknown operation");
			break;
		}
	}

	/**
	 * Builds the resource object for a role or profile.
	 * 
	 * @param destination
	 * @param schema
	 * @param id
	 * @param separatePermissions
	 * @param state
	 * @throws ConnectorException
	 */
	private ResourceObject buildGroupObject(JCoDestination destination, Schema schema, String id,
			boolean separatePermissions, Map<String, Object> state) throws ConnectorException {
		Attributes<String, Object> attrs = new Attributes<String, Object>();
		try {
			List<String> attrNames = schema.getAttributeNames();

			// If not CUA system
			if (!_isCUASystem) {
				if (_currentObjectType.equals(ObjectType.ROLE)) {
					populateRoleObject(destination, id, attrs, attrNames);
				} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
					populateProfileObject(destination, id, attrs, attrNames);
				}
			} else {
				if (_isCUASystem) {
					if (_currentObjectType.equals(ObjectType.ROLE)) {
						populateCUARoleObject(destination, id, attrs, attrNames);
					} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
						populateCUAProfileObject(destination, id, attrs, attrNames);
					}
				}
			}
		} catch (ConnectorException ce) {
			throw ce;
		} catch (Exception e) {
			throw e;
		}
		return buildResourceObject(destination, schema, attrs, state);
	}

	/**
	 * Populates Role resource object with entitlement details.
	 * 
	 * @param destination  JCoDestination Object
	 * @param id           Role ID
	 * @param attrs        Attributes<String,Object> Object
	 * @param attrNames    Attribute names list
	 * 
	 * @throws ConnectorException
	 */
	public Attributes<String, Object> populateRoleObject(JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames) throws ConnectorException {

		attrs.put("Name", id);
		// When this flag is set, only Name and, for composite roles, Child Roles are filled in.
		if (skipWhenSAPOnCloud == false) {
			attrs.put("Type", getRoleType(destination, id));
			getDescriptionData(destination, id, attrs, attrNames);// Generate description attribute
			
			
			// Only the first profile returned is kept as the generated profile.
			if (attrNames.contains("Generated Profile")) {
				List<String> profiles = getProfilesOfRoles(destination,id);
				if(Util.size(profiles) > 0) {
					String pro = profiles.get(0);
					attrs.put("Generated Profile", pro);
				}
			}
			if(attrNames.contains("TCodes")) {
				List<String> profiles = getTcodesFromTable(destination,id);
				if(Util.size(profiles) > 0) {
					attrs.put("TCodes", profiles);
				}
			}
			// only query authorization objects when the 'Authorization Objects' attribute is in the schema.
			if (attrNames.contains("Authorization Objects")) {
				List<Object> tabData;
				String json = null;
				// The map is created fresh for each role and emptied at the end of this method, so
				// organization fields never carry over from one role to the next.
				mapOfOrganizationFields = new HashMap<String, SAPAuthObject>(); // will hold authObject Name and its list of Organization fields
				List<String> results = querySAPTableForAuthObjects(destination, id);
				if (!Util.isEmpty(results)) {
					List<SAPAuthObject> listOfAuthObjects = getListOfAuthObjects(results, destination, id);
					tabData = new ArrayList<>(listOfAuthObjects.size());
					for (SAPAuthObject obj : listOfAuthObjects) {
						tabData.add(obj.toMap());
					}
					json = JsonUtil.JsonParserBuilder.custom().serializeNulls().create().toJson(tabData);
					attrs.put("Authorization Objects", json);
				} else {
					// remember roles which do not have authorization objects
					if (null != roleWithoutAuthorizationList) {
						roleWithoutAuthorizationList.add(id);
					}
				}
			}
		}
		if (isCompositeRole(attrs)) {
			if (attrNames.contains("Child Roles")) {
				// Generate ChildRole Attribute
				List<String> childRoles = getChildRoles(destination, id);
				if(Util.size(childRoles) > 0) {
					attrs.put("Child Roles", childRoles);
				}
			}
		}
		
		if (!Util.isEmpty(mapOfOrganizationFields)) {
			mapOfOrganizationFields.clear();
			mapOfOrganizationFields = null;
		}

		return attrs;
	}

	private List<String> querySAPTableForAuthObjects(JCoDestination destination, String id)
			throws ConnectorException {

		List<String> fields = new ArrayList<String>();
		fields.add("OBJECT");
		fields.add("FIELD");
		fields.add("LOW");
		fields.add("HIGH");
		List<String> authObjects = null;
		
		List<String> conditions = new ArrayList<String>();
		// Rows flagged DELETED = 'X' are excluded. The four fields of each row come back joined by
		// "#".
		conditions.add("AGR_NAME = '" + id + "'");
		conditions.add("DELETED <> 'X'");
		// below code added to read table AGR_1251 by default. But if there is new
		// custom table configured then use data from that table.
		tableForAuthorizations = getStringAttribute("customTableForAuthorizations");
		if (Util.isNullOrEmpty(tableForAuthorizations)) {
			tableForAuthorizations = "AGR_1251";
		}

		if (log.isDebugEnabled())
			log.debug("Executing RFC_READ_TABLE call to " + tableForAuthorizations + " table");
		authObjects = querySAPTable(destination, tableForAuthorizations, conditions, fields, "DATA",
				"#");

		return authObjects;
	}

	/**
	 * Builds the list of authorization objects of the role from the rows read by
	 * querySAPTableForAuthObjects.
	 * 
	 * @param authObjects List of querySAPTableForAuthObjects method response
	 *                    (in String format)
	 * @param destination
	 * @param id
	 * @return
	 * @throws ConnectorException
	 */
	private List<SAPAuthObject> getListOfAuthObjects(List<String> authObjects, JCoDestination destination, String id)
			throws ConnectorException {
		List<SAPAuthObject> authObjectList = new ArrayList<SAPAuthObject>();
		// Each row is parsed on its own first. The final pass then runs once over the whole list.
		for (String authObject : authObjects) {
			prepareListFromResults(authObjectList, authObject, destination, id);
		}
		prepareFinalListWithAuthObjects(authObjectList);
		return authObjectList;
	}
}
