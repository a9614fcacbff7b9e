// Stand-in for the Access Manager Java runtime (com.tivoli.pd.jutil, in no registry): the messages
// that calls hand back, in the order they came.
package com.tivoli.pd.jutil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PDMessages {

    private final List<PDMessage> messages = new ArrayList<>();

    public PDMessages() {
    }

    void add(PDMessage message) {
        messages.add(message);
    }

    public Iterator<PDMessage> iterator() {
        return messages.iterator();
    }

    public ListIterator<PDMessage> listIterator() {
        return messages.listIterator();
    }

    public void clear() {
        messages.clear();
    }

    @Override
    public String toString() {
        return messages.toString();
    }
}
