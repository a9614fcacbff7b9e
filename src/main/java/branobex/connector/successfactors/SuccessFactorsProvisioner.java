package branobex.connector.successfactors;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.connector.SuccessFactorsConnector;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapApi;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.Application;
import branobex.tools.Message;
import connector.common.JsonUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import branobex.connector.LoggerUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import connector.sdk.webservices.resource.Resource;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;
import java.text.MessageFormat;
import branobex.object.ProvisioningPlan.AttributeRequest;
import connector.common.logging.SensitiveTraceReturn;
import branobex.object.Schema;


/**
 * Successfactors Provisioning functionality
 *
 */
public class SuccessFactorsProvisioner
{
    private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsProvisioner.class);

    private SuccessFactorsSoapApi _soapApi;

    private SuccessFactorsRestApi _restApi;

    private Application _app;

    List<String> _picklistMapping;

    private String _soapURL;

    private String _soapVersion;

    private Map<String,String> failedGroupIds;

    private IMSFExceptionHandlerService sfExceptionHandler;

    Map<String, String> sfConfigMap;

    SuccessFactorsConnector _sfObj;

    /**
     * Phone related attributes which can be updated
     */
    List<String> attributesToUpdateList = Arrays.asList("BusinessPhone", "BusinessPhoneCountryCode", "BusinessExtension",
            "Cell", "CellCountryCode", "CellExtension", "Fax", "FaxCountryCode", "FaxExtension");

    /**
     * Attributes which make up the business phone
     */
    List<String> updateBusinessPhoneList = Arrays.asList("BusinessPhone", "BusinessPhoneCountryCode", "BusinessExtension");

    /**
     * Attributes which make up the cell phone
     */
    List<String> updateCellPhoneList = Arrays.asList("Cell", "CellCountryCode", "CellExtension");

    /**
     * Attributes which make up the fax phone
     */
    List<String> updateFaxList = Arrays.asList("Fax", "FaxCountryCode", "FaxExtension");

    private SuccessFactorsAccountAggregator successFactorAggregator = null;

    private Map<String,String> additionalAttributeMap;

    private String businessEmailId;

    private String businessPhoneId;

    private SuccessFactorsRestSDKService restSDKService;

    private boolean isAttributeReqFailed = false;

    private Map<String, String> attributeReqMapper;

    /**
     * Creates an instance of a <code>Provisioner</code> class.
     *
     * @param app The application object containing configuration materials
     * @param succcessFactorConnectorImpl The successFactor connector object which holds the configMap
     * @throws ConnectorException
     */
    public SuccessFactorsProvisioner(Application app, SuccessFactorsConnector succcessFactorConnectorImpl) throws ConnectorException {

        _app = app;
        _sfObj = succcessFactorConnectorImpl;
        this.sfExceptionHandler = new SFExceptionHandlerService();
        successFactorAggregator = new SuccessFactorsAccountAggregator(_app, _sfObj);
        // Must run before sfConfigMap is read on the next line, because the map is taken from the
        // aggregator only after it has loaded its configuration.
        successFactorAggregator.getConfigParameter();
        sfConfigMap = successFactorAggregator.sfConfigMap;
        _picklistMapping = _app.getListAttributeValue("picklistMapping");
        // Depends on _picklistMapping having just been read from the application, so these two
        // lines must stay in this order.
        populatePickListConfiguration();
        buildAttributeMapper();
        this.restSDKService = new SuccessFactorsRestSDKService(_app.getAttributes());
        this.additionalAttributeMap = SFUtil.getAdditionalAttributeMapping(_app.getAccountSchema());
        // An absent mapping becomes an empty map, so later lookups need no null check.
        if (additionalAttributeMap == null) {
            additionalAttributeMap = new HashMap<>();
        }
    }

    /**
     * Reads an attribute from the application configuration
     */
    private String getApplicationAttributes(String strField) {
        return _app.getAttributes().getString(strField);
    }

    /**
     * Authenticate and authorize rest client connector
     * @throws Exception
     */
    private void authenticateAndAutherizeRestApi() throws Exception {
        // Configuration is reloaded before the REST client is built, so the new client uses the
        // current settings.
        successFactorAggregator.getConfigParameter();
        _restApi = initializeRestApi();
        // Authentication comes before authorization.
        _restApi.authenticate();
        _restApi.authorize();
    }

    /**
     * Initialize the _picklistMapping global objects
     */
    private void populatePickListConfiguration() {

        // If the picklist mapping has no BusinessEmail or BusinessPhone entry, the matching id
        // stays null.
        Map<?, ?> picklistMap = Util.listToMap(_picklistMapping);
        businessEmailId = (String) picklistMap.get("BusinessEmail");
        businessPhoneId = (String) picklistMap.get("BusinessPhone");
    }

    /**
     * Throws exception if the picklistMapping is empty or null
     *
     * @throws InvalidConfigurationException
     */
    void throwErrorIfPickListMappingIsNullOrEmpty() throws InvalidConfigurationException
    {
        // Both a null and an empty mapping are rejected, with a localized configuration message.
        if (Util.isEmpty(this._picklistMapping))
        {
            throw new InvalidConfigurationException(new Message("provision_successfactor_invalid_config_pickList_mapping").getLocalizedMessage());
        }
    }

    /**
     * Builds the request body for a PerEmail provisioning call
     */
    private Map<String, Object> constructJsonBodyForEmailProvision(String personIdExternal, boolean isPrimary, String attributeName,
                                                                   String attributeValue, String emailType) throws InvalidRequestException {
        Map<String, Object> postbody = new HashMap<>();
        Map<String, String> metaDataMap = new HashMap<>();
        // A null or empty attributeName stops the call before any body is built.
        if (Util.isNullOrEmpty(attributeName)) {
            log.error(() -> "Empty email address provided -------> " + attributeName);
            throw new InvalidRequestException(
                    "Empty email address provided -------> " + attributeName);
        }
        // The entity key combines person and email type, for example personIdExternal 1001 and
        // emailType B give PerEmail(personIdExternal='1001',emailType='B'). The email type is sent
        // only in this uri, not as a body field.
        metaDataMap.put("uri", "PerEmail(personIdExternal='" + personIdExternal + "'" + "," + "emailType" + "="
                + "'" + emailType + "'" + ")");
        postbody.put("isPrimary", isPrimary);
        // The __metadata uri tells the OData service which entity the body applies to.
        postbody.put("__metadata", metaDataMap);
        postbody.put("personIdExternal", personIdExternal);
        postbody.put("emailAddress", attributeValue);
        log.debug(() -> "Json body for email provision is ---> " + postbody);
        return postbody;
    }

    /**
     * Builds the request body for a User username provisioning call
     */
    private Map<String, Object> constructJsonBodyForUsernameProvision(String userId, String usernameField, String username) throws InvalidRequestException {
        Map<String, Object> postbody = new HashMap<>();
        Map<String, String> metaDataMap = new HashMap<>();
        // A null or empty usernameField stops the call before any body is built.
        if (Util.isNullOrEmpty(usernameField)) {
            log.error(() -> "Empty username provided -------> " + usernameField);
            throw new InvalidRequestException("Empty username provided -------> " + usernameField);
        }
        // For userId u1 the uri is User('u1'). The body carries only the username and this key.
        metaDataMap.put("uri", "User('" + userId + "'" + ")");
        postbody.put("username", username);
        postbody.put("__metadata", metaDataMap);
        log.debug(() -> "Json body for username provision is ---> " + postbody);
        return postbody;
    }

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
		// Each call builds and authenticates a new client and replaces the field. The client
		// stored before is cleaned up first, and cleanup in provision reaches the one stored last.
		if (this._soapApi != null) {
			try {
				this._soapApi.cleanup();
			} catch (Exception e) {
				log.error(() -> "Exception occured while cleaning up SOAP client: ", e);
			}
		}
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
				_soapApi = null;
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
		Map<String, Map<String, Object>> attributeReqMap = new HashMap<>();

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

    /**
     * Method to create a user
     * @throws IOException
     * @throws ConnectorException
     */
    private void create(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstractRequest) throws ConnectorException, IOException {
        Map<String, Object> provisionMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> attributeRequests = abstractRequest.getAttributeRequests();
        if (Util.isEmpty(attributeRequests)) {
            throw new InvalidRequestException(new Message("error_provision_successfactor_invalid_plan"));
        }
        Map<String, Map<String, Object>> attributeReqMap = getCreateUserAttrReqMap(attributeRequests);
        // "User" is always present and userId is non-null here, because getCreateUserAttrReqMap
        // throws when a mandatory value is missing.
        String userId = (String) attributeReqMap.get("User").get("userId");
        Map<String, Object> optionsMap = new HashMap<>();
        optionsMap.put("URL", "User?$format=json&$expand=personKeyNav&$filter=userId eq ''{0}''");
        List<Resource> resource = this.restSDKService.getUser(userId, optionsMap);
        String personId = null;
       // Only the first result is checked. A non-empty PersonId means the user already exists, and
       // the create stops before anything is written.
       if (!Util.isEmpty(resource)){
                 personId = (String)resource.get(0).get("PersonId");
              }
        if (Util.isNotNullOrEmpty(personId)) {
            throw new ConnectorException(new Message("error_user_already_exist", userId));
        }
        // Groups attribte request is treated saperated in create cases
        if (attributeReqMap.containsKey("Groups")) {
            provisionMap = attributeReqMap.get("Groups");
            attributeReqMap.remove("Groups");
        }
        // send all other attribute request excluding Groups
        upsertUserData(attributeReqMap, null, IMSFExceptionHandlerService.ExceptionOperationTypes.CREATE);
        // The user is looked up again after the upsert because PersonIdExternal and PersonId are
        // only there once the user has been created. The same filter options are reused.
        List<Resource> userDetails = this.restSDKService.getUser(userId, optionsMap);
        if (!Util.isEmpty(userDetails)) {
            String personIdExternal = (String) userDetails.get(0).get("PersonIdExternal");
            personId = (String)userDetails.get(0).get("PersonId");
            // Handling Groups provisioning; a created user without an external person id is an error
            if (!Util.isEmpty(provisionMap) && Util.isNotNullOrEmpty(personIdExternal)) {
                updateUser(provisionMap, userId, personIdExternal);
            } else if (Util.isNullOrEmpty(personIdExternal)) {
                String noDataExistForUSer = new Message("error_provision_successfactor_invalid_user", userId).getLocalizedMessage();
                log.error(() -> noDataExistForUSer);
                throw new InvalidRequestException(noDataExistForUSer);
            }
        }
        // personId comes from the lookup after the create and becomes the native identity in the
        // result.
        setRequestResult(abstractRequest, personId);
    }

    private void modify(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstractRequest, ProvisioningResult provisioningResult) throws Exception {
        BusinessPhone businessPhone = null;
        CellPhone cellPhone = null;
        Fax fax = null;
        boolean isGroupsAttrExist = false;
        String nativeIdentity = abstractRequest.getNativeIdentity();
        List<ProvisioningPlan.AttributeRequest> attributeRequest = abstractRequest.getAttributeRequests();
        if (Util.isEmpty(attributeRequest)) {
            throw new InvalidRequestException("Invalid plan, empty attributeRequest in plan detected " + _sfObj.getLoggingPlan(plan));
        }
        LoggerUtil.setNativeIdentity(nativeIdentity);
        Iterator<ProvisioningPlan.AttributeRequest> attributeRequestIterator = attributeRequest.iterator();
        Map<String, Object> userDetails = new HashMap<>();
        Map<String, Object> attributeRequestMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> groupAttributeReq = new ArrayList<>();
        Map<String, Object> provisionMap = new HashMap<>();
        boolean isUserOptionEnabled = false;
        // The rule name is read once; when it is empty, provisionMap entries go to the default
        // implementation.
        String provisioningRule = this._sfObj.getStringAttribute("successFactorsOperationProvisioning");

        // This outer loop body runs exactly once and always ends in the return at its end.
        while (true) {
            while (attributeRequestIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attributeRequests = attributeRequestIterator.next();
                ProvisioningPlan.Operation attributeRequestOperation = attributeRequests.getOp();
                if (attributeRequestOperation == null) {
                    throw new InvalidRequestException("Invalid plan, empty operation in AttributeRequest detected " + _sfObj.getLoggingPlan(plan));
                }
                String name = attributeRequests.getName();
                if (Util.isEmpty(name)) {
                    throw new InvalidRequestException("Invalid plan, empty AttributeRequestName in plan detected " + _sfObj.getLoggingPlan(plan));
                }
                log.debug(() -> "Provision request recieved for attribute name" + name + "with operation" + attributeRequestOperation.toString());
                // When filterCriteria is "Users", names are resolved through attributeReqMapper
                // and additionalAttributeMap first. Username is then only accepted if one of those
                // maps has it.
                if ("Users".equalsIgnoreCase((String) this._app.getStringAttributeValue("filterCriteria"))) {
                    isUserOptionEnabled = true;
                    if (this.attributeReqMapper.containsKey(name)) {
                        String odataAttrName = this.attributeReqMapper.get(name);
                        // A Remove is sent as an empty string so the mapped field is cleared.
                        if (ProvisioningPlan.Operation.Remove.equals(attributeRequests.getOperation())) {
                            userDetails.put(odataAttrName, "");
                        } else {
                            userDetails.put(odataAttrName, attributeRequests.getValue());
                            }
                    } else if (this.additionalAttributeMap.containsKey(name)) {
                            String attributeName = SFUtil.getAdditionalAttributeName(this.additionalAttributeMap.get(name));
                            if (Util.isNotNullOrEmpty(attributeName)) {
                                Object value = attributeRequests.getValue();
                                // Date values are sent in the /Date(millis)/ form. For example, a
                                // Date 86400000 ms after the epoch becomes "/Date(86400000)/". A
                                // Remove always sends "" whatever the value.
                                if (value instanceof  Date)
                                    value = "/Date(" + ((Date) value).getTime() + ")/";
                                    String attributeValue = ProvisioningPlan.Operation.Remove.equals(attributeRequests.getOperation())?"":Util.otos(value);
                                    userDetails.put(attributeName, attributeValue);
                            } else {
                                this.isAttributeReqFailed = true;
                                this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_invalid_attr_mapping", name));
                            }
                    } else if (name.equals("PrimaryEmailAddress")) {
                        provisionMap.put("PrimaryEmailAddress", attributeRequests);
                    } else if (this.updateBusinessPhoneList.contains(name)) {
                        // Business phone requests are also stored under their own name. Cell and
                        // fax requests are stored only as the combined object.
                        provisionMap.put(name, attributeRequests);
                        // The returned object replaces the current one; UpdatePhone is only set
                        // when the result is non-null.
                        businessPhone = this.setBusinessPhone(businessPhone, attributeRequests, name);
                        if (businessPhone != null) {
                            provisionMap.put("UpdatePhone", businessPhone);
                        }
                    } else if (this.updateCellPhoneList.contains(name)) {
                        cellPhone = this.setCellPhone(cellPhone, attributeRequests, name);
                        if (cellPhone != null) {
                            provisionMap.put("UpdateCell", cellPhone);
                        }
                    } else if (this.updateFaxList.contains(name)) {
                        fax = this.setFax(fax, attributeRequests, name);
                        if (fax != null) {
                            provisionMap.put("UpdateFax", fax);
                        }
                    } else if (name.equals("Groups")) {
                        isGroupsAttrExist = true;
                        // The same list instance is stored each time, so every Groups request
                        // collected so far is in provisionMap.
                        groupAttributeReq.add(attributeRequests);
                        provisionMap.put("Groups", groupAttributeReq);
                    } else if ("Roles".equalsIgnoreCase(name)) {
                        this.isAttributeReqFailed = true;
                        this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_role_attr_not_supported", name));
                    } else {
                        this.isAttributeReqFailed = true;
                        this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_attr_update_failed", name));
                    }
                } else if (name.equals("Username")) {
                    provisionMap.put("Username", attributeRequests);
                } else if (name.equals("PrimaryEmailAddress")) {
                    provisionMap.put("PrimaryEmailAddress", attributeRequests);
                } else if (this.updateBusinessPhoneList.contains(name)) {
                    provisionMap.put(name, attributeRequests);
                    businessPhone = this.setBusinessPhone(businessPhone, attributeRequests, name);
                    if (businessPhone != null) {
                        provisionMap.put("UpdatePhone", businessPhone);
                    }
                } else if (this.updateCellPhoneList.contains(name)) {
                    cellPhone = this.setCellPhone(cellPhone, attributeRequests, name);
                    if (cellPhone != null) {
                        provisionMap.put("UpdateCell", cellPhone);
                    }
                } else if (this.updateFaxList.contains(name)) {
                    fax = this.setFax(fax, attributeRequests, name);
                    if (fax != null) {
                        provisionMap.put("UpdateFax", fax);
                    }
                } else if (name.equals("Groups")) {
                    isGroupsAttrExist = true;
                    groupAttributeReq.add(attributeRequests);
                    provisionMap.put("Groups", groupAttributeReq);
                } else {
                    this.isAttributeReqFailed = true;
                    this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_attr_not_supported", name));
                }
                 // This map is only read by the debug log in the rule branch.
                 String value = attributeRequests.getValueXmlAttribute();
                 attributeRequestMap.put(name, value);
            }
            // Handle all other attributes other than Groups
            if (!Util.isEmpty(userDetails)) {
                // The upsert needs the userId, which is read from the aggregated account for this
                // native identity.
                ResourceObject resourceGetObject = this.successFactorAggregator.getObject("account", nativeIdentity, new HashMap<>());
                    Map<String, Map<String, Object>> attributeReqMap = new HashMap<>();
                    userDetails.put("userId", resourceGetObject.get("Userid"));
                    attributeReqMap.put("User", userDetails);
                    upsertUserData(attributeReqMap, nativeIdentity, IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
                }
            if(!Util.isEmpty(provisionMap)) {
                // Configuration and both SOAP and REST authentication run before any provisionMap
                // entry is applied.
                this.successFactorAggregator.getConfigParameter();
                this.authenticateSoapApi();
                this.authenticateAndAutherizeRestApi();

                    // Groups are applied before the default implementation or the rule handles the
                    // remaining entries.
                    if (isGroupsAttrExist) {
                        String personIdExternal = this.getPersonIdExternal(nativeIdentity);
                        this.updateUser(provisionMap, nativeIdentity, personIdExternal);
                        isGroupsAttrExist = false;
                    }
                    if (Util.isNullOrEmpty(provisioningRule)) {
                        log.info(() -> {
                            return "Provisioning rule is not configured, provisioning attributes using connector's default implementation.";
                        });
                        provisionUsingDefaultImpl(provisionMap, nativeIdentity);
                    } else {
                        // The user-data upsert and any group update have already run by this
                        // point, so this exception does not undo them.
                        if (isUserOptionEnabled) {
                            throw new InvalidRequestException((new Message("error_provision_successfactor_rule_not_applicable", new Object[0])).getLocalizedMessage());
                        }

                        ProvisioningResult ruleResult = handleSuccessFactorsOperations(provisioningRule, _app.getAccountSchema(), plan, abstractRequest, provisionMap);
                        log.debug(()-> {
                            return "Content of attributeRequestMap are " + attributeRequestMap.toString();
                        });
                        if (ProvisioningResult.STATUS_FAILED.equals(ruleResult.getStatus())) {
                            abstractRequest.setResult(ruleResult);
                            provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
                            return;
                        }
                    }
            }
            // No result is set when every attribute request was rejected, because nothing was
            // sent.
            if (!Util.isEmpty(provisionMap) || !Util.isEmpty(userDetails)) {
                setRequestResult(abstractRequest, nativeIdentity);
            }
            return;
        }
    }


    /**
     * The account is read back so the result carries its state after provisioning, marked
     * committed.
     */
    private void setRequestResult(ProvisioningPlan.AbstractRequest abstractRequest, String nativeIdentity) throws ConnectorException {
        ProvisioningResult abstractReqResult = new ProvisioningResult();
        ResourceObject resourceGetObject = this.successFactorAggregator.getObject("account", nativeIdentity, new HashMap<>());
        abstractReqResult.setStatus("committed");
        abstractReqResult.setObject(resourceGetObject);
        abstractRequest.setResult(abstractReqResult);
    }

    /**
     * This method returns user attributes
     * @throws ConnectorException
     */
    private Map<String, Map<String, Object>> getCreateUserAttrReqMap(List<ProvisioningPlan.AttributeRequest> attributeRequests) throws ConnectorException {
        String userName = null;
        String userId = null;
        String status = null;
        String accountType = "User";
        String firstName = null;
        String lastName = null;
        Map<String, Object> userDetails = new HashMap<>();
        Map<String, Object> perPersonDetails = new HashMap<>();
        Map<String, Object> provisionMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> groupAttributeReq = new ArrayList<>();

        ProvisioningPlan.AttributeRequest attributeReq;
        // Null attribute requests are skipped.
        for(Iterator<ProvisioningPlan.AttributeRequest> iterator = Util.filterNulls(attributeRequests).iterator(); iterator.hasNext(); ) {
            attributeReq = iterator.next();
            String name = attributeReq.getName();
            if ("Username".equals(name)) {
                // These casts throw ClassCastException if a mandatory value is not a String.
                userName = (String)attributeReq.getValue();
                userDetails.put("username", userName);
            } else if ("Userid".equals(name)) {
                userId = (String)attributeReq.getValue();
                userDetails.put("userId", userId);
            } else if ("User.Status".equals(name)) {
                status = (String)attributeReq.getValue();
                userDetails.put("status", status);
            } else if ("User.FirstName".equals(name)) {
                firstName = (String)attributeReq.getValue();
                userDetails.put("firstName", firstName);
            } else if ("User.LastName".equals(name)) {
                lastName = (String)attributeReq.getValue();
                userDetails.put("lastName", lastName);
            } else if ("password".equals(name)) {
                userDetails.put("password", attributeReq.getValue());
            } else if ("User.Email".equals(name)) {
                userDetails.put("email", attributeReq.getValue());
            }else if (name.equals("Groups")) {
            groupAttributeReq.add(attributeReq);
            } else if (this.additionalAttributeMap.containsKey(name)) {
                // The value goes to either userDetails or perPersonDetails, and the PerPerson
                // entry is added only if perPersonDetails is non-empty.
                segregateAttributesByEntity(name, attributeReq.getValue(), userDetails, perPersonDetails);
            } else if ("Roles".equalsIgnoreCase(name)) {
                this.isAttributeReqFailed = true;
                this.setErrorOnAttributeRequest(attributeReq, new Message("error_provision_successfactor_role_attr_not_supported", name));
            } else {
                this.setErrorOnAttributeRequest(attributeReq, new Message("error_provision_successfactor_attr_not_supported", name));
            }
        }

        // accountType is always "User", so in practice only the other five values decide this
        // check. password and email stay optional.
        if (Stream.of(userName, userId, status, accountType, firstName, lastName).anyMatch(Objects::isNull)) {
            throw new InvalidRequestException("error_provision_successfactor_mandatory_param_missing");
        } else {
            Map<String, Map<String, Object>> attributeReqMap = new HashMap<>();
            // "User" is always present in the returned map; "Groups" and "PerPerson" appear only
            // when they have content.
            if(!Util.isEmpty(groupAttributeReq)) {
                provisionMap.put("Groups", groupAttributeReq);
                attributeReqMap.put("Groups", provisionMap);
            }
            attributeReqMap.put("User", userDetails);
            if(!perPersonDetails.isEmpty()) {
                attributeReqMap.put("PerPerson", perPersonDetails);
            }

            log.debug(() -> {
                return "Create user attribute request map :" + attributeReqMap;
            });
            return attributeReqMap;
        }
    }

    /**
     * Distributes requested attribute values into their corresponding entities (User or PerPerson)
     * for OData operations based on the additional attribute mapping configuration.
     *
     * This method determines the target entity by examining the prefix of the
     * additional attribute mapping (e.g., {@code User.city} or {@code PerPerson.ssn}).
     * It also handles {@link Date} conversion to SF OData format and performs
     * validation on the mapping configuration.
     *
     * @param attributeName The requested attribute name (e.g., "city").
     * @param value         The value to be set for the attribute.
     * @param userEntity    The map to be updated if the mapping targets {@code User}.
     * @param perPersonEntity The map to be updated if the mapping targets {@code PerPerson}.
     */
    private void segregateAttributesByEntity(String attributeName, Object value, Map<String, Object> userEntity, Map<String, Object> perPersonEntity) {
        String addAttrMapping = additionalAttributeMap.get(attributeName);
        if (Util.isNotNullOrEmpty(addAttrMapping)) {
            String odataAttributeName = SFUtil.getAdditionalAttributeName(addAttrMapping);
            if (value instanceof Date) {
                // Dates become the OData literal form of epoch milliseconds, so a Date at
                // 1700000000000 ms is sent as "/Date(1700000000000)/". Other values are passed
                // through unchanged.
                value = "/Date(" + ((Date) value).getTime() + ")/";
            }
            if (Util.isNotNullOrEmpty(odataAttributeName)) {
                // The check is on the prefix only, and PerPerson is tested before User. A mapping
                // such as "PerPerson.ssn" goes to perPersonEntity and "User.city" to userEntity.
                // Any other prefix is logged and dropped, not thrown.
                if (addAttrMapping.startsWith("PerPerson")) {
                    perPersonEntity.put(odataAttributeName, value);
                } else if (addAttrMapping.startsWith("User")) {
                    userEntity.put(odataAttributeName, value);
                } else {
                    log.warn(() -> {
                        return new Message("error_provision_successfactor_invalid_attr_mapping", attributeName, addAttrMapping);
                    });
                }
            } else {
                log.warn(() -> {
                    return new Message("error_provision_successfactor_invalid_attr_mapping", attributeName, addAttrMapping);
                });
            }
        } else {
            log.warn(() -> {
                return new Message("error_provision_successfactor_invalid_attr_mapping", attributeName, addAttrMapping);
            });
        }
    }

    /**
     * Builds the OData JSON body for each entity (User or PerPerson) requiring changes.
     * <p>
     * Each entity's attributes are combined with a {@code __metadata} uri pointing at
     * the entity for the given user and serialized to JSON.
     *
     * @param attributeReqMap A map of entities to their respective attribute maps.
     * @param userId          The ID of the user being updated.
     * @return A map of entity name to its JSON body.
     */
    private Map<String, String> getOdataEntityInputJsonBody(Map<String, Map<String, Object>> attributeReqMap, String userId) {
        Map<String, String> inputJsonMap = new HashMap<>();
        Map<String, String> metaDataMap = new HashMap<>();
        Map<String, Object> odataEntityJsonBody = new HashMap<>();
        // Entries with a null or empty entity key are skipped. Each remaining entity yields one
        // JSON body keyed by its entity name.
        attributeReqMap.keySet().stream().filter(Util::isNotNullOrEmpty).forEach(entity -> {
            attributeReqMap.get(entity).forEach(odataEntityJsonBody::put);
            // The uri takes the form Entity('id'), for example User('u1') or PerPerson('u1').
            metaDataMap.put("uri", entity + "('" + userId + "')");
            odataEntityJsonBody.put("__metadata", metaDataMap);
            // The body must be serialized to a string before the maps are cleared. The two maps
            // are shared across iterations, and clearing them keeps one entity's attributes out of
            // the next entity's body.
            inputJsonMap.put(entity, JsonUtil.toJson(odataEntityJsonBody));
            metaDataMap.clear();
            odataEntityJsonBody.clear();
        });
        return inputJsonMap;
    }

    /**
     * Builds the raw OData batch request body for user creation.
     * <p>
     * This method generates the MIME multipart structure required for an SF OData batch
     * request, utilizing changeset boundaries for atomic operations against the {@code upsert} endpoint.
     *
     * @param attributeReqMap  The attribute data segregated by entity.
     * @param batchBoundary    The boundary string for the batch request parts.
     * @param changeSetBoundary The boundary string for the changeset within the batch.
     * @return A formatted string containing the complete OData batch request body.
     */
    private String getCreateUserInputRequestBody(Map<String, Map<String, Object>> attributeReqMap, String batchBoundary, String changeSetBoundary) {
        Map<String, String> inputJsonMap;
        StringBuilder batchRequestBody = new StringBuilder();
        // Nothing is written unless the User map is present and non-empty. In that case an empty
        // string is returned, even if PerPerson data exists.
        if (!Util.isEmpty(attributeReqMap.get("User"))) {
            batchRequestBody.append(MessageFormat.format("--{0}\nContent-Type:multipart/mixed; boundary=changeset_{1}\n", batchBoundary, changeSetBoundary));
            inputJsonMap = getOdataEntityInputJsonBody(attributeReqMap,
                    (String) attributeReqMap.get("User").get("userId"));
            for (Map.Entry<String, String> entry : inputJsonMap.entrySet()) {
                // Each entity becomes one POST to upsert inside the same changeset. The blank line
                // separates the part headers from the JSON body.
                batchRequestBody.append(MessageFormat.format("\n--changeset_{0}\nContent-Type:application/http\nContent-Transfer-Encoding: binary\n\nPOST upsert?processInactiveEmployees=true HTTP/1.1\nContent-Type:application/json;type=entry\naccept:application/json\n\n", changeSetBoundary)).append(entry.getValue());
            }
            // The changeset is closed before the batch, and each closing delimiter ends with "--"
            // as multipart framing requires.
            batchRequestBody.append(MessageFormat.format("\n--changeset_{0}--\n--{1}--", changeSetBoundary, batchBoundary));
        }
        String batchrequestForCreate = batchRequestBody.toString();
        log.diag(() -> {
            return "Batch request for create user" + batchrequestForCreate;
        });
        return batchrequestForCreate;
    }

    /**
     * Executes the user creation (provisioning) logic against SuccessFactors.
     * <p>
     * This method builds the OData batch request body to create a new user. It then
     * calls the SDK service to send the request and parses the response. If the
     * response contains an error, it is handed to the exception handler.
     *
     * @param attributeReqMap      A map of entities to their requested attribute values.
     * @param nativeIdentity       The unique ID for the user being created.
     * @param operationType        The operation type used for contextual error handling.
     * @throws ConnectorException if the request body is invalid or the exception
     *                            handler raises one for an error in the batch response.
     */
    private void upsertUserData(Map<String, Map<String, Object>> attributeReqMap, String nativeIdentity, IMSFExceptionHandlerService.ExceptionOperationTypes operationType) throws ConnectorException {
        String batchReqBoundary = SFUtil.generateBoundary();
        String changeSetBoundary = SFUtil.generateBoundary();
        String requestBody = getCreateUserInputRequestBody(attributeReqMap, batchReqBoundary, changeSetBoundary);
        if (requestBody == null) {
            throw new ConnectorException("error_provision_successfactor_invalid_request_body");
        }

        // Both boundaries are passed along with the body so the response can be matched against
        // the same framing.
        List<Resource> resources = restSDKService.getBatchResponseForCreateUser(requestBody,
                batchReqBoundary, changeSetBoundary, 3);
        // Only the first returned resource is inspected for an "error" key. An empty or null
        // result is treated as success.
        if (!Util.isEmpty(resources) && resources.get(0).containsKey("error")) {
            String errorMessage = (String) resources.get(0).get("error");
            Exception e = new Exception(errorMessage);
            sfExceptionHandler.handleException(e, nativeIdentity, operationType);
        }
    }

    /**
     * Builds the mapping from schema attribute names to the request attribute names.
     */
    public void buildAttributeMapper() {
        // Calling this replaces any earlier mapper with a fresh map holding only these six
        // entries.
        attributeReqMapper = new HashMap();
        attributeReqMapper.put("Username", "username");
        attributeReqMapper.put("User.Status", "status");
        attributeReqMapper.put("User.FirstName", "firstName");
        attributeReqMapper.put("User.LastName", "lastName");
        attributeReqMapper.put("password", "password");
        attributeReqMapper.put("User.Email", "email");
    }

    /**
     * Provisions attributes using the standard default methods on the
     * Connector interface. This also includes other provisions related to email,
     * Phone and others. This method checks the attributes requested in the
     * provisioning plan and calls the specific provision handler based on the
     * attribute name to be provisioned.
     *
     * @throws Exception if provisioning fails or the picklist configuration is invalid
     */
    private void provisionUsingDefaultImpl(Map<String, Object> attributeRequestMap, String nativeIdentity) throws Exception {
        try {
            // A blank username, or any exception from provisionUsername, is recorded on the
            // attribute request instead of being thrown. This lets the email and phone steps still
            // run.
            if (attributeRequestMap.get("Username") != null) {
                Object attrObj = (ProvisioningPlan.AttributeRequest) attributeRequestMap
                        .get("Username");
                ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) attrObj;
                String attributeRequestName = attrRequest.getName();
                String attributeRequestValue = Util.otos(attrRequest.getValue());

                if (Util.isNullOrEmpty(attributeRequestValue)) {
                    this.setErrorOnAttributeRequest(attrRequest,
                            new Message("error_provision_successfactor_blank_username"));
                } else {
                    try {
                        this.provisionUsername(nativeIdentity, attributeRequestName, attributeRequestValue);
                    } catch (Exception e) {
                        this.setErrorOnAttributeRequest(attrRequest, new Message(e.getMessage()));
                    }
                }
            }

            // When the business email picklist id is blank, an error is set on the request and
            // processing continues.
            if (attributeRequestMap.get("PrimaryEmailAddress") != null) {
                this.throwErrorIfPickListMappingIsNullOrEmpty();
                if (Util.isNullOrEmpty(businessEmailId)) {
                    this.setErrorOnAttributeRequest(
                            (ProvisioningPlan.AttributeRequest) attributeRequestMap.get("PrimaryEmailAddress"),
                            new Message("provision_successfactor_blank_business_email_picklist"));
                } else {
                    this.provisionEmailUsingConnImpl(nativeIdentity,
                            attributeRequestMap.get("PrimaryEmailAddress"));
                }
            }

            // The instanceof test also excludes a null value, so phone provisioning runs only for
            // a BusinessPhone. Unlike email, a blank business phone picklist id throws and stops
            // the remaining provisioning.
            if (attributeRequestMap.get("UpdatePhone") instanceof BusinessPhone) {
                this.throwErrorIfPickListMappingIsNullOrEmpty();
                if (Util.isNullOrEmpty(businessPhoneId)) {
                    throw new InvalidConfigurationException(
                            new Message("error_provision_successfactor_blank_business_phone_picklist")
                                    .getLocalizedMessage());
                }
                this.provisionPhoneUsingConnImpl(attributeRequestMap, nativeIdentity);
            }
        } catch (Exception e) {
            // Every failure is logged here and then rethrown unchanged to the caller.
            log.error(() -> {
                return "Exception during provisioning ";
            }, e);
            throw e;
        }
    }

    /**
     * Constructs a formatted error message listing groups that failed to update.
     *
     * @param failedGroupIds map of groupIds and reasons for failure.
     * @return A string containing the combined failure messages.
     */
    private String getFailedGroupErrorMessage(Map<String, String> failedGroupIds) {
        // At most two failures are included, because the loop breaks once the second entry has
        // been appended. The separator is also appended after the last entry.
        StringBuilder errorMessage = new StringBuilder();
        int count = 1;
        // A null key set is tolerated through safeIterable, but failedGroupIds itself must not be
        // null.
        for (String groupId : Util.safeIterable(failedGroupIds.keySet())) {
            errorMessage.append(new Message("error_provision_successfactor_failed_groups",
                    new Object[]{groupId, failedGroupIds.get(groupId)}).getMessage());
            errorMessage.append(",       ");
            if (count++ == 2) {
                break;
            }
        }
        return errorMessage.toString();
    }

    /**
     * Updates the user's group memberships.
     * <p>
     * This method iterates through the group attribute requests and executes them
     * individually. If any group update fails, the failure is recorded and
     * appropriate error messages are set on the respective requests.
     *
     * @param attributeRequestMap map of all attributes requested for update.
     * @param nativeIdentity      the UserId external code.
     * @param personIdExternal    the associated PersonId external code.
     * @throws ConnectorException if updating a group request raises one.
     */
    private void updateUser(Map<String, Object> attributeRequestMap, String nativeIdentity, String personIdExternal) throws ConnectorException {
        if (attributeRequestMap.get("Groups") != null) {
            List<ProvisioningPlan.AttributeRequest> attributeReqLs = (List<ProvisioningPlan.AttributeRequest>) attributeRequestMap.get("Groups");
            for (ProvisioningPlan.AttributeRequest attributeReq : attributeReqLs) {
                updateUser(attributeReq, nativeIdentity, personIdExternal);
                // failedGroupIds is a shared field that is checked after each single-request
                // update. Any entries present at that point are reported against the current
                // request.
                if (!Util.isEmpty(failedGroupIds)) {
                    log.error(() -> {
                        return "Update user operation failed for groupIds " + failedGroupIds;
                    });
                    this.setErrorOnAttributeRequest(attributeReq,
                            new Message("error_provision_successfactor_failed_groups", failedGroupIds.keySet().toString()));
                    // Clearing the map after reporting keeps this request's failures from being
                    // attributed to the next group request.
                    failedGroupIds.clear();
                }
            }
        }
    }

    private static final String SF_ATTRIBUTE_GROUPS = "Groups";
    private static final String SF_UPDATED_GROUP_COUNT = "updatedGroupCount";

    /*
     * Business Phone constants
     */
    private static final String SCHEMA_ATTRIBUTE_BUSINESS_PHONE = "BusinessPhone";
    private static final String SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE = "BusinessPhoneCountryCode";
    private static final String SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION = "BusinessExtension";
    private static final String SF_IS_PRIMARY = "isPrimary";
    private static final String REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE = "phoneNumber";
    private static final String REQ_ATTRIBUTE_PHONE_BUSINESS_EXTENSION = "extension";
    private static final String REQ_ATTRIBUTE_PHONE_COUNTRY_CODE = "countryCode";
    private static final String REQ_ATTRIBUTE_PHONE_ENTITY_TYPE = "phoneType";

    /*
     * Cell Phone constants
     */
    private static final String SCHEMA_ATTRIBUTE_CELL_PHONE = "Cell";
    private static final String SCHEMA_ATTRIBUTE_CELL_PHONE_COUNTRY_CODE = "CellCountryCode";
    private static final String SCHEMA_ATTRIBUTE_CELL_PHONE_EXTENSION = "CellExtension";

    /*
     * Fax constants
     */
    private static final String SCHEMA_ATTRIBUTE_FAX_PHONE = "Fax";
    private static final String SCHEMA_ATTRIBUTE_FAX_PHONE_COUNTRY_CODE = "FaxCountryCode";
    private static final String SCHEMA_ATTRIBUTE_FAX_PHONE_EXTENSION = "FaxExtension";

    /**
     * updateUser: update user attributes. Main method for different categories
     * of update call
     *
     * @param attributeReq,nativeIdentity, personIdExternal
     * @throws ConnectorException
     */

    @SuppressWarnings("unchecked")
    private void updateUser(AttributeRequest attributeReq, String nativeIdentity,
                            String personIdExternal) throws ConnectorException {

        String operation = attributeReq.getOperation().toString();

        List<String> groups = Util.otolForNonCSVList(attributeReq.getValue());
        // Set hands even an empty list to the Set handler, which rejects it. Add and Remove with
        // no values, and any other operation, do nothing.
        if (groups != null) {
            if (operation.equalsIgnoreCase(ProvisioningPlan.Operation.Set.toString())) {
                updateUserForSETOperation(groups, personIdExternal, nativeIdentity);
            } else if (!groups.isEmpty() && (operation.equalsIgnoreCase(
                    ProvisioningPlan.Operation.Add.toString()) || operation.equalsIgnoreCase(
                    ProvisioningPlan.Operation.Remove.toString()))) {
                updateUser(groups, personIdExternal, operation);
            }
        }
    }

    /**
     * updateUserForSETOperation: For SET operation for group/role, call will be performed only
     * for difference of existing groups/role and given groups
     *
     * @param groupsInPlan,personIdExternal, nativeIdentity
     * @throws ConnectorException
     */
    private void updateUserForSETOperation(List<String> groupsInPlan,
                                           String personIdExternal, String nativeIdentity) throws ConnectorException {
        // A plan with no values, or one blank value, would turn the diff below into removing every
        // current group, so it is rejected before any remote call.
        if (Util.isEmpty(groupsInPlan) || groupsInPlan.size() == 1 &&
                (groupsInPlan.get(0) == null || groupsInPlan.get(0).trim().isEmpty())) {
            log.error(() -> {
                        String message = "Empty value is not supported for Set operation.";
                        return message;
                    }

            );
            throw new ConnectorException("error_provision_successfactor_empty_value_not_supported");
        }

        //Call Get operation to get all existing enrolled group/roles
        ResourceObject resourceGetObject = successFactorAggregator.getObject("account",
                nativeIdentity,
                new HashMap<>());
        List<String> currentAssignedGroups = Util.otolForNonCSVList(resourceGetObject.get(SF_ATTRIBUTE_GROUPS));
        // Diff example: plan [A, B] and current [B, C] give common [B], remove [C] and add [A].
        // The groupsInPlan and currentAssignedGroups lists are both changed in place.
        List<String> commonGroups = new ArrayList<String>(groupsInPlan);
        // With no current groups nothing is removed, and every planned group is added.
        if (!Util.isEmpty(currentAssignedGroups)) {
            commonGroups.retainAll(currentAssignedGroups);
            currentAssignedGroups.removeAll(commonGroups); //get all groups that are requested to be removed
            groupsInPlan.removeAll(commonGroups); //get all new groups to be added
        }

        // Removals run before additions. A failing group is recorded and the loop goes on, but an
        // InvalidRequestException ends the whole method.
        if (!Util.isEmpty(currentAssignedGroups)) {
            updateUser(currentAssignedGroups, personIdExternal, ProvisioningPlan.Operation.Remove.name());
        }
        if (!Util.isEmpty(groupsInPlan)) {
            updateUser(groupsInPlan, personIdExternal, ProvisioningPlan.Operation.Add.name());
        }
    }

    /**
     * updateUser: adds or removes each of the given groups for the user.
     * Failed groups are collected in failedGroupIds.
     *
     * @param groupIds,personIdExternal, operation
     * @throws ConnectorException
     */


    @SuppressWarnings("unchecked")
    private void updateUser(List<String> groupIds,
                            String personIdExternal, String operation) throws ConnectorException {

        List<Object> resourceObj = null;


        // Each group is a separate remote call, so earlier groups stay applied when a later one
        // fails.
        for (String groupId : Util.safeIterable(groupIds)) {
            try {
                resourceObj = (List) restSDKService.updateUser(personIdExternal, groupId, operation);

                if (!Util.isEmpty(resourceObj)) {
                    Map<String, Object> updateStatus = (Map<String, Object>) resourceObj.get(0);
                    Integer updatedGroups = (Integer) updateStatus.get(SF_UPDATED_GROUP_COUNT);
                }
            } catch (ConnectorException e) {
                // The flag is set before the rethrow, so it is true for invalid requests as well.
                // This code only ever sets it to true.
                isAttributeReqFailed = true;
                // An invalid request stops the loop at once, and the remaining groups are not
                // attempted.
                if (e instanceof InvalidRequestException) {
                    throw e;
                }
                log.error(() -> "Assignment of group " + groupId + " failed for user " + personIdExternal, e);

                // The map stays null until the first failure. A repeated group id keeps only its
                // latest message.
                if (failedGroupIds == null) {
                    failedGroupIds = new HashMap<String, String>();
                }
                failedGroupIds.put(groupId, e.getMessage());
            }
        }
    }

    /**
     * provisionPhoneUsingConnImpl: execute the Phone entity request through
     * connector framework logic.Phone with different frequencies can be set at
     * a time.
     *
     * @param attributeRequestMap
     * @param nativeIdentity
     * @throws Exception
     */
    private void provisionPhoneUsingConnImpl(Map<String, Object> attributeRequestMap,
                                             String nativeIdentity) throws Exception {
        AttributeRequest attrReq = null;
        String jsonBody;
        Map<String, String> attributeMap = new HashMap<String, String>();
        Map<String, Object> attributePhoneRequestMap = new HashMap<>();
        String personExternalId = getPersonIdExternal(nativeIdentity);

        // Business number, extension and country code are gathered into one attributeMap, so all
        // three go out in a single payload.
        attrReq = (AttributeRequest) attributeRequestMap.get(SCHEMA_ATTRIBUTE_BUSINESS_PHONE);
        preparePhoneAttributeMap(attrReq,
                new Message("error_provision_successfactor_blank_phonenumber"),
                REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE, SCHEMA_ATTRIBUTE_BUSINESS_PHONE, attributeMap, attributePhoneRequestMap);

        attrReq = (AttributeRequest) attributeRequestMap.get(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION);
        preparePhoneAttributeMap(attrReq,
                new Message("error_provision_successfactor_blank_phone_extension"),
                REQ_ATTRIBUTE_PHONE_BUSINESS_EXTENSION, SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION, attributeMap, attributePhoneRequestMap);

        attrReq = (AttributeRequest) attributeRequestMap.get(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE);
        preparePhoneAttributeMap(attrReq,
                new Message("error_provision_successfactor_blank_phone_countrycode"),
                REQ_ATTRIBUTE_PHONE_COUNTRY_CODE, SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE, attributeMap, attributePhoneRequestMap);

        Map<String, Object> jsonMap = prepareJSONMapForPhone(personExternalId, true,
                attributeMap, businessPhoneId);

        // Nothing is sent when there is no payload to send.
        if (!Util.isEmpty(jsonMap)) {
            // The new phone is serialized before the primary-phone lookup, so the lookup cannot
            // change it.
            jsonBody = JsonUtil.toJson(jsonMap);
            Map<String, Object> existingPrimaryPhone = getExistingPrimaryPhone(personExternalId);
            // When a primary phone already exists, it is resent with the new one. The body then
            // becomes a two-element JSON array: [newPhone, existingPrimary].
            if (existingPrimaryPhone != null) {
                log.info(() -> "No non-business primary phone configured for employee with personIdExternal : " + personExternalId);
                final String existingPrimaryPhoneType = Util.otos(existingPrimaryPhone.get(REQ_ATTRIBUTE_PHONE_ENTITY_TYPE));
                final String existingPrimaryPhoneNumber = Util.otos(existingPrimaryPhone.get(REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE));
                log.info(() -> "Primary phone configured for employee with personIdExternal : " + personExternalId +
                        ". The phoneType is : " + existingPrimaryPhoneType);
                final Map<String, Object> existingPrimaryPhoneBody = constructJsonBodyForPhoneProvision(personExternalId, false,
                        REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE, existingPrimaryPhoneNumber, existingPrimaryPhoneType);
                // send the new phone and the existing primary phone as one JSON array
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append(jsonBody);
                sb.append(",");
                sb.append(JsonUtil.toJson(existingPrimaryPhoneBody));
                sb.append("]");
                jsonBody = sb.toString();
            }
            executeRestCallForProvisionAndSetErrors(jsonBody, attributePhoneRequestMap);
        }
    }

    private void preparePhoneAttributeMap(final AttributeRequest attrReq, Message message,
                                          String requestAttributeName, String schemaAttributeName, Map<String, String> attributeMap,
                                          Map<String, Object> attributePhoneRequestMap) throws Exception {

        // An absent request is skipped without any error.
        if (attrReq != null) {
            String attributeValue = (String) Util.otos(attrReq.getValue());
            // A blank value marks its own request as failed. It is then left out of both maps, so
            // it is neither sent nor given a result later.
            if (!Util.isNullOrEmpty(attributeValue)) {
                log.info(() -> "Provisioning request for attribute ["
                        + requestAttributeName + "]");
                attributeMap.put(requestAttributeName, attributeValue);
                // The map is keyed by schema attribute name, which lets the REST result be set
                // back on the matching request.
                attributePhoneRequestMap.put(schemaAttributeName, attrReq);
            } else {
                setErrorOnAttributeRequest(attrReq, message);
            }
        }
    }

    /**
     * remove the property isPrimary from JSON string
     *
     * @param attributeName
     * @param jsonBody
     */

    private void removeIsPrimaryForExtAndCountryCode(String attributeName,
                                                     Map<String, Object> jsonBody) {
        // The map is changed in place. An empty map or a blank name is a no-op.
        if (!Util.isEmpty(jsonBody) && !Util.isNothing(attributeName)) {
            // Only extension and country code requests drop isPrimary. The main business number
            // keeps it.
            if (attributeName.equals(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE)
                    || attributeName.equals(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION)) {
                final String finalAttributeName = attributeName;
                jsonBody.remove(SF_IS_PRIMARY);
                log.debug(() -> "Removed isPrimary from JSON payload while provisioning "
                        + finalAttributeName + ". Modified payload is ---> " + jsonBody);
            }
        }
    }

    /**
     * Sets the status and error message on the provisioning result
     *
     * @param attrRequest  :attrRequest
     * @param errorMessage : Message Object
     */
    private void setErrorOnAttributeRequest(AttributeRequest attrRequest,
                                            Message errorMessage) {
        // The new result replaces any result already on the request.
        ProvisioningResult provResult = new ProvisioningResult();
        provResult.addError(errorMessage.getLocalizedMessage());
        provResult.setStatus(ProvisioningResult.STATUS_FAILED);
        attrRequest.setResult(provResult);
        log.error(() -> "Exception while provisioning attribute ["
                + attrRequest.getName() + "]." + errorMessage.getMessage());
    }

    /**
     * The Fax object is created lazily. Passing the returned object back in lets number, country
     * code and extension requests build up one Fax. A name that matches none of the three still
     * returns an object, left unchanged.
     */
    private Fax setFax(Fax fax, AttributeRequest attributeRequests, String name) {
        if (fax == null) {
            fax = new Fax();
        }

        // The request value must be a String or null, or the cast throws ClassCastException.
        String value = (String) attributeRequests.getValue();
        if (name.equals(SCHEMA_ATTRIBUTE_FAX_PHONE)) {
            fax.setFax(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_FAX_PHONE_COUNTRY_CODE)) {
            fax.setFaxCountryCode(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_FAX_PHONE_EXTENSION)) {
            fax.setFaxExtension(value);
        }
        return fax;
    }

    /**
     * This works like setFax: one CellPhone builds up across the Cell, CellCountryCode and
     * CellExtension requests.
     */
    private CellPhone setCellPhone(CellPhone cellPhone, AttributeRequest attributeRequests, String name) {
        if (cellPhone == null) {
            cellPhone = new CellPhone();
        }

        String value = (String) attributeRequests.getValue();
        if (name.equals(SCHEMA_ATTRIBUTE_CELL_PHONE)) {
            cellPhone.setCellPhone(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_CELL_PHONE_COUNTRY_CODE)) {
            cellPhone.setCellCountryCode(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_CELL_PHONE_EXTENSION)) {
            cellPhone.setCellExtension(value);
        }
        return cellPhone;
    }

    /**
     * Starts a new BusinessPhone on null so the caller can pass the same object back for each
     * phone attribute request and collect all parts. Names are matched exactly. An unknown name
     * leaves the object unchanged.
     */
    private BusinessPhone setBusinessPhone(BusinessPhone businessPhone,
                                           ProvisioningPlan.AttributeRequest attributeRequests, String name) {
        if (businessPhone == null) {
            businessPhone = new BusinessPhone();
        }
        // The request value must be a String or this cast throws.
        String value = (String) attributeRequests.getValue();
        if (name.equals("BusinessPhone")) {
            businessPhone.setBusinessPhone(value);
        }
        if (name.equals("BusinessPhoneCountryCode")) {
            businessPhone.setBusinessCountryCode(value);
        }
        if (name.equals("BusinessExtension")) {
            businessPhone.setBusinessExtension(value);
        }

        return businessPhone;
    }

    private ProvisioningResult handleSuccessFactorsOperations(String provisionigOperationRule, Schema schema, ProvisioningPlan plan, ProvisioningPlan.AbstractRequest request, Map<String, Object> provisionMap) throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        try {

            // The rule receives these entries by name, so renaming a key breaks existing
            // provisioning rules.
            Map ruleContext = new HashMap();
            ruleContext.put("application", _sfObj.getApplication());
            ruleContext.put("schema" , schema);
            ruleContext.put("plan" , plan);
            ruleContext.put("connector", _sfObj);
            ruleContext.put("provisionMap", provisionMap);
            ruleContext.put("successFactorsRestSession", _restApi);

            // A null request is left out of the rule context, so the rule must not rely on the
            // "request" key always being present.
            if(request != null)
                ruleContext.put("request", request);

            Object ruleProvisionObject =  _sfObj.getConnectorServices().runRule(provisionigOperationRule, ruleContext);
            if(ruleProvisionObject instanceof ProvisioningResult) {
                result = (ProvisioningResult) ruleProvisionObject;
                if(request != null)
                    request.setResult( result );

            } else {
                // A rule that returns anything other than a ProvisioningResult still yields a
                // committed result. The request is then left without a result attached.
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                log.info(() -> "Provisioning rule must return a provisioning result.");
            }

        }catch (Exception e) {
            String errorMessage = e.getMessage();
            // The "Empty provisionMap detected" case changes only the log text. Every exception
            // ends as a failed result carrying the exception message.
            if (errorMessage != null &&
                    errorMessage.contains("Empty provisionMap detected")) {
                // Handle the specific exception
                log.error(() -> "Ensure providing correct variable names while creating provisioning requests.");
            } else {
                // Handle other exceptions
                log.error(() -> e.getMessage(),e);
            }
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(e.getMessage());
        }
        return result;
    }

    @SensitiveTraceReturn
    private SuccessFactorsRestApi initializeRestApi() {
        return new SuccessFactorsRestApi(sfConfigMap);
    }

    public void provisionEmail(String nativeIdentity, boolean isPrimary, Object emailObject, String emailType)
            throws ConnectorException, IOException {
        Map jsonBody = null;
        String personExternalID = null;

        try {
            personExternalID = getPersonIdExternal(nativeIdentity);
            ProvisioningPlan.AttributeRequest emailAttrReq = (ProvisioningPlan.AttributeRequest) emailObject;
            String attributeName = emailAttrReq.getName();
            String attributeValue = (String) emailAttrReq.getValue();
            jsonBody = constructJsonBodyForEmailProvision(personExternalID, isPrimary, attributeName,
                    attributeValue, emailType);
            String jsonString = JsonUtil.toJson(jsonBody);
            executeRestCallForProvision(jsonString, attributeName);

        } catch (Exception e) {
            // Every failure, including the person id lookup, reaches the caller wrapped in
            // ConnectorException.
            throw new ConnectorException(e);
        }
    }

    private void provisionEmailUsingConnImpl(String nativeIdentity, Object emailObject)
            throws ConnectorException, IOException {
        Map jsonBody = null;
        String personExternalID = null;

        // Fetching email request details and parsing it in variables
        ProvisioningPlan.AttributeRequest emailAttrReq = null;

        // Fetching internal person id to reference with update of email-id
        personExternalID = getPersonIdExternal(nativeIdentity);

        try {
            // Fetching email request details and parsing it in variables
            emailAttrReq = (ProvisioningPlan.AttributeRequest)
                    emailObject;
            String attributeName = emailAttrReq.getName();
            String attributeValue = (String) emailAttrReq.getValue();

            // Preventing update of null value in email address
            if (Util.isNullOrEmpty(attributeValue)) {
                setErrorOnAttributeRequest(emailAttrReq,
                        new Message("error_provision_successfactor_blank_emailaddress"));
                return;
            }

            // Fetching existing primary email address
            Map existingPrimaryEmailData = getExistingPrimaryEmail(personExternalID);

            // With no current primary, a single body marks the new address as primary under the
            // business email type.
            if (Util.isEmpty(existingPrimaryEmailData)) {
                log.info(() -> "Person " + nativeIdentity + " does not have existing email set as primary.");
                jsonBody = constructJsonBodyForEmailProvision(personExternalID, true, attributeName,
                        attributeValue, businessEmailId);
                String jsonString = JsonUtil.toJson(jsonBody);
                executeRestCallForProvision(jsonString, attributeName);
            } else {
                log.info(() -> "Person " + nativeIdentity + " has already primary email set, changing it to non-primary.");
                // Constructing request body to provision new email address as primary
                Map jsonBodyToMakeNewPrimaryEmail = constructJsonBodyForEmailProvision(personExternalID,
                        true, attributeName, attributeValue, businessEmailId);

                // Constructing request body to provision existing primary email address as non primary
                Map jsonBodyToMakeNonPrimaryEmail = constructJsonBodyForEmailProvision(personExternalID,
                        false, attributeName, Util.otos(existingPrimaryEmailData.get("emailAddress")),
                        Util.otos(existingPrimaryEmailData.get("emailType")));

                // Building array of above two json body to make single call to make current primary
                // email as non primary and adding new primary email id one
                StringBuilder jsonArray = new StringBuilder();
                // New primary goes first in the array, then the old address re-posted as
                // non-primary, so one REST call switches both. Keep that order when changing this
                // block.
                jsonArray.append("[");
                jsonArray.append(JsonUtil.toJson(jsonBodyToMakeNewPrimaryEmail));
                jsonArray.append(",");
                jsonArray.append(JsonUtil.toJson(jsonBodyToMakeNonPrimaryEmail));
                jsonArray.append("]");

                // Executing request to update new primary email and existing primary email set to non primary
                String jsonString = jsonArray.toString();
                executeRestCallForProvision(jsonString, attributeName);
            }
        } catch (Exception e) {
            // Catching error and setting error message on AttributeRequest
            setErrorOnAttributeRequest(emailAttrReq, new Message(e.getMessage()));
        }

    }

    private Map<String, Object> getExistingPrimaryEmail(String personExternalID) throws ConnectorException {
        // Reads PerEmail rows for the person, limited to the selected fields. The business email
        // picklist id and the emailType key are passed on to build the filter.
        String queryForEntity = "PerEmail?$format=json&$select=personIdExternal,emailType,emailAddress,isPrimary&$filter=";
        String businessKey = "emailType";
        String pickListId = businessEmailId;
        String entityType = "Email";
        String url = returnODATAQueryForEmailOrPhone(queryForEntity, businessKey, personExternalID,
                pickListId, entityType);
        return fetchNonBusinessEmailAndPhoneDetails(url);
    }

    private Map<String, Object> getExistingPrimaryPhone(String personExternalID) throws ConnectorException {
        // Same pattern as the email query, over PerPhone with phoneType and the business phone
        // picklist id.
        String queryForEntity = "PerPhone?$format=json&$select=personIdExternal,phoneType,phoneNumber,countryCode,extension,isPrimary&$filter=";
        String businessKey = "phoneType";
        String pickListId = businessPhoneId;
        String entityType = "Phone";
        String url = returnODATAQueryForEmailOrPhone(queryForEntity, businessKey, personExternalID,
                pickListId, entityType);
        return fetchNonBusinessEmailAndPhoneDetails(url);
    }

    /**
     * Method is to execute rest call to provision given phone
     * @param nativeIdentity - nativeIdentityName
     * @param isPrimary - isPrimary
     * @param phoneObject - phone details to be updated
     * @param phoneType - phone type to be provisioned
     * @throws ConnectorException - throw {@link ConnectorException} on any error
     */
    public void provisionPhone(String nativeIdentity, boolean isPrimary, Object phoneObject,
                               String phoneType)
            throws ConnectorException {


        try {

            // Fetching internal person id to reference with update of phone
            String personIdExternal = getPersonIdExternal(nativeIdentity);

            // Each type is checked independently. An object of none of these types sends nothing
            // and raises no error.
            if (phoneObject instanceof BusinessPhone) {
                executePostForBusinessPhone(isPrimary, phoneObject, phoneType, personIdExternal);
            }

            if (phoneObject instanceof CellPhone) {
                executePostForCellPhone(isPrimary, phoneObject, phoneType, personIdExternal);
            }

            if (phoneObject instanceof Fax) {
                executePostForFax(isPrimary, phoneObject, phoneType, personIdExternal);
            }

        } catch (Exception e) {

            // Failures are not rethrown here. They go to the exception handler, tagged as a modify
            // operation.
            sfExceptionHandler.handleException(e, nativeIdentity,
                    IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
        }
    }

    /**
     * Method is to update fax to successfactor account
     * @param isPrimary - whether fax is primary or not
     * @param phoneObject - fax details.
     * @param phoneType - type associated to fax
     * @param personExternalID - unique identifier of an user
     * @throws Exception - throw {@link Exception} if there is any exception in executing rest call
     */
    private void executePostForFax(boolean isPrimary, Object phoneObject, String phoneType,
                                   String personExternalID) throws Exception {
        Fax faxObject = (Fax) phoneObject;
        String fax = faxObject.getFax();
        String faxExt = faxObject.getFaxExtension();
        String faxCountryCode = faxObject.getFaxCountryCode();

        // Adding only non empty fax attributes
        Map<String, String> attributeMap = new HashMap<>();
        // Only non-empty parts become keys, so a fax with just a number sends no extension or
        // countryCode field at all.
        if (!Util.isEmpty(fax)) {
            attributeMap.put("phoneNumber", fax);
        }
        if (!Util.isEmpty(faxExt)) {
            attributeMap.put("extension", faxExt);
        }
        if (!Util.isEmpty(faxCountryCode)) {
            attributeMap.put("countryCode", faxCountryCode);
        }

        Map jsonBody = prepareJSONMapForPhone(personExternalID, isPrimary, attributeMap, phoneType);
        // "Fax" is passed as the attribute label for this call, not a field taken from the
        // request.
        executeRestCallForProvision(JsonUtil.toJson(jsonBody), "Fax");
    }

    /**
     * Method is to update cell phone to successfactor account
     * @param isPrimary - whether cell phone is primary or not
     * @param phoneObject - cell phone details.
     * @param phoneType - type associated to cell phone
     * @param personExternalID - unique identifier of an user
     * @throws Exception - throw {@link Exception} if there is any exception in executing rest call
     */
    private void executePostForCellPhone(boolean isPrimary, Object phoneObject, String phoneType,
                                         String personExternalID) throws Exception {
        CellPhone cellObject = (CellPhone) phoneObject;
        String cellPhoneNumber = cellObject.getCellPhone();
        String cellExt = cellObject.getCellExtension();
        String cellCountryCode = cellObject.getCellCountryCode();

        // Adding only non empty cell phone attributes
        Map<String, String> attributeMap = new HashMap<>();
        // Same rule as fax: empty parts are omitted from the body instead of being sent as blanks.
        if (!Util.isEmpty(cellPhoneNumber)) {
            attributeMap.put("phoneNumber", cellPhoneNumber);
        }
        if (!Util.isEmpty(cellExt)) {
            attributeMap.put("extension", cellExt);
        }
        if (!Util.isEmpty(cellCountryCode)) {
            attributeMap.put("countryCode", cellCountryCode);
        }

        Map jsonBody = prepareJSONMapForPhone(personExternalID, isPrimary, attributeMap, phoneType);
        // "Cell" is passed as the attribute label for this call.
        executeRestCallForProvision(JsonUtil.toJson(jsonBody), "Cell");
    }

    private void executePostForBusinessPhone(boolean isPrimary, Object phoneObject, String phoneType, String personExternalID) throws Exception {

        BusinessPhone businessObject = (BusinessPhone) phoneObject;

        String businessPhoneNumber = businessObject.getBusinessPhone();

        String businessExt = businessObject.getBusinessExtension();

        String businessCountryCode = businessObject.getBusinessCountryCode();

        Map attributeMap = new HashMap();

        // Only non-empty values are added, so the empty-value check in prepareJSONMapForPhone
        // never fires on this path. For example, with only a number set, the body holds isPrimary,
        // __metadata, personIdExternal and phoneNumber.
        if (!Util.isEmpty(businessPhoneNumber)) {

            attributeMap.put("phoneNumber", businessPhoneNumber);

        }

        if (!Util.isEmpty(businessExt)) {

            attributeMap.put("extension", businessExt);
        }

        if (!Util.isEmpty(businessCountryCode)) {

            attributeMap.put("countryCode", businessCountryCode);
        }

        Map jsonBody = prepareJSONMapForPhone(personExternalID, isPrimary, attributeMap, phoneType);

        executeRestCallForProvision(JsonUtil.toJson(jsonBody), "BusinessPhone");

    }

    public void provisionUsername(String nativeIdentity, String attributeName, String attributeValue)
            throws ConnectorException {

        Map jsonBody = null;

        // The flag is set before getObject and cleared in finally, so it is reset even on an early
        // return or an exception.
        try {

            // Reset server date fields
            this.successFactorAggregator.resetServerDateFields();

            // Set a boolean to true, for provision operation
            this.successFactorAggregator.setIsProvisionOperation(true);

            // Get user object or 'ResourceObject' for a username
            ResourceObject resourceGetObject = this.successFactorAggregator.getObject("account", nativeIdentity, new HashMap<>());

            // Get userId from ResourceObject
            String userId = (String) resourceGetObject.getAttribute("Userid");

            // An account with no Userid is skipped silently: nothing is posted and no error is
            // raised.
            if (Util.isEmpty(userId)) { // If userId is null or empty,then return

                return;
            }

            // Build jsonBody for post operation
            jsonBody = constructJsonBodyForUsernameProvision(userId, attributeName, attributeValue);

            // Send the final jsonBody map to be posted to the SuccessFactors
            executeRestCallForProvision(JsonUtil.toJson(jsonBody), attributeName);

        } catch(Exception e) {

            // Every failure, including the inner-httpCode failure, reaches the caller wrapped as a
            // ConnectorException.
            throw new ConnectorException(e);

        } finally {
            //Set the value of boolean flag to false
            this.successFactorAggregator.setIsProvisionOperation(false);

        }
    }

    private void executeRestCallForProvision(String jsonBody, String attributeName) throws Exception {

        List jsonResponseArray = null;

        if(jsonBody == null) {

            log.error(() -> "Json Body map for provision operation is null");

            throw new ConnectorException("Json Body map for provision operation is null");
        }

        StringBuffer response = new StringBuffer();

        // For Employee central, we have a common REST API which will be invoked for all kind of create or update requests
        // having OData API's

        int status = _restApi.executePostRequest(this.sfConfigMap.get("restOdataUrl") + "upsert?$format=json&purgeType=incremental"
                + "&processInactiveEmployees=true", jsonBody, response);

        log.debug(() -> "response status for provision operation is-" + status);

        // Only 200 and 400 are handled. Any other status returns without an exception or a success
        // log, so callers see it as success.
        if(status == 200) {

            // An empty 200 body skips the per-record check and counts as success.
            if(response.length() > 0) {

                Map jsonResponse = JsonUtil.toMap(response.toString());

                if(!Util.isEmpty(jsonResponse)) {
                    //'d' is the base or parent node of the server JSON response
                    jsonResponseArray = (List) jsonResponse.get("d");

                }

                //Grab the first object from server array response
                Map returnJsonObject = (Map) jsonResponseArray.get(0);

                Object httpCode = returnJsonObject.get("httpCode");

                int intHttpCode = Util.otoi(httpCode);

                // A transport-level 200 can still carry a failed record. The inner httpCode
                // decides, so a 200 with an httpCode of 404, for example, still throws.
                if(!(intHttpCode >= 200 && intHttpCode < 300)) {
                    //If the json server array http status code lies outside 2xx family of response codes, then the provisioning failed

                    log.error(() -> "Error in provisioning of " + attributeName);

                    throw new ConnectorException("Error in provisioning the httpcode: " + httpCode + " error messsage: "
                                                +  returnJsonObject.get("message"));
                }
            }

            log.info(() -> "Provisioning of " + attributeName + " successful");

        } else if(status == 400) {

            log.error(() -> "Error in provisioning of " + attributeName);

            throw new ConnectorException("Error in provisioning of " + attributeName);

        }

        return;
    }

    /**
     * This method records failures on the AttributeRequest objects instead of throwing, so one
     * plan can report errors per attribute. Every value in attributeRequestMap must be a
     * ProvisioningPlan.AttributeRequest.
     */
    private void executeRestCallForProvisionAndSetErrors(String jsonBody, Map<String, Object> attributeRequestMap) throws Exception {

        // With no body or no requests to report against, nothing is sent.
        if(Util.isNullOrEmpty(jsonBody) || Util.isEmpty(attributeRequestMap)) {

          return;
        }

        String errorMessage = null;
        StringBuffer response = new StringBuffer();

        // For Employee central, we have a common REST API which will be invoked for all kind of create or update requests
        // having OData API's

        int status = _restApi.executePostRequest(this.sfConfigMap.get("restOdataUrl") + "upsert?$format=json&purgeType=incremental",
                jsonBody, response);

        log.debug(() -> "Response status for provision operation is : " + status);

        if(status == 200) {

            if(response.length() > 0) {

                Map jsonResponse = JsonUtil.toMap(response.toString());

                if(!Util.isEmpty(jsonResponse)) {
                    //'d' is the base or parent node of the server JSON response

                    Object arrayObject = jsonResponse.get("d");

                    // The type checks let a malformed response fall through without a cast
                    // failure, and the request is then logged as successful.
                    if(arrayObject instanceof List) {

                        List jsonResponseArray = (List) arrayObject;

                        //Grab the first object from server array response
                        Object returnJsonMap = jsonResponseArray.get(0);

                        if(returnJsonMap instanceof Map) {

                            Map returnJsonObject = (Map) returnJsonMap;

                            Object httpCode = returnJsonObject.get("httpCode");

                            int intHttpCode = Util.otoi(httpCode);

                            if(!(intHttpCode >= 200 && intHttpCode < 300)) {
                                //If the json server array http status code lies outside 2xx family of response codes, then the provisioning failed

                                errorMessage = "Status code : " + intHttpCode + ". Error details " + returnJsonObject.get("message");

                                // The single record result is copied to every attribute in the
                                // request, since they were sent in one body.
                                for(String attributeName :  attributeRequestMap.keySet()) {

                                    ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) attributeRequestMap.get(attributeName);

                                    setErrorOnAttributeRequest(attrReq, new Message(errorMessage));

                                }
                            }
                        }
                    }
                }
            }

            for(String attributeName :  attributeRequestMap.keySet()) {

                log.info(() -> "Provisioning of " + attributeName + " successful. Status code : " + status);
            }

        } else if(status == 400) {

            // A 400 marks each attribute with its own message. Statuses other than 200 and 400 set
            // no error.
            for(String attributeName :  attributeRequestMap.keySet()) {

                errorMessage = "Error in provisioning attribute [" + attributeName + "]" + ". " + "Status code: " + status;

                ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) attributeRequestMap.get(attributeName);

                setErrorOnAttributeRequest(attrReq, new Message(errorMessage));

            }
        }
    }

    private Map<String, Object> constructJsonBodyForPhoneProvision(String personExternalID, boolean isPrimary, String attributeName, String attributeValue, String phoneType) throws InvalidRequestException {

        Map jsonBody = new HashMap();

        Map innerJsonBody = new HashMap();

        if(Util.isNullOrEmpty(attributeName)) {

            log.error(() -> "Empty phone information provided -------> " + attributeName);

            throw new InvalidRequestException( "Empty phone information provided -------> " + attributeName);

        }

        // The uri keys the upsert on person and phone type. For example, 'E1' and 'B' give
        // PerPhone(personIdExternal='E1',phoneType='B').
        innerJsonBody.put("uri", "PerPhone(personIdExternal='" + personExternalID + "'" + ","
                + "phoneType" + "=" + "'" + phoneType + "'" + ")");

        jsonBody.put("isPrimary", isPrimary);

        jsonBody.put("__metadata", innerJsonBody);

        jsonBody.put("personIdExternal", personExternalID);

        // Only the name is validated. A null or empty attributeValue is sent as is.
        jsonBody.put(attributeName, attributeValue);

        log.debug(() -> "Json body for provisioning [" + attributeName + "] is ---> " + jsonBody);

        return jsonBody;
    }

    private Map<String, Object> prepareJSONMapForPhone(String personExternalID, boolean isPrimary, Map<String, String> attributeMap, String phoneType) throws InvalidRequestException {

        Map jsonBody = new HashMap();

        Map innerJsonBody = new HashMap();

        // An empty attribute map returns an empty map, not null, so executeRestCallForProvision's
        // null check does not stop it.
        if(!Util.isEmpty(attributeMap)) {
            //If a map of phone attributes have some information

            innerJsonBody.put("uri", "PerPhone(personIdExternal='" + personExternalID + "'" + ","
                    + "phoneType" + "=" + "'" + phoneType + "'" + ")");

            jsonBody.put("isPrimary", isPrimary);

            jsonBody.put("__metadata", innerJsonBody);

            jsonBody.put("personIdExternal", personExternalID);

            for(Map.Entry entry : attributeMap.entrySet()) {

                String attributeName  = (String) entry.getKey();

                String attributeValue = (String) entry.getValue();

                // One empty value rejects the whole phone update, even if other attributes are
                // valid.
                if(Util.isNullOrEmpty(attributeValue)) {

                    //If attribute value is empty throw a InvalidRequestException
                    throw new InvalidRequestException("Empty phone information provided " + attributeName);
                }

                jsonBody.put(attributeName, attributeValue);

                log.debug(() -> "Json body for provisioning [" + attributeName + "] is " + jsonBody);

            }
        }

        return jsonBody;
    }

}
