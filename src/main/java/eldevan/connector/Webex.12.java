package eldevan.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.ObjectNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Connector for the WebEx connector
 *
 */
public class Webex extends AbstractConnector {
    
    /**
     * Set from the configuration on every authenticate call.
     */
    private String siteName;
    
    private String xmlURL;
    
    private String siteID;
    
    private String partnerID;
    
    private String xmlServerURL;
    
    
    // Class used to connect to the WebEx XML server
    private URL urlXMLServer;
    
    private URLConnection urlConnectionXMLServer;
    
    // Logger
    private static ConnectorLogger log;
    
    // Class used to send data to the XML server
    private PrintWriter out;
    
    // Class used to retrieve data from the XML server
    private BufferedReader in;
    
    // *****************************************************************************************************************
    
    /**
     * Authenticate the login to the WebEx account using unique attribute as Login name
     *
     * @param id The WebEx Account name
     * @param password The password of the WebEx Account
     *
     * @return Map containing the unique attribute of the account - WebEx Account name
     * @throws ConnectorException General Connector Exception
     * @throws AuthenticationFailedException Connector Exception for authentication failed
     * @throws ExpiredPasswordException Connector Exception for expired password
     */
    public Map<String, Object> authenticate(String id, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        
        Map<String, Object> authenticatedId = new HashMap<String, Object>();
        
        String WebexID;
        
        try {
            // The id must be non-null. This runs outside the try blocks, so a null id is not
            // wrapped in a ConnectorException.
            WebexID = new String(id.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            throw new ConnectorException(e1);
        }
        
        StringBuffer reqXML;
        
        reqXML = new StringBuffer();
        
        /**********************
         * Initilization
         **********************/
        
        siteName = config.getString("siteName");
        xmlURL = config.getString("xmlURL");
        siteID = config.getString("siteID");
        partnerID = config.getString("partnerID");
        
        xmlServerURL = MessageFormat.format("https://{0}.webex.com/{1}", siteName, xmlURL);
        
        /**********************
         * Constuct the XML request
         **********************/
        
        try {
            urlXMLServer = new URL(xmlServerURL);
            
            String host = urlXMLServer.getHost();
            
            // The host is checked before any connection or request body is set up.
            validateHost(host);
            
            checkProxy();
            
            // Output must be enabled before getOutputStream is called, or the connection refuses
            // to give a stream for the request body.
            urlConnectionXMLServer.setDoOutput(true);
            out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
        
            reqXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            reqXML.append(
                    "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            reqXML.append(
                    "xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\"");
            reqXML.append(
                    " xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service\">\r\n");
            reqXML.append("<header>\r\n");
            reqXML.append("<securityContext>\r\n");
            // The account name and password are escaped because they are free text placed inside
            // element bodies.
            reqXML.append("<webExID>" + escapeXmlText(WebexID) + "</webExID>\r\n");
            reqXML.append("<password>" + escapeXmlText(password) + "</password>\r\n");
            reqXML.append("<siteName>" + siteName + "</siteName>\r\n");
            reqXML.append("<partnerID>" + partnerID + "</partnerID>\r\n");
            reqXML.append("</securityContext>\r\n");
            reqXML.append("</header>\r\n");
            reqXML.append("<body>\r\n");
            reqXML.append(
                    "<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
            reqXML.append("<webExId>" + escapeXmlText(WebexID) + "</webExId>");
            reqXML.append("</bodyContent>\r\n");
            reqXML.append("</body>\r\n");
            reqXML.append("</serv:message>\r\n");

            // The password is masked in the logged request
            log.diag(() -> "Request: " + reqXML.toString()
                    .replaceAll("<password>.*?</password>", "<password>****</password>"));

            out.println(reqXML);
        
            // Closing the writer flushes and ends the request body. The response is read from the
            // same connection only after this.
            out.close();
        } catch (MalformedURLException e) {
            log.error(() -> "Authenticate Account failed with MalformedURLException", e);
            throw new ConnectorException(
                    "Authenticate Account failed with MalformedURLException" + " - " +
                            e.getMessage());
        } catch (IOException e) {
            log.error(() -> "Authenticate Account failed with IOException", e);
            throw new ConnectorException(
                    "Authenticate Account failed with IOException" + " - " + e.getMessage());
        } catch (Exception e) {
            log.error(() -> "Authenticate Account failed with Exception", e);
            throw new ConnectorException(
                    "Authenticate Account failed with exception" + " - " + e.getMessage());
        }
        
        /**********************
         * Retrieve the XML Responce
         **********************/
        
        try {
            
            String line = new String(("").getBytes(), "UTF-8");
            String respXML = new String(("").getBytes(), "UTF-8");
            
            in = new BufferedReader(
                    new InputStreamReader(
                            urlConnectionXMLServer.getInputStream(), "UTF-8"));
            
            // Read in the xml
            while ((line = in.readLine()) != null) {
                // readLine drops line terminators, so the response lines are joined with no
                // separator.
                respXML += line;
            }
            
            in.close();
            
            // A "+" becomes a space and %xx sequences are decoded before the text is parsed.
            respXML = URLDecoder.decode(respXML, "UTF-8");
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities in the response are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(respXML));
            Document doc = db.parse(inputSource);
            
            // Tag names are matched literally, prefix included. If no "serv:message" element is
            // present, item(0) returns null.
            NodeList nodes = doc.getElementsByTagName("serv:message");
            Element messageElement = (Element) nodes.item(0);
            
            NodeList resultNodes = messageElement.getElementsByTagName("serv:result");
            Element resultElement = (Element) resultNodes.item(0);
            
            String res = getCharacterDataFromElement(resultElement);
            
            // Only a result of "FAILURE", in any case, is treated as a failed login. Any other
            // value, including an empty result, falls through and returns the id as authenticated.
            if ("FAILURE".equalsIgnoreCase(res)) {
                
                NodeList reasonNodes = messageElement.getElementsByTagName("serv:reason");
                resultElement = (Element) reasonNodes.item(0);
                String reason = getCharacterDataFromElement(resultElement);
                log.error(() -> "Authenticate User failed with error " + res);
                throw new ConnectorException("Authenticate User failed with error" + " - " + reason);
            }
        
        } catch (IOException e) {
            log.error(() -> "Authenticate Account failed with IOException", e);
            throw new ConnectorException(
                    "Authenticate Account failed with IOException" + " - " + e.getMessage());
        } catch (ParserConfigurationException e) {
            log.error(() -> "Authenticate Account failed with ParserConfigurationException", e);
            throw new ConnectorException(
                    "Authenticate Account failed with ParserConfigurationException" + " - " +
                            e.getMessage());
        } catch (SAXException e) {
            log.error(() -> "Authenticate Account failed with SAXException", e);
            throw new ConnectorException(
                    "Authenticate Account failed with SAXException" + " - " + e.getMessage());
        }
        
        // The returned key is "WebexID", holding the same value that was sent in the request.
        authenticatedId.put("WebexID", WebexID);
        
        return authenticatedId;
        
    }
    
    // Escapes the characters that are markup in XML text
    private static String escapeXmlText(String value) {
        // A null value passes through, and string concatenation then writes the text "null" into
        // the element.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that the "&" inside "&lt;" and "&gt;" is not escaped
        // a second time, e.g. "a<b&c" becomes "a&lt;b&amp;c". Quotes are left alone because the
        // values go into element text, not attributes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
}
