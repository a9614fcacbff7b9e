// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): a session.
// The application server at "host:port" is played by the stand-in database at that address
// (targets.peoplesoft.PeopleSoftDatabase): signing on checks PSOPRDEFN, and the component
// interfaces (PERSONAL_DATA; USER_PROFILE, DELETE_USER_PROFILE, ROLE_MAINT, RTE_CNTL_PROFILE) read
// and write PeopleSoft's tables there.
package psft.pt8.joa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.peoplesoft.PeopleSoftDatabase;

class Session implements ISession {

    /** The stand-in application server's domain connection password. */
    static final String DOMAIN_CONNECTION_PASSWORD = "psdomain1";

    /** The messages, as {message set, number}; most are in set 1. */
    static final long MESSAGE_SET = 1;
    static final long SIGNON_FAILED = 1, ACCOUNT_LOCKED = 2, SERVER_FAILED = 3, NOT_AUTHORIZED = 4,
            NO_SUCH_CI = 5, SAVE_FAILED = 8, NOT_CONNECTED = 9, INVALID_VALUE = 10;
    /** A get finds no row; a create finds one. */
    static final long[] NO_ROWS = { 91, 50 }, ROW_EXISTS = { 91, 49 };

    /** The component interfaces: name to record, key field and collections. */
    static final Map<String, CompIntfc.Definition> DEFINITIONS = new LinkedHashMap<>();
    static {
        CompIntfc.Definition person = new CompIntfc.Definition("PS_PERSONAL_DATA", "EMPLID")
                .collection("EMAIL_ADDRESSES", new CompIntfc.Definition("PS_EMAIL_ADDRESSES", "EMPLID"), "EMPLID", "EMPLID")
                .collection("PERSONAL_PHONE", new CompIntfc.Definition("PS_PERSONAL_PHONE", "EMPLID"), "EMPLID", "EMPLID")
                .collection("JOB", new CompIntfc.Definition("PS_JOB", "EMPLID"), "EMPLID", "EMPLID");
        DEFINITIONS.put("PERSONAL_DATA", person);

        // user profiles (PSOPRDEFN) with their e-mail addresses, ID types and roles (with the
        // route controls of each role)
        CompIntfc.Definition attributes = new CompIntfc.Definition("PSOPRALIASATTR", "OPRID")
                .name("AttributeName", "ATTRNAME").name("AttributeValue", "ATTRVALUE");
        CompIntfc.Definition idTypes = new CompIntfc.Definition("PSOPRALIAS", "OPRID").name("IDType", "OPRALIASTYPE")
                .collection("Attributes", attributes, "OPRID", "OPRID", "OPRALIASTYPE", "OPRALIASTYPE");
        idTypes.prompts.put("OPRALIASTYPE", "PSOPRALIASTYPE.OPRALIASTYPE");
        // an ID type brings the attributes its type defines
        idTypes.fill = new String[] { "IDType", "Attributes", "AttributeName",
                "SELECT FIELDNAME FROM PSOPRALIASFIELD WHERE OPRALIASTYPE = ? ORDER BY FIELDNAME" };
        CompIntfc.Definition routeControls = new CompIntfc.Definition("PS_RTE_CNTL_RUSER", "ROLEUSER")
                .name("RTE_CNTL_PROFILE", "RTE_CNTL_PROFILE");
        routeControls.prompts.put("RTE_CNTL_PROFILE", "PS_RTE_CNTL_PROFILE.RTE_CNTL_PROFILE");
        CompIntfc.Definition roles = new CompIntfc.Definition("PSROLEUSER", "ROLEUSER")
                .name("RoleName_1", "ROLENAME").name("DYNAMIC_SW", "DYNAMIC_SW")
                .collection("RolesAndRouteControls", routeControls, "ROLEUSER", "ROLEUSER", "ROLENAME", "ROLENAME");
        roles.prompts.put("ROLENAME", "PSROLEDEFN.ROLENAME");
        CompIntfc.Definition emails = new CompIntfc.Definition("PSUSEREMAIL", "OPRID")
                .name("EmailType", "EMAILTYPE").name("EmailAddress", "EMAILID").name("PrimaryEmail", "PRIMARY_EMAIL");
        CompIntfc.Definition user = new CompIntfc.Definition("PSOPRDEFN", "OPRID")
                .name("UserID", "OPRID").name("UserDescription", "OPRDEFNDESC").name("AccountLocked", "ACCTLOCK")
                .name("Password", "OPERPSWD").name("ConfirmPassword", null).name("CHANGE_PWD_BTN", null)
                .collection("EmailAddresses", emails, "OPRID", "OPRID")
                .collection("IDTypes", idTypes, "OPRID", "OPRID")
                .collection("Roles", roles, "ROLEUSER", "OPRID");
        user.findKeys.add("UserID");
        user.findKeys.add("UserDescription");
        user.writeOnly.add("Password");
        user.writeOnly.add("ConfirmPassword");
        user.confirm = new String[] { "ConfirmPassword", "Password" };
        user.changeFlag = new String[] { "CHANGE_PWD_BTN", "Password" };
        DEFINITIONS.put("USER_PROFILE", user);

        // deletes a user profile with everything under it
        CompIntfc.Definition deleteUser = new CompIntfc.Definition("PSOPRDEFN", "OPRID").name("UserID", "OPRID");
        deleteUser.collections.putAll(user.collections);
        deleteUser.deleteOnSave = true;
        DEFINITIONS.put("DELETE_USER_PROFILE", deleteUser);

        // roles (PSROLEDEFN) with their permission lists, the roles they can grant and those that can grant them
        CompIntfc.Definition role = new CompIntfc.Definition("PSROLEDEFN", "ROLENAME")
                .collection("PSROLECLASS", new CompIntfc.Definition("PSROLECLASS", "ROLENAME"), "ROLENAME", "ROLENAME")
                .collection("PSROLECANGRANT", new CompIntfc.Definition("PSROLECANGRANT", "ROLENAME"), "ROLENAME", "ROLENAME")
                .collection("PSROLEGRANTORVW", new CompIntfc.Definition("PSROLEGRANTORVW", "ROLENAME"), "ROLENAME", "ROLENAME");
        role.findKeys.add("ROLENAME");
        role.findKeys.add("DESCR");
        role.ids = true;
        DEFINITIONS.put("ROLE_MAINT", role);

        // route control profiles
        CompIntfc.Definition routeControl = new CompIntfc.Definition("PS_RTE_CNTL_PROFILE", "RTE_CNTL_PROFILE")
                .name("RouteControl", "RTE_CNTL_PROFILE").name("RouteControlDescription", "DESCR");
        routeControl.ids = true;
        routeControl.idsDescription = "DESCR";
        DEFINITIONS.put("RTE_CNTL_PROFILE", routeControl);
    }

