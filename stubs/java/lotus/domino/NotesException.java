// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): the error a call on the
// Domino server stand-in (targets.rest.domino.DominoRoutes) fails with, its number and its text.
package lotus.domino;

public class NotesException extends Exception {

    private static final long serialVersionUID = 1L;

    public int id;
    public String text;

    public NotesException(int id, String text) {
        super(text);
        this.id = id;
        this.text = text;
    }

    public NotesException(int id, String text, Throwable cause) {
        super(text, cause);
        this.id = id;
        this.text = text;
    }
}
