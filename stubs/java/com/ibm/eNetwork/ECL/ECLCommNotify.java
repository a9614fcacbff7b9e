// Stand-in for IBM's Host Access Class Library (not served by any registry): what a session tells
// a listener about its connection (started or stopped, and errors).
package com.ibm.eNetwork.ECL;

public interface ECLCommNotify {

    void NotifyEvent(ECLConnection connection, boolean connected);

    void NotifyStop(ECLConnection connection, int reason);

    void NotifyError(ECLConnection connection, ECLErr e);
}
