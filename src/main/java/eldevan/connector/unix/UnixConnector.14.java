package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.Schema;

/**
 * The UNIXConnector is used to connect to, manipulate, and
 * disconnect from UNIX systems.
 */
public class UnixConnector extends AbstractConnector
{

    //Default command information used when building commands.
    protected Map<String,Object> m_defaultCommandInfo;
    
    //Format of the user_attr file.
    protected List<String> m_user_attrDBFormat;
    
    /**
     * When null, init skips fetching the user_attr file.
     */
    protected String USER_ATTR_FILE_DEF_UNIX_PATH; //Default path to fetch user_attr file

    //######## Start: UNIX File Format specification ##########
    protected String [] DEF_SHADOW_DB_FORMAT;
    
    protected List<String> DEF_PWD_DB_FORMAT;

    protected List<String> DEF_GROUP_DB_FORMAT;
    
    protected List<String> DEF_USER_ATTR_DB_FORMAT;
    
    //######## END: UNIX File Format specification ##########

    protected String RUN_FOR_CONNECTOR; //Target platform, e.g. LINUX

    //####### START: Meaningful name given for UNIX files lying on remote machine
    
    protected String UNIX_ACCOUNT_DUMP_FILE; //Output of the account aggregation command is dumped in this file.
    
    protected String UNIX_GROUP_DUMP_FILE; //Output of the group aggregation command is dumped in this file.
    
    //Output of the shadow aggregation command is dumped in this file.
    protected String UNIX_SHADOW_DUMP_FILE;

    //Output of the user_attr aggregation command is dumped in this file.
    protected String UNIX_USERATTR_DUMP_FILE;
    
    //We have dumped result of command to fetch Lock and Disable status in this file.
    protected String UNIX_LOCKSTATUS_DUMP_FILE;
    
    //####### END: Meaningful name given for UNIX files lying on remote machines

    //Connector logger.
    private static ConnectorLogger log;

    // Shadow File Format, used to map shadow record fields to attribute names
    private String[] m_shadowDBFormat;

    // Passwd File Format
    private List<String> m_pwdDBFormat;

    // Group File Format
    private List<String> m_groupDBFormat;

    //Local copy of the dumped passwd data.
    private File usrFileLocalPath;

    //Local copy of the dumped group data.
    private File grpFileLocalPath;

    //Local copy of the dumped shadow data.
    private File shadowFileLocalPath;
    
    //Local copy of the dumped user_attr data.
    private File user_attrFileLocalPath;
    
    // C U S T O M   V A R 
    protected String sudoFileToScan;
    
    /**
     * Shared SSH channel. dumpDBFile sets its command, runs it and reads the exit status from it.
     */
    protected SshCommunicator m_objSshComm;

    /**
     * Remote file that receives the output of the sudoers scan command.
     */
    private String unixSudoersDumpFile;
    
    /**
     * Set when the lock status command contains "faillock".
     */
    private boolean isFaillockCommand;


    /**
     * Both flags start false until set.
     */
    class AccountStatus
    {
        boolean lockStatus = false;
        boolean disableStatus = false;
        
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
     * Object will contain
     * - Entry name (user ID, group ID, etc.)
     * - Attribute Map. Key: Attribute Name
     * 						Value: Attribute Value
     *
     */

    class AggrObject
    {
        /**
         * Entry name that keys the attribute map.
         */
        String identityAttr;
        Map<String,Object> attMap;
    }


    /**
     * Holds the lookups built from the downloaded dumps. init fills them once per run before rows
     * are read.
     */
    class Aggregation
    {
        private boolean bInitStatus = false;
        // M E M B E R   V A R I A B L E S

        //Stores the contents of every Shadow entry

        private Map<String,Map<String,String>> shadowMap = new HashMap<String,Map<String,String>>();

        /* Maps group id to group name.
         */

        private Map<String,String> groupsInfo = new HashMap<String,String>();

        /**
         * Stays null unless a user_attr dump was downloaded.
         */
        private HashMap<String,Map<String,Object>> userattrMap = null;
        
        /**
         * Keyed by user name. Holds the names of groups that list the user in their member field.
         */
        private HashMap<String,HashSet<String>> secConnectionLookup = new HashMap<String,HashSet<String>>();
        
        
        Schema acctSchema;
        Schema grpSchema;

        // Reading userEntry contents from File in memory
        BufferedReader brPwdFile = null;

        /**
         * Opened by init only for the "group" entity type.
         */
        BufferedReader brGrpFile = null;

        boolean isInitDone()
        {
            return bInitStatus;
        }
    

