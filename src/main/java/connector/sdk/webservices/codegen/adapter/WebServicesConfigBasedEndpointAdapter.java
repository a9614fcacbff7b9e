/*
 * Turns an XML connector description into a list of endpoint configurations. generate parses the
 * string and hands the document to prepareEndpoints. prepareEndpoints first reads the
 * document-wide settings once: base URL, SSL options, and possible HTTP error codes and messages.
 * It then walks each connectionParameters map, reading its fields through the extract helpers into
 * one EndpointConfigBuilder per endpoint. Parent links come from an explicit parentEndpointName
 * entry in v2 documents; for any other version, endpoints whose operation type mentions
 * Aggregation or Get Object are grouped under the first endpoint of that type. After the walk,
 * children are attached to their parents' builders, and only top-level builders are built, in
 * document order.
 */
package connector.sdk.webservices.codegen.adapter;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.http.client.HttpConfigConstants;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.codegen.EndpointGenerator;
import connector.sdk.webservices.exception.WebServicesSdkEndpointGeneratorException;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.MergeResourceByIdStrategy;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;
import connector.sdk.webservices.resource.SimpleMergeResourceStrategy;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no instance state: every step runs in static helpers that share only the constants and the
 * logger below.
 */
public class WebServicesConfigBasedEndpointAdapter implements EndpointGenerator<String>{

	private static final Class<WebServicesConfigBasedEndpointAdapter> CLASS = WebServicesConfigBasedEndpointAdapter.class;

	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	/**
	 * MessageFormat pattern for generated names of unnamed endpoints, where argument 0 is the
	 * operation type and argument 1 a running counter, so the second unnamed Account Aggregation
	 * endpoint becomes 'Account Aggregation Ep 2'.
	 */
	private static final String EMPTY_EP_NAME_FORMAT = "{0} Ep {1}";

	private static final String XML_TAG_ATTR_KEY = "key";
	private static final String XML_TAG_ATTR_VALUE = "value";
	private static final String XML_TAG_ATTR_RAW = "raw";
	private static final String XML_TAG_ATTR_FORMDATA = "formData";

	private static final String XPATH_DIRECT_ATTRIBUTE = "entry[@key=''{0}'']";
	/**
	 * Same pattern with a leading //, so it searches the whole document and, when read as a NODE,
	 * yields the first match in document order.
	 */
	private static final String XPATH_ANY_FIRST_ATTRIBUTE = "//entry[@key=''{0}'']";
	/**
	 * Paths starting with // search the whole document even when the context is an endpoint node;
	 * the others are relative to one endpoint's Map element.
	 */
	private static final String XPATH_VERSION = "//entry[@key='version']/@value";
	private static final String XPATH_EP_CONNECTION_PARAMS = "//entry[@key='connectionParameters']/value/List/Map";
	private static final String XPATH_EP_BASE_URL = "//entry[@key='genericWebServiceBaseUrl']/@value";
	private static final String XPATH_EP_SEQUENCE = "entry[@key='sequenceNumberForEndpoint']/@value";
	private static final String XPATH_EP_UNIQUE_NAME = "entry[@key='uniqueNameForEndPoint']/@value";
	private static final String XPATH_EP_OP_TYPE = "entry[@key='operationType']/@value";
	private static final String XPATH_EP_HTTP_METHOD = "entry[@key='httpMethodType']/@value";
	private static final String XPATH_EP_CONTEXT_URL = "entry[@key='contextUrl']/@value";
	private static final String XPATH_EP_CUSTOM_AUTH_URL = "entry[@key='customAuthUrl']/@value";
	private static final String XPATH_EP_PAGING_INITIAL_OFFSET = "entry[@key='pagingInitialOffset']/value/Integer/text()";
	private static final String XPATH_EP_PAGE_SIZE = "entry[@key='pagingSize']/value/Integer/text()";
	private static final String XPATH_EP_NAMESPACES = "entry[@key='xpathNamespaces']/value/Map/entry";
	private static final String XPATH_EP_RESPONSE_MAPPING = "entry[@key='resMappingObj']/value/Map/entry";
	private static final String XPATH_EP_HEADERS = "entry[@key='header']/value/Map/entry";
	private static final String XPATH_EP_BODY_FORMAT = "entry[@key='body']/value/Map/entry[@key='bodyFormat']";
	private static final String XPATH_EP_BODY_JSON = "entry[@key='body']/value/Map/entry[@key='jsonBody']";
	private static final String XPATH_EP_BODY_FORMDATA = "entry[@key='body']/value/Map/entry[@key='bodyFormData']/value/Map/entry";
	private static final String XPATH_EP_PAGING_STEPS = "entry[@key='paginationSteps']/@value";
	private static final String XPATH_EP_ROOT_PATH = "entry[@key='rootPath']/@value";
	/**
	 * Error codes and messages use absolute paths, so every endpoint receives the same sets,
	 * gathered from all matches in the document.
	 */
	private static final String XPATH_EP_ERROR_CODES =
			"//entry[@key='possibleHttpErrors']/value/Map/entry[@key='errorCodes']/value/List/Integer/text()";
	private static final String XPATH_EP_ERROR_MSGS =
			"//entry[@key='possibleHttpErrors']/value/Map/entry[@key='errorMessages']/value/List/String/text()";

