// Stand-in for Azure AD's sign-in service (login.microsoftonline.com; the token issuer of AzureADConnector,
// a cloud service not reachable here): the token endpoints of the tenant and its WS-Trust endpoint, on the
// REST stand-in, over the app registrations, refresh tokens and user passwords of the directory seeded
// from stubs/data/azure (see Directory).
package targets.rest.azure;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;

/**
 * POST /{tenant}/oauth2/v2.0/token and the v1 form /{tenant}/oauth2/token, where {tenant} is one of the
 * tenant's domains or its id. The client authenticates with client_id and client_secret (in the body or
 * as Basic), or with a client_assertion (an RS256 JWT signed with the key of a certificate registered on
 * the app: x5t its SHA-1 thumbprint, iss and sub the client id, aud the token URL). Grants:
 * client_credentials (v2.0 asks a scope "{resource}/.default", v1 a resource; the resource is Graph, at
 * graph.microsoft.com or at this stand-in's own address), refresh_token (one of the app's refresh tokens;
 * a new one comes back), password (a user of the tenant with its password; a user who must change the
 * password at next sign-in is answered 401 user_password_expired, AADSTS50055) and
 * urn:ietf:params:oauth:grant-type:saml1_1-bearer / saml2-bearer (an assertion this stand-in issued at
 * /rst2.srf and that has not expired). Errors are Azure AD's: {"error","error_description":"AADSTSnnnn:
 * ...","error_codes",...}, e.g. a wrong client secret gives 401 invalid_client AADSTS7000215. A token
 * issued here (server.issueToken()) is the Bearer that Graph's routes ask for.
 * POST /rst2.srf: WS-Trust 1.3 issue with a UsernameToken of a user of the tenant; answers a SAML 1.1
 * assertion, or a SOAP fault (wst:FailedAuthentication).
 */
@SuppressWarnings("unchecked")
public class LoginRoutes implements RestStandIn.Routes {

    static final int EXPIRES_IN = 3599;
    static final String GRAPH = "https://graph.microsoft.com";

    private RestStandIn server;
    private Directory dir;
    /** SAML assertions issued at /rst2.srf: assertion id to [user id, expiry in ms]. */
    private final Map<String, Object[]> assertions = new ConcurrentHashMap<>();

    /** A refusal, answered as Azure AD's token error. */
    static class LoginError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;
        final int code;
        final String suberror;

        LoginError(int status, String error, int code, String description) {
            this(status, error, code, description, null);
        }

