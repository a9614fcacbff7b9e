package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Partition;

/**
 * Class to carry group membership caching logic
 *
 */
public class ForestUtil {
    private static ConnectorLogger _log;
    /** Domain root DNs keyed by domain security identifier*/
    private Map<String, String> _domainSecurityIdentifierMap;
    /** User attributes of resolved foreign identities keyed by objectSid*/
    private Map<String, Map<String, Object>> _objectSidToUserAttrsMap;
    /** ActiveDirectory Membership object*/
    private ActiveDirectoryMembershipCache _groupMembershipStore;
    /**
     * ADLDAPConnector Object.
     */
    private ADLDAPConnector _connectorInstance;

    /**
     * Prefetches memberships for group aggregation
     * @param ops the map containing server information
     * @param suggestedPartitionCount the suggested number of partitions, used to limit the threads
     * @throws ConnectorException if the memberships cannot be prefetched
     */
    public void prefetchMemberships(Map<String, Object> ops, int suggestedPartitionCount) throws ConnectorException {
        // With null ops the active servers are left unchanged.
        if (ops != null) {
            setActiveServers((List<Server>) ops.get("SERVER_INFO"));
        }
        setMaxThreadsAllowedOnThisTaskServer(suggestedPartitionCount);
        //Populate the domains whose memberships are preloaded
        populateGroupMembershipPreloadDomains();
        if (isCacheRequired(ops)) {
            createCache();
            // With null or empty ops, or deltaAggregation false, a full prefetch runs, local
            // before foreign. Otherwise only delta memberships are fetched.
            if (Util.isEmpty(ops) || !Util.otob(ops.get("deltaAggregation"))) {
                prefetchLocalMemberships();
                prefetchForeignMemberships();
            } else {
                //Pre-fetch membership for delta aggregation
                prefetchDeltaGroupMemberships();
            }
        }
    }

