// Stand-in for the Access Manager Java runtime (com.tivoli.pd.jutil, in no registry): one message of
// the policy server, its code and text.
package com.tivoli.pd.jutil;

public class PDMessage {

    private final int code;
    private final String text;

    PDMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getMsgCode() {
        return code;
    }

    public String getMsgText() {
        return text;
    }

    @Override
    public String toString() {
        return code + ": " + text;
    }
}
