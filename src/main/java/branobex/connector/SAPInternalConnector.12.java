package branobex.connector;

import com.sap.conn.jco.JCoRecordField;
import connector.common.Util;
import java.util.HashMap;
import java.util.ListIterator;
import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan;

/**
 * Connector class whose shown method writes provisioning attribute requests into JCo record
 * fields. It turns readable labels into the short codes stored in SAP fields.
 */
public class SAPInternalConnector extends AbstractConnector {
    private static Log log;
    /**
     * Translations are chosen by comparing request names with getDisplayName results from this
     * mapper. Changing a display name therefore changes which requests get translated.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER;
    /**
     * This is the static join point descriptor for buildStructureFromAttributeIterator. Each call
     * combines it with this object and the two arguments.
     */
    private static JoinPoint.StaticPart ajc$tjp_84;

    /**
     * Copies the values of the attribute requests into the matching fields of the
     * structure, translating display values into the codes SAP expects.
     */
    public void buildStructureFromAttributeIterator(HashMap<String, JCoRecordField> structure,
            ListIterator<ProvisioningPlan.AttributeRequest> listIter) throws ConnectorException {
        // The join point is built before the try block so the catch can pass the same one to
        // traceMethodThrow. Entry, exit and throw then all report on one call with these
        // arguments.
        JoinPoint point = Factory.makeJP(ajc$tjp_84, this, this, structure, listIter);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // If Util.isEmpty reports the structure as empty, the iterator is never read. The
            // caller's listIter is then left exactly where it was.
            if (Util.isEmpty(structure) == false) {
                ProvisioningPlan.AttributeRequest req = null;
                JCoRecordField field = null;
                // For a non-empty structure the loop runs listIter to its end. The caller receives
                // it exhausted, with no requests removed from the plan.
                while (listIter.hasNext()) {
                    req = listIter.next();
                    // Null entries are skipped without any log line.
                    if (req != null) {
                        String reqAttName = req.getName();
                        // A non-empty resolved name replaces the request name. Otherwise the raw
                        // name is kept and used both as the structure key and in the translation
                        // checks below.
                        String temp = resolveDisplayName(reqAttName);
                        if (Util.isNotNullOrEmpty(temp)) {
                            reqAttName = temp;
                        }

                        // The license attribute is handled entirely by setFieldValueForLic. It
                        // never goes through the structure lookup or the value tables, and with
                        // debug on it is later logged under "Skipped Attribute".
                        if (reqAttName.equals("Contractual User Type ID")) {
                            setFieldValueForLic(structure, req);
                            // The field variable lives outside the loop, so it must be cleared
                            // here; otherwise the check below would reuse the field from the
                            // previous request and overwrite it with this request's value.
                            field = null;
                        } else {
                            // A name with no matching key in the structure gives a null field. The
                            // request is then only reported in the debug log.
                            field = structure.get(reqAttName);
                        }

                        if (field != null) {
                            // Whatever Util.otos returns, null and empty both become "", so a
                            // request with no value clears the SAP field instead of being skipped.
                            // An empty value then passes unchanged through every table below, and
                            // for a boolean flag it reads the same as "false".
                            String strValue = Util.otos(req.getValue());
                            if (Util.isNullOrEmpty(strValue)) {
                                strValue = "";
                            }

                            if (strValue != null) {
                                // Each branch compares the resolved name with a display name from
                                // ATTRIBUTE_MAPPER, so a request whose name is not in that display
                                // form gets no translation. A value that matches no label in its
                                // table is written exactly as given, because no table has a final
                                // else. For example, "TRUE" becomes "X" but "maybe" stays "maybe".
                                if ((reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("CODVN")))
                                        || (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG")))) {
                                    // Boolean flags use "X" for true and "" for false. For
                                    // example, "True" becomes "X" and "FALSE" becomes "".
                                    if (strValue.equalsIgnoreCase("true")) {
                                        strValue = "X";
                                    } else if (strValue.equalsIgnoreCase("false")) {
                                        strValue = "";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"))) {
                                    // For example, "yes" becomes "X" and "No" becomes "*". Any
                                    // other value is written unchanged.
                                    if (strValue.equalsIgnoreCase("No")) {
                                        strValue = "*";
                                    } else if (strValue.equalsIgnoreCase("Yes")) {
                                        strValue = "X";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("COMM_TYPE"))) {
                                    // Display labels become three-letter codes. For example,
                                    // "E-Mail" becomes "INT" and "Post (letter)" becomes "LET".
                                    if (strValue.equalsIgnoreCase("E-Mail")) {
                                        strValue = "INT";
                                    } else if (strValue.equalsIgnoreCase("Fax")) {
                                        strValue = "FAX";
                                    } else if (strValue.equalsIgnoreCase("Pager/SMS")) {
                                        strValue = "PAG";
                                    } else if (strValue.equalsIgnoreCase("Post (letter)")) {
                                        strValue = "LET";
                                    } else if (strValue.equalsIgnoreCase("Printer")) {
                                        strValue = "PRT";
                                    } else if (strValue.equalsIgnoreCase("Remote Function Call")) {
                                        strValue = "RFC";
                                    } else if (strValue.equalsIgnoreCase("Remote Mail")) {
                                        strValue = "RML";
                                    } else if (strValue.equalsIgnoreCase("Sales call")) {
                                        strValue = "VIS";
                                    } else if (strValue.equalsIgnoreCase("Secure Store and Forward")) {
                                        strValue = "SSF";
                                    } else if (strValue.equalsIgnoreCase("Telephone")) {
                                        strValue = "TEL";
                                    } else if (strValue.equalsIgnoreCase("Telex")) {
                                        strValue = "TLX";
                                    } else if (strValue.equalsIgnoreCase("Teletex")) {
                                        strValue = "TTX";
                                    } else if (strValue.equalsIgnoreCase("URL (Homepage)")) {
                                        strValue = "URI";
                                    } else if (strValue.equalsIgnoreCase("X.400")) {
                                        strValue = "X40";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("DATFM"))) {
                                    // Codes run from "1" to "9" and then "A" to "C". For example,
                                    // "YYYY-MM-DD" becomes "6" and "YYYY/MM/DD (Iranian Date)"
                                    // becomes "C".
                                    if (strValue.equalsIgnoreCase("DD.MM.YYYY")) {
                                        strValue = "1";
                                    } else if (strValue.equalsIgnoreCase("MM/DD/YYYY")) {
                                        strValue = "2";
                                    } else if (strValue.equalsIgnoreCase("MM-DD-YYYY")) {
                                        strValue = "3";
                                    } else if (strValue.equalsIgnoreCase("YYYY.MM.DD")) {
                                        strValue = "4";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD")) {
                                        strValue = "5";
                                    } else if (strValue.equalsIgnoreCase("YYYY-MM-DD")) {
                                        strValue = "6";
                                    } else if (strValue.equalsIgnoreCase("GYY.MM.DD (Japanese Date)")) {
                                        strValue = "7";
                                    } else if (strValue.equalsIgnoreCase("GYY/MM/DD (Japanese Date)")) {
                                        strValue = "8";
                                    } else if (strValue.equalsIgnoreCase("GYY-MM-DD (Japanese Date)")) {
                                        strValue = "9";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 1)")) {
                                        strValue = "A";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 2)")) {
                                        strValue = "B";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD (Iranian Date)")) {
                                        strValue = "C";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"))) {
                                    // A single space, not an empty string, is the code here, and
                                    // "*" maps to it as well as the labelled format. For example,
                                    // "1.234.567,89" becomes " ", while an empty request value
                                    // stays "".
                                    if ((strValue.equalsIgnoreCase("1.234.567,89")) || (strValue.equals("*"))) {
                                        strValue = " ";
                                    } else if (strValue.equalsIgnoreCase("1,234,567.89")) {
                                        strValue = "X";
                                    } else if (strValue.equalsIgnoreCase("1 234 567,89")) {
                                        strValue = "Y";
                                    }
                                } else if ((reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU")))
                                        || (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P")))) {
                                    if (strValue.equalsIgnoreCase("Afrikaans")) {
                                        strValue = "a";
                                    } else if (strValue.equalsIgnoreCase("Arabic")) {
                                        strValue = "A";
                                    } else if (strValue.equalsIgnoreCase("Bulgarian")) {
                                        strValue = "W";
                                    } else if (strValue.equalsIgnoreCase("Catalan")) {
                                        strValue = "c";
                                    } else if (strValue.equalsIgnoreCase("Chinese")) {
                                        strValue = "1";
                                    } else if (strValue.equalsIgnoreCase("Chinese traditional")) {
                                        strValue = "M";
                                    } else if (strValue.equalsIgnoreCase("Croatian")) {
                                        strValue = "6";
                                    } else if (strValue.equalsIgnoreCase("Customer reserve")) {
                                        strValue = "Z";
                                    } else if (strValue.equalsIgnoreCase("Czech")) {
                                        strValue = "C";
                                    } else if (strValue.equalsIgnoreCase("Danish")) {
                                        strValue = "K";
                                    } else if (strValue.equalsIgnoreCase("Dutch")) {
                                        strValue = "N";
                                    } else if (strValue.equalsIgnoreCase("English")) {
                                        strValue = "E";
                                    } else if (strValue.equalsIgnoreCase("Estonian")) {
                                        strValue = "9";
                                    } else if (strValue.equalsIgnoreCase("Finnish")) {
                                        strValue = "U";
                                    } else if (strValue.equalsIgnoreCase("French")) {
                                        strValue = "F";
                                    } else if (strValue.equalsIgnoreCase("German")) {
                                        strValue = "D";
                                    } else if (strValue.equalsIgnoreCase("Greek")) {
                                        strValue = "G";
                                    } else if (strValue.equalsIgnoreCase("Hebrew")) {
                                        strValue = "B";
                                    } else if (strValue.equalsIgnoreCase("Hungarian")) {
                                        strValue = "H";
                                    } else if (strValue.equalsIgnoreCase("Icelandic")) {
                                        strValue = "b";
                                    } else if (strValue.equalsIgnoreCase("Indonesian")) {
                                        strValue = "i";
                                    } else if (strValue.equalsIgnoreCase("Italian")) {
                                        strValue = "I";
                                    } else if (strValue.equalsIgnoreCase("Japanese")) {
                                        strValue = "J";
                                    } else if (strValue.equalsIgnoreCase("Korean")) {
                                        strValue = "3";
                                    } else if (strValue.equalsIgnoreCase("Latvian")) {
                                        strValue = "Y";
                                    } else if (strValue.equalsIgnoreCase("Lithuanian")) {
                                        strValue = "X";
                                    } else if (strValue.equalsIgnoreCase("Malay")) {
                                        strValue = "7";
                                    } else if (strValue.equalsIgnoreCase("Norwegian")) {
                                        strValue = "O";
                                    } else if (strValue.equalsIgnoreCase("Polish")) {
                                        strValue = "L";
                                    } else if (strValue.equalsIgnoreCase("Portugese")) {
                                        strValue = "P";
                                    } else if (strValue.equalsIgnoreCase("Romanian")) {
                                        strValue = "4";
                                    } else if (strValue.equalsIgnoreCase("Russian")) {
                                        strValue = "R";
                                    } else if (strValue.equalsIgnoreCase("Serbian")) {
                                        strValue = "0";
                                    } else if (strValue.equalsIgnoreCase("Serbian (Latin)")) {
                                        strValue = "d";
                                    } else if (strValue.equalsIgnoreCase("Slovak")) {
                                        strValue = "Q";
                                    } else if (strValue.equalsIgnoreCase("Slovenian")) {
                                        strValue = "5";
                                    } else if (strValue.equalsIgnoreCase("Spanish")) {
                                        strValue = "S";
                                    } else if (strValue.equalsIgnoreCase("Swedish")) {
                                        strValue = "V";
                                    } else if (strValue.equalsIgnoreCase("Thai")) {
                                        strValue = "2";
                                    } else if (strValue.equalsIgnoreCase("Turkish")) {
                                        strValue = "T";
                                    } else if (strValue.equalsIgnoreCase("Ukrainian")) {
                                        strValue = "8";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGUP_ISO"))) {
                                    if (strValue.equalsIgnoreCase("Afrikaans")) {
                                        strValue = "AF";
                                    } else if (strValue.equalsIgnoreCase("Arabic")) {
                                        strValue = "AR";
                                    } else if (strValue.equalsIgnoreCase("Bulgarian")) {
                                        strValue = "BG";
                                    } else if (strValue.equalsIgnoreCase("Catalan")) {
                                        strValue = "CA";
                                    } else if (strValue.equalsIgnoreCase("Chinese")) {
                                        strValue = "ZH";
                                    } else if (strValue.equalsIgnoreCase("Chinese traditional")) {
                                        strValue = "ZF";
                                    } else if (strValue.equalsIgnoreCase("Croatian")) {
                                        strValue = "HR";
                                    } else if (strValue.equalsIgnoreCase("Customer reserve")) {
                                        strValue = "Z1";
                                    } else if (strValue.equalsIgnoreCase("Czech")) {
                                        strValue = "CS";
                                    } else if (strValue.equalsIgnoreCase("Danish")) {
                                        strValue = "DA";
                                    } else if (strValue.equalsIgnoreCase("Dutch")) {
                                        strValue = "NL";
                                    } else if (strValue.equalsIgnoreCase("English")) {
                                        strValue = "EN";
                                    } else if (strValue.equalsIgnoreCase("Estonian")) {
                                        strValue = "ET";
                                    } else if (strValue.equalsIgnoreCase("Finnish")) {
                                        strValue = "FI";
                                    } else if (strValue.equalsIgnoreCase("French")) {
                                        strValue = "FR";
                                    } else if (strValue.equalsIgnoreCase("German")) {
                                        strValue = "DE";
                                    } else if (strValue.equalsIgnoreCase("Greek")) {
                                        strValue = "EL";
                                    } else if (strValue.equalsIgnoreCase("Hebrew")) {
                                        strValue = "HE";
                                    } else if (strValue.equalsIgnoreCase("Hungarian")) {
                                        strValue = "HU";
                                    } else if (strValue.equalsIgnoreCase("Icelandic")) {
                                        strValue = "IS";
                                    } else if (strValue.equalsIgnoreCase("Indonesian")) {
                                        strValue = "ID";
                                    } else if (strValue.equalsIgnoreCase("Italian")) {
                                        strValue = "IT";
                                    } else if (strValue.equalsIgnoreCase("Japanese")) {
                                        strValue = "JA";
                                    } else if (strValue.equalsIgnoreCase("Korean")) {
                                        strValue = "KO";
                                    } else if (strValue.equalsIgnoreCase("Latvian")) {
                                        strValue = "LV";
                                    } else if (strValue.equalsIgnoreCase("Lithuanian")) {
                                        strValue = "LT";
                                    } else if (strValue.equalsIgnoreCase("Malay")) {
                                        strValue = "MS";
                                    } else if (strValue.equalsIgnoreCase("Norwegian")) {
                                        strValue = "NO";
                                    } else if (strValue.equalsIgnoreCase("Polish")) {
                                        strValue = "PL";
                                    } else if (strValue.equalsIgnoreCase("Portugese")) {
                                        strValue = "PT";
                                    } else if (strValue.equalsIgnoreCase("Romanian")) {
                                        strValue = "RO";
                                    } else if (strValue.equalsIgnoreCase("Russian")) {
                                        strValue = "RU";
                                    } else if (strValue.equalsIgnoreCase("Serbian")) {
                                        strValue = "SR";
                                    } else if (strValue.equalsIgnoreCase("Serbian (Latin)")) {
                                        strValue = "SH";
                                    } else if (strValue.equalsIgnoreCase("Slovak")) {
                                        strValue = "SK";
                                    } else if (strValue.equalsIgnoreCase("Slovenian")) {
                                        strValue = "SL";
                                    } else if (strValue.equalsIgnoreCase("Spanish")) {
                                        strValue = "ES";
                                    } else if (strValue.equalsIgnoreCase("Swedish")) {
                                        strValue = "SV";
                                    } else if (strValue.equalsIgnoreCase("Thai")) {
                                        strValue = "TH";
                                    } else if (strValue.equalsIgnoreCase("Turkish")) {
                                        strValue = "TR";
                                    } else if (strValue.equalsIgnoreCase("Ukrainian")) {
                                        strValue = "UK";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDA"))) {
                                    // SPDA and SPDB both accept Yes/No but produce different
                                    // codes. SPDA writes D/K and SPDB writes G/H, so the two
                                    // tables cannot be merged.
                                    if (strValue.equalsIgnoreCase("No")) {
                                        strValue = "K";
                                    } else if (strValue.equalsIgnoreCase("Yes")) {
                                        strValue = "D";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDB"))) {
                                    if (strValue.equalsIgnoreCase("No")) {
                                        strValue = "H";
                                    } else if (strValue.equalsIgnoreCase("Yes")) {
                                        strValue = "G";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"))) {
                                    // The labels must match character for character, apart from
                                    // case, including the spacing inside the examples.
                                    // "(Example:12:05:10 PM)" has no space after the colon, while
                                    // the "pm" variant has one, so each upper-case variant only
                                    // matches its own label.
                                    if (strValue.equalsIgnoreCase("24 Hour Format (Example: 12:05:10)")) {
                                        strValue = "0";
                                    } else if (strValue.equalsIgnoreCase("12 Hour Format (Example:12:05:10 PM)")) {
                                        strValue = "1";
                                    } else if (strValue.equalsIgnoreCase("12 Hour Format (Example: 12:05:10 pm)")) {
                                        strValue = "2";
                                    } else if (strValue.equalsIgnoreCase("Hours from 0 to 11 (Example:00:05:10 PM)")) {
                                        strValue = "3";
                                    } else if (strValue.equalsIgnoreCase("Hours from 0 to 11 (Example: 00:05:10 pm)")) {
                                        strValue = "4";
                                    }
                                }

                                else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("TZONE"))) {
                                    // Labels are compared as whole strings, so "Brazil" never
                                    // catches "Brazil Andes" and the order of entries does not
                                    // matter. Padded offsets map to unpadded codes, for example
                                    // "UTC-01" becomes "UTC-1", "UTC+0" becomes "UTC", and
                                    // "UTC+05:30" becomes "UTC+53".
                                    if (strValue.equalsIgnoreCase("Afghanistan")) {
                                        strValue = "AFGHAN";
                                    } else if (strValue.equalsIgnoreCase("Alaska (Aleutian)")) {
                                        strValue = "ALAW";
                                    } else if (strValue.equalsIgnoreCase("Alaska (Anchorage)")) {
                                        strValue = "ALA";
                                    } else if (strValue.equalsIgnoreCase("Atlantic Time (Halifax)")) {
                                        strValue = "AST";
                                    } else if (strValue.equalsIgnoreCase("Australia Capital Territories")) {
                                        strValue = "AUSACT";
                                    } else if (strValue.equalsIgnoreCase("Australia Lord Howe Island")) {
                                        strValue = "AUSLHI";
                                    } else if (strValue.equalsIgnoreCase("Australia New South Wales")) {
                                        strValue = "AUSNSW";
                                    } else if (strValue.equalsIgnoreCase("Australia Northern Territories")) {
                                        strValue = "AUSNT";
                                    } else if (strValue.equalsIgnoreCase("Australia Queensland")) {
                                        strValue = "AUSQLD";
                                    } else if (strValue.equalsIgnoreCase("Australia South Australia")) {
                                        strValue = "AUSSA";
                                    } else if (strValue.equalsIgnoreCase("Australia Tasmania")) {
                                        strValue = "AUSTAS";
                                    } else if (strValue.equalsIgnoreCase("Australia Victoria")) {
                                        strValue = "AUSVIC";
                                    } else if (strValue.equalsIgnoreCase("Australia Western Australia")) {
                                        strValue = "AUSWA";
                                    } else if (strValue.equalsIgnoreCase("Brazil")) {
                                        strValue = "BRAZIL";
                                    } else if (strValue.equalsIgnoreCase("Brazil Andes")) {
                                        strValue = "BRZLAN";
                                    } else if (strValue.equalsIgnoreCase("Brazil East")) {
                                        strValue = "BRZLEA";
                                    } else if (strValue.equalsIgnoreCase("Brazil West")) {
                                        strValue = "BRZLWE";
                                    } else if (strValue.equalsIgnoreCase("Central Africa")) {
                                        strValue = "CAT";
                                    } else if (strValue.equalsIgnoreCase("Central Europe")) {
                                        strValue = "CET";
                                    } else if (strValue.equalsIgnoreCase("Central Time (Dallas)")) {
                                        strValue = "CST";
                                    } else if (strValue.equalsIgnoreCase("Central Time No DST")) {
                                        strValue = "CSTNO";
                                    } else if (strValue.equalsIgnoreCase("Chile")) {
                                        strValue = "CHILE";
                                    } else if (strValue.equalsIgnoreCase("Chile Easter Island")) {
                                        strValue = "CHILEE";
                                    } else if (strValue.equalsIgnoreCase("Cyprus")) {
                                        strValue = "CYPRUS";
                                    } else if (strValue.equalsIgnoreCase("Eastern Europe")) {
                                        strValue = "EET";
                                    } else if (strValue.equalsIgnoreCase("Eastern Greenland")) {
                                        strValue = "GSTE";
                                    } else if (strValue.equalsIgnoreCase("Eastern Time (Indianapolis)")) {
                                        strValue = "ESTNO";
                                    } else if (strValue.equalsIgnoreCase("Eastern Time (Montreal)")) {
                                        strValue = "EST_";
                                    } else if (strValue.equalsIgnoreCase("Eastern Time (New York)")) {
                                        strValue = "EST";
                                    } else if (strValue.equalsIgnoreCase("England, Ireland, Scotland")) {
                                        strValue = "UK";
                                    } else if (strValue.equalsIgnoreCase("Egypt")) {
                                        strValue = "EGYPT";
                                    } else if (strValue.equalsIgnoreCase("Europe Azores")) {
                                        strValue = "AZOREN";
                                    } else if (strValue.equalsIgnoreCase("Falkland Islands")) {
                                        strValue = "FLKLND";
                                    } else if (strValue.equalsIgnoreCase("Greenland")) {
                                        strValue = "GST";
                                    } else if (strValue.equalsIgnoreCase("Greenwich UK with DST")) {
                                        strValue = "GMTUK";
                                    } else if (strValue.equalsIgnoreCase("Hawaii")) {
                                        strValue = "HAW";
                                    } else if (strValue.equalsIgnoreCase("India")) {
                                        strValue = "INDIA";
                                    } else if (strValue.equalsIgnoreCase("Iran")) {
                                        strValue = "IRAN";
                                    } else if (strValue.equalsIgnoreCase("Iraq")) {
                                        strValue = "IRAQ";
                                    } else if (strValue.equalsIgnoreCase("Israel")) {
                                        strValue = "ISRAEL";
                                    } else if (strValue.equalsIgnoreCase("Japan")) {
                                        strValue = "JAPAN";
                                    } else if (strValue.equalsIgnoreCase("Jordan")) {
                                        strValue = "JORDAN";
                                    } else if (strValue.equalsIgnoreCase("Lebanon")) {
                                        strValue = "LBANON";
                                    } else if (strValue.equalsIgnoreCase("Mountain Time (Denver)")) {
                                        strValue = "MST";
                                    } else if (strValue.equalsIgnoreCase("Mountain Time (Phoenix)")) {
                                        strValue = "MSTNO";
                                    } else if (strValue.equalsIgnoreCase("Nepal")) {
                                        strValue = "NEPAL";
                                    } else if (strValue.equalsIgnoreCase("Newfoundland")) {
                                        strValue = "NFDL";
                                    } else if (strValue.equalsIgnoreCase("Newfoundland USA")) {
                                        strValue = "NST";
                                    } else if (strValue.equalsIgnoreCase("New Zealand Chatham Isnalds")) {
                                        strValue = "NZCHA";
                                    } else if (strValue.equalsIgnoreCase("New Zealand")) {
                                        strValue = "NZST";
                                    } else if (strValue.equalsIgnoreCase("Norfolk Islands")) {
                                        strValue = "NORFLK";
                                    } else if (strValue.equalsIgnoreCase("Pacific Time (Los Angeles)")) {
                                        strValue = "PST";
                                    } else if (strValue.equalsIgnoreCase("Paraguay")) {
                                        strValue = "PARAGY";
                                    } else if (strValue.equalsIgnoreCase("Russia (Moscow) (UTC+03)")) {
                                        strValue = "RUS03";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+04)")) {
                                        strValue = "RUS04";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+05)")) {
                                        strValue = "RUS05";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+06)")) {
                                        strValue = "RUS06";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+07)")) {
                                        strValue = "RUS07";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+08)")) {
                                        strValue = "RUS08";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+09)")) {
                                        strValue = "RUS09";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+10)")) {
                                        strValue = "RUS10";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+11)")) {
                                        strValue = "RUS11";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+12)")) {
                                        strValue = "RUS12";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+13)")) {
                                        strValue = "RUS13";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+14)")) {
                                        strValue = "RUS14";
                                    } else if (strValue.equalsIgnoreCase("St Pierre and Miquelon")) {
                                        strValue = "PIERRE";
                                    } else if (strValue.equalsIgnoreCase("Syria")) {
                                        strValue = "SYRIA";
                                    } else if (strValue.equalsIgnoreCase("UTC-01")) {
                                        strValue = "UTC-1";
                                    } else if (strValue.equalsIgnoreCase("UTC-10")) {
                                        strValue = "UTC-10";
                                    } else if (strValue.equalsIgnoreCase("UTC-11")) {
                                        strValue = "UTC-11";
                                    } else if (strValue.equalsIgnoreCase("UTC-12")) {
                                        strValue = "UTC-12";
                                    } else if (strValue.equalsIgnoreCase("UTC-02")) {
                                        strValue = "UTC-2";
                                    } else if (strValue.equalsIgnoreCase("UTC-03")) {
                                        strValue = "UTC-3";
                                    } else if (strValue.equalsIgnoreCase("UTC-04")) {
                                        strValue = "UTC-4";
                                    } else if (strValue.equalsIgnoreCase("UTC-05")) {
                                        strValue = "UTC-5";
                                    } else if (strValue.equalsIgnoreCase("UTC-06")) {
                                        strValue = "UTC-6";
                                    } else if (strValue.equalsIgnoreCase("UTC-07")) {
                                        strValue = "UTC-7";
                                    } else if (strValue.equalsIgnoreCase("UTC-08")) {
                                        strValue = "UTC-8";
                                    } else if (strValue.equalsIgnoreCase("UTC-08:30")) {
                                        strValue = "UTC-83";
                                    } else if (strValue.equalsIgnoreCase("UTC-09")) {
                                        strValue = "UTC-9";
                                    } else if (strValue.equalsIgnoreCase("UTC+0")) {
                                        strValue = "UTC";
                                    } else if (strValue.equalsIgnoreCase("UTC+01")) {
                                        strValue = "UTC+1";
                                    } else if (strValue.equalsIgnoreCase("UTC+10")) {
                                        strValue = "UTC+10";
                                    } else if (strValue.equalsIgnoreCase("UTC+11")) {
                                        strValue = "UTC+11";
                                    } else if (strValue.equalsIgnoreCase("UTC+12")) {
                                        strValue = "UTC+12";
                                    } else if (strValue.equalsIgnoreCase("UTC+13")) {
                                        strValue = "UTC+13";
                                    } else if (strValue.equalsIgnoreCase("UTC+14")) {
                                        strValue = "UTC+14";
                                    } else if (strValue.equalsIgnoreCase("UTC+02")) {
                                        strValue = "UTC+2";
                                    } else if (strValue.equalsIgnoreCase("UTC+03")) {
                                        strValue = "UTC+3";
                                    } else if (strValue.equalsIgnoreCase("UTC+04")) {
                                        strValue = "UTC+4";
                                    } else if (strValue.equalsIgnoreCase("UTC+05")) {
                                        strValue = "UTC+5";
                                    } else if (strValue.equalsIgnoreCase("UTC+05:30")) {
                                        strValue = "UTC+53";
                                    } else if (strValue.equalsIgnoreCase("UTC+06")) {
                                        strValue = "UTC+6";
                                    } else if (strValue.equalsIgnoreCase("UTC+06:30")) {
                                        strValue = "UTC+63";
                                    } else if (strValue.equalsIgnoreCase("UTC+07")) {
                                        strValue = "UTC+7";
                                    } else if (strValue.equalsIgnoreCase("UTC+08")) {
                                        strValue = "UTC+8";
                                    } else if (strValue.equalsIgnoreCase("UTC+09")) {
                                        strValue = "UTC+9";
                                    } else if (strValue.equalsIgnoreCase("VERM02")) {
                                        strValue = "VERM02";
                                    } else if (strValue.equalsIgnoreCase("VERM10")) {
                                        strValue = "VERM10";
                                    } else if (strValue.equalsIgnoreCase("VERP02")) {
                                        strValue = "VERP02";
                                    } else if (strValue.equalsIgnoreCase("VERP10")) {
                                        strValue = "VERP10";
                                    } else if (strValue.equalsIgnoreCase("Walldorf Time")) {
                                        strValue = "WDFT";
                                    } else if (strValue.equalsIgnoreCase("Western Africa")) {
                                        strValue = "WAT";
                                    } else if (strValue.equalsIgnoreCase("Western Europe")) {
                                        strValue = "WET";
                                    } else if (strValue.equalsIgnoreCase("Western Greenland")) {
                                        strValue = "GSTW";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("USTYP"))) {
                                    if (strValue.equalsIgnoreCase("Dialog")) {
                                        strValue = "A";
                                    } else if (strValue.equalsIgnoreCase("System")) {
                                        strValue = "B";
                                    } else if (strValue.equalsIgnoreCase("Communications Data")) {
                                        strValue = "C";
                                    } else if (strValue.equalsIgnoreCase("Reference (Logon not possible)")) {
                                        strValue = "L";
                                    } else if (strValue.equalsIgnoreCase("Service")) {
                                        strValue = "S";
                                    }
                                }

                                // The value written here is the translated code when a table
                                // matched. Otherwise it is the request's value, or "" when the
                                // request had none.
                                setJCoRecordFieldValue(field, strValue);
                                // Each debug message is built only when debug is on, which avoids
                                // building strings for every attribute otherwise.
                                if (log.isDebugEnabled() == true) {
                                    // Masking applies only when the resolved name equals
                                    // "password", ignoring case. Every other value is logged as
                                    // translated, including the empty string.
                                    if (reqAttName.equalsIgnoreCase("password")) {
                                        log.debug(new StringBuilder().append(" Set Attribute [").append(reqAttName)
                                                .append("] Value [*******].").toString());
                                    } else if (!reqAttName.equalsIgnoreCase("password")) {
                                        log.debug(new StringBuilder().append(" Set Attribute [").append(reqAttName)
                                                .append("] Value [").append(strValue).append("].").toString());
                                    }
                                }
                            } else if (log.isDebugEnabled() == true) {
                                log.debug(new StringBuilder().append("No value specified for attribute [")
                                        .append(reqAttName).append("], so skipping.").toString());
                            }
                        } else if (log.isDebugEnabled() == true) {
                            // This line is reached both for a name with no field in the structure
                            // and for the license attribute after setFieldValueForLic has handled
                            // it.
                            log.debug(new StringBuilder().append("Skipped Attribute [").append(reqAttName).append("].")
                                    .toString());
                        }
                    }
                }
            }
            // Exit is traced only on normal completion, with null as the result because the method
            // returns nothing.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
}
