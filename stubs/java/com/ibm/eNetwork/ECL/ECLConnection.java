// Stand-in for IBM's Host Access Class Library (not served by any registry): a connection to a
// host, its settings and the listeners of its communication events.
package com.ibm.eNetwork.ECL;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ECLConnection {

    protected final Properties properties;
    protected final List<ECLCommNotify> commListeners = new CopyOnWriteArrayList<>();

    public ECLConnection(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    /** The listener hears of the connection starting and stopping and of its errors. */
    public void RegisterCommEvent(ECLCommNotify listener, boolean initEvent) {
        commListeners.add(listener);
        if (initEvent)
            listener.NotifyEvent(this, IsCommStarted());
    }

    public boolean IsCommStarted() {
        return false;
    }
}
