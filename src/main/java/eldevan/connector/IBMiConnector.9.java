package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.SecureAS400;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 *
 * IBM i Connector with basic CRUD operations.
 *
 */
public class IBMiConnector extends AbstractConnector {
    private static ConnectorLogger log = ConnectorLogger.getLogger(IBMiConnector.class);
    private String host, proxyServer;
    private Boolean useSSL;
    /**
     * The IBM i system handle
     */
    AS400 _system;
    /**
     * Special commands, each mapped to the attributes it uses
     */
    private Map<String, Object> specialCommands;

    /**
     * Function to execute command
     *
     * @param strCommand a string with native command to execute
     * @throws ConnectorException raised when native command fails
     */
    public void executeCommand(String strCommand) throws ConnectorException {
        String errorMessage;
        try {
            if (strCommand != null) {
                getConnection();
                CommandCall command = new CommandCall(_system); // create command call object for CL
                if (command.run(strCommand) != true) {
                    // Mask the password before the command goes into the error message
                    if(strCommand.contains("PASSWORD")){
                        // Only the first PASSWORD keyword is masked. The value between the first
                        // "(" and the first ")" after it is replaced by the same number of
                        // asterisks, so "CHGUSRPRF USRPRF(A) PASSWORD(abc) TEXT(X)" becomes
                        // "CHGUSRPRF USRPRF(A) PASSWORD(***) TEXT(X)".
                        int indexStart = strCommand.indexOf("PASSWORD");
                        int len = strCommand.length();
                        String firstPart = strCommand.substring(0, indexStart);
                        String secondPart = strCommand.substring(indexStart,len);
                        len = secondPart.length();
                        final int indexBr = secondPart.indexOf("(");
                        final int indexEnd = secondPart.indexOf(")");
                        String passwd = secondPart.substring(indexBr+1, indexEnd);
                        secondPart = secondPart.substring(indexEnd+1, len);
                        len = passwd.length();
                        StringBuilder sb = new StringBuilder(len);
                        for(int i = 0; i < len; i++){
                            sb.append("*");
                        }
                        passwd = sb.toString();
                        strCommand = firstPart+"PASSWORD("+passwd+")"+secondPart;
                    }
                    // The message is built only after masking, so the password never reaches the
                    // exception text or the error log.
                    errorMessage = "Failed to execute Command:" + strCommand + System.getProperty("line.separator");
                    AS400Message[] messagelist = command.getMessageList();
                    for (int i = 0; i < messagelist.length; ++i) {
                        errorMessage += messagelist[i].getText() + System.getProperty("line.separator");

                        // The lambda can capture only an effectively final variable, so the loop
                        // index is copied first.
                        final int index = i;
                        log.debug(() -> messagelist[index].getText());
                    }
                    // This is copied for the same reason: errorMessage is reassigned in the loop
                    // and cannot be captured by the lambda.
                    final String effFinalErrorMessage = errorMessage;
                    log.error(() -> "Command execution failed" + effFinalErrorMessage);
                    throw new ConnectorException(errorMessage);
                } else {

                    // Show the messages returned from the command.
                    AS400Message[] messagelist = command.getMessageList();
                    for (int i = 0; i < messagelist.length; ++i) {
                        final int index = i;
                        // Show each message.
                        log.debug(() -> messagelist[index].getText());
                        log.debug(() -> "Command execution successful");
                    }
                }
                closeConnection();
            } else {
                log.debug(() -> "No Command to execute");
            }
        } catch (Exception e) {
            // This also catches the ConnectorException thrown above for a failed command, so
            // callers receive its text behind the "Exception raised:" prefix.
            log.error(() -> "Execute command failed. ", e);
            throw new ConnectorException("Exception raised:" + e.getMessage());
        }
    }

