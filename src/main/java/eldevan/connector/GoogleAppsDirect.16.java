package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.statisticscollector.StatisticsCollector;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import org.xml.sax.SAXException;

public class GoogleAppsDirect extends AbstractConnector {

    private String _domainName;
    private String _customerID;
    private String _nextPageToken;

    private boolean _isContinueOnError;
    private boolean _grpAgg;
    private Map _jsonObject;

    private static ConnectorLogger _logger;

    Filter _filter;
    boolean _stop;
    boolean _loadMembershipOnly;
    boolean _getMembers;

    private Map<String, Map<String, Object>> _objects;

    /*
     * Fetches one page of users, groups or roles and processes the returned
     * objects. Sets _stop when no further page is available.
     */
    private void getMap() throws IOException, SAXException, ParserConfigurationException, ConnectorException {
        // Both page timers are stopped at the end of getMap.
        statisticsCollector.start(StatisticsCollector.TimerCategory.PAGE_TIMER);
        statisticsCollector.start(StatisticsCollector.TimerCategory.PAGE_NETWORK_TIMER);
        StringBuffer url = new StringBuffer(150);

        if ("account".equals(objectType)) {

            url.append("https://www.googleapis.com/admin/directory/v1/users/");
            // Each OBJECT_NETWORK_TIMER started here is stopped once the matching list is read
            // from the response.
            statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        } else if ("Role".equalsIgnoreCase(objectType)) {

            url.append("https://www.googleapis.com/admin/directory/v1/customer/");
        } else {

            url.append("https://www.googleapis.com/admin/directory/v1/groups/");
            statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);

        }

        // Roles are always read under the customer id. Other types use the domain if one is set,
        // else the customer id.
        if ("Role".equalsIgnoreCase(objectType)) {
            url.append(_customerID);
            // The trailing "?" lets the "&maxResults" appended below start the query string.
            url.append("/roles?");
            statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        } else if (Util.isNotNullOrEmpty((_domainName))) {
            url.append("?domain=" + _domainName);
        } else if (Util.isNotNullOrEmpty(_customerID)) {
            url.append("?customer=" + _customerID);
        }

        int pageSize = getPageSize(objectType);
        /*
         * append maxResults
         */
        url.append("&maxResults=" + pageSize);
        // The first request carries no page token; later ones pass back the token from the
        // previous response.
        if (Util.isNotNullOrEmpty(_nextPageToken)) {
            url.append("&pageToken=" + _nextPageToken);
        }

        /*
         * users are requested with projection = <code>full</code>
         */
        if (objectType.equals("account")) {
            url.append("&projection=full");
        }
        if (objectType.equals("account") && _filter != null) {

            _logger.debug(() ->{
                return "_filter != null";
            });
            List filterList = _filter.getFilters();
            Filter filter = (Filter) filterList.get(0);
            url.append("&query=" + filter.getProperty() + ":" + filter.getValue());
        }

        /* fetch root node... */
        if (_jsonObject != null) {
            // Cleared so that a key missing from this response, such as nextPageToken, is not read
            // from the previous page. Otherwise a stale token would keep paging forever.
            _jsonObject.clear();
        }
        processReadRequest(url.toString(), false);

        List objectList = null;
        /*
         * copy the root object, since _jsonObject is cleared before each request
         */
        Map objectMap = new HashMap(_jsonObject);
        /*
         * whenever server returns an empty nextPageToken == "", we can stop further
         * iteration since it indicates that there are no more pages of data
         */
        _nextPageToken = (String) objectMap.get("nextPageToken");
        if ("account".equals(objectType)) {
            objectList = (List) objectMap.get("users");
            statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        }
        else if ("group".equalsIgnoreCase(objectType)) {
            objectList = (List) objectMap.get("groups");
            statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        }
        else if ("Role".equalsIgnoreCase(objectType)) {
            objectList = (List) objectMap.get("items");
            statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        }

        if ("account".equals(objectType) && objectList != null) {
            _logger.debug(() -> {
                return "Processing the users data";
            });
            // Reset for every user, so one failed user does not drop the users after it.
            boolean objectPresent = true;
            for (Iterator i = objectList.iterator(); i.hasNext();) {
                objectPresent = true;
                objectMap = (Map) i.next();
                // Used only in log messages.
                String email = (String) objectMap.get("primaryEmail");
                /*
                 * Etag attribute removed.
                 */
                objectMap.remove("etag");

                String nativeID = (String) objectMap.get("id");
                try {
                    LoggerUtil.setNativeIdentity(nativeID);
                    objectMap = prepareObjectMap(objectMap, true);
                } catch (ConnectorException e) {
                    // With continue-on-error off, the exception escapes getMap. The rest of the
                    // page is not stored, the timers stay running, and neither the page stats nor
                    // _stop are updated.
                    if (!_isContinueOnError) {
                        _logger.error(() -> {
                            return "Aggregation failed for nativeID: " + nativeID + ",email:" + email + " with exception : " + e.getMessage();
                        });
                        throw e;
                    }

                    // A user that fails to prepare is left out of _objects; the remaining users of
                    // the page are still processed.
                    objectPresent = false;
                    _logger.warn(() -> {
                        return "Failed to aggregate user: " + email + " " + e.getMessage() + ". Skipping the corrupted object";
                    });
                }
                if (objectPresent) {
                    // Keyed by the id, so a repeated id replaces the earlier entry.
                    _objects.put(nativeID, objectMap);
                }
            }
        }
        else if ("group".equalsIgnoreCase(objectType) && objectList != null) {
            _logger.debug(() -> {
                return "load group/membership details";
            });
            // In membership-only mode _grpAgg stays false and _getMembers keeps its earlier value.
            if (!_loadMembershipOnly) {
                _grpAgg = true;
                _getMembers = isGetMemberRequired();
            }
            loadMembershipDetails(objectList.iterator());
            // Cleared after each page, so _grpAgg is true only while loadMembershipDetails runs
            // for a full group aggregation.
            _grpAgg = false; /* re-set to false */
        } else if ("Role".equalsIgnoreCase(objectType) && objectList != null) {
            _logger.info(() -> {
                return "Aggregating : Role";
            });
            aggregateRoles(objectList);
            statisticsCollector.pushObjectCountStats("role", objectList != null ? objectList.size() : 0);
        }
        else {
            _logger.debug(() -> {
                return "objectList is null";
            });
        }

