package connector.sdk.webservices.response;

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
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of {@link HttpResponseParser} to parse XML HTTP Response
 * 
 * this class contains methods to parse xml data from the raw response
 */
public class XmlResponseParser implements HttpResponseParser {
	
	private static final Class<XmlResponseParser> CLASS = XmlResponseParser.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	private static final String DEFAULT_PLACEHOLDER = "/";
	

	/**
	 * Empty by default, so namespaces are read from each response unless mappings are set.
	 */
	private Map<String, String> namespaceMappings = Collections.emptyMap();
	
	/**
	 * @param namespaceMappings the namespaceMappings to set
	 */
	public void setNamespaceMappings(Map<String, String> namespaceMappings) {
		this.namespaceMappings = namespaceMappings;
	}
	
    /**
     * Parses the XML response into a list of ROs using the root path and
     * attribute mappings provided.
     * 
     * @param rawResponse
     *            Raw XML response text
     * @param resourceRootPath
     *            XPATH of the nodes holding the resource objects
     * @param responseAttributeMappings
     *            Maps response attributes to connector-schema attributes
     * @return List of resource objects
     * @throws WebServicesSdkResponseException if any error
     *         encountered while parsing
     */
    @Override
    public List<Resource> parseResources(String rawResponse, String resourceRootPath, Map<String, String> responseAttributeMappings) throws WebServicesSdkResponseException {
    	LoggingUtil.entering(CLASS, "parseResources", rawResponse, resourceRootPath, responseAttributeMappings);
        
        // A blank response yields this empty, immutable list rather than null.
        List<Resource> resourceObjects = Collections.emptyList();
        
        if (rawResponse == null || rawResponse.trim().isEmpty()) {
        	LOGGER.debug("XML response is empty. Skipping resource parsing and returning...");
        	return resourceObjects;
        }
        
        // Mappings set on this parser take priority. Only when none are set are the declarations
        // read from the response itself.
        Map<String, String> namespaceMappings = !Util.isEmpty(this.namespaceMappings) ? this.namespaceMappings : SdkUtils.extractNamespaces(rawResponse);
        
        if (Util.isEmpty(namespaceMappings)) {
        	LOGGER.debug("XML namespace information is not configured in the endpoint. This may lead to parsing errors.");
        }
        
        try {
        	if (Util.isEmpty(resourceRootPath)) {
        		LOGGER.debug("Root path not configured. Setting to default.");
        		resourceRootPath = DEFAULT_PLACEHOLDER;
        	}
        	
        	// A root path of '//' is treated as the document root.
        	if (Util.isNotNullOrEmpty(resourceRootPath) && resourceRootPath.equals("//")) {
        		LOGGER.debug("Root path found '//'. Overriding to '/'.");
        		resourceRootPath = DEFAULT_PLACEHOLDER;
        	}
        	
        	LOGGER.debug("Extracting ROs using attribute mapping {0} from rawResponse: {1}", () -> responseAttributeMappings, () -> rawResponse);
            resourceObjects = getResourceObjectsUsingVtdXml(
            		rawResponse.toString(), 
            		resourceRootPath, 
            		responseAttributeMappings, 
            		namespaceMappings);
            
        } catch (Exception e) {
            // SDK exceptions are rethrown as they are, so they are not wrapped twice.
            throw e instanceof WebServicesSdkResponseException 
            	? (WebServicesSdkResponseException) e 
            	: new WebServicesSdkResponseException("Error extracting response from XML", e);
        }
        
        // Attributes mapped with '@' are read from the root nodes using DOM and merged into the ROs.
		Map<String, String> rootLevelAttributeXpaths = !Util.isEmpty(responseAttributeMappings) ?
				responseAttributeMappings.entrySet().stream()
				.filter(entry -> entry.getValue().startsWith("@"))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
				: Collections.emptyMap();
				
		List<Resource> attrsRos = extractRootNodeLevelAttributes(rawResponse, resourceRootPath, namespaceMappings, rootLevelAttributeXpaths);
				
		// Merged by position: both lists are built from the same root path.
		if (!Util.isEmpty(attrsRos)) {
			// Index i of both lists must refer to the same root node. putAll lets the DOM values
			// replace what VTD-XML produced for the same '@' keys.
			for (int index = 0; index < resourceObjects.size(); index++) {
				resourceObjects.get(index).putAll(attrsRos.get(index));
			}
		}
		
		LoggingUtil.exiting(CLASS, "parseResources", new Object[] {rawResponse, resourceRootPath, responseAttributeMappings}, resourceObjects);
		return resourceObjects;
			
    }
	    
