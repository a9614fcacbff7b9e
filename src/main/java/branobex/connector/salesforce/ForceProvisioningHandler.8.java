package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import branobex.connector.ConnectorException;
import branobex.connector.salesforce.APIBeans.DeleteResult;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.connector.salesforce.APIBeans.StatusCode;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Builds Salesforce query and create/delete calls for account attributes; every query runs against
 * serverUrl and rootPath with the same timeout.
 */
public class ForceProvisioningHandler {
	private static ConnectorLogger _log;
	private String serverUrl;
	private String rootPath;
	private int timeout;
	
	/**
	 * Returns a copy of users one element longer whose last slot holds the UserLogin carrying
	 * IsFrozen; throws if the UserLogin query yields nothing.
	 */
	private SObject[] provisionIsFrozen(SObject[] users, AccountRequest acctreq, AttributeRequest attrRequest)
			throws ConnectorException {
		StringBuilder queryReq = new StringBuilder("SELECT Id, UserId");
		// LIMIT 1 means at most one UserLogin is returned; the native identity is escaped before
		// being quoted.
		queryReq.append(" FROM UserLogin WHERE UserId = '")
				.append(ForceConnectorUtil.checkApostrophe(acctreq.getNativeIdentity())).append("'")
				.append(" LIMIT 1");

		EndpointConfig eConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl,
				null, null, rootPath, timeout);

		List<Resource> roList = getExecutionResult(eConfig);

		SObject[] userLogins = ForceConnectorUtil.queryForObjects(roList);

