package eldevan.connector.workday.utility;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import eldevan.ConnectorConfig;

import org.apache.axis2.AxisFault;

import workday.com.Human_ResourcesServiceStub;

/**
 * Executor utility used for prefetching pages in parallel
 */
public class WorkDayExecutorUtility
{
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayExecutorUtility.class);

	/**
	 * thread size used to perform parallel operations
	 */
	private int threadSize = 1;

	/**
	 * Queue containing list of workday human resource stubs used to call operations in service
	 */
	private ArrayBlockingQueue<Human_ResourcesServiceStub> workDayHumanResourceStubQueue = null;

	/**
	 * Executor service used to prefetch pages
	 */
	private ExecutorService executorService;

	/**
	 * Executor completion service used to fetch the futures of finished executions
	 */
	private CompletionService executorCompletionService = null;

	/**
	 * Prefetched results stored in a list
	 */
	private List<Future<Map<String, Map<String, Object>>>> prefetchedPages = null;

	/**
	 * Represents the current page count which has to be fetched
	 */
	private int currentPageCount = 1;

	/**
	 * To get executor completion service
	 *
	 * @return executor completion service
	 */
	public CompletionService getExecutorCompletionService()
	{
		return executorCompletionService;
	}

	/**
	 * To set current page count
	 *
	 * @param currentPageCount
	 */
	public void setCurrentPageCount(int currentPageCount)
	{
		this.currentPageCount = currentPageCount;
	}

	/**
	 * To get the current page count
	 *
	 * @return currentPageCount
	 */
	public int getCurrentPageCount()
	{
		return currentPageCount;
	}

	/**
	 * To increment current page count and return the incremented value
	 *
	 * @return incremented current page count
	 */
	public int incrementAndGetCurrentPageCount()
	{
		// Pre-increment, so a count of 1 returns 2.
		return ++currentPageCount;
	}

	/**
	 * To get thread size used to prefetch pages
	 *
	 * @return thread count
	 */
	public int getThreadSize()
	{
		return threadSize;
	}

	/**
	 * Gets the queue with human resource stubs to call workday operations
	 *
	 * @return queue
	 */
	public ArrayBlockingQueue<Human_ResourcesServiceStub> getWorkDayHumanResourceStubQueue()
	{
		return workDayHumanResourceStubQueue;
	}

	/**
	 * Gets the prefetched pages stored in a list of futures
	 *
	 * @return list of futures
	 */
	public List<Future<Map<String, Map<String, Object>>>> getPrefetchedPages()
	{
		return prefetchedPages;
	}

	/**
	 * Initializes the variables of executor utility class.
	 *
	 * @param config
	 */
	public void init(ConnectorConfig config)
	{
		//get thread size from the config
		String maxThreadCount = config.getString("aggregationThreadSize");

		//If max thread is not null then get it and initialize threadSize
		if (Util.isNotNullOrEmpty(maxThreadCount)) {
			// Must be a positive whole number: a non-numeric value throws NumberFormatException
			// here, and zero or less makes newFixedThreadPool throw IllegalArgumentException.
			threadSize = Integer.parseInt(maxThreadCount);
		}

		//While initialization current page count will be 1
		currentPageCount = 1;

		//Creates an array list to hold prefetched pages
		prefetchedPages = new ArrayList();

		//Gets the human resource service stub queue
		workDayHumanResourceStubQueue = WorkDayCommonHelperUtility.getWorkDayHumanResourceStubQueue(1, config);

		//Creates a fixed size thread pool and creates a new executor completion service which uses previously created fixed thread pool
		executorService = Executors.newFixedThreadPool(threadSize);
		// Futures come back from this service in the order tasks finish, not the order they were
		// submitted.
		executorCompletionService = new ExecutorCompletionService<>(executorService);
	}

	/**
	 * Closes the threads and the stub's used to call workday web service
	 */
	public void closeResources()
	{

		//Closes the executor service if not null
		try {
			// Null until init has run, so closing before init is allowed.
			if (executorService != null) {
				// Lets queued and running tasks finish without interrupting them, and returns
				// without waiting for them.
				executorService.shutdown();
			}
		} catch (Exception e) {
			LOGGER.error(() -> "Exception occurred while closing executor service for workday connector: ", e);
		}

		//Closes the workday human resource service stubs if not empty
		try {
			if (!Util.isEmpty(workDayHumanResourceStubQueue)) {

				//Cleans up all stubs and releases their resources
				workDayHumanResourceStubQueue.forEach(q -> {
					try {
						// Each stub is cleaned up in its own try, so one failing stub does not
						// keep the rest from being released.
						q.cleanup();
					} catch (AxisFault e) {
						LOGGER.error(() -> "Exception occurred while closing stubs for workday connector: ", e);
					}
				});

				// Emptied after cleanup so the released stubs cannot be taken from the queue
				// again.
				workDayHumanResourceStubQueue.clear();
			}

		} catch (Exception e) {
			// Kept separate from the executor shutdown block, so a shutdown failure never skips
			// stub cleanup.
			LOGGER.error(() -> "Exception occurred while closing resource used for workday connector: ", e);
		}
	}

}
