// Stand-in for a mainframe (z/OS with TSO/E and RACF; none can run here): the RACF user profiles in
// memory, seeded from stubs/data/hostaccess/racf.json (system property hostaccess.data overrides
// the path), the sign-on check and the RACF commands that a TSO user types (LISTUSER). A sign-on
// records the user's last access; each change is saved to the state file
// target/hostaccess/racf.json (property hostaccess.state), which the next run loads in place of the
// seed, so the host outlives one runner process; reset() drops it. Its terminals are TsoSession
// screens, which the Host Access Class Library face in stubs/java (com.ibm.eNetwork.ECL) shows; it
// answers for the host names 127.0.0.1 and localhost only.
package targets.hostaccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class MainframeHost {

    private static MainframeHost host;

    /** The user profiles by user id, each as its seed's JSON object (field to text or list of texts). */
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();

    public static synchronized MainframeHost get() {
        if (host == null)
            host = load();
        return host;
    }

    private static Path state() {
        return Paths.get(System.getProperty("hostaccess.state", "target/hostaccess/racf.json"));
    }

    /** Drops every change and loads the seed again. */
    public static synchronized void reset() {
        try {
            Files.deleteIfExists(state());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        host = load();
    }

    private static MainframeHost load() {
        MainframeHost h = new MainframeHost();
        try {
            String path = Files.exists(state()) ? state().toString()
                    : System.getProperty("hostaccess.data", "stubs/data/hostaccess/racf.json");
            List<Map<String, Object>> arr = new GsonBuilder().create().fromJson(
                    new String(Files.readAllBytes(Paths.get(path)), "UTF-8"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> u : arr)
                h.users.put((String) u.get("USER"), u);
        } catch (Exception e) {
            throw new IllegalStateException("mainframe stand-in: cannot read its RACF users: " + e, e);
        }
        return h;
    }

    private void save() {
        try {
            Files.createDirectories(state().toAbsolutePath().getParent());
            Files.write(state(), new GsonBuilder().setPrettyPrinting().create().toJson(users.values()).getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("mainframe stand-in: cannot save its RACF users: " + e, e);
        }
    }

    public static boolean answers(String hostName) {
        return "127.0.0.1".equals(hostName) || "localhost".equalsIgnoreCase(hostName);
    }

    public synchronized boolean exists(String user) {
        return users.containsKey(user);
    }

    private static boolean revoked(Map<String, Object> u) {
        return list(u, "ATTRIBUTES").contains("REVOKED");
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Map<String, Object> u, String field) {
        Object v = u.get(field);
        return v == null ? new ArrayList<>() : (List<String>) v;
    }

    private static String text(Map<String, Object> u, String field, String dflt) {
        Object v = u.get(field);
        return v == null ? dflt : v.toString();
    }

    /**
     * RACF's check of a TSO sign-on: null and the ICH70001I line when it passes (the last access
     * is recorded), else the message that refuses it.
     */
    public synchronized String[] signOn(String user, String password) {
        Map<String, Object> u = users.get(user);
        if (u == null)
            return new String[] {"IKJ56420I USERID " + user + " NOT AUTHORIZED TO USE TSO"};
        if (revoked(u))
            return new String[] {"IKJ56425I LOGON REJECTED, USERID " + user + " REVOKED"};
        if (!text(u, "PASSWORD", "").equals(password))
            return new String[] {"IKJ56421I PASSWORD NOT AUTHORIZED FOR USERID " + user};
        String last = text(u, "LAST-ACCESS", "UNKNOWN");
        Date now = new Date();
        u.put("LAST-ACCESS", new SimpleDateFormat("yy.DDD/HH:mm:ss").format(now));
        save();
        String at = last.contains("/") ? " LAST ACCESS AT " + last.substring(last.indexOf('/') + 1) + " ON "
                + last.substring(0, last.indexOf('/')) : " LAST ACCESS UNKNOWN";
        return new String[] {null, "ICH70001I " + user + at};
    }

    /** Runs one TSO command for the signed-on user and returns its output lines. */
    public synchronized List<String> command(String user, String line) {
        String[] words = line.trim().split("[\\s(]+", 2);
        String verb = words[0];
        String operands = words.length > 1 ? words[1].replace(")", " ").trim() : "";
        List<String> out = new ArrayList<>();
        if (verb.equals("LISTUSER") || verb.equals("LU")) {
            List<String> ids = new ArrayList<>();
            if (operands.isEmpty())
                ids.add(user);
            else
                for (String id : operands.split("[\\s,]+"))
                    ids.add(id);
            for (String id : ids) {
                if (id.equals("*")) {
                    for (Map<String, Object> u : users.values())
                        listUser(u, out);
                } else if (users.containsKey(id))
                    listUser(users.get(id), out);
                else
                    out.add("ICH30001I UNABLE TO LOCATE USER ENTRY " + id);
            }
        } else
            out.add("IKJ56500I COMMAND " + verb + " NOT FOUND");
        return out;
    }

    /** The lines LISTUSER shows for one user. */
    private static void listUser(Map<String, Object> u, List<String> out) {
        String id = text(u, "USER", "");
        String owner = text(u, "OWNER", "SYS1");
        String created = text(u, "CREATED", "UNKNOWN");
        List<String> attrs = list(u, "ATTRIBUTES");
        out.add(String.format("USER=%s  NAME=%s  OWNER=%s  CREATED=%s", id, text(u, "NAME", "UNKNOWN"), owner, created));
        out.add(String.format(" DEFAULT-GROUP=%s PASSDATE=%s PASS-INTERVAL=%3s PHRASEDATE=N/A",
                text(u, "DEFAULT-GROUP", ""), text(u, "PASSDATE", "00.000"), text(u, "PASS-INTERVAL", "180")));
        out.add(" ATTRIBUTES=" + (attrs.isEmpty() ? "NONE" : String.join(" ", attrs)));
        out.add(" REVOKE DATE=NONE  RESUME DATE=NONE");
        out.add(" LAST-ACCESS=" + text(u, "LAST-ACCESS", "UNKNOWN"));
        out.add(" CLASS AUTHORIZATIONS=NONE");
        out.add(u.containsKey("INSTALLATION-DATA") ? " INSTALLATION-DATA=" + u.get("INSTALLATION-DATA") : " NO-INSTALLATION-DATA");
        out.add(" NO-MODEL-NAME");
        out.add(" LOGON ALLOWED   (DAYS)          (TIME)");
        out.add(" ---------------------------------------------");
        out.add(" ANYDAY                          ANYTIME");
        for (String group : list(u, "GROUPS")) {
            out.add(String.format("  GROUP=%-8s AUTH=USE      CONNECT-OWNER=%-8s CONNECT-DATE=%s", group, owner, created));
            out.add("    CONNECTS=    00  UACC=NONE     LAST-CONNECT=UNKNOWN");
            out.add("    CONNECT ATTRIBUTES=NONE");
            out.add("    REVOKE DATE=NONE   RESUME DATE=NONE");
        }
        out.add(" SECURITY-LEVEL=NONE SPECIFIED");
        out.add(" CATEGORY-AUTHORIZATION");
        out.add("  NONE SPECIFIED");
        out.add(" SECURITY-LABEL=" + text(u, "SECURITY-LABEL", "NONE SPECIFIED"));
        out.add("");
    }
}
