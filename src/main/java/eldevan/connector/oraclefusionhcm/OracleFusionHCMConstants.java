/*
 * Holds the fixed strings, numbers, maps and lists that the connector's other classes share for
 * talking to the HCM REST, SCIM and atom-feed endpoints. These cover endpoint paths, configuration
 * key names, account schema attribute names, query filter templates and JSONPath expressions. No
 * method is declared: every member is a static final field set when the class loads, and the map
 * and list fields are filled by instance-initializer blocks of anonymous subclasses. Many query
 * strings hold literal marker words such as workerTypeValue, startDate, endDate and
 * effectiveDateValue where real values belong. Several constants repeat the same value under two
 * names.
 */
package eldevan.connector.oraclefusionhcm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Members are mostly protected, so only same-package classes and subclasses see them; the four
 * public ones (the two provisioning operation names, the SCIM URI length limit and the
 * development-mode key) are reachable from any package.
 */
public class OracleFusionHCMConstants {


    //Connection Endpoint path
    protected static final String ENDPOINT_PREFIX_PATH = "/hcmRestApi/resources/latest/emps?expand=assignments";
    /**
     * The fields parameter lists child collections as path:* to request all their attributes,
     * separated by semicolons, then ends with comma-separated top-level attributes; dotted paths
     * such as workRelationships.assignments.managers reach three levels down. The string already
     * contains a question mark, as does ENDPOINT_PREFIX_PATH, so any further query parameter has
     * to be joined with an ampersand.
     */
    protected static final String WORKERS_ENDPOINT_PREFIX_PATH = "/hcmRestApi/resources/latest/workers?fields=names:*;workRelationships:*;"
            + "workRelationships.assignments:*;workRelationships.assignments.managers:*;emails:*;addresses:*;phones:*;"
            + "nationalIdentifiers:*;PersonId,PersonNumber,RegionOfBirth";
    /**
     * A single requested field with onlyData=true and limit=1 keeps the probe response to one
     * minimal row.
     */
    protected static final String TEST_CONNECTION_CONTEXT_URL = "/hcmRestApi/resources/latest/emps?fields=DisplayName&onlyData=true&limit=1";
    /**
     * Same value as TEST_CONNECTION_CONTEXT_URL, so the two names are interchangeable.
     */
    protected static final String TEST_CONNECTION_EMPS_CONTEXT_URL = "/hcmRestApi/resources/latest/emps?fields=DisplayName&onlyData=true&limit=1";
    /**
     * Workers-resource counterpart of the emps probe, asking only for PersonId.
     */
    protected static final String TEST_CONNECTION_WORKERS_CONTEXT_URL = "/hcmRestApi/resources/latest/workers?fields=PersonId&onlyData=true&limit=1";

    //ROOT Path
    protected static final String ROOT_PATH_ITEM = "items";
    /**
     * Spelled like the list key of a SCIM 2.0 list response, alongside ROOT_PATH_ITEM for the REST
     * collections.
     */
    protected static final String ROOT_PATH_RESOURCES = "Resources";
    /**
     * A dotted path: the entries array sits inside a feed object rather than at the top level.
     */
    protected static final String ROOT_PATH_DELTA = "feed.entries";

    //Attributes
    protected static final String ATTR_URL =  "url";
    protected static final String ATTR_CUSTOM_TIMEOUT = "customTimeOut";
    protected static final String ATTR_PAGE_SIZE =  "pageSize";
    protected static final String ATTR_EFFECTIVE_DATE_OFFSET = "effectiveDateOffset";
    protected static final String ATTR_PAST_TERMINATION_OFFSET =  "pastTerminationOffset";
    protected static final String ATTR_ROOT_PATH = "rootPath";
    /**
     * Several of these key values differ from their constant names, for example
     * aggregatedTerminatedWorkers here, so a key stored elsewhere has to match the value, not the
     * Java name.
     */
    protected static final String ATTR_AGGREGATE_PAST_TERMINATED_WORKER = "aggregatedTerminatedWorkers";
    protected static final String USE_WORKERS_API = "useWorkersApi";
    protected static final String  ATTR_ATTRIBUTE_MAPPINGS = "attributeMappings";
    protected static final String ATTR_SUCCESS_CODES = "successCodes";
    protected static final String ATTR_POSSIBLE_HTTP_ERROR_CODES = "possibleHttpErrorCodes";
    protected static final String ATTR_POSSIBLE_HTTP_ERROR_MESSAGES = "possibleHttpErrorMessages";
    /**
     * Same value as ACCOUNT_SCHEMA_ATTRIBUTES_NAMES further down, so either constant names the
     * same key.
     */
    protected static final String ATTR_ACCOUNT_SCHEMA_ATTRIBUTES_NAMES =  "accountSchemaAttributeNames";

