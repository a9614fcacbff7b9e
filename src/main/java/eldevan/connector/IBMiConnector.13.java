package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SecureAS400;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Partition;

/**
 * Connector for IBM System i.
 * <p>
 * Configuration settings used by the connector:
 * <table border="1" cellpadding="2">
 * <tr>
 * <th>NAME</th>
 * <th>TYPE</th>
 * <th>DESCRIPTION</th>
 * </tr>
 * <tr>
 * <td><tt>host</tt></td>
 * <td>String</td>
 * <td>Host name of IBM System i</td>
 * </tr>
 * <tr>
 * <td><tt>proxyServer</tt></td>
 * <td>String</td>
 * <td>Proxy Server</td>
 * </tr>
 * <tr>
 * <td><tt>useSSL</tt></td>
 * <td>Boolean</td>
 * <td>Boolean True if connecting to the host over SSL</td>
 * </tr>
 * <tr>
 * <td><tt>partitionStatements</tt></td>
 * <td>List(String)</td>
 * <td>Partition Statements to used for Partitions</td>
 * </tr>
 * </table>
 * </p>
 */
public class IBMiConnector extends AbstractConnector {

    private static ConnectorLogger log;
    // Parameters for accessing the IBM iSeries or AS/400 over SSL or non-ssl
    private String host, user, password, proxyServer;
    private Boolean useSSL;
    AS400 _system = null;

    /**
     * Create Partitions, one for each configured partition statement.
     *
     * @param suggestedPartitionCount - <i>not used</i>, replaced by the number of partition statements
     * @param filter - <i>not used</i>
     * @param ops - <i>not used</i>
     * @return
     *     <i>List </i>of <i>Partition</i> objects representing the
     *     created partitions, or <tt>null</tt> if none were created.
     * @throws ConnectorException - In case of any error.
     * @see Partition
     * @see Map
     */
    public List<Partition> getIteratorPartitions( int suggestedPartitionCount,
                                                  Filter filter, Map<String, Object> ops)
                                                  throws ConnectorException, NullPointerException
    {
    	log.debug(()->"IBMiConnector :: getIteratorPartitions() : START");
        List <Partition> partitions = null;
        try {
            objectType = "account";
        	Object o = config.getAttribute("partitionStatements");
            List <String> partitionStatements = (List <String>) o;
            if ( partitionStatements == null) {
            	log.error(()->"Error - Partition statement cannot be null");
                throw new ConnectorException("Please specify partition statement");
            }
            // The caller's suggested count is ignored and replaced by the number of statements.
            // With 3 statements, each partition records size 3.
            suggestedPartitionCount = partitionStatements.size();
            final int partitionCount = suggestedPartitionCount;
        	log.debug(()->"Partition statement count is:  " + partitionCount);
        	log.debug(()->"Partition statement is: " + partitionStatements.toString());
            partitions = new ArrayList<Partition>();

            if (o instanceof List){
               for ( String stmt : partitionStatements) {
                   Partition p = new Partition();
                   p.setSize(suggestedPartitionCount);
                   String name = getPartitionName( objectType, stmt.trim());
                   p.setName(name);
                   p.setAttribute("partitionStatements", stmt.trim());
                   p.setObjectType(objectType);
                   partitions.add(p);
               };
               final List<Partition> p1 = partitions;
               log.debug(()->"created Partition Count:  " + p1.size());
           }
        } catch ( Exception e ) {
	    	log.error(()->"Exception raised while creating partition:",e);
	    	// Every failure is wrapped again, including the missing-statement exception above and
	    	// a ClassCastException from a value that is not a list of strings. The cause's message
	    	// is joined with no separator.
	    	throw new ConnectorException("Exception raised while creating partition" + e.getMessage());
        }

        log.debug(()->"IBMiConnector :: getIteratorPartitions() : END");
        // If no exception was thrown, partitions is non-null here, so only an empty statement list
        // reaches this check, and the caller then gets null instead of an empty list.
        return (partitions.isEmpty() ? null : partitions);
    }


    private String getPartitionName(String type, String statement) {
        // name of partition starts with the connector's object type, "account" if unset.
        String partitionType = objectType;
        if (objectType == null)
            partitionType = "account";

        // This reads the objectType field, not the type argument. For statement " A ", trimmed to
        // "A", the name is "accountpartitions statement   A".
        String name = partitionType + "partitions statement   " +  statement;
        return name;
    }

