// Stand-in for SAP JCo (sapjco3): an internal table, rows of one structure with a row cursor. The
// record methods read and write the current row.
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {
    int getNumRows();

    boolean isEmpty();

    void setRow(int row);

    void firstRow();

    boolean nextRow();

    void appendRow();

    void deleteAllRows();
}