    /**
     * This methods is to delete an account in IBM i and in IBM i, accounts are
     * User Profiles
     *
     * @param nativeIdentifier  user identifier, user profile in this case
     * @param options  a map holding various options for user and not in active
     * use.
     *
     * @return the result of this operation
     *
     * @throws ConnectorException  one or more fields are invalid or CL
     * returned error
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException {
        Result result = new Result(Result.Status.Committed);
        try {
            // First Convert all to Upper
            nativeIdentifier = nativeIdentifier.toUpperCase();
            String command = getCommand("delete");
            command = buildCommand(nativeIdentifier, null, command);
            executeCommand(command);
            log.debug(() -> "Account deleted successfully");

        } catch (ConnectorException connEx) {
            log.error(() -> "Delete Account failed. ", connEx);
            throw connEx;
        } catch (Exception e) {
            // Any objectType other than "account" is reported as a group.
            if ("account".equals(objectType)) {
                final String effFinalNativeIdentifier = nativeIdentifier;
                log.error(() -> "Delete failed for user: " + effFinalNativeIdentifier + ". ", e);
                throw new ConnectorException("Delete failed for user: " + nativeIdentifier + ". " + e.getMessage());
            } else {
                final String effFinalNativeIdentifier = nativeIdentifier;
                log.error(() -> "Delete failed for group: " + effFinalNativeIdentifier + ". ", e);
                throw new ConnectorException("Delete failed for group: " + nativeIdentifier + ". " + e.getMessage());
            }
        }
        return result;
    }

    /**
     *
     *
     * This function will authenticate the user to IBM i system
     *
     * The sign-on is validated against the host from the configuration,
     * using SSL and a proxy server when configured. An I/O failure is raised
     * as {@code ConnectorException}, any other failure as
     * {@code AuthenticationFailedException}. After a successful sign-on the
     * user is read, and {@code ObjectNotFoundException} is raised if it does
     * not exist.
     *
     *
     * @param user
     *            user ID that is used to connect to IBM i system
     * @param password
     *            user password for the given user id
     * @return is a authenticated object that has authenticated user info
     */
    public Map<String, Object> authenticate(String user, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        try {
            /*
             * construct a connection from the given host, user and password
             */
            host = config.getString("host");
            proxyServer = config.getString("proxyServer");
            useSSL = config.getBoolean("useSSL");
            // A ConnectorException thrown here, or for the missing system object below, is caught
            // by the generic handler and surfaces as AuthenticationFailedException, not
            // ConnectorException.
            if (host == null || user == null || password == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Host/User/Password is null");
            }
            if (useSSL) {
                if (proxyServer != null) {
                    _system = new SecureAS400(host, user, password, proxyServer);
                } else {
                    _system = new SecureAS400(host, user, password);
                }
            } else {
                if (proxyServer != null) {
                    _system = new AS400(host, user, password, proxyServer);
                } else {
                    _system = new AS400(host, user, password);
                }
            }
            if (_system == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Unable to get system object.");
            }
            // GUI prompting is disabled only when the system object reports a GUI as available.
            if (_system.isGuiAvailable()) {
                disableGui();
            }
            // This contacts the host. An IOException is reported as a connection failure, and any
            // other failure is reported as rejected credentials.
            _system.validateSignon();
        } catch (IOException e) {
            log.error(() -> "TestConnection failed. ", e);
            throw new ConnectorException("Connect Failed " + e.getMessage());
        } catch (Exception e) {
            // The handle is discarded so later calls do not reuse a system object whose sign-on
            // failed.
            closeConnection();
            _system = null; // set to null
            throw new AuthenticationFailedException();
        }
        Map<String, Object> obj = null;
        if (user != null) {
            // A valid sign-on is not enough: the user must also be readable, or
            // ObjectNotFoundException is raised.
            obj = read(user);
            if (obj == null) {
                throw new ObjectNotFoundException(user);
            }
        }
        return obj;
    }
    
    /**
     * Function to execute special command identified if any
     *
     * @param nativeIdentifier  user object name
     * @param items  a list of native objects with attributes and values in it
     * @return true once all special commands have been handled
     */
    boolean executeSpecialCommand(String nativeIdentifier, List<Item> items) {
        String command = "";
        String splCommand = null;
        List<String> cmdAttr = null;
        // Every configured special command is tried in map iteration order. Each value must be a
        // List of attribute names. A null result from buildSpecialCommand skips that command. A
        // failing command throws and stops the rest, so true is returned only after all of them
        // have been handled.
        Iterator<Map.Entry<String, Object>> entries = specialCommands.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            command = entry.getKey();
            cmdAttr = (List) entry.getValue();
            // Now build the command
            splCommand = buildSpecialCommand(nativeIdentifier, items, cmdAttr, command);
            if (splCommand != null) {
                executeCommand(splCommand);
            }
        }
        return true;
    }

    /**
     * Function to convert items to upper
     *
     * For all elements of type String or List, convert the passed data
     * to uppercase unless the name is AUTL, *password* or PASSWORD
     * @param items list of items to convert to all uppercase
     * @return the same list with changes done to items if needed
     */
    List<Item> convertItemsUppercase(List<Item> items) {
        // Items are changed in place, and the same list is returned.
        List<Item> itemsOut = items;
        if (items != null) {
            Iterator<Item> iterItems = items.iterator();
            while (iterItems.hasNext()) {
                Item item = iterItems.next();
                String key = item.getName();
                // Ignore attribute
                if (key.equals("AUTL") || key.equals("*password*") || key.equals("PASSWORD")) {
                    continue;
                }
                // convert value to upper
                Object valueO = item.getValue();
                if (valueO != null) {
                    if (valueO instanceof String) {
                        item.setValue(valueO.toString().toUpperCase());
                    } else if (valueO instanceof List) {
                        // List elements are replaced in place, so the list must be modifiable and
                        // hold only non-null Strings. Values of any other type are left unchanged.
                        List<String> tempList = (List) valueO;
                        for (int i = 0; i < tempList.size(); i++) {
                            tempList.set(i, tempList.get(i).toUpperCase());
                        }
                        item.setValue(tempList);
                    }
                }
            }
        }
        return itemsOut;
    }
    
    
}
