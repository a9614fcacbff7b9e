// Stand-in for SAP JCo (sapjco3): one field of a record, bound to the record (for a table, to its
// current row).
package com.sap.conn.jco;

public interface JCoField {
    String getName();

    int getType();

    String getTypeAsString();

    Object getValue();

    String getString();

    void setValue(Object value);
}
