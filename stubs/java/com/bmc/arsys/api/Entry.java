// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): one entry of a form, its
// field values keyed by field id, in field-id order.
package com.bmc.arsys.api;

import java.util.TreeMap;

public class Entry extends TreeMap<Integer, Value> {

    private static final long serialVersionUID = 1L;

    public Entry() {
    }
}
