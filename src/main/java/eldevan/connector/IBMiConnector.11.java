package eldevan.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class IBMiConnector extends AbstractConnector {

    private static ConnectorLogger log;

    private boolean setAutl;
    
    private void buildAutlCommand(String name, String autl, String val, String operation) {
        //build autl command
        String userProfile = autl.substring(autl.indexOf(".LIB/") + 5, autl.indexOf(".AUTL /"));
        String authority = autl.substring(autl.indexOf(" / ") + 3, autl.length());
        
        if (authority.equalsIgnoreCase("USER DEFINED")) {
            String sb = "Failed to execute Command: ADDAUTLE USER(" + name + ") " + " " + " AUTL(" + userProfile + ") " + " " +
                    " AUT(USER DEFINED)" + " USER DEFINED is not a valid parameter ";
            throw new ConnectorException(sb);
        }

        String command = null;

        if (operation.equals("Add")) {
            
            String keyName = "assign.Autl";
            command = getCommand(keyName);
            command += " " + "USER" + "(" + name + ")" + " " + val + "(" + userProfile + ")" + " " + "AUT" + "(" + authority + ")";
            executeCommand(command);
            
        } else if (operation.equals("Remove")) {
            
            String keyName = "revoke.Autl";
            command = getCommand(keyName);
            command += " " + "USER" + "(" + name + ")" + " " + val + "(" + userProfile + ")";
            executeCommand(command);
            
        } else if (operation.equals("Set")) {
            
            // on update, remove old authority list first
            removeAutlInSetOperation(name, val);

            String keyName = "assign.Autl";
            command = getCommand(keyName);
            command += " " + "USER" + "(" + name + ")" + " " + val + "(" + userProfile + ")" + " " + "AUT" + "(" + authority + ")";
            executeCommand(command);
        }

    }

    /**
     * Removes assigned autl on set operation
     */
    private void removeAutlInSetOperation(String nativeIdentifier, String val) {
        try {
            if (setAutl) {
                try {
                    getConnection();

                    List<String> autuList = readAuthorizationList(nativeIdentifier);
                    for (String strAutl : autuList) {
                        String userProfile = strAutl.substring(strAutl.indexOf(".LIB/") + 5, strAutl.indexOf(".AUTL /"));
                        String keyName = "revoke.Autl";
                        String command = getCommand(keyName);
                        command += " " + "USER" + "(" + nativeIdentifier + ")" + " " + val + "(" + userProfile + ")";
                        executeCommand(command);
                    }
                    
                } catch (Exception ex) {
                    final String finalName = nativeIdentifier;
                    log.debug(() -> "Authorizaton list  from user " + finalName + " not removed. " + ex.getMessage());
                }
            }
            setAutl = false;
        } catch (Exception e) {
            log.debug(() -> "Exception in removeAutlInSetOperation " + e.getMessage());
        }
    }
    
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);
        try {
            nativeIdentifier = nativeIdentifier.toUpperCase();
            String command = getCommand("disable");
            command = buildCommand(nativeIdentifier, null, command);
            command += " " + "STATUS" + "(*DISABLED)";
            String finalCommand = command;
            log.debug(() -> "Command- Disable Account: " + finalCommand);
            executeCommand(command);
            log.debug(() -> "Disable successful");
        } catch (ConnectorException e) {
            log.error(() -> "Disable Account failed. ", e);
            throw e;
        } catch (Exception ex) {
            final String finalName = nativeIdentifier;
            log.error(() -> ("Disable failed for account: " + finalName + ". "), ex);
            throw new ConnectorException("Disable failed for account: " + nativeIdentifier + ". " + ex.getMessage());
        }
        return result;
    }

    @Override
    public Result setPassword(String nativeIdentifier, String password, String requesterPassword, Date expirationDate, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        Result result = null;
        String command = null;
        // apostrophes are doubled so the password stays inside the quoted CL value
        String quotedPassword = password == null ? null : password.replace("'", "''");

        try {
            result = new Result(Result.Status.Committed);
            nativeIdentifier = nativeIdentifier.toUpperCase();

            command = getCommand("change.password");
            command = buildCommand(nativeIdentifier, null, command);
            command += " " + "PASSWORD" + "(" + "'" + quotedPassword + "'" + ")";

            if (options != null && options.get("preExpire") != null && (boolean) options.get("preExpire")) {
                command += " " + "PWDEXP" + "(*YES)";
                log.debug(() -> "Password set in reset mode");
            } else {
                command += " " + "PWDEXP" + "(*NO)";
            }

            if (requesterPassword == null) {
                executeCommand(command);
            } else {
                executeSelfChangePasswordCommand(nativeIdentifier, password, requesterPassword);
            }
            
            log.debug(() -> "Change Password successful");
        } catch (ConnectorException e) {
            String strMsg = "Set password failed. " + e.getMessage();
            result.fail(strMsg);
            result.add("Aborting task operation");
            log.error(() -> "Set password failed. ", e);
            throw e;
        } catch (Exception e) {
            String strMsg = "Set password failed for account: " + nativeIdentifier + e.getMessage();
            result.fail(strMsg);
            result.add("Aborting task operation");
            log.error(() -> strMsg, e);
            throw new ConnectorException(strMsg);
        }
        // the password is masked before the command is logged
        final String finalCommandName = command == null ? null
                : command.replace(" PASSWORD('" + quotedPassword + "')", " PASSWORD(*****)");
        log.debug(() -> "Command Name being returned -" + finalCommandName);
        
        return result;
    }

    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);
        try {
            nativeIdentifier = nativeIdentifier.toUpperCase();
            String command = getCommand("enable");
            command = buildCommand(nativeIdentifier, null, command);
            command += " " + "STATUS" + "(*ENABLED)";
            String finalCommand = command;
            log.debug(() -> "Command- Enable Account: " + finalCommand);
            executeCommand(command);
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception ex) {
            final String finalName = nativeIdentifier;
            log.error(() -> ("Enable failed for account: " + finalName + ". "), ex);
            throw new ConnectorException("Enable failed for account: " + nativeIdentifier + ". " + ex.getMessage());
        }
        return result;
    }
}
