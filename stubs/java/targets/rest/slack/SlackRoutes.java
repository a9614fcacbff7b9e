// Stand-in for Slack (a SaaS target that can't be had here), as routes on the REST stand-in: its SCIM 1.1
// API below /scim/v1 (the SCIM 1.1 provider of targets.rest.scim, with Slack's ids, its API tokens, and a
// DELETE that deactivates the user) and the Web API calls on channels below /api/ (conversations.*,
// users.conversations, auth.test), paged by limit and cursor. Users, user groups and channels live in
// the server's store, seeded from stubs/data/slack (users-1.1.json, groups-1.1.json, channels.json,
// clients-1.1.json: each API token and the user it belongs to).
package targets.rest.slack;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;
import targets.rest.scim.Scim11Routes;

/**
 * Web API errors come as Slack sends them: HTTP 200 with {"ok": false, "error": code}. The code
 * fixes the Web API's host (https://slack.com/api/), so a run serves these routes over TLS on port
 * 443 (RestStandIn --https 443).
 */
public class SlackRoutes extends Scim11Routes {

    static final String CHANNELS = "slack.channels";

    public SlackRoutes() {
        super("/scim/v1", "slack", "slack.");
    }

    @Override
    public void register(RestStandIn server) throws Exception {
        super.register(server);
        server.store().load(CHANNELS, Store.dataDir().resolve("slack").resolve("channels.json"), "id");
        server.route("*", "/api/", call -> {
            String owner = owner(call);
            if (owner == null)
                return fail("invalid_auth");
            return web(call, call.segments("/api/").isEmpty() ? "" : call.segments("/api/").get(0), owner);
        });
    }

    /** The user whose API token the call carries, or null. */
    String owner(Call call) {
        Object user = map(clients.get("tokens")).get(call.bearer());
        return user == null ? null : user.toString();
    }

    @Override
    protected Reply authorize(Call call) {
        return owner(call) != null ? null : error(401, "invalid_authentication");
    }

    /** Slack deactivates a user that SCIM deletes; a user group goes. */
    @Override
    protected void delete(String kind, String id) {
        if (!kind.equals("Users")) {
            super.delete(kind, id);
            return;
        }
        Map<String, Object> u = server.store().get(prefix + "Users", id);
        u.put("active", false);
        server.store().put(prefix + "Users", id, u);
    }

    @Override
    protected String newId(String kind) {
        return (kind.equals("Users") ? "U" : "S") + Store.newId().substring(0, 10).toUpperCase();
    }

    Reply web(Call call, String method, String owner) {
        Map<String, Object> in = new LinkedHashMap<>(call.query);
        String type = call.header("Content-Type");
        if (type != null && type.contains("json") && call.json() instanceof Map)
            in.putAll(map(call.json()));
        else
            in.putAll(call.form());
        Map<String, Object> channel = in.get("channel") == null ? null : server.store().get(CHANNELS, String.valueOf(in.get("channel")));
        switch (method) {
        case "auth.test":
            // auth.test answers with a fixed workspace url, team name and team_id for every token,
            // while Slack returns those of the token's own workspace.
            return ok(Map.of("url", "https://example.slack.com/", "team", "Example", "team_id", "T0001", "user_id", owner,
                    "user", server.store().get(prefix + "Users", owner).get("userName")));
        case "conversations.list":
            return page(call, channels(c -> !archivedLeftOut(call, c)), "channels");
        case "users.conversations":
            String user = String.valueOf(in.getOrDefault("user", owner));
            return page(call, channels(c -> members(c).contains(user) && !archivedLeftOut(call, c)), "channels");
        // Only the name argument is read here, so is_private is ignored and the channel is always
        // public, while Slack makes a private channel when is_private is true.
        case "conversations.create": {
            String name = String.valueOf(in.get("name"));
            String invalid = invalidName(name, null);
            if (invalid != null)
                return fail(invalid);
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", "C" + Store.newId().substring(0, 10).toUpperCase());
            c.put("name", name);
            c.put("created", Instant.now().getEpochSecond());
            c.put("creator", owner);
            c.put("is_archived", false);
            c.put("members", new ArrayList<>(List.of(owner)));
            server.store().put(CHANNELS, (String) c.get("id"), c);
            return ok(Map.of("channel", out(c)));
        }
        default:
            break;
        }
        if (channel == null)
            return fail("channel_not_found");
        String id = (String) channel.get("id");
        boolean general = "general".equals(channel.get("name"));
        boolean archived = Boolean.TRUE.equals(channel.get("is_archived"));
        List<Object> members = members(channel);
        switch (method) {
        case "conversations.info":
            return ok(Map.of("channel", out(channel)));
        case "conversations.members":
            return page(call, new ArrayList<>(members), "members");
        case "conversations.rename": {
            if (archived)
                return fail("is_archived");
            String invalid = invalidName(String.valueOf(in.get("name")), id);
            if (invalid != null)
                return fail(invalid);
            channel.put("name", in.get("name"));
            break;
        }
        case "conversations.archive":
            if (archived)
                return fail("already_archived");
            if (general)
                return fail("cant_archive_general");
            channel.put("is_archived", true);
            break;
        case "conversations.join":
            if (archived)
                return fail("is_archived");
            if (!members.contains(owner))
                members.add(owner);
            break;
        case "conversations.leave":
            if (general)
                return fail("cant_leave_general");
            members.remove(owner);
            break;
        case "conversations.invite": {
            if (archived)
                return fail("is_archived");
            Object users = in.get("users");
            List<Object> ids = new ArrayList<>();
            if (users instanceof List)
                ids.addAll((List<?>) users);
            else if (users != null)
                for (String u : users.toString().split(","))
                    if (!u.isBlank())
                        ids.add(u.trim());
            if (ids.isEmpty())
                return fail("invalid_users");
            for (Object u : ids)
                if (server.store().get(prefix + "Users", u.toString()) == null)
                    return fail("user_not_found");
            if (members.containsAll(ids))
                return fail("already_in_channel");
            for (Object u : ids)
                if (!members.contains(u))
                    members.add(u);
            break;
        }
        case "conversations.kick": {
            String u = String.valueOf(in.get("user"));
            if (general)
                return fail("cant_kick_from_general");
            if (server.store().get(prefix + "Users", u) == null)
                return fail("user_not_found");
            if (!members.remove(u))
                return fail("not_in_channel");
            break;
        }
        default:
            return fail("unknown_method");
        }
        channel.put("members", members);
        server.store().put(CHANNELS, id, channel);
        return ok(method.equals("conversations.rename") ? Map.of("channel", out(channel)) : Map.of());
    }

