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

public class AWSConnectorSDK extends AbstractConnector {

	private static Log log = LogFactory.getLog(AWSConnectorSDK.class);
	public boolean m_bDebugLogEnabled;

	AWSExceptionHandlerService _exceptionService;
	private AWSExceptionHandlerService.ExceptionOperationTypes	_currOpType;
	public List<String> _schemaAttributeNames;

	public boolean _isSign4 = false;
	private String 	_awsAccessKey;
	private String 	_awsSecretKey;
	private IAMAuthenticationService iamAuthService;
	private IAMUserService iamUserService;
	private AWSConnectorHelper _helper;
	private AmazonIdentityManagement _iamClient;
	private AWSOrganizations _orgClient;
	private OrgAuthenticationService _orgAuthenticationService;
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
	private List<String> _addOpEntitlemetsList;
	private List<String> _removeOpEntitlemetsList;
	private List<String> _orgObjectTypes;
	private List<String> _orgSchemaObjectTypes;
	
	public int _pageSize;
	private String _awsRegion;
	private boolean _isNativeIdentityARN;
	private String _assumeRoleName;
	private String _assumeRoleSessionName;
	private int _assumeRoleDurationInSeconds;
	private ClientConfiguration _config;
	private boolean _manageAllAccountsIAMData;
	private String _includeAWSAccountIdList;
	private String _excludeAWSAccountIdList;
	public boolean _doneWithUserInlinePolicyAggregation;
	public boolean _doneWithRoleInlinePolicyAggregation;
	public boolean _doneWithGroupInlinePolicyAggregation;

	/* Retry attributes for API calls */
	private int _maxRetries;
	private int _baseDelay;
	private int _throttledBaseDelay;
	private int _maxBackoffTime;

	public AWSConnectorSDK() throws Exception{
		super();

		_exceptionService = new AWSExceptionHandler();
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;

		_isSign4 = false;
		_isNativeIdentityARN = true; //default behavior is to return nativeIdentity in ARN format
		_doneWithUserInlinePolicyAggregation = false;
		_doneWithRoleInlinePolicyAggregation = false;
		_doneWithGroupInlinePolicyAggregation = false;
		if(log.isDebugEnabled()){
			log.debug("Inside non-parameterized constructor of AWSConnector");
			m_bDebugLogEnabled=true;
		}

		initializeServices(new HashMap<String, Object>());
	}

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
	 * Unlike the public constructors, this one never sets m_bDebugLogEnabled, so it stays false
	 * even when debug logging is on.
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
	 * A null map leaves all four services unset; the constructors pass an empty map so each
	 * missing key falls back to a new default instance.
	 */
	private void initializeServices(Map<String, Object> dependencyInjectionMap) {
		if (dependencyInjectionMap != null) {
			// Keys "authService", "userService", "awsConnectorHelper" and "orgAuthService"
			// override the defaults, and each value must be of the matching type or the cast
			// fails.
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
		this.objectType = objectType;
	}
	
	/**
	 * Builds an IAM client for another account when the request spans several accounts or a role
	 * name is configured; a single-account request with no role name keeps the existing client.
	 */
	private void initialSetUpForIAMObjects(String nativeIdentifier)throws Exception{
		if(!isRequestForSingleAccount() || Util.isNotNullOrEmpty(_assumeRoleName)) {
			// An empty role name passes this check, but a null one does not.
			if(_assumeRoleName == null) {
				throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
			}
			
			// Managed policies are not tied to an account by ARN, so the account comes from
			// configuration instead.
			if(objectType.equals("AWSManagedPolicy")) {
				// If neither branch applies, no account id is added before the client is built.
				if(_manageAllAccountsIAMData){
					String accountId = getAWSAccountId();
					// Ids are appended, so the list grows with each call.
					_awsAccountIds.add(accountId);
				}
				else if(Util.isNotNullOrEmpty(_includeAWSAccountIdList)){
					_awsAccountIds.add((String) Util.csvToList(_includeAWSAccountIdList).get(0));
				}
			}
			else{
				// For every other object type the account id is taken from the native identifier,
				// so that value must be an ARN.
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
			// The flag is set before logging, so later close calls skip the summary even if
			// logging throws.
			lastIteratorClosed = true;
			_helper.logAggregationSummary(_aggregationSummary, _failedAWSAccountsSummary, this.objectType);
		}
	}
	
	//throw exception if the operation is not supported for the current object type
	protected void throwInvalidRequestException(String method) {
		throw new InvalidRequestException(method+" operation not supported for Object Type "+objectType);
	}

	//throw exception if the operation is not supported for the given object type
	protected void throwInvalidRequestException(String method, String objectType) {
		throw new InvalidRequestException(method+" operation not supported for Object Type "+objectType);
	}

}
