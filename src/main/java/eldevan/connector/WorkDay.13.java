package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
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
import workday.com.Email_Core_DataType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Person_Contact_Information_DataType;
import workday.com.Person_Email_DataType;
import workday.com.Person_Email_Information_DataType;
import workday.com.Person_Phone_Information_DataType;

public class WorkDay extends AbstractConnector {
	private static final ConnectorLogger LOGGER;

	private Human_ResourcesServiceStub _workDayHumanResourceStub;

	/**
	 * This method makes the SOAP call for change Home Contact Information
	 */
	private void changeHomeContactInfo(final String id, final String workerType, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete, Map<String, Person_Phone_Information_DataType> changedContactPhone, Map<String, Person_Email_Information_DataType> changedContactEmail) throws Exception {
		LOGGER.debug(()->{return "Change_Home_Contact_Information for id Worker"+id;});

		Change_Home_Contact_Information_Request change_home_contact_information_request = null;
		// A home request is built and sent only when the home email or the home phone entry
		// carries at least one item. Otherwise the method does nothing. Both maps must hold an
		// entry under these keys; only that entry's data may be null or empty.
		if ((changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data() != null
				&& changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data().length > 0) ||
				(changedContactPhone.get("PHONE_HOME").getPhone_Information_Data() != null
				&& changedContactPhone.get("PHONE_HOME").getPhone_Information_Data().length > 0)) {
			change_home_contact_information_request = new Change_Home_Contact_Information_Request();
			Change_Home_Contact_Information_RequestType change_home_contact_information_requestType = new Change_Home_Contact_Information_RequestType();
			change_home_contact_information_requestType.setBusiness_Process_Parameters(this.getBusinessProcessParametersType(autoComplete));
			Change_Home_Contact_Information_Business_Process_DataType change_home_contact_information_business_process_dataType = new Change_Home_Contact_Information_Business_Process_DataType();
			change_home_contact_information_requestType.setChange_Home_Contact_Information_Data(change_home_contact_information_business_process_dataType);
			change_home_contact_information_business_process_dataType.setPerson_Reference(this.setPersonRefForContactInfoUpdate(id, workerType));
			change_home_contact_information_business_process_dataType.setEvent_Effective_Date(this.getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
			Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
			
			// Only the parts that changed are attached. A phone-only change sends the request with
			// no email element, and the reverse.
			if (changedContactPhone.get("PHONE_HOME").getPhone_Information_Data() != null
					&& changedContactPhone.get("PHONE_HOME").getPhone_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Phone_Information_Data(changedContactPhone.get("PHONE_HOME"));
			}
			
			
			
			if (changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data() != null
					&& changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Email_Information_Data(changedContactEmail.get("EMAIL_ADDRESS_HOME"));
			}
			change_home_contact_information_business_process_dataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
			change_home_contact_information_request.setChange_Home_Contact_Information_Request(change_home_contact_information_requestType);

			// The request variable starts as null and is reassigned, so it is not effectively
			// final. A lambda can only capture it through this final copy.
			final Change_Home_Contact_Information_Request effchange_home_contact_information_request = change_home_contact_information_request; 
			LOGGER.debug(()->{return "change home contact information request : "+ WorkDayFullAggregationRequest.getWorkdayRequest(Change_Home_Contact_Information_Request.MY_QNAME, effchange_home_contact_information_request); });
			Date startDate = new Date();
			LOGGER.info(()->{return "Started change home contact information request execution, time : "+startDate;});
			// The response is converted here only so the debug line below can log it. Nothing is
			// returned to the caller.
			String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_home_contact_information_request, null, _workDayHumanResourceStub._getServiceClient(), "get_Change_Home_Contact_Information", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));
			Date endDate = new Date();
			// Date follows the wall clock, so a clock change during the call could make the
			// difference negative. Math.abs keeps the logged duration non-negative.
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// The conversion truncates to whole minutes. For example, 90,000 ms logs as 1 and
			// anything under 60,000 ms logs as 0.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			
			LOGGER.info(()->{return "Ended change home contact information request execution, time : "+endDate + " , Total Time taken : "+diff;});
			final String effResp = resp; 
			LOGGER.debug(()->{return "change home contact information Response : "+effResp;});
		}

	}

	/**
	 * This method makes the SOAP call for change Work Contact Information
	 */
	private void changeWorkContactInfo(final String id, final String workerType, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete, Map<String, Person_Phone_Information_DataType> changedContactPhone, Map<String, Person_Email_Information_DataType> changedContactEmail) throws Exception {
		LOGGER.debug(()->{return "Change_Work_Contact_Information for id Worker"+id;});

		Change_Work_Contact_Information_Request change_work_contact_information_request = null;
		// Same rule as for home contact data, but for the work keys. A work request goes out only
		// if the work email or the work phone has items. Both maps must contain the work keys.
		if ((changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data() != null
				&& changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data().length > 0) ||
				(changedContactPhone.get("PHONE_WORK").getPhone_Information_Data() != null
				&& changedContactPhone.get("PHONE_WORK").getPhone_Information_Data().length > 0)) {
			change_work_contact_information_request = new Change_Work_Contact_Information_Request();
			Change_Work_Contact_Information_RequestType change_work_contact_information_requestType = new Change_Work_Contact_Information_RequestType();
			change_work_contact_information_requestType.setBusiness_Process_Parameters(this.getBusinessProcessParametersType(autoComplete));
			Change_Work_Contact_Information_Business_Process_DataType change_work_contact_information_business_process_dataType = new Change_Work_Contact_Information_Business_Process_DataType();
			change_work_contact_information_requestType.setChange_Work_Contact_Information_Data(change_work_contact_information_business_process_dataType);
			change_work_contact_information_business_process_dataType.setPerson_Reference(this.setPersonRefForContactInfoUpdate(id, workerType));
			change_work_contact_information_business_process_dataType.setEvent_Effective_Date(this.getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
			Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
			
			// Phone and email are attached independently, so an empty side is left out of the work
			// request.
			if (changedContactPhone.get("PHONE_WORK").getPhone_Information_Data() != null
					&& changedContactPhone.get("PHONE_WORK").getPhone_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Phone_Information_Data(changedContactPhone.get("PHONE_WORK"));
			}
			
			
			
			if (changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data() != null
					&& changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Email_Information_Data(changedContactEmail.get("EMAIL_ADDRESS_WORK"));
			}
			change_work_contact_information_business_process_dataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
			change_work_contact_information_request.setChange_Work_Contact_Information_Request(change_work_contact_information_requestType);

			// This final copy exists only so the debug lambda can capture a request that was first
			// assigned null.
			final Change_Work_Contact_Information_Request effchange_Work_Contact_Information_Request = change_work_contact_information_request;
			LOGGER.debug(()->{return "change work contact information request :"+ WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, effchange_Work_Contact_Information_Request); });
			Date startDate = new Date();
			LOGGER.info(()->{return "Started change work contact information request execution, time : "+startDate; });
			// As with the home change, the response is converted only for the debug log.
			String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_work_contact_information_request, null, _workDayHumanResourceStub._getServiceClient(), "get_Change_Work_Contact_Information", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Work_Contact_InformationInput"));
			Date endDate = new Date();
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// Truncated to whole minutes, so short calls log 0.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			
			LOGGER.info(()->{return "Ended change work contact information request execution, time : "+endDate + " , Total Time taken : "+diff; });
			final String effResp = resp; 
			LOGGER.debug(()->{return "change work contact information Response : "+effResp;});
		}

	}

	/**
	 * Adds one email address, with its usage data, to the given email information.
	 */
	private void addChangeEmailInfo(Person_Email_Information_DataType person_email_information_dataType, Boolean isPrimary, Boolean isPublic, String workOrHome, String emailAdd) {
		Person_Email_DataType person_email_dataType = new Person_Email_DataType();
		Email_Core_DataType email_core_dataType = new Email_Core_DataType();
		email_core_dataType.setEmail_Address(emailAdd);
		person_email_dataType.addEmail_Data(email_core_dataType);
		// The usage entry comes from the primary and public flags and the work-or-home type. Both
		// are stored on the same email entry as the address.
		person_email_dataType.addUsage_Data(this.getCommunication_Method_Usage_Information_DataType(isPrimary, isPublic, workOrHome));
		person_email_information_dataType.addEmail_Information_Data(person_email_dataType);
	}
}
