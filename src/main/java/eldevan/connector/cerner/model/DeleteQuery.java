/*
 * Renders an SPML delete request for one object on one target. The shared envelope start comes
 * first, the request ID is the current time, and both identifiers are XML-escaped before
 * formatting. toXML ends the output with a literal closing body tag after the delete element.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;

/**
 * DeleteQuery model
 */
public class DeleteQuery {

    private final String id;
    private final String targetId;

    public DeleteQuery(String id, String targetId) {
        this.id = id;
        this.targetId = targetId;
    }

    public String toXML() {

        String deleteQuery =
                "<deleteRequest requestID=\"{0}\" xmlns=\"urn:oasis:names:tc:SPML:2:0\">" +
                " <psoID ID=\"{1}\" targetID=\"{2}\"/>\n" +
                "</deleteRequest>";

        StringBuilder sb = new StringBuilder();
        CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);
        sb.append(MessageFormat.format(deleteQuery,
                LocalDateTime.now(), escapeXml(this.id), escapeXml(this.targetId)));
        sb.append("</soapenv:Body>");
        return sb.toString();
    }

    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * twice. A null id or target stays null, and MessageFormat prints it as the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
