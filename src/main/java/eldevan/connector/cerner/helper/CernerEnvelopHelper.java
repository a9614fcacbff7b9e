package eldevan.connector.cerner.helper;

import java.time.LocalDateTime;

/**
 * Helper class for building the Cerner SOAP envelope.
 */
public class CernerEnvelopHelper {

	/**
	 * The start tag is left open here, and XML_NAMESPACE supplies its closing ">", so the two are
	 * always appended together and in this order.
	 */
	private static final String BODY_START = "<soapenv:Body\n";
	private static final String XML_NAMESPACE =
	        "  xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
	public static final String BODY_END = "</soapenv:Body>";

	private CernerEnvelopHelper() {
		super();
	}

	/**
	 * Method used to add the start structure of the Envelop.
	 *
	 * @param sb
	 *            The StringBuilder object which contains the input data
	 */
	public static void buildStartConstructsOfEnvelop(final StringBuilder sb) {

		sb.append(BODY_START);
		// Append the SOAP envelope namespace declaration
		sb.append(XML_NAMESPACE);
		sb.append("  ");
	}

	/**
	 * Method used to add the return data type for the resource of the Envelop.
	 *
	 * @param sb
	 *            The StringBuilder object which contains the input data
	 * @param returnDataType
	 *            ReturnDataType object, which is used to set the return data on queries.
	 */
	public static void buildRequestIdAndReturnDataType(final StringBuilder sb,
	        final ReturnDataType returnDataType) {

		// Attributes are written and then ">", so the caller must have appended an unclosed
		// element start tag just before this call. The request ID is the current local date-time.
		sb.append("    requestID=").append("\"");
		sb.append(LocalDateTime.now()).append("\"");
		sb.append(" ");
		sb.append("returnData=").append("\"");
		sb.append(returnDataType.value()).append("\"");
		sb.append(">").append("\n");
		sb.append("    ");
	}

	/**
	 * Method used to add the end structure of the Envelop.
	 *
	 * @param sb
	 *            The StringBuilder object which contains the input data
	 * @param queryRequest
	 *            The query request content to append before closing the body.
	 */
	public static void buildEndConstructsOfEnvelop(final StringBuilder sb,
	        final String queryRequest) {

		// Append the query request content
		sb.append(queryRequest).append("\n");
		// Append body close node
		sb.append(BODY_END);
	}

	/**
	 * Helper method that escapes the content of the fields. Ampersands and the "]]&gt;" sequence are escaped and characters not allowed in XML are dropped.
	 *
	 * @param s
	 *            The string to be escaped
	 * @return The escaped string
	 */
	public static String escapeContent(final String s) {
		// Null input yields an empty string.
		final StringBuilder b = new StringBuilder();
		escapeContent(b, s);
		return b.toString();
	}

	private static void escapeContent(final StringBuilder b, final String s) {
		if (s != null) {
			final int max = s.length();
			for (int i = 0; i < max; ++i) {
				final char ch = s.charAt(i);
				if (ch == '&') {
					b.append("&amp;");
				} else if (ch == ']' && i + 2 < max && s.charAt(i + 1) == ']'
				        && s.charAt(i + 2) == '>') {
					// A literal "]]>" may not appear in character data, so its first bracket
					// becomes a character reference: "a]]>b" becomes "a&#x5D;]>b". The index then
					// skips the two characters already written.
					b.append("&#x5D;]>");
					i += 2;
				} else if (isXmlChar(ch)) {
					b.append(ch);
				}
			}
		}
	}

	private static boolean isXmlChar(final char ch) {
		// Control characters other than tab, line feed and carriage return are rejected
		if (ch >= 0x20 && ch < 0x7f) {
			return true;
		} else
			return ch == 0x9 || ch == 0xa || ch == 0xd || ch >= 0x20;
	}

	/**
	 * Helper method that escapes bad symbols and strings which defy xml specifications. This method will ensure that all bad symbols for the specified encoding format is
	 * removed.
	 *
	 * @param xmlResponseStr
	 *            The string to be scrubbed
	 * @return The scrubbed string with bad symbols removed
	 */
	static String escapeBadContent(final String xmlResponseStr) {
		final StringBuilder sb = new StringBuilder();
		if (xmlResponseStr != null) {
			final int max = xmlResponseStr.length();
			for (int i = 0; i < max; i++) {
				final char ch = xmlResponseStr.charAt(i);
				// Only tab, line feed, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD are kept.
				// Surrogate halves fall outside, so characters above 0xFFFF are removed entirely.
				// Null input yields an empty string.
				if (ch == 0x9 || ch == 0xA || ch == 0xD || ch >= 0x20 && ch <= 0xD7FF
				        || ch >= 0xE000 && ch <= 0xFFFD) {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
}
