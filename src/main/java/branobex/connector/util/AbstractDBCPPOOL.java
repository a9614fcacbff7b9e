package branobex.connector.util;

import java.sql.Connection;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Subclasses share these key helpers. Pools are keyed by the Base64 of "user@password@url", or
 * "user@url" when the password is null or empty, so each distinct credential and URL combination
 * gets its own pool.
 */
public abstract class AbstractDBCPPOOL {

	/**
	 * Returns a connection from a pool cached under the getKey value, creating that pool on the
	 * first call for a key.
	 */
	public abstract Connection getPooledConnection(String url, String username, String password, Map<String, Object> options, Properties props) throws GeneralException;

	/**
	 * @param user
	 * @param password
	 * @param url
	 * @return a unique key for the connection pool
	 */
	public static String getKey(String user, String password, String url)  {

		// a non-empty password becomes part of the key
		if (Util.isNotNullOrEmpty(password)) {

			// base 64 encode user, password and url
			return Base64.getEncoder().encodeToString((user + "@" + password + "@" + url).getBytes());

		}

		// if password is null or empty call the key helper with the other signature
		return getKey(user, url);

	}


	/**
	 * @param user
	 * @param url
	 * @return a unique key for the connection pool
	 */
	public static String getKey(String user, String url) {

		// base 64 encoded key
		return Base64.getEncoder().encodeToString((user + "@" + url).getBytes());
	}

}
