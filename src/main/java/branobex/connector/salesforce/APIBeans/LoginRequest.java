/*
 * Renders a username and password as the body of a SOAP login call, escaping XML special
 * characters in each value before it goes into its element.
 */
package branobex.connector.salesforce.APIBeans;

import connector.common.Util;

import java.text.MessageFormat;

public class LoginRequest implements ForceXML {

    private String username;
    private String password;

    public LoginRequest() {

    }

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toXML() {
        StringBuilder finalRequest = new StringBuilder();
        finalRequest.append("<urn:login>\r\n");
        // A value that Util.isEmpty treats as empty drops its element entirely rather than writing
        // an empty tag, so the login element can end up with no children.
        if (!Util.isEmpty(username)) {
            // The value is escaped before being passed to MessageFormat, so characters such as <
            // or & cannot break the surrounding XML.
            finalRequest.append(MessageFormat.format("<urn:username>{0}</urn:username>\r\n", Util.escapeXmlSpecialChar(username)));
        }
        if (!Util.isEmpty(password)) {
            finalRequest.append(MessageFormat.format("<urn:password>{0}</urn:password>\r\n", Util.escapeXmlSpecialChar(password)));
        }
        finalRequest.append("</urn:login>\r\n");
        return finalRequest.toString();
    }
}
