package eldevan.connector.cerner.helper;

/**
 * StatusType enumeration holds the values of the status attribute of a status search query: the
 * personnel it asks for by their status.
 */
public enum StatusType {

	ACTIVE("active"),
	INACTIVE("inactive"),
	IGNORE_STATUS("ignoreStatus");

	private final String value;

	StatusType(final String v) {
		value = v;
	}

	public String value() {
		return value;
	}

}
