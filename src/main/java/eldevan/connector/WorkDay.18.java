package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.tools.Message;
import workday.com.Communication_Method_Usage_Information_DataType;
import workday.com.Communication_Usage_TypeObjectIDType;
import workday.com.Communication_Usage_TypeObjectType;
import workday.com.Communication_Usage_TypeReferenceEnumeration;
import workday.com.Communication_Usage_Type_DataType;
import workday.com.Email_Address_Information_DataType;
import workday.com.Person_Email_Information_DataType;

public class WorkDay extends AbstractConnector
{

    private static final ConnectorLogger LOGGER = COMMON_LOGGER;

    /** Initial values of the default primary phone type. */
    private String _defaultPrimaryPhoneType;

    /**
     * Returned by findPhoneType when no valid type name occurs in the number.
     */
    private String _defaultPhoneDevice;

    /** Primary Contacts (with Phone Device) set for the user. */
    Map<String, String> Primary_Contacts_Map;

    /**
     * Returns true when an explicit, valid primary type equals the current type. Otherwise it
     * defers to the attribute name.
     */
    private boolean isPrimaryPhone(String currentphoneType, List<String> validPhoneTypes, String primaryPhoneType,
            String attr) {
         String workType = null;
            // attr must contain an underscore, or substring throws. The text before the first
            // underscore picks the "Work" or "Home" branch of getPrimaryPhoneType.
            workType = getPrimaryPhoneType(attr.substring(0, attr.indexOf("_")), primaryPhoneType, currentphoneType, validPhoneTypes);
        if ((Util.isNotNullOrEmpty(primaryPhoneType)) && (validPhoneTypes.contains(primaryPhoneType.toLowerCase()))
                && primaryPhoneType.equalsIgnoreCase(currentphoneType)) {
                return true;
            } else {

                // When no explicit primary applies, the attribute counts as primary if its name
                // contains the resolved type, compared case-insensitively.
                if (attr.toLowerCase().contains(workType.toLowerCase())) {
                    return true;
                } else {
                    return false;
                }

            }

     }

    private String getPrimaryPhoneType(String workOrHome, String primaryPhoneType, String currentphoneType,
            List<String> validPhoneTypes) {
        String defaultprimaryType = null;
        String primaryType = null;
        String existingprimaryWorkContactNumber = null;
        String existingprimaryHomeContactNumber = null;
        String[] splitPrimaryNumber = null;
        // Only "Work" and "Home", in any case, resolve a type here. Any other prefix goes straight
        // to the default fallback.
        if (workOrHome.equalsIgnoreCase("Work")) {
            if ((Util.isNotNullOrEmpty(primaryPhoneType)
                    && primaryPhoneType.equalsIgnoreCase(currentphoneType))) {
                primaryType = primaryPhoneType;
            } else if (!Util.isEmpty(Primary_Contacts_Map)
                    && Util.isNotNullOrEmpty(config.getString("primary_Work_Phone_Type"))) {

                // First priority: from the retrieved data.
                existingprimaryWorkContactNumber = Primary_Contacts_Map.get("PHONE_WORK");
                // Second Priority: from the configuration.
                defaultprimaryType = config.getString("primary_Work_Phone_Type").trim();
                // The stored primary number is used only when it does not already mention the
                // configured type. Otherwise the configured type wins.
                if (Util.isNotNullOrEmpty(existingprimaryWorkContactNumber)
                        && !existingprimaryWorkContactNumber.toLowerCase()
                                .contains(defaultprimaryType.toLowerCase())) {
                    // The phone type is the last part of the number after splitting on parentheses.
                    splitPrimaryNumber = existingprimaryWorkContactNumber.split("[\\(\\)]");
                    // String.split drops trailing empty strings, so the last piece is the text
                    // inside the final parentheses. For example, "555-1234 (Mobile)" splits into
                    // "555-1234 " and "Mobile", giving "Mobile".
                    primaryType = splitPrimaryNumber[splitPrimaryNumber.length - 1];
                } else {
                    primaryType = defaultprimaryType;
                }
            }

        } else if (workOrHome.equalsIgnoreCase("Home")) {
            if ((Util.isNotNullOrEmpty(primaryPhoneType)
                    && primaryPhoneType.equalsIgnoreCase(currentphoneType))) {
                primaryType = primaryPhoneType;
            } else if (!Util.isEmpty(Primary_Contacts_Map)
                    && Util.isNotNullOrEmpty(config.getString("primary_Home_Phone_Type"))) {
                existingprimaryHomeContactNumber = Primary_Contacts_Map.get("PHONE_HOME");
                defaultprimaryType = config.getString("primary_Home_Phone_Type").trim();
                if (Util.isNotNullOrEmpty(existingprimaryHomeContactNumber)
                        && !existingprimaryHomeContactNumber.toLowerCase()
                                .contains(defaultprimaryType.toLowerCase())) {
                    splitPrimaryNumber = existingprimaryHomeContactNumber.split("[\\(\\)]");

                    primaryType = splitPrimaryNumber[splitPrimaryNumber.length - 1];
                } else {
                    primaryType = defaultprimaryType;
                }
            }

        }

        // Whatever was resolved falls back to _defaultPrimaryPhoneType when it is empty or not in
        // validPhoneTypes. The lookup lowercases the candidate, so validPhoneTypes must hold
        // lowercase entries.
        if ((Util.isNullOrEmpty(primaryType) || !validPhoneTypes.contains(primaryType.toLowerCase()))) {
            LOGGER.debug(() -> new Message("err_workday_invalid_default_primary_value").toString()
                    + _defaultPrimaryPhoneType);
            primaryType = _defaultPrimaryPhoneType;
        }
        return primaryType;
    }

