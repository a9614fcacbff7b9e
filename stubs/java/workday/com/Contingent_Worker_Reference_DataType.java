// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Contingent_Worker_Reference_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Contingent_Worker_Reference_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private External_Integration_ID_Reference_DataType Integration_ID_Reference;

    public void setIntegration_ID_Reference(External_Integration_ID_Reference_DataType value) {
        this.Integration_ID_Reference = value;
    }
}
