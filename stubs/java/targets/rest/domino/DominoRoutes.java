// Stand-in for a Domino server (it can't run here): its Domino directory (names.nsf, person and group
// documents), the certifiers and ID files of its domain and its administration process, kept in the
// REST stand-in's store and seeded from stubs/data/domino/names.json. The Lotus Domino Java API
// stand-in (lotus.domino) reaches it through lotus.domino.ServerLink.
package targets.rest.domino;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.ServerLink;
import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Each call is POST /domino/&lt;op&gt; with a JSON body; all but session.open carry the token that
 * session.open gives (Bearer). A refusal is a non-200 reply {id, text}. A document is {noteId (hex),
 * sequence (its saves), modified (yyyyMMddHHmmss), items: name to text values}; a deleted one leaves
 * a deletion stub, so that changes since a time list it. Reading needs a session; changing the
 * directory needs an administrator. Administration requests are carried out at once.
 */
public class DominoRoutes implements RestStandIn.Routes {

    /** The stand-in's error numbers (4323: a text that is no note ID, which the connector tells apart). */
    public static final int NOT_AUTHORIZED = 4000, NOT_FOUND = 4091, AUTH_FAILED = 4164, NO_SESSION = 4165,
            CERTIFIER = 4175, BAD_PASSWORD = 4176, INVALID_NOTE_ID = 4323, BAD_FORMULA = 4501, EXISTS = 4603;

    public static final String IDFILES = "domino/idfiles", CERTIFIERS = "domino/certifiers", ADMINP = "admin4.nsf";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private RestStandIn server;
    private Store store;
    private String serverName;
    private String directory;
    private final List<String> administrators = new ArrayList<>();
    private final Map<String, Boolean> ftIndexed = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private int nextNoteId = 0x8F6;

    /** Thrown to refuse a call. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int http;
        final int id;

        Refusal(int http, int id, String text) {
            super(text);
            this.http = http;
            this.id = id;
        }
    }

    private interface Op {
        Map<String, Object> run(Map<String, Object> body, String user) throws Refusal;
    }

    private final Map<String, Op> ops = new LinkedHashMap<>();

    /** The store table of a database's documents (key: note ID) and of its deletion stubs. */
    public static String notes(String db) {
        return "domino/" + db.toLowerCase();
    }

