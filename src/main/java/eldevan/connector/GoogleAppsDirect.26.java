package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.gcp.service.IamPolicyService;
import eldevan.connector.gsuite.common.GSuiteUtility;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Provisions users through the Google Admin Directory API over HttpURLConnection. JSON request
 * bodies are built as text.
 */
public class GoogleAppsDirect extends AbstractConnector {

	private String _domainName;
	private HttpURLConnection _urlConnection;
	private Map _jsonObject;
	private static ConnectorLogger _logger;
	private boolean isCreateAccountOperation = false;
	
	/**
	 * 
	 * @param nativeIdentifier - User to be created
	 * @param items - List of attributes
	 * @return result
	 * @throws Exception
	 */
	private Result createAccount(final String nativeIdentifier,final List<Item> items) throws Exception {
		
		boolean isResourcePermissionInPlan = false;
		// Nothing in this method resets the flag, so it stays true after return.
		isCreateAccountOperation = true;
		Result result = new Result(Result.Status.Committed);
		Map nameObject = new HashMap();
		Map addrObject = new HashMap();
		Map emailsObject = new HashMap();
		Map externalIdsObject = new HashMap();
		Map imsObject = new HashMap();
		Map relationsObject = new HashMap();
		Map orgObject = new HashMap();
		Map phonesObject = new HashMap();
		Map customSchemaObject = new HashMap();
		List groups = new ArrayList(); 
		List aliases = new ArrayList<String>(); 
		List roles = new ArrayList<String>(); 
		String primaryEmail = "";
		String password = "";
		String suspended = "";
		String orgUnitPath = "";
		String ipWhiteListed = "";
		String includeInGlobalAddressList = "";
		String newPassword = "";
		String hashFunction = "";
		String changePasswordAtNextLogin = "";
		String itemName = "";
		List phonesList = new ArrayList();
		List relationsList = new ArrayList();
		List emailsList = new ArrayList();
		List organizationsList = new ArrayList();
		List addressesList = new ArrayList();
		List externalIdsList = new ArrayList();
		List imsList = new ArrayList();
		// Read once, so every resourcePermissions item in the loop sees the same setting.
		boolean gcpEnabled = isGCPSupportEnabled();
		// Parsing the input items one at a time
		for (Item item : items) {
			// Names are matched case-insensitively, and items with unknown names are ignored.
			// Values are cast to String, so a non-string value for a scalar field throws
			// ClassCastException.
			itemName = item.getName();

			// Setting First Name
			if (itemName.equalsIgnoreCase("givenName")) {
				nameObject.put(itemName, (String) item.getValue());
			}

			// Setting FamilyName
			else if (itemName.equalsIgnoreCase("familyName")) {
				nameObject.put(itemName, (String) item.getValue());
			}

			// Setting Primary Email
			else if (itemName.equalsIgnoreCase("primaryEmail")) {
				primaryEmail = (String) item.getValue();
			}

			// Setting Password
			else if (itemName.equalsIgnoreCase("*password*")) {
				// A hashFunction argument on the password item wins over a separate hashFunction
				// item in either order. The hashFunction branch below only fills the value while
				// it is still empty.
				if (GSuiteUtility.isNotNull(item.getArgument("hashFunction"))) {
					hashFunction = (String) item.getArgument("hashFunction");
				}
				password = (String) item.getValue();

				// Null or empty passwords leave newPassword empty.
				if (Util.isNotNullOrEmpty(password)) {
					// convert to Java unicode codes
					newPassword = StringEscapeUtils.escapeJava(password);// escapes java
				}
			}

			else if (itemName.equalsIgnoreCase("country")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("addressCustomType")) {
				addrObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("countryCode")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("extendedAddress")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("locality")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("poBox")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("postalCode")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryAddress")) {
				addrObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("region")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("sourceIsStructured")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("streetAddress")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("addressType")) {
				addrObject.put("type", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("changePasswordAtNextLogin")) {
				changePasswordAtNextLogin = (String) item.getValue();
			} else if (itemName.equalsIgnoreCase("emailAddress")) {
				emailsObject.put("address", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("emailCustomType")) {
				emailsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("ifPrimary")) {
				emailsObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("emailType")) {
				emailsObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("externalIdsCustomType")) {
				externalIdsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("externalIdsType")) {
				externalIdsObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("externalIdsValue")) {
				externalIdsObject.put("value", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("hashFunction")) {
				if (Util.isEmpty(hashFunction)) {
					hashFunction = (String) item.getValue();
				}
			}

			else if (itemName.equalsIgnoreCase("IMCustomProtocol")) {
				imsObject.put("customProtocol", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMCustomType")) {
				imsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMID")) {
				imsObject.put("im", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryIM")) {
				imsObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMProtocol")) {
				imsObject.put("protocol", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMType")) {
				imsObject.put("type", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("includeInGlobalAddressList")) {
				includeInGlobalAddressList = (String) item.getValue();
			} else if (itemName.equalsIgnoreCase("ipWhitelisted")) {
				ipWhiteListed = (String) item.getValue();
			}

			else if (itemName.equalsIgnoreCase("organizationUnit") || itemName.equalsIgnoreCase("orgUnitPath")) {
				orgUnitPath = (String) item.getValue();
			} else if (itemName.equalsIgnoreCase("organizationCustomType")) {
				orgObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("costCenter")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("department")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("description")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("domain")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationLocation")) {
				orgObject.put("location", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationName")) {
				orgObject.put("name", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryOrganization")) {
				orgObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationSymbol")) {
				orgObject.put("symbol", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationTitle")) {
				orgObject.put("title", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationType")) {
				orgObject.put("type", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("phoneCustomType")) {
				phonesObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryPhone")) {
				phonesObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("phoneType")) {
				phonesObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("phoneNumber")) {
				phonesObject.put("value", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("relationCustomType")) {
				relationsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("relationType")) {
				relationsObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("relation")) {
				relationsObject.put("value", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("Groups")) {
				if (item.getValue() instanceof String) {
					groups.add((String) item.getValue());
				} else {
					// Is a List
					List tempGroups = (List) item.getValue();
					// A list value replaces any groups gathered so far, while a string value
					// appends. A list after single strings therefore discards them.
					groups = new ArrayList(tempGroups);
				}
			} else if (itemName.equalsIgnoreCase("Roles")) {
				if (item.getValue() instanceof String) {
					roles.add((String) item.getValue());
				} else {
					// Is a List
					List tempRoles = (List) item.getValue();
					// Same replace-versus-append rule as Groups.
					roles = new ArrayList(tempRoles);
				}
			} else if (itemName.equalsIgnoreCase("suspended")) {
				suspended = (String) item.getValue();
			} else if (itemName.startsWith("customSchemas")) {
				customSchemaObject.put(itemName, item.getValue());
			} else if (itemName.equalsIgnoreCase("aliases")) {
				_logger.debug(() -> {
					return "Aliases provided in new user account creation";
				});
				if (item.getValue() instanceof String) {
					String val=(String) item.getValue();
					_logger.debug(() -> {
						return "Single valued alias: " + val;
					});
					// Null or empty single aliases are skipped. Entries of a list are added
					// without that check.
					if (Util.isNotNullOrEmpty(val)) {
						aliases.add(val);
					}
				} else { // Is a List
					final List itemValues=(List) item.getValue();
					_logger.debug(() -> {
						return "Multi valued alias: " + itemValues;
					});
					if (!Util.isEmpty(itemValues)) {
						aliases.addAll(itemValues);
					}
				}
			} else if (itemName.equalsIgnoreCase("phones")) {
					setItemValue(itemName, item, phonesList);
			} else if (itemName.equalsIgnoreCase("relations")) {
				setItemValue(itemName, item, relationsList);
			} else if (itemName.equalsIgnoreCase("emails")) {
				setItemValue(itemName, item, emailsList);
			} else if (itemName.equalsIgnoreCase("organizations")) {
				setItemValue(itemName, item, organizationsList);
			} else if (itemName.equalsIgnoreCase("addresses")) {
				setItemValue(itemName, item, addressesList);
			} else if (itemName.equalsIgnoreCase("externalIds")) {
				setItemValue(itemName, item, externalIdsList);
			} else if (itemName.equalsIgnoreCase("ims")) {
				setItemValue(itemName, item, imsList);
			} else if ("resourcePermissions".equalsIgnoreCase(itemName)) {
				if (gcpEnabled) {
					isResourcePermissionInPlan = true;
				} else {
					_logger.debug(() -> {
						return "Failing attribute from provisioning plan for create user - " + item.getName();
					});
					// Without GCP support this item alone is marked failed, and the account is
					// still created.
					Result res = new Result(Result.Status.Failed);
					res.fail(String.format("Invalid item to %s", "Create"));
					item.setResult(res);
				}
			}

		}

		// Runs after the loop because the per-field objects are complete only once every item has
		// been read.
		merge(phonesList, phonesObject);
		merge(relationsList, relationsObject);
		merge(emailsList, emailsObject);
		merge(organizationsList, orgObject);
		merge(addressesList, addrObject);
		merge(externalIdsList, externalIdsObject);
		merge(imsList, imsObject);
		
		// BUILD URL
		StringBuffer urlBuffer = new StringBuffer(100);
		// Drops the trailing slash from the users endpoint, so the POST goes to the collection URL
		// ".../directory/v1/users".
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/".substring(0, "https://www.googleapis.com/admin/directory/v1/users/".length() - 1));

		StringBuffer params = new StringBuffer(1000);
		params.append("{");

		// Throws before any request is sent, so a plan without givenName or familyName creates
		// nothing.
		if (nameObject.isEmpty()) {// The name is a mandatory field
			_logger.error(()->"All values not present for " + nativeIdentifier + ", nameObject is empty");
			throw new ConnectorException("Please provide all required fields");
		} else {
			params.append("\"name\": ");
			params.append(JsonUtil.toJson(nameObject));
		}

		params =createParam(params, "primaryEmail", primaryEmail, null, 1);

		// An empty or absent password leaves newPassword empty, so no password field is sent.
		if (newPassword != null && !newPassword.trim().isEmpty()) {
			params.append(",");
			params.append("\"password\": \"" + newPassword + "\"");
			// Registers the escaped form, because that is the text that appears in the request
			// body.
			LogContext.addSensitiveValue(newPassword);
		}

		
			params =createParam(params, "suspended", suspended, null, 1);
		

		
			params = createParam(params, "hashFunction", hashFunction, null, 1);
		

		
			params = createParam(params, "includeInGlobalAddressList", includeInGlobalAddressList,
					null, 1);
		
		
			params = createParam(params, "ipWhitelisted", ipWhiteListed, null, 1);
		
		params = createParam(params, "changePasswordAtNextLogin", changePasswordAtNextLogin, null, 1);
				

		// An empty orgUnitPath omits the field entirely.
		if (Util.isNotNullOrEmpty(orgUnitPath)) {
			params.append(",");
			if (Util.isNotNullOrEmpty(_domainName)) {
				if (orgUnitPath.equalsIgnoreCase(_domainName)) {
					params.append("\"orgUnitPath\": \"/\"");
				} else {
					// replaceAll reads _domainName as a regular expression and removes every
					// match. With domain "example.com", "example.com/Sales" becomes "/Sales".
					String organization = orgUnitPath.replaceAll(_domainName, "");
					params.append("\"orgUnitPath\": \"" + StringEscapeUtils.escapeJava(organization) + "\"");
				}
			} else if (orgUnitPath.contains("/")) {
				// Keeps everything from the first slash, so "corp/Sales/East" becomes
				// "/Sales/East".
				String organization = orgUnitPath.substring(orgUnitPath.indexOf("/"));
				params.append("\"orgUnitPath\": \"" + StringEscapeUtils.escapeJava(organization) + "\"");
			} else {
				// A value with no slash and no configured domain is not sent as given. It falls
				// back to the root unit "/".
				_logger.warn(() -> {
					return "organization Unit Path is not in proper format. So setting it to / ";
				});
				params.append("\"orgUnitPath\": \"/\"");

			}
		}

		if (!relationsList.isEmpty()) {
			params=createParam(params, "relations", relationsList.toString(), null, 4);
		}

		if (!phonesList.isEmpty()) {
			params=createParam(params, "phones", phonesList.toString(), null, 4);
		}

		if (!emailsList.isEmpty()) {
			params=createParam(params, "emails", emailsList.toString(), null, 4);
		}

		if (!organizationsList.isEmpty()) {
			params=createParam(params, "organizations", organizationsList.toString(), null, 4);
		}

		if (!addressesList.isEmpty()) {
			params=createParam(params, "addresses", addressesList.toString(), null, 4);
		}

		if (!externalIdsList.isEmpty()) {
			params=createParam(params, "externalIds", externalIdsList.toString(), null, 4);
		}

		if (!imsList.isEmpty()) {
			params=createParam(params, "ims", imsList.toString(), null, 4);
		}
		
		 if (!Util.isEmpty(customSchemaObject)) {
		params=createCustomSchemaParam(params, customSchemaObject);
		 }

		params.append("}");

		final int responseCode = processUpdateRequest(urlBuffer.toString(), false,
				"POST", params, false);

		// Only 200 counts as success. Any other code throws, and groups, roles, aliases and IAM
		// permissions are left untouched.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Roles and aliases are applied by this id. Groups and IAM bindings use the primary
			// email instead.
			final String identity = (String) _jsonObject.get("id");
			final String primaryEmailToLog=primaryEmail;
			_logger.info(() -> {
				return "New User account is successfully created with identity: " + identity + ", Email:" + primaryEmailToLog;
			});

			// Adding user to Groups
			assignGroupsToUser(primaryEmail, groups);

			// Adding user to Roles
			if (!Util.isEmpty(roles)) {
				for (int i = 0; i < roles.size(); i++) {
					roleAssignmentProvision(identity, (String) roles.get(i), "POST");
				}
			}

			// ALIASES handling start
			if (!aliases.isEmpty()) {
				addRemoveUserAliases(identity, aliases, "POST",
						1);
			}
			// ALIASES handling end
			if (isResourcePermissionInPlan) {
				// Runs only after the user exists, since the binding names the new account as
				// "user:" plus its primary email.
				new IamPolicyService(this).provisionResourcePermissions(items,
						"user:" + primaryEmail);
			}
			// The account is read again after the follow-up calls. Groups and Roles are then set
			// from the plan, not from that read.
			Map accountObj = getAccount(identity);
			if (!Util.isEmpty(groups)) {
				accountObj.put("Groups", groups);
			}
			if (!Util.isEmpty(roles)) {
				accountObj.put("Roles", roles);
			}
			if (!Util.isEmpty(aliases)) {
				// Aliases from the plan are used only when the fresh read returned none.
				if (!accountObj.containsKey("aliases")) {
					accountObj.put("aliases", aliases);
				}
			}
			result.setObject(accountObj);
		} else {
			String messageToLog = "In createAccount for native identifier - " + nativeIdentifier
					+ "HTTP not ended OK. Response Code - " + responseCode + " Error - "
					+ _urlConnection.getResponseMessage();
			_logger.error(()->messageToLog);
			throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - "
					+ _urlConnection.getResponseMessage());
		}

		return result;

	}
	

}
