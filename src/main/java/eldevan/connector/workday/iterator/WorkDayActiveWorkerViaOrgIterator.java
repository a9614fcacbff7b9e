/*
 * Streams active worker records organization by organization, using inherited paging state
 * (pageCount, stopIteration, totalPages and the page iterator it) together with an organization
 * index held in the shared WorkDayVariablesUtility. getAllWorkers fetches one page of workers for
 * the current organization and moves to the next organization once stopIteration is set. hasNext
 * refills the page iterator through addPages and removePage, stepping through organizations until
 * one yields records. When none remain, it marks active workers as fetched and closes executor
 * resources. next adds any future record found for the worker's file number before returning the
 * worker.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayActiveWorkerViaOrgIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor,
		Iterator<Map<String, Object>> {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayActiveWorkerViaOrgIterator.class);

	private Human_ResourcesServiceStub workDayHumanResourceStub;
	private boolean firstIterate;

	public WorkDayActiveWorkerViaOrgIterator(WorkDayRequest request,
			Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config,
			String xsltRequest,WorkDayVariablesUtility workVariables,WorkDayExecutorUtility workDayExecutorUtility) {

		super(LOGGER, workDayHumanResourceStub, xsltRequest, config,workVariables);
		this.workDayHumanResourceStub = null;
		this.firstIterate = true;
	}

	@Override
	public Map<String, Map<String, Object>> getAllWorkers() {
		Map workers;
		// The first call fetches without advancing, so paging starts at whatever organization
		// index the shared variables already hold.
		if (this.firstIterate) {
			this.firstIterate = false;

			LOGGER.info(() -> "Fetching active workers for page : " + this.pageCount + "start time : " + new Date());
			workers = this.getWorkers(this.workerRequest.getRequest(this.pageCount.get()), this.pageCount.get());
		} else {
			// Once the current organization is exhausted, move on to the next one
			if (this.stopIteration.get()) {
				this.stopIteration.set(false);
				this.pageCount.set(1);
				++this.workDayVariables.currentOrganizationIndex;
			}
			// After the last organization the index equals totalOrganization, so a null result
			// signals that nothing is left; for example, with 3 organizations, index 3 returns
			// null.
			if (this.workDayVariables.totalOrganization > this.workDayVariables.currentOrganizationIndex) {
				LOGGER.info(
						() -> "Fetching active workers for page : " + this.pageCount + "start time : " + new Date());
				workers = this.getWorkers(this.workerRequest.getRequest(this.pageCount.get()), this.pageCount.get());
			} else {
				workers = null;
			}
		}
		return workers;
	}

	@Override
	public boolean hasNext() {
		boolean next = false;
		if (it.hasNext()) {
			next = true;
		} else {
			this.addPages();
			// Keep advancing through the remaining organizations until one yields a page
			for (next = this.removePage(); !next
					&& this.workDayVariables.totalOrganization - 1 > this.workDayVariables.currentOrganizationIndex; next = this.removePage()) {
				// The loop condition stops at the last organization: with 3 organizations it
				// advances only from index 0 or 1, so the index ends at 2 at most. Each pass
				// resets the per-organization paging state first, so the new organization starts
				// at page 1 with an executor page count of zero.
				this.stopIteration.set(false);
				this.pageCount.set(1);
				this.totalPages = 1;
				++this.workDayVariables.currentOrganizationIndex;
				this.workDayExecutorUtility.setCurrentPageCount(0);
				this.addPages();
			}
			// This is reached only when every remaining organization produced no page.
			if (!next) {
				workDayVariables.setActiveWorkersFetched(true);
				workDayExecutorUtility.closeResources();
			}
		}
		return next;
	}

	@Override
	public Map<String, Object> next() {
		Map worker = it.next();

		// Uses the configured termination attributes, or the default list when that setting is
		// empty.
		Map futureRecord = WorkDayCommonHelperUtility.checkIfWorkerHasFutureRecord(
				(String) worker.get("FILENUMBER"), workDayVariables,
				Util.isEmpty((List) config.getAttribute("Termination_Attributes"))
						? WorkDayConstants.default_termination_attributes
						: (List) config.getAttribute("Termination_Attributes"));

		if (!Util.isEmpty(futureRecord)) {
			worker.putAll(futureRecord);

			LOGGER.debug(() -> "Worker object " + worker);
		}

		if (worker != null) {

			LOGGER.debug(() -> "File Number : " + worker.get("FILENUMBER"));
			remove();
		}
		return worker;
	}

	@Override
	public void processCustomization(Map tempCustomiztionMap) throws Exception {

	}

	@Override
	protected void addRequiredIds(String id) {
		// Each id is passed to the shared variables as an active worker ID.
		this.workDayVariables.addActiveWorkerID(id);
	}

}
