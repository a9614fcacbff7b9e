// Stand-in for RSA Authentication Manager's command API (not served by any registry): ends the session it runs in.
package com.rsa.authn;

import com.rsa.command.TargetableCommand;

public class LogoutCommand extends TargetableCommand {
    private static final long serialVersionUID = 1L;

    @Override
    protected void takeAnswer(TargetableCommand done) {
    }
}
