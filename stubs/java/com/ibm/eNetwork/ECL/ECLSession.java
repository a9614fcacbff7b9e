// Stand-in for IBM's Host Access Class Library (not served by any registry): a 3270 session with a
// host, set up from its properties (SESSION_HOST, SESSION_HOST_PORT). Starting it opens a TSO
// terminal on the mainframe stand-in (targets.hostaccess), which answers for 127.0.0.1 and
// localhost only; any other host is reported to the listeners as a connection error.
package com.ibm.eNetwork.ECL;

import java.util.Properties;

import targets.hostaccess.MainframeHost;
import targets.hostaccess.TsoSession;

public class ECLSession extends ECLConnection {

    private ECLPS ps;
    private ECLOIA oia;
    private boolean started;

    public ECLSession(Properties properties) throws ECLErr {
        super(properties);
        if (this.properties.getProperty("SESSION_HOST") == null)
            throw new ECLErr("ECL0001 No host name given for the session (SESSION_HOST).");
    }

    public void StartCommunication() {
        if (started)
            return;
        String host = properties.getProperty("SESSION_HOST");
        if (!MainframeHost.answers(host)) {
            ECLErr err = new ECLErr("ECL0126 Unable to connect to host " + host + " port "
                    + properties.getProperty("SESSION_HOST_PORT", "23") + ".");
            for (ECLCommNotify l : commListeners)
                l.NotifyError(this, err);
            return;
        }
        ps = new ECLPS(new TsoSession(MainframeHost.get()));
        oia = new ECLOIA(ps);
        started = true;
        for (ECLCommNotify l : commListeners)
            l.NotifyEvent(this, true);
    }

    public void StopCommunication() {
        if (!started)
            return;
        started = false;
        ps.stop();
        for (ECLCommNotify l : commListeners) {
            l.NotifyEvent(this, false);
            l.NotifyStop(this, 0);
        }
    }

    @Override
    public boolean IsCommStarted() {
        return started;
    }

    public ECLPS GetPS() {
        return ps;
    }

    public ECLOIA GetOIA() {
        return oia;
    }
}
