// Stand-in for AWS IAM (part of the AWS stand-in, targets.rest.aws.AwsRoutes): the IAM actions that the
// AWS connector's calls make, over the caller's account's users, groups, roles, managed and inline
// policies, their attachments, group members, login profiles and security credentials in the Store.
package targets.rest.aws;

import static targets.rest.aws.AwsRoutes.el;
import static targets.rest.aws.AwsRoutes.members;
import static targets.rest.aws.AwsRoutes.now;
import static targets.rest.aws.AwsRoutes.random;
import static targets.rest.aws.AwsRoutes.wrap;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import targets.rest.Json;
import targets.rest.Store;
import targets.rest.aws.AwsRoutes.AwsError;
import targets.rest.aws.AwsRoutes.Caller;

/** One IAM call: {@link #run} answers the inner XML of the action's Result element (null: none). */
class Iam {

    /** Entity kinds of attached and inline policies: kind -> its name parameter. */
    static final Map<String, String> NAME = Map.of("user", "UserName", "group", "GroupName", "role", "RoleName");

    final Store store;
    final Caller caller;
    final Map<String, String> p;
    final String acct;

    Iam(Store store, Caller caller, Map<String, String> params) {
        this.store = store;
        this.caller = caller;
        this.p = params;
        this.acct = caller.account;
    }

