package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.tools.Message;

/**
 * Connector that manages accounts, roles and privileges in DB2 on Windows servers.
 */
public class DB2WindowsServerConnector extends JDBCConnector {
	private static Log _log;

	enum DBObjectTypes {
		DATABASE,
		FUNCTION,
		INDEX,
		METHOD,
		PACKAGE,
		PROCEDURE,
		SCHEMA,
		TABLE,
		TABLESPACE,
		VIEW,
		ROLE,
		SEQUENCE,
		PRIVILEGE
	}

	/**
	 * Checks whether the user or role already holds the given privilege on the target, so a revoke
	 * is only issued for rights that exist.
	 */
	private boolean validateRightsBeforeRevoke(Connection connection, String rightsSourceType, String rights, String target, String user) throws ConnectorException {
		boolean rightsValidation = false;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		// Blank rights are bound as null, so a privilege cannot match against surrounding
		// whitespace.
		rights = Util.isNotNullOrEmpty(rights) ? rights.trim() : null;

		try {
			// Target is given as "<type> <schema>.<name>"
			StringTokenizer targetsStrToken = new StringTokenizer(target, " .");
			String targetType = targetsStrToken.hasMoreElements() ? targetsStrToken.nextToken() : null;
			String targetSchema = targetsStrToken.hasMoreElements() ? targetsStrToken.nextToken() : null;
			String targetObject = targetsStrToken.hasMoreElements() ? targetsStrToken.nextToken() : null;
			if (_log.isDebugEnabled()) {
				_log.debug("Query to select user/role privileges on perticular objectname is: " + "SELECT OBJECTNAME, OBJECTSCHEMA FROM SYSIBMADM.PRIVILEGES WHERE AUTHIDTYPE = ? "

						+ "AND AUTHID = ? AND OBJECTTYPE = ? AND PRIVILEGE = ? AND OBJECTNAME = ? AND OBJECTSCHEMA = ? ");
			}
			if (targetType != null && targetType.equalsIgnoreCase("PACKAGE")) {
				// Package privileges may also be listed with object type 'DB2 PACKAGE'
				preparedStatement = getStatement(
						connection,
						"Select objectname, objectschema from SYSIBMADM.PRIVILEGES where authidtype = ? and authid = ? and objecttype IN ( ? , 'DB2 PACKAGE') and privilege = ? and objectname = ? and objectschema = ?");
			} else {
				preparedStatement = getStatement(
						connection,
						"SELECT OBJECTNAME, OBJECTSCHEMA FROM SYSIBMADM.PRIVILEGES WHERE AUTHIDTYPE = ? AND AUTHID = ? AND OBJECTTYPE = ? AND PRIVILEGE = ? AND OBJECTNAME = ? AND OBJECTSCHEMA = ? ");
			}
			preparedStatement.setString(1, rightsSourceType);
			preparedStatement.setString(2, user);
			preparedStatement.setString(3, targetType);
			preparedStatement.setString(4, rights);

			// A missing name or schema is bound as an empty string, so every placeholder has a
			// value before the query runs.
			if (targetObject != null) {
				preparedStatement.setString(5, targetObject);
			} else {
				preparedStatement.setString(5, "");
			}

			if (targetSchema != null) {
				preparedStatement.setString(6, targetSchema);
			} else {
				preparedStatement.setString(6, "");
			}

			resultSet = preparedStatement.executeQuery();

			if (resultSet != null) {
				// A single matching row is enough to confirm the right exists, so the loop stops
				// at the first row.
				while (resultSet.next()) {
					rightsValidation = true;
					break;
				}
			}
		} catch (Exception ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to validate user rights- ", ex);
			}
			// Every failure, including a malformed target, surfaces as the same localized
			// provisioning error with the cause attached.
			throw new ConnectorException(new Message("con_db2_permission_provision_error", new Object[0]).getLocalizedMessage(), ex);
		} finally {
			closeResult(resultSet);
			closeStatement(preparedStatement);
		}

