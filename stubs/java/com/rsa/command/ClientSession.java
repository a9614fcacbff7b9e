// Stand-in for RSA Authentication Manager's command API (not served by any registry): a signed-in user's
// session, a target whose commands run as that user.
package com.rsa.command;

public abstract class ClientSession extends CommandTarget {

    public abstract String getSessionId();

    public abstract String getUserGuid();

    /** Ends the session on the server. */
    public abstract void logout() throws CommandException;
}
