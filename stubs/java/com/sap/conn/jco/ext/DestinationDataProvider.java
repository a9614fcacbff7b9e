// Stand-in for SAP JCo (sapjco3): the application's source of destination settings
// (jco.client.* properties), registered with Environment.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
    String JCO_ASHOST = "jco.client.ashost";
    String JCO_MSHOST = "jco.client.mshost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_LANG = "jco.client.lang";
    String JCO_SAPROUTER = "jco.client.saprouter";
    String JCO_TRACE = "jco.client.trace";
    String JCO_POOL_CAPACITY = "jco.destination.pool_capacity";
    String JCO_PEAK_LIMIT = "jco.destination.peak_limit";

    Properties getDestinationProperties(String destinationName);

    boolean supportsEvents();

    void setDestinationDataEventListener(DestinationDataEventListener listener);
}
