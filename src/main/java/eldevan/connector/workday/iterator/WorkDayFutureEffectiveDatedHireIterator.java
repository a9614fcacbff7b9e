/*
 * Fetches future-dated hire delta workers page by page, parses each page's XML into worker maps,
 * and hands them out one at a time through the Iterator contract. hasNext fetches the first page
 * lazily through getAllWorkers and, when the current page runs dry, calls iterateNextPage; when a
 * fetch yields nothing it sets the shared isFutureEffectiveHireDeltaDone flag in workDayVariables.
 * next reshapes each worker with helper utilities, merges any pending future-hire record for the
 * same FILENUMBER and strips internal marker keys. getObjectFromXMLResponse is a StAX parser that
 * turns object/attribute/value elements into maps keyed by worker id. Callers must call hasNext
 * before next, because next reads the iterator that hasNext creates.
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

public class WorkDayFutureEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	/**
	 * The object of logger class.
	 */
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureEffectiveDatedHireIterator.class);
	/**
	 * Builds the Get_Workers_Request for a given page number.
	 */
	private WorkDayRequest deltaWorkerRequest=null;
	/**
	 * Event lists come from configuration, or from WorkDayConstants defaults when the attribute is
	 * absent.
	 */
	private List<String> futureHiringEvents=null;
	private List<String> futureTerminationEvents=null;
	/**
	 * Stays null when Future_Data_Business_Process is not configured and is passed on unchanged.
	 */
	private List<String> futureDataBusinessProcesses=null;

	public WorkDayFutureEffectiveDatedHireIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws ConnectorException {
		super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
		this.deltaWorkerRequest = request;
		this.futureHiringEvents = new ArrayList<String>();
		this.futureTerminationEvents = new ArrayList<String>();		
		// The configured or default list is added into a fresh ArrayList, so this iterator works
		// on its own list rather than on the configured one.
		this.futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events")!=null ?(List<String>)config.getAttribute("Future_Hire_Events"):WorkDayConstants.default_future_hire_events);
		this.futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events")!=null ?(List<String>)config.getAttribute("Future_Termination_Events"):WorkDayConstants.default_future_termination_events);
		this.futureDataBusinessProcesses = (List<String>) config.getAttribute("Future_Data_Business_Process");
	}
	
	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		Map<String, Map<String, Object>> workerMap = null;
		Get_Workers_Request getWorkersRequest = null;
		// check whether we have processed all workers.If no then fetch next page
		if (!this.stopIteration.get()) {
			LOGGER.info(()->{return"Fetching Future Effective dated hire delta workers for page : "+this.pageCount + "start time : "+ new Date();});
			getWorkersRequest = deltaWorkerRequest.getRequest(pageCount.get());
			WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, this.config);
			// The page count is read twice, once to build the request and once to fetch, so both
			// use the same page.
			workerMap = getWorkers(getWorkersRequest, pageCount.get());
		}
		return workerMap;
	}

		
	public boolean hasNext(){
		// for first time iteration
		if (it == null) {
			// On the first call a null or empty result becomes an empty map, so it is never null
			// afterwards.
			Map<String, Map<String, Object>> workerMap= getAllWorkers();
			if(Util.isEmpty(workerMap))
				workerMap= new HashMap<String, Map<String, Object>>();
			it = workerMap.values().iterator();
		}
		
		// if iteration is empty then try for next page and fetch records if present
		if(!it.hasNext()) {
			// An exhausted page triggers the next fetch; an empty fetch marks the future-hire
			// delta as finished for the rest of the aggregation.
			it = iterateNextPage();
			if(!it.hasNext()){
				workDayVariables.isFutureEffectiveHireDeltaDone=true;
			}
			return it.hasNext();
		}
		else {
			return it.hasNext();
		}
	}
	
	/**
	 * Has no guard of its own: if hasNext was never called, it is still null here.
	 */
	public Map<String, Object> next(){
		Map<String,Object> worker = it.next();
		WorkDayCommonHelperUtility.processWorkerObject(worker,config,false);
		WorkDayCommonHelperUtility.formatEmployeeType(worker,config);
		// Termination attributes fall back to the defaults when the configured list is empty, and
		// the same fallback is repeated below for the future-record lookup.
		worker = WorkDayCommonHelperUtility.formatDeltROs(worker,
				Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes")) ? 
						WorkDayConstants.default_termination_attributes : (List<String>) config.getAttribute("Termination_Attributes")
							, futureHiringEvents, futureTerminationEvents, futureDataBusinessProcesses
								, this.workdaySchema.getAttributeNames(),WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));	
		// Reconciles the worker against the IDs already seen as terminated in this delta run.
		worker= WorkDayCommonHelperUtility.checkIfWorkerTerminatingAndConvertedToday(worker, workDayVariables.getTerminatedWorkerIDsInDelta());
		Map<String, Object> futureRecord = WorkDayCommonHelperUtility.checkIfFutureTerminatingWorkerHasFutureHiringRecord((String) worker.get("FILENUMBER"), this.workDayVariables,
				Util.isEmpty((List<String>) config.getAttribute("Termination_Attributes")) ? 
						WorkDayConstants.default_termination_attributes : (List<String>) config.getAttribute("Termination_Attributes"));		
		// Fields of a matching future hiring record overwrite the same keys on the worker.
		if(!Util.isEmpty(futureRecord)) {
			worker.putAll(futureRecord);
		}
		// IS_RESCIND, IS_CORRECTED and FUTURE_ACTION_DESCRIPTION are internal markers and are
		// removed before the worker is returned.
		if(worker.containsKey("IS_RESCIND")) {
			worker.remove("IS_RESCIND");
		}
		if(worker.containsKey("IS_CORRECTED")) {
			worker.remove("IS_CORRECTED");
		}
		final Map<String, Object> effWorker = worker;
		LOGGER.debug(()->{return "Worker object "+effWorker;});
		if(worker.containsKey("FUTURE_ACTION_DESCRIPTION"))
			worker.remove("FUTURE_ACTION_DESCRIPTION");
		if(worker!=null) {
			remove();
		}
		return worker;		
	}
	
	/**
	 * Copies the page's values into a new list so the iterator does not depend on the map's own
	 * view; a null or empty page yields an empty iterator.
	 */
	public Iterator<Map<String, Object>> iterateNextPage() {

		Map<String, Map<String, Object>> workerMap = getAllWorkers();
		if(!Util.isEmpty(workerMap))
			it = new ArrayList<Map<String, Object>>(workerMap.values()).iterator();
		else
			it = new ArrayList<Map<String, Object>>().iterator();
		return it;
	}
	
	/**
	 * Example: <object id="7"><attribute
	 * name="A"><value>x</value><value>y</value></attribute><attribute name="B"> z
	 * </attribute></object> gives {"7": {A=[x, y], B="z"}}, provided the object passes the
	 * native-identity check.
	 */
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception{

		LOGGER.diag(() -> {return "formattedXmlResponse in future hire : "+formattedXmlResponse;});
		Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();

		Map<String, Object> object = null;
		String id = null;
		String property = null;
		List<String> values = null;
		boolean widFound = false;
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Disabling DTDs and external entities stops the response from pulling in outside content
		// while it is parsed.
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			XMLStreamReader reader = xmlInputFactory.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
			int event = reader.getEventType();
			StringBuilder chars = new StringBuilder();
			String tagName = null;
			while (reader.hasNext()) {
				event = reader.next();
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					tagName = reader.getLocalName();
					if ("object".equals(tagName)) {
						object = new HashMap<String, Object>();
						id = reader.getAttributeValue("", "id");
					} else if ("attribute".equals(tagName)) {
						property = reader.getAttributeValue("", "name");
						
						//to support multivalued attributes
						values = new ArrayList<String>();
						// Once any attribute named WORKER_WID is seen, the flag stays true for the
						// rest of the document.
						if(!widFound && "WORKER_WID".equals(property))
							widFound=true;
					} else if ("value".equals(tagName)) {
						;
					}

					break;
				case XMLStreamConstants.CHARACTERS:
					chars.append(reader.getText());
					break;
				case XMLStreamConstants.END_ELEMENT:
					tagName = reader.getLocalName();
					String val = chars.toString().trim();
					// The text buffer is reset at every closing tag, so text from one value or
					// attribute never carries into the next.
					chars = new StringBuilder();
					if ("attribute".equals(tagName)) {
						// Nested value elements make the attribute a list; otherwise its trimmed
						// text is stored, and empty text is only logged, not stored.
						if(values.size() > 0 && Util.isNotNullOrEmpty(property)){
							object.put(property, values);
						}
					 else {
								if(!Util.isNotNullOrEmpty(val)) {
									final String effId = id;
									final String effProperty = property;
									
									LOGGER.debug(()->{return "For Worker Id [" + effId + "] unable to fetch Attribute [" + effProperty + "] Please check provided XPATH or check whether worker ["+effId +"] "
											+ "have permission to access ["+effProperty+"]";});
									

								}
									if(Util.isNotNullOrEmpty(property)) {
										if(Util.isNotNullOrEmpty(val))
											object.put(property, val);
									}
							}
					
					} else if ("object".equals(tagName)) {
						
						//to support multivalued attributes
						object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, this.workdaySchema,config);
						// A rescinded or corrected worker is replaced by the map prepared from
						// workDayVariables for that id.
						if(WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object,WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),Util.otoi(config.getString("EffectiveDateOffset")))) {
									object = WorkDayCommonHelperUtility.prepareRescindedWorkerMap(this.workDayVariables, id, object);
								}
							// An object without an id is keyed by its own WORKER_WID value.
							if(Util.isNullOrEmpty(id) && widFound) {
								if(Util.isEmpty(object))
									object= new HashMap<String, Object>();
								Object wid = object.get("WORKER_WID");
								id = (wid != null) ? wid.toString() : null;
							}
								
								//check whether any native id is present or not
								if(!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object,this.workdaySchema))
								{
									addRequiredIds(id);
									retVal.put(id, object);
								} 							
					} else if ("value".equals(tagName)) {

						// Each value is trimmed, and an empty value is still added to the list.
						values.add(val);
					}

					break;
				case XMLStreamConstants.START_DOCUMENT:
					break;
				case XMLStreamConstants.END_DOCUMENT:
					break;
				}
			}

		} catch (final XMLStreamException e) {
			LOGGER.error(()->{return e;});
			// The error is logged and then rethrown, so a malformed response fails the whole page
			// and no partial map is returned.
			throw e;
		}
		return retVal;
	}
	
	public void processCustomization(Map tempCustomiztionMap) throws Exception {
	
	}
	
	/**
	 * Does nothing in this class; the parser calls it with each id just before storing that id's
	 * object.
	 */
	protected void addRequiredIds(String id) {

	}	
	
}
