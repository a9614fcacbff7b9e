package eldevan.connector.unix;
import connector.common.logging.ConnectorLogger;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.Item;

/**
 * <font size="2">This is the UNIX Connector. This connector reads/manages users
 * and groups on the target system, together with their sudo commands.
 *
 */
public class UnixConnector extends AbstractConnector {
	
	private static ConnectorLogger log = ConnectorLogger.getLogger(UnixConnector.class);
	/**
	 * Exit codes are kept as strings, so they are compared with the command's exit status as text,
	 * not as numbers.
	 */
	protected static final String EXITSUCCESS = "0";
	protected static final String NORECORDFOUND = "1";
	/**
	 * NOGROUPFOUND and NOUSERFOUND share the value "2", so the exit code alone cannot tell a
	 * missing group from a missing user.
	 */
	protected static final String NOGROUPFOUND = "2";
	protected static final String NOUSERFOUND = "2";
	protected static final int MAX_PASSWD_PROMPT = 2;
	protected static final String ATTR_PASSWORD = "Password";// password
	protected static final String ATTR_SKIP_READ_ON_CREATE = "skipReadOnCreate";
	protected static final String ATTR_VERIFYPASSWORD = "Verify Password";
	protected static final String UNIX_SHADOW_ENT = "shadow";
	protected static final String UNIX_USERATTR_ENT = "user_attr";
	protected static final String UNIX_LOCKSTATUS_ENT = "user_lock";
	protected static final String ATTR_HOST = "host";
	protected static final String ATTR_UNIX_SERVER_HOST = "UnixServerHost";
	protected static final String ATTR_SSH_PORT = "SshPort";
	protected static final String ATTR_SUDO_USER = "SudoUser";
	protected static final String ATTR_SUDO_USER_PASSWD = "SudoUserPassword";
	protected static final String ATTR_IS_SUDO_USER = "IsSudoUser";
	protected static final String ATTR_NOOUTPUT = "NoOutput";
	protected static final String ATTR_NEW_PASSWD = "NewPassword";
	protected static final String ATTR_CURRENT_PASSWD = "CurrentPassword";
	protected static final String ATTR_SSH_USER_PASSWD = "SshUserPassword";
	protected static final String ATTR_CONNECTOR_CODE = "ConnectorCode";
	protected static final String ATTR_PASSWD_BASIC_ERROR = "PasswdBasicErrors";
	protected static final String ATTR_PASSWD_ERROR = "PasswdErrors";
	protected static final String ATTR_PASSWD_SUCCESS = "PasswdSuccess";
	protected static final String ATTR_PASSWD_PROMPT = "PasswdPrompts";
	protected static final String ATTR_GROUP_DB_FORMAT = "GroupDBFormat";
	protected static final String ATTR_PWD_DB_FORMAT = "PwdDBFormat";
	protected static final String ATTR_SHADOW_DB_FORMAT = "ShadowDBFormat";
	protected static final String ATTR_USER_DB_FORMAT = "user_attrDBFormat";
	protected static final String ATTR_GROUPS = "groups";
	protected static final String ATTR_GROUP_ID = "groupid";
	protected static final String ATTR_DUP_GID = "dupgid";
	protected static final String ATTR_LASTLOGIN = "lastLogin";
	/**
	 * Prints each argument on its own line, so several values can be fed to a command one per line
	 * without an interactive prompt.
	 */
	protected static final String DEFAULT_NON_ITERACTIVE_COMMAND = "printf \"%s\\n\"";
	/**
	 * Captures each single non-alphanumeric character as group 1, so a replacement can prefix
	 * every special character in a password.
	 */
	protected static final String REGEX_PASSWORD_ESCAPE = "([^a-zA-Z0-9])";
	protected static final String ATTR_CMD_PREFIX = "CmdPrefix";
	protected static final String ATTR_INTERACTIVE_SET_PASSWORD = "interactiveSetPassword";
	protected static final String ATTR_SUDOCOMMANDS="sudoCommands";
	protected static final String SPACE=" ";
	/**
	 * Already padded with spaces, so commands can be joined with it directly.
	 */
	protected static final String PIPE=" | ";
	protected static final String SUDO="sudo";
	protected boolean skipAccountLockStatus = false;
	
	protected static final String EXITERR = "254";
	protected static final String FAILLOCK = "faillock"; // default command to check for account lock status
	
	/**
	 * In sudoers syntax, a leading % marks the name as a group rather than a user.
	 */
	protected static final String SUDOERS_GROUP_SPECIFIER="%";
	
