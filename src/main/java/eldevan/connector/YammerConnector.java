/*
 * Reads accounts and groups from a paged REST JSON API at YAMMER_BASE_URL, sending the config
 * "token" as a bearer token and waiting "setDelay" seconds (default 1) before each list request. A
 * run begins with iterate, which resets the paging fields and loads the first page through
 * getObjectsMap. The returned PagingIterator drains that page and then calls IterateNextPage,
 * which loads the next page into the same shared `it` field until a page shorter than 50 entries
 * ends the list. On its first account page a run builds a user-to-group map once, by walking every
 * group and every member page, and fillAccountMap attaches those group ids to each account. read
 * fetches a single account or group by id, and fillAccountMap and fillGroupMap turn parsed JSON
 * into attribute maps for both paths.
 */
package eldevan.connector;

import connector.common.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Paging position, counts, the user-to-group map and the current page iterator are all instance
 * fields, so one instance serves one iteration at a time, and each call to iterate restarts that
 * shared state.
 */
@Deprecated
public class YammerConnector extends AbstractConnector {

    // Access token
    private String m_sAccessToken;
    /**
     * Page size the API is assumed to use: a page with fewer entries is taken as the last one. For
     * example, 120 users arrive as pages of 50, 50 and 20, and the page of 20 ends the list.
     */
    private final int m_nENTRIES_PER_PAGE = 50;
    /**
     * Set false by getObjectsMap once a short account page arrives, and set back to true by
     * initMemberVariables and iterate.
     */
    private boolean m_bMoreUsers; // whether users left unfetched
    /**
     * Set false by getObjectsMap once a short group page arrives, and set back to true by
     * initMemberVariables and iterate.
     */
    private boolean m_bMoreGroups; // whether groups left unfetched
    /**
     * 1-based number of the next account page to request. It is incremented after each parsed page
     * and reset to 1 when a run ends or starts.
     */
    private int m_nUserPage; // Current page to fetch _accountsMap
    /**
     * 1-based number of the next group page to request, following the same rules as m_nUserPage.
     */
    private int m_nGroupPage; // Current page to fetch _groupsMap
    /**
     * Running totals of entries seen in the current run. They are only written to the debug log.
     */
    private int m_nCountUser; // number of users retrieved
    private int m_nCountGroup; // number of groups retrieved
    /**
     * Keyed by the user's "name" value, where each key holds the collection of ids of the groups
     * that user is a member of. It is built by createUserGroupMap.
     */
    private MultiMap m_userGroupMap; // user, group mapping
    /**
     * True once the user-to-group map has been built in the current account run, so later pages
     * reuse it instead of walking every group again.
     */
    private boolean m_bIsConnectionsFetch; // user group mapping fetched ?
    private static Log log = LogFactory.getLog(YammerConnector.class);
    /**
     * Iterator over the page currently being handed out. PagingIterator reads it, and
     * IterateNextPage replaces it with the next page.
     */
    private Iterator<Map<String, Object>> it;
    /**
     * Set by a constructor when debug logging is on, and checked before every enter/exit trace and
     * most debug messages.
     */
    public boolean bLogEnabled;

    //Account Attributes
    public static final String ATTR_NAME = "UserName";
    public static final String ATTR_GROUPS = "Groups";
    public static final String ATTR_NETDOMAIN = "NetworkDomain";
    public static final String ATTR_LOCATION = "Location";
    public static final String ATTR_JOBTITLE = "JobTitle";
    public static final String ATTR_NETID = "NetworkID";
    public static final String ATTR_URL = "UserURL";
    public static final String ATTR_EMAIL = "Email";
    public static final String ATTR_EMAILTYPE = "EmailType";
    public static final String ATTR_ADMIN = "Admin";
    public static final String ATTR_ID = "UserID";
    public static final String ATTR_TYPE = "UserType";
    public static final String ATTR_FULLNAME = "FullName";
    public static final String ATTR_SUMMARY = "Summary";
    public static final String ATTR_NETNAME = "NetworkName";
    public static final String ATTR_WEBURL = "UserWebURL";
    public static final String ATTR_DEPARTMENT = "Department";

    //Group Attributes
    public static final String GROUP_ATTR_NAME = "GroupName";
    public static final String GROUP_ATTR_URL = "GroupURL";
    public static final String GROUP_ATTR_ID = "GroupID";
    public static final String GROUP_ATTR_TYPE = "GroupType";
    public static final String GROUP_ATTR_FULLNAME = "GroupFullName";
    public static final String GROUP_ATTR_WEBURL = "GroupWebURL";
    public static final String GROUP_ATTR_DESCRIPTION = "GroupDescription";
    public static final String GROUP_ATTR_PRIVACY = "GroupPrivacy";
    public static final String GROUP_ATTR_STATE = "GroupState";
    public static final String GROUP_MEMBERS = "GroupMembers";

    /**
     * Every request URL is this base with a path and query appended.
     */
    public final static String YAMMER_BASE_URL = "https://www.yammer.com/api/v1";

    // Map of all previously fetched _accountsMap
    private Map<String, Map<String, Object>> _accountsMap = new HashMap<String, Map<String, Object>>();
    // Map of all previously fetched _groupsMap
    private Map<String, Map<String, Object>> _groupsMap = new HashMap<String, Map<String, Object>>();

