package branobex.connector.webservices.v2;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.LogContext;
import connector.common.logging.Untraced;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.HttpResponseParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.util.Supplier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses an XML based HTTP response in to a list of {@link Resource} objects.  If no mappings are provided, an attempt
 * to gather the text of any child elements of the root node will be made.  Data extraction is performed using VTD XML;
 * root level attribute mappings (starting with '@') and failed XPATHs are evaluated using DOM.
 *
 */
@Untraced
public class XmlResponseParser implements HttpResponseParser {

    private static final Class<XmlResponseParser> CLASS = XmlResponseParser.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    private static final String DEFAULT_PLACEHOLDER = "/";

    private Map<String, String> namespaceMappings = Collections.emptyMap();

    public void setNamespaceMappings(Map<String, String> mappings) {this.namespaceMappings = mappings; }

    /**
     * The XML is parsed using VTD XML and each configured mapping of the form {@literal <attributeName> = <xpath> }
     * is used to retrieve XML attribute and values
     *
     * @param rawResponse The XML response
     * @param attributeMappings A map representing the mappings supplied by the user. The keys are the mapping
     * names and the values are the XPATHs
     * @param rootPath The root path (i.e., parent element) of all the child elements to parse
     *
     * @return The List of Resource Object(s)
     *
     * @throws WebServicesSdkResponseException If there are any parsing errors
     */
    @Override
    public List<Resource> parseResources(String rawResponse, String rootPath, Map<String, String> attributeMappings) throws WebServicesSdkResponseException {
        List<Resource> resourceObjects = Collections.emptyList();

        // A null or blank response returns an immutable empty list.
        if((rawResponse == null) || (rawResponse.trim().isEmpty())) {
            LOGGER.debug("XML response is empty. Skipping resource parsing and returning...");
            return resourceObjects;
        }

        /** Ensure namespace information is available for parsing and attribute xpaths */
        Map<String, String> namespaceMappings = (!Util.isEmpty(this.namespaceMappings))
                ? this.namespaceMappings
                : SdkUtils.extractNamespaces(rawResponse);

        if(Util.isEmpty(namespaceMappings)) {
            LOGGER.debug("XML namespace information is not configured in the endpoint. This may lead to parsing errors.");
        }

        try {
            // An empty root path or "//" both become "/", which selects the document root and
            // yields a single resource.
            if(Util.isEmpty(rootPath)) {
                LOGGER.debug("Root path not configured. Setting to default.");
                rootPath = DEFAULT_PLACEHOLDER;
            }

            /** *Note:* "//" is accepted as root xpath and treated as "/" */
            if(Util.isNotNullOrEmpty(rootPath) && rootPath.equals("//")) {
                LOGGER.debug("Root path found '//'. Overriding to '/'.");
                rootPath = DEFAULT_PLACEHOLDER;
            }

            resourceObjects = getResourceObjectsUsingVtdXml(rawResponse.toString(), rootPath, attributeMappings, namespaceMappings);
        } catch (Exception e) {
            // An SDK exception is rethrown as is so it is not wrapped twice.
            throw (e instanceof WebServicesSdkResponseException) ? (WebServicesSdkResponseException)e
            : new WebServicesSdkResponseException("Error extracting response from XML", e);
        }
        /** Fetch the attributes from root node(s) using DOM */
        Map<String, String> rootLevelAttributeXpaths = !Util.isEmpty(attributeMappings)
                ? attributeMappings.entrySet().stream()
                .filter(entry -> entry.getValue().startsWith("@"))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())) : Collections.emptyMap();
        List<Resource> attrsRos = extractRootNodeLevelAttributes(rawResponse, rootPath, namespaceMappings, rootLevelAttributeXpaths);

        if(!Util.isEmpty(attrsRos)) {
            /** Merge both the list of Resource objects */
            for(int index = 0; index < resourceObjects.size(); index++) {
                // Merges by position: the DOM list comes from the same rootPath, so its nth entry
                // belongs to the nth VTD match. putAll lets the DOM values for '@' mappings
                // replace the ones VTD already stored under the same keys.
                resourceObjects.get(index).putAll(attrsRos.get(index));
            }
            return resourceObjects;
        }
        return resourceObjects;
    }

    private static List<Resource> getResourceObjectsUsingVtdXml(String xml, String rootPath, Map<String, String> attributeMappings, Map<String, String> namespaceMappings) {
        Date start = Calendar.getInstance().getTime();
        List<Resource> resources = new ArrayList<>();
        // VTD offsets are byte offsets into this array. Any slicing must use these same UTF-8
        // bytes.
        byte[] xmlBytes = xml.getBytes(Charset.forName("UTF-8"));

        LOGGER.debug("Initializing VTD generator...");

        VTDGen vg = new VTDGen();
        vg.setDoc(xmlBytes);
        try {
            LOGGER.debug("Setting XML namespace awareness to TRUE");
            // Namespace-aware parsing is needed for the prefixes declared below to match prefixed
            // elements.
            vg.parse(true);
        } catch (ParseException e) {
            String msg = MessageFormat.format("Error initializing VTD generator: {0}", e.getMessage());
            LOGGER.error(() -> msg, e);
            throw new WebServicesSdkResponseException(msg, e);
        }
        VTDNav vn = vg.getNav();
        AutoPilot ap = new AutoPilot(vn);

        // Prefixes must be declared before selectXPath compiles the root path.
        namespaceMappings.entrySet().stream().forEach(entry -> ap.declareXPathNameSpace(entry.getKey(), entry.getValue()));

        try {
            LOGGER.debug("Attempting to evaluate root path: {0}", new Supplier[]{() -> rootPath});

            ap.selectXPath(rootPath);
        } catch (XPathParseException e) {
            String msg = MessageFormat.format("Error evaluating root path ''{0}'': {1}", rootPath, e.getMessage());
            LOGGER.error(() -> msg, e);
            throw new WebServicesSdkResponseException(msg, e);
        }
        try {
            final boolean mappingsPresent = !Util.isEmpty(attributeMappings);

            if(!mappingsPresent) {
                LOGGER.debug(() -> "No attribute mappings present. All child attributes will be returned.");
            }
            // One Resource per root path match, in document order. That order is what the
            // positional merge relies on.
            while(ap.evalXPath() != -1) {
                long l = vn.getElementFragment();
                int len = (int)(l >> 32);
                int off = (int)l;
                String node = new String(xmlBytes, off, len);
                /* We create a new resource object to be filled with attributes found */
                Resource resource = new Resource();
                /** If attribute mappings present, process them and continue */
                if(mappingsPresent) {
                    for(Map.Entry<String, String> attribute : attributeMappings.entrySet()) {
                        Object value = processXPathUsingVtd(vn, namespaceMappings, attribute, rootPath, resources.size());
                        resource.put(attribute.getKey(), value);
                    }
                } else {
                    /** If no attribute mappings present, return all child attributes available */
                    vn.push();
                    try {
                        extractDefaultAttributes(vn, resource);
                    } finally {
                        vn.pop();
                    }
                }
                resources.add(resource);
            }

        } catch (XPathEvalException | NavException | XPathParseException | SAXException
                | IOException | ParserConfigurationException e) {
            String msg = MessageFormat.format("Error encountered while processing resource objects from XML response: {0}", e.getMessage());
            LOGGER.error(() -> msg, e);
            throw new WebServicesSdkResponseException(msg, e);
        }
        Date end = Calendar.getInstance().getTime();
        // Duration is in whole minutes with integer division, so 90 seconds logs as 1.
        LOGGER.debug("Resource parsing using XPath started at {0} and ended at {1}. Total {2} records processed in {3} minutes."
                , new Supplier[]{() -> start, () -> end, () -> resources.size(), () -> (end.getTime() - start.getTime()) / (1000*60)});

        return resources;
    }

    private static void extractDefaultAttributes(VTDNav vn, Resource resource) throws NavException {
        // Reads only direct children that have a text node. Grandchildren are not visited, and a
        // later child with the same local name overwrites an earlier one.
        if(vn.toElement(VTDNav.FC)) {
            // Get the first child
            /** Get the text */
            if(vn.getText() != -1) {
                // The key is the element name without its prefix, so "ns:userName" becomes
                // "userName".
                resource.put(stripPrefix(vn.toString(vn.getCurrentIndex())), vn.toNormalizedString(vn.getText()));
            }
            /** Get remaining child text(s) */
            while (vn.toElement(VTDNav.NS)) {
                if(vn.getText() != -1) {
                    resource.put(stripPrefix(vn.toString(vn.getCurrentIndex())), vn.toNormalizedString(vn.getText()));
                }
            }
        }
    }

    private static Object processXPathUsingVtd(VTDNav vn, Map<String, String> namespaceMappings, Map.Entry<String, String> xpath, String rootPath, int resourceIndex) throws XPathParseException, XPathEvalException, NavException, SAXException, IOException, ParserConfigurationException {
        String xpathExpression = xpath.getValue();
        // Saves the cursor that sits on the current resource node. Every exit must pop it so the
        // outer evalXPath resumes from that node: see the pops before each DOM fallback and before
        // the normal return.
        vn.push();
        AutoPilot apForAttr = new AutoPilot(vn);
        // Add any namespace mappings to the auto pilot
        namespaceMappings.entrySet().stream().forEach(entry -> apForAttr.declareXPathNameSpace(entry.getKey(), entry.getValue()));

        /**
         * If the value ends in /text(), strip it so the element itself is selected and its text is read
         * from each matching node.
         */
        String xpathLocal = (xpathExpression.endsWith("/text()")) ? xpathExpression.replace("/text()", "") : xpathExpression;
        // if xpath has escaped apostrophes or quotes instead of '
        xpathLocal = (xpathLocal.contains("&amp;#39;"))? xpathLocal.replace("&amp;#39;", "'") : xpathLocal;
        // Mapping values can arrive entity-escaped. Each escaped form is turned into an apostrophe
        // so the expression compiles with plain string literals.
        xpathLocal = (xpathLocal.contains("&amp;amp;#39;"))? xpathLocal.replace("&amp;amp;#39;", "'") : xpathLocal;
        xpathLocal = (xpathLocal.contains("&amp;quot;"))? xpathLocal.replace("&amp;quot;", "'") : xpathLocal;
        xpathLocal = (xpathLocal.contains("&#39;"))? xpathLocal.replace("&#39;", "'") : xpathLocal;
        xpathLocal = (xpathLocal.contains("&quot;"))? xpathLocal.replace("&quot;", "'") : xpathLocal;

        String attribute= null;
        int indexOfLastSlash = xpathLocal.lastIndexOf("/");
        /**
         * Below check is because text() is already handled above and if we have anything else after /@ then
         * we consider it as an attribute.
         */
        if(indexOfLastSlash >= 0 && indexOfLastSlash == xpathLocal.lastIndexOf("/@"))
        {
            // Treated as an attribute when the last '/' of the cleaned expression begins '/@'. For
            // example, "user/@id" and "user/@id/text()" both give "id". A bare "@id" has no slash
            // and is read as a selected node instead.
            attribute = xpathLocal.substring(indexOfLastSlash + 2);
        }
        Object value = null;
        try {
            apForAttr.selectXPath(xpathLocal);
        }
        catch(Exception e) {
            /** If error encountered while selecting XPATH, fetch failed resource(s) using DOM */
            vn.pop();
            String xpathForLogging = xpathLocal;
            LOGGER.warn("Error selecting XPATH ''{0}'': {1}", new Supplier[]{() -> xpathForLogging, () -> e.getMessage()});
            // The fallback parses the whole XML buffer and runs against the current resource node.
            // A STRING result is the text of the first match in document order.
            Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, rootPath, resourceIndex);
            return Util.otos(failedAttrValue);
        }

        // Expressions that open with a function name, such as "count(" or "normalize-space(",
        // yield one computed string. All other expressions iterate over the matched nodes.
        if(!(Pattern.compile("^[a-zA-Z-]+\\(").matcher(xpathLocal).find())) {
            List<String> valueList = new ArrayList<String>();
            try {
                while (apForAttr.evalXPath() != -1) {
                    try {
                        if (attribute != null) {
                            // A found attribute value is taken and the element text is skipped.
                            // Without one, the text of the matched node is used.
                            if (vn.getAttrVal(attribute) != -1) {
                                valueList.add(vn.toNormalizedString(vn.getAttrVal(attribute)));
                                continue;
                            }
                        }
                        if (vn.getText() != -1) {
                            valueList.add(vn.toNormalizedString(vn.getText()));
                        }
                    } catch (Exception e) {
                        /** If error encountered in retrieving resource attribute, fetch failed resource(s) using DOM */
                        String xpathForLogging = xpathLocal;
                        LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", new Supplier[]{() -> xpathForLogging, () -> e.getMessage()});
                        Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, rootPath, resourceIndex);
                        valueList.add(Util.otos(failedAttrValue));
                        // The DOM fallback evaluates against the resource node once. Stop
                        // iterating so later VTD matches are not added after it.
                        break;
                    }
                }
            } catch (Exception e) {
                /** If error encountered in retrieving resource attribute, fetch failed resource(s) using DOM */
                String xpathForLogging = xpathLocal;
                LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", new Supplier[]{() -> xpathForLogging, () -> e.getMessage()});
                Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, rootPath, resourceIndex);
                valueList.add(Util.otos(failedAttrValue));
            }
            // One match gives a String and several give a List. With no match the value stays
            // null, and the caller still stores the key with null.
            if(!Util.isEmpty(valueList)) {
                if(valueList.size() == 1) {
                    value = valueList.get(0);
                }
                else
                    value = valueList;
            }
        } else {
            try {
                value = apForAttr.evalXPathToString();
            }
            catch(Exception e) {
                vn.pop();
                // Packed fragment: offset in the low 32 bits and length in the high 32. For
                // example, (120L << 32) | 40 gives offset 40 and length 120.
                long l = vn.getElementFragment();
                int len = (int)(l >> 32);
                int off = (int)l;
                String node = new String(vn.getXML().getBytes(), off, len);

                LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", new Supplier[]{() -> xpathExpression, () -> node});

                Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, rootPath, resourceIndex);
                return Util.otos(failedAttrValue);
            }
        }

        Object valueForLogging = value;
        LOGGER.debug("XPATH ''{0}'' found: {1}", new Supplier[]{() -> xpathExpression, () -> valueForLogging});
        vn.pop();
        /**
         * Register the value as sensitive so it gets masked in logs.
         */
        LogContext.addSensitiveValue(value);
        return value;
    }

    /**
     * Fetches the value matching {@code xpath} in the given {@code xml} using Java DOM XML API.
     * <p> Used for each XPATH whose values couldn't be fetched using VTD XML; the XPATH is evaluated
     * using {@code XmlUtil.evaluateXpath}
     *
     * @param xml The XML to parse the {@code xpath} from
     * @param xpath The xPath, value of which is to be fetched
     * @param namespacingMap Any namespaces required to evaluate the xPaths
     * @param rootPath The root path of the resource nodes
     * @param resourceIndex Position of the current resource node among them
     * @return The fetched value, or null if the XPATH couldn't be evaluated
     * @throws SAXException, IOException, ParserConfigurationException
     */
    private static Object fetchFailedResourceAttributes(String xml, String xpath, Map<String, String> namespacingMap, String rootPath, int resourceIndex) throws SAXException, IOException, ParserConfigurationException {
        try {
            Document doc = XmlUtil.getDocument(xml);
            // Evaluated relative to the current resource node; the document is used if none is found.
            Node resourceNode = ((NodeList) XmlUtil.evaluateXpath(doc, rootPath, namespacingMap, XPathConstants.NODESET)).item(resourceIndex);
            return XmlUtil.evaluateXpath(resourceNode != null ? resourceNode : doc, xpath, namespacingMap, XPathConstants.STRING);
        } catch(XPathExpressionException e) {
            /** Log error and return */
            LOGGER.error(() -> new StringBuilder("Error parsing XML resource object for XPATH: ").append(xpath).toString(), e);
        }

        // Null only when the XPath cannot be evaluated. Parse and I/O errors propagate to the
        // caller.
        return null;
    }

    /**
     * Calls {@link #getResourceObjectsUsingDOM(Map, NodeList, Map)} to fetch root level attributes from the XML response.
     *
     * @param xmlString given XML response
     * @return The list of resource objects holding only the root level attributes, or null
     */
    private static List<Resource> extractRootNodeLevelAttributes(String xmlString, String rootPath, Map<String, String> namespaceMappings, Map<String, String> rootLevelAttributeXpaths) {
        List<Resource> attrsRos = null;
        // With no '@' mappings this returns null, and the caller skips the merge.
        if(!rootLevelAttributeXpaths.isEmpty()) {
            try {
                Document doc = XmlUtil.getDocument(xmlString);
                NodeList nodes = (NodeList)XmlUtil.evaluateXpath(doc, rootPath, namespaceMappings, XPathConstants.NODESET);
                attrsRos = XmlResponseParser.getResourceObjectsUsingDOM(rootLevelAttributeXpaths, nodes, namespaceMappings);
            } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
                LoggingUtil.error(XmlResponseParser.CLASS, "Error extracting root node level attributes using DOM: " + e.getMessage(), null, e);
            }
        }
        return attrsRos;
    }

    /**
     * Creates a List of new Resource Objects, one for each node of {@code nodeList},
     * and populates each of them using the given attribute mappings
     *
     * @param attributeMappings List of attributes to Populate
     * @param nodeList The NodeList from which resource objects are created
     * @param namespaceMappings Namespaces mapping if any
     * @return The list of Resource Objects, or null if there are no mappings or nodes
     */
    private static List<Resource> getResourceObjectsUsingDOM(Map<String, String> attributeMappings, NodeList nodeList, Map<String, String> namespaceMappings) {
        // Returns null rather than an empty list. The caller treats both as nothing to merge.
        if(attributeMappings.isEmpty() || nodeList == null || nodeList.getLength() == 0) {
            LoggingUtil.warn(XmlResponseParser.CLASS, "Unable to generate resource objects using DOM. Either the response mappings are absent or root path does not exist.", null);
            return null;
        }
        List<Resource> resources = new ArrayList<Resource>();
        Resource resourceObject;
        Node node;
        int size = nodeList.getLength();
        // One XPath object carrying the namespace context serves every node and mapping.
        XPath xpath = XmlUtil.getXpath(namespaceMappings);
        for(int index = 0; index < size; index++) {
            resourceObject = new Resource();
            // The root path may select any node type, including the document node for "/".
            node = nodeList.item(index);
            for (Map.Entry<String, String> attributeMapping : attributeMappings.entrySet()) {
                NodeList childNodes;
                // Mapping values may be XML-escaped and are unescaped before compiling. Paths are
                // evaluated relative to the current root node.
                String path = StringEscapeUtils.unescapeXml(attributeMapping.getValue());
                try {
                    childNodes = (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
                    // Multiple matches are stored as a list, a single match as a string
                    if (childNodes.getLength() > 1) {
                        List<String> childValues = new ArrayList<String>();
                        for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) {
                            childValues.add(childNodes.item(childIndex).getTextContent());
                        }
                        resourceObject.put(attributeMapping.getKey(), childValues);
                    } else if(childNodes.getLength() == 1) {
                        resourceObject.put(attributeMapping.getKey(), childNodes.item(0).getTextContent());
                    }
                } catch (XPathExpressionException e) {
                    /** Log error and continue with the next attribute mapping */
                    LoggingUtil.error(XmlResponseParser.CLASS, new StringBuilder("Error parsing XML resource object for XPATH: ").append(path).toString(), null, e);
                }
            }
            resources.add(resourceObject);
        }
        return resources;
    }

    /**
     * Removes prefix from the Attribute name
     * @param s Attribute to remove prefix from
     * @return Attribute name without prefix
     */
    private static String stripPrefix(String s) {
        String[] parts;
        if(Util.isNotNullOrEmpty(s)) {
            // "ns:id" gives "id" and "id" stays "id". Only the second part is kept.
            parts = s.split(":");
            if (parts.length > 1) {
                return parts[1];
            }
            else {
                return parts[0];
            }
        }
        else
            return s;
    }
}