    //Default Constants
    protected static final String QUESTION_SYMBOL = "?";
    /**
     * Most of these single tokens are repeated with identical values by the QUERY_ constants
     * further down; ONLY_DATA differs from QUERY_ONLY_DATA, which carries a leading ampersand and
     * =true.
     */
    protected static final String AND_SYMBOL = "&";
    protected static final String EQUAL_SYMBOL = "=";
    protected static final String LIMIT = "limit";
    protected static final String OFFSET =  "offset";
    protected static final String HAS_MORE = "hasMore";
    protected static final String EXPAND = "expand";
    protected static final String ASSIGNMENT = "assignments";
    protected static final String TRUE = "true";
    protected static final String ONLY_DATA =  "onlyData";
    protected static final String INCOMPLETE = "incomplete";
    /**
     * Filter conditions are separated by a semicolon, and currentDate is written as a literal word
     * in the text.
     */
    protected static final String ACTIVE_WORKER_QUERY = "WorkerType='C' or 'E' or 'P' or 'N';TerminationDate is null or > currentDate";
    /**
     * startDate and endDate are literal words here, and both bounds are strict, unlike
     * QUERY_STRING_PAST_TERMINATED_WORKER, which uses <= for endDate.
     */
    protected static final String PAST_TERMINATED_WORKER_QUERY = "WorkerType='C' or 'E' or 'P' or 'N';TerminationDate > startDate and < endDate";
    /**
     * The pattern gives a four-digit year, two-digit month and two-digit day joined by hyphens;
     * QUERY_DATE_FORMATTER is a separate instance with the same pattern.
     */
    protected static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Its value begins with aggregate, while ATTR_AGGREGATE_PAST_TERMINATED_WORKER's begins with
     * aggregated, so the two keys are spelled differently.
     */
    protected static final String ATTR_AGGREGATE_PENDING_NON_WORKER = "aggregatePendingAndNonWorkers";
    protected static final int DEFAULT_PAST_OFFSET = 60;
    protected static final int DEFAULT_PAGE_SIZE = 499;

    //Schema Attributes
    protected static final String ACCOUNT_SCHEMA_ATTRIBUTES_NAMES = "accountSchemaAttributeNames";
    protected static final String OP_EMP_UPDATE_DELTA = "employeeUpdateDelta";
    protected static final String OP_EMP_ASSIGNMENT_DELTA = "employeeAssignmentDelta";
    protected static final String OP_EMP_NEWHIRE_DELTA = "employeeNewHireDelta";
    protected static final String OP_EMP_TERMINATION_DELTA = "employeeTerminationDelta";

    protected static final String LAST_AGGREGATION_DATE = "lastAggregationDate";
    protected static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
    protected static final String CONFIG_PAST_EFFECTIVE_DATE_OFFSET = "pastEffectiveDateOffset";
    /**
     * Hyphenated page-size is a different key from the camel-case pageSize held by ATTR_PAGE_SIZE.
     */
    protected static final String DELTA_PAGE_SIZE = "page-size";
    protected static final String PAGE_SYMBOL = "page";


