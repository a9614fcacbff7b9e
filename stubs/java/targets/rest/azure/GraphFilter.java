// Stand-in helper (part of the Microsoft Graph stand-in on the REST stand-in; Graph is a cloud service not
// reachable here): reads an OData $filter as Graph takes it and tests directory objects against it.
package targets.rest.azure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Grammar: {@code or}, {@code and}, {@code not}, parentheses; comparisons {@code eq ne gt ge lt le};
 * {@code startswith(p,'x')}, {@code endswith(p,'x')}; lambdas over collections
 * {@code p/any(x: ...)}, {@code p/all(x: ...)} with {@code x} or {@code x/q} inside; property paths
 * {@code a/b}; literals 'text' (with '' for a quote), true, false, null, numbers, GUIDs and
 * date-times unquoted. Text compares without regard to case, as the directory does.
 */
public class GraphFilter {

    /** A $filter Graph refuses (answered 400 Request_UnsupportedQuery / BadRequest). */
    public static class Invalid extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Invalid(String message) {
            super(message);
        }
    }

    interface Node {
        Object eval(Map<String, Object> object, Map<String, Object> vars);
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;
    /** Operators that Graph takes only as an advanced query (ConsistencyLevel: eventual). */
    boolean advanced;

    public GraphFilter(String text) {
        tokenize(text);
        root = or();
        if (pos < tokens.size())
            throw new Invalid("Syntax error at position " + pos + " in '" + text + "'.");
    }

    public boolean test(Map<String, Object> object) {
        return Boolean.TRUE.equals(root.eval(object, Map.of()));
    }

    // ---- tokens

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length())
                        throw new Invalid("Unterminated string literal in '" + s + "'.");
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                tokens.add(b.toString());
            } else if ("(),:/".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),:/'".indexOf(s.charAt(j)) < 0)
                    j++;
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String t) {
        if (t.equalsIgnoreCase(String.valueOf(peek()))) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t))
            throw new Invalid("Expected '" + t + "' at position " + pos + ".");
    }

    // ---- grammar

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left, r = and();
            left = (o, v) -> truth(l.eval(o, v)) || truth(r.eval(o, v));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left, r = not();
            left = (o, v) -> truth(l.eval(o, v)) && truth(r.eval(o, v));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            advanced = true;
            Node inner = not();
            return (o, v) -> !truth(inner.eval(o, v));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = primary();
        String op = peek() == null ? "" : peek().toLowerCase();
        // Graph also accepts the in operator, as in id in ('a','b'). Here in is not an operator,
        // so this method returns the bare property, and the constructor's end-of-input check
        // refuses the filter with Invalid.
        if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(op))
            return left;
        pos++;
        if (op.equals("ne"))
            advanced = true;
        Node right = primary();
        return (o, v) -> compare(op, left.eval(o, v), right.eval(o, v));
    }

    private Node primary() {
        String t = peek();
        if (t == null)
            throw new Invalid("Unexpected end of the filter.");
        if (accept("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        pos++;
        if (t.startsWith("'")) {
            String text = t.substring(1);
            return (o, v) -> text;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return (o, v) -> b;
        }
        if (t.equalsIgnoreCase("null"))
            return (o, v) -> null;
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            Double d = Double.valueOf(t);
            return (o, v) -> d;
        }
        if (t.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                || t.matches("\\d{4}-\\d{2}-\\d{2}T.*"))
            return (o, v) -> t;
        String name = t.toLowerCase();
        if ((name.equals("startswith") || name.equals("endswith")) && "(".equals(peek())) {
            pos++;
            if (name.equals("endswith"))
                advanced = true;
            Node subject = or();
            expect(",");
            Node prefix = or();
            expect(")");
            return (o, v) -> {
                Object s = subject.eval(o, v), p = prefix.eval(o, v);
                if (!(s instanceof String) || !(p instanceof String))
                    return false;
                String a = ((String) s).toLowerCase(), b = ((String) p).toLowerCase();
                return name.equals("startswith") ? a.startsWith(b) : a.endsWith(b);
            };
        }
        if (!t.matches("[A-Za-z_@][A-Za-z0-9_.@]*"))
            throw new Invalid("Syntax error: character '" + t + "' is not valid at position " + (pos - 1) + ".");
        List<String> path = new ArrayList<>();
        path.add(t);
        while ("/".equals(peek())) {
            pos++;
            String next = peek();
            if (next == null)
                throw new Invalid("Unexpected end of the filter.");
            pos++;
            if ((next.equalsIgnoreCase("any") || next.equalsIgnoreCase("all")) && "(".equals(peek())) {
                pos++;
                String var = peek();
                pos++;
                expect(":");
                Node body = or();
                expect(")");
                boolean any = next.equalsIgnoreCase("any");
                List<String> collection = new ArrayList<>(path);
                return (o, v) -> {
                    Object c = resolve(collection, o, v);
                    if (!(c instanceof Collection))
                        return !any;
                    for (Object item : (Collection<?>) c) {
                        Map<String, Object> vars = new java.util.HashMap<>(v);
                        vars.put(var, item);
                        boolean hit = truth(body.eval(o, vars));
                        if (any && hit)
                            return true;
                        if (!any && !hit)
                            return false;
                    }
                    return !any;
                };
            }
            path.add(next);
        }
        // A path that names no property of the object resolves to null, so the filter simply fails
        // to match. Graph instead answers 400 for a property its type does not have. Graph also
        // refuses to filter on properties it does not support for $filter, while any property is
        // accepted here.
        return (o, v) -> resolve(path, o, v);
    }

    @SuppressWarnings("unchecked")
    private static Object resolve(List<String> path, Map<String, Object> object, Map<String, Object> vars) {
        Object cur;
        int start;
        if (vars.containsKey(path.get(0))) {
            cur = vars.get(path.get(0));
            start = 1;
        } else {
            cur = object;
            start = 0;
        }
        for (int i = start; i < path.size(); i++) {
            if (!(cur instanceof Map))
                return null;
            cur = get((Map<String, Object>) cur, path.get(i));
        }
        return cur;
    }

    /** A property by name, without regard to case (Graph's property names are case-insensitive). */
    static Object get(Map<String, Object> map, String name) {
        if (map.containsKey(name))
            return map.get(name);
        for (Map.Entry<String, Object> e : map.entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                return e.getValue();
        return null;
    }

    private static boolean truth(Object o) {
        return Boolean.TRUE.equals(o);
    }

    private static boolean compare(String op, Object a, Object b) {
        if (a instanceof Collection || b instanceof Collection)
            throw new Invalid("Unsupported Query.");
        int c;
        if (a == null || b == null) {
            c = a == b ? 0 : 1;
            if (!op.equals("eq") && !op.equals("ne"))
                return false;
        } else if (a instanceof Number && b instanceof Number) {
            c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Boolean || b instanceof Boolean) {
            c = String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
        } else {
            c = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
        switch (op) {
        case "eq":
            return c == 0;
        case "ne":
            return c != 0;
        case "gt":
            return c > 0;
        case "ge":
            return c >= 0;
        case "lt":
            return c < 0;
        default:
            return c <= 0;
        }
    }
}
