package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.statisticscollector.StatisticsCollector;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.connector.gcp.service.AbstractGCPService;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.token.AccessToken;
import eldevan.connector.gsuite.token.AccessTokenClientsFactory;

public class GoogleAppsDirect extends AbstractConnector {

    private String _accessToken;
	
	private Map<String, List<String>> _groupMembership;
	private Map<String, Set<String>> _roleAssignments;
	
	private String _tokenType;
	private boolean _grpAggFlag;
	private static ConnectorLogger _logger;
	ThreadPoolExecutor threadPool;
	boolean isMultiThreadedEnv;
	boolean _loadMembershipOnly;
	private Map<String, Map<String, Object>> _objects;
	private static int _poolSize;
	private static int _maxPoolSize;
	private static int _keepAliveTime;
	
	public void loadMembershipDetails(Iterator<Map<String,Object>> details) throws ConnectorException {
		_logger.info(()-> "Initiating group membership loader with membershipOnly flag : " +_loadMembershipOnly);
		List<Callable<Map<String, Object>>> groupMembershipLoaders = new ArrayList<>();
		while(details.hasNext()) {
			groupMembershipLoaders.add(new GroupMembershipLoader(details.next()));
		}
		
		if(null == threadPool) {
			_logger.debug(()-> "Thread Pool Initiated with PoolSize " + _poolSize);
			// Created once and then reused by later calls. The queue is unbounded, so the pool
			// never grows past _poolSize and _maxPoolSize has no effect.
			threadPool = new ThreadPoolExecutor(_poolSize, _maxPoolSize, _keepAliveTime,
	                				TimeUnit.SECONDS, new LinkedBlockingQueue<>());	
		}
		
		try {
			
			// Exposed through isMultiThreadedEnv() while loaders run; the finally block resets it
			// even when a loader fails.
			this.isMultiThreadedEnv = true;
			// invokeAll blocks until every loader has finished, so each get() below returns at
			// once or throws.
			List<Future<Map<String, Object>>> membershipFutures = threadPool.invokeAll(groupMembershipLoaders);
			for(Future<Map<String, Object>> future : membershipFutures) {
				// The first interrupted or failed loader ends the loop. Results already stored
				// stay in _objects, and the error is only logged.
				Map<String, Object> membershipInfo = future.get();
				// Loaders that return null add nothing.
				if(null != membershipInfo) {
					_objects.put((String)membershipInfo.get("objectID"), membershipInfo);
				}
			}
		}catch (InterruptedException e) {
			_logger.error(()-> "InterruptedException Exception occurred  in loadMembershipDetails for thread"+ e);
		} catch (ExecutionException e) {
			_logger.error(()-> "ExecutionException Exception occurred in loadMembershipDetails for thread"+ e);
		}
		finally {
			this.isMultiThreadedEnv = false;
		}
		_logger.info(()-> "Group membership loading completed with membershipOnly flag : " +_loadMembershipOnly);
	}
	
	private boolean isSkipPreLoadingMemberships() {
		String skip = config.getString("skipPreloadingMemberships");
		_logger.debug(() ->"SkipPreLoadingMemberships: "+skip);
		// Only a case-insensitive "true" skips preloading. A null, empty or any other value means
		// false.
		return Util.isNotNullOrEmpty(skip) ? (skip.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE) : false;
	}
      
	private void setItemValue(String attribute, Item  item, List<String> strValues) {
		_logger.debug(()-> "Retrieving value for the attribute "+attribute);
	    if(item.getValue() instanceof String) {
	    	strValues.add((String)item.getValue());
          } 
          else {
	    	// Any value that is not a String is taken to be a List<String>.
	    	strValues.addAll((List<String>) item.getValue());				
		  }		  
	}
	private void merge(List<String> typeAttribs, Map typeAtMap) {
		// An empty map adds nothing, so no "{}" entry is written.
		if(!typeAtMap.isEmpty()) {
			typeAttribs.add(JsonUtil.toJson(typeAtMap));
		}
	}

