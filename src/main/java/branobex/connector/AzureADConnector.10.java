package branobex.connector;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.tools.Util;

/**
 * Reads directory objects and their memberships. Every read leaves its parsed response in
 * _jsonObject, and _isParseException marks a parse failure that should be logged rather than
 * thrown.
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	private Map _jsonObject;

	boolean _isParseException;

	private ArrayList<String> _schemaAttributes;

	private ConfigurationDetails configDetails;

	private static ConnectorLogger logger;

	/**
	 * Each endpoint falls back to the public cloud default when its attribute is null or empty.
	 * Scopes are the resource base plus "/.default".
	 */
	private void populateResourceDetails() {
		Map resourceMap = new HashMap();
		String azureADGraphResourceBase = getStringAttribute("azureADGraphResourceBase");
		String azureADGraphResource = Util.isNotNullOrEmpty(azureADGraphResourceBase) ? azureADGraphResourceBase : "https://graph.windows.net";
		azureADGraphResourceBase = Util.isNotNullOrEmpty(azureADGraphResourceBase) ? azureADGraphResourceBase : "https://graph.windows.net";
		resourceMap.put("azureADGraphResourceBase", azureADGraphResourceBase);
		resourceMap.put("azureADGraphResource", azureADGraphResource);
		resourceMap.put("azureADGraphScope", azureADGraphResource + "/.default");
		String msGraphResourceBase = getStringAttribute("msGraphResourceBase");
		String msGraphScope = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase + "/.default" : "https://graph.microsoft.com/.default";
		msGraphResourceBase = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase : "https://graph.microsoft.com";
		resourceMap.put("msGraphResourceBase",msGraphResourceBase);
		resourceMap.put("msGraphScope", msGraphScope);
		String azureADGraphTokenBase = getStringAttribute("azureADGraphTokenBase");
		azureADGraphTokenBase = Util.isNotNullOrEmpty(azureADGraphTokenBase) ? azureADGraphTokenBase + "/" : "https://login.windows.net/";
		resourceMap.put("azureADGraphTokenBase", azureADGraphTokenBase);
		String msGraphTokenBase = getStringAttribute("msGraphTokenBase");
		msGraphTokenBase = Util.isNotNullOrEmpty(msGraphTokenBase) ?  msGraphTokenBase + "/" : "https://login.microsoftonline.com/";
		resourceMap.put("msGraphTokenBase", msGraphTokenBase);
		String managementAPIResourceBase = getStringAttribute("managementAPIResourceBase");
		managementAPIResourceBase = (Util.isNotNullOrEmpty(managementAPIResourceBase) ? managementAPIResourceBase : "https://management.azure.com");
		String managementAPIScope = (Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase + "/.default" : "https://management.azure.com/.default");
		resourceMap.put("managementAPIScope", "https://management.azure.com/.default");
		resourceMap.put("managementAPIResourceBase", managementAPIResourceBase);
		// Management API tokens come from the same token base as Microsoft Graph.
		resourceMap.put("managementAPITokenBase", msGraphTokenBase);
		configDetails.setResourceMap(resourceMap);
	}

	/**
	 * To fetch Assigned License and Assigned Plans
	 * @param groupsMap attributes of the object, updated in place
	 * @param useSkuId whether licenses and plans are reported by id instead of name
	 * @return the updated attribute map
	 */
	private Map<String, Object> getLicense(Map<String, Object> groupsMap, boolean useSkuId) {

		logger.debug(() -> {
			return "Enter getLicense";
		});

		List<String> licenseList = new ArrayList<String>();
		List<String> assignedPlansByName = new ArrayList<String>();
		Map<String, String> assignedLicenseId = new HashMap<String, String>();
		List<Map<String, Object>> planId = null;
		Map<String, String> planObjectIdToNameMap = new HashMap<String,String>();
		Map<String, String> disabledLicenseWithSplan = new HashMap<String, String>();

		if(groupsMap.containsKey("assignedLicenses"))
		{

			planId = (List<Map<String, Object>>) groupsMap.get("assignedLicenses");
			List<String> disabledAssignedLicenses = new ArrayList<String>();
			List<String> skuId = new ArrayList<String>();
			List<String> skuIdWithSplan = new ArrayList<String>();
			Map<String, List<String>> disabledLicensePlansByLicenseName = new HashMap<String, List<String>>();
			if(!Util.isEmpty(planId))
			{

			for (Map<String, Object> licenseObjectMap : planId) {

				// Only SKUs with a resolvable name are recorded for the later plan lookups.
				String skuIdTemp = (String) licenseObjectMap.get("skuId");
				String license = getSkuName(skuIdTemp);
				if (Util.isNotNullOrEmpty(license))
				{
					assignedLicenseId.put(skuIdTemp, license);
				}

				// report the SKU id instead of the name
				if(useSkuId) {
					license = skuIdTemp;
				}

				licenseList.add(license);

				if (licenseObjectMap.get("disabledPlans") != null) {

					List<String> temp = (ArrayList<String>) licenseObjectMap.get("disabledPlans");
					disabledLicensePlansByLicenseName.put(license, temp);
					if (temp.size() > 0) {

						for (String s : temp) {

							if (Util.isNotNullOrEmpty(s)) {
								skuId = getPlanName(assignedLicenseId, s, skuIdTemp, null);

								if(!Util.isEmpty(skuId)) {
									if(useSkuId) {
										for(int i=0;i<skuId.size();i++) {
											planObjectIdToNameMap.put(skuId.get(i), s);
											skuIdWithSplan.add(s);
										}
										disabledAssignedLicenses.addAll(skuIdWithSplan);
									}else {
										disabledAssignedLicenses.addAll(skuId);
									}
								}

								if(Util.isNotNullOrEmpty(skuIdTemp))
								{
									// Maps disabled plan id to SKU id. A plan disabled under
									// several licenses keeps the last SKU seen.
									disabledLicenseWithSplan.put(s, skuIdTemp);
								}
							}
						}
					}
				}
			}
			// Left untouched when the list was null or empty. Otherwise removed when absent from
			// the schema or when nothing was collected.
			if (_schemaAttributes.contains("assignedLicenses") && licenseList.size()>0) groupsMap.put("assignedLicenses", licenseList);
			else groupsMap.remove("assignedLicenses");

			if (_schemaAttributes.contains("disabledPlans") && disabledAssignedLicenses.size()>0) {
				groupsMap.put("disabledPlans", disabledAssignedLicenses);

				groupsMap.put("disabledLicensePlanMap", disabledLicensePlansByLicenseName);
			}
			}
		}

		// The assigned-plans pass below resolves names through assignedLicenseId and
		// disabledLicenseWithSplan, so it must run after the assignedLicenses pass has filled
		// them.
		planId = null;
		if(groupsMap.containsKey("assignedPlans"))
		{
			List<String> skuId = new ArrayList<String>();

			planId = (List<Map<String, Object>>) groupsMap.get("assignedPlans");
			List<String> assignedPlans2 = new ArrayList<String>();
			if(!Util.isEmpty(planId))
			{
				for (Map<String, Object> licenseObjectMap : planId) {
					String servicePlanId = (String) licenseObjectMap.get("servicePlanId");
					skuId = getPlanName(assignedLicenseId, servicePlanId, null, disabledLicenseWithSplan);

					// Names are copied before the SKU-id branch so both forms are available below.
					List<String> skuNames = new ArrayList<String>(skuId);
					List<String> skuIdBy4 = new ArrayList<String>();

					if(!Util.isEmpty(skuId)&& Util.isNotNullOrEmpty(servicePlanId)) {
						if(useSkuId) {
							for(int i=0;i<skuId.size();i++) {
								planObjectIdToNameMap.put(skuId.get(i), servicePlanId);
								skuIdBy4.add(servicePlanId);
							}
						}


					// Only plans whose capabilityStatus is "Enabled" are kept, compared
					// case-insensitively. assignedPlanByName always gets names, even when SKU ids
					// are reported.
					if (licenseObjectMap.containsKey("capabilityStatus")
							&& licenseObjectMap.get("capabilityStatus").toString().equalsIgnoreCase("Enabled")) {
						if(useSkuId) {
							assignedPlans2.addAll(skuIdBy4);
						}else {
							assignedPlans2.addAll(skuNames);
						}

						assignedPlansByName.addAll(skuNames);
					}
					}
				}
				// An empty or missing plan list leaves the key as returned.
				if (_schemaAttributes.contains("assignedPlans") && assignedPlans2.size()>0) groupsMap.put("assignedPlans", assignedPlans2);
				else groupsMap.remove("assignedPlans");
			}
		}

		// provisionedPlans is always dropped from the result.
		if(groupsMap.containsKey("provisionedPlans")){
			groupsMap.remove("provisionedPlans");
		}

		if(!Util.isEmpty(assignedPlansByName)) {
			groupsMap.put("assignedPlanByName", assignedPlansByName);
			logger.debug(() -> {
				return "ASSINGED_PLANS_BYNAME added to map";
			});
		}
		// Put even when empty, whenever SKU ids are reported.
		if(useSkuId) {
			groupsMap.put("planIdToNameMap",planObjectIdToNameMap);
		}

		logger.debug(() -> {
			return "Exit getLicense";
		});

		return groupsMap;
	}

	private Map<String, Object> processGroupMembership(Map<String, Object> groupDetailsMap) throws Exception {

		logger.debug(() -> {
			return "Enter processGroupMembership";
		});

		String groupMembershipSkipToken = null;
		ArrayList entitlementAttributesValue = new ArrayList<>();
		ArrayList roleAttributeValue = new ArrayList<>();
		ArrayList spnAttributeValue = new ArrayList<>();
		// The accumulators live outside the loop, so values from every page are merged. The loop
		// ends when a response has no nextLink.
		do {
			String userId = (String) groupDetailsMap.get("objectId");
			RequestDetails apiRequest = getRequestDetails("groupMembership", userId);
			String requestEndpoint = apiRequest.getEndpoint();

			if (Util.isNotNullOrEmpty(groupMembershipSkipToken)) {

				logger.debug(() -> {
					return "Skip token is not null, fetching next page";
				});

				// The skip token is appended with "&", so the endpoint must already hold a query
				// string.
				requestEndpoint += "&" + "$skiptoken=" + groupMembershipSkipToken;
			}

			// With no objectId no request is made, the skip token stays null, and the loop runs
			// only once.
			if (Util.isNotNullOrEmpty(userId)) {

				try {
					String id = null;
					String type = null;

					processReadRequest(requestEndpoint);

					// The response is copied out of _jsonObject because the service principal read
					// below replaces it.
					Map<String, Object> membershipMap = new HashMap<String, Object>(_jsonObject);

					List<Map<String, String>> membershipList = null;

					//Processing memberOf group Membership

					membershipList = (List<Map<String, String>>) membershipMap.get("value");
					if (!Util.isEmpty(membershipList)) {

						Map<String, String> groupsMap;
						for (Iterator iterator = membershipList.iterator(); iterator.hasNext(); ) {
							groupsMap = (Map<String, String>) iterator.next();
							id = groupsMap.get("id");
							type = groupsMap.get("@odata.type");

							// To fetch only group obj attribute and not Role
							if (_schemaAttributes.contains("groups") && type.equalsIgnoreCase("#microsoft.graph.group") && isValidGroup(groupsMap)) {
								entitlementAttributesValue.add(id);
							}
							// To fetch only Role object attribute and not group
							if (_schemaAttributes.contains("roles") && type.equalsIgnoreCase("#microsoft.graph.directoryRole")) {
								roleAttributeValue.add(groupsMap.get("displayName"));
							}
						}
					}

					//to get nextlink/skiptoken
					if (membershipMap.containsKey("@odata.nextLink") && membershipMap.get("@odata.nextLink").toString() != null) {
						groupMembershipSkipToken = getSkipToken(membershipMap.get("@odata.nextLink").toString());
					} else {
						groupMembershipSkipToken = null;
					}

					if (!Util.isEmpty(entitlementAttributesValue)) {
						logger.debug(() -> {
							return "Number of group membership fetched so far:" + entitlementAttributesValue.size();
						});
					}

					// Fetch service principal memberships

					if (_schemaAttributes.contains("servicePrincipals"))
					{
						// This read is not paged, and it runs once per membership page.
						RequestDetails apiRequestForSPN = getRequestDetails("servicePrincipalMembership", userId);

						processReadRequest(apiRequestForSPN.getEndpoint());

						membershipMap = new HashMap<String, Object>(_jsonObject);
						membershipList = (List<Map<String, String>>) membershipMap.get("value");

						if (!Util.isEmpty(membershipList)) {

							Map<String, String> groupsMap;
							for (Iterator iterator = membershipList.iterator(); iterator.hasNext(); ) {
								groupsMap = (Map<String, String>) iterator.next();
								spnAttributeValue.add(groupsMap.get("resourceId"));
							}
						}
					}
				} catch (IOException ioe) {
					logger.error(() -> {
						return "Error occurred while processing groupMembership";
					}, ioe);
				} catch (Exception e) {
					// Flagged parse errors are logged and the flag is reset so the next read
					// starts clear. Every other exception propagates.
					if (_isParseException) {
						logger.error(() -> {
							return "Error occurred while processing groupMembership";
						}, e);
						_isParseException = false;
					} else {
						throw e;
					}
				}
			}
		} while (Util.isNotNullOrEmpty(groupMembershipSkipToken));

		// Attributes are set only when non-empty, so existing values are otherwise left as they
		// were.
		if (entitlementAttributesValue.size() > 0) groupDetailsMap.put("groups", entitlementAttributesValue);
		if (roleAttributeValue.size() > 0) groupDetailsMap.put("roles", roleAttributeValue);
		if (spnAttributeValue.size() > 0) groupDetailsMap.put("servicePrincipals", spnAttributeValue);

		logger.debug(() -> {
			return "Exit processGroupMembership";
		});

		return groupDetailsMap;
	}

	private boolean isValidGroup(Map groupsMap) {

		boolean include = false;

		// Both flags are unboxed, so each group entry must carry mailEnabled and securityEnabled
		// or this throws.
		boolean	mailEnabled = (Boolean) groupsMap.get("mailEnabled");
		boolean	securityEnabled = (Boolean) groupsMap.get("securityEnabled");
		List<String> groupTypes = (List<String>) groupsMap.get("groupTypes");

		// Aggregate-all overrides every other rule. Otherwise pure security groups are always
		// kept, mail-enabled security groups are kept unless skipped by config, and "Unified"
		// groups are kept only when O365 groups are managed. A group with mailEnabled=true and
		// securityEnabled=false that is not Unified is dropped.
		if (configDetails.isAggregateAllGroups()) {
			include = true;
		} else if ((!configDetails.isSkipMailEnabledGroup()
				&& mailEnabled && securityEnabled)
				|| (configDetails.isManageO365Groups() && !Util.isEmpty(groupTypes)
				&& groupTypes.contains("Unified"))
				|| (!mailEnabled && securityEnabled)) {

			include = true;
		}
		return include;
	}
}
