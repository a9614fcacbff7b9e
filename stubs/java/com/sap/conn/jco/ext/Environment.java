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
            p.setDestinationDataEventListener(new DestinationDataEventListener() {
                public void updated(String name) {
                }

                public void deleted(String name) {
                }
            });
    }

    public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider p) {
        if (provider == p)
            provider = null;
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return provider != null;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return provider;
    }
}
