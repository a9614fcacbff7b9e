/*
 * Pages through terminated workers fetched from the Workday Human Resources service and hands them
 * out one map at a time. getAllWorkers builds the request for the current page and passes it to
 * the inherited getWorkers, and getObjectFromXMLResponse turns the formatted XML response into
 * worker maps keyed by id. hasNext drains the current iterator, then asks the inherited paging
 * methods for more. When removePage reports no further page, it marks terminated workers as
 * fetched in the shared variables and closes the executor resources.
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
import javax.xml.stream.events.XMLEvent;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

/**
 * This class fetches terminated worker from Workday.
 *
 */

public class WorkDayTerminatedWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static final ConnectorLogger LOGGER =ConnectorLogger.getLogger(WorkDayTerminatedWorkerIterator.class);

    /**
     * Iterator over terminated workers' data
     * 
     * @param request
     * @param workDayHumanResourceStub
     * @param workVariable 
     */
    public WorkDayTerminatedWorkerIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
                                           ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariable,WorkDayExecutorUtility workDayExecutorUtility) {
        super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariable);
    }

    /**
     * getAllWorkers uses workerRequest to get raw workers.
     */
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Returns null rather than an empty map once stopIteration is set, so callers must handle
        // null; the same pageCount value selects both the request and the page passed to
        // getWorkers.
        Map<String, Map<String, Object>> retVal = null;
        if ( !stopIteration.get() ) {
            LOGGER.info(()-> "Fetching terminated workers for page : " + pageCount + "start time : " + new Date());
            retVal = getWorkers(workerRequest.getRequest(pageCount.get()), pageCount.get());
        }
        return retVal;
    }

    @Override
    public boolean hasNext() {

        boolean retVal = false;

        if ( it.hasNext() ) {
            return true;
        } else {
            // Only reached after the current iterator is exhausted; the result of removePage alone
            // decides whether iteration continues.
            addPages();
            retVal = removePage();

            if (! retVal) {
                // This flag is also read by getObjectFromXMLResponse, so once it is set no further
                // ids are added to firstItrTerminatedWorkderSet.
                workDayVariables.setTerminatedWorkersFetched(true);
                workDayExecutorUtility.closeResources();
            }
        }

        return retVal;
    }

    @Override
    public Map<String, Object> next() {
        // The element is removed through remove() only when non-null; a null entry is returned as
        // is.
        Map<String, Object> retVal = it.next();
        if ( retVal != null ) {
            remove();
        }
        return retVal;
    }

    /**
     * Parses the formatted XML response into worker objects keyed by id.
     */
    @Override
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception  {
        LOGGER.diag(()-> "formattedXmlResponse : " + formattedXmlResponse);

        Map<String, Map<String, Object>> retVal = new HashMap<>();

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Turns off external entities, so entity references in the response are not resolved from
        // outside the string.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        try {
            // reader to iterate over the String input
            XMLStreamReader xmlr = xmlInputFactory.createXMLStreamReader("results", new StringReader(formattedXmlResponse));

            int eventType = xmlr.getEventType();

            final String objectTag = "object";
            final String attributeTag = "attribute";
            Map<String, Object> object = null;

            // XML is loosely coupled, need to store the current property as the reader iterates the response
            String property = null;

            // Collection to store the values as the reader iterates the response
            List values = null;

            String value = null;

            StringBuilder chars = new StringBuilder();

            String id = null;

            String currentElement = null;

            boolean widFound = false;

            while ( xmlr.hasNext() ) {
                eventType = xmlr.next();
                switch ( eventType ) {
                    case XMLEvent.START_ELEMENT:
                        currentElement = xmlr.getLocalName();
                        if ( objectTag.equals(currentElement) ) {
                            object = new HashMap<>();
                            // The id may be absent, leaving it null; the WORKER_WID fallback below
                            // handles that case.
                            id = xmlr.getAttributeValue("", "id");
                        } else if ( attributeTag.equals(currentElement) ) {
                            property = xmlr.getAttributeValue("", "name");
                            // A new list for each attribute collects the text of its value
                            // children; it is only stored if at least one value was seen.
                            values = new ArrayList();
                            if(!widFound && "WORKER_WID".equals(property)){
                                widFound = true;
                            }
                        } else if ("value".equals(currentElement) ) {
                        }
                        break;
                    case XMLEvent.CHARACTERS:
                        // Text can arrive in several CHARACTERS events, so it is accumulated until
                        // the next end tag.
                        chars.append(xmlr.getText());
                        break;
                    case XMLEvent.END_ELEMENT:
                        currentElement = xmlr.getLocalName();
                        // The buffer is reset at every end tag, so value holds only the text since
                        // the previous end tag. For an attribute with value children x and y, the
                        // attribute's own value is the trimmed whitespace "" and the list [x, y]
                        // is stored.
                        value = chars.toString().trim();
                        chars = new StringBuilder();
                        if (attributeTag.equals(currentElement) ) {
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else if(!Util.isNotNullOrEmpty(value)) {
                                final String effectiveWorkerId = id;
                                final String effectiveProperty = property;
                                LOGGER.debug(() ->"For Worker Id [" + effectiveWorkerId +"] unable to fetch Attribute [" + effectiveProperty + "] Please check provided XPATH or check whether worker [" + effectiveWorkerId +"] have permission to access [" + effectiveProperty +"]");
                            }
                            // Direct text such as an attribute holding abc is stored as a String,
                            // and it replaces any list just stored under the same name.
                            if(Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(value)) {
                                object.put(property, value);
                            }
                        } else if ( objectTag.equals(currentElement) ) {
                            // Runs for every object before the id fallback, filtering and identity
                            // checks, which may replace or empty the map.
                            object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, workdaySchema, config);
                            // widFound is never reset, so once any WORKER_WID attribute has been
                            // seen, every later object without an id is keyed by its WORKER_WID
                            // value, or by the literal "WORKER_WID" when it has none.
                            if(Util.isNullOrEmpty(id) && widFound){
                                if(Util.isEmpty(object)) {
                                    object = new HashMap<>();
                                }
                                Object wid = object.get("WORKER_WID");
                                id = wid != null ? wid.toString() : "WORKER_WID";
                            }
                            object = WorkDayCommonHelperUtility.handlePastTerminatedConversionCases(object, workDayVariables);
                            if(WorkDayCommonHelperUtility.isSpecificOrgProvided(config)){
                                // The configured Organization_Reference_ID is read as
                                // comma-separated values; the returned map replaces the object and
                                // may be empty.
                                object = WorkDayCommonHelperUtility.checkIfWorkerBelongsToOrg(object ,
                                                                            Util.csvToList(config.getString("Organization_Reference_ID")));
                            }
                            // Empty objects and those failing the native identity check against
                            // workdaySchema are dropped. Objects sharing an id overwrite earlier
                            // ones in retVal.
                            if(!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object, workdaySchema)){
                                retVal.put(id, object);
                                // Ids are recorded only during the first pass, before terminated
                                // workers are flagged as fetched, and only when
                                // splitPastTerminationOffsetBy is configured.
                                if(!workDayVariables.isTerminatedWorkersFetched() && Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy"))) {
                                    workDayVariables.firstItrTerminatedWorkderSet.add(id);
                                }
                            }
                        } else if("value".equals(currentElement)){
                            // Uses the list created at the enclosing attribute's start; a value
                            // element outside an attribute would find values null or still holding
                            // the previous attribute's list.
                            values.add(value);
                        }
                        break;
                }
            }
        } catch(XMLStreamException e) {
            // Only stream errors are logged here before being rethrown; other exceptions propagate
            // without logging.
            LOGGER.error(() -> e);
            throw e;
        }

        return retVal;
    }

    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
    }

    @Override
    protected void addRequiredIds(String id) {

    }

}
