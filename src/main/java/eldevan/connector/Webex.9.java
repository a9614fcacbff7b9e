package eldevan.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Connector that sends SetUser XML requests to the server at xmlServerURL. The URL, connection and
 * writer are fields that each request overwrites.
 */
public class Webex extends AbstractConnector {
	private String xmlServerURL;

	private URL urlXMLServer;
	private URLConnection urlConnectionXMLServer;

	private static ConnectorLogger log;

	private PrintWriter out;

	private Map<String, String> actAttrMapping;

	/**
	 * Sends one SetUser request built from attrMap and returns Committed, or throws
	 * ConnectorException. Every value must be a String, or the cast below throws
	 * ClassCastException.
	 */
	private Result updateAccountDetails(String nativeIdentifier, Map<String, Object> attrMap) {

		Result result = new Result(Result.Status.Committed);

		getActAttrMapping();

		StringBuffer reqXML = reqString();

		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		// escapeXml returns null for a null id, and string concatenation then writes the text
		// "null" into the element.
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");

		for (Map.Entry<String, Object> entry : attrMap.entrySet()) {
			// map the requested attribute to its WebEx element name
			String mappedAttribute = actAttrMapping.get(entry.getKey());

			String value = (String) entry.getValue();

			log.debug(() -> {
				return "Requested user attribute " + entry.getKey() + " mapped with " + mappedAttribute + " , value is "
						+ value;
			});
			// Attributes with no entry in actAttrMapping, or with a null value, are left out of
			// the request.
			if (mappedAttribute != null && value != null) {

				reqXML.append("<" + mappedAttribute + ">" + escapeXml(value) + "</" + mappedAttribute + ">\r\n");
			}
		}

		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");

		try {
			urlXMLServer = new URL(xmlServerURL);
			checkProxy();
			urlConnectionXMLServer.setDoOutput(true);
			out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
			out.println(reqXML);
			out.close();

			String line;
			String respXML = new String("".getBytes(), "UTF-8");
			BufferedReader inn = new BufferedReader(
					new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			// readLine drops line breaks, so a response of "<a>" and "</a>" on two lines becomes
			// "<a></a>".
			while ((line = inn.readLine()) != null) {
				respXML += line;
			}

			inn.close();
			respXML = URLDecoder.decode(respXML, "UTF-8");
			// parse the response and check the result status
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the response
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to Apache Xerces. A parser that does not support it
			// makes setFeature throw ParserConfigurationException, which is reported below as a
			// configuration error.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);

			NodeList nodes = doc.getElementsByTagName("serv:message");
			// If the response has no serv:message element, element is null and the next call
			// throws NullPointerException, which none of the catch blocks below handles.
			Element element = (Element) nodes.item(0);
			NodeList resultNodes = element.getElementsByTagName("serv:result");
			Element resultElement = (Element) resultNodes.item(0);
			// Only a result of FAILURE, in any letter case, is treated as an error. Any other
			// text, including an empty result, counts as success.
			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(resultElement))) {
				NodeList reason = element.getElementsByTagName("serv:reason");
				resultElement = (Element) reason.item(0);
				String res = getCharacterDataFromElement(resultElement);
				result = new Result(Result.Status.Failed);
				log.debug(() -> {
					return "Failed to update the " + objectType + ": " + nativeIdentifier + ". " + res;
				});
				throw new ConnectorException(
						"Failed to update the " + objectType + ": " + nativeIdentifier + ". " + res, null, null);
			}
		} catch (IOException e) {
			log.error(() -> {
				return "Request execution fail";
			}, e);
			throw new ConnectorException("Request execution fail " + e.getMessage(), null, e);
		} catch (ParserConfigurationException e) {
			log.error(() -> {
				return "Update account failed";
			}, e);
			throw new ConnectorException("Update account failed with error message " + e.getMessage(),
					"Please check application configuration. ", e);
		} catch (SAXException e) {
			log.error(() -> {
				return "Update account failed while parsing the response";
			}, e);
			throw new ConnectorException("Update account failed while parsing the response " + e.getMessage(), null, null);
		}
		return result;

	}

	/**
	 * Sends the full list of meeting types in existingGroups for the user and returns Committed,
	 * or throws ConnectorException.
	 */
	public Result updateConnectionDetails(String nativeIdentifier, List<String> existingGroups) {
		Result result = new Result(Result.Status.Committed);

		StringBuffer reqXML = reqString();

		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");

		reqXML.append("<meetingTypes>\r\n");
		for (String group : existingGroups) {

			log.debug(() -> {
				return "Updating group ID " + group;
			});

			reqXML.append("<meetingType>" + escapeXml(group) + "</meetingType>\r\n");
		}

		// With an empty list, one empty meetingType is written, so meetingTypes always holds at
		// least one element.
		if (existingGroups.isEmpty()) {
			log.debug(() -> {
				return "Set empty group. ";
			});

			reqXML.append("<meetingType></meetingType>\r\n");
		}
		reqXML.append("</meetingTypes>\r\n");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");

		final StringBuffer effectiveFinalRequest = reqXML;

		log.diag(() -> {
			return "Request: " + effectiveFinalRequest;
		});

		try {
			urlXMLServer = new URL(xmlServerURL);
			checkProxy();
			urlConnectionXMLServer.setDoOutput(true);
			out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
			out.println(reqXML);
			out.close();

			String line;
			String respXML = new String("".getBytes(), "UTF-8");
			BufferedReader inn = new BufferedReader(
					new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			while ((line = inn.readLine()) != null) {
				respXML += line;
			}

			inn.close();
			respXML = URLDecoder.decode(respXML, "UTF-8");
			// parse the response and check the result status
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the response
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);

			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element = (Element) nodes.item(0);
			NodeList resultNodes = element.getElementsByTagName("serv:result");
			Element resultElement = (Element) resultNodes.item(0);
			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(resultElement))) {
				NodeList reason = element.getElementsByTagName("serv:reason");
				resultElement = (Element) reason.item(0);
				String res = getCharacterDataFromElement(resultElement);
				result = new Result(Result.Status.Failed);
				log.error(() -> {
					return "Failed to update the connection of " + objectType + ": " + nativeIdentifier + ". " + res;
				});
				throw new ConnectorException(
						"Failed to update the connection of " + objectType + ": " + nativeIdentifier + ". " + res,
						null, null);
			}
		} catch (IOException e) {
			log.error(() -> {
				return "Request execution fail";
			}, e);
			throw new ConnectorException("Request execution fail " + e.getMessage(), null, e);
		} catch (ParserConfigurationException e) {
			log.error(() -> {
				return "Update connection details failed with error message";
			}, e);
			throw new ConnectorException(
					"Update connection details failed with error message " + e.getMessage(),
					"Please check application configuration. ", e);
		} catch (SAXException e) {
			log.error(() -> {
				return "Update connection details failed while parsing the response";
			}, e);
			throw new ConnectorException(
					"Update connection details failed while parsing the response " + e.getMessage(), null, e);
		}

		return result;
	}

	/**
	 * Escapes the five XML special characters so values can go inside element text. For example,
	 * a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. Null input gives null. The builder capacity is
	 * only a starting size and grows as entities lengthen the text.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
