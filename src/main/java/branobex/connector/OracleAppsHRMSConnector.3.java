package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Provisions employees into Oracle HRMS through PL/SQL blocks over JDBC. Create calls
 * hr_employee_api, and an optional job is then set with hr_assignment_api.
 */
public class OracleAppsHRMSConnector extends JDBCConnector {
	private static Log log = LogFactory.getLog(OracleAppsHRMSConnector.class);

	// Formatter used to render Date values as display strings
	private SimpleDateFormat _displayDateformatter;

	// If new employee is created successfully this variable hold employee id
	private long _lastPersonId;

	/**
	 * Applies one Create or Modify request. Modify supports only EMAIL_ADDRESS and WORK_TELEPHONE,
	 * and the identity must already exist.
	 */
	private void setUserAttributes(AbstractRequest objectReq, Schema schema, Connection connection)
			throws ConnectorException {
		String objAttrName = null;
		Object objAttrValue = null;
		AttributeRequest provElements = null;
		Operation oprForAttributeReq = null;
		String error = null;
		String nativeIdentity = null;

		Map<String, Object> attrMap = new HashMap<String, Object>();
		try {

			ObjectOperation operation = objectReq.getOp();
			// The identity must already exist for any operation other than create
			if (!operation.equals(ObjectOperation.Create)) {
				nativeIdentity = objectReq.getNativeIdentity();
				String checkIfIdentityExist = this.checkIfPersonExist(nativeIdentity, connection);
				if (Util.isEmpty(checkIfIdentityExist)) {
					throw new ConnectorException(" Identity " + nativeIdentity + " does not exist ");
				}
			}

			List<AttributeRequest> provisioning_list = objectReq.getAttributeRequests();
			if (provisioning_list != null) {

				ListIterator<AttributeRequest> itrProvList = provisioning_list.listIterator();
				// Process each attribute request of the plan
				while (itrProvList.hasNext()) {
					// Reset for each attribute so a request gets only its own failure.
					error = null;
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					if (operation.equals(ObjectOperation.Create)) {
						// On Create, blank values are skipped silently. On Modify, a blank value
						// is reported as a failure.
						if (objAttrValue != null && objAttrValue.toString().length() > 0) {
							oprForAttributeReq = provElements.getOp();
							// Adding attribute in attrMap for User creation
							if (oprForAttributeReq.equals(Operation.Add) || oprForAttributeReq.equals(Operation.Set)) {
								attrMapForCreateUser(provElements, attrMap);
							}
						}
					} else if (operation.equals(ObjectOperation.Modify)) {
						if (objAttrValue != null && objAttrValue.toString().length() > 0) {
							// Operations other than Add and Set get no result at all on Modify.
							oprForAttributeReq = provElements.getOp();
							// Only 'Add' and 'Set' operations are supported
							if (oprForAttributeReq.equals(Operation.Add) || oprForAttributeReq.equals(Operation.Set)) {
								// EMAIL_ADDRESS
								if (objAttrName.equalsIgnoreCase("EMAIL_ADDRESS")) {
									updateEmailDetails(connection, nativeIdentity, objAttrValue.toString(), provElements);
								} else if (objAttrName
										.equalsIgnoreCase("WORK_TELEPHONE")) {
									// WORK_TELEPHONE
									updateWorkTelephone(connection, nativeIdentity, objAttrValue.toString(),
											provElements);
								} else {
									error = " Provisioning is not supported for " + objAttrName + " field ";
								}
							}
						} else {
							error = objAttrName + " field cannot be blank ";
						}
					}
					// Failure is marked on this attribute only, and processing continues with the
					// next one.
					if (!Util.isNothing(error)) {
						ProvisioningResult provisioningResult = new ProvisioningResult();
						provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
						provisioningResult.addError(error);
						provElements.setResult(provisioningResult);
					}
				}
			}
			// In attrMap we have all the attributes required for creation of an
			// Application User
			if (operation.equals(ObjectOperation.Create)) {
				// A create with no non-blank Add or Set attribute is rejected before any database
				// call.
				if (Util.isEmpty(attrMap)) {
					throw new ConnectorException(
							new Message("con_oraclehrms_not_mandatory_field").getLocalizedMessage());
				}
				createEmployee(attrMap, connection);
			}
		} catch (Exception exception) {
			// Any exception whose message contains "Identity " is rethrown as a missing identity,
			// whatever its cause.
			if (exception.getMessage().contains("Identity ")) {
				throw new ConnectorException(" Identity " + nativeIdentity + " does not exists ");
			} else if (objectReq.getOp().equals(ObjectOperation.Create)) {
				throw new ConnectorException(exception);
			} else {
				if (Util.isNothing(error)) {
					error = exception.toString();
				} else {
					error += exception.toString();
				}
			}
		} finally {
			// The connection is always closed here, even on success, so the caller cannot reuse it
			// after this call.
			JDBCUtil.closeConnection(connection);
			if (!Util.isNothing(error)) {
				ProvisioningResult provisioningResult = new ProvisioningResult();
				provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
				provisioningResult.addError(error);
				// Any error raised by an exception is attached to the attribute request being
				// processed when it was thrown.
				provElements.setResult(provisioningResult);
			}
		}
		return;
	}

