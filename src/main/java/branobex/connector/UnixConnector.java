package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class UnixConnector extends DelimitedFileConnector
{
	private static ConnectorLogger log = ConnectorLogger.getLogger(UnixConnector.class);
        
    private static char UNIX_DELIMITER = ':';

	public static final String CONNECTOR_TYPE = "Unix";

    /**
	 * Configuration information for this connector
	 */
	public static final String CONFIG_PASSWD_FILE     		= "passwdfile";
	public static final String CONFIG_GROUP_FILE  			= "groupfile";

	private String CONFIG_USE_GROUP_FILE					= "readUsersGroupsFromFile";      // can be used to force lookup from file under /etc/group
	private String CONFIG_USE_PASSWD_FILE					= "readGroupPrimaryMembersFromFile"; // can be used to force lookup from file under /etc/passwd

	// Domain Attributes
	public static final String ATTR_USER_NAME				= "userName";
	public static final String ATTR_USER_ID 	    		= "userId";
	public static final String ATTR_HOME_DIR				= "homeDirectory";
	public static final String ATTR_SHELL					= "shell";
	public static final String ATTR_INFO					= "userIdInfo"; 
	public static final String ATTR_PRIMARY_GROUP_ID		= "primaryGroupId";
	public static final String ATTR_PRIMARY_GROUP_NAME		= "primaryGroupName";
	
	// the null entry skips the password column of the passwd file
	private static final String [] userAttrOrder = {
		ATTR_USER_NAME,
		null,
		ATTR_USER_ID,
		ATTR_PRIMARY_GROUP_ID,
		ATTR_INFO,
		ATTR_HOME_DIR,
		ATTR_SHELL
	};
	

	// Domain Attributes
	private static final String ATTR_GROUP_NAME				= "groupName";
	private static final String ATTR_GROUP_ID 	    		= "groupId";
	private static final String ATTR_GROUP_MEMBERS			= "members";
	
	// the null entry skips the password column of the group file
	private static final String [] groupAttrOrder = {
		ATTR_GROUP_NAME,
			null,
			ATTR_GROUP_ID,
			ATTR_GROUP_MEMBERS
	};

	private InputStream _groupStream;
	private InputStream _passwdStream;
	private List<Map<String, Object>> _groupCache;
	private Map<String, HashSet<String> > _primaryGroupMappingCache;
	
	public UnixConnector(Application application)
	{
		super(application);
		_primaryGroupMappingCache = null;
		_groupCache = null;
		_groupStream = null;
		_passwdStream = null;
	}

	/**
	 * identifies the connector type or description
	 *
	 */
	@Override
	public String getConnectorType()
	{
		return CONNECTOR_TYPE;
	}

	@Override
	public List<Application.Feature> getSupportedFeatures()
	{
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		//this connector does not support random access to accounts
		features.add(Application.Feature.NO_RANDOM_ACCESS);

		return features;
	}
	
	@Override
	public List<Schema> getDefaultSchemas()
	{
		List<Schema> schemaList = new ArrayList<Schema>();

		Schema schema = new Schema("account", "User");
		schema.setDisplayAttribute(ATTR_USER_NAME);
		schema.setIdentityAttribute(ATTR_USER_NAME);
		schema.addAttributeDefinition(ATTR_USER_ID, "string", "User Id");		
		schema.addAttributeDefinition(ATTR_USER_NAME, "string", "User Name");
		schema.addAttributeDefinition(ATTR_HOME_DIR, "string", "Home Directory");
		schema.addAttributeDefinition(ATTR_SHELL, "string", "Login Shell");
		schema.addAttributeDefinition(ATTR_INFO, "string", "User Information");
		schema.addAttributeDefinition(ATTR_PRIMARY_GROUP_ID, "string", "Primary Group Id");
		schema.addAttributeDefinition(ATTR_PRIMARY_GROUP_NAME, "string", "Primary Group Name");
		
		AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups a user is assigned");
		groups.setMultiValued(true);
		schema.addAttributeDefinition(groups);

		schemaList.add(schema);
		
		schema = new Schema("group", "group");
		schema.setDisplayAttribute(ATTR_GROUP_NAME);
		schema.setIdentityAttribute(ATTR_GROUP_NAME);
		schema.addAttributeDefinition(ATTR_GROUP_NAME, "string", "Group Name");
		schema.addAttributeDefinition(ATTR_GROUP_ID, "string", "Group Id");		
		
		AttributeDefinition members = new AttributeDefinition(ATTR_GROUP_MEMBERS, "string", "List of users assigned to this group, either directly or from primary group assignment");
		members.setMultiValued(true);
		schema.addAttributeDefinition(members);
		
		schemaList.add(schema);

		return schemaList;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes()
	{
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		// Locally mounted is the default
		config.add(new AttributeDefinition("filetransport", "string", "Which file transport should be used when retrieving files from this application. (local, scp, ftp)", true, "local"));
		
		config.add(new AttributeDefinition("host", "string", "Unix server host name, only required when trasnfering the file using ftp or scp."));
		config.add(new AttributeDefinition("transportUser", "string", "User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports."));
		config.add(new AttributeDefinition("transportUserPassword", "secret", "User's password."));

		config.add(new AttributeDefinition(CONFIG_PASSWD_FILE, "string", "Location of the passwd file for this unix server.", true, "/etc/passwd"));
		config.add(new AttributeDefinition(CONFIG_GROUP_FILE, "string", "Location of the group file for this unix server.", true, "/etc/group"));

		List<AttributeDefinition> pconfigs = getPartitionConfigs();
		if (pconfigs != null)
		{
			config.addAll(pconfigs);
		}

		return config;
	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options) throws ConnectorException
	{
		Schema schema = getSchema(objectType);
		String fileAttr = getTargetFileAttributeName(schema);
		
		CloseableIterator iterator = null;
		InputStream in = null;
		try {
			String fileName = getRequiredStringAttribute(fileAttr);
			in = getFileStream(fileName);
			if (in == null)
				throw new ConnectorException("Unable to open filestream  for file: " + fileName);
    
			iterator = getIterator(in, schema, options);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
		
        return iterator;
    }
    
    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream in, Schema schema, Map<String, Object> options) throws ConnectorException
	{
		return new UnixDelimitedIterator(in, schema, options);
	}

	@Override
	public String getFileName(Schema schema) throws ConnectorException
	{
		String fileName = (String)getSchemaConfig(schema, "file");
		if (fileName == null) {
			String fileAttr = getTargetFileAttributeName(schema);
			try {
				fileName = getRequiredStringAttribute(fileAttr);
			} catch (GeneralException ge) {
				throw new ConnectorException(ge);
			}
		}		
		return fileName;
	}

	private String getTargetFileAttributeName(Schema schema)
	{
		String attrName = null;
		String type = schema.getObjectType();
		if (type != null) {
			if ("account".compareTo(type) == 0) {
				attrName = CONFIG_PASSWD_FILE;
			} else if ("group".compareTo(type) == 0) {
				attrName = CONFIG_GROUP_FILE;
			}
		}		
		return attrName;
	}
	
	@Override
	public List<String> getColumnNames(Schema schema) throws ConnectorException
	{
		List<String> cols = super.getColumnNames(schema);
		
		if (Util.size(cols) == 0) {
			if (isAccount(schema))
				cols = Arrays.asList(userAttrOrder);
			else
				cols = Arrays.asList(groupAttrOrder);
		}

		return cols;
	}

	protected UnixDelimitedMapIterator getAccountIterator() throws ConnectorException
	{
		InputStream accountStream = null;
		try {
			String accountFile = getRequiredStringAttribute(CONFIG_PASSWD_FILE);
			accountStream = getFileStream(accountFile);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
		
		return getAccountIterator(accountStream);
	}
	
	protected UnixDelimitedMapIterator getAccountIterator(InputStream accountStream) throws ConnectorException
	{
		UnixDelimitedMapIterator iterator = new UnixDelimitedMapIterator(accountStream, getSchema("account"), null);
		
		return iterator;
	}
	
	protected UnixDelimitedMapIterator getGroupIterator() throws ConnectorException
	{
		InputStream groupStream = null;
		try {
			String groupfile = getRequiredStringAttribute(CONFIG_GROUP_FILE);
			groupStream = getFileStream(groupfile);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
		
		return getGroupIterator(groupStream);
	}
	
	protected UnixDelimitedMapIterator getGroupIterator(InputStream groupStream) throws ConnectorException
	{
		UnixDelimitedMapIterator iterator = new UnixDelimitedMapIterator(groupStream, getSchema("group"), null);
		
		return iterator;
	}
	
	private void closeStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			log.error(() -> "Error closing stream.", e);
		}		
	}
	@Override
	protected void closeResources() {
		closeStream(_groupStream);
		closeStream(_passwdStream);
		super.closeResources();
		_groupStream = null;
		_passwdStream = null;
	}
	
	private class UnixDelimitedMapIterator extends DelimitedContentsIterator
	{
		Map<String, Object> _nextMap = null;
		
		public UnixDelimitedMapIterator(InputStream in, Schema schema, Map<String, Object> options) throws ConnectorException
		{
			super(UNIX_DELIMITER, in, schema, options);
			
		}
		
		@Override
		public synchronized boolean hasNext()
		{
			boolean hasNext = false;
			try {
				
				Map<String, Object> next = getNextCompleteRecord();
				
				if (next == null) {
					hasNext = false;
				} else {
					_processed++;
					printProgress();
					_nextMap = next;	
					if (_nextMap != null) 
					{
						log.debug(() -> "Next record: " + toXml(_nextMap));
						hasNext = true;
					}
				}
					
			} catch (ConnectorException e) {
				throw new RuntimeException(e);
			} catch (GeneralException ge) {
				throw new RuntimeException(ge);
			}
			
			if (!hasNext) {
				_iteratedToEnd = true;
				log.debug(() -> "Returned [" + _returned + "], Merged [" + _merged + "], Processed [" + _processed + "]");
			}
			
			return hasNext;
		}
		
		public Map<String, Object> getNextMap() {
			return _nextMap;
		}

	}
	
	public class UnixDelimitedIterator extends DelimitedContentsIterator
	{
	
		public UnixDelimitedIterator(InputStream in, Schema schema, Map<String, Object> options) throws ConnectorException 
		{
			super(UNIX_DELIMITER, in, schema, options);
		}
		
		@Override
		public Map<String, Object> buildMap(List<String> columnValues, List<String> columnNames) throws ConnectorException {
			Map<String, Object> objMap = null;
			
			try {
				objMap = super.buildMap(columnValues, columnNames);
				
				Schema schema = getSchema();
				
				if (isAccount(schema)) 
				{
					AttributeDefinition def = schema.getAttributeDefinition("groups");
					if (def != null) {
						List<String> groups = buildGroupList(objMap);
						if (Util.size(groups) > 0)
							objMap.put("groups", groups);
					}
				} else if (isGroup(schema)) {
					AttributeDefinition def = schema.getAttributeDefinition("members");
					if (def != null) {
						List<String> members = buildMemberList(objMap);
						if (Util.size(members) > 0)
							objMap.put("members", members);						
					}
				}
				
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}
			
			return objMap;
		}

		private List<String> buildGroupList(Map<String, Object> map) throws ConnectorException {
			List<String> groups = null;
			
			boolean useFile = getBooleanAttribute(CONFIG_USE_GROUP_FILE);
			if (useFile) {
				groups = lookupGroupsFromFile(map);
			} else {
				groups = lookupGroupsFromMemory(map);
			}
			
			return groups;
		}

		private InputStream getLocalGroupStream() throws ConnectorException {
			try {
				String groupfile = getRequiredStringAttribute(CONFIG_GROUP_FILE);
				if (_groupStream == null) {
					_groupStream = getFileStream(groupfile);
					if (_groupStream == null) {
						throw new ConnectorException("Unable to open filestream  for file: " + groupfile);
					}
					_groupStream.mark(0);
				} else {
					try {
						_groupStream.reset();
					} catch (Exception e) {
						log.error(() -> "Exception while attempting to rewind. Reloading from stream.", e);
						closeStream(_groupStream);
						_groupStream = null;
						_groupStream = getFileStream(groupfile);
					}
				}
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}

			return _groupStream;			
		}
		
		private List<String> lookupGroupsFromFile(Map<String, Object> account) throws ConnectorException {

			List<String> groups = new ArrayList<String>();
			
			InputStream groupStream = getLocalGroupStream();
			if (groupStream != null) {
				UnixDelimitedMapIterator it = null;
				try {
					it = getGroupIterator(groupStream);
				
					Map<String, Object> group;
					while (it.hasNext()) 
					{
						group = it.getNextMap();
						updateUsersGroups(group, account, groups);
					}
				}finally {
					if (it != null) {
						it.close();
					}
					it = null;
				}
			} else {
				/* File stream should not be null.. log an error that entire thing failed to generate*/
				log.error(() -> "Group stream was null when trying to read group file.");
			}
			
			return (groups.size() > 0 ? groups : null);
			
		}

		private List<String> lookupGroupsFromMemory(Map<String, Object> account) throws ConnectorException {
			List<String> groups = new ArrayList<String>();
			
			if (_groupCache == null) {
				_groupCache = new ArrayList<Map<String, Object>>();
				UnixDelimitedMapIterator it = null;
				try {
					it = getGroupIterator();
					Map<String, Object> group;
					while (it.hasNext()) 
					{
						group = it.getNextMap();
						_groupCache.add(group);
						updateUsersGroups(group, account, groups);
					}
				}finally {
					if (it != null) {
						it.close();
					}
					it = null;
				}
			} else {
				if (Util.size(_groupCache) > 0) {
					for (Map<String, Object> group : _groupCache) 
					{
						updateUsersGroups(group, account, groups);
					}					
				}
			}
			
			return(Util.size(groups) > 0 ? groups : null);
		}

		private void updateUsersGroups(Map<String, Object> group, Map<String, Object> account, List<String> groups) {
			String memberName = (String)account.get(ATTR_USER_NAME);
			
			String groupName = (String)group.get(ATTR_GROUP_NAME);
			
			// process explicit members
			if (inMemberList(group, memberName)) {
				if (!groups.contains(groupName))
					groups.add(groupName);
			}
			
			// also check the group's id to see if this account's primary group 
			// matches
			String usersPrimaryGroup = (String)account.get(ATTR_PRIMARY_GROUP_ID);
			 if (usersPrimaryGroup != null) {
				 String groupsId = (String)group.get(ATTR_GROUP_ID);
				 if (groupsId != null) {
					 if (usersPrimaryGroup.compareTo(groupsId) == 0) {
						 if (!groups.contains(groupName))
							 groups.add(groupName);
						 
						 account.put(ATTR_PRIMARY_GROUP_NAME, groupName);
					 }
				 }
			 } else {
				 log.error(() -> "Account [" + memberName + "] did not have a primary group id.");
			 }
		}

		private boolean inMemberList(Map<String, Object> group, String memberName) {
			boolean member = false;
			
			String memberString = (String)group.get(ATTR_GROUP_MEMBERS);
			List<String> members = null;
			if (Util.getString(memberString) != null)
				members = buildStringList(memberString, true);
			if (Util.size(members) > 0) {
				if (members.contains(memberName))
					member = true;
			}
			
			return member;
		}

		private List<String> buildMemberList(Map<String, Object> group) throws ConnectorException {
			List<String> members = null;
			
			String memberString = (String)group.get(ATTR_GROUP_MEMBERS);
			if (Util.getString(memberString) != null)
				members = buildStringList(memberString, true);
			if (members == null)
				members = new ArrayList<String>();
			
			addInPrimaryGroupReferences(group, members);
				
			return (Util.size(members) > 0 ? members : null);
		}

		private void addInPrimaryGroupReferences(Map<String, Object> group, List<String> members)
				throws ConnectorException {
			boolean useFile = getBooleanAttribute(CONFIG_USE_PASSWD_FILE);
			if (useFile)
				lookupPrimaryGroupUsersFromFile(group, members);
			else
				lookupPrimaryGroupUsersFromMemory(group, members);				
		}

		private InputStream getLocalUserStream() throws ConnectorException {
			try {
				String filename = getRequiredStringAttribute(CONFIG_PASSWD_FILE);
				if (_passwdStream == null) {
					_passwdStream = getFileStream(filename);
					if (_passwdStream == null) {
						throw new ConnectorException("Unable to open filestream  for file: " + filename);
					}
					_passwdStream.mark(0);
				} else {
					try {
						_passwdStream.reset();
					} catch (Exception e) {
						log.error( () -> "Exception : while attempting to rewind. Reloading from stream.", e);
						closeStream(_passwdStream);
						_passwdStream = null;
						_passwdStream = getFileStream(filename);
					}
				}
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}

			return _passwdStream;
		}
		
		private void lookupPrimaryGroupUsersFromFile(Map<String, Object> group, List<String> members) throws ConnectorException {
			InputStream userStream = getLocalUserStream();
			
			if (userStream != null) {
				String groupId = (String)group.get(ATTR_GROUP_ID);
				UnixDelimitedMapIterator it = null;

				try {
					it = getAccountIterator(userStream);

					Map<String, Object> account;
					while (it.hasNext()) 
					{
						account = it.getNextMap();
						String userId = (String) account.get(ATTR_USER_NAME);

						String usersPrimaryGroup = (String)account.get(ATTR_PRIMARY_GROUP_ID);

						if (usersPrimaryGroup != null && groupId != null && usersPrimaryGroup.compareTo(groupId) == 0) {
							if (!members.contains(userId))
								members.add(userId);
						}
					}
					
				}finally {
					if (it != null) {
						it.close();
					}
					it = null;
				}
			} else {
				/* File stream should not be null.. log an error that entire thing failed to generate*/
				log.error( () -> "Group stream was null when trying to read group file.");
			}
		}
		
		private void lookupPrimaryGroupUsersFromMemory(Map<String, Object> group, List<String> members) throws ConnectorException {
			if (_primaryGroupMappingCache == null)
				fillUserCache();
			
			String groupId = (String)group.get(ATTR_GROUP_ID);
			if (groupId != null) {
				HashSet<String> primaryGroupUsers = _primaryGroupMappingCache.get(groupId);
				if (Util.size(primaryGroupUsers) > 0) {
					for (String name : primaryGroupUsers) {
						if (!members.contains(name)) {
							members.add(name);
						}
					}
				}
			} else {
				log.warn(()->"Group encountered without an id. [" + (String)group.get(ATTR_GROUP_NAME) + "]");
			}
	
		}
		
		private void fillUserCache() throws ConnectorException {
			_primaryGroupMappingCache = new HashMap<String, HashSet<String> >();
			HashSet<String> currentMembers = null;
			
			UnixDelimitedMapIterator it = null;
			try {
				it = getAccountIterator();
				Map<String, Object> account;
				while (it.hasNext()) 
				{
					account = it.getNextMap();
					String userId = (String) account.get(ATTR_USER_NAME);
					String usersPrimaryGroup = (String)account.get(ATTR_PRIMARY_GROUP_ID);
				
					currentMembers = _primaryGroupMappingCache.get(usersPrimaryGroup);
					if (currentMembers == null)
						currentMembers = new HashSet<String>();
					
					if (!currentMembers.contains(userId))
						currentMembers.add(userId);
					
					_primaryGroupMappingCache.put(usersPrimaryGroup, currentMembers);
				}
			}finally {
				if (it != null) {
					it.close();
				}
				it = null;
			}
		}

	}
}
