/*
 * Manages WebEx users and meeting types by posting XML messages to a site's XML service over HTTPS
 * and parsing the XML replies with DOM. Each operation first calls reqString, which reads the site
 * settings, opens a fresh connection and writer in shared fields and returns the message header.
 * The operation then appends its body, writes it through out and closes out. It reads and parses
 * the reply from the same connection and throws ConnectorException with the serv:reason text when
 * serv:result is FAILURE. Aggregation starts in iterate, which resets the paging fields and loads
 * the first page through getObjectsMap; PagingIterator pulls later pages through IterateNextPage,
 * with it, numAccounts and stopIteration shared among them. Because the connection and writer live
 * in fields, requests on one instance must not overlap, and reqString must run before anything is
 * written to out.
 */
package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import eldevan.ConnectorConfig;
import eldevan.InvalidConfigurationException;
import eldevan.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import connector.common.Util;
import java.util.ArrayList;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.InvalidRequestException;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import java.util.Date;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;


/**
 * Connector class for Webex.com
 */
public class Webex extends AbstractConnector {

	/**
	 * Site settings copied from the configuration by reqString, and partly by authenticate.
	 * siteName and xmlURL become the host and path of xmlServerURL, while webExID, password and
	 * partnerID go into the header of every request built by reqString.
	 */
	private String siteName;
	private String xmlURL;
	private String siteID;
	private String partnerID;
	private String webExID;
	private String password;
	private String xmlServerURL;
	/**
	 * Replaced for every request by reqString or checkProxy. Each operation writes one request to
	 * urlConnectionXMLServer and reads the reply back from it, so a connection never carries a
	 * second request.
	 */
	private URL urlXMLServer;
	private URLConnection urlConnectionXMLServer;
	/**
	 * Holds the filter passed to iterate.
	 */
	private Filter _filter;
	private static ConnectorLogger log = ConnectorLogger.getLogger(Webex.class);
	/**
	 * Writer opened on the current connection by reqString; operations close it after writing,
	 * which ends the request body before the reply is read. in holds the reader of the latest
	 * reply.
	 */
	private PrintWriter out;
	private BufferedReader in;

	/**
	 * Public attribute names that equal the keys read and getObjectsMap put into account maps;
	 * ATTR_ACTIVE and ATTR_GRP_ACTIVE share the value "Active".
	 */
	public static final String ATTR_WEBEXID = "WebexID";
	public static final String ATTR_FIRSTNAME = "FirstName";
	public static final String ATTR_LASTNAME = "LastName";
	public static final String ATTR_EMAIL = "Email";
	public static final String ATTR_REGISTRATIONDATE = "RegistrationDate";
	public static final String ATTR_ACTIVE = "Active";
	public static final String ATTR_TIMEZONEID = "TimezoneID";
	public static final String ATTR_COMPANY = "Company";
	public static final String ATTR_DESCRIPTION = "Description";
	public static final String ATTR_CATEGORY_ID = "CategoryID";
	public static final String ATTR_ADDR_TYPE = "AddressType";
	public static final String ATTR_COUNTRY = "Country";
	public static final String ATTR_PHONE = "Phone";
	public static final String ATTR_MOBILE_PHONE = "MobilePhone";
	public static final String ATTR_FAX = "Fax";
	public static final String ATTR_PAGER = "Pager";

	public static final String ATTR_PERSONAL_URL = "PersonalURL";
	public static final String ATTR_EXPIRATION_DATE = "ExpirationDate";
	public static final String ATTR_PS_ANNOUNCEMENT = "Prod/ServiceAnnouncement";
	public static final String ATTR_TRAINING_INFO = "TrainingInfo";
	public static final String ATTR_ELECTRONIC_INFO = "ElectronicInfo";
	public static final String ATTR_PROMOS = "Promos";
	public static final String ATTR_PRESS_RELEASE = "PressRelease";
	public static final String ATTR_USER_EMAIL = "UserEmail";
	public static final String ATTR_USER_PHONE = "UserPhone";
	public static final String ATTR_MAIL_INFO = "MailInfo";
	public static final String ATTR_TIME_ZONE = "TimeZone";
	public static final String ATTR_TIME_ZONE_DST = "TimeZoneWithDST";
	public static final String ATTR_SERVICE  = "Service";
	public static final String ATTR_HOST = "Host";
	public static final String ATTR_TELE_CONF_CALL_OUT = "TelephoneConferenceCallOut";
	public static final String ATTR_TELE_CONF_CALL_OUT_INTL = "TelephoneConferenceCallOutInternational";
	public static final String ATTR_TELE_CONF_CALL_IN = "TelephoneConferenceCallIn";
	public static final String ATTR_TELE_CONF_TOLL_FREE_CALL_IN = "TelephoneConferenceTollFreeCallIn";
	public static final String ATTR_SITE_ADMIN = "SiteAdmin";
	public static final String ATTR_VOIP = "VOIP";
	public static final String ATTR_SITE_ADMIN_VIEW_ONLY = "SiteAdminwithViewOnly";
	public static final String ATTR_LAB_ADMIN = "LabAdmin";
	public static final String ATTR_OTHER_TELECONF = "OtherTeleConferencing";
	public static final String ATTR_TELE_CONF_CALLIN_INTL = "TeleConferenceCallInInternational";
	public static final String ATTR_ATTENDEE_ONLY = "AttendeeOnly";
	public static final String ATTR_RECORDING_EDITOR = "RecordingEditor";
	public static final String ATTR_MEETING_ASSIST = "MeetingAssist";
	public static final String ATTR_MEETING_TYPE = "MeetingType";
	public static final String ATTR_LOCKED = "Locked";
	
	/**
	 * Lower-case names that appear as both key and value in createDefaultUpdateAttributeMap, so
	 * they map to WebEx elements of the same name.
	 */
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_LANGUAGE = "language";
	public static final String ATTR_LOCALE = "locale";
	public static final String ATTR_LANGUAGE_ID = "languageID";
	public static final String ATTR_VISIT_COUNT = "visitCount";
	public static final String ATTR_USER_ID = "userId";
	public static final String ATTR_PASSWORD_EXPIRES = "passwordExpires";
	public static final String ATTR_PASSWORD_DAY_LEFT = "passwordDaysLeft";
	/**
	 * Keys of the meeting-type maps built by the group branch of getObjectsMap.
	 */
	public static final String ATTR_PROD_CODE_PREFIX = "ProductCodePrefix";
	public static final String ATTR_GRP_ACTIVE = "Active";
	public static final String ATTR_GRP_DISPLAY = "DisplayName";
	public static final String ATTR_PRI_TOLL_CALL_IN_NO = "PrimaryTollCallInNumber";
	public static final String ATTR_PRI_TOLL_FREE_CALL_IN_NO = "PrimaryTollFreeCallInNumber";
	public static final String ATTR_GROUP_NAME = "GroupName";
	public static final String ATTR_MEETING_TYPE_ID = "MeetingTypeID";
	public static final String ATTR_SERVICE_TYPE = "ServiceType";
	
	
	/**
	 * WebEx element names used as values of the default attribute mapping. They name request
	 * elements in create and updateAccountDetails and, joined with the USE prefix, response
	 * elements in read and getObjectsMap.
	 */
	private static String FIRST_NAME = "firstName";
	private static String LAST_NAME = "lastName";
	private static String CATEGORY_ID = "categoryId";
	private static String EMAIL = "email";
	private static String ACTIVE = "active";
	private static String TIMEZONE_ID = "timeZoneID";
	private static String DESCRIPTION = "description";
	private static String COMPANY = "company";
	private static String WEBEXID = "webExId";
	private static String PERSONAL_URL = "personalUrl";
	private static String EXPIRATION_DATE = "expirationDate";
	private static String TIME_ZONE = "timeZone";
	private static String TIME_ZONE_WITH_DST = "timeZoneWithDST";
	private static String SERVICE = "service";
	private static String REGISTRATION_DATE = "registrationDate";

	/**
	 * Prefix for user elements in responses, e.g. the mapped name "firstName" is looked up as
	 * "use:firstName".
	 */
	private static String USE = "use:";

	/**
	 * Key under which read stores the list of the user's meeting types; update reads the current
	 * list from it before applying changes.
	 */
	private static String MEETING_TYPE = "MeetingType";

	/**
	 * Called by PagingIterator.hasNext when the current page is used up. Once stopIteration is set
	 * it returns the exhausted iterator, so hasNext reports false and the listing ends. Otherwise,
	 * for accounts, it fetches the page starting at numAccounts through getObjectsMap and makes
	 * its values the new current page. For any other object type it returns the current iterator
	 * unchanged, so meeting types form a single page.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		try {
			// Once iteration is stopped, the current page is returned as it is
			if(stopIteration) {
				// Resetting to 1 makes a later listing start from the first record again;
				// stopIteration itself is cleared only by iterate.
				numAccounts = 1 ;
				return this.it;
			}
			if("account".equals(this.objectType)){
				this.it = this.getObjectsMap().values().iterator();
			}
		} catch (Exception e) {
			// Every failure, including a ConnectorException already raised by getObjectsMap, is
			// logged and wrapped once more here.
			log.error(() -> "Aggregation failed for " + objectType + ".", e);

			throw new ConnectorException(e);
		}
		return this.it;
	}

	/**
	 * Gives the settings fields empty values so they are not null before reqString reads the
	 * configuration.
	 */
	public void init() {

		siteName			= new String();
		xmlURL				= new String();
		siteID				= new String();
		partnerID			= new String();
		webExID				= new String();
		password 			= new String();
		xmlServerURL 		= new String();
		this.siteName = new String();
	}
  /**
   * Iterator over the current page, shared by iterate, IterateNextPage and PagingIterator;
   * PagingIterator removes entries from it as it hands them out.
   */
  private Iterator<Map<String,Object>> it = null;
  /**
   * One-based number of the next record to request in the account listing; getObjectsMap advances
   * it by the count each page returns.
   */
  private int numAccounts = 1;
  /**
   * Set when the last account page has been fetched or the service reports no records;
   * IterateNextPage then ends the listing.
   */
  private boolean stopIteration = false;
  /**
   * Connector attribute name to WebEx element name, rebuilt by getActAttrMapping before each use
   * so configuration changes take effect.
   */
  private Map<String,String> actAttrMapping = null;
  /**
   * Accounts of the current page keyed by webExId; getObjectsMap replaces the map for every page.
   */
  private Map<String,Map<String,Object>> accounts = new HashMap<String,Map<String,Object>>();
  /**
   * Meeting types keyed by name, cleared and refilled by each group listing.
   */
  private Map<String,Map<String,Object>> groups = new HashMap<String,Map<String,Object>>();

