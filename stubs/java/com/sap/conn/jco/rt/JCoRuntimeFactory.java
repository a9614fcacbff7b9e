// Stand-in for SAP JCo (sapjco3): gives the JCo runtime. The version is a JCo 3.1 one, which the
// connectors' library checks accept.
package com.sap.conn.jco.rt;

public final class JCoRuntimeFactory {
    static final String VERSION = "3.1.10 (2024-06-14) [stand-in]";

    private static final JCoRuntime RUNTIME = new JCoRuntime();

    private JCoRuntimeFactory() {
    }

    public static JCoRuntime getRuntime() {
        return RUNTIME;
    }
}
