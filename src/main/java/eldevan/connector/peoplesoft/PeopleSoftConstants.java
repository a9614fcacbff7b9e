package eldevan.connector.peoplesoft;

/**
 * Constants of the PeopleSoft connector.
 */
public class PeopleSoftConstants {

	/**
	 * When a find on a component interface comes back full (300 rows or more), the connector
	 * searches again once for each of these characters appended to the identity prefix. They are
	 * the characters a PeopleSoft identifier (user ID, role name) may begin or continue with; a
	 * find matches them without regard to case, so lower case letters are covered by upper case.
	 */
	public static final char[] SEARCH_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.@#$ ".toCharArray();

	private PeopleSoftConstants() {
	}
}
