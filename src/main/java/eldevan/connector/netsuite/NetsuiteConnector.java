/*
 * Adapts the generic connector contract to a NetSuite SDK object, delegating each operation to it
 * and routing failures to an exception handler service. setObjectType builds configMap from the
 * connector configuration and is the only place the SDK instance is created, so it has to run
 * before any operation that uses the SDK. Each operation records its kind in currOpType, pushes
 * the current objectType to the SDK, delegates, and passes any exception to the handler along with
 * that operation kind and authType. provision walks a plan's requests and dispatches each to
 * delete, create or update followed by system items, turning retryable ConnectorExceptions into
 * retryable-failure Results.
 */
package eldevan.connector.netsuite;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK;

public class NetsuiteConnector extends AbstractConnector{

    // Value of keys based on authentication type
    // This will be either userCredentials or tokenBasedAuthentication
    private String authType;

    // Object type the connector works on, either 'account' or 'group';
    // defaults to 'account'
    private String objectType;

    /**
     * Filled by initializeParam and handed to the SDK constructor; it holds auth and credential
     * settings, optional retry and feature flags, schema identity attributes and the Schema itself
     * under "schema".
     */
    Map<String,Object> configMap;

    /**
     * Shared instance state overwritten at the start of every operation, so the exception handler
     * is told which kind of call failed.
     */
    private NetSuiteExceptionOperationTypes currOpType;
    
    // Responsible for handling exception
    private NetSuiteExceptionHandlerService netsuiteExceptionHandlerService;
    
    // Object of called connector SDK
    private NetsuiteConnectorWithSDK netsuiteConnectorSDK;
    private static final ConnectorLogger log = ConnectorLogger.getLogger(NetsuiteConnector.class);                                         
    
	@Override
    public void provision(Plan plan) throws ConnectorException, UnsupportedOperationException {
        if (null != plan) {

            log.info(() -> "Provisioning Plan:\n" + plan.toJson());

            List<Request> requests = plan.getRequests();
            if (null != requests) {

                for (Request req : requests) {

                    String id = req.getId();
                    Request.Operation op = req.getEffectiveOperation();
                    LoggerUtil.setOperation(op.toString());

                    // get the id, throw exception if id is missing
                    boolean idRequired = !(Request.Operation.Create.equals(op));
                    if ((id == null) && idRequired) {
                        throw new InvalidRequestException("Request was missing an id, unable to process request.", null, null);
                    }

                    if (op == Request.Operation.Delete) {
                        // if op is delete, call delete(), treating ObjectNotFoundException as success

                    	LoggerUtil.setOperation(LoggerUtil.opDelete);

                        Result result = null;
                        try {
                            // A null result from delete is replaced with an empty Result so a
                            // Result is always attached to the request.
                            result = delete(id, buildOptions(req));
                            if(result==null){
                                result = new Result();
                            }
                        }
                        catch(ConnectorException e){
                            // An ObjectNotFoundException is reported as Committed, so deleting an
                            // object that no longer exists counts as success. Retryable exceptions
                            // become a retryable-failure Result, and any other ConnectorException
                            // propagates, which stops processing of the remaining requests in the
                            // plan.
                            if(e instanceof ObjectNotFoundException){
                                log.info(() -> "Converting ObjectNotFouncException to success on op=Delete");
                                result = new Result(Result.Status.Committed);
                            } else if(isExceptionRetryable(e)){
                                result = new Result();
                                result.setRetryableFailure((Exception) e);
                            }
                            else {
                                throw e;
                            }
                        }

                        // Applied on every non-throwing path before the Result is stored on the
                        // request.
                        setRetryStatus(result);
                        req.setResult(result);

                    } else {

                        List<Item> schemaItems = req.getSchemaItems();
                        List<Item> systemItems = req.getSystemItems();

                        // Set only when some schema item is named exactly "Groups"; it lets an
                        // Update carry the password along with the schema items.
                        boolean isGroupProv = false;
                        if (schemaItems != null)
                            for (Item item : schemaItems) {
                                if (item.getName()!=null && "Groups".equals(item.getName())) {
                                    isGroupProv = true;
                                    break;
                                }
                            }

                        // For a Create, or an Update that includes a Groups item, the password
                        // item is moved out of systemItems and appended to schemaItems, creating
                        // the list if needed. Example: a Create with schema item email and a
                        // system password item calls create with [email, password], and
                        // doSystemItems no longer sees the password.
                        if (op == Request.Operation.Create || (op == Request.Operation.Update && isGroupProv)) {

                            Item pwd = Item.remove(systemItems, "*password*");
                            if (pwd != null) {
                                if (schemaItems == null)
                                    schemaItems = new ArrayList<Item>();
                                schemaItems.add(pwd);
                            }
                        }

                        Result result = null;

                        try{
                            if (op == Request.Operation.Create) {
                            	LoggerUtil.setOperation(LoggerUtil.opCreate);

                            	result = create(id, schemaItems);
                                if (result == null) {
                                    result = new Result();
                                }
                            } else {
                                // op = update or op = rename, same logic
                                if (schemaItems != null) {
                                    result = update(id, schemaItems);
                                }
                            }
                        }
                        catch (ConnectorException e){
                            if(isExceptionRetryable(e)){
                                result = new Result();
                                result.setRetryableFailure((Exception) e);
                            }
                            else {
                                throw e;
                            }
                        }

                        // if no object updates were done or the results are good,
                        // do the systemItems
                        if(result == null || result.isSubmitted()) {
                            Result systemResult = doSystemItems(req, systemItems, id);
                            if (result == null) {
                                result = systemResult;
                            } else if (systemResult != null) {
                                result.add(systemResult.getMessages());
                            }
                        }
                        // Guarantees a non-null Result even when there were no schema items and
                        // doSystemItems returned null.
                        if(result == null){
                            result = new Result();
                        }

                        setRetryStatus(result);
                        req.setResult(result);
                    }

                }

            }
        }
    }

