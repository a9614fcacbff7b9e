package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class Webex extends AbstractConnector
{
	private static ConnectorLogger log;
	
	/**
	 * Number of accounts returned so far across pages. It is sent as the next startFrom and
	 * compared with serv:total to decide when paging ends.
	 */
	private int numAccounts;
	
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
        if ("account".equals(objectType))
        {
        	// Replaced on every call, so the returned map holds only the page fetched now, never
        	// earlier pages.
        	accounts = new HashMap<String, Map<String, Object>>();
        	int total = 0;
        	
        	String pageSize = " ";
        	
        	pageSize = config.getString("pageSize");
        	
        	String disabled = "";
        	//GET ALLACCOUNTS for deciding iterator//
        	StringBuffer reqXML = reqString();
        	reqXML.append("<body>\r\n");
        	reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.LstsummaryUser\">\r\n");
        	disabled = config.getString("disabled");
        	// Boolean.valueOf yields true only for "true" in any case. Null or any other value
        	// adds the ACTIVATED filter, so deactivated users are listed only when disabled is
        	// "true".
        	Boolean dis =  Boolean.valueOf(disabled);
        	if(!dis) {
        		reqXML.append("<use:active>ACTIVATED</use:active>\r\n");
        	}
        	reqXML.append("<listControl>\r\n");
        	// The first page starts at 0 because numAccounts starts unset. Each later call
        	// continues from the running count.
        	reqXML.append("<serv:startFrom>" + this.numAccounts + "</serv:startFrom>\r\n");
        	reqXML.append("<serv:maximumNum>" + pageSize + "</serv:maximumNum>\r\n");
        	reqXML.append("<serv:listMethod>AND</serv:listMethod>\r\n");
        	reqXML.append("</listControl>\r\n");
        	reqXML.append("<order>\r\n");
		    // A fixed order by UID keeps the offsets meaningful from one page request to the next.
		    reqXML.append("<orderBy>UID</orderBy>\r\n");
		    reqXML.append("<orderAD>ASC</orderAD>\r\n");
		    reqXML.append("</order>\r\n");
		    reqXML.append("</bodyContent>\r\n");
		    reqXML.append("</body>\r\n");
		    reqXML.append("</serv:message>\r\n");
        	
		    StringBuffer effectiveFinalRequest = reqXML;
            log.diag(() -> "Request: " + effectiveFinalRequest);
		    // The list request goes out over the out and urlConnectionXMLServer that are already
		    // open when this method runs; only the GetUser calls below open their own. Closing out
		    // finishes the request body before the response is read.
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
                	// Lines are joined with no separator, so line breaks in the response do not
                	// reach the parser.
                	respXML = respXML + line;
                }
                in.close();
                
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // External general and parameter entities are turned off before any server
                // response is parsed.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(respXML));

                Document doc = db.parse(is);
                nodes = doc.getElementsByTagName("serv:message");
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
                	// This reason marks a page past the last record. It ends paging and returns an
                	// empty map instead of failing.
                	if(res.equalsIgnoreCase("Sorry, no record found")) {
                		stopIteration = true;
                	}
                	else {
                		log.error(() -> "Account Aggregation failed with error" + res);
                		throw new ConnectorException("Account Aggregation failed with error - " + res);
                	}
                } else
                {
                	// The attribute mapping and schema are reloaded for every page.
                	getActAttrMapping();  
                	schema = config.getSchema("account");
                    List accountSchemaAttributes = null;
                    if (schema != null) 
                    {
                    	accountSchemaAttributes = schema.getAttributeNames();
                    }
                	name = element.getElementsByTagName("serv:total");
                	lines = (Element) name.item(0);
                	// serv:total and serv:returned must be integers. Integer.valueOf throws
                	// NumberFormatException otherwise, and none of the catch blocks below catch
                	// it.
                	Integer numb = Integer.valueOf(getCharacterDataFromElement(lines));
                	total = numb.intValue();
                	name = element.getElementsByTagName("serv:returned");
                	lines = (Element) name.item(0);
                	numb = Integer.valueOf(getCharacterDataFromElement(lines));
                	// With a total of 250 and a pageSize of 100, the pages end at 100, 200 and
                	// 250. The third page reaches 250 >= 250 and sets stopIteration.
                	this.numAccounts = this.numAccounts + numb.intValue();
                	if(this.numAccounts >= total) {
                		stopIteration = true; 
                	}
                	nodes = doc.getElementsByTagName("use:user");
            	  String line1 = "";
            	  String webID = "";
            	  // This local reader shadows the field in. The GetUser responses are read through
            	  // it, while the list response above used the field.
            	  BufferedReader in = null;
            	  DocumentBuilderFactory dbfg  = null;
                  DocumentBuilder dbg = null;	 
                  InputSource isg = null;
                  Document docg = null;
                  NodeList node = null;
                  NodeList titles = null;
                  Map acct =null;
                  Element  liness = null;
            	for(int x = 0; x < nodes.getLength() ; x++) {
            		element = (Element) nodes.item(x);
            		name = element.getElementsByTagName("use:webExId");
            		lines = (Element) name.item(0);
            		webID =  getCharacterDataFromElement(lines);
            		final String effectiveFinalWebId = webID;
            		log.debug(() -> "WebExID: " + effectiveFinalWebId);
            		String requestedWebExID = null;
    				// A raw '&' would make the GetUser request malformed XML, so only the copy
    				// sent to the server is escaped. The account stays keyed by the unescaped
    				// webID.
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
                    // Each user gets its own request on a connection rebuilt from xmlServerURL,
                    // because the list request already consumed the previous one.
                    this.urlXMLServer = new URL(xmlServerURL);
                	checkProxy();
                	// setDoOutput(true) has to be set before getOutputStream is called, or the
                	// connection refuses to write.
                	this.urlConnectionXMLServer.setDoOutput(true);
                	this.out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
                	out.println(reqXML);
                	out.close();
                	in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
                	line1 = new String("".getBytes(), "UTF-8");
                    respXML = new String("".getBytes(), "UTF-8");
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
            		// A FAILURE for any single user aborts the whole page, and accounts already
            		// collected on it are not returned.
            		if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines)))
            		{
            			name = element.getElementsByTagName("serv:reason");
                    	lines =  (Element) name.item(0);
                    	String  res =  getCharacterDataFromElement(lines);
                    	log.error(() -> "Account Aggregation failed with error " + res);
            			throw new ConnectorException("Account Aggregation (Get User) failed with error - "+ res );
            		} else {
            			acct =  new HashMap<String, Object>();
            			// Each field is taken from the first matching tag under the serv:message
            			// element. Missing tags leave that key out of the map.
            			for (int y = 0; y < node.getLength(); y++)
        				{
            				Element elements =  (Element) node.item(y);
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
            				// use:email is read again further down into UserEmail, so both keys
            				// carry the same value.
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
            					// The lock state is stored under both the special *locked* key and
            					// the plain Locked attribute.
            					acct.put("*locked*", getCharacterDataFromElement(liness));
            					acct.put("Locked", getCharacterDataFromElement(liness));
            				}
            				titles = elements.getElementsByTagName("use:active");
            				liness = (Element) titles.item(0);
            				if (liness != null)
            				{
            					String act= getCharacterDataFromElement(liness);
            					// DEACTIVATED sets *disabled* to true and leaves Active unset. Any
            					// other value is copied to Active, and *disabled* is not set at
            					// all.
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
            					String phone = getCharacterDataFromElement(liness);
            					// Commas are removed from phone numbers, so "1,555,0100" becomes
            					// "15550100". The same rule applies to MobilePhone, Fax and Pager.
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
            				// Every use:meetingType occurrence is collected into a list, not just
            				// the first one. Zero occurrences leave MeetingType out.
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
            				
            				// Extra attributes come from actAttrMapping: the key is the schema
            				// attribute and the value is the tag name after the USE prefix. They
            				// are added only when the account schema lists the key.
            				Iterator iterator = actAttrMapping.entrySet().iterator();
            			    while (iterator.hasNext())
            			    {
            			      Map.Entry entrySet = (Map.Entry)iterator.next();
            			      // accountSchemaAttributes stays null when no account schema is
            			      // configured, so this loop depends on one existing whenever
            			      // actAttrMapping has entries.
            			      if (accountSchemaAttributes.contains(entrySet.getKey()))
            			      {
            			        titles = elements.getElementsByTagName(USE + (String)entrySet.getValue());
            			        liness = (Element)titles.item(0);
            			        if (liness != null) {
            			          acct.put((String)entrySet.getKey(), getCharacterDataFromElement(liness));
            			        }
            			      }
            			    }
				           // An account is skipped only when none of the tags above was found for
				           // it.
				           if(acct.isEmpty())
				           {
				        	   final String efectiveFinalwebID = webID;
				        	   log.warn(() -> "Skipping the account " + efectiveFinalwebID);
				           } else
				           {
				        	   // A webID that repeats within a page replaces the earlier entry.
				        	   accounts.put(webID, acct);         
				           } 
        				}
            		 }
            	}
                }
            	    
        	}catch(IOException e) {
        	    // The exception is logged in full, but the ConnectorException carries only its
        	    // message and not the cause.
        	    log.error(() -> "Account Aggregation failed with IOException", e);
        		throw new ConnectorException("Account Aggregation failed with IOException - "+ e.getMessage());
        	} catch(ParserConfigurationException e) {
        		log.error(() -> "Account Aggregation failed with ParserConfigurationException", e);
        		throw new ConnectorException("Account Aggregation failed with ParserConfigurationException - "+ e.getMessage());
        	} catch(SAXException e) {
        		log.error(() -> "Account Aggregation failed with SAXException", e);
        		throw new ConnectorException("Account Aggregation failed with SAXException - "+ e.getMessage());
        	}
            return (Map<String, Map<String, Object>>) accounts;
        }
        else
        {
        	// Meeting types are fetched in one request from startFrom 1 with maximumNum 10. There
        	// is no paging, so at most ten types are read.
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
            log.diag(() -> "Request: " + effectiveFinalRequest);
        	// Like the account list request, this uses the already open out and connection.
        	out.println(reqXML);
        	out.close();
        	
            try 
            { 
            	BufferedReader in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
            	String line = new String("".getBytes(), "UTF-8");
            	String respXML = new String("".getBytes(), "UTF-8");
            	NodeList nodes;
                while ((line = in.readLine()) != null) 
                {   
                   respXML = respXML + line;
             	}
                in.close();
                
                // The whole response is URL-decoded before parsing, so '+' becomes a space and %xx
                // sequences are decoded. A malformed '%' sequence throws IllegalArgumentException,
                // which the catch blocks below do not handle.
                respXML = URLDecoder.decode(respXML, "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(respXML));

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
        			
        			Map grp = null;
        			nodes = doc.getElementsByTagName("mtgtype:meetingType");
        			String gName = "";
        			NodeList title = null;
        			// Unlike the account fields, these tags are read without null checks, so every
        			// meeting type must carry all eight of them.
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
                        // earlier one. groups is not reset in this method, so entries persist
                        // across calls.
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
    	return (Map<String, Map<String, Object>>) groups;
    }
    
   }
	

	private String siteName;
	private String partnerID;
	private String webExID;
	private String password;
	private String xmlServerURL;
	/**
	 * Set when the last page has been read or the server reports no record. It is never cleared in
	 * this method.
	 */
	private boolean stopIteration;

	private URL urlXMLServer;
	private URLConnection urlConnectionXMLServer;
	
	private PrintWriter out;
	private BufferedReader in;
	private Map<String, String> actAttrMapping;
	/**
	 * Prefixed to each actAttrMapping value to build the tag name looked up in a GetUser response.
	 */
	private static String USE;
	
	private Map<String,Map<String,Object>> accounts;
	private Map<String,Map<String,Object>> groups;
}