    public static String deleted(String db) {
        return "domino/" + db.toLowerCase() + "/deleted";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        store = server.store();
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(Store.dataDir().resolve("domino/names.json")));
        serverName = (String) seed.get("server");
        for (Object a : (List<Object>) seed.get("administrators"))
            administrators.add(ServerLink.canonical((String) a).toLowerCase());
        for (Map<String, Object> db : (List<Map<String, Object>>) seed.get("databases"))
            ftIndexed.put(((String) db.get("path")).toLowerCase(), Boolean.TRUE.equals(db.get("ftIndexed")));
        directory = ftIndexed.keySet().iterator().next();
        String modified = (String) seed.get("modified");
        for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("certifiers"))
            store.put(CERTIFIERS, ((String) c.get("file")).toLowerCase(), c);
        for (Map<String, Object> f : (List<Map<String, Object>>) seed.get("idFiles"))
            store.put(IDFILES, ((String) f.get("file")).toLowerCase(), f);
        for (String kind : new String[] { "people", "groups" }) {
            for (Map<String, Object> doc : (List<Map<String, Object>>) seed.get(kind)) {
                Map<String, Object> items = new LinkedHashMap<>();
                items.put("Form", List.of(kind.equals("people") ? "Person" : "Group"));
                items.put("Type", List.of(kind.equals("people") ? "Person" : "Group"));
                for (Map.Entry<String, Object> e : doc.entrySet())
                    items.put(e.getKey(), e.getValue() instanceof List ? e.getValue() : List.of(e.getValue()));
                Map<String, Object> note = newNote(directory, items);
                note.put("modified", modified);
                store.put(notes(directory), (String) note.get("noteId"), note);
            }
        }

        ops.put("db.open", this::openDatabase);
        ops.put("db.search", this::search);
        ops.put("db.get", (b, u) -> body("document", note((String) b.get("db"), noteId(b.get("noteId")))));
        ops.put("db.modified", this::modified);
        ops.put("doc.save", this::save);
        ops.put("adminp.addGroupMembers", this::addGroupMembers);
        ops.put("adminp.deleteUser", this::deleteUser);
        ops.put("adminp.deleteGroup", this::deleteGroup);
        ops.put("adminp.renameUser", this::renameUser);
        ops.put("adminp.recertifyUser", this::recertifyUser);
        ops.put("adminp.moveRequest", this::moveRequest);
        ops.put("adminp.moveComplete", this::moveComplete);
        ops.put("adminp.changeHTTPPassword", this::changeHTTPPassword);
        ops.put("register", this::registerUser);
        ops.put("idfile.password", this::idFilePassword);
        ops.put("idfile.attach", this::idFileAttach);
        server.route("POST", "/domino/", this::serve);
    }

    @SuppressWarnings("unchecked")
    private synchronized Reply serve(Call call) {
        String op = call.path.substring("/domino/".length());
        Map<String, Object> body = call.json() instanceof Map ? (Map<String, Object>) call.json() : new LinkedHashMap<>();
        try {
            if (op.equals("session.open"))
                return Reply.json(200, openSession(body));
            String user = sessions.get(call.bearer());
            if (user == null)
                throw new Refusal(401, NO_SESSION, "No session: sign on to the server first");
            Op handler = ops.get(op);
            if (handler == null)
                return Reply.json(404, body("id", NOT_FOUND, "text", "No such call: " + op));
            return Reply.json(200, handler.run(body, user));
        } catch (Refusal r) {
            return Reply.json(r.http, body("id", r.id, "text", r.getMessage()));
        }
    }

    private static Map<String, Object> body(Object... pairs) {
        return ServerLink.body(pairs);
    }

    /**
     * Times carry whole seconds of local time and no zone, so saves within one second get the same
     * modified value. With the >= test in modified, a document saved in the same second as the
     * since time is listed again. Real Domino times carry hundredths of a second and a time zone.
     */
    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ---- sessions and databases ----

    private Map<String, Object> openSession(Map<String, Object> b) throws Refusal {
        String user = (String) b.get("user");
        Map<String, Object> person = user == null ? null : person(user);
        if (person == null || !String.valueOf(b.get("password")).equals(first(items(person), "HTTPPassword")))
            throw new Refusal(401, AUTH_FAILED, "Invalid user name or password was specified for " + user);
        String canonical = first(items(person), "FullName");
        String token = server.issueToken();
        sessions.put(token, canonical);
        return body("token", token, "user", canonical);
    }

    private Map<String, Object> openDatabase(Map<String, Object> b, String user) {
        String path = String.valueOf(b.get("db")).toLowerCase();
        String named = (String) b.get("server");
        boolean thisServer = named == null || named.isEmpty()
                || ServerLink.canonical(named).equalsIgnoreCase(serverName);
        boolean open = thisServer && ftIndexed.containsKey(path);
        return body("open", open, "ftIndexed", open && ftIndexed.get(path));
    }

    private void administrator(String user) throws Refusal {
        if (!administrators.contains(user.toLowerCase()))
            throw new Refusal(403, NOT_AUTHORIZED, "You are not authorized to perform that operation (" + user + ")");
    }

    // ---- documents ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> items(Map<String, Object> note) {
        return (Map<String, Object>) note.get("items");
    }

    /** The values of an item (name in any case), empty when there is none. */
    @SuppressWarnings("unchecked")
    static List<String> values(Map<String, Object> items, String name) {
        for (Map.Entry<String, Object> e : items.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) {
                List<String> out = new ArrayList<>();
                for (Object v : (List<Object>) e.getValue())
                    out.add(String.valueOf(v));
                return out;
            }
        return new ArrayList<>();
    }

    static String first(Map<String, Object> items, String name) {
        List<String> v = values(items, name);
        return v.isEmpty() ? "" : v.get(0);
    }

    /** Sets an item, keeping the case of its name when it is there. */
    static void set(Map<String, Object> items, String name, List<String> values) {
        for (String key : items.keySet())
            if (key.equalsIgnoreCase(name)) {
                items.put(key, values);
                return;
            }
        items.put(name, values);
    }

    private static String noteId(Object id) throws Refusal {
        String text = String.valueOf(id).trim();
        if (!text.matches("[0-9A-Fa-f]{1,8}"))
            throw new Refusal(400, INVALID_NOTE_ID, "Invalid note id: " + text);
        return Integer.toHexString(Integer.parseInt(text, 16));
    }

    private Map<String, Object> note(String db, String noteId) {
        return store.get(notes(db), noteId);
    }

    /** The documents of a database, by note ID. */
    private List<Map<String, Object>> all(String db) {
        List<Map<String, Object>> list = store.list(notes(db));
        list.sort(Comparator.comparing(n -> Integer.parseInt((String) n.get("noteId"), 16)));
        return list;
    }

    private Map<String, Object> newNote(String db, Map<String, Object> items) {
        String id = Integer.toHexString(nextNoteId);
        nextNoteId += 4;
        Map<String, Object> note = body("noteId", id, "sequence", 1, "modified", now(), "items", items);
        store.put(notes(db), id, note);
        return note;
    }

    private void saveNote(String db, Map<String, Object> note) {
        note.put("sequence", ((Number) note.get("sequence")).longValue() + 1);
        note.put("modified", now());
        store.put(notes(db), (String) note.get("noteId"), note);
    }

    private void removeNote(String db, Map<String, Object> note) {
        store.remove(notes(db), (String) note.get("noteId"));
        store.put(deleted(db), (String) note.get("noteId"), body("noteId", note.get("noteId"), "deleted", now()));
    }

    private Map<String, Object> search(Map<String, Object> b, String user) throws Refusal {
        List<String[]> terms = parse(String.valueOf(b.get("formula")));
        boolean ft = Boolean.TRUE.equals(b.get("ft"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> note : all((String) b.get("db")))
            if (matches(items(note), terms, ft))
                found.add(note);
        return body("documents", found);
    }

    /**
     * The terms of a selection formula or full-text query: {@code [Select] A = "x" & [B] = y}, each
     * a field and the text it must hold (a quoted text with \" and \\, or the bare rest of the term).
     */
    static List<String[]> parse(String formula) throws Refusal {
        String f = formula.trim();
        if (f.regionMatches(true, 0, "select ", 0, 7))
            f = f.substring(7);
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (quoted && c == '\\' && i + 1 < f.length()) {
                cur.append(c).append(f.charAt(++i));
                continue;
            }
            if (c == '"')
                quoted = !quoted;
            if (c == '&' && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        List<String[]> terms = new ArrayList<>();
        for (String part : parts) {
            int eq = part.indexOf('=');
            String field = eq < 0 ? "" : part.substring(0, eq).trim().replaceAll("^\\[|\\]$", "");
            String value = eq < 0 ? "" : part.substring(eq + 1).trim();
            if (field.isEmpty() || value.isEmpty())
                throw new Refusal(400, BAD_FORMULA, "Formula Error: " + formula);
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            terms.add(new String[] { field, value });
        }
        return terms;
    }

    /**
     * Whether a document holds each term's text in the term's item. A formula compares texts
     * exactly; a full-text query ignores case, spacing and the labels of names (CN=, OU=, O=).
     */
    static boolean matches(Map<String, Object> items, List<String[]> terms, boolean ft) {
        for (String[] term : terms) {
            boolean hit = false;
            for (String v : values(items, term[0]))
                hit |= ft ? plain(v).equalsIgnoreCase(plain(term[1])) : v.equals(term[1]);
            if (!hit)
                return false;
        }
        return true;
    }

    private static String plain(String text) {
        return ServerLink.abbreviated(text.trim().replaceAll("\\s+", " "));
    }

    private Map<String, Object> modified(Map<String, Object> b, String user) {
        String db = (String) b.get("db");
        String since = String.valueOf(b.get("since"));
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> note : store.list(notes(db)))
            if (((String) note.get("modified")).compareTo(since) >= 0)
                ids.add(Integer.parseInt((String) note.get("noteId"), 16));
        for (Map<String, Object> stub : store.list(deleted(db)))
            if (((String) stub.get("deleted")).compareTo(since) >= 0)
                ids.add(Integer.parseInt((String) stub.get("noteId"), 16));
        ids.sort(null);
        return body("noteIds", ids);
    }

    /** Writes a document's items; without force, not over a save made since it was read. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> save(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        String db = (String) b.get("db");
        Map<String, Object> note = note(db, noteId(b.get("noteId")));
        if (note == null)
            throw new Refusal(404, NOT_FOUND, "Document has been deleted: " + b.get("noteId"));
        if (!Boolean.TRUE.equals(b.get("force")) && ((Number) b.get("sequence")).longValue() != ((Number) note.get("sequence")).longValue())
            return body("saved", false);
        note.put("items", new LinkedHashMap<>((Map<String, Object>) b.get("items")));
        saveNote(db, note);
        return body("saved", true, "sequence", note.get("sequence"));
    }

    // ---- people and groups of the directory ----

    /** The person whose FullName holds the name (any form) or whose ShortName it is. */
    private Map<String, Object> person(String name) {
        String canonical = ServerLink.canonical(name);
        for (Map<String, Object> note : all(directory)) {
            Map<String, Object> items = items(note);
            if (!values(items, "Type").contains("Person"))
                continue;
            for (String n : values(items, "FullName"))
                if (n.equalsIgnoreCase(canonical))
                    return note;
            if (first(items, "ShortName").equalsIgnoreCase(name))
                return note;
        }
        return null;
    }

    private Map<String, Object> requiredPerson(String name) throws Refusal {
        Map<String, Object> person = name == null ? null : person(name);
        if (person == null)
            throw new Refusal(404, NOT_FOUND, "Entry not found in the Domino Directory: " + name);
        return person;
    }

    private Map<String, Object> group(String name) {
        for (Map<String, Object> note : all(directory))
            if (values(items(note), "Type").contains("Group") && first(items(note), "ListName").equalsIgnoreCase(name))
                return note;
        return null;
    }

    /** Adds canonical names to a group, made with the group type given when there is none. */
    private void addMembers(String group, List<String> names, String groupType) {
        Map<String, Object> note = group(group);
        if (note == null) {
            Map<String, Object> items = new LinkedHashMap<>();
            items.put("Form", List.of("Group"));
            items.put("Type", List.of("Group"));
            items.put("ListName", List.of(group));
            items.put("GroupType", List.of(groupType));
            items.put("Members", new ArrayList<>());
            note = newNote(directory, items);
        }
        List<String> members = values(items(note), "Members");
        for (String n : names)
            if (n != null && !n.trim().isEmpty() && !members.contains(ServerLink.canonical(n)))
                members.add(ServerLink.canonical(n));
        set(items(note), "Members", members);
        saveNote(directory, note);
    }

    /** Replaces (or, with to null, drops) a name in the Members of every group that lists it. */
    private void replaceMember(String from, String to) {
        for (Map<String, Object> note : all(directory)) {
            List<String> members = values(items(note), "Members");
            if (!values(items(note), "Type").contains("Group") || !members.contains(from))
                continue;
            members.remove(from);
            if (to != null && !members.contains(to))
                members.add(to);
            set(items(note), "Members", members);
            saveNote(directory, note);
        }
    }

    /**
     * Each administration call has already made its change before this request document is
     * written, so the document in admin4.nsf only records what was done. A real Domino server
     * instead queues such requests there, and its Administration Process carries them out later.
     */
    private Map<String, Object> requestDone(String action, String target) {
        Map<String, Object> request = newNote(ADMINP, new LinkedHashMap<>(body("ProxyAction", List.of(action), "ProxyNameList", List.of(target))));
        return body("noteId", request.get("noteId"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> addGroupMembers(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        addMembers((String) b.get("group"), (List<String>) (List<?>) b.get("members"), "0");
        return requestDone("Add Members to Group", (String) b.get("group"));
    }

    private Map<String, Object> deleteUser(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> person = requiredPerson((String) b.get("user"));
        removeNote(directory, person);
        for (String n : values(items(person), "FullName"))
            replaceMember(n, null);
        String denyGroup = (String) b.get("denyGroup");
        if (denyGroup != null && !denyGroup.isEmpty())
            addMembers(denyGroup, List.of(first(items(person), "FullName")), "3");
        return requestDone("Delete in Address Book", first(items(person), "FullName"));
    }

    private Map<String, Object> deleteGroup(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> group = group((String) b.get("group"));
        if (group == null)
            throw new Refusal(404, NOT_FOUND, "Group not found in the Domino Directory: " + b.get("group"));
        removeNote(directory, group);
        replaceMember(first(items(group), "ListName"), null);
        return requestDone("Delete in Address Book", first(items(group), "ListName"));
    }

    /**
     * The certifier of the ID file the request names, once its password is right; with a user, it
     * must be the certifier of that user's organization.
     */
    private Map<String, Object> certifier(Object file, Object password, String user) throws Refusal {
        if (file == null || String.valueOf(file).isEmpty())
            throw new Refusal(400, CERTIFIER, "No certifier ID file was specified");
        Map<String, Object> cert = store.get(CERTIFIERS, String.valueOf(file).toLowerCase());
        if (cert == null)
            throw new Refusal(404, CERTIFIER, "File does not exist: " + file);
        if (!cert.get("password").equals(password))
            throw new Refusal(403, BAD_PASSWORD, "Wrong password for the certifier ID file " + file);
        if (user != null && !user.substring(user.indexOf('/') + 1).equalsIgnoreCase((String) cert.get("name")))
            throw new Refusal(403, CERTIFIER, "The certifier " + cert.get("name") + " did not certify " + user);
        return cert;
    }

    /** "*" (or nothing) keeps the part the person has. */
    private static String part(Object given, String current) {
        return given == null || "*".equals(given) ? current : String.valueOf(given);
    }

    /** Gives a person a new canonical name: FullName, common name and every group that lists it. */
    private void rename(Map<String, Object> person, String canonical, String commonName) {
        Map<String, Object> items = items(person);
        List<String> names = values(items, "FullName");
        String old = names.get(0);
        names.set(0, canonical);
        if (names.size() > 1)
            names.set(1, commonName);
        set(items, "FullName", names);
        saveNote(directory, person);
        replaceMember(old, canonical);
    }

    private Map<String, Object> renameUser(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> person = requiredPerson((String) b.get("user"));
        Map<String, Object> items = items(person);
        String canonical = first(items, "FullName");
        Map<String, Object> cert = certifier(b.get("certifierFile"), b.get("certifierPassword"), canonical);
        String firstName = part(b.get("firstName"), first(items, "FirstName"));
        String middle = part(b.get("middleInitial"), first(items, "MiddleInitial"));
        String lastName = part(b.get("lastName"), first(items, "LastName"));
        set(items, "FirstName", List.of(firstName));
        set(items, "MiddleInitial", List.of(middle));
        set(items, "LastName", List.of(lastName));
        String cn = commonName(firstName, middle, lastName);
        rename(person, "CN=" + cn + "/" + cert.get("name"), cn);
        return requestDone("Rename Person in Address Book", canonical);
    }

    private Map<String, Object> recertifyUser(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        String canonical = first(items(requiredPerson((String) b.get("user"))), "FullName");
        certifier(b.get("certifierFile"), b.get("certifierPassword"), canonical);
        for (Map<String, Object> id : store.list(IDFILES))
            if (canonical.equalsIgnoreCase((String) id.get("owner"))) {
                id.put("expires", LocalDateTime.now().plusYears(2).format(TIME));
                store.put(IDFILES, ((String) id.get("file")).toLowerCase(), id);
            }
        return requestDone("Recertify Person in Address Book", canonical);
    }

    private Map<String, Object> moveRequest(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        String canonical = first(items(requiredPerson((String) b.get("user"))), "FullName");
        certifier(b.get("certifierFile"), b.get("certifierPassword"), canonical);
        String target = ServerLink.canonical(String.valueOf(b.get("targetCertifier")).replaceFirst("^/", ""));
        boolean known = false;
        for (Map<String, Object> c : store.list(CERTIFIERS))
            known |= ((String) c.get("name")).equalsIgnoreCase(target);
        if (!known)
            throw new Refusal(404, CERTIFIER, "Certifier not found: " + b.get("targetCertifier"));
        return requestDone("Move Person in Hierarchy", canonical + "|" + target);
    }

    private Map<String, Object> moveComplete(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> request = store.get(notes(ADMINP), noteId(b.get("request")));
        if (request == null || !first(items(request), "ProxyAction").equals("Move Person in Hierarchy"))
            throw new Refusal(404, NOT_FOUND, "No move request " + b.get("request"));
        String[] move = first(items(request), "ProxyNameList").split("\\|");
        Map<String, Object> cert = certifier(b.get("certifierFile"), b.get("certifierPassword"), null);
        if (!((String) cert.get("name")).equalsIgnoreCase(move[1]))
            throw new Refusal(403, CERTIFIER, "The request moves " + move[0] + " under " + move[1] + ", not " + cert.get("name"));
        Map<String, Object> person = requiredPerson(move[0]);
        String cn = ServerLink.abbreviated(move[0]).split("/")[0];
        rename(person, "CN=" + cn + "/" + move[1], cn);
        store.remove(notes(ADMINP), (String) request.get("noteId"));
        return requestDone("Move Person in Hierarchy", move[0]);
    }

    private Map<String, Object> changeHTTPPassword(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> person = requiredPerson((String) b.get("user"));
        if (!first(items(person), "HTTPPassword").equals(b.get("oldPassword")))
            throw new Refusal(403, BAD_PASSWORD, "The old password is not correct");
        set(items(person), "HTTPPassword", List.of(String.valueOf(b.get("newPassword"))));
        saveNote(directory, person);
        return requestDone("Change HTTP Password", first(items(person), "FullName"));
    }

    private static String commonName(String firstName, String middle, String lastName) {
        StringBuilder sb = new StringBuilder();
        for (String p : new String[] { firstName, middle, lastName })
            if (p != null && !p.trim().isEmpty())
                sb.append(sb.length() > 0 ? " " : "").append(p.trim());
        return sb.toString();
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Registers a user: certified by the certifier ID file (and its password), or by the certifier
     * the certificate authority holds; adds the person document, the ID file and the groups.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> registerUser(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> cert;
        if (Boolean.TRUE.equals(b.get("useCertificateAuthority"))) {
            cert = null;
            for (Map<String, Object> c : store.list(CERTIFIERS))
                if (((String) c.get("name")).equalsIgnoreCase(ServerLink.canonical(text(b.get("certifierName")).replaceFirst("^/", ""))))
                    cert = c;
            if (cert == null)
                throw new Refusal(404, CERTIFIER, "The certificate authority holds no certifier " + b.get("certifierName"));
        } else {
            cert = certifier(b.get("certifierIDFile"), b.get("certifierPassword"), null);
        }
        String lastName = text(b.get("lastName"));
        if (lastName.isEmpty())
            throw new Refusal(400, NOT_FOUND, "A last name is required to register a user");
        String password = text(b.get("userPassword"));
        if (b.get("minPasswordLength") != null && password.length() < ((Number) b.get("minPasswordLength")).intValue())
            throw new Refusal(400, BAD_PASSWORD, "The password is shorter than " + b.get("minPasswordLength") + " characters");
        String firstName = text(b.get("firstName"));
        String cn = commonName(firstName, text(b.get("middleInitial")), lastName);
        String canonical = "CN=" + cn + "/" + cert.get("name");
        if (person(canonical) != null)
            throw new Refusal(409, EXISTS, "A person named " + canonical + " is already in the Domino Directory");
        String shortName = text(b.get("shortName"));
        if (shortName.isEmpty())
            shortName = (firstName.isEmpty() ? "" : firstName.substring(0, 1)) + lastName.replace(" ", "");
        shortName = shortName.toLowerCase();
        if (Boolean.TRUE.equals(b.get("enforceUniqueShortName")) && person(shortName) != null)
            throw new Refusal(409, EXISTS, "The short name " + shortName + " is already in use");
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("Form", List.of("Person"));
        items.put("Type", List.of("Person"));
        items.put("FullName", List.of(canonical, cn, shortName));
        items.put("FirstName", List.of(firstName));
        items.put("MiddleInitial", List.of(text(b.get("middleInitial"))));
        items.put("LastName", List.of(lastName));
        items.put("ShortName", List.of(shortName));
        items.put("InternetAddress", List.of(text(b.get("mailInternetAddress"))));
        items.put("MailSystem", List.of(text(b.get("mailSystem"))));
        items.put("MailServer", List.of(text(b.get("mailServer")).isEmpty() ? "" : ServerLink.canonical(text(b.get("mailServer")))));
        items.put("MailFile", List.of(text(b.get("mailDbPath"))));
        items.put("MailAddress", List.of(text(b.get("forward"))));
        items.put("Location", List.of(text(b.get("location"))));
        items.put("Comment", List.of(text(b.get("comment"))));
        items.put("Policy", List.of(text(b.get("policyName"))));
        items.put("HTTPPassword", List.of(Boolean.TRUE.equals(b.get("synchInternetPassword")) ? password : ""));
        items.put("CheckPassword", List.of("0"));
        if (Boolean.TRUE.equals(b.get("roamingUser"))) {
            items.put("RoamingServer", List.of(text(b.get("roamingServer"))));
            items.put("RoamingSubdir", List.of(text(b.get("roamingSubdir"))));
        }
        Map<String, Object> note = newNote(directory, items);
        if (!text(b.get("idFile")).isEmpty())
            store.put(IDFILES, text(b.get("idFile")).toLowerCase(), body("file", b.get("idFile"), "owner", canonical, "password", password,
                    "expires", b.get("expiration") != null ? b.get("expiration") : LocalDateTime.now().plusYears(2).format(TIME)));
        if (b.get("groupList") != null)
            for (Object g : (List<Object>) b.get("groupList"))
                addMembers(String.valueOf(g), List.of(canonical), "0");
        return body("registered", true, "noteId", note.get("noteId"));
    }

    // ---- ID files (IQService's part) ----

    private Map<String, Object> idFile(Object file) throws Refusal {
        Map<String, Object> id = file == null ? null : store.get(IDFILES, String.valueOf(file).toLowerCase());
        if (id == null)
            throw new Refusal(404, NOT_FOUND, "File does not exist: " + file);
        return id;
    }

    /** Changes an ID file's password; the old one must be right. */
    private Map<String, Object> idFilePassword(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> id = idFile(b.get("file"));
        if (!id.get("password").equals(b.get("oldPassword")))
            throw new Refusal(403, BAD_PASSWORD, "Wrong password for the ID file " + b.get("file"));
        id.put("password", b.get("newPassword"));
        store.put(IDFILES, String.valueOf(b.get("file")).toLowerCase(), id);
        return body();
    }

    /** Attaches an ID file to a mail file (server!!path). */
    private Map<String, Object> idFileAttach(Map<String, Object> b, String user) throws Refusal {
        administrator(user);
        Map<String, Object> id = idFile(b.get("file"));
        id.put("attachedTo", ServerLink.canonical(text(b.get("mailServer"))) + "!!" + b.get("mailFile"));
        store.put(IDFILES, String.valueOf(b.get("file")).toLowerCase(), id);
        return body();
    }
}
