// Stand-in for SAP JCo (sapjco3): a destination (connection settings of one SAP system and user).
// It logs on when first used (ping, repository, execute); a failed logon is a JCoException.
package com.sap.conn.jco;

public interface JCoDestination {
    String getDestinationName();

    String getClient();

    String getUser();

    String getLanguage();

    String getApplicationServerHost();

    String getSystemNumber();

    void ping() throws JCoException;

    JCoRepository getRepository() throws JCoException;

    JCoAttributes getAttributes() throws JCoException;

    java.util.Properties getProperties();
}
