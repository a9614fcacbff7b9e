package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;

import branobex.connector.sybase.SybaseExceptionHandlerService;
import branobex.connector.sybase.SybaseExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Connector implementation for Sybase Direct Connect.
 * 
 * - All DB users associated to a login user are also aggregated
 */
public class SybaseDirectConnector extends JDBCConnector {
	private SybaseExceptionHandlerService _sybaseExceptionHandlerService;
	// The operation type for which Exception is being processed
    private SybaseExceptionOperationTypes _currOpType;
    public HashMap<Integer, String> mapSybaseLockType;
    public List<String> _aliasesCustomList;
    private static Log log;
	private boolean _includeSchema;
	private final SybaseServerAttributeBuilder attributeBuilder;
	private ObjectType _currObjType;
	private String _grpDBName;
	private boolean _isDatabaseGroups;
	private boolean _isDatabaseUserName;
	private boolean _isAlias;
    public List<String> iiqCustomAttributeList;
    private Integer expireLogin;
    /* Error Codes on which aggregation will be terminated */
	private static final List<Integer> ERROR_CODE_LIST;

    private ResourceObject buildObject(final Schema schema, final ResultSet object, final Connection c, StringBuffer dbName, final ResourceObject retObj) throws ConnectorException, GeneralException {
    	final Map<Object, Map<String, Object>> ruleState = new HashMap<Object, Map<String, Object>>();
        final Attributes<String, Object> attrs = this.attributeBuilder.buildAttributes(schema, object, this.iiqCustomAttributeList);
        String mapping = this.getStringAttribute("buildMapRule");

        if (Util.isNullOrEmpty(mapping)) {
            mapping = this.getStringAttribute("jdbcbuildMapRule");
        }
        // Map-rule values are added after the builder's values, so they override attributes of the
        // same name.
        if (Util.isNotNullOrEmpty(mapping)) {
            final Map<String, Object> bMap = this.buildMap(object, schema, ruleState, c);
            attrs.putAll(bMap);
        }
        if (retObj != null) {
            retObj.setAttributes(attrs);
        }
        try {
            if (schema.getAttributeType("native_identity") != null) {
                if (_currObjType.equals(ObjectType.ACCOUNT)) {
                    final String loginName = object.getString("name");
                    final ArrayList<String> dbUsersList = new ArrayList<String>();
                    final ArrayList<String> dbGroupList = new ArrayList<String>();
                    final ArrayList<String> aliasList = new ArrayList<String>();
                    retObj.put("native_identity",object.getString("name"));
                    LoggerUtil.setNativeIdentity(object.getString("name"));
                    HashMap<String,String> loginDetailsMap=null;
                    // Fetched only when one of the two attributes is in the schema, and each put
                    // below checks the same name, so the map is never read when it was not
                    // fetched.
                    if (schema.getAttributeNamesHashSet().contains("password_expiration_interval") || schema.getAttributeNamesHashSet().contains("password_expired")) {
                    	loginDetailsMap=this.getDisplayLoginDetails(object.getString("name"), c);
                    }
                    if (schema.getAttributeNamesHashSet().contains("password_expiration_interval")) {
                    	retObj.put("password_expiration_interval", loginDetailsMap.get("password_expiration_interval"));
                    }
                    // Null when the policy could not be read, and then expire_login is left out.
                    if(expireLogin!=null && schema.getAttributeNamesHashSet().contains("expire_login")) {
                    	retObj.put("expire_login", expireLogin);
                    }
                    if (schema.getAttributeNamesHashSet().contains("password_expired")) {
                        retObj.put("password_expired", loginDetailsMap.get("password_expired"));
                    }

					String lockReason = object.getString("lockreason");
					// add status flags to the resource object
					getLoginUserStatus(retObj, lockReason);

					if (schema.getAttributeDefinition("roles") != null) {
						this.getRoles(loginName, retObj, c);
					}
                    getDBUsersForLoginUser(loginName, c, schema, dbUsersList, dbGroupList, aliasList);
                    if(_isDatabaseGroups) {
                    	retObj.put("database_groups", dbGroupList);
    					if (log.isDebugEnabled())
    						log.debug("Database Group " + dbGroupList + " is assoicated with user " + loginName);
                    }
                    if (_isDatabaseUserName) {
                        retObj.put("db_user_name_detail", dbUsersList);
						if (log.isDebugEnabled())
							log.debug("Database users " + dbUsersList + " is assoicated with user " + loginName);
                    }
                    if(_isAlias) {
                    	retObj.put("aliases", aliasList);
                    }
                }
                else if (_currObjType.equals(ObjectType.GROUP)) {

					String loginRole = object.getString("name");
					LoggerUtil.setNativeIdentity(loginRole);
					retObj.put("name",loginRole);
					retObj.put("native_identity",loginRole);

					if (schema.getAttributeDefinition("member_roles") != null) {
							List<String> memeberRolesList = getMemeberRoles(loginRole, c);
							if (memeberRolesList != null && !memeberRolesList.isEmpty()){
								retObj.setAttribute("member_roles", memeberRolesList);
							}

						}
					if (_includeSchema){
						if (log.isDebugEnabled()) {
							log.debug("Direct Permission is no longer supported");
						}
					}
				}
                else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                    final String databaseGroup = object.getString("Group_name");
                    String groupName = null;
                    // Without a database name from the caller, groups are named under _grpDBName.
                    if (dbName==null) {
                        groupName = this.getManagedEntityName(_grpDBName, databaseGroup);
                    }
                    else {

                        groupName = this.getManagedEntityName(dbName.toString(), databaseGroup);
                    }
                    if (Util.isNotNullOrEmpty(groupName)) {
                    	retObj.put("native_identity", groupName);
                    }
                }
            } else if (log.isDebugEnabled()) {
				log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
			}
        }
        catch (SQLException sqlExp) {
        	// Only listed error codes reach the handler. Other errors are logged and the partly
        	// built object is still returned.
        	if (terminateAggregationBasedOnErrorCodes(sqlExp)) {
        		// Handle DB Exception
				_sybaseExceptionHandlerService.handleDBException(sqlExp, null, _currOpType);
			}
        }
        catch (ConnectorException exp) {
        	if (terminateAggregationBasedOnErrorCodes(exp)) {
        		// Handle DB Exception
        		_sybaseExceptionHandlerService.handleDBException(exp, null, _currOpType);
			}
            log.warn("Generic Exception", exp); 	
        }
        return retObj;
    }

    /**
     * Inspects only the exception and its direct cause. Returns true only for codes in
     * ERROR_CODE_LIST; any other SQL error is logged as a warning and yields false.
     */
    private boolean terminateAggregationBasedOnErrorCodes(final Exception exception) {
        // Checking if the required error code needs to terminate aggregation
        SQLException sqlException = null;
        if (exception instanceof SQLException) {
            /* Converting Exception to SQLException */
            sqlException = (SQLException) exception;
        }
        /* Checking the Throwable object if it is SQL Exception */
        else if (exception.getCause() instanceof SQLException) {
            sqlException = (SQLException) exception.getCause();
        }
        if (sqlException != null) {
            final int errorCode = sqlException.getErrorCode();
            if (ERROR_CODE_LIST.contains(errorCode)) {
				if (log.isErrorEnabled()) {
					log.error("SQL exception encountered while aggregation. Error Code: " + errorCode
							+ ", SQL State: " + sqlException.getSQLState(), sqlException);
					/* Logging root cause as well */
					if (ExceptionUtils.getRootCause(exception) instanceof SQLException) {
						final SQLException rootCauseException = (SQLException) ExceptionUtils.getRootCause(exception);
						log.error("Details for root cause of exception. Error Code: " + rootCauseException.getErrorCode() + ", SQL State: " + rootCauseException.getSQLState(), rootCauseException);
					}

                }
                return true;
            }
            log.warn("SQL exception encountered while aggregation. Error Code: " + errorCode + ", SQL State: " + sqlException.getSQLState(), sqlException);
        }
        return false;
    }
    
    private boolean setPasswordExpirationInterval(final String userLogin, final String expirationInterval, final Connection connection) throws Exception {
    	try {
			long interval = Long.parseLong(expirationInterval);
			// 32767 is the largest signed 16-bit value. Out-of-range or non-numeric input is
			// rejected before any statement is prepared.
			if (interval < 0 || interval > 32767)
				throw new InvalidRequestException("Wrong input parameter range for Password Expiration Interval field. It should range between 0 to 32767 days.");
		} catch (NumberFormatException ne) {
			throw new InvalidRequestException("Wrong input parameter for Password Expiration Interval field. It should be numeric value.", ne);
		}

    	String spQuery = "sp_modifylogin ?, 'passwd expiration', ?";
    	CallableStatement spcall = connection.prepareCall(spQuery);
    	spcall.setString(1, userLogin);
    	spcall.setString(2, expirationInterval);
    	boolean result;
    	try {
    		// Returns true only when the procedure's first result is a result set. The statement
    		// is closed on both success and failure.
    		result = spcall.execute();
    	} catch(Exception e) {
			throw e;
		} finally {
			JDBCUtil.closeStatement(spcall);
		}
    	return result;
    }

	/**
	 * Returns null when there is no row, the value is empty, or the call fails. Failures are only
	 * logged.
	 */
	private Integer getSystemExpireLogin(final Connection connection) {
		Integer expirePasswordCount = null;

		String query = "sp_passwordpolicy  'list', 'expire login'";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = connection.prepareCall(query);
			rs = pstmt.executeQuery();

			if (rs.next() && rs.getString("Curr_value") != null
					&& !rs.getString("Curr_value").isEmpty()) {
				expirePasswordCount = rs.getInt("Curr_value");
			}
		} catch (Exception e) {
			log.warn(" Unable to get expire login policy value ", e);
		} finally {
			JDBCUtil.closeStatement(pstmt);
			JDBCUtil.closeResult(rs);
		}
		return expirePasswordCount;

	}
    
    private HashMap<String,String> getDisplayLoginDetails(final String userLogin, final Connection connection) throws SQLException {
    	CallableStatement spcall =connection.prepareCall("sp_displaylogin ?");
		// Wrap each "_" in the login name as "[_]"
		String userName = userLogin.replaceAll("[_]", "[_]");
    	spcall.setString(1, userName);
		HashMap<String,String> loginDetailsMap=new HashMap<>();
		try {
			// sp_displaylogin reports its details as server messages, so they are read from the
			// statement's warning chain rather than from a result set. Labels that are not found
			// leave their keys out of the map.
			spcall.executeUpdate();
			Object passwordExpirationInterval = getDatafromSQLWarning(spcall.getWarnings(),
					"Password expiration interval:");
			if (passwordExpirationInterval != null) {
				loginDetailsMap.put("password_expiration_interval",passwordExpirationInterval.toString());
			}

			// Rescans the same chain from its start, so the two lookups do not depend on each
			// other's order.
			Object passwordExpired = getDatafromSQLWarning(spcall.getWarnings(), "Password expired:");
			if (passwordExpired != null)
				loginDetailsMap.put("password_expired", passwordExpired.toString());

		} catch(SQLException sqle) {
			throw sqle;
		} finally {
			JDBCUtil.closeStatement(spcall);
		}
		return loginDetailsMap;
	}
    
    /**
     * Advances before reading, so the search starts at the second warning in the chain and the
     * head warning is never examined. The first match wins and the text after the label is
     * returned trimmed: "Password expired: NO" with label "Password expired:" gives "NO". Returns
     * null when no warning holds the label.
     */
    private Object getDatafromSQLWarning(SQLWarning sqw, String stringToSearch) throws SQLException {
    	Object returnValue = null;
		while(sqw!=null) {
			sqw = sqw.getNextWarning();
			if(sqw!=null) {
				String sqlWarningMsg = sqw.getMessage();
				int passwordExpirationIntIndex = sqlWarningMsg.indexOf(stringToSearch);
				if(passwordExpirationIntIndex!=-1) {
					returnValue=sqlWarningMsg.substring(passwordExpirationIntIndex+stringToSearch.length(), sqlWarningMsg.length()).trim();
					break;
				} 
			}
		}
		return returnValue;
	}

    private void getAliases(final String loginName, final Connection conn, final String query, String dbName, final ArrayList<String> aliasList, final int dataCount) throws ConnectorException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        final String dboString = "dbo";
        final String aliasToString = "AliasTo";
        final String saString = "sa";
        try {
            pstmt = this.getStatement(conn, query);
            // Binds the login name to placeholders 1..dataCount, so dataCount must equal the
            // number of placeholders in the query.
            for (int i = 1; i <= dataCount; ++i) {
                pstmt.setString(i, loginName);
            }
            rs = this.executeStatement(pstmt, true);
            while (rs.next()) {
                if (!this.getBooleanAttribute("isMinimumPermissionUser")) {
                    // A null dbname column keeps the database from the previous row or the caller.
                    dbName = ((rs.getString("dbname") == null) ? dbName : rs.getString("dbname"));
                }
                // With no custom list, every row yields the dbo alias of its database.
                if (Util.isEmpty(_aliasesCustomList)) {
                    final String aliasName = this.getManagedEntityName(dbName, dboString);
                    if (Util.isNotNullOrEmpty(aliasName)) {
                        aliasList.add(aliasName);
                    }
                }
                else {
                    // Reached only with a non-empty custom list. A list holding exactly "*" takes
                    // the branch below and keeps every alias. Any other list filters the aliases.
                    if (Util.isEmpty(_aliasesCustomList) || _aliasesCustomList.size() != 1 || !"*".equals(_aliasesCustomList.get(0))) {
                        final String temp = rs.getString(aliasToString);
                        // This is a substring test on the list's printed form, not an element
                        // lookup, so a value contained in any entry's text matches.
                        if (_aliasesCustomList.toString().contains(temp)) {
                            final String aliasName = this.getManagedEntityName(dbName, temp);
                            if (Util.isNotNullOrEmpty(aliasName)) {
                                aliasList.add(aliasName);
                            }
                        }
                        else {
                            // An "sa" alias is kept, as dbo, only when the list text contains
                            // "dbo". Every other unmatched alias is skipped.
                            if (!temp.equals(saString) || !_aliasesCustomList.toString().contains(dboString)) {
                                continue;
                            }
                            final String aliasName = this.getManagedEntityName(dbName, dboString);
                            if (Util.isNotNullOrEmpty(aliasName)) {
                                aliasList.add(aliasName);
                            }
                        }
                    }
                    else if (rs.getString(aliasToString).equals(saString)) {
                        final String aliasName = this.getManagedEntityName(dbName, dboString);
                        if (Util.isNotNullOrEmpty(aliasName)) {
                            aliasList.add(aliasName);
                        }
                    }
                    else {
                        final String aliasName = this.getManagedEntityName(dbName, rs.getString(aliasToString));
                        if (Util.isNotNullOrEmpty(aliasName)) {
                            aliasList.add(aliasName);
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new ConnectorException("Unable to get Aliases" + e, e);
        }
        finally {
            JDBCUtil.closeStatement(pstmt);
            JDBCUtil.closeResult(rs);
        }
    }

	private void getLoginUserStatus(ResourceObject ro, String lockReason) throws ConnectorException {
		String status = (String) ro.getAttribute("status");
		if (log.isDebugEnabled())
			log.debug("Status found is " + status);
		int stat;
		try {
			// An empty status leaves the object unchanged.
			if (!Util.isNullOrEmpty(status)) {
				stat = Integer.parseInt(status);
				String finalString = "";
				String val = null;
				// Bit 2 of the status marks a locked login: "3" is locked (3 & 2 = 2), "5" is not.
				// Lock reason 2 sets IIQLocked, while any other reason, or none, sets IIQDisabled.
				// A reason with no text in mapSybaseLockType leaves the status empty.
				if (((stat & 2) == 2)) {
					if (Util.isNullOrEmpty(lockReason)) {
						finalString = "Account has been locked.";
						ro.setAttribute("IIQDisabled", true);
					} else {
						int lock = Integer.parseInt(lockReason);
						val = mapSybaseLockType.get(lock);
						if (Util.isNotNullOrEmpty(val))
							finalString = val;
						if (lock == 2) {
							ro.setAttribute("IIQLocked", true);
						} else {
							ro.setAttribute("IIQDisabled", true);
						}
					}
					ro.setAttribute("status", finalString);
				} else {
					ro.setAttribute("status", "Account is unlocked");
				}

			}

		} catch (NumberFormatException ne) {
			// A non-numeric status or lock reason fails the whole object.
			throw new ConnectorException(ne.getMessage(), ne);
		}

	}
    
    enum ObjectType
    {
        UNKNOWN, 
        ACCOUNT, 
        GROUP, 
        DATABASE_GROUP, 
        ALIAS;
    }
}
