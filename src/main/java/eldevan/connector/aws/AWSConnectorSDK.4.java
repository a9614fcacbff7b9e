package eldevan.connector.aws;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.organizations.model.AccountNotFoundException;

import connector.common.Util;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSConnectorSDK extends AbstractConnector {
	
    AWSExceptionHandlerService _exceptionService;
	
	/** Holds the current operation type of the method that is being executed */
	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;
	
	private String _awsAccessKey;
	private String _awsSecretKey;
	private IAMUserService iamUserService;
	private AWSConnectorHelper _helper;
	private AmazonIdentityManagement _iamClient;
	private List<String> _awsAccountIds;
	private Map<String, String> _failedAWSAccountsSummary;
	private Map<String, List<String>> _aggregationSummary;
	List<String> _iamObjectTypes;
	
	// AWS Organizations specific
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
	
	private int _maxRetries;
	private int _baseDelay;
	private int _throttledBaseDelay;
	private int _maxBackoffTime;
	
	/**************** Logger Instance *****************/
	private static Log log = LogFactory.getLog( AWSConnectorSDK.class );
	
	
	/**
	 * Initializes commonly used config attributes to private members.
	 */
	private void initialSetUp()  throws ConnectorException, InvalidConfigurationException {
		try {
			/***************** Initialize config parameters ************************/
			initializeConfigAttrs();
			/***************** Initialize IAM object types ************************/
			initializeIAMObjectTypes();
			/***************** Initialize Organization object types ******************/
			initializeOrgObjectTypes();
			/***************** Initialize Organization schema object types ******************/
			initializeOrgSchemaObjectTypes();
		
			// Runs after initializeConfigAttrs, which reads the include and exclude account lists
			// it checks.
			verifyIncludeExcludeAccntIdsList();
			
			/***************** Initialize the IAM Client ******************************/
			_iamClient = getAWSIAMClient(null);
			
			_helper.setIamClient(_iamClient);
			
			// Any organization schema in the configuration requires a non-empty role name,
			// whatever object type this call is for. The branch below runs only when that check
			// passed.
			if(isOrgObjTypesPresent() && Util.isNullOrEmpty(_assumeRoleName)) {
				// assume role must be configured for organization scope operations
				throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
			} else if(_orgObjectTypes.contains(objectType) || 
					(_iamObjectTypes.contains(objectType) && _manageAllAccountsIAMData)) {
				// initialize AWS Organizations Client if requested object type(s) are related to it.
				if(_assumeRoleName == null) { 
					throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
				}
				buildAWSOrgClient();
			}
			
		
			// Account ids and both summaries are reset on every setup, so nothing from an earlier
			// operation carries over.
			_awsAccountIds = new ArrayList<String>();
			_helper.setConfig(getConfig());
			// Lets the helper pick up the schema attributes of the requested object type.
			_helper.setObjectType(objectType);
			_helper.initializeSchemaAttribute(objectType);
			
			_aggregationSummary = new HashMap<String, List<String>>();
			_failedAWSAccountsSummary = new HashMap<String, String>();
			
		} catch(InvalidConfigurationException icex){
			// Rethrown as is, so configuration errors keep their own message key instead of the
			// generic one below.
			throw icex;
		}catch(Exception ex){
			// Access-denied failures go to the exception service with the current operation type
			// instead of being reported as a configuration error.
			if (ex.getMessage().contains("AccessDeniedException") || ex.getMessage().contains("AccessDenied")) {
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
		_iamObjectTypes.add("account");
		_iamObjectTypes.add("CustomerManagedPolicy");
		_iamObjectTypes.add("group");
		_iamObjectTypes.add("Role");
		_iamObjectTypes.add("InlinePolicy");
		_iamObjectTypes.add("AWSManagedPolicy");
	}
	
	private void initializeOrgSchemaObjectTypes() {
		if(_orgSchemaObjectTypes == null) { 
			_orgSchemaObjectTypes = new ArrayList<String>(); 
		}

		// Collects the object type of every configured schema, not only organization ones.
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
		// The list is kept across calls and each call appends the three types again. It is only
		// read through contains(), so repeats do not change those lookups.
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
		this._awsAccessKey = this.getRequiredString("kid");
		this._awsSecretKey = this.getRequiredString("secret");
		this._pageSize = getPageSize();
		this._assumeRoleName = Util.otos(config.getAttribute("roleName"));
		this._awsRegion = Util.otos(config.getAttribute("region"));
		this._assumeRoleSessionName = Util.otos(config.getAttribute("assumeRoleSessionName"));
		this._assumeRoleDurationInSeconds = Util.otoi(config.getAttribute("assumeRoleDurationInSeconds"));
		
		this._config = getIAMProxyConfiguration();
		this._includeAWSAccountIdList = Util.otos(config.getAttribute("includeAWSAccountIdList"));
		this._excludeAWSAccountIdList = Util.otos(config.getAttribute("excludeAWSAccountIdList"));
		this._manageAllAccountsIAMData = Util.otob(config.getAttribute("manageAllAccountsIAMData"));
		this._maxRetries =  Util.otoi(config.getAttribute("maxRetries"));
		this._maxBackoffTime =  Util.otoi(config.getAttribute("maxBackoffTime"));
		this._baseDelay =  Util.otoi(config.getAttribute("baseDelay"));
		this._throttledBaseDelay =  Util.otoi(config.getAttribute("throttledBaseDelay"));
		
		
		// The access key and secret are left out of this log line.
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
		// The account id is taken from the ARN of the user behind the configured credentials.
		String anAdminUserARN = iamUserService.getUserARN(_iamClient);
		log.info("Service account's ARN: " + anAdminUserARN);
		String accountId = IAMUtil.getAccountIdfromARN(anAdminUserARN);
		return accountId;
	}
	
	/*
	 * Reads the aggregation page size from the configuration, defaulting to 100.
	 * */
	private int getPageSize(){
		String pSize = (String) config.getAttribute("pageSize");
		// Shadows the field. The default stays when pageSize is absent, empty or not a number; for
		// example "250" gives 250 and "abc" gives 100.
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
		Map<String,Object> obj = null;
		// Called outside the try, so setup failures reach the caller unchanged rather than being
		// mapped to ObjectNotFoundException.
		initialSetUp();
        try {
        	/*********Fill IAM SetUp----BEGIN********************/
    		if(_iamObjectTypes.contains(objectType)){
    			initialSetUpForIAMObjects(nativeIdentifier);
    		}
        	/*********Fill IAM SetUp----END********************/
        	if ("account".equals(objectType)){
        		_isNativeIdentityARN = isNativeIdentityARN("group");
        		obj = _helper.getIamUser(IAMUtil.getNativeIdentity(nativeIdentifier, 
        				_isNativeIdentityARN), _isNativeIdentityARN);
        	} else if ("group".equals(objectType)) {
        		_isNativeIdentityARN = isNativeIdentityARN(objectType);
        		obj = _helper.getIAMGroup(IAMUtil.getNativeIdentity
        									(nativeIdentifier, _isNativeIdentityARN));
        	} else if("AWSManagedPolicy".equals(objectType) ||
        			"CustomerManagedPolicy".equals(objectType)) {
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
    		// An object type not matched above also leaves obj null and ends here as not found.
    		if (obj == null){
                throw new ObjectNotFoundException(nativeIdentifier);
            }
            
        } catch (ObjectNotFoundException onfe) {
        	throw onfe;
        } catch (ConnectorException cex) {
        	throw cex;
        } catch (Exception e) {
            log.error("Failed to retrieve NativeIdentifier " + nativeIdentifier + " Exception : " , e);
            // SDK not-found errors for IAM entities and organization accounts are reported as
            // ObjectNotFoundException; anything else is wrapped as ConnectorException.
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
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.SETPASSWORD;
		// Returned only on success. On failure the result is updated but the exception, not the
		// result, reaches the caller.
		Result result = new Result(Result.Status.Committed);
		initialSetUp();
		// Computed before the request, which uses it to turn the native identifier into the IAM
		// user name.
		_isNativeIdentityARN = isNativeIdentityARN(objectType);
		try {
			setUpForOrgProvisioning(nativeIdentifier, null);
			executeChangePasswordRequest(nativeIdentifier, newPassword, options);
		}  catch(ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Change password request failed for user: " + nativeIdentifier + ".", e);
			throw e;
		}  catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Change password request failed for user: " + nativeIdentifier + ".", e);
			// The original exception appears only as text in the message and is not attached as
			// the cause.
			throw new ConnectorException("Change password request failed. Exception :" + e);
		}
		return result;
	}
	
	
	private void executeChangePasswordRequest(String nativeIdentifier, String newPassword,
            Map<String,Object> options) throws Exception
	{
		String userName = IAMUtil.getNativeIdentity(nativeIdentifier, _isNativeIdentityARN);
		// Console access status decides between creating and updating a password in the admin and
		// self-service paths. An empty status makes those paths do nothing.
		String userConsoleAccess = _helper.getIamUserConsoleAccessStatus(userName);
		// preExpire in the request marks an administrator change password request
		boolean isAdminRequest = !Util.isEmpty(options) ?  
				Util.otob(options.get("preExpire")) : false;
		// The "*disabled*" option takes precedence over "preExpire". When it is true (a disable
		// request), no password is set at all.
		if (options != null && options.get("*disabled*") != null) { 
        	boolean isEnableRequest = !Util.otob(options.get("*disabled*"));
        	if (isEnableRequest) {
        		if(log.isInfoEnabled()){
        			log.info("Set Password for IAM user : " + nativeIdentifier + " ," +
        					"for enable operation.");
        		}
        		// Enable path: a password is always created here, and the change-password policy
        		// is assigned afterwards.
        		_helper.createPasswordForIAMUser(userName, newPassword, true);
        		List<Map<String, Object>> securityCertificatesList = null;
        		// To enable security credentials on account(IAMUser)
        		//to check if Sign cert is a part of the schema.
        		Schema iamUserAccnt = config.getSchema("account");
        		List<String> accntAttributeList = iamUserAccnt.getAttributeNames(); 
        		boolean entryBlankAccAttr =  Util.isEmpty(accntAttributeList);
        		// Signing certificates are re-enabled only when the account schema declares
        		// "Signing Certificates".
        		if(!entryBlankAccAttr && accntAttributeList.contains("Signing Certificates")){
        			securityCertificatesList = _helper.listSigningCertificatesForIAMUser(userName);
        					enableSecurityCredentialsForIAMUser(userName, securityCertificatesList, 
        							"UploadDate","CertificateId", "Signing Certificates");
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
        	// A status other than "Enabled" or "Disabled" (case-insensitive) also leaves the
        	// password unchanged without an error.
        	if(!Util.isNothing(userConsoleAccess)){
	        	if(userConsoleAccess.equalsIgnoreCase("Disabled")){
	    			// Admin requests pass true and assign the change-password policy. Self-service
	    			// requests below pass false and assign no policy.
	    			_helper.createPasswordForIAMUser(userName, newPassword, true);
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


	
	
}
