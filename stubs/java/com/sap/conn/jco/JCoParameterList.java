// Stand-in for SAP JCo (sapjco3): the import, export or tables parameters of a function. An
// inactive parameter is neither filled nor returned by the call.
package com.sap.conn.jco;

public interface JCoParameterList extends JCoRecord {
    JCoParameterFieldIterator getParameterFieldIterator();

    void setActive(String name, boolean active);

    boolean isActive(String name);
}
