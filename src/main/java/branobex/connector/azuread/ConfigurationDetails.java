package branobex.connector.azuread;

import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.tools.Util;

/**
 * Holds the connector settings for one application. Setters that take a secret also pass it to
 * LogContext.addSensitiveValue. validate() is the only place where authServerConfigured is set
 * from the grant type.
 */
@Untraced
public class ConfigurationDetails {

	private String clientID;
	private String clientSecret;
	private String domain;
	/**
	 * Defaults to a grant type that validate() accepts, so a configuration that never sets it
	 * still passes the grant-type check.
	 */
	private String grantType = "CLIENT_CREDENTIALS";
	private String authURL;
	private Map<String, String> tokenURLMap;
	private String samlRequestBody;
	private String username;
	private String password;
	private String apiVersion = "1.6";
	private String iqserviceHost;
	private int iqservicePort;
	private List<String> retryableErrorsOnAgg;
	private List<String> provisioingRetryErrors;
	private int maxRetryCount;
	private int maxReadTimeout;
	private int createAccountTimelag;
	private int createGroupTimelag;
	private int pageSize;
	private boolean skipMailEnabledGroup;
	private boolean isB2CTenant = false;
	private boolean fetchB2CMemberships;
	private int returnNullROAfter = 50;
	private boolean continueOnError = false;
	private boolean aggregateAllGroups = false;
	private boolean manageO365Groups = false;
	private boolean skipMemberships = false;
	private boolean authServerConfigured;
	private Map<String, Object> tokenInfo;
	private int configHash;
	private String privatekey;
	private String privatekeyPassword;
	private String certificate;
	private boolean manageExchangeOnline = false;
	private boolean enableTokenReutilization = false;
	/**
	 * Starts as an empty map, so the resource getters below return null rather than throw before
	 * setResourceMap is called.
	 */
	private Map<String, String> resourceMap = new HashMap<>();
	private boolean useFixedRetryInterval;
	private int fixedRetryInterval;
	private boolean retryAfter;
	private String teamsConfiguration = "{}";
	private String refreshToken;
	private boolean makeOneRequestPerExchangeAttr = false;
	private boolean performGetObjectForEXOAttributes = false;
	private String exchangeEnvironmentName;
	private boolean useMSGraphAPI = false;
	private String API = "azureADGraph";
	private boolean enableAzureManagement;


	/**
	 * @return the clientID
	 */
	public String getClientID() {
		return clientID;
	}


	/**
	 * @param clientID the clientID to set
	 */
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	/**
	 * @return the clientSecret
	 */
	public String getClientSecret() {
		return clientSecret;
	}


	/**
	 * @param clientSecret the clientSecret to set
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		// The value is registered as sensitive at the moment it is set, so it is known to
		// LogContext before any later logging. The private key, key password, certificate,
		// password and refresh token setters do the same.
		LogContext.addSensitiveValue(clientSecret);
	}


	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}


	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}


	/**
	 * @return the grantType
	 */
	public String getGrantType() {
		return grantType;
	}


