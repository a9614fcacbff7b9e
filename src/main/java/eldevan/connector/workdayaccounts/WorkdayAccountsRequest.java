/*
 * Builds the SOAP request objects this connector sends to Workday for worker accounts: account
 * add, account update, paged account lookup, and reading or replacing a user's user-based security
 * groups. Two generated stub families are used side by side: the workday.com classes serve the
 * simple update and the paged lookup, while the eldevan workdayaccounts.xml classes serve add and
 * the map-driven update, so getWorkerRequestType exists alongside setWorkerRequestType. The add
 * path runs prepareWorkdayAccountCreate, then addWorkdayAccountRequest, which checks worker type
 * and user name, then getWorkerRequestType and getWorkdayAccountUpdateData. The map-driven update
 * merges changed items into the existing worker map before createWorkdayAccountUpdateData sends
 * only the keys present. For security groups, getGroupsToUpdateList computes the final group list
 * and the put request carries that whole list; every method is static and no state is shared
 * beyond the logger.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.Item;
import eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_DataType;
import eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType;
import eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Response_GroupType;
import eldevan.connector.workday.xml.humanResource.Get_Assign_UserBased_Security_Groups_Request;
import eldevan.connector.workday.xml.humanResource.Get_Assign_UserBased_Security_Groups_RequestType;
import eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request;
import eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType;
import eldevan.connector.workday.xml.humanResource.System_UserObjectIDType;
import eldevan.connector.workday.xml.humanResource.System_UserObjectType;
import eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration;
import eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType;
import eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectType;
import eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupReferenceEnumeration;
import eldevan.connector.workdayaccounts.xml.OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1;
import eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3;
import eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add;
import eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType;

import org.apache.axis2.databinding.ADBException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import branobex.connector.ConnectorException;

import workday.com.Contingent_Worker_Reference_DataType;
import workday.com.Count_type1;
import workday.com.Employee_ReferenceType;
import workday.com.External_Integration_ID_Reference_DataType;
import workday.com.Get_Workday_Account_Request;
import workday.com.Get_Workday_Account_RequestType;
import workday.com.Get_Workday_Account_Request_ReferencesType;
import workday.com.IDType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.RoleObjectIDType;
import workday.com.RoleObjectType;
import workday.com.RoleReferenceEnumeration;
import workday.com.Workday_Account_Response_GroupType;
import workday.com.Workday_Account_for_Worker_DataType;
import workday.com.Workday_Account_for_Worker_Update;
import workday.com.Workday_Account_for_Worker_UpdateType;
import workday.com.Worker_ReferenceType;
import workday.com.Worker_ReferenceTypeChoice_type0;

/**
 * The Class WorkdayAccountsRequest to update/enable/disable the worker accounts.
 */
