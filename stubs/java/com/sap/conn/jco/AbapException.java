// Stand-in for SAP JCo (sapjco3): an exception raised by the ABAP function module itself (its
// EXCEPTIONS clause, e.g. RFC_READ_TABLE's TABLE_NOT_AVAILABLE); the key is the exception's name.
package com.sap.conn.jco;

public class AbapException extends JCoException {
    private static final long serialVersionUID = 1L;

    public AbapException(String key, String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message == null ? key : message);
    }
}
