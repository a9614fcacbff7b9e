package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.connector.netsuite.NetsuiteStatisticMeter;

/**
 * Class to handle Employee operations on NetSuite, such as
 * {@link #setEmployee(String, List, boolean)} and
 * {@link #setEmployeeAttributes(String, List, Employee, boolean)}.
 */


public class NetsuiteEmployeeOperationWithSDK {

	/**
	 * Logger
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger("netsuiteconnector");


	/**
	 * Error message of the last update, cleared when the Employee has access.
	 */
	private String updateErrorMessage = null;
	/**
	 * Field holds internal ID of the employee added or updated on netsuite server.
	 */
	private String internalID = null;

	/**
	 *List of custom item from Identity IQ
	 */
	private List iiqList;

	/**
	 * NetsuiteConnector instance used to fetch attributes created in Identity IQ.
	 */
	private NetsuiteConnectorWithSDK netSuiteSDKConn;

	/**
	 * Adds or updates an Employee with Employee identifier and List of Objects and boolean flag
	 * indicating if it is an add operation or update.
	 *
	 * For an add this method instantiates a new empty Employee object, for an update it fetches
	 * the existing Employee, and then calls {@link #setEmployeeAttributes(String, List, Employee, boolean)}
	 *
	 * @param nativeIdentifier Employee Identifier
	 * @param items List of Objects ( Item)
	 * @param isAddOperation boolean flag indicating if it is an add or update operation
	 */

	@SuppressWarnings("unchecked")
	public void setEmployee(String nativeIdentifier, List<Item> items, boolean isAddOperation){

		Employee emp = null;
		if (!(isAddOperation)) {
			emp = getEmpDetailUsingInternalId(nativeIdentifier);
			if(Objects.isNull(emp)) {
				throw new ObjectNotFoundException("Employee ["+nativeIdentifier+"] not found on server");
			}
			// An Employee without access has no Roles yet, so giving it its first Role needs Email
			// and Password; this check fails the update before anything is sent.
			if(!(emp.isGiveAccess())){    //If Employee do not have access permission
				log.warn(() -> "Currently the account ["+nativeIdentifier+"] does not have access permissions to netsuite server as Employee do not have any Roles Assign");
				if(checkIfPasswordAndEmailIsEmpty(items,emp))
					throw new ConnectorException("Email and Password should be set if assigning Role to an Employee first time ");
			}
		}else{
			emp = new Employee();
		}
		setEmployeeAttributes(nativeIdentifier, items, emp, isAddOperation);

		Resource
		response = null;
		EndpointConfig endPoint = null;


		if(isAddOperation) {
			log.debug(() -> "Creating a New Employee on NetSuite");
			endPoint = createEndPointForAddSOAPRequest(emp);
			List resList = executeEndPoint(endPoint, "setEmployee --> AddOperation");
			// An empty result list leaves response null, so the status check below is skipped and
			// no error is raised.
			response = !Util.isEmpty(resList) ? (Resource) resList.get(0) : null;
			if( response != null )
				internalID = Util.otos(response.get("internalId"));
		} else {
			log.debug(() -> "Updating an existing Employee "+nativeIdentifier+" on NetSuite");
			endPoint = createEndPointForUpdateSOAPRequest(emp);
			List resList = executeEndPoint(endPoint, "setEmployee --> UpdateOperation");
			response = !Util.isEmpty(resList) ? (Resource) resList.get(0) : null;
			// For an update, internalID is always the given identifier, whatever the response.
			internalID = nativeIdentifier;
		}
		if( response != null ) {
			if (!(Util.otob(response.get("status")))) {
				logRequestBody(endPoint);
				String errorCode = (String)response.get("errorCode");
				String message = (String)response.get("message");
				// A false status is reported as ObjectNotFoundException carrying the server's
				// error code and message, after the request is logged.
				throw new ObjectNotFoundException("Exception occured in setEmployee "+errorCode+":"+message);
			} else {
				log.debug(() -> "Employee id is "+internalID);
				// This reads the Employee after the items were applied, so it reflects the access
				// state being sent.
				if (!isAddOperation && (Objects.nonNull(emp)) && (emp.isGiveAccess())){
					log.debug(() -> "Employee has access to netsuite server");
					updateErrorMessage = null;
				}
			}

		}
	}

