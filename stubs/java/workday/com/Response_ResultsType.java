// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Response_ResultsType
// (called members only; written as XML by WdBean).
package workday.com;

public class Response_ResultsType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Total_Pages_type1 Total_Pages;

    public Total_Pages_type1 getTotal_Pages() {
        return Total_Pages;
    }
}