        /**
         * Connects, downloads the group dump and, for "account", the passwd, shadow and optional
         * user_attr dumps, then opens a reader over passwd or group for row-by-row reads. The init
         * flag is set first, so isInitDone reports true even if a later step throws.
         */
        private void init(String entityType)
        {
            // Set the init status
            bInitStatus = true;

            // The communicator is initialised from config before login and before any command runs
            // through it.
            m_objSshComm.init(config);

            unixLogin();

            //####### Fetch Group File content and put it in memory #######
        
            if(config.getAttribute("GroupDBFormat") == null)
            {
                // Each DB format follows the same rule: absent uses the default, a List is used as
                // given, and any other type throws.
                m_groupDBFormat = DEF_GROUP_DB_FORMAT;
            }
            else
            if(config.getAttribute("GroupDBFormat") instanceof List)
            {
                m_groupDBFormat = (List) config.getAttribute("GroupDBFormat");
            }
            else
                throw new InvalidConfigurationException("The 'group' file format is not defined. ", "Specify the list of attributes under the parameter GroupDBFormat. ", null);
            
            // The group dump is fetched for every entity type, because the account branch also
            // reads grpFileLocalPath to build group membership.
            if (dumpDBFile("group"))
            {
                log.debug(()->"Command 'getent' successful for Group. " +
                        "Output dumped into file: "+UNIX_GROUP_DUMP_FILE);

                //Transfer group file from remote location to connector machine.
                grpFileLocalPath = m_objSshComm.getFile(UNIX_GROUP_DUMP_FILE);

                //Delete the file from home directory.
                removeFile(UNIX_GROUP_DUMP_FILE);

                // The remote dump is removed only after the local copy exists. An empty download
                // is treated as a configuration error, not as zero groups.
                if(grpFileLocalPath.length() == 0)
                {
                    throw new InvalidConfigurationException("No record found. The file ' "+UNIX_GROUP_DUMP_FILE
                            +" ' is empty.", "Correct the application configuration paramater: "
                            +"'aggregation.group'.", null);
                }
            }
            
        //####### Fetch everything at once in local variables and query from them

            if("account".equals(entityType))
            {

                //####### Fetch PWD File content and put it in memory #######
        
                if(config.getAttribute("PwdDBFormat") == null)
                {
                    m_pwdDBFormat = DEF_PWD_DB_FORMAT;
                }
                else
                if(config.getAttribute("PwdDBFormat") instanceof List)
                {
                    m_pwdDBFormat = (List) config.getAttribute("PwdDBFormat");
                }
                else
                    throw new InvalidConfigurationException("The 'passwd' file format is not defined. ", "Specify the list of attributes under the parameter PwdDBFormat. ", null);

                if(config.getAttribute("ShadowDBFormat") == null)
                {
                    m_shadowDBFormat = DEF_SHADOW_DB_FORMAT;
                }
                else
                if(config.getAttribute("ShadowDBFormat") instanceof List)
                {
                    List<String> shadowAttList = (List) config.getAttribute("ShadowDBFormat");
                    // The shadow format is kept as an array because buildShadowLookup indexes it
                    // by field position.
                    m_shadowDBFormat =  shadowAttList.toArray(new String[shadowAttList.size()]);
                }
                else
                    throw new InvalidConfigurationException("The 'shadow' file format is not defined. ", "Specify the list of attributes under the parameter ShadowDBFormat. ", null);

                if(config.getAttribute("user_attrDBFormat") == null)
                {
                        m_user_attrDBFormat = DEF_USER_ATTR_DB_FORMAT;
                }
                else
                if(config.getAttribute("user_attrDBFormat") instanceof List)
                {
                        m_user_attrDBFormat = (List) config.getAttribute("user_attrDBFormat");
                }
                else
                    throw new InvalidConfigurationException("The 'user_attr' file format is not defined. ", "Specify the list of attributes under the parameter user_attrDBFormat. ", null);
                

                if (dumpDBFile("account"))
                {
                    log.debug(()->"Command 'getent' successful for User. " +
                            "Output dumped into file:"+UNIX_ACCOUNT_DUMP_FILE);

                    //Transfer file from remote location to connector machine.
                    usrFileLocalPath = m_objSshComm.getFile(UNIX_ACCOUNT_DUMP_FILE);

                    //Delete the file from home directory.
                    removeFile(UNIX_ACCOUNT_DUMP_FILE);

                    // An empty passwd dump is an error, while empty shadow or user_attr dumps just
                    // give empty lookups.
                    if(usrFileLocalPath.length() == 0)
                    {
                        throw new InvalidConfigurationException("No record found. The file ' "+UNIX_ACCOUNT_DUMP_FILE
                                +" ' is empty.", "Correct the application configuration paramater: "
                                +"'aggregation.account'.", null);
                    }

                }

            //############# Get file shadow ##########################
                
                if(dumpDBFile("shadow"))
                {
                    log.debug(()->"Shadow contents dumped into file: "+UNIX_SHADOW_DUMP_FILE);

                    //Transfer the shadow file from remote location to connector machine.
                    shadowFileLocalPath = m_objSshComm.getFile(UNIX_SHADOW_DUMP_FILE);

                    //Delete the shadow file from home directory.
                    removeFile(UNIX_SHADOW_DUMP_FILE);
                }

            //################ Get file user_attr #######################
               
                //Only when a user_attr path is defined
                if(USER_ATTR_FILE_DEF_UNIX_PATH != null)
                {
                    if (dumpDBFile("user_attr"))
                    {
                        log.debug(()->"user_attr contents dumped into file:"+UNIX_USERATTR_DUMP_FILE);

                        //Transfer the user_attr file from remote location to connector machine.
                        user_attrFileLocalPath = m_objSshComm.getFile(UNIX_USERATTR_DUMP_FILE);

                        //Delete the user_attr file from home directory.
                        removeFile(UNIX_USERATTR_DUMP_FILE);

                    }
                }

                //Status of User, Group and Shadow files downloading.
                log.debug(()->"User, Group and Shadow files downloaded successfully");

                acctSchema = config.getSchema("account");

            //###############Parse the PWD file ##########################
                try{
                     // This reader stays open across getPwdDBRow calls, which close it at end of
                     // file.
                     brPwdFile = new BufferedReader(new FileReader(usrFileLocalPath));
                }
                catch (FileNotFoundException e) {
                    throw new ConnectorException("File "+usrFileLocalPath.getAbsolutePath()+
                            " not found. "+e.getMessage(),null, e);
                }
            //##############Parse d PWD File content ends ################

            //Build account status lookup

                if(RUN_FOR_CONNECTOR.equalsIgnoreCase("LINUX"))
                {
                    // The account status lookup is built only when the target platform is LINUX,
                    // compared ignoring case.
                    buildActStatusLookup();
                }

                schema = config.getSchema("account");
                List<String> schemaList = null;
                if(schema != null){
                  // The lastLogin lookup is built only when the account schema lists that
                  // attribute.
                  schemaList = schema.getAttributeNames();

                    //Build lastLogin lookup if lastLogin is configured
                    if(schemaList != null && schemaList.contains("lastLogin"))
                        buildLastLoginLookup();

                }
            //Build shadow details lookup, from shadow file

                buildShadowLookup(shadowFileLocalPath.getAbsolutePath());

                buildConnectionLookup(grpFileLocalPath.getAbsolutePath());
                
                // The local user_attr file is set only when a user_attr path is defined, so
                // userattrMap stays null otherwise.
                if(user_attrFileLocalPath !=null) 
                {
                    userattrMap = new HashMap<String,Map<String,Object>>();
                    buildUserAttrLookup(user_attrFileLocalPath.getAbsolutePath(), userattrMap);
                }     
                
                getSystemInformation();
            }
            
            else if("group".equals(entityType))
            {
                grpSchema = config.getSchema("group");

                try{
                     brGrpFile = new BufferedReader(new FileReader(grpFileLocalPath));
                }
                catch (FileNotFoundException e) {
                    throw new ConnectorException("File "+grpFileLocalPath.getAbsolutePath()+
                        " not found. "+e.getMessage(), null, e);
                }
            }                    
         
           // These locals hide the grpSchema field. Both schemas are read whatever the entity
           // type, so both must be configured. The sudo cache is built if either lists
           // sudoCommands.
           Schema accSchema = config.getSchema("account");
           Schema grpSchema = config.getSchema("group");
           
           if(accSchema.getAttributeNames().contains("sudoCommands") ||
                    grpSchema.getAttributeNames().contains("sudoCommands")) 
            {
                initSudoCommandCache();
            }
        }


