package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.gcp.service.GcpResourceService;
import eldevan.connector.gcp.service.IamPolicyService;
import eldevan.connector.gcp.service.IamResourcePermissonService;
import eldevan.connector.gcp.service.IamRoleService;
import eldevan.connector.gsuite.common.GSuiteUtility;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
public class GoogleAppsDirect extends AbstractConnector {

    /**
     * domainName are the domains which will help decide the group members (only users of that domain)
     * */
    private String _domainName;

    /**
     * _groupDetails is the flag set from the UI to indicate if Group details, Members and Owners are to be included in a group account read
     * */
    private String _groupDetails;

    /**
     * _accAggFlag is the flag that will help determine if the account aggregation task is being run
     * */
    private boolean _accAggFlag;

    /**
     * jsonObject will contain the Json element in the form of a JsonObject
     */
    private Map _jsonObject;

    /**
     * Logger
     */
    private static ConnectorLogger _logger;

    /**
     * - Test connection.
     */
    @Override
    public void testConnection() {
        try {
            _logger.debug(() -> "Generating new access token");

            generateAccessToken(true, null); //Test Connection will generate a new access Token

            _logger.debug(() -> "Successfully generated new access token");

            String domainName = this.config.getString("domainName");

            // If domain Name is mentioned. Check it connectivity.
            if (Util.isNotNullOrEmpty(domainName)) {

                _logger.debug(() -> "Test connection with Domain name: "
                        + domainName + " started");

                StringBuffer urlBuffer = new StringBuffer("");
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
                // Limits the listing to users of the configured domain, so a successful read shows
                // the token can list that domain.
                urlBuffer.append("?domain=" + domainName);
                urlBuffer.append("&projection=full");

                String urlString = urlBuffer.toString();

                // Test connection with Domain add. If exception is thrown, test conenction to domain fails.
                try {
                    // The response is not used; only whether the call throws matters.
                    processRead(urlString, false);
                    _logger.debug(() -> "Test connection with Domain name: "
                            + domainName + " Successful");

                } catch (Exception ex) {
                    _logger.error(() -> "Test connection with domainName failed with Exception ",
                            ex);
                    throw new ConnectorException(
                            "Test connection with domainName failed with Exception:" + ex);
                }
            }
        } catch (Exception ex) {
            // Rethrows the domain check's ConnectorException unchanged, so its message isn't
            // wrapped again in the generic test-connection error below.
            if (ex instanceof ConnectorException) {
                throw (ConnectorException) ex;
            }
            final String message = getErrorMessage(ex);
            ConnectorException ce = new ConnectorException(ex);
            ce.setDetailedError("google_apps_direct_error_message_test_connection_failed", new Object[]{message});
            ce.setPossibleSuggestion("google_apps_direct_error_suggestion_test_connection_failed", new Object[0]);
            _logger.error(() -> "Test connection Failed. Exception occurred " + message, ex);
            throw ce;
        }
    }

