package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.Schema;

public class UnixConnector extends AbstractConnector
{
    private static ConnectorLogger log;

    protected SshCommunicator m_objSshComm;
    protected Map<String, Object> m_defaultCommandInfo;
    protected Map<String, Boolean> acctStatusMap;
    protected String UNIX_LOCKSTATUS_DUMP_FILE;
    private List<String> m_pwdDBFormat;
    private List<String> m_groupDBFormat;
    /**
     * Current page of records; PagingIterator reads it and replaces it when it is exhausted.
     */
    private Iterator<Map<String, Object>> it;
    private boolean isFaillockCommand;

    /**
     * This class has the locking status and disable status of the account
     */
    class AccountStatus
    {
        boolean lockStatus;
        boolean disableStatus;

        AccountStatus()
        {
            this.lockStatus = false;
            this.disableStatus = false;
        }

        boolean getLockStatus()
        {
            return lockStatus;
        }

        boolean getDisableStatus()
        {
            return disableStatus;
        }

        void setLockStatus(boolean status)
        {
            lockStatus = status;
        }

        void setDisableStatus(boolean status)
        {
            disableStatus = status;
        }
    }

    /**
     * This object contains the Account/Group record
     */
    class AggrObject
    {
        String identityAttr;
        Map<String, Object> attMap;
    }

    /**
     * This class represents a single aggregation request.
     */
    class Aggregation
    {
        private Map<String /* Name */ , Map<String /* shadowAttrName */ , String /* value */>> shadowMap;
        private Map<String /* GID */ , String /* Gname */> groupsInfo;
        private HashMap<String /* user */ , Map<String /* user_attr_name */ , Object /* value */>> userattrMap;
        private HashMap<String /*user*/, HashSet<String> /*secondary grps*/> secConnectionLookup;

        Schema acctSchema;
        Schema grpSchema;

        /**
         * Construct an aggregation object
         */
        Aggregation()
        {
            shadowMap = new HashMap<String, Map<String, String>>();
            groupsInfo = new HashMap<String, String>();
            secConnectionLookup = new HashMap<String, HashSet<String>>();
            // Stays null unless a user_attr lookup is supplied; getAccount checks for null before
            // using it.
            userattrMap = null;
        }

        private void buildUserAttrLookup(String path, Map<String /* user */ , Map<String /* user_attr */ , Object /* value */>> userattrMap)
        {
            String data = null;
            BufferedReader brUserAttrFile = null;
            File file = null;
            FileReader fileReader = null;

            try
            {
                file = new File(path);
                fileReader = new FileReader(file);
                brUserAttrFile = new BufferedReader(fileReader);

            }
            catch (FileNotFoundException e)
            {
                throw new ConnectorException("File " + file.getAbsolutePath() + " not found. " + e.getMessage(), null, e);
            }

            try
            {
                while ((data = brUserAttrFile.readLine()) != null)
                {
                    String finalData = data;
                    log.debug(() -> "Tokenize UserAttr record: " + finalData);
                    // Each line's entries are merged in, so a user appearing again on a later line
                    // replaces that user's earlier entry.
                    userattrMap.putAll(getExtendedAttributeList(data));
                }
            }
            catch (IOException e)
            {
                throw new ConnectorException("Error while reading the file " + file.getAbsolutePath() + " . " + e.getMessage(), null, e);
            }
            finally
            {
                // close user data file
                try
                {
                    if (brUserAttrFile != null)
                    {
                        brUserAttrFile.close();
                        brUserAttrFile = null;
                    }
                }
                catch (IOException e)
                {
                    File finalFile = file;
                    log.warn(() -> "Cannot close the file " + finalFile.getAbsolutePath() + " . " + e.getMessage());
                }
            }
        }