        /**
         * dumps desired file(as per caller's requirement like /etc/passwd, /etc/shadow, etc) on remote location
         *
         * @return Returns true: if successful, otherwise fails.
         */

        private boolean dumpDBFile(String entity)
        {
            String result = "", exitStatus = "";
            CommandBuilder cmdBuilder = null;
            Command command = null;
            
            // Each command's output is redirected into a dump file on the remote host. The data is
            // read back later through getFile, not from the returned result.
            if("account".equals(entity))
            {            
                cmdBuilder = new CommandBuilder("aggregation.account",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_ACCOUNT_DUMP_FILE);
            }

            else if("group".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.group",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_GROUP_DUMP_FILE);
            }

            else if("shadow".equals(entity))
            {
                // The shadow dump runs the command configured under "aggregation.passwd".
                cmdBuilder = new CommandBuilder("aggregation.passwd",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_SHADOW_DUMP_FILE);		
            }

            else if("user_attr".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.userattr",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_USERATTR_DUMP_FILE);
                                
            }   
            
            else if("user_lock".equals(entity))
            {
                cmdBuilder = new CommandBuilder("aggregation.lockstatus",config,m_defaultCommandInfo);
                command = cmdBuilder.buildCommand();
                // isFaillockCommand is only ever set to true here, never cleared.
                if(command.getCommandString().contains("faillock")){
                    isFaillockCommand = true;		
                }                
                    
                m_objSshComm.setCommand(command.getCommandString()+" > "+UNIX_LOCKSTATUS_DUMP_FILE); 
            }
            
            else if("sudoersfile".equals(entity)) 
            {
                    cmdBuilder = new CommandBuilder("sudoUserCommand",config,m_defaultCommandInfo);
                    command = cmdBuilder.buildCommand();
                    //Scan the configured sudoers file instead of /etc/sudoers
                    if(Util.isNotNullOrEmpty(sudoFileToScan)) {
                        String commandStr = "";
                        // String.replace swaps every "/etc/sudoers" occurrence in the built
                        // command for the configured file. A null or empty setting keeps the
                        // command as built.
                        commandStr = command.getCommandString().replace("/etc/sudoers", sudoFileToScan);
                        command.setCommandString(commandStr);
                    }
                    m_objSshComm.setCommand(command.getCommandString()+" > "+unixSudoersDumpFile);
            }
            
            // command is assigned more than once, so it is copied into a final local for the
            // logging lambda to capture.
            final Command finalCommand = command;
            log.debug(()->"Command: "+finalCommand.getCommandString());
           
            result = m_objSshComm.sshCommandExecute();
            exitStatus = m_objSshComm.getShellExecutionStatus();
            if(!exitStatus.equals("0"))
            {
                throw new InvalidResponseException("Command failed. Status: "
                    +exitStatus+" , Output: "+result
                    , "Make sure standalone command works with the UNIX terminal. "
                    +"The standalone command is - "+command.getCommandString(), null);
            }
            // A non-zero status throws above, so this only ever returns true and the callers'
            // if-checks always enter their block.
            return (exitStatus.equals("0"));
        }
    
