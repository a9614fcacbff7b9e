// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): one item of a document, its
// name and its text values, as the document last read or set them.
package lotus.domino;

import java.util.Vector;

public class Item {

    private final String name;
    private final Vector<Object> values;

    Item(String name, Vector<Object> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() throws NotesException {
        return name;
    }

    /** The first value as text ("" for an empty item). */
    public String getValueString() throws NotesException {
        return values.isEmpty() ? "" : String.valueOf(values.get(0));
    }

    /** A copy of the values. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector getValues() throws NotesException {
        return new Vector(values);
    }

    Vector<Object> values() {
        return values;
    }
}
