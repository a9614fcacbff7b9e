package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.Message;

public class SAPHANAConnector extends JDBCConnector {

	private static final ConnectorLogger log;

	enum ObjectType {
		UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE
	}

	private long _lastEntityName;
	private JDBCObjectIterator iterator;
	private int _pageSize;

	private static final List<String> REQ_ATTR_LIST_FOR_JAR;
	private Map<String, Object> _ruleState;
	private String _applicationName;
	private String jarClass;
	private ObjectType _currObjType;
	private List<String> _columnList;

	private void setPasswordInitialMode(String userName, Connection connection, String password) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ").append(userName).append(" PASSWORD \"").append(password).append("\"");
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
			log.info(() -> "Password changed Successfully for user " + userName);
		} catch (Exception e) {
			log.error(() -> "Exception while setting password of user " + userName
					+ " in temporary mode for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	private void setPasswordInPermanentMode(String userName, Connection connection, String password) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ").append(userName).append(" PASSWORD \"").append(password).append("\"")
				.append(" NO FORCE_FIRST_PASSWORD_CHANGE");
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
			log.info(() -> "Password changed Successfully for user " + userName);
		} catch (Exception e) {
			log.error(() -> "Exception while setting password of user " + userName
					+ " in permanent mode for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	private List<String> getColumnNamesAndLabels(ResultSet result) throws SQLException {
		List<String> columnNames = new ArrayList<>();
		ResultSetMetaData metaData = result.getMetaData();
		if (metaData != null) {
			int cols = metaData.getColumnCount();

			for (int i = 1; i <= cols; i++) {
				String colName = metaData.getColumnLabel(i);
				columnNames.add(colName);
			}
		}
		return columnNames;
	}

	@SensitiveTraceReturn
	private String escapeQuotes(String password, Connection connection, String queryToEscapeQuotes)
			throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(queryToEscapeQuotes);
			statement.setString(1, password);
			resultSet = executeStatement(statement, true);
			if (resultSet.next()) {
				return resultSet.getString("ESCAPED_INPUT_SEQUENCE");
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			closeResult(resultSet);
			closeStatement(statement);
		}
		return null;
	}

	private boolean isPrivilegeValid(String privilegeName, Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection
					.prepareStatement("select NAME from PRIVILEGES where NAME = ? AND TYPE = 'SYSTEMPRIVILEGE';");
			statement.setString(1, privilegeName);
			resultSet = executeStatement(statement, true);
			if (!resultSet.next())
				throw new InvalidRequestException(
						new Message("con_system_privilege_does_not_exist_exception", new Object[] { privilegeName })
								.toString());
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			closeResult(resultSet);
			closeStatement(statement);
		}
		return true;
	}

	@Override
	public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		Map<String, Object> connectionMap = new HashMap<String, Object>();
		Connection connection = null;
		int pageSize = 0;
		this._lastEntityName = -1;
		this._columnList = null;
		try {
			this._ruleState = new HashMap<>();
			Schema schema = getSchema(objectType);
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			if (objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				this._currObjType = ObjectType.ACCOUNT;
				getPasswordPolicyDetails(connection, "select property, value from m_password_policy");
			} else if (objectType.equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) {
				this._currObjType = ObjectType.CATALOG_ROLE;
			} else if (objectType.equalsIgnoreCase(ObjectType.REPOSITORY_ROLE.toString())
					|| objectType.equalsIgnoreCase("group")) {
				this._currObjType = ObjectType.REPOSITORY_ROLE;
			}
			if (this._currObjType == ObjectType.ACCOUNT) {
				logSAPHANADatbaseVersioin(connection);
				logSAPHanaJarDetails();
			}
			pageSize = getIntAttribute("chunkToFetch");
			if (pageSize > 0) {
				_pageSize = pageSize;
			}
			log.debug(() -> new StringBuilder().append(objectType.toUpperCase().toString())
					.append(" aggregation request with page size ").append(_pageSize)
					.append(" received for application ").append(_applicationName).toString());
			initializePreparedStatements(connection, schema, filter, options);
			ResultSet results = getResultSet(connection, schema, filter, options);
			this._columnList = getColumnNamesAndLabels(results);
			this.iterator = new SAPHANAIterator(schema, results, connection, options, filter, objectType);
		} catch (ConnectorException e) {
			log.error(() -> {
				StringBuilder sb = new StringBuilder();
				sb.append("Exception on iterateObjects for application : ");
				sb.append(_applicationName);
				sb.append(" exception is ");
				sb.append(e.getMessage());
				return sb.toString();
			}, e);
			throw e;
		} catch (Exception e) {
			log.error(() -> {
				StringBuilder sb = new StringBuilder();
				sb.append("Exception on iterateObjects for application : ");
				sb.append(_applicationName);
				sb.append(" exception is ");
				sb.append(e.getMessage());
				return sb.toString();
			}, e);
			throw new ConnectorException(e.getMessage(), e);
		}
		return this.iterator;
	}

	private void logSAPHANADatbaseVersioin(Connection connection) {

		String query = "SELECT * FROM SYS.M_DATABASE";
		try (PreparedStatement statement = connection.prepareStatement(query);
				ResultSet result = statement.executeQuery()) {

			if (result.next()) {
				final String version = result.getString("VERSION");
				log.info(() -> new StringBuilder("SAP HANA DB VERSION : ").append(version).toString());
			}

		} catch (Exception e) {
			log.error(() -> "Exception while logging SAP HANA DB Version", e);
		}
	}

	private void logSAPHanaJarDetails() {

		try {
			final Map attMap = Util.getJarDetails(jarClass, REQ_ATTR_LIST_FOR_JAR);
			log.info(() -> new StringBuilder("ngdbc jar details : \n").append(attMap).toString());
		} catch (Exception e) {
			log.error(() -> "Exception while logging ngdbc jar details", e);
		}
	}
}