    /** Return one row from passwd DB
     *
     * During iteration, the return value will have each entry has per line in DB format
    */

        String[] getPwdDBRow()
        {
            String data = null,tokens[] = null;

            try
            {
                data = brPwdFile.readLine();
                if(data != null)
                {
                    String finalData = data;
                    log.debug(()->"Tokenize user record: "+finalData);

                    // Blank lines are skipped, though the log above shows the first line read even
                    // when it is blank. split drops trailing empty fields, so
                    // "user1:x:1001:1001:::" yields four tokens, possibly fewer than the format
                    // lists.
                    while(data.trim().equals(""))
                    {
                        data = brPwdFile.readLine();

                        if(data == null)
                            break;
                    }
                    if(data != null)
                    {
                        tokens = data.split(":");

                    }
                    else
                    {
                        // At end of file the reader is closed and cleared, and null is returned.
                        brPwdFile.close();
                        brPwdFile = null;
                    }
                }
                else
                {
                    brPwdFile.close();
                    brPwdFile = null;
                }
                return tokens;
            }
            catch (IOException e) 
            {
                throw new ConnectorException("Read failed for the file "
                        +usrFileLocalPath.getAbsolutePath()+" . "+e.getMessage(),null, e);
            }

        }

        /**
         * Same contract as getPwdDBRow over the group dump: blank lines are skipped, and null is
         * returned at end of file after closing brGrpFile.
         */
        String[] getGroupDBRow()
        {
            String data = null,tokens[] = null;

            try
            {
                data = brGrpFile.readLine();
                if(data != null)
                {
                    String finalData = data;
                    log.debug(()->"Tokenize group record: "+finalData);

                    while(data.trim().equals(""))
                    {
                        data = brGrpFile.readLine();

                        if(data == null)
                            break;
                    }
                    if(data != null)
                    {
                        tokens = data.split(":");
                    }
                    else
                    {
                        brGrpFile.close();
                    }
                }
                else
                {
                    brGrpFile.close();
                }
                return tokens;
            }
            catch (IOException e)
            {
            throw new ConnectorException("Error while reading the file "
                        +grpFileLocalPath.getAbsolutePath()+" ."+e.getMessage(),null, e);
            }
        }

