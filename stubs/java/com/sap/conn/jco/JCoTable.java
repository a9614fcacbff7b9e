// Stand-in for SAP JCo (sapjco3): an internal table, rows of one structure with a row cursor. The
// record methods read and write the current row.
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {
    int getNumRows();

    int getNumColumns();

    boolean isEmpty();

    int getRow();

    void setRow(int row);

    void firstRow();

    void lastRow();

    boolean nextRow();

    boolean previousRow();

    void appendRow();

    void appendRows(int count);

    void insertRow(int row);

    void deleteRow();

    void deleteRow(int row);

    void deleteAllRows();
}
