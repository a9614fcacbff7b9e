// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): requests to the
// administration process of a server; the Domino server stand-in carries each out at once on its
// directory and answers with the note ID of the request.
package lotus.domino;

import static lotus.domino.ServerLink.body;

import java.util.Vector;

public class AdministrationProcess {

    private final Session session;
    private final String server;
    private String certifierFile;
    private String certifierPassword;
    private boolean useCertificateAuthority;

    AdministrationProcess(Session session, String server) {
        this.session = session;
        this.server = server;
    }

    public void setCertifierFile(String file) throws NotesException {
        certifierFile = file;
    }

    public void setCertifierPassword(String password) throws NotesException {
        certifierPassword = password;
    }

    public void setUseCertificateAuthority(boolean flag) throws NotesException {
        useCertificateAuthority = flag;
    }

    /** Adds the names to a group, which is made (multi-purpose) when there is none. */
    @SuppressWarnings("rawtypes")
    public String addGroupMembers(String group, Vector members) throws NotesException {
        return request("addGroupMembers", "group", group, "members", members);
    }

    /** Deletes a person and takes the name out of every group (and puts it in denyGroup if one is named). */
    public String deleteUser(String user, boolean immediate, int mailFileAction, String denyGroup) throws NotesException {
        return request("deleteUser", "user", user, "immediate", immediate, "mailFileAction", mailFileAction, "denyGroup", denyGroup);
    }

    public String deleteGroup(String group, boolean immediate) throws NotesException {
        return request("deleteGroup", "group", group, "immediate", immediate);
    }

    /** Renames a user; "*" keeps a part as it is. Needs the user's certifier. */
    public String renameNotesUser(String user, String lastName, String firstName, String middleInitial, String orgUnit,
            String altCommonName, String altOrgUnit, String altLanguage, boolean renameWindowsUser) throws NotesException {
        return request("renameUser", "user", user, "lastName", lastName, "firstName", firstName, "middleInitial", middleInitial,
                "orgUnit", orgUnit, "altCommonName", altCommonName, "altOrgUnit", altOrgUnit, "altLanguage", altLanguage,
                "renameWindowsUser", renameWindowsUser);
    }

    public String recertifyUser(String user) throws NotesException {
        return request("recertifyUser", "user", user);
    }

    /** The first step of a move: signed with the user's certifier; completed with the target's. */
    public String moveUserInHierarchyRequest(String user, String targetCertifier) throws NotesException {
        return request("moveRequest", "user", user, "targetCertifier", targetCertifier);
    }

    public String moveUserInHierarchyComplete(String requestNoteId) throws NotesException {
        return request("moveComplete", "request", requestNoteId);
    }

    /** Changes a user's internet password; the old one must be right. */
    public String changeHTTPPassword(String user, String oldPassword, String newPassword) throws NotesException {
        return request("changeHTTPPassword", "user", user, "oldPassword", oldPassword, "newPassword", newPassword);
    }

    private String request(String op, Object... pairs) throws NotesException {
        session.check();
        java.util.Map<String, Object> b = body(pairs);
        b.put("server", server);
        b.put("certifierFile", certifierFile);
        b.put("certifierPassword", certifierPassword);
        b.put("useCertificateAuthority", useCertificateAuthority);
        return (String) session.link().call("adminp." + op, b).get("noteId");
    }
}
