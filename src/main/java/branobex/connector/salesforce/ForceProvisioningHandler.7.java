package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.InvalidRequestException;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.Util;

public class ForceProvisioningHandler {

    private static ConnectorLogger _log;

    private ForceConnector       connector_2;


    private String               serverUrl;

    private String 			  rootPath;

    private int				timeout;

    // Attributes scrubbed from the attribute basket
    private static final List<String> INTERNAL;


    /**
     * Collects the error messages of every failed SaveResult back to back into one string, records
     * it on the result and asks the connector whether to retry. Returns true only when that string
     * is non-empty. A null results array, or failed lines that carry no error messages, leave the
     * status "committed".
     */
    private boolean checkSaveResults(String action, SaveResult[] results,
                                     ProvisioningResult provsioningResult) throws ConnectorException {
        boolean failure = false;

        if (results != null) {
            StringBuilder error = new StringBuilder();
            for (SaveResult saveResult : results) {
                if (saveResult.isSuccess()) {
                    _log.debug(() -> action + " Success!!");
                }
                else {
                    branobex.connector.salesforce.APIBeans.Error[] errs = saveResult.getErrors();
                    if ((errs != null) && (errs.length > 0)) {
                        for (branobex.connector.salesforce.APIBeans.Error err : errs) {
                            error.append(err.getMessage());
                        }
                        _log.error( () -> "ERRORs during " + action + " " + error.toString());
                    } // endif errors on this save result line
                } // endelse failed save result line
            } // end foreach saveResult line
             
            
            if (error.length() > 0) {
                provsioningResult.addError(error.toString());
               // Passes the combined message text so the retry decision sees every failure from
               // this call.
               connector_2.shouldRetry(null, error.toString(), provsioningResult);
                failure = true;
            }
            
        }

        if (!failure) {
            
            provsioningResult.setStatus("committed");
        }

         return failure;
    }

    /**
     * Maps a schema attribute type to a Java class. An unknown attribute, a null type or any type
     * other than boolean, int or long gives String.class.
     */
    private Class getClassForAttribute(final Schema schema, final String name) throws ConnectorException {
        Class returnClass = String.class;

        AttributeDefinition atrDef = schema.getAttributeDefinition(name);

        if (atrDef != null) {
            if ((atrDef.getType() != null) && atrDef.getType().equals("boolean"))
                returnClass = Boolean.class;
            else if ((atrDef.getType() != null) && atrDef.getType().equals("int"))
                returnClass = Integer.class;
            else if ((atrDef.getType() != null) && atrDef.getType().equals("long"))
                returnClass = Long.class;
                return returnClass;
        }
        return returnClass;
    }

    
   


