package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.tools.Util;

/**
 * Azure Connector
 */
public class AzureADConnector extends AbstractIQserviceConnector {
	private int returnNullROAfter;
	private int _pageSize;
	private String _skipToken;
	private int _maxReadRetryCount;
	private int _createAccountTimelag;
	private int defaultCreateGroupTimelag;
	private static String DEFAULT_API_VERSION;
	private static String DEFAULT_MSGRAPH_VERSION;
	private int _maxReadTimeout;
	boolean _first;
	private ArrayList<String> _schemaAttributes;
	private ArrayList<String> b2cSchemaAttributes;
	private HashMap<String, String> b2cSchemaAttributesMap;
	private List<String> _retryableErrorsOnAgg;

	private ConfigurationDetails configDetails;

	private AccessTokenManager tokenManager;
	Map<String, Set> membershipData;
	Map<String, Map> mailboxAttrData;
	List<String> exoAttrList;
	boolean isSharedMailboxAttrPresent;

	String iqserviceRequestID;
	private Map<String, Map<String, Object>> riskyUsersMap;
	private static ConnectorLogger logger;

	/**
	 * Fetches the Exchange Online attributes for the given user objects and
	 * returns the mailbox attributes.
	 */
	private Map<String, Map> performEXODataAggregation(List<Map<String, Object>> objectList) throws Exception {
			List userObjectIDList = new ArrayList();
			Map mailboxAttributes = new HashMap();

			// The account schema is read only on the first call. Later pages reuse the cached
			// list, which is null when the schema has no EXO_ attributes.
			if (this._first) {
				this.exoAttrList = getListOfEXOAttributeFromSchema(true);
			}

			// Even with no EXO_ attributes, the first call still goes to Exchange when the schema
			// has sharedMailbox.
			if ((!Util.isEmpty(this.exoAttrList)) || ((this.isSharedMailboxAttrPresent) && (this._first))) {
				for (Map userMap : objectList) {
					String objectId = (String) userMap.get("objectId");
					userObjectIDList.add(objectId);
				}

				ExchangeOnlineRequestHandler handler = null;
				Map responseDataMap = null;
				handler = getExchangeOnlineRequestHandler(false);
				if (this.iqserviceRequestID != null) {
					handler.setIqserviceRequestID(this.iqserviceRequestID);
				}

				if ("iterate".equals(getOperation())) {
					// The third argument is true while a skip token is held, meaning more pages of
					// users follow.
					responseDataMap = handler.iterate(userObjectIDList, this._first, this._skipToken != null);
				} else if (("getObject".equals(getOperation())) && (!Util.isEmpty(objectList))) {
					if (this.configDetails.isPerformGetObjectForEXOAttributes()) {
						perfromGetObjectForExchangeAttribute(objectList.get(0), (String) objectList.get(0).get("objectId"));
					} else {
						getExchangeAttributesFromDatabase(objectList.get(0), (String) objectList.get(0).get("objectId"));
					}
				}

				// The getObject branch never sets responseDataMap, so that path returns whatever
				// the mailboxAttrData field holds.
				mailboxAttributes = responseDataMap != null ? (HashMap) responseDataMap.get("mailBoxAttributesMap") : this.mailboxAttrData;

				// Membership data is replaced only on the first call. Later pages keep the map
				// from the first response.
				if (this._first) {
					this.membershipData = (responseDataMap != null ? (HashMap) responseDataMap
							.get("membershipData") : this.membershipData);
				}

			}

			return mailboxAttributes;
	}

	private List<String> getListOfEXOAttributeFromSchema(boolean filterPrefix) {

			List representableExchangeOnlineAttributes = new ArrayList();
			try {
				List<String> attributeNames = getSchema("account").getAttributeNames();
				// This flag is set as a side effect. If the account schema is missing, it keeps
				// its previous value.
				this.isSharedMailboxAttrPresent = attributeNames.contains("sharedMailbox");
				for (String attrName : attributeNames) {
					if (attrName.startsWith("EXO_")) {
						// With filterPrefix, "EXO_Alias" becomes "Alias". Without it, the full
						// name is kept.
						attrName = filterPrefix ? attrName.substring("EXO_".length()) : attrName;
						representableExchangeOnlineAttributes.add(attrName);
					}
				}
			} catch (SchemaNotDefinedException snde) {
				this.logger.error(() -> "Schema for object type account not found");
			}
			// Returns null rather than an empty list when no EXO_ attributes exist.
			List attrList = representableExchangeOnlineAttributes.size() > 0 ? representableExchangeOnlineAttributes
					: null;
			return attrList;
	}

