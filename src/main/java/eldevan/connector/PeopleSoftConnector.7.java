package eldevan.connector;

import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Request;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

public class PeopleSoftConnector extends AbstractConnector {

  private String KEY_RTE_CNTL_USER_VIEW;

  private Class< ? > _oAPI;
  private PeopleSoft.ComponentInterface _ci;
  private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;
  private Map<String, Object> mapAttVal;

  // Map to hold the validated role requests
  private Map<String, List<String>> _validatedMap;


  public Result enable(String id, Map<String, Object> options)
          throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    // Recorded before initialization so it is already set if anything below throws.
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.ENABLE;
    Result result = null;
    try {
      //If _oAPI is null initialize it by setting config
      if (config != null && _oAPI == null) {
        initializeAllCI();
      }
      //Set operation in LoggerUtil
      LoggerUtil.setOperation(LoggerUtil.opEnable);

      // Committed is assumed up front; a retryable failure replaces it with Retry, and any other
      // failure is rethrown.
      result = new Result(Result.Status.Committed);
      enableDisable(id, true);

    } catch (ObjectNotFoundException onfe) {
      if (log.isErrorEnabled()) {
        log.error("Error while enabling user " + onfe, onfe);
      }
      if (shouldRetry(onfe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw onfe;
      }
    }
    catch (ConnectorException ce) {
      if (log.isErrorEnabled()) {
        log.error("Error while enabling user " + ce, ce);
      }
      if (shouldRetry(ce, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw ce;
      }
    }
    catch (UnsupportedOperationException usoe) {
      if (log.isErrorEnabled()) {
        log.error("Error while enabling user " + usoe, usoe);
      }
      if (shouldRetry(usoe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw usoe;
      }
    }
    finally {
      // Runs on success, on retry and on rethrow alike.
      close();
    }
    return result;
  }

  public Result disable(String id, Map<String, Object> options)
          throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.DISABLE;
    Result result = null;
    try {
      //If _oAPI is null initialize it by setting config
      if (config != null && _oAPI == null) {
        initializeAllCI();
      }
      //Set operation in LoggerUtil
      LoggerUtil.setOperation(LoggerUtil.opDisable);

      result = new Result(Result.Status.Committed);
      enableDisable(id, false);

    } catch (ObjectNotFoundException onfe) {
      if (log.isErrorEnabled()) {
        log.error("Error while disabling user " + onfe, onfe);
      }
      if (shouldRetry(onfe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw onfe;
      }
    }
    catch (ConnectorException ce) {
      if (log.isErrorEnabled()) {
        log.error("Error while disabling user " + ce, ce);
      }
      if (shouldRetry(ce, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw ce;
      }
    }
    catch (UnsupportedOperationException usoe) {
      if (log.isErrorEnabled()) {
        log.error("Error while disabling user " + usoe, usoe);
      }
      if (shouldRetry(usoe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw usoe;
      }
    }
    finally {
      close();
    }
    return result;
  }

  private void enableDisable(String nativeIdentifier, boolean isEnable)
          throws ConnectorException, ObjectNotFoundException {
    // IllegalArgumentException is not among the exceptions caught by enable or disable, so it
    // propagates without a retry check. close() still runs.
    if (nativeIdentifier == null) {
      throw new IllegalArgumentException("Native ID is null");
    }
    Map<String, Object> dataMap = new HashMap<String, Object>();
    dataMap.put(getIdentityAttribute(), nativeIdentifier);
    // AccountLocked is 0 to enable and 1 to disable.
    dataMap.put("AccountLocked", isEnable ? 0 : 1);
    updateMap(dataMap, null, nativeIdentifier);

  }

  /**
   * Update the attributes given in a map for an account identified by given id.
   * The attributes map format is <key=attributename>, <value = attribute value>
   *
   * @param replaceMap        - attribute name value pairs to be update (+ id attribute value)
   * @param optionsMap        the options we want to set user attributes and values
   * @param nativeIdentifier
   * @return the attribute value map, or null when the modification reports no success
   * @throws ObjectNotFoundException
   * @throws ConnectorException
   */
  public Map<String, Object> updateMap(Map<String, Object> replaceMap,
                                       final Map<String, HashMap<String, Item.Operation>> optionsMap,
                                       String nativeIdentifier)
          throws ObjectNotFoundException, ConnectorException {
    if (replaceMap == null || replaceMap.isEmpty()) {
      throw new ConnectorException("No Data (Attribute - value pairs) for updating user profile");
    }

    expandSimplifiedAttributes(replaceMap, optionsMap);
    try {
      // The values are merged into mapAttVal before the identity is checked, and that same
      // accumulated map is what this method returns.
      mapAttVal.putAll(replaceMap);
      String idAtt = schema.getIdentityAttribute();
      // The identity value must be a String; any other type throws a ClassCastException.
      String idSendAndGet = (String)replaceMap.get(idAtt);
      if (idSendAndGet == null) {
        throw new ConnectorException("Native Identity for update is not specified");
      }
      if (_ci != null) {
        _ci.setPropertyByName(idAtt, idSendAndGet);
      }

      // populates keys of ci for using them in get method
      setGetKeys(replaceMap);
      boolean isExists = false;
      if (_ci != null) {
        // With no component interface, isExists stays false and the not-found path is taken.
        isExists = _ci.get();
      }
      // Only an existing record can be updated
      if (!isExists) {
        errorHandler();
      }
      else {
        // modifies attributes using data received in request
        boolean canBeUpdated =
                modAttributesValue(replaceMap, optionsMap, Request.Operation.Update, nativeIdentifier);
        if(!canBeUpdated){
          return null;
        }
      }
    } catch (ConnectorException e) {
      errorHandler(e);
    } finally {
      // Runs whether the update succeeded or failed.
      resetCI();
    }
    return mapAttVal;
  }

  private Boolean modAttributesValue(Map<String, Object> attributesValueMap,
                         Map<String, HashMap<String, Item.Operation>> optionsMap, Request.Operation op, String id)
          throws ConnectorException {
    boolean isSuccessful = false;
    if (attributesValueMap == null) {
      throw new ConnectorException("Data for Add/Update is empty");
    }
    final String passwordKey = "password";
    // The password is taken out so the loop never writes it as an ordinary property. This also
    // removes it from the caller's map. It is written back as Password and ConfirmPassword only
    // when the interface lacks SetPassword; otherwise it is applied after all properties and
    // roles.
    String password = (String)attributesValueMap.remove(passwordKey);
    if ((password != null) &&
            (!_ci.supportsSetPassword())) {
      if (log.isInfoEnabled()) {
        log.info("Component interface does not support SetPassword function - setting password properties.");
      }

      attributesValueMap.put("Password", password);
      attributesValueMap.put("ConfirmPassword", password);
    }
    boolean rolesFound = false;
    for (Map.Entry<String, Object> entry : attributesValueMap.entrySet()) {
      String attrName = entry.getKey();
      Object attrValue = entry.getValue();

      PeopleSoft.PropertyInfo propI;
      boolean isCollection=false;

      // The route control user view is described by the Roles property
      if (attrName.equals(KEY_RTE_CNTL_USER_VIEW)) {
        propI = _ci.getPropertyInfoByName("Roles");
      }
      else {
        propI = _ci.getPropertyInfoByName(attrName);
      }

      if (propI != null) {
        //If success then get the value of "isCollection"
        isCollection = propI.isCollection();

        // If it is a normal attribute
        if (!isCollection) {
          Item.Operation opsToBePerformed = null;
          // Get the operation for a particular attribute, if available in options map
          if (optionsMap != null) {
            for (Map.Entry<String, HashMap<String,Item.Operation>> optionsEntry : optionsMap
                    .entrySet()) {
              HashMap<String,Item.Operation> options = optionsEntry.getValue();
              Set<String> opsKeyset = options.keySet();
              for (String tempOp : opsKeyset) {
                // Option keys are matched case-insensitively against the value's text, and the
                // last match across all option entries wins. A null value never matches, so it
                // falls through to Set.
                if (attrValue != null && tempOp.equalsIgnoreCase(attrValue.toString())) {
                  opsToBePerformed = options.get(tempOp);
                }
              }
            }
          }

          // Either operation not found
          if (opsToBePerformed == null) {
            // Default operation is set for single valued attributes
            opsToBePerformed = Item.Operation.Set;
          }

          // 2. If operation is Add/Set then add it
          if (opsToBePerformed.equals(Item.Operation.Add) || opsToBePerformed.equals(Item.Operation.Set)) {
            setAttributeValue(_ci, attrName, attrValue, propI);
          } else if (opsToBePerformed.equals(Item.Operation.Remove)) {
              // o/p op is remove, then remove single valued attr values.
              setAttributeValue(_ci, attrName, "", propI);
            } else {
              throw new ConnectorException("Unhandled operation: " + opsToBePerformed);
            }

        }
        //Handle Collection attributes
        else {
          // Roles are only flagged here; they are applied after the loop from _validatedMap, not
          // from this value.
          List valuesList = asList(attrValue);
          if ("Roles".equals(attrName)) {
            rolesFound = true;
          }
          // for other collection attributes
          else {
            List adds = new ArrayList();
            List removes = new ArrayList();

            for (Object value : valuesList) {
              // Each element of a non-role collection value must be a Map; anything else fails
              // with a ClassCastException.
              Map attrVal = (Map)value;
              Item.Operation op_tobePerformed = null;
              //2. If operation is specified
              if (optionsMap != null) {
                for (Map.Entry<String, HashMap<String, Item.Operation>> optionTmp : optionsMap
                        .entrySet()) {
                  HashMap<String, Item.Operation> tmpHashMap = optionTmp.getValue();

                  Set<String> keys = tmpHashMap.keySet();
                  // strip the brackets of the value list before matching it against the key
                  for (String tmpkey : keys) {
                    String key = tmpkey;
                    // The element's values print as "[A, B]"; the brackets are stripped to "A, B",
                    // and any option key containing that text supplies the operation. Value order
                    // follows the element map's iteration order, and the last matching key wins.
                    if (tmpkey.contains(attrVal.values().toString().replaceAll("[\\[\\]]", ""))) {
                      op_tobePerformed = tmpHashMap.get(key);
                    }
                  }
                }
              }

              // 3. Default operation is add for multi valued attributes
              if (op_tobePerformed == null) {
                // default operation is add for collection attributes
                op_tobePerformed = Item.Operation.Add;
              }

              // 4. For multi valued attributes available options are add, remove or set.
                switch (op_tobePerformed) {
                  // Set is handled like Add: items are added without clearing what the collection
                  // already holds.
                  case Add:
                  case Set:
                    adds.add(attrVal);
                    break;
                  case Remove:
                    removes.add(attrVal);
                    break;
                  default:
                    throw new ConnectorException("Unhandled operation: " + op_tobePerformed);
                }
              }

            if (!adds.isEmpty()) {
              // A create adds the items with addOrSetValue, while any other operation goes through
              // updateValue.
              if (op == Request.Operation.Create) {
                addOrSetValue(_ci, attrName, adds);
              }
              else {
                updateValue(_ci, attrName, adds);
              }
              if (log.isDebugEnabled()) {
                log.debug("Added items to Collection attribute : " + attrName);
              }
            }
            // Removals run after additions, so an item in both lists ends up deleted.
            if (!removes.isEmpty()) {
              PeopleSoft.DataCollection dc = _ci.getCollectionPropertyByName(attrName);
              deleteItems(dc, removes);
              if (log.isDebugEnabled()) {
                log.debug("Deleted items from Collection attribute : " + attrName);
              }
            }
          }
        }
      }
      else {
        if (log.isErrorEnabled()) {
          log.error("Invalid Attribute Name :" + attrName);
        }
      }
    }

    // Roles are written after every other property, and before the password and the final save.
    if (rolesFound) {
      setRolesAndRouteControl(_ci, op, id);
    }

    // Set password if required
    if ((password != null) &&
            (_ci.supportsSetPassword())) {
      if (log.isInfoEnabled()) {
        log.info("Component interface supports SetPassword function - calling it.");
      }
      // A false result from setPassword goes to errorHandler.
      if (!_ci.setPassword(password)) {
        errorHandler();
      }
    }

    // Save ci
    saveCI();

    return isSuccessful;
  }

  /**
   * Modifies the roles/route controls of the user.
   * The validated remove, modify, add and set role lists are applied to the Roles collection
   * of the given component interface, saving the component interface after each step.
   * @param ci                         - component interface of the user
   * @param opr                        - operation of the calling request
   * @param id                         - native identifier of the user
   * */

  private void setRolesAndRouteControl(final PeopleSoft.ComponentInterface ci, final Request.Operation opr, String id)
          throws ConnectorException {
    // If remove roles or route control defined then remove it
    List<String> removeRoleAndRoutersList = _validatedMap.get("removeRoleList");

    if (log.isDebugEnabled()) {
      log.debug("remove role and routeControl " + removeRoleAndRoutersList);
    }
    PeopleSoft.DataCollection ps1 = ci.getCollectionPropertyByName("Roles");
    try {
      if (!Util.isEmpty(removeRoleAndRoutersList)){
        // processes remove roles and routeControl values to form a map
        List<Map<String, List<String>>> removeRolesMap =
                processRolesAndRouteControl(removeRoleAndRoutersList);
        // Indexes are gathered across every remove entry and deleted only after the loop, so the
        // removal pass works on an unchanged collection.
        List<Long> roleIndexToBeDeleted = new ArrayList<Long>();
        for (Map<String, List<String>> removeRoleMap : removeRolesMap) {
          // removes the route control and roles
          removeRolesAndRouteControl(ps1, removeRoleMap, roleIndexToBeDeleted);
        }
        // The interface is saved both before and after the collected items are deleted.
        saveCIAndGetHandle(ci, id);
        // Delete the collected role and route control items
        deleteRoleORRouteControlItems(roleIndexToBeDeleted, ps1);
        saveCIAndGetHandle(ci, id);
      }

      // modify roles and route control
      List<String> modifyRoleAndRouters = _validatedMap.get("modifyRoleList");

        if (!Util.isEmpty(modifyRoleAndRouters)){
        List<Map<String, List<String>>> modifyRolesMap =
                processRolesAndRouteControl(modifyRoleAndRouters);
        for (Map<String, List<String>> modifyRoleMap : modifyRolesMap) {
          modifyRolesAndRouteControl(ps1, modifyRoleMap, opr, id);
        }
        saveCIAndGetHandle(ci, id);
      }
      
      // Adds roles may also be set roles, so combine both
      List<String> rolesAndRouteControlList = _validatedMap.get("addRoleList");
      List<String> setRolesList = _validatedMap.get("setRoleList");
      // Set roles join the add list only when an add list exists; without one they are not
      // applied. They are appended to existing roles, not used to replace them, and the list held
      // in _validatedMap is changed in place.
      if (!Util.isEmpty(setRolesList) && rolesAndRouteControlList != null) {
        // Add set roles to add list
        rolesAndRouteControlList.addAll(setRolesList);
      }
      
      if (log.isDebugEnabled()) {
        log.debug("add role list= " + rolesAndRouteControlList);
        log.debug("set role list= " + setRolesList);
      }

      // adds roles and routeControl values
      if (!Util.isEmpty(rolesAndRouteControlList)){
        if (log.isDebugEnabled()) {
          log.debug("add role and routeControl " + rolesAndRouteControlList);
        }
        PeopleSoft.DataCollection collection;
        // After removes or modifies have been saved, the collection is fetched again instead of
        // reusing ps1.
        if (!Util.isEmpty(modifyRoleAndRouters) || !Util.isEmpty(removeRoleAndRoutersList)) {
          // Modify or remove collection has been modified so get the collection again from ci
          collection = ci.getCollectionPropertyByName("Roles");
        }
        else {
          collection = ps1;
        }

        // processes add roles and routeControl values to form a map
        List<Map<String, List<String>>> processRolesAndRouteControlList =
                processRolesAndRouteControl(rolesAndRouteControlList);
        for (Map<String, List<String>> addRoleMap : processRolesAndRouteControlList) {
          addRolesAndRouteControl(collection, addRoleMap, opr, ci, id);
          // The interface is saved after each added role entry.
          saveCIAndGetHandle(ci, id);
        }
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Excepiton in provisioning request " + e.getMessage());
      }
      throw new ConnectorException(e);
    }
  }

}