        /**
         * Gets the maximum number of failed logins allowed by the system
         * (the deny= setting) and, when it is set, builds the account lock
         * status lookup from the dumped lock status file.
         */
        private void buildActStatusLookup()
        {
            String[] tokens = null;
            String[] finalOutput = null;
            boolean bMaxLimitSet = false;
            // default when no deny= limit is found
            int maxLoginLimit = 9999;
            CommandBuilder cmdObj = new CommandBuilder("get.loginsyslimit", config, m_defaultCommandInfo);
            Command cmd = cmdObj.buildCommand();

            String strStatus = null;

            // Get the system max login limit by adding grep deny= to the actual command
            String strSysLimitCmd = cmd.getCommandString();
            // add grep deny= to the command line
            strSysLimitCmd += " | grep deny=";
            cmd.setCommandString(strSysLimitCmd);
            m_objSshComm.setCommand(cmd.getCommandString());
            log.debug(() -> "Command- Get system max login limit: " + cmd.getCommandString());
            m_objSshComm.sshCommandExecute();
            String output = m_objSshComm.getResult();
            strStatus = m_objSshComm.getShellExecutionStatus();

            // Only exit status 0 with output is parsed. Status 1, which grep returns when no line
            // matched, is only logged and leaves acctStatusMap as it was. Any other status throws.
            if (strStatus.equals("0") && output != null)
            {
                // Splitting accepts both LF and CRLF line ends.
                finalOutput = output.split("\\r?\\n");
                if (finalOutput != null)
                {
                    for (int count = 0; count < finalOutput.length; count++)
                    {
                        // skip the echoed command and commented lines
                        if (finalOutput[count].trim().contains("grep deny=") || finalOutput[count].trim().startsWith("#"))
                        {
                            continue;
                        }
                        // Tokens are split on single spaces, and the first token starting with
                        // deny that carries a value wins. For example, "auth required
                        // pam_faillock.so deny=3" gives a limit of 3. A non-numeric value makes
                        // parseInt throw NumberFormatException.
                        tokens = finalOutput[count].split(" ");
                        if (tokens != null)
                        {
                            for (int i = 0; i < tokens.length; i++)
                            {
                                if (tokens[i].startsWith("deny"))
                                {
                                    // will have something like deny=7
                                    tokens = tokens[i].split("=");
                                    if (tokens.length > 1)
                                    {
                                        maxLoginLimit = Integer.parseInt(tokens[1]);
                                        bMaxLimitSet = true;
                                        break;
                                    }
                                }
                            }
                            // Stop at the first line that set the limit; later deny= lines are
                            // ignored.
                            if (bMaxLimitSet)
                            {
                                break;
                            }
                        }
                    }
                }
                if (bMaxLimitSet)
                {
                    File actLockStatus = null;
                    if (dumpDBFile("user_lock"))
                    {
                        log.debug(() -> "Command 'aggregation.lockstatus' successful. Output dumped into file:" + UNIX_LOCKSTATUS_DUMP_FILE);
                        actLockStatus = m_objSshComm.getFile(UNIX_LOCKSTATUS_DUMP_FILE);
                        // The remote dump is removed once copied; the local copy is deleted in the
                        // finally block below.
                        removeFile(UNIX_LOCKSTATUS_DUMP_FILE);
                    }

                    String data = null;
                    boolean locked = false;

                    String userName = "";
                    String failedAttempts = "";
                    BufferedReader brActStatusFile = null;
                    FileReader fileReader = null;
                    try
                    {
                        fileReader = new FileReader(actLockStatus);
                        brActStatusFile = new BufferedReader(fileReader);
                    }
                    catch (FileNotFoundException e)
                    {
                        throw new ConnectorException("File " + actLockStatus.getAbsolutePath() + " not found. " + e.getMessage(), null, e);
                    }

                    try
                    {
                        // Initialize acctStatusMap
                        acctStatusMap = new HashMap<String, Boolean>();
                        // In this format, records are grouped under a "name:" line followed by one
                        // header line, and every other non-blank line counts as one failure for
                        // the current user. With deny=3, "user1:", a header and three records
                        // marks user1 as locked.
                        if (isFaillockCommand)
                        {
                            int failedCount = 0;
                            while ((data = brActStatusFile.readLine()) != null)
                            {
                                data = data.trim();

                                if (Util.isNotNullOrEmpty(data))
                                {
                                    // check last ":" means username
                                    if (data.endsWith(":"))
                                    {
                                        // if failed count reaches the max login limit then mark the user in userName as locked
                                        if (failedCount >= maxLoginLimit)
                                        {
                                            // Only locked users are stored; users under the limit
                                            // are absent from the map.
                                            acctStatusMap.put(userName, true);
                                        }
                                        // reset the failed count
                                        failedCount = 0;
                                        // username
                                        userName = data.substring(0, data.length() - 1);
                                        // skip the line that follows the username
                                        data = brActStatusFile.readLine();
                                    }
                                    else
                                    {
                                        // it means failed login record
                                        failedCount++;
                                    }
                                }
                            }
                            // if failed count reaches the max login limit then mark the user as locked
                            if (failedCount >= maxLoginLimit && Util.isNotNullOrEmpty(userName))
                            {
                                acctStatusMap.put(userName, true);
                            }
                        }
                        else
                        {
                            // read first line
                            data = brActStatusFile.readLine();
                            if (data != null && data.length() != 0)
                            {
                                // read the header
                                data = brActStatusFile.readLine();
                                while ((data = brActStatusFile.readLine()) != null)
                                {
                                    // First line will be user name and the second will contain
                                    // the failure attempts. *EXPECTATION*
                                    if (userName.length() == 0 && failedAttempts.length() == 0)
                                    {
                                        userName = data;
                                    }
                                    else
                                    {
                                        failedAttempts = data;
                                        String finalUsername = userName;
                                        String finalFailedAttempts = failedAttempts;
                                        log.debug(() -> "User:" + finalUsername + "Failures:" + finalFailedAttempts);
                                        if ((userName.length() > 0) && (failedAttempts.length() > 0))
                                        {
                                            // assume that the data is in right format and both values are set
                                            // parse the data here. Build the user -> boolean map
                                            int faillogins = Integer.parseInt(failedAttempts);
                                            locked = false;
                                            if (faillogins >= maxLoginLimit)
                                            {
                                                locked = true;
                                            }
                                            acctStatusMap.put(userName, locked);
                                        }
                                        else
                                        {
                                            log.debug(
                                                    () -> "Record ignored. User:" + finalUsername + "Failures:" + finalFailedAttempts);
                                        }
                                        // reset the variables
                                        userName = "";
                                        failedAttempts = "";
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        throw new ConnectorException("Error while reading the file " + actLockStatus.getAbsolutePath() + " . " + e.getMessage(), null, e);
                    }
                    finally
                    {
                        // close the file
                        try
                        {
                            if (brActStatusFile != null)
                            {
                                brActStatusFile.close();
                                brActStatusFile = null;
                            }
                            // delete the file
                            if (actLockStatus != null && actLockStatus.exists())
                            {
                                File finalActLockStatus = actLockStatus;
                                // The local copy is deleted even when reading failed; a failed
                                // delete is only logged.
                                if (actLockStatus.delete())
                                {
                                    log.debug(() -> "Temporary file: " + finalActLockStatus.getAbsolutePath() + " is deleted.");
                                }
                                else
                                {
                                    log.warn(() -> "Failed to delete Temporary file: " + finalActLockStatus.getAbsolutePath());
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            File finalActLockStatus = actLockStatus;
                            log.warn(() -> "Cannot close the file " + finalActLockStatus.getAbsolutePath() + " . " + e.getMessage());
                        }
                    }
                }
                else
                {
                    // Status 0 with no deny= value means there is no lock information, so
                    // acctStatusMap becomes null rather than empty.
                    acctStatusMap = null;
                }
            }
            // Exit status 1 is only logged; any other non-zero status is an error
            else if (strStatus.equals("1"))
            {
                log.error(() -> "Maximum allowed fail attempts not specified. Command: " + cmd.getCommandString()
                        + " has no data or Command Failed with Output: " + output);
            }
            else
            {
                throw new InvalidResponseException("Failed to retrieve max login limit. Status: " + strStatus + " , Output: " + output,
                        "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
            }
        }

        /**
         * Provides a user record of the password file in the format given by the
         * account schema attributes.
         *
         * @return The user record.
         */
        AggrObject getAccount()
        {
            AggrObject account = null;
            String attrValue = null;

            // Filling the attribute row from the user row
            String[] pwdRow = getPwdDBRow();

            // A null row makes getAccount return null.
            if (pwdRow != null)
            {
                account = new AggrObject();

                Map<String, Object> attMap = new HashMap<String, Object>();
                Map<String, Object> userAttributes = null;

                account.identityAttr = pwdRow[0];
                //Replace GID with group name
                String primaryGroup = this.groupsInfo.get(pwdRow[3]);
                if (primaryGroup != null)
                {
                    pwdRow[3] = primaryGroup;
                }
                AggrObject finalAccount = account;
                log.debug(() -> "Filling attributes for account: " + finalAccount.identityAttr);

                //get shadow attribute hashmap
                Map<String, String> shadowAttributes = this.shadowMap.get(account.identityAttr);
                //get user_attr attributes hashmap
                if (userattrMap != null)
                    userAttributes = this.userattrMap.get(account.identityAttr);

                List<Schema.Attribute> schemaAttrs = acctSchema.getAttributes();
                Iterator<Schema.Attribute> schemaAttrsIter = schemaAttrs.iterator();
                Schema.Attribute attribute = null;
                while (schemaAttrsIter.hasNext())
                {
                    attribute = schemaAttrsIter.next();
                    attrValue = null;

                    Schema.Attribute finalAttribute = attribute;
                    log.debug(() -> "Current attribute=" + finalAttribute.getName());
                    if (attribute.isMulti())
                    {
                        if (attribute.getName().equals("groups"))
                        {
                            //get list of secondary connections
                            HashSet<String> consForAcct = secConnectionLookup.get(account.identityAttr);
                            // A user with no secondary groups gets a new set, so the list still
                            // holds the primary group.
                            if (consForAcct == null)
                            {
                                consForAcct = new HashSet<String>();
                            }
                            // The primary group is always added; if it is also a secondary group,
                            // the set keeps it once.
                            consForAcct.add(pwdRow[3]);
                            if (consForAcct != null)
                                attMap.put(attribute.getName(), new ArrayList<String>(consForAcct));
                        }
                        else if ("sudoCommands".equals(attribute.getName()))
                        {
                            populateSudoCommands(account.identityAttr, attMap);
                        }
                        else
                        {
                            if (userAttributes != null)
                            {
                                ArrayList<String> value1 = (ArrayList<String>) userAttributes.get(attribute.getName());
                                if (value1 != null)
                                    attMap.put(attribute.getName(), value1);
                            }
                        }
                        continue;
                    }
                    else if (shadowAttributes != null)
                    {
                        //Match the attribute name with the keys in shadow attributes hashmap
                        attrValue = shadowAttributes.get(attribute.getName());
                        if (attrValue != null)
                        {
                            String finalAttrValue = attrValue;
                            log.debug(() -> "Found in Shadow, value: " + finalAttrValue);
                        }
                        //If null, move to next check
                    }
                    // Sources are checked in the order shadow, user_attr, passwd, and each value
                    // found overwrites the one before. So passwd wins over user_attr, which wins
                    // over shadow.
                    if (userAttributes != null)
                    {
                        ArrayList<String> value1 = (ArrayList<String>) userAttributes.get(attribute.getName());
                        if (value1 != null)
                        {
                            // Remove the surrounding [ ] of the list's string form
                            int len = value1.toString().length();
                            attrValue = value1.toString().substring(1, (len - 1));
                            String finalAttrValue = attrValue;
                            log.debug(() -> "Found in user_attr, value:" + finalAttrValue);
                        }

                    }
                    //If null, move to next
                    int kwdIndex = -1;

                    //Search for attribute name in /etc/password keyword list
                    if ((kwdIndex = m_pwdDBFormat.indexOf(attribute.getName())) != -1)
                    {
                        //Get attribute value on the index found from user row values
                        if (kwdIndex < pwdRow.length)
                        {
                            attrValue = pwdRow[kwdIndex];
                            String finalAttrValue = attrValue;
                            log.debug(() -> "Found in passwd, value:" + finalAttrValue);
                        }
                    }
                    if (attrValue != null)
                    {
                        // Empty values are left out of attMap
                        if (!attrValue.isEmpty())
                        {
                            attMap.put(attribute.getName(), attrValue);
                        }
                    }
                    else
                    {
                        // An attribute found in no source is still stored with a null value, so
                        // its key is present in attMap.
                        attMap.put(attribute.getName(), attrValue);
                    }
                }
                if (account.identityAttr != null)
                {
                    //get lock status and put in attribute list
                    boolean lockStatus = false;
                    boolean disableStatus = false;
                    AccountStatus accountStatus = getAccountStatus(shadowAttributes, userAttributes, account.identityAttr);
                    final boolean finalLockStatus = lockStatus;
                    log.debug(() -> "Lock status for account:" + finalLockStatus);
                    final boolean finalDisableStatus = disableStatus;
                    log.debug(() -> "Disable status for account:" + finalDisableStatus);
                    //put lock status and disable status in attribute list
                    attMap.put("*locked*", accountStatus.getLockStatus());
                    attMap.put("*disabled*", accountStatus.getDisableStatus());
                    //get Last Login Time information
                    getLastLoginTimeInformation(attMap, account.identityAttr);
                }
                account.attMap = attMap;
            }
            return account;
        }

        /**
         * Provides a group record of the /etc/group file in the format given by the
         * group schema attributes.
         *
         * @return The group record.
         */
        AggrObject getGroup()
        {
            String[] grpRow;
            AggrObject group = null;
            int kwdIndex;
            //  Filling the attribute row from the group row
            grpRow = getGroupDBRow();

            if (grpRow != null)
            {
                group = new AggrObject();

                Map<String, Object> attMap = new HashMap<String, Object>();

                group.identityAttr = grpRow[0];
                AggrObject finalGroup = group;
                log.debug(() -> "Filling attributes for group: " + finalGroup.identityAttr);

                List<Schema.Attribute> schemaAttrs = grpSchema.getAttributes();
                Iterator<Schema.Attribute> schemaAttrsIter = schemaAttrs.iterator();
                while (schemaAttrsIter.hasNext())
                {
                    Schema.Attribute attribute = schemaAttrsIter.next();
                    kwdIndex = -1;

                    log.debug(() -> "Current attribute: " + attribute.getName());
                    //Search for attribute name in /etc/group's keyword list
                    if ((kwdIndex = m_groupDBFormat.indexOf(attribute.getName())) != -1)
                    {
                        //Get attribute value on the index found from group row values
                        if (kwdIndex < grpRow.length)
                        {
                            int finalKwdIndex = kwdIndex;
                            log.debug(() -> "Attribute value: " + grpRow[finalKwdIndex]);
                            attMap.put(attribute.getName(), grpRow[kwdIndex]);
                        }
                    }


                    if ("sudoCommands".equals(attribute.getName()))
                    {
                        // Group sudo rules are looked up with a % prefix, the sudoers form for
                        // group names.
                        populateSudoCommands("%" + group.identityAttr, attMap);
                    }
                }
                group.attMap = attMap;
            }
            return group;
        }
    } // end Aggregation;

    /**
     * This class is adjuster of interface custom iterator to actual iterator
     * This will be used for paging purpose
     */
    private class PagingIterator implements Iterator<Map<String, Object>>
    {
        Map<String, Object> obj;
        private Iterator<Map<String, Object>> itc;

        public PagingIterator(Iterator<Map<String, Object>> it)
        {
            // All methods read and reassign the outer it field rather than itc, because hasNext
            // swaps that field for each new page.
            itc = UnixConnector.this.it;
        }

        @Override
        public boolean hasNext()
        {
            // When the current page runs out, the outer iterator is replaced by the page from
            // IterateNextPage(null). hasNext may therefore fetch data, and callers see one
            // unbroken sequence across pages.
            if (!(UnixConnector.this.it).hasNext())
            {
                UnixConnector.this.it = UnixConnector.this.IterateNextPage(null);
                return (UnixConnector.this.it).hasNext();
            }
            return (UnixConnector.this.it).hasNext();
        }

        @Override
        public Map<String, Object> next()
        {
            // Each record is removed from the underlying page as soon as it is returned, so the
            // page collection must support removal and handed-out records are not kept.
            obj = (UnixConnector.this.it).next();
            if (obj != null)
            {
                remove();
            }
            return obj;
        }

        @Override
        public void remove()
        {
            (UnixConnector.this.it).remove();
        }

    }
}
