package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import branobex.object.Schema;

/**
 * Static helpers of the Active Directory connector: DN forms, SIDs, filters, cookies.
 */
public class ADUtil {

    /** The application attributes that hold a DN, or a list of DNs separated by ';'. */
    private static final List<String> DN_ATTRIBUTES = Arrays.asList("searchDN", "groupMemberSearchDN",
            "primaryGroupSearchDN", "domainDN");

    /** The entry attributes of searchDNs and domainSettings that hold DNs. */
    private static final List<String> DN_ENTRY_ATTRIBUTES = Arrays.asList("searchDN", "groupMembershipSearchDN",
            "primaryGroupSearchDN", "domainDN");

    private ADUtil() {
    }

    /**
     * The DN without the spaces around its separators, lower-cased, so two spellings of one DN
     * compare equal: "OU=A, DC=Corp" gives "ou=a,dc=corp". Null stays null.
     */
    public static String removeSpacesFromDN(String dn) {
        String s = removeSpacesFromDNWithoutCaseChange(dn);
        return (s != null) ? s.toLowerCase() : null;
    }

    /**
     * The DN without the spaces around its separators, case kept. Spaces inside a value stay;
     * a string that is not a DN is only trimmed. A list of DNs separated by ';' stays a list.
     */
    public static String removeSpacesFromDNWithoutCaseChange(String dn) {
        if (dn == null)
            return null;
        String[] dns = dn.split("(?<!\\\\);", -1);
        if (dns.length > 1) {
            List<String> parts = new ArrayList<String>();
            for (String part : dns)
                parts.add(removeSpacesFromDNWithoutCaseChange(part));
            return String.join(";", parts);
        }
        String trimmed = dn.trim();
        if (trimmed.isEmpty())
            return trimmed;
        try {
            LdapName name = new LdapName(trimmed);
            StringBuilder sb = new StringBuilder();
            for (int i = name.size() - 1; i >= 0; i--) {
                Rdn rdn = name.getRdn(i);
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(rdn.getType().trim()).append('=').append(Rdn.escapeValue(rdn.getValue()));
            }
            return sb.toString();
        } catch (InvalidNameException | IllegalArgumentException e) {
            return trimmed;
        }
    }

