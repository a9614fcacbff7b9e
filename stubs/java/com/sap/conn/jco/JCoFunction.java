// Stand-in for SAP JCo (sapjco3): a remote-enabled function module with its parameter lists;
// execute runs it on the destination's SAP system (the in-process stand-in, stubs/java/targets/sap).
package com.sap.conn.jco;

public interface JCoFunction {
    String getName();

    JCoParameterList getImportParameterList();

    JCoParameterList getExportParameterList();

    JCoParameterList getTableParameterList();

    void execute(JCoDestination destination) throws JCoException;
}
