// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.util.List;

public class CommandCall {
    private final AS400 system;
    private AS400Message[] messages = new AS400Message[0];

    public CommandCall(AS400 system) {
        this.system = system;
    }

    /** Runs a CL command on the system; false when the command failed (see getMessageList). */
    public boolean run(String command) throws AS400SecurityException, ErrorCompletingRequestException,
            java.io.IOException, InterruptedException, java.beans.PropertyVetoException {
        system.validateSignon();
        List<String> lines = system.host().run(system.getUserId(), command);
        messages = new AS400Message[lines.size()];
        for (int i = 0; i < lines.size(); i++)
            messages[i] = new AS400Message(lines.get(i));
        return lines.isEmpty() || !(lines.get(0).startsWith("CPF") || lines.get(0).startsWith("CPD"));
    }

    public AS400Message[] getMessageList() {
        return messages;
    }
}
