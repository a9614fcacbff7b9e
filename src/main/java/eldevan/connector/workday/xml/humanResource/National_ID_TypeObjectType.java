/*
 * Gathers national ID type identifiers and a descriptor, and renders the identifiers as a
 * National_ID_Type_Reference XML fragment. Callers fill the ID array in one step with setID or one
 * entry at a time with addID, which rebuilds the array on each call. toXML walks the array in
 * order and hands each entry's markup to National_ID_TypeObjectIDType.toXML, which emits nothing
 * unless that entry has both a type and a value.
 */
package eldevan.connector.workday.xml.humanResource;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * National_ID_TypeObjectType bean class.
 * Method tracing is woven in by ConnectorTracingAspect at build time.
 */
public class National_ID_TypeObjectType
	implements WorkdayXMLRequest
{
       
        /**
         * May stay null; toXML then writes only the empty wrapper element.
         */
        private National_ID_TypeObjectIDType[] localID ;

        
                        /**
                         * Auto generated getter method
                         * @return National_ID_TypeObjectIDType[]
                         */
                       public  National_ID_TypeObjectIDType[] getID(){
                               return localID;
                       }

                        
                                              
                       
                        /**
                         * Validation hook for the ID array; currently accepts any value.
                         */
                        private void validateID(National_ID_TypeObjectIDType[] param){
                              
        }
     

                        /**
                                * Auto generated setter method
                                * @param param ID
                                */
                               public void setID(National_ID_TypeObjectIDType[] param){
                               
        validateID(param);

                                  // The caller's array is kept by reference, so later changes to
                                  // its elements show up in toXML.
                                  this.localID=param;
                                     
                              

                        }

     
                           /**
                           * Auto generated add method for the array for convenience
                           * @param param National_ID_TypeObjectIDType
                           */
                         public void addID(National_ID_TypeObjectIDType param){
                       		
                            if (localID == null){
                               // Starting from an empty array lets the first add go through the
                               // same list conversion as later ones.
                               localID = new National_ID_TypeObjectIDType[]{};
                            }

                            // A null param is appended as is; toXML skips null entries later.
                            List<National_ID_TypeObjectIDType> list =
                                    ConverterUtil.toList(localID);
                            list.add(param);
                            // Each add copies the whole array into a new one sized to fit, e.g.
                            // adding to three IDs yields a fresh array of four.
                            localID = list.toArray(
                                          new National_ID_TypeObjectIDType[list.size()]);

                             }
                         
                          
       

        
                        /**
                         * Auto generated getter method
                         * @return java.lang.String
                         */
                       public  String getDescriptor(){
                               return localDescriptor;
                       }

                        

                        
                               /**
                               * Auto generated setter method
                               * @param param Descriptor
                               */
                               public void setDescriptor(String param){

                                  this.localDescriptor=param;
                                    

                               }
                            

     
    

     
        /**
         * Held only for callers; toXML does not write it.
         */
        private String localDescriptor ;

        
     
       
 
     
    
     
       /*
     * Builds the National_ID_Type_Reference element from the IDs.
     */
   public String toXML()
    {
        StringBuilder  national_ID_TypeObjectTypeString = new StringBuilder();
        
               
           // The wrapper tags are written even when no ID contributes any markup.
           national_ID_TypeObjectTypeString.append("<bsvc:National_ID_Type_Reference>\r\n");
                 
           if (localID != null) {
              for (National_ID_TypeObjectIDType id : localID) {
                 // Null slots are passed over, so an array of only nulls gives just the opening
                 // and closing tags.
                 if (id != null) {
                    national_ID_TypeObjectTypeString.append(id.toXML());
                 }
        	  }
           }

        national_ID_TypeObjectTypeString.append("</bsvc:National_ID_Type_Reference>\r\n");

        return  national_ID_TypeObjectTypeString.toString();
        }   
}