	/**
	 * Method used in aggregation and GetObject Creates a user object with uniformly
	 * formatted values/object(s) to be used by IIQ Parameters: Map with the user
	 * data User object
	 *
	 * Returns: Map containing the user data in an Object with attributes in
	 * Object(s)
	 */
	private Map<String, Object> buildUserObject(Map<String, Object> userMap) throws Exception {

		this.logger.debug(() -> "Enter buildUserObject");

		// Check if the customer requested the AssignedPlans and license
		if ((this._schemaAttributes.contains("assignedPlans")) || (this._schemaAttributes.contains("assignedLicenses")))
			userMap = getLicense(userMap, false);

		// Check if the group membership and role is requested for the user
		if (((this._schemaAttributes.contains("groups")) || (this._schemaAttributes.contains("roles"))
				|| (this._schemaAttributes.contains("servicePrincipals"))) && (!this.configDetails.isSkipMemberships())) {
			// License, membership and risk data are merged before the schema filter below, so they
			// are kept only if the schema asks for them.
			userMap = processGroupMembership(userMap);
		}

		if ((isRiskyUserAttributesAddedInAccountSchema()) && (!Util.isEmpty(this.riskyUsersMap))) {
			if ((userMap.get("userPrincipalName") != null)
					&& (this.riskyUsersMap.get(userMap.get("userPrincipalName")) != null)) {
				// Risk data is keyed by userPrincipalName. A user with no principal name or no
				// entry gets nothing added.
				userMap.putAll(this.riskyUsersMap.get(userMap.get("userPrincipalName")));
			}
		}

		// The keys are copied so that entries can be removed while looping.
		List<String> userKeys = new ArrayList(userMap.keySet());
		for (String key : userKeys) {
			// Drops any key that is in neither the account schema nor the B2C attribute list, and
			// any key whose value is null.
			if ((!this._schemaAttributes.contains(key)) && (!this.b2cSchemaAttributes.contains(key))) {
				userMap.remove(key);
			} else if (userMap.get(key) == null) {
				userMap.remove(key);
			}
		}

		// B2C attributes are renamed to their mapped names after filtering, so the new names need
		// not be in the schema.
		for (String b2cAttribute : this.b2cSchemaAttributes)
			if (userMap.containsKey(b2cAttribute)) {
				Object attributeValue = userMap.get(b2cAttribute);
				userMap.remove(b2cAttribute);
				userMap.put(this.b2cSchemaAttributesMap.get(b2cAttribute), attributeValue);
			}

		// The manager arrives as a map. It is replaced by its userPrincipalName, or removed when
		// that is empty.
		if (userMap.containsKey("manager")) {
			Map managerValue = (Map) userMap.get("manager");
			String managers = (String) managerValue.get("userPrincipalName");

			if (Util.isNotNullOrEmpty(managers))
				userMap.put("manager", managers);
			else {
				userMap.remove("manager");
			}
		}

		if (userMap.containsKey("accountEnabled")) {
			// Null values were removed above, so the unboxing never sees null here. IIQDisabled is
			// set only when accountEnabled is a schema attribute.
			userMap.put("IIQDisabled", !(Boolean) userMap.get("accountEnabled"));
		}

		this.logger.debug(() -> "Exit buildUserObject");
		return userMap;
	}

	/**
	 * Method: isRiskyUserAttributesAddedInAccountSchema Validates if the Risky User
	 * attributes are defined in the Account Schema
	 *
	 * Returns: true if Risky User Attributes present in the Schema otherwise false
	 */
	private boolean isRiskyUserAttributesAddedInAccountSchema() {
		boolean riskyUserAttributes = false;
		if ((this._schemaAttributes.contains("riskLevel")) || (this._schemaAttributes.contains("riskState"))
				|| (this._schemaAttributes.contains("riskDetail"))
				|| (this._schemaAttributes.contains("riskLastUpdatedDateTime"))) {
			riskyUserAttributes = true;
		}
		return riskyUserAttributes;
	}

