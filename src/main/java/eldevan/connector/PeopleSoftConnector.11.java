package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Request;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

/**
 * Connects lazily inside update and setPassword, and closes the connection in each call's finally
 * block, so every operation opens and closes its own session.
 */
public class PeopleSoftConnector extends AbstractConnector {

	/**
	 * Filled by getValidatedRoleList under the keys addRoleList, removeRoleList, existRoleList,
	 * modifyRoleList and setRoleList; the same map is returned and overwritten on each call.
	 */
	private Map<String, List<String>> _validatedMap; 
	//set once the connection to the server has been made
	private Class<?> _oAPI;
	//PeopleSoft version 
	private String _peopleSoftVersion;

	private PeopleSoft.ComponentInterface _ci;
	//exception operation type
	private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;

	/**
	 * createMap only adds to this map and returns the field itself, not a copy.
	 */
	private Map<String, Object> mapAttVal; 

	public Result update(String id, List<eldevan.Item> items)	throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {

		_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.UPDATE;
		Result result = new Result(Result.Status.Committed);
		HashMap<String, HashMap<String, Item.Operation>> options = new HashMap();
		Map<String, Object> obj = null;
		Object attrObj = null;
		List<String> oldRoleList = null;
		//If the server is unavailable, return a retry. 
		try {
			// Connection setup runs only while _oAPI is null.
			if (this._oAPI == null) {
				this.configure(this.objectType, this.config);

				Method method = this.connectToServer();

				String ciName = (String) config.getTypedAttribute("componentInterface", this.objectType);

				initializeCI(method, ciName);
			}

			LoggerUtil.setOperation(LoggerUtil.opModify);
			//read old objects 
			obj = read(id);
			attrObj = ((Map)obj).get("roleNames");

			if ((attrObj != null) && ((attrObj instanceof List))) {
				oldRoleList = new ArrayList();
				oldRoleList = (List)attrObj;
			}

			if (items != null)	{

				String keyAttr = this.schema.getIdentityAttribute();
				Map<String, Object> roleNameMap = attributesToMap(items, options, keyAttr, id, oldRoleList, Request.Operation.Update);

				roleNameMap = updateMap(roleNameMap, options, id);
			}

			// Reads again after the write so the returned object shows the server's state after
			// the update.
			obj = read(id);

			if (obj != null) {

				result.setObject(obj);

				if (log.isDebugEnabled()) {
					log.debug("Refreshing identity done" + id);
				}

			}

		} catch (ConnectorException cEx)	{

			if (log.isErrorEnabled()) {
				log.error("User to be updated with nativeID : " + id + " caught exception", cEx);
			}

			// Retryable failures become a Retry result; others are rethrown unchanged.
			if (shouldRetry(cEx, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				throw cEx;
			}

		} catch (Exception e)	{

			if (log.isErrorEnabled()) {
				log.error("User to be updated with nativeID : " + id + " caught exception", e);
			}

			//If the error could be fixed by a retry, return a retry.
			if (shouldRetry(e, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				errorHandler(new ConnectorException(e));
			}

		} finally {
			close();
		}

		return result;
	}

	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

		_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.SET_PASSWORD;
		Result result = new Result(Result.Status.Committed);
		Method tempConnect = null;

		try {
			if (this._oAPI == null) {

				this.configure(this.objectType, this.config);

				tempConnect = connectToServer();

				String ciName = (String) config.getTypedAttribute("componentInterface", this.objectType);

				initializeCI(tempConnect, ciName);
			}

			// The password is written only when currentPassword is null or empty; otherwise the
			// call returns Committed without writing anything.
			if ((currentPassword == null) || (currentPassword.isEmpty())) {

				String keyAttr = this.schema.getIdentityAttribute();
				Map<String, Object> roleNameMap = new HashMap();
				roleNameMap.put(keyAttr, id);

				// Needs at least major and minor parts, e.g. "8.55.10" gives "8.55" and 8.55,
				// which meets the 8.55 threshold.
				String[] versionArray = this._peopleSoftVersion.split("\\.");
				double peopletoolVersion = 0.0D;
				if (!(Util.isEmpty(versionArray))) {
					String peopleSoftBaseVersion = versionArray[0] + "." + versionArray[1];
					peopletoolVersion = Double.parseDouble(peopleSoftBaseVersion);
				}

				// From 8.55 on, a password-change flag is also sent: CHANGE_PWD_BTN if the
				// component interface defines it, else ChangePassword.
				if ((peopletoolVersion >= 8.55D) &&	(this._ci != null)) {

					try {
						//use the CHANGE_PWD_BTN property when the component interface has it
						this._ci.getPropertyInfoByName("CHANGE_PWD_BTN");

						roleNameMap.put("CHANGE_PWD_BTN", "Y");

						if(log.isDebugEnabled()) {
							log.debug("Set Password operation is using CHANGE_PWD_BTN property for user: " + id);
						}

					} catch (ConnectorException ce) {
						//CHANGE_PWD_BTN property not defined, fall back to ChangePassword
						if(ce.toString().contains("Could not find property info for:")) {

							// If ChangePassword is also undefined, this throws out of the catch
							// block to the outer ConnectorException handler.
							this._ci.getPropertyInfoByName("ChangePassword");

							roleNameMap.put("ChangePassword", "Y");

							if(log.isDebugEnabled()){
								log.debug("Set Password operation is using ChangePassword property for user: " + id);
							}    

						} else {

							if (log.isErrorEnabled()) {
								log.error("User to be password set with nativeID : " + id + " caught exception", ce);
							}

							//Any other failure: throw ConnectorException with appropriate message and return.
							throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + ce.getMessage());
						}    
					}
				}

				// Both fields get the same value so the confirmation always matches.
				roleNameMap.put("Password", newPassword);
				roleNameMap.put("ConfirmPassword", newPassword);

				roleNameMap = updateMap(roleNameMap, null, id);

			}

		} catch (ConnectorException cEx) {

			if (log.isErrorEnabled()) {
				log.error("Error while setting password with nativeID : " + id, cEx);
			}

			if (shouldRetry(cEx, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				throw cEx;
			}
		}
		catch (Exception e) {

			if (log.isErrorEnabled()) {
				log.error("User to be password set with nativeID : " + id + " caught exception", e);
			}

			if (shouldRetry(e, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				// Non-connector failures that are not retryable are wrapped, keeping the original
				// message.
				throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
			}

		} finally {
			close();
		}

		return result;
	}

	private Map<String, Object> createMap(Map<String, Object> attsCIMap, String nativeId) throws ObjectAlreadyExistsException, ConnectorException {

		// Null input is rejected before any server call.
		if (attsCIMap == null) {
			throw new ConnectorException("No Data (Attribute - value pairs) for creating user profile");
		}

		//Expanding Map attsCIMap with more attributes
		expandSimplifiedAttributes(attsCIMap, null);

		try {
			//keep the given values
			this.mapAttVal.putAll(attsCIMap);

			// These modes are set before the create keys are read and create() is called.
			this._ci.setInteractiveMode(true);
			this._ci.setGetHistoryItems(true);
			this._ci.setEditHistoryItems(true);

			PeopleSoft.PropertyInfoCollection createKeys = this._ci.getCreateKeyInfoCollection();

			setKeyValues(createKeys, attsCIMap, false, true);

			//create user
			boolean created = this._ci.create();

			if (!created) {
				// A false result from create() goes to errorHandler; the attributes are not
				// written then.
				errorHandler();
			}

			Boolean res = modAttributesValue(attsCIMap, null, Request.Operation.Create, nativeId);

			// A null or false result from modAttributesValue returns null instead of the attribute
			// map.
			if (res == null || !res) {
				return null;
			}

		} catch (ConnectorException cEx) {

			errorHandler(cEx);

		} finally {

			// Runs on success and failure so the component interface is reset for the next call.
			resetCI();

		}
		return this.mapAttVal;
	}

	/**
	 * The method is used to compare old list of 'Roles' with attributes list
	 * (items). While iterating through items according to operation type
	 * add/remove/set 'Roles' to specific list for further processing.
	 * 
	 * @param items
	 * @param oldRoleList
	 * @param opr
	 * 
	 */
	private Map<String, List<String>> getValidatedRoleList(List<eldevan.Item> items, List<String> oldRoleList, Request.Operation opr) {
		List<String> addRoleList = new ArrayList();
		List<String> removeRoleList = new ArrayList();
		List<String> modifyRoleList = new ArrayList();
		List<String> setRoleList = new ArrayList();

		List<String> addListToValidate = null;

		// A null old list is treated as no assigned roles.
		if (oldRoleList == null) {
			oldRoleList = new ArrayList();
		}

		createRoleLists(items, addRoleList, removeRoleList, oldRoleList, setRoleList, opr);

		if (log.isDebugEnabled()) {

			log.debug("Role lists before validation.......");
			log.debug("Add role list is " + addRoleList);
			log.debug("Remove role list is " + removeRoleList);
			log.debug("Old role list is " + oldRoleList);
			log.debug("set role list is " + setRoleList);
			log.debug("modify role list is "
					+ modifyRoleList);
		}

		// Validation checks adds plus set roles, but only addRoleList is later split into add and
		// modify.
		addListToValidate = getModifiedAddList(addRoleList, setRoleList);

		validateRoleLists(addListToValidate, removeRoleList, oldRoleList);

		if (log.isDebugEnabled()) {

			log.debug("Role lists after validation.......");
			log.debug("Add role lis is " + addRoleList);
			log.debug("Remove role lis is " + removeRoleList);
			log.debug("Old role list is " + oldRoleList);
			log.debug("set role list is " + setRoleList);
			log.debug("modify role list is "
					+ modifyRoleList);
		}

		// Runs after validation, so the split happens only for requests that passed.
		createModifyRoleList(addRoleList, modifyRoleList, oldRoleList);

		this._validatedMap.put("addRoleList", addRoleList);
		this._validatedMap.put("removeRoleList", removeRoleList);
		this._validatedMap.put("existRoleList", oldRoleList);
		this._validatedMap.put("modifyRoleList", modifyRoleList);
		this._validatedMap.put("setRoleList", setRoleList);

		return this._validatedMap;
	}

	/**
	 * The method combines the roles to be added and the roles to be set
	 * into the list that needs to be validated.
	 */
	public List<String> getModifiedAddList(List<String> addRoleList, List<String> setRoleList) {
		List<String> addListToValidate = new ArrayList();

		// Set roles are included only when addRoleList is non-empty: add [A], set [B] gives [A,
		// B]; add [], set [B] gives [].
		if ((Util.isEmpty(addRoleList)) || (Util.isEmpty(setRoleList))) {
			if (!Util.isEmpty(addRoleList)) {
				addListToValidate.addAll(addRoleList);
			}
		} else {
			addListToValidate.addAll(addRoleList);
			addListToValidate.addAll(setRoleList);
		}

		return addListToValidate;
	}

	/**
	 * After Final validation this method is to create final role list
	 * that contains role to be added and role to be modified respectively.
	 * 
	 * @param addRoleList
	 * @param modifyRoleList
	 * @param oldRoleList
	 * 
	 */
	public void createModifyRoleList(List<String> addRoleList, List<String> modifyRoleList, List<String> oldRoleList) {

		// Does nothing unless both the old and add lists have entries.
		if ((!Util.isEmpty(oldRoleList)) && (!Util.isEmpty(addRoleList))) {

			for (String roleName : addRoleList) {

				String newRoleName = getRoleNameFromValue(roleName);

				for (String oldRole : oldRoleList) {

					String oldRoleValue = getRoleNameFromValue(oldRole);

					// Matching is by role name only: old "R1::RC1" and add "R1::RC2" moves
					// "R1::RC2" from the add list to the modify list.
					if (newRoleName.equals(oldRoleValue)) {
						modifyRoleList.add(roleName);
						break;
					}

				}
			}

			if (!Util.isEmpty(modifyRoleList)) {
				addRoleList.removeAll(modifyRoleList);
			}

		}
	}

	/**
	 * This method is used to get role name only from role and route
	 * control combination.
	 * 
	 * @param roleName
	 *            role, optionally followed by ::routecontrol
	 * 
	 * @return role
	 */
	public String getRoleNameFromValue(String roleName) {

		/*
		 * A value may combine a role with a route control as
		 * role::routecontrol; only the part before "::" is the role.
		 */

		if (roleName.contains("::")) {
			// "R1::RC1" becomes "R1"; a value without "::" is returned unchanged. roleName must
			// not be null.
			roleName = roleName.substring(0, roleName.indexOf("::"));
		}

		return roleName;
	}

	/**
	 * The method is to validate role lists addRoleList and removeRoleList
	 * with respect to oldRoleList where oldRoleList is user's old, existing
	 * roles and route controls, addRoleList is to be added roles and 
	 * route controls and removeRoleList is to be removed roles and 
	 * route controls 
	 * 
	 * @param addRoleList
	 * @param removeRoleList
	 * @param oldRoleList
	 * 
	 * @throws ConnectorException
	 */
	private void validateRoleLists(List<String> addRoleList, List<String> removeRoleList, List<String> oldRoleList) throws ConnectorException {

		// Each failed check overwrites errMsg, so all checks run and only the last error found is
		// thrown.
		String errMsg = null;

		if (!Util.isEmpty(addRoleList)) {

			for (String addRole : addRoleList) {

				// A plain role is rejected when the same role with a route control is also
				// requested, e.g. "R1" with "R1::RC1".
				if (!addRole.contains("::")) {

					String addRoleString = addRoleList.toString();

					// The list's text form is searched, so "R1::" matches any entry containing it,
					// e.g. "[R1::RC1, R2]".
					if(addRoleString.contains(addRole + "::")) {

						errMsg = "Error: Invalid Request: Duplicate assignments.\n"
								+ "Possible Causes: You are trying to assign role and role::route control, which includes common role.\n"
								+ "Possible Solution: If you want to assign only role you can choose only role from entitlements or"
								+ " if you want to assign role along with route control you can use role::routecontrol from entitlements.";
					}

				}

				if (!Util.isEmpty(oldRoleList)) {

					if (oldRoleList.contains(addRole)) {

						errMsg = "Error: Invalid Request: Duplicate assignments.\n"
								+ "Possible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\n"
								+ "Possible Solution: Check your request and assign appropriate role or role::routecontrol.";

					} else if (oldRoleList.toString().contains(addRole + "::")) {

						errMsg = "Error: Invalid Request: Duplicate assignments.\n"
								+ "Possible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\n"
								+ "Possible Solution: Check your request and assign appropriate role or role::routecontrol.";

					}
				}

				if (!Util.isEmpty(removeRoleList)) {

					if (removeRoleList.contains(addRole)) {

						errMsg = "Error: Invalid Request\n"
								+ "Possible Causes: You are trying to assign and remove same role or role::routecontrol in single request.\n"
								+ "Possible Solution: Check your request and update assignments.";

					} else if (removeRoleList.toString().contains(addRole + "::")) {

						errMsg = "Error: Invalid Request\n"
								+ "Possible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\n"
								+ "Possible Solution: Check your request and update assignments.";

					} else if (addRole.contains("::")) {

						for (String removeRole : removeRoleList) {

							if ((!removeRole.contains("::")) && (removeRole.toString().contains(addRole.substring(0, addRole.indexOf("::"))))) {

								errMsg = "Error: Invalid Request\n"
										+ "Possible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\n"
										+ "Possible Solution: Check your request and update assignments.";
							}

						}

					}

				}

			}

		}

		if ((!Util.isEmpty(removeRoleList)) && (!Util.isEmpty(oldRoleList))) {

			for (String removeRole : removeRoleList) {

				if (!oldRoleList.contains(removeRole)) {

					errMsg = "Error: Invalid Request\n"
							+ "Possible Causes: You are trying to remove role or role::routecontrol which is not assigned to user.\n"
							+ "Possible Solution: Check your request and update assignments.";
				}

			}

		}

		// Thrown once, after every role has been checked.
		if (Util.isNotNullOrEmpty(errMsg)) {
			throw new ConnectorException(errMsg);
		}

	}
}//END of public class PeopleSoftConnector
