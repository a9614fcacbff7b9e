// Stand-in for SAP JCo (sapjco3): the function metadata of a destination's system.
package com.sap.conn.jco;

public interface JCoRepository {
    /** A new function instance, or null when the system has no function module of that name. */
    JCoFunction getFunction(String functionName) throws JCoException;
}
