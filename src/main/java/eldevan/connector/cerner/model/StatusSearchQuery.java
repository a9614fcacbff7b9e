/*
 * Builds a SOAP-enveloped status search request that asks the Cerner platform for users by first
 * name, last name, status and target. toXML writes the envelope opening and leaves the
 * statusSearchRequest start tag open, so that CernerEnvelopHelper can continue it with the request
 * ID and return data type. It then appends the query element and, for DATA or EVERYTHING, one
 * includeDataForCapability line per matching schema attribute, and finally lets the helper close
 * everything. returnDataType therefore drives both the helper's output and whether capability
 * lines are written.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.util.List;

import eldevan.connector.cerner.helper.CernerEnvelopHelper;
import eldevan.connector.cerner.helper.CernerUtil;
import eldevan.connector.cerner.helper.ReturnDataType;
import eldevan.connector.cerner.helper.StatusType;

/**
 * This class builds the query to be sent to Cerner platform for retrieving the user data in
 * response.
 *
 */
public class StatusSearchQuery {
    private final String firstName;
    private final String lastName;
    private final StatusType statusType;
    private final String targetId;
    private final ReturnDataType returnDataType;
    /**
     * Attribute names checked against the relationship and reference lists; the list is read only
     * when the return type is DATA or EVERYTHING, and in that case it must be non-null.
     */
    private final List<String> schemaAttributes;

    /**
     * Ends without a closing angle bracket, so the start tag stays open for the next append.
     */
    private static final String STATUS_SEARCH_NAMESPACE_START = "<ns2:statusSearchRequest\n"
            + "    xmlns:ns2=\"urn:cerner:xmlns:security-provisioning:statusSearch\"\n";

    private static final String STATUS_SEARCH_REQUEST_END = "</ns2:statusSearchRequest>";

    public StatusSearchQuery(String firstName,
                             String lastName,
                             StatusType statusType,
                             String targetId,
                             ReturnDataType returnDataType,
                             List<String> schemaAttributes) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.statusType = statusType;
        this.targetId = targetId;
        this.returnDataType = returnDataType;
        this.schemaAttributes = schemaAttributes;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);
        sb.append(STATUS_SEARCH_NAMESPACE_START);
        // Must come directly after the namespace start, because it continues that still-open start
        // tag.
        CernerEnvelopHelper.buildRequestIdAndReturnDataType(sb, returnDataType);
        this.buildStatusSearchQuery(sb);
        CernerEnvelopHelper.buildEndConstructsOfEnvelop(sb, STATUS_SEARCH_REQUEST_END);
        return sb.toString();
    }

    /**
     * Build status query for search
     */
    private void buildStatusSearchQuery(StringBuilder sb) {
        final String statusSearchQuery = "<ns2:query status=\"{0}\"\n"
                + "      targetID=\"{1}\">\n"
                + "      <ns2:firstname>{2}</ns2:firstname>\n"
                + "      <ns2:lastname>{3}</ns2:lastname>\n"
                + "\t</ns2:query>";

        // statusType must be non-null, and its value is inserted unescaped; the three strings are
        // escaped, and a null string appears as the text null.
        String query = MessageFormat.format(statusSearchQuery, statusType.value(), escapeXml(targetId),
                escapeXml(firstName), escapeXml(lastName));
        sb.append(query).append("\n");
        // A null returnDataType throws a NullPointerException here; any other type, such as one
        // returning only status, adds no capability lines.
        if (returnDataType.equals(ReturnDataType.DATA) || returnDataType.equals(ReturnDataType.EVERYTHING)) {
            this.includeCapabilityAttributes(sb);
        }
        // Indents whatever the helper appends next.
        sb.append("  ");
    }

    /**
     * Requests data for each schema attribute that is a relationship or reference attribute.
     */
    private void includeCapabilityAttributes(StringBuilder sb) {
        String includeCapabilityData = "\t<ns2:includeDataForCapability>{0}</ns2:includeDataForCapability>\n";
        // List order and duplicates are kept, and names are inserted unescaped; with [a, b, a]
        // where only a is in one of the lists, two lines for a are written and none for b.
        for (String attr : this.schemaAttributes) {
            if (CernerUtil.RELATIONSHIP_ATTR_LIST.contains(attr) || CernerUtil.REFERENCE_ATTR_LIST.contains(attr)) {
                sb.append(MessageFormat.format(includeCapabilityData, attr));
            }
        }
    }

    /**
     * Escapes the five XML special characters, e.g. "x" becomes &quot;x&quot;. A null input stays
     * null.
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
