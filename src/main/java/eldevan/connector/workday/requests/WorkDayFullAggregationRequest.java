/*
 * Builds the Axis2 data-binding request objects for Workday worker and organization fetches from
 * connector settings. A caller typically gets a response group from setResponseGroupFilter and a
 * criteria object from setRequestCriteria. Other methods then change that criteria in place:
 * transaction-log date windows for future or past-termination business processes, eligibility and
 * integration-system criteria through setCriteria, and organization references. Organization
 * paging alternates createFetchOrganizationListRequest with prepareOrganizationListFromResponse,
 * keeping page counters and collected reference IDs in a shared WorkDayVariablesUtility that
 * setRequestToFetchWorkersViaOrganization later reads. Every method is static and the class keeps
 * no state except its logger.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;

import workday.com.Count_type1;
import workday.com.Effective_And_Updated_DateTime_DataType;
import workday.com.Eligibility_Criteria_DataType;
import workday.com.External_Field_and_Parameter_Initialization_ProviderObjectIDType;
import workday.com.External_Field_and_Parameter_Initialization_ProviderObjectType;
import workday.com.External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration;
import workday.com.Field_And_Parameter_Criteria_DataType;
import workday.com.Get_Organizations_Request;
import workday.com.Get_Organizations_RequestType;
import workday.com.Get_Organizations_Response;
import workday.com.Get_Organizations_ResponseType;
import workday.com.Get_Workers_Request;
import workday.com.Integration_Document_FieldObjectIDType;
import workday.com.Integration_Document_FieldObjectType;
import workday.com.Integration_Document_FieldReferenceEnumeration;
import workday.com.OrganizationObjectIDType;
import workday.com.OrganizationObjectType;
import workday.com.OrganizationReferenceEnumeration;
import workday.com.Organization_Request_CriteriaType;
import workday.com.Organization_Response_DataType;
import workday.com.Organization_Response_GroupType;
import workday.com.Organization_TypeObjectIDType;
import workday.com.Organization_TypeObjectType;
import workday.com.Organization_TypeReferenceEnumeration;
import workday.com.Organization_WWSType;
import workday.com.Organization_WWS_DataType;
import workday.com.Page_type1;
import workday.com.Parent_type_type0;
import workday.com.Response_FilterType;
import workday.com.Response_ResultsType;
import workday.com.Total_Pages_type1;
import workday.com.Transaction_Log_CriteriaType;
import workday.com.Transaction_Log_CriteriaTypeChoice_type0;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Transaction_Type_ReferencesType;
import workday.com.WorkerObjectIDType;
import workday.com.WorkerObjectType;
import workday.com.WorkerReferenceEnumeration;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Request_ReferencesType;
import workday.com.Worker_Response_GroupType;

/**
 * Class for supporting full aggregation for workday connector
 */
public class WorkDayFullAggregationRequest {

    /**
     * Single logger shared by every static method here. Messages are passed as lambdas, so the
     * text is only built when the logger evaluates the supplier.
     */
    private final static ConnectorLogger LOGGER =
            ConnectorLogger.getLogger(WorkDayFullAggregationRequest.class);

    /**
     * default Constructor
     */
    public WorkDayFullAggregationRequest() {

    }

    /**
     * Create a response filter from Connector attributes
     * 
     * @param - Map<String, String> responseGroupMap - Response Group Object
     * @return - Worker_Response_GroupType - WorkDay model type for response filter.
     */
    public static Worker_Response_GroupType setResponseGroupFilter(
            Map<String, String> responseGroupMap, List<String> schemaAttr, String APIVersion) {

        // Every flag below follows one pattern. A map value that passes Util.isNotNullOrEmpty is
        // parsed with Boolean.parseBoolean; otherwise a fixed per-flag default applies.
        // parseBoolean yields true only for "true" in any letter case, so a configured "yes" or
        // "1" turns the flag off instead of falling back to the default. The map must be non-null
        // because get is called on it directly. APIVersion must be non-null because
        // equalsIgnoreCase is invoked on it further down.
        Worker_Response_GroupType responseGroupType = new Worker_Response_GroupType();
        // Dumps the whole configured map. This shows which keys were present before the defaults
        // below fill in the rest.
        LOGGER.debug(() -> "Workday response filters configured " + responseGroupMap.toString());
        // The first five organization exclusions (companies, company hierarchies, cost center
        // hierarchies, cost centers, custom organizations) default to false. That data is returned
        // unless the map explicitly holds "true".
        responseGroupType.setExclude_Companies(Util.isNotNullOrEmpty(
                responseGroupMap.get("Exclude_Companies"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Companies"))
                        : false);

        responseGroupType
                .setExclude_Company_Hierarchies(Util.isNotNullOrEmpty(responseGroupMap
                        .get("Exclude_Company_Hierarchies"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Company_Hierarchies"))
                                : false);

        responseGroupType
                .setExclude_Cost_Center_Hierarchies(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Exclude_Cost_Center_Hierarchies"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Exclude_Cost_Center_Hierarchies"))
                                        : false);

        responseGroupType.setExclude_Cost_Centers(Util.isNotNullOrEmpty(
                responseGroupMap.get("Exclude_Cost_Centers"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Cost_Centers"))
                        : false);

        responseGroupType
                .setExclude_Custom_Organizations(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Custom_Organizations"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Custom_Organizations"))
                                : false);

        // From here the organization exclusions default to true: location hierarchies, matrix
        // organizations, support role data, pay groups, region hierarchies, regions and teams.
        // They are left out unless the map holds "true" in any case, parsed to false only when a
        // value is given and is not "true".
        responseGroupType.setExclude_Location_Hierarchies(Util.isNotNullOrEmpty(
                responseGroupMap.get("Exclude_Location_Hierarchies"))
                        ? Boolean.parseBoolean(
                                responseGroupMap.get("Exclude_Location_Hierarchies"))
                        : true);

        responseGroupType
                .setExclude_Matrix_Organizations(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Matrix_Organizations"))
                                ? Boolean.parseBoolean(
                                        responseGroupMap.get("Exclude_Matrix_Organizations"))
                                : true);

        responseGroupType.setExclude_Organization_Support_Role_Data(Util.isNotNullOrEmpty(
                responseGroupMap.get("Exclude_Organization_Support_Role_Data"))
                        ? Boolean.parseBoolean(
                                responseGroupMap.get("Exclude_Organization_Support_Role_Data"))
                        : true);

        responseGroupType
                .setExclude_Pay_Groups(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Pay_Groups"))
                                ? Boolean.parseBoolean(
                                        responseGroupMap.get("Exclude_Pay_Groups"))
                                : true);

        responseGroupType.setExclude_Region_Hierarchies(Util.isNotNullOrEmpty(
                responseGroupMap.get("Exclude_Region_Hierarchies"))
                        ? Boolean.parseBoolean(
                                responseGroupMap.get("Exclude_Region_Hierarchies"))
                        : true);

        responseGroupType
                .setExclude_Regions(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Regions"))
                                ? Boolean.parseBoolean(
                                        responseGroupMap.get("Exclude_Regions"))
                                : true);

        responseGroupType.setExclude_Teams(Util.isNotNullOrEmpty(
                responseGroupMap.get("Exclude_Teams"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Teams")) : true);

        /*
         * Responses groups for Workers
         */
        responseGroupType
                .setInclude_Account_Provisioning(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Account_Provisioning"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Account_Provisioning"))
                                : true);

        // Like Include_Account_Provisioning just above, most worker sections in this block default
        // to true, so an empty map asks Workday for a broad worker record. The exceptions that
        // default to false are marked where they occur.
        responseGroupType
                .setInclude_Background_Check_Data(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Background_Check_Data"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Background_Check_Data"))
                                        : true);

        // One of the few worker sections that defaults to false. Benefit enrollments are only
        // requested when the map holds "true".
        responseGroupType.setInclude_Benefit_Enrollments(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Benefit_Enrollments"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Include_Benefit_Enrollments"))
                        : false);

