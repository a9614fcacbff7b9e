/*
 * Turns pagination variable expressions into values for a paging loop. resolveInternal removes
 * every '$', splits the expression on dots and chooses a source by the first segment. The sources
 * are an XPath over the response body, a response header (with next-link parsing for Link), the
 * application's base URL attribute, the endpoint URLs, a record count or empty check over the
 * endpoint's root path, and otherwise the pagination variable map, with endpoint defaults for
 * offset and limit. Every source is read from the PaginationInfo given to the constructor, so it
 * must already hold the current response.
 */
package branobex.connector.webservices.paging;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.connector.webservices.EndPoint;
import branobex.object.Application;

// This class resolves a variable from the response, the endpoint, the application
// or the pagination variable map. If no value is found, null is returned.
//
// Valid syntax is:
//
// ${response.[xml root element].[child element]}
// ${responseHeaders.[response header]}
// ${application.baseUrl}
// ${endpoint.[relativeUrl | fullUrl]}
// ${NO_RECORDS}
// ${RECORDS_COUNT}

public class WebServicesXmlVariableResolver extends VariableResolver {

    private final static ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesXmlVariableResolver.class);

    /**
     * The PaginationInfo is kept by the superclass and read back through getPaginationInfo on each
     * resolution.
     */
    public WebServicesXmlVariableResolver(final PaginationInfo paginationInfo) {
        super(paginationInfo);
    }


    @Override
    protected Object resolveInternal(String oprString) {
        final String loggableOprString = oprString;
        LOGGER.debug(()->"PAGING: Attempting to resolve: " + loggableOprString);
        // Every '$' is removed before splitting; no other character is stripped.
        oprString = oprString.replace("$", "");
        Object retVal = null;
        // The split is on a literal dot, so "response.paging.next" gives ["response", "paging",
        // "next"] and the first element chooses the branch below.
        String[] lexemeSplit = oprString.split("\\.");

        final String logOprString = oprString;
        if (lexemeSplit.length > 0) {
            // Try to resolve related to the request response
            if (RESPONSE.equals(lexemeSplit[0])) {
                final String response = getPaginationInfo().getResponseBody();
                LOGGER.debug(()->"PAGING: Attempting to resolve '" + logOprString + "' using response body: " + response);
                // The endpoint's namespace map lets the XPath built from the remaining segments
                // use prefixed element names.
                retVal = extractFromResponseBody(response, lexemeSplit, ((EndPoint) getPaginationInfo().getEndpoint()).getXpathNamespaces());
            } else if (RESPONSE_HEADERS.equals(lexemeSplit[0])) {
                final Map<String, String> responseHeaders = getPaginationInfo().getResponseHeaders();
                LOGGER.debug(()->"PAGING: Attempting to resolve '" + logOprString + "' using response headers: " + responseHeaders);
                retVal = extractFromResponseHeaders(responseHeaders, lexemeSplit);
            } else if (APPLICATION.equals(lexemeSplit[0])) {
                // Only a second segment equal to "baseUrl", ignoring case, gives a value: the
                // application attribute "genericWebServiceBaseUrl". Anything else gives null.
                retVal = lexemeSplit.length > 1 && APPLICATION_BASE_URL.equalsIgnoreCase(lexemeSplit[1]) ? ((Application) getPaginationInfo().getApplication()).getAttributeValue("genericWebServiceBaseUrl") : null;
            } else if (ENDPOINT.equals(lexemeSplit[0])) {
                final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
                // "fullUrl" maps to getFullUrl and "relativeUrl" to getContextUrl, both ignoring
                // case. A missing or other second segment gives null.
                retVal = lexemeSplit.length < 2 ? null : FULL_URL.equalsIgnoreCase(lexemeSplit[1])
                        ? ep.getFullUrl()
                        : RELATIVE_URL.equalsIgnoreCase(lexemeSplit[1]) ? ep.getContextUrl() : null;
            } else if (REQUEST.equals(lexemeSplit[0])) {
                // Request and request-header expressions only log and leave the result null.
                LOGGER.debug(()->"PAGING: Variable resolution not supported for request body.");
            } else if (REQUEST_HEADERS.equals(lexemeSplit[0])) {
                LOGGER.debug(()->"PAGING: Variable resolution not supported for request headers.");
            } else if (NO_RECORDS.equals(lexemeSplit[0]) || RECORDS_COUNT.equals(lexemeSplit[0])) {
                final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
                final String responseBody = getPaginationInfo().getResponseBody().toString();

                try {
                    // An empty body skips XML parsing, and nodes stays null.
                    NodeList nodes = (!Util.isEmpty(responseBody)) ? extractRecordsFromRoot(ep, responseBody) : null;
                    if (NO_RECORDS.equals(lexemeSplit[0])) {
                        // The result is true when there is no body or when the root path matches
                        // no node.
                        retVal = nodes == null || nodes.getLength() == 0;
                        final Object logValue = retVal;
                        LOGGER.debug(()->"PAGING: Resolved value for NO_RECORDS found: " + logValue);
                    } else {
                        // The result is the number of matched nodes, for example 25 when 25
                        // records sit under the root, and 0 when there are none.
                        retVal = (nodes != null && nodes.getLength() != 0) ? nodes.getLength() : 0;
                        final Object logValue = retVal;
                        LOGGER.debug(()->"PAGING: Resolved value for RECORDS_COUNT: " + logValue);
                    }
                } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
                    // Parse and XPath failures are rethrown unchecked, so a malformed body stops
                    // resolution rather than returning null.
                    throw new RuntimeException(e);
                }
            } else {
                // Only the first segment is used as the map key; any further segments are ignored.
                retVal = getPaginationInfo().getVariableMap().get(lexemeSplit[0]);

                final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
                // If the map has no "offset" or "limit", the endpoint's initial offset or page
                // size is used, so the first page resolves before the map is filled.
                if (retVal == null && "offset".equals(lexemeSplit[0])) {
                    retVal = ep.getPagingInitialOffset();
                } else if (retVal == null && "limit".equals(lexemeSplit[0])) {
                    retVal = ep.getPagingSize();
                }
            }
        }

        return retVal;
    }

    protected NodeList extractRecordsFromRoot(final EndPoint ep, final String responseBody)
            throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
        String rootElementPath = ep.getRootPath();
        if (Util.isNullOrEmpty(rootElementPath)) {
            rootElementPath = "/*/*";
        }
        final Document doc = XmlUtil.getDocument(responseBody);
        NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, rootElementPath, ep.getXpathNamespaces(), XPathConstants.NODESET);
        return nodes;
    }

    private Object extractFromResponseBody(final String response, final String[] lexemeSplit, final Map<String, String> xpathNamespaces) {
        Object value = null;

        try {

            // The expression is built as "//" followed by the remaining segments joined by "/".
            // For example, ["response", "paging", "next"] becomes "//paging/next", which matches a
            // paging element at any depth.
            StringBuilder rootElementPath = new StringBuilder();
            rootElementPath.append("//");

            for (int i = 1; i < lexemeSplit.length; i++) {
                if (i > 1) {
                    rootElementPath.append("/");
                }

                rootElementPath.append(lexemeSplit[i]);
            }

            final Document doc = XmlUtil.getDocument(response);
            // STRING evaluation returns the text of the first matching node in document order.
            value = XmlUtil.evaluateXpath(doc, rootElementPath.toString(), xpathNamespaces, XPathConstants.STRING);
        } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
            throw new RuntimeException(e);
        }

        return value;
    }

    /**
     * The second segment is looked up as an exact header name. If that name is "Link" (ignoring
     * case) and a third segment exists, only the rel="next" entry is kept. For example, "<p2>;
     * rel=\"next\", <p9>; rel=\"last\"" resolves to "p2".
     */
    private static Object extractFromResponseHeaders(final Map<String, String> responseHeaders, final String[] lexemeSplit) {
        String value = null;
        if (!Util.isEmpty(responseHeaders) && lexemeSplit.length >= 2) {
            for (int i = 1; i < lexemeSplit.length; i++) {
                if (i == 1) {
                    value = responseHeaders.get(lexemeSplit[i]);
                } else if (Util.isEmpty(value) || !lexemeSplit[i - 1].equalsIgnoreCase("Link")) {
                    continue;
                } else {
                    // Special handling for the Link header when next link could be present
                    final String[] links = value.split(",");
                    // A header made only of commas splits to an empty array, which is treated as
                    // no link.
                    if (Util.isEmpty(links)) {
                        value = null;
                    } else {
                        boolean linkFound = false;

                        for (String link : links) {
                            if (link.contains("rel=\"next\"")) {

                                // The URL is taken from the text between the first '<' and the
                                // last '>' of the matching entry.
                                value = link.substring(link.indexOf("<") + 1, link.lastIndexOf(">"));
                                linkFound = true;

                                break;
                            }
                        }

                        // If no entry carries rel="next", the result is null.
                        if (!linkFound) {
                            value = null;
                        }

                        break;
                    }
                }

                // Once the value is empty there is nothing left to refine, so the loop stops.
                if (Util.isEmpty(value)) {
                    break;
                }
            }
        }

        return value;
    }

    /**
     * The first-segment keywords such as "response" and "endpoint" are compared case-sensitively;
     * the second-segment names "baseUrl", "fullUrl" and "relativeUrl" are compared ignoring case.
     */
    private static final String RESPONSE = "response";
    private static final String REQUEST = "request";
    private static final String RESPONSE_HEADERS = "responseHeaders";
    private static final String REQUEST_HEADERS = "requestHeaders";
    private static final String APPLICATION = "application";
    private static final String APPLICATION_BASE_URL = "baseUrl";
    private static final String ENDPOINT = "endpoint";
    private static final String RELATIVE_URL = "relativeUrl";
    private static final String FULL_URL = "fullUrl";
    private static final String NO_RECORDS = "NO_RECORDS";
    private static final String RECORDS_COUNT = "RECORDS_COUNT";

}
