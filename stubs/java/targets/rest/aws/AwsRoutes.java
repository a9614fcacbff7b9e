// Stand-in for AWS IAM, STS and Organizations (the targets of the AWS connector, not reachable here):
// the routes of the REST stand-in that the AWS SDK's clients call, over tables in its in-memory Store
// seeded from stubs/data/aws/<table>.json. IAM and STS speak the query protocol (form POST with
// Action and Version, XML answers), Organizations JSON 1.1 (X-Amz-Target). The SDK's SigV4 signature
// is not checked, but the access key id of its Credential must be a known active key (or a session of
// AssumeRole); IAM data belongs to the account of that key, Organizations answers only its master account.
package targets.rest.aws;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * All three services share the path "/": a call with X-Amz-Target goes to Organizations, one with
 * Version 2011-06-15 to STS, any other to IAM (Version 2010-05-08). Served over HTTPS on 443 under
 * the SDK's own host names (iam.amazonaws.com, sts.amazonaws.com, organizations.us-east-1.amazonaws.com),
 * see stubs/tls/hosts.
 */
public class AwsRoutes implements RestStandIn.Routes {

    static final String IAM_NS = "https://iam.amazonaws.com/doc/2010-05-08/";
    static final String STS_NS = "https://sts.amazonaws.com/doc/2011-06-15/";

    /** Tables (and seed files) and the fields whose values, joined by "/", key their records. */
    static final Map<String, List<String>> KEYS = new LinkedHashMap<>();
    static {
        KEYS.put("iam_users", List.of("Account", "UserName"));
        KEYS.put("iam_groups", List.of("Account", "GroupName"));
        KEYS.put("iam_roles", List.of("Account", "RoleName"));
        KEYS.put("iam_policies", List.of("Arn"));
        KEYS.put("iam_group_members", List.of("Account", "GroupName", "UserName"));
        KEYS.put("iam_attached_policies", List.of("Account", "Kind", "Name", "PolicyArn"));
        KEYS.put("iam_inline_policies", List.of("Account", "Kind", "Name", "PolicyName"));
        KEYS.put("iam_login_profiles", List.of("Account", "UserName"));
        KEYS.put("iam_access_keys", List.of("AccessKeyId"));
        KEYS.put("iam_signing_certificates", List.of("CertificateId"));
        KEYS.put("iam_ssh_public_keys", List.of("SSHPublicKeyId"));
        KEYS.put("iam_service_credentials", List.of("ServiceSpecificCredentialId"));
        KEYS.put("iam_mfa_devices", List.of("SerialNumber"));
        KEYS.put("iam_account_aliases", List.of("Account"));
        KEYS.put("org_organization", List.of("Id"));
        KEYS.put("org_roots", List.of("Id"));
        KEYS.put("org_accounts", List.of("Id"));
        KEYS.put("org_units", List.of("Id"));
        KEYS.put("org_policies", List.of("Id"));
        KEYS.put("org_policy_targets", List.of("PolicyId", "TargetId"));
        KEYS.put("sts_sessions", List.of("AccessKeyId"));
    }

    /** The access key id, region and service of a SigV4 Authorization header. */
    static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/[^/]*/([^/]*)/([^/]*)/");

    static final SecureRandom RANDOM = new SecureRandom();

