// Stand-in for the host's API (not in this repo): a query condition tree (leaf conditions joined by and/or/not), its string form and a visitor.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;

public abstract class Filter implements Serializable {

    public enum LogicalOperation { EQ, NE, LT, GT, LE, GE, IN, CONTAINS_ALL, LIKE, ISNULL, NOTNULL, ISEMPTY }

    public enum BooleanOperation { AND, OR, NOT }

    /** Where a LIKE value must sit in the property's value. */
    public enum MatchMode {
        START, END, ANYWHERE, EXACT;

        /** The value with the wildcard added where this mode leaves text open. */
        public String toMatchString(String value, String wildcard) {
            switch (this) {
                case START: return value + wildcard;
                case END: return wildcard + value;
                case ANYWHERE: return wildcard + value + wildcard;
                default: return value;
            }
        }
    }

    /** Calls the visitor's method for this filter's operation. */
    public abstract void accept(FilterVisitor visitor) throws GeneralException;

    /** The filter in the string form compile reads. */
    public abstract String getExpression();

    @Override
    public String toString() {
        return getExpression();
    }

    // ---- factory ----

    public static LeafFilter eq(String property, Object value) {
        return new LeafFilter(LogicalOperation.EQ, property, value);
    }

    public static LeafFilter ne(String property, Object value) {
        return new LeafFilter(LogicalOperation.NE, property, value);
    }

    public static LeafFilter lt(String property, Object value) {
        return new LeafFilter(LogicalOperation.LT, property, value);
    }

    public static LeafFilter gt(String property, Object value) {
        return new LeafFilter(LogicalOperation.GT, property, value);
    }

    public static LeafFilter le(String property, Object value) {
        return new LeafFilter(LogicalOperation.LE, property, value);
    }

    public static LeafFilter ge(String property, Object value) {
        return new LeafFilter(LogicalOperation.GE, property, value);
    }

    public static LeafFilter like(String property, Object value, MatchMode mode) {
        LeafFilter f = new LeafFilter(LogicalOperation.LIKE, property, value);
        f.setMatchMode(mode);
        return f;
    }

    public static LeafFilter isnull(String property) {
        return new LeafFilter(LogicalOperation.ISNULL, property, null);
    }

    public static LeafFilter notnull(String property) {
        return new LeafFilter(LogicalOperation.NOTNULL, property, null);
    }

    public static LeafFilter isempty(String property) {
        return new LeafFilter(LogicalOperation.ISEMPTY, property, null);
    }

    public static CompositeFilter and(List<Filter> filters) {
        return new CompositeFilter(BooleanOperation.AND, filters);
    }

    public static CompositeFilter or(List<Filter> filters) {
        return new CompositeFilter(BooleanOperation.OR, filters);
    }

    public static CompositeFilter not(Filter filter) {
        return new CompositeFilter(BooleanOperation.NOT, Arrays.asList(filter));
    }

    /**
     * Reads a filter from its string form: conditions such as {@code name == "x"}, {@code !=},
     * {@code <}, {@code >}, {@code <=}, {@code >=} ({@code =} reads as {@code ==}), method forms
     * {@code name.startsWith("x")}, {@code .endsWith}, {@code .contains}, {@code .like},
     * {@code .in({"a","b"})}, {@code .containsAll(...)}, {@code .isNull()}, {@code .notNull()},
     * {@code .isEmpty()} (also written infix, e.g. {@code name startsWith "x"}), joined with
     * {@code &&}, {@code ||}, {@code !} and parentheses. Values are quoted strings, numbers,
     * true, false, null or {...} lists. A malformed string throws IllegalArgumentException.
     */
    public static Filter compile(String expression) {
        return new Compiler(expression).compile();
    }

