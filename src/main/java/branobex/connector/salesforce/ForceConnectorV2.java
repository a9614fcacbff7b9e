/*
 * Serves a Salesforce connector's iteration, single-object lookup, provisioning, user
 * authentication and connection tests, and every one of these except getDefaultAttributes first
 * runs a shared login step. login stores a session id and server URL in the application's
 * attribute map, so later calls reuse that session. When handleInvalidSessionException finds an
 * INVALID_SESSION_ID marker, it clears both attributes and logs in again. Provisioning sends each
 * request of a plan to a ForceProvisioningHandler and collects per-request failures into one
 * ProvisioningResult.
 */
package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.ForceConnectorExceptionHandler;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.salesforce.APIBeans.LoginRequest;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

public class ForceConnectorV2 extends ForceConnectorFacade
{

	private static final Class<ForceConnectorV2> CLASS = ForceConnectorV2.class;

	private static ConnectorLogger _log = ConnectorLogger.getLogger(CLASS);
	LoginRequest login;
	/**
	 * Authenticator built from the wrapped connector; it opens the application session and also
	 * checks a user's own credentials in authenticate.
	 */
	ForceAuthenticator fap;


	/**
	 * A fresh handler is stored here on every provision call.
	 */
	ForceProvisioningHandler forceProvisioningHandler;

