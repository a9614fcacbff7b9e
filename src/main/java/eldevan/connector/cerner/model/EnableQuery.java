/*
 * Builds the SOAP body text for a request that resumes or activates one account, named by an ID
 * and a target ID. toXML opens the envelope through CernerEnvelopHelper and picks the resume or
 * activate template by request type. It fills the template with the current time as request ID and
 * the escaped ID values, then appends the closing soapenv:Body tag itself.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;

/**
 * This class is used to generate "activateRequest", "resumeRequest" xml strings
 */

public class EnableQuery {

	private final String id;

	private final String targetId;

	private final String enableRequestType;

	public EnableQuery(String id , String targetId , String enableRequestType){
		this.id = id ;
		this.targetId = targetId;
		this.enableRequestType = enableRequestType;
	}


	/**
	 * Each call builds new text, with its own request ID read from the clock.
	 */
	public String toXML(){

		StringBuilder sb = new StringBuilder();

		CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);

		String template = "";

		// Only the exact string "resume" picks the resume template; any other value, including a
		// typo, gives an activate request, and a null type throws NullPointerException.
		if(enableRequestType.equals("resume")){
			template="<resumeRequest xmlns=\"urn:oasis:names:tc:SPML:2:0:suspend\" " +
					"\t\trequestID=\"{0}\"> " +
					"\t\t<psoID ID=\"{1}\" targetID=\"{2}\"/>\n" +
					"</resumeRequest>\n";
		}else{
			template="<activateRequest xmlns=\"urn:cerner:xmlns:security-provisioning:activate\"\n" +
					"\t\trequestID=\"{0}\">\n" +
					"\t\t<psoID ID=\"{1}\" targetID=\"{2}\"/>\n" +
					"</activateRequest>\n" ;
		}
		sb.append(MessageFormat.format(template, LocalDateTime.now() , escapeXml(id) , escapeXml(targetId) ));

		sb.append("</soapenv:Body>");

		return sb.toString();

	}

	/**
	 * Replaces the five XML special characters with entities, so a<b becomes a&lt;b. A null value
	 * stays null and is printed as "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
