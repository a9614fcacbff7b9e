package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 * 
 * Implements the EldeVan abstract connector class for BMC Remedy.
 * 
 */
public class RemedyITSMConnector extends AbstractConnector {

    private ARServerUser _arServer;

    private String  _serverName;
    
    private int     _port;
    
    private String _appType;
    
    private static ConnectorLogger log = ConnectorLogger.getLogger(RemedyITSMConnector.class);

    private String operation;

    public Result delete(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);
        operation = "DELETE";
        String formName = "";
        init();
        try 
        {
        	_appType = this.config.getString("templateApplication");
        	// An objectType other than "account" or "group" makes no server call and still returns
        	// Committed.
        	if ("account".equals(this.objectType))
        	{
        		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
        		{
        			formName="CTM:People";
            		this.checkIfExists(formName, nativeIdentifier);
            		
            		// update field 7 to "5" before the entry is removed
            		Hashtable<String, Value> newData = new Hashtable<String, Value>();
        		
            		newData.put(Integer.toString(7), new Value("5"));
        		
            		Entry userEntry = new Entry();
            		String k = null;
            		// The keys are copied into the Entry as integer field ids. A non-numeric key
            		// would throw NumberFormatException here.
            		for (Enumeration<String> e = newData.keys() ; e.hasMoreElements() ;) 
            		{
            				k = e.nextElement();
            				userEntry.put(Integer.valueOf(k), ((Value)newData.get(k)));
            		}
            		
            		log.debug(() -> "Before setEntry");           	
            		// Field 7 is set on the CTM:People entry before deleteEntry runs. If this
            		// setEntry throws, the delete is never attempted.
            		this._arServer.setEntry("CTM:People", nativeIdentifier, userEntry, null, 0);
            		log.debug(() -> "After setEntry");

        		}
        		else
        		{
        			formName="User";
        		}
        		
        		log.debug(() -> "Before deleteEntry");           	
        		this._arServer.deleteEntry(formName, nativeIdentifier, 0);
        		log.debug(() -> "After deleteEntry");
        		
        	}
        	else if("group".equals(this.objectType))
        	{
        		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
        		{
        			formName="CTM:Support Group";
        	    
        		}
        		else
        		{
        			formName="Group";
        		}

        		log.debug(() -> "Before deleteEntry");           	
        		this._arServer.deleteEntry(formName, nativeIdentifier, 0);
        		log.debug(() -> "After deleteEntry");
        	}
        }
        catch (com.bmc.arsys.api.ARException e) 
        {
            // This stays empty when the ARException has no cause, so the thrown message then ends
            // in "exception ".
            String msg = "";
            if (e.getCause() != null) {
          	    msg = e.getCause().toString();
            }
            String errMsg = msg;
            log.error(() -> "ARException - " + errMsg, e);
 	
          
            List<StatusInfo> info = e.getLastStatus();
            if (info != null)
            {
            	for (int i = 0, n = info.size(); i < n; i++) 
            	{   
            		// message 302: the entry does not exist
            		if((((StatusInfo)info.get(i)).getMessageNum()==302L))
            		{
            				log.error(() -> "No such user exists");
            				throw new ObjectNotFoundException();
            	        
            		}
                
            	}
            }
            
            throw new ConnectorException("Delete failed with exception " + msg, e);
          
            
        }
      
        
        return result;
    }
    
    public Map<String, Object> authenticate(String identity, String password) 
    throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
    	operation = "AUTHENTICATE";
        init();
       
        Map<String, Object> account = null;
        try 
        {
        	log.debug(() -> "Before logout");            	
        	// The open session is dropped so the same server object can log in again with the
        	// caller's credentials instead of the connector's.
        	this._arServer.logout();
        	log.debug(() -> "After logout");
            
            this._arServer.setServer(this._serverName);
            
            String portStr = this.config.getString("port");
            // The port is overridden only when configured. parseInt throws NumberFormatException
            // on a non-numeric value, and this catch does not handle it.
            if (portStr != null) 
            {
            	this._port = Integer.parseInt(portStr);
            	this._arServer.setPort(this._port);
            }
            this._arServer.setUser(identity);
            this._arServer.setPassword(password);
            
            log.debug(() -> "Before login");            	
            this._arServer.login();

            List<StatusInfo> info = this._arServer.getLastStatus();
            if (info != null)
            {
            	for (int i = 0, n = info.size(); i < n; i++) 
            	{ 
            		// message 59: unknown user name
            		if((((StatusInfo)info.get(i)).getMessageNum()==59L))
            		{
            				log.debug(() -> "User name is incorrect, no such user exists");
            				throw new ConnectorException("No such user exists");
            	        
            		}              
            	}
            }
            

            // The account is read only after a successful login, so its fields come from the
            // authenticated user's own record.
            account = read(identity);
            
            if(isBMCRemedyApp(_appType))
            {
            	// field 124 holds the force-password-change flag
            	if(account.containsKey("124"))
            	{
            		String password_force_change = (String)account.get("124");
            		if (!isNullOrEmpty(password_force_change))
            		{
            			// Only "Yes" in any case forces expiry. A missing, empty or other value
            			// lets the login succeed.
            			if(password_force_change.equalsIgnoreCase("Yes"))
            			{
            				log.debug(() -> "Change password on next login");
            				throw new ExpiredPasswordException(identity);

				
            			}
            		}
            	}
            }
            if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
           	 identity = (String) account.get(Integer.toString(4));
           else
           	 identity = (String) account.get(Integer.toString(101));
           	
            
        } 
        catch (com.bmc.arsys.api.ARException e) 
        {
        	log.error(() -> "Authentication failed with exception - " + e.getMessage()+ e);
        	
        	throw new ConnectorException("Authentication failed with exception - " + e.getMessage(),e);
        }
    
        return account;
    }
    
   
    @Override
    public Result create(String nativeIdentifier, List<Item> items)
    		throws ConnectorException, ObjectAlreadyExistsException 
    {
        	
    	Result result = new Result(Result.Status.Committed);
    	operation = "CREATE";
    
    	String objectId ="";
    	init();
    
    	// The application type is re-read from config on every create. The ITSM-specific paths in
    	// delete and authenticate depend on it too.
    	_appType = this.config.getString("templateApplication");
    	try { 
    		
                    if("account".equals(this.objectType)) 
                    {

				objectId = createAccount(nativeIdentifier,items);

			}else if("group".equals(this.objectType)) 
			{
				objectId = createGroup(nativeIdentifier, items);
			}

                }

                catch(Exception e)
                {
                	log.error(() -> "Create failed with ARException - "+e.getMessage(),e);
                	throw new ConnectorException("Create failed with ARException :"+e.getMessage(),e);
                }
    /*
     * creating the return map
    */            
      
    
    result.setObject(this.read(objectId));
    return result;
  }
    
  
    
   
}