        LoginError(int status, String error, int code, String description, String suberror) {
            super(description);
            this.status = status;
            this.error = error;
            this.code = code;
            this.suberror = suberror;
        }
    }

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.dir = new Directory(server.store());
        dir.seed();
        for (String tenant : dir.tenantNames())
            server.route("POST", "/" + tenant + "/oauth2/", this::token);
        server.route("POST", "/rst2.srf", this::wsTrust);
    }

    Reply token(Call call) {
        try {
            List<String> seg = call.segments("/");
            boolean v2 = seg.size() == 4 && seg.get(2).equals("v2.0") && seg.get(3).equals("token");
            if (!v2 && !(seg.size() == 3 && seg.get(2).equals("token")))
                throw new LoginError(404, "invalid_request", 900561, "The endpoint only accepts POST requests at /oauth2/token and /oauth2/v2.0/token.");
            Map<String, String> form = call.form();
            String grant = form.get("grant_type");
            if (grant == null || grant.isEmpty())
                throw new LoginError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'grant_type'.");
            Map<String, Object> app = client(call, form, v2);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("token_type", "Bearer");
            String scope = resource(form, v2);
            switch (grant) {
            case "client_credentials":
                break;
            case "refresh_token": {
                String rt = form.get("refresh_token");
                Map<String, Object> known = rt == null ? null : dir.store.get(Directory.REFRESH, rt);
                if (known == null || !app.get("appId").equals(known.get("appId")))
                    throw new LoginError(400, "invalid_grant", 9002313, "Invalid request. Request is malformed or invalid.");
                reply.put("refresh_token", refreshToken(app));
                break;
            }
            case "password": {
                Map<String, Object> user = dir.user(form.get("username"));
                if (user == null)
                    throw new LoginError(400, "invalid_grant", 50034, "The user account {EmailHidden} does not exist in the "
                            + dir.tenant().get("id") + " directory. To sign into this application, the account must be added to the directory.");
                if (!String.valueOf(user.get("_password")).equals(form.get("password")))
                    throw new LoginError(400, "invalid_grant", 50126, "Error validating credentials due to invalid username or password.");
                signInChecks(user);
                reply.put("refresh_token", refreshToken(app));
                break;
            }
            case "urn:ietf:params:oauth:grant-type:saml1_1-bearer":
            case "urn:ietf:params:oauth:grant-type:saml2-bearer": {
                Map<String, Object> user = assertionUser(form.get("assertion"));
                signInChecks(user);
                reply.put("refresh_token", refreshToken(app));
                break;
            }
            default:
                throw new LoginError(400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + grant + "'.");
            }
            reply.put("expires_in", EXPIRES_IN);
            reply.put("ext_expires_in", EXPIRES_IN);
            if (v2)
                reply.put("scope", scope);
            else
                reply.put("resource", scope);
            reply.put("access_token", server.issueToken());
            return Reply.json(200, reply);
        } catch (LoginError e) {
            String trace = Directory.newGuid(), correlation = Directory.newGuid(), stamp = Directory.now();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", e.error);
            body.put("error_description", "AADSTS" + e.code + ": " + e.getMessage() + "\r\nTrace ID: " + trace
                    + "\r\nCorrelation ID: " + correlation + "\r\nTimestamp: " + stamp);
            body.put("error_codes", List.of(e.code));
            body.put("timestamp", stamp);
            body.put("trace_id", trace);
            body.put("correlation_id", correlation);
            body.put("error_uri", "https://login.microsoftonline.com/error?code=" + e.code);
            if (e.suberror != null)
                body.put("suberror", e.suberror);
            return Reply.json(e.status, body);
        }
    }

    /** The app that the request authenticates as (client secret or client assertion). */
    private Map<String, Object> client(Call call, Map<String, String> form, boolean v2) throws LoginError {
        String id = form.get("client_id"), secret = form.get("client_secret");
        String[] basic = call.basic();
        if (basic != null) {
            if (id == null)
                id = basic[0];
            if (secret == null && basic[0].equals(id))
                secret = basic[1];
        }
        if (id == null || id.isEmpty())
            throw new LoginError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'client_id'.");
        Map<String, Object> app = dir.store.get(Directory.APPS, id);
        if (app == null)
            throw new LoginError(400, "unauthorized_client", 700016, "Application with identifier '" + id
                    + "' was not found in the directory '" + dir.tenant().get("displayName") + "'. This can happen if the application has not been installed by the administrator of the tenant or consented to by any user in the tenant. You may have sent your authentication request to the wrong tenant.");
        String assertion = form.get("client_assertion");
        if (assertion != null) {
            if (!"urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(form.get("client_assertion_type")))
                throw new LoginError(400, "invalid_request", 50027, "Invalid JWT token. The client_assertion_type is not supported.");
            checkAssertion(app, assertion, call);
            return app;
        }
        if (secret == null || secret.isEmpty())
            throw new LoginError(401, "invalid_client", 7000216, "'client_assertion', 'client_secret' or 'request' is required for the 'client_credentials' grant type.");
        // The secret is only matched against the app's list, and its expiry is never checked,
        // whereas Azure AD refuses a client secret that has expired.
        if (!((List<Object>) app.getOrDefault("secrets", List.of())).contains(secret))
            throw new LoginError(401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '" + id + "'.");
        return app;
    }

    /** The client assertion JWT: a certificate of the app signed it, for this app and this token URL. */
    private void checkAssertion(Map<String, Object> app, String jwt, Call call) throws LoginError {
        String[] parts = jwt.split("\\.");
        Map<String, Object> header, payload;
        try {
            header = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            payload = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new LoginError(400, "invalid_request", 50027, "JWT token is invalid or malformed.");
        }
        String id = (String) app.get("appId");
        if (!id.equals(payload.get("iss")) || !id.equals(payload.get("sub")))
            throw new LoginError(401, "invalid_client", 700021, "Client assertion application identifier doesn't match 'client_id' parameter.");
        Object exp = payload.get("exp");
        if (!(exp instanceof Number) || ((Number) exp).longValue() * 1000L < System.currentTimeMillis())
            throw new LoginError(401, "invalid_client", 700024, "Client assertion is not within its valid time range.");
        String aud = String.valueOf(payload.get("aud"));
        // Any aud that merely ends with the request path passes, so an assertion made out to
        // another host with the same path is accepted. Azure AD's test is stricter: it wants the
        // token endpoint URL itself.
        if (!aud.endsWith(call.path))
            throw new LoginError(401, "invalid_client", 50027, "Client assertion audience claim does not match Realm issuer: '" + aud + "'.");
        for (Object pem : (List<Object>) app.getOrDefault("certificates", List.of())) {
            try {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(((String) pem).getBytes(StandardCharsets.US_ASCII)));
                String thumb = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
                String x5t = String.valueOf(header.get("x5t")).replace('+', '-').replace('/', '_').replace("=", "");
                if (!thumb.equals(x5t))
                    continue;
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(cert.getPublicKey());
                sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                if (parts.length == 3 && sig.verify(Base64.getUrlDecoder().decode(parts[2])))
                    return;
                throw new LoginError(401, "invalid_client", 700027, "Client assertion failed signature validation.");
            } catch (LoginError e) {
                throw e;
            } catch (Exception e) {
                throw new LoginError(401, "invalid_client", 700027, "Client assertion failed signature validation. " + e.getMessage());
            }
        }
        throw new LoginError(401, "invalid_client", 700027, "The certificate with identifier used to sign the client assertion is not registered on application. [Reason - The key was not found., Thumbprint of key used by client: '"
                + header.get("x5t") + "'.]");
    }

    /** The resource a token is asked for: Graph, by its public address or this stand-in's. */
    private String resource(Map<String, String> form, boolean v2) throws LoginError {
        String scope = form.get("scope");
        String resource = v2 ? null : form.get("resource");
        if (resource == null) {
            if (scope == null || scope.isEmpty())
                throw new LoginError(400, "invalid_request", v2 ? 90014 : 50001, v2
                        ? "The required field 'scope' is missing from the credential. Ensure that you have all the necessary parameters for the login request."
                        : "The required field 'resource' is missing.");
            String first = scope.trim().split("\\s+")[0];
            if (!first.endsWith("/.default") && "client_credentials".equals(form.get("grant_type")))
                throw new LoginError(400, "invalid_scope", 1002012, "The provided value for scope " + scope
                        + " is not valid. Client credential flows must have a scope value with /.default suffixed to the resource identifier (application ID URI).");
            resource = first.endsWith("/.default") ? first.substring(0, first.length() - "/.default".length()) : GRAPH;
        }
        String r = resource.replaceAll("/+$", "");
        if (!r.equalsIgnoreCase(GRAPH) && !r.equalsIgnoreCase(server.url()) && !r.startsWith("http://127.0.0.1:") && !r.startsWith("http://localhost:"))
            throw new LoginError(400, "invalid_resource", 500011, "The resource principal named " + resource
                    + " was not found in the tenant named " + dir.tenant().get("displayName")
                    + ". This can happen if the application has not been installed by the administrator of the tenant or consented to by any user in the tenant. You might have sent your authentication request to the wrong tenant.");
        return scope != null ? scope : resource;
    }

    /** A user may sign in when the account is enabled and the password needs no change. */
    private static void signInChecks(Map<String, Object> user) throws LoginError {
        if (Boolean.FALSE.equals(user.get("accountEnabled")))
            throw new LoginError(400, "invalid_grant", 50057, "The user account is disabled. The account has been disabled by an administrator.");
        Map<String, Object> profile = (Map<String, Object>) user.get("_passwordProfile");
        if (profile != null && Boolean.TRUE.equals(profile.get("forceChangePasswordNextSignIn")))
            throw new LoginError(401, "user_password_expired", 50055, "Password is expired. The user's password is expired, and therefore their login or session was ended. They will be offered the opportunity to reset it, or may ask an admin to reset it via https://aka.ms/ResetPassword.", "user_password_expired");
    }

    private String refreshToken(Map<String, Object> app) {
        String token = "0.A" + Base64.getUrlEncoder().withoutPadding().encodeToString((Directory.newGuid() + Directory.newGuid()).getBytes(StandardCharsets.US_ASCII));
        dir.store.put(Directory.REFRESH, token, Map.of("token", token, "appId", app.get("appId")));
        return token;
    }

    // ---- WS-Trust

    private static final SimpleDateFormat SAML_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        SAML_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    Reply wsTrust(Call call) {
        String body = call.body == null ? "" : call.body;
        String user = text(body, "Username"), password = text(body, "Password");
        Map<String, Object> u = dir.user(user);
        if (u == null || password == null || !password.equals(u.get("_password"))) {
            Reply fault = new Reply(500, "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
                    + "xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value>"
                    + "<s:Subcode><s:Value>wst:FailedAuthentication</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
                    + "Authentication Failure</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
            fault.contentType = "application/soap+xml; charset=utf-8";
            return fault;
        }
        String id = "_" + Directory.newGuid();
        long now = System.currentTimeMillis(), until = now + 3600_000L;
        assertions.put(id, new Object[] { u.get("id"), until });
        String from, to;
        synchronized (SAML_TIME) {
            from = SAML_TIME.format(new Date(now));
            to = SAML_TIME.format(new Date(until));
        }
        // The assertion carries no XML signature, unlike the SAML assertions Azure AD issues,
        // which are signed. The bearer grants in this stub accept it by its AssertionID alone,
        // looked up in the assertions map by assertionUser.
        String assertion = "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"" + id
                + "\" Issuer=\"urn:federation:MicrosoftOnline\" IssueInstant=\"" + from
                + "\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\"><saml:Conditions NotBefore=\"" + from
                + "\" NotOnOrAfter=\"" + to + "\"><saml:AudienceRestrictionCondition><saml:Audience>urn:federation:MicrosoftOnline"
                + "</saml:Audience></saml:AudienceRestrictionCondition></saml:Conditions><saml:AuthenticationStatement "
                + "AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" AuthenticationInstant=\"" + from
                + "\"><saml:Subject><saml:NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">"
                + u.get("userPrincipalName") + "</saml:NameIdentifier><saml:SubjectConfirmation><saml:ConfirmationMethod>"
                + "urn:oasis:names:tc:SAML:1.0:cm:bearer</saml:ConfirmationMethod></saml:SubjectConfirmation></saml:Subject>"
                + "</saml:AuthenticationStatement></saml:Assertion>";
        Reply ok = new Reply(200, "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><s:Body><wst:RequestSecurityTokenResponse>"
                + "<wst:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</wst:TokenType><wst:RequestedSecurityToken>" + assertion
                + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></s:Body></s:Envelope>");
        ok.contentType = "application/soap+xml; charset=utf-8";
        return ok;
    }

    /** The text of the first element with this local name, or null. */
    private static String text(String xml, String localName) {
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)</(?:[\\w-]+:)?" + localName + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&") : null;
    }

    /** The user of an assertion issued at /rst2.srf that has not expired (raw XML or base64 of it). */
    private Map<String, Object> assertionUser(String assertion) throws LoginError {
        String xml = assertion == null ? "" : assertion.trim();
        if (!xml.startsWith("<")) {
            try {
                xml = new String(Base64.getDecoder().decode(xml), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                xml = "";
            }
        }
        Matcher m = Pattern.compile("AssertionID=\"([^\"]+)\"").matcher(xml);
        Object[] issued = m.find() ? assertions.get(m.group(1)) : null;
        if (issued == null)
            throw new LoginError(400, "invalid_grant", 50008, "SAML token is invalid. The SAML assertion was not issued by a trusted issuer.");
        if ((Long) issued[1] < System.currentTimeMillis())
            throw new LoginError(400, "invalid_grant", 50013, "Assertion failed signature validation or has expired.");
        Map<String, Object> user = dir.user((String) issued[0]);
        if (user == null)
            throw new LoginError(400, "invalid_grant", 50034, "The user account does not exist in the directory.");
        return user;
    }
}