    //Delta Aggregation Constants
    protected static final String UPDATE_ENDPOINT = "/hcmRestApi/resources/latest/emps?{0}&links=self";
    /**
     * Ends with an ampersand so the next parameter can follow directly; onlyData=false is part of
     * the fixed text.
     */
    protected static final String UPDATE_WORKERS_USERNAME_ENDPOINT = "/hcmRestApi/resources/latest/userAccounts?fields=Username&onlyData=false&";
    /**
     * Like UPDATE_ENDPOINT above, it carries a literal {0} token, but here the token comes last,
     * after the fields list, while UPDATE_ENDPOINT places it before &links=self.
     */
    protected static final String UPDATE_WORKERS_ENDPOINT = "/hcmRestApi/resources/latest/workers?fields=emails:*;phones:*;workersDFF:*&{0}";
    /**
     * Starts with a slash and names the personDFF child, so it reads as a suffix for a resource
     * URL.
     */
    protected static final String UPDATE_CUST_ATTR_ENDPOINT_SUFFIX = "/child/personDFF";
    protected static final String UPDATE_ATTRIBUTES_SELF_LINK =  "updateAttributesSelfLink";
    protected static final String CREATE_ATTRIBUTES_SELF_LINK = "createAttributesSelfLink";
    /**
     * JSONPath taking the href of the first entry in the links array; an object with an empty
     * links array gives no match.
     */
    protected static final String SELF_LINK_PATH = "links[0].href";
    protected static final String UPDATE_ATTRIBUTES_EMAIL_SELF_LINK = "updateAttributesEmailSelfLink";
    /**
     * The filter keeps only emails entries whose EmailType equals W1, then takes each one's first
     * link href, so the result is a list that is empty when no such entry exists and may hold more
     * than one href.
     */
    protected static final String SELF_EMAIL_UPDATE_LINK_PATH = "emails[?(@.EmailType=='W1')].links[0].href";
    /**
     * Same shape as the email path but filtering phones by PhoneType; this and the next two differ
     * only in the type code H1, W1 or WM.
     */
    protected static final String SELF_HOME_TELEPHONE_UPDATE_LINK_PATH = "phones[?(@.PhoneType=='H1')].links[0].href";
    protected static final String SELF_WORK_TELEPHONE_UPDATE_LINK_PATH = "phones[?(@.PhoneType=='W1')].links[0].href";
    protected static final String SELF_WORK_MOBILE_UPDATE_LINK_PATH = "phones[?(@.PhoneType=='WM')].links[0].href";
    /**
     * Reads the first workersDFF entry only, then its first link.
     */
    protected static final String SELF_CUSTOM_ATTRIBUTE_UPDATE_LINK_PATH = "workersDFF[0].links[0].href";
    /**
     * Filters the top-level links by name rather than position, so the emails link is found
     * wherever it sits in the array.
     */
    protected static final String SELF_LINK_CREATE_EMAIL_PATH = "links[?(@.name=='emails')].href";
    protected static final String SELF_LINK_CREATE_PHONE_PATH = "links[?(@.name=='phones')].href";
    protected static final String FUTURE_ACTION_TERMINATION = "TERMINATION";
    protected static final String FUTURE_ACTION_RESIGNATION = "RESIGNATION";
    protected static final String FUTURE_ACTION_HIRE = "HIRE";
    /**
     * Bracket notation with several quoted names picks these 14 properties from every element of
     * assignments, so each assignment comes back as an object with only these keys.
     */
    protected static final String ASSIGNMENTS_MAPPING_VALUE = "assignments[*]['EffectiveStartDate', 'ActionCode', 'ManagerType', 'AssignmentStatus',"
            +
            " 'DepartmentId', 'PositionId', 'EffectiveEndDate', 'ManagerId', 'AssignmentName', 'LocationId'," +
            " 'ActualTerminationDate', 'JobId', 'BusinessUnitId', 'WorkerCategory']";

    /**
     * Selects whole workRelationships elements with no property filter, unlike the emps mapping
     * above.
     */
    protected static final String WORKERS_ASSIGNMENTS_MAPPING_VALUE =  "workRelationships[*]";
    protected static final String PERSON_ID_MAPPING_VALUE = "PersonId";
    /**
     * These three property names are among the 14 picked by ASSIGNMENTS_MAPPING_VALUE.
     */
    protected static final String EFFECTIVE_START_DATE = "EffectiveStartDate";
    protected static final String ACTUAL_TERMINATION_DATE = "ActualTerminationDate";
    protected static final String ACTION_CODE = "ActionCode";

    //Delta Aggregation Endpoints
    protected static final String SCIM_USERS_ENDPOINT = "/hcmRestApi/scim/Users";
    protected static final String USER_ACCOUNTS_ENDPOINT = "/hcmRestApi/resources/latest/userAccounts";
    protected static final String PUBLIC_WORKERS_ENDPOINT = "/hcmRestApi/resources/latest/publicWorkers";

    //Delta Aggregation Query Parameter Place Holder Values
    protected static final String END_DATE = "endDate";
    /**
     * END_DATE and START_DATE hold the same text as the endDate and startDate words inside the
     * query templates.
     */
    protected static final String START_DATE = "startDate";
    protected static final String NON_EFFECTIVE = "nonEffective";

    //Account Schema Attributes
    protected static final String SCHEMA_ATTR_FIRST_NAME =  "FIRST_NAME";
    protected static final String SCHEMA_ATTR_LAST_NAME = "LAST_NAME";
    protected static final String SCHEMA_ATTR_DISPLAY_NAME = "DISPLAY_NAME";
    protected static final String SCHEMA_ATTR_USER_NAME = "USER_NAME";
    protected static final String SCHEMA_ATTR_PERSON_NUMBER = "PERSON_NUMBER";
    protected static final String SCHEMA_ATTR_WORK_EMAIL = "WORK_EMAIL";
    /**
     * WORK_EMAIL is the only entry of EMPLOYEE_EMAIL_ATTR at the end of the class; HOME_EMAIL
     * appears in none of those lists.
     */
    protected static final String SCHEMA_ATTR_HOME_EMAIL = "HOME_EMAIL";
    protected static final String SCHEMA_ATTR_ADDRESS_LINE_1 = "ADDRESS_LINE_1";
    protected static final String SCHEMA_ATTR_ADDRESS_LINE_2 = "ADDRESS_LINE_2";
    protected static final String SCHEMA_ATTR_ADDRESS_LINE_3 = "ADDRESS_LINE_3";
    protected static final String SCHEMA_ATTR_CITY = "CITY";
    protected static final String SCHEMA_ATTR_REGION = "REGION";
    protected static final String SCHEMA_ATTR_COUNTRY = "COUNTRY";
    protected static final String SCHEMA_ATTR_LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
    protected static final String SCHEMA_ATTR_NATIONAL_ID = "NATIONAL_ID";
    protected static final String SCHEMA_ATTR_NATIONAL_ID_TYPE = "NATIONAL_ID_TYPE";
    protected static final String SCHEMA_ATTR_HIRE_DATE = "HIRE_DATE";
    protected static final String SCHEMA_ATTR_TERMINATION_DATE = "TERMINATION_DATE";

