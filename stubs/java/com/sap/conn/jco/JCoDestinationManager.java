// Stand-in for SAP JCo (sapjco3): hands out destinations by name. The settings of a destination
// come from the DestinationDataProvider registered with com.sap.conn.jco.ext.Environment; the
// destination talks to the in-process SAP stand-in (stubs/java/targets/sap).
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

public final class JCoDestinationManager {
    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String name) throws JCoException {
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        if (provider == null)
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "No DestinationDataProvider is registered; destination " + name + " unknown");
        Properties props = provider.getDestinationProperties(name);
        if (props == null)
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "Destination " + name + " does not exist");
        return new targets.sap.SapDestination(name, props);
    }
}
