package eldevan.connector.unix;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;

/**
 * Connector for managing UNIX accounts and groups over SSH.
 */
public class UnixConnector extends AbstractConnector {
  private static ConnectorLogger log;

	protected boolean isCreateAccount;
	protected  Aggregation  aggregation;
	protected SshCommunicator m_objSshComm;
	protected Map<String, Object> m_defaultCommandInfo;

	protected Map<String, Map<String, Object>>  accounts;

	protected Map<String, Map<String, Object>> groups;

	private int m_nUserPage;
	private int m_nGroupPage;
	private boolean m_bMoreUsers1;
	private boolean m_bMoreGroups;
	private Iterator<Map<String, Object>> it;
	private List<Item> finalItems;

	// One aggregated object: its identity and its attributes
	class AggrObject {
		String identityAttr;
		Map<String, Object> attMap;
	}

	// Loads the next page of objects and returns an iterator over it
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {

		try {
			// When there are no more objects, the page counter goes back to 1 and the current
			// iterator is returned unchanged.
			if ("account".equals(objectType)) {
				if (!m_bMoreUsers1) {
					m_nUserPage = 1;
				} else {
					this.it = getObjectsMap().values().iterator();
				}
			} else if ("group".equals(objectType)) {
				if (!m_bMoreGroups) {
					m_nGroupPage = 1;
				} else {
					this.it = getObjectsMap().values().iterator();
				}
			}
		} catch (ConnectorException ex) {
			log.error(() -> "Aggregation failed for " + objectType + ". " + ex.getMessage(), ex);
			close();
			throw ex;
		} catch (Exception ex) {
			ConnectorException t = new ConnectorException("Aggregation failed for " + objectType + ". " + ex.getMessage(), null, ex);
			log.error(() -> t.getMessage(), t);
			close();
			throw t;
		}

		return it;
	}

	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> itc){
			this.itc = UnixConnector.this.it;
		}
		/**
		 * When the current page is used up, the next one is loaded before answering, so an empty
		 * page still ends the iteration.
		 */
		public boolean hasNext(){
			if(!it.hasNext()){
				it = IterateNextPage(null);
				return it.hasNext();
			}
			return it.hasNext();
		}

		@SuppressWarnings("unchecked")
		public Map<String, Object> next(){
			// Each returned object is removed from the collection behind the current page.
			obj = it.next();
			if(obj!=null)
				remove();
			return obj;
		}
		public void remove(){
			it.remove();
		}
	};

	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		// Both counters are reset so every new iteration starts from page 1.
		m_nUserPage = 1;
		m_nGroupPage = 1;
		// load the first page of accounts or groups
		Throwable t;
		try {
			// The first page is copied into a list, so a later clear() of the shared map does not
			// touch it.
			it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator();
		} catch (ConnectorException ex) {
			log.error(() -> "Aggregation failed for " + objectType + ". " + ex.getMessage(), ex);
			close();
			throw ex;
		} catch (Exception ex) {
			t = new ConnectorException("Aggregation failed for " + objectType + ". " + ex.getMessage(), null, ex);
			log.error(() -> t.getMessage(), t);
			close();
			throw (ConnectorException) t;
		}

		return new PagingIterator(it);
	}


	/**
	 * Loads at most one object per call: the shared map is cleared first, so each page holds one
	 * account or group. A null from the aggregation marks the end of the data.
	 */
	private Map<String, Map<String, Object>> getObjectsMap()
	{
		// The aggregation is initialised lazily on the first page, for the current object type.
		if (! aggregation.isInitDone())
			aggregation.init(objectType);

		if ("account".equals(objectType))
		{
			accounts.clear();
			AggrObject account = aggregation.getAccount();
			if(account != null)
				accounts.put(account.identityAttr, account.attMap);
			else
				m_bMoreUsers1 = false;

			return accounts;
		}
		else if ("group".equals(objectType))
		{
			groups.clear();
			AggrObject group = aggregation.getGroup();
			if(group != null)
				groups.put(group.identityAttr, group.attMap);
			else
				m_bMoreGroups = false;

			return groups;
		}

		// Any object type other than account or group is rejected here.
		throw new InvalidConfigurationException("Unhandled object type: "+objectType, null, null);
	}


	public Result createAccount(String userName, List<Item> items){
		Result result = new  Result(Result.Status.Committed);
		// This runs before the command is built, and the command reads the finalItems field rather
		// than items.
		checkForListAttribute(userName, items, true, true);
		isCreateAccount = true;
		CommandBuilder cmdObj = new CommandBuilder("create.account",config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand(userName,finalItems);/*construct the command*/
		//createAccount executes a command get result and throws an exception for non zero result, else returns Result object
		m_objSshComm.setCommand(cmd.getCommandString());
		log.debug(() -> "Command - Add User: " + cmd.getCommandString());
		String strResult = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		// Only a status of exactly "0" counts as success, so values like " 0" or "00" fail. A
		// failure throws before the password is set.
		if((strStatus.matches("0")) == false){
				throw new InvalidResponseException("Command failed. Status: "+strStatus+" , Output: "+strResult,"Make sure standalone command works with " +
						"the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
		Result passwdResult = setInitialPassword(userName,finalItems);
		result.add(passwdResult.getMessages());
		
		String connectorCode = "";
		String tagValue = config.getString("ConnectorCode");
		if (tagValue != null)
			connectorCode = tagValue;

		// Aging attributes are set only for LINUX or SOLARIS codes, in any case. A missing
		// ConnectorCode skips this step.
		if ((connectorCode.equalsIgnoreCase("LINUX"))
		|| (connectorCode.equalsIgnoreCase("SOLARIS"))) {
			Result agingAttributeResult = setAddnlAttr(userName, finalItems);
			result.add(agingAttributeResult.getMessages());
		}
		
		return result;
	}
	
	public Result createGroup(String userName, List<Item> items){
		Result result = new  Result(Result.Status.Committed);
		checkForListAttribute(userName, items, true, false);
		CommandBuilder cmdObj = new CommandBuilder("create.group",config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand(userName,finalItems);/*construct the command*/
		//createGroup executes a command get result and throws an exception for non zero result, else returns Result object
		m_objSshComm.setCommand(cmd.getCommandString());
		log.debug(() -> "Command - Add Group: " + cmd.getCommandString());
		String strResult = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		if((strStatus.matches("0")) == false)
		{
			throw new InvalidResponseException("Command failed. Status: "+strStatus+" , Output: "+strResult,"Make sure standalone command works with " +
					"the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
		return result;
	}
	
	public String getOldAccountAttributeValue(String userName, String key, Boolean account){
		String value ="";
		return value;
	}

	public boolean isMultiAttribute(String key, Boolean account){
		Schema objSchema;
		// A null account flag throws on unboxing.
		if(account){
			objSchema = config.getSchema("account");
		}else{
			objSchema = config.getSchema("group");
		}
		List<Schema.Attribute> mappedAttrs =objSchema.getAttributes();
		Iterator<Schema.Attribute> mappedAttrsIter =mappedAttrs.iterator();
		boolean multi=false;
		while (mappedAttrsIter.hasNext())
		{
			Schema.Attribute mappedAttr = (Schema.Attribute)mappedAttrsIter.next();
			String name=mappedAttr.getName();
			// The schema name is used as a regular expression that must match the whole key. The
			// result is false when no attribute matches.
			if(key.matches(name))
		    {
				if(mappedAttr.isMulti())
				{
					log.debug(() -> "Attribute: " + key + " is multi attribute.");
					return true;
				}
		   }
		}
		return multi;
	}

	public int isExistingItem(List<Item> items,String searchKey)
	{
		int index=0;
		for( Item item : items ) {
			String key=item.getName();
			// searchKey is a regular expression matched against the whole name. The first match's
			// index is returned, or -1 if there is none.
			if(key.matches(searchKey))
			       return index;
		index++;
		}
		return -1;
	}
}
