package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * AzureAD Connector implementation.
 */
@SuppressWarnings({ "unchecked" })
public class AzureADConnector extends AbstractIQserviceConnector {

	/**
	 * JSON Response Object
	 */
	private Map _jsonObject;
	private Iterator<branobex.object.ResourceObject> _iteratorObject;
	boolean _stop;
	boolean _first;

	private String _objectType;

	private ConfigurationDetails configDetails;
	private Set<String> DELTA_SUPPORTED_OBJECTS;

	// Map to store service principal app roles
	private Map<String, Object> spnAppRoles;

	// Cached risky users, cleared when the iterator is closed
	private Map<String, Map<String, Object>> riskyUsersMap;

	private static ConnectorLogger logger;

	private class AzureADIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		branobex.object.ResourceObject obj = null;

		public AzureADIterator(Schema schema) {
			super(schema);
		}

		/**
		 * Advances the page iterator and keeps the found object in obj, which next() returns. So
		 * call hasNext() once before each next(): a second call skips an object.
		 */
		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			try {
				if (_iteratorObject != null) {
					hasNext = _iteratorObject.hasNext();
					if (!hasNext) {
						/** Current page is exhausted, fetch the next one **/
						_iteratorObject = IterateNextPage(null);
						hasNext = _iteratorObject.hasNext();
					}

					while (hasNext) {
						obj = _iteratorObject.next();
						// Drops the entry from the current page as soon as it is read.
						remove();

						if (obj != null) {

							// Objects with a null or empty objectId are logged and skipped, never
							// returned.
							String objectID = (String) obj.get("objectId");
							if (!Util.isNullOrEmpty(objectID)) {
								break;
							} else {
								logger.error(() -> "objectID is Null or Empty.");
								hasNext = _iteratorObject.hasNext();
							}
						}

						else {
							hasNext = _iteratorObject.hasNext();
						}
						// Fetches the next page mid-loop, so skipped objects at the end of a page
						// do not end the aggregation early.
						if (!hasNext) {
							_iteratorObject = IterateNextPage(null);
							hasNext = _iteratorObject.hasNext();
						}
					}
				}

			} catch (Exception e) {
				// Releases the HTTP connection and cached data before rethrowing. hasNext() cannot
				// throw a checked exception, so the error is wrapped unchecked.
				this.close();
				logger.error(() -> "Exception occurred in hasNext.  ", e);
				throw new RuntimeException(new StringBuilder("Failed to Aggregate ").append(e.getMessage()).toString());
			}

