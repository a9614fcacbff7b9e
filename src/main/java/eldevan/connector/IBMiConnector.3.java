package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserObjectsOwnedList;
import com.ibm.as400.access.UserObjectsOwnedListEntry;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Permission;
import eldevan.Schema;

/* 
 * Implement IBMi connector
 */
public class IBMiConnector extends AbstractConnector {
  private static ConnectorLogger log;

  AS400 _system;
  Map<String, List<String>> authorizationListDetails;
  private Map<String,Map<String,Object>> account;
  private Map<String,Map<String,Object>> group;
  private Map<String, String> defFunctionMap;
  private Map<String, Object> lastUsedDate;
  private Map<String, Object> changeDate;
  private Map<String, Object> createdByUser;

  
  /**
   * Looks up the getter mapped to the attribute and returns it only if User itself declares it
   * with no parameters. Any failure, including an unmapped attribute, is logged and gives null, so
   * the attribute is skipped rather than failing the read.
   */
  private Method getMethod(User user, String attributeName ) {
    Method retval = null;
    try{
      Class[] params = {};
      Class c = User.class;
      String methodName = defFunctionMap.get(attributeName);
      log.debug(()->"Looking for method named ["+methodName+"]");
      retval = c.getDeclaredMethod(methodName, params);
      
    } catch (Exception e) {
      log.warn(()->"Problem resolving method for attribute ["+attributeName+"]", e);
    }
    
    return retval;
  }
  