	/**
	 * @param grantType the grantType to set
	 */
	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}


	/**
	 * @return the authURL
	 */
	public String getAuthURL() {
		return authURL;
	}


	/**
	 * @param authURL the authURL to set
	 */
	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}


	/**
	 * @param resource the resource type
	 * @return the tokenURL
	 */
	public String getTokenURL(String resource) {
		// Returns null both when no map has been set and when the resource has no entry.
		return tokenURLMap != null ? tokenURLMap.get(resource) : null;
	}

	/**
	 * @param tokenURLs Map object containing all available token URLs
	 */
	public void setTokenURLMap(Map<String, String> tokenURLs) {
		// Keeps the caller's map itself, not a copy, so later setTokenURL calls write into that
		// same map.
		tokenURLMap = tokenURLs;
	}

	public void setTokenURL(String resource, String url) {
		// Created lazily, so setTokenURL works whether or not setTokenURLMap was called first. A
		// second call for the same resource replaces the earlier URL.
		if (tokenURLMap == null) {
			tokenURLMap = new HashMap<>();
		}
		tokenURLMap.put(resource, url);
	}

	/**
	 * @return the samlRequestBody
	 */
	public String getSamlRequestBody() {
		return samlRequestBody;
	}


	/**
	 * @param samlRequestBody the samlRequestBody to set
	 */
	public void setSamlRequestBody(String samlRequestBody) {
		this.samlRequestBody = samlRequestBody;
	}


	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}


	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}


	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}


	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
		LogContext.addSensitiveValue(password);
	}


	/**
	 * @return the apiVersion
	 */
	public String getApiVersion() {
		return apiVersion;
	}


	/**
	 * @param apiVersion the apiVersion to set
	 */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}


	/**
	 * @return the retryableErrorsOnAgg
	 */
	public List<String> getRetryableErrorsOnAgg() {
		return retryableErrorsOnAgg;
	}


	/**
	 * @param retryableErrorsOnAgg the retryableErrorsOnAgg to set
	 */
	public void setRetryableErrorsOnAgg(List<String> retryableErrorsOnAgg) {
		this.retryableErrorsOnAgg = retryableErrorsOnAgg;
	}

	/**
	 * @return the maxRetryCount
	 */
	public int getMaxRetryCount() {
		return maxRetryCount;
	}


	/**
	 * @param maxRetryCount the maxRetryCount to set
	 */
	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}


	/**
	 * @return the maxReadTimeout
	 */
	public int getMaxReadTimeout() {
		return maxReadTimeout;
	}


	/**
	 * @param maxReadTimeout the maxReadTimeout to set
	 */
	public void setMaxReadTimeout(int maxReadTimeout) {
		this.maxReadTimeout = maxReadTimeout;
	}

	/**
	 * @return the createAccountTimelag
	 */
	public int getCreateAccountTimelag() {
		return createAccountTimelag;
	}


	/**
	 * @param createAccountTimelag the createAccountTimelag to set
	 */
	public void setCreateAccountTimelag(int createAccountTimelag) {
		this.createAccountTimelag = createAccountTimelag;
	}


	/**
	 * @return the createGroupTimelag
	 */
	public int getCreateGroupTimelag() {
		return createGroupTimelag;
	}


	/**
	 * @param createGroupTimelag the createGroupTimelag to set
	 */
	public void setCreateGroupTimelag(int createGroupTimelag) {
		this.createGroupTimelag = createGroupTimelag;
	}


	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}


	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	/**
	 * @return the skipMailEnabledGroup
	 */
	public boolean isSkipMailEnabledGroup() {
		return skipMailEnabledGroup;
	}


	/**
	 * @param skipMailEnabledGroup the skipMailEnabledGroup to set
	 */
	public void setSkipMailEnabledGroup(boolean skipMailEnabledGroup) {
		this.skipMailEnabledGroup = skipMailEnabledGroup;
	}

	/**
	 * @return the isB2CTenant
	 */
	public boolean isB2CTenant() {
		return isB2CTenant;
	}

	/**
	 * @param isB2CTenant the isB2CTenant to set
	 */
	public void setB2CTenant(boolean isB2CTenant) {
		this.isB2CTenant = isB2CTenant;
	}

	/**
	 * @return the fetchB2CMemberships
	 */
	public boolean isFetchB2CMemberships() {
		return fetchB2CMemberships;
	}

	/**
	 * @param fetchB2CMemberships the fetchB2CMemberships to set
	 */
	public void setFetchB2CMemberships(boolean fetchB2CMemberships) {
		this.fetchB2CMemberships = fetchB2CMemberships;
	}

	/**
	 * @return the returnNullROAfter
	 */
	public int getReturnNullROAfter() {
		return returnNullROAfter;
	}

	/**
	 * @param returnNullROAfter the returnNullROAfter to set
	 */
	public void setReturnNullROAfter(int returnNullROAfter) {
		this.returnNullROAfter = returnNullROAfter;
	}


	/**
	 * @return the continueOnError
	 */
	public boolean isContinueOnError() {
		return continueOnError;
	}


	/**
	 * @param continueOnError the continueOnError to set
	 */
	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	/**
	 * @return the aggregateAllGroups
	 */
	public boolean isAggregateAllGroups() {
		return aggregateAllGroups;
	}

	/**
	 * @param aggregateAllGroups the aggregateAllGroups to set
	 */
	public void setAggregateAllGroups(boolean aggregateAllGroups) {
		this.aggregateAllGroups = aggregateAllGroups;
	}

	/**
	 * @return the manageO365Groups
	 */
	public boolean isManageO365Groups() {
		return manageO365Groups;
	}

	/**
	 * @param manageO365Groups the manageO365Groups to set
	 */
	public void setManageO365Groups(boolean manageO365Groups) {
		this.manageO365Groups = manageO365Groups;
	}

	/**
	 * @return the skipMemberships
	 */
	public boolean isSkipMemberships() {
		return skipMemberships;
	}

	/**
	 * @param skipMemberships the skipMemberships to set
	 */
	public void setSkipMemberships(boolean skipMemberships) {
		this.skipMemberships = skipMemberships;
	}

	/**
	 * @return the tokenInfo
	 */
	@SensitiveTraceReturn
	public Map<String, Object> getTokenInfo() {
		return tokenInfo;
	}

	/**
	 * @param tokenInfo the tokenInfo to set
	 */
	public void setTokenInfo(Map<String, Object> tokenInfo) {
		this.tokenInfo = tokenInfo;
	}


	/**
	 * @return the authServerConfigured
	 */
	public boolean isAuthServerConfigured() {
		return authServerConfigured;
	}


	/**
	 * @param authServerConfigured the authServerConfigured to set
	 */
	public void setAuthServerConfigured(boolean authServerConfigured) {
		this.authServerConfigured = authServerConfigured;
	}


	/**
	 * @return the iqserviceHost
	 */
	public String getIqserviceHost() {
		return iqserviceHost;
	}


	/**
	 * @param iqserviceHost the iqserviceHost to set
	 */
	public void setIqserviceHost(String iqserviceHost) {
		this.iqserviceHost = iqserviceHost;
	}


	/**
	 * @return the iqservicePort
	 */
	public int getIqservicePort() {
		return iqservicePort;
	}


	/**
	 * @param iqservicePort the iqservicePort to set
	 */
	public void setIqservicePort(int iqservicePort) {
		// Zero, which is also the int default when no port is configured, becomes 5050. Any other
		// value, including a negative one, is stored as given.
		this.iqservicePort = iqservicePort == 0 ? 5050 : iqservicePort;
	}


	public int getConfigHash() {
		return configHash;
	}


	public void setConfigHash(int configHash) {
		this.configHash = configHash;
	}


	/**
	 * @return the enableTokenReutilization
	 */
	public boolean isEnableTokenReutilization() {
		return enableTokenReutilization;
	}


	/**
	 * @param enableTokenReutilization the enableTokenReutilization to set
	 */
	public void setEnableTokenReutilization(boolean enableTokenReutilization) {
		this.enableTokenReutilization = enableTokenReutilization;
	}


	/**
	 * @return the provisioingRetryErrors
	 */
	public List<String> getProvisioingRetryErrors() {
		return provisioingRetryErrors;
	}


	/**
	 * @param provisioingRetryErrors the provisioingRetryErrors to set
	 */
	public void setProvisioingRetryErrors(List<String> provisioingRetryErrors) {
		this.provisioingRetryErrors = provisioingRetryErrors;
	}


	/**
	 * @param errMsg the provisioingRetryError to add
	 */
	public void addProvisioningRetryError(String errMsg) {
		// Created on first use. Once a list exists, including one passed to
		// setProvisioingRetryErrors, new messages are appended to it, and duplicates are kept.
		if (provisioingRetryErrors == null) {
			provisioingRetryErrors = new ArrayList<>();
		}
		provisioingRetryErrors.add(errMsg);
	}


	/**
	 * @return the useFixedRetryInterval
	 */
	public boolean isUseFixedRetryInterval() {
		return useFixedRetryInterval;
	}


	/**
	 * @param useFixedRetryInterval the useFixedRetryInterval to set
	 */
	public void setUseFixedRetryInterval(boolean useFixedRetryInterval) {
		this.useFixedRetryInterval = useFixedRetryInterval;
	}


	/**
	 * @return the retryAfter
	 */
	public boolean isRetryAfter() {
		return retryAfter;
	}


	/**
	 * @param retryAfter the retryAfter to set
	 */
	public void setRetryAfter(boolean retryAfter) {
		this.retryAfter = retryAfter;
	}


	/**
	 * @return the fixedRetryInterval
	 */
	public int getFixedRetryInterval() {
		return fixedRetryInterval;
	}


	/**
	 * @param fixedRetryInterval the fixedRetryInterval to set
	 */
	public void setFixedRetryInterval(int fixedRetryInterval) {
		this.fixedRetryInterval = fixedRetryInterval;
	}

	/**
	 * @return the teamsConfiguration
	 */
	public String getTeamsConfiguration() {
		return teamsConfiguration;
	}

	/**
	 * @param teamsConfiguration the teamsConfiguration to set
	 */
	public void setTeamsConfiguration(String teamsConfiguration) {
		this.teamsConfiguration = teamsConfiguration;
	}

	/**
	 * The map must not be null, since the three getters below call get on it directly.
	 */
	public void setResourceMap(Map<String, String> resourceMap) {
		this.resourceMap = resourceMap;
	}

	public String getResourceBase(String api) {
		// The key is the API name plus a fixed suffix. For example, the default API "azureADGraph"
		// is looked up as "azureADGraphResourceBase". A name with no entry gives null.
		return resourceMap.get(api + "ResourceBase");
	}

	public String getTokenBase(String api) {
		return resourceMap.get(api + "TokenBase");
	}

	public String getScope(String api) {
		return resourceMap.get(api + "Scope");
	}

	public String getPrivatekey() {
		return privatekey;
	}

	public void setPrivatekey(String privatekey) {
		this.privatekey = privatekey;
		LogContext.addSensitiveValue(this.privatekey);
	}

	public String getPrivatekeyPassword() {
		return privatekeyPassword;
	}

	public void setPrivatekeyPassword(String privatekeyPassword) {
		this.privatekeyPassword = privatekeyPassword;
		LogContext.addSensitiveValue(this.privatekeyPassword);
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
		LogContext.addSensitiveValue(this.certificate);
	}

	/**
	 * @return the refreshToken
	 */
	public String getRefreshToken() {
		return refreshToken;
	}


	/**
	 * @param refreshToken the refreshToken to set
	 */
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		LogContext.addSensitiveValue(refreshToken);
	}


	/**
	 * @return the manageExchangeOnline
	 */
	public boolean isManageExchangeOnline() {
		return manageExchangeOnline;
	}

	/**
	 * @param manageExchangeOnline the manageExchangeOnline to set
	 */
	public void setManageExchangeOnline(boolean manageExchangeOnline) {
		this.manageExchangeOnline = manageExchangeOnline;
	}

	/**
	 * @return the makeOneRequestPerExchangeAttr
	 */
	public boolean isMakeOneRequestPerExchangeAttr() {
		return makeOneRequestPerExchangeAttr;
	}

	/**
	 * @param makeOneRequestPerExchangeAttr the makeOneRequestPerExchangeAttr to set
	 */
	public void setMakeOneRequestPerExchangeAttr(boolean makeOneRequestPerExchangeAttr) {
		this.makeOneRequestPerExchangeAttr = makeOneRequestPerExchangeAttr;
	}



	/**
	 * @return the performGetObjectForEXOAttributes
	 */
	public boolean isPerformGetObjectForEXOAttributes() {
		return performGetObjectForEXOAttributes;
	}

	/**
	 * @param performGetObjectForEXOAttributes the performGetObjectForEXOAttributes to set
	 */
	public void setPerformGetObjectForEXOAttributes(boolean performGetObjectForEXOAttributes) {
		this.performGetObjectForEXOAttributes = performGetObjectForEXOAttributes;
	}

	/**
	 * @return the exchangeEnvironmentName
	 */
	public String getExchangeEnvironmentName() {
		return exchangeEnvironmentName;
	}

	/**
	 * @param exchangeEnvironmentName the exchangeEnvironmentName to set
	 */
	public void setExchangeEnvironmentName(String exchangeEnvironmentName) {
		this.exchangeEnvironmentName = exchangeEnvironmentName;
	}

	/**
	 * @return the useMSGraphAPI
	 */
	public boolean getUseMSGraphAPI() {
		return useMSGraphAPI;
	}

	/**
	 * @param useMSGraphAPI the useMSGraphAPI to set
	 */
	public void setUseMSGraphAPI(boolean useMSGraphAPI) {
		this.useMSGraphAPI = useMSGraphAPI;
	}

	/**
	 * @return the API
	 */
	public String getAPI() {
		return API;
	}

	/**
	 * @param aPI the API to set
	 */
	public void setAPI(String aPI) {
		API = aPI;
	}

	/**
	 * @return the enableAzureManagement
	 */
	public boolean isEnableAzureManagement() {
		return enableAzureManagement;
	}

	/**
	 * @param enableAzureManagement the enableAzureManagement to set
	 */
	public void setEnableAzureManagement(boolean enableAzureManagement) {
		this.enableAzureManagement = enableAzureManagement;
	}

	/**
	 * Basic configuration validation
	 *
	 * @throws ConnectorException if configuration has any problems
	 */
	public void validate() throws ConnectorException {
		// Both the list and the candidate are wrapped in pipes, so only a whole name matches. A
		// fragment such as "CREDENTIALS" is rejected. An empty grant type gives "||" and a null
		// one gives "|null|", and neither occurs in the list.
		if (!"|SAML_BEARER_ASSERTION|CLIENT_CREDENTIALS|CERTIFICATE_CREDENTIALS|REFRESH_TOKEN|".contains("|" + grantType + "|")) {
			throw new ConnectorException("azuread_validation_err_incorrect_grant_type");
		}

		// The client secret is required for every accepted grant type except certificate
		// credentials.
		if (Util.isNullOrEmpty(clientID) || (!"CERTIFICATE_CREDENTIALS".equals(grantType) && Util.isNullOrEmpty(clientSecret)) || Util.isNullOrEmpty(domain)) {
			throw new ConnectorException("azuread_validation_err_missing_config_attr");
		}
		// Any value given to setAuthServerConfigured earlier is discarded here. The flag is true
		// only for the SAML bearer grant, and it is set even when the check below then throws.
		setAuthServerConfigured("SAML_BEARER_ASSERTION".equals(grantType));
		// Only the SAML bearer grant needs these four values. Other grant types skip this check.
		if (authServerConfigured && (Util.isNullOrEmpty(authURL) || Util.isNullOrEmpty(samlRequestBody)
			|| Util.isNullOrEmpty(username) || Util.isNullOrEmpty(password))) {
			throw new ConnectorException("azuread_validation_err_missing_auth_server_config_attr");
		}
	}

	@Override
	public int hashCode() {
		// Only endpoint and credential fields are included. Changing settings such as pageSize,
		// the retry values or the feature flags leaves the hash unchanged. Null fields add 0. Each
		// step multiplies the running result by 31, so reordering these lines changes the value.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((authURL == null) ? 0 : authURL.hashCode());
		result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
		result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((privatekey == null) ? 0 : privatekey.hashCode());
		result = prime * result + ((privatekeyPassword == null) ? 0 : privatekeyPassword.hashCode());
		result = prime * result + ((refreshToken == null) ? 0 : refreshToken.hashCode());
		result = prime * result + ((samlRequestBody == null) ? 0 : samlRequestBody.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}
}
