package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * Integration_Document_FieldReferenceEnumeration bean class.
 * Method tracing is woven in by ConnectorTracingAspect at build time.
 */
public class Integration_Document_FieldReferenceEnumeration
	implements WorkdayXMLRequest
{
        
        private String localIntegration_Document_FieldReferenceEnumeration ;

        
                        /**
                         * Auto generated getter method
                         * @return java.lang.String
                         */
                       public  String getIntegration_Document_FieldReferenceEnumeration(){
                               return localIntegration_Document_FieldReferenceEnumeration;
                       }

                        

                        
                               /**
                               * Auto generated setter method
                               * @param param Integration_Document_FieldReferenceEnumeration
                               */
                               public void setIntegration_Document_FieldReferenceEnumeration(String param){

                                  this.localIntegration_Document_FieldReferenceEnumeration=param;
                                    

                               }
                            

         
    

     
 
     /**
     *
     * @return the enumeration value
     */
     public  String toString() {

        return String.valueOf(this.localIntegration_Document_FieldReferenceEnumeration);

    }

  
     
       /*
     * Builds the opening ID element carrying this value as its type attribute.
     */
   public String toXML()
    {
    	StringBuilder  result = new StringBuilder();
          
                        
               if (localIntegration_Document_FieldReferenceEnumeration != null){                 
                 	result.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\"", localIntegration_Document_FieldReferenceEnumeration) );  
               }
           
        
        return  result.toString();
        }   
}
