/*
 * Manages Unix accounts and groups on a remote host through one SSH shell session. Each operation
 * builds a command with CommandBuilder from configured or default command names, runs it through
 * m_objSshComm, and treats any exit status other than "0" as a failure. Reading goes through the
 * inner Aggregation class: it dumps the passwd, group, shadow and optional user_attr and lock
 * files on the host, downloads them, parses them into lookups, and returns one record per
 * getAccount or getGroup call to the paging iterator. Create and update first fold the request
 * items into the shared finalItems list, then build commands from it. Passwords are set either by
 * answering the configured prompts one at a time or by piping the passwords into the password
 * command, and sudo commands come from sudoers files parsed into sudoCommandsCache.
 */
package eldevan.connector.unix;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eldevan.AbstractConnector;
import eldevan.Item;
import java.util.ArrayList;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.Result;
import eldevan.Schema;
import connector.common.logging.SensitiveTraceReturn;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;
import connector.common.Util;
import eldevan.AuthenticationFailedException;
import eldevan.ObjectNotFoundException;
import java.util.Date;
import java.util.TreeMap;
import eldevan.InvalidRequestException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import eldevan.ConnectionFailedException;


/**
 * <font size="2">This is the UNIX Connector. This connector reads/manages users
 * and groups on the target system, together with their sudo commands.
 *
 */
public class UnixConnector extends AbstractConnector {
	
	private static ConnectorLogger log = ConnectorLogger.getLogger(UnixConnector.class);
	/**
	 * Exit status strings in the form getShellExecutionStatus returns them. The methods below
	 * compare against the literals "0" and "2" directly. The group and user not-found codes share
	 * the value "2".
	 */
	protected static final String EXITSUCCESS = "0";
	protected static final String NORECORDFOUND = "1";
	protected static final String NOGROUPFOUND = "2";
	protected static final String NOUSERFOUND = "2";
	/**
	 * Number of NewPassword answers after which setPasswordSsh marks the exchange as the last
	 * prompt. With one prompt for the new password and one to retype it, the mark is set just
	 * before the second answer goes out.
	 */
	protected static final int MAX_PASSWD_PROMPT = 2;
	protected static final String ATTR_PASSWORD = "Password";// password
	/**
	 * Configuration flag read by create. When it is true, the account or group is not read back
	 * after it is made.
	 */
	protected static final String ATTR_SKIP_READ_ON_CREATE = "skipReadOnCreate";
	protected static final String ATTR_VERIFYPASSWORD = "Verify Password";
	/**
	 * Entity names accepted by Aggregation.dumpDBFile, which maps each one to its aggregation
	 * command and its dump file.
	 */
	protected static final String UNIX_SHADOW_ENT = "shadow";
	protected static final String UNIX_USERATTR_ENT = "user_attr";
	protected static final String UNIX_LOCKSTATUS_ENT = "user_lock";
	/**
	 * Configuration keys for the target host. Every login method reads host first and falls back
	 * to UnixServerHost when host is absent.
	 */
	protected static final String ATTR_HOST = "host";
	protected static final String ATTR_UNIX_SERVER_HOST = "UnixServerHost";
	protected static final String ATTR_SSH_PORT = "SshPort";
	/**
	 * Credentials for the administrative session that unixLogin opens. During a password change,
	 * SudoUserPassword also answers any prompt mapped to SshUserPassword.
	 */
	protected static final String ATTR_SUDO_USER = "SudoUser";
	protected static final String ATTR_SUDO_USER_PASSWD = "SudoUserPassword";
	/**
	 * Read at each login into m_isSudoUser. That flag decides whether the non-interactive password
	 * path writes the sudo prefix itself.
	 */
	protected static final String ATTR_IS_SUDO_USER = "IsSudoUser";
	protected static final String ATTR_NOOUTPUT = "NoOutput";
	/**
	 * Keywords used as values in the PasswdPrompts map. setPasswordSsh answers a prompt with the
	 * new password, the current password or the sudo user password, according to the keyword its
	 * matching prompt maps to.
	 */
	protected static final String ATTR_NEW_PASSWD = "NewPassword";
	protected static final String ATTR_CURRENT_PASSWD = "CurrentPassword";
	protected static final String ATTR_SSH_USER_PASSWD = "SshUserPassword";
	protected static final String ATTR_CONNECTOR_CODE = "ConnectorCode";
	/**
	 * Configuration entries checked against password command output. PasswdBasicErrors is checked
	 * right after the command starts. PasswdErrors is checked only when a prompt maps to an
	 * unknown keyword. PasswdSuccess is used by CheckPasswdSuccess.
	 */
	protected static final String ATTR_PASSWD_BASIC_ERROR = "PasswdBasicErrors";
	protected static final String ATTR_PASSWD_ERROR = "PasswdErrors";
	protected static final String ATTR_PASSWD_SUCCESS = "PasswdSuccess";
	protected static final String ATTR_PASSWD_PROMPT = "PasswdPrompts";
	/**
	 * Configuration keys for the column order of each dumped file. When a key is absent, the
	 * matching DEF_ list is used; a value that is not a List is rejected with an
	 * InvalidConfigurationException.
	 */
	protected static final String ATTR_GROUP_DB_FORMAT = "GroupDBFormat";
	protected static final String ATTR_PWD_DB_FORMAT = "PwdDBFormat";
	protected static final String ATTR_SHADOW_DB_FORMAT = "ShadowDBFormat";
	protected static final String ATTR_USER_DB_FORMAT = "user_attrDBFormat";
	/**
	 * Schema attribute names with special handling. getAccount fills groups from group membership,
	 * and updateGroup always sends groupid and dupgid together in one group modify command.
	 */
	protected static final String ATTR_GROUPS = "groups";
	protected static final String ATTR_GROUP_ID = "groupid";
	protected static final String ATTR_DUP_GID = "dupgid";
	/**
	 * Account attribute filled from acctLastLoginMap. Aggregation.init asks for that lookup only
	 * when the account schema lists this name.
	 */
	protected static final String ATTR_LASTLOGIN = "lastLogin";
	/**
	 * printf repeats this format for each argument, so every password ends up on its own line.
	 * setPasswordNonInteractive passes the same text to validateCommand as the default.
	 */
	protected static final String DEFAULT_NON_ITERACTIVE_COMMAND = "printf \"%s\\n\"";
	/**
	 * Captures each character that is not a letter or digit. addEscapeChars applies the same
	 * pattern with a backslash before the captured character, so "a$b c" becomes "a\$b\ c".
	 */
	protected static final String REGEX_PASSWORD_ESCAPE = "([^a-zA-Z0-9])";
	protected static final String ATTR_CMD_PREFIX = "CmdPrefix";
	protected static final String ATTR_INTERACTIVE_SET_PASSWORD = "interactiveSetPassword";
	/**
	 * Attribute that makes Aggregation.init build the sudo cache when either schema lists it.
	 * getAccount and getGroup fill it through populateSudoCommands.
	 */
	protected static final String ATTR_SUDOCOMMANDS="sudoCommands";
	protected static final String SPACE=" ";
	protected static final String PIPE=" | ";
	protected static final String SUDO="sudo";
	/**
	 * create sets this after an account is made and clears it after the read-back. It is therefore
	 * true only while that read runs.
	 */
	protected boolean skipAccountLockStatus = false;
	
	/**
	 * Status for which enable appends a passwd hint to the failure output on LINUX.
	 */
	protected static final String EXITERR = "254";
	/**
	 * dumpDBFile checks whether the lock status command contains this word. If it does,
	 * buildActStatusLookup parses the per-user block layout instead of the two-line layout.
	 */
	protected static final String FAILLOCK = "faillock"; // default command to check for account lock status
	
	/**
	 * Prefix that sudoers uses for group names. getGroup looks up sudo entries under "%" followed
	 * by the group name.
	 */
	protected static final String SUDOERS_GROUP_SPECIFIER="%";
	
	/**
	 * Configuration flag read by denyChangePasswordForDisabledAccount before any password change
	 * starts.
	 */
	protected static final String ATTR_DENY_CHANGE_PASSWORD_FOR_DISABLED_ACCOUNT = "denyChangePasswordForDisabledAccount";
	/**
	 * Eight-asterisk mask. The non-interactive password path writes four asterisks in place of
	 * each password in what it logs.
	 */
	protected static final String PASSWORD = "********";
	
	
	/**
	 * Set true by createAccount and false by updateAccount. setAddnlAttr reads it: on create, a
	 * failure to set aging attributes becomes a warning; on update, the same failure throws.
	 */
	protected boolean isCreateAccount = false;
	/**
	 * Created once in the constructor. Its init runs on the first page request, and its readers
	 * stay open across pages until the end of the file or close.
	 */
	protected Aggregation aggregation=null;
	/**
	 * The one SSH channel every command in this class goes through. Each command is stored with
	 * setCommand and then run with sshCommandExecute.
	 */
	protected SshCommunicator m_objSshComm=null;
	/**
	 * Resolved again at every login and used only in messages.
	 */
	protected String m_hostName="";
	/**
	 * Starts true. authenticate sets it false, and both login methods set it from IsSudoUser. When
	 * it is true and no current password is given, setPasswordNonInteractive writes the sudo
	 * prefix into the command itself.
	 */
	protected boolean m_isSudoUser=true;
	protected boolean m_isRemoteHost=true;
	/**
	 * Holds "commandNames" (operation key to command text) and "commandInfo" (command text to
	 * flags and exit messages) once loadDefaultInfo has run. Every CommandBuilder receives this
	 * map, and setPasswordNonInteractive reads commandNames from it directly, so it has to be
	 * loaded before a password is set.
	 */
	protected Map<String,Object> m_defaultCommandInfo=new HashMap<String,Object>();
	protected List<String> m_user_attrDBFormat = null;
	/**
	 * When this is null, Aggregation.init skips the user_attr dump and userattrMap stays null.
	 */
	protected String USER_ATTR_FILE_DEF_UNIX_PATH = null;
	
	/*
	 * Default Unix attributes
	 */
	protected String[] DEF_SHADOW_DB_FORMAT = null;
	/**
	 * Fallback column orders, used when the configuration has no format of its own. They start as
	 * null here, as does the shadow default above.
	 */
	protected List<String> DEF_PWD_DB_FORMAT = null;
	protected List<String> DEF_GROUP_DB_FORMAT = null;
	protected List<String> DEF_USER_ATTR_DB_FORMAT = null;
	/**
	 * Built by buildActStatusLookup as user name to locked flag. It is set to null when no deny=
	 * limit is found.
	 */
	protected Map<String, Boolean> acctStatusMap = null;
	/**
	 * User name to last-login text, read by getLastLoginTimeInformation. It stays null unless
	 * buildLastLoginLookup fills it.
	 */
	protected Map<String, String> acctLastLoginMap = null;
	/**
	 * Connector code for aggregation. Aggregation.init builds the lock status lookup only when
	 * this equals LINUX, ignoring case.
	 */
	protected String RUN_FOR_CONNECTOR = "";
	/*
	 * Dump file config
	 */
	protected String UNIX_ACCOUNT_DUMP_FILE = "spt_tmp_users";
	/**
	 * Remote dump file names, including the account one above. The constructor appends the same
	 * random suffix to each, so two instances on one host write to different files.
	 */
	protected String UNIX_GROUP_DUMP_FILE = "spt_tmp_groups";
	protected String UNIX_SHADOW_DUMP_FILE = "spt_tmp_shadow";
	protected String UNIX_USERATTR_DUMP_FILE = "spt_tmp_userattr";
	protected String UNIX_LOCKSTATUS_DUMP_FILE = "spt_tmp_lockstatus";
	protected String UNIX_LASTLOGIN_DUMP_FILE = "spt_tmp_lastlogin";
	
	/**
	 * Operation key for the single-group read in readGroup. Both default command tables map it to
	 * getent group.
	 */
	protected String UNIX_GET_GROUP= "get.group";
	
	protected String UNIX_LASTUPDATE_DUMP_FILE = "spt_tmp_lastupdate";
	
	/**
	 * One-record pages. getObjectsMap clears the map for the current type and puts at most one
	 * account or group into it per call.
	 */
	protected Map<String, Map<String,Object>> accounts = new HashMap<String, Map<String,Object>>();
	protected Map<String,Map<String,Object>> groups = new HashMap<String,Map<String,Object>>();
	
	protected String commandAliasName=null;
	/**
	 * Set to each file from sudoCmdFiles in turn before updateSudoCommandsCache runs. dumpDBFile
	 * puts it in place of /etc/sudoers in the dump command, and it keeps the last file name
	 * afterwards.
	 */
	protected String sudoFileToScan=null;
	/**
	 * Local copy of the dumped sudoers content. It is deleted and set back to null once it has
	 * been parsed.
	 */
	protected File sudoersFileLocalPath=null;
	/**
	 * Maps the first whitespace-separated word of each sudoers entry (a user, a %group,
	 * User_Alias, Cmnd_Alias and so on) to the set of full entries that start with that word.
	 */
	protected Map<String, Set<String>> sudoCommandsCache=null;
	/**
	 * Sudo tag names that processRawSudoEntry strips from command lists before splitting them.
	 */
	protected List<String> tagSpecList=null;
    /**
     * Configuration keys for sudo processing. The two skip flags are booleans that turn alias
     * expansion off when true.
     */
    private static final String SKIP_USER_ALIAS = "skipUserAlias";
    private static final String SKIP_COMMAND_ALIAS = "skipCommandAlias";
    private static final String SUDOERS_FILE = "sudoersfile";
    private static final String SUDOCMDFILES = "sudoCmdFiles";
    private static final String USER_ALIAS = "User_Alias";
    private static final String CMD_ALIAS = "Cmnd_Alias";	
    
    private static final String SYSTEM_SUDOERS_FILE = "/etc/sudoers";
	
	/**
	 * Page counters, reset to 1 by iterate and when a type runs out. The More flags turn false
	 * once getAccount or getGroup returns null, and from then on IterateNextPage stops reading.
	 */
	private int m_nUserPage;
	private int m_nGroupPage;
	private boolean m_bMoreUsers1;
	private boolean m_bMoreGroups;	
	/**
	 * Keeps unixLogin from opening a second session. unixLogoff clears it only when closing
	 * succeeds.
	 */
	private boolean m_isLogin=false;
	/**
	 * Column orders in force for the current run, resolved from configuration or defaults by
	 * Aggregation.init or readGroup.
	 */
	private String[] m_shadowDBFormat=null;
	private List<String> m_pwdDBFormat=null;
	private List<String> m_groupDBFormat=null;
	/**
	 * The iterator the caller consumes through PagingIterator. Each new page replaces it.
	 */
	private Iterator<Map<String,Object>> it=null;
	/**
	 * Items to send. checkForListAttribute rebuilds this list for every create and update, and the
	 * command builders then read it.
	 */
	private List<Item> finalItems=null;
	/**
	 * Local copies of the downloaded dump files, deleted by deleteTempFiles.
	 */
	private File usrFileLocalPath = null;
	private File grpFileLocalPath = null;
	private File shadowFileLocalPath = null;
	private File user_attrFileLocalPath = null;
	/*
	 * SUDOERS DUMP FILE NAME
	 */
	private String unixSudoersDumpFile = "spt_tmp_sudoers"; 
	/**
	 * Set by dumpDBFile when the lock status command contains faillock. It is not reset
	 * afterwards.
	 */
	private boolean isFaillockCommand;

	/**
	 * Creates the aggregation and SSH objects but opens no connection; that waits until an
	 * operation logs in. appendTimeToFileName runs last, after the dump name fields hold their
	 * base names.
	 */
	public UnixConnector() {
		super();
		m_objSshComm = new SshCommunicator();
		this.m_bMoreUsers1 = true;
		this.m_bMoreGroups = true;
		this.m_nUserPage = 1;
		this.m_nGroupPage = 1;
		aggregation = new Aggregation();
		appendTimeToFileName();
	}

	// One aggregated object: its identity and its attributes
	class AggrObject {
		/**
		 * First column of the dumped row, which is the user or group name. It is used as the key
		 * of the page map.
		 */
		String identityAttr;
		Map<String, Object> attMap;
	}

