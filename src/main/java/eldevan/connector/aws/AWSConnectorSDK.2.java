package eldevan.connector.aws;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.organizations.AWSOrganizations;

import connector.common.Util;
import connector.services.aws.IAMAuthenticationService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;
import connector.services.aws.OrgAuthenticationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.ConnectorProxy;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This connector connects to one or more AWS accounts and works with
 * IAM users, groups, roles and policies.
 * Configuring - use cross-account roles or iam user credentials.
 * 
 * Operations -
 * TestConnection  - Connects and authenticates the configured user.
 */
public class AWSConnectorSDK extends AbstractConnector 
{
	AWSExceptionHandlerService _exceptionService;	
	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;
	private String _awsAccessKey;
	private String _awsSecretKey;
	private IAMAuthenticationService iamAuthService;
	private IAMUserService iamUserService;
	private AWSConnectorHelper _helper;	
	private AmazonIdentityManagement _iamClient;
	private AWSOrganizations _orgClient;
	private OrgAuthenticationService _orgAuthenticationService;
	private List<String> _awsAccountIds;
	private MultiMap _failedAWSAccountsSummaryForTestConn;
	private List<String> _orgObjectTypes;
	private List<String> _orgSchemaObjectTypes;
	private String _awsRegion;
	private String _assumeRoleName;
	private String _assumeRoleSessionName;
	private int _assumeRoleDurationInSeconds;
	private ClientConfiguration _config;
	private boolean _manageAllAccountsIAMData;
	private String _includeAWSAccountIdList;
	private String _excludeAWSAccountIdList;
	private int _maxRetries;
	private int _baseDelay;
	private int _throttledBaseDelay;
	private int _maxBackoffTime;
	
	private static Log log=LogFactory.getLog(AWSConnectorSDK.class);	
	
	 public void testConnection() throws ConnectorException	{
			
			try 
			{			
				// Set first so that every catch block below reports the failure as a test
				// connection.
				_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;
				
				//init AWSAccount context object
				initializeConfigAttrs();
				initializeOrgObjectTypes();			
				initializeOrgSchemaObjectTypes();				                
				// Must run after initializeConfigAttrs, because it reads the flag and the include,
				// exclude and role values that call loads.
				verifyIncludeExcludeAccntIdsList();			
				
				//perform test conn
				testConnectionForAWS();						
				
			} catch (ConnectorException ce) 
			{
				if (log.isErrorEnabled())
					log.error("Test Connection failed: ", ce);
				_exceptionService.handleException(ce, null, _currOpType);
							
				//AWS SDK related exception are handled here
			} catch (AmazonIdentityManagementException amie) 
			{
				if (log.isErrorEnabled())
					log.error("Test Connection failed: ", amie);
				_exceptionService.handleException(amie, null, _currOpType);
				
			} catch (SdkClientException ae) 
			{
			
			// Access-denied client errors go to the exception service; any other SDK client error
			// becomes a ConnectionFailedException.
			if ( ae.getMessage().contains("AccessDeniedException") || ae.getMessage().contains("AccessDenied") )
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
				// The original exception is kept as the cause.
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
	 * Only a null role name is rejected here.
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
	 * The IAM client is set on the helper before the org client is built; listing accounts is the
	 * call that proves access to the master account.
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
		// With no account ids nothing is tested, and the failure summary is recreated only when
		// there are accounts to test.
		if (!Util.isEmpty(_awsAccountIds)) 			
		{
				_failedAWSAccountsSummaryForTestConn = new org.apache.commons.collections.map.MultiValueMap();
				int size = _awsAccountIds.size();							
				// One client build, and so one authenticated call, per account id in the list.
				for (int count=0;count<size;count++)				
				{
					//authenticate and make an API call to check connection					 					
					buildIAMClientForAWSAccount();
				}
			} 		
	}

	/**
	 * Makes one API call, reading the account alias, to show that the keys authenticate.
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
		boolean isIAMService = false;
		
		// The IAM-only test needs all three: a single account, no org object types and no role
		// name. Anything else goes through the org path, which requires a role.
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
		
		// The requested types are scanned only when org schema types exist; the first match is
		// enough.
		if (!Util.isEmpty(_orgSchemaObjectTypes)) 
		{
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
		boolean isSingleAccount = false;
		
		//when include account id list is empty and manage all accounts IAM data is false
		if ((_includeAWSAccountIdList == null || _includeAWSAccountIdList.trim().isEmpty()) && !_manageAllAccountsIAMData)
			isSingleAccount = true;
					
		if (!Util.isEmpty(_includeAWSAccountIdList)) 
		{
			List<String> includeIdsList = Util.csvToList(_includeAWSAccountIdList);
			
			// One entry in the include list counts as a single account, so "111" is single and
			// "111,222" is not.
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
		AmazonIdentityManagement iamClient = null;
		
		// A null config means no proxy applies, so the plain client is built.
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
	 * A null ARN gives a client for the configured keys without assuming a role.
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
		String assumeRoleARN = null;
		
		//prepare the assume role arn
		if (Util.isNotNullOrEmpty(_assumeRoleName)) 
		{
			//Get aws account id
			String accountId = getAWSAccountId();
			
			log.debug("AccountId-- " + accountId);
			// Without an account id no role ARN is built, and the credentials map carries a null
			// AssumeRoleARN.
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
	 * The key names, including the capitalised AssumeRoleARN, are what the receiving service looks
	 * up, so renaming one changes what it finds. Null values are stored as they are.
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
		
	    String finalUrl = "https://iam.amazonaws.com/";
		boolean isNonHostsUrl = connProxyObj.validateNonProxyHosts(finalUrl);
 		// Proxy settings apply only when the IAM endpoint is not listed as a non-proxy host;
 		// otherwise null is returned.
 		if(isNonHostsUrl == false)
 		{										
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyHost")))
 			proxyHost = (String)sysProxyProps.get("http.proxyHost");
 			
 			// A port value that is not numeric makes Integer.parseInt throw NumberFormatException.
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyPort")))
 			proxyPort = Integer.parseInt((String)sysProxyProps.get("http.proxyPort"));
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyUser")))
 			proxyUser = (String)sysProxyProps.get("http.proxyUser");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("http.proxyPassword")))
 			proxyPassword = (String)sysProxyProps.get("http.proxyPassword");
 			
 			// The https values are read after the http ones, so each https setting that is present
 			// overrides its http counterpart.
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyHost")))
 			proxyHost = (String)sysProxyProps.get("https.proxyHost");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyPort")))
 			proxyPort = Integer.parseInt((String)sysProxyProps.get("https.proxyPort"));
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyUser")))
 			proxyUser = (String)sysProxyProps.get("https.proxyUser");
 			
 			if(!Util.isEmpty((String)sysProxyProps.get("https.proxyPassword")))
 			proxyPassword = (String)sysProxyProps.get("https.proxyPassword");
 				
		// A proxy is used only when both host and port are known; a host without a port (port
		// still -1) leaves config null and the client connects directly.
		if (proxyHost != null && -1 != proxyPort) 
		{
			config = new ClientConfiguration();
			config.setProxyHost(proxyHost);
			config.setProxyPort(proxyPort);
			// Proxy credentials are applied only as a pair; a user without a password, or the
			// reverse, is dropped.
			if (!(Util.isEmpty(proxyUser)) && !(Util.isEmpty(proxyPassword))) {
				config.setProxyUsername(proxyUser);
				config.setProxyPassword(proxyPassword);
			}
		}
		
 		}
 		return config;
	}
}
