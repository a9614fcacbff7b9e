// Stand-in for SAP JCo (sapjco3): told by a DestinationDataProvider when a destination's settings
// change, so that JCo drops what it holds for it (this JCo holds nothing between calls).
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
    void updated(String destinationName);
}
