/*
 * Builds a SOAP-enveloped SPML modifyRequest that replaces an account's password on the Cerner
 * platform. toXML appends these parts in order: the envelope opening from CernerEnvelopHelper, the
 * modifyRequest start tag, the psoID row naming the object, the replace-mode modification from
 * buildSetPasswordRequestQuery, and the helper's closing constructs together with the
 * modifyRequest end tag. Caller-supplied strings are XML-escaped before they are inserted, and the
 * request ID comes from the current time.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;

/**
 * This class builds the password query message to be sent to Cerner platform for password reset.
 *
 */
public class SetPasswordRequest {
    /**
     * Identifier of the provisioned object, written as the psoID ID attribute.
     */
    private final String id;
    private final String targetId;
    private final String version;
    private final String username;
    private final String newPassword;
    /**
     * Written as true or false into the assigned attribute of the NoPasswordExpire restriction.
     */
    private final boolean assigned;

    /**
     * MessageFormat pattern with a single {0} placeholder, used for requestID; any further
     * arguments passed with it do not appear in the output.
     */
    private static final String MODIFY_REQUEST_NAMESPACE_START = "\t<modifyRequest xmlns=\"urn:oasis:names:tc:SPML:2:0\"\n"
            + "\t\txmlns:mlnm=\"urn:cerner:xmlns:security-provisioning\"\n"
            + "\t\trequestID=\"{0}\">\n";

    private static final String MODIFY_REQUEST_END = "\t</modifyRequest>\n";

    private static final String MODIFICATION_END = "\t\t</modification>\n";

    public SetPasswordRequest(String id,
                              String targetId,
                              String version,
                              String username,
                              String newPassword,
                              boolean assigned) {
        this.id = id;
        this.targetId = targetId;
        this.version = version;
        this.username = username;
        this.newPassword = newPassword;
        this.assigned = assigned;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);
        // requestID is LocalDateTime.now() rendered through its toString, so it differs on every
        // call and is inserted unescaped.
        sb.append(MessageFormat.format(MODIFY_REQUEST_NAMESPACE_START, LocalDateTime.now(), targetId));
        final String psoIdRow = "\t\t<psoID ID=\"{0}\" targetID=\"{1}\"/>\n";
        sb.append(MessageFormat.format(psoIdRow, escapeXml(id), escapeXml(targetId)));
        buildSetPasswordRequestQuery(sb);
        // The modifyRequest close tag is passed to the helper rather than appended here, so it
        // lands among the helper's closing constructs.
        CernerEnvelopHelper.buildEndConstructsOfEnvelop(sb, MODIFY_REQUEST_END);
        return sb.toString();
    }

    /**
     * Specifies username and new password to be configured in Cerner platform.
     */
    private void buildSetPasswordRequestQuery(StringBuilder sb) {
        // MessageFormat fills the braced values by position; the pattern must contain no single
        // quotes, because MessageFormat treats them as quoting.
        final String setPasswordReqTemplate = "\t\t<modification modificationMode=\"replace\">\n"
                + "\t\t\t<data>\n"
                + "\t\t\t\t<mlnm:personnel version=\"{0}\">\n"
                + "\t\t\t\t\t<mlnm:account>\n"
                + "\t\t\t\t\t\t<mlnm:username>{1}</mlnm:username>\n"
                + "\t\t\t\t\t\t<mlnm:password>{2}</mlnm:password>\n"
                + "\t\t\t\t\t\t<mlnm:restriction assigned=\"{3}\" name=\"{4}\"/>\n"
                + "\t\t\t\t\t</mlnm:account>\n"
                + "\t\t\t\t</mlnm:personnel>\n"
                + "\t\t\t</data>\n"
                + MODIFICATION_END;
        // assigned is a boolean formatted as true or false, and the restriction name is a
        // constant, so only the three strings need escaping.
        String setPasswordRequest = MessageFormat.format(setPasswordReqTemplate, escapeXml(version),
                escapeXml(username), escapeXml(newPassword), assigned, "NoPasswordExpire");
        sb.append(setPasswordRequest);
    }

    /**
     * Escapes the five XML special characters, e.g. a<b&c becomes a&lt;b&amp;c. A null input stays
     * null, and MessageFormat then writes the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The capacity is only a starting size; each escaped character grows the builder past it.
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
