// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): a database on the Domino
// server stand-in (names.nsf, the Domino directory), opened when the session gets it; searches
// and lookups read the server's documents.
package lotus.domino;

import static lotus.domino.ServerLink.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Database {

    private final Session session;
    private final String path;
    private final boolean open;
    private final boolean ftIndexed;

    Database(Session session, String path, boolean open, boolean ftIndexed) {
        this.session = session;
        this.path = path;
        this.open = open;
        this.ftIndexed = ftIndexed;
    }

    Session session() {
        return session;
    }

    String path() {
        return path;
    }

    public boolean isOpen() throws NotesException {
        return open;
    }

    public boolean isFTIndexed() throws NotesException {
        return ftIndexed;
    }

    /** The documents that a selection formula picks (e.g. {@code Select Type = "Group" & Members = "CN=A/O=B"}). */
    public DocumentCollection search(String formula) throws NotesException {
        return find(formula, false);
    }

    /** The documents that a full-text query finds (e.g. {@code [ListName] = "Sales"}). */
    public DocumentCollection FTSearch(String query) throws NotesException {
        return find(query, true);
    }

    /** The document of a note ID (hexadecimal), or null when there is none. */
    @SuppressWarnings("unchecked")
    public Document getDocumentByID(String noteId) throws NotesException {
        opened();
        Map<String, Object> note = (Map<String, Object>) session.link().call("db.get", body("db", path, "noteId", noteId)).get("document");
        return note == null ? null : new Document(this, note);
    }

    @SuppressWarnings("unchecked")
    private DocumentCollection find(String query, boolean ft) throws NotesException {
        opened();
        List<Document> docs = new ArrayList<>();
        for (Object note : (List<Object>) session.link().call("db.search", body("db", path, "formula", query, "ft", ft)).get("documents"))
            docs.add(new Document(this, (Map<String, Object>) note));
        return new DocumentCollection(docs);
    }

    private void opened() throws NotesException {
        session.check();
        if (!open)
            throw new NotesException(4005, "Database " + path + " has not been opened yet");
    }
}
