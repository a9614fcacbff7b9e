// Stand-in for SAP JCo (sapjco3): the metadata of a parameter list.
package com.sap.conn.jco;

public interface JCoListMetaData extends JCoMetaData {
    boolean isOptional(int index);

    boolean isImport(int index);

    boolean isExport(int index);

    String getDefault(int index);
}
