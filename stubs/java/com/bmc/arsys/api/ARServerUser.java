// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): a user's session with an AR
// System server. The server at "server:port" is the Remedy stand-in (targets.rest.remedy.RemedyRoutes
// on the REST stand-in), which keeps the forms and their entries in memory; each call here is one
// JSON request to it, and a refusal comes back as an ARException with the server's messages.
package com.bmc.arsys.api;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.Json;

public class ARServerUser {

    /** The stand-in's own number for a server that can't be reached. */
    static final long NO_CONNECTION = 90;

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private String server;
    private int port;
    private String user;
    private String password;
    private String token;
    private List<StatusInfo> lastStatus = new ArrayList<>();

    public ARServerUser() {
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Signs on with the user and password set. An unknown user is let in as a guest with warning 59
     * in the last status (and gets no session); a wrong password is refused.
     */
    public void login() throws ARException {
        token = null;
        Map<String, Object> reply = call("login", body("user", user, "password", password));
        token = (String) reply.get("token");
    }

    /** Ends the session; a later call needs a new login. */
    public void logout() {
        token = null;
    }

    /** The messages of the last call that succeeded (e.g. the guest warning of a login). */
    public List<StatusInfo> getLastStatus() {
        return lastStatus;
    }

    /** Has the server parse the qualification for the form; a syntax error or unknown field is refused. */
    public QualifierInfo parseQualification(String form, String qualification) throws ARException {
        call("qualification", body("form", form, "qualification", qualification));
        return new QualifierInfo(form, qualification);
    }

    /**
     * The entries of the form that match the qualification, from the first-th match (0-based), at most
     * max of them (0: all), with the given fields (null: all); nMatches gets the number of all matches.
     * The sort list is not used: entries come in entry-id order.
     */
    public List<Entry> getListEntryObjects(String form, QualifierInfo qualification, int first, int max,
            List<?> sortList, int[] fields, boolean useLocale, OutputInteger nMatches) throws ARException {
        Map<String, Object> reply = call("list", body("form", form, "qualification",
                qualification == null ? null : qualification.qualification, "first", first, "max", max, "fields", ids(fields)));
        if (nMatches != null)
            nMatches.setValue(((Number) reply.get("matches")).intValue());
        return entries(reply.get("entries"));
    }

    /** The entries with the given ids, in that order, with the given fields; a missing one is refused. */
    public List<Entry> getListEntryObjects(String form, List<String> entryIds, int[] fields) throws ARException {
        return entries(call("listById", body("form", form, "ids", entryIds, "fields", ids(fields))).get("entries"));
    }

    /** One entry with the given fields (null: all); a field the entry leaves unset comes as an empty Value. */
    public Entry getEntry(String form, String entryId, int[] fields) throws ARException {
        return entry(call("get", body("form", form, "id", entryId, "fields", ids(fields))).get("entry"));
    }

    /** Creates an entry and returns its id. */
    public String createEntry(String form, Entry entry) throws ARException {
        return (String) call("create", body("form", form, "values", values(entry))).get("id");
    }

    /**
     * Sets the entry's fields to the values given; other fields keep theirs. The time of the caller's
     * last read (getTime) and the mode are not checked.
     */
    public void setEntry(String form, String entryId, Entry entry, Object getTime, int mode) throws ARException {
        call("set", body("form", form, "id", entryId, "values", values(entry)));
    }

    public void deleteEntry(String form, String entryId, int mode) throws ARException {
        call("delete", body("form", form, "id", entryId));
    }

    private static Map<String, Object> body(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static List<Integer> ids(int[] fields) {
        if (fields == null)
            return null;
        List<Integer> l = new ArrayList<>();
        for (int f : fields)
            l.add(f);
        return l;
    }

    private static Map<String, String> values(Entry entry) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<Integer, Value> e : entry.entrySet())
            m.put(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Entry entry(Object values) {
        Entry entry = new Entry();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) values).entrySet())
            entry.put(Integer.valueOf(e.getKey()), new Value((String) e.getValue()));
        return entry;
    }

    private static List<Entry> entries(Object list) {
        List<Entry> out = new ArrayList<>();
        for (Object values : (List<?>) list)
            out.add(entry(values));
        return out;
    }

    /** One request to the server: POST /arsys/<op> with a JSON body; the reply's messages become lastStatus. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String op, Map<String, Object> body) throws ARException {
        String address = server + (port > 0 ? ":" + port : "");
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + address + "/arsys/" + op))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
            if (token != null)
                request.header("Authorization", "Bearer " + token);
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new ARException(List.of(new StatusInfo(StatusInfo.AR_RETURN_ERROR, NO_CONNECTION,
                    "Cannot establish a network connection to the AR System server", address + " " + e)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ARException(List.of(new StatusInfo(StatusInfo.AR_RETURN_ERROR, NO_CONNECTION,
                    "Cannot establish a network connection to the AR System server", address + " interrupted")));
        }
        Object parsed = response.body() == null || response.body().isBlank() ? null : Json.parse(response.body());
        Map<String, Object> reply = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        List<StatusInfo> status = new ArrayList<>();
        for (Object s : (List<Object>) reply.getOrDefault("status", List.of())) {
            Map<String, Object> m = (Map<String, Object>) s;
            status.add(new StatusInfo(((Number) m.get("type")).intValue(), ((Number) m.get("number")).longValue(),
                    (String) m.get("text"), (String) m.get("appended")));
        }
        if (response.statusCode() != 200) {
            if (status.isEmpty())
                status.add(new StatusInfo(StatusInfo.AR_RETURN_ERROR, NO_CONNECTION,
                        "Cannot establish a network connection to the AR System server", address + " answered " + response.statusCode()));
            throw new ARException(status);
        }
        lastStatus = status;
        return reply;
    }
}
