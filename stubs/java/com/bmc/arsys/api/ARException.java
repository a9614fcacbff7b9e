// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): a call the server refused,
// with the messages it gave.
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

public class ARException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<StatusInfo> lastStatus;

    ARException(List<StatusInfo> lastStatus) {
        super(text(lastStatus));
        this.lastStatus = new ArrayList<>(lastStatus);
    }

    public List<StatusInfo> getLastStatus() {
        return lastStatus;
    }

    private static String text(List<StatusInfo> status) {
        StringBuilder b = new StringBuilder();
        for (StatusInfo s : status)
            b.append(b.length() == 0 ? "" : " ").append(s);
        return b.toString();
    }
}