	// Loads the next page of objects and returns an iterator over it
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {

		// Called when the current page is used up. If more records are left, it reads the next one
		// and returns an iterator over the live page map. Once a type has run out, it only resets
		// the page counter and hands back the same exhausted iterator.
		try {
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
			// Any failure logs off and deletes the local dump files before the error is rethrown,
			// so a failed page keeps neither the session nor the downloads.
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

	/**
	 * Wraps the outer field it rather than an iterator of its own. Every method reads
	 * UnixConnector.this.it, and hasNext may replace it with the next page.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> itc){
			this.itc = UnixConnector.this.it;
		}

        @Override
        public boolean hasNext()
        {
            // A drained page triggers the next read. Trace: page one holds account a; after next
            // returns a, hasNext finds the page empty, IterateNextPage clears the map and loads b,
            // and true is returned. When getAccount returns null, the new page is empty, the More
            // flag turns false, and hasNext answers false.
            if (!(UnixConnector.this.it).hasNext())
            {
                UnixConnector.this.it = UnixConnector.this.IterateNextPage(null);
                return (UnixConnector.this.it).hasNext();
            }
            return (UnixConnector.this.it).hasNext();
        }

        @Override
        public Map<String, Object> next()
        {
            // Each record is removed from its page as soon as it is returned. A page is therefore
            // empty exactly when all of it has been consumed.
            obj = (UnixConnector.this.it).next();
            if (obj != null)
            {
                remove();
            }
            return obj;
        }

        /**
         * Removes from whichever page the outer iterator points at when the call is made.
         */
        @Override
        public void remove()
        {
            (UnixConnector.this.it).remove();
        }
	};

	/**
	 * Starts a read of all accounts or all groups, according to objectType. The first call
	 * triggers Aggregation.init through getObjectsMap, which logs in, downloads and parses the
	 * dump files, and then reads the first record.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		m_nUserPage = 1;
		m_nGroupPage = 1;
		// load the first page of accounts or groups
		Throwable t;
		try {
			// The first page is copied into a list so its iterator does not depend on the accounts
			// or groups map, which later page reads clear and refill.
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
	 * Runs Aggregation.init for the current type on first use, then returns a page holding the
	 * next record. The same map object is reused for every page, and an empty map means the type
	 * is exhausted. Any type other than account or group is rejected.
	 */
	private Map<String, Map<String, Object>> getObjectsMap()
	{
		if (! aggregation.isInitDone())
			aggregation.init(objectType);

		if ("account".equals(objectType))
		{
			accounts.clear();
			AggrObject account = aggregation.getAccount();
			// A null record marks the end of the file, and the flag stops IterateNextPage from
			// reading again.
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

		throw new InvalidConfigurationException("Unhandled object type: "+objectType, null, null);
	}


	/**
	 * Creates the user, then sets its password, then its aging attributes. Only a failure of the
	 * first command throws. A password or aging failure is reported as a message in the returned
	 * result, because the account already exists by then.
	 */
	public Result createAccount(String userName, List<Item> items){
		Result result = new  Result(Result.Status.Committed);
		// apiCreate is true, so no current values are merged in. The last argument selects the
		// account schema for the multi-valued checks.
		checkForListAttribute(userName, items, true, true);
		// Has to be set before setAddnlAttr runs below, because that method uses it to turn a
		// failure into a warning.
		isCreateAccount = true;
		CommandBuilder cmdObj = new CommandBuilder("create.account",config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand(userName,finalItems);/*construct the command*/
		//createAccount executes a command get result and throws an exception for non zero result, else returns Result object
		m_objSshComm.setCommand(cmd.getCommandString());
		log.debug(() -> "Command - Add User: " + cmd.getCommandString());
		String strResult = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		// matches requires the whole status to be exactly "0", so "00" or "0 " counts as a
		// failure.
		if((strStatus.matches("0")) == false){
				throw new InvalidResponseException("Command failed. Status: "+strStatus+" , Output: "+strResult,"Make sure standalone command works with " +
						"the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
		// setInitialPassword takes the first *password* item from finalItems. It logs off if
		// setting the password fails.
		Result passwdResult = setInitialPassword(userName,finalItems);
		result.add(passwdResult.getMessages());
		
		// The configuration value may be null. The fallback keeps the case-insensitive comparisons
		// below from failing on null.
		String connectorCode = "";
		String tagValue = config.getString("ConnectorCode");
		if (tagValue != null)
			connectorCode = tagValue;

		if ((connectorCode.equalsIgnoreCase("LINUX"))
		|| (connectorCode.equalsIgnoreCase("SOLARIS"))) {
			// setInitialPassword logs off when the password step fails, so the session is reopened
			// here. If the session is still open, this call does nothing.
			unixLogin();
			Result agingAttributeResult = setAddnlAttr(userName, finalItems);
			result.add(agingAttributeResult.getMessages());
		}
		
		return result;
	}
	
	/**
	 * Same flow as account creation, without the password or aging steps. The name parameter holds
	 * the group name, and false selects the group schema when multi-valued attributes are merged.
	 */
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
	
	/**
	 * Returns an empty string for every input. The merge steps in createFinalItems and
	 * removeFromItems therefore treat every attribute as having no current value on the target.
	 */
	public String getOldAccountAttributeValue(String userName, String key, Boolean account){
		String value ="";
		return value;
	}

	/**
	 * Looks for a schema attribute whose name, used as a regular expression, matches the whole
	 * key. It answers true only if such an attribute is multi-valued. A match on a single-valued
	 * attribute does not stop the scan, so a later multi-valued match still wins. The account flag
	 * picks the account or group schema, which must be configured.
	 */
	public boolean isMultiAttribute(String key, Boolean account){
		Schema objSchema;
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
			Schema.Attribute mappedAttr = mappedAttrsIter.next();
			String name=mappedAttr.getName();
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

	/**
	 * Returns the position of the first item whose name matches searchKey as a regular expression,
	 * or -1 if none does. Here the search key is the pattern, the reverse of isMultiAttribute, so
	 * a key such as "a.b" would also match an item named "axb".
	 */
	public int isExistingItem(List<Item> items,String searchKey)
	{
		int index=0;
		for( Item item : items ) {
			String key=item.getName();
			if(key.matches(searchKey))
			       return index;
		index++;
		}
		return -1;
	}
  /**
   * Cache for the case table below, filled on first use.
   */
  private static int[] $SWITCH_TABLE$eldevan$Item$Operation;

  /**
   * The case numbers of the operation switches below: 1 = Set (taken as it is), 2 = Add (merged
   * with the current values), 3 = Remove.
   */
  private static int[] $SWITCH_TABLE$eldevan$Item$Operation() {
    // Entries for Operation constants other than Set, Add and Remove stay 0, and 0 falls to the
    // default branch of every switch that uses the table.
    if ($SWITCH_TABLE$eldevan$Item$Operation != null)
      return $SWITCH_TABLE$eldevan$Item$Operation;
    int[] table = new int[Item.Operation.values().length];
    table[Item.Operation.Set.ordinal()] = 1;
    table[Item.Operation.Add.ordinal()] = 2;
    table[Item.Operation.Remove.ordinal()] = 3;
    return $SWITCH_TABLE$eldevan$Item$Operation = table;
  }
 
  /**
   * Rebuilds finalItems from the request. Set items pass through unchanged. Add items for a
   * multi-valued attribute are merged into the first item with that name, as a comma-joined value;
   * Remove items are left for removeFromItems. Example: Add groups [wheel] followed by Add groups
   * [adm] gives one groups item with the value "wheel,adm". On update, multi-valued items that
   * were not sent as Set are then prefixed with the value from getOldAccountAttributeValue.
   */
  public void createFinalItems(String userName, List<Item> items, Boolean apiCreate, Boolean isApiOrCli)
  {
    int index = -1;
    this.finalItems
      = new ArrayList();
      Iterator lt = items.iterator();
   	  while (lt.hasNext()) {
	   		 Item current_item = (Item)lt.next();   		  	        		 
	    	 	String key = current_item.getName();
	    	 	Object valueO = current_item.getValue(); 
	    	 	if(null != valueO) {
	    	 		// The request's own Item objects are rewritten, so a list value also becomes
	    	 		// its comma-joined text in the caller's list.
	    	 		current_item.setValue(convertValue(valueO));  
	    	 	 } 
	    	 	Item.Operation op = current_item.getOperation();
	    	 	// The value of the *password* item is kept out of the debug log.
	    	 	if((null != valueO) && (!key.equals("*password*"))) {
	    	 		
	    	 		log.debug(()->"Item received from IIQ attribute: "+ key + " , value: " + valueO.toString() + " , operation: "+ op );
	    	 	}
 		        switch($SWITCH_TABLE$eldevan$Item$Operation()[op.ordinal()]) {
		              case 1:
		              {
		                this.finalItems.add(current_item);
		                break;
		              }
		              case 2:
		              {
		                	// isApiOrCli selects the account or group schema here.
		                	if(isMultiAttribute(key,isApiOrCli)==true)
		    	            	{
		    	            		if(this.finalItems.isEmpty()) {
		    	            			this.finalItems.add(current_item);
		    	            		}
		    	            		else {
		    	            			index = isExistingItem(this.finalItems,key);
		    	        		        if(index!=-1) {
		    	        		        	Item tempItem = this.finalItems.get(index);
		    	        		        	// Appends to the first item already collected under
		    	        		        	// that name, which can be a Set item and is the
		    	        		        	// caller's own Item object. valueO still holds the
		    	        		        	// unconverted value, so convertValue is applied to it
		    	        		        	// here.
		    	        		        	tempItem.setValue(tempItem.getValue() + "," + convertValue(valueO));
		    	        		        }
		    	        		        else {
		    	        		        	this.finalItems.add(current_item);
		    	        		        }
		    	            		}
		    	            	}
		    	            	else {
		    	            		this.finalItems.add(current_item);
		    	            	}
		                } break;
		                default: {
		                	break;
		                }
		        }  	 
		  }
   	  // Runs only on update, so the current target value can be combined with what the request
   	  // adds.
   	  if(!apiCreate) {
   	        for (Item current_item : this.finalItems) {
   	        	 	String key = current_item.getName();
   	        	 	Object valueO = current_item.getValue();    	        	 	
 	        	 	 // Looks up the first request item with the same name. If that item was a Set,
 	        	 	 // its value replaces the current one and no merge happens.
 	        	 	 int pos = isExistingItem(items, key);
 	        	 	 if(pos != -1) {
 	        	 		 Item tmpItem = items.get(pos);
 	        	 		 Item.Operation op = tmpItem.getOperation();
 	         	        switch($SWITCH_TABLE$eldevan$Item$Operation()[op.ordinal()]) {
 	                    case 1:
 	                    	// continue moves on to the next final item; it does not just leave the
 	                    	// switch.
 	                    	continue;
 	                    default:	 	                   
 	             		break;
 	                }  
 	        	 	 }
 		        	if(isMultiAttribute(key,isApiOrCli)!=false)
			          	{ 
 		        		String oldvalue ="";
 		        		String value ="";
			          		value = convertValue(valueO);
			          		oldvalue = getOldAccountAttributeValue(userName, key, isApiOrCli);
			          		if(oldvalue != null && value != null) {			          		
		        			 String finalKey = key;
		        			 String finalOldValue = oldvalue;
		        			 String finalValue = value;
			          		log.debug(()->"For attribute: "+ finalKey + " old value: " + finalOldValue +" IIQ: " +finalValue);
			          		}
		        		// A non-empty current value is put in front, so current "a" and added "b"
		        		// give "a,b". With the empty result getOldAccountAttributeValue gives in
		        		// this class, the item keeps its own value.
		        		if(null !=oldvalue)	{
		        			if(!oldvalue.isEmpty()) {
		        				value = oldvalue + "," + value;
		        		        current_item.setValue(value);	
		        			}
		        		}         
		          }	 
       }
 }
}

/**
 * Turns an item value into command text. An ArrayList is written as its toString without the
 * brackets and with ", " reduced to ",", so [wheel, adm] becomes "wheel,adm" and an empty list
 * becomes empty text. Any other non-null value becomes its trimmed toString, so a list type other
 * than ArrayList keeps its brackets. Null gives an empty string, never null.
 */
@SensitiveTraceReturn
public String convertValue(Object valueO)
 {
	String value ="";
	if((null != valueO) && (valueO instanceof ArrayList)) {			 
	 int len = valueO.toString().length();
	 try {
	  value = valueO.toString().substring(1, len-1).replaceAll(",\\s", ",");
	 }
	 catch(PatternSyntaxException e) {
		 throw new InvalidResponseException(new StringBuilder().append("Response parsing failed. Invalid regular expression syntax. ").append(e.getMessage()).toString(),null, e);
		}
	  }
     else if(null != valueO) {
		 value = valueO.toString().trim();		 
	 }
	return value;
 }
  
  /**
   * Applies Remove items to finalItems. A Remove item for a single-valued attribute is appended
   * unchanged. For a multi-valued attribute, the values to drop are split on commas. If finalItems
   * already holds that attribute, its value is rebuilt without them; otherwise the current value
   * is filtered and a new item is appended. Example: finalItems has groups "wheel,adm,dev" and
   * Remove groups [adm] arrives, so the item becomes "wheel,dev".
   */
  public void removeFromItems(String userName, List<Item> items, Boolean apiCreate, Boolean isApiOrCli)
  {
	 int index = -1;
	 String value ="";
	 String oldvalue ="";
	 String retVal ="";	 
	  Iterator itItem = items.iterator();
   	  while (itItem.hasNext()) {
	   		 Item current_item = (Item)itItem.next();   		  	        		 
	    	 	String key = current_item.getName();
	    	 	Object valueO = current_item.getValue();
	    	 	Item.Operation op = current_item.getOperation();
	    	 	if((null != valueO) && (!key.equals("*password*"))) {
	    	 		
 	        			log.debug(()->"Item received from IIQ attribute: "+ key + " value: " + valueO.toString() + " operation: "+ op );
 	        		
	    	 	}    	 
 		        switch($SWITCH_TABLE$eldevan$Item$Operation()[op.ordinal()]) {
		              case 3:
		              {
		                if(isMultiAttribute(key,isApiOrCli)!=false)
		            	{ 
		            		// Reset for each multi-valued Remove item, because retVal accumulates
		            		// across the token loop below.
		            		retVal="";
	        	            oldvalue ="";
	        	            List<String> tempValue = null;
		            		value = convertValue(valueO);
	        	            // convertValue never returns null, so this split always runs. The
	        	            // pattern also drops spaces around each comma, and empty text gives a
	        	            // list holding one empty string.
	        	            if((null != value) || (!value.isEmpty())) {
	        	            	  try {
	        	            		   tempValue = Arrays.asList(value.split("\\s*,\\s*"));	        	            		   
	        	        	  }
	        	          	catch(PatternSyntaxException e) {
	        	          		throw new InvalidResponseException(new StringBuilder().append("Response parsing failed. Invalid regular expression syntax. ").append(e.getMessage()).toString(),null, e);
	        	          	}
	        	        }
		            		//find value if existing 
	        	        	index = isExistingItem(this.finalItems, key);	        	        	
	        	        	if(index!=-1) {
	        	        		Item tmpitem = this.finalItems.get(index);
	        	        		StringTokenizer st = new StringTokenizer(convertValue(tmpitem.getValue()),",");
	        	        		Boolean first = true; 
	        	        		try {
	        	        			// The loop ends when nextToken throws NoSuchElementException
	        	        			// after the last token; the exception is caught below. An
	        	        			// empty value throws on the first call and leaves retVal
	        	        			// empty.
	        	        			String val = st.nextToken();
	        	        			do {
	        	        			if(val != null) {
	        	        				val = val.trim();
	        	        			}		        	        		          
	        	        		     // Keeps each current token that is not among the values to
	        	        		     // remove, and joins the kept ones with commas.
	        	        		     if((val!=null) && (tempValue!=null) && (!tempValue.contains(val))) {
	        	        		  	   if(first==false) {
	        	        		  		   retVal += ",";
	        	        		  	   }
		        	        		   retVal += val.trim();
	        	        		   	   first = false; 
	        	        		     }
	        	        		  val=st.nextToken();
	        	        		} while(val != null);
	        	        		} catch(java.util.NoSuchElementException e) {
	        	        			String finalRetVal = retVal;
	        	        			log.debug(()->"Final attribute value: "+ finalRetVal);
	        	        		}
	        		        	// The existing final item is edited in place, so no second item is
	        		        	// added for the attribute.
	        		        	tmpitem.setValue(retVal); 
	        	        	}
	        	        	else {	
	        	        		// On create there is nothing on the target yet, so the current
	        	        		// value is taken as empty.
	        	        		if(apiCreate) {
	        	        			oldvalue = "";
	        	        		}
	        	        		else {
	        	        			oldvalue = getOldAccountAttributeValue(userName, key, isApiOrCli);
	        	        		}
	        		        	// value is used as a regular expression against the whole current
	        		        	// value, so removing everything that is there clears the
	        		        	// attribute. With the empty current value this class produces, a
	        		        	// Remove of "adm" does not match. The tokenizer then finds no
	        		        	// tokens, and the item is still appended with an empty value.
	        		        	if(oldvalue.matches(value)) {
	        		        	       current_item.setValue("");  
	        						   this.finalItems.add(current_item);
	        		        	}
	        		        	else {
	        		        		   StringTokenizer st = new StringTokenizer(oldvalue,",");
		        	        		   Boolean first = true; 
		        	        		   try {
		        	        			String val = st.nextToken();
		        	        			do {  
		        	        			if(val != null) {
		        	        				val = val.trim();
		        	        			}
		        	        		         if((val!=null) && (tempValue!=null) && (!tempValue.contains(val))) {	
		        	        		  	   if(first==false) {
		        	        		  		   retVal += ",";
		        	        		  	   }
			        	        		   retVal += val.trim();
		        	        		   	   first = false; 
		        	        		     }
		        	        		  val=st.nextToken();
		        	        		} while(val != null);
		        	        		} catch(java.util.NoSuchElementException e) {
		        	        			String finalRetVal = retVal;
		        	        			log.debug(()->"Final attribute value: "+ finalRetVal);
		        	        		}
		        	        		 
		        		        	current_item.setValue(retVal); 
		        		            this.finalItems.add(current_item);        		        		   

	        		       }	        		        
	        	        }
		          }
		          else {
		            	// Remove items for single-valued attributes are appended unchanged and
		            	// keep the request's value.
		            	this.finalItems.add(current_item); //nonmulti add
		          }
		        } break;
		                default: {
		                	break;
		                }
		        }  	 
		  }  	  
 }
  
  /**
   * createFinalItems has to run first because it replaces finalItems; removeFromItems then edits
   * and extends that list. With null items, neither runs and finalItems keeps whatever the
   * previous call left in it.
   */
  public void checkForListAttribute(String userName, List<Item> items, Boolean apiCreate, Boolean isApiOrCli)
  {
	  if(items != null) {
	  createFinalItems(userName, items, apiCreate, isApiOrCli);
	  removeFromItems(userName, items, apiCreate, isApiOrCli);
	  }
  }
  
  /**
   * True only when the item's scope is *permissions*, ignoring case. A null item or a null scope
   * counts as an ordinary attribute change.
   */
  private boolean isRemovePermissionOperation(Item current_item)
  {
    boolean result = false;
    if (current_item == null) {
      return result;
    }
    String scope = current_item.getScope();
    if ((scope == null) || (!scope.equalsIgnoreCase("*permissions*"))) {
      return result;
    }
    return true;
  }
  
  /**
   * Sends one command per final item, each built from a one-element list. If one item fails, it
   * throws: the items after it are not sent, and the earlier ones stay applied. Permission items
   * use the permission removal command instead of the modify command.
   */
  public Result updateAccount(String userName, List<Item> items)
  {
    Result result = new Result(Result.Status.Committed);
    String connectorCode="";
    String cCode = this.config.getString("ConnectorCode");
	if(null!=cCode) {
		connectorCode = cCode;	
	}
	// apiCreate is false, so multi-valued additions are merged with the current value.
	checkForListAttribute(userName,items,false,true);
	isCreateAccount = false;
    
    Iterator itr = finalItems.iterator();
    while (itr.hasNext()) 
    {      
      Item current_item = (Item)itr.next();      
      boolean isPermisionOperation = isRemovePermissionOperation(current_item);
      String cmdIdentifier;
      if (isPermisionOperation) {
        cmdIdentifier = "remove.account.permission";
      } else {
        cmdIdentifier = "modify.account";
      }
      CommandBuilder cmdObj = new CommandBuilder(cmdIdentifier, this.config, this.m_defaultCommandInfo);
      List item_list = new ArrayList();
      item_list.add(current_item);
      Command cmd = cmdObj.buildCommand(userName, item_list);
      this.m_objSshComm.setCommand(cmd.getCommandString());
      
      log.debug(()->"Command- Update User: "+ cmd.getCommandString());

      String strResult = "";
      String strStatus = "0";
      boolean bSkipCmdExecution = false;
      // On LINUX and SOLARIS, a modify command for which the builder added no option is not run at
      // all. Its status stays "0", so the item counts as a success.
      if (((connectorCode.equalsIgnoreCase("LINUX")) || (connectorCode.equalsIgnoreCase("SOLARIS"))) &&
    		  (cmd.noOptAdded) ) 
      {
    	  bSkipCmdExecution = true;
      }
      if (!bSkipCmdExecution)
      {
        strResult = this.m_objSshComm.sshCommandExecute();
        strStatus = this.m_objSshComm.getShellExecutionStatus();
      }
      if (!strStatus.matches("0")) {
        throw new InvalidResponseException(new StringBuilder().append("Command failed. Status: ").append(strStatus).append(" , Output: ").append(strResult).toString(), new StringBuilder().append("Make sure standalone command works with the UNIX terminal. The standalone command is - ").append(cmd.getCommandString()).toString(), null);
      }
     
      if(!isPermisionOperation) {
      if((connectorCode.equalsIgnoreCase("LINUX")) || (connectorCode.equalsIgnoreCase("SOLARIS"))) {
    	  // Runs after every non-permission item and uses the full request list, not finalItems.
    	  // With three such items, the aging command is built three times and run each time it has
    	  // options. isCreateAccount is false here, so a failure throws.
    	  setAddnlAttr(userName, items);
      }
      }
    } 
    return result;
  }

    // these are unix connector's native supported attributes - groupid, dupgid
    public Result updateGroup(String groupName,
                              List<Item> items) {
        // Sends one group modify command per final item, or a permission removal command for
        // permission items. A failing item throws and stops the rest.
        Result result = new Result(Result.Status.Committed);
        checkForListAttribute(groupName, items, false, false);
        for (Item current_item:finalItems) {
            List<Item> item_list;
            // dupgid never gets a command of its own; it is only sent together with groupid below.
            if ("dupgid".equals(current_item.getName())) {
                // dupgid is sent together with groupid, skip it here
                continue;
            }
            boolean isPermission = isRemovePermissionOperation(current_item);

            String operation = "modify.group";
            if (isPermission) {
                operation = "remove.group.permission";
            }

            CommandBuilder cmdObj = new CommandBuilder(operation, config,
                m_defaultCommandInfo);
            item_list = new ArrayList<Item>();
            // set gid, dupgid in item_list
            if ("groupid".equals(current_item.getName())) {
                item_list.add(current_item);
                for (Item item:finalItems) {
                    if ("dupgid".equals(item.getName())) {
                        item_list.add(item);
                        break;
                    }
                }
            }
            else {
                item_list.add(current_item);
            }
            final Command cmd = cmdObj.buildCommand(groupName, item_list);
            m_objSshComm.setCommand(cmd.getCommandString());
            log.debug(() -> "Command - Update Group: " +
                cmd.getCommandString());
            // Command executed
            String strResult = m_objSshComm.sshCommandExecute();
            String strStatus = m_objSshComm.getShellExecutionStatus();
            if (!strStatus.matches("0")) {
                throw new InvalidResponseException("Command failed."
                    + " Status: " + strStatus + " Output: " + strResult,
                    "Make sure standalone command works with the UNIX terminal."
                        + " The standalone command is - "
                        + cmd.getCommandString(), null);
            }
        }
        return result;
    }

    /**
     * Logs in, creates the account or group, and then reads the object back into the result unless
     * skipReadOnCreate is set or the result failed. For any other objectType nothing is created.
     */
    public Result create(String nativeIdentifier, List<Item> items) {
        Result result = new Result(Result.Status.Committed);

        try {
            /*
             * Initialise SSH communication and log in.
             */
            m_objSshComm.init(config);
            unixLogin();
            if ("account".equals(objectType)) {
                result = createAccount(nativeIdentifier, items);
                // Set only after createAccount returns, so the read below runs with it set. A
                // failed create throws before this line and leaves the flag false.
                skipAccountLockStatus = true; // read during create skips the lock status
            } else if ("group".equals(objectType)) {
                result = createGroup(nativeIdentifier, items);
            }

        } catch (final ConnectorException e) {
            log.error(() -> "Failed to create the " + objectType + " : "
                + nativeIdentifier + ". " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            ConnectorException ex =
                new ConnectorException("Failed to create the " + objectType
                    + " : " + nativeIdentifier + ". " + e.getMessage(), null, e);
            log.error(() -> ex.getMessage(), ex);
            throw ex;
        }

        boolean skip_read_on_create = config.getBoolean("skipReadOnCreate");
        if (!result.isFailed() && !skip_read_on_create) {
            log.debug(() -> "Updating object to be returned in result by " +
                "performing read on " + nativeIdentifier);

            // The read runs on the session opened above, which is still open at this point.
            Map attMap = read(nativeIdentifier);
            if (attMap != null) {
                result.setObject(attMap);
            }
        }
        // Reset the flag after the create-time read
        skipAccountLockStatus = false;

        return result;
    }

    /**
     * Builds the password command from the request items so that aging attributes become passwd
     * options, and runs it only when the builder added at least one option. On update, a failure
     * throws. On create, it logs off, logs a warning and returns the message in the result
     * instead, because the account itself was made.
     */
    private Result setAddnlAttr(String userName, List<Item> items) {
        String strStatus = "0"; // Defaulting to success
        Result result = new Result(Result.Status.Committed);

        /*
         * Set the remaining aging attributes
         */
        CommandBuilder cmdObj = new CommandBuilder("change.password", config,
            m_defaultCommandInfo);

        cmdObj.buildCommand(userName, items);
        final Command cmd = cmdObj.getCommand();
        m_objSshComm.setCommand(cmd.getCommandString());
        if (!cmd.noOptAdded) {
            log.debug(() -> "Set password aging attributes, comand: "
                + cmd.getCommandString());
            String output = m_objSshComm.sshCommandExecute();
            log.debug(() -> "Setting additional attributes command:  "
                + cmd.getCommandString() + " , returned Output: " + output);
            strStatus = m_objSshComm.getShellExecutionStatus();

            /*
             * If the status is not SUCCESS
             */
            if (!strStatus.matches("0")) {
                if (!isCreateAccount) {
                    throw new InvalidResponseException("Command failed."
                        + " Status: " + strStatus + " , Output: " + output,
                        "Make sure standalone command works with the UNIX terminal."
                            + " The standalone command is - "
                            + cmd.getCommandString(), null);
                } else {
                    // On create this is only a warning: log off and
                    // report it in the result.
                    unixLogoff();
                    // Log the warning
                    final String finalStrStatus = strStatus;
                    log.warn(() -> "Error while setting aging attributes." +
                        " Status: " + finalStrStatus + " , Output: " + output);
                    result.add("Create account completed successfully for the user " +
                        userName + " , " +
                        "but failed to set password aging attributes. " +
                        "Status: " + strStatus +
                        " , Output: " + output);
                }
            }
        }

        return result;
    }

    /**
     * Runs the platform's enable command (passwd -u in both default tables) and turns any non-zero
     * status into an error. On LINUX, status 254 gets a passwd force hint appended to the output.
     */
    public Result enable(String nativeIdentifier, Map<String, Object> options) {
        Result result = new Result(Result.Status.Committed);
        try {
            m_objSshComm.init(config);
            unixLogin();
            CommandBuilder cmdObj = new CommandBuilder("enable.account",
                config, m_defaultCommandInfo);
            final Command cmd = cmdObj.buildCommand(nativeIdentifier);
            m_objSshComm.setCommand(cmd.getCommandString());
            log.debug(() -> "Command - Enable Account: " +
                cmd.getCommandString());
            // Command executed
            String strResult = m_objSshComm.sshCommandExecute();
            String strStatus = m_objSshComm.getShellExecutionStatus();
            if (!strStatus.matches("0")) {
                String connectorCode = config.getString("ConnectorCode");
                if (null != connectorCode &&
                    connectorCode.equalsIgnoreCase("LINUX") &&
                    strStatus.matches("254")) {
                    strResult = strResult +
                        ". passwd: Unsafe operation (use -f to force)";
                }
                throw new InvalidResponseException("Command failed."
                    + " Status: " + strStatus + " , Output: " + strResult,
                    "Make sure standalone command works with the UNIX terminal."
                        + " The standalone command is - "
                        + cmd.getCommandString(), null);
            }

        } catch (final ConnectorException e) {
            log.error(() -> "Failed to enable the account: " + nativeIdentifier
                + " . " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            ConnectorException ex =
                new ConnectorException("Failed to enable the account: "
                    + nativeIdentifier + " . " + e.getMessage(), null, e);
            log.error(() -> ex.getMessage(), ex);
            throw ex;
        }

        return result;
    }

    /**
     * Unlocks the account.
     * @param nativeIdentifier userName
     * @param options extra options
     */
    public Result unlock(String nativeIdentifier,
                         Map<String, Object> options) {
        // Resets the failed-login state. On LINUX, whose default unlock command is pam_tally2 -u,
        // --reset is added at the end of whatever the builder produced; on other platforms the
        // command runs as built.
        Result result = new Result(Result.Status.Committed);
        try {
            m_objSshComm.init(config);
            unixLogin();
            CommandBuilder cmdObj = new CommandBuilder("unlock.account",
                config, m_defaultCommandInfo);
            final Command cmd = cmdObj.buildCommand(nativeIdentifier);

            String connectorCode = config.getString("ConnectorCode");
            if (null != connectorCode &&
                connectorCode.equalsIgnoreCase("LINUX")) {
                String strCounterDisable = "";
                strCounterDisable = cmd.getCommandString() + " --reset";
                cmd.setCommandString(strCounterDisable);
            }

            m_objSshComm.setCommand(cmd.getCommandString());
            log.debug(() -> "Command - Unlock account: " +
                cmd.getCommandString());
            // Command executed
            String strResult = m_objSshComm.sshCommandExecute();
            String strStatus = m_objSshComm.getShellExecutionStatus();

            if (!strStatus.matches("0")) {
                throw new InvalidResponseException("Command failed."
                    + " Status: " + strStatus + " , Output: " + strResult,
                    "Make sure standalone command works with the UNIX terminal."
                        + " The standalone command is - "
                        + cmd.getCommandString(), null);
            }
        } catch (final ConnectorException e) {
            log.error(() -> "Unlock failed for the " + objectType + " : "
                + nativeIdentifier + " . " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            ConnectorException ex =
                new ConnectorException("Unlock failed for the " + objectType
                    + " : " + nativeIdentifier + " . " + e.getMessage(), null,
                    e);
            log.error(() -> ex.getMessage(), ex);
            throw ex;
        }
        return result;
    }
	
	/**
	 * Checks a user's own credentials by opening an SSH login with them and closing it again, so
	 * the login itself is the test. A failure there that is not already a ConnectorException is
	 * wrapped as AuthenticationFailedException. The user's attributes are then read, and a null
	 * result is reported as not found.
	 */
	public Map<String, Object> authenticate(String identity, String password) throws AuthenticationFailedException {
		Map<String, Object> resultsMap;
		try {
			String sshPort = config.getString("SshPort");
			
			m_hostName = config.getString("host");
			if( m_hostName == null ) {
				m_hostName = config.getString("UnixServerHost");
			}
			
			// Cleared for this login; the next unixLogin sets it again from IsSudoUser.
			m_isSudoUser = false;
			
			if (Util.isNullOrEmpty(m_hostName)) {
				throw new InvalidConfigurationException("Unix Server Host is required.", null, null);
			}			
			else if (Util.isNullOrEmpty(sshPort)) {
				throw new InvalidConfigurationException("SSH Port is required.", null, null);
			}
			else if (Util.isNullOrEmpty(identity)) {
				throw new InvalidConfigurationException("User Name is required.", null, null);
			}
			
			m_hostName = m_hostName.trim();
			sshPort = sshPort.trim();
			
			// 22 is only a starting value. Port text that is not a number throws, so " 2222 "
			// works after the trim but "22a" does not.
			int portNo = 22;
			try {
				portNo = Integer.parseInt(sshPort);
			}
			catch (NumberFormatException e) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("The port number provided is incorrect for host: " + m_hostName + ". " + e.getMessage());
                ex.setPossibleSuggestion("Provide numeric value for SSH Port.");
                throw ex;
			}
			
			// Any open administrative session is closed first, so the check runs on a fresh
			// connection.
			if (m_isLogin != false)
				unixLogoff();
			
			m_objSshComm.sshLogin(m_hostName, portNo, identity, password, true);
			// The flag is set and then cleared by unixLogoff, so the connector ends up logged out
			// after the check. It stays marked as logged in only if closing fails.
			m_isLogin = true;
			unixLogoff();
		}
		catch (ConnectorException e) {
			log.error(() -> { return "User authentication failed. " + e.getMessage();}, e);
			throw e;
		}
		catch (Exception e) {
            AuthenticationFailedException ex = new AuthenticationFailedException("User authentication failed for the host: " + m_hostName + " . " + e.getMessage(),
                    null, e);
            log.error(() -> { return ex.getMessage();}, ex);
            throw ex;
		}

		resultsMap = read(identity);
		
		if (resultsMap == null) {
			throw new ObjectNotFoundException("An object named '" + identity + "' was not found.", null, null);
		}
		
		return resultsMap;
	}
	
	/**
	 * Runs the platform's disable command (passwd -l in both default tables). A non-zero status
	 * becomes an error whose suggestion carries the standalone command, so it can be tried by
	 * hand.
	 */
	public Result disable(String nativeIdentifier, Map<String, Object> options) {
		Result objResult = new Result(Result.Status.Committed);

		try {
			m_objSshComm.init(config);
			unixLogin();
			
			CommandBuilder cmdObj = new CommandBuilder("disable.account", config, m_defaultCommandInfo);			
			Command cmd = cmdObj.buildCommand(nativeIdentifier);
			m_objSshComm.setCommand(cmd.getCommandString());
			
			log.debug(() -> { return "Command - Disable Account: " + cmd.getCommandString();});
			
			String strResult = m_objSshComm.sshCommandExecute();
			String strStatus = m_objSshComm.getShellExecutionStatus();
			if (strStatus.matches("0")) {
				//command executed successfully
			}
			else {
				throw new InvalidResponseException(
						"Command failed. Status: " + strStatus + " , Output: " + strResult,
						"Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(),
						null);
			}
		}
        catch (ConnectorException e) {
            log.error(() -> { return "Failed to disable the account: " + nativeIdentifier + " . " + e.getMessage();}, e);
            throw e;
        }
        catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to disable the account: " + nativeIdentifier + " . " + e.getMessage(), null, e);
            log.error(() -> { return ex.getMessage();}, ex);
            throw ex;
        }

		return objResult;
	}
	
	/**
	 * Logs in and routes to updateAccount or updateGroup by objectType; any other type returns the
	 * empty committed result. Errors that are not a ConnectorException are wrapped with the object
	 * name.
	 */
	public Result update(String nativeIdentifier, List<Item> items) {
		Result objResult = new Result(Result.Status.Committed);

		try {
			m_objSshComm.init(config);
			
			unixLogin();
			
			if ("account".equals(this.objectType)) {
				objResult = updateAccount(nativeIdentifier, items);
			}
			else if ("group".equals(this.objectType)) {
				objResult = updateGroup(nativeIdentifier, items);
			}
		}
        catch (ConnectorException e) {
            log.error(() -> { return "Failed to update the " + this.objectType + " : " + nativeIdentifier + ". " + e.getMessage();}, e);
            throw e;
        }
        catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to update the " + this.objectType + " : " + nativeIdentifier + ". " + e.getMessage(), null, e);
            log.error(() -> { return ex.getMessage();}, ex);
            throw ex;
        }

		return objResult;
	}
		
	/**
	 * Runs the delete command with the request options handed to the builder; the default userdel
	 * info lists removeHome as -r. It relies on delete having already opened the session.
	 */
	public Result deleteAccount(String userName, Map<String, Object> options) {
		Result objResult = new Result(Result.Status.Committed);
		
		CommandBuilder cmdObj = new CommandBuilder("delete.account", config, m_defaultCommandInfo);		
		Command cmd = cmdObj.buildCommand(userName, options);
		m_objSshComm.setCommand(cmd.getCommandString());
		
		log.debug(() -> { return "Command - Delete Account: " + cmd.getCommandString();});
							
		String strResult = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		if (strStatus.matches("0")) {
			//command executed successfully
		}
		else {
			throw new InvalidResponseException(
					"Command failed. Status: " + strStatus + " , Output: " + strResult,
					"Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(),
					null);
		}
		
		return objResult;
	}
		
	/**
	 * Runs the group delete command. Like deleteAccount, it relies on delete having logged in.
	 */
	public Result deleteGroup(String groupName) {
		Result objResult = new Result(Result.Status.Committed);
		
		CommandBuilder cmdObj = new CommandBuilder("delete.group", config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand(groupName);
		m_objSshComm.setCommand(cmd.getCommandString());
		
		log.debug(() -> { return "Command- Delete Group: " + cmd.getCommandString();});
							
		String strResult = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		if (strStatus.matches("0")) {
			//command executed successfully
		}
		else {
			throw new InvalidResponseException(
					"Command failed. Status: " + strStatus + " , Output: " + strResult,
					"Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(),
					null);
		}
		
		return objResult;
	}

	/**
	 * Opens the session and dispatches by objectType; any other type returns the empty committed
	 * result.
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options) {
		Result objResult = new Result(Result.Status.Committed);

		try {
			m_objSshComm.init(config);
			
			unixLogin();

			if ("account".equals(this.objectType)) {
				objResult = deleteAccount(nativeIdentifier, options);
			}
			else if ("group".equals(this.objectType)) {
				objResult = deleteGroup(nativeIdentifier);
			}
		}
        catch (ConnectorException e) {
            log.error(() -> { return "Failed to delete the " + this.objectType + " : " + nativeIdentifier + " . " + e.getMessage();}, e);
            throw e;
        }
        catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to delete the " + this.objectType + " : " + nativeIdentifier + " . " + e.getMessage(), null, e);
            log.error(() -> { return ex.getMessage();}, ex);
            throw ex;
        }
		
		return objResult;
	}
	
	/**
	 * Callers treat null as "not there": create sets no object, authenticate reports not found,
	 * and the disabled-account check lets the change go ahead.
	 */
	public Map<String, Object> read(String nativeIdentifier) {
		// Reading a single object is not supported here; always returns null.
		Map<String, Object> returnMap = null;
		
		return returnMap;
	}
	
	/**
	 * Reads one group with the get.group command and maps its colon-separated fields to schema
	 * attributes by their position in GroupDBFormat. With GroupDBFormat listing groupid third, the
	 * row "staff:x:20:u1,u2" gives groupid "20". Status 2 means the group was not found; any other
	 * non-zero status is an error.
	 */
	public Map<String, Object> readGroup(final String nativeIdentifier) {
		Map<String, Object> attMap = null;
		// Resolves the column order the same way Aggregation.init does: the default when the key
		// is absent, the configured list, or an error for any other type.
		if (config.getAttribute("GroupDBFormat") == null) {
			log.debug(()->{
				return "The attribute GroupDBFormat is not defined in the configuration. Considering default.";
			});
			
			m_groupDBFormat = DEF_GROUP_DB_FORMAT;
		} else if (config.getAttribute("GroupDBFormat") instanceof List) {
			m_groupDBFormat = (List<String>) config.getAttribute("GroupDBFormat");
		} else {
			throw new InvalidConfigurationException("The 'group' file format is not defined.", "Specify the list of attributes "
				+ "under the parameter GroupDBFormat", null);
		}
		CommandBuilder cmdObj = new CommandBuilder(UNIX_GET_GROUP, config, m_defaultCommandInfo);
		Command cmd;
		String command = null;
		if (cmdObj != null) {
			cmd = cmdObj.buildCommand(nativeIdentifier);
			if (cmd != null) {
				command = cmd.getCommandString();
			}
		}
		m_objSshComm.setCommand(command);
		String strResult = m_objSshComm.sshCommandExecute();
		String output = m_objSshComm.getResult();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		// Success needs both status "0" and non-null result text from the communicator.
		if (strStatus.equals("0") && output != null) {
			Schema grpSchema = config.getSchema("group");
			String[] grpRow = null;
			try {
				// split drops trailing empty fields, so a group with no members gives three
				// fields, and the bound check below skips the fourth.
				grpRow = strResult.split(":");
			} catch (PatternSyntaxException e) {
				throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + e.getMessage(), null, e);
			}
			Iterator schemaAttrsIter = null;
			if (grpRow != null) {
				attMap = new HashMap<String, Object>();
				if (grpSchema != null) {
					List schemaAttrs = grpSchema.getAttributes();
					if (schemaAttrs != null) {
						schemaAttrsIter = schemaAttrs.iterator();
					}
				}
				
				// Map each schema attribute to its column in the group file entry
				while (schemaAttrsIter != null && schemaAttrsIter.hasNext()) {
					Schema.Attribute attribute = (Schema.Attribute) schemaAttrsIter.next();
					int kwdIndex = -1;
					// Schema attributes that are absent from GroupDBFormat, or that sit past the
					// last field, are left out of the map.
					if ((kwdIndex = m_groupDBFormat.indexOf(attribute.getName())) != -1 && kwdIndex < grpRow.length) {
						attMap.put(attribute.getName(), grpRow[kwdIndex]);
					}
				}
			}
		} else {
			// Exit status 2 means the group does not exist
			if (strResult != null && strStatus.equals("2")) {
				throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
			} else {
				throw new InvalidResponseException("Command failed. Cannot collect group's attribute information." + " Status: " + strStatus + ". Output: " + output,
					"Make sure standalone command works with the UNIX terminal. " + "The standalone command is - " + command, null);
			}
		}
		return attMap;
	}
	
	/**
	 * Shallow copy: the new map shares its values with the original, and null stays null.
	 */
	private Map<String, Object> copy(Map<String, Object> obj) {
		return obj != null ? new HashMap<String, Object>(obj) : null;
	}
	
	/**
	 * Opens the administrative session once. It reads SudoUser, its password, the host and the
	 * port, and checks host, port and user in that order. It then logs in, starts the shell and
	 * sets the prompt. When already logged in it does nothing, so any operation can call it.
	 */
	protected void unixLogin() {
		if (!m_isLogin) {
			String sshPort = config.getString("SshPort");
			String userName = config.getString("SudoUser");
			String userPasswd = config.getString("SudoUserPassword");
			m_hostName = config.getString("host");
			
			if (m_hostName == null) {
				m_hostName = config.getString("UnixServerHost");
			}
			
			if (Util.isNullOrEmpty(m_hostName)) {
				throw new InvalidConfigurationException("Unix Server Host is required.", null, null);
			}
			
			if (Util.isNullOrEmpty(sshPort)) {
				throw new InvalidConfigurationException("SSH Port is required.", null, null);
			}
			
			if (Util.isNullOrEmpty(userName)) {
				throw new InvalidConfigurationException("User Name is required.", null, null);
			}
			m_isSudoUser = config.getBoolean("IsSudoUser");
			m_hostName = m_hostName.trim();
			sshPort = sshPort.trim();
			userName = userName.trim();
			int portNo = 22;
			try {
				portNo = Integer.parseInt(sshPort);
			} catch (NumberFormatException e) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("The port number provided is incorrect for host: " + m_hostName + ". " + e.getMessage(), new Object[0]);
				ex.setPossibleSuggestion("Provide numeric value for SSH Port.", new Object[0]);
				throw ex;
			}
			// The last argument is false for this administrative login, and true for the user's
			// own logins in authenticate and selfUnixLogin.
			m_objSshComm.sshLogin(m_hostName, portNo, userName, userPasswd, false);
			// The shell and its prompt are set up before any command runs. setPasswordSsh later
			// compares the end of the output with getPrompt.
			m_objSshComm.sshShellStart();
			m_objSshComm.setShellPrompt();
			m_isLogin = true;
		}
	}
	/**
	 * Opens a session as the account itself, for a self-service password change. Unlike unixLogin,
	 * it always logs off any open session first, then logs in with the given current password.
	 */
	protected void selfUnixLogin(String nativeIdentifier, String currentPassword) {
		if (m_isLogin) {
			unixLogoff();
		}
		String sshPort = config.getString("SshPort");
		String userName = nativeIdentifier;
		String userPasswd = currentPassword;
		
		m_hostName = config.getString("host");
		
		if (m_hostName == null) {
			m_hostName = config.getString("UnixServerHost");
		}
		
		if (Util.isNullOrEmpty(m_hostName)) {
			throw new InvalidConfigurationException("Unix Server Host is required.", null, null);
		}
		
		if (Util.isNullOrEmpty(sshPort)) {
			throw new InvalidConfigurationException("SSH Port is required.", null, null);
		}
		
		if (Util.isNullOrEmpty(userName)) {
			throw new InvalidConfigurationException("User Name is required.", null, null);
		}
		m_isSudoUser = config.getBoolean("IsSudoUser");
		m_hostName = m_hostName.trim();
		sshPort = sshPort.trim();
		userName = userName.trim();
		int portNo = 22;
		try {
			portNo = Integer.parseInt(sshPort);
		} catch (NumberFormatException e) {
			InvalidConfigurationException ex = new InvalidConfigurationException(e);
			ex.setDetailedError("The port number provided is incorrect for host: " + m_hostName + ". " + e.getMessage(), new Object[0]);
			ex.setPossibleSuggestion("Provide numeric value for SSH Port.", new Object[0]);
			throw ex;
		}
		m_objSshComm.sshLogin(m_hostName, portNo, userName, userPasswd, true);
		m_objSshComm.sshShellStart();
		m_objSshComm.setShellPrompt();
		m_isLogin = true;
	}
	
	/**
	 * Closes the shell and the session and resets the prompt, after logging the session output at
	 * debug level. If any step throws, the error is only logged and m_isLogin stays true, so a
	 * later unixLogin will not open a new session.
	 */
	protected void unixLogoff() {
		if (Util.isNotNullOrEmpty(m_objSshComm.getSessionOutput())) {
			log.debug(()->{
				return "Session Output dump: " + m_objSshComm.getSessionOutput();
				
			});
		}
		// A failure while closing the connection is only logged
		try {
			m_objSshComm.sshShellStop();
			m_objSshComm.sshLogoff();
			m_objSshComm.resetPrompt();
			m_isLogin = false;
		} catch (ConnectorException e) {
			log.warn(()->{
				return "Failed to close connection to host: " + m_hostName + ". Error: " + e.getMessage();
				
			});
		} catch (Exception e) {
			log.warn(()->{
				return "Failed to close connection to host: " + m_hostName + ". Error: " + e.getMessage();
				
			});
		}
	}
	/**
	 * Runs the test command and returns true when its status is "0". Any other status throws, so
	 * false is never returned.
	 */
	private boolean unixTestSshCommunication() {
		Boolean flag = new Boolean(false);
		CommandBuilder cmdObj = new CommandBuilder("testconnection", config, m_defaultCommandInfo);
		Command cmd = cmdObj.buildCommand();
		m_objSshComm.setCommand(cmd.getCommandString());
		log.debug(()->{
			return "Command - Test Connection: " + cmd.getCommandString();
			
		});
		String strResult = m_objSshComm.sshCommandExecute();
		String strExitStatus = m_objSshComm.getShellExecutionStatus();
		if (strExitStatus.matches("0")) {
			flag = new Boolean(true);
		} else {
			throw new InvalidResponseException("Unexpected output captured. Host: " + m_hostName + ". Output: " + strResult,
				"Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
		return flag.booleanValue();
	}
	
	/**
	 * Opens a session and runs the test command. The session stays open for later operations until
	 * close.
	 */
	public void testConnection() {
		try {
			m_objSshComm.init(config);
			unixLogin();
			unixTestSshCommunication();
		} catch (ConnectorException e) {
			log.error(()->{
				return "TestConnection failed. " + e.getMessage();
			}, e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("TestConnection failed for host: " + m_hostName + ". " + e.getMessage(), null, e);
			log.error(()->{
				return ex.getMessage();
			}, ex);
			throw ex;
		}
	}
	
	/**
	 * Each key of the PasswdBasicErrors map is a piece of output text, and each value is the
	 * message to report. The first key found in the output, in the map's iteration order, throws
	 * with its message. The map must be configured.
	 */
	private void CheckPasswdBasicErrors(final String strResult, final String command) {
		Map mpPasswdBasicErrors = (Map) config.getAttribute("PasswdBasicErrors");
		Iterator iterator = mpPasswdBasicErrors.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry entError = (Map.Entry) iterator.next();
			if (strResult.contains((CharSequence) entError.getKey())) {
				throw new ConnectorException("Command failed. Output: " + (String) entError.getValue(),
					"Make sure standalone command works with the UNIX terminal. " + "The standalone command is - " + command, null);
			}
			
		}
	}
	
	/**
	 * Same check against PasswdErrors. It is used only when a prompt maps to an unknown keyword,
	 * and its exception carries no suggestion.
	 */
	private void CheckPasswdErrors(final String strResult, final String command) {
		Map mpPasswdErrors = (Map) config.getAttribute("PasswdErrors");
		Iterator iterator = mpPasswdErrors.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry entError = (Map.Entry) iterator.next();
			if (strResult.contains((CharSequence) entError.getKey())) {
				throw new ConnectorException("Command failed. Output: " + (String) entError.getValue(), null, null);
			}
			
		}
	}
	
	
	 
	/**
	 * Checks a Unix password operation's output to determine if it was successful
	 * @param strResult	- The entire password operation's output.
	 * @return			- true if operation was successful, false otherwise.
	 */
	private Boolean CheckPasswdSuccess(String strResult)
	{
	
		// The NoOutput value names the success message that stands for empty output.
		String NoOutput = (String)config.getString("NoOutput");

		//Check the configured success messages
		List lstSuccessMsgs = (ArrayList) config.getAttribute("PasswdSuccess");
		// Messages are tried in list order, and the NoOutput entry decides at once. Reaching it
		// returns true for empty output and false otherwise, so messages after it are never tried.
		// Example: with the list [updated, NO_OUT], NoOutput set to NO_OUT and the output
		// "updated", the first entry already returns true.
		for (Iterator iterator = lstSuccessMsgs.iterator();
		iterator.hasNext(); )
		{
			String strSuccessMsg = (String) iterator.next();

			if (strResult.contains(strSuccessMsg)) {
				return true;
			}
			//if NoOutput is specified in the configuration file then treat successful execution
			//if there is no output at all
			else if (strSuccessMsg.equals(NoOutput)) {
				String strtemp = m_objSshComm.removeResultPrompt(strResult).trim();
				if (strtemp.length() == 0)
				return true;
				else
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Hook for putting the account in RESET mode after a pre-expire request, so that
	 * the user is forced to change the password on the next login.
	 */
	protected void setPasswordInResetMode(String nativeIdentifier) {
	    // Do nothing here.
	}

	/**
	 * Sets the password for the given nativeIdentifier over the SSH session, answering
	 * the password prompts configured in 'PasswdPrompts'. For LINUX without
	 * 'interactiveSetPassword' the non-interactive command is used instead.
	 * @param nativeIdentifier
	 * @param newPassword
	 * @param currentPassword
	 * @param resultObj
	 */
	private void setPasswordSsh(String nativeIdentifier, String newPassword,String currentPassword, Result resultObj) {
		
		
		// check if the connector config parameter "interactiveSetPassword" is enabled
		boolean interactiveSetPassword =config
				.getBoolean("interactiveSetPassword");
		
		// check connector code to determine whether to set password interactively or non-interactively
				String connectorCode = config.getString("ConnectorCode");
				// On LINUX the passwords are piped in with one command unless
				// interactiveSetPassword is set. Other platforms always answer the prompts one by
				// one below.
				if ((connectorCode != null) && connectorCode.equalsIgnoreCase("LINUX") && !interactiveSetPassword) {
				    setPasswordNonInteractive(nativeIdentifier, newPassword, currentPassword);
				    return;
				}
		
		int passwdPrompt = 0;
		String strCommand = null;
		
		// Cleared before the dialogue starts. It is set again only when the second new-password
		// answer is sent.
		m_objSshComm.setLastPasswordPrompt(false);
		
			
				// prepare and execute the set password command
			
			CommandBuilder cmdObj = new CommandBuilder("change.password",config,m_defaultCommandInfo);
			Command cmd = null;
			
			// A self change builds the command without the account name, because it runs in the
			// account's own session. An admin reset names the account.
			if(currentPassword !=null){
					cmd = cmdObj.buildCommand();	
				}else{
					cmd = cmdObj.buildCommand(nativeIdentifier);
					}
				
					strCommand = cmd.getCommandString();	
			final String strCmd = strCommand;
			  
			log.debug(() -> "Command- Set Password: "+ strCmd);
			
			// multipart command
			m_objSshComm.setCommandMultiPart(true);
			
			// If the user changes the own password,
			// disable the isSudoUser flag to prevent the communicator from adding
			// the sudo command
			if (currentPassword != null) {
				m_objSshComm.disableIsSudoUserFlag();
			}
			
			m_objSshComm.setCommand(strCommand);
			String strResult = m_objSshComm.sshCommandExecute();
			// The output up to the first prompt is checked for the configured basic errors before
			// any password is sent.
			CheckPasswdBasicErrors(strResult, strCommand);
			Map mpPrompts = null;
			// if "PasswdPrompts" key is not set/invalid then throw exception.
			if (config.getAttribute("PasswdPrompts") == null) {
				throw new InvalidConfigurationException("The attribute 'PasswdPrompts' not found in the application configuration.", null,null);
			}
			else if(!(config.getAttribute("PasswdPrompts") instanceof Map)){
				throw new InvalidConfigurationException("The attribute 'PasswdPrompts' is not in valid format.","Make sure application configuration attribute 'PasswdPrompts' is set correctly.",null);
			}

			//Prepare a list of prompts to check against
			mpPrompts = new TreeMap((Map)config.getAttribute("PasswdPrompts"));
							
			// The TreeMap sorts the prompt groups by key, as text, so "1" comes before "2" but
			// "10" comes before "2". Each group maps prompt text to a keyword. Only the first
			// prompt text found in the latest output is answered, and the next group is then tried
			// against the new output. A group with no matching prompt is skipped.
			for (Iterator iterator = mpPrompts.entrySet().iterator();iterator.hasNext();)
			{
				Map.Entry entPromptMap = (Map.Entry) iterator.next();
				
				// answer the first matching prompt of this group, then go on to the next group
				for (Iterator promptIterator = ((Map)entPromptMap.getValue()).entrySet().iterator();promptIterator.hasNext();)
				{
					Map.Entry entPrompt = (Map.Entry) promptIterator.next();
					if (strResult.trim().indexOf(((String)entPrompt.getKey()).trim()) != -1)
					{
						// Only new-password answers are counted. The usual dialogue asks for the
						// new password twice, and the second answer is the one marked as last.
						if (((String)entPrompt.getValue()).compareTo("NewPassword") == 0)
						{
							strCommand = newPassword;
							passwdPrompt++;
						}
						else if (((String)entPrompt.getValue()).compareTo("CurrentPassword") == 0)
						strCommand = currentPassword;	
						 
						else if (((String)entPrompt.getValue()).compareTo("SshUserPassword") == 0){		
							// get the password for the sshUser and then pass.	
							strCommand = config.getString("SudoUserPassword");
						}
						else {
							CheckPasswdErrors(strResult, strCommand);
							throw new InvalidResponseException("Unexpected input parameter "+ (String)entPrompt.getValue()+ " found on the prompt.","a) Make sure application configuration attribute 'PasswdPrompts' is set correctly. ",null);
							
						}
				
						// Only setLastPasswordPrompt depends on the count; the answer is sent and
						// the output refreshed for every match. Trace with group "1" for New
						// password and group "2" for Retype: the first answer brings the count to
						// 1 and the second to 2, so the mark is set just before the retype answer
						// goes out.
						if (passwdPrompt == MAX_PASSWD_PROMPT)
							m_objSshComm.setLastPasswordPrompt(true);
							// place the command to be executed
							m_objSshComm.setCommandPart(strCommand);
							strResult = m_objSshComm.sshCommandExecute();	
							break;
					
				}
			}
			}
			
			// we need to check if the command prompt has returned, if yes then multipart is
			// over.	
			if (strResult.endsWith(m_objSshComm.getPrompt())) {
						// Output ending in the shell prompt means the password command finished,
						// so the exchange leaves multipart mode and the exit status is fetched.
						// Any other ending means a prompt went unanswered or was not recognised.
						m_objSshComm.setCommandMultiPart(false); 
						// command to get the shell status of the intermediate command executed
						String strStatus = m_objSshComm.getShellExecutionStatus();
						if (!strStatus.matches("0")) {
							throw new InvalidResponseException("Command failed. Status: "
									+ strStatus + " , Output: " + strResult,
									"Make sure standalone command works with the UNIX terminal. The standalone command is - "+ strCmd, null);
						}
			} else {
				throw new InvalidConfigurationException("Password prompt mismatch. Check the shell output for more details. "+ strResult,
						
						"a) Make sure the provided password is correct as per the password policy defined on the UNIX machine. b) Make sure application configuration attribute 'PasswdPrompts' is set correctly. c) Tune the parameter 'sshWaitTime'.",
						null);
			}
		
	}
	
	
	/**
	 * Sets the password with a single command that pipes the passwords into the
	 * change password command.
	 * @param nativeIdentifier
	 * @param newPassword
	 * @param currentPassword
	 */
	private void setPasswordNonInteractive(String nativeIdentifier, String newPassword, String currentPassword){
		
		// The piping prefix comes from configuration or from the default command names. Only LINUX
		// reaches this method, and its defaults define the prefix as printf with one line per
		// argument.
		String chgPwdPrefix=config.getString("change.password.noninteractive");
		if(chgPwdPrefix == null)
			chgPwdPrefix = (String)((Map)m_defaultCommandInfo.get("commandNames")).get("change.password.noninteractive");
		CommandBuilder cmdObj = new CommandBuilder("change.password",config,m_defaultCommandInfo);
		Command cmd = null;
		if(currentPassword !=null){
			cmd = cmdObj.buildCommand();
			}else{
				cmd = cmdObj.buildCommand(nativeIdentifier);
			}
			
		
		CommandBuilder cmdObjNonInteractive = new CommandBuilder("change.password.noninteractive",config,m_defaultCommandInfo);
		cmdObjNonInteractive.validateCommand(chgPwdPrefix,chgPwdPrefix,"printf \"%s\\n\"",null);
		String passwdCommand = cmd.getCommandString();
		String sudoCmdPrefix=null;

		//In case of an admin reset by a sudo user, prefix the sudo command
		if (m_isSudoUser && (currentPassword == null)) {
			// For an admin reset by a sudo user, the sudo prefix is written in front of the passwd
			// part only, not in front of the printf part.
			sudoCmdPrefix=m_objSshComm.getSudoCommand();
			//append sudocommand to the original command.
			passwdCommand = sudoCmdPrefix.concat(" ").concat(passwdCommand);
		}

		// In case new password includes Special characters , escape it with character escape string
		// If REGEX is provided in application configuration use it else use the default string
		newPassword = addEscapeChars(newPassword);
		// Each password is escaped once. A null current password stays null and selects the reset
		// form below.
		currentPassword = addEscapeChars(currentPassword);

		// The passwords are piped into the change password command; the new
		// password is entered twice.
		StringBuilder command = new StringBuilder();
		StringBuilder dummyCommand = new StringBuilder();
		List passwords = new ArrayList();
		passwords.add(newPassword);
		if(currentPassword == null){
			// Reset form: the prefix, the new password twice, a pipe, then the passwd command. The
			// self form puts the current password first and the new one twice, which matches the
			// order passwd asks in.
			command.append(chgPwdPrefix).append(" ").append(newPassword).append(" ").append(newPassword).append(" | ");
			// dummyCommand mirrors the real command with **** in place of every password. It is
			// the only form that reaches the log and the error suggestion.
			dummyCommand.append(chgPwdPrefix).append(" ").append("****").append(" ").append("****").append(" | ");
		}else{
			command.append(chgPwdPrefix).append(" ").append(currentPassword).append(" ").append(newPassword).append(" ").append(newPassword).append(" | ");
			passwords.add(currentPassword);
			dummyCommand.append(chgPwdPrefix).append(" ").append("****").append(" ").append("****").append(" ").append("****").append(" | ");
		}
		String finalCommand =command.toString() + passwdCommand;
		
		// The communicator must not add sudo again: for an admin reset the prefix is already in
		// the text, and for a self change none is used.
		if(m_isSudoUser){
			m_objSshComm.disableIsSudoUserFlag();
		}
		
		m_objSshComm.setCommand(finalCommand);
		m_objSshComm.setPasswordList(passwords);
		
		
		// Show the dummy command in the debug message
		log.debug(() -> "Command being executed: " + dummyCommand);

		String strResult = m_objSshComm.sshCommandExecute();

		//After running sudo command, enable isSudoUser back to true
		if (m_isSudoUser && (currentPassword == null)) {
			// Only the reset case turns the flag back on. After a self change it stays off for the
			// rest of this session.
			m_objSshComm.enableIsSudoUserFlag();
		}

		// we need to check if the command executed was successful.
		String strStatus = m_objSshComm.getShellExecutionStatus();
		if (!strStatus.matches("0")) {
			throw new InvalidResponseException("Command failed. Status: "+ strStatus + " , Output: " + strResult,"Make sure standalone command works with the UNIX terminal. The standalone command is - "+ dummyCommand, null);
		}
	}

	/**
	 * Add ESCAPE character string for each password special character so that special characters can be used in password.
	 *
	 * @param password
	 * @return escapePassword
	 */
	@SensitiveTraceReturn
	protected String addEscapeChars(String password){
		// A custom change.password.regex has to capture the character in group 1, because the
		// replacement writes a backslash followed by $1. Example with the default pattern: "p@ss
		// 1" becomes "p\@ss\ 1". A null password is returned unchanged.
		if(password != null) {
			String chgPwdRegex=config.getString("change.password.regex");
			try {
				if (chgPwdRegex != null) {
					password = password.replaceAll(chgPwdRegex, "\\\\$1");
				} else {
					password = password.replaceAll("([^a-zA-Z0-9])", "\\\\$1");
				}
			}catch (PatternSyntaxException e){
				throw new InvalidRequestException("Adding escape characters to password string is failed."+"Invalid regular expression syntax. "+e.getMessage(),null,e);
			}
		}
		return password;
	}

	/**
	 * Hook for putting the account in PERMANENT mode after an admin password reset,
	 * so that the user can keep the same password.
	 */
	public void setPasswordPermanentMode(String nativeIdentifier) {
        // Do nothing here.
	}
	
	/**
	 * @Description  Sets the password for the given nativeIdentifier in the Unix system and, if requested, 
	 * 				 preexpires the password. <p/>     
	 * @param nativeIdentifier
	 *            Unique Identifier of the account to operate on
	 * @param newPassword
	 *            Set the password to this password value
	 * @param currentPassword
	 *            If specified, the account logs in with it and changes its own password
	 * @param options
	 *            please refer to eldevan.AbstractConnector for all available options
	 * @return connector operation result
	 * @see eldevan.AbstractConnector
	 */

	@Override
	public Result setPassword(String nativeIdentifier, String newPassword,
			String currentPassword, Date expiration, Map<String, Object> options){
		
		// The steps run in a fixed order. The disabled-account check runs before any session
		// opens. Then the right session opens: admin for a reset, the account itself when a
		// current password is given. The password is set, and only after that is reset or
		// permanent mode applied.
		long startTime = System.currentTimeMillis();
		Result result = null;
		try {
			result = new Result(Result.Status.Committed);
			
			//Prevent operation if Change Password on disabled accounts and flag is set as true
			denyChangePasswordForDisabledAccount(nativeIdentifier);			
			
				
				// set ssh communicator parameters 
				m_objSshComm.init(config);
				
				
				//log in as the admin user for a reset, or as the account itself for a self change
				if(currentPassword == null) {
					// Without a current password this is an admin reset over the SudoUser session,
					// which is reused if it is already open.
					unixLogin();
				}
				
				else {
				 selfUnixLogin(nativeIdentifier, currentPassword);
				}
			
				//Execute Set Password command
				setPasswordSsh(nativeIdentifier,newPassword,currentPassword, result);
			

			// preexpire after setting the password if requested.
			
			if ((options != null) && (options.get("preExpire") != null) && (Boolean) options.get("preExpire")) {
				// preExpire must hold a Boolean. When it is true, reset mode is applied for both
				// kinds of change; permanent mode follows only an admin reset without preExpire.
				setPasswordInResetMode(nativeIdentifier);
			} else {
				// admin reset: make the password permanent
				if (currentPassword == null) {
					setPasswordPermanentMode(nativeIdentifier);
				}
			}
			
		} catch (ConnectorException e) {
			log.error(() -> "Failed to set the password for the account: "+ nativeIdentifier + " , on the host: "+ m_hostName + " . " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to set the password for the account: "+ nativeIdentifier + " , on the host: "+ m_hostName + " . " + e.getMessage(), null, e);
			log.error(() -> ex.getMessage(), ex);
			throw ex;
		}
		
		// Timing is logged only when the change succeeds; failures leave through the catch blocks
		// above.
		log.debug(() -> "Set password execution took: "+ (System.currentTimeMillis() - startTime) + " milliseconds");
		return result;
	}
	
	/**
	 * Deny Change Password operation for Disabled Accounts if the connector config parameter 'denyChangePasswordForDisabledAccount' is true
	 * @param nativeIdentifier
	 * @throws ConnectorException
	 */
	protected void denyChangePasswordForDisabledAccount(String nativeIdentifier) {
		// We are denying for disabled accounts only if 'denyChangePasswordForDisabledAccount' is true
		boolean skipChangePasswordForDisabledAccount = config.getBoolean("denyChangePasswordForDisabledAccount");
		
		// Reads the account only when the flag is set. A null read, or a *disabled* value that is
		// absent or false, lets the change go ahead.
		if(skipChangePasswordForDisabledAccount){
			// Get all user attributes for the given account
			Map attMap = read(nativeIdentifier);
			
			if(attMap != null && attMap.get("*disabled*")!=null &&(Boolean)attMap.get("*disabled*")){
				throw new InvalidRequestException("Failed to set the password for the account: '"+nativeIdentifier+ "', on the host: '"+config.getString("host")+"'. Change password operation is not allowed for the disabled account.", null, null);
			} 
		}
		
	}

    /**
     * Set the password for a new account over an SSH connection.
     *
     * Only the first *password* item is used.
     *
     * @param user
     *            The account name
     * @param newAttributes
     *            The items of the create account request.
     * @return the result of setting the password
     */
    protected Result setInitialPassword(String user, List<Item> newAttributes) {

      // Only the first *password* item is used. With none, the committed result comes back without
      // messages.
      Result connResult = new Result(Result.Status.Committed);

      /* Since the account was already created successfully we shouldn't fail the whole
       * request if the password set fails.  However, we need to make sure that is clear
       * to the user. */
      final String errorMsg = "Create account completed successfully for the user " + user
        + " , " + "but failed to set the password.";

      /* Get the password item. Note: there should be only one. We will just deal with the first
       * one found. */
      for(Item item : newAttributes) {
        if( item.getName().equals("*password*") ) {
          try {
            // Called without a current password, so this is an admin reset of the new account.
            setPasswordSsh(user, item.getValue().toString(), null, connResult);
          } catch (ConnectorException e) {
            /* Close the SSH connection; the next session starts outside the passwd dialogue. */
            unixLogoff();
            m_objSshComm.setCommandMultiPart(false);

            log.warn(() -> errorMsg + " " + e.getMessage());
            // The failure becomes a message in the result instead of an exception, so
            // createAccount goes on to the aging attributes.
            connResult.add(errorMsg + " " + e.getMessage());
          } catch (Exception e) {
            /* Close the SSH connection; the next session starts outside the passwd dialogue. */
            unixLogoff();
            m_objSshComm.setCommandMultiPart(false);

            log.warn(() -> errorMsg + " " + e.getMessage());
            connResult.add(errorMsg + " " + e.getMessage());
          }

          if (connResult.isFailed()) {
            log.warn(() -> errorMsg);
            connResult.add(errorMsg);
          }
          // Stops after the first password item, even if it failed.
          break;
        }
      }

      return connResult;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Load Default Command Info from Memory
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * This method loads the default command names and command info from memory.
     *
     * @param className
     *            holds the className.
     *
     */
    protected void loadDefaultInfo(final String className) {
        // Both maps are built from the connector class name; for any other name they come back
        // empty.
        m_defaultCommandInfo.put("commandNames", loadDefaultCommandName(className));
        m_defaultCommandInfo.put("commandInfo", loadDefaultCommandInfo(className));

        return;

    }

    /**
     * Returns the default command for each operation key, for the Solaris or Linux connector class
     * matched by full name, ignoring case. Any other class gets an empty map.
     * setPasswordNonInteractive looks in configuration first and falls back to this table only
     * when configuration has nothing.
     */
    private Map<String, String> loadDefaultCommandName(final String className) {
        Map<String, String> commandNameMap = new HashMap<String, String>();
        if (className.equalsIgnoreCase("eldevan.connector.unix.SolarisConnector")) {
            commandNameMap.put("testconnection", "echo TestConnection");
            // The two grep -v filters drop lines that begin with + or -.
            commandNameMap.put("aggregation.account",
                    "cat /etc/passwd | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.group",
                    "cat /etc/group | grep -v '^+' | grep -v '^-'");
            // aggregation.passwd dumps the shadow file; dumpDBFile uses this key for the shadow
            // entity.
            commandNameMap.put("aggregation.passwd",
                    "cat /etc/shadow | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.userattr",
                    "cat /etc/user_attr | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("change.password", "passwd");
            commandNameMap.put("create.account", "useradd");
            commandNameMap.put("create.group", "groupadd");
            commandNameMap.put("modify.account", "usermod");
            commandNameMap.put("modify.group", "groupmod");
            commandNameMap.put("delete.account", "userdel");
            commandNameMap.put("delete.group", "groupdel");
            // Solaris uses passwd -u for both enable and unlock. Linux unlocks with pam_tally2, to
            // which unlock adds --reset.
            commandNameMap.put("enable.account", "passwd -u");
            commandNameMap.put("disable.account", "passwd -l");
            commandNameMap.put("unlock.account", "passwd -u");
            commandNameMap.put("get.oldaccountval",
                    "cat /etc/user_attr | grep -v 'type=role' | grep");
            commandNameMap.put("get.oldaccountgroups", "groups");
            commandNameMap.put("get.RemoteDate",
                    "date '+%m/%d/%Y %H:%M:%S'");
            commandNameMap.put("get.AllowedLoginRetries",
                    "grep -i 'RETRIES=' /etc/default/login | grep -v '#'");
            commandNameMap.put("get.loginRetrySetting",
                    "grep -i 'Lock_After_Retries=' /etc/security/policy.conf | grep -v '#'");
            commandNameMap.put("get.userpwdrow", "cat /etc/passwd | grep");
            commandNameMap.put("get.usershadowrow", "cat /etc/shadow | grep");
            // The leading backslash makes the shell skip any alias named rm, so an interactive
            // alias cannot override -f.
            commandNameMap.put("remove.remotefile", "\\rm -f");
            commandNameMap.put("remove.account.permission", "chmod u-");
            commandNameMap.put("remove.group.permission", "chmod g-");
            commandNameMap.put("changepassword.resetmode", "passwd -f");
            commandNameMap.put("get.lastLoginTime", "finger -bfhp `dispuid`");
            commandNameMap.put(UNIX_GET_GROUP, "getent group");
            // The awk program prints only lines whose first character is not #, so comments and
            // empty lines are dropped. dumpDBFile puts sudoFileToScan in place of /etc/sudoers
            // when one is set.
            commandNameMap.put("sudoUserCommand", "awk '/^[^#]/' /etc/sudoers");
        }
        if (className.equalsIgnoreCase("eldevan.connector.unix.LinuxConnector")) {
            // Differs from the Solaris test command only by its quotes. loadDefaultCommandInfo
            // keys its test info by this exact text.
            commandNameMap.put("testconnection", "echo 'TestConnection'");
            commandNameMap.put("aggregation.account",
                    "cat /etc/passwd | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.group",
                    "cat /etc/group | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.passwd",
                    "cat /etc/shadow | grep -v '^+' | grep -v '^-'");
            // awk prints the first and second field of each line on separate lines. This is the
            // two-lines-per-user layout that buildActStatusLookup reads.
            commandNameMap
                    .put("aggregation.lockstatus", "pam_tally2 | awk '{print $1} {print $2}'");
            commandNameMap.put("create.account", "useradd");
            commandNameMap.put("create.group", "groupadd");
            commandNameMap.put("modify.account", "usermod");
            commandNameMap.put("modify.group", "groupmod");
            commandNameMap.put("delete.account", "userdel");
            commandNameMap.put("delete.group", "groupdel");
            commandNameMap.put("change.password", "passwd");
            // Linux resets the password age with chage -d 0, while Solaris forces a change with
            // passwd -f. The empty reset hook in this class runs neither.
            commandNameMap.put("changepassword.resetmode", "chage -d 0");
            // Used by setPasswordNonInteractive as the prefix whose output is piped into passwd.
            commandNameMap.put("change.password.noninteractive", "printf \"%s\\n\"");
            commandNameMap.put("enable.account", "passwd -u");
            commandNameMap.put("disable.account", "passwd -l");
            commandNameMap.put("unlock.account", "pam_tally2 -u");
            commandNameMap.put("remove.account.permission", "chmod u-");
            commandNameMap.put("remove.group.permission", "chmod g-");
            commandNameMap.put("remove.remotefile", "\\rm -f");
            commandNameMap.put(UNIX_GET_GROUP, "getent group");
            commandNameMap.put("get.loginsyslimit",
                    "cat /etc/pam.d/system-auth");
            commandNameMap.put("get.oldaccountval", "groups");
            commandNameMap.put("get.userfailedlogin", "pam_tally2");
            commandNameMap.put("get.userpwdrow", "cat /etc/passwd | grep");
            commandNameMap.put("get.usershadowrow", "cat /etc/shadow | grep");
            commandNameMap.put("sudoUserCommand", "awk '/^[^#]/' /etc/sudoers");
        }
        return commandNameMap;
    }

    /**
     * Join point descriptor for loadDefaultCommandInfo, assigned in ajc$preClinit before any
     * instance exists.
     */
    private static JoinPoint.StaticPart ajc$tjp_48;
	
	/**
	 * This method loads the commandInfo with all the default attributes and
	 * values. Command info is used to support standard attributes across all
	 * Unix systems.
	 * 
	 * @param className
	 *            the connector class name that selects the platform defaults.
	 * @return the default commandInfo, keyed by command.
	 */
    private Map<String, Object> loadDefaultCommandInfo(String className)
    {
    	// Keys the result by the command text from loadDefaultCommandName, such as useradd. Each
    	// entry holds a flags map (attribute name to command option) and an exitsts map (status
    	// code to message). Entry, exit with the result, and any throw are reported to the tracing
    	// aspect, and a throw is rethrown unchanged.
    	JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, className);
    	try {
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	Map defaultcommandInfo = new HashMap();
    	// The Solaris table also has getent and passwd exit-code messages, and its keys use
    	// Solaris attribute names such as create_home_dir and expire.
    	if(className.equalsIgnoreCase("eldevan.connector.unix.SolarisConnector")){
	        // commandInfo for user getAttributes command
	        // flags for user attributes, if available
	        Map flagsMap = new HashMap();
	        // exit status code commands, if available
	        Map exitStsMap = new HashMap();
	        // All commandInfo info types for user getAttributes
	        Map commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("1",
	                       "Command syntax was incorrect,  an  invalid  option  was used, or an internal error occurred.");
	        exitStsMap.put("2",
	                       "At least one of the specified entry names was not found in the database.");
	        exitStsMap.put("3",
	                       "There is no support for enumeration on this database.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("getent passwd", commandInfoTypes);
	        
	        
	        // commandInfo for group getAttributes command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for group getAttributes
	        commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("1",
	                       "Command syntax was incorrect,  an  invalid  option  was used, or an internal error occurred.");
	        exitStsMap.put("2",
	                       "At least one of the specified entry names was not found in the database.");
	        exitStsMap.put("3",
	                       "There is no support for enumeration on this database.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("getent group", commandInfoTypes);
	        
	        // commandInfo for user add command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for useradd
	        commandInfoTypes = new HashMap();
	        
	        // Maps schema attribute names to useradd options. Linux uses different names for some
	        // of them, for example crthomedir instead of create_home_dir and expiration instead of
	        // expire.
	        flagsMap.put("uid", "-u");
	        flagsMap.put("home", "-d");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("comment", "-c");
	        flagsMap.put("auths", "-A");
	        flagsMap.put("create_home_dir", "-m");
	        flagsMap.put("profiles", "-P");
	        flagsMap.put("project", "-p");
	        flagsMap.put("expire", "-e");
	        flagsMap.put("inactive", "-f");
	        flagsMap.put("roles", "-R");
	        flagsMap.put("lock_after_retries", "-K");
	        flagsMap.put("dupuid", "-o");
	        
	        
	        exitStsMap.put("1", "No permission for attempted operation");
	        exitStsMap.put("2",
	                       "The command syntax was invalid. A usage message for the usermod command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The gid or uid given with the -u option is already in use.");
	        exitStsMap.put("5",
	                       "The password and shadow files are not consistent with each other. pwconv(1M) might be of use to correct possible errors. See passwd(4) and shadow(4).");
	        exitStsMap.put("6",
	                       "The login to be modified does not exist, the gid or the uid does not exist.");
	        exitStsMap.put("7", "The group, passwd, or shadow file is missing.");
	        exitStsMap.put("9", "A group or user name is already in use");
	        exitStsMap.put("10", "Cannot update the passwd, shadow, or user_attr file.");
	        exitStsMap.put("11",
	                       "Insufficient space to move the home directory (-m option).");
	        exitStsMap.put("12", "Unable to create, remove, or move the new home directory.");
	        exitStsMap.put("13", "Requested login is already in use.");
	        exitStsMap.put("14", "Unexpected failure.");
	        exitStsMap.put("16", "Unable to update the group database.");
	        exitStsMap.put("17", "Unable to update the project database.");
	        exitStsMap.put("18", "Insufficient authorization.");
	        exitStsMap.put("19", "Does not have role.");
	        exitStsMap.put("20", "Does not have profile.");
	        exitStsMap.put("21", "Does not have privilege.");
	        exitStsMap.put("22", "Does not have label.");
	        exitStsMap.put("23", "Does not have group.");
	        exitStsMap.put("24", "System not running Trusted Extensions.");
	        exitStsMap.put("25", "Does not have project.");
	        exitStsMap.put("26", "Unable to update auto_home.");
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("useradd", commandInfoTypes);
	        
	        // commandInfo for user modify command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for usermod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("uid", "-u");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("home", "-d");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("comment", "-c");
	        flagsMap.put("inactive", "-f");
	        flagsMap.put("expire", "-e");
	        flagsMap.put("auths", "-A");
	        flagsMap.put("profiles", "-P");
	        flagsMap.put("roles", "-R");
	        flagsMap.put("lock_after_retries", "-K");
	        flagsMap.put("create_home_dir", "-m");
	        
	        flagsMap.put("dupuid", "-o");
	        
	        // The Solaris usermod exit codes start at 2.
	        exitStsMap.put("2",
	                       "The command syntax was invalid. A usage message for the usermod command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The uid given with the -u option is already in use.");
	        exitStsMap.put("5",
	                       "The password files contain an error. pwconv(1M) can be used to correct possible errors. See passwd(4)");
	        exitStsMap.put("6",
	                       "The login to be modified does not exist, the group does not exist, or the login shell does not exist.");
	        exitStsMap.put("8", "The login to be modified is in use.");
	        exitStsMap.put("9", "The new_logname is already in use.");
	        exitStsMap.put("10",
	                       "Cannot update the /etc/group or /etc/user_attr file. Other update requests will be implemented.");
	        exitStsMap.put("11",
	                       "Insufficient space to move the home directory (-m option). Other update requests will be implemented.");
	        exitStsMap.put("12",
	                       "Unable to complete the move of the home directory to the new home directory.");
	        
	        // TODO 13 Not Handling It
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("usermod", commandInfoTypes);
	        
	        // commandInfo for user delete command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for userdel
	        commandInfoTypes = new HashMap();
	        // userdel has a single option here, removeHome as -r.
	        flagsMap.put("removeHome", "-r");
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the userdel command is displayed.");
	        exitStsMap.put("6", "The account to be removed does not exist.");
	        exitStsMap.put("8", "The account to be removed is in use.");
	        exitStsMap.put("10",
	                       "Cannot update the /etc/group or /etc/user_attr file but the login is removed from the /etc/passwd file.");
	        exitStsMap.put("12", "Cannot remove or otherwise modify the home directory.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("userdel", commandInfoTypes);
	        
	        // commandInfo for group add command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupadd
	        commandInfoTypes = new HashMap();
	        // groupid and dupgid map to -g and -o, the pair that updateGroup always sends
	        // together.
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the groupadd command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The gid is not unique (when -o option is not used).");
	        exitStsMap.put("9", "The group is not unique.");
	        exitStsMap.put("10", "The /etc/group file cannot be updated.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupadd", commandInfoTypes);
	        
	        // commandInfo for group modify command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupmod
	        commandInfoTypes = new HashMap();
	        flagsMap.put("newgroupname", "-n");
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the groupmod command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The gid is not unique (when -o option is not used).");
	        exitStsMap.put("6", "group does not exist.");
	        exitStsMap.put("9", "name already exists as a group name.");
	        exitStsMap.put("10", "Cannot update the /etc/group file.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupmod", commandInfoTypes);
	        
	        // commandInfo for group delete command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupdel
	        commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the groupdel command is displayed.");
	        exitStsMap.put("6", "group does not exist.");
	        exitStsMap.put("10", "Cannot update the /etc/group file.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupdel", commandInfoTypes);
	        
	        // commandInfo for user password change command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for passwd
	        commandInfoTypes = new HashMap();
	        // Password aging options for passwd, which setAddnlAttr reaches through the
	        // change.password command.
	        flagsMap.put("forcepwdchange", "-f");
	        flagsMap.put("pwdminage", "-n");
	        flagsMap.put("pwdmaxage", "-x");
	        flagsMap.put("pwdwarn", "-w");
	        
	        // Solaris passwd exit codes. setPasswordSsh reports a non-zero status together with
	        // the output rather than with these messages.
	        exitStsMap.put("1", "Permission denied.");
	        exitStsMap.put("2", "Invalid combination of options.");
	        exitStsMap.put("3", "Unexpected failure. Password file unchanged.");
	        exitStsMap.put("4", "Unexpected failure. Password file(s) missing.");
	        exitStsMap.put("5", "Password file(s) busy. Try again later.");
	        exitStsMap.put("6", "Invalid argument to option.");
	        exitStsMap.put("7", "Aging option is disabled.");
	        exitStsMap.put("8", "No memory.");
	        exitStsMap.put("9", "System error.");
	        exitStsMap.put("10", "Account expired.");
	        exitStsMap.put("11", "Password information unchanged.");
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("passwd", commandInfoTypes);
	        
	        
	        // commandInfo for the test connection command
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for the test connection command
	        commandInfoTypes = new HashMap();
	        
	        // The test command has no numeric status entry; its only entry maps Success to the
	        // text the command echoes.
	        exitStsMap.put("Success", "TestConnection");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("echo TestConnection", commandInfoTypes);
	        
	        // commandInfo for user chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        // Permission flags for chmod u-: read, write and execute become r, w and x.
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod u-", commandInfoTypes);
	        
	        // commandInfo for group chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod g-", commandInfoTypes);
    	}
    	
        
    	// Every exitsts map in the Linux table is left empty.
    	if(className.equalsIgnoreCase("eldevan.connector.unix.LinuxConnector")){
    		// commandInfo for user add command
	        // flags for user attributes, if available
	        Map flagsMap = new HashMap();
	        // exit status code commands, if available
	        Map exitStsMap = new HashMap();
	        // All commandInfo info types for useradd
	        Map commandInfoTypes = new HashMap();
	        
	        // Linux attribute names for useradd. usermod below adds unlock as -U.
	        flagsMap.put("comment", "-c");
	        flagsMap.put("crthomedir", "-m");
	        flagsMap.put("dupuid", "-o");
	        flagsMap.put("expiration", "-e");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("home", "-d");
	        flagsMap.put("lastlog", "-l");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("uid", "-u");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("useradd", commandInfoTypes);
	        
	        // commandInfo for user modify command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for usermod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("comment", "-c");
	        flagsMap.put("crthomedir", "-m");
	        flagsMap.put("dupuid", "-o");
	        flagsMap.put("expiration", "-e");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("home", "-d");
	        flagsMap.put("lastlog", "-l");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("uid", "-u");
	        flagsMap.put("unlock", "-U");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("usermod", commandInfoTypes);
	        
	        // commandInfo for user delete command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for userdel
	        commandInfoTypes = new HashMap();
	        // Linux userdel also knows only removeHome.
	        flagsMap.put("removeHome", "-r");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("userdel", commandInfoTypes);
	        
	        // commandInfo for group add command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupadd
	        commandInfoTypes = new HashMap();
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupadd", commandInfoTypes);
	        
	        // commandInfo for group modify command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupmod
	        commandInfoTypes = new HashMap();
	        flagsMap.put("newgroupname", "-n");
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupmod", commandInfoTypes);
	        
	        // commandInfo for group delete command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupdel
	        commandInfoTypes = new HashMap();
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupdel", commandInfoTypes);
	        
	        // commandInfo for user password change command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for passwd
	        commandInfoTypes = new HashMap();
	        
	        // Linux passwd options used for aging through setAddnlAttr. forcepwdchg maps to -e,
	        // which expires the password.
	        flagsMap.put("forcepwdchg", "-e");
	        flagsMap.put("inactive", "-i");
	        flagsMap.put("pwdmax", "-x");
	        flagsMap.put("pwdmin", "-n");
	        flagsMap.put("pwdwarn", "-w");
	        flagsMap.put("unlock", "-u");
	
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("passwd", commandInfoTypes);
	        
	        
	        // commandInfo for user chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod u-", commandInfoTypes);
	        
	        // commandInfo for group chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod g-", commandInfoTypes);

	        
	        // commandInfo for the test connection command
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for the test connection command
	        commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("Success", "TestConnection");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        // Keyed with the quotes, matching the Linux test command text exactly.
	        defaultcommandInfo.put("echo 'TestConnection'", commandInfoTypes);
    	}
    	
        // The exit trace receives the built map before it is returned.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                .traceMethodExit(point, defaultcommandInfo);
        return defaultcommandInfo;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }


    /**
     * Lock and disable flags for one account, both false until set. getAccount copies them into
     * *locked* and *disabled*.
     */
    class AccountStatus {

        AccountStatus()
        {
            this.lockStatus = false;
            this.disableStatus = false;
        }

        boolean getLockStatus() {
            return lockStatus;
        }

        boolean getDisableStatus() { return disableStatus; }

        void setLockStatus(boolean status)
        { lockStatus = status; }

        void setDisableStatus(boolean status) {
            disableStatus = status;
        }
        boolean lockStatus = false;
        boolean disableStatus = false;


    }



    /**
     * Parses one user_attr line of five colon-separated fields into a map from user name to
     * attributes. The fifth field holds key=value pairs separated by ;, with values separated by
     * commas. Example: "u1::::roles=r1,r2;type=normal" gives u1 with roles [r1, r2] and type
     * [normal]. Any other field count gives an empty map, and "u1::::" splits to one field. Each
     * ;-separated part must contain =.
     */
    HashMap<String, Map<String, Object>>getExtendedAttributeList(String data){

        final String userName;
        final String attrSet;
        final String attrSetSeparator = ";";
        final String eachAttrSeparator = "=";
        final String multiStrSeparator = ",";

        String [] tokens = null;

        HashMap<String, Map<String, Object>> attrMap = new HashMap<String, Map<String, Object>>();

        tokens = data.split(":");
        if (tokens.length == 5) {
            Map<String,Object> attrList = new HashMap<String,Object>();
            userName = tokens[0];
            attrSet = tokens[4];

            log.debug(() -> "All Attributes information in ';' separated form - " + attrSet);
            String[] attrTokens = attrSet.split(attrSetSeparator);

            for(int i=0; i < attrTokens.length; i++) {
                String buffer = attrTokens[i];
                log.debug(() -> "Attribute information - " + buffer);

                int t = buffer.indexOf(eachAttrSeparator);
                // The name is the text before the first =; the text after it is split on every
                // comma.
                String attrName = buffer.substring(0, t);
                log.debug(() -> "Attribute name extracted -  " + attrName);

                String tm = buffer.substring(t + 1);
                String [] tmpTokens = tm.split(multiStrSeparator);
                ArrayList<String> attrValues = new ArrayList<String>();

                for(int j=0; j < tmpTokens.length; j++) {
                    attrValues.add(tmpTokens[j]);
                }

                log.debug(() -> "Attribute name extracted -  " + attrValues.toString());

                attrList.put(attrName, attrValues);
            }

            attrMap.put(userName, attrList);
        }

        return attrMap;
    }

    /**
     * Empty hook, called once at the end of account aggregation setup.
     */
    public void getSystemInformation(){
    }

    /**
     * Adds lastLogin only for users present in acctLastLoginMap. Nothing is added when that map
     * was not built.
     */
    public void getLastLoginTimeInformation(Map<String,Object> attMap, String userName){

        String lastLogin = null;

        if(acctLastLoginMap != null) {
            lastLogin = acctLastLoginMap.get(userName);
            if(lastLogin != null) {
                String finalLastLogin = lastLogin;
                log.debug(() -> "Username: " + userName + "Last Login :" + finalLastLogin);

                attMap.put("lastLogin", lastLogin);
            }
        }

    }

    /**
     * Empty here. init calls it only when the account schema lists lastLogin.
     */
    protected void buildLastLoginLookup() {
    }


    /**
     * Returns both flags false for every account.
     */
    public AccountStatus getAccountStatus(Map<String, String> shadowAttributes, Map<String, Object> userAttributes, String userName) {
        AccountStatus status = new AccountStatus();
        return status;
    }

    /**
     * Deletes a dump file on the host with the remove.remotefile command. A failure is only
     * logged, so aggregation goes on with the local copy it already downloaded.
     */
    public void removeFile(String targetFile){

        CommandBuilder cmdObj = new CommandBuilder("remove.remotefile", config, m_defaultCommandInfo);
        Command cmd  = cmdObj.buildCommand(targetFile);

        m_objSshComm.setCommand(cmd.getCommandString());

        String output = m_objSshComm.sshCommandExecute();

        String strStatus = m_objSshComm.getShellExecutionStatus();

        if(strStatus.equals("0") && output!=null) {
            log.debug(() -> "Removing file. " + targetFile + " complete.");
        } else {
            log.warn(() -> "Failed to remove the file " + targetFile + " with the status " + strStatus + "." +
                    "The output of the command " + cmd.getCommandString()  + " is " + output);
        }
    }


    /**
     * Logs off first, then closes the aggregation readers and deletes the local copies.
     */
    @Override
    public void close() {
        //run logout process
        unixLogoff();

        deleteTempFiles();
    }

	/**
	 * Each reader and each local file is handled separately, so one failure is logged and the rest
	 * are still deleted. Fields are set back to null so a second call finds nothing left to do.
	 */
	public void deleteTempFiles() {
		if (aggregation != null && aggregation.brPwdFile != null) {
			try {
				aggregation.brPwdFile.close();
				aggregation.brPwdFile = null;
			} catch (IOException e) {
				log.warn(() -> "Failed to close the file " + usrFileLocalPath.getAbsolutePath() + " , " + e.getMessage(), e);
			}
		}
		
		if (aggregation != null && aggregation.brGrpFile != null) {
			try {
				aggregation.brGrpFile.close();
				aggregation.brGrpFile = null;
			} catch (IOException e) {
				log.warn(() -> "Failed to close the file " + grpFileLocalPath.getAbsolutePath() + " , " + e.getMessage(), e);
			}
		}
		
		if (usrFileLocalPath != null && usrFileLocalPath.exists()) {
			if (usrFileLocalPath.delete()) {
				log.debug(() -> "The temporary file " + usrFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file " + usrFileLocalPath.getAbsolutePath());
			}
			usrFileLocalPath = null;
		}

		if (grpFileLocalPath != null && grpFileLocalPath.exists()) {
			if (grpFileLocalPath.delete()) {
				log.debug(() -> "The temporary file  " + grpFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file " + grpFileLocalPath.getAbsolutePath());
			}
			grpFileLocalPath = null;
		}
		
		// buildShadowLookup and buildUserAttrLookup close their own readers, so these two copies
		// only need deleting.
		if (shadowFileLocalPath != null && shadowFileLocalPath.exists()) {
			if (shadowFileLocalPath.delete()) {
				log.debug(() -> "The temporary file " + shadowFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file " + shadowFileLocalPath.getAbsolutePath());
			}
			shadowFileLocalPath = null;
		}
		
		if (user_attrFileLocalPath != null && user_attrFileLocalPath.exists()) {
			if (user_attrFileLocalPath.delete()) {
				log.debug(() -> "The temporary file: " + user_attrFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file: " + user_attrFileLocalPath.getAbsolutePath());
			}
			user_attrFileLocalPath = null;
		}		
	}

	
	/**
	 * The suffix is a random UUID with its dashes removed, 32 hex characters, appended to each
	 * base name including the sudoers one.
	 */
	private void appendTimeToFileName() {
		String timeStamp  = UUID.randomUUID().toString();

		timeStamp = timeStamp.replaceAll("-", "");
		UNIX_ACCOUNT_DUMP_FILE = UNIX_ACCOUNT_DUMP_FILE + timeStamp;
		UNIX_GROUP_DUMP_FILE = UNIX_GROUP_DUMP_FILE + timeStamp;
		UNIX_SHADOW_DUMP_FILE = UNIX_SHADOW_DUMP_FILE + timeStamp;
		UNIX_USERATTR_DUMP_FILE = UNIX_USERATTR_DUMP_FILE + timeStamp;
		UNIX_LOCKSTATUS_DUMP_FILE = UNIX_LOCKSTATUS_DUMP_FILE + timeStamp;
		UNIX_LASTLOGIN_DUMP_FILE = UNIX_LASTLOGIN_DUMP_FILE + timeStamp;
		UNIX_LASTUPDATE_DUMP_FILE = UNIX_LASTUPDATE_DUMP_FILE + timeStamp;
		unixSudoersDumpFile = unixSudoersDumpFile + timeStamp;
	}

	
	/**
	 * Fills sudoCommands for a user name or a "%" group name from the cache. Each stored entry's
	 * command list is parsed, command aliases are expanded unless skipCommandAlias is set, and the
	 * set becomes a list. With no entries, the attribute is not added. If the cache was never
	 * built, or an entry has no =, the resulting NullPointerException is logged and this identity
	 * gets no sudoCommands.
	 */
	@SuppressWarnings("unchecked")
	protected void populateSudoCommands(String identity, Map<String, Object> objMap) {
		List<String> sudoCommandsList = null;
		Set<String> sudoCommandSet = new HashSet<String>();
		
		try {
			Set<String> sudoersFileEntrySet = sudoCommandsCache.get(identity);
			
			if (!Util.isEmpty(sudoersFileEntrySet)) {
				for(String rawSudoEntry : sudoersFileEntrySet) {
					Set<String> subSet = processRawSudoEntry(rawSudoEntry);
					sudoCommandSet.addAll(subSet);
				}
				
				// Aliases are expanded after all entries for the identity have been merged, so
				// each alias is replaced once for the whole set.
				boolean skipCmdAlias = config.getBoolean("skipCommandAlias");
				
				if (!skipCmdAlias) {
					processCommandAlias(sudoCommandSet);	
				}
							
				sudoCommandsList = new ArrayList<String>(sudoCommandSet);
				objMap.put("sudoCommands", sudoCommandsList);
				List<String> finalSudoCommandsList = sudoCommandsList;
				log.debug(()-> "The " + objectType + " '" + identity + "' Sudo Commands: " + finalSudoCommandsList);
			}
		} catch (IndexOutOfBoundsException e) {
			log.warn(()->"Failed to process sudo commands for the " + objectType + " '" + identity + "' . Error: " + e.getMessage());
		} catch (NullPointerException npe) {
			log.warn(()->"Failed to process sudo commands for the " + objectType + " '" + identity + "' . Error: " + npe.getMessage());
		}
	}
	
	
	/**
	 * Returns the commands of one sudoers entry, or null when the entry has no =. Only the text
	 * between the first and second = is used. For the example below, the (root) part is removed,
	 * then each tag name and every colon, leaving "/usr/sbin/tcpdump, /usr/bin/rpm*", which splits
	 * into two trimmed commands.
	 */
	protected Set<String> processRawSudoEntry(String sudoersFileEntry) {
		Set<String> rawCommandSet = null;
		log.debug(()->"Sudo command entry: " + sudoersFileEntry);
		
		// Only the command list after '=' is of interest, e.g. '(root) NOPASSWD: /usr/sbin/tcpdump, /usr/bin/rpm*'
		if (sudoersFileEntry.contains("=")) {
			String[] entryArray = sudoersFileEntry.split("=");
			
			if (entryArray.length > 1) {
				// The non-greedy pattern removes every parenthesised run-as part, such as (root)
				// or (ALL : ALL), including any colon inside it.
				String rawSudoEntry = entryArray[1].replaceAll("\\((.*?)\\)", "");
				
				if (rawSudoEntry.contains(":")) {
					// Remove the tag specs as well
					for (String tagName : tagSpecList) {
						// Tags are removed as plain text wherever they appear. NOEXEC is listed
						// before EXEC, so the longer names go first. A command path that contains
						// one of these words loses that text too.
						rawSudoEntry = rawSudoEntry.replaceAll(tagName, "");
					}
					
					// Every colon still left after the tags is removed, including any inside
					// command arguments.
					rawSudoEntry = rawSudoEntry.replaceAll(":", "");
				}
				
				String finalRawSudoEntry = rawSudoEntry;
				log.debug(()-> "Processing sudo command list " + finalRawSudoEntry);
				rawCommandSet = new HashSet<String>();
				String[] commands = rawSudoEntry.split(",");
				
				for (String commandName : commands) {
					rawCommandSet.add(commandName.trim());
				}
			}
		}
		
		return rawCommandSet;
	}

  /**
   * Initialise the sudo commands cache.
   */
  protected void initSudoCommandCache() {

    // Starts a fresh cache for each aggregation run. Entries are loaded from each file in
    // sudoCmdFiles, split on commas, or from the default sudoers path. User_Alias entries are then
    // copied to their members unless skipUserAlias is set. Index and null errors are only logged,
    // leaving whatever was loaded so far.
    sudoCommandsCache = new HashMap<>();
    /** Tag specifications which may appear in a sudo entry. */
    tagSpecList = Arrays.asList(new String[] {"NOEXEC", "EXEC", "NOLOG_INPUT", "LOG_INPUT",
        "NOLOG_OUTPUT", "LOG_OUTPUT", "NOMAIL", "MAIL", "NOPASSWD", "PASSWD", "NOSETENV", "SETENV"});

    try {
      final String sudoFiles = config.getString("sudoCmdFiles");
      if (Util.isNotNullOrEmpty(sudoFiles)) {
        /**
         * Process multiple Sudo files to fetch the command entries.
         */
        log.debug(() -> {
          return new StringBuilder("Process the multiple sudo commands file ").append(sudoFiles)
              .toString();
        });
        // Each name is used exactly as written, including any spaces around the commas.
        for (final String sudoFile : sudoFiles.split(",")) {
          sudoFileToScan = sudoFile;
          /** Load the entries of this sudo file into the cache */
          updateSudoCommandsCache();
        }
      } else {
        /** Load the sudo file entries into the cache */
        updateSudoCommandsCache();
      }

      final boolean skipUserAlias = config.getBoolean("skipUserAlias");
      if (!skipUserAlias) {
        /** Process the sudo commands which are specified by USER ALIAS entry */
        processUserAndGroupAlias();
      }
    } catch (final IndexOutOfBoundsException e) {
      log.warn(() -> {
        return new StringBuilder("Failed to create sudo commands cache. Error: ")
            .append(e.getMessage()).toString();
      }, e);
    } catch (final NullPointerException npe) {
      log.warn(() -> {
        return new StringBuilder("Failed to create sudo commands cache. Error: ")
            .append(npe.getMessage()).toString();
      }, npe);
    }

  }

  /**
   * Create and populate the "/etc/sudoers" cache.
   */
  protected void updateSudoCommandsCache() {
    // Dumps the sudoers content on the host, downloads it, deletes the remote copy, and adds each
    // entry to the cache under its first word. The local copy is deleted in the finally block
    // whatever happens.
    BufferedReader brSudoFile = null;
    Set<String> entrySet = null;
    String line;
    String sudoEntry;

    boolean hasSudoFileContent = aggregation.dumpDBFile("sudoersfile");
    if (hasSudoFileContent) {

      log.debug(() -> {
        return new StringBuilder("Sudo command file content dumped into file: ")
            .append(unixSudoersDumpFile).toString();
      });

      /** Get the file from the UNIX remote machine. */
      sudoersFileLocalPath = m_objSshComm.getFile(unixSudoersDumpFile);

      /**
       * Delete the file located on the UNIX remote machine after getting it from 'getFile()'
       * function.
       */
      removeFile(unixSudoersDumpFile);

      try {
        sudoEntry = "";
        line = "";

        brSudoFile = new BufferedReader(new FileReader(sudoersFileLocalPath));
        while ((sudoEntry = brSudoFile.readLine()) != null) {
          /**
           * Cases where one command spans multiple lines, a backslash may be used.
           */
          line = sudoEntry;
          // A line ending in a backslash continues on the next line: every backslash in the entry
          // so far is dropped and the next line is appended. Example: "Cmnd_Alias NET = /bin/a, \"
          // followed by "  /bin/b" becomes "Cmnd_Alias NET = /bin/a,   /bin/b".
          while (line.trim().endsWith("\\") && (line = brSudoFile.readLine()) != null) {
            sudoEntry = new StringBuilder(sudoEntry.replace("\\", "")).append(line).toString();
          }

          String[] entryArray = sudoEntry.split("\\s+"); // whitespace as
                                                         // delimiter.
          if (!Util.isEmpty(entryArray) && entryArray.length > 1) {
            // An entry of a single word is skipped. Entries that share a first word, such as
            // several lines for one user, are collected in one set.
            String entrykey = entryArray[0].trim();
            if (sudoCommandsCache.containsKey(entrykey)) {
              entrySet = sudoCommandsCache.get(entrykey);
            } else {
              entrySet = new HashSet<>();
            }
            entrySet.add(sudoEntry);
            sudoCommandsCache.put(entrykey, entrySet);
          }
        }
      } catch (final FileNotFoundException e) {
        throw new ConnectorException(new StringBuilder("File ")
            .append(sudoersFileLocalPath.getAbsolutePath()).append(" not found. ")
            .append(e.getMessage()).toString(), null, e);
      } catch (final IOException e) {
        throw new ConnectionFailedException(new StringBuilder("Failed to read the file '")
            .append(sudoersFileLocalPath.getAbsolutePath()).append("'. ").append(e.getMessage())
            .toString(), null, e);
      } finally {
        try {
          if (brSudoFile != null) {
            brSudoFile.close();
          }
          /** Delete the temporary file. */
          if (sudoersFileLocalPath != null && sudoersFileLocalPath.exists()) {
            if (sudoersFileLocalPath.delete()) {
              log.debug(() -> {
                return new StringBuilder("The temporary file ")
                    .append(sudoersFileLocalPath.getAbsolutePath()).append(" is deleted.")
                    .toString();
              });
            } else {
              log.warn(() -> {
                return new StringBuilder("Failed to delete the temporary file ")
                    .append(sudoersFileLocalPath.getAbsolutePath()).toString();
              });
            }
            sudoersFileLocalPath = null;
          }
        } catch (final IOException e) {
          log.warn(() -> {
            return new StringBuilder("Failed to close the sudo command file. ")
                .append(e.getMessage()).toString();
          });

        }
      }
    }

  }

  /**
   * Copies each User_Alias rule to its members. For "User_Alias ADMINS = u1, %g1" and a cached
   * rule "ADMINS ALL = /bin/ls", the cache gains "u1 ALL = /bin/ls" under u1 and "%g1 ALL =
   * /bin/ls" under %g1, next to any rules those keys already had.
   */
  private void processUserAndGroupAlias() {
    final Set<String> userAliasSet = sudoCommandsCache.get("User_Alias");
    if (!Util.isEmpty(userAliasSet)) {
      log.debug(() -> "User Alias Entry found in the Unix system files.");
      for (final String userAliasEntry : userAliasSet) {
        log.debug(() -> {
          return new StringBuilder("Process User Alias entry: ").append(userAliasEntry).toString();
        });
        final String[] aliasArray = userAliasEntry.split("=");
        // The alias name is the second word, so the line needs a space after User_Alias. The
        // members are the comma list after the first =.
        final String[] userAliasNameArray = aliasArray[0].split("\\s+");
        final String[] resourcesArray = aliasArray[1].split(",");
        Set<String> entrySet = null;

        if (!Util.isEmpty(userAliasNameArray) && !Util.isEmpty(resourcesArray)) {
          String aliasName = userAliasNameArray[1].trim();
          final Set<String> aliasRawEntrySet = sudoCommandsCache.get(aliasName);
          if (!Util.isEmpty(aliasRawEntrySet)) {
            for (String resource : resourcesArray) {
              resource = resource.trim();
              for (final String orgUsrAliasEntry : aliasRawEntrySet) {

                log.debug(() -> {
                  return new StringBuilder("Raw Entry User Alias entry: ")
                      .append(orgUsrAliasEntry).toString();
                });
                final String finalResource = resource;
                log.debug(() -> {
                  return new StringBuilder("Unix user or group name '").append(finalResource)
                      .append("' to be process.").toString();
                });
                // replace swaps every occurrence of the alias name in the rule, not only the first
                // word.
                final String rawEntry = orgUsrAliasEntry.replace(aliasName, resource);
                if (sudoCommandsCache.containsKey(resource)) {
                  entrySet = sudoCommandsCache.get(resource);
                } else {
                  entrySet = new HashSet<>();
                }
                entrySet.add(rawEntry);
                sudoCommandsCache.put(resource, entrySet);
              }
            }
          }
        }
      }

    }
  }

  /**
   * Replaces each Cmnd_Alias name found among a resource's commands with that alias's own
   * commands. Example: commands {NET} and "Cmnd_Alias NET = /bin/a, /bin/b" give {/bin/a, /bin/b}.
   * Aliases are visited in set order, so an alias that appears only inside another alias's list is
   * expanded only if it is visited after that list was added.
   */
  private void processCommandAlias(final Set<String> resourceCommandSet) {
    final Set<String> cmdAliasSet = sudoCommandsCache.get("Cmnd_Alias");
    if (!Util.isEmpty(cmdAliasSet) && !Util.isEmpty(resourceCommandSet)) {
      for (final String cmdAliasEntry : cmdAliasSet) {
        final String[] aliasArray = cmdAliasEntry.split("=");
        final String[] aliasNameArray = aliasArray[0].split("\\s+");
        final String aliasName = aliasNameArray[1];
        if (resourceCommandSet.contains(aliasName.trim())) {
          log.debug(() -> {
            return new StringBuilder("Found command Alias '").append(aliasName)
                .append("' in the sudo commands entry.").toString();
          });
          final String[] commandArray = aliasArray[1].split(",");
          final Set<String> aliasCommands = new HashSet<>();
          if (!Util.isEmpty(commandArray)) {
            for (final String commandName : commandArray) {
              aliasCommands.add(commandName.trim());
            }
          }
          resourceCommandSet.remove(aliasName.trim());
          resourceCommandSet.addAll(aliasCommands);
          log.debug(() -> {
            return new StringBuilder("Command Alias '").append(aliasName)
                .append("'  alias Command set: ").append(aliasCommands).toString();
          });

        }
      }
    }
  }
    /**
     * Static join point descriptors for the tracing aspect, one per method or lambda of this
     * class, all assigned in ajc$preClinit. Within this class's own code, ajc$tjp_0 and ajc$tjp_48
     * are passed to the aspect.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;
    private static JoinPoint.StaticPart ajc$tjp_44;
    private static JoinPoint.StaticPart ajc$tjp_45;
    private static JoinPoint.StaticPart ajc$tjp_46;
    private static JoinPoint.StaticPart ajc$tjp_47;
    private static JoinPoint.StaticPart ajc$tjp_49;
    private static JoinPoint.StaticPart ajc$tjp_50;
    private static JoinPoint.StaticPart ajc$tjp_51;
    private static JoinPoint.StaticPart ajc$tjp_52;
    private static JoinPoint.StaticPart ajc$tjp_53;
    private static JoinPoint.StaticPart ajc$tjp_54;
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_58;
    private static JoinPoint.StaticPart ajc$tjp_59;
    private static JoinPoint.StaticPart ajc$tjp_60;
    private static JoinPoint.StaticPart ajc$tjp_61;
    private static JoinPoint.StaticPart ajc$tjp_62;
    private static JoinPoint.StaticPart ajc$tjp_63;
    private static JoinPoint.StaticPart ajc$tjp_64;
    private static JoinPoint.StaticPart ajc$tjp_65;
    private static JoinPoint.StaticPart ajc$tjp_66;
    private static JoinPoint.StaticPart ajc$tjp_67;
    private static JoinPoint.StaticPart ajc$tjp_68;
    private static JoinPoint.StaticPart ajc$tjp_69;
    private static JoinPoint.StaticPart ajc$tjp_70;
    private static JoinPoint.StaticPart ajc$tjp_71;
    private static JoinPoint.StaticPart ajc$tjp_72;
    private static JoinPoint.StaticPart ajc$tjp_73;
    private static JoinPoint.StaticPart ajc$tjp_74;
    private static JoinPoint.StaticPart ajc$tjp_75;
    private static JoinPoint.StaticPart ajc$tjp_76;
    private static JoinPoint.StaticPart ajc$tjp_77;
    private static JoinPoint.StaticPart ajc$tjp_78;
    private static JoinPoint.StaticPart ajc$tjp_79;
    private static JoinPoint.StaticPart ajc$tjp_80;
    private static JoinPoint.StaticPart ajc$tjp_81;
    private static JoinPoint.StaticPart ajc$tjp_82;
    private static JoinPoint.StaticPart ajc$tjp_83;
    private static JoinPoint.StaticPart ajc$tjp_84;
    private static JoinPoint.StaticPart ajc$tjp_85;
    private static JoinPoint.StaticPart ajc$tjp_86;
    private static JoinPoint.StaticPart ajc$tjp_87;
    private static JoinPoint.StaticPart ajc$tjp_88;
    private static JoinPoint.StaticPart ajc$tjp_89;
    private static JoinPoint.StaticPart ajc$tjp_90;
    private static JoinPoint.StaticPart ajc$tjp_91;
    private static JoinPoint.StaticPart ajc$tjp_92;
    private static JoinPoint.StaticPart ajc$tjp_93;
    private static JoinPoint.StaticPart ajc$tjp_94;
    private static JoinPoint.StaticPart ajc$tjp_95;
    private static JoinPoint.StaticPart ajc$tjp_96;
    private static JoinPoint.StaticPart ajc$tjp_97;
    private static JoinPoint.StaticPart ajc$tjp_98;
    private static JoinPoint.StaticPart ajc$tjp_99;
    private static JoinPoint.StaticPart ajc$tjp_100;
    private static JoinPoint.StaticPart ajc$tjp_101;
    private static JoinPoint.StaticPart ajc$tjp_102;
    private static JoinPoint.StaticPart ajc$tjp_103;
    private static JoinPoint.StaticPart ajc$tjp_104;
    private static JoinPoint.StaticPart ajc$tjp_105;
    private static JoinPoint.StaticPart ajc$tjp_106;
    private static JoinPoint.StaticPart ajc$tjp_107;
    private static JoinPoint.StaticPart ajc$tjp_108;
    private static JoinPoint.StaticPart ajc$tjp_109;
    private static JoinPoint.StaticPart ajc$tjp_110;
    private static JoinPoint.StaticPart ajc$tjp_111;
    private static JoinPoint.StaticPart ajc$tjp_112;
    private static JoinPoint.StaticPart ajc$tjp_113;
    private static JoinPoint.StaticPart ajc$tjp_114;
    private static JoinPoint.StaticPart ajc$tjp_115;
    private static JoinPoint.StaticPart ajc$tjp_116;
    private static JoinPoint.StaticPart ajc$tjp_117;
    private static JoinPoint.StaticPart ajc$tjp_118;
    private static JoinPoint.StaticPart ajc$tjp_119;
    private static JoinPoint.StaticPart ajc$tjp_120;
    private static JoinPoint.StaticPart ajc$tjp_121;
    private static JoinPoint.StaticPart ajc$tjp_122;
    private static JoinPoint.StaticPart ajc$tjp_123;
    private static JoinPoint.StaticPart ajc$tjp_124;
    private static JoinPoint.StaticPart ajc$tjp_125;
    private static JoinPoint.StaticPart ajc$tjp_126;
    private static JoinPoint.StaticPart ajc$tjp_127;
    private static JoinPoint.StaticPart ajc$tjp_128;
    private static JoinPoint.StaticPart ajc$tjp_129;
    private static JoinPoint.StaticPart ajc$tjp_130;
    private static JoinPoint.StaticPart ajc$tjp_131;
    private static JoinPoint.StaticPart ajc$tjp_132;
    private static JoinPoint.StaticPart ajc$tjp_133;
    private static JoinPoint.StaticPart ajc$tjp_134;
    private static JoinPoint.StaticPart ajc$tjp_135;
    private static JoinPoint.StaticPart ajc$tjp_136;
    private static JoinPoint.StaticPart ajc$tjp_137;
    private static JoinPoint.StaticPart ajc$tjp_138;
    private static JoinPoint.StaticPart ajc$tjp_139;
    private static JoinPoint.StaticPart ajc$tjp_140;
    private static JoinPoint.StaticPart ajc$tjp_141;
    private static JoinPoint.StaticPart ajc$tjp_142;
    private static JoinPoint.StaticPart ajc$tjp_143;
    private static JoinPoint.StaticPart ajc$tjp_144;
    private static JoinPoint.StaticPart ajc$tjp_145;
    private static JoinPoint.StaticPart ajc$tjp_146;
    private static JoinPoint.StaticPart ajc$tjp_147;
    private static JoinPoint.StaticPart ajc$tjp_148;
    private static JoinPoint.StaticPart ajc$tjp_149;
    private static JoinPoint.StaticPart ajc$tjp_150;
    private static JoinPoint.StaticPart ajc$tjp_151;
    /**
     * The single tracing aspect instance for this class, created in the static initializer.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    static {
        // The descriptors are assigned first, because initLogger below needs ajc$tjp_0.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.unix.UnixConnector");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
    }

    /**
     * Returns the instance created in the static initializer. loadDefaultCommandInfo uses it for
     * its trace calls.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Assigns every descriptor. The static block calls this before it creates the aspect instance.
     */
    private static void ajc$preClinit() {
        // A single Factory, tied to this class, creates every descriptor below.
        Factory factory = new Factory("UnixConnector.java", UnixConnector.class);
        ajc$tjp_0 = factory.makeSJP(JoinPoint.STATICINITIALIZATION, factory.makeInitializerSig("8", "eldevan.connector.unix.UnixConnector"), 47);
        ajc$tjp_1 = factory.makeSJP(JoinPoint.CONSTRUCTOR_EXECUTION, factory.makeConstructorSig("1", "eldevan.connector.unix.UnixConnector", "", "", ""), 225);
        // Each method signature lists modifiers, name, declaring type, parameter types, parameter
        // names, declared exceptions, then return type. Types and names are colon-separated lists
        // that must have the same count and order. Here "eldevan.Filter" pairs with
        // "filter".
        ajc$tjp_2 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "IterateNextPage", "eldevan.connector.unix.UnixConnector", "eldevan.Filter", "filter", "", "java.util.Iterator"), 297);
        ajc$tjp_3 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "iterate", "eldevan.connector.unix.UnixConnector", "eldevan.Filter", "filter", "", "java.util.Iterator"), 350);
        ajc$tjp_4 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "getObjectsMap", "eldevan.connector.unix.UnixConnector", "", "", "", "java.util.Map"), 398);
        ajc$tjp_5 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "createAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 440);
        ajc$tjp_6 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "createGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 500);
        ajc$tjp_7 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getOldAccountAttributeValue", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.Boolean", "userName:key:account", "", "java.lang.String"), 539);
        ajc$tjp_8 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "isMultiAttribute", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Boolean", "key:account", "", "boolean"), 549);
        ajc$tjp_9 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "isExistingItem", "eldevan.connector.unix.UnixConnector", "java.util.List:java.lang.String", "items:searchKey", "", "int"), 580);
        ajc$tjp_10 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "createFinalItems", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean", "nativeIdentifier:items:create:account", "", "void"), 604);
        ajc$tjp_11 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "convertValue", "eldevan.connector.unix.UnixConnector", "java.lang.Object", "valueO", "", "java.lang.String"), 699);
        ajc$tjp_12 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "removeFromItems", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean", "nativeIdentifier:items:create:account", "", "void"), 732);
        ajc$tjp_13 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "checkForListAttribute", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean", "userName:items:apiCreate:account", "", "void"), 869);
        ajc$tjp_14 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "isRemovePermissionOperation", "eldevan.connector.unix.UnixConnector", "eldevan.Item", "items", "", "boolean"), 882);
        ajc$tjp_15 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "updateAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 911);
        ajc$tjp_16 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "updateGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "groupName:items", "", "eldevan.Result"), 989);
        ajc$tjp_17 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "create", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "nativeIdentifier:items", "", "eldevan.Result"), 1061);
        ajc$tjp_18 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "setAddnlAttr", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 1115);
        ajc$tjp_19 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "enable", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1175);
        ajc$tjp_20 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "unlock", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1246);
        // The sixth argument lists declared exceptions. Here it is the single type
        // eldevan.AuthenticationFailedException. An empty string, as everywhere else, means
        // none are declared.
        ajc$tjp_21 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "authenticate", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "identity:password", "eldevan.AuthenticationFailedException", "java.util.Map"), 1315);
        ajc$tjp_22 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "disable", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1412);
        ajc$tjp_23 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "update", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "nativeIdentifier:items", "", "eldevan.Result"), 1474);
        ajc$tjp_24 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "deleteAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "userName:options", "", "eldevan.Result"), 1518);
        ajc$tjp_25 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "deleteGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String", "groupName", "", "eldevan.Result"), 1558);
        ajc$tjp_26 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "delete", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1600);
        ajc$tjp_27 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "read", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "java.util.Map"), 1639);
        ajc$tjp_28 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "readGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "java.util.Map"), 1653);
        ajc$tjp_29 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "copy", "eldevan.connector.unix.UnixConnector", "java.util.Map", "obj", "", "java.util.Map"), 1742);
        ajc$tjp_30 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "unixLogin", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 1753);
        ajc$tjp_31 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "selfUnixLogin", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "nativeIdentifier:currentPassword", "", "void"), 1827);
        ajc$tjp_32 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "unixLogoff", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 1899);
        ajc$tjp_33 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "unixTestSshCommunication", "eldevan.connector.unix.UnixConnector", "", "", "", "boolean"), 1930);
        ajc$tjp_34 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "testConnection", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 1970);
        ajc$tjp_35 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "CheckPasswdBasicErrors", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "strResult:command", "", "void"), 2003);
        ajc$tjp_36 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "CheckPasswdErrors", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "strResult:command", "", "void"), 2027);
        ajc$tjp_37 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "CheckPasswdSuccess", "eldevan.connector.unix.UnixConnector", "java.lang.String", "strResult", "", "java.lang.Boolean"), 2048);
        ajc$tjp_38 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "setPasswordInResetMode", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "void"), 2081);
        ajc$tjp_39 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "setPasswordSsh", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String:eldevan.Result", "nativeIdentifier:newPassword:currentPassword:result", "", "void"), 2097);
        ajc$tjp_40 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "setPasswordNonInteractive", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String", "nativeIdentifier:newPassword:currentPassword", "", "void"), 2254);
        ajc$tjp_41 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "addEscapeChars", "eldevan.connector.unix.UnixConnector", "java.lang.String", "password", "", "java.lang.String"), 2358);
        ajc$tjp_42 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "setPasswordPermanentMode", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "void"), 2387);
        ajc$tjp_43 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "setPassword", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map", "nativeIdentifier:newPassword:currentPassword:expiration:options", "", "eldevan.Result"), 2407);
        ajc$tjp_44 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "denyChangePasswordForDisabledAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "void"), 2468);
        ajc$tjp_45 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "setInitialPassword", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "user:items", "", "eldevan.Result"), 2492);
        ajc$tjp_46 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "loadDefaultInfo", "eldevan.connector.unix.UnixConnector", "java.lang.String", "className", "", "void"), 2539);
        ajc$tjp_47 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "loadDefaultCommandName", "eldevan.connector.unix.UnixConnector", "java.lang.String", "className", "", "java.util.Map"), 2550);
        ajc$tjp_48 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "loadDefaultCommandInfo", "eldevan.connector.unix.UnixConnector", "java.lang.String", "className", "", "java.util.Map"), 2624);
        ajc$tjp_49 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("0", "getExtendedAttributeList", "eldevan.connector.unix.UnixConnector", "java.lang.String", "data", "", "java.util.HashMap"), 3070);
        ajc$tjp_50 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getSystemInformation", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3111);
        ajc$tjp_51 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getLastLoginTimeInformation", "eldevan.connector.unix.UnixConnector", "java.util.Map:java.lang.String", "attMap:userName", "", "void"), 3125);
        ajc$tjp_52 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "buildLastLoginLookup", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3142);
        // A nested type is written in binary form with "$":
        // eldevan.connector.unix.UnixConnector$AccountStatus. The parameter name UserName
        // keeps its capital U.
        ajc$tjp_53 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getAccountStatus", "eldevan.connector.unix.UnixConnector", "java.util.Map:java.util.Map:java.lang.String", "shadowAttributes:userAttributes:UserName", "", "eldevan.connector.unix.UnixConnector$AccountStatus"), 3146);
        ajc$tjp_54 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "removeFile", "eldevan.connector.unix.UnixConnector", "java.lang.String", "targetFile", "", "void"), 3161);
        ajc$tjp_55 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "close", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3186);
        ajc$tjp_56 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "deleteTempFiles", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3198);
        ajc$tjp_57 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "appendTimeToFileName", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4160);
        ajc$tjp_58 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "populateSudoCommands", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "identityAttr:atttributeMap", "", "void"), 4183);
        ajc$tjp_59 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "processRawSudoEntry", "eldevan.connector.unix.UnixConnector", "java.lang.String", "sudoersFileEntry", "", "java.util.Set"), 4233);
        ajc$tjp_60 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "initSudoCommandCache", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4286);
        ajc$tjp_61 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "updateSudoCommandsCache", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4333);
        ajc$tjp_62 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "processUserAndGroupAlias", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4409);
        ajc$tjp_63 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "processCommandAlias", "eldevan.connector.unix.UnixConnector", "java.util.Set", "resourceCommandSet", "", "void"), 4475);
        // Descriptor for the switch table method, which takes no parameters. "[I" is the binary
        // form of int[].
        ajc$tjp_64 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1008", "$SWITCH_TABLE$eldevan$Item$Operation", "eldevan.connector.unix.UnixConnector", "", "", "", "[I"), 46);
        ajc$tjp_65 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$0", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 315);
        ajc$tjp_66 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 329);
        ajc$tjp_67 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$2", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 359);
        ajc$tjp_68 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$3", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 373);
        // The parameter type is the package's own eldevan.connector.unix.Command, named arg0
        // like every parameter of these lambda entries.
        ajc$tjp_69 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 454);
        ajc$tjp_70 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 512);
        ajc$tjp_71 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 566);
        // Three parameters. The third is the nested type eldevan.Item$Operation, again in
        // binary form with "$".
        ajc$tjp_72 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Object:eldevan.Item$Operation", "arg0:arg1:arg2", "", "java.lang.Object"), 623);
        ajc$tjp_73 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "", "java.lang.Object"), 680);
        ajc$tjp_74 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$9", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Object:eldevan.Item$Operation", "arg0:arg1:arg2", "", "java.lang.Object"), 745);
        ajc$tjp_75 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$10", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 795);
        ajc$tjp_76 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 839);
        ajc$tjp_77 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$12", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 943);
        ajc$tjp_78 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$13", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1031);
        ajc$tjp_79 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$14", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1079);
        ajc$tjp_80 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$15", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1088);
        ajc$tjp_81 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$16", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 1094);
        ajc$tjp_82 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$17", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1126);
        ajc$tjp_83 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$18", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1128);
        ajc$tjp_84 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$19", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1142);
        ajc$tjp_85 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$20", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1190);
        ajc$tjp_86 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$21", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1214);
        ajc$tjp_87 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$22", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1224);
        ajc$tjp_88 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$23", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1271);
        ajc$tjp_89 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$24", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1287);
        ajc$tjp_90 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$25", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1297);
        ajc$tjp_91 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$26", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1373);
        ajc$tjp_92 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$27", "eldevan.connector.unix.UnixConnector", "eldevan.AuthenticationFailedException", "arg0", "", "java.lang.Object"), 1381);
        ajc$tjp_93 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$28", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1427);
        ajc$tjp_94 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$29", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1442);
        ajc$tjp_95 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$30", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1452);
        ajc$tjp_96 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$31", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1489);
        ajc$tjp_97 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$32", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1498);
        ajc$tjp_98 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$33", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1528);
        ajc$tjp_99 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$34", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1568);
        ajc$tjp_100 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$35", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1615);
        ajc$tjp_101 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$36", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1624);
        ajc$tjp_102 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$37", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 1657);
        ajc$tjp_103 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$38", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 1902);
        ajc$tjp_104 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$39", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1918);
        ajc$tjp_105 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$40", "eldevan.connector.unix.UnixConnector", "java.lang.Exception", "arg0", "", "java.lang.Object"), 1920);
        ajc$tjp_106 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$41", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1943);
        ajc$tjp_107 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$42", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1981);
        ajc$tjp_108 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$43", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1989);
        ajc$tjp_109 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$44", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 2133);
        ajc$tjp_110 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$45", "eldevan.connector.unix.UnixConnector", "java.lang.StringBuilder", "arg0", "", "java.lang.Object"), 2324);
        ajc$tjp_111 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$46", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 2440);
        ajc$tjp_112 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$47", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 2450);
        ajc$tjp_113 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$48", "eldevan.connector.unix.UnixConnector", "long", "arg0", "", "java.lang.Object"), 2454);
        ajc$tjp_114 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$49", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 2509);
        ajc$tjp_115 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$50", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Exception", "arg0:arg1", "", "java.lang.Object"), 2518);
        ajc$tjp_116 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$51", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 2523);
        ajc$tjp_117 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$52", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3082);
        ajc$tjp_118 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$53", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3088);
        ajc$tjp_119 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$54", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3094);
        ajc$tjp_120 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$55", "eldevan.connector.unix.UnixConnector", "java.util.ArrayList", "arg0", "", "java.lang.Object"), 3102);
        ajc$tjp_121 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$56", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 3132);
        ajc$tjp_122 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$57", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3174);
        ajc$tjp_123 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$58", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:eldevan.connector.unix.Command:java.lang.String", "arg0:arg1:arg2:arg3", "", "java.lang.Object"), 3176);
        ajc$tjp_124 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$59", "eldevan.connector.unix.UnixConnector", "java.io.IOException", "arg0", "", "java.lang.Object"), 3204);
        ajc$tjp_125 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$60", "eldevan.connector.unix.UnixConnector", "java.io.IOException", "arg0", "", "java.lang.Object"), 3213);
        ajc$tjp_126 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$61", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3219);
        ajc$tjp_127 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$62", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3221);
        ajc$tjp_128 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$63", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3227);
        ajc$tjp_129 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$64", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3229);
        ajc$tjp_130 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$65", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3235);
        ajc$tjp_131 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$66", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3237);
        ajc$tjp_132 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$67", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3243);
        ajc$tjp_133 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$68", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3245);
        ajc$tjp_134 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$69", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "arg0:arg1", "", "java.lang.Object"), 4210);
        ajc$tjp_135 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$70", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.IndexOutOfBoundsException", "arg0:arg1", "", "java.lang.Object"), 4213);
        ajc$tjp_136 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$71", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.NullPointerException", "arg0:arg1", "", "java.lang.Object"), 4216);
        ajc$tjp_137 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$72", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4234);
        ajc$tjp_138 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$73", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4255);
        ajc$tjp_139 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$74", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4303);
        ajc$tjp_140 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$75", "eldevan.connector.unix.UnixConnector", "java.lang.IndexOutOfBoundsException", "arg0", "", "java.lang.Object"), 4320);
        ajc$tjp_141 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$76", "eldevan.connector.unix.UnixConnector", "java.lang.NullPointerException", "arg0", "", "java.lang.Object"), 4322);
        ajc$tjp_142 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$77", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4335);
        ajc$tjp_143 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$78", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4389);
        ajc$tjp_144 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$79", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4391);
        ajc$tjp_145 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$80", "eldevan.connector.unix.UnixConnector", "java.io.IOException", "arg0", "", "java.lang.Object"), 4397);
        ajc$tjp_146 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$81", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4414);
        ajc$tjp_147 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$82", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4418);
        ajc$tjp_148 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$83", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4445);
        ajc$tjp_149 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$84", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4447);
        ajc$tjp_150 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$85", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4493);
        ajc$tjp_151 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$86", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Set", "arg0:arg1", "", "java.lang.Object"), 4511);
    }


    /**
     * Holds one aggregation run. init downloads and parses the files once; after that, getAccount
     * and getGroup each return the next record from the open reader until it returns null.
     */
    class Aggregation
    {
        /**
         * Set at the start of init, so a failure during init is not retried by later page reads.
         */
        private boolean bInitStatus = false;
        // M E M B E R   V A R I A B L E S

        //Stores the contents of every Shadow entry

        private Map<String,Map<String,String>> shadowMap = new HashMap<String,Map<String,String>>();

        /* Maps group id to group name.
         */

        private Map<String,String> groupsInfo = new HashMap<String,String>();

        /**
         * Null unless the user_attr file was downloaded; getAccount checks for null before using
         * it.
         */
        private HashMap<String,Map<String,Object>> userattrMap = null;
        
        /**
         * Maps a user name to the names of the groups that list it as a member.
         */
        private HashMap<String,HashSet<String>> secConnectionLookup = new HashMap<String,HashSet<String>>();
        
        
        /**
         * Schemas for the current run; getAccount and getGroup go through their attributes in
         * order.
         */
        Schema acctSchema;
        Schema grpSchema;

        // Reading userEntry contents from File in memory
        BufferedReader brPwdFile = null;

        /**
         * Readers for the downloaded passwd and group copies, the passwd one declared above. They
         * are opened in init and closed when getPwdDBRow or getGroupDBRow reaches the end, or by
         * deleteTempFiles.
         */
        BufferedReader brGrpFile = null;

        boolean isInitDone()
        {
            return bInitStatus;
        }
    

        /**
         * Runs once per run for the given type. The group file is always dumped and downloaded
         * first, because account records need its gid-to-name map and its memberships. For
         * accounts it then downloads passwd, shadow and, if a path is set, user_attr, opens the
         * passwd reader and builds the lookups; for groups it only opens the group reader. For
         * either type, the sudo cache is built when a schema lists sudoCommands.
         */
        private void init(String entityType)
        {
            // Set the init status
            bInitStatus = true;

            // The communicator is set up from configuration and the session opened here, because
            // paging starts without a prior login.
            m_objSshComm.init(config);

            unixLogin();

            //####### Fetch Group File content and put it in memory #######
        
            if(config.getAttribute("GroupDBFormat") == null)
            {
                m_groupDBFormat = DEF_GROUP_DB_FORMAT;
            }
            else
            if(config.getAttribute("GroupDBFormat") instanceof List)
            {
                m_groupDBFormat = (List) config.getAttribute("GroupDBFormat");
            }
            else
                throw new InvalidConfigurationException("The 'group' file format is not defined. ", "Specify the list of attributes under the parameter GroupDBFormat. ", null);
            
            // dumpDBFile throws on failure, so this branch is taken whenever it returns.
            if (dumpDBFile("group"))
            {
                log.debug(()->"Command 'getent' successful for Group. " +
                        "Output dumped into file: "+UNIX_GROUP_DUMP_FILE);

                //Transfer group file from remote location to connector machine.
                grpFileLocalPath = m_objSshComm.getFile(UNIX_GROUP_DUMP_FILE);

                //Delete the file from home directory.
                removeFile(UNIX_GROUP_DUMP_FILE);

                // An empty group file stops aggregation, since no record could be produced from
                // it.
                if(grpFileLocalPath.length() == 0)
                {
                    throw new InvalidConfigurationException("No record found. The file ' "+UNIX_GROUP_DUMP_FILE
                            +" ' is empty.", "Correct the application configuration paramater: "
                            +"'aggregation.group'.", null);
                }
            }
            
        //####### Fetch everything at once in local variables and query from them

            if("account".equals(entityType))
            {

                //####### Fetch PWD File content and put it in memory #######
        
                if(config.getAttribute("PwdDBFormat") == null)
                {
                    m_pwdDBFormat = DEF_PWD_DB_FORMAT;
                }
                else
                if(config.getAttribute("PwdDBFormat") instanceof List)
                {
                    m_pwdDBFormat = (List) config.getAttribute("PwdDBFormat");
                }
                else
                    throw new InvalidConfigurationException("The 'passwd' file format is not defined. ", "Specify the list of attributes under the parameter PwdDBFormat. ", null);

                if(config.getAttribute("ShadowDBFormat") == null)
                {
                    m_shadowDBFormat = DEF_SHADOW_DB_FORMAT;
                }
                else
                if(config.getAttribute("ShadowDBFormat") instanceof List)
                {
                    List<String> shadowAttList = (List) config.getAttribute("ShadowDBFormat");
                    // The shadow format is kept as an array indexed by field position, with
                    // position 0 for the name column.
                    m_shadowDBFormat =  shadowAttList.toArray(new String[shadowAttList.size()]);
                }
                else
                    throw new InvalidConfigurationException("The 'shadow' file format is not defined. ", "Specify the list of attributes under the parameter ShadowDBFormat. ", null);

                if(config.getAttribute("user_attrDBFormat") == null)
                {
                        m_user_attrDBFormat = DEF_USER_ATTR_DB_FORMAT;
                }
                else
                if(config.getAttribute("user_attrDBFormat") instanceof List)
                {
                        m_user_attrDBFormat = (List) config.getAttribute("user_attrDBFormat");
                }
                else
                    throw new InvalidConfigurationException("The 'user_attr' file format is not defined. ", "Specify the list of attributes under the parameter user_attrDBFormat. ", null);
                

                if (dumpDBFile("account"))
                {
                    log.debug(()->"Command 'getent' successful for User. " +
                            "Output dumped into file:"+UNIX_ACCOUNT_DUMP_FILE);

                    //Transfer file from remote location to connector machine.
                    usrFileLocalPath = m_objSshComm.getFile(UNIX_ACCOUNT_DUMP_FILE);

                    //Delete the file from home directory.
                    removeFile(UNIX_ACCOUNT_DUMP_FILE);

                    if(usrFileLocalPath.length() == 0)
                    {
                        throw new InvalidConfigurationException("No record found. The file ' "+UNIX_ACCOUNT_DUMP_FILE
                                +" ' is empty.", "Correct the application configuration paramater: "
                                +"'aggregation.account'.", null);
                    }

                }

            //############# Get file shadow ##########################
                
                if(dumpDBFile("shadow"))
                {
                    log.debug(()->"Shadow contents dumped into file: "+UNIX_SHADOW_DUMP_FILE);

                    //Transfer the shadow file from remote location to connector machine.
                    shadowFileLocalPath = m_objSshComm.getFile(UNIX_SHADOW_DUMP_FILE);

                    //Delete the shadow file from home directory.
                    removeFile(UNIX_SHADOW_DUMP_FILE);
                }

            //################ Get file user_attr #######################
               
                //Only when a user_attr path is defined
                if(USER_ATTR_FILE_DEF_UNIX_PATH != null)
                {
                    // Needs USER_ATTR_FILE_DEF_UNIX_PATH to be set. The default Linux command
                    // table has no aggregation.userattr entry.
                    if (dumpDBFile("user_attr"))
                    {
                        log.debug(()->"user_attr contents dumped into file:"+UNIX_USERATTR_DUMP_FILE);

                        //Transfer the user_attr file from remote location to connector machine.
                        user_attrFileLocalPath = m_objSshComm.getFile(UNIX_USERATTR_DUMP_FILE);

                        //Delete the user_attr file from home directory.
                        removeFile(UNIX_USERATTR_DUMP_FILE);

                    }
                }

                //Status of User, Group and Shadow files downloading.
                log.debug(()->"User, Group and Shadow files downloaded successfully");

                acctSchema = config.getSchema("account");

            //###############Parse the PWD file ##########################
                try{
                     // The passwd reader stays open across pages; getPwdDBRow closes it at the end
                     // of the file.
                     brPwdFile = new BufferedReader(new FileReader(usrFileLocalPath));
                }
                catch (FileNotFoundException e) {
                    throw new ConnectorException("File "+usrFileLocalPath.getAbsolutePath()+
                            " not found. "+e.getMessage(),null, e);
                }
            //##############Parse d PWD File content ends ################

            //Build account status lookup

                if(RUN_FOR_CONNECTOR.equalsIgnoreCase("LINUX"))
                {
                    // Lock status is built only for LINUX, and only when a deny= limit is found.
                    buildActStatusLookup();
                }

                schema = config.getSchema("account");
                List<String> schemaList = null;
                if(schema != null){
                  // The lastLogin lookup is built only when the account schema lists lastLogin.
                  schemaList = schema.getAttributeNames();

                    //Build lastLogin lookup if lastLogin is configured
                    if(schemaList != null && schemaList.contains("lastLogin"))
                        buildLastLoginLookup();

                }
            //Build shadow details lookup, from shadow file

                buildShadowLookup(shadowFileLocalPath.getAbsolutePath());

                // Both lookups read local copies by path, so the shadow and group copies must have
                // been downloaded above.
                buildConnectionLookup(grpFileLocalPath.getAbsolutePath());
                
                if(user_attrFileLocalPath !=null) 
                {
                    userattrMap = new HashMap<String,Map<String,Object>>();
                    buildUserAttrLookup(user_attrFileLocalPath.getAbsolutePath(), userattrMap);
                }     
                
                getSystemInformation();
            }
            
            else if("group".equals(entityType))
            {
                grpSchema = config.getSchema("group");

                try{
                     // Group records are read through this reader, one per page.
                     brGrpFile = new BufferedReader(new FileReader(grpFileLocalPath));
                }
                catch (FileNotFoundException e) {
                    throw new ConnectorException("File "+grpFileLocalPath.getAbsolutePath()+
                        " not found. "+e.getMessage(), null, e);
                }
            }                    
         
           // These locals hide the grpSchema field. Both schemas are read whatever the entity
           // type, and either may be absent. The sudo cache is built if either lists
           // sudoCommands.
           Schema accSchema = config.getSchema("account");
           Schema grpSchema = config.getSchema("group");
           
           if((accSchema != null && accSchema.getAttributeNames().contains("sudoCommands")) ||
                    (grpSchema != null && grpSchema.getAttributeNames().contains("sudoCommands"))) 
            {
                // Built after the files have been downloaded, over the session that is still open,
                // for accounts and groups alike.
                initSudoCommandCache();
            }
        }


        /**
         * dumps desired file(as per caller's requirement like /etc/passwd, /etc/shadow, etc) on remote location
         *
         * @return Returns true: if successful, otherwise fails.
         */

        private boolean dumpDBFile(String entity)
        {
            // Each entity maps to its command key and to this instance's dump file name, and the
            // output is redirected there with >. That path is relative to the shell's working
            // directory on the host. A non-zero exit throws, so true is the only value returned.
            String result = "", exitStatus = "";
            CommandBuilder cmdBuilder = null;
            Command command = null;
            
            if("account".equals(entity))
            {            
                cmdBuilder = new CommandBuilder("aggregation.account",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_ACCOUNT_DUMP_FILE);
            }

            else if("group".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.group",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_GROUP_DUMP_FILE);
            }

            else if("shadow".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.passwd",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_SHADOW_DUMP_FILE);		
            }

            else if("user_attr".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.userattr",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_USERATTR_DUMP_FILE);
                                
            }   
            
            else if("user_lock".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.lockstatus",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                // Detects the faillock tool, so that buildActStatusLookup parses its per-user
                // blocks instead of the two-line pam_tally2 layout.
                if(command.getCommandString().contains("faillock")){
                    isFaillockCommand = true;		
                }                
                    
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_LOCKSTATUS_DUMP_FILE); 
            }
            
            else if("sudoersfile".equals(entity)) 
            {
                    cmdBuilder = new CommandBuilder("sudoUserCommand",config,m_defaultCommandInfo);
                    command = cmdBuilder.buildCommand();
                    //Scan the configured sudoers file instead of /etc/sudoers
                    if(Util.isNotNullOrEmpty(sudoFileToScan)) {
                        String commandStr = "";
                        // Only the literal /etc/sudoers in the command is replaced. A configured
                        // sudoUserCommand that names another path runs unchanged.
                        commandStr = command.getCommandString().replace("/etc/sudoers", sudoFileToScan);
                        command.setCommandString(commandStr);
                    }
                    m_objSshComm.setCommand(command.getCommandString()+" > "+unixSudoersDumpFile);
            }
            
            final Command finalCommand = command;
            log.debug(()->"Command: "+finalCommand.getCommandString());
           
            result = m_objSshComm.sshCommandExecute();
            exitStatus = m_objSshComm.getShellExecutionStatus();
            if(!exitStatus.equals("0"))
            {
                throw new InvalidResponseException("Command failed. Status: "
                    +exitStatus+" , Output: "+result
                    , "Make sure standalone command works with the UNIX terminal. "
                    +"The standalone command is - "+command.getCommandString(), null);
            }
            return (exitStatus.equals("0"));
        }
    
    /** Return one row from passwd DB
     *
     * During iteration, the return value will have each entry has per line in DB format
    */

        String[] getPwdDBRow()
        {
            // Returns the next non-blank passwd line split on colons, or null at the end, where
            // the reader is closed and released. Callers must stop at the first null. split drops
            // trailing empty fields, so "u1:x:1000:1000::/home/u1:" gives six fields; that is why
            // getAccount checks each index against the row length.
            String data = null,tokens[] = null;

            try
            {
                data = brPwdFile.readLine();
                if(data != null)
                {
                    String finalData = data;
                    log.debug(()->"Tokenize user record: "+finalData);

                    while(data.trim().equals(""))
                    {
                        data = brPwdFile.readLine();

                        if(data == null)
                            break;
                    }
                    if(data != null)
                    {
                        tokens = data.split(":");

                    }
                    else
                    {
                        brPwdFile.close();
                        brPwdFile = null;
                    }
                }
                else
                {
                    brPwdFile.close();
                    brPwdFile = null;
                }
                return tokens;
            }
            catch (IOException e) 
            {
                throw new ConnectorException("Read failed for the file "
                        +usrFileLocalPath.getAbsolutePath()+" . "+e.getMessage(),null, e);
            }

        }

        /**
         * Works like getPwdDBRow for the group copy. The reader is closed at the end, but the
         * field still refers to it.
         */
        String[] getGroupDBRow()
        {
            String data = null,tokens[] = null;

            try
            {
                data = brGrpFile.readLine();
                if(data != null)
                {
                    String finalData = data;
                    log.debug(()->"Tokenize group record: "+finalData);

                    while(data.trim().equals(""))
                    {
                        data = brGrpFile.readLine();

                        if(data == null)
                            break;
                    }
                    if(data != null)
                    {
                        tokens = data.split(":");
                    }
                    else
                    {
                        brGrpFile.close();
                    }
                }
                else
                {
                    brGrpFile.close();
                }
                return tokens;
            }
            catch (IOException e)
            {
            throw new ConnectorException("Error while reading the file "
                        +grpFileLocalPath.getAbsolutePath()+" ."+e.getMessage(),null, e);
            }
        }

        /**
         * Build a lookup map for attributes related to shadow DB.
         */
        private void buildShadowLookup(String path)
        {
            // Maps the first field of each shadow line to a map from column name to value, naming
            // field i with entry i of the shadow format. Example: "u1:*:19000:0:99999:7:::" splits
            // into six fields because the trailing empty ones are dropped, so format entries 1 to
            // 5 are used. A row with more fields than format entries throws.
            String data = null,tokens[] = null;
            File file = null;
            FileReader fileReader = null;

            BufferedReader brShadowFile = null;

            try{
                file = new File(path);
                fileReader = new FileReader(file);
                brShadowFile = new BufferedReader(fileReader);
            }
            catch (FileNotFoundException e)
            {
            throw new ConnectorException("File "+file.getAbsolutePath()+
                        " not found. "+e.getMessage(), null, e);        
            }

            try{
                while((data = brShadowFile.readLine())!= null)
                {
                    Map<String,String> attrList = new HashMap<String,String>();
                    tokens = null;

                    if(data.trim().equals(""))
                        continue;
                    final String finalData = data;
                    log.debug(()->"Tokenize shadow record: "+finalData);

                    tokens = data.split(":");
                    
                    for(int i=1;i<tokens.length;i++)
                    {
                        attrList.put(m_shadowDBFormat[i], tokens[i]);
                    }
                    shadowMap.put(tokens[0], attrList); //Keyed by accountid
                }
            }
            catch (IOException e) {
                throw new ConnectorException("Read failed for the file "
                        +file.getAbsolutePath()+" . "+e.getMessage(),null, e);
            }
            finally
            {
                try {
                    if(brShadowFile != null){
                        brShadowFile.close();
                        brShadowFile = null;
                    }
                } catch (IOException e) {
                    final File finalFile = file;
                    log.warn(()->"Cannot close the file "+finalFile.getAbsolutePath()
                            +" . "+e.getMessage());				
                }

            }
        }

        /**
         * Create a reverse lookup to determine which groups are connected to which users
         * based on the group file.
         */

        private void buildConnectionLookup(String path)
        {
            // Reads the group copy into two lookups: gid to group name, keeping the first name
            // seen for a gid, and member user to the groups that list it. Example:
            // "wheel:x:10:u1,u2" records 10 as wheel and adds wheel to the sets of u1 and u2.
            // "adm:x:4:" has three fields after the split and adds no member.
            String data = null,tokens[] = null, users[] = null;
            HashSet<String> groupSet = null;
            File file = null;
            FileReader fileReader = null;

            BufferedReader brGroupFile = null;

            try{
                file = new File(path);
                fileReader = new FileReader(file);
                brGroupFile = new BufferedReader(fileReader);
            }
            catch (FileNotFoundException e)
            {
            throw new ConnectorException("File "+file.getAbsolutePath()+
                        " not found. "+e.getMessage(), null, e);        
            }

            try
            {
                while((data = brGroupFile.readLine())!= null)
                {
                    final String finalData = data;
                    log.debug(()->"Tokenize group record: "+finalData);
                    tokens = data.split(":");
                    
                    if(tokens.length > 2)
                    {
                        if(!groupsInfo.containsKey(tokens[2]))
                        {
                            groupsInfo.put(tokens[2], tokens[0]);
                        }
                    }

                    if(tokens.length > 3)
                    {
                        users = tokens[3].split(",");
                        for(int x=0; x < users.length;x++)
                        {
                            groupSet = secConnectionLookup.get(users[x]);
                            if(groupSet == null)
                            {
                                groupSet = new HashSet<String>();
                                secConnectionLookup.put(users[x],groupSet);
                            }

                            groupSet.add(tokens[0]);
                        }
                    }
                }
            }
            catch (IOException e) 
            {
                throw new ConnectorException("Read failed for the file "
                        +file.getAbsolutePath()+" . "+e.getMessage(),null, e);
            }
            finally
            {
                try {
                    if(brGroupFile != null){
                        brGroupFile.close();
                        brGroupFile = null;
                    }
                } catch (IOException e) {
                    final String absPath = file.getAbsolutePath();
                    log.warn(()->"Cannot close the file "+absPath
                            +" . "+e.getMessage());
                }
            }
        }

        /**
         * Construct an aggregation object
         */
        Aggregation()
        {
            // Recreates the maps that the field initializers already made, and leaves userattrMap
            // null until init fills it.
            shadowMap = new HashMap<String, Map<String, String>>();
            groupsInfo = new HashMap<String, String>();
            secConnectionLookup = new HashMap<String, HashSet<String>>();
            userattrMap = null;
        }

        /**
         * Passes each user_attr line through getExtendedAttributeList. A later line for the same
         * user replaces the earlier one as a whole, not attribute by attribute.
         */
        private void buildUserAttrLookup(String path, Map<String /* user */ , Map<String /* user_attr */ , Object /* value */>> userattrMap)
        {
            String data = null;
            BufferedReader brUserAttrFile = null;
            File file = null;
            FileReader fileReader = null;

            try
            {
                file = new File(path);
                fileReader = new FileReader(file);
                brUserAttrFile = new BufferedReader(fileReader);

            }
            catch (FileNotFoundException e)
            {
                throw new ConnectorException("File " + file.getAbsolutePath() + " not found. " + e.getMessage(), null, e);
            }

            try
            {
                while ((data = brUserAttrFile.readLine()) != null)
                {
                    String finalData = data;
                    log.debug(() -> "Tokenize UserAttr record: " + finalData);
                    userattrMap.putAll(getExtendedAttributeList(data));
                }
            }
            catch (IOException e)
            {
                throw new ConnectorException("Error while reading the file " + file.getAbsolutePath() + " . " + e.getMessage(), null, e);
            }
            finally
            {
                // close user data file
                try
                {
                    if (brUserAttrFile != null)
                    {
                        brUserAttrFile.close();
                        brUserAttrFile = null;
                    }
                }
                catch (IOException e)
                {
                    File finalFile = file;
                    log.warn(() -> "Cannot close the file " + finalFile.getAbsolutePath() + " . " + e.getMessage());
                }
            }
        }

        /**
         * Gets the maximum number of failed logins allowed by the system
         * (the deny= setting) and, when it is set, builds the account lock
         * status lookup from the dumped lock status file.
         */
        private void buildActStatusLookup()
        {
            // Finds the deny= failure limit in the login configuration. If one is set, users whose
            // failure count reaches it are marked as locked in acctStatusMap. Without a limit, the
            // map is set to null. A grep status of 1, meaning no line matched, is only logged.
            String[] tokens = null;
            String[] finalOutput = null;
            boolean bMaxLimitSet = false;
            // default when no deny= limit is found
            int maxLoginLimit = 9999;
            CommandBuilder cmdObj = new CommandBuilder("get.loginsyslimit", config, m_defaultCommandInfo);
            Command cmd = cmdObj.buildCommand();

            String strStatus = null;

            // Get the system max login limit by adding grep deny= to the actual command
            String strSysLimitCmd = cmd.getCommandString();
            // add grep deny= to the command line
            strSysLimitCmd += " | grep deny=";
            // grep deny= is appended to the configured command, so only lines that name the limit
            // come back.
            cmd.setCommandString(strSysLimitCmd);
            m_objSshComm.setCommand(cmd.getCommandString());
            log.debug(() -> "Command- Get system max login limit: " + cmd.getCommandString());
            m_objSshComm.sshCommandExecute();
            String output = m_objSshComm.getResult();
            strStatus = m_objSshComm.getShellExecutionStatus();

            if (strStatus.equals("0") && output != null)
            {
                finalOutput = output.split("\\r?\\n");
                if (finalOutput != null)
                {
                    for (int count = 0; count < finalOutput.length; count++)
                    {
                        // skip the echoed command and commented lines
                        if (finalOutput[count].trim().contains("grep deny=") || finalOutput[count].trim().startsWith("#"))
                        {
                            continue;
                        }
                        // The first deny=N on a non-comment line wins: for "auth required
                        // pam_tally2.so deny=5 unlock_time=900" the limit is 5. Lines are split on
                        // single spaces only.
                        tokens = finalOutput[count].split(" ");
                        if (tokens != null)
                        {
                            for (int i = 0; i < tokens.length; i++)
                            {
                                if (tokens[i].startsWith("deny"))
                                {
                                    // will have something like deny=7
                                    tokens = tokens[i].split("=");
                                    if (tokens.length > 1)
                                    {
                                        maxLoginLimit = Integer.parseInt(tokens[1]);
                                        bMaxLimitSet = true;
                                        break;
                                    }
                                }
                            }
                            if (bMaxLimitSet)
                            {
                                break;
                            }
                        }
                    }
                }
                if (bMaxLimitSet)
                {
                    File actLockStatus = null;
                    // The lock status output is dumped, downloaded and its remote copy removed
                    // before parsing starts.
                    if (dumpDBFile("user_lock"))
                    {
                        log.debug(() -> "Command 'aggregation.lockstatus' successful. Output dumped into file:" + UNIX_LOCKSTATUS_DUMP_FILE);
                        actLockStatus = m_objSshComm.getFile(UNIX_LOCKSTATUS_DUMP_FILE);
                        removeFile(UNIX_LOCKSTATUS_DUMP_FILE);
                    }

                    String data = null;
                    boolean locked = false;

                    String userName = "";
                    String failedAttempts = "";
                    BufferedReader brActStatusFile = null;
                    FileReader fileReader = null;
                    try
                    {
                        fileReader = new FileReader(actLockStatus);
                        brActStatusFile = new BufferedReader(fileReader);
                    }
                    catch (FileNotFoundException e)
                    {
                        throw new ConnectorException("File " + actLockStatus.getAbsolutePath() + " not found. " + e.getMessage(), null, e);
                    }

                    try
                    {
                        // Initialize acctStatusMap
                        acctStatusMap = new HashMap<String, Boolean>();
                        if (isFaillockCommand)
                        {
                            // Faillock layout: a line ending in : starts a user's block, the line
                            // after it is a header and is skipped, and each further non-empty line
                            // is one failure. A user is recorded, as locked, only when the block
                            // ends with at least the limit; unlocked users are not added. Example
                            // with limit 3: "u1:", a header, three records, then "u2:" marks u1 as
                            // locked.
                            int failedCount = 0;
                            while ((data = brActStatusFile.readLine()) != null)
                            {
                                data = data.trim();

                                if (Util.isNotNullOrEmpty(data))
                                {
                                    // check last ":" means username
                                    if (data.endsWith(":"))
                                    {
                                        // if failed count reaches the max login limit then mark the user in userName as locked
                                        if (failedCount >= maxLoginLimit)
                                        {
                                            acctStatusMap.put(userName, true);
                                        }
                                        // reset the failed count
                                        failedCount = 0;
                                        // username
                                        userName = data.substring(0, data.length() - 1);
                                        // skip the line that follows the username
                                        data = brActStatusFile.readLine();
                                    }
                                    else
                                    {
                                        // it means failed login record
                                        failedCount++;
                                    }
                                }
                            }
                            // if failed count reaches the max login limit then mark the user as locked
                            if (failedCount >= maxLoginLimit && Util.isNotNullOrEmpty(userName))
                            {
                                acctStatusMap.put(userName, true);
                            }
                        }
                        else
                        {
                            // read first line
                            data = brActStatusFile.readLine();
                            // pam_tally2 layout as printed by the default awk command. The first
                            // two lines are skipped as the header; after that, lines alternate
                            // between user name and failure count. Example with limit 5: u1, 3,
                            // u2, 7 records u1 as unlocked and u2 as locked.
                            if (data != null && data.length() != 0)
                            {
                                // read the header
                                data = brActStatusFile.readLine();
                                while ((data = brActStatusFile.readLine()) != null)
                                {
                                    // First line will be user name and the second will contain
                                    // the failure attempts. *EXPECTATION*
                                    if (userName.length() == 0 && failedAttempts.length() == 0)
                                    {
                                        userName = data;
                                    }
                                    else
                                    {
                                        failedAttempts = data;
                                        String finalUsername = userName;
                                        String finalFailedAttempts = failedAttempts;
                                        log.debug(() -> "User:" + finalUsername + "Failures:" + finalFailedAttempts);
                                        if ((userName.length() > 0) && (failedAttempts.length() > 0))
                                        {
                                            // assume that the data is in right format and both values are set
                                            // parse the data here. Build the user -> boolean map
                                            int faillogins = Integer.parseInt(failedAttempts);
                                            locked = false;
                                            if (faillogins >= maxLoginLimit)
                                            {
                                                locked = true;
                                            }
                                            acctStatusMap.put(userName, locked);
                                        }
                                        else
                                        {
                                            log.debug(
                                                    () -> "Record ignored. User:" + finalUsername + "Failures:" + finalFailedAttempts);
                                        }
                                        // reset the variables
                                        userName = "";
                                        failedAttempts = "";
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        throw new ConnectorException("Error while reading the file " + actLockStatus.getAbsolutePath() + " . " + e.getMessage(), null, e);
                    }
                    finally
                    {
                        // close the file
                        try
                        {
                            if (brActStatusFile != null)
                            {
                                brActStatusFile.close();
                                brActStatusFile = null;
                            }
                            // delete the file
                            if (actLockStatus != null && actLockStatus.exists())
                            {
                                File finalActLockStatus = actLockStatus;
                                if (actLockStatus.delete())
                                {
                                    log.debug(() -> "Temporary file: " + finalActLockStatus.getAbsolutePath() + " is deleted.");
                                }
                                else
                                {
                                    log.warn(() -> "Failed to delete Temporary file: " + finalActLockStatus.getAbsolutePath());
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            File finalActLockStatus = actLockStatus;
                            log.warn(() -> "Cannot close the file " + finalActLockStatus.getAbsolutePath() + " . " + e.getMessage());
                        }
                    }
                }
                else
                {
                    // No limit means no lock information, so anything reading acctStatusMap has to
                    // handle null.
                    acctStatusMap = null;
                }
            }
            // Exit status 1 is only logged; any other non-zero status is an error
            else if (strStatus.equals("1"))
            {
                log.error(() -> "Maximum allowed fail attempts not specified. Command: " + cmd.getCommandString()
                        + " has no data or Command Failed with Output: " + output);
            }
            else
            {
                throw new InvalidResponseException("Failed to retrieve max login limit. Status: " + strStatus + " , Output: " + output,
                        "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
            }
        }

        /**
         * Provides a user record of the password file in the format given by the
         * account schema attributes.
         *
         * @return The user record.
         */
        AggrObject getAccount()
        {
            // Builds the next account record. Single-valued attributes are looked up in shadow,
            // then in user_attr, then in the passwd columns, and each later source that has the
            // attribute replaces the earlier value, so passwd wins. A value found but empty leaves
            // the attribute out. The multi-valued groups attribute comes from memberships plus the
            // primary group, sudoCommands comes from the sudo cache, and other multi-valued
            // attributes come from user_attr.
            AggrObject account = null;
            String attrValue = null;

            // Filling the attribute row from the user row
            String[] pwdRow = getPwdDBRow();

            if (pwdRow != null)
            {
                account = new AggrObject();

                Map<String, Object> attMap = new HashMap<String, Object>();
                Map<String, Object> userAttributes = null;

                account.identityAttr = pwdRow[0];
                //Replace GID with group name
                String primaryGroup = this.groupsInfo.get(pwdRow[3]);
                // Column 3 is taken as the primary gid whatever PwdDBFormat says. It is replaced
                // by the group name when the group file knows that gid.
                if (primaryGroup != null)
                {
                    pwdRow[3] = primaryGroup;
                }
                AggrObject finalAccount = account;
                log.debug(() -> "Filling attributes for account: " + finalAccount.identityAttr);

                //get shadow attribute hashmap
                Map<String, String> shadowAttributes = this.shadowMap.get(account.identityAttr);
                //get user_attr attributes hashmap
                if (userattrMap != null)
                    userAttributes = this.userattrMap.get(account.identityAttr);

                List<Schema.Attribute> schemaAttrs = acctSchema.getAttributes();
                Iterator<Schema.Attribute> schemaAttrsIter = schemaAttrs.iterator();
                Schema.Attribute attribute = null;
                while (schemaAttrsIter.hasNext())
                {
                    attribute = schemaAttrsIter.next();
                    attrValue = null;

                    Schema.Attribute finalAttribute = attribute;
                    log.debug(() -> "Current attribute=" + finalAttribute.getName());
                    if (attribute.isMulti())
                    {
                        if (attribute.getName().equals("groups"))
                        {
                            //get list of secondary connections
                            HashSet<String> consForAcct = secConnectionLookup.get(account.identityAttr);
                            if (consForAcct == null)
                            {
                                consForAcct = new HashSet<String>();
                            }
                            // The primary group is added to the set stored in the membership
                            // lookup itself. The list is copied from a HashSet, so the group order
                            // is not defined.
                            consForAcct.add(pwdRow[3]);
                            if (consForAcct != null)
                                attMap.put(attribute.getName(), new ArrayList<String>(consForAcct));
                        }
                        else if ("sudoCommands".equals(attribute.getName()))
                        {
                            populateSudoCommands(account.identityAttr, attMap);
                        }
                        else
                        {
                            if (userAttributes != null)
                            {
                                ArrayList<String> userAttrValues = (ArrayList<String>) userAttributes.get(attribute.getName());
                                if (userAttrValues != null)
                                    attMap.put(attribute.getName(), userAttrValues);
                            }
                        }
                        // Multi-valued attributes never go through the single-value sources below.
                        continue;
                    }
                    else if (shadowAttributes != null)
                    {
                        //Match the attribute name with the keys in shadow attributes hashmap
                        attrValue = shadowAttributes.get(attribute.getName());
                        if (attrValue != null)
                        {
                            String finalAttrValue = attrValue;
                            log.debug(() -> "Found in Shadow, value: " + finalAttrValue);
                        }
                        //If null, move to next check
                    }
                    if (userAttributes != null)
                    {
                        ArrayList<String> userAttrValues = (ArrayList<String>) userAttributes.get(attribute.getName());
                        if (userAttrValues != null)
                        {
                            // Remove the surrounding [ ] of the list's string form
                            int len = userAttrValues.toString().length();
                            // A user_attr list is turned back into text by stripping the brackets
                            // from its toString: [r1, r2] becomes "r1, r2".
                            attrValue = userAttrValues.toString().substring(1, (len - 1));
                            String finalAttrValue = attrValue;
                            log.debug(() -> "Found in user_attr, value:" + finalAttrValue);
                        }

                    }
                    //If null, move to next
                    int kwdIndex = -1;

                    //Search for attribute name in /etc/password keyword list
                    if ((kwdIndex = m_pwdDBFormat.indexOf(attribute.getName())) != -1)
                    {
                        //Get attribute value on the index found from user row values
                        if (kwdIndex < pwdRow.length)
                        {
                            attrValue = pwdRow[kwdIndex];
                            String finalAttrValue = attrValue;
                            log.debug(() -> "Found in passwd, value:" + finalAttrValue);
                        }
                    }
                    if (attrValue != null)
                    {
                        // Empty values are left out of attMap
                        if (!attrValue.isEmpty())
                        {
                            attMap.put(attribute.getName(), attrValue);
                        }
                    }
                    else
                    {
                        // An attribute found in no source is still put, with null as its value.
                        attMap.put(attribute.getName(), attrValue);
                    }
                }
                if (account.identityAttr != null)
                {
                    //get lock status and put in attribute list
                    boolean lockStatus = false;
                    boolean disableStatus = false;
                    // The lock and disable flags come from getAccountStatus and are always added,
                    // together with lastLogin when it is known.
                    AccountStatus accountStatus = getAccountStatus(shadowAttributes, userAttributes, account.identityAttr);
                    final boolean finalLockStatus = lockStatus;
                    log.debug(() -> "Lock status for account:" + finalLockStatus);
                    final boolean finalDisableStatus = disableStatus;
                    log.debug(() -> "Disable status for account:" + finalDisableStatus);
                    //put lock status and disable status in attribute list
                    attMap.put("*locked*", accountStatus.getLockStatus());
                    attMap.put("*disabled*", accountStatus.getDisableStatus());
                    //get Last Login Time information
                    getLastLoginTimeInformation(attMap, account.identityAttr);
                }
                account.attMap = attMap;
            }
            return account;
        }

        /**
         * Provides a group record of the /etc/group file in the format given by the
         * group schema attributes.
         *
         * @return The group record.
         */
        AggrObject getGroup()
        {
            // Builds the next group record from the columns named in GroupDBFormat; the members
            // column stays as the file's comma-separated text. sudoCommands is looked up under "%"
            // followed by the group name, the form sudoers uses for groups.
            String[] grpRow;
            AggrObject group = null;
            int kwdIndex;
            //  Filling the attribute row from the group row
            grpRow = getGroupDBRow();

            if (grpRow != null)
            {
                group = new AggrObject();

                Map<String, Object> attMap = new HashMap<String, Object>();

                group.identityAttr = grpRow[0];
                AggrObject finalGroup = group;
                log.debug(() -> "Filling attributes for group: " + finalGroup.identityAttr);

                List<Schema.Attribute> schemaAttrs = grpSchema.getAttributes();
                Iterator<Schema.Attribute> schemaAttrsIter = schemaAttrs.iterator();
                while (schemaAttrsIter.hasNext())
                {
                    Schema.Attribute attribute = schemaAttrsIter.next();
                    kwdIndex = -1;

                    log.debug(() -> "Current attribute: " + attribute.getName());
                    //Search for attribute name in /etc/group's keyword list
                    if ((kwdIndex = m_groupDBFormat.indexOf(attribute.getName())) != -1)
                    {
                        //Get attribute value on the index found from group row values
                        if (kwdIndex < grpRow.length)
                        {
                            int finalKwdIndex = kwdIndex;
                            log.debug(() -> "Attribute value: " + grpRow[finalKwdIndex]);
                            attMap.put(attribute.getName(), grpRow[kwdIndex]);
                        }
                    }


                    if ("sudoCommands".equals(attribute.getName()))
                    {
                        populateSudoCommands("%" + group.identityAttr, attMap);
                    }
                }
                group.attMap = attMap;
            }
            return group;
        }



    }

}