    private Store store;

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("aws");
        for (String table : KEYS.keySet()) {
            Path f = dir.resolve(table + ".json");
            if (Files.exists(f))
                for (Object o : (List<Object>) Json.parse(Files.readString(f)))
                    put(store, table, seed(table, (Map<String, Object>) o));
        }
        server.route("POST", "/", this::serve);
    }

    /** Seed records: documents may be written as JSON objects, ARNs are made where missing. */
    static Map<String, Object> seed(String table, Map<String, Object> r) {
        for (String doc : List.of("Document", "AssumeRolePolicyDocument", "Content"))
            if (r.get(doc) instanceof Map)
                r.put(doc, Json.write(r.get(doc)));
        String acct = String.valueOf(r.get("Account"));
        switch (table) {
        case "iam_users":
            r.putIfAbsent("Arn", arn(acct, "user", r.get("Path"), r.get("UserName")));
            break;
        case "iam_groups":
            r.putIfAbsent("Arn", arn(acct, "group", r.get("Path"), r.get("GroupName")));
            break;
        case "iam_roles":
            r.putIfAbsent("Arn", arn(acct, "role", r.get("Path"), r.get("RoleName")));
            break;
        case "iam_policies":
            r.putIfAbsent("Arn", arn(acct, "policy", r.get("Path"), r.get("PolicyName")));
            break;
        default:
        }
        return r;
    }

    static String arn(String account, String type, Object path, Object name) {
        return "arn:aws:iam::" + account + ":" + type + (path == null ? "/" : path) + name;
    }

    static void put(Store store, String table, Map<String, Object> record) {
        StringBuilder key = new StringBuilder();
        for (String f : KEYS.get(table))
            key.append(key.length() == 0 ? "" : "/").append(record.get(f));
        store.put(table, key.toString(), record);
    }

    /** An error of a service: its HTTP status, code and message. */
    static class AwsError extends Exception {
        final int status;
        final String code;

        AwsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Who calls: an IAM user (by an access key) or a role session (by AssumeRole's credentials). */
    static class Caller {
        String account;
        String arn;
        String userId;
        String userName;
    }

    @SuppressWarnings("unchecked")
    Reply serve(Call call) {
        String target = call.header("X-Amz-Target");
        boolean org = target != null;
        Map<String, String> params = new LinkedHashMap<>(call.query);
        if (!org)
            params.putAll(call.form());
        boolean sts = !org && "2011-06-15".equals(params.get("Version"));
        String action = org ? target.substring(target.lastIndexOf('.') + 1) : params.get("Action");
        try {
            Caller caller = caller(call, org);
            if (org) {
                Object in = call.json();
                Map<String, Object> out = new Organizations(store, caller).run(action, in == null ? Map.of() : (Map<String, Object>) in);
                Reply r = Reply.json(200, out);
                r.contentType = "application/x-amz-json-1.1";
                return r.header("x-amzn-RequestId", UUID.randomUUID().toString());
            }
            return xml(sts ? STS_NS : IAM_NS, action, sts ? sts(caller, action, params) : new Iam(store, caller, params).run(action));
        } catch (AwsError e) {
            if (org) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("__type", e.code);
                body.put("Message", e.getMessage());
                Reply r = Reply.json(e.status, body);
                r.contentType = "application/x-amz-json-1.1";
                return r.header("x-amzn-ErrorType", e.code);
            }
            String type = e.status >= 500 ? "Receiver" : "Sender";
            Reply r = new Reply(e.status, "<ErrorResponse xmlns=\"" + (sts ? STS_NS : IAM_NS) + "\"><Error><Type>" + type
                    + "</Type>" + el("Code", e.code) + el("Message", e.getMessage()) + "</Error>" + el("RequestId", UUID.randomUUID())
                    + "</ErrorResponse>");
            r.contentType = "text/xml";
            return r;
        }
    }

    /** The caller of a signed request: its Credential's key id must be an active access key or a live session. */
    Caller caller(Call call, boolean org) throws AwsError {
        String auth = call.header("Authorization");
        if (auth == null)
            throw new AwsError(org ? 400 : 403, org ? "MissingAuthenticationTokenException" : "MissingAuthenticationToken",
                    "Request is missing Authentication Token");
        Matcher m = CREDENTIAL.matcher(auth);
        String keyId = m.find() ? m.group(1) : "";
        Caller c = new Caller();
        Map<String, Object> key = store.get("iam_access_keys", keyId);
        Map<String, Object> user = key == null || !"Active".equals(key.get("Status")) ? null
                : store.get("iam_users", key.get("Account") + "/" + key.get("UserName"));
        if (user != null) {
            key.put("LastUsedDate", now());
            key.put("ServiceName", m.group(3));
            key.put("Region", m.group(2));
            put(store, "iam_access_keys", key);
            c.account = (String) user.get("Account");
            c.arn = (String) user.get("Arn");
            c.userId = (String) user.get("UserId");
            c.userName = (String) user.get("UserName");
            return c;
        }
        Map<String, Object> session = store.get("sts_sessions", keyId);
        if (session != null && session.get("SessionToken").equals(call.header("X-Amz-Security-Token"))) {
            if (Instant.parse((String) session.get("Expiration")).isBefore(Instant.now()))
                throw new AwsError(org ? 400 : 403, org ? "ExpiredTokenException" : "ExpiredToken",
                        "The security token included in the request is expired");
            c.account = (String) session.get("Account");
            c.arn = "arn:aws:sts::" + c.account + ":assumed-role/" + session.get("RoleName") + "/" + session.get("SessionName");
            c.userId = session.get("RoleId") + ":" + session.get("SessionName");
            return c;
        }
        throw new AwsError(org ? 400 : 403, org ? "UnrecognizedClientException" : "InvalidClientTokenId",
                "The security token included in the request is invalid.");
    }

    /** STS: GetCallerIdentity and AssumeRole (its session's keys then sign calls as the role, in the role's account). */
    String sts(Caller caller, String action, Map<String, String> p) throws AwsError {
        // Only GetCallerIdentity and AssumeRole are answered in this stub. STS itself also offers
        // other actions, such as GetSessionToken, which get InvalidAction here.
        if ("GetCallerIdentity".equals(action))
            return el("UserId", caller.userId) + el("Account", caller.account) + el("Arn", caller.arn);
        if (!"AssumeRole".equals(action))
            throw new AwsError(400, "InvalidAction", "Could not find operation " + action + " for version 2011-06-15");
        String roleArn = Iam.required(p, "RoleArn");
        // The session name is used as given. STS also requires RoleSessionName to be 2 to 64
        // characters from a limited set, and this stub does not check that.
        String sessionName = Iam.required(p, "RoleSessionName");
        String[] parts = roleArn.split(":");
        Map<String, Object> role = parts.length < 6 ? null
                : store.get("iam_roles", parts[4] + "/" + roleArn.substring(roleArn.lastIndexOf('/') + 1));
        // Only the role's existence and its exact ARN are checked here. Real STS also requires the
        // role's trust policy (AssumeRolePolicyDocument) to allow the caller, and the caller to be
        // permitted sts:AssumeRole. So in this stub any recognized caller can assume any stored
        // role, in any account.
        if (role == null || !roleArn.equals(role.get("Arn")))
            throw new AwsError(403, "AccessDenied", "User: " + caller.arn + " is not authorized to perform: sts:AssumeRole on resource: " + roleArn);
        long seconds = p.get("DurationSeconds") == null ? 3600 : Long.parseLong(p.get("DurationSeconds"));
        // Only the 900-second minimum is enforced in this stub. STS also rejects a duration longer
        // than the role's MaxSessionDuration, which can be at most 43200 seconds; here such a
        // duration passes.
        if (seconds < 900)
            throw new AwsError(400, "ValidationError", "1 validation error detected: Value '" + seconds
                    + "' at 'durationSeconds' failed to satisfy constraint: Member must have value greater than or equal to 900");
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("AccessKeyId", "ASIA" + random(16));
        s.put("SecretAccessKey", random(40));
        s.put("SessionToken", random(120));
        s.put("Expiration", Instant.now().plusSeconds(seconds).toString());
        s.put("Account", role.get("Account"));
        s.put("RoleName", role.get("RoleName"));
        s.put("RoleId", role.get("RoleId"));
        s.put("SessionName", sessionName);
        put(store, "sts_sessions", s);
        return wrap("Credentials", el("AccessKeyId", s.get("AccessKeyId")) + el("SecretAccessKey", s.get("SecretAccessKey"))
                + el("SessionToken", s.get("SessionToken")) + el("Expiration", s.get("Expiration")))
                + wrap("AssumedRoleUser", el("AssumedRoleId", role.get("RoleId") + ":" + sessionName)
                        + el("Arn", "arn:aws:sts::" + role.get("Account") + ":assumed-role/" + role.get("RoleName") + "/" + sessionName));
    }

    /** A query protocol answer: <ActionResponse><ActionResult>result</ActionResult><ResponseMetadata/></ActionResponse>. */
    static Reply xml(String ns, String action, String result) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(action).append("Response xmlns=\"")
                .append(ns).append("\">");
        if (result != null)
            sb.append(wrap(action + "Result", result));
        sb.append(wrap("ResponseMetadata", el("RequestId", UUID.randomUUID()))).append("</").append(action).append("Response>");
        Reply r = new Reply(200, sb.toString());
        r.contentType = "text/xml";
        return r;
    }

    /** <name>value</name>, or nothing for a null value. */
    static String el(String name, Object value) {
        if (value == null)
            return "";
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    static String wrap(String name, String inner) {
        return "<" + name + ">" + inner + "</" + name + ">";
    }

    /** <name><member>…</member>…</name> */
    static <T> String members(String name, List<T> items, Function<T, String> render) {
        StringBuilder sb = new StringBuilder();
        for (T t : items)
            sb.append(wrap("member", render.apply(t)));
        return wrap(name, sb.toString());
    }

    static String now() {
        return Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    /** Upper-case letters and digits, as in AWS's key and entity ids. */
    static String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }
}
