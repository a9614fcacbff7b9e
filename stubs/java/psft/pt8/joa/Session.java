// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): a session.
// The application server at "host:port" is played by the stand-in database at that address
// (targets.peoplesoft.PeopleSoftDatabase): signing on checks PSOPRDEFN, and the component
// interfaces read and write PeopleSoft's tables there.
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

    static final long MESSAGE_SET = 1;
    static final long SIGNON_FAILED = 1, ACCOUNT_LOCKED = 2, SERVER_FAILED = 3, NOT_CONNECTED = 4,
            NO_SUCH_CI = 5, NO_ROWS = 6, ROW_EXISTS = 7, SAVE_FAILED = 8;

    /** The component interfaces: name to record, key field and collections (name to record, key field). */
    static final Map<String, CompIntfc.Definition> DEFINITIONS = new LinkedHashMap<>();
    static {
        CompIntfc.Definition person = new CompIntfc.Definition("PS_PERSONAL_DATA", "EMPLID");
        person.collections.put("EMAIL_ADDRESSES", new String[] { "PS_EMAIL_ADDRESSES", "EMPLID" });
        person.collections.put("PERSONAL_PHONE", new String[] { "PS_PERSONAL_PHONE", "EMPLID" });
        person.collections.put("JOB", new String[] { "PS_JOB", "EMPLID" });
        DEFINITIONS.put("PERSONAL_DATA", person);
    }

    private Connection connection;
    private final Messages messages = new Messages();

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
                if (!rs.next() || password == null || !password.equals(rs.getString(1))) {
                    messages.add(SIGNON_FAILED, "Invalid user ID or password for signon: " + user);
                } else if (rs.getInt(2) != 0) {
                    messages.add(ACCOUNT_LOCKED, "The account of " + user + " is locked.");
                } else {
                    connection = c;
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
            return new CompIntfc(this, def);
        } catch (SQLException e) {
            messages.add(NO_SUCH_CI, "Component interface " + name + ": " + e.getMessage());
            return null;
        }
    }

    public boolean getErrorPending() {
        return messages.getCount() > 0;
    }

    public boolean getWarningPending() {
        return false;
    }

    public IPSMessageCollection getPSMessages() {
        return messages;
    }

    Connection getConnection() {
        return connection;
    }

    void error(long number, String text) {
        messages.add(number, text);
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
            list.add(new Message(number, text));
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
        private final long number;
        private final String text;

        Message(long number, String text) {
            this.number = number;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public long getMessageSetNumber() {
            return MESSAGE_SET;
        }

        public long getMessageNumber() {
            return number;
        }
    }
}
