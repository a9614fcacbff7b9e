// Stand-in for SAP JCo (sapjco3): iterates the active parameters of a parameter list.
package com.sap.conn.jco;

public interface JCoParameterFieldIterator extends JCoFieldIterator {
    JCoParameterField nextParameterField();
}
