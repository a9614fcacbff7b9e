// Stand-in for SAP JCo (sapjco3): a value that can't be converted to the field's ABAP type (e.g. a
// date that is neither yyyyMMdd nor yyyy-MM-dd).
package com.sap.conn.jco;

public class ConversionException extends JCoRuntimeException {
    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(JCoException.JCO_ERROR_CONVERSION, "JCO_ERROR_CONVERSION", message);
    }
}
