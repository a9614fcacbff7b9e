package branobex.connector;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ResourceObject;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {
	
	private Map _jsonObject;
	public GenericCache _cache;
	public static String CHANGED_OBJECT_ID;
	public static String DELETED_OBJECT_ID;
	private String _objectType;

	private static ConnectorLogger logger;
	
	public class DeltaSyncIterator extends AbstractObjectIterator<ResourceObject> {

		String _objectType;
		String _cookie;
		String _prevCookie;
		String _nextLink;
		Set _changedObjectID;
		Set _deletedObjectID;
		boolean _isPartitionedAgg;
		boolean _cookieUpdated;
		String _deltaAttribute;
		String _deltaObjectType;

		/**
		 * Starts a fresh changed set on each call. The cookie is read from the delta attribute
		 * only when none is held yet. An empty cookie stops delta with an exception, since a full
		 * aggregation must have run first.
		 */
		private void performDeltaSearch() throws ConnectorException {

			_changedObjectID = new HashSet();

			if (_cookie == null)
				_cookie = getStringAttribute(_deltaAttribute);

			if (!Util.isEmpty(_cookie)) {
				_prevCookie = _cookie;
				logger.info(() -> "Found cookie for " + _objectType + " : " + _cookie);
				invokeDeltaQuery(_cookie);

				// In partitioned aggregation, follow every next link before caching the result
				while (_isPartitionedAgg && _nextLink != null) {
					invokeDeltaQuery(_nextLink);
				}
				if (!Util.isEmpty(_changedObjectID)
						&& !Util.isEmpty(_deletedObjectID)) {
					_changedObjectID.removeAll(_deletedObjectID);
				}

				// Only partitioned aggregation publishes the collected IDs and the previous cookie
				// to the cache.
				if (_isPartitionedAgg) { 
					populateCache();
				}
			} else {

				logger.error(() ->"No delta cookie found ," + _objectType + " delta aggregation can't continue");
				throw new ConnectorException(
					"At least one full aggregation must be performed to execute delta");
			}
		}

		public void populateCache() throws ConnectorException {

			if (Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
				_cache = DeltaObjectCache.newInstance(-1,
										encodeCacheName(getApplication().getName()),
										getCacheHosts(), getCachePort(),
										getRemoteObjectPort(), -1);

			} else {
				_cache = LocalObjectsCache.getNewInstance(getApplication().getName());
			}
			_cache.put(CHANGED_OBJECT_ID, _changedObjectID);
			_cache.put(DELETED_OBJECT_ID, _deletedObjectID);
			_cache.put("prevDeltaCookie", _prevCookie);
			// Counts every ID in both sets plus 2. For example, 5 changed and 3 deleted IDs record
			// 10.
			_cache.put("Cache.TotalSizeKey", _changedObjectID.size() + _deletedObjectID.size() + 2);

		}

		@SuppressWarnings("deprecation")
		private void collectDeltaDataUsingMSGraph(String deltaToken)
				throws ConnectorException, IOException {

			RequestDetails req = null;
			String url = null;
			boolean updatedDeltaVars = false;

			// A full link is used as it is; a bare token is put into the delta endpoint
			if(deltaToken.contains("deltatoken=") || deltaToken.contains("skiptoken=")) {
				url = deltaToken;
			} else {
				switch (_objectType) {
				case "group" : 
					req = getRequestDetails("groupDelta", null);
					url = req.getEndpoint();
					url = url.replace("<groupDeltaToken>", deltaToken); 
					break;
				case "account" :
					req = getRequestDetails("accountDelta", null);
					url = req.getEndpoint();
					url = url.replace("<accountDeltaToken>", deltaToken);
					break;
				}
			}

			if (_jsonObject != null) {
				_jsonObject.clear();
			}
			processReadRequest(url);
			
			// This is a copy, so it keeps this page's data even after _jsonObject is cleared on
			// the next request.
			Map objectMap = new HashMap(_jsonObject);

			// A nextLink means more pages follow and wins over a deltaLink. Only the last page
			// carries the deltaLink.
			if (objectMap.containsKey("@odata.nextLink")
					&& objectMap.get("@odata.nextLink") != null) {

				_nextLink = objectMap.get("@odata.nextLink").toString();
				logger.info(() -> "NextLink Found : " + _nextLink);

			} else if (objectMap.containsKey("@odata.deltaLink")
					&& objectMap.get("@odata.deltaLink") != null) {

				// Find whether Users had been Sync or Group Members
				if ("User".equals(_deltaObjectType)) {
					updatedDeltaVars = true;
				} else {
					// Clearing nextLink ends the paging loop. The new cookie is the text after
					// "deltatoken=", e.g. "...?$deltatoken=abc" gives "abc".
					_nextLink = null;
					String deltaCookieLink = objectMap.get("@odata.deltaLink")
							.toString();
					logger.info(() -> "deltaLink Found : " + deltaCookieLink);
					if (Util.isNotNullOrEmpty(deltaCookieLink)) {
						_cookieUpdated = true;
						_cookie = deltaCookieLink.substring(deltaCookieLink
								.indexOf("deltatoken=")
								+ "deltatoken=".length());
					}
				}
			}

			List objectList = null;
			objectList = (List) objectMap.get("value");
			if (!Util.isEmpty(objectList)) {
				for (java.util.Iterator iterator = objectList.iterator(); iterator.hasNext();) {

					Map map = (Map) iterator.next();

					// Prefers objectId and falls back to id.
					String objectId = map.get("objectId") != null ? map.get("objectId").toString() : map.get("id").toString();

					switch (_deltaObjectType) {
					case "Group" :

						if ("group".equalsIgnoreCase(_objectType)) {

							if (map.get("@removed") != null) {

								if (Util.isEmpty(_deletedObjectID)) {
									_deletedObjectID = new HashSet();
								}

								String logMsg = "deleted group objectID : " + objectId;
								logger.debug(() -> logMsg);
								 
								// The "DEL:" prefix keeps deleted IDs apart from bare changed IDs.
								_deletedObjectID.add("DEL:" + objectId);
 
							} else {

								String logMsg = "Created/modified group objectID : " + objectId;
								logger.debug(() -> logMsg);
								 
								_changedObjectID.add(objectId);
							}
						}
						break;
					case "GroupMembership" :

						if (map.get("members@delta") != null) {
							populateUserIdFromMembersDelta(map.get("members@delta"));
						}

						break;
					case "User" :

						if (map.get("@removed") != null) {

							if (_deletedObjectID == null) {
								_deletedObjectID = new HashSet();
							}

							String logMsg = "deleted user objectID : " + objectId;
							logger.debug(() -> logMsg);
							_deletedObjectID.add("DEL:" + objectId);
							
						} else {

							String logMsg = "Created/modified user objectID : " + objectId;
							logger.debug(() -> logMsg);
							
							// A user already removed earlier in this run is not also reported as
							// changed.
							if (!_deletedObjectID.contains("DEL:" + objectId)) {
								_changedObjectID.add(objectId);
							}
						}

						break;
					default :
						String recievedObjectType = _deltaObjectType;
						logger.info(() -> "Ignoring Change in unknown object type"+ recievedObjectType);
						break;
					}
				}
			}

			// Setting nextLink keeps the paging loop going with the group membership delta, built
			// from the stored membership token. From then on, pages are handled as
			// GroupMembership.
			if (updatedDeltaVars) {
				_deltaObjectType = "GroupMembership";
				url = getRequestDetails("groupMembershipDelta", null).getEndpoint();
				
				// Read Group membership details from different attribute
				_nextLink = url.replace("<groupMembershipDeltaToken>", getStringAttribute("groupMembershipDeltaToken"));
				_deltaAttribute = "groupMembershipDeltaToken";
				
				String deltaTokenLink = objectMap.get("@odata.deltaLink")
						.toString();
				// The token from this user deltaLink is saved in connector state under
				// groupMembershipDeltaToken.
				setConnectorState(_deltaAttribute, deltaTokenLink
						.substring(deltaTokenLink.indexOf("deltatoken=")
								+ "deltatoken=".length()));
			}
		}

		/**
		 * members@delta may be a list of member maps or a single map. Both shapes add member IDs
		 * to the changed set unless they are already marked deleted.
		 */
		private void populateUserIdFromMembersDelta(Object membersDeltaData) {

			if (membersDeltaData instanceof List) {
				List objectIdList = new ArrayList();
				List membersCollection = (List) membersDeltaData;

				for (java.util.Iterator iterator = membersCollection.iterator(); iterator.hasNext();) {
					Map membersMap = (Map) iterator.next();
					
					String objectID = membersMap.get("id").toString();
					
					if (Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) {
						
						objectIdList.add(objectID);
						String logMsg = "Membership change for user objectID : " + objectID;
						logger.debug(() -> logMsg);
					}
				}

				if (objectIdList.size() > 0) {
					_changedObjectID.addAll(objectIdList);
				}
			}

			if (membersDeltaData instanceof Map) {
				
				Map membersMap = ((Map) membersDeltaData);
				String objectID = membersMap.get("id").toString();

				if (Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) {
					
					_changedObjectID.add(objectID);
					String logMsg = "Membership change for user objectID : " + objectID;
					logger.debug(() -> logMsg);
				}
			}

		}
	}

}
