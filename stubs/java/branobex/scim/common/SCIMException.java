// Stand-in for the host's SCIM library (not in this repo, no registry serves it): the error its
// calls throw.
package branobex.scim.common;

public class SCIMException extends Exception {

    private static final long serialVersionUID = 1L;

    public SCIMException(String message) {
        super(message);
    }

    public SCIMException(Throwable cause) {
        super(cause);
    }
}
