package branobex.connector.sharepointonline.sharepointauthentication;

import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.List;

@Untraced
public class ApplicationConfigurationDetails {

	private String clientID;
	private String clientSecret;
	private String sharepointDomain;
	private String grantType;
	private int pageSize;
	private boolean allSites;
	private List<String> includeSites;
	private List<String> excludeSites;
	private List<String> userExclusionList;
	private boolean skipDomainGroups;
	private int rowLimit;
	private String siteCollectionFilter;
	private int queryTimeout;
	private int poolSize;
	private String iqServiceHost;
	private int iqServicePort;
	private String iqServiceUser;
	private String iqServicePassword;
	private boolean useTLSForIQService;
	private String RefreshToken;
	private String privateKey;
	private String privateKeyPassword;
	private String certificate;
	private String authURL;
	private String username;
	private String password;
	private String samlRequest;
	private String tokenURL;
	private String tenantId;
	private String resourceTenantId;

	public ApplicationConfigurationDetails() {

		this.grantType = "CLIENT_CREDENTIALS";
		this.allSites = true;
		this.includeSites = new ArrayList<>();
		this.excludeSites = new ArrayList<>();
		this.userExclusionList = new ArrayList<>();
		this.skipDomainGroups = true;
		this.rowLimit = 450;
		this.queryTimeout = 60000;
		this.poolSize = 5;
	}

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
	@SensitiveTraceReturn
	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * @param clientSecret the clientSecret to set
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * @return the sharepointDomain
	 */
	public String getSharepointDomain() {
		return sharepointDomain;
	}

	/**
	 * @param sharepointDomain the sharepointDomain to set
	 */
	public void setSharepointDomain(String sharepointDomain) {
		this.sharepointDomain = sharepointDomain;
	}

	/**
	 * @return the grantType
	 */
	public String getGrantType() {
		return grantType;
	}

	/**
	 * @param authProtocol the grantType to set
	 */
	public void setGrantType(String authProtocol) {
		this.grantType = authProtocol;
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
	 * @return the allSites
	 */
	public boolean isAllSites() {
		return allSites;
	}

	/**
	 * @param allSites the allSites to set
	 */
	public void setAllSites(boolean allSites) {
		this.allSites = allSites;
	}

	/**
	 * @return the includeSites
	 */
	public List<String> getIncludeSites() {
		return includeSites;
	}

	/**
	 * @param includeSites the includeSites to set
	 */
	public void setIncludeSites(List<String> includeSites) {
		this.includeSites = includeSites;
	}

	/**
	 * @return the excludeSites
	 */
	public List<String> getExcludeSites() {
		return excludeSites;
	}

	/**
	 * @param excludeSites the excludeSites to set
	 */
	public void setExcludeSites(List<String> excludeSites) {
		this.excludeSites = excludeSites;
	}

	/**
	 * @return the userExclusionList
	 */
	public List<String> getUserExclusionList() {
		return userExclusionList;
	}

	/**
	 * @param userExclusionList the userExclusionList to set
	 */
	public void setUserExclusionList(List<String> userExclusionList) {
		this.userExclusionList = userExclusionList;
	}

	/**
	 * @return the skipDomainGroups
	 */
	public boolean isSkipDomainGroups() {
		return skipDomainGroups;
	}

	/**
	 * @param skipDomainGroups the skipDomainGroups to set
	 */
	public void setSkipDomainGroups(boolean skipDomainGroups) {
		this.skipDomainGroups = skipDomainGroups;
	}

	/**
	 * @return the rowLimit
	 */
	public int getRowLimit() {
		return rowLimit;
	}

	/**
	 * @param rowLimit the rowLimit to set
	 */
	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}

	/**
	 * @return the siteCollectionFilter
	 */
	public String getSiteCollectionFilter() {
		return siteCollectionFilter;
	}

	/**
	 * @param siteCollectionFilter the siteCollectionFilter to set
	 */
	public void setSiteCollectionFilter(String siteCollectionFilter) {
		this.siteCollectionFilter = siteCollectionFilter;
	}

	/**
	 * @return the queryTimeout
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * @param queryTimeout the queryTimeout to set
	 */
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	/**
	 * @return the poolSize
	 */
	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * @param poolSize the poolSize to set
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * @return the iqServiceHost
	 */
	public String getIqServiceHost() {
		return iqServiceHost;
	}

	/**
	 * @param iqServiceHost the iqServiceHost to set
	 */
	public void setIqServiceHost(String iqServiceHost) {
		this.iqServiceHost = iqServiceHost;
	}

	/**
	 * @return the iqServicePort
	 */
	public int getIqServicePort() {
		return iqServicePort;
	}

	/**
	 * @param iqServicePort the iqServicePort to set
	 */
	public void setIqServicePort(int iqServicePort) {
		this.iqServicePort = iqServicePort;
	}

	/**
	 * @return the iqServiceUser
	 */
	public String getIqServiceUser() {
		return iqServiceUser;
	}

	/**
	 * @param iqServiceUser the iqServiceUser to set
	 */
	public void setIqServiceUser(String iqServiceUser) {
		this.iqServiceUser = iqServiceUser;
	}

	/**
	 * @return the iqServicePassword
	 */
	public String getIqServicePassword() {
		return iqServicePassword;
	}

