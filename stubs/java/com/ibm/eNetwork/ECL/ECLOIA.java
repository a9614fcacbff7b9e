// Stand-in for IBM's Host Access Class Library (not served by any registry): the operator
// information area of a session, here whether the keyboard takes input.
package com.ibm.eNetwork.ECL;

public class ECLOIA {

    private final ECLPS ps;

    ECLOIA(ECLPS ps) {
        this.ps = ps;
    }

    /** Waits up to timeout ms until the host no longer inhibits input; false when it still does. */
    public boolean WaitForInput(long timeout) {
        return ps.waitUntilInputAllowed(timeout);
    }
}
