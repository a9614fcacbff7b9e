/*
 * Streams Workday worker records as maps in three successive phases (hire, terminate, then dated
 * delta), using one delegate iterator at a time. The constructor opens the hire phase. Only
 * hasNext moves to a later phase, checking completion flags in the shared WorkDayVariablesUtility.
 * This class reads those flags but never sets them.
 */
package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayNonEffectiveDatedDeltaRequest;
import eldevan.connector.workday.requests.WorkDayNonEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayNonEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

public class WorkDayNonEffectiveDeltaIterator implements Iterator<Map<String, Object>> {
	
	/**
	 * Together with config, xsltRequest and workDayVariables, this is kept to build each later
	 * phase's request and iterator.
	 */
	private Human_ResourcesServiceStub workDayHumanResourceStub = null;
	private ConnectorConfig config = null;
	private Iterator<Map<String, Object>> it = null;
	private String xsltRequest = null;
	private WorkDayVariablesUtility workDayVariables = null;

	public WorkDayNonEffectiveDeltaIterator(Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws ConnectorException{
		this.config = config;
		this.xsltRequest = xsltRequest;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.workDayVariables = workVariables;
		// The hire phase's request needs the server timestamp, so building this iterator already
		// calls Workday and may throw ConnectorException.
		this.it = new WorkDayNonEffectiveDatedHireIterator(new WorkDayNonEffectiveDatedHireRequest(this.config, WorkDayCommonHelperUtility.getServerTimeStamp(this.config, this.workDayHumanResourceStub, WorkDayCommonHelperUtility.getWorkdayApiVersion(this.config))), 
				this.workDayHumanResourceStub, this.config, this.xsltRequest, workDayVariables);
	}

	// Runs the hire, then terminate, then dated delta phases in turn as each one is exhausted
	@Override
	public boolean hasNext() 
	{
		try {
			if(it.hasNext()) 
			{
				return true;
			}
			if(!it.hasNext() && workDayVariables.isNonEffectiveHireDeltaDone == true
						&& workDayVariables.isNonEffectiveTerminateDeltaDone != true) 
			{
				// A terminate phase is built only once the hire flag is true and the terminate
				// flag is not.
				it = new WorkDayNonEffectiveTerminateIterator(new WorkDayNonEffectiveDatedTerminateRequest(config, WorkDayCommonHelperUtility.getServerTimeStamp(config, workDayHumanResourceStub, WorkDayCommonHelperUtility.getWorkdayApiVersion(config))), 
						workDayHumanResourceStub, config, xsltRequest, workDayVariables);
			}
			// This re-checks the new iterator: if the terminate phase has records, the delta phase
			// is not started.
			if(!it.hasNext() && workDayVariables.isNonEffectiveHireDeltaDone == true && workDayVariables.isNonEffectiveTerminateDeltaDone == true 
						&& workDayVariables.isNonEffectiveDeltaDone != true) 
			{
				it = new WorkDayNonEffectiveDatedDeltaIterator(new WorkDayNonEffectiveDatedDeltaRequest(config, WorkDayCommonHelperUtility.getServerTimeStamp(config, workDayHumanResourceStub, WorkDayCommonHelperUtility.getWorkdayApiVersion(config))), 
						workDayHumanResourceStub, config, xsltRequest, workDayVariables);
			}
		} catch (Exception exception) {
			// exceptionBucketing must return an unchecked exception, because hasNext declares
			// none.
			throw WorkDayExceptionHandler.exceptionBucketing(exception);
		}
		// If a phase is exhausted but its flag is still false, no switch happens and false ends
		// the iteration.
		return it.hasNext();
	}

	@Override
	public Map<String, Object> next() 
	{
		// This never switches phases, so callers must call hasNext before each next.
		return it.next();
	}

	@Override
	public void remove() 
	{
		it.remove();
	}
}
