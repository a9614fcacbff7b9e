/*
 * Reads future-dated hires from Workday page by page and hands each one out as a map of attribute
 * values. hasNext loads the first page lazily through getAllWorkers, which builds the page request
 * from the delta request plus configured criteria. When a page runs out, hasNext moves to the next
 * one, and an empty page marks the future hire delta as done on the shared
 * WorkDayVariablesUtility. getObjectFromXMLResponse turns formatted XML into maps keyed by worker
 * id, flagging or dropping rescinded and corrected workers. next reshapes each map and merges in
 * any matching future termination record before returning it.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

/**
 * Each call to hasNext may trigger a web service call, so hasNext must be called before every
 * next; next reads the current iterator directly and does no fetching of its own.
 */
public class WorkDayFutureNonEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static final ConnectorLogger LOGGER;          
    
    /**
     * Builds the Get_Workers_Request for a given page number; supplied by the caller and kept for
     * the iterator's lifetime.
     */
    private WorkDayRequest deltaWorkerRequest;      
    /**
     * Event lists from config or constant defaults; they are passed to formatDeltROs on every next
     * call.
     */
    private List<String> futureHiringEvents;
    private List<String> futureTerminationEvents;
    /**
     * Taken from config with no default, so it may be null when the attribute is unset.
     */
    private List<String> futureDataBusinessProcesses;
    
    static{
        LOGGER = ConnectorLogger.getLogger(WorkDayFutureNonEffectiveDatedHireIterator.class);
    } 
	
	public WorkDayFutureNonEffectiveDatedHireIterator(final WorkDayRequest request, final Human_ResourcesServiceStub workDayHumanResourceStub,final ConnectorConfig config, final String xsltRequest,final WorkDayVariablesUtility workVariables) {                 
        super(WorkDayFutureNonEffectiveDatedHireIterator.LOGGER,workDayHumanResourceStub,xsltRequest, config, workVariables );
        this.deltaWorkerRequest = null; 
        this.futureHiringEvents = null;
        this.futureTerminationEvents = null;
        this.futureDataBusinessProcesses = null;
        
        this.deltaWorkerRequest = request;
        this.futureHiringEvents = new ArrayList<>();                
        this.futureTerminationEvents = new ArrayList<>();
        // addAll copies the configured list, or the default when the attribute is absent, into a
        // fresh ArrayList. Later changes to the config list therefore do not reach this iterator.
        this.futureHiringEvents.addAll((config.getAttribute("Future_Hire_Events") != null )? (List<String>)config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
        this.futureTerminationEvents.addAll((config.getAttribute("Future_Termination_Events") != null )? (List<String>)config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
        this.futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
        
    }
	
	/**
	 * Returns one page of workers keyed by id for the current pageCount, or null once
	 * stopIteration is set. The criteria from config are applied on top of the delta request
	 * before getWorkers sends it.
	 */
	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
	    Map<String, Map<String, Object>> workerList = null;
        Get_Workers_Request getWorkersRequest;    
        if ( !this.stopIteration.get()) {
            LOGGER.info(() -> new StringBuilder().append("Fetching Future Non Effective dated hire delta workers for page : ").append(this.pageCount).append("start time : ").append(new Date()).toString());
            getWorkersRequest = this.deltaWorkerRequest.getRequest(this.pageCount.get());
            WorkDayFullAggregationRequest.setCriteria(getWorkersRequest,this.config);
            workerList = this.getWorkers(getWorkersRequest, this.pageCount.get()); 
        }
        return workerList; 
      
	}

    /**
     * Lazily creates the iterator from the first page. It falls back to the next page only when
     * the current one is exhausted, and sets isFutureNonEffectiveHireDeltaDone when that next page
     * comes back empty.
     */
    @Override
    public boolean hasNext() {
        boolean hasNext = false;
        if(null == this.it) {
            Map<String, Map<String, Object>> workerList = this.getAllWorkers(); 
            // A null or empty first page is replaced by an empty map, so it is never null below.
            if ( workerList == null || workerList.size() == 0 ) {
                workerList = new HashMap<String, Map<String, Object>>(); 
            }
            it = workerList.values().iterator();
        }
        
        if (this.it.hasNext() ) {
            hasNext = true; 
        } else if (!it.hasNext()) {
            // iterateNextPage also assigns this.it, so the assignment here and inside it agree.
            this.it = this.iterateNextPage();
            hasNext = it.hasNext();
            if (!hasNext) {
                // This flag is the only signal to other code that the future hire delta has been
                // fully read.
                this.workDayVariables.isFutureNonEffectiveHireDeltaDone = true;
            }
            hasNext = it.hasNext();
        } else {
            hasNext = it.hasNext(); 
        }
        
            
        return hasNext; 
    }
    
    /**
     * Must follow a true hasNext; it takes the next map from the current page's iterator and
     * returns it after formatting.
     */
    @Override
    public Map<String, Object> next() {
        Map<String, Object> worker = null;
        worker = this.it.next();
        WorkDayCommonHelperUtility.processWorkerObject(worker, this.config, false);
        WorkDayCommonHelperUtility.formatEmployeeType(worker, this.config);                
        // Termination_Attributes falls back to the constant defaults when the config list is
        // empty. Dates are interpreted in the ServerTimeZone from config.
        worker = WorkDayCommonHelperUtility.formatDeltROs(worker, Util.isEmpty((List<String>) this.config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes: (List<String>) this.config.getAttribute("Termination_Attributes") , this.futureHiringEvents, this.futureTerminationEvents, this.futureDataBusinessProcesses, this.workdaySchema.getAttributeNames(), WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")));
        // Compared against the terminated worker ids already collected in this delta run.
        worker = WorkDayCommonHelperUtility.checkIfWorkerTerminatingAndConvertedToday(worker,this.workDayVariables.getTerminatedWorkerIDsInDelta());                                                    
        // Looks up a future termination record by the worker's FILENUMBER. Any keys it returns
        // overwrite the same keys on the worker.
        Map<String, Object> futurePastRecord = WorkDayCommonHelperUtility.checkIfFutureTerminatingWorkerHasFutureHiringRecord((String) worker.get("FILENUMBER"), this.workDayVariables, Util.isEmpty((List<String>) this.config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes: (List<String>) this.config.getAttribute("Termination_Attributes"));                 
        if ( !Util.isEmpty(futurePastRecord) ) {
            worker.putAll(futurePastRecord); 
        }        
        // These keys are internal markers and are stripped before the map is returned. The
        // IS_RESCINDED key set during parsing is a different key and is kept.
        if ( worker.containsKey("IS_RESCIND")) {
            worker.remove("IS_RESCIND");
        }
        if ( worker.containsKey("IS_CORRECTED")) {
            worker.remove("IS_CORRECTED");
        }
        if ( worker.containsKey("FUTURE_ACTION_DESCRIPTION")) {
            worker.remove("FUTURE_ACTION_DESCRIPTION");
        }
        final Map<String, Object> effObj = worker; 
        LOGGER.debug(() -> new StringBuilder().append("Worker object ").append(effObj).toString());
        if (worker != null) { 
            this.remove();
        } 
        return worker;
    }

    /**
     * Fetches the page for the current pageCount. A null or empty page yields an empty iterator
     * rather than null, which lets hasNext call hasNext on it safely.
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> wlist = this.getAllWorkers();
        this.it = !Util.isEmpty(wlist) ? new ArrayList<Map<String, Object>>(wlist.values()).iterator() : new ArrayList<Map<String, Object>>().iterator();
        return this.it;       
    }
    
    /**
     * Streams the XML with StAX, collecting attribute values per object element. Only objects that
     * survive the rescind check and carry the native identity are returned. A repeated id
     * overwrites the earlier entry in the map.
     */
    @Override
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(final String formattedXmlResponse) throws Exception {
        LOGGER.diag(() -> new StringBuilder().append("formattedXmlResponse in future hire : ").append(formattedXmlResponse).toString());
        final Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
        Map<String, Object> object = null;
        final XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities from the response
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            final XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            // Events are compared by number: 1 is START_ELEMENT, 2 is END_ELEMENT and 4 is
            // CHARACTERS, as defined by XMLStreamConstants.
            int eventType = xmlr.getEventType();
            // Text accumulates across CHARACTERS events and is reset at every end tag, so content
            // holds only the text since the previous end tag.
            StringBuilder chars = new StringBuilder();
            String id = null;
            String property = null;
            String element = null;
            List<String> values = null;
            // Stays true for the rest of the response once any attribute named WORKER_WID has been
            // seen. It is not reset per object.
            boolean widFound = false;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                    case 1: {
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            object = new HashMap<String, Object>();
                            // getAttributeValue returns null when the object has no id attribute,
                            // which leads to the WORKER_WID fallback below.
                            id = xmlr.getAttributeValue("", "id");
                            
                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            // A fresh list per attribute collects its value children. The
                            // attribute is stored as a list only if at least one value was read.
                            values = new ArrayList<String>();
                            if (!widFound && "WORKER_WID".equals(property)) {
                                widFound = true;
                            }
                        }
                        continue;
                    }
                    case 2: {
                        element = xmlr.getLocalName();
                        final String content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(element)) {
                            // Multi-valued attributes win: for example, values A and B become the
                            // list [A, B]. Otherwise text " x " inside the attribute is stored as
                            // the trimmed string "x".
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                // Empty content is only logged, not stored, so the attribute is
                                // absent from the map.
                                if (!Util.isNotNullOrEmpty(content)) {
                                    final String effId = id;
                                    final String effectiveProperty = property;
                                    final String effectiveProperty2 = property;
                                    LOGGER.debug(() -> new StringBuilder().append("For Worker Id [").append(effId).append("] unable to fetch Attribute [").append(effectiveProperty).append("] Please check provided XPATH or check whether worker [").append(effId).append("] have permission to access [").append(effectiveProperty2).append("]").toString());
                                }
                                if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
                                    object.put(property, content);
                                }
                            }
                            continue;
                        }
                        if ("object".equals(element)) {
                            object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, this.workdaySchema, config);
                            
                            // The rescind check uses the server time zone and the
                            // EffectiveDateOffset from config, converted to an integer.
                            if ( WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object, WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")), Util.otoi(this.config.getString("EffectiveDateOffset")))) {                            
                                // With pulling enabled, a rescinded hire is kept, recorded on the
                                // shared variables and flagged IS_RESCINDED. Otherwise the object
                                // is discarded.
                                if(this.workDayVariables.isPullRescindedHires()) {
                                    final String workerId = id;
                                    LOGGER.debug(() -> new StringBuilder().append("Future hiring Worker is rescinded : ").append(workerId).toString());
                                    this.workDayVariables.addRescindedHires(id);
                                    object.put("IS_RESCINDED", true);
                                }
                                else {
                                    object = null;
                                }                            
                            }
                            // An object without an id is keyed by its own WORKER_WID value, or by
                            // the literal "WORKER_WID" when it has none, if that attribute was seen
                            // anywhere earlier.
                            if (Util.isNullOrEmpty(id) && widFound) {
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<String, Object>();
                                }
                                Object wid = object.get("WORKER_WID");
                                id = (wid != null) ? wid.toString() : "WORKER_WID";
                            }
                            // An empty or discarded object, or one lacking the schema's native
                            // identity, is not added to the result.
                            if (!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object,this.workdaySchema) ) {
                                // addRequiredIds is a no-op in this class, so only retVal records
                                // the id.
                                this.addRequiredIds(id);
                                retVal.put(id, object);
                            }                            
                        }
                        else if ("value".equals(element)) {
                            // Each value element's trimmed text is appended to the list of the
                            // enclosing attribute.
                            values.add(content);
                            continue;
                        }
                        continue;
                    }
                    case 4: {
                        chars.append(xmlr.getText());
                        continue;
                    }
                }
            }
        }
        catch (XMLStreamException e) {
            // The parse error is logged and rethrown, so a malformed page fails the whole call
            // instead of returning partial results.
            LOGGER.error(() -> e);
            throw e;
        }
        return retVal;
    }    
    
    // No customization is applied to future hires
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
                
    }

    // Future hires do not track required ids
    @Override
    protected void addRequiredIds(String id) {
    
    }
    
}
