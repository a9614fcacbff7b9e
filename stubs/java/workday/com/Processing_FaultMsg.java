// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the
// Processing_Fault that an operation of the service stubs raises when Workday answers with that fault.
package workday.com;

public class Processing_FaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    private Processing_Fault faultMessage;

    public Processing_FaultMsg(String message, Throwable cause) {
        super(message, cause);
    }

    public void setFaultMessage(Processing_Fault msg) {
        faultMessage = msg;
    }

    public Processing_Fault getFaultMessage() {
        return faultMessage;
    }
}
