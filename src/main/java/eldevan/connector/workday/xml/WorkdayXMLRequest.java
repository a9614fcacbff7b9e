package eldevan.connector.workday.xml;

/**
 * A part of a Workday SOAP request that writes itself as the request XML: each request bean
 * returns its element with the "ns1" prefix of urn:com.workday/bsvc, its set children written
 * through their own toXML.
 */
public interface WorkdayXMLRequest {

	/**
	 * @return this element as XML text
	 */
	String toXML();
}
