/*
 * Finds the groups of one domain that have members from other forests and caches each such
 * member's SID against the group's identity. The groups come through the LDAPIterator that the
 * superclass walks with hasNext and next, using the shared group filter and the membership schema.
 * For each member DN that the forest utility marks as foreign, the SID is the value of the DN's
 * leftmost RDN. Malformed DNs are logged and skipped. The number of SIDs cached becomes the
 * membership count for the base DN.
 */
package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.Map;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;
import javax.naming.InvalidNameException;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Preloads the foreign memberships of one domain: for each group of the domain whose members
 * include foreign security principals (users of other forests), the principal's SID is cached
 * with the group's identity, so accounts of other forests get those groups by their SIDs.
 */
public class MultiForestMembershipIterator extends MembershipIterator {

    /**
     * Same delegation as the single-forest iterator, so one schema serves both the LDAPIterator
     * and the superclass.
     */
    public MultiForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        this(connectorInstance, SingleForestMembershipIterator.membershipSchema(connectorInstance), search, rpcService);
    }

    private MultiForestMembershipIterator(ADLDAPConnector connectorInstance, Schema schema, MembershipSearch search,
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
        // Unlike the delta iterator, this uses the plain LDAP search path, not DirSync.
        ldapIteratorInit();
    }

    /** Caches the SID of each foreign security principal member with the identities of its groups. */
    @Override
    public void preloadMembership(boolean prepareMemcache) throws ConnectorException {
        ActiveDirectoryMembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        if (store == null)
            throw new ConnectorException("No group membership store to preload " + _baseDN + " into.");
        ForestUtil forestUtil = _connectorInstance.getUtility();
        int count = 0;
        while (hasNext()) {
            ResourceObject group = next();
            for (Object member : Util.safeIterable(ADUtil.otol(group.getAttribute(ADLDAPConnector.ATTR_MEMBER)))) {
                String memberDN = new ExtendedDN(Util.otos(member)).getDn();
                // Local members are left to the single-forest preload; only foreign principals are
                // cached here.
                if (!forestUtil.isForeignUser(memberDN))
                    continue;
                try {
                    LdapName name = new LdapName(memberDN);
                    // LdapName indexes RDNs from the right, so size()-1 is the leftmost one:
                    // CN=S-1-5-21-1-2-3-1104,CN=ForeignSecurityPrincipals,DC=corp,DC=example gives
                    // S-1-5-21-1-2-3-1104.
                    String sid = Util.otos(name.getRdn(name.size() - 1).getValue());
                    store.addMembershipForUser(sid, group.getIdentity());
                    count++;
                } catch (InvalidNameException e) {
                    _log.warn(() -> get_requestID() + " Skipping member '" + memberDN + "': " + e.getMessage());
                }
            }
        }
        forestUtil.setMembershipCountForDn(_baseDN, count);
    }
}
