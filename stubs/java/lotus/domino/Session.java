// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): a remote session with the
// Domino server stand-in as one user, made by NotesFactory; the objects it creates work through it
// until it is recycled.
package lotus.domino;

import static lotus.domino.ServerLink.body;

import java.util.Map;

public class Session {

    private final ServerLink link;
    private boolean recycled;

    Session(ServerLink link) {
        this.link = link;
    }

    ServerLink link() {
        return link;
    }

    void check() throws NotesException {
        if (recycled)
            throw new NotesException(ServerLink.RECYCLED, "Object has been removed or recycled");
    }

    /** The database at a path on the named server (isOpen tells whether it could be opened). */
    public Database getDatabase(String server, String db) throws NotesException {
        check();
        Map<String, Object> reply = link.call("db.open", body("server", server, "db", db));
        return new Database(this, db, Boolean.TRUE.equals(reply.get("open")), Boolean.TRUE.equals(reply.get("ftIndexed")));
    }

    public AdministrationProcess createAdministrationProcess(String server) throws NotesException {
        check();
        return new AdministrationProcess(this, server);
    }

    public Registration createRegistration() throws NotesException {
        check();
        return new Registration(this);
    }

    public Name createName(String name) throws NotesException {
        check();
        return new Name(name);
    }

    public DateTime createDateTime(String time) throws NotesException {
        check();
        return new DateTime(time);
    }

    /** The signed-on user's canonical name. */
    public String getUserName() throws NotesException {
        check();
        return link.user();
    }

    public Name getUserNameObject() throws NotesException {
        return new Name(getUserName());
    }

    public boolean isValid() throws NotesException {
        return !recycled;
    }

    public void recycle() throws NotesException {
        recycled = true;
    }
}
