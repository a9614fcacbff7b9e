/*
 * Adapts an on-premises Jira server to the connector framework's operations: connection test,
 * read, iterate, create, delete, update, password change, enable and disable. Each operation first
 * calls init, which reloads the connector settings into the shared configurations object. The
 * operation then hands that object and the relevant schemas to an accounts, groups, iterator or
 * endpoint helper. Failures are routed to the server exception bucketing handler. Create and
 * delete instead record failures in the returned Result.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;

import java.util.Date;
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

/**
 * Class for on-prem Jira instances
 */
public class AtlassianServerConnector extends AbstractConnector {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianServerConnector.class);
	/**
	 * Shared settings object, refilled by init at the start of every operation, so each call sees
	 * the current configuration values.
	 */
	AtlassianConfigurations configurations;

	public AtlassianServerConnector() {
		configurations = new AtlassianConfigurations();
		// Marks this instance as server rather than cloud, which decides the user identifier form
		// of the account delete URL.
		configurations.setCloudConfig(false);
	}

	/**
	 * Initialize all config variables
	 */
	private void init() {
		try {
			// Each required value is read once for the emptiness check and again for storing; only
			// non-empty values are trimmed and saved.
			if (Util.isNotNullOrEmpty(getRequiredString("baseURL"))) {
				configurations.setBaseURL(getRequiredString("baseURL").trim());
			} else {
				AtlassianExceptionHandler.serverExceptionBucketing(new Exception("Base URL is empty."));
			}
			if (Util.isNotNullOrEmpty(getRequiredString("username"))) {
				configurations.setUsername(getRequiredString("username").trim());
			} else {
				AtlassianExceptionHandler.serverExceptionBucketing(new Exception("Username is empty."));
			}
			if (Util.isNotNullOrEmpty(getRequiredString("password"))) {
				configurations.setPassword(getRequiredString("password").trim());
			} else {
				AtlassianExceptionHandler.serverExceptionBucketing(new Exception("Password is empty."));
			}

			// Read and save the apiVersion,if present
			int apiVersion = Util.otoi(getString("apiVersion"));

			// Any parsed version below 2 (for example 0 or 1) falls back to "latest". Otherwise
			// the trimmed original text is stored rather than the parsed number.
			if (apiVersion < 2) {
				configurations.setApiVersion("latest");
				logger.info(() -> "Setting default API version.");
			} else {
				configurations.setApiVersion(getString("apiVersion").trim());
			}

			logger.info(() -> new StringBuilder("API version : ").append(configurations.getApiVersion())
					.toString());

			int connectionTimeout = Util.otoi(getString("connectionTimeout"));
			// Only exactly zero is replaced with 1; a negative parsed value passes through
			// unchanged to the SSL options.
			if (connectionTimeout == 0) {
				connectionTimeout = 1;
				logger.info(() -> "Setting default timeout : 1");
			}

			configurations.setSslOptions(AtlassianUtil.getSSLOptions(getString("allowAllHosts"),
					getString("trustAllCerts"), connectionTimeout));

			int pageSize = 50; // default page size

			String pgSize = getString("pageSize");
			logger.debug(() -> new StringBuilder("Page size is ").append(pgSize).toString());
			// An absent or empty setting keeps the default 50. A supplied value that parses to
			// zero or less, such as "-10", also ends up as 50.
			if (Util.isNotNullOrEmpty(pgSize)) {
				// User passed in a page size, so use that instead
				pageSize = Util.otoi(pgSize);
				if (pageSize <= 0) {
					logger.warn(() -> "Invalid page size encountered. Defaulting to 50");
					pageSize = 50;
				}
			}
			configurations.setPageSize(pageSize);

			// Read and save the threadCount, if present
			int threadCount = Util.otoi(getString("threadCount"));

			// Zero or negative thread counts become 8; a value like 4 is kept as given.
			if (threadCount <= 0) {
				threadCount = 8;
				logger.info(() -> "Setting thread count to default value : 8");
			}
			configurations.setThreadCount(threadCount);

			// Read and save the accountSyncDelayAfterCreate, if present
			int accSyncDelay = Util.otoi(getString("accountSyncDelayAfterCreate"));

			// A delay below 1 becomes 5, then it is scaled by 1000, so the default is stored as
			// 5000 and a setting of 2 as 2000.
			if (accSyncDelay < 1) {
				accSyncDelay = 5;
				logger.info(() -> "Setting accountSyncDelayAfterCreate to default : 5");
			}
			accSyncDelay = accSyncDelay * 1000;
			configurations.setAccSyncDelay(accSyncDelay);
		} catch (Exception e) {
			logger.error(() -> new StringBuilder("Exception while init : ").append(e.toString()).toString());
			AtlassianExceptionHandler.serverExceptionBucketing(e);
		}
	}

	@Override
	public void testConnection() throws ConnectorException {
		// Settings must be loaded before the endpoint is built, because the endpoint is derived
		// from the configurations object.
		init();
		EndpointConfig testConEp = null;
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		try {
			testConEp = AtlassianEndpointUtil.getEndpoint("Test Connection", configurations, null, null);
			atlassianUtil.executeEndpoint(testConEp);
		} catch (Exception e) {
			logger.error(() -> new StringBuilder("Exception while test connection : ").append(e.toString())
					.toString());
			AtlassianExceptionHandler.serverExceptionBucketing(e);
		} finally {
			// Releases the helper whether the call succeeded or failed.
			atlassianUtil.close();
		}
	}

	@Override
	public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		Map<String, Object> objectRO = null;
		// The object type is read before init, so it does not depend on the connection settings.
		String objectType = getObjectType();
		init();
		try {
			logger.debug(() -> new StringBuilder("Performing getObject for : ").append(id)
					.append(" : object type :").append(objectType).toString());

			// check what type of object is requested and direct the flow accordingly
			if ("group".equalsIgnoreCase(objectType)) {
				AtlassianGroups atlassianGroups = new AtlassianGroups();
				// The identifier is trimmed before lookup, so surrounding spaces in the id do not
				// cause a miss.
				objectRO = atlassianGroups.getGroup(configurations, config.getSchema(objectType), id.trim());
				if (Util.isEmpty(objectRO)) {
					logger.error(() -> new StringBuilder("No group found : ").append(id).toString());
					throw new ObjectNotFoundException(id);
				}
			} else if ("account".equalsIgnoreCase(objectType)) {
				Schema accountSchema = config.getSchema("account");
				Schema projectRoleSchema = config.getSchema("ProjectRole");
				boolean aggregateInactiveUsers = getBoolean("aggregateInactiveUsers");
				objectRO = new AtlassianAccounts().getAccount(id, configurations, accountSchema, projectRoleSchema,
						aggregateInactiveUsers);
				// The account map goes through updateRo before the emptiness check, so the
				// not-found test applies to the adjusted map.
				objectRO = AtlassianUtil.updateRo(objectRO, objectType, accountSchema);
				if (Util.isEmpty(objectRO)) {
					logger.error(() -> new StringBuilder("No account found : ").append(id).toString());
					throw new ObjectNotFoundException(id);
				}
			}

			else {
				// Types other than group and account, including ProjectRole, land here. The
				// exception then reaches the generic catch below and goes to bucketing.
				throw new ConnectorException(
						new StringBuilder("Unsupported object type : ").append(objectType).toString());
			}
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			AtlassianExceptionHandler.serverExceptionBucketing(e);
		}
		return objectRO;
	}

	/**
	 * Iterate through all the objects as per filter
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
		init();
		String objectType = this.getObjectType();
		Boolean aggregateInactiveUsers = this.getBoolean("aggregateInactiveUsers");
		String accountFilterString = this.getString("accountFilterQuery");
		Schema objectSchema = null;
		Schema projectRoleSchema = null;
		// Only accounts get the ProjectRole schema as a second schema. Any type other than the
		// three listed leaves both schemas null when building the iterator.
		if ("account".equalsIgnoreCase(objectType)) {
			objectSchema = config.getSchema("account");
			projectRoleSchema = config.getSchema("ProjectRole");
		} else if ("group".equalsIgnoreCase(objectType)) {
			objectSchema = config.getSchema("group");
		} else if ("ProjectRole".equalsIgnoreCase(objectType)) {
			objectSchema = config.getSchema("ProjectRole");
		}
		return new AtlassianIterator(objectType, aggregateInactiveUsers, accountFilterString, configurations, objectSchema,
				projectRoleSchema);
	}

	@Override
	public Result create(String id, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {
		// initialize result as success
		init();
		Result result = new Result();
		// The result starts as committed, so an empty item list, or a type other than account or
		// group, returns committed with no call made.
		result.setStatus(Result.Status.Committed);
		String objectType = this.getObjectType();
		try {
			if (!Util.isEmpty(items)) {
				logger.debug(() -> new StringBuilder("Create operation for : ").append(id)
						.append(" : object type :").append(objectType).toString());
				Schema schema = config.getSchema(objectType);
				// These comparisons are case-sensitive, unlike the equalsIgnoreCase checks in read
				// and iterate.
				if (objectType.equals("account")) {
					Schema projectRoleSchema = config.getSchema("ProjectRole");
					AtlassianAccounts atlassianAccounts = new AtlassianAccounts();
					result = atlassianAccounts.createAccount(id, items, objectType, schema, configurations, projectRoleSchema);
				} else if (objectType.equals("group")) {
					AtlassianGroups atlassianGroups = new AtlassianGroups();
					atlassianGroups.createGroup(items, objectType, schema, configurations);
					String groupName = "";
					// If several items are named "name", the last one's value wins.
					for (Item item : items) {
						String itemName = item.getName();
						if (itemName.equals("name")) {
							groupName = Util.otos(item.getValue());
						}
					}
					// After creation the group is fetched back by that name and attached to the
					// result. Without a name item the result carries no object.
					if (Util.isNotNullOrEmpty(groupName)) {
						Map<String, Object> getGroupObject = atlassianGroups.getGroup(configurations,
								config.getSchema(objectType), groupName);
						result.setObject(getGroupObject);
					}

				}

			}
		} catch (Exception e) {
			result.setStatus(Result.Status.Failed);
			result.add(e);
		}
		return result;
	}

	@Override
	public Result delete(String id, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		logger.debug(() -> new StringBuilder("Delete operation for : ").append(id).append(" : object type :")
				.append(this.getObjectType()).toString());
		init();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		EndpointConfig deleteEp = null;
		try {
			// check which type of object is getting deleted and
			// direct the flow accordingly
			if (objectType.equals("account")) {
				String operationUrl = null;
				// With the constructor's cloud flag left false, this takes the username-based URL;
				// the cloud branch uses an accountId parameter instead.
				if (configurations.isCloudConfig()) {
					operationUrl = new StringBuilder(String.valueOf(configurations.getBaseURL()))
							.append("/rest/api/{0}/user?accountId={1}").toString();
				} else {
					operationUrl = new StringBuilder(String.valueOf(configurations.getBaseURL()))
							.append("/rest/api/{0}/user?username={1}").toString();
				}
				// The URL keeps its {0} and {1} placeholders and is passed with the configurations
				// and id to getProvisioningEndpoint.
				deleteEp = AtlassianEndpointUtil.getProvisioningEndpoint("Delete Account",
						config.getSchema(this.getObjectType()), null, operationUrl, configurations, id);
			} else if (objectType.equals("group")) {
				deleteEp = AtlassianEndpointUtil.getProvisioningEndpoint("Delete Group",
						config.getSchema(this.getObjectType()), null,
						new StringBuilder(String.valueOf(configurations.getBaseURL()))
								.append("/rest/api/{0}/group?groupname={1}").toString(),
						configurations, id);
			}
			atlassianUtil.executeEndpoint(deleteEp);
		} catch (Exception e) {
			// Failures for either type are logged and returned as a Failed result rather than
			// thrown.
			logger.error(() -> new StringBuilder("Error while delete account: ").append(e.getMessage()).toString(), e);
			result.setStatus(Result.Status.Failed);
			result.add(e);
		} finally {
			atlassianUtil.close();
		}
		return result;
	}

	@Override
	public Result update(String id, List<Item> items) throws ConnectorException, ObjectNotFoundException, IllegalArgumentException,
			UnsupportedOperationException {
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		init();
		AtlassianAccounts atlassianAccounts;
		// Update does not branch on object type; every call goes to entitlement provisioning with
		// the ProjectRole schema, a null third argument and false.
		Schema projectRoleSchema = config.getSchema("ProjectRole");
		atlassianAccounts = new AtlassianAccounts();
		// The committed result created above is replaced by whatever provisionEntitlements
		// returns.
		result = atlassianAccounts.provisionEntitlements(id, items, null, configurations, projectRoleSchema,
				false);
		return result;
	}

	@Override
	@Untraced
	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
		// initialize result as success
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		init();
		// The preExpire option is converted to a Boolean and forwarded with both passwords to
		// changePassword.
		Boolean preExpire = Util.otob(options.get("preExpire"));
		AtlassianAccounts atlassianAccounts = new AtlassianAccounts();
		result = atlassianAccounts.changePassword(id, newPassword, currentPassword, preExpire, configurations);
		return result;
	}

	@Override
	public Result enable(String id, Map<String, Object> options) {
		// The initial committed result is replaced by the result of enableUser.
		Result result = new Result(Result.Status.Committed);
		init();
		AtlassianAccounts atlassianAccounts = new AtlassianAccounts();
		result = atlassianAccounts.enableUser(id, configurations);
		return result;
	}

	@Override
	public Result disable(String id, Map<String, Object> options) {
		// The initial committed result is replaced by the result of disableUser.
		Result result = new Result(Result.Status.Committed);
		init();
		AtlassianAccounts atlassianAccounts = new AtlassianAccounts();
		result = atlassianAccounts.disableUser(id, configurations);
		return result;
	}

}
