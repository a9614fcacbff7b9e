package branobex.connector.successfactors;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.LoggerUtil;
import branobex.connector.SuccessFactorsConnector;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapApi;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

public class SuccessFactorsProvisioner {

	private static ConnectorLogger log = LoggerUtil.getLogger(SuccessFactorsProvisioner.class);

	private SuccessFactorsSoapApi _soapApi;
	private SuccessFactorsRestApi _restApi;
	private Application _app;
	private String _soapURL;
	private String _soapVersion;

	/**
	 * Holds the keys read here: restOdataUrl, apiUrl, companyId, userName, password and
	 * apiTimeout.
	 */
	Map<String, String> sfConfigMap;

	SuccessFactorsConnector _sfObj;

	private SuccessFactorsAccountAggregator successFactorAggregator;

	private SuccessFactorsRestSDKService restSDKService;

	/**
	 * Returns URL which provisioner will call to check if email id of the user already present in the system or not.
	 * 
	 * @param queryForEntity - query prefix of the entity to search
	 * @param businessKey - Business email key like business1, business2 etc
	 * @param personIdExternal - Id of deployed user
	 * @param pickListId - picklist id of business email key. Used to filter out business email from all the other emails
	 * @param entityType - entity type used in the log message, like email or phone
	 * @return url for query
	 * @throws ConnectorException
	 */
	private String returnODATAQueryForEmailOrPhone(String queryForEntity, String businessKey, String personIdExternal, String pickListId,
			String entityType) throws ConnectorException {
		String odataUrlForEmailOrPhone = null;
		try {
			odataUrlForEmailOrPhone = this.sfConfigMap.get("restOdataUrl");

			StringBuilder queryParams = new StringBuilder();
			queryParams.append(queryForEntity);

			// URLEncoder produces form encoding, which writes spaces as "+"; swapping them for
			// "%20" keeps the spaces inside the OData filter. The filter keeps only primary
			// entries of this person whose type is not the business picklist value. The query
			// prefix is appended without encoding.
			queryParams.append(URLEncoder.encode("personIdExternal eq '" + personIdExternal
					+ "' and " + businessKey + " ne '" + pickListId
					+ "' and isPrimary eq true", "UTF-8").replace("+", "%20"));
			odataUrlForEmailOrPhone = odataUrlForEmailOrPhone + queryParams.toString();
			// The lambda needs an effectively final copy, because the variable above is
			// reassigned.
			final String odataUrlForEmailOrPhoneToLog = odataUrlForEmailOrPhone;
			log.debug(
					() -> "ODATA query for fetching existing " + entityType + " details of employee : " + odataUrlForEmailOrPhoneToLog);
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
		return odataUrlForEmailOrPhone;
	}

	/**
	 * Returns Map representation of JSON String after querying the SuccessFactors system.
	 * 
	 * @param url - URL for which method will execute and return JSON.
	 * @return Map representation of the JSON containing personal/business email details of user.
	 * @throws ConnectorException
	 */
	private Map<String, Object> fetchNonBusinessEmailAndPhoneDetails(String url) throws ConnectorException {
		Map<String, Object> jsonMapOfEntity = null;
		// An empty URL sends no request and yields null.
		if (!Util.isNothing(url)) {
			Map<String, String> requestProperties = new HashMap<>();
			requestProperties.put("Content-Type", "application/json");
			String res = _restApi.executeGetRequest(url, requestProperties);
			Map<String, Object> allResults = JsonUtil.toMap(res);
			jsonMapOfEntity = parseEmailAndPhoneJSONMap(allResults);
		}
		return jsonMapOfEntity;
	}

	/**
	 * Returns user personal email/phone details after parsing JSON Map.
	 * @param jsonMapOfEntity - Map representation of json to parse.
	 * @return Map representation of entity containing email or phone number details.
	 */
	private Map<String, Object> parseEmailAndPhoneJSONMap(Map<String, Object> jsonMapOfEntity) {
		if (jsonMapOfEntity != null) {
			Object jsonObject = jsonMapOfEntity.get("d");
			if (jsonObject instanceof Map<?, ?>) {
				Map<String, Object> resultMap = (Map<String, Object>) jsonObject;
				Object jsonArrayObject = resultMap.get("results");
				if (jsonArrayObject instanceof List<?>) {
					List<Object> jsonArrayElementList = (List<Object>) jsonArrayObject;
					for (Object object : Util.safeIterable(jsonArrayElementList)) {
						if (object instanceof Map<?, ?>) {
							Map<String, Object> mapWithEntityDetails = (Map<String, Object>) object;
							// Returns the first result entry carrying both "__metadata" and
							// "personIdExternal". Returns null when there is no such entry or the
							// response lacks the "d"/"results" shape.
							if (mapWithEntityDetails.containsKey("__metadata") && mapWithEntityDetails.containsKey("personIdExternal")) {
								return mapWithEntityDetails;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the Person Id External of the user by querying user entity for requested userId.
	 * @param nativeIdentity - User id to search.
	 * @return Person Id External (primary identity for SuccessFactors application)
	 * @throws ConnectorException
	 * @throws IOException
	 */
	private String getPersonIdExternal(String nativeIdentity) throws ConnectorException, IOException {
		// Query to get personIdExternal of user.
		String personIdExternal = restSDKService.getUserPersonIdExternal(nativeIdentity);
		// Both null and empty ids are rejected as an invalid request, carrying the requested
		// identity in the message.
		if (Util.isNullOrEmpty(personIdExternal)) {
			String errorMessageForPersonIdExt = new Message("error_provision_successfactor_Person_Id_External_not_Found",
					new Object[] { nativeIdentity }).getLocalizedMessage();
			log.error(() -> errorMessageForPersonIdExt);
			throw new InvalidRequestException(errorMessageForPersonIdExt);
		}
		return personIdExternal;
	}

	/**
	 * Executes authenticate request to soap api.
	 * @throws RemoteException
	 */
	private void authenticateSoapApi() throws RemoteException {
		// Each call builds and authenticates a new client and replaces the field. Cleanup in
		// provision only reaches the client stored last.
		this._soapApi = initializeSFApi();
		this._soapApi.authenticate();
	}

	/**
	 * Initializes Soap API with configuration details.
	 * @return Initialized instance of SuccessFactorsSoapApi
	 */
	private SuccessFactorsSoapApi initializeSFApi() {
		_soapVersion = getApplicationAttributes("soapApiVersion");

		// When the application has no soapApiVersion attribute, "v1" is used, giving
		// "<apiUrl>/sfapi/v1/soap".
		if (_soapVersion == null) {
			_soapVersion = "v1";
		}

		this._soapURL = this.sfConfigMap.get("apiUrl") + "/sfapi/" + _soapVersion + "/soap";

		final String userSoapApiToLog = this._soapURL;
		log.info(() -> "SOAP url being fired is ------->" + userSoapApiToLog);

		SuccessFactorsSoapApi userSoapApi = new SuccessFactorsSoapApi(_soapURL, this.sfConfigMap.get("companyId"),
				this.sfConfigMap.get("userName"), this.sfConfigMap.get("password"), this.sfConfigMap.get("apiTimeout"));

		return userSoapApi;
	}

	/**
	 * Executes every request of the plan and stores the provisioning result on the plan.
	 */
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {

		// The status starts as committed and becomes failed on any exception. Failures are
		// reported through the result and its error list instead of being thrown.
		ProvisioningResult provisioningResult = new ProvisioningResult();
		provisioningResult.setStatus("committed");
		try {

			if (plan == null) {
				throw new ConnectorException("Empty provision plan is passed");
			}

			List<ProvisioningPlan.AbstractRequest> abstractRequestList = plan.getAllRequests();
			if (Util.isEmpty(abstractRequestList)) {
				throw new InvalidRequestException("Invalid plan, empty AccountRequest detected " + _sfObj.getLoggingPlan(plan));
			}

			// Requests run in plan order. The first failure stops the rest, while requests that
			// already ran stay applied.
			for (ProvisioningPlan.AbstractRequest abstractRequest : abstractRequestList) {
				if (abstractRequest.isEmpty()) {
					throw new InvalidRequestException("Invalid plan detected " + _sfObj.getLoggingPlan(plan));
				}

				ProvisioningPlan.ObjectOperation objectOperation = abstractRequest.getOp();
				if (objectOperation == null) {
					throw new InvalidRequestException(
							"Invalid plan, empty operation in AccountRequest detected " + _sfObj.getLoggingPlan(plan));
				}

				// Operations are matched by enum name, ignoring case.
				if (objectOperation.name().equalsIgnoreCase("MODIFY")) {
					modify(plan, abstractRequest, provisioningResult);
				} else if ("CREATE".equalsIgnoreCase(objectOperation.name())) {
					// Create is only allowed when the application's filterCriteria is "Users". Any
					// other value is rejected as unsupported.
					if ("Users".equalsIgnoreCase(_app.getStringAttributeValue("filterCriteria"))) {
						create(plan, abstractRequest);
					} else {
						throw new ConnectorException(
								new Message("error_provision_successfactor_operation_not_supported", new Object[] { objectOperation.name() }));
					}
				} else if (ProvisioningPlan.ObjectOperation.Enable.toString().equalsIgnoreCase(objectOperation.name())
						|| ProvisioningPlan.ObjectOperation.Disable.toString().equalsIgnoreCase(objectOperation.name())) {
					// Enable and disable carry the same "Users" filterCriteria restriction as
					// create.
					if ("Users".equalsIgnoreCase(_app.getStringAttributeValue("filterCriteria"))) {
						log.debug(() -> "Request to " + objectOperation.name() + " the user");
						String userStatus = (ProvisioningPlan.ObjectOperation.Enable.toString().equalsIgnoreCase(objectOperation.name()))
								? "active" : "inactive";
						// The status change is sent before any attribute changes carried by the
						// same enable or disable request.
						enableDisableUser(plan, abstractRequest, userStatus);
						// Attribute requests on an enable or disable request are applied through
						// the same path as a modify request.
						if (!Util.isEmpty(abstractRequest.getAttributeRequests())) {
							modify(plan, abstractRequest, provisioningResult);
						}
					} else {
						throw new ConnectorException(
								new Message("error_provision_successfactor_operation_not_supported", new Object[] { objectOperation.name() }));
					}
				} else {
					// The enum value itself, not its name, is passed to the message here.
					throw new ConnectorException(
							new Message("error_provision_successfactor_operation_not_supported", new Object[] { objectOperation }));
				}

			} //for
		}catch (Exception e) {
			String errorMessage = e.getMessage();
			// This message text gets a hint about variable names instead of a stack trace.
			if (errorMessage != null && errorMessage.contains("Empty provisionMap detected")) {
				log.error(() -> "Ensure providing correct variable names while creating provisioning requests.");
			} else {
				log.error(() -> "Exception occured while provisioning: ", e);
			}
			provisioningResult.addError(e.toString());
			provisioningResult.setStatus("failed");
		} finally {
			// The SOAP client is cleaned up on every exit, including failures.
			if (_soapApi != null) {
				_soapApi.cleanup();
			}
		}
		// A null plan still gets a failed result back, but there is no plan to attach it to.
		if (plan != null) {
			plan.setResult(provisioningResult);
		}
		return provisioningResult;

	}

	/**
	 * Enables/Disables SuccessFactors User
	 * 
	 * @param plan
	 * @param abstractRequest
	 * @param userStatus
	 * @throws ConnectorException 
	 */
	private void enableDisableUser(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstractRequest, String userStatus) throws ConnectorException {

		String nativeIdentity = abstractRequest.getNativeIdentity();
		LoggerUtil.setNativeIdentity(nativeIdentity);
		Map<String, Object> userDetails = new HashMap<>();
		ResourceObject resourceGetObject = successFactorAggregator.getObject("account", nativeIdentity, new HashMap<>());
		Map<String, Object> attributeReqMap = new HashMap<>();

		// The aggregated account's "Userid" value becomes the userId of the User upsert.
		userDetails.put("userId", resourceGetObject.get("Userid"));
		userDetails.put("status", userStatus);
		attributeReqMap.put("User", userDetails);

		// "active" maps to ENABLE. Every other status maps to DISABLE.
		IMSFExceptionHandlerService.ExceptionOperationTypes operationType = userStatus.equalsIgnoreCase("active")?
				IMSFExceptionHandlerService.ExceptionOperationTypes.ENABLE : IMSFExceptionHandlerService.ExceptionOperationTypes.DISABLE;
		upsertUserData(attributeReqMap, nativeIdentity, operationType);
		setRequestResult(abstractRequest, nativeIdentity);
	}

}
