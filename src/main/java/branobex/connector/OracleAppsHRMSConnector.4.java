package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.oraclehrms.OracleHRMSExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.Message;

public class OracleAppsHRMSConnector extends JDBCConnector {
    private static Log log;
    private int branoBexUserId;
    private OracleHRMSExceptionOperationTypes _currOpType;
    private long _lastPersonId;

    /**
     * Returns the currently effective Assignment Id of the person held in _lastPersonId.
     * @param connection
     * @return assignment id of the employee, or -1 if none is found.
     * @throws ConnectorException
     */
    private Long getAssignmentIdOfEmployee(Connection connection) throws ConnectorException {
        // The person is read from _lastPersonId rather than a parameter, so that field must
        // already hold the target person. Only rows whose effective date range covers today match.
        StringBuilder query = new StringBuilder()
                .append("select assignment_id as id " + "from PER_ALL_ASSIGNMENTS_F ")
                .append("where person_id =? ").append(
                        " and effective_start_date <=sysdate " + "and effective_end_date >=sysdate");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long assignment_id = -1;
        try {
            pstmt = connection.prepareStatement(query.toString());
            pstmt.setLong(1, _lastPersonId);
            rs = executeStatement(pstmt, true);
            // Only the first matching row is used. If no row matches, the method returns -1, and
            // callers must treat -1 as "no current assignment". A non-numeric id, like any SQL
            // error, surfaces as a ConnectorException.
            if (rs.next()) {
                String id = rs.getString("id");
                assignment_id = Long.parseLong(id);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeResult(rs);
            closeStatement(pstmt);
        }
        return assignment_id;
    }

    /**
     * Each call handles one attribute request and adds at most one entry to attrMap. The caller
     * builds the full map by calling this once per request.
     */
    private void attrMapForCreateUser(
            ProvisioningPlan.AttributeRequest provElements, Map<String, Object> attrMap) throws ConnectorException {

        String objAttrName = provElements.getName();
        Object objAttrValue = provElements.getValue();
        String start_date = null;
        if (objAttrName.equalsIgnoreCase("LAST_NAME")) {
            attrMap.put("LAST_NAME", objAttrValue.toString());
        }

        if (objAttrName.equalsIgnoreCase("FIRST_NAME")) {
            attrMap.put("FIRST_NAME", objAttrValue.toString());
        }

        if (objAttrName.equalsIgnoreCase("GENDER")) {
            attrMap.put("GENDER", objAttrValue.toString());
        }

        // A null START_DATE is still stored, as a null value, so the key exists even when no date
        // was given.
        if (objAttrName.equalsIgnoreCase("START_DATE")) {
            Object tempDate = objAttrValue;
            if (tempDate != null) {
                start_date = getFormattedDate(tempDate);
            }

            attrMap.put("START_DATE", start_date);

        }
        if (objAttrName.equalsIgnoreCase("JOB")) {
            attrMap.put("JOB", objAttrValue.toString());
        }

        log.debug("attribute map :-" + attrMap.toString());
        // Only the person type "Employee" (any case) is accepted. Any other value aborts the
        // create before anything is written.
        if (objAttrName.equalsIgnoreCase("PERSON_TYPE")) {
            if(!objAttrValue.toString().equalsIgnoreCase("Employee")) {
                throw new ConnectorException(new Message("con_oraclehrms_create_account_non_employee").getLocalizedMessage());
            }
            attrMap.put("PERSON_TYPE", objAttrValue.toString());
        }
        // The above code is extracting the values of specific attributes from the AttributeRequest and adding them to the attrMap.
        // Additionaly, if person type is not Employee, exception will be thrown.
    }

    /**
     * Connector Feature Method
     *
     * @return the features supported by this connector
     */
    @Override
    public List<Application.Feature> getSupportedFeatures() {
        // A new list is built on each call, and manager lookup is the only feature reported.
        List<Application.Feature> features = new ArrayList();
        features.add(Application.Feature.MANAGER_LOOKUP);
        return features;
    }

    /**
     * Dispatches a single object request to create, modify or disable.
     * @throws ConnectorException
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection connection)
            throws ConnectorException {
        if (log.isDebugEnabled()) log.debug("handleObjectRequest");

        // Every exception raised below, including the ConnectorExceptions thrown here, is wrapped
        // again in a ConnectorException.
        try {
            ProvisioningPlan.ObjectOperation operation = null;
            operation = objectReq.getOp();
            LoggerUtil.setOperation(operation.toString());
            switch (operation) {
                case Create:
                    // _currOpType is set before the operation runs, so it already names the
                    // operation if that operation fails.
                    _currOpType = OracleHRMSExceptionOperationTypes.CREATE;
                    create(objectReq, schema, connection);
                    // A value of -1 or lower in _lastPersonId leaves the native identity
                    // unchanged. A higher value becomes the new identity as its decimal string.
                    if(_lastPersonId > -1){
                        objectReq.setNativeIdentity(Long.toString(_lastPersonId));
                    }
                    break;
                case Modify:
                    _currOpType = OracleHRMSExceptionOperationTypes.MODIFY;
                    if (log.isDebugEnabled()) log.debug("Inside Modify");
                    modify(objectReq, schema, connection);
                    break;
                case Disable:
                    _currOpType = OracleHRMSExceptionOperationTypes.DISABLE;
                    // A branoBexUserId of -2 blocks disabling and raises the message about the
                    // missing proxy HRMS user.
                    if(branoBexUserId != -2){
                        disable(objectReq, schema, connection);
                    }
                    else {
                        throw new ConnectorException(new Message("con_oraclehrms_disable_user_without_proxyhrmsuser").getLocalizedMessage());
                    }
                    break;
                default:
                    if (log.isDebugEnabled()) log.debug("Inside default");
                    throw new ConnectorException("Cannot determine operation " + operation);
            }

        } catch (Exception ex) {
            throw new ConnectorException(ex);
        }
    }

    private void disable(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection connection) throws ConnectorException {
        String idevalue = objectReq.getNativeIdentity();
        // Existence is checked first, so an unknown native identity gets its own message instead
        // of failing inside the termination calls.
        String checkIfIdentityExist = checkIfPersonExist(idevalue, connection);
        if(Util.isEmpty(checkIfIdentityExist)){
            throw new ConnectorException(new Message("con_oraclehrms_native_id_not_exist", idevalue).getLocalizedMessage());
        }

        // A false result means the termination block was never run.
        boolean disableEmployee = disableEmployee(connection, idevalue);
        if(disableEmployee){
            log.debug(idevalue+" disabled successfully.");
        }
        else{
            log.error("Enable to perform disable operation");
            throw new ConnectorException(new Message("con_oraclehrms_unable_to_perform").getLocalizedMessage());
        }

    }

    private boolean disableEmployee(Connection connection, String idevalue) throws ConnectorException {
        boolean isDisabled = false;
        long personTypeId = getPersonTypeIdOfExEmployee(connection, idevalue);
        Map<String, Object> periodOfServiceIdDetails = getServiceIdAndObjectVerNumOfPerson(connection, idevalue);
        // The person type id and the period-of-service details are looked up before the
        // termination block is run.
        isDisabled = actualTerminateEmp(connection, personTypeId, periodOfServiceIdDetails);
        return isDisabled;
    }

    private boolean actualTerminateEmp(Connection connection, long personTypeId, Map<String, Object> periodOfServiceIdDetails) throws ConnectorException {
        boolean isDisabled = false;
        PreparedStatement pstmt=null;
        try{
            // If either detail is missing, nothing is executed and false is returned. The disable
            // method then raises the "unable to perform" message.
            if(periodOfServiceIdDetails.get("PERIOD_OF_SERVICE_ID") == null || periodOfServiceIdDetails.get("OBJECT_VERSION_NUMBER") == null){
                return isDisabled;
            }
            String actualTerminateUserQuery = getactualTerminateUserQuery();
            pstmt = connection.prepareStatement(actualTerminateUserQuery);
            // The casts require the map to hold a Long and an Integer. Any other type fails with a
            // ClassCastException, which is wrapped. The bind positions 1, 2 and 3 follow the order
            // of the three "?" markers in the block: period of service, object version number,
            // person type.
            pstmt.setLong(1, (Long) periodOfServiceIdDetails.get("PERIOD_OF_SERVICE_ID"));
            pstmt.setInt(2, (Integer) periodOfServiceIdDetails.get("OBJECT_VERSION_NUMBER"));
            pstmt.setLong(3,personTypeId);
            log.debug("termination of an employee  done succesfully");
            pstmt.execute();
            isDisabled = true;
        } catch (Exception ex) {
            throw new ConnectorException(ex);
        } finally {
            closeStatement(pstmt);
        }
        return isDisabled;

    }

    /**
     * This builds one anonymous PL/SQL block that runs three HR_EX_EMPLOYEE_API calls in a fixed
     * order: actual termination, then term details, then final process. Because it is a single
     * statement, all three run under one execute call.
     */
    private String getactualTerminateUserQuery() {
        StringBuilder actualTermination = new StringBuilder();
        actualTermination.append("DECLARE ");
        actualTermination.append("P_VALIDATE BOOLEAN;");
        actualTermination.append("P_EFFECTIVE_DATE DATE;");
        actualTermination.append("P_PERIOD_OF_SERVICE_ID NUMBER;");
        actualTermination.append("P_OBJECT_VERSION_NUMBER NUMBER;");
        actualTermination.append("P_ACTUAL_TERMINATION_DATE DATE;");
        actualTermination.append("P_LAST_STANDARD_PROCESS_DATE DATE;");
        actualTermination.append("P_PERSON_TYPE_ID NUMBER;");
        actualTermination.append("P_ASSIGNMENT_STATUS_TYPE_ID NUMBER;");
        actualTermination.append("P_LEAVING_REASON VARCHAR2(200);");
        actualTermination.append("P_ATD_NEW NUMBER;");
        actualTermination.append("P_LSPD_NEW NUMBER;");
        actualTermination.append("P_SUPERVISOR_WARNING BOOLEAN;");
        actualTermination.append("P_EVENT_WARNING BOOLEAN;");
        actualTermination.append("P_INTERVIEW_WARNING BOOLEAN;");
        actualTermination.append("P_REVIEW_WARNING BOOLEAN;");
        actualTermination.append("P_RECRUITER_WARNING BOOLEAN;");
        actualTermination.append("P_ASG_FUTURE_CHANGES_WARNING BOOLEAN;");
        actualTermination.append("P_ENTRIES_CHANGED_WARNING VARCHAR2(200);");
        actualTermination.append("P_PAY_PROPOSAL_WARNING BOOLEAN;");
        actualTermination.append("P_DOD_WARNING BOOLEAN;");
        actualTermination.append("P_ALU_CHANGE_WARNING VARCHAR2(200);");
        actualTermination.append("P_TERMINATION_ACCEPTED_PERSON NUMBER;");
        actualTermination.append("P_ACCEPTED_TERMINATION_DATE DATE;");
        actualTermination.append("P_COMMENTS VARCHAR2(200);");
        actualTermination.append("P_FINAL_PROCESS_DATE DATE;");
        actualTermination.append("P_ORG_NOW_NO_MANAGER_WARNING BOOLEAN;");

        actualTermination.append(" BEGIN ");

        // With P_VALIDATE false, the API calls keep their changes instead of only validating them.
        actualTermination.append(" P_VALIDATE := false;");

        // The effective, actual and last standard process dates are all the database's current
        // time. The final process date is truncated to the start of that day.
        actualTermination.append(" P_EFFECTIVE_DATE := sysdate;");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID := ?;");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER := ?;");

        actualTermination.append(" P_ACTUAL_TERMINATION_DATE := sysdate;");

        actualTermination.append(" P_LAST_STANDARD_PROCESS_DATE := sysdate;");

        actualTermination.append(" P_PERSON_TYPE_ID := ?;");

        actualTermination.append(" P_ASSIGNMENT_STATUS_TYPE_ID := NULL;");

        actualTermination.append(" P_LEAVING_REASON := NUll;");

        actualTermination.append(" P_ATD_NEW := 1;");

        actualTermination.append(" P_LSPD_NEW := 1;");

        // P_COMMENTS is never assigned, so it is passed as NULL. The warning variables only
        // receive outputs, and those outputs are not read afterwards.
        actualTermination.append(" P_TERMINATION_ACCEPTED_PERSON := NULL;");

        actualTermination.append(" P_FINAL_PROCESS_DATE := trunc(sysdate);");

        // P_OBJECT_VERSION_NUMBER is the same variable in all three calls, so each call receives
        // whatever version number the previous call left in it.
        actualTermination.append(" HR_EX_EMPLOYEE_API.ACTUAL_TERMINATION_EMP(");

        actualTermination.append(" P_VALIDATE => P_VALIDATE,");

        actualTermination.append(" P_EFFECTIVE_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID => P_PERIOD_OF_SERVICE_ID,");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER => P_OBJECT_VERSION_NUMBER,");

        actualTermination.append(" P_ACTUAL_TERMINATION_DATE => P_ACTUAL_TERMINATION_DATE,");

        actualTermination.append(" P_LAST_STANDARD_PROCESS_DATE => P_LAST_STANDARD_PROCESS_DATE,");

        actualTermination.append(" P_PERSON_TYPE_ID => P_PERSON_TYPE_ID,");

        actualTermination.append(" P_ASSIGNMENT_STATUS_TYPE_ID => P_ASSIGNMENT_STATUS_TYPE_ID,");

        actualTermination.append(" P_LEAVING_REASON => P_LEAVING_REASON,");

        actualTermination.append(" P_ATD_NEW => P_ATD_NEW,");

        actualTermination.append(" P_LSPD_NEW => P_LSPD_NEW,");

        actualTermination.append(" P_SUPERVISOR_WARNING => P_SUPERVISOR_WARNING,");

        actualTermination.append(" P_EVENT_WARNING => P_EVENT_WARNING,");

        actualTermination.append(" P_INTERVIEW_WARNING => P_INTERVIEW_WARNING,");

        actualTermination.append(" P_REVIEW_WARNING => P_REVIEW_WARNING,");

        actualTermination.append(" P_RECRUITER_WARNING => P_RECRUITER_WARNING,");

        actualTermination.append(" P_ASG_FUTURE_CHANGES_WARNING => P_ASG_FUTURE_CHANGES_WARNING,");

        actualTermination.append(" P_ENTRIES_CHANGED_WARNING => P_ENTRIES_CHANGED_WARNING,");

        actualTermination.append(" P_PAY_PROPOSAL_WARNING => P_PAY_PROPOSAL_WARNING,");

        actualTermination.append(" P_DOD_WARNING => P_DOD_WARNING,");

        actualTermination.append(" P_ALU_CHANGE_WARNING => P_ALU_CHANGE_WARNING");

        actualTermination.append(");");

        actualTermination.append(" HR_EX_EMPLOYEE_API.UPDATE_TERM_DETAILS_EMP(");

        actualTermination.append(" P_VALIDATE => P_VALIDATE,");

        actualTermination.append(" P_EFFECTIVE_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID => P_PERIOD_OF_SERVICE_ID,");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER => P_OBJECT_VERSION_NUMBER,");

        actualTermination.append(" P_TERMINATION_ACCEPTED_PERSON => P_TERMINATION_ACCEPTED_PERSON,");

        // The accepted, notified and projected termination dates all reuse P_EFFECTIVE_DATE, which
        // is today.
        actualTermination.append(" P_ACCEPTED_TERMINATION_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_COMMENTS => P_COMMENTS,");

        actualTermination.append(" P_LEAVING_REASON => P_LEAVING_REASON,");

        actualTermination.append(" P_NOTIFIED_TERMINATION_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_PROJECTED_TERMINATION_DATE => P_EFFECTIVE_DATE");

        actualTermination.append(" );");

        actualTermination.append(" HR_EX_EMPLOYEE_API.FINAL_PROCESS_EMP(");

        actualTermination.append(" P_VALIDATE => P_VALIDATE,");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID => P_PERIOD_OF_SERVICE_ID,");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER => P_OBJECT_VERSION_NUMBER,");

        actualTermination.append(" P_FINAL_PROCESS_DATE => P_FINAL_PROCESS_DATE,");

        actualTermination.append(" P_ORG_NOW_NO_MANAGER_WARNING => P_ORG_NOW_NO_MANAGER_WARNING,");

        actualTermination.append(" P_ASG_FUTURE_CHANGES_WARNING => P_ASG_FUTURE_CHANGES_WARNING,");

        actualTermination.append(" P_ENTRIES_CHANGED_WARNING => P_ENTRIES_CHANGED_WARNING");

        actualTermination.append(" );");

        actualTermination.append(" END; ");
        return actualTermination.toString();
    }

}
