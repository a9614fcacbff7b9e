package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.Map;

import javax.naming.directory.SearchControls;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Preloads the local group memberships of one membership search: for each group below the
 * search's base DN (matching its filter), each member's DN is cached with the group's identity,
 * so accounts of that domain get their memberOf from the cache.
 */
public class SingleForestMembershipIterator extends MembershipIterator {

    public SingleForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        this(connectorInstance, membershipSchema(connectorInstance), search, rpcService);
    }

    private SingleForestMembershipIterator(ADLDAPConnector connectorInstance, Schema schema, MembershipSearch search,
                                           RPCService rpcService) {
        super(connectorInstance, connectorInstance.new LDAPIterator(schema, null, null, createGroupMembershipOptions()),
                schema, search, rpcService);
    }

    /**
     * The schema membership searches read groups with: the group schema's object class and
     * identity (DN or objectGUID), and their members.
     */
    static Schema membershipSchema(ADLDAPConnector connector) {
        Schema group = (connector.getApplication() != null) ? connector.getApplication().getSchema("group") : null;
        String nativeType = (group != null && group.getNativeObjectType() != null) ? group.getNativeObjectType() : "group";
        Schema schema = new Schema("group", nativeType);
        schema.setIdentityAttribute(ADUtil.isNativeIdentityGUID(group) ? ADLDAPConnector.ATTR_OBJECT_GUID : ADLDAPConnector.ATTR_DN);
        schema.addAttributeDefinition(ADLDAPConnector.ATTR_DN, "string");
        AttributeDefinition member = new AttributeDefinition(ADLDAPConnector.ATTR_MEMBER, "string");
        member.setMultiValued(true);
        schema.addAttributeDefinition(member);
        return schema;
    }

    /** The groups, limited by the search's filter when it has one. */
    static String groupFilter(MembershipSearch search) {
        return ADUtil.appendObjectTypeToLDAPFilter(search.getFilter(), "group");
    }

    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        return groupFilter(search);
    }

    @Override
    protected SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        return _connectorInstance.getSearchControls(objectType, options);
    }

    @Override
    public void init() throws ConnectorException {
        ldapIteratorInit();
    }

    /** Caches each member DN (without spaces, lower-cased) with the identities of its groups. */
    @Override
    public void preloadMembership(boolean prepareMemcache) throws ConnectorException {
        ActiveDirectoryMembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        if (store == null)
            throw new ConnectorException("No group membership store to preload " + _baseDN + " into.");
        int count = 0;
        while (hasNext()) {
            ResourceObject group = next();
            for (Object member : Util.safeIterable(ADUtil.otol(group.getAttribute(ADLDAPConnector.ATTR_MEMBER)))) {
                String memberDN = new ExtendedDN(Util.otos(member)).getDn();
                store.addMembershipForUser(ADUtil.removeSpacesFromDN(memberDN), group.getIdentity());
                count++;
            }
        }
        _connectorInstance.getUtility().setMembershipCountForDn(_baseDN, count);
        int loggingCount = count;
        _log.debug(() -> get_requestID() + " Cached " + loggingCount + " local memberships of " + _baseDN);
    }
}
