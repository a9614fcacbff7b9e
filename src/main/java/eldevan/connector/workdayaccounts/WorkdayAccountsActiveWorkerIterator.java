/*
 * Streams active worker accounts one page at a time. hasNext fetches the first page the first time
 * it runs. After that it keeps requesting pages while the current page is used up and the
 * inherited stopIteration flag is unset. Once both conditions hold, it marks active workers as
 * aggregated on the shared accountUtility. next adds role data from the inherited role maps to
 * each account map, keyed by FILENUMBER, and records the worker ID as active. Call hasNext before
 * next, because the page iterator is only created in hasNext.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;

/**
 * Active worker request iterator which gets data and iterates over it.
 */

public class WorkdayAccountsActiveWorkerIterator extends WorkdayAccountsAbstractIterator implements Iterator<Map<String, Object>> {

    private static final ConnectorLogger LOG = ConnectorLogger.getLogger(WorkdayAccountsActiveWorkerIterator.class);

    public WorkdayAccountsActiveWorkerIterator(ConnectorConfig config,
                                               WorkdayAccountsConfigService accountConfig,
                                               String xsltRequest,
                                               String xsltRequestForAccounts,
                                               boolean includeRoles) {
        super(config, accountConfig, xsltRequest, xsltRequestForAccounts, includeRoles, LOG);
    }

    @Override
    public boolean hasNext() {
        // A null iterator means no page has been fetched yet, so the first call fetches the page
        // given by the current pageCount.
        if (it == null) {
            // Get first page
            it = getWorkers(WorkdayAccountsActiveWorkerRequest.createActiveWorkerRequest(pageCount, pageSize, includeRoles), pageCount);
        }

        // Get next page if it is not last
        while (!it.hasNext() && !stopIteration) {
            LOG.debug(()->"Navigating to next page " + pageCount);
            it = getWorkers(WorkdayAccountsActiveWorkerRequest.createActiveWorkerRequest(pageCount, pageSize, includeRoles).toString(), pageCount);
        }

        // Active worker accounts are aggregated. So, set the flag to true
        if (!it.hasNext() && stopIteration) {
            LOG.debug(()->"Active Workers Account successfully aggregated ");

            accountUtility.setIsActiveWorkersAccountAggregated(true);
        }

        return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        Map<String, Object> account = it.next();
        // The cast throws ClassCastException if FILENUMBER holds a non-String value, while a
        // missing key gives a null ID that is still looked up and recorded.
        String workerId = (String) account.get("FILENUMBER");
        if (!Util.isEmpty(workerRoleList)) {
            Object workerRoles = workerRoleList.get(workerId);
            if (workerRoles != null) {
                LOG.debug(()->"Worker roles for worker '" + workerId + " and roles '" + workerRoles);
                account.put("ORGANIZATION_ROLES", workerRoles);
                // Removing the entry after attaching it means each worker's roles are attached to
                // at most one returned account.
                workerRoleList.remove(workerId);
            }
        }

        if (!Util.isEmpty(workerRoleWithOrgList)) {
            Object workerRoles = workerRoleWithOrgList.get(workerId);
            if (workerRoles != null) {
                LOG.debug(()->"Worker roles for worker '" + workerId + " and roles '" + workerRoles);
                account.put("ORG_ROLE##ORG_NAME", workerRoles);
                workerRoleWithOrgList.remove(workerId);
            }
        }

        // Add active worker ID to the list.
        accountUtility.addActiveWorkerID(workerId);

        return account;
    }

}
