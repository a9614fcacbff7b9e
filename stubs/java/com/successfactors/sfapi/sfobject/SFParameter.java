// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class SFParameter {
    private String name, value;
    public void setName(String v) { name = v; }
    public void setValue(String v) { value = v; }
    public String getName() { return name; }
    public String getValue() { return value; }
}
