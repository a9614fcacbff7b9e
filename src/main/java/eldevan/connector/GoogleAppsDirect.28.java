package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Result;

public class GoogleAppsDirect extends AbstractConnector {

	private Map<String, List<Map<String, String>>> _roleAssignmentId;

	private static ConnectorLogger _logger = ConnectorLogger.getLogger(GoogleAppsDirect.class);

	private Result roleAssignmentProvisionOperations(Object value, String userId, String HttpReqType, String operation, Result result) throws IOException {
		_logger.debug( () -> "roleAssignmentProvisionOperation Operation: "
				+ operation + ", userId: " + userId + ", roles" + value);
		List<String> roleAssignmentId = new ArrayList<>();
		if (value instanceof String) {
			roleAssignmentId.add((String)value);
		} else {
			List<String> tempRoleAssignmentId = (List<String>) value;
			roleAssignmentId = new ArrayList<>(tempRoleAssignmentId);
		}

		//if reqType is DELETE and if _roleAssignmentId is not empty . Clear _roleAssignmentId.

		if (HttpReqType.equalsIgnoreCase("DELETE") && !Util.isEmpty(_roleAssignmentId)) {
			_logger.debug( () -> "clearing _roleAssignmentId before calling roleAssignmentProvision userId- " + userId);
			_roleAssignmentId.clear();
		}
		for (int i = 0; i < roleAssignmentId.size(); i++) {
			result = roleAssignmentProvision(userId, roleAssignmentId.get(i), HttpReqType);
		}
		return result;
	}

	private StringBuffer createParam(StringBuffer provisionResource,
			String name, String value, Map json, int paramType) {

		if ("password".equalsIgnoreCase(name)) {
			LogContext.addSensitiveValue(value);
		}

		_logger.debug( () -> "createParam: attribute name - " + name + " attribute value - " + value);

		switch (paramType) {
		case 0:
			break;
		case 1:
			if (Util.isNotNullOrEmpty(value)) {
				provisionResource.append(",");
				provisionResource.append("\"" + name + "\": "
						+ "\"" + value + "\"");
			}
			break;
		case 2:
			List<Map> valueJson = new ArrayList<Map>();
			if (!Util.isEmpty(json)) {
				provisionResource.append(",");
				provisionResource.append("\"" + name + "\": ");
				valueJson.add(json);
				provisionResource.append(JsonUtil.toJson(valueJson));
			}
			break;
		case 3:
			if (Util.isNotNullOrEmpty(value)) {
				if (provisionResource.length() > 1) {
					provisionResource.append(",");
				}
				provisionResource.append("\"" + name + "\": "
						+ "\"" + value + "\"");
			}
			break;
		case 4:
			if (Util.isNotNullOrEmpty(value)) {
				if (provisionResource.length() > 1) {
					provisionResource.append(",");
				}
				provisionResource.append("\"" + name + "\": "
						+ value);
			}
			break;
		default:
			break;
		}
		return provisionResource;
	}

	// Connector: Add and remove one or more groups to a given user account.
	public Result addRemoveGroupsToUser(Object value, String nativeIdentifier, String type  ) {
		_logger.debug( () -> type + " Group: " + value + " for nativeIdentifier: " + nativeIdentifier );
		Result result = null;
		String groupEmail;
		List<String> groupEmails = new ArrayList<>();
		if (value instanceof String) {
			groupEmails.add((String)value);
		} else {
			List<String> tempGroupEmails = (List<String>) value;
			groupEmails = new ArrayList<>(tempGroupEmails);
		}

		for (int i = 0; i < groupEmails.size(); i++) {
			groupEmail = groupEmails.get(i);
			result = manageConnection(nativeIdentifier, groupEmail, type);
		}

		return result;
	}

}
