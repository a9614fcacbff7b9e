package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import branobex.tools.Message;

/**
 * This class will provide the integration from Oracle Database Identity System
 * to BranoBex Identity Provisioning System. It will communicate with the
 * Oracle Database system using a JDBC connection.
 *
 */
public class OracleDBConnector extends JDBCConnector {

	/** The Oracle connector logging */
	private static Log log;
	private boolean bLogEnabled;

	private String suppressPermissionError;

	private String ORA_TABLE_NOTEXIST;
	private String ENFORCE_REQUIRED_PERMISSION;

	private boolean checkQuotaSpaceValue(final String quota)
			throws ConnectorException {

		if (bLogEnabled)
			enterFunction("checkQuotaSpaceValue");

		boolean matched = false;

		// Whole-string match of optional digits then optional letters, so "10M" passes, "10.5M"
		// fails, and an empty string also passes.
		final String regex = "[0-9]*[a-z,A-Z]*";

		// UNLIMITED is accepted in any letter case before the pattern is tried; a null quota skips
		// this and fails on matches().
		if ("UNLIMITED".equalsIgnoreCase(quota)) {
			matched = true;
		} else {
			matched = quota.matches(regex);
			if (matched) {
				if (bLogEnabled)
					exitFunction("checkQuotaSpaceValue");
				return matched;
			} else {
				if (bLogEnabled)
					log.debug(new Message(Message.Type.Info,
							"con_create_oracle_wrong_quota_space_provided_error")
							);

				// A bad quota is reported by throwing, so the method only ever returns true.
				throw new ConnectorException(
						new Message(
								Message.Type.Info,
								"con_create_oracle_wrong_quota_space_provided_error"));
			}

		}

		return matched;
	}

	/**
	 * Returns true when the profile is listed in DBA_PROFILES and throws otherwise.
	 */
	private boolean checkForProfileExist(final String profile,
			final Connection connection) throws ConnectorException,
			ObjectNotFoundException {

		if (bLogEnabled)
			enterFunction("checkForProfileExist");

		PreparedStatement stmnt = null;
		StringBuffer stmt = new StringBuffer();
		ResultSet result = null;
		boolean isExists = false;
		stmt.append("SELECT DISTINCT PROFILE FROM DBA_PROFILES WHERE PROFILE = ?");

		try {

			stmnt = getStatement(connection, stmt.toString());
			stmnt.setString(1, profile);
			result = executeStatement(stmnt, false);

			if (result.next()) {
				isExists = true;
			}
		} catch (Exception e) {

			// When the view cannot be read and permissions are not enforced, the profile is taken
			// as existing.
			return checkPermissionFlagAndExcpetion(e);

		} finally {
			// Runs on the early return from the catch too, so the cursor and statement are always
			// released.
			closeResult(result);
			result = null;
			closeStatement(stmnt);
			stmnt = null;
		}

		if (bLogEnabled)
			exitFunction("checkForProfileExist");

		if (!isExists) {
			throw new ConnectorException(
					new Message(Message.Type.Info,
							"con_create_oracle_wrong_profile_provided_error")
							);
		}

		return isExists;
	}

	/**
	 * Same contract as checkForProfileExist, against DBA_TABLESPACES.
	 */
	private boolean checkForTableSpace(final String tableSpace,
			final Connection connection) throws ConnectorException,
			ObjectNotFoundException {

		if (bLogEnabled)
			enterFunction("checkForTableSpace");

		PreparedStatement stmnt = null;
		StringBuffer stmt = new StringBuffer();
		ResultSet result = null;
		boolean isExists = false;
		stmt.append("SELECT TABLESPACE_NAME FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?");

		try {

			stmnt = getStatement(connection, stmt.toString());
			stmnt.setString(1, tableSpace);
			result = executeStatement(stmnt, false);

			if (result.next()) {
				isExists = true;
			}

		} catch (Exception e) {

			return checkPermissionFlagAndExcpetion(e);

		} finally {
			closeResult(result);
			result = null;
			closeStatement(stmnt);
			stmnt = null;
		}

		if (bLogEnabled)
			exitFunction("checkForTableSpace");

		if (!isExists) {
			throw new ConnectorException(
					new Message(Message.Type.Info,
							"con_create_oracle_wrong_table_space_provided_error")
							);
		}

		return isExists;
	}

	// A missing-table error is tolerated (and remembered) only when required
	// permissions are not enforced; any other failure is rethrown.
	private boolean checkPermissionFlagAndExcpetion(Exception e)
			throws ConnectorException {

		boolean permissionFlag = getBooleanAttribute(ENFORCE_REQUIRED_PERMISSION);
		if (e.getMessage().toString().contains(ORA_TABLE_NOTEXIST)
				&& !permissionFlag) {

			log.error(new Message(Message.Type.Info,
					"con_create_oracle_tablespace_profiles_permission_error".toString())
					);
			// Records the message key so the suppressed lookup failure can still be noticed later.
			suppressPermissionError = "con_create_oracle_tablespace_profiles_permission_error"
					.toString();

			return true;
		} else {
			throw new ConnectorException(e);

		}
	}


}
