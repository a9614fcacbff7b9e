package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Schema;

/**
 * Internal connector reading employee data from SAP HR.
 */

@SuppressWarnings("deprecation")
public class SAPHRInternalConnector extends SAPInternalConnector
{
    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

    private final DateFormat _dateFormatter;

    boolean isNativeIdentityCP;

    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new HrAttributeMapper();
    
    protected JCoDestination _destination;
    
    /**
     * Keyed by position id. Each value is a supervisor JSON fragment reused across employees.
     */
    private HashMap<String, String> _supervisorJSONDataCache; 

    /**
     * Holds the Application Name
     */
    private String _applicationName;
    
    private Date _serverDate;
    
    private boolean _isdisablePersData;
    private boolean _isdisableOrgData;
    private boolean _isdisableCommData;
    private boolean _isdisableAddrsData;

    /**
     * Holds supervisor data in JSON format.
     */
    public StringBuilder _supervisorsInJSONFormat;
    
    public   String _displayNameForSupervisor;
    private String _displayNameForPosition;
    private String _dispNameStat2Current;
    private String _dispNameStat2Next;
    private String _stat2NextStartDate;
    private String _attrEffectiveDates;
    private String _actionType400;
    private String _actionType0000JSON;
    private String _orgTxt;
    private String _personExternalId;
    private String _orgUnit;
    private String _jobTxt;
    private String _jobId;
    private String _posTxt;
    private String _posId;
    private String _attrSupervisor;
    private String _attrLastName;
    
    /**
     * Flag for skipping the personExternalId API call
     */
    boolean skipPersonExternalIdAPICall;
    
