/*
 * Turns one person record from a SOAP query result into a flat attribute map for account
 * aggregation. parse passes each person element to parseData, which converts it to DOM and reads
 * the identity, personal, address, phone, email and employment nodes. The helpers then pick what
 * is in effect on the aggregator's server date: one employment, one job, and the future and
 * terminating job events that become a FutureActions JSON string and a Termination Date. Date
 * decisions compare yyyy-MM-dd strings at day precision through isCurrentRefDateLesser and
 * isCurrentRefDateGreater. The parser shares the server date, statistic meter, user lists and code
 * lookups with its SuccessFactorsAccountAggregator, and it keeps state across persons, such as the
 * parsed user ids, the employment user ids of the last person and the one-time pruning of
 * additional attribute mappings.
 */
package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.sfobject.SFObject;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.connector.ConnectorException;
import branobex.connector.LoggerUtil;
import branobex.connector.successfactors.CodeNameEnum;
import branobex.connector.successfactors.SuccessFactorsAccountAggregator;
import branobex.connector.successfactors.SuccessFactorsAccountAggregator.TYPE;
import branobex.connector.successfactors.SuccessFactorsStatisticMeter;
import branobex.connector.successfactors.dto.UserDetails;
import branobex.object.Application;

/**
 * This class parses the person data aggregated through the SOAP API into
 * attribute maps.
 */

