/*
 * Collects the filter settings for a worker request and renders them as one bsvc:Request_Criteria
 * XML fragment. Callers fill the object in one of two ways: setters replace a whole field, and add
 * methods append one element to an array field. toXML then reads every field in a fixed order and
 * concatenates each element's own toXML output between the opening and closing tags. Array and
 * object fields left null are left out of the output, while the four boolean flags are always
 * written, as false unless set. toXML only reads the fields, so it can be called any number of
 * times and at any point without changing the instance.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;
import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * Needed because each add method works through a raw List and casts the result of its toArray call
 * back to the typed array.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Worker_Request_CriteriaType implements WorkdayXMLRequest {

	
    // Null until a setter or add method fills it; toXML writes its elements first, in array order,
    // right after the opening tag.
    private Transaction_Log_CriteriaType[] localTransaction_Log_Criteria_Data ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Transaction_Log_CriteriaType[]
	     */
	    public  Transaction_Log_CriteriaType[] getTransaction_Log_Criteria_Data(){
	    	// Returns the stored array itself, so changes a caller makes to its elements show up
	    	// in the next toXML call.
	    	return localTransaction_Log_Criteria_Data;
	    }

	   
     
        /**
         * validate the array for Transaction_Log_Criteria_Data
         */
        private void validateTransaction_Log_Criteria_Data(Transaction_Log_CriteriaType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Transaction_Log_Criteria_Data
         */
        public  void setTransaction_Log_Criteria_Data(Transaction_Log_CriteriaType[] param){
        // The array reference is stored as given, not copied, so later changes the caller makes to
        // it are serialized too; passing null drops every transaction log criteria element from
        // the output.
        validateTransaction_Log_Criteria_Data(param);

			
		this.localTransaction_Log_Criteria_Data=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Transaction_Log_Criteria_Data
	*/
	public  void addTransaction_Log_Criteria_Data(Transaction_Log_CriteriaType param){
	   // Starting from an empty array lets the first add go through the same list conversion as
	   // later ones, which yields a one-element array.
	   if (localTransaction_Log_Criteria_Data == null){
		   localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType[]{};
	   } 

	   // The array is turned into a List only so that one element can be appended; the List is
	   // raw, hence the class-level warning suppression.
	   List list = ConverterUtil.toList(localTransaction_Log_Criteria_Data);
	   list.add(param);
	   // Each add builds a new array sized to the list, so a field holding 2 elements becomes a
	   // fresh 3-element array with param last. A run of n adds therefore costs about n squared
	   // element copies. A null param is stored as a null element, and toXML calling toXML on that
	   // element then throws NullPointerException.
	   this.localTransaction_Log_Criteria_Data = ((Transaction_Log_CriteriaType[])list.toArray(
	           new Transaction_Log_CriteriaType[list.size()]));
			
	 }

	
    // Organization references are written after the transaction log criteria and before the
    // country references.
    private OrganizationObjectType[] localOrganization_Reference ;
	
	
	    /**
	     * Auto generated getter method
	     * @return OrganizationObjectType[]
	     */
	    public  OrganizationObjectType[] getOrganization_Reference(){
	    	return localOrganization_Reference;
	    }

	   
     
        /**
         * validate the array for Organization_Reference
         */
        private void validateOrganization_Reference(OrganizationObjectType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Organization_Reference
         */
        public  void setOrganization_Reference(OrganizationObjectType[] param){
        validateOrganization_Reference(param);

			
		this.localOrganization_Reference=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Organization_Reference
	*/
	public  void addOrganization_Reference(OrganizationObjectType param){
	   // Same append pattern as addTransaction_Log_Criteria_Data: a null field is first replaced
	   // by an empty array, then the new element goes at the end.
	   if (localOrganization_Reference == null){
		   localOrganization_Reference = new OrganizationObjectType[]{};
	   } 

	   List list = ConverterUtil.toList(localOrganization_Reference);
	   list.add(param);
	   this.localOrganization_Reference = ((OrganizationObjectType[])list.toArray(
	           new OrganizationObjectType[list.size()]));
			
	 }

	
    // Country references follow the organization references and come just before the
    // Include_Subordinate_Organizations flag in the output.
    private CountryObjectType[] localCountry_Reference ;
	
	
	    /**
	     * Auto generated getter method
	     * @return CountryObjectType[]
	     */
	    public  CountryObjectType[] getCountry_Reference(){
	    	return localCountry_Reference;
	    }

	   
     
        /**
         * validate the array for Country_Reference
         */
        private void validateCountry_Reference(CountryObjectType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Country_Reference
         */
        public  void setCountry_Reference(CountryObjectType[] param){
        validateCountry_Reference(param);

			
		this.localCountry_Reference=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Country_Reference
	*/
	public  void addCountry_Reference(CountryObjectType param){
	   // A null field becomes an empty array first, so the first call leaves exactly one country
	   // reference.
	   if (localCountry_Reference == null){
		   localCountry_Reference = new CountryObjectType[]{};
	   } 

	   List list = ConverterUtil.toList(localCountry_Reference);
	   list.add(param);
	   this.localCountry_Reference = ((CountryObjectType[])list.toArray(
	           new CountryObjectType[list.size()]));
			
	 }

	
    // Defaults to false and has no unset state, unlike the reference fields, so its element is
    // always present in the XML.
    private boolean localInclude_Subordinate_Organizations ;
	
	
	    /**
	     * Auto generated getter method
	     * @return boolean
	     */
	    public  boolean getInclude_Subordinate_Organizations(){
	    	return localInclude_Subordinate_Organizations;
	    }

	   
     

        /**
         * Auto generated setter method
         * @param param Include_Subordinate_Organizations
         */
        public  void setInclude_Subordinate_Organizations(boolean param){

			
		this.localInclude_Subordinate_Organizations=param;
	    }
      

	
    // Position references are written immediately after the Include_Subordinate_Organizations
    // flag.
    private Position_ElementObjectType[] localPosition_Reference ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Position_ElementObjectType[]
	     */
	    public  Position_ElementObjectType[] getPosition_Reference(){
	    	return localPosition_Reference;
	    }

	   
     
        /**
         * validate the array for Position_Reference
         */
        private void validatePosition_Reference(Position_ElementObjectType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Position_Reference
         */
        public  void setPosition_Reference(Position_ElementObjectType[] param){
        validatePosition_Reference(param);

			
		this.localPosition_Reference=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Position_Reference
	*/
	public  void addPosition_Reference(Position_ElementObjectType param){
	   // Appends by rebuilding the array, as in the other add methods; order of calls is the order
	   // the positions appear in the XML.
	   if (localPosition_Reference == null){
		   localPosition_Reference = new Position_ElementObjectType[]{};
	   } 

	   List list = ConverterUtil.toList(localPosition_Reference);
	   list.add(param);
	   this.localPosition_Reference = ((Position_ElementObjectType[])list.toArray(
	           new Position_ElementObjectType[list.size()]));
			
	 }

	
    // Holds a single reference rather than an array, so no add method exists for it; when non-null
    // it is written after the position references.
    private Transaction_LogObjectType localEvent_Reference ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Transaction_LogObjectType
	     */
	    public  Transaction_LogObjectType getEvent_Reference(){
	    	return localEvent_Reference;
	    }

	   
     

        /**
         * Auto generated setter method
         * @param param Event_Reference
         */
        public  void setEvent_Reference(Transaction_LogObjectType param){

			
		this.localEvent_Reference=param;
		}
      

	
    // Benefit plan references come after the event reference and before the field and parameter
    // criteria.
    private Benefit_PlanObjectType[] localBenefit_Plan_Reference ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Benefit_PlanObjectType[]
	     */
	    public  Benefit_PlanObjectType[] getBenefit_Plan_Reference(){
	    	return localBenefit_Plan_Reference;
	    }

	   
     
        /**
         * validate the array for Benefit_Plan_Reference
         */
        private void validateBenefit_Plan_Reference(Benefit_PlanObjectType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Benefit_Plan_Reference
         */
        public  void setBenefit_Plan_Reference(Benefit_PlanObjectType[] param){
        validateBenefit_Plan_Reference(param);

			
		this.localBenefit_Plan_Reference=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Benefit_Plan_Reference
	*/
	public  void addBenefit_Plan_Reference(Benefit_PlanObjectType param){
	   // A null field is treated as empty, so calling this on a fresh instance gives a one-element
	   // array.
	   if (localBenefit_Plan_Reference == null){
		   localBenefit_Plan_Reference = new Benefit_PlanObjectType[]{};
	   } 

	   List list = ConverterUtil.toList(localBenefit_Plan_Reference);
	   list.add(param);
	   this.localBenefit_Plan_Reference = ((Benefit_PlanObjectType[])list.toArray(
	           new Benefit_PlanObjectType[list.size()]));
			
	 }

	
    // Single object, written between the benefit plan references and the national ID criteria only
    // when non-null.
    private Field_And_Parameter_Criteria_DataType localField_And_Parameter_Criteria_Data ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Field_And_Parameter_Criteria_DataType
	     */
	    public  Field_And_Parameter_Criteria_DataType getField_And_Parameter_Criteria_Data(){
	    	return localField_And_Parameter_Criteria_Data;
	    }

	   
     
    


        /**
         * Auto generated setter method
         * @param param Field_And_Parameter_Criteria_Data
         */
        public  void setField_And_Parameter_Criteria_Data(Field_And_Parameter_Criteria_DataType param){
            
		this.localField_And_Parameter_Criteria_Data=param;
    	
		}
      

	
    // National ID criteria are written after the field and parameter criteria and before the three
    // exclusion flags.
    private Worker_by_National_ID_Request_CriteriaType[] localNational_ID_Criteria_Data ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Worker_by_National_ID_Request_CriteriaType[]
	     */
	    public  Worker_by_National_ID_Request_CriteriaType[] getNational_ID_Criteria_Data(){
	    	return localNational_ID_Criteria_Data;
	    }

	   
     
        /**
         * validate the array for National_ID_Criteria_Data
         */
        private void validateNational_ID_Criteria_Data(Worker_by_National_ID_Request_CriteriaType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param National_ID_Criteria_Data
         */
        public  void setNational_ID_Criteria_Data(Worker_by_National_ID_Request_CriteriaType[] param){
        validateNational_ID_Criteria_Data(param);

			
		this.localNational_ID_Criteria_Data=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param National_ID_Criteria_Data
	*/
	public  void addNational_ID_Criteria_Data(Worker_by_National_ID_Request_CriteriaType param){
	   // Same null-to-empty start as the other add methods, so repeated calls accumulate elements
	   // in call order.
	   if (localNational_ID_Criteria_Data == null){
		   localNational_ID_Criteria_Data = new Worker_by_National_ID_Request_CriteriaType[]{};
	   } 

	   List list = ConverterUtil.toList(localNational_ID_Criteria_Data);
	   list.add(param);
	   this.localNational_ID_Criteria_Data = ((Worker_by_National_ID_Request_CriteriaType[])list.toArray(
	           new Worker_by_National_ID_Request_CriteriaType[list.size()]));
			
	 }

	
    // Defaults to false; written unconditionally as the first of the three exclusion flags.
    private boolean localExclude_Inactive_Workers ;
	
	
	    /**
	     * Auto generated getter method
	     * @return boolean
	     */
	    public  boolean getExclude_Inactive_Workers(){
	    	return localExclude_Inactive_Workers;
	    }

	   
     

        /**
         * Auto generated setter method
         * @param param Exclude_Inactive_Workers
         */
        public  void setExclude_Inactive_Workers(boolean param){

			
		this.localExclude_Inactive_Workers=param;
	    }
      

	
    // Defaults to false and is always written, between the inactive-worker and contingent-worker
    // flags.
    private boolean localExclude_Employees ;
	
	
	    /**
	     * Auto generated getter method
	     * @return boolean
	     */
	    public  boolean getExclude_Employees(){
	    	return localExclude_Employees;
	    }

	   
     

        /**
         * Auto generated setter method
         * @param param Exclude_Employees
         */
        public  void setExclude_Employees(boolean param){

			
		this.localExclude_Employees=param;
	    }
      

	
    // Defaults to false and is always written, as the last flag before the eligibility criteria.
    private boolean localExclude_Contingent_Workers ;
	
	
	    /**
	     * Auto generated getter method
	     * @return boolean
	     */
	    public  boolean getExclude_Contingent_Workers(){
	    	return localExclude_Contingent_Workers;
	    }

	   
     

        /**
         * Auto generated setter method
         * @param param Exclude_Contingent_Workers
         */
        public  void setExclude_Contingent_Workers(boolean param){

			
		this.localExclude_Contingent_Workers=param;
	    }
      

	
    // Eligibility criteria come after all three exclusion flags and before the universal ID
    // references.
    private Eligibility_Criteria_DataType[] localEligibility_Criteria_Data ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Eligibility_Criteria_DataType[]
	     */
	    public  Eligibility_Criteria_DataType[] getEligibility_Criteria_Data(){
	    	return localEligibility_Criteria_Data;
	    }

	   
     
        /**
         * validate the array for Eligibility_Criteria_Data
         */
        private void validateEligibility_Criteria_Data(Eligibility_Criteria_DataType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Eligibility_Criteria_Data
         */
        public  void setEligibility_Criteria_Data(Eligibility_Criteria_DataType[] param){
        validateEligibility_Criteria_Data(param);

			
		this.localEligibility_Criteria_Data=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Eligibility_Criteria_Data
	*/
	public  void addEligibility_Criteria_Data(Eligibility_Criteria_DataType param){
	   // Treats a null field as empty so the first call produces a one-element array.
	   if (localEligibility_Criteria_Data == null){
		   localEligibility_Criteria_Data = new Eligibility_Criteria_DataType[]{};
	   } 

	   List list = ConverterUtil.toList(localEligibility_Criteria_Data);
	   list.add(param);
	   this.localEligibility_Criteria_Data = ((Eligibility_Criteria_DataType[])list.toArray(
	           new Eligibility_Criteria_DataType[list.size()]));
			
	 }

	
    // Universal ID references are the last children written before the closing tag.
    private Universal_IdentifierObjectType[] localUniversal_ID_Reference ;
	
	
	    /**
	     * Auto generated getter method
	     * @return Universal_IdentifierObjectType[]
	     */
	    public  Universal_IdentifierObjectType[] getUniversal_ID_Reference(){
	    	return localUniversal_ID_Reference;
	    }

	   
     
        /**
         * validate the array for Universal_ID_Reference
         */
        private void validateUniversal_ID_Reference(Universal_IdentifierObjectType[] param){
        }
     

        /**
         * Auto generated setter method
         * @param param Universal_ID_Reference
         */
        public  void setUniversal_ID_Reference(Universal_IdentifierObjectType[] param){
        validateUniversal_ID_Reference(param);

			
		this.localUniversal_ID_Reference=param;
		}
      

	/**
	* Auto generated add method for the array for convenience
	* @param param Universal_ID_Reference
	*/
	public  void addUniversal_ID_Reference(Universal_IdentifierObjectType param){
	   // Appending here places the new reference last, so it is also the last element serialized.
	   if (localUniversal_ID_Reference == null){
		   localUniversal_ID_Reference = new Universal_IdentifierObjectType[]{};
	   } 

	   List list = ConverterUtil.toList(localUniversal_ID_Reference);
	   list.add(param);
	   this.localUniversal_ID_Reference = ((Universal_IdentifierObjectType[])list.toArray(
	           new Universal_IdentifierObjectType[list.size()]));
			
	 }

	


        /**
         * {@inheritDoc}
         */
        @Override
        public String toXML() {
            // Built in one pass, so the output order is fixed by the order of these statements,
            // not by the order the fields were set.
            final StringBuilder worker_Request_CriteriaTypeString = new StringBuilder();
                // The bsvc prefix is not declared in this fragment, so an enclosing element must
                // bind it for the result to be namespace-valid XML.
                worker_Request_CriteriaTypeString.append("<bsvc:Request_Criteria>\r\n");
            // A null array is skipped, and an empty array passes the check but writes nothing, so
            // both give the same output.
            if (null != localTransaction_Log_Criteria_Data) {
                for (final Transaction_Log_CriteriaType transaction_Log_Criteria_DataCriteriaTypeString : localTransaction_Log_Criteria_Data) {
                    worker_Request_CriteriaTypeString.append(transaction_Log_Criteria_DataCriteriaTypeString.toXML());
                }
            }
            if (null != localOrganization_Reference) {
                for (final OrganizationObjectType organizationObjectTypeString : localOrganization_Reference) {
                    worker_Request_CriteriaTypeString.append(organizationObjectTypeString.toXML());
                }
            }
            if (null != localCountry_Reference) {
                for (final CountryObjectType countryObjectTypeString : localCountry_Reference) {
                    worker_Request_CriteriaTypeString.append(countryObjectTypeString.toXML());
                }
            }
                // MessageFormat formats the boxed boolean through its string form, giving true or
                // false. The pattern holds no single quotes, which MessageFormat would treat as
                // escape characters.
                worker_Request_CriteriaTypeString.append(MessageFormat.format(
                        "<bsvc:Include_Subordinate_Organizations>{0}</bsvc:Include_Subordinate_Organizations>",
                        localInclude_Subordinate_Organizations));
            if (null != localPosition_Reference) {
                for (final Position_ElementObjectType position_ElementObjectTypeString : localPosition_Reference) {
                    worker_Request_CriteriaTypeString.append(position_ElementObjectTypeString.toXML());
                }
            }
            // Single object rather than array, so it is appended directly with no loop.
            if (null != localEvent_Reference) {
                worker_Request_CriteriaTypeString.append(localEvent_Reference.toXML());
            }
            if (null != localBenefit_Plan_Reference) {
                for (final Benefit_PlanObjectType benefit_PlanObjectTypeString : localBenefit_Plan_Reference) {
                    worker_Request_CriteriaTypeString.append(benefit_PlanObjectTypeString.toXML());
                }
            }
            // Written only when set; a fresh instance leaves it out.
            if (null != localField_And_Parameter_Criteria_Data) {
                worker_Request_CriteriaTypeString.append(localField_And_Parameter_Criteria_Data.toXML());
            }
            if (null != localNational_ID_Criteria_Data) {
                for (final Worker_by_National_ID_Request_CriteriaType worker_by_National_ID_Request_CriteriaTypeString : localNational_ID_Criteria_Data) {
                    worker_Request_CriteriaTypeString.append(worker_by_National_ID_Request_CriteriaTypeString.toXML());
                }
            }
                // The three exclusion flags are written back to back, each unconditionally and
                // with no line break between them.
                worker_Request_CriteriaTypeString.append(MessageFormat.format(
                        "<bsvc:Exclude_Inactive_Workers>{0}</bsvc:Exclude_Inactive_Workers>",
                        localExclude_Inactive_Workers));
                worker_Request_CriteriaTypeString.append(MessageFormat.format(
                        "<bsvc:Exclude_Employees>{0}</bsvc:Exclude_Employees>",
                        localExclude_Employees));
                worker_Request_CriteriaTypeString.append(MessageFormat.format(
                        "<bsvc:Exclude_Contingent_Workers>{0}</bsvc:Exclude_Contingent_Workers>",
                        localExclude_Contingent_Workers));
            if (null != localEligibility_Criteria_Data) {
                for (final Eligibility_Criteria_DataType eligibility_Criteria_DataTypeString : localEligibility_Criteria_Data) {
                    worker_Request_CriteriaTypeString.append(eligibility_Criteria_DataTypeString.toXML());
                }
            }
            if (null != localUniversal_ID_Reference) {
                for (final Universal_IdentifierObjectType universal_IdentifierObjectTypeString : localUniversal_ID_Reference) {
                    worker_Request_CriteriaTypeString.append(universal_IdentifierObjectTypeString.toXML());
                }
            }
                // Worked example: if only setExclude_Employees(true) was called, the result is the
                // opening tag and CRLF. Then come Include_Subordinate_Organizations false,
                // Exclude_Inactive_Workers false, Exclude_Employees true and
                // Exclude_Contingent_Workers false, all on one line, followed by the closing tag
                // and CRLF.
                worker_Request_CriteriaTypeString.append("</bsvc:Request_Criteria>\r\n");
            return worker_Request_CriteriaTypeString.toString();
            }
        
// Leaves every array and object field null and every flag false, so toXML on a fresh instance
// writes only the two tags and the four false flags.
public Worker_Request_CriteriaType() {
}
}
