// Stand-in helper (part of the IQService stand-in, not in this repo): IQService's "ADConnector" service,
// what the Active Directory connector does on Windows beside LDAP: Exchange mailboxes (user and shared)
// and the home directories of AD users on the file server.
package targets.iqservice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.RpcResponse;

/**
 * Methods:
 * <ul>
 * <li>testConfiguration: signs on to each Exchange host of the Application's exchangeSettings
 * (ExchHost, user, password).</li>
 * <li>getSharedMB: shared mailboxes, by sharedMailboxRequestType: none (a page of
 * "sharedMBObjects"), getObjectRequest ("sharedMBSingleObject" of sharedMailboxDN),
 * preloadRequest / readCachedDataRequest ("userTosharedMBMap": user DN to the shared mailboxes,
 * by identityAttribute, that it holds a right on), clearPreloadDataRequest.</li>
 * <li>getObject: the mailbox ("object") of the user DN nativeIdentity, with its home directories.</li>
 * <li>provision: the Request of one AD user (nativeIdentity its DN). homeMDB set to a database
 * enables the user's mailbox (alias from mailNickname, else sAMAccountName, else the CN; address
 * from mail, else alias@ the first accepted domain), set empty disables it; mailNickname and mail
 * change it. homeDirectory creates that directory when the Application or the request's
 * arguments say createHomeDir. Delete removes the mailbox, and the home directories when
 * deleteHomeDir is said. The result holds "mailbox" and "homeDirectories".</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
class ExchangeService implements IQService.Service {

    public void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) throws Exception {
        Windows w = server.windows;
        Map<String, Object> app = IQService.app(data);
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
        case "testConfiguration":
            signOn(w, app, true);
            break;
        case "getSharedMB":
            sharedMailboxes(w, server, data, app, response, result);
            break;
        case "getObject": {
            String dn = (String) data.get("nativeIdentity");
            Map<String, Object> mb = w.mailboxes.get(String.valueOf(dn).toLowerCase());
            Map<String, Object> obj = (mb != null) ? view(mb) : new LinkedHashMap<>();
            obj.put("homeDirectories", homeDirectories(w, dn));
            if (mb == null && ((List<Object>) obj.get("homeDirectories")).isEmpty())
                throw new Exception("The operation couldn't be performed because object '" + dn + "' couldn't be found.");
            result.put("object", obj);
            break;
        }
        case "provision": {
            signOn(w, app, false);
            AbstractRequest req = (AbstractRequest) data.get("Request");
            AbstractRequest updated = ScriptExecutor.runNative(data.get("preScript"), app, req, response);
            provision(w, app, updated, response);
            ScriptExecutor.runNative(data.get("postScript"), app, updated, response);
            Map<String, Object> mb = w.mailboxes.get(updated.getNativeIdentity().toLowerCase());
            result.put("mailbox", (mb != null) ? view(mb) : null);
            result.put("homeDirectories", homeDirectories(w, updated.getNativeIdentity()));
            break;
        }
        default:
            throw new Exception("Invalid method: " + method);
        }
        response.setResultAttributes(result);
    }

    /** Each exchangeSettings entry must name a known host and an Exchange administrator. */
    private void signOn(Windows w, Map<String, Object> app, boolean all) throws Exception {
        List<Map<String, Object>> settings = (List<Map<String, Object>>) app.get("exchangeSettings");
        if (settings == null)
            return;
        for (Map<String, Object> s : settings) {
            for (String host : NtService.values(s.get("ExchHost"))) {
                // Each host is only matched against the seeded exchangeHosts list, and the
                // password against the seeded exchangeAdmins, so no server is contacted, whereas a
                // real Exchange sign-on opens a session on that host.
                if (!w.exchangeHosts.stream().anyMatch(h -> h.equalsIgnoreCase(host)))
                    throw new Exception("Failed to connect to " + host + ": No such host is known.");
            }
            String user = String.valueOf(s.get("user"));
            String password = w.exchangeAdmins.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(user))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (password == null || !password.equals(IQService.secret(s.get("password"))))
                throw new Exception("Failed to connect to Exchange: The user name or password is incorrect.");
            if (!all)
                return;
        }
    }

    private void sharedMailboxes(Windows w, IQService server, Map<String, Object> data, Map<String, Object> app,
                                 RpcResponse response, Map<String, Object> result) throws Exception {
        String type = (String) data.get("sharedMailboxRequestType");
        if ("clearPreloadDataRequest".equals(type))
            return;
        signOn(w, app, false);
        if ("getObjectRequest".equals(type)) {
            Map<String, Object> mb = w.mailboxes.get(String.valueOf(data.get("sharedMailboxDN")).toLowerCase());
            result.put("sharedMBSingleObject", (mb != null && "Shared".equals(mb.get("type"))) ? view(mb) : null);
            return;
        }
        if ("preloadRequest".equals(type) || "readCachedDataRequest".equals(type)) {
            String idAttr = (data.get("identityAttribute") != null) ? data.get("identityAttribute").toString() : "distinguishedName";
            Map<String, List<String>> userToShared = new LinkedHashMap<>();
            for (Map<String, Object> mb : w.mailboxes.values()) {
                if (!"Shared".equals(mb.get("type")))
                    continue;
                Object id = view(mb).entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(idAttr))
                        .map(Map.Entry::getValue).findFirst().orElse(mb.get("dn"));
                for (String right : List.of("fullAccess", "sendAs", "sendOnBehalf"))
                    for (String user : NtService.values(mb.get(right))) {
                        List<String> list = userToShared.computeIfAbsent(user, k -> new ArrayList<>());
                        if (!list.contains(id.toString()))
                            list.add(id.toString());
                    }
            }
            result.put("userTosharedMBMap", userToShared);
            return;
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> mb : w.mailboxes.values())
            if ("Shared".equals(mb.get("type")))
                all.add(view(mb));
        result.put("sharedMBObjects", server.nextPage(all, IQService.intValue(app.get("pageSize"), 100), response));
    }

    /** A mailbox under the AD attribute names. */
    private static Map<String, Object> view(Map<String, Object> mb) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("distinguishedName", mb.get("dn"));
        v.put("objectguid", mb.get("guid"));
        v.put("displayName", mb.get("displayName"));
        v.put("mailNickname", mb.get("alias"));
        v.put("mail", mb.get("mail"));
        v.put("homeMDB", mb.get("database"));
        v.put("msExchRecipientTypeDetails", "Shared".equals(mb.get("type")) ? "SharedMailbox" : "UserMailbox");
        for (String right : List.of("fullAccess", "sendAs", "sendOnBehalf"))
            if (mb.containsKey(right))
                v.put(right, new ArrayList<>((List<Object>) mb.get(right)));
        return v;
    }

    private static List<String> homeDirectories(Windows w, String dn) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : w.homeDirectories.entrySet())
            if (e.getValue().equalsIgnoreCase(String.valueOf(dn)))
                out.add(e.getKey());
        return out;
    }

    private void provision(Windows w, Map<String, Object> app, AbstractRequest req, RpcResponse response) throws Exception {
        String dn = req.getNativeIdentity();
        String key = dn.toLowerCase();
        if (req.getOp() == ProvisioningPlan.ObjectOperation.Delete) {
            if (w.mailboxes.remove(key) != null)
                response.addMessage("Mailbox of " + dn + " removed.");
            if (said(app, req, "deleteHomeDir"))
                for (String dir : homeDirectories(w, dn)) {
                    w.homeDirectories.remove(dir);
                    response.addMessage("Home directory " + dir + " deleted.");
                }
            return;
        }
        if (req.getAttributeRequests() == null)
            return;
        AttributeRequest database = req.getAttributeRequest("homeMDB");
        if (database != null) {
            String db = (database.getOperation() == ProvisioningPlan.Operation.Remove) ? null : (String) database.getValue();
            if (db == null || db.isEmpty()) {
                if (w.mailboxes.remove(key) == null)
                    throw new Exception("The operation couldn't be performed because '" + dn + "' isn't mailbox-enabled.");
                response.addMessage("Mailbox of " + dn + " disabled.");
            } else {
                if (!w.databases.contains(db))
                    throw new Exception("Couldn't find database \"" + db + "\".");
                Map<String, Object> mb = w.mailboxes.get(key);
                if (mb == null) {
                    mb = new LinkedHashMap<>();
                    mb.put("dn", dn);
                    // In Active Directory the objectGUID is assigned by the directory when the
                    // object is created and is not derived from its DN. Here it is a name-based
                    // UUID of the DN's UTF-8 bytes, so the same DN always gets the same GUID, even
                    // after its mailbox is disabled and enabled again.
                    mb.put("guid", UUID.nameUUIDFromBytes(dn.getBytes(StandardCharsets.UTF_8)).toString());
                    mb.put("type", "User");
                    mb.put("alias", alias(req, dn));
                    mb.put("displayName", value(req, "displayName"));
                    mb.put("mail", mb.get("alias") + "@" + w.acceptedDomain);
                    w.mailboxes.put(key, mb);
                    response.addMessage("Mailbox of " + dn + " enabled on " + db + ".");
                }
                mb.put("database", db);
            }
        }
        Map<String, Object> mb = w.mailboxes.get(key);
        for (AttributeRequest ar : req.getAttributeRequests()) {
            if (mb != null && ("mailNickname".equals(ar.getName()) || "mail".equals(ar.getName()))) {
                mb.put("mailNickname".equals(ar.getName()) ? "alias" : "mail", ar.getValue());
            } else if ("homeDirectory".equals(ar.getName()) && ar.getValue() != null && said(app, req, "createHomeDir")) {
                String dir = ar.getValue().toString();
                if (w.homeDirectories.containsKey(dir.toLowerCase()))
                    throw new Exception("The home directory " + dir + " already exists.");
                w.homeDirectories.put(dir.toLowerCase(), dn);
                response.addMessage("Home directory " + dir + " created.");
            }
        }
    }

    private static boolean said(Map<String, Object> app, AbstractRequest req, String name) {
        return IQService.boolValue(app.get(name)) || IQService.boolValue(req.get(name));
    }

    private static Object value(AbstractRequest req, String name) {
        AttributeRequest ar = req.getAttributeRequest(name);
        return (ar != null) ? ar.getValue() : null;
    }

    private static String alias(AbstractRequest req, String dn) {
        for (String name : List.of("mailNickname", "sAMAccountName")) {
            Object v = value(req, name);
            if (v != null && !v.toString().isEmpty())
                return v.toString();
        }
        String cn = dn.substring(dn.indexOf('=') + 1);
        return cn.substring(0, cn.indexOf(',') < 0 ? cn.length() : cn.indexOf(',')).replace(" ", "").toLowerCase();
    }
}
