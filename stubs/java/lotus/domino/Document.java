// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): a document of a database on
// the Domino server stand-in, its note ID and items as read; changes to the items reach the server
// when the document is saved.
package lotus.domino;

import static lotus.domino.ServerLink.body;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Document {

    private final Database database;
    private final String noteId;
    /** The server's count of the document's saves when it was read (or last saved here). */
    private long sequence;
    /** Items by lower-case name, in the document's order. */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private boolean recycled;

    @SuppressWarnings("unchecked")
    Document(Database database, Map<String, Object> note) {
        this.database = database;
        this.noteId = (String) note.get("noteId");
        this.sequence = ((Number) note.get("sequence")).longValue();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) note.get("items")).entrySet())
            items.put(e.getKey().toLowerCase(), new Item(e.getKey(), new Vector<>((List<Object>) e.getValue())));
    }

    public String getNoteID() throws NotesException {
        return noteId;
    }

    /** Whether the server reports the document gone (deleted since it was read). */
    public boolean isDeleted() throws NotesException {
        check();
        return database.session().link().call("db.get", body("db", database.path(), "noteId", noteId)).get("document") == null;
    }

    public Item getFirstItem(String name) throws NotesException {
        return items.get(name.toLowerCase());
    }

    /** Copies of the items, in order (a new Vector each call). */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector getItems() throws NotesException {
        return new Vector(items.values());
    }

    /** The values of an item (empty when there is none). */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector getItemValue(String name) throws NotesException {
        Item item = items.get(name.toLowerCase());
        return item == null ? new Vector() : item.getValues();
    }

    /** Sets an item to a value, or to the elements of a list (each kept as text); null empties it. */
    public Item replaceItemValue(String name, Object value) throws NotesException {
        check();
        Vector<Object> values = new Vector<>();
        if (value instanceof List)
            for (Object v : (List<?>) value)
                values.add(String.valueOf(v));
        else if (value != null)
            values.add(String.valueOf(value));
        Item old = items.get(name.toLowerCase());
        Item item = new Item(old != null ? old.getName() : name, values);
        items.put(name.toLowerCase(), item);
        return item;
    }

    /** The size of the document's items in bytes. */
    public int getSize() throws NotesException {
        int size = 0;
        for (Item item : items.values()) {
            size += item.getName().getBytes(StandardCharsets.UTF_8).length;
            for (Object v : item.values())
                size += String.valueOf(v).getBytes(StandardCharsets.UTF_8).length + 2;
        }
        return size;
    }

    /**
     * Writes the items to the server's copy of the document. Without force, a document that was
     * saved elsewhere since it was read is not overwritten: the call returns false.
     */
    public boolean save() throws NotesException {
        return save(false, false);
    }

    public boolean save(boolean force, boolean makeResponse) throws NotesException {
        check();
        Map<String, Object> values = new LinkedHashMap<>();
        for (Item item : items.values())
            values.put(item.getName(), item.values());
        Map<String, Object> reply = database.session().link().call("doc.save",
                body("db", database.path(), "noteId", noteId, "items", values, "sequence", sequence, "force", force));
        if (!Boolean.TRUE.equals(reply.get("saved")))
            return false;
        sequence = ((Number) reply.get("sequence")).longValue();
        return true;
    }

    /** Runs the form's formulas on the items; the stand-in server keeps no forms, so the items stay as set. */
    public boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException {
        check();
        return true;
    }

    public void recycle() throws NotesException {
        recycled = true;
    }

    private void check() throws NotesException {
        if (recycled)
            throw new NotesException(ServerLink.RECYCLED, "Object has been removed or recycled");
        database.session().check();
    }
}
