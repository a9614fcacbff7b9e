// Stand-in helper (part of the SCIM 1.1 service provider stand-in, not in this repo): a SCIM 1.1 filter,
// e.g. `userName eq "alice" and (title co "Engineer" or emails pr)`, matched against a resource's JSON.
package targets.rest.scim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operators eq, co, sw, gt, ge, lt, le (text ignores case) and pr, joined by and/or with
 * parentheses. A path names an attribute, a sub-attribute after a dot (name.givenName) or an
 * attribute of the enterprise extension; a multi-valued attribute matches when one of its values
 * (the "value" of a complex one) does.
 */
abstract class Scim11Filter {

    abstract boolean matches(Map<String, Object> resource);

    /** Null for no filter. */
    static Scim11Filter parse(String text) {
        if (text == null || text.isBlank())
            return null;
        Parser p = new Parser(text);
        Scim11Filter f = p.or();
        p.skip();
        if (p.pos < text.length())
            throw new IllegalArgumentException("unexpected text at " + p.pos + ": " + text.substring(p.pos));
        return f;
    }

    static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        /** The next word (up to a blank or a parenthesis), or a quoted string with its quotes. */
        String word() {
            skip();
            if (pos >= s.length())
                throw new IllegalArgumentException("filter ends too early");
            int start = pos;
            if (s.charAt(pos) == '"') {
                StringBuilder b = new StringBuilder("\"");
                for (pos++; pos < s.length() && s.charAt(pos) != '"'; pos++) {
                    if (s.charAt(pos) == '\\' && pos + 1 < s.length())
                        pos++;
                    b.append(s.charAt(pos));
                }
                if (pos >= s.length())
                    throw new IllegalArgumentException("unclosed string at " + start);
                pos++;
                return b.append('"').toString();
            }
            while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && s.charAt(pos) != '(' && s.charAt(pos) != ')')
                pos++;
            return s.substring(start, pos);
        }

        boolean peekWord(String w) {
            skip();
            int end = pos + w.length();
            return s.regionMatches(true, pos, w, 0, w.length()) && (end == s.length() || Character.isWhitespace(s.charAt(end)) || s.charAt(end) == '(');
        }

        Scim11Filter or() {
            Scim11Filter left = and();
            while (peekWord("or")) {
                pos += 2;
                Scim11Filter a = left, b = and();
                left = new Scim11Filter() {
                    boolean matches(Map<String, Object> r) {
                        return a.matches(r) || b.matches(r);
                    }
                };
            }
            return left;
        }

        Scim11Filter and() {
            Scim11Filter left = factor();
            while (peekWord("and")) {
                pos += 3;
                Scim11Filter a = left, b = factor();
                left = new Scim11Filter() {
                    boolean matches(Map<String, Object> r) {
                        return a.matches(r) && b.matches(r);
                    }
                };
            }
            return left;
        }

        Scim11Filter factor() {
            skip();
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                Scim11Filter inner = or();
                skip();
                if (pos >= s.length() || s.charAt(pos) != ')')
                    throw new IllegalArgumentException("missing ) at " + pos);
                pos++;
                return inner;
            }
            String path = word();
            String op = word().toLowerCase();
            if (op.equals("pr"))
                return new Scim11Filter() {
                    boolean matches(Map<String, Object> r) {
                        return values(r, path).stream().anyMatch(v -> v != null && !v.toString().isEmpty());
                    }
                };
            if (!List.of("eq", "co", "sw", "gt", "ge", "lt", "le").contains(op))
                throw new IllegalArgumentException("unknown operator " + op);
            String literal = word();
            Object wanted = literal.startsWith("\"") ? literal.substring(1, literal.length() - 1)
                    : literal.equalsIgnoreCase("true") || literal.equalsIgnoreCase("false") ? (Object) Boolean.valueOf(literal)
                    : literal;
            return new Scim11Filter() {
                boolean matches(Map<String, Object> r) {
                    return values(r, path).stream().anyMatch(v -> compare(v, op, wanted));
                }
            };
        }
    }

    static boolean compare(Object value, String op, Object wanted) {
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
    @SuppressWarnings("unchecked")
    static List<Object> values(Map<String, Object> r, String path) {
        Object node = r;
        String rest = path;
        if (path.startsWith(Scim11Routes.ENTERPRISE)) {
            node = r.get(Scim11Routes.ENTERPRISE);
            rest = path.substring(Scim11Routes.ENTERPRISE.length() + 1);
        } else if (r.get(path) == null && r.get(Scim11Routes.ENTERPRISE) instanceof Map
                && ((Map<String, Object>) r.get(Scim11Routes.ENTERPRISE)).containsKey(path.split("\\.")[0])) {
            node = r.get(Scim11Routes.ENTERPRISE);
        }
        List<Object> current = new ArrayList<>(List.of(node));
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

    static void flatten(Object o, List<Object> into) {
        if (o instanceof List)
            into.addAll((List<?>) o);
        else if (o != null)
            into.add(o);
    }
}