    /**
     * Extracts the list of ROs using the VTD-XML parser. It creates a list of ROs and returns the list back to the caller.
     * 
     * @param xml Holds the XML to be parsed
	 * @param resourceRootPath  XPATH of the nodes holding the resource objects
	 * @param responseAttributeMappings Maps response attributes to connector-schema attributes
     * @param namespaceMappings Holds the XML namespace mappings
     * @return List of resource objects
     */
    private static List<Resource> getResourceObjectsUsingVtdXml(String xml, String resourceRootPath, Map<String, String> responseAttributeMappings, Map<String, String> namespaceMappings) {
    	Date start = Calendar.getInstance().getTime();
    	List<Resource> resources = new ArrayList<Resource>();      
    	// The byte array is kept because the element fragment offset and length index into it.
    	byte[] b = xml.getBytes(Charset.forName("UTF-8"));
    	   	
    	LOGGER.debug("Initializing VTD generator...");
    	VTDGen vg = new VTDGen(); //Call the VTD-XML parser and point the handle to a byte[]
    	vg.setDoc(b);
    	try {	
    	   LOGGER.debug("Setting XML namespace awareness to TRUE");
    	   // Namespace awareness must be on for the prefixes declared below to resolve in XPath.
    	   vg.parse(true);
       } catch (ParseException e) {
    	   String msg = MessageFormat.format("Error initializing VTD generator: {0}", e.getMessage());
    	   LOGGER.error(() -> msg, e);
    	   throw new WebServicesSdkResponseException(msg, e);
       }
    	   
       VTDNav vn = vg.getNav(); //This is for context navigation
       AutoPilot ap = new AutoPilot(vn); //This is for XPath
       
       //Declare the namespace prefixes for XPath evaluation
       namespaceMappings.entrySet().stream()
		.forEach(entry -> ap.declareXPathNameSpace(entry.getKey(), entry.getValue()));
       
       try {
    	   LOGGER.debug("Attempting to evaluate root path: {0}", () -> resourceRootPath);
    	   ap.selectXPath(resourceRootPath);
       } catch (XPathParseException e) {
    	   String msg = MessageFormat.format("Error evaluating root path ''{0}'': {1}", resourceRootPath, e.getMessage());
    	   LOGGER.error(() -> msg, e);
    	   throw new WebServicesSdkResponseException(msg, e);
       }
           	       
       Resource resource = null;
       
       try {
    	   boolean mappingsPresent = !Util.isEmpty(responseAttributeMappings);
    	   if (!mappingsPresent) {
    		   LOGGER.debug(() -> "No attribute mappings present. All child attributes will be returned.");
    	   }
		   // evalXPath returns -1 once no further node matches. Each hit leaves the cursor on the
		   // matched resource node.
		   while (ap.evalXPath() != -1) { // this moves the VTDNav's cursor  
			   
			   // The upper 32 bits hold the fragment length, the lower 32 bits its offset.
			   long l = vn.getElementFragment();
			   // For a fragment at byte offset 120 with length 45, l is (45 << 32) | 120, giving
			   // len 45 and off 120.
			   int len = (int)(l>>32);
			   int off = (int)l;
			   String node = new String(b, off, len);
			   LOGGER.debug("Starting processing of node: {0}", () -> node);
			   
			   resource = new Resource();
			   if (mappingsPresent) {
				   for (Map.Entry<String, String> attribute: responseAttributeMappings.entrySet()) {
					   Object value = processXPathUsingVtd(vn, namespaceMappings, attribute, resourceRootPath, resources.size());
					   resource.put(attribute.getKey(), value);
				   }
			   } else {
				   // extractDefaultAttributes moves the cursor into the children. The pop restores
				   // it so the next evalXPath continues from the resource node.
				   vn.push();
				   try {
					   //Extract the text of all child elements.
					   extractDefaultAttributes(vn, resource);
				   } finally {
					   vn.pop();
				   } 
			   }
			   
			   resources.add(resource);
		   }
	} catch (XPathEvalException | NavException | XPathParseException | SAXException | IOException
			| ParserConfigurationException e) {
		String msg = MessageFormat.format(
				"Error encountered while processing resource objects from XML response: {0}", e.getMessage());
		LOGGER.error(() -> msg, e);
		throw new WebServicesSdkResponseException(msg, e);
	}
       Date end = Calendar.getInstance().getTime();
       
       // Elapsed minutes use integer division, so a run under 60000 ms reports 0.
       LOGGER.debug(
				"Resource parsing using XPath started at {0} and ended at {1}. Total {2} records processed in {3} minutes.",
				() -> start, () -> end, () -> resources.size(), () -> (end.getTime() - start.getTime()) / 60000);
       
		return resources;
	}
    
