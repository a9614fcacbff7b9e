/*
 * Pages through Workday Get_Workers replies and yields one attribute map per worker whose
 * termination lies in the future. hasNext drains the current page iterator it. When it is empty,
 * hasNext calls the inherited addPages and removePage, and the result of removePage decides
 * whether iteration goes on. iterateNextPage calls getAllWorkers, which builds the request for the
 * current pageCount and parses the reply through getObjectFromXMLResponse. That parser drops,
 * filters and reformats each worker and records kept ids in workDayVariables. next post-processes
 * each worker, stores it by FILENUMBER and strips three internal keys before returning it.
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

/**
 * This class used to fetch future terminating workers
 *
 */

public class WorkDayFutureTerminatingWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor,Iterator<Map<String, Object>> {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureTerminatingWorkerIterator.class);
	private WorkDayRequest futureWorkerRequest; 	

	public WorkDayFutureTerminatingWorkerIterator(WorkDayRequest request,Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest,WorkDayVariablesUtility workVariables) throws ConnectorException {

		super(LOGGER,workDayHumanResourceStub, xsltRequest, config, workVariables);
		futureWorkerRequest = null;
		// The request object produces a page-specific Get_Workers_Request in getAllWorkers.
		this.futureWorkerRequest = request;
	}

	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {

		Map<String, Map<String, Object>> workerObjects = null;
		// When stopIteration is set, null is returned; iterateNextPage turns that into an empty
		// iterator.
		if (!stopIteration.get()) {
			LOGGER.info(() -> "Fetching terminating workers for page : " + pageCount + "start time : " + new Date());
			Get_Workers_Request getWorkersRequest = futureWorkerRequest.getRequest(pageCount.get());
			// Criteria from config are applied to the page request after it is built, before it is
			// sent.
			WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, config);
			workerObjects = getWorkers(getWorkersRequest, pageCount.get());
		}

		return workerObjects;
	}

	public boolean hasNext() {

		boolean next = it.hasNext();
		if (next) {
			return true;
		}
		else {
			// Reached only when the current page has no entries left.
			addPages();
			next = removePage();
		}
		// Once all the data has been read disconnect from WD and close stubs.
		if (!next) {
			// The fetched flag is set and resources are closed only once removePage reports
			// nothing further.
			workDayVariables.setFutureTerminatingWorkersFetched(true);
			workDayExecutorUtility.closeResources();
		}
		return next;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> next() {

		Map<String, Object> retVal = it.next();
		WorkDayCommonHelperUtility.processWorkerObject(retVal, config, true);
		WorkDayCommonHelperUtility.formatEmployeeType(retVal, config);
		// The worker is stored before IS_RESCIND, IS_CORRECTED and FUTURE_ACTION_DESCRIPTION are
		// removed below.
		workDayVariables.addFutureTerminatingWorker((String) retVal.get("FILENUMBER"), retVal);
		if((retVal.containsKey("IS_RESCIND"))) {
			retVal.remove("IS_RESCIND");
		}
		if((retVal.containsKey("IS_CORRECTED"))) {
			retVal.remove("IS_CORRECTED");	
		}
		if((retVal.containsKey("FUTURE_ACTION_DESCRIPTION"))) {
			retVal.remove("FUTURE_ACTION_DESCRIPTION");
		}
		if (retVal != null) {
			remove();
		}
		return retVal;
	}

	/**
	 * Transforms the xml string in to object using STAX parser
	 * @param formattedXmlResponse
	 * @return Map<String, Map<String, Object>>
	 */
	@Override
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {

		LOGGER.diag(() -> "formattedXmlResponse : " + formattedXmlResponse);
		Map<String, Map<String, Object>> retVal = new HashMap<>();
		Map<String, Object> object = null;
		String element = null;
		/* Initiate the Parser */
		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// DTD support and external entities are turned off before any reader is created.
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
			int eventType = xmlr.getEventType();
			String id = null;
			String property = null;
			List<String> values = null;
			// Text may arrive in several CHARACTERS events, so it is gathered here and reset at
			// every end element.
			StringBuilder chars = new StringBuilder();
			boolean widFound = false;
			while (xmlr.hasNext()) {
				eventType = xmlr.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT: {
					element = xmlr.getLocalName();
					if ("object".equals(element)) {
						object = new HashMap<>();
						id = xmlr.getAttributeValue("", "id");
					} else if ("attribute".equals(element)) {
						property = xmlr.getAttributeValue("", "name");
						values = new ArrayList<>();
						// widFound is set by the first WORKER_WID attribute seen anywhere in the
						// response.
						if (!widFound && "WORKER_WID".equals(property)) {
							widFound = true;
						}
					} else if ("value".equals(element)) {

					}
					break;
				}
				case XMLStreamConstants.CHARACTERS: {
					chars.append(xmlr.getText());
					break;
				}
				case XMLStreamConstants.END_ELEMENT: {
					element = xmlr.getLocalName();
					String content = chars.toString().trim();
					chars = new StringBuilder();
					if ("attribute".equals(element)) {

						// An attribute with value children is stored as a list. For example, two
						// value elements reading A and B store [A, B]. Otherwise the trimmed text
						// of the attribute is stored as a String, and only when both the name and
						// the text are non-empty.
						if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
							object.put(property, values);
						} else {
							if (!Util.isNotNullOrEmpty(content)) {
								String effectiveId = id;
								String effectiveProperty = property;
								LOGGER.debug(() -> "For Worker Id [" + effectiveId + "]" + " unable to fetch Attribute [" + effectiveProperty
										+ "] Please check provided XPATH or check whether worker [" + effectiveId + "] have permission to access ["
										+ effectiveProperty + "]");
							}
							if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
								object.put(property, content);
							}
						}
					} else if ("object".equals(element)) {
						// Multi-valued attributes are formatted against workdaySchema before the
						// checks that follow.
						object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, workdaySchema, config);
						// When the object tag had no id but a WORKER_WID attribute has been seen,
						// the object's WORKER_WID value is used as the id, or the literal key
						// "WORKER_WID" when that value is absent. widFound is never reset
						// within one response.
						if(Util.isNullOrEmpty(id)&& widFound){
							if (Util.isEmpty(object)) {
								object = new HashMap<>();
							}
							id = object.get("WORKER_WID") instanceof String && Util.isNotNullOrEmpty((String) object.get("WORKER_WID")) ? (String) object.get("WORKER_WID") : "WORKER_WID";
						}
						// A worker judged rescinded or corrected, using the configured
						// ServerTimeZone and EffectiveDateOffset, is set to null.
						if (WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(object,
								WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
								Util.otoi(config.getString("EffectiveDateOffset")))) {
							object = null;
						}
						if(WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {
							// The organization filter runs only when isSpecificOrgProvided is
							// true, with the comma-separated Organization_Reference_ID values as a
							// list.
							object = WorkDayCommonHelperUtility.checkIfWorkerBelongsToOrg(object, Util.csvToList(config.getString("Organization_Reference_ID")));
						}
						// Future_Termination_Events and Termination_Attributes fall back to the
						// WorkDayConstants defaults when absent from config. The converted worker
						// ids are also passed in.
						object = WorkDayCommonHelperUtility.formatFutureTerminatingWorkersRO(object, (List<String>) (config.getAttribute("Future_Termination_Events") != null ? config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events), (List<String>) (config.getAttribute("Termination_Attributes") != null ? config.getAttribute("Termination_Attributes") : WorkDayConstants.default_termination_attributes), workDayVariables.getConvertedWorkerIDs());
						// Only a non-empty object that carries the schema's native identity is
						// kept. Its id is recorded in both future-worker lists and used as the
						// result key, so a later object with the same id replaces the earlier one.
						if (!Util.isEmpty(object) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object, workdaySchema)) {
							workDayVariables.addFutureWorkerID(id);
							workDayVariables.addFutureTerminatingWorkerID(id);
							retVal.put(id, object);
						}
					} else if ("value".equals(element)) {
						// A value element adds its trimmed text to the list of the enclosing
						// attribute.
						values.add(content);
					}
					break;
				}
				}
			}
		} catch (XMLStreamException e) {
			// The stream error is logged and rethrown to the caller.
			LOGGER.error(() ->e);
			throw e;
		}
		return retVal;
	}

	/**
	 * The iterateNextPage () will check the next page and fetch new data
	 */
	public Iterator<Map<String, Object>> iterateNextPage() {

		Map<String, Map<String, Object>> objects = getAllWorkers();
		// A null or empty result yields an empty iterator, so hasNext moves on through addPages
		// and removePage.
		this.it = !Util.isEmpty(objects) ? new ArrayList<Map<String, Object>>(objects.values()).iterator()
				: new ArrayList<Map<String, Object>>().iterator();
		return it;
	}

	/**
	 * No customization is applied for this iterator.
	 */
	public void processCustomization(Map tempCustomiztionMap) throws Exception {
		//do nothing
	}

	@Override
	protected void addRequiredIds(String id) {
		// Does nothing here, so no ids are added through this hook.
		return;
	}

}
