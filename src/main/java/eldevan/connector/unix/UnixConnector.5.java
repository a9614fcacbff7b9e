package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class UnixConnector extends AbstractConnector {
	private static ConnectorLogger log;

	protected SshCommunicator m_objSshComm;
	protected String m_hostName;
	protected boolean m_isSudoUser;
	protected Map<String, Object> m_defaultCommandInfo;
	private boolean m_isLogin;
	
	/**
	 * Verifies the credentials with a direct SSH login, then returns the result of read() for the
	 * same identity. Configuration problems are thrown before any connection is attempted.
	 */
	public Map<String, Object> authenticate(String identity, String password) throws AuthenticationFailedException {
		Map<String, Object> resultsMap;
		try {
			String sshPort = config.getString("SshPort");
			
			m_hostName = config.getString("host");
			// The fallback key is used only when "host" is absent (null). An empty "host" is not
			// replaced, so it fails the check below.
			if( m_hostName == null ) {
				m_hostName = config.getString("UnixServerHost");
			}
			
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
			
			// Closes any session still open so that the login below starts fresh.
			if (m_isLogin != false)
				unixLogoff();
			
			// The session is closed right after a successful login. It only proves that the
			// credentials work, and nothing runs over it.
			m_objSshComm.sshLogin(m_hostName, portNo, identity, password, true);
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
	
	public Result disable(String nativeIdentifier, Map<String, Object> options) {
		Result objResult = new Result(Result.Status.Committed);

		try {
			// The communicator is initialised from the current config and logged in on every call,
			// before any command is sent.
			m_objSshComm.init(config);
			unixLogin();
			
			CommandBuilder cmdObj = new CommandBuilder("disable.account", config, m_defaultCommandInfo);			
			Command cmd = cmdObj.buildCommand(nativeIdentifier);
			m_objSshComm.setCommand(cmd.getCommandString());
			
			log.debug(() -> { return "Command - Disable Account: " + cmd.getCommandString();});
			
			String strResult = m_objSshComm.sshCommandExecute();
			String strStatus = m_objSshComm.getShellExecutionStatus();
			// matches() compares the whole string, so only an exact "0" counts as success. Values
			// such as "00" or " 0" are treated as failures.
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
	
	public Result update(String nativeIdentifier, List<Item> items) {
		Result objResult = new Result(Result.Status.Committed);

		try {
			m_objSshComm.init(config);
			
			unixLogin();
			
			// An objectType other than "account" or "group" runs no command and still returns the
			// Committed result.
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
	 * Expects the communicator to be initialised and logged in already, as delete() does. No
	 * session is opened here.
	 */
	public Result deleteAccount(String userName, Map<String, Object> options) {
		Result objResult = new Result(Result.Status.Committed);
		
		CommandBuilder cmdObj = new CommandBuilder("delete.account", config, m_defaultCommandInfo);		
		Command cmd = cmdObj.buildCommand(userName, options);
		m_objSshComm.setCommand(cmd.getCommandString());
		
		log.debug(() -> { return "Command - Delete Account: " + cmd.getCommandString();});
							
		String strResult = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		// Any exit status other than exactly "0" fails with the command text in the suggestion, so
		// it can be rerun by hand.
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
	 * Expects the same prepared session as deleteAccount. The group name is the only command
	 * input, and no options are passed.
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

	public Result delete(String nativeIdentifier, Map<String, Object> options) {
		Result objResult = new Result(Result.Status.Committed);

		try {
			m_objSshComm.init(config);
			
			unixLogin();

			// An objectType other than "account" or "group" deletes nothing and still returns the
			// Committed result.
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
	
	public Map<String, Object> read(String nativeIdentifier) {
		// Reading a single object is not supported here; always returns null.
		Map<String, Object> returnMap = null;
		
		return returnMap;
	}
}
