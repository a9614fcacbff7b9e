/*
 * Wraps one CommandTarget as a Connection and keeps a table of logged-in user sessions keyed by
 * user GUID. A login goes through an AuthenticatedTarget that wraps the base target. It is
 * accepted only when a non-empty session id comes back, and the resulting ClientSession is then
 * stored under its GUID. Later calls that pass a GUID run against that stored session. A null GUID
 * selects the base target. The set methods install the chosen target as the active or default one
 * through CommandTargetPolicy, and logout drops the entry and then ends the session.
 */
package eldevan.connector.rsa;

import com.rsa.authn.AuthenticatedTargetFactoryImpl;
import com.rsa.command.AuthenticatedTarget;
import com.rsa.command.AuthenticatedTargetFactory;
import com.rsa.command.ClientSession;
import com.rsa.command.CommandException;
import com.rsa.command.CommandTarget;
import com.rsa.command.CommandTargetPolicy;
import com.rsa.command.Connection;
import com.rsa.command.TargetableCommand;
import com.rsa.common.SystemException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RSAConnection implements Connection {
	
    /**
     * Static, so the one factory is shared by every RSAConnection in the JVM.
     */
    private static AuthenticatedTargetFactory authenticatedTargetFactory = null;

	/**
	 * Used whenever no user GUID is given, and as the delegate that logins authenticate through.
	 */
	private final CommandTarget wrappedTarget;
	
	/** all of the GUID-to-session mappings of users & sessions created 
	 * so far via RSA's 'login' method
	 */
	private final Map< String, ClientSession > guidToSession = 
			new ConcurrentHashMap< String, ClientSession>( );
	
	RSAConnection(CommandTarget target){
		this.wrappedTarget = target;
	}
		
	
    /**
     * Get an instance of <code> AuthenticatedTarget</code>
     *
     * @param delegate Instance of <code>CommandTarget</code>
     * @return the AuthenticatedTarget
     */ 
    protected static final AuthenticatedTarget getAuthenticatedTargetInstance(CommandTarget delegate) {
        // The factory is created lazily on first use and then shared.
        if (authenticatedTargetFactory == null) {
            authenticatedTargetFactory = new AuthenticatedTargetFactoryImpl();
        }
        return authenticatedTargetFactory.getAuthenticatedTarget(delegate);
    }
	
	
	public CommandTarget getTarget() {
		return wrappedTarget;
	}


	@Override
	public void setActiveUser(String userGuid) {
		// A null GUID selects the base target, and an unknown GUID raises SystemException before
		// the policy is changed.
		CommandTarget target = getTargetForGuid(userGuid);
		CommandTargetPolicy.setActiveCommandTarget(target);
	}


	@Override
	public void setDefaultUser(String userGuid) {
		CommandTarget target = getTargetForGuid(userGuid);
		CommandTargetPolicy.setDefaultCommandTarget(target);
	}


	@Override
	public void setActiveSession(ClientSession session) {
		// A ClientSession is itself a CommandTarget, so it is installed directly without a GUID
		// lookup.
		CommandTargetPolicy.setActiveCommandTarget(session);
	}


	@Override
	public void setDefaultSession(ClientSession session) {
		CommandTargetPolicy.setDefaultCommandTarget(session);
	}


	/**
	 * Shared by setActiveUser and setDefaultUser. It resolves a GUID to its stored session, or a
	 * null GUID to the base target.
	 */
	private CommandTarget getTargetForGuid(String userGuid) {
		CommandTarget target;
		if (userGuid == null) {
			target = this.wrappedTarget;
		}
		else {
			target = this.guidToSession.get(userGuid);
			if (target == null) {
				throw new SystemException("No active user with the specified GUID");
			}
		}
		return target;
	}


	@Override
	public void executeCommand(String userGuid, TargetableCommand cmd)
			throws CommandException {
		CommandTarget target = null;
		// Uses the same lookup rule as getTargetForGuid but with its own error message. The
		// command is never run for an unknown GUID.
		if (userGuid != null) {
			target = this.guidToSession.get(userGuid);
			if (target == null) {
				throw new SystemException("The GUID specified does not correspond to" +
						" a logged on user session");
			}
			
		}
		else {
			target = this.wrappedTarget;
		}
		cmd.execute(target);
	}


	@Override
	public ClientSession connect(String username, String password)
			throws CommandException {
		// get a session using 'RSA_Password' as the auth type
		return connect(username, password, null, "RSA_Password");
	}


	@Override
	public ClientSession connect(String username, String password,
			String activeDomain) throws CommandException {
		// get a session using 'RSA_Password' as the auth type
		return connect(username, password, activeDomain, "RSA_Password");
	}


	@Override
	public ClientSession connect(String username, String password,
			String activeDomain, String authenticationType)
			throws CommandException {
		// log in through an authenticated target wrapping this connection's target
		AuthenticatedTarget target = getAuthenticatedTargetInstance(this.wrappedTarget);
		// Login is judged only by the session id checked below, so a server that returns no
		// session id leads to a RuntimeException rather than a CommandException.
		target.login(username, password, activeDomain, authenticationType);
		// see if we got a session-id - if so, login was successful 
		if ((target.getSessionId() != null) &&
			(!target.getSessionId().equals(""))) {
				// return the instance of the authenticated target, with the session-id
				return target;
		}
		else {
			throw new RuntimeException("No session created for " + username);
		}
	}


	@Override
	public String login(String username, String password) throws CommandException {
		// Defaults to no active domain and the "RSA_Password" authentication type.
		return login(username, password, null, "RSA_Password");
	}


	@Override
	public String login(String username, String password, String activeDomain)
			throws CommandException {
		return login(username, password, activeDomain, "RSA_Password");
	}


	@Override
	public String login(String username, String password, String activeDomain,
			String authenticationType) throws CommandException {
		// Only a session that passed the session-id check in connect reaches registerLogin, so the
		// table holds accepted sessions only.
		ClientSession session = connect(username, password, activeDomain, authenticationType);
		return registerLogin(session);
	}


	private String registerLogin(ClientSession session) {
		String guid = session.getUserGuid();
		// A second login for the same GUID replaces the earlier session in the table without
		// logging it out. A null GUID makes ConcurrentHashMap throw NullPointerException.
		this.guidToSession.put( guid, session );
		return guid;
	}

	@Override
	public String getSessionId(String userGuid) {
		// Returns null both for a null GUID and for a GUID with no stored session.
		String sessionId = null;
		if ( userGuid != null ) {
			ClientSession session = this.guidToSession.get(userGuid);
			if ( session != null ) {
				sessionId = session.getSessionId();
			}
		}
		return sessionId;
	}


	@Override
	public void logout(String userGuid) throws CommandException {
		// The entry is removed before logout runs, so it is gone even if logout fails. An unknown
		// GUID does nothing, while a null GUID throws NullPointerException from ConcurrentHashMap.
		ClientSession session = this.guidToSession.remove( userGuid );
		if ( session != null ) {
			session.logout();
		}
	}

	
	@Override
	public String toString() {
		// Delegates to the wrapped target, so a null target would throw here.
		return "RSAConnection [target=" + wrappedTarget.toString() + "]";
	}


}
