// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Validation_FaultType
// (called members only; written as XML by WdBean).
package workday.com;

public class Validation_FaultType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Validation_ErrorType[] Validation_Error;

    public Validation_ErrorType[] getValidation_Error() {
        return Validation_Error;
    }
}
