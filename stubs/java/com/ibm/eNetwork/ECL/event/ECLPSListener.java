// Stand-in for IBM's Host Access Class Library (not served by any registry): a listener of the
// changes the host makes to a presentation space.
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;

public interface ECLPSListener {

    void PSNotifyEvent(ECLPSEvent evt);

    void PSNotifyStop(ECLPS ps, int reason);

    void PSNotifyError(ECLPS ps, ECLErr err);
}
