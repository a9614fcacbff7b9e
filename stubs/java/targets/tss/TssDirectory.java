// Stand-in for the LDAP face of a CA Top Secret security server (the target of TSSLDAPConnector,
// a mainframe that can't run here): the in-memory directory of targets.ldap.LdapServer with the
// behaviour of that virtual directory below o=tss.
package targets.tss;

import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import targets.ldap.LdapServer;

/**
 * Below o=tss the server keeps the rules of the security database:
 * <ul>
 * <li>the containers below an ACID (tssacidgrp=ProfList, =Facilities, =permissions,
 * tssresclass=DATASET, ...) exist as soon as something is put in them;</li>
 * <li>an entry below tssresclass=X carries tssresclass: X;</li>
 * <li>attaching a profile (tssproflist=P under tssacidgrp=ProfList) needs the profile and lists
 * the ACID in the profile's tssacids; detaching it takes the ACID out; detaching a profile that
 * is not attached fails with TSS0346E;</li>
 * <li>the password attributes of an ACID are set, never added to (an ADD replaces);</li>
 * <li>deleting an ACID deletes what is below it and detaches its profiles;</li>
 * <li>a search from an entry that does not exist fails with TSS0314E.</li>
 * </ul>
 */
public class TssDirectory extends InMemoryOperationInterceptor {

    public static final String SUFFIX = "o=tss";
    public static final String PROFILES = "tssadmingrp=profiles,o=tss";

    private static final String[] PASSWORD_ATTRS = { "userPassword", "PassPhrase", "ExpireNow", "ExpirePassPhraseNow" };

    private final DN suffix;
    private volatile InMemoryDirectoryServer server;

