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
        Map<String, String> jsonBodyArray = new HashMap<>();
        // A null or empty attributeName stops the call before any body is built.
        if (Util.isNullOrEmpty(attributeName)) {
            log.error(() -> "Empty email address provided -------> " + attributeName);
            throw new InvalidRequestException(
                    "Empty email address provided -------> " + attributeName);
        }
        // The entity key combines person and email type, for example personIdExternal 1001 and
        // emailType B give PerEmail(personIdExternal='1001',emailType='B'). The email type is sent
        // only in this uri, not as a body field.
        jsonBodyArray.put("uri", "PerEmail(personIdExternal='" + personIdExternal + "'" + "," + "emailType" + "="
                + "'" + emailType + "'" + ")");
        postbody.put("isPrimary", isPrimary);
        // The __metadata uri tells the OData service which entity the body applies to.
        postbody.put("__metadata", jsonBodyArray);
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
        Map<String, String> jsonBodyArray = new HashMap<>();
        // A null or empty usernameField stops the call before any body is built.
        if (Util.isNullOrEmpty(usernameField)) {
            log.error(() -> "Empty username provided -------> " + usernameField);
            throw new InvalidRequestException("Empty username provided -------> " + usernameField);
        }
        // For userId u1 the uri is User('u1'). The body carries only the username and this key.
        jsonBodyArray.put("uri", "User('" + userId + "'" + ")");
        postbody.put("username", username);
        postbody.put("__metadata", jsonBodyArray);
        log.debug(() -> "Json body for username provision is ---> " + postbody);
        return postbody;
    }

}
