// Part of the UnixHost stand-in (a Unix host over SSH): the account commands of each flavour,
// carried out on the host's in-memory passwd, group and shadow files (AIX: also its
// /etc/security stanza files, Solaris: /etc/user_attr; Linux: the pam_tally2 counts of
// /var/log/tallylog), with each command's own messages and exit statuses.
package targets.unix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Carries out the account commands of the imitated host. run chooses a handler by command name and
 * host flavour, and returns null for a command that flavour lacks. It refuses a non-root caller of
 * the flavour's admin commands with status 1; passwd, lsuser and lsgroup are not part of that
 * check. Otherwise each handler parses its arguments and rewrites the host's in-memory passwd,
 * group, shadow, user_attr and AIX stanza files through UnixHost's rows/writeRows and
 * stanza/writeStanza. Handlers report errors through Ctx.err, write output through Ctx.println and
 * return the command's exit status.
 */
final class UnixAccounts {

    private static final List<String> SOLARIS_ADMIN = Arrays.asList("useradd", "usermod", "userdel", "groupadd", "groupmod", "groupdel");
    private static final List<String> LINUX_ADMIN = Arrays.asList("useradd", "usermod", "userdel", "groupadd", "groupmod", "groupdel",
            "chage", "pam_tally2");
    private static final List<String> AIX_ADMIN = Arrays.asList("mkuser", "chuser", "userdel", "mkgroup", "chgroup", "rmgroup", "pwdadm");

    private UnixAccounts() {
    }

    /** Runs the command, or returns null when the host's flavour has no such command. */
    static Integer run(String name, Ctx c) {
        UnixHost h = c.host;
        if (name.equals("passwd"))
            return passwd(c);
        if (h.isAix() && (name.equals("lsuser") || name.equals("lsgroup")))
            return list(c, name.equals("lsuser"));
        if (!(h.isAix() ? AIX_ADMIN : h.isSolaris() ? SOLARIS_ADMIN : LINUX_ADMIN).contains(name))
            return null;
        if (!c.root()) {
            c.err(name + ": Permission denied.");
            return 1;
        }
        List<String> args = c.args.subList(1, c.args.size());
        switch (name) {
        case "useradd": return useradd(c, options(args, "cdgGsuefpAPRK"), false);
        case "usermod": return useradd(c, options(args, "cdgGsuefpAPRK"), true);
        case "userdel": return userdel(c, options(args, ""));
        case "groupadd": return groupadd(c, options(args, "gn"), false);
        case "groupmod": return groupadd(c, options(args, "gn"), true);
        case "groupdel": return groupdel(c, args.isEmpty() ? "" : args.get(args.size() - 1));
        case "chage": return chage(c, options(args, "dMmWIE"));
        case "pam_tally2": return tally(c);
        case "mkuser": return mkuser(c, false);
        case "chuser": return mkuser(c, true);
        case "mkgroup": return mkgroup(c, false);
        case "chgroup": return mkgroup(c, true);
        case "rmgroup": return groupdel(c, args.isEmpty() ? "" : args.get(args.size() - 1));
        default: return pwdadm(c, args);
        }
    }

