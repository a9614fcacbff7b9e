// Stand-in for the Access Manager authorization API (com.tivoli.pd.jazn, in no registry): an
// application's link to the policy server that the configuration file names, which checks users'
// sign-ons (PDLoginModule uses it).
package com.tivoli.pd.jazn;

import static com.tivoli.pd.jutil.PolicyServerLink.body;

import java.net.URL;

import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PolicyServerLink;

public class PDAuthorizationContext {

    private PolicyServerLink link;

    public PDAuthorizationContext(URL configURL) throws PDException {
        link = PolicyServerLink.of(configURL);
    }

    public void close() throws PDException {
        link = null;
    }

    /**
     * Checks a user's password; the server refuses a wrong one, an account that is not valid and an
     * expired password, each with its own code.
     */
    void authenticate(String user, String password) throws PDException {
        if (link == null)
            throw new IllegalStateException("The authorization context is closed");
        link.call("authenticate", body("user", user, "password", password), null);
    }
}
