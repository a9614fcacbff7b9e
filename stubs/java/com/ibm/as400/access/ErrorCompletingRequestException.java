// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

public class ErrorCompletingRequestException extends Exception {
    public ErrorCompletingRequestException(String message) {
        super(message);
    }
}
