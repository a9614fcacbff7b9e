package eldevan.connector;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import eldevan.AbstractConnector;

/**
 * Connector that maps schema attribute names to the XPath expressions that read them from worker
 * response data. Every path uses the same _responsePrefix namespace prefix.
 */
public class WorkDay extends AbstractConnector {

  /**
   * Attribute names consulted by getSchemaAttributeMap. The FUTURE_ACTION, FUTURE_DATE and
   * FUTURE_ACTION_DESCRIPTION paths are added only when this list names them.
   */
  private ArrayList<String> _attributes;
  /**
   * Namespace prefix placed before each element and attribute name in the paths. It is read while
   * the map is built, so changing it later does not alter a map already returned.
   */
  public String _responsePrefix;

  /**
   * Method builds and returns a Map that contains mapping of Schema ( Identity ) attribute names
   * and the WorkDay xpath to read the values for the attribute.
   */

 
  private Map<String, String> getSchemaAttributeMap() {
    // The version is read from config as text and parsed with Float.parseFloat. A non-numeric
    // value such as "v25" throws NumberFormatException out of this method before any path is
    // built.
    String _stubVersion = this.config.getString("version");
    Float version = null;
    Map<String, String> defaultSchemaAttributeMap = new HashMap<String, String>();
    if (Util.isNotNullOrEmpty(_stubVersion)) {
      version = Float.parseFloat(_stubVersion);
    }
    // version 25 and later use the modified attribute paths
    if (version != null) {
      if (version >= 25.0f) {
        // The version helper fills the map before the fixed entries below. HashMap.put replaces an
        // existing key, so any key set both there and below ends up with the value built in this
        // method.
        getModifiedSchemaAttributesMap(defaultSchemaAttributeMap);
      } else {
        getDefaultSchemaAttributesMap(defaultSchemaAttributeMap);
      }
    } else {
      getDefaultSchemaAttributesMap(defaultSchemaAttributeMap);
    }

    // Every path is relative to a node that has a Worker_Data child and is prefixed with
    // _responsePrefix. With prefix "wd" this one is "wd:Worker_Data/wd:Worker_ID". Set
    // _responsePrefix before this runs, because a null prefix is concatenated as the text "null".
    String FILENUM_ATTR_PATH =
        _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":Worker_ID";
    defaultSchemaAttributeMap.put("FILENUMBER", FILENUM_ATTR_PATH);

    // Reads the Descriptor attribute of Worker_Reference, which sits beside Worker_Data under the
    // context node rather than inside it.
    String WORKER_DESCRIPTOR =
        _responsePrefix + ":Worker_Reference/@"
            + _responsePrefix + ":Descriptor";
    defaultSchemaAttributeMap.put(
        "WORKER_DESCRIPTOR", WORKER_DESCRIPTOR);

    String USERID_ATTR_PATH =
        _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":User_ID";
    defaultSchemaAttributeMap.put("USERID", USERID_ATTR_PATH);
    
    String EMAIL_ADDRESS_WORK="";
    // Public and primary WORK email only. A public non-primary one is read by
    // ADDITIONAL_EMAIL_ADDRESS_WORK. An email with Public other than 'true' is matched by none of
    // these keys.
    EMAIL_ADDRESS_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Email_Address";

    defaultSchemaAttributeMap.put("EMAIL_ADDRESS_WORK", EMAIL_ADDRESS_WORK);
    
    String EMAIL_ADDRESS="";
    // Same expression as EMAIL_ADDRESS_WORK, so both keys return the same value. Editing one does
    // not change the other.
    EMAIL_ADDRESS=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Email_Address";

    defaultSchemaAttributeMap.put("EMAIL_ADDRESS", EMAIL_ADDRESS);
    String EMAIL_ADDRESS_HOME="";
    // HOME counterpart of EMAIL_ADDRESS_WORK, with the same public and primary filters.
    EMAIL_ADDRESS_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Email_Address";

    defaultSchemaAttributeMap.put("EMAIL_ADDRESS_HOME", EMAIL_ADDRESS_HOME);
    
    String ADDRESS_HOME="";
    
    // The address paths filter on Primary but not on Public. They read the Formatted_Address
    // attribute rather than an element.
    ADDRESS_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Formatted_Address";

    defaultSchemaAttributeMap.put("ADDRESS_HOME", ADDRESS_HOME);
    
    String ADDRESS_WORK="";
    
    ADDRESS_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Address";

    defaultSchemaAttributeMap.put("ADDRESS_WORK", ADDRESS_WORK);
    
    String ADDRESS="";
    
    // Same expression as ADDRESS_WORK, so both keys give the same address.
    ADDRESS=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Address";

    defaultSchemaAttributeMap.put("ADDRESS", ADDRESS);
    
    String CITY="";
    
    // Unlike the address keys above, CITY also requires Public='true'. A primary WORK address that
    // is not public gives no city, even though ADDRESS_WORK still finds it.
    CITY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Municipality";

    defaultSchemaAttributeMap.put("CITY", CITY);
    
    String COST_CENTER_HIERARCHY="";
    
    // Matches only the exact type ID COST_CENTER_HIERARCHY. Unlike COST_CENTER, no second spelling
    // is accepted.
    COST_CENTER_HIERARCHY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER_HIERARCHY']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("COST_CENTER_HIERARCHY", COST_CENTER_HIERARCHY);
    
    String Cost_Center="";
    
    // The "|" union accepts either spelling of the organization type ID, COST_CENTER or
    // Cost_Center. The nodes come back in document order, not in the order written here. This key
    // contains a space, unlike COST_CENTER below, which holds the same expression.
    Cost_Center=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER']]/"
    + _responsePrefix + ":Organization_Name | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='Cost_Center']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("Cost Center", Cost_Center);
    String COST_CENTER="";
    
    // Same expression as "Cost Center". Both keys are filled so either schema name resolves to a
    // path.
    COST_CENTER=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER']]/"
    + _responsePrefix + ":Organization_Name | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='Cost_Center']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("COST_CENTER", COST_CENTER);
    
    String COUNTRY="";
    
    // Filters on the WORK usage type only, with no Primary or Public test. A worker with several
    // work addresses can therefore match more than one country code.
    COUNTRY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Country_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='ISO_3166-1_Alpha-3_Code']";

