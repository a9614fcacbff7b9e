package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Result;
import eldevan.connector.servicenow.request.GetRecordsRequest;

/**
 * serviceNow specific connector class
 */
public class ServiceNowConnector extends AbstractConnector
{
	private static ConnectorLogger log;
	private Map<String, List<String>> userHasRoles;
	private Map<String, List<String>> userHasGroups;
	private Set<String> connectionModifiedUsers; 
	private Integer _pageSize;
	private String aggregationStartTime;
	private boolean useImportSetApiInDelete;

	/**
	 * 
	 * enables provided account
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return
	 */
	@Override
	public Result enable(String nativeIdentifier, Map <String, Object> options)
	{
		log.info(() -> "Enable the account '" + nativeIdentifier + "'.");
		Result res = new Result(Result.Status.Committed);
		try
		{
			// Configuration, REST service and session are set up in this order before any request
			// is made.
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;
			jsonObj.put("active", true);
			jsonObj.put("user_sys_id", nativeIdentifier);
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			// With no endpoint configured, no request is sent and the result stays Committed.
			if (!Util.isNullOrEmpty(endPoint))
				executeRequest(endPoint, jsonObj);
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Failed to enable the account '" + nativeIdentifier + "'.", e);
			// ConnectorException is rethrown unchanged so it is not wrapped twice.
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Failed to enable the account '" + nativeIdentifier + "'.", null, e);

			log.error(() -> "Failed to enable the account '" + nativeIdentifier + "'.", ex);

			throw ex;
		}

		return res;
	}

	/**
	 * 
	 * disables provided account
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return
	 */
	@Override
	public Result disable(String nativeIdentifier, Map <String, Object> options)
	{
		log.info(() -> "Disable the account '" + nativeIdentifier + "'.");
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;
			jsonObj.put("active", false);
			jsonObj.put("user_sys_id", nativeIdentifier);
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			if (!Util.isNullOrEmpty(endPoint))
				executeRequest(endPoint, jsonObj);
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Failed to disable the account '" + nativeIdentifier + "'.", e);
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Failed to disable the account '" + nativeIdentifier + "'.", null, e);

			log.error(() -> "Failed to disable the account '" + nativeIdentifier + "'.", ex);

			throw ex;
		}

