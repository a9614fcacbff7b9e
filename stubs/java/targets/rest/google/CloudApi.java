// Stand-in for Google Cloud's APIs (part of the Google stand-in GoogleRoutes, not reachable here): IAM
// (roles, custom roles, service accounts, grantable roles), Cloud Resource Manager (organizations, folders,
// projects and their IAM policies) and Cloud Asset (searchAllResources, searchAllIamPolicies), over the
// REST stand-in's store (tables google.*, seeded from stubs/data/google).
package targets.rest.google;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;
import targets.rest.google.GoogleRoutes.ApiError;

/**
 * The three hosts share the paths /v1/ (and /v2/, /v3/ of Resource Manager), so a call goes by its Host
 * header: iam.googleapis.com, cloudresourcemanager.googleapis.com or cloudasset.googleapis.com. Resources:
 * organizations/N, folders/N, projects/ID (or its number), service accounts (by email or unique id, project
 * "-" for any). Full resource names are Cloud Asset's: //cloudresourcemanager.googleapis.com/projects/NUMBER,
 * //iam.googleapis.com/projects/ID/serviceAccounts/UNIQUE_ID. A policy's etag must match on
 * setIamPolicy (else 409 ABORTED); bindings left with no members are dropped. Deleting a custom role marks
 * it deleted; deleting a service account turns its bindings into deleted:serviceAccount:… members.
 */
class CloudApi {

    static final String T = GoogleRoutes.T;
    static final String CRM = "//cloudresourcemanager.googleapis.com/";
    static final String IAM = "//iam.googleapis.com/";
    static final Pattern CUSTOM_ROLES = Pattern.compile("((?:organizations|projects)/[^/]+)/roles(?:/([^/:]+))?(:undelete)?");
    static final Pattern ACCOUNTS = Pattern.compile("projects/([^/]+)/serviceAccounts(?:/([^/:]+))?(?::(\\w+))?");

    private final GoogleRoutes g;
    private final Store store;

    CloudApi(GoogleRoutes g) {
        this.g = g;
        this.store = g.store;
    }

    void register(RestStandIn server) {
        for (String version : new String[] { "/v1/", "/v2/", "/v3/" })
            server.route("*", version, call -> {
                switch (GoogleRoutes.host(call)) {
                case "iam.googleapis.com":
                    // Only /v1/ is served for IAM here, so any /v2/ or /v3/ IAM path answers 404,
                    // whereas IAM also serves resources under /v2/ (deny policies) and /v3/.
                    return g.guarded(call, c -> version.equals("/v1/") ? iam(c, rest(c, version)) : notFound());
                case "cloudresourcemanager.googleapis.com":
                    return g.guarded(call, c -> resourceManager(c, version, rest(c, version)));
                case "cloudasset.googleapis.com":
                    return g.guarded(call, c -> version.equals("/v1/") ? asset(c, rest(c, version)) : notFound());
                default:
                    return Reply.json(404, Map.of("error", Map.of("message", "No route for " + call.method + " " + call.path)));
                }
            });
    }

