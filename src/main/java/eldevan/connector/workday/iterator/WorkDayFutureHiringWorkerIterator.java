/*
 * Pages through Workday future-hire workers, turning each page's XML response into worker maps
 * keyed by id and handing them out one at a time through Iterator. getAllWorkers builds the
 * request for the current page count and passes it to the inherited getWorkers, and
 * iterateNextPage swaps the shared iterator `it` over that page's values. Once `it` is drained,
 * hasNext falls back to the inherited addPages and removePage; when they report nothing left, it
 * marks future-hire fetching done in the shared WorkDayVariablesUtility and closes executor
 * resources. next enriches each worker, records it in the shared variables and strips internal
 * keys before returning it.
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
 * class to fetch future hiring worker objects from Workday
 */
public class WorkDayFutureHiringWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureHiringWorkerIterator.class);
    /**
     * Request builder supplied by the caller and reused for every page; it yields the
     * Get_Workers_Request for a given page number.
     */
    private WorkDayRequest futureWorkerRequest;

    /**
     * Constructor of the class
     *
     * @param request
     * @param workDayHumanResourceStub
     * @param config                   Connector config map from source
     * @param xsltRequest              the XSLT request string
     */
    public WorkDayFutureHiringWorkerIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) {
        super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
        this.futureWorkerRequest = request;
    }

    /**
     * method to get the future hire workers of the current page
     */
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Stays null when stopIteration is set, so no request is built or sent.
        Map<String, Map<String, Object>> workers = null;
        if (!stopIteration.get()) {
            LOGGER.info(() -> "Fetching future hiring workers for page : " + pageCount + "start time : " + new Date());
            Get_Workers_Request getWorkersRequest = futureWorkerRequest.getRequest(pageCount.get());
            // Criteria from config are applied after the builder has set the page, so every page
            // carries the same filter.
            WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, config);
            workers = getWorkers(getWorkersRequest, pageCount.get());
        }
        return workers;
    }

    /**
     * @return boolean
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        // The current page is served first; the inherited page handling is reached only once it is
        // exhausted.
        boolean hasMore = it.hasNext();
        if (hasMore) {
            return hasMore;
        } else {
            addPages();
            hasMore = removePage();
            if (!hasMore) {
                // Runs only on the call that finds no further page, so the finished flag is set
                // just before resources are closed.
                this.workDayVariables.setFutureHiringWorkersFetched(true);
                workDayExecutorUtility.closeResources();
            }
        }
        return hasMore;
    }

    /**
     * @return Map<String, Object>
     * @see Iterator#next()
     */
    @Override
    public Map<String, Object> next() {
        Map<String, Object> worker = it.next();
        WorkDayCommonHelperUtility.processWorkerObject(worker, config, true);
        WorkDayCommonHelperUtility.formatEmployeeType(worker, config);
        // Uses the "Future_Hire_Events" list from config when present, otherwise
        // WorkDayConstants.default_future_hire_events.
        List futureHiringAttributes = (List) config.getAttribute("Future_Hire_Events") != null ? (List) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;
        // formatFutureHiringRO may return a different map, and everything below works on the
        // returned one; active worker IDs are passed so it can compare against them.
        worker = WorkDayCommonHelperUtility.formatFutureHiringRO(worker, futureHiringAttributes, workDayVariables.getActiveWorkerIDs(), workDayVariables);
        Map<String, Object> effectiveWorker = worker;
        LOGGER.debug(() -> "Worker object " + effectiveWorker);
        // The worker is registered under its FILENUMBER value before the three internal keys below
        // are stripped from the map that is returned.
        workDayVariables.addFutureHiringWorker((String) worker.get("FILENUMBER"), worker);
        if (worker.containsKey("IS_RESCIND")) {
            worker.remove("IS_RESCIND");
        }
        if (worker.containsKey("IS_CORRECTED")) {
            worker.remove("IS_CORRECTED");
        }
        if (worker.containsKey("FUTURE_ACTION_DESCRIPTION")) {
            worker.remove("FUTURE_ACTION_DESCRIPTION");
        }
        if (null != worker) {
            remove();
        }
        return worker;
    }

    /**
     * fetches the next page of workers and resets the iterator over them
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        // An empty result yields an empty iterator rather than a null one, so hasNext can still
        // call it.hasNext() and move on to the page handling.
        Map<String, Map<String, Object>> workers = getAllWorkers();
        if (!Util.isEmpty(workers)) {
            this.it = new ArrayList<>(workers.values()).iterator();
        } else {
            this.it = new ArrayList<Map<String, Object>>().iterator();
        }
        return it;
    }

    @Override
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        LOGGER.diag(() -> "formattedXmlResponse in future hire : " + formattedXmlResponse);
        Map<String, Map<String, Object>> workersById = new HashMap<String, Map<String, Object>>();
        Map<String, Object> worker = null;
        String id = null;
        String property = null;
        boolean widFound = false;
        List<String> values = null;
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // DTD processing and external entity resolution are turned off for this reader.
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlr;
        try {
            xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            String element = null;
            // Text is gathered across CHARACTERS events and reset at every end tag, so content
            // holds only the text read since the previous closing tag.
            StringBuilder chars = new StringBuilder();

            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            worker = new HashMap<String, Object>();
                            id = xmlr.getAttributeValue("", "id");

                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            values = new ArrayList<String>();
                            // widFound is never reset, so once any attribute named WORKER_WID
                            // appears, it stays true for every later object in the response.
                            if (!widFound && "WORKER_WID".equals(property)) {
                                widFound = true;
                            }
                        } else if ("value".equals(element)) {
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        element = xmlr.getLocalName();
                        String content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(element)) {
                            // A list from value children wins over plain text; for example an
                            // attribute named EMAIL with values a and b is stored as the list [a,
                            // b].
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                worker.put(property, values);
                            } else {
                                // An attribute with neither values nor text is only logged at
                                // debug level and not stored.
                                if (!Util.isNotNullOrEmpty(content)) {
                                    String effId = id;
                                    String effproperty = property;
                                    LOGGER.debug(() -> "For Worker Id [" + effId + "] unable to fetch Attribute [" + effproperty + "] Please check provided XPATH or check whether worker [" + effId + "] have permission to access [" + effproperty + "]");
                                }
                                if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
                                    worker.put(property, content);
                                }
                            }
                        } else if ("object".equals(element)) {
                            // Multi-valued attributes are formatted against the schema before the
                            // rescind or correction check, which uses the ServerTimeZone setting
                            // and the EffectiveDateOffset converted to an int.
                            worker = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(worker, workdaySchema, config);
                            if (WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(worker, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), Util.otoi(config.getString("EffectiveDateOffset")))) {
                                // A rescinded or corrected worker is replaced by the map built by
                                // prepareRescindedWorkerMap for this id.
                                worker = WorkDayCommonHelperUtility.prepareRescindedWorkerMap(workDayVariables, id, worker);
                            }
                            // An object with no id takes its own WORKER_WID value as the key, or
                            // the literal key "WORKER_WID" when that value is absent.
                            if (Util.isNullOrEmpty(id) && widFound) {
                                // An empty worker is replaced by a fresh map so the WORKER_WID
                                // lookup below does not fail; such a worker then gets the literal
                                // key.
                                if (Util.isEmpty(worker)) worker = new HashMap<String, Object>();
                                id = worker.get("WORKER_WID") instanceof String && Util.isNotNullOrEmpty((String) worker.get("WORKER_WID")) ? (String) worker.get("WORKER_WID") : "WORKER_WID";
                            }
                            // Only non-empty workers whose native identity is present per the
                            // schema are kept; a repeated id overwrites the earlier worker in the
                            // result map.
                            if (!Util.isEmpty(worker) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(worker, workdaySchema)) {
                                addRequiredIds(id);
                                workersById.put(id, worker);
                            }
                        } else if ("value".equals(element)) {
                            // Each value element's trimmed text is appended to the list of the
                            // enclosing attribute.
                            values.add(content);
                        }
                        break;
                }
            }
        } catch (XMLStreamException e) {
            // Stream errors are logged and rethrown unchanged; other exceptions propagate without
            // logging.
            LOGGER.error(() -> e);
            throw e;
        }
        return workersById;
    }

    /**
     * Does nothing; no customization map is applied to future-hire workers.
     */
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
        // No implementation
    }

    @Override
    protected void addRequiredIds(String id) {
        // Each kept id is added both to the future worker ids and to the future-hiring worker ids
        // held in the shared variables.
        workDayVariables.addFutureWorkerID(id);
        workDayVariables.addFutureHiringWorkerID(id);
    }
}
