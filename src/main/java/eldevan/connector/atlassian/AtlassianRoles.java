/*
 * Collects project roles in two steps: it pages through projects to build an id-to-name map, then
 * fetches each project's role links and runs one loader per link on a fixed thread pool. In
 * "ProjectRole" mode the loaders' maps are returned as a list; otherwise their entries are folded
 * into an account-keyed cache of role lists. prepareProjectRoleCache runs the steps in order,
 * because loadProjectRoles reads the map and then empties it. addProjectAndRoles later copies
 * cached roles onto a user record, and provisionProjectRoles separately adds or removes
 * "projectId/roleId" pairs and records what succeeded in an entitlements map.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;

/**
 * This class aggregates the project roles and stores it in memory
 *
 */
public class AtlassianRoles {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianRoles.class);

    /**
     * Size of the pool that runs the role loaders in loadProjectRoles; it is passed straight to
     * newFixedThreadPool.
     */
    private int threadCount;
    /**
     * Compared against "ProjectRole" in loadProjectRoles: that value keeps each loader's map as a
     * separate list entry, and any other value merges the loaders' results into projectRoleCache.
     */
    private String aggregationType;
    private Boolean isCloudConfig;
    /**
     * Only ever cleared here, at the end of loadProjectRoles.
     */
    private List<Integer> roleIDList;
    /**
     * Filled by loadProjectIdNameMap and consumed by loadProjectRoles, which clears it. If
     * loadProjectRoles runs first, it finds no projects and runs no loaders.
     */
    private Map<Integer, String> projectIdNameMap;
    /**
     * In non-ProjectRole mode each key is an account id and each value is a List<String> of role
     * strings, built by storeProjectRoles. addProjectAndRoles later reads it with the same cast.
     */
    private ConcurrentHashMap<String, Object> projectRoleCache;

    /**
     * threadCount is the connectors' default of 8 here and aggregationType defaults to "group".
     */
    public AtlassianRoles( Boolean isCloudConfig){
        // The last assignment wins, so isCloudConfig ends up holding the argument, and threadCount
        // ends up 8.
        threadCount =8;
        aggregationType = "group";
        this.isCloudConfig = true;
        roleIDList = new ArrayList<>();
        projectIdNameMap = new HashMap<>();
        projectRoleCache = new ConcurrentHashMap<>();
        this.isCloudConfig = isCloudConfig;
    }

    public AtlassianRoles(int threadCount, Boolean isCloudConfig){
        this.threadCount =0;
        aggregationType = "group";
        this.isCloudConfig = true;
        roleIDList = new ArrayList<>();
        projectIdNameMap = new HashMap<>();
        projectRoleCache = new ConcurrentHashMap<>();
        // The placeholder values set just above are overwritten here with the arguments.
        this.threadCount = threadCount;
        this.isCloudConfig = isCloudConfig;
    }

    public AtlassianRoles(int threadCount, String aggregationType, Boolean isCloudConfig) {
        this.threadCount =0;
        this.aggregationType = "group";
        this.isCloudConfig = true;
        roleIDList = new ArrayList<>();
        projectIdNameMap = new HashMap<>();
        projectRoleCache = new ConcurrentHashMap<>();
        this.threadCount = threadCount;
        this.aggregationType =  aggregationType;
        this.isCloudConfig = isCloudConfig;
    }

    public ConcurrentHashMap<String, Object> getProjectRoleCache() {
        return projectRoleCache;
    }

    public void addToProjectRoleCache(String key, Object value) {
        projectRoleCache.put(key, value);
    }

    /**
     * This method loads the projectIDs and names to projectIdNameMap
     * @param getProjectIDEp
     */
    @SuppressWarnings("unchecked")
    public void loadProjectIdNameMap(EndpointConfig getProjectIDEp){

        AtlassianUtil atlassianUtil = new AtlassianUtil();

        try {
        // The loop exits only when the endpoint's paging processor reports termination, so each
        // executeEndpoint call has to move the paging forward.
        while (true) {
            if (getProjectIDEp.getPagingProcessor().isTerminate()) {
                break;
            }
            List<Resource> projectIDResource = atlassianUtil.executeEndpoint(getProjectIDEp);
          String projectID=null,projectName=null;
            if (!Util.isEmpty(projectIDResource)) {
                for (Resource projectResource : projectIDResource) {
                    projectID = Util.otos(projectResource.get("id"));
                    projectName = Util.otos(projectResource.get("name"));
                    // Entries missing an id or a name are skipped. A repeated id overwrites the
                    // earlier name, because the map is keyed by the parsed integer id.
                    if (Util.isNotNullOrEmpty(projectName) && Util.isNotNullOrEmpty(projectID)) {
                        projectIdNameMap.put(Util.atoi(projectID), projectName);
                    }
                }
            }
        }
        } finally {
            // The finally block releases the utility even when a page request throws.
            atlassianUtil.close();
        }
    }



    /**
     * This method loads the projectroles and stores to the projectRoleCache
     * @param configurations
     * @param projectRoleSchema
     * @param isProjectRoleSchemaObject
     * @return List<Map<String, Object>>
     */
    @Untraced
    public  List<Map<String, Object>> loadProjectRoles(AtlassianConfigurations configurations, Schema projectRoleSchema, Boolean isProjectRoleSchemaObject){

        List<AtlassianProjectAndRolesLoader> projectRoleLoaderList = new ArrayList<>();
        AtlassianUtil atlassianUtil = new AtlassianUtil();

        try {
        // Sends one request per project to get that project's role links. This loop only builds
        // loader tasks; nothing runs concurrently until invokeAll below.
        for (Map.Entry<Integer, String> projectIdName : projectIdNameMap.entrySet()) {

            String projectID = Util.otos(projectIdName.getKey());
            String projectName = projectIdName.getValue();

            Map<String, Object> params = new HashMap<>();
            params.put("projectId", projectID);

            //prepare project Role Ids
            EndpointConfig getProjectRoles = AtlassianEndpointUtil.getEndpoint("Role Aggregation", configurations, projectRoleSchema, params);
            List<Resource> roleIDResource = atlassianUtil.executeEndpoint(getProjectRoles);

             if (!Util.isEmpty(roleIDResource)) {
              for (Resource roleResource : roleIDResource) {

                  // The "*" entry holds the list of role URLs. Each URL becomes one loader task.
                  for (String roleLink : (List<String>) roleResource.get("*")) {
                      logger.debug(() -> "Url for project role : " + roleLink);
                    EndpointConfig projectRoleAggregationEp = null;
                      try {
                          //prepare project Roles
                          params.put("projectRoleAggregationUrl", roleLink);
                          if (aggregationType.equals("ProjectRole")) {
                              projectRoleAggregationEp = AtlassianEndpointUtil.getEndpoint("Project Role Aggregation", configurations, projectRoleSchema, params);
                              projectRoleLoaderList.add(new AtlassianProjectAndRolesLoader(projectRoleAggregationEp, Util.otos(projectID), projectName, aggregationType, new AtlassianUtil(), isCloudConfig));
                          } else {
                              // Outside ProjectRole mode the endpoint is built without a schema,
                              // and the loader gets the schema flag instead of the aggregation
                              // type.
                              projectRoleAggregationEp = AtlassianEndpointUtil.getEndpoint("Project Role Aggregation", configurations, null, params);
                              projectRoleLoaderList.add(new AtlassianProjectAndRolesLoader(projectRoleAggregationEp, Util.otos(projectID), projectName, isProjectRoleSchemaObject, new AtlassianUtil(), isCloudConfig));
                          }
                      } catch (Exception e) {
                          // A failure while building one link's endpoint or loader is handed to
                          // the exception handler, and the loop moves on to the next link.
                          AtlassianExceptionHandler.exceptionBucketing(e);
                      }
                  }
              }
            }
        }
        } catch (RuntimeException e) {
            // On a runtime failure the utility is closed before rethrowing. On success it stays
            // open until the finally block further down.
            atlassianUtil.close();
            throw e;
        }

        // Clearing the map here means a second call returns no roles until loadProjectIdNameMap
        // has run again.
        projectIdNameMap.clear();
        roleIDList.clear();

        List<Map<String, Object>> projectRoleInfo = new ArrayList<>();

        // newFixedThreadPool rejects a thread count of zero or less; the single-argument
        // constructor sets 8.
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        try {
            // invokeAll blocks until every loader finishes, so each get() below returns at once or
            // throws that loader's ExecutionException.
            List<Future<Map<String, Object>>> futures = executorService.invokeAll(projectRoleLoaderList);
            for (Future<Map<String, Object>> projectRoleitr : futures) {
                Map<String, Object> futureMap = projectRoleitr.get();
                if (!Util.isEmpty(futureMap)) {
                    if (aggregationType.equals("ProjectRole")) {
                        projectRoleInfo.add(futureMap);
                    } else {
                        for (Map.Entry<String, Object> entry : futureMap.entrySet()) {
                            logger.debug(() -> "ProjectRole Key : " + entry.getKey());
                            logger.debug(() -> "ProjectRole Value : " + entry.getValue());
                            // Runs on the calling thread after each future completes, so the cache
                            // is updated from a single thread at a time.
                            storeProjectRoles(entry.getKey(), Util.otos(entry.getValue()));
                        }
                    }
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // A failure in one future ends the collection loop, so results from later futures are
            // dropped.
            logger.error(() -> "Exception while getting projectRole details : " + e.toString());
            AtlassianExceptionHandler.exceptionBucketing(e);
        } finally {
            // Each loader has its own utility, which it closes itself: one execution mediator and
            // its HTTP context can't serve several threads at once.
            atlassianUtil.close();
            executorService.shutdown();
        }

        // In non-ProjectRole mode this list stays empty, and the roles are found in
        // projectRoleCache instead.
        return projectRoleInfo;

    }

    /**
     * This method stores projectIDs and role to projectRoleCache
     * @param accountID
     * @param projectRole
     */
    private void storeProjectRoles(String accountID, String projectRole) {
        List<String> projectRolesList =(List<String>)(projectRoleCache.get(accountID));
        // An absent or empty list is replaced by a new one. For example, storing "Dev" and then
        // "Admin" for account a1 leaves ["Dev","Admin"] under a1.
        if(Util.isEmpty(projectRolesList))
            projectRolesList = new ArrayList<>();
        projectRolesList.add(projectRole);
        projectRoleCache.put(accountID, projectRolesList);
    }

    /**
     * This method calls loadProjectIdNameMap and loadProjectRoles methods for aggregation
     * @param configurations
     * @param schema
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> prepareProjectRoleCache(AtlassianConfigurations configurations, Schema schema){
        EndpointConfig projectIDAggregationEp = null;
        try {
            projectIDAggregationEp = AtlassianEndpointUtil.getEndpoint("Project Aggregation", configurations, null, null);
            loadProjectIdNameMap(projectIDAggregationEp);
            // The schema flag is true whenever a schema is supplied. It selects the loader's
            // object-style output and the matching parsing in extractProjectRole.
            Boolean isProjectRoleSchemaObject = (schema != null) ? Boolean.TRUE : Boolean.FALSE;
            List<Map<String, Object>> roleList = loadProjectRoles(configurations, schema, isProjectRoleSchemaObject);
            return roleList;
        } catch (Exception e) {
            AtlassianExceptionHandler.exceptionBucketing(e);
        }
        // Reached only after the exception handler returns normally, so callers must allow for
        // null.
        return null;
    }

    /**
     * This method adds the user related projectRoles from the cache to the user info
     * @param userAccountId
     * @param userInfo
     */
    @SuppressWarnings("unchecked")
    public void addProjectAndRoles(String userAccountId, List<Resource> userInfo) {

        List<String> userProjectRoles =  (List<String>)getProjectRoleCache().get(userAccountId);

        if(!Util.isEmpty(userProjectRoles)){
            // Roles go onto the first resource only. When the account has cached roles, userInfo
            // must not be empty, or get(0) throws.
            userInfo.get(0).put("projectRoles",userProjectRoles);
        }

    }

    /**
     * This method provisions the given entitlements (project roles) also frames the entitlement map for make and remove operation
     * @param item
     * @param operation
     * @param id
     * @param entitlements
     * @param isProjectRoleSchemaObject
     * @param configurations
     */
    @SuppressWarnings("unchecked")
    public void provisionProjectRoles(Item item, Item.Operation operation, String id, Map<String,Object>entitlements, boolean isProjectRoleSchemaObject, AtlassianConfigurations configurations){
        if(item!=null){
            Result itemResult = new Result();
            boolean failed = false;
            String projectID, roleID;
            List<String> projectRoles = new ArrayList<>();
            Object value = item.getValue();
            if (value instanceof List) {
                // Each entry is assumed to be a String. Every entry is reduced to a
                // "projectId/roleId" pair in projectRoles.
                for(String object : (List<String>) value){
                    extractProjectRole(object, isProjectRoleSchemaObject, projectRoles);
                }
            }else {
                extractProjectRole((String) value, isProjectRoleSchemaObject, projectRoles);
            }

            EndpointConfig endpointConfig = null;
            AtlassianUtil atlassianUtil = new AtlassianUtil();

            try {
            for (String projectRole : projectRoles) {
                // The pair is split on "/": "10001/10002" gives projectID 10001 and roleID 10002.
                // A pair without "/" throws here, outside the per-role try.
                projectID = projectRole.split("/")[0];
                roleID = projectRole.split("/")[1];

                endpointConfig = AtlassianEndpointUtil.provisionProjectRoles(operation, projectID, roleID, id, configurations);

                try {
                    atlassianUtil.executeEndpoint(endpointConfig);
                    // Once any role has failed, later successes do not reset the status to
                    // Committed, so the item stays Failed.
                    if (!failed) {
                        itemResult.setStatus(Result.Status.Committed);
                    }
                    item.setResult(itemResult);
                    if(entitlements != null){
                        if(isProjectRoleSchemaObject) {
                            storeEntitlements("projectRoles",projectRole,entitlements);
                        }else{
                            // If no value contains "(" + projectRole + ")", an empty string is
                            // recorded as the entitlement.
                            String projectRoleString = "";
                            if (value instanceof List) {
                                for(String object : (List<String>) value){
                                    // When several list entries contain the pair, the last match
                                    // wins.
                                    if(object.contains("(" + projectRole + ")") ){
                                        projectRoleString = object;
                                    }
                                }
                            }else {
                                if(((String) value).contains("(" + projectRole + ")"))
                                    projectRoleString = ((String) value);
                            }
                            storeEntitlements("projectRoles",projectRoleString,entitlements);
                        }
                    }
                } catch (Exception e) {
                    logger.error(() -> "Error while provisioning project roles : " + projectRole + " : exception : " + e.getMessage(), e);
                    failed = true;
                    itemResult.setStatus(Result.Status.Failed);
                    itemResult.add(e);
                    item.setResult(itemResult);
                }
            }
            } finally {
                atlassianUtil.close();
            }
        }
    }

    /**
     * This method extracts the projectRole from item's value
     * @param value
     * @param isProjectRoleSchemaObject
     * @param projectRoles
     */
    private void extractProjectRole(String value, boolean isProjectRoleSchemaObject, List<String> projectRoles){
        if(isProjectRoleSchemaObject) {
            projectRoles.add(value);
        }else {
            // Uses the last parentheses: "Dev Team (10001/10002)" yields "10001/10002". A value
            // with no parentheses gives -1 indices, and substring throws.
            int startIndex = value.lastIndexOf("(");
            int endIndex = value.lastIndexOf(")");
            String idString = value.substring(startIndex+1, endIndex);
            projectRoles.add(idString);
        }
    }

    /**
     * This method stores the project role in the entitlements map under the given type
     * @param type
     * @param projectRole
     * @param entitlements
     */
    @SuppressWarnings("unchecked")
    private void storeEntitlements(String type, String projectRole, Map<String,Object>entitlements) {
        List<String> entitlementList = new ArrayList<>();
        // An existing list under the type is extended in place; otherwise a new list is created
        // and stored under that type.
        if (entitlements.containsKey(type)) {
            entitlementList = (List<String>) entitlements.get(type);
        }
        entitlementList.add(projectRole);
        entitlements.put(type, entitlementList);
    }

}
