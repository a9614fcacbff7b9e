package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.sap.BAPIProcessor;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * An HR variant of the SAP connector. It adds action code, action text and reason lookups, and
 * fetches extra attributes through a configurable custom BAPI.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {

	private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
		
	boolean isNativeIdentityCP;
	protected JCoDestination _destination;
	public String _infotype0000;
	public String _additionalAttrBAPI;
	private BAPIProcessor _bapiProcessorObject;
	private List<String> _mandatoryListForAddAttrBAPI;
	private List<String> _listOfExceptionsToIgnore;
	private String _applicationName;
	private List<String> _supportedActionList; 
	private HashMap<String, String> _actionCodeActionTextMap;
	private HashMap<String, Object> _actionCodesActionReasonMap ; 
	private String _clientNumber;
	
	
	/**	
	 * Populates action codes, action text and action reason data
	 * @param destination A JCoDestination object to the SAP system
	 * @param employeeId the employee for which the maps are populated
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	public void populateActionMaps(JCoDestination destination, String employeeId) throws ConnectorException {
		String actionCodesToSupport = getStringAttribute("actionToSupport");
		
		try {
			StringBuilder logmsg = new StringBuilder("Building Action Details List");
			logApplicationNameAndEmployeeId(employeeId, logmsg);
			
			if(Util.isNotNullOrEmpty(actionCodesToSupport)){
				if(log.isDebugEnabled()){
					log.debug(new StringBuilder("Supported Action codes received from Application are - ").append(
							actionCodesToSupport).toString());
				}
				//Will be executed only once 
				if(Util.isEmpty(_actionCodeActionTextMap)){
					// The supported list is parsed from _infotype0000. actionToSupport only
					// decides whether this block runs at all.
					_supportedActionList = Util.csvToList(_infotype0000);
					
					_clientNumber = getStringAttribute("clientNumber");
					
					populateActionCodeAndActionTextData(destination,_supportedActionList);
					populateActionCodesWithActionReasonData(destination, _supportedActionList);
				}
			}
		} catch (Exception e) {
			// Failures are logged, not rethrown. Callers continue with whatever the maps held
			// before the failure.
			if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while populating the action maps for employee ").append(employeeId).append(" in the application ").append(_applicationName).append(".").append(" Exception: ").append(e).toString());
		}
	}
	
	/**
	 * This function appends the action header names to the string passed
	 * @param header The header to be appended
	 * @param jsonString the string to which action header has to be appended
	 */
	private void prepareHeader(String header, StringBuilder jsonString) {
		jsonString.append(" { \"");
		jsonString.append(header);
		jsonString.append("\": [");
	}

	/**
	 * This function appends the ending of json string passed
	 * @param jsonString the string to which the ending has to be appended
	 **/
	
	private void prepareFooter(StringBuilder jsonString) throws ConnectorException {
			try{
				// Each row from prepareActionJSONData ends with "} ,". Removing that final comma
				// before " ] } " closes the array, so "[{..} ,{..} ," becomes "[{..} ,{..}  ] } ".
				if(jsonString.toString().endsWith(",")){
					jsonString.deleteCharAt(jsonString.length()-1);
				}
				jsonString.append(" ] } ");	
			}catch(Exception exception){
				if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while preparing JSON footer. Exception ").append(exception).toString());
			}
		}

	/**
	 * This function appends the action codes to the string passed for json
	 * @param userActionInfoRow the '#' separated action details of the employee
	 * @param jsonString the string to which the action data has to be appended
	 * @param employeeId the employeeId for which data has to be prepared
	 */
	private void prepareActionJSONData(String userActionInfoRow, StringBuilder jsonString, String employeeId) throws ConnectorException {
		String actionCodevalue = null;
		String actionReasonvalue = null;
		String actionName = null;
		String reasonName = null;
		String startDate = null;
		String endDate = null;
	
		try{
			// Rows are expected as "code#reason#start#end". split drops trailing empty strings, so
			// "10#01##" yields two tokens, and tokenList[2] throws an index exception that is
			// caught and logged below.
			String[] tokenList = userActionInfoRow.split("#");
			
			actionCodevalue = tokenList[0].trim();
			actionReasonvalue = tokenList[1].trim();
			
			if(Util.isNotNullOrEmpty(actionCodevalue)){
				actionName = _actionCodeActionTextMap.get(actionCodevalue);
				
				Map getActionReasonFromMap = new HashMap();				
				// Values of _actionCodesActionReasonMap are expected to be HashMaps of reason code
				// to reason text, keyed by action code.
				getActionReasonFromMap = (HashMap)_actionCodesActionReasonMap.get(actionCodevalue);
					
				if(Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)){
					reasonName = (String) getActionReasonFromMap.get(actionReasonvalue);
				}
				jsonString.append("{ \"ActionTypeCode\" : \"");
				jsonString.append((Util.isNotNullOrEmpty(actionCodevalue))? actionCodevalue : "");
				jsonString.append("\", \"ActionTypeName\": \"");
				jsonString.append(((Util.isNotNullOrEmpty(actionName)) ? actionName : ""));
			}
			jsonString.append("\", \"ReasonCode\" : \"");
			jsonString.append(((Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "")));
			jsonString.append("\", \"ReasonTypeText\": \"");
			jsonString.append(((Util.isNotNullOrEmpty(reasonName) ? reasonName : "")));
			jsonString.append("\", \"ActionStartDate\" : \"");
			startDate = tokenList[2].trim();
			jsonString.append((Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : ""));
			jsonString.append("\", \"ActionEndDate\" : \"");
			endDate = tokenList[3].trim();
			jsonString.append((Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : ""));
			
			// EmployeeNumber is added only when the native identity is CP, leaving other rows with
			// four date/code fields after the action.
			if(isNativeIdentityCP){
				jsonString.append("\", \"EmployeeNumber\" : \"");
				jsonString.append(employeeId);
			}
			// The trailing comma is expected, and prepareFooter removes the last one.
			jsonString.append("\" } ,");
		}catch(Exception exception){
			if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while preparing JSON data. Exception ").append(exception).toString());
		}
	}
	
	/**
	 * This function builds the action details for csv
	 * @param userActionInfoRow the '#' separated action details of the employee
	 * @return the action details as a comma separated string
	 */
	private String prepareActionCSVData(String userActionInfoRow) throws ConnectorException {
			String actionCodevalue = null;
			String actionReasonvalue = null;
			String actionName = null;
			String reasonName = null;
			String startDate = null;
			String endDate = null;
			StringTokenizer tokenList = null;
			StringBuilder actionInfo0000 = null;
			
			try{
				actionInfo0000 = new StringBuilder();
				// StringTokenizer skips empty fields between consecutive '#' and does not trim,
				// unlike split in the JSON variant. With "10##20240101#99991231" the reason
				// becomes "20240101", and the last nextToken throws NoSuchElementException, which
				// is logged.
				tokenList = new StringTokenizer(userActionInfoRow, "#");
				
				actionCodevalue = tokenList.nextToken();
				actionReasonvalue = tokenList.nextToken();
				
				if(Util.isNotNullOrEmpty(actionCodevalue)){
					actionName = _actionCodeActionTextMap.get(actionCodevalue);
					
					HashMap getActionReasonFromMap = new HashMap();				
					getActionReasonFromMap = (HashMap)_actionCodesActionReasonMap.get(actionCodevalue);
					if(Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)){
						reasonName = (String) getActionReasonFromMap.get(actionReasonvalue);
					}
					actionInfo0000.append("ActionTypeCode=");
					// Missing values are written as the literal "Null", while the JSON variant
					// writes an empty string.
					actionInfo0000.append((Util.isNotNullOrEmpty(actionCodevalue) ? actionCodevalue : "Null"));
					actionInfo0000.append(", ActionTypeName=");
					actionInfo0000.append(((Util.isNotNullOrEmpty(actionName)) ? actionName : "Null"));
				}
				actionInfo0000.append(", ReasonCode=");
				actionInfo0000.append(((Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "Null")));
				actionInfo0000.append(", ReasonTypeText=");
				actionInfo0000.append(((Util.isNotNullOrEmpty(reasonName) ? reasonName : "Null")));
				actionInfo0000.append(", ActionStartDate=");
				startDate = tokenList.nextToken();
				actionInfo0000.append((Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : "Null"));
				actionInfo0000.append(", ActionEndDate=");
				endDate = tokenList.nextToken();
				actionInfo0000.append((Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : "Null"));
			}catch(Exception exception){
				if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while preparing CSV action data. Exception ").append(exception).toString());
			}
		// On error this returns whatever text was built before the failure, possibly empty.
		return actionInfo0000.toString();
	}
	
	/**
	 * This method builds the Resource Object of an employee
	 * @throws ConnectorException, JCoException
	 */
	protected ResourceObject buildAccountObject(JCoDestination destination,	Schema schema, Employee emp, Map<String, Object> state) throws ConnectorException, JCoException {
		StopWatch sw = null;
		Attributes attrs = new Attributes();
		Attributes additionalAttrs = null;
		ResourceObject object = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Building Account: ").append(emp.toString()).toString());
				sw = new StopWatch();
				sw.start();
			}

			List allow = new ArrayList();
			allow.add(new String("009"));
			if (employeeDetails(emp, attrs, destination, schema, allow)) {
				StringBuilder logmsg = new StringBuilder("Populating Resource Object");
				logApplicationNameAndEmployeeId(emp.getEmployeeId(), logmsg);
				object = buildResourceObject(destination, schema, attrs, state);
			}
			
			// Additional attributes are fetched only when a base object was built and a custom
			// BAPI name is set.
			if (object!=null) {
				attrs = object.getAttributes();
				if (_additionalAttrBAPI!=null) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Custom BAPI ").append(_additionalAttrBAPI)
								.append(" to fetch additional attributes is detected during connection.")
								.append("Fetching additional attributes for account ").append(emp.toString()).toString());
					}
					
					additionalAttrs = fetchAdditionalAttributes(schema, emp, object);
					if (additionalAttrs!=null) { 
						// Additional attributes go in after the base attributes, so a key present
						// in both takes the BAPI value.
						attrs.putAll(additionalAttrs);
						object.setAttributes(attrs);
					}
				}
			}
			
			// sw is created only under this same debug check at the start, so the check must match
			// to avoid stopping a null watch.
			if (log.isDebugEnabled()) {
				sw.stop();
				log.debug(new StringBuilder("Time taken to build account object for Employee Id: ").append(emp.toString()).append(" : ").append(sw.getTime()).append(" MiliSeconds").toString());
			}
		} catch (Exception e) {
			// An ignored exception is swallowed, and the object is returned as it stands: null if
			// it failed before buildResourceObject returned.
			if (!checkExceptionToIgnore(e)) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuilder("Exception while building resource object ").append(e).toString());
				}
				throw e;
			}
		}

		return object;
	}

	/**
	 * This method checks the exception message 
	 * and returns true if the error message matches the list of error messages 
	 * to be ignored
	 */
	private boolean checkExceptionToIgnore(Exception e) {
		boolean continueAgg = false;
		String errorMsg = e.getMessage();
		// A null or empty message, or an empty ignore list, never matches. Matching is by
		// substring, so "timeout" also matches "Read timeout occurred".
		if(Util.isNotNullOrEmpty(errorMsg) && !Util.isEmpty(_listOfExceptionsToIgnore)){
			for(String exceptionToIgnore : _listOfExceptionsToIgnore){
				if(errorMsg.contains(exceptionToIgnore)) {
					if(log.isErrorEnabled()) {
						log.error(new StringBuilder("Skipping error message ").append(errorMsg).append(" and continuing with the aggregation").toString());
					}
					continueAgg = true;
					break;
				}
			}
		}
		return continueAgg;
	}

	/**
	 * Fetches additional attributes of the employee through the custom BAPI
	 * and reads them from the returned table
	 * @throws ConnectorException, JCoException
	 */
	private Attributes<String, Object> fetchAdditionalAttributes(Schema schema, Employee emp, ResourceObject object) throws ConnectorException, JCoException {
		Attributes attrs = new Attributes();
		
		Map paramMap = new HashMap();
		paramMap.put("metadata_bapiName", _additionalAttrBAPI);
		//Hard coding this for HR BAPI
		paramMap.put("mandatoryInputParams_PERNR", emp.getEmployeeId());
		if(getAttribute("customParameterForAdditionalAttrBAPI")!= null)
			paramMap.put("additionalInputParams_BAPIAdditionalAttributes", getAttribute("customParameterForAdditionalAttrBAPI"));
		// This uses the _destination field, not the destination passed to buildAccountObject.
		paramMap.put("metadata_destination", _destination);
		paramMap.put("metadata_structureName", "EMPLOYEE_DETAILS");
		//Hard Coding table name for Custom BAPIs
		paramMap.put("metadata_tableName", "ADDITIONAL_ATTRIBUTE_LIST");
		paramMap.put("ResourceObject", object);
		paramMap.put("schema", schema);
		_bapiProcessorObject.createInputForBAPI(paramMap);
		JCoTable outputTable = _bapiProcessorObject.executeBAPI(_mandatoryListForAddAttrBAPI);
		
		readAdditionalAttributesFromTable(outputTable, schema, attrs); 
		
		return attrs;
	}

	
	/**
	 * Reads the first row of the table and maps SAP attribute names
	 * to their display names; only attributes present in the schema are kept
   	 * @throws ConnectorException
	 */
	private void readAdditionalAttributesFromTable(JCoTable outputTable, Schema schema, Attributes<String, Object> attrs) throws ConnectorException {

		if (outputTable!=null && !outputTable.isEmpty()) {
			JCoRecordFieldIterator fields = outputTable.getRecordFieldIterator();
			// The row cursor is moved to the first row, so only that row's fields are read. Later
			// rows are ignored.
			outputTable.firstRow();
			if (fields!=null) {
				while (fields.hasNextField()) {
					
					JCoRecordField field = fields.nextRecordField();
					String name  = field.getName();
					String type  = field.getTypeAsString();
					String val = Util.getString(field.getString());

					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Attribute [").append(name)
								.append("] Type[").append(type).append("] val[").append(val).append("].").toString());
					}
					
					if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {	
						String displayName = resolveDisplayName(name);
						if (Util.isNotNullOrEmpty(displayName)) {
								// "0000-00-00" is treated as an empty date and skipped.
								if (val.compareTo("0000-00-00")!=0) {
									// Only attributes declared in the schema are kept. Others are
									// just logged at debug level.
									if (schema.getAttributeNames().contains(displayName)) {
										attrs.put(displayName, val);
									}		 
									else if (log.isDebugEnabled()) { 
										log.debug(new StringBuilder("schema does not contain ").append(displayName).append(" attribute").toString());
									}
								}
						}else
							if (log.isDebugEnabled()) log.debug(new StringBuilder("Could not find mapping for [").append(name).append("]").toString());
					}
				}
	        }
		}
		outputTable.clear();
	}	
	

	
	/**
	 * This method prepares a header for logging containing the application name, Employee ID
	 * @param employeeId Identifier of the employee being built
	 * @param logMsg Message to be logged
	 */
	public void logApplicationNameAndEmployeeId(String employeeId, StringBuilder logMsg) {
		if (log.isTraceEnabled()) {
			// getApplication() is called only when trace is enabled, so this costs nothing
			// otherwise.
			log.trace(new StringBuilder("Application : ").append(getApplication().getName()).append(", Id : ").append(employeeId).append(", message : ").append(logMsg).toString());
		}
	}

	/**
	 * This method prepares the condition string for a query
	 * @param strCondition the condition, ending with the opening quote of the value
	 * @param object the value to be compared; single quotes in it are doubled
	 */
	private String createQueryString(String strCondition, String object) {

		StringBuilder strSB = new StringBuilder();
		
		strSB.append(strCondition);
		// Single quotes are doubled so the value stays inside the literal.
		// createQueryString("PERNR = '", "O'Brien") gives "PERNR = 'O''Brien'". A null value
		// appends the text "null".
		strSB.append(object == null ? null : object.replace("'", "''"));
		strSB.append("'");
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Data received for string to set condition for query is - ").append(strCondition).append(" ").append(object).toString());
		}
		
		return strSB.toString();
	}
}
