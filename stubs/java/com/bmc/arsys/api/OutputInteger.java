// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): an int that a call fills in,
// e.g. the number of entries a qualification matches.
package com.bmc.arsys.api;

public class OutputInteger {

    private int value;

    public OutputInteger() {
    }

    void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
