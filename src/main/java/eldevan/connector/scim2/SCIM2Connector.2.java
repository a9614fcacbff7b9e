package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.rest.RestApi;
import eldevan.tools.Message;
import branobex.scim.common.ServiceProviderConfig;

@SuppressWarnings(value = {"unchecked"})
public class SCIM2Connector extends AbstractConnector {

	private static final ConnectorLogger log;
	private Map<String, String> _dateByObjectType;
	private boolean isInTestConnection;
	private boolean retriedOperation;
	private boolean _isDelta;
	private int connectionTimeout;
	ServiceProviderConfig spg;

	public SCIM2Connector() {
		_dateByObjectType = new HashMap<String, String>();
		isInTestConnection = false;
		retriedOperation = false;
		_isDelta = false;
		connectionTimeout = 1;
		spg = null;
	}

	@Override
	public List<String> getSupportedObjectTypes() {
		List<String> types = super.getSupportedObjectTypes();
		types.add("group");
		return types;
	}

	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		List<Feature> features = super.getSupportedFeatures(objectType);
		features.add(Feature.CREATE);
		features.add(Feature.UPDATE);
		features.add(Feature.DELETE);
		features.add(Feature.ENABLE);
		features.add(Feature.SET_PASSWORD);
		features.add(Feature.DISCOVER_SCHEMA);
		return features;
	}

	public void testConnection() throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		isInTestConnection = true;
		performTestConnection();
	}

	private void performTestConnection() {
		RestApi restService = null;
		try {
			log.debug(() -> {
				return "Test connection started.";
			});
			restService = getRestService();
			String baseUrl = restService.buildWsapiUrl();
			// Only the success or failure of this GET matters; its response body is never read.
			String refObject = buildRefString(baseUrl + "/" + "ResourceTypes", null);
			log.debug(() -> {
				return "Test Connection operation URL:" + refObject;
			});
			restService.doRawGet(refObject);
			log.debug(() -> {
				return "Test connection succeeded.";
			});
		} catch (Exception e) {
			processTestConnectionException(e);
		} finally {
			// Runs on success and failure alike, so the REST service is released and logging
			// context cleared even when an exception is thrown.
			this.release(restService);
			LoggerUtil.clearMDCData();
		}
	}
	
	private void processTestConnectionException(Exception exception) {

		// Append raw message to generic message
		String msg = new Message(Message.Type.Error, "err_scim_test_connection_failed").toString();
		String authType = getString("authType");
		
		if (authType.equalsIgnoreCase("OAuth2Login") && exception.getCause() != null){
			
			String message = exception.getCause().getMessage();
			
			// The retry is attempted for a 401 in the cause's message or whenever shouldRetry
			// accepts the exception.
			if ((!Util.isNothing(message) && message.toUpperCase().contains("401 UNAUTHORIZED")) || shouldRetry(exception,
					message)) {
				// The flag is set before retrying, so if the retried test fails again it reaches
				// the error path and throws instead of retrying without end.
				if (!retriedOperation) {
					retriedOperation = true;
					regenerateAccessToken(exception);
					// The retried test either succeeds or throws its own exception, so this return
					// skips the error reporting for the first failure.
					this.testConnection();
					return;
				}
			}
			
			
			log.error(()-> {return"Test Connection Exception: ";}, exception);
			
			throw new ConnectorException(msg + exception.getMessage(), exception);
		} else {
			
			log.error(()-> {return"Test Connection Exception: ";}, exception);
			
			if (exception.getCause() != null) {
				String error = exception.getCause().getMessage();
				if (Util.isNotNullOrEmpty(error)) {
					// The cause's message is matched by substring in the order 404, 401, 403, so a
					// message containing several codes gets the first matching hint.
					if (error.contains("404")) {
						String errMsg = new Message(Message.Type.Error, "err_scim_msg_incorrect_base_url").toString();
						throw new ConnectorException(
								msg + " : " + exception.getCause() + " : " + errMsg, exception);
					} else if (error.contains("401")) {

						// A 401 is reported as bad credentials for Basic auth and as a bad OAuth2
						// token for every other auth type.
						if (authType.equalsIgnoreCase("Basic")) {
							String errMsg = new Message(Message.Type.Error, "err_scim_msg_incorrect_usernameOrPassword")
									.toString();
							throw new ConnectorException(
									msg + " : " + exception.getCause() + " : " + errMsg, exception);
						} else {
							String errMsg = new Message(Message.Type.Error, "err_scim_msg_incorrect_oauth2token")
									.toString();
							throw new ConnectorException(
									msg + " : " + exception.getCause() + " : " + errMsg, exception);
						}
					} else if (error.contains("403")) {
						String errMsg = new Message(Message.Type.Error, "err_scim_msg_error_403").toString();
						throw new ConnectorException(
								msg + " : " + exception.getCause() + " : " + errMsg, exception);
					} else {
						throw new ConnectorException(msg + " : " + exception.getCause(), exception);
					}
				} else {
					throw new ConnectorException(msg + " : " + exception.getCause(), exception);
				}
			} else {
				throw new ConnectorException(msg + " : " + exception.getMessage(), exception);
			}

		}
	}

	// The health check reuses the test-connection probe; failures surface as ConnectorException
	// and the arguments are returned unchanged.
	public Map doHealthCheck(Map<String, Object> args) {
		performTestConnection();
		return args;
	}

	public Result delete(String id, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

		LoggerUtil.setOperation(LoggerUtil.opDelete);
		LoggerUtil.setNativeIdentity(id);

		RestApi restService = null;
		Result result = new Result();

		try {
			restService = getRestService();
			String baseUrl = restService.buildWsapiUrl();
			String userName = baseUrl + "/" + mapObjectTypeToSCIMEndpoint();
			String refObject = buildRefString(userName, id);
			log.debug(() -> {
				return "Delete operation URL:" + refObject;
			});

			restService.doRawDelete(refObject);
			log.debug(() -> {
				return "Object deleted with ID:" + id;
			});

			result = new Result(Result.Status.Committed);
		} catch (Exception exception) {
			// On a retryable error, a new access token is obtained and the whole delete is issued
			// again.
			if (isValidForRetry(exception)) {
				log.debug(() -> {
					return "Retrying delete operation ";
				});
				regenerateAccessToken(exception);
				this.delete(id, options);
			} else {

				String errMsg = getErrorMessage(exception);

				// A 404 on delete is raised as ObjectNotFoundException rather than returned as a
				// failed Result.
				if (Util.isNotNullOrEmpty(errMsg) && errMsg.contains("404")) {
					throw new ObjectNotFoundException(id);
				}

				log.error(() -> {
					return "Error while deleting user" + id;
				}, exception);
				result = new Result(Result.Status.Failed);
				result.add(exception);
			}

		} finally {
			LoggerUtil.clearMDCData();
			release(restService);
		}
		return result;
	}
	
	public Result create(String id, List<Item> items) {

		LoggerUtil.setOperation(LoggerUtil.opCreate);
		LoggerUtil.setNativeIdentity(id);

		// Create and update share one path; the boolean selects create.
		Result result = createOrUpdate(id, items, true);

		LoggerUtil.clearMDCData();

		return result;
	}

	public Result update(String id, List<Item> items) {
		LoggerUtil.setOperation(LoggerUtil.opModify);
		LoggerUtil.setNativeIdentity(id);

		Result result = createOrUpdate(id, items, false);
		LoggerUtil.clearMDCData();
		return result;
	}

}
