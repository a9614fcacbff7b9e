package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Connector for SAP HANA databases.
 *
 * @see JDBCConnector
 */
public class SAPHANAConnector extends JDBCConnector {

  /**
   * Logger to log messages and exceptions
   */
  private static final ConnectorLogger log = ConnectorLogger.getLogger(SAPHANAConnector.class);

  /**
   * Identity attribute value of the last built object, kept to log errors properly on failure.
   */
  private long _lastEntityName = 0;

  /**
   * Total record count of active accounts.
   */
  private long activeAccountRecordCount = 0;

  /**
   * Number of objects built so far
   */
  private long objectCount = 0;

  /**
   * Maximum time a user account can stay locked. Read in minutes from the password policy and converted to
   * seconds unless it is -1.
   */
  private int _pwdLockTimeVal;

  /**
   * this variable stores the maximum number of invalid connect attempts of a user
   */
  private String _maxConnectAttempts;

  /**
   * Variable stores the forced first password change policy of the server.
   */
  private String _forcePwdChangeServerPolicy;

  /**
   * Map records key-value pairs of password policy details
   */
  private Map<String, String> _pwdPolicydetailsMap;

  /**
   * Variable stores value of Rule State
   */
  private Map<String, Object> _ruleState;

  /**
   * Variable stores value of application name
   */
  private String _applicationName;

  /**
   * Enum to hold different types of objects that can be fetched
   */
  enum ObjectType {
    UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE;
  }

  /**
   * Variable to store current object type
   */
  private ObjectType _currObjType;

  /**
   * Stores columns names of final query returned. In case of catalog roles this may contain ROLE_SCHEMA_NAME
   */
  private List<String> _finalColumnNames;
  
  /**
   * Logs the total count of Active accounts.
   * 
   * @param con the database connection
   * @param activeAcctCountQuery query returning the active account count in column rowcount
   * @throws ConnectorException
   */
  private void logActiveAccounts(Connection con, String activeAcctCountQuery) throws ConnectorException {

    try (PreparedStatement pps = con.prepareStatement(activeAcctCountQuery);
        ResultSet rs = pps.executeQuery();) {
      // Only the first row is read. If there are no rows, the count keeps its previous value and
      // nothing is logged.
      if (rs.next()) {
        activeAccountRecordCount = rs.getLong("rowcount");
        log.info(() -> {
          return new StringBuilder().append("Total count for Active accounts is : ").append(activeAccountRecordCount)
              .append(" for Application ").append(_applicationName).toString();
        });
      }
    } catch (Exception e) {
      log.error(() -> {
        return new StringBuilder().append("Exception while logging Active Accounts for application : ")
            .append(_applicationName).append(" exception is ").append(e.getMessage()).toString();
      }, e);
      // Every failure, including SQLException, reaches callers as a ConnectorException.
      throw new ConnectorException(e);
    }
  }

  /**
   * Method to fetch password policy details and store in map
   * 
   * @param con the database connection
   * @param pwdPolicyDetailsQuery query returning PROPERTY and VALUE columns of the password policy
   * @throws Exception
   */
  private void getPasswordPolicyDetails(Connection con, String pwdPolicyDetailsQuery) throws Exception {
    // The policy is queried at most once per connector instance while the map holds entries. If
    // the query returns no rows or fails, the map stays empty and the next call queries again.
    if (Util.isEmpty(_pwdPolicydetailsMap)) {
      PreparedStatement psql = null;
      ResultSet resultSet = null;
      // The map is created before the query runs. A failed or empty read therefore leaves it empty
      // rather than null, which lets the guard above retry.
      _pwdPolicydetailsMap = new HashMap<>();
      try {
        psql = con.prepareStatement(pwdPolicyDetailsQuery);
        resultSet = this.executeStatement(psql, true);
        while (resultSet.next()) {
          String parameterType = resultSet.getString("PROPERTY");
          String value = resultSet.getString("VALUE");
          _pwdPolicydetailsMap.put(parameterType, value);
        }

        if (!Util.isEmpty(_pwdPolicydetailsMap)) {
          // Throws NumberFormatException when password_lock_time is absent or not an integer. The
          // catch below turns that into a ConnectorException, so the whole policy load fails.
          _pwdLockTimeVal = new Integer(_pwdPolicydetailsMap.get("password_lock_time"));
          log.debug(() -> {
            return new StringBuilder().append("The maximum amount of time any user can stay locked for application ")
                .append(_applicationName).append(" is ").append(_pwdLockTimeVal).append(" minutes.").toString();
          });
          // convert minutes to seconds
          if (_pwdLockTimeVal != -1) {
            // -1 is kept as is and never multiplied. Any other value goes from minutes to seconds,
            // for example 1440 minutes becomes 86400 seconds.
            _pwdLockTimeVal = _pwdLockTimeVal * 60;
          }

          _maxConnectAttempts = _pwdPolicydetailsMap.get("maximum_invalid_connect_attempts");
          _forcePwdChangeServerPolicy = _pwdPolicydetailsMap.get("force_first_password_change");
          log.debug(() -> {
            return new StringBuilder()
                .append("The maximum invalid connect attempts for user for application ").append(_applicationName)
                .append(" is ").append(_maxConnectAttempts).toString();
          });
        }
      } catch (Exception e) {
        log.error(() -> {
          return new StringBuilder()
              .append("Exception occured while fetching Password Policy details for Application : ")
              .append(_applicationName).toString();
        }, e);
        throw new ConnectorException(e);
      } finally {
        // Both are closed whether the read succeeded or threw.
        closeStatement(psql);
        closeResult(resultSet);
      }
    }
  }
  
