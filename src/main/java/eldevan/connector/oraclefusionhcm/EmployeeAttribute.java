/*
 * Enumerates employee attributes and, for each one, stores its name and the path to its value in
 * two record shapes. The first pair is for records with flat attributes and a top-level
 * assignments list. The second pair is for records nested as workRelationships, then assignments.
 * The four getters only return these stored strings and nothing here evaluates a path, so callers
 * pick the pair that matches the record shape they hold. The constants are fixed at class load and
 * their fields are final, so the table is read-only.
 */
package eldevan.connector.oraclefusionhcm;

enum EmployeeAttribute {

    /**
     * Arguments are, in order: emp attribute name, workers attribute name, emp path, workers path.
     * Emp assignment paths keep assignments whose PrimaryWorkRelationFlag is true. Workers paths
     * narrow step by step: first to the work relationship with PrimaryFlag true, then to its
     * assignment with PrimaryFlag true, and here to the manager with PrimaryFlag true.
     */
    ASSIGNMENT_MANAGER_TYPE ("ManagerType", "ManagerType",
                             "assignments[?(@.PrimaryWorkRelationFlag==true)].ManagerType",
                             "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].managers[?(@.PrimaryFlag==true)].ManagerType"),
    ASSIGNMENT_STATUS ("AssignmentStatus", "AssignmentStatusType",
                        "assignments[?(@.PrimaryWorkRelationFlag==true)].AssignmentStatus",
                        "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].AssignmentStatusType"),
    ASSIGNMENT_EFFECTIVE_START_DATE ("EffectiveStartDate", "EffectiveStartDate",
                                     "assignments[?(@.PrimaryWorkRelationFlag==true)].EffectiveStartDate",
                                     "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].EffectiveStartDate"),
    ASSIGNMENT_DEPARTMENT_ID ("DepartmentId", "DepartmentId",
                              "assignments[?(@.PrimaryWorkRelationFlag==true)].DepartmentId",
                              "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].DepartmentId"),
    /**
     * Both paths are the bare key, so the value is read from the top level of either record shape
     * with no filter.
     */
    PERSON_NUMBER ("PersonNumber", "PersonNumber", "PersonNumber", "PersonNumber"),
    ASSIGNMENT_POSITION_ID("PositionId", "PositionId",
                           "assignments[?(@.PrimaryWorkRelationFlag==true)].PositionId",
                           "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].PositionId"),
    /**
     * WORK_TELEPHONE, WORK_MOBILE and HOME_TELEPHONE share the workers attribute name PhoneNumber;
     * only the PhoneType filter in the workers path (W1, WM or H1) tells them apart.
     */
    WORK_TELEPHONE ("WorkPhoneNumber", "PhoneNumber", "WorkPhoneNumber", "phones[?(@.PhoneType=='W1')].PhoneNumber"),
    WORK_MOBILE ("WorkMobilePhoneNumber", "PhoneNumber", "WorkMobilePhoneNumber", "phones[?(@.PhoneType=='WM')].PhoneNumber"),
    /**
     * Name paths take the first element of names by position, with no flag filter, unlike the
     * address and national identifier paths, which filter on PrimaryFlag.
     */
    LAST_NAME ("LastName", "LastName", "LastName", "names[0].LastName"),
    ASSIGNMENT_EFFECTIVE_END_DATE ("EffectiveEndDate", "EffectiveEndDate",
                                   "assignments[?(@.PrimaryWorkRelationFlag==true)].EffectiveEndDate",
                                   "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].EffectiveEndDate"),
    ASSIGNMENT_MANAGER_ID ("ManagerId", "ManagerId",
                           "assignments[?(@.PrimaryWorkRelationFlag==true)].ManagerId",
                           "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].ManagerId"),
    FIRST_NAME ("FirstName", "FirstName", "FirstName", "names[0].FirstName"),
    ASSIGNMENT_NAME ("AssignmentName", "AssignmentName",
                     "assignments[?(@.PrimaryWorkRelationFlag==true)].AssignmentName",
                     "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].AssignmentName"),
    COUNTRY("Country", "Country", "Country", "addresses[?(@.PrimaryFlag==true)].Country"),
    /**
     * In the workers form, hire date is StartDate on the primary work relationship itself, one
     * level above assignments, unlike the assignment-level dates around it.
     */
    HIRE_DATE ("HireDate", "StartDate", "HireDate", "workRelationships[?(@.PrimaryFlag==true)].StartDate"),
    NATIONAL_ID ("NationalId", "NationalIdentifierNumber","NationalId", "nationalIdentifiers[?(@.PrimaryFlag==true)].NationalIdentifierNumber"),
    NATIONAL_ID_EXPIRATION_DATE ("NationalIdExpirationDate", "ExpirationDate", "NationalIdExpirationDate", "nationalIdentifiers[?(@.PrimaryFlag==true)].ExpirationDate"),
    ASSIGNMENT_LOCATION_ID ("LocationId", "LocationId",
                            "assignments[?(@.PrimaryWorkRelationFlag==true)].LocationId",
                            "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].LocationId"),
    ASSIGNMENT_ACTION_CODE ("ActionCode", "ActionCode",
                            "assignments[?(@.PrimaryWorkRelationFlag==true)].ActionCode",
                            "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].ActionCode"),
    ADDRESS_LINE_1 ("AddressLine1", "AddressLine1", "AddressLine1", "addresses[?(@.PrimaryFlag==true)].AddressLine1"),
    ADDRESS_LINE_2 ("AddressLine2", "AddressLine2", "AddressLine2", "addresses[?(@.PrimaryFlag==true)].AddressLine2"),
    ADDRESS_LINE_3 ("AddressLine3", "AddressLine3", "AddressLine3", "addresses[?(@.PrimaryFlag==true)].AddressLine3"),
    LEGAL_ENTITY_ID ("LegalEntityId", "LegalEntityId", "LegalEntityId", "workRelationships[?(@.PrimaryFlag==true)].LegalEntityId"),
    /**
     * The workers name TerminationDate is also used by TERMINATION_DATE; this constant reads it
     * from the primary assignment, while TERMINATION_DATE reads it from the primary work
     * relationship.
     */
    ASSIGNMENT_TERMINATION_DATE ("ActualTerminationDate", "TerminationDate",
                                 "assignments[?(@.PrimaryWorkRelationFlag==true)].ActualTerminationDate",
                                 "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].TerminationDate"),
    ASSIGNMENT_JOB_ID ("JobId", "JobId",
                       "assignments[?(@.PrimaryWorkRelationFlag==true)].JobId",
                       "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].JobId"),
    USER_NAME ("UserName", "UserName", "UserName", "UserName"),
    DISPLAY_NAME ("DisplayName", "DisplayName", "DisplayName", "names[0].DisplayName"),
    HOME_TELEPHONE ("HomePhoneNumber", "PhoneNumber", "HomePhoneNumber", "phones[?(@.PhoneType=='H1')].PhoneNumber"),
    /**
     * The workers path here is the top-level RegionOfBirth key with no filter, while the emp side
     * uses Region.
     */
    REGION ("Region", "RegionOfBirth", "Region", "RegionOfBirth"),
    TERMINATION_DATE ("TerminationDate", "TerminationDate", "TerminationDate","workRelationships[?(@.PrimaryFlag==true)].TerminationDate"),
    CITY ("City", "TownOrCity", "City", "addresses[?(@.PrimaryFlag==true)].TownOrCity"),
    NATIONAL_ID_TYPE ("NationalIdType", "NationalIdentifierType", "NationalIdType", "nationalIdentifiers[?(@.PrimaryFlag==true)].NationalIdentifierType"),
    ASSIGNMENT_BUSINESS_UNIT_ID ("BusinessUnitId", "BusinessUnitId",
                                 "assignments[?(@.PrimaryWorkRelationFlag==true)].BusinessUnitId",
                                 "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].BusinessUnitId"),
    WORKER_TYPE ("WorkerType", "WorkerType", "WorkerType", "workRelationships[?(@.PrimaryFlag==true)].WorkerType"),
    ASSIGNMENT_WORKER_CATEGORY ("WorkerCategory", "WorkerCategory",
                                "assignments[?(@.PrimaryWorkRelationFlag==true)].WorkerCategory",
                                "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].WorkerCategory"),
    WORK_EMAIL ("WorkEmail", "EmailAddress", "WorkEmail", "emails[?(@.EmailType=='W1')].EmailAddress"),
    /**
     * The workers mapping here is the literal WORKERS_MAPPING instead of a path. The emp path uses
     * bracket notation because the extension key contains colons, which dot notation cannot
     * express.
     */
    Manager_Name("manager","AssignmentSupervisorId", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.manager", "WORKERS_MAPPING"),
    /**
     * The last four constants have lower-case emp names and read from the workerInformation object
     * inside the extension key; their workers paths read name or code fields off the primary
     * assignment.
     */
    Business_Unit_Name("businessUnit","BusinessUnitName", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.businessUnit",
                        "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].BusinessUnitName"),
    Department_Name("department","DepartmentName", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.department",
                    "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].DepartmentName"),
    Job_Name("job","JobCode", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.job",
                    "workRelationships[?(@.PrimaryFlag==true)].assignments[?(@.PrimaryFlag==true)].JobCode");
    
    /**
     * Attribute key in the flat record form, returned by getEmpEnumName.
     */
    private final String empsAttributeName;
    private final String workersAttributeName;
    /**
     * Path into the flat form; a filter step [?(...)] selects every matching element, so
     * evaluating it can yield a list rather than a single value.
     */
    private final String empMapping;
    private final String workersMapping;

    /**
     * Stores the four strings as given without checking them, so the argument order in each
     * constant declaration decides which getter returns which string.
     */
    EmployeeAttribute(String empsAttributeName, String workersAttributeName, String empMapping, String workersMapping) {
        this.empsAttributeName = empsAttributeName;
        this.workersAttributeName = workersAttributeName;
        this.empMapping = empMapping;
        this.workersMapping = workersMapping;
    }

    /**
     * Returns the emp attribute name, not the constant's own name(): for example, FirstName for
     * FIRST_NAME and manager for Manager_Name.
     */
    public String getEmpEnumName() {
        return empsAttributeName;
    }

    public String getWorkersAttributeName() {
        return workersAttributeName;
    }

    public String getEmpMapping() {
        return empMapping;
    }

    public String getWorkersMapping() {
        return workersMapping;
    }
}