		return rightsValidation;
	}

	/**
	 * 
	 * This method deletes an account (revokes its privileges) or drops a role for the native identity of the request.
	 * 
	 * @param connection
	 *            Database connection
	 * @param provisioningPlanRequest
	 *            Request that specifies the native identity and whether an account or a role is deleted
	 * @throws ConnectorException
	 *             Any error during deletion process, or when deletion is not allowed by the configuration
	 */
	public void delete(Connection connection, branobex.object.ProvisioningPlan.AbstractRequest provisioningPlanRequest) throws ConnectorException {
		/* Get AttributesRequest from ProvisioningPlan object. */
		List<ProvisioningPlan.AttributeRequest> attrRequests = provisioningPlanRequest.getAttributeRequests();

		String nativeIdentity = provisioningPlanRequest.getNativeIdentity();
		// A null native identity fails here, before the try block, so that error is not wrapped in
		// a ConnectorException.
		nativeIdentity = nativeIdentity.trim().toUpperCase();

		try {
			// && binds tighter than ||, so each branch matches either the explicit type string or
			// the request's own group/account flag. The group test runs first, and a request that
			// matches neither branch is silently ignored.
			if (provisioningPlanRequest.getType() != null && provisioningPlanRequest.getType().equals("group") || provisioningPlanRequest.isGroupRequest()) {
				/* If connector tries to delete a role. */
				String deleteRole = getStringAttribute("DeleteRoleBYdefault");

				/*
				 * If flag of delete Role is not set to Y then the connector will throw an exception.
				 */

				if (deleteRole != null && deleteRole.equalsIgnoreCase("Y")) {
					// Dropping a role requires the DeleteRoleBYdefault setting to be "Y", compared
					// case-insensitively. A missing setting refuses the delete.
					deleteRole(connection, attrRequests, nativeIdentity);
				} else {
					throw new ConnectorException(new Message("con_db2_delete_role_error").getLocalizedMessage());
				}

			} else if (provisioningPlanRequest.getType() != null && provisioningPlanRequest.getType().equals("account") || provisioningPlanRequest.isAccountRequest()) {
				/* If connector tries to delete an account. */

				String deleteUse = getStringAttribute("DeleteDatabaseUserBYdefault");

				if (deleteUse != null && deleteUse.equalsIgnoreCase("Y")) {
					deleteAccount(connection, attrRequests, nativeIdentity, provisioningPlanRequest);
				} else {

					throw new ConnectorException(new Message("con_db2_delete_database_user_error").getLocalizedMessage());
				}

			}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		}
	}

	/**
	 * This method is used for dropping a role.
	 * 
	 * @param connection
	 *            Database connection
	 * @param attrRequests
	 *            Attribute requests of the provisioning request
	 * @param nativeIdentity
	 *            Name of the role to drop
	 * @throws ConnectorException
	 *             Any error generated while dropping the role.
	 */
	public void deleteRole(Connection connection, List<ProvisioningPlan.AttributeRequest> attrRequests, String nativeIdentity) throws ConnectorException {
		/* Initialization */
		PreparedStatement dropRoleStatement = null;
		String rolename = null;

		try {

			/* Setting up Role name */
			nativeIdentity = nativeIdentity.trim();
			rolename = nativeIdentity;
			// The role name arrives already trimmed and uppercased by delete, and it is wrapped in
			// double quotes before being concatenated into the DDL.
			String dropQuery = "DROP ROLE " + wrapInputInDoubleQuotes(rolename, true);

			if (_log.isDebugEnabled()) {
				_log.debug(dropQuery);
			}

			dropRoleStatement = connection.prepareCall(dropQuery);

			executeStatement(dropRoleStatement, false);

		} catch (Exception ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Not able to create role." + rolename, ex);
			}

			throw new ConnectorException(ex);

		} finally {
			closeStatement(dropRoleStatement);
		}
	}

	/**
	 * This method is used to delete an account(User) by revoking all of its privileges.
	 * 
	 * @param connection
	 *            Database connection
	 * @param attrRequests
	 *            Attribute requests of the provisioning request
	 * @param nativeIdentity
	 *            Name of the user
	 * @param provisioningPlanRequest
	 *            The delete request
	 * @throws ConnectorException
	 *             Any error generated during account deletion process.
	 */
	public void deleteAccount(Connection connection, List<ProvisioningPlan.AttributeRequest> attrRequests, String nativeIdentity, ProvisioningPlan.AbstractRequest provisioningPlanRequest)
			throws ConnectorException {
		// One list is shared by all revoke steps below, and each step receives the same "Remove"
		// operation.
		List<Permission> permissionToRevoke = new ArrayList<Permission>();

		try {

			String opToBePerformed = "Remove";

			/* permissions query */

			db2PermissionsQuery();

			/* Revoke Table Privileges */
			tablePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Schema Privileges */
			schemaPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Index Privileges */
			indexPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Tablespace Privileges */
			tableSpacePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Function Privileges */
			functionPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Procedure Privileges */
			procedurePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Method Privileges */
			methodPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Package Privileges */
			packagePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke database privileges */
			dbPerms(connection, nativeIdentity);

		} catch (Exception ex) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", ex);
			}

			throw new ConnectorException(ex);
		}
	}

}
