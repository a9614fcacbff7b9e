package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.rest.RestApi;

import branobex.scim.common.JSONReader;
import branobex.scim.common.Resource;

/**
 * Connector for generic SCIM-2 protocol conformant servers
 */

public class SCIM2Connector extends AbstractConnector {

	private static final ConnectorLogger log;

	private SCIM2ClientMappingConfiguration _mappingConfig;
	
	/*
	 * SCIM client configuration
	 */
	private SCIM2ClientMappingConfiguration getSCIMConfiguration()
			throws Exception {

		// The mapping configuration is built on first use and reused for the life of this
		// connector.
		if (_mappingConfig == null)
			_mappingConfig = new SCIM2ClientMappingConfiguration(getConfig());
		return _mappingConfig;
	}
	
	/*
	 * Set once an operation has been retried after regenerating the access token
	 */
	private boolean retriedOperation;

	
	/********************************************************************************
	 * GetObject 
	 *******************************************************************************/						
	@Override
	public Map<String, Object> read(String id) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {

		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		LoggerUtil.setNativeIdentity(id);
		
		RestApi restApi = null;
		Map<String, Object> readResults = null;
		try {
			restApi = getRestService();
			SCIM2Context scimContext =  getSCIMContext(false);
			
			JSONReader scimJreader = new JSONReader(scimContext);
			String serviceUrl = restApi.buildWsapiUrl();
			// With an empty service URL nothing is requested and null is returned.
			if (Util.isNotNullOrEmpty(serviceUrl)) {
				Resource resource = readResource(new StringBuilder("/").append(mapObjectTypeToSCIMEndpoint()).toString(), 
						id,serviceUrl, restApi, scimJreader);
				if (resource != null) {
					readResults = buildROfromResource(resource, scimContext);
					// The lambda below needs an effectively final variable, and readResults is
					// reassigned in the catch block.
					Map<String, Object> effResourceMap = readResults;
					log.debug(()-> new StringBuilder(String.valueOf(getObjectType())).append(" Map after getObject : ").append(logResource(effResourceMap)).toString());
				}
			}
		} catch (Exception e) {
			// The 404 check applies only once no retry is granted, so an expired token is
			// refreshed before a missing object is reported.
			if (!isValidForRetry(e)) {
				String errorMessage = getErrorMessage(e);
				if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.contains("404")) {
					throw new ObjectNotFoundException(id);
				}
				throw new ConnectorException(e.getMessage(), e);
			} else {
				// The recursive read opens and releases its own RestApi and clears the MDC data
				// itself; this frame still releases the one it opened.
				regenerateAccessToken(e);
				/** retry the read operation once **/
				readResults = read(id);
			}
		} finally {
			LoggerUtil.clearMDCData();
			release(restApi);
		}
		return readResults;
	}
	
	private Resource readResource(String endpoint, String id, String serviceUri, 
			RestApi restClient, JSONReader jreader) throws Exception {
		
		InputStream respStream = null;
		String getReadUrl = getReadUrl(endpoint, id, serviceUri);
		log.debug(()-> new StringBuilder("GetObject URL: ").append(getReadUrl).toString());
		
		respStream = restClient.doRawGet(getReadUrl); 
		
		Resource resource = new Resource();
		// A null response stream yields an empty Resource rather than null.
		if (respStream != null) {
			String responseStr = convertInputStreamToString(respStream);
			log.debug(()-> new StringBuilder("Response returned: ").append(responseStr).toString());
			jreader.fromString(responseStr, resource);
		}
		return resource;
	}

	/**
	 * Example: endpoint "/Users" and id "abc" give "/Users/abc". With explicitAttributesRequest
	 * set, "?" is added, followed by whatever formAggregationQuery appends, and the result is
	 * placed after serviceUri.
	 */
	private String getReadUrl(String endpoint, String id, String serviceUri){
		boolean explicitAttributeRequest = this.config.getBoolean("explicitAttributesRequest");
		StringBuffer retUrl = new StringBuffer(
						new StringBuilder(String.valueOf(endpoint)).append("/")
						.append(id).toString());
		String getReadURL = null;
		if (explicitAttributeRequest) {
			retUrl = retUrl.append("?");
			retUrl = formAggregationQuery(retUrl);
		} 
		
		/** Full url of the resource that needs to be read **/
		getReadURL = serviceUri.concat(retUrl.toString());
		return getReadURL;
	}	
	
	/*****************************************************************************
	 * Aggregation or Iterate Operation
	 ******************************************************************************/
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException, UnsupportedOperationException {
		
		Iterator<Map<String, Object>> iterator = null;
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType("account");
		
		RestApi restApi = null;
		try {
			restApi = getRestService();
			/** Attribute mapping before the iterator creation */
			generateSchemaPropertyMapping(false, this.config.getSchema(getObjectType()));
			iterator  =  new ScimIterator(restApi, filter, null);
			
		} catch (Exception e) {
			if (isValidForRetry(e)) {
				log.debug(()-> "Retrying schema property mapping generation for aggregation");
				regenerateAccessToken(e);
				/** retry the iterate operation once **/
				iterator = iterate(filter);
			} else {
				/** not retryable: log and handle the error **/ 
				log.error(()->e.getMessage(), e);
				handleException(e);
			}
		} finally {
			LoggerUtil.clearMDCData();
		}
		return iterator;
	}
	
	/******************************************************************************
	 * Partitioning
	 *****************************************************************************/

	@Override
	public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		try {
			// The mapping is generated here too, so partitions can be built from the current
			// schema. A failure of the single retry below is not caught here.
			generateSchemaPropertyMapping(false, this.config.getSchema(getObjectType()));
		} catch (Exception e) {
			if (isValidForRetry(e)) {
				log.debug(()-> "Retrying schema property mapping generation for partitioning");
				regenerateAccessToken(e);
				/** After regenerating the access token, retry the schema property mapping once **/
				generateSchemaPropertyMapping(false, this.config.getSchema(getObjectType()));
			} else {
				log.error(()->e.getMessage(), e);
				handleException(e);
			}
		}
		return getPartitionList(filter, ops, this.config);
	}
	

	/*************************************************************************************
	 *  HELPER METHODS 
	 *************************************************************************************/	
	
	/** common method to verify if there's a need to regenerate the access token **/
	private boolean isValidForRetry(Exception e) {

		String errorMessage = getErrorMessage(e);
		log.debug(()-> new StringBuilder("Checking for retry with error message ").append(errorMessage).append(" retry flag ").append(this.retriedOperation).toString());
		// Retry is granted only for OAuth2Login, on a 401 Unauthorized message or when shouldRetry
		// agrees, and only while the flag is still false. Once set it stays true, so later calls
		// return false and the recursive retries in read, iterate and partitioning stop after one
		// attempt.
		if (getString("authType").equalsIgnoreCase("OAuth2Login") 
				&&  ((!Util.isNothing(errorMessage) && errorMessage.toUpperCase().contains("401 UNAUTHORIZED")) 
					|| (shouldRetry(e, errorMessage)))
				&& retriedOperation == false) {
		 	this.retriedOperation = true;
			return true;
		}
		return false;
	}
	
	/** method to return the partition list for partitioning aggregation 
	 * Each endpoint defined for aggregation/partitioning would have its partition list **/
	private List<Partition> getPartitionList(Filter filter, Map<String, Object> ops, ConnectorConfig connConfig) {

		List<Partition> partitionList = new ArrayList<Partition>();
		// The map is keyed by SCIM endpoint, and each entry lists filter statements. With no map,
		// or no entry for this object type, an empty list is returned.
		Map<String, List<String>> filterMap = (Map<String, List<String>>) this.config.getAttribute("partitionFilterMap");
		if (!Util.isEmpty(filterMap)) {
			try {
				String resType = mapObjectTypeToSCIMEndpoint();
				List<String> scimResourcePartition  = filterMap.get(resType);
				if (!Util.isEmpty(scimResourcePartition)) {
					// There is one partition per statement, and each one carries the caller's
					// filter and ops.
					for (String filterStatement: scimResourcePartition) {
						Partition partition = new Partition();
						partition.setName(new StringBuilder(String.valueOf(getObjectType())).append(" partition of SCIM resource '")
									.append(resType).append(" ' with statement as '")
									.append(filterStatement).toString());
						partition.setAttribute("partitionStatement", filterStatement);
						partition.setAttribute("partitionFilter", filter);
						partition.setObjectType(getObjectType());
						partition.setAttribute("partitionOps", ops);
						partitionList.add(partition);
					}
				}
			} catch (Exception e){
				log.error(()-> new StringBuilder("Error while fetching filter map for object type'")
						.append(getObjectType()).toString());
				// An existing ConnectorException is rethrown as is. Other exceptions are wrapped.
				if (e instanceof ConnectorException)
					throw (ConnectorException) e;
				else
					throw new ConnectorException(e);
			}
		}
		return partitionList;
	}
}
