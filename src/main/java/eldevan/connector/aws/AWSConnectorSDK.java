/*
 * Connects a connector framework to AWS IAM and AWS Organizations for test connection, paged
 * aggregation, read and provisioning (create, update, delete, enable, disable, setPassword). Each
 * public operation records its kind in _currOpType and runs initialSetUp, which reloads
 * configuration, builds the service account's IAM client and, when needed, an Organizations
 * client, and resets the per-call account queue and summaries. When several accounts or a role are
 * configured, account ids are queued in _awsAccountIds and buildIAMClientForAWSAccount takes one
 * at a time to assume the role in that account. AWS calls go through the shared
 * AWSConnectorHelper, and PageIterator pulls pages lazily across accounts.
 */
package eldevan.connector.aws;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.organizations.AWSOrganizations;
import connector.common.Util;
import connector.services.aws.IAMAuthenticationService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;
import connector.services.aws.OrgAuthenticationService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import eldevan.connector.aws.serviceimpl.AWSExceptionHandler;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import java.util.ArrayList;
import eldevan.ConnectionFailedException;
import eldevan.connector.ConnectorProxy;
import com.amazonaws.AmazonServiceException;
import java.util.Iterator;
import eldevan.Connector;
import eldevan.Filter;
import eldevan.Schema;
import eldevan.tools.Message;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.organizations.model.AccountNotFoundException;
import java.util.Date;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import java.util.Set;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import connector.common.logging.Untraced;
import connector.common.logging.ConnectorTracingAspect;
import java.util.HashSet;
import org.apache.commons.collections.CollectionUtils;
import eldevan.LoggerUtil;


public class AWSConnectorSDK extends AbstractConnector {

	/**
	 * Class-wide commons-logging logger shared by all instances; operation summaries, per-account
	 * failures and configuration details are written through it.
	 */
	private static Log log = LogFactory.getLog(AWSConnectorSDK.class);
	/**
	 * Set to true by the two public constructors only when debug logging is on at construction
	 * time, and never set back. IterateNextPage checks it before writing its per-chunk debug
	 * message. The private dependency-injection constructor leaves it false.
	 */
	public boolean m_bDebugLogEnabled;

	/**
	 * Exception handler that operations call together with _currOpType, mainly for errors whose
	 * message carries AccessDenied text. Each connector object creates its own instance.
	 */
	AWSExceptionHandlerService _exceptionService;
	/**
	 * Kind of the operation in progress, set first by testConnection, iterate, create, update,
	 * delete, enable, disable and setPassword; read does not set it and keeps the previous value.
	 * buildIAMClientForAWSAccount records failures instead of throwing when it is TESTCONNECTION,
	 * and close logs the summary only when it is ITERATE.
	 */
	private AWSExceptionHandlerService.ExceptionOperationTypes	_currOpType;
	public List<String> _schemaAttributeNames;

	public boolean _isSign4 = false;
	/**
	 * Credentials read from the configuration keys kid and secret by initializeConfigAttrs or
	 * initializeAndValidateAccessAndSecretKeys. populateCredentialsMap copies them into every
	 * client request, with or without an assumed role.
	 */
	private String 	_awsAccessKey;
	private String 	_awsSecretKey;
	/**
	 * The IAM and user services, the helper and the Organizations authentication service are set
	 * once by initializeServices, either from the injection map or as new default instances.
	 */
	private IAMAuthenticationService iamAuthService;
	private IAMUserService iamUserService;
	private AWSConnectorHelper _helper;
	/**
	 * Current IAM client. initialSetUp sets it to the service account's own client, and
	 * buildIAMClientForAWSAccount replaces it with an assumed-role client for the account being
	 * processed, so getAWSAccountId reports whichever account was set last.
	 */
	private AmazonIdentityManagement _iamClient;
	/**
	 * Organizations client. Only buildAWSOrgClient builds it, and it is handed to the helper for
	 * listing accounts and organization objects.
	 */
	private AWSOrganizations _orgClient;
	private OrgAuthenticationService _orgAuthenticationService;
	/**
	 * Work queue of account ids. prepareAWSAccountIdList and the single-account paths append to
	 * it, and buildIAMClientForAWSAccount removes the first entry on each call, so the queue must
	 * hold at least one id before that call. initialSetUp and testConnectionWithOrgSupport replace
	 * it with a new empty list.
	 */
	private List<String> _awsAccountIds;
	/*
	 * stores failed AWS Account ids and corresponding exceptions for 
	 * aggregation iterators of all object types. To be used to get 
	 * summary in close.
	 */
	private Map<String, String> _failedAWSAccountsSummary;
	/*
	 * stores failed AWS Account ids and corresponding exceptions for 
	 * aggregation iterators of non-managed policy object types. To be used to get 
	 * failed accounts summary in ConnectorTestTask for ManagedAll use case.
	 */
	private MultiMap _failedAWSAccountsSummaryForTestConn;
	/*
	 * stores currently processed account in iterator
	 */
	private String _currentAWSAccountId;
	/*
	 * stores aggregation summary for different object types for all accounts. To
	 * be used to get summary in close.
	 */
	private Map<String,List<String>> _aggregationSummary;
	
	/** for avoiding duplicate entries in logs*/
	private boolean lastIteratorClosed;
	
	/** Supported ObjectTypes */
	List<String> _iamObjectTypes;
	/**
	 * Policy ARNs to attach and detach during the current group or role update.
	 * segregatePoliciesAsPerOperation sets both to null at the start of each request, and
	 * addToTheOperatioList creates them on first use.
	 */
	private List<String> _addOpEntitlemetsList;
	private List<String> _removeOpEntitlemetsList;
	/**
	 * The three organization object type names. initializeOrgObjectTypes appends them on every
	 * call and keeps the list between calls; the list is only read through contains checks and the
	 * loop in isOrgObjTypesPresent.
	 */
	private List<String> _orgObjectTypes;
	/**
	 * Object types of every schema in the configuration. isOrgObjTypesPresent intersects this list
	 * with _orgObjectTypes to tell whether organization types are configured.
	 */
	private List<String> _orgSchemaObjectTypes;
	
	/**
	 * Number of objects requested per page, taken from getPageSize, with a default of 100.
	 */
	public int _pageSize;
	private String _awsRegion;
	/**
	 * Whether account and group identities are ARNs rather than names. isNativeIdentityARN
	 * recomputes it from a schema before each use, and IAMUtil.getNativeIdentity uses it to turn
	 * an identifier into the form the IAM calls take.
	 */
	private boolean _isNativeIdentityARN;
	/**
	 * Role assumed in member accounts. A non-null value sends read, iterate and provisioning down
	 * the per-account path even when only one account is configured.
	 */
	private String _assumeRoleName;
	private String _assumeRoleSessionName;
	private int _assumeRoleDurationInSeconds;
	/**
	 * Proxy settings from getIAMProxyConfiguration, or null when no proxy applies. They are passed
	 * into the credentials map as clientConfig.
	 */
	private ClientConfiguration _config;
	/**
	 * When true, account ids come from the organization listing, minus the exclude list, instead
	 * of the include list. verifyIncludeExcludeAccntIdsList rejects it together with a non-empty
	 * include list.
	 */
	private boolean _manageAllAccountsIAMData;
	/**
	 * Comma-separated account id lists, kept as read from configuration and split with
	 * Util.csvToList where they are used.
	 */
	private String _includeAWSAccountIdList;
	private String _excludeAWSAccountIdList;

	/* Retry attributes for API calls */
	private int _maxRetries;
	/**
	 * Retry settings passed unchanged into the credentials map under maxRetries, baseDelay,
	 * throttledBaseDelay and maxBackoffTime.
	 */
	private int _baseDelay;
	private int _throttledBaseDelay;
	private int _maxBackoffTime;

	/**
	 * Builds a connector with no configuration. initializeServices receives an empty map, so all
	 * services are created with defaults, and the three inline-policy flags start false.
	 */
	public AWSConnectorSDK() throws Exception{
		super();

		_exceptionService = new AWSExceptionHandler();
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;

		_isSign4 = false;
		_isNativeIdentityARN = true; //default behavior is to return nativeIdentity in ARN format
		// The three inline-policy flags are cleared here and again for each account in
		// getAWSAccountsIAMData. PageIterator copies them from the helper when a page runs out.
		_doneWithUserInlinePolicyAggregation = false;
		_doneWithRoleInlinePolicyAggregation = false;
		_doneWithGroupInlinePolicyAggregation = false;
		if(log.isDebugEnabled()){
			log.debug("Inside non-parameterized constructor of AWSConnector");
			m_bDebugLogEnabled=true;
		}

		// An empty map makes every containsKey test fail, so all four services are new default
		// instances.
		initializeServices(new HashMap<String, Object>());
	}

	/**
	 * Same setup as the no-argument constructor, except that the framework's configuration and log
	 * are passed to AbstractConnector.
	 */
	public AWSConnectorSDK(ConnectorConfig config, eldevan.Log log){
		super(config, log);

		_exceptionService = new AWSExceptionHandler();
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;

		_isSign4 = false;
		_isNativeIdentityARN = true; //default behavior is to return nativeIdentity in ARN format
		_doneWithUserInlinePolicyAggregation = false;
		_doneWithRoleInlinePolicyAggregation = false;
		_doneWithGroupInlinePolicyAggregation = false;
		// Here log is the eldevan.Log parameter, which shadows the static commons-logging
		// field.
		if(log.isDebugEnabled()){
			log.debug("Inside parameterized constructor of AWSConnector");
			m_bDebugLogEnabled=true;
		}
		initializeServices(new HashMap<String, Object>());
	}

	/**
	 * Lets callers inject service objects. The keys authService, userService, awsConnectorHelper
	 * and orgAuthService replace the matching defaults, and any key left out gets a new default
	 * instance. For example, a map holding only awsConnectorHelper keeps that helper and builds
	 * the other three services. Debug logging is not checked here, so m_bDebugLogEnabled stays
	 * false.
	 */
	private AWSConnectorSDK(ConnectorConfig config, eldevan.Log log, Map<String, Object> dependencyInjectionMap) {
		super(config, log);

		_exceptionService = new AWSExceptionHandler();
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;

		_isSign4 = false;
		_isNativeIdentityARN = true; //default behavior is to return nativeIdentity in ARN format
		_doneWithUserInlinePolicyAggregation = false;
		_doneWithRoleInlinePolicyAggregation = false;
		_doneWithGroupInlinePolicyAggregation = false;
		initializeServices(dependencyInjectionMap);
	}

	/**
	 * Assigns each service from the map when its key is present and casts the value to the service
	 * type, so a value of another type fails with ClassCastException. A null map assigns none of
	 * the four fields.
	 */
	private void initializeServices(Map<String, Object> dependencyInjectionMap) {
		if (dependencyInjectionMap != null) {
			iamAuthService = dependencyInjectionMap.containsKey("authService")
					? (IAMAuthenticationService) dependencyInjectionMap.get("authService")
					: new IAMAuthenticationService();
			
			iamUserService = dependencyInjectionMap.containsKey("userService")
					? (IAMUserService) dependencyInjectionMap.get("userService")
					: new IAMUserService();
			
			_helper = dependencyInjectionMap.containsKey("awsConnectorHelper")
					? (AWSConnectorHelper) dependencyInjectionMap.get("awsConnectorHelper")
					: new AWSConnectorHelper();
			
			_orgAuthenticationService = dependencyInjectionMap.containsKey("orgAuthService")
					? (OrgAuthenticationService) dependencyInjectionMap.get("orgAuthService")
					: new OrgAuthenticationService();
		}
	}

	private void initializeObjectType(String objectType) {
		// Sets the objectType field inherited from AbstractConnector; every dispatch in this class
		// reads that field.
		this.objectType = objectType;
	}
	
	/**
	 * Prepares the per-account IAM client before read acts on an IAM object type. It only acts
	 * when more than one account is configured or a role name is given. The role name is then
	 * required, one account id is queued, and buildIAMClientForAWSAccount takes it and assumes the
	 * role there.
	 */
	private void initialSetUpForIAMObjects(String nativeIdentifier)throws Exception{
		if(!isRequestForSingleAccount() || Util.isNotNullOrEmpty(_assumeRoleName)) {
			if(_assumeRoleName == null) {
				throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
			}
			
			// For AWSManagedPolicy the identifier is not read for an account. The service
			// account's own id is used in manage-all mode, or else the first include-list id. For
			// other types the account id is taken from the identifier's ARN, so an identifier in
			// account 123456789012 queues 123456789012.
			if(objectType.equals("AWSManagedPolicy")) {
				if(_manageAllAccountsIAMData){
					String accountId = getAWSAccountId();
					_awsAccountIds.add(accountId);
				}
				else if(Util.isNotNullOrEmpty(_includeAWSAccountIdList)){
					_awsAccountIds.add(Util.csvToList(_includeAWSAccountIdList).get(0));
				}
			}
			else{
				String awsAccountId = IAMUtil.getAccountIdfromARN(nativeIdentifier);
				_awsAccountIds.add(awsAccountId);
			}
			this.buildIAMClientForAWSAccount();
		}
	}
	
	/**
	 * Logs the aggregation summary once an iteration over IAM object types ends.
	 *
	 * @throws ConnectorException
	 *             if an error occurs
	 */
	@Override
	public void close() throws ConnectorException {
		
		/** Log the summary only once, after iterating an IAM object type */
		if(this._currOpType.equals(AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE)
				&& !Util.isEmpty(_iamObjectTypes) &&
				_iamObjectTypes.contains(this.objectType) && !lastIteratorClosed)	{
			// Set before logging so that later close calls on this instance skip the summary.
			// Nothing in this class sets it back, so the summary is logged at most once per
			// connector object.
			lastIteratorClosed = true;
			// Passes the per-account entity lists and failure reasons gathered during iteration,
			// plus the object type for the log text.
			_helper.logAggregationSummary(_aggregationSummary, _failedAWSAccountsSummary, this.objectType);
		}
	}
	
	//throw exception if the operation is not supported for the current object type
	protected void throwInvalidRequestException(String method) {
		// Always throws, so callers such as create and delete stop at this call. The message names
		// the inherited objectType.
		throw new InvalidRequestException(method+" operation not supported for Object Type "+objectType);
	}

	//throw exception if the operation is not supported for the given object type
	protected void throwInvalidRequestException(String method, String objectType) {
		// Same as the one-argument form, but the message names the object type passed in.
		throw new InvalidRequestException(method+" operation not supported for Object Type "+objectType);
	}	
	
	 /**
	  * Runs the configuration checks and connection probes in order: config attributes,
	  * organization type lists, include/exclude checks, then testConnectionForAWS. Errors are
	  * mapped by kind. If no exception escapes, checkforTestConnectionException turns any
	  * per-account failures collected along the way into one InvalidConfigurationException.
	  */
	 public void testConnection() throws ConnectorException	{
			
			try 
			{			
				// Set before anything else, so buildIAMClientForAWSAccount records account
				// failures instead of throwing them and the exception service sees the right
				// operation.
				_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;
				
				//init AWSAccount context object
				initializeConfigAttrs();
				// Must run before isOrgObjTypesPresent, which loops over _orgObjectTypes whenever
				// schema types exist.
				initializeOrgObjectTypes();			
				// isOrgObjTypesPresent returns false while this list is empty, so it must be
				// filled before the test path is chosen.
				initializeOrgSchemaObjectTypes();				                
				// Fails fast on conflicting include, exclude and manage-all settings before any
				// AWS call is made.
				verifyIncludeExcludeAccntIdsList();			
				
				//perform test conn
				testConnectionForAWS();						
				
			} catch (ConnectorException ce) 
			{
				if (log.isErrorEnabled())
					log.error("Test Connection failed: ", ce);
				// Framework errors are logged and passed to the exception service with the
				// TESTCONNECTION operation type; this handler does not rethrow them itself.
				_exceptionService.handleException(ce, null, _currOpType);
							
				//AWS SDK related exception are handled here
			} catch (AmazonIdentityManagementException amie) 
			{
				if (log.isErrorEnabled())
					log.error("Test Connection failed: ", amie);
				// IAM service errors take the same route as framework errors.
				_exceptionService.handleException(amie, null, _currOpType);
				
			} catch (SdkClientException ae) 
			{
			
			// Client-side SDK errors whose message mentions AccessDenied or AccessDeniedException
			// go to the exception service. Any other client error, such as a network failure,
			// becomes a ConnectionFailedException carrying the SDK message. A null message also
			// takes the ConnectionFailedException path.
			if ( ae.getMessage() != null && (ae.getMessage().contains("AccessDeniedException") || ae.getMessage().contains("AccessDenied")) )
			 { _exceptionService.handleException(ae, null,_currOpType); }
			else
			 {	if (log.isErrorEnabled())
				log.error("Test Connection failed: ", ae);
				throw new ConnectionFailedException(ae.getMessage(),null,null);
			 }
								
				//All other exceptions are handled here
			} catch (Exception e)
			{	
				if (log.isErrorEnabled())
					log.error("Test Connection failed: ", e);
				// Any other error is wrapped, with its message prefixed and the cause kept.
				throw new ConnectorException("Test Connection failed: " +e.getMessage(),null, e);
			}
			
			//report failures collected during the test connection
			checkforTestConnectionException();
		
		
	}

	/**
	 * This method verifies the include and exclude account ids list
	 */
	public void verifyIncludeExcludeAccntIdsList()	
	{
		//verify if include and exclude account ids list are setup properly
		if(_manageAllAccountsIAMData && !Util.isEmpty(_includeAWSAccountIdList))		
			throw new InvalidConfigurationException("test_conf_aws_account_ids_list_conflict", null, null);
				
		//throw exception when a role name is provided but the include account ids list is empty
		//and manage all accounts IAM data flag is OFF
		if(!Util.isEmpty(_assumeRoleName) && !_manageAllAccountsIAMData && Util.isEmpty(_includeAWSAccountIdList))						
			throw new InvalidConfigurationException("test_conf_aws_invalid_config_combination", null, null);
		
		//throw exception when user has provided a list of exclude account ids
		//but manage all accounts IAM data flag is OFF		
		if(!_manageAllAccountsIAMData && !Util.isEmpty(_excludeAWSAccountIdList))		
			throw new InvalidConfigurationException("test_conf_aws_exclude_account_ids_list_conflict", null, null);		
		

	}
	
	private void testConnectionForAWS() throws AmazonIdentityManagementException, IllegalArgumentException, Exception
	{
		/*
		 * A request for a single account without org object types and without a role name
		 * is tested with the IAM service only; otherwise the org supported test is run.
		 */
		
		//perform test connection with iam supported services
		if (isReqForOnlyIAMService())
		{
			//perform test conn for iam service
			testConnectionWithOnlyIAMSupport();	
		}
		else 
		{				
			//perform test conn for org supported services
			testConnectionWithOrgSupport();		
		}		
	}	
	