	public AccessToken generateAccessToken(boolean forceRegenerate, Map<String, String> configOverride) {
		AccessToken token = AccessTokenClientsFactory.getAccessToken(this, forceRegenerate, configOverride);
		// Only a token built without overrides replaces the cached token and type.
		if(Util.isEmpty(configOverride)) {
			_accessToken = token.getToken();
			_tokenType = token.getType();
		}
		return token;	
	}

	public boolean isMultiThreadedEnv() {
		return this.isMultiThreadedEnv;
	}
	
	// Resolves the service class by naming convention: <ObjectType>Service
	@SuppressWarnings("unused")
	private AbstractGCPService getAccountServiceInstance(String objectType){
		try {
			// The service class must have a public constructor that takes a GoogleAppsDirect. Any
			// reflection failure becomes a ConnectorException.
			return (AbstractGCPService)Class.forName("eldevan.connector.gcp.service."+capitalize(objectType)+"Service")
					.getConstructor(GoogleAppsDirect.class).newInstance(this);
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException | 
				IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new ConnectorException("Unable to create service instance: "+e.getMessage(), e);
		}
	}
	
	private boolean isGCPSupportEnabled() {
		return getConfig().getBoolean("enableGcpSupport");
	}
	
	private boolean isUserDefinedInScope(List<String> scopes) {
		boolean containsUserScope = false;
		if(!Util.isEmpty(scopes)) {
			// A null or empty list gives false. The match ignores case.
			containsUserScope = scopes.stream().anyMatch(scope -> "user".equalsIgnoreCase(scope));
		}	
		
		return  containsUserScope;
	}
	
	public List<String> supportedAccountTypes(){
		List<String> gcpAccountTypes = null;
		if(isGCPSupportEnabled()) {
			gcpAccountTypes = (List<String>)this.getConfig().getAttribute("gcpAccountTypes");
			if(Util.isEmpty(gcpAccountTypes)) {
				gcpAccountTypes = GSuiteConstants.DEFAULT_SUPPORTED_ACCOUNT_TYPES;
			}
		}
		
		// Never returns null. The list is empty when GCP support is off, and the defaults are used
		// when the configured list is empty.
		if(null == gcpAccountTypes) {
			gcpAccountTypes = new ArrayList<String>();
		}
		
		return gcpAccountTypes;
	}
	
	private void preloadRoleAssignments() throws IOException {
		if (getSchema().getAttributeNames().contains("Roles")) {
			_logger.info(() -> "Pre Loading Role assignments");
			statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
			roleAssignmentsRead();
			statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
			statisticsCollector.pushPreAggregationStats("ACC_WITH_ROLE",
					(this._roleAssignments != null ? _roleAssignments.size() : 0));
		}
	}
	
	public void preloadGroupMemership() {
		// Runs before the skip check, so it happens even when preloading is skipped.
		setConnectorLogObjectForStats();
		if (isSkipPreLoadingMemberships()) {
			return;
		}
		if (getSchema().getAttributeNames().contains("Groups")) {
			// Loads only once. A map that is already filled is kept.
			if (Util.isEmpty(_groupMembership)) {
				_logger.info(() -> "Pre loading of group membership. Initiating Membership Map preparation");
				_grpAggFlag = true;
				statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
				initMembership();
				statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
				statisticsCollector.pushPreAggregationStats("ACC_WITH_GRP",
						(this._groupMembership != null ? _groupMembership.size() : 0));
			}
		}
	}
	
	public List<String> getGroupsAssignedToUser(String user) {
		List<String> grps = null;
		if (getSchema().getAttributeNames().contains("Groups")) {
			// Falls back to a per-user lookup when preloading is skipped or loaded nothing.
			if (isSkipPreLoadingMemberships() || Util.isEmpty(_groupMembership)) {
				try {
					grps = getConnections(user);
				} catch (IOException e) {
					throw new ConnectorException(
							"Failed to retrieve groups assigned to accounts: " + user + ", Error: " + e.getMessage(),
							e);
				}
			} else {
				// Gives null for a user with no entry in the map.
				grps = _groupMembership.get(user);
			}
		}
		// Null when the schema has no "Groups" attribute.
		return grps;
	}
}
