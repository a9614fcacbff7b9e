/*
 * Yields worker records in two phases through one delegate iterator: first future hires, then
 * future terminations. The constructor wires the hiring phase, and hasNext replaces the delegate
 * with a termination iterator once hires run dry. The choice depends on flags in the shared
 * WorkDayVariablesUtility, which hasNext both reads and sets, and on the
 * SKIP_FUTURE_TERMINATION_RECORDS setting. next and remove only forward to whichever delegate is
 * current.
 */
package eldevan.connector.workday.iterator;

import connector.common.logging.ConnectorLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.requests.WorkDayFutureHiringWorkerRequest;
import eldevan.connector.workday.requests.WorkDayFutureTerminatingWorkerRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureWorkerIterator implements Iterator<Map<String, Object>> {

    private Human_ResourcesServiceStub workDayHumanResourceStub = null;

    /**
     * Current delegate: the hiring iterator at first, replaced at most once by the termination
     * iterator, since the swap only runs while terminations are not marked fetched.
     */
    private Iterator<Map<String, Object>> it = null;
    private String xsltRequest = null;
    private ConnectorConfig config = null;
    private WorkDayVariablesUtility workDayVariables = null;
    private WorkDayExecutorUtility workDayExecutorUtility = null;

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureWorkerIterator.class);

    public WorkDayFutureWorkerIterator(Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest,
            WorkDayVariablesUtility workVariables, WorkDayExecutorUtility workDayExecutorUtility) {
        this.config = config;
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;
        this.workDayExecutorUtility = workDayExecutorUtility;
        WorkDayRequest request = new WorkDayFutureHiringWorkerRequest(config);
        AbstractWorkDayWorkerIterator itr = new WorkDayFutureHiringWorkerIterator(request, workDayHumanResourceStub, config, xsltRequest,
                workDayVariables);
        // The executor utility is bound to the same request object the iterator was built with,
        // before any caller can reach hasNext.
        itr.initWorkDayExecutorUtility(request, workDayExecutorUtility);
        it = (Iterator<Map<String, Object>>) itr;
    }

    @Override
    public boolean hasNext() {
        // Once future hires are exhausted, switch over to future terminations unless they are skipped or already fetched
        if (!it.hasNext() && workDayVariables.isFutureHiringWorkersFetched() && !config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")
                && !workDayVariables.isFutureTerminatingWorkersFetched()) {
            LOGGER.info(() -> {
                return "Started fetching future terminating Workers : " + new Date();
            });
            WorkDayRequest request = new WorkDayFutureTerminatingWorkerRequest(config);
            AbstractWorkDayWorkerIterator itr = new WorkDayFutureTerminatingWorkerIterator(request, workDayHumanResourceStub, config, xsltRequest,
                    workDayVariables);
            itr.initWorkDayExecutorUtility(request, workDayExecutorUtility);
            it = (Iterator<Map<String, Object>>) itr;
        }

        // Reached with an empty delegate when terminations are skipped, already fetched, or the
        // new termination iterator has nothing. The shared future-workers flag is then set.
        if (!it.hasNext()) {
            workDayVariables.setFutureWorkersFetched(true);
        }

        return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        // Only hasNext can move to the termination phase, so a caller must call hasNext before
        // next to get terminating workers.
        return it.next();
    }

    @Override
    public void remove() {
        it.remove();
    }

}
