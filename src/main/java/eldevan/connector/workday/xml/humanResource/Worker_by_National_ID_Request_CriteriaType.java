package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * Worker_by_National_ID_Request_CriteriaType bean class
 */
public class Worker_by_National_ID_Request_CriteriaType
        implements WorkdayXMLRequest
{
	
	public Worker_by_National_ID_Request_CriteriaType()
    {
		localIdentifier_ID = null;
		localWorker_by_National_ID_Request_CriteriaTypeChoice_type0 = null;
    }

    /**
     * field for Identifier_ID
     */


    private String localIdentifier_ID ;

    /**
     * Getter method
     * @return java.lang.String
     */
    public  String getIdentifier_ID(){
       return localIdentifier_ID;
    }



    /**
     * Setter method
     * @param param Identifier_ID
     */
    public void setIdentifier_ID(String param){
          localIdentifier_ID=param;
    }


    /**
     * field for Worker_by_National_ID_Request_CriteriaTypeChoice_type0
     */


    private Worker_by_National_ID_Request_CriteriaTypeChoice_type0 localWorker_by_National_ID_Request_CriteriaTypeChoice_type0 ;

    /**
     * Getter method
     * @return eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0
     */
    public  Worker_by_National_ID_Request_CriteriaTypeChoice_type0 getWorker_by_National_ID_Request_CriteriaTypeChoice_type0(){
       return localWorker_by_National_ID_Request_CriteriaTypeChoice_type0;
    }

    /**
     * Setter method
     * @param param Worker_by_National_ID_Request_CriteriaTypeChoice_type0
     */
    public void setWorker_by_National_ID_Request_CriteriaTypeChoice_type0(Worker_by_National_ID_Request_CriteriaTypeChoice_type0 param){
    	localWorker_by_National_ID_Request_CriteriaTypeChoice_type0=param;
    }

    public String toXML()
    {
  	   StringBuilder worker_by_National_ID_Request_CriteriaTypeString = new StringBuilder();
  		   
  	   worker_by_National_ID_Request_CriteriaTypeString.append("<bsvc:National_ID_Criteria_Data>");
       if (localIdentifier_ID != null)
       {
    	   // The ID is escaped before formatting. Because it is passed as an argument rather than
    	   // as part of the pattern, its apostrophes and braces are not read as MessageFormat
    	   // syntax.
    	   worker_by_National_ID_Request_CriteriaTypeString.append(MessageFormat.format("<bsvc:Identifier_ID>{0}</bsvc:Identifier_ID>\r\n", escapeXml(localIdentifier_ID)));
       }
	   // The choice element always follows Identifier_ID. When both are null, the result is an
	   // empty National_ID_Criteria_Data element.
	   if(localWorker_by_National_ID_Request_CriteriaTypeChoice_type0 != null)
	   {
		   worker_by_National_ID_Request_CriteriaTypeString.append(localWorker_by_National_ID_Request_CriteriaTypeChoice_type0.toXML());
	   }
	   worker_by_National_ID_Request_CriteriaTypeString.append("</bsvc:National_ID_Criteria_Data>\r\n");
	   return worker_by_National_ID_Request_CriteriaTypeString.toString();
   }

    /**
     * Replaces the five XML special characters with entities and passes every other character
     * through. For example, O'Neil <A&B> becomes O&apos;Neil &lt;A&amp;B&gt;. The value must not
     * be null.
     */
    private static String escapeXml(String value)
    {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                // Every ampersand is replaced, so text that is already escaped is escaped again:
                // &amp; becomes &amp;amp;.
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
