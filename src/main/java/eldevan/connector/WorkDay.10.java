package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.tools.Message;
import workday.com.Change_Home_Contact_Information_Business_Process_DataType;
import workday.com.Change_Home_Contact_Information_Request;
import workday.com.Change_Home_Contact_Information_RequestType;
import workday.com.Change_Work_Contact_Information_Request;
import workday.com.Email_ReferenceObjectIDType;
import workday.com.Email_ReferenceObjectType;
import workday.com.Email_ReferenceReferenceEnumeration;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Person_Contact_Information_DataType;
import workday.com.Person_Email_DataType;
import workday.com.Person_Email_Information_DataType;

public class WorkDay extends AbstractConnector {


  private static final ConnectorLogger LOGGER;

  private Human_ResourcesServiceStub _workDayHumanResourceStub;

  /**
   * Deletes the additional home and/or work email for each item whose name contains "additional",
   * matched case-insensitively. A name containing both "home" and "work" triggers both deletes.
   * Each item's failure is recorded on that item and the loop continues.
   */
  private void deleteAdditionalEmail(String id, List<Item> items, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) {
    for (Item item : items) {
      try {
        String attrName =  item.getName().toLowerCase();
        if (attrName.contains("additional")) {
          if (attrName.contains("Home".toLowerCase())) {
            List<String> additionalHomeEmailIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_HOME_WID");

            // only a single additional email per type can be deleted
            if (additionalHomeEmailIdList.size() > 1) {
              throw new ConnectorException(new Message("err_workday_multiple_email_in_additional_error").toString(), null, null);
            }

            deleteHomeEmail(id, workerType, additionalHomeEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            // The list is cleared only after the request returns without an exception, so a failed
            // delete leaves the home WIDs in existingAccount.
            additionalHomeEmailIdList.clear();
          }

          if (attrName.contains("Work".toLowerCase())) {
            List<String> additionalWorkEmailIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_WORK_WID");

            if (additionalWorkEmailIdList.size() > 1) {
              throw new ConnectorException(new Message("err_workday_multiple_email_in_additional_error").toString(), null, null);
            }

            deleteWorkEmail(id, workerType, additionalWorkEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            // As with home, this list is cleared only when the delete succeeds.
            additionalWorkEmailIdList.clear();
          }
        }
      } catch (Exception e) {
        LOGGER.error(() -> "Error while deleting additional email data");
        // This builds a separate Failed result for this item only, bucketed by exception type.
        Result handler = new Result(Result.Status.Failed);
        WorkDayExceptionHandler.exceptionBucketing(e, handler);
        item.setResult(handler);
      }
    }
  }

  /**
   * Only items named exactly EMAIL_ADDRESS_HOME or EMAIL_ADDRESS_WORK, ignoring case, are handled.
   * Unlike additional emails, there is no size check, so every stored primary WID is deleted in
   * one request.
   */
  private void deletePrimaryEmail(String id, List<Item> items, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) {
    for (Item item : items) {
      try {
        if (item.getName().equalsIgnoreCase("EMAIL_ADDRESS_HOME") || item.getName().equalsIgnoreCase("EMAIL_ADDRESS_WORK")) {
          if (item.getName().toLowerCase().contains("Home".toLowerCase())) {
            List<String> primaryHomeEmailIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_HOME_WID");

            deleteHomeEmail(id, workerType, primaryHomeEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            primaryHomeEmailIdList.clear();
          }

          if (item.getName().toLowerCase().contains("Work".toLowerCase())) {
            List<String> primaryWorkEmailIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_WORK_WID");

            deleteWorkEmail(id, workerType, primaryWorkEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            primaryWorkEmailIdList.clear();
          }
        }
      } catch (Exception e) {
        LOGGER.error(() -> "Error while deleting primary email data");
        Result handler = new Result(Result.Status.Failed);
        WorkDayExceptionHandler.exceptionBucketing(e, handler);
        item.setResult(handler);
      }
    }
  }

  /**
   * Sends one Change_Home_Contact_Information request that marks every WID in refIdList for
   * deletion. Exceptions propagate so the caller can record them on the item.
   */
  private void deleteHomeEmail(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) throws Exception {

    Change_Home_Contact_Information_Request req = new Change_Home_Contact_Information_Request();
    Change_Home_Contact_Information_RequestType reqType = new Change_Home_Contact_Information_RequestType();
    Change_Home_Contact_Information_Business_Process_DataType workerContactData = new Change_Home_Contact_Information_Business_Process_DataType();
    Person_Contact_Information_DataType contactInformationData = new Person_Contact_Information_DataType();
    Person_Email_Information_DataType emailData = new Person_Email_Information_DataType();

    LOGGER.debug(() -> "Delete Home Contact Information for id Worker"+id);
    LOGGER.debug(() -> "Reference Id's of contact data to be deleted : "+refIdList);

    reqType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
    reqType.setChange_Home_Contact_Information_Data(workerContactData);
    workerContactData.setPerson_Reference(setPersonRefForContactInfoUpdate(id,workerType));
    workerContactData.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
    workerContactData.setPerson_Contact_Information_Data(contactInformationData);
    contactInformationData.setPerson_Email_Information_Data(emailData);

    // With Replace_All false, only the listed references are acted on, rather than the whole email
    // set being replaced.
    emailData.setReplace_All(false);

    // each email to delete is referenced by its WID
    for (String refId : refIdList) {
      Email_ReferenceReferenceEnumeration refType = new Email_ReferenceReferenceEnumeration();
      refType.setEmail_ReferenceReferenceEnumeration("WID");

      Person_Email_DataType emailInformationData = new Person_Email_DataType();
      Email_ReferenceObjectType emailRef = new Email_ReferenceObjectType();
      // Each email reference carries exactly one ID, typed as a WID.
      Email_ReferenceObjectIDType[] ids = new Email_ReferenceObjectIDType[1];
      Email_ReferenceObjectIDType emailRefId = new Email_ReferenceObjectIDType();

      emailInformationData.setDelete(true);
      emailInformationData.setEmail_Reference(emailRef);
      ids[0] = emailRefId;
      emailRef.setID(ids);
      emailRefId.setString(refId);
      emailRefId.setType(refType);
      emailData.addEmail_Information_Data(emailInformationData);
    }

    req.setChange_Home_Contact_Information_Request(reqType);

    LOGGER.debug(() -> "Change home contact information request :" + WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, req));

    String actualResp;
    Date startDate = new Date();
    LOGGER.info(() -> "Started delete home contact information request execution, time : " + startDate);
    actualResp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(req, null, _workDayHumanResourceStub._getServiceClient(),"get_Change_Home_Contact_Information","urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));
    Date endDate = new Date();
    // Math.abs keeps the duration non-negative if the clock moves backward between the two
    // readings.
    long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
    // The duration is truncated to whole minutes. For example, 90 000 ms logs 1, and anything
    // under 60 000 ms logs 0.
    long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
    LOGGER.info(() -> "Ended delete home contact information request execution, time : " + endDate + " , Total Time taken : " + diff);
    LOGGER.debug(() -> "delete home contact information Response : "+ actualResp);
  }
}
