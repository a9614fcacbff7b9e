// Stand-in helper (part of the Google stand-in GoogleRoutes, not reachable here): the search queries of
// Google's APIs that the connector sends, the Directory API's user query and Cloud Asset's query.
package targets.rest.google;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import targets.rest.google.GoogleRoutes.ApiError;

/**
 * A query is terms "field:value" or "field=value". Directory users: terms apart by spaces, a value in
 * quotes may hold spaces, a trailing * matches a prefix, else the whole value (case ignored); fields
 * email (primary, aliases, emails), givenName, familyName, name, isAdmin, isSuspended, orgUnitPath, or
 * a top-level field. Cloud Asset: clauses joined by " AND ", a value "(a OR b ...)" matches either,
 * ":" finds the value within the field, "=" the whole field; a clause without a field searches all.
 */
class Query {

    /** Splits a query into terms {field, op, value}. */
    static List<String[]> terms(String query) throws ApiError {
        List<String[]> out = new ArrayList<>();
        if (query == null || query.isBlank())
            return out;
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        char quote = 0;
        for (char c : query.trim().toCharArray()) {
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else
                    w.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ' ') {
                if (w.length() > 0)
                    words.add(w.toString());
                w.setLength(0);
            } else {
                w.append(c);
            }
        }
        if (w.length() > 0)
            words.add(w.toString());
        for (String word : words) {
            int at = firstOf(word, ':', '=');
            if (at <= 0)
                throw new ApiError(400, "Invalid Input: query");
            out.add(new String[] { word.substring(0, at), word.substring(at, at + 1), word.substring(at + 1) });
        }
        return out;
    }

    static int firstOf(String s, char a, char b) {
        int i = s.indexOf(a), j = s.indexOf(b);
        return i < 0 ? j : j < 0 ? i : Math.min(i, j);
    }

    static boolean matchesUser(Map<String, Object> u, List<String[]> terms) throws ApiError {
        for (String[] t : terms) {
            List<String> values = new ArrayList<>();
            Map<?, ?> name = (Map<?, ?>) u.getOrDefault("name", Map.of());
            switch (t[0]) {
            case "email":
                values.add((String) u.get("primaryEmail"));
                for (Object a : DirectoryApi.list(u.get("aliases")))
                    values.add(String.valueOf(a));
                for (Object e : DirectoryApi.list(u.get("emails")))
                    values.add(String.valueOf(((Map<?, ?>) e).get("address")));
                break;
            case "givenName":
            case "familyName":
                values.add(String.valueOf(name.get(t[0])));
                break;
            case "name":
                values.add(String.valueOf(name.get("fullName")));
                break;
            case "isAdmin":
                values.add(String.valueOf(u.get("isAdmin")));
                break;
            case "isSuspended":
                values.add(String.valueOf(u.get("suspended")));
                break;
            default:
                if (!u.containsKey(t[0]) && !DirectoryApi.USER_FIELDS.contains(t[0]))
                    throw new ApiError(400, "Invalid Input: query");
                values.add(String.valueOf(u.get(t[0])));
            }
            String v = t[2].toLowerCase(Locale.ROOT);
            boolean prefix = v.endsWith("*");
            String want = prefix ? v.substring(0, v.length() - 1) : v;
            boolean hit = false;
            for (String value : values) {
                String have = String.valueOf(value).toLowerCase(Locale.ROOT);
                hit |= prefix ? have.startsWith(want) : have.equals(want);
            }
            if (!hit)
                return false;
        }
        return true;
    }

    /** Cloud Asset clauses: {field or "", op, value, value ...}. */
    static List<String[]> clauses(String query) {
        List<String[]> out = new ArrayList<>();
        if (query == null || query.isBlank())
            return out;
        for (String clause : query.trim().split("\\s+AND\\s+")) {
            int at = firstOf(clause, ':', '=');
            String field = "", op = ":", value = clause.trim();
            if (at > 0 && clause.substring(0, at).matches("[A-Za-z.]+")) {
                field = clause.substring(0, at).trim();
                op = clause.substring(at, at + 1);
                value = clause.substring(at + 1).trim();
            }
            List<String> parts = new ArrayList<>(List.of(field, op));
            if (value.startsWith("(") && value.endsWith(")"))
                for (String v : value.substring(1, value.length() - 1).split("\\s+OR\\s+"))
                    parts.add(unquote(v.trim()));
            else
                parts.add(unquote(value));
            out.add(parts.toArray(new String[0]));
        }
        return out;
    }

    static String unquote(String v) {
        return v.length() >= 2 && (v.startsWith("\"") && v.endsWith("\"") || v.startsWith("'") && v.endsWith("'"))
                ? v.substring(1, v.length() - 1) : v;
    }

    /** Whether a result matches every clause; fields gives the texts of a field ("" all of them). */
    static boolean matches(List<String[]> clauses, Function<String, List<String>> fields) {
        for (String[] c : clauses) {
            boolean hit = false;
            for (String have : fields.apply(c[0]))
                for (int i = 2; i < c.length; i++)
                    hit |= c[1].equals("=") ? have.equalsIgnoreCase(c[i])
                            : have.toLowerCase(Locale.ROOT).contains(c[i].toLowerCase(Locale.ROOT));
            if (!hit)
                return false;
        }
        return true;
    }
}