    //Account Assignment Attributes
    protected static final String SCHEMA_ATTR_ASSIGNMENT_NAME = "ASSIGNMENT_NAME";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_BUSINESS_UNIT_ID = "ASSIGNMENT_BUSINESS_UNIT_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_JOB_ID = "ASSIGNMENT_JOB_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_POSITION_ID = "ASSIGNMENT_POSITION_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_LOCATION_ID = "ASSIGNMENT_LOCATION_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_DEPARTMENT_ID = "ASSIGNMENT_DEPARTMENT_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_WORKER_CATEGORY= "ASSIGNMENT_WORKER_CATEGORY";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_ACTION_CODE = "ASSIGNMENT_ACTION_CODE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_TERMINATION_DATE = "ASSIGNMENT_TERMINATION_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_STATUS = "ASSIGNMENT_STATUS";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_EFFECTIVE_START_DATE = "ASSIGNMENT_EFFECTIVE_START_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_EFFECTIVE_END_DATE = "ASSIGNMENT_EFFECTIVE_END_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_MANAGER_ID = "ASSIGNMENT_MANAGER_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_MANAGER_TYPE = "ASSIGNMENT_MANAGER_TYPE";
    protected static final String SCHEMA_ATTR_WORKER_TYPE = "WORKER_TYPE";
    protected static final String SCHEMA_ATTR_WORK_TELEPHONE = "WORK_TELEPHONE";
    protected static final String SCHEMA_ATTR_WORK_MOBILE = "WORK_MOBILE";
    protected static final String SCHEMA_ATTR_HOME_TELEPHONE = "HOME_TELEPHONE";
    protected static final String SCHEMA_ATTR_FUTURE_DATE = "FUTURE_DATE";
    protected static final String SCHEMA_ATTR_FUTURE_ACTION = "FUTURE_ACTION";
    /**
     * The workers-API filters below compare AssignmentStatusType against these same three words in
     * quotes.
     */
    protected static final String ASSIGNMENT_STATUS_ACTIVE  = "ACTIVE";
    protected static final String ASSIGNMENT_STATUS_SUSPENDED = "SUSPENDED";
    protected static final String ASSIGNMENT_STATUS_INACTIVE = "INACTIVE";


    /**
     * Values carry a TEMP_ prefix where the constant names say VOLATILE_, so code matching
     * attribute names sees TEMP_ATTR_ASSIGNMENTS, not the Java name.
     */
    protected static final String VOLATILE_SCHEMA_ATTR_ASSIGNMENTS = "TEMP_ATTR_ASSIGNMENTS";
    protected static final String VOLATILE_WORKERS_SCHEMA_ATTR_ASSIGNMENTS = "TEMP_WORKERS_ATTR_ASSIGNMENTS";
    protected static final String VOLATILE_SCHEMA_ATTR_PERSON_ID ="TEMP_PERSON_ID";
    /**
     * The value contains a space.
     */
    protected static final String SCHEMA_ATTR_CONVERSION_CASE = "CONVERSION CASE";
    /**
     * Lower camel case, unlike the upper-case schema names around it.
     */
    protected static final String SCHEMA_ATTR_NEW_HIRE_PLACEHOLDER = "newHire";

    //Schema sub-resources Attributes
    protected static final String SCHEMA_SUB_RES_ATTR_MANAGER_NAME = "Manager_Name";
    protected static final String SCHEMA_SUB_RES_ATTR_JOB_NAME = "Job_Name";
    protected static final String SCHEMA_SUB_RES_ATTR_BUSINESS_UNIT_NAME = "Business_Unit_Name";
    protected static final String SCHEMA_SUB_RES_ATTR_DEPARTMENT_NAME = "Department_Name";

