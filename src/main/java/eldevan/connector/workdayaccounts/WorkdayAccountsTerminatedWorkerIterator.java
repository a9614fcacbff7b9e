/*
 * Walks through terminated workers' accounts page by page, fetching each page with getWorkers and
 * a request that WorkdayAccountsTerminatedWorkerRequest builds from pageCount, the
 * past-termination offset, the default termination events, pageSize and includeRoles. hasNext must
 * run before next because it fills the shared it iterator. Once no rows are left and stopIteration
 * is set, hasNext marks terminated-worker aggregation as done on accountUtility. next attaches any
 * cached roles for the account's FILENUMBER and records that ID as terminated.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayConstants;

public class WorkdayAccountsTerminatedWorkerIterator extends WorkdayAccountsAbstractIterator implements Iterator<Map<String, Object>> {

	private static ConnectorLogger LOG = ConnectorLogger.getLogger(WorkdayAccountsTerminatedWorkerIterator.class);

	
	/**
	 * The offset passed to every page request.
	 */
	private int pastTerminatedOffset;
	
	public WorkdayAccountsTerminatedWorkerIterator(ConnectorConfig config, WorkdayAccountsConfigService accountConfig,
			String xsltRequest, String xsltRequestForAccounts, boolean includeRoles) {
		super(config, accountConfig, xsltRequest, xsltRequestForAccounts, includeRoles, LOG);
		
		// Defaults to 60, and a non-empty pastTerminationOffset config value replaces it.
		pastTerminatedOffset =60;
		String pastTerminationOffset = this.config.getString("pastTerminationOffset");
		if (Util.isNotNullOrEmpty(pastTerminationOffset))
			pastTerminatedOffset = Util.otoi(pastTerminationOffset);

		
		}
	
	@Override
	public boolean hasNext() {
		
		if(null==it)
		{
			// The first call fetches the current page; if that page is empty, the loop below runs.
			it = getWorkers(WorkdayAccountsTerminatedWorkerRequest.createTerminatedWorkerRequest(pageCount,pastTerminatedOffset, 
					WorkDayConstants.default_termination_events,
			  pageSize, includeRoles).toString(), pageCount);
			// A non-empty first page returns at once, skipping both the loop and the completion
			// check below.
			if(it.hasNext())
				return true;
		}
		
			// Keeps fetching until a page has rows or stopIteration is set. This method never
			// changes pageCount or stopIteration itself, so the loop can only end through state
			// changed elsewhere.
			while(!it.hasNext() && !stopIteration)
			{
				LOG.debug(()->"Navigating to next page "+ pageCount);
				
				it = getWorkers(WorkdayAccountsTerminatedWorkerRequest
						.createTerminatedWorkerRequest(pageCount, pastTerminatedOffset,
								WorkDayConstants.default_termination_events, pageSize, includeRoles)
						.toString(), pageCount);
			}
			// The aggregated flag is set only when no rows are left and paging has stopped.
			if(!it.hasNext() && stopIteration)
			{
				LOG.debug(()->"Terminated worker's account is aggregated successfully");
				accountUtility.setIsTerminatedWorkersAccountAggregated(true);
			}
		
		return it.hasNext();
	}

	@Override
	public Map<String, Object> next() {
			
		Map<String,Object> account = it.next();
		// The FILENUMBER value is the key into both role maps and is also the ID recorded below.
		String workerId=(String) account.get("FILENUMBER");	
	  		  
	    if(!Util.isEmpty(workerRoleList))
		{
		   Object workerRoles=workerRoleList.get(workerId);
		   if(workerRoles!=null)
		    {
			   LOG.debug(()->"Worker roles for worker '"+workerId+" roles '"+workerRoles);
		       account.put("ORGANIZATION_ROLES", workerRoles);
		       // Removing the entry means a later account with the same ID gets no roles from this
		       // map.
		       workerRoleList.remove(workerId);		         
		   }
		}
	   
	    
	    if(!Util.isEmpty(workerRoleWithOrgList))
		{
		   Object workerRoles=workerRoleWithOrgList.get(workerId);
		   if(workerRoles!=null)
		    {
		       LOG.debug(()->"Worker roles for worker '"+workerId+" and roles '"+workerRoles);
		       account.put("ORG_ROLE##ORG_NAME",workerRoles );
		       // Same removal rule as above, applied to the org-qualified role map.
		       workerRoleWithOrgList.remove(workerId);		         
		   }
		}
	   		   
	   // The ID is recorded even when neither map held roles for it.
	   accountUtility.addTerminatedWorkerID(workerId);
		return account;
		
	}
	
	
	

}
