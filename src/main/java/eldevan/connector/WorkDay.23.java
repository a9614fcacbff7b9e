package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.rest.RestApi;
import eldevan.tools.Message;
import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WorkDay extends AbstractConnector {
    /** The reference to the Logger. */
    private static final ConnectorLogger LOGGER = new ConnectorLogger(WorkDay.class);

    /**
     * Groups custom attribute items (names ending in "__c", any case) by the object part of their
     * REST alias "object.field", so each object can be updated once with all its fields. Does
     * nothing when no alias map is configured.
     */
    private void prepareCustomObjectsForUpdate(String wid, List<Item> items, Map<String, List<Item>> customObjAliasToItemMap, Map<String, Map<String, Object>> customObjectsForUpdate) {
        @SuppressWarnings("unchecked")
        Map<String,String> restCustomObjectAliasMap = (Map<String,String>) getConfig().getAttribute("restCustomObjectAliasMap");
        LOGGER.debug( () -> "Rest custom object alias map: " + restCustomObjectAliasMap);
        if (Util.isEmpty(restCustomObjectAliasMap)) return;

        Iterator<Item> itor = items.iterator();
        Map<String,String> worker = new HashMap<String,String>(1);
        worker.put("id", wid);
        for (;itor.hasNext()==true;) {
            Item item = itor.next();
            String itemName = item.getName();
            if (itemName.toLowerCase().endsWith("__c") == false) continue;
            LOGGER.debug( () -> "Custom attribute found: " + itemName);

            String restAlias = restCustomObjectAliasMap.get(itemName);
            // An unmapped attribute fails only its own item; the other items are still processed.
            if (Util.isNullOrEmpty(restAlias)){
                Result result = new Result(Result.Status.Failed);
                log.error((new eldevan.tools.Message("err_workday_missing_rest_alias_mapping")).toString() + itemName);
                List<String> msg = new ArrayList<String>();
                msg.add((new eldevan.tools.Message("err_workday_missing_rest_alias_mapping")).toString() + itemName);
                result.setMessages(msg);
                item.setResult(result);
                continue;
            }
            LOGGER.debug( () -> "Custom object: " + itemName + ", REST Alias: " + restAlias);
            String[] restAliasSplit = restAlias.split("\\.");
            // Only aliases with exactly one dot are used, e.g. "obj.field" gives ["obj", "field"].
            // Others, such as "a.b.c", are skipped without setting a result on the item.
            if (null == restAliasSplit || 2 != restAliasSplit.length) continue;
            List<Item> itemList = customObjAliasToItemMap.get(restAliasSplit[0]);
            if(Util.isEmpty(itemList)) {
                itemList = new ArrayList<Item>();
                customObjAliasToItemMap.put(restAliasSplit[0], itemList);
            }
            itemList.add(item);
            Map<String, Object> customObjectValueMap = customObjectsForUpdate.get(restAliasSplit[0]);
            if (null == customObjectValueMap) {
                customObjectValueMap = new HashMap<String, Object>();
                // Every object built in this call shares the same worker map, which holds only the
                // worker id.
                customObjectValueMap.put("worker", worker);
                customObjectsForUpdate.put(restAliasSplit[0], customObjectValueMap);
            }
            // If two items map to the same field of one object, the later item's value replaces
            // the earlier one.
            customObjectValueMap.put(restAliasSplit[1], item.getValue());
        }

        LOGGER.debug( () -> "Rest custom objects for update: " + customObjectsForUpdate);
    }

	

	

    /**
     * Generate new access token
     * @return String returns the new access token.
     */
    private String generateNewAccessToken() throws ConnectorException {
        String access_token = null;
        List<Header> headers = new ArrayList(2);
        headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                getRequiredString("clientId"), getRequiredString("clientSecret"));
        try {
            // Builds a Basic Authorization header from the client id and secret.
            Header basicAuthHeader = new BasicScheme().authenticate(creds, new HttpGet(), null);
            headers.add(basicAuthHeader);
            LOGGER.debug( () -> "Attempting to generate access token...");
            try (RestApi rest = new RestApi(null, null, null,
                    null, null, headers)) {
                String body = "grant_type=refresh_token&refresh_token=" + getRequiredString("refreshToken");
                InputStream responseInputStream = rest.doRawPost(getRequiredString("tokenEndpoint"), body);
                if (null != responseInputStream) {
                    JSONObject jsonObj = new JSONObject(new JSONTokener(new InputStreamReader(responseInputStream,
                            Charset.forName("UTF-8"))));
                    // getString throws when the key is absent, and the catch below handles that.
                    access_token = jsonObj.getString("access_token");
                    if (Util.isNotNullOrEmpty(access_token)) {
                        LOGGER.debug( () -> "Access token response recieved. Access token generated.");
	                    // set the access token as connector state
	                    setConnectorState("access_token", access_token);
	                    // Persists the token so it is kept in the saved connector state.
	                    saveConnectorState();
                    }
                }
            }
        } catch (Exception e) {
            // If the handler returns without throwing, the method returns whatever access_token
            // holds, possibly null.
            WorkDayExceptionHandler.exceptionBucketing(e,null);
        }
        return access_token;
    }

}
