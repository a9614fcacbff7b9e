package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 * Open connector implementation for managing Google Apps Admin SDK API's
 */
public class GoogleAppsDirect extends AbstractConnector {

	private HttpURLConnection _urlConnection;
	private String _customerID;

	private static ConnectorLogger _logger;

	/**
	 * Sends a PUT carrying only the role fields found in items, and throws if none of roleName,
	 * rolePrivileges or roleDescription is present.
	 */
	private Result updateRole(String nativeIdentifier, List<Item> items) throws IOException {
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> jsonBody = new HashMap();
		List privilegsList = new ArrayList();
		// Names match case-insensitively. A repeated roleName or roleDescription overwrites the
		// earlier one, but repeated rolePrivileges items all add to the same list.
		for (Item item : items) {
			String provisioningAttr = item.getName();

			if (provisioningAttr.equalsIgnoreCase("roleName")) {
				String roleName = (String) item.getValue();
				jsonBody.put("roleName", roleName);
			}
			if (provisioningAttr.equalsIgnoreCase("rolePrivileges")) {
				Object obj = item.getValue();
				// Accepts one JSON string or a list of JSON strings, each parsed into one map.
				// Other value types add nothing, yet the key is still sent, possibly as an empty
				// list.
				if( obj instanceof String){
					String privilage = (String)item.getValue();
					Map privilegeAndServiceIdMap = JsonUtil.toMap(privilage);
					privilegsList.add(JsonUtil.toMap(privilage));
					_logger.debug(() -> "updateRole : single rolePrivilege " + privilegeAndServiceIdMap);
				}else if(obj instanceof List){
					List<String> privilages = (List<String>) obj;
					for (String privilage : privilages) {
						Object jsonobj = JsonUtil.parseJson(privilage.toString());
						Map privilegeAndServiceIdMap = (Map) jsonobj;
						privilegsList.add(privilegeAndServiceIdMap);
					}
					_logger.debug(() -> "updateRole : Multivalued rolePrivilege " + privilegsList);
				}
				
				jsonBody.put("rolePrivileges", privilegsList);
			}
			if (provisioningAttr.equalsIgnoreCase("roleDescription")) {
				String roleDescription = (String) item.getValue();
				jsonBody.put("roleDescription", roleDescription);
			}
		}
		// perform the API call
		StringBuffer apiURL = new StringBuffer();
		apiURL.append("https://www.googleapis.com/admin/directory/v1/customer/");
		apiURL.append(this._customerID);
		apiURL.append("/roles");
		// With customer "C1" and identifier "42" this builds ".../customer/C1/roles/42?".
		apiURL.append(new StringBuilder("/").append(nativeIdentifier).append("?").toString());

		StringBuffer jsonContent = new StringBuffer("");
		if(!jsonBody.isEmpty()) {
			
			jsonContent.append(JsonUtil.toJson(jsonBody));
			_logger.debug(() -> "updateRole : params - " + jsonContent);
			int status = processUpdateRequest(apiURL.toString(), false, "PUT", jsonContent, false);

			String errorMsg = this._urlConnection.getResponseMessage();

			// A 204 reply is reported as ObjectNotFoundException. Any status other than 200
			// becomes ConnectorException.
			if (status == HttpURLConnection.HTTP_NO_CONTENT) {
				_logger.error(() -> "In updateRole for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - " + status + " Error - " + errorMsg);
				throw new ObjectNotFoundException();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				_logger.error(() -> "In updateRole for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - " + status + " Error - " + errorMsg);
				throw new ConnectorException("HTTP not ended OK. Response Code - " + status + " Error - " + errorMsg);
			}	
			
		}else {
			_logger.error(() -> "All required fields not present during updateRole request");
			throw new ConnectorException("Please provide all required fields to update Role");
		}
		
		return result;

	}

}
