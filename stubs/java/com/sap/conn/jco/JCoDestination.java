// Stand-in for SAP JCo (sapjco3): a destination (connection settings of one SAP system and user).
// It logs on when first used (ping, repository, execute); a failed logon is a JCoException.
package com.sap.conn.jco;

public interface JCoDestination {
    void ping() throws JCoException;

    JCoRepository getRepository() throws JCoException;
}
