package connector.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing and XPath evaluation. Namespace prefixes used in expressions are resolved through a
 * prefix-to-URI map.
 */
public class XmlUtil {

    private static final Pattern NAMESPACE_DECLARATION =
            Pattern.compile("xmlns:([A-Za-z_][\\w.\\-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern DEFAULT_NAMESPACE_DECLARATION =
            Pattern.compile("\\sxmlns\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private XmlUtil() {
    }

    /** Parses the text into a namespace-aware document. */
    public static Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return getDocument(xml, true);
    }

    public static Document getDocument(String xml, boolean namespaceAware)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        // a DOCTYPE is refused (SAXException), so no DTD or external entity is read
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /** @return an XPath resolving the prefixes of the map (which may be null) */
    public static XPath getXpath(Map<String, String> namespaces) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        final Map<String, String> ns = namespaces == null ? Collections.<String, String>emptyMap() : namespaces;
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                String uri = ns.get(prefix);
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                for (Map.Entry<String, String> e : ns.entrySet()) {
                    if (e.getValue() != null && e.getValue().equals(namespaceURI)) {
                        return e.getKey();
                    }
                }
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                String prefix = getPrefix(namespaceURI);
                return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
            }
        });
        return xpath;
    }

    public static XPathExpression getXpathExpression(String expression, Map<String, String> namespaces)
            throws XPathExpressionException {
        return getXpath(namespaces).compile(expression);
    }

    /**
     * Evaluates the expression against a document or node.
     * @param returnType one of the XPathConstants, e.g. STRING or NODESET
     */
    public static Object evaluateXpath(Object item, String expression, Map<String, String> namespaces, QName returnType)
            throws XPathExpressionException {
        return getXpathExpression(expression, namespaces).evaluate(item, returnType);
    }

    /**
     * @return the prefix-to-URI map of every "xmlns:prefix" declaration found in the text, and of
     *         each default namespace ("xmlns=") under the prefixes tempns1, tempns2, ... in the
     *         order the namespaces first appear (unless the text declares that prefix itself), so
     *         that expressions can name elements of a default namespace, e.g. //tempns1:data
     */
    public static Map<String, String> extractNamespaces(String xml) {
        Map<String, String> namespaces = new HashMap<>();
        if (xml != null) {
            Matcher m = NAMESPACE_DECLARATION.matcher(xml);
            while (m.find()) {
                String uri = m.group(2) != null ? m.group(2) : m.group(3);
                namespaces.putIfAbsent(m.group(1), uri);
            }
            Matcher d = DEFAULT_NAMESPACE_DECLARATION.matcher(xml);
            java.util.List<String> defaults = new java.util.ArrayList<>();
            while (d.find()) {
                String uri = d.group(1) != null ? d.group(1) : d.group(2);
                if (!uri.isEmpty() && !defaults.contains(uri)) {
                    defaults.add(uri);
                    namespaces.putIfAbsent("tempns" + defaults.size(), uri);
                }
            }
        }
        return namespaces;
    }
}
