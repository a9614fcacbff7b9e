// Stand-in for SAP JCo (sapjco3): iterates the fields of a record.
package com.sap.conn.jco;

public interface JCoFieldIterator {
    boolean hasNextField();

    JCoField nextField();
}
