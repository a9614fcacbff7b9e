// Stand-in for RSA Authentication Manager's command API (not served by any registry): signs a user in; the
// server answers the new session's id and the user's GUID.
package com.rsa.authn;

import com.rsa.command.TargetableCommand;

public class LoginCommand extends TargetableCommand {
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    private final String activeDomain;
    private final String authenticationType;
    private String sessionId;
    private String userGuid;

    public LoginCommand(String username, String password, String activeDomain, String authenticationType) {
        this.username = username;
        this.password = password;
        this.activeDomain = activeDomain;
        this.authenticationType = authenticationType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserGuid() {
        return userGuid;
    }

    /** The server's answer. */
    public void setSession(String sessionId, String userGuid) {
        this.sessionId = sessionId;
        this.userGuid = userGuid;
    }

    @Override
    protected void takeAnswer(TargetableCommand done) {
        LoginCommand answer = (LoginCommand) done;
        setSession(answer.sessionId, answer.userGuid);
    }
}
