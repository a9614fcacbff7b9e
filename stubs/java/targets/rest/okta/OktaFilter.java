// Stand-in helper (part of the Okta stand-in on the REST stand-in; Okta can't be reached here): the
// expressions of Okta's list calls (filter and search parameters), parsed and matched against records.
package targets.rest.okta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * An expression is terms joined by "and" / "or" ("and" binds first), with parentheses; a term is
 * {@code attribute op value} (op eq, ne, sw, co, gt, ge, lt, le; value a quoted string, true, false,
 * null or a number) or {@code attribute pr}. A lookup gives an attribute's value, or a collection of
 * values of which one must match. Parse errors, and attributes or operators the call doesn't allow,
 * throw IllegalArgumentException.
 */
public class OktaFilter {

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Set<String> attributes;
    private final Set<String> operators;
    private final Node root;

    private interface Node {
        boolean test(Function<String, Object> lookup);
    }

    /** attributes / operators: the ones allowed, or null for any. */
    public OktaFilter(String text, Set<String> attributes, Set<String> operators) {
        this.attributes = attributes;
        this.operators = operators;
        tokenize(text);
        root = or();
        if (pos != tokens.size())
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "'");
    }

    public boolean matches(Function<String, Object> lookup) {
        return root.test(lookup);
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\"");
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length())
                        i++;
                    b.append(s.charAt(i++));
                }
                if (i >= s.length())
                    throw new IllegalArgumentException("Unterminated string");
                tokens.add(b.toString());
                i++;
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()\"".indexOf(s.charAt(i)) < 0)
                    i++;
                tokens.add(s.substring(start, i));
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
        if (pos >= tokens.size())
            throw new IllegalArgumentException("Incomplete expression");
        return tokens.get(pos++);
    }

    private Node or() {
        Node left = and();
        while ("or".equalsIgnoreCase(peek())) {
            pos++;
            Node l = left, r = and();
            left = lookup -> l.test(lookup) || r.test(lookup);
        }
        return left;
    }

    private Node and() {
        Node left = term();
        while ("and".equalsIgnoreCase(peek())) {
            pos++;
            Node l = left, r = term();
            left = lookup -> l.test(lookup) && r.test(lookup);
        }
        return left;
    }

    private Node term() {
        if ("(".equals(peek())) {
            pos++;
            Node inner = or();
            if (!")".equals(next()))
                throw new IllegalArgumentException("Missing ')'");
            return inner;
        }
        String attribute = next();
        String op = next().toLowerCase();
        if (attribute.startsWith("\"") || "()".contains(attribute))
            throw new IllegalArgumentException("Attribute expected at '" + attribute + "'");
        if (attributes != null && !attributes.contains(attribute))
            throw new IllegalArgumentException("Attribute '" + attribute + "' can't be used here");
        if (!List.of("eq", "ne", "sw", "co", "gt", "ge", "lt", "le", "pr").contains(op)
                || (operators != null && !operators.contains(op)))
            throw new IllegalArgumentException("Operator '" + op + "' can't be used here");
        if (op.equals("pr"))
            return lookup -> any(lookup.apply(attribute), v -> v != null && !"".equals(v));
        Object value = literal(next());
        return lookup -> any(lookup.apply(attribute), v -> compare(v, op, value));
    }

    private static Object literal(String t) {
        if (t.startsWith("\""))
            return t.substring(1);
        if (t.equals("true") || t.equals("false"))
            return Boolean.valueOf(t);
        if (t.equals("null"))
            return null;
        try {
            return Double.valueOf(t);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Value expected at '" + t + "'");
        }
    }

    private static boolean any(Object found, java.util.function.Predicate<Object> test) {
        if (found instanceof Collection) {
            for (Object v : (Collection<?>) found)
                if (test.test(v))
                    return true;
            return false;
        }
        return test.test(found);
    }

    private static boolean compare(Object actual, String op, Object value) {
        if (value == null || actual == null)
            return op.equals("eq") ? actual == value : op.equals("ne") && actual != value;
        int c;
        if (value instanceof Double && actual instanceof Number)
            c = Double.compare(((Number) actual).doubleValue(), (Double) value);
        else
            c = String.valueOf(actual).compareTo(String.valueOf(value));
        switch (op) {
        case "eq": return c == 0;
        case "ne": return c != 0;
        case "sw": return String.valueOf(actual).startsWith(String.valueOf(value));
        case "co": return String.valueOf(actual).contains(String.valueOf(value));
        case "gt": return c > 0;
        case "ge": return c >= 0;
        case "lt": return c < 0;
        default: return c <= 0;
        }
    }
}
