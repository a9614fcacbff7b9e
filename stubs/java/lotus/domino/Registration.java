// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): the settings of a user
// registration, sent to the Domino server stand-in, which certifies the new user with the given
// certifier and adds the person document (and the groups, ID file and mail settings asked for).
package lotus.domino;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Each setter only records its value in an ordered map under a fixed key, and nothing is checked
 * or sent until registerNewUser. That method first fails with RECYCLED if the session was
 * recycled. It then copies the map, adds its eleven arguments on top (none share a key with a
 * setting), and posts everything as one register call. It answers true only when the reply's
 * registered field is the boolean true, so a reply without that field gives false.
 */
public class Registration {

    private final Session session;
    private final Map<String, Object> settings = new LinkedHashMap<>();

    Registration(Session session) {
        this.session = session;
    }

    public void setUpdateAddressBook(boolean flag) throws NotesException { settings.put("updateAddressBook", flag); }
    public void setIDType(int type) throws NotesException { settings.put("idType", type); }
    public void setUseCertificateAuthority(boolean flag) throws NotesException { settings.put("useCertificateAuthority", flag); }
    public void setCertifierName(String name) throws NotesException { settings.put("certifierName", name); }
    public void setCertifierIDFile(String file) throws NotesException { settings.put("certifierIDFile", file); }
    public void setRegistrationServer(String server) throws NotesException { settings.put("registrationServer", server); }
    @SuppressWarnings("rawtypes")
    public void setMailReplicaServers(Vector servers) throws NotesException { settings.put("mailReplicaServers", servers); }
    public void setMinPasswordLength(int length) throws NotesException { settings.put("minPasswordLength", length); }
    public void setNorthAmerican(boolean flag) throws NotesException { settings.put("northAmerican", flag); }
    public void setExpiration(DateTime expiration) throws NotesException { settings.put("expiration", expiration.text()); }
    public void setRoamingServer(String server) throws NotesException { settings.put("roamingServer", server); }
    public void setRoamingSubdir(String dir) throws NotesException { settings.put("roamingSubdir", dir); }
    public void setRoamingUser(boolean flag) throws NotesException { settings.put("roamingUser", flag); }
    public void setRoamingCleanupSetting(int setting) throws NotesException { settings.put("roamingCleanupSetting", setting); }
    public void setRoamingCleanupPeriod(int days) throws NotesException { settings.put("roamingCleanupPeriod", days); }
    public void setRegistrationLog(String log) throws NotesException { settings.put("registrationLog", log); }
    public void setCreateMailDb(boolean flag) throws NotesException { settings.put("createMailDb", flag); }
    public void setStoreIDInAddressBook(boolean flag) throws NotesException { settings.put("storeIDInAddressBook", flag); }
    public void setEnforceUniqueShortName(boolean flag) throws NotesException { settings.put("enforceUniqueShortName", flag); }
    public void setShortName(String name) throws NotesException { settings.put("shortName", name); }
    public void setMailInternetAddress(String address) throws NotesException { settings.put("mailInternetAddress", address); }
    public void setMailSystem(int system) throws NotesException { settings.put("mailSystem", system); }
    public void setMailTemplateName(String name) throws NotesException { settings.put("mailTemplateName", name); }
    public void setPolicyName(String name) throws NotesException { settings.put("policyName", name); }
    public void setSynchInternetPassword(boolean flag) throws NotesException { settings.put("synchInternetPassword", flag); }
    public void setStoreIDInMailfile(boolean flag) throws NotesException { settings.put("storeIDInMailfile", flag); }
    @SuppressWarnings("rawtypes")
    public void setGroupList(Vector groups) throws NotesException { settings.put("groupList", groups); }
    public void setMailACLManager(String manager) throws NotesException { settings.put("mailACLManager", manager); }
    public void setMailOwnerAccess(int access) throws NotesException { settings.put("mailOwnerAccess", access); }
    public void setMailQuotaSizeLimit(int limit) throws NotesException { settings.put("mailQuotaSizeLimit", limit); }
    public void setMailQuotaWarningThreshold(int threshold) throws NotesException { settings.put("mailQuotaWarningThreshold", threshold); }

    /** Registers the user; true when the person was added. */
    public boolean registerNewUser(String lastName, String idFile, String mailServer, String firstName, String middleInitial,
            String certifierPassword, String location, String comment, String mailDbPath, String forward, String userPassword)
            throws NotesException {
        session.check();
        Map<String, Object> body = new LinkedHashMap<>(settings);
        body.put("lastName", lastName);
        body.put("idFile", idFile);
        body.put("mailServer", mailServer);
        body.put("firstName", firstName);
        body.put("middleInitial", middleInitial);
        body.put("certifierPassword", certifierPassword);
        body.put("location", location);
        body.put("comment", comment);
        body.put("mailDbPath", mailDbPath);
        body.put("forward", forward);
        body.put("userPassword", userPassword);
        return Boolean.TRUE.equals(session.link().call("register", body).get("registered"));
    }
}
