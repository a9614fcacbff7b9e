package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import org.json.JSONObject;

public class OktaConnector extends AbstractConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);

    private String responseBody;

    /**
     * Item names in this list go into the "credentials" object of the update body rather than into
     * "profile"; updateAccount checks this list before any other routing.
     */
    private static final List<String> credentialsAttributes = new ArrayList<>(Arrays.asList("*password*",
            "recoveryQuestion", "recoveryAnswer", "providerType",
            "providerName"));

    /**
     * Throws InvalidRequestException unless the body has both factorType and provider. The query
     * string is added only when a matching query-params item exists and is non-empty.
     */
    private void addFactorToUser(String userId, String factorBody, List<Item> factorQueryParamList) {
        String urlParam = getRequestURL("getFactors", userId);
        String factorParams = null;
        if (JsonUtil.get(factorBody, "factorType") != null && JsonUtil.get(factorBody, "provider") != null) {
            factorParams = getFactorsParam(factorBody, factorQueryParamList);
            if (Util.isNotNullOrEmpty(factorParams)) {
                urlParam = urlParam + "?" + encodeUrl(factorParams);
            }
            doRestRequest(urlParam, factorBody, "post");
        } else {
            InvalidRequestException invalidReqExObj = new InvalidRequestException();
            invalidReqExObj.setDetailedError("Provisioning of factor \'" + factorBody + "\' is failed because of " +
                    "Invalid JSON body.");
            invalidReqExObj.setPossibleSuggestion("a) Ensure the provided Json body is well formed. " + "b) Ensure " +
                    "the provided Json body contains factorType and provider.");
            throw invalidReqExObj;
        }
    }

    /**
     * Returns null when there are no query-param items, the body parses to nothing, factorType or
     * provider is missing or empty, or no item matches.
     */
    private String getFactorsParam(String factorBody, List<Item> factorQueryParamList) {
        if (!Util.isEmpty(factorQueryParamList)) {
            Map<String, String> factorMap = (Map<String, String>) JsonUtil.parseJson(factorBody);
            if (!Util.isEmpty(factorMap)) {
                String factorType = factorMap.get("factorType");
                String factorProvider = factorMap.get("provider");
                if (Util.isNotNullOrEmpty(factorType) && Util.isNotNullOrEmpty(factorProvider)) {
                    // Query parameters are kept per factor type and provider
                    String key = "factor." + factorType + "." + factorProvider + ".queryParams";
                    Item item = findItemByName(key, factorQueryParamList);
                    return item != null ? (String) item.getValue() : null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first item whose name matches exactly, or null if none does.
     */
    private Item findItemByName(String itemName, List<Item> factorQueryParamList) {
        for (Item item : factorQueryParamList) {
            if (itemName.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each credential kind is added only when its item is present. Item order does not matter,
     * because providerName is looked up in the whole list.
     */
    private Map<String, Map<String, String>> prepareCredentialMap(List<Item> credentialItems) {
        Map<String, Map<String, String>> creds = new HashMap<>();
        String recoveryQA_question = null;
        String recoveryQA_answer = null;
        for (Item item : credentialItems) {
            if ("*password*".equals(item.getName())) {
                if (item.getValue() != null) {
                    Map<String, String> password = new HashMap<>();
                    password.put("value", String.valueOf(item.getValue()));
                    creds.put("password", password);
                }
            } else if ("providerType".equals(item.getName())) {
                // The "provider" entry is added even if both type and name are null, which leaves
                // an empty map.
                Map<String, String> provider = new HashMap<>();
                if (item.getValue() != null) {
                    provider.put("type", String.valueOf(item.getValue()));
                }
                Object name = getValue("providerName", credentialItems);
                if (name != null) {
                    provider.put("name", String.valueOf(name));
                }
                creds.put("provider", provider);
            } else if ("recoveryQuestion".equals(item.getName())) {
                if (item.getValue() != null) {
                    recoveryQA_question = String.valueOf(item.getValue());
                }
            } else if ("recoveryAnswer".equals(item.getName())) {
                if (item.getValue() != null) {
                    recoveryQA_answer = String.valueOf(item.getValue());
                }
            }
            // This is rebuilt on every pass once either part is known, so the final map holds both
            // parts whatever their order. A part that was never supplied stays null.
            if (recoveryQA_question != null || recoveryQA_answer != null) {
                Map<String, String> recoveryQuestion = new HashMap<>();
                recoveryQuestion.put("question", recoveryQA_question);
                recoveryQuestion.put("answer", recoveryQA_answer);
                creds.put("recovery_question", recoveryQuestion);
            }
        }
        return creds;
    }

    /**
     * A failure on one group is recorded on that group's item and does not stop the other groups.
     */
    private void addGroupToUser(String uid, Map<String, Item> remainingGroupsMap) {
        for (Map.Entry<String, Item> group : remainingGroupsMap.entrySet()) {
            String gid = group.getKey();
            Item item = group.getValue();
            log.debug(() -> "Adding group " + gid + " to user " + uid);
            try {
                doRestRequest(getRequestURL("setGroup", uid, gid), null, "put");
            } catch (Exception e) {
                log.warn(() -> "Add group " + gid + " to user " + uid + " failed.", e);
                Result itemResult = new Result(Result.Status.Failed);
                itemResult.add(e.getMessage());
                itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
                item.setResult(itemResult);
            }
        }
    }

    /**
     * Example: activate=true, a password, permanent mode off and providerType set give
     * "?activate=true&nextLogin=changePassword&provider=true".
     */
    private String getCreateAccountUrl(List<Item> items) {
        String query = "";
        Object activate = getValue("activate", items);
        boolean passwordInPermanent =
                Util.otob(getValue("setPasswordInPermanentMode", items));
        if (activate != null) {
            query = "?" + "activate" + "=" + Util.otob(activate);
        }
        boolean activateFlag = Util.otob(activate);
        Object password = getValue("*password*", items);
        // Asks for a password change at next login only for an activated account whose password is
        // not permanent.
        if (password != null && activateFlag && !passwordInPermanent) {
            if (Util.isNotNullOrEmpty(query)) {
                query = query + "&" + "nextLogin" + "=" + "changePassword";
            } else {
                query = "?" + "nextLogin" + "=" + "changePassword";
            }
        }
        if (getValue("providerType", items) != null) {
            Object provider = getValue("provider", items);
            // When providerType is given, provider defaults to true unless an explicit "provider"
            // item says otherwise.
            boolean isProvider = true;
            if (provider != null) {
                isProvider = Util.otob(provider);
            }
            if (Util.isNotNullOrEmpty(query)) {
                query = query + "&" + "provider" + "=" + isProvider;
            } else {
                query = "?" + "provider" + "=" + isProvider;
            }
        }
        return getRequestURL("createAccount", null) + query;
    }

    private Result updateAccount(String id, List<Item> items) {
        JSONObject jsonObject = null;
        Result result = new Result(Result.Status.Committed);
        List lstlGroupsAppsAndRoles = new ArrayList();
        Map profileMap = new HashMap();
        Map userAccount = new HashMap();
        List<Item> credentialItems = new ArrayList<>();
        Map<String, Map<String, String>> creds = null;
        List<Item> factorsList = new ArrayList<>();
        List<Item> factorQueryParamList = new ArrayList<>();
        List<Item> multiValuedItems = new ArrayList<>();
        // The current user is read first so multi-valued attributes can be merged with their
        // existing values.
        Map<String, Object> userDetails = read(id);
        String url = getRequestURL("read", id);

        if (items != null) {
            for (Item item : items) {
                String itemName = item.getName();
                Object itemValue = item.getValue();
                // Items with null values are skipped entirely.
                if (itemValue != null) {
                    if (credentialsAttributes.contains(itemName)) {
                        credentialItems.add(item);
                    } else if (itemName.equals("groups") ||
                            itemName.equals("applications") ||
                            itemName.equals("roles")) {
                        lstlGroupsAppsAndRoles.add(item);
                    } else if ("factors".equals(itemName)) {
                        factorsList.add(item);
                    } else if (itemName.startsWith("factor") && itemName.endsWith("queryParams")) {
                        factorQueryParamList.add(item);
                    } else if (itemName.equals("status") || itemName.equals("sendEmail")) {
                        // "status" and "sendEmail" are never sent in the profile update.
                        continue;
                    } else if (isMultiAttribute(itemName)) {
                        multiValuedItems.add(item);
                    } else {
                        profileMap.put(itemName, itemValue);
                    }
                }
            }
        }

        if (!Util.isEmpty(multiValuedItems)) {
            handledMultiValuedAttributes(multiValuedItems, userDetails, profileMap);
        }

        if (!Util.isEmpty(credentialItems)) {
            creds = prepareCredentialMap(credentialItems);
            userAccount.put("credentials", creds);
        }

        if (userAccount != null) {
            userAccount.put("profile", profileMap);
            jsonObject = new JSONObject(userAccount);
        }

        // POSTs only if there are credentials or profile fields. Groups-only or factors-only
        // changes skip this call.
        if (!Util.isEmpty(creds) || !Util.isEmpty(profileMap)) {
            doRestRequest(url, jsonObject.toString(), "post");
            // Parsed right after doRestRequest, so this relies on responseBody holding this
            // request's response.
            Map user = (Map) JsonUtil.parseJson(responseBody);
            log.diag(() -> "Okta account updated for the user for id : " + id + " . Profile :" + user.get("profile"));
        }

        // Groups, applications and roles are handled after the profile update and before factors.
        if (!Util.isEmpty(lstlGroupsAppsAndRoles)) {
            performGroupEntitlementOperations(id, lstlGroupsAppsAndRoles);
        }

        if (!Util.isEmpty(factorsList)) {
            provisionFactors(id, factorsList, factorQueryParamList);

        }

        // Read again so the result reflects the state after all changes.
        if (Util.isNotNullOrEmpty(id)) {
            Map resultMap = read(id);
            if (!Util.isEmpty(resultMap)) {
                result.setObject(resultMap);
            }
        }

        return result;
    }

    private void handledMultiValuedAttributes(List<Item> multiValuedItems, Map<String, Object> userDetails,
                                              Map<String, Object> profileMap) {
        for (Item item : multiValuedItems) {
            String name = item.getName();
            Object value = item.getValue();
            log.diag(() -> "Multivalued attribute name " + name + " ,value " + value);
            if (value != null) {
                // The list taken from userDetails is changed in place rather than copied.
                List lstlExistingDetails =
                        userDetails.get(name) != null ? (List) userDetails.get(name) : new ArrayList();
                // Set clears the existing values first, so the values that follow replace them.
                if (item.getOperation().equals(Item.Operation.Set)) {
                    lstlExistingDetails.clear();
                }
                if (item.getValue() instanceof String) {
                    addRemoveSetMultiValuedAttribute(profileMap, lstlExistingDetails, name, value,
                            item.getOperation());
                } else if (item.getValue() instanceof List) {
                    List lstAttributeValues = (List) item.getValue();
                    for (Object attrVal : lstAttributeValues) {
                        if (attrVal != null) {
                            addRemoveSetMultiValuedAttribute(profileMap, lstlExistingDetails, name, attrVal,
                                    item.getOperation());
                        }
                    }
                }
            }
        }
    }

    /**
     * Once profileMap already holds this attribute, its list is used, so several items for one
     * name add up. Removing a value that is not there leaves the list unchanged.
     */
    private void addRemoveSetMultiValuedAttribute(Map<String, Object> profileMap, List<Object> lstlExistingDetails,
                                                  String name, Object value, Item.Operation operation) {
        if (profileMap.containsKey(name)) {
            lstlExistingDetails = (List<Object>) profileMap.get(name);
        }
        if (operation.equals(Item.Operation.Add) || operation.equals(Item.Operation.Set)) {
            lstlExistingDetails.add(value);
        }
        if (operation.equals(Item.Operation.Remove)) {
            lstlExistingDetails.remove(value);
        }
        profileMap.put(name, lstlExistingDetails);
    }

    private Result createGroup(List<Item> items) {
        Result result = new Result(Result.Status.Committed);
        Map groupProfile = new HashMap();
        List<Item> appItems = new ArrayList<>();
        for (Item item : items) {
            String itemName = item.getName();
            Object itemValue = item.getValue();
            if (itemValue == null) {
                continue;
            }
            // Applications cannot be assigned until the group exists and has an id, so they are
            // held back.
            if (itemName.equals("applications"))
                appItems.add(item);
            else
                groupProfile.put(itemName, itemValue);
        }

        Map groupMap = new HashMap();
        groupMap.put("profile", groupProfile);
        JSONObject jsonObject = new JSONObject(groupMap);
        doRestRequest(getRequestURL("createGroup", null), jsonObject.toString(), "post");
        Map createdGroup = (Map) JsonUtil.parseJson(responseBody);
        // The new group id from the create response is needed to assign applications.
        String gid = createdGroup.get("id").toString();
        if (!Util.isEmpty(appItems))
            peformGroupApplicationOperation(gid, appItems);
        result.setObject(prepareGroupRO(createdGroup, config.getSchema("group")));
        result.setStatus(Result.Status.Committed);
        return result;
    }

}
