// Stand-in for RSA Authentication Manager's command API (not served by any registry): makes sessions that sign
// in through a target with a LoginCommand and then run each command as the signed-in user (the session's
// RSAPrincipal in the SecurityContext while it goes through the target).
package com.rsa.authn;

import java.security.Principal;

import com.rsa.command.AuthenticatedTarget;
import com.rsa.command.AuthenticatedTargetFactory;
import com.rsa.command.CommandException;
import com.rsa.command.CommandServerInterface;
import com.rsa.command.CommandTarget;
import com.rsa.command.TargetableCommand;
import com.rsa.common.SystemException;
import com.rsa.security.RSAPrincipal;
import com.rsa.security.SecurityContext;

public class AuthenticatedTargetFactoryImpl implements AuthenticatedTargetFactory {

    @Override
    public AuthenticatedTarget getAuthenticatedTarget(CommandTarget delegate) {
        return new Session(delegate);
    }

    static class Session extends AuthenticatedTarget {
        private final CommandTarget delegate;
        private String sessionId;
        private String userGuid;

        Session(CommandTarget delegate) {
            this.delegate = delegate;
        }

        @Override
        public void login(String username, String password, String activeDomain, String authenticationType)
                throws CommandException {
            LoginCommand cmd = new LoginCommand(username, password, activeDomain, authenticationType);
            cmd.execute(delegate);
            sessionId = cmd.getSessionId();
            userGuid = cmd.getUserGuid();
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public String getUserGuid() {
            return userGuid;
        }

        @Override
        public void logout() throws CommandException {
            new LogoutCommand().execute(this);
            sessionId = null;
        }

        @Override
        protected TargetableCommand executeCommand(TargetableCommand cmd) throws CommandException, SystemException {
            if (sessionId == null)
                throw new SystemException("The session is not signed in");
            Principal before = SecurityContext.setCurrentPrincipal(new RSAPrincipal(userGuid, sessionId));
            try {
                cmd.execute(delegate);
                return cmd;
            } finally {
                SecurityContext.setCurrentPrincipal(before);
            }
        }

        @Override
        public CommandTarget generateCacheableTarget() throws SystemException {
            return this;
        }

        /** Commands go to the server through the delegate. */
        @Override
        protected CommandServerInterface getCommandServer() {
            return null;
        }
    }
}
