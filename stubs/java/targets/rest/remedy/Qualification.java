// Stand-in helper (part of the Remedy stand-in: an AR System server can't run here): parses and
// evaluates the qualifications of AR System searches against the fields of an entry.
package targets.rest.remedy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A qualification: comparisons of 'fieldId' references and "text" (quotes doubled inside), numbers or
 * $NULL$ with =, !=, <, <=, >, >= and LIKE (% any text, _ one character), joined with AND/&&, OR/||,
 * NOT/! and parentheses; e.g. {@code ('4' = "allen" AND '7' != 5)}. An empty field is $NULL$, which
 * only = and != match. Two numbers compare as numbers, anything else as text.
 */
public class Qualification {

    /** A syntax error or a field that the form does not have. */
    public static class Invalid extends Exception {
        private static final long serialVersionUID = 1L;
        final boolean unknownField;

        Invalid(String message, boolean unknownField) {
            super(message);
            this.unknownField = unknownField;
        }
    }

    private interface Node {
        boolean matches(Map<String, Object> entry);
    }

    private final List<String> tokens;
    private final Set<String> fields;
    private int pos;
    private final Node root;

    /** Parses the text for a form with the given field ids; null or blank matches every entry. */
    public Qualification(String text, Set<String> fields) throws Invalid {
        this.fields = fields;
        this.tokens = tokenize(text == null ? "" : text);
        if (tokens.isEmpty()) {
            root = e -> true;
        } else {
            root = or();
            if (pos < tokens.size())
                throw new Invalid("Unexpected " + tokens.get(pos), false);
        }
    }

    public boolean matches(Map<String, Object> entry) {
        return root.matches(entry);
    }

    private Node or() throws Invalid {
        Node left = and();
        while (accept("OR") || accept("||")) {
            Node l = left, r = and();
            left = e -> l.matches(e) || r.matches(e);
        }
        return left;
    }

    private Node and() throws Invalid {
        Node left = not();
        while (accept("AND") || accept("&&")) {
            Node l = left, r = not();
            left = e -> l.matches(e) && r.matches(e);
        }
        return left;
    }

    private Node not() throws Invalid {
        if (accept("NOT") || accept("!")) {
            Node n = not();
            return e -> !n.matches(e);
        }
        if (accept("(")) {
            Node n = or();
            if (!accept(")"))
                throw new Invalid("Missing )", false);
            return n;
        }
        Operand left = operand();
        String op = next();
        if (!List.of("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE").contains(op.toUpperCase()))
            throw new Invalid("Expected an operator, found " + op, false);
        Operand right = operand();
        String o = op.toUpperCase();
        return e -> compare(left.value(e), o, right.value(e));
    }

    private interface Operand {
        String value(Map<String, Object> entry);
    }

    private Operand operand() throws Invalid {
        String t = next();
        if (t.startsWith("'")) {
            String id = t.substring(1, t.length() - 1);
            // Only field ids are found here; an AR System server also accepts a field's name
            // between single quotes in a qualification.
            if (!fields.contains(id))
                throw new Invalid("Field " + id + " does not exist on this form", true);
            return e -> {
                Object v = e.get(id);
                return v == null || v.toString().isEmpty() ? null : v.toString();
            };
        }
        if (t.startsWith("\"")) {
            String s = t.substring(1, t.length() - 1).replace("\"\"", "\"");
            String v = s.isEmpty() ? null : s;
            return e -> v;
        }
        // $NULL$ is the only keyword this stub knows, so others such as $USER$ fall through to the
        // error below, whereas AR System qualifications accept them.
        if (t.equalsIgnoreCase("$NULL$"))
            return e -> null;
        if (number(t) != null)
            return e -> t;
        throw new Invalid("Expected a field, text or number, found " + t, false);
    }

    static boolean compare(String left, String op, String right) {
        if (op.equals("LIKE")) {
            if (left == null || right == null)
                return false;
            StringBuilder regex = new StringBuilder();
            for (char c : right.toCharArray())
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            return left.matches(regex.toString());
        }
        if (left == null || right == null) {
            boolean same = left == right;
            return op.equals("=") ? same : (op.equals("!=") || op.equals("<>")) && !same;
        }
        BigDecimal l = number(left), r = number(right);
        int c = l != null && r != null ? l.compareTo(r) : left.compareTo(right);
        switch (op) {
        case "=": return c == 0;
        case "!=": case "<>": return c != 0;
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        default: return c >= 0;
        }
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() throws Invalid {
        if (pos >= tokens.size())
            throw new Invalid("Unexpected end of qualification", false);
        return tokens.get(pos++);
    }

    private static List<String> tokenize(String s) throws Invalid {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                // a quote inside is doubled
                int j = i + 1;
                while (true) {
                    if (j >= s.length())
                        throw new Invalid("Unterminated " + c + " at " + i, false);
                    if (s.charAt(j) == c) {
                        if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.add(s.substring(i, j + 1));
                i = j + 1;
            } else if ("()".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else if ("=!<>&|".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < s.length() && "=<>&|".indexOf(s.charAt(j)) >= 0 && j - i < 2)
                    j++;
                out.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=!<>&|'\"".indexOf(s.charAt(j)) < 0)
                    j++;
                out.add(s.substring(i, j));
                i = j;
            }
        }
        return out;
    }
}
