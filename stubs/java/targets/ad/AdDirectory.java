// Stand-in for Active Directory (the target of ADLDAPConnector: a Windows domain controller, which
// can't run here): the in-memory directory of targets.ldap.LdapServer, seeded from stubs/data/ad,
// with the rules of the directory itself kept by this interceptor.
package targets.ad;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedCompareRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassType;
import com.unboundid.ldap.sdk.schema.Schema;

import targets.ldap.LdapServer;

/**
 * The rules of one Active Directory domain (the top entry of the seed, a domainDNS), kept over the
 * in-memory server:
 * <ul>
 * <li>the directory makes objectGUID (16 bytes), objectSid (domain SID and the next RID) of users
 * and groups, distinguishedName, name, objectCategory, instanceType, sAMAccountType (from the class
 * and groupType), whenCreated/whenChanged and uSNCreated/uSNChanged (one change number per change),
 * fills in the superior object classes and a user's defaults (userAccountControl 546: disabled, no
 * password needed; primaryGroupID 513); clients can't write these, nor memberOf;</li>
 * <li>sAMAccountName and userPrincipalName are unique in the domain; a member must exist (it may be
 * given as &lt;GUID=...&gt; or &lt;SID=...&gt;, as may the DN of any operation);</li>
 * <li>memberOf is not kept: it is computed on read from the groups' member, and a filter on it
 * (also with the in-chain rule 1.2.840.113556.1.4.1941) is answered from them; objectCategory=person
 * stands for the category's DN, objectSid=S-1-... for the binary SID, and the bitwise rules
 * 1.2.840.113556.1.4.803/804 (userAccountControl:1.2.840.113556.1.4.803:=2) are answered;</li>
 * <li>unicodePwd takes a password in double quotes, UTF-16LE, only from a bound connection: replaced
 * (a reset) or deleted with the old and added with the new (a change); it is never read back; a set
 * makes pwdLastSet now (pwdLastSet itself takes 0, must change, or -1, now); lockoutTime takes 0
 * only (an unlock, which also clears badPwdCount); a user can't be enabled without a password
 * unless userAccountControl has PASSWD_NOTREQD (32);</li>
 * <li>a bind names a user by DN, by userPrincipalName or as NETBIOS\sAMAccountName (the NetBIOS name
 * is the domain's first dc in capitals) and is checked against unicodePwd; it fails as the
 * directory does ("data 52e" wrong password, counted in badPwdCount until lockoutThreshold locks the
 * user, "775" locked out until lockoutTime is set to 0, "533" disabled, "773" must change its
 * password); only a bound connection may search (the root DSE aside) or write;</li>
 * <li>a deleted object leaves a tombstone (isDeleted TRUE, below CN=Deleted Objects, lastKnownParent)
 * and leaves the groups it was in; a moved or renamed object keeps its place in groups;</li>
 * <li>the controls: paged results (the server's own), extended DN (1.2.840.113556.1.4.529: DNs as
 * &lt;GUID=...&gt;;&lt;SID=...&gt;;dn) and DirSync (1.2.840.113556.1.4.841, from the head of the
 * domain): the objects changed since the cookie's change number with the attributes that changed
 * (objectGUID and instanceType always), deleted ones as their tombstone, and with the incremental
 * values flag (0x80000000) the members added as member;range=1-1 and removed as member;range=0-0;
 * the answer's cookie holds the highest change number.</li>
 * </ul>
 */
public class AdDirectory extends InMemoryOperationInterceptor {

    public static final String DEFAULT_DATA_DIR = "stubs/data/ad";

    static final String DIRSYNC_OID = "1.2.840.113556.1.4.841";
    static final String EXTENDED_DN_OID = "1.2.840.113556.1.4.529";
    static final String BIT_AND = "1.2.840.113556.1.4.803";
    static final String BIT_OR = "1.2.840.113556.1.4.804";
    static final String IN_CHAIN = "1.2.840.113556.1.4.1941";

    static final int UF_ACCOUNTDISABLE = 2;
    static final int UF_PASSWD_NOTREQD = 32;
    static final int DIRSYNC_INCREMENTAL_VALUES = 0x80000000;

    private static final String[] SYSTEM_ONLY = { "objectGUID", "objectSid", "uSNChanged", "uSNCreated", "whenChanged",
            "whenCreated", "memberOf", "sAMAccountType", "primaryGroupToken", "isDeleted", "instanceType", "badPwdCount",
            "lastLogon", "objectCategory" };
    private static final String[] SID_ATTRS = { "objectSid", "sIDHistory", "msExchMasterAccountSid" };
    private static final String[] DN_LINKS = { "member", "manager", "managedBy" };
    private static final String[] TOMBSTONE_KEEPS = { "objectClass", "objectGUID", "objectSid", "sAMAccountName",
            "sAMAccountType", "groupType", "userAccountControl", "uSNCreated", "whenCreated" };
    private static final byte[] COOKIE_MAGIC = "MSDS".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Object lock = new Object();
    private volatile InMemoryDirectoryServer server;
    private Schema schema;
    private DN domain;
    private String domainSid;
    private String netbios;
    private String dnsName;
    private volatile long usn;
    private long nextRid = 1100;
    /** Per object (GUID in hex): the change number at which each attribute (lower case) last changed. */
    private final Map<String, Map<String, Long>> attrUsn = new HashMap<>();
    /** Per group (GUID in hex): per member GUID, {change number, 1 added / 0 removed}. */
    private final Map<String, Map<String, long[]>> memberUsn = new HashMap<>();
    /** Tombstones by GUID (hex); the GUIDs of the deleted objects by their former DN (normalized). */
    private final Map<String, Entry> tombstones = new ConcurrentHashMap<>();
    private final Map<String, String> deletedDNs = new ConcurrentHashMap<>();
    /** The DN each connection is bound as. */
    private final Map<Long, String> bound = new ConcurrentHashMap<>();

    /** Starts the directory of LdapServer on the data directory with the rules of the domain. */
    public static LdapServer start(int port, String dataDir) throws Exception {
        AdDirectory ad = new AdDirectory();
        LdapServer ldap = LdapServer.start(port, dataDir, config -> config.setPasswordAttributes("unicodePwd"), ad);
        ad.load(ldap.getServer());
        return ldap;
    }

