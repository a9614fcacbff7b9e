/*
 * Reads one domain's group membership changes with a DirSync, starting from the domain's saved
 * cookie, and caches them in the connector's group membership store. init takes the base DN from
 * the first membership search and prepares the DirSync. preloadMembership then walks every result
 * page and, for each group, hands its attributes to cacheChanges, which turns member values into
 * "+DN" or "-DN" keys. Once all pages are read, the DirSync's cookie for the base DN is merged
 * into that domain's entry in the same store. Any failure during the walk is logged, and the
 * domain is appended to the "failedPreloadDomain" list; it is not rethrown.
 */
package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.object.Schema;

/**
 * Preloads the membership changes of one domain for a partitioned delta aggregation: a DirSync
 * of the domain's groups from their saved cookie, with member changes as added and removed
 * values. Each added member is cached under "+DN", each removed one under "-DN", with the groups'
 * identities; the domain's new cookie goes into the domain's entry of the store. A domain whose
 * DirSync fails is listed under "failedPreloadDomain".
 */
public class DeltaGroupMembershipIterator extends MembershipIterator {

    /**
     * Null until init runs, which is why close checks it before closing.
     */
    private ADLDAPConnector.DirSyncIterator _dirSync;

    /**
     * Delegates to the private constructor so that one schema instance serves both the
     * LDAPIterator and the superclass; a value can't be computed into a local before super().
     */
    public DeltaGroupMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        this(connectorInstance, SingleForestMembershipIterator.membershipSchema(connectorInstance), search, rpcService);
    }

    private DeltaGroupMembershipIterator(ADLDAPConnector connectorInstance, Schema schema, MembershipSearch search,
                                         RPCService rpcService) {
        super(connectorInstance, connectorInstance.new LDAPIterator(schema, null, null, createGroupMembershipOptions()),
                schema, search, rpcService);
    }

    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        return SingleForestMembershipIterator.groupFilter(search);
    }

    @Override
    protected SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        return _connectorInstance.getSearchControls(objectType, options);
    }

    @Override
    public void init() throws ConnectorException {
        // Only the first search is used, so init needs at least one; with an empty set, next()
        // throws NoSuchElementException.
        MembershipSearch search = _groupMembershipSearches.iterator().next();
        _baseDN = search.getBaseDN();
        Map<String, Object> options = new HashMap<String, Object>();
        // Asks for incremental values, the form cacheChanges reads as member;range=1-1 (added) and
        // member;range=0-0 (removed).
        options.put("incrementalValues", Boolean.TRUE);
        Schema groupSchema = _connectorInstance.getApplication().getSchema("group");
        // Falls back to the membership schema when the application defines no "group" schema.
        _dirSync = _connectorInstance.new DirSyncIterator(groupSchema != null ? groupSchema : _schema, options, false);
        _dirSync.init(groupSchema != null ? groupSchema : _schema, _baseDN, _baseDN, _rpcService);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void preloadMembership(boolean prepareMemcache) throws ConnectorException {
        ActiveDirectoryMembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        // Checked before any DirSync call, so a missing store fails fast and is never recorded as
        // a failed domain.
        if (store == null)
            throw new ConnectorException("No group membership store to preload " + _baseDN + " into.");
        // With objectGUID identities, groups are cached under their GUID string; otherwise they
        // are cached under their DN.
        boolean guid = ADUtil.isNativeIdentityGUID(_connectorInstance.getApplication().getSchema("group"));
        int count = 0;
        try {
            // Each true result from searchDelta means a page is ready in getResultSet; the loop
            // ends at the first false.
            boolean more = _dirSync.searchDelta();
            while (more) {
                NamingEnumeration<SearchResult> results = _dirSync.getResultSet();
                while (results != null && results.hasMore()) {
                    SearchResult sr = results.next();
                    ExtendedDN group = new ExtendedDN(sr.getNameInNamespace());
                    String groupId = group.getDn();
                    if (guid) {
                        Attribute guidAttr = sr.getAttributes().get("objectGUID");
                        Object bytes = (guidAttr != null) ? guidAttr.get() : null;
                        // When objectGUID is absent or not a byte array, groupId stays the DN.
                        if (bytes instanceof byte[])
                            groupId = _connectorInstance.getObjectGUIDAsString((byte[]) bytes);
                    }
                    count += cacheChanges(store, sr.getAttributes(), groupId);
                }
                more = _dirSync.searchDelta();
            }
            Object values = store.get(_baseDN);
            // A value for the base DN that is not a Map is replaced by an empty map, so no earlier
            // non-map value survives.
            Map domainValues = (values instanceof Map) ? (Map) values : new HashMap();
            Map<String, HashMap<String, String>> cookies = _dirSync.getCookieMap();
            // Keeps the domain's other values and overwrites only the keys in the new cookie map;
            // if there is no cookie for the base DN, the entry is stored unchanged.
            if (cookies.get(_baseDN) != null)
                domainValues.putAll(cookies.get(_baseDN));
            store.put(_baseDN, domainValues);
        } catch (Exception e) {
            _log.error(() -> get_requestID() + " Failed to preload the membership changes of " + _baseDN, e);
            Object failed = store.get("failedPreloadDomain");
            // The domain is recorded only when the store already holds a List under this key;
            // otherwise the failure is only logged.
            if (failed instanceof List) {
                ((List) failed).add(_baseDN);
                store.put("failedPreloadDomain", failed);
            }
        }
        // Runs on failure too, so the count covers only changes cached before the error.
        _connectorInstance.getUtility().setMembershipCountForDn(_baseDN, count);
    }

    /** Caches the entry's added members as "+DN" and its removed ones as "-DN"; returns how many. */
    private int cacheChanges(ActiveDirectoryMembershipCache store, Attributes attrs, String groupId) throws NamingException {
        int count = 0;
        if (attrs == null)
            return count;
        NamingEnumeration<String> ids = attrs.getIDs();
        while (ids.hasMore()) {
            String id = ids.next().toLowerCase();
            String prefix;
            // For example, member;range=1-1 holding CN=A,DC=corp,DC=example caches
            // "+CN=A,DC=corp,DC=example" against the group; under member;range=0-0 it would cache
            // "-CN=A,DC=corp,DC=example". All other attributes are skipped.
            if (id.equals("member") || id.equals("member;range=1-1"))
                prefix = "+";
            else if (id.equals("member;range=0-0"))
                prefix = "-";
            else
                continue;
            NamingEnumeration<?> values = attrs.get(id).getAll();
            while (values.hasMore()) {
                String memberDN = new ExtendedDN(Util.otos(values.next())).getDn();
                store.addMembershipForUser(prefix + memberDN, groupId);
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() {
        if (_dirSync != null)
            _dirSync.close();
        super.close();
    }
}
