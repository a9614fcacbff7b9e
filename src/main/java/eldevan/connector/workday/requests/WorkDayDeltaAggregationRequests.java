/*
 * Builds the transaction-log part of incremental worker requests in four forms: current or future
 * changes, each with or without an updated-time window. Each public set method makes calendars in
 * the server time zone and derives an effective window from the last aggregation date and today.
 * It runs both effective bounds through WorkDayFullAggregationRequest.updateTimeAsPerPst, then
 * wraps the window and the business-process references in one Transaction_Log_CriteriaType. That
 * criteria is appended to the caller's worker criteria. All four methods share
 * addTransactionLogsForBusinessProcesses, and each call appends one more criteria entry rather
 * than replacing any.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import workday.com.Effective_And_Updated_DateTime_DataType;
import workday.com.Transaction_Log_CriteriaType;
import workday.com.Transaction_Log_CriteriaTypeChoice_type0;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Transaction_Type_ReferencesType;
import workday.com.Worker_Request_CriteriaType;

/**
 * This class contains common methods for constructing different delta aggregation requests
 *
 */
public class WorkDayDeltaAggregationRequests {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayDeltaAggregationRequests.class);
    
    /**
     * This method constructs a non-effective dated delta aggregation criteria 
     * and adds it to the worker request criteria
     * 
     * @param serverTimeZone time zone of the server
     * @param lastAggDate date of last aggregation
     * @param pastEffectiveOffset the past day offset for effective from
     * @param deltaBusinessProcesses business processes for delta
     * @param workerRequestCriteria current worker request criteria
     * @param currentTime current date
     */
    public static void setNonEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, String pastEffectiveOffset, List<String> deltaBusinessProcesses, Worker_Request_CriteriaType  workerRequestCriteria, Date currentTime) {
        
        // The effective and updated pairs each get their own calendar, so moving one bound never
        // shifts another.
        Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar updated_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar updated_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        // The updated window keeps the exact last-aggregation instant and the caller's current
        // time, with no rounding to whole days.
        updated_from.setTime(lastAggDate);
        updated_through.setTime(currentTime);
        // The end-of-day value for today is computed with effective_through as the working
        // calendar; effective_through is set again to this value further down, so its state here
        // does not carry into the request.
        Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));

        // lastAggDate is replaced by the start of its day only after updated_from has copied the
        // exact instant. Swapping this line with the setTime above would silently widen the
        // updated window back to midnight.
        lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

        // With no offset the effective window starts at midnight of the last aggregation day. With
        // offset "3" and a last run on 10 March at 14:00, effective_from becomes 7 March 00:00. A
        // negative number would move the start forward instead.
        if(Util.isNotNullOrEmpty(pastEffectiveOffset)) {
            int past_offset = Util.atoi(pastEffectiveOffset);
            LOGGER.debug(() -> "Creating delta request using past effective offset : " + past_offset);            
            effective_from.setTime(lastAggDate);
            effective_from.add(Calendar.DAY_OF_MONTH, -past_offset);
        } else {
            LOGGER.debug(() -> "Past Effective offset is not provided");
            effective_from.setTime(lastAggDate);
        }
        
        // The effective window always ends at the end of the current server day, whatever time the
        // caller passed as currentTime.
        effective_through.setTime(currentAggregationDate);
        
        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
        localTransaction_Date_Range_Data.setUpdated_From(updated_from);
        localTransaction_Date_Range_Data.setUpdated_Through(updated_through);
        // Only the effective bounds pass through updateTimeAsPerPst; the updated bounds are used
        // as set above. Both effective calls come after every date calculation, so the adjustment
        // is applied to the final values.
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_from, serverTimeZone);
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_through, serverTimeZone);

        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);
        // The date range and the business-process references are combined into one criteria
        // object. Workday then filters transactions on both.
        Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();
        Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();
        Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();
        Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
        // Every reference built below is tagged with this business-process type, so each list
        // entry is read as a business-process name.
        localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
        LOGGER.debug(() -> "Business process list for delta aggregation ");
        // The reference list is filled before it is attached to the choice object. An empty or
        // missing process list leaves it with no references, but the criteria is still added.
        addTransactionLogsForBusinessProcesses(deltaBusinessProcesses, localType, localTransaction_Type_References);
        localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);
        localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
        localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);
        // This appends to the existing criteria, so calling this method twice on one request adds
        // two separate transaction-log filters.
        workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
    }
    
    /**
     * This method constructs an effective dated delta aggregation criteria 
     * and adds it to the worker request criteria
     * 
     * @param serverTimeZone time zone of the server
     * @param lastAggDate date of last aggregation
     * @param deltaBusinessProcesses business processes for delta
     * @param workerRequestCriteria current worker request criteria
     */
    public static void setEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, List<String> deltaBusinessProcesses, Worker_Request_CriteriaType  workerRequestCriteria) {
        
        // Unlike the non-effective variant, no updated-time window is built here, so only the
        // effective range limits the query.
        Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        // Today's end of day is taken with effective_through as the working calendar, before that
        // calendar receives its real value below.
        Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));

        lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

        // The window runs from midnight of the last aggregation day to the end of today. No past
        // offset applies, so a run on 10 March after one on 7 March covers 7 March 00:00 to 10
        // March end of day.
        effective_from.setTime(lastAggDate);
        
        effective_through.setTime(currentAggregationDate);
        
        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
        // Both bounds are adjusted only after they are fully set. This keeps the same order as the
        // other variants.
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_from, serverTimeZone);
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_through, serverTimeZone);

        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);
        Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();
        Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();
        Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();
        Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
        localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
        LOGGER.debug(() -> "Business process list for delta aggregation ");
        // The same helper fills the references; an empty list adds no process references.
        addTransactionLogsForBusinessProcesses(deltaBusinessProcesses, localType, localTransaction_Type_References);
        localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);
        localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
        localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);
        // This adds a new criteria entry alongside any the request already holds.
        workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
    }

    
    /**
     * This method constructs a non-effective dated delta aggregation criteria 
     * for future business processes and adds it to the worker request criteria
     * 
     * @param serverTimeZone time zone of the server
     * @param lastAggDate date of last aggregation
     * @param futureOffset future offset to be used
     * @param futureBusinessProcesses business processes for future delta
     * @param workerRequestCriteria current worker request criteria
     * @param currentTime current date
     */
    public static void setFutureNonEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, int futureOffset, List<String> futureBusinessProcesses, Worker_Request_CriteriaType  workerRequestCriteria, Date currentTime) {
        Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar updated_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar updated_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        // As in the current-change variant, the updated window uses the raw instants of the last
        // run and of currentTime.
        updated_from.setTime(lastAggDate);
        updated_through.setTime(currentTime);
        Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));

        lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

        // Starts today when terminations are requested, otherwise tomorrow
        effective_from.setTime(WorkDayCommonHelperUtility.getStartOfDay(effective_from, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone)));
        // contains is called on the list directly, so the list must not be null here. The match is
        // exact and case-sensitive, so only the literal "Terminate Employee" keeps the start at
        // today.
        if (!futureBusinessProcesses.contains("Terminate Employee")) {
            effective_from.add(Calendar.DAY_OF_MONTH,1);
        }
       
        // The end starts at today's end of day. It moves later only when a positive offset is
        // given.
        effective_through.setTime(currentAggregationDate);
        
        // A zero or negative offset leaves the end at today's end of day; with no termination in
        // the list, the start is then tomorrow, after the end. With offset 30 on 10 March,
        // effective_through becomes the end of 9 April.
        if(futureOffset > 0) {
            effective_through.add(Calendar.DAY_OF_MONTH, futureOffset);
            LOGGER.debug(() -> "Fetching future worker non effective dated delta till : " + effective_through.getTime());
        }
        
        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
        localTransaction_Date_Range_Data.setUpdated_From(updated_from);
        localTransaction_Date_Range_Data.setUpdated_Through(updated_through);
        // The effective bounds are adjusted after the offset is added, so the adjustment acts on
        // the final future date.
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_from, serverTimeZone);
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_through, serverTimeZone);

        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);
        Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();
        Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();
        Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();
        Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
        localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
        LOGGER.debug(() -> "Business process list for future non effective dated delta aggregation ");
        // Future process names become references with the same business-process type as the
        // current-change requests.
        addTransactionLogsForBusinessProcesses(futureBusinessProcesses, localType, localTransaction_Type_References);
        localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);
        localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
        localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);
        // This appends a future-change filter next to any current-change filter already added to
        // the same request.
        workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
    }


    /**
     * This method constructs an effective dated delta aggregation criteria for future business processes
     * and adds it to the worker request criteria
     * 
     * @param serverTimeZone time zone of the server
     * @param lastAggDate date of last aggregation 
     * @param futureOffset future offset to be used
     * @param futureBusinessProcesses future business processes for delta 
     * @param workerRequestCriteria current worker request criteria
     */
    public static void setFutureEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, int futureOffset, List<String> futureBusinessProcesses,
            Worker_Request_CriteriaType workerRequestCriteria) {

        Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
        Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through,
                WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));

        // The last aggregation date is reduced to midnight so the shifted window starts on a day
        // boundary.
        lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

        effective_from.setTime(lastAggDate);
        // Both ends move by the same offset, so the window keeps the length of last-run-to-today
        // and is pushed forward in time. Last run on 1 March, today 10 March and offset 5 give 6
        // March 00:00 through the end of 15 March.
        effective_from.add(Calendar.DAY_OF_MONTH, futureOffset);

        effective_through.setTime(currentAggregationDate);
        // Unlike the non-effective future variant, the offset is applied here without a positive
        // check. A negative value shifts the window into the past, and zero leaves it unshifted.
        effective_through.add(Calendar.DAY_OF_MONTH, futureOffset);

        Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();
        // The effective bounds are adjusted only after both are shifted by the offset.
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_from, serverTimeZone);
        WorkDayFullAggregationRequest.updateTimeAsPerPst(effective_through, serverTimeZone);

        localTransaction_Date_Range_Data.setEffective_From(effective_from);
        localTransaction_Date_Range_Data.setEffective_Through(effective_through);
        Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();
        Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();
        Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();
        Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
        localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
        LOGGER.debug(() -> "Business process list for future effective dated delta aggregation ");
        // An empty process list adds no references, but the criteria with its date range is still
        // appended.
        addTransactionLogsForBusinessProcesses(futureBusinessProcesses, localType, localTransaction_Type_References);
        localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);
        localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
        localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);
        workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
    }


    /**
     * This method adds transaction logs for different business processes required in delta aggregation
     * 
     * @param futureDataBusinessProcesses future data business processes for delta
     * @param localType Workday supported transaction log type 
     * @param localTransaction_Type_References transaction type reference to add on top of. 
     */
    public static void addTransactionLogsForBusinessProcesses(List<String> futureDataBusinessProcesses, Transaction_Log_TypeReferenceEnumeration localType, Transaction_Type_ReferencesType localTransaction_Type_References) {
        // An empty list leaves the passed reference collection untouched, and nothing is logged
        // beyond this check.
        if (!Util.isEmpty(futureDataBusinessProcesses)) {
            LOGGER.debug(() -> "Business processes for delta aggregation " + futureDataBusinessProcesses);
            for (String futureProcess : futureDataBusinessProcesses) {
                // The one localType instance is passed for every process, so all references share
                // the same type object. Each name is turned into a reference object by the helper.
                Transaction_Log_TypeObjectType localTransaction_Type_Reference_for_future = WorkDayCommonHelperUtility.getTransactionLogTypeObjectType(futureProcess, localType);
                
                LOGGER.debug(() -> futureProcess + " : Business process added for delta aggregation");
                // Names are added in list order with no check for duplicates, so a name listed
                // twice yields two references.
                localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_for_future);
            }
        }
    }
    
}
