/*
 * Streams future-dated worker records from Workday in two phases behind one iterator. Unless
 * SKIP_FUTURE_TERMINATION_RECORDS is set, the constructor first drains a terminate iterator so
 * that future terminating workers are gathered into the shared WorkDayVariablesUtility, and then
 * it opens a hire iterator. When the hire phase runs dry and its done flag is set, hasNext
 * switches to the gathered workers and finally marks the whole delta complete.
 */
package eldevan.connector.workday.iterator;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFutureNonEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayFutureNonEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureNonEffectiveIterator implements Iterator<Map<String, Object>> {

	private Human_ResourcesServiceStub workDayHumanResourceStub = null;

	private Iterator<Map<String, Object>> it = null;

	private String xsltRequest = null;
	private ConnectorConfig config = null;
	private WorkDayVariablesUtility workDayVariables = null;

	public WorkDayFutureNonEffectiveIterator(Human_ResourcesServiceStub workDayHumanResourceStub,
			ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables)
			throws ConnectorException {
		this.config = config;
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;

		if (!config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")) {
			fetchFutureTerminatingWorkers();
		}

		// Reset after the drain so hasNext still hands out the collected terminating workers once;
		// the flag tracks handing out, not fetching.
		this.workDayVariables.isFutureNonEffectiveTerminateDeltaDone = false;

		Date serverTime = WorkDayCommonHelperUtility.getServerTimeStamp(this.config, this.workDayHumanResourceStub,
				WorkDayCommonHelperUtility.getWorkdayApiVersion(this.config));

		it = new WorkDayFutureNonEffectiveDatedHireIterator(
				new WorkDayFutureNonEffectiveDatedHireRequest(this.config, serverTime), this.workDayHumanResourceStub,
				this.config, this.xsltRequest, this.workDayVariables);

	}

	@Override
	public boolean hasNext() {

		if (it.hasNext()) {

			return true;

		} else {
			// The switch happens only when the hire iterator is empty and
			// isFutureNonEffectiveHireDeltaDone is true, and setting the terminate flag keeps it
			// from happening twice.
			if (!it.hasNext() && workDayVariables.isFutureNonEffectiveHireDeltaDone
					&& !workDayVariables.isFutureNonEffectiveTerminateDeltaDone) {
				it = getFutureWorkerIterator();
				workDayVariables.isFutureNonEffectiveTerminateDeltaDone = true;
			}

			// Once both phases are exhausted, the shared completion flag is raised; later calls
			// just set it true again.
			if (!it.hasNext() && workDayVariables.isFutureNonEffectiveHireDeltaDone
					&& workDayVariables.isFutureNonEffectiveTerminateDeltaDone) {
				workDayVariables.futureNonEffectiveDatedDeltaCompleted = true;
			}

		}

		return it.hasNext();
	}

	@Override
	public Map<String, Object> next() {
		// Delegates to whichever phase is current, so callers must call hasNext first for the
		// phase switch to happen.
		return it.next();
	}

	@Override
	public void remove() {
		it.remove();
	}

	public void fetchFutureTerminatingWorkers() throws ConnectorException {

		/*
		 * Run through all future terminating workers; the iterator collects
		 * them into workDayVariables as a side effect.
		 */

		Date serverTime = WorkDayCommonHelperUtility.getServerTimeStamp(config, this.workDayHumanResourceStub,
				WorkDayCommonHelperUtility.getWorkdayApiVersion(config));

		Iterator<Map<String, Object>> futureIterator = new WorkDayFutureNonEffectiveDatedTerminateIterator(
				new WorkDayFutureNonEffectiveDatedTerminateRequest(config, serverTime), this.workDayHumanResourceStub,
				this.config, this.xsltRequest, this.workDayVariables);
		// Only the side effect matters; each returned map is discarded.
		while (futureIterator.hasNext()) {
			@SuppressWarnings("unused")
			Map<String, Object> workerMap = futureIterator.next();
		}
	}

	public Iterator<Map<String, Object>> getFutureWorkerIterator() {
		// Yields the map's current contents, which the constructor fills only when termination
		// records are not skipped.
		return workDayVariables.getFutureTerminatingWorkers().values().iterator();
	}

}
