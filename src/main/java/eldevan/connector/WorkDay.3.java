package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Schema;
import eldevan.connector.workday.iterator.WorkDayDeltaIterator;
import eldevan.connector.workday.iterator.WorkDayIterator;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import workday.com.Human_ResourcesServiceStub;

public class WorkDay extends AbstractConnector {

    /** Logging **/
    private static final ConnectorLogger LOGGER;

    /** Variables **/
    private Human_ResourcesServiceStub _workDayHumanResourceStub;
    private boolean _isDelta;
    private ArrayList<String> _attributes;

    Map<String, String> _attributesMap;
    String xsltRequest;

    /**
     * Namespace prefix for the custom, rescind/corrected and organization xpaths.
     */
    public String ATTR_LATEST_WORKER_RECORD;
    public String _responsePrefix;

    /**
     * Returns the delta iterator only when delta aggregation is enabled and a last aggregation
     * date exists. Otherwise it returns a full iterator.
     */
    public Iterator<Map<String, Object>> getIndependentIterators(Filter filter) throws ConnectorException {

        Date lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);

        final Iterator<Map<String, Object>> iterator;
        // Stored on the instance, so every call overwrites the previous value.
        _isDelta = config.getBoolean("deltaAggregation");

        // If delta aggregation is configured and last aggregation date is not NULL.
        if (_isDelta && null != lastAggregationDate) {

            LOGGER.debug(() -> "Performing delta aggregation, last aggregation date : " + lastAggregationDate);

            iterator = new WorkDayDeltaIterator(_workDayHumanResourceStub, xsltRequest, config, filter, this);
        } else {
            iterator = new WorkDayIterator(_workDayHumanResourceStub, xsltRequest, config, filter, this);
        }

