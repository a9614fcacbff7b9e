package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

public class UnixConnector extends AbstractConnector {

	private static ConnectorLogger log = ConnectorLogger.getLogger(UnixConnector.class);
	protected SshCommunicator m_objSshComm;
	protected String m_hostName;
	protected boolean m_isSudoUser;
	protected Map<String, Object> m_defaultCommandInfo;
	protected List<String> DEF_GROUP_DB_FORMAT;
	protected String UNIX_GET_GROUP;
	private boolean m_isLogin;
	private List<String> m_groupDBFormat;
	
	/**
	 * Reads one group entry and maps its colon-separated columns to the "group" schema attributes.
	 * The result may be empty when there is no schema or no attribute matches a column.
	 */
	public Map<String, Object> readGroup(final String nativeIdentifier) {
		Map<String, Object> attMap = null;
		// GroupDBFormat lists the column names of a group file entry in order. It may be absent,
		// in which case the default is used, or a List; any other type is rejected.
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
		// The group name is passed to the command template built from UNIX_GET_GROUP.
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
		if (strStatus.equals("0") && output != null) {
			Schema grpSchema = config.getSchema("group");
			String[] grpRow = null;
			try {
				// split drops trailing empty strings. With format [name, passwd, gid, members],
				// "staff:x:50:" yields 3 columns, so gid maps to "50" and members is left out of
				// the map.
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
					// An attribute is set only if it appears in the format and its column exists
					// in this row.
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
				// The command is quoted so the same command can be run by hand on the host.
				throw new InvalidResponseException("Command failed. Cannot collect group's attribute information." + " Status: " + strStatus + ". Output: " + output,
					"Make sure standalone command works with the UNIX terminal. " + "The standalone command is - " + command, null);
			}
		}
		return attMap;
	}
	
	/**
	 * Shallow copy; a null map stays null.
	 */
	private Map<String, Object> copy(Map<String, Object> obj) {
		HashMap map = obj != null ? new HashMap<String, Object>(obj) : null;
		return map;
	}
	
	/**
	 * Opens the shared SSH session at most once. It is a no-op while m_isLogin is true.
	 */
	protected void unixLogin() {
		if (!m_isLogin) {
			String sshPort = config.getString("SshPort");
			String userName = config.getString("SudoUser");
			String userPasswd = config.getString("SudoUserPassword");
			// "host" takes precedence; "UnixServerHost" is used only when "host" is null.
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
			// Values are trimmed only after the empty checks, so " 22 " parses as port 22.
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
			m_objSshComm.sshLogin(m_hostName, portNo, userName, userPasswd, false);
			m_objSshComm.sshShellStart();
			m_objSshComm.setShellPrompt();
			// This is set only after the shell and prompt are ready, so a failure here lets the
			// next call retry the login.
			m_isLogin = true;
		}
	}
	/**
	 * Replaces any open session with one logged in as the given identity, using its current
	 * password. The config checks match unixLogin.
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
	
	protected void unixLogoff() {
		// The session output is dumped before closing, while it is still available.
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
			// If closing throws, m_isLogin stays true.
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
	 * Returns true or throws; it never returns false.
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
	
	public void testConnection() {
		try {
			// The communicator must be initialised from config before logging in.
			m_objSshComm.init(config);
			unixLogin();
			unixTestSshCommunication();
		} catch (ConnectorException e) {
			log.error(()->{
				return "TestConnection failed. " + e.getMessage();
			}, e);
			// Connector exceptions pass through unchanged; anything else is wrapped with the host
			// name.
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
	 * PasswdBasicErrors maps an output substring to a message. The first entry, in map iteration
	 * order, whose key occurs in the output throws, and the message includes the command.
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
	 * Same matching as CheckPasswdBasicErrors, using PasswdErrors, but without the command
	 * suggestion.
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
}
