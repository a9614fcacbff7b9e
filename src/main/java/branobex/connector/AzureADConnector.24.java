package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Azure AD connector. User reads, retries of failed service-plan assignments and group updates, on
 * top of the IQService connector base.
 */
public class AzureADConnector extends AbstractIQserviceConnector {

    private Map _jsonObject;

    private ArrayList<String> excludeAttributeList;

    private ConfigurationDetails configDetails;
    
    private static ConnectorLogger logger = ConnectorLogger.getLogger();


    /**
     * Returns one property of a user, or null when the user has it not. Any failure, including
     * not-found, reaches the caller as a plain Exception, since the catch below wraps everything.
     */
    public String getUserProperty(String nativeIdentifier, final String property, final boolean isB2BUser) throws Exception {

        String ret = null;
        String endPoint = null;

        if (isB2BUser) {
            String filter = "mail";
            // external users are looked up by userPrincipalName without the #EXT# suffix
            if (nativeIdentifier.contains("#EXT#")) {
                // For example, "a_b.com#EXT#@x.onmicrosoft.com" becomes "a_b.com" and is matched
                // on userPrincipalName. Without "#EXT#" the whole identifier is matched on mail.
                nativeIdentifier = nativeIdentifier.substring(0, nativeIdentifier.indexOf("#EXT#"));
                filter = "userPrincipalName";
            }
            RequestDetails requestDetails = getRequestDetails("getUserWithFilter", nativeIdentifier);

            // The filter field fills the "<Filter>" placeholder of the configured endpoint.
            endPoint = requestDetails.getEndpoint().replace("<Filter>", filter);


        } else {
            endPoint = getBaseUrl(nativeIdentifier, false);
        }


        Map jsonObject;

        try {

            //retrieve the full object for the user
            processReadRequest(endPoint);

            // Copies the map that processReadRequest fills. A null map throws here and is wrapped
            // like any other failure.
            jsonObject = new HashMap(_jsonObject);
            if (jsonObject == null || jsonObject.size() < 1) {

                String errorMsg = "Object " + nativeIdentifier + " not found";
                logger.error(() -> errorMsg);
                throw new ObjectNotFoundException();
            }

            if (isB2BUser) {
                // A filter query answers with a "value" list; only its first match is used.
                List resultList = (List) jsonObject.get("value");
                if (Util.isEmpty(resultList)) {
                    throw new ObjectNotFoundException();
                }
                jsonObject = (Map) resultList.get(0);
            }
            if (jsonObject.containsKey(property)) {
                if ("manager".equalsIgnoreCase(property)) {
                    Map managerObject = (Map) jsonObject.get(property);
                    // Manager is a nested object, so its objectId is returned rather than the
                    // object.
                    ret = (String) managerObject.get("objectId");
                    } else {
                    ret = (String) jsonObject.get(property);
                }
            }
        } catch (Exception e) {
            logger.error(() -> "Exception while fetching object " + e.getMessage());
            throw new Exception(" Exception while fetching object  " + e.getMessage());
        }


        return ret;
    }