        return iterator;
    }

    /**
     * Builds the attribute list and the attribute xpath map from the schema and
     * creates the XSLT request from them.
     *
     * @param isOpRead whether the primary phone, email and WID attributes are requested as well
     */
    private void setSchemaConfiguration(boolean isOpRead) throws ConnectorException {

        /*
        If the requested operation is read then the primary attributes below are requested for accounts.
        These flags track which of them were added only for the request.
         */
        Boolean removePrimaryPhoneHomeAttr = false;
        Boolean removePrimaryPhoneWorkAttr = false;
        Boolean removePrimaryEmailHomeAttr = false;
        Boolean removePrimaryEmailWorkAttr = false;

        /*
        Added the created schema columns in attribute list for adding it xsl file
        */
        _attributes = new ArrayList<>();
        // Schema names keep schema order; helper names are appended after them.
        for (int i = 0; i < schema.getAttributes().size(); i++) {
            _attributes.add(((Schema.Attribute) schema.getAttributes().get(i)).getName());
        }

        /*
        Requested the Active/Retired/Termination status and Primary Phone Type for accounts (Non XPATH)
        After requesting, we have removed the attributes
        */
        _attributes.add("IS_ACTIVE");

        // Retired and terminated status are requested only when the schema asks for WORKER_STATUS.
        // The removal step below checks the same condition.
        if (_attributes.contains("WORKER_STATUS")) {
            _attributes.add("IS_RETIRED");
            _attributes.add("IS_TERMINATED");
        }

        // Fetch the Home and Work phone type
        _attributes.add("PHONE_HOME_DESCRIPTOR");
        _attributes.add("PHONE_WORK_DESCRIPTOR");

        if (_attributes.contains("ADDITIONAL_PHONE_HOME")) {
            _attributes.add("ADDITIONAL_PHONE_HOME_DESCRIPTOR");
        }
        if (_attributes.contains("ADDITIONAL_PHONE_WORK")) {
            _attributes.add("ADDITIONAL_PHONE_WORK_DESCRIPTOR");
        }

        _attributes.add("CHECK_LATEST_WORKER_RECORD");
        _attributes.add("IS_RESCIND");
        _attributes.add("IS_CORRECTED");
        _attributes.add("HOME_COUNTRY");
        _attributes.add("FUTURE_ACTION_DESCRIPTION");

        // Primary phone and email attributes are added only when the schema lacks them. The flags
        // record which ones were added, so only those are removed afterwards and schema-requested
        // ones stay.
        if (isOpRead) {
            if (!_attributes.contains("PHONE_HOME")) {
                _attributes.add("PHONE_HOME");
                removePrimaryPhoneHomeAttr = true;
            }
            if (!_attributes.contains("PHONE_WORK")) {
                _attributes.add("PHONE_WORK");
                removePrimaryPhoneWorkAttr = true;
            }
            if (!_attributes.contains("EMAIL_ADDRESS_HOME")) {
                _attributes.add("EMAIL_ADDRESS_HOME");
                removePrimaryEmailHomeAttr = true;
            }
            if (!_attributes.contains("EMAIL_ADDRESS_WORK")) {
                _attributes.add("EMAIL_ADDRESS_WORK");
                removePrimaryEmailWorkAttr = true;
            }
            _attributes.add("ADDITIONAL_PHONE_WORK_WID");
            _attributes.add("ADDITIONAL_PHONE_HOME_WID");
            _attributes.add("PRIMARY_PHONE_WORK_WID");
            _attributes.add("PRIMARY_PHONE_HOME_WID");
            _attributes.add("ADDITIONAL_EMAIL_WORK_WID");
            _attributes.add("ADDITIONAL_EMAIL_HOME_WID");
            _attributes.add("PRIMARY_EMAIL_WORK_WID");
            _attributes.add("PRIMARY_EMAIL_HOME_WID");
        }

        /*
        Store Schema columns and Custom Columns Xpaths(Dynamic) in AttributesMap for adding it xsl file
         */

        _attributesMap = new HashMap<>();
        // Per-attribute xpaths persisted by earlier runs. Missing mobile and telephone entries are
        // added to this same map and saved.
        final Map attributesMapWithXpath = (Map) config.getAttribute("XpathAttributesMap");

        /*
        If attributesMapWithXpath is not empty in application, then fetch all the dynamic xpath attributes xpaths from persisted application and add it in xsl file
        */
        if (!Util.isEmpty(attributesMapWithXpath)) {

            // Computing the missing dynamic xpath attributes xpaths
            for (final String currentAttribute : WorkDayConstants.dynamicXpathAttributes) {

                /*
                 Calculate the xpath for dynamic xpath attributes only if schema attributes
                 contain the particular dynamic xpath attribute and no xpath is persisted for it yet.
                */
                if (_attributes.contains(currentAttribute) && Util.isNullOrEmpty((String) attributesMapWithXpath.get(currentAttribute))) {
                    createXpathForMobileAndTelephone(attributesMapWithXpath, currentAttribute);
                }
            }

            // Log Attribute Map in log file.
            LOGGER.debug(() -> "Attributes Map with Xpath " + attributesMapWithXpath);

            // Adding schema and custom column xpaths (dynamic)
            _attributesMap.putAll(getSchemaAttributeMap());
            // Custom xpaths are built from _attributes as it is now, helper names included.
            _attributesMap.putAll(getCustomAttributeXpathMap(_attributes));

            // Add rescind and Corrected State tags Xpath in _attributesMap
            _attributesMap.putAll(WorkDayCommonHelperUtility.getRescindOrCorrectedXpath(_responsePrefix));

            // Adding the dynamic xpath attributes xpaths
            _attributesMap.putAll(attributesMapWithXpath);

        } else {
            /*
            If attributesMapWithXpath is empty then add Schema attributes and Custom attributes xpaths only in _attributesMap.
             */
            _attributesMap.putAll(getSchemaAttributeMap());
            // Without persisted xpaths, neither rescind/corrected xpaths nor dynamic mobile and
            // telephone xpaths are added.
            _attributesMap.putAll(getCustomAttributeXpathMap(_attributes));
        }

        // Adding Organization Xpath only if a specific organization or organizations are provided
        if (WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {

            // Comma-separated list of organization reference IDs, split by csvToList.
            String organizations = config.getString("Organization_Reference_ID");

            // Adding organizationAttribute as a new attribute
            String organizationAttribute = "Organization_Reference_ID";
            // This attribute is added after the other helper names and is not among those removed
            // below, so it stays in _attributes.
            _attributes.add(organizationAttribute);

            // Add Organization Reference xpath in _attributesMap
            String xpath = WorkDayCommonHelperUtility.getSpecificOrganizationReferenceIDXpath(Util.csvToList(organizations), _responsePrefix);
            _attributesMap.put(organizationAttribute, xpath);
        }

        // Create xslt request xml from _attributesMap
        xsltRequest = createXSLTXmlFromMap(_attributesMap);

        // Print xsltRequest in log
        LOGGER.debug(() -> "XSLT File :" + xsltRequest);

        /*
        Now removing the attributes from the _attributes list that were only added for the XSLT request
         */
        _attributes.remove("IS_ACTIVE");

        if (_attributes.contains("WORKER_STATUS")) {
            _attributes.remove("IS_RETIRED");
            _attributes.remove("IS_TERMINATED");
        }

        _attributes.remove("PHONE_HOME_DESCRIPTOR");
        _attributes.remove("PHONE_WORK_DESCRIPTOR");

        if (_attributes.contains("ADDITIONAL_PHONE_HOME_DESCRIPTOR")) {
            _attributes.remove("ADDITIONAL_PHONE_HOME_DESCRIPTOR");
        }
        if (_attributes.contains("ADDITIONAL_PHONE_WORK_DESCRIPTOR")) {
            _attributes.remove("ADDITIONAL_PHONE_WORK_DESCRIPTOR");
        }

        _attributes.remove("CHECK_LATEST_WORKER_RECORD");
        _attributes.remove("IS_RESCIND");
        _attributes.remove("IS_CORRECTED");
        _attributes.remove("HOME_COUNTRY");

        if (isOpRead) {
            // We have already populated values for the above attributes, hence removing it afterwards
            if (removePrimaryPhoneHomeAttr) {
                _attributes.remove("PHONE_HOME");
            }
            if (removePrimaryPhoneWorkAttr) {
                _attributes.remove("PHONE_WORK");
            }
            if (removePrimaryEmailHomeAttr) {
                _attributes.remove("EMAIL_ADDRESS_HOME");
            }
            if (removePrimaryEmailWorkAttr) {
                _attributes.remove("EMAIL_ADDRESS_WORK");
            }
            _attributes.remove("ADDITIONAL_PHONE_WORK_WID");
            _attributes.remove("ADDITIONAL_PHONE_HOME_WID");
            _attributes.remove("PRIMARY_PHONE_WORK_WID");
            _attributes.remove("PRIMARY_PHONE_HOME_WID");
            _attributes.remove("ADDITIONAL_EMAIL_WORK_WID");
            _attributes.remove("ADDITIONAL_EMAIL_HOME_WID");
            _attributes.remove("PRIMARY_EMAIL_WORK_WID");
            _attributes.remove("PRIMARY_EMAIL_HOME_WID");
        }
    }

    /**
     * Builds the xpath of a work or home mobile/telephone attribute, stores it in
     * attributesMapWithXpath and persists that map in the connector state.
     */
    private void createXpathForMobileAndTelephone(Map<String, String> attributesMapWithXpath, String xpathAttribute) {

        // These xpaths use the fixed prefix ns1, not _responsePrefix. They match only public phone
        // data of usage WORK or HOME, with the device type ID inserted between start and end.
        String startXpathForWork = "ns1:Worker_Data/ns1:Personal_Data/ns1:Contact_Data/ns1:Phone_Data[(ns1:Usage_Data[@ns1:Public='true']/ns1:Type_Data/ns1:Type_Reference/ns1:ID[@ns1:type='Communication_Usage_Type_ID'] ='WORK') and (ns1:Phone_Device_Type_Reference/ns1:ID[@ns1:type='Phone_Device_Type_ID']='";

        String startXpathForHome = "ns1:Worker_Data/ns1:Personal_Data/ns1:Contact_Data/ns1:Phone_Data[(ns1:Usage_Data[@ns1:Public='true']/ns1:Type_Data/ns1:Type_Reference/ns1:ID[@ns1:type='Communication_Usage_Type_ID'] ='HOME') and (ns1:Phone_Device_Type_Reference/ns1:ID[@ns1:type='Phone_Device_Type_ID']='";

        String endXpath = null;
        // The version setting must be present; equalsIgnoreCase on a missing value throws
        // NullPointerException. Version 32.1 reads Workday_Traditional_Formatted_Phone, any other
        // version reads Formatted_Phone.
        if (config.getString("version").equalsIgnoreCase("32.1")){
            endXpath = "')]/@ns1:Workday_Traditional_Formatted_Phone";
        }
        else{
            endXpath = "')]/@ns1:Formatted_Phone";
        }


        String centerXpath = null;

        // There is no default case. If no reference ID is found, centerXpath stays null and string
        // concatenation inserts the text "null" into the xpath.
        switch (xpathAttribute) {
            case "WORK_MOBILE":
                centerXpath = createCenterXpath(xpathAttribute, "Mobile");
                break;
            case "WORK_TELEPHONE":
                centerXpath = createCenterXpath(xpathAttribute, "Telephone");
                break;
            case "HOME_MOBILE":
                centerXpath = createCenterXpath(xpathAttribute, "Mobile");
                break;
            case "HOME_TELEPHONE":
                centerXpath = createCenterXpath(xpathAttribute, "Telephone");
                break;
        }

        String xpathForMobileOrTelephone;

        // Create the xpathForMobileOrTelephone whether it is work or home
        if (xpathAttribute.equalsIgnoreCase("WORK_TELEPHONE") || (xpathAttribute.equalsIgnoreCase("WORK_MOBILE"))) {
            xpathForMobileOrTelephone =
                    startXpathForWork
                            + centerXpath
                            + endXpath;
        } else {
            xpathForMobileOrTelephone =
                    startXpathForHome
                            + centerXpath
                            + endXpath;
        }

        // Log xpathForMobileOrTelephone in log file.
        LOGGER.debug(() -> "Xpath for " + xpathAttribute + " is: " + xpathForMobileOrTelephone);

        // Put the xpathForMobileOrTelephone for particular xpathAttribute in attributesMapWithXpath
        attributesMapWithXpath.put(xpathAttribute, xpathForMobileOrTelephone);

        // Set the ConnectorState with name "XpathAttributesMap" as attributesMapWithXpath.
        setConnectorState("XpathAttributesMap", attributesMapWithXpath);
        // Persist the connector state to the application
        saveConnectorState();

        // Logging the persisted attributesMapWithXpath
        LOGGER.diag(() -> "AttributesMapWithXpath is being persisted in application: " + attributesMapWithXpath);

    }

    /**
     * Returns the Phone_Device_Type_ID reference ID for the given phone device type,
     * or null if it is not known.
     */
    private String createCenterXpath(String xpathAttribute, String phoneDeviceType) {

        final Map referenceIdMap = (Map) config.getAttribute("ReferenceIDMap");

        // Now fetching the IDs from MS only if ReferenceIDMap is not empty in application and holds no Phone_Device_Type_ID entries
        if (!Util.isEmpty(referenceIdMap) && Util.isEmpty((Map) referenceIdMap.get("Phone_Device_Type_ID"))) {

            final List<String> refIDList = new ArrayList<>();
            refIDList.add("Phone_Device_Type_ID");

            //Call to fetchReferenceIDsFromMS to get Reference IDs from MS
            fetchReferenceIDsFromMS(refIDList);
        }

        String centerXpath = null;

        if ((null != referenceIdMap) && (null != referenceIdMap.get("Phone_Device_Type_ID"))) {
            final Map phoneDeviceTypeID = (HashMap) referenceIdMap.get("Phone_Device_Type_ID");
            centerXpath = (String) phoneDeviceTypeID.get(phoneDeviceType);
        }

        return centerXpath;
    }

    /**
     * Builds the xpaths of the custom attributes (names ending in "__c") in the given attribute list.
     */
    private Map<String, String> getCustomAttributeXpathMap(ArrayList<String> _attributes) {

        final Map<String, String> customAttributeXpathMap = new HashMap<>();
        // Forming the xpath For the custom attribute.
        final String preXpath = _responsePrefix + ":Worker_Data/" + _responsePrefix + ":Integration_Field_Override_Data["
                + _responsePrefix + ":Field_Reference["
                + _responsePrefix + ":ID[@" + _responsePrefix + ":type='Integration_Document_Field_Name']='";
        final String postXpath = "']]/" + _responsePrefix + ":Value";

        String custXpath = null;
        for (final String schemaAttribute : _attributes) {

            // Construct only for custom attribute and ignore all the other Schema attributes
            if (!schemaAttribute.isEmpty() && schemaAttribute.toLowerCase().endsWith("__c")) {
                String xpath = schemaAttribute.substring(0, schemaAttribute.length() - 3);

                // Adopts the schema's exact spelling of the latest-worker-record attribute when
                // the names match ignoring case. A null field never matches.
                if (schemaAttribute.equalsIgnoreCase(ATTR_LATEST_WORKER_RECORD)) {
                    ATTR_LATEST_WORKER_RECORD = schemaAttribute;
                }

                custXpath = preXpath + xpath + postXpath;
                customAttributeXpathMap.put(schemaAttribute, custXpath);
            }
        }

        return customAttributeXpathMap;
    }
}
