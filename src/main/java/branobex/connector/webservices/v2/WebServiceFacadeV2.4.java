package branobex.connector.webservices.v2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.exception.WebServicesSdkException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.webservices.WebServiceConnectorUtil;
import branobex.connector.webservices.WebServiceFacade;
import branobex.connector.webservices.WebServicesConnector;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class WebServiceFacadeV2 extends WebServiceFacade {

    private static final ConnectorLogger LOGGER;
    private RequestOrchestratorV2 requestOrchestratorV2;
    private boolean init;
    private final Map<String, Object> connectorStateToUpdate;

    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException,
        ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        init();
        ResourceObject ro = null;
        try {
            LoggerUtil.setOperation(LoggerUtil.opAuthenticate);

            // When this flag is set, the account must exist before the credentials are sent. The
            // object returned by getObject is the result, and the authentication response is not
            // transformed into an object.
            boolean isGetObjectRequiredForPTA =
                    connector.getApplication().getBooleanAttributeValue("isGetObjectRequiredForPTA");
            if (isGetObjectRequiredForPTA) {
                ro = this.getObject("account", username, null);
                if (ro == null) {
                    throw new ObjectNotFoundException();
                }
            }
            List getObjectEndPoints = extractEndpoints("Pass-through Authentication", true);
            // The anonymous map masks the password in toString, so logging this map never prints
            // it in clear text. Every occurrence of the password string is replaced, including any
            // matching part of the username. An empty or null password is left as is.
            Map<String, Object> dataMap = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                @Override
                public String toString() {
                    String returnValue = super.toString();
                    String passwordToMask = (String)this.get("password");
                    if(Util.isNotNullOrEmpty(passwordToMask)) {
                        return returnValue.replace(passwordToMask, "******");
                    }
                    return returnValue;
                }
            };
            dataMap.put("username", username);
            dataMap.put("password", password);
            Map<String, Object> responseObject = null;

            try {
                // Only the first element of the response is used. Any failure here goes through
                // handleCustomException, and the exception it returns is sorted by the outer catch
                // blocks below.
                List<Map<String, Object>> ptaResponse = requestOrchestratorV2.process(getObjectEndPoints, dataMap,
                        null);
                if (!Util.isEmpty(ptaResponse)) {
                    responseObject = ptaResponse.get(0);
                    Schema schema = connector.getSchema("account");
                    if (!isGetObjectRequiredForPTA && responseObject != null) {
                        /**
                         * Without a Get Object call, the object is built from the response fields defined
                         * in the schema.
                         */
                        ro = WebServicesConnector.defaultTransformObject(schema, responseObject);
                    }
                }
            } catch (Exception e) {
                throw handleCustomException(e);
            }

            // When the flag is off, an empty response or a null first element means no user was
            // found, even if the endpoint call itself succeeded.
            if (!isGetObjectRequiredForPTA && ro == null) {
                throw new ObjectNotFoundException();
            }
        } catch (ExpiredPasswordException ex) {
            // This exception is not rethrown here. If handleExpiredPasswordException returns
            // normally, the method returns ro as it was when the exception occurred.
            handleExpiredPasswordException(username, ro, ex);
        } catch (ObjectNotFoundException e) {
            LOGGER.error(() -> "ObjectNotFoundException occurred in Pass-through authentication operation ", e);
            e.setLocalizedMessage(new Message("err_msg_rws_usernotfound_exception", username));
            throw e;
        } catch (AuthenticationFailedException e) {
            LOGGER.error(() -> "AuthenticationFailedException occurred in Pass-through authentication operation ", e);
            e.setLocalizedMessage(new Message("err_msg_rws_authenticationexception", username));
            throw e;
        } catch (ConnectorException e) {
            // The specific exception catches above must stay ahead of this one and the generic
            // Exception catch, so they keep their own localized messages. Anything else is wrapped
            // in ConnectorException.
            LOGGER.error(() -> "ConnectorException occurred in Pass-through authentication operation ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error(() -> "Caught Exception in Pass-through authentication operation ", e);
            throw new ConnectorException(e);
        } finally {
            // Save the connector state if there is any to update
            if (!Util.isEmpty(connectorStateToUpdate)) {
                // This runs on both success and failure, so state collected during the call is
                // saved even when authentication throws.
                connector.saveConnectorState(connectorStateToUpdate);
            }
            LoggerUtil.clearMDCData();
        }

        return ro;
    }

    private void create(final AbstractRequest accountRequest, String planNativeIdentity, ProvisioningResult provResult)
            throws ConnectorException, WebServicesSdkException, CloneNotSupportedException {

        LoggerUtil.setOperation(LoggerUtil.opCreate);
        List<AttributeRequest> addEntitlementList = new ArrayList<AttributeRequest>();
        final String objectType;

        boolean isAddEntitlementSortedMapPresent = false;
        ProvisioningResult createResult = new ProvisioningResult();
        createResult.setStatus("committed");
        objectType = "account";
        String strIdAttribute = null;
        // An account schema is required, because its identity attribute decides whether an id can
        // be taken from the create response.
        branobex.object.Schema schema = connector.getApplication().getAccountSchema();
        if (schema == null) {
            LOGGER.error(() -> "Application account schema is not present ");
            throw new ConnectorException("Application account schema is not present");
        }
        strIdAttribute = schema.getIdentityAttribute();
        String nativeIdentity = accountRequest.getNativeIdentity();

        List createOpEndpoints = extractEndpoints("Create Account", true);

        Map<String, Object> dataMap = new HashMap<>();
        List<AttributeRequest> attributeList = accountRequest.getAttributeRequests();
        if (attributeList != null) {
            prepareRequestForCreateAccount(addEntitlementList, schema, dataMap, attributeList);
        }

        /**
         * Add UID to data map when plan Native Identity(UID in the plan) is not null or empty and identity attribute
         * name is not null or empty
         */
        if (Util.isNotNullOrEmpty(nativeIdentity) && Util.isNotNullOrEmpty(strIdAttribute)) {
            dataMap.put("nativeIdentity", nativeIdentity);
        }

        /**
         * Add the plan native identity when it is present
         */
        if (!Util.isEmpty(planNativeIdentity)) {
            dataMap.put("planNativeIdentity", planNativeIdentity);
        }
        LOGGER.debug(() -> "Plan attribute keys for create account operation :" + dataMap.keySet());

        List<Map<String, Object>> response =
            requestOrchestratorV2.process(createOpEndpoints, dataMap, null);
        Map<String, Object> responseMap = null;
        if (!Util.isEmpty(response)) {
            responseMap = response.get(0);
        }
        Map<String, Object> responseObject = responseMap;

        List getObjectEndPoints = extractEndpoints("Get Object", false);
        // An identity is available if the plan has one, or if the response holds a non-empty value
        // under the identity attribute. That response value must be a String, or the cast throws.
        if ((Util.isNotNullOrEmpty(strIdAttribute) && !Util.isEmpty(responseObject)
                && responseObject.containsKey(strIdAttribute)
                && Util.isNotNullOrEmpty((String)responseObject.get(strIdAttribute)))
                || Util.isNotNullOrEmpty(nativeIdentity)) {

            // The plan's native identity takes precedence. The response id is only used when the
            // plan has none.
            if (Util.isNullOrEmpty(nativeIdentity)) {
                nativeIdentity = responseObject.get(strIdAttribute).toString();
            }

            /*
             * Check whether any entitlement to add has its own endpoint; such entitlements are added
             * after the account has been created.
             */
            if (!Util.isEmpty(addEntitlementList)) {
                // If any entitlement has its own endpoint, the Get Object call below is deferred
                // until after those entitlement calls, so the returned object includes them. An
                // entitlement whose operation cannot be resolved counts as having no endpoint.
                isAddEntitlementSortedMapPresent = addEntitlementList.stream().anyMatch(attrRequest -> {
                    try {
                        String connectorOperation = getConnectorOperationFromAttributeRequest(attrRequest);
                        List endpoints = extractEndpoints(connectorOperation, false);
                        return (!Util.isEmpty(endpoints));
                    } catch (ConnectorException e) {
                        LOGGER.error(() -> "Unexpected error occurred", e);
                        return false;
                    }
                });
            }
            // Without Get Object endpoints, build the object from the create response
            if (Util.isNotNullOrEmpty(nativeIdentity) && Util.isEmpty(getObjectEndPoints)) {
                ResourceObject resObj =
                    WebServiceConnectorUtil.prepareRoAfterCreateOperationIfGetObjectNotDefined(schema,
                            nativeIdentity, responseObject);
                provResult.setObject(resObj);
            } else {
                // Get the created identity ref and set it in ProvisioningResult
                if (Util.isNotNullOrEmpty(nativeIdentity) && (Util.isEmpty(addEntitlementList)
                    || !isAddEntitlementSortedMapPresent) && !Util.isEmpty(getObjectEndPoints)) {
                    provResult.setObject(getObject(objectType, nativeIdentity, null));
                }
            }
        } else {
            // No native identity available, so add a warning
            String msg = "Native identity is neither present in the plan nor in the response";
            provResult.addWarning(msg);
            LOGGER.warn(() -> msg);
        }

        if (!Util.isEmpty(addEntitlementList) && isAddEntitlementSortedMapPresent
                && Util.isNotNullOrEmpty(nativeIdentity)) {
            // add entitlement call
            for (AttributeRequest attributeRequest : addEntitlementList) {
                // Every entitlement in the list is sent once the account exists, and each request
                // gets its own result. createResult starts as "committed" but is replaced by each
                // call.
                createResult = addRemoveEntitlement(attributeRequest, nativeIdentity, planNativeIdentity);
                attributeRequest.setResult(createResult);
            }
            // Get the created identity ref and set it in ProvisioningResult
            if (!Util.isEmpty(getObjectEndPoints)) {
                provResult.setObject(getObject(objectType, nativeIdentity, null));
            }
        }
    }

    private void update(AbstractRequest accountRequest, String planNativeIdentity)
            throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());
        // Attribute requests are handled before permission requests.
        handleAttributeRequests(accountRequest, planNativeIdentity);
        handlePermissionRequests(accountRequest, planNativeIdentity);
    }

    private void delete(AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opDelete);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());
        List deleteEndpoints = extractEndpoints("Delete Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);

        try {
            requestOrchestratorV2.process(deleteEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {

            String errMsg = MessageFormat.format("Error deleting user for native identity ''{0}''.",
                    accountRequest.getNativeIdentity());
            // Delete reports the loggable form of the message, while enable below reports the
            // message without extra details.
            String errMsgToLog = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsgToLog, e);
        }
    }

    private void enable(AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());
        List enableEndpoints = extractEndpoints("Enable Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);
        try {
            requestOrchestratorV2.process(enableEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {

            String errMsg = MessageFormat.format("Error enabling user for native identity ''{0}''.",
                    accountRequest.getNativeIdentity());
            String errMsgToLog = errMsg;
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsg, e);
        }
    }
}
