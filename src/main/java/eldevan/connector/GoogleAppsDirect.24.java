package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.gcp.service.IamRoleService;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;

public class GoogleAppsDirect extends AbstractConnector  {
	private String _customerID;
	private Map<String, List<Map<String, String>>> _roleAssignmentId;
	private Map _jsonObject;
	private static ConnectorLogger _logger;

	/**
	 * Looks up a user by email and returns its "id", or null if the response has none. A missing
	 * user becomes a ConnectorException naming the email.
	 */
	public String getObjectIdFromEmail(String email){
		Map object= new HashMap();
		String objectId = null;
		StringBuffer urlBuffer = new StringBuffer("");
		try{
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(email);
			processReadRequest(urlBuffer.toString(), false);
			// processReadRequest leaves the parsed response in _jsonObject, so this read must
			// follow the request.
			object = _jsonObject;
			objectId = (String)object.get("id");
		}catch(IOException err1){
			_logger.error(() -> "Exception occurred  in getObjectIdFromEmail for email: "+email,err1);
			throw new ConnectorException(err1);
		} catch (ObjectNotFoundException err2){
			_logger.error(() -> "Provided newOwner :"+email + "does not exist",err2);
			throw new ConnectorException("Provided newOwner :"+email + "does not exist .");
		}
			
		return objectId;
	}

