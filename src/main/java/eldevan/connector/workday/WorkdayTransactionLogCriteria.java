/*
 * Builds the list of transaction-type references that a transaction log query can use as its
 * criteria. Each reference is a business-process name tagged with a log type. The constructor
 * fills the public name fields. getTransactionLogCriteria reads those fields each time it is
 * called, turns each name into one reference through getTransactionLogTypeObjectType, and then
 * appends any extra process names the caller passes in. Every reference made in one call carries
 * the same Transaction_Log_TypeReferenceEnumeration instance, which holds the
 * TRANSACTION_LOG_TYPE_BUSINESS_PROCESS value. The name fields are the only state the class keeps
 * between calls.
 */
package eldevan.connector.workday;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.List;

import workday.com.Transaction_Log_TypeObjectIDType;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Transaction_Type_ReferencesType;

public class WorkdayTransactionLogCriteria {
    /**
     * Used only for the two debug messages about caller-supplied process names in
     * getTransactionLogCriteria.
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkdayTransactionLogCriteria.class);
    /**
     * Written into the one enumeration that getTransactionLogCriteria shares across all
     * references, so this value becomes the type of every ID in that call's result.
     */
    public String TRANSACTION_LOG_TYPE_BUSINESS_PROCESS;
    /**
     * This field and the 33 below it each hold one business-process name that is sent as an ID
     * string. getTransactionLogCriteria makes exactly one reference from each of these 34 fields.
     * They are public and not final, so a caller who reassigns one before calling
     * getTransactionLogCriteria changes the name that is sent.
     */
    public String TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE;
    public String TRANSACTION_LOG_EVENT_TYPE_ONBOARDING;
    public String TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE;
    public String TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE;
    public String TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE;
    public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB;
    public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME;
    public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE;
    public String TRANSACTION_LOG_EVENT_TYPE_ADD_ADDITIONAL_JOB;
    public String TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS;
    public String TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES;
    public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER;
    public String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR;
    public String TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT;
    public String TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER;
    public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS;
    public String TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER;
    public String TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT;
    public String TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS;
    public String TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA;
    public String TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS;
    public String TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB;
    public String TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT;
    public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS;
    public String TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER;
    public String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER;
    public String TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING;
    public String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS;
    public String TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING;
    public String TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME;
    public String TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER;
    public String TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION;
    public String TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER;
    public String TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE;

    /**
     * Assigns every field a value. No shown code writes the fields after this, so a fresh instance
     * always produces the same 34 built-in names until a caller overwrites a field.
     */
    public WorkdayTransactionLogCriteria() {
        TRANSACTION_LOG_TYPE_BUSINESS_PROCESS = "Business_Process_Type";
        TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE = "Hire Employee";
        TRANSACTION_LOG_EVENT_TYPE_ONBOARDING = "Onboarding";
        TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE = "Terminate Employee";
        TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE = "Change Personal Information";
        TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE = "Contact Information Event";
        TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB = "Change Job";
        TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME = "Change Legal Name";
        TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE = "Change Business Title";
        TRANSACTION_LOG_EVENT_TYPE_ADD_ADDITIONAL_JOB = "Add Additional Job";
        TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS = "Add Retiree Status";
        TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES = "Assign Organization Roles";
        TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER = "Change Owner";
        TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR = "Assign Superior";
        // Sent exactly as written, like every other value here. Nothing in this class changes
        // case, spacing or underscores before the string becomes an ID.
        TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT = "EMERGENCY_CONTACT_EVENT";
        TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER = "Change Organization Assignments for Worker";
        TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS = "Change Primary Address";
        TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER = "Contract Contingent Worker";
        TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT = "Create Change Order from Contingent Worker Contract";
        TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS = "Create Primary Address";
        TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA = "Edit Worker Additional Data";
        TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS = "Maintain Employee Contracts";
        // getTransactionLogCriteria refers to this field by its name as spelled here. The value
        // that is sent is the string on the right, not the field name.
        TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB = "End Additional Job";
        TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT = "End Contingent Worker Contract";
        TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS = "Change Marital Status";
        TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER = "Move to New Manager";
        TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER = "Assign Worker";
        TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING = "Move Workers Staffing";
        TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS = "Assign Workers";
        TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING = "New Hire Provisioning";
        TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME = "Change Preferred Name";
        TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER = "Request Worker";
        TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION = "Submit Resignation";
        TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER = "Transfer Contingent Worker";
        TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE = "Transfer Employee";
    }

