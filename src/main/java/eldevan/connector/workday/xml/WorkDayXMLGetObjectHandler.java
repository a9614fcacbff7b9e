/*
 * Looks up one worker in the Workday Get_Workers SOAP service and turns the reply into a flat
 * attribute map. getIndividualWorker drives the lookup with up to eight Get_Workers calls: future
 * hire, future termination, active and terminated, each for the employee ID and for the contingent
 * worker ID. Each call goes through getWorkers, which sends the envelope built by
 * getWorkdayResponse and maps the reply with processWorkdayResponse, getObjectFromXMLResponse and
 * addWorkerWid. handleConversionCases and the two conversion checks then merge an active record
 * with any pending hire or termination, and terminated records serve only as a fallback. The
 * rescinded-hire flag and the set of rescinded IDs live in one WorkDayVariablesUtility per
 * handler, so IDs recorded by one lookup still count in later lookups on the same instance.
 */
package eldevan.connector.workday.xml;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.StringReader;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPathConstants;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.workday.SOAPXMLRequestUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;
import eldevan.connector.workday.xml.humanResource.Get_Workers_Request;
import eldevan.connector.workday.xml.humanResource.Worker_Request_ReferencesType;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/*
 * This class is used to fetch the Object in the form of HashMap which is consumed by WorkdayConnector to process in Beehive
 */
