/*
 * Connects to an AIX host over SSH through the inherited communicator, runs AIX user and group
 * commands, and parses their "name key=value key=value" output into attribute maps. Aggregation
 * starts in init, which runs the aggregate command into a remote dump file, downloads it into
 * localFile, removes the remote copy and can build a password last-update lookup and a sudo cache.
 * getObjectsMap then reads one line per call through the shared fr/br reader, and PagingIterator
 * pulls each next one-record page through IterateNextPage while the m_bMore flags say a line was
 * read. read and readGroup look up single objects, and close logs off and deletes the local dump.
 */
package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

public class AIXConnector extends UnixConnector {

	/**
	 * Names of attributes as they appear in lsuser output; parsed field names are compared against
	 * these, and account_locked=true is what sets *disabled*.
	 */
	protected final String ATTR_STATUS = "account_locked";
	protected final String ATTR_RETRY = "loginretries";
	protected final String ATTR_UNSUCC = "unsuccessful_login_count";
	protected final String ATTR_GECOS = "gecos";
	protected final String ATTR_LOGIN = "login";
	protected final String ATTR_LASTPASSWORDUPADATED = "lastPasswordUpdated";
	/**
	 * The reader pair over localFile stays open across getObjectsMap calls so each call continues
	 * at the next line; fr being null means no file is open, which makes the next call run init
	 * and download a fresh dump.
	 */
	private FileReader fr = null;
	private BufferedReader br = null;
	/**
	 * Reset to false at the start of each getObjectsMap call and set to true only when that call
	 * read a record line; IterateNextPage asks for another page only while the flag for the
	 * current object type is true.
	 */
	private boolean m_bMoreUsers;
	private boolean m_bMoreGroups;
	/**
	 * Local copy of the downloaded aggregation dump; it is replaced by init and deleted by
	 * deleteTempFiles.
	 */
	private File localFile = null;
	/**
	 * Current page iterator, shared by iterate, IterateNextPage and PagingIterator, which all read
	 * or reassign it.
	 */
	private Iterator<Map<String, Object>> it = null;
	/**
	 * User name to lastupdate seconds, filled by buildPasswordLastUpdateLookup; while it is null
	 * or empty, aggregated accounts get no lastPasswordUpdated attribute.
	 */
	private Map<String,String> acctLastUpdateMap = null;
	private static ConnectorLogger log;
	static {
		log = ConnectorLogger.getLogger(AIXConnector.class);
	}
	
	/**
	 * Constructor
	 */
	public AIXConnector()
	{
		// Both paging flags start false, so IterateNextPage fetches nothing until getObjectsMap
		// has read a line.
		m_bMoreUsers = false;
		m_bMoreGroups = false;
		this.m_objSshComm = new SshCommunicator();	
		// The default command names must be registered here, because every CommandBuilder in this
		// class looks its command up in m_defaultCommandInfo.
		loadDefaultInfo(this.getClass().getName());
	}
	