    static String rest(Call call, String prefix) {
        return URLDecoder.decode(call.path.substring(prefix.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Reply notFound() throws ApiError {
        throw new ApiError(404, "Not Found");
    }

    // ---- resources: organizations, folders, projects, service accounts ----

    Map<String, Object> organization(String id) {
        return store.get(T + "organizations", "organizations/" + id);
    }

    Map<String, Object> project(String key) {
        Map<String, Object> p = store.get(T + "projects", key);
        if (p != null)
            return p;
        for (Map<String, Object> x : store.list(T + "projects"))
            if (key.equals(x.get("projectNumber")))
                return x;
        return null;
    }

    Map<String, Object> account(String project, String key) throws ApiError {
        for (Map<String, Object> sa : store.list(T + "serviceAccounts"))
            if ((key.equals(sa.get("uniqueId")) || key.equalsIgnoreCase((String) sa.get("email")))
                    && (project.equals("-") || project.equals(sa.get("projectId"))))
                return sa;
        throw new ApiError(404, "Service account projects/" + project + "/serviceAccounts/" + key + " does not exist.");
    }

    /** A resource's parent as "organizations/N" or "folders/N", or null. */
    String parentOf(String resource) {
        if (resource.startsWith("folders/")) {
            Map<String, Object> f = store.get(T + "folders", resource);
            return f == null ? null : (String) f.get("parent");
        }
        if (resource.startsWith("projects/")) {
            Map<String, Object> p = project(resource.substring(9));
            if (p == null)
                return null;
            Map<?, ?> parent = (Map<?, ?>) p.get("parent");
            return parent == null ? null : parent.get("type") + "s/" + parent.get("id");
        }
        return null;
    }

    /** The resource and its ancestors, nearest first ("projects/ID", "folders/N", "organizations/N"). */
    List<String> ancestry(String resource) {
        List<String> out = new ArrayList<>();
        for (String r = resource; r != null && !out.contains(r); r = parentOf(r)) {
            Map<String, Object> p = r.startsWith("projects/") ? project(r.substring(9)) : null;
            out.add(p == null ? r : "projects/" + p.get("projectId"));
        }
        return out;
    }

    /** Short resource name ("projects/ID", "folders/N", ...) to its full name; null when there is none. */
    String fullName(String resource) throws ApiError {
        if (resource.startsWith("organizations/") && organization(resource.substring(14)) != null
                || resource.startsWith("folders/") && store.get(T + "folders", resource) != null)
            return CRM + resource;
        if (resource.startsWith("projects/") && !resource.contains("/serviceAccounts/")) {
            Map<String, Object> p = project(resource.substring(9));
            return p == null ? null : CRM + "projects/" + p.get("projectNumber");
        }
        Matcher m = ACCOUNTS.matcher(resource);
        if (m.matches() && m.group(2) != null && m.group(3) == null) {
            Map<String, Object> sa = account(m.group(1), m.group(2));
            return IAM + "projects/" + sa.get("projectId") + "/serviceAccounts/" + sa.get("uniqueId");
        }
        return null;
    }

    /** Every resource as Cloud Asset describes it. */
    List<Map<String, Object>> assets() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : store.list(T + "organizations"))
            out.add(asset(CRM + o.get("name"), "cloudresourcemanager.googleapis.com/Organization", null, (String) o.get("name"),
                    (String) o.get("displayName"), null, Map.of(), o.get("creationTime")));
        for (Map<String, Object> f : store.list(T + "folders"))
            out.add(asset(CRM + f.get("name"), "cloudresourcemanager.googleapis.com/Folder", null, (String) f.get("name"),
                    (String) f.get("displayName"), null, Map.of(), f.get("createTime")));
        for (Map<String, Object> p : store.list(T + "projects"))
            out.add(asset(CRM + "projects/" + p.get("projectNumber"), "cloudresourcemanager.googleapis.com/Project", p,
                    "projects/" + p.get("projectId"), (String) p.get("name"), null, Map.of("projectId", p.get("projectId")),
                    p.get("createTime")));
        for (Map<String, Object> sa : store.list(T + "serviceAccounts")) {
            Map<String, Object> p = project((String) sa.get("projectId"));
            out.add(asset(IAM + "projects/" + sa.get("projectId") + "/serviceAccounts/" + sa.get("uniqueId"),
                    "iam.googleapis.com/ServiceAccount", p, "projects/" + sa.get("projectId"), (String) sa.get("displayName"),
                    (String) sa.get("description"), Map.of("email", sa.get("email"), "oauth2ClientId", sa.get("oauth2ClientId")), null));
        }
        return out;
    }

    Map<String, Object> asset(String name, String type, Map<String, Object> project, String resource, String displayName,
            String description, Map<String, Object> attributes, Object created) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("name", name);
        a.put("assetType", type);
        if (project != null)
            a.put("project", "projects/" + project.get("projectNumber"));
        List<String> folders = new ArrayList<>();
        String organization = null;
        for (String r : ancestry(resource)) {
            if (r.startsWith("folders/"))
                folders.add(r);
            if (r.startsWith("organizations/"))
                organization = r;
        }
        if (!folders.isEmpty())
            a.put("folders", folders);
        if (organization != null)
            a.put("organization", organization);
        a.put("displayName", displayName == null ? "" : displayName);
        if (description != null)
            a.put("description", description);
        // Every asset is reported with location global and state ACTIVE in this stub, whatever its
        // stored record holds, whereas Cloud Asset reports a project's or folder's own lifecycle
        // state, such as DELETE_REQUESTED.
        a.put("location", "global");
        a.put("state", "ACTIVE");
        if (created != null)
            a.put("createTime", created);
        a.put("additionalAttributes", attributes);
        String parent = name.contains("/serviceAccounts/") ? "projects/" + project.get("projectNumber")
                : project != null ? parentOf("projects/" + project.get("projectId")) : parentOf(resource);
        if (parent != null) {
            a.put("parentFullResourceName", CRM + parent);
            a.put("parentAssetType", "cloudresourcemanager.googleapis.com/"
                    + (parent.startsWith("projects/") ? "Project" : parent.startsWith("folders/") ? "Folder" : "Organization"));
        }
        return a;
    }

