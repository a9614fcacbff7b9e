package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class DB2WindowsServerConnector extends JDBCConnector {

	private static Log _log = LogFactory
			.getLog(DB2WindowsServerConnector.class);

	private StringBuilder _getTablePermsQuery;

	private StringBuilder _getViewPermsQuery;

	private StringBuilder _getTableSpacePermsQuery;

	private StringBuilder _getDbPermsQuery;

	private StringBuilder _getSchemaPermsQuery;

	private StringBuilder _getRoutinePermsQuery;

	private StringBuilder _getPackPermsQuery;

	private StringBuilder _getIndexPermsQuery;

	/**
	 * Reads or revokes direct EXECUTE grants on methods for one grantee. Add and Set do nothing
	 * here.
	 */
	public void methodPerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement methodPermsStatement = null;
		ResultSet methodPermsResultSet = null;
		try {
			_log.debug(_getRoutinePermsQuery.toString());
			methodPermsStatement = connection
					.prepareStatement(_getRoutinePermsQuery.toString());
			methodPermsStatement.setString(1, username);
			// "M" limits the shared routine query to methods; functionPerms and procedurePerms
			// bind "F" and "P" instead.
			methodPermsStatement.setString(2, "M");
			methodPermsResultSet = methodPermsStatement.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(methodPermsResultSet, "METHOD", perms);
			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(methodPermsResultSet,
						"METHOD", username, connection);
			}
		} catch (SQLException e) {
			// A failed Get is logged and swallowed, leaving perms as it was; only a failed Remove
			// reaches the caller.
			_log.debug("Skipping direct permission on METHOD for object "
					+ username);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			// The result set is closed before the statement that produced it.
			closeResult(methodPermsResultSet);
			closeStatement(methodPermsStatement);
			methodPermsStatement = null;
			methodPermsResultSet = null;
		}
	}

	/**
	 * Same pattern as methodPerms for tablespace USE grants; this query has only the grantee
	 * placeholder.
	 */
	public void tableSpacePerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement tableSpacePermsStatement = null;
		ResultSet tableSpacePermsResultSet = null;
		try {
			_log.debug(_getTableSpacePermsQuery.toString());
			tableSpacePermsStatement = connection
					.prepareStatement(_getTableSpacePermsQuery.toString());
			tableSpacePermsStatement.setString(1, username);
			tableSpacePermsResultSet = tableSpacePermsStatement
					.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(tableSpacePermsResultSet, "TABLESPACE",
						perms);
			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(tableSpacePermsResultSet,
						"TABLESPACE", username, connection);
			}
		} catch (SQLException e) {
			_log.debug("Skipping direct permission on tableSpacePerms for object "
					+ username);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(tableSpacePermsResultSet);
			closeStatement(tableSpacePermsStatement);
			tableSpacePermsStatement = null;
			tableSpacePermsResultSet = null;
		}
	}

	/**
	 * Same pattern as methodPerms, limited to functions.
	 */
	public void functionPerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement functionPermsStatement = null;
		ResultSet functionPermsResultSet = null;
		try {
			_log.debug(_getRoutinePermsQuery.toString());
			functionPermsStatement = connection
					.prepareStatement(_getRoutinePermsQuery.toString());
			functionPermsStatement.setString(1, username);
			functionPermsStatement.setString(2, "F");
			functionPermsResultSet = functionPermsStatement.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(functionPermsResultSet, "FUNCTION",
						perms);

			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(functionPermsResultSet,
						"FUNCTION", username, connection);
			}
		} catch (SQLException e) {
			_log.debug("Skipping direct permission on FUNCTION for object "
					+ username);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(functionPermsResultSet);
			closeStatement(functionPermsStatement);
			functionPermsStatement = null;
			functionPermsResultSet = null;
		}
	}

	/**
	 * Same pattern as methodPerms, limited to procedures. It catches Exception rather than
	 * SQLException, so runtime errors on Get are swallowed too.
	 */
	public void procedurePerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement procedurePermsStatement = null;
		ResultSet procedurePermsResultSet = null;
		try {
			_log.debug(_getRoutinePermsQuery.toString());
			procedurePermsStatement = connection
					.prepareStatement(_getRoutinePermsQuery.toString());
			procedurePermsStatement.setString(1, username);
			procedurePermsStatement.setString(2, "P");
			procedurePermsResultSet = procedurePermsStatement.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(procedurePermsResultSet, "PROCEDURE",
						perms);
			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(procedurePermsResultSet,
						"PROCEDURE", username, connection);
			}
		} catch (Exception e) {
			_log.debug("Excepti is " + e);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(procedurePermsResultSet);
			closeStatement(procedurePermsStatement);
			procedurePermsStatement = null;
			procedurePermsResultSet = null;
		}
	}

	/**
	 * Builds the catalog queries the *Perms methods prepare; they read these fields, so this must
	 * run before any of them. Each call replaces the builders, so repeated calls do not append
	 * twice.
	 */
	public void db2PermissionsQuery() {
		_getTablePermsQuery = new StringBuilder();
		_getRoutinePermsQuery = new StringBuilder();
		_getIndexPermsQuery = new StringBuilder();
		_getPackPermsQuery = new StringBuilder();
		_getSchemaPermsQuery = new StringBuilder();
		_getTableSpacePermsQuery = new StringBuilder();
		_getViewPermsQuery = new StringBuilder();
		_getDbPermsQuery = new StringBuilder();

		// Every query's first placeholder is the grantee. TARGET joins schema and name with a dot,
		// so schema HR and table EMP give "HR.EMP".
		_getTablePermsQuery
				.append("SELECT  TABSCHEMA || '.' || TABNAME AS TARGET, CONTROLAUTH AS CONTROL, ALTERAUTH AS ALTER, DELETEAUTH AS DELETE, INDEXAUTH AS INDEX, INSERTAUTH AS INSERT, REFAUTH AS REFERENCES, SELECTAUTH AS SELECT, UPDATEAUTH AS UPDATE FROM SYSCAT.TABAUTH WHERE GRANTEE=?");

		// Shared by methodPerms, functionPerms and procedurePerms; the second placeholder picks
		// the routine type ("M", "F" or "P").
		_getRoutinePermsQuery
				.append(" SELECT SCHEMA || '.' || SPECIFICNAME AS TARGET, EXECUTEAUTH AS EXECUTE FROM SYSCAT.ROUTINEAUTH WHERE GRANTEE=? AND ROUTINETYPE=?");

		_getIndexPermsQuery
				.append(" SELECT INDSCHEMA || '.' || INDNAME AS TARGET, CONTROLAUTH AS CONTROL FROM SYSCAT.INDEXAUTH WHERE GRANTEE=?");

		_getPackPermsQuery
				.append("SELECT PKGSCHEMA || '.' || PKGNAME AS TARGET, CONTROLAUTH AS CONTROL, BINDAUTH AS BIND, EXECUTEAUTH AS EXECUTE FROM SYSCAT.PACKAGEAUTH WHERE GRANTEE=?");

		_getSchemaPermsQuery
				.append(" SELECT SCHEMANAME AS TARGET, ALTERINAUTH AS ALTERIN, CREATEINAUTH AS CREATEIN, DROPINAUTH AS DROPIN FROM SYSCAT.SCHEMAAUTH WHERE GRANTEE=?");

		_getTableSpacePermsQuery
				.append("SELECT TBSPACE AS TARGET, USEAUTH AS USE FROM SYSCAT.TBSPACEAUTH WHERE GRANTEE=?");

		_getDbPermsQuery.append("SELECT * FROM SYSCAT.DBAUTH WHERE GRANTEE=? ");
	}

	/**
	 * Processes each request independently. The overall result stays committed when single
	 * requests fail; their failures are recorded on each request's own result. Only an exception
	 * outside the per-request handling fails the whole plan, and that one is rethrown.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException {

		ProvisioningResult result = new ProvisioningResult();
		Schema schema = null;
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		// A null plan returns a committed result without doing anything.
		if (plan != null) {
			try {
				if (_log.isDebugEnabled()) {
					_log.debug("Provisioning plan: ");
					_log.debug(this.getLoggingPlan(plan).toXml());
				}
                List requests = plan.getAllRequests();

                if (Util.size(requests) > 0) {

                    ProvisioningResult accountresult = null;
                    for (Iterator iterator = requests
                            .iterator(); iterator.hasNext();) {

                        ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest) iterator
                                .next();
                        try {

                            accountresult = new ProvisioningResult();
                            LoggerUtil.setNativeIdentity(req.getNativeIdentity());
                            // The schema is carried between iterations so a group schema, once
                            // loaded, is reused.
                            schema = schemaForRequest(req, schema);

                            String objectType = schema.getObjectType();
                            LoggerUtil.setObjectType(objectType);
                            handleObjectRequest(req);
                            accountresult
                                    .setStatus(ProvisioningResult.STATUS_COMMITTED);

                        } catch (Exception e) {
                            accountresult
                                    .setStatus(ProvisioningResult.STATUS_FAILED);
                            if (_log.isErrorEnabled()) {
                                _log.error(
                                        "\nException occured in handling Object Request. ",
                                        e);
                            }
                            // shouldRetry may change the failed status based on the exception. The
                            // message is added afterwards, and continue skips the account
                            // read-back below.
                            shouldRetry(e, null, accountresult);
                            if (_log.isErrorEnabled()) {
                                _log.error("Set status retry");
                            }
                            accountresult.addError(e.getMessage());
                            req.setResult(accountresult);
                            continue;
                        }

                        // Deleted objects are not read back. Committed account requests get their
                        // current state attached to the result.
                        if ((accountresult.getStatus()
                                .equals(ProvisioningResult.STATUS_COMMITTED))

                                && !(req.getOp()
                                .equals(ProvisioningPlan.ObjectOperation.Delete))

                                ) {

                            String objectType = req.getType();
                            String grpNativeIdetity = req.getNativeIdentity();
                            if (objectType != null
                                    && objectType
                                    .equals(ProvisioningPlan.OBJECT_TYPE_ACCOUNT)) {
                                accountresult.setObject(getObject(objectType,
                                        grpNativeIdetity, null));
                            }
                        }
                        req.setResult(accountresult);

                    }
                    if (_log.isErrorEnabled()) {
                        _log.error("Provisioning Plan");
                        _log.error(this.getLoggingPlan(plan).toXml());
                    }
                }
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error("\nException occured in handling Object Request. ",
							e);

				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				throw new GeneralException(e);
			}
			if (_log.isDebugEnabled())
				_log.debug("Provisioning completed.");
		}

		if (_log.isDebugEnabled()) {
			_log.debug("provision complete : ");
			_log.debug(this.getLoggingPlan(plan).toXml());
		}

		return result;
	}

	/**
	 * Group requests fetch the group schema only when none is passed in. Account requests always
	 * fetch the account schema.
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request, Schema schema)
			throws SchemaNotDefinedException {

		if (request.isGroupRequest()) {
			if (schema == null) {
				schema = getSchema(ProvisioningPlan.OBJECT_TYPE_GROUP);
			}
		} else {

			schema = getSchema(ProvisioningPlan.OBJECT_TYPE_ACCOUNT);
		}
		return schema;
	}

	/**
	 * Opens a fresh connection per request, using the account schema for groups as well. It is
	 * always closed in finally. Any failure is rethrown as ConnectorException.
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
		Connection connection = null;

		ProvisioningPlan.ObjectOperation op = objectReq.getOp();

		try {
			connection = getConnection(
					getSchema(ProvisioningPlan.OBJECT_TYPE_ACCOUNT), null);
			// Prepare all the required query
			db2queries();

			String nativeIdentity = objectReq.getNativeIdentity();
			if (op == null || objectReq == null) {
				throw new ConnectorException("Request is not provided");
			}
			LoggerUtil.setOperation(op.toString());
			// Checked before dispatch, so Modify and Delete on a missing account or role fail
			// before any SQL change is made.
			entityExistenceCheck(objectReq, connection, nativeIdentity);

			switch (op) {
			case Create:
				create(connection, objectReq);
				break;
			case Modify:
				modify(connection, objectReq);
				break;
			case Delete:
				delete(connection, objectReq);
				break;
			// Operations other than Create, Modify and Delete are accepted and do nothing.
			default:
				break;
			}

		} catch (Exception e) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured.", e);
			throw new ConnectorException(e);
		} finally {
			closeConnection(connection);
		}

	}

	/**
	 * Create is skipped because the entity is not expected to exist yet. A null or empty native
	 * identity also skips the check. Otherwise account requests need an existing account and group
	 * requests an existing role, or a localized ConnectorException is thrown.
	 */
	private void entityExistenceCheck(final ProvisioningPlan.AbstractRequest objectReq,
			final Connection connection, final String nativeIdentity)
			throws ConnectorException {

		ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		if (!op.equals(ProvisioningPlan.ObjectOperation.Create) && Util.isNotNullOrEmpty(nativeIdentity)) {
			if ((objectReq.isAccountRequest() && !this.checkForAccountExist(
					connection, nativeIdentity))) {
				Message msg = new Message("con_db2_account_does_not_exist",
						new Object[] { nativeIdentity });
				throw new ConnectorException(msg.getLocalizedMessage());

			}
			if (objectReq.isGroupRequest()
					&& !this.checkIfRoleExists(connection, nativeIdentity)) {
				Message msg = new Message("con_db2_role_does_not_exist",
						new Object[] { nativeIdentity });
				throw new ConnectorException(msg.getLocalizedMessage());

			}

		}

	}

}