  private Object CallGetter(User user, String attributeName)throws ConnectorException {
    Object val = null;
    try {
      Method m = this.getMethod(user, attributeName);
      
      if (m != null) {
        Object paramsObj[] = {};
        
        // A failure inside the getter is wrapped in a ConnectorException and ends the whole
        // buildMap call, unlike a getter that is simply missing.
        val = m.invoke(user, paramsObj);
      } else {
        log.debug(()->"Method for ["+attributeName+"] not found. Skipping ...");
      }
    } catch (Exception e) {
      log.error(()-> "getMethod failed. ", e);
      throw new ConnectorException(e);
    }
    return val;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> buildMap(User user, Boolean isUser, Map<String, List<String>> authorizationListDetails) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException  {
    Object val = null;
    List<Schema.Attribute> mappedAttrs;
    String value="";
    Map<String, Object> attMap = new HashMap<>();
    attMap.clear();
    Iterator<Schema.Attribute> mappedAttrsIter;
    
    if (isUser) {
      // Cleared on every call, so account or group holds at most the profile built last.
      account.clear();
      Schema objSchema = config.getSchema("account");  
      mappedAttrs = objSchema.getAttributes();
      mappedAttrsIter = mappedAttrs.iterator();
      attMap.put(schema.getIdentityAttribute(), user.getUserProfileName());
    } else {
      group.clear();
      Schema objSchema = config.getSchema("group");
      mappedAttrs = objSchema.getAttributes();
      mappedAttrsIter = mappedAttrs.iterator();
      attMap.put(schema.getIdentityAttribute(), user.getUserProfileName());
    }
    // Loop through each attribute on the schema and
    // attempt to pull data from attribute on the "user"
    while(mappedAttrsIter.hasNext()){
      final Schema.Attribute mappedAttr = mappedAttrsIter.next();
      val = null;
      // These three dates come from maps prepared before this call and keyed by user.getName();
      // continue skips the string conversion below, and a missing key simply leaves the attribute
      // out.
      if(mappedAttr.getName().equals("LSTUSEDATE")){
        if(lastUsedDate!=null && lastUsedDate.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), lastUsedDate.get(user.getName()));
        }
        continue;
      }else if(mappedAttr.getName().equals("CHGDATE")) {
        if(changeDate!=null && changeDate.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), changeDate.get(user.getName()));
        }
        continue;
      } else if(mappedAttr.getName().equals("CTRBYUSER")) {
        if(createdByUser!=null && createdByUser.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), createdByUser.get(user.getName()));
        }
        continue;
      }else if(mappedAttr.getName().equals("UPCRTD")) {
        // Makes one extra lookup against the system for each profile whose schema maps UPCRTD.
        ObjectDescription od = new ObjectDescription(_system, "QSYS", user.getUserProfileName(), "USRPRF");
        if(od!=null && od.exists()) {
          if(od.getValue(304) != null) {
            attMap.put(mappedAttr.getName(), od.getValue(304).toString());
        }
      }
      continue;
      } else if(mappedAttr.getName().equals("AUTL")) {
        // No continue here, so val stays null and only the STATUS check below still runs.
        if(authorizationListDetails!=null && authorizationListDetails.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), authorizationListDetails.get(user.getName()));
        }
      } else { 
          val = CallGetter(user, mappedAttr.getName());
      }
      if (val != null) {
        // Handle arrays here
        if (val.getClass().isArray()) {
          log.debug(()->"Attribute [" + mappedAttr.getName()+"] is an array."); 
          ArrayList<Object> objects = new ArrayList<Object>();
          Object[] vals = (Object[]) val; 
          if (vals != null) {
           for(Object v : vals){
              objects.add(v);
            }
          }
          // An empty array adds nothing, so the attribute is left out instead of being stored as
          // an empty list.
          if (objects.size() > 0) { 
            // Add the values as a list
            attMap.put(mappedAttr.getName(), objects);
          }
        } else { // If it's not one of the above parse the value as a string
          value = val.toString();
          String attrName = mappedAttr.getName();
          
          // Any value other than "true", ignoring case, becomes *NO.
          if(attrName.equalsIgnoreCase("PWDEXP") ||attrName.equalsIgnoreCase("LCLPWDMGT") ) {
            if(value.equalsIgnoreCase("true")) {
              value = "*YES";
            } else {
              value = "*NO";
            } 
          }
          if(attrName.equalsIgnoreCase("USREXPITV") ) {
            // Only an exact "0" becomes *NONE. Any other interval, such as "30", is kept as it is.
            if(value.equalsIgnoreCase("0")) {
              value = "*NONE";
            }
          }
          attMap.put(attrName, value);
        }
      }
      // Flag disabled profiles
      if (mappedAttr.getName().equals("STATUS") && value.contains("DISABLED")) {
        // For example, a STATUS of "*DISABLED" contains "DISABLED" and marks the object disabled.
        attMap.put("*disabled*", true);
      }
    } // while(mappedAttrsIter.hasNext())
    
    boolean includePermission = schema.getIncludePermissions();
    
    final boolean includePermissionFinal = includePermission;
    log.debug(()->"Include permission setting: "+includePermissionFinal);
    if(includePermission) {
      UserObjectsOwnedList userObjects = new UserObjectsOwnedList(_system, user.getUserProfileName());
      // Each owned object is turned into one Permission per data right it grants. An object in
      // MYLIB named OBJ of type *FILE with read and execute gives two entries for
      // "MYLIB/OBJ[*FILE]": EXECUTE, then READ.
      userObjects.setSelectionObjectRelation(1);
      UserObjectsOwnedListEntry[] resources = userObjects.getObjectList();
      List<Permission> directPermList = new ArrayList<Permission>();
      for(int i=0;i<resources.length;i++) {
        log.debug(()->"Direct permission.....");
        final int a = i;
        log.debug(()->"Resources are: "+resources[a]);
        
        String resource = resources[i].getLibraryName()+"/"+resources[i].getObjectName()+"["+resources[i].getObjectType()+"]";
        String right = "";
        final String currentObjectType = resources[i].getObjectType();            
        @SuppressWarnings("rawtypes")
        Object objectTypes = config.getAttribute("directPermissionObjectType");
        List<String> objectType = (List<String>)objectTypes;
        log.debug(()-> "\n current object type is "+currentObjectType);
        // With no directPermissionObjectType configured, objects of every type are included.
        if(objectType==null || objectType.contains(currentObjectType)) {
          if(resources[i].getDataAdd()) {            
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "ADD";
            permission.setRights(right);
            directPermList.add(permission);                       
          } 
          if (resources[i].getDataDelete()) {
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "DELETE";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
          if (resources[i].getDataExecute()) { 
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "EXECUTE";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
          if (resources[i].getDataRead()) { 
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "READ";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
          if (resources[i].getDataUpdate()) { 
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "UPDATE";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
        } else {
          log.debug(()->"\n\n Skipping direct permission  "+resource);
        }
        
      } // for loop end here
      // Stored even when it is empty, whenever permissions are included.
      attMap.put("*permissions*", directPermList);
    }
    
    // Add the attributes to the account or group Map
    Map<String, Object> retval;
    if (isUser) {
      // The returned map is the same one stored here under the profile name.
      account.put(user.getUserProfileName(),attMap);
      retval = attMap;
    } else {
      group.put(user.getUserProfileName(),attMap);
      retval = attMap;
    }
    
    return retval;
  }
  
}