    /**
     * With no config passed, only the logging flag and the paging fields are set here.
     * initMemberVariables runs after bLogEnabled is set, so its own trace already follows that
     * flag.
     */
    public YammerConnector() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("inside non parameterised constructor of yammer");
            bLogEnabled = true;
        }
        this.initMemberVariables();
    }

    /**
     * Inside this constructor `log` names the parameter, which shadows the static logger.
     * bLogEnabled therefore follows the passed logger's debug level, while later messages still go
     * to the static logger.
     */
    public YammerConnector(ConnectorConfig config, eldevan.Log log) {
        super(config, log);
        if (log.isDebugEnabled()) {
            log.debug("Inside parameterised constructor of Yammer");
            bLogEnabled = true;
        }
        this.initMemberVariables();
    }

    /**
     * Uses the proxy ConnectorProxy picks for this URL, or a direct connection when that lookup
     * returns null. Opening the connection sends nothing; the request goes out when a caller first
     * asks for the response code or a stream.
     */
    private HttpURLConnection establishConnection(URL url) {

        HttpURLConnection urlConn = null;
        try {

            ConnectorProxy connProxy = new ConnectorProxy();
            Proxy proxy = connProxy.getProxy(url);
            if (proxy != null) {
                if (log.isDebugEnabled())
                    log.debug("Proxy is set : " + proxy);
                urlConn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                if (log.isDebugEnabled())
                    log.debug("No proxy is set");
                urlConn = (HttpURLConnection) url.openConnection();

            }
        } catch (Exception e) {
            // The error is logged only when debug is enabled. Either way the failure surfaces as a
            // ConnectorException that carries only the message of the original exception.
            if (log.isDebugEnabled())
                log.error("Failed to get server response .Error:" + e.getMessage(), e);
            throw new ConnectorException(e.getMessage());
        }
        return urlConn;
    }

    /**
     * Checks the token by requesting the first page of groups. Only a 401 reply counts as a
     * rejected token, and the reply body is never read.
     */
    public void testConnection()
            throws ConnectorException {
        if (bLogEnabled)
            enterFucn("testConnection");
        int page = 1;
        String sTestUrlStr = null;
        URL url = null;
        HttpURLConnection urlConn = null;
        // The token is read from config on each call, here and in every other request method,
        // because setUrlRequestProperty takes it from this field.
        m_sAccessToken = (String) config.getString("token");
        try {
            if (bLogEnabled)
                log.debug("About to verify the Access Token...");
            // Builds YAMMER_BASE_URL + "/groups.json?page=1".
            sTestUrlStr = new StringBuilder(
                    YAMMER_BASE_URL).append(
                    "/groups.json?page=").append(
                    page).toString();
            url = new URL(sTestUrlStr);
            urlConn = establishConnection(url);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);

            // set Access token in the header
            setUrlRequestProperty(urlConn);
            // if invalid token, 401 error will be sent by yammer
            if (urlConn.getResponseCode() == 401)
                throw new Exception("Invalid " +
                        "Access Token");
            if (bLogEnabled)
                log.debug("The Access Token is valid");
        } catch (Exception e) {
            if (bLogEnabled)
                log.error("Error for TestConnection", e);
            // The exception's toString is used, so the message includes the exception's class as
            // well as its text.
            throw new ConnectorException("Test Connection failed with message : " + e);
        }

        if (bLogEnabled)
            exitFucn("testConnection");
    }

    /*
     * Sets url request properties on connection object
     */
    private void setUrlRequestProperty(HttpURLConnection urlConn) {
        HashMap<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("Authorization",
                "Bearer " + m_sAccessToken);
        requestProperties.put("Content-Type", "application/json");
        if ((requestProperties != null) && (!requestProperties.isEmpty())) {
            for (String key : requestProperties.keySet()) {
                urlConn.setRequestProperty(key, requestProperties.get(key).toString());
            }
        }
    }

    /**
     * Puts the paging state back to the start of a run: page 1, zero counts, both more-pages flags
     * true, no user-to-group map and no current iterator. Both constructors call it.
     */
    public void initMemberVariables() {
        if (bLogEnabled)
            enterFucn("initMemberVariables");
        it = null;
        m_bMoreUsers = true;
        m_bMoreGroups = true;
        m_nUserPage = 1;
        m_nGroupPage = 1;
        m_nCountUser = 0;
        m_nCountGroup = 0;
        m_userGroupMap = null;
        m_bIsConnectionsFetch = false;
        if (bLogEnabled)
            exitFucn("initMemberVariables");
    }

    @Override
    public void close() {
        // A null or empty user-to-group map is left untouched here.
        if ((m_userGroupMap != null) && !(m_userGroupMap.isEmpty())) {
            m_userGroupMap.clear();
            m_userGroupMap = null;
        }
        if ((_accountsMap != null) && (_accountsMap.isEmpty())) {
            _accountsMap.clear();
            _accountsMap = null;
        }
        if ((_groupsMap != null) && (_groupsMap.isEmpty())) {
            _groupsMap.clear();
            _groupsMap = null;
        }
    }

    /**
     * Writes at debug level without checking; callers guard each call with bLogEnabled.
     */
    public void enterFucn(String functionName) {
        log.debug("Entering function " + functionName + "  ...............");
    }

    /**
     * Counterpart of enterFucn, and likewise guarded by its callers.
     */
    public void exitFucn(String functionName) {
        log.debug("Exitting function " + functionName + "  ...............");
    }

    /*
     * Called by the pagers on a reply other than 200. Any such reply, a server error or not, fails
     * the list being paged, as the other reads do, rather than ending it as if complete.
     */
    public boolean IsServerError(HttpURLConnection urlConn) throws ConnectorException {
        if (bLogEnabled)
            enterFucn("IsServerError");
        // Never changed after this line, so the method returns true whenever it returns normally.
        // Any code other than 200 has already thrown by then.
        boolean bServerError = true;
        try {
            // Checks server error
            int connectionCode = urlConn.getResponseCode();
            if (bLogEnabled)
                log.debug("Response Message :" + urlConn.getResponseMessage());

            // Codes 500 through 505 only get an extra log line here. They then fail the check
            // below like any other non-200 code.
            if ((connectionCode == 500) || (connectionCode == 501) || (connectionCode == 502) || (connectionCode == 503) ||
                    (connectionCode == 504) || (connectionCode == 505)) {
                if (bLogEnabled)
                    log.debug("Server error " + urlConn.getResponseMessage());
            }
            if (connectionCode != 200)
                throw new ConnectorException("url connection error " + connectionCode + " " + urlConn.getResponseMessage());
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception in function IsServerError() ", e);
            // This also catches the ConnectorException thrown just above and rewraps it with the
            // same message. The caller gets one ConnectorException reading "url connection error
            // <code> <message>".
            throw new ConnectorException(e.getMessage());
        }

        if (bLogEnabled)
            exitFucn("IsServerError");
        return bServerError;
    }


    /**
     * Fetch user of a same groupId
     *
     * @param groupID id of the group
     * @return list of users
     */
    public List<Object> getUserForGroup(String groupID) {
        // Pages through the members of one group and collects each member's "name" value in page
        // order. The result is a view over all names gathered across every page.
        if (bLogEnabled)
            enterFucn("getUserForGroup");
        List<Object> userListForGroup = null;
        List<Object> user = new ArrayList<Object>();
        Map jsonObjAcc = null;
        Map jsonObjOfUserName = null;
        List arrAcc = null;
        int count = 0;
        boolean done = false;
        Object objAcc = null;
        URL url = null;
        HttpURLConnection urlConnection = null;
        BufferedReader accBuffReader = null;
        Iterator iteratorAcc = null;
        int page = 1;
        // "setDelay" is read as whole seconds to wait before each page request. A missing value
        // becomes 1 second, and a non-number fails inside delay.
        String timeDelay = (String) config.getString("setDelay");
        try {
            m_sAccessToken = (String) config.getString("token");
            while (!done) {
                if (timeDelay == null) {
                    if (bLogEnabled)
                        log.debug("Time delay is null");
                    timeDelay = "1";
                }
                if (bLogEnabled)
                    log.debug("The time dealy is   " + timeDelay);
                // The wait runs before every page request, including the first one.
                delay(timeDelay);
                // For group id 42 on page 2 the URL is YAMMER_BASE_URL +
                // "/users/in_group/42.json?page=2".
                url = new URL(YAMMER_BASE_URL + "/users/in_group/" + groupID + ".json?page=" + page);
                urlConnection = establishConnection(url);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                setUrlRequestProperty(urlConnection);
                if (urlConnection.getResponseCode() == 200) {
                    accBuffReader = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream(),
                                    "UTF8"));
                    // Lines are joined without line breaks. This is harmless for JSON, where a raw
                    // line break can only be whitespace between tokens.
                    StringBuffer dataAcc = new StringBuffer();
                    String accInputLine;

                    while ((accInputLine = accBuffReader.readLine()) != null) {
                        dataAcc.append(accInputLine);
                    }
                    accBuffReader.close();
                    objAcc = JsonUtil.parseJson(dataAcc.toString());
                    if (objAcc != null) {
                        jsonObjAcc = (Map) objAcc;
                        // This endpoint wraps the member list in an object under "users", unlike
                        // groups.json, which returns a bare array.
                        arrAcc = (List) jsonObjAcc.get("users");
                        if (arrAcc != null) {
                            for (iteratorAcc = arrAcc.iterator(); iteratorAcc.hasNext(); ) {
                                jsonObjOfUserName = (Map) iteratorAcc.next();
                                user.add(jsonObjOfUserName.get("name"));
                            }
                            // Increase count to get accounts
                            page++;
                            count += arrAcc.size();
                            // A full page always triggers one more request. For example, 100
                            // members arrive as pages of 50, 50 and 0, and only the empty third
                            // page ends the loop.
                            if (arrAcc.size() < m_nENTRIES_PER_PAGE)
                                done = true;
                        }
                    }
                    urlConnection.disconnect();
                } else {
                    // IsServerError throws on any non-200 code, so this branch leaves the method
                    // through the catch below, not through `done`.
                    if (IsServerError(urlConnection))
                        done = true;
                }
                // Taken after every page over the whole `user` list, so the value left when the
                // loop ends covers all pages. It is a view backed by `user`, not a separate list.
                userListForGroup = user.subList(0, user.size());
            }
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            // Also wraps the ConnectorException raised by IsServerError or delay, so callers see a
            // single exception type.
            throw new ConnectorException(e);
        }

        if (bLogEnabled)
            exitFucn("getUserForGroup");
        return userListForGroup;
    }

    public HashMap<String, String> getGroupForUser()
            throws ConnectorException {
        // Pages through the full group list and returns a map from each group's "name" to its
        // "id", both as strings. If two groups share a name, the later one overwrites the earlier.
        if (bLogEnabled)
            enterFucn("getGroupForUser");
        int page = 1;
        int count = 0;
        boolean done = false;
        HashMap<String, String> groupId = new HashMap<String, String>();
        try {
            m_sAccessToken = (String) config.getString("token");

            Object obj = null;
            String timeDelay = (String) config.getString("setDelay");
            while (!done) {
                if (timeDelay == null) {
                    if (bLogEnabled)
                        log.debug("Time delay is null");
                    timeDelay = "1";
                }
                if (bLogEnabled)
                    log.debug("The time dealy is   " + timeDelay);

                delay(timeDelay);
                URL url = new URL(YAMMER_BASE_URL +
                        "/groups.json?page=" + page);
                HttpURLConnection urlConn = establishConnection(url);
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                urlConn.setRequestMethod("GET");
                setUrlRequestProperty(urlConn);

                if (urlConn.getResponseCode() == 200) {
                    if (bLogEnabled)
                        log.debug("the response is ok for the url " + url.toString());
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    urlConn.getInputStream(), "UTF8"));

                    StringBuffer data = new StringBuffer();
                    String inputLine;

                    while ((inputLine = reader.readLine()) != null) {
                        data.append(inputLine);
                    }
                    reader.close();
                    obj = JsonUtil.parseJson(data.toString());
                    if (obj != null) {
                        // The groups endpoint returns a top-level JSON array, so the parsed body
                        // is cast straight to a List.
                        List arr = (List) obj;
                        Map group;
                        // The put runs in the loop's update clause, after group is read. A group
                        // without "name" or "id" throws, and the outer catch turns that into a
                        // ConnectorException.
                        for (Iterator iterator = arr.iterator(); iterator.hasNext(); groupId.put(group.get("name").toString(), group.get("id").toString())) {
                            group = (Map) iterator.next();
                        }
                        // Increase count to get a item page
                        page++;
                        count += arr.size();
                        // Uses the same short-page rule as the other pagers: a page with fewer
                        // than 50 groups is the last.
                        if (arr.size() < m_nENTRIES_PER_PAGE) {
                            done = true;
                            if (bLogEnabled)
                                log.debug("Finsihed creating hashmap fo userID and user Name " + count);
                        }
                        // The connection is disconnected only when the body parsed to a non-null
                        // value.
                        urlConn.disconnect();
                    }
                } else {
                    if (IsServerError(urlConn))
                        done = true;
                }
            }
        } catch (IOException e) {
            if (bLogEnabled)
                log.debug("Exception occured " + e);
            groupId.clear();
            // An IOException is kept as the cause. Any other failure is rewrapped below with its
            // message only.
            throw new ConnectorException(e);
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            groupId.clear();
            throw new ConnectorException(e.getMessage());
        }
        if (bLogEnabled)
            exitFucn("getGroupForUser");
        return groupId;
    }

    /**
     * Creates a map assigning all groups to each user
     *
     * @throws ConnectorException
     * @return multi map containing user groups mapping
     */
    public MultiMap createUserGroupMap()
            throws ConnectorException {
        // Builds the user-name-to-group-id map by fetching every group first and then paging
        // through each group's members. For example, 3 groups, each with under 50 members, on one
        // group page cost 4 requests, which is 4 seconds of delay at the default setting.
        if (bLogEnabled)
            enterFucn("createUserGroupMap");
        // Declared outside the group loop and shared by all groups. It is reset to 1 when a
        // group's last page arrives, so the next group starts again at page 1.
        int page = 1;
        int count = 0;
        boolean done = false;
        Map.Entry me;
        MultiMap userGroupNameMap = new MultiValueMap();
        try {
            // HashMap order is unspecified, so the order of group ids stored for one user follows
            // it.
            HashMap groupGroupIDMap = getGroupForUser();
            for (Iterator iter = groupGroupIDMap.entrySet().iterator(); iter.hasNext();) {
                me = (Map.Entry) iter.next();
                String GroupId = (String) me.getValue();
                // Reset for each group, because the previous group's loop left it true.
                done = false;

                m_sAccessToken = (String) config.getString("token");

                String timeDelay = (String) config.getString("setDelay");
                while (!done) {
                    if (timeDelay == null) {
                        if (bLogEnabled)
                            log.debug("Time delay is null");
                        timeDelay = "1";
                    }
                    if (bLogEnabled)
                        log.debug("The time dealy is   " + timeDelay);
                    delay(timeDelay);
                    URL url = new URL(YAMMER_BASE_URL + "/users/in_group/" +
                            GroupId + ".json?page=" +
                            page);
                    HttpURLConnection urlConn = establishConnection(url);
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    urlConn.setRequestMethod("GET");
                    setUrlRequestProperty(urlConn);

                    if (urlConn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                        urlConn.getInputStream(), "UTF8"));
                        StringBuffer data = new StringBuffer();
                        String inputLine;

                        while ((inputLine = reader.readLine()) != null) {
                            data.append(inputLine);
                        }
                        reader.close();
                        Object obj = JsonUtil.parseJson(data.toString());
                        if (obj != null) {
                            Map jsonUserObj = (Map) obj;
                            List arr = (List) jsonUserObj.get("users");

                            if (arr != null) {
                                Map jsonIteratorArray = null;
                                Object userName = null;
                                for (Iterator iterator = arr.iterator(); iterator.hasNext();) {
                                    jsonIteratorArray = (Map) iterator.next();
                                    userName = jsonIteratorArray.get("name");
                                    // MultiValueMap.put appends to the key's collection rather
                                    // than replacing it. A user in two groups therefore ends up
                                    // with both group ids; the value stored is the group id, not
                                    // the group name.
                                    userGroupNameMap.put(userName, (String) me.getValue());
                                }
                                // Increase count to get accounts page
                                page++;
                                count += arr.size();
                                if (arr.size() < m_nENTRIES_PER_PAGE) {
                                    done = true;
                                    // Without this reset, the next group's first request would ask
                                    // for a page past its start.
                                    page = 1;
                                }
                            }
                            urlConn.disconnect();
                        }
                    } else {
                        // An error response fails the whole map
                        if (IsServerError(urlConn))
                            done = true;
                    }
                }
            }
        } catch (IOException e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            userGroupNameMap.clear();
            throw new ConnectorException(e);
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured " + e);
            userGroupNameMap.clear();
            // Any non-IO failure, including the ConnectorException from getGroupForUser or
            // IsServerError, is rewrapped here with its message only.
            throw new ConnectorException(e.getMessage());
        }
        if (bLogEnabled)
            exitFucn("createUserGroupMap");
        return userGroupNameMap;
    }


    /**
     * Set account attribute from parsed json object
     *
     * @param acct
     * @param m_userGroupMap
     * @param uname
     * @param accDetails
     * @param urlConn
     * @throws Exception
     */
    public void fillAccountMap(Map<String, Object> acct, MultiMap m_userGroupMap, Object uname,
                               Map<String, Object> accDetails, HttpURLConnection urlConn, boolean getConn,
                               boolean isRead)
            throws Exception {
        // Copies one parsed user object into acct under the ATTR_ keys and sets "*disabled*" from
        // the user's state. getObjectsMap calls it with getConn true and isRead false; read calls
        // it with its "getConnection" flag and isRead true.
        if (bLogEnabled)
            enterFucn("fillAccountMap");
        List userGroups = null;
        List tempArray = null;
        Map contactDetail = null;
        Map emailDetail = null;
        // The name is stored before the group lookup. acct is filled in place, so a caller's map
        // holds partial data if a later step throws.
        acct.put(ATTR_NAME, accDetails.get("name"));
        try {
            // Groups are attached only when a map is supplied and getConn is true. The lookup key
            // is the same "name" value that createUserGroupMap used.
            if ((m_userGroupMap != null) && (getConn)) {
                userGroups = (List) m_userGroupMap.get(uname);
            }
            // ATTR_GROUPS is absent for a user with no groups, rather than holding an empty list.
            if ((userGroups != null) && (!userGroups.isEmpty()))
                acct.put(ATTR_GROUPS, userGroups);
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            throw new ConnectorException(e.toString());
        }
        // Each put overwrites the last, so only the final domain is kept; for example, ["a", "b"]
        // stores "b". A missing "network_domains" key throws a NullPointerException at the next
        // line.
        tempArray = (List) accDetails.get("network_domains");
        Iterator tempIterator = tempArray.iterator();
        while (tempIterator.hasNext())
            acct.put(ATTR_NETDOMAIN, tempIterator.next());

        acct.put(ATTR_LOCATION, accDetails.get("location"));
        acct.put(ATTR_JOBTITLE, accDetails.get("job_title"));
        acct.put(ATTR_NETID, accDetails.get("network_id"));
        acct.put(ATTR_URL, accDetails.get("url"));
        contactDetail = (Map) accDetails.get("contact");
        tempArray = (List) contactDetail.get("email_addresses");
        tempIterator = tempArray.iterator();

        // As with domains, only the last address and its type remain. An empty list leaves both
        // keys unset, while a missing "contact" or "email_addresses" throws.
        while (tempIterator.hasNext()) {
            emailDetail = (Map) tempIterator.next();
            acct.put(ATTR_EMAIL, emailDetail.get("address"));
            acct.put(ATTR_EMAILTYPE, emailDetail.get("type"));
        }
        acct.put(ATTR_ADMIN, accDetails.get("admin"));
        // The id is stored as a trimmed string. getObjectsMap, however, keys the page map by the
        // untrimmed toString.
        acct.put(ATTR_ID, accDetails.get("id").toString().trim());
        acct.put(ATTR_TYPE, accDetails.get("type"));
        acct.put(ATTR_FULLNAME, accDetails.get("full_name"));
        acct.put(ATTR_SUMMARY, accDetails.get("summary"));
        acct.put(ATTR_NETNAME, accDetails.get("network_name"));
        acct.put(ATTR_WEBURL, accDetails.get("web_url"));
        acct.put(ATTR_DEPARTMENT, accDetails.get("department"));

        // Map the account state to the disabled flag; deleted accounts are reported as not found
        String state = (String) accDetails.get("state");
        // A missing "state" throws a NullPointerException here. A state other than the three
        // handled below leaves "*disabled*" unset.
        if (state.equals("active")) {
            acct.put("*disabled*", new Boolean(false));
        } else if (state.equals("suspended")) {
            acct.put("*disabled*", new Boolean(true));
        } else if (state.equals("deleted")) {
            // The connection is closed here only on the read path (isRead). Paging callers skip the
            // account.
            acct.clear();
            if (isRead)
                urlConn.disconnect();

            // acct has already been cleared, so a caller that catches this exception holds an
            // empty map for the deleted account.
            throw new ObjectNotFoundException("Account " + accDetails.get("name") + " is Deleted");
        }
        if (bLogEnabled)
            exitFucn("fillAccountMap");
    }


    /**
     * Fill group attribute from parsed json object
     *
     * @param grp
     * @param jsonObj
     */
    public void fillGroupMap(Map<String, Object> grp, Map<String, Object> jsonObj) {
        // Copies one parsed group object into grp under the GROUP_ATTR_ keys, then pages through
        // that group's members with getUserForGroup. Each group therefore costs its own delayed
        // member requests, and any failure comes back as a ConnectorException.
        if (bLogEnabled)
            enterFucn("fillGroupMap");
        List user_for_group = null;
        try {
            grp.put(GROUP_ATTR_ID, jsonObj.get("id").toString().trim());
            grp.put(GROUP_ATTR_NAME, jsonObj.get("name"));
            grp.put(GROUP_ATTR_URL, jsonObj.get("url"));
            grp.put(GROUP_ATTR_TYPE, jsonObj.get("type"));
            grp.put(GROUP_ATTR_FULLNAME, jsonObj.get("full_name"));
            grp.put(GROUP_ATTR_WEBURL, jsonObj.get("web_url"));
            grp.put(GROUP_ATTR_DESCRIPTION, jsonObj.get("description"));
            grp.put(GROUP_ATTR_PRIVACY, jsonObj.get("privacy"));
            grp.put(GROUP_ATTR_STATE, jsonObj.get("state"));
            // The member list holds user "name" values, not ids.
            user_for_group = getUserForGroup(jsonObj.get("id").toString().trim()); // getting group Members
            // GROUP_MEMBERS is left unset for a group with no members.
            if ((user_for_group != null) && (!user_for_group.isEmpty()))
                grp.put(GROUP_MEMBERS, user_for_group);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        if (bLogEnabled)
            exitFucn("fillGroupMap");
    }

    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Reports every value the Feature enum defines, whatever object type is asked about.
        return Arrays.asList(Connector.Feature.values());
    }


    @Override
    public List<String> getSupportedObjectTypes() {
        if (bLogEnabled)
            enterFucn("getSupportedObjectTypes");
        // The list returned by the superclass is extended in place with both object types this
        // connector handles.
        List types = super.getSupportedObjectTypes();
        types.add("group");
        types.add("account");
        if (bLogEnabled)
            exitFucn("getSupportedObjectTypes");
        return types;
    }

    public void delay(String timeInSeconds)
            throws ConnectorException {
        if (bLogEnabled)
            enterFucn("delay");
        try {
            int time = Integer.parseInt(timeInSeconds);
            time *= 1000;
            Thread.sleep(time);
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured", e);
            // Every failure, including an interrupted sleep, is reported with this same
            // not-a-number message.
            throw new ConnectorException("The time delay you entered is not a number");
        }
        if (bLogEnabled)
            exitFucn("delay");
    }

    private Map<String, Map<String, Object>> getObjectsMap()
            throws Exception {
        // Fetches one page for the current objectType and returns it as a map keyed by id. If the
        // more-pages flag is already false, it returns the emptied map without making a request.
        if (bLogEnabled)
            enterFucn("getObjectsMap");

        try {
            m_sAccessToken = (String) config.getString("token");
            String timeDelay = (String) config.getString("setDelay");

            // This is the only request path that rejects a missing token before sending.
            if (m_sAccessToken == null)
                throw new ConnectorException("Access token is null");

            // Both maps are cleared on every call, so the returned map holds only this page.
            // Callers must finish with one page before asking for the next: iterate copies the
            // values, while IterateNextPage uses the live view.
            _accountsMap.clear();
            _groupsMap.clear();
            if ("account".equals(objectType)) {
                if (bLogEnabled)
                    log.debug("Before retrieving page " + m_nUserPage + " of _accountsMap");
                Map acct = null;
                Object uname = null;
                Map accDetails = null;
                if (m_bMoreUsers) {
                    if (timeDelay == null) {
                        if (bLogEnabled)
                            log.debug("Time delay is null");
                        timeDelay = "1";
                    }
                    if (bLogEnabled)
                        log.debug("The time dealy is   " + timeDelay);
                    delay(timeDelay);
                    // With m_nUserPage at 3 this requests YAMMER_BASE_URL + "/users.json?&page=3".
                    URL url = new URL(YAMMER_BASE_URL + "/users.json?&page=" +
                            m_nUserPage);
                    HttpURLConnection urlConn = establishConnection(url);
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    setUrlRequestProperty(urlConn);

                    if (urlConn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                        urlConn.getInputStream(), "UTF8"));
                        StringBuffer data = new StringBuffer();
                        String inputLine;

                        while ((inputLine = reader.readLine()) != null) {
                            data.append(inputLine);
                        }
                        reader.close();
                        // The user-to-group map is built on the first account page of a run, after
                        // that page's body has been read and before it is parsed. That costs one
                        // full walk of all groups and their members.
                        if (!(m_bIsConnectionsFetch)) {
                            m_userGroupMap = createUserGroupMap();
                            m_bIsConnectionsFetch = true;
                        }
                        Object obj = JsonUtil.parseJson(data.toString());
                        if (obj != null) {
                            List acctArr = (List) obj;
                            for (Iterator iterator = acctArr.iterator(); iterator.hasNext();

                                    ) {
                                acct = new HashMap<String, Object>();
                                accDetails = (Map) iterator.next();
                                uname = accDetails.get("name");
                                // isRead is false, so a deleted account does not disconnect the
                                // connection still in use for this page.
                                try {
                                    fillAccountMap(acct, m_userGroupMap, uname, accDetails,
                                            urlConn, true, false);
                                } catch (ObjectNotFoundException e) {
                                    // A deleted account is left out of the page
                                    continue;
                                }

                                // Keyed by the id's untrimmed string, so two entries with the same
                                // id in one page collapse into one.
                                _accountsMap.put(accDetails.get("id").toString(), acct);
                            }

                            if (bLogEnabled)
                                log.debug("After retrieving page " + m_nUserPage + " of _accountsMap");

                            // Increase count to get accounts page
                            m_nUserPage++;
                            // Counts every entry in the page, including skipped deleted accounts.
                            // A full page of 50 with some deletions therefore still leads to a
                            // request for the next page.
                            int countOfUserInArray = acctArr.size();
                            m_nCountUser += countOfUserInArray;
                            if (bLogEnabled)
                                log.debug("Retrieved " + m_nCountUser + " _accountsMap till now");
                            if (countOfUserInArray < m_nENTRIES_PER_PAGE) {
                                m_bMoreUsers = false;
                                if (bLogEnabled)
                                    log.debug("Finished retrieving " + m_nCountUser + " _accountsMap");
                            }
                        }
                        urlConn.disconnect();

                        if (bLogEnabled)
                            exitFucn("getObjectsMap");
                        return this._accountsMap;
                    }

                    // A non-200 reply is read from the error stream, and its body becomes the
                    // exception message.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    urlConn.getErrorStream(), "UTF8"));
                    StringBuffer data = new StringBuffer();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        data.append(inputLine);
                        if (bLogEnabled)
                            log.debug(inputLine);
                    }
                    reader.close();
                    throw new ConnectorException("url connection error " + data.toString());
                }


                // Reached when no account pages are left; the map returned is the one cleared
                // above.
                if (bLogEnabled)
                    exitFucn("getObjectsMap");
                return this._accountsMap;
            }

            // Each group on a page is filled through fillGroupMap, which pages that group's
            // members, so a page of 50 groups means 50 member walks.
            if ("group".equals(objectType)) {
                if (bLogEnabled)
                    log.debug("Before retrieving page " + m_nGroupPage + " of _groupsMap");
                Map grp = null;
                if (m_bMoreGroups) {
                    if (timeDelay == null) {
                        if (bLogEnabled)
                            log.debug("Time delay is null");
                        timeDelay = "1";
                    }
                    if (bLogEnabled)
                        log.debug("The time dealy is   " + timeDelay);

                    delay(timeDelay);

                    URL url = new URL(YAMMER_BASE_URL + "/groups.json?page=" +
                            m_nGroupPage);
                    HttpURLConnection urlConn = establishConnection(url);
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    setUrlRequestProperty(urlConn);

                    if (urlConn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
                        StringBuffer data = new StringBuffer();
                        String inputLine;

                        while ((inputLine = reader.readLine()) != null) {
                            data.append(inputLine);
                        }
                        reader.close();
                        Object obj = JsonUtil.parseJson(data.toString());
                        if (obj != null) {
                            Map grpDetail = null;
                            List grpArr = (List) obj;
                            for (Iterator iterator = grpArr.iterator(); iterator.hasNext();

                                    ) {
                                grp = new HashMap<String, Object>();
                                grpDetail = (Map) iterator.next();
                                fillGroupMap(grp, grpDetail);

                                // Group entries are keyed by the trimmed id.
                                _groupsMap.put(grpDetail.get("id").toString().trim(), grp);
                            }

                            if (bLogEnabled)
                                log.debug("After retrieving page " + m_nGroupPage + " of _groupsMap");

                            // Increase count to get groups page
                            m_nGroupPage++;
                            int groupFetch = grpArr.size();
                            m_nCountGroup += groupFetch;
                            if (bLogEnabled)
                                log.debug("Retrieved " + m_nCountGroup + " _groupsMap till now");
                            if (groupFetch < m_nENTRIES_PER_PAGE) {
                                m_bMoreGroups = false;
                                if (bLogEnabled)
                                    log.debug("Finished retrieving " + m_nCountGroup + " _groupsMap");
                            }
                        }
                        urlConn.disconnect();

                        if (bLogEnabled)
                            exitFucn("getObjectsMap");
                        return this._groupsMap;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream(), "UTF8"));

                    StringBuffer data = new StringBuffer();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        data.append(inputLine);
                        if (bLogEnabled)
                            log.debug(inputLine);
                    }
                    reader.close();
                    throw new ConnectorException("url connection error " + data.toString());
                }


                if (bLogEnabled)
                    exitFucn("getObjectsMap");
                return this._groupsMap;
            }


            throw new ConnectorException("Unhandled object type: " + objectType);
        } catch (ObjectNotFoundException obj) {
            // Placed before the general catch so a deleted account reaches the caller unwrapped.
            throw obj;
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            // The ConnectorExceptions thrown above for error replies and unknown types are wrapped
            // once more here as causes.
            throw new ConnectorException(e);
        }


    }

    /**
     * Read method to read object of type account or group
     */

    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException {
        // Fetches one account or group by native id. These single requests do not wait the
        // "setDelay" interval. When "getConnection" is Y in any case, each account read first
        // rebuilds the whole user-to-group map.
        if (bLogEnabled)
            enterFucn("read");
        try {
            m_sAccessToken = (String) config.getString("token");

            if ("account".equals(objectType)) {
                boolean bConnForAccount = false;
                String connForAccount = config.getString("getConnection");
                if ((connForAccount != null) && (connForAccount.equalsIgnoreCase("Y")))
                    bConnForAccount = true;
                else
                    bConnForAccount = false;
                if (bLogEnabled)
                    log.debug("The value of connForAccount is " + connForAccount);
                if (bLogEnabled)
                    log.debug("Before retrieving account => " + nativeIdentifier);
                Map acct = null;
                Object uname = null;
                if (bLogEnabled)
                    log.debug("Get User URL: " + YAMMER_BASE_URL + "/users/" + nativeIdentifier + ".json");
                URL url = new URL(YAMMER_BASE_URL + "/users/" + nativeIdentifier + ".json");
                HttpURLConnection urlConn = establishConnection(url);
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                setUrlRequestProperty(urlConn);

                // The user-to-group map is rebuilt only after the user request itself has
                // succeeded.
                if (urlConn.getResponseCode() == 200) {
                    if (bConnForAccount) {
                        if (bLogEnabled)
                            log.debug("creating map for user and its groups");
                        m_userGroupMap = createUserGroupMap();
                    }
                    if (bLogEnabled)
                        log.debug("inside urlconn.getresponse");
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    urlConn.getInputStream(), "UTF8"));
                    StringBuffer data = new StringBuffer();
                    String inputLine;

                    while ((inputLine = reader.readLine()) != null) {
                        if (bLogEnabled)
                            log.debug("inside while of read function object type account.........");
                        data.append(inputLine);
                    }
                    reader.close();
                    Object obj = JsonUtil.parseJson(data.toString());
                    if (obj != null) {
                        Map accDetails = (Map) obj;
                        acct = new HashMap();
                        uname = accDetails.get("name");
                        // isRead is true, so a deleted account disconnects here and throws
                        // ObjectNotFoundException, which the first catch below passes on
                        // unwrapped.
                        fillAccountMap(acct, m_userGroupMap, uname, accDetails, urlConn, bConnForAccount, true);
                        if (bLogEnabled)
                            log.debug("The value of ATT_DISABLED  is " + acct.get("*disabled*"));

                    }
                    if (bLogEnabled)
                        log.debug("After retrieving account => " + nativeIdentifier);

                    urlConn.disconnect();

                    if (bLogEnabled)
                        exitFucn("read");
                    // Null when the body parsed to null.
                    return acct;
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                urlConn.getErrorStream(), "UTF8"));
                StringBuffer data = new StringBuffer();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    data.append(inputLine);
                    if (bLogEnabled)
                        log.debug(inputLine);
                }
                reader.close();
                throw new ConnectorException("url connection error " + data.toString());
            }
            if ("group".equals(objectType)) {
                if (bLogEnabled)
                    log.debug("Before retrieving group => " + nativeIdentifier);
                Map grp = null;
                URL url = new URL(YAMMER_BASE_URL + "/groups/" + nativeIdentifier + ".json");
                HttpURLConnection urlConn = establishConnection(url);
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                setUrlRequestProperty(urlConn);

                if (urlConn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConn.getInputStream(), "UTF8"));
                    StringBuffer data = new StringBuffer();
                    String inputLine;

                    while ((inputLine = reader.readLine()) != null) {
                        data.append(inputLine);
                    }
                    reader.close();
                    Object obj = JsonUtil.parseJson(data.toString());
                    if (obj != null) {
                        Map grpDetail = (Map) obj;
                        grp = new HashMap();
                        fillGroupMap(grp, grpDetail);

                        // A group read here is stored in _groupsMap under its name, while the
                        // paged path keys groups by id. The next getObjectsMap call clears the map
                        // either way.
                        _groupsMap.remove((String) grpDetail.get("name"));
                        _groupsMap.put((String) grpDetail.get("name"), grp);
                    }

                    if (bLogEnabled)
                        log.debug("After retrieving group " + nativeIdentifier);
                    urlConn.disconnect();

                    if (bLogEnabled)
                        exitFucn("read");
                    return grp;
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                urlConn.getErrorStream(), "UTF8"));
                StringBuffer data = new StringBuffer();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    data.append(inputLine);
                    if (bLogEnabled)
                        log.debug(inputLine);
                }
                reader.close();
                throw new ConnectorException("url connection error " + data.toString());
            }
            throw new ConnectorException("Unhandled object type: " + objectType);
        } catch (ObjectNotFoundException obj) {
            // Kept ahead of the general catch so a deleted account stays distinguishable from
            // other failures.
            throw obj;
        } catch (IOException e) {
            if (bLogEnabled)
                log.debug("Exception occured " + e);
            throw new ConnectorException(e);
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
    }

    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
        // PagingIterator calls this when the current page is drained. While more pages remain, it
        // loads the next one; after the last page, it resets the counters and leaves `it` as the
        // drained iterator, so hasNext reports false.
        if (bLogEnabled)
            enterFucn("IterateNextPage");
        try {
            if ("account".equals(objectType)) {
                if (!m_bMoreUsers) {
                    if (bLogEnabled)
                        log.debug("end of user iteration...");
                    // Resetting here lets a following run start at page 1. m_bMoreUsers stays
                    // false until iterate sets it again.
                    m_nUserPage = 1;
                    m_nCountUser = 0;
                    m_bIsConnectionsFetch = false;

                } else {
                    if (bLogEnabled)
                        log.debug("IterateNextPage for _accountsMap - Before getObjectsMap().values()");
                    // This is a live view of _accountsMap, which the next getObjectsMap call
                    // clears.
                    it = getObjectsMap().values().iterator();
                    if (bLogEnabled)
                        log.debug("IterateNextPage for _accountsMap - After getObjectsMap().values()");
                }
            } else if ("group".equals(objectType)) {
                if (!m_bMoreGroups) {
                    if (bLogEnabled)
                        log.debug("end of group iteration...");
                    m_nGroupPage = 1;
                    m_nCountGroup = 0;
                    m_bIsConnectionsFetch = false;
                } else {
                    if (bLogEnabled)
                        log.debug("IterateNextPage for _groupsMap - Before getObjectsMap().values()");
                    it = getObjectsMap().values().iterator();
                    if (bLogEnabled)
                        log.debug("IterateNextPage for _groupsMap - After getObjectsMap().values()");
                }


            }
        } catch (IOException e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }

        if (bLogEnabled)
            exitFucn("IterateNextPage");
        // For an object type other than account or group, `it` comes back unchanged.
        return this.it;
    }

    /**
     * The iterate method is used to get all internal users or all groups
     *
     * @param filter
     */
    public Iterator<Map<String, Object>> iterate(Filter filter) {
        // Loads the first page right away, so a bad token or network failure surfaces from this
        // call. Later pages load lazily from PagingIterator.hasNext.
        if (bLogEnabled)
            enterFucn("iterate");
        try {
            // Counters, the more-pages flags and the group map are reset here so a new run starts
            // at page 1 and rebuilds the user-to-group map on its first account page.
            m_bMoreUsers = true;
            m_bMoreGroups = true;
            m_nUserPage = 1;
            m_nGroupPage = 1;
            m_nCountUser = 0;
            m_nCountGroup = 0;
            m_bIsConnectionsFetch = false;
            if (m_userGroupMap != null)
                m_userGroupMap.clear();

            if (bLogEnabled)
                log.debug("Before getObjectsMap().values()");
            // The first page is copied into a list, so it no longer depends on _accountsMap or
            // _groupsMap being cleared later.
            it = new ArrayList(getObjectsMap().values()).iterator();
            if (bLogEnabled)
                log.debug("After getObjectsMap().values()");
        } catch (Exception e) {
            if (bLogEnabled)
                log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
        if (bLogEnabled)
            exitFucn("iterate");
        // Every page, including this first one, is read through the connector's `it` field.
        return new PagingIterator(it);
    }

    /**
     * Reads and replaces the connector's shared `it` field instead of keeping its own page.
     * Calling iterate again while one of these is in use moves both to the new run.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {
        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> it) {
            itc = YammerConnector.this.it;
        }

        @Override
        public boolean hasNext() {
            // For example, with 80 accounts: iterate loads 50; when those are drained, this loads
            // page 2 with 30 and clears m_bMoreUsers; when those are drained, IterateNextPage
            // resets the state and returns the drained iterator, so the result is false.
            if (!it.hasNext()) {
                it = IterateNextPage(null);
                // The iterator just stored in `it` is used for every following next call.
                return it.hasNext();
            }
            return it.hasNext();
        }

        @Override
        public Map<String, Object> next() {
            // Depends on hasNext having loaded the next page. On a drained page, the underlying
            // iterator's own exception is thrown.
            obj = (Map) it.next();
            // Each returned object is removed from the collection backing the page. For pages
            // after the first, that collection is the live values of _accountsMap or _groupsMap.
            if (obj != null)
                remove();
            return obj;
        }

        @Override
        public void remove() {
            // Removes the element last returned by the shared iterator, from the first-page list
            // or from the page map's values.
            it.remove();
        }
    }

}
