// Stand-in for RSA Authentication Manager's command API (not served by any registry): a command, sent to the
// command server through a target; the server fills in its answer.
package com.rsa.command;

import java.io.Serializable;

public abstract class TargetableCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Runs the command through the target and takes the answer that came back. */
    public void execute(CommandTarget target) throws CommandException {
        TargetableCommand done = target.executeCommand(this);
        if (done != null && done != this)
            takeAnswer(done);
    }

    /** Copies the answer of the copy that the server sent back. */
    protected abstract void takeAnswer(TargetableCommand done);
}