        // Checked only after the page is processed, so the last page is still stored. A null token
        // (key absent) stops paging the same as an empty one.
        if (Util.isNullOrEmpty(_nextPageToken)) {
            _logger.debug(() -> {
                return "Empty _nextPageToken found. Setting _stop=true";
            });
            _stop = true;
        }

        statisticsCollector.stop(StatisticsCollector.TimerCategory.PAGE_NETWORK_TIMER);
        statisticsCollector.stop(StatisticsCollector.TimerCategory.PAGE_TIMER);
        // A page with no object list is recorded with a count of 0.
        statisticsCollector.pushPageStats(objectType, objectList != null ? objectList.size() : 0);

    }

    /**
     * Replaces each known nested json array of the map, and each array under the
     * given keys, with a list holding every element as a json string.
     *
     * @param map  the object map to convert in place
     * @param keys further keys whose arrays are converted the same way
     */
    @SuppressWarnings("unchecked")
    void jsonArrayToList(Map<String, Object> map, Set<String> keys) {
        // Every value is read before any key is replaced. A present value must be a List; any
        // other type throws ClassCastException.
        Object obj = map.get("relations");
        Object npObj = map.get("phones");
        Object ognsObj = map.get("organizations");
        Object emailsObj = map.get("emails");
        Object imsObj = map.get("ims");
        Object addrObj = map.get("addresses");
        Object externalIdObj = map.get("externalIds");
        // An absent or null value leaves the map unchanged for that key.
        if (obj != null) {
            map.remove("relations");
            List relnsList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList relationsArray:" + obj;
            });
            // Each element is turned into one JSON string. For example, a phone
            // {"value":"555","type":"work"} becomes one string holding that JSON text. An empty
            // array gives an empty list.
            for (Object relObj : (List) obj) {
                relnsList.add(JsonUtil.toJson(relObj));
            }
            map.put("relations", relnsList);
        }
        if (npObj != null) {
            map.remove("phones");
            List pnList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList phonesArray:" + npObj;
            });
            for (Object pnObj : (List) npObj) {
                pnList.add(JsonUtil.toJson(pnObj));
            }
            map.put("phones", pnList);
        }

        if (ognsObj != null) {
            map.remove("organizations");
            List orList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList organizationsArray:" + ognsObj;
            });
            for (Object orObj : (List) ognsObj) {
                orList.add(JsonUtil.toJson(orObj));
            }
            map.put("organizations", orList);
        }
        if (emailsObj != null) {
            map.remove("emails");
            List emList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList emailsArray:" + emailsObj;
            });
            for (Object emObj : (List) emailsObj) {
                emList.add(JsonUtil.toJson(emObj));
            }
            map.put("emails", emList);
        }
        if (imsObj != null) {
            map.remove("ims");
            List imList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList imsArray:" + imsObj;
            });
            for (Object imObj : (List) imsObj) {
                imList.add(JsonUtil.toJson(imObj));
            }
            map.put("ims", imList);
        }
        if (addrObj != null) {
            map.remove("addresses");
            List addList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList addrArray:" + addrObj;
            });
            for (Object addObj : (List) addrObj) {
                addList.add(JsonUtil.toJson(addObj));
            }
            map.put("addresses", addList);
        }
        if (externalIdObj != null) {
            map.remove("externalIds");
            List externalIdList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList externalIdsArray:" + externalIdObj;
            });
            for (Object extObj : (List) externalIdObj) {
                externalIdList.add(JsonUtil.toJson(extObj));
            }
            map.put("externalIds", externalIdList);
        }
        /*
         * arrays under the given keys are converted the same way
         */
        if (!Util.isEmpty(keys)) {
            // Extra keys are converted after the fixed ones, using the same rule: they are skipped
            // when absent or null, and each element becomes a JSON string.
            for (Object key : keys) {
                Object jsonArrayObj = map.get(key);
                if (jsonArrayObj != null) {
                    map.remove(key);
                    List listObj = new ArrayList();
                    _logger.debug(() -> {
                        return "jsonArrayToList key :" + key + " Value: " + jsonArrayObj;
                    });
                    for (Object jsonObj : (List) jsonArrayObj) {
                        listObj.add(JsonUtil.toJson(jsonObj));
                    }
                    map.put((String) key, listObj);
                }

            }
        }
    }
}
