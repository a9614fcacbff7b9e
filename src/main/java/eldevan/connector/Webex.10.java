package eldevan.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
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

/**
 * The Class Webex.
 */
public class Webex extends AbstractConnector {

	/** The url connection xml server. */
	private URLConnection urlConnectionXMLServer;

	/** The log. */
	private static ConnectorLogger log;

	/** The out. */
	private PrintWriter out;

	/** The in. */
	private BufferedReader in;

	/**
	 * Delete.
	 *
	 * @param nativeIdentitifer1
	 *            the native identitifer 1
	 * @param options
	 *            the options
	 * @return the result
	 * @throws ConnectorException
	 *             the connector exception
	 * @throws ObjectNotFoundException
	 *             the object not found exception
	 */
	@SuppressWarnings("unused")
	public Result delete(String nativeIdentitifer1, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		// Construct Delete request for processing
		String nativeIdentitifer = null;
		// Committed is returned unless the encoding step fails or the server reports FAILURE.
		Result result = new Result(Result.Status.Committed);
		try {
			// The bytes are encoded as UTF-8 but read back with the platform default charset. The
			// text matches the input only when that default is UTF-8. A null identifier throws
			// NullPointerException here.
			nativeIdentitifer = new String(nativeIdentitifer1.getBytes(("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			log.error(() -> "Unsupported Encoding ", e);
			result = new Result(Result.Status.Failed);
			return result;
		}
		StringBuffer reqXML = reqString();

		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.DelUser\">\r\n");
		// Escape the identifier so it cannot alter the request structure
		reqXML.append("<webExId>"
				+ nativeIdentitifer.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</webExId>");
		reqXML.append("<syncWebOffice>true</syncWebOffice>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");

		log.diag(() -> "Request: " + reqXML);

		// Postprocessing. Post request
		out.println(reqXML);
		// Closing the writer ends the request body. This must happen before the response stream is
		// opened below.
		out.close();
		String line;

		// Proceess returned information
		try {
			in = new BufferedReader(
					new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");

			// readLine drops line terminators, so the lines are joined with no separators.
			while ((line = in.readLine()) != null) {
				respXML += line;
			}
			in.close();
			// The whole response is URL-decoded before parsing, so "+" becomes a space and "%xx"
			// sequences become characters. A malformed "%" sequence throws
			// IllegalArgumentException, which these catch blocks do not handle.
			respXML = URLDecoder.decode(respXML, "UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE in the response makes parsing fail with SAXException, so no external
			// entities or DTDs are ever loaded. A parser that lacks this feature throws
			// ParserConfigurationException instead.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);
			// The factory is not namespace-aware, so the tag names must match the literal "serv:"
			// prefix. A response using another prefix finds no nodes.
			NodeList nodes = doc.getElementsByTagName("serv:message");

			// With no serv:message element, item(0) is null and the next line throws
			// NullPointerException.
			Element element = (Element) nodes.item(0);
			NodeList resultNode = element.getElementsByTagName("serv:result");
			Element resultElement = (Element) resultNode.item(0);
			// Only a result of "FAILURE", in any case, counts as failure. Any other status leaves
			// the result Committed.
			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(resultElement))) {
				NodeList resultReason = element.getElementsByTagName("serv:reason");
				resultElement = (Element) resultReason.item(0);
				String reason = getCharacterDataFromElement(resultElement);
				result = new Result(Result.Status.Failed);
				log.error(() -> "Delete Account failed with error " + reason);
				throw new ConnectorException("Delete Account failed with error - " + reason);
			}

		} catch (IOException e) {
			log.error(() -> "Delete Account failed with IOException", e);
			throw new ConnectorException("Delete Account failed with IOException - " + e.getMessage());
		} catch (ParserConfigurationException e) {
			log.error(() -> "Delete Account failed with ParserConfigurationException", e);
			throw new ConnectorException(
					"Delete Account failed with ParserConfigurationException - " + e.getMessage());
		} catch (SAXException e) {
			log.error(() -> "Delete Account failed with SAXException", e);
			throw new ConnectorException("Delete Account failed with SAXException - " + e.getMessage());
		}
		return result;
	}

	/**
	 * Enable.
	 *
	 * @param nativeIdentifier1
	 *            the native identifier 1
	 * @param options
	 *            the options
	 * @return the result
	 * @throws ConnectorException
	 *             the connector exception
	 * @throws ObjectNotFoundException
	 *             the object not found exception
	 */
	public Result enable(String nativeIdentifier1, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		String nativeIdentifier = null;
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes(("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			log.error(() -> "Exception occure while encoding nativeIdentifier ", e);
			result = new Result(Result.Status.Failed);
			return result;
		}
		StringBuffer reqXML = reqString();

		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		// Escape the identifier so it cannot alter the request structure
		reqXML.append("<webExId>"
				+ nativeIdentifier.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</webExId>\r\n");
		// Enabling is a SetUser request that sets the account's active state to ACTIVATED.
		reqXML.append("<active>ACTIVATED</active>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");

		log.diag(() -> "Request: " + reqXML);

		// Postprocessing. Post request
		out.println(reqXML);
		// As in delete, closing the writer completes the request before the response is read.
		out.close();
		String line;

		// Proceess returned information
		try {
			in = new BufferedReader(
					new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");

			while ((line = in.readLine()) != null) {
				respXML += line;
			}
			in.close();
			// The response is URL-decoded and then parsed the same way as in delete.
			respXML = URLDecoder.decode(respXML, "UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("serv:message");

			Element element = (Element) nodes.item(0);
			NodeList resultNode = element.getElementsByTagName("serv:result");
			Element resultElement = (Element) resultNode.item(0);
			// Only "FAILURE" causes the method to throw. Every other status returns Committed.
			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(resultElement))) {
				NodeList resultReason = element.getElementsByTagName("serv:reason");
				resultElement = (Element) resultReason.item(0);
				String reason = getCharacterDataFromElement(resultElement);
				result = new Result(Result.Status.Failed);
				log.error(() -> "Enable account failed with error " + reason);
				throw new ConnectorException("Enable account failed with error - " + reason);
			}

		} catch (IOException e) {
			log.error(() -> "Enable Account failed with IOException", e);
			throw new ConnectorException("Enable Account failed with IOException - " + e.getMessage());
		} catch (ParserConfigurationException e) {
			log.error(() -> "Enable Account failed with ParserConfigurationException", e);
			throw new ConnectorException(
					"Enable Account failed with ParserConfigurationException - " + e.getMessage());
		} catch (SAXException e) {
			log.error(() -> "Enable Account failed with SAXException", e);
			throw new ConnectorException("Enable Account failed with SAXException - " + e.getMessage());
		}
		return result;
	}
}