    /**
     * The domain part of a DN: its trailing DC components, "OU=A,DC=corp,DC=example" gives
     * "DC=corp,DC=example". Null when the DN has none or is not a DN.
     */
    public static String getDomainDNFromSearchDN(String dn) {
        if (Util.isNullOrEmpty(dn))
            return null;
        String plain = new ExtendedDN(dn).getDn();
        try {
            LdapName name = new LdapName(plain);
            List<String> dcs = new ArrayList<String>();
            for (int i = 0; i < name.size(); i++) {
                Rdn rdn = name.getRdn(i);
                if (!"dc".equalsIgnoreCase(rdn.getType()))
                    break;
                dcs.add(0, rdn.getType() + "=" + Rdn.escapeValue(rdn.getValue()));
            }
            return dcs.isEmpty() ? null : String.join(",", dcs);
        } catch (InvalidNameException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The DNS domain of a host's full name: "dc01.corp.example" gives "corp.example". */
    public static String getDomainNameFromFqdn(String fqdn) {
        if (fqdn == null)
            return null;
        int dot = fqdn.indexOf('.');
        return (dot >= 0) ? fqdn.substring(dot + 1) : fqdn;
    }

    /** The DNS name of a domain DN: "DC=corp,DC=example" gives "corp.example". */
    public static String getDomainNameFromDomainDN(String domainDN) {
        String dn = getDomainDNFromSearchDN(domainDN);
        if (dn == null)
            return null;
        List<String> labels = new ArrayList<String>();
        for (String part : dn.split(","))
            labels.add(part.substring(part.indexOf('=') + 1));
        return String.join(".", labels);
    }

    /** Whether the schema's objects are identified by their objectGUID rather than their DN. */
    public static boolean isNativeIdentityGUID(Schema schema) {
        return schema != null && "objectguid".equalsIgnoreCase(schema.getIdentityAttribute());
    }

    /**
     * Whether the text is a whole number. A value that is not set counts as one, since the
     * setting then falls back to its default.
     */
    public static boolean isNumeric(String value) {
        if (Util.isNullOrEmpty(value))
            return true;
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The key of the map (a domain DN) that the DN lies in; null when none. */
    public static String lookupDNFromDomainCtxMap(Map<String, LdapContext> domainCtxMap, String dn) {
        if (domainCtxMap == null || dn == null)
            return null;
        String domain = getDomainDNFromSearchDN(dn);
        String key = (domain != null) ? removeSpacesFromDN(domain) : null;
        for (String domainDN : domainCtxMap.keySet()) {
            if (domainDN != null && domainDN.equalsIgnoreCase(key))
                return domainDN;
        }
        return null;
    }

    /** Adds the controls to the context's request controls, each once (by its OID). */
    public static void addControlsToTheLDAPContext(LdapContext ctx, List<Control> controls) throws NamingException {
        if (ctx == null || Util.isEmpty(controls))
            return;
        List<Control> all = new ArrayList<Control>();
        Control[] current = ctx.getRequestControls();
        if (current != null)
            all.addAll(Arrays.asList(current));
        for (Control control : controls) {
            boolean present = false;
            for (Control c : all)
                present |= c.getID().equals(control.getID());
            if (!present)
                all.add(control);
        }
        ctx.setRequestControls(all.toArray(new Control[all.size()]));
    }

    /**
     * The filter limited to the object type's entries: for "group",
     * "(&amp;(objectclass=group)filter)", or "(objectclass=group)" without a filter. Other types
     * get the filter as it is.
     */
    public static String appendObjectTypeToLDAPFilter(String filter, String objectType) {
        if (!"group".equalsIgnoreCase(objectType))
            return filter;
        String typeFilter = "(objectclass=group)";
        if (Util.isNullOrEmpty(filter))
            return typeFilter;
        String f = filter.trim();
        if (!f.startsWith("("))
            f = "(" + f + ")";
        return "(&" + typeFilter + f + ")";
    }

    /** The domain's cookies with the new ones put over them (a null new cookie is left out). */
    public static HashMap<String, String> mergeCookieMapsForDomain(Map<String, String> current, Map<String, String> fetched) {
        HashMap<String, String> merged = new HashMap<String, String>();
        if (current != null)
            merged.putAll(current);
        if (fetched != null) {
            for (Map.Entry<String, String> e : fetched.entrySet()) {
                if (e.getValue() != null)
                    merged.put(e.getKey(), e.getValue());
            }
        }
        return merged;
    }

    /** The value as a list: a list as it is, another collection copied, one value in a list. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List otol(Object value) {
        if (value == null)
            return null;
        if (value instanceof List)
            return (List) value;
        if (value instanceof Collection)
            return new ArrayList((Collection) value);
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    /**
     * The application's attributes with the spaces around the separators of their DNs removed:
     * the DN settings, and the DNs in the searchDNs lists and domainSettings entries.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map removeSpacesFromAppDNAttributes(Map appAttributes) {
        if (appAttributes == null)
            return null;
        for (Object key : new ArrayList(appAttributes.keySet())) {
            String name = String.valueOf(key);
            Object value = appAttributes.get(key);
            if (value instanceof String && (DN_ATTRIBUTES.contains(name) || name.endsWith("searchDN"))) {
                appAttributes.put(key, removeSpacesFromDNWithoutCaseChange((String) value));
            } else if (value instanceof List && (name.endsWith("searchDNs") || "domainSettings".equals(name))) {
                for (Object entry : (List) value) {
                    if (entry instanceof Map) {
                        Map m = (Map) entry;
                        for (String attr : DN_ENTRY_ATTRIBUTES) {
                            if (m.get(attr) instanceof String)
                                m.put(attr, removeSpacesFromDNWithoutCaseChange((String) m.get(attr)));
                        }
                    }
                }
            }
        }
        return appAttributes;
    }

    /**
     * A binary SID in its text form: revision, identifier authority, then each sub-authority
     * (little-endian), e.g. "S-1-5-21-1004336348-1177238915-682003330-512".
     */
    public static String SIDToString(byte[] sid) {
        if (sid == null || sid.length < 8)
            return null;
        StringBuilder sb = new StringBuilder("S-");
        sb.append(sid[0] & 0xFF);
        long authority = 0;
        for (int i = 2; i < 8; i++)
            authority = (authority << 8) | (sid[i] & 0xFF);
        sb.append('-').append(authority);
        int count = sid[1] & 0xFF;
        for (int i = 0; i < count && 8 + 4 * i + 3 < sid.length; i++) {
            int off = 8 + 4 * i;
            long sub = (sid[off] & 0xFFL) | ((sid[off + 1] & 0xFFL) << 8) | ((sid[off + 2] & 0xFFL) << 16)
                    | ((sid[off + 3] & 0xFFL) << 24);
            sb.append('-').append(sub);
        }
        return sb.toString();
    }
}
