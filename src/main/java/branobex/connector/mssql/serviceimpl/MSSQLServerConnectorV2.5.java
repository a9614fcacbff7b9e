package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.object.Attributes;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Reads SQL Server logins as accounts, with their database users, server and database roles, and,
 * if the schema asks for them, direct permissions.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV2.class);

	private final SqlServerAttributeBuilder attributeBuilder = new SqlServerAttributeBuilder();

	private PreparedStatement getsetServerRolesStmt = null;

	/**
	 * Lists the server roles that one member principal holds, sorted by role name; the only
	 * parameter is that member's principal_id.
	 */
	private static final String GET_SERVER_ROLE_QUERY_FOR_PRINCIPALID_PARAM =
		"SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp1Roles.type_desc, "
	      + "dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON"
	      + " rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON "
	      + "rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";

	/**
	 * The collate database_default clauses give each UNION branch the same collation, even when
	 * the databases have different default collations.
	 */
	private static final String DATABASE_ROLE_QUERY_PREFIX =
		"  rmRoles.role_principal_id,dp1Roles.name collate database_default as role_name, rmRoles.member_principal_id, dp2Roles.name collate database_default as member_principal_name "
	      + "FROM ( ";

	private static final String DATABASE_ROLE_QUERY_SUFFIX = ".sys.database_role_members rmRoles LEFT JOIN ";

    private static final String DATABASE_ROLE_QUERY_SUFFIX1 = ".sys.database_principals dp1Roles ON "
            + "rmRoles.role_principal_id = dp1Roles.principal_id ) LEFT JOIN ";

    private static final String DATABASE_ROLE_QUERY_SUFFIX2 = ".sys.database_principals dp2Roles ON "
            + "rmRoles.member_principal_id = dp2Roles.principal_id WHERE  member_principal_id =";

	/**
	 * Application roles are left out of the database role list.
	 */
	private static final String DATABASE_ROLE_QUERY_SUFFIX3 = " AND dp1Roles.type_desc <> 'APPLICATION_ROLE' ";

    private void getDatabaseRoles(Connection connection, StringBuilder sqlForDatabaseRole,
            List<Map<String, Object>> listOfDBUserMap, ArrayList<String> dbUserList, ArrayList<String> roleList) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug(" Query to get db roles:- " + sqlForDatabaseRole);
        }
        // Tracks the databases already seen, so each database adds its user name only once.
        List<String> databaseNameList=new ArrayList<>();
        try (PreparedStatement statement = getStatement(connection, sqlForDatabaseRole.toString())) {
            setBindParamatersForDBUserRoleUNIONQuery(statement, listOfDBUserMap);
            try (ResultSet result = executeStatement(statement, true)) {
                while (result.next()) {
                    String rolename = result.getString("role_name");
                    String dbName = result.getString("database_name");
                    // A row with an empty role name still records its database user below. Roles
                    // are stored as "role@database", e.g. db_owner in Sales gives
                    // "db_owner@Sales".
                    if (Util.isNotNullOrEmpty(rolename)) {
                        StringBuilder role = new StringBuilder(rolename);
                        role.append("@");
                        role.append(dbName);
                        roleList.add(role.toString());
                    }
                    // Only the first row for a database adds db_fullName. Two Sales rows for user
                    // SalesUser give two roles but one "SalesUser" entry.
                    if(!databaseNameList.contains(dbName)) {
                        databaseNameList.add(dbName);
                        String dbuserName=result.getString("db_fullName");
                        dbUserList.add(dbuserName);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }
    }

    private void addPermission(Connection connection, ResultSet rsUserPerm, ArrayList<String> permissionList,boolean isDBPermission)
                            throws SQLException, ConnectorException {
        String objectname = rsUserPerm.getString("object_name");
        String objectdesc = rsUserPerm.getString("object_desc");
        String permissionname = rsUserPerm.getString("permission_name");
        String permissionstatedesc = rsUserPerm.getString("permission_state_desc");
        String classdesc = rsUserPerm.getString("class_desc");
        String grantor = rsUserPerm.getString("grantor");
        String securable=rsUserPerm.getString("securable");
        if (classdesc != null) {
            // Principal grants are shown as securable plus name, e.g. "USER.[bob]"; assemblies and
            // keys as class plus name, e.g. "ASSEMBLY.[Asm1]".
            if (classdesc.equals("SERVER_PRINCIPAL")|| classdesc.equals("DATABASE_PRINCIPAL")) {
                objectname = securable+".["+objectname+"]";
            } else if (classdesc.equals("OBJECT_OR_COLUMN")) {
                objectname =  new StringBuilder("[").append(rsUserPerm.getString("fun_object_schema")).append("].[").append(rsUserPerm.getString("fun_object_name")).append("]").toString();
            } else if (classdesc.equals("ASSEMBLY")) {
                objectname = new StringBuilder(classdesc).append(".[").append(rsUserPerm.getString("assembly_name")).append("]").toString();
            }else if (classdesc.equals("SYMMETRIC KEY")) {
                objectname = new StringBuilder(classdesc).append(".[").append(rsUserPerm.getString("symmetric_key")).append("]").toString();
            }else if (classdesc.equals("ASYMMETRIC KEY")) {
                objectname = new StringBuilder(classdesc).append(".[").append(rsUserPerm.getString("asymmetric_key")).append("]").toString();
            }else {
               if(objectname!=null) {
                objectname = rsUserPerm.getString("object_name");
               }
                objectname = new StringBuilder(classdesc).append(".[").append(objectname).append("]").toString();
            }
        }
        // Database and server grants drop any object name, so every such grant shows just
        // "DATABASE" or "SERVER".
        if ("DATABASE".equals(classdesc) || "SERVER".equals(classdesc)) {
            objectname = classdesc; // set Permission to Database/Server
        }
        // With no class and no object name the row adds nothing. Output looks like "USER.[bob]:
        // GRANT CONTROL: GRANTOR: dbo", and the object type is added in parentheses when present.
        if (objectname != null) {
            if (objectdesc == null) {
                permissionList.add(objectname + ": " + permissionstatedesc + " " + permissionname +": "+"GRANTOR: "+grantor);
            } else {
                permissionList.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname +": " +"GRANTOR: "+grantor);
            }
        }
        }

    /**
     * Appends one SELECT branch with three placeholders, bound in this order: database_name,
     * db_fullName, member_principal_id. No UNION keyword is added here, so the caller joins the
     * branches.
     */
    private void prepareDatabaseRoleQueryWithUnion(String databaseName, StringBuilder sqlForDatabaseRole) {
        sqlForDatabaseRole.append(" SELECT ");
        sqlForDatabaseRole.append(" ? AS database_name, ");
        sqlForDatabaseRole.append(" ?  AS db_fullName,");
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_PREFIX);
        // Identifiers cannot be bound as parameters, so the database name is quoted into the SQL
        // text.
        sqlForDatabaseRole.append(Util.quoteNameSQLObject(databaseName));
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX);
        sqlForDatabaseRole.append(Util.quoteNameSQLObject(databaseName));
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX1);
        sqlForDatabaseRole.append(Util.quoteNameSQLObject(databaseName));
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX2);
        sqlForDatabaseRole.append(" ? ");
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX3);
    }
    /**
     * Appends one permission SELECT with three placeholders, bound in this order: dbUserName, the
     * database argument of OBJECT_NAME, and the grantee principal_id. dbName is inserted without
     * quoting.
     */
    private void preparedDatabasePermsQueryWithUnion(String dbName, StringBuilder sqlDatabasePermission) {
        sqlDatabasePermission.append("SELECT ");
        sqlDatabasePermission.append(" ? AS dbUserName, ");
        // The class names are remapped to the spaced forms that addPermission tests for.
        sqlDatabasePermission.append("dp.name collate database_default AS principal_name, dp.principal_id,  dp.type_desc collate database_default AS principal_type_desc,  grantor.name collate database_default AS grantor,").append("class_desc =  case p.class_desc "
        + " when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,").append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , ").append(
        " OBJECT_NAME(p.major_id, ?) as fun_object_name ,").append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,").append("( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,").append(
        "( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,").append(
        "( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,").append(
        "( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY'"
        + " when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,").append("p.permission_name, ao.type_desc AS object_desc,"
        + " p.state_desc AS permission_state_desc,   dp.sid FROM ");
        sqlDatabasePermission.append(dbName);
        sqlDatabasePermission.append(".sys.database_permissions p INNER JOIN ");
        sqlDatabasePermission.append(dbName);
        sqlDatabasePermission.append(".sys.database_principals dp "
        + " ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
        sqlDatabasePermission.append(dbName);
        sqlDatabasePermission.append(".sys.database_principals grantor ON "
        + "p.grantor_principal_id = grantor.principal_id INNER JOIN ");
        sqlDatabasePermission.append(dbName);
        // This INNER JOIN drops rows whose grantor is an application role or has no principal row,
        // which cancels the LEFT JOIN on grantor.
        sqlDatabasePermission.append(".sys.database_principals excludeAppRoles ON "
                + "excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
        sqlDatabasePermission.append(dbName);
        sqlDatabasePermission.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id =");
        sqlDatabasePermission.append(" ? ");
    }

    private ResourceObject populateAndReturnAccountRO(Schema schema, ResultSet resultSet, Connection connection)
            throws ConnectorException {
        String identityAttribute = getId(schema, resultSet);
        ResourceObject object = new ResourceObject(identityAttribute, identityAttribute, "account");
        Attributes attrs = attributeBuilder.buildAttributes(schema, resultSet);
        object.setAttributes(attrs);
        try {
            String loginName = resultSet.getString("name");

            ArrayList<String> dbusersList = new ArrayList<String>();
            ArrayList<String> roleList = new ArrayList<String>();
            List<Permission> permissionList = new ArrayList<Permission>();

            // native_identity is built from the builder's "name" before that attribute is replaced
            // by the raw column value.
            object.put("native_identity", getNativeIdentityForAccount((String) object.get("name"), resultSet.getString("server_name")));
            LoggerUtil.setNativeIdentity(object.get("native_identity").toString());
            object.put("name", resultSet.getString("name"));
            String accountStatus = resultSet.getString("is_disabled");
            String loginID=resultSet.getString("Login_ID");
            // database_name is stored only while roles are read and is removed before the object
            // is returned.
            object.put("database_name", resultSet.getString("database_name"));
            getDBUsersForLoginUser(loginID, loginName, connection, schema, dbusersList, roleList, permissionList);
            // The account is disabled only when is_disabled is exactly "1".
            if (Util.isNotNullOrEmpty(accountStatus) && accountStatus.equals("1"))
                object.put("IIQDisabled", Boolean.TRUE);
            else
                object.put("IIQDisabled", Boolean.FALSE);
            object.setAttribute("DBUser", dbusersList);
            if (_log.isDebugEnabled()) {
                _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
            }
            // roleList already holds the database roles from getDBUsersForLoginUser; the roles
            // from getRoles are added after them.
            roleList.addAll(getRoles(connection, object));
            object.put("roles", roleList);
            if(schema.includePermissions()) {
            	getPerms(connection, object);
            	permissionList.addAll(getDirectPermissions(object));
				object.put("directPermissions", permissionList);
            }
        	object.remove("database_name");
        } catch (SQLException sqlExp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + sqlExp);
            }
            throw new ConnectorException("SQLException occurred in  populateAndReturnAccountRO method " + sqlExp.getMessage());
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + e);
            }
            throw new ConnectorException("Exception occurred in  populateAndReturnAccountRO method " + e.getMessage());
        }
        return object;
    }

    private List<String> getServerRoles(Connection connection, ResourceObject object) throws ConnectorException,
            SQLException {
        String typeDesc = null;
        ArrayList<String> roleList = new ArrayList<String>();
        String principalId = object.getStringAttribute("principal_id");
        String databaseName = object.getStringAttribute("database_name");
        // The statement is prepared once, on the first connection passed in, and then reused by
        // every later call on this instance.
        if (getsetServerRolesStmt == null) {
            getsetServerRolesStmt = getStatement(connection, GET_SERVER_ROLE_QUERY_FOR_PRINCIPALID_PARAM);
        }
        // This bind is outside the try, so a SQLException here reaches the caller unwrapped.
        getsetServerRolesStmt.setString(1, principalId);
        try (ResultSet srRoles = executeStatement(getsetServerRolesStmt, true)) {
            while (srRoles.next()) {
                String rolename = srRoles.getString("role_name");
                typeDesc = srRoles.getString("type_desc");
                if (Util.isNotNullOrEmpty(rolename))
                    roleList.add(getNativeIdentityForGroup(rolename, databaseName, typeDesc));
            }
            // "roles" is set only when a role was found, but the list is returned either way.
            if (!roleList.isEmpty()) {
                object.put("roles", roleList);
            }
        } catch (SQLException ex) {
            throw new ConnectorException(ex);
        }
        return roleList;
    }



}
