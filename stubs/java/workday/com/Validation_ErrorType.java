// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Validation_ErrorType
// (called members only; written as XML by WdBean).
package workday.com;

public class Validation_ErrorType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String Message;
    private String Detail_Message;
    private String Xpath;

    public String getMessage() {
        return Message;
    }

    public String getDetail_Message() {
        return Detail_Message;
    }

    public String getXpath() {
        return Xpath;
    }
}
