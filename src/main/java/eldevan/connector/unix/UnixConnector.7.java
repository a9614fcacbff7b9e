package eldevan.connector.unix;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.Result;

public class UnixConnector extends AbstractConnector{
	
	private static ConnectorLogger log;
	
	//Communicator Object handles all the communication with target system.
	protected SshCommunicator m_objSshComm = null;
	// UNIX host name or IP address
	protected String m_hostName;
	
	//m_isSudoUser is to determine if account used to perform admin operations is sudo
	protected boolean m_isSudoUser = false;
	//m_defaultCommandInfo holds the default command information
	protected Map<String, Object> m_defaultCommandInfo;
	
	
	 
	/**
	 * Checks a Unix password operation's output to determine if it was successful
	 * @param strResult	- The entire password operation's output.
	 * @return			- true if operation was successful, false otherwise.
	 */
	private Boolean CheckPasswdSuccess(String strResult)
	{
	
		String NoOutput = (String)config.getString("NoOutput");

		//Check the configured success messages
		List lstSuccessMsgs = (ArrayList) config.getAttribute("PasswdSuccess");
		// The first configured message decides. A NoOutput entry returns here even if later
		// messages would have matched, so its position in the list matters.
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
				// The shell prompt is stripped first, so output made up of the prompt alone counts
				// as no output.
				String strtemp = m_objSshComm.removeResultPrompt(strResult).trim();
				if (strtemp.length() == 0)
				return true;
				else
				return false;
			}
		}

		// An empty success list always gives false.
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
				// A null ConnectorCode falls through to the interactive path.
				if ((connectorCode != null) && connectorCode.equalsIgnoreCase("LINUX") && !interactiveSetPassword) {
				    setPasswordNonInteractive(nativeIdentifier, newPassword, currentPassword);
				    return;
				}
		
		int passwdPrompt = 0;
		String strCommand = null;
		
		// Cleared on every call so the flag from an earlier run cannot mark the first answer as
		// the last prompt.
		m_objSshComm.setLastPasswordPrompt(false);
		
			
				// prepare and execute the set password command
			
			CommandBuilder cmdObj = new CommandBuilder("change.password",config,m_defaultCommandInfo);
			Command cmd = null;
			
			// For a self change the account is logged in as itself, so the command is built
			// without the identifier. An admin reset names the target account.
			if(currentPassword !=null){
					cmd = cmdObj.buildCommand();	
				}else{
					cmd = cmdObj.buildCommand(nativeIdentifier);
					}
				
					strCommand = cmd.getCommandString();	
			// This is a final copy of the built command, for the lambda and the error hint.
			// strCommand is later overwritten with password answers, which must not reach the log
			// or the exception.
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
			// Basic errors are checked on the first output, before any prompt is answered.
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
							
			for (Iterator iterator = mpPrompts.entrySet().iterator();iterator.hasNext();)
			{
				Map.Entry entPromptMap = (Map.Entry) iterator.next();
				
				// answer the first matching prompt of this group, then go on to the next group
				for (Iterator iterator1 = ((Map)entPromptMap.getValue()).entrySet().iterator();iterator1.hasNext();)
				{
					Map.Entry entPrompt = (Map.Entry) iterator1.next();
					// Matching is by substring of the trimmed output. strResult is replaced after
					// each answer, so each later group is checked against the newest output only.
					if (strResult.trim().indexOf(((String)entPrompt.getKey()).trim()) != -1)
					{
						if (((String)entPrompt.getValue()).compareTo("NewPassword") == 0)
						{
							strCommand = newPassword;
							// Counts NewPassword answers; the second one is the retype, which is
							// flagged as the last password prompt.
							passwdPrompt++;
						}
						else if (((String)entPrompt.getValue()).compareTo("CurrentPassword") == 0)
						strCommand = currentPassword;	
						 
						else if (((String)entPrompt.getValue()).compareTo("SshUserPassword") == 0){		
							// get the password for the sshUser and then pass.	
							strCommand = config.getString("SudoUserPassword");
						}
						else {
							// This gives CheckPasswdErrors the chance to raise its own error
							// before the generic one.
							CheckPasswdErrors(strResult, strCommand);
							throw new InvalidResponseException("Unexpected input parameter "+ (String)entPrompt.getValue()+ " found on the prompt.","a) Make sure application configuration attribute 'PasswdPrompts' is set correctly. ",null);
							
						}
				
						// Only setLastPasswordPrompt belongs to this if; setCommandPart, the
						// execute and the break run for every matched prompt, whatever the
						// indentation suggests.
						if (passwdPrompt == 2)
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
						m_objSshComm.setCommandMultiPart(false); 
						// command to get the shell status of the intermediate command executed
						String strStatus = m_objSshComm.getShellExecutionStatus();
						// matches needs the whole status to be exactly "0"; any other text,
						// including surrounding spaces, counts as failure.
						if (!strStatus.matches("0")) {
							throw new InvalidResponseException("Command failed. Status: "
									+ strStatus + " , Output: " + strResult,
									"Make sure standalone command works with the UNIX terminal. The standalone command is - "+ strCmd, null);
						}
			} else {
				// The output did not end with the shell prompt, so either a prompt went unanswered
				// or the output was read before the command finished.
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
		
		// A configured prefix wins over the default in commandNames.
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
			sudoCmdPrefix=m_objSshComm.getSudoCommand();
			//append sudocommand to the original command.
			passwdCommand = sudoCmdPrefix.concat(" ").concat(passwdCommand);
		}

		// In case new password includes Special characters , escape it with character escape string
		// If REGEX is provided in application configuration use it else use the default string
		newPassword = addEscapeChars(newPassword);
		// Escaping comes after the sudo prefix is added, so only the passwords are escaped. A null
		// current password stays null, so the branch below still sees a reset.
		currentPassword = addEscapeChars(currentPassword);

		// The passwords are piped into the change password command; the new
		// password is entered twice.
		StringBuilder command = new StringBuilder();
		// This holds the same command with one "****" per password; it is the only form logged or
		// shown in the error.
		StringBuilder dummyCommand = new StringBuilder();
		List passwords = new ArrayList();
		passwords.add(newPassword);
		if(currentPassword == null){
			command.append(chgPwdPrefix).append(" ").append(newPassword).append(" ").append(newPassword).append(" | ");
			dummyCommand.append(chgPwdPrefix).append(" ").append("****").append(" ").append("****").append(" | ");
		}else{
			command.append(chgPwdPrefix).append(" ").append(currentPassword).append(" ").append(newPassword).append(" ").append(newPassword).append(" | ");
			passwords.add(currentPassword);
			dummyCommand.append(chgPwdPrefix).append(" ").append("****").append(" ").append("****").append(" ").append("****").append(" | ");
		}
		// The new password is piped ahead of the change command, for example "P new new | C" for a
		// reset and "P cur new new | C" for a self change, where P is the prefix and C is the
		// change command.
		String finalCommand =command.toString() + passwdCommand;
		
		if(m_isSudoUser){
			// The communicator must not add sudo itself. For a reset, the prefix already sits on
			// the change command after the pipe.
			m_objSshComm.disableIsSudoUserFlag();
		}
		
		m_objSshComm.setCommand(finalCommand);
		m_objSshComm.setPasswordList(passwords);
		
		
		// Show the dummy command in the debug message
		log.debug(() -> "Command being executed: " + dummyCommand);

		String strResult = m_objSshComm.sshCommandExecute();

		//After running sudo command, enable isSudoUser back to true
		if (m_isSudoUser && (currentPassword == null)) {
			// The sudo flag is restored only for an admin reset.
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
		// A null password is returned unchanged.
		if(password != null) {
			String chgPwdRegex=config.getString("change.password.regex");
			try {
				if (chgPwdRegex != null) {
					// The replacement puts a backslash before group 1, so a configured regex must
					// define capturing group 1.
					password = password.replaceAll(chgPwdRegex, "\\\\$1");
				} else {
					// By default every character other than an ASCII letter or digit is escaped,
					// so "a#b c" becomes "a\#b\ c".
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
		
		long startTime = System.currentTimeMillis();
		Result result = null;
		try {
			// The result is Committed from the start; failure is reported only by a thrown
			// exception.
			result = new Result(Result.Status.Committed);
			
			//Prevent operation if Change Password on disabled accounts and flag is set as true
			denyChangePasswordForDisabledAccount(nativeIdentifier);			
			
				
				// set ssh communicator parameters 
				m_objSshComm.init(config);
				
				
				//log in as the admin user for a reset, or as the account itself for a self change
				if(currentPassword == null) {
					unixLogin();
				}
				
				else {
				 selfUnixLogin(nativeIdentifier, currentPassword);
				}
			
				//Execute Set Password command
				setPasswordSsh(nativeIdentifier,newPassword,currentPassword, result);
			

			// preexpire after setting the password if requested.
			
			if ((options != null) && (options.get("preExpire") != null) && (Boolean) options.get("preExpire")) {
				// When pre-expire is requested it replaces permanent mode. Without it, only an
				// admin reset is made permanent.
				setPasswordInResetMode(nativeIdentifier);
			} else {
				// admin reset: make the password permanent
				if (currentPassword == null) {
					setPasswordPermanentMode(nativeIdentifier);
				}
			}
			
		} catch (ConnectorException e) {
			log.error(() -> "Failed to set the password for the account: "+ nativeIdentifier + " , on the host: "+ m_hostName + " . " + e.getMessage(), e);
			// Connector exceptions are rethrown unchanged; anything else is wrapped below with the
			// account and host.
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to set the password for the account: "+ nativeIdentifier + " , on the host: "+ m_hostName + " . " + e.getMessage(), null, e);
			log.error(() -> ex.getMessage(), ex);
			throw ex;
		}
		
		// The timing is logged only when the operation succeeds.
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
		
		if(skipChangePasswordForDisabledAccount){
			// Get all user attributes for the given account
			Map attMap = read(nativeIdentifier);
			
			// Access is denied only when "*disabled*" is present and true. A null map or a missing
			// key lets the change go ahead.
			if(attMap != null && attMap.get("*disabled*")!=null &&(Boolean)attMap.get("*disabled*")){
				throw new InvalidRequestException("Failed to set the password for the account: '"+nativeIdentifier+ "', on the host: '"+config.getString("host")+"'. Change password operation is not allowed for the disabled account.", null, null);
			} 
		}
		
	}
}