        /**
         * Build a lookup map for attributes related to shadow DB.
         */
        private void buildShadowLookup(String path)
        {
            String data = null,tokens[] = null;
            File file = null;
            FileReader fileReader = null;

            BufferedReader brShadowFile = null;

            try{
                file = new File(path);
                fileReader = new FileReader(file);
                brShadowFile = new BufferedReader(fileReader);
            }
            catch (FileNotFoundException e)
            {
            throw new ConnectorException("File "+file.getAbsolutePath()+
                        " not found. "+e.getMessage(), null, e);        
            }

            try{
                while((data = brShadowFile.readLine())!= null)
                {
                    Map<String,String> attrList = new HashMap<String,String>();
                    tokens = null;

                    if(data.trim().equals(""))
                        continue;
                    final String finalData = data;
                    log.debug(()->"Tokenize shadow record: "+finalData);

                    tokens = data.split(":");
                    
                    // Field 0 is the account id and becomes the map key, so the loop starts at 1
                    // and m_shadowDBFormat[i] names field i by position. split drops trailing
                    // empty fields, so "user1:x:100:0:99999:7:::" yields six tokens and only
                    // fields 1 to 5 get entries.
                    for(int i=1;i<tokens.length;i++)
                    {
                        attrList.put(m_shadowDBFormat[i], tokens[i]);
                    }
                    // A later line for the same account id replaces the earlier entry.
                    shadowMap.put(tokens[0], attrList); //Keyed by accountid
                }
            }
            catch (IOException e) {
                throw new ConnectorException("Read failed for the file "
                        +file.getAbsolutePath()+" . "+e.getMessage(),null, e);
            }
            finally
            {
                // A close failure is only logged, so it cannot replace a read exception thrown
                // from the try block.
                try {
                    if(brShadowFile != null){
                        brShadowFile.close();
                        brShadowFile = null;
                    }
                } catch (IOException e) {
                    final File finalFile = file;
                    log.warn(()->"Cannot close the file "+finalFile.getAbsolutePath()
                            +" . "+e.getMessage());				
                }

            }
        }

        /**
         * Create a reverse lookup to determine which groups are connected to which users
         * based on the group file.
         */

        private void buildConnectionLookup(String path)
        {
            String data = null,tokens[] = null, users[] = null;
            HashSet<String> groupSet = null;
            File file = null;
            FileReader fileReader = null;

            BufferedReader brGroupFile = null;

            try{
                file = new File(path);
                fileReader = new FileReader(file);
                brGroupFile = new BufferedReader(fileReader);
            }
            catch (FileNotFoundException e)
            {
            throw new ConnectorException("File "+file.getAbsolutePath()+
                        " not found. "+e.getMessage(), null, e);        
            }

            try
            {
                while((data = brGroupFile.readLine())!= null)
                {
                    final String finalData = data;
                    log.debug(()->"Tokenize group record: "+finalData);
                    tokens = data.split(":");
                    
                    // Field 2 is the group id. The first group seen for an id keeps it and later
                    // duplicates are ignored. A blank line splits to one empty token and adds
                    // nothing.
                    if(tokens.length > 2)
                    {
                        if(!groupsInfo.containsKey(tokens[2]))
                        {
                            groupsInfo.put(tokens[2], tokens[0]);
                        }
                    }

                    // Field 3 is the member list. split drops a trailing empty field, so
                    // "users:x:100:" gives three tokens and no members. "wheel:x:10:user1,user2"
                    // maps user1 and user2 each to a set holding "wheel".
                    if(tokens.length > 3)
                    {
                        users = tokens[3].split(",");
                        for(int x=0; x < users.length;x++)
                        {
                            // A user listed in several groups collects all of them in one set.
                            groupSet = secConnectionLookup.get(users[x]);
                            if(groupSet == null)
                            {
                                groupSet = new HashSet<String>();
                                secConnectionLookup.put(users[x],groupSet);
                            }

                            groupSet.add(tokens[0]);
                        }
                    }
                }
            }
            catch (IOException e) 
            {
                throw new ConnectorException("Read failed for the file "
                        +file.getAbsolutePath()+" . "+e.getMessage(),null, e);
            }
            finally
            {
                try {
                    if(brGroupFile != null){
                        brGroupFile.close();
                        brGroupFile = null;
                    }
                } catch (IOException e) {
                    final String absPath = file.getAbsolutePath();
                    log.warn(()->"Cannot close the file "+absPath
                            +" . "+e.getMessage());
                }
            }
        }



    }

}