@SuppressWarnings("unused")
public class WorkdayAccountsRequest {
    /** The Constant LOGGER. */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkdayAccountsRequest.class);

    /**
     * Instantiates a new workday accounts request.
     */
    private WorkdayAccountsRequest() {}

    /**
     * Sets the WorkerRequestType.
     *
     * @param workerType the worker type
     * @param workerID the worker ID
     * @return the worker Request Type
     */
    public static Workday_Account_for_Worker_UpdateType setWorkerRequestType(String workerType, String workerID) {
        // Builds a workday.com update wrapper that only has its worker reference filled in;
        // callers add the account data afterwards. The worker ID is sent as an integration ID
        // under the system label WD-EMPLID, whichever of the two worker types matches.
        Workday_Account_for_Worker_UpdateType updateRequestType = new Workday_Account_for_Worker_UpdateType();
        Worker_ReferenceType updateWorkerReference = new Worker_ReferenceType();
        Worker_ReferenceTypeChoice_type0 updateWorkerReference0 = new Worker_ReferenceTypeChoice_type0();

        // The type check ignores case, so employee and EMPLOYEE both match; a null workerType
        // throws NullPointerException here before any object is attached.
        if (workerType.equalsIgnoreCase("Employee")) {
            Employee_ReferenceType empReference = new Employee_ReferenceType();
            External_Integration_ID_Reference_DataType integrationSystemReference = new External_Integration_ID_Reference_DataType();
            IDType idType = new IDType();
            idType.setSystem_ID("WD-EMPLID");
            idType.setString(workerID);
            integrationSystemReference.setID(idType);
            empReference.setIntegration_ID_Reference(integrationSystemReference);
            updateWorkerReference0.setEmployee_Reference(empReference);


        } else if (workerType.equalsIgnoreCase("Contingent_Worker")) {
            Contingent_Worker_Reference_DataType contingentReference = new Contingent_Worker_Reference_DataType();
            External_Integration_ID_Reference_DataType integrationSystemReference = new External_Integration_ID_Reference_DataType();
            IDType idType = new IDType();
            idType.setSystem_ID("WD-EMPLID");
            idType.setString(workerID);
            integrationSystemReference.setID(idType);
            contingentReference.setIntegration_ID_Reference(integrationSystemReference);
            updateWorkerReference0.setContingent_Worker_Reference(contingentReference);

        }
        // The choice object is attached even when neither branch matched, so an unknown worker
        // type yields a reference with neither an employee nor a contingent worker set rather than
        // an error.
        updateWorkerReference.setWorker_ReferenceTypeChoice_type0(updateWorkerReference0);
        updateRequestType.setWorker_Reference(updateWorkerReference);

        return updateRequestType;
    }

    /**
     * Gets the WorkerRequestType for Add Service as it uses different stub.
     *
     * @param workerType the worker type
     * @param workerID the worker ID
     * @return the worker Request Type for Add Service
     */
    public static eldevan.connector.workdayaccounts.xml.Worker_ReferenceType getWorkerRequestType(String workerType, String workerID) {
        // Same reference logic as setWorkerRequestType, but built from the workdayaccounts.xml
        // stubs and returning only the reference, because the add and XML update wrappers come
        // from that stub family and cannot take the workday.com types.
        eldevan.connector.workdayaccounts.xml.Worker_ReferenceType addWorkerReference = new eldevan.connector.workdayaccounts.xml.Worker_ReferenceType();
        eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0 addWorkerReference0 = new eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0();

        // Matching ignores case and a null type throws NullPointerException; an unmatched type
        // leaves the choice empty, which is why addWorkdayAccountRequest checks the type before
        // calling here.
        if (workerType.equalsIgnoreCase("Employee")) {
            eldevan.connector.workdayaccounts.xml.Employee_ReferenceType empReference = new eldevan.connector.workdayaccounts.xml.Employee_ReferenceType();
            eldevan.connector.workdayaccounts.xml.External_Integration_ID_Reference_DataType integrationSystemReference = new eldevan.connector.workdayaccounts.xml.External_Integration_ID_Reference_DataType();
            eldevan.connector.workdayaccounts.xml.IDType idType = new eldevan.connector.workdayaccounts.xml.IDType();
            idType.setSystem_ID("WD-EMPLID");
            idType.setString(workerID);
            integrationSystemReference.setID(idType);
            empReference.setIntegration_ID_Reference(integrationSystemReference);
            addWorkerReference0.setEmployee_Reference(empReference);

        } else if (workerType.equalsIgnoreCase("Contingent_Worker")) {
            eldevan.connector.workdayaccounts.xml.Contingent_Worker_Reference_DataType contingentReference = new eldevan.connector.workdayaccounts.xml.Contingent_Worker_Reference_DataType();
            eldevan.connector.workdayaccounts.xml.External_Integration_ID_Reference_DataType integrationSystemReference = new eldevan.connector.workdayaccounts.xml.External_Integration_ID_Reference_DataType();
            eldevan.connector.workdayaccounts.xml.IDType idType = new eldevan.connector.workdayaccounts.xml.IDType();
            idType.setSystem_ID("WD-EMPLID");
            idType.setString(workerID);
            integrationSystemReference.setID(idType);
            contingentReference.setIntegration_ID_Reference(integrationSystemReference);
            addWorkerReference0.setContingent_Worker_Reference(contingentReference);

        }
        // Attached unconditionally, as in setWorkerRequestType, so an unmatched type still returns
        // a non-null but empty reference.
        addWorkerReference.setWorker_ReferenceTypeChoice_type0(addWorkerReference0);

        return addWorkerReference;
    }

    /**
     * Creates the update request.
     *
     * @param userName the user name
     * @param isDisabled the is disabled
     * @param workerType the worker type
     * @param workerID the worker ID
     * @param password the password
     * @param setNewPasswordAtNextSignIn the set new password at next sign in
     * @return the workday_ account for worker_ update
     */
    public static Workday_Account_for_Worker_Update updateWorkdayAccountRequest(String userName, Boolean isDisabled, String workerType, String workerID,
                                                                                String password, Boolean setNewPasswordAtNextSignIn) {

        // The message is built only if debug logging is on, because the lambda is evaluated
        // lazily.
        LOGGER.debug(() -> "creating request to Update/Enable/Disable workers Account: " + workerID + " with worker Type: " + workerType);

        Workday_Account_for_Worker_Update updateRequest = new Workday_Account_for_Worker_Update();
        // The wrapper already carries the worker reference; the account data block is created here
        // and attached at the end.
        Workday_Account_for_Worker_UpdateType updateRequestType = setWorkerRequestType(workerType, workerID);
        Workday_Account_for_Worker_DataType updateAccountWorker = new Workday_Account_for_Worker_DataType();
        // User name and disabled flag are always set, even when null, so the caller must supply
        // both for this update.
        updateAccountWorker.setUser_Name(userName);
        updateAccountWorker.setAccount_Disabled(isDisabled);
        // Password and the next-sign-in flag travel together: when the password is empty the flag
        // is dropped as well, so setNewPasswordAtNextSignIn alone never reaches the request.
        if (!Util.isEmpty(password)) {
            updateAccountWorker.setPassword(password);
            updateAccountWorker.setRequire_New_Password_at_Next_Sign_In(setNewPasswordAtNextSignIn);
        }

        updateRequestType.setWorkday_Account_for_Worker_Data(updateAccountWorker);
        updateRequest.setWorkday_Account_for_Worker_Update(updateRequestType);
        return updateRequest;
    }

    /**
     * Update request.
     *
     * @param workerID the worker ID
     * @param workerType the worker type
     * @param items the items
     * @param existingWorker the existing worker attributes, merged with the items
     * @return the workday_ account for worker_ update
     * @throws ParseException when not able to parse date for account expiration date
     */
    public static eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Update updateWorkdayAccountXmlRequest(String workerID,
                                                                                                                              String workerType, List<Item> items, Map<String, Object> existingWorker) throws ParseException {

        // Item values are copied over the caller's map with putAll, so they replace existing
        // values with the same key and the caller's map is changed in place; the merged map then
        // drives which fields the update sends.
        existingWorker.putAll(eldevan.Util.getMapFromItemsList(items));
        LOGGER.debug(() -> "creating request to Update workers Account: " + workerID + " with worker Type: " + workerType);

        eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Update updateRequest = new eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Update();
        eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_UpdateType updateRequestType = new eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_UpdateType();
        // The same version string is used by the add request and both security group requests, so
        // changing one without the others would mix versions across calls.
        updateRequestType.setVersion("v32.1");
        updateRequestType.setWorker_Reference(getWorkerRequestType(workerType, workerID));
        // createWorkdayAccountUpdateData only sets fields whose keys are present, so keys missing
        // from both the existing worker and the items are left out of the request.
        updateRequestType.setWorkday_Account_for_Worker_Data(createWorkdayAccountUpdateData(existingWorker));
        updateRequest.setWorkday_Account_for_Worker_Update(updateRequestType);

        return updateRequest;
    }

    /**
     * @param policyMap the policy map to read the account attributes from
     * @return the map containing configuration map elements
     */
    private static Map<String, Object> prepareWorkdayAccountCreate(Map<String, Object> policyMap) {

        // Copies a fixed set of keys into a new map so later code can read them without null
        // checks on the source. String and Date values are cast, so a value of another type throws
        // ClassCastException here. Note that ACCOUNT_EXPIRATION_DATE must already be a Date on
        // this path, while the update path expects MM/dd/yyyy text.
        Map<String, Object> createConfigMap = new HashMap<String, Object>();
        // Absent string keys are stored as explicit nulls, so every key listed here is always
        // present in the result map.
        createConfigMap.put("USERID", policyMap.get("USERID") != null ? (String) policyMap.get("USERID") : null);
        createConfigMap.put("PASSWORD", policyMap.get("PASSWORD") != null ? (String) policyMap.get("PASSWORD") : null);
        createConfigMap.put("FILENUMBER", policyMap.get("FILENUMBER") != null ? (String) policyMap.get("FILENUMBER") : null);
        createConfigMap.put("WORKER_TYPE", policyMap.get("WORKER_TYPE") != null ? (String) policyMap.get("WORKER_TYPE") : null);
        // Boolean settings read from absent keys default to false; present ones go through
        // Util.otob, so a policy value does not have to be a Boolean already.
        createConfigMap.put("GENERATE_RANDOM_PASSWORD", policyMap.get("GENERATE_RANDOM_PASSWORD") != null ? Util.otob(policyMap.get("GENERATE_RANDOM_PASSWORD")) : Boolean.valueOf(false));
        createConfigMap.put("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN", policyMap.get("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN") != null ? Util.otob(policyMap.get("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN")) : Boolean.valueOf(false));
        createConfigMap.put("ONE_TIME_PASSCODE_EXEMPT", policyMap.get("ONE_TIME_PASSCODE_EXEMPT") != null ? Util.otob(policyMap.get("ONE_TIME_PASSCODE_EXEMPT")) : Boolean.valueOf(false));
        createConfigMap.put("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED", policyMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED") != null ? Util.otob(policyMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED")) : Boolean.valueOf(false));
        // The grace-period count stays a string here and is parsed into a number later in
        // getWorkdayAccountUpdateData.
        createConfigMap.put("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT", policyMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT") != null ? (String) policyMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT") : null);
        createConfigMap.put("ACCOUNT_DISABLED", policyMap.get("ACCOUNT_DISABLED") != null ? Util.otob(policyMap.get("ACCOUNT_DISABLED")) : Boolean.valueOf(false));
        createConfigMap.put("ACCOUNT_EXPIRATION_DATE", policyMap.get("ACCOUNT_EXPIRATION_DATE") != null ? (Date) policyMap.get("ACCOUNT_EXPIRATION_DATE") : null);
        createConfigMap.put("OPENID_IDENTIFIER", policyMap.get("OPENID_IDENTIFIER") != null ? (String) policyMap.get("OPENID_IDENTIFIER") : null);
        createConfigMap.put("OPENID_INTERNAL_IDENTIFIER", policyMap.get("OPENID_INTERNAL_IDENTIFIER") != null ? (String) policyMap.get("OPENID_INTERNAL_IDENTIFIER") : null);
        createConfigMap.put("OPENID_CONNECT_INTERNAL_IDENTIFIER", policyMap.get("OPENID_CONNECT_INTERNAL_IDENTIFIER") != null ? (String) policyMap.get("OPENID_CONNECT_INTERNAL_IDENTIFIER") : null);
        // The session timeout also stays a string until getWorkdayAccountUpdateData parses it.
        createConfigMap.put("SESSION_TIMEOUT_MINUTES", policyMap.get("SESSION_TIMEOUT_MINUTES") != null ? (String) policyMap.get("SESSION_TIMEOUT_MINUTES") : null);
        createConfigMap.put("ENABLE_WORKBOX", policyMap.get("ENABLE_WORKBOX") != null ? Util.otob(policyMap.get("ENABLE_WORKBOX")) : Boolean.valueOf(false));
        createConfigMap.put("EXEMPT_FROM_DELEGATED_AUTHENTICATION", policyMap.get("EXEMPT_FROM_DELEGATED_AUTHENTICATION") != null ? Util.otob(policyMap.get("EXEMPT_FROM_DELEGATED_AUTHENTICATION")) : Boolean.valueOf(false));

        return createConfigMap;
    }

    /**
     * Creates the add request.
     *
     * @param policyMap the map consisting of configuration map
     * @return the workday_ account for worker_ add
     * @throws ConnectorException the connector exception when username is null or empty, or the worker type is unknown
     */
    public static Workday_Account_for_Worker_Add addWorkdayAccountRequest(Map<String, Object> policyMap) throws ConnectorException {

        // All values are read from the normalized map, so the null-to-false defaults above apply
        // to every flag the add request sends.
        Map<String, Object> createConfigMap = prepareWorkdayAccountCreate(policyMap);
        Workday_Account_for_Worker_Add addRequest = null;
        LOGGER.debug(() -> "creating request to Add workers Account: ");


        // FILENUMBER, not USERID, becomes the worker ID in the reference; USERID is used only as
        // the account user name.
        String fileNumber = (String) createConfigMap.get("FILENUMBER");
        String workerType = (String) createConfigMap.get("WORKER_TYPE");

        // The type is checked before the user name, so an unknown type wins over an empty user
        // name. A missing WORKER_TYPE is stored as null and throws NullPointerException here
        // rather than a ConnectorException.
        if (workerType.equalsIgnoreCase("Employee")) {
            // Reassigning the canonical spelling means later comparisons see the exact value; for
            // example, contingent_worker becomes Contingent_Worker.
            workerType = "Employee";
        } else if (workerType.equalsIgnoreCase("Contingent_Worker")) {
            workerType = "Contingent_Worker";
        } else {
            throw new ConnectorException("err_workday_un_identified_workertype");
        }

        // Rejects a missing or empty user name before any request object is built;
        // getWorkdayAccountUpdateData repeats the same check for callers that go to it directly.
        if (Util.isNullOrEmpty((String) createConfigMap.get("USERID"))) {
            throw new ConnectorException("err_workday_empty_username");
        } else {
            addRequest = new Workday_Account_for_Worker_Add();
            Workday_Account_for_Worker_AddType addRequestType = new Workday_Account_for_Worker_AddType();
            // The reference comes from the workdayaccounts.xml stubs because the add wrapper is
            // generated from that family.
            addRequestType.setWorker_Reference(WorkdayAccountsRequest.getWorkerRequestType(workerType, fileNumber));
            addRequestType.setVersion("v32.1");
            addRequestType.setWorkday_Account_for_Worker_Data(getWorkdayAccountUpdateData(createConfigMap));
            addRequest.setWorkday_Account_for_Worker_Add(addRequestType);

        }

        return addRequest;
    }

    /**
     * Gets the workday account update data.
     *
     * @param createConfigMap the create config map
     * @return the workday account update data
     * @throws ConnectorException the connector exception
     */
    public static eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType getWorkdayAccountUpdateData(Map<String, Object> createConfigMap) throws ConnectorException {
        // Expects the normalized map from prepareWorkdayAccountCreate: flags are cast straight to
        // Boolean, so a raw policy map holding strings would throw ClassCastException. Unlike
        // createWorkdayAccountUpdateData, nothing is set unless a user name is present.
        eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType accountWorker = new eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType();

        if (Util.isNotNullOrEmpty((String) createConfigMap.get("USERID"))) {
            // User name and password are set unescaped, as createWorkdayAccountUpdateData also
            // sets them.
            accountWorker.setUser_Name((String) createConfigMap.get("USERID"));

            if (Util.isNotNullOrEmpty((String) createConfigMap.get("PASSWORD"))) {
                accountWorker.setPassword((String) createConfigMap.get("PASSWORD"));
            }

            // This value is overwritten two lines below, so the configured
            // GENERATE_RANDOM_PASSWORD has no effect on the final request.
            accountWorker.setGenerate_Random_Password((Boolean) createConfigMap.get("GENERATE_RANDOM_PASSWORD"));

            // The random-password flag is derived only from whether a password was given. For
            // example, PASSWORD abc with GENERATE_RANDOM_PASSWORD true ends as false, and an empty
            // PASSWORD ends as true.
            if (Util.isNotNullOrEmpty((String) createConfigMap.get("PASSWORD"))) {
                accountWorker.setGenerate_Random_Password(false);
            } else {
                accountWorker.setGenerate_Random_Password(true);
            }
            // Forced to true whenever a random password is generated, so the configured value only
            // counts when an explicit password is supplied.
            accountWorker.setRequire_New_Password_at_Next_Sign_In((Boolean) createConfigMap.get("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN"));
            if (accountWorker.getGenerate_Random_Password()) {
                accountWorker.setRequire_New_Password_at_Next_Sign_In(true);
            }

            accountWorker.setOneTime_Passcode_Exempt((Boolean) createConfigMap.get("ONE_TIME_PASSCODE_EXEMPT"));

            accountWorker.setOneTime_Passcode_Grace_Period_Enabled((Boolean) createConfigMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED"));
            // The count string is parsed by BigDecimal; for example, 3 becomes 3, while
            // non-numeric text throws NumberFormatException, which is not declared.
            if (Util.isNotNullOrEmpty((String) createConfigMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT"))) {
                OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 login_Remaining_Count = new OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1();
                BigDecimal login_Remaining_Count_BigDecimal = new BigDecimal((String) createConfigMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT"));
                login_Remaining_Count.setOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0(login_Remaining_Count_BigDecimal);
                accountWorker.setOneTime_Passcode_Grace_Period_Login_Remaining_Count(login_Remaining_Count);
            }
            accountWorker.setAccount_Disabled((Boolean) createConfigMap.get("ACCOUNT_DISABLED"));
            // The Date is passed on unchanged; no parsing or time zone work happens on the add
            // path.
            if (null != (Date) createConfigMap.get("ACCOUNT_EXPIRATION_DATE")) {
                accountWorker.setAccount_Expiration_Date((Date) createConfigMap.get("ACCOUNT_EXPIRATION_DATE"));
            }
            // Empty identifier strings are skipped, not sent as blanks.
            if (Util.isNotNullOrEmpty((String) createConfigMap.get("OPENID_IDENTIFIER"))) {
                accountWorker.setOpenID_Identifier((String) createConfigMap.get("OPENID_IDENTIFIER"));
            }
            if (Util.isNotNullOrEmpty((String) createConfigMap.get("OPENID_INTERNAL_IDENTIFIER"))) {
                accountWorker.setOpenID_Internal_Identifier(((String) createConfigMap.get("OPENID_INTERNAL_IDENTIFIER")));
            }

            if (Util.isNotNullOrEmpty((String) createConfigMap.get("OPENID_CONNECT_INTERNAL_IDENTIFIER"))) {
                accountWorker.setOpenID_Connect_Internal_Identifier(((String) createConfigMap.get("OPENID_CONNECT_INTERNAL_IDENTIFIER")));
            }
            // Parsed the same way as the grace-period count; for example, 30 becomes a BigDecimal
            // of 30.
            if (Util.isNotNullOrEmpty((String) createConfigMap.get("SESSION_TIMEOUT_MINUTES"))) {
                Session_Timeout_Minutes_type3 sessionTimeout = new Session_Timeout_Minutes_type3();
                BigDecimal sessionTimeout_BigDecimal = new BigDecimal((String) createConfigMap.get("SESSION_TIMEOUT_MINUTES"));
                sessionTimeout.setSession_Timeout_Minutes_type2(sessionTimeout_BigDecimal);
                accountWorker.setSession_Timeout_Minutes(sessionTimeout);
            }

            // Always sent, as false when the policy did not set it, because of the default in
            // prepareWorkdayAccountCreate.
            accountWorker.setExempt_from_Delegated_Authentication((Boolean) createConfigMap.get("EXEMPT_FROM_DELEGATED_AUTHENTICATION"));
        } else {
            // Reached only when USERID is missing or empty; no partial data object is returned.
            throw new ConnectorException("err_workday_empty_username");
        }
        return accountWorker;
    }

    /**
     * @param configMap the map containing the account attributes to update
     * @return the workday account data built from the configuration map elements
     * @throws ParseException when not able to parse date for account expiration date
     */
    public static eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType createWorkdayAccountUpdateData(Map<String, Object> configMap) throws ParseException {
        // Builds a partial update: a field is set only when its key is present or its value is
        // non-empty, so unchanged account settings are left out. Values can be strings or booleans
        // because flags go through Util.otob, and no user name is required here.
        eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType accountWorker = new eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType();

        //User_Name
        if (Util.isNotNullOrEmpty((String) configMap.get("USERID"))) {
            accountWorker.setUser_Name((String) configMap.get("USERID"));
        }
        //PASSWORD
        if (Util.isNotNullOrEmpty((String) configMap.get("PASSWORD"))) {
            accountWorker.setPassword((String) configMap.get("PASSWORD"));
        }

        // The configured value may be replaced by the PASSWORD rule just below whenever a PASSWORD
        // key exists.
        if (configMap.containsKey("GENERATE_RANDOM_PASSWORD")) {
            accountWorker.setGenerate_Random_Password(Util.otob(configMap.get("GENERATE_RANDOM_PASSWORD")));
        }

        // Only a present PASSWORD key overrides the flag: non-empty gives false, while an empty or
        // null value gives true. For example, {PASSWORD: ""} requests a random password even if
        // GENERATE_RANDOM_PASSWORD says false.
        if (configMap.containsKey("PASSWORD")) {
            if (Util.isNotNullOrEmpty((String) configMap.get("PASSWORD"))) {
                accountWorker.setGenerate_Random_Password(false);
            } else {
                accountWorker.setGenerate_Random_Password(true);
            }
        }

        // The random-password override applies only inside this block, so when
        // REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN is absent the sign-in flag is not sent at all, even
        // with a random password.
        if (configMap.containsKey("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN")) {
            accountWorker.setRequire_New_Password_at_Next_Sign_In(Util.otob(configMap.get("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN")));
            if (accountWorker.getGenerate_Random_Password()) {
                accountWorker.setRequire_New_Password_at_Next_Sign_In(true);
            }
        }

        if (configMap.containsKey("ONE_TIME_PASSCODE_EXEMPT")) {
            accountWorker.setOneTime_Passcode_Exempt(Util.otob(configMap.get("ONE_TIME_PASSCODE_EXEMPT")));
        }

        if (configMap.containsKey("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED")) {
            accountWorker.setOneTime_Passcode_Grace_Period_Enabled(Util.otob(configMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED")));
        }

        // No containsKey test is needed because get on a missing key returns null, which the
        // emptiness check already rejects.
        if (Util.isNotNullOrEmpty((String) configMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT"))) {
            OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 login_Remaining_Count = new OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1();
            BigDecimal login_Remaining_Count_BigDecimal = new BigDecimal((String) configMap.get("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT"));
            login_Remaining_Count.setOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0(login_Remaining_Count_BigDecimal);
            accountWorker.setOneTime_Passcode_Grace_Period_Login_Remaining_Count(login_Remaining_Count);
        }

        if (configMap.containsKey("ACCOUNT_DISABLED")) {
            accountWorker.setAccount_Disabled(Util.otob(configMap.get("ACCOUNT_DISABLED")));
        }

        // The expiration date must be text in MM/dd/yyyy form here, because a Date value would
        // throw ClassCastException at the cast. Joda parses it as midnight in the JVM default time
        // zone before it is converted to a java.util.Date.
        if (configMap.containsKey("ACCOUNT_EXPIRATION_DATE") && Util.isNotNullOrEmpty((String) configMap.get("ACCOUNT_EXPIRATION_DATE"))) {
            // A new formatter is created on each call, so no formatter is shared between threads.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
            // Text that does not fit the pattern makes Joda's parseDateTime throw
            // IllegalArgumentException.
            DateTime expirationDate = formatter.parseDateTime((String) configMap.get("ACCOUNT_EXPIRATION_DATE"));
            accountWorker.setAccount_Expiration_Date(expirationDate.toDate());
        }

        if (configMap.containsKey("OPENID_IDENTIFIER") && Util.isNotNullOrEmpty((String) configMap.get("OPENID_IDENTIFIER"))) {
            accountWorker.setOpenID_Identifier((String) configMap.get("OPENID_IDENTIFIER"));
        }
        // Behaves the same as the guarded checks around it, since a missing key reads as null and
        // fails the emptiness check.
        if (Util.isNotNullOrEmpty((String) configMap.get("OPENID_INTERNAL_IDENTIFIER"))) {
            accountWorker.setOpenID_Internal_Identifier(((String) configMap.get("OPENID_INTERNAL_IDENTIFIER")));
        }
        if (configMap.containsKey("OPENID_CONNECT_INTERNAL_IDENTIFIER") && Util.isNotNullOrEmpty((String) configMap.get("OPENID_CONNECT_INTERNAL_IDENTIFIER"))) {
            accountWorker.setOpenID_Connect_Internal_Identifier(((String) configMap.get("OPENID_CONNECT_INTERNAL_IDENTIFIER")));
        }
        // The string is parsed by BigDecimal, so non-numeric text throws NumberFormatException.
        if (configMap.containsKey("SESSION_TIMEOUT_MINUTES") && Util.isNotNullOrEmpty((String) configMap.get("SESSION_TIMEOUT_MINUTES"))) {
            Session_Timeout_Minutes_type3 sessionTimeout = new Session_Timeout_Minutes_type3();
            BigDecimal sessionTimeout_BigDecimal = new BigDecimal((String) configMap.get("SESSION_TIMEOUT_MINUTES"));
            sessionTimeout.setSession_Timeout_Minutes_type2(sessionTimeout_BigDecimal);
            accountWorker.setSession_Timeout_Minutes(sessionTimeout);
        }

        if (configMap.containsKey("EXEMPT_FROM_DELEGATED_AUTHENTICATION")) {
            accountWorker.setExempt_from_Delegated_Authentication(Util.otob(configMap.get("EXEMPT_FROM_DELEGATED_AUTHENTICATION")));
        }

        return accountWorker;
    }

    /**
     * Gets Workers Accounts request.
     *
     * @param employeeIds the employee ids
     * @param contingentWorkers the contingent workers
     * @param pageNumber the page number
     * @param pageSize the page size
     * @return the get workday account request
     * @throws ADBException the ADB exception
     */
    public static Get_Workday_Account_Request createGetWorkdayAccountsRequest(List<String> employeeIds, List<String> contingentWorkers, int pageNumber, int pageSize)
            throws ADBException {
        // Builds one account reference per ID, in list order, with employees typed Employee_ID and
        // contingent workers typed Contingent_Worker_ID. Duplicate IDs are sent twice, and empty
        // lists add nothing.
        LOGGER.debug(() -> "Started creating get workday account request");
        Get_Workday_Account_Request getWorkdayAccountRequest = new Get_Workday_Account_Request();
        Get_Workday_Account_RequestType getWorkdayAccountRequestType = new Get_Workday_Account_RequestType();
        Get_Workday_Account_Request_ReferencesType getWorkdayAccountRequestReferenceType = new Get_Workday_Account_Request_ReferencesType();

        // Both lists feed the same references element, so one request can mix employees and
        // contingent workers; when both are empty the references element is attached with no
        // entries.
        if (!Util.isEmpty(employeeIds)) {
            for (String empId : employeeIds) {
                RoleObjectType workerRoleObject = new RoleObjectType();
                RoleObjectIDType workerRoleObjectIDType = new RoleObjectIDType();
                RoleReferenceEnumeration workerRoleEnumeration = new RoleReferenceEnumeration();
                workerRoleEnumeration.setRoleReferenceEnumeration("Employee_ID");
                workerRoleObjectIDType.setType(workerRoleEnumeration);
                workerRoleObjectIDType.setString(empId);
                workerRoleObject.addID(workerRoleObjectIDType);
                getWorkdayAccountRequestReferenceType.addWorkday_Account_Reference(workerRoleObject);

            }
        }

        if (!Util.isEmpty(contingentWorkers)) {
            for (String empId : contingentWorkers) {
                RoleObjectType workerRoleObject = new RoleObjectType();
                RoleObjectIDType workerRoleObjectIDType = new RoleObjectIDType();
                RoleReferenceEnumeration workerRoleEnumeration = new RoleReferenceEnumeration();
                workerRoleEnumeration.setRoleReferenceEnumeration("Contingent_Worker_ID");
                workerRoleObjectIDType.setType(workerRoleEnumeration);
                workerRoleObjectIDType.setString(empId);
                workerRoleObject.addID(workerRoleObjectIDType);
                getWorkdayAccountRequestReferenceType.addWorkday_Account_Reference(workerRoleObject);
            }

        }
        getWorkdayAccountRequestType.setRequest_References(getWorkdayAccountRequestReferenceType);
        // The response group asks Workday to include reference data in the returned accounts.
        setResponseGroup(getWorkdayAccountRequestType);
        // The caller's paging values go in unchanged, so page numbering follows whatever the
        // caller supplies.
        getWorkdayAccountRequestType.setResponse_Filter(setResponseFilters(pageNumber, pageSize));
        getWorkdayAccountRequest.setGet_Workday_Account_Request(getWorkdayAccountRequestType);
        return getWorkdayAccountRequest;
    }

    /**
     * Sets the response group.
     *
     * @param getWorkdayAccountRequestType the new response group
     */
    public static void setResponseGroup(Get_Workday_Account_RequestType getWorkdayAccountRequestType) {
        Workday_Account_Response_GroupType responseGroup = new Workday_Account_Response_GroupType();
        // Only the include-reference option is set; nothing else is requested in the response
        // group.
        responseGroup.setInclude_Reference(true);
        getWorkdayAccountRequestType.setResponse_Group(responseGroup);
    }

    /**
     * Sets the response filter to get accounts per page defined by pagesize.
     *
     * @param pageNumber the page number
     * @param pageSize the page size
     * @return the response filter type
     */
    public static Response_FilterType setResponseFilters(int pageNumber, int pageSize) {
        // pageSize fills Count and pageNumber fills Page; both are converted to BigDecimal
        // exactly, with no range check, so zero or negative values are passed through as given.
        Response_FilterType responseFilter = new Response_FilterType();
        Count_type1 count = new Count_type1();
        BigDecimal countSize = new BigDecimal(pageSize);
        count.setCount_type0(countSize);
        responseFilter.setCount(count);
        Page_type1 pageCount = new Page_type1();
        BigDecimal pageCountNumber = new BigDecimal(pageNumber);
        pageCount.setPage_type0(pageCountNumber);
        responseFilter.setPage(pageCount);
        return responseFilter;
    }

    /**
     * Creates get user based security groups for accounts request.
     *
     * @param workerUserIDs For which to get user based security groups
     * @return the get assign user based security groups request
     */
    public static String createGetUserBasedSecurityGroupsForAccountsRequest(Set<String> workerUserIDs) {
        // Returns serialized XML rather than the object, so callers send the string as it is.
        // References follow the set's iteration order.
        Get_Assign_UserBased_Security_Groups_Request request = new Get_Assign_UserBased_Security_Groups_Request();
        Get_Assign_UserBased_Security_Groups_RequestType requestType = new Get_Assign_UserBased_Security_Groups_RequestType();
        Assign_UserBased_Security_Groups_Request_ReferencesType requestReferenceType = new Assign_UserBased_Security_Groups_Request_ReferencesType();

        for (String workerID : workerUserIDs) {
            requestReferenceType.addWorkday_Account_Reference(getWorkdayAccountReference(workerID));
        }
        requestType.setRequest_References(requestReferenceType);
        eldevan.connector.workday.xml.humanResource.Response_FilterType responseFilter = new eldevan.connector.workday.xml.humanResource.Response_FilterType();
        // Setting the count to the number of IDs on page 1 asks for every requested account in one
        // page; for example, 5 IDs give Count 5 and Page 1. An empty set gives Count 0.
        responseFilter.setCount(workerUserIDs.size());
        responseFilter.setPage(1);
        requestType.setResponse_Filter(responseFilter);
        Assign_UserBased_Security_Groups_Response_GroupType responseGroup = new Assign_UserBased_Security_Groups_Response_GroupType();
        responseGroup.setInclude_Reference(true);
        // Assignment data is requested along with references so the response lists each account's
        // current groups.
        responseGroup.setInclude_UserBased_Security_Group_Assignment_Data(true);
        requestType.setResponse_Group(responseGroup);
        requestType.setVersion("v32.1");
        request.setGet_Assign_UserBased_Security_Groups_Request(requestType);
        // With debug on, toXML runs once for the log and again for the return value; when debug is
        // off it runs only once.
        LOGGER.debug(() -> "Get Assigned User Based Security Group request xml : " + request.toXML());

        return request.toXML();
    }

    /**
     * Creates workday account object.
     *
     * @param workerID User name of the worker for WD request.
     * @return the system user object type
     */
    public static System_UserObjectType getWorkdayAccountReference(String workerID) {
        // Identifies the account by System_User_ID, so the argument must be the account user name;
        // createPutAssignUserBasedSecurityGroupsRequest passes USERID from the worker map.
        System_UserObjectType sysUserObjType = new System_UserObjectType();
        System_UserObjectIDType sysUserObjIDType = new System_UserObjectIDType();
        System_UserReferenceEnumeration sysUserReference = new System_UserReferenceEnumeration();
        sysUserReference.setSystem_UserReferenceEnumeration("System_User_ID");
        // The ID is set as given; escaping happens when the request is serialized.
        sysUserObjIDType.setString(workerID);
        sysUserObjIDType.setType(sysUserReference);
        sysUserObjType.addID(sysUserObjIDType);
        return sysUserObjType;
    }

    /**
     * Creates put assign user based security groups request.
     *
     * @param workerId the worker id to update groups for
     * @param securityGroupsItem the security groups to get add/remove/set op details
     * @param workerMap the worker map to which update is needed
     * @return the puts the assign user based security groups request
     */
    public static String createPutAssignUserBasedSecurityGroupsRequest(String workerId, List<Item> securityGroupsItem, Map<String, Object> workerMap) {

        // The account is addressed by USERID, while workerId is used only in log messages inside
        // getGroupsToUpdateList.
        String userID = (String) workerMap.get("USERID");
        // This is the complete resulting list after adds and removes, not a set of changes; every
        // group in it is placed in the put request.
        List<String> groupsToUpdate = getGroupsToUpdateList(securityGroupsItem, workerMap, workerId);
        Put_Assign_UserBased_Security_Groups_Request putRequest = new Put_Assign_UserBased_Security_Groups_Request();
        Put_Assign_UserBased_Security_Groups_RequestType putRequestType = new Put_Assign_UserBased_Security_Groups_RequestType();
        putRequestType.setVersion("v32.1");
        Assign_UserBased_Security_Groups_DataType assignUserBasedSecurityGroupsData = new Assign_UserBased_Security_Groups_DataType();

        // An empty list still produces a valid put with no group references.
        for (String secGrp : groupsToUpdate) {
            assignUserBasedSecurityGroupsData.addUserBased_Security_Group_Reference(createUserBasedSecGrpObject(secGrp));
        }
        assignUserBasedSecurityGroupsData.setWorkday_Account_Reference(getWorkdayAccountReference(userID));
        putRequestType.setAssign_UserBased_Security_Groups_Data(assignUserBasedSecurityGroupsData);
        putRequest.setPut_Assign_UserBased_Security_Groups_Request(putRequestType);
        // Serialized once and reused for both the log message and the return value.
        String requestXml = putRequest.toXML();

        LOGGER.debug(() -> "Put Assign User Based Security groups request xml " + requestXml);

        return requestXml;
    }

    /**
     * Creates Workday based user security group reference object
     *
     * @param secGrp the secure group to be added in the object
     * @return the User Based Security Group Object
     */
    public static UserBased_Security_GroupObjectType createUserBasedSecGrpObject(String secGrp) {
        // Group names are sent typed as Tenant_Security_Group_ID, so the values must be those IDs.
        UserBased_Security_GroupObjectType userBasedSecGrpObjType = new UserBased_Security_GroupObjectType();
        UserBased_Security_GroupObjectIDType userBasedSecGrpObjTypeID = new UserBased_Security_GroupObjectIDType();
        UserBased_Security_GroupReferenceEnumeration userBasedSecGrpRef = new UserBased_Security_GroupReferenceEnumeration();
        userBasedSecGrpRef.setUserBased_Security_GroupReferenceEnumeration("Tenant_Security_Group_ID");
        userBasedSecGrpObjTypeID.setType(userBasedSecGrpRef);
        userBasedSecGrpObjTypeID.setString(secGrp);
        userBasedSecGrpObjType.addID(userBasedSecGrpObjTypeID);
        return userBasedSecGrpObjType;
    }

    /**
     * Gets the groups to update list.
     *
     * @param securityGroupsItem the security groups item
     * @param workerMap the worker map
     * @param workerId the worker id
     * @return the groups to update list
     */
    private static List<String> getGroupsToUpdateList(List<Item> securityGroupsItem, Map<String, Object> workerMap, String workerId) {
        // Add and Set items are treated alike as additions, and existing groups are kept in both
        // cases. Each value may be a single String or a List of Strings; any other type throws
        // ClassCastException.
        List<String> addSecurityGroups = securityGroupsItem.stream().filter(r -> r.getOperation().equals(Item.Operation.Add) || r.getOperation().equals(Item.Operation.Set)).collect(() -> new ArrayList<>(), (l, item) -> {
            if (item.getValue() instanceof List) {
                l.addAll((List<String>) item.getValue());
            } else {
                l.add((String) item.getValue());
            }
        }, (a, b) -> a.addAll(b));

        // Remove item values are collected the same way as additions and take the same two value
        // shapes.
        List<String> removeSecurityGroups = securityGroupsItem.stream().filter(r -> r.getOperation().equals(Item.Operation.Remove)).collect(() -> new ArrayList<>(), (l, r) -> {
            if (r.getValue() instanceof List) {
                l.addAll((List<String>) r.getValue());
            } else {
                l.add((String) r.getValue());
            }
        }, (a, b) -> a.addAll(b));
        List<String> groupsToUpdate = new ArrayList<>();

        // Existing groups may arrive as a single String or a List; any other type is ignored, as
        // if the worker had no groups.
        Object existingSecGroups = workerMap.get("USER_BASED_SECURITY_GROUPS");
        if (existingSecGroups != null) {
            if (existingSecGroups instanceof String) {
                groupsToUpdate.add((String) existingSecGroups);
                LOGGER.debug(() -> "Found Security group for worker : " + workerId + " group : " + existingSecGroups);
            } else if (existingSecGroups instanceof List) {
                LOGGER.debug(() -> "Found Security groups for worker : " + workerId + " groups : " + existingSecGroups);
                groupsToUpdate.addAll((List<String>) existingSecGroups);
            }
        }
        // Additions skip groups already in the list, so neither existing groups nor repeated
        // additions are duplicated.
        for (String addSecGrp : addSecurityGroups) {
            if (!groupsToUpdate.contains(addSecGrp)) {
                LOGGER.debug(() -> "Adding security group : " + addSecGrp + " : worker : " + workerId);
                groupsToUpdate.add(addSecGrp);
            }
        }
        // Removals run after additions, so a group that is both added and removed ends up absent.
        // For example, existing [A, B] with add [B, C] and remove [A] gives [B, C].
        for (String removeSecGrp : removeSecurityGroups) {
            if (groupsToUpdate.contains(removeSecGrp)) {
                LOGGER.debug(() -> "Removing security group : " + removeSecGrp + " : worker :" + workerId);
                // List.remove(Object) drops only the first match, so a group that appears twice in
                // the existing list keeps one copy.
                groupsToUpdate.remove(removeSecGrp);
            }
        }
        return groupsToUpdate;
    }
}
