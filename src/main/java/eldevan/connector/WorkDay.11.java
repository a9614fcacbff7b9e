package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.AbstractConnector;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import workday.com.Change_Home_Contact_Information_Business_Process_DataType;
import workday.com.Change_Home_Contact_Information_Request;
import workday.com.Change_Home_Contact_Information_RequestType;
import workday.com.Change_Work_Contact_Information_Business_Process_DataType;
import workday.com.Change_Work_Contact_Information_Request;
import workday.com.Change_Work_Contact_Information_RequestType;
import workday.com.Email_ReferenceObjectIDType;
import workday.com.Email_ReferenceObjectType;
import workday.com.Email_ReferenceReferenceEnumeration;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Person_Contact_Information_DataType;
import workday.com.Person_Email_DataType;
import workday.com.Person_Email_Information_DataType;
import workday.com.Person_Phone_DataType;
import workday.com.Person_Phone_Information_DataType;
import workday.com.Phone_ReferenceObjectIDType;
import workday.com.Phone_ReferenceObjectType;
import workday.com.Phone_ReferenceReferenceEnumeration;

/**
 * Connector whose shown methods build and send Workday Human Resources SOAP requests that remove a
 * worker's contact entries by reference id.
 */
public class WorkDay extends AbstractConnector {
	private static final ConnectorLogger LOGGER;

	private Human_ResourcesServiceStub _workDayHumanResourceStub;

	/**
	 * Delete Home Phone
	 * @param id
	 * @param workerType
	 * @param refIdList
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 * @param autoComplete
	 * @throws Exception
	 */
	private void deleteHomePhone(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete) throws Exception {
	
		// An empty refIdList still sends a request with no phone entries; a null list throws at
		// the loop before anything is sent.
		Change_Home_Contact_Information_Request change_home_contact_information_Request = new Change_Home_Contact_Information_Request();
		Change_Home_Contact_Information_RequestType change_home_contact_information_RequestType = new Change_Home_Contact_Information_RequestType();
		
		Change_Home_Contact_Information_Business_Process_DataType change_Home_Contact_Information_Business_Process_DataType = new Change_Home_Contact_Information_Business_Process_DataType();
		Person_Contact_Information_DataType person_ContactInformationDataType = new Person_Contact_Information_DataType();
		Person_Phone_Information_DataType personEmailInformationDatatype = new Person_Phone_Information_DataType();
		
		LOGGER.debug (()  ->   new StringBuilder("Delete Home Contact Information for id Worker").append(id).toString());
		LOGGER.debug (()  ->   new StringBuilder("Reference Id's of contact data to be deleted : ").append(refIdList).toString());
		
		change_home_contact_information_RequestType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
		// Child objects are attached before they are filled; this works because the setters hold
		// references, so later additions still reach the request.
		change_home_contact_information_RequestType.setChange_Home_Contact_Information_Data(change_Home_Contact_Information_Business_Process_DataType);
		change_Home_Contact_Information_Business_Process_DataType.setPerson_Reference(setPersonRefForContactInfoUpdate(id, workerType));
		change_Home_Contact_Information_Business_Process_DataType.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
		change_Home_Contact_Information_Business_Process_DataType.setPerson_Contact_Information_Data(person_ContactInformationDataType);
		person_ContactInformationDataType.setPerson_Phone_Information_Data(personEmailInformationDatatype);
		// Replace_All is false, so the request carries only the entries listed below rather than
		// the worker's full phone set.
		personEmailInformationDatatype.setReplace_All(false);

		// each reference id becomes a phone entry flagged for deletion
		for(String refId : refIdList) {
		Phone_ReferenceReferenceEnumeration prre = new Phone_ReferenceReferenceEnumeration();
		// Each reference id is sent as a WID-typed identifier, so refIdList must hold Workday IDs,
		// not other id kinds.
		prre.setPhone_ReferenceReferenceEnumeration("WID");
		Person_Phone_DataType person_phone_data_type = new Person_Phone_DataType();
		Phone_ReferenceObjectType phone_ref_obj = new Phone_ReferenceObjectType();
		// A fresh one-element ID array and enumeration are built per entry so no two deleted
		// entries share mutable request objects.
		Phone_ReferenceObjectIDType[] phone_ref_id_type_array = new Phone_ReferenceObjectIDType[1];
		Phone_ReferenceObjectIDType phone_ref_id_type = new Phone_ReferenceObjectIDType();
		
		person_phone_data_type.setDelete(true);    
		person_phone_data_type.setPhone_Reference(phone_ref_obj);
		phone_ref_id_type_array[0] = phone_ref_id_type;
		phone_ref_obj.setID(phone_ref_id_type_array);
		phone_ref_id_type.setString(refId);
		phone_ref_id_type.setType(prre);	
		personEmailInformationDatatype.addPhone_Information_Data(person_phone_data_type);
		}

		// The request body is complete here; it must be wrapped before the debug dump and the
		// call, which both read the outer request.
		change_home_contact_information_Request.setChange_Home_Contact_Information_Request(change_home_contact_information_RequestType);
		
		// The request is serialized for this log line only when the supplier is called, so large
		// requests cost nothing when debug is off.
		LOGGER.debug (()  ->   new StringBuilder("Change home contact information request :").append(WorkDayFullAggregationRequest.getWorkdayRequest(Change_Home_Contact_Information_Request.MY_QNAME, change_home_contact_information_Request)).toString());

		Date startDate = new Date();
		LOGGER.info (()  ->   new StringBuilder("Started delete home contact information request execution, time : ").append(startDate).toString());

		// Any failure of the SOAP call propagates as an exception before the end time is logged;
		// the converted response is used only for debug output.
		String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_home_contact_information_Request, null, 
				_workDayHumanResourceStub._getServiceClient(),"get_Change_Home_Contact_Information","urn:com.workday/bsvc/Human_Resources", 
				"urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));

		Date endDate = new Date();
		// Math.abs keeps the elapsed time non-negative even if the system clock moves backwards
		// between the two readings.
		long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
		// Converting to minutes truncates, so any call under one minute logs 0; for example 90,000
		// ms logs 1.
		long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);

