package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.tools.Message;
import workday.com.Communication_Method_Usage_Information_DataType;
import workday.com.Country_ISO_Code_type3;
import workday.com.Phone_Device_TypeObjectIDType;
import workday.com.Phone_Device_TypeObjectType;
import workday.com.Phone_Device_TypeReferenceEnumeration;
import workday.com.Phone_Information_DataType;

public class WorkDay extends AbstractConnector {

        /**
         * Reference to the application log file.
         */
        private static final ConnectorLogger LOGGER = (ConnectorLogger) ConnectorLogger
                        .getLogger(WorkDay.class);

        private String _defaultCountryCode;
        private String _defaultPhoneDevice;
        private String _defaultPhoneDeviceTypeID;

        /**
         * Stores the entry at pid[counter] and returns the next free index. The caller must size
         * pid for every phone it adds.
         */
        private int setFinalPhoneRequest(Map<String, Object> AttrMap, int counter,
                        Phone_Information_DataType[] pid, Boolean Primary,
                        Boolean Public, String UsageType, String phone_value,
                        boolean add_only, boolean replaceSecondaryPhones) {

                Communication_Method_Usage_Information_DataType method = getCommunication_Method_Usage_Information_DataType(
                                Primary, Public, UsageType);
                Phone_Information_DataType pid_individual = getPhone_Information_Object(phone_value);
                pid_individual.addUsage_Data(method);

                if (replaceSecondaryPhones)
                        pid_individual.setDo_Not_Replace_All(false);

                else if (!add_only) {
                        // In replace mode Do_Not_Replace_All is left unset when additional work or
                        // home phones are also being sent. Otherwise this entry is marked so
                        // existing phones are kept.
                        if (!(AttrMap.containsKey("ADDITIONAL_PHONE_WORK") || AttrMap
                                        .containsKey("ADDITIONAL_PHONE_HOME")))
                                pid_individual.setDo_Not_Replace_All(true);

                } else {
                        pid_individual.setDo_Not_Replace_All(true);
                }

                pid[counter] = pid_individual;
                return ++counter;
        }

        public Phone_Information_DataType getPhone_Information_Object(
                        String phone_value) {
                LOGGER.debug(() -> "In getPhone_Information_Object phone value = " + phone_value);

                Map phone_value_map = getFormatedPhoneMap(phone_value);
                Phone_Information_DataType pid = new Phone_Information_DataType();
                Phone_Device_TypeObjectType pdto = new Phone_Device_TypeObjectType();
                Phone_Device_TypeObjectIDType ptoi = new Phone_Device_TypeObjectIDType();

                Phone_Device_TypeReferenceEnumeration type = new Phone_Device_TypeReferenceEnumeration();
                type.setPhone_Device_TypeReferenceEnumeration("Phone_Device_Type_ID");
                String phone_device_type_ID = null;

                phone_device_type_ID = (String) Util.otos(phone_value_map
                                .get("Phone_Device_Type_ID"));

                // The device type reference is attached even when no ID was resolved. Only its ID
                // string is left unset.
                if (Util.isNotNullOrEmpty(phone_device_type_ID)) {
                        ptoi.setString(phone_device_type_ID);
                }

                ptoi.setType(type);
                pdto.addID(ptoi);

                String area_code = (String) Util.otos(phone_value_map
                                .get("Area_Code"));
                String international_phone_code = (String) Util
                                .otos(phone_value_map.get("International_Phone_Code"));

                if (Util.isNotNullOrEmpty(international_phone_code)) {
                        pid.setInternational_Phone_Code(international_phone_code);
                }

                Country_ISO_Code_type3 contry_iso_code = new Country_ISO_Code_type3();
                String contry_iso_code_str = (String) Util.otos(phone_value_map
                                .get("Country_ISO_Code"));
                if (Util.isNotNullOrEmpty(contry_iso_code_str)) {
                        contry_iso_code
                                        .setCountry_ISO_Code_type2(contry_iso_code_str);
                        pid.setCountry_ISO_Code(contry_iso_code);
                }

                String phone_number = (String) Util.otos(phone_value_map
                                .get("Phone_Number"));

                // The area code is folded into the number text, for example "(415) 5551234". It is
                // not sent as a separate field.
                if (Util.isNotNullOrEmpty(area_code)) {
                        phone_number = "(" + area_code + ") " + phone_number;
                }

                if (Util.isNotNullOrEmpty(phone_number)) {
                        pid.setPhone_Number(phone_number);
                }

                pid.setPhone_Device_Type_Reference(pdto);

                String phone_Extension = (String) Util.otos(phone_value_map
                                .get("phone_extension"));

                if (Util.isNotNullOrEmpty(phone_Extension)) {
                        pid.setPhone_Extension(phone_Extension);
                }
                return pid;

        }

