// Stand-in helper (part of the IQService stand-in, not in this repo): IQService's SharePoint services:
// "SPServerConnector" (the farm's site collections, users across them, site groups named
// "<site url>>><group>") and "SPConnector" (one site collection, the Application's url: its users and
// groups by ID, with a change token for delta aggregation).
package targets.iqservice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.Permission;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;

/**
 * Methods testConfiguration, getObject, iterateObjects, provision and TerminateRequest. Every call
 * signs on with the Application's user and password, which must be a farm administrator's.
 * Permission levels: Full Control, Design, Edit, Contribute, Read, View Only, Limited Access.
 */
@SuppressWarnings("unchecked")
class SharePointService implements IQService.Service {

    static final String SEP = ">>";
    /**
     * This stub fixes the permission levels to SharePoint's default ones and lets Limited Access
     * be granted like any other level. SharePoint sites can define their own levels, which this
     * stub rejects, and SharePoint does not allow Limited Access to be assigned directly.
     */
    static final List<String> LEVELS = List.of("Full Control", "Design", "Edit", "Contribute", "Read", "View Only",
            "Limited Access");

    /** True for "SPConnector" (one site, by url), false for "SPServerConnector" (the farm). */
    private final boolean siteMode;

    SharePointService(boolean siteMode) {
        this.siteMode = siteMode;
    }

