/*
 * Builds an in-memory map from user account ID to permission resources and provisions permissions
 * for items. To build the map it reads permission schemes from one endpoint, turns each permission
 * entry into a loader task, runs the tasks on a fixed thread pool, and merges each task's per-user
 * lists into the shared cache. addDirectPermissions reads that cache, so preparePermissionsCache
 * or getAllPermissions must run first. To provision, provisionDirectPermission parses entitlement
 * strings into pairs of permission name and scheme ID, calls one endpoint per pair, and records
 * the outcome on the item.
 */
package eldevan.connector.atlassian;

import static connector.common.Util.isEmpty;
import static connector.common.Util.isNotNullOrEmpty;
import static connector.common.Util.otos;
import static eldevan.connector.atlassian.AtlassianEndpointUtil.getEndpoint;
import static eldevan.connector.atlassian.AtlassianEndpointUtil.provisionPermissions;
import static eldevan.connector.atlassian.AtlassianExceptionHandler.exceptionBucketing;

import connector.common.logging.ConnectorLogger;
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

public class AtlassianPermissions {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianPermissions.class);

    /**
     * Keys are user account IDs. storeUserPermissions and addDirectPermissions cast each value to
     * List<Resource>, so any value put through addToPermissionCache has to be such a list.
     */
    private ConcurrentHashMap<String, Object> permissionCache;

    private int threadCount;

    /**
     * Passed unchanged to every AtlassianPermissionsLoader.
     */
    private Boolean isCloudConfig;

    public AtlassianPermissions(Boolean isCloudConfig) {
        permissionCache = new ConcurrentHashMap<>();
        // The connectors' default thread count.
        this.threadCount = 8;
        this.isCloudConfig = true;
        this.isCloudConfig = isCloudConfig;
    }

    public AtlassianPermissions(int threadCount, Boolean isCloudConfig) {
        permissionCache = new ConcurrentHashMap<>();
        this.threadCount = 0;
        this.isCloudConfig = true;
        this.threadCount = threadCount;
        this.isCloudConfig = isCloudConfig;
    }

    public ConcurrentHashMap<String, Object> getPermissionCache() {
        return permissionCache;
    }

    public void addToPermissionCache(String key, Object value) {
        permissionCache.put(key, value);
    }

    public void getAllPermissions(EndpointConfig permissionAggregationEp) {

        AtlassianUtil atlassianUtil = new AtlassianUtil();
        try {
        List<Resource> permissionSchemes = atlassianUtil.executeEndpoint(permissionAggregationEp);

        String schemeName = null;
        String schemeId = null;
        List<Map<String, ?>> permissionMapList = null;

        if (!isEmpty(permissionSchemes)) {

            List<AtlassianPermissionsLoader> permissionLoaderList = new ArrayList<AtlassianPermissionsLoader>();

            for (Resource permissionScheme : permissionSchemes) {

                schemeId = otos(permissionScheme.get("id"));
                schemeName = (String) permissionScheme.get("name");
                permissionMapList = (List<Map<String, ?>>) permissionScheme.get("permissions");

                if (!isEmpty(permissionMapList)) {

                    for (Map<String, ?> permissionMap : permissionMapList) {

                        // Creates one loader per permission entry, and each loader carries its own
                        // scheme's name and id.
                        permissionLoaderList.add(new AtlassianPermissionsLoader((Map<String, Object>) permissionMap, schemeName, schemeId, isCloudConfig));
                    }
                }
            }

            // threadCount must be at least 1, because newFixedThreadPool rejects 0; the
            // single-argument constructor sets 8.
            ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
            try {

                // invokeAll blocks until every task has finished and returns the futures in list
                // order, so fut.get does not wait; it only rethrows a task's failure as
                // ExecutionException.
                List<Future<Map<String, Object>>> futures = executorService.invokeAll(permissionLoaderList);

                for (Future<Map<String, Object>> fut : futures) {

                    Map<String, Object> permissionsMap = fut.get();

                    if (!isEmpty(permissionsMap)) {

                        for (Map.Entry<String, Object> entry : permissionsMap.entrySet()) {

                            logger.debug(() -> {
                                return "Permission Key : " + entry.getKey();
                            });

                            logger.debug(() -> {
                                return "Permission Value : " + entry.getValue();
                            });

                            // Merging happens on the calling thread, one future at a time, so
                            // storeUserPermissions never runs concurrently with itself.
                            storeUserPermissions(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException e) {

                logger.error(() -> {
                    return "Exception while getting permissions : " + e.toString();
                });
                exceptionBucketing(e);
            } finally {
                // Runs in finally so the pool's threads are released even when a task fails.
                executorService.shutdown();
            }

        }

        } finally {
            atlassianUtil.close();
        }

    }

    private void storeUserPermissions(String userAccountID, Object permission) {

        // Appends to any list already cached for the user, so the same user seen in several
        // schemes accumulates entries without deduplication; for example, [p1] then [p2] gives
        // [p1, p2].
        List<Resource> userPermissions = (List<Resource>) permissionCache.get(userAccountID);

        if (isEmpty(userPermissions)) {
            userPermissions = new ArrayList<Resource>();
        }

        userPermissions.addAll((List<Resource>) permission);
        permissionCache.put(userAccountID, userPermissions);
    }

    public void preparePermissionsCache(AtlassianConfigurations configurations) {

        EndpointConfig permissionAggregationEp = null;

        try {
            // If exceptionBucketing returns without throwing, permissionAggregationEp is still
            // null when passed to getAllPermissions.
            permissionAggregationEp = getEndpoint("Permission Aggregation", configurations, null, null);
        } catch (Exception e) {

            exceptionBucketing(e);
        }

        getAllPermissions(permissionAggregationEp);

    }

    public void addDirectPermissions(String userAccountId, List<Resource> userInfo) {

        // A user with no cached list leaves userInfo unchanged; otherwise userInfo must hold at
        // least one resource, because get(0) is called on it.
        List<Resource> userPermissiosn = (List<Resource>) getPermissionCache().get(userAccountId);

        if (!isEmpty(userPermissiosn)) {
            userInfo.get(0).put("*permissions*", userPermissiosn);
        }
    }

    public void provisionDirectPermission(Item item, Item.Operation operation, String id, AtlassianConfigurations configurations) {

        if (item == null) {
            return;
        }

        Result itemResult = new Result();

        // Keyed by permission name, so two entitlements with the same name keep only the later
        // scheme ID.
        Map<String, String> permissionsMap = new HashMap<String, String>();

        // The name holds either a single entitlement string or a list of them.
        Object entitlements = item.getName();

        if (entitlements instanceof List) {

            List<String> value = (List<String>) entitlements;

            for (String permission : value) {
                extractDataFromString(permission, permissionsMap);
            }
        } else {
            String val = (String) entitlements;
            extractDataFromString(val, permissionsMap);
        }

        EndpointConfig endpointConfig = null;

        AtlassianUtil atlassianUtil = new AtlassianUtil();

        boolean failed = false;

        try {
        for (Map.Entry<String, String> entry : permissionsMap.entrySet()) {

            String permissionName = entry.getKey();
            String permissionSchemeId = entry.getValue();

            // Makes one endpoint call per name and scheme-ID pair; if the map is empty, no result
            // is ever set on the item.
            endpointConfig = provisionPermissions(operation, permissionSchemeId, permissionName, id, configurations);

            try {
                atlassianUtil.executeEndpoint(endpointConfig);
                // Once any call fails, failed keeps the status at Failed. For example, if X fails
                // and then Y succeeds, the item ends as Failed and holds X's exception. HashMap
                // iteration order decides which pair runs first.
                if (!failed) {
                    itemResult.setStatus(Result.Status.Committed);
                }
                item.setResult(itemResult);
            } catch (Exception e) {

                logger.error(() -> {
                    return "Error while provisioning permission : " + permissionName + " : exception : " + e.getMessage();
                }, e);

                itemResult.setStatus(Result.Status.Failed);
                failed = true;
                itemResult.add(e);
                item.setResult(itemResult);
            }

        }
        } finally {
            atlassianUtil.close();
        }

    }

    private void extractDataFromString(String str, Map<String, String> permissionsMap) {

        if (isNotNullOrEmpty(str)) {

            // scheme id sits inside the last parentheses, the permission name between the last '/' and the character before '('
            int leftBraceIndex = str.lastIndexOf("(");
            int rightBraceIndex = str.lastIndexOf(")");

            // Example: for "scheme/BROWSE (10000)", the last '(' is at 14 and the last ')' is at
            // 20, so the id is substring(15, 20), which gives "10000".
            String idString = str.substring(leftBraceIndex + 1, rightBraceIndex);

            int endIndex = str.lastIndexOf("(");
            int slashIndex = str.substring(0, endIndex).lastIndexOf("/");

            // endIndex - 1 drops the character just before '(' (the space in the example above),
            // giving "BROWSE". With no '/', slashIndex is -1 and the name starts at index 0.
            String permissionName = str.substring(slashIndex + 1, endIndex - 1);

            permissionsMap.put(permissionName, idString);
        }

    }

}
