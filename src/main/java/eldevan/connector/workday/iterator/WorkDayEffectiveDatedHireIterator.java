/*
 * Pages through a worker delta feed, turns each XML response into worker attribute maps, and hands
 * them out one at a time through the Iterator contract. hasNext loads the first page through
 * getAllWorkers. When a page runs out, it calls iterateNextPage for another page. An empty page
 * ends iteration and sets isEffectiveHireDeltaDone in the shared WorkDayVariablesUtility.
 * getAllWorkers builds the request for the current pageCount, applies config criteria and hands it
 * to the inherited getWorkers. getObjectFromXMLResponse parses a response into an id-keyed map and
 * reports each kept id through addRequiredIds. A static initializer prepares tracing join points
 * and the logger.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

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
import javax.xml.stream.events.XMLEvent;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

/**
 * The Class WorkDayEffectiveDatedHireIterator get the list of worker whose
 * Future hire data is effected.
 */
public class WorkDayEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor,
        Iterator<Map<String, Object>> {

    /**
     * Assigned exactly once, in the static initializer, and passed to the base class by the
     * constructor; the logging lambdas below read it lazily.
     */
    private static final ConnectorLogger LOGGER;

    /**
     * Supplies the Get_Workers_Request for a given page number; getAllWorkers asks it for a fresh
     * request on every page fetch.
     */
    private WorkDayRequest deltaWorkerRequest;

    /**
     * Only stores collaborators; no request is sent until the first hasNext call.
     */
    public WorkDayEffectiveDatedHireIterator(WorkDayRequest deltaWorkerRequest, Human_ResourcesServiceStub strub,
            ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workDayVariables)
            throws ConnectorException {
        super(LOGGER, strub, xsltRequest, config, workDayVariables);
        this.deltaWorkerRequest = null;
        this.deltaWorkerRequest = deltaWorkerRequest;
    }

    /**
     * get list of worker
     *
     * @return workers map
     */
    @SuppressWarnings({ "unchecked", "static-access" })
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Stays null when stopIteration is set; both callers swap in an empty collection when
        // Util.isEmpty reports the map empty, so a stopped iterator just ends.
        Map<String, Map<String, Object>> retVal = null;
        if (!stopIteration.get()) {
            LOGGER.info(() -> {
                return "Fetching Effective dated hire delta workers for page : " + pageCount + "start time : "
                        + new Date();
            });
            // The same pageCount value is read for the request and for getWorkers, so the request
            // sent and the page label passed along match.
            Get_Workers_Request workerRequest = deltaWorkerRequest.getRequest(pageCount.get());
            // Criteria from config are applied to the built request before it is sent.
            WorkDayFullAggregationRequest.setCriteria(workerRequest, config);
            retVal = getWorkers(workerRequest, pageCount.get());
        }
        return retVal;

    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        boolean hasNext = false;
        // Lazy first load: the iterator field is unset until hasNext runs, so the first page is
        // fetched here.
        if (it == null) {
            Map<String, Map<String, Object>> workers = getAllWorkers();
            it = ((!Util.isEmpty(workers)) ? workers : new HashMap<String, Map<String, Object>>()).values().iterator();
        }

        // A drained page triggers one more fetch; if that page is empty too, iteration ends for
        // good, so a single empty page marks the end of the delta.
        if (it.hasNext()) {
            hasNext = true;
        } else if (!it.hasNext()) {
            it = iterateNextPage();
            boolean nextPageHasNextObject = it.hasNext();
            if (!nextPageHasNextObject) {
                // Published through the shared variables object so code outside this iterator can
                // tell that the delta is finished.
                workDayVariables.isEffectiveHireDeltaDone = true;
            }
            hasNext = it.hasNext();
        } else {
            hasNext = it.hasNext();
        }
        return hasNext;
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public Map<String, Object> next() {
        // Depends on hasNext having already set up the page iterator; calling next first finds it
        // unset.
        Map<String, Object> worker = it.next();
        // The worker is processed in place before its employee type is formatted, so the
        // formatting sees the processed map.
        WorkDayCommonHelperUtility.processWorkerObject(worker, config, false);
        WorkDayCommonHelperUtility.formatEmployeeType(worker, config);
        LOGGER.debug(() -> {
            return "Worker object " + worker;
        });
        if (worker != null) {
            remove();
        }
        return worker;
    }

    /**
     * re initialize iterator after page is finished
     *
     * @return iterator over the workers of the next page
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        // The values are copied into a new list, so the returned iterator walks that list rather
        // than the map; an empty or null result gives an empty iterator, which hasNext treats as
        // the end.
        Map<String, Map<String, Object>> workerMap = getAllWorkers();
        List<Map<String, Object>> workers = null;
        workers = ((!Util.isEmpty(workerMap)) ? new ArrayList<Map<String, Object>>(workerMap.values())
                : new ArrayList<Map<String, Object>>());
        it = workers.iterator();
        return it;
    }

    /**
     * Streams the response with StAX. An object element starts a worker map keyed by its id
     * attribute. Each attribute element collects nested value texts as a list, or else its own
     * trimmed text. The end of an object post-processes the map and keeps it if it has a native
     * identity. For example, attribute X holding value a and value b gives X=[a, b]; attribute Y
     * with text c gives Y="c".
     */
    @Override
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        LOGGER.diag(() -> {
            return "formattedXmlResponse in future hire : " + formattedXmlResponse;
        });
        Map<String, Map<String, Object>> retVal = new HashMap<>();
        Map<String, Object> object = null;
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // DTD processing and external entity resolution are switched off before the reader is
        // created, so the response cannot pull in outside content.
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            // Text can arrive in several CHARACTERS events, so it accumulates here and is trimmed
            // and reset at every end tag.
            StringBuilder chars = new StringBuilder();
            String property = null;
            String id = null;
            String content = null;
            // Set once any attribute named WORKER_WID appears and never cleared, so it also
            // affects every later object in the same response.
            boolean isWidAttributeUsed = false;
            List<Object> values = null;
            String element = null;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                    case XMLEvent.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            object = new HashMap<>();
                            // getAttributeValue gives null when the object has no id attribute;
                            // the WORKER_WID fallback below handles that case.
                            id = xmlr.getAttributeValue("", "id");
                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            // A fresh list for each attribute; value end tags append to it, and
                            // its size decides list versus text storage.
                            values = new ArrayList<>();
                            if (!isWidAttributeUsed && "WORKER_WID".equals(property)) {
                                isWidAttributeUsed = true;
                            }
                        } else if ("value".equals(element)) {
                            // do nothing
                        }
                        break;
                    // After that it encounters Characters
                    case XMLEvent.CHARACTERS:
                        // Whitespace between child tags is appended as well, which is why the
                        // content is trimmed before use.
                        chars.append(xmlr.getText());
                        break;
                    // Here element ends, close the object
                    case XMLEvent.END_ELEMENT:
                        element = xmlr.getLocalName();
                        // The trimmed text is taken before the buffer is reset, so a value end tag
                        // hands its own text to the list and an attribute end tag sees only its
                        // direct text.
                        content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(element)) {
                            // Any collected values win: the attribute maps to the list and its own
                            // text is ignored; without values it falls back to the single text
                            // content.
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                // Blank text is only logged at debug level and the attribute is
                                // left out of the map.
                                if (!Util.isNotNullOrEmpty(content)) {
                                    // The lambda needs effectively final locals, and id and
                                    // property are reassigned as parsing goes on, so their current
                                    // values are copied.
                                    String effId = id;
                                    String effproperty = property;
                                    LOGGER.debug(() -> {
                                        return "For Worker Id [" + effId + "] unable to fetch Attribute [" + effproperty
                                                + "] " + "Please check provided XPATH or check whether worker ["
                                                + effId + "] have permission to access [" + effproperty + "]";
                                    });
                                }
                                if(Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
                                    object.put(property, content) ;
                                }
                            }
                        } else if ("object".equals(element)) {
                            // format additional multi valued attributes.
                            object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object,
                                    workdaySchema, config);
                            //Check if the worker object has rescinded record or corrected record
                            if(WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), Util.otoi(config.getString("EffectiveDateOffset")))) {
                                object = WorkDayCommonHelperUtility.prepareRescindedWorkerMap(workDayVariables, id, object);
                            }
                            // With no id attribute but a WORKER_WID attribute seen, the object's
                            // own WORKER_WID value becomes the key, or the literal string
                            // "WORKER_WID" when the object has no such value.
                            if (Util.isNullOrEmpty(id) && isWidAttributeUsed) {
                                // Guarantees a map to read WORKER_WID from, even when the object
                                // collected nothing.
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<>();
                                }
                                Object wid = object.get("WORKER_WID");
                                id = (wid != null) ? wid.toString() : "WORKER_WID";
                            }
                            // Objects that are empty or lack a native identity are dropped. A
                            // repeated id overwrites the earlier entry in retVal, though
                            // addRequiredIds is called again for it.
                            if (!Util.isEmpty(object) && WorkDayCommonHelperUtility
                                    .checkIfNativeIdentityPresentInRO(object, workdaySchema)) {
                                addRequiredIds(id);
                                retVal.put(id, object);
                            }
                        } else if ("value".equals(element)) {
                            // Each value end tag adds its trimmed text to the list opened by the
                            // enclosing attribute.
                            values.add(content);
                        }
                        break;
                    default:
                        break;
                }
            }

        } catch (XMLStreamException e) {
            LOGGER.error(() -> {
                return e;
            });
            throw e;
        }
        return retVal;
    }

    /**
     * Empty on purpose: this iterator applies no customization map.
     */
    @Override
    public void processCustomization(@SuppressWarnings("rawtypes") Map tempCustomiztionMap)
            throws Exception {

    }

    /**
     * Adds each kept worker id to the shared variables through addWorkerHiredInDelta, so the ids
     * stay visible after this iterator finishes.
     */
    @Override
    protected void addRequiredIds(String id) {
        workDayVariables.addWorkerHiredInDelta(id);
    }


    /**ASPECTJ Generated*/
    private static ConnectorTracingAspect tracingAspectInstance;

    /**
     * Returns the aspect instance that the static initializer uses for initLogger; it is null
     * until that instance is created.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return tracingAspectInstance;
    }

    /**
     * Builds the static join-point descriptions for the static initializer, constructor, public
     * methods and logging lambdas, each with its signature and parameter names, for use by the
     * tracing aspect.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("WorkDayEffectiveDatedHireIterator.java",
                WorkDayEffectiveDatedHireIterator.class);
        jpStaticInit = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator"), 41);
        jpConstructor = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "eldevan.connector.workday.requests.WorkDayRequest:workday.com.Human_ResourcesServiceStub:eldevan.ConnectorConfig:java.lang.String:eldevan.connector.workday.utility.WorkDayVariablesUtility",
                        "request:workDayHumanResourceStub:config:xsltRequest:workVariables", "eldevan.ConnectorException"),
                46);
        jpGetAllWorkers = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getAllWorkers", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator", "", "",
                        "", "java.util.Map"),
                54);
        jpGetAllWorkersLog = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$0", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator", "", "", "",
                        "java.lang.Object"),
                58);
        jpHasNext = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "hasNext", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator", "", "", "",
                        "boolean"),
                71);
        jpNext = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "next", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator", "", "", "",
                        "java.util.Map"),
                92);
        jpNextLog = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "java.util.Map", "arg0", "", "java.lang.Object"),
                96);
        jpIterateNextPage = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateNextPage", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "", "", "", "java.util.Iterator"),
                103);
        jpGetObjectFromXMLResponse = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getObjectFromXMLResponse",
                        "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator", "java.lang.String", "formattedXmlResponse",
                        "java.lang.Exception", "java.util.Map"),
                110);
        jpXmlResponseLog = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$2", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "java.lang.String", "arg0", "", "java.lang.Object"),
                112);
        jpAttributeWarningLog = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$3", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"),
                169);
        jpXmlErrorLog = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "javax.xml.stream.XMLStreamException", "arg0", "", "java.lang.Object"),
                224);
        jpProcessCustomization = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "processCustomization", "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator",
                        "java.util.Map", "tempCustomiztionMap", "java.lang.Exception", "void"),
                230);
        jpAddRequiredIds = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "addRequiredIds",
                        "eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator", "java.lang.String", "id", "", "void"),
                236);
    }

    /**
     * Filled by initJoinPoints; of these, only jpStaticInit is read in this class, by the static
     * initializer.
     */
    private static JoinPoint.StaticPart jpStaticInit;
    private static JoinPoint.StaticPart jpConstructor;
    private static JoinPoint.StaticPart jpGetAllWorkers;
    private static JoinPoint.StaticPart jpHasNext;
    private static JoinPoint.StaticPart jpNext;
    private static JoinPoint.StaticPart jpIterateNextPage;
    private static JoinPoint.StaticPart jpGetObjectFromXMLResponse;
    private static JoinPoint.StaticPart jpProcessCustomization;
    private static JoinPoint.StaticPart jpAddRequiredIds;
    private static JoinPoint.StaticPart jpGetAllWorkersLog;
    private static JoinPoint.StaticPart jpNextLog;
    private static JoinPoint.StaticPart jpXmlResponseLog;
    private static JoinPoint.StaticPart jpAttributeWarningLog;
    private static JoinPoint.StaticPart jpXmlErrorLog;


    static {
        // Order matters: join points first, so jpStaticInit exists, then the aspect instance, so
        // localAspectOf returns non-null, then the logger. initLogger runs on success and also
        // before any failure is rethrown, except ExceptionInInitializerError, which is rethrown
        // directly.
        initJoinPoints();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.iterator.WorkDayEffectiveDatedHireIterator");
        try {
            LOGGER = ConnectorLogger.getLogger(WorkDayEffectiveDatedHireIterator.class);
        } catch (Throwable t) {
            if (t instanceof ExceptionInInitializerError) {
                throw ((ExceptionInInitializerError)t);
            } else {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(jpStaticInit);
                throw t;
            }
        }
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(jpStaticInit);
    }
}
