// Stand-in for the host's API (not in this repo): evaluates a Filter against a map of attribute values.
package branobex.search;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import branobex.object.Filter;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.tools.GeneralException;

/**
 * A property names a key of the map; a dotted name that is not a key walks nested maps. Where
 * the map holds a collection, a comparison holds when it holds for any element (CONTAINS_ALL
 * and ISEMPTY look at the whole collection). Two numbers, or a number and a numeric string,
 * compare as numbers, dates as dates, anything else by its text (ignoring case when the leaf
 * says so). NOT negates the AND of its children.
 */
public class MapMatcher {

    private Filter _filter;

    public MapMatcher(Filter filter) {
        _filter = filter;
    }

    /** True when the map satisfies the filter; a null filter matches every map. */
    public boolean matches(Map<String, Object> map) throws GeneralException {
        return _filter == null || matches(_filter, map);
    }

    private boolean matches(Filter filter, Map<String, Object> map) throws GeneralException {
        if (filter instanceof CompositeFilter) {
            CompositeFilter cf = (CompositeFilter) filter;
            Collection<Filter> children = (cf.getChildren() != null) ? cf.getChildren()
                    : Collections.<Filter>emptyList();
            switch (cf.getOperation()) {
                case OR:
                    for (Filter child : children)
                        if (matches(child, map))
                            return true;
                    return false;
                case AND:
                    for (Filter child : children)
                        if (!matches(child, map))
                            return false;
                    return true;
                default:
                    for (Filter child : children)
                        if (!matches(child, map))
                            return true;
                    return false;
            }
        }
        if (filter instanceof LeafFilter)
            return matchesLeaf((LeafFilter) filter, map);
        throw new GeneralException("Unknown filter: " + filter);
    }

    private boolean matchesLeaf(LeafFilter leaf, Map<String, Object> map) throws GeneralException {
        Object actual = getValue(map, leaf.getProperty());
        Object expected = leaf.getValue();
        boolean ic = leaf.isIgnoreCase();
        switch (leaf.getOperation()) {
            case ISNULL:
                return actual == null;
            case NOTNULL:
                return actual != null;
            case ISEMPTY:
                return actual == null || (actual instanceof Collection && ((Collection<?>) actual).isEmpty())
                        || "".equals(actual);
            case NE:
                return !anyMatches(LeafOp.EQ, actual, expected, leaf);
            case CONTAINS_ALL: {
                Collection<?> have = asCollection(actual);
                for (Object want : asCollection(expected)) {
                    boolean found = false;
                    for (Object h : have)
                        if (equal(h, want, ic)) {
                            found = true;
                            break;
                        }
                    if (!found)
                        return false;
                }
                return true;
            }
            case EQ: return anyMatches(LeafOp.EQ, actual, expected, leaf);
            case LT: return anyMatches(LeafOp.LT, actual, expected, leaf);
            case GT: return anyMatches(LeafOp.GT, actual, expected, leaf);
            case LE: return anyMatches(LeafOp.LE, actual, expected, leaf);
            case GE: return anyMatches(LeafOp.GE, actual, expected, leaf);
            case IN: return anyMatches(LeafOp.IN, actual, expected, leaf);
            case LIKE: return anyMatches(LeafOp.LIKE, actual, expected, leaf);
            default:
                throw new GeneralException("Unsupported filter operation: " + leaf.getOperation());
        }
    }

    private enum LeafOp { EQ, LT, GT, LE, GE, IN, LIKE }

    private boolean anyMatches(LeafOp op, Object actual, Object expected, LeafFilter leaf) {
        if (actual instanceof Collection && !(op == LeafOp.EQ && expected instanceof Collection)) {
            for (Object a : (Collection<?>) actual)
                if (matchesOne(op, a, expected, leaf))
                    return true;
            return false;
        }
        return matchesOne(op, actual, expected, leaf);
    }

    private boolean matchesOne(LeafOp op, Object actual, Object expected, LeafFilter leaf) {
        boolean ic = leaf.isIgnoreCase();
        switch (op) {
            case EQ:
                return equal(actual, expected, ic);
            case IN:
                for (Object e : asCollection(expected))
                    if (equal(actual, e, ic))
                        return true;
                return false;
            case LIKE: {
                if (actual == null || expected == null)
                    return false;
                String a = actual.toString();
                String e = expected.toString();
                if (ic) {
                    a = a.toLowerCase();
                    e = e.toLowerCase();
                }
                Filter.MatchMode mode = (leaf.getMatchMode() != null) ? leaf.getMatchMode() : Filter.MatchMode.ANYWHERE;
                switch (mode) {
                    case START: return a.startsWith(e);
                    case END: return a.endsWith(e);
                    case EXACT: return a.equals(e);
                    default: return a.contains(e);
                }
            }
            default: {
                if (actual == null || expected == null)
                    return false;
                int c = compare(actual, expected, ic);
                switch (op) {
                    case LT: return c < 0;
                    case GT: return c > 0;
                    case LE: return c <= 0;
                    default: return c >= 0;
                }
            }
        }
    }

    private static boolean equal(Object a, Object b, boolean ignoreCase) {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Collection && b instanceof Collection) {
            Collection<?> ca = (Collection<?>) a;
            Collection<?> cb = (Collection<?>) b;
            if (ca.size() != cb.size())
                return false;
            outer:
            for (Object x : ca) {
                for (Object y : cb)
                    if (equal(x, y, ignoreCase))
                        continue outer;
                return false;
            }
            return true;
        }
        Double na = number(a), nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number))
            return na.doubleValue() == nb.doubleValue();
        String sa = a.toString(), sb = b.toString();
        return ignoreCase ? sa.equalsIgnoreCase(sb) : sa.equals(sb);
    }

    private static int compare(Object a, Object b, boolean ignoreCase) {
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).compareTo((Date) b);
        Double na = number(a), nb = number(b);
        if (na != null && nb != null)
            return na.compareTo(nb);
        String sa = a.toString(), sb = b.toString();
        return ignoreCase ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
    }

    private static Double number(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                return Double.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Collection<?> asCollection(Object o) {
        if (o == null)
            return Collections.emptyList();
        if (o instanceof Collection)
            return (Collection<?>) o;
        if (o instanceof Object[])
            return Arrays.asList((Object[]) o);
        return Collections.singletonList(o);
    }

    @SuppressWarnings("unchecked")
    private static Object getValue(Map<String, Object> map, String property) {
        if (map == null || property == null)
            return null;
        if (map.containsKey(property))
            return map.get(property);
        Object current = map;
        for (String part : property.split("\\.")) {
            if (!(current instanceof Map))
                return null;
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }
}