	/**
	 * @param iqServicePassword the iqServicePassword to set
	 */
	public void setIqServicePassword(String iqServicePassword) {
		this.iqServicePassword = iqServicePassword;
	}

	/**
	 * @return the useTLSForIQService
	 */
	public boolean isUseTLSForIQService() {
		return useTLSForIQService;
	}

	/**
	 * @param useTLSForIQService the useTLSForIQService to set
	 */
	public void setUseTLSForIQService(boolean useTLSForIQService) {
		this.useTLSForIQService = useTLSForIQService;
	}

	/**
	 * @return the refreshToken
	 */
	@SensitiveTraceReturn
	public String getRefreshToken() {
		return RefreshToken;
	}

	/**
	 * @param refreshToken the refreshToken to set
	 */
	public void setRefreshToken(String refreshToken) {
		RefreshToken = refreshToken;
	}

	public String getPrivateKey() {
		return this.privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;

	}

	public String getPrivateKeyPassword() {
		return this.privateKeyPassword;
	}

	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}

	public String getCertificate() {
		return this.certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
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
	}

	/**
	 * @return the samlRequest
	 */
	public String getSamlRequest() {
		return samlRequest;
	}

	/**
	 * @param samlRequest the samlRequest to set
	 */
	public void setSamlRequest(String samlRequest) {
		this.samlRequest = samlRequest;
	}

	/**
	 * @return the tokenURL
	 */
	public String getTokenURL() {
		return tokenURL;
	}

	/**
	 * Builds the token URL for the configured grant type.
	 *
	 * @param tenantId the tenant id used by the client and certificate credential grants
	 * @throws Exception if the grant type is unknown
	 */
	public void setTokenURL(String tenantId)
			throws Exception {

		switch (this.grantType) {
			case "CLIENT_CREDENTIALS":

				this.tokenURL = "https://accounts.accesscontrol.windows.net/<TenantId>/tokens/OAuth/2".replace(
						"<TenantId>",
						tenantId);
				break;

			case "SAML_BEARER_ASSERTION":
				this.tokenURL = "https://login.microsoftonline.com/<TenantId>/oauth2/v2.0/token".replace("<TenantId>",
						this.sharepointDomain.replace("sharepoint.com", "onmicrosoft.com"));

				break;
			case "REFRESH_TOKEN":
				this.tokenURL = "https://login.microsoftonline.com/<TenantId>/oauth2/v2.0/token".replace("<TenantId>",
						this.sharepointDomain.replace("sharepoint.com", "onmicrosoft.com"));
				break;
			case "CERTIFICATE_CREDENTIALS":
				this.tokenURL = "https://login.microsoftonline.com/<TenantId>/oauth2/v2.0/token".replace("<TenantId>",
						tenantId);
				break;
			default:
				throw new Exception("error_spo_invalid_grant_type: " + this.grantType);
		}
	}

	public String getTenantId() {
		return this.tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getResourceTenantId() {
		return this.resourceTenantId;
	}

	public void setResourceTenantId(String resourceTenant) {
		this.resourceTenantId = resourceTenant;

	}

	@Override
	public String toString() {
		return "ApplicationConfigurationDetails [clientID=" + clientID + ", clientSecret="
				+ "****" +
				", sharepointDomain=" + sharepointDomain + ", grantType=" + grantType + ", pageSize=" + pageSize
				+ ", allSites=" + allSites + ", includeSites=" + includeSites + ", excludeSites="
				+ excludeSites + ", userExclusionList=" + userExclusionList + ", skipDomainGroups="
				+ skipDomainGroups + ", rowLimit=" + rowLimit + ", siteCollectionFilter=" + siteCollectionFilter
				+ ", queryTimeout=" + queryTimeout + ", poolSize=" + poolSize
				+ ", iqServiceHost=" + iqServiceHost + ", iqServicePort=" + iqServicePort + ", iqServiceUser="
				+ iqServiceUser + ", iqServicePassword=" + "*********"
				+ ", useTLSForIQService=" + useTLSForIQService + ", RefreshToken=" + "*******" + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((RefreshToken == null) ? 0 : RefreshToken.hashCode());
		result = prime * result + (allSites ? 1231 : 1237);
		result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
		result = prime * result
				+ ((clientSecret == null) ? 0 : clientSecret.hashCode());
		result = prime * result + ((excludeSites == null) ? 0 : excludeSites.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((includeSites == null) ? 0 : includeSites.hashCode());
		result = prime * result + ((iqServiceHost == null) ? 0 : iqServiceHost.hashCode());
		result = prime * result + ((iqServicePassword == null) ? 0 : iqServicePassword.hashCode());
		result = prime * result + iqServicePort;
		result = prime * result + ((iqServiceUser == null) ? 0 : iqServiceUser.hashCode());
		result = prime * result + pageSize;
		result = prime * result + poolSize;
		result = prime * result + queryTimeout;
		result = prime * result + rowLimit;
		result = prime * result + ((sharepointDomain == null) ? 0 : sharepointDomain.hashCode());
		result = prime * result + ((siteCollectionFilter == null) ? 0 : siteCollectionFilter.hashCode());
		result = prime * result + (skipDomainGroups ? 1231 : 1237);
		result = prime * result + (useTLSForIQService ? 1231 : 1237);
		result = prime * result + ((userExclusionList == null) ? 0 : userExclusionList.hashCode());
		return result;
	}

}
