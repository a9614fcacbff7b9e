package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
import eldevan.connector.peoplesoft.JavaReflection;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

/**
 * This class represents PeopleSoft as an implementation of EldeVan.
 */
public class PeopleSoftConnector extends AbstractConnector {
  //Declarations used for session parameters attributes.
  private Class<?> _oAPI;
  private Class<?> _oSession;
  private Object _sessObject;
  private PeopleSoft.ComponentInterface _ci;
  private JavaReflection _stub;
  //Keeps track of operation type on which exception has occurred.
  private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;
  private Map<String,Object> mapAttVal;  

  /**  
   * Puts the route control list of a role into the role map, creating the map when it is null.
   * @param roleMap
   * @param roleName
   * @param routeControlName
   * @param routeControlList
   * @return roleMap
   */
  public Map<String,List<String>> createMergedList(Map<String,List<String>> roleMap, final String roleName, 
      final String routeControlName, final List<String> routeControlList) {
    // Callers must use the returned map, because a new one is created when null is passed. An
    // existing list for roleName is replaced, not merged.
    if (null == roleMap) {
      roleMap = new HashMap<String, List<String>>();
    }
    roleMap.put(roleName, routeControlList);
    return roleMap;
  }
  
  /**
   * Adds the route control name to the route control list, creating the list when it is null.
   * @param routeControlName
   * @param routeControlList
   * @return routeControlList
   */
  private List<String> createRouteControlList(final String routeControlName, List<String> routeControlList) {
    // Returns a new list when null is passed. Null or empty names are not added.
    if (null == routeControlList) {
      routeControlList = new ArrayList<String>();
    }
    if (!Util.isEmpty(routeControlName)) {
      routeControlList.add(routeControlName);
    }
    return routeControlList;
  }

  /**
   * Null maps to null. A List is returned as the same instance. Any other value is wrapped in a
   * one-element list.
   */
  private static List asList(Object o) {
      List list = null;
      if (null != o) {
          if (o instanceof List) {
              list = (List) o;
          } else {
              list = new ArrayList();
              list.add(o);
          }
      }
      return list;
  }

  private void expandSimplifiedIds(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> options) {
      // Check for simplified identity syntax
      // IDTypes_TYPE = true/false, or IDTypes_TYPE_ATTRIBUTE = value
      Map<String, Map<String, Object>> idsInView = new HashMap<String, Map<String, Object>>();
      List<String> keysToRemove = new ArrayList<String>();
      for (Map.Entry<String, Object> e : obj.entrySet()) {
          String name = e.getKey();
          if (name.startsWith("IDTypes") && name.contains("_")) {
              // Splitting on "_" means an attribute name containing an underscore gives more than
              // three parts and is rejected. Example: IDTypes_EMP_EMPLID = 42 becomes {IDType=EMP,
              // Attributes=[{AttributeName=EMPLID, AttributeValue=42}]}.
              String[] split = name.split("_");
              if ((2 != split.length) && (3 != split.length)) {
                  throw new ConnectorException("Incorrect format for IDTypes: " + name);
              }
              String idType = split[1];
              String attrName = null;
              if (split.length > 2) {
                  attrName = split[2];
              }
              Object attrVal = e.getValue();
              // A type-only key counts only when its value reads "true" (any case). Any other
              // non-null value drops the key without creating an ID type. A null value still
              // creates an entry with no attributes.
              if ((null == attrName) && (null != attrVal) && (!"true".equalsIgnoreCase(attrVal.toString()))) {
                  if (log.isInfoEnabled()) {
                      log.info("Found ID type " + idType + " without attribute/value set to false - ignoring.");
                  }
                  keysToRemove.add(name);
                  continue;
              }
              if (log.isInfoEnabled()) {
                  log.info("Expanding ID - " + name + " = " + attrVal);
              }
              Map<String, Object> idObj = idsInView.get(idType);
              if (null == idObj) {
                  idObj = new HashMap<String, Object>();
                  idObj.put("IDType", idType);
                  idsInView.put(idType, idObj);
              }
              if (null != attrName) {
                  List<Map<String, Object>> attrs = (List<Map<String, Object>>) idObj.get("Attributes");

                  if (null == attrs) {
                      attrs = new ArrayList<Map<String, Object>>();
                      idObj.put("Attributes", attrs);
                  }
                  Map<String, Object> keyVal = new HashMap<String, Object>();
                  keyVal.put("AttributeName",attrName);
                  keyVal.put("AttributeValue",attrVal);
                  attrs.add(keyVal);
              }

              // Keys are removed only after the loop, because removing from obj while iterating
              // its entry set would throw ConcurrentModificationException.
              keysToRemove.add(name);
          }
      }
      if (!idsInView.isEmpty()) {
          List<Map<String, Object>> ids = new ArrayList<Map<String, Object>>();
          // This replaces any value already stored under the plain "IDTypes" key. The order of ID
          // types follows HashMap iteration and is not the input order.
          obj.put("IDTypes",ids);
          for (Map<String, Object> idObj : idsInView.values()) {
              ids.add(idObj);
          }
          if (log.isInfoEnabled()) {
              log.info("IDTypes expanded to " + ids);
          }
      }

      // Remove these unparsed values from the non-id attributes.
      for (String key : keysToRemove) {
          obj.remove(key);
      }
  }