    /**
     * Reruns service-plan assignments, last to first. Returns the requests whose first error is
     * still a service-plan dependency, or null when there are none.
     */
    public List<ProvisioningPlan.AttributeRequest> executeFailedPlans(final String nativeIdentifier, final ProvisioningResult result, List<ProvisioningPlan.AttributeRequest> rerunPlan) throws Exception {


        logger.debug(() -> "Enter executeFailedPlans");

        List<ProvisioningPlan.AttributeRequest> appendPlansList = null;


        for (int i = rerunPlan.size() - 1; i >= 0; i--) {

            ProvisioningResult provisioningResult = new ProvisioningResult();
            provisioningResult.setStatus("committed");

            ProvisioningPlan.AttributeRequest attributeRequest = rerunPlan.get(i);

            // The request must carry a non-null result afterwards, because it is read directly
            // below.
            handleEntitlementReq(null, nativeIdentifier, attributeRequest, provisioningResult, "assignedPlans");

            //collect plans that failed because they depend on another service plan

            if ((!Util.isEmpty(attributeRequest.getResult().getErrors()))
                    && (((Message) attributeRequest.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan"))) {

                if (Util.isEmpty(appendPlansList)) {
                    appendPlansList = new ArrayList<>();
                }
                appendPlansList.add(attributeRequest);
            }

            // When this run raised no error, the overall result's errors are rebuilt without the
            // dependency errors that name this request's value.
            if (provisioningResult.getErrors() == null || provisioningResult.getErrors().isEmpty()) {
                List<Message> provErrors = new ArrayList<>();
                provErrors = result.getErrors();
                result.setErrors(null);
                if (provErrors != null) {
                    for (Message message : provErrors) {
                        String msg = message.toString();

                        if (msg.contains(attributeRequest.getValue().toString()) && msg.contains("depends on the service plan")) {

                        } else {
                            result.addError(msg);
                        }
                    }
                }
            }
        }

        logger.debug(() -> "Exit executeFailedPlans");

        return appendPlansList;
    }


    /**
     * Applies attribute changes to a group in order: one PATCH for plain attributes, then owners,
     * then Teams. A refreshed group object is returned only when owners changed.
     */
    public ProvisioningResult updateGroup(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> updatedAttributes) throws IOException, Exception {

        logger.debug(() -> "Enter updateGroup");

        if (Util.isNullOrEmpty(nativeIdentifier)) {
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");


        // create endpoint URL

        RequestDetails requestDetails = getRequestDetails("updateGroup", nativeIdentifier);
        String endPoint = requestDetails.getEndpoint();
        StringBuffer strBuffParam = new StringBuffer();

        //create request object

        Map jsonReqObject = new HashMap<>();

        List<ProvisioningPlan.AttributeRequest> ownerAttributeReq = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> basicAttributeReq = new ArrayList<>();
        boolean isAnyOwner = false;
        ProvisioningPlan.AttributeRequest teamAttributeRequest = null;
        boolean isCreateTeamRequest = false;
        boolean isAddAsOwnerRequest = false;


        for (ProvisioningPlan.AttributeRequest attributeRequest : updatedAttributes) {
            Object value = attributeRequest.getValue();

            if ("owners".equalsIgnoreCase(attributeRequest.getName())) {
                
                ownerAttributeReq.add(attributeRequest);
                isAnyOwner = true;
                continue;
            } else if ("teamsEnabled".equalsIgnoreCase(attributeRequest.getName()))
               {
                teamAttributeRequest = attributeRequest;
                // Unboxing: a null value here throws.
                isCreateTeamRequest = (boolean) value;
                continue;
            } else if ("addOwnerAsMember".equalsIgnoreCase(attributeRequest.getName())) {
                isAddAsOwnerRequest = (boolean) value;
                continue;
            } else if (value != null && !excludeAttributeList.contains(attributeRequest.getName())) {
                jsonReqObject.put(attributeRequest.getName(), value);
                basicAttributeReq.add(attributeRequest);
            }
        }

        if (!jsonReqObject.isEmpty()) {
            String jsonString = JsonUtil.toJson(jsonReqObject);
            strBuffParam.append(jsonString);

            int responseCode = processRequest(endPoint, "PATCH", strBuffParam, false);
            // Only 204 counts as success. Other failures mark just the plain attributes and carry
            // on, unless the group is not found.
            if (responseCode != 204) {

                ProvisioningResult provisioningResult = new ProvisioningResult();

                String errorMsg = "Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
                provisioningResult.setStatus("failed");
                provisioningResult.addError(errorMsg);

                for (ProvisioningPlan.AttributeRequest attributeRequest : basicAttributeReq) {
                    attributeRequest.setResult(provisioningResult);
                }

                logger.error(() -> errorMsg);

                if (errorMsg.contains("Invalid object identifier")) {
                    throw new ObjectNotFoundException();
                } else if (responseCode == 404) {
                    throw new ObjectNotFoundException(errorMsg);
                }

            }

        }

        if (isAnyOwner) {
            List<ProvisioningPlan.AttributeRequest> ownerIdentities = new ArrayList<>();

            for (ProvisioningPlan.AttributeRequest owner : ownerAttributeReq) {
                try {
                    ProvisioningResult ret = manageGroupOwners(owner, nativeIdentifier);
                    owner.setResult(ret);

                   // Owners are added as members only after a committed add, never on Remove.
                   if (isAddAsOwnerRequest && "committed".equalsIgnoreCase(ret.getStatus()) && !owner.getOperation().equals(ProvisioningPlan.Operation.Remove)){
                        addGroupMember(owner, nativeIdentifier, ret);
                    }

                } catch (Exception ex)
                {              	
                    ProvisioningResult ret = new ProvisioningResult();
                    ret.addError("Add/Remove owner failed : " + ex.getMessage());
                    owner.setResult(ret);
                }
            }
        }

        if (isCreateTeamRequest) {
            //wait after owner changes before creating the team
           if(isAnyOwner) {
        	  // Waits 15 s after owner changes before creating the team. The owner-not-found error
        	  // is registered as retryable.
        	  Thread.sleep(15000);
        	  configDetails.addProvisioningRetryError("Team owner not found");
           }
            ProvisioningResult assignment = createTeamForO365Group(nativeIdentifier, new StringBuffer(configDetails.getTeamsConfiguration()));
            teamAttributeRequest.setResult(assignment);

        } else if ((teamAttributeRequest != null)) {
            ProvisioningResult ret = new ProvisioningResult();
            ret.setStatus("failed");
            ret.addError("Teams can not be deactivated . To deactivate Teams delete Office 365 group. ");
            teamAttributeRequest.setResult(ret);
        }

        if (isAnyOwner) {
            //return the refreshed group object
            branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject();
            Map options = new HashMap<>();
            // The "create" option is passed when re-reading the group after owner changes.
            options.put("operation", "create");
            resourceObject = getObject("group", nativeIdentifier, options);
            result.setObject(resourceObject);
        }
        logger.debug(() -> "Exit updateGroup");

        return result;
    }

}
