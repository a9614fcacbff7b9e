package connector.common;

import com.ximpleware.AutoPilot;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathParseException;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Provides utility methods for XML manipulation based on the VTDNav framework.
 */
public class VTDXmlUtil {
	
	/**
	 * Hidden constructor.
	 */
	private VTDXmlUtil() {
		// No-op
	}
	
	/**
	 * Extracts a list of XML nodes (full content) from an arbitrary XML document.
	 * 
	 * @param xmlResponse The original XML data
	 * @param rootPath A relative XPath to the list of nodes
	 * @param namespaceMappings The namespaces used in the original document
	 * @return A list of XML nodes (as strings) contained in the original XML data
	 * @throws Exception If an error occurs
	 */
	public static List<String> extractNodes(
		String xmlResponse, 
		String rootPath, 
		Map<String, String> namespaceMappings) 
		throws Exception {
		
		List<String> nodes = new ArrayList<String>();
		// initialize a VTDNav instance for the given response
		byte[] b = xmlResponse.getBytes(Charset.forName("UTF-8"));
		VTDGen vg = new VTDGen();
		vg.setDoc(b);
		try {
			vg.parse(true);
		} catch(ParseException e) {
			String msg = MessageFormat.format(
				"Error initializing VTD generator: {0}", 
				e.getMessage());
			throw new Exception(msg, e);
		}
		VTDNav vn = vg.getNav();
		
		// initialize an AutoPilot for this VTDNav instance and declare all namespaces therein
		AutoPilot ap = new AutoPilot(vn);
		// Prefixes must be declared before selectXPath, which resolves them when it compiles the
		// path.
		namespaceMappings.entrySet().stream().forEach(e -> ap.declareXPathNameSpace(e.getKey(), e.getValue()));
		try {
			ap.selectXPath(rootPath);
		} catch(XPathParseException e) {
			String msg = MessageFormat.format(
				"Error evaluating root path ''{0}'': {1}", 
				rootPath, 
				e.getMessage());
			throw new Exception(msg, e);
		}
		
		// iterate over the resultset
		while(ap.evalXPath() != -1) {
			long l = vn.getElementFragment();
			// The fragment packs length in the upper 32 bits and byte offset in the lower 32, e.g.
			// (120L << 32) | 40 gives len 120, off 40.
			int len = (int) (l >> 32);
			int off = (int) l;
			// Offsets index the UTF-8 bytes that were parsed, so the node must be cut from that
			// same array and not from the string.
			String node = new String(b, off, len, Charset.forName("UTF-8"));
			nodes.add(node);
		}
		return nodes;
	}

	public static Object evaluateXpath(String xmlResponse, Map<String, String> namespaceMappings, String xpath) throws Exception 
	{
		// initialize a VTDNav instance for the given response
		byte[] b = xmlResponse.getBytes(Charset.forName("UTF-8"));
		VTDGen vg = new VTDGen();
		vg.setDoc(b);
		try {
			vg.parse(true);
		} catch(ParseException e) {
			String msg = MessageFormat.format(
				"Error initializing VTD generator: {0}", 
				e.getMessage());
			throw new Exception(msg, e);
		}
		VTDNav vn = vg.getNav();
		vn.push();
		
		// initialize an AutoPilot for this VTDNav instance and declare all namespaces therein
		AutoPilot apForAttr = new AutoPilot(vn);
		namespaceMappings.entrySet().stream().forEach(e -> apForAttr.declareXPathNameSpace(e.getKey(), e.getValue()));
		
		// replace removes every "/text()" occurrence, so the element itself is selected and its
		// text read below.
		String xpathLocal = xpath.endsWith("/text()") ? xpath.replace("/text()", "") : xpath;
		
		// Every escaped quote form, &quot; included, becomes a single quote.
		xpathLocal = xpathLocal.contains("&amp;#39;") ? xpathLocal.replace("&amp;#39;", "\'") : xpathLocal;
		xpathLocal = xpathLocal.contains("&amp;amp;#39;") ? xpathLocal.replace("&amp;amp;#39;", "\'") : xpathLocal;
		xpathLocal = xpathLocal.contains("&amp;quot;") ? xpathLocal.replace("&amp;quot;", "\'") : xpathLocal;
		xpathLocal = xpathLocal.contains("&#39;") ? xpathLocal.replace("&#39;", "\'") : xpathLocal;
		xpathLocal = xpathLocal.contains("&quot;") ? xpathLocal.replace("&quot;", "\'") : xpathLocal;
		
		String attribute = null;
		int indexOfLastSlash = xpathLocal.lastIndexOf("/");
		// Only unescaped paths whose last step is "/@name" read an attribute, e.g. "a/b/@id" gives
		// "id".
		if (xpathLocal.equals(xpath) && indexOfLastSlash >= 0 && indexOfLastSlash == xpath.lastIndexOf("/@")) {
			attribute = xpathLocal.substring(indexOfLastSlash+2);
		}
		
		Object value = null;
		try {
			apForAttr.selectXPath(xpathLocal);
		} catch (Exception e) {
			// Each exit pops, so the cursor pushed above is restored even on failure.
			vn.pop();
			throw e;
		}
		
		// plain paths collect attribute or text values; function calls are evaluated to a string
		if(!(Pattern.compile("^[a-zA-Z-]+\\(").matcher(xpathLocal).find()))
		{
			List<String> valueList = new ArrayList<>();
			try {
			while (apForAttr.evalXPath() != -1) {
				try {
					if ((attribute != null) && (vn.getAttrVal(attribute) != -1)) {
							valueList.add(vn.toNormalizedString(vn.getAttrVal(attribute)));
					} 
					else {
						if (vn.getText() != -1) {
							valueList.add(vn.toNormalizedString(vn.getText()));
						}
					}
				} catch (Exception e) {
					// A failure on one node ends the loop but keeps the values already collected.
					break;
				}
			}
			} catch (Exception e){
				throw e;
			}
			
			// The result is null when nothing matched, a String for one value, and a List for
			// more.
			if (!Util.isEmpty(valueList)) {
				if (valueList.size() == 1) {
					value = valueList.get(0);
				} else {
					value = valueList;
				}
			}
		} 
		else {
			try {
				value = apForAttr.evalXPathToString();
			} catch (Exception e){
				vn.pop();
				throw e;
			}
		}

		vn.pop();
		return value;
	}

}
