// Stand-in for a Dropbox team (the target of DropBoxConnector, a cloud service not reachable here): the routes of
// Dropbox's team API v2 that the connector calls, on the REST stand-in, over team members, admin roles, groups and
// group members kept in its in-memory Store and seeded from stubs/data/dropbox. Calls carry a team access token.
package targets.rest.dropbox;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Every route is a POST under /2/team/ with a JSON body and {@code Authorization: Bearer <token>} of tokens.json;
 * else 401 invalid_access_token. A route's own error is a 409 {@code {"error_summary": "<tag>/..", "error":
 * {".tag": "<tag>"}}}; a malformed body a 400 in plain text, as Dropbox answers. Lists take limit (1 to 1000) and
 * return a cursor and has_more; list/continue takes the cursor. A member selector is tagged ({".tag":
 * "team_member_id", "team_member_id": ..}, email or external_id) or plain ({"team_member_id": ..}); a group
 * selector likewise ({".tag": "group_id", "group_id": ..} or plain {"group_id": ..}). Statuses move as Dropbox
 * moves them: added members are invited, suspend and unsuspend move active and suspended, remove leaves the member
 * removed (listed only with include_removed).
 */
public class DropboxRoutes implements RestStandIn.Routes {

    static final String API = "/2/team/";
    static final String MEMBERS = "dropbox/members", GROUPS = "dropbox/groups", TOKENS = "dropbox/tokens";
    static final Set<String> ROLES = Set.of("team_admin", "user_management_admin", "support_admin", "member_only");

    private Store store;
    /** Open cursors: what is listed, where the next page starts, its size. */
    private final Map<String, Map<String, Object>> cursors = new ConcurrentHashMap<>();

