package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class OracleAppsHRMSConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleAppsHRMSConnector.class);
    
	public boolean _aggregateMode ;

	private int branoBexUserId;

	enum ObjectType { UNKNOWN, ACCOUNT, ROLE };

	private boolean useEnhancedAggregation;
	
	// To skip duplicate records from result set in case of duplicate identity
	Map<String,String> mapOfIdentityToSkipDuplicate;
	
    private ObjectType _currObjType;

	public ResourceObject populateObject (Schema schema, Connection con, String personId , Map<String, Object> options,List<String> personIds,List<ResourceObject> nextList, boolean isPersonIdsExists) throws Exception, ObjectNotFoundException {
       
		ResourceObject ro = null;
        ResultSet organisationStatusResults = null;
        PreparedStatement preStatement = null;

		try {
			
			// check type - if account...
			if ( _currObjType == ObjectType.ACCOUNT ) {
				StringBuilder query = new StringBuilder();

				// single person query, or one query for a batch of person ids
				if (!useEnhancedAggregation) {
					query.append("select distinct A1.employee_number,A1.full_name,A1.person_id,A1.first_name,A1.last_name,A1.middle_names,");
					query.append("to_char(A1.effective_start_date,'YYYYMMDD') AS START_DATE,to_char(A1.effective_end_date,'YYYYMMDD') AS END_DATE,");
					query.append("to_char(A2.effective_start_date,'YYYYMMDD') AS ASSIGNMENT_START_DATE,to_char(A2.effective_end_date,'YYYYMMDD') AS ASSIGNMENT_END_DATE,");
					query.append("A1.SEX AS GENDER, A1.email_address AS EMAIL_ADDRESS,");
					query.append("A1.marital_status,to_char(A1.date_of_birth,'YYYYMMDD') AS date_of_birth,A2.supervisor_id ,A3.full_name as supervisor,");
					query.append("A4.name as POSITION,A5.name as ORGANIZATION,A6.user_person_type AS PERSON_TYPE,");
					query.append("A7.displayed_name AS Business_group,A8.name AS JOB,A9.USER_STATUS AS ASSIGNMENT_STATUS ");
					query.append("from ");
					query.append("per_all_people_f A1,per_all_assignments_f A2,per_all_people_f A3,");
					query.append("apps.HR_ALL_POSITIONS_F_TL A4,apps.HR_ALL_ORGANIZATION_UNITS_TL A5,");
					query.append("PER_PERSON_TYPES_TL A6,PER_JOB_GROUPS A7,PER_JOBS A8,PER_ASSIGNMENT_STATUS_TYPES_TL A9 ");
					query.append("where ");
					query.append("A1.PERSON_ID =? and A2.assignment_number is not null and ");
					query.append("A1.effective_start_date <=sysdate and A1.effective_end_date >=sysdate and ");
					query.append("A2.effective_start_date <=sysdate and A2.effective_end_date >=sysdate and ");
					query.append(" A2.supervisor_id=A3.person_id and A1.person_id=A2.person_id and");
					query.append(" A2.POSITION_ID=A4.POSITION_ID and A1.person_type_id=A6.person_type_id and");
					query.append(" A2.organization_id=A5.organization_id and A2.business_group_id=A7.business_group_id and");
					// With END_DATE descending, the single row read below is the record with the
					// latest end date.
					query.append(" A2.JOB_ID=A8.JOB_ID and A2.ASSIGNMENT_STATUS_TYPE_ID=A9.ASSIGNMENT_STATUS_TYPE_ID ORDER by END_DATE desc,ASSIGNMENT_START_DATE desc");
				} else {
					query.append("select distinct A1.employee_number,A1.full_name,A1.person_id as PERSON_ID,A1.first_name,A1.last_name,A1.middle_names,");
					query.append("to_char(A1.effective_start_date,'YYYYMMDD') AS START_DATE,to_char(A1.effective_end_date,'YYYYMMDD') AS END_DATE,");
					query.append("to_char(A2.effective_start_date,'YYYYMMDD') AS ASSIGNMENT_START_DATE,to_char(A2.effective_end_date,'YYYYMMDD') AS ASSIGNMENT_END_DATE,");
					query.append("A1.SEX AS GENDER, A1.email_address AS EMAIL_ADDRESS,");
					query.append("A1.marital_status,to_char(A1.date_of_birth,'YYYYMMDD') AS date_of_birth,A2.supervisor_id ,A3.full_name as supervisor,");
					query.append("A4.name as POSITION,A5.name as ORGANIZATION,A6.user_person_type AS PERSON_TYPE,");
					query.append("A7.displayed_name AS Business_group,A8.name AS JOB,A9.USER_STATUS AS ASSIGNMENT_STATUS,A1.created_by AS created_by ");
					query.append("from ");
					query.append("per_all_people_f A1,per_all_assignments_f A2,per_all_people_f A3,");
					query.append("HR_ALL_POSITIONS_F A4,HR_ALL_ORGANIZATION_UNITS A5,");
					query.append("PER_PERSON_TYPES A6,PER_JOB_GROUPS A7,PER_JOBS A8,PER_ASSIGNMENT_STATUS_TYPES A9, ");
					query.append("PER_PERSON_TYPE_USAGES_F A10 ");
					query.append("where ");
					query.append("A1.PERSON_ID  in (");
					// The number of placeholders must equal the number of ids bound in the loop
					// below, or the statement fails on a missing or extra bind.
					query.append(getPlaceHolder(personIds != null ? personIds.size() : 0));
					query.append(" ) ");
					query.append(" and A2.assignment_number is not null and  ");
					query.append("A1.effective_start_date <=sysdate and A1.effective_end_date >=sysdate and ");
					query.append("A2.effective_start_date <=sysdate and A2.effective_end_date >=sysdate and ");
					query.append("A3.effective_start_date <=sysdate and A3.effective_end_date >=sysdate and ");
					query.append("A2.supervisor_id=A3.person_id and A1.person_id=A2.person_id and ");
					query.append("A1.person_id=A10.person_id and A6.person_type_id=A10.person_type_id and A6.default_flag='Y' and ");
					query.append("A10.effective_start_date <=sysdate and A10.effective_end_date >=sysdate and ");
					query.append(" A2.POSITION_ID=A4.POSITION_ID and");
					query.append(" A2.organization_id=A5.organization_id and A2.business_group_id=A7.business_group_id and");
					// The ordering decides which row wins per person. Only the first row for each
					// identity is kept, so that row has the latest END_DATE, then the latest
					// ASSIGNMENT_START_DATE, then the highest BUSINESS_GROUP.
					query.append(" A2.JOB_ID=A8.JOB_ID and A2.ASSIGNMENT_STATUS_TYPE_ID=A9.ASSIGNMENT_STATUS_TYPE_ID and A6.SYSTEM_PERSON_TYPE in ('EMP','CWK') ORDER by END_DATE desc,ASSIGNMENT_START_DATE desc, BUSINESS_GROUP desc");
				}

				String sql = query.toString();
				if ( log.isDebugEnabled() ) log.debug("Query for Organisational data is " + sql);

				preStatement = con.prepareStatement(sql);
				if (!useEnhancedAggregation) {
					preStatement.setString(1, personId);
				} else {
					int counter = 0;
					if (personIds != null && personIds.size() > 0) {
						while (counter < personIds.size()) {
							// JDBC bind indexes start at 1, so id i goes to placeholder i + 1.
							preStatement.setString(counter + 1, personIds.get(counter).toString());
							counter++;
						}
					}
				}
				organisationStatusResults = preStatement.executeQuery();
				// isBeforeFirst is true only when the result has at least one row. A false value
				// means no current assignment matched.
				if (organisationStatusResults.isBeforeFirst()) {
					if (useEnhancedAggregation) {
						while (organisationStatusResults.next()) {
							ro = buildObject(con, schema, organisationStatusResults, options,false);
							String identity = ro.getIdentity();
							LoggerUtil.setNativeIdentity(identity);
							if (log.isDebugEnabled())
								log.debug(" useEnhancedAggregation is true Person id :" + identity);
							// Add each identity to the aggregator's list only once
							if (nextList != null && !mapOfIdentityToSkipDuplicate.containsKey(identity)) {
								nextList.add(ro);
								mapOfIdentityToSkipDuplicate.put(identity, identity);
							}

							String workTelephone = getWorkTelephoneAttribute(con, organisationStatusResults.getString("PERSON_ID"));
							if (Util.isNotNullOrEmpty(workTelephone)) {
								if (log.isDebugEnabled())
									log.debug("Phone number :- " + workTelephone + " of person:- " + identity);
								// For a kept row, ro is the same object already in nextList, so
								// adding the phone after the add still reaches the listed entry.
								ro.put("WORK_TELEPHONE", workTelephone);
							}
							// Without a list only the first row is returned
							if (nextList == null) {
								break;
							}
						}
					} else if (organisationStatusResults.next()) {
						ro = buildObject(con, schema, organisationStatusResults, options,false);
						LoggerUtil.setNativeIdentity(personId);
						String workTelephone = getWorkTelephoneAttribute(con, personId);
						if (Util.isNotNullOrEmpty(workTelephone)) {
							if (log.isDebugEnabled())
								log.debug("Phone number :- " + workTelephone + " of person:- " + personId);
							ro.put("WORK_TELEPHONE", workTelephone);
						}

					}
				} else {
					// Outside aggregation, a person with no active assignment still falls back to
					// the personal record alone.
					if (!_aggregateMode) {
						if (ro == null) {
							ro = getPersonalData(schema, con, personId, options);
						}
						String workTelephone = getWorkTelephoneAttribute(con, personId);
						if (Util.isNotNullOrEmpty(workTelephone))
							ro.put("WORK_TELEPHONE", workTelephone);
						if (ro == null) {
							if (log.isWarnEnabled()) {
								log.warn("Person with person ID " + personId
									+ " does not exist on Oracle HRMS server.");
							}
							throw new ObjectNotFoundException("Person with person ID "
									+ personId
									+ " does not exist on Oracle HRMS server");
						}
	
					} else if (!isPersonIdsExists) {
						if (log.isWarnEnabled()) {
							log.warn("Person with person ID " + personIds
									+ " does not have active Organization assignment.");
						}
						throw new ObjectNotFoundException("Person with person ID "
								+ personIds
								+ " does not have active Organization assignment.");
					}
	
				}
				// A null object is only accepted when isPersonIdsExists is set, for example when
				// rows went to nextList instead.
				if (ro == null && !isPersonIdsExists) {
					throw new ObjectNotFoundException("Person with person ID "
							+ personId + " does not exist on Oracle HRMS server");
				}
			} else if ( _currObjType == ObjectType.ROLE ) {
				ro = groupAggregation();
			}

		} catch (ObjectNotFoundException excep) {
			throw excep;
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		} finally {
			JDBCUtil.closeStatement(preStatement);
			JDBCUtil.closeResult(organisationStatusResults);
		}
		return ro;
	}

   /**
    * Builds a comma-separated list of count bind placeholders.
    */
    private String getPlaceHolder(int count) {
    	StringBuffer queryHolder = new StringBuffer();

    	while (count > 0) {
    		queryHolder.append(count == 1 ? "?" : "?,");
    		count--;
    	}

    	return queryHolder.toString();
    }
    
	/**
	 * This method gets the user ID of the proxy user from Oracle Applications Database;
	 * returns -2 when it cannot be read and isProvision is false.
	 * @throws ConnectorException
	 */
	private int getUserIdForProxyUser(Connection connection ,String query,
			String loggedInUserName, boolean isProvision) throws ConnectorException {

		PreparedStatement statement = null;
		ResultSet resultset = null;
		// -2 stays the result whenever the lookup fails and isProvision is false, because the
		// exception is logged and swallowed.
		int loggedInUserId = -2;
		try {
			statement = getStatement(connection,query.toString());
			statement.setString(1, loggedInUserName.toUpperCase());
			resultset = executeStatement(statement, true);
			if(log.isDebugEnabled())
				log.debug("Query to extract USERID is " + query.toString());

			if (resultset.next()) {
				loggedInUserId = resultset.getInt("user_id");
			} else
				throw new Exception(new Message(Message.Type.Info,
						"con_oraclehrms_proxyuser_doesnot_exist",
						loggedInUserName, null).getLocalizedMessage());
		} catch (Exception exception) {
			// ORA-00942 is Oracle's "table or view does not exist", reported here as a missing
			// grant on FND_USER.
			if(exception.getMessage().contains("ORA-00942"))
				log.warn("Exception in getUserIdForProxyUser method :: Service account should have grant permissions on FND_USER table.");
			else
				log.warn("Exception in getUserIdForProxyUser method ", exception);
			// Only provisioning treats a missing proxy user as fatal. Other callers continue with
			// -2.
			if(isProvision)
				throw new ConnectorException(exception);
		} finally {
			closeStatement(statement);
			closeResult(resultset);
		}

		return loggedInUserId;

	}

	/**
	 * This is a function to initialize the proxy user.
	 * @throws ConnectorException
	 */
	private void initializeProxyUser(Connection connection ,boolean isProvision)
	throws ConnectorException {

		// Get the EBS user name to find the user ID for it
		String configSptEBSUser=getStringAttribute("sptProxyHRMSEBSUser");

		// When no proxy user is configured, branoBexUserId is left unchanged, which is 0 unless
		// it was set earlier.
		if(!Util.isNullOrEmpty(configSptEBSUser))
			branoBexUserId = getUserIdForProxyUser(connection,"SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?",
					configSptEBSUser, isProvision);
	}

	/**
	 * Reads only per_all_people_f, with no assignment data. Returns null when the person id has no
	 * rows.
	 */
	public ResourceObject getPersonalData(Schema schema, Connection con, String personId , Map<String, Object> options) {
		ResultSet personalDataResults = null;
		ResourceObject ro = null;
		PreparedStatement prePersonalStatement = null;
		try {
			StringBuilder queryPersonalData = new StringBuilder();
			queryPersonalData.append("select distinct person_id,employee_number ,");
			queryPersonalData.append("full_name,person_id,first_name,last_name,middle_names,to_char(effective_start_date,'YYYYMMDD') AS START_DATE,");
			queryPersonalData.append("to_char(effective_end_date,'YYYYMMDD') AS END_DATE,SEX AS GENDER,");
			queryPersonalData.append("email_address AS EMAIL_ADDRESS,marital_status,to_char(date_of_birth,'YYYYMMDD') AS date_of_birth ");
			queryPersonalData.append("from ");
			queryPersonalData.append("per_all_people_f ");
			queryPersonalData.append("where ");
			// END_DATE descending makes the single row used the record with the latest end date.
			queryPersonalData.append("person_id =? ORDER by END_DATE desc");
			String personalEmpQuery = queryPersonalData.toString();

			if(log.isDebugEnabled())
				log.debug("Query for Personal data is " + personalEmpQuery);

			prePersonalStatement = con.prepareStatement(personalEmpQuery);
			prePersonalStatement.setString(1, personId);
			personalDataResults = prePersonalStatement.executeQuery();

			if (personalDataResults.next()) {
				ro = buildObject(con,schema, personalDataResults, options,false);
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		} finally {
			JDBCUtil.closeResult(personalDataResults);
			JDBCUtil.closeStatement(prePersonalStatement);
		}
		return ro;
	}

	
	/**
	 * Always returns one fixed virtual role. It does not query the database.
	 */
	public ResourceObject groupAggregation() throws SQLException {
		ResourceObject ro = new ResourceObject();
		ro.setAttribute("ROLE_NAME", "BranoBex_Proxy_Virtual");
		ro.setIdentity("BranoBex_Proxy_Virtual");
		ro.setObjectType("group");
		return ro;
	}

}
