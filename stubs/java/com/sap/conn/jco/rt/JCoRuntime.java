// Stand-in for SAP JCo (sapjco3): the JCo runtime, which tells its version.
package com.sap.conn.jco.rt;

public class JCoRuntime {
    public String getVersion() {
        return JCoRuntimeFactory.VERSION;
    }
}
