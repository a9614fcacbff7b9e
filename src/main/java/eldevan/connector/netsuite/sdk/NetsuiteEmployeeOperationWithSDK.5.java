package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import eldevan.ConnectorException;
import eldevan.connector.netsuite.NetsuiteStatisticMeter;
import eldevan.connector.netsuite.OAuth1Authentication;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
*
* This class implements the "Employee" objects that will be processed by this
* connector.
*
*/

public class NetsuiteEmployeeOperationWithSDK {

    private static ConnectorLogger log = ConnectorLogger.getLogger(NetsuiteEmployeeOperationWithSDK.class);
    private NetsuiteConnectorWithSDK netSuiteSDKConn;
    private String adminAccountId;
    private String clientId;
    private String clientSecret;
    private String tokenId;
    private String tokenSecret;
    private String dataCenterUrl;
    private int totalPages;
    private OAuth1Authentication oauth1Authentication; // For SuiteQL

    private String suiteQLBaseURL; // For SuiteQL
    private Map<String, String> namespaceMappings;
    private String searchId;

    /**
     * Extract searchId and totalPages from soap response, and the text of the
     * other given expressions.
     *
     * @param responseDoc Response document returned by soap call.
     * @param params      Keys with the XPath expressions to evaluate.
     * @return Extracted values by key.
     */

