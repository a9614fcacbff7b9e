/*
 * Represents a filter as a binary tree: leaves hold a field, operator and value, and inner nodes
 * hold two sub-filters joined by "AND" or "OR". The instance and/or methods wrap the receiver and
 * the argument in a new node without changing either operand. The static varargs versions fold a
 * list of filters left to right through those methods. toString walks the tree recursively,
 * putting every comparison and every combination in its own parentheses. Constructors and the
 * combining methods report entry, exit and throwables to a per-class tracing aspect set up in the
 * static initialiser.
 */
package eldevan.rest.Util;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Builds filter expressions from field comparisons combined with AND / OR.
 * <example>
 * QueryFilter qf1 = new QueryFilter("email", "eq", "1@device.example")
 * QueryFilter qf2 = new QueryFilter("assignedScopes.id", "eq", "2d")
 * QueryFilter combined = qf1.and(qf2)
 * System.out.println(combined)
 * </example>
 */
public class QueryFilter implements Cloneable {
    /**
     * field and value are set only on leaf nodes and stay null on combining nodes.
     */
    private String field;
    private String operator;
    private String value;
    /**
     * A non-null left marks a combining node, and toString uses exactly this test to pick its
     * rendering branch.
     */
    private QueryFilter left;
    private QueryFilter right;
    /**
     * Single tracing aspect for the class; it must be assigned in the static block before any
     * constructor or method traces through it.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$fieldConstructorJoinPoint;
    private static JoinPoint.StaticPart ajc$combiningConstructorJoinPoint;
    private static JoinPoint.StaticPart ajc$andJoinPoint;
    private static JoinPoint.StaticPart ajc$orJoinPoint;
    private static JoinPoint.StaticPart ajc$andVarargsJoinPoint;
    private static JoinPoint.StaticPart ajc$orVarargsJoinPoint;
    private static JoinPoint.StaticPart ajc$staticInitJoinPoint;

    static {
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.rest.Util.QueryFilter");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$staticInitJoinPoint);
    }

    /**
     * Leaf constructor; value must be non-null for rendering, because toString calls contains on
     * it.
     */
    public QueryFilter(String field, String operator, String value) {
        JoinPoint point = Factory.makeJP(ajc$fieldConstructorJoinPoint, this, this, new Object[]{field, operator, value});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            this.left = null;
            this.right = null;
            this.field = field;
            this.operator = operator;
            this.value = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    /**
     * Combining constructor used by and/or; operator holds the connective, and field and value
     * stay null. The two null assignments are overwritten straight away by the arguments.
     */
    protected QueryFilter(QueryFilter left, String operator, QueryFilter right) {
        JoinPoint point = Factory.makeJP(ajc$combiningConstructorJoinPoint, this, this, new Object[]{left, operator, right});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            this.left = null;
            this.right = null;
            this.left = left;
            this.operator = operator;
            this.right = right;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    public QueryFilter and(QueryFilter q) {
        JoinPoint point = Factory.makeJP(ajc$andJoinPoint, this, this, q);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The new node holds this as left and q as right; a null q is stored as is and renders
            // as the text null.
            QueryFilter filter = new QueryFilter(this, "AND", q);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, filter);
            return filter;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public QueryFilter or(QueryFilter q) {
        JoinPoint point = Factory.makeJP(ajc$orJoinPoint, this, this, q);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            QueryFilter filter = new QueryFilter(this, "OR", q);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, filter);
            return filter;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toString() {
        if (this.left != null) {
            // Each side formats through its own toString, so with leaves (x eq 1), (y eq 2) and (z
            // eq 3), a.and(b).or(c) prints as "(((x eq 1) AND (y eq 2)) OR (z eq 3))".
            return String.format("(%s %s %s)", this.left, this.operator, this.right);
        } else {
            String val;
            // A value containing a space is wrapped in double quotes, so New York becomes "New
            // York"; values without spaces are used unchanged.
            if (!this.value.contains(" ")) {
                val = String.format("%s", this.value);
            } else {
                val = String.format("\"%s\"", this.value);
            }

            // The reference check runs on the value after any quoting, so Ref receives the quoted
            // form when the value contains a space.
            if (Ref.isRef(val)) {
                val = Ref.getRelativeRef(val);
            }

            String expression = String.format("(%s %s %s)", this.field, this.operator, val);
            return expression;
        }
    }

    /**
     * Folds left to right: and(a, b, c) yields a.and(b).and(c), which renders as ((a AND b) AND
     * c). An empty array returns null, and a single filter is returned itself rather than wrapped.
     */
    public static QueryFilter and(QueryFilter... queryFilters) {
        JoinPoint point = Factory.makeJP(ajc$andVarargsJoinPoint, (Object) null, (Object) null, (Object) queryFilters);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            QueryFilter result = null;
            QueryFilter[] filters = queryFilters;
            int length = queryFilters.length;

            for (int i = 0; i < length; ++i) {
                QueryFilter q = filters[i];
                // result stays null until the first non-null element, so leading null elements are
                // skipped; a null after that becomes a right operand.
                result = result == null ? q : result.and(q);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Same left fold as the static and, but the nodes use OR; or(a) returns a unchanged, and an
     * empty array returns null.
     */
    public static QueryFilter or(QueryFilter... queryFilters) {
        JoinPoint point = Factory.makeJP(ajc$orVarargsJoinPoint, (Object) null, (Object) null, (Object) queryFilters);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            QueryFilter result = null;
            QueryFilter[] filters = queryFilters;
            int length = queryFilters.length;

            for (int i = 0; i < length; ++i) {
                QueryFilter q = filters[i];
                result = result == null ? q : result.or(q);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Creates one static descriptor per traced constructor and method, plus one for static
     * initialisation, before the aspect instance exists.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("QueryFilter.java", QueryFilter.class);
        ajc$fieldConstructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.rest.Util.QueryFilter", "java.lang.String:java.lang.String:java.lang.String", "field:operator:value", ""), 23);
        ajc$combiningConstructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("4", "eldevan.rest.Util.QueryFilter", "eldevan.rest.Util.QueryFilter:java.lang.String:eldevan.rest.Util.QueryFilter", "left:operator:right", ""), 36);
        ajc$andJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "and", "eldevan.rest.Util.QueryFilter", "eldevan.rest.Util.QueryFilter", "q", "", "eldevan.rest.Util.QueryFilter"), 49);
        ajc$orJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "or", "eldevan.rest.Util.QueryFilter", "eldevan.rest.Util.QueryFilter", "q", "", "eldevan.rest.Util.QueryFilter"), 60);
        ajc$andVarargsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("89", "and", "eldevan.rest.Util.QueryFilter", "[Leldevan.rest.Util.QueryFilter;", "queryFilters", "", "eldevan.rest.Util.QueryFilter"), 93);
        ajc$orVarargsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("89", "or", "eldevan.rest.Util.QueryFilter", "[Leldevan.rest.Util.QueryFilter;", "queryFilters", "", "eldevan.rest.Util.QueryFilter"), 108);
        ajc$staticInitJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.rest.Util.QueryFilter"), 0);
    }
}
