/*
 * Connects the connector framework's account and group operations to the Access Manager admin API
 * and to a JAAS login. Each operation calls CreateContext, which may stage PolicyDirector files
 * through init, initializes PDAdmin and opens a PDContext; the operation then shuts PDAdmin down
 * and closes the context. Aggregation is paged: the first getAccounts or getGroups call lists all
 * matching names into accntList or grpList, each call then reads and removes up to 250 of them,
 * and PagingIterator asks for a new page when the current one runs dry. PDException failures go
 * through AMExceptions, which logs them, may set shudRetry so writes return Retry, and then
 * throws.
 */
package eldevan.connector;

import com.tivoli.pd.jadmin.PDAcl;
import com.tivoli.pd.jadmin.PDAclEntryGroup;
import com.tivoli.pd.jadmin.PDAclEntryUser;
import com.tivoli.pd.jadmin.PDAdmin;
import com.tivoli.pd.jadmin.PDGroup;
import com.tivoli.pd.jadmin.PDSSOCred;
import com.tivoli.pd.jadmin.PDUser;
import com.tivoli.pd.jazn.PDAuthorizationContext;
import com.tivoli.pd.jazn.PDLoginModule;
import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessage;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRgyGroupName;
import com.tivoli.pd.jutil.PDRgyUserName;

import connector.common.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Result;
import eldevan.Schema;

public class TAMConnector extends AbstractConnector
{
    /**
     * Loaded from admin_name, admin_password and domain on every CreateContext call, so the next
     * operation picks up a changed setting; domain falls back to "Default" when it is unset.
     */
    private String       admin, adminPassword, domain;
    /**
     * Iterator over the current aggregation page, shared by iterate, IterateNextPage and
     * PagingIterator; IterateNextPage replaces it with the next page once the current one is used
     * up.
     */
    private Iterator<Map<String, Object>> it        = null;
    private String 		 strText = "";
    private Locale       locale                          = new Locale("ENGLISH","US");
    private URL          configURL                       = null;
    /**
     * One message buffer shared by every PD API call in this class; processMsgs logs and clears it
     * after calls, so messages from one call do not carry into the next.
     */
    PDMessages           msgs                            = new PDMessages();
    /**
     * Set to true by AMExceptions for one message code and reset to false at the start of every
     * CreateContext call; create, update, delete, enable, disable and setPassword read it in their
     * catch blocks to return Result.Status.Retry instead of throwing.
     */
    private Boolean      shudRetry                       = false;
	/**
	 * Directory constants for init and setupPolicyDirector; the ones ending in "/" serve as source
	 * directories and are joined to file names by plain string concatenation, so the trailing
	 * slash is needed.
	 */
	private static final String CCG_CUSTOM_DIR = "/opt/branobex/ccg/lib/custom/";
	private static final String POLICY_DIRECTOR = "PolicyDirector";
	private static final String JAVA_TMP_DIR = "java.io.tmpdir";
	private static final String PD_CFG_HOME = "pd.cfg.home";
	private static final String VA_HOME_BRANOBEX = "/home/branobex/";
	private static final String VA_HOME_BRANOBEX_TAM = "/home/branobex/TAM/";
	/**
	 * Set by setupPolicyDirector to the source directory that worked, and prefixed to config_url
	 * in CreateContext when Util.isIdentityNow() is true; otherwise it stays empty.
	 */
	private String configFileDirectory = "";


	
    public static final String PROGRAM_NAME             = "IdentityIQ";   
    /**
     * Keys of the attribute maps read and written below; they are compared with schema attribute
     * names and item names, so they must match the application schema exactly.
     */
    public static final String ATTR_USER_ID             = "userid";
    public static final String ATTR_ACL_MEMBERSHIP		= "aclpermissions";
    public static final String ATTR_FIRST_NAME          = "first_name";
    public static final String ATTR_LAST_NAME           = "last_name";
    public static final String ATTR_REGISTRYUID         = "registryUID";
    public static final String ATTR_GROUPS              = "groups";
    public static final String ATTR_DESCRIPTION         = "description";
    public static final String ATTR_NOPWDPOLICY         = "noPwdPolicy";
    public static final String ATTR_SYNCGSOCREDS        = "syncGSOCreds";
    public static final String ATTR_SSO_USER        	= "ssoUser";
    public static final String ATTR_PASSWORD_VALID      = "passwordvalid";
    public static final String ATTR_ACCOUNT_VALID      	= "accountValid";
    public static final String ATTR_GSOWEBCREDS         = "gsoWebCreds";
    public static final String ATTR_GSOGROUPCREDS         = "gsoGroupCreds";
    public static final String ATTR_PASSWORD            = "password";
    public static final String ATTR_IMPORT_FROM_REGISTRY = "importFromRegistry";
    public static final String ATTR_DEL_FROM_REGISTRY     = "deleteFromRegistry";

    
    public static final String GROUP_ATTR_NAME          = "name";
    public static final String GROUP_ATTR_MEMBERS       = "members";
    public static final String GROUP_ATTR_ACLMEMBERS	= "ACLMembers";

    /**
     * Separator inside GSO credential strings made of resource, user and an optional password,
     * e.g. "web1:alice:secret" with the default ":"; CreateContext replaces it with
     * gso_field_seperator when that is configured.
     */
    public String GSO_FLD_SEPERATOR = ":";
    
    
    
    public static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";
    public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";
    private static final String OP_PARTITION = "partition";
    public static final String CONFIG_PARTITION_MODE="partitionMode";
    /**
     * Set by checkPartitionEnabled when partitionMode is true; nothing in this class sets it back
     * to false.
     */
    private boolean _partitionEnabled = false;
    /**
     * Filled by iterate(Partition) with the partition under OP_PARTITION; iterate(Filter) reads
     * its statement only when partitioning is enabled.
     */
    private HashMap<String, Object> _partitionMap = null;
    /**
     * Partition filters for the user listing, set by iterate(Filter): searchValue holds a
     * statement without a dash and is used directly as the listUsers pattern, while strArray holds
     * the expanded range of Integers or Characters.
     */
    String searchValue = null;
    ArrayList strArray = null;
    /**
     * checkPattern matches any string containing at least one ASCII letter; pattern matches
     * exactly one digit, because String.matches must cover the whole string, e.g. "7" matches but
     * "12" does not.
     */
    String checkPattern = ".*[a-zA-Z].*";
    String pattern = "[0-9]";
    
    /**
     * User names still to be read during account aggregation; getAccounts fills it once and
     * removes each name after reading it, so an empty list marks the end of aggregation.
     */
    ArrayList<Object> accntList = new ArrayList<Object>();
    ArrayList accntList2 = null;
    /**
     * Group names still to be read; getGroups fills it once from listGroups and removes each name
     * as it is read.
     */
    ArrayList grpList = null;
    
    /**
     * Become true once the first page has listed names, so later page calls reuse the remaining
     * list instead of listing again; nothing in this class resets them.
     */
    private boolean userAggrinProgress = false;
	private boolean groupAggrinProgress = false;
    
    
    
    public TAMConnector() throws Exception
    {
       super();
    }
    
   
    public TAMConnector(ConnectorConfig config, Log log)
    {
        super(config, log);
    }
   
    @Override
    public void close() {}

    
    /**
     * Reads the partitionMode boolean from the config and turns partitioning on when it is true;
     * if reading throws, the error is logged and the flag keeps its value.
     */
    public void checkPartitionEnabled(String objectType) throws ConnectorException{
		if(log.isInfoEnabled())
			log.info("TAMConnector :: configure() : START");
		try{
			boolean partEnable = config.getBoolean(CONFIG_PARTITION_MODE);
			if(partEnable)
				_partitionEnabled = true;
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("Exception while configuring TAM", e);
		}	
		if(log.isInfoEnabled())
			log.info("TAMConnector :: configure() : END");
	}
    
    
    /**
     * Throws ConnectorException when no context can be built, so it never returns null. A missing
     * or invalid config_url, or a failure while building, ends in that exception.
     */
    private PDAuthorizationContext getAuthorizationContext()
	{
		PDAuthorizationContext ctxt = null;
		while (ctxt == null)
		{
			try
			{
				// Unlike CreateContext, config_url is used as given, without configFileDirectory;
				// a null config_url leaves ctxt null and leads to the exception below.
				String configFile_ = config.getString("config_url");
				if (configFile_ != null)
				{
					File cFile = new File(configFile_);
					if (cFile.exists())
					{
						if (cFile.isFile())
						{
							URL configURL = new URL("file:///"+configFile_);
							ctxt = new PDAuthorizationContext(configURL);
						}
						else
						{
							if (log.isErrorEnabled())
								log.error("Specified configuration file is not a file.");
						}
					}
					else
					{
						if (log.isErrorEnabled())
							log.error("Specified configuration file does not exist.");
					}
				}
			}
			catch (Exception e)
			{
				// Any failure while building the context is printed and turned into null, which
				// the check below converts into a ConnectorException.
				e.printStackTrace();
				ctxt = null;
			}
			if (ctxt == null)
				throw new ConnectorException("Unable to create the authorization context.");
		}
		return ctxt;
	}
    
    
    /**
     * Logs the code and text of each queued PD message at debug level and then empties the buffer;
     * callers invoke it right after a PD call to keep the shared msgs clean.
     */
    void processMsgs(PDMessages msgs)
	{
		Iterator i = msgs.listIterator();
		while (i.hasNext())
		{
			PDMessage msg = (PDMessage)i.next();
			log.debug("Tivoli Access Manager Message: Code=" + msg.getMsgCode() + " Text=" + msg.getMsgText());
		}
		msgs.clear();
	}
    
    /**
     * Builds a fresh PDContext for one operation. The order matters: init runs first because in
     * Util.isIdentityNow() mode it stages the PolicyDirector files, sets pd.cfg.home and sets
     * configFileDirectory, all of which the config URL below depends on; shudRetry is cleared so a
     * Retry flag from an earlier operation cannot leak into this one. A PDException is passed to
     * AMExceptions, which throws, so a normal return carries a built context.
     */
    private PDContext CreateContext() throws Exception
	  {
	    init();
	    shudRetry = false;
		String prog = "BranobexTAMConnector";
		admin = config.getString("admin_name");
		adminPassword = config.getString("admin_password");
		domain = config.getString("domain");
		String gsoSeperator = config.getString("gso_field_seperator");
		if(gsoSeperator!=null)
			GSO_FLD_SEPERATOR = gsoSeperator;
		
    PDContext ctxt = null;
    if (domain == null)
      domain = new String("Default");
    if (log.isDebugEnabled())
      log.debug("Initializing PDAdmin...\n");
    try
    {
      // PDAdmin is initialized before any PDContext or admin object is built; each operation shuts
      // it down again through PDAdmin.shutdown when it finishes.
      PDAdmin.initialize(prog, msgs);
      processMsgs(msgs);
      
      /* create a context */
      String configURLStr = new String(config.getString("config_url"));
      
      // In IdentityNow mode, config_url is relative to the copied files. With configFileDirectory
      // VA_HOME_BRANOBEX_TAM and config_url " cfg.properties ", the path becomes
      // VA_HOME_BRANOBEX_TAM + "cfg.properties".
      configURLStr =  Util.isIdentityNow() ? configFileDirectory + ((Util.isNotNullOrEmpty(configURLStr))?configURLStr.trim():"") : configURLStr;
      
      log.debug("Config File = "+configURL);
      
      configURL = new URL("file:///"+configURLStr);
      
      if (log.isDebugEnabled())
        log.debug("Creating a context...\n");
      ctxt = new PDContext(Locale.getDefault(),
          admin,                // setting name
          adminPassword.toCharArray(),           // setting password
          domain,         // setting domain
          configURL);           // setting configuration
    }
    catch (PDException pd){
    	AMExceptions(pd);
    }
    
   
    return ctxt;
  }

