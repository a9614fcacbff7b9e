/*
 * Iterates over MongoDB Atlas aggregation records, either accounts or roles depending on the
 * service's object type. The first hasNext call fills an in-memory list. Accounts are fetched page
 * by page through the execution mediator, following next links until the service reports no
 * further page. Roles are built from the service's organization and project role maps, pairing
 * each project role with every project in the project list. next hands out those records, passing
 * accounts through the service's updateResourceObject first, and returns null until hasNext has
 * built the list.
 */
package eldevan.connector.mongodb;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;

public class MongoDBAtlasIterator implements Iterator<Map<String, Object>> {

    private   static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoDBAtlasIterator.class);
    /**
     * Stays null until the first hasNext call, which builds the whole record list at once; next
     * relies on this to tell that nothing has been fetched yet.
     */
    private Iterator<Resource> iterator;
    private MongoAtlasService mongoAtlasService;
    private List<String> finalProjectList;
    private Map<String, Object> projectsCache;
    private ExecutionMediator executionMediator;
    /**
     * Starts as the first-page endpoint and is replaced by each next-page endpoint while paging,
     * so after aggregation it holds the last page's endpoint.
     */
    EndpointConfig endpointForAtlasUser;
    private Resource organizationResource;


    public boolean hasNext() {
        // Object type "account" takes the paged user fetch and "role" the map-based role build.
        if (iterator == null) {
            if("account".equals(mongoAtlasService.getObjectType())){
              iterator = getAtlasUser().iterator();
            } else if("role".equals(mongoAtlasService.getObjectType())){
              iterator = getOrgAndProjRole().iterator();
            }

            return iterator.hasNext();
        } else {
            // Once the list is exhausted, the finish message is logged again on each further call.
            if (!iterator.hasNext()) {
                logger.info(()-> "MongoDB " + mongoAtlasService.getObjectType() + " aggregation finished");
                return false;
            }
            return iterator.hasNext();
        }
    }

    /**
     * Project roles are listed before organization roles, and the project map is checked first, so
     * an empty project map throws before the organization map is looked at.
     */
    private List<Resource> getOrgAndProjRole() {
        List<Resource> finalResources = new ArrayList<>();
        Map<String,Object> orgRoles = mongoAtlasService.getMongoOrgRoles();
        Map<String, Object> projectRoles = mongoAtlasService.getMongoProjectRoles();
        List<Resource> resources = createProjectRolesRO(projectRoles);
        finalResources.addAll(resources);
        resources = createOrgRoleRO(orgRoles);
        finalResources.addAll(resources);
        logger.debug(()-> "List of resource object:-" + finalResources);
        return finalResources;
    }

    /**
     * Each entry's key becomes the native identity and its value the role and display name,
     * falling back to the key when the value is null: entry K to V gives Role Name V, Native
     * Identity K, Display Name V.
     */
    private List<Resource> createOrgRoleRO(Map<String, Object> rolesMap){
        List<Resource> resources = new ArrayList<>();
        // An empty organization role map fails the aggregation instead of yielding no roles.
        if(!Util.isEmpty(rolesMap)){
            for (Map.Entry<String, Object> entry : rolesMap.entrySet()) {
                Resource resource = new Resource();
                String roleName = entry.getKey();
                if(entry.getValue()!=null){
                    roleName = entry.getValue().toString();
                }
                resource.put("Role Name", roleName);
                resource.put("Native Identity", entry.getKey());
                resource.put("Display Name", roleName);
                resources.add(resource);
            }
        }else{
            logger.error(() -> "The map of organization is not added in config.");
            throw new ConnectorException("The map of organization is not added in config.");
        }
        return resources;
    }

    private List<Resource> createProjectRolesRO(Map<String, Object> rolesMap){
        List<Resource> resources = new ArrayList<>();
        if(!Util.isEmpty(rolesMap)){
            // Makes one record per project per role, so 3 projects and 4 roles give 12 records.
            for(String projectName : finalProjectList){
                for (Map.Entry<String, Object> entry : rolesMap.entrySet()) {
                    Resource resource = new Resource();
                    String roleName = entry.getKey();
                    if(entry.getValue()!=null){
                        roleName = entry.getValue().toString();
                    }
                    resource.put("Role Name", roleName);
                    // Joins the role key to the project's cached value with "$", for example K and
                    // cached value P1 give K$P1; a project missing from the cache yields K$null by
                    // string concatenation.
                    resource.put("Native Identity", entry.getKey()+"$"+projectsCache.get(projectName));
                    // Display name pairs the role name with the project name, so the same role
                    // stays distinguishable across projects.
                    resource.put("Display Name", roleName+"$"+projectName);
                    resources.add(resource);
                }
            }
        }else{
            logger.error(() -> "The map of project role is not added in config.");
            throw new ConnectorException("The map of project role is not added in config.");
        }
        return resources;
    }
    /**
     * Any exception stops paging, is logged and is rethrown as a ConnectorException, so a partial
     * account list is never returned.
     */
    private List<Resource> getAtlasUser() {
        List<Resource> finalResources = new ArrayList<>();
        List<Resource> listOfResource;
        try{
            listOfResource = executeEndpointAndFetchResources(endpointForAtlasUser);
            finalResources.addAll(listOfResource);
            String nextUrl;
            while (true) {
                // Paging continues only while the service reports another page for the endpoint
                // just executed.
                if (mongoAtlasService.isNextPageAvailable(endpointForAtlasUser)) {
                    nextUrl = mongoAtlasService.parseJsonAndRetrieveNextLink(endpointForAtlasUser);
                    if (Util.isNotNullOrEmpty(nextUrl)) {
                        // Swaps in an endpoint built from the next link, so the next executed
                        // request and the following page check use that page.
                        endpointForAtlasUser = mongoAtlasService.getAtlasUserEndpointForAccountAggregation(nextUrl);
                        listOfResource = executeEndpointAndFetchResources(endpointForAtlasUser);
                        finalResources.addAll(listOfResource);
                    }
                } else {

                    int recordAccount;
                    if (finalResources == null) {
                        recordAccount = 0;
                    } else {
                        recordAccount =  finalResources.size();
                    }
                    int recordCountLog = recordAccount;
                    // Logs the number of account records gathered together with the organization's
                    // name.
                    logger.debug(()-> "Account RO Count is " + recordCountLog + " ' for org :'" + organizationResource.get("name") + "'");                    break;
                }
            }
        } catch (Exception e) {
            logger.error(()-> "Exception in getAtlasUser() ",e);
            throw new ConnectorException("Exception in getAtlasUser() " + e.getMessage());
        }

        return finalResources;
    }

    /**
     * This method is used to execute the endpoints and return the resources.
     * A rate-limit failure is retried once.
     * @param endpoint
     * @return List<Resource>
     * @throws CloneNotSupportedException
     */
    private List<Resource> executeEndpointAndFetchResources(EndpointConfig endpoint) throws CloneNotSupportedException {
        List<Resource> listOfResource = null;
        try{
            listOfResource = executionMediator.processEndpoint(endpoint, null, null);
        } catch(WebServicesSdkException e){
            // The service decides whether the failure is a rate limit worth retrying; any other
            // failure is rethrown unchanged.
            if (mongoAtlasService.retryForRateLimitException(e)){
                listOfResource = executionMediator.processEndpoint(endpoint, null, null);
            } else {
                throw e;
            }
        } finally {
            // Resets the retry count after every call, whether it succeeded or failed, so retries
            // used on one page don't carry over to the next.
            mongoAtlasService.resetRateLimitRetries();
        }
        return listOfResource;
    }

    public Map<String, Object> next() {
        Map<String, Object> resourceObject = null;
        if (iterator != null) {
            // Past the end of the list, the list's iterator throws NoSuchElementException.
            resourceObject = iterator.next();
            if("account".equals(mongoAtlasService.getObjectType())){
                // Only account records are passed to the service for adjustment before being
                // returned; role records go out as built.
                mongoAtlasService.updateResourceObject(resourceObject);
            }
        }
        return resourceObject;
    }

    public MongoDBAtlasIterator(Map<String, Object> attributes, ExecutionMediator mediator, EndpointConfig endpointConfig, MongoAtlasService atlasService){
        iterator = null;
        endpointForAtlasUser=null;
        logger.debug(()-> "Creating MongoDBAtlasIterator object");
        mongoAtlasService = atlasService;
        executionMediator = mediator;
        endpointForAtlasUser=endpointConfig;
        // The project list, project cache and organization record are read from the service once
        // here and used later by the role and account paths.
        finalProjectList = atlasService.getFinalProjectList();
        projectsCache = atlasService.getProjectsCache();
        organizationResource = atlasService.getOrganizationResource();
    }

}
