package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.salesforce.APIBeans.DeleteResult;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

public class ForceProvisioningHandler {
   private static ConnectorLogger _log;
   private ForceConnector connector;
   private String serverUrl;
   private String rootPath;
   private int timeout;

   /**
    * A null results array leaves the status unchanged. A failed row with no error entries adds no
    * text, so it does not stop the status from being set to committed. Error messages are joined
    * with no separator.
    */
   private void checkDeleteResults(String action, DeleteResult[] results, ProvisioningResult provsioningResult) throws ConnectorException {
      boolean failed = false;
      if (results != null) {
         StringBuilder sb = new StringBuilder();
         DeleteResult[] deleteResults = results;
         int length = results.length;

         for(int i = 0; i < length; ++i) {
            DeleteResult result = deleteResults[i];
            if (result.isSuccess()) {
               this._log.debug(() -> {
                  return action + " Success!!";
               });
            } else {
               branobex.connector.salesforce.APIBeans.Error[] errors = result.getErrors();
               if (errors != null && errors.length > 0) {
                  this._log.error(() -> {
                     return "ERRORs during " + action;
                  });
                  branobex.connector.salesforce.APIBeans.Error[] errorList = errors;
                  int errorCount = errors.length;

                  for(int j = 0; j < errorCount; ++j) {
                     branobex.connector.salesforce.APIBeans.Error error = errorList[j];
                     sb.append(error.getMessage());
                  }
               }
            }
         }

         if (sb.length() > 0) {
            provsioningResult.addError(sb.toString());
            // The combined text of all failed rows is passed to the retry check as a single
            // message.
            this.connector.shouldRetry(null, sb.toString(), provsioningResult);
            failed = true;
         }

         if (!failed) {
            provsioningResult.setStatus("committed");
         }
      }

   }

   private List<Resource> getExecutionResult(EndpointConfig endpointConfig) throws ConnectorException {
      List resourceList = null;

      // Try-with-resources closes the mediator on both the success and failure paths.
      try (ExecutionMediator execMediator = new ExecutionMediator(this.connector.getApplication().getAttributes())) {
         if (this.connector.getBooleanAttribute("isDevelopmentMode")) {
            execMediator.enableTroubleshooting();
         }

         resourceList = execMediator.processEndpoint(endpointConfig, null, null);
      } catch (Exception e) {
         // The cause's message is preferred when there is one. The thrown exception carries only
         // the extracted text, and the full stack trace goes to the log.
         String errMessage = ForceConnectorUtil.extractErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
         this._log.error(() -> {
            return "Exception while Provisioning : ";
         }, e);
         ConnectorException ex = new ConnectorException(errMessage);
         throw ex;
      }

      return resourceList;
   }