        public Map<String, Object> getFormatedPhoneMap(Object phone_value) {
                Map phone_value_map = new HashMap();

                // US groups: 1 single-digit country code, 2 optional three-digit area, 3 and 4 the
                // 3+4 digit number, 5 surplus digits, 6 extension after 'x', 7 trailing word used
                // as device type. "1 (415) 555-1234 x12 Mobile" gives 1, 415, 5551234, 12, Mobile.
                String US = "^\\s*(?:\\+?(\\d{1}))?[-. (]*(\\d{3})?[-. ()]*(\\d{3})[-. ()]*(\\d{4})(\\d+)?(?: *x(\\d+))?[-. ()]*(\\w+)?[-. )]*\\s*$";
                // NONUS has no surplus-digit group, so the extension is group 5 and the device
                // type is group 6.
                String NONUS = "^\\s*(?:\\+?(\\d*))?[-. (]*(\\d*)?[-. ()]*(\\d*)[-. ()]*(\\d*)(?: *x(\\d+))?[-. ()]*(\\w+)?[-. )]*\\s*$";

                String defaultCountryCode = (String) this.config
                                .getString("defaultCountryCode");
                String defaultPhoneDevice = (String) this.config
                                .getString("defaultPhoneDevice");

                LOGGER.debug(() -> "Phone Number:" + phone_value);

                if (defaultCountryCode != null) {
                        _defaultCountryCode = defaultCountryCode;
                }

                if (defaultPhoneDevice != null) {
                        _defaultPhoneDevice = defaultPhoneDevice;
                }
                // This must run before any number is split, because checkDeviceTypeID falls back
                // to _defaultPhoneDeviceTypeID when a number carries no device suffix or an
                // unknown one. It starts from the previous value, so a configured default device
                // that matches nothing keeps the old ID.
                _defaultPhoneDeviceTypeID = checkDeviceTypeID(_defaultPhoneDevice);

                // -- Strip a leading '+' from the default country code
                if (_defaultCountryCode.startsWith("+")) {
                        _defaultCountryCode = _defaultCountryCode.substring(1);
                }

                if (phone_value != null) {
                        // phone_value must be a String. Null is rejected below with a
                        // ConnectorException.
                        String phv = (String) phone_value;

                        if (phv.startsWith("+")) { // + sign is always followed by a country code
                                if (phv.startsWith("+1")) {
                                        phone_value_map = splitPhoneNumber(US, phv,
                                                        false);
                                } else {
                                        phone_value_map = splitPhoneNumber(NONUS, phv,
                                                        true);
                                }
                        } else {
                                if (_defaultCountryCode.equals("1")) {
                                        // A number without '+' is assumed to be in the default
                                        // country. With default "1", "415-555-1234" becomes "1
                                        // 415-555-1234". A leading 1 followed by space, '(', '-'
                                        // or '.' is taken as the country code already.
                                        // "14155551234" still gets the prefix.
                                        if (!(phv.startsWith("1 ") || phv
                                                        .startsWith("1(")
                                                        || phv.startsWith("1-") || phv.startsWith("1."))) {
                                                phv = _defaultCountryCode + " " + phv;
                                        }
                                        phone_value_map = splitPhoneNumber(US, phv,
                                                        false);
                                } else if (!(phv.startsWith("1 ") || phv.startsWith("1(")
                                                || phv.startsWith("1-") || phv.startsWith("1."))) {
                                        // With default "44", "20 7946 0000" becomes "44 20 7946
                                        // 0000", while "44-20..." is left as given.
                                        if (!(phv.startsWith(_defaultCountryCode + " ")
                                                        || phv.startsWith(_defaultCountryCode + "(")
                                                        || phv.startsWith(_defaultCountryCode + "-") || phv
                                                        .startsWith(_defaultCountryCode + "."))) {
                                                phv = _defaultCountryCode + " " + phv;
                                        }

                                        phone_value_map = splitPhoneNumber(NONUS, phv,
                                                        true);
                                } else {
                                        // -- Numbers starting with a US country code are split as US numbers
                                        phone_value_map = splitPhoneNumber(US, phv,
                                                        false);
                                }

                        }
                } else {
                        throw new ConnectorException("Invalid Phone Format:" + phone_value
                                        + ". ", new Message("err_workday_phone_number_null")
                                        .toString(), null);
                }
                return phone_value_map;
        }