    /**
     * Utility method to build the revoke command for authority like ADD, DELETE, EXECUTE, READ, UPDATE.
     * @param nativeIdentifier - User or Group<tt>nativeIdentifier</tt>.
     * @param permission - Permission item, named "object[objecttype]"
     * @param customCommand - system command the parameters are appended to
     * @return revoke custom command
     */
   String buildRevokeCommand(String nativeIdentifier, Item permission, String customCommand){
       String command = "";
       String subCommand = "";
       // The permission name must contain a bracketed type. "MYLIB/OBJ[*FILE]" gives tokens
       // "MYLIB/OBJ" and "*FILE". A name without brackets yields one token, and reading tokens[1]
       // then throws ArrayIndexOutOfBoundsException.
       String tokens[] = permission.getName().split("[\\[\\]]");
       String objectname = tokens[0];
       String objecttype = tokens[1];
       String action = (String)permission.getValue();
       String newAction = action.trim();
       // The value must be a non-null String. Any action other than the five listed leaves
       // subCommand empty, producing "AUT()".
       if (newAction.equals("ADD"))
           subCommand = "*ADD";
       else if (newAction.equals("DELETE"))
           subCommand = "*DLT";
       else if (newAction.equals("EXECUTE"))
           subCommand = "*EXECUTE";
       else if (newAction.equals("READ"))
           subCommand = "*READ";
       else if (newAction.equals("UPDATE"))
           subCommand = "*UPD";

       // With customCommand "CMD", user "U1" and action "READ", this gives "CMD OBJ(MYLIB/OBJ)
       // OBJTYPE(*FILE) USER(U1) AUT(*READ)".
       command = customCommand + " OBJ(" + objectname + ") OBJTYPE(" + objecttype +
	    ") USER(" + nativeIdentifier + ") AUT(" + subCommand + ")";
       final String revokeCommand = command;
       log.debug(()->"Revoke command: " + revokeCommand);
       return command;
   }

   private boolean isPermission(Item item) {
       // The scope must equal "*permissions*", ignoring case.
       return (item != null) && (item.getScope() != null)
	   && (item.getScope().equalsIgnoreCase("*permissions*"));
   }

   public void executeSelfChangePasswordCommand(String currentUser, String newPassword, String currentPassword)
	   throws ConnectorException {
       try {
           // This signs on as the user with the current password. On failure it throws, and
           // _system is left null.
           getConnectionWithNormalUser(currentUser, currentPassword);
           _system.changePassword(currentPassword, newPassword);
           log.debug(()->"Password changed successfully for normal user");
           closeConnection();
         } catch (Exception e) {
             log.error(()->"Execute command failed. ",e);
             throw new ConnectorException("Exception raised:" + e.getMessage());
         }
   }

   /**
    * This overwrites the user and password fields with the caller's values for later use of this
    * connector.
    */
   private void getConnectionWithNormalUser (String currentUser, String currentPassword)
   throws ConnectorException{

       try {
           host =config.getString("host");
           user = currentUser;
           password = currentPassword;
           proxyServer = config.getString("proxyServer");
           useSSL = config.getBoolean("useSSL");
           if( (host == null) || (user == null) || (password == null ) ) {
           	log.error(()->"Host/User/Password is null");
               throw new ConnectorException( "Host/User/Password is null" );
           }
           // SSL selects SecureAS400. A non-null proxyServer selects the proxy form of either
           // constructor.
           if (useSSL)
               if (proxyServer != null)
                   _system = new SecureAS400(host,user,password,proxyServer);
               else
                   _system = new SecureAS400(host,user,password);
           else
               if (proxyServer != null)
                   _system = new AS400(host,user,password,proxyServer);
               else
                   _system = new AS400(host,user,password);
           if(_system == null){
           	log.error(()->"Host/User/Password is null");
               throw new ConnectorException("Unable to get system system object." );
           }
           // The GUI is turned off so that sign-on problems surface as exceptions instead of
           // interactive prompts.
           if (_system.isGuiAvailable()) {
               disableGui();
           }
           // Credentials are checked against the host now, so bad ones fail here rather than on
           // first use.
           _system.validateSignon();
           }catch (Exception e){
                // Any failure closes and clears the connection before rethrowing it wrapped.
                closeConnection();
                _system = null;
                throw new ConnectorException(e);
           }
   }

   public static boolean isNullOrEmpty(String str) {
       // A string of only whitespace counts as empty.
       if (str == null || str.trim().equals("")) {
           return true;
       }
       return false;
   }
}
