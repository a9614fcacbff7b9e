// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the
// Validation_Fault that an operation of the service stubs raises when Workday answers with that fault.
package workday.com;

public class Validation_FaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    private Validation_Fault faultMessage;

    public Validation_FaultMsg(String message, Throwable cause) {
        super(message, cause);
    }

    public void setFaultMessage(Validation_Fault msg) {
        faultMessage = msg;
    }

    public Validation_Fault getFaultMessage() {
        return faultMessage;
    }
}
