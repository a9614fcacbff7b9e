package eldevan.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Webex extends AbstractConnector {
	private URLConnection urlConnectionXMLServer;

	private static ConnectorLogger log;

	private PrintWriter out;
	/**
	 * Adds entitlements (meetingTypes) to the WebEx user.
	 * 
	 * @param nativeIdentifier
	 *            - WebEx id of the user to which the entitlement (meetingType)
	 *            should be added to
	 * @param group
	 *            - List of meeting types to be added to the user.
	 */
	public void addConCreate(String nativeIdentifier, List<String> group) {
		try {
			StringBuffer reqXML = reqString();
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
			reqXML.append("<webExId>" + nativeIdentifier + "</webExId>\r\n");
			reqXML.append("<meetingTypes>\r\n");
			for (int i = 0; i < group.size(); i++) {
				reqXML.append("<meetingType>" + group.get(i) + "</meetingType>\r\n");
			}
			reqXML.append("</meetingTypes>\r\n");
			reqXML.append("</bodyContent>\r\n");
			reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");

			final StringBuffer effectiveFinalRequest = reqXML;
			log.diag(() -> "Request: " + effectiveFinalRequest);

			out.println(reqXML);
			out.close();

			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");
			BufferedReader inn = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			while ((line = inn.readLine()) != null) {
				respXML += line;
			}
			inn.close();

			respXML = URLDecoder.decode(respXML, "UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The response is parsed without resolving external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element = (Element) nodes.item(0);
			NodeList name = element.getElementsByTagName("serv:result");
			Element line1 = (Element) name.item(0);
			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(line1))) {
				NodeList name1 = element.getElementsByTagName("serv:reason");
				element = (Element) name1.item(0);
				final String res = getCharacterDataFromElement(element);
				log.error(() -> "Add entitlement failed with exception " + res);
				throw new ConnectorException("Add Connection for Create Account failed with error - " + res);
			}
		} catch (IOException e) {
			log.error(() -> "Add Connection for Create Account failed with IOException", e);
			throw new ConnectorException("Add Connection for Create Account failed with IOException - " + e.getMessage());
		} catch (ParserConfigurationException e) {
			log.error(() -> "Add Connection for Create Account failed with ParserConfigurationException", e);
			throw new ConnectorException(
					"Add Connection for Create Account failed with ParserConfigurationException - " + e.getMessage());
		} catch (SAXException e) {
			log.error(() -> "Add Connection for Create Account failed with SAXException", e);
			throw new ConnectorException("Add Connection for Create Account failed with SAXException - " + e.getMessage());
		}

	}
}
