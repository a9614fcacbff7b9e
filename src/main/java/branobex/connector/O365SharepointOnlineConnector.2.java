package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.sharepointonline.sharepointauthentication.AccessTokenManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * SharePoint Online connector. Retrieves user and group information from SharePoint Online.
 * getObject() - Supports retrieval of single user and group objects from Sharepoint Online.
 * iterateObjects() - Supports iteration through the configured or all SiteCollections to retrieve users and groups.
 * getIteratorPartitions() - Supports partition based aggregation for User Objects(no partition support for Group Objects)
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

	private Set<String> _siteCollections;
	private String _accessToken;
	private boolean _isGetObject;
	private boolean _isPartitionRequired;

	ThreadPoolExecutor _threadPool;

	private static int _keepAliveTime;
	private boolean _isPartitionSupported;

	private ApplicationConfigurationDetails configDetails;

	private static ConnectorLogger _log;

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
		if (_isPartitionSupported) {
			List<Partition> partitions = new ArrayList<Partition>();
			List<String> partitionsObject = new ArrayList<String>();
			if (Connector.TYPE_ACCOUNT.equalsIgnoreCase(objectType)) {
				if (Util.isEmpty(Util.csvToList(getStringAttribute("userPartitions")))) {
					// With no userPartitions configured, this fixed list is used and each entry
					// becomes one partition's "value". It is saved to connector state so that
					// later aggregations reuse the same list.
					partitionsObject = Util.csvToList("A,B,C,D,E,F,G,H,I,K,L,M,N,O,P,Q,R,S,T,V,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
					this.setConnectorState("userPartitions", "A,B,C,D,E,F,G,H,I,K,L,M,N,O,P,Q,R,S,T,V,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
					this.saveConnectorState();
				} else
					partitionsObject = Util.csvToList(getStringAttribute("userPartitions"));
				// A failure to resolve all sites here is only logged. Partitions then carry no
				// SiteCollections attribute, and each partition looks up the sites again when it
				// runs.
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
					for (int index = 0; index < partitionsObject.size(); index++) {
						Partition partition = new Partition();
						partition.setName(getPartitionName(objectType, index, (String) partitionsObject.get(index)));
						partition.setObjectType(objectType);
						partition.setAttribute("value", partitionsObject.get(index));
						if (!Util.isEmpty(_siteCollections))
							partition.setAttribute("SiteCollections", _siteCollections);

						partitions.add(partition);
					}
				}

			}
			_log.debug(() -> new StringBuilder().append("Number of Partitions created : ").append(partitions.size()).toString());
			// This returns null rather than an empty list when nothing was built, for example for
			// any objectType other than account.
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
		// The counter is zero-based, so index 0 with type "account" and filter "A" gives "ACCOUNT
		// partition 1. Filter = A".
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

		String partitionString = (String) partition.getAttribute("value");

		// This replaces the connector's site set with the partition's own set. The value may be
		// null when partitioning could not resolve the sites.
		_siteCollections = (Set<String>) partition.getAttribute("SiteCollections");

		Map<String, Object> ops = new HashMap<String, Object>();
		ops.put("partitionString", partitionString);
		_isPartitionRequired = true;

		// The partition value is passed as the "partitionString" option, and no filter is applied.
		objectsIterator = iterateObjects(objectType, null, ops);

		return objectsIterator;
	}

	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {

		_log.debug(() -> new StringBuilder().append("Get Object for  : ").append(objectType).toString());
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		ResourceObject ro = null;

		// The flag stays set for the whole lookup and is reset in the finally block, even when the
		// lookup throws.
		_isGetObject = true;

		if (Util.isNullOrEmpty(identity))
			throw new ConnectorException("Identity cannot be null");

		// A token is created only when none is held yet. A token from an earlier call is reused.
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
				// Only the first group returned for the identity is turned into the result.
				List<Object> list = getAllGroups(identity, configDetails.getPageSize(), 0);
				if (!Util.isEmpty(list)) {
					ro = createGroupResourceObject(list.get(0));
				}
			}
			// A lookup that yields nothing is reported as not found instead of returning null.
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

	private ResourceObject createThreadPool(String identity) throws Exception {
		ResourceObject ro = null;
		Set<SitesIterator> iter = null;
		try {

			// The site set is resolved only when it is empty. A set left by an earlier call or a
			// partition is reused as it is.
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
			// The pool is fixed at poolSize with an unbounded queue, so invokeAll accepts every
			// site loader and blocks until all of them finish. If a loader fails, future.get
			// throws, and that failure ends the whole lookup.
			if (this._threadPool == null) {
				_log.debug(() -> new StringBuilder().append("Thread Pool Initiated with PoolSize ").append(configDetails.getPoolSize()).toString());

				this._threadPool = new ThreadPoolExecutor(configDetails.getPoolSize(), configDetails.getPoolSize(), _keepAliveTime, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>());
			}

			List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);

			iter = new HashSet<SitesIterator>();

			for (Future<SitesIterator> future : futures) {

				SitesIterator tempItr = future.get();

				// Sites where the identity matched no user are dropped, so consolidation only sees
				// results that hold data.
				if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0)
					iter.add(tempItr);
			}

			ro = finalConsolidatedUser(identity, iter);
		} catch (Exception e) {
			_log.error(() -> new StringBuilder().append("Exception in loadUserProperties for thread").append(e.getMessage()).toString());
			throw e;
		} finally {
			// The pool is shut down and cleared after every lookup, success or failure, so the
			// next getObject call builds a new pool.
			if (_threadPool != null) {
				_threadPool.shutdown();
				_threadPool = null;
			}
		}
		return ro;
	}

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
		// Delta aggregation is rejected only after initialisation and token generation have
		// already run.
		if (isDeltaAgg)
			throw new UnsupportedOperationException(new Message("error_o365_spo_delta_aggregation_not_supported", new Object[0]).toString());

		try {
			if (options != null && options.get("partitionString") != null)
				partitionFilter = (String) options.get("partitionString");

			AccessTokenManager accessTokenManager =  new AccessTokenManager(configDetails, this);
			accessTokenManager.setUpdateRefreshTokenInApp(true);

			return new SiteCollectionsIterator(objectType, configDetails.getPageSize(), this, null, partitionFilter, configDetails);

		} catch (ConnectorException e) {
			_log.error(() -> new StringBuilder().append("Connector Exception while iterate objects :").append(e.getMessage()).toString());
			// Connector failures are logged and rethrown wrapped in a new ConnectorException.
			throw new ConnectorException(e);
		}
	}
}
