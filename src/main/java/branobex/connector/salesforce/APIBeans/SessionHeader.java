package branobex.connector.salesforce.APIBeans;

import branobex.connector.salesforce.ForceConstants;

/**
 * The SessionHeader of a partner request. The session id is left as the placeholder of the
 * application's "sessionId" attribute, which the request builder fills in when the call is sent.
 */
public class SessionHeader implements ForceXML {

    @Override
    public String toXML() {
        return ForceConstants.SESSION_HEADER_PREFIX + "<urn:sessionId>$application.sessionId$</urn:sessionId>\r\n"
                + ForceConstants.SESSION_HEADER_SUFFIX;
    }
}
