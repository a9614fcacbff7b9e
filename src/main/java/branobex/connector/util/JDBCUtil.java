package branobex.connector.util;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Connection and statement helpers shared by the JDBC based connectors. Connections come from
 * the commons-dbcp pools of JDBCUtilFactory unless the caller disables pooling.
 */
public class JDBCUtil {

	private static Log log = LogFactory.getLog(JDBCUtil.class);

	/**
	 * Connectors whose values escapeSpecialCharacter prepares for their SQL.
	 */
	public enum ConnectorType {
		MSSQLServerConnector,
		OracleApplications,
		SybaseDirectConnector,
		PeopleSoftHRMSConnector
	}

	/**
	 * Opens a connection from the settings in the map: "driverClass", "url", "user", "password",
	 * "additionalConnProperties" (a Properties object of driver properties), "disablePooling" and
	 * the pool options read by the DBCP pools ("maxWait", "maxActive", "maxIdle", "evictRuns",
	 * "minEvictIdle", "disableAutoCommit").
	 */
	public static Connection getConnection(Map args) throws GeneralException {
		String driverClass = Util.otos(args.get("driverClass"));
		String url = Util.otos(args.get("url"));
		String user = Util.otos(args.get("user"));
		String password = Util.otos(args.get("password"));
		Properties props = null;
		Object connProperties = args.get("additionalConnProperties");
		if (connProperties instanceof Properties) {
			// a copy, since the pools add the user and password to the properties they are given
			props = new Properties();
			props.putAll((Properties) connProperties);
		}
		return getConnection(driverClass, args, url, user, password, props);
	}

	/**
	 * Loads the driver class and opens a connection to the url. Without "disablePooling" in the
	 * options the connection comes from the pool of this user, password and url, and closing it
	 * returns it to the pool.
	 */
	public static Connection getConnection(String driverClass, Map args, String url, String user,
			String password, Properties props) throws GeneralException {
		if (Util.isNotNullOrEmpty(driverClass)) {
			try {
				Class.forName(driverClass);
			} catch (ClassNotFoundException e) {
				throw new GeneralException(e);
			}
		}
		if (Util.getBoolean(args, "disablePooling")) {
			Properties info = (props != null) ? props : new Properties();
			if (user != null)
				info.put("user", user);
			if (password != null)
				info.put("password", password);
			try {
				return DriverManager.getConnection(url, info);
			} catch (SQLException e) {
				throw new GeneralException(
						new Message("con_jdbc_connection_failure_error", new Object[]{url, e.toString()}).getLocalizedMessage(), e);
			}
		}
		try {
			return new JDBCUtilFactory().getJDBCImpl(url, user, password, args, props);
		} catch (GeneralException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralException(e);
		}
	}

	public static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.debug("Connection is not closed: " + e.getMessage());
			}
		}
	}

	public static void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				log.debug("Statement is not closed: " + e.getMessage());
			}
		}
	}

	public static void closeResult(ResultSet result) {
		if (result != null) {
			try {
				result.close();
			} catch (SQLException e) {
				log.debug("ResultSet is not closed: " + e.getMessage());
			}
		}
	}

	/**
	 * Prepares a value to sit inside a single-quoted string literal of the connector's SQL: each
	 * single quote is doubled, which all the listed databases read as one quote.
	 */
	public static String escapeSpecialCharacter(String value, ConnectorType connectorType) {
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Prepares a name for a script that encloses it in the quote character: each quote character
	 * in it is doubled, and so is each single quote when escapeSingleQuote is set (for a name that
	 * also ends up in a string literal). The name is returned without enclosing quotes.
	 */
	public static String useQuoteForScripts(String value, String quote, String singleQuote, boolean escapeSingleQuote) {
		if (value == null)
			return null;
		String result = value;
		if (Util.isNotNullOrEmpty(quote))
			result = result.replace(quote, quote + quote);
		if (escapeSingleQuote && Util.isNotNullOrEmpty(singleQuote))
			result = result.replace(singleQuote, singleQuote + singleQuote);
		return result;
	}
	/**
	 * The Oracle database's version banners (V$VERSION), as one line for the log of the
	 * application; null when they can't be read (the view needs a grant of its own).
	 */
	public static String getOracleDBVersionDetails(Connection connection, String application, String appType) {
		StringBuilder banners = new StringBuilder();
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = connection.prepareStatement("SELECT BANNER FROM V$VERSION");
			result = statement.executeQuery();
			while (result.next()) {
				if (banners.length() > 0)
					banners.append("; ");
				banners.append(result.getString(1));
			}
		} catch (SQLException e) {
			log.debug("Oracle database version is not readable: " + e.getMessage());
			return null;
		} finally {
			closeResult(result);
			closeStatement(statement);
		}
		if (banners.length() == 0)
			return null;
		return "Application [" + application + "] of type [" + appType + "] connected to Oracle database version: "
				+ banners;
	}

	/**
	 * The time zone of the Oracle database (DATABASE_PROPERTIES' DBTIMEZONE) and of the
	 * connection's session, as one line for the log of the application; null when not readable.
	 */
	public static String getOracleDBTimeZoneDetails(Connection connection, String application, String appType) {
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = connection.prepareStatement(
					"SELECT PROPERTY_VALUE FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME = ?");
			statement.setString(1, "DBTIMEZONE");
			result = statement.executeQuery();
			if (!result.next())
				return null;
			return "Application [" + application + "] of type [" + appType + "]: Oracle database time zone "
					+ result.getString(1) + ", connector time zone " + java.util.TimeZone.getDefault().getID();
		} catch (SQLException e) {
			log.debug("Oracle database time zone is not readable: " + e.getMessage());
			return null;
		} finally {
			closeResult(result);
			closeStatement(statement);
		}
	}

	/**
	 * Sets the Oracle Applications context of the session (FND_GLOBAL.APPS_INITIALIZE), so that
	 * the HR APIs called on the connection act as this Applications user, responsibility and
	 * application.
	 */
	public static void initializeSession(Connection connection, int userId, int responsibilityId, int applicationId)
			throws SQLException {
		CallableStatement statement = connection.prepareCall("{call FND_GLOBAL.APPS_INITIALIZE(?, ?, ?)}");
		try {
			statement.setInt(1, userId);
			statement.setInt(2, responsibilityId);
			statement.setInt(3, applicationId);
			statement.execute();
		} finally {
			closeStatement(statement);
		}
	}
}