  private void expandSimplifiedEmails(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> options) {
      // Check for simplified email syntax
      // EmailAddresses_TYPE: value of string is address, TYPE is the email type, optional _primary specifies the primary email 
      // EmailAddresses_TYPE_primary = true/false: marks whether the address of that type is the primary one.
      Map<String, Boolean> primaryAddrsInView = new HashMap<String, Boolean>();
      Map<String, Boolean> primaryTypesInView = new HashMap<String, Boolean>();
      Map<String, String> typesByEmailInView = new HashMap<String, String>();
      Map<String, Object> emailObjectsInView = new HashMap<String, Object>();
      List<String> keysToRemove = new ArrayList<String>();
      for (Map.Entry<String, Object> e : obj.entrySet()) {
          String name = e.getKey();
          if (name.startsWith("EmailAddresses") && name.contains("_")) {
              String[] split = name.split("_");
              if ((2 != split.length) && (3 != split.length)) {
                  throw new ConnectorException("Incorrect format for EmailAddresses: " + name);
              }
              String emailType = split[1];
              boolean primary = false;
              if (split.length > 2) {
                  String suffix = split[2];
                  if (!"primary".equals(suffix)) {
                      throw new ConnectorException("Incorrect value for primary: " + suffix);
                  }
                  primary = true;
              }
              Object attrVal = e.getValue();
              if (log.isInfoEnabled()) {
                  log.info("Expanding email address - " + name + " = " + attrVal);
              }
              // A Boolean is accepted only on a _primary key and sets the default primary flag for
              // every address of that type. Any other non-null value must be a String, or the cast
              // below fails.
              if (attrVal instanceof Boolean) {
                  if (!primary) {
                      throw new ConnectorException("Unexpected boolean value for non-primary field: " + name);
                  }
                  Object existing = primaryTypesInView.get(emailType);
                  if (null != existing) {
                      throw new ConnectorException("Can only specify primary=true/false for one email address per-type:" +  name);
                  }
                  if (log.isInfoEnabled()) {
                      log.info("Found primary flag for type " + emailType);
                  }
                  primaryTypesInView.put(emailType, (Boolean) attrVal);
              } else {
                  if (null != attrVal) {
                      String emailAddr = (String) attrVal;
                      if (primary) {
                          if (log.isInfoEnabled()) {
                              log.info("Found primary suffix for email " + emailAddr);
                          }
                          // Marking one address as primary here overrides the per-type Boolean
                          // flag when the list is built below.
                          primaryAddrsInView.put(emailAddr, primary);
                      }
                      // Addresses are keyed by value, so the same address given under two types
                      // keeps only one of them.
                      typesByEmailInView.put(emailAddr, emailType);
                  }
              }

              keysToRemove.add(name);
          }
      }
      // A type that has only a primary flag and no address produces no entry. Example:
      // EmailAddresses_HOME = an address plus EmailAddresses_HOME_primary = true gives
      // {EmailAddress=that address, EmailType=HOME, PrimaryEmail=true}.
      if (!typesByEmailInView.isEmpty()) {
          List<Map<String, Object>> emails = new ArrayList<Map<String, Object>>();
          obj.put("EmailAddresses",emails);
          for (Map.Entry<String, String> addr : typesByEmailInView.entrySet()) {
              String email = addr.getKey();
              String type = addr.getValue();
              boolean primary = false;
              // The per-address primary flag wins, then the per-type flag, and otherwise the
              // address is not primary.
              Boolean p = primaryAddrsInView.get(email);
              if (null != p) {
                  primary = p;
              } else {
                  p = primaryTypesInView.get(type);
                  if (null != p) {
                      primary = p;
                  }
              }
              Map<String, Object> emailObj = new HashMap<String, Object>();
              emailObj.put("EmailAddress", email);
              emailObj.put("EmailType", type);
              emailObj.put("PrimaryEmail", primary);
              emails.add(emailObj);
          }
          if (log.isInfoEnabled()) {
              log.info("EmailAddresses expanded to " + emails);
          }
      }

      // Remove these unparsed values from the non-id attributes.
      for (String key : keysToRemove) {
          obj.remove(key);
      }
  }