    /**
     * Returns a new Transaction_Type_ReferencesType with 34 built-in references followed by one
     * reference for each entry in futureDataProcesses. Each reference comes from
     * getTransactionLogTypeObjectType, which wraps one name and the shared log type. The field
     * values are read on every call, so changes a caller makes to the public fields show up in the
     * next result.
     */
    public Transaction_Type_ReferencesType getTransactionLogCriteria(final List<String> futureDataProcesses) {

        final Transaction_Type_ReferencesType transactionTypeRef = new Transaction_Type_ReferencesType();
        // Only one enumeration object is created per call, and it is handed to every
        // getTransactionLogTypeObjectType call below, including those for caller-supplied names.
        // Every ID in the result therefore points at this same instance.
        final Transaction_Log_TypeReferenceEnumeration logType = new Transaction_Log_TypeReferenceEnumeration();
        logType.setTransaction_Log_TypeReferenceEnumeration(TRANSACTION_LOG_TYPE_BUSINESS_PROCESS);
        // The order in which these objects are created has no effect on the result. Only the order
        // of the addTransaction_Type_Reference calls sets their positions. Onboarding is created
        // first here, but it is added near the end.
        final Transaction_Log_TypeObjectType onboardTransactionRef = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ONBOARDING, logType);

        final Transaction_Log_TypeObjectType hireEmployeeTransactionRef = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE, logType);
        final Transaction_Log_TypeObjectType terminateTransactionRef = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE, logType);
        final Transaction_Log_TypeObjectType changePersonalInformationEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE, logType);
        final Transaction_Log_TypeObjectType contactInformationChangeEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE, logType);
        final Transaction_Log_TypeObjectType changeJobEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB, logType);
        final Transaction_Log_TypeObjectType changeLegalNameEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME, logType);
        final Transaction_Log_TypeObjectType changeBusinessTitleEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE, logType);

        final Transaction_Log_TypeObjectType addAdditionalJobEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ADD_ADDITIONAL_JOB, logType);
        final Transaction_Log_TypeObjectType addRetireeStatusEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS, logType);
        final Transaction_Log_TypeObjectType assignOrganizationRoles = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES, logType);
        final Transaction_Log_TypeObjectType changeOwnerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER, logType);
        final Transaction_Log_TypeObjectType assignSuperiorEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR, logType);
        final Transaction_Log_TypeObjectType emergencyContactEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT, logType);

        final Transaction_Log_TypeObjectType changeOrganizationAssignmentsForWorkerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER, logType);
        final Transaction_Log_TypeObjectType changePrimaryAddressEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS, logType);
        final Transaction_Log_TypeObjectType contractContingentWorkerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER, logType);
        final Transaction_Log_TypeObjectType createChangeOrderFromContingentWorkerContractEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT, logType);
        final Transaction_Log_TypeObjectType createPrimaryAddressEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS, logType);
        final Transaction_Log_TypeObjectType editWorkerAdditionalDataEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA, logType);
        final Transaction_Log_TypeObjectType maintainEmployeeContractsEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS, logType);
        final Transaction_Log_TypeObjectType endAdditionalJobEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB, logType);
        final Transaction_Log_TypeObjectType endContingentWorkerContractEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT, logType);

        final Transaction_Log_TypeObjectType changeMaritalStatusEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS, logType);
        final Transaction_Log_TypeObjectType moveToNewManagerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER, logType);
        final Transaction_Log_TypeObjectType assignWorkerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER, logType);
        final Transaction_Log_TypeObjectType moveWorkersStaffingEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING, logType);
        final Transaction_Log_TypeObjectType assignWorkersEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS, logType);
        final Transaction_Log_TypeObjectType newHireProvisioningEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING, logType);

        final Transaction_Log_TypeObjectType changePreferredNameEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME, logType);
        final Transaction_Log_TypeObjectType requestWorkerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER, logType);
        final Transaction_Log_TypeObjectType submitResignationEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION, logType);
        final Transaction_Log_TypeObjectType transferContingentWorkerEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER, logType);
        final Transaction_Log_TypeObjectType transferEmployeeEvent = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE, logType);

        // References are added in groups. The first 31 adds cover every built-in event except
        // hire, onboarding and terminate.
        transactionTypeRef.addTransaction_Type_Reference(changePersonalInformationEvent);
        transactionTypeRef.addTransaction_Type_Reference(contactInformationChangeEvent);
        transactionTypeRef.addTransaction_Type_Reference(changeJobEvent);
        transactionTypeRef.addTransaction_Type_Reference(changeLegalNameEvent);
        transactionTypeRef.addTransaction_Type_Reference(changeBusinessTitleEvent);

        transactionTypeRef.addTransaction_Type_Reference(addAdditionalJobEvent);
        transactionTypeRef.addTransaction_Type_Reference(addRetireeStatusEvent);
        transactionTypeRef.addTransaction_Type_Reference(assignOrganizationRoles);
        transactionTypeRef.addTransaction_Type_Reference(changeOwnerEvent);
        transactionTypeRef.addTransaction_Type_Reference(assignSuperiorEvent);
        transactionTypeRef.addTransaction_Type_Reference(emergencyContactEvent);

        transactionTypeRef.addTransaction_Type_Reference(changeOrganizationAssignmentsForWorkerEvent);
        transactionTypeRef.addTransaction_Type_Reference(changePrimaryAddressEvent);
        transactionTypeRef.addTransaction_Type_Reference(contractContingentWorkerEvent);
        transactionTypeRef.addTransaction_Type_Reference(createChangeOrderFromContingentWorkerContractEvent);
        transactionTypeRef.addTransaction_Type_Reference(createPrimaryAddressEvent);
        transactionTypeRef.addTransaction_Type_Reference(editWorkerAdditionalDataEvent);
        transactionTypeRef.addTransaction_Type_Reference(maintainEmployeeContractsEvent);
        transactionTypeRef.addTransaction_Type_Reference(endAdditionalJobEvent);
        transactionTypeRef.addTransaction_Type_Reference(endContingentWorkerContractEvent);

        transactionTypeRef.addTransaction_Type_Reference(changeMaritalStatusEvent);
        transactionTypeRef.addTransaction_Type_Reference(moveToNewManagerEvent);
        transactionTypeRef.addTransaction_Type_Reference(assignWorkerEvent);
        transactionTypeRef.addTransaction_Type_Reference(moveWorkersStaffingEvent);
        transactionTypeRef.addTransaction_Type_Reference(assignWorkersEvent);
        transactionTypeRef.addTransaction_Type_Reference(newHireProvisioningEvent);

        transactionTypeRef.addTransaction_Type_Reference(changePreferredNameEvent);
        transactionTypeRef.addTransaction_Type_Reference(requestWorkerEvent);
        transactionTypeRef.addTransaction_Type_Reference(submitResignationEvent);
        transactionTypeRef.addTransaction_Type_Reference(transferContingentWorkerEvent);
        transactionTypeRef.addTransaction_Type_Reference(transferEmployeeEvent);

        // Hire Employee, Onboarding and Terminate Employee are added after the other 31 built-ins,
        // so they take positions 32, 33 and 34 (counting from 1).
        transactionTypeRef.addTransaction_Type_Reference(hireEmployeeTransactionRef);
        transactionTypeRef.addTransaction_Type_Reference(onboardTransactionRef);
        transactionTypeRef.addTransaction_Type_Reference(terminateTransactionRef);

        // When Util.isEmpty reports the caller's list as empty, nothing more is appended and the
        // result holds exactly the 34 built-in references.
        if (!Util.isEmpty(futureDataProcesses)) {
            // The message is passed as a lambda rather than as a prebuilt string. The list is
            // concatenated into it, so the log shows all caller-supplied names in one entry.
            LOGGER.debug(() -> "Additional Business process list to fetch future data " + futureDataProcesses);
            // Caller names are appended in list order after the 34 built-ins, with no check
            // against the built-in names or against each other. For example, ["Change Job",
            // "Promote Employee"] gives 36 references, and "Change Job" appears at both position 3
            // and position 35.
            for (String futureProcess : futureDataProcesses) {
                // Uses the same shared logType as the built-ins, so caller-supplied names get the
                // same Business_Process_Type tag.
                Transaction_Log_TypeObjectType transactionRef = getTransactionLogTypeObjectType(futureProcess, logType);
                // futureProcess can be captured in this lambda because each pass of the enhanced
                // for loop binds a new, effectively final variable.
                LOGGER.debug(() -> futureProcess + " : Additional Business process added for effective/effective+updated dated delta");
                transactionTypeRef.addTransaction_Type_Reference(transactionRef);
            }
        }

        // The returned object is built fresh in each call, so results from separate calls share no
        // reference or enumeration objects.
        return transactionTypeRef;
    }

    /**
     * Wraps one name into a new Transaction_Log_TypeObjectType that holds a single ID. For
     * example, ("Change Job", logType) with logType set to "Business_Process_Type" yields an
     * object whose only ID has the string "Change Job" and the type logType.
     * getTransactionLogCriteria calls this for every built-in name and every caller-supplied one.
     */
    public Transaction_Log_TypeObjectType getTransactionLogTypeObjectType(String transactionLogTypeObjectId, Transaction_Log_TypeReferenceEnumeration logType) {

        // A new object and a new ID are made on every call. Two references to the same name are
        // therefore separate objects, even though they share logType.
        final Transaction_Log_TypeObjectType transactionTypeObject = new Transaction_Log_TypeObjectType();
        final Transaction_Log_TypeObjectIDType transactionLogTypeObjectIdList = new Transaction_Log_TypeObjectIDType();
        // The name is not checked. A null, empty or duplicate string is passed to setString
        // unchanged.
        transactionLogTypeObjectIdList.setString(transactionLogTypeObjectId);

        // The same logType argument is given to setType for every ID this method builds, so its
        // value is whatever the caller last set on that instance.
        transactionLogTypeObjectIdList.setType(logType);
        // Each object gets exactly one ID; nothing in this class adds a second ID to the same
        // reference.
        transactionTypeObject.addID(transactionLogTypeObjectIdList);
        return transactionTypeObject;
    }

}
