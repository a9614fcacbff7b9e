package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private Set<String> _siteCollections;
    private String _accessToken;
    private boolean _isGetObject;
    private boolean _isPartitionRequired;
    private boolean _stopIteration;
    private ApplicationConfigurationDetails configDetails;

    private static ConnectorLogger _log;

    public Set<String> getAllSites() throws ConnectorException {
        _log.debug(() -> {
            String executingMethod = "Get all Sites : spawning Threads";
            return executingMethod;
        });
        int intialRowLimit = 1;
        // Rows are fetched in rounds of getPoolSize() tasks. Each task takes getRowLimit() rows
        // from its own start row, so with 4 threads and a limit of 500 the first round starts at
        // 1, 501, 1001 and 1501, and the next at 2001.
        ExecutorService es = Executors.newFixedThreadPool(configDetails.getPoolSize());
        ConcurrentLinkedQueue<Set<String>> dataMapQueue = new ConcurrentLinkedQueue<>();
        ConcurrentHashMap<String, Future<Set<String>>> runningTasks = new ConcurrentHashMap<>();
        // Submit batches of site queries until _stopIteration is set
        while (true) {
            // The loop ends only when _stopIteration is true at the start of a round. It is
            // cleared here so that a later call runs again.
            if (_stopIteration) {
                _stopIteration = false;
                // Results of every finished round are merged, and exclusions are applied only
                // after the merge. _siteCollections is added to, not replaced.
                for (Set<String> sites : dataMapQueue) {
                    _siteCollections.addAll(sites);
                }
                if (!Util.isEmpty(configDetails.getExcludeSites())) {
                    _siteCollections.removeAll(configDetails.getExcludeSites());
                }
                _log.info(() -> {
                    String executingMethod = "Site Collections retrieved # " + _siteCollections.size();
                    return executingMethod;
                });
                try {
                    es.shutdown();
                } catch (SecurityException ex) {
                    _log.info(() -> {
                        String executingMethod = "Failed to shutdown threadpool " + ex;
                        return executingMethod;
                    });
                }
                return _siteCollections;
            }
            for (int i = 1; i <= configDetails.getPoolSize(); i++) {
                // Keys repeat in each round, so the map holds only the current round's futures.
                runningTasks.put("allSite" + i, es.submit(new AllSiteCollector(intialRowLimit, configDetails.getRowLimit(), configDetails)));
                intialRowLimit = intialRowLimit + configDetails.getRowLimit();
            }
            for (Map.Entry<String, Future<Set<String>>> m : runningTasks.entrySet()) {
                try {
                    // Waits for each task in turn. One failed task aborts the whole listing with a
                    // ConnectorException.
                    dataMapQueue.add(m.getValue().get());
                } catch (Exception e) {
                    _log.error(() -> {
                        String executingMethod = "Exception while Running Threads " + e.getMessage();
                        return executingMethod;
                    });
                    SPOConnectionManager.exceptionBucketing(e);
                    throw new ConnectorException(e);
                }
            }
        }
    }
    /*
     * Used to get users
     */

    public List<Object> getUsers(String siteCollectionUrl, int pageSize, int endRow, String identity, String partitionFilter)
                    throws ConnectorException, IOException {
        String siteUrlForGetUser = siteCollectionUrl;
        _log.debug(() -> {
            String executingMethod = "Get users Method for : " + siteUrlForGetUser + " with page Size " + pageSize;
            return executingMethod;
        });
        String encodedIdentity = identity;
        if (Util.isNotNullOrEmpty(identity)) {
            encodedIdentity = URLEncoder.encode(identity, "UTF-8");
        }
        // Only a URL that contains a space is lower-cased, and its spaces become %20.
        if (siteCollectionUrl.contains(" ")) {
            siteCollectionUrl = siteCollectionUrl.toLowerCase().replaceAll(" ", "%20");
        }
        List<Object> siteUsers = new ArrayList<>();
        URL url = null;
        /* PrincipalType 1 = user, 4 = security group */
        String principalUserType = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))";
        HttpURLConnection _urlConnection = null;
        List<String> listOfSupportedSymbols = Arrays.asList("'", "-", "_");

        try {
            if (configDetails.isSkipDomainGroups()) {
                principalUserType = "&$filter=PrincipalType+eq+1";
            }
            if (_isGetObject) {
                // Single-user lookup by login name through the @v alias. It uses the URL without
                // getURLEncoded.
                url = new URL((siteCollectionUrl) + String.format("/_api/web/siteusers(@v)?@v='%s'&$expand=Groups", encodedIdentity));
            } else {
                if (_isPartitionRequired && Util.isNotNullOrEmpty(partitionFilter)) {
                    String searchQueryMembers = null;
                    switch (partitionFilter) {
                    case "'":
                        // An apostrophe is doubled because OData escapes a quote inside a string
                        // literal that way.
                        searchQueryMembers = URLEncoder
                                        .encode("i:0#.f|membership|" + partitionFilter + partitionFilter, "UTF-8");
                        searchQueryMembers = String.format("+and+(startswith(LoginName,'%s'))", searchQueryMembers);
                        principalUserType = principalUserType + searchQueryMembers;
                        break;
                    default:
                        searchQueryMembers = URLEncoder.encode("i:0#.f|membership|" + partitionFilter, "UTF-8");
                        searchQueryMembers = String.format("+and+(startswith(LoginName,'%s'))", searchQueryMembers);
                        String searchQueryGuests = "";
                        // Also matches the lower-cased prefix, so "A" adds startswith
                        // 'i:0#.f|membership|a'. The listed symbols get no second clause.
                        if (Util.isNotNullOrEmpty(partitionFilter.toLowerCase()) && !listOfSupportedSymbols.contains(partitionFilter)) {
                            searchQueryGuests = URLEncoder.encode("i:0#.f|membership|" + partitionFilter.toLowerCase(), "UTF-8");
                            searchQueryGuests = String.format("+or+(startswith(LoginName,'%s'))", searchQueryGuests);
                        }
                        principalUserType = principalUserType + searchQueryMembers + searchQueryGuests;
                        break;
                    }
                }
                // Paging uses $skip=endRow and $top=pageSize. Ordering by LoginName keeps the
                // pages stable between calls.
                url = new URL(getURLEncoded(siteCollectionUrl) + String.format(
                                "/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc",
                                principalUserType, pageSize, endRow));
            }
            _urlConnection = (HttpURLConnection) url.openConnection();

            int processGETRequest = SPOConnectionManager.processGETRequest(url, _urlConnection, _accessToken);
            switch (processGETRequest) {
            case HttpURLConnection.HTTP_OK:
                String jsonResponse;
                try (BufferedReader buffer = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream()))) {
                    jsonResponse = buffer.lines().collect(Collectors.joining("\n"));
                }
                if (Util.isNotNullOrEmpty(jsonResponse)) {
                    Map<String, Object> _jsonObject = (Map<String, Object>) JsonUtil.parseJson(jsonResponse);
                    if (_isGetObject) {
                        siteUsers.add(_jsonObject);
                    } else {
                        // The list is replaced by the "value" array, which is null when the
                        // response lacks it.
                        siteUsers = (List<Object>) _jsonObject.get("value");
                    }
                }
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // On 401 the token is renewed and the same request is retried by recursion, once
                // for each 401. URLs containing "-my" are not retried and give an empty list.
                if (!url.toString().contains("-my")) {
                    initialise();
                    generateAccessToken();
                    siteUsers = getUsers(siteCollectionUrl, pageSize, endRow, identity, partitionFilter);
                }
                break;
            // Any other status returns an empty list without an error.
            default:
            }

        } catch (Exception ex) {
            _log.error(() -> {
                String executingMethod = "Exception While fetching Users  : " + ex.getMessage();
                return executingMethod;
            });
            throw SPOConnectionManager.exceptionBucketing(ex);
        } finally {
            if (_urlConnection != null) {
                _urlConnection.disconnect();
            }
        }
        return siteUsers;
    }
    /*
     * Used to populate user map
     */

    public Map populateUserMap(Object user, String url) throws SchemaNotDefinedException {
        _log.debug(() -> {
            String executingMethod = "Populating User Map ";
            return executingMethod;
        });
        Map userMap = new HashMap();
        boolean isExcluded = false;
        // Matching is by substring against LoginName or Title. An excluded user yields an empty
        // map.
        for (String item : configDetails.getUserExclusionList()) {
            String name = ((String) ((Map) user).get("LoginName"));
            String title = ((String) ((Map) user).get("Title"));
            if (name.contains(item) || title.contains(item)) {
                isExcluded = true;
                break;
            }
        }
        if (!isExcluded) {
            Map userperMap = new HashMap();
            userperMap = (Map) user;
            Iterator<Object> keys = userperMap.keySet().iterator();
            while (keys.hasNext()) {
                Object key = keys.next();

                if ("Groups".equalsIgnoreCase(key.toString())) {

                    List<Object> groups = (List<Object>) userperMap.get(key);
                    List<String> groupInfo = new ArrayList<>();
                    // "Groups" is set inside the loop, so a user with no groups gets no "Groups"
                    // key at all.
                    groups.forEach(group -> {
                        Map groupMap = (Map) group;
                        groupInfo.add((String) groupMap.get("odata.id"));
                        userMap.put("Groups", groupInfo);
                    });

                } else if ("Title".equalsIgnoreCase(key.toString())) {
                    String title = (String) userperMap.get("Title");
                    // Splits on single spaces: "Ada King Lovelace" gives FirstName "Ada" and
                    // LastName "King". An empty title still gives FirstName "".
                    String[] array = title.split(" ");
                    if (array.length >= 1) {
                        userMap.put("FirstName", array[0]);
                    }
                    if (array.length >= 2) {
                        userMap.put("LastName", array[1]);
                    }

                    userMap.put("Name", title);
                } else if ("Id".equalsIgnoreCase(key.toString())) {
                    // The key is stored as "ID".
                    userMap.put(key.toString().toUpperCase(), userperMap.get("Id"));
                } else {
                    userMap.put(key, userperMap.get(key));
                }
            }
            // PrincipalType 4 is a security (domain) group
            if ((!configDetails.isSkipDomainGroups()) && (4 == ((Integer) userMap.get("PrincipalType")))) {
                userMap.put("IsDomainGroup", true);
            }
            // Each attribute is a one-element list holding the current site. These entries are
            // left out when the user was excluded or no URL was given.
            if (!Util.isEmpty(userMap) && Util.isNotNullOrEmpty(url)) {
                Set<String> siteCollections = new HashSet<>();
                siteCollections.add(url);
                List<String> sitecoll = new ArrayList<>();
                sitecoll.addAll(siteCollections);
                userMap.put("SiteCollections", sitecoll);

                if (userperMap.containsKey("IsSiteAdmin") && ((Boolean) userperMap.get("IsSiteAdmin"))) {
                    Set<String> adminSiteCollection = new HashSet<>();
                    adminSiteCollection.add(url);
                    List<String> adminSitecoll = new ArrayList<>();
                    adminSitecoll.addAll(adminSiteCollection);
                    userMap.put("AdminOfSites", adminSitecoll);
                }
            }
        }
        return userMap;
    }

}
