/*
 * Builds the SOAP retrieveReferenceDataRequest text that asks for the reference data behind a
 * schema's attributes. toXML opens the envelope through CernerEnvelopHelper and writes the start
 * tag with the current time as request ID and the escaped target ID. It appends one refData
 * element per data type, then passes the closing tag to buildEndConstructsOfEnvelop. The
 * one-argument builder walks the attribute names and decides which data types to ask for; it calls
 * the two-argument builder to write each element.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;
import eldevan.connector.cerner.helper.CernerUtil;

/**
 * This class represents "retrieveReferenceDataRequest" xml query
 */
public class RetrieveReferenceDataRequest {

	private static final String RETRIEVE_REF_DATA_REQUEST_NAMESPACE_START="<ns2:retrieveReferenceDataRequest\n" +
			"\t\txmlns:ns2=\"urn:cerner:xmlns:security-provisioning:refData\"\n" +
			"\t\trequestID=\"{0}\" targetID=\"{1}\">\n";

	private final List<String> schemaAttributes;

	private final String targetId;

	private static final String RETRIEVE_REF_DATA_END ="\t</ns2:retrieveReferenceDataRequest>";

	private static final String START_REF_DATA = "\t\t<ns2:refData>\n";

	private static final String END_REF_DATA = "\t\t</ns2:refData>\n";

	public RetrieveReferenceDataRequest(String targetId , List<String> schemaAttributes ){
		this.targetId=targetId;
		this.schemaAttributes = schemaAttributes;
	}
	
		public String toXML() {
		StringBuilder sb = new StringBuilder();
		CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);

		sb.append(MessageFormat.format(RETRIEVE_REF_DATA_REQUEST_NAMESPACE_START, LocalDateTime.now() , escapeXml(targetId)));

		buildRetrieveReferenceDataRequest(sb);

		CernerEnvelopHelper.buildEndConstructsOfEnvelop(sb,RETRIEVE_REF_DATA_END);

		return sb.toString();
	}

	/**
	 * Skips names not in CernerUtil.REFERENCE_DATA_ATTR_LIST. The names phone, credential, address
	 * and personnelAlias are never written as data types themselves; each is replaced by every
	 * entry of its related list in CernerUtil. Any other listed name is written as its own data
	 * type. Elements follow the list order. An empty list gives a request with no refData
	 * elements, a name that appears twice gives duplicate elements, and a null list throws
	 * NullPointerException.
	 */
	private void buildRetrieveReferenceDataRequest(StringBuilder sb) {

		Iterator<String> iterator = schemaAttributes.iterator();
		
		while (iterator.hasNext()) {
			String attributeName = iterator.next();
			if (CernerUtil.REFERENCE_DATA_ATTR_LIST.contains(attributeName)) {				

				// Composite attributes expand into their related reference data types
				switch (attributeName){
					case "phone":
						for (String phoneRelatedRefData : CernerUtil.PHONE_RELATED_REF_DATA) {
							buildRetrieveReferenceDataRequest(sb , phoneRelatedRefData);
						}
						break;
					case "credential":
						for (String credRelatedRefData : CernerUtil.CRED_RELATED_REF_DATA) {
							buildRetrieveReferenceDataRequest(sb , credRelatedRefData);
						}
						break;
					case "address":
						for (String addrRelatedRefData : CernerUtil.ADDRESS_RELATED_REF_DATA) {
							buildRetrieveReferenceDataRequest(sb , addrRelatedRefData);
						}
						break;
					case "personnelAlias":
						for (String aliasRelatedRefData : CernerUtil.PERSONNEL_ALIAS_RELATED_REF_DATA) {
							buildRetrieveReferenceDataRequest(sb , aliasRelatedRefData);
						}
						break;
					default:
						buildRetrieveReferenceDataRequest(sb , attributeName);
				}

			}
		}

		return ;
	}

	/**
	 * Writes one refData element that holds a single dataType; MessageFormat puts the name into
	 * {0}.
	 */
	private void buildRetrieveReferenceDataRequest(StringBuilder sb , String attributeName ){

		String refQuery = START_REF_DATA +
				"\t\t\t<ns2:dataType>{0}</ns2:dataType>\n" +
				"\t\t</ns2:refData>\n" ;

		String query = MessageFormat.format(refQuery,attributeName);

		sb.append(query);

	}

	/**
	 * Same escaping as in EnableQuery; here it is applied only to targetId.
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
