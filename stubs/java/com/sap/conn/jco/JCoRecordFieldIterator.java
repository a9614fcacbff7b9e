// Stand-in for SAP JCo (sapjco3): iterates the fields of a structure or table row.
package com.sap.conn.jco;

public interface JCoRecordFieldIterator extends JCoFieldIterator {
    JCoRecordField nextRecordField();
}
