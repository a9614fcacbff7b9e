package eldevan.connector.workday.xml.staffing;

/**
 * A Staffing request bean: toXml() returns the bean as its bsvc: element (an unset bean returns an
 * empty string or null, and its holder then leaves it out).
 */
public interface XmlRequest {

    String toXml();
}
