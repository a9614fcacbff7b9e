/*
 * Builds the SOAP lookupRequest text that asks for one object by psoID and target ID. toXML opens
 * the envelope through CernerEnvelopHelper and writes the start tag with the current time as
 * request ID. It then adds the psoID element with both values XML-escaped and hands the closing
 * tag to buildEndConstructsOfEnvelop to finish the body.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;

/**
 * This class represents "LookupRequest" xml query
 */
public class LookUpRequest {

	private static final String LOOK_UP_REQUEST_NAMESPACE_START= "\t<lookupRequest requestID=\"{0}\"  xmlns=\"urn:oasis:names:tc:SPML:2:0\">\n";

	private final String targetId;

	private final String psoId;

	private static final String LOOK_UP_REQUEST_END="</lookupRequest>";

	public  LookUpRequest(String targetId , String psoId ){
		this.targetId=targetId;
		this.psoId = psoId;
	}

	public String toXML(){
		StringBuilder sb = new StringBuilder();

		CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);

		sb.append(MessageFormat.format(LOOK_UP_REQUEST_NAMESPACE_START, LocalDateTime.now()));

		buildLookUpRequestQuery(sb);

		CernerEnvelopHelper.buildEndConstructsOfEnvelop(sb,LOOK_UP_REQUEST_END);


		return sb.toString();
	}

	private void buildLookUpRequestQuery(StringBuilder sb){

		String query = "\t<psoID ID=\"{0}\" targetID=\"{1}\"/>\n";

		// Argument order matters: psoId fills ID={0} and targetId fills targetID={1}, the reverse
		// of the constructor's order.
		sb.append(MessageFormat.format(query,escapeXml(psoId),escapeXml(targetId)));
	}

	/**
	 * Same escaping as in EnableQuery; a null value comes back null and prints as "null".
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
