package branobex.connector.successfactors;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.net.MalformedURLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Aggregates and fetches SuccessFactors groups as ResourceObjects of type "group", optionally
 * adding a "Roles" attribute built by inverting the role-to-groups data from
 * SuccessFactorsRoleAggregator.
 */
public class SuccessFactorsGroupAggregator {
    private static ConnectorLogger log = null;

    private Application application;
    private SuccessFactorsRestSDKService restSDKService;
    private SuccessFactorsRoleAggregator successFactorsRoleAggregator;
    private boolean isRoleAttrAddedToSchema;
    private int groupCount;
    private Map<String, List<String>> groupRolesMap;
    private EndpointConfig groupAggregationEndpoint;
    private int pageCounter;
    private int groupsPerPage;

    static {
        log = ConnectorLogger.getLogger(SuccessFactorsGroupAggregator.class);
    }

    public void setRoleAttrAddedToSchema(boolean isRoleAttrAddedToSchema) {
        this.isRoleAttrAddedToSchema = isRoleAttrAddedToSchema;
    }

    public SuccessFactorsGroupAggregator(Application app, String objectType) throws ConnectorException {
        this.groupRolesMap = new HashMap<>();
        this.pageCounter = 0;
        this.groupsPerPage = 0;

        this.application = app;
        this.restSDKService = new SuccessFactorsRestSDKService(app.getAttributes());
        this.successFactorsRoleAggregator = new SuccessFactorsRoleAggregator(app);

        Schema schema = this.application.getSchema(objectType);
        // Role data is attached to groups only when the schema for objectType defines a "Roles"
        // attribute; setRoleAttrAddedToSchema can override this afterwards.
        this.isRoleAttrAddedToSchema = SFUtil.isAttributeAddedInSchema(schema, "Roles");
    }

    /**
     * Iterate each object of type groups if roles attribute is added to schema then details of roles assigned to groups also get added.
     * @param objectType name of the schema used to get schema information.
     * @return an iterator over ResourceObjects of group objects
     */
    public CloseableIterator<ResourceObject> iterateGroups(String objectType) throws ConnectorException  {
        Schema applicationSchema = this.application.getSchema(objectType);
        //Fill groupRolesMap which will have groupId as key and list of roles assigned to it as value.
        if(this.isRoleAttrAddedToSchema) {
            // This must run before iteration, because buildGroupObject looks up each group's roles
            // in groupRolesMap by its GroupID.
            this.fillGroupMapWithRoles();
        }
        // Create endpoint and prepares pagination.
        int groupCount = Integer.parseInt(this.restSDKService.getGroupCount());
        // The endpoint is sized from the server's total group count. The local groupCount hides
        // the field of the same name, which instead totals the groups fetched page by page.
        this.groupAggregationEndpoint = this.restSDKService.createEndpointForGroupAggregation(groupCount);
        return new SuccessFactorsGroupIterator(applicationSchema);
    }

    /**
     * Calls other methods to create mapping for roles.
     */
    private void fillGroupMapWithRoles() throws ConnectorException
    {
        Map<String, List<String>> roleGroupsMap = new HashMap<>();
        roleGroupsMap = this.createMappingOfGroupsForRole();
        //Fill groupRolesMap which will have groupId as key and list of roles assigned to it as value.
        this.groupRolesMap = this.createMappingOfRolesForGroup(roleGroupsMap);
    }

    /**
     *Aggregates Roles and extract assigned group to it.
     * @return return map which will have RoleId as key and List of Group assigned to it as value.
     */
    private Map<String, List<String>> createMappingOfGroupsForRole() throws ConnectorException {
        Map<String, List<String>> roleGroupMap = new HashMap<>();
        ResourceObject roleObj = null;
        CloseableIterator<ResourceObject> roleIterator =  this.successFactorsRoleAggregator.iterateRoles("role");
        while(roleIterator.hasNext()) {
            roleObj = roleIterator.next();
            // A later role with the same identity replaces the earlier entry. The "Groups" value
            // may be null, and createMappingOfRolesForGroup skips it.
            roleGroupMap.put(roleObj.getIdentity(), (List<String>) roleObj.get("Groups"));
        }
        return roleGroupMap;
    }

