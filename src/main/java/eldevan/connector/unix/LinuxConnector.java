/*
 * Reads Linux user and group accounts over an SSH session by running shell commands such as grep,
 * awk, id, lastlog and configured commands, then parsing their text output into attribute maps.
 * read drives the account path: it opens the channel, logs in, loads the passwd and shadow column
 * layouts from configuration, fetches the user's passwd and shadow lines, and fills the schema
 * attributes from them. It then adds the primary and secondary groups, the lock and disable flags,
 * and, when the schema asks for it, the last login time. Every helper uses the shared m_objSshComm
 * in the same order: set the command, execute it, then read the result and the exit status.
 * buildLastLoginLookup builds a per-user map of last login times from a dump file that it copies
 * back from the host.
 */
package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.Schema.Attribute;

/**
 * Linux form of UnixConnector; the constructor fixes the default file layouts and
 * RUN_FOR_CONNECTOR before calling loadDefaultInfo with the class name.
 */
public class LinuxConnector extends UnixConnector {

    String internalID;

    //Attr Names
    public final String ATTR_PASSWORD = "Password";    

    //Resource Attr Names
    public final String ATTR_SHELL = "shell";

    //Files 
    public final String PASSWD_F = "/etc/passwd";
    /**
     * When grep is given both files it puts the file name and a colon in front of each matching
     * line, so read splits its output at the "/etc/passwd:" and "/etc/shadow:" prefixes.
     */
    public final String SHADOW_F = "/etc/shadow";

    //Common Commands    
    public final String GREP_COMMAND = "grep -w ";
    /**
     * The field separator follows this text; getUserInformation passes ':' so that $1 is grep's
     * file-name prefix and $2 is the user name.
     */
    public final String AWK_COMMAND = "awk -F ";
       
    /**
     * Prints the name, not the number, of the user's primary group; read writes it into the
     * primgrp column.
     */
    public final String PRIM_GROUP_ID_COMMAND = "id -g -n ";
   
    /**
     * Shadow column names by position, set by initialize from ShadowDBFormat or the default; read
     * uses index i to name shadow field i, so it must be set before parsing.
     */
    private String []  m_shadowDBFormat = null;
    /**
     * Passwd column names; the position of an attribute name in this list picks the field of the
     * split passwd line that holds its value.
     */
    private List<String> m_pwdDBFormat = null;
    /**
     * Group column names, set by initialize from GroupDBFormat or the default layout.
     */
    private List<String> m_groupDBFormat = null;
    
    /**
     * Default comma separated list of the Account disable status characters  
     */
    private static final String DEFAULT_DISABLE_STATUS_CHARS ="!,*";

    /**
     * Common log utility
     */    
    private static ConnectorLogger log = ConnectorLogger.getLogger(LinuxConnector.class);

    //Constructor
    public LinuxConnector() {             
        //Default list of the attributes to be fetched as part of Account object from resource
        ArrayList<String> tempList = new ArrayList<String>();
        // Order matches the seven colon-separated fields of a passwd line, and read maps by
        // position; for example "shell" sits at index 6, and index 3 (primgrp) is replaced by the
        // group name.
        tempList.add("username");
        tempList.add("password");
        tempList.add("uid");
        tempList.add("primgrp");        
        tempList.add("comment");
        tempList.add("home");
        tempList.add("shell");

        // Wrapped as unmodifiable because m_pwdDBFormat may point at this shared default list.
        DEF_PWD_DB_FORMAT = Collections.unmodifiableList(tempList);

        //Default list of the attributes to be fetched as part of Group object from resource
        ArrayList<String> tempList1 = new ArrayList<String>();
        // Follows the four colon-separated fields of a group file line.
        tempList1.add("name");
        tempList1.add("password");
        tempList1.add("id");
        tempList1.add("memberlist");

        DEF_GROUP_DB_FORMAT = Collections.unmodifiableList(tempList1);
        
        //Default list of the attributes to be fetched as part of the shadow file
        String [] tempShadowDBFormat = {"username", "password", "pwdlastchg", "pwdmin", "pwdmax", "pwdwarn", "inactive", "expiration"};
        // Index 1 of this array, "password", is the key that read and isDisabledStatus use to find
        // the password hash in the shadow map.
        DEF_SHADOW_DB_FORMAT = tempShadowDBFormat;

        RUN_FOR_CONNECTOR="LINUX"; 
        loadDefaultInfo(getClass().getName());
    }