public class WorkDayXMLGetObjectHandler {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayXMLGetObjectHandler.class);

	/**
	 * XSLT stylesheet text that processWorkdayResponse applies to every Get_Workers reply. Its
	 * output must use the results/object/attribute/value layout that getObjectFromXMLResponse
	 * reads.
	 */
	private String xsltRequest = null;
	/**
	 * Schema named account from the config, handed to formatAdditionalMultiValuedAttributes for
	 * each parsed object.
	 */
	private Schema workdaySchema = null;
	private ConnectorConfig config = null;
	/**
	 * Holds the pullRescindedHires switch and the IDs recorded as rescinded. It is created once
	 * per handler, so the ID set grows across getIndividualWorker calls and is read again by both
	 * conversion checks.
	 */
	private WorkDayVariablesUtility workDayVariables = null;

	/**
	 * Passed unchanged to each ExecutionMediator that sends a request.
	 */
	Map<String, Object> attributesMap = null;

	public WorkDayXMLGetObjectHandler(String xsltRequest, ConnectorConfig config, Map<String, Object> _attributesMap) {
		super();
		this.xsltRequest = xsltRequest;
		this.config = config;
		this.attributesMap = _attributesMap;
		// config must be non-null here. The schema and the rescinded-hire flag are read once, at
		// construction.
		workdaySchema = this.config.getSchema("account");
		workDayVariables = new WorkDayVariablesUtility();
		workDayVariables.setPullRescindedHires(config.getBoolean("pullRescindedHires"));
	}

	/**
	 * Fetches a single worker by ID, looking at future, active and terminated records.
	 */
	public Map<String, Object> getIndividualWorker(String workerID) {

		// One map per record kind, each keyed by the object id the XSLT writes. They start empty,
		// so a skipped or failed fetch reads as no record both in the checks below and in
		// handleConversionCases, which looks up workerID in each. A record is therefore found only
		// when that id equals the requested workerID.
		Map<String, Object> worker = new HashMap<>();
		Map<String, Map<String, Object>> futureHiringEmployee = new HashMap<>();
		Map<String, Map<String, Object>> futureHiringContractor = new HashMap<>();
		Map<String, Map<String, Object>> futureTerminatingEmployee = new HashMap<>();
		Map<String, Map<String, Object>> futureTerminatingContractor = new HashMap<>();
		Map<String, Map<String, Object>> activeEmployee = new HashMap<>();
		Map<String, Map<String, Object>> activeContractor = new HashMap<>();
		Map<String, Map<String, Object>> terminatedEmployee = new HashMap<>();
		Map<String, Map<String, Object>> terminatedContractor = new HashMap<>();

		// The future-dated lookups run only when EffectiveDateOffset is set. The same value,
		// parsed with otoi, is the offset for every rescinded-or-corrected test below.
		String futureOffset = (String) this.config.getAttribute("EffectiveDateOffset");

		// Two reference blocks for the same workerID, one under Employee_ID and one under
		// Contingent_Worker_ID. Each request below is sent first with the employee block and then,
		// by swapping the references on the same request object, with the contractor block.
		Worker_Request_ReferencesType employeeRequest = WorkDayXMLFullAggregationRequest.setIndiviualWorkerRequest(
				"Employee_ID", workerID,
				WorkDayCommonHelperUtility.getAPIversion(this.config.getString("version")));

		Worker_Request_ReferencesType contractorRequest = WorkDayXMLFullAggregationRequest.setIndiviualWorkerRequest(
				"Contingent_Worker_ID", workerID,
				WorkDayCommonHelperUtility.getAPIversion(this.config.getString("version")));

		// check for future hiring record
		if (Util.isNotNullOrEmpty(futureOffset)) {

			LOGGER.debug(() -> "fetching future employee for worker ID " + workerID);

			WorkDayFutureHiringWorkerRequestXml futureHiringRequest = new WorkDayFutureHiringWorkerRequestXml(
					this.config);
			Get_Workers_Request futureHiringEmployeeRequest = futureHiringRequest.getRequest(1);
			futureHiringEmployeeRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
			try {
				// Each fetch in this method treats ObjectNotFoundException from getWorkers as an
				// empty result and only logs it. Other exceptions propagate out of
				// getIndividualWorker.
				futureHiringEmployee = getWorkers(futureHiringEmployeeRequest);
				final Map<String, Map<String, Object>> effEmployee = futureHiringEmployee;
				LOGGER.debug(() -> "Future hiring employee " + effEmployee);
				// a rescinded or corrected record is either flagged or dropped, depending on configuration
				if (!Util.isEmpty(futureHiringEmployee)
						&& WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(
								futureHiringEmployee.get(workerID),
								WorkDayCommonHelperUtility.getServerTimeZone(
										config.getString("ServerTimeZone")),
								Util.otoi(config.getString("EffectiveDateOffset")))) {

					Map<String, Object> futureHireWorkerMap = futureHiringEmployee.get(workerID);

					// With pullRescindedHires set, the record is kept, flagged IS_RESCINDED, and
					// its ID is recorded; the recorded ID later stops the conversion checks from
					// merging this hire into an active record. Otherwise the map is cleared, so
					// the record counts as absent and the contractor lookup runs.
					if (this.workDayVariables.isPullRescindedHires()) {
						// Keep it with IS_RESCINDED = true
						final String workerId = workerID;
						LOGGER.debug(() -> "Future hiring Worker is rescinded : " + workerId);
						this.workDayVariables.addRescindedHires(workerID);
						futureHireWorkerMap.put("IS_RESCINDED", true);
						futureHiringEmployee.put(workerID, futureHireWorkerMap);
					} else {
						futureHiringEmployee.clear();
					}
				}

			} catch (ObjectNotFoundException e) {
				LOGGER.debug(() -> "ObjectNotFoundException Exception while fetching future hiring employee ");
			}

			// The contractor lookup runs only when no employee future hire survived, so a kept,
			// flagged employee hire also suppresses it.
			if (Util.isEmpty(futureHiringEmployee)) {
				LOGGER.debug(() -> "Future hiring employee record is not present, "
						+ "Fetching Future hiring contractor record");
				// Reuses the same request object, which from here on carries the contractor
				// references instead of the employee ones.
				futureHiringEmployeeRequest.getGet_Workers_Request().setRequest_References(contractorRequest);
				try {
					futureHiringContractor = getWorkers(futureHiringEmployeeRequest);
					final Map<String, Map<String, Object>> effEmployee = futureHiringContractor;
					LOGGER.debug(() -> "Future hiring Contractor " + effEmployee);
					// a rescinded or corrected record is either flagged or dropped, depending on configuration
					if (!Util.isEmpty(futureHiringContractor)
							&& WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(
									futureHiringContractor.get(workerID),
									WorkDayCommonHelperUtility.getServerTimeZone(
											config.getString("ServerTimeZone")),
									Util.otoi(config.getString("EffectiveDateOffset")))) {

						Map<String, Object> futureHireWorkerMap = futureHiringContractor
								.get(workerID);

						if (this.workDayVariables.isPullRescindedHires()) {
							// Keep it with IS_RESCINDED = true
							final String workerId = workerID;
							LOGGER.debug(() -> "Future hiring Worker is rescinded : " + workerId);
							this.workDayVariables.addRescindedHires(workerID);
							futureHireWorkerMap.put("IS_RESCINDED", true);
							futureHiringContractor.put(workerID, futureHireWorkerMap);
						} else {
							futureHiringContractor.clear();
						}
					}
				} catch (ObjectNotFoundException e) {
					LOGGER.debug(() -> "ObjectNotFoundException Exception while fetching future hiring contractor ");
				}
			}

			// Future terminations are looked up only when there is no future hire of either kind
			// and SKIP_FUTURE_TERMINATION_RECORDS is off. handleConversionCases uses them only
			// alongside an active record.
			if (Util.isEmpty(futureHiringEmployee) && Util.isEmpty(futureHiringContractor)
					&& !config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")) {
				LOGGER.debug(() -> "Future hiring record not found , Checking for future termination");
				WorkDayFutureTerminatingWorkerRequestXml futureTerminatingRequest = new WorkDayFutureTerminatingWorkerRequestXml(
						this.config);
				Get_Workers_Request futureTerminatingEmployeeRequest = futureTerminatingRequest.getRequest(1);
				futureTerminatingEmployeeRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
				try {

					futureTerminatingEmployee = getWorkers(futureTerminatingEmployeeRequest);
					final Map<String, Map<String, Object>> effEmployee = futureTerminatingEmployee;
					LOGGER.debug(() -> "Future Terminating employee " + effEmployee);
					// Unlike future hires, a rescinded or corrected future termination is always
					// discarded, whatever pullRescindedHires says.
					if (!Util.isEmpty(futureTerminatingEmployee)
							&& WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(
									futureTerminatingEmployee.get(workerID),
									WorkDayCommonHelperUtility.getServerTimeZone(
											config.getString("ServerTimeZone")),
									Util.otoi(config.getString("EffectiveDateOffset")))) {
						futureTerminatingEmployee.clear();
					}

				} catch (ObjectNotFoundException e) {
					LOGGER.debug(()
							-> " ObjectNotFoundException Exception while fetching future terminating employee ");
				}

				if (Util.isEmpty(futureTerminatingEmployee)) {
					LOGGER.debug(() -> "Future terminating employee record not found, "
							+ "checking for future terminating contractor");
					futureTerminatingEmployeeRequest.getGet_Workers_Request().setRequest_References(contractorRequest);
					try {
						futureTerminatingContractor = getWorkers(futureTerminatingEmployeeRequest);
						final Map<String, Map<String, Object>> effEmployee = futureTerminatingContractor;
						LOGGER.debug(() -> "Future Terminating Contractor " + effEmployee);
						if (!Util.isEmpty(futureTerminatingContractor)
								&& WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(
										futureTerminatingContractor.get(workerID),
										WorkDayCommonHelperUtility.getServerTimeZone(
												config.getString("ServerTimeZone")),
										Util.otoi(config.getString("EffectiveDateOffset")))) {
							futureTerminatingContractor.clear();
						}
					} catch (ObjectNotFoundException e) {
						LOGGER.debug(()
								-> "ObjectNotFoundException Exception while fetching future terminating contractor ");
					}
				}

			}
		}

		// fetch Active Employee
		WorkDayActiveWorkerRequestXml activeRequest = new WorkDayActiveWorkerRequestXml(this.config);
		// Active records are always fetched, whether or not future records were found. The
		// contractor request follows only when no active employee came back.
		Get_Workers_Request activeEmployeeRequest = activeRequest.getRequest(1);
		activeEmployeeRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
		try {
			activeEmployee = getWorkers(activeEmployeeRequest);
			final Map<String, Map<String, Object>> effEmployee = activeEmployee;
			LOGGER.debug(() -> "Active employee " + effEmployee);
		} catch (ObjectNotFoundException e) {
			LOGGER.debug(() -> "ObjectNotFoundException Exception while fetching active employee ");
		}

		if (Util.isEmpty(activeEmployee)) {
			LOGGER.debug(() -> "Active employee record is not found, checking for active contractor");

			activeEmployeeRequest.getGet_Workers_Request().setRequest_References(contractorRequest);
			try {
				activeContractor = getWorkers(activeEmployeeRequest);
				final Map<String, Map<String, Object>> effEmployee = activeContractor;
				LOGGER.debug(() -> "Active Contractor " + effEmployee);
			} catch (ObjectNotFoundException e) {
				LOGGER.debug(() -> "ObjectNotFoundException Exception while fetching active contractor ");
			}

		}

		// fetch terminated records when no active or future hiring record exists
		if (!this.config.getBoolean("isInactiveWorkersAllowed") && Util.isEmpty(activeEmployee)
				&& Util.isEmpty(activeContractor) && Util.isEmpty(futureHiringEmployee)
				&& Util.isEmpty(futureHiringContractor)) {

			// Reached only when isInactiveWorkersAllowed is false and neither an active nor a
			// future-hire record exists; a future termination alone does not prevent it. Both
			// terminated kinds are fetched, not one after the other, because both may be compared
			// below.
			LOGGER.debug(() -> "Fetching terminated workers");

			WorkDayTerminatedWorkerRequestXml terminatedRequest = new WorkDayTerminatedWorkerRequestXml(this.config);
			Get_Workers_Request terminatedWorker = terminatedRequest.getRequest(1);
			terminatedWorker.getGet_Workers_Request().setRequest_References(employeeRequest);
			try {
				LOGGER.debug(() -> "Fetching terminated employee");
				terminatedEmployee = getWorkers(terminatedWorker);
				final Map<String, Map<String, Object>> effEmployee = terminatedEmployee;
				LOGGER.debug(() -> "terminated employee " + effEmployee);
			} catch (ObjectNotFoundException e) {
				LOGGER.debug(() -> "ObjectNotFoundException Exception while fetching terminated employee ");
			}
			// The request object is shared, so the employee fetch must come before this switch to
			// the contractor references.
			terminatedWorker.getGet_Workers_Request().setRequest_References(contractorRequest);
			try {
				LOGGER.debug(() -> "Fetching terminated contractor");
				terminatedContractor = getWorkers(terminatedWorker);
				final Map<String, Map<String, Object>> effEmployee = terminatedContractor;
				LOGGER.debug(() -> "terminated contractor " + effEmployee);
			} catch (ObjectNotFoundException e) {
				LOGGER.debug(() -> "ObjectNotFoundException Exception while fetching active contractor ");
			}
		}

		// Active and future records take precedence. The terminated records are used only when
		// this yields nothing.
		worker = handleConversionCases(activeEmployee.get(workerID),
				activeContractor.get(workerID),
				futureHiringEmployee.get(workerID),
				futureHiringContractor.get(workerID),
				futureTerminatingEmployee.get(workerID),
				futureTerminatingContractor.get(workerID), workerID);

		if (Util.isEmpty(worker)) {

			LOGGER.debug(()
					-> "No active as well as future record exists for current worker ID " + workerID);

			// When only one terminated kind exists, it is tagged with its WORKER_TYPE and returned
			// as it is. With both present, the contractor assignment below runs second, and the
			// comparison block then replaces the result.
			if (!Util.isEmpty(terminatedEmployee)) {
				LOGGER.debug(() -> "Found terminated employee record");
				terminatedEmployee.get(workerID)
						.put("WORKER_TYPE", "Employee_ID");
				worker = terminatedEmployee.get(workerID);
			}

			if (!Util.isEmpty(terminatedContractor)) {
				LOGGER.debug(() -> "Found terminated contractor record");
				terminatedContractor.get(workerID)
						.put("WORKER_TYPE", "Contingent_Worker_ID");
				worker = terminatedContractor.get(workerID);
			}

			// for 2 different records
			if (!Util.isEmpty(terminatedEmployee) && !Util.isEmpty(terminatedContractor)) {
				try {
					LOGGER.debug(() -> "Found 2 terminated record for single worker");

					Map<String, Object> terminatedEmp = terminatedEmployee.get(workerID);
					Map<String, Object> terminatedCont = terminatedContractor.get(workerID);

					// Both records are normalized with processWorkerObject before
					// compareTwoPastTerminatedRecords derives the returned record using the server
					// time zone. A ParseException there is mapped through exceptionBucketing.
					WorkDayCommonHelperUtility.processWorkerObject(terminatedEmp, config, true);
					WorkDayCommonHelperUtility.processWorkerObject(terminatedCont, config, true);

					worker = WorkDayCommonHelperUtility.compareTwoPastTerminatedRecords(terminatedEmp,
							terminatedCont,
							WorkDayCommonHelperUtility.getServerTimeZone(
									config.getString("ServerTimeZone")));
				} catch (ParseException e) {
					throw WorkDayExceptionHandler.exceptionBucketing(e);
				}
			}

		}

		// May be null when handleConversionCases found nothing and no terminated record exists.
		return worker;

	}

	/**
	 * This method is used to get the List of Object from Workday Response
	 */
	public Map<String, Map<String, Object>> getWorkers(Get_Workers_Request request) throws ConnectorException {
		// Sends one Get_Workers request and maps the reply to worker maps keyed by object id. A
		// null response after convertResponseFormat yields an empty map. Any exception is passed
		// through exceptionBucketing and the result is thrown.
		Map<String, Map<String, Object>> workerRoMap = new HashMap<>();

		try {

			String workerRespone = null;
			LOGGER.debug(() -> "Get Worker Request : " + request.toXML());

			workerRespone = WorkDayCommonHelperUtility.convertResponseFormat(getWorkdayResponse(request));

			if (workerRespone != null) {
				workerRoMap = processWorkdayResponse(workerRespone);
			}
		} catch (Exception e) {
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
		return workerRoMap;

	}

	/**
	 * This method is used to get the response for the request passed
	 */
	private String getWorkdayResponse(Get_Workers_Request worker) {
		// Builds a SOAP envelope around the request, POSTs it to the configured url and returns
		// the text inside the SOAP body. The body wraps the request's XML in a
		// bsvc:Get_Workers_Request element whose version attribute is v followed by the value
		// getAPIversion returns for the configured version.
		String response = null;

		String version = WorkDayCommonHelperUtility.getAPIversion(config.getString("version"));

		try {
			EndpointConfig tcEndpoint = new EndpointConfig("Get Object".toString(), "Get Object");

			// The url attribute must hold an absolute URL string. A malformed value raises an
			// exception that the outer catch passes to exceptionBucketing.
			URL getObjectUrl = new URL((String) this.config.getAttribute("url"));
			RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.POST);
			tcReqConfig.setUrl(getObjectUrl);

			StringBuilder requestBody = new StringBuilder();
			requestBody.append(MessageFormat.format("<bsvc:Get_Workers_Request bsvc:version=\"v{0}\">", version));
			requestBody.append(worker.toXML());
			requestBody.append("</bsvc:Get_Workers_Request>");

			// The header carries the configured user and password plus the
			// Include_Reference_Descriptors_In_Response setting, passed in a one-entry map built
			// as an anonymous HashMap subclass.
			String requestXml = SOAPXMLRequestUtility.createXMLSOAPRequest(
					SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(
							this.config.getString("user"),
							this.config.getString("password"),
							new HashMap<String, Object>() {
								{
									put("Include_Reference_Descriptors_In_Response", config.getString("Include_Reference_Descriptors_In_Response"));
								}
							}),
					requestBody.toString());
			tcReqConfig.setBody(requestXml);

			tcEndpoint.setRequestConfig(tcReqConfig);
			tcEndpoint.setResponseConfig(new ResponseConfig());

			// try-with-resources closes the mediator once the endpoint has been processed and the
			// raw response has been read.
			try(final ExecutionMediator executionMediator  = new ExecutionMediator(this.attributesMap)) {
				executionMediator.processEndpoint(tcEndpoint, null, null);

				HttpResponseWrapper wrapper = tcEndpoint.getRawResponse();
				response = wrapper.getResponse();

				// keep only the content of the SOAP body
				if (response.indexOf("<env:Body>") != -1 && response.indexOf("</env:Body>") != -1) {
					response = response.substring(response.indexOf("<env:Body>") + 10, response.indexOf("</env:Body>"));
				}
			}
			catch (WebServicesSdkException | CloneNotSupportedException e) {
				throw WorkDayExceptionHandler.exceptionBucketing(e);
			}
		} catch (Exception e) {
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
		return response;
	}

	/**
	 * This Method is used to map the Response from Workday to Beehive
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> processWorkdayResponse(String workerRespone) throws Exception {
		// Maps one Get_Workers response body to worker maps. Only a response whose
		// Response_Results reports a positive Total_Pages is transformed; otherwise the empty map
		// is returned, so a reply listing no workers reads as no record.
		Map<String, Map<String, Object>> workerRoMap = new HashMap<>();

		Document xmlRespDoc = XmlUtil.getDocument(workerRespone.toString());
		Map<String, String> namespaceMappings = new HashMap<>();
		namespaceMappings.put("ns1", "urn:com.workday/bsvc");
		// The XPath lookups bind ns1 to urn:com.workday/bsvc themselves, so the prefix used inside
		// the document does not matter to them.
		NodeList nl = (NodeList) XmlUtil
				.getXpathExpression("/ns1:Get_Workers_Response/ns1:Response_Data", namespaceMappings)
				.evaluate(xmlRespDoc, XPathConstants.NODESET);
		int totalPages = Integer.parseInt(
				(String) XmlUtil.getXpathExpression("/ns1:Get_Workers_Response/ns1:Response_Results/ns1:Total_Pages/text()", namespaceMappings)
						.evaluate(xmlRespDoc, XPathConstants.STRING));
		if (nl != null && totalPages > 0) {
			LOGGER.diag(() -> "Get Worker Response : " + workerRespone);

			StringBuilder workersXmlResponse = new StringBuilder(workerRespone);
			LOGGER.diag(() -> "XML Response from workday :" + workersXmlResponse.toString());

			// The configured XSLT reshapes the raw response into the results/object/attribute
			// layout. The untransformed builder is kept for the WID stylesheet that follows.
			String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, this.xsltRequest);

			LOGGER.diag(() -> "XML Result after XSLT applied on XML response :" + formatedresult);

			// workerRoMap must be built before addWorkerWid runs, because that method writes the
			// WID into one of its entries.
			workerRoMap = getObjectFromXMLResponse(formatedresult);

			// Added Wid To Response
			addWorkerWid(workersXmlResponse, workerRoMap);

		}

		return workerRoMap;
	}

	/**
	 * Convert the xml Response to Object
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {

		// Streams the XSLT output with StAX and returns one map per object element, keyed by its
		// id attribute. Each attribute element becomes one entry: the list of its value children
		// when it has any, otherwise its trimmed text, and nothing when that text is empty. For
		// <object id="7"><attribute
		// name="A"><value>x</value><value>y</value></attribute><attribute name="B"> z
		// </attribute></object> the result is {7={A=[x, y], B=z}}.
		LOGGER.diag(() -> "formattedXmlResponse : " + formattedXmlResponse);

		Map<String, Map<String, Object>> retVal = new HashMap<>();
		Map<String, Object> object = null;
		boolean widFound = false;

		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// External entities are switched off, so the parser does not resolve entity references
		// that point outside the document.
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlr;
		try {
			xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));

			int eventType = xmlr.getEventType();

			// Text is gathered across CHARACTERS events because one text node may arrive in
			// several pieces. The buffer is emptied at every end tag, so an attribute's own text
			// is only what follows its last child end tag.
			StringBuilder chars = new StringBuilder();
			String id = null;
			String property = null;
			String element = null;

			List<Object> values = null;
			while (xmlr.hasNext()) {
				eventType = xmlr.next();
				switch (eventType) {
					case XMLStreamConstants.START_ELEMENT:
						element = xmlr.getLocalName();
						if ("object".equals(element)) {
							object = new HashMap<>();
							id = xmlr.getAttributeValue("", "id");
						} else if ("attribute".equals(element)) {
							property = xmlr.getAttributeValue("", "name");
							values = new ArrayList<>();
							// widFound is never reset. Once any attribute named WORKER_WID has
							// been seen, every later object without an id is also keyed
							// WORKER_WID, each replacing the one before.
							if (!widFound && "WORKER_WID".equals(property)) {
								widFound = true;
							}
						} else if ("value".equals(element)) {
							// do nothing
						}
						break;
					case XMLStreamConstants.CHARACTERS:
						chars.append(xmlr.getText());
						break;
					case XMLStreamConstants.END_ELEMENT:
						element = xmlr.getLocalName();
						String content = chars.toString().trim();
						chars = new StringBuilder();
						if ("attribute".equals(element)) {
							// values is created afresh at each attribute start, so this checks
							// only this attribute's value children. A repeated attribute name in
							// one object overwrites the earlier entry.
							if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
								// multi-valued attribute: store the collected values
								object.put(property, values);
							} else {
								// An empty single-valued attribute is only logged, naming the
								// worker id and the attribute, and is left out of the map rather
								// than stored as an empty string.
								if (!Util.isNotNullOrEmpty(content)) {

									String excludeID = id;
									String excludeProperty = property;
									LOGGER.debug(() -> "For Worker Id [" + excludeID + "] unable to fetch Attribute ["
											+ excludeProperty
											+ "] Please check provided XPATH or check whether worker [" + excludeID
											+ "] have permission to access [" + excludeProperty + "]");
								}
								if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(content)) {
									object.put(property, content);
								}
							}
						} else if ("object".equals(element)) {
							// Object-level formatting runs before the id check, so it sees every
							// attribute the object collected.
							object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(object,
									this.workdaySchema, this.config);
							object = WorkDayCommonHelperUtility.formatTemporaryMultiValuedAttributes(object,
									this.config);

							// An object with no id attribute, such as the one the generated WID
							// stylesheet emits, is keyed WORKER_WID once a WORKER_WID attribute
							// has appeared.
							if (Util.isNullOrEmpty(id) && widFound) {
								if (Util.isEmpty(object)) {
									object = new HashMap<>();
								}
								id = "WORKER_WID";
							}

							// Objects with no attributes or no usable id are dropped. A repeated
							// id replaces the earlier object.
							if (!Util.isEmpty(object) && !Util.isEmpty(id)) {
								retVal.put(id, object);
							}

						} else if ("value".equals(element)) {
							// Each value element adds its trimmed text, including an empty string
							// for an empty element.
							values.add(content);
						}
						break;
				}
			}
		} catch (XMLStreamException e) {
			// Parse errors are logged and rethrown unchanged.
			LOGGER.error(() -> e);

			throw e;
		}
		return retVal;
	}

	/**
	 * This Method is used to Add the worker WID in Response from Workday
	 */
	public void addWorkerWid(StringBuilder workersXmlResponse, Map<String, Map<String, Object>> workerRoMap)
			throws Exception {

		// Takes the worker ID echoed in the response's Request_References and stores it as
		// WORKER_WID in the mapped worker. A generated stylesheet emits one id-less object holding
		// a single WORKER_WID attribute, so parsing its output with getObjectFromXMLResponse gives
		// a map keyed WORKER_WID.
		String responsePrefix = "ns1";

		// The namespace prefix defaults to ns1 and can be overridden by responsePrefix. The
		// stylesheet both declares it and uses it in the select path, so the two always agree.
		if (Util.isNotNullOrEmpty(config.getString("responsePrefix"))) {
			responsePrefix = config.getString("responsePrefix");
			String effResponsePrefix = responsePrefix;
			LOGGER.debug(() -> "Response prefix used " + effResponsePrefix);
		}

		String workerWid = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"
				+ "<xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" +
				"<xsl:output method=\"xml\" />" + "<xsl:template match=\"/\" xmlns:" + responsePrefix
				+ "=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<results><object>" + "<xsl:element name=\"attribute\">"
				+ "<xsl:attribute name=\"name\">" + "WORKER_WID"
				+ "</xsl:attribute>" + "<xsl:value-of select=\"" + responsePrefix + ":Get_Workers_Response/"
				+ responsePrefix + ":Request_References/" + responsePrefix + ":Worker_Reference/" + responsePrefix + ":ID\""
				+ "/>" + "</xsl:element>" + "</object></results>"
				+ "</xsl:template>" + "</xsl:stylesheet>";

		workerWid = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, workerWid);

		String effWorkerWid = workerWid;
		LOGGER.debug(() -> "XML Result for WID after XSLT applied on XML response: " + effWorkerWid);

		Map<String, Map<String, Object>> workerWidMap = getObjectFromXMLResponse(workerWid);

		// Nothing is added when the path matched nothing, because the empty attribute is then
		// dropped and no WORKER_WID key exists. Nothing is added either when there is no mapped
		// worker to receive the value.
		if (!Util.isEmpty(workerWidMap)) {
			if (workerWidMap.containsKey("WORKER_WID")) {
				Map<String, Object> widattrMap = workerWidMap.get("WORKER_WID");
				if (!Util.isEmpty(widattrMap) && Util.isNotNullOrEmpty(
						(String) widattrMap.get("WORKER_WID"))
						&& !Util.isEmpty(workerRoMap)) {
					// The WID goes into the first entry the map's iterator yields; with a single
					// mapped worker, that entry is the worker.
					Map<String, Object> workerAttrs = workerRoMap.entrySet().iterator().next().getValue();
					workerAttrs.put("WORKER_WID",
							widattrMap.get("WORKER_WID"));
				}
			}
		}

	}

	/**
	 * Chooses the record to return from the active and future-hire candidates. With both an active
	 * employee and an active contractor present, the contractor result replaces the employee one.
	 * A future hire is returned alone only when no active record exists, employee before
	 * contractor, tagged with WORKER_TYPE and passed through processWorkerObject. Future
	 * terminations count only through the active checks, so with no active record and no future
	 * hire the result is null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> handleConversionCases(Map<String, Object> activeEmployee,
			Map<String, Object> activeContractor, Map<String, Object> futureHiringEmployee,
			Map<String, Object> futureHiringContractor, Map<String, Object> futureTerminatingEmployee,
			Map<String, Object> futureTerminatingContractor, String workerID) {

		Map<String, Object> worker = null;
		Map<String, Object> finalResult = null;
		// Future hiring ReqCheck for Conversion Cases
		if (!Util.isEmpty(activeEmployee)) {
			worker = checkForActiveEmployeeConversion(workerID, activeEmployee, futureHiringEmployee,
					futureHiringContractor, futureTerminatingEmployee);
			// WORKER_TYPE is written into whatever map the check returned. Without any future
			// record, that map is the caller's activeEmployee map itself.
			worker.put("WORKER_TYPE", "Employee_ID");
		}

		if (!Util.isEmpty(activeContractor)) {
			worker = checkForActiveContractorConversion(workerID, activeContractor, futureHiringEmployee,
					futureHiringContractor, futureTerminatingContractor);
			worker.put("WORKER_TYPE",
					"Contingent_Worker_ID");
		}

		LOGGER.debug(() -> "Checking for future hiring employee");

		// The isEmpty(worker) test keeps an active-based result ahead of a standalone future hire.
		if (!Util.isEmpty(futureHiringEmployee) && Util.isEmpty(worker)) {
			final Map<String, Object> effEmployee = futureHiringEmployee;
			LOGGER.debug(() -> "Found future hiring employee record " + effEmployee);
			futureHiringEmployee.put("WORKER_TYPE",
					"Employee_ID");

			WorkDayCommonHelperUtility.processWorkerObject(futureHiringEmployee, config, true);
			finalResult = futureHiringEmployee;

		} else {
			LOGGER.debug(() -> "Checking for future hiring contractor");

			if (!Util.isEmpty(futureHiringContractor) && Util.isEmpty(worker)) {
				final Map<String, Object> effEmployee = futureHiringContractor;
				LOGGER.debug(() -> "Found future hiring contractor record " + effEmployee);
				futureHiringContractor.put("WORKER_TYPE",
						"Contingent_Worker_ID");

				WorkDayCommonHelperUtility.processWorkerObject(futureHiringContractor, this.config, true);
				finalResult = futureHiringContractor;
			} else {
				finalResult = worker;
			}
		}

		return finalResult;
	}

	/**
	 * Copies only the listed keys that the future-termination record contains; listed keys missing
	 * from the record are skipped, and a list Util.isEmpty treats as empty gives an empty map. For
	 * list [A, B] and record {A=1, C=3} the result is {A=1}.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> addTerminationAttributes(List<String> terminationAttributes,
			Map<String, Object> futureTerminatingRO) {
		Map<String, Object> partialTerminationRO = new HashMap<>();

		if (!Util.isEmpty(terminationAttributes)) {
			for (String termAttr : terminationAttributes) {
				if (futureTerminatingRO.containsKey(termAttr)) {
					partialTerminationRO.put(termAttr, futureTerminatingRO.get(termAttr));
				}
			}
		}

		return partialTerminationRO;
	}

	/**
	 * Merges an active employee with at most one pending change, checked in this order: future
	 * employee hire, future contractor hire, future employee termination. A hire's FUTURE_ACTION
	 * and FUTURE_DATE are laid over the active attributes; a termination also adds the termination
	 * attributes. Hires whose ID is in the rescinded set are skipped, so such a worker falls
	 * through to the termination check or the plain active record. Returns null for an empty
	 * active record.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> checkForActiveEmployeeConversion(String workerId,
			Map<String, Object> activeEmployee, Map<String, Object> futureHiringEmployee,
			Map<String, Object> futureHiringContractor, Map<String, Object> futureTerminatingEmployee) {

		Map<String, Object> worker = null;

		LOGGER.debug(() -> "Checking for active employee conversion");

		// if active employee is not present return with null;
		if (!Util.isEmpty(activeEmployee)) {
			// getRescindedHires also holds IDs recorded by earlier lookups on this handler.
			if (!Util.isEmpty(futureHiringEmployee)
					&& !this.workDayVariables.getRescindedHires().contains(workerId)) {

				LOGGER.debug(() -> "Found active employee to future hiring employee");

				String future_action = (String) futureHiringEmployee.get("FUTURE_ACTION");
				String future_date = (String) futureHiringEmployee.get("FUTURE_DATE");

				Map<String, Object> futurePartialRO = new HashMap<>();
				// The merge works on a new map filled from the active record, so keys put here do
				// not reach the caller's map.
				futurePartialRO.putAll(activeEmployee);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);

				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO, this.config, true);
				worker = futurePartialRO;

				final Map<String, Object> effEmployee = futurePartialRO;
				LOGGER.debug(() -> "Future Hiring employee " + effEmployee);

			} else if (!Util.isEmpty(futureHiringContractor)
					&& !this.workDayVariables.getRescindedHires().contains(workerId)) {

				LOGGER.debug(() -> "Found active employee is converted to future hiring contractor");

				String future_action = (String) futureHiringContractor
						.get("FUTURE_ACTION");
				String future_date = (String) futureHiringContractor.get("FUTURE_DATE");

				Map<String, Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeEmployee);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);

				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO, this.config, true);
				worker = futurePartialRO;
				final Map<String, Object> effEmployee = futurePartialRO;
				LOGGER.debug(() -> "Future Hiring contractor " + effEmployee);
			} else if (!Util.isEmpty(futureTerminatingEmployee)) {
				LOGGER.debug(() -> "Found active employee is converted to future terminating employee");

				String future_action = (String) futureTerminatingEmployee
						.get("FUTURE_ACTION");
				String future_date = (String) futureTerminatingEmployee
						.get("FUTURE_DATE");

				// The termination keys are merged last, so they win over same-named active keys
				// and even over FUTURE_ACTION or FUTURE_DATE if the list names them.
				Map<String, Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeEmployee);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				// copy the configured (or default) termination attributes from the future termination record
				futurePartialRO.putAll(addTerminationAttributes(
						(Util.isEmpty((List<String>) this.config.getAttribute(
								"Termination_Attributes")))
								? WorkDayConstants.default_termination_attributes
								: (List<String>) this.config
										.getAttribute("Termination_Attributes"),
						futureTerminatingEmployee));

				// processWorkerObject runs after the termination attributes are merged, so it sees
				// them too.
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO, this.config, true);
				worker = futurePartialRO;
				final Map<String, Object> effEmployee = futurePartialRO;
				LOGGER.debug(() -> "Future Terminating employee " + effEmployee);
			} else {
				final Map<String, Object> effEmployee = activeEmployee;
				LOGGER.debug(() -> "Current active employee " + effEmployee.get("FILENUMBER")
						+ " doesnt have any future or conversion record ");
				// With no pending change, the active record is returned as it is, without
				// processWorkerObject.
				worker = activeEmployee;
			}
		}

		return worker;
	}

	// check conversion cases for active Contractor
	@SuppressWarnings("unchecked")
	public Map<String, Object> checkForActiveContractorConversion(String workerId,
			Map<String, Object> activeContractor, Map<String, Object> futureHiringEmployee,
			Map<String, Object> futureHiringContractor, Map<String, Object> futureTerminatingContractor) {

		// Mirrors the employee check for an active contractor, in this order: future employee
		// hire, future contractor hire, future contractor termination. It applies the same
		// rescinded-hire exclusion and the same merge of FUTURE_ACTION, FUTURE_DATE and
		// termination attributes over a copy.
		Map<String, Object> worker = null;

		LOGGER.debug(() -> "Checking for active contractor conversion");

		if (!Util.isEmpty(activeContractor)) {
			if (!Util.isEmpty(futureHiringEmployee)
					&& !this.workDayVariables.getRescindedHires().contains(workerId)) {

				LOGGER.debug(() -> "Found active contractor to future hiring employee");

				String future_action = (String) futureHiringEmployee.get("FUTURE_ACTION");
				String future_date = (String) futureHiringEmployee.get("FUTURE_DATE");

				Map<String, Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeContractor);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);

				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO, this.config, true);
				worker = futurePartialRO;
				final Map<String, Object> effEmployee = futurePartialRO;
				LOGGER.debug(() -> "Future Hiring employee " + effEmployee);

			} else if (!Util.isEmpty(futureHiringContractor)
					&& !this.workDayVariables.getRescindedHires().contains(workerId)) {

				LOGGER.debug(()
						-> "Found active contractor is converted to future hiring contractor");

				String future_action = (String) futureHiringContractor
						.get("FUTURE_ACTION");
				String future_date = (String) futureHiringContractor.get("FUTURE_DATE");

				Map<String, Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeContractor);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);

				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO, this.config, true);
				worker = futurePartialRO;
				final Map<String, Object> effEmployee = futurePartialRO;
				LOGGER.debug(() -> "Future Hiring contractor " + effEmployee);
			} else if (!Util.isEmpty(futureTerminatingContractor)) {
				LOGGER.debug(
						() -> "Found active contractor is converted to future terminating contractor");

				String future_action = (String) futureTerminatingContractor
						.get("FUTURE_ACTION");
				String future_date = (String) futureTerminatingContractor
						.get("FUTURE_DATE");

				Map<String, Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeContractor);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				// copy the configured (or default) termination attributes from the future termination record
				futurePartialRO.putAll(addTerminationAttributes(
						(Util.isEmpty((List<String>) this.config.getAttribute(
								"Termination_Attributes")))
								? WorkDayConstants.default_termination_attributes
								: (List<String>) this.config
										.getAttribute("Termination_Attributes"),
						futureTerminatingContractor));
				// Termination keys from the configured list, or the defaults when that list is
				// empty, are merged before processWorkerObject sees the record.
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO, this.config, true);
				worker = futurePartialRO;
				final Map<String, Object> effEmployee = futurePartialRO;
				LOGGER.debug(() -> "Future Terminating contractor " + effEmployee);
			} else {
				final Map<String, Object> effEmployee = activeContractor;
				LOGGER.debug(() -> "Current active contractor" + effEmployee.get("FILENUMBER")
						+ " doesnt have any future or conversion record ");
				// The unchanged active contractor is returned without processWorkerObject, and
				// handleConversionCases then tags this same map with WORKER_TYPE.
				worker = activeContractor;
			}
		}
		return worker;
	}

}
