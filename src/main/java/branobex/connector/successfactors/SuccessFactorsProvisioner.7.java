package branobex.connector.successfactors;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.tools.Message;

public class SuccessFactorsProvisioner {

    private static ConnectorLogger log;

    private SuccessFactorsRestApi _restApi;

    Map<String, String> sfConfigMap;

    private SuccessFactorsAccountAggregator successFactorAggregator;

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

        int status = _restApi.executePostRequest((String) this.sfConfigMap.get("restOdataUrl") + "upsert?$format=json&purgeType=incremental"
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

        int status = _restApi.executePostRequest((String) this.sfConfigMap.get("restOdataUrl") + "upsert?$format=json&purgeType=incremental",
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
