/*
 * Builds the SOAP header block for a request from an untyped map of options. The session header is
 * always written first. When the map holds at least one key, a query-options header may follow,
 * and an email header is then always added. Keys read from the map are batchSize,
 * triggerAutoResponseEmail, triggerOtherEmail and triggerUserEmail; other keys are ignored.
 */
package branobex.connector.salesforce.APIBeans;

import java.util.Map;

public class Headers implements ForceXML {

    Map headersMap;

    public Headers() {

    }

    public Headers(Map headersMap) {
        this.headersMap = headersMap;
    }

    public Map getHeaders() {
        return headersMap;
    }

    public void setHeaders(Map headersMap) {
        this.headersMap = headersMap;
    }

    /**
     * Returns the headers portion of a request as XML: the session header,
     * optionally the query options (batch size) and the email header.
     *
     * @return The XML representation of the headers
     */
    @Override
    public String toXML() {
        boolean triggerAutoResponseEmail = false;
        boolean triggerOtherEmail = false;
        boolean triggerUserEmail = false;
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append("<soapenv:Header>\r\n");
        headerBuilder.append(new SessionHeader().toXML());
        // A null or empty map yields only the session header. Any non-empty map adds the email
        // header, even one without email keys, in which case all three flags stay false.
        if (headersMap != null && !headersMap.keySet().isEmpty()) {
            if (headersMap.get("batchSize") != null) {
                try {
                    // Calling toString lets the value be a String or a number. For example, "500"
                    // parses to 500, which lies within 200 to 2000, so a batch size of 500 is
                    // written; 100 or "abc" leaves the header out without error.
                    int parsedInt = Integer.parseInt(headersMap.get("batchSize").toString());
                    if (parsedInt >= 200 && parsedInt <= 2000) {
                        headerBuilder.append(new QueryOptions(parsedInt).toXML());
                    }
                } catch (NumberFormatException ignored) {
                    // we will not set a batch size
                }
            }
            if (headersMap.get("triggerAutoResponseEmail") != null) {
                // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes"
                // or "1" counts as false.
                triggerAutoResponseEmail = Boolean.parseBoolean(headersMap.get("triggerAutoResponseEmail").toString());
            }
            if (headersMap.get("triggerOtherEmail") != null) {
                triggerOtherEmail = Boolean.parseBoolean(headersMap.get("triggerOtherEmail").toString());
            }
            if (headersMap.get("triggerUserEmail") != null) {
                triggerUserEmail = Boolean.parseBoolean(headersMap.get("triggerUserEmail").toString());
            }
            headerBuilder.append(new EmailHeader(triggerAutoResponseEmail, triggerOtherEmail, triggerUserEmail)
                    .toXML());
        }
        headerBuilder.append("</soapenv:Header>\r\n");
        return headerBuilder.toString();
    }
}
