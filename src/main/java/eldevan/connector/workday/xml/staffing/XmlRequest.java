package eldevan.connector.workday.xml.staffing;

/**
 * A part of a Staffing SOAP request that writes itself as XML.
 */
public interface XmlRequest {

	/**
	 * @return this element as XML text
	 */
	String toXml();
}