	/**
	 * LAST_NAME, FIRST_NAME and PERSON_TYPE are required. Gender and start date may be missing,
	 * and the job is assigned only after the person is created.
	 */
	private void createEmployee(Map<String, Object> attrMap, Connection connection)
			throws SQLException, ConnectorException {

		String temp = null;
		String last_name = null;
		String first_name = null;
		String gender = null;
		String start_date = null;
		StringBuilder know_as = new StringBuilder();
		String job = null;
		CallableStatement creatUserStatement = null;
		temp = (String) attrMap.get("LAST_NAME");
		if (!Util.isNullOrEmpty(temp))
			last_name = temp;
		else
			throw new ConnectorException(
					new Message("con_oraclehrms_not_last_name").getLocalizedMessage());
		temp = (String) attrMap.get("FIRST_NAME");
		if (!Util.isNullOrEmpty(temp))
			first_name = temp;
		else
			throw new ConnectorException(
					new Message("con_oraclehrms_not_first_name").getLocalizedMessage());
		temp = (String) attrMap.get("GENDER");
		if (!Util.isNullOrEmpty(temp))
			gender = temp;
		temp = (String) attrMap.get("START_DATE");
		// An empty start date is kept here but is treated as absent when the statement is built
		// and bound.
		if (temp != null)
			start_date = temp;
		// For example, first name "Ann" and last name "Lee" give known-as "Ann Lee".
		know_as.append(first_name).append(" ").append(last_name);

		temp = (String) attrMap.get("JOB");
		if (!Util.isNullOrEmpty(temp))
			job = temp;

		// PERSON_TYPE must be present but is not passed to the procedure.
		temp = (String) attrMap.get("PERSON_TYPE");
		if (Util.isNullOrEmpty(temp))
			throw new ConnectorException(
					new Message("con_oraclehrms_not_person_type").getLocalizedMessage());

		// create employee procedure
		String createUserProcedure = getCreateProcedureQuery(start_date);
		if (log.isDebugEnabled())
			log.debug("Procedure used to create Employee:- " + createUserProcedure);
		creatUserStatement = connection.prepareCall(createUserProcedure);
		// Placeholder positions shift with start_date. When it is empty the block uses SYSDATE and
		// has no hire-date placeholder, so last_name is bound at 1 instead of 2. This test must
		// match the one in getCreateProcedureQuery.
		int parameterIndex = 1;
		if (!Util.isNullOrEmpty(start_date))
			creatUserStatement.setString(parameterIndex++, start_date);

		creatUserStatement.setString(parameterIndex++, last_name);
		creatUserStatement.setString(parameterIndex++, first_name);
		creatUserStatement.setString(parameterIndex++, gender);
		creatUserStatement.setString(parameterIndex++, know_as.toString());

		// The person id of the new employee is returned through this out parameter
		creatUserStatement.registerOutParameter(parameterIndex, java.sql.Types.NUMERIC);
		creatUserStatement.execute();

		// Read from the same index that was registered as the out parameter above.
		_lastPersonId = creatUserStatement.getLong(parameterIndex);
		log.info("Employee created successfully for '" + know_as.toString() + "' personid:-" + _lastPersonId);

		// add job to the employee
		if (!Util.isEmpty(job)) {
			this.addJobToEmployee(connection, job, start_date);
		}
	}

