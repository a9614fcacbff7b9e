// Stand-in for SAP JCo (sapjco3): one field of a record, bound to the record (for a table, to its
// current row).
package com.sap.conn.jco;

import java.util.Date;

public interface JCoField {
    String getName();

    String getDescription();

    int getType();

    String getTypeAsString();

    int getLength();

    Object getValue();

    String getString();

    int getInt();

    Date getDate();

    boolean isStructure();

    boolean isTable();

    JCoStructure getStructure();

    JCoTable getTable();

    void setValue(Object value);
}
