package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;
import org.json.JSONObject;

/**
 * Connector that provisions Okta users and adds the "application" object type to the types the
 * base class supports.
 */
public class OktaConnector extends AbstractConnector {

	private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);



	private String responseBody;
	private static final List<String> credentialsAttributes;

	/**
	 * This method returns the list of various features which can be available to
	 * Okta connector.
	 * 
	 *
	 * @return Returns list Connector features in supportedFeatures list.
	 */
	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		List<Feature> supportedFeatures = super.getSupportedFeatures(objectType);
		supportedFeatures.add(Connector.Feature.CREATE);
		supportedFeatures.add(Connector.Feature.GET);
		supportedFeatures.add(Connector.Feature.ITERATE);
		supportedFeatures.add(Connector.Feature.UPDATE);
		supportedFeatures.add(Connector.Feature.DELETE);
		supportedFeatures.add(Connector.Feature.ENABLE);
		supportedFeatures.add(Connector.Feature.SET_PASSWORD);
		supportedFeatures.add(Connector.Feature.DISCOVER_SCHEMA);
		return supportedFeatures;
	}

	/**
	 * This method returns the list of supported object types.
	 * 
	 *
	 * @return Returns list of supported object types for Okta connector.
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		List<String> supportedObjectTypes = super.getSupportedObjectTypes();
		supportedObjectTypes.add("application");
		return supportedObjectTypes;
	}



	private Result createAccount(List<Item> items) {

		String createAccountUrl;
		Result connectorResult = new Result(Result.Status.Committed);
		JSONObject payLoad = null;
		List<Item> lstlAppsAndRoles = new ArrayList<>();
		List<String> lstlGroups = new ArrayList<>();
		Map<String, Object> profileMap = new HashMap<>();
		Map<String, Object> account = new HashMap<>();
		Map<String, Item> remainingGroupsMap = new HashMap<>();
		List<Item> credentialItems = new ArrayList<>();
		List<Item> factorsList = new ArrayList<>();
		List<Item> factorQueryParamList = new ArrayList<>();
		String userTypeName = null;
		List<Item> multiValuedItems = new ArrayList<>();

		// By default, we will include maximum of the 'n' number of groups in create
		// request as a first few groups, for the rest of the groups after 'n',
		// addGroupToUser API will be fired later
		int maxNumberOfGroups = 20;

		// iterating through the attributeList
		if (items != null) {
			for (Item item : items) {

				String name = item.getName();
				Object value = item.getValue();

				// checking whether the attribute value is not null
				if (value != null) {
					// The order of these checks sets precedence. A credential attribute is never
					// treated as a group, factor or profile field, and "factors" is matched before
					// the factor*queryParams pattern.
					if (credentialsAttributes.contains(name)) {
						credentialItems.add(item);
					}

					else if (name.equals("groups")) {
						//creating groupsList for group attribute value if attribute value is a String
						if (value instanceof String) {
							if (lstlGroups.size() < maxNumberOfGroups) {
								lstlGroups.add(value.toString());
							} else {
								remainingGroupsMap.put(value.toString(), item);
							}
						} 
						//creating groupsList for group attribute value 
						else {
							// Only the first maxNumberOfGroups ids go into the create payload.
							// Later ids are keyed by group id in remainingGroupsMap, so a repeated
							// id there is added once; repeats within the first twenty stay in the
							// list.
							for (String gid : (List<String>) value) {
								if (lstlGroups.size() < maxNumberOfGroups) {
									lstlGroups.add(gid);
								} else {
									remainingGroupsMap.put(gid, item);
								}
							}
						}
					}

					// if attribute name representing application and roles
					else if (name.equals("applications") || name.equals("roles")) {
						lstlAppsAndRoles.add(item);
					}

					else if ("factors".equals(name)) {
						factorsList.add(item);
					} else if (name.startsWith("factor") && name.endsWith("queryParams")) {
						factorQueryParamList.add(item);
					} else if (name.equals("type_name") && value != null) {
						// type_name is kept out of the profile and resolved to a user type id
						// below.
						userTypeName = value.toString();
					} else if (isMultiAttribute(name)) {
						multiValuedItems.add(item);
					} else {
						profileMap.put(name, value);
					}
				}
			}
		}
		//finding user type id if type_name is sent in request
		if (Util.isNotNullOrEmpty(userTypeName)) {
	
			boolean foundUserType = false;
			Map<String, String> userTypeMap = getUserTypes();
	
			for (Map.Entry<String, String> userType : userTypeMap.entrySet()) {
	
				if (userType.getValue().equals(userTypeName)) {
					// The map is changed while it is being iterated, which is only tolerated
					// because the loop breaks right after.
					userTypeMap.put("id", userType.getKey());
					foundUserType = true;
					break;
				}
			}
	
			// An unknown type_name fails before any request is sent, so no user is created.
			if (!foundUserType) {
				InvalidRequestException ire = new InvalidRequestException();
				ire.setDetailedError("Provisioning of type_name '" + userTypeName
						+ "' fails due to invalid value of type_name.");
				ire.setPossibleSuggestion("Ensure that the provided type_name is correct.");
				throw ire;
			} 
			else {
				account.put("type", userTypeMap);
			}
		}
		// Credential attributes are sent in the root JSON object
		if (!Util.isEmpty(credentialItems)) {
			Map<String, Map<String, String>> credentialsMap = prepareCredentialMap(credentialItems);
			account.put("credentials", credentialsMap);
		}
		
		if (!Util.isEmpty(multiValuedItems)) {
			handledMultiValuedAttributes(multiValuedItems, new HashMap<>(), profileMap);
		}

		// The create URL depends on which credential attributes are present.
		createAccountUrl = getCreateAccountUrl(credentialItems);

		if (account != null) {
			account.put("profile", profileMap);
			
			if (!Util.isEmpty(lstlGroups))
				account.put("groupIds", lstlGroups);
			
			payLoad = new JSONObject(account);
		}
		doRestRequest(createAccountUrl, payLoad.toString(), "post");
		// The new user's id is parsed from responseBody straight after the post, before the
		// follow-up calls below send requests of their own.
		Map<String, Object> user = (Map<String, Object>) JsonUtil.parseJson(responseBody);
		String id = user.get("id").toString();
		log.debug(() -> "Okta ID created for the user : " + user.get("profile") + " as : " + id);

		// Apps, roles, groups past the first twenty, and factors all need the Okta id, so they can
		// only run after the user exists.
		if (lstlAppsAndRoles.size() > 0) {
			performGroupEntitlementOperations(id, lstlAppsAndRoles);
		}
		if (!remainingGroupsMap.isEmpty()) {
			addGroupToUser(id, remainingGroupsMap);
		}
		if (!Util.isEmpty(factorsList)) {
			provisionFactors(id, factorsList, factorQueryParamList);
		}
		// The user is read back so the result reflects the follow-up changes, not just the create
		// response.
		account = read(id);
		connectorResult.setObject(account);
		connectorResult.setStatus(Result.Status.Committed);
		
		return connectorResult;

	}
	
	public boolean isMultiAttribute(String attrbuteName) {

		boolean result = false;

		// getting Schema object using Schema Name
		Schema objSchema = config.getSchema("account");

		// fetching list of mapped attributes
		List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
		for (Schema.Attribute mappedAttr : mappedAttrs) {
			// The schema attribute name is used as a regular expression and must match the whole
			// attribute name.
			if (attrbuteName.matches(mappedAttr.getName())) {
				if (mappedAttr.isMulti()) {
					
					log.diag(() -> "Attribute: " + attrbuteName + " is MultiAttribute");
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	private void provisionFactors(String userId, List<Item> factorsList, List<Item> factorQueryParamList) {
		for (Item item : factorsList) {
			Item.Operation operation = item.getOperation();
			Object value = item.getValue();
			// Existing factors are fetched at most once per item, and only for Remove and Set.
			List<Map<String, Object>> existingFactors = null;
			
			switch (operation) {
			case Add: {
				if (value instanceof List) {
					for (String factor : (List<String>) value) {
						try {
							addFactorToUser(userId, factor, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + factor + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
							// After the first failure the rest of this item's factors are skipped.
							// The failure is recorded on the item and is not rethrown, so later
							// items still run.
							break;
						}
					}
				} else {
					if (value instanceof String) {
						try {
							addFactorToUser(userId, (String) value, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + value + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
						}
					}
				}
				break;
			}
			case Remove: {
				if (null == existingFactors) {
					existingFactors = getUserFactors(userId);
				}
				if (value instanceof List) {
					for (String factor : (List<String>) value) {
						try {
							removeFactorFromUser(userId, getFactorId(factor, existingFactors));
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + factor + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
							break;
						}
					}
				} else {
					if (value instanceof String) {
						try {
							removeFactorFromUser(userId, getFactorId((String) value, existingFactors));
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + value + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
						}
					}
				}
				break;
			}
			// Set replaces all existing factors of the user
			case Set: {
				// Set removes every existing factor before adding the new ones. A failed add
				// therefore leaves the user without that factor. Errors during removal are not
				// caught here and end the whole call.
				if (null == existingFactors) {
					existingFactors = getUserFactors(userId);
				}
				if (!Util.isEmpty(existingFactors)) {
					removeAllFactors(userId, existingFactors);
				}
				if (value instanceof List) {
					for (String factor : (List<String>) value) {
						try {
							addFactorToUser(userId, factor, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + factor + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
							break;
						}
					}
				} else {
					if (value instanceof String) {
						try {
							addFactorToUser(userId, (String) value, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + value + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	private void removeAllFactors(String userId, List<Map<String, Object>> existingFactors) {
		for(Map<String, Object> factor: existingFactors) {
			// Factors without an id are skipped.
			if(factor.get("id") != null) {
				removeFactorFromUser(userId, (String) factor.get("id"));
			}
		}
	}

	private void removeFactorFromUser(String userId, String factorId) {
		String url = getRequestURL("getUserFactor", userId, factorId);
		doRestRequest(url, null, "delete");
		
	}

	private String getFactorId(String factor, List<Map<String, Object>> existingFactors) throws ConnectException {
		// The delimiter defaults to ".". Pattern.quote is needed because split takes a regex, and
		// an unquoted "." would match every character. For example, "push.OKTA" gives type "push"
		// and provider "OKTA".
		String factorDelimeter = Util.isNotNullOrEmpty(this.config.getString("factorDelimeter")) ? this.config.getString("factorDelimeter") : ".";
		String[] factorArray = factor.split(Pattern.quote(factorDelimeter));
		String factorType = factorArray[0];
		// A value without the delimiter has no second element. The resulting exception is caught
		// per item by provisionFactors, just like an unmatched factor.
		String factorProvider = factorArray[1];
		if (Util.isNotNullOrEmpty(factorType) && Util.isNotNullOrEmpty(factorProvider)) {
			for (Map<String, Object> factorData : existingFactors) {
				if (factorType.equals(factorData.get("factorType"))
						&& factorProvider.equals(factorData.get("provider"))) {
					return (String) factorData.get("id");
				}
			}
		}
		// This is reached when no existing factor has both the same type and the same provider.
		throw new ConnectException("No matching factor found with combination " + factor);
	}

}
