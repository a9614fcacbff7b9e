// Stand-in for RSA Authentication Manager's command API (not served by any registry): the principal this
// thread's commands run as.
package com.rsa.security;

import java.security.Principal;

public final class SecurityContext {

    private static final ThreadLocal<Principal> current = new ThreadLocal<>();

    private SecurityContext() {
    }

    public static Principal getCurrentPrincipal() {
        return current.get();
    }

    /** Sets this thread's principal (null: none); returns the one before. */
    public static Principal setCurrentPrincipal(Principal principal) {
        Principal before = current.get();
        current.set(principal);
        return before;
    }
}
