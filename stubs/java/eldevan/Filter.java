// Stand-in for the host's open-connector SPI (not in this repo): a search filter, either a leaf (property, operator, value) or a conjunct over sub-filters.
package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a search filter either as a composite, a conjunct over sub-filters, or as a leaf of
 * property, operator and value. A non-null sub-filter list is what marks a composite, and toString
 * renders the tree, e.g. (name EQ "x" && age GT 3).
 */
public class Filter {

    public enum Operator {
        EQ, GT, GE, LT, LE, STARTS_WITH, ENDS_WITH, SUBSTRING, NULL
    }

    public enum Conjunct {
        AND, OR
    }

    // composite form
    private Conjunct conjunct;
    private List<Filter> filters;

    // leaf form
    private String property;
    private Operator op;
    private Object value;

    private boolean negate;

    /**
     * An AND of the sub-filters added later.
     */
    public Filter() {
        this(Conjunct.AND);
    }

    public Filter(Conjunct conjunct) {
        this.conjunct = conjunct;
        this.filters = new ArrayList<Filter>();
    }

    public Filter(String property, Operator op, Object value) {
        this(property, op, value, false);
    }

    public Filter(String property, Operator op, Object value, boolean negate) {
        this.property = property;
        this.op = op;
        this.value = value;
        this.negate = negate;
    }

    public Filter add(String property, Operator op, Object value) {
        return add(new Filter(property, op, value, false));
    }

    public Filter add(String property, Operator op, Object value, boolean negate) {
        return add(new Filter(property, op, value, negate));
    }

    public Filter add(Filter filter) {
        if (filters == null)
            filters = new ArrayList<Filter>();
        filters.add(filter);
        return this;
    }

    public boolean isComposite() {
        return filters != null;
    }

    public Conjunct getConjunct() {
        return conjunct;
    }

    /**
     * The sub-filters of a composite filter; null for a leaf.
     */
    public List<Filter> getFilters() {
        return filters;
    }

    public String getProperty() {
        return property;
    }

    public Operator getOp() {
        return op;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNegate() {
        return negate;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (negate)
            b.append("!");
        if (isComposite()) {
            b.append("(");
            String sep = "";
            for (Filter f : filters) {
                b.append(sep).append(f);
                sep = (conjunct == Conjunct.OR) ? " || " : " && ";
            }
            b.append(")");
        } else {
            b.append(property).append(" ").append(op == null ? Operator.EQ : op);
            if (op != Operator.NULL)
                b.append(" ").append(value instanceof String ? "\"" + value + "\"" : value);
        }
        return b.toString();
    }
}