    /**
     * list of Central person ids where personExternalId Attribute is not populated.
     */
    List<String> cpIdsWithoutExternalId;
    
  
    /**
     * Initializes the display names used for identity attributes
     * 
     */
    public void initializeAttrMapperDisName()
    {
        
        // These fields stay null until this runs, so it must precede employeeDetails. SUPERVISOR
        // also feeds _attrSupervisor, and POSITION also feeds _posId.
        _displayNameForSupervisor = this.ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
        _displayNameForPosition = this.ATTRIBUTE_MAPPER.getDisplayName("POSITION");
        _dispNameStat2Current = this.ATTRIBUTE_MAPPER.getDisplayName("STAT2_CURRENT");
        _dispNameStat2Next = this.ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT");
        _stat2NextStartDate = this.ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT_START_DATE");
        _attrEffectiveDates = this.ATTRIBUTE_MAPPER.getDisplayName("EFFECTIVE_DATES");
        _actionType400 = this.ATTRIBUTE_MAPPER.getDisplayName("Infotype0000");
        _actionType0000JSON = this.ATTRIBUTE_MAPPER.getDisplayName("Infotype0000JSON");
        _orgTxt = this.ATTRIBUTE_MAPPER.getDisplayName("ORGTXT");
        _attrSupervisor = this.ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
        _attrLastName = this.ATTRIBUTE_MAPPER.getDisplayName("LASTNAME");
        _orgUnit = this.ATTRIBUTE_MAPPER.getDisplayName("ORG_UNIT");
        _jobTxt = this.ATTRIBUTE_MAPPER.getDisplayName("JOBTXT");
        _jobId = this.ATTRIBUTE_MAPPER.getDisplayName("JOB");
        _posTxt = this.ATTRIBUTE_MAPPER.getDisplayName("POSTXT");
        _posId = this.ATTRIBUTE_MAPPER.getDisplayName("POSITION");
        _personExternalId = this.ATTRIBUTE_MAPPER.getDisplayName("PERSON_EXTERNAL_ID");
       
    }
    /**
     * Get various details for a single employee from SAP. These details are the
     * personal details, organization, address and communication data.
     * 
     * @param employee 
     *        Employee for whom details are being requested
     * @param attrs 
     *        Attributes to which the details will be added
     * @param destination
     *        JCoDestination to use for making function calls
     * @param schema
     *        Schema representing the attributes being requested
     * @param allow 
     *        List of allowed attributes
     * @return false if the organization data check fails, otherwise true
     */
    @SuppressWarnings("unchecked")
    public boolean employeeDetails(Employee employee, Attributes<String, Object> attrs,
                                          JCoDestination destination, Schema schema, List<String> allow) {
        StringBuilder jsonString = new StringBuilder();
        String personExternalId ="";
        String centralPersonId = "";
        try {
            String id = employee.getEmployeeId();

            if( log.isDebugEnabled() )
                log.debug(new StringBuilder().append("Getting other details for employee ").append(id).toString());

            // Run through the Org data first; stop if it fails
            if (!_isdisableOrgData) {
                // Org data runs first, and its failure stops everything else. The later position,
                // org unit and job lookups read attrs that may have been filled here.
                if (!getOrgData_InternalData(destination, attrs, employee))
                    return false;
            }
            if(isNativeIdentityCP){
                centralPersonId =  employee.getCentralPersonID().trim();
                attrs.put("Central Person ID", centralPersonId);
            }else if(schema.getAttributeDefinition("Central Person ID") != null){
                Set<String> empIdsSet = new HashSet<String>();         
                empIdsSet.add(employee.getEmployeeId());
                SAPHRIterator sapHrIterator = new SAPHRIterator(schema);
                Set<String> centralPersonIDsSet = sapHrIterator.getCPIdsfromPersonnelIds(empIdsSet, destination);
                String centralPersonID = null;
                // Keeps whichever id the set yields last. One personnel id is expected to map to
                // at most one central person id. If several come back, the set's iteration order
                // decides which one is kept.
                for(String cp : centralPersonIDsSet){
                    centralPersonID = cp;
                }
                if(!Util.isEmpty(centralPersonID)){
                    attrs.put("Central Person ID", centralPersonID);
                }
            }

            if(!Util.isEmpty(employee.getFutureEmployeeIds()) && isNativeIdentityCP){
                List<String> futureEmpIdsList = employee.getFutureEmployeeIds();
                if(schema.getAttributeDefinition(_actionType0000JSON) != null){
                    //add current employee action details in list.
                    futureEmpIdsList.add(0,employee.getEmployeeId());
                    List<String> actionDataOfEmployee = getActionDataOfEmployees(futureEmpIdsList, destination, schema);
                    if(!Util.isEmpty(actionDataOfEmployee)){
                        attrs.put(_actionType0000JSON, actionDataOfEmployee);
                    }
                }
            }else{
                // Add actions to the user data
                getActionData(id, attrs, destination, schema);
            }

            // Address data, unless disabled
            if( !_isdisableAddrsData )
                getAddressData(employee, attrs, destination, allow);

            // add employee number.
            String employeeId = attrs.getString("Employee Number");
            if(Util.getString(employeeId)== null){
                // Fills the employee number from the employee id only when the earlier steps left
                // it unset.
                attrs.put("Employee Number", id);
            }
            //Adding personExternalId if it is in the schema
            if(schema.getAttributeDefinition(_personExternalId) != null && !skipPersonExternalIdAPICall){
                personExternalId = getPersonExternalId(id,destination);
                attrs.put(_personExternalId, personExternalId);
                if(Util.isEmpty(personExternalId)){
                    // centralPersonId is only set when isNativeIdentityCP, so in other modes an
                    // empty string is recorded. cpIdsWithoutExternalId must be non-null here, or
                    // the outer catch ends detail collection for this employee.
                    cpIdsWithoutExternalId.add(centralPersonId);
                }
            }   
            
            // Personal data, unless disabled
            if(!_isdisablePersData){
                getPersonalInformation(destination, schema, attrs, employee, allow);
                // Collecting last name changes for the effective dates
                if(schema.getAttributeDefinition(_attrEffectiveDates) != null){
                    prepareHeader("LastNameChanges", jsonString);
                    populateFutureLastNames(destination, id,jsonString);
                    // Each last-name entry ends in "} ,". The trailing comma is removed before the
                    // array is closed, e.g. "{..} ,{..} ," becomes "{..} ,{..} " and then " ] , "
                    // is appended.
                    if(jsonString.toString().endsWith(",")){
                        jsonString.deleteCharAt(jsonString.length()-1);
                    }
                    jsonString.append(" ] , ");              
                }
            }

            // Communication data, unless disabled
            if( !_isdisableCommData )
                getCommData(destination, attrs, employee, allow);

            // Populating user with Current Stat2 data
            if(schema.getAttributeDefinition(_dispNameStat2Current) != null){
                // Any status other than "Active" (case-insensitive), including null, counts as
                // Inactive.
                if(Util.nullSafeCaseInsensitiveEq("Active",employee.getStatus())){
                    attrs.put(_dispNameStat2Current, "Active");
                }else{
                    attrs.put(_dispNameStat2Current, "Inactive");
                }
            }
            // Populating user with Next Stat2 data
            if(schema.getAttributeDefinition(_dispNameStat2Next) != null){
                // A FUTURE employee is already active next, starting at the action start date. Any
                // other status needs a PA0000 lookup for later rows.
                if(Util.nullSafeCaseInsensitiveEq("FUTURE",employee.getStatus())){
                    attrs.put(_dispNameStat2Next, "Active");
                    attrs.put(_stat2NextStartDate,getFormattedDate(employee.getActionStartDate()));
                    
                }else{
                    populateStat2Next(destination,schema,attrs,employee,_dispNameStat2Next,_stat2NextStartDate);
                }
            }
 
            // Fetching Supervisor details from position
            if(schema.getAttributeDefinition(_displayNameForSupervisor) != null){
                
                String position = attrs.getString(_displayNameForPosition);
                if(Util.isNotNullOrEmpty(position)){
                    String supervisor = getSupervisor(destination,id,position,schema);
                    if(Util.isNotNullOrEmpty(Util.getString(supervisor))){
                        attrs.put(_displayNameForSupervisor,supervisor);
                    }
    
                    // The supervisor section follows any last-name section already in jsonString,
                    // and prepareFooter closes it. The section is written even when neither fresh
                    // nor cached supervisor data exists, which leaves it empty.
                    jsonString.append(" \"SupervisorChanges\" : [");
                    
                    if( _supervisorsInJSONFormat != null ){
                        // Fresh entries accumulated by populateSupervisorForFutureData take
                        // priority and are cached per position. A later employee with the same
                        // position then reuses them when nothing fresh was built. Nothing is
                        // cached if the map is null.
                        jsonString.append(_supervisorsInJSONFormat);
                        if(_supervisorJSONDataCache != null){
                            _supervisorJSONDataCache.put(position, _supervisorsInJSONFormat.toString());
                        }
                    }else if( !Util.isEmpty(_supervisorJSONDataCache) && _supervisorJSONDataCache.containsKey(position)){                   
                        String jsonDataSupervisor = _supervisorJSONDataCache.get(position);
                        if( log.isDebugEnabled() )
                            log.debug(new StringBuilder().append("Used cached copy of supervisor data in JSON format ").append(jsonDataSupervisor).append(" for id ").append(id).toString());
                        jsonString.append(jsonDataSupervisor);
                    }
                    else{
                        if(log.isDebugEnabled())
                            log.debug(new StringBuilder().append("Supervisor data in JSON format not found in cache for id ").append(id).toString());
                    }
                    prepareFooter(jsonString);
                    // Cleared because populateSupervisorForFutureData only ever appends. Without
                    // this, the next employee would inherit these entries.
                    _supervisorsInJSONFormat = null;
                } 
            }
            
            if(schema.getAttributeDefinition(_orgTxt) != null){
                String orgId = attrs.getString(_orgUnit);
                // Descriptions are looked up only when the id attribute was filled earlier. A null
                // description keeps any existing value.
                if(orgId != null){
                    String description = getFullOrgDescription(destination, orgId);
                    if(Util.getString(description)!= null)
                    attrs.put(_orgTxt, description);
                }
            }
            if(schema.getAttributeDefinition(_jobTxt) != null){
                String jobId = attrs.getString(_jobId);
                if(jobId != null){
                    String description = getFullJobDescription(destination, jobId);
                    if(Util.getString(description)!= null)
                    attrs.put(_jobTxt, description);
                }
            }
            if(schema.getAttributeDefinition(_posTxt) != null){
                String positionId = attrs.getString(_posId);
                if(positionId != null){
                    String description = getFullPositionDescription(destination, positionId);
                    if(Util.getString(description)!= null)
                    attrs.put(_posTxt, description);
                }
            }
            //Populating JSON property for User(Identity level)
            if(Util.isNotNullOrEmpty(jsonString.toString())){
                if(log.isDebugEnabled()){
                    String logMessage = "Effective data for employee ";
                    logMessage = logMessage.concat(id);
                    logMessage = logMessage.concat(" is: ");
                    logMessage = logMessage.concat(jsonString.toString());
                    log.debug(logMessage);
                }
                // Stores the StringBuilder itself, not a String.
                attrs.put(_attrEffectiveDates, jsonString);
            }

        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(new StringBuilder().append("Exception found while getting details for employee ")
                        .append(employee.getEmployeeId()).append("Exception: ").append(e).toString());
        }// details gathered before the failure are kept

        // Returns true even when the try block failed part-way. Only a failed organization data
        // check yields false, and whatever was put into attrs before an exception stays there.
        return true;
    }

    
    /**
     * Populating Future Data Manager for SS Model.
     * @param supervisorList
     * @return list of supervisors already in effect on the server date.
     * @throws ConnectorException 
     */
    @SuppressWarnings("unchecked")
    public List<String> populateFutureDataManagerForSSModel(List<String> supervisorList) throws ConnectorException {
        List<String> listOfSuperVisor = new ArrayList<String>();
        try {
            if (!Util.isEmpty(supervisorList)) {
                for (String supervisors : supervisorList) {
                    // Each entry must be "supervisor#startDate". "abc" or "abc#" (split drops the
                    // trailing empty field) has no index 1. The exception becomes a
                    // ConnectorException and stops the whole list.
                    String[] supervisorDetails = supervisors.split("#");
                    String supervisor = supervisorDetails[0].trim();
                    String startDate = supervisorDetails[1].trim();
                    if (Util.isNotNullOrEmpty(startDate)) {
                        Date beginDate = _dateFormatter.parse(startDate);
                        // Start dates on or before the server date count as in effect. A start
                        // date equal to the server date is included.
                        if (_serverDate.after(beginDate) || _serverDate.equals(beginDate)) {
                            listOfSuperVisor.add(supervisor);
                        }
                    }
                    // Called for every entry whatever its date, so future supervisors still reach
                    // the JSON. Entries with an empty start date are dropped there.
                    populateSupervisorForFutureData(supervisor, startDate);
                }
            }
        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error(new StringBuilder("Getting exception while populating future data manager : ").append(e).toString());
            }
            throw new ConnectorException(new StringBuilder("Getting exception while populating future data manager : ").append(e).toString());
        }

