// Stand-in for an SAP system (ABAP application server; none can run here). Its database is a set of
// named tables (USR02, AGR_USERS, PA0002…), rows of field name to value in ABAP's compact text form,
// seeded from every *.json file in stubs/data/sap (property sap.data overrides the directory): each
// file maps table names to rows, and "_system" gives the client and system id. Each change
// is saved to the state file target/sap/state.json (property sap.state), which the next run loads in
// place of the seed, so the system outlives one runner process; reset() drops it. The JCo face in
// stubs/java/com/sap/conn/jco logs on to it (client, user and password checked; a wrong password is
// refused with JCo's logon failure and counted against the user as SAP does; a dialog user's initial
// password is refused for RFC with RFC_NO_AUTHORITY) and runs its function
// modules, which its function groups register (interface and body). It answers
// for the hosts 127.0.0.1 and localhost only.
package targets.sap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.rfc.exceptions.RfcException;

public class SapSystem {

    /** Wrong passwords after which SAP locks a user (login/fails_to_user_lock). */
    public static final int FAILS_TO_USER_LOCK = 5;

    /** The fields of SAP's RETURN message structure BAPIRET2. */
    public static final List<FieldSpec> BAPIRET2 = Arrays.asList(FieldSpec.chr("TYPE", 1),
            FieldSpec.chr("ID", 20), FieldSpec.num("NUMBER", 3), FieldSpec.chr("MESSAGE", 220),
            FieldSpec.chr("LOG_NO", 20), FieldSpec.num("LOG_MSG_NO", 6), FieldSpec.chr("MESSAGE_V1", 50),
            FieldSpec.chr("MESSAGE_V2", 50), FieldSpec.chr("MESSAGE_V3", 50), FieldSpec.chr("MESSAGE_V4", 50),
            FieldSpec.chr("PARAMETER", 32), FieldSpec.integer("ROW"), FieldSpec.chr("FIELD", 30),
            FieldSpec.chr("SYSTEM", 10));

    /** Where function groups register their function modules. */
    public static final class Registry {
        public void add(FunctionSpec spec, FunctionModule body) {
            SPECS.put(spec.name, spec);
            BODIES.put(spec.name, body);
        }
    }

    private static final Map<String, FunctionSpec> SPECS = new TreeMap<>();
    private static final Map<String, FunctionModule> BODIES = new TreeMap<>();

    static {
        Registry r = new Registry();
        new DirectFunctions().register(r);
        new HrFunctions().register(r);
    }

    private static SapSystem system;

    private final Map<String, List<Map<String, String>>> tables = new TreeMap<>();
    private final Map<String, String> info = new LinkedHashMap<>();
    private boolean dirty;

    /** The state file's time when this process last read or wrote it (0: none). */
    private static long stateTime;

    /**
     * The system, loaded on first use from the state file if there is one, else from the seed, and
     * loaded again when another process (a runner, the REST stand-in serving GRC) has saved it since.
     */
    public static synchronized SapSystem get() {
        if (system == null || stateTime != stateTime())
            system = load();
        return system;
    }

    private static long stateTime() {
        File f = state().toFile();
        return f.exists() ? f.lastModified() : 0;
    }

    private static Path state() {
        return Paths.get(System.getProperty("sap.state", "target/sap/state.json"));
    }

