/*
 * Rewrites the XML text stored under the "jsonBody" entry of the paging endpoint's body map,
 * either replacing or deleting the first node matched by a path built from a variable key that
 * starts with "request". Both public methods follow the same sequence. They cast the pagination
 * endpoint to EndPoint, attach an empty body map if there is none, and skip form-data bodies. They
 * then parse the XML, evaluate the path with the endpoint's namespace bindings, change the DOM and
 * serialize the whole document back into the same map entry. Because the map belongs to the
 * endpoint, each change persists for later reads of that body.
 */
package branobex.connector.webservices.paging;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import branobex.connector.webservices.EndPoint;

public class WebServicesXmlVariableModifier extends VariableModifer {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesXmlVariableModifier.class);

    /**
     * Defines a modifier used to interact with an XML endpoint data source.  This includes
     * querying the endpoint configuration in order to access body elements. 
     * 
     * @param paginationInfo Metadata about this pagination request's endpoint and related details
     */
    public WebServicesXmlVariableModifier(PaginationInfo paginationInfo) {
        super(paginationInfo);
    }

    /**
     * Modifies the contents of the request body element located by the variable key elements
     * (as an Xpath-style query). The {@link Object} "value" replaces the node's original value.
     */
    @Override
    public void updateRequestBody(String[] variableElements, Object value) {
        // Only keys whose first element is "request" (in any letter case) touch the body; any
        // other key, or an empty key array, leads only to a debug log.
        if (!Util.isEmpty(variableElements) && "request".equalsIgnoreCase(variableElements[0])) {
            final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
            Map<String, Object> requestBody = ep.getBody();

            // The new empty map stays attached to the endpoint even though the missing "jsonBody"
            // check below then returns without changing anything.
            if(requestBody == null) {
                requestBody = new HashMap<>();
                ep.setBody(requestBody);
            }

            // Form-data bodies are not parsed as XML; they produce only a warning in the else
            // branch.
            final boolean isFormData = requestBody.get("bodyFormat") != null && requestBody.get("bodyFormat").equals("formData");

            if (!isFormData) {
                if (requestBody.get("jsonBody") == null) {
                    LOGGER.warn(() -> "PAGING: Request body has no XML content to update");
                    return;
                }
                try {
                    // The first element is dropped and the rest are joined under a leading "//",
                    // so the key ["request", "soap:Body", "page"] becomes "//soap:Body/page". That
                    // path matches wherever the first step occurs in the document.
                    StringBuilder xpath = new StringBuilder("//");

                    for (int index = 1; index < variableElements.length; index++) {
                        xpath.append(variableElements[index]);
                        if (index != (variableElements.length - 1)) {
                            xpath.append("/");
                        }
                    }

                    Document document = XmlUtil.getDocument(requestBody.get("jsonBody").toString());
                    NodeList nodes = (NodeList)XmlUtil.evaluateXpath(document, xpath.toString(), ep.getXpathNamespaces(), XPathConstants.NODESET);
                    // Only the first match in document order is changed; any further matches keep
                    // their old values.
                    Node node = nodes.item(0);
                    if (node == null) {
                        // A missing node is raised as an XPathExpressionException so it is logged
                        // and rethrown like a parse failure, whereas removal simply returns.
                        throw new XPathExpressionException("No node matches: " + xpath);
                    }

                    switch (node.getNodeType()) {
                    case Node.ATTRIBUTE_NODE:
                        node.setNodeValue(value.toString());
                        break;
                    // The value is unescaped first, so "&amp;" is stored as "&". Serialization
                    // escapes it again, which keeps the entity from being doubled to "&amp;amp;".
                    case Node.TEXT_NODE:
                        ((CharacterData) node).setData(StringEscapeUtils.unescapeXml(value.toString()));
                        break;
                    case Node.ELEMENT_NODE:
                        // Every child is removed, including nested elements, so the element ends
                        // up holding just one text node with the new value. The next sibling is
                        // read before each removal because removing a child detaches it from its
                        // sibling chain.
                        if(node.hasChildNodes()) {
                            Node child = node.getFirstChild();
                            Node nextChild;

                            while (child != null) {
                                nextChild = child.getNextSibling();

                                node.removeChild(child);
                                child = nextChild;
                            }
                        }

                        // Unlike the text-node case, this value is not unescaped, so any entities
                        // in it are escaped once more on output.
                        Text txt = node.getOwnerDocument().createTextNode(value.toString());
                        node.appendChild(txt);
                        break;
                    default:
                        // Other node types are left unchanged, but the document is still
                        // reserialized below, so the stored string may be reformatted anyway.
                        LOGGER.warn(() -> "PAGING: Unable to update value of node type: "+node.getNodeType());
                        break;
                    }

                    // A transformer created without a stylesheet copies the whole DOM to the
                    // string writer, and that output replaces the stored body text.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    DOMSource source = new DOMSource(document);
                    StreamResult result = new StreamResult(new StringWriter());
                    transformer.transform(source, result);

                    requestBody.put("jsonBody", result.getWriter().toString());
                } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException | TransformerException e) { 
                    LOGGER.error(() -> e.getMessage(), e);
                    // Checked parsing, path and transform failures are turned into an unchecked
                    // exception, so the caller's paging step stops rather than sending a stale
                    // body.
                    throw new RuntimeException(e);
                }
            } else {
                LOGGER.warn(() -> "PAGING: Form data is not supported for XML requests");
            }
        } else {
            LOGGER.debug(() -> "PAGING: Update request body - Variable key does not begin with keywork 'request': " + (Util.isEmpty(variableElements) ? null : variableElements[0]));
        }
    }

    /**
     * Removes an element from the request body located by the variable key elements (as an Xpath-style query).
     */
    @Override
    public void removeFromRequestBody(String[] variableElements) {
        if (!Util.isEmpty(variableElements) && "request".equalsIgnoreCase(variableElements[0])) {
            final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
            Map<String, Object> requestBody = ep.getBody();

            if(requestBody == null ) {
                requestBody = new HashMap<>();
                ep.setBody(requestBody);
            }

            final boolean isFormData = requestBody.get("bodyFormat") != null && requestBody.get("bodyFormat").equals("formData");

            if (!isFormData) {
                if (requestBody.get("jsonBody") == null) {
                    // With no XML body there is nothing to delete, and this returns without any
                    // log, unlike the update path.
                    return;
                }
                try {
                    StringBuilder xpath = new StringBuilder("//");

                    for (int index = 1; index < variableElements.length; index++) {
                        xpath.append(variableElements[index]);
                        if (index != (variableElements.length - 1)) {
                            xpath.append("/");
                        }
                    }

                    Document document = XmlUtil.getDocument(requestBody.get("jsonBody").toString());
                    NodeList nodes = (NodeList) XmlUtil.evaluateXpath(document, xpath.toString(), ep.getXpathNamespaces(), XPathConstants.NODESET);
                    Node node = nodes.item(0);
                    if (node == null) {
                        // Removing a path that matches nothing is a silent no-op, so removing an
                        // element twice is harmless.
                        return;
                    }
                    Node parent = node.getParentNode();

                    // Removing the node from its parent also drops all of its descendants from the
                    // document.
                    parent.removeChild(node);

                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    DOMSource source = new DOMSource(document);
                    StreamResult result = new StreamResult(new StringWriter());
                    transformer.transform(source, result);

                    requestBody.put("jsonBody", result.getWriter().toString());
                } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException | TransformerException e) {
                    // Unlike updateRequestBody, this rethrows the failure without logging it
                    // first.
                    throw new RuntimeException(e);
                }

            } else {
                LOGGER.warn(() -> "PAGING: Form data is not supported for XML requests");
            }
        } else {
            LOGGER.debug(() -> "PAGING: Remove from request body - Variable key does not begin with keyword 'request': " + (Util.isEmpty(variableElements) ? null : variableElements[0]));
        }
    }
}