    defaultSchemaAttributeMap.put("COUNTRY", COUNTRY);
    
    String BUSINESS_SITE_LOCATION_ID="";
    
    BUSINESS_SITE_LOCATION_ID=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Position_Data/"
    + _responsePrefix + ":Business_Site_Summary_Data/"
    + _responsePrefix + ":Location_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Location_ID']";

    defaultSchemaAttributeMap.put("BUSINESS_SITE_LOCATION_ID", BUSINESS_SITE_LOCATION_ID);
    
    String HOME_COUNTRY="";
    
    // HOME counterpart of COUNTRY, likewise without Primary or Public tests.
    HOME_COUNTRY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Country_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='ISO_3166-1_Alpha-3_Code']";

    defaultSchemaAttributeMap.put("HOME_COUNTRY", HOME_COUNTRY);
    
    String DEPARTMENT="";
    
    // concat joins the cost center code, two spaces, then the cost center name. Code "C100" and
    // name "Finance" give "C100  Finance". Each union accepts the type ID COST_CENTER or
    // Cost_Center, and concat keeps the first matching node in document order. With no cost center
    // at all the result is just the two spaces, never an empty string.
    DEPARTMENT=
    "concat("
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='COST_CENTER']/"
    + _responsePrefix + ":Organization_Code | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='Cost_Center']/"
    + _responsePrefix + ":Organization_Code,'  ',"
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='COST_CENTER']/"
    + _responsePrefix + ":Organization_Name | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='Cost_Center']/"
    + _responsePrefix + ":Organization_Name)";

    defaultSchemaAttributeMap.put("DEPARTMENT", DEPARTMENT);
    
    String EMPLOYEE_TYPE="";
    
    EMPLOYEE_TYPE=
    
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Position_Data/"
    + _responsePrefix + ":Worker_Type_Reference/@"
    + _responsePrefix + ":Descriptor";

    defaultSchemaAttributeMap.put("EMPLOYEE_TYPE", EMPLOYEE_TYPE);
    
    String FIRST_NAME="";
    
    FIRST_NAME=
    _responsePrefix + ":Worker_Data/"
    +   _responsePrefix + ":Personal_Data/"
    +   _responsePrefix + ":Name_Data/"
    +   _responsePrefix + ":Legal_Name_Data/"
    +   _responsePrefix + ":Name_Detail_Data/"
    +   _responsePrefix + ":First_Name";

    defaultSchemaAttributeMap.put("FIRST_NAME", FIRST_NAME);
    
    String HIREDATE="";
    
    HIREDATE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Hire_Date";

    defaultSchemaAttributeMap.put("HIREDATE", HIREDATE);
    
    String IMAGE="";
    
    IMAGE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Photo_Data/"
    + _responsePrefix + ":Image";

    defaultSchemaAttributeMap.put("IMAGE", IMAGE);
    
    String IMAGE_NAME="";
    
    IMAGE_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Photo_Data/"
    + _responsePrefix + ":Filename";

    defaultSchemaAttributeMap.put("IMAGE_NAME", IMAGE_NAME);
    
    String IS_EMPLOYEE_TERMINATED="";
    
    IS_EMPLOYEE_TERMINATED=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Terminated";

    defaultSchemaAttributeMap.put("IS_EMPLOYEE_TERMINATED", IS_EMPLOYEE_TERMINATED);
    
    String LAST_NAME="";
    
    LAST_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Legal_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/"
    + _responsePrefix + ":Last_Name";

    defaultSchemaAttributeMap.put("LAST_NAME", LAST_NAME);
    
    String LEGAL_MIDDLE_NAME="";
    
    // Same path as MIDDLE_NAME below; both read the legal middle name.
    LEGAL_MIDDLE_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Legal_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/"
    + _responsePrefix + ":Middle_Name";

    defaultSchemaAttributeMap.put("LEGAL_MIDDLE_NAME", LEGAL_MIDDLE_NAME);
    
    String MANAGER="";
    
    // [last()] takes the last Management_Chain_Data entry of the supervisory chain, in document
    // order.
    MANAGER=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Management_Chain_Data/"
    + _responsePrefix + ":Worker_Supervisory_Management_Chain_Data/"
    + _responsePrefix + ":Management_Chain_Data[last()]/"
    + _responsePrefix + ":Manager_Reference/@"
    + _responsePrefix + ":Descriptor";

    defaultSchemaAttributeMap.put("MANAGER", MANAGER);
    
    String MANAGER_ID="";
    
    // Accepts either an Employee_ID or a Contingent_Worker_ID on the same manager reference, so
    // employee and contingent managers both produce a value.
    MANAGER_ID=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Management_Chain_Data/"
    + _responsePrefix + ":Worker_Supervisory_Management_Chain_Data/"
    + _responsePrefix + ":Management_Chain_Data[last()]/"
    + _responsePrefix + ":Manager_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Employee_ID'] | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Management_Chain_Data/"
    + _responsePrefix + ":Worker_Supervisory_Management_Chain_Data/"
    + _responsePrefix + ":Management_Chain_Data[last()]/"
    + _responsePrefix + ":Manager_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Contingent_Worker_ID']";

    defaultSchemaAttributeMap.put("MANAGER_ID", MANAGER_ID);
    
    String MIDDLE_NAME="";
    
    // Same path as LEGAL_MIDDLE_NAME.
    MIDDLE_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Legal_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/"
    + _responsePrefix + ":Middle_Name";

    defaultSchemaAttributeMap.put("MIDDLE_NAME", MIDDLE_NAME);
    
    String ON_LEAVE="";
    
    // [1] reads only the first Leave_Status_Date entry; later entries are ignored.
    ON_LEAVE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Leave_Status_Date[1]/@"
    + _responsePrefix + ":On_Leave";

    defaultSchemaAttributeMap.put("ON_LEAVE", ON_LEAVE);
    
    String PHONE_HOME="";
    
    // The union covers both the Formatted_Phone and Workday_Traditional_Formatted_Phone attributes
    // of the same phone. When read as one string, which attribute comes first depends on the XPath
    // engine, since attribute order is not fixed.
    PHONE_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("PHONE_HOME", PHONE_HOME);
    
    String PHONE_HOME_DESCRIPTOR="";
    
    // Takes the device type either as the Descriptor attribute or as the Phone_Device_Type_ID
    // value. Both can match for one phone.
    PHONE_HOME_DESCRIPTOR=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";

    defaultSchemaAttributeMap.put("PHONE_HOME_DESCRIPTOR", PHONE_HOME_DESCRIPTOR);
    
    String PHONE_WORK="";
    
    PHONE_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("PHONE_WORK", PHONE_WORK);
    
    String PHONE_WORK_DESCRIPTOR="";
    
    PHONE_WORK_DESCRIPTOR=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";

    defaultSchemaAttributeMap.put("PHONE_WORK_DESCRIPTOR", PHONE_WORK_DESCRIPTOR);
    
    String POSTAL_CODE="";
    
    // Like COUNTRY, this matches any WORK address regardless of Primary or Public.
    POSTAL_CODE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Postal_Code";

    defaultSchemaAttributeMap.put("POSTAL_CODE", POSTAL_CODE);
    
    String TERMINATION_DATE="";
    
    TERMINATION_DATE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Termination_Date";

    defaultSchemaAttributeMap.put("TERMINATION_DATE", TERMINATION_DATE);
    
    String TIME_TYPE="";
    
    TIME_TYPE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Position_Data/"
    + _responsePrefix + ":Position_Time_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Position_Time_Type_ID']";

    defaultSchemaAttributeMap.put("TIME_TYPE", TIME_TYPE);
    
    String WORKER_NAME="";
    
    // Reads the Formatted_Name attribute of the preferred name. FIRST_NAME and LAST_NAME come from
    // the legal name, so the two can differ.
    WORKER_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Preferred_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/@"
    + _responsePrefix + ":Formatted_Name";

    defaultSchemaAttributeMap.put("WORKER_NAME", WORKER_NAME);
    
    String TEAM="";
    
    // TEAM matches on the Descriptor attribute, which is display text, not an ID. A descriptor
    // spelled differently, even only in case, does not match.
    TEAM=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference[@"
    + _responsePrefix + ":Descriptor='TEAM']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("TEAM", TEAM);
    
    String DIVISION="";
    
    // Also matches on Descriptor text, here 'Sales Channel', with the same exact-spelling rule as
    // TEAM.
    DIVISION=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference[@"
    + _responsePrefix + ":Descriptor='Sales Channel']]/"
    + _responsePrefix + ":Organization_Name";
    

    defaultSchemaAttributeMap.put("DIVISION", DIVISION);
    
    String CHECK_LATEST_WORKER_RECORD="";
    
    // Selects the Integration_Field_Override_Data element itself rather than a value inside it.
    // The element is identified by the Integration_Document_Field_Name ID LATEST_WORKER_RECORD.
    CHECK_LATEST_WORKER_RECORD=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Integration_Field_Override_Data["
    + _responsePrefix + ":Field_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Integration_Document_Field_Name']='LATEST_WORKER_RECORD']]";

    defaultSchemaAttributeMap.put("CHECK_LATEST_WORKER_RECORD", CHECK_LATEST_WORKER_RECORD);
    
    String ADDITIONAL_PHONE_HOME="";
    
    // Primary='false' selects additional public HOME phones, the counterpart of PHONE_HOME, with
    // the same two formatted-phone attributes.
    ADDITIONAL_PHONE_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_HOME", ADDITIONAL_PHONE_HOME);
    
    String ADDITIONAL_PHONE_HOME_DESCRIPTOR="";
    
    ADDITIONAL_PHONE_HOME_DESCRIPTOR=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_HOME_DESCRIPTOR", ADDITIONAL_PHONE_HOME_DESCRIPTOR);
    
    String ADDITIONAL_PHONE_WORK="";
    
    // Additional public WORK phones, the Primary='false' counterpart of PHONE_WORK.
    ADDITIONAL_PHONE_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_WORK", ADDITIONAL_PHONE_WORK);
    
    String ADDITIONAL_PHONE_WORK_DESCRIPTOR="";
    
    ADDITIONAL_PHONE_WORK_DESCRIPTOR =

    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";
    

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_WORK_DESCRIPTOR", ADDITIONAL_PHONE_WORK_DESCRIPTOR);
    
    String ADDITIONAL_EMAIL_ADDRESS_WORK="";
    
    // Public non-primary WORK emails. A worker with several yields several nodes.
    ADDITIONAL_EMAIL_ADDRESS_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Email_Address";   
    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_ADDRESS_WORK", ADDITIONAL_EMAIL_ADDRESS_WORK);
    
    String ADDITIONAL_EMAIL_ADDRESS_HOME="";
    
    ADDITIONAL_EMAIL_ADDRESS_HOME=
    
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Email_Address";
    
    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_ADDRESS_HOME", ADDITIONAL_EMAIL_ADDRESS_HOME);
    
    String IS_ACTIVE="";
    
    IS_ACTIVE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Active";

    defaultSchemaAttributeMap.put("IS_ACTIVE", IS_ACTIVE);
    
    String IS_TERMINATED="";
    
    // Same path as IS_EMPLOYEE_TERMINATED, so both keys give the same value.
    IS_TERMINATED=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Terminated";

    defaultSchemaAttributeMap.put("IS_TERMINATED", IS_TERMINATED);
    
    String IS_RETIRED="";
    
    IS_RETIRED=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Retired";

    defaultSchemaAttributeMap.put("IS_RETIRED", IS_RETIRED);
    
    String CONTRACT_END_DATE="";
    
    CONTRACT_END_DATE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Contract_Data/"
    + _responsePrefix + ":Contract_End_Date";

    defaultSchemaAttributeMap.put("CONTRACT_END_DATE", CONTRACT_END_DATE);
    
    String LAST_DAY_OF_WORK="";
    
    LAST_DAY_OF_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Termination_Last_Day_of_Work";

    defaultSchemaAttributeMap.put("LAST_DAY_OF_WORK", LAST_DAY_OF_WORK);
    
    String ORGANIZATION_NAME="";
    
    // Matches on the Descriptor text 'Business Unit'. The space before '=' has no effect on the
    // comparison.
    ORGANIZATION_NAME=
    	_responsePrefix + ":Worker_Data/"
    	+ _responsePrefix + ":Organization_Data/"
    	+ _responsePrefix + ":Worker_Organization_Data/"
    	+ _responsePrefix + ":Organization_Data["
    	+ _responsePrefix + ":Organization_Type_Reference[@"
    	+ _responsePrefix + ":Descriptor ='Business Unit']]/"
    	+ _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("ORGANIZATION_NAME", ORGANIZATION_NAME);
    
    String COST_CENTER_REFERENCE_ID="";
    
    // Same COST_CENTER / Cost_Center union as COST_CENTER, but it reads Organization_Reference_ID
    // instead of the name.
    COST_CENTER_REFERENCE_ID=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER']]/"
    + _responsePrefix + ":Organization_Reference_ID"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='Cost_Center']]/"
    + _responsePrefix + ":Organization_Reference_ID";

    defaultSchemaAttributeMap.put("COST_CENTER_REFERENCE_ID", COST_CENTER_REFERENCE_ID);
    
    String PRIMARY_TERMINATION_REASON="";
    
    PRIMARY_TERMINATION_REASON=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Primary_Termination_Reason_Reference/@"
    + _responsePrefix + ":Descriptor";

    defaultSchemaAttributeMap.put("PRIMARY_TERMINATION_REASON", PRIMARY_TERMINATION_REASON);
    
    String COMPANY_NAME="";
    
    // Matches on the Organization_Type_ID value COMPANY. The space before the predicate bracket is
    // allowed in XPath and changes nothing.
    COMPANY_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID [@"
    + _responsePrefix + ":type='Organization_Type_ID']='COMPANY']/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("COMPANY_NAME", COMPANY_NAME);

    // Added only when _attributes is not empty and contains FUTURE_ACTION exactly. Otherwise the
    // key is absent and a lookup on the returned map gives null.
    if (!Util.isEmpty(_attributes)
        && _attributes.contains("FUTURE_ACTION")) {
      String FUTURE_ACTION="";
      
      // Five branches joined by "|", one per business process type. Each returns the matched ID
      // text itself, for example "Hire Employee" for a hire entry. A worker with several matching
      // log entries yields several nodes, in document order.
      FUTURE_ACTION=
      _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Hire Employee']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "| "
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Contract Contingent Worker']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Terminate Employee']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Onboarding']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='End Contingent Worker Contract']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] ";

      defaultSchemaAttributeMap.put("FUTURE_ACTION", FUTURE_ACTION);
    }

    // Same gate as FUTURE_ACTION. The path reads Transaction_Effective_Moment from log data whose
    // type ID is one of the same five business process types.
    if (!Util.isEmpty(_attributes)
        && _attributes.contains("FUTURE_DATE")) {
      
      String FUTURE_DATE="";
      
      FUTURE_DATE=
      _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Hire Employee']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Contract Contingent Worker']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Terminate Employee']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Onboarding']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='End Contingent Worker Contract']]/"
          + _responsePrefix + ":Transaction_Effective_Moment ";

      defaultSchemaAttributeMap.put("FUTURE_DATE", FUTURE_DATE);
    }

    // Same gate again. The branches here read Transaction_Log_Description instead of the ID or the
    // moment.
    if (!Util.isEmpty(_attributes)
        && _attributes.contains("FUTURE_ACTION_DESCRIPTION")) {
      String FUTURE_ACTION_DESCRIPTION="";
      
      // The branches list the types in a different order from FUTURE_ACTION and FUTURE_DATE. That
      // changes nothing, because a union returns nodes in document order.
      FUTURE_ACTION_DESCRIPTION =
          _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Hire Employee']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Terminate Employee']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Onboarding']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Contract Contingent Worker']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='End Contingent Worker Contract']]/"
              + _responsePrefix + ":Transaction_Log_Description ";

      defaultSchemaAttributeMap.put("FUTURE_ACTION_DESCRIPTION", FUTURE_ACTION_DESCRIPTION);
    }
    
    String PRIMARY_PHONE_HOME_WID="";
    
    // This builds one string, not a node list. concat turns each path into the text of its first
    // match, giving "WID^device type ID###". A home phone with WID "a1" and device type "Mobile"
    // gives "a1^Mobile###". A worker with no public primary home phone gives "^###", so the "###"
    // end marker is always present.
    PRIMARY_PHONE_HOME_WID =
        "concat("
        	+ _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":Personal_Data/"
            + _responsePrefix + ":Contact_Data/"
            + _responsePrefix + ":Phone_Data["
            + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
          + "]/"
          + _responsePrefix + ":Phone_Reference/"
          + _responsePrefix + ":ID[@ns1:type='WID'],"
          + "\"^\","
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Personal_Data/"
          + _responsePrefix + ":Contact_Data/"
          + _responsePrefix + ":Phone_Data["
          + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
          + "]/"
          + _responsePrefix + ":Phone_Device_Type_Reference/"
          + _responsePrefix + ":ID[@ns1:type='Phone_Device_Type_ID']," + "\""
          + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_PHONE_HOME_WID", PRIMARY_PHONE_HOME_WID);

    String PRIMARY_PHONE_WORK_WID="";
    
    // Same layout as PRIMARY_PHONE_HOME_WID, for the WORK usage type. Keep the "^" and "###"
    // separators identical in both so the two values share one shape.
    PRIMARY_PHONE_WORK_WID =
        "concat("
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Personal_Data/"
          + _responsePrefix + ":Contact_Data/"
          + _responsePrefix + ":Phone_Data["
          + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
          + "]/"
          + _responsePrefix + ":Phone_Reference/"
          + _responsePrefix + ":ID[@ns1:type='WID'],"
          + "\"^\","
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Personal_Data/"
          + _responsePrefix + ":Contact_Data/"
          + _responsePrefix + ":Phone_Data["
          + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
          + "]/" 
          + _responsePrefix + ":Phone_Device_Type_Reference/"
          + _responsePrefix + ":ID[@ns1:type='Phone_Device_Type_ID'],"
            + "\"" + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_PHONE_WORK_WID", PRIMARY_PHONE_WORK_WID);
    
    String ADDITIONAL_PHONE_HOME_WID="";
    
    // This is not wrapped in concat, so it stays a node set of every public non-primary HOME phone
    // WID. A worker can have several. Read as a single string it gives only the first in document
    // order, with no "###" marker.
    ADDITIONAL_PHONE_HOME_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Phone_Data[("
    		+ _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')]/"
    		+ _responsePrefix + ":Phone_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_HOME_WID", ADDITIONAL_PHONE_HOME_WID);
    
    String ADDITIONAL_PHONE_WORK_WID="";
    
    // WORK counterpart of ADDITIONAL_PHONE_HOME_WID. It is also a plain node set without the "###"
    // marker.
    ADDITIONAL_PHONE_WORK_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Phone_Data[("
    		+ _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')]/"
    		+ _responsePrefix + ":Phone_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_WORK_WID", ADDITIONAL_PHONE_WORK_WID);
    
    String PRIMARY_EMAIL_HOME_WID="";
    
    // Only two parts here: the email WID followed by "###". A WID "e7" gives "e7###", and a worker
    // without a matching email gives just "###". Unlike the phone WID values, there is no "^"
    // section.
    PRIMARY_EMAIL_HOME_WID =
    		"concat("
          	+ _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":Personal_Data/"
            + _responsePrefix + ":Contact_Data/"
            + _responsePrefix + ":Email_Address_Data["
            + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
          + "]/"
          + _responsePrefix + ":Email_Reference/"
          + _responsePrefix + ":ID[@ns1:type='WID'],"
          + "\"" + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_EMAIL_HOME_WID", PRIMARY_EMAIL_HOME_WID);
    
    String PRIMARY_EMAIL_WORK_WID="";
    
    // WORK counterpart of PRIMARY_EMAIL_HOME_WID, with the same "WID###" shape.
    PRIMARY_EMAIL_WORK_WID =
    		"concat("
    		+ _responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Email_Address_Data["
    		+ "(" + _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='true']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
    		+ "]/"
    		+ _responsePrefix + ":Email_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID'],"
    		+ "\"" + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_EMAIL_WORK_WID", PRIMARY_EMAIL_WORK_WID);
    
    String ADDITIONAL_EMAIL_HOME_WID="";
    
    // A plain node set of non-primary public HOME email WIDs, so it lacks the "###" marker that
    // PRIMARY_EMAIL_HOME_WID always carries.
    ADDITIONAL_EMAIL_HOME_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Email_Address_Data["
    		+ "(" + _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
    		+ "]/"
    		+ _responsePrefix + ":Email_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_HOME_WID", ADDITIONAL_EMAIL_HOME_WID);
    
    String ADDITIONAL_EMAIL_WORK_WID="";
    
    // WORK counterpart of ADDITIONAL_EMAIL_HOME_WID, with the same plain node-set form.
    ADDITIONAL_EMAIL_WORK_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Email_Address_Data["
    		+ "(" + _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
    		+ "]/"
    		+ _responsePrefix + ":Email_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_WORK_WID", ADDITIONAL_EMAIL_WORK_WID);
    
    // A new HashMap is built on every call, so changes a caller makes to it do not carry into
    // later calls.
    return defaultSchemaAttributeMap;
  }

}
