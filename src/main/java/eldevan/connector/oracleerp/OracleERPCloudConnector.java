/*
 * Adapts the generic connector contract to an Oracle ERP Cloud backend by sending every operation
 * through a single OracleERPCloudService instance. Reads and aggregation call the service
 * directly, choosing the call by objectType. Create, delete, update, password, enable and disable
 * build a fresh OracleERPCloudProvisioner around that service and this connector. Provisioning
 * failures are turned into a Result whose status shouldRetry picks, either Retry or Failed. The
 * service is created lazily from config on first use, or injected through the protected
 * constructor, and close releases it.
 */
package eldevan.connector.oracleerp;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class OracleERPCloudConnector extends AbstractConnector {
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(OracleERPCloudConnector.class);
	Map<String, Object> configMap;
	/**
	 * Shared by every operation and by each provisioner built here; it stays null until
	 * initializeConfigAttr runs, unless the protected constructor supplied it.
	 */
	OracleERPCloudService oracleERPCloudService;

	public OracleERPCloudConnector() {
		super();
	}

	/**
	 * Builds the service only once, so an injected service is never replaced and later calls reuse
	 * the same instance. Each public operation calls this before touching the field.
	 */
	private void initializeConfigAttr() {
		if (oracleERPCloudService == null)
			oracleERPCloudService = new OracleERPCloudService(config);
	}

	/**
	 * Constructs OracleERPCloudConnector with given service
	 * 
	 * @param oracleERPCloudService OracleERPCloudService instance
	 */
	protected OracleERPCloudConnector(OracleERPCloudService oracleERPCloudService) {
		// A null service is rejected at construction, because initializeConfigAttr would not
		// otherwise build one if config were unavailable.
		if (oracleERPCloudService != null) {
			this.oracleERPCloudService = oracleERPCloudService;
		} else {
			throw new IllegalArgumentException(OracleERPCloudService.class.getSimpleName() + " instance can not be null");
		}
	}

	@Override
    public void testConnection() {
		try {
			initializeConfigAttr();
			LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
			// On success nothing is returned; any failure surfaces as an exception.
			oracleERPCloudService.testConnection();
			logger.info(() -> "Test Connection Successful");
		} catch (InvalidConfigurationException | InsufficientPermissionException e) {
			logger.error(() -> "Exception during test connection ", e);
			throw e;
		} catch (Exception e) {
			// Configuration and permission errors were already rethrown unchanged above, so
			// callers can tell them apart; every other failure reaches here and is wrapped in a
			// ConnectorException.
			logger.error(() -> "Exception during test connection ", e);
			throw new ConnectorException(e);
		}
    }

	
	@Override
    public Map<String, Object> read(String id)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		Map<String,Object> resourceObj = null;
		try {
			initializeConfigAttr();
			// "role" and "group" are treated as the same object type. Any other type leaves
			// resourceObj null.
			if ("account".equals(objectType)) {
				resourceObj = oracleERPCloudService.getAccount(id);
			} else if ("role".equals(objectType) || "group".equals(objectType)) {
				resourceObj = oracleERPCloudService.getRole(id);
			}
		} catch (ObjectNotFoundException e) {
			logger.error(() -> "Object ID " + id + " doesn't found.", e);
			throw e;
		} catch (Exception e) {
			logger.error(() -> "Exception in read/getObject ", e);
			throw new ConnectorException(e);
		}

		// Returns null for object types other than account, role or group, rather than throwing.
		return resourceObj;
    }



	@Override
    public Iterator<Map<String, Object>> iterate(Filter filter)
            throws ConnectorException, UnsupportedOperationException {
		Iterator<Map<String, Object>> oracleERPCloudIterator = null;
		try {
			initializeConfigAttr();
			// Only builds the iterator here. The records are fetched as the service's iterator is
			// consumed, after this method has returned.
			if ("account".equals(objectType)) {
				logger.info(() -> "Oracle ERP Cloud account aggregation started");
				oracleERPCloudIterator = oracleERPCloudService.iterateObjects(filter);
			} else if ("role".equals(objectType) || "group".equals(objectType)) {
				logger.info(() -> "Oracle ERP Cloud role aggregation started");
				oracleERPCloudIterator = oracleERPCloudService.iterateGroups(filter);
			} else {
				// This exception is thrown inside the try, so the generic catch below wraps it in
				// a ConnectorException instead of letting it propagate as thrown.
				throw new UnsupportedOperationException("Oracle ERP Cloud Connector doesn't support aggregation for object type'" + objectType + "'");
			}
		} catch (InvalidConfigurationException | InsufficientPermissionException e) {
			logger.error(() -> "Exception during aggregation ", e);
			throw e;
		} catch (Exception e) {
			logger.error(() -> "Exception during aggregation ", e);
			throw new ConnectorException(e);
		}
		
		return oracleERPCloudIterator;
    }

	@Override
    public Result create(String nativeIdentifier, List<Item> items) {
        LoggerUtil.setOperation(LoggerUtil.opCreate);
        // Starts as Committed and is replaced by the provisioner's Result. If the provisioner
        // throws, this initial object receives the Retry or Failed status.
        Result result = new Result(Result.Status.Committed);
        try {
			initializeConfigAttr();
        	OracleERPCloudProvisioner oracleERPCloudProvisioner = new OracleERPCloudProvisioner(oracleERPCloudService,this,config);
			// Only accounts are provisioned; for any other objectType the Committed result is
			// returned unchanged.
			if ("account".equals(objectType)) {
				result = oracleERPCloudProvisioner.createUser(nativeIdentifier, items);
			}
        } catch (Exception e) {
			logger.error(() -> "Failed to create a user, Error: ", e);
			String exceptionMessage = e.getMessage();
			// Both branches attach the exception to the result; only the status differs.
			if (shouldRetry(e,exceptionMessage)) {
				logger.warn(() -> "Retrying for Exception: ", e);
				result.setStatus(Result.Status.Retry);
				result.add(e);
			} else {
				result.setStatus(Result.Status.Failed);
				result.add(e);
			}
		}
        
		return result;
    }


	@Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) {
        logger.debug(() -> "Delete request received for user : " +nativeIdentifier);
		LoggerUtil.setOperation(LoggerUtil.opDelete);
    	Result result = new Result(Result.Status.Committed);
        try {
			initializeConfigAttr();
			OracleERPCloudProvisioner provisioner = new OracleERPCloudProvisioner(oracleERPCloudService,this,config);
			// Unlike create, deleteUser is called for every objectType.
			result = provisioner.deleteUser(nativeIdentifier, options);
        } catch (Exception e) {
			String exceptionMessage = e.getMessage();
			// On Retry the exception is logged but not added to the result; only the Failed branch
			// attaches it.
			if (shouldRetry(e,exceptionMessage)) {
				logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For user : " + nativeIdentifier);
				result.setStatus(Result.Status.Retry);
			} else {
				logger.error(() -> "Exception while delete account for user: " + nativeIdentifier, e);
				result.setStatus(Result.Status.Failed);
				result.add(e);
			}
		}
        return result;
    }



	@Override
    public Result update(String id, List<Item> items) {
        logger.info(() -> "Update request received for user : "+id);
        Result result  = new Result(Result.Status.Committed);
        // Called outside the try, so a failure while building the service propagates to the caller
        // instead of becoming a Failed result. setPassword, enable and disable follow the same
        // order.
        initializeConfigAttr();
        try {
        	OracleERPCloudProvisioner provisioner = new OracleERPCloudProvisioner(oracleERPCloudService,this,config);
			result = provisioner.updateUser(id, items);
        } catch (Exception e) {
			String exceptionMessage = e.getMessage();
			if (shouldRetry(e,exceptionMessage)) {
				logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
				result.setStatus(Result.Status.Retry);
			} else {
				logger.error(() -> "Exception while Update account for userName : " + id, e);
				result.setStatus(Result.Status.Failed);
				// Replaces the result's messages with just the exception text, where create and
				// delete attach the exception itself.
				result.setMessages(Arrays.asList(exceptionMessage));
			}
		}
        return result;	
    }

	@Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
        logger.info(() -> "SetPassword request received for user : "+ id);
        Result result  = new Result(Result.Status.Committed);
        initializeConfigAttr();
		try {
			OracleERPCloudProvisioner provisioner = new OracleERPCloudProvisioner(oracleERPCloudService,this,config);
			// Expresses the password change as a one-item update, a Set of the "Password"
			// attribute, so it goes through the same updateUser path as an ordinary update.
			// currentPassword, expiration and options are not passed on.
			List<Item> items = new ArrayList<Item>();
			Item item = new Item();
			item.setName("Password");
			item.setOperation(Item.Operation.Set);
			item.setValue(newPassword);
			items.add(item);
			result = provisioner.updateUser(id, items);
			logger.info(() -> "Password changed successfully for user " + id);
		} catch (Exception e) {
			String exceptionMessage = e.getMessage();
			if (shouldRetry(e,exceptionMessage)) {
				logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
				result.setStatus(Result.Status.Retry);
			} else {
				logger.error(() -> "Exception while setting password for user : " + id, e);
				result.setStatus(Result.Status.Failed);
				result.setMessages(Arrays.asList(exceptionMessage));
			}
		}
        return result;
    }

	/**
	 * Enables the given account Id.
	 *
	 * @param id The ID of the account to enable.
	 */
	@Override
    public Result enable(String id, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		logger.info(() -> "Enable request received for user : " + id);
        Result result  = new Result(Result.Status.Committed);
        initializeConfigAttr();
		try {
			OracleERPCloudProvisioner provisioner = new OracleERPCloudProvisioner(oracleERPCloudService,this,config);
			// Uses the three-argument updateUser overload, passing the options map and the
			// "enable" action instead of a list of items.
			result = provisioner.updateUser(id, options, "enable");
			logger.info(() ->"Successfully Enabled user " + id);
		} catch (Exception e) {
			String exceptionMessage = e.getMessage();
			if (shouldRetry(e,exceptionMessage)) {
				logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
				result.setStatus(Result.Status.Retry);
			} else {
				logger.error(() -> "Exception while enabling user : " + id, e);
				result.setStatus(Result.Status.Failed);
				result.setMessages(Arrays.asList(exceptionMessage));
			}
		}
        return result;
    }


	/**
	 * Disables the given account Id.
	 *
	 * @param id The ID of the account to disable.
	 */
	@Override
    public Result disable(String id, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		logger.info(()-> "Disable request received for user : " + id);
        Result result  = new Result(Result.Status.Committed);
        initializeConfigAttr();
		try {
			OracleERPCloudProvisioner provisioner = new OracleERPCloudProvisioner(oracleERPCloudService,this,config);
			// Same overload as enable, with the "disable" action.
			result = provisioner.updateUser(id, options, "disable");
			logger.info(() ->"Successfully disabled user " + id);
		} catch (Exception e) {
			String exceptionMessage = e.getMessage();
			if (shouldRetry(e,exceptionMessage)) {
				logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
				result.setStatus(Result.Status.Retry);
			} else {
				logger.error(() -> "Exception while disabling user : " + id, e);
				result.setStatus(Result.Status.Failed);
				result.setMessages(Arrays.asList(exceptionMessage));
			}
		}
        return result;
	}


	@Override
	public void close() {
		// The null check lets close run safely when no operation ever built the service, for
		// example right after the no-argument constructor.
		if (oracleERPCloudService != null) {
			oracleERPCloudService.cleanup();
		}
	}

}