	/*
	 * Deletes temporary files and disconnects from the system.
	 */
	public void close()	
	{
		// Also used by the aggregation error paths, so a failed aggregation ends the SSH session
		// and drops the partly read dump.
		unixLogoff();
		deleteTempFiles();
	}
	/**
	 * Closes the reader before deleting the file, then nulls localFile so a second call does
	 * nothing; closing the BufferedReader also closes the FileReader it wraps.
	 */
	public void deleteTempFiles()
	{
		try {
			if (br != null)
			{
				br.close();
				br = null;
				// Clearing fr as well makes the next getObjectsMap call treat the aggregation as
				// not started and run init again.
				fr = null;
			}
		} catch (IOException e1) {
			log.warn(()->"Failed to close the file " + localFile.getAbsolutePath() + " . " + e1.getMessage(), e1);
		}
		
		if (localFile != null)
		{
			if(localFile.delete()) {
				log.debug(()->"The temporary file " + localFile.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(()->"Failed to delete the temporary file " + localFile.getAbsolutePath());
			}
			// A failed delete is only logged, and the reference is dropped either way.
			localFile = null;
		}
		
	}
	/**
	 * This method returns records in chunks based on the iterator returned by the iterate method.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filt){

		try 
		{
			// A new page is read only when the previous getObjectsMap call produced a record;
			// otherwise this.it stays the exhausted iterator, so PagingIterator.hasNext returns
			// false and iteration ends.
			if("account".equals(this.objectType))
			{
				if (m_bMoreUsers)
					this.it = this.getObjectsMap().values().iterator();
			}				
			else if("group".equals(this.objectType))
			{
				if (m_bMoreGroups)
					this.it = this.getObjectsMap().values().iterator();
			}
		}
		catch(ConnectorException ce)
		{
			// Any failure closes the connection and temp files before rethrowing; exceptions that
			// are not ConnectorException are wrapped into one.
			log.error(()->"Aggregation failed for " + this.objectType + ". " + ce.getMessage(), ce);
			this.close();
			throw ce;
		}
		catch(Exception e)
		{
			ConnectorException ce = new ConnectorException("Aggregation failed for " + this.objectType + ". " + e.getMessage(), null, e);
			log.error(()->ce.getMessage(), ce);
			this.close();
			throw ce;
		}
		return this.it;
	}
	
	/**
	 * This method returns paged iterator to print the records in chunks.
	 */
    public Iterator<Map<String, Object>> iterate(Filter filt)
    {
		try
		{
			// The first page is copied into a list, while later pages from IterateNextPage iterate
			// the accounts or groups map directly.
			it = new ArrayList<Map<String, Object>>(this.getObjectsMap().values()).iterator();
		}
		catch(ConnectorException ce)
		{
			log.error(()->"Aggregation failed for " + this.objectType + ". " + ce.getMessage(), ce);
			this.close();
			throw ce;
		}
		catch(Exception e)
		{
			ConnectorException ce = new ConnectorException("Aggregation failed for " + this.objectType + ". " + e.getMessage(), null, e);
			log.error(()->ce.getMessage(), ce);
			this.close();
			throw ce;
		}				
		// The returned iterator fetches further pages lazily, one dump line at a time.
		return new PagingIterator(it);
    }
    
	/**
	 * @param String nativeIdentifier
	 * @return Returns the attribute values as a HashMap for the given Account Name
	 * @throws ConnectorException
	 */
    public Map<String, Object> read(String nativeIdentifier)
	{
		Map<String,Object> attMap = null;
		String name="",field,value,descr;
		Boolean disabled = false;
		Boolean found_retries = false;
		Boolean found_unsuccessful = false;		
		int retries = 0;
		int unsuccessful_login = 0;
				
		try 
		{
			// Each read starts its own SSH session and login instead of relying on an aggregation
			// session.
			this.m_objSshComm.init(this.config);
			this.unixLogin();
			// The identity attribute below comes from the schema of the object type read.
			this.schema = this.config.getSchema(this.objectType);
			
			// Accounts are read with the read.account command built for this name, by default
			// lsuser.
			if ("account".equals(this.objectType))
			{
				CommandBuilder cmdObj = new CommandBuilder("read.account", this.config, this.m_defaultCommandInfo);
				Command cmd = cmdObj.buildCommand(nativeIdentifier);
				
				this.m_objSshComm.setCommand(cmd.getCommandString());
				log.debug(()->"Command- Read Account: " + cmd.getCommandString());
				
				this.m_objSshComm.sshCommandExecute();
				String strResult = this.m_objSshComm.getResult();
				String strStatus = this.m_objSshComm.getShellExecutionStatus();

				// Exit status "0" with output is success, "2" means the user does not exist, and
				// any other status throws InvalidResponseException.
				if (strStatus.equals("0") && strResult != null)
				{
					attMap = new HashMap();
					log.debug(() -> "The record is: " + strResult);
					//Find description
					descr = "";
					// gecos values may hold spaces, so the whole text between "gecos=" and
					// "login=" is taken first; for "u1 id=201 gecos=Build Agent login=true" descr
					// becomes "Build Agent". Without a following login= the rest of the line is
					// kept.
					int indx = strResult.indexOf("gecos=");
					if(indx != -1){
						descr = strResult.substring(indx+6);
						indx = descr.indexOf("login=");
						if(indx != -1){
							descr = descr.substring(0,indx);
							descr=descr.replaceAll("\\s+$", "");
						}
						String gecos = descr;
						log.debug(()->"gecos = "+ gecos);
					}
					
					// The first space-separated token is the user name; empty output throws
					// InvalidResponseException.
					StringTokenizer st = new StringTokenizer(strResult, " ");
					try {
						name = st.nextToken(); //The first token in lsuser provides the User Name
					} catch(NoSuchElementException e) {
						throw new InvalidResponseException("Response parsing failed. No more tokens in the tokenizer. " + e.getMessage(), null, e);
					}
					
					String user = name;
					log.debug(() -> "Processing User = " + user);
					
					retries = 0;
					unsuccessful_login = 0;
					found_retries = false;
					found_unsuccessful = false;
					
					attMap.clear(); 
					attMap.put(this.schema.getIdentityAttribute(), name);
					
					while (st.hasMoreTokens() && st.hasMoreElements())
					{
						String token = st.nextToken();
						// Each token is split at '='; a token with no value, such as the "Agent"
						// part of a spaced gecos, makes the second nextToken throw and is skipped.
						// For "a=b=c" the value is "b".
						StringTokenizer pairTokenizer = new StringTokenizer(token, "=");
						field = "";
						value = "";
						if(pairTokenizer.hasMoreTokens())
						{
							try {
								field = pairTokenizer.nextToken();
								value = pairTokenizer.nextToken();
							} catch (NoSuchElementException e) {
								String attr = field;
								log.debug(() -> "Value null for Attribute = " + attr);
								continue;
							}	
							
							// The gecos token holds only the first word of the value, so it is
							// replaced with the full text extracted above.
							if(field.matches(this.ATTR_GECOS)){
								value = descr;
							}
							if(field.matches(this.ATTR_RETRY) && value != null){
								// A non-numeric value throws NumberFormatException, which the
								// outer catch wraps into ConnectorException.
								retries = Integer.parseInt(value);
								found_retries = true;
							}
							if(field.matches(this.ATTR_UNSUCC) && value != null){
								unsuccessful_login = Integer.parseInt(value);
								found_unsuccessful = true;
							}
							
							String attr = field;
							String val = value;
							log.debug(() -> "Attribute = " + attr + ". Value = " + val);
							
							// Comma-separated values become lists: "groups=staff,sys" is stored as
							// ["staff", "sys"].
							if (value.contains(","))
							{
								List<String> pList = Arrays.asList(value.split(","));
								attMap.put(field, pList);
							}	
							else
							{
								attMap.put(field, value);
							}
							
							if(field.equals(this.ATTR_STATUS) && value.equals("true"))
								disabled = true;
							
							if(field.equals(this.ATTR_STATUS))
								log.debug(()->"Field '"+this.ATTR_STATUS+"' retreived with value '"+val+"'");
						}
					}
					// *locked* is set only when both counters were seen; loginretries 0 means no
					// limit. Example: retries 3 with 2 failed logins gives false, with 3 gives
					// true.
					if(found_retries && found_unsuccessful) 
					{
						if(retries == 0 || unsuccessful_login < retries)
							attMap.put("*locked*",false);
						else
							attMap.put("*locked*",true);
					}
						
					attMap.put("*disabled*", disabled);
					// lastPasswordUpdated is fetched by a separate command only when the account
					// schema lists it; a missing value becomes a single space.
					this.schema = this.config.getSchema("account");
					
					if(this.schema != null)
					{	
						List<String> schemaList = this.schema.getAttributeNames();
						if(schemaList != null && schemaList.contains(this.ATTR_LASTPASSWORDUPADATED)) {
							String lastUpdate = getPasswordLastUpdateInfo(nativeIdentifier);
							lastUpdate = Util.isNotNullOrEmpty(lastUpdate) ? convertUnixDateToString(lastUpdate) : " ";
							attMap.put(this.ATTR_LASTPASSWORDUPADATED, lastUpdate);
						}
					}
					
				} 
				else if (strStatus.equals("2"))
				{
					throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
				}
				else			
				{
					throw new InvalidResponseException("Command failed. Cannot collect user's attribute information. Status: "+strStatus+". Output: "+strResult,
												"Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
					
				}
				
			}
			else if("group".equals(this.objectType))
			{
				// Groups are parsed by readGroup, which uses the schema loaded above for the
				// identity attribute.
				attMap = this.readGroup(nativeIdentifier);
			}
			
			// attMap stays null only when objectType is neither account nor group, which is
			// reported as not found.
			if(attMap==null)
			{
				throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
			}
		}
		catch(ConnectorException e)
		{
			// Unlike aggregation, a failed read does not close the session.
			log.error(()->"Failed to read the " + this.objectType + " : " + nativeIdentifier + ". " + e.getMessage(), e);
			ConnectorException ce = e;
			throw ce; 
		}
		catch(Exception e)
		{
			ConnectorException ce = new ConnectorException("Failed to read the " + this.objectType + " : " + nativeIdentifier + ". " + e.getMessage(), null, e);
			log.error(()->ce.getMessage(), ce);
			throw ce; 
		}
		
		return attMap;
	}
	
	/**
	 * This method reads the old value of an account or group attribute.
	 * @param userName name of the account or group
	 * @param key attribute to read
	 * @param account true for an account, false for a group
	 */
	public String getOldAccountAttributeValue(String userName, String key, Boolean account) 
	{
		CommandBuilder cmdObj= null;
		// Selects the lsuser -a or lsgroup -a form depending on whether an account or a group is
		// read.
		if (account)
			cmdObj= new CommandBuilder("get.oldaccountval", this.config, this.m_defaultCommandInfo); 
		else 
			cmdObj= new CommandBuilder("get.oldgroupval", this.config, this.m_defaultCommandInfo);
		
		Command cmd = cmdObj.buildCommand(userName,null,key);
		this.m_objSshComm.setCommand(cmd.getCommandString());
		log.debug(() -> "Command- Read Old Value: " + cmd.getCommandString());
		this.m_objSshComm.sshCommandExecute();
		
		String output = this.m_objSshComm.getResult();
		String strStatus = this.m_objSshComm.getShellExecutionStatus();
		if (strStatus.equals("0") && output != null) {
			String token = "=";
			// Splitting on '=' returns the text after the first '=': output "u1 home=/home/u1"
			// gives tokens "u1 home" and "/home/u1", so "/home/u1" is returned. Output with no '='
			// returns null with a warning.
			StringTokenizer st = new StringTokenizer(output, token);
			String temp = null;
			try {
				temp = st.nextToken();
				if(temp != null) {
					temp = st.nextToken();
				}
			} catch(NoSuchElementException e) {
				log.warn(() -> "Response parsing failed. No more tokens in the tokenizer." + e.getMessage());
				return null;
			}
			
			return temp != null ? temp : null;
			
		} else {
			// Any non-zero status or missing output throws instead of returning null.
			throw new InvalidResponseException("Command failed. Cannot collect user's membership (secondary)." + "Status: " + strStatus + " , Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
	 
		
	}
	
	/**
	 * This method sets password permanent mode if needed.
	 * @param userName 
	 */
	public void setPasswordPermanentMode(String userName) 
	{
		// The user name is single-quoted so it reaches pwdadm as one argument.
		String command = "pwdadm -q ";
		command += shellQuote(userName);
		this.m_objSshComm.setCommand(command);
		
		String queryCommand = command;
		log.debug(() -> "Command - Read Old Value pwdadm flags: " + queryCommand);
		
		this.m_objSshComm.sshCommandExecute();
		String strResult = this.m_objSshComm.getResult();
		String strStatus = this.m_objSshComm.getShellExecutionStatus();
		
		// Only output that mentions flags leads to an update; a successful query without flags
		// leaves the user unchanged, while a failed query throws below.
		if (strStatus.equals("0") && strResult != null && strResult.indexOf("flags") != -1) {
			
			// The second run keeps only the text after '=' on the flags line, which is the
			// comma-separated flag list.
			command += " | grep \"flags\" | awk -F \"=\" '{print $2}'";
			this.m_objSshComm.setCommand(command);
			
			String flagsCommand = command;
			log.debug(() -> "Command - Read Old Value pwdadm flags: " + flagsCommand);
			
			this.m_objSshComm.sshCommandExecute();
			strResult = this.m_objSshComm.getResult();
			strStatus = this.m_objSshComm.getShellExecutionStatus();
			
			if (!strStatus.equals("0") || strResult == null) {
				throw new InvalidResponseException("Command failed. Status: " + strStatus + " , Output: " + strResult, "Make sure standalone command works with the UNIX terminal. The standalone command is - " + command, null);
			}
			
			// Drops everything up to and including the first single quote, then trims.
			if(strResult.contains("'") && strResult.indexOf("'") < strResult.length()) {
				strResult = strResult.substring(strResult.indexOf("'")+1).trim();
			}
			
			// Removes the two-character sequences backslash-n and backslash-r that may remain in
			// the result.
			if (strResult.contains("\\n") || strResult.contains("\\r")){
				strResult = strResult.replace("\\r", "").replace("\\n", "").trim();
			}
			
			String flags = strResult;
			String commandOpt = "";
			String val="";
			String retVal = "";
			// A flag list of exactly ADMCHG is cleared with pwdadm -c; otherwise the list is
			// rebuilt without ADMCHG and set with pwdadm -f. Example: "ADMCHG,NOCHECK" becomes
			// pwdadm -f NOCHECK 'u1'.
			if (strResult.indexOf("ADMCHG") != -1) {
				if(strResult.compareTo("ADMCHG") == 0) {
					commandOpt = "pwdadm -c " + shellQuote(userName);
				} else {
					commandOpt = "pwdadm -f";
					StringTokenizer st = new StringTokenizer(flags, ",");
					Boolean first = true;
					try {
					   	val = st.nextToken();
				    } catch(NoSuchElementException e) {
					   	log.warn(() -> "Value null for attribute: " + flags);
				    }
					// The loop ends when nextToken throws after the last flag, which is caught and
					// turned into a break.
					do {
						try {
							
							if (val != null && !val.contains("ADMCHG")) {
								if(!first) {
									retVal += ",";
								}
								retVal += val.trim();
								first = false;
							}
							val = st.nextToken();
							
						} catch (NoSuchElementException e) {
							log.debug(() -> "Completed iterating list of attribute values.");
							String str = retVal;
							log.debug(() -> "Final attribute value: " + str);
							break;
						}
					} while(val != null);
					// If every entry contained ADMCHG, retVal stays empty and pwdadm -f is sent
					// with no flag list.
					commandOpt += " " + retVal + " " + shellQuote(userName);
				}

				this.m_objSshComm.setCommand(commandOpt);
				String updateCommand = commandOpt;
				log.debug(() -> "Command - update pwdadm flags: " + updateCommand);
				this.m_objSshComm.sshCommandExecute();
				strResult = this.m_objSshComm.getResult();
				strStatus = this.m_objSshComm.getShellExecutionStatus();
				// Success needs status "0" and non-null output; anything else throws with the
				// command that was run.
				if (strStatus.equals("0") && strResult != null) {
					log.debug(() -> "Successfully updated pwdadm flags.");
				} else{
					throw new InvalidResponseException("Command failed. Status: " + strStatus + " , Output: " + strResult, "Make sure standalone command works with the UNIX terminal. The standalone command is - " + commandOpt, null);
				}
			}
		} else if (!strStatus.equals("0")) {
			throw new InvalidResponseException("Command failed. Status: " + strStatus + " , Output: " + strResult, "Make sure standalone command works with the UNIX terminal. The standalone command is - " + command, null);
		}
	}
	
	/*
	 * Quotes a value for use as a single shell argument.
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen): a'b becomes 'a'\''b'. A null value becomes the text 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/*
	 * Registers the default command names and command details.
	 */
	protected void loadDefaultInfo(String strClassName){		
		// CommandBuilder reads the command names under "commandNames" and their flags and exit
		// strings under "commandInfo".
		this.m_defaultCommandInfo.put("commandNames", this.loadDefaultCommandName(strClassName));
		this.m_defaultCommandInfo.put("commandInfo",this.loadDefaultCommandInfo(strClassName));
	}

	/**
	 * This method return objects requested in form of map.
	 * It implements paged aggregation using paging iterator.
	 * @param None
	 * @return Objects in form of Map<String,Map>
	 * @throws ConnectorException
	 */
	private Map<String,Map<String,Object>>  getObjectsMap()
	{
		Map<String,Object> attMap;
		String name="",field=null,value=null;
		Boolean disabled = false;
		Boolean found_retries = false;
		Boolean found_unsuccessful = false;
		int retries = 0;
		int unsuccessful_login = 0;
		String descr="";
		
		// Clearing both flags first means a call that reads no line tells IterateNextPage that the
		// dump is exhausted.
		m_bMoreUsers = false;
		m_bMoreGroups = false;
		
		if("account".equals(this.objectType))
		{		
			// A null reader means either the first page or a fully read earlier dump, so init
			// reruns the aggregate command and downloads a new copy.
			if(this.fr == null) {
				//initializing to temporary file generated during initial calls.
				this.init(this.objectType);
				if (localFile != null) {
					try {
						this.fr = new FileReader(localFile.getAbsolutePath());
					} catch (FileNotFoundException e) {
						throw new ConnectorException("File " + localFile.getAbsolutePath() + " not found. " + e.getMessage(), null, e);
					}
				}
				if(this.fr == null) {
					throw new ConnectorException("Cannot open the file " + localFile.getAbsolutePath() + " .", null, null);
				}
			}
			if(this.br == null) {
				this.br = new BufferedReader(fr);
			}
			
			// Clearing the map makes each page hold at most one record, the line read by this
			// call.
			this.accounts.clear();
			// A new map per call keeps the record map handed out on an earlier page unchanged.
			attMap = new HashMap();
			
			//Read the entries from the file one by one
			try {			
				
				String line = null;
				// Only one line is read per call; the loop over the dump is driven by
				// PagingIterator.
				if((line = this.br.readLine()) != null)
				{
					String record = line;
					
					log.debug(() -> "The record is: " + record);
					descr = "";					
					int indx = line.indexOf("gecos=");
					if(indx != -1){
						descr = line.substring(indx+6);
						indx = descr.indexOf("login=");
						if(indx != -1){
							descr = descr.substring(0,indx);
							descr=descr.replaceAll("\\s+$", "");
						}
						
						String des = descr;
						log.debug(() -> "gecos="+ des);
					}
					StringTokenizer st = new StringTokenizer(line, " ");
					// A blank line has no tokens and throws NoSuchElementException, which iterate
					// and IterateNextPage wrap into ConnectorException.
					name = st.nextToken();
					
					String user = name;
					log.debug(() -> "Processing User= " + user);
									
					retries = 0;
					unsuccessful_login = 0;
					found_retries = false;
					found_unsuccessful = false;
					
					attMap.clear();
					attMap.put(this.schema.getIdentityAttribute(), name);
					
					List<String> accountSchemaAttributes = this.schema.getAttributeNames();
					// sudo rules are looked up by the user name; the group branch looks them up as
					// "%" plus the group name, the sudoers form for groups.
					if(accountSchemaAttributes.contains("sudoCommands"))
					{
						this.populateSudoCommands(name, attMap);
					}
					
					while (st.hasMoreTokens() && st.hasMoreElements())
					{
						String token = st.nextToken();
						StringTokenizer pairTokenizer = new StringTokenizer(token, "=");
						if(pairTokenizer.hasMoreTokens())
						{
							
							try {
								field = pairTokenizer.nextToken();
								value = pairTokenizer.nextToken();
							} catch (NoSuchElementException e) {
								String attr = field;
								log.warn(() -> "Value null for Attribute = " + attr);
								continue;
							}						
							// Same handling as in read: the gecos token is replaced by the full
							// text between "gecos=" and "login=".
							if(field.compareTo("gecos") == 0){
								value = descr;
							}	
							
							String attr = field;
							String val = value;
							log.debug(() -> "Attribute=" + attr + ". Value = " + val);
							
							if (value.contains(","))
							{
								List<String> pList = Arrays.asList(value.split(","));
								attMap.put(field, pList);
							}	
							else
								attMap.put(field, value);

							if(field.matches(this.ATTR_RETRY) && value != null){
								retries = Integer.parseInt(value);
								found_retries = true;
							}
							if(field.matches(this.ATTR_UNSUCC) && value != null){
								unsuccessful_login = Integer.parseInt(value);
								found_unsuccessful = true;
							}
							if(field.equals(this.ATTR_STATUS) && value.equals("true"))
								disabled = true;
							if(field.equals(this.ATTR_STATUS))
								log.debug(()->"Field '"+this.ATTR_STATUS+"' retreived with value '"+val+"'");
						}					
					}
					
					// Same rule as in read: retries 0 means unlocked, otherwise locked once failed
					// logins reach the limit.
					if(found_retries && found_unsuccessful) {
						if(retries == 0 || unsuccessful_login < retries)
							attMap.put("*locked*",false);
						else
							attMap.put("*locked*",true);
					}
					attMap.put("*disabled*", disabled);
					
					if(!Util.isEmpty(this.acctLastUpdateMap))
					{
						// Users absent from the lookup get a single space rather than a missing
						// attribute.
						String lastUpdate = this.acctLastUpdateMap.containsKey(name) ? convertUnixDateToString(this.acctLastUpdateMap.get(name)) : " ";
						attMap.put(this.ATTR_LASTPASSWORDUPADATED, lastUpdate);
					}	
					
					// Setting the flag lets IterateNextPage request one more page; the call that
					// reads end of file leaves it false.
					m_bMoreUsers = true; 
					this.accounts.put(name, attMap);
				}
				
				// At end of file the reader is closed and both fields nulled, so a later iterate
				// runs a new aggregation; localFile itself is deleted only by deleteTempFiles.
				if(line == null && this.br != null) {
					this.br.close();
					this.br = null;
					this.fr = null;
				}
			} catch (IOException e) {
				// Read failures are wrapped, and the reader stays open in that case.
				throw new ConnectorException("Read failed for the file " + localFile.getAbsolutePath() + " . " + e.getMessage(), null, e);
			}
			
			return this.accounts;
		}
		else if("group".equals(this.objectType))
		{		
			if(this.fr == null) {
				// init also loads the group schema, which supplies the identity attribute used
				// below.
				this.init(this.getObjectType());
				if (localFile != null) {
					try {
						this.fr = new FileReader(localFile.getAbsolutePath());
					} catch (FileNotFoundException e) {
						throw new ConnectorException("File " + localFile.getAbsolutePath() + " not found. " + e.getMessage(), null, e);
					}
				}
				if(this.fr == null) {
					throw new ConnectorException("Cannot open the file " + localFile.getAbsolutePath() + " .", null, null);
				}
			}
			if(this.br == null) {
				this.br = new BufferedReader(fr);
			}
			
			this.groups.clear();
			
			attMap = new HashMap();
			
			String line = null;
			try {
				line = br.readLine();
			} catch (IOException e) {
				// As in the account branch, a read failure here throws.
				throw new ConnectorException("Read failed for the file " + e.getMessage() + " .", null, e);
			}
			
			if(line != null)
			{
				String record = line;
				
				log.debug(() -> "The record is: " + record);
				
				StringTokenizer st = new StringTokenizer(line, " ");
				name = st.nextToken();
				
				String group = name;
				log.debug(() -> "Processing Group = " + group);
				
				attMap.clear();
				attMap.put(this.schema.getIdentityAttribute(), name);
				
				List<String> groupSchemaAttributes = this.schema.getAttributeNames();
				if(groupSchemaAttributes.contains("sudoCommands"))
				{
					// sudoers writes group rules as "%" followed by the group name, so the lookup
					// key has the same form.
					this.populateSudoCommands("%"+name, attMap);
				}
				
				while (st.hasMoreTokens() && st.hasMoreElements())
				{
					String token = st.nextToken();
					StringTokenizer pairTokenizer = new StringTokenizer(token, "=");
					if(pairTokenizer.hasMoreTokens())
					{
						try {
							field = pairTokenizer.nextToken();
							value = pairTokenizer.nextToken();
						} catch (NoSuchElementException e) {
							String attr = field;
							log.warn(() -> "Value null for Attribute = " + attr);
							continue;
						}
						
						String attr = field;
						String val = value;
				        log.debug(() -> "Attribute = " + attr + ". Value = " + val);
				        
						// As for accounts, comma-separated values become lists.
						if (value.contains(","))
						{
							List<String> pList = Arrays.asList(value.split(","));
							attMap.put(field, pList);
						}	
						else
							attMap.put(field, value);
					}
				}
				
				m_bMoreGroups = true; 
				this.groups.put(name, attMap);
			}
			try {
				// A failed close at end of file is only logged, and the group map is still
				// returned.
				if(line == null && this.br != null) {
					this.br.close();
					this.br = null;
					this.fr = null;
				}
			} catch (IOException e) {
				log.warn(()->"Cannot close the file " + localFile.getAbsolutePath() + " . " + e.getMessage());
			}

			return this.groups;
		}
		
		// Any other object type returns the accounts map without reading a line.
		return this.accounts;
	}
	
	/**
	 * Initialises the members for aggregation
	 * @throws ConnectorException
	 */
	private void init(String entityType)
	{			
		// Aggregation opens its own session and logs in before the dump command runs.
		this.m_objSshComm.init(this.config);
		this.unixLogin();
		
		String strResult = "";
		String aggregationCommand="";
		String aggrigateFileName;
		Command cmd = null;
		
		if("account".equals(entityType)){
			aggregationCommand="aggregate.account";
			CommandBuilder cmdObj = new CommandBuilder(aggregationCommand, this.config, this.m_defaultCommandInfo);
			cmd = cmdObj.buildCommand();
			String accountDumpFile = UNIX_ACCOUNT_DUMP_FILE;
			// Standard output is redirected into the remote dump file, which is then downloaded
			// instead of parsed from the command result.
			this.m_objSshComm.setCommand(cmd.getCommandString() + " > " + accountDumpFile);
		}
		else if("group".equals(entityType)){
			aggregationCommand="aggregate.group";
			CommandBuilder cmdObj = new CommandBuilder(aggregationCommand, this.config, this.m_defaultCommandInfo);
			cmd = cmdObj.buildCommand();
			String groupDumpFile = UNIX_GROUP_DUMP_FILE;
			this.m_objSshComm.setCommand(cmd.getCommandString() + " > " + groupDumpFile);
			this.schema = this.config.getSchema("group");
		}
		else
			throw new ConnectorException("Invalid object type " + entityType, null, null);
		
		Command aggregationCmd = cmd;
		log.debug(() -> "Command - " +entityType+" aggregation: "+aggregationCmd.getCommandString());
		
		// The command output is kept only for the error message; the data is read from the dump
		// file.
		strResult = this.m_objSshComm.sshCommandExecute();
		
		String strStatus = this.m_objSshComm.getShellExecutionStatus();
		// Only an exit status of exactly "0" counts as success.
		if (!strStatus.matches("0")) {
			throw new InvalidResponseException("Command failed. Status: " + strStatus + " , Output: " + strResult, "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
		
		aggrigateFileName = "";
		if("account".equals(entityType)){
			aggrigateFileName = UNIX_ACCOUNT_DUMP_FILE;
		}
		else if("group".equals(entityType)){
			aggrigateFileName = UNIX_GROUP_DUMP_FILE;
		}
		
		// The downloaded copy becomes localFile, after the copy of an earlier aggregation is
		// deleted. The remote dump is removed straight away, so any retry must rerun the command.
		this.deleteTempFiles();
		this.localFile = this.m_objSshComm.getFile(aggrigateFileName);
		this.removeFile(aggrigateFileName);
		
		// The last-update lookup is built once per aggregation, only for accounts, and only when
		// the schema lists lastPasswordUpdated.
		if("account".equals(entityType)){
			this.schema = this.config.getSchema("account");
			if(this.schema != null)
			{
				List<String> schemaList = this.schema.getAttributeNames();
				if(schemaList != null && schemaList.contains(this.ATTR_LASTPASSWORDUPADATED))
				{
					this.buildPasswordLastUpdateLookup();
				}
			}
		}
		
		Schema accSchema = this.config.getSchema("account");
		Schema grpSchema = this.config.getSchema("group");
		// A schema that is not configured is skipped. The sudo cache is built if either schema
		// lists sudoCommands.
		boolean hasSudoCommands = (accSchema != null && accSchema.getAttributeNames().contains("sudoCommands"))
									|| (grpSchema != null && grpSchema.getAttributeNames().contains("sudoCommands"));
		if(hasSudoCommands)
		{
			this.initSudoCommandCache();
		}
	}
	
	private String getPasswordLastUpdateInfo(String nativeIdentifier) 
	{
		String lastUpdateValue=null;
		CommandBuilder cmdObj = new CommandBuilder("password.lastupdate", config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand(nativeIdentifier);
		m_objSshComm.setCommand(cmd.getCommandString());
		
		String strResult = this.m_objSshComm.sshCommandExecute();
		String strStatus = this.m_objSshComm.getShellExecutionStatus();
		
		if("0".matches(strStatus))
		{
			// Expects output of the form "u1 lastupdate=86400" and returns "86400"; any other
			// shape, such as a user that never changed the password, returns null.
			String[] fields = strResult.split(" ");
			if(fields != null && fields.length == 2) {
				String lastUpdateInfo = fields[1];
				String[] lastUpdatefields = lastUpdateInfo.split("=");
				if(lastUpdatefields != null && lastUpdatefields.length == 2) {
					lastUpdateValue = lastUpdatefields[1].trim();
				}
			}
		}
		else
		{
			// A failed command is only logged; read then stores a single space.
			log.warn(() -> "Command failed. Cannot collect user's last password change information. Status: "+strStatus + " , Output: " + strResult);
		}
		return lastUpdateValue;
	}	
	
	private void buildPasswordLastUpdateLookup() {
		
		CommandBuilder cmdObj = new CommandBuilder("password.lastupdate", config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand();
		// The ALL form writes one "name lastupdate=seconds" line per user into a remote dump file.
		m_objSshComm.setCommand(cmd.getCommandString() + " ALL > " + UNIX_LASTUPDATE_DUMP_FILE);
		
		log.debug(()-> "Command - Password Last Update: " + cmd.getCommandString());
		
		this.m_objSshComm.sshCommandExecute();
		String strStatus = this.m_objSshComm.getShellExecutionStatus();
		if("0".equals(strStatus)) {
			log.debug(()-> "Command to find last login successful. Output dumped into file:" + UNIX_LASTUPDATE_DUMP_FILE);
			File actLastUpdate = this.m_objSshComm.getFile(UNIX_LASTUPDATE_DUMP_FILE);
			// The remote dump is removed after download. The local copy is deleted below.
			this.removeFile(UNIX_LASTUPDATE_DUMP_FILE);
			// An empty dump is deleted and acctLastUpdateMap is not replaced.
			if(actLastUpdate != null && actLastUpdate.length() == 0) {
				log.warn(()-> "No records fetched for last update.");
				if(!actLastUpdate.delete()) {
					log.warn(()->"Failed to delete Temporary file: " + actLastUpdate.getAbsolutePath());
				}
			} else {
				String data = null;
				BufferedReader brAcctLastUpdateFile = null;
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(actLastUpdate);
					brAcctLastUpdateFile = new BufferedReader(fileReader);
				} catch (FileNotFoundException e1) {
					throw new ConnectorException("File " + actLastUpdate.getAbsolutePath() + " not found. " + e1.getMessage(), null, e1);
				}
				// A new map is built for each successful run, so users from an earlier aggregation
				// do not remain.
				this.acctLastUpdateMap = new HashMap<String,String>();
				try {
					while((data = brAcctLastUpdateFile.readLine()) != null) {
						String[] fields = data.split(" ");
						// Lines that are not exactly a name and one key=value pair are skipped
						// with a warning.
						if(fields != null && fields.length == 2) {
							String lastUpdateInfo = fields[1];
							String[] lastUpdatefields = lastUpdateInfo.split("=");
							if(lastUpdatefields != null && lastUpdatefields.length == 2) {
								this.acctLastUpdateMap.put(fields[0].trim(), lastUpdatefields[1].trim());
							}
						} else {
							log.warn(()-> "Username or LastUpdate is null. Record is ignored.");
						}
					}
				} catch (IOException e) {
					throw new ConnectorException("Error while reading the file " + actLastUpdate.getAbsolutePath() + " . " + e.getMessage(), null, e);
				} finally {
					try {
						if (brAcctLastUpdateFile != null) {
							brAcctLastUpdateFile.close();
							brAcctLastUpdateFile = null;
						}
						if(actLastUpdate != null && actLastUpdate.exists()) {
							if(actLastUpdate.delete()) {
								log.debug(()->"Temporary file: " + actLastUpdate.getAbsolutePath() + " is deleted.");
							} else {
								log.warn(()->"Failed to delete Temporary file: " + actLastUpdate.getAbsolutePath());
							}
						}
					} catch (IOException e) {
						log.warn(()->"Error while closing the file " + actLastUpdate.getAbsolutePath() + " . " + e.getMessage(), e);
					}
				}	
			}
		} else {
			// On failure acctLastUpdateMap keeps its earlier value.
			log.warn(() -> "Command failed. Cannot collect user's last password change information. Status: "+strStatus + ".");
		}
	}
	
	private String convertUnixDateToString(String unixDate) {
		String dateText = null;
		if(Util.isNotNullOrEmpty(unixDate)) {
			try {
				// The value is taken as seconds since the epoch and multiplied by 1000 for Date;
				// "86400" becomes 86,400,000 ms, formatted by Date.toString in the JVM default
				// time zone. Non-numeric input logs a warning and returns null, as does null or
				// empty input.
				long unixSeconds = Long.parseLong(unixDate);
				Date timeStamp = new Date(unixSeconds*1000L);
				dateText = timeStamp.toString();
			}catch (Exception e1) {
				log.warn(()-> "Failed to convert unix timestamp into java date", e1);
			}
		}
		return dateText;
	}
	
	/*
	* Reads group attributes from unix.
	*/
	public Map<String,Object> readGroup(String nativeIdentifier)
	{
		Map<String,Object> attMap = null;
		String strResult = "";
		// UNIX_GET_GROUP is mapped to lsgroup in loadDefaultCommandName.
		CommandBuilder cmdObj = new CommandBuilder(UNIX_GET_GROUP, this.config, this.m_defaultCommandInfo);
		String command = null;
		if (cmdObj != null) {
			Command cmd = cmdObj.buildCommand(nativeIdentifier);
			if (cmd != null) {
				command = cmd.getCommandString();
			}	
		}
		
		this.m_objSshComm.setCommand(command);
		// The text returned by sshCommandExecute is what gets parsed; getResult is only checked
		// for null.
		strResult = this.m_objSshComm.sshCommandExecute();
		
		String output = this.m_objSshComm.getResult();
		String strStatus = this.m_objSshComm.getShellExecutionStatus();
		
		if (strStatus.equals("0") && output != null)
		{
			if(strResult != null)
			{
				String record = strResult;
				
				log.debug(() -> "The record is: " + record);
				
				attMap = new HashMap();
				StringTokenizer st = new StringTokenizer(strResult, " ");
				if(st != null){
					String name = "";
					try {
						name = st.nextToken();
					} catch (NoSuchElementException e) {
						throw new InvalidResponseException("Response parsing failed. No more tokens in the tokenizer. " + e.getMessage(), null, e);
					}					
					// The identity attribute comes from this.schema, which read loads for the
					// current object type.
					attMap.put(this.schema.getIdentityAttribute(), name);						
					while (st.hasMoreTokens() && st.hasMoreElements())
					{
						String token = st.nextToken();
						StringTokenizer pairTokenizer = new StringTokenizer(token, "=");
						String field = null,value = null;
						if(pairTokenizer != null){
							if(pairTokenizer.hasMoreTokens())
							{
								try {
									field = pairTokenizer.nextToken();
									value = pairTokenizer.nextToken();
								} catch (NoSuchElementException e) {
									String attr = field;
									log.debug(() -> "Value null for Attribute = " + attr);
									continue;
								}								
								String attr = field;
								String val = value;
								log.debug(() -> "Attribute = " + attr + ". Value = " + val);
							}
							// Comma-separated values, such as member lists, become lists of
							// strings.
							if (value.contains(","))
							{
								List<String> pList = Arrays.asList(value.split(","));
								attMap.put(field, pList);
							}
							else
								attMap.put(field, value);
						}
					}
				}
				return attMap;
			}
			else
			{
				// Status "0" with no returned text is treated as a missing group, the same as
				// status "2".
				throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
			}
		} 
		else if (strStatus.equals("2"))
		{
			throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
		}
		else
			throw new InvalidResponseException("Command failed. Cannot collect group's attribute information. Status: "+strStatus+". Output: "+output,
										"Make sure standalone command works with the UNIX terminal. The standalone command is - " + command, null);
	}
	
	/*
	 * Creates a copy of the object befor returning it
	 */
	private Map<String,Object> copy(Map<String,Object> obj)
	{
		// Shallow copy: the new map shares its value objects, such as lists, with the original;
		// null gives null.
		HashMap<String,Object> copied = obj != null ? new HashMap<String,Object>(obj) : null;
		return copied;
	}
	
	/**
	 * Loads Map containing default command names which can be overridden in classes extending UnixConnector class.
	 */
	private Map<String,String> loadDefaultCommandName(String strClassName){
		
		// Keys are the command identifiers passed to CommandBuilder, and values are the AIX
		// command lines they expand to.
		Map<String,String> commandNameMap = new HashMap<String,String>();
		commandNameMap.put("testconnection", "echo 'TestConnection'");
		commandNameMap.put("aggregate.account", "lsuser -R files ALL");
		commandNameMap.put("aggregate.group", "lsgroup -R files ALL");
		commandNameMap.put("create.account", "mkuser");
		commandNameMap.put("create.group", "mkgroup");
		commandNameMap.put("modify.account", "chuser");
		commandNameMap.put("modify.group", "chgroup");
		commandNameMap.put("delete.account", "userdel");
		commandNameMap.put("read.account", "lsuser");
		commandNameMap.put("delete.group", "rmgroup");
		commandNameMap.put("change.password", "passwd");
		// Enable, disable and unlock work through the same account_locked and
		// unsuccessful_login_count attributes that read uses for *disabled* and *locked*.
		commandNameMap.put("enable.account", "chuser account_locked=false");
		commandNameMap.put("disable.account", "chuser account_locked=true");
		commandNameMap.put("unlock.account", "chuser unsuccessful_login_count=0");
		commandNameMap.put("get.oldaccountval","lsuser -a");
        commandNameMap.put("get.oldgroupval","lsgroup -a");
		// The leading backslash makes the shell run rm without any alias of that name.
		commandNameMap.put("remove.remotefile", "\\rm -f");
		commandNameMap.put(UNIX_GET_GROUP, "lsgroup");
		commandNameMap.put("remove.account.permission", "chmod u-");
		commandNameMap.put("remove.group.permission", "chmod g-");
		commandNameMap.put("password.lastupdate", "lsuser -a lastupdate");
		// The awk pattern prints only lines whose first character is not '#', which also drops
		// empty lines of /etc/sudoers.
		commandNameMap.put("sudoUserCommand", "awk '/^[^#]/' /etc/sudoers");
		return commandNameMap;
	}
	
	/**
	 * Loads Map containing details about command which can be overridden in classes extending UnixConnector class.
	 */
	private Map<String,Object> loadDefaultCommandInfo(String strClassName){
		
		// Entries are keyed by the command string from the name map; each holds a "flags" map of
		// option names to switches and an "exitsts" map.
		Map<String,Object> defaultcommandInfo = new HashMap<String,Object>();
		Map<String,String> flagsMap = new HashMap<String,String>();
		Map<String,String> exitStsMap = new HashMap<String,String>();
		Map<String,Object> commandInfoTypes = new HashMap<String,Object>();
		
		flagsMap.put("removehome","-r");
		commandInfoTypes.put("flags", flagsMap);
		commandInfoTypes.put("exitsts", exitStsMap);
		defaultcommandInfo.put("userdel", commandInfoTypes);
		
		flagsMap = new HashMap<String,String>();
		exitStsMap = new HashMap<String,String>();
		commandInfoTypes = new HashMap<String,Object>();
		// Permission names map to the chmod letters, so removing read permission from a user
		// builds chmod u-r.
		flagsMap.put("read","r");
		flagsMap.put("write","w");
		flagsMap.put("execute","x");
		commandInfoTypes.put("flags", flagsMap);
		commandInfoTypes.put("exitsts", exitStsMap);
		defaultcommandInfo.put("chmod u-", commandInfoTypes);
		
		flagsMap = new HashMap<String,String>();
		exitStsMap = new HashMap<String,String>();
		commandInfoTypes = new HashMap<String,Object>();
		flagsMap.put("read","r");
		flagsMap.put("write","w");
		flagsMap.put("execute","x");
		commandInfoTypes.put("flags", flagsMap);
		commandInfoTypes.put("exitsts", exitStsMap);
		defaultcommandInfo.put("chmod g-", commandInfoTypes);
		
		flagsMap = new HashMap<String,String>();
		exitStsMap = new HashMap<String,String>();
		commandInfoTypes = new HashMap<String,Object>();
		// Output "TestConnection" from the echo command counts as success for the connection test.
		exitStsMap.put("Success","TestConnection");
		commandInfoTypes.put("flags", flagsMap);
		commandInfoTypes.put("exitsts", exitStsMap);
		defaultcommandInfo.put("echo 'TestConnection'", commandInfoTypes);
		
		return defaultcommandInfo;
	}
	
	/*
	 * Paging Iterator class
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {
		
		/**
		 * The methods work on the outer field it, which IterateNextPage reassigns when a page runs
		 * out.
		 */
		private Iterator<Map<String,Object>> itc;
        private Map<String,Object> obj;
        
        public PagingIterator(Iterator<Map<String,Object>>  iterator) {
			// iterate passes the iterator it has just stored in it, so both refer to the first
			// page.
			itc =  it;
		}
		
        @Override
        public boolean hasNext() {
		
        	// When the current page is used up, the next one-record page is fetched. For a
        	// three-line dump, after the third record getObjectsMap reads end of file and returns
        	// an empty map, so hasNext returns false, and later calls stay false because the
        	// paging flag is now false.
        	if(!it.hasNext()) {
        		it = IterateNextPage(null);
        		
        		return it.hasNext();
        	}
        	else
        		return it.hasNext();
        }
        
        @SuppressWarnings("unchecked")
		@Override
        public Map<String,Object> next() {
        	// Each returned record is removed from its page collection, so a page only ever holds
        	// records not yet returned.
        	obj =  it.next();
        	if(obj != null)
				this.remove();
        	
			return obj;
		}
        
        @Override
        public void remove() {
			// Removal goes to the current page iterator: the list copy for the first page, the
			// accounts or groups map for later pages.
			it.remove();
		}
	}
}
