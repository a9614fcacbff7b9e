// Stand-in for RSA Authentication Manager's command API (not served by any registry): a connection to the
// command server, with the sessions of the users signed in through it (by user GUID).
package com.rsa.command;

public interface Connection {

    void setActiveUser(String userGuid);

    void setDefaultUser(String userGuid);

    void setActiveSession(ClientSession session);

    void setDefaultSession(ClientSession session);

    void executeCommand(String userGuid, TargetableCommand cmd) throws CommandException;

    ClientSession connect(String username, String password) throws CommandException;

    ClientSession connect(String username, String password, String activeDomain) throws CommandException;

    ClientSession connect(String username, String password, String activeDomain, String authenticationType)
            throws CommandException;

    String login(String username, String password) throws CommandException;

    String login(String username, String password, String activeDomain) throws CommandException;

    String login(String username, String password, String activeDomain, String authenticationType)
            throws CommandException;

    String getSessionId(String userGuid);

    void logout(String userGuid) throws CommandException;
}
