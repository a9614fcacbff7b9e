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

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

/**
 * Iterator to fetch effective dated terminated workers from the workday API
 * 
 *
 */

public class WorkDayEffectiveDatedTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor,Iterator<Map<String, Object>> {
    
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayEffectiveDatedTerminateIterator.class);
    
    /**
     * Request used to build the delta worker page requests.
     */
    private WorkDayRequest deltaWorkerRequest = null;

    /**
     * Keeps the given request so that each call to getAllWorkers can build the Get_Workers_Request
     * for the current page from it. Everything else is passed to the superclass with this class's
     * own logger.
     */
    public WorkDayEffectiveDatedTerminateIterator(final WorkDayRequest request,
                                                  Human_ResourcesServiceStub workDayHumanResourceStub,
                                                  ConnectorConfig config,
                                                  String xsltRequest,
                                                  WorkDayVariablesUtility workVariables) throws ConnectorException {
        super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
        deltaWorkerRequest = request;
    }
    /**
     * This method involved to get all the worker details of the current page.
     * 
     * @return Map of worker objects, or null if the iteration is stopped.
     */
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {

        // When the stop flag is set, no request is sent and null is returned. hasNext treats null
        // the same as an empty page.
        if (!stopIteration.get()) {
            LOGGER.info(() -> {

                return new StringBuilder().append("Fetching Effective dated terminate delta workers for page : ")
                        .append(pageCount).append(
                                "start time : ").append(new Date()).toString();
            });
            // The page number is read here and passed again to getWorkers. Both therefore use the
            // same value of pageCount, even if getWorkers later changes it.
            Get_Workers_Request getWorkersRequest = deltaWorkerRequest
                    .getRequest(pageCount.get());
            // Applies the config-driven criteria to the page request before it is sent, so every
            // page is fetched with the same filters.
            WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, config);
            return getWorkers(getWorkersRequest, pageCount.get());
        } else
            return null;
    }
    /**
     * This method involved to performs the iterator hasNext() methods.
     * This method override iterator hasNext() method.
     * 
     * @return boolean true/false.
     *
     */
    @Override
    public boolean hasNext() {
        // it starts out null, so the first call to hasNext loads the first page.
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            // A null or empty result becomes an empty map, so it always gets a real iterator.
            workersMap = !Util.isEmpty(workersMap) ? workersMap : new HashMap<String, Map<String, Object>>();
            it = workersMap.values().iterator();
        }

        if (it.hasNext()) {
            return true;
        }else if (!it.hasNext()) {
            // When the current page is used up, the next page is fetched and replaces it.
            // Iteration continues across pages this way until a page comes back empty.
            it = iterateNextPage();
            if(!it.hasNext()) {
                // An empty next page marks the effective-dated terminate delta as finished in the
                // shared workDayVariables, where other code can read it.
                workDayVariables.isEffectiveTerminateDeltaDone = true ;
            }
            return it.hasNext();
        }

        return it.hasNext();
    }
    /**
     * This method is used to provide the data to be returned to the caller on next() method invocation.
     * This method override iterator next() method.
     * 
     * @return Map<String, Object> worker KeyValue map.
     *
     */
    @Override
    public Map<String, Object> next() {
        // Assumes hasNext has just returned true; it must already hold the page being walked.
        Map<String, Object> obj = it.next();
        
        // Process Worker Json Object
        WorkDayCommonHelperUtility.processWorkerObject(obj, config, false);
        //Format Employee type
        WorkDayCommonHelperUtility.formatEmployeeType(obj, config);
        // Copied into a final local because the logging lambda can only capture effectively final
        // variables.
        final Map<String, Object> workerObj = obj;
        LOGGER.debug(() -> {
            return new StringBuilder().append("Worker object ").append(workerObj).toString();
        });
        if (obj != null) {
            remove();
        }        
        return obj;
    }
    /**
     * Parses the formatted response, which contains object elements made of attribute elements,
     * each holding text or value elements. Returns one map per kept worker, keyed by the worker
     * id. Workers with the same id overwrite each other, and the last one parsed wins.
     */
    @SuppressWarnings("unchecked")
    @Override
    public  Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {

        LOGGER.diag(() -> {
            return new StringBuilder().append("formattedXmlResponse : ").append(
                    formattedXmlResponse).toString();
        });
        Map<String, Map<String, Object>> retVal = new HashMap<>();
        Map<String, Object> object = null;
        String id = null, property = null, tagname = null, text = null;
        List<Object> values = null;
        boolean widFound = false ;
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Switches off external entity resolution and DTD processing before any reader is created,
        // so the response is read as plain XML only.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader xmlReader;
        int eventType;

        try {

            // "results" is passed as the system id, which the reader uses only to label locations
            // in its messages.
            xmlReader = xmlInputFactory.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            eventType = xmlReader.getEventType();
            // Collects text from one or more CHARACTERS events, since a single text node may
            // arrive in pieces.
            StringBuilder chars = new StringBuilder();

            while (xmlReader.hasNext()) {

                eventType = xmlReader.next();
                switch (eventType) {

                case XMLStreamReader.START_ELEMENT: {

                    tagname = xmlReader.getLocalName();

                    if ("object".equals(tagname)) {
                        object = new HashMap<>();
                        // getAttributeValue returns null when the object has no id attribute. That
                        // case is handled at the end of the object.
                        id = xmlReader.getAttributeValue("", "id");
                        widFound = false ;
                    } else if ("attribute".equals(tagname)) {
                        property = xmlReader.getAttributeValue("", "name");
                        // Each attribute gets a new value list, so values from an earlier
                        // attribute never carry over.
                        values = new ArrayList<Object>();
                        // Remember that a WORKER_WID attribute is present
                        if(!widFound && "WORKER_WID".equals(property)) {
                            widFound = true ;
                        }
                    } else if ("value".equals(tagname)) {
                        // do nothing;
                    }
                    break;
                }

                case XMLStreamReader.CHARACTERS: {
                    text = xmlReader.getText();
                    chars.append(text);
                    break;
                }

                case XMLStreamReader.END_ELEMENT: {

                    tagname = xmlReader.getLocalName();
                    // chars is cleared at every end tag, so content holds only the text since the
                    // previous end tag. For example, with <attribute
                    // name="A"><value>x</value></attribute>, content is "x" when value closes and
                    // empty when attribute closes.
                    String content = chars.toString().trim();
                    chars = new StringBuilder();

                    if ("attribute".equals(tagname)) {

                        // At least one value element makes the attribute a list. Example: two
                        // values "a" and "b" store A=[a, b]. With no value elements, the trimmed
                        // direct text is stored as a single string instead.
                        if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                            object.put(property, values);
                        } else {
                            // A blank attribute is only logged and not stored, so the worker map
                            // simply has no key for it.
                            if (!Util.isNotNullOrEmpty(content)) {
                                final String effId = id;
                                final String effProperty = property;
                                LOGGER.debug(() -> {
                                    return new StringBuilder().append("For Worker Id [").append(effId).append("] unable to fetch Attribute [").append(effProperty)
                                            .append("] Please check provided XPATH or check whether worker [").append(effId).append("] have permission to access [").append(effProperty).append("]").toString();
                                });
                            }
                            if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
                                object.put(property, content);
                            }
                        }

                    } else if ("object".equals(tagname)) {
                        // The worker is first reshaped and then passed through each filter in
                        // turn. Any step may hand back an empty or null map, which drops the
                        // worker further down.
                        object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, workdaySchema,config);
                        object = WorkDayCommonHelperUtility.checkForHiredWorkerHasTerminatedRecordInDelta(object, workDayVariables.getWorkerHiredInDelta(), config);
                        
                        if(WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {
                            // Organization_Reference_ID is read as a comma-separated list of
                            // organization ids.
                            object = WorkDayCommonHelperUtility.checkIfWorkerBelongsToOrg(object, Util.csvToList(config.getString("Organization_Reference_ID")));
                        }
                        
                        //Check for rescinded or corrected record
                        if(WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object,
                                                                                       WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
                                                                                       Util.otoi(config.getString("EffectiveDateOffset")))) {
                            // Rescinded or corrected records are set to null, so the checks below
                            // skip them and they are never added to the result.
                            object = null ;
                          }
                        
                        //Track workers whose termination is effective today.
                        if(!Util.isEmpty(object) && WorkDayCommonHelperUtility.isWorkerTerminatingToday(object, config)) {
                            // Records the id in the shared variables, for workers whose
                            // termination is effective today.
                            workDayVariables.addTerminatedWorkerIDsInDelta(id);
                        }
                        
                        // widFound is reset for every object, so an object without an id attribute
                        // that carries a WORKER_WID attribute is keyed by its own WORKER_WID value.
                        if (Util.isNullOrEmpty(id) && widFound) {
                            if (Util.isEmpty(object)) {
                                object = new HashMap<>();
                            }
                            // Example: an object without an id whose WORKER_WID is "abc" is keyed
                            // "abc". If the key was removed by the filters, the literal
                            // "WORKER_WID" is used instead. An emptied object still fails the
                            // check below and is not stored.
                            id = object.containsKey("WORKER_WID") ? String.valueOf(object.get("WORKER_WID")) : "WORKER_WID";
                        }
                        // Only non-empty workers that carry the schema's native identity are
                        // returned.
                        if(!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object, workdaySchema)) {
                            retVal.put(id, object);
                        }
                    } else if ("value".equals(tagname)) {
                        // Each closed value element adds its trimmed text to the list of the
                        // enclosing attribute.
                        values.add(content);
                    }
                    break;
                }
                
                default:
                    break;
                }
            }
        } catch (XMLStreamException e) {
            
            // The error is logged and then rethrown, so the partial result is dropped and the
            // caller sees the parse failure.
            LOGGER.error(() -> {
             return e;
            });
            throw e;
        }
        return retVal;
    }
    
    /**
     * Loads the next page, sets the shared iterator to a copy of its workers and returns it. An
     * empty or stopped page gives an empty iterator, so the result is never null.
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workermap = getAllWorkers();
        it = !Util.isEmpty(workermap) ? (new ArrayList<>(workermap.values())).iterator() : (new ArrayList<Map<String, Object>>()).iterator();
        return it;
    }
    /**
     * No customization applies to this iterator, and the given map is not read.
     */
    @Override
    public void processCustomization(Map  tempCustomiztionMap) throws Exception {
        
        //Nothing to process
        
    }
    
    /**
     * This iterator does not collect any extra ids, so the id passed in is ignored.
     */
    @Override
    protected void addRequiredIds(String id ) {
        //Do Nothing        
    }
}