    /** Whether an asset lies in a scope: "organizations/N", "folders/N" or "projects/ID or NUMBER". */
    boolean inScope(Map<String, Object> asset, String scope) {
        if (scope.startsWith("organizations/"))
            return scope.equals(asset.get("organization"));
        if (scope.startsWith("folders/"))
            return DirectoryApi.list(asset.get("folders")).contains(scope) || asset.get("name").equals(CRM + scope);
        Map<String, Object> p = project(scope.substring(scope.indexOf('/') + 1));
        return p != null && ("projects/" + p.get("projectNumber")).equals(asset.get("project"));
    }

    void checkScope(String scope) throws ApiError {
        boolean known = scope.startsWith("organizations/") ? organization(scope.substring(14)) != null
                : scope.startsWith("folders/") ? store.get(T + "folders", scope) != null
                : scope.startsWith("projects/") && project(scope.substring(9)) != null;
        if (!known)
            throw new ApiError(403, "The caller does not have permission", "PERMISSION_DENIED");
    }

    // ---- Cloud Asset ----

    Reply asset(Call call, String rest) throws ApiError {
        int colon = rest.lastIndexOf(':');
        if (colon < 0 || !call.method.equals("GET"))
            return notFound();
        String scope = rest.substring(0, colon), method = rest.substring(colon + 1);
        checkScope(scope);
        List<String[]> clauses = Query.clauses(call.query.get("query"));
        List<Map<String, Object>> results = new ArrayList<>();
        if (method.equals("searchAllResources")) {
            List<String> types = call.queryAll("assetTypes");
            for (Map<String, Object> a : assets())
                if (inScope(a, scope) && typeMatches(types, (String) a.get("assetType"))
                        && Query.matches(clauses, field -> texts(a, field)))
                    results.add(a);
        } else if (method.equals("searchAllIamPolicies")) {
            for (Map<String, Object> a : assets()) {
                Map<String, Object> policy = store.get(T + "policies", (String) a.get("name"));
                if (policy == null || DirectoryApi.list(policy.get("bindings")).isEmpty() || !inScope(a, scope))
                    continue;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("resource", a.get("name"));
                r.put("assetType", a.get("assetType"));
                for (String f : new String[] { "project", "folders", "organization" })
                    if (a.containsKey(f))
                        r.put(f, a.get(f));
                Map<String, Object> shown = new LinkedHashMap<>();
                shown.put("bindings", policy.get("bindings"));
                r.put("policy", shown);
                if (Query.matches(clauses, field -> policyTexts(r, policy, field)))
                    results.add(r);
            }
        } else {
            return notFound();
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Map<String, Object>> page = GoogleRoutes.page(results, call.query.get("pageToken"),
                GoogleRoutes.size(call.query.get("pageSize"), 100, 500), reply);
        Map<String, Object> out = new LinkedHashMap<>();
        if (!page.isEmpty())
            out.put("results", page);
        out.putAll(reply);
        return Reply.json(200, out);
    }

    static boolean typeMatches(List<String> types, String type) {
        if (types.isEmpty())
            return true;
        for (String t : types)
            try {
                if (t.equals(type) || type.matches(t))
                    return true;
            } catch (RuntimeException e) {
                // not a pattern: only the exact type matched
            }
        return false;
    }

    static List<String> texts(Map<String, Object> a, String field) {
        List<String> out = new ArrayList<>();
        if (field.isEmpty()) {
            for (Object v : a.values())
                out.add(String.valueOf(v));
        } else if (a.get(field) != null) {
            out.add(String.valueOf(a.get(field)));
        }
        return out;
    }

    static List<String> policyTexts(Map<String, Object> r, Map<String, Object> policy, String field) {
        List<String> out = new ArrayList<>();
        if (field.equals("resource") || field.isEmpty())
            out.add((String) r.get("resource"));
        if (field.startsWith("policy") || field.isEmpty())
            for (Object b : DirectoryApi.list(policy.get("bindings"))) {
                for (Object m : DirectoryApi.list(((Map<?, ?>) b).get("members")))
                    out.add(String.valueOf(m));
                out.add(String.valueOf(((Map<?, ?>) b).get("role")));
            }
        return out;
    }

    // ---- Resource Manager ----

    Reply resourceManager(Call call, String version, String rest) throws ApiError {
        int colon = rest.indexOf(':');
        String resource = colon < 0 ? rest : rest.substring(0, colon), method = colon < 0 ? "" : rest.substring(colon + 1);
        String type = resource.contains("/") ? resource.substring(0, resource.indexOf('/')) : resource;
        boolean served = version.equals("/v3/") || version.equals("/v1/") && !type.equals("folders")
                || version.equals("/v2/") && type.equals("folders");
        // Only a single resource ("projects/ID", "folders/N", "organizations/N") is accepted, so
        // listing or searching (GET /v1/projects, /v3/projects:search) answers 404 here, though
        // Resource Manager serves those calls.
        if (!served || resource.split("/").length != 2)
            return notFound();
        String full = fullName(resource);
        if (full == null)
            throw new ApiError(403, "The caller does not have permission", "PERMISSION_DENIED");
        // The stored record goes out unchanged for every version, so a /v3/ project comes back in
        // the v1 shape (projectId, projectNumber, name as display name, parent as type and id).
        // Resource Manager v3 instead names a project projects/NUMBER and gives displayName and
        // state.
        if (method.isEmpty() && call.method.equals("GET"))
            return Reply.json(200, describe(resource));
        if (call.method.equals("POST") && (method.equals("getIamPolicy") || method.equals("setIamPolicy")))
            return policyCall(call, method, full, resource);
        return notFound();
    }

    Map<String, Object> describe(String resource) {
        if (resource.startsWith("projects/"))
            return project(resource.substring(9));
        return resource.startsWith("folders/") ? store.get(T + "folders", resource) : organization(resource.substring(14));
    }

    // ---- IAM policies ----

    Reply policyCall(Call call, String method, String full, String resource) throws ApiError {
        // For getIamPolicy the request body, including options.requestedPolicyVersion, is never
        // read in this stub, whereas the real Resource Manager and IAM methods accept that field.
        Map<String, Object> policy = store.get(T + "policies", full);
        if (policy == null) {
            policy = new LinkedHashMap<>();
            policy.put("resource", full);
            policy.put("version", 1);
            policy.put("etag", "BwAAAAAAAAA=");
        }
        if (method.equals("setIamPolicy")) {
            Object given = DirectoryApi.body(call).get("policy");
            if (!(given instanceof Map))
                throw new ApiError(400, "Invalid JSON payload received. Missing policy.");
            Map<?, ?> next = (Map<?, ?>) given;
            if (next.get("etag") != null && !next.get("etag").equals(policy.get("etag")))
                throw new ApiError(409, "There were concurrent policy changes. Please retry the whole read-modify-write with"
                        + " exponential backoff.", "ABORTED");
            List<Object> bindings = new ArrayList<>();
            boolean conditions = false;
            for (Object o : DirectoryApi.list(next.get("bindings"))) {
                Map<?, ?> b = (Map<?, ?>) o;
                List<Object> members = DirectoryApi.list(b.get("members"));
                if (members.isEmpty())
                    continue;
                checkRole(String.valueOf(b.get("role")), resource);
                for (Object m : members)
                    checkMember(String.valueOf(m));
                Map<String, Object> binding = new LinkedHashMap<>();
                binding.put("role", b.get("role"));
                binding.put("members", members);
                if (b.get("condition") != null) {
                    binding.put("condition", b.get("condition"));
                    conditions = true;
                }
                bindings.add(binding);
            }
            policy.put("version", conditions ? 3 : 1);
            policy.put("bindings", bindings);
            policy.remove("etag");
            policy.put("etag", "BwY" + Integer.toHexString(policy.hashCode() ^ (int) System.nanoTime()) + "=");
            if (bindings.isEmpty())
                policy.remove("bindings");
            store.put(T + "policies", full, policy);
        }
        Map<String, Object> out = new LinkedHashMap<>(policy);
        out.remove("resource");
        return Reply.json(200, out);
    }

    void checkRole(String role, String resource) throws ApiError {
        Map<String, Object> r = store.get(T + "iamRoles", role);
        boolean ok = r != null && !Boolean.TRUE.equals(r.get("deleted"));
        if (ok && !role.startsWith("roles/")) {
            String owner = role.substring(0, role.indexOf("/roles/"));
            ok = ancestry(resource.contains("/serviceAccounts/") ? resource.substring(0, resource.indexOf("/serviceAccounts/"))
                    : resource).contains(owner);
        }
        if (!ok)
            throw new ApiError(400, "Role (" + role + ") does not exist in the resource's hierarchy.");
    }

    void checkMember(String member) throws ApiError {
        int colon = member.indexOf(':');
        String kind = colon < 0 ? member : member.substring(0, colon), who = colon < 0 ? "" : member.substring(colon + 1);
        switch (kind) {
        case "allUsers":
        case "allAuthenticatedUsers":
        case "deleted":
        case "principal":
        case "principalSet":
            return;
        case "domain":
            if (!who.isEmpty())
                return;
            break;
        case "user":
        case "group":
            boolean ours = false;
            for (Map<String, Object> d : store.list(T + "domains"))
                ours |= who.toLowerCase().endsWith("@" + d.get("domainName"));
            if (!ours || (kind.equals("user") ? DirectoryApi.findUser(store, who) : DirectoryApi.findGroup(store, who)) != null)
                return;
            throw new ApiError(400, (kind.equals("user") ? "User " : "Group ") + who + " does not exist.");
        case "serviceAccount":
            if (!who.endsWith(".gserviceaccount.com"))
                return;
            // An unknown service account raises the 404 from account() here, whereas IAM rejects
            // an unknown service account member in setIamPolicy with 400 INVALID_ARGUMENT.
            account("-", who);
            return;
        default:
            break;
        }
        throw new ApiError(400, "Invalid principal: " + member);
    }

    // ---- IAM: roles and service accounts ----

    Reply iam(Call call, String rest) throws ApiError {
        String m = call.method;
        if (rest.equals("roles") && m.equals("GET"))
            return listRoles(call, "roles/");
        if (rest.equals("roles:queryGrantableRoles") && m.equals("POST"))
            return grantableRoles(call);
        if (rest.startsWith("roles/") && m.equals("GET")) {
            Map<String, Object> r = store.get(T + "iamRoles", rest);
            if (r == null)
                throw new ApiError(404, "The role named " + rest + " was not found.");
            return Reply.json(200, renderRole(r, call.query.getOrDefault("view", "FULL")));
        }
        Matcher roles = CUSTOM_ROLES.matcher(rest);
        if (roles.matches())
            return customRoles(call, roles.group(1), roles.group(2), roles.group(3) != null);
        Matcher accounts = ACCOUNTS.matcher(rest);
        if (accounts.matches())
            return serviceAccounts(call, accounts.group(1), accounts.group(2), accounts.group(3), rest);
        // Other IAM paths, such as service account keys or signing calls, reach this 404, though
        // IAM serves them.
        return notFound();
    }

    static Map<String, Object> renderRole(Map<String, Object> r, String view) {
        Map<String, Object> out = new LinkedHashMap<>(r);
        if (!"FULL".equalsIgnoreCase(view))
            out.remove("includedPermissions");
        if (!Boolean.TRUE.equals(out.get("deleted")))
            out.remove("deleted");
        out.put("etag", "BwW" + Integer.toHexString(r.hashCode()) + "=");
        return out;
    }

    Reply listRoles(Call call, String prefix) throws ApiError {
        boolean deleted = "true".equals(call.query.get("showDeleted"));
        List<Map<String, Object>> roles = new ArrayList<>();
        for (Map<String, Object> r : store.list(T + "iamRoles"))
            if (((String) r.get("name")).startsWith(prefix) && (deleted || !Boolean.TRUE.equals(r.get("deleted"))))
                roles.add(r);
        roles.sort(Comparator.comparing(r -> (String) r.get("name")));
        return rolePage(call.query.get("pageToken"), call.query.get("pageSize"), call.query.getOrDefault("view", "BASIC"), roles);
    }

    static Reply rolePage(String token, String size, String view, List<Map<String, Object>> roles) throws ApiError {
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : GoogleRoutes.page(roles, token, GoogleRoutes.size(size, 300, 1000), reply))
            out.add(renderRole(r, view));
        Map<String, Object> body = new LinkedHashMap<>();
        if (!out.isEmpty())
            body.put("roles", out);
        body.putAll(reply);
        return Reply.json(200, body);
    }

