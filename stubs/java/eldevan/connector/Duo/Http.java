// Stand-in for Duo's signed-request client (`Http`, which DuoConnector uses from its own package). The client
// that Maven Central serves (com.duosecurity:duo-client 0.5.0) returns only a response's "response" part, where
// the connector reads the whole body ("response" and "metadata"), and it pins Duo's own CA certificates, so it
// can't reach a stand-in. This one does what the connector calls: a request over HTTPS to the API host, its
// parameters signed with the integration key and secret (HMAC-SHA1 of date, method, host, path and parameters,
// as Duo's Admin API asks), and the answer's JSON body; an answer whose stat isn't OK throws its code and message.
package eldevan.connector.Duo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Http {

    private final String method;
    private final String host;
    private final String uri;
    private final Map<String, String> params = new TreeMap<>();
    private String date;
    private String authorization;

    public Http(String method, String host, String uri) {
        this.method = method.toUpperCase(Locale.ROOT);
        this.host = host;
        this.uri = uri;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /** Signs the request as it stands: Authorization (Basic ikey:signature) and the Date it covers. */
    public void signRequest(String ikey, String skey) throws UnsupportedEncodingException {
        date = rfc2822(new Date());
        String canon = canonical(date, method, host, uri, params);
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((ikey + ":" + hmacSha1Hex(skey, canon)).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request; the JSON body of an OK answer, else an exception with Duo's code and message. */
    public JSONObject executeRequest() throws Exception {
        String query = canonParams(params);
        boolean body = method.equals("POST") || method.equals("PUT");
        URL url = new URL("https://" + host + uri + (!body && !query.isEmpty() ? "?" + query : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        if (date != null) {
            conn.setRequestProperty("Date", date);
            conn.setRequestProperty("Authorization", authorization);
        }
        if (body) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        String text;
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(buf);
            text = buf.toString(StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
        JSONObject result;
        try {
            result = new JSONObject(text);
        } catch (RuntimeException e) {
            throw new Exception("Duo answered HTTP " + status + ": " + text);
        }
        if (!"OK".equals(result.optString("stat"))) {
            String detail = result.optString("message_detail", "");
            throw new Exception("Duo error code (" + result.optInt("code", status) + "): " + result.optString("message")
                    + (detail.isEmpty() ? "" : ": " + detail));
        }
        return result;
    }

    /** The text that is signed: date, method, host (lower case), path and the parameters, one a line. */
    public static String canonical(String date, String method, String host, String path, Map<String, String> params)
            throws UnsupportedEncodingException {
        List<String> lines = new ArrayList<>();
        lines.add(date);
        lines.add(method.toUpperCase(Locale.ROOT));
        lines.add(host.toLowerCase(Locale.ROOT));
        lines.add(path);
        lines.add(canonParams(params));
        return String.join("\n", lines);
    }

    /** name=value pairs sorted by name, each URL-encoded (a space as %20, ~ kept), joined by &amp;. */
    static String canonParams(Map<String, String> params) throws UnsupportedEncodingException {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet())
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        return String.join("&", pairs);
    }

    static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public static String hmacSha1Hex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String rfc2822(Date when) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(when);
    }
}
