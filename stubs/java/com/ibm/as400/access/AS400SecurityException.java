// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

public class AS400SecurityException extends Exception {
    public static final int PASSWORD_EXPIRED = 7;
    public static final int PASSWORD_INCORRECT = 20;
    public static final int USERID_DISABLED = 34;
    public static final int USERID_UNKNOWN = 35;
    public static final int USER_NOT_AUTHORIZED = 40;

    private final int returnCode;

    public AS400SecurityException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
