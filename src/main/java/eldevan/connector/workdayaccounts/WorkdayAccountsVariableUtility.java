/*
 * Keeps per-run state for worker account aggregation: one set of active and one of terminated
 * worker IDs, plus a flag for each group telling whether its aggregation has finished. Callers add
 * IDs as they go, set the flags, and read the sets back through getters.
 */
package eldevan.connector.workdayaccounts;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for holding workday worker account details
 */
public class WorkdayAccountsVariableUtility {

    /**
     * List of active workerID
     */
    private Set<String> activeWorkerIDs;

    /**
     * List of terminated worker IDs
    */
    private Set<String> terminatedWorkerIDs;

    /**
     * Flag to set if active worker aggregation is done
     */
    private boolean isActiveWorkersAccountAggregated;

    /**
     * Flag to set if terminated worker aggregation is done
     */
    private boolean isTerminatedWorkersAccountAggregated;

    /**
     * Both sets start empty and both flags false, so a fresh instance reports neither group as
     * aggregated.
     */
    public WorkdayAccountsVariableUtility() {
        this.activeWorkerIDs = new HashSet<>();
        this.terminatedWorkerIDs = new HashSet<>();
        isActiveWorkersAccountAggregated = false;
        isTerminatedWorkersAccountAggregated = false;
    }

    public void addActiveWorkerID(String workerID) {
        // A HashSet keeps one copy of each ID, so adding a worker twice has no effect.
        this.activeWorkerIDs.add(workerID);
    }

    public Set<String> getActiveWorkerIDs() {
        // Returns the live set, so changes made by the caller show up here.
        return activeWorkerIDs;
    }

    public void setIsActiveWorkersAccountAggregated(boolean isActiveWorkersAccountAggregated) {
        this.isActiveWorkersAccountAggregated = isActiveWorkersAccountAggregated;
    }

    public boolean isActiveWorkersAccountAggregated() {
        return isActiveWorkersAccountAggregated;
    }

    public void setIsTerminatedWorkersAccountAggregated(boolean isTerminatedWorkersAccountAggregated) {
        this.isTerminatedWorkersAccountAggregated = isTerminatedWorkersAccountAggregated;
    }

    public boolean isTerminatedWorkersAccountAggregated() {
        return isTerminatedWorkersAccountAggregated;
    }

    public void addTerminatedWorkerID(String workerID) {
        this.terminatedWorkerIDs.add(workerID);
    }

    public Set<String> getTerminatedWorkerIDs() {
        return terminatedWorkerIDs;
    }

    public void setTerminatedWorkerIDs(Set<String> terminatedWorkerIDs) {
        // Later addTerminatedWorkerID calls write into the given set, which the caller shares;
        // passing null makes them throw NullPointerException.
        this.terminatedWorkerIDs = terminatedWorkerIDs;
    }
}
