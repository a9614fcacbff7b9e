package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ResourceObject;

public class SAPHANAConnector extends JDBCConnector
{
	private static final ConnectorLogger log = ConnectorLogger.getLogger(SAPHANAConnector.class);
	private  JDBCObjectIterator iterator ;
	private ResourceObject _currentResourceObject;
	private String _applicationName = "";
	
	
	/***
	 * Unlock the user 
	 * ALTER USER <user name> RESET CONNECT ATTEMPTS
	 * @param connection : SQL connection to application 
	 * @param userName : user name / login name of account on application
	 * @return void
	 * @throws Exception
	 */
	
	private void unlockAccount(Connection connection , String userName) throws Exception
	{
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder ();

		sql.append("ALTER USER ");
		sql.append(toUserIdentifier(userName));
		sql.append(" RESET CONNECT ATTEMPTS");

		try
		{
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt , false);
		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception while unlocking user " +userName +" for Application : "
					+ _applicationName ; },e);
			throw new ConnectorException(e);
		}
		finally
		{
			closeStatement(stmt);
		}
	}
	
	
	/**
	 * In case of hard delete - 
	 * DROP USER <user name>, or DROP USER <user name> CASCADE when useRestrictOnDrop is false.
	 * 
	 * In case of soft delete (validity end date set 30 seconds after the current database time) -
	 * ALTER USER <user name> VALID UNTIL '<timestamp>'
	 * 
	 * @param req : AbstractRequest object
	 * @param connection : SQL connection to application 
	 * @param userName : user name / login name of account on application
	 * @return void
	 * @throws Exception
	 */
	public void delete(AbstractRequest req,Connection connection , String userName, String userID)
			throws Exception
	{

		LoggerUtil.setOperation(LoggerUtil.opDelete);
		LoggerUtil.setNativeIdentity(userName);

		PreparedStatement stmt = null;
		Timestamp currSysTimeStamp = null;
		HashMap <String , Object> columnsToFetch = new HashMap<String , Object> ();
		//The user is considered disabled from current time + 30 sec.
		String columnToGet = "ADD_SECONDS(current_timestamp, 30)";
		columnsToFetch.put(columnToGet , null);

		getDataFromSQLFunction(connection , columnsToFetch);
		if (!Util.isEmpty(columnsToFetch))
		{
			currSysTimeStamp = (Timestamp)columnsToFetch.get(columnToGet);

		}

		StringBuilder sql = new StringBuilder ();
		// Both settings default to true when they are not configured, so an unconfigured
		// application end-dates the account instead of dropping it.
		boolean endDateUser = getAttribute("endDateOnDelete") == null ? true : getBooleanAttribute("endDateOnDelete");
		boolean useRestrictOnDrop = getAttribute("useRestrictOnDrop") == null ? true : getBooleanAttribute("useRestrictOnDrop");
		if(endDateUser)
		{
			sql.append("ALTER USER ");
			sql.append(toUserIdentifier(userName));
			sql.append(" VALID UNTIL ");
			sql.append("'");
			sql.append(currSysTimeStamp);
			sql.append("'");

		}
		else
		{
			sql.append("DROP USER ");
			sql.append(toUserIdentifier(userName));
			// CASCADE is added only when useRestrictOnDrop is explicitly false.
			if(!useRestrictOnDrop)
			{
				sql.append(" CASCADE");
			}

		}
		try
		{

			//Adding the debug statement to check the query
			log.debug(() -> { return "Query used for deleting user "+userName+":"+sql.toString(); });

			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt , false);
			log.info(() -> { return "Delete operation successfull for user "+userName; });

		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception while deleting user " +userName +" for Application : "
					+ _applicationName + " Exception is "; },e);
			// The original exception is rethrown here, whereas unlockAccount and changePassword
			// wrap theirs in ConnectorException.
			throw e;
		}
		finally
		{
			closeStatement(stmt);
		}
	}

	/**
	 * Returns the user name as an SQL identifier. Simple names and names that are already
	 * delimited are kept as they are, all other names are delimited with double quotes.
	 * @param userName : user name / login name of account on application
	 * @return identifier to use in the statement
	 */
	private static String toUserIdentifier(String userName)
	{
		// Plain names of a letter or underscore followed by letters, digits, _, # or $ are used
		// unchanged, so their case is not preserved by quoting. A null name is returned as it is.
		if (userName == null || userName.matches("[A-Za-z_][A-Za-z0-9_#$]*"))
		{
			return userName;
		}
		// A name already in double quotes is kept only if every inner quote is doubled. For
		// example "a""b" is kept, while "a"b" falls through and is quoted again.
		if (userName.length() > 1 && userName.startsWith("\"") && userName.endsWith("\"")
				&& userName.substring(1, userName.length() - 1).replace("\"\"", "").indexOf('"') < 0)
		{
			return userName;
		}
		// Embedded quotes are doubled before wrapping, so a"b becomes "a""b" and stays one
		// identifier.
		return "\"" + userName.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Evaluates the given SQL expressions with a single select from dummy and stores each result
	 * as the value of its expression in the map.
	 * @param connection : SQL connection to application 
	 * @param columnsToFetch : SQL expressions to evaluate, filled with their results
	 * @throws Exception
	 */
	private void getDataFromSQLFunction(Connection connection , HashMap<String , Object> columnsToFetch) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet result = null;
		StringBuffer finalColumnNames = new StringBuffer();
		Set<String> columnsToQuery = columnsToFetch.keySet();
		Iterator<String> iterator = columnsToQuery.iterator();
		while (iterator.hasNext())
		{
			finalColumnNames.append(iterator.next());
			finalColumnNames.append(",");
		}
		//Remove the trailing comma
		int lastCharIndex = finalColumnNames.length() - 1;
		finalColumnNames.deleteCharAt(lastCharIndex);
		try
		{
			String query = "select " + finalColumnNames + " from dummy";
			int columnCount = 0;
			stmt = connection.prepareStatement(query);
			result = executeStatement(stmt , true);
			// If dummy returns no row, every value in the map stays null.
			if (result.next())
			{
				// Result columns are read in the same key order the select list was built in. put
				// only replaces values of existing keys, so that order does not change during this
				// loop.
				Iterator<String> columnIterator = columnsToQuery.iterator();
				while (columnIterator.hasNext())
				{
					columnCount++;
					String nextColumn = columnIterator.next();
					// JDBC column indexes are one-based, so the counter is incremented before it
					// is used.
					columnsToFetch.put(nextColumn , result.getObject(columnCount));
				}
			}
		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception in getDataFromSQLFunction method for Application : "
					+ _applicationName + " Exception is "; },e);
			throw e;
		}
		finally
		{
			closeStatement(stmt);
			closeResult(result);
		}
	}

	/**
	 * Applies the attribute requests of an account request to an existing account.
	 * @param req : AbstractRequest object
	 * @param connection : SQL connection to application 
	 * @param userName : user name / login name of account on application
	 * @param userId : user name / login name of account on application
	 * @return void
	 * @throws ConnectorException
	 */
	public void modify(AbstractRequest req, Connection connection , String userName, String userId) throws SQLException, ConnectorException
	{
		LoggerUtil.setOperation(LoggerUtil.opModify);
		LoggerUtil.setNativeIdentity(userName);
		
		AccountRequest accReq;
		List attrReqToProv ;
		ListIterator itrProvList = null;

		// Requests that are not account requests are ignored without error.
		if(req.isAccountRequest())
		{
			accReq = (AccountRequest)req;
			attrReqToProv = accReq.getAttributeRequests();
			if (Util.size(attrReqToProv) > 0)
			{
				itrProvList = attrReqToProv.listIterator();
				// true marks this as a modify of an existing account identified by userName and
				// userId.
				handleAttributeRequestAccount(connection , itrProvList, req , userName , userId , true);
			}
			else 
			{
            	String errorMsg = "Account request for Modify operation is empty";
            	log.error(()-> { return errorMsg; });
				throw new ConnectorException(errorMsg);
			}
		}
	}
	
	/**
	 * 
	 * @param password : Password of user
	 * @param userName : user name / login name of account on application
	 * @param connection : SQL connection to application 
	 * @param isPreExpire : set the password to initial mode.
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	public void changePassword(String password , String userName , Connection connection ,boolean isPreExpire) throws ConnectorException, SQLException
	{
		try
		{
			LoggerUtil.setOperation(LoggerUtil.opChangePassword);
			// In this branch _currentResourceObject must be set. A null object fails on get and is
			// reported as a ConnectorException.
			if(isPreExpire)
			{
				log.info(() -> { return "Request by Administrator for change password operation for user "+userName+" for application "+_applicationName; });

				/*
				 * Set the password in initial mode, force a password change on next logon,
				 * then unlock the account if it is locked.
				 */
				setPasswordInitialMode(userName, connection, password);
				forcePasswordinInitalMode(userName, connection);

				// The account is unlocked only when the current object carries a true IIQLocked
				// value.
				if(Util.otob(_currentResourceObject.get("IIQLocked")))
				{
					unlockAccount(connection , userName);
				}
			}
			else
			{
				log.info(() -> { return "Self password change request by user "+userName+" for application "+_applicationName; });
				setPasswordInPermanentMode(userName, connection, password);

			}

		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception while changing password of user " +userName +" for Application : "
					+ _applicationName ; },e);
			throw new ConnectorException(e);
		}

	}
	
	/**
	 * Builds a new account from the attribute requests. An empty request list is rejected, and a
	 * request that is not an account request does nothing.
	 */
	public void create(AbstractRequest req , Connection connection) throws ConnectorException, SQLException
	{
		LoggerUtil.setOperation(LoggerUtil.opCreate);
		
		AccountRequest accReq;
		List attrReqToProv ;
		ListIterator itrProvList = null;

		if(req.isAccountRequest())
		{
			accReq = (AccountRequest)req;
			attrReqToProv = accReq.getAttributeRequests();
			if (Util.size(attrReqToProv) > 0)
			{
				itrProvList = attrReqToProv.listIterator();
				//As this is create operation so setting operation to false.
				handleAttributeRequestAccount(connection , itrProvList, req , null , null , false);
			}
			else
			{
            	String errorMsg = "Account request for create operation is empty";
            	log.error(()-> { return errorMsg; });
				throw new ConnectorException(errorMsg);
			}
		}
	}

}
