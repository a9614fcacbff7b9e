package eldevan.connector;

import connector.common.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Request;
import eldevan.connector.peoplesoft.PeopleSoft;

public class PeopleSoftConnector extends AbstractConnector {

	/**
	 * Holds "existRoleList" and "modifyRoleList", which the removal check reads.
	 */
	private Map<String, List<String>> _validatedMap; // Validated Roles and Route
														// Control list.

	private String KEY_RTE_CNTL_USER_VIEW;
	private String KEY_RTE_CNTL_PROFILE;

	private void modifyRolesAndRouteControl(PeopleSoft.DataCollection propColl, Map<String, List<String>> modifyRoleMap,
			Request.Operation opType, String instanceHandle) {

		String roleName = null;
		List<String> routeControlNames = null;

		if (log.isDebugEnabled()) {
			log.debug("Role with routeControl list which is requested " + modifyRoleMap);
		}

		/**
		 * loop through the modify requested map
		 */

		for (Map.Entry<String, List<String>> roleConnectedRoutecontrol : modifyRoleMap.entrySet()) {

			roleName = roleConnectedRoutecontrol.getKey();
			routeControlNames = roleConnectedRoutecontrol.getValue();

			if (!Util.isEmpty(roleName)) {

				long size = propColl.getCount();

				/**
				 * already added role in the profile
				 */
				for (int j = 0; j < size; j++) {
					PeopleSoft.Item item = propColl.getItem(j);
					String roleAddedToUser = (String) item.getPropertyByName("RoleName_1");

					if (log.isDebugEnabled()) {
						log.debug("Role assigned to user" + roleAddedToUser);

					}

					// Every profile item with this role name gets the route controls, not only the
					// first one.
					if (roleName.equals(roleAddedToUser)) {

						if (log.isDebugEnabled()) {
							log.debug("Role assigned to user which is requested" + roleAddedToUser);

						}

						/**
						 * calling for add route control for the modify role
						 * name
						 */

						addRouteControlToUser(routeControlNames, item);
					}
				}
			}
		}
	}