    /**
     * Collects the ids of the groups the given user belongs to within the domain.
     *
     * @param email EmailId
     * @return Ids of the groups
     * @throws IOException ioException
     */
    private List<String> getConnections(String email) throws IOException {
        _logger.debug(() -> "getConnections for email - " + email);

        // Starts empty so the first request carries no pageToken; the loop ends once a response
        // has no nextPageToken.
        String nextPageToken = "";
        String domainString = "";

        /**
         * domainString will store the domain name that will be used for searching through the groups of the user
         */
        if (Util.isNotNullOrEmpty(_domainName)) {
            // A configured domain wins over the user's own email domain.
            domainString = _domainName;
        } else if (Util.isNotNullOrEmpty(email)) {
            String[] arrayString = email.split("@");
            if (arrayString != null && arrayString.length > 1) {
                domainString = arrayString[1];
            }
        }
        List groupList = new ArrayList();
        do {
            StringBuffer urlBuffer = new StringBuffer("");
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");

            urlBuffer.append("?userKey=" + email);

            if (Util.isNotNullOrEmpty(nextPageToken)) {
                urlBuffer.append("&pageToken=" + nextPageToken);
            }
            String grpId;
            if (GSuiteUtility.isNotNull(_jsonObject)) {
                // _jsonObject is a shared field that every request reuses, so it is cleared before
                // the call and copied right after it.
                _jsonObject.clear();
            }
            processReadRequest(urlBuffer.toString(), false);
            // Takes a snapshot of this page, so later reuse of _jsonObject cannot change the data
            // being iterated.
            Map objectMap = new HashMap(_jsonObject);
            _logger.debug(() -> "After objectMap - " + objectMap);

            /**
             * nextPageToken will help decide if we have to loop through the method again
             * or not.
             */
            nextPageToken = (String) objectMap.get("nextPageToken");

            // Look for the group and get its id
            List objectList = (List) objectMap.get("groups");

            if (!Util.isEmpty(objectList)) {
                Iterator iterator = objectList.iterator();
                Map map = null;
                String groupEmail = "";
                while (iterator.hasNext()) {
                    map = (Map) iterator.next();
                    if (map != null) {
                        groupEmail = (String) map.get("email");
                        /**
                         * If the domain string from groupEmail matches the domain string from the user's domain
                         * The id will be added to the groupList.
                         */
                        if (groupEmail.contains(domainString)) {
                            grpId = (String) map.get("id");
                            groupList.add(grpId);
                        }
                    } else {
                        _logger.debug(() -> "group map is null");
                    }
                }
            } else {
                _logger.debug(() -> "objectList is empty");
            }
        } while (Util.isNotNullOrEmpty(nextPageToken));
        return groupList;
    }

