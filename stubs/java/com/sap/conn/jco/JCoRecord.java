// Stand-in for SAP JCo (sapjco3): the common face of structures, tables and parameter lists.
// Values are read and written by field name or index; conversions follow the field's ABAP type.
package com.sap.conn.jco;

import java.util.Date;

public interface JCoRecord extends Iterable<JCoField> {
    JCoMetaData getMetaData();

    int getFieldCount();

    Object getValue(String name);

    Object getValue(int index);

    String getString(String name);

    String getString(int index);

    int getInt(String name);

    long getLong(String name);

    Date getDate(String name);

    java.math.BigDecimal getBigDecimal(String name);

    JCoStructure getStructure(String name);

    JCoStructure getStructure(int index);

    JCoTable getTable(String name);

    JCoTable getTable(int index);

    JCoField getField(String name);

    JCoField getField(int index);

    void setValue(String name, Object value);

    void setValue(int index, Object value);

    void clear();

    JCoFieldIterator getFieldIterator();

    JCoRecordFieldIterator getRecordFieldIterator();

    String toXML();
}
