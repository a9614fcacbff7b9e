// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Business_Process_ParametersType
// (called members only; written as XML by WdBean).
package workday.com;

public class Business_Process_ParametersType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean Auto_Complete;
    private Boolean Run_Now;

    public void setAuto_Complete(Boolean value) {
        this.Auto_Complete = value;
    }

    public void setRun_Now(Boolean value) {
        this.Run_Now = value;
    }
}