	/**
	 * Return false if an empty Groups list is given; otherwise return true if the password is
	 * empty or the email is empty both in the items and on the Employee.
	 */
	@Untraced
	private boolean checkIfPasswordAndEmailIsEmpty(List<Item> itemList,Employee emp) {
		String email = null,password = null;
		List<String> grouplist = null;
		if (itemList != null) {
			for (Item item : itemList) {
				if (item.getName() != null) {
					if ("Email".equals(item.getName())) {
						email = Util.otos(item.getValue());
					} else if ("*password*".equals(item.getName()) || "password".equals(item.getName())) {
						password = Util.otos(item.getValue());
					}else if("Groups".equals(item.getName())) {
						grouplist = Util.otol(item.getValue());
					}
				}
			}
		}
		// An explicitly empty Groups list assigns no Role, so Email and Password are not required
		// then.
		if(Objects.nonNull(grouplist) && grouplist.isEmpty()){
			return false;
		}
		// Email may come from the items or from the existing Employee, but Password only from the
		// items.
		if((Util.isEmpty(email) && Util.isEmpty(emp.getEmail())) || (Util.isEmpty(password))) return true;
		return false;
	}

	/**
	 * Method called from {@link #setEmployee(String, List, boolean)} if any exception occurred
	 * during the operation this would print the request to logs.
	 *
	 * @param endPoint : EndpointConfig containing the request to be processed
	 */
	private void logRequestBody(EndpointConfig endPoint) {
		String requestBody = endPoint.getRequestConfig().getBody().toString();
		String soapAction = (String) endPoint.getRequestConfig().getHeaders().get("SOAPAction");
		// The body is masked before logging, so credential fields are not written to the logs.
		log.error(() -> "Exception occurred in "+netSuiteSDKConn.getOperationType()+" "+soapAction+" SOAP Request logged : \n"+NetsuiteStatisticMeter.getSoapRequestWithMaskedFields(requestBody));
	}

	/**
	 * Method called from {@link #setEmployee(String, List, boolean)} to set Employee attribute names
	 * and values from List of Items obtained from Identity IQ.
	 * For a remove operation it stores the roles and operation in roleMap;
	 * for an add or set operation it sets the Employee attributes, collects the roles in roleMap
	 * and fills the custom attribute map.
	 * It then processes the roleMap for the remove, add/set or mixed case and finally sets
	 * the custom attributes if any.
	 *
	 *
	 * @param employeeID : Employee Identifier
	 * @param items : List of Item obtained from Identity IQ (IIQ)
	 * @param emp : Employee instance to be updated.
	 * @param isAdd : boolean flag indicating add operation or update
	 * @throws IllegalArgumentException for unknown operation.
	 */