    /**
     * Reports every Feature constant for any object type; the argument is not consulted.
     */
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        return (Arrays.asList(Connector.Feature.values()));
    }

    //List of objects supported 
    @Override
    public List<String> getSupportedObjectTypes() {
        // add needs the list returned by the superclass to be modifiable, or it throws
        // UnsupportedOperationException.
        List<String> objList = super.getSupportedObjectTypes();
        objList.add("group");
        return objList;
    }

    /**
     * Handles "account" and "group" according to the objectType field; any other type returns
     * null. An account read opens SSH, loads the layouts, parses one passwd and one shadow line,
     * fills single-valued attributes from both, fills "groups" from the secondary-group command,
     * then adds the lock and disable flags and, if the schema has it, lastLogin.
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier) {        
        Map<String, Object> attMap = null;
        try {
            // The channel is initialized and the login done on every read, before any command;
            // each helper below runs on this session.
            m_objSshComm.init(config);
            unixLogin(); 
            if ("account".equals(objectType)) {
                attMap = new HashMap<String, Object>();
                Schema acctSchema = config.getSchema("account");
                String [] pwdRow = null;        
                // Must run before the parsing below, which reads m_shadowDBFormat and
                // m_pwdDBFormat; running it on each read picks up configuration changes.
                initialize();
                
                // Null comes back for a null identifier or one rejected by canShellInjection;
                // attMap then stays empty and the empty-map check throws ObjectNotFoundException.
                String result = getUserInformation(nativeIdentifier);
                if (result != null) {
                    String passwdStr = PASSWD_F + ":";
                    String shdwStr = SHADOW_F + ":";
                    int y, s;
                    // y and s are where the passwd and shadow sections start; if either is
                    // missing, or shadow starts at 0 so no passwd line comes before it, the user
                    // is reported as not found.
                    y = result.indexOf(passwdStr);
                    s = result.indexOf(shdwStr);
                    if ((y == -1) || (s == -1) || (s == 0)) {
                        log.error(() -> "User not found in password/shadow file");
                        throw (new ObjectNotFoundException(MessageFormat.format("An object named ''{0}'' was not found.", nativeIdentifier), null, null));
                    }
                    else {
                        // Ends at s - 1 to drop the line break before the shadow prefix. For
                        // example, "/etc/passwd:bob:x:1001:100::/home/bob:/bin/sh" followed by the
                        // shadow line gives ["bob","x","1001","100","","/home/bob","/bin/sh"]. A
                        // carriage return, if present, stays on the last field, so shell is
                        // stripped of "\r" below.
                        String pwdinfo = result.substring(y + passwdStr.length(), s - 1); //user passwd file information
                        if (pwdinfo != null)
                            pwdRow = pwdinfo.split(":");
                        else
                            throw (new ObjectNotFoundException(MessageFormat.format("An object named ''{0}'' was not found.", nativeIdentifier), null, null));
                        
                        // Takes everything after "/etc/shadow:" to the end of the output, which
                        // the trim in getUserInformation has already freed of the trailing
                        // newline.
                        String shdwinfo = result.substring(s + shdwStr.length()); //user shadow file information                        
                        HashMap<String, String> shadowAttributes = null;
                        if (shdwinfo != null) {                            
                            String [] shadow_token;
                            shadow_token = shdwinfo.split(":");
                            shadowAttributes = new HashMap<String, String>();
                            // Starts at 1 so the user name is not stored, and names token i by
                            // m_shadowDBFormat[i]. For "bob:!:100:0:99999:7:::", split drops the
                            // trailing empty fields, so password="!", pwdlastchg="100",
                            // pwdmin="0", pwdmax="99999" and pwdwarn="7", while inactive and
                            // expiration are left out. The shadow layout must have at least as
                            // many names as the line has fields.
                            for (int i=1; i<shadow_token.length; i++) {
                                shadowAttributes.put(m_shadowDBFormat[i], shadow_token[i]);
                            }
                        }

                        // grep -w and awk already filter on the name; this checks that the first
                        // passwd field equals the identifier exactly before any attribute is
                        // filled.
                        if ((pwdRow != null) && (nativeIdentifier.equals(pwdRow[0]))) { //match found
                            //get the primary group info
                            final String [] finalPwdRow = pwdRow;
                            log.debug(() -> MessageFormat.format("Getting primary group info for = {0}", finalPwdRow[0]));
                            // Index 3 is overwritten whatever the configured layout, so primgrp
                            // carries the group name from id -g -n rather than the numeric group
                            // id.
                            pwdRow[3] = getPrimaryGroupInformation(pwdRow[0]);
                            log.debug(() -> MessageFormat.format("Primary group fetch complete = {0}", finalPwdRow[3]));
                            
                            //Get the secondary groups
                            String groupAttribute = getOldAccountAttributeValue(nativeIdentifier, "groups", true);
                            
                            //Set all attribute values based on Schema
                            Iterator<Attribute> schemaAttrs = acctSchema.getAttributes().iterator();
                            Attribute attribute = null;
                            int kwdIndex = -1;
                            // Walks the account schema. Multi-valued attributes are filled only
                            // for "groups"; single-valued ones are looked up first in the shadow
                            // map and then in the passwd row.
                            while (schemaAttrs.hasNext()) {
                                attribute = schemaAttrs.next();
                                String attrValue = null;
                                final Attribute finalAttribute = attribute;
                                log.debug(() -> MessageFormat.format("Current attribute = {0}", finalAttribute.getName()));
                                if (attribute.isMulti()) {
                                    //Read for multivalue attribute
                                    if (attribute.getName().equals("groups")) {
                                        // "bob,wheel" becomes a List of two entries, "bob" stays a
                                        // plain String, and a null result leaves "groups" out of
                                        // the map.
                                        if (groupAttribute != null)
                                            if (groupAttribute.contains(",")) {
                                                List<String> groupList = Arrays.asList(groupAttribute.split(","));
                                                attMap.put("groups", groupList);
                                            }
                                            else
                                                attMap.put("groups", groupAttribute);
                                    }
                                }
                                else {
                                    //Read for Single Value Attribute
                                    //Check in Shadow
                                    if (shadowAttributes != null) {
                                        // The logged value is masked when the attribute is the
                                        // shadow password hash.
                                        attrValue = shadowAttributes.get(attribute.getName());
                                        if (attrValue != null) {
                                            //the password hash is not written to the log
                                            final String finalAttrValue = attribute.getName().equals(DEF_SHADOW_DB_FORMAT[1]) ? "****" : attrValue;
                                            log.debug(() -> MessageFormat.format("Found in Shadow, value: {0}", finalAttrValue));
                                            attMap.put(attribute.getName(), attrValue);
                                        }
                                    }
                                    //Check in passwd
                                    kwdIndex = -1;
                                    // The bound check is needed because split drops trailing empty
                                    // passwd fields, so the row can be shorter than the layout.
                                    // When a name appears in both layouts, such as "password" in
                                    // the defaults, the passwd value is put last and replaces the
                                    // shadow one.
                                    if ((kwdIndex=m_pwdDBFormat.indexOf(attribute.getName()))!=-1 && (kwdIndex < pwdRow.length)) {
                                        attrValue = pwdRow[kwdIndex];
                                        if (attrValue != null) {
                                            final String finalAttrValue = attrValue;
                                            log.debug(() -> MessageFormat.format("Found in passwd, value: {0}", finalAttrValue));
                                            // The value is logged before the carriage return is
                                            // removed; only shell, the last passwd field, is
                                            // cleaned.
                                            if (attribute.getName().equals("shell"))
                                                attrValue = attrValue.replace("\r", "");
                                            attMap.put(attribute.getName(), attrValue);
                                        }
                                    }
                                }
                            }

                            //get the account active status
                            getSystemInformation();
                            // No user attributes are passed; lock status is queried live unless
                            // skipAccountLockStatus is set, while disable status always comes from
                            // the shadow map.
                            final AccountStatus accountStatus = getAccountActiveStatus(shadowAttributes, null, nativeIdentifier);
                            log.debug(() -> MessageFormat.format("Lock status for account: {0}", accountStatus.getLockStatus()));
                            log.debug(() -> MessageFormat.format("Disable status for account: {0}", accountStatus.getDisableStatus()));
                            // The "*locked*" and "*disabled*" keys hold Boolean flags next to the
                            // schema attributes.
                            attMap.put("*locked*", accountStatus.getLockStatus());
                            attMap.put("*disabled*", accountStatus.getDisableStatus());
                            
                            //Get Last Login
                            schema = config.getSchema("account");
                            // lastlog is only run when the schema lists lastLogin, which saves one
                            // remote command on each read otherwise.
                            if (schema != null) {
                                List<String> schemaList = schema.getAttributeNames();
                                if ((schemaList != null) && (schemaList.contains("lastLogin")))
                                    getLastLoginTime(attMap, nativeIdentifier);
                            }
                        }
                        else  //No Match 
                            throw (new ObjectNotFoundException(MessageFormat.format("An object named ''{0}'' was not found.", nativeIdentifier), null, null));
                    
                    }
                }
                //nothing found
                if (attMap.isEmpty())
                    throw (new ObjectNotFoundException(MessageFormat.format("An object named ''{0}'' was not found.", nativeIdentifier), null, null));
            }
            else if ("group".equals(objectType))
                attMap = readGroup(nativeIdentifier);
        } catch (ConnectorException ex) {
            // ConnectorException and its subclasses, such as ObjectNotFoundException, are logged
            // and rethrown unchanged; any other exception is wrapped with the object type and
            // identifier.
            log.error(() -> MessageFormat.format("Failed to read the {0} : {1}. {2}", objectType, nativeIdentifier, ex.getMessage()), ex);
            throw (ex);
        }
        catch(Exception ex) {
            ConnectorException ex2 = new ConnectorException(MessageFormat.format("Failed to read the {0} : {1}. {2}", objectType, nativeIdentifier, ex.getMessage()), null, ex);
            log.error(() -> ex2.getMessage(), ex2);
            throw ex2;
        }
        finally {
            // Runs on every exit path, so a skip requested for the lock check applies to this one
            // read only.
            skipAccountLockStatus = false;
        }
        return attMap;

    }
       
    private Map<String, Object> copy(Map<String, Object> obj) {
        Map<String, Object> cObj = new HashMap<String, Object>();
        if (obj != null)
            cObj = new HashMap<String, Object>(obj);
        else
            cObj = null;
        return cObj;
    }   
       
    public static void dump() {

    }
        
    /**
     * Runs the configured "get.oldaccountval" command for the user and turns its "name : g1 g2"
     * style output into "g1,g2". The key and account arguments are not used. A non-zero status
     * throws InvalidResponseException, and output with no second ':' token returns null.
     */
    @Override
    public String getOldAccountAttributeValue(String userName, String key, Boolean account) {
        CommandBuilder cmdObj = new CommandBuilder("get.oldaccountval", config, m_defaultCommandInfo);
        Command cmd = cmdObj.buildCommand(userName);

        m_objSshComm.setCommand(cmd.getCommandString());
        final Command finalCmd = cmd;
        log.debug(() -> MessageFormat.format("Command - Read Old Value: {0}", finalCmd.getCommandString()));
        m_objSshComm.sshCommandExecute();

        // Result and status are read only after sshCommandExecute, since both describe the last
        // command run on the shared channel.
        String output = m_objSshComm.getResult();
        String strStatus = m_objSshComm.getShellExecutionStatus();
        if (strStatus.equals("0") && output != null) {
            String token;
            String attr=null;
            String attrVal = null;
           
            token = ":";
            // Splitting on ':' gives the part before the first colon as attr and the next part as
            // attrVal; any later colon-separated parts are ignored.
            StringTokenizer st = new StringTokenizer(output, token);
            try {
                attr = st.nextToken();
                attrVal = st.nextToken();
            } catch (NoSuchElementException ex) {
               
                final String finalAttr = attr;
                log.warn(() -> MessageFormat.format("Value null for Attribute = {0}", finalAttr));
                return (null);
            }

            //remove unwanted spaces
            String cons;
            cons = attrVal.trim();
            // Each space becomes a comma, so " bob wheel" becomes "bob,wheel"; two spaces in a row
            // would give an empty entry between commas.
            cons = cons.replace(' ', ',');
                                   
            if (cons != null)
                return (cons);
            else
                return (null);
        }
        else {
            throw (new InvalidResponseException(MessageFormat.format("Command failed. Cannot collect user''s membership (secondary). Status: {0}. Output: {1}", strStatus, output),MessageFormat.format("Make sure standalone command works with the UNIX terminal. The standalone command is - {0}", cmd.getCommandString()), null));
        }

    }

    /**
     * Builds a single command: the configured login-limit command piped to "grep deny=", then "&&"
     * and the failed-login command for the user. It reads the deny limit from the first part of
     * the output and the user's failure count from the rest, and sets lockStatus when the failures
     * reach the limit. With skipAccountLockStatus set, no command is run and only the disable flag
     * is computed.
     */
    public AccountStatus getAccountActiveStatus(Map<String,String> shadowAttributes,
                                                Map<String,Object> userAttributes,
                                                String userName) {

        AccountStatus actStatus = new AccountStatus();
        actStatus.disableStatus = false;
        actStatus.lockStatus = false;        
        int nFailedLoginCount = 0;  	
        
        if(!skipAccountLockStatus)
        {                        
            StringBuilder strSysLimitCmd = new StringBuilder();
            StringBuilder strFaillogCmd = new StringBuilder();
            StringBuilder combinedCommand = new StringBuilder();
            // Each command string comes from configuration through CommandBuilder and is extended
            // here: the first with a grep for deny=, the second with --user and the name.
            CommandBuilder cmdObj = new CommandBuilder("get.loginsyslimit", config, m_defaultCommandInfo);
            Command cmd = cmdObj.buildCommand();
            strSysLimitCmd.append(cmd.getCommandString()).append(" | grep deny=");
            
            cmdObj = new CommandBuilder("get.userfailedlogin", config, m_defaultCommandInfo);
            cmd = cmdObj.buildCommand();
            strFaillogCmd.append(cmd.getCommandString()).append(" --user ").append(userName);
            
            // For a sudo user only the failed-login part gets the prefix: the configured CmdPrefix
            // plus a space, or "sudo " when none is set.
            String cmdPrefix = "";
            if(m_isSudoUser){
                cmdPrefix = config.getString("CmdPrefix");
                if (cmdPrefix == null) {
                    cmdPrefix = "sudo ";
                }else {
                    cmdPrefix = cmdPrefix + " ";
                }
            }
            
            // With "&&" the failure query runs only if the grep found a deny= line, so a missing
            // limit gives a non-zero status instead of failure data.
            combinedCommand.append(strSysLimitCmd.toString()).append(" && ")
                    .append(cmdPrefix).append(strFaillogCmd.toString());
                        
            // The second Command object is reused to carry the combined string, so the error
            // message below shows the full pipeline.
            cmd.setCommandString(combinedCommand.toString());

            m_objSshComm.setCommand(cmd.getCommandString());
            final Command finalCmd = cmd;
            log.debug(() -> MessageFormat.format("Command - Get system max login limit and failed login count: {0}", finalCmd.getCommandString()));
            m_objSshComm.sshCommandExecute();

            String output = m_objSshComm.getResult();
            String strStatus = m_objSshComm.getShellExecutionStatus();
            if (strStatus.equals("0") && output != null) {
                // With no deny= value found, the limit stays 9999, so the account counts as locked
                // only with that many failures.
                int maxLoginLimit = 9999; //Defultvalue
                String tok[] = null;
                boolean maxLoginSet = false;
                String[] finalOutput = output.split("\\r?\\n");
                if (finalOutput != null)
                {
                    // At least two lines are needed, one for the limit and one for the failure
                    // data; with fewer, lockStatus stays false.
                    if (finalOutput.length >= 2) {                        
                        for (int count = 0; count < finalOutput.length; count++)
                        {
                            // Skips lines that echo the command itself, which contain "grep
                            // deny=", and commented-out configuration lines starting with "#".
                            if ( ((finalOutput[count].trim().contains("grep deny=") || finalOutput[count].trim().startsWith("#"))))
                                continue;
                            tok = finalOutput[count].split(" ");
                            if (tok != null)
                            {
                                for (int i = 0; i < tok.length; i++) {
                                    // A plain token such as "deny=3" in "auth required
                                    // pam_faillock.so deny=3" gives a limit of 3; a token with no
                                    // value after "=" is skipped.
                                    if (tok[i].startsWith("deny"))
                                    {
                                        String[] kv = tok[i].split("=");
                                        if(kv.length < 2)
                                            continue;        								
                                        maxLoginLimit = Integer.parseInt(kv[1]);                                        
                                        maxLoginSet = true;
                                        break;
                                    }
                                    else if (tok[i].contains("deny"))
                                    {
                                        // Covers a deny token with text in front of it: it is used
                                        // only when its value carries the terminal escape sequence
                                        // that colored grep output puts after a match, which is
                                        // stripped before parsing.
                                        String[] kv = tok[i].split("=");
                                        if(kv.length < 2 || !kv[1].contains("\u001B[m\u001B[K"))
                                            continue;
                                        kv[1] = kv[1].replace("\u001B[m\u001B[K", "");																				
                                        maxLoginLimit = Integer.parseInt(kv[1]);                                        
                                        maxLoginSet = true;
                                        break;
                                    }
                                }
                            }
                            // Stops at the first line that yields a limit, so later deny= lines
                            // are ignored.
                            if (maxLoginSet) break;
                        }
                       
                        // For faillock the output has a header line starting "When " followed by
                        // one line per recorded failure, so the failures are counted as the lines
                        // after the header. For example, with 5 lines, the header at index 2 and a
                        // limit of 2, there are 5 - 3 = 2 failures and the account is locked.
                        if( (strFaillogCmd.toString().contains("faillock") ))
                        {
                            for (int count = 0; count < finalOutput.length; count++)
                            {                                
                                if (finalOutput[count].trim().startsWith("When "))
                                {
                                    if (maxLoginLimit <= (finalOutput.length - (count + 1)))                                    
                                    {
                                        actStatus.lockStatus = true;
                                        log.debug(() -> MessageFormat.format("Account {0}, Status: Locked", userName));
                                    }
                                    break;
                                }
                            }                        
                        }
                        else
                        {
                            // Otherwise the last line is taken as a faillog record: runs of
                            // whitespace are collapsed and token 1 is the failure count, so "bob 3
                            // 0" with a limit of 3 gives a locked account.
                            tok = finalOutput[finalOutput.length -1 ].replaceAll("\\s+"," ").split("\\s");
                            if (tok != null )
                            {
                                if (tok.length >= 2 )
                                {
                                    nFailedLoginCount = Integer.parseInt(tok[1].trim());
                                    if (maxLoginLimit <= nFailedLoginCount)
                                    {
                                        actStatus.lockStatus = true;
                                        log.debug(() -> MessageFormat.format("Account {0}, Status: Locked", userName));
                                    }
                                }
                            }
                        }
                    }                
                }
            }
            else if (strStatus.equals("1")) {	
                // Status 1 is only logged, leaving lockStatus false; any other non-zero status
                // throws.
                log.warn(() -> MessageFormat.format("Cannot collect user''s activeness information. Status :{0} , Output: {1}", strStatus, output));					
            }
            else {
                throw (new InvalidResponseException(MessageFormat.format("Command failed. Cannot collect user''s activeness information. Status: {0} , Output: {1}", strStatus, output),MessageFormat.format("Make sure standalone command works with the UNIX terminal. The standalone command is - {0}", cmd.getCommandString()), null));
            }
        }
        // Computed whether or not the lock check ran, since it needs only the shadow map.
        actStatus.disableStatus = isDisabledStatus(shadowAttributes,userName);
        
        return actStatus;
    }
    
    /**
     * Uses the lock flags already stored in acctStatusMap instead of running commands; a user with
     * no entry, or a null map, is reported as not locked.
     */
    @Override
    public AccountStatus getAccountStatus(Map<String,String> shadowAttributes,
                                          Map<String,Object> userAttributes,
                                          String userName) {
        
        AccountStatus actStatus = new AccountStatus();
        actStatus.disableStatus = false;
        actStatus.lockStatus = false;
        Boolean status = null;
        if(acctStatusMap != null)
        {
            status = acctStatusMap.get(userName);
        }
        if(status!=null)
        {
            actStatus.lockStatus = status;
        }
        
        actStatus.disableStatus = isDisabledStatus(shadowAttributes,userName);
        
        return actStatus;
    }    
    
    /**
     * Returns true when the shadow password field starts with one of the configured disable
     * prefixes. The list comes from "get.accountDisableStatusChars", split on commas and trimmed,
     * with "!,*" as the default; for example "!$6$..." is disabled. An empty entry in the list
     * matches every non-empty password. An empty map or an empty password yields false.
     */
    private boolean isDisabledStatus(Map<String, String> shadowAttributes, String userName) {
       
        boolean disableStatus = false;
        if (!Util.isEmpty(shadowAttributes)) {
            // Looks up the value under the default column name "password", whatever the configured
            // shadow layout calls it.
            String passwordValue = shadowAttributes.get(DEF_SHADOW_DB_FORMAT[1]);
            if(Util.isNotNullOrEmpty(passwordValue))
            {
                //Read the disable status characters from configuration (Eg: !,*)
                final String finalDisableChars = config.getString("get.accountDisableStatusChars");
                String disableChars;
                if (finalDisableChars == null)
                    disableChars = DEFAULT_DISABLE_STATUS_CHARS;
                else
                    disableChars = finalDisableChars;
                String [] accountDisableChars = disableChars.split(",");
                //Determine the disable status of the account
                for(String disableChar : accountDisableChars)
                {
                    if (passwordValue.startsWith(disableChar.trim())) 
                    {
                        final String finalUserName = userName;
                        log.debug(() -> MessageFormat.format("Account {0}, Status: Disabled", finalUserName));
                        disableStatus = true;
                        break;
                    }
                }
            }
        }    
        return disableStatus;
    }

    /**
     * Runs "lastlog -u" for the quoted user, greps for the name, and uses awk to print either the
     * "**Never" words or fields 4 to 9 of the date. The text after the last '}' is kept, so output
     * that still holds the command line, whose awk script ends in "}'", is cut there. For example,
     * "...$9}'\n**Never logged in" gives "'\n**Never logged in", and removing quotes and line
     * breaks leaves "**Never logged in". A failed command only logs a warning and leaves lastLogin
     * unset.
     */
    public void getLastLoginTime(Map<String, Object> attMap, String userName) {
        String lastLogCmd = "/usr/bin/lastlog -u ";
        String grepCmd = " | grep -s ";
        String awkCmd = " | awk '{if ($2 == \"**Never\") print $2,$3,$4; else print $4,$5,$6,$7,$8,$9}'";
        // The user name is quoted separately for lastlog and for grep so that the shell passes it
        // to each as a single literal argument.
        String quotedUserName = quoteShellArgument(userName);
        String command = lastLogCmd + quotedUserName + grepCmd + quotedUserName + awkCmd;

        m_objSshComm.setCommand(command);
        final String finalCommand = command;
        log.debug(() -> MessageFormat.format("Command- Read last login time for user: {0}", finalCommand));
        m_objSshComm.sshCommandExecute();
        String output = m_objSshComm.getResult();
        String strStatus = m_objSshComm.getShellExecutionStatus();

        String strOutResult = null;
        if (strStatus.equals("0") && output != null) {
            // Character 125 is '}'. When no brace is present, strOutResult stays null and
            // lastLogin is put as null.
            int pos = output.lastIndexOf((char) 125 );  //position of the last '}'
            if (pos >= 0) {
                if (pos == 1)
                    strOutResult = "";
                else
                    strOutResult = output.substring(pos + 1, output.length()).trim();
                strOutResult=strOutResult.replace("'", "");
                strOutResult=strOutResult.replace("\r", "");
                strOutResult=strOutResult.replace("\n", "");
            }
            final String finalStrOutResult = strOutResult;
            log.debug(() -> MessageFormat.format("Last log time: {0}", finalStrOutResult));
            attMap.put("lastLogin", strOutResult);
        }
        else {
            log.warn(() -> MessageFormat.format("Command failed. Cannot collect user''s recent login time report. Status: {0} , Output: {1}", strStatus, output));
        }
        
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
     * one literal word; "o'neil" becomes 'o'\''neil', and null becomes the empty argument ''.
     */
    private static String quoteShellArgument(String value) {
        if (value == null)
            return "''";
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Runs the configured "changepassword.resetmode" command for the identifier; a non-zero status
     * throws InvalidResponseException with the command to try by hand.
     */
    @Override
    protected void setPasswordInResetMode(String nativeIdentifier) {
        CommandBuilder cmdObj = new CommandBuilder("changepassword.resetmode", config, m_defaultCommandInfo);
        Command cmd = cmdObj.buildCommand(nativeIdentifier);

        m_objSshComm.setCommand(cmd.getCommandString());
        final Command finalCmd = cmd;
        log.debug(() -> MessageFormat.format("Command - Set password in reset mode: {0}", finalCmd.getCommandString()));
        String output = m_objSshComm.sshCommandExecute();
        String status = m_objSshComm.getShellExecutionStatus();

        if (!status.equals("0"))
            throw (new InvalidResponseException(MessageFormat.format("Command failed. Status: {0} , Output: {1}", status, output),MessageFormat.format("Make sure standalone command works with the UNIX terminal. The standalone command is - {0}", cmd.getCommandString()), null));
        else
            log.debug(() -> MessageFormat.format("Set password for the account: {0} is successful.", nativeIdentifier));

    }

    //check special characters that could inject shell commands
    boolean canShellInjection(String nativeIdentifier) {
        boolean injection = false;
        // A '$' is accepted only as the last character, so "host$" passes and "a$b" is rejected;
        // since indexOf finds the first '$', any '$' before the end is caught.
        int dollarPos = nativeIdentifier.indexOf('$');
        // Any one of these characters, a space or a newline makes the identifier count as unusable
        // in the unquoted and double-quoted commands built from it.
        if ((nativeIdentifier.indexOf(';') != -1) ||
            (nativeIdentifier.indexOf('|') != -1) ||
            (nativeIdentifier.indexOf('&') != -1) ||
            (nativeIdentifier.indexOf('`') != -1) ||
            (nativeIdentifier.indexOf('"') != -1) ||
            (nativeIdentifier.indexOf('\'') != -1) ||
            (nativeIdentifier.indexOf(' ') != -1) ||
            (nativeIdentifier.indexOf('<') != -1) ||
            (nativeIdentifier.indexOf('>') != -1) ||
            (nativeIdentifier.indexOf('\n') != -1) ||
            (dollarPos != -1 && dollarPos != nativeIdentifier.length() - 1) )
            injection = true;
        return injection;
    }

    /**
     * Builds, for bob, grep -w "bob" -F /etc/passwd /etc/shadow | awk -F ':' '{if ($2 == "bob")
     * print}', which keeps only the lines whose name field is exactly bob, each with its file
     * prefix. Returns the trimmed output, or null for a null or rejected identifier. Status 1
     * throws ObjectNotFoundException, and any other non-zero status throws
     * InvalidResponseException.
     */
    public String getUserInformation(String nativeIdentifier) {

        String output;
        String result = null;
        if ((nativeIdentifier != null) && (canShellInjection(nativeIdentifier) == false)) {
            // NATIVE IDENTIFIER - user
            nativeIdentifier = "\"" + nativeIdentifier + "\"";
            // The identifier has been wrapped in double quotes above, so inside the awk script it
            // is compared as a string literal.
            final String command = GREP_COMMAND + nativeIdentifier + " -F " + PASSWD_F + " " + SHADOW_F + " | " +  AWK_COMMAND + "':' '{if ($2 == " + nativeIdentifier + ") print}'";

            m_objSshComm.setCommand(command);
            log.debug(() -> MessageFormat.format("Command - User information: {0}", command));
            output = m_objSshComm.sshCommandExecute();

            String strStatus = m_objSshComm.getShellExecutionStatus();
            // A zero status with output returns the passwd and shadow lines as one string, which
            // read then splits at the file prefixes.
            if (strStatus.equals("0") && output != null) {
                result = output.trim();
            }
            else if (strStatus.equals("1"))
                throw (new ObjectNotFoundException(MessageFormat.format("An object named ''{0}'' was not found.", nativeIdentifier), null, null));
            else
                throw (new InvalidResponseException(MessageFormat.format("Command failed. Cannot collect user''s attribute information. Status: {0}. Output: {1}", strStatus, output),MessageFormat.format("Make sure standalone command works with the UNIX terminal. The standalone command is - {0}", command), null));

        }
        return result;
    }

  
    /**
     * Returns the trimmed output of id -g -n, or null for a null or rejected name; a non-zero
     * status throws InvalidResponseException.
     */
    public String getPrimaryGroupInformation(String userName){
        String pgroup = null;
        if ((userName != null) && (canShellInjection(userName) == false)) {
            String output;
            final String command = PRIM_GROUP_ID_COMMAND + userName;

            m_objSshComm.setCommand(command);
            log.debug(() -> MessageFormat.format("Command - get primary group info: {0}", command));
            output = m_objSshComm.sshCommandExecute();

            String strStatus;
            strStatus = m_objSshComm.getShellExecutionStatus();
            if (strStatus.equals("0") && output != null) {
                pgroup = output.trim();
            }
            else {
                throw (new InvalidResponseException(MessageFormat.format("Command failed. Cannot collect user''s membership (primary). Status: {0}. Output: {1}", strStatus, output),MessageFormat.format("Make sure standalone command works with the UNIX terminal. The standalone command is - {0}", command), null));
            }
        }
        return pgroup;
    }        
    
    /*
     * This method is to initialize 
     * default values to variables
     * from connector configuration
     * parameters in the application.xml
     */
    private void initialize()
    {
        // Each layout follows the same rule: when the setting is absent the default is used, a
        // List is used as given, and any other type throws InvalidConfigurationException.
        if(config.getAttribute("PwdDBFormat") == null)
        {
            log.debug(() -> "The attribute PwdDBFormat is not defined in the configuration. Considering default.");
            m_pwdDBFormat = DEF_PWD_DB_FORMAT;
        } 
        else{
            if(config.getAttribute("PwdDBFormat") instanceof List)
                m_pwdDBFormat = (List<String> )config.getAttribute("PwdDBFormat");
            else
                throw new InvalidConfigurationException("The 'passwd' file format is not defined.", "Specify the list of attributes under the parameter PwdDBFormat.", null);
        }
        
        if(config.getAttribute("ShadowDBFormat") == null)
        {
            log.debug(() -> "The attribute ShadowDBFormat is not defined in the configuration. Considering default.");
            m_shadowDBFormat = DEF_SHADOW_DB_FORMAT;
        } 
        else{
            List shadowAttList;
            if(config.getAttribute("ShadowDBFormat") instanceof List)
                shadowAttList = (List )config.getAttribute("ShadowDBFormat");
            else
                throw new InvalidConfigurationException("The 'shadow' file format is not defined.", "Specify the list of attributes under the parameter ShadowDBFormat.", null);
            // The shadow layout is copied into an array because read indexes it by position; its
            // entries must be Strings for toArray into a String array to work.
            m_shadowDBFormat = (String[])shadowAttList.toArray(new String[shadowAttList.size()]);
        }
        
        if(config.getAttribute("GroupDBFormat") == null)
        {
            log.debug(() -> "The attribute GroupDBFormat is not defined in the configuration. Considering default.");
            m_groupDBFormat = DEF_GROUP_DB_FORMAT;
        } 
        else{
            if(config.getAttribute("GroupDBFormat") instanceof List)
                m_groupDBFormat = (List<String> )config.getAttribute("GroupDBFormat");
            else
                throw new InvalidConfigurationException("The 'group' file format is not defined.", "Specify the list of attributes under the parameter GroupDBFormat.", null);
         }
    }

    /**
     * Runs lastlog for all users on the host, with awk writing "name = date" lines (or "name =
     * **Never logged in") into UNIX_LASTLOGIN_DUMP_FILE. It then copies the file back, removes the
     * remote copy and parses the local one into acctLastLoginMap. Status 1 sets the map to null,
     * and any other non-zero status throws.
     */
    @Override
    protected void buildLastLoginLookup()
    {
        String lastLogCmd = "/usr/bin/lastlog";
        // Field 1 is the user name and " = " is the separator that the parser below splits on; the
        // date fields follow as in getLastLoginTime.
        String awkCmd = " | awk '{if ($2 == \"**Never\") print $1,\"=\",$2,$3,$4; else print $1,\"=\",$4,$5,$6,$7,$8,$9}'";
        String command = lastLogCmd + awkCmd + " > " +  UNIX_LASTLOGIN_DUMP_FILE;
        m_objSshComm.setCommand(command);
        final String finalCommand = command;
        log.debug(() -> MessageFormat.format("Command- Read last login time for user: {0}", finalCommand));
        m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();       
        
        FileReader fileReader = null;
        BufferedReader brAcctLastLoginFile = null;
        String data = null;
        
        if ( strStatus.equals("0") ) {       
            log.debug(() -> MessageFormat.format("Command to find last login successful. Output dumped into file:{0}", UNIX_LASTLOGIN_DUMP_FILE));       
            // The file is fetched before removeFile so that the remote dump is deleted whatever
            // the parsing below does.
            final File actLastLogin = m_objSshComm.getFile(UNIX_LASTLOGIN_DUMP_FILE);
            removeFile(UNIX_LASTLOGIN_DUMP_FILE);
            
            // An empty file only logs a warning; acctLastLoginMap is left as it was and is not
            // replaced.
            if ( (actLastLogin != null) && (actLastLogin.length() == 0) )
            {
                log.warn(() -> "No records fetched for last login.");
            } 
            else
            {
                try {
                    fileReader = new FileReader(actLastLogin);
                    brAcctLastLoginFile = new BufferedReader(fileReader);
                } catch (FileNotFoundException e) {
                    throw new ConnectorException(MessageFormat.format("File {0} not found. {1}", actLastLogin.getAbsolutePath(), e.getMessage()), null, e);
                }
                
                // A new map is created for each lookup, so users missing from this dump have no
                // entry.
                acctLastLoginMap = new HashMap<>();
                try {
                    String[] fields;
                    while((data = brAcctLastLoginFile.readLine())!=null)
                    { 
                        // "bob = **Never logged in" splits into "bob " and " **Never logged in",
                        // which after trimming become the key and the value; lines without '=' are
                        // skipped.
                        fields = data.split("=");
                        if(fields.length > 1 )
                        {
                            String userName = fields[0].trim();
                            String lastLogin = fields[1].trim();
                            if(userName != null && lastLogin!= null)
                            {
                                final String finalUserName = userName;
                                final String finalLastLogin = lastLogin;
                                log.debug(() -> MessageFormat.format("User:{0}Last Login:{1}", finalUserName, finalLastLogin));
                                acctLastLoginMap.put(userName, lastLogin);
                            }
                            else
                                log.warn(() -> "Username or Last Login is null. Record is ignored.");
                        }
                    }
                } 
                catch (IOException e) {
                    throw new ConnectorException(MessageFormat.format("Error while reading the file {0} . {1}", actLastLogin.getAbsolutePath(), e.getMessage()), null, e);
                } 
                finally {
                    try {
                        if (brAcctLastLoginFile != null) {
                            brAcctLastLoginFile.close();
                            brAcctLastLoginFile = null;
                        }
                        
                        // The local copy is deleted in the finally block, after the reader is
                        // closed, so it does not outlive a parse that failed.
                        if ( (actLastLogin != null) && (actLastLogin.exists())) {
                            if ( actLastLogin.delete() )
                                log.debug(() -> MessageFormat.format("Temporary file: {0} is deleted.", actLastLogin.getAbsolutePath()));                    
                            else
                                log.warn(() -> MessageFormat.format("Failed to delete Temporary file: {0}", actLastLogin.getAbsolutePath()));                    
                        }
                                        
                    } catch (IOException e) {
                        log.warn(() -> MessageFormat.format("Error while closing the file {0} . {1}", actLastLogin.getAbsolutePath(), e.getMessage()));
                    }
                }               
            }
        }
        else if( strStatus.equals("1") ) {
            // Status 1 means no records; the map is set to null so that later lookups find nothing
            // rather than stale data.
            log.error(() -> MessageFormat.format("Failed to read last login time of an account. No output for command: {0}", finalCommand));
            acctLastLoginMap = null;
        }
        else
            throw (new InvalidResponseException(MessageFormat.format("Failed to read last login time of an account. Status: {0}", strStatus),MessageFormat.format("Make sure standalone command works with the UNIX terminal. The standalone command is - {0}", command), null));       
    }
}
