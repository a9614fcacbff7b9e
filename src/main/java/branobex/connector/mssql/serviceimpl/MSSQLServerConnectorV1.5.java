package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.ResourceObject;

/**
 * Reads permissions and role memberships for one principal. An entry whose database_name equals
 * its server_name is treated as a server-level principal. Any other entry is read from the catalog
 * views of the database it names.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {

  private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV1.class);

  /**
   * Fills the "permissions" attribute with lines shaped like "object (object type): STATE
   * PERMISSION: GRANTOR: grantor". Permissions from fixed roles are added before this method's own
   * rows, so they always come first in the list.
   */
  private void getPerms(Connection con, ResourceObject userObject) throws ConnectorException {
    String query = null;
    PreparedStatement statement = null;
    ResultSet result = null;

    try {
      String databaseName = userObject.getStringAttribute("database_name");
      ArrayList<String> perms = new ArrayList<String>();
      // database_name must be set, because it is dereferenced before the comparison.
      if(databaseName.equals(userObject.getStringAttribute("server_name"))) {
        statement = getStatement(con, 
          " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, "
        + "grantor.name AS grantor, "
        +"p.class_desc, p.major_id, "
        +"(select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , "
        +"'object_name' = CASE class_desc    "
        +" WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)    "
        +" WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)    " 
        +" WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id)"
        +" WHEN  'TYPE' THEN TYPE_NAME(major_id)    "
        +" WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)"
        +"     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id)"
        +" WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)"
        +"     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id)"
        +" WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id)"
        +" WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id)"
        +" WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
        +" WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id)"
        +" WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id)"
        +" WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id)"
        +" WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id)"
        +" WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id)"
        +" WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id)"
        +" ELSE '?' END, "
        +"p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p "
        +"INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor "
        +"ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? "
        +"ORDER BY object_name  ");

        String pid = userObject.getStringAttribute("principal_id");
        statement.setString(1, pid);

        // Adds the server fixed-role permissions now, ahead of the direct permissions read below.
        getServerFixedRolePerms(con, userObject, perms);
      }
      else {
        // Appends the database name in the queries.
        StringBuilder queryBuffer = new StringBuilder();
        String dbname = userObject.getStringAttribute("database_name");
        queryBuffer.append("SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, ");
        queryBuffer.append(" grantor.name AS grantor,");
        queryBuffer.append("class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");
        // The database id goes to OBJECT_NAME as its second argument, so the name is resolved in
        // the target database and not the current one. That id is the first placeholder in the
        // statement, ahead of the principal id in the WHERE clause.
        queryBuffer.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");
        queryBuffer.append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
        queryBuffer.append("( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,");
        queryBuffer.append("( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
        queryBuffer.append("( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");
        queryBuffer.append("( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'APPLICATION_ROLE' then 'APPLICATION ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
        queryBuffer.append("p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, ");
        queryBuffer.append("  dp.sid FROM ");
        // Identifiers cannot be bound as parameters, so the database name is put into the text
        // after Util.quoteNameSQLObject quotes it. It is repeated for each of the four catalog
        // views.
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.database_permissions p INNER JOIN ");
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.database_principals dp");
        queryBuffer.append("  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN ");
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id = ?");
        queryBuffer.append(" ORDER BY object_name  ");

        query = queryBuffer.toString();
        statement = getStatement(con, query);

        String dbid = userObject.getStringAttribute("database_id");
        // Placeholder order follows the query text: parameter 1 is the database id from the select
        // list, and parameter 2 is the principal id.
        statement.setString(1, dbid);
        statement.setString(2, userObject.getStringAttribute("principal_id"));

        // Adds the database fixed-role permissions now, ahead of the direct permissions read
        // below.
        getDbFixedRolePerms(con, userObject, perms);
      }
      result = executeStatement(statement, true);
      while(result.next()) {
        String objectname = result.getString("object_name");
        String objectdesc = result.getString("object_desc");
        String permissionname = result.getString("permission_name");
        String permissionstatedesc = result.getString("permission_state_desc");
        String classdesc = result.getString("class_desc");
        String grantor = result.getString("grantor");
        String securable = result.getString("securable");
        
        // Builds a display name from the class. For example, DATABASE_PRINCIPAL with securable
        // "USER" and name "app_user" gives "USER.[app_user]". OBJECT_OR_COLUMN with schema "dbo"
        // and name "Orders" gives "[dbo].[Orders]".
        if(!Util.isNullOrEmpty(classdesc)) {
          if(classdesc.equals("SERVER_PRINCIPAL") || classdesc.equals("DATABASE_PRINCIPAL")) {
            objectname = securable + ".[" + objectname + "]";
          }
          else if(classdesc.equals("OBJECT_OR_COLUMN")) {
            objectname = "[" + result.getString("fun_object_schema") + "]." + "[" + result.getString("fun_object_name") + "]"; 
          } else if(classdesc.equals("ASSEMBLY")) {
            objectname = classdesc + ".[" + result.getString("assembly_name") + "]"; 
          }  else if(classdesc.equals("SYMMETRIC KEY")) {
            objectname = classdesc + ".[" + result.getString("symmetric_key") + "]"; 
          }   else if(classdesc.equals("ASYMMETRIC KEY")) {
            objectname = classdesc + ".[" + result.getString("asymmetric_key") + "]"; 
          } else {
            // When the database-principal lookup found no name, the server-principal name is used
            // instead.
            if(Util.isNullOrEmpty(objectname)) {
              objectname = result.getString("ser_object_name");
            }
            objectname = classdesc + ".[" + objectname + "]";
          }
        }
        // DATABASE and SERVER rows are shown as the bare class name, and this replaces any name
        // built above.
        if("DATABASE".equals(classdesc) || "SERVER".equals(classdesc))
          objectname = classdesc;
        // Rows with no object name are dropped. That only happens when class_desc is empty and
        // object_name is null.
        if(objectname != null) {
          if(objectdesc == null) {
            // Without an object type the line reads, for example, "DATABASE: GRANT CONNECT:
            // GRANTOR: dbo".
            perms.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
          } else {
            perms.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
          }
        }
      }

      // The attribute is left unset when nothing was found; it is never set to an empty list.
      if(!perms.isEmpty()) {
        userObject.put("permissions", perms);
      }

    } catch(SQLException ex) {
      if(_log.isErrorEnabled()) {
        _log.error("Unable to get permissions "+ ex.getMessage());
      }
      throw new ConnectorException("Unable to get permissions " + ex.getMessage());
    }
    finally {
      JDBCUtil.closeStatement(statement);
      JDBCUtil.closeResult(result);
    }
  }

  /**
   * Puts the role names the principal belongs to into "roles". The attribute is filled only when
   * at least one role is found. Database roles are read only for databases that isIncludedDatabase
   * accepts.
   */
  private void getRoles(Connection con, ResourceObject userObject) throws ConnectorException {
    String query = null;
    String memberid = userObject.getStringAttribute("principal_id");
    String databaseName = userObject.getStringAttribute("database_name");

    if(databaseName.equals(userObject.getStringAttribute("server_name"))) { 
      query = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles "+ 
      "LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON "+ 
      "rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
    }
    else if(isIncludedDatabase(databaseName)){
      StringBuilder queryBuffer = new StringBuilder();
      queryBuffer.append(" SELECT rmRoles.role_principal_id,");
      queryBuffer.append("dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
      // The database name is quoted and inlined, because identifiers cannot be bound as
      // parameters.
      queryBuffer.append(Util.quoteNameSQLObject(databaseName));
      queryBuffer.append(".sys.database_role_members rmRoles LEFT JOIN ");
      queryBuffer.append(Util.quoteNameSQLObject(databaseName));
      queryBuffer.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
      queryBuffer.append(Util.quoteNameSQLObject(databaseName));
      queryBuffer.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE member_principal_id = ? ORDER BY role_name");

      query = queryBuffer.toString();
    }

    PreparedStatement statement = null;
    ResultSet result = null;

    try {
      statement = getStatement(con, query);
      statement.setString(1, memberid);

      ArrayList<String> roles = new ArrayList<String>();
      boolean isResult = statement.execute();
      if(isResult) {
        result = executeStatement(statement, true);
        while(result.next()) {
          String rolename = result.getString("role_name");
          roles.add(rolename);
        }
        if(!roles.isEmpty()) {
          userObject.put("roles", roles);
        }
      }
    } catch(SQLException ex) { 
      if(_log.isErrorEnabled()) {
        _log.error("Unable to get roles  " + ex);
      }
      throw new ConnectorException("Unable to get roles " + ex.getMessage());
    } finally {
      JDBCUtil.closeResult(result);
      JDBCUtil.closeStatement(statement);
    }
  }

  /**
   * Applies when the principal is itself a fixed database role. Each permission of that role is
   * appended to perms as "DATABASE: <permission>:  ".
   */
  private void getDbFixedRolePerms(Connection con, ResourceObject userObject, ArrayList<String> perms) throws ConnectorException {
    PreparedStatement statementRoles = null;
    PreparedStatement statementPerms = null;
    ResultSet resultRoles = null;
    ResultSet resultPerms = null;

    try {
      statementRoles = getStatement(con, 
          "exec sp_helpdbfixedrole");
      boolean isResult = statementRoles.execute();
      if(isResult) {
        resultRoles = executeStatement(statementRoles, true);
        while(resultRoles.next()) {
          String dbFixedRole = resultRoles.getString("DbFixedRole");

          // The role name must match the entry's "name" attribute exactly, including case.
          if(dbFixedRole.equals(userObject.getStringAttribute("name"))) {
            statementPerms = getStatement(con, 
                "exec sp_dbfixedrolepermission ?");
            statementPerms.setString(1, dbFixedRole);
            isResult = statementPerms.execute();
            if(isResult) {
              resultPerms = executeStatement(statementPerms, true);
              while(resultPerms.next()) {
                String perm = resultPerms.getString("Permission");
                perms.add("DATABASE: " + perm + ":  ");
              }
              // The result is closed on each match, because the statement may run again for a
              // later matching row.
              resultPerms.close(); resultPerms = null;
            }
          }
        }
        resultRoles.close(); resultRoles = null;
      }
    }
    catch(SQLException ex)
    {
      if(_log.isErrorEnabled()) {
        _log.error("Unable to retrieve Fixed roles  " + ex);
      }
      throw new ConnectorException("Unable to retrieve fixed roles " + ex.getMessage());
    }
  }

  /**
   * Applies when the principal is itself a fixed server role. Each permission of that role is
   * appended to perms as "SERVER: <permission>:  ". Any exception is logged and not rethrown, so
   * getPerms still goes on to read the direct permissions.
   */
  private void getServerFixedRolePerms(Connection con, ResourceObject userObject, ArrayList<String> perms) throws ConnectorException {
    PreparedStatement statement = null;
    ResultSet result = null;

    try {
      statement = getStatement(con, 
          "exec sp_helpsrvrole");
      boolean isResult = statement.execute();
      if(isResult) {
        result = executeStatement(statement, true);
        String roleName = userObject.getStringAttribute("name");
        
        // One prepared statement is created before the loop and rebound for each role that
        // matches.
        PreparedStatement statement2 = getStatement(con, "exec sp_srvrolepermission ?");
        while(result.next()) {
          String dbFixedRole = result.getString("ServerRole");
          // The role name must match the entry's "name" attribute exactly, including case.
          if(dbFixedRole.equals(roleName)) {
            statement2.setString(1, dbFixedRole);
            isResult = statement2.execute();
            
            if(isResult) {
              ResultSet result2 = executeStatement(statement2, true);
              while(result2.next()) {
                String perm = result2.getString("Permission");
                perms.add("SERVER: " + perm + ":  ");
              }
              
              JDBCUtil.closeResult(result2); result2 = null;
            }
          }
        }
        
        JDBCUtil.closeStatement(statement2); statement2 = null;
        JDBCUtil.closeResult(result); result = null;
      }
    } catch(Exception e)
    { 
      if(_log.isErrorEnabled()) {
        _log.error("\nException occured in getting ServerFixedRole Permission ", e); 
      }
      JDBCUtil.closeStatement(statement);
      statement = null;
    }
  }
}