   private void assignPermissionSetLicenses(SObject user, boolean isFailed, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, List val, ProvisioningPlan.Operation op, SObject tempuser, SObject[] users) throws ConnectorException {
      List permissionSetLicenseResultList = null;
      List currentPermissionSetLicenses = this.resolveCurrentPermissionSetLicenses(user);
      // A null from the resolver means the user has no licenses. It is replaced with an empty list
      // so the filter always gets a list.
      if (Util.size(currentPermissionSetLicenses) == 0) {
         currentPermissionSetLicenses = new ArrayList();
      }

      List toAddOrRemove = this.filter(currentPermissionSetLicenses, val, attrReq.getOperation());
      // Remove sends deletes only when the filter finds something to remove. The delete itself is
      // keyed by the assignment records found for the requested ids.
      if (op.equals(ProvisioningPlan.Operation.Remove) && val != null && Util.size(toAddOrRemove) > 0) {
         String[] memberIds = this.resolvePermissionSetLicenseIds(user, val);
         if (memberIds != null && memberIds.length > 0) {
            DeleteResult[] results = this.executeDelete(memberIds);
            this.checkDeleteResults("Delete PermissionSetLicense membership", results, attributeReqResult);
         }
      } else if (op.equals(ProvisioningPlan.Operation.Add) && val != null) {
         String permissionSetLicenseName = Util.listToCsv(val);
         SObject[] permissionSetLicenseId = null;
         if (Util.isNotNullOrEmpty(permissionSetLicenseName) && Util.size(toAddOrRemove) > 0) {
            // turn the comma separated ids into a quoted list for the IN clause
            StringBuilder inList = new StringBuilder();
            // Each id is trimmed and blank entries are skipped. For example, "a, ,b" becomes
            // 'a','b'.
            for (String part : permissionSetLicenseName.split(",")) {
               String licenseId = part.trim();
               if (licenseId.isEmpty()) {
                  continue;
               }
               if (inList.length() > 0) {
                  inList.append(",");
               }
               inList.append("'").append(escapeSoqlLiteral(licenseId)).append("'");
            }
            String query = "select Id from PermissionSetLicense where id in(" + inList + ")";
            EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath, this.timeout);
            permissionSetLicenseResultList = this.getExecutionResult(endpointConfig);
            permissionSetLicenseId = ForceConnectorUtil.queryForObjects(permissionSetLicenseResultList);
            // A null query result means none of the requested ids exist, and the request is marked
            // failed.
            if (permissionSetLicenseId == null) {
               this.errorEntitlementNotPresent(attrReq, attributeReqResult, attrReq.getDisplayValue());
            } else {
               SObject[] licenses = permissionSetLicenseId;
               int length = permissionSetLicenseId.length;

               for(int i = 0; i < length; ++i) {
                  SObject finalPermissionSetLicenseId = licenses[i];
                  // Only Id is selected, so the first field of each row is that id.
                  MessageElement permissionSetLicenseIds = new MessageElement("PermissionSetLicenseId", finalPermissionSetLicenseId.get_any()[0].getValue());
                  MessageElement userOrPermissionSetLicenseId = new MessageElement("AssigneeId", user.getId());
                  // The same holder object is reused for every license. Its type and fields are
                  // overwritten before each create.
                  users[0] = tempuser;
                  users[0].setType("PermissionSetLicenseAssign");
                  users[0].set_any(new MessageElement[]{permissionSetLicenseIds, userOrPermissionSetLicenseId});
                  SaveResult[] results = this.executeCreate(users, null);
                  // The flag is a local copy and is overwritten on each pass. It only drives
                  // logging here and is never returned to the caller.
                  isFailed = this.checkSaveResults("Add of PermissionSetLicense membership", results, attributeReqResult);
                  if (isFailed) {
                     this._log.error(() -> {
                        return "Failed to Add PermissionSetLicense " + attrReq.getDisplayValue() + " to user";
                     });
                  } else {
                     this._log.debug(() -> {
                        return "Added  PermissionSetLicense " + attrReq.getDisplayValue() + " to user";
                     });
                  }
               }
            }
         }
      }

