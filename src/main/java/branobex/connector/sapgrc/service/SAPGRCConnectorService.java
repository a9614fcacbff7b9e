/*
 * Connects the connector to an SAP GRC system over two channels: RFC calls through a JCo
 * destination, used for user IDs, role UUIDs and role hierarchies, and SOAP endpoints built and
 * run by SAPGRCSDKService, used for role searches, role details and request details. Aggregation
 * loads the full user ID list or role list up front and hands it in buckets to the account or role
 * iterator, which receive this service and the destination. Role objects are assembled by
 * getRoleDetails, buildRoleObject and createFinalRO. Provisioning and status checks are delegated
 * to SAPGRCConnectorProvisioner. The destination and the RFC provider are kept in fields, created
 * lazily and reused across calls. Before they reach the GRC system, most public calls copy
 * grc_user_id, and grc_password when Util.isIdentityNow() is false, into the application's user
 * and password attributes.
 */
package branobex.connector.sapgrc.service;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import eldevan.ConnectorServices;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SAPInternalConnector;
import branobex.connector.sapgrc.SAPGRCConnectorAccountIterator;
import branobex.connector.sapgrc.SAPGRCConnectorProvisioner;
import branobex.connector.sapgrc.SAPGRCConnectorRoleIterator;
import branobex.connector.sapgrc.dto.Role;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class SAPGRCConnectorService extends SAPInternalConnector {
	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorService.class);

	/**
	 * Kept alongside the superclass so the user and password attributes can be written to it
	 * before each connection.
	 */
	private Application app;

	private SAPGRCSDKService grcSDKService;

	@Setter
	private SAPGRCConnectorProvisioner sapGRCProvisioner;

	/**
	 * iterateObjects reuses this destination once it is set, while getObject always replaces it
	 * with a fresh connect(). getRoleDetails and getTechnicalRolesHierarchy read it as it stands,
	 * so they use whatever destination an earlier call stored.
	 */
	private JCoDestination jcoDestination;

	/**
	 * Created lazily by getObject or getRoleDetails, with the schema of the object type asked for
	 * first. After that it is reused for every object type.
	 */
	private SAPGRCRFCServiceProvider sapgrcRFCServiceProvider;

	@Setter
	private Map<String, Role> roleDetails;

	@Setter
	@Getter
	private Map<String, String> acRefRoleIdMapping;

	private ISAPGRCExceptionHandlerService sapGRCExceptionHandler;

	public void addToAcRefRoleIdMapping(String acRefRoleId, String roleId) {
		// Creates the map on first use. A repeated acRefRoleId overwrites the role id stored
		// before it.
		if (this.acRefRoleIdMapping == null)
			this.acRefRoleIdMapping = new HashMap<>();

		this.acRefRoleIdMapping.put(acRefRoleId, roleId);
	}

	/**
	 * Returns the cached role details, or an empty map if none are cached.
	 */
	public Map<String, Role> getRoleDetails() {
		// With no map yet, a new empty map is returned each time and is not stored in the field,
		// so entries put into it are lost; addToRoleDetails is the way to add entries.
		return this.roleDetails == null ? new HashMap<>() : this.roleDetails;
	}

	public void addToRoleDetails(String roleId, Role role) {
		// Lazily creates the map, as addToAcRefRoleIdMapping does. A duplicate roleId replaces the
		// earlier Role.
		if (this.roleDetails == null)
			this.roleDetails = new HashMap<>();

		this.roleDetails.put(roleId, role);
	}

	public SAPGRCConnectorService(Application app, ConnectorServices connectorServices) {
		super(app);

		this.app = app;
		this.grcSDKService = new SAPGRCSDKService(app);
		// The provisioner receives this service itself. The RFC provider and the destination are
		// not created here; later calls create them on demand.
		this.sapGRCProvisioner = new SAPGRCConnectorProvisioner(app, this);
		setConnectorServices(connectorServices);
		this.sapGRCExceptionHandler = new SAPGRCExceptionHandlerService();
	}

	public void setGRCSDKService(SAPGRCSDKService grcSDKService) {
		this.grcSDKService = grcSDKService;
	}

	public void setRFCServiceProvider(SAPGRCRFCServiceProvider sapgrcServiceProvider) {
		// Once a provider is set, getObject and getRoleDetails use it and skip creating their own.
		this.sapgrcRFCServiceProvider = sapgrcServiceProvider;
	}

	public void testRFCConfiguration() throws ConnectorException {
		// Resets the inherited authentication fields, then requires grc_user_id and checks the
		// connection with a ping. A JCoException becomes a ConnectionFailedException, while every
		// other exception, including the ConnectorException thrown here for an empty user id, is
		// wrapped in a new ConnectorException.
		String MSG_KEY_EMPTY_USERNAME = "con_test_conf_username_nullorempty";

		try {
			this._isAuthReq = false;
			this._authUser = null;
			this._authPasswd = null;
			String username = getStringAttribute("grc_user_id");
			if (Util.isNullOrEmpty(username))
				throw new ConnectorException(new Message(MSG_KEY_EMPTY_USERNAME, new Object[0]));

			app.setAttribute("user", username);

			if (!Util.isIdentityNow())
				app.setAttribute("password", this.getEncryptedAttribute("grc_password"));

			// A null destination is treated as a failure so that ping is never called on null.
			JCoDestination toTest = connect();
			if (toTest == null)
				throw new ConnectorException(new Message("error_message_sap_destination_get_failed", new Object[0]));
			// ping makes a round trip to the system, so a destination that was built but cannot be
			// reached still fails here.
			toTest.ping();
		} catch (JCoException e) {
			throw new ConnectionFailedException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Tests the connection to Web Service and throws an exception if connection fails
	 */
	public void testWebService() throws CloneNotSupportedException {

		// Success is shown only by the absence of an exception; the returned resources are
		// discarded.
		EndpointConfig ep = grcSDKService.createEndpointForTestConnection();
		grcSDKService.executeEndPoint(ep);
		// if no exception is thrown, then the Web Service Connection is Successful
		log.debug(() -> "Connection to User Access Request Web Service is Successful.");
	}

	public void testAccessManagement() throws CloneNotSupportedException, ConnectorException {

		// Test RFC Configuration
		testRFCConfiguration();

		// Test User Access Request Web Service
		testWebService();

		// Test Role Details Web Service
		testRoleDetailsWebService();

		// Test Role Search Web Service
		testRoleSearchWebService();

		// Test Request Details Web Service
		testRequestDetailsWebService();

		log.info(() -> "Test connection for SAP GRC Access Management is Successful.");

	}

	public CloseableIterator<ResourceObject> iterateObjects(String objectType) throws ConnectorException {

		// Stays null for an object type other than account or group. It also stays null if
		// handleException returns without throwing.
		CloseableIterator<ResourceObject> returnIterator = null;

		try {
			log.info(() -> "Starting " + objectType + " aggregation");
			app.setAttribute("user", getStringAttribute("grc_user_id"));
			if (!Util.isIdentityNow())
				app.setAttribute("password", this.getEncryptedAttribute("grc_password"));

			// The destination is made once and then shared by every later aggregation and by the
			// iterator built below.
			if (this.jcoDestination == null) {
				this.jcoDestination = connect();
			}

			if ("account".equalsIgnoreCase(objectType)) {

				List<List<String>> userIdsBucket = new ArrayList<>();

				List<String> userIds = getUserIds();
				int usersBucketSize = 100;
				// The iterator receives these buckets one at a time through
				// userIdsBucket.iterator(), with size 100 passed to Util.partition.
				userIdsBucket = Util.partition(userIds, usersBucketSize);

				returnIterator = new SAPGRCConnectorAccountIterator(getSchema("account"), this, userIdsBucket.iterator(), jcoDestination);

			} else if ("group".equalsIgnoreCase(objectType)) {

				String roleTypes = getStringAttribute("roleTypeFilter");
				// A copy is needed because roleTypes is reassigned below, and the logging lambda
				// can only capture an effectively final variable.
				String roleTypeLogStr = roleTypes;

				log.debug(() -> "Role Type filter provided is : " + roleTypeLogStr);

				// With no filter, "".split(",") yields a single empty string, so one search still
				// runs with an empty RoleType. A filter such as "BUS, COM" runs two searches, for
				// "BUS" and "COM" after trimming.
				roleTypes = Util.isNotNullOrEmpty(roleTypes) ? roleTypes : "";

				List<String> roleTypesList = Arrays.asList(roleTypes.split(","));
				List<Resource> roleList = new ArrayList<>();

				Instant start = Instant.now();
				for (String roleType : roleTypesList) {

					String sampleReqRoles = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmRoleSearchServices><RoleType>{0}</RoleType></urn:GracIdmRoleSearchServices></soapenv:Body> </soapenv:Envelope>";

					// MessageFormat puts the trimmed role type in place of {0} inside the RoleType
					// element of the SOAP body.
					String formattedXmlRequest = MessageFormat.format(sampleReqRoles, roleType.trim());

					EndpointConfig roleAggregationEndpoint = grcSDKService.createEndpointForRoleAggregation(formattedXmlRequest);
					roleList.addAll(grcSDKService.executeEndPoint(roleAggregationEndpoint));
				}

				List<Resource> RoleNames = null;
				if (!Util.isEmpty(roleList)) {
					// distinct() relies on Resource equality, so it drops a role only when the
					// same resource comes back from more than one role type search.
					RoleNames = roleList.stream().distinct().collect(Collectors.toList());
					final int roleSize = RoleNames.size();
					log.info(() -> "Time taken to fetch " + roleSize + " roles from GRC system is " + getTimeDiff(start) + "ms");

				} else {
					// An empty result across all role types is raised as a permission error. The
					// catch block below passes it to the exception handler.
					throw new ConnectorException(new Message("sapgrc_permission_error", new Object[0]));
				}

				// Roles are handed to the role iterator in buckets, with 100 as the bucket size,
				// in the same way as account IDs.
				List<List<Resource>> roleBucket = Util.partition(RoleNames, 100);
				returnIterator = new SAPGRCConnectorRoleIterator(app, this, jcoDestination, roleBucket.iterator());

			}
		} catch (Exception e) {
			sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.ITERATE);
		}

		return returnIterator;
	}

	/**
	 * Returns milliseconds since start. It is used only for timing log lines.
	 */
	public long getTimeDiff(Instant start) {
		Instant end = Instant.now();
		Duration timeElapsed = Duration.between(start, end);
		return timeElapsed.toMillis();
	}

	private List<String> getUserIds() throws ConnectorException {

		List<String> userIds = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		fields.add("USER_ID");
		Instant start = Instant.now();

		// The empty conditions list means every row of GRACUSER is read, and only the USER_ID
		// field is requested.
		List<String> result = querySAPTable(this.jcoDestination, "GRACUSER", conditions, fields, "DATA", "/");

		if (!Util.isEmpty(result)) {
			// Null or empty rows are dropped and the rest are trimmed, so surrounding whitespace
			// never reaches the account iterator.
			result.stream().filter(Util::isNotNullOrEmpty).forEach(user -> userIds.add(user.trim()));
			log.info(() -> "Time taken to fetch " + userIds.size() + " userIds from GRC system is " + getTimeDiff(start) + "ms");
		}

		return userIds;
	}

	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		// The overall status is always "committed". The outcome of each request is stored on its
		// own AccountRequest by setResult.
		final ProvisioningResult result = new ProvisioningResult();

		result.setStatus("committed");
		log.info(() -> "Polling interval set for provisioning operation is : " + getStringAttribute("provisioningStatusCheckInterval") + "mins");

		app.setAttribute("user", getStringAttribute("grc_user_id"));
		if (!Util.isIdentityNow())
			app.setAttribute("password", this.getEncryptedAttribute("grc_password"));

		List<ProvisioningPlan.AccountRequest> accountRequests = plan.getAccountRequests();

		for (ProvisioningPlan.AccountRequest accountReq : accountRequests) {

			ProvisioningPlan.ObjectOperation operation = accountReq.getOp();

			// Create and Modify are compared with equals, and Disable and Enable with ==; both
			// behave the same for enum constants.
			if (ProvisioningPlan.ObjectOperation.Create.equals(operation)) {
				accountReq.setResult(sapGRCProvisioner.createUser(accountReq));

			} else if (ProvisioningPlan.ObjectOperation.Modify.equals(operation)) {
				accountReq.setResult(sapGRCProvisioner.modifyUser(accountReq));

			} else if (ProvisioningPlan.ObjectOperation.Disable == operation) {
				accountReq.setResult(sapGRCProvisioner.disableUser(accountReq));

			} else if (ProvisioningPlan.ObjectOperation.Enable == operation) {
				accountReq.setResult(sapGRCProvisioner.enableUser(accountReq));

			} else {
				// Any other operation ends the loop at once. Requests processed before it keep
				// their results, and later ones are not run.
				throw new UnsupportedOperationException(new Message("sapgrc_invalid_operation", new Object[] { operation }).getLocalizedMessage());

			}

		}

		return result;
	}

	public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {
		app.setAttribute("user", getStringAttribute("grc_user_id"));
		if (!Util.isIdentityNow())
			app.setAttribute("password", this.getEncryptedAttribute("grc_password"));
		ProvisioningResult result = new ProvisioningResult();
		// Any failure inside the provisioner becomes a "failed" result carrying the error message
		// instead of an exception. Failures while reading the credentials above still propagate.
		try {
			result = sapGRCProvisioner.checkStatus(id);
		} catch (Exception e) {
			result.setStatus("failed");
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error while checking status for Provision Request ID " + id, e);
		}
		return result;
	}

	public ResourceObject getObject(String identity, String objectType) throws ConnectorException {
		ResourceObject resourceObject = null;

		app.setAttribute("user", getStringAttribute("grc_user_id"));
		try {
			if (!Util.isIdentityNow())
				app.setAttribute("password", this.getEncryptedAttribute("grc_password"));
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		// Reconnects on every call and replaces the cached destination, so aggregation started
		// afterwards reuses this one.
		this.jcoDestination = connect();
		if (this.sapgrcRFCServiceProvider == null) {
			this.sapgrcRFCServiceProvider = new SAPGRCRFCServiceProvider(getSchema(objectType), this, jcoDestination);
		}
		if ("account".equals(objectType)) {

			List<String> listofUserId = new ArrayList<>();
			// Account ids are upper-cased before the lookup, so "jdoe" is searched as "JDOE".
			listofUserId.add(identity.toUpperCase());
			List<ResourceObject> listofUsers = sapgrcRFCServiceProvider.getUserDetails(listofUserId, "GetObject");

			// A null or empty result is reported as ObjectNotFoundException, and only the first
			// user is returned.
			if (listofUsers == null || listofUsers.isEmpty())
				throw new ObjectNotFoundException("Object not found " + identity);
			resourceObject = listofUsers.get(0);

		} else if ("group".equals(objectType)) {
			// For groups the identity is used as a role UUID and resolved by getRole.
			resourceObject = getRole(identity, jcoDestination);
		} else {
			throw new UnsupportedOperationException("getObject operation not supported for " + objectType);
		}

		return resourceObject;
	}

	/**
	 * Function to fetch the single role object
	 * 
	 * @param identity role UUID
	 * @param jcoDestination destination used for the RFC lookups
	 * @return the role object, or null if none was built
	 * @throws ConnectorException
	 */

	private ResourceObject getRole(String identity, JCoDestination jcoDestination) throws ConnectorException {
		String roleName = null;
		String system = null;
		String uuid = null;
		ResourceObject resourceObject = null;
		try {
			// When the RFC lookup returns nothing, roleName, system and uuid stay null and are
			// passed to the endpoint as null.
			Map<String, String> roleDetails = sapgrcRFCServiceProvider.getRoleNameFromUUID(identity, jcoDestination);
			if (!Util.isEmpty(roleDetails)) {
				roleName = roleDetails.get("ROLE_NAME");
				system = roleDetails.get("System");
				uuid = roleDetails.get("UUID");
			}

			Instant start = Instant.now();
			EndpointConfig roleDetailsEndpoint = grcSDKService.createEndpointForSingleRoleDetails(roleName, system);
			List<Resource> roleMap = grcSDKService.executeEndPoint(roleDetailsEndpoint);
			log.debug(() -> "Time taken to fetch details of role " + identity + " is : " + getTimeDiff(start) + "ms");
			// An empty web service result means the role does not exist, so not-found is thrown,
			// not an empty object.
			if (Util.isEmpty(roleMap)) {
				throw new ObjectNotFoundException("Object not found " + identity);
			}
			// The UUID is stored on the first resource so that getRoleDetails takes it from there
			// and skips its own UUID lookup.
			roleMap.get(0).put("UUID", uuid);
			List<ResourceObject> roList = this.getRoleDetails(roleMap);

			if (!Util.isEmpty(roList))
				resourceObject = roList.get(0);
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		return resourceObject;
	}

	/**
	 * This function is used to build the resource object for a passed role map
	 *
	 * @param jcoDestination
	 * @param roleMap
	 * @param uuid
	 * @return the role object, or null if the role has no UUID
	 * @throws CloneNotSupportedException 
	 */
	public ResourceObject buildRoleObject(JCoDestination jcoDestination, Map<String, Object> roleMap, String uuid) throws CloneNotSupportedException {

		// Returns null only when uuid is empty and the role type is neither PRF nor PDP; profiles
		// are still built without a UUID.
		ResourceObject obj = null;

		final String roleType = (String) roleMap.get("Role Type");
		final String roleName = (String) roleMap.get("Role Name");
		final String system = (String) roleMap.get("System");
		String nativeId = uuid;
		String roleDisplayName = roleName;

		if (!Util.isNotNullOrEmpty(uuid) && !("PRF".equals(roleType)) && !("PDP".equals(roleType))) {
			log.warn(() -> "No role uuid found for role " + roleName);
		} else {
			// Example: with system "PRD", role "Z_R" and uuid "u1", a BUS role gets nativeId
			// "PRD/u1" while a PRF role gets "PRD/Z_R", and both display as "PRD/Z_R". With no
			// system, nativeId stays the uuid and the display name stays the role name.
			if (Util.isNotNullOrEmpty(system)) {
				// Profiles (PRF/PDP) are identified by System + '/' + role name,
				// all other roles by System + '/' + UUID
				if ("PRF".equals(roleType) || "PDP".equals(roleType)) {
					nativeId = system + "/" + roleName;
				} else {
					nativeId = system + "/" + uuid;
				}
				roleDisplayName = system + "/" + roleName;
			}

			obj = createFinalRO(roleMap, nativeId, roleDisplayName);

		}
		return obj;
	}

	/**
	 * This function is used to set the role details in resource object
	 * 
	 * @param roleMap
	 * @param nativeId
	 * @param roleDisplayName
	 * @return the role object
	 * @throws CloneNotSupportedException 
	 */
	private ResourceObject createFinalRO(Map<String, Object> roleMap, String nativeId, String roleDisplayName) throws CloneNotSupportedException {
		ResourceObject obj;
		// The map's "Role UUID" is overwritten with the composite native id before it is copied,
		// so that attribute always matches the object's identity.
		roleMap.put("Role UUID", nativeId);

		obj = new ResourceObject(nativeId, roleDisplayName, "group");

		Attributes resourceObjMap = new Attributes();
		resourceObjMap.putAll(roleMap);
		final String subProcess = (String) roleMap.get("Sub Process");
		final String busProcess = (String) roleMap.get("Business Process");
		final String status = (String) roleMap.get("Role Status");
		// Extra attributes are fetched only when sub process, business process and role status are
		// all empty. Only the first result is merged, and it overrides keys with the same name.
		if (Util.isNullOrEmpty(subProcess) && Util.isNullOrEmpty(busProcess) && Util.isNullOrEmpty(status)) {

			List<Resource> roleAttrs = grcSDKService.getAdditionalRoleAttrs(roleMap);
			if (!Util.isEmpty(roleAttrs)) {
				resourceObjMap.putAll(roleAttrs.get(0));
			}

		}
		obj.setAttributes(resourceObjMap);
		return obj;
	}

	public List<ResourceObject> getRoleDetails(List<Resource> roleList) throws ConnectorException, CloneNotSupportedException {

		List<ResourceObject> roList = new ArrayList<>();
		// Raw map of role key to attribute map. It stays empty unless the group schema defines one
		// of the three process or status attributes.
		Map roleDetails = new HashMap<>();

		// Check which group schema attributes are configured
		Schema groupSchema = app.getSchema("group");
		if (this.sapgrcRFCServiceProvider == null) {
			this.sapgrcRFCServiceProvider = new SAPGRCRFCServiceProvider(getSchema("group"), this, jcoDestination);
		}

		try {
			if (groupSchema.getAttributeDefinition("Business Process") != null || groupSchema.getAttributeDefinition("Sub Process") != null
					|| groupSchema.getAttributeDefinition("Role Status") != null) {
				// A single batch call covers the whole list. Its results are keyed "Landscape/Role
				// Name", and the loop matches them with the same key.
				roleDetails = sapgrcRFCServiceProvider.getAdditionalRoleDetails(roleList);
			}

			for (Resource ro : roleList) {
				try {
				ResourceObject obj = null;
				final String rolekey = ro.get("Landscape") + "/" + ro.get("Role Name");
				if (!Util.isEmpty(roleDetails) && roleDetails.containsKey(rolekey)) {
					ro.putAll((Map) roleDetails.get(rolekey));
				}
				String uuid = (String) ro.get("UUID");
				// The UUID is removed so that it is not copied into the role's attributes. When it
				// is missing, an RFC lookup on the destination supplies it.
				ro.remove("UUID");
				if (Util.isNullOrEmpty(uuid)) {
					uuid = sapgrcRFCServiceProvider.getRoleUUID(ro, this.jcoDestination);
				}
				// The child role hierarchy is fetched only when the group schema defines
				// "Associated Child Roles", which avoids one RFC call per role otherwise.
				if (groupSchema.getAttributeDefinition("Associated Child Roles") != null) {
					getTechnicalRolesHierarchy(ro, uuid);
				}

				obj = buildRoleObject(this.jcoDestination, ro, uuid);

				// The list can hold null entries, one for each role that buildRoleObject returned
				// null for.
				roList.add(obj);
				} catch (ConnectorException e) {
					// A NOT_AUTHORIZED failure aborts the whole list. Any other ConnectorException
					// only skips this role after a warning.
					if (e.getMessage() != null && e.getMessage().contains("NOT_AUTHORIZED")) {
						throw e;
					}
					log.warn(() -> "Exception occured while getting details of role " + ro.get("Role Name"), e);
				}
			}
		} catch (ConnectorException e) {

			log.warn(() -> "Exception occured while getting technical roles details.", e);
			// NOT_AUTHORIZED goes to the exception handler. Other ConnectorExceptions are only
			// logged, and the roles built so far are returned.
			if (e.getMessage() != null && e.getMessage().contains("NOT_AUTHORIZED")) {
				sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.ITERATE);
			}
		}

		return roList;
	}

	/**
	 * This function calls the respective hierarchy function for the Business or
	 * Composite role and stores the associated child roles in the role map.
	 * 
	 * @param roleMap
	 * @param roleUUID
	 */

	public void getTechnicalRolesHierarchy(Map<String, Object> roleMap, String roleUUID) throws ConnectorException {

		try {
			String roleType = null;
			if (roleMap.get("Role Type") != null) {
				roleType = (String) roleMap.get("Role Type");
			}
			List<String> associatedChildRoles = null;
			// Only BUS and COM roles, in any letter case, have a hierarchy lookup. Other types
			// leave the map unchanged.
			if ("BUS".equalsIgnoreCase(roleType)) {
				associatedChildRoles = sapgrcRFCServiceProvider.getBUSHierarchy(roleUUID, this.jcoDestination);
			} else if ("COM".equalsIgnoreCase(roleType)) {
				associatedChildRoles = sapgrcRFCServiceProvider.getCOMHierarchy(roleUUID, this.jcoDestination);
			}
			// The attribute is set only when child roles exist, so a role without children has no
			// "Associated Child Roles" key.
			if (!Util.isEmpty(associatedChildRoles)) {
				roleMap.put("Associated Child Roles", associatedChildRoles);
			}
		} catch (ConnectorException e) {
			log.warn(() -> "Exception occured while getting technical roles inside Business" + "and Composite role.", e);
			// Failures are logged and otherwise swallowed, except NOT_AUTHORIZED, which goes to
			// the exception handler.
			if (e.getMessage() != null && e.getMessage().contains("NOT_AUTHORIZED")) {
				sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.ITERATE);
			}
		}
	}

	/**
	 * Tests the connection to Role Web Service and throws an exception if
	 * connection fails
	 */
	public void testRoleDetailsWebService() throws CloneNotSupportedException {

		// The fixed value "DUMMYTC" is used as both role name and system. Only reachability
		// matters, and the result is discarded.
		EndpointConfig ep = grcSDKService.createEndpointForRoleDetails("DUMMYTC", "DUMMYTC");
		grcSDKService.executeEndPoint(ep);

		// if no exception is thrown, then the Web Service Connection is Successful
		log.debug(() -> "Connection to Role Details Web Service is Successful.");
	}

	/**
	 * Tests the connection to Role Search Web Service and throws an exception
	 * if connection fails
	 */
	public void testRoleSearchWebService() throws CloneNotSupportedException {

		// Uses the same single role endpoint as getRole, with fixed values. Only an exception
		// counts as failure.
		EndpointConfig ep = grcSDKService.createEndpointForSingleRoleDetails("DUMMYTC", "DUMMYTC");
		grcSDKService.executeEndPoint(ep);

		// if no exception is thrown, then the Web Service Connection is Successful
		log.debug(() -> "Connection to Role Search Web Service is Successful.");
	}

	/**
	 * Tests the connection to Request Details Web Service and throws an
	 * exception if connection fails
	 */
	public void testRequestDetailsWebService() throws CloneNotSupportedException {

		String sampleReqDetails = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmReqDetailsServices><RequestNumber>{0}</RequestNumber></urn:GracIdmReqDetailsServices></soapenv:Body> </soapenv:Envelope>";

		// "DUMMYTC" is put in place of {0} as the request number; whatever the response contains,
		// only an exception from the call marks the test as failed.
		String formattedXmlRequest = MessageFormat.format(sampleReqDetails, "DUMMYTC");

		EndpointConfig tcEndPoint = grcSDKService.createEndpointForRequestDetails(formattedXmlRequest);
		grcSDKService.executeEndPoint(tcEndPoint);

		// if no exception is thrown, then the Web Service Connection is Successful
		log.debug(() -> "Connection to Role Search Web Service is Successful.");
	}

}
