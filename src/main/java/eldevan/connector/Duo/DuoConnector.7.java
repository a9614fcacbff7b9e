package eldevan.connector.Duo;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Connector connects to the Duo API and provisions Duo users, including
 * associating and dissociating their groups.
 */
public class DuoConnector extends AbstractConnector {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DuoConnector.class);
    private String _integrationkey;
    private String _secretkey;
    private String _host;
    private String _userUri;
    private String _internalID;

    private String pageSize;
    private String offSet;
    private Iterator<Map<String, Object>> iterator;

    public static boolean isNullOrEmpty(List l) {
        return l == null || l.isEmpty();
    }


    @Override
    public void provision(Plan plan) throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException, UnsupportedOperationException {
        if (plan != null) {
            List<Request> requests = plan.getRequests();
            if (requests != null) {

                for (Request req : requests) {
                    String id = req.getId();

                    // Early out if the request is missing an id and it is required for the operation
                    Request.Operation op = req.getEffectiveOperation();
                    // Only Create may arrive without an id; every other operation, Delete
                    // included, fails here and goes on to the next request.
                    boolean idRequired = !Request.Operation.Create.equals(op);
                    if ((id == null) && idRequired) {
                        Result result = new Result();
                        result.fail(new Exception("Request was missing an id, unable to process request."));
                        req.setResult(result);
                        continue;
                    }

                    // Handle delete request
                    if (op == Request.Operation.Delete) {
                        Result result = null;
                        try {
                            result = delete(id, buildOptions(req));
                            if (result == null) result = new Result();
                            if (id == null) req.setId(this._internalID);
                        } catch (Throwable t) {
                            result = new Result();
                            if (t instanceof ObjectNotFoundException) {
                                // Allow delete to succeed if object is already gone
                                LOGGER.debug(() -> "Converting ObjectNotFoundException to success on op=Delete");
                                // The request still passes through setRetryStatus below like any
                                // other result.
                                result.setStatus(Result.Status.Committed);
                            } else {
                                result.fail(t);
                            }
                        }
                        setRetryStatus(result);
                        req.setResult(result);
                        continue;
                    }
                    List<Item> schemaItems = req.getSchemaItems();
                    List<Item> systemItems = req.getSystemItems();

                    // If the password system attribute is in the list move to attributes list
                    if (op == Request.Operation.Create) {
                        // Create is the only operation that moves the password; for updates it
                        // stays among the system items.
                        Item pwd = Item.remove(systemItems, "*password*");
                        if (pwd != null) {
                            if (schemaItems == null) schemaItems = new ArrayList<>();
                            schemaItems.add(pwd);
                        }
                    }

                    Result result = null;
                    try {
                        if (op == Request.Operation.Create) {
                            result = create(id, schemaItems);
                            if (result == null) result = new Result();
                            if (id == null) req.setId(this._internalID);
                        } else {
                            // With no schema items the update call is skipped and result stays
                            // null, so the system items below still run.
                            if (schemaItems != null) result = update(id, schemaItems);
                        }
                    } catch (Throwable t) {
                        result = new Result();
                        result.fail(t);
                    }

                    // If the operation succeeded process any system items
                    if (result == null || result.isSubmitted()) {
                        // A null result from the main step counts as success; the result from the
                        // system items then takes its place, otherwise only its messages are
                        // merged in.
                        Result result2 = doSystemItems(req, systemItems, id);
                        if (result == null) {
                            result = result2;
                        } else if (result2 != null) {
                            result.add(result2.getMessages());
                        }
                    }
                    // Every request leaves with a non-null result, even when nothing was done.
                    if (result == null) result = new Result();
                    setRetryStatus(result);
                    req.setResult(result);
                }
            }
        }
    }


    private JSONObject associateGroup(List<String> groupList, String nativeIdentifier, Result result) {
        JSONObject jsonObject = null;
        // The list must not be null; unlike dissociateGroup, it is not checked here.
        Iterator iter = (groupList.listIterator());
        while (iter.hasNext()) {
            String groupId = (String) iter.next();
            // One signed POST per group, with the group id sent as a parameter. The first failure
            // stops the loop, so later groups are not attempted.
            String URL = _userUri + "/" + nativeIdentifier + "/" + "groups";
            Http duoClient = new Http("POST", _host, URL);
            duoClient.addParam("group_id", groupId);
            try {
                duoClient.signRequest(_integrationkey, _secretkey);
                jsonObject = duoClient.executeRequest();
            } catch (Exception e) {
                LOGGER.error(() -> "Error while associating group with id " + groupId + " to user" + nativeIdentifier + ". ", e);
                result.add("Failed to associate group");
                throw new ConnectorException(e.getMessage());
            }
        }
        // This is only the response for the last group, or null when the list is empty.
        return jsonObject;
    }

    private JSONObject dissociateGroup(List<String> groupList, String nativeIdentifier, Result result) {
        JSONObject jsonObject = null;
        // A null or empty list makes no call and returns null.
        if (!isNullOrEmpty(groupList)) {
            Iterator iter = (groupList.listIterator());
            while (iter.hasNext()) {
                String groupId = (String) iter.next();
                String URL = _userUri + "/" + nativeIdentifier + "/" + "groups" + "/" + groupId;

                Http duoClient = new Http("DELETE", _host, URL);
                try {
                    duoClient.signRequest(_integrationkey, _secretkey);
                    jsonObject = duoClient.executeRequest();
                } catch (Exception e) {
                    LOGGER.error(() -> "Error while disassociating group id " + groupId + " to user " + nativeIdentifier + ". ", e);
                    result.add("Failed to disassociate group");
                    // Groups before the failing one stay dissociated; the rest are not tried.
                    throw new ConnectorException(e.getMessage());
                }
            }
        }
        return jsonObject;
    }


    private List<String> getGroups(String nativeIdentifier, Result result) {
        String URL = _userUri + "/" + nativeIdentifier + "/" + "groups";
        JSONArray jsonArray = null;
        List<String> groupList = new ArrayList<>();

        // The offset is an instance field, so paging resets it on each call and leaves it null or
        // empty afterwards.
        offSet = "0";
        while (connector.common.Util.isNotNullOrEmpty(offSet)) {
            jsonArray = null;
            try {
                JSONObject resultObj = executeRequest(pageSize, offSet, URL);
                if (resultObj != null) {
                    jsonArray = resultObj.getJSONArray("response");
                }
                // A null response throws here and is caught below, which ends paging.
                JSONObject metadata = resultObj.getJSONObject("metadata");
                offSet = getNextOffset(metadata);
            } catch (Exception e) {
                LOGGER.error(() -> "Error while retrieving groups ", e);
                result.add("Failed to retrieve group.");
                // Stop paging after a failed request
                offSet = null;
            }
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject responseObj = jsonArray.getJSONObject(i);
                        String groupId = responseObj.getString("group_id");
                        groupList.add(groupId);
                    } catch (Exception e) {
                        LOGGER.error(() -> "Error while parsing Json Object/Array ", e);
                    }
                }
            }
        }

        return groupList;
    }

    private String getItemValue(List<Item> items, String attrName) {
        // Returns an empty string when no item matches. The first matching item wins, and its
        // value must not be null.
        String itemValue = "";
        for (Item item : items) {
            String key = item.getName();
            Object value = item.getValue();

            if (attrName.equals(key)) {
                itemValue = value.toString();
                break;
            }
        }
        return itemValue;
    }
}