public class SuccessFactorsSoapXmlParser implements
        SuccessFactorsResponseParser {

    /**
     * Static logger shared by all instances, assigned once in the static block below before any
     * constructor runs.
     */
    private static ConnectorLogger log;
    /**
     * Each non-empty user_id text read by the plain populateInternalDataMap overload is appended
     * here, across every person this instance parses, with duplicates kept; getparsedUserIds hands
     * out this same list.
     */
    private List<String> _parsedUserIds = new ArrayList<String>();

    // Constant
    private static final String PHONE_INFORMATION_FAX = "phone_information-fax";
    
    /**
     * The PHONE_INFORMATION keys index MULTIVALUE_ATTR_CODE_MAP, where they give the phone_type
     * codes that parsePhoneInformationNodeDetails compares against each phone node.
     */
    private static final String PHONE_INFORMATION_CELL = "phone_information-cell";
    
    private static final String PHONE_INFORMATION_BUSINESS = "phone_information-business";
    
    /**
     * The emplStatus keys also index MULTIVALUE_ATTR_CODE_MAP; the terminated entry is compared
     * with raw status codes in the CodeNameEnum overload of populateInternalDataMap.
     */
    private static final String JOB_INFORMATION_EMPLSTATUS_TERMINATED = "job_information-emplStatus-terminated";
    
    private static final String JOB_INFORMATION_EMPLSTATUS_RETIRED = "job_information-emplStatus-retired";
    
    private static final String JOB_INFORMATION_EMPLSTATUS_FURLOUGH = "job_information-emplStatus-furlough";
    
    private static final String JOB_INFORMATION_EMPLSTATUS_DISCARDED = "job_information-emplStatus-discarded";
    
    /**
     * Map key set to "yes" on the partial map that parseData returns for a duplicate person id
     * during FUTURE aggregation.
     */
    private static final String FUTURE_USER = "futureUser";
    
    /**
     * Name of the application attribute whose map entries override or add to the defaults in
     * MULTIVALUE_ATTR_CODE_MAP, merged by updateMultiValueAttrMap.
     */
    private static final String MULTI_VALUE_ATTR_CODE_MAP = "multiValueAttrCodeMap";
    
    private SuccessFactorsAccountAggregator accountAggregator;
    private Application app;
    /**
     * Status codes that mark a job as terminating; built by addTerminationDateCodes and checked
     * against a job's raw EmployeeStatusCode by isTerminatedUser.
     */
    private Set<String> _soapEmpStatusCode;
    /**
     * Set to true once any parsed status code equals the configured terminated code; nothing
     * resets it, so it stays true for later persons.
     */
    private boolean isTerminated;
    /**
     * Reference date taken from the aggregator; every effective-dating decision in this class is
     * made against it.
     */
    private Date _serverDate;
    /**
     * The server date as a yyyy-MM-dd string; comparisons parse this string, so they work at day
     * precision and ignore the time of day.
     */
    private String _serverDateInString;
    /**
     * Same meter object the aggregator holds, so the counts, person id lists and attribute path
     * maps updated here are visible to the aggregator.
     */
    public SuccessFactorsStatisticMeter _statisticMeter;
    private List<String> _inactiveUserWithNoJobInfoList;
    private List<String> _futureUserList;
    /**
     * When true, coded values such as status or company are stored as raw codes instead of being
     * resolved through accountAggregator.getCodeValue.
     */
    private boolean _isProvisionOperation;
    /**
     * Joda formatter used for termination-date arithmetic in parseData; Joda formatters are
     * immutable, so one static instance serves all calls.
     */
    private static final DateTimeFormatter TO_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Per-instance copy of the code table: defaults set in the constructor, then overridden by
     * configuration, so two parsers can hold different codes.
     */
    private Map<String, String> MULTIVALUE_ATTR_CODE_MAP ;
    /**
     * Status codes that getEmploymentStatus treats as inactive; these are fixed in the constructor
     * and are not taken from configuration.
     */
    private List<String> INACTIVE_EMPL_STATUS ; 
    /**
     * Holds the default comma-separated termination codes under the key terminationDateCodes,
     * which addTerminationDateCodes splits.
     */
    private Map<String,String> SOAP_TERM_EMPL_STATUS_MAP;
    /**
     * Order in which getDetailedAddress joins address fields into the single Address value.
     */
    private static final List<String> ADDRESS_ATTRS = Arrays.asList("address1", "address2", "city", "state", "zip_code", CodeNameEnum.COUNTRY.toString());
    /**
     * Recreated on every parseEmpInfoList call and filled with the Userid of each employment in
     * that list, including null when an employment has none; parseData reads it for the INACTIVE
     * future-user check.
     */
    private List<String> sfObjUserIdList;
    
    /**
     * Schema attribute name to XPath mappings from the AttributeMapping attribute;
     * getAdditionalAttributes reads values through them and updateAttributeMap removes invalid
     * ones.
     */
    Map<String, String> additionalAttrMap;
    /**
     * Guards updateAttributeMap so that invalid or unknown mappings are pruned only once per
     * parser, after the first person that reveals them.
     */
    private boolean isExecuted;
    /**
     * True when filterCriteria is Users, or once parseData has handled a USER-typed person; while
     * true, parseData does not emit FutureActions.
     */
    private boolean isUserTypeAggreation;
    
    static {
        // Runs once when the class loads, so log is ready before any instance method logs.
        log = ConnectorLogger.getLogger(SuccessFactorsSoapXmlParser.class);
    }
    
    /**
     * Requires an aggregator whose server date, statistic meter and lists are already set, because
     * they are read here; the server date must be non-null for the format call below.
     */
    public SuccessFactorsSoapXmlParser(
            SuccessFactorsAccountAggregator accountAggregator,
            Application _app) {
        // Default codes; updateMultiValueAttrMap later overwrites any of these keys that the
        // application configures.
        MULTIVALUE_ATTR_CODE_MAP= new HashMap<String, String>();
        MULTIVALUE_ATTR_CODE_MAP.put(PHONE_INFORMATION_BUSINESS, "B");
        MULTIVALUE_ATTR_CODE_MAP.put(PHONE_INFORMATION_CELL, "C");
        MULTIVALUE_ATTR_CODE_MAP.put(PHONE_INFORMATION_FAX, "F");
        MULTIVALUE_ATTR_CODE_MAP.put(JOB_INFORMATION_EMPLSTATUS_TERMINATED, "T");
        MULTIVALUE_ATTR_CODE_MAP.put(JOB_INFORMATION_EMPLSTATUS_RETIRED, "R");
        MULTIVALUE_ATTR_CODE_MAP.put(JOB_INFORMATION_EMPLSTATUS_FURLOUGH, "F");
        MULTIVALUE_ATTR_CODE_MAP.put(JOB_INFORMATION_EMPLSTATUS_DISCARDED, "O");
        // A mutable copy, so INACTIVE_EMPL_STATUS does not share the fixed-size list that
        // Arrays.asList returns.
        INACTIVE_EMPL_STATUS = new ArrayList<String>(Arrays.asList("F","O","R","T"));
        
        SOAP_TERM_EMPL_STATUS_MAP = new HashMap<String, String>();
        SOAP_TERM_EMPL_STATUS_MAP.put("terminationDateCodes", "T,R,F");
        isExecuted = false;
        isUserTypeAggreation = false;
        
        this.accountAggregator = accountAggregator;
        app = _app;
        // The date is formatted once here, so every comparison uses the same day string for the
        // whole run.
        _serverDate = accountAggregator._serverDateFormatted;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        _serverDateInString = formatter.format(_serverDate);
        _statisticMeter = accountAggregator._statisticMeter;
        _inactiveUserWithNoJobInfoList = accountAggregator._inactiveUserWithNoJobInfoList;
        _isProvisionOperation= accountAggregator.getIsProvisionOperation();
        _futureUserList = accountAggregator.getFutureUserList();
        // A missing or empty mapping leaves additional attribute handling off for every person,
        // because parseData checks this map before calling getAdditionalAttributes.
        additionalAttrMap = (Map)app.getAttributeValue("AttributeMapping");
        if(!Util.isEmpty(additionalAttrMap)) {
            log.info(() -> {
                return "Attribute Mapping is configured to get additional schema attribute";
            });
            // Every mapping starts out as having no data; populateMapWithAdditionalAttr removes a
            // key from that map as soon as any person yields a value for it.
            _statisticMeter.getPathsWithNoDataMap().putAll(additionalAttrMap);
        }
        
        String src = (String)app.getStringAttributeValue("filterCriteria");
        // A filter that is missing or not Users leaves the flag false; the comparison ignores
        // case.
        isUserTypeAggreation = "Users".equalsIgnoreCase(src);
        // Both steps need app to be set, so they run after the fields above; configured codes must
        // be in place before any node is parsed, because the phone and status comparisons read
        // them.
        updateMultiValueAttrMap();
        addTerminationDateCodes();
    }
    
    /**
     * Starts from the default codes and adds any configured ones, so configuration can add codes
     * but cannot remove T, R or F.
     */
    public void addTerminationDateCodes() {
        // The default text splits on commas with optional whitespace around them, so "T,R,F"
        // becomes the set {T, R, F}; the HashSet drops duplicate codes.
        _soapEmpStatusCode = new HashSet<String>(Arrays.asList(SOAP_TERM_EMPL_STATUS_MAP.get("terminationDateCodes").trim().split("\\s*,\\s*")));
        if(app.getAttributeValue("terminationDateCodes")!=null)
        {
            // Configured codes are trimmed and upper-cased before splitting, so a configured "o"
            // is stored as "O" and matches upper-case raw codes.
            String configuredStatusCode= app.getAttributeValue("terminationDateCodes").toString().trim().toUpperCase();
            List statusCodeList= Util.csvToList(configuredStatusCode);
            _soapEmpStatusCode.addAll(statusCodeList);
        }
    }
    
    /**
     * Reads the raw status code stored under EmployeeStatusCode, not the resolved EmployeeStatus
     * name, so it works the same whether or not codes are resolved.
     */
    private boolean isTerminatedUser(Map<String, Object> empJobDetails) {
        boolean isTerminated = false;
        String empStatus = (String)empJobDetails.get("EmployeeStatusCode");
        if(_soapEmpStatusCode.contains(empStatus)){
            isTerminated = true;
        }
        return isTerminated;
    }
    
    /**
     * Collects the jobStartDate of each job whose status code is terminating, visiting every
     * JobKey entry of every event map; the order follows the list and then each map's key order.
     */
    private List<String> getFutureTerminationDates(List<Map<String, Object>> finalEventList) {

        String terminationDate = null;
        List<String> terminationDates = new ArrayList<String>();
        Map<String, Object> empJobDetails = new HashMap<String, Object>();
       
        if(!Util.isEmpty(finalEventList)){
            for (Map<String, Object> eachEmploymentMap : finalEventList) {
                Set<String> keySet = eachEmploymentMap.keySet();
                if (!Util.isEmpty(keySet)) {
                    for (String key : keySet) {
                        if (key.contains("JobKey")) {
                            Object jobObject = eachEmploymentMap.get(key);
                            if ((jobObject != null) && (jobObject instanceof Map)) {

                                empJobDetails = (Map<String, Object>) jobObject;
                            
                                // A terminating job's start date is where termination takes
                                // effect; parseData later turns the earliest such date into the
                                // day before.
                                if (isTerminatedUser(empJobDetails)) {
                                    terminationDate = (String) empJobDetails.get("jobStartDate");
                                    terminationDates.add(terminationDate);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return terminationDates;
    }
    
    /**
     * Parses each yyyy-MM-dd string and sorts the dates ascending, so index 0 is the earliest; a
     * string that does not parse throws ParseException, which propagates out of parseData.
     */
    private List<Date> sortTerminationDates(List<String> empTerminationDates) throws Exception {
       
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<Date> terminationDates = new ArrayList<Date>();
        Date date = null;
        
        for(String terminationDate : empTerminationDates){
            date = format.parse(terminationDate);
            terminationDates.add(date);
        }
       
        Collections.sort(terminationDates);
        return terminationDates;
    }

    /**
     * Copies each configured entry into MULTIVALUE_ATTR_CODE_MAP, replacing defaults with the same
     * key and adding new ones.
     */
    private void updateMultiValueAttrMap() {
        if(app.getAttributeValue(MULTI_VALUE_ATTR_CODE_MAP) != null) {
            Map<String, String> attrMap = (Map<String, String>)app.getAttributeValue(MULTI_VALUE_ATTR_CODE_MAP);
            if(attrMap.keySet() != null) {
                for(String key : attrMap.keySet()) {
                    MULTIVALUE_ATTR_CODE_MAP.put(key, attrMap.get(key));
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see ids added by later parsing.
     */
    @Override
    public List<String> getparsedUserIds() {
        return _parsedUserIds;
    }
    
    
    /*
     * Parses the person elements of the given SFObject through parseData.
     * Returns an empty map as soon as an element yields no data.
     */
    
    @Override
    public Map<String, Object> parse(SFObject sfobject, List<String> userListInExecution, List<String> personIdList, SuccessFactorsAccountAggregator.TYPE type) throws Exception {
        // Holds the result of the most recent person element; with several person elements, the
        // last one parsed is what gets returned.
        Map<String, Object> returnMap = null;
        String sfObjectID = null;
        if (sfobject != null) {
            // The object id is only passed along for logging and for the duplicate and
            // concurrent-employment statistics.
            sfObjectID = sfobject.getSFObjectChoice_type0().getId();
            OMElement[] omElement = sfobject.getExtraElement();
            for (OMElement singleOMElement : omElement) {
                try {
                    if (singleOMElement.getLocalName().equals("person")) {
                        // The meter count is set to 1 for each person element, not incremented.
                        _statisticMeter.setCount(1);
                        returnMap = parseData(singleOMElement, sfObjectID, userListInExecution, personIdList, type);
                    }
                } catch (Exception e) {
                    // A failure whose message contains COE0020 stops the whole parse as a
                    // ConnectorException; every other exception is logged and parsing goes on with
                    // returnMap unchanged.
                    if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE0020")) {
                        String ErrorMessageWithCode = "System aggregated 0 employees Error Code is : COE0020";
                        throw new ConnectorException(ErrorMessageWithCode, e);
                    }
                    log.error(() -> {
                        return new StringBuilder("Exception occured in parse method. Error details are :-").append(e.getMessage()).toString();
                    }, e);
                }
                // Checked after every element, including ones that are not person elements, so a
                // non-person element seen before any person also returns an empty map because
                // returnMap is still null.
                if(Util.isEmpty(returnMap)) {
                    return new HashMap<String, Object>();
                }

            }
        } else {
            // A null sfobject is logged and null is returned, unlike the empty map returned for
            // empty data.
            log.error(() -> {
                return "Unable to parse data as the sfobject received is null";
            });
        }
        return returnMap;
    }


    /*
     * Parses the personal information node and adds it to the given list
     */
    
    private void parsePersonInformationNodeDetails(List<Map<String, Object>> personalInformationList, Node node) throws ConnectorException {
        // Each field is added only when its child node has text, so the map holds just the fields
        // present.
        Map<String, Object> mapToReturn = new HashMap<String, Object>();
        populateInternalDataMap(mapToReturn, node, "FormalName", "formal_name");
        populateInternalDataMap(mapToReturn, node, "PreferredName", "preferred_name");
        populateInternalDataMap(mapToReturn, node, "Salutation", "salutation");
        populateInternalDataMap(mapToReturn, node, "FirstName", "first_name");
        populateInternalDataMap(mapToReturn, node, "MiddleName", "middle_name");
        populateInternalDataMap(mapToReturn, node, "LastName", "last_name");
        populateInternalDataMap(mapToReturn, node, "Nationality", "nationality");
        populateInternalDataMap(mapToReturn, node, CodeNameEnum.GENDER, "Gender", "gender");
        populateInternalDataMap(mapToReturn, node,  "start_date", "start_date");
        populateInternalDataMap(mapToReturn, node,  "end_date", "end_date");
        
        // Only records with at least one field are kept; getValidData later picks the one in
        // effect on the server date using start_date and end_date.
        if (!Util.isEmpty(mapToReturn)) {
            if(personalInformationList == null) {
                personalInformationList = new ArrayList<>();
            }
            
            personalInformationList.add(mapToReturn);
        }
    }
    
    private void parseAddressInformationNodeDetails(List<Map<String, Object>> addressInfoList, Node node) throws ConnectorException {
        // Country goes through the code lookup, so outside provisioning it holds the resolved
        // value or is absent when the lookup is empty.
        Map<String, Object> mapToReturn = new HashMap<String, Object>();
        populateInternalDataMap(mapToReturn, node, CodeNameEnum.COUNTRY, "Country", "country");
        populateInternalDataMap(mapToReturn, node, "address1", "address1");
        populateInternalDataMap(mapToReturn, node, "address2", "address2");
        populateInternalDataMap(mapToReturn, node, "city", "city");
        populateInternalDataMap(mapToReturn, node, "state", "state");
        populateInternalDataMap(mapToReturn, node, "zip_code", "zip_code");
        // getDetailedAddress always puts an Address entry, even an empty one, so after this line
        // the map is never empty and every address node is added to the list.
        getDetailedAddress(mapToReturn);
        populateInternalDataMap(mapToReturn, node, "start_date", "start_date");
        populateInternalDataMap(mapToReturn, node, "end_date", "end_date");
        
        if(!Util.isEmpty(mapToReturn)) {
            if(addressInfoList == null) {
                addressInfoList = new ArrayList<>();
            }
            
            addressInfoList.add(mapToReturn);
        }
    }
    
    /**
     * Joins the present ADDRESS_ATTRS values in list order with ", " and closes with ".": city "A"
     * and zip_code "B" with nothing else give "A, B."; with no values, Address is the empty
     * string.
     */
    private void getDetailedAddress(Map<String, Object> mapToReturn) {
        StringBuffer nodeInfo = new StringBuffer();
        Object textValue = "";
        for(String str : ADDRESS_ATTRS) {
            textValue = mapToReturn.get(str);
            // Missing values and values whose text is the word null are both skipped, so neither
            // shows up in the joined address.
            if(textValue != null && !textValue.toString().equals("null")) {
                nodeInfo.append(textValue);
                nodeInfo.append(", ");
            }
        }

        if(nodeInfo.length() > 0) {
            // Drops the last ", " separator before the period is added.
            nodeInfo.setLength(nodeInfo.length() - 2);
            nodeInfo.append(".");
        }
        mapToReturn.put("Address", nodeInfo.toString());
    }

    /**
     * Compares phone_type with the configured one-letter codes; business is checked before cell
     * and fax, so if configuration gave two types the same code, the earlier branch wins.
     */
    private void parsePhoneInformationNodeDetails(Map<String, Object> mapToReturn, Node node) {
        String phoneType = parseInternalData(node, "phone_type");
        if(Util.isNotNullOrEmpty(phoneType)) {
            if(phoneType.equals(MULTIVALUE_ATTR_CODE_MAP.get(PHONE_INFORMATION_BUSINESS))) {
                // Values are put even when the child node is missing, so the keys may map to null;
                // a later phone node of the same type overwrites them.
                mapToReturn.put("BusinessPhone", parseInternalData(node, "phone_number"));
                mapToReturn.put("BusinessPhoneCountryCode", parseInternalData(node, "country_code"));
                mapToReturn.put("BusinessExtension", parseInternalData(node, "extension"));
            } else if(phoneType.equals(MULTIVALUE_ATTR_CODE_MAP.get(PHONE_INFORMATION_CELL))) {
                mapToReturn.put("Cell", parseInternalData(node, "phone_number"));
                mapToReturn.put("CellCountryCode", parseInternalData(node, "country_code"));
            } else if(phoneType.equals(MULTIVALUE_ATTR_CODE_MAP.get(PHONE_INFORMATION_FAX))) {
                mapToReturn.put("Fax", parseInternalData(node, "phone_number"));
            }
        }else{
            log.warn(() -> {
                return "Phone type value is parsed as empty.";
            });
        }
    }

    private void parseEmailInformationNodeDetails(Map<String, Object> mapToReturn, Node node) {
        // Only an address flagged primary, as read by Util.otob, is kept; if several are flagged,
        // the last one parsed wins.
        String isPrimary = parseInternalData(node, "isPrimary");
        if(Util.otob(isPrimary)) {
            String primaryEmailAddress = parseInternalData(node, "email_address");
            if(Util.isNotNullOrEmpty(primaryEmailAddress)) {
                mapToReturn.put("PrimaryEmailAddress",primaryEmailAddress);
            }
        }
    }

    private void parseEmploymentInformationNodeDetails(Map<String, Object> actualMap, Node node) throws ConnectorException {
        // Only the exact lowercase text "true" counts as a contingent worker for the
        // ContractEndDate lookup below.
        String isContingent = "true";
        Map<String, Object> mapToReturn = new HashMap<String, Object>();
        // Besides storing Userid, this call appends the id to _parsedUserIds.
        populateInternalDataMap(mapToReturn, node, "Userid", "user_id");
        populateInternalDataMap(mapToReturn, node, "Event Started Date", "start_date");
        // The start date must be present, since its value is dereferenced to build start_date_obj,
        // the Date that getEmploymentStatus sorts jobs by.
        mapToReturn.put("start_date_obj", getDateObject(mapToReturn.get("Event Started Date").toString()));
        populateInternalDataMap(mapToReturn, node, "Original Start Date", "originalStartDate");
        populateInternalDataMap(mapToReturn, node, CodeNameEnum.ASSIGNMENT_TYPE, "AssignmentType", "assignment_type");
        populateInternalDataMap(mapToReturn, node, "ServiceDate", "serviceDate");
        populateInternalDataMap(mapToReturn, node, "LastDateWorked", "lastDateWorked");
        populateInternalDataMap(mapToReturn, node, "employmentEndDate", "end_date");
        // A missing end date becomes the far-future Date from getDateObject, so open-ended
        // employments compare as never ending.
        mapToReturn.put("end_date_obj", getDateObject(mapToReturn.get("employmentEndDate")));
        String isContingentWorker = parseInternalData(node, "isContingentWorker");
        // For contingent workers the same end_date text is also stored as ContractEndDate;
        // end_date_obj has already been computed above.
        if(Util.isNotNullOrEmpty(isContingentWorker) && isContingentWorker.equals(isContingent)) {
            populateInternalDataMap(mapToReturn, node, "ContractEndDate", "end_date");
        }
        mapToReturn.put("IsContingentWorker", isContingentWorker);
        
        // Merges into the caller's map, so keys already there are overwritten by this employment's
        // values.
        actualMap.putAll(mapToReturn);
    }

    private void parseJobInformationNodeDetails(Map<String, Object> actualMap, Node innerNode) throws ConnectorException {
        // Coded fields are resolved through the aggregator outside provisioning, while the rest
        // are copied as text; EmployeeStatus also leaves the raw code under EmployeeStatusCode.
        Map<String, Object> mapToReturn = new HashMap<String, Object>();
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.EMPLOYEE_CLASS, "EmployeeClass", "employee_class");
        populateInternalDataMap(mapToReturn, innerNode, "IsFullTime", "is_fulltime_employee");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.EMPLOYEE_STATUS, "EmployeeStatus", "emplStatus");
        populateInternalDataMap(mapToReturn, innerNode, "JobEvent", "event");
        populateInternalDataMap(mapToReturn, innerNode, "JobEventReason", "event_reason");
        populateInternalDataMap(mapToReturn, innerNode, "jobStartDate", "start_date");
        // jobStartDate is required for the same reason as the employment start date;
        // start_date_obj is what getEmploymentStatus orders jobs by.
        mapToReturn.put("start_date_obj", getDateObject(mapToReturn.get("jobStartDate").toString()));
        populateInternalDataMap(mapToReturn, innerNode, "jobEndDate", "end_date");
        // A job without end_date gets the far-future Date, so it sorts and compares as open-ended.
        mapToReturn.put("end_date_obj", getDateObject(mapToReturn.get("jobEndDate")));
        populateInternalDataMap(mapToReturn, innerNode, "JobTitle", "job_title");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.BUSINESS_UNIT, "BusinessUnit", "business_unit");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.DIVISION, "Division", "division");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.LOCATION, "Location", "location");
        populateInternalDataMap(mapToReturn, innerNode, "PositionNumber", "position");
        populateInternalDataMap(mapToReturn, innerNode, "JobInfoLastModified", "last_modified_on");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.DEPARTMENT, "Department", "department");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.COMPANY, "Company", "company");
        populateInternalDataMap(mapToReturn, innerNode, "Job Classification", "job_code");
        populateInternalDataMap(mapToReturn, innerNode, "ManagerID", "manager_person_id");   
        populateInternalDataMap(mapToReturn, innerNode, "Position Entry Date", "positionEntryDate");
        populateInternalDataMap(mapToReturn, innerNode, "FLSA", "flsa_status");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.COST_CENTER, "CostCenter", "cost_center");
        // The same cost_center text is stored twice: resolved under CostCenter, when the lookup
        // gives a value, and raw under CostCenterID.
        populateInternalDataMap(mapToReturn, innerNode, "CostCenterID", "cost_center");
        populateInternalDataMap(mapToReturn, innerNode, CodeNameEnum.EMPLOYEE_TYPE, "EmployeeType", "employee_type");
        
        // The job dates are copied under the employment keys, so when parseData merges the job map
        // after the employment map, the job's start and end replace the employment's.
        if(mapToReturn !=null) {
            Object startedDate=mapToReturn.get("jobStartDate");
            Object endDate=mapToReturn.get("jobEndDate");
            if(startedDate!=null) {
                mapToReturn.put("Event Started Date", startedDate);
            }
            if(endDate!=null) {
                mapToReturn.put("Event End Date", endDate);
            }
        }
        actualMap.putAll(mapToReturn);
    }

    /**
     * Appends one job JSON string to the jsonJobDetail list in actualMap, creating the list on
     * first use and storing it back only when it holds at least one entry.
     */
    public void populatejsonJobInfoInMap(Map<String, Object> actualMap, String jsonJobInfo) {
        Object jsonJobDetailObj = actualMap.get("jsonJobDetail");
        List<String> jsonJobDetail = null;
        String empInfo = null;
        
        if(jsonJobDetailObj == null) {
            jsonJobDetail = new ArrayList<String>();
        }
        
        
        if((jsonJobDetailObj != null) && (jsonJobDetailObj instanceof List)) {
            jsonJobDetail = (List<String>) jsonJobDetailObj;
        }
        
        // An empty or null job string adds nothing, but an existing list is still stored back.
        if(Util.isNotNullOrEmpty(jsonJobInfo)) {
           Object jsonEmpDetailObj = actualMap.get("jsonEmpDetail");
           if((jsonEmpDetailObj != null) && (jsonEmpDetailObj instanceof List)) {
               List<String> jsonEmpDetailList = (List<String>) jsonEmpDetailObj;
               if(!Util.isEmpty(jsonEmpDetailList)) {
                   // Only the first employment string in jsonEmpDetail is used, whatever the
                   // number of entries.
                   empInfo = jsonEmpDetailList.get(0);
                   if(Util.isNotNullOrEmpty(empInfo)) {
                       // The employment string loses its final '}' and the job string is appended
                       // right after it, so the stored entry starts with the employment text.
                       empInfo = removeLastCharFromJsonString(empInfo, '}');
                       jsonJobInfo = empInfo + jsonJobInfo;
                   }
               }
           }
           jsonJobDetail.add(jsonJobInfo);
        }
        
        if(!Util.isEmpty(jsonJobDetail)) {
            actualMap.put("jsonJobDetail", jsonJobDetail);
        }
    }
    
    /**
     * Keeps the jsonEmpDetail list in actualMap: the first call creates it holding jsonEmpInfo as
     * given, even when null or empty, while later calls append only non-empty strings.
     */
    public void populatejsonEmpInfoInMap(Map<String, Object> actualMap, String jsonEmpInfo) {
        
        Object jsonEmpDetailObj = actualMap.get("jsonEmpDetail");
        List<String> jsonEmpDetail = null;
        
        if(jsonEmpDetailObj == null) {
            jsonEmpDetail = new ArrayList<String>();
            jsonEmpDetail.add(jsonEmpInfo);
        }
        
        if(jsonEmpDetailObj != null && (jsonEmpDetailObj instanceof List)) {
            jsonEmpDetail = (List<String>) jsonEmpDetailObj;
            
            if(Util.isNotNullOrEmpty(jsonEmpInfo)) {
                 jsonEmpDetail.add(jsonEmpInfo);
            }
        }
        
        
        // The list is stored only into a non-empty map; when a list already existed, it was
        // changed in place, so this put just stores the same object again.
        if(!Util.isEmpty(actualMap)) {
            actualMap.put("jsonEmpDetail", jsonEmpDetail);
        }
    }
    
    /**
     * Builds a brace-wrapped text from the String values of the map; an empty map returns null and
     * logs null.
     */
    public String createJsonObjectFromMap(Map<String, Object> mapToReturn, String infoType) {
        String jsonInfo = null;
        if (!Util.isEmpty(mapToReturn)) {

            // "empInfo" must match exactly, while any infoType ending in "jobInfo" selects the job
            // prefix.
            if (infoType.equals("empInfo")) {
                jsonInfo = "{employment_information: {";
            }

            if (infoType.endsWith("jobInfo")) {
                jsonInfo = "{job_information: {";
            }

            Set<String> keys = mapToReturn.keySet();
            for (String key : keys) {
                String value = null;
                Object object = mapToReturn.get(key);
                // Only non-empty String values are written, and in the map's iteration order,
                // which a HashMap does not fix.
                if (object != null && (object instanceof String)) {
                    value = (String) object;
                    if (Util.isNotNullOrEmpty(value)) {
                        // Each kept entry is written as "key": "value", followed by a comma.
                        jsonInfo = jsonInfo + "\"" + key + "\"" + ": " + "\"" + value + "\",";
                    }
                }
            }

            // Drops the trailing comma and closes with a single brace, so a map holding a = "1"
            // with empInfo gives {employment_information: {"a": "1"}.
            jsonInfo = removeLastCharFromJsonString(jsonInfo, ',');
            jsonInfo = jsonInfo + "}";
        }

        final String jsonInfoToLog = jsonInfo;
        log.debug(() -> {
            return new StringBuilder("json").append(infoType).append(
                    " to return is ").append(jsonInfoToLog).toString();

        });

        return jsonInfo;
    }
    
    /**
     * Removes at most one character, and only when the last one equals toRemove; a null or empty
     * value is returned as given.
     */
    private String removeLastCharFromJsonString(String value, char toRemove) {
        if(Util.isNotNullOrEmpty(value)) {
            char lastChar = value.charAt(value.length() - 1);
            if(lastChar == toRemove) {
                value = value.substring(0, value.length() - 1);
            }
        }
        
        return value;
    }

    /*
     * This method is used to parse various attribute data that we will getting
     * from soap api from every employee record.
     */

    
    private Map<String, Object> parseData(OMElement singleOMElement,
            String sfObjectID, List<String> userList,
            List<String> personIdList, SuccessFactorsAccountAggregator.TYPE type)
            throws Exception {
        // Fills mapToReturn from the person's child nodes, gathers employment maps, picks the
        // effective employment and job for the aggregation type, then adds the termination date,
        // FutureActions, user name and additional attributes.
        Element element = null;
        boolean isTerminationDateSet = false;
        Map<String, Object> mapToReturn = new HashMap<String, Object>();
        String localName = singleOMElement.getQName().getLocalPart();
        // Converting to DOM lets the standard Node API walk the children; getAdditionalAttributes
        // later works from the serialized OMElement instead.
        element = XMLUtils.toDOM(singleOMElement);
        List<Map<String, Object>> emplInfoList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> personalInformationList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> addressInfoList = new ArrayList<>();
        log.diag(() -> {
            return "Server date is " + _serverDate ;
        });

        try {
            if (element == null) {
                log.warn(() -> {
                    return new StringBuilder(
                            "Element is null,Unable to get first element of the XML,the sfobjectID of person is ")
                            .append(sfObjectID).toString();
                });
            } else {
                if (localName.equals("person")) {
                    NodeList nodes = element.getChildNodes();
                    // Children are handled in document order, so a field's meaning can depend on
                    // what came before it, such as PersonID being needed for employment nodes.
                    int nodeCount = nodes.getLength();

                    for (int i = 0; i < nodeCount; i++) {
                        
                        Node node = nodes.item(i);
                        if ((node.getNodeName()).equals("person_id_external")) {
                            String personIdExternal = node.getTextContent();
                            if (Util.isNullOrEmpty(personIdExternal)) {
                                log.warn(() -> {
                                    return new StringBuilder("The person external id for an element is null,The ID of an element is ")
                                            .append(sfObjectID).toString();
                                });
                                // An empty external id stops reading the remaining children but
                                // does not return; the code after the loop still runs on what was
                                // gathered.
                                break;
                            } else {
                                mapToReturn.put("Person ID External",
                                        personIdExternal);
                            }
                        } else if ((node.getNodeName()).equals("person_id")) {
                            String personID = node.getTextContent();

                            if (Util.isNullOrEmpty(personID)) {
                                log.warn(() -> {
                                    return new StringBuilder(
                                            "The person id for an element is null,The ID of an element is ")
                                            .append(sfObjectID).toString();
                                });
                                // Likewise, an empty person id ends the loop and leaves PersonID
                                // unset.
                                break;
                            }

                            /*
                             * Scanning for Duplicate Person ID
                             */
                            if (!Util.isEmpty(personIdList)
                                    && Util.isNotNullOrEmpty(personID)
                                    && personIdList.contains(personID)) {
                                // A person id already in personIdList was handled by an earlier
                                // element, so this one is recorded as a duplicate and returned at
                                // once without employment data.
                                _statisticMeter
                                        .addToduplicatePersonIdSet(sfObjectID);

                                // For FUTURE aggregation the partial map is marked as a future
                                // user and carries the PersonID.
                                if(type == TYPE.FUTURE){
                                    mapToReturn.put(FUTURE_USER, "yes");
                                    mapToReturn.put("PersonID", personID);
                                }
                                return mapToReturn;
                            } else {
                                // A newly created list here is local to this call, so the caller's
                                // list is not affected.
                                if (personIdList == null) {
                                    personIdList = new ArrayList<String>();
                                }
                                
                                personIdList.add(personID);
                                _statisticMeter.addScannedUserList(personID);
                                //Setting personId as Native Identity
                                LoggerUtil.setNativeIdentity(personID);
                                mapToReturn.put("PersonID", personID);
                            }

                        } else if ((node.getNodeName())
                                .equals("person_id_external")) {
                            String personIDExternal = node.getTextContent();
                            mapToReturn
                                    .put("Person ID External", personIDExternal);
                        } else if ((node.getNodeName())
                                .equals("date_of_birth")) {
                            String dateOfBirth = node.getTextContent();
                            mapToReturn.put("Date Of Birth", dateOfBirth);
                        } else if ((node.getNodeName()).equals("personal_information")) {
                            parsePersonInformationNodeDetails(personalInformationList, node);
                        } else if ((node.getNodeName()).equals("address_information")) {
                            parseAddressInformationNodeDetails(addressInfoList, node);
                        } else if ((node.getNodeName()).equals("phone_information")) {
                            parsePhoneInformationNodeDetails(mapToReturn, node);
                        } else if ((node.getNodeName()).equals("email_information")) {
                            parseEmailInformationNodeDetails(mapToReturn, node);
                        } else if ((node.getNodeName()).equals("employment_information")) {
                            // Relies on person_id appearing before employment_information in the
                            // XML, since PersonID is read from the map here; otherwise the
                            // resulting exception is wrapped by the catch below.
                            Map<String, Object> empInfoMap = getAllEmploymentInfo(node, mapToReturn.get("PersonID").toString(), type);
                            if(!Util.isEmpty(empInfoMap)) {
                                emplInfoList.add(empInfoMap);
                            } else {
                                // An employment with no parsed data is recorded under the list
                                // that matches the aggregation type.
                                if(type == TYPE.ACTIVE) {
                                    _statisticMeter.addToNoEmploymentInfoActivePersonIDList(mapToReturn.get("PersonID").toString());
                                } else if (type == TYPE.INACTIVE) {
                                    _statisticMeter.addToNoEmploymentInfoInActivePersonIDList(mapToReturn.get("PersonID").toString());
                                } else if(type == TYPE.FUTURE) {
                                    _statisticMeter.addToNoEmploymentInfoFuturePersonIDList(mapToReturn.get("PersonID").toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while walking the nodes is wrapped as ConnectorException; parse then
            // logs it unless its message contains COE0020.
            throw new ConnectorException(e);
        }

        // For user-filtered aggregation the type is derived from the person's own jobs; the
        // derived type can be null when no employment has a job, and then none of the typed
        // branches below apply.
        if (type == TYPE.USER) {
            type = getEmploymentStatus(emplInfoList);
            isUserTypeAggreation = true;
        }

        // Personal and address records are reduced to the one in effect before merging, so only
        // that record's fields reach the result.
        addValidDataToFinalMap(mapToReturn, personalInformationList, type);
        addValidDataToFinalMap(mapToReturn, addressInfoList, type);
        
        List<Map<String, Object>> futureEmployments = null;
        List<Map<String, Object>> emplInfoListForFuture = null;
        if(!Util.isEmpty(emplInfoList)){
            // A copy is taken before getActiveEmployments removes future-starting employments from
            // emplInfoList, so the full set can still fill sfObjUserIdList below.
            emplInfoListForFuture = new ArrayList<>(emplInfoList);
        }
        
        // With several employments, those starting after the server date are taken out of
        // emplInfoList and kept in futureEmployments for later future-action events.
        if((type == TYPE.ACTIVE || type == TYPE.INACTIVE) && !Util.isEmpty(emplInfoList) && emplInfoList.size() > 1){
            futureEmployments = getActiveEmployments(emplInfoList);
        }
        
        // parseEmpInfoList also resets sfObjUserIdList to the user ids of emplInfoList.
        Map<String, Object> finalEmpInfoMap = parseEmpInfoList(emplInfoList, type);
        
        // If nothing was left to fill sfObjUserIdList, the copy is parsed only for that side
        // effect; its returned map is ignored.
        if(Util.isEmpty(sfObjUserIdList)){
            parseEmpInfoList(emplInfoListForFuture, type);
        }
        
        if (!Util.isEmpty(finalEmpInfoMap)) {
            // Both counters are removed so they never reach the result map; the Boolean cast
            // assumes parseEmpInfoList set isMultipleEmployment, which it does whenever it returns
            // a non-empty map.
            Object activeEmploymentCount = finalEmpInfoMap.remove("activeEmploymentCount");
            if((Boolean) finalEmpInfoMap.remove("isMultipleEmployment")){
                _statisticMeter.addToConcurrentEmpPersonIDList(sfObjectID);
                _statisticMeter.addToSkippedUserIdCountMultipleEmp((Integer)activeEmploymentCount); 
            }
        }

        
        // The chosen job may come back holding only a TerminationInfo entry, which lists future
        // job keys when no current job was found.
        Map<String, Object> validJobInfoMap = parseJobInfo(finalEmpInfoMap, type);
        List<Map<String, Object>> terminationList = null;
        
        if (!Util.isEmpty(validJobInfoMap)) {
            String employmentEndDate = null;
            if(isTerminatedUser(validJobInfoMap)){
                if(finalEmpInfoMap.get("employmentEndDate") != null){
                    employmentEndDate =  (String)finalEmpInfoMap.get("employmentEndDate");
                }
               
                // An employment end date on or before the server date is used as is; otherwise
                // termination is the job start minus one day, so a terminating job starting on day
                // D gives day D-1.
                if(!Util.isEmpty(employmentEndDate) && !TO_DATE_FORMATTER.parseDateTime(employmentEndDate).isAfter(TO_DATE_FORMATTER.parseDateTime(_serverDateInString).getMillis())){
                    mapToReturn.put("Termination Date", employmentEndDate);
                }else{
                    String jobStartDate = (String) validJobInfoMap.get("jobStartDate");
                    DateTime terminationDate = TO_DATE_FORMATTER.parseDateTime(jobStartDate).minusDays(1);
                    mapToReturn.put("Termination Date", TO_DATE_FORMATTER.print(terminationDate));
                }
                isTerminationDateSet = true;
            }
            
            // TerminationInfo is removed so it never reaches the result; each listed key becomes a
            // one-entry map holding that job, which formatDataInJson reads later.
            String terminationJobKeys = (String) validJobInfoMap.remove("TerminationInfo");
            
            if (terminationJobKeys != null) {
                Map<String, Object> termJobMap = null;
                terminationList = new ArrayList<Map<String, Object>>();
                for (String jobkey : Arrays.asList(terminationJobKeys
                        .split(","))) {
                    termJobMap = new HashMap<String, Object>();
                    termJobMap.put(jobkey, finalEmpInfoMap.get(jobkey));
                    terminationList.add(termJobMap);
                }
            }
        }
        
        List<Map<String, Object>> futureEmploymentList = null;
        
        // getAllFutureEmpInfo removes past and current jobs from the employment maps themselves,
        // and finalEmpInfoMap is one of those maps, so with several employments it later merges
        // only its future JobKey entries.
        if(!Util.isEmpty(emplInfoList) && emplInfoList.size() > 1) {
            futureEmploymentList = getAllFutureEmpInfo(emplInfoList);
        }
        
        // When no current job exists for a future person, the job with the earliest start date
        // among future employments is used.
        if(type == TYPE.FUTURE && Util.isEmpty(validJobInfoMap)){
            validJobInfoMap = getFirstValidFutureRecord(futureEmploymentList);
        }

        // futureEmployments is null unless getActiveEmployments removed something, and
        // getAllFutureEmpInfo returns null for a null list.
        List<Map<String, Object>> futureJobDetailForSkippedEmployment = getAllFutureEmpInfo(futureEmployments);
        
        // Future employments, future jobs of skipped employments and termination jobs form one
        // event list for both FutureActions and the fallback termination date.
        List<Map<String, Object>> finalEventList = new ArrayList<>();
        
        if(!Util.isEmpty(futureEmploymentList)) {
            finalEventList.addAll(futureEmploymentList);
        }
        if(!Util.isEmpty(futureJobDetailForSkippedEmployment)) {
            finalEventList.addAll(futureJobDetailForSkippedEmployment);
        }

        if(!Util.isEmpty(terminationList)) {
            finalEventList.addAll(terminationList);
        }

        // Future actions are written only for non user-filtered aggregation.
        if(!Util.isEmpty(finalEventList) && !isUserTypeAggreation) {
            String jsonData = formatDataInJson(finalEventList);
                if(Util.isNotNullOrEmpty(jsonData)) {
                    mapToReturn.put("FutureActions", jsonData);
                }
        }
        
        // With no termination date from the current job, the earliest terminating job among the
        // events sets it.
        if(!isTerminationDateSet) {
            List<String> terminationDateList = getFutureTerminationDates(finalEventList);
            String terminationDate = null;
            
            if(!Util.isEmpty(terminationDateList)) {
                List<Date> sortedDates = sortTerminationDates(terminationDateList);
                
                if(!Util.isEmpty(sortedDates)){
                    Date date = sortedDates.get(0);
                    // Subtracting one millisecond from the parsed midnight gives a time on the
                    // previous day, so a termination starting on day D is written as day D-1.
                    Date previousDate = new DateTime(date).minus(1).toDate();
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    terminationDate = format.format(previousDate);
                }
            }
            
            if(!Util.isEmpty(terminationDate)){
                mapToReturn.put("Termination Date", terminationDate);
            }
        }
        
        if (!Util.isEmpty(mapToReturn)) {
            
            // A person with no job data is recorded in the meter's no-job-data list whatever the
            // aggregation type.
            if(Util.isEmpty(validJobInfoMap)) {
                Object personId= mapToReturn.get("PersonID");
                if(personId !=null){
                _statisticMeter.addToNoJobDataActivePersonIDList((String)personId);
                }
            }
            
            // Without a current job or any future event, the person is dropped by returning an
            // empty map, except for FUTURE aggregation.
            if(Util.isEmpty(finalEventList) && Util.isEmpty(validJobInfoMap) && type != TYPE.FUTURE) {
                mapToReturn.clear();
                return mapToReturn;
            }
            
            // The employment map goes in first and the job map second, so job values win for keys
            // both maps share.
            if (!Util.isEmpty(finalEmpInfoMap)) {
                mapToReturn.putAll(finalEmpInfoMap);
            }

            if (!Util.isEmpty(validJobInfoMap)) {
                mapToReturn.putAll(validJobInfoMap);
                Object jobEndDate= mapToReturn.get("jobEndDate");
                if(jobEndDate !=null){
                mapToReturn.put("Event End Date", jobEndDate);
                }
                // Called on the merged map, so the check uses the chosen job's EmployeeStatus.
                setTerminationStartDate(mapToReturn);
            } 

           
        }
        
        // For an inactive person, any employment user id on the aggregator's future list either
        // drops the person, when no job is in effect, or is removed from that list and flagged.
        if((type == TYPE.INACTIVE) && !Util.isEmpty(_futureUserList)) {
            for(String userId : sfObjUserIdList){
                if(_futureUserList.contains(userId) && Util.isEmpty(validJobInfoMap)){
                    // The person id is taken back out of personIdList so a later element with the
                    // same id is not treated as a duplicate.
                    personIdList.remove(mapToReturn.get("PersonID"));
                    mapToReturn.clear();
                    return mapToReturn;
                }else{
                    if(_futureUserList.contains(userId)){
                        accountAggregator.removeUserInFutureUserList(userId);
                        mapToReturn.put("isFutureRecordRemoved", "true");
                    }
                }
            }
         }

        if (!Util.isEmpty(mapToReturn)) {
            // Userid must be present here, since its value is dereferenced to look up the
            // account's user name.
            UserDetails userDetails = accountAggregator.getUserDetails(mapToReturn.get("Userid").toString());
            if (userDetails != null) {
                mapToReturn.put("Username", userDetails.getUserName());
            }
            Object eventStartedDate= mapToReturn.get("Event Started Date");
            Object isContingetntWorker=mapToReturn.get("IsContingentWorker");
            boolean isContingent = Util.otob(isContingetntWorker);
            if (eventStartedDate != null) {
                 // For inactive non-contingent workers the employment end date is the event start,
                 // which after the merge is the chosen job's start date.
                 if(type==TYPE.INACTIVE && (!isContingent)) {
                     mapToReturn.put("Employment End Date", eventStartedDate);   
               }
            }
            
            if(!Util.isEmpty(additionalAttrMap)) {
                String userId= mapToReturn.get("Userid").toString();
                // The element is serialized and parsed again, so the XPath mappings run against a
                // fresh DOM of this person.
                getAdditionalAttributes(singleOMElement.toString(), mapToReturn, userId);
                // Pruning runs once, after the first person that reveals an invalid path or an
                // attribute missing from the schema, so later persons skip those mappings.
                if(!isExecuted && (!_statisticMeter.getInvalidPathsMap().isEmpty() || !_statisticMeter.getSchemaNotFoundMap().isEmpty())) {
                    updateAttributeMap();
                }
            }
            
            log.diag(() -> {
                        return "mapToReturn from parseData(String xmlDataToBeParsed, String[] keyArray) is -----> "
                                + mapToReturn.toString();
            });
  
        } else {
            // An empty map at this point returns null, which parse treats as empty.
            return null;
        }
        return mapToReturn;
    }
    
    /**
     * Removes each mapping found invalid or missing from the schema from both additionalAttrMap
     * and the no-data map, so neither is evaluated or reported as empty again.
     */
    private void updateAttributeMap() {
        Map<String, String> invalidPathsMap = _statisticMeter.getInvalidPathsMap();
        Map<String, String> schemaNotFoundMap = _statisticMeter.getSchemaNotFoundMap();
        
        if(!invalidPathsMap.isEmpty()) {
            additionalAttrMap.keySet().removeAll(invalidPathsMap.keySet());
            _statisticMeter.getPathsWithNoDataMap().keySet().removeAll(invalidPathsMap.keySet());
        }
        
        if(!schemaNotFoundMap.isEmpty()) {
            additionalAttrMap.keySet().removeAll(schemaNotFoundMap.keySet());
            _statisticMeter.getPathsWithNoDataMap().keySet().removeAll(schemaNotFoundMap.keySet());
        }
        
        log.debug(() -> {
            return "Additional attribute Map updated with valid mappings";
        });
        
        isExecuted = true;
    }
    
    /**
     * Evaluates each configured XPath against the first person element of the serialized record
     * and writes the values found into mapToReturn under the schema attribute names.
     */
    public void getAdditionalAttributes(String element, Map<String, Object> mapToReturn, String userId) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException{
    
        log.debug(() -> {
            return new StringBuilder("Raw response for aggregating additional attributes : ").append(element).toString();
        });
    
        Document doc = XmlUtil.getDocument(element, false);
        XPathExpression xPathExpression = XmlUtil.getXpathExpression("//person", null);
        NodeList nodeList = (NodeList)xPathExpression.evaluate(doc, XPathConstants.NODESET);
        // Only the first person element matched by //person is used as the XPath context.
        Element node = (Element)nodeList.item(0);
        
        for(Map.Entry<String, String> entry : additionalAttrMap.entrySet()) {
            // The account schema's attribute names are fetched again for every mapping entry.
            List<String> schemas = app.getSchema("account").getAttributeNames();
            String key = entry.getKey();
            if(Util.isNotNullOrEmpty(key)) {
                // Mappings whose key is not an account schema attribute are recorded as
                // schema-not-found, and updateAttributeMap later removes them.
                if(schemas.contains(key)) {
                    populateMapWithAdditionalAttr(mapToReturn, node, entry, userId);
                }else {
                    _statisticMeter.setSchemaNotFoundMap(entry.getKey(), entry.getValue());
                }
            }
        }
    }
    
    /**
     * Decides from the first match whether the path ends at a text leaf; a value is stored only
     * for leaves, and a path ending at an element counts as invalid.
     */
    private void populateMapWithAdditionalAttr(Map<String, Object> mapToReturn,  Element node, Map.Entry<String, String> entry, String userId) {
        String value = null;
        String nodeName = null;
        XPath xpath = XmlUtil.getXpath(null);
        // Paths may be stored XML-escaped in configuration, so entities such as &apos; are turned
        // back into characters before evaluation.
        String path = StringEscapeUtils.unescapeXml(entry.getValue());
        
        if(Util.isNotNullOrEmpty(path)) {
            try {
                NodeList childNodes = (NodeList)xpath.evaluate(path,node, XPathConstants.NODESET);
                // No match leaves nodeName null, so the mapping is neither stored nor marked
                // invalid and stays in the no-data map.
                if(childNodes.getLength() > 0) {
                    Node firstChild = childNodes.item(0).getFirstChild();
                    if(firstChild != null) {
                        nodeName = firstChild.getNodeName();
                    }
                }
                
                // More than one leaf match means a repeated section, which getEffectiveAttrVal
                // narrows to one value.
                if(Util.isNotNullOrEmpty(nodeName) && nodeName.equalsIgnoreCase("#text")) {
                    if(childNodes.getLength() > 1) {
                        value =  getEffectiveAttrVal(path, node, childNodes, userId, xpath);
                    }else if(childNodes.getLength() == 1) {
                        value = childNodes.item(0).getTextContent();
                    }
                    
                    if(Util.isNotNullOrEmpty(value)){
                        mapToReturn.put(entry.getKey(), value);
                        _statisticMeter.removeFromPathsWithNoDataMap(entry.getKey());
                    }
                }else if(Util.isNotNullOrEmpty(nodeName)) {
                    _statisticMeter.setInvalidPathsMap(entry.getKey(), path);
                }
            } catch (XPathExpressionException e) {
                // A path that fails to compile or evaluate is also recorded as invalid.
                _statisticMeter.setInvalidPathsMap(entry.getKey(), path);
            }
        }
    }
    
    /**
     * Chooses among repeated matches: employment paths are limited to this user's employment,
     * email paths to the primary address, and other paths take the first match.
     */
    private String getEffectiveAttrVal(String path, Element node, NodeList childNodes, String userId, XPath xpath) throws XPathExpressionException {
        String nodeValue = null;
        if(path.contains("employment_information")) {
            // For user u1, a path employment_information/start_date becomes
            // employment_information[user_id='u1']/start_date.
            String str = new StringBuilder("[user_id='").append(userId).append("']").toString();
            nodeValue = getNodeValue(path, node, xpath, "employment_information", str);
        }else if(path.contains("email_information")) {
            String str = "[isPrimary='true']";
            nodeValue = getNodeValue(path, node, xpath, "email_information", str);
        }else {
              nodeValue = childNodes.item(0).getTextContent();  
        }
        return nodeValue;
    }
    
    /**
     * Inserts the condition after every occurrence of key in the path and returns the text of the
     * first node the new path selects, or null when none does.
     */
    private String getNodeValue(String path, Element node, XPath xpath, String key, String conditionString) throws XPathExpressionException {
        String nodeValue = null;
        StringBuilder str = new StringBuilder(key).append(conditionString);
        // replaceAll treats key as a regular expression; the two keys passed in have no special
        // characters, so they match literally.
        String newPath = path.replaceAll(key, str.toString());
        NodeList childNodes = null;

        if (Util.isNotNullOrEmpty(newPath)) {
            childNodes = (NodeList) xpath.evaluate(newPath, node,
                    XPathConstants.NODESET);

            if (childNodes != null && childNodes.getLength() > 0) {
                nodeValue = childNodes.item(0).getTextContent();
            }
        }

        return nodeValue;
    }

    /**
     * Merges only the record getValidData chooses; with no valid record, mapToReturn is left as it
     * is.
     */
    public void addValidDataToFinalMap(Map<String, Object> mapToReturn, List<Map<String, Object>> fullList, TYPE type) throws Exception {   
        Map<String, Object> validMap = getValidData(fullList, type);
        if(!Util.isEmpty(validMap) && mapToReturn != null) {
            mapToReturn.putAll(validMap);
        }
    }
    
    /**
     * Returns the job with the earliest jobStartDate across the given employments; the first job
     * seen sets the baseline, and a tie keeps the earlier one because a strict comparison is used.
     */
    private Map<String, Object> getFirstValidFutureRecord(List<Map<String, Object>> futureEmploymentList) throws Exception {
        String lastRefDate = null;
        Set<String> jobKeys = null;
        Map<String, Object> jobMap = null;
        Map<String, Object> validJobInfoMap = null;
        if(!Util.isEmpty(futureEmploymentList)){            
            for(Map<String, Object> futureEmployment : futureEmploymentList){
                Set<String> keys = futureEmployment.keySet();
                for (String key : keys) {
                    if(key.contains("JobKey")){
                        if (jobKeys == null) {
                                jobKeys = new HashSet<>();
                        }
                        // jobKeys is not reset between employments, so keys found in earlier
                        // employments are looked up again in later ones, where they may be absent.
                        jobKeys.add(key);
                    }
                }
                
                if(!Util.isEmpty(jobKeys)){
                    for(String jobKey : jobKeys){
                        Object jobObject = futureEmployment.get(jobKey);
                        if ((jobObject != null) && (jobObject instanceof Map)) {
                            jobMap = (Map<String, Object>) jobObject;
                            Object currentStartDateObject = jobMap.get("jobStartDate");
                            String currentStartDate = null;
                            if(currentStartDateObject != null && currentStartDateObject instanceof String) {
                                currentStartDate = (String)currentStartDateObject;
                            }
                            boolean isCurrentStartDateLessThanRefDate = isCurrentRefDateLesser(currentStartDate,lastRefDate, false);
                            
                            if(Util.isNullOrEmpty(lastRefDate)){
                                isCurrentStartDateLessThanRefDate = true;
                            }
                            if (isCurrentStartDateLessThanRefDate) {
                               lastRefDate = currentStartDate;
                               validJobInfoMap = jobMap;
                            }
                        }
                    }
                }
            }
        }
        
        return validJobInfoMap;
    }

    /**
     * For types other than FUTURE, returns the first record in list order whose start is on or
     * before the server date and whose end is on or after it or missing.
     */
    public Map<String, Object> getValidData(List<Map<String, Object>> nodeList, TYPE type) throws Exception {
        Map<String, Object> validMap = null;
        if (!Util.isEmpty(nodeList)) {
            if(type != TYPE.FUTURE) {
                for (Map<String, Object> eachMap : nodeList) {
                    if (!Util.isEmpty(eachMap)) {
                        String startDate = null;
                        String endDate = null;
                        Object startDateObj = eachMap.get("start_date");
                        Object endDateObj = eachMap.get("end_date");
                        if (startDateObj != null && (startDateObj instanceof String)) {
                            startDate = (String) startDateObj;
                        }
                        if (endDateObj != null && (startDateObj instanceof String)) {
                            endDate = (String) endDateObj;
                        }
                        
                            // A record without start_date fails this check, because
                            // isCurrentRefDateLesser returns false for null, and is skipped.
                            boolean isStartDateLesserOrEqualToServerDate = isCurrentRefDateLesser(
                                    startDate, _serverDateInString, true);
                            if (isStartDateLesserOrEqualToServerDate) {
                                boolean isEndDateGreaterThanOrEqualToServerDate = isCurrentRefDateGreater(
                                        endDate, _serverDateInString, true);
                                // A missing end date counts as open-ended.
                                if (Util.isNullOrEmpty(endDate)){
                                    isEndDateGreaterThanOrEqualToServerDate = true;
                                }
                                if (isEndDateGreaterThanOrEqualToServerDate) {
                                    // The date keys are removed from the chosen map itself, so
                                    // they do not reach the result.
                                    eachMap.remove("start_date");
                                    eachMap.remove("end_date");
                                    validMap = eachMap;
                                    return validMap;
                                }
                            }
                    }
                }
            }else{
                validMap = getFutureValidData(nodeList);
            }
        }
        
        return validMap;
    }
    
    /**
     * Prefers the first record covering the server date; failing that, it keeps the record with
     * the earliest start on or after the server date under key "1".
     */
    public Map<String, Object> getFutureValidData(List<Map<String, Object>> nodeList) throws Exception {
        Map<String, Object> validMap = null;
        if (!Util.isEmpty(nodeList)) {
            boolean ifFutureValidNode = false;
            String key = "1";
            Map<String, Object> validFutureNodeMap = new HashMap<String, Object>();
            for (Map<String, Object> eachMap : nodeList) {
                if (!Util.isEmpty(eachMap)) {
                    Object startDateFutureObj = eachMap.get("start_date");
                    Object endDateFutureObj = eachMap.get("end_date");
                    String endDateFuture = null;
                    String startDateFuture = null;
                    if (endDateFutureObj != null && (endDateFutureObj instanceof String)) {
                        endDateFuture = (String) endDateFutureObj;
                    }
                    if (startDateFutureObj != null
                            && (startDateFutureObj instanceof String)) {
                        startDateFuture = (String) startDateFutureObj;
                    }

                    // A missing end date reads as greater and a missing start as not lesser, so a
                    // record with no start never covers the server date.
                    boolean isEndDateGreaterThanOrEqualToServerDate = isCurrentRefDateGreater(endDateFuture,
                            _serverDateInString, true);
                    boolean isStartDateLesserOrEqualToServerDate = isCurrentRefDateLesser(startDateFuture,
                            _serverDateInString, true);
                    
                    if (isEndDateGreaterThanOrEqualToServerDate && isStartDateLesserOrEqualToServerDate) {
                        // Only the covering record loses its date keys; a future fallback record
                        // keeps start_date and end_date.
                        eachMap.remove("start_date");
                        eachMap.remove("end_date");
                        validMap = eachMap;
                        ifFutureValidNode = true;
                        break;
                    } else {
                        boolean isStartDateGreaterOrEqualToServerDate = isCurrentRefDateGreater(startDateFuture,
                                _serverDateInString, true);
                            
                        // A missing start also reads as greater, so such a record can still become
                        // the future candidate.
                        if(isStartDateGreaterOrEqualToServerDate) {
                            if (Util.isEmpty(validFutureNodeMap)) {
                                validFutureNodeMap.put(key, eachMap);
                            } else {
                                Map<String, Object> map = (Map<String, Object>) validFutureNodeMap.get(key);
                                Object startDateMapObj = map.get("start_date");
                                String startDateMap = null;
                                if(startDateMapObj != null && startDateMapObj instanceof String) {
                                    startDateMap = (String)startDateMapObj;
                                }
                                
                                // A candidate replaces the kept record only when it starts on or
                                // before it; a kept record without a start date is never replaced.
                                boolean isCurrentStartDateLePreviousNodeStartDate = isCurrentRefDateLesser(startDateFuture,startDateMap, true);
                                if(isCurrentStartDateLePreviousNodeStartDate){
                                    validFutureNodeMap.put(key, eachMap);
                                }
                            }
                        }
                    }                
                }
            }
            if(!ifFutureValidNode) {
                validMap = (Map<String, Object>) validFutureNodeMap.get(key);
            }
        }
        
        return validMap;
    }

    /**
     * Removes from emplInfoList, in place, each employment whose Event Started Date is strictly
     * after the server date, and returns the removed ones, or null when none were removed.
     */
    private List<Map<String, Object>> getActiveEmployments(List<Map<String, Object>> emplInfoList) throws Exception {
        List<Map<String, Object>> listToRemove = null;
        if(!Util.isEmpty(emplInfoList)){
            for(Map<String, Object> eachEmpInfo : emplInfoList){
                Object empStartDateObj = eachEmpInfo.get("Event Started Date");
                if(empStartDateObj != null){
                    String empStartDate = (String)empStartDateObj;
                    // An employment starting exactly on the server date stays, because the
                    // comparison is strict.
                    boolean isEmpInFuture = isCurrentRefDateGreater(empStartDate, _serverDateInString, false);
                    
                    if(isEmpInFuture){
                        if(listToRemove == null){
                            listToRemove = new ArrayList<>();
                        }
                        listToRemove.add(eachEmpInfo);
                    }
                }
            }
        }
        
        if(!Util.isEmpty(listToRemove)){
            emplInfoList.removeAll(listToRemove);
        }
        return listToRemove;
    }

    /**
     * Turns every JobKey entry of the event maps into an action object; repeated identical strings
     * are written once, in first-seen order.
     */
    private String formatDataInJson(List<Map<String, Object>> finalEventList) {
        List<String> jsonDataList = null;
        String finalJsonData = null;
        Map<String, Object> jobMap = null;
        
        if(!Util.isEmpty(finalEventList)){
            
            for(Map<String, Object> eachEmploymentMap : finalEventList){
                Set<String> keySet = eachEmploymentMap.keySet();
                if(!Util.isEmpty(keySet)){
                    for(String key : keySet){
                        if(key.contains("JobKey")){
                            Object jobObject = eachEmploymentMap.get(key);
                            if((jobObject != null) && (jobObject instanceof Map)){
                               jobMap = (Map<String, Object>)jobObject;
                               String jsonString = getJsonString(jobMap);
                               if(Util.isNotNullOrEmpty(jsonString)){
                                   if(jsonDataList == null){
                                       jsonDataList = new ArrayList<>();
                                   }
                                   if(!jsonDataList.contains(jsonString)) {
                                       jsonDataList.add(jsonString);
                                   }
                               }
                            }
                        }
                    }
                }
            }
        }
        
        if(!Util.isEmpty(jsonDataList)){
            for(String eachJsonData : jsonDataList){
                if(Util.isNullOrEmpty(finalJsonData)){
                    finalJsonData = eachJsonData;
                }else{
                    finalJsonData = finalJsonData + "," + eachJsonData;
                }
            }
            
            if(Util.isNotNullOrEmpty(finalJsonData)){
                // The actions are wrapped as {"Actions": [ ... ]}; with no job entries the method
                // returns null, and parseData then leaves FutureActions unset.
                StringBuilder json = new StringBuilder("{\"Actions\": [").append(finalJsonData).append("]}");
                finalJsonData = json.toString();
            }
        }
        return finalJsonData;
    }

    /**
     * Builds one action object from a job's event, reason and dates; missing values become empty
     * strings, and the values are written without escaping.
     */
    private String getJsonString(Map<String, Object> jobMap) {
        String jsonFormattedString = null;
        Object actionEventReasonObj = null;
        String actionEventReason = null;
        
        if(!Util.isEmpty(jobMap)){
            Object actionTypeObject = jobMap.get("JobEvent");
            Object actionStartDateObject = jobMap.get("jobStartDate");
            Object actionEndDateObject = jobMap.get("jobEndDate");
            actionEventReasonObj = jobMap.get("JobEventReason");
            String actionType;
            if(actionTypeObject == null){
                actionType = "";
            }else{
                actionType = (String)actionTypeObject;
                
            }
            
            String actionStartDate;
            if(actionStartDateObject == null){
                actionStartDate = "";
            }else{
                actionStartDate = (String)actionStartDateObject;
            }
            
            String actionEndDate;
            if(actionEndDateObject == null){
                actionEndDate = "";
            }else{
                actionEndDate = (String)actionEndDateObject;
            }
            
            if(actionEventReasonObj ==null) {
                actionEventReason= "";
            }else {
                actionEventReason= (String) actionEventReasonObj;
            }
            // A job with JobEvent X and jobStartDate S gives {"ActionType" : "X","ActionReason" :
            // "","ActionStartDate" : "S","ActionEndDate" : ""}.
            jsonFormattedString = "{\"ActionType\" : \"" + actionType + "\",";
           jsonFormattedString = jsonFormattedString + "\"ActionReason\" : \"" + actionEventReason + "\",";
            jsonFormattedString = jsonFormattedString + "\"ActionStartDate\" : \"" + actionStartDate + "\",";
            jsonFormattedString = jsonFormattedString + "\"ActionEndDate\" : \"" + actionEndDate + "\"}";
        }
        
        return jsonFormattedString;
    }

    /**
     * Returns the employments that keep at least one future job after getFutureJobInfo, or null
     * when none; the employment maps are changed in place.
     */
    private List<Map<String, Object>> getAllFutureEmpInfo(List<Map<String, Object>> emplInfoList) throws Exception {
        List<Map<String, Object>> futureEmpInfoList = null;
        Map<String, Object> futureEmpMap = null;
        
        if(!Util.isEmpty(emplInfoList)){
            for(Map<String, Object> eachEmpInfoMap : emplInfoList){
                futureEmpMap = getFutureJobInfo(eachEmpInfoMap);
                
                if(!Util.isEmpty(futureEmpMap)){
                    if(futureEmpInfoList == null){
                        futureEmpInfoList = new ArrayList<>();
                    }
                    futureEmpInfoList.add(futureEmpMap);
                }
            }
        }
        
        return futureEmpInfoList;
    }

    /**
     * Removes every job that does not start after the server date from the employment map itself
     * and returns that map when a future job remains, or null otherwise.
     */
    private Map<String, Object> getFutureJobInfo(Map<String, Object> eachEmpInfoMap) throws Exception {
        Set<String> jobKeys = null;
        Map<String, Object> finalEmpInfoWithFutureJob = null;
        Set<String> keys = eachEmpInfoMap.keySet();
        for(String key : keys){
            if(key.contains("JobKey")){
                if(jobKeys == null){
                    jobKeys = new HashSet<>();
                }
                jobKeys.add(key);
            }
        }
        
        if(!Util.isEmpty(jobKeys)){
            for(String jobKey : jobKeys){
                Object jobObject = eachEmpInfoMap.get(jobKey);
                if(jobObject != null){
                    Map<String, Object> eachJobMap = (Map<String, Object>)jobObject;
                    boolean isJobInFuture = checkIfJobInFuture(eachJobMap);
                    
                    // A job without jobStartDate is not in the future, so it is removed as well.
                    if(!isJobInFuture){
                        eachEmpInfoMap.remove(jobKey);
                    }
                }
            }
            // The second pass finds whether any job key still has a value after the removals.
            for(String jobKey : jobKeys){
                Object jobObject = eachEmpInfoMap.get(jobKey);
                if(jobObject != null){
                    finalEmpInfoWithFutureJob = eachEmpInfoMap;
                    break;
                }
            }
        }
        
        return finalEmpInfoWithFutureJob;
    }

    /**
     * A job is in the future only when its start date is strictly after the server date.
     */
    private boolean checkIfJobInFuture(Map<String, Object> eachJobMap) throws Exception {
        boolean jobInFuture = false;
        Object jobStartDateObject = eachJobMap.get("jobStartDate");
        if(jobStartDateObject != null){
            String jobStartDate = (String)jobStartDateObject;
            jobInFuture = isCurrentRefDateGreater(jobStartDate, _serverDateInString, false);
        }
        return jobInFuture;
    }

    /**
     * Visits jobs in HashSet order to choose the one in effect for the type and to collect the
     * keys of future jobs; those keys come back in TerminationInfo even when no job is chosen.
     */
    private Map<String, Object> parseJobInfo(Map<String, Object> finalEmpInfoMap, TYPE type) throws Exception {
        StringBuffer terminationJobKeys = new StringBuffer();
        Set<String> jobKeys = null;
        Map<String, Object> jobMap = null;
        boolean getNextjobInfo = true;
        Map<String, Object> validJobInfoMap = null;
        if (!Util.isEmpty(finalEmpInfoMap)) {
            Set<String> keys = finalEmpInfoMap.keySet();
            for (String key : keys) {
                if (key.contains("JobKey")) {
                    if (jobKeys == null) {
                        jobKeys = new HashSet<>();
                    }
                    jobKeys.add(key);
                }
            }
            
            if (!Util.isEmpty(jobKeys)) {
                String prevStartDate = null;
                boolean jobInfoFilled = false;
                // Several jobs can match, and a later one in set order replaces validJobInfoMap.
                for (String jobKey : jobKeys) {
                    getNextjobInfo = true;
                    Object jobObject = finalEmpInfoMap.get(jobKey);
                    if ((jobObject != null) && (jobObject instanceof Map)) {
                        jobMap = (Map<String, Object>) jobObject;
                        Object statusObject = jobMap.get("EmployeeStatus");
                        if (statusObject != null) {
                            String status = (String) statusObject;

                            if (type == TYPE.ACTIVE) {
                                // Compares with the literal "Active", so it expects a resolved
                                // status name; during provisioning the status is a raw code, and
                                // this branch is taken for every status.
                                if (!status.equals("Active")) {
                                    Object currentStartDateObject = jobMap.get("jobStartDate");
                                    String currentStartDate = (String) currentStartDateObject;
                                    boolean futureTermination = isCurrentRefDateGreater(currentStartDate, _serverDateInString, false);
                                    
                                    // A non-active status starting after the server date is a
                                    // scheduled change and is listed for future actions.
                                    if (futureTermination) {
                                        terminationJobKeys.append(jobKey).append(",");
                                        getNextjobInfo = false;
                                    }
                                } else {
                                    Object activeStartDateObject = jobMap.get("jobStartDate");
                                    String activeStartDate = null;
                                    if(activeStartDateObject != null){
                                        activeStartDate =(String)activeStartDateObject;
                                    }
                                    Object activeEndDateObject = jobMap.get("jobEndDate");
                                    String activeEndDate = null;
                                    if(activeEndDateObject != null){
                                        activeEndDate = (String)activeEndDateObject;
                                    }
                                    
                                    boolean isActiveData = isCurrentRefDateLesser(activeStartDate, _serverDateInString, true);
                                    // A job with no start date is neither active nor lesser, but
                                    // it reads as future, since isCurrentRefDateGreater returns
                                    // true for a null current date.
                                    boolean isFutureRecord = isCurrentRefDateGreater(activeStartDate, _serverDateInString, false);
                                    
                                    if (isFutureRecord) {
                                        terminationJobKeys.append(jobKey).append(",");
                                        getNextjobInfo = false;
                                    }
                                    
                                    // An active job that has not started skips the generic check
                                    // below.
                                    if (!isActiveData) {
                                        continue;
                                    }

                                    // A job ending strictly before the server date is over; a
                                    // missing end never counts as reached.
                                    boolean isEndDateAchieved = isCurrentRefDateLesser(activeEndDate, _serverDateInString, false);
                                    
                                    if (isEndDateAchieved) {
                                        continue;
                                    }
                                    validJobInfoMap = jobMap;
                                    getNextjobInfo = false;
                                }
                            }
                            // For inactive persons, a job not yet started is a future event, and a
                            // started job that has not ended becomes the chosen one.
                            if (type == TYPE.INACTIVE) {
                                Object inActiveStartDateObject = jobMap.get("jobStartDate");
                                String inActiveStartDate = null;
                                if(inActiveStartDateObject != null){
                                    inActiveStartDate = (String)inActiveStartDateObject;
                                }
                                Object inActiveEndDateObject = jobMap.get("jobEndDate");
                                String inActiveEndDate = null;
                                if(inActiveEndDateObject != null){
                                    inActiveEndDate = (String)inActiveEndDateObject;
                                }
                                
                                boolean isStartDateGreaterThanserverDate = isCurrentRefDateGreater(inActiveStartDate, _serverDateInString, false);
                                
                                if (isStartDateGreaterThanserverDate) {
                                    terminationJobKeys.append(jobKey).append(",");
                                    getNextjobInfo = false;
                                }
                                
                                if (!isStartDateGreaterThanserverDate) {
                                    boolean isEndDateAchieved = isCurrentRefDateLesser(inActiveEndDate,_serverDateInString, false);
                                    
                                    if (!isEndDateAchieved) {
                                        validJobInfoMap = jobMap;
                                        getNextjobInfo = false;
                                    }
                                }
                            }
                        }

                        // Reached when no type rule decided the job, such as FUTURE or a null
                        // type, a job without EmployeeStatus, or an ACTIVE non-active status that
                        // is not in the future.
                        if (getNextjobInfo) {
                            Object currentStartDateObject = jobMap.get("jobStartDate");
                            Object currentEndDateObject = jobMap.get("jobEndDate");
                            String currentStartDate = (String) currentStartDateObject;
                            String currentEndDate = null;
                            if(currentEndDateObject != null && (currentEndDateObject instanceof String) ){
                                currentEndDate = (String)currentEndDateObject;
                            }
                            
                            boolean currentStartDateIsLessOrEqualToServerDate = isCurrentRefDateLesser(currentStartDate, _serverDateInString, true);
                            // A missing end date reads as greater, so an open-ended job that has
                            // started counts as current.
                            boolean currentEndDateIsGreaterToServer = isCurrentRefDateGreater(currentEndDate, _serverDateInString, true);

                            if (!currentStartDateIsLessOrEqualToServerDate) {
                                terminationJobKeys.append(jobKey).append(",");
                                getNextjobInfo = false;
                                
                                boolean currentStartDateIsLessThanPrevDate = isCurrentRefDateLesser(currentStartDate, prevStartDate, false);
                                if(prevStartDate == null){
                                    currentStartDateIsLessThanPrevDate = true;
                                }
                                
                                // prevStartDate always holds the start of the future job visited
                                // last, so each candidate is compared only with its predecessor in
                                // set order.
                                prevStartDate = currentStartDate;
                                
                                if(type == TYPE.FUTURE){  
                                    // For FUTURE, a future job is chosen only while no current job
                                    // has been found.
                                    if (currentStartDateIsLessThanPrevDate &&  !jobInfoFilled) {
                                        validJobInfoMap = jobMap;
                                    }
                                }
                            } else if (currentStartDateIsLessOrEqualToServerDate && currentEndDateIsGreaterToServer) {
                                // Finding a current job stops future jobs from replacing the
                                // choice, but a later current job still can.
                                jobInfoFilled = true;
                                validJobInfoMap = jobMap;
                            }
                            
                        }
                    }
                }
            }
        }
        if (terminationJobKeys.length() > 0) {
            // Drops the trailing comma, so keys JobKey2 and JobKey0 become "JobKey2,JobKey0".
            terminationJobKeys.setLength(terminationJobKeys.length() - 1);
            if (validJobInfoMap == null) {
                validJobInfoMap = new HashMap<String, Object>();
            }
            validJobInfoMap.put("TerminationInfo",
                    terminationJobKeys.toString());
        }
        return validJobInfoMap;
    }

    /**
     * Chooses one employment with jobs: the latest start for ACTIVE, limited to user ids on the
     * aggregator's active copy, the latest for INACTIVE and the earliest for FUTURE; ties go to
     * the one later in the list.
     */
    public Map<String, Object> parseEmpInfoList(List<Map<String, Object>> empInfoList, TYPE type) throws Exception {
        String lastStartDate = null;
        boolean isJobKeyPresent = false;
        Map<String, Object> validEmpInfomap = null;
        int validEmploymentCount = 0;
        int concurrentCount = 0;
        // Reset on every call, so a second call replaces the user ids of the first.
        sfObjUserIdList = new ArrayList<String>();

        if (!Util.isEmpty(empInfoList)) {
            for (Map<String, Object> eachEmpInfoMap : empInfoList) {
                String userId = null;
                if (eachEmpInfoMap.get("Userid") != null) {
                    userId = eachEmpInfoMap.get("Userid").toString();
                }
                sfObjUserIdList.add(userId);
                // Employments without any JobKey entry are never chosen and are not counted.
                isJobKeyPresent = isJobDataAvailable(eachEmpInfoMap);

                if (isJobKeyPresent) {
                    validEmploymentCount++;
                    Object currentStartDateObject = eachEmpInfoMap.get("Event Started Date");
                    if(currentStartDateObject != null){
                        String currentStartDate = (String) currentStartDateObject;
                        // With no earlier start, the current one counts as greater, so the first
                        // employment with a start date is always a candidate.
                        boolean currentIsGreater = isCurrentRefDateGreater(currentStartDate, lastStartDate, true);
                        
                        if (currentIsGreater  && type == TYPE.ACTIVE) {
                            if(userId != null && accountAggregator.getActiveUserListCopy().contains(userId)){
                                lastStartDate = currentStartDate;
                                validEmpInfomap = eachEmpInfoMap;
                            }
                        } else if(currentIsGreater && type == TYPE.INACTIVE){
                                lastStartDate = currentStartDate;
                                validEmpInfomap = eachEmpInfoMap;
                           
                        }else if(type == TYPE.FUTURE){
                          boolean currentIsLesser = isCurrentRefDateLesser(currentStartDate, lastStartDate, true);
                          if(lastStartDate == null){
                              currentIsLesser = true;
                          }
                          if(currentIsLesser){
                              lastStartDate = currentStartDate;
                              validEmpInfomap = eachEmpInfoMap;
                          }
                        }
                    }
                }
            }
        }
        
        // Counts the user ids found in the meter's active user list, but only when more than one
        // employment has jobs; ids of employments without jobs are counted too.
        for(String str : sfObjUserIdList) {
            if(_statisticMeter.getActiveUserList() != null && validEmploymentCount > 1 && _statisticMeter.getActiveUserList().contains(str)){
                ++concurrentCount;
            }
        }
        
        if(!Util.isEmpty(validEmpInfomap)){
            // For example, three employments with jobs, two of whose user ids are active, give
            // isMultipleEmployment true and activeEmploymentCount 3, the count of employments with
            // jobs.
            if(validEmploymentCount > 1 && concurrentCount > 1){
                validEmpInfomap.put("isMultipleEmployment",Boolean.TRUE);
                validEmpInfomap.put("activeEmploymentCount",  validEmploymentCount);
            }else{
                validEmpInfomap.put("isMultipleEmployment",Boolean.FALSE);
                validEmpInfomap.put("activeEmploymentCount", 1);
            }
        }
        
        return validEmpInfomap;
    }
    
    /**
     * True when any key contains JobKey, which only getAllEmploymentInfo adds.
     */
    private boolean isJobDataAvailable(Map<String, Object> eachEmpInfoMap) {
        boolean isJobAvailable = false;
        if(!Util.isEmpty(eachEmpInfoMap)){
            Set<String> keys = eachEmpInfoMap.keySet();
            for(String key : keys){
                if(key.contains("JobKey")){
                    isJobAvailable = true;
                    break;
                }
            }
        }
        return isJobAvailable;
    }

    /**
     * True when the current date is strictly before the reference, or equal when the flag is set;
     * if either value is null the result is false.
     */
    private boolean isCurrentRefDateLesser(String currentRefDate, String referenceDate, boolean compareEqualWithReferenceDate)
            throws Exception {
        boolean isLesser = false;

        if(currentRefDate == null && referenceDate == null){
            isLesser = false;
        }else if(referenceDate == null){
            isLesser = false;
        }else if(currentRefDate == null){
            isLesser = false;
        }else{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // DateFormat.parse reads from the start of the text and ignores anything after the
            // date part, such as a time.
            Date currDate = formatter.parse(currentRefDate);
            Date refDate = formatter.parse(referenceDate);

            if (currDate.before(refDate)
                    || (compareEqualWithReferenceDate && currDate.equals(refDate))) {
                isLesser = true;
            }
        }
        return isLesser;
    }


    /**
     * Reads the employment fields, then each job_information child into its own map under JobKey
     * followed by the job's position among job nodes.
     */
    private Map<String, Object> getAllEmploymentInfo(Node node, String personIdExternal, TYPE type) throws ConnectorException {
        Map<String, Object> empInfoMap = new HashMap<String, Object>();
        Map<String, Object> jobMap = null;
        List<Map<String, Object>> jobList = null;
        int nodeLength = 0;
        int jobCount = 0;

        parseEmploymentInformationNodeDetails(empInfoMap, node);
        if(!Util.isEmpty(empInfoMap)){
            if (node.hasChildNodes()) {
                nodeLength = node.getChildNodes().getLength();
                
                for (int nodeIndex = 0; nodeIndex < nodeLength; ++nodeIndex) {
                    Node innerNode = node.getChildNodes().item(nodeIndex);
                    if (innerNode.getNodeName().equals("job_information")) {
                        jobMap = new HashMap<>();
                        parseJobInformationNodeDetails(jobMap, innerNode);
                        if(!Util.isEmpty(jobMap)){
                            if(jobList == null){
                                jobList = new ArrayList<>();
                            }
                            jobList.add(jobMap);
                            // Keys come from jobCount, which counts job nodes whether or not they
                            // gave data.
                            empInfoMap.put("JobKey" + jobCount, jobMap);
                        }
                        // If the second of three job nodes is empty, the keys are JobKey0 and
                        // JobKey2.
                        jobCount++;
                    }
                }
            }
        }
        
        return empInfoMap;
    }
    
    /**
     * True when the current date is strictly after the other one, or equal when the flag is set; a
     * null on either side, but not both, counts as greater, so a missing end date acts as
     * open-ended.
     */
    private boolean isCurrentRefDateGreater(String currentRefDate, String lastRefDate, boolean compareEqalWithLastStartDate) throws Exception {
        boolean isGreater = false;
        if(currentRefDate == null && lastRefDate == null){
            isGreater = false;
        }else if(lastRefDate == null){
            isGreater = true;
        }else if(currentRefDate == null){
            isGreater = true;
        }else{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date currDate = formatter.parse(currentRefDate);
            Date lastDate = formatter.parse(lastRefDate);
            if (currDate.after(lastDate)
                    || (compareEqalWithLastStartDate && currDate
                            .equals(lastDate))) {
                isGreater = true;
            }
        }
        return isGreater;
    }
    /*
     * Parses the employment node and its job_information children into the
     * given map; only the first job is read unless partial data is requested.
     */
    
    public void getActiveJobInfo(boolean isValidatedEmpInfo, boolean foundValidJobNode, Map<String, Object> mapToReturn, Node node, boolean getPartialData) throws ConnectorException {
        
        // Unlike getAllEmploymentInfo, every job is merged into the one caller map, so with
        // partial data a later job's values replace an earlier job's for the same keys.
        isValidatedEmpInfo = foundValidJobNode;
        
        parseEmploymentInformationNodeDetails(mapToReturn, node);
                
        if (node.hasChildNodes()) {
            int nodeValue = node.getChildNodes().getLength();
            String empInforString = node.getTextContent();
            log.debug(() -> {
                  return new StringBuilder("Emp info string is ").append(empInforString).toString();
            });
            for (int jobInfoNodeIndex = 0; jobInfoNodeIndex < nodeValue; ++jobInfoNodeIndex) {
                Node innerNode = node.getChildNodes().item(jobInfoNodeIndex);
                if (innerNode.getNodeName().equals("job_information")) {                   
                    // Fields a later job lacks keep the values from the earlier job.
                    parseJobInformationNodeDetails(mapToReturn, innerNode);                    
                    if (!Util.isEmpty(mapToReturn)) {
                        setTerminationStartDate(mapToReturn);
                    }
                    
                    if (!getPartialData) {
                        break;
                    }
                }
            }
        }
        
        log.debug(() -> {
            return new StringBuilder("Returning Map from getActiveJobInfo with following data ").append(mapToReturn).toString();
        });
    }
    
    /**
     * For an EmployeeStatus of exactly "Terminated" it stores jobStartDate again as a String; a
     * value that is not a String makes the cast fail, and that is logged as a warning.
     */
    private void setTerminationStartDate(Map<String, Object> userDetailMap) {
        Object empStatObj = userDetailMap.get("EmployeeStatus");
        if(empStatObj != null) {
            String empStat = (String)empStatObj;
            if(empStat.equals("Terminated")) {
                Object termStartDateObj = userDetailMap.get("jobStartDate");
                if(termStartDateObj != null) {
                    try {
                        String termStartDate = (String)termStartDateObj;
                        userDetailMap.put("jobStartDate", termStartDate);
                    }catch(Exception e) {
                        log.warn(() -> {
                            return "Got exception while date conversion :";
                        }, e);
                    }
                }
            }
        }
    }
    
    
   
    /*
     * Puts the text of the named child node into the map under the display
     * name.
     */
    
    private void populateInternalDataMap(Map<String, Object> mapToReturn, Node node, String displayName, String internalName) {
        
        // Missing or empty child text adds nothing, so absent fields leave no key behind.
        String internalAttributeEmplInfoNode = null;
        internalAttributeEmplInfoNode = parseInternalData(node, internalName);
        
        if (Util.isNotNullOrEmpty(internalAttributeEmplInfoNode)) {
            
            // The Userid display name is matched ignoring case; its value is also kept in
            // _parsedUserIds.
            if(displayName.equalsIgnoreCase("Userid")){
                _parsedUserIds.add(internalAttributeEmplInfoNode);
                }
            
            mapToReturn.put(displayName, internalAttributeEmplInfoNode);
            
        }
    }
    
    /*
     * Like the plain overload, but outside of provisioning the code is
     * resolved to its value through the account aggregator.
     */
    private void populateInternalDataMap(Map<String, Object> mapToReturn, Node node, CodeNameEnum parentTagName, String displayName, String internalName) throws ConnectorException {
        
        // The raw code is read first; an empty code adds nothing, not even EmployeeStatusCode.
        String key = parseInternalData(node, internalName);
        
        if (Util.isNotNullOrEmpty(key)) {
            // The raw status code is always kept under EmployeeStatusCode, since isTerminatedUser
            // and getEmploymentStatus compare codes, not resolved names.
            if (parentTagName.equals(CodeNameEnum.EMPLOYEE_STATUS)) {
                mapToReturn.put("EmployeeStatusCode", key);
            }

            if (parentTagName.equals(CodeNameEnum.EMPLOYEE_STATUS) && key.equals(MULTIVALUE_ATTR_CODE_MAP.get(JOB_INFORMATION_EMPLSTATUS_TERMINATED))) {
                isTerminated = true;
                
            }
            // Outside provisioning the displayed value is the resolved one, and the key is left
            // out when the lookup gives nothing; during provisioning the raw code is stored.
            if(!_isProvisionOperation){
                
                String codeValue = accountAggregator.getCodeValue(parentTagName,key);
                if(Util.isNotNullOrEmpty(codeValue)){
                    mapToReturn.put(displayName,accountAggregator.getCodeValue(parentTagName,key));
                }
               
            }
            else{
               
                mapToReturn.put(displayName,key);
                
            }

        }
    }
    
    /**
     * Searches direct children only and returns the text of the last child with the given name,
     * including the text of its descendants, or null when none matches.
     */
    private String parseInternalData(Node node, String key) {
        NodeList childNode = node.getChildNodes();

        String value = null;
        
        int childNodeCount = childNode.getLength();
        for (int j = 0; j < childNodeCount; ++j) {
            Node innerNode = childNode.item(j);
            if (innerNode.getNodeName().equals(key)) {
                value = innerNode.getTextContent();
            }

        }
        // A node with no children is logged as a warning and null is returned.
        if (childNodeCount == 0) {
            log.warn(() -> {
                return new StringBuilder("There are no child records for the node ")
                        .append(node.getNodeName()).toString();
            });
        }
        return value;
    }
    
    /**
     * Gives each employment a status code from its effective job, then returns the type of the
     * lowest code found, so one active employment makes the whole person ACTIVE.
     */
    private TYPE getEmploymentStatus(List<Map<String, Object>> emplInfoList) throws ConnectorException {
        TYPE type = null;
        List<Map<String, Object>> emplInfoListSorted = new ArrayList<>(emplInfoList);
        List<Map<String, Object>> joblist = null;

        /*
         * Status codes: 1 active, 2 inactive, 3 future; the lowest code found
         * decides the type.
         */
        final SortedSet<Integer> employmentStatusSet = new TreeSet<>();
        // The server date is turned into a Date at midnight, so jobs starting that day count as
        // started.
        Date currentDateObj = getDateObject(_serverDateInString);
        Map effectiveJobInfo = null;
        
        for (Map<String, Object> emp : emplInfoListSorted) {

            joblist = new ArrayList<>();
            effectiveJobInfo = null;
            for (Map.Entry c : emp.entrySet()) {
                if (((String) c.getKey()).startsWith("JobKey")) {
                    joblist.add((Map<String, Object>) c.getValue());
                }
            }
            // Sorts jobs newest first by start_date_obj, which parseJobInformationNodeDetails
            // always sets.
            joblist.sort((m1, m2) -> (m1.get("start_date_obj") == m2.get("start_date_obj")) ? 0 : ((Date) m2.get("start_date_obj")).compareTo((Date) m1.get("start_date_obj")));

            // find effective job info: the latest job that has already started
            for (Map m : joblist) {
                // The effective job is the newest one that has started by the server date.
                if (((Date) m.get("start_date_obj")).getTime() <= currentDateObj.getTime()) {
                    effectiveJobInfo = m;
                    break;
                }
            }

            // if effective job info is null then take the job with the latest start date
            if (effectiveJobInfo == null && !joblist.isEmpty()) {
                // When every job starts later, the newest one is used, and its start date puts the
                // employment in code 3.
                effectiveJobInfo = joblist.get(0);
            }

            if (effectiveJobInfo != null) {
                String emplStatusCode = Util.otos(effectiveJobInfo.get("EmployeeStatusCode"));
                // A non-inactive code on a started job means active, and its user id goes into the
                // aggregator's active copy, which parseEmpInfoList checks for ACTIVE.
                if (!INACTIVE_EMPL_STATUS.contains(emplStatusCode) && (((Date) effectiveJobInfo.get("start_date_obj")).getTime() <= currentDateObj.getTime())) {
                    employmentStatusSet.add(1);
                    accountAggregator.addToActiveUserListCopy((String) emp.get("Userid"));
                } else if (INACTIVE_EMPL_STATUS.contains(emplStatusCode) && ((Date) effectiveJobInfo.get("start_date_obj")).getTime() <= currentDateObj.getTime()) {
                    employmentStatusSet.add(2);
                } else {
                    employmentStatusSet.add(3);
                }

            }
        }

        // With no jobs in any employment the set stays empty and null is returned.
        if (!employmentStatusSet.isEmpty()) {
            if (employmentStatusSet.first() == 1) {
                type = TYPE.ACTIVE;
            } else if (employmentStatusSet.first() == 2) {
                type = TYPE.INACTIVE;
            } else if(employmentStatusSet.first() == 3) {
                type = TYPE.FUTURE;
            }
        }

        return type;
    }
    
    /**
     * Parses yyyy-MM-dd text into a Date; a parse failure becomes ConnectorException.
     */
    private static <T> Date getDateObject(T dateString) throws ConnectorException {
        Date date;
        try {
            if (dateString == null) {
                // Null becomes a fixed far-future date, so open-ended periods sort after every
                // real date.
                date = new SimpleDateFormat("yyyy-MM-dd").parse("9999-12-31");
            } else {
                date = new SimpleDateFormat("yyyy-MM-dd").parse((String) dateString);
            }
        } catch (ParseException e) {
            throw new ConnectorException(e);
        }
        return date;
    }
}
