/*
 * Reads SAP GRC users and roles through RFC reads on a JCo destination and turns them into
 * schema-shaped resource objects. getUserDetails drives one chunk of user ids. It builds per-user
 * WHERE fragments, then loads basic, connection, manager/department, role and profile rows and
 * merges them into one attribute map per user. Role cleanup relies on a role cache and an AC
 * reference id mapping kept on SAPGRCConnectorService: roles seen in the chunk are queued in
 * roleListInExecution, resolved by buildRoleDetails, then used to drop composite children and
 * apply the type filter. The public lookups (role names, UUIDs, business and composite
 * hierarchies, extra role attributes) each answer one request. Per-chunk state (chunk counter,
 * master system map, pending role list) is held in instance fields without synchronization, so
 * calls on one instance run one after another.
 */
package branobex.connector.sapgrc.service;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.sapgrc.dto.Role;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class SAPGRCRFCServiceProvider {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCRFCServiceProvider.class);

    /**
     * Schema whose attribute definitions decide which user attributes are read and set; an
     * attribute the schema lacks is skipped everywhere below.
     */
    private Schema schema;

    /**
     * Supplies the RFC helpers, the cached server timestamp and the role cache plus AC reference
     * id mapping that persist across chunks.
     */
    private SAPGRCConnectorService sapGRCConnectorService;

    /**
     * Destination used by the chunk loaders; methods that take their own jcoDestination parameter
     * shadow it for the calls made with that name.
     */
    private JCoDestination jcoDestination;

    /**
     * Regex alternation of profile or role name prefixes to drop; the default "T-|T_" is replaced
     * when the application has a debugProfileFilter attribute.
     */
    private String profileFilter;

    /**
     * Anchored form of profileFilter, e.g. "^(T-|T_).*", matched against the third column of
     * three-column rows in buildUserRoleMap; matching rows are discarded.
     */
    private String pattern;


    /**
     * Comma-separated role types such as "BUS,COM,PRF" from the roleTypeFilter attribute, or null
     * when unset, in which case no type filtering happens.
     */
    private String roleTypeFilterConf;

    /**
     * When true (the default), a "system/role" or "B-" entry with no role cache entry is removed
     * from the user's Roles and logged.
     */
    private boolean skipBlankAcRefIdRoles;

    /**
     * Timing debug logs are written only while this equals 1, so only the first chunk of this
     * instance reports per-query times.
     */
    private int chunkNum; //used to record chunk number

    /**
     * User id to the CONNECTOR of its GRACUSER row. buildUserDetails fills it and
     * buildUserOtherDetailsMap reads it to recognise the master system, so basic details must load
     * before other details; getUserDetails empties it afterwards.
     */
    private Map<String, String> masterSystemMap;

    /**
     * Role ids taken from this chunk's role and profile rows that still need cache entries;
     * populateAccountRoleRefIdMapping consumes it and empties it.
     */
    private List<String> roleListInExecution;

    /**
     * Separator for splitting returned rows and for joining "system/role" identities;
     * READTABLEDELIMITER is the same character sent as the RFC DELIMITER, and the two must stay
     * equal for rows to split into the requested columns.
     */
    private static final String DELIMITER = "/";
    private static final String READTABLEDELIMITER = "/";

    /**
     * The three optional application attributes are read once here, so later changes to the
     * application are not seen by this instance.
     */
    public SAPGRCRFCServiceProvider(Schema schema, SAPGRCConnectorService sapGRCConnectorService, JCoDestination jcoDestination) {

        roleListInExecution = new ArrayList<>();
        this.schema = schema;
        this.sapGRCConnectorService = sapGRCConnectorService;
        this.jcoDestination = jcoDestination;

        profileFilter = (sapGRCConnectorService.getApplication().getAttributes().containsKey("debugProfileFilter")) ? (String) sapGRCConnectorService.getApplication().getAttributeValue("debugProfileFilter") : "T-|T_";
        pattern = "^(" + profileFilter + ").*";

        roleTypeFilterConf = (sapGRCConnectorService.getApplication().getAttributes().containsKey("roleTypeFilter")) ? (String) sapGRCConnectorService.getApplication().getAttributeValue("roleTypeFilter") : null;
        skipBlankAcRefIdRoles = (sapGRCConnectorService.getApplication().getAttributes().getBoolean("skipBlankAcRefIdRoles", true));

    }

    /**
     * Merges each user's extra attributes into that user's existing map, replacing values under
     * the same keys; users missing from userDetails, i.e. without a GRACUSER basic row, are
     * ignored rather than added.
     */
    private void appendUsersDetails(Map<String, Map<String, Object>> userDetails, Map<String, Map<String, Object>> currentUserDetails) {
        currentUserDetails.forEach((key, value) -> {
            if (userDetails.containsKey(key)) {
                userDetails.get(key).putAll(value);
            }
        });
    }


    /**
     * Builds resource objects for one chunk. The order is fixed: basic details first (they also
     * fill masterSystemMap), then connection details (they read it), then manager/department, then
     * roles and profiles. Those role ids feed buildRoleDetails before the roles are cleaned. A
     * failed basic read only logs, so its users produce no objects.
     */
    public List<ResourceObject> getUserDetails(List<String> userIds, String operation) throws ConnectorException {
        List<ResourceObject> roList = new ArrayList<>();
        Instant start = Instant.now();
        chunkNum++;
        // The cache and mapping live on the shared service and grow across chunks. Past 1000 role
        // entries or 2000 mapping entries they are emptied, which bounds memory; those roles are
        // read from SAP again when they reappear.
        if (sapGRCConnectorService.getRoleDetails() != null && sapGRCConnectorService.getRoleDetails().size() > 1000) {
            sapGRCConnectorService.getRoleDetails().clear();
        }

        if (sapGRCConnectorService.getAcRefRoleIdMapping() != null && sapGRCConnectorService.getAcRefRoleIdMapping().size() > 2000) {
            sapGRCConnectorService.getAcRefRoleIdMapping().clear();

        }
        Map<String, Map<String, Object>> userDetails = new HashMap<>();
        List<String> conditionsForRole = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        try {
            // The server timestamp is read once and kept on the service, so every role validity
            // check in this and later chunks compares against the same instant. If the read fails,
            // the whole chunk aborts by rethrowing.
            if(sapGRCConnectorService.getServerDateTS() == null)
                sapGRCConnectorService.getServerDateTime(jcoDestination);
        } catch (ConnectorException e) {
            log.error(() -> "Error while getting server timestamp. Terminating aggregation. ", e);
            throw e;
        }

        // Null or empty ids are skipped. Each id gives one USER_ID condition for the user, profile
        // and manager reads, plus two role fragments. For users A and B, read in order, they form
        // USER_ID IN ('A') AND VALID_FROM LE 'ts' AND VALID_TO GE 'ts' OR USER_ID IN ('B') AND
        // ..., so each user is paired with currently valid assignments only.
        userIds.stream().filter(Util::isNotNullOrEmpty).forEach(userId -> {
            // Single quotes are doubled, so O'NEIL becomes O''NEIL and stays inside the quoted
            // literal.
            if (userId.contains("'")) {
                userId = userId.replace("'", "''");
            }
            conditions.add("USER_ID IN ('" + userId + "')");
            conditionsForRole.add("OR USER_ID IN ('" + userId + "')" + " AND");
            conditionsForRole.add("VALID_FROM LE '" + sapGRCConnectorService.getServerDateTS() + "'" + " AND VALID_TO GE " + "'" + sapGRCConnectorService.getServerDateTS() + "'");
        });
        // Strips the leading OR from the first fragment. At least one non-empty user id is
        // required: with none the list is empty and get(0) throws IndexOutOfBoundsException.
        conditionsForRole.set(0, conditionsForRole.get(0).replaceFirst("OR ", ""));
        userDetails.putAll(getUserBasicDetails(conditions));
        getUserOtherDetails(conditions, userDetails);
        // masterSystemMap has already served getUserOtherDetails and is emptied for the next
        // chunk.
        if(masterSystemMap != null){
            masterSystemMap.clear();;
        }
        // Manager and department need a second GRACUSER read, made only when the schema defines
        // either attribute.
        if (schema.getAttributeDefinition("Manager ID") != null || schema.getAttributeDefinition("Department") != null) {
            Map<String, Map<String, Object>> deptManagerMap = getManagerDeptDetails(conditions);
            appendUsersDetails(userDetails, deptManagerMap);
        }

        if (schema.getAttributeDefinition("Roles") != null) {
            // Commons Collections MultiValueMap keeps a list per key: put appends, and putAll from
            // another multi map merges the lists, so mapRoleTable gathers each user's roles
            // followed by profiles.
            Map<String, Object> mapRoleTable = new MultiValueMap();
            Map<String, Object> userRoleMap = new MultiValueMap();
            //get user roles
            Map<String, Object> roleDetails = getUserRoles(new ArrayList<>(conditionsForRole));
            // getUserRoles returns null only when its query failed, so a failed role read aborts
            // the chunk while a user with no roles simply gets an empty map.
            if (roleDetails == null) {
                throw new ConnectorException("Error while getting roles assigned to users.", (Exception) null);
            }
            mapRoleTable.putAll(roleDetails);
            //get user profiles
            Map<String, Object> profileDetails = getUserProfiles(new ArrayList<>(conditions));
            mapRoleTable.putAll(profileDetails);

	        // GetObject returns every role type of the single account, while aggregation applies
	        // roleTypeFilterConf. Entries are split on commas and compared exactly as written, so
	        // they must not carry spaces.
	        String res_object_type = "GetObject".equals(operation) ?  null : roleTypeFilterConf;
	        List<String> typeFilter_list = (Util.isNotNullOrEmpty(res_object_type)) ? Arrays.asList(res_object_type.split(",")) : null;
	        // Effectively-final copy so the lambda below can read it.
	        List<String> roleTypeFilterForLambda = typeFilter_list;
            // Must run after getUserRoles and getUserProfiles, which queue roles in
            // roleListInExecution, and before the loop below, which reads types and child roles
            // from the cache.
            buildRoleDetails();
            userRoleMap.putAll(mapRoleTable);

            userRoleMap.forEach((key, value) -> {

                List<String> cleanedRoles = null;
                List<String> invalidRoleIds = new ArrayList<>();
                // Only the role list from roleDetails is cleaned here; value, the merged
                // roles-and-profiles list, is checked only for null, and profiles are appended
                // separately further down.
                List<String> roles = (List<String>) roleDetails.get(key);
                if (value != null && !Util.isEmpty(roles)) {

                    cleanedRoles = new ArrayList<>(roles);

                    for (String roleId : roles) {

                        // A "/" marks a direct "system/role" entry whose part after the slash is
                        // the cache key, e.g. "ERP/Z_AP" is looked up as "Z_AP".
                        boolean isRole = roleId.contains("/");
                        String formattedRoleId = isRole ? roleId.split("/")[1] : roleId;

                        // A "B-" entry comes from a four-column row. The marked entry is always
                        // dropped and its stripped id becomes the cache key, so "B-Z_FIN" is
                        // looked up as "Z_FIN".
                        if (StringUtils.startsWith(roleId, "B-")) {
                            cleanedRoles.remove(roleId);
                            roleId = StringUtils.removeStart(roleId, "B-");
                            isRole = true;
                            formattedRoleId = roleId;
                        }


                        // For a cached role of type COM, all its child role ids are removed, so
                        // the user shows the composite without the single roles it grants.
                        if (isRole && sapGRCConnectorService.getRoleDetails().containsKey(formattedRoleId)) {
                            String roleType = sapGRCConnectorService.getRoleDetails().get(formattedRoleId).getType();
                            if (Util.isNotNullOrEmpty(roleType) && roleType.equalsIgnoreCase("COM")) {
                                List<String> childRoleIds = sapGRCConnectorService.getRoleDetails().get(formattedRoleId).getChildRoles();
                                //Retain roles that don't contain entitlements assigned to composite roles


                                for (String childRoleId : childRoleIds) {
                                    String finalRole = childRoleId;
                                    // Matching is by id, so a child id also removes any
                                    // "system/child" entry.
                                    cleanedRoles.removeIf(e -> e.equals(finalRole) || e.endsWith(DELIMITER + finalRole));
                                }

                            }


                        } else if (isRole && skipBlankAcRefIdRoles) {

                            // No cache entry means no AC reference id row was found for this role;
                            // the removed id is collected for the debug message below.
                            cleanedRoles.remove(roleId);
                            invalidRoleIds.add(roleId);

                        }


                        // Type filter: an uncached entry survives only when the filter lists BUS,
                        // and a cached one only when its type is listed. With filter "COM,PRF", a
                        // cached role of any other type is removed, and so is an uncached business
                        // role id.
                        if (!Util.isEmpty(roleTypeFilterForLambda) && (sapGRCConnectorService.getRoleDetails().get(formattedRoleId) == null && !roleTypeFilterForLambda.contains("BUS")
                                || sapGRCConnectorService.getRoleDetails().get(formattedRoleId) != null && !roleTypeFilterForLambda.contains(sapGRCConnectorService.getRoleDetails().get(formattedRoleId).getType()))) {
                            cleanedRoles.remove(roleId);
                        }

                    }
                    if(!Util.isEmpty(invalidRoleIds))
                    {
                        List<String> finalInvalidRoleIds = invalidRoleIds;
                        log.debug(() -> "Skipping roles due to invalid data." +
                                "Skipped role ids: " + finalInvalidRoleIds + " for user id " + key);
                    }
                }
                // Profiles are appended after cleaning when no filter is set or it lists PRF, so
                // they never pass the composite or type checks; a user with profiles but no roles
                // gets a new list here.
                if (Util.isEmpty(profileDetails)) {} else {
                    List<String> profiles = (List<String>) profileDetails.get(key);
                    if ( !Util.isEmpty(profiles) && (Util.isEmpty(roleTypeFilterForLambda) || (!Util.isEmpty(roleTypeFilterForLambda) && roleTypeFilterForLambda.contains("PRF")))) {
                        if(cleanedRoles == null) {
                            cleanedRoles = new ArrayList<>();
                        }
                        cleanedRoles.addAll(profiles);
                    }
                }


                mapRoleTable.remove(key); //removing and putting the key to replace its values with the cleaned roles
                mapRoleTable.put(key, cleanedRoles);
                // The cleaned list, null when the user has neither roles nor qualifying profiles,
                // replaces Roles only for users that have basic details.
                if (userDetails.containsKey(key)) {
                    userDetails.get(key).put("Roles", cleanedRoles);
                }
            });

        }


        // Each user map becomes one ResourceObject through the schema-driven default transform, in
        // HashMap iteration order rather than input id order.
        if (!Util.isEmpty(userDetails))
            userDetails.values().stream().filter(Objects::nonNull).forEach(userRODetail -> {
                roList.add(AbstractConnector.defaultTransformObject(schema, userRODetail));
            });
        log.debug(() -> "Time taken to fetch and return user details of " + roList.size() + " resource object for chunk " + chunkNum + " is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
        return roList;
    }

    /**
     * Order matters: cached roles leave the queue first, then the id mapping creates Role entries,
     * then types are read through the AC reference ids, and only entries typed COM get child lists
     * from both composite tables.
     */
    private void buildRoleDetails() throws ConnectorException {

        //first remove roles that are already present in cache to avoid calling SAP again for them.
        excludeCachedRoleFromRoleList(sapGRCConnectorService.getRoleDetails());
        //populate UUID for all the roles
        populateAccountRoleRefIdMapping();

        //populate other details of the role
        populateRoleOtherDetails(sapGRCConnectorService.getRoleDetails());

        //populate child roles of composite roles
        populateChildRolesComposite(sapGRCConnectorService.getRoleDetails());

        //populate child roles of composite role CUA
        populateChildRolesCompositeCUA(sapGRCConnectorService.getRoleDetails());

    }

    /**
     * Drops queued entries equal to an existing cache key so they are not read again; entries are
     * compared as queued, including any "system/" prefix.
     */
    private void excludeCachedRoleFromRoleList(Map<String, Role> roleDetails) {
        //remove roles which are already present in cache
        roleListInExecution.removeIf(e -> roleDetails.containsKey(e));
    }


    /**
     * Adds GRACRLCUARELAT children to every cached COM role. Conditions are grouped by 100, and
     * the last one in each group loses its trailing " OR" (3 characters), so "ROLEID1 EQ 'R1' OR"
     * becomes "ROLEID1 EQ 'R1'". Because the catch wraps the loop, a failed group is logged and
     * all later groups are skipped.
     */
    private void populateChildRolesCompositeCUA(Map<String, Role> roleDetails) {

        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        String condition = null;
        fields.add("ROLEID1");
        fields.add("ROLEID2");
        roleDetails.forEach((k, v) -> {

            if (v != null) {

                String roleType = v.getType();
                if (Util.isNotNullOrEmpty(roleType) && roleType.equalsIgnoreCase("COM")) {
                    conditions.add("ROLEID1 EQ '" + v.getRoleId() + "'" + " OR");
                }
            }
        });
        if (!Util.isEmpty(conditions)) {
            try {

                List<List<String>> conditionsBucket = Util.partition(conditions, 100);
                for (List<String> buc : conditionsBucket) {
                    condition = buc.get(buc.size() - 1);
                    buc.set(buc.size() - 1, condition.substring(0, condition.length() - 3));
                    Instant start = Instant.now();
                    List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACRLCUARELAT", buc, fields, READTABLEDELIMITER);
                    if (chunkNum == 1) {
                        log.debug(() -> "Time taken to fetch child roles of compposite CUA role is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
                    }


                    if (!Util.isEmpty(resultSet)) {
                        for (String roleRelation : resultSet) {
                            String valueColumnArray[] = roleRelation.split(READTABLEDELIMITER);
                            // Rows read "parent/child"; column 0 is the ROLEID1 from one of the
                            // conditions, so it names a cache entry whose child list receives
                            // column 1.
                            roleDetails.get(valueColumnArray[0]).getChildRoles().add(valueColumnArray[1]);
                        }
                    }

                }

            } catch (ConnectorException e) {
                log.warn(() -> "Error while getting child role mappings for composite CUA roles.", e);
            }
        }
    }


    /**
     * Same grouping and trailing-OR trim as the CUA variant, reading COMP_ROLEID/CHILD_ROLEID
     * pairs from GRACRLCOMPRL. Children from both tables end up in the same list, and a failure
     * skips the remaining groups with only a warning.
     */
    private void populateChildRolesComposite(Map<String, Role> roleDetails) {

        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        String condition = null;
        fields.add("COMP_ROLEID");
        fields.add("CHILD_ROLEID");
        roleDetails.forEach((k, v) -> {

            if (v != null) {

                String roleType = v.getType();
                if (Util.isNotNullOrEmpty(roleType) && roleType.equalsIgnoreCase("COM")) {
                    conditions.add("COMP_ROLEID EQ '" + v.getRoleId() + "'" + " OR");
                }
            }
        });
        if (!Util.isEmpty(conditions)) {
            try {
                List<List<String>> conditionsBucket = Util.partition(conditions, 100);
                for (List<String> cond : conditionsBucket) {

                    condition = cond.get(cond.size() - 1);
                    cond.set(cond.size() - 1, condition.substring(0, condition.length() - 3));
                    Instant start = Instant.now();

                    List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACRLCOMPRL", cond, fields, READTABLEDELIMITER);
                    if (chunkNum == 1) {
                        log.debug(() -> "Time taken to fetch child roles of composite role is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
                    }

                    if (!Util.isEmpty(resultSet)) {
                        for (String roleRelation : resultSet) {
                            String strarr[] = roleRelation.split(READTABLEDELIMITER);
                            roleDetails.get(strarr[0]).getChildRoles().add(strarr[1]);
                        }
                    }

                }

            } catch (ConnectorException e) {
                log.warn(() -> "Error while getting child role mappings for composite roles.", e);
            }
        }
    }

    /**
     * @param conditions : List of USER_ID conditions to query users for
     * @return userDetails : map of USER_ID to its basic details
     */
    private Map<String, Attributes<String, Object>> getUserBasicDetails(List<String> conditions) {
        // A failed GRACUSER read is logged and yields an empty map, so the chunk continues without
        // those users.
        Map<String, Attributes<String, Object>> userDetails = new HashMap<>();
        List<String> fields = new ArrayList<>();
        fields.add("USER_ID");
        fields.add("CONNECTOR");
        fields.add("FIRST_NAME");
        fields.add("LAST_NAME");
        fields.add("EMAIL");
        fields.add("PHONE");
        try {
            Instant start = Instant.now();
            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSER", conditions, fields, "DATA", READTABLEDELIMITER);
            if (chunkNum == 1) {
                log.debug(() -> "Time taken to fetch basic user details is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            }
            if (!Util.isEmpty(resultSet)) {
                userDetails.putAll(buildUserDetails(resultSet));
            }
        } catch (ConnectorException e) {
            log.warn(() -> "Error while getting user basic details.", e);
        }
        return userDetails;
    }

    /**
     * @param conditions  : List of USER_ID conditions to query user details for
     * @param userDetails : Map of String, attributes containing users details
     */
    private void getUserOtherDetails(List<String> conditions, Map<String, Map<String, Object>> userDetails) {
        // Field order fixes the column indices buildUserOtherDetailsMap reads: 2 user group, 3
        // user type, 4 valid from, 5 inactive, 6 valid to.
        List<String> fields = new ArrayList<>();
        fields.add("USER_ID");
        fields.add("CONNECTOR");
        fields.add("USER_GROUP");
        fields.add("USER_TYPE");
        fields.add("VALID_FROM");
        fields.add("INACTIVE");
        fields.add("VALID_TO");
        try {
            Instant start = Instant.now();
            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSERCONN", conditions, fields, "DATA", READTABLEDELIMITER);
            if (chunkNum == 1) {
                log.debug(() -> "Time taken to fetch user other details is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            }
            if (!Util.isEmpty(resultSet)) {
                buildUserOtherDetailsMap(resultSet, userDetails);
            }
        } catch (ConnectorException e) {
            log.warn(() -> "Error while getting user other details.", e);
        }
    }

    /**
     * @param conditions : Bunch of USER_ID conditions to query users for
     * @return Returns Map of String attributes containing Department and Manager ID
     */
    private Map<String, Map<String, Object>> getManagerDeptDetails(List<String> conditions) {
        // A failed read is logged and returns an empty map, leaving Manager ID and Department
        // unset.
        Map<String, Map<String, Object>> userManagerDeptDetails = new HashMap<>();
        List<String> fields = new ArrayList<>();
        fields.add("USER_ID");
        fields.add("MANAGER_ID");
        fields.add("DEPARTMENT");
        try {
            Instant start = Instant.now();
            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSER", conditions, fields, "DATA", READTABLEDELIMITER);
            if (chunkNum == 1) {
                log.debug(() -> "Time taken to fetch user manager details is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            }
            if (!Util.isEmpty(resultSet)) {
                userManagerDeptDetails.putAll(buildDepartmentManagerMap(resultSet));
            }
        } catch (ConnectorException e) {
            log.warn(() -> "Error while getting user Department/Manager details.", e);
        }
        return userManagerDeptDetails;
    }


    /**
     * Unlike the other loaders, this returns null on a failed query so getUserDetails can abort
     * the chunk instead of reporting users without roles.
     */
    private Map<String, Object> getUserRoles(List<String> conditions) {
        MultiMap userRolesDetails = new MultiValueMap();
        List<String> fields = new ArrayList<>();
        // With four fields, a row whose BUS_ROLEID is filled has four columns, which
        // buildUserRoleMap handles as a business role assignment.
        fields.add("USER_ID");
        fields.add("CONNECTOR");
        fields.add("ROLE_ID");
        fields.add("BUS_ROLEID");
        try {
            Instant start = Instant.now();
            List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACUSERROLE", conditions, fields, READTABLEDELIMITER);
            if (chunkNum == 1) {
                log.debug(() -> "Time taken to fetch user roles details is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            }
            if (!Util.isEmpty(resultSet)) {
                userRolesDetails.putAll(buildUserRoleMap(resultSet));
            }
        } catch (ConnectorException e) {
            log.warn(() -> "Error while getting roles assigned to a user.", e);
            return null;
        }
        return userRolesDetails;
    }

    /**
     * Profiles also go through buildUserRoleMap. With three columns, each row becomes
     * "system/profile" unless the profile matches the prefix pattern, and it is queued in
     * roleListInExecution like a role. A failure is logged and an empty map returned.
     */
    private Map<String, Object> getUserProfiles(List<String> conditions) {
        MultiMap userRolesDetails = new MultiValueMap();
        List<String> fields = new ArrayList<>();
        fields.add("USER_ID");
        fields.add("CONNECTOR");
        fields.add("PROFILE");
        try {
            Instant start = Instant.now();
            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSERPROFILE", conditions, fields, "DATA", READTABLEDELIMITER);
            if (chunkNum == 1) {
                log.debug(() -> "Time taken to fetch user profile details is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            }
            if (!Util.isEmpty(resultSet)) {
                userRolesDetails.putAll(buildUserRoleMap(resultSet));
            }
        } catch (ConnectorException e) {
            log.warn(() -> "Error while getting profiles assigned to a user.", e);
        }
        return userRolesDetails;
    }

    /**
     * @param userDetails   : List of string containing '/' separated values of User Other details
     * @param usersRODetails : Map of String, Attributes containing User Other details
     */
    private void buildUserOtherDetailsMap(List<String> userDetails, Map<String, Map<String, Object>> usersRODetails) {
        // One multi-valued map per attribute gathers the values from every system row of a user,
        // mostly as "system/value", and each list is then written as that attribute.
        Map<String, Object> user_grp = new MultiValueMap();
        Map<String, Object> user_type = new MultiValueMap();
        Map<String, Object> end_date = new MultiValueMap();
        Map<String, Object> start_date = new MultiValueMap();
        Map<String, Object> user_status = new MultiValueMap();


        if (!Util.isEmpty(userDetails)) {
            // String.split drops trailing empty strings, so a row whose last columns are empty is
            // shorter, and each length check guards its index. Rows for users without basic
            // details are skipped.
            userDetails.stream().filter(userRow -> userRow.contains(DELIMITER)).forEach(user -> {
                String userSplit[] = user.split(DELIMITER);
                int length = userSplit.length;
                String userId = userSplit[0].trim();
                String system = userSplit[1].trim();
                if (!usersRODetails.containsKey(userId)) {
                    return;
                }
                if (schema.getAttributeDefinition("User Group") != null && length >= 3 && Util.isNotNullOrEmpty(userSplit[2].trim()))
                {
                    user_grp.put(userId, system + DELIMITER + userSplit[2].trim());
                }

                 //add user type only when the system matches the user's System attribute
               if(schema.getAttributeDefinition("User Type") != null  && system.equalsIgnoreCase(Objects.toString(usersRODetails.get(userId).get("System"), null)) && length >= 4 && Util.isNotNullOrEmpty(userSplit[3].trim())) {
                     user_type.put(userId, userSplit[3].trim());
                 }

                // "00000000" counts as no date. Example: "JDOE/ERP/GRP/A/20200101" gives Valid
                // From "ERP/20200101".
                if (schema.getAttributeDefinition("Valid From") != null && length >= 5 && Util.isNotNullOrEmpty(userSplit[4].trim()) && !"00000000".equalsIgnoreCase(userSplit[4].trim())) {
                    start_date.put(userId, system + DELIMITER + userSplit[4].trim());
                }

                // Status needs the INACTIVE index to exist: any non-blank value makes that system
                // Inactive, blank means Active. When the inactive system equals the user's master
                // system from masterSystemMap, the account is also flagged IIQDisabled.
                if (schema.getAttributeDefinition("Status") != null && length >= 6)
                {
                    String status = "Active";

                    if(Util.isNotNullOrEmpty(userSplit[5].trim()))
                    {
                        status = "Inactive";
                        if(system.equalsIgnoreCase(masterSystemMap.get(userId)))
                            usersRODetails.get(userId).put("IIQDisabled", true);
                    }

                    user_status.put(userId, system + DELIMITER + status);
                }

                // Valid To follows the same rules as Valid From, reading the last column.
                if(schema.getAttributeDefinition("Valid To") != null && length >= 7 && Util.isNotNullOrEmpty(userSplit[6].trim()) && !"00000000".equalsIgnoreCase(userSplit[6].trim())) {
                    end_date.put(userId, system + DELIMITER + userSplit[6].trim());
                }
            });
            if (!Util.isEmpty(user_grp)) {
                prepareMultiValuedAttributes(user_grp, usersRODetails, "User Group");
            }
            if (!Util.isEmpty(user_type)) {
                prepareMultiValuedAttributes(user_type, usersRODetails, "User Type");
            }
            if (!Util.isEmpty(start_date)) {
                prepareMultiValuedAttributes(start_date, usersRODetails, "Valid From");
            }

            if (!Util.isEmpty(end_date)) {
                prepareMultiValuedAttributes(end_date, usersRODetails, "Valid To");
            }

            if (!Util.isEmpty(user_status)) {
                prepareMultiValuedAttributes(user_status, usersRODetails, "Status");
            }
        }
    }

    /**
     * Stores each user's collected list under attributeName, replacing any earlier value, and only
     * for users already present.
     */
    private void prepareMultiValuedAttributes(Map<String, Object> userDetails, Map<String, Map<String, Object>> usersRODetails, String attributeName) {
        userDetails.forEach((key, value) -> {
            if (usersRODetails.containsKey(key)) {
                Map<String, Object> userSpecificDetails = usersRODetails.get(key);
                userSpecificDetails.put(attributeName, value);
            }
        });
    }


    /**
     * @param userDetails : List of '/' separated String of User details
     * @return : Map of user id to its User details.
     */
    private Map<String, Attributes<String, Object>> buildUserDetails(List<String> userDetails) {
        // One Attributes per GRACUSER row, keyed by trimmed USER_ID, with the CONNECTOR recorded
        // in a new masterSystemMap. A user with several rows keeps only the last one in both maps.
        // With no rows, masterSystemMap is not recreated and keeps whatever it held.
        Map<String, Attributes<String, Object>> usersRODetails = new HashMap<>();

        if (!Util.isEmpty(userDetails)) {
            masterSystemMap = new HashMap<>();
            userDetails.stream().filter(userRow -> userRow.contains(DELIMITER)).forEach(user -> {
                Attributes<String, Object> userDetailsMap = new Attributes<>();
                String userSplit[] = user.split(DELIMITER);
                int length = userSplit.length;
                masterSystemMap.put(userSplit[0].trim(),userSplit[1].trim());
                if(schema.getAttributeDefinition("System") != null)
                    userDetailsMap.put("System", userSplit[1].trim());
                if (schema.getAttributeDefinition("First Name") != null && length >= 3 && Util.isNotNullOrEmpty(userSplit[2].trim())) {
                    userDetailsMap.put("First Name", userSplit[2].trim());
                }
                if (schema.getAttributeDefinition("Last Name") != null && length >= 4 && Util.isNotNullOrEmpty(userSplit[3].trim())) {
                    userDetailsMap.put("Last Name", userSplit[3].trim());

                }
                if (schema.getAttributeDefinition("Email") != null && length >= 5 && Util.isNotNullOrEmpty(userSplit[4].trim())) {
                    userDetailsMap.put("Email", userSplit[4].trim());
                }
                if (schema.getAttributeDefinition("Phone") != null && length >= 6 && Util.isNotNullOrEmpty(userSplit[5].trim())) {
                    userDetailsMap.put("Phone", userSplit[5].trim());
                }
                // User ID is set regardless of the schema checks, so every object carries its id.
                userDetailsMap.put("User ID", userSplit[0].trim());
                usersRODetails.put(userSplit[0].trim(), userDetailsMap);
            });
        }
        return usersRODetails;
    }

    /**
     * @param userDetails : '/' separated String of Department and Manager details
     * @return : Returns a Map of String, Attributes containing Department and Manager ID
     */
    private Map<String, Attributes<String, Object>> buildDepartmentManagerMap(List<String> userDetails) {
        // Rows are USER_ID/MANAGER_ID/DEPARTMENT. An empty manager keeps its middle slot, so
        // "JDOE//SALES" splits into three parts and sets only Department. Every row yields an
        // entry, possibly an empty one.
        Map<String, Attributes<String, Object>> usersRODetails = new HashMap<>();

        if (!Util.isEmpty(userDetails)) {
            userDetails.stream().filter(userRow -> userRow.contains(DELIMITER)).forEach(user -> {
                Attributes<String, Object> userDetailsMap = new Attributes<>();
                String userSplit[] = user.split(DELIMITER);
                int length = userSplit.length;
                if (length >= 2 && Util.isNotNullOrEmpty(userSplit[1].trim())) {
                    userDetailsMap.put("Manager ID", userSplit[1].trim());
                }
                if (length >= 3 && Util.isNotNullOrEmpty(userSplit[2].trim())) {
                    userDetailsMap.put("Department", userSplit[2].trim());
                }
                usersRODetails.put(userSplit[0].trim(), userDetailsMap);
            });
        }
        return usersRODetails;
    }

    /**
     * @param userDetails : List String of roles alloted to the users
     * @return : Map of user id to its roles
     */
    private Map<String, Object> buildUserRoleMap(List<String> userDetails) {
        // Parses GRACUSERROLE rows (USER_ID, CONNECTOR, ROLE_ID, BUS_ROLEID) and GRACUSERPROFILE
        // rows (USER_ID, CONNECTOR, PROFILE) into a multi-valued map of user id to entries, and
        // queues each role or profile id for the cache. Rows with an empty system add nothing.
        Map<String, Object> userDetailsMap = new MultiValueMap();
        if (!Util.isEmpty(userDetails)) {
            userDetails.stream().filter(userRow -> userRow.contains(DELIMITER)).forEach(user -> {
                String userSplit[] = user.split(DELIMITER);
                int length = userSplit.length;
                String key = userSplit[0].trim();
                String system = userSplit[1].trim();
                String roles = userSplit[2].trim();
                // Four columns: the ROLE_ID is stored with a "B-" marker and queued bare, and the
                // BUS_ROLEID is added once per user. Example: "JDOE/ERP/Z_R1/BR1" gives JDOE
                // "B-Z_R1" and "BR1" and queues "Z_R1".
                if (length >= 4 && Util.isNotNullOrEmpty(system)) {
                    userDetailsMap.put(key, "B-" + roles);
                    roleListInExecution.add(roles);
                    if (userDetailsMap.containsKey(key) && ((List) userDetailsMap.get(key)).contains(userSplit[3].trim())) {
                    } else
                        userDetailsMap.put(key, userSplit[3].trim());

                } else if (length == 3 && Util.isNotNullOrEmpty(system) && !Pattern.matches(pattern, roles)) {
                    // Three columns: a value not matching the prefix pattern is stored and queued
                    // as "system/value", e.g. "JDOE/ERP/Z_R1" gives "ERP/Z_R1"; with the default
                    // pattern a value such as "T_TEST" is dropped.
                    String roleId = system + DELIMITER + roles;
                    userDetailsMap.put(key, roleId);
                    roleListInExecution.add(roleId);
                }
            });
        }
        return userDetailsMap;
    }


    /**
     * Fetches the UUID of a role from the given table.
     *
     * @param destination
     * @param conditions
     * @param fieldsList
     * @param tablename
     * @return first matching value, or null if none found
     * @throws ConnectorException
     */
    protected String querySAPTableForRoleUUID(final JCoDestination destination, final List<String> conditions, final List<String> fieldsList, final String tablename) throws ConnectorException {
        // With "#" as delimiter and one requested column, each row is the bare value; when several
        // rows match, only the first is returned.
        String result = null;
        List<String> resultSet = querySAPTableToFetchRoleDetails(destination, tablename, conditions, fieldsList, "DATA", "#");
        if (!Util.isEmpty(resultSet)) {
            result = resultSet.get(0);
        }
        return result;
    }

    /**
     * This function executes RFC READ_TABLE function used to query SAP using the provided condition list.
     * Parsing errors are logged and skipped.
     *
     * @param destination
     * @param tablename
     * @param conditions
     * @param returnFields
     * @param resultName
     * @return list of rows read, or null if none were read
     * @throws ConnectorException
     */
    public List<String> querySAPTableToFetchRoleDetails(JCoDestination destination, String tableName, List<String> conditions, Collection<String> returnFields,
                                                        String resultName, String delimiter) throws ConnectorException {
        // Get the RFC Function
        JCoFunction function = sapGRCConnectorService.getFunction(destination, "RFC_READ_TABLE");
        // Stays null when the tolerated parse error is caught, which makes the method return null.
        List<String> dataSet = null;

        try {
            // Set import parameters
            function.getImportParameterList().setValue("QUERY_TABLE", tableName);

            // When the delimiter is null or empty, no DELIMITER parameter is set.
            if (Util.isNotNullOrEmpty(delimiter)) {
                function.getImportParameterList().setValue("DELIMITER", delimiter);
            }
            // All conditions become OPTIONS rows through setOptionsTable; with none, no OPTIONS
            // rows are sent.
            if (!Util.isEmpty(conditions)) {
                setOptionsTable(conditions, function);
            }

            // append all the fields needed
            if (!Util.isEmpty(returnFields)) {
                // One FIELDS row per field, in iteration order; callers' column indices depend on
                // this order.
                JCoTable fields = function.getTableParameterList().getTable("FIELDS");
                for (String field : returnFields) {
                    fields.appendRow();
                    fields.setValue("FIELDNAME", field);
                }
            }
            sapGRCConnectorService.executeFunction(destination, function);

            // get resultset
            dataSet = sapGRCConnectorService.getColumnValues(function, resultName, "WA");
        } catch (Exception e) {

            // Only the dynamic-entry parsing error is tolerated: it is logged and the method
            // returns null. Any other failure is rethrown with the table name appended.
            if (e.getMessage() != null && e.getMessage()
                    .contains("error has occurred while parsing a dynamic entry")) {
                log.warn(() -> "Parsing error while fetching role details from " + tableName, e);
            } else {

                throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
            }
        }
        // An empty result is reported as null, so callers check for null and empty alike.
        return ((dataSet != null) && (!(Util.isEmpty(dataSet)))) ? dataSet : null;
    }

    /**
     * Writes conditions into the OPTIONS table, one or two TEXT rows each. The first is written as
     * is. Later ones are split so the joining keyword starts a row: "ROLE_NAME IN ('A')" followed
     * by "ROLE_NAME IN ('B')" gives rows "ROLE_NAME IN ('A')", " OR ROLE_NAME IN", " ('B')".
     */
    private void setOptionsTable(List<String> conditions, JCoFunction function) {
        JCoTable options = function.getTableParameterList().getTable("OPTIONS");
        for (int count = 0; count < conditions.size(); count++) {
            String query = conditions.get(count);
            options.appendRow();
            String fqQuery = null;
            if (count > 0) {
                if (query.contains(" IN ")) {
                    // The index points just past "IN" (start of " IN " plus 3), so firstPart ends
                    // with IN and secondPart starts with the space before the value list.
                    int index = query.indexOf(" IN ") + 3;
                    String firstPart = query.substring(0, index);
                    String secondPart = query.substring(index);

                    fqQuery = new StringBuilder(" OR ").append(firstPart).toString();
                    options.setValue("TEXT", fqQuery);
                    options.appendRow();
                    fqQuery = secondPart;
                } else {
                    // Otherwise the condition must contain " = ": "ROLE_NAME = 'X'" becomes " AND
                    // ROLE_NAME" and " = 'X'", so such conditions are AND-joined; without " = ",
                    // arrOfStr[1] throws ArrayIndexOutOfBoundsException.
                    String[] arrOfStr = query.split(" = ");
                    fqQuery = new StringBuilder(" AND ").append(arrOfStr[0]).toString();
                    options.setValue("TEXT", fqQuery);
                    options.appendRow();
                    fqQuery = new StringBuilder(" = ").append(arrOfStr[1]).toString();
                }
            } else {
                fqQuery = query;
            }
            // Fills the current row with either the unchanged first condition or the second half
            // of a split one.
            options.setValue("TEXT", fqQuery);
        }
    }

    /**
     * Looks up the role name for a role identity given as "system/uuid" or "uuid".
     *
     * @param identity
     * @return map with the role name, UUID and, for system roles, the system
     * @throws ConnectorException
     */
    public Map<String, String> getRoleNameFromUUID(String identity, JCoDestination jcoDestination) throws ConnectorException {
        // "ERP/ABC" reads ROLE_NAME from GRACRLCONN where ROLE_ID is 'ABC' and returns ROLE_NAME,
        // System ERP and UUID ABC, using ABC as the name when no row matches. A bare "ABC" reads
        // GRACROLE by ROLEID and leaves ROLE_NAME out when nothing matches. Only the first two
        // parts are used.
        Map<String, String> roleMap = new HashMap<>();
        List<String> fields = new ArrayList<>();
        String UUID = null;
        fields.add("ROLE_NAME");
        List<String> conditions = new ArrayList<>();

        String[] str = identity.split(DELIMITER);
        if (str.length == 1) {
            UUID = str[0];
            conditions.add("ROLEID = '" + StringUtils.replace(UUID, "'", "''") + "'");
            List<String> resultSet = sapGRCConnectorService.querySAPTable(jcoDestination, "GRACROLE", conditions, fields, "DATA", "#");
            if (!Util.isEmpty(resultSet)) {
                roleMap.put("ROLE_NAME", resultSet.get(0));

            }
        } else if (str.length > 1) {
            String system = str[0];
            UUID = str[1];
            conditions.add("ROLE_ID = '" + StringUtils.replace(UUID, "'", "''") + "'");
            List<String> resultSet = sapGRCConnectorService.querySAPTable(jcoDestination, "GRACRLCONN", conditions, fields, "DATA", "#");
            if (!Util.isEmpty(resultSet)) {
                roleMap.put("ROLE_NAME", resultSet.get(0));
            } else {
                roleMap.put("ROLE_NAME", UUID);
            }
            roleMap.put("System", system);

        }
        // UUID is always put, as null when identity splits into no parts, for example "/".
        roleMap.put("UUID", UUID);

        return roleMap;
    }

    /**
     * Fetches information related to type of roles
     *
     * @param roleDetails : Role details for which other details need to be fetched.
     */
    public void populateRoleOtherDetails(Map<String, Role> roleDetails) throws ConnectorException {
        // Covers every cache entry, not only new ones. Each entry's AC reference id is used as the
        // GRACROLE ROLEID, and each returned ROLEID is mapped back to the role id through the
        // service's AC reference mapping so ROLE_TYPE can be set. Grouping by 100 and the
        // trailing-OR trim match the other role loaders. Failures propagate to getUserDetails.
        List<String> fields = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        fields.add("ROLEID");
        fields.add("ROLE_TYPE");
        String condition = null;

        roleDetails.forEach((k, v) -> {
            conditions.add("ROLEID = '" + v.getRoleAccRefId() + "'" + " OR");
        });

        List<List<String>> conditionsBucket = Util.partition(conditions, 100);
        for (List<String> cond : conditionsBucket) {
            condition = cond.get(cond.size() - 1);
            cond.set(cond.size() - 1, condition.substring(0, condition.length() - 3));
            Instant start = Instant.now();
            List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACROLE", cond, fields, READTABLEDELIMITER);
            if (chunkNum == 1) {
                log.debug(() -> "Time taken to fetch role other details is : " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            }
            if (!Util.isEmpty(resultSet)) {
                for (String roleRelation : resultSet) {
                    String strarr[] = roleRelation.split(READTABLEDELIMITER);
                    String roleID = sapGRCConnectorService.getAcRefRoleIdMapping().get(strarr[0]);
                    roleDetails.get(roleID).setType(strarr[1]);
                }
            }
        }
    }

    /**
     * Fetches the account reference role ids of the roles in roleListInExecution and caches them.
     *
     * @throws ConnectorException
     */
    public void populateAccountRoleRefIdMapping() throws ConnectorException {

        // Queued roles are grouped by 100, and a "system/id" entry queries only its id. Each
        // GRACRLCONN row that has both ROLE_ID and AC_REF_ROLE_ID creates a cache entry and the
        // reverse mapping. Rows lacking the reference id create nothing, which is why
        // skipBlankAcRefIdRoles later drops those roles.
        String roleUUID = null;
        String condition = null;
        List<String> fields = new ArrayList<>();
        fields.add("ROLE_ID");
        fields.add("AC_REF_ROLE_ID");
        List<String> conditions = null;

        List<List<String>> roleBucket = Util.partition(roleListInExecution, 100);
        for (List<String> bucket : roleBucket) {
            conditions = new ArrayList<>();
            for (String role : bucket) {
                String[] roleArr = null;
                roleArr = role.split(DELIMITER);
                if (roleArr.length > 1) {
                    roleUUID = roleArr[1];
                    conditions.add("ROLE_ID = '" + roleUUID + "' OR");
                } else {
                    conditions.add("ROLE_ID = '" + role + "' OR");
                }

            }
            if (!conditions.isEmpty()) {
                condition = conditions.get(conditions.size() - 1);
                conditions.set(conditions.size() - 1, condition.substring(0, condition.length() - 3));

                Instant startChunkStartTime = Instant.now();

                List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACRLCONN", conditions, fields, READTABLEDELIMITER);
                if (chunkNum == 1) {
                    log.debug(() -> "Time taken to fetch account reference role ids is : " + sapGRCConnectorService.getTimeDiff(startChunkStartTime) + "ms");
                }
                if (!Util.isEmpty(resultSet)) {
                    for (String roleRelation : resultSet) {
                        String valueColumnArray[] = roleRelation.split(READTABLEDELIMITER);
                        if (valueColumnArray.length > 1) {
                            sapGRCConnectorService.addToRoleDetails(valueColumnArray[0], new Role(valueColumnArray[0], null, valueColumnArray[1]));
                            sapGRCConnectorService.addToAcRefRoleIdMapping(valueColumnArray[1], valueColumnArray[0]);
                        }

                    }
                }

            }
        }
        // Reached only when every group succeeded; a thrown ConnectorException leaves the queue
        // filled.
        roleListInExecution.clear();
    }

    /**
     * Fetches unique identifier of a role.
     *
     * @param roleMap : Map of Role details for which UUID needs to be fetched
     * @return Role UUID
     * @throws ConnectorException
     */
    public String getRoleUUID(Map<String, Object> roleMap, JCoDestination jcoDestination) throws ConnectorException {
        // Resolves a role's UUID from its Role Type, Role Name, System, Landscape and Role UUID
        // attributes, returning null when no lookup applies or none matches.
        String UUID = null;
        String roleType = (String) roleMap.get("Role Type");
        String roleName = (String) roleMap.get("Role Name");
        String system = (String) roleMap.get("System");
        String landscape = (String) roleMap.get("Landscape");
        String roleID = (String) roleMap.get("Role UUID");

        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        try {
            // BUS: a supplied Role UUID wins; otherwise GRACROLE is searched by landscape and
            // name. setOptionsTable AND-joins the two conditions, for example "CONNECTOR_GRP =
            // 'L1'", " AND ROLE_NAME", " = 'R'".
            if ("BUS".equals(roleType)) {
                if (Util.isNotNullOrEmpty(roleID)) {
                    UUID = roleID;
                } else {
                    fields.add("ROLEID");
                    conditions.add("CONNECTOR_GRP = " + "'" + StringUtils.replace(landscape, "'", "''") + "'");
                    conditions.add("ROLE_NAME = " + "'" + StringUtils.replace(roleName, "'", "''") + "'");
                    UUID = querySAPTableForRoleUUID(jcoDestination, conditions, fields, "GRACROLE");
                }
            } else if ("PRF".equals(roleType) || "PDP".equals(roleType)) {

            } else {
                // PRF and PDP fall through with null; every other type searches GRACRLCONN by
                // system and role name.
                fields.add("ROLE_ID");
                conditions.add("CONNECTOR = " + "'" + StringUtils.replace(system, "'", "''") + "'");
                conditions.add("ROLE_NAME = " + "'" + StringUtils.replace(roleName, "'", "''") + "'");
                UUID = querySAPTableForRoleUUID(jcoDestination, conditions, fields, "GRACRLCONN");
            }
        } catch (ConnectorException e) {
            // Failures are logged and null returned, except a message containing NOT_AUTHORIZED,
            // which is rethrown.
            log.warn(() -> "Exception while fetching UUID for role " + roleName, e);
            if (e.getMessage() != null && e.getMessage().contains("NOT_AUTHORIZED"))
                throw e;
        }
        return UUID;
    }


    /**
     * Provides information related to Business Role hierarchy.
     *
     * @param roleID : Role UUID for which the hierachy needs to be fetched.
     * @return List of childroles of business and composite role.
     */
    public List<String> getBUSHierarchy(String roleID, JCoDestination jcoDestination) throws ConnectorException {
        // Returns null when the role has no relations; otherwise business role names, then
        // "system/profile" entries, then "system/role" entries. Any ConnectorException is logged
        // and rethrown.
        List<String> associatedChildRoles = null;

        try {
            // Raw multi-valued map whose keys BB, BP and BO each hold a list of related role ids.
            Map businessRoleRelMap = getBusinessRoleRelation(roleID, jcoDestination);
            if (!Util.isEmpty(businessRoleRelMap)) {
                associatedChildRoles = new ArrayList<>();
                if (businessRoleRelMap.get("BB") != null) {
                    List<String> businessRoles = (List<String>) businessRoleRelMap.get("BB");
                    // The three detail helpers read through the jcoDestination field, not this
                    // method's parameter.
                    List<String> businessRolesDetails = getAssociatedBusinessRoleDetails(businessRoles);
                    if (!Util.isEmpty(businessRolesDetails))
                        associatedChildRoles.addAll(businessRolesDetails);
                }
                if (businessRoleRelMap.get("BP") != null) {
                    List<String> profileRoleIds = (List<String>) businessRoleRelMap.get("BP");
                    List<String> profileDetails = getAssociatedProfileDetails(profileRoleIds);
                    if (!Util.isEmpty(profileDetails))
                        associatedChildRoles.addAll(profileDetails);
                }
                if (businessRoleRelMap.get("BO") != null) {
                    List<String> roleIds = (List<String>) businessRoleRelMap.get("BO");
                    List<String> roleDetails = getChildRoleDetails(roleIds);
                    if (!Util.isEmpty(roleDetails))
                        associatedChildRoles.addAll(roleDetails);
                }
            }
        } catch (ConnectorException e) {
            log.warn(() -> "Exception occured while getting business role hierarchy.");
            throw e;
        }


        return associatedChildRoles;
    }

    /**
     * Method to query SAP table - GRACROLE
     *
     * @param businessRoleIds
     * @return list containing all role details for the provided role ids.
     * @throws ConnectorException
     */
    private List<String> getAssociatedBusinessRoleDetails(List<String> businessRoleIds) throws ConnectorException {
        // Ids are quote-escaped and each becomes ROLEID IN ('id'). With "$" as delimiter and one
        // field, each row is a role name, returned trimmed. Returns null when there are no ids or
        // no rows.
        List<String> businessRolesDetails = null;
        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        if (!Util.isEmpty(businessRoleIds)) {
            businessRoleIds.stream().filter(Objects::nonNull).forEach(roleUUID -> {
                if (roleUUID.contains("'")) {
                    roleUUID = roleUUID.replace("'", "''");
                }
                // append all the conditions
                conditions.add("ROLEID IN ('" + roleUUID + "')");
            });
            fields.add("ROLE_NAME");
            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACROLE", conditions, fields, "DATA", "$");
            if (!Util.isEmpty(resultSet)) {
                businessRolesDetails = new ArrayList<>();
                for (String businessRole : resultSet) {
                    businessRolesDetails.add(businessRole.trim());
                }
            }
        }
        return businessRolesDetails;
    }

    /**
     * Method to query SAP table - GRACPROFILE
     *
     * @param profileRoleIds
     * @return list containing all role details for the provided role ids.
     * @throws ConnectorException
     */
    private List<String> getAssociatedProfileDetails(List<String> profileRoleIds) throws ConnectorException {
        // Fields are PROFILE then CONNECTOR, so row "P_FI$ERP" becomes "ERP/P_FI", and a row
        // without a second column keeps only the profile. Returns null when there are no ids or no
        // rows.
        List<String> profileDetails = null;
        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        if (!Util.isEmpty(profileRoleIds)) {
            profileRoleIds.stream().filter(Objects::nonNull).forEach(roleUUID -> {
                if (roleUUID.contains("'")) {
                    roleUUID = roleUUID.replace("'", "''");
                }
                // append all the conditions
                conditions.add("AC_REF_ROLE_ID IN ('" + roleUUID + "')");

            });

            fields.add("PROFILE");
            fields.add("CONNECTOR");

            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACPROFILE", conditions, fields, "DATA", "$");
            if (!Util.isEmpty(resultSet)) {
                profileDetails = new ArrayList<>();
                for (String profile : resultSet) {
                    // "$" is a regex end anchor for String.split and has to be escaped to split on
                    // the character.
                    String[] valueColumnArray = profile.split("\\$");
                    if (valueColumnArray.length > 1) {
                        profileDetails.add(valueColumnArray[1].trim() + DELIMITER + valueColumnArray[0].trim());
                    } else {
                        profileDetails.add(valueColumnArray[0].trim());
                    }
                }
            }
        }
        return profileDetails;
    }

    /**
     * Method to query SAP table - GRACRLCONN
     *
     * @param roleIds
     * @return list containing all role details for the provided role ids.
     * @throws ConnectorException
     */
    private List<String> getChildRoleDetails(List<String> roleIds) throws ConnectorException {
        // Looks roles up in GRACRLCONN by AC_REF_ROLE_ID and formats each as "system/name" just as
        // profiles are formatted; null for no ids or no rows.
        List<String> roleDetails = null;
        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        if (!Util.isEmpty(roleIds)) {
            roleIds.stream().filter(Objects::nonNull).forEach(roleUUID -> {
                if (roleUUID.contains("'")) {
                    roleUUID = roleUUID.replace("'", "''");
                }
                // append all the conditions
                conditions.add("AC_REF_ROLE_ID IN ('" + roleUUID + "')");

            });

            fields.add("ROLE_NAME");
            fields.add("CONNECTOR");

            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACRLCONN", conditions, fields, "DATA", "$");
            if (!Util.isEmpty(resultSet)) {
                roleDetails = new ArrayList<>();
                String[] valueColumnArray = null;
                for (String roleRelation : resultSet) {
                    valueColumnArray = roleRelation.split("\\$");
                    if (valueColumnArray.length > 1) {
                        roleDetails.add(valueColumnArray[1].trim() + DELIMITER + valueColumnArray[0].trim());
                    } else {
                        roleDetails.add(valueColumnArray[0].trim());
                    }
                }
            }
        }
        return roleDetails;
    }

    /**
     * Method to query SAP table - GRACROLERELAT
     *
     * @param roleID
     * @return map containing business role hierachy.
     * @throws ConnectorException
     */
    private Map getBusinessRoleRelation(String roleID, JCoDestination jcoDestination) throws ConnectorException {
        // Groups GRACROLERELAT rows under relation type. "R1$R2$BB" files R2 under BB, "R1$R4$BP"
        // under BP, and any other type, including a blank one that leaves only two columns such as
        // "R1$R3", under BO. Keys are multi-valued, and the result is null when nothing matches.
        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        fields.add("ROLEID1");
        fields.add("ROLEID2");
        fields.add("RELAT_TYPE");
        Map assocaitedRoleMap = null;
        if (roleID.contains("'")) {
            roleID = roleID.replace("'", "''");
        }
        // append all the conditions
        conditions.add("ROLEID1 = '" + roleID + "'");
        List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACROLERELAT", conditions, fields, "$");
        if (!Util.isEmpty(resultSet)) {
            assocaitedRoleMap = new MultiValueMap();
            for (String roleRelation : resultSet) {
                String relationType = "";
                String[] valueColumnArray = roleRelation.split("\\$");
                if (valueColumnArray.length > 1) {
                    if (valueColumnArray.length > 2) {
                        relationType = valueColumnArray[2];
                    }
                    //BB => business - business
                    if ("BB".equalsIgnoreCase(relationType) || "BP".equalsIgnoreCase(relationType))
                        assocaitedRoleMap.put(valueColumnArray[2], valueColumnArray[1]);
                    else
                        assocaitedRoleMap.put("BO", valueColumnArray[1]);
                }
            }
        }
        return assocaitedRoleMap;
    }

    /**
     * Returns information regarding CUA (composite) role child roles.
     *
     * @param roleID
     * @return List of child roles of a composite role.
     * @throws ConnectorException
     */
    public List<String> getCOMHierarchy(String roleID, JCoDestination jcoDestination) throws ConnectorException {
        // Reads the composite's child ids from GRACRLCOMPRL, then their names and systems from
        // GRACRLCONN, returning "system/name" entries. An empty list means children were found but
        // none resolved; null means no children.
        List<String> associatedChildRoles = null;
        List<String> associatedRolesUUID = getCompositeRoleRelation(roleID, jcoDestination);
        if (!Util.isEmpty(associatedRolesUUID)) {
            List<String> conditions = new ArrayList<>();
            List<String> fields = new ArrayList<>();
            associatedChildRoles = new ArrayList<>();
            associatedRolesUUID.stream().filter(Objects::nonNull).forEach(roleUUID -> {
                if (roleUUID.contains("'")) {
                    roleUUID = roleUUID.replace("'", "''");
                }
                // append all the conditions
                conditions.add("ROLE_ID IN ('" + roleUUID + "')");
            });
            fields.add("ROLE_NAME");
            fields.add("CONNECTOR");

            List<String> resultSet = sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACRLCONN", conditions, fields, "DATA", "$");
            if (!Util.isEmpty(resultSet)) {
                String[] valueColumnArray = null;
                for (String roleRelation : resultSet) {
                    valueColumnArray = roleRelation.split("\\$");
                    if (valueColumnArray.length > 1) {
                        associatedChildRoles.add(valueColumnArray[1].trim() + DELIMITER + valueColumnArray[0].trim());
                    } else {
                        associatedChildRoles.add(valueColumnArray[0].trim());
                    }
                }
            }
        }
        return associatedChildRoles;
    }

    /**
     * Method to query SAP table - GRACRLCOMPRL
     *
     * @param roleID
     * @return list containing all roles that belong to the given composite role.
     * @throws ConnectorException
     */
    private List<String> getCompositeRoleRelation(String roleID, JCoDestination jcoDestination) throws ConnectorException {
        // Rows are COMP_ROLEID$CHILD_ROLEID, and only the child id is kept; rows without a second
        // column are skipped.
        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        List<String> associatedRolesUUID = null;
        if (roleID.contains("'")) {
            roleID = roleID.replace("'", "''");
        }
        // append all the conditions
        conditions.add("COMP_ROLEID = '" + roleID + "'");
        fields.add("COMP_ROLEID");
        fields.add("CHILD_ROLEID");

        List<String> resultSet = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACRLCOMPRL", conditions, fields, "$");
        if (!Util.isEmpty(resultSet)) {
            associatedRolesUUID = new ArrayList<>();
            for (String roleRelation : resultSet) {
                String[] valueColumnArray = roleRelation.split("\\$");
                if (valueColumnArray.length > 1) {
                    associatedRolesUUID.add(valueColumnArray[1]);
                }
            }
        }

        return associatedRolesUUID;
    }

    /**
     * Reads BPROC, BSUBPROC, ROLE_STATUS, ROLEID, CONNECTOR_GRP and ROLE_NAME from GRACROLE for
     * every role name in the list, OR-joined by setOptionsTable. Results are keyed
     * "landscape/name". Failures log and return what was built, except NOT_AUTHORIZED, which is
     * rethrown.
     */
    public Map<String, Attributes<String, Object>> getAdditionalRoleDetails(List<Resource> roleList) throws ConnectorException {
        Map<String, Attributes<String, Object>> roleDetails = new HashMap<>();
        List<String> conditions = new ArrayList<>();

        try {
            List<String> roleNames = roleList.stream().filter(e -> e.containsKey("Role Name")).map(e -> (String) e.get("Role Name")).collect(Collectors.toList());
            roleNames.stream().filter(Util::isNotNullOrEmpty).forEach(userId -> {
                if (userId.contains("'")) {
                    userId = userId.replace("'", "''");
                }
                conditions.add("ROLE_NAME IN ('" + userId + "')");
            });
            List<String> fields = new ArrayList<>();
            fields.add("BPROC");
            fields.add("BSUBPROC");
            fields.add("ROLE_STATUS");
            fields.add("ROLEID");
            fields.add("CONNECTOR_GRP");
            fields.add("ROLE_NAME");

            Instant start = Instant.now();
            List<String> resultSet = querySAPTableToFetchRoleDetails(jcoDestination, "GRACROLE", conditions, fields, "DATA", "#");
            log.debug(() -> "Time taken to fetch additional role details is: " + sapGRCConnectorService.getTimeDiff(start) + "ms");
            if (!Util.isEmpty(resultSet)) {
                createMapOfAdditionalAttrs(roleDetails, resultSet);
            }

        } catch (ConnectorException e) {
            log.warn(() -> "Exception while getting attribute details for roles", e);
            if (e.getMessage() != null && e.getMessage().contains("NOT_AUTHORIZED"))
                throw e;
        }
        return roleDetails;
    }

    /**
     * Maps "#" rows to attribute sets in field order. "FIN#AP#ACTIVE#123#LS1#Z_R" gives Business
     * Process FIN, Sub Process AP, Role Status ACTIVE, Role UUID 123 under key "LS1/Z_R". Later
     * rows with the same key replace earlier ones.
     */
    private Map<String, Attributes<String, Object>> createMapOfAdditionalAttrs(Map<String, Attributes<String, Object>> roleDetails, List<String> resultSet) {
        resultSet.stream().filter(userRow -> userRow.contains("#")).forEach(result -> {
                    String userSplit[] = result.split("#");
                    int length = userSplit.length;
                    Attributes<String, Object> resourceObjMap = new Attributes<>();
                    resourceObjMap.put("Business Process", userSplit[0].trim());
                    if (length > 1)
                        resourceObjMap.put("Sub Process", userSplit[1].trim());
                    if (length > 2)
                        resourceObjMap.put("Role Status", userSplit[2].trim());
                    if (length > 3)
                        resourceObjMap.put("Role UUID", userSplit[3].trim());
                    String Landscape = null;
                    String RoleName = null;
                    if (length > 4) {
                        Landscape = userSplit[4].trim();
                    }
                    if (length > 5) {
                        RoleName = userSplit[5].trim();
                    }
                    // Missing landscape or name columns appear as the text "null" in the key, e.g.
                    // "null/null" for a row of only four columns.
                    String rolekey = Landscape + DELIMITER + RoleName;
                    roleDetails.put(rolekey, resourceObjMap);
                }
        );
        return roleDetails;
    }

}
