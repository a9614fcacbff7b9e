// Stand-in for SAP JCo (sapjco3): told by a DestinationDataProvider when a destination's settings
// change or go away, so that JCo drops what it holds for it.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
    void updated(String destinationName);

    void deleted(String destinationName);
}
