// Stand-in for an AirWatch / Workspace ONE UEM console (the target of AirwatchConnector, a cloud service not
// reachable here): the routes of its REST API v1 that the connector calls, on the REST stand-in, over the
// enrollment users, devices (their profiles and apps) and profiles kept in its in-memory Store, seeded from
// stubs/data/airwatch. Calls carry an admin's Basic credentials and the tenant code of admins.json.
package targets.rest.airwatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Under /API/v1/: system/users/search (page from 0, pagesize; {Users, Page, PageSize, Total}), system/users/&lt;id&gt;,
 * mdm/devices/search (all, or a page likewise; {Devices, ...}), mdm/devices/&lt;id&gt; (GET, DELETE),
 * mdm/devices/&lt;id&gt;/profiles ({DeviceProfiles}), mdm/devices/&lt;id&gt;/apps ({DeviceApps}),
 * mdm/devices/&lt;id&gt;/commands?command=ClearPasscode|Lock|DeviceWipe|EnterpriseWipe, mdm/profiles/search
 * ({Profiles}) and mdm/profiles/&lt;id&gt;/install|remove with {DeviceId}. Ids are numbers, given as {"Value": n}.
 * No admin or a wrong tenant code gives 401; an unknown user or device 404 with the console's message.
 */
public class AirwatchRoutes implements RestStandIn.Routes {

    static final String API = "/API/v1/";
    static final String USERS = "airwatch/users", DEVICES = "airwatch/devices", PROFILES = "airwatch/profiles",
            ADMINS = "airwatch/admins";

    private Store store;

    @Override
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("airwatch");
        store.load(USERS, dir.resolve("users.json"), "Id");
        store.load(DEVICES, dir.resolve("devices.json"), "Id");
        store.load(PROFILES, dir.resolve("profiles.json"), "Id");
        store.load(ADMINS, dir.resolve("admins.json"), "UserName");
        for (String method : new String[] { "GET", "POST", "DELETE" })
            server.route(method, API, this::handle);
    }

    static Reply error(int status, String message) {
        return Reply.json(status, Map.of("errorCode", status, "message", message));
    }

    /** A record as the console gives it: its id as {"Value": n}; the store's own lists are left out. */
    static Map<String, Object> out(Map<String, Object> rec) {
        Map<String, Object> m = new LinkedHashMap<>(rec);
        m.put("Id", Map.of("Value", Long.parseLong(String.valueOf(rec.get("Id")))));
        m.remove("profiles");
        m.remove("apps");
        m.remove("commands");
        return m;
    }

    /**
     * Only page and pagesize are read here, so the search routes ignore filter parameters such as
     * a user name or email and always page over every record in the table, unlike the console,
     * whose search filters on them.
     */
    static Map<String, Object> page(Call call, String key, List<Map<String, Object>> all) {
        int page = Integer.parseInt(call.query.getOrDefault("page", "0"));
        int size = Integer.parseInt(call.query.getOrDefault("pagesize", String.valueOf(Math.max(all.size(), 1))));
        int from = Math.min(page * size, all.size()), to = Math.min(from + size, all.size());
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : all.subList(from, to))
            items.add(out(r));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(key, items);
        body.put("Page", page);
        body.put("PageSize", size);
        body.put("Total", all.size());
        return body;
    }

    @SuppressWarnings("unchecked")
    Reply handle(Call call) throws Exception {
        String[] cred = call.basic();
        Map<String, Object> admin = cred == null ? null : store.get(ADMINS, cred[0]);
        if (admin == null || !cred[1].equals(admin.get("Password")) || !String.valueOf(admin.get("TenantCode")).equals(call.header("aw-tenant-code")))
            return error(401, "Authentication credentials are missing or wrong");
        List<String> seg = call.segments(API);
        String path = String.join("/", seg);
        if (path.equals("system/users/search"))
            return Reply.json(200, page(call, "Users", store.list(USERS)));
        if (path.equals("mdm/devices/search"))
            return Reply.json(200, page(call, "Devices", store.list(DEVICES)));
        if (path.equals("mdm/profiles/search"))
            return Reply.json(200, page(call, "Profiles", store.list(PROFILES)));
        if (seg.size() == 3 && path.startsWith("system/users/")) {
            Map<String, Object> user = store.get(USERS, seg.get(2));
            return user == null ? error(404, "User not found or does not have access to retrieve the details")
                    : Reply.json(200, out(user));
        }
        if (seg.size() >= 3 && path.startsWith("mdm/devices/")) {
            Map<String, Object> device = store.get(DEVICES, seg.get(2));
            if (device == null)
                return error(404, "Device not found for this request");
            if (seg.size() == 3 && "GET".equals(call.method))
                return Reply.json(200, out(device));
            if (seg.size() == 3 && "DELETE".equals(call.method)) {
                store.remove(DEVICES, seg.get(2));
                return Reply.empty(200);
            }
            String sub = seg.get(3);
            if (sub.equals("profiles")) {
                List<Object> list = new ArrayList<>();
                for (Object p : (List<Object>) device.getOrDefault("profiles", List.of())) {
                    Map<String, Object> profile = store.get(PROFILES, String.valueOf(p));
                    if (profile != null)
                        list.add(out(profile));
                }
                return Reply.json(200, Map.of("DeviceProfiles", list));
            }
            if (sub.equals("apps")) {
                List<Object> list = new ArrayList<>();
                for (Object a : (List<Object>) device.getOrDefault("apps", List.of()))
                    list.add(Map.of("ApplicationName", a));
                return Reply.json(200, Map.of("DeviceApps", list));
            }
            if (sub.equals("commands") && "POST".equals(call.method)) {
                String command = call.query.get("command");
                List<Object> done = new ArrayList<>((List<Object>) device.getOrDefault("commands", List.of()));
                done.add(command);
                device.put("commands", done);
                // In this stub a command only changes the stored record: ClearPasscode sets
                // PasscodePresent to false, DeviceWipe and EnterpriseWipe set EnrollmentStatus to
                // Unenrolled, and Lock is only added to the commands list. A real console sends
                // these commands on to the device itself.
                if ("ClearPasscode".equals(command))
                    device.put("PasscodePresent", false);
                else if ("DeviceWipe".equals(command) || "EnterpriseWipe".equals(command))
                    device.put("EnrollmentStatus", "Unenrolled");
                store.put(DEVICES, seg.get(2), device);
                return Reply.empty(200);
            }
        }
        if (seg.size() == 4 && path.startsWith("mdm/profiles/") && "POST".equals(call.method)) {
            if (store.get(PROFILES, seg.get(2)) == null)
                return error(404, "Profile not found");
            Map<String, Object> body = (Map<String, Object>) call.json();
            Map<String, Object> device = store.get(DEVICES, String.valueOf(body.get("DeviceId")));
            if (device == null)
                return error(404, "Device not found for this request");
            List<Object> profiles = new ArrayList<>();
            for (Object p : (List<Object>) device.getOrDefault("profiles", List.of()))
                profiles.add(String.valueOf(p));
            if (seg.get(3).equals("install") && !profiles.contains(seg.get(2)))
                profiles.add(seg.get(2));
            else if (seg.get(3).equals("remove"))
                profiles.remove(seg.get(2));
            device.put("profiles", profiles);
            store.put(DEVICES, String.valueOf(body.get("DeviceId")), device);
            return Reply.empty(200);
        }
        return error(404, "No such resource: " + call.path);
    }
}
