/*
 * Declares a connector for an SAP HR system that does no data work itself and hands every data,
 * test and provisioning call to an internal connector class named by its fully qualified name.
 * Each delegated call first resolves that internal connector through getRealConnector. That method
 * turns a failure whose cause names the missing JCoException class into an
 * InvalidConfigurationException and rethrows every other failure unchanged. Apart from delegation,
 * the class describes itself: it lists the configuration fields for the setup screen and builds
 * one account schema whose attribute names come from the shared HRAttributeMapper. Its public
 * constants name configuration keys, native attribute names, JSON text fragments and SAP function,
 * table and field names.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * A class that implements the BranoBex connector interface
 * to connect to the SAP HR system.  The connector class works as a
 * proxy with the outside world and delegates every call to the
 * internal connector returned by getRealConnector.
 */
public class SAPHRConnector extends SAPConnector {
	
	private static final Log _log = LogFactory.getLog(SAPHRConnector.class);

    /**
     * One mapper shared by every instance, created when the class loads. getDefaultSchemas takes
     * its identity, display and attribute names from it, so editing the table in
     * buildNativeToDisplay changes the default schema.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new HRAttributeMapper();
			
    // class for translating connector attribute names to
    // IIQ attribute names
    public static class HRAttributeMapper extends AttributeMapper {
    	/**
    	 * Adds nothing to the base constructor; the display table is filled by init, not here.
    	 */
    	public HRAttributeMapper() {
    		super();
    	}
    	
        /**
         * Rebuilds the table from scratch on each call, because buildNativeToDisplay assigns a new
         * HashMap. Calling init a second time therefore drops any entries put into
         * _nativeToDisplay since the previous call.
         */
        @Override
        public void init() {    	
    		buildNativeToDisplay();
    	}
    	
