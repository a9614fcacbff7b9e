// Stand-in for Siebel's Java Data Bean (not served by any registry): a session with the Siebel object
// manager stand-in (targets.siebel.SiebelServer) named by the connect string's host and port. Login
// checks the user's password against the employees the server holds; business objects and
// components come from the server's repository tables.
package com.siebel.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.siebel.SiebelServer;

public class SiebelDataBean {

    /** Siebel.transport.encryption.compression://host:port/enterprise/objmgr_language */
    private static final Pattern CONNECT_STRING = Pattern.compile("Siebel(\\.[^:/]*)*://([^:/]+):([^/]+)/([^/]+)/(.+)");

    private Connection connection;

    public boolean login(String connectString, String user, String password, String language) throws SiebelException {
        logoff();
        Matcher m = CONNECT_STRING.matcher(connectString == null ? "" : connectString);
        if (!m.matches() || !m.group(3).matches("\\d+"))
            throw new SiebelException(SiebelBusComp.BAD_CONNECT_STRING, "Invalid connect string: " + connectString);
        Connection c;
        try {
            // This stub's session is a JDBC connection to a database chosen by the host and port,
            // and the password is checked against a stored column; the real Data Bean instead
            // talks to the Siebel Object Manager over its SISNAPI protocol and leaves
            // authentication to the server.
            c = DriverManager.getConnection(SiebelServer.url(m.group(2) + ":" + m.group(3)), SiebelServer.USER, SiebelServer.PASSWORD);
        } catch (SQLException e) {
            throw new SiebelException(SiebelBusComp.SERVER_UNREACHABLE, "Cannot reach the Siebel server at " + m.group(2) + ":" + m.group(3) + ": " + e.getMessage());
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT \"Password\" FROM S_EMPLOYEE WHERE \"Login Name\" = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || password == null || !password.equals(rs.getString(1))) {
                    close(c);
                    throw new SiebelException(SiebelBusComp.LOGIN_FAILED, "The user ID or password that you entered is incorrect.");
                }
            }
        } catch (SQLException e) {
            close(c);
            throw new SiebelException(SiebelBusComp.SERVER_UNREACHABLE, e.getMessage());
        }
        connection = c;
        return true;
    }

    public boolean logoff() throws SiebelException {
        boolean was = connection != null;
        close(connection);
        connection = null;
        return was;
    }

    public SiebelBusObject getBusObject(String name) throws SiebelException {
        if (SiebelBusComp.rows(this, "SELECT BUSCOMP FROM S_REPOSITORY_BC WHERE BUSOBJ = ?", name).isEmpty())
            throw new SiebelException(SiebelBusComp.UNKNOWN_OBJECT, "Business object '" + name + "' is not defined.");
        return new SiebelBusObject(this, name);
    }

    public SiebelPropertySet newPropertySet() {
        return new SiebelPropertySet();
    }

    Connection connection() throws SiebelException {
        if (connection == null)
            throw new SiebelException(SiebelBusComp.NOT_LOGGED_IN, "Not logged in to the Siebel server.");
        return connection;
    }

    private static void close(Connection c) {
        try {
            if (c != null)
                c.close();
        } catch (SQLException e) {
            // closed all the same
        }
    }
}