    /**
     * Get roles assigned to Group.
     * @param roleGroupMap return by @createMappingOfGroupsForRole() method.
     *
     * @return return a list of role assigned to group with group Id as key.
     */
    private Map<String, List<String>> createMappingOfRolesForGroup(Map<String, List<String>> roleGroupMap){
        // Inverts role-to-groups into group-to-roles. For example, R1 -> [G1, G2] and R2 -> [G1]
        // give G1 -> [R1, R2] and G2 -> [R1]. Role order follows HashMap iteration, and a group
        // repeated in one role's list gets that role twice.
        Map<String, List<String>> groupRoleMap = new HashMap<>();
        List<String> roles = null;
        for (Map.Entry<String, List<String>> roleGroups : roleGroupMap.entrySet()) {
            if(!Util.isEmpty(roleGroups.getValue())) {
                for (String group : roleGroups.getValue()) {
                    roles = new ArrayList<>();
                    if (groupRoleMap.containsKey(group)) {
                        roles.addAll(groupRoleMap.get(group));
                    }
                    roles.add(roleGroups.getKey());
                    groupRoleMap.put(group, roles);
                }
            }
        }
        return groupRoleMap;
    }

    /**
     * Method to get existing group details from your source system or backend system.
     *
     * @param groupId groupId whose details needs to be get
     *
     * @return resource object
     *
     */
    public ResourceObject getGroup(String objectType, String groupId) throws ConnectorException, ObjectNotFoundException {
        ResourceObject resourceObj = null;
        try {
            //Fill groupRolesMap which will have groupId as key and list of roles assigned to it as value.
            if (this.isRoleAttrAddedToSchema) {
                // The whole role map is rebuilt on every call, so each single-group lookup runs a
                // full role aggregation.
                this.fillGroupMapWithRoles();
            }
            List<HashMap<String, Object>> listOfResource = (List) this.restSDKService.fetchGroup(groupId);
            HashMap<String, Object> resourceObjMap = null;
            if (!Util.isEmpty(listOfResource)) {
                // Only the first returned record is used. A missing or empty GroupName is reported
                // as not found, the same as no record.
                resourceObjMap = listOfResource.get(0);

                //Fetching groupName from resource hashmap object.
                String groupName = (String) resourceObjMap.get("GroupName");
                if (Util.isNotNullOrEmpty(groupName)) {
                    //Creating resource object with identity and displayIdentity.
                    resourceObj = new ResourceObject(groupId, groupName, "group");
                    //Creating a resource object based on current schema.
                    this.buildGroupObject(this.application.getSchema(objectType).getAttributeNames(), resourceObj, resourceObjMap);
                    return resourceObj;
                }
            }
            throw new ObjectNotFoundException("Group ID " + groupId + " not found.");
        }catch (MalformedURLException e) {
            log.error(()-> "MalformedURLException while fetching group " + groupId, e);
            throw new ConnectorException(e);
        }catch (ConnectorException e) {
            log.error(()-> "ConnectorException while fetching group " + groupId, e);
            throw e;
        }
    }

    /**
     * Add attributes to ResourceObject instance
     *
     * @param schemaAttrs
     * @param resourceObj
     * @param groupMap
     */
    public void buildGroupObject(List<String> schemaAttrs, ResourceObject resourceObj, HashMap<String, Object> groupMap){
        Attributes resourceObjMap = new Attributes();
        groupMap.forEach((key, value) -> {
            // Roles are keyed on GroupID whether or not GroupID is a schema attribute. A group
            // with no roles gets a null "Roles" value.
            if(key.equals("GroupID") && this.isRoleAttrAddedToSchema){
                //adding Roles attribute into attributes
                resourceObjMap.put("Roles", this.groupRolesMap.get(value));
            }
            // Keys that are not schema attributes are dropped.
            if (schemaAttrs.contains(key)) {
                if (key.equals("LastModifiedDate")) {
                    value = this.convertDateToGMTFormat(value);
                }  else if (key.equals("IsStaticGroup")) {
                    value = (value == null ? "false" : value);
                }
                resourceObjMap.put(key, Util.otos(value));
            }
        });
        resourceObj.setAttributes(resourceObjMap);
    }

