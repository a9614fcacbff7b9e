// Stand-in helper (part of the IQService stand-in, not in this repo): IQService's "NTConnector" service,
// the local users and groups of one Windows machine (the Application's "server").
package targets.iqservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.RpcResponse;

/**
 * Methods testConfiguration, getObject, iterateObjects, provision and authenticate. Every call
 * signs on to the machine with the Application's user and password, which must belong to a
 * local administrator. Users carry Windows' user flags: 0x2 disabled, 0x10 locked (after three
 * bad passwords), 0x800000 password expired.
 */
@SuppressWarnings("unchecked")
class NtService implements IQService.Service {

    static final int UF_ACCOUNTDISABLE = 0x2;
    static final int UF_LOCKOUT = 0x10;
    static final int UF_NORMAL_ACCOUNT = 0x200;
    static final int UF_SCRIPT = 0x1;
    static final int UF_PASSWORD_EXPIRED = 0x800000;
    /**
     * Three bad passwords always lock the account in this stub, and only an Unlock request clears
     * the lock and the counter. On Windows, the local account lockout policy sets the threshold,
     * the window after which the bad-password counter resets, and any automatic unlock.
     */
    static final int LOCKOUT_THRESHOLD = 3;
    /**
     * The minimum length is fixed at eight here, and nothing else about the new password is
     * checked. On Windows, length, complexity and history rules come from the local password
     * policy.
     */
    static final int MIN_PASSWORD_LENGTH = 8;
    static final List<String> USER_ATTRIBUTES = List.of("FullName", "Description", "HomeDirectory", "HomeDirDrive",
            "LoginScript", "Profile");

