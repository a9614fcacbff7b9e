// Stand-in for an RSA Authentication Manager server's command server (the target of the RSA command API that
// eldevan.connector.rsa reaches, a server that can't run here): CommandServerInterface served over Spring's
// HTTP invoker at /ims-ws/httpinvoker/CommandServer on the REST stand-in, behind the command client's Basic
// credentials (clients.json), carrying out sign-in and sign-out over the users (administrators) and sessions
// kept in its in-memory Store, seeded from stubs/data/rsa.
package targets.rest.rsa;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.rsa.authn.LoginCommand;
import com.rsa.authn.LogoutCommand;
import com.rsa.command.CommandException;
import com.rsa.command.CommandServerInterface;
import com.rsa.command.TargetableCommand;
import com.sun.net.httpserver.HttpExchange;

import targets.rest.RestStandIn;
import targets.rest.Store;

/**
 * A LoginCommand needs no session: a user of users.json that is enabled and gives its password gets a new
 * session (its id and the user's GUID). Every other command runs in a session the server holds, else it is
 * refused; a LogoutCommand ends its session. A call without the command client's credentials gets 401.
 */
@SuppressWarnings("deprecation")
public class RsaRoutes implements RestStandIn.Routes {

    public static final String PATH = "/ims-ws/httpinvoker/CommandServer";
    public static final String CLIENTS = "rsa/clients", USERS = "rsa/users", SESSIONS = "rsa/sessions";

    private Store store;

    @Override
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("rsa");
        store.load(CLIENTS, dir.resolve("clients.json"), "name");
        store.load(USERS, dir.resolve("users.json"), "userId");
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService(new CommandServer());
        exporter.setServiceInterface(CommandServerInterface.class);
        exporter.afterPropertiesSet();
        server.context(PATH, exchange -> {
            if (client(exchange) == null) {
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"RSA Command Server\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            exporter.handle(exchange);
        });
    }

    /** The command client whose Basic credentials the call carries, or null. */
    Map<String, Object> client(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        Map<String, Object> client = colon < 0 ? null : store.get(CLIENTS, pair.substring(0, colon));
        return client != null && pair.substring(colon + 1).equals(client.get("password")) ? client : null;
    }

    class CommandServer implements CommandServerInterface {

        @Override
        public TargetableCommand executeCommand(String sessionId, TargetableCommand cmd) throws CommandException {
            if (cmd instanceof LoginCommand) {
                LoginCommand login = (LoginCommand) cmd;
                Map<String, Object> user = login.getUsername() == null ? null : store.get(USERS, login.getUsername());
                if (user == null || !Boolean.TRUE.equals(user.get("enabled")) || !String.valueOf(user.get("password")).equals(login.getPassword()))
                    throw new CommandException("Authentication failed for " + login.getUsername());
                String id = Store.newId();
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("sessionId", id);
                session.put("guid", user.get("guid"));
                session.put("userId", user.get("userId"));
                store.put(SESSIONS, id, session);
                login.setSession(id, (String) user.get("guid"));
                return login;
            }
            if (sessionId == null || store.get(SESSIONS, sessionId) == null)
                throw new CommandException("No valid session: " + sessionId);
            if (cmd instanceof LogoutCommand) {
                store.remove(SESSIONS, sessionId);
                return cmd;
            }
            throw new CommandException("Unknown command: " + (cmd == null ? null : cmd.getClass().getName()));
        }
    }
}