	private static final String ATTR_PARENT_ENDPOINT_NAME = "parentEndpointName";

	/**
	 * Parses the XML string and builds the endpoint list. Parser and XPath checked exceptions are
	 * rewrapped in WebServicesSdkEndpointGeneratorException, while unchecked ones, such as a
	 * NumberFormatException from a non-numeric paging value or error code, pass through unchanged.
	 */
	@Override
	public List<EndpointConfig> generate(final String eps) {
		try {
		return prepareEndpoints(XmlUtil.getDocument(eps));
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
			throw new WebServicesSdkEndpointGeneratorException(e.getMessage(), e);
		}
	}

	/**
	 * Returns an empty list when the document has no connectionParameters maps. Names must be
	 * unique after trimming, and, unless the source is v1 or unversioned, non-empty sequence
	 * numbers must be unique too. A parent must appear earlier in the document than its child,
	 * because it is looked up among builders already created.
	 */
	@SuppressWarnings("unchecked")
	private static List<EndpointConfig> prepareEndpoints(final Document doc) throws XPathExpressionException {

		final List<EndpointConfig> epConfigs = new ArrayList<>();
		final XPath xpath = XmlUtil.getXpath(Collections.emptyMap());

		// figure out version
		final String version = (String) xpath.compile(XPATH_VERSION).evaluate(doc, XPathConstants.STRING);
		// In the case where a connector doesn't have versioning for design, default should be to consider it v1 format
		final boolean oldSource = Util.isEmpty(version) || "v1".equals(version);
		// A version such as 'v3' is neither oldSource nor isV2: it gets the sequence-number check,
		// yet still takes the operation-type grouping for parents.
		final boolean isV2 = "v2".equals(version);

		// get the list of endpoints
		final XPathExpression xpathExpr = xpath.compile(XPATH_EP_CONNECTION_PARAMS);
		final NodeList nodes = (NodeList) xpathExpr.evaluate(doc, XPathConstants.NODESET);

		LOGGER.debug(() -> new StringBuilder("Total Endpoints: ").append(nodes.getLength()).toString());

		final int length = nodes.getLength();

		// With no endpoint maps, the document-wide values below are never read and the empty list
		// is returned.
		if (length > 0) {

			// Read once for all endpoints; every endpoint except Custom Authentication ones gets
			// this base with its own contextUrl appended.
			final String baseUrl = (String) xpath.compile(XPATH_EP_BASE_URL).evaluate(doc, XPathConstants.STRING);

			// The same map and set instances are handed to every endpoint's builder.
			final Map<String, Object> sslOptions = extractSslOptions(xpath,doc);
			final Set<Integer> errorCodes = extractErrorCodes(xpath,doc);
			final Set<String> errorMessages = extractErrorMessages(xpath,doc);

			// Mapping of endpoint names to respective builder objects
			final Map<String, EndpointConfigBuilder> nameToEndpointBuilderMap = new LinkedHashMap<>();
			// Mapping of endpoint names to their respective parent endpoint names (null when there is no parent)
			final Map<String, String> parentEpMappings = new LinkedHashMap<>();
			// Maps each grouped operation type to the name of its first endpoint; later endpoints
			// of that exact type get this name as their parent.
			final Map<String, String> v1CompatibleRootOpToEpMappings = new HashMap<>();

			// One counter across all operation types, so an unnamed Aggregation endpoint followed
			// by an unnamed Get Object endpoint are numbered Ep 1 and Ep 2.
			int emptyNameCount = 0;
			final Set<String> sequences = new HashSet<>();
			final Set<String> uniqueNames = new HashSet<>();

			String sequenceNum, uniqueNameForEp, operationType, url, contextUrl, customAuthUrl,
			httpMethod, rootPath,
				maxPageSize, parent;

			// Declared outside the loop and reassigned for each endpoint; every one is overwritten
			// before use, so nothing carries over between endpoints.
			ResourceResolutionStrategy resourceResolutionStrategy = null;

			String[] responseCodes = null;
			Map<String, String> headers = null;
			Object body = null;
			Map<String, String> resMapping = null;
			Map<String, String> xpathNamespaces = null;
			List<String> pagingSteps = null;
			Node endPoint;

			for (int i = 0; i < length; i++) {

				endPoint = nodes.item(i);

				// read attributes
				operationType = (String) xpath.compile(XPATH_EP_OP_TYPE).evaluate(endPoint, XPathConstants.STRING);
				uniqueNameForEp = (String) xpath.compile(XPATH_EP_UNIQUE_NAME).evaluate(endPoint, XPathConstants.STRING);

				if (Util.isEmpty(uniqueNameForEp)) {
					// MessageFormat formats the counter as a locale number, so from 1000 on a
					// grouping separator can appear in the name. Generated names also go through
					// the duplicate check below, so a configured name equal to a generated one
					// throws.
					uniqueNameForEp = MessageFormat.format(EMPTY_EP_NAME_FORMAT, operationType, ++emptyNameCount);
				} else {
					// Trimming before the duplicate check makes 'A' and ' A ' collide.
					uniqueNameForEp = uniqueNameForEp.trim();
				}

				if (!uniqueNames.add(uniqueNameForEp)) {
					throw new WebServicesSdkEndpointGeneratorException(
							MessageFormat.format(
							"Duplicate name encountered for endpoint ''{0}'' of type ''{1}''. Please change the name and / or check for leading and tailing spaces.",
							uniqueNameForEp, operationType));
				}

				sequenceNum = (String) xpath.compile(XPATH_EP_SEQUENCE).evaluate(endPoint, XPathConstants.STRING);

				// Sequence numbers are compared as raw untrimmed strings, so '1' and '01' count as
				// different; v1 and unversioned sources skip the check entirely.
				if (!oldSource && !Util.isEmpty(sequenceNum)) {
					if (!sequences.add(sequenceNum)) {
						throw new WebServicesSdkEndpointGeneratorException(MessageFormat.format(
								"Duplicate sequence number ''{0}'' encountered for endpoint ''{1}'' of type ''{2}''.",
								sequenceNum, uniqueNameForEp, operationType));
					}
				}

				httpMethod = (String) xpath.compile(XPATH_EP_HTTP_METHOD).evaluate(endPoint, XPathConstants.STRING);
				contextUrl = (String) xpath.compile(XPATH_EP_CONTEXT_URL).evaluate(endPoint, XPathConstants.STRING);
				customAuthUrl =
						(String) xpath.compile(XPATH_EP_CUSTOM_AUTH_URL).evaluate(endPoint, XPathConstants.STRING);

				headers = extractHeaders(xpath,endPoint);
				body = extractBody(xpath,endPoint);
				rootPath = (String) xpath.compile(XPATH_EP_ROOT_PATH).evaluate(endPoint, XPathConstants.STRING);

				resMapping = extractResponseMapping(xpath,endPoint);
				responseCodes = extractSuccessCodes(xpath,endPoint);
				xpathNamespaces = extractXmlNamespaces(xpath,endPoint);

				// An absent offset defaults to 0; a non-numeric one throws NumberFormatException.
				String pageInitialOffset =
						(String) xpath.compile(XPATH_EP_PAGING_INITIAL_OFFSET).evaluate(endPoint, XPathConstants.STRING);
				final int page_initial_offset = Util.isEmpty(pageInitialOffset) ? 0 : Integer.parseInt(pageInitialOffset);

				maxPageSize = (String) xpath.compile(XPATH_EP_PAGE_SIZE).evaluate(endPoint, XPathConstants.STRING);
				// An absent page size defaults to 50.
				final int pageSize = (Util.isEmpty(maxPageSize)) ? 50 : Integer.parseInt(maxPageSize);
				pagingSteps = extractPagingSteps(xpath,endPoint);


				// Reset for each endpoint, so a parent from the previous endpoint never leaks into
				// this one.
				parent = null;
				// Read as a node rather than a string, so a missing entry (null) can be told apart
				// from an entry that has no value attribute.
				Node parentIdEntry = (Node) xpath.compile(MessageFormat.format(XPATH_DIRECT_ATTRIBUTE, ATTR_PARENT_ENDPOINT_NAME))
						.evaluate(endPoint, XPathConstants.NODE);

				if (isV2 && parentIdEntry != null) {
					Node parentValueNode = parentIdEntry.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE);
					if (parentValueNode != null) {
						// A whitespace-only parent name counts as no parent.
						parent = Util.isEmpty(parentValueNode.getNodeValue().trim()) ? null : parentValueNode.getNodeValue().trim();
					}
				} else if (!isV2 && (operationType.contains("Aggregation") || operationType.contains("Get Object"))) {
					final String opType = operationType;
					// putIfAbsent returns null for the first endpoint of this exact operation
					// type, which stays a root; a later one gets the first name back. Example: A
					// and B both 'Account Aggregation', C 'Group Aggregation' gives roots A and C,
					// with B as A's child.
					if(v1CompatibleRootOpToEpMappings.putIfAbsent(opType, uniqueNameForEp) != null) {
						parent = v1CompatibleRootOpToEpMappings.get(opType);
					}
				}

				// Verify parent exists in source document
				if (!Util.isEmpty(parent) && !nameToEndpointBuilderMap.containsKey(parent)) {
					// The map holds only builders of earlier endpoints, so a parent named later in
					// the document, or an endpoint naming itself, fails here.
					throw new WebServicesSdkEndpointGeneratorException(
							MessageFormat.format("No parent endpoint found with name ''{0}''.", parent));
				}

				// Record the parent endpoint mapping (null when there is no parent)
				parentEpMappings.put(uniqueNameForEp, parent);

				// Identify Resource Resolution strategy
				resourceResolutionStrategy = new SimpleMergeResourceStrategy();

				// Lambdas may capture only effectively final locals, and uniqueNameForEp and
				// parent are reassigned on every pass, so final copies are taken.
				final String uniqueNameForLogging = uniqueNameForEp;
				final String parentForLogging = parent;
				final String resolutionStrategyForLogging = resourceResolutionStrategy.getClass().getSimpleName();
				// Logged for every endpoint, including those with no parent.
				LOGGER.debug("Endpoint ''{0}'' has a parent configured: {1}. Setting resource resolution strategy to {2}.",
						() -> uniqueNameForLogging, () -> parentForLogging, () -> resolutionStrategyForLogging);

				// Custom Authentication endpoints use their own absolute URL. All others join base
				// and context URL by plain concatenation, so any separating slash must already be
				// in one of them: base '/api' plus context '/users' gives '/api/users'.
				if ("Custom Authentication".toString().equals(operationType)) {
					url = customAuthUrl;
				} else {
					url = new StringBuilder(baseUrl).append(contextUrl).toString();
				}

				// The builder is keyed by name and operation type; per-endpoint values and the
				// shared document-wide ones (error codes, error messages, SSL options) go in
				// together.
				final EndpointConfigBuilder epBuilder = new EndpointConfigBuilder(uniqueNameForEp, operationType.toString())
						.httpMethod(WebServicesSdkConstants.HTTP_METHOD.valueOf(httpMethod))
						.url(url)
						.headers(headers)
						.body(body)
						.successCodes(responseCodes)
						.rootPath(rootPath)
						.attributeMapping(resMapping)
						.namespaceMappings(xpathNamespaces)
						.possibleHttpErrorCodes(errorCodes)
						.possibleHttpErrorMessages(errorMessages)
						.pageInitialOffset(page_initial_offset)
						.pageSize(pageSize)
						.paginationSteps(pagingSteps)
						.sslOptions(sslOptions)
						.resourceResolutionStrategy(resourceResolutionStrategy);

				// Stored under the trimmed or generated name, the same key used in
				// parentEpMappings, so the second pass can pair them; LinkedHashMap keeps document
				// order.
				nameToEndpointBuilderMap.put(uniqueNameForEp, epBuilder);
			}

			// Identify child endpoints and add it to respective parents
			final List<EndpointConfigBuilder> resolvedEpBuilders = new ArrayList<>(nameToEndpointBuilderMap.size() - parentEpMappings.size());
			String epName;
			EndpointConfigBuilder epBuilder;
			// Second pass: roots go to the result list in document order, and every other builder
			// is attached to its direct parent's builder, which may itself be a child. v2 parents
			// can therefore nest to any depth, while operation-type grouping stays one level deep.
			for(Map.Entry<String, EndpointConfigBuilder> epBuilderEntry: nameToEndpointBuilderMap.entrySet()) {
				epName = epBuilderEntry.getKey();
				parent = parentEpMappings.get(epName);

				if(parent == null) {
					resolvedEpBuilders.add(epBuilderEntry.getValue());
				} else {
					// Never null here, because the first pass already rejected parents missing
					// from the map.
					epBuilder = nameToEndpointBuilderMap.get(parent);
					epBuilder.addChildEndpoint(epBuilderEntry.getValue());
				}
			}

			// Build the endpoints
			resolvedEpBuilders.forEach(builder -> epConfigs.add(builder.build()));
		}
		// Children are added only to their parent's builder, never to this list.
		return epConfigs;
	}

	/**
	 * Unescapes XML entities in the paginationSteps value and splits it into one entry per line;
	 * an absent or empty value gives an immutable empty list. String.split drops trailing empty
	 * strings and leaves any carriage return on a line, so 'a\nb\n' gives [a, b] and 'a\r\nb'
	 * gives ['a\r', 'b'].
	 */
	private static List<String> extractPagingSteps(final XPath xpath, final Node endPoint)
			throws XPathExpressionException {
		String pagingStepsString;
		List<String> pagingSteps = Collections.emptyList();
		pagingStepsString = (String) xpath.compile(XPATH_EP_PAGING_STEPS).evaluate(endPoint,
				XPathConstants.STRING);

		if(!Util.isEmpty(pagingStepsString)) {
			pagingSteps = Stream.of(StringEscapeUtils.unescapeXml(pagingStepsString)
					.split("\\n")).collect(Collectors.toList());
		}
		return pagingSteps;
	}

	/**
	 * For each option name in HttpConfigConstants.OPTS, takes the value attribute of the first
	 * entry with that key anywhere in the document. Options whose entry is missing or lacks a
	 * value attribute are left out of the map rather than mapped to null.
	 */
	private static Map<String, Object> extractSslOptions(final XPath xpath,
														final Document doc)
			throws XPathExpressionException {
		Node namesSpace;
		final Map<String, Object> sslOptions = new HashMap<>();

		for (final String sslOption : HttpConfigConstants.OPTS) {
			namesSpace = (Node) xpath.compile(MessageFormat.format(XPATH_ANY_FIRST_ATTRIBUTE, sslOption))
					.evaluate(doc, XPathConstants.NODE);

			if (namesSpace != null) {
				namesSpace = namesSpace.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE);
				if (namesSpace != null) {
					sslOptions.put(sslOption, namesSpace.getNodeValue());
				}
			}
		}
		return sslOptions;
	}

	/**
	 * Collects the trimmed text of every errorMessages string in the whole document, since the //
	 * path ignores the context node. The result is a set, so duplicates collapse and order is
	 * lost; no messages gives an empty set.
	 */
	private static Set<String> extractErrorMessages(final XPath xpath,
												   final Node endPoint)
			throws XPathExpressionException, DOMException {
		NodeList errorMsgNodes;
		Set<String> errorMessages;
		errorMsgNodes = (NodeList) xpath.compile(XPATH_EP_ERROR_MSGS).evaluate(endPoint,
				XPathConstants.NODESET);
		errorMessages = new HashSet<>();
		int errorMsgLength = errorMsgNodes.getLength();
		if (errorMsgLength > 0) {
			for (int k = 0; k < errorMsgLength; k++) {
				errorMessages.add(errorMsgNodes.item(k).getNodeValue().trim());
			}
		}
		return errorMessages;
	}

	/**
	 * Works like extractErrorMessages, but parses each trimmed value as an int, so a non-numeric
	 * code throws NumberFormatException.
	 */
	private static Set<Integer> extractErrorCodes(final XPath xpath,
												  final Node endPoint)
			throws XPathExpressionException, NumberFormatException, DOMException {
		NodeList errorCodeNodes;
		Set<Integer> errorCodes;

		errorCodeNodes = (NodeList) xpath.compile(XPATH_EP_ERROR_CODES).evaluate(endPoint,
				XPathConstants.NODESET);
		errorCodes = new HashSet<>();
		int errorCodeLength = errorCodeNodes.getLength();
		if (errorCodeLength > 0) {
			for (int k = 0; k < errorCodeLength; k++) {
				errorCodes.add(Integer.parseInt(errorCodeNodes.item(k).getNodeValue().trim()));
			}
		}
		return errorCodes;
	}

	/**
	 * Returns null when there is no bodyFormat entry or its format is neither raw nor formData.
	 * raw yields the unescaped jsonBody string, untrimmed; formData yields a map from trimmed key
	 * to trimmed, unescaped value.
	 */
	private static Object extractBody(final XPath xpath,
									  final Node endPoint)
			throws XPathExpressionException, DOMException {
		NamedNodeMap namedNodeMap;
		Node bodyTypeNode;
		NodeList formDataList;
		Node namesSpace;
		NamedNodeMap formEntryAttributes;
		Object body = null;
		namesSpace = (Node) xpath.compile(XPATH_EP_BODY_FORMAT)
				.evaluate(endPoint, XPathConstants.NODE);
		if (namesSpace != null) {
			namedNodeMap = namesSpace.getAttributes();
			bodyTypeNode = namedNodeMap.getNamedItem(XML_TAG_ATTR_VALUE);

			if (XML_TAG_ATTR_RAW.equals(bodyTypeNode.getNodeValue())) { // raw

				namesSpace = (Node) xpath.compile(XPATH_EP_BODY_JSON).evaluate(endPoint,
						XPathConstants.NODE);
				// The jsonBody entry or its value attribute may be absent, which leaves body null.
				if (namesSpace != null && (bodyTypeNode = namesSpace.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE)) != null) {
					body = StringEscapeUtils.unescapeXml(bodyTypeNode.getNodeValue());
				}
			} else if (XML_TAG_ATTR_FORMDATA.equals(bodyTypeNode.getNodeValue())) { // formdata

				formDataList = (NodeList) xpath.compile(XPATH_EP_BODY_FORMDATA).evaluate(endPoint,
						XPathConstants.NODESET);
				int formLength = formDataList.getLength();
				// With no form entries, body stays null rather than becoming an empty map.
				if (formLength > 0) {
					String value;
					final Map<String, Object> formData = new HashMap<>();
					for (int k = 0; k < formLength; k++) {
						namesSpace = formDataList.item(k);
						formEntryAttributes = namesSpace.getAttributes();
						// Entries without a value attribute are skipped; each kept entry must
						// carry a key attribute, which is read without a null check.
						if (formEntryAttributes.getNamedItem(XML_TAG_ATTR_VALUE) != null) {
							value = StringEscapeUtils.unescapeXml(
									formEntryAttributes.getNamedItem(XML_TAG_ATTR_VALUE).getNodeValue())
									.trim();

							// Values that look numeric become Number objects: '42' is stored as
							// Integer 42, while 'abc' stays a String. A repeated key keeps the
							// last value.
							formData.put(formEntryAttributes.getNamedItem(XML_TAG_ATTR_KEY).getNodeValue().trim(),
									(NumberUtils.isParsable(value)) ? NumberUtils.createNumber(value) : value);
						}
					}
					body = formData;
				}
			}
		}
		return body;
	}

	/**
	 * Maps each xpathNamespaces entry's trimmed key to its trimmed value. Both attributes must
	 * exist, and a repeated key keeps the last value.
	 */
	private static Map<String, String> extractXmlNamespaces(final XPath xpath,
															final Node endPoint)
			throws XPathExpressionException, DOMException {
		NodeList xpathMappings;
		NamedNodeMap namedNodeMap;
		Map<String, String> xpathNamespaces;
		xpathMappings = (NodeList) xpath.compile(XPATH_EP_NAMESPACES).evaluate(endPoint,
				XPathConstants.NODESET);
		xpathNamespaces = new HashMap<>();
		int xpathNamespacesLength = xpathMappings.getLength();
		if (xpathNamespacesLength > 0) {
			Node namesSpace;
			for (int k = 0; k < xpathNamespacesLength; k++) {
				namesSpace = xpathMappings.item(k);
				namedNodeMap = namesSpace.getAttributes();
				xpathNamespaces.put(namedNodeMap.getNamedItem(XML_TAG_ATTR_KEY)
						.getNodeValue().trim(), namedNodeMap.getNamedItem(XML_TAG_ATTR_VALUE)
						.getNodeValue().trim());
			}
		}
		return xpathNamespaces;
	}

	/**
	 * Gathers trimmed responseCode strings into a set before converting them to an array.
	 * Duplicates such as '200' and ' 200' collapse, and the array follows HashSet order, not
	 * document order; no codes gives an empty array.
	 */
	private static String[] extractSuccessCodes(final XPath xpath,
												final Node endPoint)
			throws XPathExpressionException, DOMException {
		NodeList responseCodeList;
		Set<String> responseCodes;
		responseCodeList = (NodeList) xpath.compile("entry[@key='responseCode']/value/List/String/text()").evaluate(endPoint,
				XPathConstants.NODESET);
		responseCodes = new HashSet<>();
		int responseCodeLength = responseCodeList.getLength();
		if (responseCodeLength > 0) {
			int k = 0;
			for (; k != responseCodeLength;) {
				responseCodes.add(responseCodeList.item(k++).getNodeValue().trim());
			}
		}
		return responseCodes.toArray(new String[0]);
	}

	/**
	 * Keeps entries whose key and value attributes are both present and non-empty, trimming the
	 * key and trimming then unescaping the value. Any other entry is skipped with a warning rather
	 * than failing the whole document.
	 */
	private static Map<String, String> extractResponseMapping(final XPath xpath,
															  final Node endPoint)
			throws XPathExpressionException, DOMException {
		NodeList responseMappings;
		NamedNodeMap namedNodeMap;
		Map<String, String> resMapping;
		responseMappings = (NodeList) xpath.compile(XPATH_EP_RESPONSE_MAPPING)
				.evaluate(endPoint, XPathConstants.NODESET);
		resMapping = new HashMap<>();
		int responseMappingsLength = responseMappings.getLength();
		if (responseMappingsLength > 0) {
			Node namesSpace;
			Node key;
			Node value;
			for (int k = 0; k < responseMappingsLength; k++) {
				namesSpace = responseMappings.item(k);
				namedNodeMap = namesSpace.getAttributes();
				key = namedNodeMap.getNamedItem(XML_TAG_ATTR_KEY);
				value = namedNodeMap.getNamedItem(XML_TAG_ATTR_VALUE);
				if (key != null && !Util.isEmpty(key.getNodeValue()) && value != null && !Util.isEmpty(value.getNodeValue())) {
					resMapping.put(key.getNodeValue().trim(),
							StringEscapeUtils.unescapeXml(value.getNodeValue().trim()));
				} else {

					// Final copies so the warning's lazy lambdas can capture the loop-reassigned
					// nodes.
					final Node localkey = key;
					final Node localValue = value;
					LOGGER.warn("Skipping response mapping with 'key' {0} and 'value' {1}.",
							() -> (localkey == null) ? null : localkey.getNodeValue(),
									() -> (localValue == null) ? null : localValue.getNodeValue());
				}
			}
		}
		return resMapping;
	}

	/**
	 * Keeps headers whose value attribute is present and non-empty, keyed by the trimmed key.
	 * Empty values are dropped silently, unlike response mappings, which log a warning.
	 */
	private static Map<String, String> extractHeaders(final XPath xpath,
													  final Node endPoint)
			throws XPathExpressionException, DOMException {
		NodeList endpointHeaders;
		Map<String, String> headers;
		endpointHeaders = (NodeList) xpath.compile(XPATH_EP_HEADERS).evaluate(endPoint,
				XPathConstants.NODESET);
		headers = new HashMap<>();
		int headersLength = endpointHeaders.getLength();
		if (headersLength > 0) {
			Node namesSpace;
			NamedNodeMap namedNodeMap;
			Node valueNode;
			for (int k = 0; k < headersLength; k++) {
				namesSpace = endpointHeaders.item(k);
				namedNodeMap = namesSpace.getAttributes();
				valueNode = namedNodeMap.getNamedItem(XML_TAG_ATTR_VALUE);
				if (valueNode != null && !Util.isEmpty(valueNode.getNodeValue())) {
					headers.put(namedNodeMap.getNamedItem(XML_TAG_ATTR_KEY).getNodeValue().trim(), valueNode.getNodeValue().trim());
				}
			}
		}
		return headers;
	}

	private static ResourceResolutionStrategy identifyResourceResolutionStrategy(final String identifier, final Object... additionalParams) {
		switch(identifier) {
			case "1":
			default:
				return new AppendResourceStrategy();
			case "2":
				return new SimpleMergeResourceStrategy();
			case "3":
				if(Objects.isNull(additionalParams) || Util.isEmpty((String) additionalParams[0])) {
					throw new WebServicesSdkEndpointGeneratorException("No merge attribute id configured for resolution strategy.");
				}
				return new MergeResourceByIdStrategy((String) additionalParams[0]);
		}
	}
}
