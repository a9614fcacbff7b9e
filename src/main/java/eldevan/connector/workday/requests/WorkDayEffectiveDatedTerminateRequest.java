/*
 * Builds paged Workday Get_Workers requests for a delta run, passing the server time zone, the
 * last aggregation date and a list of future termination events to a delta helper that fills the
 * request criteria. The constructor reads the configuration once for the termination events, the
 * response group map and the page size. Each getRequest call reloads the last aggregation date,
 * builds criteria and a response group through static helpers in other request classes, adds the
 * page number and count, and assembles the request. The request type and response filter objects
 * live in fields and are overwritten on every call rather than created anew. Every member reports
 * entry, exit and throws to a tracing aspect held in a static field.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 * One instance serves every page of a run, because getRequest takes only the page number and gets
 * everything else from fields set in the constructor.
 */
public class WorkDayEffectiveDatedTerminateRequest implements WorkDayRequest {
    private static final ConnectorLogger LOGGER;
    /**
     * Created once per instance and changed by each createEffectiveDatedDeltaRequest call, which
     * replaces its criteria, response group and filter.
     */
    private Get_Workers_RequestType workerRequestType = null;
    /**
     * Shared across calls, so the page and count written here replace those written by the
     * previous call.
     */
    private Response_FilterType responseFilter = null;
    /**
     * Taken from the Configure_Response_Group attribute, or an empty map when that attribute is
     * absent, and passed to both the criteria and response-group helpers.
     */
    private Map<String, String> responseGroupMap = null;
    /**
     * Not changed anywhere in this class, so criteria are built with false.
     */
    private boolean excludeInactiveWorkers = false;
    private ConnectorConfig config = null;
    /**
     * Records per page; stays 100 when ChunkSize is null or empty, otherwise whatever Util.atoi
     * returns for the string.
     */
    private int chunkCount = 100;
    /**
     * Null until setInitialParameters runs, and getRequest refreshes it before every build.
     */
    private Date lastAggregationDate = null;
    /**
     * Filled in the constructor from Future_Termination_Events, or from the WorkDayConstants
     * defaults when that attribute is unset.
     */
    private List<String> futureBusinessProcesses = new ArrayList();
    /**
     * Tracing aspect shared by all instances, created in the static block before any constructor
     * can run.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Static join point descriptors, one per traced member, filled by ajc$preClinit; _0 describes
     * static initialization and is passed to initLogger.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;

    public WorkDayEffectiveDatedTerminateRequest(ConnectorConfig configParam) {
        // Each traced member builds a join point from its descriptor and arguments, reports entry,
        // then reports either the exit or the throwable before rethrowing it unchanged.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this, configParam);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);
            this.workerRequestType = new Get_Workers_RequestType();
            this.responseFilter = new Response_FilterType();
            this.config = configParam;
            // Must come after the config assignment, since this method reads its attribute from
            // this.config.
            this.prepareFutureBusinessProcessList();
            // The cast is unchecked, so a value under this attribute that is not a Map fails here
            // with ClassCastException.
            this.responseGroupMap = (this.config.getAttribute("Configure_Response_Group") != null ? (Map)this.config.getAttribute("Configure_Response_Group") : new HashMap());
            String chunk_count = this.config.getString("ChunkSize");
            if (Util.isNotNullOrEmpty(chunk_count)) {
                // Example: ChunkSize "250" gives 250 records per page, while an empty string keeps
                // the default 100.
                this.chunkCount = Util.atoi(chunk_count);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        } catch (Throwable error) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, error);
            throw error;
        }
    }

    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, Conversions.intObject(pageNumber));

        Get_Workers_Request request;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Reloads the last aggregation date on every page, so each request uses the date the
            // configuration holds at that moment.
            this.setInitialParameters();
            Get_Workers_Request tracedRequest = request = this.createEffectiveDatedDeltaRequest(pageNumber);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, tracedRequest);
            return request;
        } catch (Throwable error) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, error);
            throw error;
        }
    }

    public Get_Workers_Request createEffectiveDatedDeltaRequest(int pageNumber) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_3, this, this, Conversions.intObject(pageNumber));

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // The message is built by a supplier that is itself traced like a method.
            LOGGER.debug(() -> {
                JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_6, null, null, Conversions.intObject(pageNumber));
                try {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                    String message;
                    String tracedMessage = message = "Creating request for Page " + pageNumber;
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, tracedMessage);
                    return message;
                } catch (Throwable lambdaError) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, lambdaError);
                    throw lambdaError;
                }
            });
            Get_Workers_Request workerRequest = new Get_Workers_Request();
            // Criteria and the response group come from the static helpers on
            // WorkDayFullAggregationRequest, fed the configured response groups, the account
            // schema attribute names and the API version.
            Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, this.excludeInactiveWorkers);
            Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(this.config, "account"), WorkDayCommonHelperUtility.getAPIversion(this.config.getString("version")));
            // The return value is not used; the helper is given the criteria object to fill, with
            // the server time zone, lastAggregationDate (null if none was loaded) and the
            // termination events.
            WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")), this.lastAggregationDate, this.futureBusinessProcesses, workerRequestCriteria);
            // May add an organization reference to the same criteria object, depending on
            // configuration.
            WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(this.config, workerRequestCriteria);
            Page_type1 page_type = new Page_type1();
            // Page as a scale-zero decimal with half-even rounding; an int already has scale zero,
            // so page 3 stays 3.
            BigDecimal page_num = new BigDecimal(pageNumber);
            page_num = page_num.setScale(0, 6);
            page_type.setPage_type0(page_num);
            this.responseFilter.setPage(page_type);
            workerRequest.setGet_Workers_Request(this.workerRequestType);
            this.responseFilter.setPage(page_type);
            Count_type1 count_of_account = new Count_type1();
            // Count per page taken from chunkCount, for example 100 by default or 250 when
            // ChunkSize is "250".
            BigDecimal count_per_page = new BigDecimal(this.chunkCount);
            count_per_page = count_per_page.setScale(0, 6);
            count_of_account.setCount_type0(count_per_page);
            this.responseFilter.setCount(count_of_account);
            // Turned off after the helper has built the group, so it overrides whatever the helper
            // set for transaction log data.
            workerResponseGroupType.setInclude_Transaction_Log_Data(false);
            // Criteria, group and filter are attached to the shared request type last, so the
            // returned request carries this call's page and count.
            this.workerRequestType.setRequest_Criteria(workerRequestCriteria);
            this.workerRequestType.setResponse_Group(workerResponseGroupType);
            this.workerRequestType.setResponse_Filter(this.responseFilter);
            workerRequest.setGet_Workers_Request(this.workerRequestType);
            Get_Workers_Request request = workerRequest;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, workerRequest);
            return request;
        } catch (Throwable error) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, error);
            throw error;
        }
    }

    public void setInitialParameters() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_4, this, this);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Reads the date from config through the helper; it runs from getRequest, not the
            // constructor, so a date changed during a run is picked up on the next page.
            this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(this.config);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
            return;
        } catch (Throwable error) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, error);
            throw error;
        }
    }

    public void prepareFutureBusinessProcessList() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_5, this, this);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Unchecked cast; the defaults apply only when the attribute is absent, not when it
            // holds an empty list.
            List futureTerminationEvents = (this.config.getAttribute("Future_Termination_Events") != null ? (List)this.config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
            LOGGER.debug(() -> {
                JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_7, null, null, futureTerminationEvents);
                try {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                    String message;
                    String tracedMessage = message = "Future terminating events " + futureTerminationEvents;
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, tracedMessage);
                    return message;
                } catch (Throwable lambdaError) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, lambdaError);
                    throw lambdaError;
                }
            });
            // Skips the add when Util.isEmpty reports the list empty; each call appends rather
            // than replaces, so a second call would list the events twice.
            if (!Util.isEmpty(futureTerminationEvents)) {
                this.futureBusinessProcesses.addAll(futureTerminationEvents);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable error) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, error);
            throw error;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the instance set in the static block, which is still null if called before that
        // block assigns it.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used by the tracing aspect.
    private static void ajc$preClinit() {
        Factory factory = new Factory("WorkDayEffectiveDatedTerminateRequest.java", WorkDayEffectiveDatedTerminateRequest.class);
        // Each descriptor records the member kind, modifiers, declaring type, parameter types and
        // names, and return type for the tracer.
        ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest"), 29);
        ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "eldevan.ConnectorConfig", "config", ""), 48);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRequest", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "int", "pageNumber", "", "workday.com.Get_Workers_Request"), 63);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createEffectiveDatedDeltaRequest", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "int", "pageNumber", "", "workday.com.Get_Workers_Request"), 68);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setInitialParameters", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "", "", "", "void"), 105);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "prepareFutureBusinessProcessList", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "", "", "", "void"), 111);
        // The two debug-message lambdas get descriptors too, so their supplier calls are traced as
        // methods.
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$0", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "int", "arg0", "", "java.lang.Object"), 70);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest", "java.util.List", "arg0", "", "java.lang.Object"), 116);
    }

    static {
        // Descriptors are built before the aspect instance and logger, because the error path and
        // initLogger both use ajc$tjp_0.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest");
        try {
            LOGGER = ConnectorLogger.getLogger(WorkDayEffectiveDatedTerminateRequest.class);
        } catch (Throwable error) {
            // An ExceptionInInitializerError passes straight through, while any other failure
            // still lets the aspect set up its logger before being rethrown.
            if (error instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError)error;
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
            throw error;
        }

        // On success the aspect's logger is set up with the static-initialization descriptor.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
    }
}
