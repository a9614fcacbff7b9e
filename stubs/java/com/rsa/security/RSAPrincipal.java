// Stand-in for RSA Authentication Manager's command API (not served by any registry): the signed-in user whose
// session a command runs in.
package com.rsa.security;

import java.security.Principal;

public class RSAPrincipal implements Principal {

    private final String name;
    private final String sessionId;

    public RSAPrincipal(String name, String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSessionID() {
        return sessionId;
    }
}
