package branobex.connector;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ResourceObject;
import branobex.tools.Util;

/**
 * AzureADConnector Class provides connector implementation for IQService for Azure AD system using AAD Graph API
 * and MS Graph API
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector
{

    private static ConnectorLogger logger;

    private String _objectType;
    private Map _jsonObject;
    private ConfigurationDetails configDetails;

    /**
     * Inner (non-static) iterator that reads configDetails and _jsonObject from the enclosing
     * connector. Its own _objectType hides the outer field of the same name.
     */
    public class DeltaSyncIterator extends AbstractObjectIterator<ResourceObject> {

        boolean _cookieUpdated;
        String _objectType;
        String _cookie;
        String _nextLink;
        Set _changedObjectID;
        Set _deletedObjectID;

        /**
         * This method collects delta changes using  graph API from host system using delta Link or cookie.
         *
         * @param deltaLink
         * @throws ConnectorException
         * @throws IOException
         */
        private void collectDeltaDataUsingAzureADGraphAPI(String deltaLink) throws ConnectorException, IOException {
            // Prepare url necessary for delta aggregation request including api version and call processReadRequest() to get response.
            StringBuilder urlBuilder = new StringBuilder();

            // Without "deltaLink=" the argument is only a cookie, so it goes into the
            // "<deltaLink>" slot of the configured endpoint. A full delta link is used as is, with
            // the configured api-version added.
            if (!deltaLink.contains("deltaLink=")) {
                RequestDetails req = null;
                if ("account".equals(_objectType)) {
                    req = getRequestDetails("accountDelta", null);
                } else {
                    req = getRequestDetails("groupDelta", null);
                }
                urlBuilder.append(req.getEndpoint().replace("<deltaLink>", deltaLink));
            } else {
                urlBuilder.append(deltaLink);
                urlBuilder.append("&api-version=" + configDetails.getApiVersion());
            }
            logger.info(() -> "URL for delta sync query" + urlBuilder.toString());

            // Cleared before the request so no keys from the previous page survive.
            if (_jsonObject != null) {
                _jsonObject.clear();
            }
            processReadRequest(urlBuilder.toString());

            // The copy needs _jsonObject to be non-null after the request; new HashMap(null)
            // throws NullPointerException.
            Map objectMap = new HashMap(_jsonObject);
            // A next link takes precedence over a delta link. While more pages remain, the cookie
            // is left unchanged.
            if ((objectMap.containsKey("aad.nextLink")) && objectMap.get("aad.nextLink") != null) {
                _nextLink = objectMap.get("aad.nextLink").toString();
                logger.info(() -> {
                    return "NextLink Found : " + _nextLink;
                });

            } else  if ((objectMap.containsKey("aad.deltaLink")) && objectMap.get("aad.deltaLink") != null) {
                // No next link means the last page has been read, so no further page is pending.
                _nextLink = null;
                String deltaCookieLink = objectMap.get("aad.deltaLink").toString();
                logger.info(() -> {
                    return "deltaLink Found : " + deltaCookieLink;
                });
                if (Util.isNotNullOrEmpty(deltaCookieLink)) {
                    _cookieUpdated = true;
                    // The cookie keeps only the text after "deltaLink=". For example,
                    // "...?deltaLink=abc123" gives "abc123".
                    _cookie = deltaCookieLink.substring(deltaCookieLink.indexOf("deltaLink=") + "deltaLink=".length());
                }
            }
            List<Map<String, String>> objectList = null;
            objectList = (List<Map<String, String>>)objectMap.get("value");
            if (!Util.isEmpty(objectList)) {
                for (Map map : objectList) {
                    // Every entry must carry objectType and objectId; calling toString on a
                    // missing key throws NullPointerException.
                    String interceptionDataType = map.get("objectType").toString();
                    String objectId = map.get("objectId").toString();

                    switch (interceptionDataType) {

                        case "Group" :
                            // Group entries are recorded only while groups are iterated. User and
                            // link entries are recorded for either object type.
                            if ("group".equalsIgnoreCase(_objectType)) {
                                // An entry counts as deleted when either the hard or the soft
                                // delete flag is true. The flags must be Boolean values for the
                                // cast to work.
                                if (((map.get("aad.isDeleted") != null) && (Boolean) (map.get("aad.isDeleted")))
                                        || ((map.get("aad.isSoftDeleted") != null) && (Boolean) (map.get("aad.isSoftDeleted")))) {

                                    if (Util.isEmpty(_deletedObjectID)) {
                                        _deletedObjectID = new HashSet();
                                    }
                                    String logMsg = "deleted group objectID : " + objectId;
                                    logger.debug(() -> {
                                        return logMsg;
                                    });
                                    // Deleted IDs carry a "DEL:" prefix so they sit in their own
                                    // set under a different key from changed IDs.
                                    _deletedObjectID.add("DEL:" + objectId);
                                } else {
                                    final String logMsg = "Created/modified group objectID : " + objectId;
                                        logger.debug(() -> {
                                            return logMsg;
                                        });
                                    // _changedObjectID is not created in this method and must
                                    // already exist.
                                    _changedObjectID.add(objectId);
                                }
                            }
                            break;

                        case "User" :
                            if (((map.get("aad.isDeleted") != null) && (Boolean) (map.get("aad.isDeleted")))
                                    || ((map.get("aad.isSoftDeleted") != null) && (Boolean) (map.get("aad.isSoftDeleted")))) {
                                if (_deletedObjectID == null) {
                                    _deletedObjectID = new HashSet();
                                }
                                String logMsg = "deleted user objectID : " + objectId;
                                    logger.debug(() -> {
                                        return logMsg;
                                    });
                                _deletedObjectID.add("DEL:" + objectId);
                            } else {
                                String logMsg = "Created/modified user objectID : " + objectId;
                                    logger.debug(() -> {
                                        return logMsg;
                                    });
                                // Only deletions seen earlier in this or a previous page stop a
                                // user from being recorded as changed. A later deletion does not
                                // remove an earlier change.
                                if (!_deletedObjectID.contains("DEL:" + objectId)) {
                                    _changedObjectID.add(objectId);
                                }
                            }
                            break;

                        case "DirectoryLinkChange" :
                            // A link change records the target object, not the link entry's own
                            // objectId.
                            objectId = map.get("targetObjectId").toString();
                            if (!_deletedObjectID.contains("DEL:" + objectId)) {
                                _changedObjectID.add(objectId);
                            }
                            String logMsg = "Link change for user objectID : " + objectId;
                                logger.debug(() -> {
                                    return logMsg;
                                });
                            break;

                        default:
                            logger.info(() -> {
                                return "Ignoring Change in unknown object type" + interceptionDataType;
                            });
                    }
                }
            }
        }

        /**
         * Method to collect delta changes for an group or user from AzureAD system
         * @param deltaLink
         * @throws ConnectorException
         */
        private void invokeDeltaQuery(String deltaLink) throws ConnectorException {
            try {
                // init() runs before every query, including each followed page.
                init();
                // If a failure occurs processing the next link and continueOnError is not set,
                // the next link is cleared to finish the delta aggregation.
                if (configDetails.getUseMSGraphAPI()) {
                    collectDeltaDataUsingMSGraph(deltaLink);
                } else {
                    collectDeltaDataUsingAzureADGraphAPI(deltaLink);
                }
            } catch(ConnectorException | IOException e) {
                // A version mismatch is rethrown whatever continueOnError says, because the stored
                // delta link only becomes valid again after a full aggregation.
                if (e.getMessage().contains("API version mismatch")) {
                    throw new ConnectorException(
                            e.getMessage() + ". To synchronize the delta link with current API Version, "
                                    + " full aggregation must be executed before running delta aggregation");
                }
                // Without continueOnError, clearing _nextLink stops paging and the error is
                // rethrown. With it, the error is only logged and _nextLink keeps its earlier
                // value.
                if (!configDetails.isContinueOnError()) {
                    _nextLink = null;
                    logger.error(() -> {
                        return "Failed to follow next link, stopping delta agg";
                    }, e);
                    throw new ConnectorException("Error occurred in delta aggregation" + e);
                }
                logger.error(() -> {
                    return "Error occurred in delta aggregation" + e;
                });
                logger.error(() -> {
                    return "continueOnError  is set to true , continuing with next link ";
                });

            } catch(Exception e) {
                String message = getExceptionMessage(e);
                logger.error(() -> {
                    return "Exception occurred.  " + message;
                } , e);
                throw new ConnectorException("Delta query failed with exception.  Error message - " + message);
            } finally {
                // These counts are logged even after a failure. They cover all pages so far, since
                // the sets are never cleared here.
                if (!Util.isEmpty(_changedObjectID)) {
                        logger.info(() -> {
                            return "Total change count :" + _changedObjectID.size();
                        });
                }

                if (!Util.isEmpty(_deletedObjectID)) {
                        logger.info(() -> {
                            return "Total deleted count :" + _deletedObjectID.size();
                        });
                }

            }
        }

    }
}
