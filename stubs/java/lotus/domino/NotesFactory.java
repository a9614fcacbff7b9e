// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): opens remote sessions with
// the Domino server stand-in (targets.rest.domino.DominoRoutes) at "host:port"; the server checks
// the user's internet password and refuses a wrong one.
package lotus.domino;

public class NotesFactory {

    public static Session createSession(String host, String user, String password) throws NotesException {
        return new Session(ServerLink.open(host, user, password));
    }
}