        private Map<String, Object> splitPhoneNumber(String regex, String phoneNumber,
                        boolean isNONUS) {
                Map phone_value_map = new HashMap();

                Pattern p;
                String international_phone_code = null;
                String area_code = null;
                String phone_number = null;
                String phone_extension = null;
                String device_type = null;
                String xtraNum = null;

                p = Pattern.compile(regex);
                Matcher m = null;
                m = p.matcher(phoneNumber);

                if (!m.matches()) {
                        throw new ConnectorException("Invalid Phone Format:"
                                        + phoneNumber + ". ", new Message(
                                        "err_workday_phone_number_valid_format")
                                        .toString(), null);

                }

                international_phone_code = m.group(1);
                area_code = m.group(2);
                // Group 3 always participates, so this is never null. In NONUS it can be an empty
                // string.
                phone_number = m.group(3) + m.group(4);

                if (!isNONUS) {
                        xtraNum = m.group(5);
                        // In US format, digits after the ten-digit number are rejected instead of
                        // dropped. "1 415 555 12345" fails here.
                        if (xtraNum != null)
                                throw new ConnectorException("Invalid Phone Format:"
                                                + phoneNumber + ". ",
                                                new Message(
                                                "err_workday_phone_number_valid_format")
                                                .toString(), null);
                        phone_extension = m.group(6);
                        device_type = m.group(7);

                } else {
                        phone_extension = m.group(5);
                        device_type = m.group(6);
                }
                device_type = checkDeviceTypeID(device_type);

                // The NONUS pattern makes every digit group optional and greedy, so a block
                // without separators lands in the area code group. For "44 2079460000", group 2
                // takes "2079460000" and groups 3 and 4 are empty, so the digits are moved into
                // the phone number and the area code is cleared.
                if (isNONUS && Util.isNotNullOrEmpty(area_code)
                                && Util.isNullOrEmpty(phone_number)) {
                        phone_number = area_code;
                        area_code = null;
                }


                String effinternational_phone_code = international_phone_code;
                String effphone_number = phone_number;
                String effarea_code = area_code;
                String effphone_extension = phone_extension;
                String effdevice_type = device_type;

                LOGGER.debug(() -> "International code:"
                                + effinternational_phone_code
                                + ",Area Code:" + effarea_code
                                + ",Phone Number:" + effphone_number
                                + "Phone Extension" + effphone_extension
                                + ",DeviceType" + effdevice_type);

                // Only numbers parsed with the US pattern get a country ISO code. Other numbers
                // send just the international phone code.
                if (!isNONUS) {
                        phone_value_map.put("Country_ISO_Code", "USA");
                }
                phone_value_map.put("International_Phone_Code",
                                international_phone_code);
                phone_value_map.put("Area_Code", area_code);
                phone_value_map.put("Phone_Number", phone_number);
                phone_value_map.put("phone_extension",
                                phone_extension);
                phone_value_map.put("Phone_Device_Type_ID",
                                device_type);

                return phone_value_map;
        }

        private String checkDeviceTypeID(String device_type) {

                List PDTRef = null;
                String device_id = _defaultPhoneDeviceTypeID;
                String defaultPhoneTypeID = null;
                PDTRef = WorkDayCommonHelperUtility.getPhoneListFromMap(this.config);
                if (device_type != null) {
                        // Every configured phone type is checked and a later case-insensitive
                        // match overwrites an earlier one. A null or unmatched device_type returns
                        // the default ID unchanged.
                        for (Iterator it = PDTRef.iterator(); it.hasNext();) {
                                String PhoneTypeID = (String) it.next();
                                defaultPhoneTypeID = WorkDayCommonHelperUtility
                                                .getdefaultphoneTypeID(PhoneTypeID, device_id);
                                if (device_type.equalsIgnoreCase(PhoneTypeID)) {
                                        device_id = WorkDayCommonHelperUtility.getReferenceID(
                                                        "Phone_Device_Type_ID", PhoneTypeID,
                                                        defaultPhoneTypeID, this.config);
                                }
                        }
                }
                return device_id;

        }

}
