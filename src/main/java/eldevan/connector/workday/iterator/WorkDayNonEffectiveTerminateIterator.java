/*
 * Streams worker records for the non-effective terminate delta one record at a time, fetching them
 * from Workday a page at a time. hasNext loads the first page lazily through getAllWorkers, which
 * builds the page request from the supplied WorkDayRequest, applies configured criteria and passes
 * it to the inherited getWorkers. getObjectFromXMLResponse parses the transformed XML into
 * attribute maps keyed by object id, and next post-processes each map as it is returned. The
 * iterator field it, the page counter and the stop flag are shared with the base class. When a
 * page comes back empty, the shared workDayVariables is marked as having finished this delta.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.StringReader;
import java.util.ArrayList;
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

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

public class WorkDayNonEffectiveTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String,Object>> {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayNonEffectiveTerminateIterator.class);
    /**
     * Produces a fresh Get_Workers_Request for each page number; it is set once, in the
     * constructor.
     */
    private WorkDayRequest deltaWorkerRequest;

    public WorkDayNonEffectiveTerminateIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest,
                                                WorkDayVariablesUtility workVariables) 
            throws ConnectorException {

        super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
        deltaWorkerRequest=null;
        deltaWorkerRequest = request;

    }

    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Stays null when stopIteration is set, and hasNext and iterateNextPage treat null as an
        // empty page.
        Map<String, Map<String, Object>> tempWorkerMap = null;

        if (!stopIteration.get()) {
            LOGGER.debug(() -> "Fetching Effective dated terminate delta workers for page : " + pageCount + "start time : " + new java.util.Date());
            Get_Workers_Request workersRequest = deltaWorkerRequest.getRequest(pageCount.get());

            // Criteria from config are applied to every page request before it is sent, not just
            // the first.
            WorkDayFullAggregationRequest.setCriteria(workersRequest, config);

            tempWorkerMap = getWorkers(workersRequest, pageCount.get());
        }
        return tempWorkerMap;
    }

    @Override
    public boolean hasNext() {
        // Runs only on the first call, and a null or empty result becomes an empty map so it is
        // never left null.
        if (it == null) {
            Map<String, Map<String, Object>> workerMap = getAllWorkers();
            workerMap =(Util.isEmpty(workerMap))?new HashMap<>():workerMap;
            it = workerMap.values().iterator();
        }

        if (it.hasNext()) {
            return true;
        } else if (!it.hasNext()) {
            // When the current page is used up, another page is fetched, and an empty next page
            // ends the delta by setting the shared done flag.
            it = this.iterateNextPage();
            boolean hasNext = it.hasNext();
            if(!hasNext) {
                workDayVariables.isNonEffectiveTerminateDeltaDone = true;
            }
            return it.hasNext();
        }
        return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        // next relies on hasNext having run first, because that call is what creates it.
        Map<String,Object> obj = it.next();

        // Worker processing runs before employee-type formatting, on the same map that is
        // returned.
        WorkDayCommonHelperUtility.processWorkerObject(obj,config,false);

        WorkDayCommonHelperUtility.formatEmployeeType(obj,config);

        LOGGER.debug(()-> "Worker object " + obj);

        if(obj!=null) {
            remove();
        }

        return obj;
    }

    @Override
    public Map<String, Map<String, Object>>  getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        LOGGER.diag(() ->  "formattedXmlResponse : " + formattedXmlResponse);

        // Set once for the whole response rather than per object, so after any WORKER_WID
        // attribute every later object without an id also gets the fallback key.
        boolean widFound = false;
        String attrName = null;
        String element = null;
        String idAttrName =null;
        Map<String,Object> obj = null;
        Map<String,Map<String, Object>>  retVal = new HashMap<>();
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // Disabling DTDs and external entities keeps the parser from resolving entity declarations
        // in the response.
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlr;
        int eventType;

        try {

            xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            eventType = xmlr.getEventType();

            // Text may arrive in several CHARACTERS events, so it is collected here and reset at
            // each end element so it belongs to the element just closed.
            StringBuilder chars = new StringBuilder();
            List<String> values =null;
            while(xmlr.hasNext()){
                eventType = xmlr.next();
                switch(eventType){
                    case XMLStreamReader.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if("object".equals(element)){
                            obj = new HashMap<>();
                            idAttrName = xmlr.getAttributeValue("", "id");
                        } else if("attribute".equals(element)){
                            attrName = xmlr.getAttributeValue("", "name");
                            // A new list per attribute gathers its <value> children.
                            values = new ArrayList<>();
                            if(!widFound && "WORKER_WID".equals(attrName)){
                                widFound = true;
                            }
                        }

                        break;

                    case XMLStreamReader.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;

                    case XMLStreamReader.END_ELEMENT:
                        element = xmlr.getLocalName();
                        String text = chars.toString().trim();
                        chars = new StringBuilder();
                        if("attribute".equals(element)){
                            // With value children, the list is stored, for example name="A" with
                            // values x and y gives A=[x, y]; otherwise the trimmed text is used,
                            // so " 5 " gives "5".
                            if(values.size() > 0 && Util.isNotNullOrEmpty(attrName)) {
                                obj.put(attrName, values);
                            }
                            else{
                                // Empty text is only logged, and the attribute is left out of the
                                // map.
                                if(!Util.isNotNullOrEmpty(text)){
                                    String effId = idAttrName;
                                    String effattrName = attrName;
                                    LOGGER.debug(()-> "For Worker Id [" + effId + "] unable to fetch Attribute ["
                                            + effattrName + "] Please check provided XPATH or " +
                                            "check whether worker [" + effId + "] have permission to access ["
                                            + effattrName + "]");
                                }

                                if(Util.isNotNullOrEmpty(attrName) && Util.isNotNullOrEmpty(text)){
                                    obj.put(attrName, text);
                                }
                            }

                        } else if("object".equals(element)){
                            // On object close the map goes through several transforms in turn,
                            // each of which may replace obj, and the org filter runs only when
                            // specific organizations are configured.
                            obj = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(obj, workdaySchema, config);
                            obj = WorkDayCommonHelperUtility.checkForHiredWorkerHasTerminatedRecordInDelta(obj,workDayVariables.getWorkerHiredInDelta(),config);
                            if(WorkDayCommonHelperUtility.isSpecificOrgProvided(config)){
                                List<String> orgAllList = Util.csvToList(config.getString("Organization_Reference_ID"));
                                obj = WorkDayCommonHelperUtility.checkIfWorkerBelongsToOrg(obj, orgAllList);
                            }

                            // The check uses the configured server time zone and
                            // EffectiveDateOffset converted to an integer, and a positive result
                            // swaps the map for one built from the id alone.
                            boolean isWorkerRescinded=WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(obj,
                                    WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
                                    Util.otoi(config.getString("EffectiveDateOffset")));
                            if(isWorkerRescinded){
                                obj = WorkDayCommonHelperUtility.prepareRescindedTerminatedRecord(idAttrName);
                            }

                            // Ids of non-empty records that terminate today are recorded in the
                            // shared workDayVariables.
                            if(!Util.isEmpty(obj) && WorkDayCommonHelperUtility.isWorkerTerminatingToday(obj,config)){
                                workDayVariables.addTerminatedWorkerIDsInDelta(idAttrName);
                            }

                            // An object with no id attribute is keyed by its own WORKER_WID value,
                            // or by the literal name "WORKER_WID" when it has none. This happens
                            // only if that attribute appeared somewhere in the response.
                            if(Util.isNullOrEmpty(idAttrName) && widFound){
                                if(Util.isEmpty(obj) ){
                                    obj=new HashMap<>();
                                }
                                Object wid = obj.get("WORKER_WID");
                                idAttrName = (wid != null) ? wid.toString() : "WORKER_WID";
                            }
                            // Only non-empty maps that carry the schema's native identity are
                            // kept, and a repeated id replaces the earlier entry.
                            if(!Util.isEmpty(obj) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(obj,workdaySchema)){
                                retVal.put(idAttrName, obj);
                            }

                        } else if("value".equals(element)){
                            // Each value's trimmed text is appended to the list of the attribute
                            // currently open.
                            values.add(text);
                        }
                        break;
                }
            }

        } catch (XMLStreamException e){
            // Parse failures are logged and rethrown to the caller.
            LOGGER.error(() -> e);
            throw e;
        }

        return retVal;
    }


    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> tempWorkerMap = getAllWorkers();
        // The page's values are copied into a new list, or an empty one is used, and the result
        // becomes both the it field and the return value.
        it=(!Util.isEmpty(tempWorkerMap))? new ArrayList<>(tempWorkerMap.values()).iterator() : new ArrayList<Map<String,Object>>().iterator();
        return it;
    }

    /**
     * No customization is applied for this iterator.
     */
    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
    }

    /**
     * No ids are collected by this iterator.
     */
    @Override
    protected void addRequiredIds(String id) {
    }

}
