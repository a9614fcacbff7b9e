/*
 * Splits the changed and deleted object ids cached by the Azure AD connector across parallel
 * partitions, and turns each id given to this partition into a ResourceObject. The constructor
 * reads both id sets and the previous delta cookie from the connector cache, merges them, and
 * works out this partition's offset and count; getKeyList then copies that slice of the sorted ids
 * into _keys. next consumes _keys from the front. On failure, the previous delta cookie is written
 * back into connector state and saved.
 */
package branobex.connector.azuread;

import connector.common.cache.GenericCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class CachedObjectIdIterator extends AbstractObjectIterator<ResourceObject>{

	private static final Log _log = LogFactory.getLog(CachedObjectIdIterator.class);
	private int partitionIndex;
	private int _cacheBeginOffset;
	private int numberOfElementsPerPartition;
	private AzureADConnector _connectorInstance;
	GenericCache _cacheStore;
	/**
	 * Union of the changed and deleted id sets; equal ids appear only once.
	 */
	Set newSet;
	/**
	 * The ids owned by this partition; next removes them one by one, so hasNext turns false once
	 * all are used.
	 */
	List<String> _keys;
	int _suggestedPartitionCount;
	Set<String> _alreadyAggregatedUsers;
	Schema _schema;
	/**
	 * Cookie read from the cache; it is written back to connector state when building or reading
	 * keys fails.
	 */
	String _prevDeltaCookie;
	String _deltaTokenKey;
	boolean isInited;
	
	public CachedObjectIdIterator(Schema schema, Map<String, Object> options, AzureADConnector connectorInstance, Partition partition, String deltaTokenKey) {
		super(schema);
		_cacheBeginOffset = 0;
		_connectorInstance = connectorInstance;
		_keys = new ArrayList<String>();
		_alreadyAggregatedUsers = new HashSet<String>();
		_schema = schema;
		_deltaTokenKey = deltaTokenKey;

		// Return if the options are empty.
		if (Util.isEmpty(options)) {
			// With no options, _cacheStore stays null and _keys stays empty, so hasNext is false
			// and next returns null.
			return;
		}
		
		this.partitionIndex = Util.otoi(options.get("partitionIndex"));
		this._suggestedPartitionCount = Util.otoi(options.get("NumberOfPartitionThread"));
		
		Set changedObjIDsList = null;
		Set deletedObjectIDsList = null;
		_cacheStore = _connectorInstance.getCache();
		
		if(_cacheStore.get(AzureADConnector.CHANGED_OBJECT_ID) != null)
			changedObjIDsList = (Set) _cacheStore.get(AzureADConnector.CHANGED_OBJECT_ID);
		
		if(_cacheStore.get(AzureADConnector.DELETED_OBJECT_ID) != null){
			
			deletedObjectIDsList= (Set) _cacheStore.get(AzureADConnector.DELETED_OBJECT_ID);
		}
		if(Util.isNotNullOrEmpty((String) _cacheStore.get("prevDeltaCookie")))
			_prevDeltaCookie = (String) _cacheStore.get("prevDeltaCookie");

		newSet = new HashSet();
		if(changedObjIDsList != null)
			newSet.addAll(changedObjIDsList);
		if(deletedObjectIDsList != null)
			newSet.addAll(deletedObjectIDsList);

		int size = newSet.size();
		if(_log.isDebugEnabled())
			_log.debug("Size of the cache keys "+ size);
		
		// With no ids or no partition count, nothing is selected; this also prevents division by
		// zero below.
		if(size <= 0 || _suggestedPartitionCount <= 0) {
			return;
		}
		
		// Integer division, e.g. 10 ids over 3 partitions gives 3 each.
		this.numberOfElementsPerPartition = size / _suggestedPartitionCount;
		
		if(this.numberOfElementsPerPartition != 0) {
			// Partition 2 of 3 with 3 per partition starts at index 6.
			this._cacheBeginOffset = partitionIndex * this.numberOfElementsPerPartition;
			if(_log.isInfoEnabled())
				_log.info("For partition " + partitionIndex + " cache begin index is " + _cacheBeginOffset + " and number of elements to pick are " + this.numberOfElementsPerPartition);
		}
		
		// last partition
		if(isLastPartition(partitionIndex) && (size % _suggestedPartitionCount > 0)){
			// The last partition also takes the remainder: 10 % 3 = 1, so partition 2 reads 4 ids,
			// indices 6 to 9. With 2 ids and 3 partitions the share is 0, so only partition 2 gets
			// ids, and its offset stays 0.
			this.numberOfElementsPerPartition += size % _suggestedPartitionCount;
			if(_log.isInfoEnabled())
				_log.info("For partition " + partitionIndex + " number of elements to pick are " + this.numberOfElementsPerPartition);
		}
		if(_log.isDebugEnabled())
			_log.debug("numberOfElementsPerPartition : "+numberOfElementsPerPartition + " partitionIndex : "+partitionIndex);
		
		// A zero share leaves this partition with an empty key list.
		if(this.numberOfElementsPerPartition != 0)
			getKeyList();
		
	}
	
	@Override
	public boolean hasNext() {
		/* The keys this partition is responsible for are collected in the constructor.
		 An empty key list means this partition has nothing to process.
		 */
		return !_keys.isEmpty();
	}

	@Override
	public ResourceObject next() {
		ResourceObject ro = null;
		/*
		 * Distinguish between Azure 'delete' and 'add/update'.
		 * Ids of deleted objects are prefixed with DEL:, for those a ResourceObject flagged as deleted is returned.
		 * For all other ids the full object is fetched from the connector.
		 */
		boolean errorOccured = false;
		if (_cacheStore != null && !Util.isEmpty(_keys)) {
			// Removing from the head makes each id come back exactly once.
			String key = _keys.remove(0);
			if(key.startsWith("DEL:")){
				key = key.substring("DEL:".length());
				_log.info("sending delete RO for :"+key);
				ro = new ResourceObject();
				ro.setIdentity(key);
				ro.setObjectType(_schema.getObjectType());
				ro.setDelete(true);

			}else{
				try{
					if(_log.isDebugEnabled())
						_log.debug("building full RO for :"+key);

					// getObject may throw; the handlers below pick what to return.
					ro = _connectorInstance.getObject(_schema.getObjectType(), key, null);
				}catch(ObjectNotFoundException e){
					if(_log.isInfoEnabled())
						_log.info("Object not found exception occurred for "+ key +" , creating deleted account RO");

					// An id the connector can no longer find is reported as a deleted object.
					ro = new ResourceObject();
					ro.setIdentity(key);
					ro.setObjectType(_schema.getObjectType());
					ro.setDelete(true);
				}catch(ConnectorException e){
					/*
					 * An Access Denied error is treated as normal and the object is skipped.
					 * Any other error fails the delta aggregation.
					 */
					if(Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied")){
						if(_log.isInfoEnabled())
							_log.info("Access Denied error occured while building RO for "+ key +" ,Skipping account from delta");
					} else {
						if(_log.isErrorEnabled())
							_log.error("Error occured while building RO for "+ key +"Error:"+e);
						// The flag lets the finally block restore the cookie before the exception
						// leaves next.
						errorOccured = true;
						throw new RuntimeException("Failed to perfrom delta aggregaton "+e);
					}
				}catch(Exception e){
					errorOccured = true;
					throw e;
				}finally { 
					// Only restores the cookie when one was cached and an error was flagged.
					if(errorOccured && Util.isNotNullOrEmpty(_prevDeltaCookie)){
						_connectorInstance.setConnectorState(_deltaTokenKey, _prevDeltaCookie);
						_connectorInstance.saveConnectorState();
						if(_log.isErrorEnabled())
							_log.error("Restored previous delta cookie");
					}
				}
			}
		}
		if(_log.isDebugEnabled()) _log.info("Returned RO :"+ ro);
		return ro;
	}

	@Override
	public void close() {

	}
	
	/**
	 *  In this method, we populate the list which we need to return
	 *  Steps:
	 *  1. Get the list 
	 *  2. Sort the list, so that every partition sees the keys in the same order
	 *  3. Pick the keys belonging to this partition
	 */
	private void getKeyList(){
		// Each partition builds and sorts its own list from the same cached sets, so the same
		// index points to the same id in every partition.
		if(_cacheStore != null ) {
			List sortedKeyList =  new ArrayList(newSet);
			if (!Util.isEmpty(sortedKeyList)) {
				int key = 0;
				if(_log.isDebugEnabled()) _log.debug("Processing cache keys");

				Collections.sort(sortedKeyList);
				if(_log.isInfoEnabled())
					_log.info(" Partition ["+partitionIndex+"] will process keys from index : "+ (key + this._cacheBeginOffset) + "  to " +(this._cacheBeginOffset + numberOfElementsPerPartition) );
				int cacheIndex;
				// Reads indices from _cacheBeginOffset up to the offset plus the share, excluding
				// the end.
				for(int index = 0 ; index < numberOfElementsPerPartition; index++) {
					cacheIndex = this._cacheBeginOffset + index;
					try {
						if(_log.isDebugEnabled())
							_log.debug("key to add : "+ (String) sortedKeyList.get(cacheIndex));
						
						_keys.add((String) sortedKeyList.get(cacheIndex ));
					} catch (Exception e) {
						if(_log.isErrorEnabled())
							_log.error("Exception in reading sorted keys using index = " + index + " cacheIndex = " + cacheIndex + " with exception as " + e);

						if(Util.isNotNullOrEmpty(_prevDeltaCookie)){
							// The cookie key here is chosen from the object type, not from
							// _deltaTokenKey.
							String cookieKey = "account".equals(_schema.getObjectType())? "accountDeltaLink" : "groupDeltaLink";
							_connectorInstance.setConnectorState(cookieKey, _prevDeltaCookie);
							_connectorInstance.saveConnectorState();
							if(_log.isErrorEnabled())
								_log.error("Restored previous delta cookie");
						}
					}
				}
			}
		}
	}
	
	private boolean isLastPartition(int partitionInx) {
		// Partitions are numbered from zero, so the last one has index count minus one.
		return partitionInx == (this._suggestedPartitionCount - 1);
	}
	
}
