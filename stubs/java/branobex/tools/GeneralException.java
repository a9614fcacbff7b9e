// Stand-in for the host's API (not in this repo): the host's general checked exception.
package branobex.tools;

public class GeneralException extends Exception {

    public GeneralException() {
        super();
    }

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(Throwable cause) {
        super(cause);
    }

    public GeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
