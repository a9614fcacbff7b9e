package branobex.connector.salesforce.APIBeans;

/**
 * A part of a partner SOAP request that writes itself as an XML fragment.
 */
public interface ForceXML {

    String toXML();
}
