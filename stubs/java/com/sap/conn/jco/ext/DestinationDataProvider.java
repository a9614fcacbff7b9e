// Stand-in for SAP JCo (sapjco3): the application's source of destination settings
// (jco.client.* properties), registered with Environment.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
    Properties getDestinationProperties(String destinationName);

    boolean supportsEvents();

    void setDestinationDataEventListener(DestinationDataEventListener listener);
}
