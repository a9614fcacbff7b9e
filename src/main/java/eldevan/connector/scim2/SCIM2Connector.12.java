package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.rest.RestApi;

import branobex.scim.common.JSONReader;
import branobex.scim.common.ListResponse;
import branobex.scim.common.Resource;
import branobex.scim.common.SCIMException;

public class SCIM2Connector extends AbstractConnector {

	private static final ConnectorLogger log;

	private Map<String, String> _dateByObjectType;

	private boolean isRegenerateFlow;

	private String _serverTimeZone;

	private static String UTC_TIMEZONE;

	private boolean _isDelta;

	/**
	 * Pages through the SCIM resources of the current object type during aggregation,
	 * applying filters, partitions and delta dates.
	 */
	private class ScimIterator implements Iterator<Map<String, Object>> {

		/**
		 * Used when pageSize is missing or converts to 0.
		 */
		private static final int DEFAULT_PAGE_SIZE = 50;
		RestApi scimRestApi = null;
		private Filter filter;
		private int pageSize = 0;
		private int startIndex = 1;
		private Iterator<Resource> scimIterator = null;
		private SCIM2Context context = null;
		private int _totalResults = 0;
		private int _totalRecords = 0;
		private boolean _stopIteration = false;
		private boolean _startAggregation = true;
		private String serverTimeZone;
		private String partitionStatement = null;

		public ScimIterator(RestApi scimRestApi, Filter filter, String partitionStatement) {
			this.scimRestApi = scimRestApi;
			this.filter = filter;
			pageSize = Util.otoi(config.getString("pageSize"));
			// Util.otoi yields 0 for a missing value, so the page size then falls back to 50.
			if (pageSize == 0) {
				pageSize = DEFAULT_PAGE_SIZE;
			}
			serverTimeZone = config.getString("ServerTimeZone");
			// An empty ServerTimeZone falls back to UTC; the result is stored on the enclosing
			// connector's field, not on this iterator.
			if (Util.isNullOrEmpty(serverTimeZone)) {
				_serverTimeZone = SCIM2Connector.UTC_TIMEZONE;
			} else {
				_serverTimeZone = serverTimeZone;
			}
			this.partitionStatement = partitionStatement;
		}
        
        
		/**
		 * Fetches the next page of resources, regenerating the access token and
		 * retrying when the server rejects the request.
		 */
		private Iterator<Resource> getIterator() {
			// Decremented before the check below, so each call of this method regenerates the
			// token at most once.
			int retry = 1;
			try {
				context = getSCIMContext(false);
			} catch (Exception e) {
				log.error(()-> e.getMessage(),e);
				throw new ConnectorException(e.getMessage(),e);
			}
			try {
				// After the last record has been read, no further request is sent and the current
				// iterator is returned.
				if (_stopIteration) {
					release(scimRestApi);
				} else {
					// A request is only sent when the resource type resolves to a core schema;
					// otherwise the current iterator is returned.
					final String resourceType = getResourceTypeCoreSchema(mapObjectTypeToSCIMResource());
					if (Util.isNotNullOrEmpty(resourceType)) {
						return iterateResources("/" + mapObjectTypeToSCIMEndpoint());

					}
				}
			} catch (SCIMException sc) {
				log.error(()-> "error while iterating " + getObjectType(),sc);
			} catch (Exception e) {
					retry--;
					String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.toString();
					log.debug(()->"Exception while aggregating "+errorMessage);
                    // Regenerate the token on a 401 in the cause's message or when shouldRetry
                    // accepts the failure; any other error ends the aggregation.
                    if((Util.isNotNullOrEmpty(errorMessage) ? errorMessage.toUpperCase().contains("401 UNAUTHORIZED") : false) || shouldRetry(e, errorMessage)) {
					   if (retry >= 0) {
						   isRegenerateFlow = false;
						   regenerateAccessToken(e);
						try {
							// Rebuild the REST service so the retried request carries the
							// regenerated token.
							scimRestApi = getRestService();
						} catch (Exception ex) {
							log.error(() ->"Exception while aggregating account",ex);
							throw new RuntimeException(ex);
						}
						scimIterator = getIterator();
					} else {
						throw new RuntimeException(e);
				   }
				} else {
					throw new RuntimeException(e);
				}
			} finally {
				// Runs after every fetch, including successful ones and those that return early.
				release(scimRestApi);
			}
			return scimIterator;
		}

