package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.connector.WorkDay;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Human_ResourcesServiceStub;

/**
 * Iterates over the WorkDay deltas by chaining several iterators.
 * 
 * First, all the non-effective dated deltas are aggregated and then the
 * effective dated deltas, unless those are already done.
 * 
 * When an 'EffectiveDateOffset' greater than zero is configured, the future
 * non-effective dated deltas are aggregated next, followed by the future
 * effective dated deltas.
 * 
 * Once the whole chain is exhausted, the server time stamp is stored as the
 * application attribute 'lastAggregationDate' and saved in the connector
 * state.
 */
public class WorkDayDeltaIterator implements Iterator<Map<String, Object>> {

	/** The logger object to information on the activity */
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayDeltaIterator.class);

	/** Internal Iterator object that may vary over time */
	private Iterator<Map<String, Object>> it;

	/** WSDL Stub to communicate with */
	private Human_ResourcesServiceStub workDayHumanResourceStub;

	/** XSLT Request */
	private String xsltRequest;

	/** Configuration object provided to the Connector */
	private ConnectorConfig config;

	/** To track the current state of the iterator */
	private WorkDayVariablesUtility workDayVariables;
	
	/** Handle to the WorkDay connector object */
	private WorkDay connector;

	/**
	 * @param workDayHumanResourceStub the stub used for the WorkDay calls
	 * @param xsltRequest the XSLT request
	 * @param config the connector configuration
	 * @param filter the aggregation filter
	 * @param connector the connector whose state is updated at the end
	 * @throws ConnectorException
	 */
	public WorkDayDeltaIterator(Human_ResourcesServiceStub workDayHumanResourceStub, String xsltRequest,
			ConnectorConfig config, Filter filter, WorkDay connector)
			throws ConnectorException {
		super();

		this.config = config;
		this.xsltRequest = xsltRequest;
		this.connector = connector;
		
		/** Set the stubs pointed to by this to the passed in stubs */
		this.workDayHumanResourceStub = workDayHumanResourceStub;

		this.workDayVariables = new WorkDayVariablesUtility();
		// Every stage reads this setting from the shared variables.
		workDayVariables.setPullRescindedHires(config.getBoolean("pullRescindedHires"));

		// The chain always starts with the non-effective dated deltas.
		this.it = new WorkDayNonEffectiveDeltaIterator(this.workDayHumanResourceStub, this.config, this.xsltRequest, workDayVariables);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {

		try {
			/** Check if the Iterator has any more objects */
			if (this.it.hasNext()) {
				return true;
			} else {

				// The stage flags live in the workDayVariables object shared with every chained
				// iterator, so the progress each stage records is read here.
				boolean isNonEffectiveComplete = !it.hasNext() && workDayVariables.isNonEffectiveDeltaDone;
				if (isNonEffectiveComplete && !workDayVariables.isEffectiveDeltaDone
						&& !WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(this.config)) {

					/** Aggregate all the effective dated deltas */
					LOGGER.debug(() -> " Performing effective delta aggregation ");
					// The checks below call hasNext() on this new iterator, so if the effective
					// stage yields nothing, the future stages can still start in the same call.
					this.it = new WorkDayEffectiveDeltaIterator(this.workDayHumanResourceStub, this.config,
							this.xsltRequest, workDayVariables);
				}

				// A missing, empty or non-positive EffectiveDateOffset skips both future stages.
				boolean isFutuRangeToBeAggregated = Util.isNotNullOrEmpty(this.config.getString("EffectiveDateOffset"))
						&& Util.atoi(this.config.getString("EffectiveDateOffset")) > 0;
				boolean currentRetValue = !it.hasNext() && workDayVariables.isNonEffectiveDeltaDone
						&& isFutuRangeToBeAggregated
						&& !workDayVariables.isFutureNonEffectiveDatedDeltaCompleted();

				if (currentRetValue) {
					/**
					 * Prepare to perform an aggregation covering all future
					 * non-effective range dates
					 */
					LOGGER.debug(() -> " Performing future non effective delta aggregation " + this.config.getString("EffectiveDateOffset"));
					this.it = new WorkDayFutureNonEffectiveIterator(this.workDayHumanResourceStub, this.config,
							this.xsltRequest, workDayVariables);
				}

				// Future effective deltas run only after the future non-effective stage has
				// completed, and not when effective dated deltas are already marked done in the
				// configuration.
				currentRetValue = !it.hasNext() && workDayVariables.isNonEffectiveDeltaDone
						&& !WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(this.config) && isFutuRangeToBeAggregated
						&& workDayVariables.isFutureNonEffectiveDatedDeltaCompleted()
						&& !workDayVariables.isFutureEffectiveDatdDeltaCompleted();
				
				if (currentRetValue) {
					/**
					 * Prepare to perform an aggregation covering all the effective dated deltas for the future ranges
					 */
					LOGGER.debug(() -> " Performing future effective delta aggregation " + this.config.getString("EffectiveDateOffset"));
					this.it = new WorkDayFutureEffectiveIterator(this.workDayHumanResourceStub, this.config,
							this.xsltRequest, workDayVariables);
				}
				
				// Reached only when no stage has any records left, so the stored time marks the
				// end of the whole chain.
				if(!it.hasNext()){
					/** Now we have reached the end of the iterator chain, so store the new last aggregation date*/					
					this.config.setAttribute("lastAggregationDate", WorkDayCommonHelperUtility.getServerTimeStamp(this.config, this.workDayHumanResourceStub, WorkDayCommonHelperUtility.getWorkdayApiVersion(this.config)));
					this.connector.setConnectorState("lastAggregationDate", WorkDayCommonHelperUtility.getServerTimeStamp(this.config, this.workDayHumanResourceStub, WorkDayCommonHelperUtility.getWorkdayApiVersion(this.config)));
					this.connector.saveConnectorState();
				}
			}
		} catch (Exception e) {
			// Any failure, including fetching the server time stamp or saving state, is rethrown
			// through exceptionBucketing.
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
		// Answers for whichever stage is now current.
		return this.it.hasNext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Map<String, Object> next() {
		// Only hasNext() moves the chain to the next stage, so callers must call hasNext() before
		// each next(); otherwise next() keeps reading from an exhausted stage.
		return it.next();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		// Acts on the current stage only.
		it.remove();
	}

}
