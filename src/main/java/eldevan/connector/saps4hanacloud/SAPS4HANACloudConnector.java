/*
 * Adapts the framework's connector calls to an SAP S/4HANA Cloud service object, which does all
 * the remote work. testConnection, read, iterate, update, enable and disable first copy the
 * inherited config into that service and then delegate to it. read and iterate choose a service
 * method from the inherited objectType and accept only accounts and groups. Failures in
 * testConnection, read and iterate go to an exception-handler service, while update, enable and
 * disable turn them into a failed Result. create, delete and setPassword always throw through one
 * helper.
 */
package eldevan.connector.saps4hanacloud;

import connector.common.Util;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.saps4hanacloud.service.ISAPS4HANACloudExceptionHandlerService;
import eldevan.connector.saps4hanacloud.service.SAPS4HANACloudService;
import eldevan.connector.saps4hanacloud.serviceimpl.SAPS4HANACloudExceptionHandlerServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAPS4HANACloudConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(SAPS4HANACloudConnector.class);
	/**
	 * Translates exceptions caught in testConnection, read and iterate, and is handed to the
	 * service before update, enable and disable.
	 */
	private ISAPS4HANACloudExceptionHandlerService sapS4HanaExceptionHandlerService;
	/**
	 * Holds the config copied in by initializeConfigAttr and performs every remote lookup and
	 * change.
	 */
	private SAPS4HANACloudService sapS4HANACloudConnectorService;


	/**
	 * Constructor.
	 */
	public SAPS4HANACloudConnector() {		
		super();
		// Default collaborators; the setters below can replace either one after construction.
		sapS4HanaExceptionHandlerService = new SAPS4HANACloudExceptionHandlerServiceImpl();		
		sapS4HANACloudConnectorService = new SAPS4HANACloudService();		
	}	

	/**
	 * @return SAPS4HANACloudExceptionHandlerServiceImpl
	 */
	public ISAPS4HANACloudExceptionHandlerService getSapS4HanaExceptionHandlerService() {
		return sapS4HanaExceptionHandlerService;
	}

	/**
	 * @param sapS4HanaExceptionHandlerService
	 */
	public void setSapS4HanaExceptionHandlerService(ISAPS4HANACloudExceptionHandlerService sapS4HanaExceptionHandlerService) {
		this.sapS4HanaExceptionHandlerService = sapS4HanaExceptionHandlerService;
	}

	/**
	 * @return SAPS4HANACloudService
	 */
	public SAPS4HANACloudService getSapS4HANACloudConnectorService() {
		return sapS4HANACloudConnectorService;
	}

	/**
	 * @param sapS4HANACloudConnectorService
	 */
	public void setSapS4HANACloudConnectorService(SAPS4HANACloudService sapS4HANACloudConnectorService) {
		this.sapS4HANACloudConnectorService = sapS4HANACloudConnectorService;
	}

	/**
	 * Service method to initialize config reference
	 */
	protected void initializeConfigAttr() {			
		// Runs at the start of each delegating operation, so the service always uses the
		// connector's config reference as it stands at that call.
		this.sapS4HANACloudConnectorService.setConfig(super.config);			
	}

	/**
	 * Test the connection to the system being managed.
	 *
	 * @throws ConnectorException
	 */
	@Override
	public void testConnection() throws ConnectorException {	
		try 
		{			
			// Config must reach the service before its testConnection runs.
			initializeConfigAttr();
			log.debug("Checking server health."); 			
			this.sapS4HANACloudConnectorService.testConnection();			
			log.debug("Test connection succeeded."); 
		}
		catch (Exception ex) {
			log.error("Error while processing test connection endpoint.", ex);
			// Any exception, including one from copying the config, is passed on with no object id
			// and the TESTCONNECTION type; whether it is rethrown depends on the handler.
			this.sapS4HanaExceptionHandlerService.handleException(ex, null, ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);			
		}	
	}

	/**
	 * Read the object specified by id.
	 *
	 * @return A Map representing the object.
	 */
	@Override
	public Map<String, Object> read(String id) throws ConnectorException,
	ObjectNotFoundException, UnsupportedOperationException {
		// Stays null and is returned as null if the handler deals with an exception without
		// throwing.
		Map<String, Object> resorceObj = null;
		try {	
			initializeConfigAttr();
			// A null or empty id is rejected before any service call; the IllegalArgumentException
			// is then caught below and reported as a READ failure.
			if (Util.isNullOrEmpty(id)) {
				throw new IllegalArgumentException(
						"nativeIdentitifier is required");
			}
			if (AbstractConnector.OBJECT_TYPE_ACCOUNT.equals(objectType)) {
				resorceObj = this.sapS4HANACloudConnectorService.getAccount(id);
			} else if (AbstractConnector.OBJECT_TYPE_GROUP.equals(objectType)) {
				resorceObj = this.sapS4HANACloudConnectorService.getGroup(id);
			} else {
				throw new UnsupportedOperationException(
						"S/4HANA Cloud Connector doesn't support read operation for object type'"
						+ objectType + "'");
			}
		} catch (ObjectNotFoundException oe) {
			// This catch must come before the general one, so a not-found result is logged and
			// rethrown unchanged instead of going through the handler.
			log.error(
					"Object ID " + id + " doesn't found.",
					oe);
			throw oe;
		} catch (Exception e) {
			// Unsupported object types and all other failures reach the handler with the READ
			// type.
			this.sapS4HanaExceptionHandlerService.handleException(e, null, ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.READ);
		}

		return resorceObj;
	}

	/**
	 * Return an iterator to iterate through objects.
	 *
	 * @param filter
	 *            - Filter for account objects.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException {
		Iterator<Map<String, Object>> sapAuthUserIterator = null;
		log.warn(objectType + " aggregation started.");
		try {
			initializeConfigAttr();
			if (AbstractConnector.OBJECT_TYPE_ACCOUNT.equals(objectType)) {
				// Only account aggregation uses the filter; groups are listed by iterateGroups,
				// which takes no filter.
				sapAuthUserIterator = this.sapS4HANACloudConnectorService
						.iterateObjects(filter);
			} else if (AbstractConnector.OBJECT_TYPE_GROUP.equals(objectType)) {
				sapAuthUserIterator = this.sapS4HANACloudConnectorService
						.iterateGroups();
			} else {
				throw new UnsupportedOperationException(
						"S/4HANA Cloud Connector doesn't support aggregation for object type'"
						+ objectType + "'");
			}

		} catch (Exception ex) {
			// If the handler returns without throwing, the caller receives a null iterator.
			this.sapS4HanaExceptionHandlerService.handleException(ex, null, ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.ITERATE);
		}
		return sapAuthUserIterator;
	}
	/**
	 * Create is not supported; always throws InvalidRequestException.
	 */
	@Override
	public Result create(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectAlreadyExistsException {
		Result result = new Result(Result.Status.Failed);		
		// The argument is a message key, and the helper always throws, so the Failed result is
		// never returned.
		throwExceptionForUnsupportedOperations("s4hanacloud_create_not_supported_error");		
		return result;
	}
	

	/**
	 * Delete is not supported; always throws InvalidRequestException.
	 */
	@Override
	public Result delete(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Failed);		
		// Same unsupported path as create, with its own message key.
		throwExceptionForUnsupportedOperations("s4hanacloud_delete_not_supported_error");
		return result;
	}

	/**
	 * Update the object with the given id to match the given attributes.
	 *
	 * @param nativeIdentifier
	 *            - ID of the object to update.
	 * @param items
	 *            - List of Item objects containing updated
	 *            attribute information.
	 * @return Result
	 */
	@Override
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {
		// The handler reaches the service before the config does here, while enable reverses that
		// order; both must happen before the service call.
		this.sapS4HANACloudConnectorService.setSapS4HanaExceptionHandlerService(sapS4HanaExceptionHandlerService);
		initializeConfigAttr();
		// Placeholder only; on success it is replaced by the service's own Result.
		Result result = new Result(Result.Status.Committed);
		try {
			result = this.sapS4HANACloudConnectorService.update(nativeIdentifier, items);
		} catch(Exception e) {
			log.error(
					"Exception occurred while adding/removing role of a user " + nativeIdentifier,
					e);
			// e.toString() records the exception class as well as its message, unlike enable and
			// disable, which record only getMessage().
			result.fail(e.toString());
			result.setStatus(Result.Status.Failed);
		}
		return result;
	}

	/**
	 * Enable the object with the given native identifier.
	 *
	 * @return Result
	 */
	@Override
	public Result enable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		initializeConfigAttr();
		this.sapS4HANACloudConnectorService.setSapS4HanaExceptionHandlerService(sapS4HanaExceptionHandlerService);
		// Same placeholder pattern as update: the service's Result replaces it on success.
		Result result = new Result(Result.Status.Committed);
		try {
			result = this.sapS4HANACloudConnectorService.enable(nativeIdentifier, options);
		} catch(Exception e) {
			log.error(
					"Exception occurred while enabling the user " + nativeIdentifier,
					e);
			// getMessage() may be null, so the failure entry can carry no text.
			result.fail(e.getMessage());
			result.setStatus(Result.Status.Failed);
		}
		return result;
	}


	/**
	 * Disable the object with the given native identifier.
	 *
	 * @return Result
	 */
	@Override
	public Result disable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {		
		this.sapS4HANACloudConnectorService.setSapS4HanaExceptionHandlerService(sapS4HanaExceptionHandlerService);
		initializeConfigAttr();
		Result result = new Result(Result.Status.Committed);
		try {			
			// Exceptions thrown by the service become a Failed result here rather than propagating
			// to the caller.
			result = this.sapS4HANACloudConnectorService.disable(nativeIdentifier, options);
		} catch(Exception e) {
			log.error(
					"Exception occurred while disabling the user " + nativeIdentifier,
					e);
			result.fail(e.getMessage());
			result.setStatus(Result.Status.Failed);			
		}
		return result;
	}


	/**
	 * Password change is not supported; always throws InvalidRequestException.
	 *
	 * @return Result
	 */
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword,
			String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException,
			ObjectNotFoundException {

		Result result = new Result(Result.Status.Failed);
		// Same unsupported path as create and delete.
		throwExceptionForUnsupportedOperations("s4hanacloud_change_password_not_supported_error");
		return result;
	}
	
	/**
	 * Method for throwing InvalidRequestException for create, delete and setPassword
	 */
	public void throwExceptionForUnsupportedOperations(String operation) {
		// Only the message key is given; the other two constructor arguments are null. Because
		// this is unchecked, callers need no throws clause.
		throw new InvalidRequestException(operation, null, null);
	}

	/**
	 * Cleans up the resources held by the service.
	 */
	@Override
	public void close() {
		// Cleanup is delegated without copying the config first, so it uses whatever config the
		// service already holds.
		this.sapS4HANACloudConnectorService.cleanup();
	}
}