  /**
   * Builds a new ResourceObject from the specified result set
   *
   * @param con the database connection
   * @param schema Schema.java object to fetch current resource object schema
   * @param resultSet result set to read the object from
   *
   * @return ResourceObject constructed from the data in the specified result set
   *
   * @throws SQLException if there is an error reading field values from the result set
   * @throws ConnectorException
   */
  private ResourceObject buildObject(Connection con, Schema schema, ResultSet resultSet)
      throws SQLException, ConnectorException {
    String idAttrName = schema.getIdentityAttribute();
    // The counter is bumped before any column is read, so objects whose build fails are counted
    // too.
    objectCount++;
    final String applicationName = _applicationName;
    // These are snapshots of the fields, so the deferred log message shows this call's values.
    final long count = objectCount;
    log.debug(() -> {
      return new StringBuilder().append("Building an object count is [").append(count)
          .append("] for fetched for application : ").append(applicationName).toString();
    });

    ResourceObject object = null;
    // Stays 0 when the schema has no identity attribute. That 0 is still passed to status mapping,
    // role lookup and privilege lookup.
    long id = 0;
    try {
      if (idAttrName != null) {
        // The identity column is read as a number, and SQL NULL yields 0.
        id = resultSet.getLong(idAttrName);
        // set native identity : used for better error logging
        LoggerUtil.setNativeIdentity(String.valueOf(id));
        this._lastEntityName = id;
      }

      Map<String, Object> iterateDataMap = buildMapFromResultSetData(resultSet);

      // Invoking BuildMapRule
      String buildMapRule = getStringAttribute("buildMapRule");
      if (Util.isNotNullOrEmpty(buildMapRule)) {
        log.debug(() -> {
          return new StringBuilder()
              .append("BuildMap Rule is configured for application ")
              .append(applicationName).toString();
        });
        Map<String, Object> mapWithCustAttrs = buildMap(resultSet, schema, _ruleState,
            con);

        if (!Util.isEmpty(mapWithCustAttrs)) {
          // Values from the build map rule overwrite same-named columns read from the result set.
          iterateDataMap.putAll(mapWithCustAttrs);
        }
      }

      if (_currObjType == ObjectType.ACCOUNT) {
        // Runs only for accounts and before the object is built, so any changes it makes to the
        // map reach the object.
        handleStatusMapping(iterateDataMap, id);
      }

      object = this.buildResourceObjectFromMap(schema, iterateDataMap);

      AttributeDefinition attrAuthType = schema
          .getAttributeDefinition("AUTHENTICATION_TYPE");
      if (attrAuthType != null) {
        List<String> authTypeList = getAuthenticationTypeList(resultSet);
        if (!Util.isEmpty(authTypeList)) {
          object.put("AUTHENTICATION_TYPE", authTypeList);
        }
      }

      // Fetch VALID_FROM date and assign the same
      // to Account valid from date if its present
      AttributeDefinition attrAccountValidFromDate = schema.getAttributeDefinition("VALID_FROM");
      if (attrAccountValidFromDate != null) {
        // The query must select this exact expression as a column label, or getString fails.
        String accountValidFromDate = resultSet.getString("to_date(VALID_FROM)");
        if (!Util.isEmpty(accountValidFromDate)) {
          object.put("VALID_FROM", accountValidFromDate);
        }
      }

      // Fetch VALID_UNTIL date and assign the
      // same to Account valid until date if its present
      AttributeDefinition attrAccountValidUntilDate = schema.getAttributeDefinition("VALID_UNTIL");
      if (attrAccountValidUntilDate != null) {
        String accountValidUntilDate = resultSet.getString("to_date(VALID_UNTIL)");
        if (!Util.isEmpty(accountValidUntilDate)) {
          object.put("VALID_UNTIL", accountValidUntilDate);
        }
      }

      if (_currObjType == ObjectType.ACCOUNT) {
        AttributeDefinition attrForcePasswordChange = schema
            .getAttributeDefinition("FORCE_PWD_CHG_ON_NEXT_LOGON");

        AttributeDefinition attrCatalogRole = schema.getAttributeDefinition("CATALOG_ROLES");
        AttributeDefinition attrRepositoryRole = schema.getAttributeDefinition("REPOSITORY_ROLES");
        if (attrCatalogRole != null || attrRepositoryRole != null) {
          // Accounts carry no role schema, so null is passed.
          addObjectRoles(con, object, id, null);
        }

        // GET PASSWORD CHANGE NEEDED Value and set FORCE_PWD_CHG_ON_NEXT_LOGON
        // YES or NO Value
        if (attrForcePasswordChange != null) {
          String forcePasswordChangeOnNextLogin = resultSet.getString("PASSWORD_CHANGE_NEEDED");
          if (!Util.isEmpty(forcePasswordChangeOnNextLogin)) {
            // Only the exact upper-case "TRUE" maps to YES, and any other non-empty value maps to
            // NO. Null or empty leaves the attribute unset.
            if (forcePasswordChangeOnNextLogin.equals("TRUE")) {
              object.put("FORCE_PWD_CHG_ON_NEXT_LOGON", "YES");
            } else {
              object.put("FORCE_PWD_CHG_ON_NEXT_LOGON", "NO");
            }
          }
        }
        String unameToLog = Util.otos(object.get("USER_NAME"));
        long idToLog = id;
        log.debug(() -> {
          return new StringBuilder()
              .append("Building object for user: ").append(unameToLog).append(" with ID :").append(idToLog)
              .append(" for application ").append(applicationName).toString();
        });

      } else {
        String schemaName = null;
        // Requires _finalColumnNames to be non-null whenever catalog roles are read. Repository
        // roles never get a schema prefix.
        if (_currObjType == ObjectType.CATALOG_ROLE && _finalColumnNames.contains("ROLE_SCHEMA_NAME")) {
          schemaName = resultSet.getString("ROLE_SCHEMA_NAME");
          if (Util.isNotNullOrEmpty(schemaName)) {
            String roleName = resultSet.getString("ROLE_NAME");
            String finalRoleName = resolveRoleName(roleName, schemaName);
            // ROLE_NAME and the display name become schema-qualified only when ROLE_SCHEMA_NAME is
            // non-empty.
            object.put("ROLE_NAME", finalRoleName);
            object.setDisplayName(finalRoleName);
          }
        }
        String roleNameToLog = Util.otos(object.get("ROLE_NAME"));
        log.debug(() -> {
          return new StringBuilder()
              .append("Building object for role: ").append(roleNameToLog).append(" for application ")
              .append(applicationName).toString();
        });

        AttributeDefinition attrGrantedRoles = schema.getAttributeDefinition("GRANTED_ROLES");
        if (attrGrantedRoles != null) {
          // schemaName is null unless a catalog role carried a non-empty ROLE_SCHEMA_NAME.
          addObjectRoles(con, object, id, schemaName);
        }
      }

      // Adding privileges
      AttributeDefinition attrSystemPrivileges = schema.getAttributeDefinition("SYSTEM_PRIVILEGES");
      AttributeDefinition attrApplicationPrivileges = schema
          .getAttributeDefinition("APPLICATION_PRIVILEGES");
      if (attrSystemPrivileges != null || attrApplicationPrivileges != null) {
        // Privileges are added for every object type, not only accounts.
        addPrivileges(con, object, id);
      }

      // clear map
      if (!Util.isEmpty(iterateDataMap)) {
        iterateDataMap.clear();
      }
    } catch (ConnectorException e) {
      // Reads 0 if the failure happened before the identity column was read.
      long idToLog = id;
      log.error(() -> {
        return new StringBuilder().append("Exception found on build object for application : ")
            .append(applicationName).append(" for id: ").append(idToLog).toString();
      }, e);
      // ConnectorException is rethrown unchanged. The branch below wraps everything else, keeping
      // its message and cause.
      throw e;
    } catch (Exception e) {
      long idToLog = id;
      log.error(() -> {
        return new StringBuilder().append("Exception found on build object for application : ")
            .append(applicationName).append(" for id: ").append(idToLog).toString();
      }, e);
      throw new ConnectorException(e.getMessage(), e);
    }
    return object;
  }
    
  /**
   * Returns the role name prefixed with the schema name, for attribute ROLE_NAME
   *
   * @param roleName role name fetched from result set
   * @param schemaName schema name of the role
   * 
   * @return role name in the form schemaName.roleName
   * @throws SQLException
   */
  public String resolveRoleName(String roleName, String schemaName) throws SQLException {
    // For example, schema "S1" and role "R1" give "S1.R1".
    StringBuffer finalRoleName = new StringBuffer();
    finalRoleName.append(schemaName);
    finalRoleName.append(".");
    finalRoleName.append(roleName);
    return finalRoleName.toString();
  }
}