	public AccessToken generateAccessToken(String resourceAPI, boolean forceRegenrate) throws Exception {
		new AccessToken();
		// Configuration is re-read from the attributes on every token request.
		initialize();
		this.tokenManager.setResourceAPI(resourceAPI);
		this.tokenManager.regenerateToken(forceRegenrate);
		return this.tokenManager.getAccessToken();
	}

	private void initialize() throws ConnectorException {
		this.logger.debug(() -> "Enter init");
		this.configDetails.setClientID(getStringAttribute("clientID"));
		this.configDetails.setClientSecret(getStringAttribute("clientSecret"));
		this.configDetails.setDomain(getStringAttribute("domainName"));
		this.configDetails.setAuthURL(getStringAttribute("authURL"));
		this.configDetails.setSamlRequestBody(getStringAttribute("samlRequestBody"));
		this.configDetails.setUsername(getStringAttribute("username"));
		this.configDetails.setPassword(getStringAttribute("password"));
		this.configDetails.setCertificate(getStringAttribute("clientCertificate"));
		this.configDetails.setPrivatekey(getStringAttribute("private_key"));
		this.configDetails.setPrivatekeyPassword(getStringAttribute("privateKeyPassword"));
		this.configDetails.setRefreshToken(getStringAttribute("refresh_token"));

		Map tokenURLs = new HashMap();

		String tokenURL = getStringAttribute("msgraphTokenURL");
		if (Util.isNotNullOrEmpty(tokenURL)) {
			tokenURLs.put("msGraph", tokenURL);
		}

		tokenURL = getStringAttribute("azureadTokenURL");
		if (Util.isNotNullOrEmpty(tokenURL)) {
			tokenURLs.put("azureADGraph", tokenURL);
		}

		String pageSize = getStringAttribute("pageSize");
		// A value of "100" gives 100. An empty or absent value keeps the current field value.
		// Non-numeric text throws NumberFormatException.
		this._pageSize = (Util.isNotNullOrEmpty(pageSize) ? Integer.parseInt(pageSize) : this._pageSize);
		this.configDetails.setPageSize(this._pageSize);

		this.configDetails.setUseMSGraphAPI(getBooleanAttribute("useMSGraphAPI"));

		String apiVersion = getStringAttribute("api-version");

		// With MS Graph enabled, the api-version read above is discarded in favour of
		// msgraph-api-version.
		if (this.configDetails.getUseMSGraphAPI()) {
			apiVersion = getStringAttribute("msgraph-api-version");
			apiVersion = Util.isNotNullOrEmpty(apiVersion) ? apiVersion : DEFAULT_MSGRAPH_VERSION;
			this.configDetails.setAPI("msGraph");
		} else {
			apiVersion = Util.isNotNullOrEmpty(apiVersion) ? apiVersion : DEFAULT_API_VERSION;
		}

		this.configDetails.setApiVersion(apiVersion);

		String createAccountTimelag = getStringAttribute("createAccountTimelag");
		// Same rule as pageSize: when the attribute is empty or absent, the field keeps its
		// current value.
		this._createAccountTimelag = (Util.isNotNullOrEmpty(createAccountTimelag)
				? Integer.parseInt(createAccountTimelag)
				: this._createAccountTimelag);
		this.configDetails.setCreateAccountTimelag(this._createAccountTimelag);

		String createGroupTimelag = getStringAttribute("createGroupTimelag");
		this.configDetails.setCreateGroupTimelag(
				Util.isNotNullOrEmpty(createGroupTimelag) ? Integer.parseInt(createGroupTimelag)
						: this.defaultCreateGroupTimelag);

		// When the attribute is absent, the previously held list is passed on unchanged.
		if (getListAttribute("retryableErrorsOnAgg") != null) {
			this._retryableErrorsOnAgg = getListAttribute("retryableErrorsOnAgg");
		}

		this.configDetails.setRetryableErrorsOnAgg(this._retryableErrorsOnAgg);

		if (getListAttribute("provisioningRetryErrors") != null) {
			this.configDetails.setProvisioingRetryErrors(getListAttribute("provisioningRetryErrors"));
		}

		String maxRetryCont = getStringAttribute("maxRetryCount");
		this._maxReadRetryCount = (Util.isNotNullOrEmpty(maxRetryCont) ? Integer.parseInt(maxRetryCont)
				: this._maxReadRetryCount);
		this.configDetails.setMaxRetryCount(this._maxReadRetryCount);

		// Max read timeout
		String strMaxReadTimeout = getStringAttribute("maxReadTimeout");
		this._maxReadTimeout = (Util.isNotNullOrEmpty(strMaxReadTimeout) ? Integer.parseInt(strMaxReadTimeout)
				: this._maxReadTimeout);
		this.configDetails.setMaxReadTimeout(this._maxReadTimeout);

		String strReturnNullROAfter = getStringAttribute("returnNullROAfter");
		this.returnNullROAfter = (Util.isNotNullOrEmpty(strReturnNullROAfter) ? Integer.parseInt(strReturnNullROAfter)
				: this.returnNullROAfter);
		this.configDetails.setReturnNullROAfter(this.returnNullROAfter);

		String teamsConf = getStringAttribute("teamsConfiguration");
		if (Util.isNotNullOrEmpty(teamsConf)) {
			this.configDetails.setTeamsConfiguration(teamsConf);
		}
		AbstractIQserviceConnector.IQServiceInfo iqservice = getIQServiceInfoInstance();

		this.configDetails.setIqserviceHost(iqservice.getIQServiceHost());
		this.configDetails.setIqservicePort(iqservice.getIQServicePort());

		this.configDetails.setContinueOnError(getBooleanAttribute("continueOnError"));

		this.configDetails.setAggregateAllGroups(getBooleanAttribute("aggregateAllGroups"));

		this.configDetails.setManageO365Groups(getBooleanAttribute("manageO365Groups"));

		this.configDetails.setSkipMailEnabledGroup(getBooleanAttribute("skipMailEnabledGroup"));

		this.configDetails.setB2CTenant(getBooleanAttribute("isB2CTenant"));

		this.configDetails.setManageExchangeOnline(getBooleanAttribute("manageExchangeOnline"));

		boolean fetchB2CMembership = getBooleanAttribute("fetchB2CMemberships");
		// Memberships are skipped only for a B2C tenant that has not asked to fetch them. Non-B2C
		// tenants always fetch memberships.
		boolean skipMemberships = (!fetchB2CMembership) && (this.configDetails.isB2CTenant());
		this.configDetails.setSkipMemberships(skipMemberships);

		String grantType = getStringAttribute("grantType");
		this.logger.info(() -> new StringBuilder().append("Selected Grant Type : ").append(grantType).toString());
		if (Util.isNotNullOrEmpty(grantType)) {
			this.configDetails.setGrantType(grantType);
		}

		// Saved token info brings its own hash from tokenHash. Otherwise the hash is taken from
		// the configuration as filled so far.
		String tokenInfo = getStringAttribute("oauth_token_info");
		if (Util.isNotNullOrEmpty(tokenInfo)) {
			try {
				this.configDetails.setTokenInfo((Map) JsonUtil.parse(tokenInfo));
				this.configDetails.setConfigHash(getIntAttribute("tokenHash"));
			} catch (Exception e) {
				this.logger.info(() -> "OAuth Token Info Object parsing failed.");
			}
		} else {
			this.configDetails.setConfigHash(this.configDetails.hashCode());
		}

		this.iqserviceRequestID = getStringAttribute("IQServiceRequestId");

		this.configDetails.setEnableTokenReutilization(getBooleanAttribute("enableTokenReuse"));

		this.configDetails.setMakeOneRequestPerExchangeAttr(getBooleanAttribute("makeOneRequestPerExchangeAttr"));

		this.configDetails
				.setPerformGetObjectForEXOAttributes(getBooleanAttribute("performGetObjectForEXOAttributes"));

		this.configDetails.setEnableAzureManagement(getBooleanAttribute("enableAzureManagement"));

		String exchangeEnvName = getStringAttribute("ExchangeEnvironmentName");
		if (Util.isNotNullOrEmpty(exchangeEnvName)) {
			this.configDetails.setExchangeEnvironmentName(exchangeEnvName);
		}
		// Resource details and the token manager come last, after every configuration value is in
		// place.
		populateResourceDetails();
		this.tokenManager = AccessTokenManager.getTokenManager(this, this.configDetails);
	}
}
