// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): the documents a search
// found, in note ID order, with the collection's own position. Taking a document out of the
// collection leaves the database as it is.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

public class DocumentCollection {

    private final List<Document> documents;
    /** The index of the current document; after the current one is taken out, the one before it. */
    private int current = -1;

    DocumentCollection(List<Document> documents) {
        this.documents = new ArrayList<>(documents);
    }

    public int getCount() throws NotesException {
        return documents.size();
    }

    public Document getFirstDocument() throws NotesException {
        current = 0;
        return documents.isEmpty() ? null : documents.get(0);
    }

    /** The document after the current one, or null at the end. */
    public Document getNextDocument() throws NotesException {
        if (current + 1 >= documents.size()) {
            current = documents.size();
            return null;
        }
        return documents.get(++current);
    }

    /** Takes the document out of the collection. */
    public void deleteDocument(Document doc) throws NotesException {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getNoteID().equals(doc.getNoteID())) {
                documents.remove(i);
                if (i <= current)
                    current--;
                return;
            }
        }
        throw new NotesException(4519, "Document is not in the collection: " + doc.getNoteID());
    }
}