    /** conversations.list and users.conversations leave archived channels out when asked to. */
    static boolean archivedLeftOut(Call call, Map<String, Object> c) {
        // exclude_archived is read only from the query string, so one sent in a form or JSON body
        // is ignored, while Slack accepts Web API arguments in the POST body too.
        return "true".equals(call.query.get("exclude_archived")) && Boolean.TRUE.equals(c.get("is_archived"));
    }

    List<Object> channels(Predicate<Map<String, Object>> which) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : server.store().list(CHANNELS))
            if (which.test(c))
                out.add(out(c));
        return out;
    }

    /** A channel as the Web API shows it, with its member count. */
    static Map<String, Object> out(Map<String, Object> c) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : List.of("id", "name", "created", "creator", "is_archived"))
            o.put(k, c.get(k));
        o.put("is_channel", true);
        o.put("num_members", members(c).size());
        return o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> members(Map<String, Object> c) {
        return c.get("members") instanceof List ? new ArrayList<>((List<Object>) c.get("members")) : new ArrayList<>();
    }

    /** A page of items: limit (100 when absent), from the cursor on; next_cursor is empty on the last page. */
    static Reply page(Call call, List<Object> items, String key) {
        // limit and cursor are likewise read only from the query string; Slack also takes them
        // from a form or JSON body.
        int limit = number(call.query.get("limit"), 100);
        if (limit < 1)
            limit = 100;
        int from = 0;
        String cursor = call.query.get("cursor");
        if (cursor != null && !cursor.isEmpty()) {
            try {
                from = Integer.parseInt(new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8).substring("offset:".length()));
            } catch (RuntimeException e) {
                return fail("invalid_cursor");
            }
        }
        List<Object> page = new ArrayList<>(items.subList(Math.min(from, items.size()), Math.min(from + limit, items.size())));
        String next = from + limit < items.size()
                ? Base64.getEncoder().encodeToString(("offset:" + (from + limit)).getBytes(StandardCharsets.UTF_8)) : "";
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(key, page);
        body.put("response_metadata", Map.of("next_cursor", next));
        return ok(body);
    }

    /** Slack's rules for a channel name: required, at most 80 characters, lower case, digits, - and _, not taken. */
    String invalidName(String name, String self) {
        if (name == null || name.isEmpty() || name.equals("null"))
            return "invalid_name_required";
        if (name.length() > 80)
            return "invalid_name_maxlength";
        if (!name.matches("[a-z0-9_-]+"))
            return "invalid_name_specials";
        if (name.matches("[_-]+"))
            return "invalid_name_punctuation";
        for (Map<String, Object> c : server.store().list(CHANNELS))
            if (name.equals(c.get("name")) && !c.get("id").equals(self))
                return "name_taken";
        return null;
    }

    static Reply ok(Map<String, Object> fields) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", true);
        body.putAll(fields);
        return Reply.json(200, body);
    }

    static Reply fail(String error) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", false);
        body.put("error", error);
        return Reply.json(200, body);
    }
}