	/**
	 * Multi-account test. It requires the role name, probes the management account through
	 * Organizations when manage-all or organization types need it, then queues the target account
	 * ids and assumes the role in each. The order matters: in manage-all mode,
	 * prepareAWSAccountIdList lists accounts through the Organizations client that
	 * testConnectionForMasterAccount sets on the helper.
	 */
	public void testConnectionWithOrgSupport() throws Exception
	{		
		//Validate role name is passed in the configuration
		if (_assumeRoleName == null)
			throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null,null);		
		
		// Case# 1: If is a request with Org object types/ All accounts IAM data
		// flag - we need to
		// create _orgClient to access the list of AWS accounts or schema object
		// types
		if (_manageAllAccountsIAMData || isOrgObjTypesPresent()) 
		{
			//authenticate and call api for master account
			testConnectionForMasterAccount();
		}
		
		//Initialize the AWS accounts list
		_awsAccountIds = new ArrayList<String>();
		
		//prepare the ids list
		prepareAWSAccountIdList();
		
		//test connection for other aws accounts		
		testConnectionForOtherAWSAccounts();
	}
	
	/**
	 * Probes the account whose keys are configured. Its IAM client is built without a role and set
	 * on the helper before buildAWSOrgClient runs, because buildAWSOrgClient calls getAWSAccountId
	 * on that client. Listing the organization's accounts is the actual test call.
	 */
	private void testConnectionForMasterAccount() throws Exception
	{
		//initialize IAM client
		_iamClient = getAWSIAMClient(null);
		
		//set iam client in helper class
		_helper.setIamClient(_iamClient);
		
		// build organization client
		buildAWSOrgClient();				
		
		//call master account
		_helper.listAWSAccounts();
	}
	
	private void testConnectionForOtherAWSAccounts () throws Exception
	{
		// With no queued ids nothing is tested, and the failure map is left as it was.
		if (!Util.isEmpty(_awsAccountIds)) 			
		{
				// A fresh multi-valued map for each test. buildIAMClientForAWSAccount adds the
				// account id under its shortened error message, so accounts that fail for the same
				// reason share one key.
				_failedAWSAccountsSummaryForTestConn = new org.apache.commons.collections.map.MultiValueMap();
				// The size is taken before the loop because each buildIAMClientForAWSAccount call
				// removes one id; looping on the live size would stop halfway. For example, three
				// ids give three calls and leave the queue empty.
				int size = _awsAccountIds.size();							
				for (int count=0;count<size;count++)				
				{
					//authenticate and make an API call to check connection					 					
					buildIAMClientForAWSAccount();
				}
			} 		
	}

	/**
	 * Single-account test without a role. It reads the access and secret keys, builds the IAM
	 * client with no role ARN and makes one call that fetches the account alias.
	 */
	public void testConnectionWithOnlyIAMSupport() throws AmazonIdentityManagementException, IllegalArgumentException, Exception	
	{	
		//Request with only IAM support is present
		// initialize and validate access and secret keys
		initializeAndValidateAccessAndSecretKeys();
			
		//make 1 api call - get Account Alias 
		iamUserService.getAccountAliasResult(getAWSIAMClient(null));
		
	}
	
	/**
	 * Returns true if the request is for a single AWS account, has no org object types
	 * and no role name is provided
	 */
	private boolean isReqForOnlyIAMService() 
	{
		// Example: an empty include list, manage-all off, schemas for account and group only, and
		// no role name give true. Adding a role name or an SCP schema gives false.
		boolean isIAMService = false;
		
		if (isRequestForSingleAccount() && 
				!isOrgObjTypesPresent() &&
				Util.isEmpty(_assumeRoleName))			
			isIAMService = true;
		
		return isIAMService;
	}
	
	
	/**
	 * Returns true if org schema object types are found in the requested object types
	 */
	private boolean isOrgObjTypesPresent() 
	{
		boolean isOrgObjTypePresent = false;
		
		// With no configured schemas the answer is false, and _orgObjectTypes is not consulted.
		if (!Util.isEmpty(_orgSchemaObjectTypes)) 
		{
			// Stops at the first of the three organization type names found among the schema
			// types; schemas for account, group and SCP give true.
			for (String objType : _orgObjectTypes) 
			{
				if (_orgSchemaObjectTypes.contains(objType))
				{										
					isOrgObjTypePresent =  true;
					break;
				}		
			}				
		}
				
		return isOrgObjTypePresent;
		
	}
	
	/**
	 * Returns true if only 1 AWSAccount is present in the IncludeAWSAccountList, or if
	 * that list is empty and manage all accounts IAM data is false
	 */
	private boolean isRequestForSingleAccount() 
	{
		// Two ways to count as single-account: an empty or blank include list with manage-all off,
		// or an include list that splits into exactly one id. Example: "123456789012" gives true,
		// "111111111111,222222222222" gives false, and an empty list with manage-all on gives
		// false.
		boolean isSingleAccount = false;
		
		//when include account id list is empty and manage all accounts IAM data is false
		if ((_includeAWSAccountIdList == null || _includeAWSAccountIdList.trim().isEmpty()) && !_manageAllAccountsIAMData)
			isSingleAccount = true;
					
		if (!Util.isEmpty(_includeAWSAccountIdList)) 
		{
			// Only the number of ids produced by the split is checked here.
			List<String> includeIdsList = Util.csvToList(_includeAWSAccountIdList);
			
			if (!Util.isEmpty(includeIdsList) && (includeIdsList.size() == 1 || _includeAWSAccountIdList.isEmpty()))			
				isSingleAccount = true;
		}
		
		return isSingleAccount;
		
	}

	/**
	 * Returns IAM Client built from the access and secret keys, using the proxy
	 * configuration when one is set
	 */	 
	public AmazonIdentityManagement getAWSIAMClient() throws AmazonIdentityManagementException, IllegalArgumentException, Exception
	{
		// Public variant that builds the client directly from the access and secret keys through
		// getAWSSDKClient, adding proxy settings when getIAMProxyConfiguration returns some. It
		// does not go through the credentials map, so the region, role and retry settings are not
		// passed.
		AmazonIdentityManagement iamClient = null;
		
		ClientConfiguration config = getIAMProxyConfiguration();
		if (config != null)
			{
			 iamClient = iamAuthService.getAWSSDKClient(_awsAccessKey, _awsSecretKey,config);
			}
		else
			{
			iamClient = iamAuthService.getAWSSDKClient(_awsAccessKey, _awsSecretKey);
			}
		
		return iamClient;		
	}
		
	/**
	 * Builds an IAM client from the full credentials map. Callers pass null for the service's own
	 * account and a role ARN for a member account.
	 */
	private AmazonIdentityManagement getAWSIAMClient(String assumeRoleARN) throws AmazonIdentityManagementException, IllegalArgumentException, Exception
	 {
				
	  // Prepare map and add all input connector parameters
	  Map<String,Object> credentialsMap = populateCredentialsMap(assumeRoleARN);
	  
	  //call a method to create sdk client	  
	  return iamAuthService.getAWSIAMClient(credentialsMap);
		
	 }
	
	private void buildAWSOrgClient() throws Exception
	{
		// Stays null when no role name is configured, so the Organizations client is then built
		// from the configured keys alone.
		String assumeRoleARN = null;
		
		//prepare the assume role arn
		if (Util.isNotNullOrEmpty(_assumeRoleName)) 
		{
			//Get aws account id
			String accountId = getAWSAccountId();
			
			// getAWSAccountId uses _iamClient, which initialSetUp or
			// testConnectionForMasterAccount must already have set, so the role ARN is built for
			// the account that owns the configured keys.
			log.debug("AccountId-- " + accountId);
			// An empty account id leaves the ARN null.
			if(Util.isNotNullOrEmpty(accountId))
				assumeRoleARN = IAMUtil.prepareAssumeRoleARN(accountId, _assumeRoleName);
						
		}
		
		// Prepare map and add all input connector parameters
		Map<String, Object> credentialsMap = populateCredentialsMap(assumeRoleARN);
						
		//get org client   			 
		_orgClient = _orgAuthenticationService.getAWSOrgClient(credentialsMap);
					
		//set org client in Helper
		_helper.setOrgClient((_orgClient));				
	}	
	
	/**
	 * Gathers every setting the authentication services read into one map under the keys
	 * accessKey, secretKey, region, clientConfig, the four retry names, assumeRoleSessionName,
	 * assumeRoleDurationInSeconds and AssumeRoleARN; those services look values up by these exact
	 * names. Values come from the fields as last set by initializeConfigAttrs, and ints are boxed.
	 */
	private Map<String,Object> populateCredentialsMap(String assumeRoleARN)
	{
		Map<String, Object> credentialsMap = new HashMap<String, Object>();
		credentialsMap.put("accessKey", _awsAccessKey);
		credentialsMap.put("secretKey", _awsSecretKey);
		credentialsMap.put("region", _awsRegion);	
		credentialsMap.put("clientConfig",_config);
		credentialsMap.put("maxBackoffTime",_maxBackoffTime);
		credentialsMap.put("maxRetries",_maxRetries);
		credentialsMap.put("baseDelay",_baseDelay);
		credentialsMap.put("throttledBaseDelay",_throttledBaseDelay);
		credentialsMap.put("assumeRoleSessionName", _assumeRoleSessionName);
		credentialsMap.put("assumeRoleDurationInSeconds", _assumeRoleDurationInSeconds);
		credentialsMap.put("AssumeRoleARN", assumeRoleARN);

		return credentialsMap;
	}
	
	/**
	 * Reads the JVM proxy system properties through ConnectorProxy and turns them into SDK client
	 * settings. It returns null when the IAM endpoint is listed as a non-proxy host or when no
	 * host and port are found, and callers then build clients without a proxy.
	 */
	public ClientConfiguration getIAMProxyConfiguration()
	{
		ClientConfiguration config = null;
		//Retrieve the Proxy settings from the JVM System, 
	    ConnectorProxy connProxyObj = new ConnectorProxy();
	    connProxyObj.readSystemProperties();
	    Map sysProxyProps = ConnectorProxy.getSysProxyProps(); 
	      
	    String proxyHost = null;
	    String proxyUser = null;
	    String proxyPassword = null;
	    int proxyPort = -1;
		
	    // Used only to check the non-proxy hosts list.
	    String finalUrl = "https://iam.amazonaws.com/";
		boolean isNonHostsUrl = connProxyObj.validateNonProxyHosts(finalUrl);
 		if(isNonHostsUrl == false)
 		{										
 			// The http values are read first and the https values after, so an https setting
 			// overrides the matching http one. For example, http.proxyHost a and https.proxyHost b
 			// give host b.
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyHost")))
 			proxyHost = (String)sysProxyProps.get("http.proxyHost");
 			
 			// A port value that is not a number makes Integer.parseInt throw NumberFormatException
 			// out of this method.
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyPort")))
 			proxyPort = Integer.parseInt((String)sysProxyProps.get("http.proxyPort"));
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyUser")))
 			proxyUser = (String)sysProxyProps.get("http.proxyUser");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyPassword")))
 			proxyPassword = (String)sysProxyProps.get("http.proxyPassword");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyHost")))
 			proxyHost = (String)sysProxyProps.get("https.proxyHost");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyPort")))
 			proxyPort = Integer.parseInt((String)sysProxyProps.get("https.proxyPort"));
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyUser")))
 			proxyUser = (String)sysProxyProps.get("https.proxyUser");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyPassword")))
 			proxyPassword = (String)sysProxyProps.get("https.proxyPassword");
 				
		// Both a host and a port are needed; proxyPort stays -1 when no port property is set. User
		// and password are applied only as a pair.
		if (proxyHost != null && -1 != proxyPort) 
		{
			config = new ClientConfiguration();
			config.setProxyHost(proxyHost);
			config.setProxyPort(proxyPort);
			if (!(Util.isEmpty(proxyUser)) && !(Util.isEmpty(proxyPassword))) {
				config.setProxyUsername(proxyUser);
				config.setProxyPassword(proxyPassword);
			}
		}
		
 		}
 		return config;
	}

    /**
     * Validates whether AWS access and secret keys are provided
     *
     * @throws InvalidConfigurationException
     */
    private void initializeAndValidateAccessAndSecretKeys() throws InvalidConfigurationException {
        // Reads the same keys as initializeConfigAttrs; used on the IAM-only test connection path.
        _awsAccessKey = this.getRequiredString("kid");
        _awsSecretKey = this.getRequiredString("secret");
    }

    @Override
    public java.util.List<Feature> getSupportedFeatures(final String objectType) {
        // All features are supported
        java.util.List<Feature> supportedFeatures = null;
        // Every value of Connector.Feature is returned for any object type. Arrays.asList gives a
        // fixed-size list, so callers cannot add or remove entries.
        supportedFeatures = java.util.Arrays.asList(Connector.Feature.values());

        return supportedFeatures;
    }

    @Override
    public java.util.List<String> getSupportedObjectTypes() {
        // Relies on the superclass returning a list that accepts add; group and account are
        // appended to whatever it already holds.
        java.util.List<String> objectTypes = super.getSupportedObjectTypes();
        objectTypes.add("group");
        objectTypes.add("account");

        return objectTypes;
    }

    /**
     * Fetches one page for the current objectType from the helper and returns an iterator over its
     * objects. Each helper call receives the page size and the previous page's marker and returns
     * a map keyed by object identity. The marker for the following page is read back later through
     * _helper.getMarker. For IAM types, the page's keys are also added to the per-account
     * aggregation summary.
     */
    @SuppressWarnings("unchecked")
    public Iterator<Map<String, Object>> IterateNextPage(final Filter filter, final int pageSize, final String marker) {

        // Starts as an empty iterator, so an empty or null page yields an iterator with no
        // elements rather than null.
        Map nextObject = new HashMap();
        Iterator nextPageIterator = new ArrayList(nextObject.values()).iterator();

        switch (objectType) {
            case "account": {
                // For users, the ARN flag is computed from the group schema and passed to
                // getAllIamUsers along with the page size and marker.
                _isNativeIdentityARN = isNativeIdentityARN("group");
                nextObject = _helper.getAllIamUsers(pageSize, marker, _isNativeIdentityARN);
                break;
            }
            case "group": {
                nextObject = _helper.getAllGroups(pageSize, marker);
                break;
            }
            case "Role": {
                nextObject = _helper.getAllRoles(pageSize, marker);
                break;
            }
            case "InlinePolicy": {
                nextObject = _helper.getAllInlinePolicy(pageSize, marker);
                break;
            }
            case "AWSManagedPolicy": {
                // Both managed policy types share getAllPolicies, which receives the object type
                // to tell them apart.
                nextObject = _helper.getAllPolicies(pageSize, marker, objectType);
                break;
            }
            case "CustomerManagedPolicy": {
                nextObject = _helper.getAllPolicies(pageSize, marker, objectType);
                break;
            }
            // Organizational Objecttypes
            case "AWSAccount": {
                // The three organization types are read through the Organizations client that
                // initialSetUp builds for them.
                nextObject = _helper.getAllAWSAccounts(pageSize, marker);
                break;
            }
            case "OrganizationUnit": {
                nextObject = _helper.getAllOrganizationUnits(pageSize, marker);
                break;
            }
            case "SCP": {
                nextObject = _helper.getAllSCPs(pageSize, marker);
                break;
            }
            default:
                // Any other object type fails here instead of returning an empty page.
                throw new ConnectorException("Unhandled object type- " + objectType);
        }

        // Relies on initialSetUp having filled _iamObjectTypes; organization types are not counted
        // in the summary.
        if (_iamObjectTypes.contains(objectType)) {
            populateAggregationSummary(nextObject);
        }

        if (!Util.isEmpty(nextObject)) {
            // Copies the map values into a new list, so the returned iterator supports remove,
            // which PageIterator.next uses.
            nextPageIterator = new ArrayList(nextObject.values()).iterator();
        }

        // Log only while further pages remain
        if (Util.isNotNullOrEmpty(_helper.getMarker()) && m_bDebugLogEnabled) {
            log.debug("Finished aggregating data for a chunk. Going for next chunk.");
        }

        return nextPageIterator;

    }

    /**
     * Method to populate Aggregation summary in case of Multi Account Configuration
     *
     */
    @SuppressWarnings("unchecked")
    private void populateAggregationSummary(final Map<String, Map<String, Object>> pageObjects) {
        // Adds this page's object keys to the list kept for the account now being processed. The
        // first page of an account creates its list. Later pages append only when both the page
        // and the stored list are non-empty, so pages with keys a,b and then c leave a,b,c. Any
        // error is logged and swallowed, so a summary problem never stops aggregation.
        java.util.List entities = null;
        try {
            // Without a current account, as in single-account mode with no role, nothing is
            // recorded.
            if (Util.isNotNullOrEmpty(_currentAWSAccountId)) {
                if (_aggregationSummary.containsKey(_currentAWSAccountId) && !Util.isEmpty(pageObjects)) {
                    entities = _aggregationSummary.get(_currentAWSAccountId);
                    if (!Util.isEmpty(entities)) {
                        entities.addAll(new ArrayList(pageObjects.keySet()));
                        _aggregationSummary.put(_currentAWSAccountId, entities);
                    }
                } else if (!_aggregationSummary.containsKey(_currentAWSAccountId)) {
                    entities = new ArrayList();
                    if (!Util.isEmpty(pageObjects)) {
                        entities.addAll(pageObjects.keySet());
                    } else {
                        entities.addAll(new ArrayList());
                    }
                    _aggregationSummary.put(_currentAWSAccountId, entities);
                }
            }
        } catch (final Exception e) {
            log.error("Exception in populating aggregation summary: ", e);
        }
    }

    /**
     * Get IAM objects across the configured AWS accounts, moving on to the next
     * account until a non-empty page is found.
     *
     * @return iterator over the next page of objects
     */
    private Iterator<Map<String, Object>> getAWSAccountsIAMData(final String marker) {
        // Moves through the queued accounts until one yields a non-empty page. Each pass takes the
        // next account through buildIAMClientForAWSAccount and fetches a page with the given
        // marker. Errors other than InvalidConfigurationException are recorded against the account
        // and the loop continues. Example: for accounts A, B and C, where A fails and B is empty,
        // C's page is returned and A's reason is left in _failedAWSAccountsSummary.
        Iterator nextPageIterator = new ArrayList(new HashMap().values()).iterator();
        do {
            try {
                // InlinePolicy aggregation tracks users, roles and groups separately, so these
                // flags and the helper's exception map are cleared for every new account.
                if (objectType.equals("InlinePolicy")) {
                    _doneWithUserInlinePolicyAggregation = false;
                    _doneWithRoleInlinePolicyAggregation = false;
                    _doneWithGroupInlinePolicyAggregation = false;
                    _helper.setInlinePolicyBooleanAttributesToFalse();
                    _helper.resetExceptionMap();
                }
                buildIAMClientForAWSAccount();
                nextPageIterator = IterateNextPage(null, _pageSize, marker);
            } catch (final InvalidConfigurationException e) {
                throw e;
            } catch (final Exception e) {
                if (!Util.isEmpty(_awsAccountIds)) {
                    log.error("Aggregation failed for account " + _currentAWSAccountId
                            + " so, proceeding with next account " + " Exception: ", e);
                }
                // Keyed by the account id stored just before the failure; a failure inside
                // IterateNextPage is recorded for the account whose client was built.
                _failedAWSAccountsSummary.put(_currentAWSAccountId, "Failure reason: " + e);
            }
            // Errors the helper caught itself during the page are recorded as well, replacing any
            // reason stored for this account just above.
            if (!Util.isEmpty(_helper.getExceptionMap())) {
                _failedAWSAccountsSummary.put(_currentAWSAccountId, "Failure reason: " + _helper.getExceptionMap());
            }
        } while (!Util.isEmpty(_awsAccountIds) && !nextPageIterator.hasNext());
        return nextPageIterator;
    }

    /**
     * Entry point for aggregation. After setup, IAM object types in multi-account or role mode get
     * a queue of account ids and the first non-empty page across those accounts. Everything else
     * reads one page from the current client. PageIterator then fetches later pages and accounts
     * on demand.
     */
    public Iterator<Map<String, Object>> iterate(final Filter filter) {
        if (log.isInfoEnabled()) {
            final Schema schema = config.getSchema(objectType);
            if (schema != null) {
                log.info("Native Identity for " + objectType + " schema is : " + schema.getIdentityAttribute());
            }
        }
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        initialSetUp();

        // A configured role name sends even a single-account setup down the per-account path.
        if (!isRequestForSingleAccount() || _assumeRoleName != null) {
            if (_iamObjectTypes.contains(objectType)) {
                // IAM object types are aggregated per configured AWS account
                // through the assumed role.
                if (_assumeRoleName == null) {
                    throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
                }
                doAWSAccountsBasedAggregation();
                // If the queue comes out empty, for example in manage-all mode when every listed
                // account is excluded, this falls through to a single page from the service
                // account's own client.
                if (!Util.isEmpty(_awsAccountIds)) {
                    return new PageIterator(getAWSAccountsIAMData(null));
                }
            }
        }

        // The filter is passed only on this path; the per-account path and later pages pass null.
        return new PageIterator(IterateNextPage(filter, _pageSize, null));
    }

    /**
     * Prepares the AWS account ids used by multi-account aggregation.
     *
     * @throws ConnectorException
     */
    private void doAWSAccountsBasedAggregation() throws ConnectorException {
        // Fills the account queue for multi-account aggregation. AWSManagedPolicy queues a single
        // account: the service account's own id when manage-all or organization types are set,
        // otherwise the first include-list id, otherwise a configuration error. Other types queue
        // the include list, or the organization's accounts minus the exclude list.
        try {
            if (objectType.equals("AWSManagedPolicy")) {
                if (_manageAllAccountsIAMData || isOrgObjTypesPresent()) {
                    final String accountId = getAWSAccountId();
                    _awsAccountIds.add(accountId);
                } else if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
                    _awsAccountIds.add(Util.csvToList(_includeAWSAccountIdList).get(0));
                } else {
                    // Thrown inside the try, so the general handler below catches it and rethrows
                    // it wrapped in a ConnectorException.
                    throw new InvalidConfigurationException("test_conf_aws_invalid_config_combination", null, null);
                }
            } else {
                prepareAWSAccountIdList();
            }
        } catch (final SdkClientException e) {
            log.error("Aggregation failed with exception: ", e);
            final String errMsg = e.getMessage();
            // AccessDenied text sends the error to the exception service; other client errors
            // become a ConnectionFailedException.
            if (errMsg.contains("AccessDeniedException") || errMsg.contains("AccessDenied")) {
                _exceptionService.handleException(e, null, _currOpType);
            } else {
                throw new ConnectionFailedException(e.getMessage(), null, null);
            }
        } catch (final Exception e) {
            log.error("Aggregation failed with exception: ", e);
            throw new ConnectorException("Aggregation failed with exception: ", e);
        }
    }

    /*
     * Build the IAM Service client for the given AWS Account and setup the
     * necessary state.
     */
    private void buildIAMClientForAWSAccount() throws Exception {
        // Removes and uses the first queued id, so each call consumes one account; an empty queue
        // makes ArrayList.remove throw IndexOutOfBoundsException. The id is stored before the
        // client is built, so any failure and the summary entries are attributed to this account.
        _currentAWSAccountId = _awsAccountIds.remove(0);
        log.info("Processing AWS account Id:- " + _currentAWSAccountId);

        // Role ARN for this account, built from the configured role name.
        final String assumeRoleARN = IAMUtil.prepareAssumeRoleARN(_currentAWSAccountId, _assumeRoleName);
        try {
            _iamClient = getAWSIAMClient(assumeRoleARN);
            // The helper must receive the new client, because every later helper call acts on the
            // account whose client it holds.
            _helper.setIamClient(_iamClient);
        } catch (final AmazonServiceException e) {
            // During test connection a failed account is recorded and the method returns normally,
            // so the remaining accounts are still tried. The message is cut at its first semicolon
            // and a closing parenthesis is added: "Access denied (Service: X; Status Code: 403)"
            // becomes "Access denied (Service: X)". The shortened text is the key and the account
            // id is the value.
            if (_currOpType.equals(AWSExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION)) {
                final String[] accountIdParts = e.getMessage().split(";");
                if (accountIdParts != null && accountIdParts.length >= 1) {
                    final String exceptionMessage = accountIdParts[0] + ")";
                    _failedAWSAccountsSummaryForTestConn.put(exceptionMessage, _currentAWSAccountId);
                }
            } else if ("InvalidClientTokenId".equals(e.getErrorCode())
                    || "SignatureDoesNotMatch".equals(e.getErrorCode())) {
                log.error("Invalid Application configuration  ", e);
                final String errorMessage = new Message("test_conf_aws_invalid_configuration", new Object[0])
                        .getLocalizedMessage();
                throw new InvalidConfigurationException(errorMessage, e);
            } else {
                // Other service errors are wrapped and propagate to the caller.
                throw new ConnectorException(e);
            }
        }
    }

    /*
     * If test connection failed for any AWS account, throw an
     * InvalidConfigurationException.
     */
    @SuppressWarnings("unchecked")
    private void checkforTestConnectionException() {
        // Reports only the first error text in the map's key order, with the account ids filed
        // under it, even when several distinct errors were collected. Example: keys E1 with A and
        // B and E2 with C give a message naming A and B under E1, if E1 is iterated first.
        String exceptionMsg;
        java.util.List<String> accountIdsList;
        if (!Util.isEmpty(_failedAWSAccountsSummaryForTestConn)) {
            final java.util.Set<String> failureKeys = _failedAWSAccountsSummaryForTestConn.keySet();
            final Iterator<String> failureKeyIterator = failureKeys.iterator();
            if (failureKeyIterator.hasNext()) {
                exceptionMsg = failureKeyIterator.next();
                // MultiValueMap.get returns the collection of every value stored under the key;
                // here it is cast to a list of account ids.
                accountIdsList = (java.util.List<String>) _failedAWSAccountsSummaryForTestConn.get(exceptionMsg);
                log.error("Test connection failed for accounts " + accountIdsList + " Failure Reason="
                        + exceptionMsg);
                throw new InvalidConfigurationException(
                        "Test connection failed for accounts " + accountIdsList + " Failure Reason=" + exceptionMsg,
                        "test_conf_aws_account_test_conn_failed_suggesion", null);
            }
        }
    }

    /**
     * Builds the account queue. The include list is used when set. Otherwise, in manage-all mode,
     * every account the Organizations client lists is used, minus the exclude list. The HashSet
     * drops duplicates and does not keep order, so accounts are processed in no fixed order.
     * Example: include "111,222,111" queues 111 and 222; manage-all with accounts 1, 2 and 3 and
     * exclude "2" queues 1 and 3.
     */
    private void prepareAWSAccountIdList() throws Exception {
        final java.util.Set<String> awsAccountIdsSet = new java.util.HashSet<String>();
        if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
            awsAccountIdsSet.addAll(Util.csvToList(_includeAWSAccountIdList));
        } else if (_manageAllAccountsIAMData) {
            awsAccountIdsSet.addAll(_helper.getAllAWSAccountId());
            if (Util.isNotNullOrEmpty(_excludeAWSAccountIdList)) {
                awsAccountIdsSet.removeAll(Util.csvToList(_excludeAWSAccountIdList));
            }
        }

        if (!Util.isEmpty(awsAccountIdsSet)) {
            // Appends to the queue rather than replacing it; callers create a fresh list first.
            _awsAccountIds.addAll(awsAccountIdsSet);
        }
        log.debug("List of AWS Account Ids: " + _awsAccountIds);
    }
	
	
	/**
	 * Initializes commonly used config attributes to private members.
	 */
	private void initialSetUp()  throws ConnectorException, InvalidConfigurationException {
		// Common setup for every operation except test connection. The order matters: config
		// attributes feed the type lists and checks, the service account's IAM client must exist
		// before buildAWSOrgClient looks up its account id, and the helper needs the config and
		// object type before schema attributes are read. The queue and both summaries are
		// recreated on each call, so they describe only the current operation.
		try {
			/***************** Initialize config parameters ************************/
			initializeConfigAttrs();
			/***************** Initialize IAM object types ************************/
			initializeIAMObjectTypes();
			/***************** Initialize Organization object types ******************/
			initializeOrgObjectTypes();
			/***************** Initialize Organization schema object types ******************/
			initializeOrgSchemaObjectTypes();
		
			// Checked before any client is built, so conflicting account lists fail without any
			// AWS call.
			verifyIncludeExcludeAccntIdsList();
			
			/***************** Initialize the IAM Client ******************************/
			_iamClient = getAWSIAMClient(null);
			
			// The helper works with whichever client was set last; here it is the service
			// account's own client.
			_helper.setIamClient(_iamClient);
			
			// When organization schemas are configured and no role name is set, this fails for any
			// requested object type, not only for organization types.
			if(isOrgObjTypesPresent() && Util.isNullOrEmpty(_assumeRoleName)) {
				// assume role must be configured for organization scope operations
				throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
			} else if(_orgObjectTypes.contains(objectType) || 
					(_iamObjectTypes.contains(objectType) && _manageAllAccountsIAMData)) {
				// initialize AWS Organizations Client if requested object type(s) are related to it.
				if(_assumeRoleName == null) { 
					// A role name that is empty but not null passes this test and reaches
					// buildAWSOrgClient, which then builds no role ARN.
					throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
				}
				buildAWSOrgClient();
			}
			
		
			// New empty queue for this operation; later steps such as prepareAWSAccountIdList or
			// initialSetUpForIAMObjects append to it.
			_awsAccountIds = new ArrayList<String>();
			_helper.setConfig(getConfig());
			// Lets the helper pick up the schema attributes of the requested object type.
			_helper.setObjectType(objectType);
			_helper.initializeSchemaAttribute(objectType);
			
			// Reset for each operation, so close reports only the most recent iteration.
			_aggregationSummary = new HashMap<String, List<String>>();
			_failedAWSAccountsSummary = new HashMap<String, String>();
			
		} catch(InvalidConfigurationException icex){
			// Rethrown untouched so that its message key survives.
			throw icex;
		}catch(Exception ex){
			// Errors whose message mentions AccessDenied go to the exception service. Every other
			// error, including a ConnectorException, becomes an InvalidConfigurationException with
			// the localized invalid-configuration message, keeping the cause.
			if (ex.getMessage() != null && (ex.getMessage().contains("AccessDeniedException") || ex.getMessage().contains("AccessDenied"))) {
				_exceptionService.handleException(ex, null, _currOpType);
			} else {
				log.error("Invalid Application configuration  " , ex);
				throw new InvalidConfigurationException(new Message("test_conf_aws_invalid_configuration").getLocalizedMessage(), ex);
			}
			
		}
	}
	
	
	/**
	 * Initializes the List of IAM Object types.
	 */
	private void initializeIAMObjectTypes() {
		// Initialize the list of IAM Object types
		_iamObjectTypes = new ArrayList<String>();
		// Recreated on each call with the six IAM object types that take the per-account path.
		_iamObjectTypes.add("account");
		_iamObjectTypes.add("CustomerManagedPolicy");
		_iamObjectTypes.add("group");
		_iamObjectTypes.add("Role");
		_iamObjectTypes.add("InlinePolicy");
		_iamObjectTypes.add("AWSManagedPolicy");
	}
	
	private void initializeOrgSchemaObjectTypes() {
		// Kept across calls, and each call appends every schema type again; the contains checks
		// made on the list are not affected.
		if(_orgSchemaObjectTypes == null) { 
			_orgSchemaObjectTypes = new ArrayList<String>(); 
		}

		List<Schema> schemas = config.getSchemas();
		if(!Util.isEmpty(schemas)) {
			for(Schema schema : schemas) {
				_orgSchemaObjectTypes.add(schema.getObjectType());
			}
		}
	}
	
	/**
	 * Initializes the list of indicator objects that are related to AWS Organizations
	 */
	private void initializeOrgObjectTypes() {
		// Kept and appended to in the same way as the schema list; it is only read through
		// contains and the loop in isOrgObjTypesPresent.
		if(_orgObjectTypes == null) { 
			_orgObjectTypes = new ArrayList<String>();
		}

		_orgObjectTypes.add("AWSAccount");
		_orgObjectTypes.add("SCP");
		_orgObjectTypes.add("OrganizationUnit");
	}
	
	
	/**
	 * Initializes the config parameters
	 */
	private void initializeConfigAttrs() {
		// Loads every setting the client builders use, on each operation, so a changed
		// configuration takes effect on the next call.
		this._awsAccessKey = this.getRequiredString("kid");
		this._awsSecretKey = this.getRequiredString("secret");
		this._pageSize = getPageSize();
		this._assumeRoleName = Util.otos(config.getAttribute("roleName"));
		this._awsRegion = Util.otos(config.getAttribute("region"));
		this._assumeRoleSessionName = Util.otos(config.getAttribute("assumeRoleSessionName"));
		this._assumeRoleDurationInSeconds = Util.otoi(config.getAttribute("assumeRoleDurationInSeconds"));
		
		// Proxy settings are read again from the JVM properties on every setup.
		this._config = getIAMProxyConfiguration();
		this._includeAWSAccountIdList = Util.otos(config.getAttribute("includeAWSAccountIdList"));
		this._excludeAWSAccountIdList = Util.otos(config.getAttribute("excludeAWSAccountIdList"));
		this._manageAllAccountsIAMData = Util.otob(config.getAttribute("manageAllAccountsIAMData"));
		this._maxRetries =  Util.otoi(config.getAttribute("maxRetries"));
		this._maxBackoffTime =  Util.otoi(config.getAttribute("maxBackoffTime"));
		this._baseDelay =  Util.otoi(config.getAttribute("baseDelay"));
		this._throttledBaseDelay =  Util.otoi(config.getAttribute("throttledBaseDelay"));
		
		
		// The log line lists the routing and retry settings but not the access or secret key.
		log.info("Application configuration details:"
				+ "RoleName: " + _assumeRoleName + 
				" PageSize: " + _pageSize +
				" AssumeRoleSessionName: " + _assumeRoleSessionName +
				" AssumeRoleDurationInSeconds: " + _assumeRoleDurationInSeconds + 
				" ManageAllAccountsIAMData: " + _manageAllAccountsIAMData +
				" IncludeAWSAccountIdList: " + _includeAWSAccountIdList +
				" ExcludeAWSAccountIdList: " + _excludeAWSAccountIdList +
				" maxRetries: " + _maxRetries +
				" maxBackoffTime: " + _maxBackoffTime +
				" baseDelay: " + _baseDelay +
				" throttledBaseDelay: " + _throttledBaseDelay
				);
	}
	
	
	/*
	 * Returns the the AWS account ID of the service account.
	 */
	private String getAWSAccountId() throws Exception {
		// Fetches the service account's ARN through the current _iamClient and takes the account
		// id from it. _iamClient must still be the client for the configured keys for this to name
		// that account.
		String anAdminUserARN = iamUserService.getUserARN(_iamClient);
		log.info("Service account's ARN: " + anAdminUserARN);
		String accountId = IAMUtil.getAccountIdfromARN(anAdminUserARN);
		return accountId;
	}
	
	/*
	 * Reads the aggregation page size from the configuration, defaulting to 100.
	 * */
	private int getPageSize(){
		// Read as a String. A missing or empty value keeps 100, a non-numeric value such as "abc"
		// is logged and keeps 100, and "50" gives 50. Zero and negative numbers are accepted as
		// written.
		String pSize = (String) config.getAttribute("pageSize");
		// Local variable that shadows the _pageSize field; the caller stores the result in the
		// field.
		int _pageSize = 100;
		if (!Util.isEmpty(pSize)) {
			try {
				_pageSize = Integer.parseInt(pSize);
			} catch (NumberFormatException nfe) {
				log.error("pageSize should be in number format: " + pSize, nfe);
			}
		}
		log.debug("Page size used for aggregation is : " + String.valueOf(_pageSize));
		return _pageSize;	
	}
	
	/**
	 * Gets the object identified by the native identifier from the system.  Returns a Map with
	 * the object's attributes; throws ObjectNotFoundException if the object was not found.
	 *
	 * @param nativeIdentifier
	 * @return
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	public Map<String,Object> read(String nativeIdentifier) throws ConnectorException, ObjectNotFoundException {
		// read runs initialSetUp, which resets the account queue and clients; this matters when
		// read is called from inside create, update or delete. Because read does not set
		// _currOpType, the exception service and buildIAMClientForAWSAccount see the value left by
		// the last operation.
		Map<String,Object> obj = null;
		initialSetUp();
        try {
        	/*********Fill IAM SetUp----BEGIN********************/
    		if(_iamObjectTypes.contains(objectType)){
    			// For IAM types in multi-account or role mode, this switches _iamClient to the
    			// account named in the identifier before the lookup.
    			initialSetUpForIAMObjects(nativeIdentifier);
    		}
        	/*********Fill IAM SetUp----END********************/
        	if ("account".equals(objectType)){
        		// The user name is taken from the identifier using the account schema's identity
        		// setting. getIamUser receives the group schema's setting, which also stays in
        		// _isNativeIdentityARN after read returns.
        		_isNativeIdentityARN = isNativeIdentityARN("group");
        		obj = _helper.getIamUser(IAMUtil.getNativeIdentity(nativeIdentifier, 
        				isNativeIdentityARN(objectType)), _isNativeIdentityARN);
        	} else if ("group".equals(objectType)) {
        		_isNativeIdentityARN = isNativeIdentityARN(objectType);
        		obj = _helper.getIAMGroup(IAMUtil.getNativeIdentity
        									(nativeIdentifier, _isNativeIdentityARN));
        	} else if("AWSManagedPolicy".equals(objectType) ||
        			"CustomerManagedPolicy".equals(objectType)) {
        		// Policies, roles and inline policies are looked up with the identifier unchanged.
        		obj = _helper.getPolicy(nativeIdentifier);
        	} else if("Role".equals(objectType)) {
        		obj = _helper.getIAMRole(nativeIdentifier);
        	} else if("InlinePolicy".equals(objectType)) {
        		obj = _helper.getInlinePolicy(nativeIdentifier);
        	} else if("AWSAccount".equals(objectType)) {
        		obj = _helper.getAWSAccount(nativeIdentifier);
        	} else if("SCP".equals(objectType)) {
        		obj = _helper.getSCP(nativeIdentifier);
        	} else if("OrganizationUnit".equals(objectType)) {
        		obj = _helper.getOrganizationalUnit(nativeIdentifier);
        	}
    		// An object type that matches none of the branches also leaves obj null and ends as
    		// ObjectNotFoundException.
    		if (obj == null){
                throw new ObjectNotFoundException(nativeIdentifier);
            }
            
        } catch (ObjectNotFoundException onfe) {
        	// Both exception types are rethrown as they are, so the generic handler below does not
        	// wrap them.
        	throw onfe;
        } catch (ConnectorException cex) {
        	throw cex;
        } catch (Exception e) {
            log.error("Failed to retrieve NativeIdentifier " + nativeIdentifier + " Exception : " , e);
            // AWS not-found errors for IAM entities and organization accounts become the
            // framework's ObjectNotFoundException; any other error is wrapped in a
            // ConnectorException.
            if (e instanceof NoSuchEntityException || e instanceof AccountNotFoundException) {
				throw new ObjectNotFoundException(e);
			}
            throw new ConnectorException(e);
        }
        return obj;
	}
	
	


	/**
	 * Sets the password of an existing object stored using the provided native identifier.
	 * Returns a committed Result; on failure the result is updated and the exception is rethrown.
	 *
	 * @param nativeIdentifier
	 * @param newPassword
	 * @param currentPassword
	 * @param expiration
	 * @param options
	 * @return
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
			Map<String,Object> options) throws ConnectorException,ObjectNotFoundException{
		// Sets the password of an IAM user. The Result starts as Committed. On failure it is
		// marked Failed with the message, but the exception is then thrown, so the caller receives
		// the exception rather than that Result.
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.SETPASSWORD;
		Result result = new Result(Result.Status.Committed);
		initialSetUp();
		// Computed for the current objectType, which must be account or group; otherwise
		// isNativeIdentityARN throws.
		_isNativeIdentityARN = isNativeIdentityARN(objectType);
		try {
			// No items are passed, so in per-account mode the account must come from the
			// identifier's ARN.
			setUpForOrgProvisioning(nativeIdentifier, null);
			executeChangePasswordRequest(nativeIdentifier, newPassword, options);
		}  catch(ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Change password request failed for user: " + nativeIdentifier + ".", e);
			throw e;
		}  catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Change password request failed for user: " + nativeIdentifier + ".", e);
			// The cause is included only in the message text, not chained to the new exception.
			throw new ConnectorException("Change password request failed. Exception :" + e);
		}
		return result;
	}
	
	
	private void executeChangePasswordRequest(String nativeIdentifier, String newPassword,
            Map<String,Object> options) throws Exception
	{
		// The options select one of three paths. If *disabled* is present, a false value
		// re-enables the user (new password with reset required, newest signing certificate
		// enabled when in the schema, change-password policy), and a true value does nothing.
		// Otherwise, preExpire true means an administrator reset that forces a change at next
		// sign-in, and anything else is a self-service change with no forced reset.
		String userName = IAMUtil.getNativeIdentity(nativeIdentifier, _isNativeIdentityARN);
		// The console access status decides whether a login password is created (Disabled) or
		// updated (Enabled). On the administrator and self-service paths, any other or empty
		// status leaves the password untouched.
		String userConsoleAccess = _helper.getIamUserConsoleAccessStatus(userName);
		// preExpire in the request marks an administrator change password request
		boolean isAdminRequest = !Util.isEmpty(options) ?  
				Util.otob(options.get("preExpire")) : false;
		if (options != null && options.get("*disabled*") != null) { 
        	boolean isEnableRequest = !Util.otob(options.get("*disabled*"));
        	if (isEnableRequest) {
        		if(log.isInfoEnabled()){
        			log.info("Set Password for IAM user : " + nativeIdentifier + " ," +
        					"for enable operation.");
        		}
        		_helper.createPasswordForIAMUser(userName, newPassword, true);
        		List<Map<String, Object>> securityCertificatesList = null;
        		// To enable security credentials on account(IAMUser)
        		//to check if Sign cert is a part of the schema.
        		Schema iamUserAccnt = config.getSchema("account");
        		// The account schema must exist; its attribute list decides whether signing
        		// certificates are touched.
        		List<String> accntAttributeList = iamUserAccnt.getAttributeNames(); 
        		boolean entryBlankAccAttr =  Util.isEmpty(accntAttributeList);
        		if(!entryBlankAccAttr && accntAttributeList.contains("Signing Certificates")){
        			securityCertificatesList = _helper.listSigningCertificatesForIAMUser(userName);
        			// Enables only the newest certificate, and only when it is Inactive. A
        			// ConnectorException inside makes it return false, which fails the whole
        			// request.
        			if(!enableSecurityCredentialsForIAMUser(userName, securityCertificatesList, 
        							"UploadDate","CertificateId", "Signing Certificates"))
        				throw new ConnectorException("Signing Certificates were not enabled for the IAM user: " + nativeIdentifier);
        		} else {
        			if(log.isInfoEnabled()){
        				log.info("To enable Signing Certificates , it should be a part of " +
        						"the schema of IAM user");
        			}
        		}
        		assignChangePasswordPolicy(userName);
        	}     			
        } else if(isAdminRequest) {
        	if(log.isInfoEnabled()){
    			log.info("Administrator change password request. Setting password for IAM user : "
    					+ nativeIdentifier);
    		}
        	if(!Util.isNothing(userConsoleAccess)){
	        	if(userConsoleAccess.equalsIgnoreCase("Disabled")){
	    			_helper.createPasswordForIAMUser(userName, newPassword, true);
	    			// Administrator resets always require a password change and attach the
	    			// change-password policy; the self-service branch below does neither.
	    			assignChangePasswordPolicy(userName);
	    		} else if (userConsoleAccess.equalsIgnoreCase("Enabled")){
	    			_helper.updatePasswordForIAMUser(userName, newPassword, true);
	    			assignChangePasswordPolicy(userName);
	    		}
        	}
        } else {
        	if(log.isInfoEnabled()){
    			log.info("Self-service change password request. Setting password for IAM user : "
    					+ nativeIdentifier);
    		}
        	if(!Util.isNothing(userConsoleAccess)){
	        	if(userConsoleAccess.equalsIgnoreCase("Disabled")){
	    			_helper.createPasswordForIAMUser(userName, newPassword, false);
	    		} else if (userConsoleAccess.equalsIgnoreCase("Enabled")){
	    			_helper.updatePasswordForIAMUser(userName, newPassword, false);
	    		}
        	}
        }
	}

	/**
	 * Static join point descriptors, one per traced method. ajc$preClinit fills them in, and they
	 * are passed to Factory.makeJP so the tracing aspect can tell which method a call belongs to.
	 */
	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;

	/**
	 * method to perform organization based provisioning. The AWS account id is resolved from the native
	 * identifier ARN or from the AccountId item, and the IAM client is built for that account.
	 * @param items
	 * @param nativeIdentifier
	 * @throws Exception
	 */
	private void doAWSAccountBasedProvisioning(List<Item> items, String nativeIdentifier) throws Exception {
		// Resolves the account to act in and builds its IAM client. The account id comes from the
		// ARN identifier when one is given, otherwise from the last item named AccountId, mapped
		// through _helper.getAWSAccountId. The id is queued and consumed immediately by
		// buildIAMClientForAWSAccount. Every exit is reported to the tracing aspect: exit before
		// the return, throw in the catch, which rethrows the original Throwable unchanged.
		JoinPoint point = Factory.makeJP(ajc$tjp_46, this, this, items, nativeIdentifier);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			String awsAccountId = null;
			if (Util.isNotNullOrEmpty(nativeIdentifier)) {
				awsAccountId = IAMUtil.getAccountIdfromARN(nativeIdentifier);
			} else if (!Util.isEmpty(items)) {
				for (Item item : items) {
					// Names are compared ignoring case; every matching item is looked up and the
					// last one wins.
					if (item.getName().equalsIgnoreCase("AccountId")) {
						awsAccountId = _helper
								.getAWSAccountId(Util.otos(item.getValue()));
					}
				}
			}
			if (Util.isNotNullOrEmpty(awsAccountId)) {
				_awsAccountIds.add(awsAccountId);
				buildIAMClientForAWSAccount();
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
				.traceMethodExit(point, null);
				return;
			}
			// Reached when neither the identifier nor an AccountId item yields an account.
			throw new InvalidConfigurationException(
					"AWS Account ARN is mandatory for management of an AWS organisation.");
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to create provisioning request either on AWS account, group or managed policy. 
	 * This is an overriden method of AbstractConnector class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Result create(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectAlreadyExistsException {
		// Creates an IAM user, group or customer managed policy and returns a Committed Result
		// holding the created object as read back from AWS. Roles and all other types are refused.
		// On failure the Result is marked Failed and the exception is thrown, so that Result is
		// not returned.
		JoinPoint point = Factory.makeJP(ajc$tjp_47, this, this, nativeIdentifier, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);

			_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.CREATE;

			initialSetUp();

			Result result = new Result(Result.Status.Committed);
			Map<String, Object> resourceObject = null;
			try {

				if ("Role" .equals(objectType)) {
					// Refused before setUpForOrgProvisioning, so no account client is built for a
					// role request.
					throwInvalidRequestException("Create", objectType);
				}

				// In per-account mode this switches _iamClient to the target account before
				// anything is created.
				setUpForOrgProvisioning(nativeIdentifier, items);

				if ("account" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = createIAMUserAndAddRemoveEntitlements(nativeIdentifier, items);
				} else if ("group" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = createIAMGroupWithEntitlement(nativeIdentifier, items);
				} else if ("CustomerManagedPolicy" .equals(objectType)) {
					// Returns the object read back from the new policy's ARN.
					resourceObject = createIAMPolicy(items);
				} else {
					throwInvalidRequestException("Create", objectType);
				}

				result.setObject(resourceObject);

			} catch (ConnectorException e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Create operation failed. Exception : ", e);
				throw e;
			} catch (Exception e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Create operation failed. Exception : ", e);
				throw new ConnectorException(e);
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Method to perform create/update operation on AWS organization
	 * @param nativeIdentifier
	 * @param items
	 * @throws Exception
	 */
	private void setUpForOrgProvisioning(String nativeIdentifier,
			List<Item> items) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, nativeIdentifier, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Only IAM object types in multi-account or role mode need an account-specific client;
			// organization types and plain single-account setups keep the service account's
			// client. A role name that is not null but empty passes the outer test and fails the
			// inner one.
			if ((!isRequestForSingleAccount() || (_assumeRoleName != null)) && _iamObjectTypes.contains(objectType) ) {

				if (Util.isNullOrEmpty(_assumeRoleName)) {
					throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
				} else {
					doAWSAccountBasedProvisioning(items, nativeIdentifier);
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * check whether native identifier of objectType is a ARN or not.
	 * Schema identity attributes are used to return a value.
	 * @param objectType
	 */
	public boolean isNativeIdentityARN(String objectType) {
		// Maps the schema's identity attribute to a flag. account or group with ARN gives true;
		// account with UserName or group with GroupName gives false. A missing object type,
		// missing schema or missing identity attribute throws ConnectorException, as does any
		// other pairing, such as Role, or account with GroupName.
		JoinPoint point = Factory.makeJP(ajc$tjp_49, this, this, objectType);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			if (Util.isNothing(objectType)) {
				throw new ConnectorException("Object type was null or empty");
			}
			boolean returnValue = false;

			Schema schema = this.config.getSchema(objectType);
			String nativeIdentity = null;
			if (schema != null) {
				nativeIdentity = schema.getIdentityAttribute();
				if (Util.isNothing(nativeIdentity)) {
					throw new ConnectorException("Identity Attribute not defined for " + objectType + " schema");
				}

				if ((objectType.equals("account") || objectType.equals("group")) && nativeIdentity.equals("ARN")) {
					returnValue = true;
				} else if (objectType.equals("account") && nativeIdentity.equals("UserName")) {
					returnValue = false;
				} else if (objectType.equals("group") && nativeIdentity.equals("GroupName")) {
					returnValue = false;
				} else {
					throw new ConnectorException(
							"Un-supported identity attribute for "+ objectType);
				}
			} else {
				throw new ConnectorException("Schema not defined for " + objectType + " schema");
			}

			// Boxed copy of the result, handed to the aspect's exit trace.
			boolean traced = returnValue;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, Conversions
					.booleanObject(traced));
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to create a group and attaching policies to it.
	 * @param nativeIdentifier
	 * @param items
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public Map<String, Object> createIAMGroupWithEntitlement(
			String nativeIdentifier, List<Item> items)
					throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_50, this, this, nativeIdentifier,
				items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Creates the group, attaches managed policies, then reads the group back by name for
			// the result. When identities are names, the native identifier overrides any GroupName
			// item; with ARN identities a GroupName item must be present. Only the managedPolicies
			// entry is acted on here.
			Map<String, Object> resourceObject = null;
			Map<String, Object> provAttributes = prepareGroupProvAttrMap(items);

			if (!_isNativeIdentityARN) {
				provAttributes.put("GroupName",
						nativeIdentifier);
			}
			String groupName = createIAMGroup(provAttributes);
			if (provAttributes.containsKey("managedPolicies")) {
				attachPoliciesToGroup(provAttributes);
			}

			// get the created Group and return as provisioning result.
			resourceObject = _helper.getIAMGroup(IAMUtil
					.getNativeIdentity(groupName));
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Create the group as per schema attribute name - GroupName
	 * @param provAttributes
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public String createIAMGroup(Map<String, Object> provAttributes)
			throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_51, this, this, provAttributes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Requires a GroupName entry and throws otherwise. The helper receives the whole map,
			// which may also hold Path, and returns the identifier used for the read-back.
			String nativeIdentifier = null;
			if (provAttributes != null
					&& provAttributes.containsKey("GroupName")) {
				nativeIdentifier = _helper.createIAMGroup(provAttributes);
				String returnValue = nativeIdentifier;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
				.traceMethodExit(point, returnValue);
				return returnValue;
			} else {
				throw new ConnectorException("GroupName is required for creating IAM group");
			}
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to get provisioning attributes and keeping in a map.
	 * @param items
	 */
	public Map<String, Object> prepareGroupProvAttrMap(List<Item> items) {
		JoinPoint point = Factory.makeJP(ajc$tjp_52, this, this, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Turns request items into a map keyed by attribute name; names match ignoring case
			// and unknown items are skipped. GroupName, Path and AccountId values are cast to
			// String, so a value of another type throws ClassCastException.
			Map<String, Object> provAttributes = new HashMap<String, Object>();

			String groupName = null;
			for (Item item : items) {
				String name = item.getName();
				if (name.equalsIgnoreCase("GroupName")) {
					groupName = (String) item.getValue();
					provAttributes.put("GroupName",
							groupName);
				} else if (name.equalsIgnoreCase("Path")) {
					String path = (String) item.getValue();
					provAttributes.put("Path", path);
				} else if (name.equalsIgnoreCase("AccountId")) {
					String accountId = (String) item.getValue();
					provAttributes.put("AccountId",
							accountId);
				} else if (name.equalsIgnoreCase("AWSManagedPolicies")) {
					// Each managed-policy item is filed twice: under its own type, which
					// getGroupEntilements checks to learn which types a Set covers, and under the
					// combined managedPolicies key used for attaching and segregating. Example: a
					// Set of AWSManagedPolicies [p1] puts {item: [p1]} under both keys.
					populateEntitlementReqInMap(provAttributes, item,
							"AWSManagedPolicies");

					populateEntitlementReqInMap(provAttributes, item,
							"managedPolicies");
				} else if (name.equalsIgnoreCase("CustomerManagedPolicies")) {
					populateEntitlementReqInMap(provAttributes, item,
							"CustomerManagedPolicies");

					populateEntitlementReqInMap(provAttributes, item,
							"managedPolicies");
				} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
					populateEntitlementReqInMap(provAttributes, item,
							"InlinePolicies");
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, provAttributes);
			return provAttributes;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Attach the policies to the group. Single group can obviously have multiple managed policies attached.
	 * @param provAttributes
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void attachPoliciesToGroup(Map<String, Object> provAttributes)
			throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_53, this, this, provAttributes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Attaches each listed policy to the group one at a time. A failing attach is logged
			// and recorded on the item that asked for it, and the remaining policies are still
			// attached; the overall Result is not changed.
			if (provAttributes.get("managedPolicies") != null) {
				String groupName = Util.otos(provAttributes
						.get("GroupName"));
				Map<Item, Object> managedPolicies = (Map<Item, Object>) provAttributes
						.get("managedPolicies");
				Set<Item> policies = managedPolicies.keySet();

				for (Iterator<Item> itr = policies.iterator(); itr.hasNext();) {
					Item item = itr.next();
					List<String> policyArns = Util
							.otol(managedPolicies.get(item));
					if (!Util.isEmpty(policyArns)) {
						for (String policyArn : policyArns) {
							try {
								_helper.attachManagedPolicyToGroup(policyArn,
										groupName);
							} catch (Exception e) {
								if (log.isErrorEnabled()) {
									log.error("Exception while attaching policy: "
											+ policyArn + " to IAM group: "
											+ groupName, e);
								}
								// Marks only the requesting item as failed, adding the message to
								// any result it already has.
								failItemResult(item, e.getMessage());
							}
						}
					}
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * fail the result in case of exception received.
	 * @param result
	 * @param exceptionMessage
	 */
	private void setProvisioningResult(Result result, String exceptionMessage) {
		JoinPoint point = Factory.makeJP(ajc$tjp_54, this, this, result, exceptionMessage);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// A null Result is skipped; otherwise its status becomes Failed and the message is
			// appended.
			if (result != null) {
				result.setStatus(Result.Status.Failed);
				result.add(exceptionMessage);
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to create aws account(user) and assign entitlements(policies).
	 * @param nativeIdentity
	 * @param items
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> createIAMUserAndAddRemoveEntitlements(String nativeIdentity, List<Item> items)
			throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_55, this, this, nativeIdentity,
				items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// The order matters. createIAMUser stores nativeIdentity in the map, the password,
			// access key and entitlement steps read it, and the last step reads the user back.
			// With name identities the identifier is the user name and overrides any UserName
			// item.
			Map<String, Object> resourceObject = null;
			Map<String, Object> provAttributes = prepareAccProvAttrMap(items);

			if (!_isNativeIdentityARN) {
				provAttributes.put("UserName", nativeIdentity);
			}
			createIAMUser(provAttributes);
			createPasswordForIAMUser(provAttributes);
			resourceObject = createAccessKeyAndAddRemoveEntitlements(provAttributes);
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	private Map<String, Object> createIAMPolicy(List<Item> items) throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_56, this, this, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			Map<String, Object> resourceObject = null;

			// The helper creates the policy from the raw items and returns its ARN. read then runs
			// initialSetUp again, rebuilding the clients and emptying the account queue. In
			// per-account mode it also switches to the account named in that ARN before looking
			// the policy up.
			String nativeIdentityArn = _helper.createIAMPolicy(items);

			resourceObject = read(nativeIdentityArn);
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to update aws account(user), group or role.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		// Updates an IAM user, group or role and returns a Committed Result with the object read
		// back. Customer managed policies are refused. Other types pass through and return the
		// Result with a null object. Failures mark the Result Failed and then throw.
		JoinPoint point = Factory.makeJP(ajc$tjp_57, this, this, nativeIdentifier, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);

			_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UPDATE;

			initialSetUp();

			Result result = new Result(Result.Status.Committed);
			Map<String, Object> resourceObject = null;
			try {

				if ("CustomerManagedPolicy" .equals(objectType)) {
					throwInvalidRequestException("Update", objectType);
				}

				// Switches to the target account first, using AccountId items when the identifier
				// is not an ARN.
				setUpForOrgProvisioning(nativeIdentifier, items);

				if ("account" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = updateIAMUserAndAddRemoveEntitlements(nativeIdentifier, items);
				} else if ("group" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = updateIAMGroupAndAddRemoveEntitlements(nativeIdentifier, items);
				} else if ("Role" .equals(objectType)) {
					resourceObject = updateIAMRoleAndAddRemoveEntitlements(nativeIdentifier, items);
				}

				result.setObject(resourceObject);
			} catch (ConnectorException e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Update operation failed. Exception : ", e);
				throw e;
			} catch (Exception e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Update operation failed. Exception : ", e);
				throw new ConnectorException(e);
			}

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to update aws group.
	 * @param nativeIdentity
	 * @param items
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> updateIAMGroupAndAddRemoveEntitlements(String nativeIdentity, List<Item> items)
			throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_58, this, this, nativeIdentity,
				items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Managed-policy changes run first, then inline-policy changes, and finally the group
			// is read back, which runs initialSetUp once more.
			Map<String, Object> resourceObject = null;

			Map<String, Object> provAttributes = prepareGroupProvAttrMap(items);
			provAttributes.put("nativeIdentity", nativeIdentity);

			addRemoveGroupEntitlement(provAttributes);
			processGroupEntitlements(provAttributes);
			resourceObject = read(nativeIdentity);
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to add and remove entitlements to group according to the change request.
	 * @param provAttributes
	 * @throws Exception
	 */
	public void addRemoveGroupEntitlement(Map<String, Object> provAttributes)
			throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_59, this, this, provAttributes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);

			// The update's managed-policy items, keyed by item; an empty or missing map skips all
			// work.
			@SuppressWarnings("unchecked")
			Map<Item, List<String>> policiiesMap = (Map<Item, List<String>>) provAttributes
			.get("managedPolicies");

			if (!Util.isEmpty(policiiesMap)) {
				List<String> grpEntitlementList = null;
				String nativeIdentityArn = Util.otos(provAttributes
						.get("nativeIdentity"));
				// Name form of the group, used for the attach and detach calls; the identifier
				// itself goes to getGroupEntilements.
				String nativeIdentity = IAMUtil.getNativeIdentity(nativeIdentityArn,
						_isNativeIdentityARN);

				// for a set operation the group's current entitlements are queued for removal
				boolean isSetOpAvailable = segregatePoliciesAsPerOperation(policiiesMap);

				// With a Set operation, the group's current policies of each type named in the
				// request are queued for removal. Removals run before additions, so a policy that
				// is both attached and wanted is detached and then attached again. Example: a
				// group with p1 and p2 and a Set of [p2, p3] detaches p1 and p2, then attaches p2
				// and p3.
				if (isSetOpAvailable) {
					grpEntitlementList = getGroupEntilements(nativeIdentityArn,
							provAttributes);
				}

				if (!Util.isEmpty(grpEntitlementList)) {
					if (Util.isEmpty(_removeOpEntitlemetsList)) {
						_removeOpEntitlemetsList = new ArrayList<String>();
					}
					_removeOpEntitlemetsList.addAll(grpEntitlementList);
				}

				if (!Util.isEmpty(_removeOpEntitlemetsList)) {
					// Helper errors here are not caught per policy, so the first failing detach or
					// attach ends the update.
					for (String policyArn : _removeOpEntitlemetsList) {
						_helper.detachGroupManagedPolicy(policyArn, nativeIdentity);
					}
				}

				if (!Util.isEmpty(_addOpEntitlemetsList)) {
					for (String policyArn : _addOpEntitlemetsList) {
						_helper.attachManagedPolicyToGroup(policyArn, nativeIdentity);
					}
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

    /**
     * Reads the group or role and returns its currently attached policies, limited to the managed
     * types the request mentions, so a Set of AWS managed policies leaves customer managed ones in
     * place. read runs initialSetUp again, which rebuilds the clients and resets the account
     * queue.
     */
    public List<String> getGroupEntilements(String nativeIdentifier, Map<String, Object> provAttributes) {
        Map<String, Object> groupDetailsMap = read(nativeIdentifier);
        List <String> grpAttachedPolicyList = new ArrayList<String>();
        List <String> awsManagedPolyList = Util.otol(groupDetailsMap.get("AWSManagedPolicies"));
        List <String> customerManagedPolyList = Util.otol(groupDetailsMap.get("CustomerManagedPolicies"));
        // The request's typed entries serve only as markers here; for groups they hold item maps
        // and for roles the string "found".
        if(!Util.isEmpty(awsManagedPolyList)   && !Util.isEmpty(provAttributes) && provAttributes.get("AWSManagedPolicies")!=null) {
            grpAttachedPolicyList.addAll(awsManagedPolyList);
        }
        if(!Util.isEmpty(customerManagedPolyList)   && !Util.isEmpty(provAttributes) && provAttributes.get("CustomerManagedPolicies")!=null) {
            grpAttachedPolicyList.addAll(customerManagedPolyList);
        }
        return grpAttachedPolicyList;
    }


    /*
     * This method iterates on input item list. It extracts the policies from each item and adds it to the operation list (add or remove). 
     *
     * @param  map of items to their policies
     * @return  true if any item has the Set operation, false otherwise
     */
    public boolean segregatePoliciesAsPerOperation(Map<Item, List<String>> policiiesMap) {

        Set<Item> items =policiiesMap.keySet();
        // Each group or role request starts from empty lists, so one request's policies are not
        // applied again to the next object of a plan.
        _addOpEntitlemetsList = null;
        _removeOpEntitlemetsList = null;
        Iterator<Item> itemsTobeIterate = items.iterator();
        List<String> policies = null;       
        boolean isSetOpAvailble = false;
        Item itemToBeProcess =null;
        while(itemsTobeIterate.hasNext()) {
            itemToBeProcess = itemsTobeIterate.next();      	    		
            policies = Util.otol(policiiesMap.get(itemToBeProcess)); // get the value (policies) against key(item) from map.
            Item.Operation op = itemToBeProcess.getOperation();		    		
            // A single Set item anywhere in the map makes the whole request a Set, which makes the
            // callers remove the current policies.
            if(op==Item.Operation.Set) {
                isSetOpAvailble = true;
            }
            // Items with no policies add nothing, but can still mark the request as a Set.
            if(!Util.isEmpty(policies)) {
                addToTheOperatioList(op, policies);
            }
        }
        return isSetOpAvailble;
    }

    public void addToTheOperatioList(Item.Operation op, List<String> policies) {
        // Set is treated like Add, because the callers queue the removal part of a Set separately;
        // any other operation is ignored.
        if(op==Item.Operation.Add || op==Item.Operation.Set) {
            // The lists are created lazily; segregatePoliciesAsPerOperation clears them per request.
            if(_addOpEntitlemetsList == null ) {
                _addOpEntitlemetsList = new ArrayList<String>();
            }
            _addOpEntitlemetsList.addAll(policies);
        }else if(op==Item.Operation.Remove) {
            if(_removeOpEntitlemetsList == null ) {
                _removeOpEntitlemetsList = new ArrayList<String>();
            }
            _removeOpEntitlemetsList.addAll(policies);

        }	    	
    }


	

	 
    /*
     * Function to update the IAM user: rejects UserName/Path changes, creates access keys and adds/removes entitlements
     * by calling respective functions, then reads the user object and returns it. 
     * 
     */
    private Map<String,Object> updateIAMUserAndAddRemoveEntitlements(String nativeIdentity, List<Item> items) throws ConnectorException,Exception {

        Map<String,Object> resourceObject = null;
        Map<String,Object> provAttributes = prepareAccProvAttrMap(items);
        // Checked before anything changes, so a rename or path change fails with no side effects.
        failUpdateUserNameAndPathRequest(provAttributes);
        // Update uses the caller's identifier, whereas create takes it from createIAMUser.
        provAttributes.put("nativeIdentity", nativeIdentity);
        resourceObject = createAccessKeyAndAddRemoveEntitlements(provAttributes);
        return resourceObject;
    }

    private void failUpdateUserNameAndPathRequest(Map<String,Object> provAttributes) throws ConnectorException {
        String entitiesToFail = null;
        // Example: UserName and Path items together give "Updating the UserName and Path of an IAM
        // user is not supported."
        if(provAttributes.containsKey("UserName")) {
            entitiesToFail = "UserName";
        }
        if(provAttributes.containsKey("Path")) {
            if(!Util.isNothing(entitiesToFail)) {
                entitiesToFail = entitiesToFail+ " and " +"Path";
            }else {
                entitiesToFail = "Path";
            }
        }

        if(!Util.isNothing(entitiesToFail)) {
            throw new InvalidRequestException("Updating the "+entitiesToFail+ " of an IAM user is not supported.");
        }
    }

    /*
     * Function to create the access key and add/remove entitlements by 
     * calling respective functions and then reading the user object and returning it. 
     * 
     */
    @Untraced
    private Map<String,Object> createAccessKeyAndAddRemoveEntitlements(Map<String,Object> provAttributes) throws ConnectorException,Exception {

        Map<String, Object> resourceObject = null;
        String nativeIdentity = Util.otos(provAttributes.get("nativeIdentity"));
        
        // Access keys are created before the entitlements change. The key details are then merged
        // into the read-back user, replacing any attributes with the same names, so they reach the
        // caller in the result.
        Map<String, Object> accessKeyMap = createAccessKeysForIAMUser(provAttributes);


        addRemoveEntitlements(provAttributes);

        // Reading the user back runs initialSetUp again before the lookup.
        resourceObject = read(nativeIdentity);
        if(!Util.isEmpty(accessKeyMap)) {
            resourceObject.putAll(accessKeyMap);                        
        }
        return resourceObject;
    }

    /*
     * Function to initialize the account provisioning attributes map 
     * with corresponding value from items and return the initialized map.
     * 
     */	   	
    @Untraced
    private Map<String,Object> prepareAccProvAttrMap(List<Item> items) throws ConnectorException, InvalidRequestException {
        // Builds the user attribute map from items, matching names ignoring case. The password is
        // taken from either *password* or password and dropped when empty. AccessKey and
        // PasswordResetRequired are read as booleans. Entitlement items go into per-type maps
        // keyed by item.
        Map<String,Object> accProvAttrs = new HashMap<String,Object>();
        for(Item item: items) {        	
            if(item.getName().equalsIgnoreCase("UserName")) {
                accProvAttrs.put("UserName", Util.otos(item.getValue()));
            }else if(item.getName().equalsIgnoreCase("AccountId")) {
                accProvAttrs.put("AccountId", Util.otos(item.getValue()));
            }
            else if(item.getName().equalsIgnoreCase("Path")) {
                accProvAttrs.put("Path", Util.otos(item.getValue()));
            }
            else if(item.getName().equalsIgnoreCase("*password*") || item.getName().equalsIgnoreCase("password")) {
                String password = Util.otos(item.getValue());
                if(!Util.isNothing(password)) {
                    accProvAttrs.put("password", password);
                }
            }
            else if(item.getName().equalsIgnoreCase("AccessKey")) {
                accProvAttrs.put("AccessKey", Util.otob(item.getValue()));
            }
            else if(item.getName().equalsIgnoreCase("PasswordResetRequired")) {
                accProvAttrs.put("PasswordResetRequired", Util.otob(item.getValue()));
            }else if(item.getName().equalsIgnoreCase("Groups")){

                populateEntitlementReqInMap(accProvAttrs, item, "Groups");

            }else if(item.getName().equalsIgnoreCase("AWSManagedPolicies")) {
                populateEntitlementReqInMap(accProvAttrs, item, "AWSManagedPolicies");

            }else if(item.getName().equalsIgnoreCase("CustomerManagedPolicies")) {
                populateEntitlementReqInMap(accProvAttrs, item, "CustomerManagedPolicies");
            }
            else if(item.getName().equalsIgnoreCase("InlinePolicies")) {
                populateEntitlementReqInMap(accProvAttrs, item, "InlinePolicies");
            }
        }		    
        return accProvAttrs;
    }

    @Untraced
    private void populateEntitlementReqInMap(Map<String, Object> accProvAttrs, Item item, String entitlementName) throws InvalidRequestException {
        // Adds one item's values to the per-type map stored under entitlementName, creating the
        // map on first use, so several items of the same type stay separate, each with its own
        // operation.
        Map<Item,List<String>> itemMapForEntitlement = (Map<Item,List<String>>)accProvAttrs.get(entitlementName);
        if (itemMapForEntitlement == null ){
            itemMapForEntitlement = new HashMap<Item,List<String>>();
        }

        List<String> entitlementList = Util.otol(item.getValue());

        // The account match is checked only after buildIAMClientForAWSAccount has set
        // _currentAWSAccountId on this connector.
        if(Util.isNotNullOrEmpty(_currentAWSAccountId) && !Util.isEmpty(entitlementList)){
            validateAccntIdAgainstARN(entitlementList);
        }

        itemMapForEntitlement.put(item, Util.otol(item.getValue()));
        accProvAttrs.put(entitlementName, itemMapForEntitlement);
    }

    private void validateAccntIdAgainstARN(List <String> entitlementList) throws InvalidRequestException {		
    	
        // An entry is accepted when it contains ":iam::aws:" or the current account id anywhere in
        // its text; the first other entry throws. Example with account 123456789012:
        // "arn:aws:iam::aws:policy/ReadOnlyAccess" and "arn:aws:iam::123456789012:policy/app"
        // pass, while "arn:aws:iam::210987654321:policy/app" fails. Every entitlement type is
        // checked this way, group entries included.
        for(String entitlement:entitlementList){
            if(entitlement.contains(":iam::aws:") || entitlement.contains(_currentAWSAccountId)){
                continue;
            }else{
                throw new InvalidRequestException("Invalid provisioning request. Attribute AWS Account does not match the entitlement requested : " +entitlement);
            }
        }
    }

    @Untraced
    private Map<String,Object> createAccessKeysForIAMUser(Map<String,Object> provAttributes) throws ConnectorException,Exception {
        // No key is created unless AccessKey is true. Otherwise null is returned, and the caller
        // treats that as nothing to merge.
        if(Util.otob(provAttributes.get("AccessKey"))) {
            String userName  = IAMUtil.getNativeIdentity(Util.otos(provAttributes.get("nativeIdentity")),_isNativeIdentityARN);
            return _helper.createAccessKey(userName);			
        }
        return null;
    }

    @Untraced
    private void createPasswordForIAMUser(Map<String,Object> provAttributes) throws ConnectorException,Exception {

        // Needs the nativeIdentity that createIAMUser stored. PasswordResetRequired defaults to
        // false when absent; when it is true, the change-password policy is attached as well.
        if(provAttributes.containsKey("password")) {
            String userName  = IAMUtil.getNativeIdentity(Util.otos(provAttributes.get("nativeIdentity")),_isNativeIdentityARN);
            String password = Util.otos(provAttributes.get("password"));
            boolean passwordResetRequired = provAttributes.containsKey("PasswordResetRequired")? Util.otob(provAttributes.get("PasswordResetRequired")):false;
            _helper.createPasswordForIAMUser(userName, password, passwordResetRequired);
            if(passwordResetRequired) {
                assignChangePasswordPolicy(userName);
            }
        }
    }

    private void assignChangePasswordPolicy(String userName) throws ConnectorException,Exception {
        if(_helper!=null) {
            // Uses changePasswordPolicyARN from the configuration, or the AWS managed
            // IAMUserChangePassword policy when that setting is unset or empty.
            String changePasswdPolicyARN = Util.otos(config.getAttribute("changePasswordPolicyARN"));
            changePasswdPolicyARN = Util.isNothing(changePasswdPolicyARN)?"arn:aws:iam::aws:policy/IAMUserChangePassword":changePasswdPolicyARN;
            _helper.attachManagedPolicyToUser(changePasswdPolicyARN, userName);
        }
    }

    @Untraced
    private String createIAMUser(Map<String,Object> provAttributes) throws ConnectorException,Exception {

        // Requires a UserName entry; Path is optional and passed as null when absent. The stored
        // nativeIdentity is either the name or the returned ARN, depending on the account schema's
        // identity attribute.
        String nativeIdentity = null;
        if(provAttributes.containsKey("UserName")) {
            String userName = Util.otos(provAttributes.get("UserName"));
            String path = provAttributes.containsKey("Path")?Util.otos(provAttributes.get("Path")):null;

            String arn = _helper.createUser(userName, path);
            nativeIdentity = !_isNativeIdentityARN ? userName:arn;
            provAttributes.put("nativeIdentity", nativeIdentity);
            return nativeIdentity;
        }else {
            throw new ConnectorException("UserName is required for creating an IAM user.");
        }

    }

    @Untraced
    private void addRemoveEntitlements(Map<String,Object> provAttributes) throws ConnectorException,Exception {
        // Fixed order: groups, AWS managed policies, customer managed policies, inline policies.
        // Each type is processed only when the request contains it.
        if(provAttributes.containsKey("Groups")) {
            processEntitlementRequests(provAttributes, "Groups");
        }
        if(provAttributes.containsKey("AWSManagedPolicies")) {
            processEntitlementRequests(provAttributes, "AWSManagedPolicies");
        }

        if(provAttributes.containsKey("CustomerManagedPolicies")) {
            processEntitlementRequests(provAttributes, "CustomerManagedPolicies");
        }
        if(provAttributes.containsKey("InlinePolicies")) {
            processEntitlementRequests(provAttributes, "InlinePolicies");
        }

    }
    @Untraced
    private void processEntitlementRequests(Map<String, Object> accountProvAttrs, String entitlementAttrName) throws ConnectorException, Exception {
        // Applies each item's values using that item's operation. A ConnectorException on one
        // value fails that item and processing continues; any other exception ends the whole
        // request.
        String nativeIdentityForUser = Util.otos(accountProvAttrs.get("nativeIdentity"));
        if(log.isDebugEnabled()){
            log.debug("Provisioning " + entitlementAttrName + " for IAM user : " + nativeIdentityForUser);
        }
        String userName = IAMUtil.getNativeIdentity(nativeIdentityForUser,_isNativeIdentityARN);

        Map <Item,List<String>> entitlementsToBeAdded = (Map<Item, List<String>>) accountProvAttrs.get(entitlementAttrName); 

        Iterator<Map.Entry<Item,List<String>>> iterateOverEntitlements = entitlementsToBeAdded.entrySet().iterator();
        Map.Entry<Item,List<String>> listOfEntitlements;
        Item itemToBeAdded = null;

        while (iterateOverEntitlements.hasNext()) {
            listOfEntitlements = iterateOverEntitlements.next();
            itemToBeAdded = listOfEntitlements.getKey();
            Item.Operation op = itemToBeAdded.getOperation();
            for (String entitlementARN: Util.iterate(listOfEntitlements.getValue())) {
                try {
                    switchToIndividualAddRemoveMethods(entitlementARN, userName, entitlementAttrName,op);
                } catch (ConnectorException e) {
                    failItemResult(itemToBeAdded, e.getMessage());
                    if(log.isErrorEnabled()){
                        log.error("Exception while provisioning "+ entitlementAttrName +" : "+ entitlementARN+ " for IAM user: "+ nativeIdentityForUser , e);
                    }
                }
            }
        }

    }

    private void failItemResult(Item item, String exceptionMessage) {
        // Appends to an existing item result without changing its status; an item without a result
        // gets a new Failed one. Example: two failing policies on one item leave one Failed result
        // holding both messages.
        Result itemResult = item.getResult();
        if(itemResult==null) {
            itemResult = new Result(Result.Status.Failed);
        }
        itemResult.add(exceptionMessage);
        item.setResult(itemResult);
    }

    private void switchToIndividualAddRemoveMethods(String entitlementARN, String userName, String entitlementAttrName,Item.Operation op) throws ConnectorException, Exception {
        // Dispatches by entitlement type. Both managed-policy types use the same attach and detach
        // calls, and an unknown type throws, which the caller records on the item.
        switch(entitlementAttrName) {
        case "Groups":
            addRemoveGroups(entitlementARN, userName,op);
            break;
        case "AWSManagedPolicies":
            addRemoveManagedPolicies(entitlementARN, userName, op);
            break;

        case "CustomerManagedPolicies":
            addRemoveManagedPolicies(entitlementARN, userName, op);
            break;

        case "InlinePolicies":
            addRemoveInlinePolicyFromUser(entitlementARN, userName, op);
            break;
        default:
            throw new ConnectorException("Provisioning not supported for entitlement type : "+ entitlementAttrName);
        }
    }

	/**
	 * Add a user to a group or remove it from the group
	 * 
	 * @param groupName
	 *            IAM group to add the user to
	 * @param userName
	 *            user to be added to the group
	 * @param op
	 *            add/set/remove operation type
	 * @throws ConnectorException
	 */
	private void addRemoveGroups(String groupName, String userName, Item.Operation op) throws ConnectorException, Exception {
		// Group values may be ARNs or names, depending on the group schema, and are reduced to the
		// name the IAM calls take; the user name is already in name form.
		groupName = IAMUtil.getNativeIdentity(groupName, isNativeIdentityARN("group"));
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			_helper.addUserToGroup(groupName, userName);
		} else if (op == Item.Operation.Remove) {
			_helper.removeUserFromGroup(groupName, userName);
		}
	}

	/**
	 * attach a managed policy to user or detach it from the user
	 * 
	 * @param policyARN
	 *            AWS managed policy to attach to the user
	 * @param userName
	 *            IAM user to attach policy to
	 * @param op
	 *            add/set/remove operation type
	 * @throws ConnectorException
	 */
	private void addRemoveManagedPolicies(String policyARN, String userName, Item.Operation op) throws ConnectorException, Exception {
		// Set attaches just like Add; any other operation does nothing.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			_helper.attachManagedPolicyToUser(policyARN, userName);
		} else if (op == Item.Operation.Remove) {
			_helper.detachManagedPolicyFromUser(policyARN, userName);
		}
	}

	/**
	 * delete inline policy of an IAM user; adding is not supported
	 * 
	 * @param policyName
	 * @param userName
	 * @param op
	 * @throws ConnectorException
	 */
	private void addRemoveInlinePolicyFromUser(String policyName, String userName, Item.Operation op) throws ConnectorException, Exception {
		// Inline policies can only be removed: Add and Set throw, which marks the item as failed.
		// For Remove, the policy name is taken from the value with IAMUtil.getInlinePolicyName,
		// and an empty name skips the delete.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :"
					+ "InlinePolicies");
		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM User's Inline policy :" + policyName);
			String policyNameversionId = IAMUtil.getInlinePolicyName(policyName);
			if (!Util.isNothing(policyNameversionId))
				_helper.deleteInlinePolicyOfIAMUser(userName, policyNameversionId);
		}
	}

	/**
	 * delete inline policy of an IAM group; adding is not supported
	 * 
	 * @param policyName
	 * @param groupName
	 * @param op
	 * @throws ConnectorException
	 */
	private void addRemoveInlinePolicyFromGroup(String policyName, String groupName, Item.Operation op) throws ConnectorException, Exception {
		// Group counterpart of the user method, reached from processGroupEntitlementRequests; Add
		// and Set throw, and Remove deletes by the derived policy name.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :"
					+ "InlinePolicies");

		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM Group's Inline policy :" + policyName);
			String policyNameversionId = IAMUtil.getInlinePolicyName(policyName);
			if (!Util.isNothing(policyNameversionId))
				_helper.deleteInlinePolicyOfIAMGroup(groupName, policyNameversionId);
		}
	}

	/**
	 * delete inline policy of an IAM Role; adding is not supported
	 * 
	 * @param policyName
	 * @param roleName
	 * @param op
	 * @throws ConnectorException
	 */
	private void addRemoveInlinePolicyFromRole(String policyName, String roleName, Item.Operation op) throws ConnectorException, Exception {
		// Role counterpart of the same rule; only Remove changes anything.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :"
					+ "InlinePolicies");

		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM Role's Inline policy :" + policyName);
			String policyNameversionId = IAMUtil.getInlinePolicyName(policyName);
			if (!Util.isNothing(policyNameversionId))
				_helper.deleteInlinePolicyOfIAMRole(roleName, policyNameversionId);
		}
	}

	/**
	 * Not supported; always throws an invalid request exception.
	 */
	public void removePermissions(String identity, String permissions) throws ConnectorException {
		// Both unsupported calls go through throwInvalidRequestException, so they always throw
		// InvalidRequestException naming the current object type.
		throwInvalidRequestException("Remove Permissions");
	}

	/**
	 * Not supported; always throws an invalid request exception.
	 */
	public void removeEntitlements(String nativeIdentifier) throws ConnectorException {
		throwInvalidRequestException("Remove Entitlements");
	}

	/**
	 * Deletes an IAM group or an IAM user. Deleting roles is not supported.
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// Deletes an IAM group directly, or an IAM user after stripping its associations; roles
		// and every other type are refused. On failure the Result is marked Failed and the
		// exception is thrown.
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.DELETE;
		initialSetUp();
		Result result = new Result(Result.Status.Committed);

		try {
			if ("Role".equals(objectType))
				throwInvalidRequestException("Delete", objectType);

			setUpForOrgProvisioning(nativeIdentifier, null);

			if ("group".equalsIgnoreCase(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				log.info("Deleting IAM group : " + nativeIdentifier);
				// The group is deleted by its name form; nothing is detached first on this path.
				_helper.deleteGroup(IAMUtil.getNativeIdentity(nativeIdentifier, _isNativeIdentityARN));
			} else if ("account".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				executeDeleteIAMUserReq(nativeIdentifier, options);
			} else {
				throwInvalidRequestException("Delete");
			}
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Delete operation failed. Exception : ", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Delete operation failed. Exception : ", e);
			throw new ConnectorException(e);
		}
		return result;
	}

	/**
	 * Deletes or detaches all associations of the IAM user and then deletes
	 * the user. The user is kept if any association could not be removed.
	 * 
	 * @param nativeIdentity
	 * @param deleteOptions
	 * @throws ConnectorException
	 */
	private void executeDeleteIAMUserReq(String nativeIdentity, Map<String, Object> deleteOptions) throws Exception {

		// Collects the associations that could not be deleted or detached.
		Set<String> associationsNotDeleted = new HashSet<String>();
		// Reads the user to learn its name and associations, then removes them in a fixed order.
		// Each failure is recorded by category and does not stop the remaining steps.
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));

		if (log.isInfoEnabled()) {
			log.info("Deleting associations of IAM user: " + nativeIdentity + " ," + "so as to delete the IAM user.");
		}

		deleteLoginProfileForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteAccessKeyForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteSigningCertsForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteSSHPublicKeysForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteServiceSpecificCredsForIAMUser(userName, resourceObject, associationsNotDeleted);
		// No retries on temporarily unmodifiable entities for the remaining steps.
		_helper.entityTemporarilyUnmodifiableMaxRetry = 0;
		deactivateMFADeviceForIAMUser(userName, resourceObject, associationsNotDeleted);
		detachUserEntitlements(userName, resourceObject, associationsNotDeleted);

		// The user is deleted only when every removal succeeded. Otherwise the exception lists the
		// failed categories, and removals already done are not restored.
		if (associationsNotDeleted.size() == 0)
			_helper.deleteIAMUser(userName);
		else {
			String exception = "Cannot delete the IAM user: " + nativeIdentity
					+ " because there were" + " exceptions while deleting/detaching its " + " associations. The associations being : "
					+ Util.setToCsv(associationsNotDeleted);
			throw new ConnectorException(exception);
		}
	}

	/**
	 * Deletes the console password of the IAM user if console access is
	 * enabled.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deleteLoginProfileForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted)
			throws Exception {

		// The login profile is removed only when ConsoleAccess reads Enabled, ignoring case; a
		// failure records ConsoleAccess.
		String currConsoleStatus = Util.otos(resourceObject.get("ConsoleAccess"));

		if (!Util.isNothing(currConsoleStatus) && currConsoleStatus.equalsIgnoreCase("Enabled")) {
			log.debug("Deleting IAM user's console access.");
			try {
				_helper.deletePasswordForIAMUser(userName);
			} catch (ConnectorException e) {
				log.error("Unable to delete console access for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
				associationsNotDeleted.add("ConsoleAccess");
			}
		}
	}

	/**
	 * Deactivate the MFA Device associated with the IAM user.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deactivateMFADeviceForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted)
			throws Exception {

		// Each MFA device listed on the user is detached by serial number. Any ConnectorException
		// records the category once, because the set ignores repeats, and the loop continues.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> mfaDevicesForUser = (List<Map<String, Object>>) resourceObject.get("Multi-Factor Authentication Device");
		if (!Util.isEmpty(mfaDevicesForUser)) {
			log.debug("Detaching the MFA device associated with IAM user.");
			for (Map<String, Object> mfaDevice : Util.iterate(mfaDevicesForUser)) {
				try {
					_helper.detachMFADeviceForIAMUser(userName, Util.otos(mfaDevice.get("SerialNumber")));
				} catch (ConnectorException e) {
					log.error("Unable to detach MFA device with serial number " + Util.otos(mfaDevice.get("SerialNumber"))
							+ " for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Multi-Factor Authentication Device");
				}
			}
		}
	}

	/**
	 * Deletes all the access keys associated with IAM user
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deleteAccessKeyForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {

		// Each access key is deleted by AccessKeyId; a failure records Access Keys and the loop
		// goes on with the next key.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> accessKeys = (List<Map<String, Object>>) resourceObject.get("Access Keys");

		if (!Util.isEmpty(accessKeys)) {
			log.debug("Deleting IAM user's access keys.");
			for (Map<String, Object> accessKey : Util.iterate(accessKeys)) {
				try {
					_helper.deleteAccessKeyForIAMUser(userName, Util.otos(accessKey.get("AccessKeyId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete access key with access key id: " + Util.otos(accessKey.get("AccessKeyId"))
							+ " for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Access Keys");
				}
			}
		}

	}

	/**
	 * Deletes all the signing certificates associated with IAM user
	 * 
	 * @param userName
	 * @param resourceObject 
	 * @param associationsNotDeleted 
	 * @throws Exception
	 */
	private void deleteSigningCertsForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {

		// Each signing certificate is deleted by CertificateId; a failure records Signing
		// Certificates and the loop continues.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> listOfCertificates = (List<Map<String, Object>>) resourceObject.get("Signing Certificates");

		if (!Util.isEmpty(listOfCertificates)) {
			log.debug("Deleting signing certificates associated with an IAM user.");
			for (Map<String, Object> certificate : Util.iterate(listOfCertificates)) {
				try {
					_helper.deleteSigningCertificateForIAMUser(userName, Util.otos(certificate.get("CertificateId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete signing certificate with certificate-id: " + Util.otos(certificate.get("CertificateId"))
							+ " associated with IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Signing Certificates");
				}
			}
		}
	}

	   /**
	    * Each CodeCommit SSH key is deleted by SSHKeyId; a failure records its category and the
	    * loop continues.
	    */
	   @SuppressWarnings("unchecked")
	   private void deleteSSHPublicKeysForIAMUser(String userName, Map<String, Object> resourceObject,
		     Set<String> associationsNotDeleted) throws Exception {
		    List<Map<String, Object>> sshKeys = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit SSH Keys");
		    if (!Util.isEmpty(sshKeys)) {
		          log.debug("Deleting SSH public keys associated with an IAM user.");
		          for (Map<String, Object> sshMap : Util.iterate(sshKeys)) {
		          try {
		             
		                  _helper.deleteSSHPublicKeyForIAMUser(userName, Util.otos(sshMap.get("SSHKeyId")));
		              
		          } catch (ConnectorException e) {
		              log.error("Unable to delete SSH public key with ssh key id " + Util.otos(sshMap.get("SSHKeyId")) + " associated with IAM user: " + Util.otos(resourceObject.get("ARN")), e);
		              associationsNotDeleted.add("AWS CodeCommit SSH Keys");
		          }

		       }
		     }
		  }

		   /**
		    * Each service-specific credential is deleted by CredentialId; a failure records AWS
		    * CodeCommit HTTPS Credentials and the loop continues.
		    */
		   @SuppressWarnings("unchecked")
		   private void deleteServiceSpecificCredsForIAMUser(String userName, Map<String, Object> resourceObject,
		     Set<String> associationsNotDeleted) throws Exception {
		    List<Map<String, Object>> serviceCredentials = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit HTTPS Credentials");
		    if (!Util.isEmpty(serviceCredentials)) {
		     log.debug("Deleting service specific credentials for IAM user.");
		     for (Map<String, Object> serviceCred : Util.iterate(serviceCredentials)) {
		      try {
		        _helper.deleteServiceSpecificCredsForIAMUser(userName,
		            Util.otos(serviceCred.get("CredentialId")));
		      } catch (ConnectorException e) {
		        log.error("Unable to delete service specific credential with credential-id: "+ Util.otos(serviceCred.get("CredentialId")) +" for IAM user: "
		              + Util.otos(resourceObject.get("ARN")), e);
		        associationsNotDeleted.add("AWS CodeCommit HTTPS Credentials");
		      }
		     }
		    }
		   }

	/**
	 * Detaches AWS managed and customer managed policies, removes group memberships and deletes
	 * inline policies, each entry in its own try. Group values are reduced with
	 * _isNativeIdentityARN, which the read at the start of executeDeleteIAMUserReq set from the
	 * group schema. Only ConnectorException is caught; any other error ends the delete.
	 */
	private void detachUserEntitlements(String userName, Map<String, Object> resourceObject,
			Set<String> associationsNotDeleted) throws ConnectorException, Exception {
		if (!Util.isEmpty(resourceObject)) {
			// detach AWS managed policies from IAM user
			for (String awsManagedPolicy : Util.iterate(Util.otol(resourceObject.get("AWSManagedPolicies")))) {
				log.debug("Detaching AWSManagedPolicies: " + awsManagedPolicy);
				try {
					this._helper.detachManagedPolicyFromUser(awsManagedPolicy, userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + awsManagedPolicy + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("AWSManagedPolicies");
				}
			}
			// detach customer managed policies from IAM user
			for (String customerManagedPolicy : Util
					.iterate(Util.otol(resourceObject.get("CustomerManagedPolicies")))) {
				log.debug("Detaching CustomerManagedPolicies: " + customerManagedPolicy);
				try {
					this._helper.detachManagedPolicyFromUser(customerManagedPolicy, userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + customerManagedPolicy + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("CustomerManagedPolicies");
				}
			}

			// detach groups from IAM user
			for (String groupARN : Util.iterate(Util.otol(resourceObject.get("Groups")))) {
				log.debug("Detaching Groups: " + groupARN);
				try {
					this._helper.removeUserFromGroup(IAMUtil.getNativeIdentity(groupARN, this._isNativeIdentityARN),
							userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + groupARN + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Groups");
				}
			}
			// delete inline policies of IAM user
			for (String inlinePolicyNativeIdentity : Util
					.iterate(Util.otol(resourceObject.get("InlinePolicies")))) {
				log.debug("Deleting IAM user's: InlinePolicies: "
						+ inlinePolicyNativeIdentity);
				try {
					String inlinePolicyName = IAMUtil.getInlinePolicyName(inlinePolicyNativeIdentity);
					if (!Util.isNothing(inlinePolicyName)) {
						this._helper.deleteInlinePolicyOfIAMUser(userName, inlinePolicyName);
					}
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + inlinePolicyNativeIdentity + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("InlinePolicies");
				}
			}
		}
	}
	
	private Map<String, Object> updateIAMRoleAndAddRemoveEntitlements(String nativeIdentity, List<Item> items)
			throws ConnectorException, Exception {
		// Same flow as the group update (managed policies, inline policies, then a read-back), but
		// using the role attribute map.
		Map<String, Object> resourceObject = null;

		Map<String, Object> provAttributes = prepareRoleProvAttrMap(items);
		provAttributes.put("nativeIdentity", nativeIdentity);
		this.addRemoveRoleEntitlement(provAttributes);
		this.processGroupEntitlements(provAttributes);

		resourceObject = this.read(nativeIdentity);
		return resourceObject;
	}

	@SuppressWarnings("unchecked")
	public void addRemoveRoleEntitlement(Map<String, Object> provAttributes) throws Exception {
		// Role version of addRemoveGroupEntitlement. Current policies come from
		// getGroupEntilements, which reads the role, and the role name comes from
		// IAMUtil.getNativeIdentity without a schema flag.
		Map<Item, List<String>> policiiesMap = (Map<Item, List<String>>) provAttributes.get("managedPolicies");
		if (!Util.isEmpty(policiiesMap)) {
			String nativeIdentifier = Util.otos(provAttributes.get("nativeIdentity"));
			String groupName = IAMUtil.getNativeIdentity(nativeIdentifier);

			List<String> grpEntitlementList = null;
			boolean isSetOpAvailable = segregatePoliciesAsPerOperation(policiiesMap);
			// Same rule as for groups: for a Set, the current policies of the named types are
			// detached first, and then the requested ones are attached.
			if (isSetOpAvailable) {
				grpEntitlementList = getGroupEntilements(nativeIdentifier, provAttributes);
			}

			if (!Util.isEmpty(grpEntitlementList)) {
				if (Util.isEmpty(_removeOpEntitlemetsList)) {
					_removeOpEntitlemetsList = new ArrayList<String>();
				}
				_removeOpEntitlemetsList.addAll(grpEntitlementList);
			}

			if (!Util.isEmpty(_removeOpEntitlemetsList)) {
				for (String policyArn : _removeOpEntitlemetsList) {
					_helper.detachRoleManagedPolicy(policyArn, groupName);
				}
			}

			if (!Util.isEmpty(_addOpEntitlemetsList)) {
				for (String policyArn : _addOpEntitlemetsList) {
					this._helper.attachManagedPolicyToRole(policyArn, groupName);
				}
			}

		}
	}

	/**
	 * Collects role attributes. Unlike the group map, the typed policy keys hold only the marker
	 * "found", so getGroupEntilements knows which types a Set covers, while all policies go under
	 * managedPolicies.
	 */
	public Map<String, Object> prepareRoleProvAttrMap(List<Item> items) {
		Map<String, Object> attrMap = new HashMap<String, Object>();
		String roleName = null;

		for (Item item : items) {
			String name = item.getName();
			if (name.equalsIgnoreCase("RoleName")) {
				roleName = (String) item.getValue();
				attrMap.put("RoleName", roleName);
			} else if (name.equalsIgnoreCase("Path")) {
				String path = (String) item.getValue();
				attrMap.put("Path", path);
			} else if (name.equalsIgnoreCase("AccountId")) {
				String accountId = (String) item.getValue();
				attrMap.put("AccountId", accountId);

			} else if (name.equalsIgnoreCase("AWSManagedPolicies")) {
				attrMap.put("AWSManagedPolicies", "found");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");

			} else if (name.equalsIgnoreCase("CustomerManagedPolicies")) {
				attrMap.put("CustomerManagedPolicies", "found");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");

			} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
				populateEntitlementReqInMap(attrMap, item, "InlinePolicies");
			}

		}

		return attrMap;
	}
	
	private void processGroupEntitlements(Map<String, Object> provAttributes) throws ConnectorException, Exception {

		// Only inline policies are handled here; the caller has already processed the managed
		// ones.
		if (provAttributes.containsKey("InlinePolicies")) {
			this.processGroupEntitlementRequests(provAttributes, "InlinePolicies");
		}

	}

	@SuppressWarnings("unchecked")
	private void processGroupEntitlementRequests(Map<String, Object> accountProvAttrs, String entitlementAttrName)
			throws ConnectorException, Exception {
		// For each inline-policy item, a Set is turned into removal of the current inline policies
		// that are not in the request. When nothing is to be removed, the values keep the Set
		// operation, which the inline methods refuse, so a non-empty Set with no removals fails
		// its item. A ConnectorException marks the item failed and the loop continues.
		String nativeIdentity = Util.otos(accountProvAttrs.get("nativeIdentity"));
		String nativeIdentityName = IAMUtil.getNativeIdentity(nativeIdentity, this._isNativeIdentityARN);

		Map<Item, List<String>> entitlementsToBeAdded = (Map<Item, List<String>>) accountProvAttrs.get(entitlementAttrName);
		for (Map.Entry<Item, List<String>> listOfEntitlements : entitlementsToBeAdded.entrySet()) {
			Item itemToBeAdded = listOfEntitlements.getKey();
			try {
				Item.Operation op = itemToBeAdded.getOperation();
				List<String> entitlementList = listOfEntitlements.getValue();
				log.debug("Operation-->" + op + " entitlements->" + entitlementList + "for groupame " + nativeIdentityName);

				// Example: current policies a, b and c with a Set of [a] remove b and c; a Set of
				// [] removes all three.
				if (Item.Operation.Set.equals(op)) {
					List<String> groupEntitlementTobeRemoved = this.removeGroupEntitlementList(entitlementList,
							nativeIdentityName, nativeIdentity, entitlementAttrName);
					if (!Util.isEmpty(groupEntitlementTobeRemoved)) {
						op = Item.Operation.Remove;
						entitlementList = groupEntitlementTobeRemoved;
					}
				}

				for (String entitlementARN : Util.iterate(entitlementList)) {
					switchToIndividualGroupAddRemoveMethods(entitlementARN, nativeIdentityName,
							entitlementAttrName, op);
				}

			} catch (ConnectorException e) {
				failItemResult(itemToBeAdded, e.getMessage());
				if (log.isErrorEnabled()) {
					log.error("Exception while provisioning " + entitlementAttrName + " ,for IAM principal: "
							+ nativeIdentity, e);
				}
			}
		}

	}


	@SuppressWarnings("unchecked")
	private List<String> removeGroupEntitlementList(List<String> entitlementList, String nativeIdentityName,
			String nativeIdentity, String entitlementAttrName) throws Exception {
		// Computes the inline policies to remove for a Set. An empty request removes all current
		// ones. A request that is a proper sub-collection of the current ones removes the rest. A
		// request equal to the current set, or naming policies that are not attached, returns
		// null. Only groups and roles are handled; other object types return null.
		List<String> entitlementListTobeRmoved = null;
		if ("group".equals(this.objectType)) {
			switch (entitlementAttrName) {
			case "InlinePolicies":
				List<String> inlinePolicyList = this._helper.getAllGroupInlinePolicy(nativeIdentityName,
						nativeIdentity);
				if (Util.isEmpty(entitlementList)) {
					entitlementListTobeRmoved = inlinePolicyList;
				} else if (!Util.isEmpty(inlinePolicyList))
						if (CollectionUtils.isProperSubCollection(entitlementList, inlinePolicyList)) {
					// CollectionUtils.subtract returns a new list of the current entries minus the
					// requested ones, counting repeats.
					entitlementListTobeRmoved = (List<String>) CollectionUtils.subtract(inlinePolicyList,
							entitlementList);
				}
				break;
			default:
				break;
			}

		} else if ("Role".equals(this.objectType)) {
			switch (entitlementAttrName) {
			case "InlinePolicies":
				List<String> inlinePolicyList = this._helper.getAllRoleInlinePolicy(nativeIdentityName,
						nativeIdentity);
				if (Util.isEmpty(entitlementList)) {
					entitlementListTobeRmoved = inlinePolicyList;
				} else if (!Util.isEmpty(inlinePolicyList))
						if (CollectionUtils.isProperSubCollection(entitlementList, inlinePolicyList)) {
					entitlementListTobeRmoved = (List<String>) CollectionUtils.subtract(inlinePolicyList,
							entitlementList);
				}
				break;
			default:
				break;
			}
		}

		return entitlementListTobeRmoved;
	}
	
	private void switchToIndividualGroupAddRemoveMethods(String entitlementARN, String nativeIdentityName, String entitlementAttrName, Item.Operation op) throws ConnectorException, Exception {
		// Groups and roles support only inline policies here, and any other entitlement type
		// throws; for other object types the method does nothing.
		if("group".equals(objectType)) {
			switch(entitlementAttrName) {
				case "InlinePolicies":
					addRemoveInlinePolicyFromGroup(entitlementARN, nativeIdentityName, op);
					return;
				default:
					throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
			}
		}
		if("Role".equals(objectType)) {
			switch(entitlementAttrName) {
				case "InlinePolicies":
					addRemoveInlinePolicyFromRole(entitlementARN, nativeIdentityName, op);
					return;
				default:
					throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
			}
		}
	}
	
	/**
	 * Enables the security credentials named in the options; the options must not be null, because
	 * their flags are read directly.
	 */
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ENABLE;

		this.initialSetUp();
		
		Result result = new Result(Result.Status.Committed);
		
		try {
			this.setUpForOrgProvisioning(nativeIdentifier, null);
			executeEnableRequest(nativeIdentifier, options);
		} catch (ConnectorException ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Enable operation failed.", ex);
			throw ex;
		} catch(Exception ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Enable operation failed.", ex);
			throw new ConnectorException("Enable operation failed.", ex);
		}
		
		return result;
	}

	@Untraced
	private void executeEnableRequest(String nativeIdentity, Map<String, Object> enableOptions) throws Exception {
		// Each of the three flags, EnableAccessKeys, EnableSSHKeys and EnableHTTPSCredentials,
		// enables that credential type only when the account schema lists it; otherwise the
		// request is only logged. A type that cannot be enabled throws at once, so later types are
		// not tried.
		List<String> schemaAttributes = null;

		Schema accountSchema = config.getSchema("account");
		if(accountSchema != null) {
			schemaAttributes = accountSchema.getAttributeNames();
		}

		boolean schemaAttributeListEmpty = Util.isEmpty(schemaAttributes);
		// read runs initialSetUp again, and its UserName attribute supplies the name for the list
		// calls.
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));
		
		if(log.isInfoEnabled())
			log.info("Enabling IAM user : " + nativeIdentity);

		if(Util.otob(enableOptions.get("EnableAccessKeys"))) {
			
			if(!schemaAttributeListEmpty && schemaAttributes.contains("Access Keys")) {
				List<Map<String, Object>> accessKeyList = _helper.listAccessKeysForIAMUser(userName);
				if(!enableSecurityCredentialsForIAMUser(userName, accessKeyList, "CreateDate", 
						"AccessKeyId", "Access Keys"))
					throw new ConnectorException("Access Keys were not enabled for the IAM user: " + nativeIdentity);
			}
			else {
				if(log.isInfoEnabled())
					log.info("To enable Access Keys , it should be a part of the schema of IAM user");
			}
		}	

		if(Util.otob(enableOptions.get("EnableSSHKeys"))) {
			
			if(!schemaAttributeListEmpty && schemaAttributes.contains("AWS CodeCommit SSH Keys")) {
				List<Map<String, Object>> sshKeyList = _helper.listSSHPublicKeysForIAMUser(userName);
				if(!enableSecurityCredentialsForIAMUser(userName, sshKeyList, "UploadDate", 
						"SSHKeyId", "AWS CodeCommit SSH Keys"))
					throw new ConnectorException("AWS CodeCommit SSH Keys were not enabled for the IAM user: " + nativeIdentity);
			}
			else {
				if(log.isInfoEnabled())
					log.info("To enable AWS CodeCommit SSH Keys , it should be a part of the schema of IAM user");
			}
		}	
		
		if(Util.otob(enableOptions.get("EnableHTTPSCredentials"))) {
			
			if(!schemaAttributeListEmpty && schemaAttributes.contains("AWS CodeCommit HTTPS Credentials")) {
				List<Map<String, Object>> serviceSpecificCredentialList = _helper.listServiceSpecificCredentialsForIAMUser(userName);
				if(!enableSecurityCredentialsForIAMUser(userName, serviceSpecificCredentialList, "CreateDate", 
						"CredentialId", "AWS CodeCommit HTTPS Credentials"))
					throw new ConnectorException("AWS CodeCommit HTTPS Credentials were not enabled for the IAM user: " + nativeIdentity);
			}
			else {
				if(log.isInfoEnabled())
					log.info("To enable AWS CodeCommit HTTPS Credentials , it should be a part of the schema of IAM user");
			}
		}	
		
	}

	private boolean enableSecurityCredentialsForIAMUser(String userName, List<Map<String, Object>> securityCredList, String dateAttributeName, 
			String securityCredentialId, String typeOfSecurityCredential) throws Exception {
		// Reactivates only the newest credential in the list, and only when it is Inactive. A
		// missing list, date attribute name or id attribute name counts as success. Only a
		// ConnectorException from the update makes the result false.
		boolean enableSuccessful = true;
		if((Util.isEmpty(securityCredList)) || (Util.isNothing(dateAttributeName)) || (Util.isNothing(securityCredentialId)))
			return enableSuccessful;

		if(log.isDebugEnabled())
			log.debug("Enabling IAM user's: " + typeOfSecurityCredential);

		//Find the latest security credential for enabling.
		String latestSecurityCredId = null;
		Date latestSecurityCredDate = null;
		String latestSecurityCredStatus = null;
		for(Map<String, Object> securityCredMap : Util.iterate(securityCredList)) {
			if(Util.isEmpty(securityCredMap))
				continue;

			String status = Util.otos(securityCredMap.get("Status"));
			Date securityCredCreateDate = (Date) securityCredMap.get(dateAttributeName);
			// The first non-empty entry seeds the newest date, id and status.
			if(latestSecurityCredDate == null) {
				latestSecurityCredDate = securityCredCreateDate;
				latestSecurityCredId = Util.otos(securityCredMap.get(securityCredentialId));
				latestSecurityCredStatus = status;
				continue;
			}

			// Ties go to the later entry. Example: an older key K1 and a newer key K2 select K2;
			// if K2 is already Active, nothing changes even when K1 is Inactive.
			if(securityCredCreateDate.equals(latestSecurityCredDate) || securityCredCreateDate.after(latestSecurityCredDate)) {
				latestSecurityCredDate = securityCredCreateDate;
				latestSecurityCredId = Util.otos(securityCredMap.get(securityCredentialId));
				latestSecurityCredStatus = status;
			}
		}

		//Enable security credential for user.
		try {
			if(!Util.isNothing(latestSecurityCredStatus) && (!Util.isNothing(typeOfSecurityCredential)) && latestSecurityCredStatus.equals("Inactive")) {
				if(typeOfSecurityCredential.equals("Access Keys")) {
					_helper.updateAccessKeyForIAMUser(userName, latestSecurityCredId, "Active");
				}
				else if(typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
					_helper.updateSSHKeysForIAMUser(userName, latestSecurityCredId, "Active");
				}
				else if(typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
					_helper.updateServiceCredentialForIAMUser(userName, latestSecurityCredId, "Active");
				}
				else if(typeOfSecurityCredential.equals("Signing Certificates")) {
					_helper.updateSigningCertificateForIAMUser(userName, latestSecurityCredId, "Active");
				}
			}
		} catch (ConnectorException ex) {
			if(log.isErrorEnabled())
				log.error("Exception while enabling " + typeOfSecurityCredential + " with id " + latestSecurityCredId + " for IAM user: " + userName, ex);
			enableSuccessful = false;
		}

		return enableSuccessful;
	}

	/**
	 * Removes the user's console password and deactivates every active credential; failures are
	 * gathered and raised at the end.
	 */
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.DISABLE;
		
		this.initialSetUp();
		
		Result result = new Result(Result.Status.Committed);

		try {
			this.setUpForOrgProvisioning(nativeIdentifier, null);
			
			executeDisableRequest(nativeIdentifier, options);
		} catch (ConnectorException ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Disable operation failed. Exception : ", ex);
			throw ex;
		} catch(Exception ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Disable operation failed.", ex);
			throw new ConnectorException("Disable operation failed.", ex);
		}

		return result;
	}

	private void executeDisableRequest(String nativeIdentity, Map<String, Object> disableOptions) throws Exception {
		Set entitiesNotDisabled = new HashSet();
		List securityCredentialList = null;
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));

		if(log.isInfoEnabled())
			log.info("Disabling IAM user: " + nativeIdentity);

		//Disable console access
		if(resourceObject.get("ConsoleAccess") != null) {
			// Passing the set makes a login-profile failure count as ConsoleAccess not disabled;
			// deleteLoginProfileForIAMUser acts only when the status is Enabled.
			deleteLoginProfileForIAMUser(userName, resourceObject, entitiesNotDisabled);
		}

		//Disable signing certificates.
		securityCredentialList = (List)resourceObject.get("Signing Certificates");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "Signing Certificates");
		}

		//Disable Access Keys.
		securityCredentialList = (List)resourceObject.get("Access Keys");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "Access Keys");
		}

		//Disable SSH keys.
		securityCredentialList = (List)resourceObject.get("AWS CodeCommit SSH Keys");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "AWS CodeCommit SSH Keys");
		}

		//Disable Service Specific Credentials.
		securityCredentialList = (List)resourceObject.get("AWS CodeCommit HTTPS Credentials");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "AWS CodeCommit HTTPS Credentials");
		}

		// Raised after every type has been attempted, listing the types that failed.
		if(entitiesNotDisabled.size() > 0) {
			String exceptionMessage = "Following security credential(s): " + Util.setToCsv(entitiesNotDisabled) + " were not successfully disabled while disabling the IAM user: " + nativeIdentity;
			throw new ConnectorException(exceptionMessage);
		}
	}

	private void disableSecurityCredentialsForIAMUser(String userName, List<Map<String, Object>> securityCredList, Set<String> entitiesNotDisabled,
			String typeOfSecurityCredential) throws Exception {
		// Unlike enabling, every Active credential in the list is set to Inactive, not only the
		// newest. A ConnectorException is logged with the matching id attribute and records the
		// type, and the loop continues.
		if(Util.isEmpty(securityCredList))
			return;

		if(log.isDebugEnabled())
			log.debug("Disabling IAM user's: " + typeOfSecurityCredential);

		for(Map<String, Object> securityCredMap : Util.iterate(securityCredList)) {
			try {
				if(Util.isEmpty(securityCredMap))
					continue;

				String status = Util.otos(securityCredMap.get("Status"));

				if(!Util.isNothing(status) && (!Util.isNothing(typeOfSecurityCredential)) && status.equals("Active")) {
					if(typeOfSecurityCredential.equals("Access Keys")) {
						_helper.updateAccessKeyForIAMUser(userName, Util.otos(securityCredMap.get("AccessKeyId")), 
								"Inactive");
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
						_helper.updateSSHKeysForIAMUser(userName, Util.otos(securityCredMap.get("SSHKeyId")), 
								"Inactive");
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
						_helper.updateServiceCredentialForIAMUser(userName, Util.otos(securityCredMap.get("CredentialId")), 
								"Inactive");
					}
					else if(typeOfSecurityCredential.equals("Signing Certificates")) {
						_helper.updateSigningCertificateForIAMUser(userName, Util.otos(securityCredMap.get("CertificateId")), 
								"Inactive");
					}

				}
			} catch(ConnectorException ex) {
				if(log.isErrorEnabled()) {
					String credentialId = null;

					if(typeOfSecurityCredential.equals("Access Keys")) {
						credentialId = Util.otos(securityCredMap.get("AccessKeyId"));
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
						credentialId = Util.otos(securityCredMap.get("SSHKeyId"));
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
						credentialId = Util.otos(securityCredMap.get("CredentialId"));
					}
					else if(typeOfSecurityCredential.equals("Signing Certificates")) {
						credentialId = Util.otos(securityCredMap.get("CertificateId"));
					}

					log.error("Exception while disabling " + typeOfSecurityCredential + " with id " + credentialId + " for IAM user: " + userName, ex);
				}

				entitiesNotDisabled.add(typeOfSecurityCredential);
			}
		}
	}
	/**
	 * Remaining join point descriptors for the traced methods; ajc$preClinit fills each one with
	 * its method's signature.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_20;
	private static JoinPoint.StaticPart ajc$tjp_21;
	private static JoinPoint.StaticPart ajc$tjp_22;
	private static JoinPoint.StaticPart ajc$tjp_23;
	private static JoinPoint.StaticPart ajc$tjp_24;
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;
	private static JoinPoint.StaticPart ajc$tjp_28;
	private static JoinPoint.StaticPart ajc$tjp_29;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_30;
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_33;
	private static JoinPoint.StaticPart ajc$tjp_34;
	private static JoinPoint.StaticPart ajc$tjp_35;
	private static JoinPoint.StaticPart ajc$tjp_36;
	private static JoinPoint.StaticPart ajc$tjp_37;
	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	private static JoinPoint.StaticPart ajc$tjp_42;
	private static JoinPoint.StaticPart ajc$tjp_43;
	private static JoinPoint.StaticPart ajc$tjp_44;
	private static JoinPoint.StaticPart ajc$tjp_45;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_60;
	private static JoinPoint.StaticPart ajc$tjp_61;
	private static JoinPoint.StaticPart ajc$tjp_62;
	private static JoinPoint.StaticPart ajc$tjp_63;
	private static JoinPoint.StaticPart ajc$tjp_64;
	private static JoinPoint.StaticPart ajc$tjp_65;
	private static JoinPoint.StaticPart ajc$tjp_66;
	private static JoinPoint.StaticPart ajc$tjp_67;
	private static JoinPoint.StaticPart ajc$tjp_68;
	private static JoinPoint.StaticPart ajc$tjp_69;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_70;
	private static JoinPoint.StaticPart ajc$tjp_71;
	private static JoinPoint.StaticPart ajc$tjp_72;
	private static JoinPoint.StaticPart ajc$tjp_73;
	private static JoinPoint.StaticPart ajc$tjp_74;
	private static JoinPoint.StaticPart ajc$tjp_75;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_76;
	private static JoinPoint.StaticPart ajc$tjp_77;
	private static JoinPoint.StaticPart ajc$tjp_78;
	private static JoinPoint.StaticPart ajc$tjp_79;
	private static JoinPoint.StaticPart ajc$tjp_80;
	private static JoinPoint.StaticPart ajc$tjp_81;
	private static JoinPoint.StaticPart ajc$tjp_82;
	private static JoinPoint.StaticPart ajc$tjp_83;
	private static JoinPoint.StaticPart ajc$tjp_84;
	private static JoinPoint.StaticPart ajc$tjp_85;
	private static JoinPoint.StaticPart ajc$tjp_86;
	private static JoinPoint.StaticPart ajc$tjp_87;
	private static JoinPoint.StaticPart ajc$tjp_88;
	private static JoinPoint.StaticPart ajc$tjp_89;
	private static JoinPoint.StaticPart ajc$tjp_90;
	private static JoinPoint.StaticPart ajc$tjp_91;
	private static JoinPoint.StaticPart ajc$tjp_92;
	private static JoinPoint.StaticPart ajc$tjp_93;
	private static JoinPoint.StaticPart ajc$tjp_94;
	private static JoinPoint.StaticPart ajc$tjp_95;
	private static JoinPoint.StaticPart ajc$tjp_96;
	/**
	 * One aspect instance for this class, created from the class name when the static fields
	 * initialize; localAspectOf returns it to every trace call.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.aws.AWSConnectorSDK");
	static {
		// Must run before initLogger, which receives ajc$tjp_0. The aspect instance field above is
		// already set, because static fields initialize in textual order before this block.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static void ajc$preClinit() {
		// Factory bound to this class. Each makeSJP records the join point kind and the method's
		// modifiers, name, declaring type, parameter types, parameter names, thrown types and
		// return type, using colon-separated lists. These entries must be updated whenever a
		// traced method's parameters change.
		Factory factory = new Factory("AWSConnectorSDK.java", AWSConnectorSDK.class);
		ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.aws.AWSConnectorSDK"), 225);
		ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception"), 239);
		ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnection", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException", "void"), 382);
		ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "verifyIncludeExcludeAccntIdsList", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 423);
		ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnectionForAWS", "eldevan.connector.aws.AWSConnectorSDK", "", "", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "void"), 453);
		ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnectionWithOrgSupport", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 473);
		ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnectionForMasterAccount", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 501);
		ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnectionForOtherAWSAccounts", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 513);
		ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnectionWithOnlyIAMSupport", "eldevan.connector.aws.AWSConnectorSDK", "", "", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "void"), 534);
		ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isReqForOnlyIAMService", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "boolean"), 546);
		ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isOrgObjTypesPresent", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "boolean"), 563);
		ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isRequestForSingleAccount", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "boolean"), 582);
		ajc$tjp_2 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.ConnectorConfig:eldevan.Log", "config:log", ""), 254);
		ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAWSIAMClient", "eldevan.connector.aws.AWSConnectorSDK", "", "", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "com.amazonaws.services.identitymanagement.AmazonIdentityManagement"), 610);
		ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAWSIAMClient", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "assumeRoleARN", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "com.amazonaws.services.identitymanagement.AmazonIdentityManagement"), 639);
		ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildAWSOrgClient", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 655);
		ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateCredentialsMap", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "assumeRoleARN", "", "java.util.Map"), 676);
		ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIAMProxyConfiguration", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "com.amazonaws.ClientConfiguration"), 697);
		ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeAndValidateAccessAndSecretKeys", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.InvalidConfigurationException", "void"), 776);
		ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "objectType", "", "java.util.List"), 787);
		ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "java.util.List"), 796);
		ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "IterateNextPage", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Filter:int:java.lang.String", "filter:pageSize:marker", "", "java.util.Iterator"), 816);
		ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateAggregationSummary", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "pageIterator", "", "void"), 888);
		ajc$tjp_3 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("2", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.ConnectorConfig:eldevan.Log:java.util.Map", "config:log:dependencyInjectionMap", ""), 270);
		ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAWSAccountsIAMData", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "marker", "", "java.util.Iterator"), 920);
		ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterate", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Filter", "filter", "", "java.util.Iterator"), 957);
		ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doAWSAccountsBasedAggregation", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException", "void"), 988);
		ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildIAMClientForAWSAccount", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 1032);
		ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkforTestConnectionException", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1069);
		ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "prepareAWSAccountIdList", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 1089);
		ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initialSetUp", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException:eldevan.InvalidConfigurationException", "void"), 1109);
		ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeIAMObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1174);
		ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeOrgSchemaObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1189);
		ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeOrgObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1208);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeServices", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "dependencyInjectionMap", "", "void"), 282);
		ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeConfigAttrs", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1221);
		ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAWSAccountId", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "java.lang.String"), 1254);
		ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getPageSize", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "int"), 1266);
		ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "nativeIdentifier", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "java.util.Map"), 1285);
		ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPassword", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map", "nativeIdentifier:newPassword:currentPassword:expiration:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 1341);
		ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeChangePasswordRequest", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.util.Map", "nativeIdentity:newPassword:options", "java.lang.Exception", "void"), 1374);
		ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doAWSAccountBasedProvisioning", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List:java.lang.String", "items:nativeIdentifier", "java.lang.Exception", "void"), 1435);
		ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "create", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException:eldevan.ObjectAlreadyExistsException", "eldevan.Result"), 1468);
		ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setUpForOrgProvisioning", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "java.lang.Exception", "void"), 1508);
		ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isNativeIdentityARN", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "objectType", "", "boolean"), 1525);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeObjectType", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "objectType", "", "void"), 302);
		ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createIAMGroupWithEntitlement", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1561);
		ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createIAMGroup", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "attrMap", "eldevan.ConnectorException:java.lang.Exception", "java.lang.String"), 1588);
		ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "prepareGroupProvAttrMap", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "items", "", "java.util.Map"), 1608);
		ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "attachPoliciesToGroup", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "attrMap", "java.lang.Exception", "void"), 1652);
		ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setProvisioningResult", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Result:java.lang.String", "result:exceptionMessage", "", "void"), 1693);
		ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createIAMUserAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1710);
		ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createIAMPolicy", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1731);
		ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "update", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 1742);
		ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateIAMGroupAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1787);
		ajc$tjp_59 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addRemoveGroupEntitlement", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "java.lang.Exception", "void"), 1805);
		ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initialSetUpForIAMObjects", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "nativeIdentifier", "java.lang.Exception", "void"), 312);
		ajc$tjp_60 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getGroupEntilements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:provAttributes", "", "java.util.List"), 1844);
		ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "segregatePoliciesAsPerOperation", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "policiiesMap", "", "boolean"), 1870);
		// A nested type is written in its binary form with a dollar sign,
		// eldevan.Item$Operation, not with a dot. The same form must be used wherever
		// Item.Operation appears as a parameter type.
		ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addToTheOperatioList", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Item$Operation:java.util.List", "op:policies", "", "void"), 1898);
		ajc$tjp_63 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateIAMUserAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1925);
		ajc$tjp_64 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "failUpdateUserNameAndPathRequest", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "eldevan.ConnectorException", "void"), 1943);
		ajc$tjp_65 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateAccntIdAgainstARN", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "entitlementList", "eldevan.InvalidRequestException", "void"), 2051);
		ajc$tjp_66 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "assignChangePasswordPolicy", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "userName", "eldevan.ConnectorException:java.lang.Exception", "void"), 2104);
		ajc$tjp_67 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "failItemResult", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Item:java.lang.String", "item:exceptionMessage", "", "void"), 2205);
		ajc$tjp_68 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "switchToIndividualAddRemoveMethods", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.lang.String:eldevan.Item$Operation", "entitlementARN:userName:entitlementAttrName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2223);
		ajc$tjp_69 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveGroups", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "groupName:userName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2250);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException", "void"), 343);
		ajc$tjp_70 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveManagedPolicies", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:userName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2268);
		ajc$tjp_71 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveInlinePolicyFromUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:userName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2285);
		ajc$tjp_72 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveInlinePolicyFromGroup", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:groupName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2306);
		ajc$tjp_73 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveInlinePolicyFromRole", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:roleName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2327);
		ajc$tjp_74 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removePermissions", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String", "nativeId:action", "eldevan.ConnectorException", "void"), 2348);
		ajc$tjp_75 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removeEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "nativeId", "eldevan.ConnectorException", "void"), 2358);
		ajc$tjp_76 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "delete", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2366);
		ajc$tjp_77 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeDeleteIAMUserReq", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentity:deleteOptions", "java.lang.Exception", "void"), 2408);
		ajc$tjp_78 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteLoginProfileForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2447);
		ajc$tjp_79 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deactivateMFADeviceForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2475);
		ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "throwInvalidRequestException", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "method", "", "void"), 369);
		ajc$tjp_80 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteAccessKeyForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2506);
		ajc$tjp_81 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSigningCertsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2535);
		ajc$tjp_82 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSSHPublicKeysForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2565);
		ajc$tjp_83 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteServiceSpecificCredsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2595);
		ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "detachUserEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "eldevan.ConnectorException:java.lang.Exception", "void"), 2624);
		ajc$tjp_85 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateIAMRoleAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 2690);
		ajc$tjp_86 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addRemoveRoleEntitlement", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "java.lang.Exception", "void"), 2709);
		ajc$tjp_87 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "prepareRoleProvAttrMap", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "items", "", "java.util.Map"), 2751);
		ajc$tjp_88 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroupEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "eldevan.ConnectorException:java.lang.Exception", "void"), 2797);
		ajc$tjp_89 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroupEntitlementRequests", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map:java.lang.String", "accountProvAttrs:entitlementAttrName", "eldevan.ConnectorException:java.lang.Exception", "void"), 2812);
		ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "throwInvalidRequestException", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String", "method:objectType", "", "void"), 373);
		ajc$tjp_90 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "removeGroupEntitlementList", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List:java.lang.String:java.lang.String:java.lang.String", "entitlementList:nativeIdentityName:nativeIdentity:entitlementAttrName", "java.lang.Exception", "java.util.List"), 2860);
		ajc$tjp_91 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "switchToIndividualGroupAddRemoveMethods", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.lang.String:eldevan.Item$Operation", "entitlementARN:nativeIdentityName:entitlementAttrName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2901);
		ajc$tjp_92 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "enable", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2936);
		ajc$tjp_93 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "disable", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2960);
		ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "enableSecurityCredentialsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List:java.lang.String:java.lang.String:java.lang.String", "userName:securityCredList:dateAttributeName:securityCredentialId:typeOfSecurityCredential", "java.lang.Exception", "boolean"), 3050);
		ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeDisableRequest", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentity:disableOptions", "java.lang.Exception", "void"), 3108);
		ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "disableSecurityCredentialsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List:java.util.Set:java.lang.String", "userName:securityCredList:entitiesNotDisabled:typeOfSecurityCredential", "java.lang.Exception", "void"), 3165);
	}
    /**
     * Per-kind completion flags for InlinePolicy aggregation. PageIterator.hasNext copies them
     * from the helper when a page runs out, and they are cleared for each new account.
     */
    public boolean _doneWithUserInlinePolicyAggregation = false;
    public boolean _doneWithRoleInlinePolicyAggregation = false;
    public boolean _doneWithGroupInlinePolicyAggregation = false;
    /**
     * Iterator handed to the framework. It holds the current page and fetches the next page, the
     * next account or the next organization-unit batch only when hasNext finds the page exhausted.
     */
    private class PageIterator implements Iterator<Map<String, Object>> {

        /**
         * Current page; replaced whenever hasNext loads more objects.
         */
        private Iterator<Map<String, Object>> itc;

        /**
         * Last object returned by next.
         */
        Map<String, Object> eachObjectMap;

        public PageIterator(Iterator<Map<String, Object>> iterator) {
            this.itc = iterator;
        }

        @Override
        public boolean hasNext() {
            // clear the native identity before moving on
            LoggerUtil.unsetNativeIdentity();
            // While the page still has objects nothing is fetched, and the answer comes straight
            // from the page.
            if (!itc.hasNext()) {
                String marker = _helper.getMarker();
                // only check the inline policy flags when aggregating the inline policy objectType
                if (objectType.equals("InlinePolicy")) {
                    _doneWithUserInlinePolicyAggregation = _helper.getDoneWithUserInlinePolicyAggregation();
                    _doneWithRoleInlinePolicyAggregation = _helper.getDoneWithRoleInlinePolicyAggregation();
                    _doneWithGroupInlinePolicyAggregation = _helper.getDoneWithGroupInlinePolicyAggregation();
                }

                // for organization units, an empty marker means the next page is taken from the org ARNs queue
                if (Util.isNullOrEmpty(marker) && "OrganizationUnit".equalsIgnoreCase(objectType)) {
                    // For organization units an empty marker does not mean the end: the next page
                    // comes from the helper's queue of organization ARNs.
                    itc = IterateNextPage(null, _pageSize, marker);
                }
                // marker is empty AND the objectType is not inline policy, or one of the inline policy
                // aggregations (user, role or group) is done: move on to the IAM data of the other AWS accounts
                else if (!Util.isNotNullOrEmpty(marker) && (!objectType.equals("InlinePolicy")
                        || _doneWithUserInlinePolicyAggregation || _doneWithRoleInlinePolicyAggregation
                        || _doneWithGroupInlinePolicyAggregation)) {
                    // Without a role name, for a non-IAM type, or with no accounts left, itc stays
                    // exhausted, and apart from the checks below the iteration ends.
                    if (Util.isNotNullOrEmpty(_assumeRoleName) && _iamObjectTypes.contains(objectType)
                            && !Util.isEmpty(_awsAccountIds)) {
                        itc = getAWSAccountsIAMData(marker);
                    }
                }
                // otherwise there is a marker or inline policies are left: fetch the next page
                else {
                    try {
                        // Reached when a marker remains, or for InlinePolicy while none of its
                        // user, role or group passes is done; fetches the next page of the same
                        // account with that marker.
                        itc = IterateNextPage(null, _pageSize, marker);
                    } catch (Exception e) {
                        // The error is logged and raised, so the iteration does not end as if
                        // all data had been read.
                        log.error("Exception in aggregating inline policies ", e);
                        throw e;
                    }
                }
            }
            boolean hasNext = itc.hasNext();

            // when the inline policies of this account are exhausted, continue with the other AWS accounts
            if (!hasNext && objectType.equals("InlinePolicy") && Util.isNotNullOrEmpty(_assumeRoleName)
                    && !Util.isEmpty(_awsAccountIds)) {
                itc = getAWSAccountsIAMData(null);
                hasNext = itc.hasNext();
            }

            String marker = _helper.getMarker();
            // for organization units with an empty marker, keep fetching pages while the orgARNsQueue is not
            // empty and nothing has been found yet
            if (!hasNext && Util.isNullOrEmpty(marker) && "OrganizationUnit".equalsIgnoreCase(objectType)) {
                // Keeps fetching while queued organization ARNs remain and pages come back empty,
                // so empty units do not end the iteration early.
                while (!Util.isEmpty(_helper.getOrgARNsQueue()) && !hasNext) {
                    itc = IterateNextPage(null, _pageSize, marker);
                    hasNext = itc.hasNext();
                }

            }
            return hasNext;
        }

        @Override
        public Map<String, Object> next() {
            // Takes the next object and removes it from the page list, so the list stops holding
            // objects already handed out. The page iterators built in this class all come from
            // ArrayList copies, which support remove.
            eachObjectMap = itc.next();

            if (eachObjectMap != null) {
                this.remove();
            }
            return eachObjectMap;
        }

        @Override
        public void remove() {
            // Delegates to the current page iterator, removing the last object it returned.
            itc.remove();
        }
    }

}