	/**
	 * Builds the anonymous block for hr_employee_api.create_employee. Its placeholder count
	 * depends on start_date.
	 */
	private String getCreateProcedureQuery(String start_date) {
		StringBuilder createUserProcedure = new StringBuilder(
				"DECLARE lc_employee_number PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER%TYPE ; ");
		createUserProcedure.append("ln_assignment_id PER_ALL_ASSIGNMENTS_F.ASSIGNMENT_ID%TYPE; ");
		createUserProcedure.append(" ln_person_id PER_ALL_PEOPLE_F.PERSON_ID%TYPE; ");
		createUserProcedure
				.append("ln_object_ver_number PER_ALL_ASSIGNMENTS_F.OBJECT_VERSION_NUMBER%TYPE; ");
		createUserProcedure.append("ln_asg_ovn NUMBER; ");
		createUserProcedure
				.append("ld_per_effective_start_date PER_ALL_PEOPLE_F.EFFECTIVE_START_DATE%TYPE;");
		createUserProcedure
				.append("ld_per_effective_end_date PER_ALL_PEOPLE_F.EFFECTIVE_END_DATE%TYPE;");
		createUserProcedure.append("lc_full_name PER_ALL_PEOPLE_F.FULL_NAME%TYPE;");
		createUserProcedure.append("ln_per_comment_id PER_ALL_PEOPLE_F.COMMENT_ID%TYPE; ");
		createUserProcedure.append(
				"ln_assignment_sequence PER_ALL_ASSIGNMENTS_F.ASSIGNMENT_SEQUENCE%TYPE; ");
		createUserProcedure.append(
				"lc_assignment_number PER_ALL_ASSIGNMENTS_F.ASSIGNMENT_NUMBER%TYPE;  ");
		createUserProcedure.append("lb_name_combination_warning BOOLEAN; ");
		createUserProcedure.append("lb_assign_payroll_warning BOOLEAN;");
		createUserProcedure.append("lb_orig_hire_warning BOOLEAN;");

		createUserProcedure.append("BEGIN ");
		createUserProcedure.append("hr_employee_api.create_employee ( ");
		// The hire date is a bound placeholder only when a start date is given. Otherwise SYSDATE
		// is inlined, and the caller must skip that binding.
		createUserProcedure.append("p_hire_date => to_date(");

		// start_date
		if (Util.isNullOrEmpty(start_date))
			createUserProcedure.append("SYSDATE");
		else
			createUserProcedure.append("?");

		createUserProcedure.append(") , ");
		createUserProcedure.append(
				"p_business_group_id => fnd_profile.value_specific('PER_BUSINESS_GROUP_ID'), ");

		// last_name
		createUserProcedure.append("p_last_name => ?,");

		// first_name
		createUserProcedure.append("p_first_name => ?,");
		createUserProcedure.append("p_middle_names => NULL,");

		// gender
		createUserProcedure.append("p_sex => ?,");

		// know_as
		createUserProcedure.append("p_known_as => ?,");

		createUserProcedure.append("p_employee_number => lc_employee_number, ");
		// This is the only out placeholder. The caller registers it as NUMERIC to get back the new
		// person id.
		createUserProcedure.append("p_person_id => ?,");
		createUserProcedure.append("p_assignment_id => ln_assignment_id, ");
		createUserProcedure.append("p_per_object_version_number => ln_object_ver_number, ");
		createUserProcedure.append("p_asg_object_version_number => ln_asg_ovn,");
		createUserProcedure.append("p_per_effective_start_date => ld_per_effective_start_date,");
		createUserProcedure.append("p_per_effective_end_date => ld_per_effective_end_date, ");
		createUserProcedure.append("p_full_name => lc_full_name, ");
		createUserProcedure.append("p_per_comment_id => ln_per_comment_id, ");
		createUserProcedure.append("p_assignment_sequence => ln_assignment_sequence,");
		createUserProcedure.append("p_assignment_number => lc_assignment_number,");
		createUserProcedure
				.append("p_name_combination_warning => lb_name_combination_warning, ");
		createUserProcedure.append("p_assign_payroll_warning => lb_assign_payroll_warning, ");
		createUserProcedure.append("p_orig_hire_warning => lb_orig_hire_warning );");
		createUserProcedure.append("END; ");

		return createUserProcedure.toString();
	}