    public void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) throws Exception {
        Windows w = server.windows;
        if ("TerminateRequest".equals(method)) {
            server.dropPages(response.getRequestId());
            return;
        }
        Map<String, Object> app = IQService.app(data);
        signOn(w, app);
        List<Windows.Site> scope = scope(w, app);
        boolean group = "group".equals(app.get("objectType"));
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
        case "testConfiguration":
            break;
        case "getObject": {
            String id = (String) data.get("NativeIdentity");
            result.put("object", siteMode ? siteView(w, scope.get(0), group, id) : farmView(w, scope, group, id));
            break;
        }
        case "iterateObjects": {
            List<Map<String, Object>> all = siteMode ? siteList(w, scope.get(0), group, app) : farmList(w, scope, group);
            result.put("objectList", server.nextPage(all, IQService.intValue(app.get("pageSize"), 500), response));
            if (siteMode)
                result.put("ChangeToken", String.valueOf(w.changeToken));
            break;
        }
        case "provision": {
            AbstractRequest req = (AbstractRequest) data.get("Request");
            AbstractRequest updated = ScriptExecutor.runNative(data.get("preScript"), app, req, response);
            Object obj = siteMode ? provisionSite(w, scope.get(0), updated) : provisionFarm(w, scope, updated, app, result);
            ScriptExecutor.runNative(data.get("postScript"), app, updated, response);
            if (updated.getOp() == ProvisioningPlan.ObjectOperation.Create && obj != null)
                result.put("object", obj);
            break;
        }
        default:
            throw new Exception("Invalid method: " + method);
        }
        response.setResultAttributes(result);
    }

    private void signOn(Windows w, Map<String, Object> app) throws Exception {
        Object user = app.get("user");
        if (user == null || user.toString().isEmpty())
            throw new Exception("Cannot process argument because the value of argument \"userName\" is null");
        if (app.get("password") == null || app.get("password").toString().isEmpty())
            throw new Exception("Required attribute [password]  is not defined");
        String login = null;
        for (String admin : w.spAdmins.keySet())
            if (admin.equalsIgnoreCase(user.toString()))
                login = admin;
        if (login == null || !w.spAdmins.get(login).equals(IQService.secret(app.get("password"))))
            throw new Exception("Either UserName or password is invalid OR the user doesn't have required access");
    }

    /** The site collections a call works on. */
    private List<Windows.Site> scope(Windows w, Map<String, Object> app) throws Exception {
        List<Windows.Site> out = new ArrayList<>();
        if (siteMode) {
            String url = String.valueOf(app.get("url")).replaceAll("/+$", "").toLowerCase();
            Windows.Site site = w.sites.get(url);
            if (site == null)
                throw new Exception("Failed to connect to the SharePoint site " + app.get("url") + ": (404) Not Found.");
            out.add(site);
            return out;
        }
        Object server = app.get("SharePointServer");
        if (server == null || server.toString().isEmpty())
            throw new Exception("Cannot validate argument on parameter 'ComputerName'. The argument is null or empty.");
        if (!server.toString().equalsIgnoreCase(w.spServer))
            throw new Exception("Failed to connect to the SharePoint Server " + server + ".");
        List<String> include = lower((List<Object>) app.get("includeSiteCollections"));
        List<String> exclude = lower((List<Object>) app.get("excludeSiteCollections"));
        for (Windows.Site site : w.sites.values()) {
            String url = site.url.toLowerCase();
            if ((include.isEmpty() || include.contains(url)) && !exclude.contains(url))
                out.add(site);
        }
        return out;
    }

    private static List<String> lower(List<Object> list) {
        List<String> out = new ArrayList<>();
        if (list != null)
            for (Object o : list)
                if (o != null)
                    out.add(o.toString().replaceAll("/+$", "").toLowerCase());
        return out;
    }

    // ----- the site view (SPConnector) -----

    private List<Map<String, Object>> siteList(Windows w, Windows.Site site, boolean group, Map<String, Object> app) {
        List<Map<String, Object>> all = new ArrayList<>();
        String kind = group ? "group" : "user";
        if (IQService.boolValue(app.get("isDeltaAggregation")) && app.get("lastSavedToken") != null) {
            // The change token is a plain counter here, parsed as a long. SharePoint's own change
            // tokens are strings of several semicolon-separated parts, which this parse would not
            // accept.
            long since = Long.parseLong(app.get("lastSavedToken").toString());
            Map<Integer, Boolean> changed = new LinkedHashMap<>();
            for (Windows.Change c : w.changes)
                if (c.token > since && c.site.equals(site.url) && c.kind.equals(kind))
                    changed.put(c.id, c.deleted);
            for (Map.Entry<Integer, Boolean> e : changed.entrySet()) {
                Map<String, Object> obj = (group ? site.groups : site.users).get(e.getKey());
                if (obj == null) {
                    Map<String, Object> gone = new LinkedHashMap<>();
                    gone.put("DeletedUGId", String.valueOf(e.getKey()));
                    all.add(gone);
                } else {
                    all.add(group ? siteGroup(site, obj) : siteUser(site, obj));
                }
            }
            return all;
        }
        if (group)
            for (Map<String, Object> g : site.groups.values())
                all.add(siteGroup(site, g));
        else
            for (Map<String, Object> u : site.users.values())
                all.add(siteUser(site, u));
        return all;
    }

    private Map<String, Object> siteView(Windows w, Windows.Site site, boolean group, String id) throws Exception {
        return group ? siteGroup(site, group(site, id)) : siteUser(site, user(site, id));
    }

    private Map<String, Object> siteUser(Windows.Site site, Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        String login = u.get("login").toString();
        String sam = login.substring(login.indexOf('\\') + 1);
        v.put("ID", String.valueOf(u.get("ID")));
        v.put("AccountName", login);
        v.put("UserName", sam);
        v.put("sAMAccountName", sam);
        v.put("PreferredName", u.get("DisplayName"));
        v.put("FirstName", u.get("FirstName"));
        v.put("LastName", u.get("LastName"));
        v.put("Email", u.get("Email"));
        v.put("DisplayTitle", u.get("Title"));
        v.put("AboutMe", u.get("AboutMe"));
        v.put("Path", site.url);
        // The profile GUID is a name-based UUID of the lowercased login, so one login gets the
        // same GUID on every site. SharePoint instead assigns a user profile's GUID itself when it
        // creates the profile.
        v.put("UserProfile_GUID", UUID.nameUUIDFromBytes(login.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString());
        v.put("IsSiteAdmin", IQService.boolValue(u.get("IsSiteAdmin")));
        v.put("SharePointGroups", groupNames(site, u, false));
        v.put("SharePointRoles", new ArrayList<>((List<Object>) u.get("roles")));
        v.put("directPermissions", permissions(u));
        return v;
    }

    private Map<String, Object> siteGroup(Windows.Site site, Map<String, Object> g) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("ID", String.valueOf(g.get("ID")));
        v.put("Name", g.get("name"));
        v.put("Description", g.get("Description"));
        v.put("IsDomainGroup", false);
        v.put("IsSiteAdmin", false);
        v.put("Sid", null);
        v.put("Notes", g.get("Notes"));
        Map<String, Object> owner = owner(site, g);
        v.put("OwnerID", owner != null ? String.valueOf(owner.get("ID")) : null);
        v.put("OwnerIsUser", owner != null && owner.containsKey("login"));
        v.put("Owner", g.get("owner"));
        v.put("SharePointRoles", new ArrayList<>((List<Object>) g.get("roles")));
        v.put("Members", logins(site, g));
        v.put("directPermissions", permissions(g));
        return v;
    }

    private Object provisionSite(Windows w, Windows.Site site, AbstractRequest req) throws Exception {
        boolean group = !req.isAccountRequest();
        String id = req.getNativeIdentity();
        Map<String, Object> obj;
        switch (req.getOp()) {
        case Create:
            obj = group ? newGroup(site, id) : newUser(site, id);
            break;
        case Modify:
            obj = group ? group(site, id) : user(site, id);
            break;
        case Delete:
            obj = group ? group(site, id) : user(site, id);
            delete(w, site, obj, group);
            return null;
        default:
            throw new Exception("Operation " + req.getOp() + " is not supported by SharePoint.");
        }
        if (req.getAttributeRequests() != null)
            for (AttributeRequest ar : req.getAttributeRequests())
                apply(w, site, obj, group, siteName(ar.getName()), ar.getOperation(), ar.getValue());
        if (req.getPermissionRequests() != null)
            for (ProvisioningPlan.PermissionRequest pr : req.getPermissionRequests())
                permission(site, obj, pr);
        w.changed(site, group ? "group" : "user", (Integer) obj.get("ID"), false);
        return group ? siteGroup(site, obj) : siteUser(site, obj);
    }

    /**
     * Rights (permission levels) on the site itself (its roles), or on a list or item of it
     * ("<site url>>><list>" or "<site url>>><list>::<item>"), granted or revoked.
     */
    private void permission(Windows.Site site, Map<String, Object> obj, ProvisioningPlan.PermissionRequest pr) throws Exception {
        String target = pr.getTarget().replaceAll("/+$", "");
        if (!target.equalsIgnoreCase(site.url) && !target.toLowerCase().startsWith(site.url.toLowerCase() + SEP))
            throw new Exception("The target " + pr.getTarget() + " is not in the site " + site.url + ".");
        boolean revoke = pr.getOperation() == ProvisioningPlan.Operation.Remove || pr.getOperation() == ProvisioningPlan.Operation.Revoke;
        if (target.equalsIgnoreCase(site.url)) {
            apply(null, site, obj, false, "Roles", revoke ? ProvisioningPlan.Operation.Remove : pr.getOperation(),
                    rights(pr));
            return;
        }
        Map<String, List<String>> perms = (Map<String, List<String>>) obj.computeIfAbsent("permissions", k -> new LinkedHashMap<>());
        List<String> rights = perms.computeIfAbsent(site.url + target.substring(site.url.length()), k -> new ArrayList<>());
        if (pr.getOperation() == ProvisioningPlan.Operation.Set)
            rights.clear();
        for (String r : rights(pr)) {
            if (!LEVELS.contains(r))
                throw new Exception("Permission level '" + r + "' does not exist at this scope.");
            rights.remove(r);
            if (!revoke)
                rights.add(r);
        }
        perms.values().removeIf(List::isEmpty);
    }

    private static List<String> rights(ProvisioningPlan.PermissionRequest pr) {
        List<String> out = new ArrayList<>();
        for (String r : String.valueOf(pr.getRights()).split(","))
            if (!r.trim().isEmpty())
                out.add(r.trim());
        return out;
    }

    /** The list and item rights of a user or group, as direct permissions. */
    private static List<Permission> permissions(Map<String, Object> obj) {
        List<Permission> out = new ArrayList<>();
        Map<String, List<String>> perms = (Map<String, List<String>>) obj.get("permissions");
        if (perms != null)
            for (Map.Entry<String, List<String>> e : perms.entrySet())
                out.add(new Permission(e.getValue(), e.getKey()));
        return out;
    }

    /** The site view's attribute names as the farm view's. */
    private static String siteName(String name) {
        switch (name) {
        case "SharePointGroups": return "groups";
        case "SharePointRoles": return "Roles";
        case "PreferredName": return "DisplayName";
        case "Name": return "Name";
        default: return name;
        }
    }

    // ----- the farm view (SPServerConnector) -----

    private List<Map<String, Object>> farmList(Windows w, List<Windows.Site> scope, boolean group) {
        List<Map<String, Object>> all = new ArrayList<>();
        if (group) {
            for (Windows.Site site : scope)
                for (Map<String, Object> g : site.groups.values())
                    all.add(farmGroup(site, g));
            return all;
        }
        Map<String, Map<String, Object>> byLogin = new LinkedHashMap<>();
        for (Windows.Site site : scope)
            for (Map<String, Object> u : site.users.values())
                byLogin.putIfAbsent(u.get("login").toString().toLowerCase(), farmUser(scope, u.get("login").toString()));
        all.addAll(byLogin.values());
        return all;
    }

    private Map<String, Object> farmView(Windows w, List<Windows.Site> scope, boolean group, String id) throws Exception {
        if (group) {
            Windows.Site site = siteOf(scope, id);
            return farmGroup(site, group(site, id.substring(id.indexOf(SEP) + SEP.length())));
        }
        Map<String, Object> v = farmUser(scope, id);
        if (v == null)
            throw new Exception("User cannot be found: " + id);
        return v;
    }

    /** A user across the sites in scope; null when no site has it. */
    private Map<String, Object> farmUser(List<Windows.Site> scope, String login) {
        Map<String, Object> v = null;
        List<String> sites = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        List<String> adminOf = new ArrayList<>();
        for (Windows.Site site : scope) {
            Map<String, Object> u = findUser(site, login);
            if (u == null)
                continue;
            if (v == null) {
                v = new LinkedHashMap<>();
                v.put("LoginName", u.get("login"));
                v.put("DisplayName", u.get("DisplayName"));
                v.put("Email", u.get("Email"));
            }
            sites.add(site.url);
            groups.addAll(groupNames(site, u, true));
            if (IQService.boolValue(u.get("IsSiteAdmin")))
                adminOf.add(site.url);
        }
        if (v != null) {
            v.put("SiteCollections", sites);
            v.put("groups", groups);
            v.put("SiteAdmin", adminOf);
        }
        return v;
    }

    private Map<String, Object> farmGroup(Windows.Site site, Map<String, Object> g) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("Identity", site.url + SEP + g.get("name"));
        v.put("Name", g.get("name"));
        v.put("SiteCollection", site.url);
        v.put("Description", g.get("Description"));
        v.put("Owner", g.get("owner"));
        v.put("Roles", new ArrayList<>((List<Object>) g.get("roles")));
        v.put("Members", logins(site, g));
        return v;
    }

    private Windows.Site siteOf(List<Windows.Site> scope, String groupIdentity) throws Exception {
        int at = (groupIdentity == null) ? -1 : groupIdentity.indexOf(SEP);
        if (at > 0) {
            String url = groupIdentity.substring(0, at).replaceAll("/+$", "");
            for (Windows.Site site : scope)
                if (site.url.equalsIgnoreCase(url))
                    return site;
        }
        throw new Exception("Group cannot be found: " + groupIdentity);
    }

    /**
     * A farm request: each attribute request is carried out on its own and gets its own result in
     * "returnRequest" (same order), unless setAttributeLevelResult is false, when the first
     * failure fails the request.
     */
    private Object provisionFarm(Windows w, List<Windows.Site> scope, AbstractRequest req, Map<String, Object> app,
                                 Map<String, Object> result) throws Exception {
        boolean perAttribute = !Boolean.FALSE.equals(app.get("setAttributeLevelResult"))
                && !"false".equalsIgnoreCase(String.valueOf(app.get("setAttributeLevelResult")));
        boolean group = !req.isAccountRequest();
        String id = req.getNativeIdentity();
        Windows.Site groupSite = null;
        Map<String, Object> grp = null;
        if (group) {
            if (id == null || id.indexOf(SEP) < 0) {
                AttributeRequest siteReq = req.getAttributeRequest("SiteCollection");
                AttributeRequest nameReq = req.getAttributeRequest("Name");
                if (siteReq != null && nameReq != null)
                    id = siteReq.getValue() + SEP + nameReq.getValue();
            }
            groupSite = siteOf(scope, id);
            String name = id.substring(id.indexOf(SEP) + SEP.length());
            grp = (req.getOp() == ProvisioningPlan.ObjectOperation.Create) ? newGroup(groupSite, name) : group(groupSite, name);
        } else if (req.getOp() != ProvisioningPlan.ObjectOperation.Create && farmUser(scope, id) == null) {
            throw new Exception("User cannot be found: " + id);
        }
        if (req.getOp() != ProvisioningPlan.ObjectOperation.Create && req.getOp() != ProvisioningPlan.ObjectOperation.Modify)
            throw new Exception("Operation " + req.getOp() + " is not supported by SharePoint.");
        List<AttributeRequest> ars = new ArrayList<>();
        if (req.getAttributeRequests() != null) {
            // a new user's sites and groups first: its other attributes are kept on those sites
            for (AttributeRequest ar : req.getAttributeRequests())
                if (group || List.of("SiteCollections", "groups").contains(ar.getName()))
                    ars.add(ar);
            for (AttributeRequest ar : req.getAttributeRequests())
                if (!ars.contains(ar))
                    ars.add(ar);
        }
        for (AttributeRequest ar : ars) {
            ProvisioningResult r = new ProvisioningResult();
            try {
                if (group) {
                    if (!List.of("SiteCollection", "Name").contains(ar.getName()) || req.getOp() != ProvisioningPlan.ObjectOperation.Create)
                        apply(w, groupSite, grp, true, ar.getName(), ar.getOperation(), ar.getValue());
                    w.changed(groupSite, "group", (Integer) grp.get("ID"), false);
                } else {
                    applyFarmUser(w, scope, id, ar);
                }
                r.setStatus(ProvisioningResult.STATUS_COMMITTED);
            } catch (Exception e) {
                if (!perAttribute)
                    throw e;
                r.setStatus(ProvisioningResult.STATUS_FAILED);
                r.addError(e.getMessage());
            }
            ar.setResult(r);
        }
        if (!group && farmUser(scope, id) == null)
            throw new Exception("The user " + id + " must be added to a site collection or a group.");
        result.put("returnRequest", req);
        return group ? farmGroup(groupSite, grp) : farmUser(scope, id);
    }

    /** One attribute of a farm user: its sites, its groups (site>>group), names that every site holds. */
    private void applyFarmUser(Windows w, List<Windows.Site> scope, String login, AttributeRequest ar) throws Exception {
        ProvisioningPlan.Operation op = (ar.getOperation() != null) ? ar.getOperation() : ProvisioningPlan.Operation.Set;
        String attr = ar.getName();
        if ("SiteCollections".equals(attr)) {
            for (String url : NtService.values(ar.getValue())) {
                Windows.Site site = siteOf(scope, url + SEP);
                Map<String, Object> u = findUser(site, login);
                if (op == ProvisioningPlan.Operation.Remove) {
                    if (u != null)
                        delete(w, site, u, false);
                } else if (u == null) {
                    w.changed(site, "user", (Integer) newUser(site, login).get("ID"), false);
                }
            }
        } else if ("groups".equals(attr)) {
            List<String> wanted = NtService.values(ar.getValue());
            if (op == ProvisioningPlan.Operation.Set) {
                for (Windows.Site site : scope) {
                    Map<String, Object> u = findUser(site, login);
                    if (u != null)
                        for (String g : groupNames(site, u, true))
                            if (!wanted.contains(g))
                                membership(w, site, group(site, g.substring(g.indexOf(SEP) + SEP.length())), u, false);
                }
            }
            for (String g : wanted) {
                Windows.Site site = siteOf(scope, g);
                Map<String, Object> grp = group(site, g.substring(g.indexOf(SEP) + SEP.length()));
                Map<String, Object> u = findUser(site, login);
                if (op == ProvisioningPlan.Operation.Remove) {
                    if (u != null)
                        membership(w, site, grp, u, false);
                } else {
                    if (u == null)
                        u = newUser(site, login);
                    membership(w, site, grp, u, true);
                }
            }
        } else if ("DisplayName".equals(attr) || "Email".equals(attr)) {
            for (Windows.Site site : scope) {
                Map<String, Object> u = findUser(site, login);
                if (u != null) {
                    u.put(attr, op == ProvisioningPlan.Operation.Remove ? null : ar.getValue());
                    w.changed(site, "user", (Integer) u.get("ID"), false);
                }
            }
        } else {
            throw new Exception("The attribute " + attr + " can't be set on a SharePoint user.");
        }
    }

    // ----- the site's records -----

    private static Map<String, Object> findUser(Windows.Site site, String login) {
        if (login == null)
            return null;
        for (Map<String, Object> u : site.users.values())
            if (u.get("login").toString().equalsIgnoreCase(login) || String.valueOf(u.get("ID")).equals(login))
                return u;
        return null;
    }

    private static Map<String, Object> findGroup(Windows.Site site, String name) {
        if (name == null)
            return null;
        for (Map<String, Object> g : site.groups.values())
            if (g.get("name").toString().equalsIgnoreCase(name) || String.valueOf(g.get("ID")).equals(name))
                return g;
        return null;
    }

    private static Map<String, Object> user(Windows.Site site, String login) throws Exception {
        Map<String, Object> u = findUser(site, login);
        if (u == null)
            throw new Exception("User cannot be found: " + login);
        return u;
    }

    private static Map<String, Object> group(Windows.Site site, String name) throws Exception {
        Map<String, Object> g = findGroup(site, name);
        if (g == null)
            throw new Exception("Group cannot be found: " + name);
        return g;
    }

    private static Map<String, Object> newUser(Windows.Site site, String login) throws Exception {
        if (login == null || login.indexOf('\\') < 0)
            throw new Exception("The user " + login + " is no DOMAIN\\user login name.");
        if (findUser(site, login) != null)
            throw new Exception("The user " + login + " already exists in " + site.url + ".");
        Map<String, Object> u = new LinkedHashMap<>();
        int id = site.nextId++;
        u.put("ID", id);
        u.put("login", login);
        u.put("DisplayName", login.substring(login.indexOf('\\') + 1));
        u.put("roles", new ArrayList<>());
        site.users.put(id, u);
        return u;
    }

    private static Map<String, Object> newGroup(Windows.Site site, String name) throws Exception {
        if (name == null || name.isEmpty())
            throw new Exception("A group needs a name.");
        if (findGroup(site, name) != null)
            throw new Exception("The specified name is already in use: " + name);
        Map<String, Object> g = new LinkedHashMap<>();
        int id = site.nextId++;
        g.put("ID", id);
        g.put("name", name);
        g.put("members", new ArrayList<Integer>());
        g.put("roles", new ArrayList<>());
        site.groups.put(id, g);
        return g;
    }

    private void delete(Windows w, Windows.Site site, Map<String, Object> obj, boolean group) {
        Integer id = (Integer) obj.get("ID");
        if (group) {
            site.groups.remove(id);
        } else {
            site.users.remove(id);
            for (Map<String, Object> g : site.groups.values())
                if (((List<Integer>) g.get("members")).remove(id))
                    w.changed(site, "group", (Integer) g.get("ID"), false);
        }
        w.changed(site, group ? "group" : "user", id, true);
    }

    private void membership(Windows w, Windows.Site site, Map<String, Object> g, Map<String, Object> u, boolean add) {
        List<Integer> members = (List<Integer>) g.get("members");
        Integer id = (Integer) u.get("ID");
        members.remove(id);
        if (add)
            members.add(id);
        w.changed(site, "group", (Integer) g.get("ID"), false);
        w.changed(site, "user", id, false);
    }

    /** One attribute of a site user or group, under the farm view's names. */
    private void apply(Windows w, Windows.Site site, Map<String, Object> obj, boolean group, String attr,
                       ProvisioningPlan.Operation op, Object value) throws Exception {
        if (op == null)
            op = ProvisioningPlan.Operation.Set;
        List<String> vals = NtService.values(value);
        if ("Roles".equals(attr)) {
            List<Object> roles = (List<Object>) obj.get("roles");
            if (op == ProvisioningPlan.Operation.Set)
                roles.clear();
            for (String r : vals) {
                if (!LEVELS.contains(r))
                    throw new Exception("Permission level '" + r + "' does not exist at this scope.");
                roles.remove(r);
                if (op != ProvisioningPlan.Operation.Remove)
                    roles.add(r);
            }
        } else if (!group && "groups".equals(attr)) {
            if (op == ProvisioningPlan.Operation.Set)
                for (Map<String, Object> g : site.groups.values())
                    if (((List<Integer>) g.get("members")).contains(obj.get("ID")) && !vals.contains(g.get("name").toString()))
                        membership(w, site, g, obj, false);
            for (String g : vals)
                membership(w, site, group(site, g), obj, op != ProvisioningPlan.Operation.Remove);
        } else if (group && "Members".equals(attr)) {
            if (op == ProvisioningPlan.Operation.Set)
                for (Integer id : new ArrayList<>((List<Integer>) obj.get("members")))
                    membership(w, site, obj, site.users.get(id), false);
            for (String login : vals) {
                Map<String, Object> u = findUser(site, login);
                if (u == null && op != ProvisioningPlan.Operation.Remove)
                    u = newUser(site, login);
                if (u != null)
                    membership(w, site, obj, u, op != ProvisioningPlan.Operation.Remove);
            }
        } else if (group && "Owner".equals(attr)) {
            String owner = (op == ProvisioningPlan.Operation.Remove || vals.isEmpty()) ? null : vals.get(0);
            if (owner != null && findUser(site, owner) == null && findGroup(site, owner) == null)
                throw new Exception("User cannot be found: " + owner);
            obj.put("owner", owner);
        } else if (group && "Name".equals(attr)) {
            if (vals.isEmpty() || (findGroup(site, vals.get(0)) != null && findGroup(site, vals.get(0)) != obj))
                throw new Exception("The specified name is already in use: " + vals);
            obj.put("name", vals.get(0));
        } else if ("Description".equals(attr) || "Notes".equals(attr)
                || (!group && List.of("DisplayName", "Email", "FirstName", "LastName", "Title", "AboutMe").contains(attr))) {
            obj.put(attr, op == ProvisioningPlan.Operation.Remove ? null : value);
        } else if (!group && "IsSiteAdmin".equals(attr)) {
            obj.put("IsSiteAdmin", IQService.boolValue(value));
        } else {
            throw new Exception("The attribute " + attr + " can't be set on a SharePoint " + (group ? "group" : "user") + ".");
        }
    }

    private static Map<String, Object> owner(Windows.Site site, Map<String, Object> g) {
        Object owner = g.get("owner");
        if (owner == null)
            return null;
        Map<String, Object> u = findUser(site, owner.toString());
        return (u != null) ? u : findGroup(site, owner.toString());
    }

    private static List<String> logins(Windows.Site site, Map<String, Object> g) {
        List<String> out = new ArrayList<>();
        for (Integer id : (List<Integer>) g.get("members"))
            if (site.users.containsKey(id))
                out.add(site.users.get(id).get("login").toString());
        return out;
    }

    private static List<String> groupNames(Windows.Site site, Map<String, Object> u, boolean withSite) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> g : site.groups.values())
            if (((List<Integer>) g.get("members")).contains(u.get("ID")))
                out.add(withSite ? site.url + SEP + g.get("name") : g.get("name").toString());
        return out;
    }
}
