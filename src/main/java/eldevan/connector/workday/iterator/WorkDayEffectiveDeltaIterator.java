package eldevan.connector.workday.iterator;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayEffectiveDatedDeltaRequest;
import eldevan.connector.workday.requests.WorkDayEffectiveDatedHireRequest;
import eldevan.connector.workday.requests.WorkDayEffectiveDatedTerminateRequest;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

/**
 * Class for defining an iterator over given effective delta objects in the target resource.
 *
 */
public class WorkDayEffectiveDeltaIterator implements Iterator<Map<String,Object>>{	
	/*
	 * Iterator that is currently being consumed (hire, then terminate, then delta).
	 */
	private Iterator<Map<String,Object>> currentIterator;
	
	/*
	 * Holds reference to Human_ResourcesServiceStub, is used to a make web service call to the target resource.
	 */
	private Human_ResourcesServiceStub workDayHumanResourceStub;
	
	/**
	 * Holds the XSLT request passed to the underlying iterators.
	 */
	private String xsltRequest;	
	
	/*
	 * Holds reference to Connector Configuration values.
	 */
	private ConnectorConfig config;
	
	/**
	 *Holds reference to WorkDay Variables used . 
	*/
	private WorkDayVariablesUtility workDayVariables;
	
	/*
	 * Constructor starts the iteration with the effective dated hire records.
	 * 
	 */	
	public WorkDayEffectiveDeltaIterator(Human_ResourcesServiceStub workDayHumanResourceStub, 
			ConnectorConfig config,
			String xsltRequest,
			WorkDayVariablesUtility workVariables) throws ConnectorException{
		this.workDayHumanResourceStub=null;
		currentIterator=null;
		this.xsltRequest = null;
		this.config = null;
		workDayVariables = null;
	
		/*
		   Initialize the current iterator variable
		 */
			this.config=config;
			this.xsltRequest = xsltRequest;
			this.workDayHumanResourceStub = workDayHumanResourceStub;
			workDayVariables = workVariables;
			// The hire phase is built eagerly. Every phase shares this workDayVariables, whose
			// flags drive the phase switches in hasNext().
			currentIterator=new WorkDayEffectiveDatedHireIterator(new WorkDayEffectiveDatedHireRequest(this.config), this.workDayHumanResourceStub, this.config, xsltRequest,workDayVariables);
			
	}
	
	/**
	 * Returns true if the iteration has more objects,else returns false.
	 * 
	 * @return true if the iteration has more objects,else returns false.
	 */
	@Override
	public boolean hasNext() {
		/*
		 * Once the hire records are done, switches to the terminate iterator; once hire and terminate
		 * records are done, switches to the delta iterator. Returns false when the delta records are done
		 * and nothing is left.
		 */
		if(currentIterator.hasNext())
			return true;
		else if(!currentIterator.hasNext() && workDayVariables.isEffectiveHireDeltaDone && !workDayVariables.isEffectiveTerminateDeltaDone){
			// The switch depends on the flags in the shared workDayVariables, not only on the hire
			// iterator being empty. If the flag is unset, the call ends up returning false.
			currentIterator = new WorkDayEffectiveDatedTerminateIterator(new WorkDayEffectiveDatedTerminateRequest(config), workDayHumanResourceStub, config, xsltRequest,workDayVariables);
		}
		// Runs after the terminate switch, so an empty terminate phase with its flag already set
		// falls through to the delta phase in the same call.
		if(!currentIterator.hasNext() && workDayVariables.isEffectiveTerminateDeltaDone && workDayVariables.isEffectiveHireDeltaDone && !workDayVariables.isEffectiveDeltaDone){
			currentIterator = new WorkDayEffectiveDatedDeltaIterator(new WorkDayEffectiveDatedDeltaRequest(config), workDayHumanResourceStub, config, xsltRequest,workDayVariables);
		}
		if(!currentIterator.hasNext() && workDayVariables.isEffectiveDeltaDone)
			return false;
		// If a phase is empty but its flag is unset, this is false and iteration ends early.
		return currentIterator.hasNext();
	}

	/**
	 * Returns the next element in the iteration.
	 *
	 * @return next element from the current hire, terminate or delta iterator.
	 */
	@Override
	public Map<String, Object> next() {
		// Phases advance only in hasNext(). Calling next() without hasNext() keeps reading the
		// exhausted phase's iterator.
		return currentIterator.next();
	}
	
	/**
	 * Delegates removal to the current iterator.
	 */
	@Override
	public void remove() {
		// Acts on whichever phase is current.
		currentIterator.remove();
	}
}
