// Stand-in for the host's open-connector SPI (not in this repo): passes on only the objects of an iterator that match a Filter.
package eldevan;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class FilteredIterator implements Iterator<Map<String, Object>> {

    private final Iterator<Map<String, Object>> it;
    private final Filter filter;
    private Map<String, Object> next;

    public FilteredIterator(Iterator<Map<String, Object>> it, Filter filter) {
        this.it = it;
        this.filter = filter;
    }

    @Override
    public boolean hasNext() {
        while (next == null && it.hasNext()) {
            Map<String, Object> candidate = it.next();
            if (matches(filter, candidate))
                next = candidate;
        }
        return next != null;
    }

    @Override
    public Map<String, Object> next() {
        if (!hasNext())
            throw new NoSuchElementException();
        Map<String, Object> obj = next;
        next = null;
        return obj;
    }

    /**
     * Whether the object matches the filter. A null filter matches everything; an empty
     * conjunct matches everything. A leaf on a multi-valued attribute matches when one
     * of the values does.
     */
    public static boolean matches(Filter filter, Map<String, Object> obj) {
        if (filter == null)
            return true;
        boolean match;
        if (filter.isComposite()) {
            boolean or = filter.getConjunct() == Filter.Conjunct.OR;
            match = !or || filter.getFilters().isEmpty();
            for (Filter f : filter.getFilters()) {
                boolean m = matches(f, obj);
                if (or && m) {
                    match = true;
                    break;
                }
                if (!or && !m) {
                    match = false;
                    break;
                }
            }
        } else {
            match = matchesLeaf(filter, obj == null ? null : obj.get(filter.getProperty()));
        }
        return filter.isNegate() ? !match : match;
    }

    private static boolean matchesLeaf(Filter filter, Object actual) {
        Filter.Operator op = (filter.getOp() == null) ? Filter.Operator.EQ : filter.getOp();
        if (op == Filter.Operator.NULL)
            return actual == null
                || (actual instanceof Collection && ((Collection<?>) actual).isEmpty())
                || "".equals(actual);
        if (actual instanceof Collection) {
            for (Object v : (Collection<?>) actual)
                if (matchesValue(op, v, filter.getValue()))
                    return true;
            return false;
        }
        return matchesValue(op, actual, filter.getValue());
    }

    private static boolean matchesValue(Filter.Operator op, Object actual, Object expected) {
        if (actual == null || expected == null)
            return op == Filter.Operator.EQ && actual == expected;
        switch (op) {
            case EQ:
                return compare(actual, expected) == 0;
            case GT:
                return compare(actual, expected) > 0;
            case GE:
                return compare(actual, expected) >= 0;
            case LT:
                return compare(actual, expected) < 0;
            case LE:
                return compare(actual, expected) <= 0;
            case STARTS_WITH:
                return actual.toString().startsWith(expected.toString());
            case ENDS_WITH:
                return actual.toString().endsWith(expected.toString());
            case SUBSTRING:
                return actual.toString().contains(expected.toString());
            default:
                return false;
        }
    }

    /**
     * Numbers compare by value, dates by time, booleans and everything else by their text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Double da = toNumber(a), db = toNumber(b);
        if (da != null && db != null && (a instanceof Number || b instanceof Number))
            return da.compareTo(db);
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).compareTo((Date) b);
        if (a.getClass() == b.getClass() && a instanceof Comparable)
            return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    private static Double toNumber(Object o) {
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
}