    //QueryParams Values
    protected static final String QUERY_QUESTION_SYMBOL = "?";
    protected static final String QUERY_AND_SYMBOL = "&";
    protected static final String QUERY_EQUAL_SYMBOL = "=";
    protected static final String QUERY_LIMIT = "limit";
    protected static final String QUERY_OFFSET =  "offset";
    protected static final String QUERY_HAS_MORE =  "hasMore";
    protected static final String QUERY_EXPAND = "expand";
    protected static final String QUERY_ASSIGNMENT = "assignments";
    protected static final String QUERY_TRUE =  "true";
    protected static final String QUERY_INCOMPLETE = "incomplete";
    /**
     * The parameter name q; the QUERY_STRING_ templates below are its values, and the aggregation
     * maps pair the two.
     */
    protected static final String QUERY = "q";
    /**
     * A marker word, not a date; the maps below use it as the value of effectiveDate.
     */
    protected static final String QUERY_EFFECTIVE_DATE_VALUE = "effectiveDateValue";
    protected static final String QUERY_WORKER_TYPE_VALUE = "workerTypeValue";
    /**
     * Concatenation gives WorkerType=workerTypeValue;TerminationDate is null or > currentDate, so
     * the text holds the word workerTypeValue where a worker type goes.
     */
    protected static final String QUERY_STRING_ACTIVE_WORKER = "WorkerType="+QUERY_WORKER_TYPE_VALUE+ ";TerminationDate is null or > currentDate";
    /**
     * Lower bound strict, upper bound inclusive (<= endDate).
     */
    protected static final String QUERY_STRING_PAST_TERMINATED_WORKER =  "WorkerType="+QUERY_WORKER_TYPE_VALUE+ ";TerminationDate > startDate and <= endDate";
    /**
     * Both bounds strict; the value ends with a space that is part of the string.
     */
    protected static final String QUERY_STRING_FUTURE_TERMINATED_WORKER = "WorkerType="+QUERY_WORKER_TYPE_VALUE+ ";TerminationDate > startDate and < endDate ";
    /**
     * Same strict window as the terminated filters, but applied to HireDate.
     */
    protected static final String QUERY_STRING_FUTURE_HIRE_WORKER =  "WorkerType="+QUERY_WORKER_TYPE_VALUE+ ";HireDate > startDate and < endDate";
    /**
     * Only the worker-type condition, with no date window.
     */
    protected static final String QUERY_STRING_FUTURE_CONVERTED_ASSIGNMENT = "WorkerType="+QUERY_WORKER_TYPE_VALUE;

    /**
     * Workers-API filters use a different grammar: parenthesised clauses joined by AND or OR on
     * dotted child paths, with the workerTypeValue word in its own parentheses. This one yields
     * ((workerTypeValue) AND (workRelationships.assignments.AssignmentStatusType='INACTIVE') AND
     * (...EffectiveStartDate> startDate AND ...EffectiveStartDate < endDate)), a strict window on
     * the assignment start date.
     */
    protected static final String QUERY_STRING_WORKERS_PAST_TERMINATED_WORKER1 = "(("+QUERY_WORKER_TYPE_VALUE+") AND " +
            "(workRelationships.assignments.AssignmentStatusType='INACTIVE') AND (workRelationships.assignments.EffectiveStartDate> startDate AND " +
            "workRelationships.assignments.EffectiveStartDate < endDate))";
    /**
     * Matches an ACTIVE or SUSPENDED assignment status and has no date words, so no window.
     */
    protected static final String QUERY_STRING_WORKERS_ACTIVE_WORKER = "(("+QUERY_WORKER_TYPE_VALUE+") AND " +
            "((workRelationships.assignments.AssignmentStatusType='ACTIVE') OR (workRelationships.assignments.AssignmentStatusType='SUSPENDED')))";
    /**
     * Window on workRelationships.StartDate, restricted to primary assignments.
     */
    protected static final String QUERY_STRING_WORKERS_FUTURE_HIRE_WORKER = "(("+QUERY_WORKER_TYPE_VALUE+") AND (workRelationships.StartDate > startDate AND " +
            "workRelationships.StartDate < endDate AND workRelationships.assignments.PrimaryAssignmentFlag=true))";
    /**
     * Same INACTIVE status and start-date window as the past-terminated filter, but also
     * restricted to primary assignments.
     */
    protected static final String QUERY_STRING_WORKERS_FUTURE_TERMINATED_WORKER = "(("+QUERY_WORKER_TYPE_VALUE+") AND (workRelationships.assignments.AssignmentStatusType='INACTIVE' " +
            "AND workRelationships.assignments.EffectiveStartDate > startDate AND workRelationships.assignments.EffectiveStartDate < endDate AND " +
            "workRelationships.assignments.PrimaryAssignmentFlag=true))";
    protected static final SimpleDateFormat QUERY_DATE_FORMATTER =  new SimpleDateFormat("yyyy-MM-dd");
    protected static final String QUERY_EFFECTIVE_DATE = "effectiveDate";
    protected static final String QUERY_FIELDS = "fields";
    /**
     * Semicolon-separated fields value: two scalar fields plus all attributes of the assignments
     * child.
     */
    protected static final String QUERY_FIELDS_VALUE = "PersonId;PersonNumber;assignments:*";
    /**
     * Starts with an ampersand, so appended to a URL it forms a proper parameter only when a
     * question mark already precedes it.
     */
    protected static final String QUERY_ONLY_DATA =  "&onlyData=true";
    /**
     * A dollar-delimited marker word, not a list of ids.
     */
    protected static final String QUERY_PLACEHOLDER_PERSON_ID = "$application.personIds$";
    protected static final String QUERY_COMMA_SYMBOL = ",";
    protected static final String QUERY_PERSONDFF = "personDFF";
    /**
     * The leading semicolon matches the separator in QUERY_FIELDS_VALUE, so the text can be joined
     * onto such a fields list.
     */
    protected static final String QUERY_WORKERSDFF = ";workersDFF:*";
    /**
     * The integer 0 is concatenated into the string, giving [0]., an index to the first array
     * element followed by a dot for the next property.
     */
    protected static final String QUERY_ARRAY_OF_CUSTOM_ATTRIBUTES = "["+0+"].";
    /**
     * Ampersands on both sides let it sit between two other parameters.
     */
    protected static final String QUERY_ENDPOINT_INTERMEDIATE_PATH = "&onlyData=true&";

