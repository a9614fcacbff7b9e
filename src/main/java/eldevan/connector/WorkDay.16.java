package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogTracing;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import workday.com.Contingent_Worker_Reference_DataType;
import workday.com.Employee_ReferenceType;
import workday.com.External_Integration_ID_Reference_DataType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.IDType;
import workday.com.Validation_FaultMsg;
import workday.com.Workday_Account_for_Worker_DataType;
import workday.com.Workday_Account_for_Worker_Update;
import workday.com.Workday_Account_for_Worker_UpdateType;
import workday.com.Workday_Common_Header;
import workday.com.Worker_ReferenceType;
import workday.com.Worker_ReferenceTypeChoice_type0;

/**
 * This class implements a connector for WorkDay
 */
@LogTracing
public class WorkDay extends AbstractConnector {

	private Human_ResourcesServiceStub _workDayHumanResourceStub;

	/** The logger object */
	private static final ConnectorLogger LOGGER = ConnectorLogger.get(WorkDay.class);

	
	/**
	 * Sets the Workday User_Name from the USERID attribute for the worker with the given WD-EMPLID
	 * integration ID. Errors are logged and written into the items' results rather than thrown.
	 */
	private void updateWorkerUserID(String id, List<Item> items,
			String employeeID) throws ConnectorException {
		final String userId = id; 
		Map attrs = eldevan.Util.getMapFromItemsList(items);
		Workday_Account_for_Worker_DataType workdayAccountForWorkerData = new Workday_Account_for_Worker_DataType();

		try
		{
			Object userName = attrs.get("USERID");
        	// A multi-valued USERID uses only its first entry. An empty list or a non-String value
        	// throws inside the try and is reported on the items as a failure.
        	if (userName instanceof List) {
        		List userNames = (List)userName;
        		userName = userNames.get(0);
        		workdayAccountForWorkerData.setUser_Name((String)userName);
        	} else workdayAccountForWorkerData.setUser_Name((String)userName);

        	// Lambdas need an effectively final copy, since userName is reassigned above.
        	final Object effName = userName;
			LOGGER.debug(() -> "Updating User_Name: " + effName + " for id: " + userId);

			External_Integration_ID_Reference_DataType externalIntegrationIDReferenceData = new External_Integration_ID_Reference_DataType();
			IDType id_Type_Employee_Reference_Type = new IDType();

			id_Type_Employee_Reference_Type.setSystem_ID("WD-EMPLID");
			id_Type_Employee_Reference_Type.setString(id);

			externalIntegrationIDReferenceData.setID(id_Type_Employee_Reference_Type);

			// Going to be either Employee_ID or Contingent_Worker_ID
			Worker_ReferenceTypeChoice_type0 workerReferenceTypeChoiceType0 = new Worker_ReferenceTypeChoice_type0();

			LOGGER.debug(() -> "Setting worker reference for workday emplyee type " + employeeID + " for id: " + userId);
			// Any value other than "Employee_ID" builds a contingent worker reference.
			if ("Employee_ID".equals(employeeID)) {
				Employee_ReferenceType employeeReferenceType = new Employee_ReferenceType();
				employeeReferenceType.setIntegration_ID_Reference(externalIntegrationIDReferenceData);
				workerReferenceTypeChoiceType0.setEmployee_Reference(employeeReferenceType);
			} else {
				Contingent_Worker_Reference_DataType contingentWorkerReferenceDataType = new Contingent_Worker_Reference_DataType();
				contingentWorkerReferenceDataType.setIntegration_ID_Reference(externalIntegrationIDReferenceData);
				workerReferenceTypeChoiceType0.setContingent_Worker_Reference(contingentWorkerReferenceDataType);
			}

			Worker_ReferenceType workerReferenceType = new Worker_ReferenceType();
			workerReferenceType.setWorker_ReferenceTypeChoice_type0(workerReferenceTypeChoiceType0);

			/* Workday Account ************************************************/
			Workday_Account_for_Worker_UpdateType workdayAccountForWorkerUpdateType = new Workday_Account_for_Worker_UpdateType();
			workdayAccountForWorkerUpdateType.setWorkday_Account_for_Worker_Data(workdayAccountForWorkerData);
			workdayAccountForWorkerUpdateType.setWorker_Reference(workerReferenceType);

			Workday_Account_for_Worker_Update workdayAccountForWorkerUpdate = new Workday_Account_for_Worker_Update();
			workdayAccountForWorkerUpdate.setWorkday_Account_for_Worker_Update(workdayAccountForWorkerUpdateType);
			
			Date startDate = new Date();
			LOGGER.info(()->"Started update workday account request execution, time : " + startDate);
			_workDayHumanResourceStub.update_Workday_Account(workdayAccountForWorkerUpdate,
					(Workday_Common_Header) SoapServiceInvokeUtility.getWorkdayCommonHeaderAsPerVersion(config));
			Date endDate = new Date();
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// Truncates to whole minutes, so 90,000 ms logs as 1 and any call under a minute logs
			// as 0.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			LOGGER.info(()->"Ended update workday account request execution, time : " + endDate + " , Total Time taken : "+ diff);
		}
		catch(Exception e) {
			LOGGER.error(()->"Exception occurred", e);
			// Only a failed Employee_ID-style attempt is retried as a contingent worker, so
			// recursion stops after at most one extra call.
			if (e instanceof Validation_FaultMsg && !employeeID.equals("Contingent_Worker_ID")) {
				
				Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e;
				if (valFaultExc.getFaultMessage() != null &&
						valFaultExc.getFaultMessage().getValidation_Fault() != null &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error().length > 1 &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[1] != null &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[1].getMessage() != null)
				{
					// Only the second validation error's text decides the retry; any other message
					// or shape of fault fails the items.
					if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[1].getMessage().
							contains("Employee Reference Integration ID does not exist"))
					{
						LOGGER.debug(()->"Using Contingent_Worker_IDwhile updating data");
						// The retry rebuilds the whole request, and if it fails, that call sets
						// the item results itself.
						updateWorkerUserID(id, items, "Contingent_Worker_ID");
					}
					else
					{
						LOGGER.error(()->e.getMessage(), e);
						setItemResult(items, e);
					}
				}
				else 
				{
					LOGGER.error(()->e.getMessage(), e);
					setItemResult(items, e);
				}
			}
			else 
			{
				LOGGER.error(()->e.getMessage(), e);
				setItemResult(items, e);
			}
		

		}
	}

	/**
	 * Put the given exception in a result into each of the given items.
	 *
	 * @param  items  The Items on which to log the exception.
	 * @param  e      The Exception to log.
	 */
	private void setItemResult(List<Item> items, Exception e) {
		// One Result instance is shared by every item.
		Result result = new Result(Result.Status.Failed);
		WorkDayExceptionHandler.exceptionBucketing(e, result);
		
		// With no items, the failure is only logged.
		if (!Util.isEmpty(items)) {
			Iterator itemItr = items.iterator();
			while (itemItr.hasNext()) {
				Item item = (Item)itemItr.next();
				item.setResult(result);
			}
		}
	}
}
