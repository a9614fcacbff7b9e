package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Maintain_Contact_Information_for_Person_Event_Request;
import workday.com.Person_Email_Information_DataType;
import workday.com.Person_Phone_Information_DataType;
import workday.com.Validation_FaultMsg;
import workday.com.Workday_Common_Header;

public class WorkDay extends AbstractConnector {
	
	/** Logger **/
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);

	/** Workday Human Resource Client Library Variable **/
	private Human_ResourcesServiceStub _workDayHumanResourceStub;
	
	/**
	 * Update the phone and email attributes of the worker
	 * 
	 * @param id
	 *            - Id of the account
	 * @param items
	 *            - List of item attributes
	 * @param workerType
	 *            - Type of Worker
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 *            - effective date
	 * @param autoComplete
	 *            - auto complete
	 * @throws ConnectorException
	 */
	private void updateWorkerPhoneAndEmail(String id, List<Item> items, String workerType,
			Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) throws ConnectorException {
		try {
			boolean add_only = false;
			boolean replace_All = false;
			// Add mode comes only from the first item's operation, so the items are assumed to
			// share one operation. An empty list throws here and is recorded through the generic
			// catch.
			if (items.get(0).getOperation().equals(Item.Operation.Add)) {
				add_only = true;
			}
			final Map<String, Object> attrMap = eldevan.Util.getMapFromItemsList(items);
			// Only the first value counts, and Boolean.valueOf gives true only for "true" in any
			// case. "yes" or "1" gives false.
			if (attrMap.containsKey("replace_All")) {
				List tempList = (List) attrMap.get("replace_All");
				if(!Util.isEmpty(tempList)) {
					String tempString = (String) tempList.get(0);
					replace_All = Boolean.valueOf(tempString).booleanValue();
				}
			}
			LOGGER.debug(() -> {
				return "Updating attributes " + attrMap;
			});

			// Runs before either request path is chosen, so both paths build from the adjusted
			// map.
			replaceDummyPhoneAttributes(attrMap, existingAccount, add_only);
			String version = WorkDayCommonHelperUtility.getWorkdayAPIVersion(config);
			// The change-contact APIs are used only when the version is not v24.1 and the flag is
			// set. Otherwise one maintain_Contact_Information call carries everything.
			if (!(version.equalsIgnoreCase("v24.1")) && config.getBoolean("useChangeContactInfoAPI")) {
				// Phone and email changes are built once and shared by the home and work calls
				// below.
				Map<String, Person_Phone_Information_DataType> changedContactPhone = changeContactPhone(attrMap, existingAccount, add_only, replace_All);
				Map<String, Person_Email_Information_DataType> changedContactEmail = changeContactEmail(attrMap, add_only, replace_All);
				// Home and work are checked separately, so one update can send both requests, or
				// neither if no listed attribute is present.
				if (WorkDayConstants.validHomeUpdateAttr.stream().anyMatch(attr -> attrMap.containsKey(attr))) {
					changeHomeContactInfo(id, workerType, existingAccount, effectiveDateForUpdate, autoComplete, changedContactPhone, changedContactEmail);
				}
				if (WorkDayConstants.validWorkUpdateAttr.stream().anyMatch(attr -> attrMap.containsKey(attr))) {
					changeWorkContactInfo(id, workerType, existingAccount, effectiveDateForUpdate, autoComplete, changedContactPhone, changedContactEmail);
				}
			} else {
				Maintain_Contact_Information_for_Person_Event_Request updateRequest = getUpdateEmailAndPhoneRequest(id, workerType, existingAccount, effectiveDateForUpdate, autoComplete, attrMap, add_only, replace_All);
				LOGGER.debug(() -> {
					return "Maintain Contact Information Request : " + WorkDayFullAggregationRequest.getWorkdayRequest(Maintain_Contact_Information_for_Person_Event_Request.MY_QNAME, updateRequest);
				});
				Date startDate = new Date();
				LOGGER.info(() -> {
					return "Started update email, phone request execution, time : " + startDate;
				});
				_workDayHumanResourceStub.maintain_Contact_Information(updateRequest, (Workday_Common_Header) SoapServiceInvokeUtility.getWorkdayCommonHeaderAsPerVersion(config));
				Date endDate = new Date();
				long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
				// Truncates to whole minutes: 119,999 ms logs 1, and anything under 60,000 ms logs
				// 0.
				long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
				LOGGER.info(() -> {
					return "Ended update email, phone request execution, time : " + endDate + " , Total Time taken : " + diff;
				});
			}
		} catch (Validation_FaultMsg valFaultExc) {
			// Each level of the fault can be null, and only the first validation error is
			// inspected.
			if(valFaultExc.getFaultMessage() != null && 
					valFaultExc.getFaultMessage().getValidation_Fault() != null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null && 
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage() != null) {
				if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage().contains(" is not a valid ID value for type = 'Employee_ID'")) {
					// The id is not an employee id, retry as a contingent worker
					LOGGER.debug( () -> {return "Using Contingent_Worker_IDwhile updating data";});
					// Retries once with the contingent type. The retry handles and records its own
					// failures, and it recurses again only if its fault still names Employee_ID.
					updateWorkerPhoneAndEmail(id, items, "Contingent_Worker_ID", existingAccount, effectiveDateForUpdate, autoComplete);
				} else {
					LOGGER.error( () -> {return valFaultExc.getMessage();}, valFaultExc);
					setItemResult(items, valFaultExc);
				}
			} else {
				LOGGER.error( () -> {return valFaultExc.getMessage();}, valFaultExc );
				setItemResult(items, valFaultExc);
			}
		} catch (Exception e) {
			WorkDayExceptionHandler.checkingWorkdayNonThrowableException( e );
			setItemResult(items, e);
		}
	}

	/**
	 * Delete all the email records on the Employee call
	 * 
	 * @param id
	 *            - Id of the account
	 * @param items
	 *            - List of item attributes
	 * @param workerType
	 *            - Type of Worker
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 *            - effective date
	 * @param autoComplete
	 *            - auto complete
	 * @throws Exception
	 */
	private void deleteAllEmailRecord(String id, List<Item> items, String workerType,
			Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) throws Exception {
		// Matching is a case-insensitive substring of the item name. A name containing both "home"
		// and "work" triggers both blocks.
		if (items.stream().anyMatch(i -> i.getName().toLowerCase().contains("Home".toLowerCase()))) {
			List<String> refIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_HOME_WID");
			if (!Util.isEmpty(refIdList)) {
				LOGGER.debug(() -> {
					return "Deleting all additional home email records. Id : " + id + "Worker Type" + workerType;
				});
				// Additional records are deleted before the primary one.
				deleteHomeEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				// Clearing the list held in existingAccount keeps later reads of the same map from
				// reusing the deleted references.
				refIdList.clear();
			}
			// Only null is tested here, so an empty primary list still reaches deleteHomeEmail.
			if (existingAccount.get("PRIMARY_EMAIL_HOME_WID") != null) {
				LOGGER.debug(() -> {
					return "Deleting primary home email record Id : " + id + "Worker Type" + workerType;
				});
				refIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_HOME_WID");
				deleteHomeEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				refIdList.clear();
			}
		}
		if (items.stream().anyMatch(i -> i.getName().toLowerCase().contains("Work".toLowerCase()))) {
			List<String> refIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_WORK_WID");
			if (!Util.isEmpty(refIdList)) {
				LOGGER.debug(() -> {
					return "Deleting all additional work email records  Id : " + id + "Worker Type" + workerType;
				});
				deleteWorkEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				refIdList.clear();
			}
			// Only null is tested here, so an empty primary list still reaches deleteWorkEmail.
			if (existingAccount.get("PRIMARY_EMAIL_WORK_WID") != null) {
				LOGGER.debug(() -> {
					return "Deleting primary work email record Id : " + id + "Worker Type" + workerType;
				});
				refIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_WORK_WID");
				deleteWorkEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				refIdList.clear();
			}
		}
	}
}
