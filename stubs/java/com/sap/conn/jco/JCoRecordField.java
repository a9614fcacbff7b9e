// Stand-in for SAP JCo (sapjco3): a field of a structure or table row.
package com.sap.conn.jco;

public interface JCoRecordField extends JCoField {
}