	public void setEmployeeAttributes(String employeeID, List<Item> items, Employee emp, boolean isAdd){
		boolean isRemoveOper = false;
		// Keyed by role name, so a role listed twice appears only once.
		Map<String,Item.Operation> roleMap = new HashMap<String,Item.Operation>();
		Set<Item.Operation> operations = new HashSet<Item.Operation>();

		// Re-read on every call; custom attributes are applied only when this list is non-null.
		iiqList = netSuiteSDKConn.getIiqCustomAttributeList();
		Map<String, String> customItemMap = new HashMap<String, String>();
		for (Item item : items) {


			String itemName = item.getName();
			Object value = item.getValue();
			Item.Operation operation = item.getOperation();


			// Items with a null value are skipped entirely and do not count toward operations.
			if (value == null) {
				String msgToLog = "Item name <" + itemName + "> ignored ...";
				log.debug(() -> msgToLog);
				continue;
			}
			// Password values are never written to the debug log.
			if(itemName.equals("*password*") || itemName.equalsIgnoreCase("password")) {

			}else {
				String msgToLog = "Item name <" + itemName + "> value  <" + value + ">" + " operation " + operation;
				log.debug(() -> msgToLog);
			}

			if (operation == Item.Operation.Add || operation == Item.Operation.Set) {
				operations.add(operation);
				addOrSetOperation(emp,itemName, value, customItemMap, roleMap, operation);
			} else if (operation == Item.Operation.Remove) {
				isRemoveOper = true;
				operations.add(operation);
				removeOperation(itemName, value, roleMap, operation);
			} else {
				// A null operation also ends up here.
				throw new IllegalArgumentException("Unknown operation: " + operation);
			}
		}
		// Remove-only items go to removeEmployeeRoles, Add/Set-only items replace the roles
		// outright, and a mix goes to addRemoveEmployeeRoles. With no usable items, operations is
		// empty and roles are left untouched.
		if(isRemoveOper && operations.size()==1 && operations.contains(Item.Operation.Remove)) {
			log.debug(() -> "Invoked for remove request .. ");
			removeEmployeeRoles(roleMap, emp);
		}else if(!isRemoveOper && !Util.isEmpty(operations) && (operations.contains(Item.Operation.Add) || operations.contains(Item.Operation.Set))) {
			log.debug(() -> "Invoked for add/modify request .. ");
			// The roles become the roleMap keys in HashMap order. If no Groups item came with the
			// Add/Set items, an empty list is set.
			emp.setRoles(roleMap.keySet().stream().collect(Collectors.toList()));
			log.debug(() -> "Invoked for add/modify request completed");
		}
		else if(operations.size()>1 && operations.contains(Item.Operation.Remove) && (operations.contains(Item.Operation.Add) || operations.contains(Item.Operation.Set))) {
			log.debug(() -> "Invoked for add and modify request .. ");
			addRemoveEmployeeRoles(roleMap,emp);
		}

		if (iiqList != null) {
			setEmployeeCustomAttr(emp,customItemMap);
		}
	}

	/**Method to process Remove operation.
	 * This Method internally calls {@link #createRoleAndOperationMap(List, Map, Item.Operation)}
	 *
	 * @param itemName
	 * @param value
	 * @param roleMap
	 * @param operation
	 */
	private void removeOperation(String itemName, Object value, Map<String, Item.Operation> roleMap, Item.Operation operation) {
		log.debug(() -> "Inside Remove Operation");

		// Remove is only acted on for Groups; other attributes are ignored.
		if(itemName.equalsIgnoreCase("Groups")) {
			List<String> groupListForEmployee = Util.otol(value);
			createRoleAndOperationMap(groupListForEmployee,roleMap,operation);
		}
	}

	/**
	 * Method called from {@link #setEmployeeAttributes(String, List, Employee, boolean)}
	 * for Add and Set operation.
	 *
	 * @param emp : Employee instance
	 * @param itemName : Item Name
	 * @param value : Value for Item Name
	 * @param customItemMap : Map of custom item map
	 * @param roleMap : Map role map
	 * @param operation : Operation to perform
	 */
	private void addOrSetOperation(Employee emp, String itemName, Object value, Map<String, String> customItemMap, Map<String, Item.Operation> roleMap, Item.Operation operation) {
		// Groups is matched case-insensitively here, and its values feed roleMap instead of an
		// Employee field.
		if(itemName.equalsIgnoreCase("Groups")) {
			List<String> groupListForEmployee = Util.otol(value);
			createRoleAndOperationMap(groupListForEmployee,roleMap,operation);
		}else {
			setEmpAttribute(emp,itemName,value);
		}
		// Runs for every Add/Set item, Groups included.
		fillCustomAttributes(itemName, value, customItemMap);
	}
}
