package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import branobex.object.Attributes;
import branobex.object.Schema;

public class SAPHRInternalConnector extends SAPInternalConnector{
     private static Log log;

	
	/**
	 * Formats the range dates computed from the termination and future hire offsets.
	 */
	private final DateFormat _dateFormatter;

    /**
     * Flag to indicate whether this iteration is for getting terminated users
     */
    public boolean _getAllTerminatedFlag;

    /**
     * Flag to indicate whether this iteration is for getting future hires (hire date in future)
     */
    public boolean getFutureHiresWithinTheOffset;

    /**
     * Flag to indicate whether this iteration is for reading all future hires (hire date in future)
     */
    public boolean getAllFutureHires;

    /**
     * Flag to indicate single /defined Get operation on connector
     */
    private boolean _isSingleGet;

    /**
     * Termination offset in days used to select terminated identities
     */
    public String _terminationOffset;

    /**
     * When false, modifyTermOffset forces _terminationOffset to "0".
     */
    public boolean _includeTerminate;

    /**
     * Future hire offset in days, as a string. Empty defaults to "30", "-1" means all, "0" means
     * none, and a positive number gives a bound counted forward from the server date.
     */
    public String _futureOffset;

    /**
     * Store application name to use it for tracing/error outputs
     */
    private String _applicationName;

    /**
     * This attribute holds current date configured at the server
     */
    private Date _serverDate;

    /**
     * Date calculated from termination offset for range search
     */
    private String _dateForRangeTermination;

    /**
     * Date calculated from future hiring offset for range search
     */
    private String _dateForRangeFutureHiring;

    /**
     * The action list passed to every action detail lookup for an employee.
     */
    private List<String> _supportedActionList;

    public JCoFunction _get_data_function;

    public JCoFunction _get_addrs_function;

    public JCoFunction _get_perns_data_getlist_function;

    public JCoFunction _get_perns_data_getdetail_function;
    
    public JCoFunction _get_comm_detail;
    
    public JCoFunction _read_table;
    
    public JCoFunction _get_cmpny_detail;

    private String _actionType400;
    
    private String _actionType0000JSON;
    
    /**
     * Set to true when an external person id lookup fails with NOT_AUTHORIZED.
     */
    boolean skipPersonExternalIdAPICall;

    /**
     * This list has Employee Ids without external Person Id.
     */
    List<String> empIdsWithoutExternalId;
    
    /**
     * This function further modify value of terminationOffset
     * If terminateIncluded is false, termination offset will always be 0
     * if it is included and the offset is not set, its value will be -1.
     */
    public void modifyTermOffset()
    {
        // Once this has run, _terminationOffset is never empty. When terminated users are
        // excluded, any configured offset is overwritten with "0", so initializeTerminationOffset
        // then reads nothing terminated.
        if (_includeTerminate) {
            if (Util.isNullOrEmpty(_terminationOffset)) {
                _terminationOffset = "-1";
            }
        }
        else{
            _terminationOffset = "0";
        }
    }