    /**
     * Add the ServerInfo in all of the Partitions.
     * @param partitions the list of partitions
     * @param ops the Map containing the server information
     */
    public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> ops) {
        if (ops != null && ops.get("SERVER_INFO") != null) {
            for(Partition partition: Util.safeIterable(partitions)) {
                if (partition.getAttribute("partitionOps") != null) {
                    //Add the server Information in each of the partition
                    ((Map)partition.getAttribute("partitionOps")).put("SERVER_INFO", ((ArrayList<?>)ops.get("SERVER_INFO")).clone());
                }
            }
        }
    }

    /**
     * Collects the PartitionNames and stores them in the ops map, or otherwise in the
     * group membership object.
     * @param partitionListName The name of the list following the List of Partition Names.
     * @param partitions The list of partitions to get the PartitionName from.
     * @param ops The Map containing the partition information
     */
    public void storePartitionNames(String partitionListName, List<Partition> partitions, Map<String, Object> ops) {
        List<String> partitionNames = new ArrayList<>();
        for (Partition partition: Util.safeIterable(partitions)) {
            String paritionName = (String) partition.getAttribute("partitionCtx");
            // The preload partition is not recorded as a data partition.
            if ("Preload Memberships".equals(paritionName)) {
                continue;
            }
            if (Util.isNotNullOrEmpty(paritionName)) {
                partitionNames.add(paritionName);
            }
        }
        // Names go into ops when there are any. Otherwise they go to the membership store, and the
        // completion key is written even when the name list is empty.
        if (ops == null || Util.isEmpty(partitionNames)) {
            if (_groupMembershipStore != null) {
                storePartitionNames(partitionListName, partitionNames);
                groupMembershipStore().putCompletionKey();
            }
        } else {
            ops.put(partitionListName, partitionNames);
        }
    }

    /**
     * Store the PartitionNames in the group membership object.
     * @param partitionListName The name of the list following the List of Partition Names.
     * @param partitionsList The list of String of PartitionNames.
     */
    public void storePartitionNames(String partitionListName, List<String> partitionsList) {
        if (_groupMembershipStore != null && !Util.isEmpty(partitionsList)) {
            _log.debug(() -> "Storing PlaceholderPartitionNme");
            // One empty map instance is shared as the placeholder value for every partition name.
            Map<String, Object> placeHolderforPartitionName = new HashMap<>();
            for (String paritionName: partitionsList) {
                _groupMembershipStore.put(paritionName, placeHolderforPartitionName);
            }
            _groupMembershipStore.put(partitionListName, partitionsList);
        }
    }

    /**
     * List of Partitions in the GroupMembership Collection
     * @return List of PartitionNames.
     */
    public List<String> getPartitionNames() {
        // This reads the fixed key "partitionNamesList", whatever key the names were stored under.
        // It returns null if that key is absent and throws if no membership store exists.
        return (List<String>) _groupMembershipStore.get("partitionNamesList");
    }

    /**
     * @param identity The DN of the foreign security principal
     * @return the DN and objectGUID of the foreign identity, or null if it cannot be resolved.
     */
    public Map<String, Object> getNativeIdentityForIdentity(String identity) {
        Map<String, Object> nativeIdentityAttrs = null;

        String objectSid = getForeignUserObjectSid(identity);

        // A cached SID returns without touching LDAP.
        if (!Util.isEmpty(_objectSidToUserAttrsMap) && _objectSidToUserAttrsMap.containsKey(objectSid)) {
            nativeIdentityAttrs = _objectSidToUserAttrsMap.get(objectSid);
            _log.debug(() -> "DN found in map for " + objectSid);
        } else { // Object Sid does not exists in the map, try to fetch the user from a forest domain
            try {
                // This throw, like any other failure in this block, is caught below, logged as an
                // error, and the method returns null.
                if (_domainSecurityIdentifierMap == null) {
                    //This scenario should never come, hence this is considered as an error scenario
                    throw new Exception("Encountered map of domain security identifier as null while trying to resolve foregign identity");
                }

                _log.debug(() -> "Below " + _domainSecurityIdentifierMap.size() + " entries exists in _domainSecurityIdentifierMap");
                _log.debug(() -> "Querying for chopped objectSid = " + getDomainSecurityIdentifier(objectSid));

                //Query the managed system for the objectSid
                String domainRootDN = _domainSecurityIdentifierMap.get(getDomainSecurityIdentifier(objectSid));
                if (Util.isNotNullOrEmpty(domainRootDN)) {
                    nativeIdentityAttrs = queryManagedSystemForObjectSid(objectSid, domainRootDN);
                } else {
                    _log.debug(() -> "domainRootDN is null for the chopped objectSid = [" + getDomainSecurityIdentifier(objectSid) + "]");
                }

                // Object Sid does not exists in the Domains accessible to this host.
                // try to extract the msDS-PrincipalName and lookup based on that
                if (Util.isEmpty(nativeIdentityAttrs)) {
                    //query LDAP and get msDS-PrincipalName attribute
                    String searchdn = "CN=" + objectSid + ",CN=ForeignSecurityPrincipals," + ADUtil.getDomainDNFromSearchDN(identity);
                    // This looks up the foreign security principal object itself, named by its
                    // SID, in the domain taken from the given identity's DN.
                    Map<String, Object> foreignUserResult = queryManagedSystemForUserAttributes(searchdn, Arrays.asList(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME));

                    if (!Util.isEmpty(foreignUserResult) && Util.isNotNullOrEmpty((String) foreignUserResult.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME))) {
                        String msdsName = (String) foreignUserResult.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME);

                        _log.debug(() -> "msDS-PrincipalName for SID " + objectSid + " is " + msdsName);

                        String[] foreignUserName = msdsName.split("\\\\", 2);
                        // The short domain name becomes an RDN prefix: "EXAMPLE" gives
                        // "dc=EXAMPLE", which matches "DC=example,DC=com" case-insensitively. The
                        // first configured domain whose DN starts with the prefix is used.
                        String foreignUserDomain = "dc=" + foreignUserName[0];
                        String foreignUserNameSamid = foreignUserName[1];
                        DomainConfig domainconfig = _connectorInstance.getADApplicationConfig()
                                .getDomainList()
                                .stream()
                                .filter(domainConfig1 -> (domainConfig1.getDomainDN().toLowerCase().startsWith(foreignUserDomain.toLowerCase())))
                                .findFirst()
                                .orElse(null);

                        if (domainconfig != null) {
                            LdapContext ctx = null;
                            try {
                                _log.debug(() -> "Searcing user " + msdsName + " in domain " + domainconfig.getDomainDN());

                                ctx = createContextForDN(domainconfig.getDomainDN());
                                SearchControls sc = new SearchControls();
                                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                sc.setReturningAttributes(new String[]{ADLDAPConnector.ATTR_DN, ADLDAPConnector.ATTR_OBJECT_GUID});

                                // The account name is passed as a filter argument so that it gets escaped
                                NamingEnumeration<SearchResult> result = ctx.search(domainconfig.getDomainDN(),
                                        "(&(sAMAccountName={0})(objectClass=user)(objectCategory=person))",
                                        new Object[]{foreignUserNameSamid}, sc);

                                // Only the first matching account is used.
                                SearchResult sr = null;
                                if (result != null && result.hasMoreElements()) {
                                    sr = result.nextElement();

                                    nativeIdentityAttrs = new HashMap<>();
                                    nativeIdentityAttrs.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(sr.getAttributes(), ADLDAPConnector.ATTR_DN));
                                    nativeIdentityAttrs.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString((byte[]) sr.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));
                                }

                            } catch (Exception e) {
                                _log.warn(() -> "Unable to fetch attributes for user " + msdsName + e.getMessage());
                            } finally {
                                // The context is closed on every path, including when the search
                                // throws.
                                _connectorInstance.closeContext(ctx);
                                ctx = null;
                            }
                        }
                    }

                    if (Util.isEmpty(nativeIdentityAttrs)) {
                        throw new Exception("Could not resolve nativeIdentity");
                    }
                }
                if (_objectSidToUserAttrsMap == null) {
                    _objectSidToUserAttrsMap = new HashMap<>();
                }
                // Only a non-empty result reaches this point, because an empty one throws first.
                // Failed lookups are therefore never cached, and every later call for that SID
                // queries the directory again.
                _objectSidToUserAttrsMap.put(objectSid, nativeIdentityAttrs);
                _log.debug(() -> "Putting sid in map");
            } catch (Exception e) {
                _log.error(() -> "Exception while getting nativeIdentity for objectSid " + objectSid, e);
            }
        }
        return nativeIdentityAttrs;
    }

    /**
     * @param identifier The string to be checked for foreign identity
     * @return true if the identifier is of foreign identity, false otherwise
     */

    public boolean isForeignUser(String identifier) {
        // find() matches anywhere in the string, so a DN that merely contains
        // "CN=S-1-5-...,CN=ForeignSecurityPrincipals,DC=x" counts. A null identifier throws
        // NullPointerException.
        Pattern pattern = Pattern.compile("CN=S(-\\d*)*,CN=ForeignSecurityPrincipals,(DC=[\\w]+[,]*)+");        
        return pattern.matcher(identifier).find();
    }

    /**
     * @return true if foreign membership loading is enabled false otherwise.
     */
    public boolean isForeignMembershipLoadingEnabled() {
    	
        // Foreign memberships are loaded only when more than one forest is configured and
        // disableFspAggregation is not set.
        if (!getBooleanAttribute("disableFspAggregation")
                    && Util.size(_connectorInstance.getADApplicationConfig().getForestList()) > 1) 
            return true;
        
        return false;
    }
}
