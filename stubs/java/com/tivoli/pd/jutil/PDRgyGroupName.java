// Stand-in for the Access Manager Java runtime (com.tivoli.pd.jutil, in no registry): a group's
// distinguished name in the user registry.
package com.tivoli.pd.jutil;

public class PDRgyGroupName {

    private final String rgyName;

    public PDRgyGroupName(String rgyName) {
        this.rgyName = rgyName;
    }

    public String getRgyName() {
        return rgyName;
    }
}
