package branobex.connector.successfactors;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.SuccessFactorsConnector;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;

public class SuccessFactorsProvisioner {

    private static ConnectorLogger log;
    private SuccessFactorsRestApi _restApi;
    private IMSFExceptionHandlerService sfExceptionHandler;
    Map<String, String> sfConfigMap;
    SuccessFactorsConnector _sfObj;
    private String businessEmailId;
    private String businessPhoneId;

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
}
