package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * National_ID_TypeObjectIDType bean class.
 * Method tracing is woven in by ConnectorTracingAspect at build time.
 */
public class National_ID_TypeObjectIDType
	implements WorkdayXMLRequest
{
       
        private String localString ;

        
                        /**
                         * Auto generated getter method
                         * @return java.lang.String
                         */
                       public  String getString(){
                               return localString;
                       }

                        

                        
                               /**
                               * Auto generated setter method
                               * @param param String
                               */
                               public void setString(String param){

                                  this.localString=param;
                                    

                               }
                            
     
       
        private National_ID_TypeReferenceEnumeration localType ;

        
                        /**
                         * Auto generated getter method
                         * @return National_ID_TypeReferenceEnumeration
                         */
                       public  National_ID_TypeReferenceEnumeration getType(){
                               return localType;
                       }

                        

                        
                               /**
                               * Auto generated setter method
                               * @param param Type
                               */
                               public void setType(National_ID_TypeReferenceEnumeration param){

                                  this.localType=param;
                                    

                               }
                            

     
    

     
       
 
     
     
       /*
     * Builds the ID element from the type and the value.
     */
   public String toXML()
    {
        StringBuilder  national_ID_TypeObjectIDTypeString = new StringBuilder();
        
        //Write only when both the type and the value are set.
        if (localString != null && localType != null) {                 
        	
               national_ID_TypeObjectIDTypeString.append(localType.toXML());
              
               national_ID_TypeObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", localString));
           }
           
        
        return  national_ID_TypeObjectIDTypeString.toString();
        }   
}