	// Converts the value to a date string and validates its format
	private String getFormattedDate(Object objAttrValue) throws ConnectorException {
		String tempDate = null;
		try {
			if (objAttrValue != null) {
				// Only exact String or java.util.Date classes are converted. Other types,
				// subclasses included, give null.
				if (objAttrValue.getClass().equals(String.class)) {
					tempDate = (String) objAttrValue;
				} else if (objAttrValue.getClass().equals(Date.class)) {
					Date dateObj = (Date) objAttrValue;
					tempDate = _displayDateformatter.format(dateObj);
				}
			}
			if (Util.isNotNullOrEmpty(tempDate))
				tempDate = checkDateFormat(tempDate, true);
		} catch (ConnectorException e) {
			log.error(new Message(Message.Type.Info, "con_oraclehrms_date_format_error", tempDate, null)
					.toString());
			// Only the message is kept, not the original exception.
			throw new ConnectorException(e.getMessage());
		}
		return tempDate;
	}

	/**
	 * Looks up the assignment and job ids first, then runs the job update with the same effective
	 * date as the hire.
	 */
	private void addJobToEmployee(Connection connection, String job, String start_date)
			throws SQLException, ConnectorException {

		Long assginment_id = this.getAssignmentIdOfEmployee(connection);
		Long job_id = this.getJobIdFromJobName(connection, job);
		PreparedStatement assignJobStatement = null;
		String addJobProcedure = this.getJobProcedureQuery(start_date);
		if (log.isDebugEnabled())
			log.debug("Procedure used to assign job to employee:- " + addJobProcedure);

		// The binding order must follow the placeholder order in the block. The assignment id
		// comes first because its placeholder is in DECLARE, then the optional effective date,
		// then the job id.
		int parameterIndex = 1;
		assignJobStatement = connection.prepareStatement(addJobProcedure.toString());
		assignJobStatement.setLong(parameterIndex++, assginment_id);

		if (!Util.isNullOrEmpty(start_date))
			assignJobStatement.setString(parameterIndex++, start_date);
		assignJobStatement.setLong(parameterIndex++, job_id);
		assignJobStatement.execute();
	}

