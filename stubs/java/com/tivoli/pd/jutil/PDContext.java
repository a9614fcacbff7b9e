// Stand-in for the Access Manager Java runtime (com.tivoli.pd.jutil, in no registry): an
// administrator's session with the policy server that the configuration file names. Making the
// context signs on; the server refuses a wrong password, an unknown domain and a user who is not an
// administrator.
package com.tivoli.pd.jutil;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class PDContext {

    private final PolicyServerLink link;
    private String token;

    public PDContext(Locale locale, String user, char[] password, String domain, URL configURL) throws PDException {
        link = PolicyServerLink.of(configURL);
        token = (String) link.call("login", PolicyServerLink.body("user", user, "password",
                password == null ? null : new String(password), "domain", domain), null);
    }

    /** Ends the session; later calls on this context are refused. */
    public void close() {
        token = null;
    }

    /** The stand-in's own: one call of the admin API in this session (com.tivoli.pd.jadmin uses it). */
    public Object send(String op, Map<String, Object> body, PDMessages msgs) throws PDException {
        if (token == null)
            throw PolicyServerLink.refusal(PolicyServerLink.INVALID_CONTEXT, "The context is closed", null);
        return link.call(op, body, token);
    }
}
