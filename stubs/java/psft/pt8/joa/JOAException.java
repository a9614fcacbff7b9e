// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): what a
// component interface method throws when the application server refuses the call; its text carries
// the message set and number, e.g. (1,4) for a method the signed-on user is not authorized to use.
package psft.pt8.joa;

public class JOAException extends Exception {

    private static final long serialVersionUID = 1L;

    public JOAException(String message) {
        super(message);
    }
}
