// Stand-in for an IBM i system (none can run here): its user and group profiles in memory, seeded
// from stubs/data/ibmi/profiles.json (system property ibmi.data overrides the path), and the CL
// commands that change them (CRTUSRPRF, CHGUSRPRF, DLTUSRPRF). Each change is saved to the state
// file target/ibmi/profiles.json (property ibmi.state), which the next run loads in place of the
// seed, so the system outlives one runner process; reset() drops it. The com.ibm.as400.access face in
// stubs/java signs on to it and reads it; it answers for the host names 127.0.0.1 and localhost only.
package targets.ibmi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IBMiSystem {

    /** One user profile: its CL parameters (keyword to value, quotes removed) and object dates. */
    public static class Profile {
        public final Map<String, String> params = new LinkedHashMap<>();
        public Date created = new Date();
        public Date changed = new Date();
        public Date lastUsed;
        public String createdBy = "QSECOFR";

        public String get(String keyword, String dflt) {
            String v = params.get(keyword);
            return v == null ? dflt : v;
        }

        public String name() {
            return params.get("USRPRF");
        }

        public List<String> list(String keyword) {
            String v = params.get(keyword);
            if (v == null || v.trim().isEmpty() || v.trim().equals("*NONE"))
                return new ArrayList<>();
            return new ArrayList<>(Arrays.asList(v.trim().split("\\s+")));
        }
    }

    private static IBMiSystem system;

    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private int nextId = 5000;

    /** The system, loaded from the seed on first use. */
    public static synchronized IBMiSystem get() {
        if (system == null)
            system = load();
        return system;
    }

    private static java.nio.file.Path state() {
        return Paths.get(System.getProperty("ibmi.state", "target/ibmi/profiles.json"));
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

    private static IBMiSystem load() {
        IBMiSystem s = new IBMiSystem();
        try {
            String path = Files.exists(state()) ? state().toString()
                    : System.getProperty("ibmi.data", "stubs/data/ibmi/profiles.json");
            JSONArray arr = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Profile p = new Profile();
                for (java.util.Iterator<?> it = o.keys(); it.hasNext();) {
                    String k = (String) it.next();
                    if (!k.startsWith("_"))
                        p.params.put(k, o.get(k).toString());
                }
                if (o.has("_created"))
                    p.created = new Date(o.getLong("_created"));
                if (o.has("_changed"))
                    p.changed = new Date(o.getLong("_changed"));
                if (o.has("_lastUsed"))
                    p.lastUsed = new Date(o.getLong("_lastUsed"));
                if (o.has("_createdBy"))
                    p.createdBy = o.getString("_createdBy");
                s.profiles.put(p.name(), p);
                s.nextId = Math.max(s.nextId, (int) number(p.get("UID", "0")) + 1);
                s.nextId = Math.max(s.nextId, (int) number(p.get("GID", "0")) + 1);
            }
        } catch (Exception e) {
            throw new IllegalStateException("IBM i stand-in: cannot read its profiles: " + e, e);
        }
        return s;
    }

    private static long number(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void save() {
        try {
            write();
        } catch (Exception e) {
            throw new IllegalStateException("IBM i stand-in: cannot save its profiles: " + e, e);
        }
    }

    private void write() throws Exception {
        JSONArray arr = new JSONArray();
        for (Profile p : profiles.values()) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : p.params.entrySet())
                o.put(e.getKey(), e.getValue());
            o.put("_created", p.created.getTime());
            o.put("_changed", p.changed.getTime());
            if (p.lastUsed != null)
                o.put("_lastUsed", p.lastUsed.getTime());
            o.put("_createdBy", p.createdBy);
            arr.put(o);
        }
        Files.createDirectories(state().toAbsolutePath().getParent());
        Files.write(state(), arr.toString(1).getBytes("UTF-8"));
    }

    public static boolean answers(String host) {
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
    }

    public synchronized Profile find(String name) {
        return name == null ? null : profiles.get(name.trim().toUpperCase());
    }

    public synchronized List<Profile> all() {
        return new ArrayList<>(profiles.values());
    }

    /** A group profile has a group id, or is named as a group by another profile. */
    public synchronized boolean isGroup(Profile p) {
        if (!"*NONE".equals(p.get("GID", "*NONE")))
            return true;
        for (Profile o : profiles.values())
            if (p.name().equals(o.get("GRPPRF", "*NONE")) || o.list("SUPGRPPRF").contains(p.name()))
                return true;
        return false;
    }

    /** The profiles that name the group as their group or one of their supplemental groups. */
    public synchronized List<String> members(String group) {
        List<String> out = new ArrayList<>();
        for (Profile o : profiles.values())
            if (group.equals(o.get("GRPPRF", "*NONE")) || o.list("SUPGRPPRF").contains(group))
                out.add(o.name());
        return out;
    }

    /** Sign-on check; null when it succeeds, else why it fails. */
    public synchronized String signOn(String user, String password) {
        Profile p = find(user);
        if (p == null)
            return "CPF2204 User profile " + user + " not found.";
        if ("*DISABLED".equals(p.get("STATUS", "*ENABLED")))
            return "CPF22E3 User profile " + p.name() + " is disabled.";
        String pw = p.get("PASSWORD", "*NONE");
        if ("*NONE".equals(pw) || !pw.equals(password))
            return "CPF22E2 Password not correct for user profile " + p.name() + ".";
        if ("*YES".equals(p.get("PWDEXP", "*NO")))
            return "CPF22E4 Password for user profile " + p.name() + " has expired.";
        p.lastUsed = new Date();
        return null;
    }

    /**
     * Any new password is accepted here, whatever its length or makeup, unlike IBM i, which checks
     * a new password against the rules in its password system values, such as QPWDMINLEN, before
     * it changes it.
     */
    public synchronized String changePassword(String user, String oldPassword, String newPassword) {
        String why = signOn(user, oldPassword);
        if (why != null && !why.startsWith("CPF22E4"))
            return why;
        Profile p = find(user);
        p.params.put("PASSWORD", newPassword);
        p.params.put("PWDEXP", "*NO");
        p.changed = new Date();
        save();
        return null;
    }

    /**
     * Runs one CL command on behalf of a signed-on user. Returns the messages it sends; the first
     * starts with CPF when the command failed.
     */
    public synchronized List<String> run(String signedOn, String command) {
        List<String> msgs = new ArrayList<>();
        String cmd;
        Map<String, String> params;
        try {
            int sp = command.trim().indexOf(' ');
            cmd = (sp < 0 ? command.trim() : command.trim().substring(0, sp)).toUpperCase();
            params = parse(sp < 0 ? "" : command.trim().substring(sp + 1));
        } catch (IllegalArgumentException e) {
            msgs.add("CPD0013 " + e.getMessage());
            return msgs;
        }
        Profile me = find(signedOn);
        if (me == null || !me.list("SPCAUT").contains("*SECADM")) {
            msgs.add("CPF2217 Not authorized to user profile " + params.get("USRPRF") + ".");
            return msgs;
        }
        String name = params.get("USRPRF");
        if (name == null && (cmd.equals("CRTUSRPRF") || cmd.equals("CHGUSRPRF") || cmd.equals("DLTUSRPRF"))) {
            msgs.add("CPD0071 Parameter USRPRF required.");
            return msgs;
        }
        Profile p = find(name);
        switch (cmd) {
        case "CRTUSRPRF":
            if (p != null) {
                msgs.add("CPF2214 User profile " + name.toUpperCase() + " already exists.");
                return msgs;
            }
            p = new Profile();
            p.params.put("USRPRF", name.toUpperCase());
            p.createdBy = me.name();
            if (!apply(p, params, msgs))
                return msgs;
            profiles.put(p.name(), p);
            save();
            msgs.add("CPC2205 User profile " + p.name() + " created.");
            return msgs;
        case "CHGUSRPRF":
            if (p == null) {
                msgs.add("CPF2204 User profile " + name.toUpperCase() + " not found.");
                return msgs;
            }
            Profile copy = new Profile();
            copy.params.putAll(p.params);
            if (!apply(copy, params, msgs))
                return msgs;
            p.params.clear();
            p.params.putAll(copy.params);
            p.changed = new Date();
            save();
            msgs.add("CPC2205 User profile " + p.name() + " changed.");
            return msgs;
        case "DLTUSRPRF":
            if (p == null) {
                msgs.add("CPF2204 User profile " + name.toUpperCase() + " not found.");
                return msgs;
            }
            if (!members(p.name()).isEmpty()) {
                msgs.add("CPF2254 User profile " + p.name() + " is a group profile with members; not deleted.");
                return msgs;
            }
            profiles.remove(p.name());
            save();
            msgs.add("CPC2191 User profile " + p.name() + " deleted.");
            return msgs;
        default:
            msgs.add("CPD0030 Command " + cmd + " in library *LIBL not found.");
            return msgs;
        }
    }

    /** Sets the parameters on the profile; group names must name existing profiles. */
    private boolean apply(Profile p, Map<String, String> params, List<String> msgs) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k.equals("USRPRF"))
                continue;
            if (k.equals("GRPPRF") || k.equals("SUPGRPPRF")) {
                for (String g : v.trim().split("\\s+")) {
                    if (g.isEmpty() || g.equals("*NONE"))
                        continue;
                    if (find(g) == null && !g.equals(p.name())) {
                        msgs.add("CPF2204 User profile " + g + " not found.");
                        return false;
                    }
                }
            }
            if (k.equals("UID") && v.equals("*GEN"))
                v = String.valueOf(nextId++);
            if (k.equals("GID") && v.equals("*GEN"))
                v = String.valueOf(nextId++);
            p.params.put(k, v);
        }
        if (!p.params.containsKey("UID"))
            p.params.put("UID", String.valueOf(nextId++));
        return true;
    }

    /** KEYWORD(value) pairs; a quoted value may hold spaces and parentheses ('' is one quote). */
    static Map<String, String> parse(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && text.charAt(i) == ' ')
                i++;
            if (i >= n)
                break;
            int open = text.indexOf('(', i);
            if (open < 0)
                throw new IllegalArgumentException("Value for parameter missing: " + text.substring(i));
            String key = text.substring(i, open).trim().toUpperCase();
            StringBuilder val = new StringBuilder();
            int depth = 1;
            boolean quoted = false;
            i = open + 1;
            while (i < n) {
                char c = text.charAt(i);
                if (c == '\'') {
                    if (quoted && i + 1 < n && text.charAt(i + 1) == '\'') {
                        val.append('\'');
                        i += 2;
                        continue;
                    }
                    quoted = !quoted;
                    i++;
                    continue;
                }
                if (!quoted && c == '(')
                    depth++;
                if (!quoted && c == ')' && --depth == 0)
                    break;
                val.append(c);
                i++;
            }
            if (depth != 0)
                throw new IllegalArgumentException("Unbalanced parentheses in parameter " + key);
            i++;
            out.put(key, val.toString());
        }
        return out;
    }
}
