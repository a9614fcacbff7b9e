// Stand-in for Google's APIs (Google Workspace and Google Cloud, the targets of GoogleAppsDirect, not
// reachable here): routes of the REST stand-in over its in-memory Store, seeded from stubs/data/google.
// This class holds the OAuth2 token endpoint and what all the APIs share (sign-in, errors, paging, ids);
// DirectoryApi holds the Workspace side (Admin SDK Directory, Groups Settings, Gmail delegates, the email
// settings feed, Reports, Data Transfer), CloudApi the Google Cloud side (IAM, Cloud Resource Manager,
// Cloud Asset). The connector fixes Google's host names, so a run serves these routes with
// RestStandIn --https 443 and maps the names in stubs/tls/hosts to 127.0.0.1.
package targets.rest.google;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Tokens: POST /o/oauth2/token (accounts.google.com), /token (oauth2.googleapis.com) or /oauth2/v4/token
 * (www.googleapis.com), a form with grant_type refresh_token (client_id, client_secret, refresh_token of
 * a record of clients.json) or urn:ietf:params:oauth:grant-type:jwt-bearer (assertion: a JWT signed RS256
 * by a key of serviceAccountKeys.json, iss its service account, aud a token URL, a scope, exp ahead, sub
 * an active user or none). Every other call carries "Authorization: Bearer &lt;token&gt;", else 401. A token
 * acts for a user (the JWT's sub, the client's user): the Directory calls need an admin user, the Gmail
 * calls that very user. Errors are Google's {"error": {"code", "message", "errors", "status"}}.
 */
public class GoogleRoutes implements RestStandIn.Routes {

    static final String T = "google.";
    static final List<String> TOKEN_URLS = List.of("https://oauth2.googleapis.com/token",
            "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/oauth2/v4/token");
    static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    RestStandIn server;
    Store store;
    /** Access token to the user it acts for ("" when none). */
    final Map<String, String> subjects = new ConcurrentHashMap<>();
    private final Random random = new Random();

    /** A refusal: the HTTP status and Google's message. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String status;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, String status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    interface Action {
        Reply run(Call call) throws Exception;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.store = server.store();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Store.dataDir().resolve("google"), "*.json")) {
            for (Path f : files) {
                String table = f.getFileName().toString().replaceFirst("\\.json$", "");
                for (Object o : (List<Object>) Json.parse(Files.readString(f))) {
                    Map<String, Object> r = (Map<String, Object>) o;
                    store.put(T + table, key(table, r), r);
                }
            }
        }
        for (String path : new String[] { "/o/oauth2/token", "/token", "/oauth2/v4/token" })
            server.route("POST", path, this::token);
        new DirectoryApi(this).register(server);
        new CloudApi(this).register(server);
    }

    /** The key a seed record is stored under. */
    static String key(String table, Map<String, Object> r) {
        switch (table) {
        case "members":
            return r.get("groupId") + "/" + r.get("id");
        case "clients":
            return (String) r.get("client_id");
        case "domains":
            return ((String) r.get("domainName")).toLowerCase();
        case "roles":
            return (String) r.get("roleId");
        case "roleAssignments":
            return (String) r.get("roleAssignmentId");
        case "delegates":
            return r.get("delegator") + "/" + r.get("delegateEmail");
        case "serviceAccountKeys":
            return (String) r.get("keyId");
        case "policies":
            return (String) r.get("resource");
        case "orgUnits":
            return (String) r.get("orgUnitPath");
        case "projects":
            return (String) r.get("projectId");
        case "serviceAccounts":
            return (String) r.get("uniqueId");
        case "users":
        case "deletedUsers":
        case "groups":
        case "applications":
        case "transfers":
            return (String) r.get("id");
        default:
            return (String) r.get("name");
        }
    }

