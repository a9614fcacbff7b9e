// Part of the Salesforce stand-in (see SalesforceRoutes): the SOQL the connector sends, run over the Store.
package targets.rest.salesforce;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code SELECT fields FROM object [WHERE condition] [ORDER BY ...] [LIMIT n]}. Fields are names, parent
 * paths (Profile.Name, Profile.UserLicense.Name: the parent is the record whose Id the child's
 * &lt;Parent&gt;Id holds) or child subqueries in parentheses; a field may carry the object's own name in
 * front (User.Id). Conditions: =, !=, &lt;&gt;, LIKE, IN (values or a subquery), NOT IN, joined with AND, OR and
 * parentheses; values are 'text', true, false, null or numbers. Names are case-insensitive.
 */
class Soql {

    /** Child relationships: name to child object and the child's field that holds the parent's Id. */
    static final Map<String, String[]> CHILDREN = Map.of("PermissionSetLicenseAssignments",
            new String[] { "PermissionSetLicenseAssign", "AssigneeId" });
    static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'])*'|!=|<>|<=|>=|[(),=<>]|[^\\s(),=<>!']+)");

    private final SalesforceRoutes org;
    private List<String> tokens;
    private int pos;

    Soql(SalesforceRoutes org) {
        this.org = org;
    }

    List<String> run(String soql) throws SalesforceRoutes.Fault {
        tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(soql);
        while (m.find() && !m.group(1).isEmpty())
            tokens.add(m.group(1));
        pos = 0;
        List<String> out = new ArrayList<>();
        String from = null;
        for (Map<String, Object> r : select()) {
            from = (String) r.remove("__table");
            out.add(record(org, from, r, fieldsOf(r), "records"));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<String> fieldsOf(Map<String, Object> r) {
        return (List<String>) r.remove("__fields");
    }

    /** Parses a SELECT at the current token and answers its rows (each with __table and __fields). */
    private List<Map<String, Object>> select() throws SalesforceRoutes.Fault {
        expect("SELECT");
        List<String> fields = new ArrayList<>();
        while (!peek("FROM")) {
            if (peek(",")) {
                pos++;
                continue;
            }
            if (peek("(")) {
                int depth = 0;
                StringBuilder sub = new StringBuilder();
                do {
                    String t = tokens.get(pos++);
                    depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
                    sub.append(t).append(' ');
                } while (depth > 0);
                fields.add(sub.toString().trim());
            } else
                fields.add(tokens.get(pos++));
        }
        expect("FROM");
        String table = org.table(tokens.get(pos++));
        List<Map<String, Object>> rows = new ArrayList<>();
        Cond where = null;
        if (peek("WHERE")) {
            pos++;
            where = or(table);
        }
        // ORDER BY is read past and ignored, so rows come back in the Store's order, whereas
        // Salesforce sorts them by the listed fields.
        if (peek("ORDER")) {
            pos += 2;
            while (pos < tokens.size() && !peek("LIMIT") && !peek(")"))
                pos++;
        }
        int limit = Integer.MAX_VALUE;
        if (peek("LIMIT")) {
            pos++;
            limit = Integer.parseInt(tokens.get(pos++));
        }
        for (Map<String, Object> r : org.rows(table)) {
            if (rows.size() >= limit)
                break;
            if (where == null || where.test(r)) {
                Map<String, Object> row = new LinkedHashMap<>(r);
                row.put("__table", table);
                row.put("__fields", fields);
                rows.add(row);
            }
        }
        return rows;
    }

    interface Cond {
        boolean test(Map<String, Object> r);
    }

    private Cond or(String table) throws SalesforceRoutes.Fault {
        Cond left = and(table);
        while (peek("OR")) {
            pos++;
            Cond a = left, b = and(table);
            left = r -> a.test(r) || b.test(r);
        }
        return left;
    }

    private Cond and(String table) throws SalesforceRoutes.Fault {
        Cond left = factor(table);
        while (peek("AND")) {
            pos++;
            Cond a = left, b = factor(table);
            left = r -> a.test(r) && b.test(r);
        }
        return left;
    }

    private Cond factor(String table) throws SalesforceRoutes.Fault {
        if (peek("NOT")) {
            pos++;
            Cond c = factor(table);
            return r -> !c.test(r);
        }
        if (peek("(")) {
            pos++;
            Cond c = or(table);
            expect(")");
            return c;
        }
        String field = tokens.get(pos++);
        boolean not = false;
        if (peek("NOT")) {
            pos++;
            not = true;
        }
        String op = tokens.get(pos++).toUpperCase();
        if (op.equals("IN")) {
            expect("(");
            List<String> values = new ArrayList<>();
            if (peek("SELECT")) {
                for (Map<String, Object> r : select()) {
                    List<String> f = fieldsOf(r);
                    String t = (String) r.remove("__table");
                    values.add(str(value(r, t, f.get(0))));
                }
            } else {
                while (!peek(")")) {
                    if (!peek(","))
                        values.add(literal(tokens.get(pos)));
                    pos++;
                }
            }
            expect(")");
            boolean negate = not;
            return r -> {
                String v = str(value(r, table, field));
                boolean in = false;
                for (String x : values)
                    in |= x != null && x.equalsIgnoreCase(v);
                return in != negate;
            };
        }
        String lit = literal(tokens.get(pos++));
        boolean negate = not;
        return r -> {
            String v = str(value(r, table, field));
            boolean res;
            switch (op) {
            case "=":
                res = lit == null ? v == null : lit.equalsIgnoreCase(v);
                break;
            case "!=":
            case "<>":
                res = lit == null ? v != null : !lit.equalsIgnoreCase(v);
                break;
            case "LIKE":
                res = v != null && v.toLowerCase().matches(Pattern.quote(lit.toLowerCase()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
                break;
            default:
                // Ranges compare the text of both sides, so '10' counts as less than '9' here,
                // whereas Salesforce compares number and date fields by their value.
                res = v != null && lit != null && Integer.signum(v.compareTo(lit)) == (op.startsWith("<") ? -1 : 1)
                        || op.endsWith("=") && lit != null && lit.equals(v);
            }
            return res != negate;
        };
    }

    private static String literal(String t) {
        if (t.startsWith("'"))
            return t.substring(1, t.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
        return t.equalsIgnoreCase("null") ? null : t;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** The value of a field or parent path of a row of the table (a Map for a parent record). */
    Object value(Map<String, Object> r, String table, String path) {
        String[] parts = path.split("\\.");
        int i = 0;
        if (parts.length > 1 && parts[0].equalsIgnoreCase(table))
            i = 1;
        Object cur = r;
        String curTable = table;
        for (; i < parts.length; i++) {
            if (!(cur instanceof Map))
                return null;
            Map<String, Object> m = (Map<String, Object>) cur;
            if (i < parts.length - 1) {
                Object id = get(m, parts[i] + "Id");
                curTable = org.table(parts[i]);
                cur = org.byId(curTable, str(id));
            } else
                cur = get(m, parts[i]);
        }
        return cur;
    }

    private static Object get(Map<String, Object> m, String key) {
        for (Map.Entry<String, Object> e : m.entrySet())
            if (e.getKey().equalsIgnoreCase(key))
                return e.getValue();
        return null;
    }

    private boolean peek(String t) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t);
    }

    private void expect(String t) throws SalesforceRoutes.Fault {
        if (!peek(t))
            throw new SalesforceRoutes.Fault("MALFORMED_QUERY", "expecting '" + t + "' at "
                    + (pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "end"));
        pos++;
    }

    /** A record as the partner API writes it: type, Id, then each selected field (parents nested). */
    static String record(SalesforceRoutes org, String table, Map<String, Object> r, List<String> fields, String element) {
        StringBuilder out = new StringBuilder("<" + element + " xsi:type=\"sf:sObject\"><sf:type>" + table + "</sf:type><sf:Id>"
                + SalesforceRoutes.esc(str(r.get("Id"))) + "</sf:Id>");
        Map<String, List<String>> parents = new LinkedHashMap<>();
        for (String f : fields) {
            if (f.startsWith("(")) {
                // Only the child subquery's field list and object are read, so a WHERE, ORDER BY
                // or LIMIT inside it has no effect here, whereas Salesforce applies them to the
                // child rows.
                Matcher m = Pattern.compile("(?i)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)").matcher(f.substring(1));
                // A subquery on any relationship other than the one in CHILDREN writes nothing
                // here, whereas Salesforce returns that relationship or rejects the query.
                if (m.find() && CHILDREN.containsKey(m.group(2))) {
                    String[] rel = CHILDREN.get(m.group(2));
                    List<String> sub = new ArrayList<>();
                    for (Map<String, Object> c : org.rows(rel[0]))
                        if (str(r.get("Id")).equals(str(c.get(rel[1]))))
                            sub.add(record(org, rel[0], c, List.of(m.group(1).split("\\s*,\\s*")), "records"));
                    out.append(sub.isEmpty() ? "<sf:" + m.group(2) + " xsi:nil=\"true\"/>"
                            : "<sf:" + m.group(2) + " xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
                                    + String.join("", sub) + "<size>" + sub.size() + "</size></sf:" + m.group(2) + ">");
                }
                continue;
            }
            String[] parts = f.split("\\.", 2);
            if (parts.length > 1 && parts[0].equalsIgnoreCase(table))
                f = parts[1];
            parts = f.split("\\.", 2);
            if (parts.length > 1) {
                parents.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
                continue;
            }
            Object v = get(r, f);
            String name = f.equalsIgnoreCase("Id") ? "Id" : keyOf(r, f);
            out.append(v == null ? "<sf:" + name + " xsi:nil=\"true\"/>"
                    : "<sf:" + name + ">" + SalesforceRoutes.esc(str(v)) + "</sf:" + name + ">");
        }
        for (Map.Entry<String, List<String>> p : parents.entrySet()) {
            String parentTable = org.table(p.getKey());
            Map<String, Object> parent = org.byId(parentTable, str(get(r, p.getKey() + "Id")));
            out.append(parent == null ? "<sf:" + p.getKey() + " xsi:nil=\"true\"/>"
                    : record(org, parentTable, parent, p.getValue(), "sf:" + p.getKey()));
        }
        return out.append("</" + element + ">").toString();
    }

    private static String keyOf(Map<String, Object> r, String f) {
        for (String k : r.keySet())
            if (k.equalsIgnoreCase(f))
                return k;
        return f;
    }
}
