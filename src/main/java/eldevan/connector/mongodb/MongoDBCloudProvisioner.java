/*
 * Turns connector provisioning requests for database users into MongoDB Atlas REST calls and
 * returns the user's state afterwards. Create and update both flatten the incoming items into an
 * attribute map and encode each "$"-delimited role string as a role object through
 * processRolesList. They then serialize the map to JSON and hand it to the Atlas service's
 * endpoint builders, executing the result with the shared connector configuration. Create reads
 * the new user back through the connector, while update and delete first look the account up to
 * learn its database name. Passwords are registered with the log context for masking before any
 * request is built.
 */
package eldevan.connector.mongodb;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * MongoDBCloudProvisioner implements the provisioning operations (create, update and delete)
 * of database users for the MongoDB cloud connector.
 */
public class MongoDBCloudProvisioner {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoDBCloudProvisioner.class);

    /**
     * Used only to read back a freshly created user, so the create result holds the connector's
     * view of it.
     */
    MongoDBCloudConnector mongoDBConnector;

    private MongoDBAtlasService mongoDBService;
    
    /**
     * Its getConfig() value is passed to every endpoint execution.
     */
    private ConnectorConfig config;


    MongoDBCloudProvisioner(MongoDBAtlasService mongoDBAtlasService, MongoDBCloudConnector mongoDBCloudConnector, ConnectorConfig connectorConfig) {
        mongoDBService = mongoDBAtlasService;
        mongoDBConnector = mongoDBCloudConnector;
        config = connectorConfig;
        // initialSetup runs once here, before any provisioning call can use the service.
        mongoDBService.initialSetup();  
        
    }

    /**
     * The status is Committed from the start, and if Atlas returns no user the result comes back
     * without an object rather than failing. The mapped map is read under the lower-case key
     * "roles", and the converted role objects are written back under that key. The username always
     * comes from nativeIdentifier and overrides any mapped value.
     */
    public Result createUser(String nativeIdentifier, List<Item> items) {
        Result result = new Result(Result.Status.Committed);
        logger.debug(() -> "Performing create operation for : " + nativeIdentifier);
        Map<String, Object> userAttrsMap = createMapFromItems(items);
        List<String> finalRoleList = Util.otol(userAttrsMap.get("roles"));
        List<Map<String, Object>> roleLists = processRolesList(finalRoleList);
        userAttrsMap.put("roles", roleLists);
        if(userAttrsMap.containsKey("labels")) {
            // Labels arrive as JSON text and are sent as a nested object.
            Map<String, Object> labelMap = (Map<String, Object>) JsonUtil.parseJson(Util.otos(userAttrsMap.get("labels")));
            userAttrsMap.put("labels",labelMap);            
        }
        userAttrsMap.put("username",nativeIdentifier);
        String requestBody = JsonUtil.toJson(userAttrsMap);        
        Resource DBuserObject = createDBUser(requestBody);
        if (!Util.isEmpty(DBuserObject)) {
            // The created object is read back by its "Username" field, so the result reflects a
            // fresh read rather than the create response.
            String userName = Util.otos(DBuserObject.get("Username"));
            Map<String, Object> readObject = mongoDBConnector.read(userName);
            result.setObject(readObject);
        }      
        return result;
    }

    /**
     * Null or empty items are rejected with err_msg_mongo_empty_items. The password is looked up
     * under the schema name "Password" before mapping renames it, and is registered in its
     * Java-escaped form.
     */
    private Map<String, Object> createMapFromItems(List<Item> items) {
        Map<String, Object> userAttrsMap = null;
        if (!Util.isEmpty(items)) {
            userAttrsMap = getMapFromItemsList(items);
            Object password = userAttrsMap.get("Password");
            // Set the password to be masked in log messages
            LogContext.addSensitiveValue(StringEscapeUtils.escapeJava(Util.otos(password)));
        } else {
            throw new ConnectorException("err_msg_mongo_empty_items");
        }
        return resolveMapping(userAttrsMap);
    }

    /**
     * Every item named Roles, in any case, feeds one combined list, so two items with [a] and [b]
     * give Roles = [a, b]. Other names are stored as given, and a repeated name keeps its last
     * value. Roles is always present, and it is empty when no role item came.
     */
    private Map<String, Object> getMapFromItemsList(List<Item> items) {
        Map<String, Object> attrMap = new HashMap<String, Object>();
        List<String> finalRoleList = new ArrayList<String>();
        items.forEach(item -> {
            String name = item.getName();
            Object value = item.getValue();
            if ("Roles".equalsIgnoreCase(name)) {
                finalRoleList.addAll(Util.otol(value));
            } else
                attrMap.put(name, value);
        });
        attrMap.put("Roles", finalRoleList);
        return  attrMap;
    }

    /**
     * Builds a map keyed by API names: for each schema entry, such as Password -> password, the
     * value found under the schema name is copied to the API name. Every mapped key is written
     * even when the input lacks it, so such keys carry null. An empty input yields an empty map.
     */
    Map<String, Object> resolveMapping(Map<String, Object> userAttrsMap) {
        Map<String, Object> provisioningMap = new HashMap<>();
        if (!Util.isEmpty(userAttrsMap)) {
            Map<String, String> attributeMapping = new HashMap<>();
            attributeMapping.putAll(MongoDBAtlasService.getSchemaAttributeMappingForDatabaseUser());
            attributeMapping.put("Password", "password");
            //iterating over the attribute map and using value as a key and taking corresponding value from userattributes map
            attributeMapping.entrySet().stream().forEach(entry -> provisioningMap.put(entry.getValue(), userAttrsMap.get(entry.getKey())));
        }
        return provisioningMap;
    }

    private Resource createDBUser(String requestBody) {
        Resource dbUserObject = null;
        EndpointConfig ep = mongoDBService.createDBUserEndpoint(requestBody);
        List<Resource> dbUserObjects = mongoDBService.executeEndPoint(ep, config.getConfig());
        // Only the first returned resource is used; an empty response gives null, and the caller
        // then skips the read-back.
        if (!Util.isEmpty(dbUserObjects)) {
            dbUserObject = dbUserObjects.get(0);
            logger.debug(() -> "Object after create operation : " + dbUserObjects.get(0));
        } else
            logger.debug(() -> "User not created after create operation: " + dbUserObjects);
        return dbUserObject;

    }

    /**
     * Each string yields one map, in input order, and a string without "$" yields an empty map.
     * Example: "readX$sales$Y$orders" splits into [readX, sales, Y, orders], giving roleName read,
     * databaseName sales and collectionName orders; the third segment is ignored.
     */
    List<Map<String, Object>> processRolesList(List<String> roleList) {
        List<Map<String, Object>> rolesMap = new ArrayList<Map<String, Object>>();
        for (String role : roleList) {
            Map<String, Object> roleMap = new HashMap<String, Object>();

            // Pattern.quote makes "$" literal instead of an end-of-input anchor. String.split
            // drops trailing empty segments, so "readX$sales$" has two parts.
            String[] arrOfStr = role.split(Pattern.quote("$"));
            // The first segment holds the role name followed by one separator character,
            // the second the database name and the fourth, if present, the collection name
            if (arrOfStr.length > 1) {
                String dbname = arrOfStr[0];
                // An empty first segment, as in "$sales", makes substring throw
                // StringIndexOutOfBoundsException.
                roleMap.put("roleName", dbname.substring(0, dbname.length() - 1));
                roleMap.put("databaseName", arrOfStr[1]);
            }
            if (arrOfStr.length > 3) {
                roleMap.put("collectionName", arrOfStr[3]);
            }

            rolesMap.add(roleMap);
        }
        return rolesMap;
    }

    /**
     * Does nothing when the account lookup returns nothing. The database name is taken from the
     * account because the delete endpoint is addressed by database and user name.
     */
    public void deleteDBUser(String userName, Map<String, Object> options) {
        Resource accountResource = (Resource) mongoDBService.getAccount(userName);
        if (!Util.isEmpty(accountResource)) {
            String databaseName = (String) accountResource.get("Database Name");
            EndpointConfig ep = mongoDBService.deleteDBUserEndpoint(databaseName, userName);
            mongoDBService.executeEndPoint(ep, config.getConfig());
            logger.info(() -> "User with Username " + userName + " deleted successfully.");
        }
    }

    /**
     * Empty items are rejected. The full role list is always resent: it starts from the account's
     * current roles and is edited item by item. Items therefore apply in order, so a Set after an
     * Add discards the added roles. Any failure is logged with the user id and rethrown.
     */
    Result updateDBUser(String id, List<Item> items) {
        Result result = new Result(Result.Status.Committed);
        if (!Util.isEmpty(items)) {
            // Fetch database name and existing roles from the user's account
            try {

                Resource userResource = (Resource) mongoDBService.getAccount(id);
                String databaseName = (String) userResource.get("Database Name");

                // Existing roles later pass through processRolesList, so they must use the same
                // "$"-delimited form as incoming ones.
                List<String> existingRoles = Util.otolForNonCSVList(userResource.get("Roles"));
                List<String> finalRoleList = new ArrayList<>(existingRoles);
                Map<String, Object> updateAttr = new HashMap<>();
                boolean roleUpdateRequest = false;
                for (Item item : items) {
                    String name = item.getName();
                    Item.Operation operation = item.getOperation();

                    if (name.equalsIgnoreCase("Roles")) {
                        roleUpdateRequest = true;
                        // Add appends to the existing roles. Set replaces them with the given ones.
                        if (operation.equals(Item.Operation.Add) || operation.equals(Item.Operation.Set)) {
                            logger.debug(() -> "Adding role " + item.getValue());
                            if (operation.equals(Item.Operation.Set)) {
                                finalRoleList.clear();
                            }
                            provisionRole(finalRoleList, item, null);
                        } else if (operation.equals(Item.Operation.Remove)) {
                            logger.debug(() -> "Removing role " + item.getValue());
                            provisionRole(finalRoleList, null, item);
                        }

                    } else {
                        // Non-role attributes go to updateUser, which throws for any name it does
                        // not support.
                        updateUser(item, updateAttr);
                    }
                    
                }
                if(!roleUpdateRequest) {
                    finalRoleList.isEmpty();
                }
                String requestBody = getRequestBody(finalRoleList, updateAttr);
                executeEndpoint(id, databaseName, requestBody, "UPDATE");
                // The account is read again so the result shows the state after the update.
                Resource obj = (Resource) mongoDBService.getAccount(id);
                result.setObject(obj);
                logger.info(() -> "Update request Successful for user " + id);
            } catch (Exception e) {
                logger.error(() -> "Exception in updateDBUser for user " + id, e);
                throw e;
            }

        } else {
            throw new ConnectorException("err_msg_mongo_empty_items");
        }
        return result;
    }

    /**
     * Accepts only Labels, Delete After Date and Password, in any case; any other name, or an
     * empty one, throws err_msg_mongo_unsupported_attribute. Only Set and Add have an effect, and
     * Remove on these names is ignored.
     */
    private void updateUser(Item item, Map<String, Object> userAttrsMap) {        
        String name = item.getName();
        Item.Operation operation = item.getOperation();

        if (Util.isNotNullOrEmpty(name) && (name.equalsIgnoreCase("Labels") ||
                name.equalsIgnoreCase("Delete After Date") || name.equalsIgnoreCase("Password"))) {
            Object itemValue = item.getValue();
            if (Item.Operation.Set.equals(operation) || Item.Operation.Add.equals(operation)) {
                if(name.equalsIgnoreCase("Delete After Date")) {
                    // An empty value stores an explicit null, which getRequestBody keeps in the
                    // JSON so the field is cleared.
                    if(itemValue == null || Util.isEmpty(itemValue.toString())) {
                        userAttrsMap.put("deleteAfterDate", null);
                    }else {
                        userAttrsMap.put("deleteAfterDate", itemValue);
                    }
                }else if(name.equalsIgnoreCase("Labels")) {
                    if(itemValue == null || Util.isEmpty(itemValue.toString())) {
                        userAttrsMap.put("labels", null);
                    }else {
                        Map<String, Object> labelMap = (Map<String, Object>) JsonUtil.parseJson(Util.otos(itemValue));
                        userAttrsMap.put("labels",labelMap);
                    }
                }else if ("Password".equalsIgnoreCase(name) && itemValue != null) {
                    // Mask password in the log.
                    LogContext.addSensitiveValue(StringEscapeUtils.escapeJava(Util.otos(itemValue)));
                    // A null password is skipped, so no password key is sent.
                    userAttrsMap.put("password", itemValue);
                }
            }
        }
        else {
            throw new ConnectorException("err_msg_mongo_unsupported_attribute");
        }

    }

    /**
     * Skips the call when the body is null or empty. A body built by getRequestBody always
     * contains roles, so in practice the call is made. opType is passed through to the service's
     * endpoint builder.
     */
    private void executeEndpoint(String id, String databaseName, String requestBody, String opType) {
        if (Util.isNotNullOrEmpty(requestBody)) {
            try {
                mongoDBService.executeEndPoint(mongoDBService.updateDBUserEndpoint(id, opType, databaseName, requestBody),config.getConfig());
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Either item may be null, and when both are given the additions are applied before the
     * removal. Values are split with otolForNonCSVList, the same conversion used for the existing
     * roles.
     */
    private void provisionRole(List<String> finalRoleList, Item addItem, Item removeItem) {
        if (addItem != null) {
            Object value = addItem.getValue();
            finalRoleList.addAll(Util.otolForNonCSVList(value));
        }
        if (removeItem != null) {
            Object value = removeItem.getValue();
            finalRoleList.removeAll(Util.otolForNonCSVList(value));
        }
    }

    /**
     * The body always carries roles, even when no role item was sent, so the current roles are
     * rewritten unchanged. serializeNulls keeps null-valued attributes, such as cleared labels, in
     * the output.
     */
    private String getRequestBody(List<String> finalRoleList, Map<String, Object> updateAttr) {
        Map<String, Object> userAttrsMap = new HashMap<>();
        if(!Util.isEmpty(updateAttr)) {
            userAttrsMap.putAll(updateAttr);
        }
        
        List<Map<String, Object>> roleLists = processRolesList(finalRoleList);
        userAttrsMap.put("roles", roleLists);
        JsonUtil.JsonParser jsonParser = JsonUtil.JsonParserBuilder.custom().serializeNulls().disableHtmlEscaping().create();
        String requestBody = jsonParser.toJson(userAttrsMap);

        return requestBody;
    }    

}