    /** A route's error (409 with its tag) or a bad request (400, plain text). */
    static class DropboxError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        DropboxError(int status, String tagOrText) {
            super(tagOrText);
            this.status = status;
        }
    }

    static DropboxError error(String tag) {
        return new DropboxError(409, tag);
    }

    @Override
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("dropbox");
        store.load(MEMBERS, dir.resolve("members.json"), "team_member_id");
        store.load(GROUPS, dir.resolve("groups.json"), "group_id");
        store.load(TOKENS, dir.resolve("tokens.json"), "token");
        server.route("POST", API, this::api);
    }

    @SuppressWarnings("unchecked")
    Reply api(Call call) {
        String route = call.path.substring(API.length());
        try {
            if (call.bearer() == null || store.get(TOKENS, call.bearer()) == null)
                return Reply.json(401, Map.of("error_summary", "invalid_access_token/..", "error", Map.of(".tag", "invalid_access_token")));
            Object json;
            try {
                json = call.json();
            } catch (RuntimeException e) {
                throw bad(route, "could not decode input as JSON");
            }
            Map<String, Object> body = json instanceof Map ? (Map<String, Object>) json : new LinkedHashMap<>();
            switch (route) {
            case "members/list":
                return Reply.json(200, list("members", body, route));
            case "members/list/continue":
            case "groups/list/continue":
                return Reply.json(200, next(body, route));
            case "members/get_info":
                return Reply.json(200, getInfo(body, route));
            case "members/add":
                return Reply.json(200, add(body, route));
            case "members/set_profile":
                return Reply.json(200, setProfile(body, route));
            case "members/set_admin_permissions":
                return Reply.json(200, setRole(body, route));
            case "members/suspend":
                return suspend(body, route, true);
            case "members/unsuspend":
                return suspend(body, route, false);
            case "members/remove":
                return Reply.json(200, remove(body, route));
            case "groups/list":
                return Reply.json(200, list("groups", body, route));
            case "groups/get_info":
                List<Object> out = new ArrayList<>();
                // This stub reads only group_ids, so a selector tagged group_external_ids gives an
                // empty list, whereas Dropbox looks those groups up by their external ids.
                for (Object gid : (List<Object>) body.getOrDefault("group_ids", List.of())) {
                    Map<String, Object> g = store.get(GROUPS, String.valueOf(gid));
                    out.add(g == null ? Map.of(".tag", "id_not_found", "id_not_found", gid) : groupInfo(g, true));
                }
                return Reply.json(200, out);
            case "groups/create":
                return Reply.json(200, createGroup(body, route));
            case "groups/delete":
                Map<String, Object> g = group(body, route);
                store.remove(GROUPS, (String) g.get("group_id"));
                // The group is deleted at once and the reply is always complete; Dropbox may
                // instead return an async_job_id that is then polled.
                return Reply.json(200, Map.of(".tag", "complete"));
            case "groups/members/add":
                return Reply.json(200, groupMembers(body, route, true));
            case "groups/members/remove":
                return Reply.json(200, groupMembers(body, route, false));
            case "groups/members/set_access_type":
                return Reply.json(200, setAccessType(body, route));
            default:
                throw new DropboxError(404, "Unknown API function: \"team/" + route + "\"");
            }
        } catch (DropboxError e) {
            if (e.status != 409) {
                Reply r = new Reply(400, e.getMessage());
                r.contentType = "text/plain; charset=utf-8";
                return r;
            }
            return Reply.json(e.status, Map.of("error_summary", e.getMessage() + "/..", "error", Map.of(".tag", e.getMessage())));
        }
    }

    static DropboxError bad(String route, String what) {
        return new DropboxError(400, "Error in call to API function \"team/" + route + "\": request body: " + what);
    }

    // ---- lists

    Map<String, Object> list(String kind, Map<String, Object> body, String route) throws DropboxError {
        Object limit = body.getOrDefault("limit", 1000L);
        long n = limit instanceof Number ? ((Number) limit).longValue() : -1;
        if (n < 1 || n > 1000)
            throw bad(route, "limit: " + limit + " is not within range [1, 1000]");
        Map<String, Object> cursor = new LinkedHashMap<>();
        cursor.put("kind", kind);
        cursor.put("offset", 0);
        cursor.put("limit", (int) n);
        cursor.put("include_removed", Boolean.TRUE.equals(body.get("include_removed")));
        return page(cursor);
    }

    Map<String, Object> next(Map<String, Object> body, String route) throws DropboxError {
        Map<String, Object> cursor = cursors.get(String.valueOf(body.get("cursor")));
        if (cursor == null || !route.startsWith((String) cursor.get("kind")))
            throw error("reset");
        return page(cursor);
    }

    /** The page at the cursor's offset, with a new cursor for the rest. */
    Map<String, Object> page(Map<String, Object> cursor) {
        boolean members = cursor.get("kind").equals("members");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> r : store.list(members ? MEMBERS : GROUPS))
            if (!members)
                all.add(groupInfo(r, false));
            else if (!"removed".equals(r.get("status")) || Boolean.TRUE.equals(cursor.get("include_removed")))
                all.add(memberInfo(r));
        int from = Math.min(all.size(), (Integer) cursor.get("offset"));
        int to = Math.min(all.size(), from + (Integer) cursor.get("limit"));
        Map<String, Object> rest = new LinkedHashMap<>(cursor);
        rest.put("offset", to);
        String id = "AA" + Store.newId();
        cursors.put(id, rest);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put(members ? "members" : "groups", all.subList(from, to));
        page.put("cursor", id);
        page.put("has_more", to < all.size());
        return page;
    }

    // ---- members

    /** A member as TeamMemberInfo: its profile (with its groups) and its role. */
    Map<String, Object> memberInfo(Map<String, Object> m) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("team_member_id", m.get("team_member_id"));
        profile.put("account_id", m.get("account_id"));
        profile.put("email", m.get("email"));
        profile.put("email_verified", m.get("email_verified"));
        profile.put("status", Map.of(".tag", m.get("status")));
        Map<String, Object> name = new LinkedHashMap<>();
        String given = String.valueOf(m.getOrDefault("given_name", "")), sur = String.valueOf(m.getOrDefault("surname", ""));
        name.put("given_name", given);
        name.put("surname", sur);
        name.put("familiar_name", given);
        name.put("display_name", (given + " " + sur).trim());
        name.put("abbreviated_name", (given.isEmpty() ? "" : given.substring(0, 1)) + (sur.isEmpty() ? "" : sur.substring(0, 1)));
        profile.put("name", name);
        profile.put("membership_type", Map.of(".tag", m.getOrDefault("membership_type", "full")));
        if (m.get("external_id") != null)
            profile.put("external_id", m.get("external_id"));
        if (m.get("joined_on") != null)
            profile.put("joined_on", m.get("joined_on"));
        profile.put("groups", groupsOf((String) m.get("team_member_id")));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("profile", profile);
        info.put("role", Map.of(".tag", m.get("role")));
        return info;
    }

    @SuppressWarnings("unchecked")
    List<String> groupsOf(String memberId) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> g : store.list(GROUPS))
            for (Object o : (List<Object>) g.get("members"))
                if (memberId.equals(((Map<String, Object>) o).get("team_member_id")))
                    ids.add((String) g.get("group_id"));
        return ids;
    }

    /** The member a selector names (removed members are not found), or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> find(Object selector) {
        if (!(selector instanceof Map))
            return null;
        Map<String, Object> s = (Map<String, Object>) selector;
        String tag = s.get(".tag") != null ? (String) s.get(".tag")
                : s.containsKey("team_member_id") ? "team_member_id" : s.containsKey("email") ? "email" : "external_id";
        Object value = s.get(tag);
        for (Map<String, Object> m : store.list(MEMBERS))
            if (!"removed".equals(m.get("status")) && value != null && (tag.equals("email")
                    ? value.toString().equalsIgnoreCase((String) m.get("email")) : value.equals(m.get(tag))))
                return m;
        return null;
    }

    Map<String, Object> member(Map<String, Object> body, String route) throws DropboxError {
        if (!body.containsKey("user"))
            throw bad(route, "missing required field 'user'");
        Map<String, Object> m = find(body.get("user"));
        if (m == null)
            throw error("user_not_found");
        return m;
    }

    @SuppressWarnings("unchecked")
    List<Object> getInfo(Map<String, Object> body, String route) throws DropboxError {
        if (!(body.get("members") instanceof List))
            throw bad(route, "missing required field 'members'");
        List<Object> out = new ArrayList<>();
        for (Object s : (List<Object>) body.get("members")) {
            Map<String, Object> m = find(s);
            if (m == null) {
                Map<String, Object> miss = new LinkedHashMap<>();
                miss.put(".tag", "id_not_found");
                miss.put("id_not_found", s instanceof Map ? ((Map<String, Object>) s).values().stream()
                        .filter(v -> !v.equals(((Map<String, Object>) s).get(".tag"))).findFirst().orElse("") : s);
                out.add(miss);
            } else {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put(".tag", "member_info");
                info.putAll(memberInfo(m));
                out.add(info);
            }
        }
        return out;
    }

    static String tag(Object value) {
        if (value instanceof Map)
            return String.valueOf(((Map<?, ?>) value).get(".tag"));
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> add(Map<String, Object> body, String route) throws DropboxError {
        if (!(body.get("new_members") instanceof List))
            throw bad(route, "missing required field 'new_members'");
        List<Object> complete = new ArrayList<>();
        int i = 0;
        for (Object o : (List<Object>) body.get("new_members")) {
            Map<String, Object> nm = (Map<String, Object>) o;
            String email = (String) nm.get("member_email");
            if (email == null || !email.contains("@"))
                throw bad(route, "new_members: [" + i + "]: missing required field 'member_email'");
            i++;
            String role = nm.get("role") == null ? "member_only" : tag(nm.get("role"));
            if (!ROLES.contains(role))
                throw bad(route, "new_members: role: unknown tag '" + role + "'");
            if (find(Map.of(".tag", "email", "email", email)) != null) {
                complete.add(Map.of(".tag", "user_already_on_team", "user_already_on_team", email));
                continue;
            }
            if (nm.get("member_external_id") != null && find(Map.of(".tag", "external_id", "external_id", nm.get("member_external_id"))) != null) {
                complete.add(Map.of(".tag", "duplicate_external_member_id", "duplicate_external_member_id", nm.get("member_external_id")));
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            String id = "dbmid:AA" + Store.newId();
            m.put("team_member_id", id);
            m.put("account_id", "dbid:AA" + Store.newId());
            m.put("email", email);
            m.put("email_verified", false);
            m.put("status", "invited");
            m.put("given_name", nm.getOrDefault("member_given_name", ""));
            m.put("surname", nm.getOrDefault("member_surname", ""));
            if (nm.get("member_external_id") != null)
                m.put("external_id", nm.get("member_external_id"));
            m.put("membership_type", "full");
            m.put("role", role);
            store.put(MEMBERS, id, m);
            Map<String, Object> success = new LinkedHashMap<>();
            success.put(".tag", "success");
            success.putAll(memberInfo(m));
            complete.add(success);
        }
        // The reply is always complete and no welcome email goes out; send_welcome_email and
        // force_async are ignored, while Dropbox may run the add as an async job.
        return Map.of(".tag", "complete", "complete", complete);
    }

    Map<String, Object> setProfile(Map<String, Object> body, String route) throws DropboxError {
        Map<String, Object> m = member(body, route);
        for (String k : body.keySet())
            if (!Set.of("user", "new_email", "new_given_name", "new_surname", "new_external_id", "new_persistent_id",
                    "new_is_directory_restricted").contains(k))
                throw bad(route, "unknown field '" + k + "'");
        if (body.keySet().stream().noneMatch(k -> k.startsWith("new_")))
            throw error("no_new_data_specified");
        String id = (String) m.get("team_member_id");
        if (body.get("new_email") != null) {
            Map<String, Object> other = find(Map.of(".tag", "email", "email", body.get("new_email")));
            if (other != null && !other.get("team_member_id").equals(id))
                throw error("email_reserved_for_other_user");
            m.put("email", body.get("new_email"));
            m.put("email_verified", false);
        }
        if (body.get("new_external_id") != null) {
            Map<String, Object> other = find(Map.of(".tag", "external_id", "external_id", body.get("new_external_id")));
            if (other != null && !other.get("team_member_id").equals(id))
                throw error("external_id_used_by_other_user");
            m.put("external_id", body.get("new_external_id"));
        }
        for (String f : List.of("given_name", "surname"))
            if (body.get("new_" + f) != null) {
                if (body.get("new_" + f).toString().isEmpty())
                    throw error("param_cannot_be_empty");
                m.put(f, body.get("new_" + f));
            }
        store.put(MEMBERS, id, m);
        return memberInfo(m);
    }

    /** Active team admins but the given member. */
    long otherAdmins(String memberId) {
        return store.list(MEMBERS).stream().filter(x -> "team_admin".equals(x.get("role")) && "active".equals(x.get("status"))
                && !memberId.equals(x.get("team_member_id"))).count();
    }

    Map<String, Object> setRole(Map<String, Object> body, String route) throws DropboxError {
        Map<String, Object> m = member(body, route);
        String role = tag(body.get("new_role"));
        if (role == null || !ROLES.contains(role))
            throw bad(route, "new_role: unknown tag '" + role + "'");
        String id = (String) m.get("team_member_id");
        if ("team_admin".equals(m.get("role")) && !role.equals("team_admin") && otherAdmins(id) == 0)
            throw error("last_admin");
        m.put("role", role);
        store.put(MEMBERS, id, m);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("team_member_id", id);
        reply.put("role", Map.of(".tag", role));
        return reply;
    }

    /**
     * The wipe_data argument of members/suspend is ignored here; Dropbox uses it to remove the
     * member's data from linked devices.
     */
    Reply suspend(Map<String, Object> body, String route, boolean suspend) throws DropboxError {
        Map<String, Object> m = member(body, route);
        String id = (String) m.get("team_member_id");
        if (suspend) {
            if (!"active".equals(m.get("status")))
                throw error("suspend_inactive_user");
            if ("team_admin".equals(m.get("role")) && otherAdmins(id) == 0)
                throw error("suspend_last_admin");
            m.put("status", "suspended");
        } else {
            if (!"suspended".equals(m.get("status")))
                throw error("unsuspend_non_suspended_member");
            m.put("status", "active");
        }
        store.put(MEMBERS, id, m);
        return new Reply(200, "null");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> remove(Map<String, Object> body, String route) throws DropboxError {
        Map<String, Object> m = member(body, route);
        String id = (String) m.get("team_member_id");
        boolean keep = Boolean.TRUE.equals(body.get("keep_account"));
        boolean wipe = !Boolean.FALSE.equals(body.get("wipe_data"));
        for (String f : List.of("transfer_dest_id", "transfer_admin_id"))
            if (body.get(f) != null) {
                Map<String, Object> dest = find(body.get(f));
                String what = f.equals("transfer_dest_id") ? "dest" : "admin";
                if (dest == null)
                    throw error("transfer_" + what + "_user_not_found");
                if (dest.get("team_member_id").equals(id))
                    throw error("removed_and_transfer_" + what + "_should_differ");
                if (what.equals("admin") && !"team_admin".equals(dest.get("role")))
                    throw error("transfer_admin_is_not_admin");
            }
        if (keep && body.get("transfer_dest_id") != null)
            throw error("cannot_keep_account_and_transfer");
        if (keep && wipe && body.containsKey("wipe_data"))
            throw error("cannot_keep_account_and_delete_data");
        if ("team_admin".equals(m.get("role")) && otherAdmins(id) == 0)
            throw error("remove_last_admin");
        // Removal finishes at once and moves no files, since this stub keeps none; Dropbox runs
        // remove as an async job and actually carries out transfer_dest_id, keep_account and
        // wipe_data, which here are only checked.
        m.put("status", "removed");
        store.put(MEMBERS, id, m);
        for (Map<String, Object> g : store.list(GROUPS))
            if (((List<Object>) g.get("members")).removeIf(x -> id.equals(((Map<String, Object>) x).get("team_member_id"))))
                store.put(GROUPS, (String) g.get("group_id"), g);
        return Map.of(".tag", "complete");
    }

    // ---- groups

    /** GroupSummary, or GroupFullInfo with its members (access type first, then the member's profile). */
    @SuppressWarnings("unchecked")
    Map<String, Object> groupInfo(Map<String, Object> g, boolean full) {
        Map<String, Object> info = new LinkedHashMap<>();
        if (full)
            info.put(".tag", "group_info");
        info.put("group_name", g.get("group_name"));
        info.put("group_id", g.get("group_id"));
        info.put("group_external_id", g.get("group_external_id"));
        List<Object> members = (List<Object>) g.get("members");
        info.put("member_count", members.size());
        info.put("group_management_type", Map.of(".tag", g.get("group_management_type")));
        if (full) {
            info.put("created", g.get("created"));
            List<Object> out = new ArrayList<>();
            for (Object o : members) {
                Map<String, Object> gm = (Map<String, Object>) o;
                Map<String, Object> m = store.get(MEMBERS, (String) gm.get("team_member_id"));
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("access_type", Map.of(".tag", gm.get("access_type")));
                entry.put("profile", memberInfo(m).get("profile"));
                out.add(entry);
            }
            info.put("members", out);
        }
        return info;
    }

    /** The group a body names by "group" (a selector) or "group_id". */
    @SuppressWarnings("unchecked")
    Map<String, Object> group(Map<String, Object> body, String route) throws DropboxError {
        Object sel = body.containsKey("group") ? body.get("group") : body;
        // Only a group_id selects a group in this stub; a selector by group_external_id, which
        // Dropbox accepts, falls through to the missing-field 400.
        String id = sel instanceof Map ? (String) ((Map<String, Object>) sel).get("group_id") : null;
        if (id == null)
            throw bad(route, "missing required field 'group'");
        Map<String, Object> g = store.get(GROUPS, id);
        if (g == null)
            throw error("group_not_found");
        if ("system_managed".equals(g.get("group_management_type")))
            throw error("system_managed_group_disallowed");
        return g;
    }

    Map<String, Object> createGroup(Map<String, Object> body, String route) throws DropboxError {
        Object name = body.get("group_name");
        if (!(name instanceof String) || ((String) name).isEmpty())
            throw bad(route, "missing required field 'group_name'");
        for (Map<String, Object> g : store.list(GROUPS)) {
            if (name.equals(g.get("group_name")))
                throw error("group_name_already_used");
            if (body.get("group_external_id") != null && body.get("group_external_id").equals(g.get("group_external_id")))
                throw error("external_id_already_in_use");
        }
        String type = body.get("group_management_type") == null ? "company_managed" : tag(body.get("group_management_type"));
        if (!type.equals("company_managed") && !type.equals("user_managed"))
            throw bad(route, "group_management_type: unknown tag '" + type + "'");
        Map<String, Object> g = new LinkedHashMap<>();
        String id = "g:" + Store.newId();
        g.put("group_id", id);
        g.put("group_name", name);
        g.put("group_external_id", body.getOrDefault("group_external_id", ""));
        g.put("group_management_type", type);
        g.put("created", Instant.now().toEpochMilli());
        g.put("members", new ArrayList<>());
        store.put(GROUPS, id, g);
        Map<String, Object> info = groupInfo(g, true);
        info.remove(".tag");
        return info;
    }

    /** Adds (members: [{user, access_type}] or plain [{team_member_id, access_type}]) or removes (users or members). */
    @SuppressWarnings("unchecked")
    Map<String, Object> groupMembers(Map<String, Object> body, String route, boolean add) throws DropboxError {
        Map<String, Object> g = group(body, route);
        List<Object> members = (List<Object>) g.get("members");
        Object list = add ? body.get("members") : body.containsKey("users") ? body.get("users") : body.get("members");
        if (!(list instanceof List))
            throw bad(route, "missing required field '" + (add ? "members" : "users") + "'");
        List<String> notFound = new ArrayList<>();
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Object o : (List<Object>) list) {
            Map<String, Object> e = (Map<String, Object>) o;
            Map<String, Object> m = find(e.containsKey("user") ? e.get("user") : e);
            if (m == null) {
                notFound.add(String.valueOf(e));
                continue;
            }
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("team_member_id", m.get("team_member_id"));
            change.put("access_type", e.get("access_type") == null ? "member" : tag(e.get("access_type")));
            change.put("status", m.get("status"));
            changes.add(change);
        }
        if (!notFound.isEmpty())
            throw error("users_not_found");
        for (Map<String, Object> c : changes) {
            boolean in = members.stream().anyMatch(x -> c.get("team_member_id").equals(((Map<String, Object>) x).get("team_member_id")));
            if (add && in)
                throw error("duplicate_user");
            if (!add && !in)
                throw error("member_not_in_group");
            if (add && "owner".equals(c.get("access_type")) && !"active".equals(c.get("status")))
                throw error("user_must_be_active_to_be_owner");
        }
        for (Map<String, Object> c : changes) {
            if (add)
                members.add(new LinkedHashMap<>(Map.of("team_member_id", c.get("team_member_id"), "access_type", c.get("access_type"))));
            else
                members.removeIf(x -> c.get("team_member_id").equals(((Map<String, Object>) x).get("team_member_id")));
        }
        store.put(GROUPS, (String) g.get("group_id"), g);
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> info = groupInfo(g, true);
        info.remove(".tag");
        reply.put("group_info", info);
        // The change is already applied when this reply is sent, so the job id is empty and no
        // job-status route exists; Dropbox may return a real job to poll.
        reply.put("async_job_id", "");
        return reply;
    }

    /** Makes a member of a group its owner or a plain member: {group, user, access_type} or plain ids. */
    @SuppressWarnings("unchecked")
    List<Object> setAccessType(Map<String, Object> body, String route) throws DropboxError {
        Map<String, Object> g = group(body, route);
        Map<String, Object> m = find(body.containsKey("user") ? body.get("user") : body);
        if (m == null)
            throw error("user_not_found");
        String access = tag(body.get("access_type"));
        if (!"owner".equals(access) && !"member".equals(access))
            throw bad(route, "access_type: unknown tag '" + access + "'");
        if ("owner".equals(access) && !"active".equals(m.get("status")))
            throw error("user_must_be_active_to_be_owner");
        Map<String, Object> entry = null;
        for (Object o : (List<Object>) g.get("members"))
            if (m.get("team_member_id").equals(((Map<String, Object>) o).get("team_member_id")))
                entry = (Map<String, Object>) o;
        if (entry == null)
            throw error("member_not_in_group");
        entry.put("access_type", access);
        store.put(GROUPS, (String) g.get("group_id"), g);
        return List.of(groupInfo(g, true));
    }
}