    /**
     * Returns a UserRoleId element only for an accepted Add. Every other path returns null: an
     * accepted Remove clears UserRoleId on existingUser[0] instead, and a rejected request records
     * a failed result. The map must already hold "AddRemoveRoleReqCount", because its value is
     * unboxed before being incremented.
     */
    public  MessageElement handleRoleProvisionReq(SObject[] existingUser, ProvisioningPlan.AttributeRequest attrRequest, Map<String, Integer> addRemoveRoleReqCountMap)throws ConnectorException{

        MessageElement element = null;
    	 ProvisioningResult attributeReqResult = new ProvisioningResult();
    	 ProvisioningPlan.Operation operation =  attrRequest.getOperation();
    	 List<?>  roleIdList = Util.asList( attrRequest.getValue());
    	 // A non-null existingUser is expected to have at least one element.
    	 String userId = (existingUser != null) ? existingUser[0].getId() : null;
    	//Fail the request if it has more than one Role, as only one role can be assigned at a time.
		if(roleIdList != null  && roleIdList.size() > 1){

			_log.error( () -> "Role Id list" + roleIdList + " userId "+userId);

			attributeReqResult.setStatus("failed");
			attributeReqResult.addError (new Message("error_msg_salesforce_multiple_role_assign"));
			attrRequest.setResult(attributeReqResult);
			
			 // This early return sets the result itself, so it skips the shared setResult at the
			 // end.
			 return element;
		}else {
            String	roleId = Util.listToCsv(roleIdList);  
            if(roleId == null){
		    	 
            	_log.error(() ->"Role Id must be specified.", null);
    			attributeReqResult.setStatus("failed");
    			attributeReqResult.addError (new InvalidRequestException("error_message_salesforce_required_roleid"));
    			attrRequest.setResult(attributeReqResult);
            	return element;
            }
            // The counter is shared across the account request and incremented before the test.
            // For example, the first Add sees 1 and is accepted, and a later Add or Remove sees 2
            // and fails.
            if(operation.equals(ProvisioningPlan.Operation.Add)){
            	
            	//Increment the counter for Add/Remove role operation
            	addRemoveRoleReqCountMap.put(
                        "AddRemoveRoleReqCount",
                        addRemoveRoleReqCountMap
                                .get("AddRemoveRoleReqCount") + 1);
            	
            	// Only the first Add/Remove role operation of the account request is performed
            	if (addRemoveRoleReqCountMap.get("AddRemoveRoleReqCount") < 2) {
                	_log.debug(() -> "assigning role " + roleId + " to the user");
					element = new MessageElement("UserRoleId", roleId);
					return element;
				} else {
            		_log.error(() ->"Only one role can be assigned at a time." + "Attr Req Failed for role " + roleId + " userid " +userId );
        			attributeReqResult.setStatus("failed");
        			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));


            	}
        	 
            }else if(operation.equals(ProvisioningPlan.Operation.Remove) && userId != null){
            	
            	//Increment the counter for Add/Remove role operation
            	addRemoveRoleReqCountMap.put(
                        "AddRemoveRoleReqCount",
                        addRemoveRoleReqCountMap
                                .get("AddRemoveRoleReqCount") + 1);
            	if (addRemoveRoleReqCountMap.get("AddRemoveRoleReqCount") < 2) {
                	String userRoleId = null;
                	// If several "Role" fields are present, the last one wins.
                	for (MessageElement msg : existingUser[0].get_any()) {
						if (msg != null && msg.getName().equalsIgnoreCase("Role")
								&& Util.isNotNullOrEmpty(msg.getName())) 
							userRoleId = msg.getValue();
						}

					final String userRoleIdFinal = userRoleId;
					_log.debug(() ->userRoleIdFinal + " userRoleId assigned to the existing user "+ userId);
                		//Remove the role only if it is the one assigned to the user.
    	            if(roleId.equals(userRoleId)){

						_log.debug(() ->"Removing role " + roleId + " from user " + userId);
    	            	// The clear is carried on the SObject itself, so no element is returned.
    	            	existingUser[0].setFieldsToNull(new String[]{"UserRoleId"});
    	            	return element;
					}							
					else {
						_log.error(() ->operation + " - Only one role can be removed at a time.Attr Req Failed for role " + roleId + " userid " + userId);

	        			attributeReqResult.setStatus("failed");
	        			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));


					}
            	}else {
            		_log.error(() ->"Only one operation can be performed on Role in account request. Attr Req Failed for role " + roleId + " userid " +userId );

        			attributeReqResult.setStatus("failed");
        			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));
            			
            	}
            }else {
        		_log.error(() ->operation + " - Operation on Role is not supported or Account didn't present on the target system.");

    			attributeReqResult.setStatus("failed");
    			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_invalid_op"));
            }
		}
		 // All non-returning paths reach here with a failed status.
		 attrRequest.setResult(attributeReqResult);

		return element;
	}    
    
	/**
	 * Returns the attributes list without any internal salesforce
	 * attribute or not updatable salesforce attribute
	 * 
	 * @param type - Object type String
	 */
	private List<String> getScrubbedAttributeList(String type) throws ConnectorException {
        // Removals are made on a new list filled from the schema names.
        List<String> attrs = new ArrayList<>();
        attrs.addAll(connector_2.getSchemaAttributeNames(type));

        for (String name : INTERNAL) {
            attrs.remove(name);
        }
        // Make sure the user id is present
        if (!attrs.contains("Id")) {
            // Id is added back even if INTERNAL removed it, so the user can always be identified.
            attrs.add("Id");
        }
        return attrs;
    }
	
	private void saveUser(SObject[] user, ProvisioningResult result) throws ConnectorException{

        // This is an update despite the endpoint helper's name. Failures are recorded on result
        // rather than thrown.
        EndpointConfig updateEndpoint = ForceConnectorUtil.getCreateEndpoint("Update Account", user,
        		serverUrl, null, timeout);

        List resources = getExecutionResult(updateEndpoint);
        SaveResult[] results = prepareSaveResult(resources);
        checkSaveResults("Modify", results, result);
	
	
	}
	
	private SObject[] getExistingUser(String identity) throws ConnectorException {

        Schema schema = connector_2.getSchema("account");
        String identifier = schema.getIdentityAttribute();
        // Escapes quotes before the value is placed in the single-quoted query literal.
        identity = ForceConnectorUtil.checkApostrophe(identity);
        String fields="Id ,UserRole.Id";
        // For example, identifier Username and identity a@b give: select Id ,UserRole.Id from User
        // where Username='a@b'.
        String query = "select " + fields + " from User where " + identifier
                + "=\'" + identity + "\'";


        EndpointConfig queryEndpoint = ForceConnectorUtil.getQueryEndpoint("ExistingUser",
        		query, serverUrl, null, schema, rootPath, timeout);
        List result = getExecutionResult(queryEndpoint);
        SObject[] users = ForceConnectorUtil.queryForObjects(result);
        if (users != null) {
            _log.debug(() ->"Found user representing " + query);
        }
        // May be null when no user matches.
        return users;
    }

}
