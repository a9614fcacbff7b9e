package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class ForceProvisioningHandler {
    private static ConnectorLogger _log;
    private ForceConnector connector;
    private String serverUrl;
    private String rootPath;
    private int timeout;

    /**
     * Creates a Salesforce user from the account request and then assigns its
     * groups, queues, permission sets, permission set groups and licenses.
     */
    private void create(ProvisioningPlan.AccountRequest acctreq, ProvisioningResult result) throws ConnectorException {
    	List<ProvisioningPlan.AttributeRequest> attrRequests = acctreq.getAttributeRequests();
    	List<ProvisioningPlan.AttributeRequest> modifiedAttrRequests = new ArrayList<>();
		if (!Util.isEmpty(attrRequests)) {
			List<ProvisioningPlan.AttributeRequest> addPSLAttrRequests = new ArrayList<>();
			List<ProvisioningPlan.AttributeRequest> removePSLAttrRequests = new ArrayList<>();
			List<ProvisioningPlan.AttributeRequest> psAttrRequests = new ArrayList<>();
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {

				if (attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add))
				{
					addPSLAttrRequests.add(attrRequest);
				}
				else if (attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
					removePSLAttrRequests.add(attrRequest);
				}
				else if (attrRequest.getName().compareTo("PermissionSet") == 0 ) {
					psAttrRequests.add(attrRequest);
				}
				else
				{
					modifiedAttrRequests.add(attrRequest);
				}

			}
			// set the order of attrReq processing to [Regular attrs, PSL assign, PS, PSL remove]
			if(Util.size(addPSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(addPSLAttrRequests);

			if(Util.size(psAttrRequests) != 0)
				modifiedAttrRequests.addAll(psAttrRequests);

			if(Util.size(removePSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(removePSLAttrRequests);
		}
        LoggerUtil.setOperation(LoggerUtil.opCreate);
        Application app = connector.getApplication();
        String userId = null;
        Schema schema = connector.getSchema("account");
        String idAtt = schema.getIdentityAttribute();
        // Also reached when the request has no attribute requests at all, since the list above is
        // then never filled.
        if (Util.size(modifiedAttrRequests) == 0)
            throw new ConnectorException("AccountRequest for [" + acctreq.getNativeIdentity() + "] for [" + acctreq.getApplication() + "] did not have any attribute requests.");
        // A missing native identity is allowed only when the identity attribute is Id.
        if (acctreq.getNativeIdentity() == null && !idAtt.equalsIgnoreCase("Id"))
            throw new ConnectorException("Identity Attribute need to be present in the create provisioning policy of SalesForce User");
        List<ProvisioningPlan.AttributeRequest> publicGroups = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> queueNames = new ArrayList<>();
        List permissionSetList = new ArrayList<>();
        List permissionSetGroupList = new ArrayList<>();
        List permissionSetLicenseList = new ArrayList<>();
        ProvisioningPlan.AttributeRequest permissionSets = getAttributeRequest(acctreq, "PermissionSet");
        ProvisioningPlan.AttributeRequest permissionSetGroups = getAttributeRequest(acctreq, "PermissionSetGroup");
        ProvisioningPlan.AttributeRequest permissionSetLicenses = getAttributeRequest(acctreq, "PermissionSetLicense");

        int permissionSetCount = (int)modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PermissionSet")).collect(Collectors.toList()).size();
        int permissionSetGroupCount = (int)modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PermissionSetGroup")).collect(Collectors.toList()).size();
        int permissionSetLicenseCount = (int)modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PermissionSetLicense")).collect(Collectors.toList()).size();
        int publicGroupCount = (int)modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PublicGroups")).collect(Collectors.toList()).size();
        // Array size excludes PermissionSet, PermissionSetGroup, PermissionSetLicense and
        // PublicGroups requests, but QueueNames, password and skipped isActive requests still take
        // slots. For example, ProfileName, Email, two PermissionSet, one PublicGroups and one
        // QueueNames give 6-2-1 = 3, plus two extra slots = 5, while only 4 are filled.
        int attrRequestSize = modifiedAttrRequests.size() - permissionSetCount - permissionSetGroupCount - permissionSetLicenseCount - publicGroupCount;

        SObject user = new SObject();
        ProvisioningPlan.AttributeRequest attr = getAttributeRequest(acctreq, "isActive");
        // One slot is always reserved for the identity attribute. Without an isActive request, a
        // second slot sends isActive=true. An explicit false is rejected, and an explicit true is
        // sent as an ordinary attribute.
        int nAdditionalMsgElementSize = 1;
        if (attr == null) {
            nAdditionalMsgElementSize = 2;
        } else if (attr.getValue().toString().equalsIgnoreCase("false")) {
            throw new ConnectorException("Disable account will not be created by Salesforce");
        }

        MessageElement[] account = new MessageElement[attrRequestSize + nAdditionalMsgElementSize];
        int index = 0;
		// The identity element is always first. It is empty when no native identity is given,
		// which line 81 allows only when the identity attribute is Id.
		account[index++] = new MessageElement(idAtt, acctreq.getNativeIdentity() != null ? acctreq.getNativeIdentity() : "");
        if (nAdditionalMsgElementSize == 2) {
			account[index++] = new MessageElement("isActive", "true");
        }
        int count = 0;

        try {
        	// This counter map is shared across all Role requests in this create, so
        	// handleRoleProvisionReq sees the running total.
        	Map<String, Integer> addRemoveRoleReqCountMap= new HashMap<String,Integer>();
        	addRemoveRoleReqCountMap.put("AddRemoveRoleReqCount", 0);
			for (ProvisioningPlan.AttributeRequest attrRequest : modifiedAttrRequests) {
                if (attrRequest.getName().compareTo("ProfileName") == 0 || attrRequest.getName().compareTo("ProfileId") == 0) {
                    count++;
                } else if (attrRequest.getName().compareTo("PublicGroups") == 0) {
                    publicGroups.add(attrRequest);
                    continue;
                } else if (attrRequest.getName().compareTo("QueueNames") == 0) {
                    queueNames.add(attrRequest);
                    continue;
                } else if (attrRequest.getName().compareTo("password") == 0) {
                    continue;
                }
                else if(attrRequest.getName().compareTo("PermissionSet") == 0 ) {
                    permissionSetList.add(attrRequest);
                    continue;
                }
                else if(attrRequest.getName().compareTo("PermissionSetGroup") == 0 ) {
                    permissionSetGroupList.add(attrRequest);
                    continue;
                }
                else if(attrRequest.getName().compareTo("PermissionSetLicense") == 0 ) {
                    permissionSetLicenseList.add(attrRequest);
                    continue;
                }
                else if (nAdditionalMsgElementSize != 1 && attrRequest.getName().compareTo("isActive") == 0) {
                    continue;
                }
                if (attrRequest.getName().equals("Role")) {
                        MessageElement reqMsg = handleRoleProvisionReq(null, attrRequest, addRemoveRoleReqCountMap);
                    if (reqMsg != null) {
                        _log.debug(() -> "null object returned from handleRoleProvisionReq");
                        account[index++] = reqMsg;
                    }
                }
                else
                    account[index++] = getObjectAttributes(attrRequest, user);
            }
            // Exactly one ProfileName or ProfileId request is required.
            if (count > 1)
                throw new ConnectorException("User not created. User in Salesforce can have only single profile. ");
            if (count == 0)
                throw new ConnectorException("User not created.Required Field is missing :ProfileName ");
            // Trims the unused trailing slots left when requests are skipped or a Role request
            // produces no element, so no null element is sent.
            if ((attrRequestSize + nAdditionalMsgElementSize) > index)
                account = Arrays.<MessageElement>copyOfRange(account, 0, index);
            SObject[] users = new SObject[1];
            users[0] = user;
            users[0].set_any(account);
            users[0].setType("User");
            Map headerAttributes = new HashMap<>();
            // Salesforce sends its own new-user email unless the application sets
            // disableUserCreationEmail.
            headerAttributes.put("triggerUserEmail", Boolean.valueOf(!connector.getApplication().getBooleanAttributeValue("disableUserCreationEmail")));
            SaveResult[] results = executeCreate(users, headerAttributes);
            checkSaveResults("Create", results, result);
            // When the save is not committed, the user has no id, so groups, queues and permission
            // sets are not attempted.
            if (!result.isCommitted()) {
                _log.debug(() -> "create failure, returning...");
                return;
            }
            userId = results[0].getId();
            // The returned id is stored on the user before any group, queue or permission set call
            // uses it.
            user.setId(userId);
            if (publicGroups != null) {
                user.setId(userId);
                for (ProvisioningPlan.AttributeRequest publicGroup : publicGroups)
                    assignPublicGroupsToUser(publicGroup, user, " AND Group.Type='Regular' ");
            }
            if (queueNames != null) {
                user.setId(userId);
                for (ProvisioningPlan.AttributeRequest queueName : queueNames)
                    assignPublicGroupsToUser(queueName, user, " AND Group.Type='Queue' ");
            }
        } catch (Exception e) {
            connector.handleInvalidSessionException(e, null, e.getMessage());
            // On any exception the session handler runs first, then the whole create is re-run
            // from the start with the same request and result.
            create(acctreq, result);
        }
        // These steps run after the user exists. Each step is gated on the request itself
        // containing the attribute, not on the collected list.
        if (permissionSets != null)
            setPermissionSetToUser(permissionSetList, user);
        if (permissionSetGroups != null)
            setPermissionSetGroupToUser(permissionSetGroupList, user);
        if (permissionSetLicenses != null)
            setPermissionSetLicenseToUser(permissionSetLicenseList, user);
        // The created user is read back only when the identity attribute is Id and Salesforce
        // returned an id.
        if (!Util.isNotNullOrEmpty(idAtt) || !idAtt.equalsIgnoreCase("Id") || !Util.isNotNullOrEmpty(userId))
            return;
        ForceAggregationHandler forceAggregationHandler = new ForceAggregationHandler(this.connector, schema, null, null, userId);
        Boolean isDisableGetObjectAfterCreate = app.getBooleanAttributeValue("disableGetObject");
		ResourceObject ro = null;
		// With disableGetObject set, the result object is built from the values just sent instead
		// of a fresh read. Permission set names are fetched only when sets or groups were
		// requested.
		if (!isDisableGetObjectAfterCreate) {
			ro = forceAggregationHandler.getObject();
		} else {
			String assigneeId = user.getId();
			if (permissionSets != null || permissionSetGroups != null)
				forceAggregationHandler.findAssigneeIdPermissionSetNamesMap(assigneeId, serverUrl, rootPath);
			Resource rosource = ForceConnectorUtil.prepareRO(user);
			ro = ForceConnector.defaultTransformObject(schema, forceAggregationHandler.processAccountRo(rosource));
		}
		if (ro != null)
			result.setObject(ro);

    }
    
    /** Sends the create request for the given users and returns the save results.
     * @param users The users to create
     * @param headerAttributes Header attributes sent with the request
     * @throws ConnectorException 
     */
    private SaveResult[] executeCreate(SObject[] users, Map<String, Object> headerAttributes) throws ConnectorException {
    	String connectorOperation = "Create Account".toString();
		EndpointConfig createEndpoint = ForceConnectorUtil.getCreateEndpoint(connectorOperation, users, this.serverUrl, headerAttributes,this.timeout);
		List<Resource> resources = getExecutionResult(createEndpoint);
		return prepareSaveResult(resources);
	}
    
    /** 
     * @param permissionSetList The permission set requests to apply
     * @param user The user to assign them to
     * @throws ConnectorException 
     */
    private void setPermissionSetToUser(List<ProvisioningPlan.AttributeRequest> permissionSetList, SObject user)
            throws ConnectorException
    {
        if(!permissionSetList.isEmpty())
        {
            // Each request is retried once after the session handler runs. A second failure
            // propagates to the caller.
            for(ProvisioningPlan.AttributeRequest permAttrRequest : permissionSetList)
            {
                try
                {
                    getObjectAttributes(permAttrRequest, user);
                }
                catch (Exception e)
                {
                    connector.handleInvalidSessionException(e,null,e.getMessage());
                    getObjectAttributes(permAttrRequest, user);
                }
            }
        }

    }
    /** 
     * @param PermissionSetGroupList The permission set group requests to apply
     * @param user The user to assign them to
     * @throws ConnectorException 
     */
    private void setPermissionSetGroupToUser(List<ProvisioningPlan.AttributeRequest> PermissionSetGroupList, SObject user)
            throws ConnectorException
    {
        if(!PermissionSetGroupList.isEmpty())
        {
            // Each request is retried once after the session handler runs. A second failure
            // propagates to the caller.
            for(ProvisioningPlan.AttributeRequest permSetGrpAttrRequest : PermissionSetGroupList)
            {
                try
                {
                    getObjectAttributes(permSetGrpAttrRequest, user);
                }
                catch (Exception e)
                {
                    connector.handleInvalidSessionException(e,null,e.getMessage());
                    getObjectAttributes(permSetGrpAttrRequest, user);
                }
            }
        }
    }

    /**
     * Adds or removes group memberships for a public-group or queue request. The filter is
     * appended to the membership query, restricting it to regular groups or to queues.
     */
    private void assignPublicGroupsToUser(ProvisioningPlan.AttributeRequest attrReq, SObject user, String filter) throws ConnectorException {
        String attrName = attrReq.getName();
        Object attrValue = attrReq.getValue();
        ProvisioningResult attributeReqResult = new ProvisioningResult();
        // The status starts as committed. The add and remove helpers receive this result object.
        attributeReqResult.setStatus("committed");
        if (attrName == null)
            throw new ConnectorException("Attribute name was null.");
        ProvisioningPlan.Operation op = attrReq.getOperation();
        if (op == null)
            throw new ConnectorException("Modify Operation was null.");
        _log.info(() -> new StringBuilder().append("Modify request attrName ").append(attrName).append(" value ").append(attrValue).append(" operation ").append(op).toString());
        List values = Util.asList(attrValue);
        List currentGroups = resolveCurrentGroupNames(user, filter);
        // Normalises a missing or empty membership to an empty list before filtering.
        if (Util.size(currentGroups) == 0)
            currentGroups = new ArrayList();
        // Computes which requested values to act on, based on current membership and the
        // operation.
        List toAddOrRemove = filter(currentGroups, values, attrReq.getOperation());
        // Operations other than Add and Remove make no change, but the request still gets the
        // result object.
        if (op.equals(ProvisioningPlan.Operation.Remove)) {
            removePublicGroups(user, toAddOrRemove, filter, attributeReqResult);
        } else if (op.equals(ProvisioningPlan.Operation.Add)) {
            addPublicGroups(user, toAddOrRemove, filter, attributeReqResult, attrReq);
        }
        attrReq.setResult(attributeReqResult);
    }

}
