// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

public class AS400Message {
    private final String id;
    private final String text;

    /** A message as the system sends it: "CPFxxxx text". */
    AS400Message(String line) {
        int sp = line.indexOf(32);
        this.id = sp < 0 ? line : line.substring(0, sp);
        this.text = sp < 0 ? "" : line.substring(sp + 1);
    }

    public String getID() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return id + ": " + text;
    }
}
