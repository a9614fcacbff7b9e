// Stand-in for the host (the identity-governance server, not in this repo): reads an application
// definition, creates its connector by class name as the host does, runs one job and prints each
// object or result as one line of JSON. For open connectors it also plays the host's adapter.
package host;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.connector.AbstractConnector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import eldevan.ConnectorConfig;
import eldevan.HostServices;
import eldevan.Item;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

/**
 * Usage: {@code Runner <app.json> <command> [args]} with the commands
 * {@code test}, {@code iterate <objectType> [filter] [--option=value ...]} (a filter string such as
 * {@code department == "Sales"}, or {@code department EQ Sales} for an open connector), {@code get <objectType> <id>},
 * {@code provision <plan.json>}, {@code authenticate <user> <password>} and
 * {@code status <id>} (the status of a request it queued, e.g. a ticket).
 *
 * The definition is a JSON object: name, type, connector (class name), attributes (a map; a
 * JSON object with an "identity" becomes a ResourceObject) and schemas (objectType,
 * nativeObjectType, identityAttribute, displayAttribute, includePermissions, attributes: name, type,
 * multi, entitlement, schemaObjectType) and rules (a map: rule name to the path of its BeanShell source). A plan is
 * a JSON object: arguments and requests (objectType, op, nativeIdentity, arguments, attributes and
 * permissions: name or target, op, value or rights). A definition may name a state file ("state"):
 * what the connector saves on its application, or sets on it during an iterate (e.g. delta cookies),
 * is written there, and the next run reads it back over the definition's attributes, as the host keeps
 * its applications.
 */
