/*
 * Builds a SOAP-enveloped SPML suspendRequest for one provisioned object on the Cerner platform.
 * toXML writes the envelope opening from CernerEnvelopHelper, then the suspendRequest with a
 * time-based request ID and the psoID, and then closes the body itself.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;

/**
 * This class builds the suspend query message to be sent to Cerner platform.
 *
 */
public class SuspendQuery {
    private final String id;
    private final String targetId;

    public SuspendQuery(String id, String targetId) {
        this.id = id;
        this.targetId = targetId;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);
        final String suspendQuery = "<suspendRequest xmlns=\"urn:oasis:names:tc:SPML:2:0:suspend\" requestID=\"{0}\">\n" +
                "<psoID ID=\"{1}\" targetID=\"{2}\"/> </suspendRequest>";
        // {0} is LocalDateTime.now() through its toString and is unescaped; {1} and {2} are the
        // escaped id and targetId, or the text null when they are null.
        sb.append(MessageFormat.format(suspendQuery, LocalDateTime.now(), escapeXml(id), escapeXml(targetId)));
        // No end-construct helper is called here; the returned text stops after this body close
        // tag.
        sb.append("</soapenv:Body>");
        return sb.toString();
    }

    /**
     * Escapes the five XML special characters, e.g. a>b becomes a&gt;b. A null input stays null.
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
