package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

/**
 * Connector for person data in PER_ALL_PEOPLE_F and PER_PHONES; telephone and email changes go
 * through HR API PL/SQL blocks, and errors are recorded on the attribute request instead of
 * thrown.
 */
public class OracleAppsHRMSConnector extends JDBCConnector {

	// Reference to Common Logging class
	private static Log log;



	/**
	 * This Method is used to update the work telephone of the person
	 * @param connection - Connection Object
	 * @param identity - Person id of the identity
	 * @param phoneNumber - value to be updated
	 * @param attributeRequest - Attribute Request
	 */
	private void updateWorkTelephone(Connection connection, String identity,
			String phoneNumber, ProvisioningPlan.AttributeRequest attributeRequest) throws ConnectorException {

		// Variables containing results of procedure invocation to update work
		// telephone
		String ln_phone_id = null;
		String ln_object_version_number = null;
		String errorString = null;
		Date latestStartDate = null;

		// Preparing Statement Object
		PreparedStatement getPhoneId = null;
		PreparedStatement getActivePhoneId = null;
		ResultSet phoneIdResultSet = null;
		ResultSet activePhoneIdResultSet = null;
		CallableStatement callableStatement = null;

		boolean isNewWorkTelephoneNumber = true;

		try
		{
			// String Buffer: to get the work telephone record of the person
			// valid today
			StringBuilder getPhoneIdQuery = new StringBuilder();
			getPhoneIdQuery
					.append("SELECT PHONE_ID, DATE_FROM, OBJECT_VERSION_NUMBER FROM PER_PHONES WHERE PARENT_ID= ? AND "
							+ "PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ?");
			// TRUNC(SYSDATE) drops the time of day, so a record whose DATE_TO is today still
			// matches. Only the first row is read and the query has no ORDER BY.
			getPhoneIdQuery
					.append(" AND TRUNC(SYSDATE)"
							+ " BETWEEN DATE_FROM AND DATE_TO ");

			getPhoneId = connection.prepareStatement(getPhoneIdQuery
					.toString());
			getPhoneId.setString(1, identity);
			getPhoneId.setString(2, "W1");
			phoneIdResultSet = getPhoneId.executeQuery();

			// Populating Latest work telephone related details of the person
			// from above query
			if (phoneIdResultSet.next()) {

						isNewWorkTelephoneNumber = false;

						ln_phone_id = phoneIdResultSet
								.getString("PHONE_ID");
						ln_object_version_number = phoneIdResultSet
								.getString("OBJECT_VERSION_NUMBER");
						latestStartDate = phoneIdResultSet
								.getDate("DATE_FROM");

						if (log.isDebugEnabled())
							log
									.debug("OBJECT_VERSION_NUMBER and PHONE_ID for "
											+ identity
											+ " is "
											+ ln_object_version_number
											+ " "
											+ ln_phone_id);
					}else{
						
						//Check if any active work telephone of the person is found.
						
						// String Buffer: to get the open-ended work telephone record
						// of the person
						getPhoneIdQuery = new StringBuilder();
						getPhoneIdQuery
								.append("SELECT PHONE_ID, DATE_FROM, OBJECT_VERSION_NUMBER FROM PER_PHONES WHERE PARENT_ID= ? AND "
										+ "PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ? ");
								// PER_PHONES rows with a NULL DATE_TO fail the BETWEEN test of the
								// first query, so this second query is what finds an open-ended
								// work telephone that started on or before now.
								getPhoneIdQuery.append(" AND"
										+ " DATE_FROM <= SYSDATE "
										+ "AND DATE_TO IS NULL");

						getActivePhoneId = connection.prepareStatement(getPhoneIdQuery
								.toString());
						getActivePhoneId.setString(1, identity);
						getActivePhoneId.setString(2, "W1");
						activePhoneIdResultSet = getActivePhoneId.executeQuery();

						// Populating Latest work telephone related details of the person
						// from above query
						if (activePhoneIdResultSet.next()) {

									isNewWorkTelephoneNumber = false;

									ln_phone_id = activePhoneIdResultSet
											.getString("PHONE_ID");
									ln_object_version_number = activePhoneIdResultSet
											.getString("OBJECT_VERSION_NUMBER");
									latestStartDate = activePhoneIdResultSet
											.getDate("DATE_FROM");

									if (log.isDebugEnabled())
										log
												.debug("OBJECT_VERSION_NUMBER and PHONE_ID for "
														+ identity
														+ " is "
														+ ln_object_version_number
														+ " "
														+ ln_phone_id);								
							}
						
						getActivePhoneId.close();
						activePhoneIdResultSet.close();
						
					}

			// StringBuilder object for the procedure invocation of updating
			// person WorkTelephone
			StringBuilder updateWorkTelephoneNumberQuery = new StringBuilder();
			updateWorkTelephoneNumberQuery.append("DECLARE ");

			// Checking whether the telephone number to be updated is a new one or not
			if (isNewWorkTelephoneNumber) {
				if (log.isDebugEnabled())
					log.debug("Creating a new WorkTelephone number for person "+identity);
				// Declared without a value, so ln_phone_id and ln_object_version_number start as
				// NULL and create_or_update_phone receives no existing record.
				updateWorkTelephoneNumberQuery.append("ln_phone_id PER_PHONES.PHONE_ID%TYPE; ");
				updateWorkTelephoneNumberQuery
						.append("ln_object_version_number    PER_PHONES.OBJECT_VERSION_NUMBER%TYPE; ");
				updateWorkTelephoneNumberQuery.append("l_date_from date := SYSDATE ; ");
				
			} else {
				if (log.isDebugEnabled())
					log.debug("Updating the existing WorkTelephone number for person "+identity);
				// The ? placeholders are bound by position in the order they appear in this block:
				// phone id, object version number and start date here, then phone number and
				// parent id below. The new-number branch has only the last two, so it binds
				// indices 1 and 2 instead of 1 to 5.
				updateWorkTelephoneNumberQuery.append("ln_phone_id  PER_PHONES.PHONE_ID%TYPE := ? ; ");
				updateWorkTelephoneNumberQuery
						.append("ln_object_version_number    PER_PHONES.OBJECT_VERSION_NUMBER%TYPE := ? ; ");
				updateWorkTelephoneNumberQuery.append("l_date_from PER_PHONES.DATE_FROM%TYPE  := ? ; ");
				
			}
			// 'W1' must stay the same as the phone type bound in both lookups, or the record read
			// and the record written would differ.
			updateWorkTelephoneNumberQuery.append("l_phone_type varchar2(30) := 'W1'; ");
			updateWorkTelephoneNumberQuery.append("l_phone_number varchar2(30) :=? ; ");
			updateWorkTelephoneNumberQuery.append("l_parent_id number := ? ; ");
			updateWorkTelephoneNumberQuery
					.append("l_parent_table varchar2(30) := 'PER_ALL_PEOPLE_F' ; ");
			updateWorkTelephoneNumberQuery.append("l_effective_date date := SYSDATE ; ");

			// Common changes to both existing telephone updation
			// and new telephone
			// creation
			updateWorkTelephoneNumberQuery.append("begin hr_phone_api.create_or_update_phone ( ");
			updateWorkTelephoneNumberQuery.append("p_date_from => l_date_from, ");
			updateWorkTelephoneNumberQuery.append("p_phone_type => l_phone_type, ");
			updateWorkTelephoneNumberQuery.append("p_phone_number => l_phone_number, ");
			updateWorkTelephoneNumberQuery.append("p_parent_id => l_parent_id, ");
			updateWorkTelephoneNumberQuery
					.append("p_parent_table => l_parent_table, ");
			updateWorkTelephoneNumberQuery
					.append("p_effective_date => l_effective_date, ");
			updateWorkTelephoneNumberQuery.append("p_phone_id => ln_phone_id, ");
			updateWorkTelephoneNumberQuery
					.append("p_object_version_number    => ln_object_version_number ");
			updateWorkTelephoneNumberQuery.append("); ");
			updateWorkTelephoneNumberQuery.append("END; ");

			if (log.isDebugEnabled())
				log.debug("Procedure used to update the work telephone is \n "
						+ updateWorkTelephoneNumberQuery.toString());

			callableStatement = connection
					.prepareCall(updateWorkTelephoneNumberQuery.toString());
			
			// Setting parameters for the call

			if (isNewWorkTelephoneNumber) {
				
				callableStatement.setString(1, phoneNumber);
				callableStatement.setString(2, identity);
				callableStatement.execute();
			} else {
				callableStatement.setString(1, ln_phone_id);
				callableStatement.setString(2, ln_object_version_number);
				// The cast holds because ResultSet.getDate returns java.sql.Date.
				callableStatement.setDate(3, (java.sql.Date) latestStartDate);
				callableStatement.setString(4, phoneNumber);
				callableStatement.setString(5,identity);
				callableStatement.execute();

                SQLWarning warning=callableStatement.getWarnings();
                if(warning!=null){
                	errorString = warning.getMessage();
                }
				

			}
		}
		catch (SQLException exception) {

			if (log.isErrorEnabled())
				log.error("SQLException occurred while updating work-telephone of a person : " + exception);
			// A warning message recorded before the exception is kept; the exception text is used
			// only when nothing was recorded yet.
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} catch (Exception exception) {

			if (log.isErrorEnabled())
				log.error("Exception occurred while updating work-telephone of a person : " + exception);
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} finally {
			JDBCUtil.closeStatement(getPhoneId);
			JDBCUtil.closeResult(phoneIdResultSet);
			JDBCUtil.closeStatement(callableStatement);
			// Failures are reported on the attribute request rather than thrown; when errorString
			// is empty the request's result is left untouched.
			if (!Util.isNothing(errorString)) {
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError(errorString);
				attributeRequest.setResult(result);
			}
		}		

	}
	
