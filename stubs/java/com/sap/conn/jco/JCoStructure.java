// Stand-in for SAP JCo (sapjco3): a structure (one record of named fields).
package com.sap.conn.jco;

public interface JCoStructure extends JCoRecord {
}