    private Connection connection;
    /** The signed-on user. */
    private String user;
    private final Messages messages = new Messages();

    /**
     * The id and token arguments are never read here, so signing on always needs the password;
     * PeopleSoft's own session can also sign on with a PS_TOKEN passed as token.
     */
    public boolean connect(long id, String appServer, String user, String password, byte[] token) {
        disconnect();
        Connection c;
        try {
            c = DriverManager.getConnection(PeopleSoftDatabase.url(appServer), PeopleSoftDatabase.USER,
                    PeopleSoftDatabase.PASSWORD);
        } catch (SQLException e) {
            messages.add(SERVER_FAILED, "Application server " + appServer + " could not be reached: " + e.getMessage());
            return false;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT OPERPSWD, ACCTLOCK FROM PSOPRDEFN WHERE OPRID = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                // OPERPSWD is compared with the given password as plain text here, while
                // PeopleSoft keeps a hash of the password in that column.
                if (!rs.next() || password == null || !password.equals(rs.getString(1))) {
                    messages.add(SIGNON_FAILED, "Invalid user ID or password for signon: " + user);
                } else if (rs.getInt(2) != 0) {
                    messages.add(ACCOUNT_LOCKED, "The account of " + user + " is locked.");
                } else {
                    connection = c;
                    this.user = user;
                    return true;
                }
            }
        } catch (SQLException e) {
            messages.add(SERVER_FAILED, e.getMessage());
        }
        close(c);
        return false;
    }

    public boolean connectS(long id, String appServer, String user, String password, byte[] token,
            String domainPassword) {
        // The domain connection password is the fixed constant above, not one configured on an
        // application server.
        if (!DOMAIN_CONNECTION_PASSWORD.equals(domainPassword)) {
            messages.add(SIGNON_FAILED, "Invalid domain connection password for " + appServer);
            return false;
        }
        return connect(id, appServer, user, password, token);
    }

    public boolean disconnect() {
        close(connection);
        connection = null;
        return true;
    }

    public Object getCompIntfc(String name) {
        if (connection == null) {
            messages.add(NOT_CONNECTED, "The session is not connected.");
            return null;
        }
        CompIntfc.Definition def = DEFINITIONS.get(name);
        if (def == null) {
            messages.add(NO_SUCH_CI, "Component interface " + name + " does not exist.");
            return null;
        }
        try {
            return new CompIntfc(this, name, def);
        } catch (SQLException e) {
            messages.add(NO_SUCH_CI, "Component interface " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Any pending message counts as an error here, since the messages keep no severity.
     */
    public boolean getErrorPending() {
        return messages.getCount() > 0;
    }

    /**
     * Always false here, because nothing in this class records a warning, whereas PeopleSoft's
     * sessions report pending warnings through this call.
     */
    public boolean getWarningPending() {
        return false;
    }

    public IPSMessageCollection getPSMessages() {
        return messages;
    }

    Connection getConnection() {
        return connection;
    }

    String getUser() {
        return user;
    }

    void error(long number, String text) {
        messages.add(number, text);
    }

    void error(long[] setAndNumber, String text) {
        messages.list.add(new Message(setAndNumber[0], setAndNumber[1], text));
    }

    private static void close(Connection c) {
        try {
            if (c != null)
                c.close();
        } catch (SQLException e) {
            // closing only
        }
    }

    static class Messages implements IPSMessageCollection {
        private final List<IPSMessage> list = new ArrayList<>();

        void add(long number, String text) {
            list.add(new Message(MESSAGE_SET, number, text));
        }

        public long getCount() {
            return list.size();
        }

        public IPSMessage item(long index) {
            return index >= 0 && index < list.size() ? list.get((int) index) : null;
        }

        public boolean deleteAll() {
            list.clear();
            return true;
        }
    }

    static class Message implements IPSMessage {
        private final long set;
        private final long number;
        private final String text;

        Message(long set, long number, String text) {
            this.set = set;
            this.number = number;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public long getMessageSetNumber() {
            return set;
        }

        public long getMessageNumber() {
            return number;
        }
    }
}