    /**
     * Invokes the method to read the data using REST URL based on the type
     * object type
     *
     * @param nativeIdentifier email
     * @return map
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {

        _logger.debug(() -> "Inside read for nativeIdentifier - "
                + nativeIdentifier);

        Map object = null;
        // Checked before init(), so an empty identifier fails without touching the connection.
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            _logger.error(() -> "Native identifier is null");
            throw new ConnectorException("Read operation failed. Object Id "
                    + " or email address is null or empty",
                    "Ensure read request contains native identifier", null);
        }

        try {
            init();
            String type = "";
            String typeIdentifier = "";
            if ("account".equals(objectType)) {
                if (Util.isNotNullOrEmpty(nativeIdentifier)
                        && nativeIdentifier.contains(":")) {
                    //Split nativeIdentifier in order to get the type of schema
                    type = nativeIdentifier.split(":")[0];
                    String id = nativeIdentifier.split(":")[1];
                    object = getAccountServiceInstance(type).get(id);
                    // For a domain the id itself is the identifier for the IAM lookup; other types
                    // use the fetched object's primaryEmail.
                    if (type.equals("domain")) {
                        typeIdentifier = id;
                    } else {
                        typeIdentifier = object.get("primaryEmail") + "";
                    }
                } else {
                    // An identifier without a colon is treated as a plain user key.
                    object = getAccount(nativeIdentifier);
                    typeIdentifier = (String) object.get("primaryEmail");
                    type = "user";
                    List schemaList = getSchema().getAttributeNames();
                    List<?> groups = getGroupsAssignedToUser(typeIdentifier);
                    if (!Util.isEmpty(groups)) {
                        object.put("Groups", groups);
                    }
                    List roles = null;
                    // Roles are fetched only when the schema declares them, which saves a request
                    // per read.
                    if (schemaList.contains("Roles")) {
                        roles = getUserRoles(nativeIdentifier);
                    }
                    if (!Util.isEmpty(roles)) {
                        object.put("Roles", roles);
                    }
                }

            } else if (objectType.equalsIgnoreCase("Role")) {
                // Role, IAM and resource reads return directly, so they never get
                // resourcePermissions added below.
                object = getRole(nativeIdentifier);
                String roleId = (String) object.get("roleId");
                // The role's id is exposed as objectID, and roleId is removed.
                object.remove("roleId");
                object.put("objectID", roleId);
                return object;

            } else if ("iamRole".equalsIgnoreCase(objectType)) {
                IamRoleService roleService = new IamRoleService(this);
                return roleService.get(nativeIdentifier);
            } else if ("iamResourcePermission".equalsIgnoreCase(objectType)) {
                IamResourcePermissonService resourcePermisionService = new IamResourcePermissonService(this);
                return resourcePermisionService.get(nativeIdentifier);
            } else if ("group".equals(objectType)) {
                String email = "";
                // A value without "@" is taken as a group id and resolved to the group's email
                // first.
                if (!nativeIdentifier.contains("@")) {
                    email = getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/groups/", "email");
                } else {
                    email = nativeIdentifier;
                }

                if (_groupDetails.equalsIgnoreCase("Y") && !_accAggFlag) { //If REST call is needed for the group and account aggregation is not being done
                    object = getGroup(email);
                } else {  // If the flag _groupDetails is set to N or the account aggregation task is being run then the jsonObject will be loaded without the REST call
                    // Whatever _jsonObject holds at this point becomes the group object, so
                    // nothing may overwrite it between the listing and this read.
                    object = new HashMap(_jsonObject);
                }
                String groupMail = (String) object.get("email");
                // Members are looked up with the group's own email and id before "id" is removed
                // below.
                getMembers(groupMail, object, (String) object.get("id"));
                // objectID keeps the identifier exactly as passed in, whether that was an id or an
                // email.
                object.put("objectID", nativeIdentifier);
                object.remove("id");
                type = "group";
                typeIdentifier = email;
            } else if ("folder".equals(objectType) || "project".equals(objectType)) {
                GcpResourceService grs = new GcpResourceService(this);
                return grs.get(nativeIdentifier);
            }

            // Only the account and group paths set typeIdentifier, so only they can receive
            // resourcePermissions.
            if (isGCPSupportEnabled()) {
                if (Util.isNotNullOrEmpty(typeIdentifier)) {
                    if (getSchema().getAttributeNames().contains("resourcePermissions")) {
                        object.put("resourcePermissions",
                                new IamPolicyService(this).getIamPolicyForAccount(type, typeIdentifier));
                    }
                }


            }
        } catch (ObjectNotFoundException e) {
            _logger.error(() -> "ObjectNotFoundException occurred for nativeIdentifier - "
                            + nativeIdentifier + "in read",
                    e);
            throw e;
        } catch (Exception e) {
            final String message = getErrorMessage(e);
            _logger.error(() -> "Exception occurred " + message
                            + "for nativeIdentifier - " + nativeIdentifier
                            + "in read",
                    e);
            throw new ConnectorException("Exception occurred. Error message - "
                    + message);
        }

        return object;

    }

    /**
     * This method would fetch a User account from the GoogleDirectory.
     *
     * @param nativeIdentifier Email of the Google user to be fetched.
     * @return Map of user object attribute.
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Object> getAccount(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {

        init();

        Map object = new HashMap<>();
        StringBuffer urlBuffer = new StringBuffer(120);
        /* This API gets only one user. */

        if ("account".equals(objectType)) {
            try {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
                // The identifier goes into the URL path, so special characters are handled before
                // appending.
                urlBuffer.append(checkSpecialCharacter(nativeIdentifier));
                urlBuffer.append("?projection=full");
                processReadRequest(urlBuffer.toString(), false);
                object = prepareObjectMap(_jsonObject,
                        false);

            } catch (ObjectNotFoundException e) {
                _logger.error(() -> "ObjectNotFoundException occurred for nativeIdentifier - "
                                + nativeIdentifier + "in getAccount",
                        e);
                throw e;
            } catch (IOException | SAXException | ParserConfigurationException e) {
                _logger.error(() -> "Exception occurred for nativeIdentifier - "
                                + nativeIdentifier + "in getAccount",
                        e);
                throw new ConnectorException(e);
            }
        }
        return object;
    }

}
