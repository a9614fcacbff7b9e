package eldevan.connector.unix;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.Result;

public class UnixConnector extends AbstractConnector {

    private static ConnectorLogger log = new ConnectorLogger(
        UnixConnector.class);

    /**
     * When set, reads skip the account lock status.
     */
    protected boolean skipAccountLockStatus;

    /**
     * Whether the current operation is an account create.
     */
    protected boolean isCreateAccount;

    /**
     * Unix Shell communication Object.
     */
    protected SshCommunicator m_objSshComm;

    protected Map<String, Object> m_defaultCommandInfo;

    private List<Item> finalItems;

    // these are unix connector's native supported attributes - groupid, dupgid
    public Result updateGroup(String groupName,
                              List<Item> items) {
        Result result = new Result(Result.Status.Committed);
        checkForListAttribute(groupName, items, false, false);
        // The loop runs over finalItems, not the items argument. Each item runs its own command,
        // so a failure throws after earlier items were already applied on the host.
        for (Item current_item:finalItems) {
            List<Item> item_list;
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
                // Only the first dupgid item goes along with groupid. This is why the dupgid item
                // is skipped as its own entry.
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
            // The message is built in a lambda, so the command string is only assembled when debug
            // logging needs it.
            log.debug(() -> "Command - Update Group: " +
                cmd.getCommandString());
            // Command executed
            String strResult = m_objSshComm.sshCommandExecute();
            String strStatus = m_objSshComm.getShellExecutionStatus();
            // matches() must match the whole string, so only an exit status of exactly "0" counts
            // as success. "00" or a status with surrounding whitespace throws.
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
                // Set only after createAccount returns without throwing. The read below then sees
                // it and leaves out the lock status.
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
        // A failed result or skipReadOnCreate skips the read. A null map from read leaves the
        // result without an object.
        if (!result.isFailed() && !skip_read_on_create) {
            log.debug(() -> "Updating object to be returned in result by " +
                "performing read on " + nativeIdentifier);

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
     * Runs the change.password command to set aging attributes. isCreateAccount decides whether a
     * failed status throws or is only reported.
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
        // When the builder added no options, no command runs. The status stays "0" and a Committed
        // result is returned.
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
                // Outside account create, a failure here throws. During create, the account
                // already exists, so the failure is only logged and reported.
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
                    // The lambda reads finalStrStatus because strStatus is reassigned above and so
                    // is not effectively final.
                    log.warn(() -> "Error while setting aging attributes." +
                        " Status: " + finalStrStatus + " , Output: " + output);
                    // The create still returns a result built as Committed. The aging failure
                    // appears only as this added text.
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
                // A null ConnectorCode skips the hint. The code is compared without regard to
                // case, so "linux" also matches.
                if (null != connectorCode &&
                    connectorCode.equalsIgnoreCase("LINUX") &&
                    strStatus.matches("254")) {
                    // For LINUX, status 254 gets the passwd hint added to the output that goes
                    // into the exception.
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
        Result result = new Result(Result.Status.Committed);
        try {
            m_objSshComm.init(config);
            unixLogin();
            CommandBuilder cmdObj = new CommandBuilder("unlock.account",
                config, m_defaultCommandInfo);
            final Command cmd = cmdObj.buildCommand(nativeIdentifier);

            String connectorCode = config.getString("ConnectorCode");
            // Only for LINUX, " --reset" is appended to the built unlock command before it is
            // sent.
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

}
