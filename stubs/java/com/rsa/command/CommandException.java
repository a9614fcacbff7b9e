// Stand-in for RSA Authentication Manager's command API (not served by any registry): a command the server
// refused (failed sign-in, no valid session, an unknown command).
package com.rsa.command;

public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }
}
