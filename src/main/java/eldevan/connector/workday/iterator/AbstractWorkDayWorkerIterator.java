/*
 * Fetches worker records page by page from the Workday Human Resources SOAP API and turns each
 * page into a map of worker attribute maps keyed by worker id. initWorkDayExecutorUtility must run
 * first: it fetches one page on the calling thread, and that first parsed response sets
 * totalPages. removePage then hands out pages from futures in the executor's completion service,
 * calling addPages to submit the next batch of parallel page fetches once no futures are pending.
 * Each fetch stamps an As_Of_Effective_Date into the request, posts it through the web services
 * SDK, retries on configured error text, transforms the XML with the XSLT and parses it with StAX.
 * The page counters, totals and logger are shared by all fetch threads, and subclasses supply
 * processCustomization and addRequiredIds.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.SneakyThrows;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Schema;
import eldevan.connector.workday.SOAPXMLRequestUtility;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;
import eldevan.connector.workday.xml.WorkDayXMLGetObjectHandler;
import eldevan.tools.Message;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

public abstract class AbstractWorkDayWorkerIterator {

	/**
	 * Static, so each constructor call replaces the logger used by every instance, including the
	 * static getSslOptionMap.
	 */
	private static ConnectorLogger LOGGER = null;

	/**
	 * Counts processed responses starting at 1; the response seen while it is still 1 is the one
	 * that sets totalPages.
	 */
	AtomicInteger pageCount = new AtomicInteger(1);
	/**
	 * Set true by processWorkdayResponse once the number of processed responses reaches
	 * totalPages.
	 */
	AtomicBoolean stopIteration = new AtomicBoolean(false);
	/**
	 * Stays 0 until the first response is parsed; removePage and addPages compare page numbers
	 * against it to decide whether more pages exist.
	 */
	Integer totalPages = 0;
	/**
	 * Iterator over the worker maps of the page being handed out; init and removePage replace it,
	 * and remove() acts on it.
	 */
	Iterator<Map<String, Object>> it = null;
	/**
	 * Running sum of the per-page result counts that Workday reports in each response, not of the
	 * objects that survive parsing.
	 */
	AtomicInteger totalWorkersFetched = new AtomicInteger(0);
	Schema workdaySchema = null;
	WorkDayVariablesUtility workDayVariables = null;

	Human_ResourcesServiceStub workDayHumanResourceStub;
	String xsltRequest;
	ConnectorConfig config;

	WorkDayExecutorUtility workDayExecutorUtility = null;

	/**
	 * Builds the Get_Workers_Request for a given page number; set by initWorkDayExecutorUtility
	 * and read by getPageData.
	 */
	WorkDayRequest workerRequest = null;
	/**
	 * Substrings matched case-insensitively against an exception's toString() to decide whether
	 * getWorkers retries; "Connection reset" is always present.
	 */
	List<String> retryErrors = new ArrayList<String>() {
		{
			add("Connection reset");
		}
	};

	/**
	 * Constructor
	 * 
	 * @param log
	 * @param workDayHumanResourceStub
	 * @param xsltRequest
	 * @param config
	 * @param workVariables
	 */
	public AbstractWorkDayWorkerIterator(ConnectorLogger log, Human_ResourcesServiceStub workDayHumanResourceStub,
			String xsltRequest, ConnectorConfig config, WorkDayVariablesUtility workVariables) {
		LOGGER = log;
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.xsltRequest = xsltRequest;
		this.config = config;
		this.workDayVariables = workVariables;
		// The "account" schema drives multi-valued attribute formatting and the native identity
		// check in getObjectFromXMLResponse.
		workdaySchema = config.getSchema("account");
		// Entries from the "retryErrors" configuration attribute are appended; getWorkers iterates
		// them as String, so every element must be a String.
		List retryErrorList = (List) this.config.getAttribute("retryErrors");
		if (!Util.isEmpty(retryErrorList)) {
			retryErrors.addAll(retryErrorList);
		}
	}

	/**
	 * Valid only after initWorkDayExecutorUtility has set the iterator; the removal applies to the
	 * current page's values view.
	 */
	public void remove() {
		it.remove();
	}

	/**
	 * Must be called before removePage or addPages, which depend on the executor utility and on
	 * totalPages being set by this first synchronous fetch.
	 */
	protected void initWorkDayExecutorUtility(WorkDayRequest request,
			WorkDayExecutorUtility workDayExecutorUtility) {
		this.workerRequest = request;
		this.workDayExecutorUtility = workDayExecutorUtility;
		// init runs before getCurrentPageCount and getPageData because getPageData reads the
		// utility's stub queue.
		workDayExecutorUtility.init(config);
		Map<String, Map<String, Object>> workersMap = getPageData(workDayExecutorUtility.getCurrentPageCount());
		it = workersMap.values().iterator();
	}

	/**
	 * This MEthod use to fetch the workdayAPI and set to the iterator , it will
	 * call till the end of the result sets
	 * 
	 * @param page
	 * @return
	 * @throws ConnectorException
	 */
	protected Map<String, Map<String, Object>> getPageData(final int page) throws ConnectorException {

		Map<String, Map<String, Object>> workersMap = null;

		LOGGER.info(() -> {
			return "fetching Page Number--->" + page;
		});
		// The request object is built per page number and the configured criteria are applied to
		// it before it is serialized in getWorkers.
		Get_Workers_Request getWorkersRequest = workerRequest.getRequest(page);

		WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, config);

		// Without a stub queue the single-request overload is used; otherwise the overload that
		// takes the queue; both share the same retry rules.
		if (Util.isEmpty(workDayExecutorUtility.getWorkDayHumanResourceStubQueue())) {
			workersMap = this.getWorkers(getWorkersRequest, page);
		} else {
			workersMap = this.getWorkers(getWorkersRequest, workDayExecutorUtility.getWorkDayHumanResourceStubQueue(),
					page);
		}
		// A null or empty result becomes an empty map, so callers can always iterate the values.
		workersMap = Util.isEmpty(workersMap) ? new HashMap<String, Map<String, Object>>() : workersMap;
		// Post-processing modifies each worker map in place on a parallel stream; each task
		// touches only its own map.
		workersMap.values().parallelStream().forEach(obj -> {
			WorkDayCommonHelperUtility.processWorkerObject(obj, config, true);
			WorkDayCommonHelperUtility.formatEmployeeType(obj, config);
		});
		LOGGER.debug(() -> {
			return "fetched Page Number--->" + page;
		});
		return workersMap;
	}

	/**
	 * This method remove the current Page from queue and set the next page
	 * 
	 * @return
	 * @throws ConnectorException
	 */
	protected boolean removePage() throws ConnectorException {
		// Returns true only when the iterator has been replaced with one holding at least one
		// worker; false when no futures are pending and no pages remain.
		boolean hasMore = false;
		if (!workDayExecutorUtility.getPrefetchedPages().isEmpty()) {
			try {
				// get the first available result
				Future<Map<String, Map<String, Object>>> completed = workDayExecutorUtility
						.getExecutorCompletionService().take();
				// take() blocks until any submitted page finishes, so pages come back in
				// completion order, not page order; a failure inside getPageData arrives here as
				// an ExecutionException.
				Map<String, Map<String, Object>> workersMap = completed.get();
				// Removing the finished future keeps the isEmpty check above limited to pages
				// still outstanding.
				workDayExecutorUtility.getPrefetchedPages().remove(completed);
				workersMap = Util.isEmpty(workersMap) ? new HashMap<String, Map<String, Object>>() : workersMap;
				final int size = workersMap.size();
				LOGGER.debug(() -> {
					return "workersMap size---------------->" + size;
				});
				it = workersMap.values().iterator();
				// An empty page is skipped by recursing, so a true result never comes with an
				// empty iterator.
				if (!it.hasNext()) {
					boolean result = removePage();
					hasMore = result;
				} else {
					hasMore = it.hasNext();
				}
			} catch (ConnectorException ce) {
				// This branch catches ConnectorException thrown by the nested removePage call;
				// executor resources are closed before rethrowing.
				LOGGER.error(() -> {
					return "Error in removePage for page number : " + workDayExecutorUtility.getCurrentPageCount()
							+ " exception :--->";
				}, ce);
				workDayExecutorUtility.closeResources();
				throw ce;

			} catch (Exception e) {
				LOGGER.error(() -> {
					return "Error in removePage for page number : " + workDayExecutorUtility.getCurrentPageCount()
							+ " exception :--->";
				}, e);
				// Every other failure, including a wrapped failure from a page thread, also closes
				// resources and is rethrown as a ConnectorException carrying the parallel
				// aggregation message.
				workDayExecutorUtility.closeResources();
				throw new ConnectorException(
						new Message("err_workday_aggr_failed_in_parallel").toString() + ": exception : " + e.getMessage(), e);
			}
		} else if (workDayExecutorUtility.getCurrentPageCount() < totalPages) {
			LOGGER.debug(() -> {
				return "current page :" + workDayExecutorUtility.getCurrentPageCount() + " ,total pages for iterator :"
						+ totalPages;
			});
			addPages();
			boolean result = removePage();
			hasMore = result;
		}
		return hasMore;
	}

	/**
	 * This method used to create All prefetched page request
	 */
	protected void addPages() {
		// Skips submitting when more futures are pending than the configured thread size.
		if (workDayExecutorUtility.getPrefetchedPages()
				.size() > workDayExecutorUtility.getThreadSize()) {
			return;
		}
		final int pageNumber = workDayExecutorUtility.incrementAndGetCurrentPageCount();
		// A batch spans up to three pages per thread; if incrementAndGetCurrentPageCount returns 2
		// with thread size 2 and totalPages 10, pages 2 through 8 are submitted (2 + 2 × 3 = 8).
		int maxPage = pageNumber + (workDayExecutorUtility.getThreadSize() * 3);
		// Capped at totalPages, so the next batch in that example covers 9 and 10 (9 + 6 = 15,
		// capped to 10); if the start is already past totalPages the loop submits nothing.
		maxPage = (maxPage <= totalPages) ? maxPage : totalPages;
		for (int i = pageNumber; i <= maxPage; i++) {
			final int currentPage = i;
			// Each callable captures its own page number and runs getPageData on an executor
			// thread, so the shared counters and totalPages are updated from several threads.
			Callable<Map<String, Map<String, Object>>> callable = new Callable<Map<String, Map<String, Object>>>() {
				@Override
				public Map<String, Map<String, Object>> call() throws Exception {
					return getPageData(currentPage);
				}
			};
			workDayExecutorUtility.getPrefetchedPages()
					.add(workDayExecutorUtility.getExecutorCompletionService().submit(callable));
		}
		// Records the last submitted page so the next batch starts after it.
		workDayExecutorUtility.setCurrentPageCount(maxPage);
	}

	/**
	 * This method use for fetching the RO based on generated request
	 * 
	 * @param workerRequest
	 *            - Get_Workers_Request will pass the generated Request
	 * @param stubQueue
	 * @param page
	 * @return - Map<String,Map<String, Object>> worker result strutured
	 * @throws ConnectorException
	 */
	public Map<String, Map<String, Object>> getWorkers(Get_Workers_Request workerRequest,
			ArrayBlockingQueue<Human_ResourcesServiceStub> stubQueue, final int page) throws ConnectorException {
		// Attempts total retryCount + 1: with the default 1, a retryable failure leaves the
		// counter at 0, which still passes the check, and a second failure leaves -1, which
		// throws; a configured "0" allows one attempt.
		int retryCount = 1;
		String retryCountStr = config.getString("retryCount");
		if (Util.isNotNullOrEmpty(retryCountStr)) {
			retryCount = Util.otoi(retryCountStr);
		}
		// Stays an empty map if the converted response is null.
		Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();
		while (retryCount >= 0) {
			retryCount--;
			try {
				String workerRespone = null;
				// The request is serialized again on every attempt, and the effective date is
				// stamped into the text each time.
				final StringBuilder requestBuilder = new StringBuilder(
						WorkDayFullAggregationRequest.getWorkdayRequest(Get_Workers_Request.MY_QNAME, workerRequest).toString());
				setAsOfEffectiveDate(requestBuilder);
				LOGGER.debug(() -> {
					return "Get Worker Request : " + requestBuilder;
				});
				workerRespone = WorkDayCommonHelperUtility
						.convertResponseFormat(getWorkdayResponse(requestBuilder.toString(), page));
				if (workerRespone != null) {
					workerRoMap = processWorkdayResponse(workerRespone);
				}
			} catch (Exception e) {
				// toString() includes the exception class name and its message, so
				// "java.net.SocketException: Connection reset" matches the default entry.
				final String excMsg = e.toString();
				LOGGER.debug(() -> {
					return "Exception Message " + excMsg;
				});
				boolean retryOp = false;
				if (Util.isNotNullOrEmpty(excMsg) && retryCount >= 0 && retryErrors != null) {
					for (String errString : retryErrors) {
						if (excMsg.toLowerCase().contains(errString.toLowerCase())) {
							LOGGER.debug(() -> {
								return "The error is retryable, retrying pageNumber " + page;
							});
							retryOp = true;
							break;
						}
					}
				}
				if (!retryOp) {
					LOGGER.error(() -> {
						return "Exception while fetching workers " + e.getMessage();
					}, e);
					// A non-retryable error, or any error once the count has gone below zero, is
					// mapped by exceptionBucketing and thrown.
					throw WorkDayExceptionHandler.exceptionBucketing(e);
				}
				// Retry with the next attempt; the break below ends the loop after the first
				// attempt that does not throw.
				continue;
			}
			break;
		}
		return workerRoMap;
	}

	/**
	 * add AsOfEffectiveDate to request
	 * 
	 * @param request
	 */
	public void setAsOfEffectiveDate(StringBuilder request) {
		// Replaces the date when an As_Of_Effective_Date element occurs after the first character;
		// otherwise inserts a new element before the closing Response_Filter tag.
		if (request.indexOf("<ns1:As_Of_Effective_Date>") > 0) {
			replaceAsOfEffectiveDate(request);
		} else {
			insertAsOfEffectiveDate(request);
		}
	}

	/**
	 * replace As_Of_Effective_Date in request with new Date in configured Time Zone
	 * 
	 * @param request
	 */
	private void replaceAsOfEffectiveDate(StringBuilder request) {
		// 26 is the length of "<ns1:As_Of_Effective_Date>", so the substring is exactly the
		// element's text.
		final String oldDate = request.substring(
				request.indexOf("<ns1:As_Of_Effective_Date>") + 26,
				request.indexOf("</ns1:As_Of_Effective_Date>"));
		// The output format writes the date with its zone offset, in the ServerTimeZone set below.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddXXX", Locale.ENGLISH);
		LOGGER.debug(() -> {
			return "Old effective Date :" + oldDate;
		});
		try {
			// First tries a date with an offset such as -07:00; a plain date falls through to the
			// second parse below, which uses the JVM default zone.
			Date newFormatedDate = new SimpleDateFormat("yyyy-MM-ddXXX").parse(oldDate);
			dateFormat.setTimeZone(
					TimeZone.getTimeZone(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));
			// Indexes are looked up again because only the first element's text is rewritten; the
			// calendar day can change when the configured zone differs from the parsed offset.
			request.replace(
					request.indexOf("<ns1:As_Of_Effective_Date>") + 26,
					request.indexOf("</ns1:As_Of_Effective_Date>"), dateFormat.format(newFormatedDate));
			LOGGER.debug(() -> {
				return "Updated effective Date :" + dateFormat.format(newFormatedDate);
			});
		} catch (ParseException e) {
			try {
				Date newFormatedDate = new SimpleDateFormat("yyyy-MM-dd")
						.parse(oldDate);
				dateFormat.setTimeZone(TimeZone
						.getTimeZone(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));
				request.replace(
						request.indexOf("<ns1:As_Of_Effective_Date>") + 26,
						request.indexOf("</ns1:As_Of_Effective_Date>"), dateFormat.format(newFormatedDate));
				LOGGER.debug(() -> {
					return "Updated effective Date offset :" + dateFormat.format(newFormatedDate);
				});
			} catch (ParseException e1) {
				LOGGER.error(() -> {
					return "Exception while formatting the date" + oldDate + "-" + e;
				});
				// Fails the attempt when the text matches neither the offset format nor
				// yyyy-MM-dd.
				throw new ConnectorException("Exception while formatting the date in yyyy-MM-dd :" + oldDate + "-" + e.getMessage());
			}
		}
	}

	/**
	 * insert As_Of_Effective_Date with new Date in configured time zone
	 * 
	 * @param request
	 */
	private void insertAsOfEffectiveDate(StringBuilder request) {
		// If the request has no closing Response_Filter tag, indexOf returns -1 and the insert
		// below throws StringIndexOutOfBoundsException.
		int index = request.indexOf("</ns1:Response_Filter>");
		StringBuilder adOfDate = new StringBuilder("<ns1:As_Of_Effective_Date>");
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddXXX", Locale.ENGLISH);
		dateFormat.setTimeZone(
				TimeZone.getTimeZone(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));
		// The element's text is the current date supplied by the helper for the configured
		// ServerTimeZone.
		adOfDate.append(WorkDayCommonHelperUtility.getCurrentDateTimeOfTimeZone(config.getString("ServerTimeZone")));
		LOGGER.debug(() -> {
			return "Inserting Effective Date :-"
					+ WorkDayCommonHelperUtility.getCurrentDateTimeOfTimeZone(config.getString("ServerTimeZone"));
		});
		adOfDate.append("</ns1:As_Of_Effective_Date>");
		// Inserting at the closing tag's index makes the new element the last child of
		// Response_Filter.
		request.insert(index, adOfDate.toString());
	}

	/**
	 * This method use for fetching the RO based on generated request
	 * 
	 * @param workerRequest
	 *            - Get_Workers_Request will pass the generated Request
	 * @param page
	 * @return - Map<String,Map<String, Object>> worker result strutured
	 * @throws ConnectorException
	 */
	public Map<String, Map<String, Object>> getWorkers(Get_Workers_Request workerRequest, final int page)
			throws ConnectorException {
		// Same retry counting as the queue overload: default 1 gives two attempts, and matching
		// uses the same retryErrors substrings.
		int retryCount = 1;
		String retryCountStr = config.getString("retryCount");
		if (Util.isNotNullOrEmpty(retryCountStr)) {
			retryCount = Util.otoi(retryCountStr);
		}
		Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();
		while (retryCount >= 0) {
			retryCount--;
			try {
				String workerRespone = null;
				final StringBuilder request = new StringBuilder(
						WorkDayFullAggregationRequest.getWorkdayRequest(Get_Workers_Request.MY_QNAME, workerRequest).toString());
				setAsOfEffectiveDate(request);
				LOGGER.debug(() -> {
					return "Get Worker Request : " + request;
				});
				workerRespone = WorkDayCommonHelperUtility.convertResponseFormat(getWorkdayResponse(request.toString(), page));
				if (workerRespone != null) {
					workerRoMap = processWorkdayResponse(workerRespone);
				}
			} catch (Exception e) {
				// The message is matched without a debug log, and the error below is logged
				// without the throwable attached.
				String excMsg = e.toString();
				boolean retryOp = false;
				if (Util.isNotNullOrEmpty(excMsg) && retryCount >= 0 && retryErrors != null) {
					for (String errString : retryErrors) {
						if (excMsg.toLowerCase().contains(errString.toLowerCase())) {
							LOGGER.debug(() -> {
								return "The error is retryable, retrying page number " + page;
							});
							retryOp = true;
							break;
						}
					}
				}
				if (!retryOp) {
					LOGGER.error(() -> {
						return "Exception while fetching workers " + e;
					});
					// Non-retryable or exhausted failures are mapped by exceptionBucketing and
					// thrown to getPageData.
					throw WorkDayExceptionHandler.exceptionBucketing(e);
				}
				continue;
			}
			break;
		}
		return workerRoMap;
	}

	/**
	 * This method use to process workday response to each iterator
	 * 
	 * @param workerRespone
	 *            workday response
	 * @return store the object as a iterator
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> processWorkdayResponse(String workerRespone) throws Exception {
		StringBuilder workersXmlResponse;
		Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();
		LOGGER.info(() -> {
			return "Started processing response from Workday for page " + pageCount + " End Time : " + new Date();
		});
		LOGGER.diag(() -> {
			return "Get Worker Response : " + workerRespone;
		});
		// The find() results are not checked; if a pattern does not match, group(1) throws
		// IllegalStateException, which getWorkers retries only when its text matches a retry
		// entry.
		Matcher totalPagesMatcher = WorkDayConstants.TOTAL_PAGES_REGEX.matcher(workerRespone);
		totalPagesMatcher.find();
		Matcher workerReceivedMatcher = WorkDayConstants.PAGE_RESULT_REGEX.matcher(workerRespone);
		workerReceivedMatcher.find();

		// Only the response processed while the count is 1 sets totalPages, which is the
		// synchronous fetch made by initWorkDayExecutorUtility.
		if (pageCount.intValue() == 1) {
			this.totalPages = Integer.parseInt(totalPagesMatcher.group(1));
			LOGGER.debug(() -> {
				return "processWorkdayResponse Total Pages ---->" + totalPages;
			});
		}
		// With totalPages 3, the third processed response sets the flag, and the count then moves
		// to 4.
		if (pageCount.intValue() >= this.totalPages) {
			this.stopIteration.set(true);
		}
		pageCount.incrementAndGet();
		final int workerReceived = Integer.parseInt(workerReceivedMatcher.group(1));
		LOGGER.info(() -> {
			return "Workers received : " + workerReceived + " in page : " + pageCount;
		});
		totalWorkersFetched.addAndGet(workerReceived);
		LOGGER.info(() -> {
			return "Total Workers fetched " + totalWorkersFetched + " : till : " + new Date();
		});
		workersXmlResponse = new StringBuilder(workerRespone);
		LOGGER.diag(() -> {
			return "XML Response from workday :" + workersXmlResponse.toString();
		});
		// The XSLT reshapes the raw response into the object, attribute and value elements that
		// getObjectFromXMLResponse reads.
		String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, xsltRequest);
		workerRoMap = getObjectFromXMLResponse(formatedresult);
		// The subclass receives the same map instance that is returned, so changes made in
		// processCustomization reach the caller.
		Map tempCustomiztionMap = new HashMap<String, Object>();
		tempCustomiztionMap.put("workerRoMap", workerRoMap);
		tempCustomiztionMap.put("workersXmlResponse", workersXmlResponse);
		processCustomization(tempCustomiztionMap);
		return workerRoMap;
	}

	/**
	 * This abstract method can be implemented by the child classes for additional
	 * customization of workday-response
	 * 
	 * @param customization
	 *            - map of objects required for additional processing
	 * @throws Exception
	 */
	public abstract void processCustomization(Map customization) throws Exception;

	/**
	 * This method retrieves the list of worker RO from XML based StAX parser
	 * 
	 * @param formattedXmlResponse
	 *            - XML
	 * @return List of worker RO
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
		LOGGER.diag(() -> {
			return "formattedXmlResponse : " + formattedXmlResponse;
		});
		Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
		Map<String, Object> object = null;

		// DTD support and external entities are turned off, so no document type declarations in
		// the response are processed.
		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		try {
			// Expects object elements with an id attribute, each holding attribute elements with a
			// name attribute and optional value children.
			XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));

			int eventType = xmlr.getEventType();
			StringBuilder chars = new StringBuilder();
			String id = null;
			String property = null;
			String element = null;
			List values = null;
			boolean widFound = false;
			while (xmlr.hasNext()) {
				eventType = xmlr.next();

				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					element = xmlr.getLocalName();
					if ("object".equals(element)) {
						object = new HashMap<String, Object>();
						id = xmlr.getAttributeValue("", "id");
					} else if ("attribute".equals(element)) {
						property = xmlr.getAttributeValue("", "name");
						values = new ArrayList();
						// Once any attribute named WORKER_WID is seen, the flag stays set for the
						// rest of the document; it is not reset per object.
						if (!widFound && "WORKER_WID".equals(property)) {
							widFound = true;
						}
					} else if ("value".equals(element)) {
						// values are collected at the end element
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					element = xmlr.getLocalName();

					// Text collected since the previous end element; because every end element
					// resets it, an attribute with value children gets only the text after its
					// last value.
					String content = chars.toString().trim();

					chars = new StringBuilder();

					// An attribute with values is stored as a list: name A with values x and y
					// gives A = [x, y]; otherwise its trimmed text is stored only when non-empty.
					if ("attribute".equals(element)) {
						if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
							object.put(property, values);
						} else {
							if (!Util.isNotNullOrEmpty(content)) {
								final String effId = id;
								final String effproperty = property;
								LOGGER.debug(() -> {
									return "For Worker Id [" + effId + "] unable to fetch Attribute [" + effproperty
											+ "] Please check provided XPATH or check whether worker ["
											+ effId + "] have permission to access [" + effproperty + "]";
								});
							}

							// Add to the object
							if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
								object.put(property, content);
							}
						}
					} else if ("object".equals(element)) {

						// The helper may return a different map, so the result is assigned back
						// before the id and identity checks.
						object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object, workdaySchema,
								config);

						// if the object has no ID but a WORKER_WID attribute was found,
						// use WORKER_WID as the ID
						if (Util.isNullOrEmpty(id) && widFound) {
							if (Util.isEmpty(object)) {
								object = new HashMap<String, Object>();
							}
							// An object without an id is then keyed by its own WORKER_WID
							// value. Because retVal keys are unique, a later object with
							// the same key replaces the earlier one.
							Object wid = object.get("WORKER_WID");
							// The literal "WORKER_WID" is used as the key when the object has no
							// WORKER_WID value.
							id = (wid != null) ? wid.toString() : "WORKER_WID";
						}

						// Objects that are empty or lack the schema's native identity are dropped;
						// kept ids go to addRequiredIds before the worker is stored.
						if (!Util.isEmpty(object)) {
							if (WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(object, workdaySchema)) {
								addRequiredIds(id);
								retVal.put(id, object);
							}
						}
					} else if ("value".equals(element)) {
						values.add(content);
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					// Text events are concatenated because a parser may split one text node into
					// several events.
					chars.append(xmlr.getText());
					break;
				}
			}
		} catch (XMLStreamException e) {
			// Parse errors are logged and rethrown to getWorkers, where they are retried only if
			// their text matches a retry entry.
			LOGGER.error(() -> {
				return e;
			});
			throw e;
		}
		return retVal;
	}

	/**
	 * This method used to get the individual worker based on worker ID
	 * 
	 * @param workerID
	 * @return individual worker Object
	 */
	protected Map<String, Object> getIndividualWorker(String workerID) {
		LOGGER.debug(() -> {
			return "Found terminated worker updated in delta and fetched";
		});
		LOGGER.debug(() -> {
			return "Checking for latest record by getobject " + workerID;
		});
		// A separate get-object handler is built from the url, user, password and version settings
		// to fetch one worker outside the paged flow.
		Map attributes = new HashMap();
		attributes.put("url", config.getString("url"));
		attributes.put("user", config.getString("user"));
		attributes.put("password", config.getString("password"));
		attributes.put("version", config.getString("version"));
		WorkDayXMLGetObjectHandler getObject = new WorkDayXMLGetObjectHandler(xsltRequest, config, attributes);
		Map worker = null;
		try {
			worker = getObject.getIndividualWorker(workerID);
			// A found worker gets the same post-processing as paged workers, and WORKER_TYPE is
			// then removed.
			if (!Util.isEmpty(worker)) {
				WorkDayCommonHelperUtility.processWorkerObject(worker, config, true);
				WorkDayCommonHelperUtility.formatEmployeeType(worker, config);
				worker.remove("WORKER_TYPE");
			}
		} catch (Exception e) {
			LOGGER.debug(() -> {
				return "Error while performing getObject for past terminated worker found in delta aggregation " + workerID
						+ " Exception -" + e;
			});
			// Any failure is logged at debug level and turned into a null result, as is a null
			// returned by the handler.
			worker = null;
		}
		return worker;
	}
	
	/**
	 * This method to add modified worker to current page to
	 * ignore the already fetched worker during delta aggregation
	 * 
	 * @param id
	 */
	protected abstract void addRequiredIds(String id);

	/**
	 * This method use for get the Workday response instance of WD-Soap Api via the
	 * web services SDK
	 * 
	 * @param workerRequest
	 *            - Workday SOAP Api request
	 * @param page
	 * @return
	 */
	@SneakyThrows
	private String getWorkdayResponse(String workerRequest, final int page) {

		String response = null;
		// The configured timeout is in minutes; getSslOptionMap converts it for the HTTP client.
		int timeout = WorkDayCommonHelperUtility.getWorkdayTimeOut(config);
		String url = config.getString("url");
		// The endpoint URL is the configured url followed by "/v" and the normalized API version.
		String version = WorkDayCommonHelperUtility.getAPIversion(config.getString("version"));
		StringBuilder requestBody = new StringBuilder();
		requestBody.append(workerRequest);
		// generate soap XML Envelope
		String requestXml = SOAPXMLRequestUtility.createXMLSOAPRequest(SOAPXMLRequestUtility
				.createXMLSoapHeaderEnvelope(config.getString("user"),
						config.getString("password"), new HashMap<String, Object>() {
							{
								// The SOAP header carries the user, password and the
								// Include_Reference_Descriptors_In_Response setting.
								put("Include_Reference_Descriptors_In_Response",
										config.getString("Include_Reference_Descriptors_In_Response"));
							}
						}),
				requestBody.toString());

		Map headerMap = new HashMap();
		headerMap.put("Content-Type", "application/xml");

		// build endpoint
		EndpointConfig aggEndpoint = new EndpointConfigBuilder("Account Aggregation",
				"Account Aggregation").url(url + "/v" + version).body(requestXml)
						.headers(headerMap).httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
						.sslOptions(getSslOptionMap(timeout)).build();

		// execute endpoint
		try (ExecutionMediator executionMediator = new ExecutionMediator(null)) {
			executionMediator.processEndpoint(aggEndpoint, null, null);

			HttpResponseWrapper wrapper = aggEndpoint.getRawResponse();
			final Date startDate = new Date();
			LOGGER.info(() -> {
				return "Started execution for request page : " + page + " : time : " + startDate;
			});
			response = wrapper.getResponse();
			final Date endDate = new Date();
			final long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// Converting to minutes truncates, so 90,000 ms logs as 1.
			final long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			LOGGER.info(() -> {
				return "response received for page : " + page + " : time : " + endDate + " : Total Time taken : "
						+ diff;
			});

			final Map responseHeaders = wrapper.getHeaders();
			LOGGER.info(() -> {
				return "X-WD-REQUEST-ID " + responseHeaders.get("X-WD-REQUEST-ID");
			});

			LOGGER.debug(() -> {
				return "Complete response headers " + responseHeaders;
			});

			// 10 is the length of "<env:Body>"; when both tags are present only the body content
			// is returned, otherwise the whole response.
			if (response.indexOf("<env:Body>") != -1 && response.indexOf("</env:Body>") != -1) {
				response = response.substring(response.indexOf("<env:Body>") + 10, response.indexOf("</env:Body>"));
			}
		} catch (WebServicesSdkException | CloneNotSupportedException e) {
			LOGGER.error(() -> {
				return "Exceptio while executing get worker via sdk : " + e.getMessage();
			}, e);
			// SDK and clone failures are mapped by exceptionBucketing; @SneakyThrows lets checked
			// exceptions pass without a throws clause.
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
		return response;
	}

	private static Map<String, Object> getSslOptionMap(int timeout) {
		Map<String, Object> sslOptionMap = new HashMap<>();
		// Minutes become milliseconds, so 5 gives 300,000; zero or a negative value falls back to
		// 60,000 ms.
		int timeoutInMs = (timeout > 0) ? (timeout * 60 * 1000) : 60000;
		LOGGER.debug(() -> {
			return "Timeout for operation : " + timeoutInMs;
		});
		// The same value is used for both the connection timeout and the socket read timeout.
		sslOptionMap.put("http.connection.timeout", timeoutInMs);
		sslOptionMap.put("http.socket.timeout", timeoutInMs);
		return sslOptionMap;
	}
}