    /** Runs an API call: a valid bearer token first, then the action, refusals as Google's errors. */
    Reply guarded(Call call, Action action) {
        try {
            if (!server.validToken(call.bearer()))
                throw new ApiError(401, "Request had invalid authentication credentials. Expected OAuth 2 access token,"
                        + " login cookie or other valid authentication credential.");
            return action.run(call);
        } catch (ApiError e) {
            return error(e.code, e.getMessage(), e.status);
        } catch (ClassCastException | IllegalArgumentException | NullPointerException e) {
            return error(400, "Invalid JSON payload received. " + e.getMessage());
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    static Reply error(int code, String message) {
        return error(code, message, null);
    }

    static Reply error(int code, String message, String given) {
        String status = given != null ? given : code == 400 ? "INVALID_ARGUMENT" : code == 401 ? "UNAUTHENTICATED" : code == 403 ? "PERMISSION_DENIED"
                : code == 404 ? "NOT_FOUND" : code == 409 ? "ALREADY_EXISTS" : code == 412 ? "FAILED_PRECONDITION" : "INTERNAL";
        String reason = "ABORTED".equals(given) ? "aborted" : code == 400 ? "invalid" : code == 401 ? "authError" : code == 403 ? "forbidden"
                : code == 404 ? "notFound" : code == 409 ? "duplicate" : code == 412 ? "conditionNotMet" : "backendError";
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("message", message);
        detail.put("domain", "global");
        detail.put("reason", reason);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("errors", List.of(detail));
        error.put("status", status);
        return Reply.json(code, Map.of("error", error));
    }

    /** The user a call's token acts for, or null. */
    String subject(Call call) {
        String s = subjects.get(call.bearer());
        return s == null || s.isEmpty() ? null : s;
    }

    // ---- the token endpoint ----

    Reply token(Call call) {
        Map<String, String> form = call.form();
        String grant = form.getOrDefault("grant_type", "");
        try {
            if (grant.equals("refresh_token"))
                return refreshGrant(form);
            if (grant.equals(JWT_BEARER))
                return jwtGrant(form.get("assertion"));
            return tokenError(400, "unsupported_grant_type", "Invalid grant_type: " + grant);
        } catch (ApiError e) {
            String[] parts = e.getMessage().split(": ", 2);
            return tokenError(e.code, parts[0], parts.length > 1 ? parts[1] : "");
        }
    }

    static Reply tokenError(int code, String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return Reply.json(code, body);
    }

    Reply refreshGrant(Map<String, String> form) throws ApiError {
        Map<String, Object> client = store.get(T + "clients", String.valueOf(form.get("client_id")));
        if (client == null)
            throw new ApiError(401, "invalid_client: The OAuth client was not found.");
        if (!client.get("client_secret").equals(form.get("client_secret")))
            throw new ApiError(401, "invalid_client: Unauthorized");
        if (!client.get("refresh_token").equals(form.get("refresh_token")))
            throw new ApiError(400, "invalid_grant: Bad Request");
        return issue((String) client.get("user"), (String) client.get("scope"));
    }

    Reply jwtGrant(String assertion) throws ApiError {
        if (assertion == null || assertion.isEmpty())
            throw new ApiError(400, "invalid_request: Missing required parameter: assertion");
        JwtClaims claims;
        JsonWebSignature jws = new JsonWebSignature();
        try {
            jws.setCompactSerialization(assertion);
            jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                    AlgorithmIdentifiers.RSA_USING_SHA256));
            claims = JwtClaims.parse(jws.getUnverifiedPayload());
        } catch (Exception e) {
            throw new ApiError(400, "invalid_grant: Invalid JWT: " + e.getMessage());
        }
        String issuer, subject, scope;
        long exp;
        List<String> audience;
        try {
            issuer = claims.getIssuer();
            subject = claims.getSubject();
            scope = claims.getStringClaimValue("scope");
            audience = claims.getAudience();
            exp = claims.getExpirationTime() == null ? 0 : claims.getExpirationTime().getValue();
        } catch (Exception e) {
            throw new ApiError(400, "invalid_grant: Invalid JWT: " + e.getMessage());
        }
        boolean signed = false;
        for (Map<String, Object> key : store.list(T + "serviceAccountKeys"))
            if (key.get("serviceAccount").equals(issuer) && (jws.getKeyIdHeaderValue() == null
                    || jws.getKeyIdHeaderValue().equals(key.get("keyId"))))
                try {
                    jws.setKey(publicKey((String) key.get("publicKeyPem")));
                    signed |= jws.verifySignature();
                } catch (Exception e) {
                    throw new ApiError(400, "invalid_grant: Invalid JWT Signature.");
                }
        if (!signed)
            throw new ApiError(400, "invalid_grant: Invalid JWT Signature.");
        Map<String, Object> account = null;
        for (Map<String, Object> sa : store.list(T + "serviceAccounts"))
            if (sa.get("email").equals(issuer))
                account = sa;
        if (account == null || Boolean.TRUE.equals(account.get("disabled")))
            throw new ApiError(400, "invalid_grant: Invalid grant: account not found");
        if (audience == null || audience.stream().noneMatch(TOKEN_URLS::contains))
            throw new ApiError(400, "invalid_grant: Invalid JWT: Failed audience check. The right audience is "
                    + TOKEN_URLS.get(0));
        long now = System.currentTimeMillis() / 1000;
        if (exp <= now || exp > now + 3600)
            throw new ApiError(400, "invalid_grant: Invalid JWT: Token must be a short-lived token (60 minutes) and in a"
                    + " reasonable timeframe. Check your iat and exp values in the JWT claim.");
        if (scope == null || scope.isBlank())
            throw new ApiError(400, "invalid_scope: Empty or missing scope not allowed.");
        if (subject != null && !subject.isEmpty()) {
            Map<String, Object> user = DirectoryApi.findUser(store, subject);
            if (user == null || Boolean.TRUE.equals(user.get("suspended")))
                throw new ApiError(400, "invalid_grant: Invalid email or User ID");
            subject = (String) user.get("primaryEmail");
        }
        return issue(subject, scope);
    }

