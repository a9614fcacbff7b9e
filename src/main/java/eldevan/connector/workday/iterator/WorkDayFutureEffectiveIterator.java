/*
 * Streams future-effective worker records through one iterator: records from a hire iterator come
 * first, then the values of the terminating-workers map held in the shared
 * WorkDayVariablesUtility. The constructor may first drain a terminate iterator, discarding its
 * records, before it builds the hire iterator. hasNext makes the switch between the two phases
 * using flags on the shared utility object. It sets a completion flag once both phases are
 * exhausted.
 */
package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFutureEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayFutureEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayFutureEffectiveIterator implements Iterator<Map<String, Object>>{
	
	private Iterator<Map<String, Object>> it;
	private String xsltRequest;
	private ConnectorConfig config;
	private WorkDayVariablesUtility workDayVariables;
	private Human_ResourcesServiceStub workDayHumanResourceStub;

	
	public  WorkDayFutureEffectiveIterator(Human_ResourcesServiceStub workDayHumanResourceStub,ConnectorConfig config ,String xsltRequest,WorkDayVariablesUtility workVariables) throws ConnectorException {
		this.config = config;
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
		// This check is done if we dont want to run future effective terminations during an Aggregation
         if(!config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")){
                 fetchFutureTerminatingWorkers();
         }
         // Reset here so that hasNext switches to the terminating workers once, even if the shared
         // object still holds true.
         this.workDayVariables.isFutureEffectiveTerminateDeltaDone = false;
         it = new WorkDayFutureEffectiveDatedHireIterator(new WorkDayFutureEffectiveDatedHireRequest(this.config), this.workDayHumanResourceStub,this.config,this.xsltRequest,workDayVariables);
	}

	@Override
	public boolean hasNext() {

		if(it.hasNext()) {
			return true;
		}
			
		
		// The switch needs the hire iterator's done flag as well as exhaustion. An exhausted hire
		// iterator without that flag makes hasNext return false with no switch.
		if(!it.hasNext() && workDayVariables.isFutureEffectiveHireDeltaDone && !workDayVariables.isFutureEffectiveTerminateDeltaDone) {
				it = getFutureWorkerIterator();
				workDayVariables.isFutureEffectiveTerminateDeltaDone = true;
			}
		
		if(!it.hasNext() && workDayVariables.isFutureEffectiveHireDeltaDone && workDayVariables.isFutureEffectiveTerminateDeltaDone) {
				workDayVariables.futureEffectiveDatdDeltaCompleted = true;
		}
		
		return it.hasNext();
	}

	@Override
	public Map<String, Object> next() {
		return it.next();
	}
	
	public void fetchFutureTerminatingWorkers() throws ConnectorException {

		Iterator it = new WorkDayFutureEffectiveDatedTerminateIterator(new WorkDayFutureEffectiveDatedTerminateRequest(this.config), this.workDayHumanResourceStub,this.config,this.xsltRequest,workDayVariables);
		
		// Only running the iterator matters here, because every record it returns is thrown away.
		while(it.hasNext()){
			it.next();
		}	
	}
	
	public Iterator<Map<String, Object>> getFutureWorkerIterator() {
		return workDayVariables.getFutureTerminatingWorkers().values().iterator();
	}
}
