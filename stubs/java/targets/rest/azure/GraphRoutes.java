// Stand-in for Microsoft Graph (graph.microsoft.com; the directory API that AzureADConnector calls, a cloud
// service not reachable here): the routes of Graph v1.0 (and /beta, the same) that the connector calls, on
// the REST stand-in, over the tenant's users, groups, directory roles, licences, service principals and
// app role assignments kept in its in-memory Store and seeded from stubs/data/azure (see Directory).
package targets.rest.azure;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.azure.Directory.GraphError;

/**
 * Every call carries "Authorization: Bearer" with a token from LoginRoutes, else 401
 * InvalidAuthenticationToken. Errors are Graph's {"error":{"code","message","innerError"}}.
 * <ul>
 * <li>/users: GET (list: $filter, $select, $expand=manager, $top up to 999, default 100, pages by
 * @odata.nextLink with $skiptoken), POST; /users/delta; /users/{id or userPrincipalName}: GET, PATCH,
 * DELETE; /memberOf (groups and directory roles, direct only); /manager, /manager/$ref (PUT, DELETE);
 * /assignLicense (POST: addLicenses, removeLicenses; the user needs a usageLocation and the SKU a free
 * unit); /appRoleAssignments (GET, POST, DELETE /{id}).</li>
 * <li>/groups: GET (list as users, $expand=owners or members), POST (security groups and Microsoft 365
 * "Unified" groups; Graph writes no other mail-enabled groups); /groups/delta; /groups/{id}: GET,
 * PATCH, DELETE; /members and /owners: GET, POST /$ref {"@odata.id"}, DELETE /{id}/$ref; /team (PUT:
 * needs a Unified group with an owner).</li>
 * <li>/directoryRoles (GET), /directoryRoles/{id} (GET), /members (GET, POST /$ref, DELETE /{id}/$ref);
 * /directoryObjects/{id}; /subscribedSkus (consumedUnits counted from the users); /servicePrincipals
 * (GET list with $expand=owners, GET one); /invitations (POST: a guest user); /identityProtection/riskyUsers.</li>
 * </ul>
 * Objects are named by their GUID ids (a user also by its userPrincipalName); a reference
 * ("@odata.id") must name an existing object by id, else 404. Writes are checked as Graph checks them:
 * unknown or read-only properties, required properties on create, verified domain of a
 * userPrincipalName, unique userPrincipalName, password complexity, existing members or owners.
 * $select names that are not properties of the type are left out of the answer rather than refused.
 * Delta: /users/delta and /groups/delta without a token give every object, paged, then an
 * @odata.deltaLink with $deltatoken; $deltatoken=latest gives only the link; a token gives what changed
 * since (changed objects, deleted ones as {"id", "@removed":{"reason":"changed"}}); with $select=members
 * a group carries "members@delta" (added members, removed ones with "@removed").
 */
@SuppressWarnings("unchecked")
public class GraphRoutes implements RestStandIn.Routes {

    static final int DEFAULT_TOP = 100, MAX_TOP = 999;

    static final List<String> USER_DEFAULT = List.of("businessPhones", "displayName", "givenName", "jobTitle", "mail",
            "mobilePhone", "officeLocation", "preferredLanguage", "surname", "userPrincipalName", "id");
    static final Set<String> USER_WRITABLE = set("aboutMe", "accountEnabled", "ageGroup", "birthday", "businessPhones", "city",
            "companyName", "consentProvidedForMinor", "country", "department", "displayName", "employeeHireDate",
            "employeeLeaveDateTime", "employeeId", "employeeOrgData", "employeeType", "faxNumber", "givenName", "identities",
            "interests", "jobTitle", "mail", "mailNickname", "mobilePhone", "mySite", "officeLocation",
            "onPremisesExtensionAttributes", "onPremisesImmutableId", "otherMails", "passwordPolicies", "passwordProfile",
            "pastProjects", "postalCode", "preferredDataLocation", "preferredLanguage", "preferredName", "responsibilities",
            "schools", "showInAddressList", "skills", "state", "streetAddress", "surname", "usageLocation",
            "userPrincipalName", "userType");
    static final Set<String> USER_READONLY = set("id", "assignedLicenses", "assignedPlans", "createdDateTime", "creationType",
            "deletedDateTime", "externalUserState", "externalUserStateChangeDateTime", "imAddresses", "isResourceAccount",
            "lastPasswordChangeDateTime", "legalAgeGroupClassification", "licenseAssignmentStates", "onPremisesDistinguishedName",
            "onPremisesDomainName", "onPremisesLastSyncDateTime", "onPremisesProvisioningErrors", "onPremisesSamAccountName",
            "onPremisesSecurityIdentifier", "onPremisesSyncEnabled", "onPremisesUserPrincipalName", "provisionedPlans",
            "proxyAddresses", "securityIdentifier", "signInSessionsValidFromDateTime");
    static final Set<String> GROUP_WRITABLE = set("allowExternalSenders", "assignedLabels", "autoSubscribeNewMembers",
            "classification", "description", "displayName", "groupTypes", "hideFromAddressLists", "hideFromOutlookClients",
            "isAssignableToRole", "mailEnabled", "mailNickname", "membershipRule", "membershipRuleProcessingState",
            "preferredDataLocation", "preferredLanguage", "securityEnabled", "theme", "uniqueName", "visibility");
    static final Set<String> GROUP_READONLY = set("id", "createdDateTime", "deletedDateTime", "expirationDateTime", "mail",
            "onPremisesDomainName", "onPremisesLastSyncDateTime", "onPremisesNetBiosName", "onPremisesProvisioningErrors",
            "onPremisesSamAccountName", "onPremisesSecurityIdentifier", "onPremisesSyncEnabled", "proxyAddresses",
            "renewedDateTime", "resourceProvisioningOptions", "securityIdentifier");

    private RestStandIn server;
    private Directory dir;

