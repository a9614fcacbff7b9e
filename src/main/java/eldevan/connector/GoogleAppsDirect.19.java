package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import org.xml.sax.SAXException;

/**
 * Direct Google Apps connector implementation.
 */
public class GoogleAppsDirect extends AbstractConnector {
   /**
    * Customer ID used in directory requests.
    */
   private String _customerID;

   /**
    * flag for using group aggregation.
    */
   private boolean _grpAgg;

   /**
    * Whether the custom schema attribute being processed is multi-valued.
    */
   private boolean _isMultiValueAttr;

   /**
    * Connection of the last HTTP request.
    */
   private HttpURLConnection _urlConnection;

   /**
    * JSON object read by the last read request.
    */
   private Map _jsonObject;

   /**
    * Logger for this connector.
    */
   private static ConnectorLogger _logger;

   /**
    * String constant for Alias.
    */
   private static final Object ALIAS_TAG;

   /**
    * Method Adds/Removes a custom schema.
    *
    * @param userId
    *           - the id of the user.
    * @param jsonCustomSchemaObj
    *           - User JSON object.
    * @param customSchemaKey
    *           - Name of custom schema to update
    * @param customSchemaAttrValue
    *           - custom field to add or remove
    * @param requestType
    *           - 0: CREATE, 2: DELETE, otherwise UPDATE
    * @return JSON Object containing add/remove schema.
    *
    */
   public Object addRemoveCustomschema(String userId, Object jsonCustomSchemaObj, String customSchemaKey,
         Object customSchemaAttrValue, int requestType) {
      Object jsonObject = null;
      // Variable to contain the attributes to be downloaded for custom schema.
      List customSchemaAttribute = new ArrayList();
      customSchemaAttribute.add(customSchemaKey);

      try {
         // For update and delete, start from the value the user already has. For create, start
         // from nothing.
         if (requestType != 0) {
            // Get object needing to be modified.
            jsonObject = getJsonObjectAttributes((Map) jsonCustomSchemaObj, customSchemaAttribute);
            jsonObject = ((Map) jsonObject).get(customSchemaKey);
         }

         // Get whether the custom attribute is multi-valued or not.
         if (jsonObject == null) {
            jsonObject = new ArrayList();

            // Find if the attribute is multi or single valued
            List<Schema.Attribute> attrList = getSchema().getAttributes();
            Schema.Attribute attr;
            for (Iterator<Schema.Attribute> attrItr = attrList.iterator(); attrItr.hasNext();) {
               attr = attrItr.next();

               if (attr.getName().equalsIgnoreCase(customSchemaKey)) {
                  _isMultiValueAttr = attr.isMulti();
                  break;
               }
            }
         } else if (jsonObject instanceof List) {
            _isMultiValueAttr = true;
         }

         if (requestType == 0) {
            if (_isMultiValueAttr) {
               if (customSchemaAttrValue instanceof List) {
                  ((List) jsonObject).addAll((List) customSchemaAttrValue);
               } else {
                  ((List) jsonObject).add(customSchemaAttrValue);
               }
            } else {
               // A single-valued create replaces the empty list with the value itself.
               jsonObject = customSchemaAttrValue;
            }
         }

         // For multi-valued update and delete, a list input adds or removes every element and a
         // scalar input adds or removes one.
         if (_isMultiValueAttr && (requestType != 0)) {
            if (customSchemaAttrValue instanceof List) {
               if (2 == requestType) {
                  ((List) jsonObject).removeAll((List) customSchemaAttrValue);
               } else {
                  ((List) jsonObject).addAll((List) customSchemaAttrValue);
               }
            } else {
               if (2 == requestType) {
                  ((List) jsonObject).remove(customSchemaAttrValue);
               } else {
                  ((List) jsonObject).add(customSchemaAttrValue);
               }
            }
         } else {
            if (requestType != 0) {
               if (2 == requestType) {
                  // A single-valued delete clears the field. An update must pass a String, because
                  // the cast raises ClassCastException for other types.
                  jsonObject = null;
               } else {
                  jsonObject = (String) customSchemaAttrValue;
               }
            }
         }

         // Multi-valued results are sent as objects. For example, ["a","b"] becomes
         // [{"value":"a"},{"value":"b"}]. Every element must be a String.
         if (_isMultiValueAttr) {
            List tempArray = new ArrayList();
            for (Iterator<String> iter = ((List) jsonObject).iterator(); iter.hasNext();) {
               Map<String, String> mapEntry = new HashMap<String, String>();
               mapEntry.put("value", (String) iter.next());
               tempArray.add(mapEntry);
            }
            jsonObject = tempArray;
         }
      } catch (IOException | ParserConfigurationException e) {
         // Checked failures are logged and rethrown as ConnectorException.
         _logger.error(() -> "Exception occurred  in addRemoveCustomschema - ", e);
         throw new ConnectorException(e);
      }
      return jsonObject;
   }

