package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.tools.Message;

/**
 * Workday Identity Connector
  */
public class WorkDay extends AbstractConnector {
    /**
     * Logger
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);

    /**
     * Updates the custom attribute for the users.
     *
     * @param items The list of {@link Item}s that represents a change.
     * @param existingAccount The existing account holding the worker WID.
     * @throws ConnectorException If an error occurs.
     */
    private void updateCustomAttribute(List<Item> items, Map<String, Object> existingAccount) throws ConnectorException, MalformedURLException {
        String workerId = (String) existingAccount.get("WORKER_WID");
        HttpClientWrapper client = null;

        // Without the worker WID no custom object can be addressed, so the whole call fails before
        // any HTTP work.
        if (Util.isNullOrEmpty(workerId)) {
            String msg = new Message("err_workday_worker_wid_not_found").toString();

            log.error(msg);

            throw new ConnectorException(msg, null, null);
        }

        LOGGER.debug(() -> "Updating custom attributes for id (Worker)" + workerId);

        Map<String, List<Item>> customObjAliasToItemMap = new HashMap<>();
        Map<String, Map<String, Object>> customObjectsForUpdate= new HashMap<>();

        //Prepare custom objects for update
        this.prepareCustomObjectsForUpdate(workerId, items, customObjAliasToItemMap, customObjectsForUpdate);

        //Check whether custom object for update present or not
        if (!Util.isEmpty(customObjectsForUpdate)) {
            //Build the HTTP client.
            try {
                URL workdayUrl = new URL(getRequiredString("restEndpoint"));
                // getPort is -1 when the endpoint URL has no explicit port, and it is passed
                // through unchanged. TLS is chosen only by an exact "https" scheme.
                client = HttpClientWrapper.configure(workdayUrl.getHost(),
                                                     workdayUrl.getPort(),
                                                     "https".equals(workdayUrl.getProtocol()),
                                                     null,
                                                     null,
                                                     null);
            } catch (Exception e) {
                // If the client cannot be built, every item fails with that exception and no
                // request is sent.
                LOGGER.error(() -> "Exception while creating client ", e);
                if (!Util.isEmpty(items)) {
                    this.setItemResult(items, e);
                }

                return;
            }

            // A cached token is reused as is; a stale one is caught by the OAuth2 retry below.
            String accessToken = getString("access_token");

            if (Util.isNullOrEmpty(accessToken)) {
                LOGGER.debug(() -> "Access token absent, generating a new access token...");

                accessToken = this.generateNewAccessToken();
            }

            try {
                Iterator<String> customObjNames = customObjectsForUpdate.keySet().iterator();

                String currentCustomObjName = null;

                while (customObjNames.hasNext()) {
                    currentCustomObjName = customObjNames.next();

                    // Two passes per custom object: the loop head decrements once, and a failure
                    // with no token-expiry match decrements again, so only an OAuth2 error retries
                    // with a fresh token. A null error message also retries once, with the same
                    // token.
                    int numberOfAttempts = 2;

                    while (numberOfAttempts > 0) {
                        --numberOfAttempts;

                        Map<String, Object> customObjInfo = customObjectsForUpdate.get(currentCustomObjName);

                        Map<String, String> headers = new HashMap<>();

                        headers.put("Authorization", "Bearer " + accessToken);
                        headers.put("Content-Type", "application/json");

                        // The alias is appended to restEndpoint, and updateIfExists=true makes the
                        // POST update an existing record instead of failing.
                        URL requestUrl = new URL(getRequiredString("restEndpoint") + "/customObjects/" + currentCustomObjName + "?updateIfExists=true");

                        LOGGER.debug(() -> "URL for updating custom object : " + requestUrl.toString());

                        Object content = JsonUtil.toJson(customObjInfo);
                        HttpRequestWrapper request = new HttpRequestWrapper(HttpRequestWrapper.Type.POST,
                                                                            requestUrl.toString(),
                                                                            headers,
                                                                            content,
                                                                            null);
                        try {
                            Date requestStartTime = new Date();

                            LOGGER.info(() -> "Started update custom attributes request execution, time : " + requestStartTime);
                            LOGGER.debug(() -> "Attempting to update custom object: " + content);

                            HttpResponseWrapper response = client.execute(request);
                            int statusCode = response.getStatus();

                            Date requestEndTime = new Date();

                            long diffInMillies = Math.abs(requestEndTime.getTime() - requestStartTime.getTime());
                            // Whole minutes, truncated: 90,000 ms gives 1, and anything under
                            // 60,000 ms gives 0.
                            long timeDiff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);

                            LOGGER.info(() -> "Ended update custom attributes request execution, time : " + requestEndTime + " , Total Time taken : " + timeDiff);

                            LOGGER.debug(() -> "Response received post custom object update :  " + response + " response code : " + statusCode);

                            // Only items mapped to this alias are marked; an alias with no items
                            // changes no result.
                            List<Item> itemsToUpdateResult = customObjAliasToItemMap.get(currentCustomObjName);

                            if (!Util.isEmpty(itemsToUpdateResult)) {
                                Iterator<Item> itemItr = itemsToUpdateResult.iterator();

                                while (itemItr.hasNext()) {
                                    Item item = itemItr.next();

                                    item.setResult(new Result(Result.Status.Committed));
                                }
                            }

                            // Any response from execute that does not throw HttpException counts
                            // as success. The status code is only logged.
                            break;
                        } catch (HttpException httpException) {
                            String errorMsg = httpException.getMessage();

                            LOGGER.error(() -> errorMsg);

                            List<Item> itemsToUpdateResult = customObjAliasToItemMap.get(currentCustomObjName);

                            // Each entry of both lists is matched as a substring of the exception
                            // message. Entries from the "oauth2Errors" config are added to the
                            // built-in WorkDayConstants.OAUTH2_ERRORS.
                            if (errorMsg != null && numberOfAttempts > 0) {
                                List<String> oauth2ErrorItr = WorkDayConstants.OAUTH2_ERRORS.stream().filter(errorMsg::contains).collect(Collectors.toList());

                                if (Util.isEmpty(oauth2ErrorItr)) {
                                    oauth2ErrorItr = new ArrayList<>();
                                }

                                List<String> configuredOauth2Errors = (List<String>) this.config.getAttribute("oauth2Errors");

                                if (!Util.isEmpty(configuredOauth2Errors)) {
                                    oauth2ErrorItr.addAll(configuredOauth2Errors.stream().filter(errorMsg::contains).collect(Collectors.toList()));
                                }

                                if (!Util.isEmpty(oauth2ErrorItr)) {
                                    List<String> oauth2ErrorItrEff = oauth2ErrorItr;

                                    LOGGER.debug(() -> MessageFormat.format("OAuth2 errors matching strings: {0}", oauth2ErrorItrEff));
                                    LOGGER.debug(() -> MessageFormat.format("Custom object update failed due to access token expiry for: {0}", customObjInfo));

                                    accessToken = this.generateNewAccessToken();
                                } else {
                                    --numberOfAttempts;
                                }
                            }

                            // Zero means this was the last pass, so the failure is recorded on
                            // every item mapped to this alias. The loop then moves to the next
                            // custom object.
                            if (numberOfAttempts == 0) {
                                LOGGER.debug(() -> "Custom object update failed: " + customObjInfo); // Log and move to next custom object

                                this.setItemResult(itemsToUpdateResult, httpException);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(() -> e);
            } finally {
                // client is non-null here, because a failed build returns before this try.
                try {
                    client.close();
                } catch (IOException ie) {
                    LOGGER.error(() -> "Exception while closing client", ie);
                }
            }
        } else {
            // No custom object could be built from the items, so all of them fail with the
            // alias-map message.
            Exception e = new Exception(new Message("err_workday_rest_alias_map_not_configured").toString());

            this.setItemResult(items, e); // Set failed result with an appropriate error/warning message.

            return;
        }
    }


}
