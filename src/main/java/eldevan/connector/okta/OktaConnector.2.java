package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.RateLimiter;
import connector.common.logging.ConnectorLogger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Schema;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;

public class OktaConnector extends AbstractConnector {

	/* This is connector logger */
	private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);

	private CloseableHttpClient httpClient;
	/**
	 * Static, so it is shared by all connector instances.
	 */
	private static List<String> noProxyHostList = null;
	private Header[] responseHeaders = null;
	private String responseBody = null;
	private String aggregationStartTime = null;
	private Iterator<Map<String, Object>> it = null;
	private String aggregationUrl = null;
	private String host = null;
	private String apiToken = null;
	private int pageSize = 200;
	private Map<String, String> restEndPointMap = null;
	private Map<String, Map<String, Object>> deltaUsersMap = null;
	private String CURRENT_USER = "currentUser";
	private String SCHEMAS = "schemas";
	private String USERS = "users";
	private String APPS = "apps";
	private String LOGS = "logs";
	private String AUTH = "auth";
	private String CURRENT_USER_ENDPOINT = "/api/v1/users/me";
	private String USER_ENDPOINT = "/api/v1/users";
	private String GROUPS_ENDPOINT = "/api/v1/groups";
	private String APPS_ENDPOINT = "/api/v1/apps";
	private String SCHEMA_ENDPOINT = "/api/v1/meta/schemas/user/default";
	private String LOGS_ENDPOINT = "/api/v1/logs";
	private String AUTH_ENDPOINT = "/api/v1/authn";
	private String TYPE_ENDPOINT = "/api/v1/meta/types/user";
	int retryCount = 0;
	private List<String> accountReadOnlySchemaAttributes = new ArrayList<String>(
			Arrays.asList("id", "activated", "created", "status", "lastLogin", "lastUpdated", "passwordChanged",
					"statusChanged"));
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws here, unlike the
	 * ArrayList-backed read-only lists.
	 */
	private List<String> accountNonProfileSchemaAttributes = Arrays.asList("id", "roles", "applications", "groups",
			"passwordChanged", "lastLogin", "lastUpdated", "statusChanged", "activated", "created", "status");
	private List<String> groupReadOnlySchemaAttributes = new ArrayList<String>(
			Arrays.asList("groupId", "lastUpdated", "created", "lastMembershipUpdated", "type", "objectClass"));
	private List<String> specialSchemaAttributes = Arrays.asList("groups", "applications", "roles");
	private static final List<String> credentialsAttributes = Arrays.asList("activate", "*password*", "providerName",
			"providerType", "provider", "recoveryQuestion", "recoveryAnswer", "setPasswordInPermanentMode");
	private Map<String, List<String>> usersConnectedTogroup = null;
	private Map<String, List<String>> usersConnectedToApplication = null;
	private Map<String, List<String>> usersConnectedToRoles = null;
	private Map<String, List<String>> groupsConnectedToApps = null;
	private Set<String> filteredUsers = null;
	private Set<String> deletedUsers = null;
	private Set<String> filteredGroups = null;
	private Set<String> filteredApps = null;
	private Map<String, List<String>> groupCache = null;
	private Map<String, List<String>> appCache = null;
	private Map<String, List<String>> userTypeCache = null;
	private String filterCriteria = "filter";
	private Set<String> filteredGroupsNoCache = null;
	long duration = 0;
	List<String> usersList = new ArrayList<>();
	boolean isPartition = false;
	int pageCount = 0;
	String partitonName = null;
	RequestConfig requestConfig = null;
	
	private RateLimiter rateLimiter = null;
	
	public OktaConnector() {
	}
	
	/**
	 * Package-private constructor that takes a ready client and config instead of building them.
	 */
	OktaConnector(CloseableHttpClient httpClient, ConnectorConfig config) {
		this.httpClient = httpClient;
		this.config = config;
	}
	
	public void testConnection() {
		try {
			getConfigParam();
			String requestUrl = getRequestURL("testConnection", null);
			doRestRequest(requestUrl, null, "get");
		} catch (ConnectorException c) {
			log.error(() -> "TestConnection failed. ", c);
			throw c;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
			log.error(() -> "TestConnection failed. ", ex);
			throw ex;
		}
	}
	
	/**
	 * This method is used to discover schema attributes for perticular organization
	 */
	public Schema discoverSchema() {
		Schema accountSchema = new Schema();
		try {
			getConfigParam();
			// Only "account" is supported; any other object type fails before a schema request is
			// sent.
			if (!"account".equals(objectType)) {
				throw new ConnectorException("Discover schema operation is not supported for " + getObjectType() + ".",
						null, null);
			}
			Map<String, Object> schemaJsonMap = null;
			Map<String, Object> tempObject = null;
			Map<String, Object> properties = null;

			// Non-profile attributes are added before the base and custom definitions.
			handleNonProfileAttributes(accountSchema);

			String requestUrl = getRequestURL("discoverSchema", null);

			doRestRequest(requestUrl, null, "get");

			schemaJsonMap = (Map<String, Object>) JsonUtil.parseJson(this.responseBody);
			if (!Util.isEmpty(schemaJsonMap)) {
				Map<String, Object> definitions = (Map<String, Object>) schemaJsonMap.get("definitions");
				if (!Util.isEmpty(definitions)) {
					tempObject = (Map<String, Object>) definitions.get("base");
					if (!Util.isEmpty(tempObject)) {
						properties = (Map<String, Object>) tempObject.get("properties");
						generateSchema(properties, accountSchema);
					}

					// Custom properties go into the same schema after base ones; either section
					// may be missing and is then skipped.
					tempObject = (Map<String, Object>) definitions.get("custom");
					if (!Util.isEmpty(tempObject)) {
						properties = (Map<String, Object>) tempObject.get("properties");
						generateSchema(properties, accountSchema);
					}
				}
			}

		} catch (ConnectorException c) {
			log.error(() -> "Discover Schema failed for " + objectType + ". ", c);
			throw c;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Discover Schema failed for " + objectType + ". " + e.getMessage(), null, e);
			log.error(() -> "Discover Schema failed for " + objectType + ". ", ex);
			throw ex;
		}
		// Set only when discovery succeeded, since every failure path throws first.
		accountSchema.setNativeObjectType("user");
		return accountSchema;
	}
	
	/**
	 * This method is used to take Aggregate data for specified application
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		try {
			getConfigParam();
			
			// Captured before caches are built and any page is fetched, so it marks the moment the
			// aggregation began.
			Date aggregationstartTime = new Date();
			// The literal 'Z' suffix is only correct because the formatter is set to UTC on the
			// next line, giving millisecond UTC text such as the pattern
			// yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			aggregationStartTime = simpleDateFormat.format(aggregationstartTime);
			log.debug(() -> "aggregationStartTime " + aggregationStartTime);
			
			if ("account".equals(getObjectType())) {
				// Account caches are built before the first block is requested.
				createCache();
			} else if ("group".equals(getObjectType()) && isDeltaEnabled()) {
				// A fresh map is created on each delta group aggregation, so entries from an
				// earlier run are not reused.
				groupsConnectedToApps = new ConcurrentHashMap<String, List<String>>();
				cacheAppsModifiedGroups();
			}
			
			Map<String, Map<String, Object>> map = getNextBlock();
			// Copies the block's values into a new list, so the iterator does not walk the map
			// itself.
			it = new ArrayList<>(map.values()).iterator();

		} catch (ConnectorException c) {
			log.error(() -> "Aggregation failed for " + objectType + ". ", c);
			// Every failure path calls close() before rethrowing.
			close();
			throw c;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
			log.error(() -> "Aggregation failed for " + objectType + ". ", ex);
			// Same close-before-rethrow rule as the ConnectorException branch.
			close();
			throw ex;
		}
		// Only the first block has been read at this point; the returned iterator starts from it.
		return new PagingIterator(it);
	}

}
