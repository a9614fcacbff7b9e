// Stand-in for IBM's Host Access Class Library (not served by any registry): the error a session,
// its presentation space or its connection reports, with its message text.
package com.ibm.eNetwork.ECL;

public class ECLErr extends Exception {

    private static final long serialVersionUID = 1L;

    public ECLErr(String msgText) {
        super(msgText);
    }

    public String GetMsgText() {
        return getMessage();
    }
}