    /**
     * Converts a date value holding epoch milliseconds to an ISO-8601 instant string.
     */
    private Object convertDateToGMTFormat(Object utcDate)
    {
        Object result = null;
        if(utcDate != null) {
            // All non-digit characters are removed before parsing. For example,
            // "/Date(1700000000000)/" becomes 1700000000000, which yields "2023-11-14T22:13:20Z".
            // A value with no digits makes Long.parseLong throw.
            String date = utcDate.toString().replaceAll("[^0-9]", "");
            Instant newDate = Instant.ofEpochMilli(Long.parseLong(date));
            result = String.valueOf(newDate);
        }else {
            result = utcDate;
        }
        return result;
    }

    /**
     * inner class of SuccessFactorsGroupAggregator to aggregate group objects
     */
    private class SuccessFactorsGroupIterator extends AbstractObjectIterator<ResourceObject>{
        private Iterator<Resource> iterator = null;
        public SuccessFactorsGroupIterator(Schema schema) {
            super(schema);
        }

        @Override
        public boolean hasNext() {
            //If there are no more objects in the fetched groups list
            if (this.iterator == null || (!iterator.hasNext()
                    && !groupAggregationEndpoint.getPagingProcessor().isTerminate())) {
                // A new page is fetched only when no page is loaded yet, or the current one is
                // used up and paging has not terminated. An empty page leaves the old, exhausted
                // iterator in place, so hasNext returns false.
                try {
                    Instant start = Instant.now();
                    //Fetching groups from the SuccessFactors server.
                    List<Resource> fetchedGroups = (List<Resource>) (List) restSDKService.fetchGroups(groupAggregationEndpoint);
                    if(!Util.isEmpty(fetchedGroups)) {
                        groupsPerPage = fetchedGroups.size();
                        ++pageCounter;
                        // This counts every record fetched, including ones that next() later
                        // rejects.
                        groupCount += groupsPerPage;
                        iterator = fetchedGroups.iterator();
                        log.debug(()-> new StringBuilder("Time taken to fetch ").append(groupsPerPage)
                                .append(" group on page ").append(pageCounter).append(" is : ")
                                .append(SuccessFactorsStatisticMeter.getTimeDiff(start)).append(" milliseconds").toString());
                    }
                }  catch (Exception e) {
                    log.error(()-> "Exception in hasNext while aggregating groups ", e);
                    // Wrapped unchecked because hasNext cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
            }
            if (!Util.isEmpty(iterator)) {
                return this.iterator.hasNext();
            }
            return false;
        }

        @Override
        public ResourceObject next() {
            HashMap<String, Object> groupMap = null;
            ResourceObject resourceObj = null;
            if(!Util.isEmpty(this.iterator)) {
                groupMap = this.iterator.next();
            }
            if(!Util.isEmpty(groupMap)) {
                String groupId = (String) groupMap.get("GroupID");
                String groupName = (String) groupMap.get("GroupName");

                // A record lacking GroupID or GroupName throws NoSuchElementException rather than
                // being skipped.
                if (Util.isNotNullOrEmpty(groupId) && Util.isNotNullOrEmpty(groupName)) {
                    resourceObj = new ResourceObject(groupId, groupName, "group");
                    buildGroupObject(this.getSchema().getAttributeNames(), resourceObj, groupMap);
                    return resourceObj;
                }
            }
            throw new NoSuchElementException("Object not found");
        }

        @Override
        public void close() {
            // Only logs the running total. No resources are released here.
            log.info(()-> new StringBuilder("End of Group Aggregation with total number of groups aggregated : ")
                    .append(groupCount).toString());
        }
    }
}