    /** Drops every change and loads the seed again. */
    public static synchronized void reset() {
        try {
            Files.deleteIfExists(state());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        system = load();
    }

    public static boolean answers(String host) {
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
    }

    private static SapSystem load() {
        SapSystem s = new SapSystem();
        s.info.put("client", "001");
        s.info.put("sysid", "NPL");
        try {
            if (Files.exists(state())) {
                s.read(new JSONObject(new String(Files.readAllBytes(state()), StandardCharsets.UTF_8)));
            } else {
                File[] files = new File(System.getProperty("sap.data", "stubs/data/sap"))
                        .listFiles((d, n) -> n.endsWith(".json"));
                if (files != null) {
                    Arrays.sort(files);
                    for (File f : files)
                        s.read(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("SAP stand-in: cannot read its data: " + e, e);
        }
        stateTime = stateTime();
        return s;
    }

    private void read(JSONObject o) throws Exception {
        for (String name : names(o)) {
            if (name.equals("_system")) {
                JSONObject sys = o.getJSONObject(name);
                for (String k : names(sys))
                    info.put(k, sys.get(k).toString());
                continue;
            }
            JSONArray rows = o.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                Map<String, String> row = new LinkedHashMap<>();
                for (String k : names(r))
                    row.put(k, r.isNull(k) ? "" : r.get(k).toString());
                // a seed gives a user's password in clear; the table keeps only its hash
                String clear = row.remove("_PASSWORD");
                if (clear != null)
                    row.put("PWDSALTEDHASH", hash(clear));
                table(name).add(row);
            }
        }
    }

    private static String[] names(JSONObject o) {
        String[] n = JSONObject.getNames(o);
        if (n == null)
            return new String[0];
        Arrays.sort(n);
        return n;
    }

    /** Saves the tables to the state file. */
    public synchronized void save() {
        try {
            JSONObject o = new JSONObject();
            o.put("_system", new JSONObject(info));
            for (Map.Entry<String, List<Map<String, String>>> t : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (Map<String, String> r : t.getValue())
                    rows.put(new JSONObject(r));
                o.put(t.getKey(), rows);
            }
            Files.createDirectories(state().toAbsolutePath().getParent());
            Files.write(state(), o.toString(1).getBytes(StandardCharsets.UTF_8));
            synchronized (SapSystem.class) {
                stateTime = stateTime();
            }
            dirty = false;
        } catch (Exception e) {
            throw new IllegalStateException("SAP stand-in: cannot save its data: " + e, e);
        }
    }

    public String client() {
        return info.get("client");
    }

    public String systemId() {
        return info.get("sysid");
    }

    // ---- the database ----

    /** The rows of a table (created empty if the system has none); change them, then call changed(). */
    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name.toUpperCase(), k -> new ArrayList<>());
    }

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name.toUpperCase());
    }

    public synchronized List<Map<String, String>> select(String table, Predicate<Map<String, String>> where) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : table(table))
            if (where.test(r))
                out.add(r);
        return out;
    }

    /** The first row whose field has the value, or null. */
    public synchronized Map<String, String> first(String table, String field, String value) {
        for (Map<String, String> r : table(table))
            if (value != null && value.equals(r.get(field)))
                return r;
        return null;
    }

    public synchronized void insert(String table, Map<String, String> row) {
        table(table).add(row);
        changed();
    }

    public synchronized int delete(String table, Predicate<Map<String, String>> where) {
        int n = 0;
        for (Iterator<Map<String, String>> it = table(table).iterator(); it.hasNext();)
            if (where.test(it.next())) {
                it.remove();
                n++;
            }
        if (n > 0)
            changed();
        return n;
    }

    /** Marks the database changed; it is saved when the running call ends. */
    public synchronized void changed() {
        dirty = true;
    }

    public static Map<String, String> row(String... fieldsAndValues) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2)
            r.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        return r;
    }

    public static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static String now() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }

    public static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("{SHA256}");
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- logon and calls ----

    synchronized SapSession logon(String client, String user, String password, String language) throws JCoException {
        if (!client.equals(client()))
            throw logonFailure("Client " + client + " is not available in this system");
        Map<String, String> usr02 = first("USR02", "BNAME", user.toUpperCase());
        if (usr02 == null || password == null || !hash(password).equals(usr02.get("PWDSALTEDHASH"))) {
            if (usr02 != null) {
                int fails = Integer.parseInt(usr02.getOrDefault("LOCNT", "0").trim().isEmpty() ? "0" : usr02.get("LOCNT").trim()) + 1;
                usr02.put("LOCNT", String.valueOf(fails));
                if (fails >= FAILS_TO_USER_LOCK)
                    usr02.put("UFLAG", String.valueOf(Integer.parseInt(flag(usr02)) | 128));
                save();
            }
            throw logonFailure("Name or password is incorrect (repeat logon)");
        }
        if (!"0".equals(flag(usr02)))
            throw logonFailure("User is locked. Please notify the person responsible");
        // a dialog user's initial or expired password has to be changed in a dialog logon first:
        // an RFC logon with it ends in ABAP message 00/341 RFC_NO_AUTHORITY
        if ("A".equals(usr02.get("USTYP")) && !"0".equals(usr02.getOrDefault("PWDSTATE", "0")))
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "JCO_ERROR_LOGON_FAILURE",
                    "RFC_NO_AUTHORITY: the password of user " + usr02.get("BNAME") + " must be changed",
                    rfcChain("RFC_NO_AUTHORITY", "341", new String[] { "RFC_NO_AUTHORITY", usr02.get("BNAME") }));
        String from = usr02.getOrDefault("GLTGV", "00000000"), to = usr02.getOrDefault("GLTGB", "00000000");
        if ((!from.isEmpty() && !from.equals("00000000") && today().compareTo(from) < 0)
                || (!to.isEmpty() && !to.equals("00000000") && today().compareTo(to) > 0))
            throw logonFailure("User account not in validity date");
        usr02.put("LOCNT", "0");
        usr02.put("TRDAT", today());
        usr02.put("LTIME", now());
        save();
        return new SapSession(client, user.toUpperCase(), language.isEmpty() ? "EN" : language.toUpperCase());
    }

    private static String flag(Map<String, String> usr02) {
        String f = usr02.getOrDefault("UFLAG", "0").trim();
        return f.isEmpty() ? "0" : f;
    }

    /** A refused logon, with the RFC layer's errors under it as JCo has them (no ABAP message). */
    private static JCoException logonFailure(String message) {
        return new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "JCO_ERROR_LOGON_FAILURE", message,
                rfcChain(message, null, null));
    }

    /** The RFC layer's exceptions under a JCoException: the innermost one holds the ABAP message. */
    private static Throwable rfcChain(String message, String number, String[] parameters) {
        RfcException detail = new RfcException(message, number, parameters, null);
        return new RfcException(message, null, null, new RfcException(message, null, null, detail));
    }

    FunctionSpec spec(String name) {
        return name == null ? null : SPECS.get(name.toUpperCase());
    }

    synchronized void execute(SapSession session, SapFunction function) throws JCoException {
        FunctionModule body = BODIES.get(function.getName());
        try {
            body.call(this, session, function);
        } catch (AbapException e) {
            throw e;
        } catch (JCoRuntimeException e) {
            // what the ABAP side can't take ends the call in a short dump
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "JCO_ERROR_SYSTEM_FAILURE",
                    "Runtime error in function module " + function.getName() + ": " + e.getMessage(), e);
        } finally {
            if (dirty)
                save();
        }
    }

    // ---- helpers for function modules ----

    /** A message of SAP's message classes: & and &1..&4 are replaced by the values. */
    public static String text(String text, String... values) {
        String t = text;
        for (int i = 0; i < values.length; i++)
            t = t.replace("&" + (i + 1), values[i] == null ? "" : values[i]);
        for (String v : values)
            t = t.replaceFirst("&", java.util.regex.Matcher.quoteReplacement(v == null ? "" : v));
        return t;
    }

    /**
     * Adds a BAPIRET2 message to the function's RETURN: a row of the RETURN table, or the RETURN
     * export structure where the module has one.
     */
    public static void message(JCoFunction f, String type, String id, String number, String text, String... values) {
        SapParameterList tables = (SapParameterList) f.getTableParameterList();
        if (tables != null && tables.has("RETURN")) {
            JCoTable t = tables.getTable("RETURN");
            t.appendRow();
            fillReturn(t, type, id, number, text, values);
        } else {
            fillReturn(f.getExportParameterList().getStructure("RETURN"), type, id, number, text, values);
        }
    }

    private static void fillReturn(com.sap.conn.jco.JCoRecord r, String type, String id, String number,
            String text, String... values) {
        r.setValue("TYPE", type);
        r.setValue("ID", id);
        r.setValue("NUMBER", number);
        r.setValue("MESSAGE", text(text, values));
        for (int i = 0; i < values.length && i < 4; i++)
            r.setValue("MESSAGE_V" + (i + 1), values[i]);
    }
}