    	/**
    	 * Fills _nativeToDisplay, keyed by the native attribute constants of SAPHRConnector, with
    	 * the label each one is shown under. For example, ATTR_EMPLOYEENO holds EMPLOYEENO and is
    	 * paired with Employee Number. Each key below is a different string, so every put adds an
    	 * entry instead of overwriting one. Native constants with no put here, such as ATTR_FLAG1,
    	 * ATTR_SEQNO or ATTR_VALIDBEGIN, get no entry in the table.
    	 */
    	@SuppressWarnings("boxing")
		private void buildNativeToDisplay() {
    		_nativeToDisplay = new HashMap<String, String>();
    		_nativeToDisplay.put(ATTR_ACADEMICGRADE, "Academic Grade");
    		_nativeToDisplay.put(ATTR_ADDRESSTYPE, "Address Type Code");
    		_nativeToDisplay.put(ATTR_ADMINGROUP, "Admin Group");
    		_nativeToDisplay.put(ATTR_ARISTROCRATICTITLE, "Aristrocratic Title");
    		_nativeToDisplay.put(ATTR_BIRTHPLACE, "Birth Place");
    		_nativeToDisplay.put(ATTR_BUS_AREA, "Business Area");
    		_nativeToDisplay.put(ATTR_CITY, "City");
    		_nativeToDisplay.put(ATTR_COMP_CODE, "Comp Code");
    		_nativeToDisplay.put(ATTR_CONAME, "Care Of");
    		_nativeToDisplay.put(ATTR_CONTRACT, "Contract");
    		_nativeToDisplay.put(ATTR_COSTCENTER, "Cost Center");
    		_nativeToDisplay.put(ATTR_COUNTRY, "Country Code");
    		_nativeToDisplay.put(ATTR_COUNTRYOFBIRTH, "Country of Birth Code");
    		_nativeToDisplay.put(ATTR_CO_AREA, "Co Area");
    		_nativeToDisplay.put(ATTR_DATEOFBIRTH, "Birth Date");
    		_nativeToDisplay.put(ATTR_DISTRICT, "District");
    		_nativeToDisplay.put(ATTR_EGROUP, "E Group");
    		_nativeToDisplay.put(ATTR_EMAIL, "Email");
    		_nativeToDisplay.put(ATTR_EMPLOYEENO, "Employee Number");
    		_nativeToDisplay.put(ATTR_ESUBGROUP, "Sub E Group");
    		_nativeToDisplay.put(ATTR_FIRSTNAME, "FirstName");
    		_nativeToDisplay.put(ATTR_FORMOFADDRESS, "Form of Address");
    		_nativeToDisplay.put(ATTR_FULLNAME, "FullName");
    		_nativeToDisplay.put(ATTR_FUND, "Fund"); 
    		_nativeToDisplay.put(ATTR_FUNDS_CTR, "Funds Center"); 
    		_nativeToDisplay.put(ATTR_GENDER, "Gender Code");
    		_nativeToDisplay.put(ATTR_IDNUMBER, "Id Number");
    		_nativeToDisplay.put(ATTR_INITIALS, "Initials");
    		_nativeToDisplay.put(ATTR_JOB, "Job");
    		_nativeToDisplay.put(ATTR_JOBTXT, "Job Description");
    		_nativeToDisplay.put(ATTR_KNOWNAS, "Known As");
    		_nativeToDisplay.put(ATTR_LANGUAGE, "Language Code");
    		_nativeToDisplay.put(ATTR_LANGUAGE_ISO, "Language ISO");
    		_nativeToDisplay.put(ATTR_LASTNAME, "LastName");
    		_nativeToDisplay.put(ATTR_LEG_PERSON, "LegPerson");
    		_nativeToDisplay.put(ATTR_MARITALSTATUS,"Marital Status Code");
    		_nativeToDisplay.put(ATTR_MARITALSTATUSSINCE, "Marital Status Since");
    		_nativeToDisplay.put(ATTR_MIDDLENAME, "MiddleName");
    		_nativeToDisplay.put(ATTR_NAME,"Name");
    		_nativeToDisplay.put(ATTR_NAMEATBIRTH, "Birth Name");
    		_nativeToDisplay.put(ATTR_NAMEOFADDRESSTYPE, "Address Type");
    		_nativeToDisplay.put(ATTR_NAMEOFCOUNTRY, "Country");
    		_nativeToDisplay.put(ATTR_NAMEOFCOUNTRYOFBIRTH, "Country of Birth");
    		_nativeToDisplay.put(ATTR_NAMEOFFORMOFADDRESS, "Title");
    		_nativeToDisplay.put(ATTR_NAMEOFGENDER, "Gender");
    		_nativeToDisplay.put(ATTR_NAMEOFLANGUAGE, "Language");
    		_nativeToDisplay.put(ATTR_NAMEOFMARITALSTATUS, "MaritalStatus");
    		_nativeToDisplay.put(ATTR_NAMEOFNATIONALITY, "Nationality");
    		_nativeToDisplay.put(ATTR_NAMEOFRELIGION, "Religion");
    		_nativeToDisplay.put(ATTR_NAMEOFSECONDNATIONALITY, "Second Nationality");
    		_nativeToDisplay.put(ATTR_NAMEOFSTATE, "State");
    		_nativeToDisplay.put(ATTR_NAMEOFSTATEOFBIRTH, "Name State of Birth");
    		_nativeToDisplay.put(ATTR_NAMEOFTHIRDNATIONALITY, "Name Third Nationality");
    		_nativeToDisplay.put(ATTR_NAME_FORMAT_INDICATOR, "Name Format Indicator");
    		_nativeToDisplay.put(ATTR_NATIONALITY, "Nationality Code");
    		_nativeToDisplay.put(ATTR_NUMBEROFCHILDREN,"Number of Children");
    		_nativeToDisplay.put(ATTR_ORGTXT, "Organization Description");
    		_nativeToDisplay.put(ATTR_ORG_KEY, "Org Key");
    		_nativeToDisplay.put(ATTR_ORG_UNIT, "Org Unit");
			_nativeToDisplay.put(ATTR_PAYAREA, "Payarea");
			_nativeToDisplay.put(ATTR_PAYR_ADMIN, "Payrole Admin");
    		_nativeToDisplay.put(ATTR_PERNO, "Personal Number");
    		_nativeToDisplay.put(ATTR_PERS_ADMIN, "Personal Admin"); 
			_nativeToDisplay.put(ATTR_PERS_AREA, "Personal Area");  
    		_nativeToDisplay.put(ATTR_POSITION, "Position");
    		_nativeToDisplay.put(ATTR_POSTALCODECITY, "Zip Code");
    		_nativeToDisplay.put(ATTR_POSTXT, "Position Description");
		    _nativeToDisplay.put(ATTR_P_SUBAREA, "P subArea"); 
			_nativeToDisplay.put(ATTR_REASON, "Reason Code");
    		_nativeToDisplay.put(ATTR_RELIGION,"Religion Code");
    		_nativeToDisplay.put(ATTR_SCNDADDRESSLINE, "Second Address Line");
			_nativeToDisplay.put(ATTR_SECONDACADGRADE, "Second Academic Grade");
    		_nativeToDisplay.put(ATTR_SECONDNAME,"SecondName");
    		_nativeToDisplay.put(ATTR_SECONDNAMEPREFIX,"Second Name Prefix");
    		_nativeToDisplay.put(ATTR_SECONDNATIONALITY,"Second Nationality Code");
		    // These labels keep the underscores and upper-case STAT2 prefix, so they read much
		    // like the native names, unlike most labels above.
		    _nativeToDisplay.put(ATTR_STAT2_CURRENT, "STAT2_Current");  
			_nativeToDisplay.put(ATTR_STAT2_NEXT, "STAT2_Next"); 
			_nativeToDisplay.put(ATTR_STAT2_NEXT_START_DATE, "STAT2_Next_Start_Date"); 
			_nativeToDisplay.put(ATTR_EFFECTIVE_DATES, "Effective Dates"); 
    		_nativeToDisplay.put(ATTR_STATE,"State Abreviation");
			_nativeToDisplay.put(ATTR_STATEOFBIRTH, "State of Birth");
    		_nativeToDisplay.put(ATTR_STREETANDHOUSENO,"Address");
    		_nativeToDisplay.put(ATTR_SUPERVISOR,"Supervisor");    
    		_nativeToDisplay.put(ATTR_SURNAMEPREFIX, "Surname Prefix");
			// The system user name constant is both key and label, so this attribute is shown
			// under its native text, System user name (SY-UNAME). The telephone entry below also
			// has a sentence as its native name, but its label is the short word Telephone.
			_nativeToDisplay.put(ATTR_SYSTEM_USER_NAME, ATTR_SYSTEM_USER_NAME);
            _nativeToDisplay.put(ATTR_TELEPHONENUMBER, "Telephone");
    		_nativeToDisplay.put(ATTR_THIRDNATIONALITY,"Third Nationality");
    		_nativeToDisplay.put(ATTR_TIME_ADMIN, "Time Admin");
            _nativeToDisplay.put(ATTR_COMPNAME, "Company Name");
			_nativeToDisplay.put(ATTR_PERSON_EXTERNAL_ID, "Person External ID");

    	}
    }

    // Configuration Parameters
    public static final String CONNECTOR_TYPE = "SAP HR Connector";
    /**
     * Fully qualified class name of the internal connector. It is set by the constructor and
     * handed to the inherited getRealConnector(String) on every delegated call. It is an instance
     * field rather than a constant, so it has no value until an instance is built.
     */
    private String CONNECTOR_INTERNAL;
	

    // Common Connector Values for the Configuration Screen
    public static final String CONFIG_SEARCH = "enableSearching";
    /**
     * Each value here is the key string for one configuration setting. Code that stores a setting
     * and code that reads it must use exactly the same text, and that text is case-sensitive.
     */
    public static final String CONFIG_SEARCH_FIELD = "searchField";
    public static final String CONFIG_SEARCH_STRINGS = "searchStrings";
    public static final String CONFIG_TIME_INTERVAL_LOW = "intervalStartDate";
    public static final String CONFIG_TIME_INTERVAL_HIGH = "intervalEndDate";
    public static final String CONFIG_DISABLE_SUPERVISOR_CACHE = "disableSupervisorCache";
    public static final String CONFIG_INCLUDE_TERMINATED = "includeTerminatedEmployees";
    
    public static final String CONFIG_WITHDRAWN_RECORDS = "noWithdrawnRecords";
    public static final String CONFIG_INACTIVE_RECORDS = "noInactiveRecords";
    public static final String CONFIG_RETIRED_RECORDS = "noRetiredRecords";

    /**
     * Keys for partitioning settings. getIteratorPartitions in this class adds no partitioning
     * logic of its own: it forwards suggestedPartitionCount and the options map unchanged.
     */
    public static final String CONFIG_MAX_NO_OF_USERS_PER_PARTITION = "maxCountOfUsersPerPartition";
    public static final String CONFIG_PARTITION_EMPLOYEES = "EmployeesPartition";

    // Additional search fields
    public static final String CONFIG_SEARCH_ADDITIONAL_FIELD = "searchAdditionalField";
    /**
     * Like CONFIG_SEARCH_FIELD and CONFIG_SEARCH_STRINGS above, these give a field and its
     * strings, under separate keys of their own.
     */
    public static final String CONFIG_SEARCH_ADDITIONAL_STRINGS = "searchAdditionalStrings";
    
	/**
	 * getDefaultAttributes declares an attribute under this same key, with
	 * CONFIG_OFFSET_DEFAULT_VALUE, the text 30, as its preset value.
	 */
	public static final String CONFIG_INACTIVE_OFFSET = "terminationOffset";
	public static final String CONFIG_INACTIVE_AGGREGATION_END_DATE = "acctAggregationEnd";
	public static final String CONFIG_SKIP_TERMINATED_EMPLOYEES_IN_DELTA = "skipTerminatedEmployeesInDelta";

	 // JSON fragments

    public static final String JSON_ACTIONS_HEADER = "Actions" ;
    /**
     * Each value fragment starts with the quote that closes the previous value, so the fragments
     * join in a fixed order. For code A and name B, JSON_ACTION_TYPE + A + JSON_ACTION_TYPE_NAME +
     * B + JSON_ELEMENT_SEPARATOR gives { "ActionTypeCode" : "A", "ActionTypeName": "B" } , and the
     * reason, date and employee fragments slot in the same way, between the name and the
     * separator.
     */
    public static final String JSON_ACTION_TYPE = "{ \"ActionTypeCode\" : \"" ; 
    public static final String JSON_ACTION_TYPE_NAME= "\", \"ActionTypeName\": \"" ;
    public static final String JSON_ACTION_REASON = "\", \"ReasonCode\" : \"" ; 
    public static final String JSON_ACTION_REASON_NAME= "\", \"ReasonTypeText\": \"" ;
    public static final String JSON_ACTION_START_DATE = "\", \"ActionStartDate\" : \"" ; 
    public static final String JSON_ACTION_END_DATE = "\", \"ActionEndDate\" : \"" ;
    public static final String JSON_ACTION_EMPLOYEE_NUMBER = "\", \"EmployeeNumber\" : \"" ; 
    public static final String JSON_START_TAG = " { \"" ; 
 
    /**
     * JSON_END_TAG closes an array and then an object. JSON_ARRAY_END_TAG closes an array and adds
     * a comma. JSON_ELEMENT_SEPARATOR closes a string value and an object and then adds a comma.
     * The fragments ending in a comma need another element after them, or the assembled text is
     * not valid JSON.
     */
    public static final String JSON_END_TAG = " ] } " ;
    public static final String JSON_ARRAY_END_TAG = " ] , " ; 
    public static final String JSON_ELEMENT_SEPARATOR = "\" } ," ; 
    public static final String COMMA = "," ;
    /**
     * JSON_ACTIONS_HEADER and JSON_LASTNAME_HEADER hold only a bare name. This header already
     * carries its quotes, the colon and the opening bracket of its array.
     */
    public static final String JSON_SUPERVISOR_HEADER = " \"SupervisorChanges\" : [" ;
    public static final String JSON_LASTNAME_HEADER= "LastNameChanges" ;
    /**
     * Together with the two separators below, this builds one dated entry. For date d, key k and
     * value v, JSON_EFFECTIVE_DATE + d + JSON_ATTRIBUTE_SEPARATOR + k + JSON_SEPARATOR + v gives {
     * "EffectiveDate" : "d" , "k" :"v, so the closing quote and brace must still follow, for
     * example from JSON_ELEMENT_SEPARATOR.
     */
    public static final String JSON_EFFECTIVE_DATE= "{ \"EffectiveDate\" : \"";
    public static final String JSON_ATTRIBUTE_SEPARATOR= "\" , \"" ;
    public static final String JSON_SEPARATOR= "\" :\"";
    public static final String SINGLE_QUOTE= "'" ;
    /**
     * getDefaultAttributes also declares this key, with CONFIG_OFFSET_DEFAULT_VALUE as its preset.
     * The offset values below are strings, not numbers, so they must be parsed before any
     * arithmetic. The value named for including everything is -1.
     */
    public static final String CONFIG_FUTURE_OFFSET = "futureOffset";
    public static final String CONFIG_GENERIC_INCLUDE_ALL_OFFSET_VALUE = "-1";
    public static final String CONFIG_UPGRADE_INCLUDE_OFFSET_DEFAULT_VALUE = "120";
    /**
     * Holds Java null, not text. It differs from NULL_CHARACTER below, which is the four-letter
     * string Null, so an equals test against one never matches the other.
     */
    public static final String ATTR_NULL_VALUE = null;
    public static final String NULL_CHARACTER= "Null";   
    public static final String CONFIG_GENERIC_OFFSET_DEFAULT_VALUE = "0";
    public static final String CONFIG_OFFSET_DEFAULT_VALUE = "30";
    public static final String CONFIG_SEARCH_CUSTOM_DATE = "searchCustomDate";
    public static final String CONFIG_ACTION_TYPE = "Infotype0000" ;
    public static final String CONFIG_ACTION_TYPE_JSON = "Infotype0000JSON" ;
    public static final String CONFIG_IS_DELTA = "deltaAggregation"; 
    
    // These attribute values will have a one:one 
    // correspondence to the fields that will be requested 
    public static final String ATTR_ACADEMICGRADE = "ACADEMICGRADE";
    public static final String ATTR_ADDRESSTYPE = "ADDRESSTYPE";
    public static final String ATTR_ADMINGROUP = "ADMINGROUP";
    public static final String ATTR_ARISTROCRATICTITLE = "ARISTROCRATICTITLE";
    public static final String ATTR_BIRTHPLACE  = "BIRTHPLACE";
    public static final String ATTR_BUS_AREA = "BUS_AREA";
    public static final String ATTR_CH_ON = "CH_ON";
    public static final String ATTR_CITY = "CITY";
    public static final String ATTR_CNFRM_FLAG = "CNFRM_FLAG";
    public static final String ATTR_COMP_CODE = "COMP_CODE";
    public static final String ATTR_CONAME = "CONAME";
    public static final String ATTR_CONTRACT = "CONTRACT";
    public static final String ATTR_COSTCENTER = "COSTCENTER";
    public static final String ATTR_COUNTRY = "COUNTRY";
    public static final String ATTR_COUNTRYOFBIRTH = "COUNTRYOFBIRTH";
    public static final String ATTR_CO_AREA = "CO_AREA";
    public static final String ATTR_DATEOFBIRTH = "DATEOFBIRTH";
    public static final String ATTR_DISTRICT = "DISTRICT";
    public static final String ATTR_EGROUP = "EGROUP";
    /**
     * The value is E-mail, with a hyphen and mixed case, not the upper-case form of the constant's
     * name.
     */
    public static final String ATTR_EMAIL = "E-mail";
    public static final String ATTR_EMPLOYEENO = "EMPLOYEENO";
    public static final String ATTR_ESUBGROUP = "ESUBGROUP";
    public static final String ATTR_FIRSTNAME = "FIRSTNAME";
    public static final String ATTR_FKBER = "FKBER";
    public static final String ATTR_FLAG1 = "FLAG1";
    public static final String ATTR_FLAG2 = "FLAG2";
    public static final String ATTR_FLAG3 = "FLAG3";
    public static final String ATTR_FLAG4 = "FLAG4";
    public static final String ATTR_FORMOFADDRESS = "FORMOFADDRESS";
    public static final String ATTR_FULLNAME = "FULLNAME";
    public static final String ATTR_FUND = "FUND";
    public static final String ATTR_FUNDS_CTR = "FUNDS_CTR";
    public static final String ATTR_GENDER = "GENDER";
    public static final String ATTR_GRANT_NBR = "GRANT_NBR";
    public static final String ATTR_HIST_FLAG = "HIST_FLAG";
    public static final String ATTR_IDNUMBER = "IDNUMBER";
    public static final String ATTR_INFOTYPE = "INFOTYPE";
    public static final String ATTR_INITIALS = "INITIALS";
    public static final String ATTR_JOB = "JOB";
    public static final String ATTR_JOBTXT  = "JOBTXT";
    public static final String ATTR_KNOWNAS = "KNOWNAS";
    public static final String ATTR_LANGUAGE = "LANGUAGE";
    public static final String ATTR_LANGUAGE_ISO = "LANGUAGE_ISO";
    public static final String ATTR_LASTNAME = "LASTNAME";
    public static final String ATTR_LEG_PERSON = "LEG_PERSON";
    public static final String ATTR_LOCKINDIC = "LOCKINDIC";
    public static final String ATTR_MARITALSTATUS = "MARITALSTATUS";
    public static final String ATTR_MARITALSTATUSSINCE = "MARITALSTATUSSINCE";
    public static final String ATTR_MIDDLENAME = "MIDDLENAME";
    public static final String ATTR_NAME = "NAME";
    public static final String ATTR_NAMEATBIRTH = "NAMEATBIRTH";
    public static final String ATTR_NAMEOFADDRESSTYPE = "NAMEOFADDRESSTYPE";
    public static final String ATTR_NAMEOFCOUNTRY = "NAMEOFCOUNTRY";
    public static final String ATTR_NAMEOFCOUNTRYOFBIRTH = "NAMEOFCOUNTRYOFBIRTH";
    public static final String ATTR_NAMEOFFORMOFADDRESS = "NAMEOFFORMOFADDRESS";
    public static final String ATTR_NAMEOFGENDER = "NAMEOFGENDER";
    public static final String ATTR_NAMEOFLANGUAGE = "NAMEOFLANGUAGE";
    public static final String ATTR_NAMEOFMARITALSTATUS = "NAMEOFMARITALSTATUS";
    public static final String ATTR_NAMEOFNATIONALITY = "NAMEOFNATIONALITY";
    public static final String ATTR_NAMEOFRELIGION = "NAMEOFRELIGION";
    public static final String ATTR_NAMEOFSECONDNATIONALITY = "NAMEOFSECONDNATIONALITY";
    public static final String ATTR_NAMEOFSTATE = "NAMEOFSTATE";
    public static final String ATTR_NAMEOFSTATEOFBIRTH = "NAMEOFSTATEOFBIRTH";
    public static final String ATTR_NAMEOFTHIRDNATIONALITY = "NAMEOFTHIRDNATIONALITY";
    public static final String ATTR_NAME_FORMAT_INDICATOR = "NAME_FORMAT_INDICATOR";
    public static final String ATTR_NATIONALITY = "NATIONALITY";
    public static final String ATTR_NUMBEROFCHILDREN = "NUMBEROFCHILDREN";
    public static final String ATTR_OBJECTID = "OBJECTID";
    public static final String ATTR_OBJECTTYPE = "OBJECTTYPE";
    public static final String ATTR_ORGTXT = "ORGTXT";
    public static final String ATTR_ORG_KEY = "ORG_KEY";
    public static final String ATTR_ORG_UNIT = "ORG_UNIT";
    public static final String ATTR_PAYAREA = "PAYAREA";
	public static final String ATTR_PAYR_ADMIN = "PAYR_ADMIN";
    public static final String ATTR_PERNO = "PERNO";
	public static final String ATTR_PERS_ADMIN = "PERS_ADMIN";
	public static final String ATTR_PERS_AREA = "PERS_AREA";
    public static final String ATTR_POSITION = "POSITION";
    public static final String ATTR_POSTALCODECITY = "POSTALCODECITY";
    public static final String ATTR_POSTXT = "POSTXT";
	public static final String ATTR_P_SUBAREA = "P_SUBAREA";
    public static final String ATTR_REASON = "REASON";
    public static final String ATTR_RECORDNR = "RECORDNR";
    public static final String ATTR_REF_FLAG = "REF_FLAG";
    public static final String ATTR_RELIGION = "RELIGION";
    public static final String ATTR_RESERVED1 = "RESERVED1";
    public static final String ATTR_RESERVED2 = "RESERVED2";
    public static final String ATTR_SCNDADDRESSLINE = "SCNDADDRESSLINE";
    public static final String ATTR_SCREENCTRL = "SCREENCTRL";
    public static final String ATTR_SECONDACADGRADE = "SECONDACADGRADE";
    public static final String ATTR_SECONDNAME = "SECONDNAME";
    public static final String ATTR_SECONDNAMEPREFIX = "SECONDNAMEPREFIX";
    public static final String ATTR_SECONDNATIONALITY = "SECONDNATIONALITY";
    public static final String ATTR_SEQNO = "SEQNO";
    public static final String ATTR_SORT_NAME = "SORT_NAME";
    public static final String ATTR_STATE = "STATE";
    
    /**
     * ATTR_EFFECTIVE_DATES is grouped here with the three STAT2 attributes, and all four are
     * mapped to labels in buildNativeToDisplay.
     */
    public static final String ATTR_STAT2_CURRENT = "STAT2_CURRENT";
	public static final String ATTR_STAT2_NEXT = "STAT2_NEXT";
	public static final String ATTR_STAT2_NEXT_START_DATE = "STAT2_NEXT_START_DATE";
	public static final String ATTR_EFFECTIVE_DATES = "EFFECTIVE_DATES";
    
    public static final String ATTR_STATEOFBIRTH = "STATEOFBIRTH";
    public static final String ATTR_STREETANDHOUSENO = "STREETANDHOUSENO";
    public static final String ATTR_SUBTYPE = "SUBTYPE";
	public static final String ATTR_SUPERVISOR = "SUPERVISOR";
	public static final String ATTR_SURNAMEPREFIX = "SURNAMEPREFIX";
	/**
	 * Both values are whole phrases with spaces and parentheses, not codes. They are still plain
	 * map keys and must match character for character.
	 */
	public static final String ATTR_SYSTEM_USER_NAME = "System user name (SY-UNAME)";
	public static final String ATTR_TELEPHONENUMBER = "First telephone number at work";
	public static final String ATTR_TEXTFLAG = "TEXTFLAG";
    public static final String ATTR_THIRDNATIONALITY = "THIRDNATIONALITY";
    public static final String ATTR_TIME_ADMIN = "TIME_ADMIN";
	public static final String ATTR_VALIDBEGIN = "VALIDBEGIN";
    public static final String ATTR_VALIDEND = "VALIDEND";
    public static final String ATTR_COMPNAME = "COMP_NAME";
	public static final String ATTR_PERSON_EXTERNAL_ID = "PERSON_EXTERNAL_ID";

    
    /**
     * Each CONFIG_ key in this group has a DEFAULT_ constant below with a matching name, such as
     * CONFIG_BACKUP_DAYS with DEFAULT_BKK_DAYS and CONFIG_VARIANT with DEFAULT_VARIANT.
     */
    public static final String CONFIG_BACKUP_DAYS = "backupDays";

    public static final String CONFIG_VARIANT = "variant";
    public static final String CONFIG_RECEIVER_PORT = "receiverPort";
    public static final String CONFIG_RECEIVER_PARTNER_NUMBER = "partnerType";
    
    public static final String CONFIG_DO_LOG = "bapidolog";
    public static final String CONFIG_SLEEP_SECONDS = "sleep_seconds";
    public static final String CONFIG_LOGICAL_FILE = "logical_file";
    
    
    /**
     * Defaults are strings even where they look numeric, such as DEFAULT_BKK_DAYS with 10 and
     * DEFAULT_SLEEP_SECONDS with 1. DEFAULT_DO_LOG is the single letter N, not a boolean.
     */
    public static final String DEFAULT_BKK_DAYS = "10";
    public static final String DEFAULT_VARIANT = "IIQ_HR";
    public static final String DEFAULT_RECEIVER_PORT = "IIQ_HR";
    public static final String DEFAULT_PARTNER_NUMBER = "IIQ_LGSYS";
    public static final String DEFAULT_DO_LOG = "N";
    public static final String DEFAULT_SLEEP_SECONDS = "1";
    public static final String DEFAULT_LOGICAL_FILE = "/SAILPOIN/LOGICAL_FILE";
    
    /**
     * These upper-case names are distinct from the lower-case CONFIG_ keys above.
     * CONST_LOGICAL_FILE and CONFIG_LOGICAL_FILE differ only by case, so swapping them looks up a
     * different string.
     */
    public static final String CONST_LOGICAL_FILE = "LOGICAL_FILE";
    public static final String CONST_DAYS_FOR_BACKUP = "DAYS_FOR_BACKUP";

    public static final String CONST_VARIANT = "VARIANT";
    public static final String CONST_P_RCVPOR = "P_RCVPOR";
    public static final String CONST_P_RCVPRN = "P_RCVPRN";
    public static final String CONST_DO_LOG = "DO_LOG";
    public static final String CONST_SLEEP_SECONDS = "SLEEP_SECONDS";
    
    public static final String CONST_EMPLOYEES = "EMPLOYEES";
    public static final String CONST_FILES_TO_BCK = "FILES_TO_BCK";
    public static final String CONST_FILE = "FILE";
    
    /**
     * SAP field names, used exactly as written. CONST_BEGDA and ACTION_START_DATE both hold BEGDA,
     * and CONST_ENDDA and ACTION_END_DATE both hold ENDDA, so changing one of a pair without the
     * other makes them disagree.
     */
    public static final String CONST_PERNR = "PERNR";
    public static final String CONST_VORNA = "VORNA";
    public static final String CONST_MIDNM = "MIDNM";
    public static final String CONST_TITEL = "TITEL";
    public static final String CONST_NATIO = "NATIO";
    public static final String CONST_SPRSL = "SPRSL";
    public static final String CONST_PERID = "PERID";
    public static final String CONST_GBLND = "GBLND";
    public static final String CONST_GBDEP = "GBDEP";
    public static final String CONST_GBORT = "GBORT";
    public static final String CONST_BEGDA = "BEGDA";
    public static final String CONST_ENDDA = "ENDDA";
    public static final String CONST_NAME2 = "NAME2";
    /**
     * ATTR_DATE and DATE in the function group below both hold the text DATE.
     */
    public static final String ATTR_SEARCH_DATE = "SEARCH_DATE";
    public static final String ATTR_DATE = "DATE";
	public static final String ADD_DATE = "+";
	public static final String ATT_START_OBJECT = "startObject" ;
	public static final String ATT_END_OBJECT = "endObject" ;
	public static final String MINUS_DATE = "-";

    public static final String USER_ACTIONS_INFO_TABLE = "PA0000";
    /**
     * Keys for five switches, one for each data group named in its key: organisation, address,
     * personal, communication and company data.
     */
    public static final String DISABLE_ORG_DATA = "disableOrgData" ;
	public static final String DISABLE_ADDRS_DATA = "disableAddressData" ;
	public static final String DISABLE_PERS_DATA = "disablePersonalData" ;
	public static final String DISABLE_COMM_DATA = "disableCommData" ;
	public static final String DISABLE_CMPNY_DATA = "disableCompanyData" ;
    /**
     * Date text in yyyy-MM-dd layout. NO_DATE further down uses the same layout, but with a zero
     * in every digit, so it is not a real calendar date.
     */
    public static final String FUTURE_DATE = "9999-12-31";
   
	// Table/field values used against the BAPIs 
    public static final String BAPI_EMPLOYEE_GETDATA = "BAPI_EMPLOYEE_GETDATA";
    /**
     * Parameter and table names are plain strings that must match the remote names exactly.
     * EMPLOYEE_ID and EMPLOYEENUMBER are different texts, so neither can replace the other.
     */
    public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
    public static final String DATE = "DATE";
    public static final String RETURN = "RETURN";
    public static final String ORG_ASSIGNMENT = "ORG_ASSIGNMENT";
        
    public static final String BAPI_ADDRESSEMPGETDETAILEDLIST = "BAPI_ADDRESSEMPGETDETAILEDLIST";
    public static final String EMPLOYEENUMBER = "EMPLOYEENUMBER";
    public static final String TIMEINTERVALLOW = "TIMEINTERVALLOW";
    
    public static final String ADDRESS = "ADDRESS";
    public static final String PERSONALDATAKEY = "PERSONALDATAKEY";
    public static final String VALIDITYBEGIN = "VALIDITYBEGIN";
    public static final String VALIDITYEND = "VALIDITYEND";
	public static final String NO_DATE = "0000-00-00" ;
    
    public static final String GBDAT = "GBDAT";
    public static final String TIMEINTERVALHIGH = "TIMEINTERVALHIGH";
    public static final String NAMEOFCOMMTYPE = "NAMEOFCOMMTYPE";
    public static final String COMMUNICATION = "COMMUNICATION";
    public static final String ID = "ID";
    
    public static final String BAPI_PERSDATA_GETLIST = "BAPI_PERSDATA_GETLIST";
    public static final String BAPI_PERSDATA_GETDETAIL = "BAPI_PERSDATA_GETDETAIL";
    public static final String BAPI_EMPLCOMM_GETDETAILEDLIST = "BAPI_EMPLCOMM_GETDETAILEDLIST";
    public static final String BAPI_COMPANYCODE_GETDETAIL = "BAPI_COMPANYCODE_GETDETAIL";
	/**
	 * Error codes are kept as text, so the leading zeros in 009 stay part of the value.
	 */
	public static final String ALLOW_ERROR_009 = "009";
	public static final String ERROR_PG251 = "PG251" ;
	public static final String ERROR_PG252 = "PG252" ;

    
    /**
     * The STAT2 values are the single-digit strings 0 to 3, not ints, so they compare with equals
     * against text. STAT2_ACTIVE and STAT2_INACTIVE hold words, not these digits.
     */
    public static final String STAT2 = "STAT2";
    public static final String STAT2_VAL3 = "3";
    public static final String STAT2_VAL1 = "1";
    public static final String STAT2_VAL2 = "2";
    public static final String STAT2_VAL0 = "0";
    /**
     * A ready-made condition whose value sits in single quotes, the character held by
     * SINGLE_QUOTE. It is a plain string and is used as written.
     */
    public static final String FILTER_PERSON= "SCLAS = 'P'";
    public static final String STAT2_ACTIVE = "Active";    	
	public static final String STAT2_INACTIVE = "Inactive" ;
    
    public static final String ACTION_START_DATE = "BEGDA" ;
    public static final String ACTION_END_DATE = "ENDDA" ;

    /**
     * The only int constant in the class; every other constant is a String.
     */
    public static final int LENGHT_TWO = 2;
	public static final String FUTURE = "FUTURE" ; 
    
	// SAP field names

	public static final String LAST_NAME = "NACHN" ;
	/**
	 * Native field names sit behind descriptive constant names, and some of these share a name
	 * with an ATTR_ constant above but hold different text. For example, ORG_UNIT holds ORGEH
	 * while ATTR_ORG_UNIT holds ORG_UNIT, so the two must not stand in for each other.
	 */
	public static final String DESCRIPTION = "STEXT" ;
	public static final String ORG_UNIT = "ORGEH" ;
	public static final String RELATED_OBJECT_ID = "SOBID" ;
	public static final String ORG_KEY = "VDSK1" ;
	public static final String PAY_AREA = "ABKRS" ;
	public static final String PAYROLE_ADMIN = "SACHA" ;
	public static final String PERS_ADMIN = "SACHP" ;
	public static final String PERS_AREA = "WERKS" ;
	public static final String POSTION = "PLANS" ;
	public static final String BUSINESS_AREA = "GSBER" ;
	public static final String COMP_CODE = "BUKRS" ;
	public static final String COST_CENTER = "KOSTL" ;
	public static final String E_GROUP = "PERSG" ;
	public static final String SUB_E_GROUP = "PERSK" ;
	public static final String JOB = "STELL" ;
	public static final String LEG_PERSON = "JUPER" ;
	public static final String ENAME = "ENAME" ;
	public static final String P_SUBA_AREA = "BTRTL" ;
	public static final String CONTRACT = "ANSVH" ;
	public static final String TIME_ADMIN = "SACHZ" ;
	public static final String CHANGED_BY = "UNAME" ;
	public static final String ADMIN_GROUP = "SBMOD" ;
	public static final String CONTL_AREA = "KOKRS" ;
	public static final String COMPANYCODE_ID = "COMPANYCODEID";
    public static final String COMPANYCODE_DETAIL = "COMPANYCODE_DETAIL";
    /**
     * Holds the same text, COMP_NAME, as ATTR_COMPNAME, although the two constant names differ by
     * an underscore.
     */
    public static final String COMP_NAME = "COMP_NAME";

	public static final String PA0709_HR_DATA_TABLE = "PA0709" ;

	// Error handling for the JCO exception 
	public static final String JCO_EXCEPTION_PHRASE = "java.lang.ClassNotFoundException: com.sap.conn.jco.JCoException";

	//SUBTYPE values 
	public static final String SUBTYPE_EMAIL = "0010" ; 
	/**
	 * Subtype codes are four-character strings, so their leading zeros are kept.
	 */
	public static final String SUBTYPE_PHONE = "0020" ; 
	public static final String SUBTYPE_SY_USERNAME = "0001" ; 
    /**
     * Passes the application to the base class and records the internal connector's class name.
     * This constructor does not resolve the internal connector; that happens on every delegated
     * call through getRealConnector.
     */
    public SAPHRConnector(Application app) {
        super(app);

        CONNECTOR_INTERNAL = "branobex.connector.SAPHRInternalConnector";
    }
    
    /**
     * Returns the connector type name.
     */
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }
    
    /**
     * Helper method that simply builds a list of default connector
     * attributes.
     * @return 
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
		// Builds a new list on each call, with fields in the order they are added. Entries built
		// with five arguments end with a preset string, such as 001 for clientNumber, 00 for
		// systemID and EN for clientLanguage.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "SAP Server", true));
		config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "SAP Administrator", false));
		// The password is the only entry declared with TYPE_SECRET; every other entry uses
		// TYPE_STRING.
		config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Password for SAP Administrator", false));
		config.add(new AttributeDefinition("clientNumber", AttributeDefinition.TYPE_STRING, "Client Number", true, 
                                                                                    "001"));
		config.add(new AttributeDefinition("systemID", AttributeDefinition.TYPE_STRING, "System Number", 
                                                        true, "00"));
		config.add(new AttributeDefinition("clientLanguage", AttributeDefinition.TYPE_STRING, "Client Language", 
                                                        true, "EN"));
		// The router entry uses the three-argument form, so it passes no boolean flag and no
		// preset value.
		config.add(new AttributeDefinition("router", AttributeDefinition.TYPE_STRING, "SAP ROUTER" ));
		// The key is the raw client property name, and its preset is the base class constant
		// SNC_MODE_OFF.
		config.add(new AttributeDefinition("jco.client.snc_mode", AttributeDefinition.TYPE_STRING, "SAP SNC setting is disabled", true,  SAPConnector.SNC_MODE_OFF));
        // Both offset entries share the preset text 30 and pass false where the connection entries
        // above pass true.
        config.add(new AttributeDefinition(CONFIG_INACTIVE_OFFSET, AttributeDefinition.TYPE_STRING, "Inactive Employees Days Offset", false, CONFIG_OFFSET_DEFAULT_VALUE));
		config.add(new AttributeDefinition(CONFIG_FUTURE_OFFSET, AttributeDefinition.TYPE_STRING, "Offset for future data", false, CONFIG_OFFSET_DEFAULT_VALUE));
	    return config;
    }

    /**
     * Hands CONNECTOR_INTERNAL to the inherited getRealConnector(String). Any throwable is caught.
     * If its direct cause's text contains JCO_EXCEPTION_PHRASE, which names a
     * ClassNotFoundException for the JCoException class, the method throws an
     * InvalidConfigurationException instead. Everything else is rethrown unchanged, including a
     * JCo failure nested deeper than the first cause.
     */
    private Connector getRealConnector() throws ConnectorException {
      Connector internalConnector = null;

      try{
            internalConnector = getRealConnector(CONNECTOR_INTERNAL);
        }
        catch(Throwable throwable)
        {
			// A missing JCo library on the classpath is reported as a configuration error
			if ( throwable.getCause() != null && 
					throwable.getCause().toString().contains(JCO_EXCEPTION_PHRASE)) {
				InvalidConfigurationException connEx;
				connEx = new InvalidConfigurationException();
    			// The detail shown to the user is the cause's own toString text, which contains
    			// the phrase that matched.
    			String causeOfError = throwable.getCause().toString();
				connEx.setDetailedError(causeOfError);
				// The suggestion is passed as a key string, not as display text.
				connEx.setPossibleSuggestion("test_connection_saphr_jar_files_abscent_in_classpath_suggestion");
				throw connEx;
			}

			else
				throw throwable;

        }
        // Reached only when the lookup returns normally. Every failure leaves through a throw
        // above, so the catch path never hands a null to callers.
        return internalConnector;
    }

    /**
     * Delegate method to the interface for returning a schema object
     * from a native identifier.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity,
                                    Map<String, Object> options)
                             throws SchemaNotDefinedException,
                                    ObjectNotFoundException,
                                    ConnectionFailedException,
                                    ConnectorException 
    {
        // Each delegate calls getRealConnector again, so the internal connector is resolved on
        // every call. A JCo classpath problem therefore surfaces as InvalidConfigurationException
        // from any delegate, not only from the first one called.
        return getRealConnector().getObject(objectType, identity, options);
    }

    /**
     * Delegate method to the interface for returning an iterator
     * over the objects of the given type.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
                                                            Filter filter,
                                                            Map<String,Object>
                                                                options) 
                                                 throws ConnectorException 
    {
        // The filter and options are forwarded untouched, and this class applies no filtering of
        // its own.
        return getRealConnector().iterateObjects(objectType, filter, options);
    }

    /**
     * Delegate method for iterating the objects of a partition.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
    												throws ConnectorException 
    {
	    // Both partition methods resolve the internal connector separately, so no state passes
	    // between them through this class.
	    return getRealConnector().iterateObjects(partition);
    }

    /**
     * Delegate method to the interface for returning the
     * iterator partitions.
     */
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, 
                                                 Filter filter, Map<String,Object> ops) 
                                                 throws ConnectorException
    {
        // The suggested partition count, filter and options reach the internal connector as given,
        // and its list is returned unchanged.
        return getRealConnector().getIteratorPartitions(objectType, 
                                                        suggestedPartitionCount, 
                                                        filter, 
                                                        ops);
    }
    
    /**
     * Return a Schema object for this connector.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
    	// Builds one account schema named User. Its identity and display attributes are the
    	// mapper's display names for ATTR_EMPLOYEENO and ATTR_NAME, not the native names.
    	List<Schema> schemaList = new ArrayList<Schema>();
    	Schema userSchema = new Schema(Schema.TYPE_ACCOUNT , "User");
    	userSchema.setIdentityAttribute(ATTRIBUTE_MAPPER.getDisplayName(ATTR_EMPLOYEENO));
    	userSchema.setDisplayAttribute(ATTRIBUTE_MAPPER.getDisplayName(ATTR_NAME));

    	// Attributes are added in the order getDisplayNames returns them, and each one is typed
    	// TYPE_STRING. An entry such as ATTR_NUMBEROFCHILDREN, if listed, is therefore still a
    	// string attribute.
    	List<String> displayNames = ATTRIBUTE_MAPPER.getDisplayNames();
    	Iterator<String> nameIterator = displayNames.iterator();
    	while(nameIterator.hasNext()) {
		String name = nameIterator.next();
		userSchema.addAttributeDefinition(name, AttributeDefinition.TYPE_STRING);
    	}
    	schemaList.add(userSchema);
    	return schemaList;
    }
    
    // Delegates the connection test to the internal connector
    @Override
    public void testConfiguration() throws ConnectionFailedException , ConnectorException {
    	// Like the data calls, the test first resolves the internal connector. If the JCo class is
    	// missing, the error is raised by getRealConnector before testConfiguration runs.
    	getRealConnector().testConfiguration();
    }

    // Delegates provisioning to the internal connector
    @Override
    public ProvisioningResult provision(ProvisioningPlan aPlan) 
    										throws ConnectorException, GeneralException 
    { 
    	// The plan is forwarded as is, and the internal connector's result comes back unchanged;
    	// this class holds no provisioning logic.
    	return getRealConnector().provision(aPlan);
    }

}
