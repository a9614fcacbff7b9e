// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

public class AS400Exception extends Exception {
    private final AS400Message[] messages;

    public AS400Exception(AS400Message[] messages) {
        super(messages.length == 0 ? "" : messages[0].getText());
        this.messages = messages;
    }
}