		LOGGER.info (()  ->   new StringBuilder("Ended delete home contact information request execution, time : ").
						append(endDate).append(" , Total Time taken : ").append(diff).toString());
		LOGGER.debug (()  ->   new StringBuilder("delete home contact information Response : ").append(resp).toString());

	
	}

	/**
	 * Delete Work Email
	 * @param id
	 * @param workerType
	 * @param refIdList
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 * @param autoComplete
	 * @throws Exception
	 */
	private void deleteWorkEmail(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete) throws Exception {
		// An empty refIdList still sends a request with no email entries; a null list throws at
		// the loop before anything is sent.
		Change_Work_Contact_Information_Request change_Work_Contact_Information_Request = new Change_Work_Contact_Information_Request();
		Change_Work_Contact_Information_RequestType change_Work_Contact_Information_RequestType = new Change_Work_Contact_Information_RequestType();
		Change_Work_Contact_Information_Business_Process_DataType change_Work_Contact_Information_Business_Process_DataType = new Change_Work_Contact_Information_Business_Process_DataType();
		Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
		Person_Email_Information_DataType personEmailInformationDataType = new Person_Email_Information_DataType();
		
		LOGGER.debug (()  ->   new StringBuilder("Delete Work Contact Information for id Worker").append(id).toString());
		LOGGER.debug (()  ->   new StringBuilder("Reference Id's of contact data to be deleted : ").append(refIdList).toString());
		
		change_Work_Contact_Information_RequestType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
		change_Work_Contact_Information_RequestType.setChange_Work_Contact_Information_Data(change_Work_Contact_Information_Business_Process_DataType);
		change_Work_Contact_Information_Business_Process_DataType.setPerson_Reference(setPersonRefForContactInfoUpdate(id, workerType));
		change_Work_Contact_Information_Business_Process_DataType.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
		change_Work_Contact_Information_Business_Process_DataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
		person_contact_information_dataType.setPerson_Email_Information_Data(personEmailInformationDataType);
		// Replace_All is false, so the request carries only the entries listed below rather than
		// the worker's full email set.
		personEmailInformationDataType.setReplace_All(false);

		// each reference id becomes an email entry flagged for deletion
		for(String refId : refIdList) {
		Email_ReferenceReferenceEnumeration erre = new Email_ReferenceReferenceEnumeration();
		// Each reference id is sent as a WID-typed identifier, so refIdList must hold Workday IDs,
		// not other id kinds.
		erre.setEmail_ReferenceReferenceEnumeration("WID");
		Person_Email_DataType person_email_data_type = new Person_Email_DataType();
		Email_ReferenceObjectType email_ref_obj = new Email_ReferenceObjectType();
		Email_ReferenceObjectIDType[] email_ref_id_type_array = new Email_ReferenceObjectIDType[1];
		Email_ReferenceObjectIDType email_ref_id_type = new Email_ReferenceObjectIDType();
		
		person_email_data_type.setDelete(true);    
		person_email_data_type.setEmail_Reference(email_ref_obj);
		email_ref_id_type_array[0] = email_ref_id_type;
		email_ref_obj.setID(email_ref_id_type_array);
		email_ref_id_type.setString(refId);
		email_ref_id_type.setType(erre);	
		personEmailInformationDataType.addEmail_Information_Data(person_email_data_type);
		}

		change_Work_Contact_Information_Request.setChange_Work_Contact_Information_Request(change_Work_Contact_Information_RequestType);
		
		LOGGER.debug (()  ->   new StringBuilder("Change work contact information request :").append(WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, change_Work_Contact_Information_Request)).toString());

		Date startDate = new Date();
		LOGGER.info (()  ->   new StringBuilder("Started delete work contact information request execution, time : ").append(startDate).toString());

		// Any failure of the SOAP call propagates as an exception before the end time is logged;
		// the converted response is used only for debug output.
		String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_Work_Contact_Information_Request, null, 
				_workDayHumanResourceStub._getServiceClient(),"get_Change_Work_Contact_Information","urn:com.workday/bsvc/Human_Resources", 
				"urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Work_Contact_InformationInput"));

		Date endDate = new Date();
		long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
		long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);

		LOGGER.info(()  ->   new StringBuilder("Ended delete Work contact information request execution, time : ").
						append(endDate).append(" , Total Time taken : ").append(diff).toString());
		LOGGER.debug (()  ->   new StringBuilder("delete Work contact information Response : ").append(resp).toString());

	
	}

	
}
