package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * 
 * Class which allows for connecting to/provisioning to/aggregating from SAP HANA sources
 */
public class SAPHANAConnector extends JDBCConnector {
	private static final ConnectorLogger log;
	
	private long _lastEntityName;
	private PreparedStatement _aggregatePreparedStatement;
	private PreparedStatement _rolePreparedStatement;
	private PreparedStatement _rolePreparedStatementWithoutSchema;
	private PreparedStatement _rolePreparedStatementWithSchema;
	private PreparedStatement _privilegePreparedStatement;
	
	private ResourceObject _currentResourceObject;
	private ProvisioningPlan.ObjectOperation currentOperationType;
	private Map<String,Object> _ruleState;
	
	private String _applicationName;
	
	private ObjectType _currObjType;
	private List<String> _columnList;
	
	enum ObjectType {
	    UNKNOWN,
	    ACCOUNT,
	    CATALOG_ROLE,
	    REPOSITORY_ROLE
	}
	
	/**
	 * Internal call to getObject
	 * @param connection The connection to the target.
	 * @param objectType The type of object to retrieve: account, catalog role or repository role.
	 * @param identity The identity of the object to retrieve.
	 * @param options Various options for the get
	 * @param schema Ignored; the schema is looked up from the object type
	 * @return The ResourceObject returned by this request.
	 * @throws ObjectNotFoundException
	 * @throws ConnectorException
	 */
	private ResourceObject getObjectInternal(
			Connection connection,
			String objectType, 
			String identity,
			Map<String, Object> options,
			Schema schema) throws ObjectNotFoundException, ConnectorException {
	
		ResourceObject resObj = null;
		ResultSet result = null;
		
		// The schema argument is always replaced by the lookup for the object type, so callers may
		// pass null.
		schema = getSchema(objectType);
		// Cleared first so that a failed lookup does not leave the column list of an earlier
		// object behind.
		_columnList = null;
		
		// objectType must not be null. Any type other than account or catalog role falls through
		// to the repository role branch.
		try {
			// ACCOUNT
			if (objectType.toString().equalsIgnoreCase(ObjectType.ACCOUNT.toString())){
				// set the objectType in mdc log
				_currObjType = ObjectType.ACCOUNT;
				
				// get the password policy details
				String query = "select property, value from m_password_policy";
				// Only account lookups read the password policy.
				getPasswordPolicyDetails(connection, query);
				
				//prepared statements
				initializePreparedStatements(connection, schema, null, options);
			}
			// CATALOG_ROLE
			else if(objectType.toString().equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())){
				// set the objectType in mdc log
				_currObjType = ObjectType.CATALOG_ROLE;
				
				//prepared statements
				initializePreparedStatements(connection, schema, null, options);
			}
			else {
				// REPOSITORY_ROLE
				// set the objectType in mdc log
				_currObjType = ObjectType.REPOSITORY_ROLE;
				
				//prepared statements
				initializePreparedStatements(connection, schema, null, options);
			}
			
			// set the identity for aggregation
			_aggregatePreparedStatement.setString(1, identity);
			
			// The identity bound at index 1 limits the query to that one object.
			result = executeStatement(_aggregatePreparedStatement, true);
			
			_columnList = getColumnNamesAndLabels(result);
			
			// Each lookup starts with empty rule state.
			_ruleState = new HashMap<String, Object>();
			
			// check if any record is returned for aggregation (true) or else (false)
			if(result.next()){
				//populate all the required parameters
				resObj = buildObject(connection, schema, result);
			}
			else{
				// An empty result means the identity does not exist on the target.
				throw new ObjectNotFoundException("Object not found " + identity + " for Application : " + _applicationName);
			}
		} 
		catch (ObjectNotFoundException e) {
			// Rethrown unwrapped so callers can tell a missing object apart from other failures,
			// which are wrapped below.
			throw e;
		} 
		catch (Exception e) {
			throw new ConnectorException(e);
		}
		finally {
			// All statements are closed after every call, so initializePreparedStatements must
			// prepare them again on each lookup.
			_lastEntityName = 0;
			closeResult(result);
			closeStatement(_aggregatePreparedStatement);
			closeStatement(_rolePreparedStatement);
			closeStatement(_rolePreparedStatementWithSchema);
			closeStatement(_rolePreparedStatementWithoutSchema);
			closeStatement(_privilegePreparedStatement);
		}

