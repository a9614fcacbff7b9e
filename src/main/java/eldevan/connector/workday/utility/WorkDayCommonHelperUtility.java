package eldevan.connector.workday.utility;

import connector.common.Util;
import connector.common.axis2.Axis2ConfigurationContextFactory;
import connector.common.logging.ConnectorLogger;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Schema;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.kernel.http.HTTPConstants;

import workday.com.Human_ResourcesServiceStub;
import workday.com.OrganizationObjectIDType;
import workday.com.OrganizationObjectType;
import workday.com.OrganizationReferenceEnumeration;
import workday.com.Transaction_Log_TypeObjectIDType;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Worker_Request_CriteriaType;

/**
 * Helpers shared by the Workday connector, its requests and its worker iterators: the API version
 * and URL, dates in the server's time zone, the XSLT that turns a Get_Workers response into
 * objects, the shaping of a worker's attributes, and the rules for future, rescinded, converted
 * and terminated worker records.
 */
public final class WorkDayCommonHelperUtility {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayCommonHelperUtility.class);

	public static final String WORKDAY_NS = "urn:com.workday/bsvc";
	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
	private static final String DEFAULT_VERSION = "24.1";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/** The Workday response prefix every xpath of the connector is written with. */
	private static final Pattern ROOT_ELEMENT = Pattern.compile("<([\\w.-]+):([\\w.-]+)([\\s/>])");

	/** Helper attributes requested only to work out others; they never reach the host. */
	private static final String[] REQUEST_ONLY_ATTRIBUTES = { "IS_ACTIVE", "IS_RETIRED", "IS_TERMINATED",
			"PHONE_HOME_DESCRIPTOR", "PHONE_WORK_DESCRIPTOR", "ADDITIONAL_PHONE_HOME_DESCRIPTOR",
			"ADDITIONAL_PHONE_WORK_DESCRIPTOR", "CHECK_LATEST_WORKER_RECORD", "HOME_COUNTRY" };

	/** Attributes whose values come as "value^device###value^device###". */
	private static final String[] PHONE_LIST_ATTRIBUTES = { "ADDITIONAL_PHONE_HOME", "ADDITIONAL_PHONE_WORK" };
	/** Attributes whose values come as "value###value###". */
	private static final String[] EMAIL_LIST_ATTRIBUTES = { "ADDITIONAL_EMAIL_ADDRESS_HOME",
			"ADDITIONAL_EMAIL_ADDRESS_WORK" };
	/** Reference IDs asked for reads only, in the same two forms. */
	private static final String[] TEMPORARY_PHONE_WID_ATTRIBUTES = { "ADDITIONAL_PHONE_HOME_WID",
			"ADDITIONAL_PHONE_WORK_WID", "PRIMARY_PHONE_HOME_WID", "PRIMARY_PHONE_WORK_WID" };
	private static final String[] TEMPORARY_EMAIL_WID_ATTRIBUTES = { "ADDITIONAL_EMAIL_HOME_WID",
			"ADDITIONAL_EMAIL_WORK_WID", "PRIMARY_EMAIL_HOME_WID", "PRIMARY_EMAIL_WORK_WID" };

	private WorkDayCommonHelperUtility() {
	}

	// ------------------------------------------------------------------ version, URL, service

	/**
	 * @param version the configured version, with or without a leading "v" ("32.1", "v32.1")
	 * @return the version number without "v"; 24.1 when none is configured
	 */
	public static String getAPIversion(String version) {
		if (Util.isNullOrEmpty(version)) {
			return DEFAULT_VERSION;
		}
		String v = version.trim();
		return (v.startsWith("v") || v.startsWith("V")) ? v.substring(1) : v;
	}

	/** @return the configured version as Workday names it in requests, e.g. "v32.1" */
	public static String getWorkdayAPIVersion(ConnectorConfig config) {
		return "v" + getAPIversion(config.getString("version"));
	}

	/** @return the configured version as Workday names it in requests, e.g. "v32.1" */
	public static String getWorkdayApiVersion(ConnectorConfig config) {
		return getWorkdayAPIVersion(config);
	}

	/**
	 * @return the Human_Resources endpoint of the configured version: the "url" setting (the
	 *         service without version) followed by "/v" and the version
	 */
	public static String getWorkdayUrl(ConnectorConfig config) {
		String url = config.getString("url");
		if (url == null) {
			return null;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url + "/" + getWorkdayAPIVersion(config);
	}

	/** @return the "timeout" setting in minutes, 0 when it is not set */
	public static int getWorkdayTimeOut(ConnectorConfig config) {
		String timeout = config.getString("timeout");
		return Util.isNullOrEmpty(timeout) ? 0 : Util.otoi(timeout.trim());
	}

	/**
	 * Sets up a service client for Workday: the WS-Security user name token of the read user, or
	 * of the provisioning user for writes when one is configured, the common header asking for
	 * reference descriptors when so configured, and the time-out.
	 */
	public static void setupServiceClient(boolean isOpRead, ServiceClient serviceClient, ConnectorConfig config)
			throws ConnectorException {
		String user = config.getString("user");
		String password = config.getString("password");
		if (!isOpRead && Util.isNotNullOrEmpty(config.getString("provisioningUser"))) {
			user = config.getString("provisioningUser");
			password = config.getString("provisioningPassword");
		}
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace wsse = factory.createOMNamespace(WSSE_NS, "wsse");
		OMElement security = factory.createOMElement("Security", wsse);
		OMElement token = factory.createOMElement("UsernameToken", wsse, security);
		factory.createOMElement("Username", wsse, token).setText(user);
		OMElement passwordElement = factory.createOMElement("Password", wsse, token);
		passwordElement.addAttribute("Type", PASSWORD_TEXT, null);
		passwordElement.setText(password);

		serviceClient.removeHeaders();
		serviceClient.addHeader(security);
		if (config.getBoolean("Include_Reference_Descriptors_In_Response")) {
			OMNamespace bsvc = factory.createOMNamespace(WORKDAY_NS, "bsvc");
			OMElement common = factory.createOMElement("Workday_Common_Header", bsvc);
			factory.createOMElement("Include_Reference_Descriptors_In_Response", bsvc, common).setText("true");
			serviceClient.addHeader(common);
		}

		int minutes = getWorkdayTimeOut(config);
		long timeout = minutes > 0 ? minutes * 60L * 1000L : 60000L;
		Options options = serviceClient.getOptions();
		options.setTimeOutInMilliSeconds(timeout);
		options.setProperty(HTTPConstants.SO_TIMEOUT, (int) timeout);
		options.setProperty(HTTPConstants.CONNECTION_TIMEOUT, (int) timeout);
	}

	/**
	 * @param count how many stubs the queue holds
	 * @return a queue of Human_Resources stubs set up for reading
	 */
	public static ArrayBlockingQueue<Human_ResourcesServiceStub> getWorkDayHumanResourceStubQueue(int count,
			ConnectorConfig config) throws ConnectorException {
		ArrayBlockingQueue<Human_ResourcesServiceStub> queue = new ArrayBlockingQueue<>(Math.max(count, 1));
		try {
			for (int i = 0; i < count; i++) {
				Human_ResourcesServiceStub stub = new Human_ResourcesServiceStub(
						Axis2ConfigurationContextFactory.getConfigurationContext(null, null), getWorkdayUrl(config));
				setupServiceClient(true, stub._getServiceClient(), config);
				queue.add(stub);
			}
		} catch (Exception e) {
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
		return queue;
	}

	/**
	 * Asks Workday for its current time (Get_Server_Timestamp of the Integrations service, whose
	 * endpoint is the stub's with "Integrations" for "Human_Resources").
	 *
	 * @return the server's time
	 */
	public static Date getServerTimeStamp(ConnectorConfig config, Human_ResourcesServiceStub stub, String version)
			throws ConnectorException {
		ServiceClient client = null;
		try {
			client = new ServiceClient(Axis2ConfigurationContextFactory.getConfigurationContext(null, null),
					null);
			setupServiceClient(true, client, config);
			String humanResources = stub._getServiceClient().getOptions().getTo().getAddress();
			client.getOptions().setTo(new EndpointReference(humanResources.replace("Human_Resources", "Integrations")));
			client.getOptions().setAction("urn:com.workday/bsvc/Integrations:IntegrationsPort:Get_Server_TimestampInput");
			OMFactory factory = OMAbstractFactory.getOMFactory();
			OMNamespace bsvc = factory.createOMNamespace(WORKDAY_NS, "ns1");
			OMElement request = factory.createOMElement("Get_Server_Timestamp_Request", bsvc);
			request.addAttribute("version", version, bsvc);
			OMElement response = client.sendReceive(request);
			OMElement data = response.getFirstChildWithName(new QName(WORKDAY_NS, "Server_Timestamp_Data"));
			String text = (data != null ? data : response).getText().trim();
			client.cleanupTransport();
			LOGGER.debug(() -> "Workday server time stamp " + text);
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (Exception e) {
			if (client != null) {
				try {
					client.cleanupTransport();
				} catch (Exception ignored) {
					// the request failed already
				}
			}
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
	}

	// ------------------------------------------------------------------ dates

	/** @return the configured time zone, UTC when none is set */
	public static String getServerTimeZone(String serverTimeZone) {
		return Util.isNullOrEmpty(serverTimeZone) ? "UTC" : serverTimeZone;
	}

	/** @return a calendar at the current time in the server's time zone */
	public static Calendar intializeTransactionDate(String serverTimeZone) {
		return Calendar.getInstance(TimeZone.getTimeZone(getServerTimeZone(serverTimeZone)), Locale.ENGLISH);
	}

	/** @return the current time */
	public static Date getCurrentDate(String serverTimeZone) {
		return intializeTransactionDate(serverTimeZone).getTime();
	}

	/** Sets the calendar to the start of the given date's day, in the calendar's zone. */
	public static Date getStartOfDay(Calendar calendar, Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** Sets the calendar to the end of the given date's day, in the calendar's zone. */
	public static Date getEndOfDay(Calendar calendar, Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/** @return today plus the offset in days, in the server's time zone */
	public static Calendar getAsOfEffectiveCalenderDate(int futureOffset, String serverTimeZone) {
		Calendar calendar = intializeTransactionDate(serverTimeZone);
		calendar.add(Calendar.DATE, futureOffset);
		return calendar;
	}

	/** @return the aggregation's start time, in the server's time zone */
	public static Calendar getAsOfEntryCalenderDate(Calendar aggregationStartTime, String serverTimeZone) {
		Calendar calendar = intializeTransactionDate(serverTimeZone);
		calendar.setTime(aggregationStartTime.getTime());
		return calendar;
	}

	/** @return today's date with the zone's offset, e.g. "2024-03-10+01:00" */
	public static String getCurrentDateTimeOfTimeZone(String serverTimeZone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddXXX", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone(getServerTimeZone(serverTimeZone)));
		return format.format(new Date());
	}

	/** @return the date, or null when the text does not match the format */
	public static Date convertStringToDateUsingFormat(String date, String format) {
		if (Util.isNullOrEmpty(date)) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.ENGLISH).parse(date.trim());
		} catch (ParseException e) {
			LOGGER.debug(() -> "Date " + date + " does not match " + format);
			return null;
		}
	}

	/**
	 * @return the end of the last aggregation as saved in the application ("lastAggregationDate":
	 *         a Date, milliseconds, or an ISO or Date.toString() text), or null
	 */
	public static Date getLastAggregationDate(ConnectorConfig config) {
		Object value = config.getAttribute("lastAggregationDate");
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (Exception notIso) {
			Date date = convertStringToDateUsingFormat(text, "EEE MMM dd HH:mm:ss zzz yyyy");
			return date != null ? date : convertStringToDateUsingFormat(text, DATE_FORMAT);
		}
	}

	/** @return true when the application says the effective dated delta is done already */
	public static boolean isEffectiveDatedDeltaDone(ConnectorConfig config) {
		return config.getBoolean("isEffectiveDatedDeltaDone");
	}

	// ------------------------------------------------------------------ requests

	/**
	 * @return a reference to the transaction log type (business process) of the given name
	 */
	public static Transaction_Log_TypeObjectType getTransactionLogTypeObjectType(String transactionLogType,
			Transaction_Log_TypeReferenceEnumeration type) {
		Transaction_Log_TypeObjectType reference = new Transaction_Log_TypeObjectType();
		Transaction_Log_TypeObjectIDType id = new Transaction_Log_TypeObjectIDType();
		id.setString(transactionLogType);
		id.setType(type);
		reference.addID(id);
		return reference;
	}

	/** @return true when "Organization_Reference_ID" names the organizations to read */
	public static boolean isSpecificOrgProvided(ConnectorConfig config) {
		return !Util.isEmpty(Util.csvToList(config.getString("Organization_Reference_ID")));
	}

	/** Restricts the request to the configured organizations, when there are any. */
	public static void addOrganizationReferenceIDIfApplicable(ConnectorConfig config,
			Worker_Request_CriteriaType workerRequestCriteria) {
		if (isSpecificOrgProvided(config)) {
			for (String orgRefId : Util.csvToList(config.getString("Organization_Reference_ID"))) {
				OrganizationObjectType organization = new OrganizationObjectType();
				OrganizationObjectIDType id = new OrganizationObjectIDType();
				OrganizationReferenceEnumeration type = new OrganizationReferenceEnumeration();
				type.setOrganizationReferenceEnumeration("Organization_Reference_ID");
				id.setType(type);
				id.setString(orgRefId);
				organization.addID(id);
				workerRequestCriteria.addOrganization_Reference(organization);
			}
		}
	}

	/** @return the names of the schema's attributes, or an empty list */
	public static List<String> getSchemaAttributeNames(ConnectorConfig config, String objectType) {
		Schema schema = config.getSchema(objectType);
		return schema == null ? new ArrayList<>() : schema.getAttributeNames();
	}

	// ------------------------------------------------------------------ responses and XSLT

	/** @return the response element as XML text */
	public static String convertResponseFormat(OMElement response) {
		return response == null ? null : convertResponseFormat(response.toString());
	}

	/**
	 * Makes a response body parseable on its own: the prefix of its root element is declared as
	 * the Workday namespace when the body lost that declaration with its envelope, and that
	 * namespace is written under the prefix ns1.
	 *
	 * @return the response XML
	 */
	public static String convertResponseFormat(String response) {
		if (response == null) {
			return null;
		}
		String xml = response.trim();
		if (xml.startsWith("<?xml")) {
			xml = xml.substring(xml.indexOf("?>") + 2).trim();
		}
		Matcher root = ROOT_ELEMENT.matcher(xml);
		if (root.find() && root.start() == 0) {
			String prefix = root.group(1);
			int end = xml.indexOf('>');
			if (!xml.substring(0, end).contains("xmlns:" + prefix + "=")) {
				int at = root.end(2);
				xml = xml.substring(0, at) + " xmlns:" + prefix + "=\"" + WORKDAY_NS + "\"" + xml.substring(at);
			}
		}
		// The callers read the answer under the prefix ns1 ("<ns1:Total_Pages>", XPaths over the
		// namespaces the answer declares), whatever prefix Workday wrote (wd): the prefix bound
		// to the Workday namespace is renamed to ns1.
		Matcher bound = Pattern.compile("xmlns:([\\w.-]+)=\"" + Pattern.quote(WORKDAY_NS) + "\"").matcher(xml);
		if (bound.find() && !bound.group(1).equals("ns1")) {
			xml = xml.replaceAll("(</?|\\s)" + Pattern.quote(bound.group(1)) + ":", "$1ns1:")
					.replace("xmlns:" + bound.group(1) + "=", "xmlns:ns1=");
		}
		return xml;
	}

	/** @return the XML after the XSLT was applied to it */
	public static String createResultXML(StringBuilder xml, String xslt) throws ConnectorException {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xslt)));
			StringWriter result = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml.toString())), new StreamResult(result));
			return result.toString();
		} catch (Exception e) {
			LOGGER.error(() -> "XSLT could not be applied to the response: " + e);
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
	}

	/** @return the XSLT element writing the attribute's value found at the xpath */
	public static String createCentreElement(String xpath, String attributeName) {
		return "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">" + attributeName
				+ "</xsl:attribute><xsl:value-of select=\"" + escapeAttribute(xpath) + "\"/></xsl:element>";
	}

	/** @return the xpath as the value of a double-quoted XML attribute (its quotes, less-thans and ampersands escaped) */
	private static String escapeAttribute(String xpath) {
		return xpath.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** @return the XSLT element writing each value found at the xpath as one value */
	public static String createCentreElementForMultivalueXPath(String xpath, String attributeName) {
		return "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">" + attributeName
				+ "</xsl:attribute><xsl:for-each select=\"" + escapeAttribute(xpath)
				+ "\"><xsl:element name=\"value\"><xsl:value-of select=\".\"/></xsl:element></xsl:for-each></xsl:element>";
	}

	/** @return the xpaths of the rescind and correction marks of a worker's transaction log */
	public static Map<String, String> getRescindOrCorrectedXpath(String prefix) {
		Map<String, String> xpaths = new HashMap<>();
		String log = prefix + ":Worker_Data/" + prefix + ":Transaction_Log_Entry_Data/" + prefix
				+ ":Transaction_Log_Entry/" + prefix + ":Transaction_Log_Data/";
		xpaths.put("IS_RESCIND", log + prefix + ":Is_Rescind_Or_Rescinded");
		xpaths.put("IS_CORRECTED", log + prefix + ":Is_Correction_Or_Corrected");
		return xpaths;
	}

	/** @return the xpath of the worker's organization ID that is one of the given organizations */
	public static String getSpecificOrganizationReferenceIDXpath(List<String> organizations, String prefix) {
		StringBuilder condition = new StringBuilder();
		for (String organization : organizations) {
			if (condition.length() > 0) {
				condition.append(" or ");
			}
			condition.append(". = '").append(organization).append("'");
		}
		return prefix + ":Worker_Data/" + prefix + ":Organization_Data/" + prefix + ":Worker_Organization_Data/"
				+ prefix + ":Organization_Data/" + prefix + ":Organization_Reference_ID[" + condition + "]";
	}

	/** @return true when the schema marks the attribute multi-valued */
	public static boolean isMultiValueAttribute(String attributeName, Schema schema) {
		if (schema == null || schema.getAttributes() == null) {
			return false;
		}
		for (Schema.Attribute attribute : schema.getAttributes()) {
			if (attribute.getName().equals(attributeName)) {
				return attribute.isMulti();
			}
		}
		return false;
	}

	/** @return true when the worker carries a value for the schema's identity attribute */
	public static boolean checkIfNativeIdentityPresentInRO(Map<String, Object> worker, Schema schema) {
		if (Util.isEmpty(worker)) {
			return false;
		}
		String identity = (schema == null || Util.isNullOrEmpty(schema.getIdentityAttribute())) ? "FILENUMBER"
				: schema.getIdentityAttribute();
		Object value = worker.get(identity);
		return value instanceof Collection ? !((Collection<?>) value).isEmpty()
				: value != null && Util.isNotNullOrEmpty(value.toString());
	}

	// ------------------------------------------------------------------ attributes of a worker

	/**
	 * Splits the additional phones and emails of the schema ("n^device###n^device###",
	 * "e###e###") into lists: a phone becomes "n(device)" with the device type's name.
	 */
	public static Map<String, Object> formatAdditionalMultiValuedAttributes(Map<String, Object> worker, Schema schema,
			ConnectorConfig config) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		for (String name : PHONE_LIST_ATTRIBUTES) {
			if (worker.get(name) instanceof String) {
				worker.put(name, splitPhones((String) worker.get(name), config, true));
			}
		}
		for (String name : EMAIL_LIST_ATTRIBUTES) {
			if (worker.get(name) instanceof String) {
				worker.put(name, splitList((String) worker.get(name)));
			}
		}
		return worker;
	}

	/** Splits the phone and email reference IDs asked for a read into lists, as above. */
	public static Map<String, Object> formatTemporaryMultiValuedAttributes(Map<String, Object> worker,
			ConnectorConfig config) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		for (String name : TEMPORARY_PHONE_WID_ATTRIBUTES) {
			if (worker.get(name) instanceof String) {
				worker.put(name, splitPhones((String) worker.get(name), config, true));
			}
		}
		for (String name : TEMPORARY_EMAIL_WID_ATTRIBUTES) {
			if (worker.get(name) instanceof String) {
				worker.put(name, splitList((String) worker.get(name)));
			}
		}
		return worker;
	}

	private static List<String> splitList(String value) {
		List<String> values = new ArrayList<>();
		for (String part : value.split("###")) {
			if (Util.isNotNullOrEmpty(part.trim())) {
				values.add(part.trim());
			}
		}
		return values;
	}

	private static List<String> splitPhones(String value, ConnectorConfig config, boolean withDevice) {
		List<String> phones = new ArrayList<>();
		for (String part : splitList(value)) {
			int caret = part.indexOf('^');
			String number = caret < 0 ? part : part.substring(0, caret).trim();
			String device = caret < 0 ? "" : part.substring(caret + 1).trim();
			if (Util.isNullOrEmpty(number)) {
				continue;
			}
			phones.add(withDevice && Util.isNotNullOrEmpty(device)
					? number + "(" + getPhoneDeviceName(device, config).toLowerCase() + ")"
					: number);
		}
		return phones;
	}

	/** @return the name of a phone device type ID, from the reference IDs read from Workday */
	private static String getPhoneDeviceName(String deviceTypeId, ConnectorConfig config) {
		Map<String, Object> devices = getReferenceIDMap("Phone_Device_Type_ID", config);
		for (Map.Entry<String, Object> entry : devices.entrySet()) {
			if (deviceTypeId.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
				return entry.getKey();
			}
		}
		return deviceTypeId;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getReferenceIDMap(String type, ConnectorConfig config) {
		Object all = config.getAttribute("ReferenceIDMap");
		if (all instanceof Map && ((Map<String, Object>) all).get(type) instanceof Map) {
			return (Map<String, Object>) ((Map<String, Object>) all).get(type);
		}
		return new HashMap<>();
	}

	/**
	 * @return the ID of the reference whose name is given (as read from Workday), the default ID
	 *         when there is none
	 */
	public static String getReferenceID(String type, String name, String defaultID, ConnectorConfig config) {
		for (Map.Entry<String, Object> entry : getReferenceIDMap(type, config).entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
				return String.valueOf(entry.getValue());
			}
		}
		return defaultID;
	}

	/**
	 * @return the ID that a phone device type falls back to when the tenant names no ID for it:
	 *         the connector's default device type ID
	 */
	public static String getdefaultphoneTypeID(String phoneDeviceType, String defaultID) {
		return defaultID;
	}

	/** @return the phone device types of the tenant, by name (Mobile, Telephone, …) */
	public static List<String> getPhoneListFromMap(ConnectorConfig config) {
		List<String> types = new ArrayList<>(getReferenceIDMap("Phone_Device_Type_ID", config).keySet());
		if (types.isEmpty()) {
			types.add("Mobile");
			types.add("Telephone");
			types.add("Fax");
			types.add("Pager");
		}
		return types;
	}

	/** @return the reference IDs without the phone type each is tagged with, "id(mobile)" → "id" */
	public static List<String> trimPhoneTypeFromReferenceId(List<String> referenceIds) {
		List<String> ids = new ArrayList<>();
		if (referenceIds != null) {
			for (String id : referenceIds) {
				if (id == null) {
					continue;
				}
				int cut = id.indexOf('(');
				int caret = id.indexOf('^');
				if (caret >= 0 && (cut < 0 || caret < cut)) {
					cut = caret;
				}
				ids.add(cut < 0 ? id.trim() : id.substring(0, cut).trim());
			}
		}
		return ids;
	}

	/** @return the worker's primary phones and emails, kept before an update changes them */
	public static Map<String, String> fetchPrimaryContactAttributes(Map<String, Object> worker, ConnectorConfig config) {
		Map<String, String> contacts = new HashMap<>();
		for (String name : new String[] { "PHONE_HOME", "PHONE_WORK", "EMAIL_ADDRESS_HOME", "EMAIL_ADDRESS_WORK" }) {
			Object value = worker.get(name);
			if (value instanceof List) {
				value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
			}
			if (value != null) {
				contacts.put(name, value.toString());
			}
		}
		return contacts;
	}

	/**
	 * Shapes a worker as the host gets it: WORKER_STATUS from the status flags when the schema
	 * asks for it, the primary phones tagged with their device type, LATEST_WORKER_RECORD__C from
	 * the integration field, and the helper attributes removed.
	 *
	 * @param checkLatestRecord whether LATEST_WORKER_RECORD__C is worked out
	 */
	public static void processWorkerObject(Map<String, Object> worker, ConnectorConfig config,
			boolean checkLatestRecord) {
		if (Util.isEmpty(worker)) {
			return;
		}
		List<String> schemaAttributes = getSchemaAttributeNames(config, "account");
		if (schemaAttributes.contains("WORKER_STATUS") && (worker.containsKey("IS_ACTIVE")
				|| worker.containsKey("IS_TERMINATED") || worker.containsKey("IS_RETIRED"))) {
			String status;
			if (isTrue(worker.get("IS_RETIRED"))) {
				status = "Retired";
			} else if (isTrue(worker.get("IS_TERMINATED"))) {
				status = "Terminated";
			} else if (isTrue(worker.get("IS_ACTIVE"))) {
				status = "Active";
			} else {
				status = "Inactive";
			}
			worker.put("WORKER_STATUS", status);
		}
		tagPrimaryPhone(worker, "PHONE_HOME", "PHONE_HOME_DESCRIPTOR", config);
		tagPrimaryPhone(worker, "PHONE_WORK", "PHONE_WORK_DESCRIPTOR", config);
		if (checkLatestRecord && worker.containsKey("CHECK_LATEST_WORKER_RECORD")) {
			Object latest = worker.get("CHECK_LATEST_WORKER_RECORD");
			worker.put("LATEST_WORKER_RECORD__C", Boolean.toString(latest != null && !String.valueOf(latest).isEmpty()));
		}
		for (String helper : REQUEST_ONLY_ATTRIBUTES) {
			worker.remove(helper);
		}
	}

	private static void tagPrimaryPhone(Map<String, Object> worker, String phone, String descriptor,
			ConnectorConfig config) {
		Object number = worker.get(phone);
		Object device = worker.get(descriptor);
		if (number instanceof String && device != null && !String.valueOf(device).isEmpty()
				&& !((String) number).endsWith(")")) {
			worker.put(phone, number + "(" + getPhoneDeviceName(String.valueOf(device), config).toLowerCase() + ")");
		}
	}

	private static boolean isTrue(Object value) {
		if (value instanceof List) {
			value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
		}
		return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
	}

	/**
	 * Writes the worker type's name for its ID in EMPLOYEE_TYPE and CLASS, from the employee and
	 * contingent worker type IDs read from Workday.
	 */
	public static void formatEmployeeType(Map<String, Object> worker, ConnectorConfig config) {
		if (Util.isEmpty(worker)) {
			return;
		}
		Map<String, Object> types = new HashMap<>(getReferenceIDMap("Employee_Type_ID", config));
		types.putAll(getReferenceIDMap("Contingent_Worker_Type_ID", config));
		if (types.isEmpty()) {
			return;
		}
		for (String name : new String[] { "EMPLOYEE_TYPE", "CLASS" }) {
			Object value = worker.get(name);
			if (!(value instanceof String)) {
				continue;
			}
			String text = (String) value;
			for (Map.Entry<String, Object> type : types.entrySet()) {
				if (text.equals(type.getKey())) {
					text = String.valueOf(type.getValue());
				} else if (text.endsWith("  " + type.getKey())) {
					text = text.substring(0, text.length() - type.getKey().length()) + type.getValue();
				}
			}
			worker.put(name, text);
		}
	}

	// ------------------------------------------------------------------ future, terminated, rescinded

	/** @return the given attributes of a record that carries them */
	private static Map<String, Object> copyAttributes(Map<String, Object> record, List<String> attributes) {
		Map<String, Object> copy = new HashMap<>();
		if (!Util.isEmpty(record) && attributes != null) {
			for (String attribute : attributes) {
				if (record.get(attribute) != null) {
					copy.put(attribute, record.get(attribute));
				}
			}
		}
		return copy;
	}

	/**
	 * @return the termination attributes of the worker's future termination, if one was read
	 *         (empty otherwise)
	 */
	public static Map<String, Object> checkIfWorkerHasFutureRecord(String workerID, WorkDayVariablesUtility variables,
			List<String> terminationAttributes) {
		if (workerID == null || variables == null) {
			return new HashMap<>();
		}
		Map<String, Object> future = copyAttributes(variables.getFutureTerminatingWorker(workerID),
				terminationAttributes);
		Map<String, Object> terminating = variables.getFutureTerminatingWorker(workerID);
		if (!Util.isEmpty(terminating)) {
			for (String name : new String[] { "FUTURE_ACTION", "FUTURE_DATE" }) {
				if (terminating.get(name) != null) {
					future.put(name, terminating.get(name));
				}
			}
		}
		return future;
	}

	/**
	 * @return for a future hire, the termination attributes of the same worker's future
	 *         termination when one was read (empty otherwise)
	 */
	public static Map<String, Object> checkIfFutureTerminatingWorkerHasFutureHiringRecord(String workerID,
			WorkDayVariablesUtility variables, List<String> terminationAttributes) {
		if (workerID == null || variables == null || !variables.getFutureTerminatingWorkerIDs().contains(workerID)) {
			return new HashMap<>();
		}
		return copyAttributes(variables.getFutureTerminatingWorker(workerID), terminationAttributes);
	}

	/**
	 * Shapes a future hire: the worker's id is recorded as a future hire, and a worker that is
	 * also active (a conversion) keeps its active record, marked with the future action.
	 */
	public static Map<String, Object> formatFutureHiringRO(Map<String, Object> worker, List<String> futureHireEvents,
			Set<String> activeWorkerIDs, WorkDayVariablesUtility variables) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		String id = (String) worker.get("FILENUMBER");
		if (id != null) {
			variables.addFutureHiringWorkerID(id);
			variables.addFutureWorkerID(id);
		}
		Object action = worker.get("FUTURE_ACTION");
		if (action != null && futureHireEvents != null && !futureHireEvents.contains(String.valueOf(action))) {
			worker.remove("FUTURE_ACTION");
			worker.remove("FUTURE_DATE");
		}
		return worker;
	}

	/**
	 * Shapes a future termination: it keeps the future action only when it is a termination event;
	 * the termination of a worker converted to another record is left out (empty record).
	 */
	public static Map<String, Object> formatFutureTerminatingWorkersRO(Map<String, Object> worker,
			List<String> futureTerminationEvents, List<String> terminationAttributes, Set<String> convertedWorkerIDs) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		if (convertedWorkerIDs != null && convertedWorkerIDs.contains(worker.get("FILENUMBER"))) {
			// the termination of a record the worker was converted from: the new record counts
			return new HashMap<>();
		}
		Object action = worker.get("FUTURE_ACTION");
		if (action != null && futureTerminationEvents != null
				&& !futureTerminationEvents.contains(String.valueOf(action))) {
			worker.remove("FUTURE_ACTION");
			worker.remove("FUTURE_DATE");
		}
		return worker;
	}

	/**
	 * Shapes a worker read in a delta: a future hire loses the termination attributes of an
	 * earlier employment; the future action and date stay only when the schema asks for them.
	 */
	public static Map<String, Object> formatDeltROs(Map<String, Object> worker, List<String> terminationAttributes,
			List<String> futureHireEvents, List<String> futureTerminationEvents, List<String> futureBusinessProcesses,
			List<String> schemaAttributes, String serverTimeZone) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		String action = worker.get("FUTURE_ACTION") == null ? null : String.valueOf(worker.get("FUTURE_ACTION"));
		if (action != null && futureHireEvents != null && futureHireEvents.contains(action)
				&& terminationAttributes != null) {
			for (String attribute : terminationAttributes) {
				worker.remove(attribute);
			}
		}
		for (String name : new String[] { "FUTURE_ACTION", "FUTURE_DATE" }) {
			if (schemaAttributes != null && !schemaAttributes.contains(name)) {
				worker.remove(name);
			}
		}
		return worker;
	}

	/**
	 * @return the worker without termination dates when it was terminated in this delta and then
	 *         hired again today (converted)
	 */
	public static Map<String, Object> checkIfWorkerTerminatingAndConvertedToday(Map<String, Object> worker,
			Set<String> terminatedWorkerIDsInDelta) {
		if (!Util.isEmpty(worker) && terminatedWorkerIDsInDelta != null
				&& terminatedWorkerIDsInDelta.contains(worker.get("FILENUMBER"))) {
			worker.remove("TERMINATION_DATE");
			worker.remove("LAST_DAY_OF_WORK");
		}
		return worker;
	}

	/**
	 * @return an empty record for a termination of a worker hired (again) in this delta, whose
	 *         hire is the later record; the record itself otherwise
	 */
	public static Map<String, Object> checkForHiredWorkerHasTerminatedRecordInDelta(Map<String, Object> worker,
			Set<String> workerHiredInDelta, ConnectorConfig config) {
		if (!Util.isEmpty(worker) && workerHiredInDelta != null && workerHiredInDelta.contains(worker.get("FILENUMBER"))) {
			LOGGER.debug(() -> "Skipping the termination of a worker hired in this delta " + worker.get("FILENUMBER"));
			return new HashMap<>();
		}
		return worker;
	}

	/**
	 * @return the worker when it belongs to one of the organizations, an empty record otherwise
	 */
	public static Map<String, Object> checkIfWorkerBelongsToOrg(Map<String, Object> worker, List<String> organizations) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		Object org = worker.get("Organization_Reference_ID");
		List<Object> values = new ArrayList<>();
		if (org instanceof List) {
			values.addAll((List<?>) org);
		} else if (org != null) {
			values.add(org);
		}
		for (Object value : values) {
			if (organizations.contains(String.valueOf(value).trim())) {
				return worker;
			}
		}
		return new HashMap<>();
	}

	/**
	 * @return an empty record for the past termination of a worker who is active again (a
	 *         conversion, e.g. contractor to employee); the record itself otherwise
	 */
	public static Map<String, Object> handlePastTerminatedConversionCases(Map<String, Object> worker,
			WorkDayVariablesUtility variables) {
		if (Util.isEmpty(worker)) {
			return worker;
		}
		String id = (String) worker.get("FILENUMBER");
		if (id != null && (variables.getActiveWorkerIDs().contains(id) || variables.getFutureWorkerIDs().contains(id))) {
			variables.addConvertedWorkerID(id);
			return new HashMap<>();
		}
		return worker;
	}

	/**
	 * @return of two past terminations of one worker, the one that ended later (the first when
	 *         they ended on the same day)
	 * @throws ParseException when a termination date is not a date (yyyy-MM-dd)
	 */
	public static Map<String, Object> compareTwoPastTerminatedRecords(Map<String, Object> first,
			Map<String, Object> second, String serverTimeZone) throws ParseException {
		if (Util.isEmpty(first)) {
			return second;
		}
		if (Util.isEmpty(second)) {
			return first;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone(getServerTimeZone(serverTimeZone)));
		Object firstEnd = first.get("TERMINATION_DATE");
		Object secondEnd = second.get("TERMINATION_DATE");
		if (firstEnd == null) {
			return second;
		}
		if (secondEnd == null) {
			return first;
		}
		return format.parse(String.valueOf(secondEnd)).after(format.parse(String.valueOf(firstEnd))) ? second : first;
	}

	/**
	 * @return true when the worker read in a delta has a termination on or before today, so its
	 *         latest record is read again
	 */
	public static boolean checkIfTerminatedWorkerUpdatedAndFetchedInDelta(Map<String, Object> worker,
			String serverTimeZone) {
		if (Util.isEmpty(worker)) {
			return false;
		}
		Date terminated = parseDate(worker.get("TERMINATION_DATE"));
		if (terminated == null) {
			return false;
		}
		Calendar today = intializeTransactionDate(serverTimeZone);
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(today.getTimeZone());
		return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(terminated)
				.compareTo(format.format(today.getTime())) <= 0;
	}

	/** @return true when the worker's termination takes effect today */
	public static boolean isWorkerTerminatingToday(Map<String, Object> worker, ConnectorConfig config) {
		Object date = worker.get("TERMINATION_DATE");
		if (date == null) {
			return false;
		}
		String text = String.valueOf(date);
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone(getServerTimeZone(config.getString("ServerTimeZone"))));
		return text.startsWith(format.format(new Date()));
	}

	/**
	 * @return true when the worker's transaction was rescinded or corrected
	 */
	public static boolean checkIfWorkerIsRescindeOrCorrected(Map<String, Object> worker, String serverTimeZone,
			int effectiveDateOffset) {
		return !Util.isEmpty(worker) && (isTrue(worker.get("IS_RESCIND")) || isTrue(worker.get("IS_CORRECTED")));
	}

	/** @return the record of a rescinded termination: the worker, no longer terminated */
	public static Map<String, Object> prepareRescindedTerminatedRecord(String workerID) {
		Map<String, Object> worker = new HashMap<>();
		worker.put("FILENUMBER", workerID);
		worker.put("IS_RESCINDED", true);
		return worker;
	}

	/**
	 * @return the record of a rescinded hire: kept, marked IS_RESCINDED, when rescinded hires are
	 *         pulled; an empty record otherwise
	 */
	public static Map<String, Object> prepareRescindedWorkerMap(WorkDayVariablesUtility variables, String workerID,
			Map<String, Object> worker) {
		if (variables.isPullRescindedHires()) {
			variables.addRescindedHires(workerID);
			worker.put("IS_RESCINDED", true);
			return worker;
		}
		return new HashMap<>();
	}

	private static Date parseDate(Object value) {
		if (value == null) {
			return null;
		}
		String text = String.valueOf(value).trim();
		if (text.length() >= 10) {
			text = text.substring(0, 10);
		}
		return convertStringToDateUsingFormat(text, DATE_FORMAT);
	}
}