    //OPEN API Constants
    protected static final String QUERY_EMPLOYEE_UPDATE_DELTA =  "/hcmRestApi/atomservlet/employee/empupdate";
    protected static final String QUERY_EMPLOYEE_NEWHIRE_DELTA =  "/hcmRestApi/atomservlet/employee/newhire";
    protected static final String QUERY_EMPLOYEE_TERMINATE_DELTA =   "/hcmRestApi/atomservlet/employee/termination";
    protected static final String QUERY_FILTER = "filter";
    protected static final String QUERY_OR = "or";
    /**
     * Ends with a space so a person number can follow eq directly; QUERY_OR holds the word that
     * joins several such clauses in a SCIM filter.
     */
    protected static final String QUERY_SCIM_PERSON_NUMER_EQ = "urn:scim:schemas:extension:fa:2.0:faUser:PersonNumber eq ";
    protected static final String QUERY_EMPLOYEE_ASSIGNMENT_DELTA =  "/hcmRestApi/atomservlet/employee/empassignment";
    /**
     * Starts with a question mark, so it forms the whole query of a path that has none yet; the
     * four camel-case words mark the min and max timestamps.
     */
    protected static final String NON_EFECTIVE_DATED_DELTA_QUERY_TIMESTAMP = "?published-min=publishedMinDate&published-max=publishedMaxDate&updated-min=updatedMinDate&updated-max=updatedMaxDate";
    /**
     * Only the updated window, with no published window.
     */
    protected static final String EFECTIVE_DATED_DELTA_QUERY_TIMESTAMP =  "?updated-min=updatedMinDate&updated-max=updatedMaxDate";

    //Endpoint Type
    protected static final String ENDPOINT_TYPE_ACTIVE_WORKERS = "ActiveWorkers";
    /**
     * Values differ in case and number from the constant names (ActiveWorkers is capitalised,
     * futureHireWorker singular), so comparisons must use the values.
     */
    protected static final String ENDPOINT_TYPE_PAST_TERMINATED_WORKERS = "pastTerminatedWorkers";
    protected static final String ENDPOINT_TYPE_FUTURE_HIRE_WORKERS = "futureHireWorker";
    protected static final String ENDPOINT_TYPE_FUTURE_CONVERTED_ASSIGNMENT = "futureConvertedAssignment";
    protected static final String ENDPOINT_TYPE_FUTURE_TERMINATED_WORKERS = "futureTerminatedWorker";

    //Aggrregation Type
    protected static final String AGGREAGATION_TYPE_PAST_DATA = "pastData";
    protected static final String AGGREAGATION_TYPE_FUTURE_HIRE_DATA = "futureHireData";
    protected static final String AGGREAGATION_TYPE_ACTIVE_DATA = "activeData";

    //Provisioning
    public static final String OP_UPDATE_CUSTOM_ATTRIBUTE = "UPDATE_CUSTOM_ATTRIBUTE";
    public static final String OP_UPDATE_STANDARD_ATTRIBUTE  = "UPDATE_STANDARD_ATTRIBUTE";

