// Stand-in for SAP JCo (sapjco3): the unchecked error of JCo (a field name that isn't in a record,
// a value that can't be converted), with its error group and key.
package com.sap.conn.jco;

public class JCoRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int group;
    private final String key;

    public JCoRuntimeException(int group, String key, String message) {
        super(message);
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