	/**
	 * Builds a CORRECTION-mode update of the assignment criteria. It has two or three placeholders
	 * depending on start_date.
	 */
	private String getJobProcedureQuery(String start_date) {
		StringBuilder addJobProcedure = new StringBuilder("DECLARE ");
		addJobProcedure.append("lc_dt_ud_mode    VARCHAR2(100)    := NULL; ");
		// This is the first placeholder of the block, ahead of any in the BEGIN section.
		addJobProcedure.append("ln_assignment_id       NUMBER  := ?;");
		addJobProcedure.append("ln_people_group_id  NUMBER;");
		addJobProcedure.append("ln_object_number   NUMBER  := 1;");
		addJobProcedure.append("lb_correction   BOOLEAN;");
		addJobProcedure.append("lb_update     BOOLEAN;");
		addJobProcedure.append("lb_update_override   BOOLEAN; ");
		addJobProcedure
				.append(
						"ln_special_ceiling_step_id  PER_ALL_ASSIGNMENTS_F.SPECIAL_CEILING_STEP_ID%TYPE;  ");
		addJobProcedure.append("lc_group_name   VARCHAR2(30);");
		addJobProcedure
				.append("ld_effective_start_date   PER_ALL_ASSIGNMENTS_F.EFFECTIVE_START_DATE%TYPE;");
		addJobProcedure
				.append("ld_effective_end_date   PER_ALL_ASSIGNMENTS_F.EFFECTIVE_END_DATE%TYPE;");
		addJobProcedure.append("lb_org_now_no_manager_warning   BOOLEAN; ");
		addJobProcedure.append("lb_other_manager_warning  BOOLEAN;");
		addJobProcedure.append("lb_spp_delete_warning   BOOLEAN;");
		addJobProcedure.append("lc_entries_changed_warning   VARCHAR2(30);");
		addJobProcedure.append("lb_tax_district_changed_warn  BOOLEAN;");
		addJobProcedure.append(" BEGIN ");
		addJobProcedure.append("lc_dt_ud_mode := 'CORRECTION'; ");
		addJobProcedure.append(" hr_assignment_api.update_emp_asg_criteria (");
		addJobProcedure.append(" p_effective_date =>  to_date(");
		if (Util.isNullOrEmpty(start_date))
			addJobProcedure.append("SYSDATE");
		else
			addJobProcedure.append("?");
		addJobProcedure.append("), ");
		addJobProcedure.append(" p_datetrack_update_mode => lc_dt_ud_mode, ");
		addJobProcedure.append(" p_assignment_id => ln_assignment_id, ");
		addJobProcedure.append(" p_job_id => ?, ");
		addJobProcedure.append(" p_people_group_id => ln_people_group_id, ");
		addJobProcedure.append(" p_object_version_number => ln_object_number, ");
		addJobProcedure.append(" p_special_ceiling_step_id => ln_special_ceiling_step_id, ");
		addJobProcedure.append(" p_group_name => lc_group_name, ");
		addJobProcedure.append(" p_effective_start_date => ld_effective_start_date, ");
		addJobProcedure.append(" p_effective_end_date => ld_effective_end_date, ");
		addJobProcedure
				.append(" p_org_now_no_manager_warning => lb_org_now_no_manager_warning, ");
		addJobProcedure.append(" p_other_manager_warning => lb_other_manager_warning, ");
		addJobProcedure.append(" p_spp_delete_warning => lb_spp_delete_warning, ");
		addJobProcedure.append(" p_entries_changed_warning => lc_entries_changed_warning, ");
		addJobProcedure
				.append(" p_tax_district_changed_warning => lb_tax_district_changed_warn); ");
		addJobProcedure.append(" END; ");

		return addJobProcedure.toString();
	}

	/**
	 * Returns -1 when no job has this name. If several match, the first row is used.
	 */
	private Long getJobIdFromJobName(Connection connection, String job) throws ConnectorException {
		StringBuilder query = new StringBuilder("select job_id as id from per_jobs where name = ?");

		PreparedStatement jobStatement = null;
		long jobId = -1;
		ResultSet jobResult = null;
		try {
			jobStatement = connection.prepareStatement(query.toString());
			jobStatement.setString(1, job);
			jobResult = executeStatement(jobStatement, true);
			if (jobResult.next()) {
				String id = jobResult.getString("id");
				jobId = Long.parseLong(id);
			}
		} catch (Exception e) {
			// SQL and parse failures are wrapped in one connector exception. The result set and
			// statement are still closed.
			throw new ConnectorException(e);
		} finally {
			closeResult(jobResult);
			closeStatement(jobStatement);
		}
		return jobId;
	}
}
