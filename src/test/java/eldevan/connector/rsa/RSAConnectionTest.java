package eldevan.connector.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.naming.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.RemoteAccessException;

import com.rsa.authn.LogoutCommand;
import com.rsa.command.CommandException;
import com.rsa.common.SystemException;

import targets.rest.RestStandIn;
import targets.rest.rsa.RsaRoutes;

/**
 * RSAConnection over HttpTarget: the command client's connection (Spring's HTTP invoker with Basic credentials)
 * to the RSA command server on the REST stand-in (stubs/data/rsa), and the sessions of the users signed in
 * through it. No connector of the project starts them (nothing implements RSAWSInterface), so this is how far
 * they run.
 */
class RSAConnectionTest {

    static final String ADMIN_GUID = "ims.000000000000000000001000e0011000";

    RestStandIn server;
    Properties properties = new Properties();

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new RsaRoutes());
        properties.setProperty(Context.PROVIDER_URL, server.url() + RsaRoutes.PATH);
        properties.setProperty(Context.SECURITY_PRINCIPAL, "CmdClient_standin");
        properties.setProperty(Context.SECURITY_CREDENTIALS, "cmd-client-pass-1");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void signsInRunsACommandInTheSessionAndSignsOut() throws Exception {
        RSAConnection conn = new RSAConnection(new HttpTarget(properties));
        String guid = conn.login("admin", "Admin-pass-1");
        assertEquals(ADMIN_GUID, guid);
        String session = conn.getSessionId(guid);
        assertEquals(ADMIN_GUID, server.store().get(RsaRoutes.SESSIONS, session).get("guid"));
        // a command of the user's runs in the session; without a user, in none
        assertThrows(CommandException.class, () -> conn.executeCommand(null, new LogoutCommand()));
        assertNotNull(server.store().get(RsaRoutes.SESSIONS, session));
        String other = conn.login("helpdesk", "Helpdesk-pass-2");
        conn.logout(other);
        assertNull(conn.getSessionId(other));
        conn.executeCommand(guid, new LogoutCommand());
        assertNull(server.store().get(RsaRoutes.SESSIONS, session));
        // the server has ended that session: a later command in it is refused
        CommandException e = assertThrows(CommandException.class, () -> conn.logout(guid));
        assertTrue(e.getMessage().contains("No valid session"), e.getMessage());
    }

    @Test
    void refusesWrongCredentialsAndUnknownUsers() throws Exception {
        RSAConnection conn = new RSAConnection(new HttpTarget(properties));
        assertThrows(CommandException.class, () -> conn.login("admin", "wrong"));
        assertThrows(CommandException.class, () -> conn.connect("olduser", "Old-pass-3"));
        assertThrows(SystemException.class, () -> conn.setActiveUser("ims.unknown"));
        assertThrows(SystemException.class, () -> conn.executeCommand("ims.unknown", new LogoutCommand()));
        // the command client's own credentials are checked before any command
        properties.setProperty(Context.SECURITY_CREDENTIALS, "wrong");
        RSAConnection denied = new RSAConnection(new HttpTarget(properties));
        assertThrows(RemoteAccessException.class, () -> denied.login("admin", "Admin-pass-1"));
    }
}