  //implementation for create 
  public Result create(String id, List<Item> items)
        throws ConnectorException, ObjectAlreadyExistsException,
        UnsupportedOperationException {
      // Set before any work so that errorHandler can report which operation failed.
      _exceptionOperationTypes= PeopleSoftDirectExceptionOpTypes.CREATE;
      Result result = new Result(Result.Status.Committed);
      HashMap<String, HashMap<String, Item.Operation>> options = new HashMap<String, HashMap<String, Item.Operation>>();
      List<String> oldRoleList = null;
      try {
          // Only the "account" object type is provisioned; anything else fails before a connection
          // is opened.
          if (! "account".equals(getObjectType())) {
              throw new ConnectorException("Group Provisioning operation is not supported ");
          } else {
              // The connection and component interface are set up lazily, on the first call that
              // finds no API class loaded.
              if (_oAPI == null) {
                  configure(objectType, config);
                  Method method = connectToServer();
                  initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
              }
              LoggerUtil.setOperation(LoggerUtil.opCreate);
              Map<String, Object> attsCIMap;
              if (items != null) {
                  new ArrayList<String>();
                  final String identityAttr = schema.getIdentityAttribute();
                  attsCIMap = attributesToMap(items, options, identityAttr, id, oldRoleList, Request.Operation.Create);
                  createMap(attsCIMap, id);
              }
              // The account is read back after creation, so the result carries the stored state
              // rather than the request values.
              Map<String, Object> obj = read(id);
              if (obj != null) {
                  result.setObject(obj);
                  log.debug("Refreshing identity done " + id);
              }
          }
      } catch (ConnectorException ce) {
          log.error("Create Operation failed due to exception", ce);
          throw ce;
      } catch (Exception e) {
          log.error("Create Operation failed due to exception", e);
          if (shouldRetry(e, null)) {
              result = new Result(Result.Status.Retry);
          } else {
              errorHandler(new ConnectorException(e));
          }
      } finally {
          // close runs on every path, including success and retry.
          close();
      }
      return result;
  }

