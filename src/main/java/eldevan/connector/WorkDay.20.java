package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import workday.com.Email_Address_Information_DataType;
import workday.com.Phone_Information_DataType;

public class WorkDay extends AbstractConnector
{
    private static final ConnectorLogger LOGGER;

    // Builds the email entries for the home and work, primary and additional email attributes
    private Email_Address_Information_DataType[] updateEmail(
            String id,
            Map<String, Object> attrMap,
            boolean add_only,
            boolean replace_All)
    {
        Boolean isPublic = Boolean.valueOf(true);
        int email_count = 0;
        // Four slots are allotted. setFinalEmailRequest returns the next free index, which is
        // threaded through every block below. Slots it never fills stay null in the returned
        // array.
        Email_Address_Information_DataType[] emails = new Email_Address_Information_DataType[4];
        // Every block sets this before its call, so this starting value never reaches an entry.
        String workDayUsageType = "Work";

        // Visibility defaults to public and is read as a boolean only when the config key is
        // present.
        if (this.config.getString("isPublicContactVisibility") != null) {
            isPublic = this.config.getBoolean("isPublicContactVisibility");
        }

        // Home, Primary
        if (attrMap.containsKey("EMAIL_ADDRESS_HOME")) {
            workDayUsageType = "Home";
            List valueList = (List) attrMap.get("EMAIL_ADDRESS_HOME");
            // The whole list goes in one call, unlike phones, which are passed one value at a
            // time.
            email_count = setFinalEmailRequest(attrMap, email_count, emails, true, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        // Home, Additional
        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
            workDayUsageType = "Home";
            List valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_HOME");
            // Additional addresses pass false as the primary flag.
            email_count = setFinalEmailRequest(attrMap, email_count, emails, false, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        // EMAIL_ADDRESS and EMAIL_ADDRESS_WORK are both sent as primary work addresses.
        if (attrMap.containsKey("EMAIL_ADDRESS")) {
            List valueList = (List) attrMap.get("EMAIL_ADDRESS");
            workDayUsageType = "Work";
            email_count = setFinalEmailRequest(attrMap, email_count, emails, true, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        if (attrMap.containsKey("EMAIL_ADDRESS_WORK")) {
            List valueList = (List) attrMap.get("EMAIL_ADDRESS_WORK");
            workDayUsageType = "Work";
            email_count = setFinalEmailRequest(attrMap, email_count, emails, true, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
            List valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_WORK");
            workDayUsageType = "Work";
            email_count = setFinalEmailRequest(attrMap, email_count, emails, false, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        return(emails);
    }

    // Builds the phone entries for each phone attribute in the map; typed numbers
    // (mobile, telephone, pager, fax) get their type appended when it is missing
    private Phone_Information_DataType[] updatePhone(Map<String, Object> attrMap, boolean add_only, boolean replace_All)
    {
        Boolean isPublic = Boolean.valueOf(true);
        // Twenty slots are allotted. phone_count carries the next free index across all blocks, so
        // entries land in the order the attributes are checked here. Unfilled slots stay null in
        // the returned array.
        Phone_Information_DataType[] phoneNumbers = new Phone_Information_DataType[20];
        int phone_count = 0;

        // Same default as in updateEmail: public unless the config key is present.
        if (this.config.getString("isPublicContactVisibility") != null) {
            isPublic = this.config.getBoolean("isPublicContactVisibility");
        }

        if (attrMap.containsKey("PHONE_HOME")) {
            // Each present key must map to a List of Strings. A value of another type fails on
            // this cast, and a null list throws NullPointerException when the loop starts.
            List<String> valueList = (List) attrMap.get("PHONE_HOME");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating primary home phone number to " + value;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("PHONE_WORK")) {
            List<String> valueList = (List) attrMap.get("PHONE_WORK");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating primary work phone number to " + value;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        //Update additional
        if (attrMap.containsKey("ADDITIONAL_PHONE_WORK")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_PHONE_WORK");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating additional work phone number to " + value;
                });
                // Additional numbers pass false as the primary flag. Every typed number below
                // passes true.
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, false, isPublic, "Work", value, add_only, replace_All);
            }
        }
        if (attrMap.containsKey("ADDITIONAL_PHONE_HOME")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_PHONE_HOME");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating additional home phone number to " + value;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, false, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_MOBILE")) {
            List<String> valueList = (List) attrMap.get("WORK_MOBILE");
            // A null element throws NullPointerException on toLowerCase before anything is added.
            for (String value : valueList) {
                // The match ignores case, so "555-0100" becomes "555-0100 (mobile)" while
                // "555-0100 Mobile" is left as it is.
                if (value.toLowerCase().contains("mobile") != true) {
                    value = value + " (mobile)";
                }
                // A lambda can only capture an effectively final variable, and value is reassigned
                // by the suffix step, so this copy is what gets logged.
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work mobile to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_TELEPHONE")) {
            List<String> valueList = (List) attrMap.get("WORK_TELEPHONE");
            for (String value : valueList) {
                if (value.toLowerCase().contains("telephone") != true) {
                    value = value + " (telephone)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work telephone to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_PAGER")) {
            List<String> valueList = (List) attrMap.get("WORK_PAGER");
            for (String value : valueList) {
                if (value.toLowerCase().contains("pager") != true) {
                    value = value + " (pager)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work pager to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_FAX")) {
            List<String> valueList = (List) attrMap.get("WORK_FAX");
            for (String value : valueList) {
                if (value.toLowerCase().contains("fax") != true) {
                    value = value + " (fax)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work fax to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_MOBILE")) {
            List<String> valueList = (List) attrMap.get("HOME_MOBILE");
            for (String value : valueList) {
                if (value.toLowerCase().contains("mobile") != true) {
                    value = value + " (mobile)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home mobile to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_TELEPHONE")) {
            List<String> valueList = (List) attrMap.get("HOME_TELEPHONE");
            for (String value : valueList) {
                if (value.toLowerCase().contains("telephone") != true) {
                    value = value + " (telephone)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home telephone to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_PAGER")) {
            List<String> valueList = (List) attrMap.get("HOME_PAGER");
            for (String value : valueList) {
                if (value.toLowerCase().contains("pager") != true) {
                    value = value + " (pager)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home pager to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_FAX")) {
            List<String> valueList = (List) attrMap.get("HOME_FAX");
            for (String value : valueList) {
                if (value.toLowerCase().contains("fax") != true) {
                    value = value + " (fax)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home fax to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }
        return(phoneNumbers);
    }
}
