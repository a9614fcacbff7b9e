// Stand-in for RSA Authentication Manager's command API (not served by any registry): the target that commands
// run on when none is named, this thread's (active) or everyone's (default).
package com.rsa.command;

public final class CommandTargetPolicy {

    private static final ThreadLocal<CommandTarget> active = new ThreadLocal<>();
    private static volatile CommandTarget defaultTarget;

    private CommandTargetPolicy() {
    }

    public static void setActiveCommandTarget(CommandTarget target) {
        active.set(target);
    }

    public static void setDefaultCommandTarget(CommandTarget target) {
        defaultTarget = target;
    }
}