    /**
     * Authentication is not performed by this connector; always returns null.
     */
    public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException,
            AuthenticationFailedException, ExpiredPasswordException {
        Map<String, Object> returnMap = null;
		return returnMap;
    }

    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        Result result = new Result();
    	try {
			_logger.debug(() -> "Create: nativeIdentifier-"+nativeIdentifier+", Object-"+objectType);
			init();
			
			if ("account".equals(objectType)) {
				// This local shadows the objectType field. It holds the native type taken from the
				// items, not the schema object type.
				String objectType = GSuiteUtility.getNativeObjectType(items);
				if(Util.isNotNullOrEmpty(objectType) && GSuiteConstants.ADDITIONAL_ACCOUNT_TYPES_LOWERCASE.contains(objectType.toLowerCase())) {
					// Returns directly, so the resourcePermissions step below never runs for these
					// account types.
					return getAccountServiceInstance(objectType).create(nativeIdentifier, items);
				} else {
            	result = createAccount(nativeIdentifier, items);
				}
			} else if ("group".equals(objectType)) {
				result = createGroup(items);
			} else if ("Role".equals(objectType)) {
				result = createRole(items);
			} else if("iamRole".equalsIgnoreCase(objectType)) {
				result = new IamRoleService(this).create(nativeIdentifier, items);
			}

			//Collect committed resource permissions onto the result object when GCP support is enabled
			if(isGCPSupportEnabled() && Result.Status.Committed.equals(result.getStatus()) && !Util.isEmpty(result.getObject())) {
			
				// Only items named resourcePermissions (any case) whose own result is Committed
				// and whose value is non-empty add to the returned object.
				List<Item> resourceItems = items.stream()
												.filter(item -> "resourcePermissions".equalsIgnoreCase(item.getName()))
												.collect(Collectors.toList());

				Map resourceOject = result.getObject();
				List permissions = new ArrayList();
				for(Item item : Util.safeIterable(resourceItems)){
					if(Result.Status.Committed.equals(item.getResult().getStatus()) && !Util.isEmpty(Util.otol(item.getValue()))) {
						permissions.addAll(Util.isEmpty(Util.otol(item.getValue())) ? Collections.emptyList() : Util.otol(item.getValue()));
					}
				}

				if(!Util.isEmpty(permissions)) {
					// The key is added only when at least one permission was collected.
					resourceOject.put("resourcePermissions", permissions);
				}
			}
        } catch (ObjectNotFoundException e) {
			_logger.error(() -> "ObjectNotFoundException occurred in create for nativeIdentifier - "+nativeIdentifier, e);
			// Rethrown so the caller sees the missing object, rather than getting a Failed result.
			throw e;
		} catch (Exception e) {
			String errDescription = getErrorMessage(e);
			if(errDescription.equalsIgnoreCase("Parse Error")) {
				errDescription = "Please check attribute values.  One or more values are incorrect.";
			}
			// Effectively final copy so the logging lambda can capture it.
			String logErrDescription = errDescription;
			_logger.error(() -> "Exception occurred in create for nativeIdentifier - "+nativeIdentifier+logErrDescription, e);
			// A retryable error replaces the result with a fresh Retry result. Anything else marks
			// the existing result Failed.
			final boolean retry = shouldRetry(e, null);
            if (retry) {
                result = new Result(Result.Status.Retry);
            } else {
				result.setStatus(Result.Status.Failed);
	            result.fail(new ConnectorException("Exception occurred. Error message - "+errDescription));
            }
        }
		return result;
	}

    /**
     * Method to get roleAssignmentId given by GSuite
     * 
     * @param roleId
     *            the role id
     * @param userId
     *            the user id
     * @return roleAssignmentId
     * @throws IOException
     */
    private String getRoleAssignmentId(String roleId, String userId) throws IOException {
        _logger.debug(() -> "getRoleAssignmentId for roleId - "+roleId+"userId - "+userId);
        String roleAssignmentId = "";
        // The cache is filled only while empty. The request is filtered by the first caller's
        // userId. Later calls read only the cache and make no request.
        if (Util.isEmpty(_roleAssignmentId)) {
            _roleAssignmentId = new HashMap<>();
            _logger.debug(() -> "_roleAssignmentId Map Not found so calling API to populate it");
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
            urlBuffer.append(_customerID);
            urlBuffer.append("/roleassignments");
            String params = "?userKey=" + userId;

            urlBuffer.append(params);

            if (GSuiteUtility.isNotNull(_jsonObject)) {
                _jsonObject.clear();
            }
            processReadRequest(urlBuffer.toString(), false);
            // Copied so later requests that reuse _jsonObject do not change this map.
            Map objectMap = new HashMap(_jsonObject);

            List objectList = null;
            if (objectMap.get("items") != null) {

                objectList = (List) objectMap.get("items");
                Iterator userIterator = objectList.iterator();
                while (userIterator.hasNext()) {
                    Map map = (Map) userIterator.next();

                    String role_Id = (String) map.get("roleId");
                    String user_Id = (String) map.get("assignedTo");
                    String roleAssignmnet_Id = (String) map.get("roleAssignmentId");

                    // On this path role and user ids match exactly. Each later match overwrites
                    // the earlier one.
                    if (Util.isNotNullOrEmpty(role_Id) && Util.isNotNullOrEmpty(user_Id)) {
                        if (role_Id.equals(roleId) && user_Id.equals(userId)) {
                            roleAssignmentId = roleAssignmnet_Id;
                        }
                    }
                    // Every item is cached as userId to a list of single-entry
                    // roleId-to-assignmentId maps. An item with no assignedTo is stored under a
                    // null key.
                    Map tempMap = new HashMap();
                    List tempList = new ArrayList();
                    if (!_roleAssignmentId.containsKey(user_Id)) {
                        tempMap.put(role_Id, roleAssignmnet_Id);
                        tempList.add(tempMap);
                        _roleAssignmentId.put(user_Id, tempList);
                    } else {
                        tempList = _roleAssignmentId.get(user_Id);
                        if (!Util.isEmpty(tempList)) {
                            tempMap.put(role_Id, roleAssignmnet_Id);
                            tempList.add(tempMap);
                            _roleAssignmentId.put(user_Id, tempList);
                        }
                    }
                }
            }
        } else {
            _logger.debug(() -> "_roleAssignmentId Map found - using it to get roleAssignmentId");
            List tempList = _roleAssignmentId.get(userId);
            _logger.debug(() -> "Role assignments for user: " + userId + ", are: " + tempList);
            if (!Util.isEmpty(tempList)) {
                Iterator itr = tempList.iterator();
                while (itr.hasNext()) {
                    Map tempMap = (Map) itr.next();
                    for (Iterator it = tempMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry mEntry = (Map.Entry) it.next();
                        // On the cached path role ids match case-insensitively. The break leaves
                        // only the inner loop, so the last matching entry wins.
                        if (((String) mEntry.getKey()).equalsIgnoreCase(roleId)) {
                            roleAssignmentId = (String) mEntry.getValue();
                            break;
                        }
                    }
                }
            }
        }
        String roleAssignmentIdToLog = roleAssignmentId;
        _logger.info(() -> "getRoleAssignmentId () :: Returning roleAssignmentId -"+roleAssignmentIdToLog);
        // Empty string when no assignment matched.
        return roleAssignmentId;
    }

}
