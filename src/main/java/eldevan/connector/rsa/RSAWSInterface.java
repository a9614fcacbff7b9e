package eldevan.connector.rsa;

import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.Result;

/**
 * Interface for a Web Services client for RSA Authentication Manager. The
 * generic type of <code>Map</code> returned from some of these methods
 * represent a map that is read from an XML connection with the SOAP Web
 * Services. The <code>Object</code> that is to be acted upon by a method is
 * included in the options map with the key <code>"Object"</code>.
 */
public interface RSAWSInterface
{

    /**
     * Login to the server.
     *
     * @param loginName     login name
     * @param password      password
     * @return              authentication test code from the server
     * @throws              AuthenticationFailedException if authentication fails
     */
    public String login( String loginName, String password )
        throws AuthenticationFailedException;

    /**
     * Read an account.
     *
     * @param name          name of account to read
     * @return              a map of properties of the
     *                      account if successful; return <code>null</code>
     *                      if failed
     */
    public Map<String, Object> readAccount( String name );

    /**
     * Read a group.
     *
     * @param name          name of group to read
     * @return              a map of properties of the
     *                      group if successful; return <code>null</code>
     *                      if failed
     */
    public Map<String, Object> readGroup( String name );
    
    /**
     * Read a token.
     *
     * @param name          name of token to read
     * @return              a map of properties of the
     *                      token if successful; return <code>null</code>
     *                      if failed
     */
    public Map<String, Object> readToken(String name);
    
    /**
     * Read a profile.
     *
     * @param name          name of profile to read
     * @return              a map of properties of the
     *                      profile if successful; return <code>null</code>
     *                      if failed
     */
    public Map<String, Object> readProfile(String name);

    /**
     * Get all accounts from server.
     * @return          a map of accounts with names as keys and maps of
     *                  account attributes as values.
     */
    public Map<String, Map<String, Object>> getAccounts();

    /**
     * Get all groups from server.
     * @return          a map of groups with names as keys and maps of
     *                  group attributes as values.
     */
    public Map<String, Map<String, Object>> getGroups();
    
    /**
     * Get all tokens from server.
     * @return Map a map of tokens in the server with token name as key and map of token attributes as value
     * @throws UnsupportedOperationException if the implementation does not support tokens
     */
    default public Map<String, Map<String, Object>> getTokens() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Get all profiles from server.
     * @return Map a map of profiles in the server with profile name as key and map of profile attributes as value
     * @throws UnsupportedOperationException if the implementation does not support profiles
     */
    default public Map<String, Map<String, Object>> getProfiles() {
        throw new UnsupportedOperationException();
    }

    /**
     * Tell if there are more entities.
     *
     * @return <code>true</code> if there are more entities to fetch
     */
    public Boolean isMoreEntities();

    /**
     * Create an account.
     * 
     * @param items             a list of attribute items needed to properly
     *                          create an account.
     * @return                  account request ID.
     */
    public String createAccount( List<Item> items );

    /**
     * Create a group.
     *
     * @param  items            <code>Item</code> list
     * @return                  group request ID if successful; <code>null</code>
     *                          if failed
     */
    public String createGroup( List<Item> items );

    /**
     * Delete an account.
     * @param name              name of account to delete.
     * @param options           options map.
     * @return                  <code>Result</code> object.
     */
    public Result deleteAccount( String name, Map<String, Object> options  );

    /**
     * Delete a group.
     * @param  name             name of group to delete.
     * @param  options          options map.
     * @return                  <code>Result</code> object.
     */
    public Result deleteGroup( String name, Map<String, Object> options  );

    /**
     * Enable an account.
     *
     * @param  name             user account
     * @param  options          options map.
     * @return                  <code>Result</code> object.
     */
    public Result enable( String name, Map<String, Object> options );

    /**
     * Disable an account.
     *
     * @param  name             user account
     * @param  options          options map.
     * @return                  <code>Result</code> object.
     */
    public Result disable( String name, Map<String, Object> options );

    /**
     * Update an account's properties
     * @param name              user account
     * @param items             <code>Item</code> list
     * @return                  <code>Result</code> object, containing the ID of the update 
     *                          request, if the <tt>RequestNeeded</tt> property is enabled
     */
    public Result updateAccount( String name, List<Item> items );

    /**
     * Update group's properties
     * @param name              group name
     * @param items             <code>Item</code> list
     * @return                  <code>Result</code> object, containing the ID of the update 
     *                          request, if the <tt>RequestNeeded</tt> property is enabled
     */
    public Result updateGroup( String name, List<Item> items );

    /**
     * Unlock a user.
     * @param user              user to unlock
     * @param options           option map
     * @return                  <code>Result</code> containing request ID
     */
    public Result unlock( String user, Map<String, Object> options );

    /**
     * Set a user's password
     *
     * @return  <code>Result</code> containing result status and request ID
     */
    public Result setPassword( String user, String oldPasswd, String newPassword,
                               Date expirationDate, Map<String, Object> options );

    /**
     * Authenticate a user.
     *
     * @param user              user to authenticate
     * @param password          user's password
     * @throws AuthenticationFailedException if this is not successful
     * @throws ExpiredPasswordException if the authentication succeeds but the
     *                          password must be changed.
     */
    public Map<String, Object> authenticate( String user, String password )
        throws AuthenticationFailedException, ExpiredPasswordException;

    /**
     * Authenticate a user.
     *
     * @param user              user to authenticate
     * @param options           options map.
     * @return                  an options map that may contain one or more of:
     *    <ul>
     *       <li><code>eai_super_r</code> String - the reason for the user
     *                                   being classified as a superuser
     *    </ul>
     * @throws AuthenticationFailedException if this is not successful
     * @throws ExpiredPasswordException if the password must be changed
     */
    public Map<String, Object> authenticate( String user, Map<String, Object> options )
        throws AuthenticationFailedException, ExpiredPasswordException;

    /**
     * Clean up internal objects so the connector can be garbage collected. This should
     * reset all internal object references to null
     */
    public void cleanUp();

}
