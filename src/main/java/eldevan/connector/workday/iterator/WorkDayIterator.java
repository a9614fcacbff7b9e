/*
 * Streams worker records as one iterator by chaining phase iterators in the field activeIterator:
 * an active phase, an optional future phase and an optional terminated phase. The constructor
 * builds the active-phase iterator. When EffectiveDateOffset is positive, the constructor first
 * drains a future-worker iterator, and the future records are later read back from
 * workDayVariables. hasNext switches phases once the current one is exhausted, guided by flags in
 * the shared WorkDayVariablesUtility, and records lastAggregationDate when nothing is left. next
 * and remove only delegate, so callers must call hasNext to move between phases.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.connector.WorkDay;
import eldevan.connector.workday.requests.WorkDayActiveWorkerRequest;
import eldevan.connector.workday.requests.WorkDayActiveWorkerViaOrganizationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayTerminatedWorkerRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

/**
* Iterator over active, future and terminated workers
 */
public class WorkDayIterator implements Iterator<Map<String, Object>> {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayIterator.class);
    private Iterator<Map<String, Object>> activeIterator;
    private Human_ResourcesServiceStub workDayHumanResourceStub;
    private String xsltRequest;
    public WorkDayVariablesUtility workDayVariables;
    private ConnectorConfig config;
    private WorkDay connector;
    private WorkDayExecutorUtility workDayExecutorUtility;

    /**
     * <p>
     * <code>WorkDayIterator</code> is Constructor to initialize the variables and then check, based on the used defined configuration,
     * whether to pull workers with or without organization if without organization immdiately execute&nbsp;
     * WorkDayActiveWorkerViaOrganizationRequest or WorkDayActiveWorkerRequest with respective iterator WorkDayActiveWorkerViaOrgIterator or WorkDayActiveWorkerIterator.
     * if effective date offset is greater then zero, prefetch future workers first by invoking WorkDayFutureWorkerIterator.
     * </p>
     * <br>
     *
     * @param workDayHumanResourceStub
     * @param xsltRequest
     * @param config
     * @param filter
     * @param connector
     * @throws ConnectorException
     */
    public WorkDayIterator(final Human_ResourcesServiceStub workDayHumanResourceStub, final String xsltRequest, ConnectorConfig config,
                           Filter filter, WorkDay connector) throws ConnectorException {
        this.activeIterator = null;
        this.workDayHumanResourceStub = null;
        this.xsltRequest = null;
        this.workDayVariables = null;
        this.config = null;
        this.connector = null;
        this.workDayExecutorUtility = null;

        this.config = config;
        this.workDayVariables = new WorkDayVariablesUtility();
        this.connector = connector;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.xsltRequest = xsltRequest;
        this.workDayVariables.setPullRescindedHires(config.getBoolean("pullRescindedHires"));

        // A fresh executor utility is installed on the connector and read back, so the connector
        // and every phase iterator built here share the same instance.
        this.connector.setWorkDayExecutorUtility(new WorkDayExecutorUtility());
        this.workDayExecutorUtility = this.connector.getWorkDayExecutorUtility();

        // Example: an offset of "3" gives 3 > 0 and triggers the prefetch, while an empty string
        // or "0" skips it.
        if (Util.isNotNullOrEmpty(config.getString("EffectiveDateOffset"))
                && Util.atoi(config.getString("EffectiveDateOffset")) > 0) {
            this.fetchFutureWorkes();
            // The flag is cleared after the prefetch so that hasNext still switches to the future
            // phase once the active phase is done.
            this.workDayVariables.setFutureWorkersFetched(false);
        }


        // The organization-based request is used only when all three conditions hold; in every
        // other case the plain active-worker request is built.
        if (config.getBoolean("FetchWorkersByOrganization")
                && config.getBoolean("isInactiveWorkersAllowed")
                && !WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {
            LOGGER.debug(()->"Fetching active workers via organization ");
            WorkDayRequest request = new WorkDayActiveWorkerViaOrganizationRequest(this.workDayHumanResourceStub, config, this.workDayVariables);
            AbstractWorkDayWorkerIterator itr = new WorkDayActiveWorkerViaOrgIterator(request, this.workDayHumanResourceStub, config, this.xsltRequest, this.workDayVariables, this.workDayExecutorUtility);

            itr.initWorkDayExecutorUtility(request, this.workDayExecutorUtility);
            this.activeIterator = (Iterator<Map<String, Object>>) itr;
        } else {
            LOGGER.debug(()->"Fetching active workers ");

            WorkDayRequest request = new WorkDayActiveWorkerRequest(config);

            AbstractWorkDayWorkerIterator itr = new WorkDayActiveWorkerIterator(request, this.workDayHumanResourceStub, config, this.xsltRequest, this.workDayVariables, this.workDayExecutorUtility);

            itr.initWorkDayExecutorUtility(request, this.workDayExecutorUtility);
            this.activeIterator = (Iterator<Map<String, Object>>) itr;
        }
    }

    @Override
    public boolean hasNext() {
        boolean result = false;
        if (this.activeIterator.hasNext()) {
            result = true;
        } else {
            // The future phase starts only when workDayVariables reports active workers fetched
            // and future workers not yet served. Setting the flag right after means this branch is
            // entered at most once.
            if (!this.activeIterator.hasNext() && this.workDayVariables.isActiveWorkersFetched()
                    && !this.workDayVariables.isFutureWorkersFetched()
                    && Util.isNotNullOrEmpty(config.getString("EffectiveDateOffset"))
                    && Util.atoi(config.getString("EffectiveDateOffset")) > 0) {

                LOGGER.debug(()->"Fetching Future workers ");
                this.activeIterator = this.getFutureWorkerIterator();
                this.workDayVariables.setFutureWorkersFetched(true);
            }

            // Terminated workers are skipped entirely when isInactiveWorkersAllowed is true. This
            // phase starts only after the active phase, and after the future phase when a positive
            // offset is configured.
            if (!this.activeIterator.hasNext()
                    && (this.workDayVariables.isFutureWorkersFetched() || !(Util.isNotNullOrEmpty(config.getString("EffectiveDateOffset")) && Util.atoi(config.getString("EffectiveDateOffset")) > 0))
                    && this.workDayVariables.isActiveWorkersFetched()
                    && (!this.workDayVariables.isTerminatedWorkersFetched() || (Util.isNotNullOrEmpty(config.getString("splitPastTerminationOffsetBy")) && !this.workDayVariables.splitterminatedWorkersFetched))
                    && !config.getBoolean("isInactiveWorkersAllowed")) {

                LOGGER.debug(()->"Fetching Terminated workers ");

                // With splitPastTerminationOffsetBy set, the terminated phase can run twice. On
                // the first pass the terminated flag is unset. On the second pass it is set, so
                // splitterminatedWorkersFetched is raised before the request is built, and a third
                // pass fails the condition above.
                if (this.workDayVariables.isTerminatedWorkersFetched()) {
                    this.workDayVariables.splitterminatedWorkersFetched = true;
                    LOGGER.debug(()->"Second iteration for terminated account in case of split completed");
                }

                WorkDayRequest request = new WorkDayTerminatedWorkerRequest(config, this.workDayVariables);

                AbstractWorkDayWorkerIterator itr = new WorkDayTerminatedWorkerIterator(request, this.workDayHumanResourceStub, config, this.xsltRequest, this.workDayVariables, this.workDayExecutorUtility);

                itr.initWorkDayExecutorUtility(request, this.workDayExecutorUtility);
                this.activeIterator = (Iterator<Map<String, Object>>) itr;
            }
            // This is reached when the current phase is empty and no new phase was started,
            // including when the active-fetched flag is still unset. The timestamp goes to both
            // config and connector state before saving, and each later hasNext call in this state
            // saves again.
            if (!this.activeIterator.hasNext()) {
                this.config.setAttribute("lastAggregationDate", new Date());
                this.connector.setConnectorState("lastAggregationDate", new Date());
                this.connector.saveConnectorState();
                LOGGER.debug(()->"Aggregation completed, state map updated successfully");
            }
            result = this.activeIterator.hasNext();
        }
        return result;
    }

    @Override
    public Map<String, Object> next() {
        Map<String, Object> result = null;
        // No phase switch happens here. Without a prior hasNext, the behaviour of the exhausted
        // phase iterator's own next applies.
        result = this.activeIterator.next();
        return result;
    }

    @Override
    public void remove() {
        // Removal acts on whichever phase iterator is current at the time of the call.
        this.activeIterator.remove();
    }

    /**
     * This method will invoke WorkDayFutureWorkerIterator to pull all future
     * workers
     *
     * @throws ConnectorException
     */
    public void fetchFutureWorkes() throws ConnectorException {

        // Each record returned is discarded and only the iteration itself matters here;
        // getFutureWorkerIterator later reads the future workers from workDayVariables instead.
        Iterator<?> futureIterator = new WorkDayFutureWorkerIterator(this.workDayHumanResourceStub, this.config, this.xsltRequest, this.workDayVariables, this.workDayExecutorUtility);

        while (futureIterator.hasNext()) {
            futureIterator.next();
        }

    }

    /**
     * Method to get iterator over the future workers collected earlier
     *
     * @return iterator over the future hiring workers
     */
    public Iterator<Map<String, Object>> getFutureWorkerIterator() {

        // Iterates the values of the future-hiring map held in workDayVariables, so the records
        // served are whatever that map holds when the future phase begins.
        return this.workDayVariables.getFutureHiringWorkers().values().iterator();
    }
}
