package eldevan.connector.unix;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import eldevan.AbstractConnector;

public class UnixConnector extends AbstractConnector {

    private static ConnectorLogger log;

    protected SshCommunicator m_objSshComm;


    protected Map<String,Object> m_defaultCommandInfo;
    protected Map<String, String> acctLastLoginMap;


    class AccountStatus {
        boolean lockStatus;
        boolean disableStatus;

        AccountStatus() {
            lockStatus = false;
            disableStatus = false;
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


    }



    HashMap<String, Map<String, Object>>getExtendedAttributeList(String data){

        final String userName;
        final String attrSet;
        final String attrSetSeparator = ";";
        final String eachAttrSeparator = "=";
        final String multiStrSeparator = ",";

        String [] tokens = null;

        HashMap<String, Map<String, Object>> attrMap = new HashMap<String, Map<String, Object>>();

        // Only a line with exactly five ':' fields is parsed: the first is the user name and the
        // fifth holds the attributes. Any other line yields an empty map. For example,
        // "bob:a:b:c:g=x,y;h=z" gives {bob={g=[x, y], h=[z]}}.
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

                // The name is the text before the first '='. The rest is split on ',' into values.
                // If a name repeats, the later entry replaces the earlier one.
                int t = buffer.indexOf(eachAttrSeparator);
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

    public void getSystemInformation(){
    }

    public void getLastLoginTimeInformation(Map<String,Object> attMap, String userName){

        String lastLogin = null;

        // Without a lookup map or an entry for this user, attMap is left unchanged.
        if(acctLastLoginMap != null) {
            lastLogin = acctLastLoginMap.get(userName);
            if(lastLogin != null) {
                // This is an effectively final copy so the logging lambda can capture it, because
                // lastLogin is reassigned.
                String finalLastLogin = lastLogin;
                log.debug(() -> "Username: " + userName + "Last Login :" + finalLastLogin);

                attMap.put("lastLogin", lastLogin);
            }
        }

    }

    protected void buildLastLoginLookup() {
    }


    public AccountStatus getAccountStatus(Map<String, String> shadowAttributes, Map<String, Object> userAttributes, String userName) {
        // Both flags start false, so this returns an unlocked, enabled status.
        AccountStatus status = new AccountStatus();
        return status;
    }

    public void removeFile(String targetFile){

        CommandBuilder cmdObj = new CommandBuilder("remove.remotefile", config, m_defaultCommandInfo);
        Command cmd  = cmdObj.buildCommand(targetFile);

        m_objSshComm.setCommand(cmd.getCommandString());

        String output = m_objSshComm.sshCommandExecute();

        String strStatus = m_objSshComm.getShellExecutionStatus();

        // Removal counts as done only with exit status "0" and non-null output. A failure is just
        // logged and never thrown.
        if(strStatus.equals("0") && output!=null) {
            log.debug(() -> "Removing file. " + targetFile + " complete.");
        } else {
            log.warn(() -> "Failed to remove the file " + targetFile + " with the status " + strStatus + "." +
                    "The output of the command " + cmd.getCommandString()  + " is " + output);
        }
    }


    @Override
    public void close() {
        //run logout process
        unixLogoff();

        deleteTempFiles();
    }
}
