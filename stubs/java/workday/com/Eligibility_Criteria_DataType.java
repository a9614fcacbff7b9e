// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Eligibility_Criteria_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Eligibility_Criteria_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Integration_Document_FieldObjectType Field_Reference;

    public void setField_Reference(Integration_Document_FieldObjectType value) {
        this.Field_Reference = value;
    }
}
