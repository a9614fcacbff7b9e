// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.server;

import com.successfactors.sfapi.fault.SFWebServiceFault;

public class SFWebServiceFaultException extends Exception {
    private final SFWebServiceFault faultMessage;
    public SFWebServiceFaultException(SFWebServiceFault faultMessage) { super(String.valueOf(faultMessage)); this.faultMessage = faultMessage; }
    public SFWebServiceFault getFaultMessage() { return faultMessage; }
}
