package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

public class SiebelConnector extends AbstractConnector {

	private static ConnectorLogger log = new ConnectorLogger(SiebelConnector.class);

	/**
	 * Business object and business component names used for the group lookup.
	 */
	String curBusObj;
	String curBusComp;

	/**
	 * Field used as the search spec for the group lookup.
	 */
	String curSrchAttr;

	private int m_nUserPage = 1;
	private int m_nGroupPage = 1;
	private Iterator<Map<String, Object>> it;

	/**
	 * Reads a group from Siebel by its identifier.
	 *
	 * @param nativeIdentifier - value searched for in the group search field
	 * @param dataBean - open connection object
	 * @return map containing group attributes
	 * @throws ObjectNotFoundException if no record matches
	 */
	Map<String, Object> getGroup(String nativeIdentifier, SiebelDataBean dataBean)
	{
		SiebelBusObject oGroupBusObj = null;
		SiebelBusComp oGroupBusComp = null;
		SiebelPropertySet oPsDR_Header = null;
		SiebelPropertySet lPS_values = null;
		Map<String, Object> account = null;
		String searchAttr = null;

		try
		{
			config.getSchema("account");
			searchAttr = getGroupAttribute();

			Schema groupSchema = config.getSchema("group");
			List<Schema.Attribute> lookupList = groupSchema.getAttributes();

			// Must run before curBusObj, curBusComp and curSrchAttr are read on the next lines.
			getMVGBusinessObjectDetails(searchAttr);
			oGroupBusObj = dataBean.getBusObject(curBusObj);
			oGroupBusComp = oGroupBusObj.getBusComp(curBusComp);
			oGroupBusComp.setViewMode(3);
			oGroupBusComp.setSearchSpec(curSrchAttr, nativeIdentifier);
			oPsDR_Header = dataBean.newPropertySet();
			lPS_values = dataBean.newPropertySet();

			//Populating the lookup fields as they will be returned in the result set
			String value = null;
			for(Schema.Attribute attribute : lookupList) {

				value= attribute.getName();
				// Only the property names matter here; they list the fields to activate and later
				// fetch.
				oPsDR_Header.setProperty(value,"");
			}

			// Fields have to be activated before executeQuery or their values are not returned.
			oGroupBusComp.activateMultipleFields(oPsDR_Header);
			oGroupBusComp.executeQuery(true);

			if(oGroupBusComp.firstRecord())
			{
				groupSchema.getIdentityAttribute();

				account = new HashMap<String, Object>();
				oGroupBusComp.getMultipleFieldValues(oPsDR_Header, lPS_values);
				account.clear();

				//fetching the attribute names of Lookup fields
				for(Schema.Attribute lookupAttribute : lookupList)
				{
					final String attributeName = lookupAttribute.getName();

					// Values that are blank after trimming are left out, so a missing key means an
					// empty field.
					final String attributeValue = lPS_values.getProperty(attributeName).toString().trim();
					String userAttributeName = attributeName;

					if(attributeValue!= null && !"".equals(attributeValue))
					{

						account.put(userAttributeName, attributeValue);

					}
				}
			} // end if

			else
			{
				//throwing the exception if the object is not found
				throw new ObjectNotFoundException();
			}
		}

		catch(NullPointerException Ex)
		{
			log.error(() -> "Get AccountGroup failed with message ",Ex);
			throw new ConnectorException("Get AccountGroup failed with message : " + Ex.getMessage(), Ex);
		}
		catch(SiebelException Ex)
		{
			log.error(() -> "Get AccountGroup failed ",Ex);
			throw new ConnectorException("Get AccountGroup failed with message : " + Ex.getMessage(), Ex);
		}
		catch(ObjectNotFoundException Ex)
		{
			// Rethrown unchanged so the generic catch below does not wrap it; this catch must stay
			// before catch(Exception).
			throw Ex;
		}
		catch(Exception Ex)
		{
			log.error(() -> "Get AccountGroup failed",Ex);
			throw new ConnectorException("Get AccountGroup failed with message : " + Ex.getMessage(), Ex);
		}
		finally
		{
			// doing a cleanup
			if (oGroupBusObj != null) {
				// Both objects are released whether the lookup succeeded, found nothing or failed.
				oGroupBusObj.release();
			}
			if (oGroupBusComp != null) {
				oGroupBusComp.release();
			}
		}

		return account;
	}

	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException, IllegalArgumentException
	{
		Map<String, Object> curAccount = null;
		SiebelDataBean dataBean = new SiebelDataBean();
		boolean isConnected = false;
		try
		{
			isConnected = siebelLogin(dataBean);
			if(!isConnected)
			{
				// A failed login returns null instead of throwing.
				return null;
			}

			// Groups are read only for a non-empty identifier; in that case, and for any other
			// object type, curAccount stays null and ObjectNotFoundException is thrown below.
			if("account".equals(objectType))
			{
				curAccount = getAccount(nativeIdentifier, dataBean);
			}
			else if("group".equals(objectType) && nativeIdentifier != null && nativeIdentifier.length() != 0)
			{
				curAccount = getGroup(nativeIdentifier, dataBean);
			}

			// Cleared before logging off so that, if logoff itself throws, the catch below does
			// not try to log off a second time.
			isConnected = false;
			dataBean.logoff();
		}
		catch(SiebelException Ex)
		{
			if(isConnected)
			{
				try 
				{
					dataBean.logoff();
				}
				catch (SiebelException e) 
				{
					log.warn(() -> "Failed to logOff dataBean object. Error: "  + e.getErrorMessage());
				}
			}
			log.error(() -> "Failed to read the " + objectType + " '" + nativeIdentifier + ".", Ex);
			throw new ConnectorException("Failed to read the " + objectType + " '" + nativeIdentifier + " " + Ex.getMessage(), Ex);
		}
		catch(ObjectNotFoundException Ex)
		{
			// Passed through as is rather than wrapped as a read failure.
			throw Ex;
		}
		catch(Exception Ex)
		{
			log.error(() -> "Failed to read the " + objectType + " '" + nativeIdentifier + ".", Ex);
			throw new ConnectorException("Failed to read the " + objectType + " '" + nativeIdentifier + " " + Ex.getMessage(), Ex);
		}

		if(null == curAccount)
		{
			throw new ObjectNotFoundException();
		}

		return curAccount;
	}