    /**
     * Returns the first valid type whose name appears in the number, ignoring case, so list order
     * decides between overlapping names. With no match it returns _defaultPhoneDevice. A null list
     * raises ConnectorException instead.
     */
    private String findPhoneType(List<String> validPhoneTypes, String phoneNumber ) {
         if(validPhoneTypes != null){
        for (String phoneType : validPhoneTypes) {
            if (phoneNumber.toLowerCase().contains(phoneType.toLowerCase())) {
                return phoneType;
            }
        }
        return _defaultPhoneDevice;
         }
        throw new ConnectorException(new Message("err_workday_null_value_in_update_attr").toString(), null, null);

     }

    /**
     * Builds the usage block whose type is referenced by Communication_Usage_Type_ID, using
     * workDayUsageType as the ID value. The primary flag sits on the type data, while the public
     * flag sits on the usage block.
     */
    public Communication_Method_Usage_Information_DataType getCommunication_Method_Usage_Information_DataType(
            Boolean isPrimary, Boolean isPublic, String workDayUsageType) {

        Communication_Method_Usage_Information_DataType communication_method_usage_information_dataType = new Communication_Method_Usage_Information_DataType();

        Communication_Usage_Type_DataType communication_usage_type_dataType = new Communication_Usage_Type_DataType();

        Communication_Usage_TypeObjectType communication_usage_typeOjectType = new Communication_Usage_TypeObjectType();

        Communication_Usage_TypeObjectIDType communication_usage_typeObjectIDtype = new Communication_Usage_TypeObjectIDType();

        communication_usage_typeObjectIDtype.setString(workDayUsageType);

        Communication_Usage_TypeReferenceEnumeration communication_usage_typeReferenceEnumeration = new Communication_Usage_TypeReferenceEnumeration();

        communication_usage_typeReferenceEnumeration
                .setCommunication_Usage_TypeReferenceEnumeration("Communication_Usage_Type_ID");

        communication_usage_typeObjectIDtype.setType(communication_usage_typeReferenceEnumeration);

        communication_usage_typeOjectType.addID(communication_usage_typeObjectIDtype);

        communication_usage_type_dataType.setType_Reference(communication_usage_typeOjectType);

        communication_method_usage_information_dataType.addType_Data(communication_usage_type_dataType);

        communication_usage_type_dataType.setPrimary(isPrimary);

        communication_method_usage_information_dataType.setPublic(isPublic);

        return communication_method_usage_information_dataType;

    }

