// Stand-in helper (part of the IQService stand-in, not in this repo): the Windows side that IQService
// reaches, held in memory and seeded from stubs/data/iqservice: local NT users and groups per machine
// (nt.json), SharePoint site collections with their users and site groups (sharepoint.json), and
// Exchange mailboxes and the file server's home directories of AD users (exchange.json).
package targets.iqservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import targets.rest.Json;

/** Plain records over maps; every change goes through the services, under the server's lock. */
@SuppressWarnings("unchecked")
public class Windows {

    /** Local NT machines by upper-case name. */
    final Map<String, Machine> machines = new LinkedHashMap<>();

    /** The SharePoint farm: its server name, farm administrators, site collections by URL. */
    String spServer;
    final Map<String, String> spAdmins = new LinkedHashMap<>();
    final Map<String, Site> sites = new LinkedHashMap<>();
    /** SharePoint change log: the token of the last change and each change since the start. */
    long changeToken = 1000;
    final List<Change> changes = new ArrayList<>();

    /** Exchange: hosts, administrators, databases, mailboxes by lower-case DN. */
    final List<String> exchangeHosts = new ArrayList<>();
    final Map<String, String> exchangeAdmins = new LinkedHashMap<>();
    final List<String> databases = new ArrayList<>();
    String acceptedDomain;
    final Map<String, Map<String, Object>> mailboxes = new LinkedHashMap<>();
    /** Home directory path (lower case) to its owner's DN, on the file server. */
    final Map<String, String> homeDirectories = new LinkedHashMap<>();

    /** One local NT machine: its SID, users and groups by lower-case name. */
    static class Machine {
        String name;
        String sid;
        int nextRid = 1000;
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    }

    /** One SharePoint site collection: users and groups by id. */
    static class Site {
        String url;
        String title;
        int nextId = 1;
        final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
        final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<>();
    }

    /** One change on a site: a user or group added, changed or deleted. */
    static class Change {
        long token;
        String site;
        String kind;
        int id;
        boolean deleted;
    }

    public static Windows load(String seedDir) throws IOException {
        Windows w = new Windows();
        Path dir = Paths.get(seedDir);
        Map<String, Object> nt = read(dir.resolve("nt.json"));
        for (Map<String, Object> m : (List<Map<String, Object>>) nt.get("machines")) {
            Machine machine = new Machine();
            machine.name = m.get("name").toString().toUpperCase();
            machine.sid = m.get("sid").toString();
            for (Map<String, Object> u : (List<Map<String, Object>>) m.get("users"))
                w.addLocal(machine, machine.users, u);
            for (Map<String, Object> g : (List<Map<String, Object>>) m.get("groups"))
                w.addLocal(machine, machine.groups, g);
            w.machines.put(machine.name, machine);
        }
        Map<String, Object> sp = read(dir.resolve("sharepoint.json"));
        w.spServer = (String) sp.get("server");
        w.spAdmins.putAll((Map<String, String>) sp.get("admins"));
        for (Map<String, Object> s : (List<Map<String, Object>>) sp.get("sites")) {
            Site site = new Site();
            site.url = s.get("url").toString();
            site.title = (String) s.get("title");
            Map<String, Integer> idByLogin = new LinkedHashMap<>();
            for (Map<String, Object> u : (List<Map<String, Object>>) s.get("users")) {
                Map<String, Object> user = new LinkedHashMap<>(u);
                int id = site.nextId++;
                user.put("ID", id);
                user.putIfAbsent("roles", new ArrayList<>());
                site.users.put(id, user);
                idByLogin.put(user.get("login").toString().toLowerCase(), id);
            }
            for (Map<String, Object> g : (List<Map<String, Object>>) s.get("groups")) {
                Map<String, Object> group = new LinkedHashMap<>(g);
                int id = site.nextId++;
                group.put("ID", id);
                List<Integer> members = new ArrayList<>();
                for (Object login : (List<Object>) g.getOrDefault("members", new ArrayList<>()))
                    members.add(idByLogin.get(login.toString().toLowerCase()));
                group.put("members", members);
                group.putIfAbsent("roles", new ArrayList<>());
                site.groups.put(id, group);
            }
            w.sites.put(site.url.toLowerCase(), site);
        }
        Map<String, Object> ex = read(dir.resolve("exchange.json"));
        w.exchangeHosts.addAll((List<String>) ex.get("hosts"));
        w.exchangeAdmins.putAll((Map<String, String>) ex.get("admins"));
        w.databases.addAll((List<String>) ex.get("databases"));
        w.acceptedDomain = (String) ex.get("acceptedDomain");
        for (Map<String, Object> mb : (List<Map<String, Object>>) ex.get("mailboxes")) {
            Map<String, Object> mailbox = new LinkedHashMap<>(mb);
            mailbox.putIfAbsent("guid", UUID.nameUUIDFromBytes(mb.get("dn").toString().getBytes(StandardCharsets.UTF_8)).toString());
            w.mailboxes.put(mb.get("dn").toString().toLowerCase(), mailbox);
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) ex.get("homeDirectories")).entrySet())
            w.homeDirectories.put(e.getKey().toLowerCase(), e.getValue().toString());
        return w;
    }

    private static Map<String, Object> read(Path file) throws IOException {
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** A seeded NT user or group: its relative id (given or the machine's next) makes its SID. */
    private void addLocal(Machine machine, Map<String, Map<String, Object>> into, Map<String, Object> seed) {
        Map<String, Object> obj = new LinkedHashMap<>(seed);
        Object rid = obj.remove("rid");
        if (rid != null)
            machine.nextRid = Math.max(machine.nextRid, ((Number) rid).intValue() + 1);
        String sid = obj.containsKey("sid") ? obj.remove("sid").toString()
                : machine.sid + "-" + (rid != null ? ((Number) rid).intValue() : machine.nextRid++);
        obj.put("objectSid", sid);
        if (obj.containsKey("userFlags"))
            obj.put("userFlags", ((Number) obj.get("userFlags")).intValue());
        if (obj.containsKey("members"))
            obj.put("members", new ArrayList<>((List<Object>) obj.get("members")));
        into.put(obj.get("name").toString().toLowerCase(), obj);
    }

    /** Records a change on a site for the change token. */
    void changed(Site site, String kind, int id, boolean deleted) {
        Change c = new Change();
        c.token = ++changeToken;
        c.site = site.url;
        c.kind = kind;
        c.id = id;
        c.deleted = deleted;
        changes.add(c);
    }
}