    Reply grantableRoles(Call call) throws ApiError {
        Map<String, Object> body = DirectoryApi.body(call);
        String full = String.valueOf(body.get("fullResourceName"));
        Map<String, Object> target = null;
        for (Map<String, Object> a : assets())
            if (a.get("name").equals(full))
                target = a;
        if (target == null)
            throw new ApiError(400, "Invalid resource name: " + full);
        List<String> owners = new ArrayList<>();
        owners.add((String) target.get("organization"));
        if (target.get("project") != null) {
            Map<String, Object> p = project(((String) target.get("project")).substring(9));
            owners.add("projects/" + p.get("projectId"));
        }
        List<Map<String, Object>> roles = new ArrayList<>();
        for (Map<String, Object> r : store.list(T + "iamRoles")) {
            String name = (String) r.get("name");
            if (Boolean.TRUE.equals(r.get("deleted")))
                continue;
            if (name.startsWith("roles/") || owners.contains(name.substring(0, name.indexOf("/roles/"))))
                roles.add(r);
        }
        roles.sort(Comparator.comparing(r -> (String) r.get("name")));
        Object size = body.get("pageSize");
        return rolePage((String) body.get("pageToken"), size == null ? null : String.valueOf(size),
                String.valueOf(body.getOrDefault("view", "BASIC")), roles);
    }

