// Stand-in for Siebel's Java Data Bean (not served by any registry): the error of a data bean call,
// with the code and text the object manager stand-in gives it (codes listed in SiebelBusComp).
package com.siebel.data;

public class SiebelException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SiebelException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
