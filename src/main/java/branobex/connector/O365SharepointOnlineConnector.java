/*
 * Connects the platform to SharePoint Online through its REST API: initialise copies application
 * attributes into one shared ApplicationConfigurationDetails, and generateAccessToken obtains the
 * token that every request carries. Aggregation returns a SiteCollectionsIterator. For accounts it
 * loads each site's users in parallel UserPropertiesLoader tasks and merges rows that share a
 * login name; for groups it pages each site's groups through a GroupIterator. Provisioning turns
 * account and group requests into group-membership and sitegroups POST calls, with optional
 * IQService scripts before and after. Shared fields such as _siteCollections, _threadPool,
 * _accessToken and the boolean flags change the URLs that getUsers and getAllGroups build.
 */
package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import branobex.connector.sharepointonline.SharePointOnlineConstants;
import branobex.connector.sharepointonline.sharepointauthentication.AccessTokenManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;
import connector.common.JsonUtil;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import java.util.TreeSet;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import java.util.LinkedHashMap;
import branobex.object.ProvisioningPlan.Operation;
import java.io.UnsupportedEncodingException;
import java.util.TreeMap;


/**
 *
 * SharePoint Online connector built on AbstractIQserviceConnector.
 *
 */

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector{
		
	private static final String UTF8 = "UTF-8";
	/**
	 * Token handed to every SPOConnectionManager GET and POST. It stays empty until
	 * generateAccessToken succeeds, and testConfiguration, getObject and provision check for that
	 * emptiness to decide whether to initialise first. A failed generateAccessToken leaves the
	 * previous value in place.
	 */
	private String _accessToken;
	/**
	 * Set by getObject and cleared in its finally block. While it is true, getUsers and
	 * getAllGroups ask for one user or one group by identity and wrap the single JSON object in a
	 * one-element list instead of reading the paged "value" array.
	 */
	private boolean _isGetObject;
	/**
	 * Set to true by the partition overload of iterateObjects. While it is true and a partition
	 * filter reaches getUsers, the user query gets an extra startswith(LoginName) condition for
	 * that prefix.
	 */
	private boolean _isPartitionRequired;
	/**
	 * create sets this before calling updateAccount. Once at least one membership POST has
	 * succeeded (_isCreateOpSuccess), updateAccount reads the new account back through getObject
	 * and then resets both flags in its finally block.
	 */
	private boolean _isCreateOperation;
	private boolean _isCreateOpSuccess;
	/**
	 * True while deleteGroup builds its request URL. It makes GetGrpRestAPIUrl choose the
	 * removebyid form when no attribute operation is given; deleteGroup resets it in its outer
	 * finally block.
	 */
	private boolean _isDeleteGrpOP;
	/**
	 * Every setting that initialise reads lands in this single instance. The same object is handed
	 * to the token manager, the loaders, the collectors and the iterators, so rerunning initialise
	 * after a 401 updates what all of them see.
	 */
	private ApplicationConfigurationDetails configDetails;
	
	/**
	 * Created lazily by createThreadPool or by SiteCollectionsIterator.threadPoolExecutor, and
	 * shut down and set back to null in their finally blocks. Each batch of loader tasks therefore
	 * gets a fresh pool with getPoolSize() threads.
	 */
	ThreadPoolExecutor  _threadPool;
	/**
	 * Idle keep-alive for pool threads, in seconds, as passed with TimeUnit.SECONDS. Both pools
	 * use equal core and maximum sizes, so this value does not shrink them below that size.
	 */
	private static int _keepAliveTime = 60;
	/**
	 * Starts false in the constructor. getIteratorPartitions throws UnsupportedOperationException
	 * unless this is true.
	 */
	private boolean _isPartitionSupported;
	private int _queryTimeout;
	
	// Create Logger object
	private static ConnectorLogger _log = ConnectorLogger.getLogger(O365SharepointOnlineConnector.class);
	
	/**
	 * Starts with every flag cleared, no pool and no token. Configuration is not read here; each
	 * entry point calls initialise, which fills configDetails.
	 */
	public O365SharepointOnlineConnector(Application iqserviceApp) {
		super(iqserviceApp);
		// Field initializers run before the constructor body, so this HashSet replaces the TreeSet
		// declared with the field, and the site set is unordered from here on.
		_siteCollections = new HashSet<String>();
		_isGetObject = false;
		_isPartitionRequired = false;
		_isCreateOperation = false;
		_isCreateOpSuccess = false;
		_isDeleteGrpOP = false;
		_stopIteration = false;
		this._threadPool = null;
		this._isPartitionSupported = false;
		this._queryTimeout =0;
		this.configDetails = new ApplicationConfigurationDetails();		
	}
	
	/**
	 * Copies application attributes into configDetails and applies a fallback for each optional
	 * value that is missing. A GeneralException from attribute reading becomes an
	 * InvalidConfigurationException. Aggregation calls this again on every run, and getUsers and
	 * getAllGroups call it after a 401, so every setting is read fresh each time.
	 */
	public void initialise() throws ConnectorException {
		_log.debug(() -> { return "initializing application variables"; });
		try {				
			// Only client_Id and sharepoint_Domain go through the required getter; every other
			// attribute may be absent and is stored as returned.
			configDetails.setClientID(getRequiredStringAttribute("client_Id"));	
			configDetails.setClientSecret(getStringAttribute("client_Secret"));
		    String grantType = getStringAttribute("grantType");
			_log.debug(() -> { return "Selected grant type " + grantType; });
			// An empty grant type is not written, so configDetails keeps whatever grant type it
			// already held.
			if(Util.isNotNullOrEmpty(grantType))
				configDetails.setGrantType(grantType);
	        configDetails.setSharepointDomain(getRequiredStringAttribute("sharepoint_Domain"));
	        
	        configDetails.setAllSites(getBooleanAttribute("allSites"));
	        // The casts require getListAttribute to hand back ArrayList instances, or a
	        // ClassCastException follows. listCleanUp later edits these same lists in place.
	        configDetails.setIncludeSites((ArrayList<String>) getListAttribute("siteInclusionList"));
	        configDetails.setExcludeSites((ArrayList<String>) getListAttribute("siteExclusionList"));
	        configDetails.setRefreshToken(getStringAttribute("refresh_token"));
			
	        configDetails.setCertificate(getStringAttribute("clientCertificate"));
	        configDetails.setPrivateKey(getStringAttribute("private_key"));
	        configDetails.setPrivateKeyPassword(getStringAttribute("privateKeyPassword"));
			
	        
	        configDetails.setAuthURL(getStringAttribute("authURL"));
	        configDetails.setSamlRequest(getStringAttribute("samlRequestBody"));
	        configDetails.setUsername(getStringAttribute("username"));
	        configDetails.setPassword(getStringAttribute("password"));
	        
	        // User exclusion list, falls back to the default list when not configured
	        List<String> userExclusionList =  Util.isEmpty(Util.csvToList(getStringAttribute("userExclusionList"))) ?
					 SharePointOnlineConstants.userList : Util.csvToList(getStringAttribute("userExclusionList"));
			configDetails.setUserExclusionList(userExclusionList);
			
			
			// skipDomainGroups falls back to true only when the attribute is absent. While it is
			// true, getUsers requests PrincipalType 1 only and populateUserMap never marks
			// IsDomainGroup.
			boolean skipDomainGroup = getAttribute("skipDomainGroups") != null ?
					getBooleanAttribute("skipDomainGroups") : true;
			configDetails.setSkipDomainGroups(skipDomainGroup);
			
			// For each numeric setting, a configured 0 counts as unset. The fallbacks are 450
			// search rows per AllSiteCollector call, 500 users or groups per REST page, 5 threads
			// and a queryTimeout of 60000.
			int rowLimit = getIntAttribute("rowLimit") == 0 ?
					450 : getIntAttribute("rowLimit");
			configDetails.setRowLimit(rowLimit);
		
			int pageSize = getIntAttribute("pageSize") == 0 ?
					500 : getIntAttribute("pageSize");
			configDetails.setPageSize(pageSize);
			
			// The pool size does two jobs: it sets the thread count of every loader pool, and it
			// sets the number of AllSiteCollector tasks per round in getAllSites.
			int poolSize = getIntAttribute("maxThreads") == 0 ?
					5 : getIntAttribute("maxThreads");
			configDetails.setPoolSize(poolSize);
			
			// The filter becomes the querytext of every site search that AllSiteCollector sends;
			// its spaces are replaced with %20 there.
			String siteCollectionFilter = Util.isEmpty(getStringAttribute("siteCollectionFilter")) ?
					"contentclass:STS_site" : getStringAttribute("siteCollectionFilter");
			configDetails.setSiteCollectionFilter(siteCollectionFilter);
			
			int queryTimeout = getIntAttribute("queryTimeout") == 0 ?
					60000 : getIntAttribute("queryTimeout");
			configDetails.setQueryTimeout(queryTimeout);
	        
			// Runs last, after the include and exclude lists are stored, so the cleanup acts on
			// the lists that were just read.
			listCleanUp();
	        
		} catch (GeneralException ge) {
			_log.error(() -> { return "General Exception while initializing Application attributes : " + ge.getMessage(); });
			throw new InvalidConfigurationException(ge.getMessage(), ge);
		}		
	}
	/**
	 * Removes every occurrence of the literal string "null" and of null elements from the include
	 * and exclude lists, in place. For example, [siteA, "null", null] becomes [siteA]. Empty lists
	 * are left untouched.
	 */
	public void listCleanUp() {
		 final List<String> toRemove = new ArrayList<String>();   
		 toRemove.add("null");
		 toRemove.add(null);
		 
		 if(!Util.isEmpty(configDetails.getIncludeSites())) configDetails.getIncludeSites().removeAll(toRemove);
		 if(!Util.isEmpty(configDetails.getExcludeSites())) configDetails.getExcludeSites().removeAll(toRemove);
	}
	
	/**
	 * Passes as soon as a token is available. If a token is already held, nothing is contacted and
	 * success is simply logged. Failures surface as InvalidConfigurationException from initialise
	 * or as ConnectorException from generateAccessToken.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {		
		LoggerUtil.setApplication(this.getApplication().getName());
		LoggerUtil.setAppType(this.getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		if(Util.isNullOrEmpty(_accessToken)){
			initialise();
			generateAccessToken();
			_log.debug(() -> { return "Access token generated  Successfully"; });
		}
		_log.info(()->{ return "test Connection  Successful";}); 
	}
	
	/**
	 * Asks AccessTokenManager for a token based on the current configDetails. Any exception,
	 * checked or not, becomes a ConnectorException whose text includes the cause.
	 */
	public void generateAccessToken() throws ConnectorException {
		try {
			AccessTokenManager tm = AccessTokenManager.getAccessTokenManager(configDetails,this);				
			_accessToken = tm.getAccessToken();
		} 
		catch (Exception e) {
			_log.error(()->{return "Access token Generation Failed " + e.getMessage();}); 
			throw new ConnectorException(" Access token Generation Failed with exception " + e);
		}
	}

	/**
	 * Declares a single default attribute, pageSize with value "500", matching the fallback that
	 * initialise applies.
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
	    List config = new ArrayList();
	    config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the SharePoint Online", false, "500"));
	       return config;
	}

	/**
	 * Handles partition aggregation. If it is configured for partition aggregation, then it will create partitions for user objects.
	 * 
	 * @param objectType
	 *            For partition aggregation its "account".
	 * @param suggestedPartitionCount
	 *            not used here; the partitions come from the configured user partition list.
	 * @param filter
	 *            not used here.
	 * @param ops
	 *            not used here.
	 * @return List of partition objects, or null if none were created.
	 * @throws ConnectorException
	 */
	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
			throws ConnectorException {
		// Partitions split account aggregation by login-name prefix. Each partition carries one
		// prefix and, when it could be resolved here, the site list.
		if (_isPartitionSupported) {
			List<Partition> partitions = new ArrayList<Partition>();
			List<String> partitionsObject = new ArrayList<String>();
			if (Connector.TYPE_ACCOUNT.equalsIgnoreCase(objectType)) {
				// When userPartitions is empty, the built-in list of 39 prefixes (A to Z, 0 to 9,
				// hyphen, apostrophe, underscore) is used and also written to connector state and
				// saved.
				if (Util.isEmpty(Util.csvToList(getStringAttribute("userPartitions")))) {
					partitionsObject = Util.csvToList("A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
					this.setConnectorState("userPartitions", "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
					this.saveConnectorState();
				} else
					partitionsObject = Util.csvToList(getStringAttribute("userPartitions"));
				// Resolving the sites once here lets every partition reuse one list instead of
				// each partition running its own search. A failure is only logged.
				if (getBooleanAttribute("allSites")) {
					try {
						this.initialise();
						this.generateAccessToken();
						this.getAllSites();
					} catch (ConnectorException e) {
						_log.error(() -> "Failed to get all sites during partitioning phase. Each partition will now attempt to get this info during it's execution ", e);
					}
				}

				if (!Util.isEmpty(partitionsObject)) {
					// Builds one partition per prefix, in list order. Every partition receives the
					// same _siteCollections set object as its SiteCollections attribute.
					for (int index = 0; index < partitionsObject.size(); index++) {
						Partition partition = new Partition();
						partition.setName(getPartitionName(objectType, index, partitionsObject.get(index)));
						partition.setObjectType(objectType);
						partition.setAttribute("value", partitionsObject.get(index));
						if (!Util.isEmpty(_siteCollections))
							partition.setAttribute("SiteCollections", _siteCollections);

						partitions.add(partition);
					}
				}

			}
			_log.debug(() -> new StringBuilder().append("Number of Partitions created : ").append(partitions.size()).toString());
			// Returns null rather than an empty list when the object type is not account or no
			// prefix produced a partition.
			return partitions.size() > 0 ? partitions : null;
		} else
			throw new UnsupportedOperationException("error_partition_aggregation_not_supported");
	}

	/**
	 * Creates the partition name, used for log verbosity.
	 * 
	 * @param type
	 *            Partition for "Account" types.
	 * @param currentPartition
	 *            Current partition counter.
	 * @param filter
	 * 			  Partition filter value.
	 * @return Partition name.
	 */
	private String getPartitionName(String type, int currentPartition, String filter) {
		// Builds a label for logs. For example, type "account", index 0 and filter "A" give
		// "ACCOUNT partition 1. Filter = A".
		return new StringBuilder().append(type.toUpperCase()).append(" partition ").append(currentPartition + 1).append(". Filter = ").append(filter).toString();
	}

	/**
	 * Handles partition iteration. It internally calls iterateObjects from the connector.
	 * 
	 * @param partition
	 *            the partition object for the current iteration.
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

		String partitionName = partition.getName();
		String objectType = partition.getObjectType();
		if (Util.isNullOrEmpty(objectType))
			throw new ConnectorException(new StringBuilder().append("objectType Not found for partition:").append(partitionName).toString());

		CloseableIterator<ResourceObject> objectsIterator = null;

		// The prefix stored by getIteratorPartitions, such as "A", travels to getUsers as the
		// partitionString option.
		String partitionString = (String) partition.getAttribute("value");

		// This replaces the connector's site set with the partition's own set. A partition has none
		// when partitioning could not resolve the sites; it then starts from an empty set, so the
		// sites are looked up again.
		_siteCollections = partition.getAttribute("SiteCollections") != null ? (Set<String>) partition.getAttribute("SiteCollections") : new HashSet<String>();

		Map<String, Object> ops = new HashMap<String, Object>();
		ops.put("partitionString", partitionString);
		// Must be set before delegating: getUsers only adds the prefix condition while this flag
		// is true.
		_isPartitionRequired = true;

		objectsIterator = iterateObjects(objectType, null, ops);

		return objectsIterator;
	}

	/**
	 * Looks up one account or one group by identity. For accounts, the identity is a login name
	 * searched on every site through createThreadPool. For groups, it is a group URL fetched
	 * directly by getAllGroups. A missing object, or an object type that is neither account nor
	 * group, ends in ObjectNotFoundException.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {

		_log.debug(() -> new StringBuilder().append("Get Object for  : ").append(objectType).toString());
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		ResourceObject ro = null;

		// Set before any query so that getUsers and getAllGroups switch to their single-object
		// URLs. The finally block below clears it again, also when the lookup fails.
		_isGetObject = true;

		if (Util.isNullOrEmpty(identity))
			throw new ConnectorException("Identity cannot be null");

		if (Util.isNullOrEmpty(_accessToken)) {
			this.initialise();
			this.generateAccessToken();
		}

		try {

			if (Connector.TYPE_ACCOUNT.equalsIgnoreCase(objectType)) {
				try {
					ro = createThreadPool(identity);
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			} else if (Connector.TYPE_GROUP.equalsIgnoreCase(objectType)) {
				// The identity itself is the group URL: while _isGetObject is set, getAllGroups
				// appends only "?$expand=Users" and returns the one group as a one-element list.
				List<Object> list = getAllGroups(identity, configDetails.getPageSize(), 0);
				if (!Util.isEmpty(list)) {
					ro = createGroupResourceObject(list.get(0));
				}
			}
			if (ro == null) {
				String userIdentity = identity;
				_log.error(() -> new StringBuilder().append("Object Not Found in Get Object : ").append(objectType).append(" : ").append(userIdentity).toString());
				throw new ObjectNotFoundException(new StringBuilder().append("Object Not found : ").append(objectType).append(" : ").append(userIdentity).toString());
			}
			String roDisplayName = ro.getDisplayName();
			_log.debug(() -> new StringBuilder().append("Resource Object created with display Name ").append(roDisplayName).toString());
		} catch (ConnectorException e) {
			_log.error(() -> new StringBuilder().append("Connector Exception from get object : ").append(objectType).append(e).toString());
			throw e;
		} finally {
			_isGetObject = false;
		}

		return ro;
	}

	/**
	 * Runs one UserPropertiesLoader per site, each looking up the identity on its own site, and
	 * keeps only the results that found a user. finalConsolidatedUser then merges them. When
	 * _siteCollections is empty, it is first filled from a site search or from the include list.
	 */
	private ResourceObject createThreadPool(String identity) throws Exception {
		ResourceObject ro = null;
		Set<SitesIterator> iter = null;
		try {

			if (Util.isEmpty(_siteCollections)) {
				if (configDetails.isAllSites()) {
					_siteCollections = this.getAllSites();
				} else
					_siteCollections = new HashSet<String>(configDetails.getIncludeSites());
			}

			List<Callable<SitesIterator>> userPropertiesLoader = new ArrayList<Callable<SitesIterator>>();

			// One loader per site, each looking up the requested identity
			for (String site : _siteCollections) {
				userPropertiesLoader.add(new UserPropertiesLoader(site, this, configDetails.getPageSize(), identity, null, configDetails));
			}
			if (this._threadPool == null) {
				_log.debug(() -> new StringBuilder().append("Thread Pool Initiated with PoolSize ").append(configDetails.getPoolSize()).toString());

				this._threadPool = new ThreadPoolExecutor(configDetails.getPoolSize(), configDetails.getPoolSize(), _keepAliveTime, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>());
			}

			// invokeAll blocks until every loader has finished. future.get rethrows a loader's
			// failure wrapped in ExecutionException, which fails the whole lookup.
			List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);

			iter = new HashSet<SitesIterator>();

			for (Future<SitesIterator> future : futures) {

				SitesIterator tempItr = future.get();

				// Sites where the identity was not found are left out, so finalConsolidatedUser
				// only merges sites that returned a row.
				if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0)
					iter.add(tempItr);
			}

			ro = finalConsolidatedUser(identity, iter);
		} catch (Exception e) {
			_log.error(() -> new StringBuilder().append("Exception in loadUserProperties for thread").append(e.getMessage()).toString());
			throw e;
		} finally {
			// The pool is shut down and set to null even on failure, so the next call to this
			// method, or to threadPoolExecutor, builds a new one.
			if (_threadPool != null) {
				_threadPool.shutdown();
				_threadPool = null;
			}
		}
		return ro;
	}

	/**
	 * Entry point for full aggregation. It reinitialises the configuration and token on every call
	 * and rejects delta aggregation. It returns a SiteCollectionsIterator whose constructor
	 * already resolves the sites and loads the first users or prepares the group iterators, so
	 * most failures appear here rather than in next().
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

		_log.debug(() -> new StringBuilder().append("--Aggregation Starts for --").append(objectType).toString());
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		this.initialise();
		this.generateAccessToken();

		String partitionFilter = null;
		Boolean isDeltaAgg = Util.getBoolean(options, "deltaAggregation");
		if (isDeltaAgg)
			throw new UnsupportedOperationException(new Message("error_o365_spo_delta_aggregation_not_supported", new Object[0]).toString());

		try {
			// A missing options map or a missing partitionString leaves partitionFilter null,
			// which makes the iterator load all sites in parallel instead of building filtered
			// SitesIterators one by one.
			if (options != null && options.get("partitionString") != null)
				partitionFilter = (String) options.get("partitionString");

			AccessTokenManager accessTokenManager =  new AccessTokenManager(configDetails, this);
			accessTokenManager.setUpdateRefreshTokenInApp(true);

			return new SiteCollectionsIterator(objectType, configDetails.getPageSize(), this, null, partitionFilter, configDetails);

		} catch (ConnectorException e) {
			_log.error(() -> new StringBuilder().append("Connector Exception while iterate objects :").append(e.getMessage()).toString());
			throw new ConnectorException(e);
		}
	}

    /**
     * Lists site collections through the search API in parallel rounds until a collector reports a
     * page with RowCount 0. It then merges all pages into _siteCollections, removes the excluded
     * sites, and returns that same set object, so callers that assign the result keep the field's
     * own set.
     */
    public Set<String> getAllSites() throws ConnectorException {
        _log.debug(() -> {
            String executingMethod = "Get all Sites : spawning Threads";
            return executingMethod;
        });
        int intialRowLimit = 0;
        // Rows are fetched in rounds of getPoolSize() tasks. Each task takes getRowLimit() rows
        // from its own start row (the search's rows count from 0), so with 4 threads and a limit of
        // 500 the first round starts at 0, 500, 1000 and 1500, and the next at 2000.
        ExecutorService es = Executors.newFixedThreadPool(configDetails.getPoolSize());
        // Holds one site set per finished task, across all rounds. Duplicates across pages
        // collapse when the sets are merged into _siteCollections.
        ConcurrentLinkedQueue<Set<String>> dataMapQueue = new ConcurrentLinkedQueue<>();
        ConcurrentHashMap<String, Future<Set<String>>> runningTasks = new ConcurrentHashMap<>();
        // A collector of a listing that failed may still have set the flag; each listing starts
        // without it.
        _stopIteration = false;
        // Submit batches of site queries until _stopIteration is set
        while (true) {
            if (_stopIteration) {
                _stopIteration = false;
                // Only reached after a whole round has completed, so every page gathered so far,
                // including the final empty one, is merged.
                for (Set<String> sites : dataMapQueue) {
                    _siteCollections.addAll(sites);
                }
                // Exclusion matches exact URL strings: a site must appear in the exclusion list
                // exactly as the search returned it to be removed.
                if (!Util.isEmpty(configDetails.getExcludeSites())) {
                    _siteCollections.removeAll(configDetails.getExcludeSites());
                }
                _log.info(() -> {
                    String executingMethod = "Site Collections retrieved # " + _siteCollections.size();
                    return executingMethod;
                });
                try {
                    es.shutdown();
                } catch (SecurityException ex) {
                    _log.info(() -> {
                        String executingMethod = "Failed to shutdown threadpool " + ex;
                        return executingMethod;
                    });
                }
                return _siteCollections;
            }
            // The keys allSite1 to allSiteN are reused every round, so each put replaces the
            // previous round's future and the map only ever holds the current round.
            for (int i = 1; i <= configDetails.getPoolSize(); i++) {
                runningTasks.put("allSite" + i, es.submit(new AllSiteCollector(intialRowLimit, configDetails.getRowLimit(), configDetails)));
                intialRowLimit = intialRowLimit + configDetails.getRowLimit();
            }
            // Waits for every future of the round before the loop checks _stopIteration again, so
            // a flag set by any task in the round is seen before more rows are requested. A failed
            // task shuts the pool down, passes through exceptionBucketing and ends the listing
            // with a ConnectorException.
            for (Map.Entry<String, Future<Set<String>>> m : runningTasks.entrySet()) {
                try {
                    dataMapQueue.add(m.getValue().get());
                } catch (Exception e) {
                    _log.error(() -> {
                        String executingMethod = "Exception while Running Threads " + e.getMessage();
                        return executingMethod;
                    });
                    es.shutdown();
                    SPOConnectionManager.exceptionBucketing(e);
                    throw new ConnectorException(e);
                }
            }
        }
    }
    /*
     * Used to get users
     */

    public List<Object> getUsers(String siteCollectionUrl, int pageSize, int endRow, String identity, String partitionFilter)
                    throws ConnectorException, IOException {
        // The public form starts with no renewal done, so one retry after a 401 is allowed.
        return getUsers(siteCollectionUrl, pageSize, endRow, identity, partitionFilter, false);
    }

    // tokenRenewed is true on the one retry with a new token after a 401; no second renewal follows.
    private List<Object> getUsers(String siteCollectionUrl, int pageSize, int endRow, String identity, String partitionFilter,
                    boolean tokenRenewed) throws ConnectorException, IOException {
        // Builds one users request for a site. While _isGetObject is set, it asks for a single
        // user by login name. Otherwise it asks for a page of $top=pageSize users skipping endRow,
        // ordered by LoginName. It returns the raw JSON maps, or an empty list for an empty body
        // or a status other than 200 or 401.
        String siteUrlForGetUser = siteCollectionUrl;
        _log.debug(() -> {
            String executingMethod = "Get users Method for : " + siteUrlForGetUser + " with page Size " + pageSize;
            return executingMethod;
        });
        String encodedIdentity = identity;
        if (Util.isNotNullOrEmpty(identity)) {
            // The identity goes into the @v query parameter, so it is form-encoded; a space, for
            // example, becomes "+".
            encodedIdentity = URLEncoder.encode(identity, "UTF-8");
        }
        // Only a URL that contains a space is lower-cased and given %20. For the paged request,
        // getURLEncoded keeps that %20, because it first encodes it to %2520 and then maps %2520
        // back to %20.
        if (siteCollectionUrl.contains(" ")) {
            siteCollectionUrl = siteCollectionUrl.toLowerCase().replaceAll(" ", "%20");
        }
        List<Object> siteUsers = new ArrayList<>();
        URL url = null;
        /* PrincipalType 1 = user, 4 = security group */
        String principalUserType = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))";
        HttpURLConnection _urlConnection = null;
        List<String> listOfSupportedSymbols = Arrays.asList("'", "-", "_");

        try {
            // With domain groups skipped, the filter keeps PrincipalType 1 only, which replaces
            // the default that also admits type 4.
            if (configDetails.isSkipDomainGroups()) {
                principalUserType = "&$filter=PrincipalType+eq+1";
            }
            if (_isGetObject) {
                url = new URL((siteCollectionUrl) + String.format("/_api/web/siteusers(@v)?@v='%s'&$expand=Groups", encodedIdentity));
            } else {
                if (_isPartitionRequired && Util.isNotNullOrEmpty(partitionFilter)) {
                    String searchQueryMembers = null;
                    // An apostrophe prefix is written twice because an OData string literal
                    // escapes a quote by doubling it. Every other prefix gets a second, OR-ed
                    // startswith clause with its lower-case form. For example, "A" matches both
                    // the "A" and the "a" start after the membership prefix.
                    switch (partitionFilter) {
                    case "'":
                        searchQueryMembers = URLEncoder
                                        .encode("i:0#.f|membership|" + partitionFilter + partitionFilter, "UTF-8");
                        searchQueryMembers = String.format("+and+(startswith(LoginName,'%s'))", searchQueryMembers);
                        principalUserType = principalUserType + searchQueryMembers;
                        break;
                    default:
                        searchQueryMembers = URLEncoder.encode("i:0#.f|membership|" + partitionFilter, "UTF-8");
                        searchQueryMembers = String.format("+and+(startswith(LoginName,'%s'))", searchQueryMembers);
                        String searchQueryGuests = "";
                        // The three symbol prefixes have no distinct lower-case form, so they get
                        // no second clause.
                        if (Util.isNotNullOrEmpty(partitionFilter.toLowerCase()) && !listOfSupportedSymbols.contains(partitionFilter)) {
                            searchQueryGuests = URLEncoder.encode("i:0#.f|membership|" + partitionFilter.toLowerCase(), "UTF-8");
                            searchQueryGuests = String.format("+or+(startswith(LoginName,'%s'))", searchQueryGuests);
                        }
                        principalUserType = principalUserType + searchQueryMembers + searchQueryGuests;
                        break;
                    }
                }
                // Paged request. With pageSize 500 and endRow 1000, for example, the URL ends in
                // $top=500&$skip=1000, which is the third page.
                url = new URL(getURLEncoded(siteCollectionUrl) + String.format(
                                "/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc",
                                principalUserType, pageSize, endRow));
            }
            _urlConnection = (HttpURLConnection) url.openConnection();

            // processGETRequest returns the HTTP status code; the body is read only for 200.
            int processGETRequest = SPOConnectionManager.processGETRequest(url, _urlConnection, _accessToken);
            switch (processGETRequest) {
            case HttpURLConnection.HTTP_OK:
                String jsonResponse;
                try (BufferedReader buffer = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream()))) {
                    jsonResponse = buffer.lines().collect(Collectors.joining("\n"));
                }
                if (Util.isNotNullOrEmpty(jsonResponse)) {
                    // A single-user lookup returns the user object itself. A paged call returns an
                    // object whose "value" member holds the array of users.
                    Map<String, Object> _jsonObject = (Map<String, Object>) JsonUtil.parseJson(jsonResponse);
                    if (_isGetObject) {
                        siteUsers.add(_jsonObject);
                    } else {
                        siteUsers = (List<Object>) _jsonObject.get("value");
                    }
                }
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // On 401 the token is renewed and the same request is retried once by recursion; a
                // 401 on that retry is an error. URLs containing "-my" are not retried and give an
                // empty list.
                if (!url.toString().contains("-my")) {
                    if (tokenRenewed)
                        throw new ConnectorException("Failed to fetch users. Response code : " + processGETRequest);
                    initialise();
                    generateAccessToken();
                    siteUsers = getUsers(siteCollectionUrl, pageSize, endRow, identity, partitionFilter, true);
                }
                break;
            // Any other status leaves the empty list and raises nothing.
            default:
            }

        } catch (Exception ex) {
            _log.error(() -> {
                String executingMethod = "Exception While fetching Users  : " + ex.getMessage();
                return executingMethod;
            });
            // Every failure, including the ConnectorException from a second 401, is passed through
            // exceptionBucketing and the exception it returns is thrown. The connection is
            // disconnected in finally either way.
            throw SPOConnectionManager.exceptionBucketing(ex);
        } finally {
            if (_urlConnection != null) {
                _urlConnection.disconnect();
            }
        }
        return siteUsers;
    }
    /*
     * Used to populate user map
     */

    public Map populateUserMap(Object user, String url) throws SchemaNotDefinedException {
        _log.debug(() -> {
            String executingMethod = "Populating User Map ";
            return executingMethod;
        });
        Map userMap = new HashMap();
        boolean isExcluded = false;
        // Exclusion is a case-sensitive substring test: an entry "app" excludes any user whose
        // LoginName or Title contains "app" anywhere.
        for (String item : configDetails.getUserExclusionList()) {
            String name = ((String) ((Map) user).get("LoginName"));
            String title = ((String) ((Map) user).get("Title"));
            if (name.contains(item) || title.contains(item)) {
                isExcluded = true;
                break;
            }
        }
        if (!isExcluded) {
            Map userperMap = new HashMap();
            userperMap = (Map) user;
            Iterator<Object> keys = userperMap.keySet().iterator();
            while (keys.hasNext()) {
                Object key = keys.next();

                // The Groups key is written from inside forEach, so a user whose Groups array is
                // empty gets no Groups attribute at all.
                if ("Groups".equalsIgnoreCase(key.toString())) {

                    List<Object> groups = (List<Object>) userperMap.get(key);
                    List<String> groupInfo = new ArrayList<>();
                    groups.forEach(group -> {
                        Map groupMap = (Map) group;
                        groupInfo.add((String) groupMap.get("odata.id"));
                        userMap.put("Groups", groupInfo);
                    });

                } else if ("Title".equalsIgnoreCase(key.toString())) {
                    String title = (String) userperMap.get("Title");
                    // Splits on single spaces. For example, Title "A B C" gives FirstName "A" and
                    // LastName "B", and the whole title stays in Name.
                    String[] array = title.split(" ");
                    if (array.length >= 1) {
                        userMap.put("FirstName", array[0]);
                    }
                    if (array.length >= 2) {
                        userMap.put("LastName", array[1]);
                    }

                    userMap.put("Name", title);
                } else if ("Id".equalsIgnoreCase(key.toString())) {
                    // Any case of "Id" is stored under the key "ID".
                    userMap.put(key.toString().toUpperCase(), userperMap.get("Id"));
                } else {
                    userMap.put(key, userperMap.get(key));
                }
            }
            // PrincipalType 4 is a security (domain) group
            if ((!configDetails.isSkipDomainGroups()) && (4 == ((Integer) userMap.get("PrincipalType")))) {
                userMap.put("IsDomainGroup", true);
            }
            // Each list holds one site here; finalConsolidatedUser later concatenates these
            // per-site lists when the same user appears on several sites.
            if (!Util.isEmpty(userMap) && Util.isNotNullOrEmpty(url)) {
                Set<String> siteCollections = new HashSet<>();
                siteCollections.add(url);
                List<String> sitecoll = new ArrayList<>();
                sitecoll.addAll(siteCollections);
                userMap.put("SiteCollections", sitecoll);

                // The site appears in AdminOfSites only when IsSiteAdmin is present and true.
                if (userperMap.containsKey("IsSiteAdmin") && ((Boolean) userperMap.get("IsSiteAdmin"))) {
                    Set<String> adminSiteCollection = new HashSet<>();
                    adminSiteCollection.add(url);
                    List<String> adminSitecoll = new ArrayList<>();
                    adminSitecoll.addAll(adminSiteCollection);
                    userMap.put("AdminOfSites", adminSitecoll);
                }
            }
        }
        return userMap;
    }

