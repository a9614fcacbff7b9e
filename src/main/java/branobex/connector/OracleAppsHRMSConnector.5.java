package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import branobex.connector.oraclehrms.OracleHRMSExceptionHandlerService;
import branobex.connector.oraclehrms.OracleHRMSExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class OracleAppsHRMSConnector extends JDBCConnector {

	private static Log	log;

	public boolean		_aggregateMode;
	private int			branoBexUserId;
	private boolean		useEnhancedAggregation;
	private OracleHRMSExceptionHandlerService	_exceptionHandlerService;
	private OracleHRMSExceptionOperationTypes	_currOpType;
	// Responsibility used when initializing the session of the proxy user
	private static int	responsibilityID;
	// Application used when initializing the session of the proxy user
	private static int	applicationID;

	/*
	 * This enum holds object type which is currently been aggregated.
	 */
	enum ObjectType {
	   UNKNOWN,
	   ACCOUNT,
	   ROLE
	}

	/**
	 * Current object type being aggregated
	 */
	private ObjectType	_currObjType;
	
	/**
	 * Returns the period of service id and object version number of the person's primary employee
	 * assignment that is effective today. Only the first matching row is used.
	 */
	private Map<String, Object> getServiceIdAndObjectVerNumOfPerson(Connection con, String personId) throws ConnectorException{

		long periodOfServiceId = -1;
		int objectVerionId = -1;
		PreparedStatement getServiceIdStatement = null;
		ResultSet serviceIdResultSet = null;
		Map<String, Object> personServiceDetails = new HashMap<String, Object>();

		StringBuilder queryServiceDetails = new StringBuilder();

		queryServiceDetails.append("SELECT pps.PERIOD_OF_SERVICE_ID ,pps.OBJECT_VERSION_NUMBER ");
		queryServiceDetails.append("FROM per_all_people_f per, per_all_assignments_f paaf, ");
		queryServiceDetails.append("per_periods_of_service pps ");
		queryServiceDetails.append("WHERE per.person_id = paaf.person_id AND paaf.assignment_type = 'E' ");
		queryServiceDetails.append("AND paaf.primary_flag = 'Y' AND paaf.person_id =? ");
		queryServiceDetails.append("AND paaf.period_of_service_id = pps.period_of_service_id ");
		queryServiceDetails.append("AND SYSDATE BETWEEN per.effective_start_date AND per.effective_end_date ");
		queryServiceDetails.append("AND SYSDATE BETWEEN paaf.effective_start_date AND paaf.effective_end_date");

		try{

			getServiceIdStatement = con.prepareStatement(queryServiceDetails.toString());
			getServiceIdStatement.setString(1, personId);
			serviceIdResultSet = getServiceIdStatement.executeQuery();
			if(serviceIdResultSet.next()){
				periodOfServiceId = serviceIdResultSet.getLong("PERIOD_OF_SERVICE_ID");
				personServiceDetails.put("PERIOD_OF_SERVICE_ID", periodOfServiceId);
				objectVerionId =serviceIdResultSet.getInt("OBJECT_VERSION_NUMBER");
				personServiceDetails.put("OBJECT_VERSION_NUMBER", objectVerionId);
				log.info("period of service id "+periodOfServiceId+" and object version number :-"+
						objectVerionId+" for person id:-"+personId);

			}else{
				log.error("Disable operation is supported only for person having employee type with organization data or created by sptProxyHRMSEBSUser");
				// This exception is raised inside the try, so the catch below wraps it again in a
				// ConnectorException.
				throw new ConnectorException(new Message("con_oraclehrms_disable_person_not_employee", new Object[0]).getLocalizedMessage());
			}

		}catch (Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(serviceIdResultSet);
			closeStatement(getServiceIdStatement);
		}

		return personServiceDetails;
	}
	
	/**
	 * Looks up the default EX_EMP person type of the person's business group. If the person is
	 * unknown, the group id is -1, no row matches, and a ConnectorException is thrown.
	 */
	private long getPersonTypeIdOfExEmployee(Connection con, String nativeidentity) throws ConnectorException{

		long personTypeId = -1;
		PreparedStatement getPersonTypeIdStatement = null;
		ResultSet personTypeIdResultSet = null;
		// Called outside the try, so its ConnectorException reaches the caller without being
		// wrapped again.
		Long businessGroupId = getBusinessGrpIdFromPerson(con, nativeidentity);
		String queryForGetPrsonTypeId = "select person_type_id from PER_PERSON_TYPES where business_group_id = ? and system_person_type='EX_EMP' and DEFAULT_FLAG ='Y'";

		try{

			getPersonTypeIdStatement = con.prepareStatement(queryForGetPrsonTypeId);
			getPersonTypeIdStatement.setLong(1, businessGroupId);
			personTypeIdResultSet = getPersonTypeIdStatement.executeQuery();
			if(personTypeIdResultSet.next()){
				personTypeId = personTypeIdResultSet.getLong("person_type_id");
				log.info("Get Person type for EX_EMP :-"+personTypeId+ " in business id :-" +
						businessGroupId );

			}else{
				throw new ConnectorException("Not able to get person type id of 'EX-EMP' in business group id :-"+businessGroupId);
			}

		}catch (Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(personTypeIdResultSet);
			closeStatement(getPersonTypeIdStatement);
		}

		return personTypeId;
	}
	
	/**
	 * Returns -1 when the person has no row. Here that is only logged, not treated as an error.
	 */
	private Long getBusinessGrpIdFromPerson(Connection con, String nativeidentity) throws ConnectorException{
		
		PreparedStatement getBuisnessGrpIdStatement = null;
		long businessGrpId = -1;
		ResultSet personTypeIdResultSet = null;
		String queryForGetBusinessGrpId = "select BUSINESS_GROUP_ID from per_all_people_f where person_id = ?";

		try{

			getBuisnessGrpIdStatement = con.prepareStatement(queryForGetBusinessGrpId);
			getBuisnessGrpIdStatement.setString(1, nativeidentity);
			personTypeIdResultSet = getBuisnessGrpIdStatement.executeQuery();
			if(personTypeIdResultSet.next()){
				businessGrpId = personTypeIdResultSet.getLong("BUSINESS_GROUP_ID");
				
			}
				log.info("businessGroup id :-"+businessGrpId+" of person :-"+nativeidentity);
			
		}catch (Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(personTypeIdResultSet);
			closeStatement(getBuisnessGrpIdStatement);
		}

		return businessGrpId;
	}
	
	/**
	 * Only account creation is supported. It needs a proxy user and enhanced aggregation, and it
	 * always uses the account schema whatever schema is passed.
	 */
	private void create(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection con) throws ConnectorException{

		if(objectReq.isAccountRequest()) {
			if(branoBexUserId != -2 && useEnhancedAggregation) {
				setUserAttributes(objectReq, this.getSchema("account"), con);				
			}else {
				throw new ConnectorException(new Message("con_oraclehrms_create_user_without_proxyhrmsuser", new Object[0]).getLocalizedMessage());
			}
		}else {
			throw new ConnectorException(new Message("con_oraclehrms_create_group_notsupported", new Object[0]).getLocalizedMessage());
		}
	}

	/**
	 * Handles every request of the given plan and records the outcome of each
	 * request in a ProvisioningResult.
	 *
	 * @param plan
	 *            the ProvisioningPlan to apply
	 * @return a ProvisioningResult containing the status and other details 
	 * (such as error messages) for the operation
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException, ConnectorException {
		// One ProvisioningResult is shared by every request in the plan. Errors and status from
		// earlier requests stay on it, and each request receives the same instance.
		ProvisioningResult result = new ProvisioningResult();

		if (log.isDebugEnabled()) {
			log.debug("Provisioning started.");
		}

		Schema schema = null;
		Connection connection = null;

		if (plan != null) {
			try {

				if (log.isDebugEnabled()) {
					log.debug("Provisioning plan: ");
					log.debug(getLoggingPlan(plan).toXml());
				}

				schema = this.getSchema("account");
				connection = getConnection(schema, null);
				// The operation type is set before any database work, so the handler at the outer
				// catch reports the failure as a provisioning one.
				this._currOpType = OracleHRMSExceptionOperationTypes.PROVISION;
				initializeProxyUser(connection, true);
				// The Apps session is initialized only when a proxy user is present. Both ids must
				// be looked up first, because initializeSession reads the static fields they fill.
				if(branoBexUserId != -2) {
					getResponsibilityIdFromKey(connection);
					getApplicationIdFromAppName(connection);
					JDBCUtil.initializeSession(connection, branoBexUserId,responsibilityID,applicationID);
				}

				// Handle each account and group request of the plan.
				List allRequests = plan.getAllRequests();
				if (Util.size(allRequests) > 0) {
					for (ProvisioningPlan.AbstractRequest request : (List<ProvisioningPlan.AbstractRequest>) allRequests) {
						try {
							if (request != null) {
								if (request.isAccountRequest()) {
									LoggerUtil.setObjectType("account");
								} else if (request.isGroupRequest()) {
									LoggerUtil.setObjectType("group");
								}
								schema = schemaForRequest(request);
								handleObjectRequest(request, schema, connection);
							}
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error("\nException occured in handling Object Request. ", e);
							}
							String strActualError = e.getMessage();
							result.addError(strActualError);
							shouldRetry(e, null, result);
							request.setResult(result);
							continue;
						}
						// Only requests that did not fail reach here, because the catch block ends
						// with continue. The object is read back with the account type even for
						// group requests.
						LoggerUtil.setNativeIdentity(request.getNativeIdentity());
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						result.setObject(getObject("account", request.getNativeIdentity(), null));
						// Without a proxy user, a modify still commits, but it carries a warning.
						if(branoBexUserId == -2 && request.getOp().equals(ProvisioningPlan.ObjectOperation.Modify)){
							result.addWarning(new Message("con_oraclehrms_proxyuser_warn", new Object[0]).getLocalizedMessage());
						}
						request.setResult(result);
					}
				}

			} catch (Exception exception) {
				if (log.isErrorEnabled()) {
					log.error("\nException occured in handling Object Request. ", exception);
				}
				result.addError(exception.getMessage());
				// A failure outside the per-request loop marks the whole result as failed, and the
				// connection is still closed in finally.
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				this._exceptionHandlerService.handleException(exception, null, this._currOpType);
			} finally {
				closeConnection(connection);
			}
			if (log.isDebugEnabled()) {
				log.debug("provision complete: ");
				log.debug(getLoggingPlan(plan).toXml());
			}
			return result;
		}

		// A null plan is rejected here instead of returning an empty result.
		throw new GeneralException("No plan found for requested operation");
	}
	
	private void getApplicationIdFromAppName(Connection con) {
		String respIdQuery = "select * from fnd_application_vl where application_short_name = ?";
		PreparedStatement respIdStatement = null;
		try {
			log.debug("Responsibility id query  " + respIdQuery.toString());
			respIdStatement = con.prepareCall(respIdQuery.toString());
			respIdStatement.setString(1, "ICX");
			respIdStatement.execute();
			ResultSet respIdResult = executeStatement(respIdStatement, true);
			if (respIdResult.next()) {
				String id = respIdResult.getString("application_id");
				// Failures only get logged. The static applicationID keeps its previous value,
				// which starts at 0, and it is shared by every instance.
				applicationID = Integer.parseInt(id);
			}
		} catch (Exception e) {
			log.error("Exception at the time of get application id " + e.getMessage(), e);
		} finally {
			closeStatement(respIdStatement);
		}

	}
	
	private void getResponsibilityIdFromKey(Connection connection) {
		String respIdQuery = "select * from fnd_responsibility_vl where responsibility_key = ?";
		PreparedStatement respIdStatement = null;
		try {
			log.debug("get responsibility id query  " + respIdQuery.toString());
			respIdStatement = connection.prepareCall(respIdQuery.toString());
			respIdStatement.setString(1, "PREFERENCES");
			respIdStatement.execute();
			ResultSet respIdResult = executeStatement(respIdStatement, true);
			if (respIdResult.next()) {
				String id = respIdResult.getString("Responsibility_ID");
				// As with the application id, a failed lookup leaves the static responsibilityID
				// unchanged.
				responsibilityID = Integer.parseInt(id);
			}
		} catch (Exception e) {
			log.error("Exception at the time of get responsibility id " + e.getMessage(), e);
		} finally {
			closeStatement(respIdStatement);
		}

	}

	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request) throws SchemaNotDefinedException {
		Schema schema;
		// For a group request, the schema for the request's type is tried first. The generic group
		// schema is used when none comes back.
		if (request.isGroupRequest()) {
			schema = getSchema(request.getType(), false);
			if (schema == null) {
				schema = getSchema("group");
			}
		} else {
			schema = getSchema("account");
		}
		return schema;
	}

	/**
	 * Any object type other than "account" is treated as ROLE. A null schema leaves the current
	 * type unchanged, and an empty type is rejected.
	 */
	private void initObjectType(Schema schema) throws ConnectorException {
		if (schema != null) {
			String objectType = schema.getObjectType();
			if (Util.isNotNullOrEmpty(objectType)) {
				if (objectType.equals("account")) {
					this._currObjType = ObjectType.ACCOUNT;
				} else {
					this._currObjType = ObjectType.ROLE;
				}
			} else {
				throw new ConnectorException("ObjectType : " + objectType + " is not supported.");
			}
		}
	}

	/**
	 * Gets the object of the given type for the given native id, i.e. the
	 * person id. The object returned could be a user or a role, as decided by
	 * the object type given to this method. When the object is not found as an
	 * aggregated person, the proxy user data or the personal data is tried
	 * before giving up.
	 * 
	 * @param objectType
	 *            String representing the type of object being requested. i.e
	 *            "account"
	 * @param identity
	 *            String representing the id of the object on the system. i.e
	 *            the personId a user from Oracle HRMS
	 * @param options
	 *            Map of any options/filters that can be used for getting
	 *            account/group.
     *
     * @return the user of type ResourceObject associated with the specified
	 *         personId
	 * @exception ConnectorException
	 *                Used for any exceptional cases.
	 * @exception ObjectNotFoundException
	 *                Throws Exception when object not found.
     *
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		LoggerUtil.setApplication((getApplication().getName()));
		LoggerUtil.setAppType((getApplication().getType()));
		LoggerUtil.setOperation((LoggerUtil.opGetObject));
		this._currOpType = OracleHRMSExceptionOperationTypes.GET;
		ResourceObject object = null;
		Connection connection = null;
		Schema schema = null;

		try {
			// An empty or null object type defaults to "account". Other types are accepted only
			// with enhanced aggregation.
			if (Util.isNotNullOrEmpty(objectType)) {
				if (useEnhancedAggregation || objectType.equals("account")) {
				} else {
					throw new ConnectorException("ObjectType : " + objectType + " is not supported.");
				}
			} else {
				objectType = "account";
			}

			schema = this.getSchema(objectType);
			// The organisation-data-only flag is re-read from the application on every call.
			this._aggregateMode = getBooleanAttribute("aggregateOnlyOrganisationData");
			connection = getConnection(schema, options);
			initializeProxyUser(connection, false);
			// The lookup is driven by a one-element list that holds just the requested identity.
			List identityList = new ArrayList();
			identityList.add(identity);
			initObjectType(schema);
			object = populateObject(schema, connection, identity, options, identityList, null, false);

		} catch (SQLException e) {

			throw new ConnectorException(e);
		} catch (GeneralException e) {

			throw new ConnectorException(e);
		} catch (ObjectNotFoundException objectnotfoundException) {
			//if enhancedAggregation is enable and proxyuser is present
			if(branoBexUserId != -2 && useEnhancedAggregation) {
				// This fallback chain runs only when the person is not found as an aggregated
				// object: first the proxy user query (needs a proxy user and enhanced
				// aggregation), then the personal data, which is tried regardless of enhanced
				// aggregation.
				object = aggregationQueryForProxyUser(schema, connection, identity, options);
			}
			//if object is not of proxyuser.
			if(object == null){
				//no need to check enhancedAggregation
				object = getPersonalData(schema,connection,identity,options);
				if(object == null){
					if (log.isErrorEnabled()) {
						log.error("ObjectNotFoundException in getObject method for identity "
								+ identity + " Exception : " + objectnotfoundException,objectnotfoundException);
					}
					// This throw happens inside a catch block, so it leaves getObject directly;
					// the later catch (Exception) does not see it, and only the finally block
					// runs.
					throw new ObjectNotFoundException(
							"Person with person ID " + identity + " does not exist on Oracle HRMS server");

				}else {
					// An object found only through the personal data is returned marked as
					// disabled.
					object.put("IIQDisabled", true);
				}
			}
			if(object != null){
				// The work telephone is added only when it is non-empty, whichever fallback
				// produced the object.
				String workTelephone = getWorkTelephoneAttribute(connection, identity);
				if(Util.isNotNullOrEmpty(workTelephone)){
					object.put("WORK_TELEPHONE", workTelephone);
				}
			}
		} catch (Exception exception) {
			// With enhanced aggregation, other failures go to the exception handler instead of
			// being thrown, so the method can return null.
			if(!useEnhancedAggregation)  {
				throw new ConnectorException(exception);
			}else  {
				_exceptionHandlerService.handleException(exception, null, _currOpType);
			}
		} finally {
			closeConnection(connection);
			connection = null;
		}
		return object;
	}
}