    /** Takes the domain from the seed and completes each seeded entry as the directory would have made it. */
    private void load(InMemoryDirectoryServer server) throws LDAPException {
        this.server = server;
        this.schema = server.getSchema();
        List<SearchResultEntry> all = new ArrayList<>();
        for (DN base : server.getBaseDNs())
            all.addAll(server.search(base.toString(), SearchScope.SUB, "(objectClass=*)").getSearchEntries());
        all.sort(Comparator.comparingInt((Entry e) -> normalized(e.getDN()).split(",").length));
        for (Entry e : all) {
            if (e.hasObjectClass("domainDNS") && domain == null) {
                domain = e.getParsedDN();
                domainSid = e.getAttributeValue("objectSid");
                netbios = domain.getRDN().getAttributeValues()[0].toUpperCase();
                StringBuilder dns = new StringBuilder();
                for (RDN rdn : domain.getRDNs())
                    dns.append(dns.length() > 0 ? "." : "").append(rdn.getAttributeValues()[0]);
                dnsName = dns.toString().toLowerCase();
            }
        }
        if (domain == null)
            throw new IllegalStateException("No domainDNS entry in the seed");
        for (Entry e : all) {
            String sid = e.getAttributeValue("objectSid");
            if (sid != null && sid.startsWith("S-") && !sid.equals(domainSid))
                nextRid = Math.max(nextRid, Long.parseLong(sid.substring(sid.lastIndexOf('-') + 1)) + 1);
        }
        for (Entry e : all) {
            Entry full = e.duplicate();
            long n = ++usn;
            complete(full, n, true);
            List<Modification> mods = Entry.diff(e, full, true);
            if (!mods.isEmpty())
                server.modify(e.getDN(), mods);
            recordNew(full, n);
        }
    }

    // ---------------------------------------------------------------- add

