// Stand-in for SAP JCo (sapjco3): the common face of structures, tables and parameter lists.
// Values are read and written by field name; conversions follow the field's ABAP type.
package com.sap.conn.jco;

public interface JCoRecord {
    Object getValue(String name);

    String getString(String name);

    int getInt(String name);

    JCoStructure getStructure(String name);

    JCoTable getTable(String name);

    void setValue(String name, Object value);

    void clear();

    JCoFieldIterator getFieldIterator();

    JCoRecordFieldIterator getRecordFieldIterator();
}
