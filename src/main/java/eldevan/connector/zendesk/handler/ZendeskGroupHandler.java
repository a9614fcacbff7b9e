/*
 * Maps Zendesk group records to connector attribute maps and runs group create, read, update,
 * delete and paged aggregation through the shared API executor. Single reads and aggregation pages
 * both fetch JSON, take the "group" or "groups" element, and pass each record through
 * processGroupDetails, which keeps only attributes that the configured "group" schema names and
 * whose values are non-null. Aggregation keeps the next page URL and a has-more flag in instance
 * fields, so getNextBlock is called repeatedly while hasMoreElement returns true. Create and
 * update delegate to an inherited helper with different URL keys and HTTP methods, while enable,
 * disable, setPassword and schema discovery reject the request.
 */
package eldevan.connector.zendesk.handler;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.WebServicesSdkConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.zendesk.ZendeskAPIExecutor;
import eldevan.connector.zendesk.ZendeskUtil;

/**
 * Class to perform various CRUD operations on Zendesk Groups.
 *
 */
public class ZendeskGroupHandler extends ZendeskHandler {
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZendeskGroupHandler.class);

	/**
	 * Stays null until the first getNextBlock call, then holds whatever getNextLink returned from
	 * the last page, so an empty value makes the next call start again from the base aggregation
	 * URL.
	 */
	private String groupAggregationUrl = null;

	/**
	 * Starts true so a caller checking hasMoreElement before the first fetch still requests a
	 * page.
	 */
	private boolean hasMoreElement = true;

	 /**
	 * 
	 * @param config configured {@link ConnectorConfig}
	 * @param zendeskAPIExecutor instance of {@link ZendeskAPIExecutor}
	 */
	
	public ZendeskGroupHandler(ConnectorConfig config, ZendeskAPIExecutor zendeskAPIExecutor) {
		this.config = config;
		this.zendeskAPIExecutor = zendeskAPIExecutor;
	}

	@Override
	public Map<String, Object> read(String id) {
		String readOrganizationUrl = ZendeskUtil.getUrl("readGroup", id, config);
		final String finalreadOrganizationUrl = readOrganizationUrl;
		logger.debug(() -> "Read group URL " + finalreadOrganizationUrl);

		String response = zendeskAPIExecutor.buildAndExecute(readOrganizationUrl, null, 
				"Get Object", WebServicesSdkConstants.HTTP_METHOD.GET, null);
		Map<String, Object> resource = null;

		Map<String,Object> groupDetails;

		resource = (Map<String, Object>) JsonUtil.get(response, "group");
		
		// A group flagged as deleted is reported as not found instead of being returned; a missing
		// flag counts as not deleted.
		if (resource.get("deleted") != null
				&& (Boolean) resource.get("deleted")) {
			throw new ObjectNotFoundException("Resource not found", null, null);
		}
		groupDetails = processGroupDetails(resource);

		return groupDetails;
	}

	@Override
	public Schema discoverSchema() {
		throw new InvalidRequestException("Operation is not supported.");

	}

	@Override
	public List<Map<String, Object>> getNextBlock()  {
		List<Map<String,Object>> resourceList = null;

		if( Util.isEmpty( groupAggregationUrl ) ) {
			groupAggregationUrl = ZendeskUtil.getUrl( "groupsAggregationURL", null, config );
		}
		logger.debug(() -> "Agregation URL " + groupAggregationUrl);

		String response = zendeskAPIExecutor.buildAndExecute(groupAggregationUrl, null, 
				"Group Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
		logger.diag(() -> "Response: " + response);	

		resourceList = (List<Map<String, Object>>) JsonUtil.get(response, "groups");
		// The next-page link and has-more flag come from the same response, so the paging state
		// for the following call is set before this page is mapped.
		groupAggregationUrl = getNextLink( response );
		hasMoreElement = getHasMore( response );
		
		// The first map passes each record through unchanged; the filtering happens in
		// processGroupDetails.
		List<Map<String,Object>> groupDetails = resourceList.stream()
				.map( group -> {
					return group;
				} )
				.map( this::processGroupDetails )
				.collect( Collectors.toList());

		return groupDetails;
	
	}
	
	private Map<String, Object> processGroupDetails(Map<String, Object> jsonResource) {

		Schema schema = new Schema();
		Map<String, Object> resource = new HashMap<String, Object>();

		// The freshly built Schema is replaced here; if the config has no "group" schema the
		// attribute list stays null and every record maps to an empty map.
		schema = config.getSchema("group");
		List<String> groupSchemaAttributes = null;

		if (schema != null) {
			groupSchemaAttributes = schema.getAttributeNames();
		}

		for (String key : jsonResource.keySet()) {
			// Example: a record {id:5, name:"Sales", description:null} with schema attributes id
			// and name yields id and name only; description is dropped for being null and keys
			// outside the schema are skipped.
			if (groupSchemaAttributes != null && groupSchemaAttributes.contains(key) && jsonResource.get(key) != null) {
				resource.put(key, Util.otos(jsonResource.get(key)));
			}
		}
		return resource;

	}

	@Override
	public boolean hasMoreElement(){
		return this.hasMoreElement;
	}

	@Override
	public Result create( String id, List<Item> items ){
		String createGroupUrl = ZendeskUtil.getUrl( "createGroup", null, config );
		final String finalcreateGroupUrl = createGroupUrl;
		logger.debug(() -> "Create group URL " + finalcreateGroupUrl );

		return createUpdateGroupAndRole( items, createGroupUrl, "Create Group",
				WebServicesSdkConstants.HTTP_METHOD.POST, "group" );
	}
	
	@Override
	public Result update( String id, List<Item> items ){
        // Update reuses the "readGroup" URL key with the id, so it targets the same address as
        // read but sends PUT.
        String updateGroupUrl = ZendeskUtil.getUrl( "readGroup", id, config );
        final String finalupdateGroupUrl = updateGroupUrl;
        logger.debug(() -> "Update group URL " + finalupdateGroupUrl );
  
        return createUpdateGroupAndRole( items, updateGroupUrl, "Update Group", 
                WebServicesSdkConstants.HTTP_METHOD.PUT, "group" );
    }
	
	@Override
    public Result delete( String id, Map<String, Object> options ){
         // Delete also uses the "readGroup" key, leaving the request itself to the inherited
         // helper.
         return deleteGroupOraganizationAndRole( id, "readGroup", "Delete Group" );     
    }
	
	@Override
	public Result enable( String id, Map<String, Object> options ) {
		throw new InvalidRequestException("Operation is not supported for group.");		
	}

	@Override
	public Result disable( String id, Map<String, Object> options ) {
		throw new InvalidRequestException("Operation is not supported for group.");		
	}

	@Override
	public Result setPassword( String id, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options ) {
		throw new InvalidRequestException("Operation is not supported for group.");		
	}

}