    /**
     * Every SDK wrapper below follows the same pattern. If the handler returns instead of
     * throwing, the method returns null.
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) {
        
        Result results = null;
        try {
        	
        	currOpType = NetSuiteExceptionOperationTypes.MODIFY;
        	
        	// The type is pushed on every call because setObjectType may have changed objectType
        	// since the SDK was built.
        	netsuiteConnectorSDK.setObjectType(objectType);
        	results = netsuiteConnectorSDK.update(nativeIdentifier, items);
            
        } catch (Exception e) {
        	netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
        }
        	
        	return results;
    }

    @Override
    public Result create(String nativeIdentifier, List<Item> items) {

        Result results = null;
        try {

        	currOpType = NetSuiteExceptionOperationTypes.CREATE;

        	netsuiteConnectorSDK.setObjectType(objectType);
		    // Passes the id through unchanged; provision calls this for Create even when the
		    // request id is null.
		    results = netsuiteConnectorSDK.create(nativeIdentifier, items);
		    
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
		
        return results;
    }

    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options) {

    	Result results = null;
    	currOpType = NetSuiteExceptionOperationTypes.DISABLE;

    	try {
    		netsuiteConnectorSDK.setObjectType(objectType);
			// Options are forwarded unchanged to the SDK.
			results = netsuiteConnectorSDK.disable(nativeIdentifier, options);
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
    	
        return results;
    }


    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) {

    	// Sets the logging context to enable before delegating.
    	LoggerUtil.setOperation(LoggerUtil.opEnable);
    	
    	Result results = null;
    	currOpType = NetSuiteExceptionOperationTypes.ENABLE;

    	try {
    		netsuiteConnectorSDK.setObjectType(objectType);
			results =  netsuiteConnectorSDK.enable(nativeIdentifier, options);
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
		
        return results;
    }

    @Override
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
    	
    	Result results = null;
    	currOpType = NetSuiteExceptionOperationTypes.MODIFY;

    	try {
    		netsuiteConnectorSDK.setObjectType(objectType);
			// Both the new and current passwords and the expiration are handed unchanged to the
			// SDK.
			results =  netsuiteConnectorSDK.setPassword(nativeIdentifier, newPassword, currentPassword, expiration, options);	
		}
		catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
        
    	return results;
    }
    @Override
    public Map<String, Object> authenticate(String nativeIdentifier, String password) {
    	
    	Map<String, Object> results = null;
    	currOpType = NetSuiteExceptionOperationTypes.AUTHENTICATE;

    	try {
    		netsuiteConnectorSDK.setObjectType(objectType);
			// Returns the attribute map produced by the SDK, or null when the handler absorbs the
			// failure.
			results = netsuiteConnectorSDK.authenticate(nativeIdentifier, password);	
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
        
    	return results;
    }

    @Override
    public Map<String, Object> read(String id) {
    	
    	Map<String, Object> results = null;
    	LoggerUtil.setOperation(LoggerUtil.opGetObject);
    	// Records the id in the logging context so later log lines for this read carry it.
    	LoggerUtil.setNativeIdentity(id);
    	
		currOpType = NetSuiteExceptionOperationTypes.GETOBJECT;
		
		try {
			netsuiteConnectorSDK.setObjectType(objectType);
			results = netsuiteConnectorSDK.read(id);
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
    			
       return results;
    }

    @Override
    public void testConnection() {
    	
    	LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		currOpType = NetSuiteExceptionOperationTypes.TESTCONNECTION;

		try {
			// Unlike the other operations, this does not set the object type on the SDK first.
			netsuiteConnectorSDK.testConnection();
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
    }
    

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {
    	
    	Iterator<Map<String, Object>> results = null;
    	LoggerUtil.setOperation(LoggerUtil.opIterateObjects);

    	currOpType = NetSuiteExceptionOperationTypes.ITERATE;
    	
    	try {
    	   	netsuiteConnectorSDK.setObjectType(objectType);
			// The iterator comes straight from the SDK, so paging and filtering happen there.
			results = netsuiteConnectorSDK.iterate(filter);
		} 
    	catch (Exception e) {
    		netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
    	
        return results;
    }

    @Override
    public void close(){
    	// Relies on setObjectType having created the SDK instance.
    	netsuiteConnectorSDK.close();
    }
    
    public Result delete(String nativeIdentifier, Map<String, Object> options) {

    	Result results = null;
    	currOpType = NetSuiteExceptionOperationTypes.DELETE;

    	try {
    		netsuiteConnectorSDK.setObjectType(objectType);
			// Only the identifier reaches the SDK; provision converts an ObjectNotFoundException
			// that reaches it into success.
			results = netsuiteConnectorSDK.delete(nativeIdentifier);
		} catch (Exception e) {
			netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
    	
    	return results;
    }
    
    @Override
    public void setObjectType(String type) {
    	
    	try {
    	// Each call rebuilds configMap entries and replaces the SDK instance with a new one built
    	// from them.
    	super.setObjectType(type);
    	
    	// Initializing objectType from user input
    	objectType = type;
		
		if(type==null){
			// A null type falls back to "account", the same default the constructor sets.
			objectType = "account";
		}

		// Creating a instance of NetSuite Services
		currOpType = NetSuiteExceptionOperationTypes.UNKNOWN;
		initializeParam();
    	netsuiteConnectorSDK = new NetsuiteConnectorWithSDK(configMap);
	    // Runs only after the SDK has been constructed from the freshly filled configMap.
	    netsuiteConnectorSDK.setDataCenterUrls();
		
    	} catch (Exception e) {
    		netsuiteExceptionHandlerService.handleNetSuiteException(e, null, currOpType, authType);
		}
	}

    public NetsuiteConnector() {
        // The SDK instance is not created here; the constructor only sets defaults and the
        // exception handler.
        super();
        
        authType = null;
        objectType = "account";
        currOpType = NetSuiteExceptionOperationTypes.UNKNOWN;
        configMap = new HashMap<String, Object>();
        netsuiteExceptionHandlerService = new NetSuiteExceptionHandlerService();
    }
    
    //Setting config values into Hashmap for future use
    private void initializeParam()
    {
    	// authType decides which credential keys are demanded below; roleID, port address and page
    	// size are read with getString and may be stored as null.
    	authType =  config.getString("authType");
    	configMap.put("authType", authType);
    	
		String adminRoleId = config.getString("roleID");
		configMap.put("roleID", adminRoleId);

    	String adminAccountId = getRequiredString("accountId");
		configMap.put("accountId",adminAccountId);
	
		String netsuitePortAddress =  config.getString("NetsuitePortAddress");    	
		configMap.put("NetsuitePortAddress",netsuitePortAddress);
		
		String sizeOfPage =  config.getString("PageSize");    	
		configMap.put("PageSize",sizeOfPage);
		
		// Only the two recognized authType values add credentials; a null or any other value adds
		// neither set, and the SDK receives no credentials.
		if(authType!=null && authType.equals("userCredentials"))
		{	
			String adminEmail = getRequiredString("email");
			configMap.put("email",adminEmail);
			
			String adminPassword = getRequiredString("password");
			configMap.put("password",adminPassword);
			
			String applicationId = getRequiredString("applicationId");
			configMap.put("applicationId",applicationId);
	    	
		}
		else if(authType!=null && authType.equals("tokenBasedAuthentication"))
		{
			String clientId = getRequiredString("clientId");
			configMap.put("clientId",clientId);
			
			String clientSecret = getRequiredString("clientSecret");
			configMap.put("clientSecret", clientSecret);
			
			String tokenId = getRequiredString("tokenId");
			configMap.put("tokenId",tokenId);
			
			String tokenSecret = getRequiredString("tokenSecret");
			configMap.put("tokenSecret", tokenSecret);
			
			// Read with getString rather than getRequiredString, so it may be null without failing
			// initialization.
			String tokenBasedApplicationId = config.getString("tokenBasedApplicationId");
			configMap.put("tokenBasedApplicationId",tokenBasedApplicationId);
		}
		//Setting optional configuration into configMap 

    	if(config.getString("maxRetry")!=null)
    	{
    		String maxRetry = config.getString("maxRetry");
    		configMap.put("maxRetry",maxRetry);
    	}
    	// Retry settings are copied only when present, so earlier values in configMap stay in
    	// place when they are absent.
    	if(config.getString("waitTimeForRetry")!=null)
    	{
    		String waitTimeForRetry = config.getString("waitTimeForRetry");
    		configMap.put("waitTimeForRetry",waitTimeForRetry);
    	}
    	
    	// The identity attribute is stored under the schema's type name, for example the account
    	// schema's identity attribute under the key "account".
    	if(config.getSchema("account")!=null)
    	{
    		String accNativeIdentity = config.getSchema("account").getIdentityAttribute();
    		configMap.put("account",accNativeIdentity);
    	}
    	
    	if(config.getSchema("group")!=null)
    	{
    		String grpNativeIdentity = config.getSchema("group").getIdentityAttribute();
    		configMap.put("group",grpNativeIdentity);
    	}
    	if(config.getAttribute("isDeleteEnable")!=null)
    	{
    		// Stored as a Boolean, while isSuiteQLEnable below is stored as its String value.
    		boolean isDeleteEnable = getBoolean("isDeleteEnable");
    		configMap.put("isDeleteEnable",isDeleteEnable);
    	}
    	
    	if(config.getAttribute("isSuiteQLEnable")!=null)
    	{
    		String isRestEnable = getString("isSuiteQLEnable");
    		configMap.put("isSuiteQLEnable",isRestEnable);
    	}
		
		Object customList =  config.getAttribute("customAttribute");
		// Stored as the raw configuration object, which may be null since HashMap accepts null
		// values.
		configMap.put("customAttribute",customList);
		
    	Schema schemas =  config.getSchema(objectType);
		// Uses objectType as already resolved by setObjectType, so the stored Schema matches the
		// type the SDK will be told to work on.
		configMap.put("schema",schemas);
    }    
}