  //implementation of delete
  public Result delete(String identity, Map<String, Object> options)
          throws ConnectorException, ObjectAlreadyExistsException,
          UnsupportedOperationException {
      _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.DELETE;
      Result result = new Result(Result.Status.Committed);
      try {
          if(_oAPI == null) {
              configure(objectType, config);
              Method method = connectToServer();
              initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
          }
          LoggerUtil.setOperation(LoggerUtil.opDelete);
          // A null identity skips the delete and still returns Committed.
          if(identity != null) {
              deleteMap(identity);
          }
      } catch(ConnectorException ce) {
          log.error("Delete User Failed due to exception", ce);
          throw ce;
      } catch(Exception e) {
          log.error("Delete User Failed due to exception", e);
          if(shouldRetry(e, null)) {
              result = new Result(Result.Status.Retry);
          } else {
              throw new ConnectorException(e);
          }
      } finally {
          close();
      }
      return result;
  }

  /**
   * This method is used to delete user from PeopleSoft system.
   * @param nativeIdentifier
   */
  public void deleteMap(String nativeIdentifier) throws ConnectorException, ObjectNotFoundException {
      if(log.isDebugEnabled()) {
          log.debug("delete(): nativeIdentitifer " + nativeIdentifier);
      }
      boolean throwExceptionDirectly = false;
      if(nativeIdentifier == null) {
          throw new IllegalArgumentException("nativeIdentitifier is null");
      } else {
          PeopleSoft.ComponentInterface deleteCI = null;
          // Delete uses its own component interface, read from the "deleteComponentInterface"
          // config attribute, not the one used by create.
          String deleteCIName = config.getTypedAttribute("deleteComponentInterface", objectType);
          if(deleteCIName == null) {
              throwExceptionDirectly = true;
              throw new ConnectorException("specify deleteCIName for delete operation.");
          } else {
              PeopleSoft psft;
              if(deleteCIName != null) {
                  psft      = new PeopleSoft(_stub);
                  Method m1 = null;
                  Object objCI = null;
                  Object[] ciParams1 = new Object[] { deleteCIName };
                  Class[] ciParams = new Class[] { String.class };
                  try {
                      m1 = _oSession.getMethod("getCompIntfc", ciParams);
                      objCI = m1.invoke(_sessObject, ciParams1);
                      if(log.isInfoEnabled()) {
                          log.info("CI " + objCI);
                      }
                      if(objCI != null) {
                          if(log.isDebugEnabled()) {
                              log.debug("got the handle to  " + objCI);
                          }
                          deleteCI = psft.getComponentInterface(objCI);
                      } else {
                          // When the session returns no handle for the delete interface, the
                          // default component interface is used instead.
                          deleteCI = _ci;
                          if(log.isDebugEnabled()) {
                              log.debug("did not get the handle using the default 1 " + deleteCI);
                          }
                      }
                  } catch(Exception e) {
                      log.error("Delete Component Interface Failed due to exception", e);
                      throw new ConnectorException(e);
                  }
              }
              try {
                  Map dataMap = new HashMap();
                  dataMap.put(getIdentityAttribute(), nativeIdentifier);
                  mapAttVal.putAll(dataMap);
                  // The identity attribute is the only get key, so get() locates the account by
                  // its native identifier alone.
                  setGetKeys(deleteCI, dataMap);
                  boolean getDelUser = deleteCI.get();
                  String deleteUser;
                  if(getDelUser) {
                      if(log.isDebugEnabled()) {
                          log.debug("deleting the user :" + nativeIdentifier);
                      }
                      deleteUser = Boolean.toString(deleteCI.save());
                      if(!Boolean.valueOf(deleteUser).booleanValue()) {
                          errorHandler();							
                      } else if (log.isDebugEnabled()) {
                          log.debug("User account with Native ID :" + nativeIdentifier + " deleted successfully");
                      }
                  } else {
                      if(log.isErrorEnabled()) {
                          log.error("User to be deleted with nativeID : " + nativeIdentifier + " doesn't exist");
                      }
                      errorHandler();
                  }
              } catch(ConnectorException e) {
                  if(throwExceptionDirectly) {
                      throw e;
                  } else {
                      errorHandler(e);
                  }
              } finally {
                  // The component interface is reset even when get or save fails, so later
                  // operations start from a clean state.
                  resetCI();
              }
          }
      }
  }

}
