// Stand-in for Siebel's Java Data Bean (not served by any registry): a business object, which hands
// out the business components the server's repository lists for it.
package com.siebel.data;

import java.util.List;

public class SiebelBusObject {

    private final SiebelDataBean bean;
    private final String name;
    private boolean released;

    SiebelBusObject(SiebelDataBean bean, String name) {
        this.bean = bean;
        this.name = name;
    }

    public SiebelBusComp getBusComp(String busComp) throws SiebelException {
        if (released)
            throw new SiebelException(SiebelBusComp.RELEASED, "Business object '" + name + "' has been released.");
        List<String[]> table = SiebelBusComp.rows(bean, "SELECT TBL FROM S_REPOSITORY_BC WHERE BUSOBJ = ? AND BUSCOMP = ?", name, busComp);
        if (table.isEmpty())
            throw new SiebelException(SiebelBusComp.UNKNOWN_OBJECT, "Business component '" + busComp + "' is not defined in business object '" + name + "'.");
        return new SiebelBusComp(bean, busComp, table.get(0)[0]);
    }

    public void release() {
        released = true;
    }
}
