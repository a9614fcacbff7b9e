/*
 * Pages through the workers returned by a delta request, turning each page's formatted XML
 * response into worker maps keyed by id and handing them out one at a time. hasNext lazily loads
 * the first page through getAllWorkers and fetches the next page once the current iterator runs
 * out; reaching an empty page marks the future non-effective dated terminate delta as done in the
 * shared variables. getObjectFromXMLResponse parses object, attribute and value elements with a
 * StAX reader, applies organization and rescind or correction checks, and records the ids it
 * keeps. next then formats each worker, registers it as future terminating and strips helper keys
 * before returning it.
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
import javax.xml.stream.XMLStreamConstants;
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
 * Iterates over workers with future non-effective dated terminations during delta aggregation.
 */
public class WorkDayFutureNonEffectiveDatedTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureNonEffectiveDatedTerminateIterator.class);
    /**
     * Builds the Get_Workers_Request for a given page number; the iterator passes it the current
     * pageCount on every fetch.
     */
    private WorkDayRequest deltaWorkerRequest = null;

    /**
     * Configured event and business process lists, passed to formatDeltROs in next to classify
     * each worker's pending actions.
     */
    private List<String> futureHiringEvents = null;
    private List<String> futureTerminationEvents = null;
    private List<String> futureDataBusinessProcesses = null;

    /**
     * Constructor
     *
     * @param request                  request used to fetch the workers
     * @param workDayHumanResourceStub WorkDay Human Resources service stub
     * @param config                   Connector Configuration
     * @param xsltRequest              XSLT Name which needs to be applied on Response XML
     * @param workVariables            Variable Utility Class Instance
     */
    public WorkDayFutureNonEffectiveDatedTerminateIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) {
        super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
        this.deltaWorkerRequest = request;
        this.futureHiringEvents = new ArrayList<>();
        this.futureTerminationEvents = new ArrayList<>();
        // The configured hire events are copied into this iterator's own list, falling back to the
        // defaults from WorkDayConstants when the attribute is absent; termination events follow
        // the same rule below.
        this.futureHiringEvents.addAll(
                config.getAttribute("Future_Hire_Events") != null
                        ? (List<String>) config.getAttribute("Future_Hire_Events")
                        : WorkDayConstants.default_future_hire_events);
        this.futureTerminationEvents.addAll(
                config.getAttribute("Future_Termination_Events") != null
                        ? (List<String>) config.getAttribute("Future_Termination_Events")
                        : WorkDayConstants.default_future_termination_events);
        // Unlike the two event lists, this is taken without a default, so it can be null when the
        // attribute is not configured.
        this.futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
    }

    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        Map<String, Map<String, Object>> workers = null;
        // Once stopIteration is set this returns null, which hasNext and iterateNextPage both
        // treat as an empty page.
        if (!this.stopIteration.get()) {
            LOGGER.info(() -> "Fetching Future Non Effective dated terminate delta workers for page : " + this.pageCount + "start time : " + new Date());

            // The current pageCount value selects which page the request asks for.
            Get_Workers_Request getWorkerRequestContainer = this.deltaWorkerRequest.getRequest(this.pageCount.get());
            // set the request criteria
            WorkDayFullAggregationRequest.setCriteria(getWorkerRequestContainer, this.config);
            // getWorkers sends the request and returns the parsed map, built by
            // getObjectFromXMLResponse below.
            workers = this.getWorkers(getWorkerRequestContainer, this.pageCount.get());
        }
        return workers;
    }

    @Override
    public boolean hasNext() {
        // Only the first call loads a page here; later pages are loaded by iterateNextPage once
        // the current iterator is exhausted.
        if (null == this.it) {
            Map<String, Map<String, Object>> workerMap = this.getAllWorkers();
            workerMap = ((Util.isEmpty(workerMap)) ? new HashMap<>() : workerMap);
            this.it = workerMap.values().iterator();
        }
        // if iterator has more entries return true
        if (this.it.hasNext()) {
            return true;
        }
        else if (!this.it.hasNext()) {
            // For example, if page 1 holds two workers, the third hasNext call fetches page 2; if
            // that page is empty, the flag below is set and false is returned.
            this.it = iterateNextPage();
            if (!this.it.hasNext()) {
                // If here then this is last page and iterator is also completed, mark this delta as done.
                this.workDayVariables.isFutureNonEffectiveTerminateDeltaDone = true;
            }
            return this.it.hasNext();
        }
        else {
            return this.it.hasNext();
        }
    }

    @Override
    public Map<String, Object> next() {
        // Throws NoSuchElementException if called after hasNext has returned false, since both
        // possible iterators are plain collection iterators.
        Map<String, Object> worker = this.it.next();
        WorkDayCommonHelperUtility.processWorkerObject(worker, this.config, false);

        WorkDayCommonHelperUtility.formatEmployeeType(worker, this.config);

        // Termination attributes fall back to the defaults when the configured list is empty or
        // absent; the map returned by formatDeltROs replaces the worker for all later steps.
        worker = WorkDayCommonHelperUtility.formatDeltROs(worker,
                Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes : (List<String>) config.getAttribute("Termination_Attributes"),
                this.futureHiringEvents, this.futureTerminationEvents, this.futureDataBusinessProcesses, workdaySchema.getAttributeNames(), WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));
        // Registered under its FILENUMBER attribute before the helper keys below are removed.
        workDayVariables.addFutureTerminatingWorker((String) worker.get("FILENUMBER"), worker);
        // Removing additional attributes before returning worker.
        if (worker.containsKey("IS_RESCIND")) {
            worker.remove("IS_RESCIND");
        }
        if (worker.containsKey("IS_CORRECTED")) {
            worker.remove("IS_CORRECTED");
        }
        if (worker.containsKey("FUTURE_ACTION_DESCRIPTION")) {
            worker.remove("FUTURE_ACTION_DESCRIPTION");
        }
        Map<String, Object> effObj = worker;
        LOGGER.debug(() -> "Worker object " + effObj);
        if (null != worker) {
            this.remove();
        }
        return worker;
    }

    /**
     * Get the next page of the worker iterator.
     *
     * @return Next page of worker iterator, empty if there are no more pages
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workerMap = this.getAllWorkers();
        // The map's values are copied into a list, and a null or empty map yields an empty
        // iterator, so callers can always call hasNext on the result.
        this.it = (!Util.isEmpty(workerMap)) ? new ArrayList<Map<String, Object>>(workerMap.values()).iterator() : new ArrayList<Map<String, Object>>().iterator();
        return this.it;
    }

    @Override
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        LOGGER.diag(() -> "formattedXmlResponse : " + formattedXmlResponse);

        Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
        Map<String, Object> object = null;

        String element = null;
        String id = null;
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // Entity and DTD processing are turned off so declarations inside the response text are
        // not acted on.
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader xmlr;
        try {
            xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            // Text can arrive in several CHARACTERS events, so it is accumulated here and cleared
            // at every end element.
            StringBuilder chars = new StringBuilder();
            String property = null;
            List<String> values = null;
            boolean widFound = false;
            String widValue = null;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    element = xmlr.getLocalName();
                    if ("object".equals(element)) {
                        // Each object element starts a fresh map and resets the WORKER_WID
                        // tracking, so one worker's id never leaks into the next.
                        object = new HashMap<String, Object>();
                        id = xmlr.getAttributeValue("", "id");
                        widFound = false;
                        widValue = null;
                    }
                    else if ("attribute".equals(element)) {
                        property = xmlr.getAttributeValue("", "name");
                        // Each attribute element starts its own value list, filled by any nested
                        // value elements.
                        values = new ArrayList<String>();
                        if (!widFound && "WORKER_WID".equals(property)) {
                            widFound = true;
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    element = xmlr.getLocalName();
                    // The accumulated text is trimmed, so whitespace-only content counts as empty.
                    String content = chars.toString().trim();
                    chars = new StringBuilder();
                    if ("attribute".equals(element)) {
                        if ("WORKER_WID".equals(property)) {
                            // For example, an attribute named WORKER_WID holding one value element
                            // "w1" gives widValue "w1"; without value elements its trimmed text is
                            // used instead.
                            widValue = values.isEmpty() ? content : values.get(0);
                        }
                        // Attributes with value elements are stored as lists; otherwise the text
                        // is stored as a string, and empty text is only logged and not stored.
                        if ((values.size() > 0) && Util.isNotNullOrEmpty(property)) {
                            object.put(property, values);
                        }
                        else {
                            if (!Util.isNotNullOrEmpty(content)) {
                                String effId = id;
                                String effproperty = property;
                                LOGGER.debug(() -> "For Worker Id [" + effId + "] unable to fetch Attribute [" + effproperty + "] Please check provided XPATH or check whether worker [" + effId + "] have permission to access [" + effproperty + "]");
                            }
                            if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
                                object.put(property, content);
                            }
                        }
                    }
                    else if ("object".equals(element)) {
                        // At the end of each object the worker is formatted, optionally filtered
                        // by organization, and checked for rescind or correction before it is
                        // kept.
                        object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, workdaySchema, config);
                        // cross verify worker Object if belongs to specific organization provided
                        if (WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {
                            object = WorkDayCommonHelperUtility.checkIfWorkerBelongsToOrg(object, Util.csvToList(config.getString("Organization_Reference_ID")));
                        }
                        // cross verify worker Object if it's rescinded or corrected.
                        if (WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object, WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")), Util.otoi(config.getString("EffectiveDateOffset")))) {
                            // A rescinded or corrected worker is replaced by a record built from
                            // its id alone.
                            object = WorkDayCommonHelperUtility.prepareRescindedTerminatedRecord(id);
                        }
                        // if no id attribute was found but WORKER_WID was present, use WORKER_WID as key.
                        if (Util.isNullOrEmpty(id)) {
                            if (widFound) {
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<String, Object>();
                                }
                                id = widValue;
                            }
                        }
                        // Only non-empty objects carrying the schema's native identity are kept,
                        // and each kept id is added to both the terminated delta ids and the
                        // future terminating ids.
                        if (!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object, workdaySchema)) {
                            retVal.put(id, object);
                            workDayVariables.addTerminatedWorkerIDsInDelta(id);
                            workDayVariables.addFutureTerminatingWorkerID(id);
                        }
                    }
                    else if ("value".equals(element)) {
                        // Each value element's text is added to the list of the attribute
                        // currently open.
                        values.add(content);
                    }
                    break;
                case XMLStreamConstants.CHARACTERS:
                    chars.append(xmlr.getText());
                    break;
                default:
                    break;
                }
            }
        }
        catch (XMLStreamException e) {
            LOGGER.error(() -> e);
            // The error is logged and rethrown, so the caller gets no partial results from a
            // failed parse.
            throw e;
        }
        return retVal;
    }

    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
        // do nothing
    }

    @Override
    protected void addRequiredIds(String id) {
        // do nothing
    }
}