    @Override
    public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
        requireBind(request.getConnectionID());
        Entry entry = request.getRequest().toEntry();
        synchronized (lock) {
            for (Attribute a : entry.getAttributes())
                rejectSystemOnly(a.getBaseName());
            Attribute members = entry.getAttribute("member");
            if (members != null)
                entry.setAttribute("member", resolveAll(Arrays.asList(members.getValues()), true));
            checkUnique(entry, "sAMAccountName", null);
            checkUnique(entry, "userPrincipalName", null);
            long n = ++usn;
            complete(entry, n, false);
            request.setRequest(new AddRequest(entry, request.getRequest().getControls()));
            request.setProperty("ad.usn", n);
        }
    }

    @Override
    public void processAddResult(InMemoryInterceptedAddResult result) {
        if (result.getResult().getResultCode() != ResultCode.SUCCESS)
            return;
        synchronized (lock) {
            Entry e = entryOrNull(result.getRequest().getDN());
            if (e != null)
                recordNew(e, (Long) result.getProperty("ad.usn"));
        }
    }

    /** Makes of a new entry what the directory holds: the generated attributes and a user's or group's defaults. */
    private void complete(Entry e, long n, boolean seed) throws LDAPException {
        Set<String> classes = new LinkedHashSet<>();
        for (String oc : e.getObjectClassValues()) {
            ObjectClassDefinition def = schema.getObjectClass(oc);
            if (def == null)
                throw new LDAPException(ResultCode.OBJECT_CLASS_VIOLATION, "00000057: unknown object class " + oc);
            for (ObjectClassDefinition sup : def.getSuperiorClasses(schema, true))
                classes.add(sup.getNameOrOID());
            classes.add(def.getNameOrOID());
        }
        String structural = null;
        for (String oc : classes) {
            ObjectClassDefinition def = schema.getObjectClass(oc);
            if (def.getObjectClassType(schema) == ObjectClassType.STRUCTURAL)
                structural = def.getNameOrOID();
        }
        e.setAttribute("objectClass", classes);
        RDN rdn = e.getParsedDN().getRDN();
        for (int i = 0; i < rdn.getAttributeNames().length; i++) {
            String name = schema.getAttributeType(rdn.getAttributeNames()[i]) != null
                    ? schema.getAttributeType(rdn.getAttributeNames()[i]).getNameOrOID() : rdn.getAttributeNames()[i];
            if (!e.hasAttributeValue(name, rdn.getAttributeValues()[i]))
                e.addAttribute(name, rdn.getAttributeValues()[i]);
        }
        e.setAttribute("distinguishedName", e.getDN());
        e.setAttribute("name", rdn.getAttributeValues()[0]);
        // A seeded entry's GUID is a name-based UUID of its normalized DN, so it comes out the
        // same on every start; Active Directory gives each object a random GUID.
        e.setAttribute("objectGUID", guidBytes(seed ? UUID.nameUUIDFromBytes(e.getParsedDN().toNormalizedString().getBytes(StandardCharsets.UTF_8))
                : UUID.randomUUID()));
        e.setAttribute("instanceType", "4");
        e.setAttribute("objectCategory", "CN=" + category(structural) + ",CN=Schema,CN=Configuration," + domain);
        String now = generalizedTime(new Date());
        e.setAttribute("whenCreated", now);
        e.setAttribute("whenChanged", now);
        e.setAttribute("uSNCreated", String.valueOf(n));
        e.setAttribute("uSNChanged", String.valueOf(n));
        String sid = e.getAttributeValue("objectSid");
        if (sid != null && sid.startsWith("S-"))
            e.setAttribute("objectSid", sidBytes(sid));
        boolean user = e.hasObjectClass("user");
        boolean group = e.hasObjectClass("group");
        if (!user && !group)
            return;
        if (!seed)
            e.setAttribute("objectSid", sidBytes(domainSid + "-" + nextRid++));
        if (!e.hasAttribute("sAMAccountName"))
            e.setAttribute("sAMAccountName", "$" + randomName(6) + "-" + randomName(12));
        if (group) {
            if (!e.hasAttribute("groupType"))
                e.setAttribute("groupType", "-2147483646");
            e.setAttribute("sAMAccountType", String.valueOf(samAccountType(Long.parseLong(e.getAttributeValue("groupType")))));
            return;
        }
        e.setAttribute("sAMAccountType", "805306368");
        setDefault(e, "userAccountControl", "546");
        setDefault(e, "primaryGroupID", "513");
        setDefault(e, "accountExpires", "9223372036854775807");
        setDefault(e, "badPwdCount", "0");
        setDefault(e, "logonCount", "0");
        byte[] pwd = e.getAttributeValueBytes("unicodePwd");
        if (pwd != null) {
            if (seed)
                pwd = e.getAttributeValue("unicodePwd").getBytes(StandardCharsets.UTF_16LE);
            e.setAttribute("unicodePwd", checkPassword(pwd));
        }
        String pwdLastSet = e.getAttributeValue("pwdLastSet");
        if (pwdLastSet != null && !"0".equals(pwdLastSet) && !"-1".equals(pwdLastSet))
            throw unwilling("0000057: pwdLastSet takes 0 or -1");
        e.setAttribute("pwdLastSet", pwd == null || "0".equals(pwdLastSet) ? "0" : String.valueOf(fileTime()));
        checkEnable(Integer.parseInt(e.getAttributeValue("userAccountControl")), pwd != null);
    }

    // ---------------------------------------------------------------- modify

    @Override
    public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
        requireBind(request.getConnectionID());
        synchronized (lock) {
            String dn = resolve(request.getRequest().getDN());
            Entry current = server.getEntry(dn);
            if (current == null)
                throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "0000208D: NameErr: DSID-0310028C, problem 2001 (NO_OBJECT): " + dn);
            List<Modification> out = new ArrayList<>();
            boolean passwordSet = false;
            boolean pwdLastSetGiven = false;
            byte[] deletedPassword = null;
            Integer uac = null;
            for (Modification mod : request.getRequest().getModifications()) {
                String name = mod.getAttributeName();
                String base = Attribute.getBaseName(name);
                ModificationType type = mod.getModificationType();
                // unicodePwd is taken over any bound connection here. Active Directory accepts a
                // password set or change only over an encrypted connection (LDAPS, StartTLS or a
                // sealed bind) and otherwise answers unwillingToPerform.
                if (is(base, "unicodePwd")) {
                    byte[][] values = mod.getValueByteArrays();
                    if (type == ModificationType.DELETE && values.length == 1) {
                        if (!Arrays.equals(values[0], current.getAttributeValueBytes("unicodePwd")))
                            throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION,
                                    "00000056: AtrErr: DSID-03191083, #1: 0: 00000056: the old password is wrong");
                        deletedPassword = values[0];
                        continue;
                    }
                    if (values.length != 1 || (type == ModificationType.ADD && deletedPassword == null)
                            || type == ModificationType.DELETE || type == ModificationType.INCREMENT)
                        throw unwilling("0000001F: SvcErr: DSID-031A12D2, problem 5003 (WILL_NOT_PERFORM): unicodePwd is replaced, or deleted with the old and added with the new");
                    out.add(new Modification(ModificationType.REPLACE, "unicodePwd", checkPassword(values[0])));
                    passwordSet = true;
                } else if (is(base, "pwdLastSet")) {
                    String v = mod.getValues().length == 1 ? mod.getValues()[0] : null;
                    if (type != ModificationType.REPLACE || !("0".equals(v) || "-1".equals(v)))
                        throw unwilling("00000057: pwdLastSet takes 0 or -1");
                    out.add(new Modification(ModificationType.REPLACE, "pwdLastSet", "0".equals(v) ? "0" : String.valueOf(fileTime())));
                    pwdLastSetGiven = true;
                } else if (is(base, "lockoutTime")) {
                    String v = mod.getValues().length == 1 ? mod.getValues()[0] : null;
                    if (type != ModificationType.REPLACE || !"0".equals(v))
                        throw unwilling("00000057: lockoutTime takes 0 only");
                    out.add(new Modification(ModificationType.REPLACE, "lockoutTime", "0"));
                    out.add(new Modification(ModificationType.REPLACE, "badPwdCount", "0"));
                } else if (is(base, "member")) {
                    List<String> values = resolveAll(Arrays.asList(mod.getValues()), type != ModificationType.DELETE);
                    out.add(new Modification(type, "member", values.toArray(new String[0])));
                } else if (is(base, "groupType") && type == ModificationType.REPLACE && mod.getValues().length == 1) {
                    out.add(mod);
                    out.add(new Modification(ModificationType.REPLACE, "sAMAccountType",
                            String.valueOf(samAccountType(Long.parseLong(mod.getValues()[0])))));
                } else {
                    rejectSystemOnly(base);
                    if ((is(base, "sAMAccountName") || is(base, "userPrincipalName")) && type != ModificationType.DELETE) {
                        Entry probe = new Entry(dn);
                        probe.setAttribute(base, mod.getValues());
                        checkUnique(probe, base, current.getParsedDN());
                    }
                    if (is(base, "userAccountControl") && mod.getValues().length == 1)
                        uac = parseInt(mod.getValues()[0]);
                    out.add(mod);
                }
            }
            if (current.hasObjectClass("user")) {
                if (passwordSet && !pwdLastSetGiven)
                    out.add(new Modification(ModificationType.REPLACE, "pwdLastSet", String.valueOf(fileTime())));
                if (uac != null)
                    checkEnable(uac, passwordSet || current.hasAttribute("unicodePwd"));
            }
            long n = ++usn;
            out.add(new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(new Date())));
            out.add(new Modification(ModificationType.REPLACE, "uSNChanged", String.valueOf(n)));
            request.setRequest(new ModifyRequest(dn, out, request.getRequest().getControls()));
            request.setProperty("ad.usn", n);
            request.setProperty("ad.before", current);
        }
    }

    @Override
    public void processModifyResult(InMemoryInterceptedModifyResult result) {
        if (result.getResult().getResultCode() != ResultCode.SUCCESS)
            return;
        synchronized (lock) {
            Entry before = (Entry) result.getProperty("ad.before");
            Entry after = entryOrNull(before.getDN());
            long n = (Long) result.getProperty("ad.usn");
            for (Modification mod : result.getRequest().getModifications())
                attrUsn.computeIfAbsent(guidKey(after), k -> new HashMap<>()).put(Attribute.getBaseName(mod.getAttributeName()).toLowerCase(), n);
            recordMembers(after, values(before, "member"), values(after, "member"), n);
        }
    }

    // ---------------------------------------------------------------- delete and move

    @Override
    public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
        requireBind(request.getConnectionID());
        synchronized (lock) {
            String dn = resolve(request.getRequest().getDN());
            request.setRequest(new DeleteRequest(dn, request.getRequest().getControls()));
            request.setProperty("ad.before", server.getEntry(dn));
        }
    }

    @Override
    public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
        Entry before = (Entry) result.getProperty("ad.before");
        if (result.getResult().getResultCode() != ResultCode.SUCCESS || before == null)
            return;
        synchronized (lock) {
            try {
                long n = ++usn;
                String guid = guidKey(before);
                String rdn = before.getParsedDN().getRDN().getAttributeValues()[0];
                String del = "DEL:" + guidString(before.getAttributeValueBytes("objectGUID"));
                Entry tomb = new Entry(new RDN("CN", rdn) + "\\0A" + del + ",CN=Deleted Objects," + domain);
                for (String keep : TOMBSTONE_KEEPS) {
                    if (before.hasAttribute(keep))
                        tomb.addAttribute(before.getAttribute(keep));
                }
                tomb.setAttribute("isDeleted", "TRUE");
                tomb.setAttribute("name", rdn + "\n" + del);
                tomb.setAttribute("distinguishedName", tomb.getDN());
                tomb.setAttribute("lastKnownParent", before.getParsedDN().getParentString());
                tomb.setAttribute("instanceType", "4");
                tomb.setAttribute("whenChanged", generalizedTime(new Date()));
                tomb.setAttribute("uSNChanged", String.valueOf(n));
                // Tombstones are kept only in these maps and never in the in-memory server. A
                // search with Active Directory's show-deleted control (1.2.840.113556.1.4.417)
                // therefore does not find them here; only DirSync and extended DNs reach them.
                tombstones.put(guid, tomb);
                deletedDNs.put(before.getParsedDN().toNormalizedString(), guid);
                // the groups it was in lose it
                for (SearchResultEntry group : server.search(domain.toString(), SearchScope.SUB,
                        Filter.createEqualityFilter("member", before.getDN()), "*").getSearchEntries())
                    change(group, new Modification(ModificationType.DELETE, "member", before.getDN()));
            } catch (LDAPException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void processModifyDNRequest(InMemoryInterceptedModifyDNRequest request) throws LDAPException {
        requireBind(request.getConnectionID());
        synchronized (lock) {
            ModifyDNRequest r = request.getRequest().duplicate();
            String dn = resolve(r.getDN());
            String superior = r.getNewSuperiorDN() != null ? resolve(r.getNewSuperiorDN()) : null;
            request.setRequest(new ModifyDNRequest(dn, r.getNewRDN(), r.deleteOldRDN(), superior, r.getControls()));
            request.setProperty("ad.before", server.getEntry(dn));
        }
    }

    @Override
    public void processModifyDNResult(InMemoryInterceptedModifyDNResult result) {
        Entry before = (Entry) result.getProperty("ad.before");
        if (result.getResult().getResultCode() != ResultCode.SUCCESS || before == null)
            return;
        synchronized (lock) {
            try {
                String superior = result.getRequest().getNewSuperiorDN();
                DN oldDN = before.getParsedDN();
                DN newDN = new DN(new RDN(result.getRequest().getNewRDN()), superior != null ? new DN(superior) : oldDN.getParent());
                long n = ++usn;
                for (SearchResultEntry moved : server.search(newDN.toString(), SearchScope.SUB, "(objectClass=*)").getSearchEntries()) {
                    List<RDN> rdns = new ArrayList<>(Arrays.asList(moved.getParsedDN().getRDNs()));
                    rdns = new ArrayList<>(rdns.subList(0, rdns.size() - newDN.getRDNs().length));
                    rdns.addAll(Arrays.asList(oldDN.getRDNs()));
                    String old = new DN(rdns).toString();
                    List<Modification> mods = new ArrayList<>();
                    mods.add(new Modification(ModificationType.REPLACE, "distinguishedName", moved.getDN()));
                    if (moved.getParsedDN().equals(newDN)) {
                        mods.add(new Modification(ModificationType.REPLACE, "name", newDN.getRDN().getAttributeValues()[0]));
                        mods.add(new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(new Date())));
                        mods.add(new Modification(ModificationType.REPLACE, "uSNChanged", String.valueOf(n)));
                        Map<String, Long> meta = attrUsn.computeIfAbsent(guidKey(moved), k -> new HashMap<>());
                        for (String a : new String[] { "name", "distinguishedname", newDN.getRDN().getAttributeNames()[0].toLowerCase() })
                            meta.put(a, n);
                    }
                    server.modify(moved.getDN(), mods);
                    // DN links follow the object, as the directory keeps them by GUID
                    for (String link : DN_LINKS) {
                        for (SearchResultEntry holder : server.search(domain.toString(), SearchScope.SUB,
                                Filter.createEqualityFilter(link, old), "1.1").getSearchEntries())
                            server.modify(holder.getDN(), new Modification(ModificationType.DELETE, link, old),
                                    new Modification(ModificationType.ADD, link, moved.getDN()));
                    }
                }
            } catch (LDAPException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- bind

    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest r = request.getRequest();
        bound.remove(request.getConnectionID());
        if (r.getBindDN() == null || r.getBindDN().isEmpty())
            return;
        synchronized (lock) {
            Entry user = findAccount(r.getBindDN());
            String password = r.getPassword() != null ? r.getPassword().stringValue() : "";
            if (user == null || !user.hasAttribute("unicodePwd") || password.isEmpty())
                throw bindError("52e");
            byte[] stored = user.getAttributeValueBytes("unicodePwd");
            // A lock never ends by itself here; this code needs lockoutTime set to 0. Active
            // Directory also unlocks the account once lockoutDuration has passed since
            // lockoutTime.
            long lockout = longValue(user, "lockoutTime");
            if (lockout != 0)
                throw bindError("775");
            if (!Arrays.equals(stored, ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE))) {
                long bad = longValue(user, "badPwdCount") + 1;
                // badPwdCount only grows until a good bind or an unlock. Active Directory starts
                // the count again once lockoutObservationWindow has passed since badPasswordTime,
                // so bad passwords spread over time still add up to a lock here.
                long threshold = longValue(server.getEntry(domain.toString()), "lockoutThreshold");
                List<Modification> mods = new ArrayList<>();
                mods.add(new Modification(ModificationType.REPLACE, "badPwdCount", String.valueOf(bad)));
                mods.add(new Modification(ModificationType.REPLACE, "badPasswordTime", String.valueOf(fileTime())));
                if (threshold > 0 && bad >= threshold)
                    mods.add(new Modification(ModificationType.REPLACE, "lockoutTime", String.valueOf(fileTime())));
                server.modify(user.getDN(), mods);
                throw bindError("52e");
            }
            // accountExpires and the domain's maxPwdAge are never read, so the 701 and 532 answers
            // that Active Directory gives for an expired account or an expired password never come
            // from this code.
            if ((longValue(user, "userAccountControl") & UF_ACCOUNTDISABLE) != 0)
                throw bindError("533");
            if (longValue(user, "pwdLastSet") == 0)
                throw bindError("773");
            // Only lastLogon is stamped here; lastLogonTimestamp, which Active Directory also
            // maintains, is never set.
            server.modify(user.getDN(), new Modification(ModificationType.REPLACE, "badPwdCount", "0"),
                    new Modification(ModificationType.REPLACE, "lastLogon", String.valueOf(fileTime())),
                    new Modification(ModificationType.REPLACE, "logonCount", String.valueOf(longValue(user, "logonCount") + 1)));
            // the server's own check compares with unicodePwd, which holds the quoted UTF-16LE password
            request.setRequest(new SimpleBindRequest(user.getDN(), stored, r.getControls()));
        }
    }

    @Override
    public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
        String dn = result.getRequest().getBindDN();
        if (result.getResult().getResultCode() == ResultCode.SUCCESS && dn != null && !dn.isEmpty())
            bound.put(result.getConnectionID(), dn);
    }

    @Override
    public void processCompareRequest(InMemoryInterceptedCompareRequest request) throws LDAPException {
        requireBind(request.getConnectionID());
        if (is(request.getRequest().getAttributeName(), "unicodePwd"))
            throw new LDAPException(ResultCode.INSUFFICIENT_ACCESS_RIGHTS, "00002098: SecErr: unicodePwd can't be read");
    }

    // ---------------------------------------------------------------- search

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
        ReadOnlySearchRequest r = request.getRequest();
        if (r.getBaseDN().isEmpty() && r.getScope() == SearchScope.BASE)
            return;
        requireBind(request.getConnectionID());
        List<Control> controls = new ArrayList<>();
        Control dirSync = null;
        for (Control c : r.getControls()) {
            if (EXTENDED_DN_OID.equals(c.getOID())) {
                int flag = 0;
                if (c.hasValue()) {
                    try {
                        flag = ASN1Integer.decodeAsInteger(ASN1Sequence.decodeAsSequence(c.getValue().getValue()).elements()[0]).intValue();
                    } catch (Exception e) {
                        throw new LDAPException(ResultCode.PROTOCOL_ERROR, "00000057: LdapErr: DSID-0C090F4F, comment: Error processing control");
                    }
                }
                request.setProperty("ad.extendedDN", flag);
            } else if (DIRSYNC_OID.equals(c.getOID())) {
                dirSync = c;
            } else {
                controls.add(c);
            }
        }
        synchronized (lock) {
            String base = resolve(r.getBaseDN());
            Filter filter = rewrite(r.getFilter());
            SearchRequest out = new SearchRequest(base, r.getScope(), r.getDereferencePolicy(), r.getSizeLimit(), r.getTimeLimitSeconds(),
                    r.typesOnly(), filter, r.getAttributeList().toArray(new String[0]));
            out.setControls(controls);
            if (dirSync != null) {
                request.setProperty("ad.dirsync", Boolean.TRUE);
                for (Entry e : dirSync(dirSync, new DN(base), filter, r.getAttributeList()))
                    request.sendSearchEntry(e);
                request.setProperty("ad.cookie", cookie(usn));
                out = new SearchRequest(base, SearchScope.BASE, Filter.createORFilter(), "1.1");
                out.setControls(controls);
            }
            request.setRequest(out);
        }
    }

    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
        SearchResultEntry sre = entry.getSearchEntry();
        ReadOnlySearchRequest r = entry.getRequest();
        Entry e = sre.duplicate();
        // no lock of this class here: the server may call this while it holds its own
        if (sre.getDN().isEmpty()) {
            rootDSE(e, r.getAttributeList());
            entry.setSearchEntry(e);
            return;
        }
        // Every value of a multi-valued attribute such as member comes back at once here. Active
        // Directory splits values beyond its MaxValRange limit into ranged parts
        // (member;range=0-...) that a client must page through.
        e.removeAttribute("unicodePwd");
        if (entry.getProperty("ad.dirsync") == null) {
            // memberOf is the only back link computed here. directReports, which Active Directory
            // derives from manager, appears only if it was stored in the entry.
            if (wants(r.getAttributeList(), "memberOf", false)) {
                List<String> groups = groupsOf(sre.getDN());
                if (!groups.isEmpty())
                    e.setAttribute("memberOf", groups);
            }
            if (e.hasObjectClass("group") && e.hasAttribute("objectSid") && wants(r.getAttributeList(), "primaryGroupToken", true))
                e.setAttribute("primaryGroupToken", rid(e));
        }
        Integer flag = (Integer) entry.getProperty("ad.extendedDN");
        if (flag != null)
            e = extendedDNs(e, flag);
        entry.setSearchEntry(e);
    }

    @Override
    public void processSearchResult(InMemoryInterceptedSearchResult result) {
        byte[] cookie = (byte[]) result.getProperty("ad.cookie");
        if (cookie == null)
            return;
        LDAPResult r = result.getResult();
        // The flag and the length in the response are always 0 here, so every change comes in one
        // answer. A client never sees the more-data flag that Active Directory sets when it cuts
        // an answer at the requested maximum length.
        ASN1Sequence value = new ASN1Sequence(new ASN1Integer(0), new ASN1Integer(0), new ASN1OctetString(cookie));
        List<Control> controls = new ArrayList<>(Arrays.asList(r.getResponseControls()));
        controls.add(new Control(DIRSYNC_OID, false, new ASN1OctetString(value.encode())));
        result.setResult(new LDAPResult(r.getMessageID(), r.getResultCode(), r.getDiagnosticMessage(), r.getMatchedDN(),
                r.getReferralURLs(), controls.toArray(new Control[0])));
    }

    /** The entries a DirSync from the cookie in the control answers with. */
    private List<Entry> dirSync(Control control, DN base, Filter filter, List<String> attrs) throws LDAPException {
        int flags;
        long since;
        try {
            // Only the flags and the cookie are read; the maximum answer length in the second
            // element is ignored. The Replicating Directory Changes right that Active Directory
            // requires of a DirSync caller is not checked: any bound connection may sync.
            ASN1Element[] e = ASN1Sequence.decodeAsSequence(control.getValue().getValue()).elements();
            flags = ASN1Integer.decodeAsInteger(e[0]).intValue();
            since = cookieUsn(ASN1OctetString.decodeAsOctetString(e[2]).getValue());
        } catch (Exception ex) {
            throw new LDAPException(ResultCode.PROTOCOL_ERROR, "00000057: LdapErr: DSID-0C090F4F, comment: Error processing control");
        }
        if (!base.equals(domain))
            throw unwilling("00002105: SvcErr: DirSync searches from the head of the naming context (" + domain + ")");
        boolean incremental = (flags & DIRSYNC_INCREMENTAL_VALUES) != 0;
        Filter changed = since > 0 ? Filter.createANDFilter(filter, Filter.createGreaterOrEqualFilter("uSNChanged", String.valueOf(since + 1)))
                : filter;
        List<SearchResultEntry> live = new ArrayList<>(server.search(base.toString(), SearchScope.SUB, changed, "*").getSearchEntries());
        live.sort(Comparator.comparingLong(x -> longValue(x, "uSNChanged")));
        List<Entry> out = new ArrayList<>();
        for (Entry e : live) {
            String guid = guidKey(e);
            Map<String, Long> meta = attrUsn.getOrDefault(guid, new HashMap<>());
            Entry o = new Entry(e.getDN());
            for (Attribute a : e.getAttributes()) {
                String name = a.getBaseName().toLowerCase();
                // not replicated, so never in a DirSync answer
                if (name.equals("unicodepwd") || name.startsWith("usn") || !wants(attrs, a.getBaseName(), false))
                    continue;
                if (since > 0 && meta.getOrDefault(name, 0L) <= since)
                    continue;
                if (!(incremental && name.equals("member")))
                    o.addAttribute(a);
            }
            if (incremental && wants(attrs, "member", false)) {
                List<String> added = new ArrayList<>();
                List<String> removed = new ArrayList<>();
                for (Map.Entry<String, long[]> m : memberUsn.getOrDefault(guid, new HashMap<>()).entrySet()) {
                    if (m.getValue()[0] <= since)
                        continue;
                    String dn = dnOfGuid(m.getKey());
                    if (dn != null && (since > 0 || m.getValue()[1] == 1))
                        (m.getValue()[1] == 1 ? added : removed).add(dn);
                }
                if (!added.isEmpty())
                    o.addAttribute("member;range=1-1", added);
                if (!removed.isEmpty())
                    o.addAttribute("member;range=0-0", removed);
            }
            if (since > 0 && o.getAttributes().isEmpty())
                continue;
            o.setAttribute(e.getAttribute("objectGUID"));
            o.setAttribute("instanceType", "4");
            out.add(o);
        }
        if (since > 0) {
            List<Entry> dead = new ArrayList<>(tombstones.values());
            dead.sort(Comparator.comparingLong(x -> longValue(x, "uSNChanged")));
            for (Entry t : dead) {
                if (longValue(t, "uSNChanged") <= since || !t.getParsedDN().isDescendantOf(base, false) || !filter.matchesEntry(t, schema))
                    continue;
                Entry o = new Entry(t.getDN());
                for (String keep : new String[] { "objectGUID", "isDeleted", "name", "instanceType" })
                    o.addAttribute(t.getAttribute(keep));
                for (Attribute a : t.getAttributes()) {
                    if (!o.hasAttribute(a.getName()) && attrs != null && !attrs.isEmpty() && wants(attrs, a.getBaseName(), true))
                        o.addAttribute(a);
                }
                out.add(o);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- filters

    /** The filter as the in-memory server can answer it, for the directory's own filter forms. */
    private Filter rewrite(Filter f) throws LDAPException {
        switch (f.getFilterType()) {
        case Filter.FILTER_TYPE_AND:
        case Filter.FILTER_TYPE_OR: {
            List<Filter> parts = new ArrayList<>();
            for (Filter c : f.getComponents())
                parts.add(rewrite(c));
            return f.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(parts) : Filter.createORFilter(parts);
        }
        case Filter.FILTER_TYPE_NOT:
            return Filter.createNOTFilter(rewrite(f.getNOTComponent()));
        case Filter.FILTER_TYPE_EQUALITY: {
            String attr = f.getAttributeName();
            String value = f.getAssertionValue();
            if (is(attr, "objectCategory") && !value.contains("="))
                return Filter.createEqualityFilter(attr, "CN=" + category(value) + ",CN=Schema,CN=Configuration," + domain);
            if (isOneOf(attr, SID_ATTRS) && value.startsWith("S-"))
                return Filter.createEqualityFilter(attr, sidBytes(value));
            if (is(attr, "memberOf"))
                return anyDN(membersOf(resolveOrNull(value), false));
            if ((isOneOf(attr, DN_LINKS) || is(attr, "distinguishedName")) && value.startsWith("<"))
                return Filter.createEqualityFilter(attr, String.valueOf(resolveOrNull(value)));
            return f;
        }
        case Filter.FILTER_TYPE_PRESENCE:
            if (is(f.getAttributeName(), "memberOf")) {
                Set<String> all = new TreeSet<>();
                for (SearchResultEntry g : server.search(domain.toString(), SearchScope.SUB, "(member=*)", "member").getSearchEntries())
                    all.addAll(Arrays.asList(g.getAttributeValues("member")));
                return anyDN(all);
            }
            return f;
        case Filter.FILTER_TYPE_EXTENSIBLE_MATCH: {
            String attr = f.getAttributeName();
            String rule = f.getMatchingRuleID();
            if (attr == null || rule == null)
                return f;
            if (rule.equals(IN_CHAIN) && is(attr, "memberOf"))
                return anyDN(membersOf(resolveOrNull(f.getAssertionValue()), true));
            if (rule.equals(BIT_AND) || rule.equals(BIT_OR)) {
                long mask = Long.parseLong(f.getAssertionValue().trim());
                Set<String> values = new TreeSet<>();
                for (SearchResultEntry e : server.search(domain.toString(), SearchScope.SUB, Filter.createPresenceFilter(attr), attr)
                        .getSearchEntries()) {
                    for (String v : e.getAttributeValues(attr)) {
                        long x = Long.parseLong(v);
                        if (rule.equals(BIT_AND) ? (x & mask) == mask : (x & mask) != 0)
                            values.add(v);
                    }
                }
                List<Filter> parts = new ArrayList<>();
                for (String v : values)
                    parts.add(Filter.createEqualityFilter(attr, v));
                return Filter.createORFilter(parts);
            }
            return f;
        }
        default:
            return f;
        }
    }

    private static Filter anyDN(Collection<String> dns) {
        List<Filter> parts = new ArrayList<>();
        for (String dn : dns)
            parts.add(Filter.createEqualityFilter("distinguishedName", dn));
        return Filter.createORFilter(parts);
    }

    /** The members of the group (with the members of its member groups, in chain). */
    private Set<String> membersOf(String group, boolean chain) throws LDAPException {
        Set<String> found = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        List<String> todo = new ArrayList<>();
        if (group != null)
            todo.add(group);
        while (!todo.isEmpty()) {
            Entry g = server.getEntry(todo.remove(0));
            if (g == null)
                continue;
            for (String m : values(g, "member")) {
                if (found.add(m) && chain)
                    todo.add(m);
            }
        }
        return found;
    }

    private List<String> groupsOf(String dn) {
        List<String> groups = new ArrayList<>();
        try {
            for (SearchResultEntry g : server.search(domain.toString(), SearchScope.SUB, Filter.createEqualityFilter("member", dn), "1.1")
                    .getSearchEntries())
                groups.add(g.getDN());
        } catch (LDAPException e) {
            // none
        }
        return groups;
    }

    // ---------------------------------------------------------------- what a search returns

    private void rootDSE(Entry e, List<String> attrs) {
        // These values are fixed here. The functional levels are always 7, the host is always dc1
        // of the DNS name, and supportedCapabilities holds one OID, whatever a real domain
        // controller would report.
        String[][] values = { { "defaultNamingContext", domain.toString() }, { "rootDomainNamingContext", domain.toString() },
                { "configurationNamingContext", "CN=Configuration," + domain }, { "schemaNamingContext", "CN=Schema,CN=Configuration," + domain },
                { "dnsHostName", "dc1." + dnsName }, { "ldapServiceName", dnsName + ":dc1$@" + dnsName.toUpperCase() },
                { "highestCommittedUSN", String.valueOf(usn) }, { "isSynchronized", "TRUE" }, { "domainFunctionality", "7" },
                { "forestFunctionality", "7" }, { "domainControllerFunctionality", "7" },
                { "supportedCapabilities", "1.2.840.113556.1.4.800" } };
        for (String[] v : values) {
            if (wants(attrs, v[0], false))
                e.setAttribute(v[0], v[1]);
        }
        if (e.hasAttribute("supportedControl") || wants(attrs, "supportedControl", true)) {
            e.addAttribute("supportedControl", DIRSYNC_OID);
            e.addAttribute("supportedControl", EXTENDED_DN_OID);
        }
    }

    /** The entry with its DN and DN values as &lt;GUID=...&gt;;&lt;SID=...&gt;;dn (flag 1: GUID as text, SID as S-1-...). */
    private Entry extendedDNs(Entry e, int flag) {
        Entry out = new Entry(extendedDN(e.getDN(), flag));
        for (Attribute a : e.getAttributes()) {
            String base = a.getBaseName();
            if (isOneOf(base, DN_LINKS) || is(base, "memberOf") || is(base, "distinguishedName")) {
                List<String> values = new ArrayList<>();
                for (String v : a.getValues())
                    values.add(extendedDN(v, flag));
                out.addAttribute(a.getName(), values);
            } else {
                out.addAttribute(a);
            }
        }
        return out;
    }

    private String extendedDN(String dn, int flag) {
        Entry target = entryOrNull(dn);
        if (target == null) {
            for (Entry t : tombstones.values()) {
                if (normalized(t.getDN()).equals(normalized(dn)))
                    target = t;
            }
        }
        if (target == null || !target.hasAttribute("objectGUID"))
            return dn;
        byte[] guid = target.getAttributeValueBytes("objectGUID");
        byte[] sid = target.getAttributeValueBytes("objectSid");
        StringBuilder sb = new StringBuilder("<GUID=").append(flag == 1 ? guidString(guid) : hex(guid)).append(">;");
        if (sid != null)
            sb.append("<SID=").append(flag == 1 ? sidString(sid) : hex(sid)).append(">;");
        return sb.append(dn).toString();
    }

    // ---------------------------------------------------------------- change record

    private void recordNew(Entry e, long n) {
        Map<String, Long> meta = attrUsn.computeIfAbsent(guidKey(e), k -> new HashMap<>());
        for (Attribute a : e.getAttributes())
            meta.put(a.getBaseName().toLowerCase(), n);
        recordMembers(e, new ArrayList<>(), values(e, "member"), n);
    }

    /** Keeps which members the group gained and lost at the change number. */
    private void recordMembers(Entry group, List<String> before, List<String> after, long n) {
        Set<String> old = guidsOf(before);
        Set<String> now = guidsOf(after);
        Map<String, long[]> meta = memberUsn.computeIfAbsent(guidKey(group), k -> new HashMap<>());
        for (String g : now) {
            if (!old.contains(g))
                meta.put(g, new long[] { n, 1 });
        }
        for (String g : old) {
            if (!now.contains(g))
                meta.put(g, new long[] { n, 0 });
        }
    }

    /** Applies a change the directory makes itself to an entry, as a change of it. */
    private void change(Entry e, Modification mod) throws LDAPException {
        long n = ++usn;
        List<String> before = values(e, "member");
        server.modify(e.getDN(), mod, new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(new Date())),
                new Modification(ModificationType.REPLACE, "uSNChanged", String.valueOf(n)));
        Entry after = server.getEntry(e.getDN());
        attrUsn.computeIfAbsent(guidKey(e), k -> new HashMap<>()).put(Attribute.getBaseName(mod.getAttributeName()).toLowerCase(), n);
        recordMembers(after, before, values(after, "member"), n);
    }

    private Set<String> guidsOf(List<String> dns) {
        Set<String> guids = new LinkedHashSet<>();
        for (String dn : dns) {
            Entry m = entryOrNull(dn);
            if (m != null && m.hasAttribute("objectGUID"))
                guids.add(guidKey(m));
            else if (m == null && deletedDNs.containsKey(normalized(dn)))
                guids.add(deletedDNs.get(normalized(dn)));
        }
        return guids;
    }

    private String dnOfGuid(String guid) {
        try {
            SearchResultEntry e = server.searchForEntry(domain.toString(), SearchScope.SUB,
                    Filter.createEqualityFilter("objectGUID", unhex(guid)), "1.1");
            if (e != null)
                return e.getDN();
        } catch (LDAPException ex) {
            // not found
        }
        Entry t = tombstones.get(guid);
        return t != null ? t.getDN() : null;
    }

    // ---------------------------------------------------------------- names

    /** The DN a name stands for: a DN, &lt;GUID=...&gt;, &lt;SID=...&gt; or an extended DN's DN part. */
    private String resolve(String name) throws LDAPException {
        String dn = resolveOrNull(name);
        if (dn == null)
            throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "0000208D: NameErr: DSID-0310028C, problem 2001 (NO_OBJECT): " + name);
        return dn;
    }

    private String resolveOrNull(String name) throws LDAPException {
        String n = name.trim();
        if (!n.startsWith("<"))
            return n;
        int end = n.lastIndexOf(">;");
        if (end >= 0 && end + 2 < n.length())
            return n.substring(end + 2);
        String inner = n.substring(1, n.endsWith(">") ? n.length() - 1 : n.length());
        int eq = inner.indexOf('=');
        if (eq < 0)
            return n;
        String kind = inner.substring(0, eq).trim();
        String v = inner.substring(eq + 1).trim();
        byte[] bytes;
        String attr;
        if (kind.equalsIgnoreCase("GUID")) {
            attr = "objectGUID";
            bytes = v.contains("-") ? guidBytes(v) : unhex(v);
        } else if (kind.equalsIgnoreCase("SID")) {
            attr = "objectSid";
            bytes = v.startsWith("S-") ? sidBytes(v) : unhex(v);
        } else {
            return n;
        }
        SearchResultEntry e = server.searchForEntry(domain.toString(), SearchScope.SUB, Filter.createEqualityFilter(attr, bytes), "1.1");
        return e != null ? e.getDN() : null;
    }

    /** The DNs of the values, each as the entry it names has its DN; an added one must exist. */
    private List<String> resolveAll(Collection<String> names, boolean mustExist) throws LDAPException {
        List<String> out = new ArrayList<>();
        for (String name : names) {
            String dn = resolve(name);
            Entry e = server.getEntry(dn);
            if (e == null && mustExist)
                throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "0000208D: NameErr: DSID-0310028C, problem 2001 (NO_OBJECT): " + name);
            out.add(e != null ? e.getDN() : dn);
        }
        return out;
    }

    /** The user a bind names: a DN, a userPrincipalName or NETBIOS\sAMAccountName. */
    private Entry findAccount(String name) throws LDAPException {
        Filter filter;
        int slash = name.indexOf('\\');
        if (slash > 0 && !name.contains("=")) {
            if (!name.substring(0, slash).equalsIgnoreCase(netbios))
                return null;
            filter = Filter.createEqualityFilter("sAMAccountName", name.substring(slash + 1));
        } else if (name.contains("@") && !name.contains("=")) {
            // Only an explicit userPrincipalName matches here. Active Directory also accepts
            // sAMAccountName@dns-domain for a user without one, and such a bind fails here with
            // 52e.
            filter = Filter.createEqualityFilter("userPrincipalName", name);
        } else {
            String dn = resolveOrNull(name);
            try {
                return dn != null ? server.getEntry(dn) : null;
            } catch (Exception e) {
                return null;
            }
        }
        return server.searchForEntry(domain.toString(), SearchScope.SUB, Filter.createANDFilter(filter, Filter.createEqualityFilter("objectClass", "user")));
    }

    // ---------------------------------------------------------------- rules

    private void requireBind(long connection) throws LDAPException {
        if (!bound.containsKey(connection))
            throw new LDAPException(ResultCode.OPERATIONS_ERROR, "000004DC: LdapErr: DSID-0C090A5C, comment: In order to perform this "
                    + "operation a successful bind must be completed on the connection., data 0, v4563");
    }

    private static void rejectSystemOnly(String attr) throws LDAPException {
        if (isOneOf(attr, SYSTEM_ONLY))
            throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "000020B1: AtrErr: DSID-030F0D24, #1: 0: 000020B1: " + attr
                    + " is kept by the directory");
    }

    private void checkUnique(Entry e, String attr, DN self) throws LDAPException {
        String v = e.getAttributeValue(attr);
        if (v == null)
            return;
        for (SearchResultEntry other : server.search(domain.toString(), SearchScope.SUB, Filter.createEqualityFilter(attr, v), "1.1")
                .getSearchEntries()) {
            if (self == null || !other.getParsedDN().equals(self))
                throw new LDAPException(ResultCode.ENTRY_ALREADY_EXISTS, "00000524: UpdErr: DSID-031A11E2, problem 6005 (ENTRY_EXISTS): "
                        + attr + " " + v + " is taken");
        }
    }

    private static byte[] checkPassword(byte[] value) throws LDAPException {
        String s = new String(value, StandardCharsets.UTF_16LE);
        if (value.length % 2 != 0 || s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"')
            throw unwilling("0000001F: SvcErr: DSID-031A12D2, problem 5003 (WILL_NOT_PERFORM): unicodePwd takes the password in double quotes, UTF-16LE");
        // Only an empty password is refused here. Active Directory also applies the domain's
        // password policy (length, complexity, history) and refuses a failing password with this
        // same 0000052D error.
        if (s.length() == 2)
            throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "0000052D: Constraint violation - check password restrictions");
        return value;
    }

    private static void checkEnable(int uac, boolean hasPassword) throws LDAPException {
        if ((uac & UF_ACCOUNTDISABLE) == 0 && (uac & UF_PASSWD_NOTREQD) == 0 && !hasPassword)
            throw unwilling("0000052D: SvcErr: DSID-031A1248, problem 5003 (WILL_NOT_PERFORM): a user without a password can't be enabled");
    }

    private static LDAPException unwilling(String message) {
        return new LDAPException(ResultCode.UNWILLING_TO_PERFORM, message);
    }

    private static LDAPException bindError(String data) {
        return new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data "
                + data + ", v4563");
    }

    private static long samAccountType(long groupType) {
        boolean security = (groupType & 0x80000000L) != 0;
        boolean local = (groupType & 4) != 0;
        return local ? (security ? 536870912L : 536870913L) : (security ? 268435456L : 268435457L);
    }

    private static String category(String objectClass) {
        switch (objectClass.toLowerCase()) {
        case "user": case "person": case "contact": case "organizationalperson": return "Person";
        case "organizationalunit": return "Organizational-Unit";
        case "domaindns": return "Domain-DNS";
        case "foreignsecurityprincipal": return "Foreign-Security-Principal";
        // The default only capitalizes the first letter, so groupPolicyContainer becomes
        // GroupPolicyContainer, whereas Active Directory's schema names that category
        // Group-Policy-Container.
        default: return Character.toUpperCase(objectClass.charAt(0)) + objectClass.substring(1);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private Entry entryOrNull(String dn) {
        try {
            return server.getEntry(dn);
        } catch (LDAPException e) {
            return null;
        }
    }

    private static String normalized(String dn) {
        try {
            return new DN(dn).toNormalizedString();
        } catch (LDAPException e) {
            return dn.toLowerCase();
        }
    }

    private static boolean wants(List<String> attrs, String name, boolean explicitOnly) {
        if (attrs == null || attrs.isEmpty())
            return !explicitOnly;
        for (String a : attrs) {
            if (a.equalsIgnoreCase(name) || (!explicitOnly && a.equals("*")))
                return true;
        }
        return false;
    }

    private static boolean is(String attr, String name) {
        return attr.equalsIgnoreCase(name);
    }

    private static boolean isOneOf(String attr, String[] names) {
        for (String n : names) {
            if (n.equalsIgnoreCase(attr))
                return true;
        }
        return false;
    }

    private static void setDefault(Entry e, String attr, String value) {
        if (!e.hasAttribute(attr))
            e.setAttribute(attr, value);
    }

    private static List<String> values(Entry e, String attr) {
        String[] v = e != null ? e.getAttributeValues(attr) : null;
        return v != null ? new ArrayList<>(Arrays.asList(v)) : new ArrayList<>();
    }

    private static long longValue(Entry e, String attr) {
        String v = e != null ? e.getAttributeValue(attr) : null;
        return v != null ? Long.parseLong(v) : 0;
    }

    private static int parseInt(String v) throws LDAPException {
        try {
            return (int) Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new LDAPException(ResultCode.INVALID_ATTRIBUTE_SYNTAX, "00000057: not a number: " + v);
        }
    }

    private static String rid(Entry e) {
        String sid = sidString(e.getAttributeValueBytes("objectSid"));
        return sid.substring(sid.lastIndexOf('-') + 1);
    }

    private static String guidKey(Entry e) {
        return hex(e.getAttributeValueBytes("objectGUID"));
    }

    /** Now as a Windows file time: 100 ns since 1601-01-01. */
    private static long fileTime() {
        return (System.currentTimeMillis() + 11644473600000L) * 10000L;
    }

    private static String generalizedTime(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String randomName(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * A cookie here is twelve bytes, the signature and the change number. cookieUsn refuses any
     * other length, including the longer cookies that Active Directory hands out, so a client must
     * treat the cookie as opaque.
     */
    private static byte[] cookie(long n) {
        return ByteBuffer.allocate(12).put(COOKIE_MAGIC).putLong(n).array();
    }

    private static long cookieUsn(byte[] cookie) throws LDAPException {
        if (cookie == null || cookie.length == 0)
            return 0;
        if (cookie.length != 12 || !Arrays.equals(Arrays.copyOf(cookie, 4), COOKIE_MAGIC))
            throw new LDAPException(ResultCode.PROTOCOL_ERROR, "not a cookie of this directory");
        return ByteBuffer.wrap(cookie, 4, 8).getLong();
    }

    /** A GUID's 16 bytes, the first three fields little-endian as Windows keeps them. */
    static byte[] guidBytes(UUID u) {
        ByteBuffer b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        byte[] x = b.array();
        return new byte[] { x[3], x[2], x[1], x[0], x[5], x[4], x[7], x[6], x[8], x[9], x[10], x[11], x[12], x[13], x[14], x[15] };
    }

    static byte[] guidBytes(String text) {
        return guidBytes(UUID.fromString(text.replace("{", "").replace("}", "")));
    }

    /** A GUID's text form, "33221100-5544-7766-8899-aabbccddeeff" for the bytes 00 11 22 ... ff. */
    static String guidString(byte[] g) {
        byte[] x = { g[3], g[2], g[1], g[0], g[5], g[4], g[7], g[6], g[8], g[9], g[10], g[11], g[12], g[13], g[14], g[15] };
        ByteBuffer b = ByteBuffer.wrap(x);
        return new UUID(b.getLong(), b.getLong()).toString();
    }

    /** A SID's binary form: revision, count, 48-bit authority (big-endian), sub-authorities (32-bit little-endian). */
    static byte[] sidBytes(String sid) {
        String[] p = sid.split("-");
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * (p.length - 3)).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) Integer.parseInt(p[1])).put((byte) (p.length - 3));
        long authority = Long.parseLong(p[2]);
        for (int i = 5; i >= 0; i--)
            b.put((byte) (authority >> (8 * i)));
        for (int i = 3; i < p.length; i++)
            b.putInt((int) Long.parseLong(p[i]));
        return b.array();
    }

    static String sidString(byte[] s) {
        ByteBuffer b = ByteBuffer.wrap(s).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder sb = new StringBuilder("S-").append(b.get() & 0xFF);
        int count = b.get() & 0xFF;
        long authority = 0;
        for (int i = 0; i < 6; i++)
            authority = (authority << 8) | (b.get() & 0xFF);
        sb.append('-').append(authority);
        for (int i = 0; i < count; i++)
            sb.append('-').append(b.getInt() & 0xFFFFFFFFL);
        return sb.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    private static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LdapServer ldap = start(port, args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        System.out.println("Active Directory stand-in listening on 127.0.0.1:" + ldap.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(ldap::stop));
        Thread.currentThread().join();
    }
}
