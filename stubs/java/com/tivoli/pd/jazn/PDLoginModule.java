// Stand-in for the Access Manager authorization API (com.tivoli.pd.jazn, in no registry): the JAAS
// login module that checks a user name and password with the policy server, through the default
// authorization context. A JAAS configuration names it (stubs/data/tam/jaas.conf, entry "pd").
package com.tivoli.pd.jazn;

import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessage;

import targets.rest.tam.TamRoutes;

public class PDLoginModule implements LoginModule {

    private static PDAuthorizationContext defaultContext;

    private Subject subject;
    private CallbackHandler handler;
    private String user;
    private UserPrincipal principal;

    public PDLoginModule() {
    }

    public static synchronized void setDefaultAuthorizationContext(PDAuthorizationContext ctxt) {
        defaultContext = ctxt;
    }

    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
    }

    /** Asks the handler for the name and password and has the policy server check them. */
    @Override
    public boolean login() throws LoginException {
        PDAuthorizationContext ctxt;
        synchronized (PDLoginModule.class) {
            ctxt = defaultContext;
        }
        if (ctxt == null)
            throw new LoginException("No default authorization context is set");
        NameCallback name = new NameCallback("user: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            throw (LoginException) new LoginException("The callback handler failed: " + e).initCause(e);
        }
        try {
            ctxt.authenticate(name.getName(), password.getPassword() == null ? null : new String(password.getPassword()));
        } catch (PDException e) {
            int code = 0;
            for (Iterator<PDMessage> it = e.getMessages().iterator(); it.hasNext();)
                code = it.next().getMsgCode();
            LoginException failure = code == TamRoutes.ACCOUNT_INVALID ? new AccountExpiredException(e.getMessage())
                    : code == TamRoutes.PASSWORD_INVALID ? new CredentialExpiredException(e.getMessage())
                    : new FailedLoginException(e.getMessage());
            throw (LoginException) failure.initCause(e);
        } finally {
            password.clearPassword();
        }
        user = name.getName();
        return true;
    }

    @Override
    public boolean commit() {
        if (user == null)
            return false;
        principal = new UserPrincipal(user);
        subject.getPrincipals().add(principal);
        return true;
    }

    @Override
    public boolean abort() {
        user = null;
        return true;
    }

    @Override
    public boolean logout() {
        if (principal != null)
            subject.getPrincipals().remove(principal);
        principal = null;
        user = null;
        return true;
    }
}
