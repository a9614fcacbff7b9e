/*
 * Builds the parts of a Workday Get_Workers request for a full aggregation: a response group of
 * include and exclude flags, request criteria, integration system and eligibility criteria, single
 * worker and organization references, and transaction log criteria bounded by effective date
 * ranges. Every method is static and the class keeps no state besides its logger. Callers first
 * obtain a response group and request criteria from setResponseGroupFilter and setRequestCriteria,
 * then pass them to the date range and organization methods, which change them in place.
 * setFutureWorkerRequest and setPastTerminatedWorkerRequest compute a calendar range and hand it
 * to getTransactionLogForFutureWorkers, which builds its business process references through
 * addTransactionLogsForBusinessProcesses and getTransactionLogTypeObjectType. setCriteria works on
 * criteria already held inside a Get_Workers_Request and adds eligibility and field override data
 * taken from the connector config.
 */
package eldevan.connector.workday.xml;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;
import eldevan.connector.workday.xml.humanResource.Effective_And_Updated_DateTime_DataType;
import eldevan.connector.workday.xml.humanResource.Eligibility_Criteria_DataType;
import eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType;
import eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType;
import eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration;
import eldevan.connector.workday.xml.humanResource.Field_And_Parameter_Criteria_DataType;
import eldevan.connector.workday.xml.humanResource.Get_Workers_Request;
import eldevan.connector.workday.xml.humanResource.Integration_Document_FieldObjectIDType;
import eldevan.connector.workday.xml.humanResource.Integration_Document_FieldObjectType;
import eldevan.connector.workday.xml.humanResource.Integration_Document_FieldReferenceEnumeration;
import eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType;
import eldevan.connector.workday.xml.humanResource.OrganizationObjectType;
import eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration;
import eldevan.connector.workday.xml.humanResource.Parent_type_type0;
import eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType;
import eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0;
import eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType;
import eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType;
import eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeReferenceEnumeration;
import eldevan.connector.workday.xml.humanResource.Transaction_Type_ReferencesType;
import eldevan.connector.workday.xml.humanResource.WorkerObjectIDType;
import eldevan.connector.workday.xml.humanResource.WorkerObjectType;
import eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration;
import eldevan.connector.workday.xml.humanResource.Worker_Request_CriteriaType;
import eldevan.connector.workday.xml.humanResource.Worker_Request_ReferencesType;
import eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType;

/**
 * Helper class for full Aggregation Set required objects
 */
