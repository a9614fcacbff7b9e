package eldevan.connector.Duo;

import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Duo Connector reads and updates Duo users and administrators.
 * General configuration parameters needs to be passed are Integration Key, Secret Key, API Hostname.
 */
@SuppressWarnings("unchecked")
public class DuoConnector extends AbstractConnector {

    // Global constants
    /** Duo Connector Logger. **/
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DuoConnector.class);

    // Variables used in current class
    /** Integration Key. **/
    private String _integrationkey;

    /** Secret Key. **/
    private String _secretkey;

    /** Host. **/
    private String _host;

    /** Restful API URI for accounts management. **/
    private String _userUri;

    /** Restful API URI for administrators management. **/
    private String _adminUri;

    /** Flag used to identify whether administrators are to be managed through the administrator API. **/
    private boolean _manageAdminUser;

    /** Iterator over objects. **/
    private Iterator<Map<String, Object>> iterator;

    /**
     * @param jsonObject
     *            JSON object to convert
     * @param schema
     *            Schema whose attributes are mapped
     * @return Map of attribute values
     * @throws ConnectorException
     */
    public Map<String, Object> convertJsonObjectToMap(JSONObject jsonObject, Schema schema) {
        Map<String, Object> _returnMap = new HashMap<String, Object>();
        List<Schema.Attribute> attrs = schema.getAttributes();
        LOGGER.diag(() -> "Input JSONObject: " + jsonObject.toString());
        // A schema without attributes is refused, because nothing could be mapped.
        if (attrs == null || (attrs != null && attrs.isEmpty())) {
            throw new ConnectorException("Cannot retrieve schema attributes for duo connector.");
        } else {
            try {
                for (Schema.Attribute att : attrs) {
                    String attName = att.getName();
                    // json response processing per attribute
                    if (jsonObject.isNull(attName) == false) {
                        Object attVal = jsonObject.get(attName);
                        // Status adds derived flags and is still mapped as a plain value below.
                        // "Disabled" and "pending deletion" match in any case, but "locked out"
                        // must match exactly. "locked out" sets only *locked* and leaves
                        // *disabled* unset.
                        if ("status".equals(attName)) {
                            String temp = attVal.toString();
                            if ("Disabled".equalsIgnoreCase(temp) || "pending deletion".equalsIgnoreCase(temp)) {
                                _returnMap.put("*disabled*", true);
                            } else if ("locked out".equals(temp)) {
                                _returnMap.put("*locked*", true);
                            } else {
                                _returnMap.put("*disabled*", false);
                            }
                        }
                        if (attVal instanceof JSONObject || attVal instanceof JSONArray) {
                            String temp = "";
                            final JSONArray jsonArray = (JSONArray) attVal;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject jsonObj = jsonArray.getJSONObject(i);
                                String val = null;
                                // The config entry named after the attribute gives the field to
                                // read from each array element.
                                val = jsonObj.getString(config.getString(attName));
                                if (isNullOrEmpty(val) == false) {
                                    if (temp.isEmpty()) {
                                        temp = temp.concat(val);
                                    } else {
                                        temp = temp.concat(",");
                                        temp = temp.concat(val);
                                    }
                                }
                            }
                            // Values are joined with commas and then split again. Two or more
                            // values, such as "a" and "b", become the List [a, b]. A single value
                            // stays a String, unless the value itself holds a comma, in which case
                            // it is split too.
                            if (!isNullOrEmpty(temp)) {
                                if (temp.contains(",")) {
                                    List<String> pList = Arrays.asList(temp.split(","));
                                    _returnMap.put(attName, pList);
                                } else {
                                    _returnMap.put(attName, temp);
                                }
                            }

                        } else if (attVal instanceof Integer) {
                            // Integers are taken as epoch seconds. Zero means unset and is left
                            // out of the map.
                            int seconds = 0;
                            seconds = jsonObject.getInt(attName);
                            if (seconds != 0) {
                                // Widen to long before multiplying by 1000, because an int product
                                // overflows. For example, 1,700,000,000 seconds times 1000 exceeds
                                // the int maximum of 2,147,483,647.
                                long secondsLong = (long) seconds;
                                java.util.Date time = new java.util.Date((long) secondsLong * 1000);
                                _returnMap.put(attName, time.toString());
                            }
                        } else if (attVal instanceof Boolean) {
                            boolean value = jsonObject.getBoolean(attName);
                            _returnMap.put(attName, value);
                        } else {
                            // Any other type is read as a string. Empty strings are left out.
                            String val = jsonObject.getString(attName);
                            if (isNullOrEmpty(val) == false) {
                                _returnMap.put(attName, val);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(() -> "Exception occurred while parsing Json object to Map ", e);
            }
        }
        LOGGER.debug(() -> "Attribute Mapped formed from JSONObject: " + _returnMap.toString());
        return _returnMap;
    }

    /**
     * @param nativeIdentifier
     *            Unique identifier for object to delete
     * @return Result
     * @throws ConnectorException
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) {
        // preparation
        Result result = new Result(Result.Status.Committed);
        try {
            // The read supplies user_type. If it is missing, nothing is deleted and the result
            // still reports Committed.
            Map<String, Object> userDetails = read(nativeIdentifier);
            getDuoConfigParam();
            String url;
            if (userDetails.get("user_type") != null) {
                String userType = (String) userDetails.get("user_type");
                // Administrators use the admin endpoint only when admin management is on.
                // Otherwise the user endpoint is used.
                if (_manageAdminUser && "Administrator".equals(userType)) {
                    url = _adminUri + "/" + nativeIdentifier;
                    Http duoClient = new Http("DELETE", this._host, url);
                    duoClient.signRequest(this._integrationkey, this._secretkey);
                    duoClient.executeRequest();
                } else {
                    url = _userUri + "/" + nativeIdentifier;
                    Http duoClient = new Http("DELETE", this._host, url);
                    duoClient.signRequest(this._integrationkey, this._secretkey);
                    duoClient.executeRequest();
                }
            }
        } catch (ConnectorException e) {
            LOGGER.error(() -> "Failed to delete the " + objectType + " : " + nativeIdentifier + " . ", e);
            throw e;
        } catch (Exception e) {
            String message = "Failed to delete the " + objectType + " : " + nativeIdentifier + " . ";
            ConnectorException ex = new ConnectorException(message + e.getMessage(), null, e);
            LOGGER.error(() -> message, ex);
            throw ex;
        }
        return result;
    }

    /**
     * @param nativeIdentifier
     *            Unique identifier of object to update
     * @param items
     *            List of attribute updates to make
     * @return Result
     * @throws ConnectorException
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) {
        // preparation
        Result result = new Result(Result.Status.Committed);
        try {
            getDuoConfigParam();
            // Only accounts are updated. Any other object type returns Committed with no change.
            if ("account".equals(objectType)) {
                // read the account
                Map<String, Object> userDetails = read(nativeIdentifier);
                // checking if user is in pending deletion state
                String userStatus = (String) userDetails.get("status");
                // Users pending deletion cannot be modified.
                if (userStatus.equalsIgnoreCase("pending deletion")) {
                    throw new InvalidRequestException("Operation not supported for the user with Status Pending Deletion", null, null);
                }
                String userType = (String) userDetails.get("user_type");
                // Routing here depends on user_type alone.
                if ("Administrator".equals(userType)) {
                    result = updateAdministrator(nativeIdentifier, items);
                } else {
                    result = updateUser(nativeIdentifier, items);
                }
            }
        } catch (ConnectorException e) {
            LOGGER.error(() -> "Failed to update the " + objectType + " : " + nativeIdentifier + ". ", e);
            throw e;
        } catch (Exception e) {
            String message = "Failed to update the " + objectType + " : " + nativeIdentifier + ". ";
            ConnectorException ex = new ConnectorException(message + e.getMessage(), null, e);
            LOGGER.error(() -> message, ex);
            throw ex;
        }
        return result;
    }

    /**
     * Update the administrator object.
     *
     * @param nativeIdentifier nativeidentifier
     * @param items items
     * @return Result
     */
    private Result updateAdministrator(String nativeIdentifier, List<Item> items) {
        JSONObject response = null;
        boolean update = false;
        Result result = new Result(Result.Status.Committed);
        String administartorPhone = null;
        if (isNullOrEmpty(nativeIdentifier) == false) {
            String key;
            Object value;
            Http duoClientModify = null;
            String urlModify;
            for (Item item : items) {
                key = item.getName();
                value = item.getValue();
                // The POST is built only when the first item arrives. An empty item list therefore
                // sends no request and returns a result with no object.
                if (duoClientModify == null) {
                    urlModify = _adminUri + "/" + nativeIdentifier;
                    duoClientModify = new Http("POST", this._host, urlModify);
                    update = true;
                }
                // A "phone" item always wins. "phones" is used only while no phone value has been
                // taken yet. The chosen value is sent once, after the loop.
                if ("phone".equals(key)) {
                    administartorPhone = getPhoneValue(item);
                } else if (("phones".equals(key)) && (connector.common.Util.isNullOrEmpty(administartorPhone))) {
                    administartorPhone = getPhoneValue(item);
                } else if ("status".equals(key) || "enableStatus".equals(key)) {
                    // Bypass is refused for administrators. "active" in any case is sent as
                    // "Active".
                    if (value != null && (value.toString().equalsIgnoreCase("bypass"))) {
                        throw new InvalidRequestException("Bypass status is not applicable for Duo administrator.", null, null);
                    } else if (value != null && value.toString().equalsIgnoreCase("active")) {
                        duoClientModify.addParam(key, "Active");
                    } else if (value != null) {
                        duoClientModify.addParam(key, value.toString());
                    }
                } else if (key != null && value != null) {
                    duoClientModify.addParam(key, value.toString());
                }
            }
            if (connector.common.Util.isNotNullOrEmpty(administartorPhone)) {
                duoClientModify.addParam("phone", administartorPhone);
            }

            // The request is sent only when at least one item was processed.
            if (update) {
                try {
                    duoClientModify.signRequest(this._integrationkey, this._secretkey);
                    response = duoClientModify.executeRequest();
                } catch (UnsupportedEncodingException e) {
                    throw new ConnectorException(e.getMessage(), null, e);
                } catch (Exception e) {
                    // Duo error codes are found inside the exception message. 40001 and 40002
                    // become invalid-request errors. A 40002 error that names none of name,
                    // password, phone or role gets the email hint.
                    if (e.getMessage().contains("40001")) {
                        throw new InvalidRequestException(e.getMessage(), null, e);
                    } else if (e.getMessage().contains("40002")) {
                        if (e.getMessage().contains("name") || e.getMessage().contains("password")
                                || e.getMessage().contains("phone") || e.getMessage().contains("role")) {
                            throw new InvalidRequestException(e.getMessage(), null, e);
                        } else {
                            throw new InvalidRequestException(e.getMessage(), "Ensure email should not be associated with another Administrator user and should be in valid format.", e);
                        }
                    } else {
                        throw new ConnectorException(e.getMessage(), null, e);
                    }
                }
            }
            // Re-read the administrator so the result carries the state after the change.
            if (response != null) {
                result.setObject(read(nativeIdentifier));
            }
        }
        return result;
    }

    /**
     * Update the normal user object.
     *
     * @param nativeIdentifier nativeidentifier
     * @param items items
     * @return Result
     */
    private Result updateUser(String nativeIdentifier, List<Item> items) {
        JSONObject response = null;
        boolean update = false;
        Result result = new Result(Result.Status.Committed);
        if (isNullOrEmpty(nativeIdentifier) == false) {
            Http duoClientModify = null;
            String urlModify;
            String key;
            Object value;
            List<String> groupList = null;
            List<String> removeGroupList = null;
            for (Item item : items) {
                key = item.getName();
                value = item.getValue();
                // Items with a null value are skipped completely, so only a blank status string
                // falls back to "Active" below.
                if (value != null) {
                    Item.Operation op = item.getOperation();
                    if ("groups".equals(key)) {
                        if (value instanceof List) {
                            groupList = (List<String>) value;
                        } else if (value instanceof String) {
                            groupList = new ArrayList<>();
                            groupList.add(value.toString());
                        }
                        if (!isNullOrEmpty(groupList)) {
                            switch (op) {
                            // For Set, every current group is removed before the given groups are
                            // added. Reversing the order would strip the new groups as well.
                            case Set:
                                // replace current groups with the given ones
                                removeGroupList = getGroups(nativeIdentifier, result);
                                dissociateGroup(removeGroupList, nativeIdentifier, result);
                                response = associateGroup(groupList, nativeIdentifier, result);
                                break;
                            case Add:
                                response = associateGroup(groupList, nativeIdentifier, result);
                                break;
                            case Remove:
                                response = dissociateGroup(groupList, nativeIdentifier, result);
                                break;
                            default:
                                break;
                            }
                        }
                    } else if ("phones".equals(key)) {
                        List<String> phoneId;
                        List<String> phoneList = null;
                        List<String> removeList = null;
                        // Phone type and platform come from other items in the same list and apply
                        // to every phone created here.
                        String phoneType = getItemValue(items, "phone_type");
                        String phonePlatform = getItemValue(items, "phone_platform");
                        if (value instanceof List) {
                            phoneList = (List<String>) value;
                        } else if (value instanceof String) {
                            phoneList = new ArrayList<>();
                            phoneList.add(value.toString());
                        }
                        if (!isNullOrEmpty(phoneList)) {
                            switch (op) {
                            // For Set, the current phones are detached first. New phone records
                            // are then created and their ids attached to the user.
                            case Set:
                                // replace current phones with the given ones
                                removeList = new ArrayList<>();
                                removeList = getPhones(nativeIdentifier, result);
                                disassociatePhone(removeList, nativeIdentifier, result);
                                phoneId = createPhone(phoneList, phoneType, phonePlatform, result);
                                associatePhone(phoneId, nativeIdentifier, result);
                                break;
                            case Add:
                                phoneId = createPhone(phoneList, phoneType, phonePlatform, result);
                                associatePhone(phoneId, nativeIdentifier, result);
                                break;
                            case Remove:
                                // For Remove, the given values are detached directly, without
                                // creating or looking up phone records.
                                disassociatePhone(phoneList, nativeIdentifier, result);
                                break;
                            default:
                                break;
                            }
                        }
                    } else {
                        // All plain attributes are collected into one POST to the user endpoint.
                        if (duoClientModify == null) {
                            urlModify = _userUri + "/" + nativeIdentifier;
                            duoClientModify = new Http("POST", this._host, urlModify);
                            update = true;
                        }
                        if (("status".equals(key) || "enableStatus".equals(key))
                                && (value == null || value.toString().trim().isEmpty())) {
                            LOGGER.debug(() -> "Status value received as NULL, so setting default 'Active'.");
                            duoClientModify.addParam(key, "Active");
                        } else {
                            duoClientModify.addParam(key, value.toString());
                        }
                    }
                }
            }
            if (update) {
                try {
                    duoClientModify.signRequest(this._integrationkey, this._secretkey);
                    response = duoClientModify.executeRequest();
                } catch (UnsupportedEncodingException e) {
                    throw new ConnectorException(e.getMessage(), null, e);
                } catch (Exception e) {
                    throw new ConnectorException(e.getMessage(), null, e);
                }
            }
            // Group operations also set response, so a change to groups alone still causes a
            // re-read into the result.
            if (response != null) {
                result.setObject(read(nativeIdentifier));
            }
        }
        return result;
    }
}