    //Delta Aggregation JSON Paths
    protected static final String DELTA_JSON_PATH_ATTR_FIRST_NAME = "['Changed Attributes'][*].FirstName";
    /**
     * Bracket notation is needed because the key Changed Attributes contains a space; [*] collects
     * the field from every changed-attribute entry, so a match is a list.
     */
    protected static final String DELTA_JSON_PATH_ATTR_LAST_NAME = "['Changed Attributes'][*].LastName";
    /**
     * Context[0] paths read from the first context entry only, giving at most one value.
     */
    protected static final String DELTA_JSON_PATH_ATTR_DISPLAY_NAME = "Context[0].PersonName";
    protected static final String DELTA_JSON_PATH_ATTR_USER_NAME = "['Changed Attributes'][*].Username";
    protected static final String DELTA_JSON_PATH_ATTR_PERSON_NUMBER = "Context[0].PersonNumber";
    protected static final String DELTA_JSON_PATH_ATTR_WORK_EMAIL = "Context[0].WorkEmail";
    protected static final String DELTA_JSON_PATH_ATTR_ADDRESS_LINE_1 = "['Changed Attributes'][*].AddressLine1";
    protected static final String DELTA_JSON_PATH_ATTR_ADDRESS_LINE_2 = "['Changed Attributes'][*].AddressLine2";
    protected static final String DELTA_JSON_PATH_ATTR_ADDRESS_LINE_3 = "['Changed Attributes'][*].AddressLine3";
    protected static final String DELTA_JSON_PATH_ATTR_CITY = "['Changed Attributes'][*].TownOrCity";
    protected static final String DELTA_JSON_PATH_ATTR_REGION = "['Changed Attributes'][*].Region1";
    protected static final String DELTA_JSON_PATH_ATTR_COUNTRY = "['Changed Attributes'][*].Country";
    protected static final String DELTA_JSON_PATH_ATTR_LEGAL_ENTITY_ID = "['Changed Attributes'][*].LegalEntityId";
    protected static final String DELTA_JSON_PATH_ATTR_NATIONAL_ID = "['Changed Attributes'][*].NationalIdentifierId";
    protected static final String DELTA_JSON_PATH_ATTR_NATIONAL_ID_TYPE =  "['Changed Attributes'][*].NationalIdentifierType";
    protected static final String DELTA_JSON_PATH_ATTR_HIRE_DATE = "['Changed Attributes'][*].StartDate";
    /**
     * Same path as DELTA_JSON_PATH_ATTR_ASSIGNMENT_TERMINATION_DATE, so both read the same field.
     */
    protected static final String DELTA_JSON_PATH_ATTR_TERMINATION_DATE = "['Changed Attributes'][*].ActualTerminationDate";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_NAME = "['Changed Attributes'][*].AssignmentName";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_BUSINESS_UNIT_ID = "['Changed Attributes'][*].BusinessUnitId";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_JOB_ID = "['Changed Attributes'][*].JobId";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_POSITION_ID = "['Changed Attributes'][*].PositionId";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_LOCATION_ID = "['Changed Attributes'][*].LocationId";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_DEPARTMENT_ID = "['Changed Attributes'][*].DepartmentId";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_WORKER_CATEGORY = "['Changed Attributes'][*].WorkerCategory";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_ACTION_CODE = "['Changed Attributes'][*].ActionCode";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_TERMINATION_DATE = "['Changed Attributes'][*].ActualTerminationDate";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_STATUS = "['Changed Attributes'][*].AssignmentStatus";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_EFFECTIVE_START_DATE = "['Changed Attributes'][*].EffectiveStartDate";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_EFFECTIVE_END_DATE = "['Changed Attributes'][*].EffectiveEndDate";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_MANAGER_ID = "['Changed Attributes'][*].ManagerId";
    protected static final String DELTA_JSON_PATH_ATTR_ASSIGNMENT_MANAGER_TYPE = "['Changed Attributes'][*].ManagerType";
    protected static final String DELTA_JSON_PATH_ATTR_WORKER_TYPE =  "Context[0].WorkerType";
    protected static final String DELTA_JSON_PATH_ATTR_WORK_TELEPHONE = "Context[0].PrimaryPhoneNumber";

    //Delta Aggregation SCIM API Paths
    protected static final String SUB_RESOURCE_JSON_PATH_ATTR_PERSONNUMBER = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber";
    /**
     * The extension key contains colons and the dot in 2.0, so it has to be bracket-quoted for
     * that dot not to split the path.
     */
    protected static final String SUB_RESOURCE_JSON_PATH_ATTR_MANAGER = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.manager";
    protected static final String SUB_RESOURCE_JSON_PATH_ATTR_BUSINESSUNIT = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.businessUnit";
    protected static final String SUB_RESOURCE_JSON_PATH_ATTR_DEPARTMENT = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.department";
    protected static final String SUB_RESOURCE_JSON_PATH_ATTR_JOB_NAME = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.job";
    /**
     * userName is read from the top level of the SCIM user, without the extension prefix.
     */
    protected static final String SUB_RESOURCE_JSON_PATH_ATTR_USER_NAME = "userName";

