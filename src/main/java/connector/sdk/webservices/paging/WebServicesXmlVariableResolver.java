/*
 * Resolves paging placeholders such as $response.items.next$ into values, reading an XML response
 * body, response headers, the application base URL, the current request URL or the paging
 * processor's variable map. Each placeholder has its dollar signs removed and is split on dots,
 * and the first segment picks the source. Body lookups turn the other segments into an XPath,
 * while NO_RECORDS and RECORDS_COUNT inspect the record nodes found under the configured root
 * path. Everything is read from the EndpointConfig at call time, so results follow its latest raw
 * response and paging state.
 */
package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebServicesXmlVariableResolver extends VariableResolver {

	private static final Class<WebServicesXmlVariableResolver> CLASS = WebServicesXmlVariableResolver.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	/**
	 * Prefix for XPaths built from response placeholders, so the first remaining segment matches
	 * an element at any depth.
	 */
	private static final String DEFAULT_ROOT_PATH = "//";
	/**
	 * Used when no root path is configured: it selects every child of the document's root element,
	 * e.g. the two item elements in <items><item/><item/></items>.
	 */
	private static final String DEFAULT_RECORDS_PATH = "/*/*";

	public WebServicesXmlVariableResolver(EndpointConfig endpointConfig) {
		super(endpointConfig);
	}

	/**
	 * Returns a String for body lookups, a Boolean for NO_RECORDS, an Integer for RECORDS_COUNT,
	 * whatever the map holds for paging variables, and null for request, requestHeaders, unknown
	 * application or endpoint keys, or a placeholder with no segments.
	 */
	@Override
	protected Object resolveInternal(String opgroup) {
		LoggingUtil.entering(CLASS, "resolveInternal", new Object[] { opgroup });
		final String oprStringForLogging = opgroup;

		LOGGER.debug("resolveInternal: Attempting to resolve: {0}", () -> oprStringForLogging);

		// remove the paging place holder delimiter
		opgroup = opgroup.replace("$", "");
		// Every dollar sign in the expression is removed, not just the outer delimiters.
		final String oprReplacedForLogging = opgroup;

		LOGGER.debug("resolveInternal: After removing placeholder delimiter: {0}", () -> oprReplacedForLogging);

		Object value = null;

		// capture the lexemes/variables for this OPR
		final String[] lexemeSplit = opgroup.split("\\.");

		LOGGER.debug("resolveInternal: Lexeme split over '.' length: {0}", () -> lexemeSplit.length);

		// A string made only of dots splits into an empty array, so nothing is resolved and null
		// is returned.
		if (lexemeSplit.length > 0) {

			if ("response".equals(lexemeSplit[0])) {

				String response = endpointConfig.getRawResponse().getResponse();

				LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
						() -> oprReplacedForLogging, () -> response);

				// extract lexeme information from the response body
				value = extractFromResponseBody(response, lexemeSplit);

			} else if ("responseHeaders".equals(lexemeSplit[0])) {
				Map<String, String> responseHeaders = endpointConfig.getRawResponse().getHeaders();

				LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response headers: {1}",
						() -> oprReplacedForLogging, () -> responseHeaders);

				// extract lexeme information from the response headers
				value = extractFromResponseHeaders(responseHeaders, lexemeSplit);

			} else if ("application".equals(lexemeSplit[0])) {
				// extract lexeme information from the application config
				value = (lexemeSplit.length > 1 && "baseUrl".equalsIgnoreCase(lexemeSplit[1])
						? endpointConfig.getAttribute("baseUrl") : null);

				final Object valueForLogging = value;
				LOGGER.debug("resolveInternal: Attempting to resolve application's base URL: {0}",
						() -> valueForLogging);

			} else if ("endpoint".equals(lexemeSplit[0])) {
				// extract lexeme information from the current endpoint request url
				value = (lexemeSplit.length > 1 && "url".equalsIgnoreCase(lexemeSplit[1])
						? endpointConfig.getRequestConfig().getUrl() : null);

				final Object valueForLogging = value;
				LOGGER.debug("resolveInternal: Attempting to resolve endpoint URL: {0}", () -> valueForLogging);

			} else if ("request".equals(lexemeSplit[0])) {
				LOGGER.debug(() -> "PAGING: Variable resolution not supported for request body.");
			} else if ("requestHeaders".equals(lexemeSplit[0])) {
				LOGGER.debug(() -> "PAGING: Variable resolution not supported for request body.");

			} else if (!"NO_RECORDS".equals(lexemeSplit[0])
					&& !"RECORDS_COUNT".equals(lexemeSplit[0])) {

				// Any other first segment is looked up in the paging processor's variable map, and
				// the segments after it are ignored.
				value = endpointConfig.getPagingProcessor().getVariableMap().get(lexemeSplit[0]);

				// The offset and limit fallbacks apply only when the map holds no value, so a
				// value stored by a paging step always takes precedence over the configured
				// initial offset or page size.
				if (value == null && "offset".equals(lexemeSplit[0])) {
					value = endpointConfig.getPagingProcessor().getInitialPageOffset();

				} else if (value == null && "limit".equals(lexemeSplit[0])) {
					value = endpointConfig.getPagingProcessor().getPageSize();
				}

				final Object valueForLogging = value;
				LOGGER.debug("resolveInternal: Resolved value from variable map for ''{0}'': {1}",
						() -> oprReplacedForLogging, () -> valueForLogging);

			} else {
				// Only NO_RECORDS or RECORDS_COUNT reach this branch, because the condition above
				// excludes both.
				String response = endpointConfig.getRawResponse().getResponse();
				try {
					LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
							() -> oprReplacedForLogging, () -> response);

					// An empty response is treated as having no records, so it never reaches the
					// XML parser.
					NodeList records = Util.isEmpty(response) ? null : extractRecordsFromRoot(response);

					if ("NO_RECORDS".equals(lexemeSplit[0])) {
						value = records == null || records.getLength() == 0;

						final Object valueForLogging = value;
						LOGGER.debug("resolveInternal: Resolved value for NO_RECORDS found: {0}",
								() -> valueForLogging);

					} else {
						// For RECORDS_COUNT a missing node list yields 0; otherwise the node
						// count, e.g. 2 for two matched records.
						value = (records == null || records.getLength() == 0) ? 0 : records.getLength();

						final Object valueForLogging = value;
						LOGGER.debug("resolveInternal: Resolved value for  RECORDS_COUNT: {0}",
								() -> valueForLogging);
					}
				} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
					// Parse and XPath failures are rethrown unchecked, with the placeholder text
					// in the message.
					throw new WebServicesSdkException(
							"Unable to resolve " + opgroup + ": " + e.getMessage(), e);
				}
			}
		}

		LoggingUtil.exiting(CLASS, "resolveInternal", new Object[] { opgroup }, value);
		return value;
	}

	protected NodeList extractRecordsFromRoot(String response) throws SAXException, IOException, 
			ParserConfigurationException, XPathExpressionException {
		String rootPath = endpointConfig.getResponseConfig().getRootPath();
		if (Util.isNullOrEmpty(rootPath)) {
			rootPath = DEFAULT_RECORDS_PATH;
			LOGGER.debug(() -> "resolveInternal: Setting default root path: '" + DEFAULT_RECORDS_PATH + "'");
		}

		Document doc = XmlUtil.getDocument(response);

		// extract the record nodes found under the root path
		NodeList records = (NodeList) XmlUtil.evaluateXpath(doc, rootPath, SdkUtils.extractNamespaces(response),
				XPathConstants.NODESET);

		return records;
	}

	/**
	 * Evaluates the XPath as a string, which yields the text of the first matching node, or an
	 * empty string when nothing matches.
	 */
	private static Object extractFromResponseBody(String response, String[] lexemeSplit) {
		LoggingUtil.entering(CLASS, "extractFromResponseBody",
				new Object[] { response, Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit) });
		Object lexeme;

		try {
			// setup the xpath from the input OPR
			StringBuilder rootPath = new StringBuilder(DEFAULT_ROOT_PATH);

			// Segment 0 is the source name and is skipped; for response.page.next the loop appends
			// "page", then "/" and "next", giving //page/next.
			for (int i = 1; i < lexemeSplit.length; i++) {
				if (i > 1) {
					rootPath.append("/");
				}

				rootPath.append(lexemeSplit[i]);
			}

			Document doc = XmlUtil.getDocument(response);

			// extract the value for the lexeme provided
			lexeme = XmlUtil.evaluateXpath(doc, rootPath.toString(), SdkUtils.extractNamespaces(response),
					XPathConstants.STRING);

		} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
			throw new WebServicesSdkException(e);
		}

		LoggingUtil.exiting(CLASS, "extractFromResponseBody",
				new Object[] { response, Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit) }, lexeme);

		return lexeme;
	}
}