		if (userLogins != null) {
			users = extendArray(users);

			// Add the IsFrozen Attribute
			for (SObject userLogin : userLogins) {

				MessageElement[] isFrozenLst = new MessageElement[1];
				isFrozenLst[0] = new MessageElement("IsFrozen", attrRequest.getValue().toString());
				userLogin.set_any(isFrozenLst);
				users[users.length - 1] = userLogin;

			}
			return users;
		} else {

			throw new ConnectorException("Unable to retrieve account [" + acctreq.getNativeIdentity() + "] for op [" +
					acctreq.getOperation() + "]");
		}
	}

	/**
	 * Returns a new array one element longer whose last slot is a fresh SObject, e.g. length 2
	 * gives length 3; the input array is not changed.
	 */
	private SObject[] extendArray(final SObject[] sObjects) {
		ArrayList<SObject> listSObjects = new ArrayList<SObject>(Arrays.asList(sObjects));
		listSObjects.add(new SObject());
		SObject[] tempArray = new SObject[listSObjects.size()];
		return listSObjects.toArray(tempArray);
	}

	/**
	 * filter is appended verbatim after each WHERE clause, so it must be empty or a valid
	 * continuation that starts with a space.
	 */
	private void provisionGroupAttributes(AttributeRequest attrReq, SObject user, String filter)
			throws ConnectorException {
		Object val = attrReq.getValue();
		Operation op = attrReq.getOperation();
		List<String> values = Util.asList(val);
		ProvisioningResult attributeReqResult = new ProvisioningResult();

		List<String> currentGroups = resolveCurrentGroupNames(user, filter);

		// Both null and an empty list mean no groups; an empty list keeps filter() on its
		// list-comparison path.
		if (Util.size(currentGroups) == 0) {
			currentGroups = new ArrayList<String>();
		}

		List<String> toAddOrRemove = filter(currentGroups, values, attrReq.getOperation());

		// Remove deletes only memberships that link this user to a group that was resolved; if
		// none match, no delete is sent.
		if (op.equals(Operation.Remove)) {// delete
			// Determine the groupIds of the toAddOrRemove, then the user

			List<String> groupIds = resolveGroupIds(toAddOrRemove, filter);
			if (Util.size(groupIds) > 0) {
				// Now find the GroupMember
				String[] memberIds = resolveMemberIds(user, groupIds, filter);
				if (memberIds != null && memberIds.length > 0) {
					DeleteResult[] deleteResults = executeDelete(memberIds);
					checkDeleteResults("Delete group membership", deleteResults, attributeReqResult);
				}

			} else {
				// nothing to delete so dont delete.
				_log.debug(() -> " GroupIds not found ");
			}

		} else if (op.equals(Operation.Add) && Util.size(toAddOrRemove) > 0) {// Add
            List<SObject> sobjectLst = new ArrayList<SObject>();
            List<String> valuesInternal = new ArrayList<String>();
            
            // Names still to be processed, used to decide when to flush the last batch
            valuesInternal.addAll(toAddOrRemove);
			for (String groupName : toAddOrRemove) {
			    // Determine the GroupId
			    String escapedName = ForceConnectorUtil.checkApostrophe(groupName);
			    // One query per name, so a name that matches no group is reported as that name.
			    String queryReq =
			        "select Id from Group where Name ='" + escapedName + "'" + filter;
			    EndpointConfig eConfig =
			        ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq, serverUrl, null, null,
			                                            rootPath, timeout);
			    List<Resource> roList = getExecutionResult(eConfig);
			    SObject result = ForceConnectorUtil.queryForObject(roList);

			    if (result == null) {
			        // failed
			        attributeReqResult.setStatus("failed");
			        attributeReqResult
			                .addError(new Message("error_message_salesforce_entitlement_not_present") + groupName);
			        attrReq.setResult(attributeReqResult);
			        final String grpName = groupName;
			        _log.debug(() -> new Message("error_message_salesforce_entitlement_not_present") + grpName);
			        // Stops at the first unknown group; batches already created stay created, and
			        // names gathered but not yet flushed are never sent.
			        break;
			    } else {

			        // The queried Group record is reused as the new GroupMember; its Id is cleared
			        // so the create carries only groupId and userOrGroupId.
			        result.setType("GroupMember");
			        // Adding the UserId
			        MessageElement groupIdElement = new MessageElement("groupId", result.getId());
			        MessageElement userOrGroupId = new MessageElement("userOrGroupId", user.getId());
			        result.set_any(new MessageElement[ ] { groupIdElement, userOrGroupId });
			        // Nulling out the Id as it is not expected
			        result.setId(null);
			        sobjectLst.add(result);
			        // Create the items in batches of 10
			        
			        valuesInternal.remove(groupName);
                    // Flushes once 10 records are gathered or no names remain, e.g. 23 names give
                    // creates of 10, 10 and 3.
                    if (sobjectLst.size() >= 10 || valuesInternal.size() == 0) {
                        // Once a saved batch is marked failed, the remaining batches are not sent.
                        if (!attributeReqResult.isFailed()) {
                            SObject[] sObj = sobjectLst.toArray(new SObject[sobjectLst.size()]);
                            SaveResult[] results = executeCreate(sObj, null);
                            checkSaveResults("Add of group membership", results,
                                             attributeReqResult);
                            if (valuesInternal.size() != 0) {
                                sobjectLst.clear();
                            }
                        } else {
                            break;
                        }
                    }
			    }
			}
		}
		// register results at the attrRequest level
		attrReq.setResult(attributeReqResult);
	}

    /**
     * Returns null when the user has an Id but no group names were found, and an empty list when
     * the user or its Id is null.
     */
    private List<String> resolveCurrentGroupNames(SObject user, String filter) throws ConnectorException {
        List<String> publicGroups = new ArrayList();
        if (user != null && user.getId() != null) {

            StringBuilder queryReq = new StringBuilder("select Id, GroupId ");
            queryReq.append("from GroupMember where UserOrGroupId='").append(user.getId()).append("'").append(filter);

            EndpointConfig eConfig =
                ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl, null, null,
                                                    rootPath, timeout);
            List<Resource> roList = getExecutionResult(eConfig);
            SObject[] queryResult = ForceConnectorUtil.queryForObjects(roList);

            if (queryResult != null) {
                List<String> groupIds = new ArrayList<String>();
                for (SObject obj : queryResult) {
                    // Index 1 is read as the group id, the second field selected above.
                    String actualGroupId = obj.get_any()[1].getValue();
                    if (actualGroupId != null) {
                        groupIds.add(actualGroupId);
                    }
                }

                if (!groupIds.isEmpty()) {
                    // Get the group names using this groupId
                    EndpointConfig egroup =
                        ForceConnectorUtil.getRetriveEndpoint("Get Object".toString(), "Name", "Group",
                                                              groupIds.toArray(new String[groupIds.size()]), serverUrl,
                                                              null, timeout);
                    roList = getExecutionResult(egroup);

                    SObject[] grpObj = ForceConnectorUtil.queryForObjects(roList);

                    if (grpObj != null) {
                        for (SObject groupObj : grpObj) {
                            // Index 1 is read as the group name; entries without a name are
                            // skipped.
                            String groupName = groupObj.get_any()[1].getValue();
                            if (groupName != null)
                                publicGroups.add(groupName);
                        }
                    }
                }
            }

            return Util.size(publicGroups) > 0 ? publicGroups : null;
        }
        return publicGroups;
    }

	/**
	 * Add keeps values not yet assigned and Remove keeps values already assigned, e.g. current [A,
	 * B] with new [B, C] gives [C] for Add and [B] for Remove.
	 */
	private List<String> filter(final List<String> currentlyAssigned, final List<String> newValues,
			final Operation op) {

		// With no current list, Add takes every new value and Remove has nothing to remove.
		if (currentlyAssigned == null) {
			if (op.equals(Operation.Add)) {
				return newValues;
			} else if (op.equals(Operation.Remove)) {
				return null;
			}
		}
		// With no new values, Add has nothing to add and Remove takes every current value.
		if (newValues == null) {
			if (op.equals(Operation.Add)) {
				return null;
			} else if (op.equals(Operation.Remove)) {
				return currentlyAssigned;
			}
		}

		List<String> adds = new ArrayList<String>();
		for (String newValue : newValues) {
			if ((op.equals(Operation.Remove) && currentlyAssigned.contains(newValue))
					|| (op.equals(Operation.Add) && !currentlyAssigned.contains(newValue))) {
				adds.add(newValue);
			}
		}
		return adds;
	}

	private List<String> resolveGroupIds(List<String> toAddOrRemove, String filter) throws ConnectorException {
		List<String> groupIds = new ArrayList<String>();
		if (Util.size(toAddOrRemove) > 0) {
			StringBuilder queryReq = new StringBuilder("select Id from Group where (");
			// The parentheses keep the appended filter applying to the whole OR list.
			queryReq.append(buildOrWhere("Name", toAddOrRemove)).append(")").append(filter);
			EndpointConfig eConfig =
				ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl, null,
													null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(eConfig);
			SObject[] sobs = ForceConnectorUtil.queryForObjects(roList);
			if (sobs != null) {
				for (SObject obj : sobs) {
					String s = obj.get_any()[0].getValue();
					groupIds.add(s);
				}
			}
		}
		return groupIds;
	}

	private String[] resolveMemberIds(SObject user, List<String> groupIds, String filter) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (Util.size(groupIds) > 0) {
			StringBuilder queryReq = new StringBuilder("select Id from GroupMember where ");
			queryReq.append("UserOrGroupId = '").append(user.getId()).append("'")
					.append(" AND (").append(buildOrWhere("GroupId", groupIds)).append(")")
					.append(filter);
			EndpointConfig eConfig =
				ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl, null,
													null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(eConfig);
			SObject[] sobs = ForceConnectorUtil.queryForObjects(roList);
			if (sobs != null) {
				for (SObject obj : sobs) {
					String s = obj.get_any()[0].getValue();
					memberIds.add(s);
				}
			}
		}
		return memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Joins escaped equality tests with OR, e.g. Name with [A, B] gives Name = 'A' OR Name = 'B';
	 * an empty or null list gives an empty string.
	 */
	private String buildOrWhere(String attr, List<String> values) {
		int n = 0;
		StringBuilder sb = new StringBuilder();
		if (Util.size(values) > 0) {
			for (String val : values) {
				if (n++ > 0)
					sb.append(" OR ");
				val = ForceConnectorUtil.checkApostrophe(val);
				sb.append(attr).append(" = '").append(val).append("'");
			}
		}
		return sb.toString();
	}

	private DeleteResult[] prepareDeleteResult(List<Resource> roList) {

		DeleteResult[] deleteResult = new DeleteResult[roList.size()];
		int i = 0;

		if (roList != null) {
			for (Resource resourceObject : roList) {
				DeleteResult dr = new DeleteResult();
				// need to handle the Null Data
				String id = (String) resourceObject.get("Id");
				// An empty or missing Id marks a failed delete, and error details are built only
				// in that case.
				id = Util.isNullOrEmpty(id) ? null : id;
				// A missing success value counts as false.
				boolean success = Util.isNullOrEmpty((String) resourceObject.get("success"))
										? false : Boolean.parseBoolean((String) resourceObject.get("success"));
				if (id == null) {
					// We need to construct the Error message
					StatusCode statusCode =
						Util.isNullOrEmpty((String) resourceObject.get("errors_statusCode"))
								? null
								: new StatusCode((String) resourceObject.get("errors_statusCode"));
					Object arrFlds = resourceObject.get("errors_fields");
					// When errors_fields is not a list, fields stays a one-element array holding
					// null.
					String[] fields = new String[1];
					if (arrFlds instanceof ArrayList) {
						fields = ((ArrayList<String>) arrFlds).toArray(new String[0]);
					}
					String message =
						Util.isNullOrEmpty((String) resourceObject.get("errorMessage"))
								? null : (String) resourceObject.get("errorMessage");

					// An Error is attached only when status code and message are both present.
					if (statusCode != null && fields != null && message != null) {
						branobex.connector.salesforce.APIBeans.Error[] errors =
							new branobex.connector.salesforce.APIBeans.Error[1];
						branobex.connector.salesforce.APIBeans.Error error =
							new branobex.connector.salesforce.APIBeans.Error(fields, message, statusCode);
						errors[0] = error;
						dr.setErrors(errors);
					}
				}
				dr.setId(id);
				dr.setSuccess(success);
				deleteResult[i++] = dr;
			}
		}
		return deleteResult;
	}

}
