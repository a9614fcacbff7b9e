// Stand-in for a Workday tenant (a SaaS, not reachable here): its workers (personal, job, organization and
// contact data, hire and termination dates), the transaction log of their business processes, its
// organizations, Workday accounts, user-based security groups, organization roles, reference IDs and the
// integration system users that may call its web services. Seeded from stubs/data/workday/tenant.json
// (property workday.data overrides the path; a date there may be written "today+N" / "today-N", so that
// future-dated hires and terminations stay in the future). Each change is saved to the state file
// target/workday/tenant.json (property workday.state), which the next start loads in place of the seed;
// reset() drops it. Its web services are answered by targets.rest.workday.WorkdayRoutes on the REST
// stand-in (127.0.0.1), which the connectors reach through the workday.com stubs (axis2) and by plain HTTP.
package targets.workday;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import targets.workday.Obj.Arr;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class WorkdayTenant {

    private static WorkdayTenant tenant;

    /** The whole tenant as read from the seed or the state file. */
    private final Obj data;

    private WorkdayTenant(Obj data) {
        this.data = data;
    }

    /** The tenant, loaded on first use. */
    public static synchronized WorkdayTenant get() {
        if (tenant == null)
            tenant = load();
        return tenant;
    }

    /** Drops every change and loads the seed again. */
    public static synchronized void reset() {
        try {
            Files.deleteIfExists(state());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        tenant = load();
    }

    private static Path state() {
        return Paths.get(System.getProperty("workday.state", "target/workday/tenant.json"));
    }

    private static WorkdayTenant load() {
        try {
            boolean saved = Files.exists(state());
            Path path = saved ? state() : Paths.get(System.getProperty("workday.data", "stubs/data/workday/tenant.json"));
            String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            if (!saved)
                text = resolveDates(text);
            return new WorkdayTenant(new Obj(text));
        } catch (Exception e) {
            throw new IllegalStateException("Workday stand-in: cannot read the tenant: " + e, e);
        }
    }

    /** "today+N" / "today-N" (optionally followed by a time, e.g. "today-3T10:00:00Z") as a date. */
    static String resolveDates(String text) {
        Matcher m = Pattern.compile("\"today([+-]\\d+)?(T[^\"]*)?\"").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            LocalDate d = LocalDate.now(ZoneOffset.UTC).plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
            m.appendReplacement(out, "\"" + d + (m.group(2) == null ? "" : m.group(2)) + "\"");
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Saves the tenant to its state file. */
    public synchronized void save() {
        try {
            Files.createDirectories(state().toAbsolutePath().getParent());
            Files.write(state(), data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Workday stand-in: cannot save the tenant: " + e, e);
        }
    }

    public String name() {
        return data.getString("tenant");
    }

    /** An integration system user may call the web services: user name "name@tenant" and its password. */
    public synchronized boolean signOn(String user, String password) {
        if (user == null || password == null)
            return false;
        for (Obj u : list("users"))
            if ((u.getString("user") + "@" + name()).equals(user) && u.getString("password").equals(password))
                return true;
        return false;
    }

    public static String newWid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Today in the tenant (UTC). */
    public static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    List<Obj> list(String key) {
        List<Obj> out = new ArrayList<>();
        Arr arr = data.optArr(key);
        for (int i = 0; arr != null && i < arr.length(); i++)
            out.add(arr.getObj(i));
        return out;
    }

    public synchronized List<Obj> workers() {
        return list("workers");
    }

    /** "Employee_ID" or "Contingent_Worker_ID" as the type of the worker's ID. */
    public static String idType(Obj worker) {
        return "Contingent_Worker".equals(worker.getString("type")) ? "Contingent_Worker_ID" : "Employee_ID";
    }

    /**
     * The worker with an ID of a type: Employee_ID, Contingent_Worker_ID (each only its own kind of worker),
     * WID, or the user name of its account (WorkdayUserName, System_User_ID); null when there is none.
     */
    public synchronized Obj worker(String type, String id) {
        for (Obj w : workers()) {
            Obj account = w.optObj("account");
            String user = account == null ? null : account.optString("userName", null);
            if ((type.equals(idType(w)) && w.getString("id").equals(id)) || ("WID".equals(type) && w.getString("wid").equals(id))
                    || (("WorkdayUserName".equals(type) || "System_User_ID".equals(type)) && id.equals(user)))
                return w;
        }
        return null;
    }

    public synchronized List<Obj> organizations() {
        return list("organizations");
    }

    public synchronized Obj organization(String id) {
        for (Obj o : organizations())
            if (o.getString("id").equals(id))
                return o;
        return null;
    }

    public synchronized List<Obj> securityGroups() {
        return list("securityGroups");
    }

    public synchronized Obj securityGroup(String id) {
        for (Obj g : securityGroups())
            if (g.getString("id").equals(id))
                return g;
        return null;
    }

    public synchronized boolean integrationSystem(String id) {
        Arr arr = data.optArr("integrationSystems");
        for (int i = 0; arr != null && i < arr.length(); i++)
            if (arr.getString(i).equals(id))
                return true;
        return false;
    }

    /** The reference IDs of a type (id, name), e.g. Phone_Device_Type_ID; null for a type the tenant lacks. */
    public synchronized List<Obj> references(String type) {
        Obj refs = data.getObj("references");
        if (!refs.has(type))
            return null;
        List<Obj> out = new ArrayList<>();
        Arr arr = refs.getArr(type);
        for (int i = 0; i < arr.length(); i++)
            out.add(arr.getObj(i));
        return out;
    }

    /** The transaction log entries of a worker, oldest first. */
    public synchronized List<Obj> transactions(Obj worker) {
        List<Obj> out = new ArrayList<>();
        for (Obj t : list("transactions"))
            if (t.getString("worker").equals(worker.getString("id")))
                out.add(t);
        return out;
    }

    /** Logs a business process on a worker, effective on a date, entered now. */
    public synchronized Obj log(Obj worker, String type, String description, LocalDate effective) {
        Obj t = new Obj();
        t.put("wid", newWid());
        t.put("worker", worker.getString("id"));
        t.put("type", type);
        t.put("description", description);
        t.put("effective", effective.toString());
        t.put("entered", Instant.now().toString());
        data.getArr("transactions").put(t);
        return t;
    }

    /** The date of an entry's effective moment ("2027-01-04" or a full moment). */
    public static LocalDate effectiveDate(Obj transaction) {
        String e = transaction.getString("effective");
        return LocalDate.parse(e.length() > 10 ? e.substring(0, 10) : e);
    }

    /** The moment an entry was entered. */
    public static Instant entered(Obj transaction) {
        String e = transaction.getString("entered");
        return e.length() <= 10 ? LocalDate.parse(e).atStartOfDay(ZoneOffset.UTC).toInstant() : Instant.parse(e);
    }

    // ---- a worker's state as of a date

    public static boolean hiredBy(Obj worker, LocalDate asOf) {
        return !LocalDate.parse(worker.getString("hireDate")).isAfter(asOf);
    }

    /** Terminated as of a date: the termination date (the last day employed) lies before it. */
    public static boolean terminatedBy(Obj worker, LocalDate asOf) {
        String t = worker.optString("terminationDate", "");
        return !t.isEmpty() && LocalDate.parse(t).isBefore(asOf);
    }

    public static boolean activeOn(Obj worker, LocalDate asOf) {
        return hiredBy(worker, asOf) && !terminatedBy(worker, asOf);
    }
}