		return resObj;
	}

	/**
	 * The logic which is executed when provisioning quick links are run by users.
	 * The class provisions the requested operations.
	 * 
	 * @return The status of the provisioning operations performed by this logic
	 * @throws GeneralException
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
		// The same result instance is attached to every request in the plan, so errors and status
		// from earlier requests stay on it. A null plan returns it empty.
		ProvisioningResult result = new ProvisioningResult();
		if (plan != null) {
			try {
				List<ProvisioningPlan.AbstractRequest> absReqList = plan.getAllRequests();
				if (Util.size(absReqList) > 0) {
					for (ProvisioningPlan.AbstractRequest objectReq : absReqList) {
						String actualError = null;
						try {
							// A failing request records its error and retry hint, then the loop
							// moves on to the next request.
							handleObjectRequest(objectReq);
						} catch (Exception e) {
							log.error(() -> "Exception occured in provision method while handling Object Request for Application " + _applicationName, e);
							actualError = e.getMessage();
							result.addError(actualError);
							shouldRetry(e, null, result);
							objectReq.setResult(result);
							continue;
						}
						
						// check for success only if actual error is null
						if (Util.isNullOrEmpty(actualError)) {
							// set the status to committed
							result.setStatus("committed");
							
							// read back the object only if the operation is not delete
							if(!objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)){
								// read back the object
								String strObjectType = ObjectType.ACCOUNT.toString().toLowerCase();
								// The object is always read back as an account, because only
								// accounts can be provisioned.
								result.setObject(this.getObject(strObjectType, objectReq.getNativeIdentity(), null));
							}
						}
						objectReq.setResult(result);
					}
				}
			}
			catch(Exception e) {
				// Reached only for failures outside the per-request handler, such as in
				// getAllRequests or the read-back. The plan is marked failed and the exception is
				// rethrown.
				log.error(() -> "Exception occured in provision method while handling Object Request for Application " + _applicationName, e);
				result.addError(e.getMessage());
				result.setStatus("failed");
				throw new GeneralException(e);
			} finally {
				// Cleared so that the next plan does not see the object read for this one.
				_currentResourceObject = null;
			}
		}

		return result;
	}

	/**
	 * Handle a particular Object request. This will route the request to the
	 * correct function.
	 * 
	 * @param objectReq
	 * @throws ObjectNotFoundException
	 * @throws Exception
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq)
			throws ObjectNotFoundException, Exception {
		ProvisioningPlan.ObjectOperation objOp = objectReq.getOp();
		String objectType = objectReq.getType();
		String userId = objectReq.getNativeIdentity();
		String userName = null;
		Connection connection = null;
		
		try {
			// A request without a type is treated as an account.
			if (objectType == null)
				objectType = ObjectType.ACCOUNT.toString().toLowerCase();
			
			if (!objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				throw new ConnectorException("Group Provisioning operations are not supported for SAP HANA Connector");
			}

			// set the objectType in mdc log
			_currObjType = ObjectType.ACCOUNT;
			log.debug(() -> "Explicitly setting objectType in mdc log from handleObjectRequest api " + _currObjType.toString());
			// Set before connecting so that every later log line carries the object type.
			LoggerUtil.setObjectType(_currObjType.toString());
			
			Map<String,Object> connectionMap = new HashMap<String,Object>();
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			
			// Get the current username and id
			if (!objOp.equals(ProvisioningPlan.ObjectOperation.Create)){
				// Every operation except Create reads the existing object first, so a missing user
				// fails here. For Create, userName stays null.
				_currentResourceObject = getObjectInternal(connection, objectType, userId, null, null);
				if (_currentResourceObject != null) {
					userName = Util.otos(_currentResourceObject.get("USER_NAME"));
				}
			}
	
			// Effectively final copy, needed because userName is used inside the logging lambdas.
			String userNameToLog = userName;
			
			// Based on the option present in AbstractRequest provision
			// the request
			switch (objOp) {
			case Create:
				log.info(() -> "Request for Create operation for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Create;
				create(objectReq, connection);
				break;
			
			case Modify:
				log.info(() -> "Request for Modify operation for user: " + userNameToLog + " for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Modify;
				modify(objectReq, connection, userName, userId);
				break;
			
			case Disable:
				log.info(() -> "Request for Disable operation for user: " + userNameToLog + " for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Disable;
				disable(objectReq, connection, userName, userId);
				break;
			
			case Enable:
				log.info(() -> "Request for Enable operation for user: " + userNameToLog + " for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Enable;
				enable(objectReq, connection, userName, userId);
				break;
			
			// Delete and Unlock leave currentOperationType at its previous value.
			case Delete:
				log.info(() -> "Request for Delete operation for user: " + userNameToLog + " for application " + _applicationName);
				delete(objectReq, connection, userName, userId);
				break;
			
			case Unlock:
				log.info(() -> "Request for Unlock operation for user: " + userNameToLog + " for application " + _applicationName);
				unlock(objectReq, connection, userName);
				break;
			
			// Any other operation is ignored without an error.
			default:
				break;
			}
		} catch (ObjectNotFoundException e) {
			// A missing object is reported again with a message meant for the requester.
			log.error(() -> "ObjectNotFoundException in handleObjectRequest method for User with ID " + userId + " for Application : " + _applicationName, e);
			throw new ObjectNotFoundException("The request could not be executed as user ID " + userId + 
			" is either inactive, end-dated or does not exist.");
		} catch (Exception e) {
			log.error(() -> "Exception in handleObjectRequest method for Application " + _applicationName, e);
			throw e;
		} finally {
			closeConnection(connection);
		}
	}

	private String getUserIDFromName(Connection connection, String userName) throws ConnectorException{
		PreparedStatement stmt = null;
		ResultSet result = null;
		String userId = null;

		try {
			// Sorting by create_time descending means the newest user wins when several rows share
			// the name.
			stmt = connection.prepareStatement("select user_id from users where user_name = ? order by create_time desc ");
			stmt.setString(1, userName);

			result = executeStatement(stmt, true);

			if (result.next()) {
				userId = result.getString(1);
			} else {
				// This is caught below and wrapped in a ConnectorException like every other
				// failure.
				throw new ObjectNotFoundException("Object " + userName + " not found for Application :" + _applicationName);
			}

		} catch (Exception e) {
			log.error(() -> "Exception in getUserIDFromName method for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
			closeResult(result);
		}
		return userId;
	}
}