			finally {
				// Closes only once the last page has been consumed, not on every empty page.
				if (!hasNext && _stop)
					this.close();
			}
			return hasNext;
		}

		@Override
		public branobex.object.ResourceObject next() {
			return obj;
		}

		public void remove() {
			_iteratorObject.remove();
		}

		public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {

			logger.debug(() -> "Inside IterateNextPage");
			try {
				// Once _stop is set, returns the already exhausted iterator, so hasNext() ends
				// with false. The delta link and service principal app roles are saved on this
				// final call only.
				if (_stop == true) {
					_first = true;
					// For "account", _stop stays true, so every later call also ends paging.
					if (!_objectType.equalsIgnoreCase("account"))
						_stop = false;/** Set below line to false to get the next page. **/
					if (!configDetails.isB2CTenant() && DELTA_SUPPORTED_OBJECTS.contains(_objectType)) {
						if (!configDetails.getUseMSGraphAPI())
							updateDeltaLink();
						else
							updateDeltaLinkForMSGraphAPI();
					}
					if (_objectType.equalsIgnoreCase("servicePrincipal") && !Util.isEmpty(spnAppRoles)) {
						AzureADConnector.this.setConnectorState("appRoles", spnAppRoles);
						AzureADConnector.this.saveConnectorState();
					}
					return _iteratorObject;
				} else {
					logger.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
					_iteratorObject = getObjectsMap().values().iterator();
					logger.debug(() -> "IterateNextPage - After getObjectsMap().values()");
				}
			} catch (Exception e) {
				logger.error(() -> "Exception occurred.  ", e);
				throw new ConnectorException(getExceptionMessage(e));
			}

			return _iteratorObject;
		}

		@Override
		public void close() {
			if (_iteratorObject != null) {
				_iteratorObject = null;
			}

			if (_jsonObject != null) {
				_jsonObject.clear();
				_jsonObject = null;
			}
			closeHTTPConnection();
			riskyUsersMap.clear();
		}

	}

	public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		Schema _schema;
		String _objectType;
		String _cookie;
		String _prevCookie;
		String _nextLink;
		Set _changedObjectID;
		Set _deletedObjectID;
		Set _processedObjectID;
		Set _processedDelObjectID;
		boolean _isPartitionedAgg;
		boolean _cookieUpdated;
		String _deltaAttribute;
		String _deltaLinkPrefix;
		String _deltaObjectType;
		int nullROCount;
		boolean firstHasNext;

		public DeltaSyncIterator(Schema schema) {
			super(schema);
			_schema = null;
			_objectType = null;
			_cookie = null;
			_prevCookie = null;
			_nextLink = null;
			_changedObjectID = null;
			_deletedObjectID = new HashSet<>();
			_processedObjectID = new HashSet<>();
			_processedDelObjectID = new HashSet<>();
			_isPartitionedAgg = false;
			_cookieUpdated = false;
			_deltaAttribute = "accountDeltaLink";
			_deltaLinkPrefix = "/directoryObjects?deltaLink=";
			_deltaObjectType = "User";
			nullROCount = 0;
			firstHasNext = true;
			_schema = schema;
			_objectType = getObjectType();
			_deltaAttribute = getDeltaLinkAttribute(_objectType);
			// Any object type other than "account" is treated as a group.
			_deltaLinkPrefix = "account".equals(_objectType) ? "/directoryObjects?deltaLink=" : "/groups?deltaLink=";
			_deltaObjectType = "account".equals(_objectType) ? "User" : "Group";
		}

		public void setPartitionedAggregation(boolean isPartitionedAgg) {
			_isPartitionedAgg = isPartitionedAgg;
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			// The delta search runs only after the first call and only while no change set is
			// loaded.
			if (_changedObjectID == null && !firstHasNext) {
				try {
					performDeltaSearch();
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next " + e);
					throw new RuntimeException(
							new StringBuilder("Failed to perfrom delta aggregation ").append(e).toString());
				}
			}
			hasNext = !Util.isEmpty(_changedObjectID) || !Util.isEmpty(_deletedObjectID);
			// The first call always reports true, without searching.
			if (firstHasNext) {
				hasNext = true;
			}
			if (!hasNext && _cookieUpdated && _cookie != null) {
				/*
				 * Save the deltaLink and reset
				 */
				saveAndReset();
			} else if (!hasNext && !_isPartitionedAgg && !_cookieUpdated && _nextLink != null) {
				// Keep reading pages until changes are found or no next page is left
				try {
					do {
						logger.info(() -> "Iterating next page");
						invokeDeltaQuery(_nextLink);

						logger.debug(() -> "Processed Object : " + _processedObjectID);
						logger.debug(() -> "Changed Object : " + _changedObjectID);
						logger.debug(() -> "Deleted Object : " + _deletedObjectID);
						// Removes IDs already returned, so an object repeated across pages is
						// returned once.
						_changedObjectID.removeAll(_processedObjectID);
						_deletedObjectID.removeAll(_processedDelObjectID);
						hasNext = !Util.isEmpty(_changedObjectID) || !Util.isEmpty(_deletedObjectID);
					} while (!hasNext && !Util.isNullOrEmpty(_nextLink));
					if (!hasNext && _cookieUpdated && _cookie != null) {
						/*
						 * Save the deltaLink and reset
						 */
						saveAndReset();
					}
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next " + e);
					throw new RuntimeException(
							new StringBuilder("Failed to perfrom delta aggregation ").append(e).toString());
				}
			}

			return hasNext;
		}

		public void saveAndReset() {
			logger.info(() -> "Saving deltaLink in application");
			// Persists the delta link only after all pages are drained, so the next delta run
			// starts from here.
			setConnectorState(_deltaAttribute, _cookie);
			saveConnectorState();
			_changedObjectID = null;
			_deletedObjectID = null;
			_processedObjectID = null;
			_processedDelObjectID = null;
			_cookie = null;
			_nextLink = null;
			_cookieUpdated = false;
		}

	}
}
