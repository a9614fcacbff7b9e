package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import branobex.tools.CloseableIterator;
import targets.rest.Json;

/**
 * Helpers the connector tests share: a definition from stubs/apps and its attributes, plan files for
 * the runner's provision job, and the JSON lines the runner prints.
 */
public final class Jobs {

    private Jobs() {
    }

    /** The attributes of a definition read with {@link Runner#readJson}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> attributes(Map<String, Object> app) {
        return (Map<String, Object>) app.get("attributes");
    }

    /** Reads a definition (a file under stubs/apps) and sets the attributes given as name, value... */
    public static Map<String, Object> definition(String file, Object... settings) throws Exception {
        return set(Runner.readJson(file), settings);
    }

    /** Sets the attributes given as name, value, name, value... and returns the definition. */
    public static Map<String, Object> set(Map<String, Object> app, Object... settings) {
        for (int i = 0; i < settings.length; i += 2)
            attributes(app).put((String) settings[i], settings[i + 1]);
        return app;
    }

    /** The config of the definition's schema at the given index. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> config(Map<String, Object> app, int schema) {
        return (Map<String, Object>) ((List<Map<String, Object>>) app.get("schemas")).get(schema).get("config");
    }

    /** Writes the plan into dir/plan.json and returns the file's path. */
    public static String planFile(Path dir, String plan) throws Exception {
        Path file = dir.resolve("plan.json");
        Files.writeString(file, plan);
        return file.toString();
    }

    /** Writes a plan of the given requests (JSON objects, comma-separated) and returns the file's path. */
    public static String requestsFile(Path dir, String requests) throws Exception {
        return planFile(dir, "{\"requests\": [" + requests + "]}");
    }

    /** A plan (JSON) of the requests at the given indexes of a plan file under stubs/plans. */
    @SuppressWarnings("unchecked")
    public static String someRequests(String planFile, int... indexes) throws Exception {
        List<Object> all = (List<Object>) Runner.readJson(planFile).get("requests");
        List<Object> some = new ArrayList<>();
        for (int i : indexes)
            some.add(all.get(i));
        return Json.write(Map.of("requests", some));
    }

    /** Runs the provision job on the plan, written into dir/plan.json. */
    public static List<String> provision(Map<String, Object> app, Path dir, String plan) throws Exception {
        return Runner.run(app, "provision", planFile(dir, plan));
    }

    /** A line of the runner as a map, read from its first '{' (the stand-ins' JSON reader). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String line) {
        return (Map<String, Object>) Json.parse(line.substring(line.indexOf('{')));
    }

    /** A line of the runner as a map, read with Gson (numbers come as doubles). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(String line) {
        return new Gson().fromJson(line, Map.class);
    }

    /** The attributes of a line of the runner, read with Gson. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> attributes(String line) {
        return (Map<String, Object>) json(line).get("attributes");
    }

    /** The iterate job's objects: their attributes (read with Gson) by identity, in the order they came. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> iterate(Map<String, Object> app, String type) throws Exception {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (String line : Runner.run(app, "iterate", type)) {
            Map<String, Object> o = json(line);
            out.put((String) o.get("identity"), (Map<String, Object>) o.get("attributes"));
        }
        return out;
    }

    /** The get job's object: its attributes, read with Gson. */
    public static Map<String, Object> get(Map<String, Object> app, String type, String identity) throws Exception {
        return attributes(Runner.run(app, "get", type, identity).get(0));
    }

    /** A line of the runner as a Gson object. */
    public static JsonObject object(String line) {
        return JsonParser.parseString(line).getAsJsonObject();
    }

    /** The attributes of a line of the runner as a Gson object. */
    public static JsonObject attributesObject(String line) {
        return object(line).getAsJsonObject("attributes");
    }

    /** The first line that holds the given text, or "". */
    public static String line(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).findFirst().orElse("");
    }

    /** The first line of the object with the given identity (its backslashes escaped as in JSON), or "". */
    public static String identityLine(List<String> lines, String identity) {
        return line(lines, "\"identity\":\"" + identity.replace("\\", "\\\\") + "\"");
    }

    /** The identities of the lines, in their order (read with Gson). */
    public static List<String> identityList(List<String> lines) {
        return lines.stream().map(l -> object(l).get("identity").getAsString()).toList();
    }

    /** The provision job's line of the request for the given identity, or "". */
    public static String result(List<String> lines, String identity) {
        return lines.stream().filter(l -> l.startsWith(identity + ": ")).findFirst().orElse("");
    }

    /** The messages of a provision job's line whose request failed (one that threw: "[<exception>: <message>]"), or "". */
    public static String failure(String line) {
        Map<String, Object> result = parse(line);
        return "Failed".equals(result.get("status")) ? String.valueOf(result.get("messages")) : "";
    }

    /** The identities of the lines, sorted. */
    public static Set<String> identities(List<String> lines) {
        Set<String> ids = new TreeSet<>();
        for (String l : lines) {
            Matcher m = Pattern.compile("\"identity\":\"([^\"]+)\"").matcher(l);
            if (m.find())
                ids.add(m.group(1));
        }
        return ids;
    }

    /** The values of the given attribute in the lines (parsed), each as a string, in their order. */
    public static Set<String> values(List<String> lines, String attribute) {
        Set<String> out = new LinkedHashSet<>();
        for (String l : lines)
            out.add(String.valueOf(parse(l).get(attribute)));
        return out;
    }

    /** The lines, parsed, by the value of the given attribute. */
    public static Map<String, Map<String, Object>> byId(List<String> lines, String id) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (String l : lines)
            out.put((String) parse(l).get(id), parse(l));
        return out;
    }

    /** The attributes of the lines (each a JSON object) by identity, in their order. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> attributesByIdentity(List<String> lines) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (String l : lines) {
            Map<String, Object> o = (Map<String, Object>) Json.parse(l);
            out.put((String) o.get("identity"), (Map<String, Object>) o.get("attributes"));
        }
        return out;
    }

    /** The message of an exception and of its cause. */
    public static String message(Throwable e) {
        return e.getMessage() + (e.getCause() == null ? "" : " / " + e.getCause().getMessage());
    }

    /** The rows a query gives, each as its columns joined by '|'. */
    public static List<String> rows(String url, String user, String password, String sql) throws Exception {
        return rows(DriverManager.getConnection(url, user, password), sql);
    }

    /** The rows a query on the connection gives, each as its columns joined by '|'; closes the connection. */
    public static List<String> rows(Connection c, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (c; Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** All that an iterator of the connector gives, closing it after. */
    public static <T> List<T> drain(CloseableIterator<T> it) {
        List<T> out = new ArrayList<>();
        try {
            while (it.hasNext())
                out.add(it.next());
        } finally {
            it.close();
        }
        return out;
    }
}