public class WorkDayXMLFullAggregationRequest {
    /**
     * Class-wide logger for the debug messages below; the messages are passed as lambdas rather
     * than as built strings.
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayXMLFullAggregationRequest.class);

    public WorkDayXMLFullAggregationRequest() {
    }

    /**
     * Builds a response group for the given API version from responseGroupMap. Each flag is looked
     * up by its exact key; a missing or empty value takes the default written in that line, and a
     * present value goes through Boolean.parseBoolean, so only "true" in any letter case gives
     * true and any other text such as "yes" or "1" gives false. Example: Exclude_Teams absent
     * gives true, "TRUE" gives true, "no" gives false. The map, schemaAttr and APIVersion must all
     * be non-null, since each is dereferenced without a check.
     */
    public static Worker_Response_GroupType setResponseGroupFilter(Map<String, String> responseGroupMap, List<String> schemaAttr,
                                                                   String APIVersion) {
        Worker_Response_GroupType workerResponseGroupType = new Worker_Response_GroupType(APIVersion);
        LOGGER.debug(() -> "Workday response filters configured " + responseGroupMap.toString());
        // The company and cost center settings default to false, so that data comes back unless
        // the map switches it off, while the location, matrix, support role, pay group, region and
        // team settings that follow default to true and are left out unless asked for.
        workerResponseGroupType.setExclude_Companies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Companies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Companies")) : false));
        workerResponseGroupType.setExclude_Company_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Company_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Company_Hierarchies")) : false));
        workerResponseGroupType.setExclude_Cost_Center_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Cost_Center_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Cost_Center_Hierarchies")) : false));
        workerResponseGroupType.setExclude_Cost_Centers((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Cost_Centers")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Cost_Centers")) : false));
        workerResponseGroupType.setExclude_Custom_Organizations((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Custom_Organizations")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Custom_Organizations")) : false));
        workerResponseGroupType.setExclude_Location_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Location_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Location_Hierarchies")) : true));
        workerResponseGroupType.setExclude_Matrix_Organizations((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Matrix_Organizations")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Matrix_Organizations")) : true));
        workerResponseGroupType.setExclude_Organization_Support_Role_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Organization_Support_Role_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Organization_Support_Role_Data")) : true));
        workerResponseGroupType.setExclude_Pay_Groups((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Pay_Groups")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Pay_Groups")) : true));
        workerResponseGroupType.setExclude_Region_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Region_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Region_Hierarchies")) : true));
        workerResponseGroupType.setExclude_Regions((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Regions")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Regions")) : true));
        workerResponseGroupType.setExclude_Teams((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Teams")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Teams")) : true));
        // Most Include flags default to true, so with an empty map the response carries
        // provisioning, career, compensation, personal, organization, role and similar sections;
        // benefit enrollments are the exception and default to false.
        workerResponseGroupType.setInclude_Account_Provisioning((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Account_Provisioning")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Account_Provisioning")) : true));
        workerResponseGroupType.setInclude_Background_Check_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Background_Check_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Background_Check_Data")) : true));
        workerResponseGroupType.setInclude_Benefit_Enrollments((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Benefit_Enrollments")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Benefit_Enrollments")) : false));
        workerResponseGroupType.setInclude_Career((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Career")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Career")) : true));
        workerResponseGroupType.setInclude_Compensation((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Compensation")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Compensation")) : true));
        workerResponseGroupType.setInclude_Development_Items((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Development_Items")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Development_Items")) : true));
        workerResponseGroupType.setInclude_Employee_Contract_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Employee_Contract_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Employee_Contract_Data")) : true));
        workerResponseGroupType.setInclude_Employee_Review((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Employee_Review")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Employee_Review")) : true));
        workerResponseGroupType.setInclude_Employment_Information((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Employment_Information")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Employment_Information")) : true));
        workerResponseGroupType.setInclude_Feedback_Received((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Feedback_Received")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Feedback_Received")) : true));
        workerResponseGroupType.setInclude_Goals((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Goals")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Goals")) : true));
        workerResponseGroupType.setInclude_Management_Chain_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Management_Chain_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Management_Chain_Data")) : true));
        workerResponseGroupType.setInclude_Organizations((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Organizations")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Organizations")) : true));
        workerResponseGroupType.setInclude_Personal_Information((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Personal_Information")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Personal_Information")) : true));
        workerResponseGroupType.setInclude_Qualifications((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Qualifications")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Qualifications")) : true));
        workerResponseGroupType.setInclude_Reference((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Reference")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Reference")) : true));
        workerResponseGroupType.setInclude_Related_Persons((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Related_Persons")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Related_Persons")) : true));
        workerResponseGroupType.setInclude_Roles((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Roles")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Roles")) : true));

        // Supervisory organizations are excluded by default; set the key to "false" to get them
        // back.
        workerResponseGroupType.setExclude_Supervisory_Organizations((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Supervisory_Organizations")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Supervisory_Organizations")) : true));
        // Benefit eligibility reads two keys in turn. Include_Benefit_Eligibility wins when
        // present; otherwise the inverse of excludeBenefitEligibility is used; with neither key
        // the flag is true. Example: Include key absent and excludeBenefitEligibility "true" gives
        // false; Include key "false" gives false whatever the other key says.
        workerResponseGroupType.setInclude_Benefit_Eligibility((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Benefit_Eligibility")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Benefit_Eligibility"))
                : (Util.isNotNullOrEmpty(responseGroupMap.get("excludeBenefitEligibility")) ?
                !Boolean.parseBoolean(responseGroupMap.get("excludeBenefitEligibility")) : true)));
        // The photo is only requested when the map has Include_Photo and the schema lists both
        // IMAGE and IMAGE_NAME; in every other case the flag is false whatever the map says.
        // Example: Include_Photo "true" with a schema holding IMAGE but not IMAGE_NAME gives
        // false.
        workerResponseGroupType.setInclude_Photo((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Photo")) && !Util.isEmpty(schemaAttr) && schemaAttr.contains("IMAGE")  && schemaAttr.contains("IMAGE_NAME") ? Boolean.parseBoolean(responseGroupMap.get("Include_Photo")) : false));
        workerResponseGroupType.setInclude_Photo((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Photo")) && !Util.isEmpty(schemaAttr) && schemaAttr.contains("IMAGE")  && schemaAttr.contains("IMAGE_NAME") ? Boolean.parseBoolean(responseGroupMap.get("Include_Photo")) : false));
        workerResponseGroupType.setInclude_Skills((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Skills")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Skills")) : true));
        workerResponseGroupType.setInclude_Succession_Profile((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Succession_Profile")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Succession_Profile")) : true));
        workerResponseGroupType.setInclude_Talent_Assessment((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Talent_Assessment")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Talent_Assessment")) : true));
        workerResponseGroupType.setInclude_User_Account((Util.isNotNullOrEmpty(responseGroupMap.get("Include_User_Account")) ? Boolean.parseBoolean(responseGroupMap.get("Include_User_Account")) : true));
        // Worker documents default to false, so they are left out unless the map turns them on.
        workerResponseGroupType.setInclude_Worker_Documents((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Worker_Documents")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Worker_Documents")) : false));

        // Version-specific flags are set only when APIVersion equals "30.1" or "32.1", compared
        // without regard to letter case. Any other version, such as "31.0", runs neither block,
        // and those fields keep whatever the Worker_Response_GroupType constructor gave them.
        if (APIVersion.equalsIgnoreCase("30.1")) {
            workerResponseGroupType.setInclude_Additional_Jobs((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Additional_Jobs")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Additional_Jobs")) : false));
            workerResponseGroupType.setInclude_Subevents_for_Corrected_Transaction((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Subevents_for_Corrected_Transaction")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Subevents_for_Corrected_Transaction")) : false));
            workerResponseGroupType.setInclude_Subevents_for_Rescinded_Transaction((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Subevents_for_Rescinded_Transaction")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Subevents_for_Rescinded_Transaction")) : false));
            workerResponseGroupType.setInclude_Extended_Employee_Contract_Details((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Extended_Employee_Contract_Details")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Extended_Employee_Contract_Details")) : false));
        }
        // The 32.1 block sets additional jobs and contracts for terminated workers, both
        // defaulting to false; the subevent and extended contract flags of the 30.1 block are not
        // touched here.
        if(APIVersion.equalsIgnoreCase("32.1")){
            workerResponseGroupType.setInclude_Additional_Jobs((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Additional_Jobs")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Additional_Jobs")) : false));
            workerResponseGroupType.setInclude_Contracts_for_Terminated_Workers((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Contracts_for_Terminated_Workers")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Contracts_for_Terminated_Workers")) : false));
            workerResponseGroupType.setInclude_Additional_Jobs((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Additional_Jobs")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Additional_Jobs")) : false));
        }
        // The flags from here on apply to every API version: management chain, collective
        // agreement, probation and tax form data default to false, while funds, grants and their
        // hierarchies default to excluded.
        workerResponseGroupType.setInclude_Multiple_Managers_in_Management_Chain_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Multiple_Managers_in_Management_Chain_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Multiple_Managers_in_Management_Chain_Data")) : false));
        workerResponseGroupType.setInclude_Collective_Agreement_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Collective_Agreement_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Collective_Agreement_Data")) : false));
        workerResponseGroupType.setInclude_Probation_Period_Data((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Probation_Period_Data")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Probation_Period_Data")) : false));
        workerResponseGroupType.setInclude_Contingent_Worker_Tax_Authority_Form_Information((Util.isNotNullOrEmpty(responseGroupMap.get("Include_Contingent_Worker_Tax_Authority_Form_Information")) ? Boolean.parseBoolean(responseGroupMap.get("Include_Contingent_Worker_Tax_Authority_Form_Information")) : false));
        workerResponseGroupType.setExclude_Funds((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Funds")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Funds")) : true));
        workerResponseGroupType.setExclude_Fund_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Fund_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Fund_Hierarchies")) : true));
        workerResponseGroupType.setExclude_Grants((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Grants")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Grants")) : true));
        workerResponseGroupType.setExclude_Grant_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Grant_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Grant_Hierarchies")) : true));
        // When the schema has ORGANIZATION_NAME, business units and their hierarchies are always
        // included and the map keys for them are ignored; otherwise both default to excluded.
        // schemaAttr must be non-null here because contains is called on it directly.
        if (schemaAttr.contains("ORGANIZATION_NAME")) {
            workerResponseGroupType.setExclude_Business_Units(false);
            workerResponseGroupType.setExclude_Business_Unit_Hierarchies(false);
        } else {
            workerResponseGroupType.setExclude_Business_Units((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Business_Units")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Business_Units")) : true));
            workerResponseGroupType.setExclude_Business_Unit_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Business_Unit_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Business_Unit_Hierarchies")) : true));
        }
        // Programs, gifts and their hierarchies default to excluded like funds and grants, and the
        // finished group is returned for the caller to keep changing, for example through
        // setFutureWorkerRequest.
        workerResponseGroupType.setExclude_Programs((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Programs")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Programs")) : true));
        workerResponseGroupType.setExclude_Program_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Program_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Program_Hierarchies")) : true));
        workerResponseGroupType.setExclude_Gifts((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Gifts")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Gifts")) : true));
        workerResponseGroupType.setExclude_Gift_Hierarchies((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Gift_Hierarchies")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Gift_Hierarchies")) : true));

        return workerResponseGroupType;
    }

    /**
     * Creates fresh request criteria. The contingent worker and employee exclusions come from the
     * same map and default to false, so both kinds of worker are fetched unless a key says "true";
     * the inactive worker exclusion comes only from the argument, never from the map. The returned
     * object is the one the date range and organization methods later add to.
     */
    public static Worker_Request_CriteriaType setRequestCriteria(Map<String, String> responseGroupMap, boolean excludeInactiveWorkers) {
        Worker_Request_CriteriaType workerRequestCriteria = new Worker_Request_CriteriaType();
        workerRequestCriteria.setExclude_Contingent_Workers((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Contingent_Workers")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Contingent_Workers")) : false));
        workerRequestCriteria.setExclude_Employees((Util.isNotNullOrEmpty(responseGroupMap.get("Exclude_Employees")) ? Boolean.parseBoolean(responseGroupMap.get("Exclude_Employees")) : false));
        workerRequestCriteria.setExclude_Inactive_Workers(excludeInactiveWorkers);

        return workerRequestCriteria;
    }

    /**
     * Turns a list of integration system IDs into field and parameter criteria with one provider
     * reference per ID. Returns null when Util.isEmpty reports the list empty, and setCriteria
     * relies on that null to leave the request untouched. Example: IDs "A" and "B" give an array
     * of two references, each holding one ID of type Integration_System_ID.
     */
    public static Field_And_Parameter_Criteria_DataType setIntegrationSystem(List<String> integrationSystemID) {
        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = null;
        if (!Util.isEmpty(integrationSystemID)) {
            fieldAndParamCriteriaDataType = new Field_And_Parameter_Criteria_DataType();
            External_Field_and_Parameter_Initialization_ProviderObjectType[] providerRefType =
                    new External_Field_and_Parameter_Initialization_ProviderObjectType[integrationSystemID.size()];
            External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration externalFieldAndParamenum =
                    new External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration();
            // A single enumeration object is built once and shared by every ID in the array, since
            // each ID needs the same type value.
            externalFieldAndParamenum.setExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration("Integration_System_ID");
            int count = 0;
            // count follows list order, so reference i holds the i-th ID; duplicate IDs are not
            // removed and each gets its own reference, and the array size always matches the list
            // size.
            for (String IntegrationSysID : integrationSystemID) {
                External_Field_and_Parameter_Initialization_ProviderObjectType provRefType =
                        new External_Field_and_Parameter_Initialization_ProviderObjectType();
                // Every reference gets the same fixed descriptor text; only the ID string differs
                // between them.
                provRefType.setDescriptor("Field Override Configuration");
                External_Field_and_Parameter_Initialization_ProviderObjectIDType extFieldIDType =
                        new External_Field_and_Parameter_Initialization_ProviderObjectIDType();
                External_Field_and_Parameter_Initialization_ProviderObjectIDType[] extFieldId =
                        new External_Field_and_Parameter_Initialization_ProviderObjectIDType[1];
                extFieldIDType.setType(externalFieldAndParamenum);
                extFieldIDType.setString(IntegrationSysID);
                extFieldId[0] = extFieldIDType;
                provRefType.setID(extFieldId);
                providerRefType[count++] = provRefType;
            }
            fieldAndParamCriteriaDataType.setProvider_Reference(providerRefType);
        }
        return fieldAndParamCriteriaDataType;
    }

    /**
     * Builds a references block naming exactly one worker. workerType is used as the ID type and
     * employeeID as its value, so the pair must match how Workday identifies that worker. The
     * worker object gets its ID through addID, and the one-element array is then set as the only
     * worker reference.
     */
    public static Worker_Request_ReferencesType setIndiviualWorkerRequest(String workerType, String employeeID, String APIVersion) {
        Worker_Request_ReferencesType workerRequestRefType = new Worker_Request_ReferencesType(APIVersion);
        WorkerObjectType workerObjType = new WorkerObjectType();
        WorkerObjectIDType workerObjectIdType = new WorkerObjectIDType();
        WorkerReferenceEnumeration refenumeration = new WorkerReferenceEnumeration();
        refenumeration.setWorkerReferenceEnumeration(workerType);
        workerObjectIdType.setType(refenumeration);
        workerObjectIdType.setString(employeeID);
        workerObjType.addID(workerObjectIdType);
        WorkerObjectType[] WorkerObjectTypeArray = new WorkerObjectType[1];
        WorkerObjectTypeArray[0] = workerObjType;
        workerRequestRefType.setWorker_Reference(WorkerObjectTypeArray);

        return workerRequestRefType;
    }

    /**
     * Adds a transaction log criterion covering upcoming changes and turns on transaction log data
     * in the response group. The range runs from the start of the day after the last aggregation
     * (or after today when lastDateOfAggregation is null) to the end of the day futureOffset days
     * from today. When isFutureTerminationRequest is true the start day itself stays in the range
     * rather than moving one day later. Both criteria objects passed in are changed in place.
     */
    public static void setFutureWorkerRequest(int futureOffset, Date lastDateOfAggregation, String serverTimeZone,
                                              List<String> futureBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria,
                                              Worker_Response_GroupType workerResponseGroupType, boolean isFutureTerminationRequest) {

        // Two separate calendars are needed because each bound is moved on its own; sharing one
        // would make the start and end the same instant.
        Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

        Date currentAggregationDate = WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone);
        // The end is fixed at the end of today before futureOffset days are added. Example:
        // futureOffset 30 gives the end of the day 30 days ahead; 0 gives the end of today; a
        // negative value moves the end into the past.
        currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, currentAggregationDate);
        effective_through.setTime(currentAggregationDate);
        effective_through.add(Calendar.DATE, futureOffset);
        // The start is the start of the last aggregation day when one is known, else the start of
        // today. Example: last aggregation 5 days ago, not a termination request, gives a range
        // starting at the start of the day 4 days ago; as a termination request it starts 5 days
        // ago.
        if (lastDateOfAggregation != null) {
            lastDateOfAggregation = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastDateOfAggregation);
            effective_from.setTime(lastDateOfAggregation);
        } else {
            currentAggregationDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, currentAggregationDate);
            effective_from.setTime(currentAggregationDate);
        }
        // termination requests keep the start day itself in the range
        if (!isFutureTerminationRequest)
            effective_from.add(Calendar.DATE, 1);
        // Both bounds pass through updateTimeAsPerPst only after the day boundaries and the
        // one-day shift are done, so it works on the final bounds.
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_from, serverTimeZone);
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_through, serverTimeZone);

        // The calendars become the effective from and through values of the transaction date
        // range.
        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);

        // The range is paired with the business process list into a criterion on
        // workerRequestCriteria; the response group flag is then set so that the response carries
        // transaction log data to match.
        getTransactionLogForFutureWorkers(localTransaction_Date_Range_Data, workerRequestCriteria, futureBusinessProcesses);
        workerResponseGroupType.setInclude_Transaction_Log_Data(true);
    }

    //AddFutureTransactionLogs
    public static void getTransactionLogForFutureWorkers(Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data,
                                                         Worker_Request_CriteriaType workerRequestCriteria, List<String> futureBusinessProcesses) {
        // Wraps a date range and a list of business process names into one transaction log
        // criterion and adds it to workerRequestCriteria. The criterion uses the transaction type
        // reference choice. setFutureWorkerRequest and setPastTerminatedWorkerRequest both call
        // this; a caller that uses both gives the criteria two separate criteria, each with its
        // own date range.
        Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();
        Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();
        Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();

        Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
        // Every reference in the criterion gets this same Business_Process_Type enumeration
        // object.
        localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
        LOGGER.debug(() -> "Additional Business process list to fetch future workers");
        // When the list is empty, no references are added, but the empty references container is
        // still attached to the choice, so the criterion keeps its date range without business
        // process references.
        addTransactionLogsForBusinessProcesses(futureBusinessProcesses, localType, localTransaction_Type_References);
        localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);

        localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
        localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);
        // The criterion is added through addTransaction_Log_Criteria_Data rather than a setter, so
        // each call contributes a separate criterion.
        workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
    }

    /**
     * Adds one transaction type reference to localTransaction_Type_References for each business
     * process name, in list order and sharing localType. Does nothing when Util.isEmpty reports
     * the list empty. Duplicate names are not filtered and each becomes its own reference.
     */
    public static void addTransactionLogsForBusinessProcesses(List<String> futureDataBusinessProcesses, Transaction_Log_TypeReferenceEnumeration localType,
                                                              Transaction_Type_ReferencesType localTransaction_Type_References) {

        if (!Util.isEmpty(futureDataBusinessProcesses)) {
            LOGGER.debug(() -> "Additional Business process list to fetch future data " + futureDataBusinessProcesses);
            for (String futureProcess : futureDataBusinessProcesses) {
                Transaction_Log_TypeObjectType localTransaction_Type_Reference_for_future = getTransactionLogTypeObjectType(futureProcess, localType);
                LOGGER.debug(() -> futureProcess + " : Additional Business process added for future");
                localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_for_future);
            }
        }
    }

    /**
     * Short form of the method below with config and workDayVariablesUtility both null, so none of
     * the split branches can run. The range then ends at the end of today and starts
     * pastTerminationOffset days back, or at the fixed 1970 start when the offset is zero or
     * negative.
     */
    public static void setPastTerminatedWorkerRequest(int pastTerminationOffset, String serverTimeZone,
                                                      List<String> pastTerminationBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria,
                                                      Worker_Response_GroupType workerResponseGroupType) {

        setPastTerminatedWorkerRequest(pastTerminationOffset, serverTimeZone, pastTerminationBusinessProcesses,
                workerRequestCriteria, workerResponseGroupType, null, null);

    }

    /**
     * Adds a transaction log criterion for past terminations. When config has
     * splitPastTerminationOffsetBy (N) and workDayVariablesUtility is given, the
     * isTerminatedWorkersFetched flag picks one of two windows. Example with offset 60 and N 15:
     * with the flag false the range is from the start of the day 15 days back to the end of today;
     * with the flag true it is from the start of the day 60 days back to the start of the day 15
     * days back. Unlike setFutureWorkerRequest, this never sets Include_Transaction_Log_Data.
     */
    public static void setPastTerminatedWorkerRequest(int pastTerminationOffset, String serverTimeZone,
                                                      List<String> pastTerminationBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria,
                                                      Worker_Response_GroupType workerResponseGroupType, ConnectorConfig config,
                                                      WorkDayVariablesUtility workDayVariablesUtility) {


        Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

        Date currentAggregationDate;

        // The end moves back only when the split is configured and the flag says terminated
        // workers were already fetched; this is the second of the two windows in the example
        // above.
        if (workDayVariablesUtility != null && config != null && workDayVariablesUtility.isTerminatedWorkersFetched() && Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
            Calendar currentDateVal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
            // This moves the end of the range back by splitPastTerminationOffsetBy days. With a
            // value of 15, the end becomes the start of the day 15 days before the initialized
            // date, not the end of today.
            effective_through.add(Calendar.DATE, (- (Util.atoi(config.getString("splitPastTerminationOffsetBy")))));
            // Resetting to the start of the day puts the end at the beginning of that day, where
            // the first window's start lies.
            Date throughDate = WorkDayCommonHelperUtility.getStartOfDay(effective_through, effective_through.getTime());
            effective_through.setTime(throughDate);
        } else {
            // Without the split, or on the first window, the end is the end of today, as in
            // setFutureWorkerRequest.
            currentAggregationDate = WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone);
            currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, currentAggregationDate);
            effective_through.setTime(currentAggregationDate);
        }
        // A positive offset gives a start that many days back; zero or a negative offset has no
        // look-back limit and goes to the else branch.
        if(pastTerminationOffset > 0) {

            // For the first window the start is N days back, not pastTerminationOffset days back.
            // Example: N 15 gives a start 15 days back even with an offset of 60.
            if (workDayVariablesUtility != null && config != null && !workDayVariablesUtility.isTerminatedWorkersFetched() &&
                    Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
                Calendar currentDateVal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                effective_from.add(Calendar.DATE, - ( Util.atoi(config.getString("splitPastTerminationOffsetBy"))));
            } else {
                // Otherwise the full offset is used. Example: offset 60 moves the start 60 days
                // before the date returned by intializeTransactionDate.
                Calendar currentDateVal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                effective_from.add(Calendar.DATE, (- pastTerminationOffset));
            }
            // Both branches are normalized to the start of that day, so the whole first day is in
            // the range.
            Date startDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, effective_from.getTime());
            effective_from.setTime(startDate);

        } else{

            // With no positive offset the start is either N days back for the first window of a
            // split, or a fixed early start otherwise.
            Date startDate = null;
            if (workDayVariablesUtility != null && config != null && !workDayVariablesUtility.isTerminatedWorkersFetched() &&
                    Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
                Calendar currentDateVal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                effective_from.add(Calendar.DATE, - (Util.atoi(config.getString("splitPastTerminationOffsetBy"))));
                startDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, effective_from.getTime());
            } else {
                // A fresh calendar from the same initializer is set to 1 January 1970 and brought
                // to the start of that day, so the range reaches back over all earlier records.
                Calendar cal = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
                cal.set(1970, Calendar.JANUARY, 1);
                startDate = WorkDayCommonHelperUtility.getStartOfDay(cal, cal.getTime());
            }
            effective_from.setTime(startDate);
        }
        // The bounds are logged before updateTimeAsPerPst changes them.
        LOGGER.debug(() -> "effective_from : " + effective_from.getTime() + " effective_through :  " + effective_through.getTime());
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_from, serverTimeZone);
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_through, serverTimeZone);

        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);

        // The range is added through the same helper as for future workers, paired with the past
        // termination business processes.
        getTransactionLogForFutureWorkers(localTransaction_Date_Range_Data, workerRequestCriteria, pastTerminationBusinessProcesses);
    }


    /**
     * Adds one organization reference to workerRequestCriteria for each ID in orgRefIds, in list
     * order. orgRefIds must be non-null, since the loop dereferences it; an empty list adds
     * nothing, and duplicate IDs are added twice.
     */
    public static void createGetSpecificOrganizationRequest(Worker_Request_CriteriaType workerRequestCriteria, List<String> orgRefIds) {
        LOGGER.debug(() -> "fetching data for organizations : " + orgRefIds);
        for (String orgRefId : orgRefIds) {
            addOrganizationIdInRequest(workerRequestCriteria, orgRefId);
        }
    }


    /**
     * Builds one organization reference whose only ID is orgReferenceID, typed
     * Organization_Reference_ID, and adds it to the request criteria, leaving any references
     * already there in place.
     */
    public static void addOrganizationIdInRequest(Worker_Request_CriteriaType workerRequestCriteria, String orgReferenceID) {
        OrganizationObjectType organizationObjectType = new OrganizationObjectType();
        OrganizationObjectIDType organizationObjectIDType = new OrganizationObjectIDType();
        OrganizationReferenceEnumeration organizationReferenceEnumeration = new OrganizationReferenceEnumeration();
        organizationReferenceEnumeration.setOrganizationReferenceEnumeration("Organization_Reference_ID");
        organizationObjectIDType.setType(organizationReferenceEnumeration);
        organizationObjectIDType.setString(orgReferenceID);
        organizationObjectType.addID(organizationObjectIDType);
        workerRequestCriteria.addOrganization_Reference(organizationObjectType);
    }


    /**
     * Adds organization references only when isSpecificOrgProvided accepts the config; the
     * Organization_Reference_ID value is then split as comma-separated values into separate IDs.
     */
    public static void addOrganizationReferenceIDIfApplicable(ConnectorConfig config, Worker_Request_CriteriaType workerRequestCriteria) {
        if (WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {
            List<String> orgRefIds = Util.csvToList(config.getString("Organization_Reference_ID"));
            createGetSpecificOrganizationRequest(workerRequestCriteria, orgRefIds);
        }
    }


    /**
     * Builds a transaction log type reference with a single ID whose value is the given name and
     * whose type is localType. The enumeration is passed in so that callers can share one object
     * across many references.
     */
    public static Transaction_Log_TypeObjectType getTransactionLogTypeObjectType(String transaction_Log_TypeObjectIDType, Transaction_Log_TypeReferenceEnumeration localType) {
        Transaction_Log_TypeObjectType localTransaction_Type_Reference = new Transaction_Log_TypeObjectType();
        Transaction_Log_TypeObjectIDType localID = new Transaction_Log_TypeObjectIDType();
        localID.setString(transaction_Log_TypeObjectIDType);
        localID.setType(localType);
        localTransaction_Type_Reference.addID(localID);
        return localTransaction_Type_Reference;

    }


    /**
     * Builds one eligibility criterion per integration field name, in list order, each pointing to
     * an integration document field. The array size matches integrationFields, which must be
     * non-null. Example: fields "X" and "Y" with service "S" give two criteria whose field IDs are
     * "X" and "Y", each with parent ID "S".
     */
    private static Eligibility_Criteria_DataType[] setEligibityCriteria(List<String> integrationFields, String integrationFieldOverrideServiceName) {
        int count = 0;
        Eligibility_Criteria_DataType[] eligibityCriteriaDataTypes = null;
        eligibityCriteriaDataTypes = new Eligibility_Criteria_DataType[integrationFields.size()];
        Eligibility_Criteria_DataType eligibityCriteriaDataType = null;
        // The field name type and the parent type objects are built once and shared by every
        // criterion, since their values are the same for all fields.
        Integration_Document_FieldReferenceEnumeration externalFieldAndParamenum = new Integration_Document_FieldReferenceEnumeration();
        externalFieldAndParamenum.setIntegration_Document_FieldReferenceEnumeration("Integration_Document_Field_Name");
        Parent_type_type0 parent_type_type0 = new Parent_type_type0();
        parent_type_type0.setParent_type_type0("Integration_Document_Name");
        for (String integrationField : integrationFields) {
            Integration_Document_FieldObjectType intDocFieldObjectType = new Integration_Document_FieldObjectType();
            Integration_Document_FieldObjectIDType[] intDocFieldObjectIDTypes = new Integration_Document_FieldObjectIDType[1];
            Integration_Document_FieldObjectIDType intDocFieldObjectIDType = new Integration_Document_FieldObjectIDType();
            eligibityCriteriaDataType = new Eligibility_Criteria_DataType();
            intDocFieldObjectIDType.setType(externalFieldAndParamenum);
            intDocFieldObjectIDType.setString(integrationField);
            // The override service name becomes the parent ID of every field, typed as an
            // integration document name, so every field is looked up under that one document.
            intDocFieldObjectIDType.setParent_id(integrationFieldOverrideServiceName);
            intDocFieldObjectIDType.setParent_type(parent_type_type0);
            intDocFieldObjectIDTypes[0] = intDocFieldObjectIDType;
            intDocFieldObjectType.setID(intDocFieldObjectIDTypes);
            eligibityCriteriaDataType.setField_Reference(intDocFieldObjectType);
            eligibityCriteriaDataTypes[count++] = eligibityCriteriaDataType;
        }
        return eligibityCriteriaDataTypes;
    }

    /**
     * Adds eligibility criteria and integration system field criteria from config to the criteria
     * already inside get_Workers_Request. The request must already hold its inner request and
     * request criteria, since both getters are dereferenced without a check.
     */
    public static void setCriteria(Get_Workers_Request get_Workers_Request, ConnectorConfig config) {
        Worker_Request_CriteriaType workerRequestCriteria = get_Workers_Request.getGet_Workers_Request().getRequest_Criteria();

        // Eligibility criteria are set only when both Integration_Field and
        // Integration_Field_Override_Service are present; with only one of them nothing is added.
        // Integration_Field is split as comma-separated field names.
        if (config.getAttribute("Integration_Field") != null && config.getAttribute("Integration_Field_Override_Service") != null) {
            String strIntegrationFields = (String) config.getAttribute("Integration_Field");
            String integrationFieldOverrideServiceName = (String) config.getAttribute("Integration_Field_Override_Service");
            Eligibility_Criteria_DataType[] criteria_DataTypes = setEligibityCriteria(Util.csvToList(strIntegrationFields), integrationFieldOverrideServiceName);
            workerRequestCriteria.setEligibility_Criteria_Data(criteria_DataTypes);
        }
        // IntegrationSystemID is split as comma-separated values; when setIntegrationSystem
        // returns null for an empty list, the request criteria keep whatever field and parameter
        // data they already had.
        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = setIntegrationSystem(Util.csvToList((String) config.getAttribute("IntegrationSystemID")));
        if (fieldAndParamCriteriaDataType != null)
            workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
    }
}