		/**
		 * 
		 * @param endpoint
		 * @return Iterator<Resource>
		 */
		private Iterator<Resource> iterateResources(final String endpoint) {
			Iterator<Resource> scimIterator = null;
			InputStream respObj = null;
			JSONReader jreader = null;
			try {
				jreader = new JSONReader(context);
				StringBuffer resourceAggreUrl = new StringBuffer(
						endpoint + "?" + "startIndex" + "=" + startIndex + "&" + "count" + "=" + pageSize);
				boolean explicitAttributeRequest = config.getBoolean("explicitAttributesRequest");
				if (explicitAttributeRequest) {
					resourceAggreUrl = formAggregationQuery(resourceAggreUrl);
				}
				// Order matters: setDeltaFilters joins onto any filter already in the URL, so it
				// has to run after the filter and partition steps.
				addFilterToEndpoint(resourceAggreUrl);
				setPartitionStatementInQuery(resourceAggreUrl, partitionStatement);

				Object lastAggregationDate = getLastAggregationDate();
				_isDelta = config.getBoolean("deltaAggregation");
				if (_isDelta && lastAggregationDate != null) {
					setDeltaFilters(resourceAggreUrl, lastAggregationDate);
					log.debug(()-> "Performing delta aggregation");
				}
				
                String wsapiUrl = scimRestApi.buildWsapiUrl();
                String aggreUrl = wsapiUrl.concat(resourceAggreUrl.toString());
                // The timestamp is taken before the request, so changes made while the run is in
                // progress fall after it and are picked up by the next delta run.
                setLastAggregationDate();
				log.debug(() -> "Aggregation URL: " + aggreUrl);
					respObj = scimRestApi.doRawGet(aggreUrl);
					//provide anonymous class object creation to parameterized generic type ListResponse
				ListResponse<Resource> resourceList = new ListResponse<Resource>() {
				};
				if (respObj != null) {
					String responseStr = convertInputStreamToString(respObj);
					log.debug(() -> "Response returned: " + responseStr);
					jreader.fromString(responseStr, resourceList);
					// List of all resources/Objects
					List<Resource> allResources = resourceList.getResources();
					_totalResults = resourceList.getTotalResults();
					log.debug(() -> "Total Records fetched from " + endpoint + ": " + _totalResults);
					scimIterator = allResources.iterator();
				}
			} catch (Exception e) {
				log.error(() ->"Error while " + getObjectType() + " aggregation ", e);
				handleException(e);
			}
			return scimIterator;

		}
		/**
		 * 
		 * @param endpoint
		 * @param partitionStatement
		 */
		private void setPartitionStatementInQuery(StringBuffer endpoint, String partitionStatement) {
			if (Util.isNotNullOrEmpty(partitionStatement)) {
				try {
					partitionStatement = URLEncoder.encode(partitionStatement, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new ConnectorException(e);
				}
				final String effPartitionStatement = partitionStatement;
				log.debug(() -> "Partition String - " + effPartitionStatement);
				endpoint.append("&" + "filter" + "=" + partitionStatement);
			}

		}
        /**
         * set lastAggregationDate in a map for each objectType and after successful run of an iteration store in db.
         * @throws ParseException 
         */
		private void setLastAggregationDate() throws ParseException {
			
			// Only the first page of an object type records a date; later pages keep that first
			// value.
			if (Util.isEmpty(_dateByObjectType)) {
				_dateByObjectType.put(getObjectType(), formatDate(new Date()));
			}  else if (!_dateByObjectType.containsKey(getObjectType())) {
				_dateByObjectType.put(getObjectType(), formatDate(new Date()));
			}		
		}
		/**
		 * 
		 * @param endpoint
		 * @param lastAggregationDate
		 * 
		 */
		private void setDeltaFilters(StringBuffer endpoint, Object lastAggregationDate) {
			final String filterAttr = "meta.lastModified gt ";
			StringBuffer filterString = new StringBuffer();
			String encodedfilterString = null;
			filterString.append(filterAttr).append("\"").append(lastAggregationDate).append("\"");
			try {
				log.debug(() -> new StringBuilder().append("Delta Filter String : ").append(filterString).toString());
				encodedfilterString = URLEncoder.encode(filterString.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(() -> "Error while encoding filter string: ", e);
				throw new ConnectorException(e);
			}
			// Joins onto an existing filter with a URL-encoded " and ", so both conditions must
			// hold.
			if (endpoint.toString().contains("filter")) {
				endpoint.append("%20and%20" + encodedfilterString);
			} else {
				endpoint.append("&" + "filter" + "=" + encodedfilterString);
			}
		}

		/**
		 * 
		 * @param endpoint
		 */
		private void addFilterToEndpoint(final StringBuffer endpoint) {
			String filterString = null;
			// An explicit filter overrides the per-type filters from the configuration.
			if (filter != null) {
				filterString = SCIM2FilterBuilder.buildFilter(filter);
			} else {
				// The type is chosen by a substring match on the endpoint.
				if (endpoint.toString().contains("Users")) {
					filterString = getString("userFilter");
				} else if (endpoint.toString().contains("Groups")) {
					filterString = getString("groupFilter");
				} else if (endpoint.toString().contains("Entitlements")) {
					filterString = getString("entitlementFilter");
				} else if (endpoint.toString().contains("Roles")) {
					filterString = getString("roleFilter");
				}
			}
			if (Util.isNotNullOrEmpty(filterString)) {
				try {
					filterString = URLEncoder.encode(filterString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new ConnectorException(e);
				}
				final String effFilterString = filterString;
				log.debug(() -> "Filter String - " + effFilterString);
				endpoint.append("&" + "filter" + "=" + filterString);
			}
		}

		/**
		 * Returns true if the iteration has more elements. (In other words,
		 * returns true if next would return an element rather than throwing an
		 * exception.)
		 *
		 * @return true if the iterator has more elements.
		 */
		@Override
		public boolean hasNext() {

			if (_stopIteration) {
				release(scimRestApi);
				return false;
			} else if (_startAggregation) {
				// The first call always starts at index 1.
				startIndex = 1;
				_startAggregation = false;
				scimIterator = getIterator();

			} else {
				if (scimIterator != null && !scimIterator.hasNext()) {
					// With the default size, pages start at 1, 51, 101, and so on.
					startIndex += pageSize;
					scimIterator = getIterator();
				}
			}
			// A null iterator, from a failed or skipped fetch, ends the iteration.
			return scimIterator == null ? false : scimIterator.hasNext();
		}

		/**
		 * Returns the next element in the iteration.
		 *
		 * @return the next element in the iteration.
		 */
		@Override
		public Map<String, Object> next() {
			Map<String, Object> scimObjectMap = null;
			// Returns null when no page has been loaded.
			final Resource scimObject = scimIterator == null ? null : scimIterator.next();
			if (scimObject != null) {
				scimObjectMap = buildROfromResource(scimObject, context);
				final Map<String, Object> effScimObjectMap = scimObjectMap;
				log.debug(() -> "Resource Map for objectType " + getObjectType() + ": " + effScimObjectMap);
				// aggregation logic
				_totalRecords++;
				// The count is compared with totalResults from the latest response. The
				// aggregation date is persisted only here, so an incomplete run keeps the previous
				// date.
				if (_totalRecords >= _totalResults) {
					// all records read: persist the last aggregation date
					_stopIteration = true;
					config.setAttribute("lastAggregationDate_" + getObjectType(),
							_dateByObjectType.get(getObjectType()));
					setConnectorState("lastAggregationDate_" + getObjectType(),
							_dateByObjectType.get(getObjectType()));
					saveConnectorState();
				}
				// Drops each resource from the page list once it has been mapped.
				remove();
			}
			return scimObjectMap;
		}

		/**
		 * Removes the current element from the underlying resource iterator.
		 */
		@Override
		public void remove() {
			scimIterator.remove();
		}
	}
   
}
