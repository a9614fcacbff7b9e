package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

/**
 * Iterates effective dated delta workers page by page, handing out one worker map at a time.
 */
public class WorkDayEffectiveDatedDeltaIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayEffectiveDatedDeltaIterator.class);

	private WorkDayRequest deltaWorkerRequest = null;

	/**
	 * Constructor for effective dated delta worker iterator
	 * 
	 * @param request
	 *            is the request used to build the Get_Workers request for each
	 *            page.
	 * @param workDayHumanResourceStub
	 *            is the WorkDay stub to call HRWS API's.
	 * @param config
	 *            is the WorkDay connector configuration.
	 * @param xsltRequest
	 *            is the xslt request file contents.
	 * @param workVariables
	 * @throws ConnectorException
	 */
	public WorkDayEffectiveDatedDeltaIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest,
			WorkDayVariablesUtility workVariables) throws ConnectorException {
		super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
		deltaWorkerRequest = request;
	}

	/**
	 * Method to get the effective dated delta workers of the current page
	 * 
	 * @return Map of the workers, or null if the iteration was stopped
	 */
	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		Map<String, Map<String, Object>> map = null;
		// Once stopIteration is set, null is returned; callers treat it as an empty page, which
		// ends the iteration.
		if (!stopIteration.get()) {
			LOGGER.info(() -> "Fetching Effective dated delta workers for page : " + pageCount + "start time : " + new Date());
			Get_Workers_Request getWorkersRequest = deltaWorkerRequest.getRequest(pageCount.get());
			// The criteria from the connector configuration are applied to every page request, not
			// only the first.
			WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, config);
			map = getWorkers(getWorkersRequest, pageCount.get());
		}
		return map;
	}

	@Override
	public boolean hasNext() {
		if (it == null) {
			Map<String, Map<String, Object>> workers = getAllWorkers();
			// The first call fetches the current page lazily; a null or empty result becomes an
			// empty iterator so the checks below never see null.
			it = (!Util.isEmpty(workers) ? workers : new HashMap<String, Map<String, Object>>()).values().iterator();
		}

		if (it.hasNext()) {
			return true;
		} else if (!it.hasNext()) {
			it = iterateNextPage();
			if (!it.hasNext()) {
				// An empty page marks the end of the effective dated delta for the shared
				// variables.
				workDayVariables.isEffectiveDeltaDone = true;
			}
			return it.hasNext();
		} else {
			return it.hasNext();
		}

	}

	/**
	 * Method to get the next worker
	 * 
	 * @return Worker object; a terminated worker updated in the delta is
	 *         replaced by its individually fetched data
	 */
	@Override
	public Map<String, Object> next() {
		Map<String, Object> obj = it.next();
		WorkDayCommonHelperUtility.processWorkerObject(obj, config, false);
		WorkDayCommonHelperUtility.formatEmployeeType(obj, config);
		// The individually fetched data replaces a terminated worker updated in this delta; if
		// that fetch returns nothing, the page data is kept.
		if (WorkDayCommonHelperUtility.checkIfTerminatedWorkerUpdatedAndFetchedInDelta(obj, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")))) {
			String workerID = (String) obj.get("FILENUMBER");
			Map<String, Object> worker = getIndividualWorker(workerID);
			if (!Util.isEmpty(worker)) {
				obj = worker;
			}
		}
		// A separate variable is needed for the lambda because obj may be reassigned above.
		Map<String, Object> effObj = obj;
		LOGGER.debug(() -> "Worker object " + effObj);
		if(obj != null) {
	        remove();
		}
		return obj;
	}

	public Iterator<Map<String, Object>> iterateNextPage() {
		Map<String, Map<String, Object>> workers = getAllWorkers();
		// The values are copied into a list, so the iterator does not depend on the returned map.
		it = !Util.isEmpty(workers) ? new ArrayList<Map<String, Object>>(workers.values()).iterator() : new ArrayList<Map<String, Object>>().iterator();
		return it;

	}

	@Override
	public void processCustomization(Map tempCustomiztionMap) throws Exception {
		// No customization is done for effective dated delta workers
	}

	@Override
	protected void addRequiredIds(String id) {
	}

}