	/**
	 * Only stores the connector and builds the authenticator; nothing is contacted until the first
	 * login.
	 */
	public ForceConnectorV2(ForceConnector connector) {

		this.login = null;
		this.connector = connector;
		fap = new ForceAuthenticator(connector);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(
			final String objectType, final Filter filter,
			final Map<String, Object> options) throws ConnectorException {

		login();
		// Operation and object type go into the logging context, which provision later clears with
		// clearMDCData.
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType(objectType);
		Schema schema = connector.getSchema(objectType);
		// login runs first so that the iterator finds a session already cached on the application.
		return new ForceObjectIterator(connector, schema, filter, options);
	}

	@Override
	public void testConnection() throws ConnectorException {

		// When a session id is already cached, this returns without authenticating again.
		login();
	}

	/**
	 * Authenticates only when no session is cached on the application;
	 * the session id and server URL are stored in the application attributes.
	 */
	private void login() throws ConnectorException {

		Map<String, Object> accessTokenValue = new HashMap<String, Object>();

		try {
			// Only a null sessionId triggers authentication; a stale id stays cached until
			// handleInvalidSessionException removes it.
			if (connector.getApplication().getAttributeValue(
					"sessionId") == null) {

				// The returned map's sessionId and serverUrl entries are copied onto the
				// application attributes.
				accessTokenValue = fap.authenticate();
				connector.getApplication().getAttributes()
				.put("sessionId",
						accessTokenValue.get("sessionId"));
				connector
				.getApplication()
				.getAttributes()
				.put("serverUrl",
						accessTokenValue.get("serverUrl"));
			}

		} catch (Exception e) {
			_log.error(() -> {
				return "Exception while login : ";
			}, e);
			// Any failure, including one thrown by authenticate, goes to the handler with no
			// operation type and the login error message.
			ForceConnectorExceptionHandler.handleException(e, null,
					new Message("error_message_salesforce_unable_to_login").toString());
		}
	}

	@Override
	public void handleInvalidSessionException(Exception e, Object opType,
			String errorMessage) throws ConnectorException {

		String exceptionText = e.toString();
		String exceptionMessage = e.getMessage();
		// check whether it is Invalid session exception or others
		if ((Util.isNotNullOrEmpty(exceptionText) && exceptionText.contains("INVALID_SESSION_ID"))
				|| (Util.isNotNullOrEmpty(exceptionMessage) && exceptionMessage.contains("INVALID_SESSION_ID"))
				|| (e.getCause() != null && e.getCause().toString().contains("INVALID_SESSION_ID"))) {
			_log.debug(() -> {
				return "It is a invalid session, calling login method";
			});
			final String applicationName = connector.getApplication().getName();
			// Both attributes are removed so that the login call below sees a null sessionId and
			// authenticates again; the call that failed is not repeated here.
			connector.getApplication().getAttributes()
			.remove("sessionId");
			connector.getApplication().getAttributes()
			.remove("serverUrl");
			_log.debug(() -> {
				return applicationName
						+ " key is removed from the application object as session expired";
			});
			login();

		} else {
			// opType is cast to ExceptionOperationTypes, so any other type throws
			// ClassCastException.
			ForceConnectorExceptionHandler.handleException(e,
					(ForceConnectorExceptionHandler.ExceptionOperationTypes) opType, errorMessage);
		}

	}

	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException, GeneralException {

		LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
		ProvisioningResult result = null;
		_log.debug(() -> {
			return "Start provisioning for User " + plan.getNativeIdentity();
		});
		login();

		forceProvisioningHandler = new ForceProvisioningHandler(connector);
		try {
			List<ProvisioningPlan.AbstractRequest> objects = plan.getAllRequests();

			for (ProvisioningPlan.AbstractRequest object : objects) {
				try {
					// A failure in one request does not stop the requests that follow it.
					forceProvisioningHandler.handleProvisionRequest(object);
				} catch (Exception e) {
					// result starts null and is created or extended by handleProvisionResult with
					// each failed request.
					result = ForceConnectorExceptionHandler.handleProvisionResult(result, object, e, null);
					_log.debug(() -> {
						return "Retrying" + object.getOp() + "operation";
					});

					// The loop moves on to the next request after this call unless shouldRetry
					// itself throws.
					connector.shouldRetry(e, null, result);

				}
			}
		} catch (Exception e) {
			_log.error(() -> {
				return "EXCEPTION: ";
			}, e);

			// A result object exists here only if an earlier request already failed.
			if (result == null) {
				result = new ProvisioningResult();
			}

			result.addError(e.toString());
			// A ConnectorException is rethrown unchanged, other exceptions with a message are
			// wrapped in a new ConnectorException, and message-less ones are rethrown as they are.
			if (e instanceof ConnectorException) {
				throw e;
			}
			if (e.getMessage() != null) {
				throw new ConnectorException(e.getMessage());
			}
			throw e;

		} finally {
			// The logging context is cleared whether provisioning returns or throws.
			LoggerUtil.clearMDCData();
		}

		// Still null when every request succeeded.
		return result;
	}

	@Override
	public ResourceObject authenticate(String userName, String password)
			throws ConnectorException {

		login();

		// The account is looked up by userName before any password check, so an unknown name fails
		// with ObjectNotFoundException and no credentials are sent.
		ResourceObject user = new ForceAggregationHandler(connector,connector.getSchema("account"),
				null, null, userName).getObject();

		if (user == null) {
			_log.debug(() -> {
				return "Authenticate User is null : " + user;
			});
			throw new ObjectNotFoundException(userName);
		} else {
			// The return value of this credential check is not used.
			fap.authenticate(userName, password);
			_log.debug(() -> {
				return "User Authenticated";
			});
		}
		return user;
	}

	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws ConnectorException {

		login();
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		LoggerUtil.setObjectType(objectType);
		// identity is passed as the key of the single-object lookup.
		return new ForceAggregationHandler(connector,
				connector.getSchema(objectType), null, options, identity)
		.getObject();
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		// The url default is the SOAP login endpoint prefix, held in a StringBuilder but used only
		// as a string.
		StringBuilder defaulturl = new StringBuilder("https://login.salesforce.com/services/Soap/u/");
		config.add(new AttributeDefinition("url", "string", "Salesforce URL", false, defaulturl.toString()));
		config.add(new AttributeDefinition("user", "string", "Username ", true, "user@domain.com"));
		config.add(new AttributeDefinition("password", "string", "Salesforce URL", true, "*"));
		config.add(new AttributeDefinition("isActive", "boolean", "isActive", false, "ActiveUserFlag"));
		config.add(new AttributeDefinition("SearchStringForUser", "string", "SearchStringForUser", false, ""));
		config.add(new AttributeDefinition("SearchStringForProfile", "string", "SearchStringForProfile", false, ""));

		return config;

	}
}