    public void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) throws Exception {
        Map<String, Object> app = IQService.app(data);
        Windows.Machine machine = server.windows.machines.get(String.valueOf(app.get("server")).toUpperCase());
        if (machine == null)
            throw new Exception("The network path was not found. (server " + app.get("server") + ")");
        boolean qualify = !IQService.boolValue(app.get("disableQualifyingLocalObjects"));
        boolean group = "group".equals(app.get("objectType"));
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
        case "testConfiguration":
            signOn(machine, app.get("user"), app.get("password"));
            break;
        case "getObject": {
            signOn(machine, app.get("user"), app.get("password"));
            Map<String, Object> obj = find(machine, group, (String) data.get("nativeIdentity"));
            result.put("object", group ? groupView(machine, obj, qualify) : userView(machine, obj, qualify));
            break;
        }
        case "iterateObjects": {
            signOn(machine, app.get("user"), app.get("password"));
            List<Map<String, Object>> all = new ArrayList<>();
            if (group) {
                for (Map<String, Object> g : machine.groups.values())
                    all.add(groupView(machine, g, qualify));
            } else {
                for (Map<String, Object> u : machine.users.values())
                    all.add(userView(machine, u, qualify));
            }
            result.put("objectList", server.nextPage(all, IQService.intValue(app.get("pageSize"), 1000), response));
            break;
        }
        case "provision": {
            signOn(machine, app.get("user"), app.get("password"));
            AbstractRequest req = (AbstractRequest) data.get("Request");
            ScriptExecutor.runNative(data.get("preScript"), app, req, response);
            Map<String, Object> obj = provision(machine, req);
            ScriptExecutor.runNative(data.get("postScript"), app, req, response);
            if (req.getOp() == ProvisioningPlan.ObjectOperation.Create)
                result.put("object", req.isAccountRequest() ? userView(machine, obj, qualify) : groupView(machine, obj, qualify));
            break;
        }
        case "authenticate": {
            signOn(machine, app.get("user"), data.get("password"));
            Map<String, Object> user = find(machine, false, (String) data.get("nativeIdentity"));
            checkPassword(user, IQService.secret(data.get("*password*")));
            break;
        }
        default:
            throw new Exception("Invalid method: " + method);
        }
        response.setResultAttributes(result);
    }

    /** The Application's user must be a local administrator with that password. */
    private void signOn(Windows.Machine machine, Object user, Object password) throws Exception {
        String name = String.valueOf(user);
        int slash = name.indexOf('\\');
        if (slash >= 0) {
            String where = name.substring(0, slash);
            // Only the machine's own users can sign on in this stub, so a "DOMAIN\name" user from
            // another domain fails as a bad logon. Windows also accepts domain accounts that hold
            // administrator rights on the machine.
            if (!where.equals(".") && !where.equalsIgnoreCase(machine.name))
                throw new Exception("Logon failure: unknown user name or bad password.");
            name = name.substring(slash + 1);
        }
        Map<String, Object> admin = machine.users.get(name.toLowerCase());
        if (admin == null || !String.valueOf(admin.get("password")).equals(IQService.secret(password))
                || (flags(admin) & (UF_ACCOUNTDISABLE | UF_LOCKOUT)) != 0)
            throw new Exception("Logon failure: unknown user name or bad password.");
        // The Administrators group is found here by its English name, and membership counts only
        // when the user is listed directly. Windows identifies this group by its well-known SID,
        // so its name differs on localized systems, and membership through a nested domain group
        // also counts.
        Map<String, Object> admins = machine.groups.get("administrators");
        if (admins == null || !isMember(machine, admins, admin))
            throw new Exception("Access is denied.");
    }

    /** Checks a user's own password; three bad ones in a row lock the account. */
    private void checkPassword(Map<String, Object> user, String password) throws Exception {
        int flags = flags(user);
        if ((flags & UF_ACCOUNTDISABLE) != 0)
            throw new Exception("Logon failure: account currently disabled.");
        if ((flags & UF_LOCKOUT) != 0)
            throw new Exception("The referenced account is currently locked out and may not be logged on to.");
        if (!String.valueOf(user.get("password")).equals(password)) {
            int bad = IQService.intValue(user.get("badPasswordCount"), 0) + 1;
            user.put("badPasswordCount", bad);
            if (bad >= LOCKOUT_THRESHOLD)
                user.put("userFlags", flags | UF_LOCKOUT);
            throw new Exception("Logon failure: unknown user name or bad password.");
        }
        if ((flags & UF_PASSWORD_EXPIRED) != 0)
            throw new Exception("Logon failure: the specified account password has expired.");
        user.put("badPasswordCount", 0);
    }

    private static int flags(Map<String, Object> user) {
        return IQService.intValue(user.get("userFlags"), UF_SCRIPT | UF_NORMAL_ACCOUNT);
    }

    /** The local name: "MACHINE\name" and ".\name" name the machine's own object. */
    private static String local(Windows.Machine machine, String identity) {
        int slash = identity.indexOf('\\');
        if (slash >= 0) {
            String where = identity.substring(0, slash);
            if (where.equals(".") || where.equalsIgnoreCase(machine.name))
                return identity.substring(slash + 1);
        }
        return identity;
    }

    private Map<String, Object> find(Windows.Machine machine, boolean group, String identity) throws Exception {
        Map<String, Object> obj = (identity == null) ? null
                : (group ? machine.groups : machine.users).get(local(machine, identity).toLowerCase());
        if (obj == null)
            throw new Exception("The " + (group ? "group" : "user") + " name could not be found: " + identity);
        return obj;
    }

    private static String qualified(Windows.Machine machine, String name, boolean qualify) {
        return (qualify && name.indexOf('\\') < 0) ? machine.name + "\\" + name : name;
    }

    private boolean isMember(Windows.Machine machine, Map<String, Object> group, Map<String, Object> user) {
        String name = user.get("name").toString();
        for (Object m : (List<Object>) group.get("members")) {
            if (local(machine, m.toString()).equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    Map<String, Object> userView(Windows.Machine machine, Map<String, Object> user, boolean qualify) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("sAMAccountName", qualified(machine, user.get("name").toString(), qualify));
        for (Map.Entry<String, Object> e : user.entrySet()) {
            if (!List.of("name", "password", "badPasswordCount").contains(e.getKey()))
                view.put(e.getKey(), e.getValue());
        }
        view.put("userFlags", String.valueOf(flags(user)));
        List<String> groups = new ArrayList<>();
        for (Map<String, Object> g : machine.groups.values()) {
            if (isMember(machine, g, user))
                groups.add(qualified(machine, g.get("name").toString(), qualify));
        }
        view.put("groups", groups);
        return view;
    }

    Map<String, Object> groupView(Windows.Machine machine, Map<String, Object> group, boolean qualify) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("sAMAccountName", qualified(machine, group.get("name").toString(), qualify));
        view.put("objectSid", group.get("objectSid"));
        view.put("Description", group.get("Description"));
        List<String> members = new ArrayList<>();
        for (Object m : (List<Object>) group.get("members"))
            members.add(qualified(machine, m.toString(), qualify));
        view.put("members", members);
        return view;
    }

    /** Carries out one account or group request; returns the object it created or changed. */
    private Map<String, Object> provision(Windows.Machine machine, AbstractRequest req) throws Exception {
        boolean group = !req.isAccountRequest();
        Map<String, Map<String, Object>> objects = group ? machine.groups : machine.users;
        String name = local(machine, req.getNativeIdentity());
        Map<String, Object> obj;
        switch (req.getOp()) {
        case Create:
            if (machine.users.containsKey(name.toLowerCase()) || machine.groups.containsKey(name.toLowerCase()))
                throw new Exception("The account already exists: " + name);
            obj = new LinkedHashMap<>();
            obj.put("name", name);
            obj.put("objectSid", machine.sid + "-" + machine.nextRid++);
            if (group) {
                obj.put("Description", null);
                obj.put("members", new ArrayList<>());
            } else {
                obj.put("userFlags", UF_SCRIPT | UF_NORMAL_ACCOUNT);
            }
            applyAttributes(machine, obj, group, req, true);
            objects.put(name.toLowerCase(), obj);
            return obj;
        case Modify:
            obj = find(machine, group, name);
            applyAttributes(machine, obj, group, req, false);
            return obj;
        case Delete:
            obj = find(machine, group, name);
            objects.remove(name.toLowerCase());
            if (!group) {
                for (Map<String, Object> g : machine.groups.values())
                    ((List<Object>) g.get("members")).removeIf(m -> local(machine, m.toString()).equalsIgnoreCase(name));
            }
            return obj;
        case Enable:
        case Disable:
        case Unlock:
            obj = find(machine, false, name);
            int flags = flags(obj);
            if (req.getOp() == ProvisioningPlan.ObjectOperation.Enable)
                flags &= ~UF_ACCOUNTDISABLE;
            else if (req.getOp() == ProvisioningPlan.ObjectOperation.Disable)
                flags |= UF_ACCOUNTDISABLE;
            else {
                flags &= ~UF_LOCKOUT;
                obj.put("badPasswordCount", 0);
            }
            obj.put("userFlags", flags);
            applyAttributes(machine, obj, false, req, false);
            return obj;
        default:
            throw new Exception("Operation " + req.getOp() + " is not supported.");
        }
    }

    private void applyAttributes(Windows.Machine machine, Map<String, Object> obj, boolean group, AbstractRequest req,
                                 boolean create) throws Exception {
        if (req.getAttributeRequests() == null)
            return;
        for (AttributeRequest ar : req.getAttributeRequests()) {
            String attr = ar.getName();
            ProvisioningPlan.Operation op = ar.getOperation() != null ? ar.getOperation() : ProvisioningPlan.Operation.Set;
            if (!group && "password".equalsIgnoreCase(attr)) {
                setPassword(obj, ar, create);
            } else if (!group && "groups".equalsIgnoreCase(attr)) {
                if (op == ProvisioningPlan.Operation.Set)
                    for (Map<String, Object> grp : machine.groups.values())
                        ((List<Object>) grp.get("members")).removeIf(m -> local(machine, m.toString()).equalsIgnoreCase(obj.get("name").toString()));
                for (String g : values(ar.getValue())) {
                    Map<String, Object> grp = find(machine, true, g);
                    List<Object> members = (List<Object>) grp.get("members");
                    members.removeIf(m -> local(machine, m.toString()).equalsIgnoreCase(obj.get("name").toString()));
                    if (op != ProvisioningPlan.Operation.Remove)
                        members.add(obj.get("name"));
                }
            } else if (group && "members".equalsIgnoreCase(attr)) {
                List<Object> members = (List<Object>) obj.get("members");
                if (op == ProvisioningPlan.Operation.Set)
                    members.clear();
                for (String m : values(ar.getValue())) {
                    String member = local(machine, m);
                    if (member.indexOf('\\') < 0)
                        find(machine, false, member);
                    members.removeIf(x -> local(machine, x.toString()).equalsIgnoreCase(member));
                    if (op != ProvisioningPlan.Operation.Remove)
                        members.add(member);
                }
            } else if ("Description".equalsIgnoreCase(attr) || (!group && USER_ATTRIBUTES.contains(attr))) {
                obj.put(attr, op == ProvisioningPlan.Operation.Remove ? null : ar.getValue());
            } else {
                throw new Exception("The attribute " + attr + " can't be set on a local " + (group ? "group" : "user") + ".");
            }
        }
    }

    /** A new password: the current one must match when given; preExpire makes the user change it. */
    private void setPassword(Map<String, Object> user, AttributeRequest ar, boolean create) throws Exception {
        String password = IQService.secret(ar.getValue());
        if (password == null || password.length() < MIN_PASSWORD_LENGTH)
            throw new Exception("The password does not meet the password policy requirements.");
        Object current = ar.get("currentPassword");
        if (current != null && !create && !String.valueOf(user.get("password")).equals(IQService.secret(current)))
            throw new Exception("The specified network password is not correct.");
        user.put("password", password);
        int flags = flags(user);
        user.put("userFlags", IQService.boolValue(ar.get("preExpire")) ? flags | UF_PASSWORD_EXPIRED : flags & ~UF_PASSWORD_EXPIRED);
    }

    /** A value or list of values as strings. */
    static List<String> values(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object v : (List<Object>) value)
                if (v != null)
                    out.add(v.toString());
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }
}
