/*
 * Turns an XML response into a list of attribute maps in two steps. parseResponse parses the text
 * and selects the record nodes at the endpoint's root path. getResourceObject then evaluates each
 * mapped XPath against each record. The namespace mappings are stored by parseResponse and reused
 * by getResourceObject, so parseResponse must run first on the same instance.
 */
package branobex.connector.webservices;

import connector.common.Util;
import connector.common.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import branobex.connector.ConnectorException;
import branobex.tools.GeneralException;

public class XmlResponseParser implements HttpResponseParser{

    private static final Log LOG = LogFactory.getLog(XmlResponseParser.class);

    private static final String DEFAULT_PLACEHOLDER = "/*";

    /**
     * Set by parseResponse and read by getResourceObject, so an instance carries the namespaces of
     * the last endpoint it parsed.
     */
    private Map<String, String> namespaceMappings;

    @Override
    public Object parseResponse(Object response, EndPoint endPoint) throws GeneralException {
        NodeList nodes = null;
        try {
            Map<String, String> xpathMap = endPoint.getResMappingObj();
            namespaceMappings = endPoint.getXpathNamespaces();
            if (Util.isEmpty(namespaceMappings)) {
                LOG.warn("XML namespace information is not configured in the endpoint. This may lead to parsing errors.");
            }
            // A null response or empty mapping leaves nodes null, and the method returns null
            // without parsing.
            if (response != null && !Util.isEmpty(xpathMap)) {
                String rootElementPath = endPoint.getRootPath();
                if (Util.isNullOrEmpty(rootElementPath)) {
                    rootElementPath = DEFAULT_PLACEHOLDER;
                }
                Document doc = XmlUtil.getDocument(response.toString());
                nodes= (NodeList) XmlUtil.evaluateXpath(doc, rootElementPath, namespaceMappings, XPathConstants.NODESET);

            }
        } catch (Exception e) {
            // Any failure, whether XML parsing or XPath evaluation, is rethrown as a
            // GeneralException carrying the same message and cause.
            LOG.error("Error extracting response from XML: " + e.getMessage(), e);
            throw new GeneralException(e.getMessage(), e);
        }
        LOG.debug("Returning node list: " + nodes);
        return nodes;
    }

    @Override
    public List<Map<String, Object>> getResourceObject(Map<String, String> xpathMap, Object elements) throws ConnectorException {
        NodeList nodeList = (NodeList) elements;
        // Returns null rather than an empty list when there are no mappings or no records;
        // xpathMap must be non-null.
        if (xpathMap.isEmpty() || nodeList == null || nodeList.getLength() == 0) {
            LOG.warn("Unable to generate ROs. Either the response mappings are absent or root path does not exist.");
            return null;
        }
        List<Map<String, Object>> roList = new ArrayList<Map<String, Object>>();
        Map<String, Object> resourceObject;
        int size = nodeList.getLength();
        Element node;
        // The XPath uses the namespaces stored by parseResponse, so prefixed expressions resolve
        // only after that call.
        XPath xpath = XmlUtil.getXpath(namespaceMappings);

        for (int i = 0; i < size; i++) {
            resourceObject = new HashMap<String, Object>();

            // The cast requires every node selected by the root path to be an element.
            node = (Element)nodeList.item(i);

            for(Map.Entry<String, String> entry : xpathMap.entrySet()) {
                try {
                    NodeList entNodeList = (NodeList) xpath.evaluate(entry.getValue(), node, XPathConstants.NODESET);

                    // Several matches become a list of their text; for
                    // <user><role>a</role><role>b</role></user> with roles mapped to "role", roles
                    // becomes ["a","b"]. A single match is stored as a plain string, and no match
                    // leaves the key out.
                    if (entNodeList.getLength() > 1) {
                        List<Object> nodeValue = new ArrayList<Object>();
                        for (int j = 0; j < entNodeList.getLength(); j++)
                        {
                            nodeValue.add(entNodeList.item(j).getTextContent());
                        }
                        resourceObject.put(entry.getKey(), nodeValue);
                    } else if(entNodeList.getLength() == 1){
                        resourceObject.put(entry.getKey(), entNodeList.item(0).getTextContent());
                    }
                } catch (XPathExpressionException e) {
                    // A bad XPath only skips that attribute; the record keeps its other attributes
                    // and is still added.
                    LOG.error("Error parsing XML resource object for XPATH: " + entry.getValue(), e);
                }
            }

            roList.add(resourceObject);
        }

        return roList;
    }
}
