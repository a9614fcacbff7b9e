/*
 * Pages through Workday Get_Workers results for workers with future-effective-dated terminations,
 * turning each page's formatted XML into worker maps and handing them out one at a time as an
 * Iterator. hasNext loads the first page lazily through getAllWorkers and, when a page runs out,
 * loads the next one through iterateNextPage. An empty page sets the shared workDayVariables flag
 * that marks this delta as done. getObjectFromXMLResponse parses object, attribute and value
 * elements with StAX, drops rescinded or corrected workers, and records the kept ids in
 * workDayVariables. next then reformats each worker and stores it there as a future terminating
 * worker.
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
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureEffectiveDatedTerminateIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {
	
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureEffectiveDatedTerminateIterator.class);

    /**
     * Source of the request for each page; getRequest(page) yields the Get_Workers_Request for
     * that page number.
     */
    private WorkDayRequest deltaWorkerRequest = null;

	/**
	 * Filled from Future_Hire_Events, or from the constant default list when that attribute is
	 * absent; passed to formatDeltROs in next.
	 */
	private List<String> futureHiringEvents = null;

	private List<String> futureTerminationEvents = null;

	/**
	 * Unlike the two lists above it has no default, so it stays null when
	 * Future_Data_Business_Process is not configured.
	 */
	private List<String> futureDataBusinessProcesses = null;

    
    public WorkDayFutureEffectiveDatedTerminateIterator(WorkDayRequest request, 
    		Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, 
    		String xsltRequest, WorkDayVariablesUtility workVariables) throws ConnectorException {
    	super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);	
    	
    	futureHiringEvents = new ArrayList<String>();
    	futureTerminationEvents = new ArrayList<String>();
    	
    	this.deltaWorkerRequest = request;
    	
    	// addAll copies the configured or default entries into the fresh list, so later changes to
    	// this list never touch the default constant.
    	futureHiringEvents.addAll((config.getAttribute("Future_Hire_Events") != null) ? 
    			(List<String>)config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
    	futureTerminationEvents.addAll((config.getAttribute("Future_Termination_Events") != null) ? 
    			(List<String>)config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
   
    	futureDataBusinessProcesses = (List<String>)config.getAttribute("Future_Data_Business_Process");

    }

	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		Map<String, Map<String, Object>> workers = null;
		// Once stopIteration is set this returns null, which hasNext and iterateNextPage treat as
		// an empty page.
		if(!stopIteration.get()) {
			LOGGER.info(() -> new StringBuilder("Fetching Future Effective dated terminated delta workers for page : ").
					append(pageCount).append("start time : ").append(new Date()).toString());
			Get_Workers_Request getWorkersRequest = deltaWorkerRequest.getRequest(pageCount.get());
			// Applies the configured criteria to the request object in place before it is sent.
			WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, config);
			
			workers = getWorkers(getWorkersRequest, pageCount.get());
		}
		
		return workers;
	}

	@Override
	public boolean hasNext() {
		
		// it is null only before the first call, so the first page is fetched here on demand.
		if(it == null) {
			Map<String,Map<String,Object>> workersMap = getAllWorkers();
			
			// A null or empty page becomes an empty map, so an iterator always exists and the code
			// below moves on to the next page.
			if(Util.isEmpty(workersMap)) {
				workersMap = new HashMap<String, Map<String,Object>>();
			}

			it = workersMap.values().iterator();
		}
		if (it.hasNext()) {
			return true;
		} else if (!it.hasNext()) {
			// Each call fetches at most one more page, and an empty page ends the iteration.
			it = iterateNextPage();
			boolean hasNext = it.hasNext();
			if(!hasNext) {
				// no more pages: the future effective terminate delta is complete
				workDayVariables.isFutureEffectiveTerminateDeltaDone = true;
			}
			return it.hasNext();
		}
		return it.hasNext();
	}

	@Override
	public Map<String, Object> next() {
		// Relies on hasNext having run first so that it holds the current page.
		Map<String, Object> obj = it.next();
		WorkDayCommonHelperUtility.processWorkerObject(obj,config, false);
		
		WorkDayCommonHelperUtility.formatEmployeeType(obj, config);
		
		// Uses Termination_Attributes when it is non-empty and the default list otherwise, with
		// the time zone taken from ServerTimeZone.
		obj = WorkDayCommonHelperUtility.formatDeltROs(obj,
				(Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes : (List<String>) config.getAttribute("Termination_Attributes")), 
				futureHiringEvents, futureTerminationEvents, futureDataBusinessProcesses, 
				this.workdaySchema.getAttributeNames(), 
				WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));
				
		// The key is the FILENUMBER value, which is null if the formatted map has none.
		workDayVariables.addFutureTerminatingWorker((String)obj.get("FILENUMBER"), obj);
		
		// IS_RESCIND and IS_CORRECTED are internal flags removed before the worker is returned.
		if(obj.containsKey("IS_RESCIND")) {
			obj.remove("IS_RESCIND");
		}
		if(obj.containsKey("IS_CORRECTED")) {
			obj.remove("IS_CORRECTED");
		}
		
        final Map effObj = obj;
        LOGGER.debug(() -> new StringBuilder("Worker object ").append(effObj).toString());
		
		// FUTURE_ACTION_DESCRIPTION still appears in the debug log above but is stripped from the
		// returned map.
		if(obj.containsKey("FUTURE_ACTION_DESCRIPTION")) {
			obj.remove("FUTURE_ACTION_DESCRIPTION");
		}
		
		if(obj != null) {
			this.remove();
		}
		
		return obj;
	}

	public Iterator<Map<String, Object>> iterateNextPage() {
		Map<String,Map<String,Object>> workers = getAllWorkers();
		
		// Copies the page's values into a new list instead of iterating the map's live view.
		this.it = (!Util.isEmpty(workers) ? new ArrayList<Map<String,Object>>(workers.values()).iterator() : new ArrayList<Map<String,Object>>().iterator());
		
		return it;
	}
	
	@Override
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        final String effXmlResp = formattedXmlResponse;
        LOGGER.diag(() -> new StringBuilder("formattedXmlResponse : ").append(effXmlResp).toString());
		Map<String, Object> object = null;
		Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();

		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// no DTDs or external entities in the response
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlr = null;
		int eventType;
		StringBuilder chars = new StringBuilder();
		// These carry state across parse events: id is reset at each object start and property at
		// each attribute start.
		String element = null, property = null, id = null;
		List<String> values = null;
		// Becomes true the first time any attribute named WORKER_WID is seen and stays true for
		// every later object in the response.
		boolean widFound = false;
		try {
		xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
		eventType = xmlr.getEventType();
		while (xmlr.hasNext()) {
			eventType = xmlr.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				element = xmlr.getLocalName();
				if ("object".equals(element)) {
					object = new HashMap<String, Object>();
					id = xmlr.getAttributeValue("", "id");
				} else if ("attribute".equals(element)) {
					property = xmlr.getAttributeValue("", "name");
					values = new ArrayList<String>();
					if(!widFound) {
						if("WORKER_WID".equals(property)) {
							//WORKER_WID attribute found
							widFound = true;
						}
					}
				} else if ("value".equals(element)) {
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				element = xmlr.getLocalName();
				// chars gathers text between tags and is reset at every end tag, so <attribute
				// name="X">abc</attribute> yields content "abc".
				String content = chars.toString().trim();
				chars = new StringBuilder();

				if ("attribute".equals(element)) {
					// Attributes with value children are stored as a list. Otherwise the trimmed
					// text is stored as a single string, and blank text is dropped after a debug
					// message.
					if (values.size() > 0
							&& Util.isNotNullOrEmpty(property)) {
						object.put(property, values);
					} else {
						if(!Util.isNotNullOrEmpty(content)) {
							final String effId = id;
							final String effproperty = property;
							LOGGER.debug(() -> new StringBuilder("For Worker Id [").append(effId)
					        		.append("] unable to fetch Attribute [").append(effproperty)
					        		.append("] Please check provided XPATH or check whether worker [").append(effId)
					        		.append("] have permission to access [").append(effproperty)
					        		.append("]").toString()); 
						}
						if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content))
							object.put(property, content);
					}
				} else if ("object".equals(element)) {
					// Format additional multi-valued attributes as named in the schema
					object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, this.workdaySchema, config);
					
					if(WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {
						object = WorkDayCommonHelperUtility.checkIfWorkerBelongsToOrg(object, 
								Util.csvToList(config.getString("Organization_Reference_ID")));
					}
					// A worker that the effective-date offset check marks as rescinded or
					// corrected is discarded by setting object to null.
					if (WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object,
							WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
							Util.otoi(config.getString("EffectiveDateOffset")))) {
						object = null;
					}
					// Without an id, fall back to WORKER_WID when it was present
					if(Util.isNullOrEmpty(id)) {
						if(widFound) {
							//if the worker has been rescinded then it will return a null object
							if(Util.isEmpty(object)) {
								object = new HashMap<String, Object>();
							}
							Object wid = object.get("WORKER_WID");
							id = (wid != null) ? wid.toString() : null;
						}
					}
					// Only non-empty workers that carry the native identity are kept, and a
					// repeated id replaces the earlier entry in retVal.
					if(!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object, workdaySchema)) {
						retVal.put(id, object);
						workDayVariables.addTerminatedWorkerIDsInDelta(id);
						workDayVariables.addFutureTerminatingWorkerID(id);
					}
				} else if ("value".equals(element)) {
					// Adds the text of each value element to the list of the current attribute.
					values.add(content);
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				chars.append(xmlr.getText());
				break;
			}
		}
		} catch (XMLStreamException e) {
			// The error is logged and rethrown, so the partly built result is discarded.
			LOGGER.error(() -> e);
			throw e;
		}
		return retVal;
	    
	}
	
	/**
	 * No customization is applied for this iterator.
	 */
	@Override
	public void processCustomization(Map tempCustomiztionMap)
			throws Exception {
		
	}
	
	/**
	 * Does nothing here, since ids are recorded in getObjectFromXMLResponse instead.
	 */
	@Override
	protected void addRequiredIds(String id) {
		
	}
	
}