    public TssDirectory() {
        try {
            suffix = new DN(SUFFIX);
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the directory of LdapServer with this behaviour below o=tss. */
    public static LdapServer start(int port, String dataDir) throws Exception {
        TssDirectory tss = new TssDirectory();
        LdapServer ldap = LdapServer.start(port, dataDir, tss);
        tss.server = ldap.getServer();
        return ldap;
    }

    @Override
    public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
        Entry entry = request.getRequest().toEntry();
        DN dn = entry.getParsedDN();
        DN acid = acidOf(dn);
        if (acid == null || acid.equals(dn))
            return;
        // the containers between the ACID and the entry
        List<DN> missing = new ArrayList<>();
        for (DN p = dn.getParent(); !p.equals(acid); p = p.getParent()) {
            if (server.getEntry(p.toString()) == null)
                missing.add(0, p);
        }
        if (server.getEntry(acid.toString()) == null)
            throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "TSS0314E ACID " + acid.getRDN().getAttributeValues()[0] + " NOT DEFINED");
        if (isProfileLink(dn) && server.getEntry(profileOf(dn)) == null)
            throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "TSS0346E PROFILE " + dn.getRDN().getAttributeValues()[0] + " NOT DEFINED");
        for (DN p : missing) {
            String name = p.getRDN().getAttributeNames()[0];
            server.add(new Entry(p, new com.unboundid.ldap.sdk.Attribute("objectClass", "top", name),
                    new com.unboundid.ldap.sdk.Attribute(name, p.getRDN().getAttributeValues()[0])));
        }
        RDN parent = dn.getParent().getRDN();
        if ("tssresclass".equalsIgnoreCase(parent.getAttributeNames()[0]) && !entry.hasAttribute("tssresclass")) {
            entry.addAttribute("tssresclass", parent.getAttributeValues()[0]);
            request.setRequest(new AddRequest(entry));
        }
    }

    @Override
    public void processAddResult(InMemoryInterceptedAddResult result) {
        if (result.getResult().getResultCode() == ResultCode.SUCCESS)
            link(result.getRequest().getDN(), ModificationType.ADD);
    }

    @Override
    public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
        DN dn = new DN(request.getRequest().getDN());
        DN acid = acidOf(dn);
        if (acid == null)
            return;
        if (isProfileLink(dn) && server.getEntry(dn.toString()) == null)
            throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "TSS0346E PROFILE " + dn.getRDN().getAttributeValues()[0]
                    + " NOT ATTACHED TO " + acid.getRDN().getAttributeValues()[0]);
        if (acid.equals(dn) && server.getEntry(dn.toString()) != null) {
            for (SearchResultEntry child : server.search(dn.toString(), SearchScope.ONE, "(objectClass=*)", "1.1").getSearchEntries())
                server.deleteSubtree(child.getDN());
            for (SearchResultEntry profile : server.search(PROFILES, SearchScope.ONE,
                    "(tssacids=" + com.unboundid.ldap.sdk.Filter.encodeValue(dn.toString()) + ")", "1.1").getSearchEntries())
                server.modify(profile.getDN(), new Modification(ModificationType.DELETE, "tssacids", dn.toString()));
        }
    }

    @Override
    public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
        if (result.getResult().getResultCode() == ResultCode.SUCCESS)
            link(result.getRequest().getDN(), ModificationType.DELETE);
    }

    @Override
    public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
        DN dn = new DN(request.getRequest().getDN());
        if (acidOf(dn) == null || !acidOf(dn).equals(dn))
            return;
        List<Modification> mods = new ArrayList<>();
        boolean changed = false;
        for (Modification mod : request.getRequest().getModifications()) {
            if (mod.getModificationType() == ModificationType.ADD && isPasswordAttr(mod.getAttributeName())) {
                mod = new Modification(ModificationType.REPLACE, mod.getAttributeName(), mod.getRawValues());
                changed = true;
            }
            mods.add(mod);
        }
        if (changed)
            request.setRequest(new ModifyRequest(dn, mods));
    }

    @Override
    public void processSearchResult(InMemoryInterceptedSearchResult result) {
        LDAPResult r = result.getResult();
        try {
            DN base = new DN(result.getRequest().getBaseDN());
            if (r.getResultCode() == ResultCode.NO_SUCH_OBJECT && base.isDescendantOf(suffix, true))
                result.setResult(new LDAPResult(r.getMessageID(), ResultCode.NO_SUCH_OBJECT,
                        "TSS0314E " + base.getRDN() + " NOT DEFINED", r.getMatchedDN(), r.getReferralURLs(), r.getResponseControls()));
        } catch (LDAPException e) {
            // not a DN: left as it is
        }
    }

    /** The ACID the DN is, or is below; null outside o=tss. */
    private DN acidOf(DN dn) {
        if (!dn.isDescendantOf(suffix, false))
            return null;
        for (DN p = dn; p != null; p = p.getParent()) {
            if ("tssacid".equalsIgnoreCase(p.getRDN().getAttributeNames()[0]))
                return p;
        }
        return null;
    }

    /** Whether the DN attaches a profile to an ACID: tssproflist=P,tssacidgrp=ProfList,ACID. */
    private boolean isProfileLink(DN dn) {
        DN parent = dn.getParent();
        return "tssproflist".equalsIgnoreCase(dn.getRDN().getAttributeNames()[0]) && parent != null
                && "ProfList".equalsIgnoreCase(parent.getRDN().getAttributeValues()[0]) && acidOf(dn) != null
                && acidOf(dn).equals(parent.getParent());
    }

    private String profileOf(DN link) {
        return "tssprofile=" + link.getRDN().getAttributeValues()[0] + "," + PROFILES;
    }

    /** Lists or unlists the ACID in the profile of an attachment that was added or deleted. */
    private void link(String dnString, ModificationType type) {
        try {
            DN dn = new DN(dnString);
            if (isProfileLink(dn))
                server.modify(profileOf(dn), new Modification(type, "tssacids", acidOf(dn).toString()));
        } catch (LDAPException e) {
            // already listed, or no longer
        }
    }

    private static boolean isPasswordAttr(String name) {
        for (String attr : PASSWORD_ATTRS) {
            if (attr.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LdapServer ldap = start(port, args.length > 1 ? args[1] : LdapServer.DEFAULT_DATA_DIR);
        System.out.println("LDAP server (with the Top Secret directory) listening on 127.0.0.1:" + ldap.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(ldap::stop));
        Thread.currentThread().join();
    }
}
