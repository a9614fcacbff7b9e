// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

import org.apache.axiom.om.OMElement;

/** One row of a query result: its id and the elements the server sent for it (e.g. person). */
public class SFObject {
    private final SFObjectChoice_type0 choice;
    private final OMElement[] extraElement;
    public SFObject(String id, OMElement[] extraElement) { this.choice = new SFObjectChoice_type0(id); this.extraElement = extraElement; }
    public SFObjectChoice_type0 getSFObjectChoice_type0() { return choice; }
    public OMElement[] getExtraElement() { return extraElement; }
}