  /**
   * Checks the connection by building a full context, including init and PDAdmin initialization,
   * and then shutting PDAdmin down; PD errors go through AMExceptions, and other errors become a
   * ConnectorException that quotes the cause.
   */
  public void testConnection()
  {    
    
	      try
	      {
	    	if (log.isDebugEnabled())
			      log.debug("Before Testconnection");
	        CreateContext();
	        

	        if (log.isDebugEnabled())
			      log.debug("After AppsForYourDomainClient");
	        PDAdmin.shutdown(msgs);
	      }
	      catch(PDException e) {
	    	  if (log.isErrorEnabled())
			      log.error("Error for TestConnection",e);
	    	AMExceptions(e);
	      }
	      catch (Exception e)
	      {
	    	  if (log.isErrorEnabled())
			      log.error("Error for TestConnection",e);
	        throw new ConnectorException("Test Connection failed with message : \"" + e.getMessage() + "\".  Please check the connection details.");
	      }
	}  
  
  
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType)
    {
        // Reports every Feature value, whatever the object type.
        return Arrays.asList(Feature.values());
    }
    
    
    @Override
    public List<String> getSupportedObjectTypes()
    {
    	// Appends "group" and "account" to the list the superclass returns, so that list must be
    	// mutable.
    	List<String> types =  super.getSupportedObjectTypes();
    	types.add("group");
    	types.add("account");
        return types;
    }
    
    /**
     * Returns one page of accounts keyed by user name. On the first call it lists names into
     * accntList; each call then reads up to 250 names, builds a map holding only the schema's
     * attributes and removes each name it read. When accntList is empty it returns an empty map,
     * which PagingIterator treats as the end of aggregation. Each call opens its own context and
     * shuts PDAdmin down before returning.
     */
    public Map<String, Map<String, Object>> getAccounts(Schema objSchema) throws Exception
    {
    	PDContext ctxt = CreateContext();
    
    	// Only the exact string "true" makes per-user read errors skippable; any other value, or
    	// none, aborts the page with a ConnectorException.
    	String continueOnError = config.getString("continueOnError");
    	Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String,Object>>();
    	try
		 {
    		
    		 // Listing happens once per aggregation: with no partition every user is listed with
    		 // "*", with a range each strArray entry is listed, and with a plain statement
    		 // searchValue is the pattern.
    		 if(userAggrinProgress==false){
    			 if(strArray==null && searchValue==null){
    				 accntList2 = PDUser.listUsers(ctxt, "*", 0, false, msgs);
    				accntList.addAll(accntList2);
    			 }else
    			 {
    				 if(strArray!=null){
    				 Iterator iterator = strArray.iterator();
    				 while(iterator.hasNext()){

    					Object item = iterator.next();
    					 // Integer entries from formStringArray are passed as exact names, e.g. 5
    					 // lists "5"; Character entries from formCharArray get a wildcard, e.g.
    					 // 'a' lists "a*".
    					 if(item instanceof Integer){
    						
    						accntList2 = PDUser.listUsers(ctxt,item.toString(), 0, false, msgs);
    					 accntList.addAll(accntList2);
    					
    					 }else{
      						 String userName = item.toString()+"*";
      		        		 accntList2 = PDUser.listUsers(ctxt,userName, 0, false, msgs);
      		        		 accntList.addAll(accntList2);
    					 }
    				 }
    				 }
    				 else
    				 {
    				 String search = searchValue;
    				 accntList2 = PDUser.listUsers(ctxt,search, 0, false, msgs);
    				 
    				 accntList.addAll(accntList2);           
    				 }
    				 
    		       }
    			 // Messages are processed once after all listings, so those from several partition
    			 // entries are logged together.
    			 processMsgs(msgs);
    			 userAggrinProgress = true;
    		 }
    		 
    					   	
    		 // Each page reads at most 250 users; the loop stops at the cap even when names
    		 // remain, and the next call continues with what is left.
    		 if(accntList.size()>0){
						Iterator itr = accntList.iterator();
						int count = 0;
						while (itr.hasNext() && (count<250)) {

							Map user = new HashMap();
							
							String username = new String();
							username = itr.next().toString();
							
							try {
								PDUser pduser = new PDUser(ctxt, username, msgs);
								List attrList = objSchema.getAttributes();
								Iterator iterator = attrList.iterator();
								while (iterator.hasNext()) {
									Schema.Attribute attr = (Schema.Attribute) iterator
											.next();
									String attName = attr.getName();

									// Each schema attribute selects one branch; text attributes
									// are stored only when non-null and non-empty, while the
									// boolean ones are always stored.
									if (ATTR_USER_ID.equals(attName)
											&& pduser.getId() != null
											&& !pduser.getId().isEmpty()) {
										user.put(ATTR_USER_ID, pduser.getId());
									} else if (ATTR_FIRST_NAME.equals(attName)
											&& pduser.getFirstName() != null
											&& !pduser.getFirstName().isEmpty()) {
										user.put(ATTR_FIRST_NAME,
												pduser.getFirstName());
									}

									else if (ATTR_LAST_NAME.equals(attName)
											&& pduser.getLastName() != null
											&& !pduser.getLastName().isEmpty()) {
										user.put(ATTR_LAST_NAME,
												pduser.getLastName());
									} else if (ATTR_REGISTRYUID.equals(attName)
											&& pduser.getRgyName() != null
											&& !pduser.getRgyName().isEmpty()
											) {
										user.put(ATTR_REGISTRYUID,
												pduser.getRgyName());
									} else if (ATTR_DESCRIPTION.equals(attName)
											&& pduser.getDescription() != null
											&& !pduser.getDescription()
													.isEmpty()) {
										user.put(ATTR_DESCRIPTION,
												pduser.getDescription());
									} else if (ATTR_SSO_USER.equals(attName)) {
										user.put(ATTR_SSO_USER, pduser
												.isSSOUser());
									} else if (ATTR_PASSWORD_VALID
											.equals(attName)) {
										user.put(ATTR_PASSWORD_VALID, pduser
												.isPasswordValid());
									} else if (ATTR_ACCOUNT_VALID
											.equals(attName)) {
										user.put(ATTR_ACCOUNT_VALID,
												pduser.isAccountValid());
										// "*disabled*" holds the inverse of accountValid, e.g. an
										// account that is not valid is reported with "*disabled*"
										// true.
										user.put("*disabled*", !pduser.isAccountValid());
									}else if (ATTR_SSO_USER.equals(attName)) {
										user.put(ATTR_SSO_USER,
												pduser.isSSOUser());
									} else if (ATTR_GSOGROUPCREDS
											.equals(attName)) {
										// getUserGSOCreds always puts both the "Web Resource" and
										// "Resource Group" lists, so the cast list is non-null and
										// an empty list leaves the attribute out. The credentials
										// are fetched again for each of the two GSO attributes.
										Map credInfo = getUserGSOCreds(ctxt,
												username);
										if (!((List) credInfo
												.get("Resource Group"))
												.isEmpty())
											user.put(ATTR_GSOGROUPCREDS,
													credInfo
															.get("Resource Group"));
									} else if (ATTR_GSOWEBCREDS
											.equals(attName)) {
										Map credInfo = getUserGSOCreds(ctxt,
												username);
										if (credInfo.get("Web Resource") != null
												&& !((List) credInfo
														.get("Web Resource"))
														.isEmpty())
											user.put(ATTR_GSOWEBCREDS,
													credInfo.get("Web Resource"));
									} else if (ATTR_GROUPS.equals(attName)
											&& pduser.getGroups() != null
											&& !pduser.getGroups().isEmpty()) {
										user.put(ATTR_GROUPS,
												pduser.getGroups());
									} else {
										if (log.isDebugEnabled())
											log.debug("field " + attName
													+ " not found");
									}

								}
								// The count and the removal happen only after a successful read,
								// so a user skipped under continueOnError does not take one of the
								// 250 slots.
								count++;
								accounts.put(username, user);
								// Removing through the iterator keeps accntList consistent during
								// the loop, and this removal is what lets the next page start
								// after this one.
								itr.remove();
							} catch (Exception e) {
								if (log.isErrorEnabled())
									log.error("Error for getAccount :"
											+ username, e);
								if ("true".equals(continueOnError)) {
									continue;
								} else {
									throw new ConnectorException(
											"Error for getAccount :" + username,
											e);
								}
							}
							

						}
					}
    		 else{
    			 // An empty list means every listed name has been read; the empty map returned
    			 // here ends paging.
    			 if (log.isDebugEnabled())
    				 log.debug("Aggregation completed");
    				 PDAdmin.shutdown(msgs);
    				 return accounts;
    		 }
    		 
		 }
		 catch (PDException e) {
			 if (log.isErrorEnabled())
				 log.error("Error for getAccounts",e);
			 AMExceptions(e);
		 } catch (Exception e) {
			 PDAdmin.shutdown(msgs);
			 log.error("Error for getAccounts",e);
			 throw new ConnectorException("getAccounts failed with message : \"" + e.getMessage());
		 } finally{
			 if (ctxt != null)
				 ctxt.close();
		 }
    	
    	PDAdmin.shutdown(msgs);
        return accounts;
    }
    
    
    /**
     * Group counterpart of getAccounts: it lists all groups with "*" once into grpList, then each
     * call reads up to 250 of them, stores name, registryUID and description as far as the schema
     * names them, and removes each group it read. An empty grpList yields an empty map, ending
     * paging. There is no continueOnError handling here, so a failing group ends the page with an
     * exception.
     */
    public Map<String, Map<String, Object>> getGroups(Schema objSchema) throws Exception
    {
    	PDContext ctxt =  CreateContext();

    	Map<String, Map<String, Object>> groups = new HashMap<String, Map<String,Object>>();
    	try{
    		if(groupAggrinProgress==false){
    			grpList = PDGroup.listGroups(ctxt,"*", 0, false, msgs);
    		 
    			processMsgs(msgs);
    			groupAggrinProgress = true;
    		}
    	 	if(grpList.size()>0){
    	 		Iterator itr = grpList.iterator();
    	 		int count = 0;
    	 		while(itr.hasNext() && (count<250)){
	    			count++;
					String name = new String();
	        		name = itr.next().toString();
	        		Map group = new HashMap();
		        	PDGroup pdgroup = new PDGroup(ctxt, name, msgs);
		        	List attrList = objSchema.getAttributes();
		        	Iterator iterator = attrList.iterator();
		        	while(iterator.hasNext())
		        		{
		        		Schema.Attribute attr = (Schema.Attribute)iterator.next();
        				   String attName = attr.getName();
	        			
	        			// Unlike getAccounts, values are stored here even when they are null.
	        			if(GROUP_ATTR_NAME.equals(attName))
	        				group.put(GROUP_ATTR_NAME, pdgroup.getId());
	        			else if(ATTR_REGISTRYUID.equals(attName))
	        				group.put(ATTR_REGISTRYUID, pdgroup.getRgyName());
	        			else if(ATTR_DESCRIPTION.equals(attName))
	        				group.put(ATTR_DESCRIPTION, pdgroup.getDescription());
	        			else if(ATTR_DESCRIPTION.equals(attName))
	        				group.put(ATTR_DESCRIPTION, pdgroup.getDescription());
	        			else
	        				if (log.isDebugEnabled())
										  log.debug("field "+ attName + " not found");
	        			
	        		}
		        	groups.put(name, group);
    	 			itr.remove();
    	 		}	     
    	 	}else{
    		   if (log.isDebugEnabled())
    			   log.debug("Aggregation completed");
    			   PDAdmin.shutdown(msgs);
    			   return groups;
    		 } 	

    	 }
		 catch (PDException e) {
			 if (log.isErrorEnabled())
				 log.error("Error for getGroups",e);
			 AMExceptions(e);
		 } catch (Exception e) {
			 PDAdmin.shutdown(msgs);
			 log.error("Error for getGroups",e);
			 throw new ConnectorException("getGroups failed with message : \"" + e.getMessage());
		 } finally{
			 if (ctxt != null)
				 ctxt.close();
		 }
			 
        	PDAdmin.shutdown(msgs);
        	return groups;
	    }  
    
    
    /**
     * Chooses the page source from the inherited objectType: "account" reads users, and every
     * other value, including "group" and null, reads groups.
     */
    private Map<String, Map<String, Object>> getObjectsMap() throws Exception
    {
      
    	if("account".equals(objectType)){
    		return getAccounts(config.getSchema("account"));
    	}else{
   		  return getGroups(config.getSchema("group"));
    	}

    }
    
    /**
     * Creates one user from the attribute map and applies its flags. With importFromRegistry true
     * the user is imported from an existing registry entry and no password or description is sent;
     * otherwise createUser takes the "*password*" value. After creation account and password
     * validity are set, each defaulting to true, then the description and any GSO credentials.
     * PDAdmin is shut down before returning, so the caller needs a new context for further PD
     * calls.
     */
    Map<String, Object> InsertUser(PDContext ctxt, String nativeID, Map<String, Object> attrMap) throws Exception
    {

       try
       {
          String registryID = null,desc=null,fname=null,lname=null,password=null;
		 boolean isSsoUser = false;
		 boolean isPwdPolicy = false;
		 boolean importFrmRegistry = false;
		  if (attrMap.get(ATTR_REGISTRYUID) != null)
		       registryID = attrMap.get(ATTR_REGISTRYUID).toString();
	      if (attrMap.get(ATTR_DESCRIPTION) != null)
		       desc = attrMap.get(ATTR_DESCRIPTION).toString();
		 if (attrMap.get(ATTR_FIRST_NAME) != null)
		        fname = attrMap.get(ATTR_FIRST_NAME).toString();
		 if (attrMap.get(ATTR_LAST_NAME) != null)
		        lname = attrMap.get(ATTR_LAST_NAME).toString();
		if (attrMap.get("*password*") != null)
		        password = attrMap.get("*password*").toString();
		// new Boolean(String) yields true only for "true" in any letter case, e.g. "TRUE" gives
		// true and "yes" gives false.
		if (attrMap.get(ATTR_SSO_USER) != null)
					   isSsoUser = new Boolean(attrMap.get(ATTR_SSO_USER).toString());
		if (attrMap.get(ATTR_NOPWDPOLICY) != null)
					   isPwdPolicy = new Boolean(attrMap.get(ATTR_NOPWDPOLICY).toString());
		if (attrMap.get(ATTR_IMPORT_FROM_REGISTRY) != null)
		    		   importFrmRegistry = new Boolean(attrMap.get(ATTR_IMPORT_FROM_REGISTRY).toString());
       
		 
		  // The registry name pairs registryUID with first and last name; any of the three is null
		  // here when the map lacks it.
		  PDRgyUserName pdRgyUserName = new PDRgyUserName(registryID, fname, lname);
		  if(importFrmRegistry){
			  PDUser.importUser(ctxt, nativeID, pdRgyUserName, null, isSsoUser, msgs);
			  processMsgs(msgs);
		  }else{
		  PDUser.createUser(ctxt, nativeID, pdRgyUserName, desc, password.toCharArray(), null, isSsoUser, isPwdPolicy, msgs);
		  processMsgs(msgs);
		  }
		  // Validity flags are set by separate calls after creation, so an absent accountValid or
		  // passwordValid still results in an explicit true.
		  boolean isAccntValid = true;
		  if (attrMap.get(ATTR_ACCOUNT_VALID) != null)
		         isAccntValid = new Boolean(attrMap.get(ATTR_ACCOUNT_VALID).toString());
	      PDUser.setAccountValid(ctxt, nativeID, isAccntValid, msgs);
	      processMsgs(msgs);

		  boolean isPasswdValid = true;
		  if (attrMap.get(ATTR_PASSWORD_VALID) != null)
		         isPasswdValid = new Boolean(attrMap.get(ATTR_PASSWORD_VALID).toString());
		  PDUser.setPasswordValid(ctxt, nativeID, isPasswdValid, msgs);
		  processMsgs(msgs);
		 
		  if (desc != null)
		  {
		     PDUser.setDescription(ctxt, nativeID, desc, msgs);
		     processMsgs(msgs);
		   }
		  processMsgs(msgs);
		  
		  // GSO credentials use the same string format as updates; updateGSOCreds parses resource
		  // names and passwords from them.
		  if(attrMap.get(ATTR_GSOWEBCREDS) != null) {
			  updateGSOCreds(ctxt,nativeID,"Web Resource",attrMap.get(ATTR_GSOWEBCREDS));
		  }
		  if(attrMap.get(ATTR_GSOGROUPCREDS) != null){
			  updateGSOCreds(ctxt,nativeID,"Resource Group",attrMap.get(ATTR_GSOGROUPCREDS));
		  }
       }
       catch (PDException e)
       {
          PDAdmin.shutdown(msgs); 
          processMsgs(msgs);
          AMExceptions(e);
       }
       catch (Exception e)
       {
          PDAdmin.shutdown(msgs);
          if (log.isErrorEnabled())
			  log.error("Exception in insertUser : "+e.getMessage());
          throw e;
       }
       
       PDAdmin.shutdown(msgs);
	   return attrMap;
    }

    /**
     * Creates a group from registryUID, which must be present because its value is read with
     * toString, plus an optional description, then shuts PDAdmin down. The returned map is the
     * input attribute map, not a read-back of the group.
     */
    Map<String, Object> InsertGroup(PDContext ctxt, String nativeID, Map<String, Object> attrMap) throws PDException,Exception
    {

       try
       {
          PDRgyGroupName pdRgyGroupName = new PDRgyGroupName(attrMap.get(ATTR_REGISTRYUID).toString());
          String desc=null;
		  if (attrMap.get(ATTR_DESCRIPTION) != null)
		       desc = attrMap.get(ATTR_DESCRIPTION).toString();
          PDGroup.createGroup(ctxt, nativeID, pdRgyGroupName, desc, null, msgs);
          processMsgs(msgs);
          
          if (desc != null)
          {
             PDGroup.setDescription(ctxt, nativeID, desc, msgs);
             processMsgs(msgs);
           }
          

       }
       catch (PDException e)
       {
          PDAdmin.shutdown(msgs); 
          processMsgs(msgs);
          AMExceptions(e);
       }
       catch (Exception e)
       {
          PDAdmin.shutdown(msgs);
          if (log.isErrorEnabled())
			  log.error("Exception in insertGroup : "+e.getMessage());
          throw e;
       }
       
       PDAdmin.shutdown(msgs);
       processMsgs(msgs);
	   return attrMap;
    }

    /**
     * Creates an account or a group. Items named "groups" in any case are collected as memberships
     * and every other item goes into the attribute map. For accounts the user is inserted,
     * memberships are added through a new context, and the stored account is read back as the
     * result object; for groups the input map becomes the result object. A failure yields a Retry
     * result when AMExceptions set shudRetry, else a ConnectorException.
     */
    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException
    {
        Result result = new Result(Result.Status.Committed);
        Map<String,Object> newGrpObj = null;
		Map<String,Object> newUserObj = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		List groupList = null;
        
	      
	      PDContext ctxt = null;
	      try
	      {
	        ctxt = CreateContext();
	        
	        Iterator iterator = items.iterator();
	    	while (iterator.hasNext())
			{
	    		Item item = (Item) iterator.next(); 
	    		if (item.getName().equalsIgnoreCase("groups")) {
	    			if(groupList == null){
					   groupList = new ArrayList();
					   }
					   // A String value is appended, while a List value replaces what was
					   // collected so far, e.g. "A" followed by ["B","C"] leaves ["B","C"].
					   if (item.getValue() instanceof String){
					   groupList.add((String)item.getValue());
	                  }else{
					   groupList = (List)item.getValue();
	                  }
					   if (log.isDebugEnabled())
					  log.debug("Group List - "+groupList);
	    		}else {
	    		   attrMap.put(item.getName(), item.getValue());
	    		}
			}
					
	    	if ("account".equals(objectType))
		    {
			   newUserObj = InsertUser(ctxt,nativeIdentifier,attrMap);
	           if(groupList != null && groupList.size()>0){
	        	   // InsertUser shuts PDAdmin down, so a fresh context is needed for the groups.
	        	   ctxt.close();
	        	   ctxt = CreateContext();
	        	   Iterator it = groupList.iterator();
	        	   while(it.hasNext()){
	        		   addEntitlement(ctxt, (String)it.next(), nativeIdentifier);
	        	     }
	        	   PDAdmin.shutdown(msgs);
	       }
	           // read opens its own context, so it works after the shutdowns above; its result
	           // replaces the map InsertUser returned.
	           newUserObj = read(nativeIdentifier);
	           result.setObject(newUserObj);

		    }
		    else
		    {
		    	newGrpObj  = InsertGroup(ctxt,nativeIdentifier,attrMap);
		    	result.setObject(newGrpObj);
		    }

	      }
	      catch(Exception e)
	      {
	    	if (log.isErrorEnabled())
					  log.error("Exception in Insert: "+e.getMessage());
	        // shudRetry was cleared by the latest CreateContext, so Retry is returned only when
	        // AMExceptions saw the retry code during this operation.
	        if(shudRetry)
	           result = new Result(Result.Status.Retry);
	        else
	           throw new ConnectorException(e);
	      }
	      finally
	      {
	         if (ctxt != null)
	            ctxt.close();
	      }


        return result;
    }
    
    /**
     * Reads one user into a map holding only the schema's attributes; unlike getAccounts, null and
     * empty values are stored too. It opens and closes its own context and shuts PDAdmin down
     * before returning.
     */
    Map<String, Object> syncUser(String nativeID, Schema objSchema) throws Exception
    {

       Map<String, Object> obj = new HashMap<String, Object>();
       PDContext ctxt = null;
       try
       {
         ctxt = CreateContext();
         PDUser pduser = new PDUser(ctxt, nativeID, msgs);
         List attrList = objSchema.getAttributes();
         Iterator iterator = attrList.iterator();
         while(iterator.hasNext())
        	 {
        	 Schema.Attribute attr = (Schema.Attribute)iterator.next();
			 String attName = attr.getName();
         	 if(ATTR_USER_ID.equals(attName))
         		 obj.put(ATTR_USER_ID, pduser.getId());
         	 else if(ATTR_FIRST_NAME.equals(attName))
         		 obj.put(ATTR_FIRST_NAME, pduser.getFirstName());
         	 else  if(ATTR_LAST_NAME.equals(attName))
         		 obj.put(ATTR_LAST_NAME, pduser.getLastName());
         	 else if(ATTR_REGISTRYUID.equals(attName))
         		 obj.put(ATTR_REGISTRYUID, pduser.getRgyName());
         	 else if(ATTR_DESCRIPTION.equals(attName))
         		 obj.put(ATTR_DESCRIPTION, pduser.getDescription());
         	 else if(ATTR_SSO_USER.equals(attName))
         		 obj.put(ATTR_SSO_USER, pduser.isSSOUser());
         	 else if(ATTR_PASSWORD_VALID.equals(attName))
         		 obj.put(ATTR_PASSWORD_VALID, pduser.isPasswordValid());
         	 else if(ATTR_ACCOUNT_VALID.equals(attName)){
         		 obj.put(ATTR_ACCOUNT_VALID, pduser.isAccountValid());
         		 obj.put("*disabled*", !pduser.isAccountValid());
         	 }
         	 else if(ATTR_SSO_USER.equals(attName))
         		 obj.put(ATTR_SSO_USER, pduser.isSSOUser());
         	 else if(ATTR_GSOGROUPCREDS.equals(attName)){
         		 Map credInfo = getUserGSOCreds(ctxt, nativeID);
            	if(!((List)credInfo.get("Resource Group")).isEmpty())	
            		 obj.put(ATTR_GSOGROUPCREDS, credInfo.get("Resource Group"));
         	}	 
         	 else if(ATTR_GSOWEBCREDS.equals(attName)){
  	    		Map credInfo = getUserGSOCreds(ctxt, nativeID);
  	    	if(!((List)credInfo.get("Web Resource")).isEmpty())	
  	    		  obj.put(ATTR_GSOWEBCREDS, credInfo.get("Web Resource"));
  	    		  
      	  }	 else if(ATTR_GROUPS.equals(attName)){
         		 obj.put(ATTR_GROUPS, pduser.getGroups());
         	 }
        	 }

       }
       catch (PDException e)
       {
          PDAdmin.shutdown(msgs);
         AMExceptions(e);
       }
       catch (Exception e)
       {
          PDAdmin.shutdown(msgs);
          if (log.isErrorEnabled())
			  log.error("Exception in getUser : "+e.getMessage());
          throw e;
       }
       finally
       {
          if (ctxt != null)
             ctxt.close();
       }
       
       PDAdmin.shutdown(msgs);
	   return obj;
    }
    
    
    /**
     * Reads one group's name, registryUID and description as far as the schema names them. A
     * PDException carrying the code checked by notfoundexcp becomes ObjectNotFoundException; other
     * PD errors go through AMExceptions.
     */
    Map<String, Object> syncGroup(String nativeID, Schema objSchema) throws Exception
    {

       Map<String, Object> obj = new HashMap<String, Object>();
       PDContext ctxt = null;
       try
       {
         ctxt = CreateContext();
         PDGroup pdgroup = new PDGroup(ctxt, nativeID, msgs);
         List attrList = objSchema.getAttributes();
         Iterator iterator = attrList.iterator();
         while(iterator.hasNext())
        	 {
        	 Schema.Attribute attr = (Schema.Attribute)iterator.next();
 			 String attName = attr.getName();
          	 if(GROUP_ATTR_NAME.equals(attName))
         		 obj.put(GROUP_ATTR_NAME, pdgroup.getId());
         	 else if(ATTR_REGISTRYUID.equals(attName))
         		 obj.put(ATTR_REGISTRYUID, pdgroup.getRgyName());
         	 else if(ATTR_DESCRIPTION.equals(attName))
         		 obj.put(ATTR_DESCRIPTION, pdgroup.getDescription());
         	
         	 }
       }
       catch (PDException e)
       {
          PDAdmin.shutdown(msgs);
      	if(notfoundexcp(e))
			throw new ObjectNotFoundException(nativeID);
		else
			AMExceptions(e);
       }
       catch (Exception e)
       {
          PDAdmin.shutdown(msgs);
          if (log.isErrorEnabled())
			  log.error("Exception in insertGroup : "+e.getMessage());
          throw e;
       }
       finally
       {
          if (ctxt != null)
             ctxt.close();
       }
       
       PDAdmin.shutdown(msgs);
	   return obj;
    }

    /**
     * Returns null for an unknown objectType. Any failure other than not-found is logged at debug
     * level and rethrown as a ConnectorException.
     */
    public Map<String, Object> read(String nativeIdentifier) throws ConnectorException
    {   
       Map<String, Object> obj = null;
      
       try
       {
    	  if ("account".equals(objectType)) {
    		  
    		 if(log.isDebugEnabled())
    			 log.debug("After retrieve user");
    		obj = syncUser(nativeIdentifier,config.getSchema("account"));
    	  }else if("group".equals(objectType)){
    		obj =  syncGroup(nativeIdentifier,config.getSchema("group"));
    	  }
       }catch(ObjectNotFoundException e){
    	   // A not-found error is rethrown carrying nativeIdentifier, instead of being wrapped in
    	   // a ConnectorException like every other failure below.
    	   throw new ObjectNotFoundException(nativeIdentifier);
       }
         catch(Exception e)
         {
        	 if (log.isDebugEnabled())
			 	  log.debug("Exception occured "+e.getMessage());
        	 throw new ConnectorException(e);
         }
         return obj;
       }
    
    /**
     * Fetches the next page for PagingIterator: getObjectsMap reads up to 250 more objects, and
     * the iterator over their values replaces the shared it field. When nothing is left the new
     * iterator has no elements.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) throws Exception
    {
    	
    	
       try
        {
    	if(log.isDebugEnabled())
       	 log.debug("IterateNextPage - Before getObjectsMap().values()");
        it = getObjectsMap().values().iterator();         	
        if(log.isDebugEnabled())
        	 log.debug("IterateNextPage - After getObjectsMap().values()");
        }
        catch (IOException e)
        {
           if (log.isErrorEnabled())
  			  log.error("IOException in IterateNextPage: "+e.getMessage());
           
           throw e;
        }
        catch(Exception e)
        {
           if (log.isErrorEnabled())
  			  log.error("Exception in IterateNextPage: "+e.getMessage());
           
           throw e;
        }

        return it;
    }
    
    /**
     * Prepares aggregation and returns the first page wrapped in PagingIterator and
     * FilteredIterator. When partitioning is on and iterate(Partition) supplied a partition, its
     * statement is parsed into strArray or searchValue before the first page is read.
     */
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException
    {
    	if(log.isInfoEnabled())
    		log.info("TAMConnector :: iterate() : START");
    	Partition partition = null;

        try
        {
        	checkPartitionEnabled(objectType);
        	if(_partitionEnabled && _partitionMap != null){
        		if(log.isInfoEnabled())
        			log.info("TAMConnector: Partiton is enabled for this paticular appliaction..");
        		partition = (Partition)_partitionMap.get(OP_PARTITION);
        		if(log.isInfoEnabled())
        			log.info("TAMConnector: Partition is "+partition);
        		if(partition!=null)
        		{
        			String partitionStmt=(String)partition.getAttribute(CONFIG_PARTITION_STATEMENT);
        			if (partitionStmt==null) {
        				throw new ConnectorException("A partition configured during iteration, but the partition did not contain a statement to execute.");
        			}else{
        				if(log.isInfoEnabled())
        					log.info("TAMConnector: Partition statememnt is "+partitionStmt);
        				// Statement forms, traced: "a-f" is three characters with the dash in the
        				// middle and non-digit ends, so formCharArray gives a..f; "1-5" has two
        				// single digits, so formStringArray gives 1..5; "10-20" is longer and has
        				// no letters, so formStringArray gives 10..20; "ab-cd" has letters on both
        				// sides and is rejected; "smith" has no dash and becomes searchValue.
        				char endValue = partitionStmt.charAt(partitionStmt.length()-1);
        				char startValue = partitionStmt.charAt(0);
        				if(endValue=='-' || startValue=='-')
        				{
        					throw new ConnectorException("TAMConnector: Partition is not in a valid format remove initial and last value '-' "+partitionStmt);      					
        				}else
        				{

        					//check to see if the statement has '-'
        					if(partitionStmt.contains("-")){
        						// Only the first two parts are used, e.g. "1-5-9" is longer than
        						// three characters and has no letters, so it is treated as the
        						// range 1 to 5.
        						String[] parts = partitionStmt.split("-");
        						String part1 = parts[0]; 
        						String part2 = parts[1];            

        						// Only statements of the form "x-y" with single characters take
        						// this path; longer statements go to the numeric range below.
        						if(partitionStmt.length()==3 && partitionStmt.charAt(1)=='-')
        						{
        							//create an arraylist of values from starting point to end and then search.
        							//Applies to Alphabetical or numerical values;
        							if(part1.matches(pattern) && part2.matches(pattern))
        							{
        								strArray = formStringArray(part1, part2);	           
        							}
        							else{
        								// When either end is not a single digit, the first
        								// characters form a character range, e.g. "a-z" lists a*
        								// through z*.
        								char val1 = part1.charAt(0);
        								char val2 = part2.charAt(0);
        								strArray=formCharArray(val1, val2);	            	
        							}	 
        						}
        						else{
        							//Check if you are using any characters and string values, then throw error.
        							if(part1.matches(checkPattern) && part2.matches(checkPattern))
        							{
        								// Both ends contain a letter, e.g. "ab-cd"; such ranges
        								// cannot be expanded and are refused.
        								if(log.isInfoEnabled())
        									log.info("We can't search between two string range or alphanumric range-" +part1+" and "+part2);
        								throw new ConnectorException("TAMConnector: Partition is invalid format, " +
        										"we can't search between two string range or alphanumeric range.");
        							}
        							// Reached when at most one side has a letter; a non-numeric
        							// side such as "a" in "a-10" makes Integer.parseInt throw,
        							// which surfaces as a ConnectorException.
        							strArray = formStringArray(part1, part2);
        						}	       
        					}else
        					{
        						//Its a string value so we search for this string value. 
        						searchValue = partitionStmt;
        					}
        				}
        			}
        		}
        	}

        	if (log.isDebugEnabled())
        		log.debug("Before getObjectsMap().values()");
        	// The values are copied into a new list, so this first page is iterated separately
        	// from the map getObjectsMap returned.
        	it = new ArrayList(getObjectsMap().values()).iterator();
        	if (log.isDebugEnabled())
        		log.debug("After getObjectsMap().values()");

        }
        catch (IOException e)
        {
        	if (log.isDebugEnabled())
        		log.debug("IOException occured ",e);
        	throw new ConnectorException(e);
        }
        catch(ConnectorException e)
        {
        	// Rebuilt from the message alone, so the original cause and exception subtype are not
        	// carried along.
        	throw new ConnectorException(e.getMessage());
        }
        catch(Exception e)
        {
        	if (log.isDebugEnabled())
        		log.debug("Exception occured ",e);
        	throw new ConnectorException(e);
        }

        // PagingIterator pulls further pages on demand, and FilteredIterator applies the filter to
        // every object it passes on.
        return new FilteredIterator(new PagingIterator(it), filter);
    }

    /**
     * Entry point for partitioned aggregation: it stores the partition where iterate(Filter) reads
     * it and then runs a normal iteration with no filter.
     */
    public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException, UnsupportedOperationException
    {
    	String objectType = partition.getObjectType();
    	Filter filter = null;
    	if(objectType == null)
    		objectType = "account";
    	_partitionMap = new HashMap<String, Object>();
    	_partitionMap.put(OP_PARTITION, partition);
    	return iterate(filter);
    }

    
    /**
     * Works on the outer it field and refills that field one page at a time through
     * IterateNextPage; hasNext returns false only when a freshly fetched page is empty, which is
     * how aggregation ends.
     */
    private class PagingIterator implements Iterator<Map<String, Object>>
	{
    	private Iterator<Map<String, Object>> itc = it;
    	Map<String, Object> obj;
	
    	public PagingIterator(Iterator<Map<String, Object>> it1)
    	{
    	}	
	
    	public boolean hasNext()
    	{    		
    		try
    		{
    			// When the current page is used up the next one is fetched; an empty fetch means
    			// getAccounts or getGroups found nothing left to read.
    			if(!it.hasNext())
    			{
    				it = IterateNextPage(null);
    				return (it.hasNext());
    			}
    			return it.hasNext();        
    		}
    		catch (Exception e)
    		{
    			// Any failure while fetching a page, including partition and PD errors, is
    			// reported with this fixed message and without its cause.
    			throw new ConnectorException("Failed to Aggregate; please check network or Application attributes");
    		}       	
    	}
	

    	public Map<String, Object> next()
    	{
    		obj = it.next();
    		if (obj != null)
    		{
    			// Each returned object is removed from the page's backing collection right away,
    			// so consumed objects are not kept.
    			remove();
    		}    			
    		return obj;    		
    	}
	

    	public void remove()
    	{
    		it.remove();
    	}
	}
    
    /**
     * Builds one Partition per non-null statement in partitionStatements when partitionMode is on.
     * A setting that is not a List is an error; an empty or all-null list, or partitioning being
     * off, returns null rather than an empty list.
     */
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> op) throws ConnectorException {
		if(log.isInfoEnabled())
			log.info("TAMConnector :: getIteratorPartitions() : END");
		List<Partition> partitions = new ArrayList<Partition>();
		if(log.isInfoEnabled())
			log.info("TAMConnector: partition enabled in getIteratorPartitions is "+_partitionEnabled);
		checkPartitionEnabled(objectType);

				if(_partitionEnabled){
				
				int filteredListSize = 0;
				List partitionValues=null;
				// A missing setting is null, which also fails the List check below and raises the
				// same exception.
				Object partitionValueObject=config.getAttribute(CONFIG_PARTITION_STATEMENTS);
				if(!(partitionValueObject instanceof List)) {
					throw new ConnectorException("Partitioning was enabled on the application, but there are no configured statements.");
				}else{
					partitionValues = (List)partitionValueObject;	
				}
				if(!partitionValues.isEmpty()){
					//Filter out the null statemnts so they are not added to the partition list
					List filtered = filterNullStatements(partitionValues);
					filteredListSize = filtered.size();
					//Create partitions if there are valid statememnts
				if(!filtered.isEmpty()){
					for(int i = 0; i < filteredListSize; i++){
						String statement = (String)filtered.get(i);
						// Names come from position and statement, e.g. the second of three
						// statements "a-f" is named " partition 2 of 3. Statement = a-f".
						Partition partition = new Partition();
						// unique name for the partition
						partition.setName(getPartitionName(objectType,i,filteredListSize,statement));
						partition.setAttribute(CONFIG_PARTITION_STATEMENT, statement);
						partition.setObjectType(objectType);
						partitions.add(partition);
					}
					}
				}
			}
			return (!partitions.isEmpty()) ? partitions : null;
	}
    
    /**
     * Copies the statements in order without the null ones, warning for each null; a null list
     * gives an empty list.
     */
    private List<String> filterNullStatements(List<String> statements){
		List filteredList = new ArrayList();
		if(statements!=null){
			Iterator iterator = statements.iterator();
			while(iterator.hasNext()){
				String statement = (String)iterator.next();
				if(statement==null){
					if(log.isWarnEnabled())
						log.warn("Found null partition statement in TAMConnector configuration for this app skipping invalid parition...");
				}
				else
				{
					filteredList.add(statement);
				}
			}
		}
		return filteredList;
	}
    
    private String getPartitionName(String type, int currentPartition, int total, String statement) {
		return " partition "+ (currentPartition + 1) +" of "+ total+ ". Statement = "+statement;
	}
    
    /**
     * Builds the inclusive character range, e.g. 'a' and 'c' give [a, b, c] and equal ends give
     * one character; a reversed pair such as 'c','a' throws.
     */
    public ArrayList<Character> formCharArray(char firstVal, char lastVal)
    {
    	ArrayList nativeIdInitials = new ArrayList();
    	if(firstVal>lastVal)
    		throw new ConnectorException("The limits "+firstVal+"-"+lastVal+" specified in partition is not in correct order.");
    	for(int i = firstVal; i<=lastVal; i++){	            		
    		nativeIdInitials.add((char)i);
    	}
    	return nativeIdInitials;
    }
    
    /**
     * Parses both ends as integers and builds the inclusive range, e.g. "8" and "11" give [8, 9,
     * 10, 11]; non-numeric text throws NumberFormatException and a reversed pair throws
     * ConnectorException.
     */
    public ArrayList<Integer> formStringArray(String firstVal, String lastVal)
    {
    	ArrayList nativeIdInitials = new ArrayList();
    	int value1 = Integer.parseInt(firstVal);
    	int value2 = Integer.parseInt(lastVal);
    	if(value1>value2)
    		throw new ConnectorException("The limits "+value1+"-"+value2+" specified in partition is not in correct order.");
    	for(int i = value1; i<=value2; i++){	            		
    		nativeIdInitials.add(i);
    	}       
    	return nativeIdInitials;
    	
    }
   
    /**
     * Applies the attributes update collected for a user. Names are matched ignoring case;
     * description, ssoUser, passwordValid, accountValid and the two GSO credential attributes are
     * written, and any other name is only logged. PDAdmin is shut down at the end, so update calls
     * this after all its per-item PD calls.
     */
    private void updateAccount (PDContext ctxt, String nativeID, Map<String, Object> attrMap)
    {
    	try
    	{
    		PDUser pdUser = new PDUser(ctxt,nativeID, msgs);
            processMsgs(msgs);
            String attrName = null;
            Set attrNames = attrMap.keySet();
            Iterator it = attrNames.iterator();
            while(it.hasNext())
            {
                attrName = (String) it.next();
                Object newValue = attrMap.get(attrName);
            
                //Update description
                if (ATTR_DESCRIPTION.equalsIgnoreCase(attrName))
                    pdUser.setDescription(ctxt, attrMap.get(ATTR_DESCRIPTION).toString(),msgs);
                else if(ATTR_SSO_USER.equalsIgnoreCase(attrName)) {
                    pdUser.setSSOUser(ctxt, new Boolean(attrMap.get(attrName).toString()),msgs);
                }
                else if(ATTR_PASSWORD_VALID.equalsIgnoreCase(attrName)) {
                    pdUser.setPasswordValid(ctxt, new Boolean(attrMap.get(ATTR_PASSWORD_VALID).toString()).booleanValue(), msgs);
                }
                else if(ATTR_ACCOUNT_VALID.equalsIgnoreCase(attrName)) {
                    pdUser.setAccountValid(ctxt, new Boolean(attrMap.get(ATTR_ACCOUNT_VALID).toString()).booleanValue(), msgs);
                }
                else if(ATTR_SSO_USER.equalsIgnoreCase(attrName)) {
                    pdUser.setSSOUser(ctxt, new Boolean(attrMap.get(attrName).toString()),msgs);
                }
                else if(ATTR_GSOGROUPCREDS.equalsIgnoreCase(attrName)) {
                    updateGSOCreds(ctxt,nativeID,"Resource Group",attrMap.get(ATTR_GSOGROUPCREDS));
                }
                else if(ATTR_GSOWEBCREDS.equalsIgnoreCase(attrName)) {
                     updateGSOCreds(ctxt,nativeID,"Web Resource",attrMap.get(ATTR_GSOWEBCREDS));
                }
                else {
                	log.error("Update field"+attrName+" Not supported");
                }
            }
            PDAdmin.shutdown(msgs);
        }
        catch(PDException e)
        {
           AMExceptions(e);
        }
        catch(Exception e)
        {
           throw new ConnectorException(e);
        }       
    }
    
    /**
     * Writes only the description; when no description is present but aclpermissions is, the
     * update is refused with an exception. Like updateAccount, it shuts PDAdmin down at the end.
     */
    private void updateGroup (PDContext ctxt, String nativeID, Map<String, Object> attrMap)
    {
    	try
    	{
    		PDGroup pdgroup = new PDGroup(ctxt,nativeID, msgs);
    		processMsgs(msgs);
	         if(attrMap.get(ATTR_DESCRIPTION)!=null){
	        	 pdgroup.setDescription(ctxt,attrMap.get(ATTR_DESCRIPTION).toString(),msgs);
	        	 processMsgs(msgs);
	         }
	         else if(attrMap.get(ATTR_ACL_MEMBERSHIP)!=null){
	        	 throw new Exception("Update for field "+ATTR_ACL_MEMBERSHIP+" is not supported");
	          }
	           
	         PDAdmin.shutdown(msgs);
        }
        catch(PDException e)
        {
           AMExceptions(e);
        }
        catch(Exception e)
        {
           throw new ConnectorException(e);
        }       
        
        
    }

    /**
     * Applies a list of item operations to one account or group through one context. Memberships,
     * GSO credentials, ACL permissions and passwords are written as each item is seen, while plain
     * attributes are gathered and written by one updateAccount or updateGroup call at the end. An
     * unknown operation raises IllegalArgumentException, which becomes a ConnectorException, or a
     * Retry result when shudRetry is set.
     */
    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);
        PDContext ctxt = null;
        try
        {
        	
          ctxt = CreateContext();
          if ("account".equals(objectType))
          {
        	  if(items != null){
                  Map<String, Object> upAccAttrMap = null;
                  String name = null;
                  Object value = null;
                  Iterator iterator = items.iterator();
                  while(iterator.hasNext())
                  {
                      Item item = (Item) iterator.next();
                      name = item.getName();
                      value = item.getValue();
                      
                      Item.Operation op = item.getOperation();
    	  	
		   	          switch (op)
	                  {
	                     case Add:
	                    		 // For an account, "groups" values name the groups to join; a
	                    		 // single String and a List of Strings are both accepted.
	                    		 if (name.equals("groups")) {
		                             List group = new ArrayList();
		                             if (value instanceof String){
		                             group.add(value);
	                                }else{
		                             group = (List)value;
	                                }
		                             if (log.isDebugEnabled())
				                     log.debug("Group/s - "+group);

		                             for (int i = 0; i < group.size(); i++)
		                                   addEntitlement(ctxt, (String)group.get(i),nativeIdentifier);
		                          }
	                    		 else if (name.equals("gsoWebCreds")) {
		   		                     updateGSOCreds(ctxt, nativeIdentifier, "Web Resource", value);
		   	                     }else if (name.equals("gsoGroupCreds")) {
		   		                     updateGSOCreds(ctxt, nativeIdentifier, "Resource Group", value);
		   	                     }
	                    		 else{		
		      	                  // Other added attributes are deferred to updateAccount, which
		      	                  // writes only the names it knows and logs the rest.
		      	                  if(upAccAttrMap == null)
		      	                     upAccAttrMap = new HashMap<String, Object>();

		      	                   upAccAttrMap.put(name, value);
		      	                   }

		                 break;
		      
	                   // Remove handles groups, GSO credentials and, for items scoped
	                   // "*permissions*", ACL entries, where the item name is the ACL and the
	                   // value is the permission text; other removals are ignored.
	                   case Remove:
	                	   if (log.isDebugEnabled())
						     log.debug("Inside Delete connection");
	                  if (name.equals("groups")) {
		                 List group = new ArrayList();
		                 if (value instanceof String){
		                   group.add(value);
		                   }else{
		                  group = (List)value;
		                   }
		                 if (log.isDebugEnabled())
						     log.debug("Group/s - "+group);
	 
		                 for (int i = 0; i < group.size(); i++)
		                   removeEntitlement(ctxt, (String)group.get(i),nativeIdentifier);
		              }
		            else if (name.equals("gsoWebCreds")) {
		                deleteGSOCred(ctxt, nativeIdentifier, "Web Resource", value);
		              }
		              else if (name.equals("gsoGroupCreds")) {
		                deleteGSOCred(ctxt, nativeIdentifier, "Resource Group", value);
		              }
	                  else if(item.getScope()!=null && item.getScope().equalsIgnoreCase("*permissions*")){
	                  	removeaclentry(ctxt,nativeIdentifier,name,value.toString());
	                  }
	                  if(log.isDebugEnabled())
	                    	log.debug("After delete account from group");
	                  break;
                      case Set:
                      // The password is set on the user at once; the GSO attributes are replaced
                      // as a whole through setGSOCred, whereas Add merges them through
                      // updateGSOCreds.
                      if (name.equalsIgnoreCase(ATTR_PASSWORD))
                         {
                            PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);
                            pduser.setPassword(ctxt,value.toString().toCharArray(),msgs);
                             
                         } else if (name.equals("gsoWebCreds")) {
                             setGSOCred(ctxt, nativeIdentifier, "Web Resource", value);
                          }
                          else if (name.equals("gsoGroupCreds")) {
                             setGSOCred(ctxt, nativeIdentifier, "Resource Group", value);
                          }
                        else {
		        	   if(upAccAttrMap == null)
		                   upAccAttrMap = new HashMap<String, Object>();
	
		        	   upAccAttrMap.put(name, value);
	                }
	              break;
	
	        default:
	          throw new IllegalArgumentException("Unknown operation: " + op);
	
	        }
	      }
	      // Deferred attributes are written last because updateAccount shuts PDAdmin down when it
	      // is done.
	      if (upAccAttrMap != null)
	      {
	             updateAccount(ctxt, nativeIdentifier, upAccAttrMap);
	      }
      }
      
      }
	  else if ("group".equals(objectType)) {
	        	if(items != null) {
		            Map<String, Object> upGrpAttrMap = null;
		            Iterator iterator = items.iterator();
		            while(iterator.hasNext())
		            {
		                Item item = (Item) iterator.next();
		                String name = item.getName();
		                Object value = item.getValue();
		                Item.Operation op = item.getOperation();
		               
		                // For a group, nativeIdentifier is the group name and "members" values are
		                // user names, so the arguments to addEntitlement and removeEntitlement
		                // come in the reverse order of the account branch.
		                switch (op)
		                {
		                	case Add:
		                    	 if (item.getName().equals("members")) {
			                            List users = new ArrayList();
			                            if (item.getValue() instanceof String){
			                             users.add(item.getValue());
		                                }else{
		                               users = (List)item.getValue();
		                                }
			                            if (log.isDebugEnabled())
							             log.debug("Group/s - "+users);
	
			                            for (int i = 0; i < users.size(); i++)
			                              addEntitlement(ctxt, nativeIdentifier, (String)users.get(i));
			                            
			                         }

			                 break;
			      
		                   case Remove:
		                   
	                         // Members are removed from the group; items scoped as permissions
	                         // remove ACL entries.
	                         if (item.getName().equals("members")) {
	                        	 List users = new ArrayList();
	                        	 if (item.getValue() instanceof String){
	                        		 users.add(item.getValue());
	                        	 }else{
	                        		 users = (List)item.getValue();
	                        	 }
	                        	 for (int i = 0; i < users.size(); i++)
	                        		 removeEntitlement(ctxt, nativeIdentifier, (String)users.get(i));
	                         }
	                         else if(item.getScope()!=null && item.getScope().equalsIgnoreCase("*permissions*")){
	                        	 if (log.isDebugEnabled())
								    log.debug("Handle group permissions");
	                        	 removeaclentry(ctxt,nativeIdentifier,item.getName(),item.getValue().toString());

			                  }
		                 break;
	
		                 
		               // Every Set item is deferred, but updateGroup writes only the description.
		               case Set:
		            	   if(upGrpAttrMap == null)
		            		   upGrpAttrMap = new HashMap<String, Object>();
		    	  	 
		    	  	       upGrpAttrMap.put(item.getName(), item.getValue());
		    	  	  break;		            	   
			        default:
		            throw new IllegalArgumentException("Unknown operation: " + op);
		
		               }
		          }
		          
		          if (upGrpAttrMap != null)
		        	  updateGroup(ctxt, nativeIdentifier, upGrpAttrMap);
		       }
		    }
        }
        catch(Exception e)
        {
        	if (log.isDebugEnabled())
			 	  log.debug("Exception occured ",e);
          if(shudRetry)
            result = new Result(Result.Status.Retry);
          else
             throw new ConnectorException(e);
        }
        finally
        {
           if (ctxt != null)
              ctxt.close();
        }

        return result;
    }
    
    
    /**
     * Removes permission letters from one ACL entry. objectType picks the entry kind: account
     * updates look up user entries, any other type looks up group entries, both keyed by userID.
     * perms is removed as an exact substring, e.g. "Tcmdbsv" minus "db" gives "Tcmsv", and when
     * nothing is left the entry itself is removed. Letters that are not adjacent in the current
     * text are not removed, and a missing entry changes nothing.
     */
    void removeaclentry(PDContext ctxt, String userID,String aclID,String perms) throws Exception
    {
       try
       {
  	   PDAcl pdacl = new PDAcl(ctxt,aclID, msgs);
       String curPermission = null;
       String newPermission = null;
       processMsgs(msgs);
       if("account".equals(objectType)){
	       HashMap aclUserEntries = pdacl.getPDAclEntriesUser();
	       processMsgs(msgs);
	       if(aclUserEntries.get(userID)!=null){
		       PDAclEntryUser acluser = (PDAclEntryUser)aclUserEntries.get(userID);
		       curPermission = acluser.getPermission();
		       newPermission = curPermission.replace(perms, "");
		       if((newPermission!=null)&&(!newPermission.equalsIgnoreCase(""))){
			       acluser.setPermission(newPermission);
			       PDAcl.setPDAclEntryUser(ctxt, aclID, acluser, msgs);
		       }else{
			       pdacl.removePDAclEntryUser(ctxt, userID, msgs);
		       }
		       processMsgs(msgs);
		    }
	    }else{
	       HashMap aclGroupEntries = pdacl.getPDAclEntriesGroup();
	       processMsgs(msgs);
           if(aclGroupEntries.get(userID)!=null){
	           PDAclEntryGroup aclgrp = (PDAclEntryGroup)aclGroupEntries.get(userID);
	           curPermission = aclgrp.getPermission();
               newPermission = curPermission.replace(perms, "");
	           if((newPermission!=null)&&(!newPermission.equalsIgnoreCase(""))){
	            aclgrp.setPermission(newPermission);
		        pdacl.setPDAclEntryGroup(ctxt, aclgrp, msgs);
	           }else{
		        pdacl.removePDAclEntryGroup(ctxt, userID, msgs);
	           }
		       processMsgs(msgs);
		    }
	     }
	    
	    processMsgs(msgs);

           }catch(PDException e) {
	       PDAdmin.shutdown(msgs);
    	    AMExceptions(e);
          } catch(Exception e) {
     	   PDAdmin.shutdown(msgs);
     	   throw new ConnectorException(e.getMessage());
	         }
   }
 
    /**
     * Adds one user to one group by passing a single-element list to addMembers; PD errors shut
     * PDAdmin down and go through AMExceptions.
     */
    void addEntitlement(PDContext ctxt, String groupName, String userID) throws Exception
    {
       try
       {
          PDGroup pdgroup = new PDGroup(ctxt, groupName, msgs);
          ArrayList users = new ArrayList();
          users.add(userID);
          pdgroup.addMembers(ctxt,users,msgs);
       }catch(PDException e) {
       PDAdmin.shutdown(msgs);
       AMExceptions(e);
      } catch(Exception e) {
       PDAdmin.shutdown(msgs);
       throw new ConnectorException(e.getMessage());
      }
    }
    
    /**
     * Removal counterpart of addEntitlement, with the same single-element list and error handling.
     */
    void removeEntitlement(PDContext ctxt, String groupName, String userID) throws Exception
    {
       try
       {
          PDGroup pdgroup = new PDGroup(ctxt, groupName, msgs);
          ArrayList users = new ArrayList();
          users.add(userID);
          pdgroup.removeMembers(ctxt,users,msgs);
       }catch(PDException e) {
       PDAdmin.shutdown(msgs);
       AMExceptions(e);
      } catch(Exception e) {
       PDAdmin.shutdown(msgs);
       throw new ConnectorException(e.getMessage());
      }
    }
    

    
    /**
     * Deletes a user or group by identifier: users with the DeleteFromRegistry config flag, groups
     * always with true. PD errors here are not passed to AMExceptions, so a Retry result arises
     * only when CreateContext itself reported the retry code.
     */
    public Result delete(String nativeIdentitifer, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);
        boolean deleteFromRegistry = config.getBoolean("DeleteFromRegistry");
        PDContext ctxt = null;
        try
        {
          ctxt = CreateContext();
          if (log.isDebugEnabled())
		     log.debug("Before login");
          if ("account".equals(objectType))
          {
              if (log.isDebugEnabled())
        	     log.debug("before delete user");
              PDUser.deleteUser(ctxt, nativeIdentitifer, deleteFromRegistry, msgs);
              if (log.isDebugEnabled())
   		       log.debug("After delete user");
          } else if ("group".equals(objectType)){
	    	  PDGroup.deleteGroup(ctxt, nativeIdentitifer, true, msgs); 
	      }
          PDAdmin.shutdown(msgs);
        }
        catch(IOException e)
        {
                	 if (log.isDebugEnabled())
        			 	  log.debug("IOException occured ",e);
                 throw new ConnectorException(e);
        }
        catch(Exception e)
        {
           if (log.isDebugEnabled())
			 	  log.debug("Exception occured ",e);
          if(shudRetry)
            result = new Result(Result.Status.Retry);
          else
             throw new ConnectorException(e.getMessage());
        }
        finally
        {
           if (ctxt != null)
              ctxt.close();
        }

        return result;

    }

    /**
     * Marks the account valid through setAccountValid(true). PD errors go through AMExceptions and
     * propagate; other failures become a Retry result when shudRetry is set, else a
     * ConnectorException.
     */
    public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);

        PDContext ctxt = null;
        try
        {
           boolean isEnable = true;
           if (log.isDebugEnabled())
		      log.debug("Before login");
           ctxt = CreateContext();

           if (log.isDebugEnabled())
		      log.debug("After login, before restore user");
           PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);
           pduser.setAccountValid(ctxt,isEnable, msgs);
	   
           PDAdmin.shutdown(msgs);
           if (log.isDebugEnabled())
		      log.debug("After restore user");
        }
        catch(PDException e) {
          AMExceptions(e);
      } catch(Exception e) {
     	   if (log.isDebugEnabled())
			 	  log.debug("Exception occured ",e);
     	   if(shudRetry) {
     			 result = new Result(Result.Status.Retry);
           }
     	   else {
      			 throw new ConnectorException(e);
           }
      }
      finally
      {
         if (ctxt != null)
            ctxt.close();
      }
        return result;
    }

    /**
     * Mirror of enable that calls setAccountValid(false), with the same error handling.
     */
    public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);

        PDContext ctxt = null;
        try
        {
           boolean isEnable = false;
           if (log.isDebugEnabled())
		      log.debug("Before login");
           ctxt = CreateContext();
           if (log.isDebugEnabled())
			      log.debug("After login, before suspend user");

	   PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);
           pduser.setAccountValid(ctxt,isEnable, msgs);
	   
           PDAdmin.shutdown(msgs);
           if (log.isDebugEnabled())
   		      log.debug("After suspend user");
        }
        catch(PDException e) {
          AMExceptions(e);
        }
        catch(Exception e) {
        	 if (log.isDebugEnabled())
   			 	  log.debug("Exception occured ",e);
          if(shudRetry) {
             result = new Result(Result.Status.Retry);
           }
          else {
             throw new ConnectorException(e);
           }
           
        }
        finally
        {
           if (ctxt != null)
              ctxt.close();
        }

        return result;

    }

    /**
     * Sets the user's password to newPassword, with the same context handling and error routing as
     * enable.
     */
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);
        PDContext ctxt = null;
        try
        {
	   	   
            ctxt = CreateContext();
            if (log.isDebugEnabled())
 		       log.debug("Before retrieve user");
            PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);
            if (log.isDebugEnabled())
			       log.debug("After retrieve user, before set hash function name");
            if (log.isDebugEnabled())
			       log.debug("Before set password");
             
            pduser.setPassword(ctxt, newPassword.toCharArray(), msgs);
            PDAdmin.shutdown(msgs);
            if (log.isDebugEnabled())
			       log.debug("After set password");
        }
        catch (PDException e)
        {
           AMExceptions(e);
        }
        catch(Exception e)
        {
           if (log.isDebugEnabled())
			     log.debug("Exception occured ",e);
          if(shudRetry)
            result = new Result(Result.Status.Retry);
          else
             throw new ConnectorException(e);
        }
        finally
        {
           if (ctxt != null)
              ctxt.close();
        }

        return result;
    }
    
    /**
     * Checks a password through a JAAS login. The identity is read first, so an unknown identity
     * fails with ObjectNotFoundException before any login is tried. A LoginException becomes
     * AuthenticationFailedException; on success the attributes read for the identity are returned.
     */
    public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException,AuthenticationFailedException, ExpiredPasswordException
    {
        PDAuthorizationContext ctxt = getAuthorizationContext();
        PDCallbackHandler handler = new PDCallbackHandler(identity, password);
        Map obj = read(identity);
	    LoginContext lc = null;

	    // LoginContext looks this name up in the JAAS configuration, so an entry named "pd" must
	    // be configured there for the login to run.
	    String loginContextType = "pd";

        try
        {
        	@SuppressWarnings("unused")
			PDLoginModule lm = new PDLoginModule();
        	PDLoginModule.setDefaultAuthorizationContext(ctxt);
        	lc = new LoginContext(loginContextType, handler);
        	lc.login();
        	lc.logout();
        }
        catch (LoginException e)
        {
        	log.error("LoginException occurred with information provided: " + e);
        	closeAuthorizationContext(ctxt);
        	throw new AuthenticationFailedException(e.getMessage());
        }
        catch (Exception e)
        {
            log.error("Exception occured occurred with information provided: " + e);
            closeAuthorizationContext(ctxt);
            throw new ConnectorException(e.getMessage(), e);
        }
		if (ctxt != null)
		{
			try
			{
				ctxt.close();
				lc.logout();
			}
			catch (LoginException pde)
			{
				pde.printStackTrace();
			}
			catch (PDException pde)
			{
				pde.printStackTrace();
			}
		}
	    return obj;
    }

    /**
     * Closes the context when it is non-null and prints a close failure instead of throwing it, so
     * the caller sees the original login error.
     */
    private void closeAuthorizationContext(PDAuthorizationContext ctxt)
    {
        try
        {
            if (ctxt != null)
                ctxt.close();
        }
        catch (PDException pde)
        {
            pde.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any message in the exception carries the one code checked here,
     * after logging its text; null messages or no match give false.
     */
    boolean notfoundexcp(PDException pd) throws ConnectorException
    {
    	
		PDMessages msgs = pd.getMessages();
		if (msgs != null)
		{
			Iterator pdi = msgs.iterator();
			PDMessage msg = null;
			int msgCode = 0;
			while (pdi.hasNext())
			{
				msg = (PDMessage) pdi.next();
				msgCode = msg.getMsgCode();
				switch(msgCode) {
				// invalid group identification or DN
				case 348132396:
					log.error("Message: " + msg.getMsgText() + "\n");
					return true;
				}
			}
		}
    	
		return false;
    }
    
    /**
     * When messages are present, this always throws: ObjectNotFoundException on the not-found
     * code, otherwise a ConnectorException with the last message text. When there are no messages,
     * it logs the cause and throws a ConnectorException wrapping the exception.
     */
    void AMExceptions(PDException pd) throws ConnectorException
    {
      PDMessages msgs = pd.getMessages();

      if (msgs != null)
      {
        Iterator pdi = msgs.iterator();
        PDMessage msg = null;
        int msgCode = 0;
        // Every message is logged; one code sets shudRetry and another throws
        // ObjectNotFoundException at once, ending the loop. E.g. messages [retry code, other code]
        // log both, set shudRetry and throw with the second message's text.
        while (pdi.hasNext())
        {
          msg = (PDMessage) pdi.next();
          msgCode = msg.getMsgCode();

          // Tivoli Access Manager message codes
          switch (msgCode)
          {
	      case 813334628:
	        log.error("### Invalid Context Parameter ###");
				  log.error("Message: " + msg.getMsgText() + "\n");
		   break;
	
	      case 813334629:
		   log.error("### Invalid PDMessage Parameter ###");
				  log.error("Message: " + msg.getMsgText() + "\n");
		   break;

	      case 813334644:
		   log.error("### The Server cannot be contacted ###");
				  log.error("Message: " + msg.getMsgText() + "\n");
		   // shudRetry is cleared when the next context is created, so only the operation that saw
		   // this code produces a Retry result instead of an exception.
		   shudRetry = true;
		   break;
	
	      case 348132082:
		   log.error("Message: " + msg.getMsgText() + "\n");
		  throw new ObjectNotFoundException();

	      case 348132396:
		   log.error("###  An invalid group identification or Distinguished Name (DN) was specified. ###");
				  log.error("Message: " + msg.getMsgText() + "\n");
			 break;

          case 348132088:
		   log.error("###  The group name already exists in the registry ###");
			 log.error("Message: " + msg.getMsgText() + "\n");
		   break;

		  default:
		   log.error("Message: " + msg.getMsgText() + "\n");
          }
        }
        // msg holds the last message seen, so its text is the one reported.
        throw new ConnectorException(msg.getMsgText());
      }
      else
      {
	 // Without messages the cause, if any, is printed and the exception itself is wrapped.
	 Throwable t = pd.getCause();
	 if (t != null)
         {
	    log.error("java exception is");
            t.printStackTrace();
           }
	 throw new ConnectorException(pd);
       }
    }
    
    /**
     * Sets the same password on every GSO credential of the user, keeping each credential's
     * resource name, type and user.
     */
    void updateGSOCredPasswd(PDContext ctxt, String uid, String password)
    {
    	try{
    	if(log.isDebugEnabled())
          log.debug("Inside  updateGSOCredPasswd");
        ArrayList creds = PDSSOCred.listAndShowSSOCreds(ctxt, uid,msgs);
        processMsgs(msgs);
        if (creds != null)
        {
          Iterator it = creds.iterator();
          while (it.hasNext())
          {
            PDSSOCred.CredInfo credInfo = (PDSSOCred.CredInfo) it.next();
            String resName = credInfo.getResourceName();
            String resType = credInfo.getResourceType();
            String resUser = credInfo.getResourceUser();
            PDSSOCred.setSSOCred(ctxt, uid, resName, resType, resUser, password.toCharArray(), msgs);
            processMsgs(msgs);
          }
        }
    	}catch(PDException e) {
     	   AMExceptions(e);
        } catch(Exception e) {
     	   throw new ConnectorException(e);
        }
        if(log.isDebugEnabled())
          log.debug("Exiting updateGSOCredPasswd");
      }
    
    /**
     * Merges credentials of one type, "Web Resource" or "Resource Group", into the user's set.
     * Each old credential whose resource name appears among the new ones is deleted first, then
     * each non-empty new credential is added. E.g. old ["web1:alice"] and new ["web1:bob:pw",
     * "web2:carol:pw2"] delete web1 and create both new entries; old credentials whose resource is
     * not mentioned stay.
     */
    void updateGSOCreds(PDContext ctxt, String nativeID,String type, Object credentials) throws PDException
    {

          if (log.isDebugEnabled())
  			  log.debug("Inside updateGSOCreds");
          // A single String becomes a one-element list; otherwise the value must be an ArrayList,
          // which is used directly and has each added credential removed from it below.
          List newCredentials = new ArrayList();
          if(credentials instanceof String)
        	  newCredentials.add(credentials.toString());
          else
        	  newCredentials = (ArrayList) credentials;
          
          Map credInfo = getUserGSOCreds(ctxt, nativeID); 
          List oldCreds = (ArrayList)credInfo.get(type);
          //Delete Modified and Deleted GSO Credentials
          List newCredentialKeys = getCredentialKeys(newCredentials);
          List oldCredentialKeys =  getCredentialKeys(oldCreds);
          if((oldCredentialKeys != null) && !oldCredentialKeys.isEmpty()){
			  for(String cred:(List<String>)oldCreds){
			
			 if(newCredentialKeys.contains(getCredentialKey(cred))){
				  PDSSOCred.deleteSSOCred(ctxt, getCredentialKey(cred), type, nativeID, msgs);  
			      processMsgs(msgs);
			  } 
			  
		  }
		}	  
		  
		  //Add new GSO Credential
		  if((newCredentials != null) && !newCredentials.isEmpty()){
		  // The loop runs over a copy because each added credential is removed from newCredentials
		  // inside it.
		  List creds = new ArrayList(newCredentials);
			 for(String cred:(List<String>)creds){
				 StringTokenizer tok = new StringTokenizer(cred, GSO_FLD_SEPERATOR, false);
					if (tok.hasMoreTokens())tok.nextToken();
				// Empty strings are skipped; addGSOCred further skips credentials without a
				// password part.
				if(!cred.equalsIgnoreCase("")){
					//Add the GSO Credential
					addGSOCred(ctxt, nativeID, type, cred);
					newCredentials.remove(cred);	
				 }
			  }	  	
		   }
    }
    
 /**
  * Returns the resource name, the first token, of each credential with at least two tokens; a
  * credential without a separator is skipped and a null list gives an empty list. StringTokenizer
  * merges adjacent separators, so "web1::pw" still yields "web1".
  */
 List<String> getCredentialKeys(List<String> creds){
    	List credentialKeys = new ArrayList();
    	if(creds!=null){
    	for(String strCredential:creds){
        	StringTokenizer tok = new StringTokenizer(strCredential, GSO_FLD_SEPERATOR, false);
        	if (tok != null)
        	{
        		 if(tok.countTokens()>1)
        		     credentialKeys.add(tok.nextToken());
        	}
    	}
    	
    }
    	return credentialKeys;
    }
    
 /**
  * Single-credential form of getCredentialKeys: null for a null credential or one with fewer than
  * two tokens, e.g. "web1" gives null and "web1:alice" gives "web1".
  */
 String getCredentialKey(String credential){
	 String credentialKey = null;
 	if(credential!=null){
 	StringTokenizer tok = new StringTokenizer(credential, GSO_FLD_SEPERATOR, false);
 	if (tok != null)
 	{
 		 if(tok.countTokens()>1)
 		credentialKey = tok.nextToken();
 	}
 	}
 	return credentialKey;
 }
    
    
    /**
     * Creates a credential only when it has resource, user and password tokens, e.g.
     * "web1:alice:secret" creates resource web1 for alice, while "web1:alice" creates nothing.
     * Tokens after the third are dropped, so a password containing the separator is cut at it.
     */
    void addGSOCred(PDContext ctxt, String uid,String type, String cred) throws PDException
    {
          String resName = null, resUser = null, resPassword = null;

          StringTokenizer tok = new StringTokenizer(cred, GSO_FLD_SEPERATOR, false);
          if (tok != null)
          {
            if(tok.countTokens()>1){
            resName = tok.nextToken();
            resUser = tok.nextToken();
            if (tok.hasMoreTokens())
            {
               resPassword = tok.nextToken();
            }
            }
          }

         	 if(resPassword != null){
	          String tempPassword = new String();
	          tempPassword = new String(resPassword.toCharArray());
     	      PDSSOCred.createSSOCred(ctxt, 
		                                  resName,
	                                      type, 
	                                      uid, 
	                                      resUser, 
	                                      resPassword.toCharArray(), 
	                                      msgs);
	          processMsgs(msgs);
         }
    }
    
    
    /**
     * Sets a credential's user and password; without a third token the library's empty-password
     * constant is sent, and with fewer than two tokens the resource name and user stay null.
     */
    void updateGSOCred(PDContext ctxt, String uid, String type, String cred) throws PDException
    {
   
          String resName = null, resUser = null, resPassword = null;
          StringTokenizer tok = new StringTokenizer(cred, GSO_FLD_SEPERATOR, false);
          if (tok != null)
          {
            if(tok.countTokens()>1){
            resName = tok.nextToken();
            resUser = tok.nextToken();
            if (tok.hasMoreTokens())
            {
               resPassword = tok.nextToken();
            }
            }
          }
	   
            if (log.isDebugEnabled())
  			  log.debug("Calling PDSSOCredential.setSSOCredential()");

            PDSSOCred.setSSOCred(ctxt, 
                                          uid, 
                                          resName, 
                                          type, 
                                          resUser, 
                                          (resPassword!=null) ? resPassword.toCharArray() : PDSSOCred.PDSSOCRED_EMPTYPASSWORD, 
                                          msgs);
            processMsgs(msgs);
       

     }
    
 //Set new credentials for GSO
    void setGSOCred(PDContext ctxt, String nativeID,String type, Object credentials) throws PDException
    {
    	
        // Replaces all credentials of one type: every existing resource of that type is deleted,
        // then updateGSOCreds adds the given ones and finds no old entries left to compare.
        Map credInfo = getUserGSOCreds(ctxt, nativeID); 
        List oldCreds = (ArrayList)credInfo.get(type);
        List oldCredentialKeys = getCredentialKeys(oldCreds);
               for (String cred:(List<String>)oldCredentialKeys){
                String resName = cred;    
                PDSSOCred.deleteSSOCred(ctxt, resName, type, nativeID, msgs);
                processMsgs(msgs);
               	}
		
     //Now update the new credentials
     updateGSOCreds(ctxt, nativeID, type, credentials);
    }
    
    /**
     * Deletes credentials by resource name only; user and password parts are ignored and entries
     * without a separator are skipped, e.g. "web1:alice" deletes resource web1 of the given type.
     */
    void deleteGSOCred(PDContext ctxt, String uid,String type, Object credentials) throws PDException
    {
     List credsToDelete = new ArrayList();
     if(credentials instanceof String)
    	 credsToDelete.add(credentials.toString());
     else
    	 credsToDelete = (ArrayList)credentials;
     
     List deleteCredKeys = getCredentialKeys(credsToDelete);
		  	for(String cred:(List<String>)deleteCredKeys){
		  		String resName = cred;
		  		PDSSOCred.deleteSSOCred(ctxt, resName, type, uid, msgs);
		  		processMsgs(msgs);
		  	}	
    
    }

    /**
     * Lists all GSO credentials of a user and returns them as resource, separator, user strings
     * without passwords, under "Web Resource" and "Resource Group". Both keys are always present,
     * possibly with empty lists.
     */
    Map<String,List<String>> getUserGSOCreds(PDContext ctxt, String uid) throws PDException
    {
          if (log.isDebugEnabled())
  			  log.debug("Inside getUserGSOCreds");
      List gsoCredentialInfo = null;
      List gsoWebCredentials = new ArrayList();
      List gsoGroupCredentials = new ArrayList();
     
     gsoCredentialInfo = PDSSOCred.listAndShowSSOCreds(ctxt, uid,msgs);
     processMsgs(msgs);
      
       if (gsoCredentialInfo != null)
       {
           Iterator gsoCredentialInfoIterator = gsoCredentialInfo.iterator();
           while (gsoCredentialInfoIterator.hasNext())
           {
              PDSSOCred.CredInfo credInfo = (PDSSOCred.CredInfo) gsoCredentialInfoIterator.next();
              StringBuilder sb = new StringBuilder(credInfo.getResourceName());
              sb.append(GSO_FLD_SEPERATOR);
              sb.append(credInfo.getResourceUser());
			   
              // "Resource Group" is matched ignoring case, and every other type goes to the web
              // list.
              if (credInfo.getResourceType().equalsIgnoreCase("Resource Group"))
              gsoGroupCredentials.add(sb.toString());
              else
              gsoWebCredentials.add(sb.toString());   
           }
       }
       
       if (log.isDebugEnabled()){
       log.debug("gsoWebCredentials = " + gsoWebCredentials);
       log.debug("gsoGroupCredentials = " + gsoGroupCredentials);
      }
       Map credInfo = new HashMap(2);
       credInfo.put("Web Resource",gsoWebCredentials);
       credInfo.put("Resource Group",gsoGroupCredentials);
       return credInfo;
    }
    
    
    /**
     * JAAS callback handler that answers name and password callbacks with the values given at
     * construction; any other callback type makes handle throw UnsupportedCallbackException.
     */
    class PDCallbackHandler implements CallbackHandler
    {
		private String userID = null;
		private String password = null;

		public PDCallbackHandler()
		{
			userID = null;
			password = null;
		}

		public PDCallbackHandler(String userID, String password)
		{
			this.userID = userID;
			this.password = password;
		}

		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
		{
			for (int i = 0; i < callbacks.length; i++)
			{
				Callback cbk = callbacks[i];
				if (cbk instanceof NameCallback)
				{
					NameCallback nc = (NameCallback)cbk;
					nc.setName(userID);
				}
				else if (cbk instanceof PasswordCallback)
				{
					PasswordCallback pc = (PasswordCallback)cbk;
					pc.setPassword(password.toCharArray());
				}
				else
				{
					throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
				}
			}
		}
	}
    
    /**
     * Stages the PolicyDirector configuration only when Util.isIdentityNow() is true. The source
     * is VA_HOME_BRANOBEX_TAM if it exists, else VA_HOME_BRANOBEX; four source and target pairs
     * are tried in order, stopping at the first success: source into CCG_CUSTOM_DIR, source into
     * the Java temp directory, CCG_CUSTOM_DIR into itself, and CCG_CUSTOM_DIR into the temp
     * directory. If all fail, a ConnectorException stops CreateContext.
     */
    private void init() { 
		//Return if not IdentityNow
		if(!(Util.isIdentityNow()))	
			return;
		
	    String cloudExternalId = config.getString("cloudExternalId");
        log.debug("Setting up PolicyDirector for the source: "+cloudExternalId);
        File file = new File(VA_HOME_BRANOBEX_TAM);
        String sourceDirectoryOnVA = file.exists() ? VA_HOME_BRANOBEX_TAM : VA_HOME_BRANOBEX;
        log.debug("Source Directory On VA"+sourceDirectoryOnVA);
        boolean isSetupSuccess = setupPolicyDirector(sourceDirectoryOnVA, CCG_CUSTOM_DIR, cloudExternalId);
		if(!isSetupSuccess) {			
			isSetupSuccess = setupPolicyDirector(sourceDirectoryOnVA, System.getProperty(JAVA_TMP_DIR), cloudExternalId);
		} 
		if(!isSetupSuccess) {			
			isSetupSuccess = setupPolicyDirector(CCG_CUSTOM_DIR, CCG_CUSTOM_DIR, cloudExternalId);	
		}
		
		if(!isSetupSuccess)	{			
			isSetupSuccess =  setupPolicyDirector(CCG_CUSTOM_DIR, System.getProperty(JAVA_TMP_DIR), cloudExternalId);
		}

		if(!isSetupSuccess)
		{
			log.error("Failed to create PolicyDirector directory or Copy files in this directory") ;
			throw new ConnectorException("Failed to create PolicyDirector directory or Copy files in this directory");
		}else{
			log.info("Successfully created PolicyDirector directory and copied files in this directory") ;
		}
		
	}
    
	/**
	 * Creates base/id/PolicyDirector and copies the mandatory files PD.properties and PDCA.ks,
	 * plus the optional ones when present. E.g. with base B and id src1 the directory is
	 * B/src1/PolicyDirector and pd.cfg.home becomes B/src1. Returns false when the directory
	 * cannot be made or a mandatory file cannot be copied.
	 */
	private boolean setupPolicyDirector(String sourceFileDirectory , String baseDirectoryForPolicyDirector, String cloudExternalId) {
		// A blank external id falls back to "TAM" for both the directory name and the file prefix.
		cloudExternalId = Util.isNullOrEmpty(cloudExternalId)?"TAM":cloudExternalId;
		log.debug("Source File Directory " + sourceFileDirectory + ", Base Directory For Policy Director Creation = " + baseDirectoryForPolicyDirector + ", cloudExternalId=" + cloudExternalId);
		boolean isFolderCreated = false;
		File policyDirector = null;

		try {
			policyDirector = new File(baseDirectoryForPolicyDirector + File.separator + cloudExternalId, POLICY_DIRECTOR);
			if(policyDirector.exists()){
				log.debug(POLICY_DIRECTOR+" directory exist");
				isFolderCreated = true;
			}else {
				isFolderCreated = policyDirector.mkdirs();
				log.debug(POLICY_DIRECTOR+" directory creation status = "+isFolderCreated);
			}
			
		}catch(Exception e) {
			log.info("Exception Occured. Failed to create " + POLICY_DIRECTOR+ " directory with error = " + e.getMessage());			
			return false;
		}

		if(!isFolderCreated) {
			log.info("Failed to create " + POLICY_DIRECTOR +" directory at location: " + policyDirector.getPath());
			return false;
		}else {
			log.info("Successfully created " + POLICY_DIRECTOR +" directory at location: " + policyDirector.getPath());
			
			String[] mandatoryFiles = {"PD.properties", "PDCA.ks"};
			String[] optionalFiles = {"PD.properties.old", "PDJlog.properties"};
				
			String fileNamePrefix = cloudExternalId+"_";
			// Source files are taken with the id and underscore prefix when the prefixed
			// PD.properties exists, else without it; the choice is made once for all files, e.g.
			// id src1 reads src1_PD.properties and src1_PDCA.ks.
			File file =  new File(sourceFileDirectory + fileNamePrefix + mandatoryFiles[0] );
			if (!file.exists()) {
				fileNamePrefix="";
			}
			
			try {
				log.debug("Copying mandatory files from "+sourceFileDirectory+" to "+policyDirector.getPath());
				// Existing copies are overwritten, so each run refreshes the staged files.
				for (String fileName : mandatoryFiles) {
					Files.copy(Paths.get(sourceFileDirectory + fileNamePrefix + fileName), Paths.get(policyDirector.getPath() + File.separator + fileName), StandardCopyOption.REPLACE_EXISTING);
				}
			}catch(NoSuchFileException e) {
				log.info("Mandatory files "+Arrays.asList(mandatoryFiles)+" not found.");
				return false; 
			}catch (IOException e) {
				log.info("Failed to copy mandatory files from "+ CCG_CUSTOM_DIR+" to "+ policyDirector.getPath()+" with error =  "+e.getMessage());				
				return false; 
			}
			
			// A missing optional file is ignored; a failure stops the remaining optional copies,
			// but the setup still succeeds.
			try {
				for (String fileName : optionalFiles) {
					Files.copy(Paths.get(sourceFileDirectory + fileNamePrefix + fileName), Paths.get(policyDirector.getPath() + File.separator + fileName), StandardCopyOption.REPLACE_EXISTING);
				}
			}catch (IOException e) {
				//Optional files may be missing
			}
			
			// System.setProperty is JVM-wide, so the value set by the last successful setup is
			// seen by all code in the process.
			System.setProperty(PD_CFG_HOME, policyDirector.getParent());		
			log.info("System property "+PD_CFG_HOME + " is set to value = "+System.getProperty(PD_CFG_HOME));
			// Recorded so CreateContext resolves config_url relative to the directory the files
			// were copied from.
			configFileDirectory = sourceFileDirectory;
			return true;
		}	
	}
   
}