		return res;
	}

	/**
	 * 
	 * Unlocks the provided account
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return
	 */
	@Override
	public Result unlock(String nativeIdentifier, Map <String, Object> options)
	{
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;
			// Unlock only clears locked_out; the active flag is left as it is.
			jsonObj.put("locked_out", false);
			jsonObj.put("user_sys_id", nativeIdentifier);
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			if (!Util.isNullOrEmpty(endPoint))
				executeRequest(endPoint, jsonObj);
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Failed to unlock the account '" + nativeIdentifier + "'.", e);
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Failed to unlock the account '" + nativeIdentifier + "'.", null, e);

			log.error(() -> "Failed to unlock the account '" + nativeIdentifier + "'.", ex);

			throw ex;
		}
		return res;
	}

	@Override
	public Result delete(String nativeIdentifier, Map <String, Object> options)
	{
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;

			// Object types other than account and group send nothing and still return Committed.
			if ("account".equals(objectType))
			{
				// if in configuration user tries to perform delete using
				// import
				// set api
				if (this.useImportSetApiInDelete)
				{
					// The import set path sends the ID inside a payload; the direct path below
					// passes it as the identifier.
					endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser_d");
					jsonObj.put("user_sys_id", nativeIdentifier);
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, jsonObj);
				}
				else
				{
					endPoint = getEndPointUrl("sys_user");
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, nativeIdentifier);
				}
			}
			else if ("group".equals(objectType))
			{
				// if in configuration user tries to perform delete using
				// import set api
				if (this.useImportSetApiInDelete)
				{
					endPoint = getEndPointUrl("x_sapo_iiq_connect_sysusergroup_d");
					jsonObj.put("group_sys_id", nativeIdentifier);
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, jsonObj);
				}
				else
				{
					endPoint = getEndPointUrl("sys_user_group");
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, nativeIdentifier);
				}
			}
		}
		catch (final ConnectorException e)
		{
			log.error(() -> new StringBuilder("Failed to delete the ").append(objectType).append(" '").append(nativeIdentifier)
					.append("'.").toString(), e);

			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException(new StringBuilder("Failed to delete the ").append(objectType)
					.append(" '").append(nativeIdentifier).append("'.").toString(), null, e);

			log.error(() -> ex.getMessage(), ex);

			throw ex;
		}
		return res;
	}

	private String buildResourcePath(String refObject, String nativeIdentifier)
	{
		// String.valueOf turns a null refObject into "null"; ("sys_user", "abc") gives
		// "sys_user/abc".
		String res = new StringBuilder(String.valueOf(refObject)).append("/").append(nativeIdentifier).toString();
		return res;
	}

	/**
	 * 
	 * aggregates account and group objects
	 * 
	 * @param filter
	 * @return
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
	{
		List <Map <String, Object>> returnList;
		returnList = null;
		try
		{
			getConfigParam();
			getRestService();

			// Taken before the caches are built and the first block is fetched, formatted in UTC
			// as "yyyy-MM-dd HH:mm:ss".
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			aggregationStartTime = sdf.format(date);

			createCaches();
			GetRecordsRequest request = createQueryRequest();
			returnList = getNextBlock(request);

			// Pending users are merged only on a short page, i.e. the last block of a delta
			// account run. Filling stops at _pageSize, so a page of 100 with 97 records takes at
			// most 3 users and leaves the rest in the set.
			if (this.isDeltaEnabled() && (returnList.size() < _pageSize) && (!this.connectionModifiedUsers.isEmpty()))
			{
				returnList = getConnectionModifiedUsers(returnList);
			}
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Aggregation failed. Object type: " + getObjectType() + " .", e);
			// The connection is closed before rethrowing, so a failed aggregation leaves no open
			// session behind.
			this.close();
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Aggregation failed. Object type:  " + getObjectType() + " .", null, e);

			log.error(() -> ex.getMessage(), ex);
			this.close();
			throw ex;
		}
		return new PagedIterator(returnList.iterator());
	}

	public boolean isDeltaEnabled()
	{
		boolean isDelta = false;
		// supports only for account aggregation if delta enabled
		if (config.getBoolean("deltaAggregation") && !Util.isNullOrEmpty(config.getString("lastAggrgationDateTime")) && ("account".equals(objectType)))
		{
			isDelta = true;
		}
		return isDelta;
	}

	/**
	 * Adds the users whose connections were modified to the return list, up
	 * to the page size, as incomplete final updates carrying their cached
	 * groups and roles. Each added user is removed from the pending set.
	 * 
	 * @param returnList
	 */
	private List<Map<String, Object>> getConnectionModifiedUsers(List<Map<String, Object>> returnList)
	{
		Map <String, Object> objectMap = null;
		for (Iterator<String> iter = this.connectionModifiedUsers.iterator(); iter.hasNext();)
		{
			objectMap = new HashMap<String, Object>();

			String userID = iter.next();

			// Checked after iter.next() but before iter.remove(), so the user read here stays in
			// the pending set for a later page.
			if (returnList.size() == this._pageSize)
			{
				break;
			}
			// Empty IDs are skipped without removal, so they stay in the set and are never
			// emitted.
			if (userID.isEmpty())
			{
				continue;
			}
			if ((this.userHasGroups != null) && (this.userHasGroups.get(userID) != null))
			{
				objectMap.put("groups", this.userHasGroups.get(userID));
			}
			else
			{
				// The key is always present; a user with no cached groups is sent with an explicit
				// null value.
				objectMap.put("groups", null);
			}
			if ((this.userHasRoles != null) && (this.userHasRoles.get(userID) != null))
			{
				objectMap.put("roles", this.userHasRoles.get(userID));
			}
			else
			{
				// As with groups, a missing roles entry is sent as an explicit null.
				objectMap.put("roles", null);
			}
			objectMap.put("sys_id", userID);
			// Only the ID, groups and roles are filled in, so the record is flagged incomplete and
			// as a final update.
			objectMap.put("incomplete", true);
			objectMap.put("finalUpdate", true);
			returnList.add(objectMap);
			// Removing through the iterator keeps the loop valid while the set shrinks.
			iter.remove();
		}
		return returnList;
	}

}
