// Stand-in for the host's API (not in this repo): the host's general helpers.
package branobex.tools;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null-tolerant helpers for strings, collections and maps. Null or empty input gives false, 0,
 * null or an empty iterable instead of an error. The conversions otos, otob, otoi, atoi and atol
 * turn text they can't read into null, false or 0. getHostName falls back to "localhost" when the
 * local name can't be found.
 */
public class Util {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static int size(Collection<?> c) {
        return (c == null) ? 0 : c.size();
    }

    public static int size(Map<?, ?> m) {
        return (m == null) ? 0 : m.size();
    }

    public static <T> Iterable<T> safeIterable(Iterable<T> it) {
        return (it == null) ? Collections.<T>emptyList() : it;
    }

    /** A trimmed string, or null when it is null or blank. */
    public static String getString(String s) {
        if (s == null)
            return null;
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    public static String getString(Map<?, ?> map, String key) {
        return (map == null) ? null : otos(map.get(key));
    }

    public static boolean getBoolean(Map<?, ?> map, String key) {
        return map != null && otob(map.get(key));
    }

    public static String otos(Object o) {
        return (o == null) ? null : o.toString();
    }

    /** Same as otos, but a collection becomes its comma-separated values. */
    public static String otoa(Object o) {
        if (o instanceof Collection)
            return listToCsv(new ArrayList<Object>((Collection<?>) o));
        return otos(o);
    }

    public static boolean otob(Object o) {
        if (o instanceof Boolean)
            return (Boolean) o;
        return (o != null) && atob(o.toString());
    }

    public static int otoi(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        return (o == null) ? 0 : atoi(o.toString());
    }

    public static boolean atob(String s) {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes")
                || s.trim().equals("1"));
    }

    /** The integer value of the string, 0 when it is not a number. */
    public static int atoi(String s) {
        try {
            return (s == null) ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The long value of the string, 0 when it is not a number. */
    public static long atol(String s) {
        try {
            return (s == null) ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String itoa(int i) {
        return Integer.toString(i);
    }

    public static boolean nullsafeBoolean(Boolean b) {
        return b != null && b;
    }

    /** A list holding the elements of a collection or array, or the single object. */
    @SuppressWarnings("unchecked")
    public static List asList(Object o) {
        if (o == null)
            return null;
        if (o instanceof List)
            return (List) o;
        if (o instanceof Collection)
            return new ArrayList<Object>((Collection<?>) o);
        if (o instanceof Object[])
            return new ArrayList<Object>(Arrays.asList((Object[]) o));
        List<Object> list = new ArrayList<Object>();
        list.add(o);
        return list;
    }

    /** Splits on commas and trims each value; empty values are dropped. */
    public static List<String> csvToList(String csv) {
        if (csv == null)
            return null;
        List<String> list = new ArrayList<String>();
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.length() > 0)
                list.add(s);
        }
        return list;
    }

    public static String listToCsv(List<?> list) {
        if (list == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = list.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(",");
        }
        return sb.toString();
    }

    public static String capitalize(String s) {
        if (isNullOrEmpty(s))
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static String ftoa(Float f) {
        return (f == null) ? null : f.toString();
    }

    public static String ltoa(Long l) {
        return (l == null) ? null : l.toString();
    }

    /**
     * Replaces each "$(name)" whose name is a key of vars by the key's value (null as ""); names
     * that are not keys stay as they are.
     */
    public static String expandVariables(String src, Map<?, ?> vars) {
        if (src == null || vars == null)
            return src;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\(([^)]+)\\)").matcher(src);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = !vars.containsKey(name) ? m.group() : (vars.get(name) == null ? "" : vars.get(name).toString());
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