	/**
	 * This Method is used to update the email address of the person
	 * @param connection - Connection Object
	 * @param identity - Person id of the identity
	 * @param employeeEmail - value to be updated
	 * @param attributeRequest - Attribute Request
	 */
	private void updateEmailDetails(Connection connection, String identity,
			String employeeEmail, ProvisioningPlan.AttributeRequest attributeRequest) throws ConnectorException, ObjectNotFoundException, SQLException {

		// Variable declarations - store results of procedure executed
		String ln_employee_number = null;
		String ln_object_version_number = null;
		String errorString = null;
		Date latest_effective_start_date = null;
		Date future_effective_start_date = null;

		// Statement declarations
		PreparedStatement updatePersonalEmail = null;
		PreparedStatement getLatestObjectVersionNumber = null;
		ResultSet resultSet = null;
		ResultSet latestLifeVersionNumberResultSet = null;

		try {

			// String builder object: query to get the latest object version
			// number for that person
			StringBuilder getLatestLifeVersionNumber = new StringBuilder();
			getLatestLifeVersionNumber
					.append("SELECT EMPLOYEE_NUMBER,EFFECTIVE_START_DATE, OBJECT_VERSION_NUMBER FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? ");
			// Selects the person row valid today, which supplies the employee number and object
			// version number the update passes on.
			getLatestLifeVersionNumber.append(" AND TRUNC(SYSDATE)"
					+ " BETWEEN EFFECTIVE_START_DATE AND EFFECTIVE_END_DATE ");

			getLatestObjectVersionNumber = connection
					.prepareStatement(getLatestLifeVersionNumber.toString());
			getLatestObjectVersionNumber.setString(1, identity);

			latestLifeVersionNumberResultSet = getLatestObjectVersionNumber
					.executeQuery();

			// String builder object: to get the effective start dates of that
			// person from today onwards
			StringBuilder getLatestEffectiveDate = new StringBuilder();
			// Earliest person row starting today or later. A row that started today also appears
			// here, so the value then equals today's date rather than a later one.
			getLatestEffectiveDate
					.append("SELECT EFFECTIVE_START_DATE FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? AND ");
			getLatestEffectiveDate
					.append("EFFECTIVE_START_DATE  >= TRUNC(SYSDATE) ORDER BY EFFECTIVE_START_DATE  ");

			updatePersonalEmail = connection
					.prepareStatement(getLatestEffectiveDate.toString());

			updatePersonalEmail.setString(1, identity);

			resultSet = updatePersonalEmail.executeQuery();
			if (latestLifeVersionNumberResultSet.next()) {

				// Retrieving the employee number and object version number of
				// the employee
				ln_employee_number = latestLifeVersionNumberResultSet
						.getString("EMPLOYEE_NUMBER");
				ln_object_version_number = latestLifeVersionNumberResultSet
						.getString("OBJECT_VERSION_NUMBER");
				latest_effective_start_date = latestLifeVersionNumberResultSet.getDate("EFFECTIVE_START_DATE");

				if (log.isDebugEnabled())
					log
							.debug("\n Object Version Number for employee "
									+ ln_employee_number + " is "
									+ ln_object_version_number);

			} else {

				// Person identity does not exist, record the error
				errorString = " Identity " +identity+ " does not exists ";
			}

			if (resultSet.next()) {

				// Retrieving the effective start date of the person
				future_effective_start_date = resultSet
						.getDate("EFFECTIVE_START_DATE");

			}

			// Closed and set to null so the variables can be reused for the update call and the
			// finally block does not close these a second time.
			JDBCUtil.closeStatement(updatePersonalEmail);
			JDBCUtil.closeResult(resultSet);
			updatePersonalEmail = null;
			resultSet = null;

			// String builder object: actual stored procedure executed to update
			// the email of the employee
			StringBuilder updatePersonEmailQuery = new StringBuilder(
					"declare l_full_name varchar2(4000) ; l_ncw boolean; l_apw boolean; lohw boolean;");
			updatePersonEmailQuery.append("l_employee_number varchar2(4000) := ? ;");
			updatePersonEmailQuery.append("l_employee_email varchar2(4000) := ? ;");
			updatePersonEmailQuery.append("l_comment_id number; ");
			updatePersonEmailQuery.append("l_effective_start_date date ;");
			updatePersonEmailQuery.append("l_effective_end_date date ;");
			updatePersonEmailQuery.append("l_person_id number:= ? ;");
			updatePersonEmailQuery
					.append("l_object_version_number number:= ? ;");
			updatePersonEmailQuery.append("begin hr_person_api.update_person( ");
			updatePersonEmailQuery.append("p_effective_date => SYSDATE , ");
			// The only placeholder inside the begin block, so it is bound as index 5 after the
			// four declared values.
			updatePersonEmailQuery.append("p_datetrack_update_mode => ?, ");
			updatePersonEmailQuery.append("p_person_id =>l_person_id, ");
			updatePersonEmailQuery
					.append("p_object_version_number => l_object_version_number , ");
			updatePersonEmailQuery
					.append("p_employee_number => l_employee_number, ");
			updatePersonEmailQuery
					.append("p_effective_start_date => l_effective_start_date, ");
			updatePersonEmailQuery.append("p_effective_end_date => l_effective_end_date, ");
			updatePersonEmailQuery.append("p_full_name => l_full_name, ");
			updatePersonEmailQuery.append("p_comment_id => l_comment_id, ");
			updatePersonEmailQuery.append("p_name_combination_warning => l_ncw, ");
			updatePersonEmailQuery.append("p_assign_payroll_warning => l_apw, ");
			updatePersonEmailQuery.append("p_orig_hire_warning => lohw, ");
			updatePersonEmailQuery.append("p_email_address => l_employee_email ); ");
			updatePersonEmailQuery.append("end; ");

			updatePersonalEmail = connection.prepareStatement(updatePersonEmailQuery
					.toString());
			updatePersonalEmail.setString(1, ln_employee_number);
			updatePersonalEmail.setString(2, employeeEmail);
			updatePersonalEmail.setString(3, identity);
			updatePersonalEmail.setString(4, ln_object_version_number);
			// Read current date
            Date sysDate=getCurrentDate(connection);
            
            // Comparing yyyy-MM-dd strings ignores the time of day: a SYSDATE taken mid-afternoon
            // and a start date at midnight of the same day format to the same string and count as
            // equal. Both sides are formatted in the JVM's default time zone.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            
			// Mode choice: the earliest row from today on starting today means CORRECTION; a later
			// start means future-dated rows exist and UPDATE_CHANGE_INSERT is sent. With no such
			// row, CORRECTION is used when the current row began today, otherwise UPDATE.
			if (future_effective_start_date != null) {
				if(sdf.format(sysDate).equals(sdf.format(future_effective_start_date))){    
					updatePersonalEmail
						.setString(5, UpdateModes.CORRECTION.toString());
					if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is CORRECTION. \nStart Date is "+future_effective_start_date);
				}else{
					updatePersonalEmail
					.setString(5, UpdateModes.UPDATE_CHANGE_INSERT.toString());
					if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is UPDATE_CHANGE_INSERT. \nStart Date is "+future_effective_start_date);
				}
			} else if(sdf.format(sysDate).equals(sdf.format(latest_effective_start_date))){
				updatePersonalEmail.setString(5, UpdateModes.CORRECTION.toString());
				if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is CORRECTION. \nStart Date is "+latest_effective_start_date);
			} else {
				updatePersonalEmail.setString(5, UpdateModes.UPDATE.toString());
				if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is UPDATE. \nStart Date is "+latest_effective_start_date);
			}

			if (log.isDebugEnabled())
				log.debug("Procedure used to update the Email is \n "
						+ updatePersonEmailQuery.toString());

			resultSet = updatePersonalEmail.executeQuery();
			SQLWarning warning=updatePersonalEmail.getWarnings();
			
			if(warning!=null){
				errorString = warning.getMessage();
			}

		} catch (SQLException exception) {

			if (log.isErrorEnabled())
				log.error("Exception occurred while updating email of a person : " + exception);
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} catch (Exception exception) {

			if (log.isErrorEnabled())
				log.error("Exception occurred while updating email of a person : " + exception);
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} finally {
			JDBCUtil.closeStatement(updatePersonalEmail);
			JDBCUtil.closeStatement(getLatestObjectVersionNumber);
			JDBCUtil.closeResult(resultSet);
			JDBCUtil.closeResult(latestLifeVersionNumberResultSet);
			if (!Util.isNothing(errorString)) {
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError(errorString);
				attributeRequest.setResult(result);				
			}
			
		}

	}