  /**
   * Default constructor.
   */
  public Webex() throws Exception {
    // Only fills the settings fields with empty strings; the configuration is read later, on each
    // request, by reqString.
    init();
  }

  /**
   * Constructor.
   * @param config Connector configuration.
   * @param log Shared log object.
   */
  public Webex(ConnectorConfig config, Log log) {
    // The configuration stored by the base class is what reqString, getObjectsMap and
    // getActAttrMapping read later.
    super(config, log);
    init();
  }

  /** Closes the connector. */
  @Override
  public void close() {
  }

  /** Used to create XML request string  **/
  public StringBuffer reqString() {

    // Reads the site settings, builds the service URL, checks its host and opens a new connection
    // with output enabled and a writer on it. It returns a buffer holding the XML declaration and
    // the header. The caller appends the body and the closing serv:message tag and writes the
    // whole buffer to out. Each call replaces the previous connection and writer, so it is called
    // once per request.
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
      // The host check runs before any connection is opened, so a bad site name fails without
      // network traffic.
      validateHost(urlXMLServer.getHost());
      checkProxy();
      // Output must be enabled before getOutputStream, which otherwise throws; with output enabled
      // the HTTP connection sends the request as a POST.
      urlConnectionXMLServer.setDoOutput(true);
      out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
    } catch (MalformedURLException e) {
      // Each failure is rethrown as ConnectorException carrying only the message text; the last
      // catch takes any other exception raised while opening the connection.
      log.error(() -> "Failed with MalformedURLException", e);

      throw new ConnectorException("Failed with MalformedURLException - " + e.getMessage());
    } catch (IOException e) {
      log.error(() -> "Failed with IOException", e);
      throw new ConnectorException("Failed with IOException - " + e.getMessage());
    } catch (Exception e) {
      log.error(() -> "Failed with exception", e);
      throw new ConnectorException("Failed with exception - " + e.getMessage());
    }


    // The securityContext carries the configured account's credentials and site, which the service
    // checks on every request built from this buffer.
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

