package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(O365SharepointOnlineConnector.class);
    private Set<String> _siteCollections = new TreeSet<String>();
    private String _accessToken;
    private boolean _isCreateOperation;
    private boolean _isCreateOpSuccess;
    private boolean _isDeleteGrpOP;

    /**
     * Prefers the cause's toString (class name plus message), then this exception's message, then
     * its own toString, so the result is not null for a non-null argument.
     */
    public String getExceptionMessage(Exception expObj) {
        String exceptionMsg = null;
        if (expObj.getCause() != null) {
            exceptionMsg = expObj.getCause().toString();
        } else if (expObj.getMessage() != null) {
            exceptionMsg = expObj.getMessage();
        } else {
            exceptionMsg = expObj.toString();
        }
        return exceptionMsg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ProvisioningResult create(AbstractRequest req, List<AttributeRequest> attrRequests)
            throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        try {
            Schema schema = this.getSchema(req);
            String objectType = schema.getObjectType();
            String objectID = "";
            ResourceObject object;
            String nativeIdentity = null;

            // Only "account" and "group" are handled; any other object type leaves the empty
            // result, so the null-object warning below is raised.
            if (objectType.equalsIgnoreCase("account")) {
                // the last non-empty userName attribute wins
                for (AttributeRequest attReq : Util.safeIterable(attrRequests)) {
                    String attrName = attReq.getName();
                    if (attrName.equalsIgnoreCase("userName")) {
                        String userName = (String) attReq.getValue();
                        if (Util.isNotNullOrEmpty(userName)) {
                            nativeIdentity = "i:0#.f|membership|" + userName.trim();
                        }
                    }
                }

                if (Util.isEmpty(nativeIdentity)) {
                    throw new InvalidRequestException("error_User_Name_empty");
                }

                final String userID = nativeIdentity;
                _log.debug(() -> "Native Identity after adding prefix - " + userID);

                // This flag makes updateAccount read back the new account after a successful group
                // post and collect its site collections.
                _isCreateOperation = true;
                result = updateAccount(nativeIdentity, attrRequests);

            } else if (objectType.equalsIgnoreCase("group")) {
                result = createGroup(req, attrRequests);
            }

            // The object is only set when updateAccount reads the account back, so an account
            // created without a successful group post ends here with a warning.
            object = result.getObject();

            if (object != null) {
                objectID = object.getIdentity();
                if (Util.isNotNullOrEmpty(objectID)) {
                    req.setNativeIdentity(objectID);

                    final String objectMapData = "Object " + nativeIdentity + "created with RO : "
                            + object.toMap().toString();
                    _log.debug(() -> objectMapData);

                } else {
                    _log.debug(() -> "Identity attribute is null or empty for newly created object");
                }
            } else {
                _log.warn(() -> "Get operation after create, returned null");
                result.addWarning("error_Get_Return_null");
            }

        } catch (Exception ex) {
            String message = this.getExceptionMessage(ex);
            _log.error(() -> "Exception occurred.  " + message);

            // When shouldRetry accepts the failure, the result is attached to the request and
            // returned instead of throwing.
            if (!shouldRetry(ex, message, result)) {
                throw new ConnectorException("Exception occurred.  Error message - " + message);
            } else {
                req.setResult(result);
            }
        }
        return result;
    }

    /**
     * This method is responsible for providing the update operation support to
     * the connector. This method processes the request based on the input
     * attribute provided and makes calls to the sharepoint REST API's to manage
     * users it's group memberships.
     *
     *
     * @param nativeIdentifier,
     *            unmodified native identity of the user
     * @param items,
     *            containing the requested attributes from BranoBex
     * @return ProvisioningResult, containing all the data describing the result
     *         of the operation
     * @throws Exception
     *
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ProvisioningResult updateAccount(String nativeIdentifier, List<AttributeRequest> items) throws Exception {
        ProvisioningResult proResult = new ProvisioningResult();
        ProvisioningResult result = null;
        List<String> lstItem = null;
        List<String> reqGroups = new ArrayList<String>();
        ResourceObject object = null;

        proResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
              SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_Native_Identity_empty"));
            }
            for (AttributeRequest item : Util.safeIterable(items)) {

                // The match is case-sensitive: only "Groups" is processed, and all other
                // attributes are ignored.
                if (!item.getName().equals("Groups")) {
                    continue;
                } else {
                    result = new ProvisioningResult();
                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);

                    _log.debug(() -> "Operation requested - " + item.getOperation());

                    // The value may be a list of group URLs or a single string, which is wrapped
                    // so both go through the same loop.
                    if (item.getValue() instanceof List) {
                        lstItem = (List) item.getValue();
                    } else {
                        lstItem = new ArrayList<String>();
                        lstItem.add((String) item.getValue());
                    }

                    for (String temp : Util.safeIterable(lstItem)) {

                        _log.debug(() -> "Processing group membership - " + temp);

                        ProvisioningPlan.Operation op = item.getOperation();
                        // Set is marked as an unsupported failure on this item for every value.
                        // getAccountJSONObject returns an empty body for it.
                        if (op.equals(ProvisioningPlan.Operation.Set)) {
                            result.setStatus(ProvisioningResult.STATUS_FAILED);
                            result.addError("error_Operation_Set_not_supported");
                            item.setResult(result);
                        }

                        Map jsonReqObject = this.getAccountJSONObject(nativeIdentifier, op);
                        HttpURLConnection urlConnection = null;
                        try {
                            StringBuffer paramBuffer = new StringBuffer();
                            paramBuffer.append(JsonUtil.toJson(jsonReqObject));

                            URL url = new URL(this.getURLEncoded(this.GetGrpRestAPIUrl(temp, op)));
                            urlConnection = (HttpURLConnection) url.openConnection();

                            SPOConnectionManager.processPOSTRequest(url, "POST", paramBuffer, urlConnection,
                                    _accessToken, true, false);
                            // One successful post is enough to trigger the read-back. Failures of
                            // single groups go to the item's result, not proResult, so they do not
                            // block it.
                            _isCreateOpSuccess = true;
                            reqGroups.add(temp);
                        } catch (Exception ex) {
                            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: "
                                    + this.getExceptionMessage(ex);
                              result.setStatus(ProvisioningResult.STATUS_FAILED);
                              result.addError(errorMsg);
                              item.setResult(result);
                        } finally {
                            // Close the connection
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: "
                    + this.getExceptionMessage(ex);
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
            proResult.addError(errorMsg);
        }

        // proResult only gets errors from the outer catch, so per-group failures still allow the
        // read-back.
        if (!Util.isEmpty(proResult.getErrors())) {
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
        } else if (_isCreateOperation && _isCreateOpSuccess) {
            try {
                // The site set is filled from the groups that were posted. The finally block
                // empties it, so it only holds this request's sites.
                this.listOfSitesFromGroupId(reqGroups);
                object = new ResourceObject();
                object = this.getObject("account", nativeIdentifier, null);
                proResult.setObject(object);
            } catch (Exception ex) {
                String errorMsg = ex.getMessage();
                proResult.addWarning(
                        "Error occurred while fetching user " + nativeIdentifier + " - " + errorMsg);
            } finally {
                // Resets the instance flags so a later update on the same connector is not treated
                // as a create.
                _isCreateOperation = false;
                _isCreateOpSuccess = false;
                if (!Util.isEmpty(_siteCollections)) {
                    _siteCollections.clear();
                }
            }
        }

        return proResult;
    }

    /**
     * Collects the site collection URLs of the given group URLs (the part
     * before "_api") into the site collection set.
     *
     * @param reqGroups
     *            Group Urls whose site collections are collected
     */
    private void listOfSitesFromGroupId(List<String> reqGroups) {
        String siteCollection = null;
        int index = -1;
        if (!Util.isEmpty(reqGroups)) {
            for (String group : Util.safeIterable(reqGroups)) {
                if (Util.isNotNullOrEmpty(group)) {
                    index = group.indexOf("_api");
                    if (index >= 0) {
                        siteCollection = group.substring(0, index - 1);
                        if (siteCollection.contains(" ")) {
                            // The whole string is lowercased only when it contains a space, so
                            // site names with and without spaces can differ in case.
                            siteCollection = siteCollection.toLowerCase().replace(" ", "%20");
                        }
                        _siteCollections.add(siteCollection);
                    }
                }
            }
        }
    }

    /**
     * Add sends "odata.type" and "LoginName". Remove sends only "loginName". Any other operation
     * gives an empty body.
     */
    private Map getAccountJSONObject(String nativeIdentifier, ProvisioningPlan.Operation op) {
        Map jsonReqObject = new HashMap();

        if (op.equals(ProvisioningPlan.Operation.Add)) {
            jsonReqObject.put("odata.type", "SP.User");
            jsonReqObject.put("LoginName", nativeIdentifier);
        } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
            jsonReqObject.put("loginName", nativeIdentifier);
        }
        return jsonReqObject;
    }

    // Url formation for Deletion of user from specific group
    // URL - <Group URL>/GetById(3)/users/removeByLoginName
    // Url formation for Addition of user for any Group
    // URL - <Group URL>/GetById(3)/users
    private String GetGrpRestAPIUrl(String groupUrl, ProvisioningPlan.Operation op) throws Exception {
        String grpApiURL = null;
        // Http Post URL hardcoded "GetById(.)"
        if (groupUrl.contains("GetById")) {
            // Cuts the character before "GetById", and the id is taken from the first "(" in the
            // whole URL. For example, ".../web/sitegroups/GetById(3)" with Add gives
            // ".../web/sitegroups(3)/users".
            String url = groupUrl.substring(0, groupUrl.indexOf("GetById") - 1);
            String grpID = groupUrl.substring(groupUrl.indexOf("("));
            // A null operation means a group-level call: removebyid when _isDeleteGrpOP is set,
            // otherwise the group's own URL.
            if (op == null && _isDeleteGrpOP) {
                grpApiURL = url + "/removebyid" + grpID;
            } else if (op == null) {
                grpApiURL = url + grpID;
            } else if (op == ProvisioningPlan.Operation.Remove) {
                grpApiURL = url + grpID + "/users/removeByLoginName";
            } else {
                grpApiURL = url + grpID + "/users";
            }
            if (Util.isNotNullOrEmpty(grpApiURL)) {
                if (grpApiURL.contains(" ")) {
                    // encode spaces in the URL
                    grpApiURL = grpApiURL.toLowerCase().replace(" ", "%20");
                }
            }
            return grpApiURL;
        } else {
            // Inside updateAccount this exception is caught for each group, so only that group
            // fails.
            String errMsg = "GetById string expected in Group Url";
            throw new Exception(errMsg);
        }
    }

}