	/**
	 * This method reads current date from the database
	 * @param connection 
	 * @return Current Date
	 */
    private Date getCurrentDate(Connection connection) throws ConnectorException {
                
        // Preparing Statement Object 
		PreparedStatement sysDatePS = null;
		ResultSet sysDateRS = null; 
		Date sysDate=null;
        
        try {
        // String Buffer: to get the current database date
         StringBuilder getSysDateQuery = new StringBuilder();
         getSysDateQuery.append("SELECT SYSDATE FROM DUAL ");         

         sysDatePS = connection.prepareStatement(getSysDateQuery.toString());
       
		sysDateRS = sysDatePS.executeQuery();

		// Reading the current date from above query
		if (sysDateRS.next()) {
			         
			sysDate = sysDateRS.getDate("SYSDATE");
				
			if (log.isDebugEnabled())
				log.debug("Sysdate is \t " + sysDate);
		}
        }  catch (SQLException e) {				
			throw new ConnectorException(e);
		} catch (Exception e) {			
			throw new ConnectorException(e);			
		}finally {
			JDBCUtil.closeStatement(sysDatePS);
			JDBCUtil.closeResult(sysDateRS);
		}
		// sysDate is null when the query returns no row. Any failure is wrapped in
		// ConnectorException, unlike the update methods which record it on the request.
		return sysDate;
          
    }
    