      attrReq.setResult(attributeReqResult);
   }

   /**
    * Backslashes are doubled before quotes are escaped, so the backslash added in front of a quote
    * is not doubled again. For example, a'b becomes a\'b and a\b becomes a\\b. Swapping the two
    * replaces would turn a'b into a\\'b, which ends the literal early.
    */
   private static String escapeSoqlLiteral(String value) {
      return value.replace("\\", "\\\\").replace("'", "\\'");
   }

   private void errorEntitlementNotPresent(ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, String permissionName) {
      attributeReqResult.setStatus("failed");
      attributeReqResult.addError((new Message("error_message_salesforce_entitlement_not_present", new Object[0])) + permissionName);
      attrReq.setResult(attributeReqResult);
      this._log.debug(() -> {
         return (new Message("error_message_salesforce_entitlement_not_present", new Object[0])) + permissionName;
      });
   }

   /**
    * Names must match exactly, including case. Any other name does nothing. A fresh holder and a
    * one-slot array are made for every request.
    */
   private void assignEntitlements(String attrName, SObject user, boolean isFailed, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult) throws ConnectorException {
      SObject tempuser = new SObject();
      SObject[] users = new SObject[1];
      if (attrName.compareTo("PermissionSet") == 0) {
         this.assignPermissionSets(user, isFailed, attrReq.getValue(), attrReq, attributeReqResult, Util.asList(attrReq.getValue()), attrReq.getOperation(), tempuser, users);
      } else if (attrName.compareTo("PermissionSetGroup") == 0) {
         this.assignPermissionSetGroups(user, isFailed, attrReq, attributeReqResult, Util.asList(attrReq.getValue()), attrReq.getOperation(), tempuser, users);
      } else if (attrName.compareTo("PermissionSetLicense") == 0) {
         this.assignPermissionSetLicenses(user, isFailed, attrReq, attributeReqResult, Util.asList(attrReq.getValue()), attrReq.getOperation(), tempuser, users);
      }

   }

   private List<String> resolveCurrentPermissionSetLicenses(SObject user) throws ConnectorException {
      List empty = new ArrayList();
      List ids = new ArrayList();
      // A user without an id yields an empty list without querying.
      if (user == null || user.getId() == null) {
         return empty;
      }

      // escape the id before it goes into the SOQL literal
      String assigneeId = user.getId().replace("\\", "\\\\").replace("'", "\\'");
      String query = "select Id,PermissionSetLicenseId from PermissionSetLicenseAssign where AssigneeId='" + assigneeId + "'";
      EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath, this.timeout);
      List permissionSetLicenseResourceList = this.getExecutionResult(endpointConfig);
      SObject[] permissionSetLicenses = ForceConnectorUtil.queryForObjects(permissionSetLicenseResourceList);
      if (permissionSetLicenses != null) {
         SObject[] licenses = permissionSetLicenses;
         int length = permissionSetLicenses.length;

         for(int i = 0; i < length; ++i) {
            SObject psl = licenses[i];
            // Only the first field of each row is examined, and a value is kept only when that
            // field is PermissionSetLicenseId.
            String name = psl.get_any()[0].getName();
            if (!Util.isEmpty(name) && name.equalsIgnoreCase("PermissionSetLicenseId")) {
               String permissionSetGrouptId = psl.get_any()[0].getValue();
               if (permissionSetGrouptId != null) {
                  ids.add(permissionSetGrouptId);
               }
            }
         }
      }

      // Returns null rather than an empty list when nothing matched. Callers must handle that
      // case.
      return Util.size(ids) > 0 ? ids : null;
   }

   private String[] resolvePermissionSetLicenseIds(SObject user, List ids) throws ConnectorException {
      List memberIds = new ArrayList();
      if (!Util.isEmpty(ids)) {
         Iterator idIterator = ids.iterator();

         // One query is run per requested id. Every matching assignment id is collected, so an id
         // assigned more than once gives several entries.
         while(idIterator.hasNext()) {
            Object id = idIterator.next();
            String pslId = (String)id;
            // escape the id before it goes into the SOQL literal
            String safePslId = pslId == null ? null : pslId.replace("\\", "\\\\").replace("'", "\\'");
            String assigneeId = user.getId() == null ? null : escapeSoqlLiteral(user.getId());
            String query = "select Id from PermissionSetLicenseAssign where AssigneeId = '" + assigneeId + "' AND " + "(" + "PermissionSetLicenseId" + "=" + "'" + safePslId + "'" + ")";
            EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath, this.timeout);
            List permissionSetLicenseResourceList = this.getExecutionResult(endpointConfig);
            SObject[] members = ForceConnectorUtil.queryForObjects(permissionSetLicenseResourceList);
            if (members != null) {
               SObject[] memberList = members;
               int length = members.length;

               for(int i = 0; i < length; ++i) {
                  SObject member = memberList[i];
                  String memberId = member.get_any()[0].getValue();
                  memberIds.add(memberId);
               }
            }
         }
      }

      // Always returns an array, which is empty when nothing is found.
      return (String[])memberIds.toArray(new String[memberIds.size()]);
   }

   private void setPermissionSetLicenseToUser(List<ProvisioningPlan.AttributeRequest> permissionSetLicenseList, SObject user) throws ConnectorException {
      if (!permissionSetLicenseList.isEmpty()) {
         Iterator<ProvisioningPlan.AttributeRequest> requestIterator = permissionSetLicenseList.iterator();

         while(requestIterator.hasNext()) {
            ProvisioningPlan.AttributeRequest permSetGrpAttrRequest = requestIterator.next();

            // On failure the session is handled and the lookup is retried once. A second failure
            // propagates to the caller.
            try {
               this.getObjectAttributes(permSetGrpAttrRequest, user);
            } catch (Exception e) {
               // retry once after the session has been handled
               this.connector.handleInvalidSessionException(e, null, e.getMessage());
               this.getObjectAttributes(permSetGrpAttrRequest, user);
            }
         }
      }

   }
}