	/**
	 * remove requested roles and route control roleControl
	 * 
	 * @param propColl
	 * @param currentMap
	 * @param roleIndexToBeDeleted
	 */
	private void removeRolesAndRouteControl(PeopleSoft.DataCollection propColl, Map<String, List<String>> currentMap,
			List<Long> roleIndexToBeDeleted) {

		String roleName = null;
		List<String> routeControlNames = null;

		if (log.isDebugEnabled()) {
			log.debug("Role with routeControl list which is requested " + currentMap);
		}

		/**
		 * loop through the to be remove requested map
		 */

		for (Map.Entry<String, List<String>> roleConnectedRoutecontrol : currentMap.entrySet()) {

			roleName = roleConnectedRoutecontrol.getKey();
			routeControlNames = roleConnectedRoutecontrol.getValue();

			if (!Util.isEmpty(roleName)) {

				long size = propColl.getCount();

				// already added role in the profile

				for (long j = 0; j < size; j++) {
					boolean isRemoveRole = false;

					PeopleSoft.Item item = propColl.getItem(j);
					String roleAddedToUser = (String) item.getPropertyByName("RoleName_1");

					if (log.isDebugEnabled()) {
						log.debug("Role assigned to user" + roleAddedToUser);

					}

					if (roleName.equals(roleAddedToUser)) {

						if (log.isDebugEnabled()) {
							log.debug("Role assigned to user which is requested" + roleAddedToUser);

						}

						// With no route controls requested, the whole role is marked for removal.
						if (!Util.isEmpty(routeControlNames)) {

							List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
							PeopleSoft.DataCollection routeCollection = item
									.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);

							List<String> oldRolesList = _validatedMap.get("existRoleList");

							// Decided before any route control is deleted, while the stored lists
							// still describe the user's current state.
							isRemoveRole = isRemoveRoleWithRouteControl(oldRolesList, roleName, routeControlNames);
							/**
							 * collect the indexes of the requested route
							 * controls in the role's route control list.
							 */
							getRouteControlItemToRemove(routeCollection, routeControlNames, indexOfItemsToBeDeleted);

							deleteRoleORRouteControlItems(indexOfItemsToBeDeleted, routeCollection);

							if (isRemoveRole) {

								// Only the index is recorded here; the caller deletes the roles,
								// which keeps the indexes of this loop valid.
								roleIndexToBeDeleted.add(j);
							}
						} else {

							/**
							 * Remove the role @j index
							 */
							roleIndexToBeDeleted.add(j);
						}
					}
				}
			}
		}
	}

	private void deleteRoleORRouteControlItems(List<Long> indexOfItemsToBeDeleted, PeopleSoft.DataCollection routeCollection)
			{
		if (!indexOfItemsToBeDeleted.isEmpty()) {
			boolean isItemRemoved;
			// make sure the objects get positioned at the right place,
			// sort the indexes and delete the highest index first.
			Collections.sort(indexOfItemsToBeDeleted);
			// Descending order keeps pending indexes valid: for [1, 3], deleting 3 and then 1
			// works, but deleting 1 first would shift the old item 3 down to 2.
			Collections.reverse(indexOfItemsToBeDeleted);
			for (Long index : indexOfItemsToBeDeleted) {
				isItemRemoved = routeCollection.deleteItem(index);
				if (isItemRemoved) {
					if (log.isDebugEnabled()) {
						log.debug("Item number " + index + " is deleted");
					}
				} else {
					errorHandler();
				}
			}
		}
	}

	private void getRouteControlItemToRemove(PeopleSoft.DataCollection routeCollection, List<String> routeControlNames,
			List<Long> indexOfItemsToBeDeleted) {

		// Indexes are appended per requested name in collection order, not sorted; the delete step
		// sorts them.
		long numberOfItems = routeCollection.getCount();

		for (String routeControlName : routeControlNames) {

			for (long i = 0; i < numberOfItems; i++) {
				PeopleSoft.Item subcollItem = routeCollection.getItem(i);
				String rcName = (String) subcollItem.getPropertyByName(KEY_RTE_CNTL_PROFILE);
				if (routeControlName.equals(rcName)) {
					indexOfItemsToBeDeleted.add(i);
				}
			}
		}
	}

	/**
	 * Check for remove role with route control requested role.
	 * 
	 * @param oldRolesList
	 * @param roleName
	 * @param routeControlNames
	 * @return true if the role is to be removed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean isRemoveRoleWithRouteControl(List<String> oldRolesList, String roleName,
			List<String> routeControlNames) {

		boolean isRemoveRole = false;
		List<String> requestedModifyRoleList = _validatedMap.get("modifyRoleList");
		if (!Util.isEmpty(oldRolesList)) {

			// user role,route control list
			List<Map<String, List<String>>> roleControlList = processRolesAndRouteControl(oldRolesList);

			// Every map is checked, so when several contain the role with an equal list, the last
			// one decides the result.
			for (Map<String, List<String>> roleRouteControl : roleControlList) {

				List<String> userRouteControlList = (List<String>) roleRouteControl.get(roleName);

				if (Util.isEmpty(userRouteControlList) == false) {

					// Both lists are sorted in place, so the caller's route-control list is
					// reordered as a side effect.
					Collections.sort(userRouteControlList);
					Collections.sort(routeControlNames);

					if (userRouteControlList.equals(routeControlNames)) {

						if(Util.isEmpty(requestedModifyRoleList) || ((roleName + "::").contains(requestedModifyRoleList.toString()))){
							isRemoveRole = true;
						} else {
							isRemoveRole = false;
						}

						if (log.isDebugEnabled()) {
							log.debug("The role  " + roleName + " which is deleted with route control.");
						}

					}
				}
			}
		}

		return isRemoveRole;
	}

	/**
	 * add requested roles and route control list
	 * 
	 * @param propColl
	 * @param currentMap
	 * @param opType
	 * @param ci
	 * @param instanceHandle
	 */
	private void addRolesAndRouteControl(PeopleSoft.DataCollection propColl, Map<String, List<String>> currentMap,
			Request.Operation opType, PeopleSoft.ComponentInterface ci, String instanceHandle)
			 {

		String roleName = null;

		if (log.isDebugEnabled()) {
			log.debug("Role with routeControl list which is requested " + currentMap);
		}

		/**
		 * loop through the map requested to add along with route control list
		 */

		for (Map.Entry<String, List<String>> requestedRoleRouteControl : currentMap.entrySet()) {

			roleName = requestedRoleRouteControl.getKey();

			if (Util.isNotNullOrEmpty(roleName)) {
				// New roles go in at index 0 and are matched later by "RoleName_1", not by
				// position.
				PeopleSoft.Item item = propColl.insertItem(0);
				item.setPropertyByName("RoleName_1", roleName);
				// The CI is saved and "Roles" is fetched again, so the route-control pass below
				// works on the collection as it stands after the save.
				saveCIAndGetHandle(ci, instanceHandle);
				propColl = ci.getCollectionPropertyByName("Roles");

				if (log.isDebugEnabled()) {
					log.debug("added new role" + roleName);

				}

				// This runs over the whole requested map, so every requested role already on the
				// profile gets its route controls added, not only the one just inserted.
				modifyRolesAndRouteControl(propColl, currentMap, opType, instanceHandle);
			}
		}
	}

	/**
	 * Add route Control to the user
	 * 
	 * @param routeControlNames
	 * @param item
	 */
	private void addRouteControlToUser(List<String> routeControlNames, PeopleSoft.Item item) {

		int i = 0;
		if (!Util.isEmpty(routeControlNames)) {

			PeopleSoft.DataCollection dfltprop = item.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);
			for (String routeControlName : routeControlNames) {

				// Increasing insert positions keep the route controls in request order at the
				// front of the collection.
				PeopleSoft.Item item1 = dfltprop.insertItem(i);
				item1.setPropertyByName(KEY_RTE_CNTL_PROFILE, routeControlName);
				i++;

				if (log.isDebugEnabled()) {
					log.debug("Added Route Control " + routeControlName);
				}

			}
		}
	}

	/**
	 * Delete collection items.
	 * 
	 * @param collection
	 * @param removes
	 * @return false if the last deletion failed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean deleteItems(PeopleSoft.DataCollection collection, List<Map<String, Object>> removes)
			throws ConnectorException {
		// Both arguments are required; null is rejected before the collection is read.
		if (collection == null) {
			throw new IllegalArgumentException("Collection is required.");
		}

		if (removes == null) {
			throw new IllegalArgumentException("List of removals is required.");
		}
		boolean isItemRemoved = true;

		List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
		// the number of items that exist in the collection.
		long countPropColl = collection.getCount();
		if (log.isDebugEnabled()) {
			log.debug("deleteItems() : Number of items already exist :" + countPropColl);
		}
		for (Map<String, Object> remove : removes) {

			for (Map.Entry<String, Object> keys : remove.entrySet()) {
				String keyName = keys.getKey();
				if (log.isDebugEnabled()) {
					log.debug("Deleting Field :" + keyName);
				}

				for (long count = 0; count < countPropColl; count++) {
					PeopleSoft.Item item = collection.getItem(count);
					Object keyValue = remove.get(keyName);

					PeopleSoft.PropertyInfo propInfo = item.getPropertyInfoByName(keyName);
					boolean isCollection = propInfo.isCollection();

					if (isCollection) {
						if (log.isDebugEnabled()) {
							log.debug("Field : " + keyName + "is a collection");
						}
						List removeData = asList(keyValue);
						// Collection properties are handled by recursing into that item's own
						// collection, with the value turned into a list of removal maps.
						boolean deleteItems = deleteItems(item.toDataCollection(), removeData);
						if (deleteItems)
							break;
					} else {
						Object object = item.getPropertyByName(keyName);
						// The contains check stops two identical removal maps from claiming the
						// same index, so each one takes the next matching item.
						if (object.equals(keyValue) && !indexOfItemsToBeDeleted.contains(count)) {
							if (log.isDebugEnabled()) {
								log.debug("Key :" + keyName + " to be deleted found on index " + count);
							}
							indexOfItemsToBeDeleted.add(count);
							// Each removal map removes at most one item: the first match not
							// already claimed.
							break;
						}
					}
				}
			}
		}

		if (!indexOfItemsToBeDeleted.isEmpty()) {
			// make sure the objects get positioned at the right place,
			// sort the indexes and delete the highest index first.
			Collections.sort(indexOfItemsToBeDeleted);
			// Same descending rule as for route controls: a lower deletion shifts every item above
			// it down by one.
			Collections.reverse(indexOfItemsToBeDeleted);
			for (Long index : indexOfItemsToBeDeleted) {
				isItemRemoved = collection.deleteItem(index);
				if (isItemRemoved) {
					if (log.isDebugEnabled()) {
						log.debug("Item number " + index + " is deleted");
					}
				} else {
					errorHandler();
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Items to be deleted were not found in collection " + collection);
			}
		}
		// Only the outcome of the last deletion is returned; it stays true when nothing matched.
		return isItemRemoved;
	}

	/**
	 * Add or set value on the component interface.
	 * 
	 * @param ci
	 * @param propertyName
	 * @param value
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addOrSetValue(PeopleSoft.Item ci, String propertyName, Object value) throws ConnectorException
			{
		PeopleSoft.PropertyInfo propertyInfo = ci.getPropertyInfoByName(propertyName);
		boolean isCollection = propertyInfo.isCollection();
		if (isCollection) {
			List<Object> newList = asList(value);
			PeopleSoft.DataCollection propertyList = ci.getCollectionPropertyByName(propertyName);
			for (Object currentObj : newList) {
				// Each element of a collection value has to be a map of attribute name to value.
				Map currentMap = (Map) currentObj;

				if ("IDTypes".equals(propertyName)) { // ... Special handling for Identity Type.
					// Inserting at 0 puts each new element first, so several elements end up in
					// reverse request order.
					PeopleSoft.Item item = propertyList.insertItem(0);
					setIdentityType(item, currentMap);
				} else {

					PeopleSoft.Item item = propertyList.insertItem(0);

					for (Map.Entry<String, Object> attribute : ((Map<String, Object>) currentMap).entrySet()) {
						String attrName = attribute.getKey();
						Object attrVal = attribute.getValue();

						// Nested attributes go through the same routine, so collection properties
						// inside an element are filled recursively.
						addOrSetValue(item, attrName, attrVal);
					}
				}
			}
		} else {
			setAttributeValue(ci, propertyName,value, propertyInfo);
		}
	}
}
