package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class CachedAccountIterator extends AbstractObjectIterator<ResourceObject> {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(CachedAccountIterator.class);

	private int partitionIndex;
	private int _cacheBeginOffset;
	private int numberOfElementsPerPartition;

	/**
	 * Instance of ADLDAPConnector reference
	 */
	private ADLDAPConnector _connectorInstance;
	/**
	 * Instance of cachestore to retrieve the memberof attribute of the cached
	 * group entry.
	 */
	ActiveDirectoryMembershipCache _cacheStore;

	/*List of the keys from the cachestore to be used later by the accountiterator
	 *logic to retrieve a particular groups values
	 */
	List<Object> _keys;
	int _suggestedPartitionCount;

	/**
	 * List of user identities that have been already aggregated and cached.
	 * These users should be skipped from the aggregation.
	 */
	Set<String> _alreadyAggregatedUsers;

	int cursor;

	/**
	 * Is the iterator initialized
	 */
	boolean isInited;
	
	Map<String,String> _DomainDNsWithFilter;
	
	public static final String CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA ="disableContainerFilterForDelta";


	/**
	 * Constructor
	 * 
	 * @param schema
	 * @param options
	 * @param connectorInstance
	 */
	public CachedAccountIterator(Schema schema, Map<String, Object> options, ADLDAPConnector connectorInstance) {

		super(schema);
		_cacheBeginOffset = 0;
		cursor = 1;
		_DomainDNsWithFilter = null;

		this._connectorInstance = connectorInstance;
		this._keys = new ArrayList<Object>();
		this._alreadyAggregatedUsers = new HashSet<String>();

		if (!Util.isEmpty(options)) {
			this.partitionIndex = Util.otoi(options.get("partitionIndex"));
			this._suggestedPartitionCount = Util.otoi(options.get("NumberOfPartitionThread"));
			this._cacheStore = _connectorInstance.getUtility().groupMembershipStore();

			int size = _cacheStore.getKeys().size();
			_log.debug(() -> { return "Size of the cache keys " + size; });
			if (size > 0) {

				// Keys are split evenly by integer division, and the last partition also takes the
				// remainder. With 10 keys and 3 partitions, each gets 3 at offsets 0, 3 and 6, and
				// partition 2 takes 3 + 1 = 4, covering indexes 6 to 9.
				numberOfElementsPerPartition = size / _suggestedPartitionCount;
				// When there are fewer keys than partitions the share is 0 and the offset stays 0.
				// With 2 keys and 3 partitions, only the last partition picks up the 2 keys, from
				// index 0.
				if (numberOfElementsPerPartition != 0) {
					this._cacheBeginOffset = this.partitionIndex * numberOfElementsPerPartition;
					_log.info(() -> { return "For partition " + this.partitionIndex + " cache begin inx is "
							+ this._cacheBeginOffset + " and number of elements to pick are "
							+ numberOfElementsPerPartition; });

				}
				if (isLastPartition(partitionIndex) && (size % _suggestedPartitionCount > 0)) {
					numberOfElementsPerPartition = numberOfElementsPerPartition + (size % _suggestedPartitionCount);

					_log.info(() -> { return "For partition " + partitionIndex + " number of elements to pick are "
							+ numberOfElementsPerPartition; });
				}
				_log.debug(() -> { return "numberOfElementsPerPartition : " + numberOfElementsPerPartition + " partitionIndex : "
						+ partitionIndex; });

				// Partitions with no share keep an empty key list, so hasNext is false from the
				// start.
				if (numberOfElementsPerPartition != 0) {
					getKeyList();
					populateAlreadyAggregatedUserList();
				}
			}
		}

	}

	@Override
	public boolean hasNext() {
		// This depends only on keys left to consume, so next may still return null for a key that
		// is filtered out.
		return !this._keys.isEmpty();
	}

	/**
	 * Function will get called multiple times and process each key in the list
	 * to populate the membership group memberof attribute and send prepare and
	 * send the resource object to be aggregated
	 * We allow processing of +ve and -ve delta memberships and not overall delta membership
	 */

	@Override
	public ResourceObject next() {
		ResourceObject obj = null;
		if (_cacheStore != null) {
			List groups = null;
			if (!Util.isEmpty(_keys)) {
				
				// The key is removed before any filtering, so every call uses up one key whether
				// or not an object is returned.
				Object keyObject = _keys.remove(0);
				String key = keyObject.toString();
				_log.debug(() -> { return "Processing key " + key; });
				//The key is of the form +<DN||OBJECTGUID> || -<DN||OBJECTGUID> 
				String identity = key.substring(1, key.length());
				ExtendedDN userEdn = new ExtendedDN(identity);
				identity = userEdn.getDn(); //Strip out the GUID in case it is native identity
				
				// The lookup uses the full key, including its +/- prefix.
				if (!isAlreadyAggregated(key) && isWithinScope(identity)) {

					/*
					 * Proceed only if the user hasn't been already aggregated
					 * in this run and user is within scope
					 */
					//Process only deltas prefixed with +/-
					if(key.startsWith("+") || key.startsWith("-")) {
						//Process only the object types configured in the filter of the domain
						if(isWithinIterateFilterScope(identity)) {
							// Cached group entries may be ExtendedDN objects or plain strings.
							// Both are normalised below.
							groups = ADUtil.otol(_cacheStore.get(keyObject));
							if (!Util.isEmpty(groups) && Util.isNotNullOrEmpty(key)) {
								boolean isGroupNativeIdentity = ADUtil.isNativeIdentityGUID(_connectorInstance.getApplication().getSchema("group"));
								List curatedGroupList = new ArrayList<>();
								//Parse the DN or return GUID format based on the group native identity
								for(Object o: groups) {
									if(o != null) {
										ExtendedDN extendedGroup = null;
										if(o instanceof ExtendedDN) {
											extendedGroup = (ExtendedDN) o;
										}
										else {
											String grp = Util.otos(o);
											extendedGroup = new ExtendedDN(grp);
										}
										
										// Group values follow the group schema's native identity:
										// the objectGUID if it is GUID based, otherwise the DN.
										if(isGroupNativeIdentity) {
											curatedGroupList.add(extendedGroup.getObjectGUID());
										}
										else {
											curatedGroupList.add(extendedGroup.getDn());
										}
									}
								}
								groups = curatedGroupList;
								
								obj = new ResourceObject();
								obj.setIdentity(identity);
								obj.setAttribute("memberOf", groups);
	
								/*
								 * Use the objectGUID as identity when the
								 * schema identity attribute is objectguid
								 */
								if (keyObject instanceof ExtendedDN) {
									if ("objectguid".equalsIgnoreCase(getSchema().getIdentityAttribute())) {
										String objGUID = ((ExtendedDN) keyObject).getObjectGUID();
										obj.setUuid(objGUID);
										obj.setIdentity(objGUID);
									}
								}
	
								if (key.startsWith("+")) {
									obj.setIncremental(true);
									/*
									 * Changed memberof may have both addition
									 * and removal list; the update is final
									 * only when no removal entry exists for
									 * this user
									 */
									if(!_cacheStore.contains("-"+obj.getIdentity())) {
										obj.setFinalUpdate(true);
									}
									
	
								} else if (key.startsWith("-")) {
									// A removal entry is always treated as the final update for
									// the user.
									obj.setRemove(true);
									obj.setFinalUpdate(true);
								}
							}	
						}
					}
				}
			}
		}
		return obj;
	}

	@Override
	public void close() {
	}

	/**
	 * Reads the key set from group membership cache Identify the indexes that
	 * need to be processed by this thread Populate the key set that will
	 * iterated by next call during runtime
	 */
	private void getKeyList() {
		if (_cacheStore != null) {

			List sortedKeyList = this._cacheStore.getKeys();
			if (!Util.isEmpty(sortedKeyList)) {

				_log.debug(() -> { return "Processing cache keys"; });
				// Every partition sorts the same key list with the same comparator, so the offset
				// slices line up across partitions and do not overlap.
				Collections.sort(sortedKeyList, new CachedAccountIterator.DeltaCacheKeyComparator());

				_log.info(() -> { return " Partition [" + this.partitionIndex + "] will process keys from index : "
						+ (0 + this._cacheBeginOffset) + "  to "
						+ (this._cacheBeginOffset + this.numberOfElementsPerPartition); });

				for (int index = 0; index < this.numberOfElementsPerPartition; index++) {
					final int cacheIndex = this._cacheBeginOffset + index;
					// An index past the end of the list is logged and skipped instead of stopping
					// the load of the remaining keys.
					try {
						_log.debug(() -> { return "key to add : " + sortedKeyList.get(cacheIndex); });
						this._keys.add(sortedKeyList.get(cacheIndex));
					} catch (Exception e) {
						final int loggingIndex = index;
						_log.warn(() -> { return "Exception in reading sorted keys using index = " + loggingIndex + " cacheIndex = "
								+ cacheIndex + " with exception as " + e.getMessage(); });
					}
				}
			}
		}
	}

	/**
	 * Will populate list of already aggregated users that has been put to cache
	 * in this request These users should be skipped from the delta aggregation
	 * cycle
	 */
	private void populateAlreadyAggregatedUserList() {
		if (_cacheStore != null) {
			// The set is rebuilt from the per-domain UsersWithMemChanges values across all
			// configured domains.
			this._alreadyAggregatedUsers = new HashSet<String>();
			List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();
			for (DomainConfig domain : allDomains) {
				Set<String> usersWithMembershipChanges =
						(Set<String>) _connectorInstance.getValueForDomainName(domain.getDomainDN(), "UsersWithMemChanges");
				if (!Util.isEmpty(usersWithMembershipChanges)) {
					this._alreadyAggregatedUsers.addAll(usersWithMembershipChanges);
				}
			}
		}
	}

	/**
	 * Returns true if the partition is the last one
	 * 
	 * @param partitionInx
	 *            caller provided index
	 * @return true if partition is last one
	 */
	private boolean isLastPartition(int partitionInx) {
		return (partitionInx == this._suggestedPartitionCount - 1) ? true : false;
	}

	/**
	 * Returns true if the passed user key was already aggregated This list is
	 * populated in this request before create object was cached
	 * 
	 * @param userKey
	 * @return
	 */
	private boolean isAlreadyAggregated(String userKey) {
		return (this._alreadyAggregatedUsers != null) ? this._alreadyAggregatedUsers.contains(userKey) : false;
	}
	
	/**
	 * 
	 * @param identity
	 * @return true if the user identity is within configured scope
	 */
	private boolean isWithinScope(String identity) {
		boolean isWithinScope = false;
		// This is a case-insensitive substring match against each configured search DN. With no
		// search DNs, nothing is in scope.
		List<SearchDNConfig> searchDNs = this._connectorInstance.getADApplicationConfig().getSearchDN();
		for (SearchDNConfig searchDN : Util.safeIterable(searchDNs)) {
			if (identity.toLowerCase().contains(searchDN.getSearchDN().toLowerCase())) {
				isWithinScope = true;
				break;
			}
		}
		return isWithinScope;
	}
	
	/**
	 * 
	 * @param identity
	 * @return true if the object matches the iterate filter configured for its
	 *         domain, or if the check is skipped or fails
	 */
	private boolean isWithinIterateFilterScope(String identity) {
		boolean isWithinScope = false;
		if(!_connectorInstance.getBooleanAttribute("skipObjTypeCheckForMembersInDelta")) {
			boolean disableContainerFilterForDelta = _connectorInstance.getBooleanAttribute(CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA);
			String ouNameOfObject = null;
			String objectDefaultFilter = null;			
			
			/*
			 *Search for default object type - account 
			 */
			objectDefaultFilter = "(sAMAccountType=805306368)";
		
				_DomainDNsWithFilter = _connectorInstance.getIterateSearchFilterForDN(identity, "account");
				if(!Util.isEmpty(_DomainDNsWithFilter)) {
					// If several domain entries are returned, the last one sets both the container
					// and the filter.
					for(String key : _DomainDNsWithFilter.keySet()) {
						/*
						 * Get Iterate filter from configuration only when container filter 
						 * set to false.
						 */
						if(_DomainDNsWithFilter.get(key) != null && !disableContainerFilterForDelta){
							objectDefaultFilter = _DomainDNsWithFilter.get(key);
						}
						
						ouNameOfObject = key;
					}
				}
				
				try{
					_log.debug(()->{return _connectorInstance.get_requestID() + " Checking if member is within scope " + identity;});
					isWithinScope = _connectorInstance.isObjectPresent(identity, ouNameOfObject, objectDefaultFilter,null, null);
				}
				catch(Exception e){
					_log.warn(()->{return _connectorInstance.get_requestID() + " Scope validation failed for the user : " + identity +  "  with the error: "+ e.getMessage() + " Ignoring exception and sending resource object";}, e);
					isWithinScope = true;
				}
				
			
		} else {
			_log.diag(()->{return "skipObjTypeCheckForMembersInDelta set to 'True'";});
			isWithinScope = true;
		}
		
		
		return isWithinScope;

	}

	class DeltaCacheKeyComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {

			String s1 = "";
			String s2 = "";
			// ExtendedDN keys are ordered by their DN only, and other keys by their string form.
			// The comparison is case-sensitive.
			if (o1 instanceof ExtendedDN) {
				s1 = ((ExtendedDN) o1).getDn();
			} else {
				s1 = o1.toString();
			}
			if (o2 instanceof ExtendedDN) {
				s2 = ((ExtendedDN) o2).getDn();
			} else {
				s2 = o2.toString();
			}

			return s1.compareTo(s2);
		}

	}
		
}
