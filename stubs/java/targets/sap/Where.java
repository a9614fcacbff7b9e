// Part of the SAP stand-in (stubs/java/targets/sap): the Open SQL WHERE clause that RFC_READ_TABLE
// takes in its OPTIONS rows (comparisons =, <>, <, >, <=, >= and EQ, NE, LT, GT, LE, GE, LIKE with %
// and _, IN (...), BETWEEN … AND …, IS [NOT] NULL, joined with AND, OR, NOT and parentheses), parsed
// and matched against the rows of a table. Values compare as text, as CHAR and NUMC fields do. A
// clause it can't parse is an IllegalArgumentException (RFC_READ_TABLE's OPTION_NOT_VALID).
package targets.sap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Splits the clause into tokens once, in the constructor, then builds a single composed predicate
 * by recursive descent: or() over and() over not() over comparison(), all advancing the shared
 * cursor pos through the token list. Quoted literals keep their opening quote as a token marker,
 * which literal() strips. parse() throws if any tokens remain after the outermost or().
 */
public final class Where {
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Where(String text) {
        tokenize(text);
    }

    /** The rows the clause selects; an empty clause selects every row. */
    public static Predicate<Map<String, String>> parse(String text) {
        if (text == null || text.trim().isEmpty())
            return r -> true;
        Where w = new Where(text);
        Predicate<Map<String, String>> p = w.or();
        if (w.pos < w.tokens.size())
            throw new IllegalArgumentException("Unexpected '" + w.tokens.get(w.pos) + "' in WHERE clause: " + text);
        return p;
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length())
                        throw new IllegalArgumentException("Unterminated literal in WHERE clause: " + s);
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                tokens.add(sb.toString());
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '<' || c == '>' || c == '=') {
                int j = i + 1;
                if (j < s.length() && (s.charAt(j) == '=' || s.charAt(j) == '>'))
                    j++;
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()<>=,'".indexOf(s.charAt(j)) < 0)
                    j++;
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size())
            throw new IllegalArgumentException("WHERE clause ends too early");
        return tokens.get(pos++);
    }

    private Predicate<Map<String, String>> or() {
        Predicate<Map<String, String>> p = and();
        while (accept("OR"))
            p = p.or(and());
        return p;
    }

    private Predicate<Map<String, String>> and() {
        Predicate<Map<String, String>> p = not();
        while (accept("AND"))
            p = p.and(not());
        return p;
    }

    private Predicate<Map<String, String>> not() {
        if (accept("NOT"))
            return not().negate();
        if (accept("(")) {
            Predicate<Map<String, String>> p = or();
            if (!accept(")"))
                throw new IllegalArgumentException("Missing ) in WHERE clause");
            return p;
        }
        return comparison();
    }

    private static String literal(String token) {
        return token.startsWith("'") ? token.substring(1) : token;
    }

    private static String value(Map<String, String> row, String field) {
        // A field missing from the row compares as empty text in this stub, whereas SAP rejects a
        // WHERE clause that names a field the table does not have.
        String v = row.get(field);
        return v == null ? "" : v;
    }

    private Predicate<Map<String, String>> comparison() {
        String field = next().toUpperCase();
        if (field.startsWith("'") || field.equals("(") || field.equals(")"))
            throw new IllegalArgumentException("Field name expected in WHERE clause, found " + field);
        boolean negate = accept("NOT");
        Predicate<Map<String, String>> p;
        String op = next().toUpperCase();
        switch (op) {
        case "IN": {
            if (!accept("("))
                throw new IllegalArgumentException("( expected after IN");
            List<String> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (accept(","));
            if (!accept(")"))
                throw new IllegalArgumentException(") expected after IN list");
            p = r -> values.contains(value(r, field));
            break;
        }
        case "BETWEEN": {
            String low = literal(next());
            if (!accept("AND"))
                throw new IllegalArgumentException("AND expected in BETWEEN");
            String high = literal(next());
            p = r -> value(r, field).compareTo(low) >= 0 && value(r, field).compareTo(high) <= 0;
            break;
        }
        case "LIKE": {
            String regex = like(literal(next()));
            p = r -> value(r, field).matches(regex);
            break;
        }
        case "IS": {
            boolean isNot = accept("NOT");
            String what = next().toUpperCase();
            if (!what.equals("NULL") && !what.equals("INITIAL"))
                throw new IllegalArgumentException("NULL expected after IS");
            p = r -> value(r, field).trim().isEmpty() != isNot;
            break;
        }
        default: {
            String v = literal(next());
            switch (op) {
            case "=": case "EQ": p = r -> value(r, field).equals(v); break;
            case "<>": case "NE": p = r -> !value(r, field).equals(v); break;
            case "<": case "LT": p = r -> value(r, field).compareTo(v) < 0; break;
            case ">": case "GT": p = r -> value(r, field).compareTo(v) > 0; break;
            case "<=": case "LE": p = r -> value(r, field).compareTo(v) <= 0; break;
            case ">=": case "GE": p = r -> value(r, field).compareTo(v) >= 0; break;
            default: throw new IllegalArgumentException("Unknown operator " + op + " in WHERE clause");
            }
        }
        }
        return negate ? p.negate() : p;
    }

    /** An ABAP LIKE pattern (% any text, _ one character) as a regular expression. */
    static String like(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%')
                sb.append(".*");
            else if (c == '_')
                sb.append('.');
            else
                sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }
}