    /**
     * This function checks and initialize terminationOffset attribute
     *
     * For processing terminated Identities offset attribute can have following three values
     *
     * -1: Fetch all terminated identities
     * 0 : Do not read all terminated identities from SAP
     * >0: Fetch terminated identities with termination date from last
     * offset_value days upto today.
     *
     * @throws ConnectorException
     */
    public void initializeTerminationOffset() throws ConnectorException {
        try {
            if (Util.isNotNullOrEmpty(_terminationOffset)) {
                if (log.isDebugEnabled()) {
                	log.debug("Termination offset received from the application "+ _applicationName + " is: '" + _terminationOffset + "'");
                }
                if (_terminationOffset.equals("-1")) { // Fetch all terminated identities.
                    _getAllTerminatedFlag = true;
                } else if (!_terminationOffset.equals("0")) {
                    // Only the exact strings "-1" and "0" are handled above, so any other value
                    // that parses to zero or below, such as "-5", is rejected by the next check.
                    int terminationOffsetNumber = Util.atoi(_terminationOffset);
                    if (log.isDebugEnabled()) {
                    	log.debug("Termination offset in the form of integer '" + _terminationOffset + "' for application: " + _applicationName);
                    }
                    /*
                    * Allow only positive date offset
                    * */
                    if (terminationOffsetNumber <= 0) {
                        throw new ConnectorException("Provide proper value for terminationOffset '" + _terminationOffset + "'");
                    }
                    /*
                    * Use Server date value as basis for calculating the offset
                    * */
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_serverDate);
                    // Counts back from the server date, not the JVM clock. For example, a server
                    // date of 10 March with offset "7" gives 3 March, which is then formatted with
                    // _dateFormatter. _serverDate must be set before this runs.
                    cal.add(Calendar.DATE, -terminationOffsetNumber);
                    Date effectiveDate = cal.getTime();
                    _dateForRangeTermination = _dateFormatter.format(effectiveDate);

                    // Both "-1" and a positive offset set this flag. Only the positive case also
                    // sets _dateForRangeTermination; with "-1" it keeps whatever value it already
                    // had.
                    _getAllTerminatedFlag = true;
                    if (log.isDebugEnabled()) {
                    	log.debug("Termination Date calculated from offset is: " + _dateForRangeTermination +" for application: " + _applicationName);
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                	log.debug("Termination offset is not present in the application " + _applicationName);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Initialization of Termination offset failed for application " + _applicationName + " Exception: " + e);
            }
            // This catch also wraps the ConnectorException thrown for a non-positive offset, so
            // callers always get the "Initialization of Termination offset failed" message with
            // the original text appended.
            throw new ConnectorException("Initialization of Termination offset failed for application " + _applicationName + " Exception: " + e.getMessage());
        }
    }

    /**
     * This function checks and initialize future hiring offset attribute
     *
     * For processing future hires offset attribute can have following values
     *
     * empty: Default value 30 is used.
     * -1: Fetch all future hires.
     * 0 : Do not read future hires from SAP
     * >0: Fetch future hires with hire date up to
     * offset_value days from today.
     * 
     * @throws ConnectorException
     */
    public void initializeOffset() throws ConnectorException {
        try {
            if (Util.isNullOrEmpty(_futureOffset)) {
                if (log.isDebugEnabled()) {
                	log.debug("Future hiring offset is not present in the application " + _applicationName + " , so modifing it to default value 30 ");
                }
                _futureOffset = "30";
            } else if (Util.isNotNullOrEmpty(_futureOffset)) {
                if (log.isDebugEnabled()) {
                	log.debug("Future hiring offset received from the application " + _applicationName + " is: '" + _futureOffset + "'");
                }
                if (_futureOffset.equals("-1")) { // Fetch all future hires.
                    // "-1" sets both flags and computes no range date, so
                    // _dateForRangeFutureHiring keeps whatever value it already had.
                    getFutureHiresWithinTheOffset = true;
                    getAllFutureHires = true;
                } else if (!_futureOffset.equals("0")) {
                    int offsetRangeNumber = Util.atoi(_futureOffset);
                    if (log.isDebugEnabled()) {
                    	log.debug("Future hiring offset is in the form of integer '" + _futureOffset + "' for application: " + _applicationName);
                    }
                    if (offsetRangeNumber <= 0) {
                        throw new ConnectorException("Provide proper value for offset '" + _futureOffset + "'");
                    }
                    /*
                    * Use Server date value as basis for calculating the offset
                    * */
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_serverDate);
                    // Counts forward from the server date. For example, a server date of 10 March
                    // with offset "30" gives 9 April.
                    cal.add(Calendar.DATE, offsetRangeNumber);
                    Date effectiveDate = cal.getTime();
                    _dateForRangeFutureHiring = _dateFormatter.format(effectiveDate);
                    // Only the bounded flag is set here. getAllFutureHires keeps whatever value it
                    // already had.
                    getFutureHiresWithinTheOffset = true;

                    if (log.isDebugEnabled()) {
                    	log.debug("Future hiring Date calculated from offset is: " + _dateForRangeFutureHiring +" for application: " + _applicationName);
                    }
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Initialization of future hiring offset failed for application " + _applicationName + " Exception: " + e);
            }
            // As with the termination offset, the ConnectorException for a non-positive offset is
            // wrapped again here.
            throw new ConnectorException("Initialization of future hiring offset failed for application " + _applicationName + " Exception: " + e.getMessage());
        }
    }

    /**
     * Initialize BAPI handles used for various needs by the connector
     * to avoid doing it again and again
     *
     * @param destination SAP Connection instance
     *
     * @throws ConnectorException
     */
    public void initializeAllBapiHandles(JCoDestination destination) throws ConnectorException {
        // Each handle is a single JCoFunction that is reused across employees, and its parameters
        // persist between calls. Callers must therefore set every import parameter before each
        // execute, as getAddressData does with EMPLOYEENUMBER.
        _get_data_function = getFunction(destination, "BAPI_EMPLOYEE_GETDATA");
        _get_addrs_function = getFunction(destination, "BAPI_ADDRESSEMPGETDETAILEDLIST");
        _get_perns_data_getlist_function = getFunction(destination, "BAPI_PERSDATA_GETLIST");
        _get_perns_data_getdetail_function = getFunction(destination, "BAPI_PERSDATA_GETDETAIL");
        _get_comm_detail = getFunction(destination, "BAPI_EMPLCOMM_GETDETAILEDLIST");
        _read_table = getFunction(destination, "RFC_READ_TABLE");
        _get_cmpny_detail = getFunction(destination, "BAPI_COMPANYCODE_GETDETAIL");
    }

    /**
     * De associate all BAPI handles.
     */
    public void cleanAllBapiHandles() throws ConnectorException {
        _get_data_function = null;
        _get_addrs_function = null;
        _get_perns_data_getlist_function = null;
        _get_perns_data_getdetail_function = null;
        _get_comm_detail = null;
        _read_table = null;
    }
    /**
     * This function fills Employees organizational data valid on the given date
     *
     * Table PA0001 contains multiple records for employees. We read only the
     * records whose start date (BEGDA) is not after the given date and whose end
     * date (ENDDA) is not before it, and use the latest of them.
     *
     * @param employeeId
     * @param attrs
     * @param todayDate
     * @param destination
     */
    public void getOrgUnitDetail(String employeeId, Attributes<String, Object> attrs, String todayDate, JCoDestination destination){
        StopWatch sw = null;
        List orgUnitField = new ArrayList();
        List options = new ArrayList();
        List personalRecordList;
        String latestRecord = null;
        try {
            if (log.isDebugEnabled()) {
            	log.debug("Reading table PA0001 for employee " + employeeId);
            }
            orgUnitField.add("ORGEH");
            orgUnitField.add("VDSK1");
            orgUnitField.add("ABKRS");
            orgUnitField.add("SACHA");
            orgUnitField.add("SACHP");
            orgUnitField.add("WERKS");
            orgUnitField.add("PLANS");
            orgUnitField.add("GSBER");
            orgUnitField.add("BUKRS");
            orgUnitField.add("KOSTL");
            orgUnitField.add("PERSG");
            orgUnitField.add("PERSK");
            orgUnitField.add("STELL");
            orgUnitField.add("JUPER");
            orgUnitField.add("ENAME");
            orgUnitField.add("BTRTL");
            orgUnitField.add("ANSVH");
            orgUnitField.add("SACHZ");
            orgUnitField.add("SBMOD");
            orgUnitField.add("KOKRS");
            orgUnitField.add("BEGDA");
            orgUnitField.add("ENDDA");
    		orgUnitField.add("PERNR");

            // Together these options select the PA0001 records of this employee that are valid on
            // todayDate. Records starting later or ending earlier are excluded.
            options.add(createQueryString("PERNR = '", employeeId));
            options.add(createQueryString("BEGDA <= '", todayDate));
            options.add(createQueryString("ENDDA >= '", todayDate));

            if (!Util.isEmpty(orgUnitField) && !Util.isEmpty(options)) {
                if (log.isDebugEnabled()) {
                	log.debug("Option map set for table PA0001 is " + options.toString());
                    // The StopWatch exists only when debug was enabled at this point. The stop
                    // call below depends on the same check.
                    sw = new StopWatch();
                    sw.start();
                }
                // The same orgUnitField list is passed here and to fillAttribute, so both see the
                // same field order.
                personalRecordList = querySAPTable(destination, "PA0001", options, orgUnitField, "DATA", "#");
                if (log.isDebugEnabled()) {
                    sw.stop();
                    log.debug("Time taken to get oraganization record is " + sw.getTime() + " MiliSeconds");
                }
                // With no valid record, attrs is left unchanged.
                if (!Util.isEmpty(personalRecordList)) {
                    latestRecord = getLatestRecord(personalRecordList);
                    fillAttribute(attrs, latestRecord, orgUnitField, destination);
                }
                orgUnitField.clear();
                options.clear();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so attrs may be partly filled or untouched.
            if (log.isErrorEnabled()) {
            	log.error("Exception found in getting organizational record for " + employeeId + ": Exception " + e.getMessage() + " for Application " + _applicationName);
            }
        }
    }

    /**
     * This function creates Actions data for input identity
     *
     * @param id Employee Id
     * @param attrs Employee Attributes collector
     * @param destination Connection instance
     * @param schema Schema of application
     */
    public void getActionData(String id, Attributes<String, Object> attrs, JCoDestination destination, Schema schema) {
        try {
            StringBuilder logmsg = new StringBuilder("Building ActionData");
            logApplicationNameAndEmployeeId(id, logmsg);
            populateActionMaps(destination,id);
            // Each action attribute is filled only when the schema defines it, so each lookup is
            // skipped unless it is needed.
            if (schema.getAttributeDefinition(_actionType400) != null) {
                attrs.put(_actionType400, getActionDetailsOfUser(destination, id, _supportedActionList, false));
            }
            if (schema.getAttributeDefinition(_actionType0000JSON) != null) {
                attrs.put(_actionType0000JSON, getActionDetailsOfUser(destination, id, _supportedActionList,true));
            }
        } catch(Exception e) {
            // Failures are swallowed, and the identity is returned without action attributes.
            if (log.isErrorEnabled()) {
            	log.error("Exception found while getting Action data for identity " + id + ". Exception: " + e);
            }
        }
    }

    /**
     * This function creates Actions data for the input identities
     *
     * @param idList List of Ids
     * @param destination Connection instance
     * @param schema Schema of application
     * @return List<String> of Employees actions
     */
    public List<String> getActionDataOfEmployees(List<String> idList, JCoDestination destination, Schema schema) {
        String employeeID = null;
        List actionTypeOfUser = new ArrayList();
        try {
            // The result holds at most one element: a single JSON string covering every id. It is
            // empty when the schema has no such attribute. An empty idList yields only the header
            // and footer.
            if (schema.getAttributeDefinition(_actionType0000JSON) != null) {
                StringBuilder infoTypeJsonString = new StringBuilder();
                prepareHeader("Actions", infoTypeJsonString);
                for (String identity : idList) {
                    StringBuilder logmsg = new StringBuilder("Building ActionData");
                    logApplicationNameAndEmployeeId(identity, logmsg);
                    // The action maps are rebuilt for each employee before that employee's details
                    // are read.
                    populateActionMaps(destination,identity);
                    employeeID = identity;
                    infoTypeJsonString.append(getActionDetailsOfEmployees(destination, identity, _supportedActionList));
                }
                prepareFooter(infoTypeJsonString);
                actionTypeOfUser.add(infoTypeJsonString.toString());
            }
        } catch(Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Exception found while getting Action data for identity " + employeeID + ". Exception: ", e);
            }
        }
        return actionTypeOfUser;
    }


    /**
     * This function populates addresses associated with given employee.
     *
     * Addresses are fetched based on the begin and valid-to dates passed on
     * to the BAPI.
     *
     * We are ignoring any errors while fetching address, have an error message
     * in log too in case there is any trouble.
     *
     * Following BAPI is used for fetching addresses
     *
     * Name : BAPI_ADDRESSEMPGETDETAILEDLIST
     * Parameters:EMPLOYEENUMBER
     *
     * @param employee
     * @param attrs
     * @param destination
     * @param allow
     */
    public void getAddressData(Employee employee, Attributes<String, Object> attrs, JCoDestination destination, List<String> allow)  {
        try {
            StringBuilder logmsg = new StringBuilder("Building Address Data");
            String id = employee.getEmployeeId();
            logApplicationNameAndEmployeeId(id, logmsg);

            // Set the employee number
            _get_addrs_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);

            // The validity dates are taken from the employee on every call, because the function
            // handle keeps the previous employee's values.
            setIntervals(_get_addrs_function, employee);

            executeAndComputeTime(destination, _get_addrs_function, false, allow);

            // Read addresses from ADDRESS table and add them to the attributes
            JCoTable addressTable = getTable(_get_addrs_function, "ADDRESS");
            if (!addressTable.isEmpty()) {
                // Build attributes out of address table
                Attributes addressAttrs = buildAttributesFromTable(addressTable);
                if (!Util.isEmpty(addressAttrs)) {
                    attrs.putAll(addressAttrs);
                }
            }
            // The table rows are cleared so they do not carry over to the next employee read
            // through this shared handle.
            addressTable.clear();
        } catch(Exception e) {
            // Address failures never stop the aggregation. The employee is returned without
            // address attributes.
            if (log.isErrorEnabled()) {
            	log.error("Getting exception while reading address data for employee " + employee + ". Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Get person ID external from personal data (PA0709).
     *
     * @param personnelNumber Personnel number not null or empty
     * @param destination Connection instance
     *
     * @return external person Id, or null if not found
     */
    private String getPersonExternalId(String personnelNumber, JCoDestination destination) {
        String personExtId = null;
        try {
            // Table PA0709, only field required
            List fields = new ArrayList();
            List queryOption = new ArrayList();

            fields.add("PERSONID_EXT");

            // Based on personnel number
            queryOption.add("PERNR = '" + personnelNumber + "'");

            List personIdInfo = querySAPTable(destination, "PA0709",queryOption,fields,"DATA","#");
            if (!Util.isEmpty(personIdInfo)) {
                // Only the first row is used when PA0709 returns several.
                personExtId = (String) personIdInfo.get(0);
            }else{
                // Missing ids are collected only when debug logging is on and this is not a single
                // get. On a single get, they are logged one at a time instead.
                if (log.isDebugEnabled() && _isSingleGet){
                    log.debug("External person ID not found for an employee: " + personnelNumber);
                }
                else if(log.isDebugEnabled()){
                    // The list is created lazily, and it is also recreated while it is still
                    // empty.
                    if(Util.isEmpty(empIdsWithoutExternalId)){
                        empIdsWithoutExternalId=new ArrayList<String>();
                    }
                    empIdsWithoutExternalId.add(personnelNumber);
                }
            }

        } catch (ConnectorException e) {
            // Missing authorization: skip further external Id lookups
            if(e.getMessage().contains("NOT_AUTHORIZED")){
                // After an authorization failure, this flag records that further external id
                // lookups should be skipped. The warning below is still logged as well.
                skipPersonExternalIdAPICall=true;
                if (log.isWarnEnabled()) {
                    log.warn("InsufficientPermissionException while populating person external Id attribute. ", new InsufficientPermissionException(e));
                }
            }
            // Only log the ConnectorException
            if (log.isWarnEnabled()) {
                // Only ConnectorException is caught here, and the method then returns null. Other
                // exceptions propagate to the caller.
                log.warn("Exception while fetching person external Id for an employee: " + personnelNumber, e);
            }
        }
        return personExtId;
    }

       
}