    /**
     * Both the home and work entries are always returned, even when no email keys are present.
     * Values are cast unchecked to List<String>, so a value of another type fails during
     * iteration.
     */
    private Map<String, Person_Email_Information_DataType> changeContactEmail(Map<String, Object> attrMap,
            boolean add_only, boolean replace_All) {

        Boolean isPublic = true;
        Person_Email_Information_DataType home_person_email_information_dataType = new Person_Email_Information_DataType();
        Person_Email_Information_DataType work_person_email_information_dataType = new Person_Email_Information_DataType();

        // replace_All marks both sides for replacement. Otherwise, unless add_only is set, only a
        // side that has an additional-address key is marked.
        if (replace_All) {
            home_person_email_information_dataType.setReplace_All(true);
            work_person_email_information_dataType.setReplace_All(true);
        } else if(!add_only) {
            if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
                home_person_email_information_dataType.setReplace_All(true);
            }
            if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
                work_person_email_information_dataType.setReplace_All(true);
            }

        }

        Map<String, Person_Email_Information_DataType> changedEmail = new HashMap<String, Person_Email_Information_DataType>();

        changedEmail.put("EMAIL_ADDRESS_HOME", home_person_email_information_dataType);

        changedEmail.put("EMAIL_ADDRESS_WORK", work_person_email_information_dataType);

        // The configured contact visibility overrides the default public visibility.
        if (config.getString("isPublicContactVisibility") != null) {
            isPublic = config.getBoolean("isPublicContactVisibility");
        }

        if (attrMap.containsKey("EMAIL_ADDRESS_HOME")) {
            List<String> valueList = (List) attrMap.get("EMAIL_ADDRESS_HOME");

            for (String emailAdd : valueList) {

                addChangeEmailInfo(home_person_email_information_dataType, true, isPublic, "Home", emailAdd);

            }

        }

        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_HOME");

            for (String emailAdd : valueList) {

                // Additional addresses are added as non-primary. All other keys add primary
                // entries.
                addChangeEmailInfo(home_person_email_information_dataType, false, isPublic, "Home", emailAdd);

            }

        }

        // EMAIL_ADDRESS and EMAIL_ADDRESS_WORK both add primary work addresses, so supplying both
        // yields several primaries.
        if (attrMap.containsKey("EMAIL_ADDRESS")) {
            List<String> valueList = (List) attrMap.get("EMAIL_ADDRESS");
            for (String emailAdd : valueList) {

                addChangeEmailInfo(work_person_email_information_dataType, true, isPublic, "Work", emailAdd);

            }

        }
        if (attrMap.containsKey("EMAIL_ADDRESS_WORK")) {
            List<String> valueList = (List) attrMap.get("EMAIL_ADDRESS_WORK");
            for (String emailAdd : valueList) {

                addChangeEmailInfo(work_person_email_information_dataType, true, isPublic, "Work", emailAdd);

            }

        }

        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_WORK");
            for (String emailAdd : valueList) {

                addChangeEmailInfo(work_person_email_information_dataType, false, isPublic, "Work", emailAdd);

            }

        }

        return changedEmail;

    }

    /**
     * Writes one entry per value into emails, starting at email_count, and returns the next free
     * index. The array must have room for every value. With no values, email_count comes back
     * unchanged.
     */
    private int setFinalEmailRequest(Map<String, Object> attrMap, int email_count,
            Email_Address_Information_DataType[] emails, Boolean isPrimary, Boolean isPublic,
            String workOrHome, List<String> valueList, boolean add_only, boolean replaceSecondaryPhones) {

        if (!Util.isEmpty(valueList)){
        for (String value : valueList) {
            Email_Address_Information_DataType additional_email_address_information_dataType_work = new Email_Address_Information_DataType();
            additional_email_address_information_dataType_work.setEmail_Address(value.toString());
            // replaceSecondaryPhones takes precedence over add_only. add_only alone always keeps
            // the existing entries.
            if(replaceSecondaryPhones){
                additional_email_address_information_dataType_work.setDo_Not_Replace_All(false);
            }else if(!add_only){
                // When an ADDITIONAL_EMAIL_ADDRESS_* key is present, Do_Not_Replace_All is left
                // unset. Those lists already set Replace_All in changeContactEmail.
                if(!attrMap
                    .containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")
                    && !attrMap
                        .containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")){
                          additional_email_address_information_dataType_work.setDo_Not_Replace_All(true);
                      }
            }else{
            additional_email_address_information_dataType_work.setDo_Not_Replace_All(true);
            }

            Communication_Method_Usage_Information_DataType communication_method_usage_information_dataType_work = getCommunication_Method_Usage_Information_DataType(
                    isPrimary, isPublic, workOrHome);

            additional_email_address_information_dataType_work
                    .addUsage_Data(communication_method_usage_information_dataType_work);
            emails[email_count] = additional_email_address_information_dataType_work;
            email_count++;
        }
    }

        return email_count;

    }
}
