// Stand-in for a SCIM 2.0 service provider (RFC 7643 and 7644; the target of SCIM2Connector, not
// reachable here): the routes of the REST stand-in under /scim/v2, over Users and Groups kept in its
// in-memory Store, seeded from stubs/data/scim2 (users, groups, schemas, resource types, the
// provider's configuration and the bearer tokens it accepts).
package targets.rest.scim2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;
import targets.rest.scim.ScimFilter;

/**
 * Each call must carry "Authorization: Bearer" with a token of tokens.json. Served:
 * /ServiceProviderConfig, /ResourceTypes[/name], /Schemas[/id], and /Users and /Groups: GET (one, or a
 * list filtered by "filter" and paged by startIndex and count), POST, PUT, PATCH (PatchOp add, replace
 * and remove, with or without a path, paths with a value filter such as members[value eq "x"]) and
 * DELETE. A user's "groups" are the groups that list it among their members.
 */
@SuppressWarnings("unchecked")
public class Scim2Routes implements RestStandIn.Routes {

    public static final String BASE = "/scim/v2";
    static final String CORE = "urn:ietf:params:scim:schemas:core:2.0:";
    static final String ERROR = "urn:ietf:params:scim:api:messages:2.0:Error";
    static final String LIST = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
    static final String PATCH_OP = "urn:ietf:params:scim:api:messages:2.0:PatchOp";
    static final int MAX_RESULTS = 100;

    /** A SCIM error reply: status, scimType, detail. */
    static class ScimError extends RuntimeException {
        final int status;
        final String scimType;

        ScimError(int status, String scimType, String detail) {
            super(detail);
            this.status = status;
            this.scimType = scimType;
        }
    }