	/**
	 * Puts the normalized text of each direct child element that has text, keyed by its unprefixed
	 * name. Children without text are skipped, and same-named children, including ones in
	 * different namespaces, keep only the last value.
	 */
	private static void extractDefaultAttributes(VTDNav vn, Resource resource) throws NavException {
		if (vn.toElement(VTDNav.FC)) {
			if (vn.getText() != -1) {
				resource.put(stripPrefix(vn.toString(vn.getCurrentIndex())), vn.toNormalizedString(vn.getText()));
			}
			// Iterate over the remaining siblings.
			while (vn.toElement(VTDNav.NS)) {
				if (vn.getText() != -1) {
					resource.put(stripPrefix(vn.toString(vn.getCurrentIndex())),
							vn.toNormalizedString(vn.getText()));
				}
			}
		}
	}

	/**
     * Evaluates the XPATH using VTD-XML.
     * 
     * @param vn
     * @param namespaceMappings
     * @param xpath
     * @param resourceRootPath
     * @param resourceIndex
     * @return
     * @throws XPathParseException 
     * @throws XPathEvalException 
     * @throws NavException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     */
	private static Object processXPathUsingVtd(VTDNav vn,
			Map<String, String> namespaceMappings,
			Map.Entry<String, String> xpath, String resourceRootPath, int resourceIndex) throws XPathParseException, XPathEvalException, NavException, SAXException, IOException, ParserConfigurationException {
		String xpathExpression = xpath.getValue();
		// Every exit from this method must pop this snapshot. The selection and string-evaluation
		// failures pop before returning, and the normal path pops at the end. A missing pop leaves
		// the cursor off the resource node, which shifts the outer root-path loop.
		vn.push(); //Create a snapshot of the original value 
		AutoPilot apForAttr = new AutoPilot(vn); //Create a new AutoPilot instance for the Resource Attribute child element
		
		//Declare the namespace prefixes for XPath evaluation
		namespaceMappings.entrySet().stream()
			.forEach(entry -> {
				apForAttr.declareXPathNameSpace(entry.getKey(), entry.getValue());
			});
		
		/*
		 * Remove the /text() step (the text is read from the matched nodes below)
		 * and turn escaped quotes into single quotes.
		 */
		String xpathLocal = xpathExpression.endsWith("/text()") ? xpathExpression.replace("/text()", "") : xpathExpression;
		xpathLocal = xpathLocal.contains("&amp;#39;") ? xpathLocal.replace("&amp;#39;", "'") : xpathLocal; 
		xpathLocal = xpathLocal.contains("&amp;amp;#39;") ? xpathLocal.replace("&amp;amp;#39;", "'") : xpathLocal; 
		xpathLocal = xpathLocal.contains("&amp;quot;") ? xpathLocal.replace("&amp;quot;", "'") : xpathLocal;
		xpathLocal = xpathLocal.contains("&#39;") ? xpathLocal.replace("&#39;", "'") : xpathLocal; 
		xpathLocal = xpathLocal.contains("&quot;") ? xpathLocal.replace("&quot;", "'") : xpathLocal;
		
		String attribute = null;
		int indexOfLastSlash = xpathLocal.lastIndexOf("/");
		// An attribute name is taken when the last slash of the cleaned expression starts
		// "/@". For "item/@id", both last indexes are 4 and the name is "id". For
		// "item/@id/text()", stripping gives "item/@id", so the name is also "id".
		if (indexOfLastSlash >= 0 && indexOfLastSlash == xpathLocal.lastIndexOf("/@")) {
			
			//A last step of the form /@name selects an attribute; keep its name
			attribute = xpathLocal.substring(indexOfLastSlash + 2);
		} 	
		
		Object value = null;
		try {
			apForAttr.selectXPath(xpathLocal);
		} catch (Exception e) {	
			vn.pop();
			
			// Copied into effectively final locals because the logging lambdas capture them.
			String xpathForLogging = xpathLocal;
			LOGGER.warn("Error selecting XPATH ''{0}'': {1}", () -> xpathForLogging, () -> e.getMessage());
			// The fallback parses the whole buffer again with DOM and evaluates the expression as
			// a string relative to the current resource node of that document.
			Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, resourceRootPath, resourceIndex);
			return Util.otos(failedAttrValue);
		}
		