        responseGroupType
                .setInclude_Career(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Career"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Career"))
                                        : true);

        responseGroupType
                .setInclude_Compensation(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Compensation"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Compensation"))
                                : true);

        responseGroupType
                .setInclude_Development_Items(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Development_Items"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Development_Items"))
                                : true);

        responseGroupType
                .setInclude_Employee_Contract_Data(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Employee_Contract_Data"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Employee_Contract_Data"))
                                        : true);

        responseGroupType
                .setInclude_Employee_Review(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Employee_Review"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Employee_Review"))
                                : true);

        responseGroupType.setInclude_Employment_Information(
                Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Employment_Information"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Employment_Information"))
                                : true);

        responseGroupType
                .setInclude_Feedback_Received(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Feedback_Received"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Feedback_Received"))
                                : true);

        responseGroupType
                .setInclude_Goals(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Goals"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Goals"))
                                : true);

        responseGroupType.setInclude_Management_Chain_Data(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Management_Chain_Data"))
                        ? Boolean.parseBoolean(
                                responseGroupMap.get("Include_Management_Chain_Data"))
                        : true);

        responseGroupType.setInclude_Organizations(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Organizations"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Include_Organizations"))
                        : true);

        responseGroupType.setInclude_Personal_Information(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Personal_Information"))
                        ? Boolean.parseBoolean(
                                responseGroupMap.get("Include_Personal_Information"))
                        : true);

        responseGroupType
                .setInclude_Qualifications(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Qualifications"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Qualifications"))
                                : true);

        responseGroupType
                .setInclude_Reference(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Reference"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Reference"))
                                        : true);

        responseGroupType.setInclude_Related_Persons(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Related_Persons"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Include_Related_Persons"))
                        : true);

        responseGroupType
                .setInclude_Roles(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Roles"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Roles"))
                                : true);

        // Sits among the worker includes but is an exclusion. Defaulting to true means supervisory
        // organizations are left out unless the map sets this key to a non-"true" value.
        responseGroupType
                .setExclude_Supervisory_Organizations(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Supervisory_Organizations"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Supervisory_Organizations"))
                                : true);

        // Two keys feed this flag. Include_Benefit_Eligibility wins when present. Otherwise
        // excludeBenefitEligibility is parsed and inverted. Otherwise the default is true.
        // Example: Include absent and excludeBenefitEligibility "true" gives false; Include
        // "false" with exclude "false" gives false, because the first key is checked first; both
        // absent gives true.
        responseGroupType
                .setInclude_Benefit_Eligibility(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Benefit_Eligibility"))
                                ? Boolean.parseBoolean(
                                        responseGroupMap.get("Include_Benefit_Eligibility"))
                                : (Util.isNotNullOrEmpty(
                                        responseGroupMap.get("excludeBenefitEligibility"))
                                                ? !Boolean.parseBoolean(
                                                        responseGroupMap.get("excludeBenefitEligibility"))
                                                : true));

        // The photo is only requested when the key is set and the schema attribute list is
        // non-empty and contains both "IMAGE" and "IMAGE_NAME". Example: Include_Photo "true" with
        // a schema lacking IMAGE_NAME still yields false.
        responseGroupType.setInclude_Photo(
                Util.isNotNullOrEmpty(responseGroupMap.get("Include_Photo"))
                        && !Util.isEmpty(schemaAttr) && schemaAttr.contains("IMAGE")
                        && schemaAttr.contains("IMAGE_NAME")
                                ? Boolean.parseBoolean(responseGroupMap.get("Include_Photo")) : false);

        responseGroupType.setInclude_Photo(
                Util.isNotNullOrEmpty(responseGroupMap.get("Include_Photo"))
                        && !Util.isEmpty(schemaAttr) && schemaAttr.contains("IMAGE")
                        && schemaAttr.contains("IMAGE_NAME")
                                ? Boolean.parseBoolean(responseGroupMap.get("Include_Photo")) : false);

        responseGroupType
                .setInclude_Skills(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Skills"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Skills"))
                                : true);

        responseGroupType
                .setInclude_Succession_Profile(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Succession_Profile"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Succession_Profile"))
                                        : true);

        responseGroupType
                .setInclude_Talent_Assessment(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Talent_Assessment"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Talent_Assessment"))
                                        : true);

        responseGroupType
                .setInclude_User_Account(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_User_Account"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_User_Account"))
                                : true);
        // Worker documents and additional jobs default to false, unlike the surrounding worker
        // sections, so they must be switched on explicitly.
        responseGroupType
                .setInclude_Worker_Documents(
                        Util.isNotNullOrEmpty(
                                responseGroupMap.get("Include_Worker_Documents"))
                                        ? Boolean.parseBoolean(responseGroupMap
                                                .get("Include_Worker_Documents"))
                                        : false);
        responseGroupType.setInclude_Additional_Jobs(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Additional_Jobs"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Include_Additional_Jobs"))
                        : false);

        // These three setters run only when APIVersion equals "30.1", ignoring case. For any other
        // version this method leaves those fields untouched on the new bean. A null APIVersion
        // throws NullPointerException here.
        if (APIVersion.equalsIgnoreCase("30.1")) {
            responseGroupType.setInclude_Subevents_for_Corrected_Transaction(
                    Util.isNotNullOrEmpty(responseGroupMap.get("Include_Subevents_for_Corrected_Transaction"))
                            ? Boolean.parseBoolean(responseGroupMap
                                    .get("Include_Subevents_for_Corrected_Transaction"))
                            : false);
            responseGroupType
                    .setInclude_Subevents_for_Rescinded_Transaction(
                            Util.isNotNullOrEmpty(
                                    responseGroupMap.get("Include_Subevents_for_Rescinded_Transaction"))
                                            ? Boolean.parseBoolean(responseGroupMap
                                                    .get("Include_Subevents_for_Rescinded_Transaction"))
                                            : false);
            responseGroupType
                    .setInclude_Extended_Employee_Contract_Details(
                            Util.isNotNullOrEmpty(
                                    responseGroupMap.get("Include_Extended_Employee_Contract_Details"))
                                            ? Boolean.parseBoolean(responseGroupMap
                                                    .get("Include_Extended_Employee_Contract_Details"))
                                            : false);
        }
        // The remaining worker sections (multiple managers, collective agreement, probation
        // period, contingent worker tax forms) default to false.
        responseGroupType.setInclude_Multiple_Managers_in_Management_Chain_Data(
                Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Multiple_Managers_in_Management_Chain_Data"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Multiple_Managers_in_Management_Chain_Data"))
                                : false);
        responseGroupType.setInclude_Collective_Agreement_Data(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Collective_Agreement_Data"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Include_Collective_Agreement_Data"))
                        : false);
        responseGroupType.setInclude_Probation_Period_Data(Util.isNotNullOrEmpty(
                responseGroupMap.get("Include_Probation_Period_Data"))
                        ? Boolean.parseBoolean(responseGroupMap.get("Include_Probation_Period_Data"))
                        : false);
        responseGroupType.setInclude_Contingent_Worker_Tax_Authority_Form_Information(
                Util.isNotNullOrEmpty(
                        responseGroupMap.get("Include_Contingent_Worker_Tax_Authority_Form_Information"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Include_Contingent_Worker_Tax_Authority_Form_Information"))
                                : false);

        // Fund, grant, business unit, program and gift exclusions, with their hierarchies, all
        // default to true. That organization data is omitted unless a non-"true" value is
        // configured.
        responseGroupType
                .setExclude_Funds(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Funds"))
                                ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Funds"))
                                : true);

        responseGroupType
                .setExclude_Fund_Hierarchies(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Fund_Hierarchies"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Fund_Hierarchies"))
                                : true);

        responseGroupType
                .setExclude_Grants(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Grants"))
                                ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Grants"))
                                : true);

        responseGroupType
                .setExclude_Grant_Hierarchies(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Grant_Hierarchies"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Grant_Hierarchies"))
                                : true);

        responseGroupType
                .setExclude_Business_Units(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Business_Units"))
                                ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Business_Units"))
                                : true);

        responseGroupType
                .setExclude_Business_Unit_Hierarchies(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Business_Unit_Hierarchies"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Business_Unit_Hierarchies"))
                                : true);

        responseGroupType
                .setExclude_Programs(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Programs"))
                                ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Programs"))
                                : true);

        responseGroupType
                .setExclude_Program_Hierarchies(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Program_Hierarchies"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Program_Hierarchies"))
                                : true);

        responseGroupType
                .setExclude_Gifts(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Gifts"))
                                ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Gifts"))
                                : true);

        responseGroupType
                .setExclude_Gift_Hierarchies(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Gift_Hierarchies"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Gift_Hierarchies"))
                                : true);

        // A fresh object is built on each call. The caller owns it and may change it further, as
        // setFutureWorkerRequest does by switching on transaction log data.
        return responseGroupType;
    }

    /**
     * 
     * @param - Map<String, String> responseGroupMap - map of configured fields
     * @param - boolean excludeInactiveWorkers - should exclude inactive workers or not
     * @return - Worker_Request_CriteriaType - Type of criteria object
     */
    public static Worker_Request_CriteriaType setRequestCriteria(Map<String, String> responseGroupMap,
            boolean excludeInactiveWorkers) {
        // Contingent worker and employee exclusions default to false, so both populations are
        // returned unless configured. The inactive-worker flag is not read from the map but taken
        // straight from the argument. Example: an empty map with excludeInactiveWorkers true asks
        // for active employees and contingent workers only.
        Worker_Request_CriteriaType request_CriteriaType = new Worker_Request_CriteriaType();
        request_CriteriaType
                .setExclude_Contingent_Workers(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Contingent_Workers"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Contingent_Workers"))
                                : false);
        request_CriteriaType
                .setExclude_Employees(Util.isNotNullOrEmpty(
                        responseGroupMap.get("Exclude_Employees"))
                                ? Boolean.parseBoolean(responseGroupMap
                                        .get("Exclude_Employees"))
                                : false);
        request_CriteriaType.setExclude_Inactive_Workers(excludeInactiveWorkers);
        return request_CriteriaType;
    }

    /**
     * 
     * @param - List<String> integrationSystemID - String integration System ID.
     * @return - Field_And_Parameter_Criteria_DataType - WorkDay model type for provider refernce
     */
    public static Field_And_Parameter_Criteria_DataType setIntegrationSystem(
            List<String> integrationSystemID) {
        // Stays null when Util.isEmpty reports the list as empty. setCriteria relies on that null
        // to leave the field-and-parameter criteria unset.
        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = null;
        if (!Util.isEmpty(integrationSystemID)) {
            int count = 0;
            fieldAndParamCriteriaDataType = new Field_And_Parameter_Criteria_DataType();
            // The array is sized to the list and filled by count in iteration order. Every slot
            // from 0 to size-1 receives an entry and no null gaps remain.
            External_Field_and_Parameter_Initialization_ProviderObjectType[] providerRefType = new External_Field_and_Parameter_Initialization_ProviderObjectType[integrationSystemID
                    .size()];
            // One enumeration instance, typed "Integration_System_ID", is shared by every provider
            // ID built in the loop.
            External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration externalFieldAndParamenum =
                    new External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration();
            externalFieldAndParamenum
                    .setExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration(
                            "Integration_System_ID");
            // Each integration system ID becomes its own provider reference holding a one-element
            // ID array. Example: ["A","B"] gives two providers, each with a single ID of type
            // Integration_System_ID. Duplicate IDs are kept as duplicate providers.
            for (String IntegrationSysID : integrationSystemID) {
                External_Field_and_Parameter_Initialization_ProviderObjectType provRefType =
                        new External_Field_and_Parameter_Initialization_ProviderObjectType();
                provRefType.setDescriptor("Field Override Configuration");
                External_Field_and_Parameter_Initialization_ProviderObjectIDType extFieldIDType =
                        new External_Field_and_Parameter_Initialization_ProviderObjectIDType();
                External_Field_and_Parameter_Initialization_ProviderObjectIDType extFieldId[] =
                        new External_Field_and_Parameter_Initialization_ProviderObjectIDType[1];
                extFieldIDType.setType(externalFieldAndParamenum);
                extFieldIDType.setString(IntegrationSysID);
                extFieldId[0] = extFieldIDType;
                provRefType.setID(extFieldId);
                providerRefType[count] = provRefType;
                count++;
            }
            fieldAndParamCriteriaDataType.setProvider_Reference(providerRefType);
        }
        return fieldAndParamCriteriaDataType;
    }

    /**
     * 
     * @param - String workerType - type of the worker reference ID.
     * @param - String employeeID - ID passed with workday request.
     * @return - Worker_Request_ReferencesType -WorkDay model object for worker request.
     */
    public static Worker_Request_ReferencesType setIndiviualWorkerRequest(String workerType,
            String employeeID) {
        // Builds a reference for exactly one worker. workerType is written as the ID type and
        // employeeID as the value, so the type string must be one the Workday worker reference
        // enumeration accepts.
        Worker_Request_ReferencesType workerRequestRefType = new Worker_Request_ReferencesType();
        WorkerObjectType workerObjType = new WorkerObjectType();
        WorkerObjectIDType workerObjectIdType = new WorkerObjectIDType();
        WorkerReferenceEnumeration refenumeration = new WorkerReferenceEnumeration();
        refenumeration.setWorkerReferenceEnumeration(workerType);
        workerObjectIdType.setType(refenumeration);
        workerObjectIdType.setString(employeeID);
        workerObjType.addID(workerObjectIdType);
        // The one-element array makes the request target only this worker. setWorker_Reference
        // replaces rather than appends, and the object is new anyway.
        WorkerObjectType WorkerObjectTypeArray[] = new WorkerObjectType[1];
        WorkerObjectTypeArray[0] = workerObjType;
        workerRequestRefType.setWorker_Reference(WorkerObjectTypeArray);

        return workerRequestRefType;
    }

    /**
     * Method to set parameters in request for fetching future workers
     * 
     * @param - int futureOffset - offset for fetching future date.
     * @param - Date lastDateOfAggregation - start date for fetching future data
     * @param - String serverTimeZone - Time zone for getting current date.
     * @param - List<String> futureBusinessProcesses - List of business processes to be fetched in
     *        the call.
     * @param - Worker_Request_CriteriaType workerRequestCriteria.
     * @param - Worker_Response_GroupType workerResponseGroupType.
     * @param - boolean isFutureTerminationRequest - to identify future terminated worker request.
     */
    public static void setFutureWorkerRequest(int futureOffset, Date lastDateOfAggregation,
            String serverTimeZone, List<String> futureBusinessProcesses,
            Worker_Request_CriteriaType workerRequestCriteria,
            Worker_Response_GroupType workerResponseGroupType, boolean isFutureTerminationRequest) {
        // Computes one transaction-log window and appends it to workerRequestCriteria. The window
        // runs from the start of the last aggregation day (plus one day for non-termination
        // requests) to the end of the current day plus futureOffset days. Example: last run on day
        // 10, today day 15, futureOffset 30, not a termination request: from is the start of day
        // 11 and through is the end of day 45.
        Calendar effective_from = null;
        Calendar effective_through = null;

        // Two separate calendars are initialized so that shifting one bound never moves the other.
        effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

        // set effective_through date as per current date.

        Date currentDate = WorkDayCommonHelperUtility
                .getCurrentDate(serverTimeZone);
        Date currentAggregationDate = null;

        // The end-of-day value is written into effective_through first. The futureOffset days are
        // then added to it.
        currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, currentDate);
        effective_through.setTime(currentAggregationDate);
        // This must come after setTime, because setTime would discard an earlier add. A zero
        // offset leaves the window ending at the end of today.
        effective_through.add(Calendar.DATE, futureOffset);

        // effective_from starts at the last aggregation date, or today when there is none
        lastDateOfAggregation = lastDateOfAggregation != null ? lastDateOfAggregation
                : currentAggregationDate;
        // Reassigning the parameter only changes the local copy; the caller's Date is untouched.
        // When no previous aggregation date was given, today's value computed above is used. The
        // window then starts today for termination requests and tomorrow otherwise.
        lastDateOfAggregation = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastDateOfAggregation);
        effective_from.setTime(lastDateOfAggregation);

        // To get new joiner we need more than = date
        if (!isFutureTerminationRequest) {
            // Moving the start forward one day keeps the last aggregated day out of new-joiner
            // requests. Future-termination requests keep that day inclusive. Example: last run on
            // day 10 gives a start of day 11 for joiners and day 10 for terminations.
            effective_from.add(Calendar.DATE, 1);
        }

        // update time as PSt time
        updateTimeAsPerPst(effective_from, serverTimeZone);
        // Both bounds are shifted by the same whole-hour difference, so the window length is
        // unchanged and only its position moves.
        updateTimeAsPerPst(effective_through, serverTimeZone);

        // The finished window is passed to getTransactionLogForFutureWorkers, which appends a new
        // criterion to workerRequestCriteria. Transaction log data is then switched on in the
        // response group. Both arguments are changed in place and nothing is returned.
        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data =
                new Effective_And_Updated_DateTime_DataType();
        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);

        // create request for fetching future workers
        getTransactionLogForFutureWorkers(localTransaction_Date_Range_Data, workerRequestCriteria,
                futureBusinessProcesses);
        // set response group for transaction logs
        workerResponseGroupType.setInclude_Transaction_Log_Data(true);

    }


    /**
     * Method for getting PST time from current server date
     * 
     * @param - Calendar effective_from - start date
     * @param - String serverTimeZone - server time zone
     * @return - void
     */
    public static void updateTimeAsPerPst(Calendar effective_from, String serverTimeZone) {
        // Adds the difference between the server zone's and the "PST" zone's raw offsets, in whole
        // hours. Raw offsets ignore daylight saving, and integer division truncates toward zero.
        // Example: server "GMT" gives (0 - (-28800000)) / 3600000 = 8, so 8 hours are added.
        // "Asia/Kolkata" gives 13.5, truncated to 13. TimeZone.getTimeZone returns GMT for an
        // unrecognized ID.
        TimeZone pstTimeZone = TimeZone.getTimeZone("PST");
        TimeZone serverTZ = TimeZone.getTimeZone(serverTimeZone);
        int diff = (serverTZ.getRawOffset() - pstTimeZone.getRawOffset()) / (60 * 60 * 1000);
        effective_from.add(Calendar.HOUR, diff);
    }

    /**
     * Method to get difference in hours between server and PST time
     * 
     * @param - String serverTimeZone - server time zon.
     */
    public static int getTimeZoneDifferenceWithPST(String serverTimeZone) {
        // Same computation as updateTimeAsPerPst, but the hour difference is returned instead of
        // applied. Example: "America/New_York" has raw offset -5 hours, so the result is -5 - (-8)
        // = 3.
        TimeZone pstTimeZone = TimeZone.getTimeZone("PST");
        TimeZone serverTZ = TimeZone.getTimeZone(serverTimeZone);
        return (serverTZ.getRawOffset() - pstTimeZone.getRawOffset()) / (60 * 60 * 1000);
    }

    /**
     * 
     * Method for building request for fetching future workers
     * 
     * @param - Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data.
     * @param - Worker_Request_CriteriaType workerRequestCriteria - configured response object.
     * @param - List<String> futureBusinessProcesses - list of future business processes from
     *        configuration.
     * 
     * @return - void
     */
    public static void getTransactionLogForFutureWorkers(
            Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data,
            Worker_Request_CriteriaType workerRequestCriteria, List<String> futureBusinessProcesses) {
        // Each call builds one complete transaction-log criterion. It holds the given date range
        // plus business-process type references, and the choice wrapper carries the references as
        // the request types require.
        Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data =
                new Transaction_Log_CriteriaType();

        Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 =
                new Transaction_Log_CriteriaTypeChoice_type0();

        Transaction_Type_ReferencesType localTransaction_Type_References =
                new Transaction_Type_ReferencesType();
        Transaction_Log_TypeReferenceEnumeration localType =
                new Transaction_Log_TypeReferenceEnumeration();

        // Every business process name passed below is tagged with this same
        // "Business_Process_Type" enumeration instance.
        localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");

        LOGGER.debug(() -> "Additional Business process list to fetch future workers ");
        // create business process for future workers
        addTransactionLogsForBusinessProcesses(futureBusinessProcesses, localType,
                localTransaction_Type_References);

        // When the process list is empty, the references container is still attached but holds no
        // entries.
        localTransaction_Log_CriteriaTypeChoice_type0
                .setTransaction_Type_References(localTransaction_Type_References);

        localTransaction_Log_Criteria_Data
                .setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
        localTransaction_Log_Criteria_Data
                .setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);

        // The criterion is appended, not set. Calling this for both future workers and past
        // terminations on the same criteria object leaves two transaction-log criteria, each with
        // its own window.
        workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);

    }

    /**
     * 
     * Method to add business process in request
     * 
     * @param - List<String> futureDataBusinessProcesses
     * @param - Transaction_Log_TypeReferenceEnumeration localType
     * @param - Transaction_Type_ReferencesType localTransaction_Type_References
     */
    public static void addTransactionLogsForBusinessProcesses(
            List<String> futureDataBusinessProcesses,
            Transaction_Log_TypeReferenceEnumeration localType,
            Transaction_Type_ReferencesType localTransaction_Type_References) {
        // Nothing is added when Util.isEmpty reports the list as empty. Otherwise each name,
        // duplicates included, becomes one reference built by WorkDayCommonHelperUtility with the
        // shared type enumeration and is appended in list order.
        if (!Util.isEmpty(futureDataBusinessProcesses)) {
            LOGGER.debug(() -> "Additional Business process list to fetch future data "
                    + futureDataBusinessProcesses);

            for (String futureProcess : futureDataBusinessProcesses) {
                // set business process reference in workday request
                Transaction_Log_TypeObjectType localTransaction_Type_Reference_for_future =
                        WorkDayCommonHelperUtility.getTransactionLogTypeObjectType(futureProcess,
                                localType);
                LOGGER.debug(() -> futureProcess + " : Additional Business process added for future");

                localTransaction_Type_References
                        .addTransaction_Type_Reference(localTransaction_Type_Reference_for_future);
            }
        }
    }

    /**
     * Method to Set parameters in request for fetching terminated workers
     * 
     * @param - int pastTerminationOffset.
     * @param - Date lastDateOfAggregation - start date.
     * @param - String serverTimeZone - timezone of server.
     * @param - List<String> pastTerminationBusinessProcesses.
     * @param - Worker_Request_CriteriaType workerRequestCriteria - configured response object.
     * @param - Worker_Response_GroupType workerResponseGroupType.
     */
    public static void setPastTerminatedWorkerRequest(int pastTerminationOffset,
            Date lastDateOfAggregation, String serverTimeZone,
            List<String> pastTerminationBusinessProcesses,
            Worker_Request_CriteriaType workerRequestCriteria,
            Worker_Response_GroupType workerResponseGroupType) {
        // Passing null for config and the variables holder disables every split-offset branch. The
        // window then ends at the end of today and starts pastTerminationOffset days back, or at
        // the fixed early day when the offset is zero or negative.
        setPastTerminatedWorkerRequest(pastTerminationOffset, lastDateOfAggregation, serverTimeZone,
                pastTerminationBusinessProcesses, workerRequestCriteria, workerResponseGroupType,
                null, null);
    }

    /**
     * Method to Set parameters in request for fetching terminated workers
     * 
     * @param - int pastTerminationOffset.
     * @param - Date lastDateOfAggregation - start date.
     * @param - String serverTimeZone - timezone of server.
     * @param - List<String> pastTerminationBusinessProcesses.
     * @param - Worker_Request_CriteriaType workerRequestCriteria - configured response object.
     * @param - Worker_Response_GroupType workerResponseGroupType.
     * @param - config
     * @param - workDayVariablesUtility
     */
    public static void setPastTerminatedWorkerRequest(int pastTerminationOffset,
            Date lastDateOfAggregation, String serverTimeZone,
            List<String> pastTerminationBusinessProcesses,
            Worker_Request_CriteriaType workerRequestCriteria,
            Worker_Response_GroupType workerResponseGroupType, ConnectorConfig config,
            WorkDayVariablesUtility workDayVariablesUtility) {
        // Supports a two-pass split when both config and the variables holder are given and
        // splitPastTerminationOffsetBy is set. Before terminated workers are fetched, the window
        // covers the last split days up to the end of today. Afterwards it ends at the start of
        // the day split days back and starts offset days back. Example: split "7", offset 90:
        // first pass spans day -7 to today, second pass spans day -90 to day -7.
        Calendar effective_from = null;
        Calendar effective_through = null;
        
        effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

        Date currentAggregationDate = null;

        // set effective_through date
        if (workDayVariablesUtility != null && config != null
                && workDayVariablesUtility.isTerminatedWorkersFetched()
                && Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
            WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
            // Second pass: the end bound is moved back by the split day count and normalized with
            // getStartOfDay. It meets the start of the earlier first-pass window.
            effective_through.add(Calendar.DATE,
                    -Util.atoi(config.getString("splitPastTerminationOffsetBy")));
            currentAggregationDate = WorkDayCommonHelperUtility.getStartOfDay(effective_through,
                    effective_through.getTime());
            effective_through.setTime(currentAggregationDate);
        } else {
            // First pass or no split configured: the window ends at getEndOfDay of the current
            // date in the server zone.
            currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through,
                    WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
            effective_through.setTime(currentAggregationDate);
        }


        /* set effective_from date */
        if (pastTerminationOffset > 0) {

            // A positive offset with the split active and terminated workers not yet fetched
            // starts the window split days back. This matches the first-pass end chosen above.
            if (workDayVariablesUtility != null && config != null
                    && !workDayVariablesUtility.isTerminatedWorkersFetched()
                    && Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
                WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                effective_from.add(Calendar.DATE,
                        -Util.atoi(config.getString(
                                "splitPastTerminationOffsetBy")));
            } else {
                WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                // Otherwise the start goes back the full pastTerminationOffset days. Example:
                // offset 30 moves the start 30 days before the initialized calendar's time.
                effective_from.add(Calendar.DATE, -pastTerminationOffset);
            }
            // Whichever branch ran, the start is normalized with getStartOfDay so the first day is
            // covered whole.
            Date startDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from,
                    effective_from.getTime());
            effective_from.setTime(startDate);
        } else {
            Date lastCalculatedDate = null;
            // A zero or negative offset means no look-back limit. In the first split pass the
            // start is still split days back; otherwise it falls to the fixed early calendar day
            // built below.
            if (workDayVariablesUtility != null && config != null
                    && !workDayVariablesUtility.isTerminatedWorkersFetched()
                    && Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
                WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                effective_from.add(Calendar.DATE,
                        -Util.atoi(config.getString(
                                "splitPastTerminationOffsetBy")));
                lastCalculatedDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, effective_from.getTime());
            } else {
                Calendar cal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                // Year, month and day are set from constants on a freshly initialized calendar,
                // then normalized with getStartOfDay. This gives an open-ended look-back when no
                // offset is configured.
                cal.set(Calendar.YEAR, 1970);
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 01);
                lastCalculatedDate = WorkDayCommonHelperUtility.getStartOfDay(cal, cal.getTime());
            }
            effective_from.setTime(lastCalculatedDate);
        }
        // The calendars were assigned twice, so they are not effectively final. These final copies
        // let the logging lambda capture them.
        final Calendar finalEffectiveFrom = effective_from;
        final Calendar finalEffectiveThrough = effective_through;
        // Logs the bounds before the hour shift below, so the printed times are still in
        // server-zone terms.
        LOGGER.debug(() -> "effective_from : " + finalEffectiveFrom.getTime()
                + " effective_through :  " + finalEffectiveThrough.getTime());
        // update time as PST time
        updateTimeAsPerPst(effective_from, serverTimeZone);
        // Both bounds get the same hour shift as in setFutureWorkerRequest, keeping the window
        // length intact.
        updateTimeAsPerPst(effective_through, serverTimeZone);

        // Past terminations reuse the future-worker builder. Only the window and the process list
        // differ, and the criterion is appended to workerRequestCriteria like any other.
        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data =
                new Effective_And_Updated_DateTime_DataType();
        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);

        // use same api as for future data. only date and config changes.
        getTransactionLogForFutureWorkers(localTransaction_Date_Range_Data, workerRequestCriteria,
                pastTerminationBusinessProcesses);

    }

    /**
     * To include Organization ID in request
     * 
     * @param currentOrganizationRefId
     * @return
     */
    public static OrganizationObjectType[] addOrganizationIDInRequest(
            String currentOrganizationRefId) {
        // Wraps one organization reference ID, typed "Organization_Reference_ID", in
        // single-element arrays. The result fits setOrganization_Reference, which takes an array.
        LOGGER.debug(() -> "fetching data for organization : " + currentOrganizationRefId);

        OrganizationObjectType organizationObjectTypeArr[] = new OrganizationObjectType[1];
        OrganizationObjectType organizationObjectType = new OrganizationObjectType();
        OrganizationObjectIDType OrganizationObjectIDTypeArr[] = new OrganizationObjectIDType[1];
        OrganizationObjectIDType organizationObjectIDType = new OrganizationObjectIDType();
        OrganizationReferenceEnumeration organizationReferenceEnumeration =
                new OrganizationReferenceEnumeration();
        organizationReferenceEnumeration
                .setOrganizationReferenceEnumeration("Organization_Reference_ID");
        organizationObjectIDType.setType(organizationReferenceEnumeration);
        organizationObjectIDType.setString(currentOrganizationRefId);
        OrganizationObjectIDTypeArr[0] = organizationObjectIDType;
        organizationObjectType.setID(OrganizationObjectIDTypeArr);
        organizationObjectTypeArr[0] = organizationObjectType;
        return organizationObjectTypeArr;

    }

    /**
     * To Create request to fetch organization
     * 
     * @param orgPageSize
     * @param organizationTypeId
     * @param pageNumber
     * @return
     */
    public static Get_Organizations_Request createFetchOrganizationListRequest(int orgPageSize,
            String organizationTypeId, int pageNumber) {
        // Builds one page request of organizations of a single type. organizationTypeId is sent as
        // an Organization_Type_ID, orgPageSize as the count per page, and pageNumber as the page
        // to return.
        Get_Organizations_Request get_Organizations_Request = new Get_Organizations_Request();
        Response_FilterType response_FilterType = new Response_FilterType();

        Organization_Request_CriteriaType organization_Request_CriteriaType =
                new Organization_Request_CriteriaType();
        Organization_Response_GroupType organization_Response_GroupType =
                new Organization_Response_GroupType();
        Get_Organizations_RequestType get_Organizations_RequestType =
                new Get_Organizations_RequestType();
        Organization_TypeObjectType[] organization_TypeObjectTypeArr = new Organization_TypeObjectType[1];
        Organization_TypeObjectType organization_TypeObjectType = new Organization_TypeObjectType();
        Organization_TypeObjectIDType Organization_TypeObjectIDTypeArr[] =
                new Organization_TypeObjectIDType[1];
        Organization_TypeObjectIDType organization_TypeObjectIDType =
                new Organization_TypeObjectIDType();
        Organization_TypeReferenceEnumeration organization_TypeReferenceEnumeration =
                new Organization_TypeReferenceEnumeration();
        organization_TypeReferenceEnumeration
                .setOrganization_TypeReferenceEnumeration("Organization_Type_ID");
        organization_TypeObjectIDType.setType(organization_TypeReferenceEnumeration);
        organization_TypeObjectIDType.setString(organizationTypeId);
        Organization_TypeObjectIDTypeArr[0] = organization_TypeObjectIDType;
        organization_TypeObjectType.setID(Organization_TypeObjectIDTypeArr);
        organization_TypeObjectTypeArr[0] = organization_TypeObjectType;

        organization_Request_CriteriaType
                .setOrganization_Type_Reference(organization_TypeObjectTypeArr);
        Count_type1 Count_type11 = new Count_type1();
        // A BigDecimal built from an int already has scale 0, so setScale(0, ROUND_HALF_EVEN)
        // drops no digits and the value is unchanged. Example: orgPageSize 100 is sent as 100.
        BigDecimal count_per_page = new BigDecimal(orgPageSize);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        Count_type11.setCount_type0(count_per_page);
        response_FilterType.setCount(Count_type11);
        Page_type1 page_type1 = new Page_type1();
        BigDecimal bigDecimalPageNumber = new BigDecimal(pageNumber);
        bigDecimalPageNumber = bigDecimalPageNumber.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type1.setPage_type0(bigDecimalPageNumber);
        response_FilterType.setPage(page_type1);

        // Hierarchy, roles, staffing restrictions and supervisory data are all turned off. The
        // response carries the basic organization data from which
        // prepareOrganizationListFromResponse reads reference IDs.
        organization_Response_GroupType.setInclude_Hierarchy_Data(false);
        organization_Response_GroupType.setInclude_Roles_Data(false);
        organization_Response_GroupType.setInclude_Staffing_Restrictions_Data(false);
        organization_Response_GroupType.setInclude_Supervisory_Data(false);
        get_Organizations_RequestType.setResponse_Filter(response_FilterType);
        get_Organizations_RequestType.setResponse_Group(organization_Response_GroupType);
        get_Organizations_RequestType.setRequest_Criteria(organization_Request_CriteriaType);
        get_Organizations_Request.setGet_Organizations_Request(get_Organizations_RequestType);

        LOGGER.debug(() -> "fetchOrganization page number :" + pageNumber
                + " organizationTypeId : " + organizationTypeId);
        return get_Organizations_Request;
    }

    /**
     * To prepare organization list from fetch organization response
     * 
     * @param get_Organizations_Response
     * @param workVariables
     * @throws Exception
     */
    public static void prepareOrganizationListFromResponse(
            Get_Organizations_Response get_Organizations_Response,
            WorkDayVariablesUtility workVariables) throws Exception {
        // Processes one organization page and advances paging state held in workVariables. Callers
        // loop on continueFetchOrganization, sending createFetchOrganizationListRequest with
        // currentPage each time. A null response or a missing response body leaves the
        // organization list unchanged but still runs the paging step.
        Get_Organizations_ResponseType get_Organizations_ResponseType = null;
        Organization_Response_DataType organization_Response_DataType = null;
        if (get_Organizations_Response != null) {
            // The response is serialized with getWorkdayRequest only for this diagnostic message.
            // If serialization fails, that method logs a warning and the text shows null.
            LOGGER.diag(() -> "Get organization response : " + getWorkdayRequest(
                    Get_Organizations_Response.MY_QNAME, get_Organizations_Response));

            get_Organizations_ResponseType = get_Organizations_Response.getGet_Organizations_Response();
        }
        if (get_Organizations_ResponseType != null) {
            organization_Response_DataType =
                    get_Organizations_ResponseType.getResponse_Data();
        }
        // sets the value for total Page if current page is 1
        if (get_Organizations_ResponseType != null
                && workVariables.currentPage == 1) {
            // Total pages are read only while currentPage is 1, so the count from the first
            // response governs the whole loop.
            Response_ResultsType response_ResultsType =
                    get_Organizations_ResponseType.getResponse_Results();
            if (response_ResultsType != null) {
                Total_Pages_type1 total_Pages_type1 = response_ResultsType.getTotal_Pages();
                BigDecimal b = total_Pages_type1.getTotal_Pages_type0();
                // intValue drops any fractional part of the total pages figure.
                workVariables.totalOrgPage = b.intValue();
            }
            LOGGER.debug(() -> "fetchOrganization will make " + workVariables.totalOrgPage
                    + " calls to fetch organization using " + workVariables.orgPageSize
                    + " page size");
        }

        // Example with three total pages: page 1 moves to 2, page 2 moves to 3, and page 3 stops
        // the loop. When the total is zero or was never read, the loop stops after the current
        // page.
        if (workVariables.totalOrgPage > 0
                && workVariables.currentPage < workVariables.totalOrgPage) {
            workVariables.currentPage++;
        } else {
            workVariables.continueFetchOrganization = false;
        }

        Organization_WWSType[] organization_WWSTypeArr = null;
        if (organization_Response_DataType != null) {
            organization_WWSTypeArr = organization_Response_DataType.getOrganization();
        }
        // Organizations without data or without a reference ID are skipped. The rest go to
        // addOrganizationInlist in response order.
        if (organization_WWSTypeArr != null) {
            for (Organization_WWSType organization_WWSType : organization_WWSTypeArr) {
                Organization_WWS_DataType organization_WWS_DataType =
                        organization_WWSType.getOrganization_Data();
                if (organization_WWS_DataType != null
                        && organization_WWS_DataType.getReference_ID() != null) {
                    workVariables
                            .addOrganizationInlist(organization_WWS_DataType.getReference_ID());
                }
            }

        }
    }

    /**
     * This method will return the current organization id according to current organization index
     * from the list of available organizations
     * 
     * @param workVariables
     * @return
     */
    public static String getCurrentOrganizationID(WorkDayVariablesUtility workVariables) {
        // Returns null when no organizations were collected. Otherwise it reads the entry at
        // currentOrganizationIndex, which List.get requires to be within the list's bounds.
        String organizationId = null;
        if (!workVariables.getOrganizationlist().isEmpty()) {
            organizationId = workVariables.getOrganizationlist()
                    .get(workVariables.currentOrganizationIndex);
        }
        return organizationId;
    }

    /**
     * To include an organization in request by using it's reference id
     * 
     * @param workerRequestCriteria
     * @param workVariables
     */
    public static void setRequestToFetchWorkersViaOrganization(
            Worker_Request_CriteriaType workerRequestCriteria,
            WorkDayVariablesUtility workVariables) {

        // Only proceeds while the current index does not exceed the total organization count. A
        // null or empty reference ID leaves the criteria untouched.
        if (workVariables.totalOrganization >= workVariables.currentOrganizationIndex) {
            String currentOrgRefID = getCurrentOrganizationID(workVariables);
            if (Util.isNotNullOrEmpty(currentOrgRefID)) {
                LOGGER.debug(() -> "Fetching data for organization no : "
                        + workVariables.currentOrganizationIndex + " with reference ID "
                        + currentOrgRefID);

                // Fetch all workers for this org
                OrganizationObjectType[] organizationObjectTypeArr =
                        addOrganizationIDInRequest(currentOrgRefID);
                // setOrganization_Reference replaces any earlier reference, so each call points
                // the worker request at exactly one organization. addOrganizationIdInRequest
                // appends instead.
                workerRequestCriteria.setOrganization_Reference(organizationObjectTypeArr);
            }
        }
    }

    /**
     * Create Get organization Request using workers response
     * 
     * @param workerRequestCriteria - Worker Request criteria.
     * @param orgRefIds - Organization reference IDs
     */
    public static void createGetSpecificOrganizationRequest(Worker_Request_CriteriaType workerRequestCriteria,
            List<String> orgRefIds) {
        // Appends one organization reference per ID, so the worker request covers all of them
        // together. An empty list adds nothing; a null list throws NullPointerException in the
        // for-each.
        LOGGER.debug(() -> "fetching data for organizations : " + orgRefIds);
        for (String orgRefId : orgRefIds) {
            addOrganizationIdInRequest(workerRequestCriteria, orgRefId);
        }
    }

    /**
     * Adds the organization id to the request criteria for workers
     * 
     * @param workerRequestCriteria - Worker Request criteria.
     * @param orgReferenceID - single Organization reference ID
     */
    public static void addOrganizationIdInRequest(Worker_Request_CriteriaType workerRequestCriteria,
            String orgReferenceID) {
        // Builds a single Organization_Reference_ID reference and appends it to any references
        // already on the criteria. Repeated IDs are appended again.
        OrganizationObjectType organizationObjectType = new OrganizationObjectType();
        OrganizationObjectIDType organizationObjectIDType =
                new OrganizationObjectIDType();
        OrganizationReferenceEnumeration organizationReferenceEnumeration =
                new OrganizationReferenceEnumeration();
        organizationReferenceEnumeration
                .setOrganizationReferenceEnumeration("Organization_Reference_ID");
        organizationObjectIDType.setType(organizationReferenceEnumeration);
        organizationObjectIDType.setString(orgReferenceID);
        organizationObjectType.addID(organizationObjectIDType);
        workerRequestCriteria.addOrganization_Reference(organizationObjectType);
    }

    /**
     * 
     * @param - List<String> integrationFields - fields configured in field.
     * @param - String integrationFieldOverrideServiceName - configured override service
     * @return Eligibility_Criteria_DataType[] - WorkDay REST type for elegibilty criteria.
     */
    private static Eligibility_Criteria_DataType[] setEligibityCriteria(List<String> integrationFields,
            String integrationFieldOverrideServiceName) {

        // Produces one eligibility criterion per integration field. Each names the field as an
        // Integration_Document_Field_Name whose parent is the override service, given as an
        // Integration_Document_Name. The array is sized to the list and filled in order, so no
        // slot stays null.
        int count = 0;
        Eligibility_Criteria_DataType[] eligibityCriteriaDataTypes =
                new Eligibility_Criteria_DataType[integrationFields.size()];
        Eligibility_Criteria_DataType eligibityCriteriaDataType = null;
        Integration_Document_FieldReferenceEnumeration externalFieldAndParamenum =
                new Integration_Document_FieldReferenceEnumeration();
        externalFieldAndParamenum
                .setIntegration_Document_FieldReferenceEnumeration(
                        "Integration_Document_Field_Name");
        // The field-name enumeration and this parent-type object are single instances shared by
        // every criterion built in the loop.
        Parent_type_type0 parent_type_type0 = new Parent_type_type0();
        parent_type_type0
                .setParent_type_type0("Integration_Document_Name");
        for (String integrationField : integrationFields) {
            Integration_Document_FieldObjectType intDocFieldObjectType =
                    new Integration_Document_FieldObjectType();
            Integration_Document_FieldObjectIDType intDocFieldObjectIDTypes[] =
                    new Integration_Document_FieldObjectIDType[1];
            Integration_Document_FieldObjectIDType intDocFieldObjectIDType =
                    new Integration_Document_FieldObjectIDType();
            eligibityCriteriaDataType = new Eligibility_Criteria_DataType();
            intDocFieldObjectIDType.setType(externalFieldAndParamenum);
            intDocFieldObjectIDType.setString(integrationField);
            // Every field gets the same parent ID, so all listed fields are resolved inside the
            // one configured override service.
            intDocFieldObjectIDType.setParent_id(integrationFieldOverrideServiceName);
            intDocFieldObjectIDType.setParent_type(parent_type_type0);
            intDocFieldObjectIDTypes[0] = intDocFieldObjectIDType;
            intDocFieldObjectType.setID(intDocFieldObjectIDTypes);
            eligibityCriteriaDataType.setField_Reference(intDocFieldObjectType);
            eligibityCriteriaDataTypes[count] = eligibityCriteriaDataType;
            count++;
        }
        return eligibityCriteriaDataTypes;
    }

    /**
     * 
     * @param - Get_Workers_Request get_Workers_Request - request object.
     * @param - Connector Config - config
     */
    public static void setCriteria(Get_Workers_Request get_Workers_Request, ConnectorConfig config) {
        // Requires get_Workers_Request to already hold a request with a non-null criteria object,
        // because both getters are dereferenced. The criteria is changed in place.
        Worker_Request_CriteriaType workerRequestCriteria =
                get_Workers_Request.getGet_Workers_Request().getRequest_Criteria();
        String strIntegrationFields = null;
        String integrationFieldOverrideServiceName = null;

        // Eligibility criteria are added only when both the field list and the override service
        // name are configured. Either one alone is ignored.
        if (config.getString("Integration_Field") != null
                && config.getString("Integration_Field_Override_Service") != null) {
            strIntegrationFields = config.getString("Integration_Field");
            integrationFieldOverrideServiceName =
                    config.getString("Integration_Field_Override_Service");
            Eligibility_Criteria_DataType eligibityCriteriaDataType[] = setEligibityCriteria(
                    Util.csvToList(strIntegrationFields), integrationFieldOverrideServiceName);
            workerRequestCriteria.setEligibility_Criteria_Data(eligibityCriteriaDataType);
        }

        // The IntegrationSystemID attribute is cast to String, so a non-String value throws
        // ClassCastException. The comma-separated IDs then go through setIntegrationSystem, which
        // returns null when none are present.
        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType =
                setIntegrationSystem(Util.csvToList(
                        (String) config.getAttribute("IntegrationSystemID")));

        // A null result leaves any existing field-and-parameter criteria on the request as it was.
        if (fieldAndParamCriteriaDataType != null) {
            workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
        }
    }

    /**
     * Gets the OMElement representation of the specified bean, or null if it cannot be built.
     */
    public static OMElement getWorkdayRequest(QName name, ADBBean bean) {
        // Returns null instead of throwing when the bean cannot be turned into an OMElement.
        // Callers must handle null; prepareOrganizationListFromResponse only uses the result for
        // logging.
        OMElement reqeust;
        try {
            reqeust = bean.getOMElement(name, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            // The ADBException is logged at warn level with its stack, then swallowed, so
            // serialization failures never abort the fetch that triggered them.
            LOGGER.warn(() -> "Failed getting OMElement", e);
            reqeust = null;
        }

        return reqeust;
    }
}
