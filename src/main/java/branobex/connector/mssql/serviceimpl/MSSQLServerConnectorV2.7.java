package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Connector for SQL Server that reads principals' roles and permissions at server level or per
 * database.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV2.class);
    private Boolean _appendHostName;

	@SuppressWarnings("unchecked")
	private String getId(Schema schema, ResultSet result) throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);
		// A row without a value for the schema's identity attribute cannot be mapped to an object,
		// so it fails the read.
		if ( id == null )
			throw new ConnectorException("Identity attribute [" + idAttrName + "]" + " was not found.");
		return id;
	}
	
	private List<Permission> getDirectPermissions(ResourceObject ro) {
		List<String> systemMap = Util.otol(ro.getAttribute("directPermissions"));
		List<Permission> permsList = new ArrayList<Permission>();

		setDirectPermission(systemMap, ro.getIdentity(), permsList);

		// The string list is replaced by Permission objects only when at least one was parsed.
		// Otherwise the attribute is left as it was.
		if (!permsList.isEmpty()) {
			ro.remove("directPermissions");
			ro.put("directPermissions", permsList);
		}

		return permsList;
	}
	
	// Each entry has the form "<target>: <rights>: <annotation>"
	private void setDirectPermission(List<String> systemMap, String identity,
			List<Permission> permsList) {
		if (systemMap != null) {
			for (String m : systemMap) {
				// Each entry must contain ": " twice. The first ":" ends the target and "+ 2"
				// skips the colon and its space. "DATABASE: GRANT CONNECT: GRANTOR: dbo" gives
				// target "DATABASE", rights "GRANT CONNECT" and annotation "GRANTOR: dbo". An
				// entry without ":" makes indexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				String target = m.substring(0, m.indexOf(":"));
				String right = m.substring(m.indexOf(":") + 2);
				// Only the first colon of the remainder splits rights from annotation, so the
				// annotation keeps its own "GRANTOR: " colon.
				String anote = right.substring(right.indexOf(":") + 2);
				right = right.substring(0, right.indexOf(":"));

				Permission perm = new Permission();
				perm.setRights(right);
				// The target is prefixed with the owner's identity, e.g. "sa:DATABASE".
				StringBuilder permission = new StringBuilder(identity);
				permission.append(":");
				permission.append(target);
				perm.setTarget(permission.toString());
				perm.setAnnotation(anote);

				permsList.add(perm);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void getPerms(Connection connection, ResourceObject ro)
			throws ConnectorException {
		  String queryDBUserPerm = null;
		  PreparedStatement stmtUserPerm = null;
		  ResultSet rsUserPerm = null;
		  try {
			  ArrayList<String> permissionList = new ArrayList<String>();
			  // A record whose database_name equals its server_name stands for the server itself,
			  // so server-level catalogs are queried. Otherwise the database catalogs are queried.
			  if (((String) ro.getStringAttribute("database_name")).equals(ro
			    .getStringAttribute("server_name")))
			  {
				  stmtUserPerm = getStatement(connection,
				    " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ");
				  String pid = ro.getStringAttribute("principal_id");
				  stmtUserPerm.setString(1, pid);
				  // Fixed-role permissions go into the list before the rows of the query below, so
				  // they come first in directPermissions.
				  getServerFixedRolePerms(connection, ro, permissionList);
		  }
			  else {
				  StringBuilder sqlBuilder = new StringBuilder();
				  String dbname = ro.getStringAttribute("database_name");
				  // OBJECT_SCHEMA_NAME below has no database argument, so it resolves against the
				  // connection's current database.
				  useDatabase(dbname, connection);
				  sqlBuilder.append("SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  grantor.name AS grantor,");
				  // The query rewrites 'ASYMMETRIC_KEY' and 'SYMMETRIC_KEYS' to the spaced forms,
				  // and the Java branches below compare against those spaced forms.
				  sqlBuilder.append("class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");
				  sqlBuilder.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");
				  sqlBuilder.append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
				  sqlBuilder.append("( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,");
				  sqlBuilder.append("( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
				  sqlBuilder.append("( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");
				  sqlBuilder.append("( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
				  sqlBuilder.append("p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc,   dp.sid FROM ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname)); 
				  sqlBuilder.append(".sys.database_permissions p INNER JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.database_principals dp  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id INNER JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.database_principals excludeAppRoles ON excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id = ?");
				  sqlBuilder.append(" ORDER BY object_name  ");
				  queryDBUserPerm = sqlBuilder.toString();
				  stmtUserPerm = getStatement(connection, queryDBUserPerm);
				  String dbid = ro.getStringAttribute("database_id");
				  // Placeholders are bound in query order. The first one is the database id for
				  // OBJECT_NAME and the second is the principal id.
				  stmtUserPerm.setString(1, dbid);
				  stmtUserPerm.setString(2, ro.getStringAttribute("principal_id"));
				  getDbFixedRolePerms(connection, ro, permissionList);
			  }
			  rsUserPerm = executeStatement(stmtUserPerm, true);
			  while (rsUserPerm.next()) {
				  String objectname = rsUserPerm.getString("object_name");
				  String objectdesc = rsUserPerm.getString("object_desc");
				  String permissionname = rsUserPerm.getString("permission_name");
				  String permissionstatedesc = rsUserPerm
				    .getString("permission_state_desc");
				  String classdesc = rsUserPerm.getString("class_desc");
				  String grantor = rsUserPerm.getString("grantor");
				  String securable = rsUserPerm.getString("securable");
				  if (!Util.isNullOrEmpty(classdesc))
				  {
					  if ((classdesc.equals("SERVER_PRINCIPAL"))
							  || (classdesc.equals("DATABASE_PRINCIPAL")))
					  {
						  // Principal grants become e.g. "USER.[bob]" or "SERVER ROLE.[sysadmin]".
						  objectname = securable + ".[" + objectname + "]";
					  }
					  else if (classdesc.equals("OBJECT_OR_COLUMN"))
					  {
						  objectname = "[" + rsUserPerm.getString("fun_object_schema") + "].[" + rsUserPerm.getString("fun_object_name") + "]";
					  }
					  else if (classdesc.equals("ASSEMBLY"))
					  {
						  objectname = classdesc + ".[" + rsUserPerm.getString("assembly_name") + "]";
					  }
					  else if (classdesc.equals("SYMMETRIC KEY"))
					  {
						  objectname = classdesc + ".[" + rsUserPerm.getString("symmetric_key") + "]";
					  }
					  else if (classdesc.equals("ASYMMETRIC KEY"))
					  {
						  objectname = classdesc + ".[" + rsUserPerm.getString("asymmetric_key") + "]";
					  }
					  else
					  {
						  if (Util.isNullOrEmpty(objectname))
						  {
							  objectname = rsUserPerm.getString("ser_object_name");
						  }
						  objectname = classdesc + ".[" + objectname + "]";
					  }
				  }
				  // DATABASE and SERVER grants drop the bracketed name and are reported as the
				  // bare class.
				  if ((("DATABASE".equals(classdesc)) || ("SERVER"
						  .equals(classdesc))))
				  {
					  objectname = classdesc;
				  }
				  // This is reached only when class_desc is null or empty and object_name is null.
				  // Every other path has already built a non-null name.
				  if (objectname == null) {
					  continue;
				  }
				  if (objectdesc == null)
				  {
					  // The format must stay "<target>: <state> <permission>: GRANTOR: <grantor>",
					  // because setDirectPermission splits on these colons. Example: "DATABASE:
					  // GRANT CONNECT: GRANTOR: dbo".
					  permissionList.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
					  continue;
				  }
				  // The object type goes in parentheses before the first colon, so it ends up as
				  // part of the parsed target.
				  permissionList.add(objectname + " (" + objectdesc + "): "
					+ permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
			  }
			  if (!permissionList.isEmpty()) {
				  ro.put("directPermissions", permissionList);
			  }
		  } catch (SQLException ex) {
			  if (_log.isErrorEnabled()) {
				  _log.error("Unable to get permissions "
						  + ex.getMessage());
			  }
			  throw new ConnectorException("Unable to get permissions "
					  + ex.getMessage());
		  } finally {
			  JDBCUtil.closeStatement(stmtUserPerm);
			  JDBCUtil.closeResult(rsUserPerm);
		  }
	 }

	@SuppressWarnings("unchecked")
	private List<String> getRoles(Connection connection, ResourceObject ro) throws ConnectorException {
		String sql = null;
		// type_desc is selected only by the server-level query. For database roles typeDesc stays
		// null, so their names always keep the "@database" suffix.
		String typeDesc = null;
		ArrayList<String> roleList = new ArrayList<String>();
		String principal_id = ro.getStringAttribute("principal_id");
		String database_name = ro.getStringAttribute("database_name");
			if (database_name.equals(ro
					.getStringAttribute("server_name")))
			{
				sql = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp1Roles.type_desc, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
			}
			else if(isIncludedDatabase(database_name))
			{
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder.append(" SELECT rmRoles.role_principal_id,dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
				sqlBuilder.append(Util.quoteNameSQLObject(database_name)); 
				sqlBuilder.append(".sys.database_role_members rmRoles LEFT JOIN ");
				sqlBuilder.append(Util.quoteNameSQLObject(database_name)); 
				sqlBuilder.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
				sqlBuilder.append(Util.quoteNameSQLObject(database_name)); 
				sqlBuilder.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE  member_principal_id = ? AND dp1Roles.type_desc <> 'APPLICATION_ROLE' ORDER BY role_name");
				sql = sqlBuilder.toString(); 
			}
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = getStatement(connection, sql);
			statement.setString(1, principal_id);
			result = executeStatement(statement, true);
			while (result.next()) {
				String rolename = result.getString("role_name");
				if (database_name.equals(ro
						.getStringAttribute("server_name"))) {
					typeDesc = result.getString("type_desc");
				}
				// The role name is qualified with database_name, which equals the server name in
				// the server-level case.
				roleList.add(getNativeIdentityForGroup(rolename, database_name, typeDesc));
			}
			if (!roleList.isEmpty()) {
				ro.put("roles", roleList);
			}
		} catch (SQLException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to get roles  " + ex);
			}
			throw new ConnectorException("Unable to get roles "
					+ ex.getMessage());
		} finally {
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(statement);
		}
		return roleList;
	}

	/**
	 * For example, login "sa" on server "HOST" gives "sa@HOST" when host names are appended, and
	 * "sa" otherwise.
	 */
	private String getNativeIdentityForAccount(String login, String server) {
		String nativeIdentity = login + "@" + server;
		return _appendHostName? nativeIdentity :login;
	}
	
	private String getNativeIdentityForGroup(String roleName, String serverName, String typedesc) {
		 StringBuilder nativeIdentity = new StringBuilder(roleName); 
		 nativeIdentity.append("@");
		 nativeIdentity.append(serverName); 
		 
		 // _appendHostName must be set before this is called, because unboxing a null Boolean
		 // throws NullPointerException.
		 if(_appendHostName)
		 {
			 return nativeIdentity.toString();
		 }
		 else if(Util.isNotNullOrEmpty(typedesc) && typedesc.equalsIgnoreCase("server_role"))
		 {
			 return roleName;
		 }
		 return  nativeIdentity.toString();
	}


}
