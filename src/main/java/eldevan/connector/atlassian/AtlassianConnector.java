/*
 * Connects a generic connector framework to an Atlassian site. Each public operation runs init
 * before its remote work, which copies the connector settings into the shared
 * AtlassianConfigurations object and replaces missing or invalid numeric settings with defaults.
 * Read, iterate and create dispatch on the object type to AtlassianAccounts, AtlassianGroups or
 * AtlassianIterator, passing the configurations, the schema for the type and, where needed, the
 * ProjectRole schema. Test connection and delete build endpoints and run them through an
 * AtlassianUtil that is closed afterwards. Create and delete report failures in a Result instead
 * of throwing them.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

public class AtlassianConnector extends AbstractConnector {
	/**
	 * The logger.
	 */
	private static final ConnectorLogger logger;

	static {
		logger = ConnectorLogger.getLogger(AtlassianConnector.class);
	}

	/**
	 * The Configuration object used by this connection.
	 */
	AtlassianConfigurations configurations;

	/**
	 * AtlassianConnector constructor
	 */
	public AtlassianConnector() {
		super();
		// A single configurations object is kept for the connector's lifetime, and init overwrites
		// its fields on every operation.
		configurations = new AtlassianConfigurations();
	}

	/**
	 * Method to read the connector settings into the configurations object
	 */
	private void init() {
		// Each required setting is checked and trimmed. An empty one is handed to
		// exceptionBucketing with a message naming it, and its configuration value is not set.
		if (Util.isNotNullOrEmpty(getRequiredString("siteURL")))
			configurations.setBaseURL(getRequiredString("siteURL").trim());
		else
			AtlassianExceptionHandler.exceptionBucketing(new Exception("Site Url is empty."));

		if (Util.isNotNullOrEmpty(getRequiredString("emailAddress")))
			configurations.setUsername(getRequiredString("emailAddress").trim());
		else
			AtlassianExceptionHandler.exceptionBucketing(new Exception("Email Address is empty."));

		if (Util.isNotNullOrEmpty(getRequiredString("apiToken")))
			configurations.setPassword(getRequiredString("apiToken").trim());
		else
			AtlassianExceptionHandler.exceptionBucketing(new Exception("API token is empty."));

		// Any version that parses below 2 falls back to "2"; otherwise the trimmed text is stored.
		// For example, "3" stays "3" while "1" becomes "2".
		final int apiVersion = Util.otoi(getString("apiVersion"));
		if (apiVersion < 2) {
			configurations.setApiVersion("2");
			logger.info(()->{return "Setting default API version.";});
		}
		else
			configurations.setApiVersion(getString("apiVersion").trim());
		logger.info(()->{return "API version : " + configurations.getApiVersion();});

		int timeout = Util.otoi(getString("connectionTimeout"));

		// Only a value that parses to exactly zero is replaced by 1. Any other value, including a
		// negative one, passes through unchanged to getSSLOptions.
		if (timeout == 0) {
			timeout = 1;
			logger.info(()->{return "Setting default timeout : 1";});
		}

		// Create SSL options 
		configurations.setSslOptions(AtlassianUtil.getSSLOptions(getString("allowAllHosts"), getString("trustAllCerts"), timeout));

		// Set the page size.
		int pageLimit = 50;
		final String pgSize = getString("pageSize");
		logger.debug(()->{return "Page size is " + pgSize;});
		// An empty setting keeps the default of 50. A given value is parsed and anything at or
		// below zero is reset, so "0" gives 50 and "200" gives 200.
		if (Util.isNotNullOrEmpty(pgSize)) {
			pageLimit = Util.otoi(pgSize);
			// If the limit is <= 0, default it to 50
			if (pageLimit <= 0) {
				logger.warn(()->{return "Invalid page size encountered. Defaulting to 50";});
				pageLimit = 50;
			}
		}
		configurations.setPageSize(pageLimit);

		int threadCount = Util.otoi(getString("threadCount"));
		// A thread count of zero or less falls back to 8.
		if (threadCount <= 0) {
			threadCount = 8;
			logger.info(()->{return "Setting thread count to default value : 8";});	
		}
		configurations.setThreadCount(threadCount);

		// Time to wait before reading account in milliseconds
		int accSyncDelay = Util.otoi(getString("accountSyncDelayAfterCreate"));
		// Values below 1 become 5. The value is then multiplied by 1000, so the setting is read in
		// seconds and 5 is stored as 5000.
		if(accSyncDelay<1){
			accSyncDelay = 5;
			logger.info(()->{return "Setting accountSyncDelayAfterCreate to default : 5";});
		}
		accSyncDelay = accSyncDelay * 1000;

		//Configure synchronization delay 
		configurations.setAccSyncDelay(accSyncDelay);

	}

	/**
	 * Method to execute test connection endpoint
	 */
	@Override
	public void testConnection() throws ConnectorException {
		// init must run first so the endpoint is built from the current site URL, credentials and
		// SSL options.
		init();
		EndpointConfig testConEp = null;
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		try {
			testConEp = AtlassianEndpointUtil.getEndpoint("Test Connection", configurations, null, null);
			atlassianUtil.executeEndpoint(testConEp);
		} catch (final Exception e) {
			logger.error(()->{
				return (new StringBuilder("Exception while test connection : ").append(e.toString())).toString();
			});
			// Any failure, whether in building or in executing the endpoint, is logged and then
			// passed to exceptionBucketing. The finally block closes the helper on both paths.
			AtlassianExceptionHandler.exceptionBucketing(e);
		} finally {
			atlassianUtil.close();
		}
	}

	/**
	 * Method to read object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> read(final String id)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		Map<String, Object> objectRO = null;
		final String objectType = getObjectType();
		init();
		try {
			logger.debug(()->{
				return (new StringBuilder("Performing getObject for : ")).append(id)
					.append(" : object type :").append(objectType).toString();
			});
			// Group and account types are matched ignoring case. Any other type throws a
			// ConnectorException, which the generic catch below receives.
			if ("group".equalsIgnoreCase(objectType)) {
				AtlassianGroups atlassianGroups = new AtlassianGroups();
				// The id is trimmed before the lookup, so surrounding whitespace does not reach
				// the request.
				objectRO = atlassianGroups.getGroup(configurations, config.getSchema(objectType), id.trim());
				// An empty group lookup becomes ObjectNotFoundException, which passes the exception
				// handling below unchanged.
				if (Util.isEmpty(objectRO)) {
					logger.error(()->{
						return (new StringBuilder("No group found : ")).append(id).toString();
					});
					throw new ObjectNotFoundException(id);
				}
			} else if ("account".equalsIgnoreCase(objectType)) {
				final Schema accountSchema = config.getSchema("account");
				final Schema projectRoleSchema = config.getSchema("ProjectRole");
				boolean aggregateInactiveUsers = getBoolean("aggregateInactiveUsers");
				// Account reads also receive the ProjectRole schema and the aggregateInactiveUsers
				// flag. The raw map is then passed through updateRo with the account schema before
				// it is returned.
				objectRO = new AtlassianAccounts().getAccount(id, configurations, accountSchema, projectRoleSchema, aggregateInactiveUsers);
				objectRO = AtlassianUtil.updateRo(objectRO, objectType, accountSchema);
			} else {
				throw new ConnectorException((new StringBuilder("Unsupported object type : ")).append(objectType).toString());
			}
		} catch (final ObjectNotFoundException e) {
			throw e;
		}catch (final Exception e) {
			// Every other failure in read, including the unsupported-type case, is handed to the
			// same exception handling.
			AtlassianExceptionHandler.exceptionBucketing(e);
		}
		return objectRO;
	}


	/**
	 * Method to iterate objects
	 */
	@SuppressWarnings("unchecked") 
	@Override
	public Iterator<Map<String, Object>> iterate(final Filter filter) throws ConnectorException, UnsupportedOperationException {
		init();
		final String objectType = getObjectType();
		Iterator<Map<String, Object>> iteratorResult;
		// These settings are read once here and handed to the iterator, which receives everything
		// it uses at construction.
		final Boolean aggregateInactiveUsers = getBoolean("aggregateInactiveUsers");
		final String accountFilterString = getString("accountFilterQuery");
		Schema objectSchema = null, projectRoleSchema = null;
		// Only account iteration gets a ProjectRole schema. A type other than the three named
		// leaves both schemas null, and the iterator is still built.
		if ("account".equalsIgnoreCase(objectType)) {
			objectSchema=config.getSchema("account");
			projectRoleSchema=config.getSchema("ProjectRole");
		} else if ("group".equalsIgnoreCase(objectType)) {
			objectSchema=config.getSchema("group");
		} else if ("ProjectRole".equalsIgnoreCase(objectType)) {
			objectSchema=config.getSchema("ProjectRole");
		}
		iteratorResult =  new AtlassianIterator(objectType, aggregateInactiveUsers, accountFilterString, configurations, objectSchema, projectRoleSchema);
		return iteratorResult;
	}

	/**
	 * Method to create object
	 */
	@Override
	public Result create(final String id, final List<Item> items)throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {
		init();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		final String objectType = getObjectType();
		try {
			// An empty item list returns the Committed result without contacting the site.
			if (Util.isEmpty(items)) {
				return result;
			} else {
				logger.debug(()->{
					return (new StringBuilder("Create operation for : ")).append(id)
						.append(" : object type :").append(objectType).toString();
				});
				final Schema schema = config.getSchema(objectType);
				// Types are matched case-sensitively here, unlike in read. An account create
				// returns whatever Result createAccount builds, which replaces the Committed one.
				if (objectType.equals("account")) {
					final Schema projectRoleSchema = config.getSchema("ProjectRole");
					AtlassianAccounts atlassianAccounts = new AtlassianAccounts();
					result = atlassianAccounts.createAccount(id, items, objectType, schema, configurations, projectRoleSchema);
				} else if (objectType.equals("group")) {
					final AtlassianGroups atlassianGroups = new AtlassianGroups();
					atlassianGroups.createGroup(items, objectType, schema, configurations);
					String name = "";
					// When several items are called "name", the value of the last one is used.
					for(final Item item : items){
						final String itemName = item.getName();
						if(itemName.equals("name")){
							name = Util.otos(item.getValue());
						}
					}
					// Read the created group back to return its details
					if (Util.isNotNullOrEmpty(name)) {
						Map<String, Object> getGroupObject = atlassianGroups.getGroup(configurations, config.getSchema(objectType), name);
						result.setObject(getGroupObject);
					}
				}
			}
		} catch (final Exception e) {
			// Any exception, including one from createGroup or from the read-back, is recorded on
			// the Result as Failed rather than thrown.
			result.setStatus(Result.Status.Failed);
			result.add(e);
		}
		return result;
	}

	/**
	 * Method to delete object
	 */
	@Override
	public Result delete(final String id, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		logger.debug(()->{
			return (new StringBuilder("Delete operation for : ")).append(id)
				.append(" : object type :").append(getObjectType()).toString();
		});
		init();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		EndpointConfig deleteEp = null;
		try {
			// The URL templates leave {0} and {1} placeholders. getProvisioningEndpoint receives
			// them together with the configurations and the id.
			if (objectType.equals("account")) {
				deleteEp = AtlassianEndpointUtil.getProvisioningEndpoint("Delete Account", config.getSchema(getObjectType()), null,
						configurations.getBaseURL() + "/rest/api/{0}/user?accountId={1}", configurations, id);
			} else if (objectType.equals("group")) {
				deleteEp = AtlassianEndpointUtil.getProvisioningEndpoint("Delete Group", config.getSchema(getObjectType()), null,
						configurations.getBaseURL() + "/rest/api/{0}/group?groupname={1}", configurations, id);
			}
			atlassianUtil.executeEndpoint(deleteEp);
		} catch (final Exception e) {
			// Failures are logged with their cause and reported through the Result instead of
			// being thrown. The helper is closed in finally either way.
			logger.error(()->{
				return (new StringBuilder("Error while delete account: ")).append(e.getMessage()).toString();
			}, e);
			result.setStatus(Result.Status.Failed);
			result.add(e);
		} finally {
			atlassianUtil.close();
		}
		return result;
	}

	/**
	 * Method to update object
	 */
	@Override
	public Result update(final String id, final List<Item> items) throws ConnectorException,
	ObjectNotFoundException, IllegalArgumentException, UnsupportedOperationException {
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		init();
		final Schema projectRoleSchema = config.getSchema("ProjectRole");
		AtlassianAccounts atlassianAccounts = new AtlassianAccounts();
		// The initial Committed result is replaced by the Result from provisionEntitlements.
		// Update always goes through the account helper with the ProjectRole schema, whatever the
		// object type.
		result = atlassianAccounts.provisionEntitlements(id, items, null, configurations, projectRoleSchema, false);
		return result;

	}
}
