// Stand-in for IBM's Host Access Class Library (not served by any registry): one change of a
// presentation space; type 1 (ECLPS.HOST_EVENTS) is a screen the host wrote.
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLPS;

public class ECLPSEvent {

    private final ECLPS ps;
    private final int type;

    public ECLPSEvent(ECLPS ps, int type) {
        this.ps = ps;
        this.type = type;
    }

    public ECLPS GetPS() {
        return ps;
    }

    public int GetType() {
        return type;
    }
}