    private RestStandIn server;
    private Store store;
    private List<Map<String, Object>> schemas;
    private List<Map<String, Object>> resourceTypes;
    private Map<String, Object> config;
    private List<Map<String, Object>> tokens;

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.store = server.store();
        Path dir = Store.dataDir().resolve("scim2");
        store.load("scim2_Users", dir.resolve("users.json"), "id");
        store.load("scim2_Groups", dir.resolve("groups.json"), "id");
        schemas = (List<Map<String, Object>>) Json.parse(Files.readString(dir.resolve("schemas.json")));
        resourceTypes = (List<Map<String, Object>>) Json.parse(Files.readString(dir.resolve("resourceTypes.json")));
        config = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("serviceProviderConfig.json")));
        tokens = (List<Map<String, Object>>) Json.parse(Files.readString(dir.resolve("tokens.json")));
        server.route("*", BASE + "/", this::serve);
    }

    Reply serve(Call call) {
        try {
            String bearer = call.bearer();
            if (tokens.stream().noneMatch(t -> t.get("token").equals(bearer)))
                throw new ScimError(401, null, "Authorization failure: the bearer token is missing or not valid");
            List<String> parts = call.segments(BASE + "/");
            String endpoint = parts.isEmpty() ? "" : parts.get(0);
            String id = parts.size() > 1 ? parts.get(1) : null;
            if (!call.method.equals("GET") && !endpoint.equals("Users") && !endpoint.equals("Groups"))
                throw new ScimError(405, null, call.method + " is not supported on /" + endpoint);
            switch (endpoint) {
            case "ServiceProviderConfig":
                return json(200, config);
            case "ResourceTypes":
                return id == null ? list(resourceTypes, call) : json(200, find(resourceTypes, "name", id));
            case "Schemas":
                return id == null ? list(schemas, call) : json(200, find(schemas, "id", id));
            case "Users":
            case "Groups":
                return resources(call, endpoint, id);
            default:
                throw new ScimError(404, null, "No such endpoint: " + call.path);
            }
        } catch (ScimError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("schemas", List.of(ERROR));
            body.put("status", String.valueOf(e.status));
            if (e.scimType != null)
                body.put("scimType", e.scimType);
            body.put("detail", e.getMessage());
            return json(e.status, body);
        }
    }

    static Reply json(int status, Object body) {
        Reply reply = Reply.json(status, body);
        reply.contentType = "application/scim+json;charset=UTF-8";
        return reply;
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items)
            if (value.equals(item.get(key)))
                return item;
        throw new ScimError(404, null, "Resource " + value + " not found");
    }

    /** A list response: the matching items from startIndex (1 on) on, count of them at most. */
    static Reply list(List<Map<String, Object>> matched, Call call) {
        int start = Math.max(1, number(call.query.get("startIndex"), 1));
        int count = Math.max(0, number(call.query.get("count"), MAX_RESULTS));
        List<Map<String, Object>> page = matched.subList(Math.min(start - 1, matched.size()),
                Math.min(start - 1 + Math.min(count, MAX_RESULTS), matched.size()));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("schemas", List.of(LIST));
        body.put("totalResults", matched.size());
        body.put("startIndex", start);
        body.put("itemsPerPage", page.size());
        body.put("Resources", page);
        return json(200, body);
    }

    static int number(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ScimError(400, "invalidValue", "Not a number: " + text);
        }
    }

    Reply resources(Call call, String endpoint, String id) {
        String table = "scim2_" + endpoint;
        // a deep copy: a change that fails halfway leaves the stored record as it was
        Map<String, Object> record = id == null || store.get(table, id) == null ? null
                : (Map<String, Object>) Json.parse(Json.write(store.get(table, id)));
        if (id != null && record == null)
            throw new ScimError(404, null, "Resource " + id + " not found");
        if (id == null && !call.method.equals("GET") && !call.method.equals("POST"))
            throw new ScimError(405, null, call.method + " needs a resource id");
        switch (call.method) {
        case "GET":
            if (id != null)
                return json(200, render(endpoint, record));
            // Only the filter, startIndex and count query parameters are read, so attributes and
            // excludedAttributes are ignored and every resource comes back with all of its
            // returned attributes; a SCIM 2.0 provider uses those two parameters to narrow or
            // widen the set of attributes in each resource it returns.
            Predicate<Map<String, Object>> filter = call.query.get("filter") == null ? r -> true
                    : new Filter(call.query.get("filter")).parse();
            List<Map<String, Object>> matched = new ArrayList<>();
            for (Map<String, Object> r : store.list(table))
                if (filter.test(render(endpoint, r)))
                    matched.add(render(endpoint, r));
            return list(matched, call);
        case "POST":
            if (id != null)
                throw new ScimError(405, null, "POST goes to /" + endpoint);
            return json(201, render(endpoint, save(endpoint, null, writable(endpoint, body(call)))));
        case "PUT":
            // Attributes marked immutable are written like readWrite ones here, so a PUT may
            // change an immutable value that is already set; RFC 7644 has the provider answer 400
            // with scimType mutability when the given value differs from the one already set.
            Map<String, Object> replaced = writable(endpoint, body(call));
            replaced.put("meta", record.get("meta"));
            // what the provider never returns (a password) stays unless the call gives it anew
            for (Map<String, Object> a : (List<Map<String, Object>>) find(schemas, "id", (String) resourceType(endpoint).get("schema")).get("attributes"))
                if ("writeOnly".equals(a.get("mutability")) && !replaced.containsKey(a.get("name")) && record.containsKey(a.get("name")))
                    replaced.put((String) a.get("name"), record.get(a.get("name")));
            return json(200, render(endpoint, save(endpoint, id, replaced)));
        case "PATCH":
            return json(200, render(endpoint, save(endpoint, id, patch(endpoint, record, body(call)))));
        case "DELETE":
            store.remove(table, id);
            for (Map<String, Object> g : store.list("scim2_Groups")) {
                List<Map<String, Object>> members = new ArrayList<>((List<Map<String, Object>>) g.getOrDefault("members", List.of()));
                if (members.removeIf(m -> id.equals(m.get("value")))) {
                    g.put("members", members);
                    save("Groups", (String) g.get("id"), g);
                }
            }
            return Reply.empty(204);
        default:
            throw new ScimError(405, null, call.method + " is not supported");
        }
    }

    static Map<String, Object> body(Call call) {
        Object body = call.json();
        if (!(body instanceof Map))
            throw new ScimError(400, "invalidSyntax", "The request body must be a JSON object");
        return (Map<String, Object>) body;
    }

    // ---- schemas

    Map<String, Object> resourceType(String endpoint) {
        return find(resourceTypes, "endpoint", "/" + endpoint);
    }

    List<String> extensions(String endpoint) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : (List<Map<String, Object>>) resourceType(endpoint).getOrDefault("schemaExtensions", List.of()))
            out.add((String) e.get("schema"));
        return out;
    }

    /** The definition of an attribute of a schema (by name, in any case), or null. */
    Map<String, Object> attribute(String schemaId, String name) {
        for (Map<String, Object> s : schemas)
            if (s.get("id").equals(schemaId))
                for (Map<String, Object> a : (List<Map<String, Object>>) s.get("attributes"))
                    if (((String) a.get("name")).equalsIgnoreCase(name))
                        return a;
        return null;
    }

    /**
     * The body's attributes that a client may write (RFC 7643 section 7: read-only ones are ignored);
     * one that the resource type's schemas don't define is an error.
     */
    Map<String, Object> writable(String endpoint, Map<String, Object> body) {
        String core = (String) resourceType(endpoint).get("schema");
        List<Object> given = (List<Object>) body.get("schemas");
        if (given == null || !given.contains(core))
            throw new ScimError(400, "invalidSyntax", "\"schemas\" must name " + core);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String name = e.getKey();
            if (List.of("schemas", "id", "meta").contains(name))
                continue;
            if (extensions(endpoint).contains(name) && e.getValue() instanceof Map) {
                Map<String, Object> ext = new LinkedHashMap<>();
                for (Map.Entry<String, Object> x : ((Map<String, Object>) e.getValue()).entrySet())
                    if (!"readOnly".equals(defined(name, x.getKey()).get("mutability")))
                        ext.put(x.getKey(), x.getValue());
                out.put(name, ext);
            } else if (!"readOnly".equals(defined(core, name).get("mutability"))) {
                out.put(name, e.getValue());
            }
        }
        return out;
    }

    Map<String, Object> defined(String schemaId, String name) {
        Map<String, Object> a = attribute(schemaId, name);
        if (a == null)
            throw new ScimError(400, "invalidValue", "Unknown attribute: " + name);
        return a;
    }

    /** Checks and stores a record (id null: a new one) and returns it. */
    Map<String, Object> save(String endpoint, String id, Map<String, Object> record) {
        String table = "scim2_" + endpoint;
        String key = endpoint.equals("Users") ? "userName" : "displayName";
        Object name = record.get(key);
        if (name == null || name.toString().isBlank())
            throw new ScimError(400, "invalidValue", "Required attribute missing: " + key);
        for (Map<String, Object> other : store.list(table))
            if (!other.get("id").equals(id) && name.toString().equalsIgnoreCase(String.valueOf(other.get(key))))
                throw new ScimError(409, "uniqueness", key + " " + name + " is already in use");
        if (record.get("members") != null) {
            Map<String, Map<String, Object>> members = new LinkedHashMap<>();
            for (Object m : (List<Object>) record.get("members")) {
                Object value = (m instanceof Map) ? ((Map<String, Object>) m).get("value") : null;
                String type = store.get("scim2_Users", String.valueOf(value)) != null ? "User"
                        : store.get("scim2_Groups", String.valueOf(value)) != null ? "Group" : null;
                if (type == null)
                    throw new ScimError(400, "invalidValue", "No such member: " + value);
                members.put((String) value, new LinkedHashMap<>(Map.of("value", value, "type", type)));
            }
            record.put("members", new ArrayList<>(members.values()));
        }
        String now = now();
        Map<String, Object> meta = new LinkedHashMap<>(record.get("meta") == null ? Map.of() : (Map<String, Object>) record.get("meta"));
        meta.putIfAbsent("created", now);
        meta.put("lastModified", now);
        meta.put("resourceType", endpoint.equals("Users") ? "User" : "Group");
        record.put("meta", meta);
        List<String> schemaIds = new ArrayList<>(List.of((String) resourceType(endpoint).get("schema")));
        for (String ext : extensions(endpoint))
            if (record.get(ext) != null)
                schemaIds.add(ext);
        record.put("schemas", schemaIds);
        String newId = id != null ? id : Store.newId();
        record.put("id", newId);
        return store.put(table, newId, record);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The record as the provider returns it: no password, its location, a user's groups, members' names. */
    Map<String, Object> render(String endpoint, Map<String, Object> record) {
        Map<String, Object> out = new LinkedHashMap<>(record);
        out.remove("password");
        String id = (String) record.get("id");
        Map<String, Object> meta = new LinkedHashMap<>((Map<String, Object>) record.get("meta"));
        meta.put("location", server.url() + BASE + "/" + endpoint + "/" + id);
        out.put("meta", meta);
        if (endpoint.equals("Users")) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Map<String, Object> g : store.list("scim2_Groups"))
                for (Map<String, Object> m : (List<Map<String, Object>>) g.getOrDefault("members", List.of()))
                    if (id.equals(m.get("value")))
                        groups.add(new LinkedHashMap<>(Map.of("value", g.get("id"), "display", g.get("displayName"),
                                "type", "direct", "$ref", server.url() + BASE + "/Groups/" + g.get("id"))));
            if (!groups.isEmpty())
                out.put("groups", groups);
        } else if (record.get("members") != null) {
            List<Map<String, Object>> members = new ArrayList<>();
            for (Map<String, Object> m : (List<Map<String, Object>>) record.get("members")) {
                Map<String, Object> member = new LinkedHashMap<>(m);
                String kind = "User".equals(m.get("type")) ? "Users" : "Groups";
                Map<String, Object> target = store.get("scim2_" + kind, (String) m.get("value"));
                if (target != null)
                    member.put("display", target.get("displayName"));
                member.put("$ref", server.url() + BASE + "/" + kind + "/" + m.get("value"));
                members.add(member);
            }
            out.put("members", members);
        }
        return out;
    }

    // ---- PATCH (RFC 7644 section 3.5.2)

    Map<String, Object> patch(String endpoint, Map<String, Object> record, Map<String, Object> body) {
        if (!(body.get("schemas") instanceof List) || !((List<Object>) body.get("schemas")).contains(PATCH_OP))
            throw new ScimError(400, "invalidSyntax", "\"schemas\" must name " + PATCH_OP);
        List<Map<String, Object>> ops = (List<Map<String, Object>>) body.get("Operations");
        if (ops == null || ops.isEmpty())
            throw new ScimError(400, "invalidSyntax", "No Operations");
        for (Map<String, Object> op : ops)
            apply(endpoint, record, String.valueOf(op.get("op")).toLowerCase(), (String) op.get("path"), op.get("value"));
        return record;
    }

    void apply(String endpoint, Map<String, Object> record, String op, String path, Object value) {
        if (!List.of("add", "replace", "remove").contains(op))
            throw new ScimError(400, "invalidSyntax", "Unknown op: " + op);
        if (path == null) {
            if (op.equals("remove"))
                throw new ScimError(400, "noTarget", "remove needs a path");
            if (!(value instanceof Map))
                throw new ScimError(400, "invalidValue", "Without a path the value must be an object");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                apply(endpoint, record, op, e.getKey(), e.getValue());
            return;
        }
        String schemaId = (String) resourceType(endpoint).get("schema");
        Map<String, Object> container = record;
        String rest = path;
        for (String ext : extensions(endpoint)) {
            if (path.equals(ext) && value instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                    apply(endpoint, record, op, ext + ":" + e.getKey(), e.getValue());
                return;
            }
            if (path.startsWith(ext + ":")) {
                schemaId = ext;
                rest = path.substring(ext.length() + 1);
                container = (Map<String, Object>) record.computeIfAbsent(ext, k -> new LinkedHashMap<>());
            }
        }
        if (rest.startsWith(schemaId + ":"))
            rest = rest.substring(schemaId.length() + 1);
        String name = rest;
        String sub = null;
        Predicate<Map<String, Object>> filter = null;
        int bracket = rest.indexOf('[');
        if (bracket >= 0) {
            name = rest.substring(0, bracket);
            int close = rest.lastIndexOf(']');
            if (close < bracket)
                throw new ScimError(400, "invalidPath", "Unclosed filter in " + path);
            filter = new Filter(rest.substring(bracket + 1, close)).parse();
            if (rest.startsWith(".", close + 1))
                sub = rest.substring(close + 2);
        } else if (rest.indexOf('.') > 0) {
            name = rest.substring(0, rest.indexOf('.'));
            sub = rest.substring(rest.indexOf('.') + 1);
        }
        Map<String, Object> def = attribute(schemaId, name);
        if (def == null)
            throw new ScimError(400, "invalidPath", "No such attribute: " + path);
        // Only readOnly is refused in a PATCH; an immutable attribute that already has a value is
        // changed like any other here, where RFC 7644 has the provider answer 400 with scimType
        // mutability.
        if ("readOnly".equals(def.get("mutability")))
            throw new ScimError(400, "mutability", name + " is read-only");
        name = (String) def.get("name");
        boolean multi = Boolean.TRUE.equals(def.get("multiValued"));
        Object existing = container.get(name);
        if (filter != null) {
            List<Map<String, Object>> list = existing instanceof List ? (List<Map<String, Object>>) existing : new ArrayList<>();
            boolean matched = false;
            for (Map<String, Object> item : new ArrayList<>(list))
                if (filter.test(item)) {
                    matched = true;
                    if (op.equals("remove") && sub == null)
                        list.remove(item);
                    else if (op.equals("remove"))
                        item.remove(sub);
                    else if (sub != null)
                        item.put(sub, value);
                    else if (value instanceof Map)
                        item.putAll((Map<String, Object>) value);
                }
            if (!matched && !op.equals("remove"))
                throw new ScimError(400, "noTarget", "No value matches " + path);
            if (list.isEmpty())
                container.remove(name);
            return;
        }
        if (op.equals("remove")) {
            if (sub == null)
                container.remove(name);
            else if (existing instanceof Map)
                ((Map<String, Object>) existing).remove(sub);
            return;
        }
        if (sub != null) {
            Map<String, Object> complex = existing instanceof Map ? (Map<String, Object>) existing : new LinkedHashMap<>();
            complex.put(sub, value);
            container.put(name, complex);
        } else if (multi) {
            List<Object> values = value instanceof List ? (List<Object>) value : new ArrayList<>(List.of(value));
            if (op.equals("add") && existing instanceof List) {
                List<Object> merged = new ArrayList<>((List<Object>) existing);
                for (Object v : values)
                    if (merged.stream().noneMatch(m -> same(m, v)))
                        merged.add(v);
                values = merged;
            }
            container.put(name, values);
        } else if (value instanceof Map && existing instanceof Map) {
            ((Map<String, Object>) existing).putAll((Map<String, Object>) value);
        } else {
            container.put(name, value);
        }
    }

    /** Two values of a multi-valued attribute are the same when equal, or, for complex ones, by "value". */
    static boolean same(Object a, Object b) {
        if (a instanceof Map && b instanceof Map && ((Map<String, Object>) b).get("value") != null)
            return ((Map<String, Object>) b).get("value").equals(((Map<String, Object>) a).get("value"));
        return a.equals(b);
    }

    // ---- filters (RFC 7644 section 3.4.2.2)

    /**
     * ScimFilter's full grammar, with SCIM 2.0's literals ("null", numbers), paths (names in any case,
     * complex values as they are, an extension's attribute by its schema's URN) and comparisons.
     */
    static class Filter extends ScimFilter {
        Filter(String text) {
            super(text, true);
        }

        @Override
        protected RuntimeException error(String detail) {
            return new ScimError(400, "invalidFilter", detail);
        }

        @Override
        protected boolean present(Object value) {
            // Any value that values() yields counts for pr here, an empty string or an empty
            // object included, since values() has already dropped nulls; RFC 7644 makes pr match
            // only an attribute with a non-empty value.
            return true;
        }

        @Override
        protected Object literal(String literal) {
            return literal.startsWith("\"") ? literal.substring(1) : literal.equals("null") ? null
                    : literal.equals("true") || literal.equals("false") ? (Object) Boolean.valueOf(literal) : number(literal);
        }

        private Object number(String literal) {
            try {
                return Double.valueOf(literal);
            } catch (NumberFormatException e) {
                throw error("Not a value: " + literal);
            }
        }

        /** The values at an attribute path ("emails.value", with or without its schema's URN). */
        @Override
        protected List<Object> values(Map<String, Object> resource, String path) {
            List<Object> current = new ArrayList<>(List.of(resource));
            int colon = path.lastIndexOf(':');
            if (colon > 0) {
                String urn = path.substring(0, colon);
                path = path.substring(colon + 1);
                if (!urn.startsWith(CORE))
                    current = resource.get(urn) == null ? new ArrayList<>() : new ArrayList<>(List.of(resource.get(urn)));
            }
            for (String part : path.split("\\.")) {
                List<Object> next = new ArrayList<>();
                for (Object o : current)
                    if (o instanceof Map)
                        for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
                            if (e.getKey().equalsIgnoreCase(part) && e.getValue() instanceof List)
                                next.addAll((List<Object>) e.getValue());
                            else if (e.getKey().equalsIgnoreCase(part) && e.getValue() != null)
                                next.add(e.getValue());
                current = next;
            }
            return current;
        }

        /**
         * Text under eq, co, sw and ew always ignores case, and gt, ge, lt and le always compare
         * text with case, whatever the attribute's caseExact says; a SCIM 2.0 provider follows
         * caseExact. Booleans under gt, ge, lt and le are also compared as text here, for example
         * "true" gt false is true, while RFC 7644 answers 400 invalidFilter for these operators on
         * boolean attributes.
         */
        @Override
        protected boolean compare(String op, Object actual, Object value) {
            if (value == null)
                return false;
            String a = String.valueOf(actual);
            String b = String.valueOf(value);
            int order = (actual instanceof Number && value instanceof Number)
                    ? Double.compare(((Number) actual).doubleValue(), ((Number) value).doubleValue()) : a.compareTo(b);
            switch (op) {
            case "eq":
                return (actual instanceof Number && value instanceof Number) ? order == 0 : a.equalsIgnoreCase(b);
            case "co":
                return a.toLowerCase().contains(b.toLowerCase());
            case "sw":
                return a.toLowerCase().startsWith(b.toLowerCase());
            case "ew":
                return a.toLowerCase().endsWith(b.toLowerCase());
            case "gt":
                return order > 0;
            case "ge":
                return order >= 0;
            case "lt":
                return order < 0;
            default:
                return order <= 0;
            }
        }
    }
}
