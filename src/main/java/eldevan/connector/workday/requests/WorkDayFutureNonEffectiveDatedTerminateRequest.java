/*
 * Builds paged Get_Workers requests that select workers with future-dated termination events or
 * other listed business processes. The constructor reads the chunk size and response-group map
 * from the config and builds the business-process list once. Each getRequest call reloads the last
 * aggregation date and effective-date offset, then fills a shared request type and response filter
 * with criteria, as-of date, page and count. Because those objects are reused, building the next
 * page changes the request returned for the previous one, so each request should be sent before
 * the next is built.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

public class WorkDayFutureNonEffectiveDatedTerminateRequest implements WorkDayRequest
{
    
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger( WorkDayFutureNonEffectiveDatedTerminateRequest.class );
    
    private Get_Workers_RequestType workerRequestType = null;
    private Response_FilterType responseFilter = null;
    private Map<String, String> responseGroupMap = null;
    private boolean excludeInactiveWorkers = false;
    private ConnectorConfig config = null;
    /**
     * A missing or empty ChunkSize keeps this default of 100.
     */
    private int chunkCount = 100;      // configured chunk size, default to 100 (i.e 100 records per page)
    
    private Date lastAggregationDate = null;
    private Date currentTime = null;
    /**
     * Reloaded from EffectiveDateOffset on every getRequest call, and used for both the as-of date
     * and the delta criteria.
     */
    private int futureOffset = 0;
    /**
     * Filled once in the constructor, with termination events first and then additional processes.
     * A process listed in both sources appears twice.
     */
    private List<String> futureBusinessProcesses = new ArrayList<String>();
    
    public WorkDayFutureNonEffectiveDatedTerminateRequest( ConnectorConfig config, Date currentTime )
    {
        super();
        
        workerRequestType = new Get_Workers_RequestType();
        responseFilter = new Response_FilterType();
        this.config = config;
        // Must run after config is assigned, since it reads every list from config.
        prepareFutureBusinessProcessList();
        this.responseGroupMap = ( config.getAttribute( "Configure_Response_Group" ) != null ) ? ( Map<String, String> ) config.getAttribute( "Configure_Response_Group" )
            : new HashMap<String, String>();
        String chunk = config.getString( "ChunkSize" );
        if ( Util.isNotNullOrEmpty( chunk ) )
        {
            chunkCount = Util.atoi( chunk );
        }
        
        this.currentTime = currentTime;
        
    }
    
    @Override
    public Get_Workers_Request getRequest( int pageNumber )
    {
        // Runs before each page so every request uses the currently stored last aggregation date
        // and offset, not values captured at construction.
        setInitialParameters();
        return createFutureNonEffectiveDatedDeltaRequest( pageNumber );
    }
    
    /*
     * Builds the Get_Workers request for workers with future dated business processes
     * (termination events and configured additional business processes)
     */
    public Get_Workers_Request createFutureNonEffectiveDatedDeltaRequest( int pageNumber )
    {
        LOGGER.debug( ( ) -> "Creating request for Page " + pageNumber );
        Get_Workers_Request workerRequest = new Get_Workers_Request();
        
        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria( responseGroupMap, excludeInactiveWorkers );
        
        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter( responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames( config, "account" ), WorkDayCommonHelperUtility.getAPIversion( config.getString( "version" ) ) );

        /*
         * Set the As_Of_Effective_Date in current response_filter using the configured offset
         */
        responseFilter.setAs_Of_Effective_Date(  WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate( futureOffset,WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))).getTime() );  
        
        // The criteria object is passed in so the delta helper can add the future business-process
        // filter, built from the last aggregation date, offset, process list and current time.
        WorkDayDeltaAggregationRequests.setFutureNonEffectiveDatedDeltaRequest( WorkDayCommonHelperUtility.getServerTimeZone( config.getString( "ServerTimeZone" ) ), lastAggregationDate, futureOffset, futureBusinessProcesses, workerRequestCriteria, currentTime );
        WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable( config, workerRequestCriteria );
        
        // Transaction log data is requested alongside the worker data.
        workerResponseGroupType.setInclude_Transaction_Log_Data( true );
        
        //Setting page number    
        Page_type1 page_type = new Page_type1();
        
        BigDecimal page_num = new BigDecimal( pageNumber );
        
        // pageNumber is an integer, so scale 0 never changes the value; page 3 stays 3.
        page_num = page_num.setScale( 0, BigDecimal.ROUND_HALF_EVEN );
        
        page_type.setPage_type0( page_num );
        
        responseFilter.setPage( page_type );
        
        workerRequest.setGet_Workers_Request( workerRequestType );
        
        responseFilter.setPage( page_type );
        
        // Always set Request resource count to ChunkSize
        Count_type1 count_of_account = new Count_type1();
                
        // Every page asks for the same count, so with a chunk size of 100, page 2 covers the next
        // 100 records.
        BigDecimal count_per_page = new BigDecimal( chunkCount );
                
        count_per_page = count_per_page.setScale( 0, BigDecimal.ROUND_HALF_EVEN );
                
        count_of_account.setCount_type0( count_per_page );
                
        responseFilter.setCount( count_of_account );
        
        workerRequestType.setRequest_Criteria( workerRequestCriteria );
        workerRequestType.setResponse_Group( workerResponseGroupType );
        workerRequestType.setResponse_Filter( responseFilter );
        
        // Set again after the criteria, response group and filter are attached, so the returned
        // request carries the fully populated type.
        workerRequest.setGet_Workers_Request( workerRequestType );
        
        return workerRequest;
    }
    
    public void setInitialParameters()
    {
        
        // Set Last Aggregation Data information & Offset
        lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate( config );
        String effective_date_offset = config.getString( "EffectiveDateOffset" );
        // The offset string is parsed on every call, so a config change takes effect on the next
        // page built.
        futureOffset = Util.atoi( effective_date_offset );
        
    }
    
    public void prepareFutureBusinessProcessList()
    {
        List<String> futureTerminationEvents = null;
        
        // Configured values overrides default values. If skip is configured ignore it
        if ( !( config.getBoolean( "SKIP_FUTURE_TERMINATION_RECORDS" ) ) )
        {
            // A configured list replaces the default termination events entirely rather than being
            // merged with them.
            futureTerminationEvents = ( config.getAttribute( "Future_Termination_Events" ) != null )
                ? ( List<String> ) config.getAttribute( "Future_Termination_Events" )
                : WorkDayConstants.default_future_termination_events;
        }
        
        if ( !Util.isEmpty( futureTerminationEvents ) )
        {
            futureBusinessProcesses.addAll( futureTerminationEvents );
            // The variable is assigned on two paths, so the lambda needs this effectively final
            // copy.
            List<String> efffutureTerminationEvents = futureTerminationEvents;
            LOGGER.debug( ( ) -> "Future terminating events " + efffutureTerminationEvents );
        }
        
        // Additional processes are appended after termination events; termination events [A, B]
        // plus additional [C] give [A, B, C].
        if ( !Util.isEmpty( ( ( List<String> ) config.getAttribute( "Future_Data_Business_Process" ) ) ) )
        {
            LOGGER.debug( ( ) -> "Found Additional Future Data Business process Key " + ( ( List<String> ) config.getAttribute( "Future_Data_Business_Process" ) ) );
            futureBusinessProcesses.addAll( ( List<String> ) config.getAttribute( "Future_Data_Business_Process" ) );
        }
        
    }
    
}