    /**
     * No action here checks the caller's own policies: any recognized caller may run any action in
     * its account. IAM evaluates the caller's identity policies and answers AccessDenied when the
     * action is not allowed.
     */
    String run(String action) throws AwsError {
        switch (action) {
        case "ListUsers":
            return paged("Users", byPath(mine("iam_users")), this::userXml);
        case "GetUser":
            return wrap("User", userXml(user(userParam())));
        case "CreateUser":
            return wrap("User", userXml(createUser()));
        case "DeleteUser":
            deleteUser();
            return null;
        case "ListGroupsForUser":
            return paged("Groups", groupsOf(user(required("UserName"))), this::groupXml);
        case "AddUserToGroup":
            put("iam_group_members", record("Account", acct, "GroupName", group(required("GroupName")).get("GroupName"),
                    "UserName", user(required("UserName")).get("UserName")));
            return null;
        case "RemoveUserFromGroup":
            store.remove("iam_group_members", acct + "/" + group(required("GroupName")).get("GroupName") + "/"
                    + user(required("UserName")).get("UserName"));
            return null;
        case "ListGroups":
            return paged("Groups", byPath(mine("iam_groups")), this::groupXml);
        case "GetGroup": {
            Map<String, Object> g = group(required("GroupName"));
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> m : mine("iam_group_members"))
                if (m.get("GroupName").equals(g.get("GroupName")))
                    users.add(user((String) m.get("UserName")));
            return wrap("Group", groupXml(g)) + paged("Users", users, this::userXml);
        }
        case "CreateGroup":
            return wrap("Group", groupXml(createGroup()));
        case "DeleteGroup":
            deleteGroup();
            return null;
        case "ListRoles":
            return paged("Roles", byPath(mine("iam_roles")), this::roleXml);
        case "GetRole":
            return wrap("Role", roleXml(role(required("RoleName"))));
        case "CreateRole":
            return wrap("Role", roleXml(createRole()));
        case "ListPolicies":
            return paged("Policies", policies(), this::policyXml);
        case "GetPolicy":
            return wrap("Policy", policyXml(policy(required("PolicyArn"))));
        case "GetPolicyVersion": {
            Map<String, Object> pol = policy(required("PolicyArn"));
            // This stub keeps a single version per policy, its default one. IAM keeps up to five
            // versions per managed policy and answers any of them; here any other VersionId gets
            // NoSuchEntity.
            if (!pol.get("DefaultVersionId").equals(required("VersionId")))
                throw new AwsError(404, "NoSuchEntity", "Policy " + pol.get("Arn") + " version " + p.get("VersionId")
                        + " does not exist or is not attachable.");
            return wrap("PolicyVersion", el("Document", encode(pol.get("Document"))) + el("VersionId", pol.get("DefaultVersionId"))
                    + el("IsDefaultVersion", true) + el("CreateDate", pol.get("UpdateDate")));
        }
        case "CreatePolicy":
            return wrap("Policy", policyXml(createPolicy()));
        case "ListEntitiesForPolicy":
            return entitiesForPolicy();
        case "ListAttachedUserPolicies":
        case "ListAttachedGroupPolicies":
        case "ListAttachedRolePolicies":
            return paged("AttachedPolicies", attached(kind(action, "ListAttached")),
                    a -> el("PolicyName", a.get("PolicyArn").toString().substring(a.get("PolicyArn").toString().lastIndexOf('/') + 1))
                            + el("PolicyArn", a.get("PolicyArn")));
        case "AttachUserPolicy":
        case "AttachGroupPolicy":
        case "AttachRolePolicy": {
            String kind = kind(action, "Attach");
            Map<String, Object> pol = policy(required("PolicyArn"));
            put("iam_attached_policies", record("Account", acct, "Kind", kind, "Name", entity(kind).get(NAME.get(kind)),
                    "PolicyArn", pol.get("Arn")));
            return null;
        }
        case "DetachUserPolicy":
        case "DetachGroupPolicy":
        case "DetachRolePolicy": {
            String kind = kind(action, "Detach");
            if (store.remove("iam_attached_policies", acct + "/" + kind + "/" + entity(kind).get(NAME.get(kind)) + "/"
                    + required("PolicyArn")) == null)
                throw new AwsError(404, "NoSuchEntity", "Policy " + p.get("PolicyArn") + " was not found.");
            return null;
        }
        case "ListUserPolicies":
        case "ListGroupPolicies":
        case "ListRolePolicies":
            return paged("PolicyNames", inline(kind(action, "List")), r -> String.valueOf(r.get("PolicyName")));
        case "GetUserPolicy":
        case "GetGroupPolicy":
        case "GetRolePolicy": {
            String kind = kind(action, "Get");
            Map<String, Object> r = inlinePolicy(kind);
            return el(NAME.get(kind), r.get("Name")) + el("PolicyName", r.get("PolicyName")) + el("PolicyDocument", encode(r.get("Document")));
        }
        case "DeleteUserPolicy":
        case "DeleteGroupPolicy":
        case "DeleteRolePolicy": {
            String kind = kind(action, "Delete");
            Map<String, Object> r = inlinePolicy(kind);
            store.remove("iam_inline_policies", acct + "/" + kind + "/" + r.get("Name") + "/" + r.get("PolicyName"));
            return null;
        }
        case "GetLoginProfile":
            return wrap("LoginProfile", loginProfileXml(loginProfile()));
        case "CreateLoginProfile": {
            Map<String, Object> u = user(required("UserName"));
            if (store.get("iam_login_profiles", acct + "/" + u.get("UserName")) != null)
                throw new AwsError(409, "EntityAlreadyExists", "Login Profile for user " + u.get("UserName") + " already exists.");
            Map<String, Object> lp = record("Account", acct, "UserName", u.get("UserName"), "CreateDate", now(),
                    "PasswordResetRequired", Boolean.parseBoolean(p.get("PasswordResetRequired")), "Password", password(required("Password")));
            put("iam_login_profiles", lp);
            return wrap("LoginProfile", loginProfileXml(lp));
        }
        case "UpdateLoginProfile": {
            Map<String, Object> lp = loginProfile();
            if (p.get("Password") != null)
                lp.put("Password", password(p.get("Password")));
            if (p.get("PasswordResetRequired") != null)
                lp.put("PasswordResetRequired", Boolean.parseBoolean(p.get("PasswordResetRequired")));
            put("iam_login_profiles", lp);
            return null;
        }
        case "DeleteLoginProfile":
            store.remove("iam_login_profiles", acct + "/" + loginProfile().get("UserName"));
            return null;
        case "ListAccessKeys":
            return paged("AccessKeyMetadata", credentials("iam_access_keys"),
                    k -> el("UserName", k.get("UserName")) + el("AccessKeyId", k.get("AccessKeyId")) + el("Status", k.get("Status"))
                            + el("CreateDate", k.get("CreateDate")));
        case "CreateAccessKey":
            return wrap("AccessKey", createAccessKey());
        case "UpdateAccessKey":
            setStatus(credential("iam_access_keys", "AccessKeyId", "The Access Key with id %s cannot be found"));
            return null;
        case "DeleteAccessKey":
            store.remove("iam_access_keys", credential("iam_access_keys", "AccessKeyId", "The Access Key with id %s cannot be found")
                    .get("AccessKeyId").toString());
            return null;
        case "GetAccessKeyLastUsed": {
            Map<String, Object> k = store.get("iam_access_keys", required("AccessKeyId"));
            if (k == null || !acct.equals(k.get("Account")))
                throw new AwsError(403, "AccessDenied", "User: " + caller.arn + " is not authorized to perform: iam:GetAccessKeyLastUsed");
            return el("UserName", k.get("UserName")) + wrap("AccessKeyLastUsed", el("LastUsedDate", k.get("LastUsedDate"))
                    + el("ServiceName", k.getOrDefault("ServiceName", "N/A")) + el("Region", k.getOrDefault("Region", "N/A")));
        }
        case "ListSigningCertificates":
            return paged("Certificates", credentials("iam_signing_certificates"),
                    c -> el("UserName", c.get("UserName")) + el("CertificateId", c.get("CertificateId"))
                            + el("CertificateBody", c.get("CertificateBody")) + el("Status", c.get("Status")) + el("UploadDate", c.get("UploadDate")));
        case "UpdateSigningCertificate":
            setStatus(credential("iam_signing_certificates", "CertificateId", "The Certificate with id %s cannot be found."));
            return null;
        case "DeleteSigningCertificate":
            store.remove("iam_signing_certificates",
                    credential("iam_signing_certificates", "CertificateId", "The Certificate with id %s cannot be found.").get("CertificateId").toString());
            return null;
        case "ListSSHPublicKeys":
            return paged("SSHPublicKeys", credentials("iam_ssh_public_keys"),
                    k -> el("UserName", k.get("UserName")) + el("SSHPublicKeyId", k.get("SSHPublicKeyId")) + el("Status", k.get("Status"))
                            + el("UploadDate", k.get("UploadDate")));
        case "UpdateSSHPublicKey":
            setStatus(credential("iam_ssh_public_keys", "SSHPublicKeyId", "The Public Key with id %s cannot be found."));
            return null;
        case "DeleteSSHPublicKey":
            store.remove("iam_ssh_public_keys",
                    credential("iam_ssh_public_keys", "SSHPublicKeyId", "The Public Key with id %s cannot be found.").get("SSHPublicKeyId").toString());
            return null;
        case "ListServiceSpecificCredentials": {
            List<Map<String, Object>> creds = new ArrayList<>();
            for (Map<String, Object> c : credentials("iam_service_credentials"))
                if (p.get("ServiceName") == null || p.get("ServiceName").equals(c.get("ServiceName")))
                    creds.add(c);
            return members("ServiceSpecificCredentials", creds,
                    c -> el("UserName", c.get("UserName")) + el("Status", c.get("Status")) + el("ServiceUserName", c.get("ServiceUserName"))
                            + el("CreateDate", c.get("CreateDate")) + el("ServiceSpecificCredentialId", c.get("ServiceSpecificCredentialId"))
                            + el("ServiceName", c.get("ServiceName")));
        }
        case "UpdateServiceSpecificCredential":
            setStatus(credential("iam_service_credentials", "ServiceSpecificCredentialId", "No such credential %s exists"));
            return null;
        case "DeleteServiceSpecificCredential":
            store.remove("iam_service_credentials", credential("iam_service_credentials", "ServiceSpecificCredentialId",
                    "No such credential %s exists").get("ServiceSpecificCredentialId").toString());
            return null;
        case "ListMFADevices":
            return paged("MFADevices", credentials("iam_mfa_devices"),
                    d -> el("UserName", d.get("UserName")) + el("SerialNumber", d.get("SerialNumber")) + el("EnableDate", d.get("EnableDate")));
        case "DeactivateMFADevice":
            store.remove("iam_mfa_devices",
                    credential("iam_mfa_devices", "SerialNumber", "MFA Device with serial number %s does not exist.").get("SerialNumber").toString());
            return null;
        case "ListAccountAliases": {
            Map<String, Object> alias = store.get("iam_account_aliases", acct);
            return members("AccountAliases", alias == null ? List.of() : List.of(alias.get("AccountAlias")), String::valueOf)
                    + el("IsTruncated", false);
        }
        default:
            throw new AwsError(400, "InvalidAction", "Could not find operation " + action + " for version 2010-05-08");
        }
    }

    // ---- users, groups, roles, policies

    Map<String, Object> createUser() throws AwsError {
        String name = required("UserName");
        // Names are matched case-sensitively through the store key, so "Bob" and "bob" can both
        // exist here. IAM does not distinguish user, group or role names by case. This stub also
        // does not check the name's length or its allowed characters.
        if (store.get("iam_users", acct + "/" + name) != null)
            throw new AwsError(409, "EntityAlreadyExists", "User with name " + name + " already exists.");
        String path = p.getOrDefault("Path", "/");
        Map<String, Object> u = record("Account", acct, "UserName", name, "Path", path, "UserId", "AIDA" + random(17),
                "Arn", AwsRoutes.arn(acct, "user", path, name), "CreateDate", now());
        put("iam_users", u);
        return u;
    }

    /** IAM refuses to delete a user that still has credentials, policies or group memberships. */
    void deleteUser() throws AwsError {
        String name = (String) user(required("UserName")).get("UserName");
        Object[][] checks = { { "iam_login_profiles", "must delete login profile first." }, { "iam_access_keys", "must delete access keys first." },
                { "iam_signing_certificates", "must delete signing certificates first." }, { "iam_ssh_public_keys", "must delete SSH public keys first." },
                { "iam_service_credentials", "must delete service specific credentials first." }, { "iam_mfa_devices", "must delete MFA device first." },
                { "iam_group_members", "must remove user from group first." } };
        for (Object[] c : checks)
            for (Map<String, Object> r : mine((String) c[0]))
                if (name.equals(r.get("UserName")))
                    throw new AwsError(409, "DeleteConflict", "Cannot delete entity, " + c[1]);
        conflictsOfPolicies("user", name);
        store.remove("iam_users", acct + "/" + name);
    }

    void conflictsOfPolicies(String kind, Object name) throws AwsError {
        if (!inlineOf(kind, name).isEmpty())
            throw new AwsError(409, "DeleteConflict", "Cannot delete entity, must delete policies first.");
        if (!attachedOf(kind, name).isEmpty())
            throw new AwsError(409, "DeleteConflict", "Cannot delete entity, must detach all policies first.");
    }

    Map<String, Object> createGroup() throws AwsError {
        String name = required("GroupName");
        if (store.get("iam_groups", acct + "/" + name) != null)
            throw new AwsError(409, "EntityAlreadyExists", "Group with name " + name + " already exists.");
        String path = p.getOrDefault("Path", "/");
        Map<String, Object> g = record("Account", acct, "GroupName", name, "Path", path, "GroupId", "AGPA" + random(17),
                "Arn", AwsRoutes.arn(acct, "group", path, name), "CreateDate", now());
        put("iam_groups", g);
        return g;
    }

    void deleteGroup() throws AwsError {
        String name = (String) group(required("GroupName")).get("GroupName");
        for (Map<String, Object> m : mine("iam_group_members"))
            if (name.equals(m.get("GroupName")))
                throw new AwsError(409, "DeleteConflict", "Cannot delete entity, must remove users from group first.");
        conflictsOfPolicies("group", name);
        store.remove("iam_groups", acct + "/" + name);
    }

    Map<String, Object> createRole() throws AwsError {
        String name = required("RoleName");
        String doc = document(required("AssumeRolePolicyDocument"));
        if (store.get("iam_roles", acct + "/" + name) != null)
            throw new AwsError(409, "EntityAlreadyExists", "Role with name " + name + " already exists.");
        String path = p.getOrDefault("Path", "/");
        // MaxSessionDuration is stored without a range check in this stub. IAM accepts only values
        // from 3600 to 43200 seconds.
        Map<String, Object> r = record("Account", acct, "RoleName", name, "Path", path, "RoleId", "AROA" + random(17),
                "Arn", AwsRoutes.arn(acct, "role", path, name), "CreateDate", now(), "AssumeRolePolicyDocument", doc,
                "Description", p.get("Description"), "MaxSessionDuration", Long.parseLong(p.getOrDefault("MaxSessionDuration", "3600")));
        put("iam_roles", r);
        return r;
    }

    Map<String, Object> createPolicy() throws AwsError {
        String name = required("PolicyName");
        String doc = document(required("PolicyDocument"));
        String path = p.getOrDefault("Path", "/");
        String arn = AwsRoutes.arn(acct, "policy", path, name);
        for (Map<String, Object> pol : mine("iam_policies"))
            if (name.equals(pol.get("PolicyName")))
                throw new AwsError(409, "EntityAlreadyExists", "A policy called " + name + " already exists. Duplicate names are not allowed.");
        String now = now();
        Map<String, Object> pol = record("Account", acct, "PolicyName", name, "PolicyId", "ANPA" + random(17), "Arn", arn,
                "Path", path, "DefaultVersionId", "v1", "Description", p.get("Description"), "CreateDate", now, "UpdateDate", now,
                "Document", doc);
        put("iam_policies", pol);
        return pol;
    }

    /** Scope AWS (AWS managed), Local (the account's own) or All; OnlyAttached; PathPrefix. */
    List<Map<String, Object>> policies() {
        String scope = p.getOrDefault("Scope", "All");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> pol : byPath(store.list("iam_policies"))) {
            boolean aws = "aws".equals(pol.get("Account"));
            if ((aws || acct.equals(pol.get("Account"))) && (scope.equals("All") || scope.equals(aws ? "AWS" : "Local"))
                    && (!"true".equals(p.get("OnlyAttached")) || attachments(pol) > 0))
                out.add(pol);
        }
        return out;
    }

    String entitiesForPolicy() throws AwsError {
        Map<String, Object> pol = policy(required("PolicyArn"));
        String filter = p.get("EntityFilter");
        List<Map<String, Object>> entities = new ArrayList<>();
        // IAM also accepts LocalManagedPolicy and AWSManagedPolicy as an EntityFilter. In this
        // stub those values filter nothing, and only User, Group and Role narrow the list.
        for (Map<String, Object> a : mine("iam_attached_policies"))
            if (pol.get("Arn").equals(a.get("PolicyArn")) && (filter == null || !NAME.containsKey(filter.toLowerCase())
                    || filter.equalsIgnoreCase((String) a.get("Kind"))))
                entities.add(a);
        Page page = page(entities);
        StringBuilder sb = new StringBuilder();
        String[][] lists = { { "group", "PolicyGroups", "GroupId" }, { "user", "PolicyUsers", "UserId" }, { "role", "PolicyRoles", "RoleId" } };
        for (String[] l : lists) {
            List<Map<String, Object>> of = new ArrayList<>();
            for (Map<String, Object> a : page.items)
                if (l[0].equals(a.get("Kind")))
                    of.add(store.get("iam_" + l[0] + "s", acct + "/" + a.get("Name")));
            sb.append(members(l[1], of, e -> el(NAME.get(l[0]), e.get(NAME.get(l[0]))) + el(l[2], e.get(l[2]))));
        }
        return sb + el("IsTruncated", page.next != null) + el("Marker", page.next);
    }

    String createAccessKey() throws AwsError {
        String name = (String) user(userParam()).get("UserName");
        if (credentials("iam_access_keys").size() >= 2)
            throw new AwsError(409, "LimitExceeded", "Cannot exceed quota for AccessKeysPerUser: 2");
        Map<String, Object> k = record("Account", acct, "UserName", name, "AccessKeyId", "AKIA" + random(16), "Status", "Active",
                "SecretAccessKey", random(40), "CreateDate", now());
        put("iam_access_keys", k);
        return el("UserName", name) + el("AccessKeyId", k.get("AccessKeyId")) + el("Status", "Active")
                + el("SecretAccessKey", k.get("SecretAccessKey")) + el("CreateDate", k.get("CreateDate"));
    }

    // ---- lookups

    Map<String, Object> user(String name) throws AwsError {
        return named("iam_users", name, "The user with name " + name + " cannot be found.");
    }

    Map<String, Object> group(String name) throws AwsError {
        return named("iam_groups", name, "The group with name " + name + " cannot be found.");
    }

    Map<String, Object> role(String name) throws AwsError {
        return named("iam_roles", name, "The role with name " + name + " cannot be found.");
    }

    Map<String, Object> named(String table, String name, String missing) throws AwsError {
        Map<String, Object> r = store.get(table, acct + "/" + name);
        if (r == null)
            throw new AwsError(404, "NoSuchEntity", missing);
        return r;
    }

    /** The user, group or role that the call names. */
    Map<String, Object> entity(String kind) throws AwsError {
        String name = required(NAME.get(kind));
        return kind.equals("user") ? user(name) : kind.equals("group") ? group(name) : role(name);
    }

    /** An AWS managed policy or one of the caller's account. */
    Map<String, Object> policy(String arn) throws AwsError {
        Map<String, Object> pol = store.get("iam_policies", arn);
        if (pol == null || !(acct.equals(pol.get("Account")) || "aws".equals(pol.get("Account"))))
            throw new AwsError(404, "NoSuchEntity", "Policy " + arn + " does not exist or is not attachable.");
        return pol;
    }

    /** The UserName parameter, or the calling user's own name when it is left out. */
    String userParam() throws AwsError {
        String name = p.get("UserName");
        if (name == null && caller.userName == null)
            throw new AwsError(400, "ValidationError", "Must specify userName when calling with non-User credentials");
        return name != null ? name : caller.userName;
    }

    Map<String, Object> loginProfile() throws AwsError {
        String name = (String) user(userParam()).get("UserName");
        Map<String, Object> lp = store.get("iam_login_profiles", acct + "/" + name);
        if (lp == null)
            throw new AwsError(404, "NoSuchEntity", "Login Profile for User " + name + " cannot be found.");
        return lp;
    }

    Map<String, Object> inlinePolicy(String kind) throws AwsError {
        Object name = entity(kind).get(NAME.get(kind));
        Map<String, Object> r = store.get("iam_inline_policies", acct + "/" + kind + "/" + name + "/" + required("PolicyName"));
        if (r == null)
            throw new AwsError(404, "NoSuchEntity", "The " + kind + " policy with name " + p.get("PolicyName") + " cannot be found.");
        return r;
    }

    /** The credentials of a table that belong to the named (or calling) user. */
    List<Map<String, Object>> credentials(String table) throws AwsError {
        Object name = user(userParam()).get("UserName");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : mine(table))
            if (name.equals(c.get("UserName")))
                out.add(c);
        return out;
    }

    Map<String, Object> credential(String table, String idField, String missing) throws AwsError {
        String id = required(idField);
        for (Map<String, Object> c : credentials(table))
            if (id.equals(c.get(idField)))
                return c;
        throw new AwsError(404, "NoSuchEntity", String.format(missing, id));
    }

    void setStatus(Map<String, Object> credential) throws AwsError {
        String status = required("Status");
        if (!status.equals("Active") && !status.equals("Inactive"))
            throw new AwsError(400, "ValidationError", "1 validation error detected: Value '" + status
                    + "' at 'status' failed to satisfy constraint: Member must satisfy enum value set: [Active, Inactive]");
        credential.put("Status", status);
        String table = credential.containsKey("AccessKeyId") ? "iam_access_keys" : credential.containsKey("CertificateId") ? "iam_signing_certificates"
                : credential.containsKey("SSHPublicKeyId") ? "iam_ssh_public_keys" : "iam_service_credentials";
        put(table, credential);
    }

    List<Map<String, Object>> groupsOf(Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : mine("iam_group_members"))
            if (m.get("UserName").equals(user.get("UserName")))
                out.add(store.get("iam_groups", acct + "/" + m.get("GroupName")));
        return out;
    }

    List<Map<String, Object>> attached(String kind) throws AwsError {
        return attachedOf(kind, entity(kind).get(NAME.get(kind)));
    }

    List<Map<String, Object>> attachedOf(String kind, Object name) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : mine("iam_attached_policies"))
            if (kind.equals(a.get("Kind")) && name.equals(a.get("Name")))
                out.add(a);
        return out;
    }

    List<Map<String, Object>> inline(String kind) throws AwsError {
        return inlineOf(kind, entity(kind).get(NAME.get(kind)));
    }

    List<Map<String, Object>> inlineOf(String kind, Object name) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : mine("iam_inline_policies"))
            if (kind.equals(r.get("Kind")) && name.equals(r.get("Name")))
                out.add(r);
        return out;
    }

    int attachments(Map<String, Object> pol) {
        int n = 0;
        for (Map<String, Object> a : mine("iam_attached_policies"))
            if (pol.get("Arn").equals(a.get("PolicyArn")))
                n++;
        return n;
    }

    /** The records of a table in the caller's account. */
    List<Map<String, Object>> mine(String table) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.list(table))
            if (acct.equals(r.get("Account")))
                out.add(r);
        return out;
    }

    List<Map<String, Object>> byPath(List<Map<String, Object>> records) {
        String prefix = p.getOrDefault("PathPrefix", "/");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records)
            if (String.valueOf(r.getOrDefault("Path", "/")).startsWith(prefix))
                out.add(r);
        return out;
    }

    /** "user" from e.g. ListAttachedUserPolicies after "ListAttached". */
    static String kind(String action, String verb) {
        String rest = action.substring(verb.length());
        return rest.startsWith("User") ? "user" : rest.startsWith("Group") ? "group" : "role";
    }

    // ---- XML of the entities

    String userXml(Map<String, Object> u) {
        return el("Path", u.get("Path")) + el("UserName", u.get("UserName")) + el("UserId", u.get("UserId")) + el("Arn", u.get("Arn"))
                + el("CreateDate", u.get("CreateDate")) + el("PasswordLastUsed", u.get("PasswordLastUsed"));
    }

    String groupXml(Map<String, Object> g) {
        return el("Path", g.get("Path")) + el("GroupName", g.get("GroupName")) + el("GroupId", g.get("GroupId")) + el("Arn", g.get("Arn"))
                + el("CreateDate", g.get("CreateDate"));
    }

    String roleXml(Map<String, Object> r) {
        return el("Path", r.get("Path")) + el("RoleName", r.get("RoleName")) + el("RoleId", r.get("RoleId")) + el("Arn", r.get("Arn"))
                + el("CreateDate", r.get("CreateDate")) + el("AssumeRolePolicyDocument", encode(r.get("AssumeRolePolicyDocument")))
                + el("Description", r.get("Description")) + el("MaxSessionDuration", r.get("MaxSessionDuration"));
    }

    String policyXml(Map<String, Object> pol) {
        // PermissionsBoundaryUsageCount is always 0 and IsAttachable always true in this stub. IAM
        // counts the entities that use the policy as a permissions boundary.
        return el("PolicyName", pol.get("PolicyName")) + el("PolicyId", pol.get("PolicyId")) + el("Arn", pol.get("Arn"))
                + el("Path", pol.get("Path")) + el("DefaultVersionId", pol.get("DefaultVersionId")) + el("AttachmentCount", attachments(pol))
                + el("PermissionsBoundaryUsageCount", 0) + el("IsAttachable", true) + el("Description", pol.get("Description"))
                + el("CreateDate", pol.get("CreateDate")) + el("UpdateDate", pol.get("UpdateDate"));
    }

    String loginProfileXml(Map<String, Object> lp) {
        return el("UserName", lp.get("UserName")) + el("CreateDate", lp.get("CreateDate")) + el("PasswordResetRequired", lp.get("PasswordResetRequired"));
    }

    // ---- paging, parameters, records

    static class Page {
        List<Map<String, Object>> items;
        String next;
    }

    /** Marker: the index of the next record; MaxItems: 100 unless given. */
    Page page(List<Map<String, Object>> all) throws AwsError {
        Page page = new Page();
        int from;
        int max;
        try {
            from = p.get("Marker") == null ? 0 : Integer.parseInt(p.get("Marker"));
            // In IAM the Marker is an opaque token and MaxItems must lie between 1 and 1000. In
            // this stub the marker is a plain list index and MaxItems is not range-checked.
            max = p.get("MaxItems") == null ? 100 : Integer.parseInt(p.get("MaxItems"));
        } catch (NumberFormatException e) {
            throw new AwsError(400, "InvalidInput", "Invalid Marker or MaxItems");
        }
        int to = Math.min(all.size(), from + max);
        page.items = all.subList(Math.min(from, to), to);
        page.next = to < all.size() ? String.valueOf(to) : null;
        return page;
    }

    String paged(String name, List<Map<String, Object>> all, Function<Map<String, Object>, String> render) throws AwsError {
        Page page = page(all);
        return members(name, page.items, render) + el("IsTruncated", page.next != null) + el("Marker", page.next);
    }

    String required(String name) throws AwsError {
        return required(p, name);
    }

    static String required(Map<String, String> p, String name) throws AwsError {
        String v = p.get(name);
        if (v == null || v.isEmpty())
            throw new AwsError(400, "ValidationError", "1 validation error detected: Value null at '"
                    + Character.toLowerCase(name.charAt(0)) + name.substring(1) + "' failed to satisfy constraint: Member must not be null");
        return v;
    }

    /** The account's password policy (IAM's default): at least 8 characters. */
    static String password(String password) throws AwsError {
        // Only the length is checked in this stub. An account's own password policy, set in IAM
        // through UpdateAccountPasswordPolicy, is not applied here.
        if (password.length() < 8)
            throw new AwsError(400, "PasswordPolicyViolation", "Password should have a minimum length of 8");
        return password;
    }

    /** A policy document must be JSON. */
    static String document(String doc) throws AwsError {
        try {
            // Any JSON object passes in this stub. IAM also checks the policy grammar, such as its
            // Version and Statement elements, and answers MalformedPolicyDocument when they are
            // wrong.
            if (Json.parse(doc) instanceof Map)
                return doc;
        } catch (RuntimeException e) {
            // below
        }
        throw new AwsError(400, "MalformedPolicyDocument", "Syntax errors in policy.");
    }

    /** Policy documents go out URL-encoded, as IAM sends them. */
    static String encode(Object doc) {
        return doc == null ? null : URLEncoder.encode(doc.toString(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    void put(String table, Map<String, Object> record) {
        AwsRoutes.put(store, table, record);
    }

    static Map<String, Object> record(Object... pairs) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            if (pairs[i + 1] != null)
                r.put((String) pairs[i], pairs[i + 1]);
        return r;
    }
}
