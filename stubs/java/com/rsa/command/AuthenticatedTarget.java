// Stand-in for RSA Authentication Manager's command API (not served by any registry): a session that signs in
// through another target.
package com.rsa.command;

public abstract class AuthenticatedTarget extends ClientSession {

    /** Signs the user in; afterwards getSessionId and getUserGuid are the session's. */
    public abstract void login(String username, String password, String activeDomain, String authenticationType)
            throws CommandException;
}