    /** A deep copy of the filter, or null. */
    public static Filter clone(Filter filter) {
        try {
            return (Filter) XMLObjectFactory.getInstance().clone(filter, null);
        } catch (GeneralException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- nodes ----

    /** One condition on one property. */
    public static class LeafFilter extends Filter {

        private LogicalOperation _operation;
        private String _property;
        private Object _value;
        private MatchMode _matchMode;
        private boolean _ignoreCase;

        public LeafFilter() {
        }

        public LeafFilter(LogicalOperation operation, String property, Object value) {
            _operation = operation;
            _property = property;
            _value = value;
        }

        public LogicalOperation getOperation() {
            return _operation;
        }

        public String getProperty() {
            return _property;
        }

        public void setProperty(String property) {
            _property = property;
        }

        public Object getValue() {
            return _value;
        }

        public MatchMode getMatchMode() {
            return _matchMode;
        }

        public void setMatchMode(MatchMode matchMode) {
            _matchMode = matchMode;
        }

        public boolean isIgnoreCase() {
            return _ignoreCase;
        }

        /** The value with the wildcard placed by the match mode (ANYWHERE when none is set). */
        public String getMatchModeString(String value, String wildcard) {
            MatchMode mode = (_matchMode != null) ? _matchMode : MatchMode.ANYWHERE;
            return mode.toMatchString(value, wildcard);
        }

        @Override
        public void accept(FilterVisitor v) throws GeneralException {
            switch (_operation) {
                case EQ: v.visitEQ(this); break;
                case NE: v.visitNE(this); break;
                case LT: v.visitLT(this); break;
                case GT: v.visitGT(this); break;
                case LE: v.visitLE(this); break;
                case GE: v.visitGE(this); break;
                case IN: v.visitIn(this); break;
                case CONTAINS_ALL: v.visitContainsAll(this); break;
                case LIKE: v.visitLike(this); break;
                case ISNULL: v.visitIsNull(this); break;
                case NOTNULL: v.visitNotNull(this); break;
                case ISEMPTY: v.visitIsEmpty(this); break;
                default: throw new GeneralException("Unknown filter operation: " + _operation);
            }
        }

        @Override
        public String getExpression() {
            String p = _property;
            switch (_operation) {
                case EQ: return p + " == " + literal(_value);
                case NE: return p + " != " + literal(_value);
                case LT: return p + " < " + literal(_value);
                case GT: return p + " > " + literal(_value);
                case LE: return p + " <= " + literal(_value);
                case GE: return p + " >= " + literal(_value);
                case IN: return p + ".in(" + literal(_value) + ")";
                case CONTAINS_ALL: return p + ".containsAll(" + literal(_value) + ")";
                case ISNULL: return p + ".isNull()";
                case NOTNULL: return p + ".notNull()";
                case ISEMPTY: return p + ".isEmpty()";
                default:
                    MatchMode mode = (_matchMode != null) ? _matchMode : MatchMode.ANYWHERE;
                    String method = (mode == MatchMode.START) ? "startsWith"
                            : (mode == MatchMode.END) ? "endsWith"
                            : (mode == MatchMode.EXACT) ? "like" : "contains";
                    return p + "." + method + "(" + literal(_value) + ")";
            }
        }

        private static String literal(Object value) {
            if (value == null)
                return "null";
            if (value instanceof String)
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (value instanceof Collection || value instanceof Object[]) {
                Collection<?> c = (value instanceof Collection) ? (Collection<?>) value
                        : Arrays.asList((Object[]) value);
                StringBuilder sb = new StringBuilder("{");
                String sep = "";
                for (Object o : c) {
                    sb.append(sep).append(literal(o));
                    sep = ", ";
                }
                return sb.append("}").toString();
            }
            return value.toString();
        }
    }

    /** Filters joined by and/or, or one filter negated. */
    public static class CompositeFilter extends Filter {

        private BooleanOperation _operation;
        private List<Filter> _children;

        public CompositeFilter() {
        }

        public CompositeFilter(BooleanOperation operation, List<Filter> children) {
            _operation = operation;
            _children = (children != null) ? new ArrayList<Filter>(children) : new ArrayList<Filter>();
        }

        public BooleanOperation getOperation() {
            return _operation;
        }

        public List<Filter> getChildren() {
            return _children;
        }

        @Override
        public void accept(FilterVisitor v) throws GeneralException {
            switch (_operation) {
                case AND: v.visitAnd(this); break;
                case OR: v.visitOr(this); break;
                default: v.visitNot(this); break;
            }
        }

        @Override
        public String getExpression() {
            StringBuilder sb = new StringBuilder();
            if (_operation == BooleanOperation.NOT)
                sb.append('!');
            sb.append('(');
            String sep = (_operation == BooleanOperation.OR) ? " || " : " && ";
            String s = "";
            if (_children != null) {
                for (Filter child : _children) {
                    sb.append(s).append(child.getExpression());
                    s = sep;
                }
            }
            return sb.append(')').toString();
        }
    }

    // ---- visitor ----

    /** Called back by accept, one method per operation. */
    public interface FilterVisitor {
        void visitAnd(CompositeFilter filter) throws GeneralException;
        void visitOr(CompositeFilter filter) throws GeneralException;
        void visitNot(CompositeFilter filter) throws GeneralException;
        void visitEQ(LeafFilter filter) throws GeneralException;
        void visitNE(LeafFilter filter) throws GeneralException;
        void visitLT(LeafFilter filter) throws GeneralException;
        void visitGT(LeafFilter filter) throws GeneralException;
        void visitLE(LeafFilter filter) throws GeneralException;
        void visitGE(LeafFilter filter) throws GeneralException;
        void visitIn(LeafFilter filter) throws GeneralException;
        void visitContainsAll(LeafFilter filter) throws GeneralException;
        void visitLike(LeafFilter filter) throws GeneralException;
        void visitIsNull(LeafFilter filter) throws GeneralException;
        void visitNotNull(LeafFilter filter) throws GeneralException;
        void visitIsEmpty(LeafFilter filter) throws GeneralException;
    }

    /** A visitor whose every method rejects its operation; subclasses override what they support. */
    public static class BaseFilterVisitor implements FilterVisitor {

        protected void unsupported(Filter filter) throws GeneralException {
            throw new GeneralException("Filter not supported: " + filter.getExpression());
        }

        public void visitAnd(CompositeFilter filter) throws GeneralException { unsupported(filter); }
        public void visitOr(CompositeFilter filter) throws GeneralException { unsupported(filter); }
        public void visitNot(CompositeFilter filter) throws GeneralException { unsupported(filter); }
        public void visitEQ(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitNE(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitLT(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitGT(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitLE(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitGE(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitIn(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitContainsAll(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitLike(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitIsNull(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitNotNull(LeafFilter filter) throws GeneralException { unsupported(filter); }
        public void visitIsEmpty(LeafFilter filter) throws GeneralException { unsupported(filter); }
    }

    // ---- string form ----

    private static class Compiler {

        private final String _src;
        private int _pos;

        Compiler(String src) {
            _src = (src != null) ? src : "";
        }

        Filter compile() {
            Filter f = parseOr();
            skipSpace();
            if (_pos < _src.length())
                throw error("unexpected text");
            return f;
        }

        private Filter parseOr() {
            List<Filter> parts = new ArrayList<Filter>();
            parts.add(parseAnd());
            while (take("||"))
                parts.add(parseAnd());
            return (parts.size() == 1) ? parts.get(0) : or(parts);
        }

        private Filter parseAnd() {
            List<Filter> parts = new ArrayList<Filter>();
            parts.add(parseUnary());
            while (take("&&"))
                parts.add(parseUnary());
            return (parts.size() == 1) ? parts.get(0) : and(parts);
        }

        private Filter parseUnary() {
            skipSpace();
            if (peek() == '!' && !_src.startsWith("!=", _pos)) {
                _pos++;
                return not(parseUnary());
            }
            if (take("(")) {
                Filter f = parseOr();
                if (!take(")"))
                    throw error("missing )");
                return f;
            }
            return parseCondition();
        }

        private Filter parseCondition() {
            String property = parseName();
            // name.method(args)
            int dot = property.lastIndexOf('.');
            skipSpace();
            if (dot > 0 && peek() == '(') {
                String method = property.substring(dot + 1);
                property = property.substring(0, dot);
                _pos++;
                skipSpace();
                Object arg = (peek() == ')') ? null : parseValue();
                if (!take(")"))
                    throw error("missing )");
                return method(property, method, arg);
            }
            for (String op : new String[] {"==", "!=", "<=", ">=", "<", ">", "="}) {
                if (take(op)) {
                    Object value = parseValue();
                    switch (op) {
                        case "!=": return ne(property, value);
                        case "<=": return le(property, value);
                        case ">=": return ge(property, value);
                        case "<": return lt(property, value);
                        case ">": return gt(property, value);
                        default: return eq(property, value);
                    }
                }
            }
            // infix word form: name startsWith "x", name notNull
            String word = parseName();
            skipSpace();
            Object arg = null;
            if (_pos < _src.length() && peek() != ')' && !_src.startsWith("&&", _pos)
                    && !_src.startsWith("||", _pos))
                arg = parseValue();
            return method(property, word, arg);
        }

        private Filter method(String property, String method, Object arg) {
            switch (method) {
                case "startsWith": return like(property, arg, MatchMode.START);
                case "endsWith": return like(property, arg, MatchMode.END);
                case "contains": return like(property, arg, MatchMode.ANYWHERE);
                case "like": return like(property, arg, MatchMode.EXACT);
                case "in": return new LeafFilter(LogicalOperation.IN, property, asCollection(arg));
                case "containsAll": return new LeafFilter(LogicalOperation.CONTAINS_ALL, property, asCollection(arg));
                case "isNull": return isnull(property);
                case "notNull": return notnull(property);
                case "isEmpty": return isempty(property);
                default: throw error("unknown operation " + method);
            }
        }

        private Collection<?> asCollection(Object arg) {
            return (arg instanceof Collection) ? (Collection<?>) arg : Arrays.asList(arg);
        }

        private String parseName() {
            skipSpace();
            int start = _pos;
            while (_pos < _src.length()) {
                char c = _src.charAt(_pos);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == ':' || c == '-')
                    _pos++;
                else
                    break;
            }
            if (start == _pos)
                throw error("name expected");
            return _src.substring(start, _pos);
        }

        private Object parseValue() {
            skipSpace();
            char c = peek();
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                _pos++;
                while (_pos < _src.length() && _src.charAt(_pos) != c) {
                    char ch = _src.charAt(_pos++);
                    if (ch == '\\' && _pos < _src.length())
                        ch = _src.charAt(_pos++);
                    sb.append(ch);
                }
                if (_pos >= _src.length())
                    throw error("unterminated string");
                _pos++;
                return sb.toString();
            }
            if (c == '{') {
                _pos++;
                List<Object> list = new ArrayList<Object>();
                skipSpace();
                if (!take("}")) {
                    do {
                        list.add(parseValue());
                    } while (take(","));
                    if (!take("}"))
                        throw error("missing }");
                }
                return list;
            }
            String word = parseName();
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    try {
                        return Integer.valueOf(word);
                    } catch (NumberFormatException e) {
                        try {
                            return Long.valueOf(word);
                        } catch (NumberFormatException e2) {
                            return word;
                        }
                    }
            }
        }

        private char peek() {
            return (_pos < _src.length()) ? _src.charAt(_pos) : 0;
        }

        private void skipSpace() {
            while (_pos < _src.length() && Character.isWhitespace(_src.charAt(_pos)))
                _pos++;
        }

        private boolean take(String token) {
            skipSpace();
            if (_src.startsWith(token, _pos)) {
                _pos += token.length();
                return true;
            }
            return false;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Bad filter (" + what + " at " + _pos + "): " + _src);
        }
    }
}