    return reqXML;

  }

  /**
   * Validates the host to make sure it is not spoofed.
   * If the host is not known, an invalid configuration exception is thrown.
   */
  private static void validateHost(String host) {

    // A host passes when it contains "webex.com" anywhere, e.g. "site1.webex.com". Otherwise
    // InvalidConfigurationException is thrown with a detail message and a suggestion to correct
    // the site name.
    if (!host.contains("webex.com")) {
      InvalidConfigurationException connectorException = new InvalidConfigurationException();
      connectorException.setDetailedError("Unknown host: " + host);
      connectorException.setPossibleSuggestion("Furnish the correct site name in the application configuration.");
      throw connectorException;
    }
  }


  /** Tests the connection. Should throw an exception on failure. */
  public void testConnection() {

    // Sends a GetUser request for the configured account itself, so a SUCCESS reply shows that the
    // URL, site and credentials all work. Failures surface as ConnectorException, from reqString,
    // from a FAILURE reply, or from reading and parsing.
    StringBuffer reqXML = reqString();

    reqXML.append("<body>\r\n");
    reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
    // The body asks for the same id that authenticates the request in the header.
    reqXML.append("<webExId>" + webExID + "</webExId>");
    reqXML.append("</bodyContent>\r\n");
    reqXML.append("</body>\r\n");
    reqXML.append("</serv:message>\r\n");

    // Log the request with the password masked
    log.diag(() -> "Request: " + reqXML.toString()
        .replace("<password>" + password + "</password>", "<password>****</password>"));

    // send request
    out.println(reqXML);
    // Closing the writer finishes the request; the reply is then read from the same connection.
    out.close();

    // read response  
    try {

      // Lines are joined without separators because readLine drops line breaks, so text that
      // spanned lines in the reply runs together.
      String line = new String("".getBytes(), "UTF-8");
      String respXML = new String("".getBytes(), "UTF-8");

      in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));

      // The whole reply is gathered before parsing, so a slow or long reply blocks here until the
      // server closes the stream.
      while ((line = in.readLine()) != null) {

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
      // With this feature the parser rejects any DOCTYPE declaration and throws SAXException,
      // which becomes a ConnectorException below.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder db = dbf.newDocumentBuilder();

      InputSource is = new InputSource();  
      is.setCharacterStream(new StringReader(respXML));
      Document doc = db.parse(is);  
      // Only the first serv:message element is read. Its serv:result text is compared with
      // FAILURE, so any other text, including "?" when the element is missing, counts as success.
      NodeList messageNodes = doc.getElementsByTagName("serv:message");  
      Element messageElement = (Element) messageNodes.item(0);

      NodeList resultNodes= messageElement.getElementsByTagName("serv:result");  
      Element resultElement = (Element) resultNodes.item(0);
      String res = getCharacterDataFromElement(resultElement);

      // The comparison ignores case; on FAILURE the serv:reason text becomes the exception
      // message.
      if("FAILURE".equalsIgnoreCase(res)) {
        NodeList reasonNodes= messageElement.getElementsByTagName("serv:reason");  
        resultElement = (Element) reasonNodes.item(0);	  
        res = getCharacterDataFromElement(resultElement);	  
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
   
   /**
    * Opens urlConnectionXMLServer for the current urlXMLServer, through the proxy ConnectorProxy
    * returns for that URL or directly when it returns null. urlXMLServer must be set first. The
    * cast holds for https URLs, whose connections are HttpsURLConnection, a subclass of
    * HttpURLConnection.
    */
   private void checkProxy() throws IOException {
	   ConnectorProxy connectorProxy = new ConnectorProxy();
		Proxy proxy = connectorProxy.getProxy(urlXMLServer);
		if (proxy != null)
			urlConnectionXMLServer = (HttpURLConnection)urlXMLServer.openConnection(proxy);
		else
			urlConnectionXMLServer = (HttpURLConnection)urlXMLServer.openConnection();
}
    
    /**
     * Clears the lock flag of a user by sending SetUser with lockAccount false. A FAILURE reply or
     * an I/O or parse error is thrown as ConnectorException; otherwise the Committed result is
     * returned.
     */
    @Override
    public Result unlock(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException 
    {
        Result result = new Result(Result.Status.Committed);
        String encodedIdentifier = null;
        try {
            // The identifier is turned into UTF-8 bytes and back with the platform default
            // charset; on a platform whose default is UTF-8 the string is unchanged.
            encodedIdentifier = new String( nativeIdentifier.getBytes("UTF-8") );
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice; if it
            // were, a Failed result is returned before any request is made.
            log.error(() -> "Unlock account failed while endcode the nativeIdentifier", e);
            result.fail("Unsupported Encoding");
            result = new Result(Result.Status.Failed);
            return result;
        }
        // reqString opens the connection this request is sent on, so it must come before anything
        // is written to out.
        StringBuffer requestBuf = reqString();
        requestBuf.append("<body>\r\n");
        requestBuf.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
        // Escape XML markup characters so the identifier cannot alter the request structure
        requestBuf.append("<webExId>" + encodedIdentifier.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</webExId>\r\n");
        requestBuf.append("<security>\r\n");
        // Sending false for lockAccount is what unlocks the account; no other user field is part
        // of the request.
        requestBuf.append("<lockAccount>false</lockAccount>\r\n");
        requestBuf.append("</security>\r\n");
        requestBuf.append("</bodyContent>\r\n");
        requestBuf.append("</body>\r\n");
        requestBuf.append("</serv:message>\r\n");
        log.diag(() -> "Request: " + maskPassword(requestBuf));
        // The request goes out here; reading the input stream afterwards obtains the reply.
        out.println(requestBuf);
        out.close();
        
        try {
        	String iLine = new String("".getBytes(), "UTF-8");
    		String responseString = new String( "".getBytes(), "UTF-8" );
			in = new BufferedReader
            (new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));

            while ((iLine = in.readLine()) != null) {
            responseString += iLine;    
            }
            
			in.close();
    		responseString = URLDecoder.decode(responseString, "UTF-8");
    		
    		// Create the XML parser and parse the response
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
    		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	InputSource is = new InputSource();
        	is.setCharacterStream(new StringReader(responseString));
        	Document doc = db.parse(is);
        	
        	// Get the message node and its children
    		NodeList messageNode = doc.getElementsByTagName("serv:message");
    		// The first serv:message element holds serv:result and, on failure, serv:reason.
    		Element element = (Element)messageNode.item(0);
    		NodeList resultNode = element.getElementsByTagName("serv:result");
    		Element resultElement = (Element)resultNode.item(0);
    		
    		String resultValue = getCharacterDataFromElement(resultElement);
    		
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
        
        // Reached only when the reply was not FAILURE, so the result is still Committed.
        return result;
    }
    
    @Override
    public List<Feature> getSupportedFeatures(String objectType) {
        // Every Feature value is reported for every object type, groups included.
        return Arrays.asList(Feature.values());
    }
    

    @Override
    public List<String> getSupportedObjectTypes() {
        // The base list gets "group" and "account" added, so it must be mutable.
        List<String> objects = super.getSupportedObjectTypes();
        objects.add("group");
        objects.add("account");
        return objects;
    }
	
	/**
     * Returns the objects of the current object type in a Java Map:
     * for accounts the next page (starting at numAccounts, sized by
     * the configured pageSize) keyed by WebEx ID, otherwise the
     * meeting types keyed by their name.
     * 
     * @return java.util.Map
     */
    private Map<String, Map<String, Object>> getObjectsMap()
    {
        // Accounts are gathered in two stages: a LstsummaryUser request lists one page of
        // webExIds, then a GetUser request per id, each on its own new connection, supplies the
        // attributes. Any other object type is treated as a meeting-type listing.
        if ("account".equals(objectType))
        {
        	// A fresh map per call means a page holds only its own accounts.
        	accounts = new HashMap<String, Map<String, Object>>();
        	int total = 0;
        	
        	String pageSize = " ";
        	
        	// The configured page size is inserted as text into maximumNum; a missing value
        	// appears in the request as "null".
        	pageSize = config.getString("pageSize");
        	
        	String disabled = "";
        	//GET ALLACCOUNTS for deciding iterator//
        	StringBuffer reqXML = reqString();
        	reqXML.append("<body>\r\n");
        	reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.LstsummaryUser\">\r\n");
        	disabled = config.getString("disabled");
        	// Boolean.valueOf is true only for "true" in any case; null or any other text keeps
        	// the filter, so only ACTIVATED users are listed unless disabled is "true".
        	Boolean dis =  Boolean.valueOf(disabled);
        	if(!dis) {
        		reqXML.append("<use:active>ACTIVATED</use:active>\r\n");
        	}
        	reqXML.append("<listControl>\r\n");
        	// The first page starts at 1, where numAccounts starts (records count from 1). Each
        	// later call continues from the running count.
        	reqXML.append("<serv:startFrom>" + this.numAccounts + "</serv:startFrom>\r\n");
        	reqXML.append("<serv:maximumNum>" + pageSize + "</serv:maximumNum>\r\n");
        	// Ordering by UID ascending gives each record a fixed position, which startFrom relies
        	// on when it continues from the previous page.
        	reqXML.append("<serv:listMethod>AND</serv:listMethod>\r\n");
        	reqXML.append("</listControl>\r\n");
        	reqXML.append("<order>\r\n");
		    reqXML.append("<orderBy>UID</orderBy>\r\n");
		    reqXML.append("<orderAD>ASC</orderAD>\r\n");
		    reqXML.append("</order>\r\n");
		    reqXML.append("</bodyContent>\r\n");
		    reqXML.append("</body>\r\n");
		    reqXML.append("</serv:message>\r\n");
        	
		    StringBuffer effectiveFinalRequest = reqXML;
            log.diag(() -> "Request: " + maskPassword(effectiveFinalRequest));
		    // The summary request uses the connection reqString opened; the GetUser requests below
		    // each open their own.
		    out.println(reqXML);
        	out.close();
        	
        	String line = "";
			String respXML = "";
    		NodeList nodes;
        	try 
        	{ 
        		in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream()));
                while ((line = in.readLine()) != null) 
                {
                	respXML = respXML + line;
                }
                in.close();
                
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Only external entity resolution is turned off here; a DOCTYPE in the reply is
                // still accepted.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(respXML));

                Document doc = db.parse(is);
                nodes = doc.getElementsByTagName("serv:message");
                // The first serv:message element holds the result, the reason and the paging
                // counts read below.
                Element element = (Element) nodes.item(0);
                
                NodeList name = element.getElementsByTagName("serv:result");
                Element lines = (Element) name.item(0);
                final String rest =  getCharacterDataFromElement(lines);
                log.diag(() -> "Respone: " + rest);
                if("FAILURE".equalsIgnoreCase(rest))
                {
                	name = element.getElementsByTagName("serv:reason");
                	lines = (Element) name.item(0);
                	String res =  getCharacterDataFromElement(lines);
                	// A FAILURE whose reason is exactly "Sorry, no record found", ignoring case,
                	// marks the end of the data: stopIteration is set and the empty map is
                	// returned. Any other reason aborts the listing.
                	if(res.equalsIgnoreCase("Sorry, no record found")) {
                		stopIteration = true;
                	}
                	else {
                		log.error(() -> "Account Aggregation failed with error" + res);
                		throw new ConnectorException("Account Aggregation failed with error - " + res);
                	}
                } else
                {
                	// The mapping and schema are loaded only on success; the mapped extras below
                	// are added just for attributes named in the account schema.
                	getActAttrMapping();  
                	schema = config.getSchema("account");
                    List accountSchemaAttributes = null;
                    if (schema != null) 
                    {
                    	accountSchemaAttributes = schema.getAttributeNames();
                    }
                	name = element.getElementsByTagName("serv:total");
                	lines = (Element) name.item(0);
                	// serv:total is the number of matching users and serv:returned the size of
                	// this page. If either is missing its text is "?", and Integer.valueOf then
                	// throws NumberFormatException, which none of the catches below handle.
                	Integer numb = Integer.valueOf(getCharacterDataFromElement(lines));
                	total = numb.intValue();
                	name = element.getElementsByTagName("serv:returned");
                	lines = (Element) name.item(0);
                	numb = Integer.valueOf(getCharacterDataFromElement(lines));
                	// numAccounts is the number of the next record. With a total of 250 and a
                	// pageSize of 100, the pages start at 1, 101 and 201; the third page brings it
                	// to 251 > 250 and sets stopIteration.
                	this.numAccounts = this.numAccounts + numb.intValue();
                	if(this.numAccounts > total) {
                		stopIteration = true; 
                	}
                	// Each use:user element of the summary supplies one webExId for a GetUser
                	// request.
                	nodes = doc.getElementsByTagName("use:user");
            	  String line1 = "";
            	  String webID = "";
            	  BufferedReader in = null;
            	  DocumentBuilderFactory dbfg  = null;
                  DocumentBuilder dbg = null;	 
                  InputSource isg = null;
                  Document docg = null;
                  NodeList node = null;
                  NodeList titles = null;
                  Map acct =null;
                  Element  liness = null;
            	// Users are fetched one at a time in the order the summary lists them, so a page
            	// of n users costs n further requests.
            	for(int x = 0; x < nodes.getLength() ; x++) {
            		element = (Element) nodes.item(x);
            		name = element.getElementsByTagName("use:webExId");
            		lines = (Element) name.item(0);
            		webID =  getCharacterDataFromElement(lines);
            		final String effectiveFinalWebId = webID;
            		log.debug(() -> "WebExID: " + effectiveFinalWebId);
            		String requestedWebExID = null;
    				// Only the ampersand is escaped for the request, e.g. "a&b" becomes "a&amp;b";
    				// requestedWebExID stays null otherwise and the raw id is sent.
    				if (webID.contains("&")) {
    					requestedWebExID = webID.replaceAll("&", "&amp;");
    					final String effectiveFinalrequestedWebExID = requestedWebExID;
    					log.debug(() -> "WebExID after replacing special character: "	+ effectiveFinalrequestedWebExID);
    				}
    				
					//Get specific User for webID//
					reqXML = new StringBuffer();
					reqXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
                	reqXML.append("<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
                	reqXML.append("xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\"");
                	reqXML.append(" xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service\">\r\n");
                	reqXML.append("<header>\r\n");
                	reqXML.append("<securityContext>\r\n");
                	reqXML.append("<webExID>" + this.webExID + "</webExID>\r\n");
                    reqXML.append("<password>" + this.password + "</password>\r\n");
                    reqXML.append("<siteName>" + this.siteName + "</siteName>\r\n");
                    reqXML.append("<partnerID>" + this.partnerID + "</partnerID>\r\n");
                    reqXML.append("</securityContext>\r\n");
                    reqXML.append("</header>\r\n");
                    reqXML.append("<body>\r\n");
                    reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
                    // The escaped id is preferred whenever it was set; the map below is still
                    // keyed by the unescaped id.
                    if (Util.isNotNullOrEmpty(requestedWebExID)) {
    					reqXML.append("<webExId>" + requestedWebExID + "</webExId>");
    				} else {
    					reqXML.append("<webExId>" + webID	+ "</webExId>");
    				}
                    reqXML.append("</bodyContent>\r\n");
                    reqXML.append("</body>\r\n");
                    reqXML.append("</serv:message>\r\n");
                    
                    StringBuffer effectiveFinalRequestSingleUser = reqXML;
                    // the password is masked before the request is logged
                    log.diag(() -> "Request: " + effectiveFinalRequestSingleUser.toString()
                            .replace("<password>" + password + "</password>", "<password>****</password>"));	
                    // The earlier connection was used up by its own request, so each user needs a
                    // new connection to the same URL, whose host reqString already checked.
                    this.urlXMLServer = new URL(xmlServerURL);
                	checkProxy();
                	this.urlConnectionXMLServer.setDoOutput(true);
                	this.out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
                	out.println(reqXML);
                	out.close();
                	in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
                	line1 = new String("".getBytes(), "UTF-8");
                    respXML = new String("".getBytes(), "UTF-8");
                	// The GetUser reply is read as UTF-8 and parsed without URL decoding.
                	while ((line1 = in.readLine()) != null) {   
            	          respXML = respXML + line1;
            	     }
                	in.close();
                	
                    dbfg = DocumentBuilderFactory.newInstance();
                    dbfg.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbfg.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbg = dbfg.newDocumentBuilder();
                    isg = new InputSource();
                    isg.setCharacterStream(new StringReader(respXML));

                    docg = dbg.parse(isg);
                    node = docg.getElementsByTagName("serv:message");
                    element =  (Element) node.item(0);
                    name = element.getElementsByTagName("serv:result");
            		lines =  (Element) name.item(0);
            		// A FAILURE for any single user aborts the whole page with ConnectorException.
            		if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines)))
            		{
            			name = element.getElementsByTagName("serv:reason");
                    	lines =  (Element) name.item(0);
                    	String  res =  getCharacterDataFromElement(lines);
                    	log.error(() -> "Account Aggregation failed with error " + res);
            			throw new ConnectorException("Account Aggregation (Get User) failed with error - "+ res );
            		} else {
            			// A new map per user; node lists the serv:message elements of this reply,
            			// normally one.
            			acct =  new HashMap<String, Object>();
            			for (int y = 0; y < node.getLength(); y++)
        				{
            				Element elements =  (Element) node.item(y);
            				// Each attribute is the first element with that tag anywhere under the
            				// message, stored only when present, so absent elements leave no key.
            				titles = elements.getElementsByTagName("use:webExId");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("WebexID", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:firstName");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("FirstName", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:lastName");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("LastName", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:email");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Email", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:registrationDate");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("RegistrationDate", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:lockAccount");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					// The lock flag is stored under both "*locked*" and "Locked" with
            					// the same text.
            					acct.put("*locked*", getCharacterDataFromElement(liness));
            					acct.put("Locked", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:active");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					String act= getCharacterDataFromElement(liness);
            					// A DEACTIVATED user, compared ignoring case, gets "*disabled*"
            					// set to true and no Active key; any other value is stored under
            					// Active.
            					if(act.equalsIgnoreCase("DEACTIVATED")) {
            						acct.put("*disabled*",  true);
            					} else {
            						acct.put("Active", getCharacterDataFromElement(liness));
            					}
            				}
            				titles = elements.getElementsByTagName("use:timeZoneID");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TimezoneID", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:company");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Company", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:description");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Description", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:categoryId");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("CategoryID", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("com:addressType");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("AddressType", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("com:country");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Country", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("com:phone");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					// Commas are removed from phone numbers, e.g. "1,555,0100" becomes
            					// "15550100"; the same applies to mobile, fax and pager below.
            					String phone = getCharacterDataFromElement(liness);
            					acct.put("Phone", phone.replace(",", ""));
            				}
            				titles = elements.getElementsByTagName("com:mobilePhone");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					String mob = getCharacterDataFromElement(liness);
            					acct.put("MobilePhone", mob.replace(",", ""));
            				}
            				titles = elements.getElementsByTagName("com:fax");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					String fax = getCharacterDataFromElement(liness);
            					acct.put("Fax", fax.replace(",", ""));
            				}
            				titles = elements.getElementsByTagName("use:pager");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					String pag = getCharacterDataFromElement(liness);
            					acct.put("Pager", pag.replace(",", ""));
            				}
            				titles = elements.getElementsByTagName("use:personalUrl");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("PersonalURL", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:expirationDate");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("ExpirationDate", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:prodAnnounce");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Prod/ServiceAnnouncement", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:trainingInfo");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TrainingInfo", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:electronicInfo");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("ElectronicInfo", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:promos");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Promos", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:press");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("PressRelease", getCharacterDataFromElement(liness));
            				}
            				// use:email is read a second time, so Email and UserEmail carry the
            				// same value.
            				titles = elements.getElementsByTagName("use:email");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("UserEmail", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:phone");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("UserPhone", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:mail");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("MailInfo", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:meetingType");
            				// Every use:meetingType element is collected in order into one list
            				// under MeetingType; with none present the key is left out.
            				int no = titles.getLength();
            				if (no > 0)
            				{
            					List meet = new ArrayList();
            					for (int p = 0; p < no; p++)
            					{
            						liness = (Element) titles.item(p);
            						if (liness != null)
            							meet.add(getCharacterDataFromElement(liness));
            					}
            					acct.put("MeetingType", meet);
            				}
            				titles = elements.getElementsByTagName("use:timeZone");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TimeZone", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:timeZoneWithDST");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TimeZoneWithDST", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:service");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Service", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:host");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("Host", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:teleConfCallOut");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TelephoneConferenceCallOut", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:teleConfCallOutInternational");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TelephoneConferenceCallOutInternational", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:teleConfCallIn");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TelephoneConferenceCallIn", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:teleConfTollFreeCallIn");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TelephoneConferenceTollFreeCallIn", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:siteAdmin");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("SiteAdmin", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:voiceOverIp");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("VOIP", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:roSiteAdmin");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("SiteAdminwithViewOnly", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:labAdmin");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("LabAdmin", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:otherTelephony");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("OtherTeleConferencing", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:teleConfCallInInternational");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("TeleConferenceCallInInternational", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:attendeeOnly");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("AttendeeOnly", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:recordingEditor");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("RecordingEditor", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:meetingAssist");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					acct.put("MeetingAssist", getCharacterDataFromElement(liness));
            				}
            				
            				// Each mapping entry whose key is an account schema attribute reads
            				// the element use:<value>. A key that is also one of the fixed names
            				// above, such as FirstName, has its value replaced by this lookup.
            				Iterator iterator = actAttrMapping.entrySet().iterator();
            			    while (iterator.hasNext())
            			    {
            			      Map.Entry entrySet = (Map.Entry)iterator.next();
            			      // accountSchemaAttributes stays null when no account schema is
            			      // configured, and then no mapped attributes are added.
            			      if (accountSchemaAttributes != null && accountSchemaAttributes.contains(entrySet.getKey()))
            			      {
            			        titles = elements.getElementsByTagName(USE + (String)entrySet.getValue());
            			        liness = (Element)titles.item(0);
            			        if (liness != null) {
            			          acct.put((String)entrySet.getKey(), getCharacterDataFromElement(liness));
            			        }
            			      }
            			    }
				           // The map is empty only when none of the looked-up elements exist; such
				           // users are logged and left out of the page.
				           if(acct.isEmpty())
				           {
				        	   final String efectiveFinalwebID = webID;
				        	   log.warn(() -> "Skipping the account " + efectiveFinalwebID);
				           } else
				           {
				        	   // Keyed by the id from the summary; a repeated id keeps the last
				        	   // map.
				        	   accounts.put(webID, acct);         
				           } 
        				}
            		 }
            	}
                }
            	    
        	}catch(IOException e) {
        	    log.error(() -> "Account Aggregation failed with IOException", e);
        		throw new ConnectorException("Account Aggregation failed with IOException - "+ e.getMessage());
        	} catch(ParserConfigurationException e) {
        		log.error(() -> "Account Aggregation failed with ParserConfigurationException", e);
        		throw new ConnectorException("Account Aggregation failed with ParserConfigurationException - "+ e.getMessage());
        	} catch(SAXException e) {
        		log.error(() -> "Account Aggregation failed with SAXException", e);
        		throw new ConnectorException("Account Aggregation failed with SAXException - "+ e.getMessage());
        	}
            // Also returned empty when the service reported no records.
            return accounts;
        }
        else
        {
        	// Lists meeting types from the first with at most 10 per request, and no later page is
        	// requested, so at most 10 meeting types are returned.
        	StringBuffer reqXML = reqString();
        	reqXML.append("<body>\r\n");
        	reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.meetingtype.LstMeetingType\">");
        	reqXML.append("<listControl>");
        	reqXML.append("<startFrom>" + 1 +"</startFrom>");
        	reqXML.append("<maximumNum>" + 10 +"</maximumNum>");
        	reqXML.append("<listMethod>OR</listMethod>");
        	reqXML.append("</listControl>");
        	reqXML.append("</bodyContent>\r\n");
        	reqXML.append("</body>\r\n");
        	reqXML.append("</serv:message>\r\n");
        	
        	StringBuffer effectiveFinalRequest = reqXML;
            log.diag(() -> "Request: " + maskPassword(effectiveFinalRequest));
        	out.println(reqXML);
        	out.close();
        	
            try 
            { 
            	// A local reader is used here, so the in field keeps its previous value.
            	BufferedReader in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
            	String line = new String("".getBytes(), "UTF-8");
            	String respXML = new String("".getBytes(), "UTF-8");
            	NodeList nodes;
                while ((line = in.readLine()) != null) 
                {   
                   respXML = respXML + line;
             	}
                in.close();
                
                // This reply is URL-decoded before parsing, so "%26" becomes "&" and "+" becomes a
                // space.
                respXML = URLDecoder.decode(respXML, "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(respXML));

                // Parse errors, including malformed replies, leave through the SAXException catch
                // below as ConnectorException.
                Document doc = db.parse(is);
                nodes = doc.getElementsByTagName("serv:message");
                Element element =  (Element) nodes.item(0);
                NodeList name = element.getElementsByTagName("serv:result");
        		Element lines =  (Element) name.item(0);
        		if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines)))
        		{
        			name = element.getElementsByTagName("serv:reason");
        			lines =  (Element) name.item(0);
        			final String res =  getCharacterDataFromElement(lines);
                	log.error(() -> "Group Aggregation failed with error" + res);
        			throw new ConnectorException("Group Aggregation failed with error " + res );
        		} else {
        			
        			groups.clear();
        			Map grp = null;
        			// Each mtgtype:meetingType element becomes one map. Fields are read without a
        			// presence check, so a missing one is stored as "?".
        			nodes = doc.getElementsByTagName("mtgtype:meetingType");
        			String gName = "";
        			NodeList title = null;
        			for(int i= 0; i < nodes.getLength(); i++) {
				        grp =  new HashMap<String, Object>();
				        element =  (Element) nodes.item(i);
				        element.getTagName();
				        name = element.getElementsByTagName("mtgtype:productCodePrefix");
	        			lines =  (Element) name.item(0);
	        			grp.put("ProductCodePrefix", getCharacterDataFromElement(lines));
	        			
	        			title  = element.getElementsByTagName("mtgtype:active");
            			lines =  (Element) title.item(0);
            			grp.put("Active", 	getCharacterDataFromElement(lines));
            			
            			title  = element.getElementsByTagName("mtgtype:name");
            			lines =  (Element) title.item(0);
            			// The name read here is also the key under which the map is stored below.
            			gName = getCharacterDataFromElement(lines); 
            			grp.put("GroupName",  gName);
            			
            			title  = element.getElementsByTagName("mtgtype:displayName");
            			lines =  (Element) title.item(0);
            			grp.put("DisplayName",  getCharacterDataFromElement(lines));
            			
            			title  = element.getElementsByTagName("mtgtype:primaryTollCallInNumber");
            			lines =  (Element) title.item(0);
            			grp.put("PrimaryTollCallInNumber",  getCharacterDataFromElement(lines));
            			
            			title  = element.getElementsByTagName("mtgtype:primaryTollFreeCallInNumber");
            			lines =  (Element) title.item(0);
            			grp.put("PrimaryTollFreeCallInNumber",  getCharacterDataFromElement(lines));
            			
            			title  = element.getElementsByTagName("mtgtype:meetingTypeID");
            			lines =  (Element) title.item(0);
            			grp.put("MeetingTypeID", 	getCharacterDataFromElement(lines));
            			
            			title  = element.getElementsByTagName("mtgtype:serviceType");
            			lines =  (Element) title.item(0);
            			grp.put("ServiceType", 	getCharacterDataFromElement(lines));
            			
                        // Meeting types are keyed by name, and a repeated name overwrites the
                        // earlier one. groups is cleared before each listing, so only the
                        // current meeting types are returned.
                        groups.put(gName, grp);
               	   }
        	   } 
		    }catch(IOException e) {
		    	log.error(() -> "Account Group Aggregation failed with IOException", e);
		    	throw new ConnectorException("Account Group Aggregation failed with IOException - "+ e.getMessage());
		} catch(ParserConfigurationException e) {
			log.error(() -> "Account Group Aggregation failed with ParserConfigurationException", e);
			throw new ConnectorException("Account Group Aggregation failed with ParserConfigurationException - "+ e.getMessage());
		} catch(SAXException e) {
			log.error(() -> "Account Group Aggregation failed with SAXException", e);
			throw new ConnectorException("Account Group Aggregation failed with SAXException - "+ e.getMessage());
		}
    	return groups;
    }
    
   }
	
	/**
	 * Escapes the five XML special characters so values cannot break the request markup, e.g. "a<b
	 * & c" becomes "a&lt;b &amp; c". A null input returns null.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Every character is examined once, so nothing is escaped twice; an input of "&lt;"
			// becomes "&amp;lt;".
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns the request text with the content of every password element replaced by asterisks.
	 */
	private static String maskPassword(CharSequence request) {
		// "(?s)" lets "." match line breaks, and the lazy ".*?" stops at the nearest closing tag.
		// A request holding two password elements, the header's and a new one in the body, has
		// each masked separately while the text between them stays visible.
		return request.toString().replaceAll("(?s)<password>.*?</password>", "<password>****</password>");
	}

	//Create
	@connector.common.logging.TracingAnnotation("[Connector:Webex]")
	public Result create(String nativeIdentifier1, List<Item> items) 
		   throws ConnectorException, ObjectAlreadyExistsException {
		
		
		
		// Builds a CreateUser request from the items. Named privilege, password and room items go
		// into fixed elements, and every item with a mapping in actAttrMapping also becomes an
		// element named by that mapping. On success the meeting types are set through addConCreate
		// and the stored account is read back into the result; each of these steps opens its own
		// connection.
		Result result = new Result(Result.Status.Committed);
		// The mapping is rebuilt so configuration changes apply to this request.
		getActAttrMapping();
		String nativeIdentifier="";
		try {
			// The same charset round trip as in unlock; the converted id is used in the request
			// and for the final read.
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
						
			List<String> grp=new ArrayList<String>();
			// Unset values keep these defaults: most are a single space, so their elements are
			// still sent holding one space, while otherTele defaults to an empty string.
			String pwd=" ";
			String accType=" ";
			String welMsg=" ";
			String headerImage=" ";
			StringBuffer requestedItem=new StringBuffer();
			
			
			
			String tcco=" ";
			String tccoi=" ";
			String tcci=" ";
			String tctfci=" ";
			String voip=" ";
			String labAdmin=" ";
			String otherTele="";
			String recordingEdit=" ";
			String tccin=" ";
					
			
			// Item names are compared ignoring case, and a later item with the same name
			// overwrites an earlier one.
			for (Item item : items) {
			
				final String attr ;
				final String value;
						 
				// A single string adds one meeting type; any other value is cast to a list that
				// replaces those gathered so far.
				if (item.getName().equalsIgnoreCase("MeetingType")) {
					if(item.getValue() instanceof String){
						grp.add((String)item.getValue());
					}
					else
					 grp = (List<String>)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("*password*"))){
					pwd=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("TelephoneConferenceCallOut"))) {
					tcco=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("TelephoneConferenceCallOutInternational"))){
					tccoi=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("TelephoneConferenceCallIn"))){
					tcci=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("TelephoneConferenceTollFreeCallIn"))){
					tctfci=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("VOIP"))) {
					voip=(String)item.getValue();
				}
				// AccountType picks the privilege flags written below.
				if ((item.getName().equalsIgnoreCase("AccountType"))){
					accType=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("LabAdmin"))) {
					labAdmin=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("OtherTeleConferencing"))){
					otherTele=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("TeleConferenceCallInInternational"))){
					tccin=(String)item.getValue();
				}
				if ((item.getName().equalsIgnoreCase("RecordingEditor"))) {
					recordingEdit=(String)item.getValue();
				}
				// The welcome message is taken only when non-null, after the same charset round
				// trip as the identifier.
				if ((item.getName().equalsIgnoreCase("WelcomeMessage")) && item.getValue()!=null){
					welMsg=new String(((String)item.getValue()).getBytes("UTF-8"));
				}
				if ((item.getName().equalsIgnoreCase("HeaderImageBranding"))){
					headerImage=(String)item.getValue();
				}
				

			
				// Items with a mapping become elements named by it, e.g. FirstName "Ann" gives
				// "<firstName>Ann</firstName>". The value is cast to String, so a non-string value
				// raises ClassCastException, which the last catch turns into ConnectorException; a
				// null value adds nothing.
				if ((actAttrMapping.get(item.getName()) !=null)) {
					attr = actAttrMapping.get(item.getName());
					value = (String)item.getValue();
					log.debug(() -> "Requested user attribute " + attr + " and its value is " + value);
					if (attr != null && value != null){
							requestedItem = requestedItem.append("<" + attr + ">" + escapeXml(value) + "</" +attr + ">\r\n");
					}
				}
			}
			 
			// reqString runs only after all items are read, so the connection opens just before
			// the request is written.
			final StringBuffer reqXML = reqString();
			
	        reqXML.append("<body>\r\n");
	        reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.CreateUser\">\r\n");
	        // Mapped attribute elements precede webExId in the body.
	        reqXML.append(requestedItem);
	        reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
	        // The password from the "*password*" item is escaped for element text; when none was
	        // given the element holds a single space.
	        reqXML.append("<password>" + escapeXml(pwd) + "</password>\r\n");
	        reqXML.append("<privilege>\r\n");
	   
	        // Host, SiteAdmin and SiteAdminWithViewOnly, compared ignoring case, each add one role
	        // flag. AttendeeOnly adds attendeeOnly and drops labAdmin; any other account type adds
	        // no role flag.
	        if(accType.equalsIgnoreCase("Host")){
	        	reqXML.append("<host>true</host>\r\n");
	        }
	        else if(accType.equalsIgnoreCase("SiteAdmin")){
	        	reqXML.append("<siteAdmin>true</siteAdmin>\r\n");
	        }
	        else if(accType.equalsIgnoreCase("SiteAdminWithViewOnly")){
	        	reqXML.append("<roSiteAdmin>true</roSiteAdmin>\r\n");
	        }

	        // The telephony and editor flags are always sent, holding either the item value or the
	        // default.
	        reqXML.append("<teleConfCallOut>"+escapeXml(tcco)+"</teleConfCallOut>\r\n");
	        reqXML.append("<teleConfCallOutInternational>"+escapeXml(tccoi)+"</teleConfCallOutInternational>\r\n");
	        reqXML.append("<teleConfCallIn>"+escapeXml(tcci)+"</teleConfCallIn>\r\n");
	        reqXML.append("<teleConfTollFreeCallIn>"+escapeXml(tctfci)+"</teleConfTollFreeCallIn>\r\n");
	        reqXML.append("<voiceOverIp>"+escapeXml(voip)+"</voiceOverIp>\r\n");
	        if(!accType.equalsIgnoreCase("AttendeeOnly")){
	        reqXML.append("<labAdmin>"+escapeXml(labAdmin)+"</labAdmin>\r\n"); // not when attendee only
	        }
	        reqXML.append("<otherTelephony>"+escapeXml(otherTele)+"</otherTelephony>\r\n");
	        reqXML.append("<teleConfCallInInternational>"+escapeXml(tccin)+"</teleConfCallInInternational>\r\n");
	        if(accType.equalsIgnoreCase("AttendeeOnly")){
	        reqXML.append("<attendeeOnly>true</attendeeOnly>\r\n");
	        }
	        reqXML.append("<recordingEditor>"+escapeXml(recordingEdit)+"</recordingEditor>\r\n");
	        reqXML.append("</privilege>\r\n");
	        // New users are always created ACTIVATED.
	        reqXML.append("<active>ACTIVATED</active>\r\n");
	        reqXML.append("<personalMeetingRoom>\r\n");
	        // welMsg defaults to a single space, so a welcomeMessage element is sent unless the
	        // item held an empty string.
	        if(!welMsg.equals("")){
	        reqXML.append("<welcomeMessage>"+escapeXml(welMsg)+"</welcomeMessage>\r\n");
	        }
	        // Branding is sent only when the value is "true", ignoring case.
	        if(headerImage.equalsIgnoreCase("true")){
	        reqXML.append("<headerImageBranding>"+headerImage+"</headerImageBranding>\r\n");
	        }
	        
	        reqXML.append("</personalMeetingRoom>\r\n");
	        reqXML.append("</bodyContent>\r\n");
	        reqXML.append("</body>\r\n");
	        reqXML.append("</serv:message>\r\n");
	        out.println(reqXML);
	        out.close();
			
			
			// The reply is read before the request is logged, so the diagnostic entry follows the
			// network round trip.
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8"); 
			
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				respXML += line;
				}
			final StringBuffer effectiveFinalRequest = reqXML;
			// passwords are masked before the request is logged
			log.diag(() ->"Request: " + effectiveFinalRequest.toString()
					.replaceAll("(?s)<password>.*?</password>", "<password>****</password>"));	
			in.close();
			
			respXML=URLDecoder.decode(respXML,"UTF-8");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			// Only the first serv:message element is consulted for the result.
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element = (Element) nodes.item(0);
			
		    NodeList name = element.getElementsByTagName("serv:result");
			Element lines = (Element) name.item(0);
			String errrorMessage=null;
		  		 
			// On FAILURE the Failed result is discarded by the throw; the reason text becomes the
			// exception message.
			if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
				 name = element.getElementsByTagName("serv:reason");
				 lines = (Element) name.item(0);
				 result = new Result(Result.Status.Failed);
				 errrorMessage=getCharacterDataFromElement(lines);
				 final String errMSG=errrorMessage;
				 log.error(() -> "Create Account failed with error "+errMSG );
				throw new ConnectorException("Create account failed with error - "+getCharacterDataFromElement(lines));
			 }
			else {
				// Meeting types are assigned only after the user exists, in a separate SetUser
				// request; an empty list still sends an empty meetingTypes element.
				addConCreate(nativeIdentifier, grp);
			}
			
			
		 }
		 catch (IOException e) {
			 log.error(() -> "Create account failed with IOException", e); 
			 throw new ConnectorException("Create account failed with IOException - "+e.getMessage());
		 }
		 catch (ParserConfigurationException  e) {
				log.error(() -> "Create account failed with ParserConfigurationException", e); 
			 throw new ConnectorException("Create account failed with ParserConfigurationException - "+e.getMessage());
		 }
		 catch (SAXException e) {
			 log.error(() -> "Create account failed with SAXException", e); 
			 throw new ConnectorException("Create account failed with SAXException - "+e.getMessage());
		 }
		 catch (Exception e) {
			 log.error(() -> "Create account failed with Exception", e); 
			 throw new ConnectorException("Create account failed with exception - "+e.getMessage());
		
		 }
		
		// read opens another connection and returns the account as now stored; it throws
		// ObjectNotFoundException if the service does not find it.
		Map<String, Object> resultMap = read(nativeIdentifier);
		if(resultMap != null) {
			result.setObject(resultMap);
		}
		return result;
	}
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
		// Sends SetUser with a meetingTypes element listing every entry of group, escaped, on a
		// new connection from reqString. It throws ConnectorException when the reply is FAILURE or
		// cannot be read or parsed.
		try {
			StringBuffer reqXML = reqString();
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
			reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
			reqXML.append("<meetingTypes>\r\n");
			// Entries keep the order of the list.
			for (int i = 0; i < group.size(); i++) {
				reqXML.append("<meetingType>" + escapeXml(group.get(i)) + "</meetingType>\r\n");
			}
			reqXML.append("</meetingTypes>\r\n");
			reqXML.append("</bodyContent>\r\n");
			reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");

			final StringBuffer effectiveFinalRequest = reqXML;
			log.diag(() -> "Request: " + maskPassword(effectiveFinalRequest));

			out.println(reqXML);
			out.close();

			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");
			// A local reader is used, so the in field is not changed by this request.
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
			// Entity references are also left unexpanded, alongside the two features above.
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


	//////////////////////////////////////////////////////////////////////////
	//
	// ManagedResource interface methods
	//
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Read the account with the specified name.
	 *
	 * @param nativeIdentifier1  The name of the account to read.
	 *
	 * @return A Map of key-value pairs that represent the object attributes.
	 *
	 * @throws ObjectNotFoundException  If the object was not found.
	 * @throws InvalidRequestException  If the operation is invalid.
	 * @throws ConnectorException       For all other exceptions.
	 */
	public Map<String, Object> read(String nativeIdentifier1) throws ConnectorException,
	ObjectNotFoundException {
		// Reading is supported only for accounts; a group request is rejected with
		// InvalidRequestException before any connection is opened.
		if ("group".equals(getObjectType())) 
		{
			throw new InvalidRequestException (
				"[ Error details ] Operation is not applicable.");
		}
		// Filled from a GetUser reply; a user that is not found raises ObjectNotFoundException
		// instead of returning an empty map.
		Map acct = new HashMap();
		getActAttrMapping();
		// The account schema decides which extra mapped attributes are read at the end.
		schema = config.getSchema("account");
		List accountSchemaAttributes = null;
		if(schema != null){
			accountSchemaAttributes = schema.getAttributeNames();
		}

		try{
			// The request is written in this first try and the reply read in the second, both on
			// the connection reqString opens.
			String nativeIdentifier = new String(nativeIdentifier1
					.getBytes("UTF-8"));
			

			// Webex request
			StringBuffer reqXML = reqString();
			{
				reqXML.append("<body>\r\n");
				reqXML
				.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
				// The ampersand has to be escaped before the angle brackets. Otherwise the "&"
				// inside "&lt;" and "&gt;" would be escaped again. For example, "a<b&c" becomes
				// "a&lt;b&amp;c", not "a&amp;lt;b&amp;c".
				if(nativeIdentifier.contains("&"))
				{
					nativeIdentifier=nativeIdentifier.replaceAll("&","&amp;");
				}
				nativeIdentifier=nativeIdentifier.replace("<","&lt;").replace(">","&gt;");
				reqXML.append("<webExId>").append(nativeIdentifier).append(
				"</webExId>").toString();
				reqXML.append("</bodyContent>\r\n");

				reqXML.append("</body>\r\n");
				reqXML.append("</serv:message>\r\n");
			} 

			final StringBuffer effectiveFinalRequest = reqXML;
			log.diag(()->{
				String text;
				return  text = "Request: " + maskPassword(effectiveFinalRequest);
			});

			// Send the request
			out.println(reqXML);
			out.close();
		}
		catch(IOException e){
			// Failures while building or sending keep their cause in the ConnectorException.
			log.error(()->
			"Get Account failed with IOException"
					,e);
			throw new ConnectorException("Get Account failed with IOException - "
					,e);
		}

		catch(Exception e){
			log.error(()->
			"Get Account failed with exception"
					,e);
			throw new ConnectorException("Get Account failed with exception - "
					,e);
		}

		try{
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");

			in = new BufferedReader(new InputStreamReader(
					(urlConnectionXMLServer.getInputStream()), "UTF-8"));
			while ((line = in.readLine()) != null) {

				respXML = new StringBuilder(respXML).append(line).toString();
			}// end while loop

			in.close();

			// This reply is read as UTF-8 and is not URL-decoded before parsing.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DTDs so the response cannot pull in external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();

			is.setCharacterStream(new StringReader(respXML));

			Document doc = db.parse(is);

			NodeList nodes = doc.getElementsByTagName("serv:message");

			Element elements = (Element) nodes.item(0);

			NodeList names = elements.getElementsByTagName("serv:result");

			Element liness = (Element) names.item(0);

			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(liness))) {

				NodeList reason = elements
				.getElementsByTagName("serv:reason");
				liness = (Element) reason.item(0);

				final String res = getCharacterDataFromElement(liness);
				// Only the reason "Corresponding User not found", ignoring case, is reported as
				// ObjectNotFoundException; any other FAILURE reason becomes ConnectorException.
				final String userNotFound="Corresponding User not found";
				if(userNotFound.equalsIgnoreCase(res))
				{
					log.error(()->{
						String text;
						return text = "Failed to read the " + this.objectType
						+ " '" + nativeIdentifier1  + "'" +res;
					});
					throw new ObjectNotFoundException(res);
				}
				log.error(()->{
					String text;
					return text = "Get User failed with error " + res;
				});
				throw new ConnectorException(
						"Get User failed with error - " + res);
			} 

			else {

				Element lines = null;
				NodeList title = null;

				// One pass per serv:message element, normally one, with each lookup searching that
				// element's descendants.
				for (int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);

					NodeList name = element
					.getElementsByTagName("use:webExId");
					lines = (Element) name.item(0);
					if (null != lines) {

						acct.put("WebexID", getCharacterDataFromElement(lines));
					}

					title = element.getElementsByTagName("use:firstName");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("FirstName", getCharacterDataFromElement(lines));
					}

					title = element.getElementsByTagName("use:lastName");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("LastName", getCharacterDataFromElement(lines));
					}

					title = element.getElementsByTagName("use:email");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Email", getCharacterDataFromElement(lines));
					}

					title = element.getElementsByTagName("use:registrationDate");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("RegistrationDate", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:lockAccount");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("*locked*", getCharacterDataFromElement(lines));
						acct.put("Locked", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:active");
					lines = (Element) title.item(0);
					
		
					// Unlike the other fields, use:active is read without a presence check, so a
					// missing element stores "?". Active is always stored, and a DEACTIVATED value
					// also adds "*disabled*" true.
					String act = getCharacterDataFromElement(lines);
					acct.put("Active", act);
					
					if(act.equalsIgnoreCase("DEACTIVATED"))
					{
						acct.put("*disabled*", true);
						
					}
					
					title = element.getElementsByTagName("use:timeZoneID");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TimezoneID", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:company");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Company", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:description");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Description", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:categoryId");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("CategoryID", getCharacterDataFromElement(lines));
					}
					
					
					title = element.getElementsByTagName("com:addressType");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("AddressType", getCharacterDataFromElement(lines));
					}
					
					
					title = element.getElementsByTagName("com:country");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Country", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("com:phone");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Phone",getCharacterDataFromElement(lines).replace(",", ""));
					}
					
					title = element.getElementsByTagName("com:mobilePhone");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("MobilePhone",getCharacterDataFromElement(lines).replace(",", ""));
					}
					
					title = element.getElementsByTagName("com:fax");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Fax", getCharacterDataFromElement(lines)
          						.replace(",", ""));
					}
					
					title = element.getElementsByTagName("use:pager");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Pager",getCharacterDataFromElement(lines).replace(",", ""));
					}
					
					title = element.getElementsByTagName("use:personalUrl");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("PersonalURL", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:expirationDate");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("ExpirationDate", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:prodAnnounce");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Prod/ServiceAnnouncement", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:trainingInfo");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TrainingInfo", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:electronicInfo");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("ElectronicInfo", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:promos");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Promos", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:press");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("PressRelease", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:email");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("UserEmail", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:phone");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("UserPhone", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:mail");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("MailInfo", getCharacterDataFromElement(lines));
					}
					
					// Meeting types are gathered from the first message element into a list under
					// MeetingType, which update later reads and edits.
					title = elements.getElementsByTagName("use:meetingType");
					int no = title.getLength();
					if (no > 0) {

						List meet=new ArrayList();
						for (int p = 0; p < no; p++) {

							liness = (Element) title.item(p);
							if (null != liness) {

								meet.add(getCharacterDataFromElement(liness));
							}
						}
						acct.put("MeetingType",meet);

					}
					
					title = element.getElementsByTagName("use:timeZone");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TimeZone", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:timeZoneWithDST");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TimeZoneWithDST", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:service");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Service", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:host");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("Host", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:teleConfCallOut");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TelephoneConferenceCallOut", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:teleConfCallOutInternational");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TelephoneConferenceCallOutInternational", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:teleConfCallIn");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TelephoneConferenceCallIn", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:teleConfTollFreeCallIn");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TelephoneConferenceTollFreeCallIn", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:siteAdmin");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("SiteAdmin", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:voiceOverIp");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("VOIP", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:roSiteAdmin");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("SiteAdminwithViewOnly", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:labAdmin");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("LabAdmin", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:otherTelephony");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("OtherTeleConferencing", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:teleConfCallInInternational");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("TeleConferenceCallInInternational", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:attendeeOnly");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("AttendeeOnly", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:recordingEditor");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("RecordingEditor", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:meetingAssist");
					lines = (Element) title.item(0);
					if (null != lines) {

						acct.put("MeetingAssist", getCharacterDataFromElement(lines));
					}
				


					// Extra mapped attributes that are part of the account schema
					Iterator iterator = actAttrMapping.entrySet().iterator();

					// The schema list is null when no account schema is configured, and then
					// nothing is added; a matching entry can overwrite one of the fixed keys
					// above.
					while(iterator.hasNext()){
						Map.Entry entrySet = (Map.Entry) iterator.next();
						if(accountSchemaAttributes != null && accountSchemaAttributes.contains(entrySet.getKey())){
							title = elements.getElementsByTagName(USE+(String)entrySet.getValue());
							liness = (Element) title.item(0);
							if (null != liness) {

								acct.put((String)entrySet.getKey(),getCharacterDataFromElement(liness));
							}
						}
					}

				}

			}

		}
		
			
		catch(ObjectNotFoundException e)
		{
			// A not-found error is rethrown as ObjectNotFoundException with a prefixed message, so
			// callers can still tell it apart from other failures.
			log.error(()->
			"Get Account failed with ObjectNotFoundException"
					,e);
			throw new ObjectNotFoundException("Get Account failed with ObjectNotFoundException -"+e.getMessage());
		}
		catch(IOException e){
			log.error(()->
			"Get Account failed with IOException"
					,e);
			throw new ConnectorException("Get Account failed with IOException - "+e.getMessage());
		}
		catch(ParserConfigurationException e){
			log.error(()->
			"Get Account failed with ParserConfigurationException"
					,e);
			throw new ConnectorException("Get Account failed with ParserConfigurationException - "+e.getMessage());
		}
		catch(SAXException e){
			log.error(()->
			"Get Account failed with SAXException"
					,e);
			throw new ConnectorException("Get Account failed with SAXException - "+e.getMessage());
		}
		// Active is always set, so a returned map is never empty.
		return acct;
	}

	/**
	 * Lets callers walk all account pages as one sequence: hasNext fetches the next page through
	 * IterateNextPage when the current one runs out, and next removes each entry from the page
	 * after returning it. With a total of 250 and a page size of 100, pages of 100, 100 and 50
	 * follow, and the call after the last entry returns false.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> savedIterator;
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> pageIterator) {
			savedIterator = it;
		}

        @Override
        public boolean hasNext() {
            // At most one page is fetched per call, and the answer is whether that page has an
            // entry.
            if (!Webex.this.it.hasNext()) {
                Webex.this.it = Webex.this.IterateNextPage(null);
                boolean hasNext = Webex.this.it.hasNext();
                return hasNext;
            }
            return Webex.this.it.hasNext();
        }

        @Override
        public Map<String, Object> next() {
            // next does not fetch pages itself, so callers must call hasNext first when a page may
            // be used up.
            obj = Webex.this.it.next();
            // Entries are dropped from the page once they have been handed out.
            if (obj != null) {
                // Removal drops the entry from the collection behind the page: the copied list for
                // the first page, the accounts map for later ones.
                remove();
            }
            return obj;
        }

        @Override
        public void remove() {
            // Delegates to the shared iterator, whose remove is valid only once after each next.
            Webex.this.it.remove();
        }

	}

	/**
	 * Returns the text of the element's first child when that child is character data, e.g. "Ann"
	 * for <use:firstName>Ann</use:firstName>. A null element, an empty element or one whose first
	 * child is another element yields "?", which callers store or compare like any other value.
	 */
	public static String getCharacterDataFromElement(Element e) {
		if (e != null) {
			Node child = e.getFirstChild();
			if (child instanceof CharacterData) {
				CharacterData cd = (CharacterData) child;
				return cd.getData();
			}
		}
		return "?";
	}

	/**
	 * Starts a listing: stores the filter, resets the paging state and loads the first page. The
	 * values are copied into a list, so removing handed-out entries leaves the accounts map
	 * untouched.
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		_filter = filter;
		stopIteration = false;
		numAccounts = 1;
		this.it = new ArrayList<>(getObjectsMap().values()).iterator();
		return new PagingIterator(it);
	}

	public Result update(String nativeIdentifier1, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {
		// Splits the items into meeting-type edits, applied to the user's current list, and other
		// attributes. It then always rewrites the meeting types, writes the attributes only when
		// there are any, and finally reads the account back into the result. The returned status
		// comes from the last update request sent.
		Result result = new Result(Result.Status.Failed);

		String nativeIdentifier = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error(() -> "Unsupported Encoding ", e);
			// Not reached in practice for UTF-8; if it were, a Failed result is returned without
			// contacting the service.
			return new Result(Result.Status.Failed);
		}
		// The current account supplies the existing meeting types; a missing user raises
		// ObjectNotFoundException here before anything is changed.
		Map<String, Object> identifierMap = read(nativeIdentifier);

		List<String> existingGroups = (List) identifierMap.get(MEETING_TYPE);
		// Absent when the user has no meeting types, so edits start from an empty list.
		if (existingGroups == null) {
			existingGroups = new ArrayList<>();
		}

		if (items != null) {
			String name = "";
			Object value = null;
			Item.Operation op = null;

			for (Item item : items) {
				name = item.getName();
				value = item.getValue();
				op = item.getOperation();
				// Password values are kept out of the debug log.
				if (!name.equals("*password*")) {
					final Object effectiveFinalValue = value;
					final String effectiveFinalName = name;
					log.debug(() -> "item name " + effectiveFinalName + " value " + effectiveFinalValue);
				}

				// Items with a null value are ignored, whatever their operation.
				if (value != null) {
					if (name.equalsIgnoreCase(MEETING_TYPE)) {
						switch (op) {

						// Set replaces the list: with [A, B], Set "C" gives [C]; an empty string
						// clears it.
						case Set:
							existingGroups.clear();
							if ((value instanceof String) && Util.isEmpty(value.toString()) == false) {
								existingGroups.add((String) value);
							} else if (value instanceof List) {
								List<String> groupList = new ArrayList((List<String>) value);
								existingGroups.addAll(groupList);
							}
							break;

						// Add appends without checking for duplicates: [A, B] with Add "A" gives
						// [A, B, A]; empty entries in a list are skipped.
						case Add:
							if ((value instanceof String) && Util.isEmpty(value.toString()) == false) {
								existingGroups.add((String) value);
							} else if (value instanceof List) {
								List<String> groupList = new ArrayList((List<String>) value);
								for (String group : groupList) {
									if (Util.isEmpty(group) == false)
										existingGroups.add(group);
								}
							}
							break;

						// Remove with a string drops its first occurrence, while a list removes
						// every occurrence of each entry: [A, B, A] with Remove "A" gives [B, A],
						// and with Remove [A] gives [B].
						case Remove:
							if ((value instanceof String) && Util.isEmpty(value.toString()) == false) {
								existingGroups.remove((String) value);
							} else if (value instanceof List) {
								List<String> groupList = new ArrayList((List<String>) value);
								existingGroups.removeAll(groupList);
							}
							break;
						default:
							break;

						}
					} else {
						// Everything else, including "*password*", goes to updateAccountDetails,
						// which sends only names that have a mapping.
						attrMap.put(name, value);
					}
				}
			}
		}

		// Meeting types are always sent, even when no meeting-type item was given, so the list
		// read above is written back unchanged in that case.
		result = updateConnectionDetails(nativeIdentifier, existingGroups);

		if (Util.isEmpty(attrMap) == false) {
			// When both parts are sent, the attribute update's result replaces the meeting-type
			// result.
			result = updateAccountDetails(nativeIdentifier, attrMap);
		}
		
		// The account is read again on another connection so the result reflects the stored state.
		if (Util.isEmpty(nativeIdentifier) == false) {
			Map<String, Object> resultMap = read(nativeIdentifier);
			if (Util.isEmpty(resultMap) == false) {
				result.setObject(resultMap);
			}

		}
		return result;

	}

	private void getActAttrMapping() {
		// Starts from the defaults each time, so mappings removed from the configuration do not
		// linger from an earlier call.
		actAttrMapping = createDefaultUpdateAttributeMap();
		// Mappings from the configuration override the defaults
		Map<String, String> updateActAttrMap = (Map<String, String>) config.getAttribute("accountAttributeMapping");
		// A configured entry such as FirstName to "nickName" replaces the default "firstName";
		// keys not among the defaults are added.
		if (Util.isEmpty(updateActAttrMap) == false) {
			actAttrMapping.putAll(updateActAttrMap);
		}

		log.debug(() -> "Final Endpoint Map " + actAttrMapping.toString());
	}

	private Map<String, String> createDefaultUpdateAttributeMap() {
		// Connector attribute names mapped to WebEx user element names; keys outside the fixed
		// names, such as title or locale, map to elements of the same name.
		Map<String, String> defaultActAttribute = new HashMap<String, String>();
		defaultActAttribute.put("FirstName", FIRST_NAME);
		defaultActAttribute.put("LastName", LAST_NAME);
		defaultActAttribute.put("title", "title");
		defaultActAttribute.put("CategoryID", CATEGORY_ID);
		defaultActAttribute.put("Email", EMAIL);
		defaultActAttribute.put("Active", ACTIVE);
		defaultActAttribute.put("Company", COMPANY);
		defaultActAttribute.put("Description", DESCRIPTION);
		defaultActAttribute.put("WebexID", WEBEXID);
		defaultActAttribute.put("PersonalURL", PERSONAL_URL);
		defaultActAttribute.put("ExpirationDate", EXPIRATION_DATE);
		defaultActAttribute.put("TimezoneID", TIMEZONE_ID);
		defaultActAttribute.put("TimeZone", TIME_ZONE);
		defaultActAttribute.put("TimeZoneWithDST", TIME_ZONE_WITH_DST);
		defaultActAttribute.put("Service", SERVICE);
		defaultActAttribute.put("language", "language");
		defaultActAttribute.put("locale", "locale");
		defaultActAttribute.put("languageID", "languageID");
		defaultActAttribute.put("visitCount", "visitCount");
		defaultActAttribute.put("userId", "userId");
		defaultActAttribute.put("passwordExpires", "passwordExpires");
		defaultActAttribute.put("passwordDaysLeft", "passwordDaysLeft");
		defaultActAttribute.put("RegistrationDate", REGISTRATION_DATE);
		return defaultActAttribute;
	}

	private Result updateAccountDetails(String nativeIdentifier, Map<String, Object> attrMap) {

		// Sends one SetUser request with an element per attribute that has a mapping, e.g.
		// {"FirstName": "Ann"} gives "<firstName>Ann</firstName>". Attributes without a mapping or
		// with a null value are left out. The value is cast to String, so a list value raises
		// ClassCastException.
		Result result = new Result(Result.Status.Committed);

		// Refreshed here so the element names reflect the current configuration.
		getActAttrMapping();

		StringBuffer reqXML = reqString();

		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");

		for (Map.Entry<String, Object> entry : attrMap.entrySet()) {
			// map the requested attribute to its WebEx element name
			String mappedAttribute = actAttrMapping.get(entry.getKey());

			// The cast happens before the null and mapping checks, so every value must be a String
			// even if it is then skipped.
			String value = (String) entry.getValue();

			log.debug(() -> {
				return "Requested user attribute " + entry.getKey() + " mapped with " + mappedAttribute + " , value is "
						+ value;
			});
			if (mappedAttribute != null && value != null) {

				reqXML.append("<" + mappedAttribute + ">" + escapeXml(value) + "</" + mappedAttribute + ">\r\n");
			}
		}
		// The connection opened by reqString carries no request; its writer is closed and the
		// connection dropped, and a new one is opened below for the finished message.
		out.close();
		((HttpURLConnection) urlConnectionXMLServer).disconnect();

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
			// Loading of external DTDs is also turned off, in addition to external entities.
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
				// On FAILURE the reason is logged at debug level and then thrown with the object
				// type and identifier.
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

	public Result updateConnectionDetails(String nativeIdentifier, List<String> existingGroups) {
		// Replaces the user's meeting types with the given list in one SetUser request, escaping
		// each entry, and throws ConnectorException on a FAILURE reply or a read or parse error.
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

		// An empty list is sent as a single empty meetingType element inside meetingTypes.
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
			return "Request: " + maskPassword(effectiveFinalRequest);
		});
		// As in updateAccountDetails, the connection from reqString is dropped unused and a new
		// one carries the request.
		out.close();
		((HttpURLConnection) urlConnectionXMLServer).disconnect();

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
		// Removes the user with a DelUser request that also sends syncWebOffice true. A FAILURE
		// reply or read or parse error is thrown as ConnectorException; otherwise the result stays
		// Committed.
		Result result = new Result(Result.Status.Committed);
		try {
			// Same charset round trip as in the other operations before the id is escaped.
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

		log.diag(() -> "Request: " + maskPassword(reqXML));

		// Postprocessing. Post request
		out.println(reqXML);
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
			// The reply is URL-decoded before parsing, as in enable, disable and setPassword.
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
			// The comparison ignores case; the Failed result is discarded by the throw that
			// follows.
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
		// Reactivates a user by sending SetUser with active ACTIVATED, the counterpart of disable;
		// errors are thrown as ConnectorException.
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
		// Only the activation state is changed; no other user element is sent.
		reqXML.append("<active>ACTIVATED</active>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");

		log.diag(() -> "Request: " + maskPassword(reqXML));

		// Postprocessing. Post request
		out.println(reqXML);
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

	public Result disable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		String finalNativeIdentifier;
		// Deactivates a user by sending SetUser with active DEACTIVATED, which read and
		// getObjectsMap then report as "*disabled*" true.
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
		log.diag(() -> "Request: " + maskPassword(reqXML));
		out.println(reqXML);
		out.close();
		StringBuffer respXML;

		try {
			in = new BufferedReader(new InputStreamReader(
					urlConnectionXMLServer.getInputStream(), "UTF-8"));
			String line = new String("".getBytes(), "UTF-8");

			// The buffer starts from the empty line string and gathers the reply lines without
			// separators.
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

		// Sets newPassword for the user through SetUser and throws ConnectorException on a FAILURE
		// reply or a read or parse error.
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
		// preExpire must be a Boolean; when it is true a security block with forceChangePassword
		// true is added. A non-Boolean value raises ClassCastException.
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
		// All passwords are masked before the request is logged
		String loggedRequest = maskPassword(reqXML);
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
        
        // Checks a user's own credentials: the given id and password go into the securityContext
        // in place of the configured account, and a GetUser for the same id must succeed. On
        // success the map holds the id under "WebexID"; a FAILURE reply, whatever its reason, is
        // thrown as ConnectorException.
        Map<String, Object> authenticatedId = new HashMap<String, Object>();
        
        String WebexID;
        
        try {
            // Same charset round trip as elsewhere; the converted id is used in the request and in
            // the returned map.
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
        // Only the site settings are read; the configured account credentials are left out because
        // the caller's are sent instead.
        xmlURL = config.getString("xmlURL");
        siteID = config.getString("siteID");
        partnerID = config.getString("partnerID");
        
        // Same URL form as in reqString, built here because reqString would insert the configured
        // credentials.
        xmlServerURL = MessageFormat.format("https://{0}.webex.com/{1}", siteName, xmlURL);
        
        /**********************
         * Constuct the XML request
         **********************/
        
        try {
            urlXMLServer = new URL(xmlServerURL);
            
            String host = urlXMLServer.getHost();
            
            // The host is checked before any connection opens, as in reqString.
            validateHost(host);
            
            checkProxy();
            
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
            // The id and password are escaped for element text, e.g. a password "a<b&c" is sent as
            // "a&lt;b&amp;c".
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
            
            // Lines are joined without separators, as in the other replies.
            String line = new String(("").getBytes(), "UTF-8");
            String respXML = new String(("").getBytes(), "UTF-8");
            
            in = new BufferedReader(
                    new InputStreamReader(
                            urlConnectionXMLServer.getInputStream(), "UTF-8"));
            
            // Read in the xml
            while ((line = in.readLine()) != null) {
                respXML += line;
            }
            
            in.close();
            
            respXML = URLDecoder.decode(respXML, "UTF-8");
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities in the response are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references are also left unexpanded, alongside the two features above.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(respXML));
            Document doc = db.parse(inputSource);
            
            NodeList nodes = doc.getElementsByTagName("serv:message");
            Element messageElement = (Element) nodes.item(0);
            
            NodeList resultNodes = messageElement.getElementsByTagName("serv:result");
            Element resultElement = (Element) resultNodes.item(0);
            
            String res = getCharacterDataFromElement(resultElement);
            
            // Any result other than FAILURE, ignoring case, counts as accepted credentials.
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
        
        // The map holds the id as given, after the charset round trip.
        authenticatedId.put("WebexID", WebexID);
        
        return authenticatedId;
        
    }
    
    // Escapes the characters that are markup in XML text
    private static String escapeXmlText(String value) {
        // A null value stays null, and concatenating it into a request gives the text "null".
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that the "&" inside "&lt;" and "&gt;" is not escaped
        // a second time, e.g. "a<b&c" becomes "a&lt;b&amp;c". Quotes are left alone because the
        // values go into element text, not attributes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
