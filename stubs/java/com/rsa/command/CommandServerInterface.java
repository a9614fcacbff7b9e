// Stand-in for RSA Authentication Manager's command API (not served by any registry): the command server's
// remote face, which a target reaches over HTTP (Spring's HTTP invoker) with a session id.
package com.rsa.command;

public interface CommandServerInterface {

    /** Carries out a command in the session (null: none, e.g. to sign in); the command with its answer. */
    TargetableCommand executeCommand(String sessionId, TargetableCommand cmd) throws CommandException;
}
