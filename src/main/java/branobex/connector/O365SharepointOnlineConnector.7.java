package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
	
	private String _accessToken;

	@SuppressWarnings(value = "unchecked")
	private void addRemoveAzureADGroups(String userAzureGuid, AttributeRequest req) {
		ProvisioningResult beforeProvResult = new ProvisioningResult();
		beforeProvResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String tempMsg = null;
		Map<String, List<String>> mapOfGroups = getRequestedAzureGroupMap(userAzureGuid, req);
		for(String key : Util.safeIterable(mapOfGroups.keySet())) {
			List<String> azureGroups = mapOfGroups.get(key);
			for(String group : Util.safeIterable(azureGroups)) {
				try {
					AttributeRequest grpReq = new AttributeRequest();
					grpReq.setName("Groups");
					if(key.equalsIgnoreCase("Add")) {
						grpReq.setOperation(Operation.Add);
					}
					else if(key.equalsIgnoreCase("Remove")) {
						grpReq.setOperation(Operation.Remove);
					}
					
					grpReq.setValue(userAzureGuid);
					List<AttributeRequest> lstReq = new ArrayList<AttributeRequest>();
					lstReq.add(grpReq);
					
					ProvisioningResult tempResult = new ProvisioningResult();
					int index = group.indexOf('[');
					String grpLoginName = null;
					
					// take the login name from between the brackets, if any
					if(index >= 0) {
						// Everything after the first '[' up to the last character is taken, so
						// "Sales [c:0t|x]" gives "c:0t|x". This assumes the name ends with ']'; a
						// name without '[' is used whole.
						grpLoginName = group.substring(index+1, group.length()-1);
					}
					else {
						grpLoginName = group;
					}
					
					if(Util.isNullOrEmpty(grpLoginName)) {
						_log.error(() -> "LoginName not found");
						throw new InvalidRequestException("error_Azure_group_login_name_missing");
					}
					
					String groupLoginName = grpLoginName;
					_log.debug(() -> "Azure AD group LoginName - " + groupLoginName);
					// The roles are swapped here. The group's login name is the account being
					// updated, and the user's GUID is the value added to or removed from its
					// "Groups".
					tempResult = updateAccount(grpLoginName, lstReq);
					
					List<Message> lstMsg = new ArrayList<Message>();
					if(tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
						lstMsg = tempResult.getErrors();
					}
					else {
						// If updateAccount reported no errors, errors may instead be recorded on
						// the request itself.
						tempResult = lstReq.get(0).getResult();
						if(tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
							lstMsg = tempResult.getErrors();
						}
					}
					
					if(!Util.isEmpty(lstMsg)) {
						for(Message iqMsg : tempResult.getErrors()) {
							if(Util.isNullOrEmpty(tempMsg)) {
								tempMsg = iqMsg.toString() + "\t";
							}
							else {
								tempMsg = tempMsg + iqMsg.toString() + "\t";
							}
						}
					}
				}
				catch(Exception e) {
					_log.error(() -> "Failed to " + req.getOperation().toString() + " Azure AD group "+group+" - "
											+e.getMessage());
					// A failure on one group does not stop the loop. Every message is collected
					// into one tab-separated string.
					tempMsg = (tempMsg == null ? "" : tempMsg) + e.getMessage() + "\t";
				}
			}
		}
		
		// The request only gets a result when something failed; otherwise it is left untouched.
		if(Util.isNotNullOrEmpty(tempMsg)) {
			beforeProvResult.setStatus(ProvisioningResult.STATUS_FAILED);
			beforeProvResult.addError(tempMsg);
			req.setResult(beforeProvResult);
		}
	}		
	
	@SuppressWarnings(value = "unchecked")
	private Map<String, List<String>> getRequestedAzureGroupMap(String userAzureGuid, AttributeRequest req) {
		Map<String, List<String>> azureGroups = new HashMap<>();
		ResourceObject ro = null;
		List<String> addAzureGroups = new ArrayList<>();
		List<String> existingAzureADGroups = new ArrayList<String>();
		List<String> requestedAzureADGroups = new ArrayList<String>();

		Object objVal = req.getValue();
		Operation op = req.getOperation();
		
		if(objVal instanceof String) {
			requestedAzureADGroups.add((String) objVal);
		}
		else if(objVal instanceof List<?>) {
			requestedAzureADGroups.addAll((List<String>) objVal);
		}
		
		if(op == Operation.Add) {
			addAzureGroups.addAll(requestedAzureADGroups);
			azureGroups.put("Add", requestedAzureADGroups);
		}
		else if(op == Operation.Remove) {
			azureGroups.put("Remove", requestedAzureADGroups);
		}
		else {
			try {
				ro = getObject("group", userAzureGuid, null);
			} 
			catch (ConnectorException e) {
				_log.error(() -> "Failed to get existing Azure AD Groups - "+e.getMessage());
			}
		
			if(ro != null) {
				existingAzureADGroups = (List<String>) ro.get("Azure AD Groups");
			}
		
			// groups not yet present are added, the ones left over in the existing list are removed
			if(objVal != null) {
				if(!Util.isEmpty(existingAzureADGroups)) {
					for(String group : Util.safeIterable(requestedAzureADGroups)) {
						if(!existingAzureADGroups.contains(group)) {
							addAzureGroups.add(group);
						}
						else {
							// Groups that are both requested and existing are dropped from the
							// existing list, leaving only the ones to remove.
							existingAzureADGroups.remove(group);
						}
					}
				}
				else {
					if(!Util.isEmpty(requestedAzureADGroups)) {
						addAzureGroups.addAll(requestedAzureADGroups);
					}
				}
			}
				
			if(!Util.isEmpty(existingAzureADGroups)) {
				azureGroups.put("Remove", existingAzureADGroups);
			}
			
			if(!Util.isEmpty(addAzureGroups)) {
				azureGroups.put("Add", addAzureGroups);
			}
		}
		
		return azureGroups;
	}
	
	@SuppressWarnings(value = "unchecked")
	public ResourceObject finalConsolidatedUser(String loginName, Set<SitesIterator> itr) {
		_log.debug(() -> "final Consolidation for user : "+loginName);
		Map<String, Map<String, Object>> finalMap = new LinkedHashMap<String, Map<String, Object>>();
		for(SitesIterator site : itr) {
			Map<String, Object> objMap = (Map<String, Object>) site.getObjectByLoginName(loginName);
			if(objMap == null) {
				// If the exact login name is not found on this site, the lowercased form is tried.
				objMap = (Map<String, Object>) site.getObjectByLoginName(loginName.toLowerCase());
			}
			// The first site's map is stored as is, and later sites append their lists into that
			// same map.
			if(finalMap.containsKey(loginName)) {
				List<?> groupList = (List<?>) objMap.get("Groups");
				Map<String, Object> map = finalMap.get(loginName);
				List<?> allGroups = (List<?>) map.get("Groups");
				if(allGroups == null) {
					allGroups = new ArrayList<Object>();
				}
					
				if(!Util.isEmpty(groupList)) {
					((List<Object>) allGroups).addAll((List<Object>)groupList);	
				}
				map.put("Groups", allGroups);
				finalMap.put(loginName, map);
					
				List<?> siteList = (List<?>) objMap.get("SiteCollections");
				if(!Util.isEmpty(siteList)) {
					map = finalMap.get(loginName);
					allGroups = (List<Object>) map.get("SiteCollections");
					// Lists from later sites are appended only when the stored map already has a
					// non-empty list for that key.
					if(!Util.isEmpty(allGroups)) {
						((List<Object>) allGroups).addAll((List<Object>)siteList); 
						map.put("SiteCollections", allGroups);
						finalMap.put(loginName, map);
					}
				}
					
				siteList = (List<?>) objMap.get("AdminOfSites");
				if(!Util.isEmpty(siteList)) {
					map = finalMap.get(loginName);
					allGroups = (List<Object>) map.get("AdminOfSites");
					if(!Util.isEmpty(allGroups)) {
						((List<Object>) allGroups).addAll((List<Object>)siteList); 
						map.put("AdminOfSites", allGroups);
						finalMap.put(loginName, map);
					}
				}
			}
			else {
				finalMap.put(loginName, objMap);
			}
		}
		
		// The merged map is keyed by the login name passed in, so this lookup uses the same key.
		return defaultTransformObject(getApplication().getAccountSchema(),  finalMap.get(loginName));
	}
	
	@SuppressWarnings(value = "unchecked")
	public List<Object> getAllGroups(String siteUrl, int pageSize, int end) throws ConnectorException {
		String siteUrlForGroup = siteUrl;
		_log.debug(() -> "fetching Groups for : "+siteUrlForGroup);
		List<Object> groups = new ArrayList<Object>();
		// The initial value stays non-200 until a request actually succeeds.
		int responseCode = 400;
		HttpURLConnection urlConnection = null;
		URL url = null;
		
		try
		{
			siteUrl = getURLEncoded(siteUrl);
			// In this mode siteUrl already addresses a single group, and the result is a
			// one-element list.
			if(_isGetObject) {
				url = new URL(siteUrl+"?$expand=Users");
			}
			else {
				// $skip is set to the offset given in end, and $top to pageSize, to fetch one page
				// of site groups.
				url = new URL(siteUrl + String.format("/_api/web/sitegroups?$expand=Users"
						+ "&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,"
						+ "odata.id,OwnerTitle,LoginName,Title,Description,"
						+ "AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,"
						+ "AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,"
						+ "OnlyAllowMembersViewMembership&$top=%d&$skip=%d", pageSize, end));
			}						  
			urlConnection = (HttpURLConnection) url.openConnection();  //NOSONAR

			responseCode = SPOConnectionManager.processGETRequest(url, urlConnection, _accessToken);
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try(BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
					String response = buffer.lines().collect(Collectors.joining("\n"));
					Map<String, Object> _jsonObject = (Map<String, Object>) JsonUtil.parseJson(response);
					
					if(_isGetObject) {
						groups.add(_jsonObject);
					}
					else {
						groups = (List<Object>) _jsonObject.get("value");
					}
				}
			}
			else if(responseCode == 401){
				// token expired: refresh it and retry, except for personal sites
				if(!(url.toString().contains("-my"))) {
					initialise();
					generateAccessToken();
					groups = getAllGroups(siteUrlForGroup, pageSize, end);
				}
			}
		}
		catch ( Exception e )
		{
			_log.error(() -> "Exception While fetching Groups : "+e.getMessage());
			throw SPOConnectionManager.exceptionBucketing(e);
		}
		finally
		{
			// disconnect
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		
		// Any status other than 200 or a retried 401 returns an empty list.
		return groups;
	}
	
	private boolean _isGetObject;
	private static ConnectorLogger _log;

}
