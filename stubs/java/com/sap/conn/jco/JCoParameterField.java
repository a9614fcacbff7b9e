// Stand-in for SAP JCo (sapjco3): a parameter of a function's parameter list.
package com.sap.conn.jco;

public interface JCoParameterField extends JCoField {
}
