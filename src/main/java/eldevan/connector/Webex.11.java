package eldevan.connector;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Webex extends AbstractConnector {

	private URLConnection urlConnectionXMLServer;

	/** The log object for this class. */
	private static ConnectorLogger log;

	private PrintWriter out;
	private BufferedReader in;

	public Result disable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		String finalNativeIdentifier;
		Result connectorResult = new Result(Result.Status.Committed);
		Element e;

		try {
			finalNativeIdentifier = new String(nativeIdentifier.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {

			log.error(() -> "Exception occure while encoding nativeIdentifie", uee);
			connectorResult = new Result(Result.Status.Failed);

			return connectorResult;
		}

		// Escape XML markup characters so the identifier cannot alter the request structure
		String escapedIdentifier = finalNativeIdentifier.replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");

		StringBuffer reqXML = reqString();
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>").append(escapedIdentifier)
				.append("</webExId>\r\n");
		reqXML.append("<active>")
				.append("DEACTIVATED")
				.append("</active>")
				;
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");

		reqXML.append("</serv:message>\r\n");
		log.diag(() -> "Request: " + reqXML);
		out.println(reqXML);
		out.close();
		StringBuffer respXML;

		try {
			in = new BufferedReader(new InputStreamReader(
					urlConnectionXMLServer.getInputStream(), "UTF-8"));
			String line = new String("".getBytes(), "UTF-8");

			respXML = new StringBuffer(line);
			while ((line = in.readLine()) != null) {
				respXML.append(line);
			}
			in.close();
			String res = respXML.toString();
			res = java.net.URLDecoder.decode(res, "UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(res));
			Document doc = db.parse(is);

			NodeList nodes = null;
			Element element = null;
			nodes = doc.getElementsByTagName("serv:message");
			element = (Element) nodes.item(0);

			NodeList name = element.getElementsByTagName("serv:result");
			e = (Element) name.item(0);

			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(e))) {
				name = element.getElementsByTagName("serv:reason");
				e = (Element) name.item(0);
				final String error = Webex.getCharacterDataFromElement(e);
				connectorResult = new Result(Result.Status.Failed);

				log.error(() -> "Disable account failed with error " + error);
				throw new ConnectorException(
						"Disable account failed with error - " + error);

			}
		} catch (IOException ioe) {
			log.error(() -> "Disable Account failed with IOException", ioe);
			throw new ConnectorException(
					"Disable Account failed with IOException - "
							+ ioe.getMessage());
		} catch (ParserConfigurationException pce) {
			log.error(() -> "Disable Account failed with ParserConfigurationException", pce);
			throw new ConnectorException(
					"Disable Account failed with ParserConfigurationException - "
							+ pce.getMessage());
		} catch (SAXException se) {
			log.error(() -> "Disable Account failed with SAXException", se);
			throw new ConnectorException(
					"Disable Account failed with SAXException - "
							+ se.getMessage());
		}

		return connectorResult;
	}

	@Override
	public Result setPassword(String nativeIdentifier, String newPassword,
			String currentPassword, Date expiration, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {

		Result connectorResult = new Result(Result.Status.Committed);
		Element e;

		// Escape XML markup characters so the values cannot alter the request structure
		String escapedIdentifier = String.valueOf(nativeIdentifier).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
		String escapedPassword = String.valueOf(newPassword).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");

		StringBuffer reqXML = reqString();
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>").append(escapedIdentifier)
				.append("</webExId>\r\n");
		reqXML.append("<password>").append(escapedPassword).append("</password>");
		if (options != null && options.get("preExpire") != null
				&& ((Boolean) options.get("preExpire"))) {
			log.debug(() -> "Performing admin change password with pre-expire true");
			reqXML.append("<security>");
			reqXML.append("<forceChangePassword>").append("true")
					.append("</forceChangePassword>");
			reqXML.append("</security>");

		}

		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");

		reqXML.append("</serv:message>\r\n");
		// The new password is masked before the request is logged
		String loggedRequest = reqXML.toString().replace(
				"<password>" + escapedPassword + "</password>", "<password>****</password>");
		log.diag(() -> "Request: " + loggedRequest);
		out.println(reqXML);
		out.close();
		StringBuffer respXML;

		try {
			String line = new String("".getBytes(), "UTF-8");
			respXML = new StringBuffer(line);
			in = new BufferedReader(new InputStreamReader(
					urlConnectionXMLServer.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				respXML = respXML.append(line);
			}
			in.close();
			String res = respXML.toString();
			res = java.net.URLDecoder.decode(res, "UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(res));
			Document doc = db.parse(is);

			NodeList nodes = null;
			Element element = null;
			nodes = doc.getElementsByTagName("serv:message");
			element = (Element) nodes.item(0);

			NodeList name = element.getElementsByTagName("serv:result");
			e = (Element) name.item(0);

			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(e))) {
				name = element.getElementsByTagName("serv:reason");
				e = (Element) name.item(0);
				final String error = Webex.getCharacterDataFromElement(e);
				connectorResult = new Result(Result.Status.Failed);

				log.error(() -> "Change Password failed with error " + error);
				throw new ConnectorException(
						"Change Password failed with error - " + error);

			}
		} catch (IOException ioe) {
			log.error(() -> "Change Password failed with IOException", ioe);
			throw new ConnectorException(
					"Change Password failed with IOException - "
							+ ioe.getMessage());
		} catch (ParserConfigurationException pce) {
			log.error(() -> "Change Password failed with ParserConfigurationException", pce);
			throw new ConnectorException(
					"Change Password failed with ParserConfigurationException - "
							+ pce.getMessage());
		} catch (SAXException se) {
			log.error(() -> "Change Password failed with SAXException", se);
			throw new ConnectorException(
					"Change Password failed with SAXException - "
							+ se.getMessage());
		}
		return connectorResult;
	}

}