public class Runner {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Runner <app.json> test|iterate|get|provision|authenticate|status [args]");
            System.exit(2);
        }
        Map<String, Object> app = readJson(args[0]);
        try {
            for (String line : run(app, args[1], java.util.Arrays.copyOfRange(args, 2, args.length)))
                System.out.println(line);
        } catch (Exception e) {
            System.out.println("error: " + e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
        // the job is done: threads a connector leaves running (its pools) don't hold the run open
        System.exit(0);
    }

    /** Runs one command against the connector of the definition; returns the lines to print. */
    public static List<String> run(Map<String, Object> app, String command, String... args) throws Exception {
        Class<?> cls = Class.forName((String) app.get("connector"));
        if (eldevan.Connector.class.isAssignableFrom(cls))
            return runOpen(cls, app, command, args);
        AbstractConnector conn = (AbstractConnector) cls.getConstructor(Application.class).newInstance(toApplication(app));
        conn.setConnectorServices(hostServices(app));
        ((HostServices) conn.getConnectorServices()).addApplication(conn.getApplication());
        BranoBexFactory.setCurrentContext(context(conn.getConnectorServices()));
        proxy(conn, app);
        List<String> out = new ArrayList<>();
        switch (command) {
        case "test":
            conn.testConfiguration();
            out.add("test: ok");
            break;
        case "iterate":
            // after the object type: the filter, and options as --name=value (true/false as Boolean)
            Map<String, Object> options = new LinkedHashMap<>();
            Filter filter = null;
            for (int i = 1; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (args[i].startsWith("--") && eq > 0) {
                    String v = args[i].substring(eq + 1);
                    options.put(args[i].substring(2, eq), "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
                } else if (filter == null)
                    filter = Filter.compile(args[i]);
            }
            CloseableIterator<ResourceObject> it = conn.iterateObjects(args[0], filter, options);
            try {
                while (it != null && it.hasNext())
                    out.add(toJson(it.next()));
            } finally {
                if (it != null)
                    it.close();
            }
            if (app.get("state") != null)
                saveState(app, conn.getApplication(), (String) app.get("state"));
            break;
        case "get":
            out.add(toJson(conn.getObject(args[0], args[1], new LinkedHashMap<>())));
            break;
        case "provision":
            ProvisioningPlan plan = toPlan(readJson(args[0]), (String) app.get("name"));
            ProvisioningResult result = conn.provision(plan);
            out.add(GSON.toJson(resultMap(result == null ? plan.getResult() : result)));
            for (AbstractRequest req : plan.getAllRequests()) {
                if (req.getResult() != null)
                    out.add(req.getNativeIdentity() + ": " + GSON.toJson(resultMap(req.getResult())));
                // the results a connector set on an attribute or permission request, beside its request's line
                for (AttributeRequest part : Util.safeIterable(req.getAttributeRequests()))
                    if (part.getResult() != null)
                        out.add(req.getNativeIdentity() + " " + part.getName() + ": " + GSON.toJson(resultMap(part.getResult())));
                for (PermissionRequest part : Util.safeIterable(req.getPermissionRequests()))
                    if (part.getResult() != null)
                        out.add(req.getNativeIdentity() + " " + part.getName() + ": " + GSON.toJson(resultMap(part.getResult())));
            }
            break;
        case "authenticate":
            out.add(toJson(conn.authenticate(args[0], args[1])));
            break;
        case "status":
            out.add(GSON.toJson(resultMap(conn.checkStatus(args[0]))));
            break;
        default:
            throw new IllegalArgumentException("unknown command: " + command);
        }
        return out;
    }

    /** The open connectors: configure, set the object type, then the job. */
    static List<String> runOpen(Class<?> cls, Map<String, Object> app, String command, String[] args) throws Exception {
        Constructor<?> ctor = cls.getConstructor();
        List<String> out = new ArrayList<>();
        if ("provision".equals(command)) {
            Map<String, Object> planMap = readJson(args[0]);
            eldevan.AbstractConnector conn = openConnector(ctor, app, null);
            if (cls.getMethod("provision", Plan.class).getDeclaringClass() != eldevan.AbstractConnector.class) {
                Plan plan = toOpenPlan(planMap);
                conn.setObjectType("account"); // a whole plan is provisioned with the account schema
                conn.provision(plan);
                out.add(GSON.toJson(resultMap(plan.getResult())));
                for (Request req : plan.getRequests()) {
                    if (req.getResult() != null)
                        out.add(req.getId() + ": " + GSON.toJson(resultMap(req.getResult())));
                    itemResults(out, req.getId(), req.getItems());
                }
            } else {
                for (Map<String, Object> req : list(planMap.get("requests"))) {
                    // as the host does, each request gets its own result: one that throws fails, the next runs
                    List<Item> items = new ArrayList<>();
                    Result result;
                    try {
                        result = adapt(conn, req, items);
                    } catch (Exception e) {
                        result = new Result();
                        result.fail(e.toString());
                    }
                    out.add(req.get("nativeIdentity") + ": " + GSON.toJson(resultMap(result)));
                    itemResults(out, (String) req.get("nativeIdentity"), items);
                }
            }
            conn.close();
            return out;
        }
        if ("status".equals(command)) {
            eldevan.AbstractConnector conn = openConnector(ctor, app, null);
            try {
                out.add(GSON.toJson(resultMap(conn.checkStatus(args[0]))));
            } finally {
                conn.close();
            }
            return out;
        }
        boolean typed = "iterate".equals(command) || "get".equals(command);
        eldevan.AbstractConnector conn = openConnector(ctor, app, typed ? args[0] : null);
        if ("authenticate".equals(command))
            conn.setObjectType("account"); // the host signs accounts in, with the account schema
        if ("test".equals(command))
            conn.setObjectType("account"); // and tests the connection with the account schema
        try {
            switch (command) {
            case "test":
                conn.testConnection();
                out.add("test: ok");
                break;
            case "iterate":
                // a filter of an open connector: "property OPERATOR value", e.g. "department EQ Sales";
                // options (--name=value) go into its configuration, where an open connector reads them
                String[] f = null;
                for (int i = 1; i < args.length; i++) {
                    int eq = args[i].indexOf('=');
                    if (args[i].startsWith("--") && eq > 0) {
                        String v = args[i].substring(eq + 1);
                        conn.getConfig().setAttribute(args[i].substring(2, eq), "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
                    } else if (f == null)
                        f = args[i].split("\\s+", 3);
                }
                // "AND property OPERATOR value": the condition inside an AND, as the host hands over a filter of one term
                boolean and = f != null && f[0].equals("AND");
                if (and)
                    f = (f[1] + (f.length > 2 ? " " + f[2] : "")).split("\\s+", 3);
                eldevan.Filter filter = f == null ? null
                        : new eldevan.Filter(f[0], eldevan.Filter.Operator.valueOf(f[1]), f.length > 2 ? f[2] : null);
                if (and)
                    filter = new eldevan.Filter(eldevan.Filter.Conjunct.AND).add(filter);
                Iterator<Map<String, Object>> it = conn.iterate(filter);
                while (it != null && it.hasNext())
                    out.add(GSON.toJson(it.next()));
                break;
            case "get":
                out.add(GSON.toJson(conn.read(args[1])));
                break;
            case "authenticate":
                out.add(GSON.toJson(conn.authenticate(args[0], args[1])));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + command);
            }
        } finally {
            conn.close();
        }
        return out;
    }

    static eldevan.AbstractConnector openConnector(Constructor<?> ctor, Map<String, Object> app, String objectType)
            throws Exception {
        eldevan.AbstractConnector conn = (eldevan.AbstractConnector) ctor.newInstance();
        List<eldevan.Schema> schemas = new ArrayList<>();
        for (Map<String, Object> s : list(app.get("schemas"))) {
            eldevan.Schema schema = new eldevan.Schema((String) s.get("objectType"));
            schema.setNativeObjectType((String) s.get("nativeObjectType"));
            schema.setIdentityAttribute((String) s.get("identityAttribute"));
            schema.setIncludePermissions(Boolean.TRUE.equals(s.get("includePermissions")));
            for (Map<String, Object> a : list(s.get("attributes"))) {
                String type = a.get("type") == null ? "STRING" : a.get("type").toString().toUpperCase();
                eldevan.Schema.Attribute att = new eldevan.Schema.Attribute((String) a.get("name"),
                        eldevan.Schema.Type.valueOf(type), Boolean.TRUE.equals(a.get("multi")));
                att.setEntitlement(Boolean.TRUE.equals(a.get("entitlement")));
                schema.addAttribute(att);
            }
            schemas.add(schema);
        }
        Map<String, Object> attrs = new LinkedHashMap<>(map(app.get("attributes")));
        // a SCIM application's schema property mappings, which the host keeps as its own objects
        if (attrs.get("schemaPropertyMappings") instanceof List)
            attrs.put("schemaPropertyMappings", scimMappings(list(attrs.get("schemaPropertyMappings"))));
        conn.configure(new ConnectorConfig((String) app.get("name"), attrs, schemas), new StderrLog());
        if (objectType != null)
            conn.setObjectType(objectType);
        return conn;
    }

    /** Schema property mappings (urn, attributeMappingList) as the host's objects. */
    static List<branobex.service.scim.SchemaPropertyMapping> scimMappings(List<Map<String, Object>> maps) {
        List<branobex.service.scim.SchemaPropertyMapping> out = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            branobex.service.scim.SchemaPropertyMapping schema = new branobex.service.scim.SchemaPropertyMapping();
            schema.setUrn((String) m.get("urn"));
            schema.addAttributePropertyMappings(attributeMappings(list(m.get("attributeMappingList"))));
            out.add(schema);
        }
        return out;
    }

    /** Attribute mappings (name, property, getter, setter, childAttributeMappingList) as the host's objects. */
    static List<branobex.scim.mapping.AttributeMapping> attributeMappings(List<Map<String, Object>> maps) {
        List<branobex.scim.mapping.AttributeMapping> out = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            branobex.service.scim.AttributePropertyMapping a = new branobex.service.scim.AttributePropertyMapping();
            a.setName((String) m.get("name"));
            a.setProperty((String) m.get("property"));
            a.setGetter((String) m.get("getter"));
            a.setSetter((String) m.get("setter"));
            if (m.get("childAttributeMappingList") != null)
                a.setChildAttributeMappingList(attributeMappings(list(m.get("childAttributeMappingList"))));
            out.add(a);
        }
        return out;
    }

    /** The results a connector set on Items, beside their request's line: "<identity> <name>: {...}". */
    static void itemResults(List<String> out, String id, List<Item> items) {
        for (Item item : Util.safeIterable(items))
            if (item.getResult() != null)
                out.add(id + " " + item.getName() + ": " + GSON.toJson(resultMap(item.getResult())));
    }

    /** The host's adapter: one request of a plan becomes the connector's call with the Items it fills. */
    static Result adapt(eldevan.AbstractConnector conn, Map<String, Object> req, List<Item> items) {
        conn.setObjectType(req.get("objectType") == null ? "account" : (String) req.get("objectType"));
        String id = (String) req.get("nativeIdentity");
        String op = req.get("op") == null ? "Modify" : (String) req.get("op");
        Map<String, Object> options = map(req.get("arguments"));
        String password = null;
        for (Map<String, Object> a : list(req.get("attributes"))) {
            if ("password".equals(a.get("name")) && !"Create".equals(op))
                password = (String) a.get("value");
            else
                items.add(new Item((String) a.get("name"),
                        Item.Operation.valueOf(a.get("op") == null ? "Set" : (String) a.get("op")), a.get("value")));
        }
        for (Map<String, Object> p : list(req.get("permissions"))) {
            Item item = new Item((String) p.get("target"),
                    Item.Operation.valueOf(p.get("op") == null ? "Add" : (String) p.get("op")), p.get("rights"));
            item.setScope("*permissions*");
            items.add(item);
        }
        switch (op) {
        case "Create": return conn.create(id, items);
        case "Delete": return conn.delete(id, options);
        case "Enable": return conn.enable(id, options);
        case "Disable": return conn.disable(id, options);
        case "Unlock": return conn.unlock(id, options);
        default:
            Result result = items.isEmpty() ? null : conn.update(id, items);
            if (password != null)
                result = conn.setPassword(id, password, (String) options.get("currentPassword"), null, options);
            return result;
        }
    }

    static Plan toOpenPlan(Map<String, Object> planMap) {
        Plan plan = new Plan();
        plan.setArguments(new LinkedHashMap<>(map(planMap.get("arguments"))));
        for (Map<String, Object> r : list(planMap.get("requests"))) {
            String op = r.get("op") == null ? "Modify" : (String) r.get("op");
            boolean update = !"Create".equals(op) && !"Delete".equals(op);
            Request req = new Request(Request.Operation.valueOf(update ? "Update" : op), (String) r.get("nativeIdentity"));
            // enable, disable and unlock travel as system items of an update, e.g. "*disable*"
            if (update && !"Modify".equals(op))
                req.add(new Item("*" + op.toLowerCase() + "*", Boolean.TRUE));
            req.setResource((String) r.get("objectType"));
            req.setArguments(new LinkedHashMap<>(map(r.get("arguments"))));
            for (Map<String, Object> a : list(r.get("attributes"))) {
                String name = (String) a.get("name");
                Item item = new Item("password".equals(name) ? "*password*" : name,
                        Item.Operation.valueOf(a.get("op") == null ? "Set" : (String) a.get("op")), a.get("value"));
                item.setArguments(new LinkedHashMap<>(map(a.get("arguments"))));
                req.add(item);
            }
            plan.add(req);
        }
        return plan;
    }

    /** The host's services with the definition's rules: name to the path of its BeanShell source. */
    static HostServices hostServices(Map<String, Object> app) throws IOException {
        String state = (String) app.get("state");
        HostServices services = (state == null) ? new HostServices() : new HostServices() {
            @Override
            public void saveObject(Object obj) {
                if (obj instanceof Application)
                    saveState(app, (Application) obj, state);
            }
        };
        for (Map.Entry<String, Object> e : map(app.get("rules")).entrySet()) {
            Rule rule = new Rule();
            rule.setName(e.getKey());
            rule.setSource(new String(Files.readAllBytes(Paths.get((String) e.getValue())), StandardCharsets.UTF_8));
            services.addRule(rule);
        }
        return services;
    }

    /** The host's context for this thread: the connector finds and runs the definition's rules through it. */
    static BranoBexContext context(eldevan.ConnectorServices services) {
        return new BranoBexContext() {
            public <T> T getObject(Class<T> cls, String name) {
                return cls.cast(services.getObject(cls, name));
            }

            public Object runRule(Rule rule, Map<String, Object> arguments) throws GeneralException {
                try {
                    return services.runRule(rule, arguments);
                } catch (RuntimeException e) {
                    throw new GeneralException(e.getMessage(), e.getCause() == null ? e : e.getCause());
                }
            }
        };
    }

    /** Writes the application's attributes that differ from the definition's into the state file. */
    static void saveState(Map<String, Object> app, Application application, String state) {
        Map<String, Object> defined = map(app.get("attributes"));
        Map<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : application.getAttributes().entrySet()) {
            if (!GSON.toJson(e.getValue()).equals(GSON.toJson(defined.get(e.getKey()))))
                changed.put(e.getKey(), e.getValue());
        }
        try {
            if (Paths.get(state).getParent() != null)
                Files.createDirectories(Paths.get(state).getParent());
            Files.write(Paths.get(state), GSON.toJson(changed).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the state file " + state + ": " + e.getMessage(), e);
        }
    }

    /** The connector of the definition, created and given the host's services as run does. */
    public static AbstractConnector connector(Map<String, Object> app) throws Exception {
        AbstractConnector conn = (AbstractConnector) Class.forName((String) app.get("connector"))
                .getConstructor(Application.class).newInstance(toApplication(app));
        conn.setConnectorServices(hostServices(app));
        ((HostServices) conn.getConnectorServices()).addApplication(conn.getApplication());
        proxy(conn, app);
        return conn;
    }

    /**
     * A proxied application (its definition has a "proxy", the definition of the application that proxies it):
     * the connector works for the proxy's application, with the proxied one as its target application.
     */
    static void proxy(AbstractConnector conn, Map<String, Object> app) {
        if (app.get("proxy") == null)
            return;
        Application target = toApplication(app);
        Application proxy = toApplication(map(app.get("proxy")));
        target.setProxy(proxy);
        conn.setApplication(proxy);
        conn.setTargetApplication(target);
        if (conn.getConnectorServices() instanceof HostServices) {
            ((HostServices) conn.getConnectorServices()).addApplication(target);
            ((HostServices) conn.getConnectorServices()).addApplication(proxy);
        }
    }

    static Application toApplication(Map<String, Object> app) {
        Application application = new Application();
        application.setName((String) app.get("name"));
        application.setType((String) app.get("type"));
        application.setConnector((String) app.get("connector"));
        Attributes<String, Object> attrs = new Attributes<>();
        // a map is copied, as a list is: what the connector changes in it is the application's, not the definition's
        for (Map.Entry<String, Object> e : map(app.get("attributes")).entrySet())
            attrs.put(e.getKey(), resourceObjects(e.getValue() instanceof Map ? new LinkedHashMap<>(map(e.getValue())) : e.getValue()));
        String state = (String) app.get("state");
        if (state != null && Files.exists(Paths.get(state))) {
            try {
                attrs.putAll(readJson(state));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the state file " + state + ": " + e.getMessage(), e);
            }
        }
        application.setAttributes(attrs);
        for (Map<String, Object> s : list(app.get("schemas"))) {
            Schema schema = new Schema((String) s.get("objectType"), (String) s.get("nativeObjectType"));
            schema.setIdentityAttribute((String) s.get("identityAttribute"));
            schema.setDisplayAttribute((String) s.get("displayAttribute"));
            schema.setIncludePermissions(Boolean.TRUE.equals(s.get("includePermissions")));
            for (Map<String, Object> a : list(s.get("attributes"))) {
                AttributeDefinition def = new AttributeDefinition((String) a.get("name"),
                        a.get("type") == null ? "string" : (String) a.get("type"));
                def.setMultiValued(Boolean.TRUE.equals(a.get("multi")));
                def.setEntitlement(Boolean.TRUE.equals(a.get("entitlement")));
                def.setSchemaObjectType((String) a.get("schemaObjectType"));
                schema.addAttributeDefinition(def);
            }
            if (s.get("config") != null)
                schema.setConfig(new Attributes<>(map(s.get("config"))));
            application.addSchema(schema);
        }
        return application;
    }

    /** The plan's requests name their application, as the host's do: the one run unless a request names another. */
    static ProvisioningPlan toPlan(Map<String, Object> planMap, String application) {
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.setArguments(new Attributes<>(map(planMap.get("arguments"))));
        for (Map<String, Object> r : list(planMap.get("requests"))) {
            String type = r.get("objectType") == null ? "account" : (String) r.get("objectType");
            String op = r.get("op") == null ? "Modify" : (String) r.get("op");
            AbstractRequest req;
            if ("account".equals(type))
                req = new AccountRequest(AccountRequest.Operation.valueOf(op), null, (String) r.get("nativeIdentity"));
            else {
                req = new ObjectRequest();
                req.setNativeIdentity((String) r.get("nativeIdentity"));
                req.setOp(ObjectOperation.valueOf(op));
            }
            req.setType(type);
            req.setApplication(r.get("application") != null ? (String) r.get("application") : application);
            req.setArguments(new Attributes<>(map(r.get("arguments"))));
            for (Map<String, Object> a : list(r.get("attributes")))
                req.add(new AttributeRequest((String) a.get("name"),
                        ProvisioningPlan.Operation.valueOf(a.get("op") == null ? "Set" : (String) a.get("op")),
                        resourceObjects(a.get("value"))));
            for (Map<String, Object> p : list(r.get("permissions")))
                req.add(new PermissionRequest((String) p.get("target"),
                        ProvisioningPlan.Operation.valueOf(p.get("op") == null ? "Add" : (String) p.get("op")),
                        (String) p.get("rights")));
            plan.add(req);
        }
        return plan;
    }

    /** A JSON object with an "identity" stands for a ResourceObject, as in the host's definitions. */
    @SuppressWarnings("unchecked")
    static Object resourceObjects(Object value) {
        if (value instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) value)
                l.add(resourceObjects(o));
            return l;
        }
        if (value instanceof Map && ((Map<String, Object>) value).containsKey("identity")) {
            Map<String, Object> m = (Map<String, Object>) value;
            ResourceObject obj = new ResourceObject((String) m.get("identity"), (String) m.get("displayName"),
                    (String) m.get("objectType"));
            obj.setAttributes(new Attributes<>(map(m.get("attributes"))));
            return obj;
        }
        return value;
    }

    static String toJson(ResourceObject obj) {
        if (obj == null)
            return "null";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("objectType", obj.getObjectType());
        m.put("identity", obj.getIdentity());
        m.put("displayName", obj.getDisplayName());
        m.put("attributes", obj.getAttributes());
        if (obj.getUuid() != null)
            m.put("uuid", obj.getUuid());
        if (obj.isDelete())
            m.put("delete", true);
        return GSON.toJson(m);
    }

    static Map<String, Object> resultMap(ProvisioningResult result) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (result != null) {
            m.put("status", result.getStatus());
            m.put("errors", result.getErrors());
            m.put("warnings", result.getWarnings());
            if (result.getRequestID() != null)
                m.put("requestID", result.getRequestID());
            if (result.getObject() != null)
                m.put("object", result.getObject().getAttributes());
        }
        return m;
    }

    static Map<String, Object> resultMap(Result result) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (result != null) {
            m.put("status", result.getStatus());
            m.put("messages", result.getMessages());
            if (result.getToken() != null)
                m.put("token", result.getToken());
            if (result.getObject() != null)
                m.put("object", result.getObject());
        }
        return m;
    }

    public static Map<String, Object> readJson(String path) throws Exception {
        try (Reader r = new FileReader(path)) {
            return map(toJava(JsonParser.parseReader(r)));
        }
    }

    /** JSON to plain Java values: maps, lists, strings, booleans, whole numbers as Integer or Long. */
    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                m.put(en.getKey(), toJava(en.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray())
                l.add(toJava(x));
            return l;
        }
        if (e.getAsJsonPrimitive().isBoolean())
            return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            if (d == Math.rint(d))
                return (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) ? (Object) (int) d : (Object) (long) d;
            return d;
        }
        return e.getAsString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    /** The host's log for open connectors: warnings and errors to stderr, debug when asked. */
    static class StderrLog implements eldevan.Log {
        static final boolean DEBUG = Boolean.getBoolean("runner.debug");
        public boolean isDebugEnabled() { return DEBUG; }
        public boolean isInfoEnabled() { return DEBUG; }
        public boolean isTraceEnabled() { return false; }
        public boolean isWarnEnabled() { return true; }
        public boolean isErrorEnabled() { return true; }
        public void trace(Object m) { }
        public void trace(Object m, Throwable t) { }
        public void debug(Object m) { if (DEBUG) System.err.println("DEBUG " + m); }
        public void debug(Object m, Throwable t) { debug(m); }
        public void info(Object m) { if (DEBUG) System.err.println("INFO " + m); }
        public void info(Object m, Throwable t) { info(m); }
        public void warn(Object m) { System.err.println("WARN " + m); }
        public void warn(Object m, Throwable t) { warn(m); }
        public void error(Object m) { System.err.println("ERROR " + m); }
        public void error(Object m, Throwable t) { error(m); }
        public boolean isFatalEnabled() { return true; }
        public void fatal(Object m) { error(m); }
        public void fatal(Object m, Throwable t) { error(m); }
    }
}
