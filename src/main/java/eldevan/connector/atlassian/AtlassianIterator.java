/*
 * Streams account, group or project-role records to the caller as an iterator of maps. The
 * constructor builds permission, role and user helpers sized by the configured thread count and
 * splits server filters. init then picks the source by object type. Groups and project roles are
 * loaded in full up front. Accounts are fetched lazily, page by page, from endpoints chosen in
 * prepareEndpoints. For accounts, hasNext refills roIterator from the current endpoint's pages
 * and, on server, walks on through the stored filters, clearing the permission and role caches
 * once the last page is used up; next only reshapes the current record.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.Schema;

public class AtlassianIterator implements Iterator<Map<String, Object>> {
	private static final ConnectorLogger atlassianLogger = ConnectorLogger.getLogger(AtlassianIterator.class);
	/**
	 * Current batch of records. For accounts it is replaced by each fetched page of user details;
	 * for groups and project roles it holds the whole result from init.
	 */
	private Iterator<Map<String, Object>> roIterator;
	private String objectType;
	/**
	 * Set only by prepareEndpoints for accounts. It stays empty for groups and project roles, so
	 * hasNext then just reports on roIterator.
	 */
	private String aggregationType;
	private Boolean aggregateInactiveUsers;
	private String accountFilterString;
	/**
	 * Server filters in their kept order; filterCounter is the index of the next filter that has
	 * not yet had an endpoint built. After prepareEndpoints takes element 0 it is 1.
	 */
	private List<String> accountFilterList;
	private int filterCounter;
	/**
	 * Paging endpoints whose paging processors' isTerminate flags decide when each user stream is
	 * finished; which ones are non-null depends on the branch prepareEndpoints took.
	 */
	EndpointConfig alluserIDAggregationEp;
	EndpointConfig activeUserIDEp;
	EndpointConfig filterActiveUserIDEp;
	AtlassianConfigurations configurations;
	AtlassianPermissions atlassianPermissions;
	AtlassianRoles atlassianRoles;
	AtlassianUsers atlassianUsers;
	Schema objectSchema;

	/**
	 * storeFilters runs before init because, on server, prepareEndpoints reads
	 * accountFilterList.get(0) to build the first filtered endpoint.
	 */
	public AtlassianIterator(String objectType, Boolean aggregateInactiveUsers, String accountFilterString,
			AtlassianConfigurations configurations, Schema objectSchema, Schema projectRoleSchema) {
		aggregationType = "";
		accountFilterList = new ArrayList<String>();
		filterCounter = 0;
		this.objectType = objectType;
		this.aggregateInactiveUsers = aggregateInactiveUsers;
		this.accountFilterString = accountFilterString;
		this.configurations = configurations;
		this.objectSchema = objectSchema;
		atlassianPermissions = new AtlassianPermissions(configurations.getThreadCount(),
				configurations.isCloudConfig());
		atlassianRoles = new AtlassianRoles(configurations.getThreadCount(), configurations.isCloudConfig());
		atlassianUsers = new AtlassianUsers(configurations.getThreadCount(), configurations.isCloudConfig());
		if (!configurations.isCloudConfig()) {
			storeFilters();
		}
		init(projectRoleSchema);
	}

	/**
	 * In each branch a failure is passed to the cloud or server exception bucketing handler,
	 * chosen by isCloudConfig.
	 */
	private void init(Schema projectRoleSchema) {
		if ("account".equalsIgnoreCase(objectType)) {
			try {
				// The permission cache is filled only when the schema asks for permissions, but
				// the project-role cache is always filled, since loadUsersDetails receives both
				// helpers.
				if (objectSchema.getIncludePermissions()) {
					atlassianPermissions.preparePermissionsCache(configurations);
				}
				atlassianRoles.prepareProjectRoleCache(configurations, projectRoleSchema);
				prepareEndpoints();
			} catch (Exception e) {
				if (configurations.isCloudConfig()) {
					AtlassianExceptionHandler.exceptionBucketing(e);
				} else {
					AtlassianExceptionHandler.serverExceptionBucketing(e);
				}
			}
		} else if ("group".equalsIgnoreCase(objectType)) {
			EndpointConfig fetchGroupsEp = null;
			try {
				// A first request with total 1 reads how many groups exist. The second endpoint is
				// built with that count and the schema; for example, a reported total of 250 gives
				// a second request with total 250.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("total", 1);
				fetchGroupsEp = AtlassianEndpointUtil.getEndpoint("Group Aggregation", configurations, null, params);
				AtlassianUtil atlassianUtil = new AtlassianUtil();
				try {
				List<Resource> groups = atlassianUtil.executeEndpoint(fetchGroupsEp);
				// The count comes from the first returned resource; an empty result makes get(0)
				// throw, which lands in the outer catch.
				int groupCount = Util.otoi(groups.get(0).get("total"));
				params.put("total", groupCount);
				fetchGroupsEp = AtlassianEndpointUtil.getEndpoint("Group Aggregation", configurations, objectSchema,
						params);
				roIterator = new AtlassianGroups().loadGroups(fetchGroupsEp).iterator();
				} finally {
					// Runs even when the count lookup or group loading throws, before the outer
					// catch sees the exception.
					atlassianUtil.close();
				}
			} catch (Exception e) {
				if (configurations.isCloudConfig()) {
					AtlassianExceptionHandler.exceptionBucketing(e);
				} else {
					AtlassianExceptionHandler.serverExceptionBucketing(e);
				}
			}
		} else if ("ProjectRole".equalsIgnoreCase(objectType)) {
			try {
				// A separate AtlassianRoles built with "ProjectRole" is used here, and the list it
				// returns from prepareProjectRoleCache becomes the records.
				AtlassianRoles atlassianRoles = new AtlassianRoles(configurations.getThreadCount(),
						"ProjectRole", configurations.isCloudConfig());
				roIterator = atlassianRoles.prepareProjectRoleCache(configurations, objectSchema).iterator();
			} catch (Exception e) {
				if (configurations.isCloudConfig()) {
					AtlassianExceptionHandler.exceptionBucketing(e);
				} else {
					AtlassianExceptionHandler.serverExceptionBucketing(e);
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		// Refills when roIterator is null (first call) or drained while pages remain. The inner
		// loop keeps fetching while a page yields no user details, so an empty page does not end
		// iteration early.
		if (aggregationType.equalsIgnoreCase("aggregateAllUsers")) {
			if (roIterator == null || (!roIterator.hasNext() && !alluserIDAggregationEp.getPagingProcessor().isTerminate())) {
				List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
				while (Util.isEmpty(userInfo) && !alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
					atlassianUsers.loadUserIDList(alluserIDAggregationEp);
					userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
				}
				roIterator = userInfo.iterator();
			}
			// Drained and no more pages: the caches are cleared and the final return gives false.
			if (!roIterator.hasNext() && alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
				atlassianLogger.debug(() -> "Aggregation of all users is completed");
				clear();
			}
		} else if (aggregationType.equalsIgnoreCase("aggregateActiveUsers")) {
			if (roIterator == null || (!roIterator.hasNext() && !activeUserIDEp.getPagingProcessor().isTerminate())) {
				List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
				while (Util.isEmpty(userInfo) && !activeUserIDEp.getPagingProcessor().isTerminate()) {
					atlassianUsers.loadUserIDList(activeUserIDEp);
					userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
				}
				roIterator = userInfo.iterator();
			}
			if (!roIterator.hasNext() && activeUserIDEp.getPagingProcessor().isTerminate()) {
				atlassianLogger.debug(() -> "Aggregation of active users is completed");
				clear();
			}
		} else if (aggregationType.equalsIgnoreCase("aggregateFilteredActiveUsers")) {
			if (roIterator == null
					|| (!roIterator.hasNext() && !filterActiveUserIDEp.getPagingProcessor().isTerminate())) {
				List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
				while (Util.isEmpty(userInfo) && !filterActiveUserIDEp.getPagingProcessor().isTerminate()) {
					atlassianUsers.loadUserIDList(filterActiveUserIDEp);
					userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
				}
				roIterator = userInfo.iterator();
			}
			if (!roIterator.hasNext() && filterActiveUserIDEp.getPagingProcessor().isTerminate()) {
				// Server only: when one filter's pages end, the next stored filter gets a fresh
				// endpoint of the same type (2), and filterCounter moves past it; a filter that finds
				// nobody passes on to the next one.
				while (!configurations.isCloudConfig() && accountFilterList.size() != filterCounter && !roIterator.hasNext()) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("accountFilterQuery", accountFilterList.get(filterCounter));
					filterCounter++;
					params.put("accountEpType", 2);
					filterActiveUserIDEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
					List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
					while (Util.isEmpty(userInfo) && !filterActiveUserIDEp.getPagingProcessor().isTerminate()) {
						atlassianUsers.loadUserIDList(filterActiveUserIDEp);
						userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
					}
					roIterator = userInfo.iterator();
				}
				// The caches serve the next filter's users too, so they go only after the last one.
				if (!roIterator.hasNext()) {
				atlassianLogger.debug(() -> "Aggregation of all active users with filter is completed");
				clear();
				}
			}
		} else if (aggregationType.equalsIgnoreCase("aggregateAllFilteredUsers")) {
			// On cloud, two streams are read in turn: the filtered endpoint first, then the
			// all-users endpoint, whose ID lists are loaded with accountFilterString. The second
			// block runs only when the first left nothing in hand.
			if (configurations.isCloudConfig()) {
				if (roIterator == null
						|| (!roIterator.hasNext() && !filterActiveUserIDEp.getPagingProcessor().isTerminate())) {
					List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
					while (Util.isEmpty(userInfo) && !filterActiveUserIDEp.getPagingProcessor().isTerminate()) {
						atlassianUsers.loadUserIDList(filterActiveUserIDEp);
						userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
					}
					roIterator = userInfo.iterator();
				}
				if (roIterator == null
						|| (!roIterator.hasNext() && !alluserIDAggregationEp.getPagingProcessor().isTerminate())) {
					List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
					while (Util.isEmpty(userInfo) && !alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
						atlassianUsers.loadUserIDList(alluserIDAggregationEp, accountFilterString);
						userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
					}
					roIterator = userInfo.iterator();
				}
				// Both streams must report termination before the caches are cleared.
				if (!roIterator.hasNext() && filterActiveUserIDEp.getPagingProcessor().isTerminate()
						&& alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
					atlassianLogger.debug(() -> "Aggregation of all users with filter is completed");
					clear();
				}
			} else {
				// On server, each stored filter gets its own all-users endpoint of type 3, walked
				// the same way as the filtered active-user case above.
				if (roIterator == null
						|| (!roIterator.hasNext() && alluserIDAggregationEp != null && !alluserIDAggregationEp.getPagingProcessor().isTerminate())) {
					List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
					while (Util.isEmpty(userInfo) && !alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
						atlassianUsers.loadUserIDList(alluserIDAggregationEp);
						userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
					}
					roIterator = userInfo.iterator();
				}
				if (!roIterator.hasNext() && alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
					while (!configurations.isCloudConfig() && accountFilterList.size() != filterCounter && !roIterator.hasNext()) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("accountFilterQuery", accountFilterList.get(filterCounter));
						filterCounter++;
						params.put("accountEpType", 3);
						alluserIDAggregationEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
						List<Map<String, Object>> userInfo = new ArrayList<Map<String, Object>>();
						while (Util.isEmpty(userInfo) && !alluserIDAggregationEp.getPagingProcessor().isTerminate()) {
							atlassianUsers.loadUserIDList(alluserIDAggregationEp);
							userInfo = atlassianUsers.loadUsersDetails(configurations, objectSchema, atlassianRoles, atlassianPermissions);
						}
						roIterator = userInfo.iterator();
					}
					if (!roIterator.hasNext()) {
					atlassianLogger.debug(() -> "Aggregation of all users with filter is completed");
					clear();
					}
				}
			}
		}
		// Whatever roIterator now holds decides the answer; for groups and project roles no
		// fetching happens here.
		return roIterator.hasNext();
	}

	@Override
	public Map<String, Object> next() {
		// No fetching is done here, so hasNext must have filled roIterator first.
		Map<String, Object> rawRO = roIterator.next();
		return AtlassianUtil.updateRo(rawRO, objectType, objectSchema);
	}

	/**
	 * Chooses the account stream from two inputs: 0 is all users, 1 active users, 2 filtered
	 * active users, and 3 all users with a server filter. For example, aggregateInactiveUsers
	 * false with server filter "a;b" stores [a, b], puts "a" in params, moves filterCounter to 1
	 * and selects aggregateFilteredActiveUsers; hasNext later builds the endpoint for "b".
	 */
	private void prepareEndpoints() {
		Map<String, Object> params = new HashMap<String, Object>();
		if (Util.isNotNullOrEmpty(accountFilterString)) {
			String filterString = accountFilterString;
			if (!configurations.isCloudConfig()) {
				// On server only the first stored filter is sent now; the rest are taken in order
				// by hasNext.
				filterString = accountFilterList.get(0);
				filterCounter++;
			}
			params.put("accountFilterQuery", filterString);
		}
		// aggregateInactiveUsers is unboxed here, so a null value would throw.
		if (aggregateInactiveUsers && Util.isNullOrEmpty(accountFilterString)) {
			params.put("accountEpType", 0);
			alluserIDAggregationEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
			aggregationType = "aggregateAllUsers";
		} else if (!aggregateInactiveUsers && Util.isNullOrEmpty(accountFilterString)) {
			params.put("accountEpType", 1);
			activeUserIDEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
			aggregationType = "aggregateActiveUsers";
		} else if (!aggregateInactiveUsers && Util.isNotNullOrEmpty(accountFilterString)) {
			params.put("accountEpType", 2);
			filterActiveUserIDEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
			aggregationType = "aggregateFilteredActiveUsers";
		} else {
			if (configurations.isCloudConfig()) {
				params.put("accountEpType", 2);
				filterActiveUserIDEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
				// The filtered endpoint is built first; the type is then switched to 0 in the same
				// map, and the filter query stays in params for the all-users endpoint.
				params.put("accountEpType", 0);
			} else {
				params.put("accountEpType", 3);
			}
			alluserIDAggregationEp = AtlassianEndpointUtil.getEndpoint("Account Aggregation", configurations, null, params);
			aggregationType = "aggregateAllFilteredUsers";
		}
	}

	/* To clear the cache after the completion of aggregation */
	private void clear() {
		// Both caches are used by loadUsersDetails for every page, so clearing them earlier would
		// leave later users without cached data.
		atlassianPermissions.getPermissionCache().clear();
		atlassianRoles.getProjectRoleCache().clear();
	}
	
	/* For server, Supporting multiple filters */
	private void storeFilters() {
		// Parts are lowercased, blanks skipped, and a part is dropped when a later part equals it
		// or any other part is a prefix of it. For "abc;ab;AB", "abc" goes because it starts with "ab", "ab" goes
		// because it equals "ab", and only the last "ab" is kept.
		if (Util.isNotNullOrEmpty(accountFilterString) && accountFilterString.contains(";")) {
			// String.split drops trailing empty parts, and empty middle parts are skipped by the
			// check below.
			String[] filterStrings = accountFilterString.split(";");
			for (int i = 0; i < filterStrings.length; i++) {
				Boolean toBeRemoved = false;
				if (Util.isNotNullOrEmpty(filterStrings[i])) {
					String filterStr = filterStrings[i].toLowerCase();
					for (int j = 0; j < filterStrings.length; j++) {
						if (j != i && Util.isNotNullOrEmpty(filterStrings[j])) {
							String nextFilter = filterStrings[j].toLowerCase();
							// Equal parts are kept only at their last position, because an earlier
							// copy finds the later one with j > i.
							if (filterStr.equals(nextFilter) && j > i) {
								toBeRemoved = true;
								break;
							} else if (!filterStr.equals(nextFilter) && filterStr.startsWith(nextFilter)) {
								toBeRemoved = true;
								break;
							}
						}
					}
					if (!toBeRemoved) {
						accountFilterList.add(filterStr);
					}
				}
			}
		} else {
			// Without ";" the whole string becomes the single entry, and its case is left
			// unchanged.
			accountFilterList.add(accountFilterString);
		}
	}
}
