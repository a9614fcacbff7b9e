// Stand-in for RSA Authentication Manager's command API (not served by any registry): where commands are
// carried out, a command server reached by the target.
package com.rsa.command;

import com.rsa.common.SystemException;

public abstract class CommandTarget {

    protected abstract TargetableCommand executeCommand(TargetableCommand cmd) throws CommandException, SystemException;

    /** An equivalent target that may be cached (serialized). */
    public abstract CommandTarget generateCacheableTarget() throws SystemException;

    protected abstract CommandServerInterface getCommandServer();
}
