// Stand-in for SAP JCo (sapjco3): the RFC layer's error under a JCoException, carrying the ABAP
// message number and parameters of a refused logon or call (e.g. 341 RFC_NO_AUTHORITY).
package com.sap.conn.rfc.exceptions;

public class RfcException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String messageNumber;
    private final String[] messageParameters;

    public RfcException(String message, String messageNumber, String[] messageParameters, Throwable cause) {
        super(message, cause);
        this.messageNumber = messageNumber;
        this.messageParameters = messageParameters;
    }

    public String getMessageNumber() {
        return messageNumber;
    }

    public String[] getMessageParameters() {
        return messageParameters;
    }
}
