// Stand-in helper (part of the SCIM 1.1 and SCIM 2.0 service provider stand-ins, not in this repo): a
// SCIM filter, e.g. `userName eq "alice" and (title co "Engineer" or emails pr)`, parsed into a test of
// a resource's JSON (or of one value of a multi-valued attribute).
package targets.rest.scim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * SCIM 1.1's filters: operators eq, co, sw, gt, ge, lt, le (text ignores case) and pr, joined by and/or
 * with parentheses. A path names an attribute, a sub-attribute after a dot (name.givenName) or an
 * attribute of the enterprise extension; a multi-valued attribute matches when one of its values (the
 * "value" of a complex one) does. An error is an IllegalArgumentException.
 * SCIM 2.0's stand-in (Scim2Routes.Filter) takes the {@code full} grammar of RFC 7644 section 3.4.2.2,
 * which adds ne, ew, not (...) and value filters such as emails[type eq "work"], and has its own
 * literals, paths, comparisons and errors.
 */
@SuppressWarnings("unchecked")
public class ScimFilter {
    private final boolean full;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    protected ScimFilter(String text, boolean full) {
        this.full = full;
        String marks = full ? "()[]" : "()", stops = full ? "()[]\"" : "()";
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (marks.indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder("\"");
                for (i++; i < text.length() && text.charAt(i) != '"'; i++)
                    s.append(text.charAt(i) == '\\' && i + 1 < text.length() ? text.charAt(++i) : text.charAt(i));
                if (i++ >= text.length())
                    throw error("Unclosed string in " + text);
                tokens.add(s.toString());
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && stops.indexOf(text.charAt(i)) < 0)
                    i++;
                tokens.add(text.substring(start, i));
            }
        }
    }

    /** Null for no filter. */
    static Predicate<Map<String, Object>> parse(String text) {
        return text == null || text.isBlank() ? null : new ScimFilter(text, false).parse();
    }

    public Predicate<Map<String, Object>> parse() {
        Predicate<Map<String, Object>> p = or();
        if (pos < tokens.size())
            throw error("Unexpected " + tokens.get(pos));
        return p;
    }

    private String next() {
        if (pos >= tokens.size())
            throw error("The filter ends too early");
        return tokens.get(pos++);
    }

    private boolean at(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private void expect(String token) {
        if (!next().equals(token))
            throw error("Expected " + token);
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> p = and();
        while (at("or")) {
            pos++;
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> p = factor();
        while (at("and")) {
            pos++;
            p = p.and(factor());
        }
        return p;
    }

    private Predicate<Map<String, Object>> factor() {
        if (full && at("not")) {
            pos++;
            expect("(");
            Predicate<Map<String, Object>> p = or();
            expect(")");
            return p.negate();
        }
        if (at("(")) {
            pos++;
            Predicate<Map<String, Object>> p = or();
            expect(")");
            return p;
        }
        String attr = next();
        if (full && at("[")) {
            pos++;
            Predicate<Map<String, Object>> inner = or();
            expect("]");
            return r -> values(r, attr).stream().anyMatch(v -> v instanceof Map && inner.test((Map<String, Object>) v));
        }
        String op = next().toLowerCase();
        if (op.equals("pr"))
            return r -> values(r, attr).stream().anyMatch(this::present);
        if (!List.of("eq", "co", "sw", "gt", "ge", "lt", "le").contains(op) && !(full && List.of("ne", "ew").contains(op)))
            throw error("Unknown operator " + op);
        Object value = literal(next());
        Predicate<Map<String, Object>> any = r -> values(r, attr).stream().anyMatch(v -> compare(op.equals("ne") ? "eq" : op, v, value));
        return op.equals("ne") ? any.negate() : any;
    }

    /** A literal token (a string keeps its opening quote): a string, true or false in any case, else the word. */
    protected Object literal(String token) {
        return token.startsWith("\"") ? token.substring(1)
                : token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false") ? (Object) Boolean.valueOf(token)
                : token;
    }

    /** Whether a value counts for pr. */
    protected boolean present(Object v) {
        return v != null && !v.toString().isEmpty();
    }

    /** Whether a value at a path compares (eq, co, sw, gt, ge, lt, le) with a literal's value. */
    protected boolean compare(String op, Object value, Object wanted) {
        if (value == null)
            return false;
        if (value instanceof Boolean || wanted instanceof Boolean)
            return op.equals("eq") && value.toString().equalsIgnoreCase(wanted.toString());
        String v = value.toString().toLowerCase(), w = wanted.toString().toLowerCase();
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(v), Double.parseDouble(w));
        } catch (NumberFormatException e) {
            cmp = v.compareTo(w);
        }
        switch (op) {
        case "eq": return cmp == 0;
        case "co": return v.contains(w);
        case "sw": return v.startsWith(w);
        case "gt": return cmp > 0;
        case "ge": return cmp >= 0;
        case "lt": return cmp < 0;
        default: return cmp <= 0;
        }
    }

    /** The values at a path, multi-valued attributes flattened. */
    protected List<Object> values(Map<String, Object> r, String path) {
        Object node = r;
        String rest = path;
        if (path.startsWith(Scim11Routes.ENTERPRISE)) {
            node = r.get(Scim11Routes.ENTERPRISE);
            rest = path.substring(Scim11Routes.ENTERPRISE.length() + 1);
        } else if (r.get(path) == null && r.get(Scim11Routes.ENTERPRISE) instanceof Map
                && ((Map<String, Object>) r.get(Scim11Routes.ENTERPRISE)).containsKey(path.split("\\.")[0])) {
            node = r.get(Scim11Routes.ENTERPRISE);
        }
        List<Object> current = new ArrayList<>();
        flatten(node, current); // a resource without the extension has no values there
        for (String part : rest.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object n : current)
                if (n instanceof Map)
                    flatten(((Map<String, Object>) n).get(part), next);
            current = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : current)
            out.add(o instanceof Map ? ((Map<String, Object>) o).get("value") : o);
        return out;
    }

    private static void flatten(Object o, List<Object> into) {
        if (o instanceof List)
            into.addAll((List<?>) o);
        else if (o != null)
            into.add(o);
    }

    protected RuntimeException error(String detail) {
        return new IllegalArgumentException(detail);
    }
}
