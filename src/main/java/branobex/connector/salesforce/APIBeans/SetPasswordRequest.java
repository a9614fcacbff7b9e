/*
 * Holds a user id and password and renders them through toXML as a urn-prefixed setPassword
 * element, with each value XML-escaped and each line ending in CRLF.
 */
package branobex.connector.salesforce.APIBeans;

import connector.common.Util;

import java.text.MessageFormat;

import org.apache.commons.lang.StringEscapeUtils;

public class SetPasswordRequest implements ForceXML {

	private String userId;
	private String password;
	
	public SetPasswordRequest(){
		
	}
	
	public SetPasswordRequest(String userId, String password){
		this.userId = userId;
		this.password=password;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<urn:setPassword>\r\n");
		// A null or empty value leaves out its whole element, so a request with neither field set
		// yields only the opening and closing setPassword tags.
		if (Util.isNotNullOrEmpty(userId)) {
			// Escaping happens before formatting, so an id such as a&b is written as a&amp;b.
			xml.append(MessageFormat.format("<urn:userId>{0}</urn:userId>\r\n", StringEscapeUtils.escapeXml(userId)));
		}
		if (Util.isNotNullOrEmpty(password)) {
			xml.append(MessageFormat.format("<urn:password>{0}</urn:password>\r\n", StringEscapeUtils.escapeXml(password)));
		}
		xml.append("</urn:setPassword>\r\n");
		return xml.toString();
	}
}
