package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private String _filter = null;
	private String _objectType;
	private List<Map<String, Object>> _licenseList = null;
	private static ConnectorLogger logger;
	
	private void constructGetObjectFilter(String searchAttribute, String searchValue) {
		logger.debug(() -> "Enter constructGetObjectFilter");
		String filter = null;

		searchValue = checkSpecialCharacter(searchValue, "'");

		// group objects get a parenthesised filter passed through the group filter preparation
		if (_objectType.equalsIgnoreCase("group")) {
			filter = "( " + searchAttribute + " eq " + "'" + searchValue + "'" + " )";
			filter = prepareGroupFilter(filter);
		} else {
			filter = searchAttribute + " eq " + "'" + searchValue + "'";
		}
		String filterStrings = getFilterStrings();
		if (Util.isNotNullOrEmpty(filterStrings)) {
			// Configured filters are ANDed and wrapped in parentheses so their own or-terms stay
			// grouped, e.g. "mail eq 'a' and ( x eq 1 or y eq 2 )".
			filter += " and " + "( " + filterStrings + " )";
		}
		if (Util.isNotNullOrEmpty(filter)) {
			_filter = filter;
		}
		logger.debug(() -> "Exit constructGetObjectFilter");
	}

	
	private String getFilterStrings() {
		logger.debug(() -> "Enter appendFilterStrings");
		String filterString = null;
		String attribute = "userFilters";
		// Every object type except "account" reads groupFilters.
		if (!_objectType.equalsIgnoreCase("account")) {
			attribute = "groupFilters";
		}
		if (getAttribute(attribute) != null) {

			filterString = (String) getAttribute(attribute);
			// lower-case the AND/OR operators of the configured filter
			filterString = filterString.replaceAll(" AND ", " and ");
			filterString = filterString.replaceAll(" OR ", " or ");

			logger.debug(() -> "Exit appendFilterStrings");
		}

		return filterString;
	}

	/**
	 * Precondition: str must be non-null and non-empty, or charAt(0) throws.
	 */
	private String capitalize(String str) {
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	public RpcResponse callIQService(Map<String, Object> Data, String ruleType) throws Exception
	{
		logger.debug(() -> "Enter callIQService");
		RPCService service = this.getService();
		RpcRequest request = new RpcRequest("ScriptExecutor", ruleType, Data);
		RpcResponse rpcResponse = service.execute(request);
		logger.debug(() -> "Exit callIQService");
		return rpcResponse;
	}
	
	public String getSkuName(String skuId) {
		logger.debug(() -> "Enter getSkuName");
		String skuName = null;
		List<Map<String, Object>> allLicenses = new ArrayList<>();
		allLicenses = getSubscribedSku();
		// The first SKU whose id matches, ignoring case, wins; null is returned when none match.
		if (allLicenses.size() > 0) {
			for (Map<String, Object> singlePack : allLicenses) {
				if (singlePack.get("skuId").toString().equalsIgnoreCase(skuId)) {
					skuName = (String) singlePack.get("skuPartNumber");
					return skuName;
				}
			}
		}
		logger.debug(() -> "Exit getSkuName");
		return skuName;

	}

	public String getSkuId(String skuName) {
		logger.debug(() -> "Enter getSkuId");
		String skuId = null;
		List<Map<String, Object>> allLicenses = new ArrayList<>();
		allLicenses = getSubscribedSku();
		if (allLicenses.size() > 0) {
			for (Map<String, Object> singlePack : allLicenses) {
				if (singlePack.get("skuPartNumber").toString().equalsIgnoreCase(skuName)) {
					skuId = (String) singlePack.get("skuId");
					return skuId;
				}
			}
		}
		logger.debug(() -> "Exit getSkuId");
		return skuId;
	}

	public ArrayList<String> getPlanName(Map<String, String> tempList, String servicePlanId, String assignedLicenseId,
			Map<String, String> disabledLicenseWithSku) {
		logger.debug(() -> "Enter getPlanName");
		String planName = null;
		List<Map<String, Object>> allLicenses = new ArrayList<>();
		ArrayList<String> returnPlanNameData = new ArrayList<>();
		allLicenses = getSubscribedSku();
		if (allLicenses.size() > 0) {
			for (Map<String, Object> singlePack : allLicenses) {
				String skuId = singlePack.get("skuId").toString();
				// An empty assignedLicenseId matches any SKU listed in tempList; otherwise only
				// that SKU, compared case-insensitively.
				if (tempList.containsKey(skuId)
						&& (!Util.isNotNullOrEmpty(assignedLicenseId) || assignedLicenseId.equalsIgnoreCase(skuId))) {
					List<Map<String, Object>> servicePlanList = new ArrayList<>();
					servicePlanList = (List<Map<String, Object>>) singlePack.get("servicePlans");
					for (Map<String, Object> planObj : servicePlanList) {
						String internalPlanId = ((String) planObj.get("servicePlanId")).toString();
						String internalPlanName = ((String) planObj.get("servicePlanName")).toString();
						// A plan is dropped only when the disabled map ties that plan id to this
						// same SKU, so the same plan under another SKU still counts.
						if (internalPlanId.equalsIgnoreCase(servicePlanId)
								&& ((Util.isEmpty(disabledLicenseWithSku) || !disabledLicenseWithSku.containsKey(internalPlanId) || !disabledLicenseWithSku.get(internalPlanId).equals(skuId)))) {
							// Label is the tempList value plus the plan name, e.g. "E3" and
							// "EXCHANGE" give "E3 : EXCHANGE".
							planName = tempList.get(skuId) + " : " + internalPlanName;
							returnPlanNameData.add(planName);
						}
					}
				}
			}
		}
		logger.debug(() -> "Exit getPlanName");
		return returnPlanNameData;
	}

	public List<Map<String, Object>> getSubscribedSku() {
		logger.debug(() -> "Enter getSubscribedSku");
		List<Map<String, Object>> subscribedSku = new ArrayList<>();
		// Source order: cached list, then the subscribedSkus attribute, then
		// populateLicenseDetail. If that call throws, the error is only logged and an empty list
		// is returned.
		if(!Util.isEmpty(_licenseList)) {
			subscribedSku = _licenseList;
		}else if (getAttribute("subscribedSkus") != null) {
			subscribedSku = (List<Map<String, Object>>) getAttribute("subscribedSkus");
		} else {
			try { 
				populateLicenseDetail();
				subscribedSku = _licenseList;
			} catch (Exception ex) {
				logger.error(() -> "Exception occurred while getting license details. ", ex);
			}
		}
		logger.debug(() -> "Exit getSubscribedSku");
		return subscribedSku;
	}
}
