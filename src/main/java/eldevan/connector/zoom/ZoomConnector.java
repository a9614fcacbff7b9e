/*
 * Connects to Zoom's REST API to provision accounts and groups. Each operation builds an
 * EndpointConfig through ZoomEndpointUtil and runs it through executeEndpoint, which wraps
 * ExecutionMediator and retries on expired-token and rate-limit errors. Every endpoint and
 * mediator receives the same appAttributes map, so values stored there, such as the page size, are
 * visible to all later requests. The create method posts the user, applies any group_ids through
 * update, and then calls read to return the stored object. The inner ZoomIterator lists accounts
 * in phases (active, then pending, then inactive, with the last two optional) or lists groups.
 */
package eldevan.connector.zoom;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/***
 * Connector for Zoom.
 * supports - test configuration , aggregate , read , create , update , enable , disable , delete , change password
 *
 */

public class ZoomConnector extends AbstractConnector {
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZoomConnector.class);
    /**
     * Shared state passed to every ExecutionMediator and every endpoint built in this class; the
     * iterator writes the effective page size into it under "pageSize".
     */
    private Map<String, Object> appAttributes;
    /**
     * Filled in by setObjectType from the required "apiKey" setting; apiSecret below comes from
     * "apiSecret" the same way.
     */
    String apiKey;
    String apiSecret;

    public ZoomConnector() {
        appAttributes = new HashMap<>();
        apiKey = null;
        apiSecret = null;
    }


    /**
     * performing test connection for Zoom
     *
     * @throws ConnectorException
     */
    @Override
    public void testConnection() throws ConnectorException {
        // Tags later log lines with the test-configuration operation before any request is made.
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        // A single users listing with the "$.users[*]" path and a page size of 300 serves as the
        // probe. The test passes when executeEndpoint returns. Any error that is not retried is
        // handed to ZoomExceptionHandler.exceptionBucketing.
        EndpointConfig testConEp = ZoomEndpointUtil.getEndpoint("Test Connection", getRequiredString("url"),
                                                                null, null,
                                                                Util.otoi(getString("connectionTimeout")), "$.users[*]", 300, config, appAttributes);
        executeEndpoint(testConEp);
    }

    /**
     * The base class records the type first. The key and secret are then re-read through
     * getRequiredString each time a type is set.
     */
    @Override
    public void setObjectType(String type) {
        super.setObjectType(type);
        apiKey = getRequiredString("apiKey");
        apiSecret = getRequiredString("apiSecret");
    }

    /**
     * Takes in attributes(items) and makes corresponding create account call to zoom
     * User level attribute "group_ids" if exists will be extracted out and will be updated for user separately
     *
     * @param id    id of the object
     * @param items attribute actionables to execute
     * @return result of execution
     * @throws ConnectorException
     * @throws ObjectAlreadyExistsException
     * @throws UnsupportedOperationException
     */
    @Override
    public Result create(String id, List<Item> items)
            throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {
        // Read outside the try below, so a failure here is thrown to the caller rather than
        // recorded on the Result.
        int connectionTimeout = Util.otoi(getString("connectionTimeout"));
        Result result = new Result();
        // The status starts as Committed. Any exception thrown inside the try, including the
        // empty-items check, turns it to Failed and is attached to the result instead of being
        // thrown.
        result.setStatus(Result.Status.Committed);
        try {
            if (Util.isEmpty(items)) {
                throw new ConnectorException("sugg_msg_zoom_empty_items");
            }
            logger.debug(() -> "Performing create operation for : " + id + " : object type :" + getObjectType());
            // Create user
            // Build up json for create operation
            String defaultType = config.getString("defaultLicenseType");
            // A null or empty "defaultLicenseType" falls back to "Basic". In the same way, a
            // missing "defaultAction" falls back to "create" two lines below.
            defaultType = Util.isNotNullOrEmpty(defaultType) ? defaultType : "Basic";
            String defaultAction = config.getString("defaultAction");
            defaultAction = Util.isNotNullOrEmpty(defaultAction) ? defaultAction : "create";
            // The whole items list, including any group_ids item, is handed to the body builder
            // along with the two defaults.
            String jsonBody = ZoomEndpointUtil.jsonBodyForCreateUser(items, defaultType, defaultAction);
            logger.debug(() -> "Json for create operation " + jsonBody);
            // Register create endpoint
            EndpointConfig ep = ZoomEndpointUtil
                    .getProvisioningEndpoint("Create Account",
                                             config.getSchema("account"),
                                             null,
                                             getRequiredString("url") + "users",
                                             jsonBody,
                                             connectionTimeout,
                                             config,
                                             appAttributes);
            // Execute create endpoint
            Map<String, Object> createdRo;
            // Only the first returned resource is treated as the created user. If nothing comes
            // back, the result stays Committed and carries no object.
            List<Resource> createdRos = executeEndpoint(ep);
            if (!Util.isEmpty(createdRos)) {
                createdRo = createdRos.get(0);
                logger.debug(() -> "Object after create operation " + createdRo);
                // Group updates and the re-read below need the id Zoom assigned. Without an id,
                // both steps are skipped and only a debug message is logged.
                String userId = (String) createdRo.get("id");
                // Update group id
                if (Util.isNotNullOrEmpty(userId)) {
                    // The name is matched without regard to case, so "Group_IDs" is also picked
                    // up. Membership is applied after the user exists, because it needs the new
                    // user id.
                    List<Item> groupItems = items.stream().filter(i -> i.getName().equalsIgnoreCase("group_ids")).collect(Collectors.toList());
                    if (!Util.isEmpty(groupItems)) {
                        // The create result is replaced by the Result that update returns, which
                        // starts as Committed again. Per-group failures inside provisionGroup are
                        // recorded on the group item, not on this result.
                        result = update(userId, groupItems);
                    }

                    // get user again and set on result
                    Map<String, Object> readObject;
                    // Goes through read, so the branch taken depends on the current object type,
                    // and an ObjectNotFoundException here is caught below as a failed create.
                    readObject = read(userId);
                    // For a user whose status is "pending", the create response is merged over the
                    // read object. putAll overwrites keys present in both, so for example an
                    // "email" key in createdRo replaces the read value while "status" from the
                    // read survives unless createdRo also has one.
                    if (readObject.containsKey("status") && ((String) readObject.get("status")).equals("pending")) {
                        readObject.putAll(createdRo);
                    }
                    result.setObject(readObject);
                } else {
                    logger.debug(() -> "No userid found for user after create operation " + createdRo);
                }
            }
        } catch (Exception e) {
            result.setStatus(Result.Status.Failed);
            result.add(e);
        }
        return result;
    }


    /**
     * Returns the object details from zoom
     *
     * @param id identifier of the object
     * @return user/account details or group details (depending on the object type)
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @Override
    public Map<String, Object> read(String id)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        // Read once for the branch taken below. The account branch reads the same setting again.
        int connectionTimeout = Util.otoi(getString("connectionTimeout"));
        Map<String, Object> ro = null;
        try {
            logger.debug(() -> "Performing getobject for : " + id + " : object type :" + getObjectType());
            // The object-type comparison ignores case. Groups are fetched with "/" plus the id
            // appended and no JSON path. Accounts pass the bare id with page size 0, and only
            // account objects go through ZoomEndpointUtil.finalizeRo.
            if ("group".equalsIgnoreCase(getObjectType())) {
                EndpointConfig ep = ZoomEndpointUtil
                        .getEndpoint("Group Aggregation",
                                     getRequiredString("url"),
                                     config.getSchema(getObjectType()),
                                     "/" + id,
                                     connectionTimeout,
                                     null, 300, config, appAttributes);
                List<Resource> roList = executeEndpoint(ep);
                // An empty response means the id does not exist on the server.
                if (Util.isEmpty(roList)) {
                    throw new ObjectNotFoundException(id);
                }
                ro = roList.get(0);
            } else if ("account".equalsIgnoreCase(getObjectType())) {
                EndpointConfig getObjEp = ZoomEndpointUtil.getEndpoint("Get Object",
                                                                       getRequiredString("url"),
                                                                       config.getSchema("account"),
                                                                       id,
                                                                       Util.otoi(getString("connectionTimeout")),
                                                                       null, 0, config, appAttributes);
                List<Resource> roList = executeEndpoint(getObjEp);
                if (Util.isEmpty(roList)) {
                    logger.error(() -> "No user record found with id : " + id);
                    throw new ObjectNotFoundException(id);
                }
                ro = roList.get(0);
                // Account resources are reshaped by finalizeRo before being returned. The group
                // branch returns the raw resource.
                ro = ZoomEndpointUtil.finalizeRo(ro, "account");
            } else {
                // Types other than group and account fail here. This ConnectorException is not
                // caught by the handler below, so it reaches the caller unchanged.
                throw new ConnectorException(MessageFormat.format("err_msg_zoom_unsupported_object_type", getObjectType()));
            }
        } catch (ObjectNotFoundException e) {
            logger.error(() -> "Given object not found " + id + " : ObjectType : " + getObjectType());
            throw new ObjectNotFoundException(id);
        }
        // A final copy is taken because ro is reassigned above and so cannot be used in the
        // logging lambda.
        Map<String, Object> finalRo = ro;
        logger.debug(() -> "ResourceObject from read for id : " + id + " : objectType : " + getObjectType() + " : attributes : " + finalRo);
        return ro;
    }

    /**
     * Handle update operation for group and user level attributes on zoom. A "group_ids" update adds the user to or
     * removes the user from groups
     *
     * @param id    identifier of the object
     * @param items the attribute actionables to execute
     * @return operation result
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws IllegalArgumentException
     * @throws UnsupportedOperationException
     */
    @Override
    public Result update(String id, List<Item> items)
            throws ConnectorException, ObjectNotFoundException, IllegalArgumentException, UnsupportedOperationException {
        logger.debug(() -> "Updating users with id : " + id);
        Result result = new Result();
        // The result stays Committed unless an exception escapes the loop. updateUser and
        // provisionGroup catch their own request failures and store them on the item through
        // setResult, so those do not change this status.
        result.setStatus(Result.Status.Committed);

        try {
            // Items are applied one at a time in list order. A null name or operation throws here,
            // marks the whole result Failed, and skips the remaining items.
            for (Item item : items) {
                String name = item.getName();
                Item.Operation operation = item.getOperation();
                if (name.equalsIgnoreCase("group_ids")) {
                    // Set is handled exactly like Add: the listed groups are added and no existing
                    // membership is removed. Operations other than Add, Set and Remove on
                    // group_ids do nothing.
                    if (operation.equals(Item.Operation.Add) || operation.equals(Item.Operation.Set)) {
                        logger.debug(() -> "Adding group to user" + item.getValue());
                        provisionGroup(item, null, id);
                    }
                    if (operation.equals(Item.Operation.Remove)) {
                        logger.debug(() -> "Remove group from user" + item.getValue());
                        provisionGroup(null, item, id);
                    }
                } else {
                    // Every non-group attribute becomes its own request, so an update with three
                    // attributes makes three calls.
                    updateUser(id, item);
                }
            }
        } catch (Exception e) {
            result.setStatus(Result.Status.Failed);
            result.add(e);
        }

        return result;
    }

    /**
     * Update user details as per endpoint config and item details
     *
     * @param id   identifier of the object
     * @param item details about attribute update
     */
    private void updateUser(String id, Item item) {
        // Builds and runs one request per attribute. A failure is logged and recorded on the
        // item's own Result rather than thrown, so update goes on to the next item.
        String name = item.getName();
        Object value = item.getValue();
        Result itemResult = new Result();
        itemResult.setStatus(Result.Status.Committed);
        int connectionTimeout = Util.otoi(getString("connectionTimeout"));
        try {
            // The "type" name is matched with case. Its text labels map case-insensitively to
            // codes: "Basic" to 1, "licensed" to 2, "ON-PREM" to 3. Any other value must give a
            // positive Util.otoi result, for example "2", and is then sent unchanged rather than
            // as the converted int. Zero or a negative result throws, and the catch below records
            // the error on the item.
            if ("type".equals(name)) {
                if ("Basic".equalsIgnoreCase((String) value)) {
                    value = 1;
                } else if ("Licensed".equalsIgnoreCase((String) value)) {
                    value = 2;
                } else if ("On-prem".equalsIgnoreCase((String) value)) {
                    value = 3;
                } else {
                    int typeValue = Util.otoi(value);
                    if (typeValue <= 0) {
                        logger.error(() -> "Invalid value " + item.getValue() + " for attribute" + name);
                        throw new ConnectorException("Invalid value " + value + " for attribute" + name);
                    }
                }
            }
            // The attribute name and the possibly converted value are passed as they are; the
            // first argument is null.
            EndpointConfig ep = ZoomEndpointUtil.getUpdateUserAttributeEndpoint(null,
                                                                                id,
                                                                                name,
                                                                                value,
                                                                                getRequiredString("url"),
                                                                                connectionTimeout,
                                                                                config,
                                                                                appAttributes);
            executeEndpoint(ep);
        } catch (Exception e) {
            // A final copy is needed for the lambda because value may have been reassigned by the
            // type mapping.
            Object attrValue = value;
            logger.error(() -> "Error while updating user. Attribute name : " + name + ", value : " + attrValue + ", exception : "
                    + ZoomExceptionHandler.getExceptionMsg(e), e);
            itemResult.setStatus(Result.Status.Failed);
            itemResult.add(e);
            // Attaching the Result to the item is the only way this failure reaches the caller,
            // since the method itself returns nothing.
            item.setResult(itemResult);
        }
    }

    /**
     * Adds the user to or removes the user from the groups given by the items
     *
     * @param addItem      item having id's for group to be added
     * @param removeItem   item having id's for group to be removed
     * @param id           identifier of the object
     */
    private void provisionGroup(Item addItem, Item removeItem, String id) {
        // Either item may be null, and update always passes exactly one. A value may be a List of
        // group ids, giving one request per element, or a single String, giving one request. Other
        // value types and empty lists or strings send nothing.
        int connectionTimeout = Util.otoi(getString("connectionTimeout"));
        // Add group
        if (addItem != null) {
            Result itemResult;
            itemResult = new Result();
            // One Result is shared by every group in this item. For groups [a, b, c] where b
            // fails, a and c are still added, and the item ends Failed carrying b's exception.
            itemResult.setStatus(Result.Status.Committed);

            Object groupId = addItem.getValue();
            EndpointConfig addEp;
            if (groupId instanceof List) {
                if (!Util.isEmpty((List<String>) groupId)) {
                    List<String> groupIdList = (List<String>) groupId;
                    for (String group : groupIdList) {
                        addEp =
                                ZoomEndpointUtil.addMemberToGroup(config.getSchema("account"),
                                                                  getRequiredString("url"),
                                                                  group, id, connectionTimeout, config, appAttributes);
                        // The try wraps each request on its own, so a failing group does not stop
                        // the loop over the rest of the list.
                        try {
                            executeEndpoint(addEp);
                        } catch (Exception e) {
                            logger.error(() -> "Error while adding member to group : " + group + " : exception : " + e.getMessage(), e);
                            itemResult.setStatus(Result.Status.Failed);
                            itemResult.add(e);
                            addItem.setResult(itemResult);
                        }
                    }
                }
            }
            if (groupId instanceof String) {
                if (Util.isNotNullOrEmpty((String) groupId)) {
                    addEp =
                            ZoomEndpointUtil.addMemberToGroup(config.getSchema("account"),
                                                              getRequiredString("url"),
                                                              (String) groupId, id, connectionTimeout, config, appAttributes);
                    try {
                        executeEndpoint(addEp);
                    } catch (Exception e) {
                        logger.error(() -> "Error while adding member to group : " + groupId + " : exception : " + e.getMessage(), e);
                        itemResult.setStatus(Result.Status.Failed);
                        itemResult.add(e);
                        addItem.setResult(itemResult);
                    }
                }
            }
        }
        // Remove group
        Result itemResult;
        Object groupId;
        EndpointConfig removeEp;
        // Mirrors the add branch using removeMemberFromGroup. It has its own shared Result, so
        // failures accumulate on removeItem in the same way.
        if (removeItem != null) {
            itemResult = new Result();
            itemResult.setStatus(Result.Status.Committed);

            groupId = removeItem.getValue();
            if (groupId instanceof List) {
                if (!Util.isEmpty((List<String>) groupId)) {
                    List<String> groupIdList = (List<String>) groupId;
                    for (String group : groupIdList) {
                        removeEp =
                                ZoomEndpointUtil.removeMemberFromGroup(config.getSchema("account"),
                                                                       getRequiredString("url"),
                                                                       group, id, connectionTimeout, config, appAttributes);
                        try {
                            executeEndpoint(removeEp);
                        } catch (Exception e) {
                            logger.error(() -> "Error while removing member from group : " + group + " : exception : " + e.getMessage(), e);
                            itemResult.setStatus(Result.Status.Failed);
                            itemResult.add(e);
                            removeItem.setResult(itemResult);
                        }
                    }
                }
            }
            if (groupId instanceof String) {
                if (Util.isNotNullOrEmpty((String) groupId)) {
                    removeEp =
                            ZoomEndpointUtil.removeMemberFromGroup(config.getSchema("account"),
                                                                   getRequiredString("url"),
                                                                   (String) groupId, id, connectionTimeout, config, appAttributes);
                    try {
                        executeEndpoint(removeEp);
                    } catch (Exception e) {
                        logger.error(() -> "Error while removing member from group : " + groupId + " : exception : " + e.getMessage(), e);
                        itemResult.setStatus(Result.Status.Failed);
                        itemResult.add(e);
                        removeItem.setResult(itemResult);
                    }
                }
            }
        }
    }

    /**
     * Iterate over user or group data, depending on the object type
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {
        // The filter argument is not consulted. Building the iterator already performs the first
        // request for groups, while account requests start at the first hasNext.
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        return new ZoomIterator();
    }

    /**
     * Execute given EndpointConfig, retrying on an expired access token or a rate limit error
     */
    public List<Resource> executeEndpoint(EndpointConfig endPoint) {
        // Starts the retry counter at zero. The overload below carries the count through its
        // recursive calls.
        return executeEndpoint(endPoint, 0);
    }

    /** As executeEndpoint, with the number of retries already made (each retry passes it on). */
    private List<Resource> executeEndpoint(EndpointConfig endPoint, int retryCount) {
        List<Resource> roList = null;
        try {
            // A new mediator is created for every attempt, but all of them share appAttributes.
            roList = (new ExecutionMediator(appAttributes)).processEndpoint(endPoint, null, null);
        } catch (Exception e) {
            // The cause's message is preferred over the wrapper's, and it is lower-cased before
            // matching, so the checks below compare against lower-case text.
            String expMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            // Expired-token and rate-limit errors share one counter, capped at three retries,
            // which allows four attempts in all. Two token expiries followed by a rate limit leave
            // room for one more retry. The fourth failure goes to exceptionBucketing.
            if (expMsg != null && (expMsg.toLowerCase().contains("access token is expired")) && (retryCount < 3)) {
                retryCount++;
                // A final copy of the counter is taken for the logging lambda.
                int retryCount1 = retryCount;
                logger.debug(() -> "Access token expired, regenerating" + "Retry count: " + retryCount1);
                roList = executeEndpoint(endPoint, retryCount);
            } else if (expMsg != null && (expMsg.toLowerCase().contains("you have reached the maximum per-second rate limit for this api. try again later")) && (retryCount < 3)) {
                logger.debug(() -> "Rate limit error received, sleeping for 1 sec");
                try {
                    // Waits one second before retrying a rate-limited call. An expired token is
                    // retried at once.
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag before handing the InterruptedException to
                    // exceptionBucketing. If that call returns, the retry below still runs.
                    Thread.currentThread().interrupt();
                    ZoomExceptionHandler.exceptionBucketing(exception);
                }
                retryCount++;
                int retryCount1 = retryCount;
                logger.debug(() -> "Retry count: " + retryCount1);
                roList = executeEndpoint(endPoint, retryCount);
            } else {
                // Errors that are not retryable, or that have used up the retries, go to
                // exceptionBucketing. If it returns without throwing, this method returns null.
                ZoomExceptionHandler.exceptionBucketing(e);
            }
        }
        return roList;
    }

    /**
     * Perform enable operation for given user
     *
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @Override
    public Result enable(String id, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        logger.debug(() -> "Performing enable account operation for id : " + id);
        Result result = new Result();
        // Builds url + "users/" + id + "/status". This assumes the configured url ends with a
        // slash, as the "users" suffix in create also does.
        StringBuilder sb = new StringBuilder(getRequiredString("url"));
        sb.append("users/").append(id).append("/status");
        // Apart from its display name, this call passes the same arguments as disable. The name is
        // the only input that differs between the two endpoints.
        EndpointConfig enableEp = ZoomEndpointUtil.getEndpoint("Enable Account",
                                                               sb.toString(),
                                                               config.getSchema("account"),
                                                               null,
                                                               Util.otoi(getString("connectionTimeout")),
                                                               null, 0, config, appAttributes);
        try {
            executeEndpoint(enableEp);
            // Committed is set only after the request returns. Any exception leaves a Failed
            // result carrying that exception.
            result.setStatus(Result.Status.Committed);
        } catch (Exception e) {
            logger.error(() -> "Error while enable account: " + e.getMessage(), e);
            result.setStatus(Result.Status.Failed);
            result.add(e);
        }
        return result;
    }

    /**
     * Perform disable operation for given user
     *
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @Override
    public Result disable(String id, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        logger.debug(() -> "Performing disable account operation for id : " + id);
        Result result = new Result();
        StringBuilder sb = new StringBuilder(getRequiredString("url"));
        sb.append("users/").append(id).append("/status");
        // Same status URL and arguments as enable; only the "Disable Account" name differs.
        EndpointConfig disableEp = ZoomEndpointUtil.getEndpoint("Disable Account",
                                                                sb.toString(),
                                                                config.getSchema("account"),
                                                                null,
                                                                Util.otoi(getString("connectionTimeout")),
                                                                null, 0, config, appAttributes);
        try {
            executeEndpoint(disableEp);
            result.setStatus(Result.Status.Committed);
        } catch (Exception e) {
            logger.error(() -> "Error while disable account: " + e.getMessage(), e);
            result.setStatus(Result.Status.Failed);
            result.add(e);
        }
        return result;
    }

    /**
     * Perform delete for given user, based on the user's current status
     *
     * @param id      identifier of the object to be deleted
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @Override
    public Result delete(String id, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        logger.debug(() -> "Performing delete operation for id : " + id);
        Result result = new Result();
        Map<String, Object> existAccMap = null;
        int connectionTimeout = Util.otoi(getString("connectionTimeout"));
        // Called outside the try, so an ObjectNotFoundException from read goes straight to the
        // caller. The returned "status" then selects the delete request together with options.
        existAccMap = read(id);
        if (existAccMap == null) {
            throw new ObjectNotFoundException(id);
        }
        EndpointConfig ep = ZoomEndpointUtil.getDeleteUserAttributeEndpoint(id,
                                                                            options,
                                                                            (String) existAccMap.get("status"),
                                                                            getRequiredString("url"),
                                                                            connectionTimeout,
                                                                            config,
                                                                            appAttributes);
        try {
            executeEndpoint(ep);
            // Committed only when the delete request returns without an exception.
            result.setStatus(Result.Status.Committed);
        } catch (Exception e) {
            logger.error(() -> "Error while delete account: " + e.getMessage(), e);
            result.setStatus(Result.Status.Failed);
            result.add(e);
        }

        return result;
    }

    /**
     * Perform change password operation for given user/account in zoom
     *
     * @param id              identifier of the object whose password is to be set
     * @param newPassword     the new password
     * @param currentPassword the current password
     * @param expiration     expiration date for the new password
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        logger.info(() -> "Updating password for id : " + id);
        Result result = new Result();
        int connectionTimeout = Util.otoi(getString("connectionTimeout"));
        StringBuilder url = new StringBuilder(getRequiredString("url"));
        // The password is set through the user's "/password" sub-path with a PUT. The JSON body
        // has the single key "password".
        url.append("users/").append(id).append("/password");
        String jsonBody = JsonUtil.toJson(Collections.singletonMap("password", newPassword));
        // The body is registered as a sensitive value before the endpoint is built or run, so the
        // logging context knows the serialized password before any request logging can occur.
        LogContext.addSensitiveValue(jsonBody);
        EndpointConfig ep = ZoomEndpointUtil.getProvisioningEndpoint("Change Password",
                                                                     null,
                                                                     WebServicesSdkConstants.HTTP_METHOD.PUT,
                                                                     url.toString(),
                                                                     jsonBody,
                                                                     connectionTimeout,
                                                                     config,
                                                                     appAttributes);
        try {
            executeEndpoint(ep);
            result.setStatus(Result.Status.Committed);
        } catch (Exception e) {
            logger.error(() -> "Error while changing password: " + ZoomExceptionHandler.getExceptionMsg(e), e);
            result.setStatus(Result.Status.Failed);
            result.add(e);
        }

        return result;
    }

    /**
     * Holds the current page of resources and the phase it belongs to. hasNext may replace the
     * page or advance the phase, and next reads from whatever page is current.
     */
    private class ZoomIterator implements Iterator<Map<String, Object>> {

        private Iterator<Resource> roIterator;
        /**
         * The current phase: "type_active", "type_pending", "type_inactive" or "type_group".
         * hasNext switches on it case-insensitively.
         */
        private String aggregationStep;
        EndpointConfig activeEp;
        EndpointConfig inActiveEp;
        EndpointConfig pendingEp;
        EndpointConfig groupEp;
        /**
         * Both flags come from configuration in setupAccountAggregationEp. The pending and
         * inactive endpoints are built only when their flag is true, which is why hasNext tests
         * the flags before using them.
         */
        boolean fetchPending = false;
        boolean fetchInactive = false;
        /**
         * Default page size, replaced by a positive "pageSize" setting.
         */
        private int pageSize = 300;

        public ZoomIterator() {
            int connectionTimeout = Util.otoi(getString("connectionTimeout"));
            String pgSize = ZoomConnector.this.getString("pageSize");
            logger.debug(() -> "Page size is " + pgSize);
            // A missing setting keeps 300. "500" gives 500, while "0" or a negative value logs a
            // warning and falls back to 300.
            if (Util.isNotNullOrEmpty(pgSize)) {
                pageSize = Util.otoi(pgSize);
                if (pageSize <= 0) {
                    logger.warn(() -> "Invalid page size " + pageSize + " encountered. " + "Defaulting to " + 300);
                    pageSize = 300;
                }
            }
            // Stored in the shared map before any endpoint is built, so every request made
            // afterwards sees the same value.
            ZoomConnector.this.appAttributes.put("pageSize", pageSize);
            if ("account".equalsIgnoreCase(ZoomConnector.this.getObjectType())) {
                setupAccountAggregationEp(connectionTimeout);
            } else if ("group".equalsIgnoreCase(ZoomConnector.this.getObjectType())) {
                aggregationStep = "type_group";
                // Groups use a fixed page size of 300 rather than pageSize. They are fetched once,
                // here. hasNext has no group phase, so it only reports whether this list has more
                // entries.
                groupEp = ZoomEndpointUtil.getEndpoint("Group Aggregation",
                                                       getRequiredString("url"),
                                                       config.getSchema(ZoomConnector.this.getObjectType()),
                                                       null,
                                                       connectionTimeout,
                                                       "$.groups[*]", 300, config, appAttributes);
                roIterator = executeEndpoint(groupEp).iterator();
            } else {
                throw new ConnectorException(MessageFormat.format("err_msg_zoom_unsupported_object_type", ZoomConnector.this.getObjectType()));
            }
        }

        /**
         * fetch user details - first fetch active followed by pending(if configured) followed by inactive status users(if configured)
         */
        @Override
        public boolean hasNext() {
            // A new page is fetched when none has been loaded yet, or when the current page is
            // used up and the endpoint's paging processor has not signalled termination.
            if (aggregationStep.equalsIgnoreCase("type_active")) {
                if (roIterator == null || (!roIterator.hasNext() && !(activeEp.getPagingProcessor().isTerminate()))) {
                    roIterator = executeEndpoint(activeEp).iterator();
                }
                // Once the last active page is used up, the phase moves on and hasNext recurses.
                // Its return value is ignored, but the recursion loads the next phase's first page
                // into roIterator, which the final return then checks. For example, with pending
                // enabled, the end of active users leads straight to the first page of pending
                // users.
                if (!roIterator.hasNext() && activeEp.getPagingProcessor().isTerminate()) {
                    logger.debug(() -> "Aggregation of active users is completed");
                    if (fetchPending) {
                        aggregationStep = "type_pending";
                        hasNext();
                    } else if (fetchInactive) {
                        aggregationStep = "type_inactive";
                        hasNext();
                    }
                }
            } else if (aggregationStep.equalsIgnoreCase("type_pending")) {
                // roIterator is not reset on a phase change, so the exhausted iterator from the
                // previous phase is what triggers the first fetch for this phase.
                if (roIterator == null || (!roIterator.hasNext() && fetchPending && !(pendingEp.getPagingProcessor().isTerminate()))) {
                    roIterator = executeEndpoint(pendingEp).iterator();
                }
                if (!roIterator.hasNext() && pendingEp.getPagingProcessor().isTerminate()) {
                    logger.debug(() -> "Aggregation of pending users is completed");
                    if (fetchInactive) {
                        aggregationStep = "type_inactive";
                        hasNext();
                    }
                }
            } else if (aggregationStep.equalsIgnoreCase("type_inactive")) {
                // The inactive phase is the last one and does not advance further. When it runs
                // out, hasNext returns false.
                if (roIterator == null || (!roIterator.hasNext() && fetchInactive && !(inActiveEp.getPagingProcessor().isTerminate()))) {
                    roIterator = executeEndpoint(inActiveEp).iterator();
                }
                logger.debug(() -> "Aggregation of inactive users is completed");
            }
            return roIterator.hasNext();
        }

        /**
         * Reads from the current page without fetching, so callers must call hasNext first to load
         * pages and move between phases. Each resource is reshaped with finalizeRo for the current
         * object type.
         */
        @Override
        public Map<String, Object> next() {
            return ZoomEndpointUtil.finalizeRo(roIterator.next(), ZoomConnector.this.getObjectType());
        }

        private void setupAccountAggregationEp(int connectionTimeout) {
            // Both settings are read before any endpoint is built, so they decide which phase
            // endpoints exist. Active users are always fetched, first, with no status filter.
            fetchPending = ZoomConnector.this.config.getBoolean("aggregatePendingUsers");
            fetchInactive = ZoomConnector.this.config.getBoolean("aggregateInactiveUser");
            aggregationStep = "type_active";
            activeEp = ZoomEndpointUtil.getEndpoint("Account Aggregation",
                                                    getRequiredString("url"),
                                                    config.getSchema("account"),
                                                    null,
                                                    connectionTimeout,
                                                    "$.users[*]", pageSize, config, appAttributes);
            if (fetchPending) {
                logger.debug(() -> "Include pending users : " + fetchPending);
                // The "&status=pending" suffix narrows the same users listing to pending users.
                // The inactive endpoint below uses "&status=inactive" the same way, and both use
                // the configured page size.
                pendingEp = ZoomEndpointUtil.getEndpoint("Account Aggregation", getRequiredString("url"),
                                                         config.getSchema("account"),
                                                         "&status=pending",
                                                         connectionTimeout,
                                                         "$.users[*]", pageSize, config, appAttributes);
            }
            if (fetchInactive) {
                logger.debug(() -> "Include inactive users : " + fetchInactive);
                inActiveEp = ZoomEndpointUtil.getEndpoint("Account Aggregation", getRequiredString("url"),
                                                          config.getSchema("account"),
                                                          "&status=inactive",
                                                          connectionTimeout,
                                                          "$.users[*]", pageSize, config, appAttributes);
            }
        }
    }
}