        return listOfSuperVisor;
    }
    
    /**
     * Building JSON format of data for Supervisors.
     * @param supervisor
     * @param startDate
     */
    public void populateSupervisorForFutureData(String supervisor, String startDate) {
        try {

            // Both values must be non-empty, otherwise nothing is appended. The builder is created
            // lazily, so it stays null until the first valid entry.
            if (Util.isNotNullOrEmpty(supervisor) && Util.isNotNullOrEmpty(startDate)) {
                if (_supervisorsInJSONFormat == null) {
                    _supervisorsInJSONFormat = new StringBuilder();
                }
                _supervisorsInJSONFormat.append("{ \"EffectiveDate\" : \"");
                _supervisorsInJSONFormat.append(getFormattedDate(startDate));
                _supervisorsInJSONFormat.append("\" , \"");
                _supervisorsInJSONFormat.append(_attrSupervisor);
                _supervisorsInJSONFormat.append("\" :\"");
                _supervisorsInJSONFormat.append(supervisor.trim());
                // Every entry ends with " ,", and the separator for the last one is left in place.
                _supervisorsInJSONFormat.append("\" } ,");
            }

        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(new StringBuilder("Getting exception while populating managers. Exception : ").append(e).toString());
        }

    }
    
    /**
     * Appends the last name changes in JSON format to the given builder.
     * @param destination
     * @param id
     * @param jsonString
     */
    @SuppressWarnings("unchecked")
    public void populateFutureLastNames(JCoDestination destination, String id, StringBuilder jsonString) {
        List<String> fields = new ArrayList<String>();
        List<String> options = new ArrayList<String>();
        fields.add("NACHN");
        fields.add("BEGDA");
        options.add(createQueryString("PERNR = '",id.trim()));
        try {
            // Fields come back in the order added, NACHN then BEGDA, joined by "#". A record with
            // an empty BEGDA splits to one element. The resulting exception is only logged, so
            // entries already appended stay and later records are skipped.
            List<String> recordList = querySAPTable(destination, "PA0002", options, fields,"DATA", "#");
            if (!Util.isEmpty(recordList)) {
                for (String record : recordList) {
                    String[] recordDetails = record.split("#");
                    String lastName = recordDetails[0];
                    String beginDate = recordDetails[1];
                    // Building JSON string
                    jsonString.append("{ \"EffectiveDate\" : \"");
                    jsonString.append(getFormattedDate(beginDate));
                    jsonString.append("\" , \"");
                    jsonString.append(_attrLastName);
                    jsonString.append("\" :\"");
                    jsonString.append(lastName.trim());
                    jsonString.append("\" } ,");
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()){
                log.error(new StringBuilder("Exception found while getting last names changes. Exception: ").append(e).toString());
            }
        }
    }
    
    /**
     * Getting future stat2 from table PA0000.
     * @param destination
     * @param schema
     * @param attrs
     * @param employee
     * @param dispNameStat2Next
     * @param stat2NextStartDate
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    public void populateStat2Next(JCoDestination destination, Schema schema, Attributes<String, Object> attrs,
                                  Employee employee, String dispNameStat2Next, String stat2NextStartDate) throws ConnectorException {
        String id = employee.getEmployeeId();
        StringBuilder logmsg = new StringBuilder().append("Building STAT2Next data");
        logApplicationNameAndEmployeeId(id, logmsg);

        // The action end date, not a start date, is the lower bound for the BEGDA filter below.
        String futureActionStartDate = employee.getActionEndDate();

        List<String> stat2nxtFields = new ArrayList<String>();
        List<String> stat2nxtQuery = new ArrayList<String>();

        stat2nxtFields.add("STAT2");
        stat2nxtFields.add("BEGDA");

        stat2nxtQuery.add(createQueryString("PERNR = '", id)); // Pernr
        stat2nxtQuery.add(createQueryString("BEGDA > '", futureActionStartDate)); // begin date

        List<String> stat2NextInfoDetailsResult =
                querySAPTable(destination, "PA0000", stat2nxtQuery, stat2nxtFields, "DATA", "#");
        if (!Util.isEmpty(stat2NextInfoDetailsResult)) {
            if (log.isDebugEnabled())
                log.debug(new StringBuilder().append("Data received for Stat2Next is ").append(stat2NextInfoDetailsResult).toString());
            for (String stat2nextInfoRow : stat2NextInfoDetailsResult) {
                String[] stat2NextArray = stat2nextInfoRow.split("#");
                // Rows that do not split into exactly STAT2 and BEGDA are ignored.
                if (stat2NextArray.length == 2) {
                    String stat2Next = stat2NextArray[0];
                    String stat2NextStartDt = stat2NextArray[1];

                    try {
                        Date startDate = _dateFormatter.parse(stat2NextStartDt);
                        // Only start dates strictly after the server date qualify. The first
                        // qualifying row wins, so the result depends on the row order returned by
                        // querySAPTable.
                        if (startDate.after(_serverDate)) { // we only need future date.
                            // STAT2 "3" maps to Active. Every other value maps to Inactive.
                            if (Util.nullSafeCaseInsensitiveEq(stat2Next, "3")) {
                                attrs.put(dispNameStat2Next, "Active");
                            } else {
                                attrs.put(dispNameStat2Next, "Inactive");
                            }
                            attrs.put(stat2NextStartDate, getFormattedDate(stat2NextStartDt));
                            break;// assuming list is ordered by date otherwise need to fetch max date.
                        }

                    } catch (ParseException e) {
                        if (log.isDebugEnabled())
                            log.debug(new StringBuilder().append("Exception for Stat2Next start dates recived start date value   ").append(stat2NextInfoDetailsResult).toString());
                    }

                }

            }
        }
    }
    /**
     * Initializes the server date, BAPI handles, intervals, offsets and option values
     * @param destination 
     *        The JCO destination used for the initialization
     */
    @Override
    public void initializeAllAttributes(JCoDestination destination) throws ConnectorException {
        // Only the first destination is kept in _destination. The initialization calls below still
        // use the one passed in.
        if (_destination == null)
            _destination = destination;
        // Runs before the rest because the date comparisons for supervisors and STAT2 rely on
        // _serverDate.
        initializeServerDate(destination);
        
        initializeAllBapiHandles(destination);
        getLowInterval(destination);
        getHighInterval(destination);
        initializeTerminationOffset();
        initializeOffset();
        initializeOptionValues();
        if(log.isDebugEnabled())
            log.debug(new StringBuilder().append("Initialized all attributes and values for application ").append(_applicationName).toString());
    }

}