	private Map<String, Object> read(String nativeIdentitifier, boolean checkedOut) throws ConnectorException, IllegalArgumentException
	{
		
		if (nativeIdentitifier == null)
			throw new IllegalArgumentException("nativeIdentitifier is required");
		
		// A null id is rejected above; checkedOut returns the stored map itself, otherwise a copy.
		Map<String, Object> account = getObjectsMap().get(nativeIdentitifier);
		return checkedOut ? account : copy(account);
	}

	/**
	 * Copies a map before returning it, we dont want calling code getting
	 * the same reference as our map
	 *
	 * @param object map to copy, may be null
	 * @return a new map with the same entries, or null
	 */
	private Map<String, Object> copy(Map<String, Object> object) {
		// Shallow copy: the entries are new, but the values are the same objects.
		return object != null ? new HashMap<String,Object>(object) : null;
	}

	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
		// Each new iteration starts again from page 1.
		m_nUserPage = 1;
		m_nGroupPage = 1;
		
		// Iterates a copy of the values, so removals during iteration do not touch the stored map.
		it = new ArrayList<Map<String,Object>>(getObjectsMap().values()).iterator();
		return new PagingIterator(it);
	}
	
	/**
	 * Walks the current page and loads the next one once it is exhausted.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> iterator) 
		{
			this.itc = it;
		}
		
		@Override
		public boolean hasNext() 
		{
			// When the current page runs out it is replaced by the next page; an empty next page
			// ends the iteration.
			if (!it.hasNext())
			{
				it = IterateNextPage(null);
				return it.hasNext();
			}
			else
				return it.hasNext();
		}

		@Override
		public Map<String, Object> next() 
		{
			obj = it.next();
			
			// Each returned entry is removed from the page list.
			if (obj != null)
				remove();
			
			return obj;
		}
			
		@Override
		public void remove() 
		{
			it.remove();
		}
	}
}