	private String checkIfPersonExist(String person_id, Connection connection)
	throws ConnectorException {

		String personID = null;
		//Preparing statement object
		PreparedStatement psCheckIfPersonExist = null;
		ResultSet resultSet = null;

		// StringBuilder object for query which checks if the person exists in
		// HRMS
		StringBuilder query = new StringBuilder();
		query
		.append("SELECT PERSON_ID FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? ");
		
		try {

			psCheckIfPersonExist = connection.prepareStatement(query
					.toString());
			
			// Setting the person id value
			if (person_id != null) {
				psCheckIfPersonExist.setString(1, person_id);
			}

			// executing the query
			resultSet = executeStatement(psCheckIfPersonExist, true);
			// PER_ALL_PEOPLE_F can hold several rows per PERSON_ID, one per effective date range,
			// so this loops; every row carries the same id, and null is returned when none match.
			while (resultSet.next()) {
				personID = resultSet.getString("person_id");
				if (log.isDebugEnabled())
					log.debug("HRMS Person record exists for person_id \t " + person_id);
			}
			
		} catch (SQLException exception) {			
			throw new ConnectorException(exception);			
		}  catch (Exception exception) {	
			throw new ConnectorException(exception);
		} finally {
			closeStatement(psCheckIfPersonExist);
			closeResult(resultSet);
		}

		return personID;
	}
	
    /**
     * The constant names are sent as text through toString() as p_datetrack_update_mode, so
     * renaming one changes the value passed to hr_person_api.
     */
    enum UpdateModes{
    	CORRECTION, UPDATE, UPDATE_CHANGE_INSERT, UPDATE_OVERRIDE
    }

}