    Reply customRoles(Call call, String parent, String roleId, boolean undelete) throws ApiError {
        boolean known = parent.startsWith("organizations/") ? organization(parent.substring(14)) != null
                : project(parent.substring(9)) != null;
        if (!known)
            throw new ApiError(404, "Resource " + parent + " not found.");
        if (parent.startsWith("projects/"))
            parent = "projects/" + project(parent.substring(9)).get("projectId");
        String m = call.method;
        if (roleId == null && m.equals("GET"))
            return listRoles(call, parent + "/roles/");
        if (roleId == null && m.equals("POST"))
            return createRole(parent, DirectoryApi.body(call));
        String name = parent + "/roles/" + roleId;
        Map<String, Object> r = store.get(T + "iamRoles", name);
        if (r == null)
            throw new ApiError(404, "The role named " + name + " was not found.");
        if (undelete && m.equals("POST")) {
            r.remove("deleted");
            store.put(T + "iamRoles", name, r);
            return Reply.json(200, renderRole(r, "FULL"));
        }
        if (m.equals("GET"))
            return Reply.json(200, renderRole(r, call.query.getOrDefault("view", "FULL")));
        if (Boolean.TRUE.equals(r.get("deleted")))
            throw new ApiError(400, "You can't " + (m.equals("DELETE") ? "delete" : "update") + " role_id (" + roleId
                    + ") as it is already deleted.");
        if (m.equals("PATCH")) {
            Map<String, Object> body = DirectoryApi.body(call);
            String mask = call.query.get("updateMask");
            List<String> fields = mask == null || mask.isEmpty() ? new ArrayList<>(body.keySet()) : List.of(mask.split(","));
            for (String f : fields) {
                if (!List.of("title", "description", "includedPermissions", "stage").contains(f))
                    throw new ApiError(400, "Invalid update mask path: " + f);
                if (f.equals("includedPermissions"))
                    checkPermissions(body.get(f));
                if (f.equals("stage"))
                    checkStage(body.get(f));
                if (body.get(f) == null)
                    r.remove(f);
                else
                    r.put(f, body.get(f));
            }
            store.put(T + "iamRoles", name, r);
            return Reply.json(200, renderRole(r, "FULL"));
        }
        if (m.equals("DELETE")) {
            // A deleted role stays in the store, and the undelete branch above restores it at any
            // later time, whereas IAM allows undelete only for a limited period after deletion and
            // then purges the role.
            r.put("deleted", true);
            store.put(T + "iamRoles", name, r);
            return Reply.json(200, renderRole(r, "FULL"));
        }
        return notFound();
    }

