package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import branobex.connector.sharepointonline.SharePointOnlineConstants;
import branobex.connector.sharepointonline.sharepointauthentication.AccessTokenManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 *
 * SharePoint Online connector built on AbstractIQserviceConnector.
 *
 */

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector{
		
	private static final String UTF8 = "UTF-8";
	private Set<String> _siteCollections;
	private String _accessToken;
	private boolean _isGetObject;
	private boolean _isPartitionRequired;
	private boolean _isCreateOperation;
	private boolean _isCreateOpSuccess;
	private boolean _isDeleteGrpOP;
	private boolean _stopIteration;
	private ApplicationConfigurationDetails configDetails;
	
	ThreadPoolExecutor  _threadPool;
	private static int _keepAliveTime = 60;
	private boolean _isPartitionSupported;
	private int _queryTimeout;
	
	// Create Logger object
	private static ConnectorLogger _log = ConnectorLogger.getLogger(O365SharepointOnlineConnector.class);
	
	public O365SharepointOnlineConnector(Application iqserviceApp) {
		super(iqserviceApp);
		_siteCollections = new HashSet<String>();
		_isGetObject = false;
		_isPartitionRequired = false;
		_isCreateOperation = false;
		_isCreateOpSuccess = false;
		_isDeleteGrpOP = false;
		_stopIteration = false;
		this._threadPool = null;
		this._isPartitionSupported = false;
		this._queryTimeout =0;
		this.configDetails = new ApplicationConfigurationDetails();		
	}
	
	/**
	 * client_Id and sharepoint_Domain are required. A failure reading any attribute is rethrown as
	 * InvalidConfigurationException.
	 */
	public void initialise() throws ConnectorException {
		_log.debug(() -> { return "initializing application variables"; });
		try {				
			configDetails.setClientID(getRequiredStringAttribute("client_Id"));	
			configDetails.setClientSecret(getStringAttribute("client_Secret"));
		    String grantType = getStringAttribute("grantType");
			_log.debug(() -> { return "Selected grant type " + grantType; });
			// The grant type is set only when one is configured, so an empty value leaves
			// configDetails unchanged.
			if(Util.isNotNullOrEmpty(grantType))
				configDetails.setGrantType(grantType);
	        configDetails.setSharepointDomain(getRequiredStringAttribute("sharepoint_Domain"));
	        
	        configDetails.setAllSites(getBooleanAttribute("allSites"));
	        configDetails.setIncludeSites((ArrayList<String>) getListAttribute("siteInclusionList"));
	        configDetails.setExcludeSites((ArrayList<String>) getListAttribute("siteExclusionList"));
	        configDetails.setRefreshToken(getStringAttribute("refresh_token"));
			
	        configDetails.setCertificate(getStringAttribute("clientCertificate"));
	        configDetails.setPrivateKey(getStringAttribute("private_key"));
	        configDetails.setPrivateKeyPassword(getStringAttribute("privateKeyPassword"));
			
	        
	        configDetails.setAuthURL(getStringAttribute("authURL"));
	        configDetails.setSamlRequest(getStringAttribute("samlRequestBody"));
	        configDetails.setUsername(getStringAttribute("username"));
	        configDetails.setPassword(getStringAttribute("password"));
	        
	        // User exclusion list, falls back to the default list when not configured
	        List<String> userExclusionList =  Util.isEmpty(Util.csvToList(getStringAttribute("userExclusionList"))) ?
					 SharePointOnlineConstants.userList : Util.csvToList(getStringAttribute("userExclusionList"));
			configDetails.setUserExclusionList(userExclusionList);
			
			
			boolean skipDomainGroup = getBooleanAttribute("skipDomainGroups") ?
					getBooleanAttribute("skipDomainGroups") : true;
			configDetails.setSkipDomainGroups(skipDomainGroup);
			
			// A zero value counts as unset and falls back to a default. Any other value is kept as
			// given, so rowLimit 0 becomes 450 and 200 stays 200.
			int rowLimit = getIntAttribute("rowLimit") == 0 ?
					450 : getIntAttribute("rowLimit");
			configDetails.setRowLimit(rowLimit);
		
			int pageSize = getIntAttribute("pageSize") == 0 ?
					500 : getIntAttribute("pageSize");
			configDetails.setPageSize(pageSize);
			
			int poolSize = getIntAttribute("maxThreads") == 0 ?
					5 : getIntAttribute("maxThreads");
			configDetails.setPoolSize(poolSize);
			
			String siteCollectionFilter = Util.isEmpty(getStringAttribute("siteCollectionFilter")) ?
					"contentclass:STS_site" : getStringAttribute("siteCollectionFilter");
			configDetails.setSiteCollectionFilter(siteCollectionFilter);
			
			int queryTimeout = getIntAttribute("queryTimeout") == 0 ?
					60000 : getIntAttribute("queryTimeout");
			configDetails.setQueryTimeout(queryTimeout);
	        
			// Must run after the include and exclude lists are loaded above, since it edits those
			// lists.
			listCleanUp();
	        
		} catch (GeneralException ge) {
			_log.error(() -> { return "General Exception while initializing Application attributes : " + ge.getMessage(); });
			throw new InvalidConfigurationException(ge.getMessage(), ge);
		}		
	}
	/**
	 * Removes every null entry and every literal "null" string from the include and exclude site
	 * lists, in place. Empty or unset lists are left alone.
	 */
	public void listCleanUp() {
		 final List<String> toRemove = new ArrayList<String>();   
		 toRemove.add("null");
		 toRemove.add(null);
		 
		 if(!Util.isEmpty(configDetails.getIncludeSites())) configDetails.getIncludeSites().removeAll(toRemove);
		 if(!Util.isEmpty(configDetails.getExcludeSites())) configDetails.getExcludeSites().removeAll(toRemove);
	}
	
	@Override
	public void testConfiguration() throws ConnectorException {		
		LoggerUtil.setApplication(this.getApplication().getName());
		LoggerUtil.setAppType(this.getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		// A token is fetched only when none is held yet. Once one is stored, later calls skip
		// initialise and token generation and report success without contacting the service.
		if(Util.isNullOrEmpty(_accessToken)){
			initialise();
			generateAccessToken();
			_log.debug(() -> { return "Access token generated  Successfully"; });
		}
		_log.info(()->{ return "test Connection  Successful";}); 
	}
	
	public void generateAccessToken() throws ConnectorException {
		try {
			AccessTokenManager tm = AccessTokenManager.getAccessTokenManager(configDetails,this);				
			_accessToken = tm.getAccessToken();
		} 
		catch (Exception e) {
			_log.error(()->{return "Access token Generation Failed " + e.getMessage();}); 
			// Any failure from the token manager surfaces as ConnectorException. The cause appears
			// only as text in the message.
			throw new ConnectorException(" Access token Generation Failed with exception " + e);
		}
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
	    List config = new ArrayList();
	    // The default of 500 here matches the fallback used when pageSize is 0 in initialise.
	    config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the SharePoint Online", false, "500"));
	       return config;
	}	
	
}
