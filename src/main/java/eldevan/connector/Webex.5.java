package eldevan.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Webex extends AbstractConnector{
	
	
	private URLConnection urlConnectionXMLServer;
	private static ConnectorLogger log;
	private PrintWriter out;
	private BufferedReader in;
	private Map<String,String> actAttrMapping;
	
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
	
	
	//Create
	@connector.common.logging.TracingAnnotation("[Connector:Webex]")
	public Result create(String nativeIdentifier1, List<Item> items) 
		   throws ConnectorException, ObjectAlreadyExistsException {
		
		
		
		Result result = new Result(Result.Status.Committed);
		// Called before the item loop, which reads actAttrMapping for every item.
		getActAttrMapping();
		String nativeIdentifier="";
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
						
			List<String> grp=new ArrayList<String>();
			// A single space is the default, so each privilege element is still written when no
			// item supplies it. An accType of " " matches none of the role branches, so no role
			// flag is sent.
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
					
			
			// Each item is tested against every name rather than an else-if chain, so an item can
			// set a local field and also be emitted through actAttrMapping.
			for (Item item : items) {
			
				final String attr ;
				final String value;
						 
				// A single String is added to the list, while a List value replaces grp outright
				// and drops any earlier MeetingType values. grp is only used after the server
				// reports success.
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
				if ((item.getName().equalsIgnoreCase("WelcomeMessage")) && item.getValue()!=null){
					welMsg=new String(((String)item.getValue()).getBytes("UTF-8"));
				}
				if ((item.getName().equalsIgnoreCase("HeaderImageBranding"))){
					headerImage=(String)item.getValue();
				}
				

			
				// Mapped attributes are emitted ahead of webExId in the request body. Items whose
				// value is null are skipped.
				if ((actAttrMapping.get(item.getName()) !=null)) {
					attr = (String)actAttrMapping.get(item.getName());
					value = (String)item.getValue();
					log.debug(() -> "Requested user attribute " + attr + " and its value is " + value);
					if (attr != null && value != null){
							requestedItem = requestedItem.append("<" + attr + ">" + escapeXml(value) + "</" +attr + ">\r\n");
					}
				}
			}
			 
			final StringBuffer reqXML = reqString();
			
	        reqXML.append("<body>\r\n");
	        reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.CreateUser\">\r\n");
	        reqXML.append(requestedItem);
	        reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
	        reqXML.append("<password>" + escapeXml(pwd) + "</password>\r\n");
	        reqXML.append("<privilege>\r\n");
	   
	        // At most one role flag is written. The checks ignore case, so "host" and "HOST" both
	        // match.
	        if(accType.equalsIgnoreCase("Host")){
	        	reqXML.append("<host>true</host>\r\n");
	        }
	        else if(accType.equalsIgnoreCase("SiteAdmin")){
	        	reqXML.append("<siteAdmin>true</siteAdmin>\r\n");
	        }
	        else if(accType.equalsIgnoreCase("SiteAdminWithViewOnly")){
	        	reqXML.append("<roSiteAdmin>true</roSiteAdmin>\r\n");
	        }

	        reqXML.append("<teleConfCallOut>"+escapeXml(tcco)+"</teleConfCallOut>\r\n");
	        reqXML.append("<teleConfCallOutInternational>"+escapeXml(tccoi)+"</teleConfCallOutInternational>\r\n");
	        reqXML.append("<teleConfCallIn>"+escapeXml(tcci)+"</teleConfCallIn>\r\n");
	        reqXML.append("<teleConfTollFreeCallIn>"+escapeXml(tctfci)+"</teleConfTollFreeCallIn>\r\n");
	        reqXML.append("<voiceOverIp>"+escapeXml(voip)+"</voiceOverIp>\r\n");
	        // AttendeeOnly accounts get no labAdmin element and get attendeeOnly=true further
	        // down. Both depend on the same accType test.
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
	        reqXML.append("<active>ACTIVATED</active>\r\n");
	        reqXML.append("<personalMeetingRoom>\r\n");
	        // The default is " ", not "", so this element is left out only when a WelcomeMessage
	        // item supplies an empty string.
	        if(!welMsg.equals("")){
	        reqXML.append("<welcomeMessage>"+escapeXml(welMsg)+"</welcomeMessage>\r\n");
	        }
	        // Only the literal "true" in any case is sent. Any other value leaves the element out.
	        if(headerImage.equalsIgnoreCase("true")){
	        reqXML.append("<headerImageBranding>"+headerImage+"</headerImageBranding>\r\n");
	        }
	        
	        reqXML.append("</personalMeetingRoom>\r\n");
	        reqXML.append("</bodyContent>\r\n");
	        reqXML.append("</body>\r\n");
	        reqXML.append("</serv:message>\r\n");
	        out.println(reqXML);
	        // Closing the writer ends the request body before getInputStream reads the response.
	        out.close();
			
			
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8"); 
			
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				// Response lines are joined with no separator.
				respXML += line;
				}
			final StringBuffer effectiveFinalRequest = reqXML;
			// passwords are masked before the request is logged
			log.diag(() ->"Request: " + effectiveFinalRequest.toString()
					.replaceAll("(?s)<password>.*?</password>", "<password>****</password>"));	
			in.close();
			
			respXML=URLDecoder.decode(respXML,"UTF-8");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are rejected, so the response cannot declare DTD entities to be
			// expanded during parsing.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element = (Element) nodes.item(0);
			
		    NodeList name = element.getElementsByTagName("serv:result");
			Element lines = (Element) name.item(0);
			String errrorMessage=null;
		  		 
			// Only a serv:result of FAILURE, compared ignoring case, counts as an error. The
			// serv:reason text becomes the exception message.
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
				// Meeting types are added only after the server accepted the account.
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
		
		// Runs only when no exception was thrown. A null read result leaves the Result without an
		// object.
		Map<String, Object> resultMap = read(nativeIdentifier);
		if(resultMap != null) {
			result.setObject(resultMap);
		}
		return result;
	}//END 
	
}