    Reply createRole(String parent, Map<String, Object> body) throws ApiError {
        String roleId = (String) body.get("roleId");
        if (roleId == null || !roleId.matches("[a-zA-Z0-9_.]{3,64}"))
            throw new ApiError(400, "The role ID \"" + roleId + "\" is invalid. It must be 3 to 64 characters of letters,"
                    + " digits, underscores and periods.");
        String name = parent + "/roles/" + roleId;
        if (store.get(T + "iamRoles", name) != null)
            throw new ApiError(409, "A role named " + roleId + " in " + parent + " already exists.");
        Map<?, ?> given = body.get("role") instanceof Map ? (Map<?, ?>) body.get("role") : Map.of();
        checkPermissions(given.get("includedPermissions"));
        checkStage(given.get("stage"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", name);
        r.put("title", given.get("title") == null ? roleId : given.get("title"));
        r.put("description", given.get("description") == null ? "" : given.get("description"));
        r.put("includedPermissions", DirectoryApi.list(given.get("includedPermissions")));
        r.put("stage", given.get("stage") == null ? "ALPHA" : given.get("stage"));
        store.put(T + "iamRoles", name, r);
        return Reply.json(200, renderRole(r, "FULL"));
    }

    static void checkPermissions(Object value) throws ApiError {
        for (Object p : DirectoryApi.list(value))
            if (!String.valueOf(p).matches("[a-z0-9]+\\.[a-zA-Z0-9]+\\.[a-zA-Z0-9]+"))
                throw new ApiError(400, "Permission " + p + " is not valid.");
    }

    static void checkStage(Object stage) throws ApiError {
        if (stage != null && !List.of("ALPHA", "BETA", "GA", "DEPRECATED", "DISABLED", "EAP").contains(stage))
            throw new ApiError(400, "Invalid value at 'role.stage': " + stage);
    }

    Reply serviceAccounts(Call call, String projectKey, String key, String action, String rest) throws ApiError {
        String m = call.method;
        if (key == null) {
            Map<String, Object> p = project(projectKey);
            if (p == null)
                throw new ApiError(404, "Project " + projectKey + " not found.");
            if (m.equals("GET")) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> sa : store.list(T + "serviceAccounts"))
                    if (p.get("projectId").equals(sa.get("projectId")))
                        list.add(sa);
                Map<String, Object> reply = new LinkedHashMap<>();
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> sa : GoogleRoutes.page(list, call.query.get("pageToken"),
                        GoogleRoutes.size(call.query.get("pageSize"), 20, 100), reply))
                    out.add(renderAccount(sa));
                Map<String, Object> body = new LinkedHashMap<>();
                if (!out.isEmpty())
                    body.put("accounts", out);
                body.putAll(reply);
                return Reply.json(200, body);
            }
            if (m.equals("POST"))
                return Reply.json(200, renderAccount(createAccount(p, DirectoryApi.body(call))));
            return notFound();
        }
        Map<String, Object> sa = account(projectKey, key);
        String uniqueId = (String) sa.get("uniqueId");
        if (action == null && m.equals("GET"))
            return Reply.json(200, renderAccount(sa));
        if (action == null && m.equals("PATCH")) {
            Map<String, Object> body = DirectoryApi.body(call);
            Map<?, ?> given = body.get("serviceAccount") instanceof Map ? (Map<?, ?>) body.get("serviceAccount") : Map.of();
            String mask = (String) body.get("updateMask");
            if (mask == null || mask.isEmpty())
                throw new ApiError(400, "Missing update mask.");
            for (String f : mask.split(",")) {
                if (!f.equals("displayName") && !f.equals("description"))
                    throw new ApiError(400, "Invalid update mask path: " + f);
                sa.put(f, given.get(f) == null ? "" : given.get(f));
            }
            store.put(T + "serviceAccounts", uniqueId, sa);
            return Reply.json(200, renderAccount(sa));
        }
        if (action == null && m.equals("DELETE")) {
            store.remove(T + "serviceAccounts", uniqueId);
            String member = "serviceAccount:" + sa.get("email");
            for (Map<String, Object> policy : store.list(T + "policies")) {
                boolean changed = false;
                for (Object b : DirectoryApi.list(policy.get("bindings"))) {
                    @SuppressWarnings("unchecked")
                    List<Object> members = (List<Object>) ((Map<?, ?>) b).get("members");
                    int i = members == null ? -1 : members.indexOf(member);
                    if (i >= 0) {
                        members.set(i, "deleted:" + member + "?uid=" + uniqueId);
                        changed = true;
                    }
                }
                if (changed)
                    store.put(T + "policies", (String) policy.get("resource"), policy);
            }
            store.remove(T + "policies", IAM + "projects/" + sa.get("projectId") + "/serviceAccounts/" + uniqueId);
            for (Map<String, Object> x : store.list(T + "members"))
                if (uniqueId.equals(x.get("id")))
                    store.remove(T + "members", x.get("groupId") + "/" + uniqueId);
            return Reply.json(200, Map.of());
        }
        if (m.equals("POST") && ("enable".equals(action) || "disable".equals(action))) {
            sa.put("disabled", action.equals("disable"));
            store.put(T + "serviceAccounts", uniqueId, sa);
            return Reply.json(200, Map.of());
        }
        if (m.equals("POST") && ("getIamPolicy".equals(action) || "setIamPolicy".equals(action)))
            return policyCall(call, action, IAM + "projects/" + sa.get("projectId") + "/serviceAccounts/" + uniqueId,
                    rest.substring(0, rest.lastIndexOf(':')));
        return notFound();
    }

    Map<String, Object> createAccount(Map<String, Object> p, Map<String, Object> body) throws ApiError {
        String accountId = (String) body.get("accountId");
        if (accountId == null || !accountId.matches("[a-z]([-a-z0-9]{4,28}[a-z0-9])"))
            throw new ApiError(400, "Invalid account ID " + accountId + ". It must be 6 to 30 lowercase letters, digits or"
                    + " hyphens, starting with a letter and not ending with a hyphen.");
        String email = accountId + "@" + p.get("projectId") + ".iam.gserviceaccount.com";
        for (Map<String, Object> sa : store.list(T + "serviceAccounts"))
            if (email.equals(sa.get("email")))
                throw new ApiError(409, "Service account " + accountId + " already exists within project projects/"
                        + p.get("projectId") + ".");
        Map<?, ?> given = body.get("serviceAccount") instanceof Map ? (Map<?, ?>) body.get("serviceAccount") : Map.of();
        Map<String, Object> sa = new LinkedHashMap<>();
        sa.put("name", "projects/" + p.get("projectId") + "/serviceAccounts/" + email);
        sa.put("projectId", p.get("projectId"));
        sa.put("uniqueId", g.numericId(21));
        sa.put("email", email);
        sa.put("displayName", given.get("displayName") == null ? "" : given.get("displayName"));
        if (given.get("description") != null)
            sa.put("description", given.get("description"));
        sa.put("oauth2ClientId", sa.get("uniqueId"));
        sa.put("disabled", false);
        store.put(T + "serviceAccounts", (String) sa.get("uniqueId"), sa);
        return sa;
    }

    static Map<String, Object> renderAccount(Map<String, Object> sa) {
        Map<String, Object> out = new LinkedHashMap<>(sa);
        out.put("etag", "MDEwMjE5MjA=");
        return out;
    }
}
