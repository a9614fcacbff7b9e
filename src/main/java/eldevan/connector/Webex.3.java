package eldevan.connector;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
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
 * Connector that sends XML requests to the server at urlXMLServer; unlock posts a SetUser request
 * that sets lockAccount to false and reads the serv:result of the response.
 */
public class Webex extends AbstractConnector {
   private URL urlXMLServer;
   private URLConnection urlConnectionXMLServer;
   private static ConnectorLogger log;
   private PrintWriter out;
   private BufferedReader in;
   
   /**
    * The cast to HttpURLConnection requires urlXMLServer to use http or https; otherwise a
    * ClassCastException is thrown.
    */
   private void checkProxy() throws IOException {
	   ConnectorProxy connectorProxy = new ConnectorProxy();
		Proxy proxy = connectorProxy.getProxy(urlXMLServer);
		if (proxy != null)
			urlConnectionXMLServer = (HttpURLConnection)urlXMLServer.openConnection(proxy);
		else
			urlConnectionXMLServer = (HttpURLConnection)urlXMLServer.openConnection();
}
    
    @Override
    public Result unlock(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException 
    {
        Result result = new Result(Result.Status.Committed);
        String encodedIdentifier = null;
        try {
            encodedIdentifier = new String( nativeIdentifier.getBytes("UTF-8") );
        } catch (UnsupportedEncodingException e) {
            log.error(() -> "Unlock account failed while endcode the nativeIdentifier", e);
            result.fail("Unsupported Encoding");
            result = new Result(Result.Status.Failed);
            return result;
        }
        StringBuffer requestBuf = reqString();
        requestBuf.append("<body>\r\n");
        requestBuf.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
        // Escape XML markup characters so the identifier cannot alter the request structure
        requestBuf.append("<webExId>" + encodedIdentifier.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</webExId>\r\n");
        requestBuf.append("<security>\r\n");
        requestBuf.append("<lockAccount>false</lockAccount>\r\n");
        requestBuf.append("</security>\r\n");
        requestBuf.append("</bodyContent>\r\n");
        requestBuf.append("</body>\r\n");
        requestBuf.append("</serv:message>\r\n");
        log.diag(() -> "Request: " + requestBuf);
        // Closing the writer ends the request; the response is read only after this.
        out.println(requestBuf);
        out.close();
        
        try {
        	String iLine = new String("".getBytes(), "UTF-8");
    		String responseString = new String( "".getBytes(), "UTF-8" );
			in = new BufferedReader
            (new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));

            // readLine drops the line breaks, so the lines are joined with no separator.
            while ((iLine = in.readLine()) != null) {
            responseString += iLine;    
            }
            
			in.close();
    		// The whole response is URL-decoded before parsing, so a literal '+' becomes a space,
    		// and a '%' not followed by two hex digits throws IllegalArgumentException, which is
    		// not caught here.
    		responseString = URLDecoder.decode(responseString, "UTF-8");
    		
    		// Create the XML parser and parse the response
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
    		// A response with a DOCTYPE declaration is rejected by the parser, and the resulting
    		// SAXException is rethrown as a ConnectorException.
    		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	InputSource is = new InputSource();
        	is.setCharacterStream(new StringReader(responseString));
        	Document doc = db.parse(is);
        	
        	// Get the message node and its children
    		NodeList messageNode = doc.getElementsByTagName("serv:message");
    		// Only the first serv:message element and its first serv:result are read.
    		Element element = (Element)messageNode.item(0);
    		NodeList resultNode = element.getElementsByTagName("serv:result");
    		Element resultElement = (Element)resultNode.item(0);
    		
    		String resultValue = getCharacterDataFromElement(resultElement);
    		
    		// Only FAILURE, in any case, counts as an error; any other result value returns the
    		// Committed result.
    		if("FAILURE".equalsIgnoreCase(resultValue))
    		{
    			// Get the reason for failure and throw exception
    			NodeList reasonNode = element.getElementsByTagName("serv:reason");
    			resultElement = (Element)reasonNode.item(0);
    			String errorMsg = getCharacterDataFromElement(resultElement);
    			 result = new Result(Result.Status.Failed);
    			 final String errorMessage = errorMsg;
    			 log.error(() -> "Change Password failed with error " + errorMessage);
                throw new ConnectorException("Change Password failed with error " + errorMsg);
    		}
    		
        } catch (IOException e) {
        	log.error(() -> "Change Password failed with IOException", e);
            throw new ConnectorException("Change Password failed with IOException - " + e.getMessage());
        } catch (ParserConfigurationException e) {
        	log.error(() -> "Change Password failed with ParserConfigurationException", e);
            throw new ConnectorException("Change Password failed with ParserConfigurationException - " + e.getMessage());
        } catch (SAXException e) {
        	log.error(() -> "Change Password failed with SAXException", e);
            throw new ConnectorException("Change Password failed with SAXException - " + e.getMessage());
        }
        
        return result;
    }
    
    @Override
    public List<Feature> getSupportedFeatures(String objectType) {
        // Every Feature value is reported, whatever the objectType.
        return Arrays.asList(Feature.values());
    }
    

    @Override
    public List<String> getSupportedObjectTypes() {
        // The superclass list must accept additions for group and account to be appended.
        List<String> objects = super.getSupportedObjectTypes();
        objects.add("group");
        objects.add("account");
        return objects;
    }

}
