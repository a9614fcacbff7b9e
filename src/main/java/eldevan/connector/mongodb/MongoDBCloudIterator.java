/*
 * Collects every database user, or every role of one project, from paged endpoints on the first
 * hasNext call, then hands the collected resources out one at a time. The object type from
 * MongoDBAtlasService picks the path: "account" loads users; any other value loads custom roles
 * followed by built-in roles. Built-in roles come from the "Roles" entries of each fetched user.
 * Each page fetch stores its endpoint config in a field, and the next-page check and link parsing
 * read that field's raw response, so a page must be fetched before its links are read.
 * Rate-limited calls are retried through the service, and its retry count is reset after each
 * attempt.
 */
package eldevan.connector.mongodb;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;

public class MongoDBCloudIterator implements Iterator<Map<String, Object>> {
   

    /**
     * Connector logger
     */
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoDBCloudIterator.class);

    /**
     * Iterator to iterate over list of resources
     */
    private Iterator<Resource> iterator =  null ;

    /**
     * Runs each endpoint config and returns the resources parsed from its response.
     */
    private ExecutionMediator executionMediator ;

    /**
     * Replaced on every user page fetch, including those made for built-in roles, so it always
     * holds the latest page's raw response.
     */
    private EndpointConfig aggregationEndpointForDatabaseUser = null ;

    /**
     * Holds the latest role page; it stays null until the first role fetch.
     */
    private EndpointConfig aggregationEndpointForRole ;
    
    /**
     * Constructor to initialise iterator 
     * @param attributes connector attributes
     * @param mediator mediator used to execute the endpoints
     * @param endpointConfig database user aggregation endpoint
     * @param atlasService service providing the endpoints and project
     */
    public MongoDBCloudIterator(Map<String, Object> attributes, ExecutionMediator mediator, EndpointConfig endpointConfig,
            MongoDBAtlasService atlasService) {

        logger.debug(() -> "Creating MongoDBAtlasIterator object");
        this.mongoDBAtlasService = atlasService;
        this.executionMediator = mediator;
        this.aggregationEndpointForDatabaseUser = endpointConfig;
        this.projectResource = atlasService.getProjectResource();
    }
    
    @Override
    public boolean hasNext() {
        // A null iterator means nothing has been fetched yet, so the first call does the whole
        // aggregation and any ConnectorException surfaces here.
        if(iterator == null) {

            // Only the exact value "account" loads users; any other value, including null, loads
            // roles.
            if( "account".equals(mongoDBAtlasService.getObjectType()) ) {
                iterator = getDatabaseUser().iterator();
            } else {
                iterator = getRole().iterator();
            }
            return iterator.hasNext();
        }

        if (!iterator.hasNext()) {
            // The message is logged again on every call made after the iterator is exhausted.
            logger.info(() -> "MongoDB " + mongoDBAtlasService.getObjectType() + " aggregation finished");
            return false;
        }

        return iterator.hasNext();
    }
   
    private MongoDBAtlasService mongoDBAtlasService ;

    /**
     * Its "id" value is passed as the project to every endpoint request.
     */
    private Resource projectResource ;

    
    /**
     * Fetches all user pages again and turns each map in each user's "Roles" value into a role
     * resource, so two users with two role entries each give up to four resources.
     */
    private List<Resource> getBuiltInRole() {
        List<Resource> resources = null;
        List<Resource> pageSizeResources =  new ArrayList<Resource>();
        List<Resource> finalResources =  new ArrayList<Resource>();
        List<Map> roles = null;

        String project = (String) projectResource.get("id");

    
            try {
                // The first page is requested with a null url, and the endpoint is kept in the
                // field because the paging loop reads it.
                aggregationEndpointForDatabaseUser = mongoDBAtlasService.getDatabaseUserEndpointForAccountAggregation(project,null);
                resources = executionMediator.processEndpoint(aggregationEndpointForDatabaseUser, null,null );
                // The empty check guards only the first page; later pages are added as returned.
                if ( !Util.isEmpty(resources) ) {
                    pageSizeResources.addAll(resources);
                }
                
                // The loop ends once the latest response has no "next" link; the field is advanced
                // only when a non-empty href is found.
                while ( isNextPageAvailable(aggregationEndpointForDatabaseUser)) {
                String url = parseJsonAndRetrieveNextLink(aggregationEndpointForDatabaseUser);
                if(Util.isNotNullOrEmpty(url)) {
                    aggregationEndpointForDatabaseUser = mongoDBAtlasService.getDatabaseUserEndpointForAccountAggregation(project,url);
                    resources = executionMediator.processEndpoint(aggregationEndpointForDatabaseUser, null,null );
                    pageSizeResources.addAll(resources);
                }
            }
            for(Resource resource : pageSizeResources) {
                roles =  Util.otolForNonCSVList(resource.get("Roles"));
                for(Map aMap : roles) {
                    Resource roleRO = mongoDBAtlasService.prepareFinalBuiltInRoleRO(aMap);
                    // Entries for which the service builds an empty resource are dropped.
                    if(!Util.isEmpty(roleRO)) {
                        finalResources.add(roleRO);
                    }
                }
                    
            }
            
            // Copied into a local variable so the logging lambda can capture it.
            int totalBuiltInRO = finalResources.size();
            logger.debug(() -> "Built in Role RO Count is " + totalBuiltInRO);

            } catch (Exception e) {
                logger.error(() -> "Exception while aggregation in built-In-role ", e);
                // A rate-limit retry restarts the whole method and replaces any partial result.
                // Otherwise the error is raised.
                if (mongoDBAtlasService.retryForRateLimit(e)) {
                    finalResources = getBuiltInRole();
                } else {
                    throw new ConnectorException(e.getMessage(), e);
                }
            } finally {
                // This also runs after a nested retry returns, so the count is reset at each level
                // of recursion.
                mongoDBAtlasService.resetRateLimitRetries();
            }
                return finalResources;
    }

    /**
     * Collects all custom role pages, lets the service fill in each role in place, then appends
     * the built-in roles.
     */
    private List<Resource> getRole() {
        List<Resource> resources = null;
        String project = (String) projectResource.get("id");
        int recordAccount = 0;
        List<Resource> finalResources =  new ArrayList<Resource>();
        
        try {
            // This fetch sets the role endpoint field that the loop's first check reads.
            resources = executeEndpointAndFetchResources(project,null);
            
        while ( isNextPageAvailable(aggregationEndpointForRole) ) {
                String url = parseJsonAndRetrieveNextLink(aggregationEndpointForRole);
                if(Util.isNotNullOrEmpty(url)) {
                    List<Resource> pageSizedResources = executeEndpointAndFetchResources(project,url);
                    resources.addAll(pageSizedResources);
                }
            }
            for (Resource resource : resources) {
                mongoDBAtlasService.populateRoleRO(resource);
                finalResources.add(resource);
            }
                recordAccount = (resources != null) ?  resources.size(): 0;
                int recordCountLog = recordAccount;
                logger.debug(() -> "Group RO Count is " + recordCountLog + " ' for Project :'" + project + "'");
        }
            
            catch (Exception e) {
                logger.error(() -> "Exception while aggregation in getRole() ", e);
                throw new ConnectorException(e.getMessage(), e);
            }
            // This runs outside the try, so it only happens after the custom roles load, and its
            // own error handling applies.
            finalResources.addAll(getBuiltInRole());
            return finalResources;
    }
    
    @Override
    public Map<String, Object>  next() {
        // If hasNext was never called, the iterator is still null and null is returned.
        Resource resourceObject = null;
        if (iterator != null) {
            resourceObject = iterator.next();
            if( "account".equals(mongoDBAtlasService.getObjectType()) ) {
                // User resources are adjusted as they are handed out, not when they are fetched;
                // roles are returned as built.
                mongoDBAtlasService.updateResourceObject(resourceObject);
            }
        }
        return resourceObject;
    }

    /**
     * Gathers every user page for the project into one list; any failure is wrapped in a
     * ConnectorException.
     */
    private List<Resource> getDatabaseUser() {
        List<Resource> resources = null;
        List<Resource> finalResources =  new ArrayList<Resource>();
        String project = (String) projectResource.get("id");
        int recordAccount = 0;
       
            try {
                // The helper sets the user endpoint field that the loop reads.
                resources = executeEndpointAndFetchResources(project,null);
                if (!Util.isEmpty(resources)) {
                    finalResources.addAll(resources);
                }
                while (isNextPageAvailable(aggregationEndpointForDatabaseUser) ) {
                String url = parseJsonAndRetrieveNextLink(aggregationEndpointForDatabaseUser);
                if(Util.isNotNullOrEmpty(url)) {
                    resources = executeEndpointAndFetchResources(project,url);
                    finalResources.addAll(resources);
                }
            }
                recordAccount = finalResources.size();
                int recordCountLog = recordAccount;
                logger.debug(() -> "Account RO Count is " + recordCountLog  + " ' for Project :'" + project + "'");
            } catch (Exception e) {
                logger.error(() -> "Exception while aggregation in getDatabaseUser() ", e);
                throw new ConnectorException(e.getMessage(), e);
            }
            return finalResources;
    }

    /**
     * Picks the user or role endpoint by object type for the given url (null for the first page)
     * and stores it in the matching field. When the service reports a rate-limit retry, the same
     * request is repeated recursively; otherwise the exception is rethrown.
     */
    private List<Resource> executeEndpointAndFetchResources(String project,String url) throws CloneNotSupportedException {
        List<Resource> listOfResource=null;
        try {
            if( "account".equals(mongoDBAtlasService.getObjectType())) {
                aggregationEndpointForDatabaseUser = mongoDBAtlasService.getDatabaseUserEndpointForAccountAggregation(project,url);
                listOfResource = executionMediator.processEndpoint(aggregationEndpointForDatabaseUser, null,null);
            } else {
                aggregationEndpointForRole = mongoDBAtlasService.getRoleEndpointForGroupAggregation(project,url);
                listOfResource = executionMediator.processEndpoint(aggregationEndpointForRole, null,null);
            }
        } catch (Exception e) {
            if (mongoDBAtlasService.retryForRateLimit(e)) {
                listOfResource = executeEndpointAndFetchResources(project, url);
            } else {
                throw e;
            }
        } finally {
            // Resets the retry count whether the attempt succeeded, was retried or failed.
            mongoDBAtlasService.resetRateLimitRetries();
        }

        return listOfResource;
    }
    
    /**
     * Reads the "$.links" array of the stored raw response and returns the href of the entry whose
     * rel is "next". If several entries match, the last one wins; an empty response or no match
     * gives null.
     */
    private String parseJsonAndRetrieveNextLink(EndpointConfig aggregationEndpoint) {
        String nextresourcesLink = null ;
        String responseForAccount  = aggregationEndpoint.getRawResponse().getResponse();

        if (Util.isNotNullOrEmpty(responseForAccount)) { 
            List<Object> links = JsonUtil.getAsList(responseForAccount,"$.links");
            for(Object internalLinks : links) {
                Map<String,String> linkMaps = (Map<String, String>) internalLinks;
                if(linkMaps.get("rel").equals("next")) {
                    nextresourcesLink = linkMaps.get("href");
                }
            }
        }

        return nextresourcesLink;
    }

    /**
     * Checks the raw response of the endpoint for a "next" link.
     */
    private boolean isNextPageAvailable(EndpointConfig endPoint) {
        // This is a plain text match, so it finds only "rel" and "next" written with no space, or
        // one space, after the colon.
        boolean nextPage = false ;
        
        if(endPoint.getRawResponse().getResponse().contains("\"rel\": \"next\"") || endPoint.getRawResponse().getResponse().contains("\"rel\":\"next\"")) {
            nextPage = true ;
        }
        return nextPage;
    }

}
