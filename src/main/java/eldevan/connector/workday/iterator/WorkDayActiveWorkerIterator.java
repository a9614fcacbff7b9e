package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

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

/**
 * Iterator over the active worker records fetched from WorkDay.
 *
 */
public class WorkDayActiveWorkerIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor,
        Iterator<Map<String, Object>> {

    /**
     * Logger
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayActiveWorkerIterator.class);

    /**
     * Constructor
     *
     * @param request               The underlying request
     * @param workDayHumanResourceStub         The web service stub
     * @param config                The WorkDay configuration
     * @param xsltRequest           The XML request
     * @param workVariables         The shared WorkDay variables
     * @param workDayExecutorUtility         The parent executor
     */
    public WorkDayActiveWorkerIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
                                      ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables,
                                      WorkDayExecutorUtility workDayExecutorUtility) {
        super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
    }

    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        //not used for active worker fetch, always returns null
        return null;
    }

    /**
     * Closes resources once the iterator is finished
     *
     * @return true if there are more entries to process
     */
    @Override
    public boolean hasNext() {
        // Records come from the current page first. More pages are only requested once it is
        // exhausted.
        boolean hasNext = it.hasNext();
        if (hasNext) {
            return true;
        }

        // Pages are added before one is removed. The result of removePage alone decides whether
        // iteration continues.
        addPages();
        hasNext = removePage();

        // The active-worker fetch is marked complete before resources are closed. This end-of-data
        // branch is the only place this class sets the flag.
        if (!hasNext) {
            workDayVariables.setActiveWorkersFetched(true);
            workDayExecutorUtility.closeResources();
            return false;
        }

        return true;
    }

    @Override
    public Map<String, Object> next() {

        // If the configured Termination_Attributes list is null or empty, the default list is used
        // instead.
        Map worker = it.next();
        //if the worker has a future record, merge it in using the termination attributes
        Map futureRecordMap = WorkDayCommonHelperUtility.checkIfWorkerHasFutureRecord(
                (String) worker.get("FILENUMBER"), workDayVariables,
                Util.isEmpty((List) config.getAttribute("Termination_Attributes")) ?
                        WorkDayConstants.default_termination_attributes :
                        (List) config.getAttribute("Termination_Attributes"));

        // The future-record values overwrite any worker attribute with the same key.
        if (Util.isEmpty(futureRecordMap) == false) {
            worker.putAll(futureRecordMap);
        }

        LOGGER.debug(() -> new StringBuilder("Worker object ").append(worker).toString());

        if (worker != null) {
            remove();
        }

        return worker;
    }

    @Override
    public void processCustomization(Map tempCustomiztionMap) throws Exception {
        //nothing to do for active worker fetch
    }

    @Override
    protected void addRequiredIds(String id) {
        // Collected IDs go into the shared active-worker list rather than a local one, so they
        // outlive this iterator.
        workDayVariables.addActiveWorkerID(id);
    }
}
