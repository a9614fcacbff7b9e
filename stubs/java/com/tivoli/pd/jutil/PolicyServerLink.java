// Part of the Access Manager Java runtime stand-in (com.tivoli.pd.jutil, in no registry), not of its
// face: the wire to the policy server stand-in (targets.rest.tam.TamRoutes on the REST stand-in). The
// configuration file that a context is given names where it listens (policy-server-host,
// policy-server-port); each call is one JSON request to it.
package com.tivoli.pd.jutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import targets.rest.Json;

public class PolicyServerLink {

    /** The codes of a configuration that can't be read, a server that can't be reached and a closed context. */
    public static final int BAD_CONFIGURATION = 900001, SERVER_DOWN = 813334644, INVALID_CONTEXT = 813334628;

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final String address;

    private PolicyServerLink(String address) {
        this.address = address;
    }

    /** The server that the configuration file names. */
    public static PolicyServerLink of(URL configURL) throws PDException {
        Properties config = new Properties();
        try (InputStream in = configURL.openStream()) {
            config.load(in);
        } catch (IOException | NullPointerException e) {
            throw refusal(BAD_CONFIGURATION, "The configuration file can't be read: " + configURL, e);
        }
        String host = config.getProperty("policy-server-host");
        String port = config.getProperty("policy-server-port");
        if (host == null || port == null)
            throw refusal(BAD_CONFIGURATION, "The configuration file names no policy server: " + configURL, null);
        return new PolicyServerLink(host.trim() + ":" + port.trim());
    }

    /** A body from name and value pairs. */
    public static Map<String, Object> body(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** One call: POST /pd/&lt;op&gt;; returns the reply's result, or throws the server's messages. */
    @SuppressWarnings("unchecked")
    public Object call(String op, Map<String, Object> body, String token) throws PDException {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + address + "/pd/" + op))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
            if (token != null)
                request.header("Authorization", "Bearer " + token);
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw refusal(SERVER_DOWN, "The server cannot be contacted: " + address, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw refusal(SERVER_DOWN, "The server cannot be contacted: " + address, e);
        }
        Object parsed = response.body() == null || response.body().isBlank() ? null : Json.parse(response.body());
        Map<String, Object> reply = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        if (response.statusCode() != 200) {
            PDMessages messages = new PDMessages();
            for (Object o : (List<Object>) reply.getOrDefault("messages", List.of())) {
                Map<String, Object> m = (Map<String, Object>) o;
                messages.add(new PDMessage(((Number) m.get("code")).intValue(), (String) m.get("text")));
            }
            if (!messages.iterator().hasNext())
                messages.add(new PDMessage(SERVER_DOWN, "The server cannot be contacted: " + address + " answered " + response.statusCode()));
            throw new PDException(messages, null);
        }
        return reply.get("result");
    }

    static PDException refusal(int code, String text, Throwable cause) {
        PDMessages messages = new PDMessages();
        messages.add(new PDMessage(code, text));
        return new PDException(messages, cause);
    }
}
