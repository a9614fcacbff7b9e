package eldevan.connector.unix;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

public class UnixConnector extends AbstractConnector {
    /**
     * Logger.
     */
    private static ConnectorLogger log;

    ////////////////////////////////////////////////////////////////////////
    //
    // FIELDS
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Holds the default command names and command info of the connector.
     */
    protected Map<String, Object> m_defaultCommandInfo;

    protected String UNIX_GET_GROUP;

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

      // Starts as Committed. Failures only add messages to it or come from setPasswordSsh changing
      // it.
      Result connResult = new Result(Result.Status.Committed);

      /* Since the account was already created successfully we shouldn't fail the whole
       * request if the password set fails.  However, we need to make sure that is clear
       * to the user. */
      final String errorMsg = "Create account completed successfully for the user " + user
        + " , " + "but failed to set the password.";

      /* Get the password item. Note: there should be only one. We will just deal with the first
       * one found. */
      for(Item item : newAttributes) {
        // Only the first "*password*" item is used; the break below ends the loop. With no such
        // item, the result is returned as Committed with no messages.
        if( item.getName().equals("*password*") ) {
          try {
            // Any exception from the password step is caught and only reported, never rethrown,
            // because the account already exists and the create request must still come back as
            // committed.
            setPasswordSsh(user, item.getValue().toString(), null, connResult);
          } catch (ConnectorException e) {
            /* Close the SSH connection. */
            unixLogoff();

            log.warn(() -> errorMsg + " " + e.getMessage());
            connResult.add(errorMsg + " " + e.getMessage());
          } catch (Exception e) {
            /* Close the SSH connection. */
            unixLogoff();

            log.warn(() -> errorMsg + " " + e.getMessage());
            connResult.add(errorMsg + " " + e.getMessage());
          }

          // setPasswordSsh can mark the result failed without throwing, so the status is checked
          // as well. If it threw and also set the status, the message is added twice.
          if (connResult.isFailed()) {
            log.warn(() -> errorMsg);
            connResult.add(errorMsg);
          }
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
        // m_defaultCommandInfo must already be non-null. Callers read the two maps under the keys
        // "commandNames" and "commandInfo".
        m_defaultCommandInfo.put("commandNames", loadDefaultCommandName(className));
        m_defaultCommandInfo.put("commandInfo", loadDefaultCommandInfo(className));

        return;

    }

    private Map<String, String> loadDefaultCommandName(final String className) {
        Map<String, String> commandNameMap = new HashMap<String, String>();
        // Class names are matched ignoring case. A name matching neither platform gets an empty
        // map, so every command lookup finds nothing.
        if (className.equalsIgnoreCase("eldevan.connector.unix.SolarisConnector")) {
            commandNameMap.put("testconnection", "echo TestConnection");
            commandNameMap.put("aggregation.account",
                    "cat /etc/passwd | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.group",
                    "cat /etc/group | grep -v '^+' | grep -v '^-'");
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
            // In the shell, "\rm" skips any alias for rm, so -f is not overridden by an
            // interactive alias.
            commandNameMap.put("remove.remotefile", "\\rm -f");
            commandNameMap.put("remove.account.permission", "chmod u-");
            commandNameMap.put("remove.group.permission", "chmod g-");
            commandNameMap.put("changepassword.resetmode", "passwd -f");
            commandNameMap.put("get.lastLoginTime", "finger -bfhp `dispuid`");
            // UNIX_GET_GROUP is used as the key, so it must be assigned before this runs.
            // Otherwise the entry is stored under a null key.
            commandNameMap.put(UNIX_GET_GROUP, "getent group");
            commandNameMap.put("sudoUserCommand", "awk '/^[^#]/' /etc/sudoers");
        }
        if (className.equalsIgnoreCase("eldevan.connector.unix.LinuxConnector")) {
            commandNameMap.put("testconnection", "echo 'TestConnection'");
            commandNameMap.put("aggregation.account",
                    "cat /etc/passwd | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.group",
                    "cat /etc/group | grep -v '^+' | grep -v '^-'");
            commandNameMap.put("aggregation.passwd",
                    "cat /etc/shadow | grep -v '^+' | grep -v '^-'");
            commandNameMap
                    .put("aggregation.lockstatus", "pam_tally2 | awk '{print $1} {print $2}'");
            commandNameMap.put("create.account", "useradd");
            commandNameMap.put("create.group", "groupadd");
            commandNameMap.put("modify.account", "usermod");
            commandNameMap.put("modify.group", "groupmod");
            commandNameMap.put("delete.account", "userdel");
            commandNameMap.put("delete.group", "groupdel");
            commandNameMap.put("change.password", "passwd");
            commandNameMap.put("changepassword.resetmode", "chage -d 0");
            // The shell gets printf "%s\n", which prints each argument on its own line for a
            // non-interactive password change.
            commandNameMap.put("change.password.noninteractive", "printf \"%s\\n\"");
            commandNameMap.put("enable.account", "passwd -u");
            commandNameMap.put("disable.account", "passwd -l");
            // On Linux, unlocking resets the pam_tally2 failure count, while enable.account still
            // uses passwd -u.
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
}
