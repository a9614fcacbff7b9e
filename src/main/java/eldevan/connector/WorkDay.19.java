package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import workday.com.Person_Phone_Information_DataType;

public class WorkDay extends AbstractConnector {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);
    
    /**
     * Process the PHONE_HOME, PHONE_WORK, ADDITIONAL_PHONE_HOME, 
     * ADDITIONAL_PHONE_WORK, WORK_MOBILE, WORK_TELEPHONE, WORK_PAGER, 
     * WORK_FAX, HOME_MOBILE, HOME_TELEPHONE, HOME_PAGER and HOME_FAX attributes 
     * to build the change contact phone information.
     * @param attrMap       The map of attributes to process
     * @param existingAccount The existing account values
     * @param add_only      True if only new values should be added (do not delete existing values)
     * @param replace_All   True to completely replace the existing values
     * @return a Map containing a Person_Phone_Information_DataType object under the PHONE_WORK
     * key and a Person_Phone_Information_DataType object under the PHONE_HOME key
     */            
    private Map<String, Person_Phone_Information_DataType> changeContactPhone(Map<String, Object> attrMap,
                     Map<String, Object> existingAccount, boolean add_only, boolean replace_All){
                     
        Boolean isPublic = true;    
        Person_Phone_Information_DataType home_person_phone_information_dataType = new Person_Phone_Information_DataType();
        Person_Phone_Information_DataType work_person_phone_information_dataType = new Person_Phone_Information_DataType();
        
        //get the country codes
        Map<String, String> countryCodeRefMap = (Map<String, String>) attrMap.get("COUNTRY_REF_CODE_");
        
        LOGGER.debug(() -> new StringBuilder("countryCodeRefMap : ").append(countryCodeRefMap.toString()).toString() );

        // replace_All takes priority over add_only. When neither flag is set, only a list passed
        // under an ADDITIONAL_* key marks its side for full replacement. Primary and typed
        // attributes alone leave Replace_All unset.
        if(replace_All){
            home_person_phone_information_dataType.setReplace_All(true);
            work_person_phone_information_dataType.setReplace_All(true);
        }
        else if(!add_only){
            //only set the ones that were passed
            if(attrMap.containsKey("ADDITIONAL_PHONE_HOME")){
                // Only the home object is marked here. Passing ADDITIONAL_PHONE_HOME does not mark
                // the work numbers for replacement.
                home_person_phone_information_dataType.setReplace_All(true);
            }
            if(attrMap.containsKey("ADDITIONAL_PHONE_WORK")){
                work_person_phone_information_dataType.setReplace_All(true);
            }
        }

        //Build the return contactPhoneInfo
        Map<String, Person_Phone_Information_DataType> contactPhoneInfo = new HashMap<String, Person_Phone_Information_DataType>();
        // The map holds the same objects that the loops below fill, so their later changes show
        // through the returned map. Both keys are always present, even when no phone attribute is
        // passed.
        contactPhoneInfo.put("PHONE_WORK", work_person_phone_information_dataType);
        contactPhoneInfo.put("PHONE_HOME", home_person_phone_information_dataType);
        
        //get the default contact visibility setting
        if(config.getString("isPublicContactVisibility") != null){
            // This is read only when the setting has a value. A missing setting keeps the default
            // of true.
            isPublic =  config.getBoolean("isPublicContactVisibility");
        }
        
        //add the new primary home phone
        if(attrMap.containsKey("PHONE_HOME")){
            // Each phone attribute must hold a List of non-null Strings. Another type fails the
            // cast, and a null element fails on toLowerCase.
            List<String> homePhoneObj = (List<String>) attrMap.get("PHONE_HOME");
            for(String homePhone:homePhoneObj){ 
                // The country reference map is looked up by the lowercased value, so its keys must
                // be lowercase. COUNTRY_REF_CODE_ must be present whenever any phone attribute is
                // passed. A value with no entry passes a null reference on.
                String countryCodeRef = countryCodeRefMap.get(homePhone.toLowerCase());
                //PRIMARY_HOME
                LOGGER.debug(() -> new StringBuilder("Updating primary home phone number to ")
                        .append(homePhone).toString() );
                // Primary entries pass true here. The ADDITIONAL_* calls below pass false.
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homePhone,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("PHONE_WORK")){
            List<String> workPhoneObj = (List<String>) attrMap.get("PHONE_WORK");
            for(String workPhone:workPhoneObj){  
                String countryCodeRef = countryCodeRefMap.get(workPhone.toLowerCase());
                //PRIMARY_WORK
                LOGGER.debug(() -> new StringBuilder("Updating primary work phone number to ")
                        .append(workPhone).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workPhone,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("ADDITIONAL_PHONE_WORK")){
            List<String> additionalWorkPhoneObj = (List<String>) attrMap.get("ADDITIONAL_PHONE_WORK");
            for(String additionalWorkPhone:additionalWorkPhoneObj){  
                String countryCodeRef = countryCodeRefMap.get(additionalWorkPhone.toLowerCase());
                //ADDITIONAL_WORK
                LOGGER.debug(() -> new StringBuilder("Updating additional work phone number to ")
                        .append(additionalWorkPhone).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,false,isPublic,"Work",additionalWorkPhone,existingAccount,countryCodeRef);
            }
        }
        if(attrMap.containsKey("ADDITIONAL_PHONE_HOME")){
            List<String> additionalHomePhoneObj = (List<String>) attrMap.get("ADDITIONAL_PHONE_HOME");
            for(String additionalHomePhone:additionalHomePhoneObj){  
                String countryCodeRef = countryCodeRefMap.get(additionalHomePhone.toLowerCase());
                //ADDITIONAL_HOME
                LOGGER.debug(() -> new StringBuilder("Updating additional home phone number to ")
                        .append(additionalHomePhone).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,false,isPublic,"Home",additionalHomePhone,existingAccount,countryCodeRef);
            }
        }
        
        //Set the WORK_MOBILE, WORK_TELEPHONE, WORK_PAGER, WORK_FAX
        if(attrMap.containsKey("WORK_MOBILE")){
            List<String> workMobileObj = (List<String>) attrMap.get("WORK_MOBILE");
            for(String workMobile:workMobileObj){  
                String countryCodeRef = countryCodeRefMap.get(workMobile.toLowerCase());
                // The country lookup above uses the value before this suffix is added. The suffix
                // is added only when the word is not already in the value, ignoring case. For
                // example, "12345" becomes "12345 (mobile)", while "12345 Mobile" is kept as is.
                if(!workMobile.toLowerCase().contains("mobile")){
                    workMobile = new StringBuilder(workMobile).append(" (mobile)").toString();
                }
                //WORK_MOBILE
                final String effValue = workMobile;
                LOGGER.debug(() -> new StringBuilder("Updating work mobile to ")
                        .append(effValue).toString() );
                // Typed numbers use the same true flag as PHONE_WORK. They are added after the
                // primary and additional work entries already in this object.
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workMobile,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("WORK_TELEPHONE")){
            List<String> workTelephoneObj = (List<String>) attrMap.get("WORK_TELEPHONE");
            for(String workTelephone:workTelephoneObj){  
                String countryCodeRef = countryCodeRefMap.get(workTelephone.toLowerCase());
                if(!workTelephone.toLowerCase().contains("telephone")){
                    workTelephone = new StringBuilder(workTelephone).append(" (telephone)").toString();
                }
                //WORK_TELEPHONE
                final String effValue = workTelephone;
                LOGGER.debug(() -> new StringBuilder("Updating work telephone to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workTelephone,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("WORK_PAGER")){
            List<String> workPagerObj = (List<String>) attrMap.get("WORK_PAGER");
            for(String workPager:workPagerObj){  
                String countryCodeRef = countryCodeRefMap.get(workPager.toLowerCase());
                if(!workPager.toLowerCase().contains("pager")){
                    workPager = new StringBuilder(workPager).append(" (pager)").toString();
                }
                //WORK_PAGER
                final String effValue = workPager;
                LOGGER.debug(() -> new StringBuilder("Updating work pager to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workPager,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("WORK_FAX")){
            List<String> workFaxObj = (List<String>) attrMap.get("WORK_FAX");
            for(String workFax:workFaxObj){     
                String countryCodeRef = countryCodeRefMap.get(workFax.toLowerCase());           
                if(!workFax.toLowerCase().contains("fax")){
                    workFax = new StringBuilder(workFax).append(" (fax)").toString();
                }                
                //WORK_FAX 
                final String effValue = workFax;  
                LOGGER.debug(() -> new StringBuilder("Updating work fax to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workFax,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("HOME_MOBILE")){
            List<String> homeMobileObj = (List<String>) attrMap.get("HOME_MOBILE");
            for(String homeMobile:homeMobileObj){
                String countryCodeRef = countryCodeRefMap.get(homeMobile.toLowerCase());                     
                if(!homeMobile.toLowerCase().contains("mobile")){
                    homeMobile = new StringBuilder(homeMobile).append(" (mobile)").toString();
                }          
                //HOME_MOBILE
                final String effValue = homeMobile;  
                LOGGER.debug(() -> new StringBuilder("Updating home mobile to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homeMobile,existingAccount,countryCodeRef);
            }
        }  
        
        if(attrMap.containsKey("HOME_TELEPHONE")){
            List<String> homeTelephoneObj = (List<String>) attrMap.get("HOME_TELEPHONE");
            for(String homeTelephone:homeTelephoneObj){ 
                String countryCodeRef = countryCodeRefMap.get(homeTelephone.toLowerCase());              
                if(!homeTelephone.toLowerCase().contains("telephone")){
                    homeTelephone = new StringBuilder(homeTelephone).append(" (telephone)").toString();
                }           
                //HOME_TELEPHONE
                final String effValue = homeTelephone; 
                LOGGER.debug(() -> new StringBuilder("Updating home telephone to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homeTelephone,existingAccount,countryCodeRef);
            }
        }  
        
        if(attrMap.containsKey("HOME_PAGER")){
            List<String> homePagerObj = (List<String>) attrMap.get("HOME_PAGER");
            for(String homePager:homePagerObj){       
                String countryCodeRef = countryCodeRefMap.get(homePager.toLowerCase());                 
                if(!homePager.toLowerCase().contains("pager")){
                    homePager = new StringBuilder(homePager).append(" (pager)").toString();
                }      
                //HOME_PAGER
                final String effValue = homePager;  
                LOGGER.debug(() -> new StringBuilder("Updating home pager to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homePager,existingAccount,countryCodeRef);
            }
        }  
        
        if(attrMap.containsKey("HOME_FAX")){
            List<String> homeFaxObj = (List<String>) attrMap.get("HOME_FAX");
            for(String homeFax:homeFaxObj){       
                String countryCodeRef = countryCodeRefMap.get(homeFax.toLowerCase());
                if(!homeFax.toLowerCase().contains("fax")){
                    homeFax = new StringBuilder(homeFax).append(" (fax)").toString();
                }       
                //HOME_FAX
                final String effValue = homeFax;  
                LOGGER.debug(() -> new StringBuilder("Updating home fax to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homeFax,existingAccount,countryCodeRef);
            }
        }
        
        // With replace_All set and no phone attributes passed, both objects are returned marked
        // for replacement with no entries added.
        return contactPhoneInfo;
    }
    
       
}
