/*
 * Writes paging variables into an XML request body held as a string. Both operations turn the
 * variable elements after the leading request keyword into an XPath and parse the current body
 * into a DOM. They evaluate the XPath with namespaces extracted from the same body, change or
 * remove the first matching node, then serialise the whole document and store it back as the new
 * body. Bodies held as maps are only logged, a null body is left alone, and parsing, XPath and
 * transform failures are rethrown as WebServicesSdkException.
 */
package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Modifies variables and adds them to the Xml Request body.
 */
public class WebServicesXmlVariableModifier extends VariableModifier {

	private static final Class<WebServicesXmlVariableModifier> CLASS = WebServicesXmlVariableModifier.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	public WebServicesXmlVariableModifier(EndpointConfig endpointConfig) {
		super(endpointConfig);
	}

	@Override
	public void updateRequestBody(String[] variableElements, Object value) {

		if (!Util.isEmpty(variableElements) && "request".equalsIgnoreCase(variableElements[0])) {

			Object body = this.endpointConfig.getRequestConfig().getBody();

			// If the raw body data is in the form of map, handle it as form data...
			if (body != null && body instanceof Map<?, ?>) {

				// A form map has no XML structure to address, so the body is left untouched.
				LOGGER.debug("updateRequestBody: Form data is not supported for XML requests");

				// ... else handle it like raw data...
			} else if (body != null) {

				try {

					// Build xpath from original variable elements
					final StringBuilder stringBuilder = new StringBuilder("//");
					// Index 0 is the request keyword and is skipped; for request, paging, offset
					// this builds //paging/offset, which matches at any depth in the document.
					for (int index = 1; index < variableElements.length; index++) {

						stringBuilder.append(variableElements[index]);

						if (index != variableElements.length - 1) {

							stringBuilder.append("/");
						}
					}

					// Get the document for the raw request body
					final Document doc = XmlUtil.getDocument(body.toString());

					// Evaluate the xpath to get the node whose value will be updated
					final NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, stringBuilder.toString(),
							SdkUtils.extractNamespaces(body.toString()), XPathConstants.NODESET);

					// Only the first match in document order is updated; with no match, the
					// exception below is wrapped and reported as a WebServicesSdkException.
					final Node node = nodes.item(0);
					if (node == null) {
						throw new XPathExpressionException("No node matches: " + stringBuilder);
					}
					switch (node.getNodeType()) {

						case Node.ELEMENT_NODE:

							// Remove child nodes, if any, as existing data will be entirely replaced
							if (node.hasChildNodes()) {
								Node schild;
								// The next sibling is captured before removeChild, since a
								// detached node no longer has siblings and the loop would
								// otherwise stop after the first child.
								for (Node child = node.getFirstChild(); child != null; child = schild) {
									schild = child.getNextSibling();
									node.removeChild(child);
								}
							}

							// The value replaces all former content, including nested elements, as
							// a single text node built from its string form.
							final Text txt = node.getOwnerDocument().createTextNode(value.toString());
							node.appendChild(txt);

							break;

						case Node.ATTRIBUTE_NODE:

							// The attribute takes the string form of the value as-is.
							node.setNodeValue(value.toString());
							break;

						// The value is unescaped first because serialisation escapes text again,
						// so an input of &amp; is written out once as &amp; rather than &amp;amp;.
						case Node.TEXT_NODE:

							((CharacterData) node).setData(StringEscapeUtils.unescapeXml(value.toString()));
							break;

						default:

							// Other node types are left as they are, but the document is still
							// serialised and stored below.
							LOGGER.debug("updateRequestBody: Unable to update value of node type: {0}",
									() -> node.getNodeType());
					}

					// A Transformer with no stylesheet copies the DOM unchanged into the writer,
					// producing the full document text.
					final Transformer transformer = TransformerFactory.newInstance().newTransformer();
					final DOMSource source = new DOMSource(doc);
					final StreamResult result = new StreamResult(new StringWriter());
					transformer.transform(source, result);

					// The serialized output is stored as written by the transformer.
					final String updatedBody = result.getWriter().toString();

					LOGGER.debug("updateRequestBody: Request body updated with value ''{0}'' for: {1}",
							() -> value, () -> variableElements[0]);

					this.endpointConfig.getRequestConfig().setBody(updatedBody);
				} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException
						| TransformerException e) {

					// Keeps the cause so that the original parse, XPath or transform error stays
					// available to callers.
					throw new WebServicesSdkException(
							new StringBuilder("Unable to update request body: ").append(e.getMessage()).toString(),
							e);
				}
			}
		} else {

			// Variables not rooted at request are only logged; the body is never changed for them.
			LOGGER.debug("updateRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
					() -> "request", () -> Util.isEmpty(variableElements) ? null : variableElements[0]);
		}
	}

	@Override
	public void removeFromRequestBody(String[] variableElements) {

		if (!Util.isEmpty(variableElements) && "request".equalsIgnoreCase(variableElements[0])) {

			Object body = this.endpointConfig.getRequestConfig().getBody();

			// If the raw body data is in the form of map, handle it as form data...
			if (body != null && body instanceof Map<?, ?>) {

				LOGGER.debug("removeFromRequestBody: Form data is not supported for XML requests");

				// ... else handle it like raw data...
			} else if (body != null) {

				try {

					// Build xpath
					final StringBuilder stringBuilder = new StringBuilder("//");
					// Same XPath construction as in updateRequestBody, so both operations address
					// the same node for a given variable.
					for (int index = 1; index < variableElements.length; index++) {

						stringBuilder.append(variableElements[index]);

						if (index != variableElements.length - 1) {

							stringBuilder.append("/");
						}
					}

					final Document doc = XmlUtil.getDocument(body.toString());
					final NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, stringBuilder.toString(),
							SdkUtils.extractNamespaces(body.toString()), XPathConstants.NODESET);

					// Only the first match is removed; when nothing matches, the unchanged
					// document is still re-serialised and stored.
					if (nodes.item(0) != null) {
						nodes.item(0).getParentNode().removeChild(nodes.item(0));
					}

					final Transformer transformer = TransformerFactory.newInstance().newTransformer();
					final DOMSource source = new DOMSource(doc);
					final StreamResult result = new StreamResult(new StringWriter());
					transformer.transform(source, result);

					// As in updateRequestBody, the serialized output is stored without
					// unescaping.
					final String updatedBody = result.getWriter().toString();

					LOGGER.debug("removeFromRequestBody: Attribute ''{0}'' removed from request body.",
							() -> variableElements[0]);

					this.endpointConfig.getRequestConfig().setBody(updatedBody);
				} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException
						| TransformerException e) {

					throw new WebServicesSdkException(new StringBuilder(
							"Unable to remove ''{0}'' from request body: ").append(e.getMessage()).toString(), e);
				}
			}
		} else {

			LOGGER.debug("removeFromRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
					() -> "request", () -> Util.isEmpty(variableElements) ? null : variableElements[0]);
		}
	}
}
