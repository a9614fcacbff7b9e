// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Integration_Document_FieldObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Integration_Document_FieldObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Integration_Document_FieldReferenceEnumeration attr_type;
    private String attr_parent_id;
    private Parent_type_type0 attr_parent_type;
    private String _value;

    public void setType(Integration_Document_FieldReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setParent_id(String value) {
        this.attr_parent_id = value;
    }

    public void setParent_type(Parent_type_type0 value) {
        this.attr_parent_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
