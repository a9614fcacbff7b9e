package branobex.connector.sm;

/**
 * 
 * This class is to call super's constructor 
 * 
 */
public class SMException extends java.lang.Exception {

	/**
	 * Carries only a message, with no cause attached.
	 */
	public SMException(final String message) {
		super(message);
	}

}