   /**
    * Adds or removes user aliases.
    *
    * @param jsonUserId
    *           User Identifier.
    * @param aliasList
    *           Json list of aliases to add or remove.
    * @param httpMethod
    *           HTTP method of the update request.
    * @param requestType
    *           Type of request (1: ADD, 2: REMOVE).
    */
   void addRemoveUserAliases(String jsonUserId, List aliasList, String httpMethod, int requestType)
         throws IOException, ParserConfigurationException, SAXException {

      _logger.debug(() -> "Inside addRemoveUserAliases for User - " + jsonUserId);

      String urlString;
      StringBuffer baseURL = new StringBuffer(150);
      baseURL.append("https://www.googleapis.com/admin/directory/v1");
      baseURL.append("/users/" + jsonUserId + "/aliases");
      StringBuffer urlBuffer = null;
      int returnCode = 0;

      // Processes aliases 1 by 1.
      for (int index = 0; index < aliasList.size(); index = index + 1) {
         // The URL and body are reset for each alias, so a removed alias's path suffix or a
         // previous body never carries over.
         urlString = baseURL.toString();
         urlBuffer = null;

         if (requestType == 1) {
            _logger.debug(() -> "Add Aliases for user - " + jsonUserId);

            Map postData = new HashMap();
            // Adding posts a JSON body holding only the alias under ALIAS_TAG.
            postData.put(ALIAS_TAG, aliasList.get(index));
            urlBuffer = new StringBuffer(JsonUtil.toJson(postData));
         } else if (requestType == 2) {
            _logger.debug(() -> "Remove Aliases for user - " + jsonUserId);

            // Construct the URL to be passed to the HTTP connection.
            urlString = urlString + "/" + aliasList.get(index);
         }

         // Other requestType values still send a request to the base aliases URL with no body.
         returnCode = processUpdateRequest(urlString, false, httpMethod, urlBuffer, false);

         // Adding expects 200; removing accepts 200 or 204.
         if (requestType == 1) {
            // The loop stops at the first failing alias. Aliases processed before it stay added or
            // removed.
            if (returnCode != HttpURLConnection.HTTP_OK) {
               final String messageToLog = "In addRemoveUserAliases for alias - " + aliasList.get(index)
                     + "HTTP not ended OK. Response Code - " + returnCode + " Error - "
                     + _urlConnection.getResponseMessage();
               _logger.error(() -> messageToLog);

               throw new ConnectorException("HTTP not ended OK. Response Code - "
                     + returnCode + " Error - " + _urlConnection.getResponseMessage());
            }
         } else if ((returnCode != HttpURLConnection.HTTP_OK)
               && (returnCode != HttpURLConnection.HTTP_NO_CONTENT)) {

            final String messageToLog = "In addRemoveUserAliases for alias - " + aliasList.get(index)
                  + "HTTP not ended OK. Response Code - " + returnCode + " Error - "
                  + _urlConnection.getResponseMessage();
            _logger.error(() -> messageToLog);

            throw new ConnectorException("HTTP not ended OK. Response Code - "
                  + returnCode + " Error - " + _urlConnection.getResponseMessage());
         }
      }

      _logger.debug(() -> "Exiting addRemoveUserAliases");
   }