    /** Options ("-x value" for the letters in withValue, "-x" else) and the operands after them. */
    private static Map<String, List<String>> options(List<String> args, String withValue) {
        Map<String, List<String>> opts = new LinkedHashMap<>();
        List<String> operands = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.startsWith("--")) {
                String v = a.contains("=") ? a.substring(a.indexOf('=') + 1) : null;
                opts.computeIfAbsent(a.contains("=") ? a.substring(0, a.indexOf('=')) : a, k -> new ArrayList<>()).add(v);
            } else if (a.startsWith("-") && a.length() > 1) {
                for (int k = 1; k < a.length(); k++) {
                    String o = String.valueOf(a.charAt(k));
                    if (withValue.contains(o)) {
                        String v = k + 1 < a.length() ? a.substring(k + 1) : (i + 1 < args.size() ? args.get(++i) : "");
                        opts.computeIfAbsent(o, x -> new ArrayList<>()).add(v);
                        break;
                    }
                    opts.computeIfAbsent(o, x -> new ArrayList<>()).add(null);
                }
            } else {
                operands.add(a);
            }
        }
        opts.put("", operands);
        return opts;
    }

    private static String opt(Map<String, List<String>> opts, String o) {
        List<String> v = opts.get(o);
        return v == null ? null : v.get(v.size() - 1);
    }

    private static String operand(Map<String, List<String>> opts) {
        List<String> ops = opts.get("");
        return ops.isEmpty() ? "" : ops.get(ops.size() - 1);
    }

    private static int nextId(UnixHost h, String path, int field, int from) {
        int id = from;
        for (String[] r : h.rows(path))
            if (r.length > field && r[field].matches("\\d+") && Integer.parseInt(r[field]) >= id && Integer.parseInt(r[field]) < 60000)
                id = Integer.parseInt(r[field]) + 1;
        return id;
    }

    private static boolean idInUse(UnixHost h, String path, String id) {
        for (String[] r : h.rows(path))
            if (r.length > 2 && r[2].equals(id))
                return true;
        return false;
    }

    /** Days since 1970 of YYYY-MM-DD or MM/DD/YYYY; "" stays "". */
    private static String days(String date) {
        if (date == null || date.isEmpty() || date.matches("-?\\d+"))
            return date == null ? "" : date;
        SimpleDateFormat f = new SimpleDateFormat(date.contains("/") ? "MM/dd/yyyy" : "yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return String.valueOf(f.parse(date).getTime() / 86400000L);
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date '" + date + "'");
        }
    }

    // ---- Linux and Solaris: useradd / usermod / userdel / groupadd / groupmod / groupdel ----

    private static int useradd(Ctx c, Map<String, List<String>> o, boolean modify) {
        UnixHost h = c.host;
        String cmd = modify ? "usermod" : "useradd";
        String name = operand(o);
        List<String[]> passwd = h.rows("/etc/passwd");
        String[] u = h.user(name);
        // An empty login gives status 6 and a "does not exist" message here, whereas the real
        // useradd and usermod print their usage and exit 2 when no login is given.
        if (name.isEmpty() || (modify && u == null)) {
            c.err(cmd + ": user '" + name + "' does not exist");
            return 6;
        }
        if (!modify && u != null) {
            c.err(cmd + ": user '" + name + "' already exists");
            return 9;
        }
        String uid = opt(o, "u");
        if (uid != null && (u == null || !uid.equals(u[2])) && idInUse(h, "/etc/passwd", uid) && !o.containsKey("o")) {
            c.err(cmd + ": UID " + uid + " is not unique");
            return 4;
        }
        List<String> names = new ArrayList<>();
        if (opt(o, "G") != null)
            for (String g : opt(o, "G").split(","))
                if (!g.isEmpty())
                    names.add(g);
        String gid = null;
        if (opt(o, "g") != null) {
            String[] g = h.group(opt(o, "g")) != null ? h.group(opt(o, "g")) : h.groupById(opt(o, "g"));
            if (g == null) {
                c.err(cmd + ": group '" + opt(o, "g") + "' does not exist");
                return 6;
            }
            gid = g[2];
        }
        for (String g : names)
            if (h.group(g) == null) {
                c.err(cmd + ": group '" + g + "' does not exist");
                return 6;
            }
        String expire = days(opt(o, "e"));
        if (!modify) {
            uid = uid != null ? uid : String.valueOf(nextId(h, "/etc/passwd", 2, h.isSolaris() ? 100 : 1000));
            if (gid == null && h.isSolaris())
                gid = h.group("staff") != null ? h.group("staff")[2] : "1";
            if (gid == null) {
                gid = idInUse(h, "/etc/group", uid) ? String.valueOf(nextId(h, "/etc/group", 2, 1000)) : uid;
                List<String[]> groups = h.rows("/etc/group");
                groups.add(new String[] { name, "x", gid, "" });
                h.writeRows("/etc/group", groups);
            }
            // The -m option is parsed as a flag but never used, so no home directory is ever
            // created, unlike the real useradd -m, which creates it and copies the skeleton files
            // into it.
            String home = opt(o, "d") != null ? opt(o, "d") : (h.isSolaris() ? "/export/home/" : "/home/") + name;
            String shell = opt(o, "s") != null ? opt(o, "s") : (h.isSolaris() ? "/bin/sh" : "/bin/bash");
            u = new String[] { name, "x", uid, gid, opt(o, "c") == null ? "" : opt(o, "c"), home, shell };
            passwd.add(u);
            List<String[]> shadow = h.rows("/etc/shadow");
            shadow.add(h.isSolaris() ? new String[] { name, "*LK*", "", "", "", "", "", "", "" }
                    : new String[] { name, "!", String.valueOf(UnixHost.today()), "0", "99999", "7", "", "", "" });
            h.writeRows("/etc/shadow", shadow);
        } else {
            for (String[] r : passwd)
                if (r[0].equals(name))
                    u = r;
            if (uid != null)
                u[2] = uid;
            if (gid != null)
                u[3] = gid;
            if (opt(o, "c") != null)
                u[4] = opt(o, "c");
            if (opt(o, "d") != null)
                u[5] = opt(o, "d");
            if (opt(o, "s") != null)
                u[6] = opt(o, "s");
        }
        h.writeRows("/etc/passwd", passwd);
        if (opt(o, "G") != null) {
            List<String[]> groups = h.rows("/etc/group");
            for (String[] g : groups) {
                List<String> members = UnixHost.members(g);
                boolean listed = names.contains(g[0]);
                if (listed && !members.contains(name))
                    members.add(name);
                else if (!listed && !o.containsKey("a"))
                    members.remove(name);
                if (g.length > 3)
                    g[3] = String.join(",", members);
            }
            h.writeRows("/etc/group", groups);
        }
        List<String[]> shadow = h.rows("/etc/shadow");
        for (String[] s : shadow)
            if (s[0].equals(name)) {
                if (o.containsKey("e"))
                    s[7] = expire;
                if (opt(o, "f") != null)
                    s[6] = opt(o, "f");
                if (o.containsKey("L") && !s[1].startsWith("!"))
                    s[1] = "!" + s[1];
                if (o.containsKey("U") && s[1].startsWith("!"))
                    s[1] = s[1].substring(1);
            }
        h.writeRows("/etc/shadow", shadow);
        if (h.isSolaris() && (o.containsKey("A") || o.containsKey("P") || o.containsKey("R") || o.containsKey("K"))) {
            Map<String, String> attr = userAttr(h, name);
            attr.putIfAbsent("type", "normal");
            if (opt(o, "A") != null)
                attr.put("auths", opt(o, "A"));
            if (opt(o, "P") != null)
                attr.put("profiles", opt(o, "P"));
            if (opt(o, "R") != null)
                attr.put("roles", opt(o, "R"));
            for (String kv : o.getOrDefault("K", new ArrayList<>()))
                if (kv != null && kv.contains("="))
                    attr.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            writeUserAttr(h, name, attr);
        }
        return 0;
    }

    private static int userdel(Ctx c, Map<String, List<String>> o) {
        UnixHost h = c.host;
        String name = operand(o);
        String[] u = h.user(name);
        if (u == null) {
            c.err(h.isAix() ? "3004-687 User \"" + name + "\" does not exist." : "userdel: user '" + name + "' does not exist");
            return h.isAix() ? 2 : 6;
        }
        List<String[]> passwd = h.rows("/etc/passwd");
        passwd.removeIf(r -> r[0].equals(name));
        h.writeRows("/etc/passwd", passwd);
        List<String[]> shadow = h.rows("/etc/shadow");
        shadow.removeIf(r -> r[0].equals(name));
        h.writeRows("/etc/shadow", shadow);
        List<String[]> groups = h.rows("/etc/group");
        for (String[] g : groups) {
            List<String> members = UnixHost.members(g);
            if (members.remove(name))
                g[3] = String.join(",", members);
        }
        // Linux: the user's private group goes with it
        if (!h.isAix() && !h.isSolaris())
            groups.removeIf(g -> g[0].equals(name) && g[2].equals(u[3]) && UnixHost.members(g).isEmpty());
        h.writeRows("/etc/group", groups);
        if (h.isSolaris())
            writeUserAttr(h, name, null);
        if (h.isAix())
            for (String f : new String[] { "/etc/security/user", "/etc/security/passwd", "/etc/security/lastlog" })
                h.writeStanza(f, name, null);
        if (o.containsKey("r"))
            h.files.keySet().removeIf(p -> p.startsWith(u[5] + "/"));
        return 0;
    }

    private static int groupadd(Ctx c, Map<String, List<String>> o, boolean modify) {
        UnixHost h = c.host;
        String cmd = modify ? "groupmod" : "groupadd";
        String name = operand(o);
        String[] g = h.group(name);
        if (modify && g == null) {
            c.err(cmd + ": group '" + name + "' does not exist");
            return 6;
        }
        if (!modify && g != null) {
            c.err(cmd + ": group '" + name + "' already exists");
            return 9;
        }
        String gid = opt(o, "g");
        if (gid != null && (g == null || !gid.equals(g[2])) && idInUse(h, "/etc/group", gid) && !o.containsKey("o")) {
            c.err(cmd + ": GID '" + gid + "' already exists");
            return 4;
        }
        String newName = opt(o, "n");
        if (newName != null && h.group(newName) != null) {
            c.err(cmd + ": group '" + newName + "' already exists");
            return 9;
        }
        List<String[]> groups = h.rows("/etc/group");
        if (!modify) {
            gid = gid != null ? gid : String.valueOf(nextId(h, "/etc/group", 2, h.isSolaris() ? 100 : 1000));
            groups.add(new String[] { name, h.isSolaris() ? "" : "x", gid, "" });
        } else {
            String oldGid = g[2];
            for (String[] r : groups)
                if (r[0].equals(name)) {
                    if (gid != null)
                        r[2] = gid;
                    if (newName != null)
                        r[0] = newName;
                }
            if (gid != null) {
                List<String[]> passwd = h.rows("/etc/passwd");
                for (String[] u : passwd)
                    if (u[3].equals(oldGid))
                        u[3] = gid;
                h.writeRows("/etc/passwd", passwd);
            }
        }
        h.writeRows("/etc/group", groups);
        return 0;
    }

    private static int groupdel(Ctx c, String name) {
        UnixHost h = c.host;
        String[] g = h.group(name);
        if (g == null) {
            c.err(h.isAix() ? "3004-687 Group \"" + name + "\" does not exist." : "groupdel: group '" + name + "' does not exist");
            return h.isAix() ? 2 : 6;
        }
        for (String[] u : h.rows("/etc/passwd"))
            if (u.length > 3 && u[3].equals(g[2])) {
                c.err(h.isAix() ? "3004-702 Group \"" + name + "\" is the primary group of user \"" + u[0] + "\"."
                        : "groupdel: cannot remove the primary group of user '" + u[0] + "'");
                return 8;
            }
        List<String[]> groups = h.rows("/etc/group");
        groups.removeIf(r -> r[0].equals(name));
        h.writeRows("/etc/group", groups);
        if (h.isAix())
            h.writeStanza("/etc/security/group", name, null);
        return 0;
    }

    // ---- passwords: passwd on each flavour, Linux chage and pam_tally2 ----

    private static int passwd(Ctx c) {
        UnixHost h = c.host;
        Map<String, List<String>> o = options(c.args.subList(1, c.args.size()), "xnwi");
        String target = operand(o).isEmpty() ? c.user : operand(o);
        boolean aging = o.keySet().stream().anyMatch(k -> !k.isEmpty());
        if (!target.equals(c.user) && !c.root() || aging && !c.root()) {
            c.err(h.isAix() ? "3004-664 You are not authorized to change \"" + target + "\" password."
                    : h.isSolaris() ? "Permission denied" : "passwd: You may not view or modify password information for " + target + ".");
            return 1;
        }
        if (h.user(target) == null) {
            c.err(h.isAix() ? "3004-687 User \"" + target + "\" does not exist."
                    : h.isSolaris() ? "passwd: User unknown: " + target : "passwd: user '" + target + "' does not exist");
            return 1;
        }
        if (aging && !h.isAix())
            return passwdAging(c, o, target);
        boolean self = target.equals(c.user) && !c.root();
        if (c.stdin == null)
            c.shell.print(h.isAix() ? "Changing password for \"" + target + "\"\n"
                    : h.isSolaris() ? (self ? "passwd: Changing password for " + target + "\n" : "") : self ? "Changing password for " + target + ".\n" : "");
        if (self && !UnixHost.matches(h.passwordHash(target), c.secret(h.isAix() ? target + "'s Old password: "
                : h.isSolaris() ? "Enter existing login password: " : "Current password: "))) {
            c.err(h.isAix() ? "3004-604 Your entry does not match the old password."
                    : h.isSolaris() ? "passwd: Sorry, wrong passwd\nPermission denied" : "passwd: Authentication token manipulation error\npasswd: password unchanged");
            return h.isAix() || h.isSolaris() ? 1 : 10;
        }
        String first = c.secret(h.isAix() ? target + "'s New password: " : h.isSolaris() ? "New Password: " : "New password: ");
        String again = c.secret(h.isAix() ? "Enter the new password again:" : h.isSolaris() ? "Re-enter new Password: " : "Retype new password: ");
        if (!first.equals(again)) {
            c.err(h.isAix() ? "3004-603 Your new passwords do not match."
                    : h.isSolaris() ? "passwd: They don't match.\nPermission denied" : "Sorry, passwords do not match.\npasswd: Authentication token manipulation error\npasswd: password unchanged");
            return h.isAix() || h.isSolaris() ? 3 : 10;
        }
        if (h.isAix()) {
            Map<String, String> sec = h.stanza("/etc/security/passwd", target);
            sec.put("password", UnixHost.hash(first));
            sec.put("lastupdate", String.valueOf(System.currentTimeMillis() / 1000));
            sec.put("flags", self ? "" : "ADMCHG");
            h.writeStanza("/etc/security/passwd", target, sec);
            return 0;
        }
        List<String[]> shadow = h.rows("/etc/shadow");
        for (String[] s : shadow)
            if (s[0].equals(target)) {
                s[1] = UnixHost.hash(first);
                s[2] = String.valueOf(UnixHost.today());
            }
        h.writeRows("/etc/shadow", shadow);
        c.println(h.isSolaris() ? "passwd: password successfully changed for " + target : "passwd: password updated successfully");
        return 0;
    }

    /** passwd -l / -u / -e / -f / -x / -n / -w / -i: locks and aging fields of the shadow entry. */
    private static int passwdAging(Ctx c, Map<String, List<String>> o, String target) {
        UnixHost h = c.host;
        String lock = h.isSolaris() ? "*LK*" : "!";
        List<String[]> shadow = h.rows("/etc/shadow");
        for (String[] s : shadow) {
            if (!s[0].equals(target))
                continue;
            if (o.containsKey("l") && !s[1].startsWith(lock))
                s[1] = lock + s[1];
            if (o.containsKey("u") && s[1].startsWith(lock)) {
                if (s[1].length() == lock.length()) {
                    c.err("passwd: unlocking the password would result in a passwordless account.");
                    return h.isSolaris() ? 6 : 254;
                }
                s[1] = s[1].substring(lock.length());
            }
            // Solaris: unlocking also clears the count of failed logins (the flag field)
            if (o.containsKey("u") && h.isSolaris() && s.length > 8)
                s[8] = "";
            if (o.containsKey("e") || o.containsKey("f"))
                s[2] = "0";
            String[][] fields = { { "n", "3" }, { "x", "4" }, { "w", "5" }, { "i", "6" } };
            for (String[] f : fields)
                if (opt(o, f[0]) != null)
                    s[Integer.parseInt(f[1])] = opt(o, f[0]);
        }
        h.writeRows("/etc/shadow", shadow);
        c.println(h.isSolaris() ? "passwd: password information changed for " + target : "passwd: password expiry information changed.");
        return 0;
    }

    private static int chage(Ctx c, Map<String, List<String>> o) {
        String name = operand(o);
        if (c.host.user(name) == null) {
            c.err("chage: user '" + name + "' does not exist in /etc/passwd");
            return 1;
        }
        // Only -d is applied. The -M, -m, -W, -I and -E options are parsed with their values and
        // then ignored, whereas the real chage writes them to the maximum, minimum, warning,
        // inactive and expiry fields of the shadow entry.
        List<String[]> shadow = c.host.rows("/etc/shadow");
        for (String[] s : shadow)
            if (s[0].equals(name) && opt(o, "d") != null)
                s[2] = days(opt(o, "d"));
        c.host.writeRows("/etc/shadow", shadow);
        return 0;
    }

    /** pam_tally2 [--user|-u name] [--reset|-r]: the failed logins counted in /var/log/tallylog. */
    private static int tally(Ctx c) {
        UnixHost h = c.host;
        List<String> args = c.args.subList(1, c.args.size());
        String user = null;
        boolean reset = false;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("-u") || a.equals("--user"))
                user = i + 1 < args.size() ? args.get(++i) : null;
            else if (a.startsWith("--user="))
                user = a.substring(7);
            reset |= a.equals("-r") || a.equals("--reset");
        }
        if (user != null && h.user(user) == null) {
            c.err("pam_tally2: Authentication failure");
            return 1;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String line : UnixTools.lines(h.files.getOrDefault("/var/log/tallylog", "")))
            if (line.trim().contains(" "))
                counts.put(line.trim().split("\\s+")[0], Integer.parseInt(line.trim().split("\\s+")[1]));
        // The rows printed below carry only the login and the count, so the Latest failure and
        // From columns of this header stay empty, whereas the real pam_tally2 fills them from its
        // binary tallylog. Here the log is text lines holding a name and a count.
        c.println("Login           Failures Latest failure     From");
        for (String[] u : h.rows("/etc/passwd")) {
            int n = counts.getOrDefault(u[0], 0);
            if (u[0].equals(user) || (user == null && n > 0))
                c.println(String.format("%-15s %5d", u[0], n));
        }
        if (reset) {
            if (user == null)
                counts.clear();
            else
                counts.remove(user);
            StringBuilder sb = new StringBuilder();
            counts.forEach((k, v) -> sb.append(k).append(' ').append(v).append('\n'));
            h.files.put("/var/log/tallylog", sb.toString());
        }
        return 0;
    }

    // ---- Solaris /etc/user_attr: name::::key=value;key=value ----

    private static Map<String, String> userAttr(UnixHost h, String name) {
        Map<String, String> attr = new LinkedHashMap<>();
        String[] r = h.row("/etc/user_attr", name);
        if (r != null && r.length > 4)
            for (String kv : r[4].split(";"))
                if (kv.contains("="))
                    attr.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        return attr;
    }

    private static void writeUserAttr(UnixHost h, String name, Map<String, String> attr) {
        List<String[]> rows = h.rows("/etc/user_attr");
        rows.removeIf(r -> r[0].equals(name));
        if (attr != null) {
            List<String> kvs = new ArrayList<>();
            attr.forEach((k, v) -> kvs.add(k + "=" + v));
            rows.add(new String[] { name, "", "", "", String.join(";", kvs) });
        }
        h.writeRows("/etc/user_attr", rows);
    }

    // ---- AIX: lsuser, lsgroup, mkuser/chuser, mkgroup/chgroup, pwdadm ----

    private static final List<String> AIX_SECURITY = Arrays.asList("login", "rlogin", "admin", "account_locked", "loginretries");

    /** The user's attributes as lsuser shows them. */
    private static Map<String, String> aixUser(UnixHost h, String name) {
        String[] u = h.user(name);
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", u[2]);
        String[] pg = h.groupById(u[3]);
        a.put("pgrp", pg == null ? u[3] : pg[0]);
        a.put("groups", String.join(",", h.groupsOf(name)));
        a.put("home", u[5]);
        a.put("shell", u.length > 6 ? u[6] : "");
        if (!u[4].isEmpty())
            a.put("gecos", u[4]);
        Map<String, String> sec = h.securityUser(name);
        for (String k : AIX_SECURITY)
            a.put(k, sec.getOrDefault(k, k.equals("loginretries") ? "0" : k.endsWith("login") ? "true" : "false"));
        a.put("unsuccessful_login_count", h.stanza("/etc/security/lastlog", name).getOrDefault("unsuccessful_login_count", "0"));
        String last = h.stanza("/etc/security/passwd", name).get("lastupdate");
        if (last != null)
            a.put("lastupdate", last);
        return a;
    }

    private static Map<String, String> aixGroup(UnixHost h, String name) {
        String[] g = h.group(name);
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", g[2]);
        Map<String, String> sec = h.stanza("/etc/security/group", name);
        a.put("admin", sec.getOrDefault("admin", "false"));
        List<String> members = UnixHost.members(g);
        if (!members.isEmpty())
            a.put("users", String.join(",", members));
        if (sec.containsKey("adms"))
            a.put("adms", sec.get("adms"));
        a.put("registry", "files");
        return a;
    }

    private static int list(Ctx c, boolean users) {
        UnixHost h = c.host;
        List<String> attrs = null;
        String names = null;
        List<String> args = c.args.subList(1, c.args.size());
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("-R"))
                i++;
            else if (a.equals("-a"))
                attrs = new ArrayList<>();
            else if (attrs != null && i < args.size() - 1)
                attrs.add(a);
            else
                names = a;
        }
        List<String> which = new ArrayList<>();
        if ("ALL".equals(names)) {
            for (String[] r : h.rows(users ? "/etc/passwd" : "/etc/group"))
                if (!r[0].startsWith("+") && !r[0].startsWith("-") && !r[0].startsWith("#"))
                    which.add(r[0]);
        } else if (names != null) {
            which.addAll(Arrays.asList(names.split(",")));
        }
        for (String n : which) {
            if ((users ? h.user(n) : h.group(n)) == null) {
                c.err("3004-687 " + (users ? "User" : "Group") + " \"" + n + "\" does not exist.");
                return 2;
            }
            Map<String, String> all = users ? aixUser(h, n) : aixGroup(h, n);
            if (users)
                all.remove(attrs == null ? "lastupdate" : "");
            StringBuilder line = new StringBuilder(n);
            for (Map.Entry<String, String> e : all.entrySet())
                if (attrs == null || attrs.contains(e.getKey()))
                    line.append(' ').append(e.getKey()).append('=').append(e.getValue());
            c.println(line.toString());
        }
        return 0;
    }

    /** name=value operands (the value may hold spaces, as one shell word) and the name last. */
    private static Map<String, String> assignments(List<String> args) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String a : args)
            if (a.contains("="))
                values.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        return values;
    }

    private static int mkuser(Ctx c, boolean change) {
        UnixHost h = c.host;
        List<String> args = c.args.subList(1, c.args.size());
        String name = args.isEmpty() ? "" : args.get(args.size() - 1);
        Map<String, String> v = assignments(args.subList(0, Math.max(0, args.size() - 1)));
        String[] u = h.user(name);
        if (change && u == null) {
            c.err("3004-687 User \"" + name + "\" does not exist.");
            return 2;
        }
        if (!change && u != null) {
            c.err("3004-689 User \"" + name + "\" exists.");
            return 17;
        }
        List<String> groups = new ArrayList<>();
        if (v.containsKey("groups"))
            for (String g : v.get("groups").split(","))
                if (!g.isEmpty())
                    groups.add(g);
        String pgrp = v.getOrDefault("pgrp", change ? null : "staff");
        if (pgrp != null && !groups.contains(pgrp) && !change)
            groups.add(0, pgrp);
        for (String g : pgrp == null ? groups : concat(groups, pgrp))
            if (h.group(g) == null) {
                c.err("3004-686 Group \"" + g + "\" does not exist.");
                return 2;
            }
        List<String[]> passwd = h.rows("/etc/passwd");
        if (!change) {
            u = new String[] { name, "!", v.getOrDefault("id", String.valueOf(nextId(h, "/etc/passwd", 2, 200))),
                    h.group(pgrp)[2], v.getOrDefault("gecos", ""), v.getOrDefault("home", "/home/" + name),
                    v.getOrDefault("shell", "/usr/bin/ksh") };
            passwd.add(u);
            Map<String, String> sec = new LinkedHashMap<>();
            sec.put("password", "*");
            h.writeStanza("/etc/security/passwd", name, sec);
        } else {
            for (String[] r : passwd)
                if (r[0].equals(name)) {
                    String[] fields = { "id", "2", "gecos", "4", "home", "5", "shell", "6" };
                    for (int i = 0; i < fields.length; i += 2)
                        if (v.containsKey(fields[i]))
                            r[Integer.parseInt(fields[i + 1])] = v.get(fields[i]);
                    if (pgrp != null)
                        r[3] = h.group(pgrp)[2];
                }
        }
        h.writeRows("/etc/passwd", passwd);
        if (v.containsKey("groups") || !change) {
            List<String[]> rows = h.rows("/etc/group");
            for (String[] g : rows) {
                List<String> members = UnixHost.members(g);
                if (groups.contains(g[0]) && !members.contains(name))
                    members.add(name);
                else if (!groups.contains(g[0]))
                    members.remove(name);
                g[3] = String.join(",", members);
            }
            h.writeRows("/etc/group", rows);
        }
        Map<String, String> sec = h.stanza("/etc/security/user", name);
        boolean secChanged = false;
        for (String k : AIX_SECURITY)
            if (v.containsKey(k)) {
                sec.put(k, v.get(k));
                secChanged = true;
            }
        if (secChanged)
            h.writeStanza("/etc/security/user", name, sec);
        if (v.containsKey("unsuccessful_login_count")) {
            Map<String, String> last = h.stanza("/etc/security/lastlog", name);
            last.put("unsuccessful_login_count", v.get("unsuccessful_login_count"));
            h.writeStanza("/etc/security/lastlog", name, last);
        }
        return 0;
    }

    private static List<String> concat(List<String> list, String one) {
        List<String> all = new ArrayList<>(list);
        all.add(one);
        return all;
    }

    private static int mkgroup(Ctx c, boolean change) {
        UnixHost h = c.host;
        List<String> args = c.args.subList(1, c.args.size());
        String name = args.isEmpty() ? "" : args.get(args.size() - 1);
        Map<String, String> v = assignments(args.subList(0, Math.max(0, args.size() - 1)));
        String[] g = h.group(name);
        if (change && g == null) {
            c.err("3004-687 Group \"" + name + "\" does not exist.");
            return 2;
        }
        if (!change && g != null) {
            c.err("3004-689 Group \"" + name + "\" exists.");
            return 17;
        }
        if (v.containsKey("users"))
            for (String m : v.get("users").split(","))
                if (!m.isEmpty() && h.user(m) == null) {
                    c.err("3004-687 User \"" + m + "\" does not exist.");
                    return 2;
                }
        List<String[]> rows = h.rows("/etc/group");
        if (!change)
            rows.add(new String[] { name, "!", v.getOrDefault("id", String.valueOf(nextId(h, "/etc/group", 2, 300))), v.getOrDefault("users", "") });
        else
            for (String[] r : rows)
                if (r[0].equals(name)) {
                    if (v.containsKey("id")) {
                        List<String[]> passwd = h.rows("/etc/passwd");
                        for (String[] u : passwd)
                            if (u[3].equals(r[2]))
                                u[3] = v.get("id");
                        h.writeRows("/etc/passwd", passwd);
                        r[2] = v.get("id");
                    }
                    if (v.containsKey("users"))
                        r[3] = v.get("users");
                }
        h.writeRows("/etc/group", rows);
        Map<String, String> sec = h.stanza("/etc/security/group", name);
        for (String k : new String[] { "admin", "adms" })
            if (v.containsKey(k))
                sec.put(k, v.get(k));
        if (!sec.isEmpty())
            h.writeStanza("/etc/security/group", name, sec);
        return 0;
    }

    /** pwdadm -q name: lastupdate and flags; -c name: clears the flags; -f flags name: sets them. */
    private static int pwdadm(Ctx c, List<String> args) {
        UnixHost h = c.host;
        String name = args.isEmpty() ? "" : args.get(args.size() - 1);
        if (h.user(name) == null || args.size() < 2) {
            c.err("3004-687 User \"" + name + "\" does not exist.");
            return 2;
        }
        Map<String, String> sec = h.stanza("/etc/security/passwd", name);
        switch (args.get(0)) {
        case "-q":
            c.println(name + ": ");
            for (String k : new String[] { "lastupdate", "flags" })
                if (sec.containsKey(k))
                    c.println("\t" + k + " = " + sec.get(k));
            return 0;
        case "-c":
            sec.put("flags", "");
            break;
        case "-f":
            sec.put("flags", args.size() > 2 ? args.get(1) : "");
            break;
        default:
            c.err("Usage: pwdadm [-f flags | -q | -c] user");
            return 1;
        }
        h.writeStanza("/etc/security/passwd", name, sec);
        return 0;
    }
}
