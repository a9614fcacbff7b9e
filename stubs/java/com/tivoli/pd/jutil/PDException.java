// Stand-in for the Access Manager Java runtime (com.tivoli.pd.jutil, in no registry): a call that the
// policy server refused (or could not be made), with its messages.
package com.tivoli.pd.jutil;

import java.util.Iterator;

public class PDException extends Exception {

    private static final long serialVersionUID = 1L;

    private final PDMessages messages;

    PDException(PDMessages messages, Throwable cause) {
        super(text(messages), cause);
        this.messages = messages;
    }

    public PDMessages getMessages() {
        return messages;
    }

    private static String text(PDMessages messages) {
        StringBuilder b = new StringBuilder();
        for (Iterator<PDMessage> it = messages.iterator(); it.hasNext();)
            b.append(b.length() == 0 ? "" : " ").append(it.next().getMsgText());
        return b.toString();
    }
}