    public static final int SCIM2_API_URI_LENGHT_LIMIT = 3500;
    public static final String ATTR_IS_DEVELOPMENT_MODE = "isDevelopmentMode";

    /**
     * Double-brace initialisation: an anonymous HashMap subclass whose instance initializer puts
     * the one entry; HashMap gives no defined iteration order, unlike the LinkedHashMap maps
     * further down.
     */
    protected static final Map<String,String> activeEmpsAggKeyValues = new HashMap<String,String>(){
        {
            put(QUERY,QUERY_STRING_ACTIVE_WORKER);
        }
    };

    protected static final Map<String,String> pastTerminatedWorkerAggKeyValues = new HashMap<String,String>(){
        {
            // Two entries: the filter under q, and effectiveDate mapped to the effectiveDateValue
            // marker.
            put(QUERY,QUERY_STRING_PAST_TERMINATED_WORKER);
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
        }
    };

    //For Workers API.
    protected static final Map<String,String> pastTerminatedWorkerAggKeyValuesWorkersApi = new HashMap<String,String>(){
        {
            // Workers-API version of the map above: same keys, filter written in the workers
            // grammar.
            put(QUERY,QUERY_STRING_WORKERS_PAST_TERMINATED_WORKER1);
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
        }
    };

    protected static final Map<String,String> futureHireWorkerAggKeyValues = new HashMap<String,String>(){
        {
            put(QUERY,QUERY_STRING_FUTURE_HIRE_WORKER);
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so iteration yields fields, then effectiveDate, then q.
     */
    protected static final Map<String,String> FUTURE_CONVERTED_KEY_VALUE = new LinkedHashMap<String,String>(){
        {
            put(QUERY_FIELDS,QUERY_FIELDS_VALUE);
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
            put(QUERY,QUERY_STRING_FUTURE_CONVERTED_ASSIGNMENT);
        }
    };

    /**
     * Iteration yields effectiveDate before q.
     */
    protected static final Map<String,String> FUTURE_TERMINATED_KEY_VALUE = new LinkedHashMap<String,String>(){
        {
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
            put(QUERY,QUERY_STRING_FUTURE_TERMINATED_WORKER);
        }
    };

    /**
     * Only q, with no effectiveDate entry, matching the lack of a date window in the active-worker
     * filter.
     */
    protected static final Map<String,String> WORKERS_ACTIVE_EMPLOYEE_AGGREGATION_KEY_VALUES = new HashMap<String,String>(){
        {
            put(QUERY,QUERY_STRING_WORKERS_ACTIVE_WORKER);
        }
    };

    protected static final Map<String,String> WORKERS_FUTURE_HIRE_AGGREGATION_KEY_VALUES = new HashMap<String,String>(){
        {
            put(QUERY,QUERY_STRING_WORKERS_FUTURE_HIRE_WORKER);
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
        }
    };

    /**
     * Ordered like FUTURE_TERMINATED_KEY_VALUE, effectiveDate before q, but with the workers-API
     * filter.
     */
    protected static final Map<String,String> WORKER_FUTURE_TERMINATED_KEY_VALUE = new LinkedHashMap<String,String>(){
        {
            put(QUERY_EFFECTIVE_DATE,QUERY_EFFECTIVE_DATE_VALUE);
            put(QUERY,QUERY_STRING_WORKERS_FUTURE_TERMINATED_WORKER);
        }
    };
    /**
     * Single-element list built with the same anonymous-subclass initialisation as the maps.
     */
    protected static final List<String> EMPLOYEE_EMAIL_ATTR = new ArrayList<String>(){
        {
            add(SCHEMA_ATTR_WORK_EMAIL);
        }
    };

    /**
     * Holds WORK_TELEPHONE then WORK_MOBILE; HOME_TELEPHONE is not included.
     */
    protected static final List<String> EMPLOYEE_PHONE_ATTR = new ArrayList<String>(){
        {
            add(SCHEMA_ATTR_WORK_TELEPHONE);
            add(SCHEMA_ATTR_WORK_MOBILE);
        }
    };

    /**
     * Order is country first, then the three address lines.
     */
    protected static final List<String> EMPLOYEE_ADDRESS_ATTR = new ArrayList<String>(){
        {
            add(SCHEMA_ATTR_COUNTRY);
            add(SCHEMA_ATTR_ADDRESS_LINE_1);
            add(SCHEMA_ATTR_ADDRESS_LINE_2);
            add(SCHEMA_ATTR_ADDRESS_LINE_3);
        }
    };
}