/*
* Executes every request received in the ProvisioningPlan.
* Each request is read and the specified operation is performed by calling the matching
* method for the request, running any configured pre and post scripts through the IQService.
*/    
@Override
public ProvisioningResult provision(ProvisioningPlan plan)
		throws ConnectorException, GeneralException {
	
	// Processes the requests in plan order. It returns the result of the last request processed,
	// not a combined result, while each request keeps its own result. An empty request list
	// returns the initial empty result.
	ProvisioningResult connectionResult = null;
	List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<ProvisioningPlan.AccountRequest>();
	ProvisioningPlan.AbstractRequest req;
	connectionResult= new ProvisioningResult();
	
	//if the Plan is empty then give the error.
	if (plan == null) {
		_log.error(() -> "ProvisioningPlan is null");
		// A null plan is rejected through exceptionBucketing before anything else is read.
		throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
	}
	else {
		 try
		 {
			 
			 // Log the logging copy of the plan rather than the plan itself.
			 final String planToXml = ProvisioningPlan.getLoggingPlan(plan).toXml();
			 _log.debug(() -> "provisioning plan: \n" + planToXml);
		 }
		 catch(Throwable e)
		 {
			 _log.error(() -> "Unable to serialize plan");
		 }
	}
	List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
	boolean isPreScriptConfigured = false;

	if (requests != null) {
		// The token is fetched only when none is held. A failure here is printed and the loop
		// still runs.
		if(Util.isNullOrEmpty(_accessToken)) {
			try {
				
				// No access token yet, so initialise the connection and obtain one.
				initialise();
				
				generateAccessToken();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (Iterator<ProvisioningPlan.AbstractRequest> iterator = Util.safeIterable(requests).iterator(); iterator.hasNext(); ) {
			req = iterator.next();
			ProvisioningPlan.ObjectOperation operation = req.getOp();
			final Schema schema = getSchema(req);
			final String OBJTYPE = schema.getObjectType();
			// Deleting an account, enabling or disabling aborts the whole plan with a
			// ConnectorException thrown outside the per-request try, so later requests are not
			// processed. Earlier requests keep the results already set on them.
			if ((operation == ProvisioningPlan.ObjectOperation.Delete && OBJTYPE.equalsIgnoreCase("account")) || operation == ProvisioningPlan.ObjectOperation.Enable 
					|| operation == ProvisioningPlan.ObjectOperation.Disable) {
				throw new ConnectorException(operation.toString() + " operation is not supported by the connector");
			}
			else {
				ProvisioningResult result = null;
				try
				{
					final String NATIVE_IDENTITY = req.getNativeIdentity();
					_log.info(() -> "Handling provisioning request for id:"+NATIVE_IDENTITY);
					ProvisioningPlan.ObjectOperation op = req.getOp();
					Map<String,Object> data = new HashMap<String,Object>();
					// Fills data with the preScript and postScript rules whose type matches this
					// operation, plus the encoded application attributes, when the application has
					// nativeRules.
					IncludeRules(op.toString(),data);
					// If application has related prescript then execute the prescript
					if(data.containsKey("preScript") ) {
						
						_log.debug(()->"Application has PreScript configured for the requested operation");
						data.put("Request", req);
						// The script may return an updated request that replaces req. Only an
						// AccountRequest replacement sets isPreScriptConfigured, which later
						// replaces the plan's account requests.
						RpcResponse iqserviceResponse = callIQService(data, "runBeforeScript");
						if(iqserviceResponse != null) {
							Map  responseAttrbutes = iqserviceResponse.getResultAttributes();
							if(!Util.isEmpty(responseAttrbutes))
							{
								if(responseAttrbutes.get("updated_request") != null)
								{
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
									if(req != null  && req instanceof ProvisioningPlan.AccountRequest)
									{
										//it tells the script updated something/script execution is successful.
										isPreScriptConfigured = true;
									}
								}
							}
						}
					}
					
					// Read after the pre-script, so attribute changes made by the script are the
					// ones executed.
					List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
					
					// Checking if the operation is create then call the create method
					if (op == ProvisioningPlan.ObjectOperation.Create) {
						result = create(req, attrRequests);
						if(result.isFailed()) {
							_log.info(()->"Create Account operation failed");
						}
					}
					else if (op == ProvisioningPlan.ObjectOperation.Modify || op==null) {
						if(OBJTYPE.equalsIgnoreCase("account")) {
							// Calling the updateAccount method
							result = updateAccount(req.getNativeIdentity(), attrRequests);
							if(result.isFailed()) {
								_log.info(()->"Update Account operation failed");
							}
						}
						else {
							// Calling the updateGroup method
							result = updateGroup(req.getNativeIdentity(), attrRequests);
							if(result.isFailed()) {
								_log.info(()->"Update Group operation failed");
							}
						}
						
					}
					else if (op == ProvisioningPlan.ObjectOperation.Delete) {
						result = deleteGroup(req);
					}
					if(result.isCommitted()) {
						_log.info(()->"Account Updated Successfully");
					}
					
					// For a failed result, shouldRetry is consulted once per error message,
					// stopping at the first message for which it returns true.
					if(result != null && "failed".equals(result.getStatus())) {
						List<Message> errors = result.getErrors();
						for(Message msg : errors) {
							if(shouldRetry(null, msg.getMessage(), result)) {
								break;
							}
						}
					}
					
					// Storing the result of the operation on the request
					req.setResult(result);
					
					
					// If application has related postScript then execute the postScript
					if(data.containsKey("postScript")) {
						
						_log.debug(()->"Application has PostScript configured for the requested operation");
						data.put("Request", req);
						
						// The rules that have been stored in the data map are sent to the IQService.
						RpcResponse iqserviceResponse = callIQService(data, "runAfterScript");
						
						// If the script returns an updated request object then it replaces the current request.
						if(iqserviceResponse != null) {
							// An updated request from the post-script replaces req, which the
							// finally block below collects. Script messages are added to the
							// result as warnings.
							Map  responseAttrbutes = iqserviceResponse.getResultAttributes();
							if(!Util.isEmpty(responseAttrbutes))
							{
								if(responseAttrbutes.get("updated_request") != null)
								{
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
								}
							}
							
							if(iqserviceResponse.hasMessages()) {
							List<String> resultMessages = iqserviceResponse.getMessages();
							for(String warn : resultMessages) {
								if(Util.isNotNullOrEmpty(warn)) {
									result.addWarning(warn);
								}
							}
						  }
						}
					}
				}
				
				catch(Throwable t)
				{
					// Any Throwable from one request becomes that request's error result, and the
					// loop moves on to the next request.
					result = new ProvisioningResult();
					result.addError(t);
					shouldRetry(null, t.getMessage(), result);
					req.setResult(result);
					connectionResult= result;
					_log.error(()-> t.getMessage());
				}
				finally
				{
					// Collects every AccountRequest, including any replaced by scripts, in plan
					// order. The list replaces the plan's account requests only when a pre-script
					// returned an updated AccountRequest.
					if(req!=null && req instanceof ProvisioningPlan.AccountRequest) {
						   tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
					}
					
					connectionResult = result;
				}
				
			}
			
		}
		if(isPreScriptConfigured){
			plan.setAccountRequests(tempAccRequest);
			isPreScriptConfigured = false;
		}
	} else {
		_log.error(() -> "ProvisioningPlan does not contain request object");
		throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
	}
	return connectionResult;
}


/*
* This method determines the type of Object the plan have to perform the operation(Account/Group).
*/
private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
	// Every request that is not an AccountRequest is treated as a group request.
	final Schema schema;
	if (req instanceof ProvisioningPlan.AccountRequest) {
		schema = this.getApplication().getSchema("account");
	} else {
		schema = this.getApplication().getSchema("group");
	}
	return schema;    
}

	/*
	* This method sends the given data to the IQService script executor for the given rule type
	* and returns the response.
	*/
	public RpcResponse callIQService(Map<String, Object> data, String ruleType)
			throws Exception {
		// Sends data to the IQService ScriptExecutor, with ruleType naming the script phase
		// ("runBeforeScript" or "runAfterScript"). Exceptions propagate to the caller.
		RPCService rpcsvc = getService();
		RpcRequest req = new RpcRequest("ScriptExecutor", ruleType, data);
		RpcResponse response = rpcsvc.execute(req);
		return response;
	}

	/*
	 * This method receives the operation type as input and compares it with the type of each native rule.
	 * The rules corresponding to the operation type are stored in the data map along with the application attributes.
	 */
	private void IncludeRules(String operation,
			Map<String, Object> data) throws Exception {
		// Runs only when the application has a nativeRules attribute. A rule matches when its
		// type's message key equals "rule_type_before_" or "rule_type_after_" plus the operation
		// name, ignoring case. For example, operation Create matches "rule_type_before_Create". A
		// later matching rule overwrites an earlier one in data.
		if (getAttributes().containsKey("nativeRules")) {
			String strOperation = "";
			strOperation = operation;
			final String strPreScriptType = "rule_type_before_" + strOperation;
			final String strPostScriptType = "rule_type_after_" + strOperation;
			ArrayList<?> rules = null;
			Rule rule;
			Map<String, Object> app = new HashMap<String, Object>();
			rules = (ArrayList<?>) getAttributes().get("nativeRules");
			//iterate through the rules to get the required rule.
			for (Iterator<?> iterator = rules.iterator(); iterator.hasNext(); ) {
				String strRuleName = (String) iterator.next();
				rule = (Rule) this.getConnectorServices().getObject(Rule.class, strRuleName);
				if (rule != null) {
					// The rule from deepCopy replaces the looked-up rule before its password
					// attribute is rewritten.
					rule = (Rule) this.getConnectorServices().deepCopy(rule);
					
					final Rule.Type RULE_TYPE = rule.getType();
					String password = (String) rule.getAttributeValue("password");
					if (password != null) {
						// The stored password is decrypted and then encoded with RPCService.encode
						// before it is sent to the IQService.
						rule.setAttribute("password", RPCService.encode(this.getConnectorServices().decrypt(password)));
					}
					final String preScriptticks = RULE_TYPE.getMessageKey();
					if (preScriptticks.equalsIgnoreCase(strPreScriptType)) {
						data.put("preScript", rule);
						}
					else if (preScriptticks.equalsIgnoreCase(strPostScriptType)) {
						data.put("postScript", rule);
					}
				}
			}
			// Added whenever nativeRules exists, even when no rule matched.
			app = EncodePasswords();
			data.put("Application", app);
		}
	}

/*
 * This method takes care of encoding the password and client secret attributes of the application before sending them to the IQService.
 */
	private Map<String, Object> EncodePasswords() throws Exception {
		// Starts from the attribute map of a deep copy of the application. Only password and
		// client_Secret are replaced by their RPCService.encode form; every other attribute passes
		// through unchanged.
		Map<String, Object> attributes  = new HashMap<String, Object>();
		Application appObj  = (Application)this.getConnectorServices().deepCopy(this.getApplication());
		attributes = appObj.getAttributes();
		
		if (attributes.get("password") != null) {
			final String ENCODED_VALUE = RPCService.encode(attributes.get("password").toString());
			attributes.put("password", ENCODED_VALUE);
		}
		if (attributes.get("client_Secret") != null) {
			final String ENCODED_VALUE = RPCService.encode(attributes.get("client_Secret").toString());
			attributes.put("client_Secret", ENCODED_VALUE);
		}
		
		return attributes;
}
    /**
     * Site collection URLs shared by aggregation, getObject and create. getAllSites, partitions
     * and listOfSitesFromGroupId fill or replace this set, and GroupIterator removes sites from it
     * as they are exhausted.
     */
    private Set<String> _siteCollections = new TreeSet<String>();

    /**
     * A cause takes precedence over the message. For example, an exception wrapping an IOException
     * with message "x" yields "java.io.IOException: x"; the exception's own toString is the last
     * fallback.
     */
    public String getExceptionMessage(Exception expObj) {
        String exceptionMsg = null;
        if (expObj.getCause() != null) {
            exceptionMsg = expObj.getCause().toString();
        } else if (expObj.getMessage() != null) {
            exceptionMsg = expObj.getMessage();
        } else {
            exceptionMsg = expObj.toString();
        }
        return exceptionMsg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ProvisioningResult create(AbstractRequest req, List<AttributeRequest> attrRequests)
            throws ConnectorException {
        // Creates an account by adding the new login to its requested groups through
        // updateAccount, or creates a group through createGroup. It then writes the created
        // object's identity back onto the request.
        ProvisioningResult result = new ProvisioningResult();
        try {
            Schema schema = this.getSchema(req);
            String objectType = schema.getObjectType();
            String objectID = "";
            ResourceObject object;
            String nativeIdentity = null;

            if (objectType.equalsIgnoreCase("account")) {
                // the last non-empty userName attribute wins
                for (AttributeRequest attReq : Util.safeIterable(attrRequests)) {
                    String attrName = attReq.getName();
                    if (attrName.equalsIgnoreCase("userName")) {
                        String userName = (String) attReq.getValue();
                        if (Util.isNotNullOrEmpty(userName)) {
                            // The membership prefix is joined to the trimmed name, so " user1 "
                            // yields the prefix followed by "user1".
                            nativeIdentity = "i:0#.f|membership|" + userName.trim();
                        }
                    }
                }

                if (Util.isEmpty(nativeIdentity)) {
                    throw new InvalidRequestException("error_User_Name_empty");
                }

                final String userID = nativeIdentity;
                _log.debug(() -> "Native Identity after adding prefix - " + userID);

                // Tells updateAccount to read the new account back once a membership POST
                // succeeds.
                _isCreateOperation = true;
                result = updateAccount(nativeIdentity, attrRequests);

            } else if (objectType.equalsIgnoreCase("group")) {
                result = createGroup(req, attrRequests);
            }

            // updateAccount sets an object only when that read-back worked. A request type that is
            // neither account nor group leaves no object, and a warning is added.
            object = result.getObject();

            if (object != null) {
                objectID = object.getIdentity();
                if (Util.isNotNullOrEmpty(objectID)) {
                    req.setNativeIdentity(objectID);

                    final String objectMapData = "Object " + nativeIdentity + "created with RO : "
                            + object.toMap().toString();
                    _log.debug(() -> objectMapData);

                } else {
                    _log.debug(() -> "Identity attribute is null or empty for newly created object");
                }
            } else {
                _log.warn(() -> "Get operation after create, returned null");
                result.addWarning("error_Get_Return_null");
            }

        } catch (Exception ex) {
            String message = this.getExceptionMessage(ex);
            _log.error(() -> "Exception occurred.  " + message);

            // When shouldRetry returns false, a ConnectorException is thrown; otherwise the result
            // is stored on the request and returned.
            if (!shouldRetry(ex, message, result)) {
                throw new ConnectorException("Exception occurred.  Error message - " + message);
            } else {
                req.setResult(result);
            }
        }
        return result;
    }

    /**
     * This method is responsible for providing the update operation support to
     * the connector. This method processes the request based on the input
     * attribute provided and makes calls to the sharepoint REST API's to manage
     * users it's group memberships.
     *
     *
     * @param nativeIdentifier,
     *            unmodified native identity of the user
     * @param items,
     *            containing the requested attributes from BranoBex
     * @return ProvisioningResult, containing all the data describing the result
     *         of the operation
     * @throws Exception
     *
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ProvisioningResult updateAccount(String nativeIdentifier, List<AttributeRequest> items) throws Exception {
        // Only attribute requests named exactly "Groups" are processed, and each value is a group
        // URL that produces one POST. Per-value errors go into a separate result attached to that
        // attribute request, so proResult turns failed only when the outer try catches an
        // exception.
        ProvisioningResult proResult = new ProvisioningResult();
        ProvisioningResult result = null;
        List<String> lstItem = null;
        List<String> reqGroups = new ArrayList<String>();
        ResourceObject object = null;

        proResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
              SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_Native_Identity_empty"));
            }
            for (AttributeRequest item : Util.safeIterable(items)) {

                if (!item.getName().equals("Groups")) {
                    continue;
                } else {
                    result = new ProvisioningResult();
                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);

                    _log.debug(() -> "Operation requested - " + item.getOperation());

                    // A single string value is wrapped in a one-element list, so one loop handles
                    // both forms.
                    if (item.getValue() instanceof List) {
                        lstItem = (List) item.getValue();
                    } else {
                        lstItem = new ArrayList<String>();
                        lstItem.add((String) item.getValue());
                    }

                    for (String temp : Util.safeIterable(lstItem)) {

                        _log.debug(() -> "Processing group membership - " + temp);

                        ProvisioningPlan.Operation op = item.getOperation();
                        // A Set operation records error_Operation_Set_not_supported on the
                        // attribute request's result.
                        if (op.equals(ProvisioningPlan.Operation.Set)) {
                            result.setStatus(ProvisioningResult.STATUS_FAILED);
                            result.addError("error_Operation_Set_not_supported");
                            item.setResult(result);
                        }

                        // The body depends on the operation: Add sends odata.type SP.User with
                        // LoginName, Remove sends loginName, and any other operation sends an
                        // empty map.
                        Map jsonReqObject = this.getAccountJSONObject(nativeIdentifier, op);
                        HttpURLConnection urlConnection = null;
                        try {
                            StringBuffer paramBuffer = new StringBuffer();
                            paramBuffer.append(JsonUtil.toJson(jsonReqObject));

                            URL url = new URL(this.getURLEncoded(this.GetGrpRestAPIUrl(temp, op)));
                            urlConnection = (HttpURLConnection) url.openConnection();

                            SPOConnectionManager.processPOSTRequest(url, "POST", paramBuffer, urlConnection,
                                    _accessToken, true, false);
                            // One successful POST is enough to mark the create as succeeded; only
                            // the group URLs whose POST succeeded are recorded for the read-back.
                            _isCreateOpSuccess = true;
                            reqGroups.add(temp);
                        } catch (Exception ex) {
                            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: "
                                    + this.getExceptionMessage(ex);
                              result.setStatus(ProvisioningResult.STATUS_FAILED);
                              result.addError(errorMsg);
                              item.setResult(result);
                        } finally {
                            // Close the connection
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: "
                    + this.getExceptionMessage(ex);
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
            proResult.addError(errorMsg);
        }

        if (!Util.isEmpty(proResult.getErrors())) {
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
        } else if (_isCreateOperation && _isCreateOpSuccess) {
            try {
                this.listOfSitesFromGroupId(reqGroups);
                object = new ResourceObject();
                object = this.getObject("account", nativeIdentifier, null);
                proResult.setObject(object);
            } catch (Exception ex) {
                // A failed read-back only adds a warning; the create itself stays committed.
                String errorMsg = ex.getMessage();
                proResult.addWarning(
                        "Error occurred while fetching user " + nativeIdentifier + " - " + errorMsg);
            } finally {
                _isCreateOperation = false;
                _isCreateOpSuccess = false;
                if (!Util.isEmpty(_siteCollections)) {
                    _siteCollections.clear();
                }
            }
        }

        return proResult;
    }

    /**
     * Collects the site collection URLs of the given group URLs (the part
     * before "_api") into the site collection set.
     *
     * @param reqGroups
     *            Group Urls whose site collections are collected
     */
    private void listOfSitesFromGroupId(List<String> reqGroups) {
        String siteCollection = null;
        int index = -1;
        if (!Util.isEmpty(reqGroups)) {
            for (String group : Util.safeIterable(reqGroups)) {
                if (Util.isNotNullOrEmpty(group)) {
                    index = group.indexOf("_api");
                    if (index >= 0) {
                        // Cuts at the character before "_api". For example,
                        // "<site>/_api/Web/SiteGroups/GetById(3)" gives "<site>".
                        siteCollection = group.substring(0, index - 1);
                        if (siteCollection.contains(" ")) {
                            siteCollection = siteCollection.toLowerCase().replace(" ", "%20");
                        }
                        _siteCollections.add(siteCollection);
                    }
                }
            }
        }
    }

    private Map getAccountJSONObject(String nativeIdentifier, ProvisioningPlan.Operation op) {
        Map jsonReqObject = new HashMap();

        if (op.equals(ProvisioningPlan.Operation.Add)) {
            jsonReqObject.put("odata.type", "SP.User");
            jsonReqObject.put("LoginName", nativeIdentifier);
        } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
            jsonReqObject.put("loginName", nativeIdentifier);
        }
        return jsonReqObject;
    }

    // Url formation for Deletion of user from specific group
    // URL - <Group URL>/GetById(3)/users/removeByLoginName
    // Url formation for Addition of user for any Group
    // URL - <Group URL>/GetById(3)/users
    private String GetGrpRestAPIUrl(String groupUrl, ProvisioningPlan.Operation op) throws Exception {
        String grpApiURL = null;
        // Http Post URL hardcoded "GetById(.)"
        if (groupUrl.contains("GetById")) {
            // url is everything before the character preceding "GetById", and grpID runs from the
            // first "(" to the end. For example, "<site>/_api/web/sitegroups/GetById(7)" gives
            // "<site>/_api/web/sitegroups" and "(7)".
            String url = groupUrl.substring(0, groupUrl.indexOf("GetById") - 1);
            String grpID = groupUrl.substring(groupUrl.indexOf("("));
            // For that example, a delete yields ".../sitegroups/removebyid(7)", an update with no
            // operation yields ".../sitegroups(7)", Remove yields
            // ".../sitegroups(7)/users/removeByLoginName", and Add yields
            // ".../sitegroups(7)/users".
            if (op == null && _isDeleteGrpOP) {
                grpApiURL = url + "/removebyid" + grpID;
            } else if (op == null) {
                grpApiURL = url + grpID;
            } else if (op == ProvisioningPlan.Operation.Remove) {
                grpApiURL = url + grpID + "/users/removeByLoginName";
            } else {
                grpApiURL = url + grpID + "/users";
            }
            if (Util.isNotNullOrEmpty(grpApiURL)) {
                // A URL containing a space is lower-cased as a whole before its spaces become %20.
                if (grpApiURL.contains(" ")) {
                    // encode spaces in the URL
                    grpApiURL = grpApiURL.toLowerCase().replace(" ", "%20");
                }
            }
            return grpApiURL;
        } else {
            // A group URL without "GetById" cannot be split into site and id, so it is rejected.
            String errMsg = "GetById string expected in Group Url";
            throw new Exception(errMsg);
        }
    }
	
	public ProvisioningResult createGroup(AbstractRequest omRequest, 
			List<AttributeRequest> attributeRequests){
		
		// Creates a SharePoint group from the SiteCollection and Title attribute requests by
		// POSTing to the site's sitegroups endpoint. Errors do not propagate: they come back as a
		// failed result that is also stored on the request.
		ProvisioningResult provProvisioningResult = new ProvisioningResult();
		HttpURLConnection urlConnection = null;
		ResourceObject newGrpRo = null;
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		try {
			provProvisioningResult.setStatus("committed");
			
			//Check for required parameters
			String siteCollection = null;
			String grpTitle = null;
			for(AttributeRequest attrReq : Util.safeIterable(attributeRequests)) {
				
				if("SiteCollection".equalsIgnoreCase(attrReq.getName())) {
					siteCollection = (String)attrReq.getValue();
				}else if("Title".equalsIgnoreCase(attrReq.getName())) {
					grpTitle = (String)attrReq.getValue();
				}
			}
			
			// Both attributes are required; the body is built only after this check.
			if(Util.isEmpty(siteCollection) || Util.isEmpty(grpTitle)) {
				throw new InvalidRequestException("error_required_attribute_missing");
			}
			
			try {
				Map<String,Object> jsonReqObject = null;

				//Build parameters format
				jsonReqObject = this.getGroupJsonObject(attributeRequests);

				StringBuffer paramBuffer = new StringBuffer();
				paramBuffer.append(JsonUtil.toJson(jsonReqObject));

				//Rest call URL to create group
				URL grpRestAPIUrl = new URL(this.getURLEncoded(siteCollection)+"/_api/web/sitegroups");
				_log.debug(()->"REST API URL string - "+grpRestAPIUrl.toString());

				urlConnection = (HttpURLConnection) grpRestAPIUrl.openConnection();
				responseCode =  SPOConnectionManager.processPOSTRequest(grpRestAPIUrl,"POST",paramBuffer,
						urlConnection,_accessToken,true,false);

				// Only 201 Created is read back into a group object; any other code returned by
				// processPOSTRequest leaves the result committed with no object.
				if(responseCode == HttpURLConnection.HTTP_CREATED) { //created
					//Get branobex.object.ResourceObject object
					try(BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));){
						String response = buffer.lines().collect(Collectors.joining("\n"));
						if(Util.isNotNullOrEmpty(response)) {
							@SuppressWarnings("unchecked")
							Map<String,Object> _jsonObject = (Map<String,Object>)JsonUtil.parseJson(response);
							newGrpRo = this.createGroupResourceObject(_jsonObject);
							if(newGrpRo != null)
								provProvisioningResult.setObject(newGrpRo);
							String logMsg = "Group "+grpTitle+" created with RO  : "+newGrpRo.toMap().toString();
							_log.debug(()->logMsg);
						}
					}catch(Exception expObj) {
						// A failure while parsing the created group becomes a warning, so the
						// create itself still counts as committed.
						provProvisioningResult.addWarning("Failed fetch newly created group object"+expObj.getMessage());
					}
				}
			}catch(Exception expObj) {
				String errorMessage = "Create operation failed for group - " + grpTitle + 
						", Error: " + this.getExceptionMessage(expObj);
				provProvisioningResult.setStatus("failed");
				provProvisioningResult.addError(errorMessage);
				omRequest.setResult(provProvisioningResult);
				_log.error(()->expObj);
			}finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}catch(Exception expObj){
			provProvisioningResult.setStatus("failed");
			provProvisioningResult.addError(expObj.getMessage());
			omRequest.setResult(provProvisioningResult);
			_log.error(()->expObj);
		}
		return provProvisioningResult;
		
	}
	
	/**
	 * Updates the settings and Azure AD group members of the group whose URL is nativeIdentity.
	 * Errors are returned in the result rather than thrown.
	 */
	public ProvisioningResult updateGroup(String nativeIdentity, 
			List<AttributeRequest> attributeRequests){

		ProvisioningResult provProvisioningResult = new ProvisioningResult();
		HttpURLConnection urlConnection = null;
		try {	
			provProvisioningResult.setStatus("committed");
			if(Util.isEmpty(nativeIdentity)) {
				throw new InvalidRequestException("error_Native_Identity_empty");
			}
			for(AttributeRequest attrReq : Util.safeIterable(attributeRequests)) {

				// Membership changes run before the settings POST. addRemoveAzureADGroups records
				// its failures on the attribute request, not in this result.
				if("Azure AD Groups".equalsIgnoreCase(attrReq.getName())) {
					this.addRemoveAzureADGroups(nativeIdentity, attrReq);
				}
			}


			try {
				Map<String,Object> jsonReqObject = null;

				//Build parameters format
				jsonReqObject = this.getGroupJsonObject(attributeRequests);

				StringBuffer paramBuffer = new StringBuffer();
				paramBuffer.append(JsonUtil.toJson(jsonReqObject));

				//Rest call URL to update group
				URL grpRestAPIUrl = new URL(GetGrpRestAPIUrl(nativeIdentity,null));
				_log.debug(()->"REST API URL string - "+grpRestAPIUrl.toString());

				urlConnection = (HttpURLConnection) grpRestAPIUrl.openConnection();
				SPOConnectionManager.processPOSTRequest(grpRestAPIUrl, "POST", paramBuffer, urlConnection,_accessToken,true,true);

			}catch(Exception expObj) {
				String errorMessage = "Update operation failed for group - " + nativeIdentity + 
						", Error: " + this.getExceptionMessage(expObj);
				provProvisioningResult.setStatus("failed");
				provProvisioningResult.addError(errorMessage);
				_log.error(()->expObj);
			}finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}catch(Exception expObj){
			provProvisioningResult.setStatus("failed");
			provProvisioningResult.addError(expObj.getMessage());
			_log.error(()->expObj);
		}
		return provProvisioningResult;
		
	}
	
	/**
	 * Deletes the group whose URL is the request's native identity by POSTing an empty body to the
	 * removebyid URL. Failures are returned as a failed result.
	 */
	public ProvisioningResult deleteGroup(AbstractRequest omRequest){
		
		ProvisioningResult provProvisioningResult = new ProvisioningResult();
		HttpURLConnection _urlConnection = null;
		try {
			String nativeIdentity = null;
			//Check if native identity is present
			nativeIdentity = omRequest.getNativeIdentity();
			if(Util.isEmpty(nativeIdentity)) {
				throw new InvalidRequestException("error_Native_Identity_empty");
			}
			
			provProvisioningResult.setStatus("committed");
			
			try {
				StringBuffer paramBuffer = new StringBuffer();
				// Must be set before GetGrpRestAPIUrl runs so that the removebyid form is chosen;
				// the outer finally resets it even when validation fails first.
				_isDeleteGrpOP = true;
				
				//Rest call URL to delete group
				URL grpRestAPIUrl = new URL(this.getURLEncoded(GetGrpRestAPIUrl(nativeIdentity,null)));
				_log.debug(()->"REST API URL string - "+grpRestAPIUrl.toString());

				_urlConnection = (HttpURLConnection) grpRestAPIUrl.openConnection();
				SPOConnectionManager.processPOSTRequest(grpRestAPIUrl,"POST",paramBuffer,
						_urlConnection,_accessToken,false,false);

			}catch(Exception expObj) {
				String errorMessage = "Delete operation failed for group - " + nativeIdentity + 
						", Error: " + this.getExceptionMessage(expObj);
				provProvisioningResult.setStatus("failed");
				provProvisioningResult.addError(errorMessage);
				_log.error(()->expObj);
				
			}finally {
				if (_urlConnection != null) {
					_urlConnection.disconnect();
				}
			}
		}catch(Exception expObj){
			provProvisioningResult.setStatus("failed");
			provProvisioningResult.addError(expObj.getMessage());
			_log.error(()->expObj);
		}finally {
			_isDeleteGrpOP = false;
		}
		
		return provProvisioningResult;
	}
	
	/**
	 * Builds the group body that createGroup and updateGroup send. Display values become strings:
	 * AllowMembersEditMembership "Group Members" becomes "true" and anything else "false";
	 * OnlyAllowMembersViewMembership "Everyone" becomes "false" and anything else "true"; "Yes"
	 * and "No" become "true" and "false". Values that are neither String nor Boolean, such as
	 * lists, are skipped.
	 */
	private Map<String,Object> getGroupJsonObject(List<AttributeRequest> attributeRequests){
		Map<String,Object> jsonReqObject = new HashMap<String,Object>();
		
		for(AttributeRequest attrReq : Util.safeIterable(attributeRequests)) {

			String attrName = attrReq.getName();
			Object attrValRaw = attrReq.getValue();
			if(attrValRaw == null)
				continue;
			String attrVal = null;
			//handling data types other than string
			if(attrValRaw instanceof Boolean) {
				attrVal = String.valueOf(attrValRaw);
			}else if(attrValRaw instanceof String) {
				attrVal = (String)attrReq.getValue();
			}
			if(Util.isNotNullOrEmpty(attrVal)) {
				// SiteCollection only selects the endpoint, and Azure AD Groups is handled by
				// addRemoveAzureADGroups, so neither goes into the body.
				if("SiteCollection".equalsIgnoreCase(attrName))
					continue;
				if("Azure AD Groups".equalsIgnoreCase(attrName))
					continue;
				
				if("Title".equalsIgnoreCase(attrName)){
					jsonReqObject.put("Title", attrVal);
				}else if("AllowMembersEditMembership".equalsIgnoreCase(attrName)){
					if("Group Members".equalsIgnoreCase(attrVal))
						jsonReqObject.put(attrName, String.valueOf(true));
					else
						jsonReqObject.put(attrName, String.valueOf(false));
	
				}else if("OnlyAllowMembersViewMembership".equalsIgnoreCase(attrName)){
						if("Everyone".equalsIgnoreCase(attrVal))
							jsonReqObject.put(attrName, String.valueOf(false));
						else
							jsonReqObject.put(attrName, String.valueOf(true));
				}else if("Yes".equalsIgnoreCase(attrVal)){
					jsonReqObject.put(attrName, String.valueOf(true));
				}else if("No".equalsIgnoreCase(attrVal)){
					jsonReqObject.put(attrName, String.valueOf(false));
				}else {
					jsonReqObject.put(attrName, String.valueOf(attrVal));
				}
			}
		}
		// Added last, so the type marker is present even when no attribute qualified.
		jsonReqObject.put("odata.type", "SP.Group");
		return jsonReqObject;
	}

	@SuppressWarnings(value = "unchecked")
	private void addRemoveAzureADGroups(String userAzureGuid, AttributeRequest req) {
		ProvisioningResult beforeProvResult = new ProvisioningResult();
		beforeProvResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String tempMsg = null;
		// Keys are "Add" and "Remove", each mapped to the group entries for that action.
		Map<String, List<String>> mapOfGroups = getRequestedAzureGroupMap(userAzureGuid, req);
		for(String key : Util.safeIterable(mapOfGroups.keySet())) {
			List<String> azureGroups = mapOfGroups.get(key);
			for(String group : Util.safeIterable(azureGroups)) {
				try {
					AttributeRequest grpReq = new AttributeRequest();
					grpReq.setName("Groups");
					if(key.equalsIgnoreCase("Add")) {
						grpReq.setOperation(Operation.Add);
					}
					else if(key.equalsIgnoreCase("Remove")) {
						grpReq.setOperation(Operation.Remove);
					}
					
					grpReq.setValue(userAzureGuid);
					List<AttributeRequest> lstReq = new ArrayList<AttributeRequest>();
					lstReq.add(grpReq);
					
					ProvisioningResult tempResult = new ProvisioningResult();
					// Entries follow the "Title [LoginName]" form that createGroupResourceObject
					// produces. Everything after the first '[' except the last character is taken,
					// so "Team [L1]" gives "L1". An entry without '[' is used whole.
					int index = group.indexOf('[');
					String grpLoginName = null;
					
					// take the login name from between the brackets, if any
					if(index >= 0) {
						grpLoginName = group.substring(index+1, group.length()-1);
					}
					else {
						grpLoginName = group;
					}
					
					if(Util.isNullOrEmpty(grpLoginName)) {
						_log.error(() -> "LoginName not found");
						throw new InvalidRequestException("error_Azure_group_login_name_missing");
					}
					
					String groupLoginName = grpLoginName;
					_log.debug(() -> "Azure AD group LoginName - " + groupLoginName);
					// updateAccount puts per-group errors on the attribute request it was given,
					// so when its own result has none, lstReq's result is checked next.
					tempResult = updateAccount(grpLoginName, lstReq);
					
					List<Message> lstMsg = new ArrayList<Message>();
					if(tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
						lstMsg = tempResult.getErrors();
					}
					else {
						tempResult = lstReq.get(0).getResult();
						if(tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
							lstMsg = tempResult.getErrors();
						}
					}
					
					if(!Util.isEmpty(lstMsg)) {
						// Error texts from all groups are joined with tabs into one message, and a
						// single failed result is set on the attribute request at the end.
						for(Message iqMsg : tempResult.getErrors()) {
							if(Util.isNullOrEmpty(tempMsg)) {
								tempMsg = iqMsg.toString() + "\t";
							}
							else {
								tempMsg = tempMsg + iqMsg.toString() + "\t";
							}
						}
					}
				}
				catch(Exception e) {
					_log.error(() -> "Failed to " + req.getOperation().toString() + " Azure AD group "+group+" - "
											+e.getMessage());
					tempMsg = (tempMsg == null ? "" : tempMsg) + e.getMessage() + "\t";
				}
			}
		}
		
		if(Util.isNotNullOrEmpty(tempMsg)) {
			beforeProvResult.setStatus(ProvisioningResult.STATUS_FAILED);
			beforeProvResult.addError(tempMsg);
			req.setResult(beforeProvResult);
		}
	}		
	
	@SuppressWarnings(value = "unchecked")
	private Map<String, List<String>> getRequestedAzureGroupMap(String userAzureGuid, AttributeRequest req) {
		Map<String, List<String>> azureGroups = new HashMap<>();
		ResourceObject ro = null;
		List<String> addAzureGroups = new ArrayList<>();
		List<String> existingAzureADGroups = new ArrayList<String>();
		List<String> requestedAzureADGroups = new ArrayList<String>();

		Object objVal = req.getValue();
		Operation op = req.getOperation();
		
		if(objVal instanceof String) {
			requestedAzureADGroups.add((String) objVal);
		}
		else if(objVal instanceof List<?>) {
			requestedAzureADGroups.addAll((List<String>) objVal);
		}
		
		if(op == Operation.Add) {
			addAzureGroups.addAll(requestedAzureADGroups);
			azureGroups.put("Add", requestedAzureADGroups);
		}
		else if(op == Operation.Remove) {
			azureGroups.put("Remove", requestedAzureADGroups);
		}
		else {
			try {
				// The group is fetched by its URL; when this fails, the error is only logged, the
				// existing list stays empty, and every requested group is added with none removed.
				ro = getObject("group", userAzureGuid, null);
			} 
			catch (ConnectorException e) {
				_log.error(() -> "Failed to get existing Azure AD Groups - "+e.getMessage());
			}
		
			if(ro != null) {
				existingAzureADGroups = (List<String>) ro.get("Azure AD Groups");
			}
		
			// groups not yet present are added, the ones left over in the existing list are removed
			if(objVal != null) {
				if(!Util.isEmpty(existingAzureADGroups)) {
					for(String group : Util.safeIterable(requestedAzureADGroups)) {
						if(!existingAzureADGroups.contains(group)) {
							addAzureGroups.add(group);
						}
						else {
							existingAzureADGroups.remove(group);
						}
					}
				}
				else {
					if(!Util.isEmpty(requestedAzureADGroups)) {
						addAzureGroups.addAll(requestedAzureADGroups);
					}
				}
			}
				
			if(!Util.isEmpty(existingAzureADGroups)) {
				azureGroups.put("Remove", existingAzureADGroups);
			}
			
			if(!Util.isEmpty(addAzureGroups)) {
				azureGroups.put("Add", addAzureGroups);
			}
		}
		
		return azureGroups;
	}
	
	@SuppressWarnings(value = "unchecked")
	public ResourceObject finalConsolidatedUser(String loginName, Set<SitesIterator> itr) {
		_log.debug(() -> "final Consolidation for user : "+loginName);
		Map<String, Map<String, Object>> finalMap = new LinkedHashMap<String, Map<String, Object>>();
		for(SitesIterator site : itr) {
			Map<String, Object> objMap = (Map<String, Object>) site.getObjectByLoginName(loginName);
			if(objMap == null) {
				// Falls back to the lower-case login name when the site stored the user under that
				// form.
				objMap = (Map<String, Object>) site.getObjectByLoginName(loginName.toLowerCase());
			}
			if(finalMap.containsKey(loginName)) {
				List<?> groupList = (List<?>) objMap.get("Groups");
				Map<String, Object> map = finalMap.get(loginName);
				List<?> allGroups = (List<?>) map.get("Groups");
				if(allGroups == null) {
					allGroups = new ArrayList<Object>();
				}
					
				if(!Util.isEmpty(groupList)) {
					((List<Object>) allGroups).addAll((List<Object>)groupList);	
				}
				map.put("Groups", allGroups);
				finalMap.put(loginName, map);
					
				List<?> siteList = (List<?>) objMap.get("SiteCollections");
				if(!Util.isEmpty(siteList)) {
					map = finalMap.get(loginName);
					allGroups = (List<Object>) map.get("SiteCollections");
					// Lists from later sites are appended to the stored map's list (every user map
					// has SiteCollections). A later site's admin list starts the list when the first
					// site had none.
					if(!Util.isEmpty(allGroups)) {
						((List<Object>) allGroups).addAll((List<Object>)siteList); 
						map.put("SiteCollections", allGroups);
						finalMap.put(loginName, map);
					}
				}
					
				siteList = (List<?>) objMap.get("AdminOfSites");
				if(!Util.isEmpty(siteList)) {
					map = finalMap.get(loginName);
					allGroups = (List<Object>) map.get("AdminOfSites");
					if(allGroups == null) {
						allGroups = new ArrayList<Object>();
					}
					((List<Object>) allGroups).addAll((List<Object>)siteList); 
					map.put("AdminOfSites", allGroups);
					finalMap.put(loginName, map);
				}
			}
			else {
				finalMap.put(loginName, objMap);
			}
		}
		
		// The merged map is shaped by the account schema.
		return defaultTransformObject(getApplication().getAccountSchema(),  finalMap.get(loginName));
	}
	
	public List<Object> getAllGroups(String siteUrl, int pageSize, int end) throws ConnectorException {
		// The public form starts with no renewal done, so one retry after a 401 is allowed.
		return getAllGroups(siteUrl, pageSize, end, false);
	}

	// tokenRenewed is true on the one retry with a new token after a 401; no second renewal follows.
	@SuppressWarnings(value = "unchecked")
	private List<Object> getAllGroups(String siteUrl, int pageSize, int end, boolean tokenRenewed) throws ConnectorException {
		String siteUrlForGroup = siteUrl;
		_log.debug(() -> "fetching Groups for : "+siteUrlForGroup);
		List<Object> groups = new ArrayList<Object>();
		int responseCode = 400;
		HttpURLConnection urlConnection = null;
		URL url = null;
		
		try
		{
			// The original siteUrlForGroup is what the 401 retry passes on, so the URL is not
			// encoded twice.
			siteUrl = getURLEncoded(siteUrl);
			// With _isGetObject set, siteUrl is a group URL and only its Users are expanded.
			// Otherwise one page of the site's groups is requested; for example, pageSize 500 and
			// end 500 give the second page.
			if(_isGetObject) {
				url = new URL(siteUrl+"?$expand=Users");
			}
			else {
				url = new URL(siteUrl + String.format("/_api/web/sitegroups?$expand=Users"
						+ "&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,"
						+ "odata.id,OwnerTitle,LoginName,Title,Description,"
						+ "AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,"
						+ "AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,"
						+ "OnlyAllowMembersViewMembership&$top=%d&$skip=%d", pageSize, end));
			}						  
			urlConnection = (HttpURLConnection) url.openConnection();  //NOSONAR

			responseCode = SPOConnectionManager.processGETRequest(url, urlConnection, _accessToken);
			
			// Codes other than 200 and 401 return the empty list without raising.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try(BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
					String response = buffer.lines().collect(Collectors.joining("\n"));
					Map<String, Object> _jsonObject = (Map<String, Object>) JsonUtil.parseJson(response);
					
					if(_isGetObject) {
						groups.add(_jsonObject);
					}
					else {
						groups = (List<Object>) _jsonObject.get("value");
					}
				}
			}
			else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
				// token expired: refresh it and retry once, except for personal sites; a 401 on
				// that retry is an error
				if(!(url.toString().contains("-my"))) {
					if (tokenRenewed)
						throw new ConnectorException("Failed to fetch groups. Response code : " + responseCode);
					initialise();
					generateAccessToken();
					groups = getAllGroups(siteUrlForGroup, pageSize, end, true);
				}
			}
		}
		catch ( Exception e )
		{
			_log.error(() -> "Exception While fetching Groups : "+e.getMessage());
			throw SPOConnectionManager.exceptionBucketing(e);
		}
		finally
		{
			// disconnect
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		
		return groups;
	}

	@SuppressWarnings("unchecked")
	public ResourceObject createGroupResourceObject(Object object) throws ConnectorException {

		_log.debug(() -> "Creating final Map for Group");
		Map<String, Object> finalGroup = new HashMap<String, Object>();
		ResourceObject ro = null;
		if (object != null) {
			Map<String, Object> map = (Map<String, Object>) object;
			if (!Util.isEmpty(map)) {
				Schema schema = this.getApplication().getSchema("group");
				List<String> azureGroups = new ArrayList<String>();
				for (String att : schema.getAttributeNames()) {
					if (map.containsKey(att)) {
						finalGroup.put(att, map.get(att));
					}
				}

				finalGroup.put("Group URL", map.get("odata.id"));
				String grpTitle = (String) map.get("Title");
				if (map.get("odata.id") != null) {
					String groupUrl = (String) map.get("odata.id");
					String siteUrl = null;
					int index = groupUrl.indexOf("_api");
					if (index >= 0) {
						siteUrl = groupUrl.substring(0, index - 1);
						if (Util.isNotNullOrEmpty(siteUrl)) {
							// For example, Title "Owners" with odata.id
							// "<site>/_api/Web/SiteGroups/GetById(3)" becomes the Name "Owners
							// [<site>]".
							grpTitle = grpTitle + " [" + siteUrl + "]";
						}
					}
				}
				finalGroup.put("Name", grpTitle);
				finalGroup.put("Id".toUpperCase(), map.get("Id"));
				if (map.get("Users") != null) {
					List<Map<String, Object>> userList = (List<Map<String, Object>>) map.get("Users");
					for (Map<String, Object> userMap : userList) {
						// Members with PrincipalType 4 are listed under Azure AD Groups. A member
						// with both LoginName and Title empty is skipped; otherwise the entry is
						// Title [LoginName], the form addRemoveAzureADGroups parses back.
						if ((int) userMap.get("PrincipalType") == 4) {
							String loginName = (String) userMap.get("LoginName");
							String title = (String) userMap.get("Title");
							if (!Util.isNotNullOrEmpty(loginName) && !Util.isNotNullOrEmpty(title)) {
								if (!Util.isNotNullOrEmpty(loginName)) {
									continue;
								}
								loginName = " [" + loginName + "]";
							} else {
								loginName = title + " [" + loginName + "]";
							}
							azureGroups.add(loginName);
						}
					}
				}
				if (!Util.isEmpty(azureGroups)) {
					finalGroup.put("Azure AD Groups", azureGroups);
				}
				handleSpecialValueAtt(finalGroup);
				ro = defaultTransformObject(schema, finalGroup);
				String roDisplayName = ro.getDisplayName();
				_log.debug(() -> "Resource Object created : " + roDisplayName);
			}
		}
		return ro;
	}

	// Converts the raw boolean values of the group settings into display values
	@SuppressWarnings("unchecked")
	private void handleSpecialValueAtt(Map<String, Object> finalGroup) {
		try {
			// AllowMembersEditMembership - "Group Members" / "Group Owner"
			if (finalGroup.containsKey("AllowMembersEditMembership")
					&& finalGroup.get("AllowMembersEditMembership") != null) {
				String value = finalGroup.get("AllowMembersEditMembership").toString();
				if (value.equalsIgnoreCase("true")) {
					finalGroup.put("AllowMembersEditMembership", "Group Members");
				} else {
					finalGroup.put("AllowMembersEditMembership", "Group Owner");
				}
			}

			// OnlyAllowMembersViewMembership - "Everyone" / "Group Members"
			if (finalGroup.containsKey("OnlyAllowMembersViewMembership")
					&& finalGroup.get("OnlyAllowMembersViewMembership") != null) {
				String value = finalGroup.get("OnlyAllowMembersViewMembership").toString();
				if (value.equalsIgnoreCase("false")) {
					finalGroup.put("OnlyAllowMembersViewMembership", "Everyone");
				} else {
					finalGroup.put("OnlyAllowMembersViewMembership", "Group Members");
				}
			}

			// AllowRequestToJoinLeave - "Yes" / "No"
			if (finalGroup.containsKey("AllowRequestToJoinLeave")
					&& finalGroup.get("AllowRequestToJoinLeave") != null) {
				String value = finalGroup.get("AllowRequestToJoinLeave").toString();
				if (value.equalsIgnoreCase("true")) {
					finalGroup.put("AllowRequestToJoinLeave", "Yes");
				} else {
					finalGroup.put("AllowRequestToJoinLeave", "No");
				}
			}

			// AutoAcceptRequestToJoinLeave - "Yes" / "No"
			if (finalGroup.containsKey("AutoAcceptRequestToJoinLeave")
					&& finalGroup.get("AutoAcceptRequestToJoinLeave") != null) {
				String value = finalGroup.get("AutoAcceptRequestToJoinLeave").toString();
				if (value.equalsIgnoreCase("true")) {
					finalGroup.put("AutoAcceptRequestToJoinLeave", "Yes");
				} else {
					finalGroup.put("AutoAcceptRequestToJoinLeave", "No");
				}
			}
		} catch (Exception e) {
			_log.error(() -> "Failed to convert group attribute value -" + e.getMessage());
		}

	}

	/**
	 * Encodes the URL as form data, then restores the first "://" and every "/". An existing %20
	 * survives because its "%" is first encoded to %25, giving %2520, which is mapped back. A raw
	 * space becomes "+", and parentheses become %28 and %29.
	 */
	public String getURLEncoded(String spURL) throws UnsupportedEncodingException {
		try {
			spURL = URLEncoder.encode(spURL, "UTF-8");
			spURL = spURL.replaceFirst("%3A%2F%2F", "://");
			spURL = spURL.replaceAll("%2F", "/");
			spURL = spURL.replaceAll("%2520", "%20");
		} catch (UnsupportedEncodingException e) {
			_log.error(() -> "Exception While Encoding url :  " + e.getMessage());
			throw e;
		}
		return spURL;
	}

    /**
     * Set by an AllSiteCollector when its page reports RowCount 0, and read by getAllSites between
     * rounds. getAllSites clears it when a listing starts and when it returns.
     */
    private boolean _stopIteration = false;

    /**
     * All sites collector fetches the site collections of the sharepoint
     * domain through the search API, one page per call.
     */
    public class AllSiteCollector implements Callable<Set<String>>
    {

        /**
         * Start row of the one search page this collector fetches.
         */
        int count;

        int rowlimit;

        Set<String> allSiteCollections;

        ApplicationConfigurationDetails configDetails;

        public AllSiteCollector(int count, int rowLimit,
                ApplicationConfigurationDetails configDetails)
        {
            this.count = 0;
            allSiteCollections = new HashSet<String>();
            _log.debug(() -> "All Site Collector" + " : " + " count " + count
                    + " row limit : " + rowLimit);
            this.count = count;
            this.rowlimit = rowLimit;
            this.configDetails = configDetails;

        }

        /**
         * This method will invoke Sharepoint Online Rest API and will fetch All
         * Sites
         * 
         * @return set of site urls
         */
        @Override
        public Set<String> call() throws Exception
        {
            HttpURLConnection urlConnection = null;

            int responseCode = 400;

            try
            {
                // One search page. For example, count 900 with rowlimit 450 requests
                // startrow=900&rowlimit=450 with the configured filter and timeout, and
                // trimduplicates=false.
                URL siteURL = new URL(
                        "https://<domain>/_api/search/query?querytext='<filter>'&startrow="
                                .replace("<domain>",
                                        configDetails.getSharepointDomain()).replace(
                                        "<filter>", configDetails
                                                .getSiteCollectionFilter()
                                                .replace(" ",
                                                        "%20"))
                                + count + "&rowlimit="
                                + rowlimit + "&timeout="
                                + configDetails.getQueryTimeout() + "&trimduplicates=false");
                urlConnection = (HttpURLConnection) siteURL.openConnection();
                responseCode = SPOConnectionManager.processGETRequest(siteURL,
                        urlConnection, _accessToken);
                // A response other than 200 is not parsed; it fails the listing with a
                // ConnectorException.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    String response = null;

                    try (BufferedReader buffer = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream())))
                    {
                        response = buffer.lines()
                                .collect(Collectors.joining("\n"));

                        urlConnection.getInputStream()
                                .close();
                    }

                    if (Util.isNotNullOrEmpty(response))
                    {
                        // The site URLs are the "Path" cells of each row, under
                        // PrimaryQueryResult, RelevantResults, Table and Rows.
                        Map siteCollectionJson = (Map) JsonUtil.parseJson(response);
                        Map primaryQueryResult = (Map) siteCollectionJson
                                .get("PrimaryQueryResult");
                        Map relevantResult = (Map) primaryQueryResult
                                .get("RelevantResults");
                        int rowCount = (Integer) relevantResult.get("RowCount");
                        Map table = (Map) relevantResult.get("Table");
                        List rowList = (List) table.get("Rows");
                        for (Iterator rowIterator = rowList.iterator(); rowIterator
                                .hasNext();)
                        {
                            Map row = (Map) rowIterator.next();
                            List cells = (List) row.get("Cells");
                            for (Iterator cellIterator = cells.iterator(); cellIterator
                                    .hasNext();)
                            {
                                Map cell = (Map) cellIterator.next();
                                if (cell != null && cell.containsKey("Key")
                                        && "Path".equals(cell.get("Key")))
                                {
                                    this.allSiteCollections
                                            .add((String) cell.get("Value"));
                                }
                            }
                        }
                        count += rowlimit;
                        // A page with RowCount 0 means the start row is past the last result, so
                        // getAllSites stops requesting rounds after the current one.
                        if (rowCount == 0)
                        {
                            _stopIteration = true;
                        }
                    }
                    else
                    {
                        // An empty response yields no sites for this call
                        return new HashSet<String>();
                    }
                }
                else
                {
                    throw new ConnectorException("Failed to fetch all sites. Response code : " + responseCode);
                }

                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            catch (Exception e)
            {
                _log.error(
                        () -> "Exception While fetching All Sites :  "
                                + e.getMessage());
                throw e;

            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            return this.allSiteCollections;
        }
    }

    /**
     * This class is responsible to fetch Groups from a provided site collection.
     *
     */
    public class GroupIterator
    {

        /**
         * The same _siteCollections set object shared by every GroupIterator; getNextBatch removes
         * this iterator's site from it once a page comes back empty.
         */
        Set<String> sites;

        int pageSize;

        /**
         * $skip offset of the next page, advanced by pageSize after each fetch.
         */
        int end;

        /**
         * Groups of the current page that have not been returned yet.
         */
        List<Object> allGroups;

        O365SharepointOnlineConnector.SiteCollectionsIterator siteCollectionItr;

        String siteUrl;

        public GroupIterator(Set<String> sites, int pageSize,
                O365SharepointOnlineConnector.SiteCollectionsIterator siteCollectionItr,
                String siteUrl) throws ConnectorException
        {
            this.sites = new HashSet<String>();
            end = 0;
            allGroups = new ArrayList<Object>();
            this.sites = sites;
            this.pageSize = pageSize;
            this.siteCollectionItr = siteCollectionItr;
            this.siteUrl = siteUrl;
        }

        /**
         * If the group is processed then it will remove from the list.
         */
        public void cleanUp(Object group) throws ConnectorException
        {
            // Removes the first equal entry, which for a group just served is the head of the
            // list.
            if (!Util.isEmpty(allGroups) && allGroups.contains(group))
            {
                allGroups.remove(group);
            }
        }

        /*
         * We are removing the GroupIterator from the site collection iterator
         * when it has no group left.
         */
        public ResourceObject getResourceObject() throws ConnectorException
        {

            // Returns the head group of the current page and removes it. Once the page is used up,
            // it fetches the following page right away so that hasNext tells whether more groups
            // remain. With nothing loaded, it removes itself from the parent's sitesForGroup and
            // returns null, because createGroupResourceObject gives null for null.
            Object group = null;

            if (!Util.isEmpty(allGroups))
            {
                group = allGroups.get(0);
            }
            else if (hasNext())
            {
                group = allGroups.get(0);
            }
            else
            {
                siteCollectionItr.sitesForGroup.remove(this);
            }

            ResourceObject ro = createGroupResourceObject(group);
            this.cleanUp(group);

            if (Util.isEmpty(allGroups))
            {
                this.getNextBatch(siteUrl);
            }

            return ro;
        }

        public boolean hasNext() throws ConnectorException
        {

            boolean hasNext = false;

            if (!Util.isEmpty(allGroups) && allGroups.size() > 0)
            {
                hasNext = true;
            }
            else
            {
                hasNext = false;

            }
            return hasNext;

        }

        /**
         * Fetches the page at end and advances end. For example, end 0 with pageSize 500 requests
         * $skip=0 and leaves end at 500. An empty page removes the site from sites.
         */
        public boolean getNextBatch(String siteUrl)
                throws ConnectorException
        {

            boolean nextBatchProcessed = false;

            allGroups = getAllGroups(siteUrl, pageSize, end);
            end = end + pageSize;
            if (!Util.isEmpty(allGroups))
            {
                nextBatchProcessed = true;
            }
            else
            {
                sites.remove(siteUrl);
                nextBatchProcessed = false;
            }
            return nextBatchProcessed;
        }

        /**
         * Will get the all Groups Data from Sharepoint
         * 
         * @throws ConnectorException
         */
        public void getAllGroupsData() throws ConnectorException
        {

            // Loads the first page. end advances only when the page has groups, so an empty site
            // stays at offset 0.
            if (!Util.isEmpty(sites))
            {
                allGroups = getAllGroups(siteUrl, pageSize, end);
                if (!Util.isEmpty(allGroups))
                {
                    end = end + pageSize;
                }
            }
        }
    }
    
    /**
     * 
     * Iterator for Sharepoint User Accounts and Groups Using Site Collections.
     * For accounts the users of all sites are consolidated by login name,
     * for groups every site collection gets its own group iterator.
     * 
     */
    
    public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {

        /**
         * Walks accounts or groups across all resolved sites. Account users are served in
         * login-name order and merged across sites; groups are served one site at a time.
         */
        O365SharepointOnlineConnector sharePointOnlineConnector;
        
        int pageSize;
        
        /**
         * Per-site user iterators that still hold users; a site is dropped once it has no users
         * and no more pages.
         */
        List<SitesIterator> sitesForAccount;
        
        /**
         * One GroupIterator per site not yet exhausted; the head entry is the site being served.
         */
        List<GroupIterator> sitesForGroup;
        
        /**
         * Check whether site Collection is available or not 
         */
        boolean isSiteAvailable;
        
        String objectType;

        /**
         * The GroupIterator currently being served, or null before its first page is loaded.
         */
        GroupIterator processItr;
        
        String identity;
        
        /**
         * Login-name prefix of the partition, or null for an unpartitioned run.
         */
        String filter;
        
        ApplicationConfigurationDetails configDetails;
        
        /**
         * Resolves the sites if _siteCollections is empty and fails when none are found. For
         * accounts with a partition filter, one SitesIterator per site is built in sequence;
         * without a filter, every site is loaded in parallel. For groups, one GroupIterator per
         * site is created without fetching yet. Every failure passes through exceptionBucketing.
         */
        public SiteCollectionsIterator(String LogicalObjectType, int pageSize,
O365SharepointOnlineConnector sharePointOnlineConnector, String identity, String filter,

                ApplicationConfigurationDetails configDetails) throws ConnectorException {
            
            
            sitesForAccount = new ArrayList();
            sitesForGroup = new ArrayList();
            isSiteAvailable = true;
            processItr=null;
            this.pageSize = pageSize;
            this.sharePointOnlineConnector = sharePointOnlineConnector;
            this.objectType= LogicalObjectType;
            this.identity = identity;
            this.filter = filter;
            this.configDetails= configDetails;
            if(Util.isEmpty(_siteCollections)) {
                if(configDetails.isAllSites())
                {

                    _siteCollections = sharePointOnlineConnector.getAllSites();

                }
                else if (!Util.isEmpty(configDetails.getIncludeSites()))
                {
                    _siteCollections= new HashSet(this.sharePointOnlineConnector.configDetails.getIncludeSites());
                    
                }

            }
            
            if(Util.isEmpty(_siteCollections))
            {
                _log.error(()-> "Received empty sites from manage system");

                throw new ConnectorException("error_o365_spo_Site_collection_is_empty");

            }
            
       
            try {
                
                if("account".equalsIgnoreCase(LogicalObjectType)) {



                    if(Util.isNotNullOrEmpty(filter))
                    {
                        for(String site : _siteCollections)
                        {
                            SitesIterator itr =  new SitesIterator(site,this.sharePointOnlineConnector,pageSize,identity,filter,configDetails);
                            // Sites with no users matching the prefix are dropped at once.
                            if(!Util.isEmpty(itr.allUsersMap))
                            sitesForAccount.add(itr);
                        }
                    }


                    else
                    {
                        List<UserPropertiesLoader> userPropertiesLoadList = new ArrayList<>();

                        for(String site : _siteCollections)
                        {
                            
                            userPropertiesLoadList.add(new UserPropertiesLoader(site, sharePointOnlineConnector, configDetails.getPageSize(), identity, null, configDetails));
                            

                        }
                        threadPoolExecutor(userPropertiesLoadList, "Add");
                    }
                }
                
                if("group".equalsIgnoreCase(LogicalObjectType))
                {
                    for(String site : _siteCollections)
                    {
                        GroupIterator itr = new GroupIterator(_siteCollections, pageSize, this, site);
                        sitesForGroup.add(itr);   
                    }
                }

            }catch (ConnectorException e) {
                _log.error(()-> "ConnectorException occured");
                throw SPOConnectionManager.exceptionBucketing(e);
            } catch (Exception e) {
                _log.error(()-> "Exception : "+e.getMessage());
                throw SPOConnectionManager.exceptionBucketing(e);
            }
            
        }

        /**
         * Holds nothing to release; thread pools are already shut down after each batch.
         */
        @Override
        public void close() {
            
        }

        /**
         * Can still be true when next returns null: getGroupsPopulated returns null each time it
         * drops a finished site and when it finds the list empty, so callers must accept null from
         * next.
         */
        @Override
        public boolean hasNext() {
            return isSiteAvailable;
            
        }

        
        /**
         * Takes the first remaining user of every site and groups the sites by that login name. It
         * picks the smallest login name in TreeMap order, merges that user's rows from those sites
         * and removes the user from them. For example, heads "u1", "u1" and "u2" serve u1 from the
         * first two sites, and the third keeps u2 for a later call.
         */
        public ResourceObject getResourceObject() throws ConnectorException
        {
            _log.debug(()-> "Get resource Object");
            
        ResourceObject ro = null;
            
            String loginName;
            
            Map firstUsersFromAllSites = new LinkedHashMap<>();
            
            if( !Util.isEmpty(sitesForAccount)) { 
                for (SitesIterator itr : sitesForAccount) {
                
                Object firstUser = itr.getFirstElement(itr);
                loginName = getLoginName(firstUser);
                
                
                    if(Util.isNotNullOrEmpty(loginName))
                    {
                        if(firstUsersFromAllSites.containsKey(loginName))
                        {
                            Set<SitesIterator> itrList = (Set<SitesIterator>) firstUsersFromAllSites.get(loginName);
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                        
                        else
                        {
                            Set<SitesIterator> itrList = new HashSet<>();
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                    }   
                }
            
            // sorted by login name so the smallest one is processed first
            firstUsersFromAllSites = new TreeMap<>(firstUsersFromAllSites);
            
                if(!Util.isEmpty(firstUsersFromAllSites.keySet())) 
                {
                    String loginNameToProcess = (String) firstUsersFromAllSites.keySet().toArray()[0];
                    _log.debug(()-> "Processing user : "+loginNameToProcess);
                    ro =  finalConsolidatedUser(loginNameToProcess,(Set<SitesIterator>) firstUsersFromAllSites.get(loginNameToProcess));
                    cleanUp((Set<SitesIterator>) firstUsersFromAllSites.get(loginNameToProcess), loginNameToProcess);
                    firstUsersFromAllSites.clear();
                }
               String roDisplayName = ro.getDisplayName();
                _log.debug(()-> "resourceObject created for :  "+roDisplayName);
                return ro;
            }
            
             // Reached when no account site is left; the flag is cleared before the exception so
             // that next returns null instead of failing.
             this.isSiteAvailable=false;
             throw new InvalidConfigurationException("error_o365_spo_Site_collection_is_empty");
            
        }
        
        @Override
        public ResourceObject next() {
            ResourceObject ro = null;
            try {
                // Dispatches on the object type; any other type returns null.
                if ("account".equalsIgnoreCase(objectType)) {

                    ro = getResourceObject();
                }

                else if ("group".equalsIgnoreCase(objectType)) {

                    ro = getGroupsPopulated();
                }
            }
            catch(ConnectorException e)
            {
                _log.error(()->"Exception in Next Method : Site Collection Iterator : ");
                // Only the call that finds no account site left (it has cleared isSiteAvailable)
                // returns null; any other failure ends the iteration with its error.
                if (isSiteAvailable)
                    throw new RuntimeException(SPOConnectionManager.exceptionBucketing(e));
            }
            return ro;
        }
        
        
        /**
         * Serves groups one site at a time. It loads the head site's first page lazily and returns
         * one group per call. When that site has nothing left, it is removed and the call returns
         * null. An empty list clears isSiteAvailable.
         */
        public ResourceObject getGroupsPopulated() throws ConnectorException
        {
            ResourceObject ro = null;
            if(!Util.isEmpty(sitesForGroup))
            {
                if(processItr==null)
                {
                    processItr = sitesForGroup.get(0);
                    processItr.getAllGroupsData();
                }
                    if(processItr.hasNext())
                    {
                        ro = processItr.getResourceObject();                    
                    }
                    else {
                        sitesForGroup.remove(processItr);
                        processItr=null;
                    }
            }
            else {
                this.isSiteAvailable= false;
            }
            return ro;
        }
        
        
        /**
         * Returns the user's LoginName, or null for a null user or a missing or empty name.
         */
        public String getLoginName(Object user)
        {
            Map userItem = new HashMap<>();
            String loginName = null;
            if(user!=null) { 
                    userItem = (Map)user;
                    loginName = (String) userItem.get("LoginName");
                    if(Util.isNotNullOrEmpty(loginName))
                    {
                        return loginName;  
                    
                    }
                }
                    
            return loginName;
        }
		
		// Drops the user from every site, then reloads or removes the sites that have no users left.
		public void cleanUp(Set<SitesIterator> itr, String loginName) throws ConnectorException {
			if (itr != null) 
			{
				List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<UserPropertiesLoader>();
				for (SitesIterator site : itr) {
					if (site.allUsersMap != null && !Util.isEmpty(site.allUsersMap)) {
						// Users are keyed by login name, so removing the key drops the merged user
						// from this site.
						site.allUsersMap.remove(loginName);
					}

					if (!site.hasNext()) {
						try 
						{
							// With a filter, a site with no next batch left is dropped.
							// Without one, unfinished sites are reloaded together below.
							if(Util.isNotNullOrEmpty(filter))
							{
								// getNextBatch returns false when the site has no further page,
								// and only then is the site dropped.
								if (!site.getNextBatch(site))
									sitesForAccount.remove(site);
							}
							else {
							if(site.isCompleted==true)
								sitesForAccount.remove(site);
							else {
									// A loader built around the existing SitesIterator, with no
									// site URL or identity, loads that site's next batch.
									userPropertiesLoader.add(new UserPropertiesLoader(null,sharePointOnlineConnector,configDetails.getPageSize(),null,site,configDetails));
								
							}
							}
						} catch (IOException | ConnectorException e) 
						{
							// A failure on one site is logged, bucketed and thrown, so the
							// iteration fails instead of losing the site's other users.
							_log.error(()->"Exception while cleanup");
							throw SPOConnectionManager.exceptionBucketing(e);
						}
					}
				}
				// All unfinished sites reload in one parallel batch; "Remove" drops those that
				// report isSiteIteratorCleanUp().
				if (userPropertiesLoader != null && userPropertiesLoader.size() > 0) {
					try 
					{
						threadPoolExecutor(userPropertiesLoader,"Remove");
					} catch (Exception e) 
					{
						_log.error(()->"Exception in site iterator cleanup - " + e.getMessage());
						throw SPOConnectionManager.exceptionBucketing(e);
					}
				}

			}

			// Clearing the flag makes hasNext false once no account site remains.
			if (Util.isEmpty(sitesForAccount))
				this.isSiteAvailable=false;
		}
		
		/**
		 * Runs the loaders on a pool created for this call and shut down in finally. With "Add",
		 * it keeps the returned iterators that loaded any user; with "Remove", it drops those
		 * whose isSiteIteratorCleanUp() is true. A loader failure surfaces from future.get as
		 * ExecutionException and stops the remaining futures from being read.
		 */
		public void threadPoolExecutor(List<UserPropertiesLoader> userPropertiesLoader, String op) throws Exception
		{
			try 
			{
				if(_threadPool==null) {
					_log.debug(()->"Thread Pool Initiated with PoolSize - " + this.configDetails.getPoolSize());
					_threadPool = new ThreadPoolExecutor(configDetails.getPoolSize(), configDetails.getPoolSize(), _keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue());
				}
				List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);
				for (Future<SitesIterator> future : futures)
				{
					SitesIterator tempItr = future.get();
					if(op.equalsIgnoreCase("Add")) 
					{
						if (tempItr.allUsersMap != null && tempItr.allUsersMap.size()>0)
							sitesForAccount.add(tempItr);
					}
					else if (op.equalsIgnoreCase("Remove") && tempItr.isSiteIteratorCleanUp()) 
						sitesForAccount.remove(tempItr);
				}
						
			} catch (Exception e) 
			{
				throw e;
			} finally 
			{
				if (_threadPool != null) {
					_threadPool.shutdown();
					_threadPool = null;

				}
			} 
		}
    }	
	
}
