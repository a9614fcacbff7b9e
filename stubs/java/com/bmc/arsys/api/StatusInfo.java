// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): one message that the server
// returns with a call (a note, warning or error with its number and text).
package com.bmc.arsys.api;

public class StatusInfo {

    static final int AR_RETURN_OK = 0, AR_RETURN_WARNING = 1, AR_RETURN_ERROR = 2;

    private final int messageType;
    private final long messageNum;
    private final String messageText;
    private final String appendedText;

    StatusInfo(int messageType, long messageNum, String messageText, String appendedText) {
        this.messageType = messageType;
        this.messageNum = messageNum;
        this.messageText = messageText;
        this.appendedText = appendedText;
    }

    public long getMessageNum() {
        return messageNum;
    }

    /** e.g. "ERROR (302): Entry does not exist in database; 000000000000009" */
    @Override
    public String toString() {
        String type = messageType == AR_RETURN_ERROR ? "ERROR" : messageType == AR_RETURN_WARNING ? "WARNING" : "NOTE";
        return type + " (" + messageNum + "): " + messageText + (appendedText == null || appendedText.isEmpty() ? "" : "; " + appendedText);
    }
}
