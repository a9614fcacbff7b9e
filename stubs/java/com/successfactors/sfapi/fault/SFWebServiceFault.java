// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.fault;

public class SFWebServiceFault {
    private final SFWebServiceFaultException fault;
    public SFWebServiceFault(SFWebServiceFaultException fault) { this.fault = fault; }
    public SFWebServiceFaultException getSFWebServiceFault() { return fault; }
    public String toString() { return String.valueOf(fault); }
}
