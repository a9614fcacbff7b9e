package eldevan.connector.cerner.helper;

/**
 * ReturnDataType enumeration holds the values of the returnData attribute for queries on a Resource.
 */
public enum ReturnDataType {

	IDENTIFIER("identifier"),
	DATA("data"),
	EVERYTHING("everything"),
	NOTHING("nothing");

	private final String value;

	ReturnDataType(final String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * The match is exact and case-sensitive on the attribute text. Unknown or null values throw
	 * IllegalArgumentException.
	 */
	public static ReturnDataType fromValue(final String v) {
		for (final ReturnDataType c : ReturnDataType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
