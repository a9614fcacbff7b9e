package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.AbstractConnector;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import workday.com.Change_Work_Contact_Information_Business_Process_DataType;
import workday.com.Change_Work_Contact_Information_Request;
import workday.com.Change_Work_Contact_Information_RequestType;
import workday.com.Contact_Information_DataType;
import workday.com.Contact_Information_for_Person_Event_DataType;
import workday.com.Email_Address_Information_DataType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Maintain_Contact_Information_for_Person_Event_Request;
import workday.com.Maintain_Contact_Information_for_Person_Event_RequestType;
import workday.com.Person_Contact_Information_DataType;
import workday.com.Person_Phone_DataType;
import workday.com.Person_Phone_Information_DataType;
import workday.com.Phone_Information_DataType;
import workday.com.Phone_ReferenceObjectIDType;
import workday.com.Phone_ReferenceObjectType;
import workday.com.Phone_ReferenceReferenceEnumeration;
import workday.com.WorkerObjectIDType;
import workday.com.WorkerObjectType;
import workday.com.WorkerReferenceEnumeration;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WorkDay extends AbstractConnector {

    // Stub whose service client carries the SOAP calls sent by this class.
    private Human_ResourcesServiceStub _workDayHumanResourceStub;

    private static final ConnectorLogger LOGGER = new ConnectorLogger(WorkDay.class.getName());


    /***
     * delete work phone fields for worker
     * @param id
     * @param workerType
     * @param refIdList
     * @throws Exception
     *
     */
    private void deleteWorkPhone(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount, Date effectiveDateForUpdate,boolean autoComplete) throws Exception {
        // Builds a Change Work Contact Information request that removes the given phones, sends it
        // at once and only logs the response.
        Change_Work_Contact_Information_Request change_work_contact_information_request = new Change_Work_Contact_Information_Request();
        Change_Work_Contact_Information_RequestType change_work_contact_information_requestType = new Change_Work_Contact_Information_RequestType();
        Change_Work_Contact_Information_Business_Process_DataType change_work_contact_information_business_process_dataType = new Change_Work_Contact_Information_Business_Process_DataType();

        Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
        Person_Phone_Information_DataType phone_information_data_type = new Person_Phone_Information_DataType();
        LOGGER.debug(() -> "Delete Work Contact Information for id Worker" + id);
        LOGGER.debug(() -> "Reference Id's of contact data to be deleted : " + refIdList);
        change_work_contact_information_requestType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
        change_work_contact_information_requestType.setChange_Work_Contact_Information_Data(change_work_contact_information_business_process_dataType);

        change_work_contact_information_business_process_dataType.setPerson_Reference(setPersonRefForContactInfoUpdate(id, workerType));
        // The effective date comes from the same helper as the maintain request below, using the
        // existing account and the requested date.
        change_work_contact_information_business_process_dataType.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount,effectiveDateForUpdate));
        change_work_contact_information_business_process_dataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
        person_contact_information_dataType.setPerson_Phone_Information_Data(phone_information_data_type);
        // Replace_All is false, so only the phones listed below are changed and the worker's other
        // phone entries stay as they are.
        phone_information_data_type.setReplace_All(false);
        // Each reference ID becomes its own phone entry flagged for deletion. An empty list still
        // sends the request, just with no phone entries.
        for (String refId : refIdList) {
            // set reference id type
            Phone_ReferenceReferenceEnumeration prre = new Phone_ReferenceReferenceEnumeration();
            // IDs are sent as WID references, so refIdList must hold WIDs rather than any other
            // phone ID type.
            prre.setPhone_ReferenceReferenceEnumeration("WID");
            Person_Phone_DataType person_phone_data_type = new Person_Phone_DataType();
            Phone_ReferenceObjectType phone_reference_object_type = new Phone_ReferenceObjectType();
            // Each phone reference carries exactly one ID.
            Phone_ReferenceObjectIDType phone_reference_id_type_array[] = new Phone_ReferenceObjectIDType[1];
            Phone_ReferenceObjectIDType phone_reference_id_type = new Phone_ReferenceObjectIDType();
            //delete the phone ref id
            person_phone_data_type.setDelete(true);
            person_phone_data_type.setPhone_Reference(phone_reference_object_type);
            phone_reference_object_type.setID(phone_reference_id_type_array);
            phone_reference_id_type.setString(refId);
            phone_reference_id_type_array[0] = phone_reference_id_type;
            phone_reference_id_type.setType(prre);
            phone_information_data_type.addPhone_Information_Data(person_phone_data_type);
        }
        change_work_contact_information_request.setChange_Work_Contact_Information_Request(change_work_contact_information_requestType);
        LOGGER.debug(() -> "Change work contact information request :" + WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, change_work_contact_information_request));
        Date startDate = new Date();
        LOGGER.info(() -> "Started delete work contact information request execution, time : " + startDate);
        String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_work_contact_information_request, null, _workDayHumanResourceStub._getServiceClient(), "get_Change_Home_Contact_Information", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));
        Date endDate = new Date();
        // Math.abs keeps the duration non-negative if the system clock moves back between the two
        // readings.
        long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
        // Converted to whole minutes with truncation. A call of 119,000 ms logs as 1, and anything
        // under 60,000 ms logs as 0.
        long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
        LOGGER.info(() -> "Ended delete work contact information request execution, time : " + endDate + " , Total Time taken : " + diff);
        LOGGER.debug(() -> "delete work contact information Response : " + resp);
    }

    /**
     * Returns the maintain contact information request that updates email and phone
     *
     * @param id
     * @param workerType
     * @param existingAccount
     * @param effectiveDateForUpdate
     * @param attrMap
     * @return Maintain_Contact_Information_for_Person_Event_Request
     */
    public Maintain_Contact_Information_for_Person_Event_Request getUpdateEmailAndPhoneRequest(String id, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete, Map<String, Object> attrMap, boolean add_only, boolean replace_All) {

        // Only builds the request; nothing is sent here, so the caller must invoke it.
        LOGGER.debug(() -> "Maintain_Contact_Information for id Worker" + id);

        Maintain_Contact_Information_for_Person_Event_Request maintain_contact_information_for_person_event_request = new Maintain_Contact_Information_for_Person_Event_Request();
        Maintain_Contact_Information_for_Person_Event_RequestType maintain_contact_information_for_person_event_request_type = new Maintain_Contact_Information_for_Person_Event_RequestType();
        Contact_Information_for_Person_Event_DataType contact_information_for_person_event_dataType = new Contact_Information_for_Person_Event_DataType();
        maintain_contact_information_for_person_event_request_type.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));

        //set worker id reference
        WorkerObjectType workerObjectType = new WorkerObjectType();
        WorkerObjectIDType workerObjectIDType = new WorkerObjectIDType();
        WorkerReferenceEnumeration workerReferenceEnumeration = new WorkerReferenceEnumeration();
        // workerType is passed unchanged as the reference type, so it must name the ID type that
        // id is written in.
        workerReferenceEnumeration.setWorkerReferenceEnumeration(workerType);
        workerObjectIDType.setType(workerReferenceEnumeration);
        workerObjectIDType.setString(id);
        workerObjectType.addID(workerObjectIDType);
        contact_information_for_person_event_dataType.setWorker_Reference(workerObjectType);
        //set contact info
        Contact_Information_DataType contact_information_dataType = new Contact_Information_DataType();

        Phone_Information_DataType[] phone = updatePhone(attrMap, add_only, replace_All);
        // Phone data is attached only when updatePhone returns entries, so a call without phone
        // changes leaves the phone section out of the request.
        if (!Util.isEmpty(phone)) {
            contact_information_dataType.setPhone_Data(phone);
        }
        Email_Address_Information_DataType[] emails = updateEmail(id, attrMap, add_only, replace_All);
        // The same holds for email. With neither, the request carries only the worker reference
        // and the effective date.
        if (!Util.isEmpty(emails)) {
            contact_information_dataType.setEmail_Address_Data(emails);
        }

        contact_information_for_person_event_dataType.setEffective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount,effectiveDateForUpdate));
        contact_information_for_person_event_dataType.setWorker_Contact_Information_Data(contact_information_dataType);
        maintain_contact_information_for_person_event_request_type.setMaintain_Contact_Information_Data(contact_information_for_person_event_dataType);
        // add_only is applied both to the phone and email builders above and to the request
        // itself.
        maintain_contact_information_for_person_event_request_type.setAdd_Only(add_only);
        maintain_contact_information_for_person_event_request.setMaintain_Contact_Information_for_Person_Event_Request(maintain_contact_information_for_person_event_request_type);
        return maintain_contact_information_for_person_event_request;
    }

}