    Reply issue(String subject, String scope) {
        String token = server.issueToken();
        subjects.put(token, subject == null ? "" : subject);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token);
        body.put("expires_in", 3599);
        body.put("scope", scope);
        body.put("token_type", "Bearer");
        return Reply.json(200, body);
    }

    static PublicKey publicKey(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    // ---- shared helpers ----

    /** A numeric id of the given length, as Google gives users, groups and service accounts. */
    String numericId(int digits) {
        StringBuilder b = new StringBuilder().append(1 + random.nextInt(9));
        while (b.length() < digits)
            b.append(random.nextInt(10));
        return b.toString();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String etag(Map<String, Object> record) {
        return "\"" + Integer.toHexString(Json.write(record).hashCode()) + "\"";
    }

    /** One page of items: from the pageToken's offset, at most max of them; sets nextPageToken when more follow. */
    static <X> List<X> page(List<X> items, String pageToken, int max, Map<String, Object> reply) throws ApiError {
        int from = 0;
        if (pageToken != null && !pageToken.isEmpty()) {
            if (!pageToken.matches("pg[0-9a-z]+"))
                throw new ApiError(400, "Invalid Input: pageToken");
            from = Integer.parseInt(pageToken.substring(2), 36);
        }
        int to = Math.min(items.size(), from + max);
        if (to < items.size())
            reply.put("nextPageToken", "pg" + Integer.toString(to, 36));
        return from >= items.size() ? new ArrayList<>() : new ArrayList<>(items.subList(from, to));
    }

    /** A page size from a query parameter: the default when absent, at most max. */
    static int size(String value, int fallback, int max) throws ApiError {
        if (value == null || value.isEmpty())
            return fallback;
        try {
            int n = Integer.parseInt(value);
            return n <= 0 ? fallback : Math.min(n, max);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Invalid value '" + value + "'. Values must match the following regular expression: '[0-9]+'");
        }
    }

    /** The host a call was sent to, without its port. */
    static String host(Call call) {
        String h = call.header("Host");
        return h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
    }
}
