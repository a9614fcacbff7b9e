/*
 * Collects Atlassian user identifiers from an endpoint into the instance's userIdList, then
 * fetches each user's details in parallel. Both loadUserIDList overloads clear and refill that
 * list, and loadUsersDetails builds one loader per identifier and then empties it, so a load must
 * precede each detail fetch. The isCloudConfig flag picks accountId or name as the identifier.
 * getUserDetails is a separate single-user lookup that adds the user's groups.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import eldevan.Schema;

public class AtlassianUsers {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianUsers.class);

	// The connectors' default thread count, kept by the no-argument constructor.
	private int threadCount = 8;
	/**
	 * When true, users are identified by accountId and accounts whose accountType is app are
	 * skipped; when false, name is used. The flag is also handed to every loader.
	 */
	private Boolean isCloudConfig = true;
	/**
	 * State shared between the load methods and loadUsersDetails; it holds identifiers only until
	 * details are fetched.
	 */
	private List<String> userIdList = new ArrayList<String>();

	public AtlassianUsers() {}
	public AtlassianUsers(int threadCount, Boolean isCloudConfig) {
		this.threadCount = threadCount;
		this.isCloudConfig = isCloudConfig;
	}

	public List<String> getUserIdList() {
		return this.userIdList;
	}

	public void loadUserIDList(EndpointConfig getUserIDEp) {

		if(!Util.isEmpty(this.userIdList)) {
			this.userIdList.clear();
		}

		AtlassianUtil atlassianUtil;
		List<Resource> userIDResource;
		atlassianUtil = new AtlassianUtil();
		try {
		userIDResource = atlassianUtil.executeEndpoint(getUserIDEp);

		String userID = null;
		if(!Util.isEmpty(userIDResource)) {
			for(Resource userResource : userIDResource) {
				if(isCloudConfig) {
					if(!Util.otos(userResource.get("accountType")).equalsIgnoreCase("app")) {
						userID = Util.otos(userResource.get("accountId"));
						if(Util.isNotNullOrEmpty(userID)) {
							this.userIdList.add(userID);
						}
					}
				} else {
					userID = Util.otos(userResource.get("name"));
					if(Util.isNotNullOrEmpty(userID)) {
						this.userIdList.add(userID);
					}
				}
			}
		}
		} finally {
			atlassianUtil.close();
		}
	}

	/**
	 * Keeps only inactive, non-app accounts whose display name or email starts with one of the
	 * semicolon-separated prefixes, ignoring case. Example: "Jo;ad" becomes ["jo","ad"], so "John
	 * Smith" or "admin@x" matches. A null or empty filter becomes "", which splits to [""], and
	 * every string starts with "", so every inactive non-app account passes.
	 */
	public void loadUserIDList(EndpointConfig alluserIDAggregationEp, String accountFilterString) {

		if(!Util.isEmpty(this.userIdList)) {
			this.userIdList.clear();
		}

		if(Util.isNotNullOrEmpty(accountFilterString)) {
			accountFilterString = accountFilterString.toLowerCase();
		} else {
			accountFilterString = "";
		}
		String[] filters = accountFilterString.split(";");

		AtlassianUtil atlassianUtil = new AtlassianUtil();
		try {
		List<Resource> userIDResource = atlassianUtil.executeEndpoint(alluserIDAggregationEp);

		String userID = null;
		String displayName = null;
		String emailAddress = null;

		if(!Util.isEmpty(userIDResource)) {
			for(Resource userResource : userIDResource) {
				if(!Util.otob(userResource.get("active"))
						&& !Util.otos(userResource.get("accountType")).equalsIgnoreCase("app")) {

					displayName = Util.otos(userResource.get("displayName"));
					emailAddress = Util.otos(userResource.get("emailAddress"));
					// A missing email becomes empty so the prefix test below can run; only an
					// empty prefix matches it.
					emailAddress = (Util.isNullOrEmpty(emailAddress)) ? "" : emailAddress;

					for(String filter : filters) {
						if(displayName.toLowerCase().startsWith(filter)
								|| emailAddress.toLowerCase().startsWith(filter)) {
							userID = Util.otos(userResource.get("accountId"));
							if(Util.isNotNullOrEmpty(userID)) {
								this.userIdList.add(userID);
							}
							break; // To ensure single entry in userIDList even if multiple filters are matching one user.
						}
					}
				}
			}
		}
		} finally {
			atlassianUtil.close();
		}
	}

	@Untraced
	public List<Map<String, Object>> loadUsersDetails(AtlassianConfigurations configurations, Schema schema, AtlassianRoles atlassianRoles, AtlassianPermissions atlassianPermissions)
	{
		// With no loaded identifiers, an empty list is returned and no pool is created.
		List<Map<String, Object>> userInfo = new ArrayList<>(); 
		if(Util.isEmpty(this.userIdList))
			return userInfo;

		EndpointConfig userDetailsEp = null;
		Map<String, Object> params = new HashMap<String, Object>();
		List<AtlassianUsersLoader> userLoderList = new ArrayList<AtlassianUsersLoader>(); 
		String userId = null;

		//getting endpoint for each user
		for(String user :userIdList) {
			userId = user;
			params.put("userId", userId);
			userDetailsEp = AtlassianEndpointUtil.getEndpoint("Get Object", configurations, schema, params);
			// Each loader has its own utility, which it closes itself once its request is done: one
			// execution mediator and its HTTP context can't serve several threads at once.
			userLoderList.add(new AtlassianUsersLoader(userDetailsEp, atlassianRoles, atlassianPermissions, new AtlassianUtil(), isCloudConfig));
		}
		// Emptying the list here means a second call without a fresh load returns an empty list.
		userIdList.clear();
		userId = null;
		params = null;

		// threadCount must be at least 1, as newFixedThreadPool rejects 0. The no-argument
		// constructor keeps 8.
		ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

		try{
			// invokeAll blocks until every loader has finished, and the futures come back in
			// userIdList order, so the results keep that order. Empty maps are dropped, and a
			// loader that threw has its ExecutionException printed and is skipped.
			List<Future<Map<String, Object>>> futures = executorService.invokeAll(userLoderList);
			for (Future<Map<String, Object>> future : futures) {
				try {
					Map<String, Object> futureMap = future.get();
					if(!Util.isEmpty(futureMap)) {
						userInfo.add(future.get());
					}
				} catch ( ExecutionException ex ) {
					ex.printStackTrace();
				}
			}
		}
		catch(InterruptedException ie)
		{
            // An interrupt ends collection; the list is returned with whatever had been added.
            logger.error(()->"Exception while getting user details for each user : "+ie.toString());
            AtlassianExceptionHandler.exceptionBucketing(ie);
		}
		finally
		{
			// Runs even after an interrupt, so the pool's threads are released.
			executorService.shutdown();
		}

		return userInfo;
	}

	// Method to get the user details information
	public Resource getUserDetails(String userId, AtlassianConfigurations configurations, Schema accountSchema) {

		Map params = new HashMap<>();
		params.put("userId", userId);
		EndpointConfig userDetailsEp = AtlassianEndpointUtil.getEndpoint("Get Object", configurations, accountSchema, params);
   
        logger.debug(()->"Fetching user details for : "+userId);
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		List<Resource> userInfo;
		try {
			// The utility is closed in the finally even when the request throws.
			userInfo = atlassianUtil.executeEndpoint(userDetailsEp);
		} finally {
			atlassianUtil.close();
		}

		AtlassianGroups atlassianGroups = new AtlassianGroups(); 
		List<String> userGroups = atlassianGroups.getUserGroups(userInfo);
		// Groups are worked out from the whole fetched list but stored only on its first resource,
		// which is the one returned.
		userInfo.get(0).put("groups", userGroups);
		
		return userInfo.get(0);
	}
}
