package branobex.connector;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.Schema;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private String _skipToken;
	private Map _jsonObject;
	private static String DEFAULT_MS_VERSION;
	boolean _stop;
	private String _objectType;
	boolean _removeMailEnabledSecurityGroup;
    /**
	 * Configuration details
	 */
	private ConfigurationDetails configDetails;
	Map<String, Set> membershipData;
	List<String> exoAttrList;
	boolean isSharedMailboxAttrPresent;
	private Map<String, branobex.object.ResourceObject> _objects;
    private static ConnectorLogger logger;
	private ExchangeOnlineRequestHandler exoRequestHandler;

	private void updateDeltaLinkForMSGraphAPI(){
		// Update Delta links
		logger.debug(() -> "Inside update delta link for MSGraph");
		RequestDetails reqDetails = null;
		try {
			switch(_objectType) {

				case "group":
					reqDetails = getRequestDetails("fetchGroupDeltaLink", null);
					String deltaLink = (String) performReadAndGetProperty(reqDetails.getEndpoint(), "@odata.deltaLink");
					if(Util.isNotNullOrEmpty(deltaLink)) {
						// Only the text after "deltatoken=" is kept, so a link ending in
						// "?$deltatoken=abc" stores "abc".
						setConnectorState("groupDeltaToken", deltaLink.substring(deltaLink.indexOf("deltatoken=")+"deltatoken=".length()));
					}
					break;

				case "account":
					reqDetails = getRequestDetails("fetchAccountDeltaLink", null);
					String accDeltaLink = (String) performReadAndGetProperty(reqDetails.getEndpoint(), "@odata.deltaLink");
					if(Util.isNotNullOrEmpty(accDeltaLink)) {
						setConnectorState("accountDeltaToken", accDeltaLink.substring(accDeltaLink.indexOf("deltatoken=")
								+"deltatoken=".length()));
					}
					// Account delta also records a group-membership delta token, so membership
					// changes can be read in the same delta pass.
					reqDetails = getRequestDetails("fetchGroupMembershipDeltaLink", null);
					String membershipDeltaLink = (String) performReadAndGetProperty(reqDetails.getEndpoint(), "@odata.deltaLink");
					if(Util.isNotNullOrEmpty(membershipDeltaLink)) {
						setConnectorState("groupMembershipDeltaToken", membershipDeltaLink.substring(membershipDeltaLink.indexOf("deltatoken=")+"deltatoken=".length()));
					}
					break;

				default :
					logger.info(() -> "Delta Aggregation is not supported by object type :"+ _objectType);
			}
			// This runs after the switch, so state is saved for unsupported types too. Any
			// exception skips the save and is only logged, so the caller never fails here.
			saveConnectorState();
		} catch (Exception e) {
			logger.warn(() -> "Excpetion occured while fetching delta link for "+ _objectType +" : "+ e);
		}
	}

	private Object performReadAndGetProperty(String url, String propertyName) throws ConnectorException, IOException {
		Object property = null;
		// The shared response map is emptied before each read, so keys from an earlier response
		// cannot leak into this result.
		if(_jsonObject != null)
			this._jsonObject.clear();
		processReadRequest(url);
		// The entries are copied so the value read below does not depend on later changes to the
		// shared map.
		Map objectMap = new HashMap(this._jsonObject);
		property = objectMap.get(propertyName);

		return property;
	}

	private void getMap() throws Exception {
		logger.debug(() -> "Inside getMap");
		Map objectMap = new HashMap();
		String nativeID = "";
		StringBuffer urlBuffer = new StringBuffer("");
		String nextLinkTag = "odata.nextLink";
		RequestDetails rs = null;
		Map<String, Map> mailboxAttributes = null;
		switch (_objectType) {
			case "account":
				rs = getRequestDetails("accountAggregation", null);
				break;
			case "servicePrincipal":
				rs = getRequestDetails("servicePrincipalAggregation", null);
				break;

			case "role": {
				// directory roles are read from the MS Graph base URL directly
				urlBuffer.append(this.configDetails.getResourceBase("msGraph")).append(DEFAULT_MS_VERSION).append("directoryRoles");
				nextLinkTag = "@odata.nextLink";
				break;
			}
			default:
				rs = getRequestDetails("groupAggregation", null);
				nextLinkTag = "@odata.nextLink";
				break;
		}

		if (rs != null) {
			urlBuffer.append(rs.getEndpoint());
			// For configured requests the paging key depends on the endpoint: MS Graph URLs use
			// "@odata.nextLink" and others use "odata.nextLink". This replaces the value chosen in
			// the switch.
			nextLinkTag = (rs.getEndpoint().contains(this.configDetails.getResourceBase("msGraph"))) ? "@odata.nextLink":"odata.nextLink";
		}
		if(Util.isNotNullOrEmpty(_skipToken)) {
			urlBuffer.append("&");
			// The skip token is appended with "&", so it joins a query string already on the URL.
			urlBuffer.append("$skiptoken="+_skipToken);
			logger.debug(() -> "skipToken is not null. Retrieving next page");
		}
		if( _jsonObject != null)
			this._jsonObject.clear();
		processReadRequest(urlBuffer.toString());

		objectMap = new HashMap(this._jsonObject);

		if(objectMap.containsKey(nextLinkTag) &&(objectMap.get(nextLinkTag).toString() != null)) {
			// A non-null token means another page follows. When none is found, line 203 sets _stop
			// to end paging.
			_skipToken = getSkipToken(objectMap.get(nextLinkTag).toString());
		}
		else {
			_skipToken = null;
			logger.debug(() -> "skipToken is null");
		}
		List<Map<String, Object>> objectList = null;
		objectList = (List<Map<String, Object>>) objectMap.get("value");
		if (!Util.isEmpty(objectList) && "account".equalsIgnoreCase(_objectType) && this.configDetails.isManageExchangeOnline()){
			// Mailbox attributes are fetched once per page, only for accounts when Exchange Online
			// is managed.
			mailboxAttributes = performEXODataAggregation(objectList);
		}
		if (!Util.isEmpty(objectList)) {
			for (Map m : objectList) {
				Schema schema = getSchema(_objectType);
				String displayAttr = schema.getDisplayAttribute();
				String identityAttr = schema.getIdentityAttribute();
				String displayName = null;
				String userPrincipalName = (String)m.get("userPrincipalName");

				// Mailbox and shared-mailbox data are keyed by userPrincipalName and merged before
				// the build step, so the build step sees them.
				if (mailboxAttributes != null && mailboxAttributes.containsKey(userPrincipalName)) {
					m.putAll(mailboxAttributes.get(userPrincipalName));
				}

				if (this.membershipData != null && this.membershipData.containsKey(userPrincipalName)) {
					m.put("sharedMailbox", membershipData.get(userPrincipalName));
				}

				if (Util.isNotNullOrEmpty(displayAttr))
					displayName = (String) m.get(displayAttr);
				else
					displayName = (String) m.get("displayName");

				if (Util.isNotNullOrEmpty(identityAttr))
					nativeID = (String) m.get(identityAttr);
				// If no identity value is found, fall back to "id" for groups and roles and to
				// "objectId" for others.
				if (Util.isNullOrEmpty(nativeID))
					if (_objectType.equalsIgnoreCase("group") || _objectType.equalsIgnoreCase("role"))
						nativeID = (String) m.get("id");
					else
						nativeID = (String) m.get("objectId");

				try {
					if (_objectType.equalsIgnoreCase("account")){
						m = buildUserObject(m);
					}
					else if(_objectType.equalsIgnoreCase("group") && configDetails.isSkipMailEnabledGroup() && _removeMailEnabledSecurityGroup &&
							((Boolean)m.get("securityEnabled") && (Boolean)m.get("mailEnabled"))){
						continue;
					}
					else {
						m = buildGroupObject(m);
					}
				}catch(ObjectNotFoundException onfex){
					String objectDisplayName = m.containsKey("displayName")? (String) m.get("displayName"):null;
					logger.warn(()->"ObjectNotFound error occurred while building object for :"+objectDisplayName);
				}catch(Exception ex){
					String objectDisplayName = m.containsKey("displayName")? (String) m.get("displayName"):null;
					logger.error(()->"Error occurred while building object: "+objectDisplayName, ex);
					if(configDetails.isContinueOnError()){
						logger.info(()-> "continueOnError  is set to true, skipping object build for: "+objectDisplayName);
						continue;
					}
					else{
						// Without continueOnError, one bad object aborts the whole page.
						throw new Exception("Error occurred while building object: "+objectDisplayName+ " Error: "+ex.getMessage());
					}
				}
				branobex.object.ResourceObject obj = new branobex.object.ResourceObject(nativeID, displayName, _objectType, m);
				// A repeated nativeID replaces the earlier object.
				this._objects.put(nativeID, obj);

			}
		}
		else{
			logger.debug(() -> "objectList is null");
		}
		if (Util.isNullOrEmpty(_skipToken)) {
			logger.debug(() -> "Before _stop=true");
			_stop = true;
		}
		logger.debug(() -> "Exiting getMap");
		return;
	}

	private ExchangeOnlineRequestHandler getExchangeOnlineRequestHandler(boolean reloadConfig)
			throws Exception {
		// The handler is created once and reused. With reloadConfig, its settings are refreshed
		// from the current state.
		if (this.exoRequestHandler == null)
			this.exoRequestHandler = new ExchangeOnlineRequestHandler(getSchema(this._objectType),
					this._objectType, getService(), EncodePasswords(), this.exoAttrList,
					this.isSharedMailboxAttrPresent,this.configDetails.getExchangeEnvironmentName());
		if (reloadConfig && this.exoRequestHandler != null) {
			this.exoRequestHandler.setApp(EncodePasswords());
			this.exoRequestHandler.setObjectType(_objectType);
			this.exoRequestHandler.setService(getService());
			this.exoRequestHandler.setSchema(getSchema(_objectType));
			this.exoRequestHandler.setExoAttributes(this.exoAttrList);
			this.exoRequestHandler.setSharedMailboxAttrPresent(this.isSharedMailboxAttrPresent);
			this.exoRequestHandler.setExchangeEnvName(configDetails.getExchangeEnvironmentName());
		}
		// This flag is reapplied on every call, even without a reload.
		this.exoRequestHandler.setDisposePSSessions(getBooleanAttribute("disposePSSessions"));
		return this.exoRequestHandler;
	}
}