		 /*
		  * Expressions starting with a function call are evaluated to a string; all others
		  * are read from the attribute or text of each matched node.
		  */
		if (!Pattern.compile("^[a-zA-Z-]+\\(").matcher(xpathLocal).find()) {
			List<String> valueList = new ArrayList<>();
		
			try {
			    while ( apForAttr.evalXPath() != -1) { // this moves the VTDNav's cursor
				   try {
					   // When an attribute name was taken, its value wins; otherwise the node's
					   // text is used. Nodes with neither add nothing.
					   if (attribute != null && vn.getAttrVal(attribute) != -1){
						   valueList.add(vn.toNormalizedString(vn.getAttrVal(attribute))); // get the value of the attribute
					   } else if (vn.getText() != -1) {
						   valueList.add(vn.toNormalizedString(vn.getText()));
					   }
				   } catch (Exception e) {
					   String xpathForLogging = xpathLocal;
					   LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", () -> xpathForLogging, () -> e.getMessage());
					   Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, resourceRootPath, resourceIndex);
					   valueList.add(Util.otos(failedAttrValue));
					   // After the first per-node failure, the fallback value is added once and
					   // the loop stops.
					   break;
				   }
			    }
			} catch (Exception e) {
				String xpathForLogging = xpathLocal;
				LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", () -> xpathForLogging, () -> e.getMessage());
				Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, resourceRootPath, resourceIndex);
				valueList.add(Util.otos(failedAttrValue));
			}
			
			// One match is stored as a String, several as a List in document order, and none
			// leaves the value null.
			if (!Util.isEmpty(valueList)) {
				if (valueList.size() == 1) {
					value = valueList.get(0);
				} else {
					value = valueList;
				}
			}
		} else {
			try {
				value = apForAttr.evalXPathToString();
			} catch (Exception e) {
				vn.pop();
				
			    // The cursor was popped above, so this fragment is the resource node being
			    // processed.
			    long l = vn.getElementFragment();
		        int len = (int)(l>>32);
		        int off = (int)l;
				String node = new String(vn.getXML().getBytes(), off, len);
				LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", () -> xpathExpression, () -> node);
				Object failedAttrValue = fetchFailedResourceAttributes(new String(vn.getXML().getBytes(), Charset.forName("UTF-8")), xpathLocal, namespaceMappings, resourceRootPath, resourceIndex);
			    return Util.otos(failedAttrValue);
			}
		}
		
		Object valueForLogging = value;
		LOGGER.debug("XPATH ''{0}'' found: {1}", () -> xpathExpression, () -> valueForLogging);
		
		vn.pop(); //Pop back to the original XML node and continue with further processing
		return value;
	}

	/**
	 * Extracts the resource object using DOM evaluation approach for the failed
	 * XPATH segment. It takes the XML, XPATH for the resource attribute that failed
	 * to parse earlier and the namespace mapping to declare in the XPATH for
	 * prefixes if any, returns the attribute value as an Object after fetching it
	 * back to the caller.
	 *
	 *
	 * @param xml XML string
	 * @param xpath XPATH string for the failed attribute
	 * @param namespacingMap Namespace mappings
	 * @param resourceRootPath XPATH of the nodes holding the resource objects
	 * @param resourceIndex Position of the current resource node among them
	 * @return Value of the failed resource attribute
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static Object fetchFailedResourceAttributes(String xml, String xpath, Map<String, String> namespacingMap,
			String resourceRootPath, int resourceIndex) throws SAXException, IOException, ParserConfigurationException {
	    // Only XPath errors are logged and turned into null; parse failures propagate to the
	    // caller.
	    try {
	    	Document doc = XmlUtil.getDocument(xml);
	    	// The expression is evaluated relative to the resource node being processed, found by its
	    	// position among the root path's matches; the document is used if none is found.
	    	Node resourceNode = ((NodeList) XmlUtil.evaluateXpath(doc, resourceRootPath, namespacingMap, XPathConstants.NODESET)).item(resourceIndex);
	    	return XmlUtil.evaluateXpath(resourceNode != null ? resourceNode : doc, xpath, namespacingMap, XPathConstants.STRING);
	    } catch (XPathExpressionException e) {
	    	LOGGER.error(() -> new StringBuilder("Error parsing XML resource object for XPATH: ")
	    		    		.append(xpath).toString(), e);
	    }
	    return null;
	}
	
	/**
	 * Extracts the attributes mapped with '@' from the root nodes using DOM,
	 * one resource object per root node.
	 * @param xmlString
	 * @param rootPath
	 * @param namespaceMappings
	 * @param rootLevelAttributeXpaths
	 * @return Resource objects holding the root node level attributes, or null
	 */
	private static List<Resource> extractRootNodeLevelAttributes(
			String xmlString, 
			String rootPath,
			Map<String, String> namespaceMappings,
			Map<String, String> rootLevelAttributeXpaths) {
		
		LoggingUtil.debug(CLASS, "Extracting root node level attributes using attribute mapping {0} from rawResponse: {1}", rootLevelAttributeXpaths, xmlString);
		List<Resource> attrsRos = null;
		
		// With no '@' mappings, null is returned and the caller skips the merge.
		if (!rootLevelAttributeXpaths.isEmpty()) {
			try {
			    Document doc = XmlUtil.getDocument(xmlString);
		        NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, rootPath, namespaceMappings, XPathConstants.NODESET);
		        
		        attrsRos = getResourceObjectsUsingDOM(rootLevelAttributeXpaths, nodes, namespaceMappings);
			} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
				LoggingUtil.error(CLASS, new StringBuilder("Error extracting root node level attributes using DOM: ")
				.append(e.getMessage()).toString(), null, e);
			}
		}
		
		LoggingUtil.debug(CLASS, "Root node level attributes extraction complete using attribute mapping {0}. Resource size: {1}", rootLevelAttributeXpaths, Util.isEmpty(attrsRos) ? 0 : attrsRos.size());
		return attrsRos;
	}

	/**
	 * This method will extract resource objects using Xpath
	 * 
	 * @param attributeMappings
	 *            Response attribute mappings
	 * @param nodeList
	 *            Nodes holding the resource objects
	 * @param namespaceMappings
	 *            Namespace prefix mappings specified
	 * @return Resource objects, or null if there are no mappings or nodes
	 */
	private static List<Resource> getResourceObjectsUsingDOM(
			Map<String, String> attributeMappings, NodeList nodeList,
			Map<String, String> namespaceMappings) {
		if (!attributeMappings.isEmpty() && nodeList != null && nodeList.getLength() != 0) {
			List<Resource> resources = new ArrayList<Resource>();
			
			int size = nodeList.getLength();
			Element node;
			Resource resourceObject;
			XPath xpath = XmlUtil.getXpath(namespaceMappings);
			
			for (int index = 0; index < size; index++) {
				resourceObject = new Resource();
				// The document node stands for its root element; otherwise the root path must select
				// elements, and any other node type fails this cast.
				node = nodeList.item(index) instanceof Document ? ((Document) nodeList.item(index)).getDocumentElement() : (Element) nodeList.item(index);
				for (Map.Entry<String, String> attributeMapping : attributeMappings
						.entrySet()) {
					// Mapped paths may arrive XML-escaped and are unescaped before being evaluated
					// relative to the current root node.
					String path = StringEscapeUtils
							.unescapeXml(attributeMapping.getValue());
					try {
						NodeList childNodes = (NodeList) xpath.evaluate(path, node,
								XPathConstants.NODESET);
						// Several matches become a List of text contents, one becomes a String,
						// and none leaves the key absent.
						if (childNodes.getLength() > 1) {
							List<String> childValues = new ArrayList<String>();
							for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) {
								childValues.add(childNodes.item(childIndex).getTextContent());
							}
							resourceObject.put(attributeMapping.getKey(), childValues);
						} else if (childNodes.getLength() == 1) {
							resourceObject.put(attributeMapping.getKey(), childNodes.item(0)
										.getTextContent());
						}
					} catch (XPathExpressionException e) {
						LoggingUtil.error(CLASS, new StringBuilder("Error parsing XML resource object for XPATH: ")
		    								.append(path).toString(), null, e);
					}
				}
				resources.add(resourceObject);
			}
			
			return resources;
			
		}
		
		LoggingUtil.warn(CLASS, "Unable to generate resource objects using DOM. Either the response mappings are absent or root path does not exist.", null);
		return null;
		
	}

	/**
	 * This method is responsible for removing the prefix in XML to get only the tag name
	 * @param s
	 * @return
	 */
	private static String stripPrefix(String s) {
		// "ns:name" becomes "name". With more colons, only the second segment is kept, so "a:b:c"
		// gives "b".
		if (Util.isNotNullOrEmpty(s)) {
			String[] sARR = s.split(":");
			if (sARR.length > 1) {
				return sARR[1];
			}
			return sARR[0];
		}
		return s;
	}
	
}
