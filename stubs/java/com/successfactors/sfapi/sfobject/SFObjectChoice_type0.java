// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

/** The identifying part of an SFObject: its id. */
public class SFObjectChoice_type0 {
    private final String id;
    public SFObjectChoice_type0(String id) { this.id = id; }
    public String getId() { return id; }
}