    private Map<String, String> getElementData(Document responseDoc, Map<String, String> params)
            throws XPathExpressionException, SAXException, IOException, ParserConfigurationException {
        // The keys "searchId" and "totalPages" are stored in fields, not in the returned map.
        // Every other key maps to the text of its matching element, and when several elements
        // match, the last one wins.
        String elementName;
        String expresssion;
        NodeList nodeList;
        Map<String, String> mapOfExpressionResp = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            expresssion = param.getValue();
            nodeList = (NodeList) XmlUtil.evaluateXpath(responseDoc, expresssion, namespaceMappings,
                                                        XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node nNode = nodeList.item(i);
                // Only element nodes count, so attribute or text matches from an expression are
                // ignored.
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    elementName = param.getKey();
                    if (elementName.equals("searchId")) {
                        this.searchId = eElement.getTextContent();
                    } else if (elementName.equals("totalPages")) {
                        String pages = eElement.getTextContent();
                        // Throws NumberFormatException if the element text is not a plain integer.
                        this.totalPages = Integer.parseInt(pages);
                        log.warn(() -> {
                            return "Total pages to iterate :-" + totalPages;
                        });
                    } else {
                        mapOfExpressionResp.put(param.getKey(), eElement.getTextContent());
                    }
                }
            }
        }
        return mapOfExpressionResp;
    }

    /**
     * Returns a map only when the search yields records; on an empty result logErrorDetails always
     * throws, so null is never handed back from that branch.
     */
    public Map<String, Map<String, Object>> searchEmployee(int iteratePage, boolean isGroup) {

        Map<String, Map<String, Object>> roMap = null;
        final String methodNameToLog = "searchEmployee(search) with " + (isGroup ? "Group Aggregation" : "Account Aggregation");

        List<Resource> resourcesFromSoap;
        EndpointConfig tcEndpoint = createSearchIterEndpointConfig(netSuiteSDKConn.getOperationType());
        resourcesFromSoap = executeEndPoint(tcEndpoint, methodNameToLog);
        if (!Util.isEmpty(resourcesFromSoap)) {
            roMap = createROMap(resourcesFromSoap, tcEndpoint, iteratePage, isGroup);
        } else {
            logErrorDetails(tcEndpoint, methodNameToLog);
        }
        return roMap;
    }

    /**
     * Runs two steps: one SuiteQL query lists the distinct role ids, then createROMapForREST
     * resolves them. Returns an empty map, never null, when either step finds nothing.
     */
    public Map<String, Map<String, Object>> getNetSuiteRoles() {

        Map<String, Map<String, Object>> roleIdAndNameMap = new HashMap<>();
        List<Resource> resourcesFromREST;
        List<String> roleIds;
        final String methodNameToLog = "getNetSuiteRoles";

        EndpointConfig endpointRoleIds = createRestEndpointConfigForRoleIds(netSuiteSDKConn.getOperationType());
        resourcesFromREST = executeEndPoint(endpointRoleIds, methodNameToLog);
        if (!Util.isEmpty(resourcesFromREST)) {
            roleIds = getRoleIds(resourcesFromREST);
            if (!Util.isEmpty(roleIds)) {
                roleIdAndNameMap = createROMapForREST(roleIds);
            }
        }
        return roleIdAndNameMap;
    }

    private List<String> getRoleIds(List<Resource> resourceRespWithRoleIds) {
        // Only the first resource is read, because the role query uses root path "$" and the whole
        // JSON response maps to a single resource.
        Resource resource = resourceRespWithRoleIds.get(0);
        return Util.otol(resource.get("itemsRoleIds"));
    }

    /**
     * Log detailed error message from soap Response and throw it.
     *
     * @param endpoint   Endpoint holding the raw response.
     * @param methodName Name of the calling operation, for logging.
     */
    private void logErrorDetails(EndpointConfig endpoint, String methodName) {

        // This method never returns normally. It throws either the SOAP fault text or the parsing
        // error that stopped it from reading that text.
        try {
            String rawReponse = endpoint.getRawResponse().getResponse();
            Document responseDoc = XmlUtil.getDocument(rawReponse, true);

            // Extract namespace mapping from response doc
            String soapActn;
            // Must run before getElementData, which resolves prefixes through these mappings.
            namespaceMappings = SdkUtils.extractNamespaces(rawReponse);
            String errorCode = "//*[local-name()='code']";
            String errorMessage = "//*[local-name()='message']";

            Map<String, String> keyWithXpath = new HashMap<>();
            keyWithXpath.put("errorCode", errorCode);
            keyWithXpath.put("message", errorMessage);

            Map<String, String> errorDataIds = getElementData(responseDoc, keyWithXpath);
            // A missing code or message element shows up as "null" in the text, for example "code
            // :null : null".
            String errorMsgFinal = "code :" + errorDataIds.get("errorCode") + " : " + errorDataIds.get("message");
            String soapRequest = endpoint.getRequestConfig().getBody().toString();
            soapActn = endpoint.getRequestConfig().getHeaders().get("SOAPAction");

            log.error(() -> {
                return "Exception while processing " + methodName + " endpoint. " + soapActn + " SOAP Request logged : " + "\n" + NetsuiteStatisticMeter.getSoapRequestWithMaskedFields(soapRequest) + errorMsgFinal;
            });
            throw new ConnectorException(errorMsgFinal);
        } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
            throw new ConnectorException(e);
        }

    }

    private EndpointConfig createSearchIterEndpointConfig(String operName) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "search");
        String soapMesage = createMessageFormatedBodyForIterate();
        Map<String, String> schemaAttributeMap = getSchemaAttributeMappingForSOAP();
        // Each platformCore:record element becomes one resource, so that prefix must be declared
        // in the response.
        EndpointConfig searchAggrIterEndpoint = new EndpointConfigBuilder(operName.toString(), operName)
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(dataCenterUrl).headers(headers)
                .body(soapMesage).authenticationProvider(new NoAuthentication()).attributeMapping(schemaAttributeMap)
                .rootPath("//platformCore:record").build();
        return searchAggrIterEndpoint;
    }

    private EndpointConfig createRestEndpointConfigForRoleIds(String operName) {
        // The query aliases its column as roleIds. The attribute mapping reads "roleids" from each
        // item.
        final String body = "{\n"
                + "    \"q\" : \"select rolesforsearch as roleIds from employee group by rolesforsearch\"\n" + "}";
        Map<String, String> headers = createHeaderForRest();
        Map<String, String> schemaAttributeMap = getSchemaAttributeMappingForRestRoles();
        // NoAuthentication is used because the signed Authorization header already authenticates
        // the request.
        EndpointConfig roleIdsEndPointConfig = new EndpointConfigBuilder(operName, operName)
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(suiteQLBaseURL).headers(headers).body(body)
                .authenticationProvider(new NoAuthentication()).attributeMapping(schemaAttributeMap).rootPath("$")
                .build();
        return roleIdsEndPointConfig;
    }

    /**
     * Collects the token based authentication values.
     *
     * @return Map of the authentication values.
     */

    private Map<String, String> getInputHeaderMap() {
        Map<String, String> map = new HashMap<>();
        map.put("consumerKey", clientId);
        map.put("consumerSecret", clientSecret);
        map.put("tokenId", tokenId);
        map.put("tokenSecret", tokenSecret);
        // The realm is the upper-cased account id, so a null adminAccountId throws here.
        map.put("realm", adminAccountId.toUpperCase());
        return map;
    }

    private Map<String, String> createHeaderForRest() {

        Map<String, String> headers = new HashMap<>();
        // An OAuth 1.0 signature covers the HTTP method and URL, so these must match the request
        // built with suiteQLBaseURL and POST. It also carries a timestamp and nonce, which is why
        // the headers are built again for every request.
        headers.put("Authorization",
                oauth1Authentication.getOAuth1AuthorizationHeaders(suiteQLBaseURL, "POST", "HMAC-SHA256"));
        headers.put("Content-Type", "application/json");
        headers.put("Prefer", "transient");
        headers.put("Cookie", "NS_ROUTING_VERSION=LAGGING");
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept", "application/json");
        return headers;
    }

    private Map<String, String> getSchemaAttributeMappingForRestRoles() {
        Map<String, String> schemaMapping = new HashMap<>();
        schemaMapping.put("Count", "count");
        schemaMapping.put("hasMore", "hasMore");
        // The count and hasMore values are mapped here, but getRoleIds reads only itemsRoleIds.
        schemaMapping.put("itemsRoleIds", "$.items[*].roleids");
        return schemaMapping;
    }
}
