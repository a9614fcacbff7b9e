// Part of the Lotus Domino Java API stand-in (lotus.domino, in no registry), not of its face: the wire
// to the Domino server stand-in (targets.rest.domino.DominoRoutes on the REST stand-in) at the host
// that a session names ("host:port"); each call is one JSON request, POST /domino/<op>.
package lotus.domino;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import targets.rest.Json;

public class ServerLink {

    /** The stand-in's numbers for a server that can't be reached and a recycled object. */
    public static final int SERVER_DOWN = 4063, RECYCLED = 4376;

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final String host;
    private String token;
    private String user;

    private ServerLink(String host) {
        this.host = host;
    }

    /** Signs on to the server at host with a user's name and internet password. */
    public static ServerLink open(String host, String user, String password) throws NotesException {
        ServerLink link = new ServerLink(host);
        Map<String, Object> reply = link.call("session.open", body("user", user, "password", password));
        link.token = (String) reply.get("token");
        link.user = (String) reply.get("user");
        return link;
    }

    /** The canonical name of the signed-on user, as the server gave it. */
    public String user() {
        return user;
    }

    /** A name in canonical form ("CN=Ada Lovelace/O=Acme" for "Ada Lovelace/Acme"), as Name reads it. */
    public static String canonical(String name) {
        return new Name(name).canonical();
    }

    /** A name in abbreviated form ("Ada Lovelace/Acme" for "CN=Ada Lovelace/O=Acme"). */
    public static String abbreviated(String name) {
        return new Name(name).abbreviated();
    }

    /** A body from name and value pairs. */
    public static Map<String, Object> body(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** One call; returns the reply, or throws the server's error as a NotesException. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String op, Map<String, Object> body) throws NotesException {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + "/domino/" + op))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
            if (token != null)
                request.header("Authorization", "Bearer " + token);
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new NotesException(SERVER_DOWN, "Could not open a session with the Domino server " + host + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NotesException(SERVER_DOWN, "Could not open a session with the Domino server " + host, e);
        }
        Object parsed = response.body() == null || response.body().isBlank() ? null : Json.parse(response.body());
        Map<String, Object> reply = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        if (response.statusCode() != 200) {
            Object id = reply.get("id");
            throw new NotesException(id instanceof Number ? ((Number) id).intValue() : SERVER_DOWN,
                    reply.get("text") != null ? (String) reply.get("text") : "The Domino server " + host + " answered " + response.statusCode());
        }
        return reply;
    }
}