	protected static final String ATTR_DENY_CHANGE_PASSWORD_FOR_DISABLED_ACCOUNT = "denyChangePasswordForDisabledAccount";
	/**
	 * Fixed mask to show in place of a real password value.
	 */
	protected static final String PASSWORD = "********";
	
	
	protected boolean isCreateAccount = false;
	protected Aggregation aggregation=null;
	protected SshCommunicator m_objSshComm=null;
	protected String m_hostName="";
	/**
	 * Commands are assumed to run through sudo on a remote host unless configuration sets
	 * otherwise.
	 */
	protected boolean m_isSudoUser=true;
	protected boolean m_isRemoteHost=true;
	protected Map<String,Object> m_defaultCommandInfo=new HashMap<String,Object>();
	protected List<String> m_user_attrDBFormat = null;
	protected String USER_ATTR_FILE_DEF_UNIX_PATH = null;
	
	/*
	 * Default Unix attributes
	 */
	protected String[] DEF_SHADOW_DB_FORMAT = null;
	protected List<String> DEF_PWD_DB_FORMAT = null;
	protected List<String> DEF_GROUP_DB_FORMAT = null;
	protected List<String> DEF_USER_ATTR_DB_FORMAT = null;
	protected Map<String, Boolean> acctStatusMap = null;
	protected Map<String, String> acctLastLoginMap = null;
	protected String RUN_FOR_CONNECTOR = "";
	/*
	 * Dump file config
	 */
	protected String UNIX_ACCOUNT_DUMP_FILE = "spt_tmp_users";
	/**
	 * These names are not final and are set by field initializers, which run before the
	 * constructor body, so they are already in place when appendTimeToFileName() is called.
	 */
	protected String UNIX_GROUP_DUMP_FILE = "spt_tmp_groups";
	protected String UNIX_SHADOW_DUMP_FILE = "spt_tmp_shadow";
	protected String UNIX_USERATTR_DUMP_FILE = "spt_tmp_userattr";
	protected String UNIX_LOCKSTATUS_DUMP_FILE = "spt_tmp_lockstatus";
	protected String UNIX_LASTLOGIN_DUMP_FILE = "spt_tmp_lastlogin";
	
	protected String UNIX_GET_GROUP= "get.group";
	
	protected String UNIX_LASTUPDATE_DUMP_FILE = "spt_tmp_lastupdate";
	
	protected Map<String, Map<String,Object>> accounts = new HashMap<String, Map<String,Object>>();
	protected Map<String,Map<String,Object>> groups = new HashMap<String,Map<String,Object>>();
	
	protected String commandAliasName=null;
	protected String sudoFileToScan=null;
	protected File sudoersFileLocalPath=null;
	protected Map<String, Set<String>> sudoCommandsCache=null;
	protected List<String> tagSpecList=null;
    private static final String SKIP_USER_ALIAS = "skipUserAlias";
    private static final String SKIP_COMMAND_ALIAS = "skipCommandAlias";
    private static final String SUDOERS_FILE = "sudoersfile";
    private static final String SUDOCMDFILES = "sudoCmdFiles";
    private static final String USER_ALIAS = "User_Alias";
    private static final String CMD_ALIAS = "Cmnd_Alias";	
    
    private static final String SYSTEM_SUDOERS_FILE = "/etc/sudoers";
	
	private int m_nUserPage;
	private int m_nGroupPage;
	private boolean m_bMoreUsers1;
	private boolean m_bMoreGroups;	
	private boolean m_isLogin=false;
	private String[] m_shadowDBFormat=null;
	private List<String> m_pwdDBFormat=null;
	private List<String> m_groupDBFormat=null;
	private Iterator<Map<String,Object>> it=null;
	private List<Item> finalItems=null;
	private File usrFileLocalPath = null;
	private File grpFileLocalPath = null;
	private File shadowFileLocalPath = null;
	private File user_attrFileLocalPath = null;
	/*
	 * SUDOERS DUMP FILE NAME
	 */
	private String unixSudoersDumpFile = "spt_tmp_sudoers"; 
	private boolean isFaillockCommand;

	public UnixConnector() {
		super();
		m_objSshComm = new SshCommunicator();
		// User and group listings both start at page 1 and are flagged as having more entries
		// before anything is read.
		this.m_bMoreUsers1 = true;
		this.m_bMoreGroups = true;
		this.m_nUserPage = 1;
		this.m_nGroupPage = 1;
		aggregation = new Aggregation();
		// Runs last, after the SSH communicator and aggregation exist and all field initializers
		// have been applied.
		appendTimeToFileName();
	}

}
