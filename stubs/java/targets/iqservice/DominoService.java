// Stand-in helper (part of the IQService stand-in, not in this repo): IQService's "LotusDominoConnector"
// service. It works on the Domino directory of the server at the Application's hostName (the Domino
// server stand-in, targets.rest.domino.DominoRoutes) through the Lotus Domino Java API stand-in,
// signed on as the Application's adminName.
package targets.iqservice;

import static lotus.domino.ServerLink.body;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.RpcResponse;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.ServerLink;
import lotus.domino.Session;

/**
 * Methods deltaAggregation (the note IDs of the documents of dbName changed or deleted since the
 * Application's date, yyyyMMddHHmmss, as "noteIDs") and provision (a password request for the user
 * the request names: HTTP_PASSWORD_CHANGE or RESET_PASSWORD "Yes" sets the internet password; an
 * IDFilePath changes that ID file's password from IDFileCurrentPassword, or the password's
 * currentPassword, and ATTACH_ID_TO_MAIL then attaches it to the user's MailServer and MailFile).
 * Add it with {@code server.addService("LotusDominoConnector", new DominoService())}.
 */
public class DominoService implements IQService.Service {

    public void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) throws Exception {
        Map<String, Object> app = IQService.app(data);
        String host = String.valueOf(app.get("hostName"));
        String admin = String.valueOf(app.get("adminName"));
        String password = IQService.secret(app.get("password"));
        switch (method) {
        case "deltaAggregation": {
            ServerLink link = ServerLink.open(host, admin, password);
            Object since = app.get("date") != null ? app.get("date") : "";
            List<Integer> noteIds = new ArrayList<>();
            for (Object id : (List<?>) link.call("db.modified", body("db", app.get("dbName"), "since", since)).get("noteIds"))
                noteIds.add(((Number) id).intValue());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("noteIDs", noteIds);
            response.setResultAttributes(result);
            break;
        }
        case "provision": {
            AbstractRequest req = (AbstractRequest) data.get("Request");
            ScriptExecutor.runNative(data.get("preScript"), app, req, response);
            provision(host, admin, password, app, req);
            ScriptExecutor.runNative(data.get("postScript"), app, req, response);
            break;
        }
        default:
            throw new Exception("Invalid method: " + method);
        }
    }

    private static String value(AbstractRequest req, String name) {
        AttributeRequest attr = req.getAttributeRequest(name);
        return attr == null || attr.getValue() == null ? null : String.valueOf(attr.getValue());
    }

    private void provision(String host, String admin, String adminPassword, Map<String, Object> app, AbstractRequest req) throws Exception {
        if (req.getAttributeRequest("Operation") != null)
            throw new Exception("Unsupported operation: " + value(req, "Operation"));
        AttributeRequest passwordReq = req.getAttributeRequest("password");
        if (passwordReq == null)
            throw new Exception("The request for " + req.getNativeIdentity() + " carries no password");
        String newPassword = IQService.secret(passwordReq.getValue());
        String idFile = value(req, "IDFilePath");
        if (idFile != null) {
            String current = value(req, "IDFileCurrentPassword") != null ? IQService.secret(value(req, "IDFileCurrentPassword"))
                    : IQService.secret(passwordReq.get("currentPassword"));
            ServerLink link = ServerLink.open(host, admin, adminPassword);
            link.call("idfile.password", body("file", idFile, "oldPassword", current, "newPassword", newPassword));
            if (req.getAttributeRequest("ATTACH_ID_TO_MAIL") != null)
                link.call("idfile.attach", body("file", idFile, "mailServer", value(req, "MailServer"), "mailFile", value(req, "MailFile")));
        }
        if ("Yes".equals(value(req, "HTTP_PASSWORD_CHANGE")) || "Yes".equals(value(req, "RESET_PASSWORD"))) {
            Session session = NotesFactory.createSession(host, admin, adminPassword);
            Database db = session.getDatabase(String.valueOf(app.get("serverName")), String.valueOf(app.get("dbName")));
            String name = ServerLink.canonical(req.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"");
            Document doc = db.search("FullName = \"" + name + "\"").getFirstDocument();
            if (doc == null)
                throw new Exception("Entry not found in the Domino Directory: " + req.getNativeIdentity());
            doc.replaceItemValue("HTTPPassword", newPassword);
            doc.save(true, false);
            session.recycle();
        }
    }
}
