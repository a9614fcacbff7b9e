// Stand-in for RSA Authentication Manager's command API (not served by any registry).
package com.rsa.command;

public interface AuthenticatedTargetFactory {

    /** A new, not yet signed-in session over the target. */
    AuthenticatedTarget getAuthenticatedTarget(CommandTarget delegate);
}
