// Stand-in for SAP JCo (sapjco3): the checked error of a JCo call, with its error group and key;
// toString gives "(group) KEY: message" as JCo does.
package com.sap.conn.jco;

public class JCoException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
    public static final int JCO_ERROR_CONFIGURATION = 106;
    public static final int JCO_ERROR_CONVERSION = 122;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 126;
    public static final int JCO_ERROR_FIELD_NOT_FOUND = 127;
    public static final int JCO_ERROR_ILLEGAL_ARGUMENT = 128;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public JCoException(int group, String key, String message, Throwable cause) {
        super(message, cause);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
    }
}
