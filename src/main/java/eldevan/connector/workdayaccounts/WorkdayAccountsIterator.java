package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;

/**
 * The iterator class to aggregate Workday worker accounts. This class will internally use workers
 * iterator and terminated workers iterator based on the whether worker is active or not. To
 * aggregate the terminated users, aggregateTerminatedWorkersAccount attribute need to be true.
 *
 */
@SuppressWarnings("unchecked")
public class WorkdayAccountsIterator implements Iterator<Map<String, Object>>  {
  
    /**
     * The logger
     */
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsIterator.class);
    
    /**
     * The connector config
     */
    private ConnectorConfig config;
    
    /**
     * The xslt for worker id
     */
    private String xsltForWorkerIDs;
    
    /**
     * The xslt for worker
     */
    private String xsltForWorkerAccounts;
    
    /**
     * The workday account configuration
     */
    private WorkdayAccountsConfigService accountConfig;
    
    /**
     * The connector variable utility
     */
    private WorkdayAccountsVariableUtility accountUtility;
    
    /**
     * The iterator
     */
    private Iterator<Map<String, Object>> iterator;
    
    /**
     * is aggregate terminated worker
     */
    private boolean aggregateTerminatedWorkersAccount;
    
    /**
     * is roles included
     */
    private boolean includeRoles;
    

    /**
     * Constructor to create the workday account iterator object
     * 
     * @param config
     *            the connector config
     * @param accountConfig
     *            the  account configuration 
     * @param xsltForWorkerIDs
     *            the xslt extension to get worker id
     * @param xsltForWorkerAccounts
     *            the xslt extension to get user account
     * @param includeRoles
     *            is roles included 
     */
    public WorkdayAccountsIterator(ConnectorConfig config,WorkdayAccountsConfigService accountConfig, String xsltForWorkerIDs,
              String xsltForWorkerAccounts, boolean includeRoles) {
       
        this.config = config;
        this.xsltForWorkerIDs = xsltForWorkerIDs;
        this.xsltForWorkerAccounts = xsltForWorkerAccounts;
        this.accountConfig = accountConfig;
        this.includeRoles = includeRoles;
        // hasNext relies on this utility's flags to decide when to move from active to terminated
        // workers.
        this.accountUtility = this.accountConfig.getWorkdayAccountsVariableUtility();
        
        // A missing or empty setting leaves the flag false, so terminated workers are skipped by
        // default.
        String terminatedWorkerAllowed = this.config.getString("aggregateTerminatedWorkersAccount");
        if(Util.isNotNullOrEmpty(terminatedWorkerAllowed)) {
           aggregateTerminatedWorkersAccount = Util.otob(terminatedWorkerAllowed);
        }
        
        // Iteration always begins with active workers; terminated workers can only follow them.
        logger.debug(()-> {
            return "Started aggregating active worker accounts ";
        });
        //Start with active worker iterator
       
        iterator = new WorkdayAccountsActiveWorkerIterator(this.config,this.accountConfig, this.xsltForWorkerIDs, this.xsltForWorkerAccounts,
                this.includeRoles);
       
    }

    /**
     * Method to check whether there are more worker accounts.
     * If active user account is completed, will check whether terminated worker account aggregation
     * is required and check for more.
     */
    @Override
    public boolean hasNext() {
        
        // All four checks must hold: the active iterator is exhausted and marked aggregated,
        // terminated workers are not yet marked aggregated, and the option is enabled. The
        // terminated check stops the switch from repeating once that flag is set.
        if(!iterator.hasNext() && accountUtility.isActiveWorkersAccountAggregated() 
                && !accountUtility.isTerminatedWorkersAccountAggregated() && aggregateTerminatedWorkersAccount) {
            logger.debug(()-> {
                return "Started iterating terminated worker accounts ";
            });
            // This replaces the active iterator for good, so later calls only see terminated
            // workers.
            iterator = new WorkdayAccountsTerminatedWorkerIterator(config, accountConfig, xsltForWorkerIDs, 
                    xsltForWorkerAccounts, includeRoles);
        }
        
        // When no switch happens, this simply reports the current iterator's state, which is false
        // once active workers run out.
        return iterator.hasNext();
    }

  
    /**
     * Get the next worker account from active or terminated worker iterator.
     */
    @Override
    public Map<String, Object> next() {
        // The switch happens only in hasNext, so callers must call hasNext before next to reach
        // terminated workers.
        return iterator.next();
    }

}
