package eldevan.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The Connector class for Webex.
 **/

public class Webex extends AbstractConnector {
  private String siteName;
  private String xmlURL;
  private String siteID;
  private String partnerID;
  private String webExID;
  private String password;
  private String xmlServerURL;
  private Iterator<Map<String,Object>> it = null;
  private int numAccounts = 1;
  private boolean stopIteration = false;
  private URL urlXMLServer;
  private URLConnection urlConnectionXMLServer;
  private static ConnectorLogger log;
  private PrintWriter out;
  private BufferedReader in;
  private Map<String,String> actAttrMapping = null;
  private Map<String,Map<String,Object>> accounts = new HashMap<String,Map<String,Object>>();
  private Map<String,Map<String,Object>> groups = new HashMap<String,Map<String,Object>>();

  /**
   * Default constructor.
   */
  public Webex() throws Exception {
    init();
  }

  /**
   * Constructor.
   * @param config Connector configuration.
   * @param log Shared log object.
   */
  public Webex(ConnectorConfig config, Log log) {
    super(config, log);
    init();
  }

  /** Closes the connector. */
  @Override
  public void close() {
  }

  /** Used to create XML request string  **/
  public StringBuffer reqString() {

    StringBuffer reqXML = new StringBuffer();

    // Initialize variables  
    siteName = config.getString("siteName");
    xmlURL = config.getString("xmlURL");
    siteID = config.getString("siteID");
    partnerID = config.getString("partnerID");
    webExID = config.getString("webexID");
    password = config.getString("password");

    xmlServerURL = MessageFormat.format("https://{0}.webex.com/{1}", siteName, xmlURL);

    // Log the requested URL
    log.debug(() -> "Requesting URL: " + xmlServerURL);

    // Setup Connection, MalformedURLException, IOException
    try {
      urlXMLServer = new URL(xmlServerURL);
      validateHost(urlXMLServer.getHost());
      checkProxy();
      // URLConnection requires doOutput to be set before getOutputStream is called, or the request
      // body cannot be written.
      urlConnectionXMLServer.setDoOutput(true);
      out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
    } catch (MalformedURLException e) {
      log.error(() -> "Failed with MalformedURLException", e);

      // Only the message of the cause is kept in the ConnectorException; the full stack trace goes
      // to the log.
      throw new ConnectorException("Failed with MalformedURLException - " + e.getMessage());
    } catch (IOException e) {
      log.error(() -> "Failed with IOException", e);
      throw new ConnectorException("Failed with IOException - " + e.getMessage());
    } catch (Exception e) {
      log.error(() -> "Failed with exception", e);
      throw new ConnectorException("Failed with exception - " + e.getMessage());
    }


    reqXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    reqXML.append("<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
    reqXML.append("xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\"");
    reqXML.append(" xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service\">\r\n");
    reqXML.append("<header>\r\n");
    reqXML.append("<securityContext>\r\n");
    reqXML.append("<webExID>" + webExID + "</webExID>\r\n");
    reqXML.append("<password>" + password + "</password>\r\n");
    reqXML.append("<siteName>" + siteName + "</siteName>\r\n");
    reqXML.append("<partnerID>" + partnerID + "</partnerID>\r\n");
    reqXML.append("</securityContext>\r\n");
    reqXML.append("</header>\r\n");

    // The returned message is left open; the caller must append the body and the closing
    // serv:message tag.
    return reqXML;

  }

  /**
   * Validates the host to make sure it is not spoofed.
   * If the host is not known, an invalid configuration exception is thrown.
   */
  private static void validateHost(String host) {

    // The host must contain "webex.com"; otherwise the configuration is rejected before any
    // connection is opened.
    if (!host.contains("webex.com")) {
      InvalidConfigurationException connectorException = new InvalidConfigurationException();
      connectorException.setDetailedError("Unknown host: " + host);
      connectorException.setPossibleSuggestion("Furnish the correct site name in the application configuration.");
      throw connectorException;
    }
  }


  /** Tests the connection. Should throw an exception on failure. */
  public void testConnection() {

    // reqString also opens the connection and sets out, so it must run before the request is
    // written.
    StringBuffer reqXML = reqString();

    reqXML.append("<body>\r\n");
    reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
    reqXML.append("<webExId>" + webExID + "</webExId>");
    reqXML.append("</bodyContent>\r\n");
    reqXML.append("</body>\r\n");
    reqXML.append("</serv:message>\r\n");

    // Log the request with the password masked
    log.diag(() -> "Request: " + reqXML.toString()
        .replace("<password>" + password + "</password>", "<password>****</password>"));

    // send request
    out.println(reqXML);
    // Closing the writer flushes the buffered request; the whole body has to be sent before the
    // response stream is read.
    out.close();

    // read response  
    try {

      String line = new String("".getBytes(), "UTF-8");
      String respXML = new String("".getBytes(), "UTF-8");

      in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));

      while ((line = in.readLine()) != null) {

        // readLine strips line terminators, so the lines are joined with no separator.
        respXML += line;

      }

      in.close();

      // URL-decode the response
      respXML = URLDecoder.decode(respXML, "UTF-8");

      // Log the response
      String finalResponse = respXML;
      log.diag(() -> "Response: " + finalResponse);

      // Use the factory to get an instance of document builder, and parse response to get result
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Any DOCTYPE in the response makes parse throw SAXException, so DTDs and entity
      // declarations are never processed.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder db = dbf.newDocumentBuilder();

      InputSource is = new InputSource();  
      is.setCharacterStream(new StringReader(respXML));
      Document doc = db.parse(is);  
      NodeList messageNodes = doc.getElementsByTagName("serv:message");  
      Element messageElement = (Element) messageNodes.item(0);

      NodeList resultNodes= messageElement.getElementsByTagName("serv:result");  
      Element resultElement = (Element) resultNodes.item(0);
      String res = getCharacterDataFromElement(resultElement);

      // Only a result of "FAILURE", in any case, fails the test; any other value counts as
      // success.
      if("FAILURE".equalsIgnoreCase(res)) {
        NodeList reasonNodes= messageElement.getElementsByTagName("serv:reason");  
        resultElement = (Element) reasonNodes.item(0);	  
        res = getCharacterDataFromElement(resultElement);	  
        // This is a final copy for the lambda, since res is reassigned above.
        String finalFailuareResponse = res;
        log.error(() -> "Test Connection failed with error: " + finalFailuareResponse);
        throw new ConnectorException("Test Connection failed with error: " 
            + res);
      }

    } 
    catch (IOException e) {
      log.error(() -> "Test Connection failed with IOException", e);
      throw new ConnectorException("Test Connection failed with IOException - " + e.getMessage());
    }
    catch (ParserConfigurationException e) {
      log.error(() -> "Test Connection failed with ParserConfigurationException", e);
      throw new ConnectorException("Test Connection failed with ParserConfigurationException  - " 
          + e.getMessage());
    }
    catch (SAXException e) {
      log.error(() -> "Test Connection failed with SAXException", e);
      throw new ConnectorException("Test Connection failed with SAXException - " 
          + e.getMessage());
    }

  }

}