   /**
    * Gets user aliases.
    *
    * @param jsonUserId
    *           User Identifier.
    * @return Json list of aliases.
    */
   List getUserAliases(String jsonUserId) throws IOException, ParserConfigurationException, SAXException {
      _logger.debug(() -> "Inside getUserAliases for email - " + jsonUserId);

      List aliasList = new ArrayList();

      StringBuffer urlBuffer = new StringBuffer("");
      // Any failure is logged only at debug level. The aliases collected so far are returned,
      // possibly an empty list.
      try {
         urlBuffer.append("https://www.googleapis.com/admin/directory/v1");
         urlBuffer.append("/users/" + jsonUserId + "/aliases");
         List objectList;

         processReadRequest(urlBuffer.toString(), false);
         Map objectMap = _jsonObject;

         // The response is read from the shared _jsonObject field rather than from a return value.
         if (_jsonObject != null) {
            objectList = (List) objectMap.get("aliases");
            if (objectList != null) {
               for (Iterator iter = objectList.iterator(); iter.hasNext();) {
                  Map map = (Map) iter.next();
                  String alias = (String) map.get(ALIAS_TAG);

                  // Entries with a null or empty alias are skipped.
                  if (Util.isNotNullOrEmpty(alias)) {
                     aliasList.add(alias);
                  }
               }
            }
         }
      } catch (Exception e) {
         _logger.debug(() -> "Failed to get user aliases: " + e.getMessage() + "For user : " + jsonUserId);
      }

      return aliasList;
   }

   /**
    * Get a role for a given roleId.
    *
    * @param roleId
    *           - id of role.
    * @return Role for given ID.
    *
    */
   private Map<String, Object> getRole(String roleId) throws IOException {
      _logger.debug(() -> "Inside getRole - " + roleId);

      Map<String, Object> jsonObject = null;

      StringBuffer urlBuffer = new StringBuffer("");

      urlBuffer.append("https://www.googleapis.com/admin/directory/v1");

      urlBuffer.append("/customer/");
      urlBuffer.append(_customerID);
      urlBuffer.append("/roles");
      urlBuffer.append("/" + roleId);

      // Process read request and get the json object
      processReadRequest(urlBuffer.toString(), false);
      // The response is copied so later requests that replace _jsonObject do not change the
      // returned map. A null _jsonObject makes this copy throw NullPointerException.
      jsonObject = new HashMap<>(_jsonObject);

      return jsonObject;
   }

   /**
    * Queries for a group and returns its attributes after passing them
    * through filterAttributes.
    * @param groupId the group email
    * @return group attributes map
    */
   private Map<String, Object> getGroup(String groupId) throws IOException {
      _logger.debug(() -> "Retrieving Group Settings for group email - " + groupId);

      StringBuffer urlBuffer = new StringBuffer("");
      urlBuffer.append("https://www.googleapis.com/groups/v1/groups/");
      // The group id goes into the URL path only after checkSpecialCharacter.
      urlBuffer.append(checkSpecialCharacter(groupId));
      // Get only JSON object.
      urlBuffer.append("?alt=json");
      Map map = null;

      // With group aggregation enabled, the map comes straight from the multithreaded read instead
      // of the shared _jsonObject field.
      if (_grpAgg) {
         // process read request on multiple threads
         map = processReadRequestMultithreaded(urlBuffer.toString(), false);
      } else {
         processReadRequest(urlBuffer.toString(), false);
         // The response is copied so the returned map is independent of the shared field.
         map = new HashMap<>(_jsonObject);
      }

      // The return value is not used, so only changes made to map itself take effect.
      filterAttributes(map);

      return map;
   }

   /**
    * Disables the given account.
    */
   public Result disable(String uid, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
      LoggerUtil.setOperation("Disable");
      _logger.debug(() -> "Inside disable for nativeIdentifier - " + uid);

      Result result = null;
      // A uid of the form "type:id" is routed to the account service for that type. Only the first
      // two parts are used, so "a:b:c" disables "b" through service "a". A uid ending in ":" with
      // nothing after it fails on the index.
      if (Util.isNotNullOrEmpty(uid) && uid.contains(":")) {
         String objectType = uid.split(":")[0];
         String objectID = uid.split(":")[1];
         result = getAccountServiceInstance(objectType).disable(objectID, options);
      } else {
         // A uid without ":" is treated as a user, and true selects disabling.
         result = enableDisable(uid, true);
      }
      return result;
   }

   /**
    * Enables the given account.
    */
   public Result enable(String uid, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
      LoggerUtil.setOperation("Enable");
      _logger.debug(() -> "Inside enable for native Identifier - " + uid);

      Result result = null;
      // A uid of the form "type:id" is routed to the account service for that type, in the same
      // way as disable.
      if (Util.isNotNullOrEmpty(uid) && uid.contains(":")) {
         String objectType = uid.split(":")[0];
         String objectID = uid.split(":")[1];
         result = getAccountServiceInstance(objectType).enable(objectID, options);
      } else {
         // A uid without ":" is treated as a user, and false selects enabling.
         result = enableDisable(uid, false);
      }
      return result;
   }
}
