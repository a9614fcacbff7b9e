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

	/**
	 * The match is exact and case-sensitive on the attribute text. Unknown or null values throw
	 * IllegalArgumentException.
	 */
	public static StatusType fromValue(final String v) {
		for (final StatusType c : StatusType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
