// Stand-in for SAP JCo (sapjco3): where an application registers its DestinationDataProvider (one
// at a time, as JCo allows).
package com.sap.conn.jco.ext;

public final class Environment {
    private static DestinationDataProvider provider;

    private Environment() {
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
        if (provider != null && provider != p)
            throw new IllegalStateException("DestinationDataProvider already registered ["
                    + provider.getClass().getName() + "]");
        provider = p;
        if (p.supportsEvents())
            p.setDestinationDataEventListener(name -> {
            });
    }

    /** The registered provider (JCo's own lookup of destinations uses it). */
    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return provider;
    }
}
