package connector.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe helpers shared by the connectors: emptiness checks, conversions of attribute values
 * ("o" object, "a" text, "i" int, "l" long or list, "b" boolean, "s" text, "m" map), comma separated lists.
 */
public class Util {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\(([^)]+)\\)");

    private Util() {
    }

    // ------------------------------------------------------------------ emptiness

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /** @return true for null or an iterator with no more elements */
    public static boolean isEmpty(Iterator<?> it) {
        return it == null || !it.hasNext();
    }

    /** @return true for null or "" */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /** @return true when the value is not null and its text is not "" */
    public static boolean isNotNullOrEmpty(Object o) {
        return o != null && !o.toString().isEmpty();
    }

    /** @return true for null, "" or text of only whitespace */
    public static boolean isNothing(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isAnyNullOrEmpty(String... values) {
        if (values == null) {
            return true;
        }
        for (String v : values) {
            if (isNullOrEmpty(v)) {
                return true;
            }
        }
        return false;
    }

    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    // ------------------------------------------------------------------ strings

    /** @return the trimmed text, or null when it is null or blank */
    public static String getString(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /** @return the trimmed text of the map's value, or null when it is absent or blank */
    public static String getString(Map<?, ?> map, String key) {
        return map == null ? null : getString(otos(map.get(key)));
    }

    public static int getInt(Map<?, ?> map, String key) {
        return map == null ? 0 : otoi(map.get(key));
    }

    public static boolean getBoolean(Map<?, ?> map, String key) {
        return map != null && otob(map.get(key));
    }

    public static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    public static String capitalize(String s) {
        if (isNullOrEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** @return src with every occurrence of target replaced; null src stays null */
    public static String replaceCharacter(String target, String replacement, String src) {
        if (src == null || isNullOrEmpty(target)) {
            return src;
        }
        return src.replace(target, replacement == null ? "" : replacement);
    }

    /** @return the text with &amp;, &lt;, &gt;, &quot; and &apos; written as XML entities */
    public static String escapeXmlSpecialChar(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** @return the text with each regular-expression metacharacter preceded by a backslash */
    public static String escapeMetaCharacters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces each "$(name)" whose name is a key of vars by the key's value (null as ""). Names
     * that are not keys stay as they are.
     */
    public static String expandVariables(String src, Map<?, ?> vars) {
        if (src == null || vars == null) {
            return src;
        }
        Matcher m = VARIABLE.matcher(src);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = vars.containsKey(name) ? (vars.get(name) == null ? "" : otos(vars.get(name))) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Quotes a SQL Server identifier: [name], with "]" doubled. */
    public static String quoteNameSQLObject(String name) {
        if (name == null) {
            return null;
        }
        return "[" + name.replace("]", "]]") + "]";
    }

    /** Doubles the single quotes, so the value can stand inside a quoted SQL literal. */
    public static String quoteSQLPassword(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String stackToString(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // ------------------------------------------------------------------ conversions

    /** @return null for null, a comma separated list for a collection, else the text of the value */
    public static String otos(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Collection) {
            return listToCsv((Collection<?>) o);
        }
        return o.toString();
    }

    /** @return true for Boolean.TRUE and for text that reads "true" (any case, trimmed) */
    public static boolean otob(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return o != null && atob(o.toString());
    }

    /** @return the number, or 0 when the value is absent or not a number */
    public static int otoi(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return o == null ? 0 : atoi(o.toString());
    }

    /**
     * @return null for null, the text of each element of a collection or array, the comma
     * separated values of text, else a one-element list of the value's text
     */
    public static List<String> otol(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return csvToList((String) o);
        }
        List<String> list = new ArrayList<>();
        for (Object e : otolForNonCSVList(o)) {
            list.add(otos(e));
        }
        return list;
    }

    /** @return null for null, the elements of a collection or array as they are, else a one-element list (text is not split) */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List otolForNonCSVList(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof List) {
            return (List) o;
        }
        if (o instanceof Collection) {
            return new ArrayList((Collection) o);
        }
        if (o instanceof Object[]) {
            return new ArrayList(Arrays.asList((Object[]) o));
        }
        List l = new ArrayList();
        l.add(o);
        return l;
    }

    /** A single value becomes a one-element list; text is not split. */
    @SuppressWarnings("rawtypes")
    public static List asList(Object o) {
        return otolForNonCSVList(o);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> otom(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    public static int atoi(String s) {
        return atoi(s, 0);
    }

    /** @return the trimmed text as an int, or def when it is absent or not an int */
    public static int atoi(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long atol(String s) {
        if (s == null) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** @return true when the trimmed text is "true", in any case, or "1" (as Workday writes a true value) */
    public static boolean atob(String s) {
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    public static boolean isInt(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String itoa(int i) {
        return Integer.toString(i);
    }

    public static String ltoa(long l) {
        return Long.toString(l);
    }

    public static String ftoa(float f) {
        return Float.toString(f);
    }

    // ------------------------------------------------------------------ lists

    /** @return the trimmed, non-empty values between commas; an empty list for null */
    public static List<String> csvToList(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            for (String token : csv.split(",")) {
                String t = token.trim();
                if (!t.isEmpty()) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /** @return the values of the text split at the delimiter, trimmed, in order, without repeats */
    public static Set<String> convertStringToSet(String s, String delimiter) {
        Set<String> set = new LinkedHashSet<>();
        if (s != null) {
            for (String token : s.split(Pattern.quote(delimiter))) {
                String t = token.trim();
                if (!t.isEmpty()) {
                    set.add(t);
                }
            }
        }
        return set;
    }

    /** @return the values joined with "," ; null for null */
    public static String listToCsv(Collection<?> list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * @return the values, each between two quoteChar, joined with ","; with escapeQuotes a
     *         quoteChar inside a value is doubled. null for null
     */
    public static String listToQuotedCsv(List<String> list, char quoteChar, boolean escapeQuotes) {
        if (list == null) {
            return null;
        }
        String quote = String.valueOf(quoteChar);
        List<String> quoted = new ArrayList<>();
        for (String value : list) {
            String v = String.valueOf(value);
            quoted.add(quote + (escapeQuotes ? v.replace(quote, quote + quote) : v) + quote);
        }
        return listToCsv(quoted);
    }

    public static String setToCsv(Set<?> set) {
        return listToCsv(set);
    }

    /** @return the list cut into consecutive sublists of at most size elements */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        if (list != null && size > 0) {
            for (int i = 0; i < list.size(); i += size) {
                parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
            }
        }
        return parts;
    }

    /**
     * @return the "key=value" entries of the list as a map; entries without exactly one "=" with
     * text on both sides are left out
     */
    public static Map<String, String> listToMap(List<String> list) {
        Map<String, String> map = new HashMap<>();
        if (list != null) {
            for (String entry : list) {
                if (entry == null) {
                    continue;
                }
                String[] part = entry.trim().split("=");
                if (part.length == 2 && part[0].length() > 0 && part[1].length() > 0) {
                    map.put(part[0], part[1]);
                }
            }
        }
        return map;
    }

    /** @return the elements that are not null; an empty list for null */
    public static <T> List<T> filterNulls(Collection<T> c) {
        List<T> list = new ArrayList<>();
        if (c != null) {
            for (T t : c) {
                if (t != null) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /** @return the iterable, or an empty one for null, for use in a for-each loop */
    public static <T> Iterable<T> safeIterable(Iterable<T> it) {
        return it == null ? Collections.<T>emptyList() : it;
    }

    public static <T> Iterable<T> iterate(Iterable<T> it) {
        return safeIterable(it);
    }

    // ------------------------------------------------------------------ comparison

    public static boolean nullSafeEq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean nullSafeCaseInsensitiveEq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Compares with null sorting before any value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int nullSafeCompareTo(Comparable a, Comparable b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    public static boolean nullSafeContains(Collection<?> c, Object o) {
        return c != null && c.contains(o);
    }

    // ------------------------------------------------------------------ other

    /** @return true for a Boolean, a Number or a List, the values written without quotes in JSON */
    public static boolean isBooleanOrNumberOrList(Object o) {
        return o instanceof Boolean || o instanceof Number || o instanceof List;
    }

    /** @return the date of a Date, of milliseconds since 1970 (number or digits), else null */
    public static Date getDate(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        if (o != null) {
            try {
                return new Date(Long.parseLong(o.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the date a text gives as yyyy-MM-dd, yyyyMMdd or MM/dd/yyyy
     * @throws java.text.ParseException when it is in none of these forms
     */
    public static Date stringToDate(String s) throws java.text.ParseException {
        String t = s == null ? "" : s.trim();
        String pattern = t.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : t.matches("\\d{8}") ? "yyyyMMdd" : "MM/dd/yyyy";
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(t);
    }

    /** @return the time from start to end, e.g. "1h 2m 3s 45ms" */
    public static String computeDifference(Date start, Date end) {
        long ms = (end == null ? 0 : end.getTime()) - (start == null ? 0 : start.getTime());
        if (ms < 0) {
            ms = -ms;
        }
        long h = ms / 3600000L;
        long m = (ms / 60000L) % 60;
        long s = (ms / 1000L) % 60;
        return h + "h " + m + "m " + s + "s " + (ms % 1000L) + "ms";
    }

    /**
     * The named main attributes of the manifest of the jar that holds the class (for the log):
     * attributes the manifest lacks are left out; empty when the class is not in a jar.
     */
    public static Map<String, String> getJarDetails(String className, List<String> attributeNames) throws Exception {
        Map<String, String> details = new HashMap<String, String>();
        java.security.CodeSource source = Class.forName(className).getProtectionDomain().getCodeSource();
        if (source == null || !source.getLocation().getPath().endsWith(".jar"))
            return details;
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(new java.io.File(source.getLocation().toURI()))) {
            java.util.jar.Manifest manifest = jar.getManifest();
            for (String name : safeIterable(attributeNames)) {
                String value = (manifest != null) ? manifest.getMainAttributes().getValue(name) : null;
                if (value != null)
                    details.put(name, value);
            }
        }
        return details;
    }

    /** The directory of the cloud service's connector gateway, where the service runs connectors. */
    private static final String CCG_HOME = "/opt/branobex/ccg";

    /** @return true when the connector runs in the cloud service, i.e. inside its connector gateway */
    public static boolean isIdentityNow() {
        return new java.io.File(CCG_HOME).isDirectory();
    }

    /** @return the name of this host, or the loopback name when it cannot be resolved */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