    static Set<String> set(String... names) {
        return new LinkedHashSet<>(List.of(names));
    }

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.dir = new Directory(server.store());
        dir.seed();
        // The beta path is answered by the same handlers as v1.0. Graph's beta endpoint has its
        // own properties and behaviour.
        server.route("*", "/v1.0/", call -> serve(call, "/v1.0/"));
        server.route("*", "/beta/", call -> serve(call, "/beta/"));
    }

    Reply serve(Call call, String version) {
        String token = call.bearer();
        if (token == null || token.isEmpty())
            return Directory.graphError(401, "InvalidAuthenticationToken", "Access token is empty.");
        // Only the token itself is checked here. The token's permissions are never weighed, so no
        // call is refused with 403 Authorization_RequestDenied, as Graph refuses a call whose
        // application or user lacks the privilege. No call is throttled either, whereas Graph can
        // answer 429 with Retry-After.
        if (!server.validToken(token))
            return Directory.graphError(401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience.");
        try {
            synchronized (dir.store) {
                List<String> seg = call.segments(version);
                String top = seg.isEmpty() ? "" : seg.get(0);
                switch (top) {
                case "users":
                    return users(call, version, seg);
                case "groups":
                    return groups(call, version, seg);
                case "directoryRoles":
                    return roles(call, version, seg);
                case "directoryObjects":
                    if (seg.size() == 2 && call.method.equals("GET"))
                        return Reply.json(200, typed(reference(seg.get(1), "directoryObjects"), call));
                    break;
                case "subscribedSkus":
                    if (seg.size() == 1 && call.method.equals("GET"))
                        return Reply.json(200, list(call, version, "subscribedSkus", skus()));
                    break;
                case "servicePrincipals":
                    return servicePrincipals(call, version, seg);
                case "invitations":
                    if (seg.size() == 1 && call.method.equals("POST"))
                        return invite(call, version);
                    break;
                case "identityProtection":
                    if (seg.size() == 2 && seg.get(1).equals("riskyUsers") && call.method.equals("GET"))
                        return Reply.json(200, list(call, version, "identityProtection/riskyUsers",
                                filtered(call, dir.store.list(Directory.RISKY))));
                    break;
                default:
                    break;
                }
                throw noSuchResource(call);
            }
        } catch (GraphError e) {
            return Directory.graphError(e.status, e.code, e.getMessage());
        } catch (GraphFilter.Invalid e) {
            return Directory.graphError(400, "BadRequest", "Invalid filter clause: " + e.getMessage());
        }
    }

    static GraphError noSuchResource(Call call) {
        return new GraphError(400, "BadRequest", "Resource not found for the segment '" + call.path.replaceAll("^.*/", "") + "'.");
    }

    // ---- users

    Reply users(Call call, String version, List<String> seg) {
        String m = call.method;
        if (seg.size() == 1) {
            // $orderby and $search are never read, so they are silently ignored here. Graph sorts
            // by $orderby and searches by $search (the latter with ConsistencyLevel: eventual).
            if (m.equals("GET"))
                return Reply.json(200, list(call, version, "users", shapeAll(filtered(call, dir.store.list(Directory.USERS)),
                        u -> userOut(u, call))));
            if (m.equals("POST"))
                return Reply.json(201, context(userOut(createUser(body(call)), call), version, "users/$entity"));
            throw noSuchResource(call);
        }
        if (seg.get(1).equals("delta") && seg.size() == 2 && m.equals("GET"))
            return delta(call, version, "users");
        // A path such as users/$count reaches this lookup as a user key and ends in 404. Graph
        // answers that path with the bare count (given ConsistencyLevel: eventual).
        Map<String, Object> user = dir.user(seg.get(1));
        if (user == null)
            throw Directory.notFound(seg.get(1));
        String id = (String) user.get("id");
        if (seg.size() == 2) {
            switch (m) {
            case "GET":
                return Reply.json(200, context(userOut(user, call), version, "users/$entity"));
            case "PATCH":
                updateUser(user, body(call));
                return Reply.empty(204);
            case "DELETE":
                deleteObject(id, "user");
                return Reply.empty(204);
            default:
                throw noSuchResource(call);
            }
        }
        String sub = seg.get(2);
        if (sub.equals("memberOf") && seg.size() == 3 && m.equals("GET")) {
            List<Map<String, Object>> of = new ArrayList<>();
            for (Map<String, Object> g : dir.store.list(Directory.GROUPS))
                if (Directory.ids(g.get("_members")).contains(id))
                    of.add(typed(withType(g, "group"), call));
            for (Map<String, Object> r : dir.store.list(Directory.ROLES))
                if (Directory.ids(r.get("_members")).contains(id))
                    of.add(typed(withType(r, "directoryRole"), call));
            return Reply.json(200, list(call, version, "directoryObjects", of));
        }
        if (sub.equals("manager")) {
            String manager = (String) user.get("_manager");
            if (seg.size() == 3 && m.equals("GET")) {
                Map<String, Object> mu = dir.user(manager);
                if (mu == null)
                    throw Directory.notFound("manager");
                return Reply.json(200, typed(withType(mu, "user"), call));
            }
            if (seg.size() == 4 && seg.get(3).equals("$ref") && m.equals("PUT")) {
                Map<String, Object> target = reference(refId(call, "manager"), "manager");
                if (!"user".equals(target.get("_type")) || id.equals(target.get("id")))
                    throw Directory.badRequest("Invalid value specified for property 'manager' of resource 'User'.");
                user.put("_manager", target.get("id"));
                touch(Directory.USERS, user);
                return Reply.empty(204);
            }
            if (seg.size() == 4 && seg.get(3).equals("$ref") && m.equals("DELETE")) {
                if (manager == null)
                    throw Directory.notFound("manager");
                user.remove("_manager");
                touch(Directory.USERS, user);
                return Reply.empty(204);
            }
        }
        if (sub.equals("assignLicense") && seg.size() == 3 && m.equals("POST"))
            return Reply.json(200, context(userOut(assignLicense(user, body(call)), call), version, "users/$entity"));
        if (sub.equals("appRoleAssignments"))
            return appRoleAssignments(call, version, seg, user);
        throw noSuchResource(call);
    }

    Map<String, Object> createUser(Map<String, Object> body) {
        checkProperties(body, USER_WRITABLE, USER_READONLY, "User");
        for (String required : List.of("accountEnabled", "displayName", "mailNickname", "userPrincipalName", "passwordProfile"))
            if (body.get(required) == null)
                throw Directory.badRequest("Property '" + required + "' is required when creating the entity.");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", Directory.newGuid());
        u.put("createdDateTime", Directory.now());
        u.put("userType", "Member");
        u.put("businessPhones", new ArrayList<>());
        u.put("assignedLicenses", new ArrayList<>());
        u.put("assignedPlans", new ArrayList<>());
        u.put("otherMails", new ArrayList<>());
        u.put("creationType", null);
        applyUser(u, body, true);
        List<Object> identities = new ArrayList<>();
        identities.add(Map.of("signInType", "userPrincipalName", "issuer", dir.tenant().get("initialDomain"),
                "issuerAssignedId", u.get("userPrincipalName")));
        u.putIfAbsent("identities", identities);
        u.put("_seq", dir.nextSeq());
        dir.store.put(Directory.USERS, (String) u.get("id"), u);
        return u;
    }

    void updateUser(Map<String, Object> user, Map<String, Object> body) {
        checkProperties(body, USER_WRITABLE, USER_READONLY, "User");
        applyUser(user, body, false);
        touch(Directory.USERS, user);
    }

    /** Sets the properties of a create or an update on a user, after Graph's checks. */
    void applyUser(Map<String, Object> u, Map<String, Object> body, boolean create) {
        String id = (String) u.get("id");
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String name = canonical(e.getKey(), USER_WRITABLE);
            Object value = e.getValue();
            switch (name) {
            case "userPrincipalName": {
                String upn = String.valueOf(value);
                int at = upn.lastIndexOf('@');
                if (at <= 0 || upn.indexOf(' ') >= 0)
                    throw Directory.badRequest("Invalid value specified for property 'userPrincipalName' of resource 'User'.");
                String domain = upn.substring(at + 1);
                if (((List<String>) dir.tenant().get("domains")).stream().noneMatch(d -> d.equalsIgnoreCase(domain)))
                    throw Directory.badRequest("The domain portion of the userPrincipalName property is invalid. You must use one of the verified domain names in your organization.");
                Map<String, Object> other = dir.user(upn);
                if (other != null && !other.get("id").equals(id))
                    throw Directory.badRequest("Another object with the same value for property userPrincipalName already exists.");
                u.put(name, upn);
                break;
            }
            case "onPremisesImmutableId":
                for (Map<String, Object> other : dir.store.list(Directory.USERS))
                    if (value != null && value.equals(other.get(name)) && !other.get("id").equals(id))
                        throw Directory.badRequest("Another object with the same value for property immutableId already exists.");
                u.put(name, value);
                break;
            case "mailNickname":
                // A user's mailNickname has no length limit here. Graph refuses one longer than 64
                // characters, as the group check in applyGroup does.
                if (value == null || !String.valueOf(value).matches("[A-Za-z0-9!#$%&'*+\\-/=?^_`{|}~.]+"))
                    throw Directory.badRequest("Invalid value specified for property 'mailNickname' of resource 'User'.");
                u.put(name, value);
                break;
            case "accountEnabled":
            case "showInAddressList":
                u.put(name, bool(name, value, "User"));
                break;
            case "usageLocation":
                // Any two letters are taken. Graph accepts only a known ISO 3166 country code, so
                // a pair such as QQ that it refuses passes here.
                if (value != null && !String.valueOf(value).matches("[A-Za-z]{2}"))
                    throw Directory.badRequest("Invalid value specified for property 'usageLocation' of resource 'User'.");
                u.put(name, value == null ? null : String.valueOf(value).toUpperCase());
                break;
            case "businessPhones":
            case "otherMails":
            case "interests":
            case "pastProjects":
            case "responsibilities":
            case "schools":
            case "skills":
                if (value != null && !(value instanceof List))
                    throw Directory.badRequest("Invalid value specified for property '" + name + "' of resource 'User'.");
                if (name.equals("businessPhones") && value != null && ((List<Object>) value).size() > 1)
                    throw Directory.badRequest("Invalid value specified for property 'businessPhones' of resource 'User'.");
                u.put(name, value == null ? new ArrayList<>() : value);
                break;
            case "passwordProfile": {
                if (!(value instanceof Map))
                    throw Directory.badRequest("Invalid value specified for property 'passwordProfile' of resource 'User'.");
                Map<String, Object> p = (Map<String, Object>) value;
                Map<String, Object> profile = u.get("_passwordProfile") == null ? new LinkedHashMap<>()
                        : new LinkedHashMap<>((Map<String, Object>) u.get("_passwordProfile"));
                for (Map.Entry<String, Object> pe : p.entrySet()) {
                    if (pe.getKey().equals("password"))
                        continue;
                    if (!pe.getKey().equals("forceChangePasswordNextSignIn") && !pe.getKey().equals("forceChangePasswordNextSignInWithMfa"))
                        throw Directory.badRequest("Property '" + pe.getKey() + "' does not exist as a declared property or extension property.");
                    profile.put(pe.getKey(), bool(pe.getKey(), pe.getValue(), "PasswordProfile"));
                }
                Object password = p.get("password");
                if (password != null) {
                    String pw = String.valueOf(password);
                    if (!complex(pw, u))
                        throw Directory.badRequest("The specified password does not comply with password complexity requirements. Please provide a different password.");
                    u.put("_password", pw);
                    u.put("lastPasswordChangeDateTime", Directory.now());
                } else if (create) {
                    throw Directory.badRequest("Invalid value specified for property 'passwordProfile' of resource 'User'.");
                }
                u.put("_passwordProfile", profile);
                break;
            }
            default:
                u.put(name, value);
            }
        }
    }

    /** Azure AD's password rule: 8 to 256 characters, three of upper, lower, digit and symbol, not the name. */
    static boolean complex(String pw, Map<String, Object> u) {
        if (pw.length() < 8 || pw.length() > 256)
            return false;
        int kinds = (pw.matches(".*[A-Z].*") ? 1 : 0) + (pw.matches(".*[a-z].*") ? 1 : 0) + (pw.matches(".*[0-9].*") ? 1 : 0)
                + (pw.matches(".*[^A-Za-z0-9].*") ? 1 : 0);
        String upn = String.valueOf(u.get("userPrincipalName"));
        String alias = upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn;
        return kinds >= 3 && !(alias.length() > 2 && pw.toLowerCase().contains(alias.toLowerCase()));
    }

    Map<String, Object> assignLicense(Map<String, Object> user, Map<String, Object> body) {
        List<Object> add = body.get("addLicenses") instanceof List ? (List<Object>) body.get("addLicenses") : null;
        List<Object> remove = body.get("removeLicenses") instanceof List ? (List<Object>) body.get("removeLicenses") : null;
        if (add == null || remove == null)
            throw Directory.badRequest("Invalid value specified for property 'addLicenses' and 'removeLicenses' of resource 'assignLicense'.");
        List<Map<String, Object>> licences = new ArrayList<>();
        for (Map<String, Object> l : (List<Map<String, Object>>) user.getOrDefault("assignedLicenses", List.of()))
            licences.add(new LinkedHashMap<>(l));
        for (Object skuId : remove) {
            sku(String.valueOf(skuId));
            if (!licences.removeIf(l -> String.valueOf(l.get("skuId")).equalsIgnoreCase(String.valueOf(skuId))))
                throw Directory.badRequest("User does not have a corresponding license.");
        }
        if (!add.isEmpty() && user.get("usageLocation") == null)
            throw Directory.badRequest("License assignment cannot be done for user with invalid usage location.");
        for (Object o : add) {
            Map<String, Object> a = (Map<String, Object>) o;
            Map<String, Object> sku = sku(String.valueOf(a.get("skuId")));
            String skuId = (String) sku.get("skuId");
            List<Object> disabled = a.get("disabledPlans") == null ? new ArrayList<>() : new ArrayList<>((List<Object>) a.get("disabledPlans"));
            for (Object plan : disabled)
                if (((List<Map<String, Object>>) sku.get("servicePlans")).stream().noneMatch(p -> String.valueOf(p.get("servicePlanId")).equalsIgnoreCase(String.valueOf(plan))))
                    throw Directory.badRequest("Service plan " + plan + " is not a part of the license " + skuId + ".");
            Map<String, Object> existing = null;
            for (Map<String, Object> l : licences)
                if (skuId.equalsIgnoreCase(String.valueOf(l.get("skuId"))))
                    existing = l;
            if (existing == null) {
                long enabled = ((Number) ((Map<String, Object>) sku.get("prepaidUnits")).get("enabled")).longValue();
                if (consumed(skuId) >= enabled)
                    throw Directory.badRequest("Subscription with SKU " + skuId + " does not have any available licenses.");
                existing = new LinkedHashMap<>();
                existing.put("disabledPlans", disabled);
                existing.put("skuId", skuId);
                licences.add(existing);
            } else {
                existing.put("disabledPlans", disabled);
            }
        }
        user.put("assignedLicenses", licences);
        dir.withPlans(user);
        touch(Directory.USERS, user);
        return user;
    }

    Map<String, Object> sku(String skuId) {
        for (Map<String, Object> s : dir.store.list(Directory.SKUS))
            if (String.valueOf(s.get("skuId")).equalsIgnoreCase(skuId))
                return s;
        throw Directory.badRequest("License " + skuId + " does not correspond to a valid company License.");
    }

    long consumed(String skuId) {
        long n = 0;
        for (Map<String, Object> u : dir.store.list(Directory.USERS))
            for (Map<String, Object> l : (List<Map<String, Object>>) u.getOrDefault("assignedLicenses", List.of()))
                if (skuId.equalsIgnoreCase(String.valueOf(l.get("skuId"))))
                    n++;
        return n;
    }

    List<Map<String, Object>> skus() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : dir.store.list(Directory.SKUS)) {
            s.put("consumedUnits", consumed((String) s.get("skuId")));
            out.add(Directory.visible(s));
        }
        return out;
    }

    Reply appRoleAssignments(Call call, String version, List<String> seg, Map<String, Object> user) {
        String id = (String) user.get("id");
        if (seg.size() == 3 && call.method.equals("GET")) {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> a : dir.store.list(Directory.ASSIGNMENTS))
                if (id.equals(a.get("principalId")))
                    mine.add(a);
            return Reply.json(200, list(call, version, "users('" + id + "')/appRoleAssignments", mine));
        }
        if (seg.size() == 3 && call.method.equals("POST")) {
            Map<String, Object> body = body(call);
            if (!id.equalsIgnoreCase(String.valueOf(body.get("principalId"))))
                throw Directory.badRequest("Invalid value specified for property 'principalId' of resource 'AppRoleAssignment'.");
            String resourceId = String.valueOf(body.get("resourceId"));
            Map<String, Object> spn = Directory.isGuid(resourceId) ? dir.store.get(Directory.SPNS, resourceId.toLowerCase()) : null;
            if (spn == null)
                throw Directory.notFound(resourceId);
            String roleId = String.valueOf(body.get("appRoleId"));
            List<Map<String, Object>> roles = (List<Map<String, Object>>) spn.getOrDefault("appRoles", List.of());
            boolean known = roles.stream().anyMatch(r -> roleId.equalsIgnoreCase(String.valueOf(r.get("id"))) && !Boolean.FALSE.equals(r.get("isEnabled")))
                    || (roles.isEmpty() && roleId.equals("00000000-0000-0000-0000-000000000000"));
            if (!known)
                throw Directory.badRequest("Permission being assigned was not found on application '" + spn.get("appId") + "'.");
            for (Map<String, Object> a : dir.store.list(Directory.ASSIGNMENTS))
                if (id.equals(a.get("principalId")) && spn.get("id").equals(a.get("resourceId")) && roleId.equalsIgnoreCase(String.valueOf(a.get("appRoleId"))))
                    throw Directory.badRequest("Permission being assigned already exists on the object");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(Directory.newGuid().getBytes(StandardCharsets.US_ASCII)).substring(0, 43));
            a.put("deletedDateTime", null);
            a.put("appRoleId", roleId);
            a.put("createdDateTime", Directory.now());
            a.put("principalDisplayName", user.get("displayName"));
            a.put("principalId", id);
            a.put("principalType", "User");
            a.put("resourceDisplayName", spn.get("displayName"));
            a.put("resourceId", spn.get("id"));
            dir.store.put(Directory.ASSIGNMENTS, (String) a.get("id"), a);
            return Reply.json(201, context(a, version, "users('" + id + "')/appRoleAssignments/$entity"));
        }
        if (seg.size() == 4 && call.method.equals("DELETE")) {
            Map<String, Object> a = dir.store.get(Directory.ASSIGNMENTS, seg.get(3));
            if (a == null || !id.equals(a.get("principalId")))
                throw Directory.notFound(seg.get(3));
            dir.store.remove(Directory.ASSIGNMENTS, seg.get(3));
            return Reply.empty(204);
        }
        throw noSuchResource(call);
    }

    Reply invite(Call call, String version) {
        Map<String, Object> body = body(call);
        String email = (String) body.get("invitedUserEmailAddress");
        if (email == null || !email.contains("@"))
            throw Directory.badRequest("The invited user email address is invalid.");
        if (body.get("inviteRedirectUrl") == null)
            throw Directory.badRequest("The invite redirect URL is required.");
        String type = body.get("invitedUserType") == null ? "Guest" : String.valueOf(body.get("invitedUserType"));
        if (!type.equals("Guest") && !type.equals("Member"))
            throw Directory.badRequest("Invalid value specified for property 'invitedUserType' of resource 'Invitation'.");
        Map<String, Object> user = null;
        for (Map<String, Object> u : dir.store.list(Directory.USERS))
            if (email.equalsIgnoreCase(String.valueOf(u.get("mail"))))
                user = u;
        if (user == null) {
            user = new LinkedHashMap<>();
            String alias = email.replace('@', '_');
            user.put("id", Directory.newGuid());
            user.put("createdDateTime", Directory.now());
            user.put("accountEnabled", true);
            user.put("businessPhones", new ArrayList<>());
            user.put("displayName", body.get("invitedUserDisplayName") != null ? body.get("invitedUserDisplayName") : email.substring(0, email.indexOf('@')));
            user.put("mail", email);
            user.put("mailNickname", alias);
            user.put("userPrincipalName", alias + "#EXT#@" + dir.tenant().get("initialDomain"));
            user.put("userType", type);
            user.put("creationType", "Invitation");
            user.put("externalUserState", "PendingAcceptance");
            user.put("externalUserStateChangeDateTime", Directory.now());
            user.put("otherMails", new ArrayList<>(List.of(email)));
            user.put("assignedLicenses", new ArrayList<>());
            user.put("assignedPlans", new ArrayList<>());
            user.put("_seq", dir.nextSeq());
            dir.store.put(Directory.USERS, (String) user.get("id"), user);
        }
        Map<String, Object> inv = new LinkedHashMap<>();
        inv.put("id", Directory.newGuid());
        inv.put("inviteRedeemUrl", "https://login.microsoftonline.com/redeem?rd=" + URLEncoder.encode(Directory.newGuid(), StandardCharsets.UTF_8));
        inv.put("invitedUserDisplayName", user.get("displayName"));
        inv.put("invitedUserType", type);
        inv.put("invitedUserEmailAddress", email);
        // The flag is only echoed back, and no message is sent. Graph mails the invitation when
        // sendInvitationMessage is true.
        inv.put("sendInvitationMessage", Boolean.TRUE.equals(body.get("sendInvitationMessage")));
        inv.put("resetRedemption", false);
        inv.put("inviteRedirectUrl", body.get("inviteRedirectUrl"));
        inv.put("status", "PendingAcceptance");
        inv.put("invitedUserMessageInfo", body.getOrDefault("invitedUserMessageInfo", Map.of("messageLanguage", "en-US", "ccRecipients", List.of())));
        inv.put("invitedUser", Map.of("id", user.get("id")));
        return Reply.json(201, context(inv, version, "invitations/$entity"));
    }

    // ---- groups

    Reply groups(Call call, String version, List<String> seg) {
        String m = call.method;
        if (seg.size() == 1) {
            if (m.equals("GET"))
                return Reply.json(200, list(call, version, "groups", shapeAll(filtered(call, dir.store.list(Directory.GROUPS)),
                        g -> groupOut(g, call))));
            if (m.equals("POST"))
                return Reply.json(201, context(groupOut(createGroup(body(call)), call), version, "groups/$entity"));
            throw noSuchResource(call);
        }
        if (seg.get(1).equals("delta") && seg.size() == 2 && m.equals("GET"))
            return delta(call, version, "groups");
        Map<String, Object> group = group(seg.get(1));
        String id = (String) group.get("id");
        if (seg.size() == 2) {
            switch (m) {
            case "GET":
                return Reply.json(200, context(groupOut(group, call), version, "groups/$entity"));
            case "PATCH":
                updateGroup(group, body(call));
                return Reply.empty(204);
            case "DELETE":
                deleteObject(id, "group");
                return Reply.empty(204);
            default:
                throw noSuchResource(call);
            }
        }
        String sub = seg.get(2);
        if (sub.equals("members") || sub.equals("owners"))
            return links(call, version, seg, group, Directory.GROUPS, sub);
        if (sub.equals("team") && seg.size() == 3 && m.equals("PUT"))
            return team(call, version, group);
        throw noSuchResource(call);
    }

    Map<String, Object> group(String id) {
        if (!Directory.isGuid(id))
            throw Directory.badRequest("Invalid object identifier '" + id + "'.");
        Map<String, Object> g = dir.store.get(Directory.GROUPS, id.toLowerCase());
        if (g == null)
            throw Directory.notFound(id);
        return g;
    }

    Map<String, Object> createGroup(Map<String, Object> body) {
        checkProperties(body, GROUP_WRITABLE, GROUP_READONLY, "Group");
        for (String required : List.of("displayName", "mailEnabled", "mailNickname", "securityEnabled"))
            if (body.get(required) == null)
                throw Directory.badRequest("Property '" + required + "' is required when creating the entity.");
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", Directory.newGuid());
        g.put("deletedDateTime", null);
        g.put("classification", null);
        g.put("createdDateTime", Directory.now());
        g.put("description", null);
        g.put("groupTypes", new ArrayList<>());
        g.put("mail", null);
        g.put("proxyAddresses", new ArrayList<>());
        g.put("renewedDateTime", Directory.now());
        g.put("resourceProvisioningOptions", new ArrayList<>());
        g.put("visibility", null);
        applyGroup(g, body);
        g.put("_members", new ArrayList<>());
        g.put("_owners", new ArrayList<>());
        g.put("_seq", dir.nextSeq());
        dir.store.put(Directory.GROUPS, (String) g.get("id"), g);
        return g;
    }

    void updateGroup(Map<String, Object> group, Map<String, Object> body) {
        checkProperties(body, GROUP_WRITABLE, GROUP_READONLY, "Group");
        applyGroup(group, body);
        touch(Directory.GROUPS, group);
    }

    void applyGroup(Map<String, Object> g, Map<String, Object> body) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String name = canonical(e.getKey(), GROUP_WRITABLE);
            Object value = e.getValue();
            if (name.equals("mailEnabled") || name.equals("securityEnabled") || name.equals("isAssignableToRole"))
                value = bool(name, value, "Group");
            if (name.equals("groupTypes") && !(value instanceof List))
                throw Directory.badRequest("Invalid value specified for property 'groupTypes' of resource 'Group'.");
            if (name.equals("mailNickname") && (value == null || !String.valueOf(value).matches("[A-Za-z0-9!#$%&'*+\\-/=?^_`{|}~.]{1,64}")))
                throw Directory.badRequest("Invalid value specified for property 'mailNickname' of resource 'Group'.");
            if (name.equals("displayName") && (value == null || String.valueOf(value).isBlank()))
                throw Directory.badRequest("Invalid value specified for property 'displayName' of resource 'Group'.");
            g.put(name, value);
        }
        boolean unified = ((List<Object>) g.getOrDefault("groupTypes", List.of())).contains("Unified");
        if (Boolean.TRUE.equals(g.get("mailEnabled")) && !unified && (body.containsKey("mailEnabled") || body.containsKey("groupTypes")))
            throw Directory.badRequest("The service does not currently support writes of mail-enabled groups. Please ensure that the mail-enablement property is unset or is set to false.");
        if (unified && g.get("mail") == null) {
            String mail = g.get("mailNickname") + "@" + dir.tenant().get("defaultDomain");
            for (Map<String, Object> other : dir.store.list(Directory.GROUPS))
                if (mail.equalsIgnoreCase(String.valueOf(other.get("mail"))))
                    throw Directory.badRequest("Another object with the same value for property proxyAddresses already exists.");
            g.put("mail", mail);
            g.put("proxyAddresses", new ArrayList<>(List.of("SMTP:" + mail)));
            g.putIfAbsent("visibility", "Public");
            if (g.get("visibility") == null)
                g.put("visibility", "Public");
        }
    }

    Reply team(Call call, String version, Map<String, Object> group) {
        if (!((List<Object>) group.getOrDefault("groupTypes", List.of())).contains("Unified"))
            throw new GraphError(400, "BadRequest", "Teams can only be created for Microsoft 365 (Unified) groups.");
        if (Directory.ids(group.get("_owners")).isEmpty())
            throw new GraphError(400, "BadRequest", "Team owner not found for group " + group.get("id") + ".");
        List<Object> options = new ArrayList<>((List<Object>) group.getOrDefault("resourceProvisioningOptions", List.of()));
        if (options.contains("Team"))
            throw new GraphError(409, "Conflict", "Team already exists for group " + group.get("id") + ".");
        options.add("Team");
        group.put("resourceProvisioningOptions", options);
        touch(Directory.GROUPS, group);
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("id", group.get("id"));
        team.put("displayName", group.get("displayName"));
        team.put("description", group.get("description"));
        team.put("isArchived", false);
        Object config = call.json();
        if (config instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) config).entrySet())
                if (!e.getKey().startsWith("@"))
                    team.putIfAbsent(e.getKey(), e.getValue());
        return Reply.json(201, context(team, version, "teams/$entity"));
    }

    // ---- directory roles

    Reply roles(Call call, String version, List<String> seg) {
        if (seg.size() == 1 && call.method.equals("GET")) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> r : filtered(call, dir.store.list(Directory.ROLES)))
                all.add(select(Directory.visible(r), call, null));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("@odata.context", base(call) + version.substring(1) + "$metadata#directoryRoles");
            body.put("value", all);
            return Reply.json(200, body);
        }
        // Only reads are served. Graph also takes POST /directoryRoles with a roleTemplateId to
        // activate a role, which here falls to noSuchResource.
        if (seg.size() < 2)
            throw noSuchResource(call);
        if (!Directory.isGuid(seg.get(1)))
            throw Directory.badRequest("Invalid object identifier '" + seg.get(1) + "'.");
        Map<String, Object> role = dir.store.get(Directory.ROLES, seg.get(1).toLowerCase());
        if (role == null)
            throw Directory.notFound(seg.get(1));
        if (seg.size() == 2 && call.method.equals("GET"))
            return Reply.json(200, context(select(Directory.visible(role), call, null), version, "directoryRoles/$entity"));
        if (seg.get(2).equals("members"))
            return links(call, version, seg, role, Directory.ROLES, "members");
        throw noSuchResource(call);
    }

    // ---- members and owners of groups and roles

    /** GET .../{members|owners}, POST .../$ref {"@odata.id"}, DELETE .../{id}/$ref. */
    Reply links(Call call, String version, List<String> seg, Map<String, Object> owner, String table, String relation) {
        String field = "_" + relation;
        List<String> ids = Directory.ids(owner.get(field));
        String m = call.method;
        if (seg.size() == 3 && m.equals("GET")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : ids) {
                Map<String, Object> o = dir.object(id);
                if (o != null)
                    out.add(typed(o, call));
            }
            return Reply.json(200, list(call, version, "directoryObjects", out));
        }
        if (seg.size() == 4 && seg.get(3).equals("$ref") && m.equals("POST")) {
            Map<String, Object> target = reference(refId(call, relation), relation);
            String type = (String) target.get("_type");
            boolean allowed = relation.equals("owners") ? type.equals("user") || type.equals("servicePrincipal")
                    : table.equals(Directory.ROLES) ? type.equals("user") || type.equals("servicePrincipal")
                            || (type.equals("group") && Boolean.TRUE.equals(target.get("isAssignableToRole")))
                    : !type.equals("directoryRole") && !target.get("id").equals(owner.get("id"))
                            && !(type.equals("group") && ((List<Object>) owner.getOrDefault("groupTypes", List.of())).contains("Unified"));
            if (!allowed)
                throw Directory.badRequest("Unsupported referenced-object resource identifier for link property '" + relation + "'.");
            String tid = (String) target.get("id");
            if (ids.contains(tid))
                throw Directory.badRequest("One or more added object references already exist for the following modified properties: '" + relation + "'.");
            ids.add(tid);
            owner.put(field, ids);
            linkChanged(table, owner, relation, tid, type, false);
            return Reply.empty(204);
        }
        if (seg.size() == 5 && seg.get(4).equals("$ref") && m.equals("DELETE")) {
            String tid = seg.get(3).toLowerCase();
            if (!ids.remove(tid))
                throw Directory.notFound(seg.get(3));
            Map<String, Object> target = dir.object(tid);
            owner.put(field, ids);
            linkChanged(table, owner, relation, tid, target == null ? "user" : (String) target.get("_type"), true);
            return Reply.empty(204);
        }
        throw noSuchResource(call);
    }

    void linkChanged(String table, Map<String, Object> owner, String relation, String memberId, String type, boolean removed) {
        if (table.equals(Directory.GROUPS)) {
            long seq = touch(table, owner);
            if (relation.equals("members")) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("seq", seq);
                entry.put("groupId", owner.get("id"));
                entry.put("memberId", memberId);
                entry.put("type", type);
                entry.put("removed", removed);
                dir.store.put(Directory.MEMBER_LOG, String.valueOf(seq), entry);
            }
        } else {
            dir.store.put(table, (String) owner.get("id"), owner);
        }
    }

    /** The object that a body's "@odata.id" names: .../{users|groups|directoryObjects|...}/{id}. */
    String refId(Call call, String relation) {
        Map<String, Object> body = body(call);
        Object ref = body.get("@odata.id");
        if (!(ref instanceof String))
            throw Directory.badRequest("Invalid request body: '@odata.id' is required for link property '" + relation + "'.");
        String url = ((String) ref).replaceAll("[?#].*$", "").replaceAll("/+$", "");
        String[] parts = url.split("/");
        if (parts.length < 2 || !List.of("directoryObjects", "users", "groups", "servicePrincipals", "directoryRoles", "contacts", "devices")
                .contains(parts[parts.length - 2]))
            throw Directory.badRequest("Unsupported referenced-object resource identifier for link property '" + relation + "'.");
        return java.net.URLDecoder.decode(parts[parts.length - 1], StandardCharsets.UTF_8);
    }

    /** An existing object named by id, else 404 (a name that is not an id names nothing here). */
    Map<String, Object> reference(String id, String what) {
        Map<String, Object> o = Directory.isGuid(id) ? dir.object(id) : null;
        if (o == null)
            throw Directory.notFound(id);
        return o;
    }

    // ---- service principals

    Reply servicePrincipals(Call call, String version, List<String> seg) {
        // Only GET is served. Graph also creates, updates and deletes service principals, which
        // here answer 400 for the segment.
        if (!call.method.equals("GET"))
            throw noSuchResource(call);
        if (seg.size() == 1)
            return Reply.json(200, list(call, version, "servicePrincipals",
                    shapeAll(filtered(call, dir.store.list(Directory.SPNS)), s -> spnOut(s, call))));
        if (seg.size() == 2) {
            if (!Directory.isGuid(seg.get(1)))
                throw Directory.badRequest("Invalid object identifier '" + seg.get(1) + "'.");
            Map<String, Object> s = dir.store.get(Directory.SPNS, seg.get(1).toLowerCase());
            if (s == null)
                throw Directory.notFound(seg.get(1));
            return Reply.json(200, context(spnOut(s, call), version, "servicePrincipals/$entity"));
        }
        throw noSuchResource(call);
    }

    Map<String, Object> spnOut(Map<String, Object> s, Call call) {
        Map<String, Object> out = select(Directory.visible(s), call, null);
        if (expands(call).contains("owners")) {
            List<Map<String, Object>> owners = new ArrayList<>();
            for (String id : Directory.ids(s.get("_owners"))) {
                Map<String, Object> o = dir.object(id);
                if (o != null)
                    owners.add(typed(o, null));
            }
            out.put("owners", owners);
        }
        return out;
    }

    // ---- delta

    /**
     * users/delta and groups/delta. Tokens are opaque to the client: a delta token holds the change
     * number it was made at; a skip token the change numbers of its round and how far it has come.
     */
    Reply delta(Call call, String version, String kind) {
        String table = kind.equals("users") ? Directory.USERS : Directory.GROUPS;
        String deltaToken = query(call, "$deltatoken"), skipToken = query(call, "$skiptoken");
        long since, upto;
        int offset = 0;
        long now = dir.seq();
        if (skipToken != null) {
            String[] t = decode(skipToken, kind, 4);
            since = Long.parseLong(t[1]);
            upto = Long.parseLong(t[2]);
            offset = Integer.parseInt(t[3]);
        } else if (deltaToken != null) {
            if (deltaToken.equalsIgnoreCase("latest")) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("@odata.context", base(call) + version.substring(1) + "$metadata#" + kind);
                body.put("@odata.deltaLink", deltaLink(call, version, kind, now));
                body.put("value", List.of());
                return Reply.json(200, body);
            }
            since = Long.parseLong(decode(deltaToken, kind, 2)[1]);
            upto = now;
        } else {
            since = -1;
            upto = now;
        }
        boolean membersOnly = selectNames(call) != null && selectNames(call).size() == 1
                && selectNames(call).get(0).equalsIgnoreCase("members");
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Map<String, Object> o : dir.store.list(table)) {
            long seq = ((Number) o.getOrDefault("_seq", 0L)).longValue();
            if (seq > upto || seq <= since)
                continue;
            Map<String, Object> out;
            if (kind.equals("users")) {
                out = userOut(o, call);
            } else {
                out = membersOnly ? new LinkedHashMap<>(Map.of("id", o.get("id"))) : groupOut(o, call);
                if (selectNames(call) != null && selectNames(call).stream().anyMatch(n -> n.equalsIgnoreCase("members"))) {
                    List<Map<String, Object>> delta = new ArrayList<>();
                    if (since < 0) {
                        for (String mid : Directory.ids(o.get("_members"))) {
                            Map<String, Object> mo = dir.object(mid);
                            delta.add(new LinkedHashMap<>(Map.of("@odata.type", "#microsoft.graph." + (mo == null ? "user" : mo.get("_type")), "id", mid)));
                        }
                    } else {
                        for (Map<String, Object> e : dir.store.list(Directory.MEMBER_LOG)) {
                            long s = ((Number) e.get("seq")).longValue();
                            if (s > since && s <= upto && o.get("id").equals(e.get("groupId"))) {
                                Map<String, Object> d = new LinkedHashMap<>();
                                d.put("@odata.type", "#microsoft.graph." + e.get("type"));
                                d.put("id", e.get("memberId"));
                                if (Boolean.TRUE.equals(e.get("removed")))
                                    d.put("@removed", Map.of("reason", "deleted"));
                                delta.add(d);
                            }
                        }
                    }
                    out.remove("members");
                    out.put("members@delta", delta);
                }
            }
            changes.add(out);
        }
        if (since >= 0)
            for (Map<String, Object> d : dir.store.list(Directory.DELETED)) {
                long seq = ((Number) d.get("seq")).longValue();
                if (seq > since && seq <= upto && kind.startsWith(String.valueOf(d.get("kind")))) {
                    Map<String, Object> gone = new LinkedHashMap<>();
                    gone.put("id", d.get("id"));
                    gone.put("@removed", Map.of("reason", "changed"));
                    changes.add(gone);
                }
            }
        int size = pageSize(call);
        List<Map<String, Object>> page = changes.subList(Math.min(offset, changes.size()), Math.min(offset + size, changes.size()));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("@odata.context", base(call) + version.substring(1) + "$metadata#" + kind);
        if (offset + size < changes.size())
            body.put("@odata.nextLink", link(call, "$skiptoken", encode(kind + ":" + since + ":" + upto + ":" + (offset + size)), "$deltatoken"));
        else
            body.put("@odata.deltaLink", deltaLink(call, version, kind, upto));
        body.put("value", new ArrayList<>(page));
        return Reply.json(200, body);
    }

    String deltaLink(Call call, String version, String kind, long seq) {
        return link(call, "$deltatoken", encode(kind + ":" + seq), "$skiptoken");
    }

    /** The page size of a delta round: Prefer odata.maxpagesize, else 100. */
    static int pageSize(Call call) {
        String prefer = call.header("Prefer");
        if (prefer != null && prefer.contains("odata.maxpagesize=")) {
            try {
                return Math.max(1, Integer.parseInt(prefer.replaceAll(".*odata.maxpagesize=(\\d+).*", "$1")));
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return DEFAULT_TOP;
    }

    static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A token of this stand-in for this kind of list, split in its n parts; else 400 as Graph answers. */
    static String[] decode(String token, String kind, int n) {
        try {
            String[] t = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(":");
            if (t.length == n && t[0].equals(kind)) {
                for (int i = 1; i < n; i++)
                    Long.parseLong(t[i]);
                return t;
            }
        } catch (IllegalArgumentException e) {
            // answered below
        }
        throw new GraphError(400, "Request_BadRequest", "Badly formed token.");
    }

    // ---- deleting

    /** Removes a user or group with its links, and leaves a tombstone for delta. */
    void deleteObject(String id, String kind) {
        for (Map<String, Object> g : dir.store.list(Directory.GROUPS)) {
            List<String> members = Directory.ids(g.get("_members")), owners = Directory.ids(g.get("_owners"));
            boolean member = members.remove(id), owned = owners.remove(id);
            if (member || owned) {
                g.put("_members", members);
                g.put("_owners", owners);
                linkChanged(Directory.GROUPS, g, member ? "members" : "owners", id, kind, true);
            }
        }
        for (Map<String, Object> r : dir.store.list(Directory.ROLES)) {
            List<String> members = Directory.ids(r.get("_members"));
            if (members.remove(id)) {
                r.put("_members", members);
                dir.store.put(Directory.ROLES, (String) r.get("id"), r);
            }
        }
        if (kind.equals("user")) {
            for (Map<String, Object> u : dir.store.list(Directory.USERS))
                if (id.equals(u.get("_manager"))) {
                    u.remove("_manager");
                    touch(Directory.USERS, u);
                }
            for (Map<String, Object> a : dir.store.list(Directory.ASSIGNMENTS))
                if (id.equals(a.get("principalId")))
                    dir.store.remove(Directory.ASSIGNMENTS, (String) a.get("id"));
            Map<String, Object> risky = dir.store.get(Directory.RISKY, id);
            if (risky != null) {
                risky.put("isDeleted", true);
                dir.store.put(Directory.RISKY, id, risky);
            }
            // The user is removed outright. Graph moves a deleted user to deleted items, where it
            // can be restored for 30 days.
            dir.store.remove(Directory.USERS, id);
        } else {
            // Every group is removed outright here. Graph keeps a deleted Microsoft 365 (Unified)
            // group restorable in deleted items for 30 days.
            dir.store.remove(Directory.GROUPS, id);
        }
        long seq = dir.nextSeq();
        dir.store.put(Directory.DELETED, id, Map.of("id", id, "kind", kind, "seq", seq));
    }

    /** Stores a changed user or group under a new change number; returns the number. */
    long touch(String table, Map<String, Object> o) {
        long seq = dir.nextSeq();
        o.put("_seq", seq);
        dir.store.put(table, (String) o.get("id"), o);
        return seq;
    }

    // ---- answers

    Map<String, Object> userOut(Map<String, Object> u, Call call) {
        Map<String, Object> out = select(Directory.visible(u), call, USER_DEFAULT);
        out.remove("passwordProfile");
        if (selectNames(call) != null && selectNames(call).stream().anyMatch(n -> n.equalsIgnoreCase("passwordProfile")))
            out.put("passwordProfile", null);
        if (expands(call).contains("manager")) {
            Map<String, Object> manager = dir.user((String) u.get("_manager"));
            if (manager != null)
                out.put("manager", typed(withType(manager, "user"), null));
        }
        return out;
    }

    Map<String, Object> groupOut(Map<String, Object> g, Call call) {
        Map<String, Object> out = select(Directory.visible(g), call, null);
        for (String relation : List.of("owners", "members"))
            if (expands(call).contains(relation)) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : Directory.ids(g.get("_" + relation))) {
                    Map<String, Object> o = dir.object(id);
                    if (o != null && list.size() < 20)
                        list.add(typed(o, null));
                }
                out.put(relation, list);
            }
        return out;
    }

    /** A directory object with its "@odata.type", with its default properties (or the $select). */
    Map<String, Object> typed(Map<String, Object> o, Call call) {
        String type = (String) o.get("_type");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@odata.type", "#microsoft.graph." + type);
        Map<String, Object> body = type.equals("user") ? select(Directory.visible(o), call, USER_DEFAULT)
                : select(Directory.visible(o), call, null);
        body.remove("passwordProfile");
        out.putAll(body);
        return out;
    }

    static Map<String, Object> withType(Map<String, Object> o, String type) {
        o.put("_type", type);
        return o;
    }

    /** The $select'ed properties (null when selected but unset), else the given defaults, else all. */
    static Map<String, Object> select(Map<String, Object> o, Call call, List<String> defaults) {
        List<String> names = call == null ? null : selectNames(call);
        if (names == null && defaults == null)
            return o;
        Map<String, Object> out = new LinkedHashMap<>();
        if (names == null) {
            for (String d : defaults)
                out.put(d, o.get(d));
            return out;
        }
        for (String n : names) {
            String key = null;
            for (String k : o.keySet())
                if (k.equalsIgnoreCase(n))
                    key = k;
            if (key != null)
                out.put(key, o.get(key));
            else if (USER_WRITABLE.contains(n) || USER_READONLY.contains(n) || GROUP_WRITABLE.contains(n) || GROUP_READONLY.contains(n))
                out.put(n, null);
        }
        return out;
    }

    static List<String> selectNames(Call call) {
        String s = query(call, "$select");
        if (s == null || s.isBlank())
            return null;
        List<String> names = new ArrayList<>();
        for (String n : s.split(","))
            if (!n.isBlank())
                names.add(n.trim());
        return names;
    }

    static List<String> expands(Call call) {
        String s = call == null ? null : query(call, "$expand");
        List<String> names = new ArrayList<>();
        if (s != null)
            for (String n : s.split(","))
                names.add(n.trim().replaceAll("\\(.*$", ""));
        return names;
    }

    /** A query option by name without regard to case ($deltaToken and $deltatoken are one). */
    static String query(Call call, String name) {
        for (Map.Entry<String, String> e : call.query.entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                return e.getValue();
        return null;
    }

    /** The records that pass $filter (all when there is none). */
    List<Map<String, Object>> filtered(Call call, List<Map<String, Object>> records) {
        String text = query(call, "$filter");
        if (text == null || text.isBlank())
            return records;
        GraphFilter f = new GraphFilter(text);
        if (f.advanced && !"eventual".equalsIgnoreCase(call.header("ConsistencyLevel")))
            throw new GraphError(400, "Request_UnsupportedQuery", "Unsupported Query.");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records)
            if (f.test(Directory.visible(r)))
                out.add(r);
        return out;
    }

    static List<Map<String, Object>> shapeAll(List<Map<String, Object>> records, java.util.function.Function<Map<String, Object>, Map<String, Object>> shape) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records)
            out.add(shape.apply(r));
        return out;
    }

    /** A collection: "value" with one page of items ($top, default 100), "@odata.nextLink" when more follow. */
    Map<String, Object> list(Call call, String version, String context, List<Map<String, Object>> items) {
        int top = DEFAULT_TOP;
        String t = query(call, "$top");
        if (t != null) {
            try {
                top = Integer.parseInt(t.trim());
            } catch (NumberFormatException e) {
                top = -1;
            }
            if (top < 1 || top > MAX_TOP)
                throw new GraphError(400, "Request_BadRequest", "Invalid page size specified: '" + t + "'. Must be between 1 and 999 inclusive.");
        }
        int offset = 0;
        String skip = query(call, "$skiptoken");
        if (skip != null)
            offset = Integer.parseInt(decode(skip, "page", 2)[1]);
        Map<String, Object> body = new LinkedHashMap<>();
        // The context and any nextLink name the address the client called (see base). Graph names
        // graph.microsoft.com in both, so the links here lead the client's next page back to this
        // server.
        body.put("@odata.context", base(call) + version.substring(1) + "$metadata#" + context);
        if ("true".equalsIgnoreCase(query(call, "$count")) && "eventual".equalsIgnoreCase(call.header("ConsistencyLevel")))
            body.put("@odata.count", items.size());
        if (offset + top < items.size())
            body.put("@odata.nextLink", link(call, "$skiptoken", encode("page:" + (offset + top)), null));
        body.put("value", new ArrayList<>(items.subList(Math.min(offset, items.size()), Math.min(offset + top, items.size()))));
        return body;
    }

    /** This call's URL with one query option set (and another dropped), as Graph writes its links. */
    String link(Call call, String option, String value, String drop) {
        StringBuilder b = new StringBuilder(base(call)).append(call.path.substring(1));
        String sep = "?";
        for (Map.Entry<String, String> e : call.query.entrySet()) {
            if (e.getKey().equalsIgnoreCase(option) || (drop != null && e.getKey().equalsIgnoreCase(drop)))
                continue;
            b.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20")
                    .replace("%2C", ",").replace("%24", "$").replace("%2F", "/").replace("%3A", ":"));
            sep = "&";
        }
        return b.append(sep).append(option).append('=').append(value).toString();
    }

    /** e.g. http://127.0.0.1:8443/ (the address the client called, by its Host header). */
    String base(Call call) {
        String host = call.header("Host");
        String scheme = server.url().startsWith("https") ? "https" : "http";
        return host == null ? server.url() + "/" : scheme + "://" + host + "/";
    }

    static Map<String, Object> context(Map<String, Object> o, String version, String what) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@odata.context", "https://graph.microsoft.com" + version + "$metadata#" + what);
        out.putAll(o);
        return out;
    }

    static Map<String, Object> body(Call call) {
        Object json;
        try {
            json = call.json();
        } catch (RuntimeException e) {
            throw Directory.badRequest("Unable to read JSON request payload. Please ensure Content-Type header is set and payload is of valid JSON format.");
        }
        if (!(json instanceof Map))
            throw Directory.badRequest("Unable to read JSON request payload. Please ensure Content-Type header is set and payload is of valid JSON format.");
        return (Map<String, Object>) json;
    }

    /** Unknown properties and read-only ones are refused; directory extensions (extension_{app}_{name}) are taken. */
    static void checkProperties(Map<String, Object> body, Set<String> writable, Set<String> readOnly, String type) {
        for (String key : body.keySet()) {
            if (key.startsWith("@odata.") || key.matches("extension_[0-9a-fA-F]{32}_\\w+"))
                continue;
            if (readOnly.stream().anyMatch(k -> k.equalsIgnoreCase(key)))
                throw Directory.badRequest("Property '" + key + "' is read-only and cannot be set.");
            if (writable.stream().noneMatch(k -> k.equalsIgnoreCase(key)))
                throw Directory.badRequest("Property '" + key + "' does not exist as a declared property or extension property.");
        }
    }

    static String canonical(String key, Set<String> names) {
        for (String n : names)
            if (n.equalsIgnoreCase(key))
                return n;
        return key;
    }

    /** A Boolean property: true or false (the text "true" or "false" is taken for it too). */
    static Boolean bool(String name, Object value, String type) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value)))
            return Boolean.valueOf(String.valueOf(value).toLowerCase());
        throw Directory.badRequest("Invalid value specified for property '" + name + "' of resource '" + type + "'.");
    }
}
