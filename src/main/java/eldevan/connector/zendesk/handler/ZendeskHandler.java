/*
 * Abstract base for Zendesk handlers: subclasses supply reading, schema discovery, paging and
 * provisioning, while this class gives shared helpers built on the protected executor and config.
 * testConnection, createUpdateGroupAndRole and deleteGroupOraganizationAndRole build a URL with
 * ZendeskUtil.getUrl and send it through the executor; the create/update helper then calls the
 * subclass's read to return the stored record. getNextLink and getHasMore pull cursor paging data
 * out of a JSON response. The executor starts null and the empty constructor sets neither field,
 * so a subclass must assign both before any helper runs.
 */
package eldevan.connector.zendesk.handler;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.WebServicesSdkConstants;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.zendesk.ZendeskAPIExecutor;
import eldevan.connector.zendesk.ZendeskUtil;

/**
 * ZendeskHandler is an abstract class that contains the api executor and
 * connector config object
 * Any class extending ZendeskHandler will have access to the above object and
 * will need to implement all the abstract methods mentioned
 */
public abstract class ZendeskHandler {

    protected ZendeskAPIExecutor zendeskAPIExecutor = null;
    protected ConnectorConfig config;

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZendeskHandler.class);

    public ZendeskHandler() {

    }



    /**
     * Sends a bodiless GET and ignores the response, so success only means buildAndExecute
     * returned without throwing.
     */
    public void testConnection() {
        String testConnectionUrl = ZendeskUtil.getUrl("testConnection", null, this.config);
        zendeskAPIExecutor.buildAndExecute(testConnectionUrl, null, "Test Connection", WebServicesSdkConstants.HTTP_METHOD.GET, Collections.emptyMap());
    }

    public abstract Map<String, Object> read(String id);

    public abstract Schema discoverSchema();

    public abstract List<Map<String, Object>> getNextBlock();

    public abstract boolean hasMoreElement();

    public abstract Result create(String objectType, List<Item> item);

    public abstract Result update(String objectType, List<Item> item);

    public abstract Result delete(String objectType, Map<String, Object> attributes);

    public abstract Result enable(String objectType, Map<String, Object> attributes);

    public abstract Result disable(String objectType, Map<String, Object> attributes);

    public abstract Result setPassword(String objectType, String identityId, String password, Date modifiedDate, Map<String, Object> attributes);


    /**
     * Matching is case-insensitive; "number" maps to LONG rather than a decimal type, and any
     * unknown name such as "array" falls back to STRING. A null schemaType throws
     * NullPointerException.
     */
    protected Schema.Type populateSchemaType(String schemaType) {

        switch (schemaType.toLowerCase()) {
            case "boolean":
                return Schema.Type.BOOLEAN;
            case "string":
                return Schema.Type.STRING;
            case "number":
                return Schema.Type.LONG;
            case "integer":
                return Schema.Type.INT;
            default:
                return Schema.Type.STRING;
        }
    }

    public String getNextLink(String response) {
        Map next_page = (Map) JsonUtil.get(response, "links");
        return (String) next_page.get("next");
    }

    /**
     * The Boolean is unboxed on return, so a meta object without has_more throws
     * NullPointerException instead of returning false.
     */
    public boolean getHasMore(String response) {
        Map next_page = (Map) JsonUtil.get(response, "meta");
        return (Boolean) next_page.get("has_more");
    }

    /**
     * Items are wrapped under the objectType key: objectType "group" with item name="Engineering"
     * gives the payload {"group":{"name":"Engineering"}}, serialized with nulls kept so PUT can
     * clear fields.
     */
    protected Result createUpdateGroupAndRole(List<Item> items, String url, String operation, WebServicesSdkConstants.HTTP_METHOD method, String objectType) {
        Result result = new Result(Result.Status.Committed);
        Map<String, Object> attrMap = new HashMap<>();
        String id = null;
        for (Item item : items) {
            String name = item.getName();
            Object value = item.getValue();
            // Items with a null value are left out of a create; an update sends them as null,
            // which clears the attribute.
            if (value != null || method == WebServicesSdkConstants.HTTP_METHOD.PUT) {
                attrMap.put(name, value);
            }
        }

        //creating payload for group/role
        Map<String, Object> payload = new HashMap<>();
        if (!Util.isEmpty(attrMap)) {
            payload.put(objectType, attrMap);
        }


        //calling API
        if (!Util.isEmpty(payload)) {

            // With no items, or a create whose every value is null, the payload stays empty; then
            // no request is sent, id stays null and read is called with null.
            String response = zendeskAPIExecutor.buildAndExecute(url,
                    JsonUtil.JsonParserBuilder.custom().serializeNulls().disableHtmlEscaping().create().toJson(payload),
                    operation, method, null);
            logger.diag(() -> "Response: " + response);
            // The new or updated id comes from the object under the same key, e.g.
            // {"group":{"id":42}} gives "42".
            Map<String, Object> resource = (Map) JsonUtil.get(response, objectType);
            id = resource.get("id").toString();
        }

        // The result carries the record as read back from Zendesk, not the write response; a null
        // read leaves the result without an object.
        Map mp = this.read(id);
        if (mp != null) {
            result.setObject(mp);
        }
        return result;

    }

    /**
     * The id goes both into the URL and as the executor's body argument; the result is Committed
     * whenever the call does not throw.
     */
    protected Result deleteGroupOraganizationAndRole(String id, String objectType, String opDeleteGroup) {

        String deleteUrl = ZendeskUtil.getUrl(objectType, id, config);
        String effectiveFinaldeleteUrl = deleteUrl;
        logger.debug(() -> opDeleteGroup + " URL " + effectiveFinaldeleteUrl);
        zendeskAPIExecutor.buildAndExecute(deleteUrl, id, opDeleteGroup, WebServicesSdkConstants.HTTP_METHOD.DELETE, null);
        return new Result(Result.Status.Committed);
    }

}
