package eldevan.connector.rsa;

import com.rsa.command.CommandException;
import com.rsa.command.CommandServerInterface;
import com.rsa.command.CommandTarget;
import com.rsa.command.TargetableCommand;
import com.rsa.common.SystemException;
import com.rsa.security.RSAPrincipal;
import com.rsa.security.SecurityContext;

import java.io.Serializable;
import java.security.Principal;

/**
 * An analog of the {@link CommandTarget} class which furthermore is
 * serializable, allowing it to be cached.
 */
class CacheableHttpTarget
    extends CommandTarget
    implements Serializable
{
    private static final long serialVersionUID = 20080623L;

    /**
      * A proxy for the server itself.
      */
    private final CommandServerInterface commandServer;

    /**
      * Create a target without a command server.
      */
    CacheableHttpTarget()
    {
        commandServer = null;
    }

    /**
      * Create a new <code>CacheableHttpTarget</code>.
      * 
      *  @param commandServer    proxy for the RSA command server.
      */
    CacheableHttpTarget(CommandServerInterface commandServer)
    {
        this.commandServer = commandServer;
    }

    /**
      * <p>
      * Execute a command.
      * </p><p>
      * The user session associated with the specified command is obtained
      * from the current security context.
      * </p>
      * 
      * @param cmd                   The {@link TargetableCommand} object to be executed.
      * @exception CommandException Failure to execute this command.
      * @exception SystemException   Failure to reach the command server.
      * @see com.rsa.common.SystemException
      * @return the command with its response filled in by the server.
      */
    @Override
    protected TargetableCommand executeCommand(TargetableCommand cmd)
        throws CommandException, SystemException
    {
        Principal p;
        p = SecurityContext.getCurrentPrincipal();
        String sessionId = null;
        if (p instanceof RSAPrincipal) {
            RSAPrincipal rp;
            rp = (RSAPrincipal)p;
            sessionId = rp.getSessionID();
        }

        return getCommandServer().executeCommand(sessionId, cmd);
    }

    /**
      * Obtain an identical (i.e., equivalent, but not
      * necessarily the same object instance), cacheable <code>CommandTarget</code>.
      * 
      * @exception SystemException   If this object cannot be returned.
      * @return this
      */
    @Override
    public CommandTarget generateCacheableTarget()
        throws SystemException
    {
        return this;
    }

    /* (non-Javadoc)
      * @see com.rsa.command.CommandTarget#getCommandServer()
      */
    @Override
    protected CommandServerInterface getCommandServer()
    {
        return commandServer;
    }

    /**
      * @return String	contains the java representation of the object as a string.  
      */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("CacheableHttpTarget [commandServer=");
        builder.append(commandServer);
        builder.append(']');
        return builder.toString();
    }
}
