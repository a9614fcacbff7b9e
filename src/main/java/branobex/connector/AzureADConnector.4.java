package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.Link;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Class to contain all the logic to connector with Microsoft Graph. Connector
 * can be configured to read user attributes through Graph API and update users
 * attributes as entitlements
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {
    private Map _jsonObject;
    private String _objectType;
    private ArrayList<String> _schemaAttributes;
    private ConfigurationDetails configDetails;
    Map<String, Set> membershipData;
    Map<String, Map> mailboxAttrData;
    List<String> exoAttrList;
    boolean isSharedMailboxAttrPresent;
    private Map<String, branobex.object.ResourceObject> _objects;
    private Map<String, Map<String, Object>> riskyUsersMap;
    private static ConnectorLogger logger;

    /** Service method to get information about one object
     */
    @Override
    public branobex.object.ResourceObject getObject(String objectType, String id, Map<String, Object> options) throws ConnectorException {
        logger.debug(() -> "Enter getObject");
        setOperation("getObject");
        branobex.object.ResourceObject ret = null;
        boolean userFound = false;
        boolean isB2BUserAuth = false;
        String errMsgIfUserFound = "Access Denied";
        if (Util.isNullOrEmpty(id)) {
            logger.error(() -> "Object ID is null");
            throw new ConnectorException("Get object failed, object id is null or empty");
        }
        if (Util.isNotNullOrEmpty(objectType)) {
            this._objectType = objectType;
        } else {
            logger.warn(() -> "Object type is null. Assuming 'account' object type");
            this._objectType = "account";
        }
        if (!Util.isEmpty(options)) {
            String operation = options.get("operation") != null ? (String) options.get("operation") : null;
            if (operation != null) {
                switch (operation) {
                    case "b2bPta":
                        isB2BUserAuth = true;
                        break;
                    // Only the message differs for create: an account that was just created but
                    // falls outside the filter scope is reported as created yet unreadable.
                    case "create":
                        errMsgIfUserFound = "created successfully, Unable to fetch using defined scope";
                        break;
                    case "pta":
                        break;
                    default:
                        break;
                }
            }
        }
        Schema schema = getSchema(objectType);
        populateAttributeList(schema);
        String filterType = "userFilters";
        Map objectMap = null;
        try {
            init();

            // Any object type other than account, in any case, uses the group filter.
            if (!_objectType.equalsIgnoreCase("account")) {
                filterType = "groupFilters";
            }

            String baseUrl = getBaseUrl(id, isB2BUserAuth);
            // Defining the expandable URL for getting Its Owners.
            if (_schemaAttributes.contains("owners") // Check whether the attribute is present in the schema
                    && _objectType.equalsIgnoreCase("account"))   // Check whether it is an account object
            {
                baseUrl = baseUrl + "?$expand=owners";
            }
            String filterName = (String) getAttribute(filterType);

            // With a filter configured, the object is read by id first and then searched again by
            // its unique name, so it is returned only when it also falls inside the configured
            // filter scope.
            if (Util.isNotNullOrEmpty(filterName)) {
                logger.debug(() -> "filterName is not null, applying filters for get object operation.");
                processReadRequest(baseUrl);
                Map tempObjectMap = new HashMap(_jsonObject);
                if (isB2BUserAuth) {
                    // For b2bPta the response wraps the object in a "value" list, and only its
                    // first entry is used.
                    tempObjectMap = (Map) ((List) tempObjectMap.get("value")).get(0);
                }
                if (tempObjectMap != null && tempObjectMap.size() >= 1) {
                    userFound = true;
                    String userPrincipalName = null;
                    String userId = null;
                    String uniqueAttributeName = null;
                    if (_objectType.equalsIgnoreCase("account")) {
                        userPrincipalName = (String) tempObjectMap.get("userPrincipalName");
                        uniqueAttributeName = "userPrincipalName";
                        userId = (String) tempObjectMap.get("objectId");
                    } else {
                        userPrincipalName = (String) tempObjectMap.get("displayName");
                        uniqueAttributeName = "displayName";

                    }

                    if (_objectType.equalsIgnoreCase("account") && Util.isNotNullOrEmpty(userId) && isRiskyUserAttributesAddedInAccountSchema()) {
                        populateRiskyUsersDetails(null, userId);
                    }

                    // The object exists in the directory, so a miss in the filtered search below
                    // ends as a ConnectorException carrying errMsgIfUserFound, not as
                    // ObjectNotFoundException.
                    if (Util.isNotNullOrEmpty(userPrincipalName)) {
                        constructGetObjectFilter(uniqueAttributeName, userPrincipalName);
                        // The by-id response is cleared so the filtered search starts from an
                        // empty result.
                        _jsonObject.clear();
                        getMap();
                        if (!Util.isEmpty(_objects)) {
                            Iterator<branobex.object.ResourceObject> objectsIterator = _objects.values().iterator();
                            if (objectsIterator != null && objectsIterator.hasNext()) {
                                //Picking only one user assuming that only one user will be returned against the given search criteria.
                                if (_objectType.equalsIgnoreCase("group")) {
                                    // A displayName search can match several groups, so the one
                                    // whose objectId equals the requested id (ignoring case) is
                                    // chosen; if none does, objectMap stays null and the call ends
                                    // as not found.
                                    while (objectsIterator.hasNext()) {
                                        branobex.object.ResourceObject resourceObject = objectsIterator.next();
                                        objectMap = resourceObject.getAttributes();
                                        if (!Util.isEmpty(objectMap)) {
                                            String objectId = (String) objectMap.get("objectId");
                                            if (id.equalsIgnoreCase(objectId)) {
                                                ret = resourceObject;
                                                return ret;
                                            } else {
                                                //If objectId of the group did not match with search criteria objectId
                                                objectMap = null;
                                            }
                                        }
                                    }
                                } else {
                                    // Accounts are searched by userPrincipalName, so the first
                                    // result is taken as the match.
                                    ret = objectsIterator.next();
                                    return ret;
                                }

                            }
                        }
                    }
                } else {
                    logger.debug(() -> "Object " + id + " not found");
                    throw new ObjectNotFoundException();
                }

            } else {
                processReadRequest(baseUrl);
                Map objectMapWithAllAttrs = new HashMap(_jsonObject);
                if (isB2BUserAuth) {
                    objectMapWithAllAttrs = (Map) ((List) objectMapWithAllAttrs.get("value")).get(0);
                }
                exoAttrList = getListOfEXOAttributeFromSchema(true);
                if (configDetails.isManageExchangeOnline()) {
                    if (!Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent) {
                            String userPrincipalName;
                            if (id.indexOf("@") > -1) {
                                userPrincipalName = (String) objectMapWithAllAttrs.get("objectId");
                            }
                            // Exchange attributes come either from a live Exchange Online query or
                            // from the attributes already stored on the Link, as configured.
                            if (configDetails.isPerformGetObjectForEXOAttributes()) {
                                perfromGetObjectForExchangeAttribute(objectMapWithAllAttrs, id);
                            } else {
                                getExchangeAttributesFromDatabase(objectMapWithAllAttrs, id);
                            }
                        }
                }
                if ("account".equals(_objectType)) {
                    if (isRiskyUserAttributesAddedInAccountSchema()) {
                        populateRiskyUsersDetails(null, (String) objectMapWithAllAttrs.get("objectId"));
                    }
                    objectMapWithAllAttrs = buildUserObject(objectMapWithAllAttrs);
                } else {
                    objectMapWithAllAttrs = buildGroupObject(objectMapWithAllAttrs);
                }
                if (!Util.isEmpty(objectMapWithAllAttrs)) {
                    objectMap = objectMapWithAllAttrs;
                }
            }

            // Both branches leave objectMap null or empty when nothing usable was found.
            if (Util.isEmpty(objectMap)) {
                throw new ObjectNotFoundException();
            }

            // When the schema names no display or identity attribute, displayName and objectId are
            // used instead.
            String displayAttribute = schema.getDisplayAttribute();
            String idAttribute = schema.getIdentityAttribute();
            String displayNameResourceObj = null;
            String nativeId = null;
            if (Util.isNotNullOrEmpty(displayAttribute)) {
                displayNameResourceObj = (String) objectMap.get(displayAttribute);
            } else {
                displayNameResourceObj = (String) objectMap.get("displayName");
            }
            if (Util.isNotNullOrEmpty(idAttribute)) {
                nativeId = (String) objectMap.get(idAttribute);
            } else {
                nativeId = (String) objectMap.get("objectId");
            }
            logger.debug(() -> "Exit getObject");

            ret = new branobex.object.ResourceObject(nativeId, displayNameResourceObj, _objectType, objectMap);
        } catch (ObjectNotFoundException e) {
            logger.error(() -> "ObjectNotFoundException Exception occurred in get object. ", e);
            if (userFound)
                throw new ConnectorException(_objectType + " " + errMsgIfUserFound);
            else
                throw new ObjectNotFoundException();
        } catch (Exception e) {
            logger.error(() -> "Exception occurred in Get Object ", e);
            throw new ConnectorException(e);
        } finally {
            close();
            _objects.clear();
            this.isSharedMailboxAttrPresent = false;
            this.exoAttrList = null;
            riskyUsersMap.clear();
        }
        return ret;
    }

    /**
     * Adds Exchange Online mailbox attributes and shared mailbox membership, both keyed by
     * userPrincipalName, to the object map.
     */
    private void perfromGetObjectForExchangeAttribute(Map<String, Object> objectMapWithAllAttrs, String id) throws Exception {
        exoAttrList = getListOfEXOAttributeFromSchema(true);
        if (!Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent) {
            String userPrincipalName = (String) objectMapWithAllAttrs.get("userPrincipalName");
            Map responseDataMap = null;
            // Exchange Online is queried only when no mailbox data is already held and the
            // operation is not an update; otherwise the data in mailboxAttrData is used.
            if (Util.isEmpty(mailboxAttrData) && !"update".equals(getOperation())) {
                ExchangeOnlineRequestHandler exchangeOnlineRequestHandler = getExchangeOnlineRequestHandler(false);
                responseDataMap = exchangeOnlineRequestHandler.getObject(id);
            }
            Map mailboxAttributes = responseDataMap != null ? (HashMap) responseDataMap.get("mailBoxAttributesMap") : mailboxAttrData;
            if (!Util.isEmpty(mailboxAttributes)) {
                if (mailboxAttributes.containsKey(userPrincipalName)) {
                    objectMapWithAllAttrs.putAll((Map) mailboxAttributes.get(userPrincipalName));
                }
            }
            // Outside updates, membershipData is replaced by the membership returned with this
            // query; during an update the data already held is kept.
            if (!"update".equals(getOperation())) {
                membershipData = (Map) responseDataMap.get("membershipData");
            }
            if (membershipData != null && membershipData.containsKey(userPrincipalName)) {
                objectMapWithAllAttrs.put("sharedMailbox", membershipData.get(userPrincipalName));
            }
        }
    }

    /**
     * Copies the Exchange attributes stored on this application's Link for the given native
     * identity into the object map. Failures are only logged, so getObject still returns the Graph
     * attributes.
     */
    private void getExchangeAttributesFromDatabase(Map<String, Object> objectMapWithAllAttrs, String id) {
        try {
            List attributeNamesList = getListOfEXOAttributeFromSchema(false);
            // sharedMailbox is requested from the stored Link only when the schema asks for it.
            if (isSharedMailboxAttrPresent) {
                if (attributeNamesList != null) {
                    attributeNamesList.add("sharedMailbox");
                } else {
                    attributeNamesList = new ArrayList<>();
                    attributeNamesList.add("sharedMailbox");
                }
            }
            if (attributeNamesList != null && attributeNamesList.size() > 0) {
                Map attributeMap = Collections.EMPTY_MAP;
                Map filterMap = new HashMap();
                filterMap.put("nativeIdentity", id);
                filterMap.put("application", this.getApplication());
                attributeMap = getConnectorServices()
                        .getAttributes(Link.class, filterMap, attributeNamesList);
                if (!Util.isEmpty(attributeMap)) {
                    objectMapWithAllAttrs.putAll(attributeMap);
                }
            }
        } catch (SchemaNotDefinedException e) {
            logger.error(() -> "Schema for object type account not found");
        } catch (Exception ex) {
            // UnsupportedOperationException is logged with its own message only, while other
            // failures get a prefix.
            if (ex instanceof UnsupportedOperationException) {
                logger.info(() -> ex.getMessage());
            } else {
                logger.info(() -> " Exception occurred while fetching Exchange Attributes using ConnectorServices" + ex.getMessage());
            }

        }
        logger.info(() -> "EXO Attributes populated from Database");
    }


}
