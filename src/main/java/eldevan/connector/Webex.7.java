package eldevan.connector;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLConnection;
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
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * WebEx connector
 */
public class Webex  extends AbstractConnector
{

	//////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	//////////////////////////////////////////////////////////////////////

	private URLConnection urlConnectionXMLServer;

	private static ConnectorLogger log;

	private PrintWriter out;

	private BufferedReader in;

	private Map<String, String> actAttrMapping;

	private static String USE;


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
		// Reading is supported only for accounts. A group read is rejected before any request is
		// sent.
		if ("group".equals(getObjectType())) 
		{
			throw new InvalidRequestException (
				"[ Error details ] Operation is not applicable.");
		}
		Map acct = new HashMap();
		getActAttrMapping();
		// The account schema is stored in the inherited schema field. Its attribute names limit
		// the mapped attributes added at the end of the loop.
		schema = config.getSchema("account");
		List accountSchemaAttributes = null;
		if(schema != null){
			accountSchemaAttributes = schema.getAttributeNames();
		}

		try{
			// This decodes the UTF-8 bytes with the platform default charset, so the value is
			// unchanged only where that default is UTF-8.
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
				return  text = "Request: " + effectiveFinalRequest;
			});

			// Send the request
			out.println(reqXML);
			// Closing the writer ends the request body. The response is read from the same
			// connection only after this point.
			out.close();
		}
		catch(IOException e){
			log.error(()->
			"Get Account failed with IOException"
					,e);
			throw new ConnectorException("Get Account failed with IOException - "
					,e);
		}

		catch(Exception e){
			// This catch-all wraps every other exception from building or sending the request,
			// unchecked ones included, into a ConnectorException that keeps the cause.
			log.error(()->
			"Get Account failed with exception"
					,e);
			throw new ConnectorException("Get Account failed with exception - "
					,e);
		}

		try{
			// Both strings start empty. respXML grows with each line read.
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");

			in = new BufferedReader(new InputStreamReader(
					(urlConnectionXMLServer.getInputStream()), "UTF-8"));
			// readLine strips line terminators, so the response lines are joined with nothing
			// between them.
			while ((line = in.readLine()) != null) {

				respXML = new StringBuilder(respXML).append(line).toString();
			}// end while loop

			in.close();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DTDs so the response cannot pull in external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();

			is.setCharacterStream(new StringReader(respXML));

			Document doc = db.parse(is);

			// Only the first serv:message and its first serv:result decide success or failure.
			// Both elements must be present.
			NodeList nodes = doc.getElementsByTagName("serv:message");

			Element elements = (Element) nodes.item(0);

			NodeList names = elements.getElementsByTagName("serv:result");

			Element liness = (Element) names.item(0);

			// The result code is compared case-insensitively. Any value other than FAILURE is
			// treated as success.
			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(liness))) {

				NodeList reason = elements
				.getElementsByTagName("serv:reason");
				liness = (Element) reason.item(0);

				final String res = getCharacterDataFromElement(liness);
				final String userNotFound="Corresponding User not found";
				// Only this reason text, compared case-insensitively, is reported as not found.
				// Every other failure reason becomes a ConnectorException.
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

				// Every serv:message element is walked. If there is more than one, later elements
				// overwrite the keys set by earlier ones.
				for (int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);

					NodeList name = element
					.getElementsByTagName("use:webExId");
					lines = (Element) name.item(0);
					if (null != lines) {

						// Tags are matched by their literal prefixed names such as "use:webExId".
						// A response that binds the same namespaces to other prefixes yields none
						// of these attributes.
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
						acct.put("*locked*", getCharacterDataFromElement(lines));
					}
					
					title = element.getElementsByTagName("use:active");
					lines = (Element) title.item(0);
					
		
					// Unlike the other fields, use:active is read without a presence check.
					// *disabled* is set only for DEACTIVATED, compared case-insensitively. For any
					// other value the key is left absent rather than set to false.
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

						// Commas are stripped from phone-style values, so "1,408,5551234" is
						// stored as "14085551234".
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
					
					// use:email was already stored under "Email". It is stored again here under
					// "UserEmail", so both keys hold the same value.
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
					
					// This searches the first serv:message, not the current element. All
					// meetingType values are collected in document order, and the key is omitted
					// when there are none.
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

					while(iterator.hasNext()){
						Map.Entry entrySet = (Map.Entry) iterator.next();
						// A mapping is applied only when its key is an account schema attribute.
						// When no account schema is configured, no mapped attributes are added.
						if(accountSchemaAttributes != null && accountSchemaAttributes.contains(entrySet.getKey())){
							// The mapping value is appended to USE to form the tag name. Only the
							// first match in the first serv:message is used, and it can overwrite
							// a fixed attribute with the same key.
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
			// The not-found exception thrown above is caught here, logged a second time and
			// rethrown with a prefixed message. Callers still receive an ObjectNotFoundException.
			log.error(()->
			"Get Account failed with ObjectNotFoundException"
					,e);
			throw new ObjectNotFoundException("Get Account failed with ObjectNotFoundException -"+e.getMessage());
		}
		catch(IOException e){
			log.error(()->
			"Get Account failed with IOException"
					,e);
			// Only the message is carried into the new exception. The original exception appears
			// only in the log entry above.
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
		return acct;
	}




}
