package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Reads SAP user accounts over JCo and turns the BAPI results into ResourceObject attributes keyed
 * by the display names from ATTRIBUTE_MAPPER. The public flags, set per run, decide which lookups
 * are made.
 */
public class SAPInternalConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);
    /**
     * Maps SAP field names to the display names used as attribute keys. Every stored attribute
     * that names a SAP field goes through it.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPConnector.AttributeMapper();

    public boolean _isDeltaAggregation;
    public String _descriptionLanguage;
    public boolean _isCUASystem;
    public boolean _skipLicenseData;
    /**
     * One-shot switch that buildAccountObject both reads and sets. See the comments there for how
     * each value steers the lookup outcome.
     */
    public boolean _isEntityExisting;
    /**
     * Pattern used to parse TRDAT values read from USR02. It is static, so all instances share it.
     */
    private static String licenseDateFormatString;
    private SimpleDateFormat df;
    private DateFormat licenseDateFormat;
    /**
     * Flag to indicate if reading the profiles should be skipped
     */
    public boolean skipWhenSAPOnCloud;

    /**
     * Builds one account object for a SAP user from BAPI_USER_GET_DETAIL. Optional lists, license
     * data, and role and profile lookups are added only when the schema or the flags call for
     * them. In delta aggregation it may return a bare deletion marker instead, and a failed lookup
     * may surface as ObjectNotFoundException.
     */
    private ResourceObject buildAccountObject(JCoDestination destination, Schema schema, String id, Map<String, Object> state, Map<String, Object> options) throws ConnectorException {

        List attrNames = schema.getAttributeNames();
        // Get User Detail
        JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
        JCoParameterList tableParameters = getDetail.getImportParameterList();
        tableParameters.setValue("USERNAME", id);
        // Marks the LASTMODIFIED export inactive so the call does not fill it. Nothing below reads
        // it.
        getDetail.getExportParameterList().setActive("LASTMODIFIED", false);
        // The lookup call doubles as an existence check, so it must run before any structure is
        // read. Its outcome, together with _isEntityExisting, decides whether the method returns a
        // deletion marker, throws ObjectNotFoundException, or builds the full object.
        try {
            executeFunctionForTable(destination, getDetail, null);
            // In delta aggregation, a user not yet marked as existing is returned as deleted
            if (this._isDeltaAggregation && !this._isEntityExisting) {
                ResourceObject resourceObject = new ResourceObject();
                resourceObject.setIdentity(id);
                resourceObject.setDelete(true);
                this._isEntityExisting = true;
                return resourceObject;
            }
        } catch (ConnectorException ce) {
            // A failed lookup while the flag is still false is reported as
            // ObjectNotFoundException, and the flag is set true. If the flag is already true, the
            // original ConnectorException is rethrown unchanged.
            if (!this._isEntityExisting) {
                if (log.isDebugEnabled()) {
                    log.debug("Entity does not exist " + id);
                }
                this._isEntityExisting = true;
                throw new ObjectNotFoundException("Object Not Found " + id);
            } else {
                throw ce;
            }
        }

        // Attributes are merged with putAll in the order the structures are read, so a later
        // structure overwrites any earlier key with the same display name.
        Attributes attrs = new Attributes();
        // Get Address Attributes
        JCoStructure address = getDetail.getExportParameterList().getStructure("ADDRESS");
        if (address != null) {
            Attributes addressAttrs = buildAttributesFromStructure(address);
            // Language keys are single characters compared case-sensitively, so a and A map to
            // different languages. A code not listed is stored unchanged, and an empty or null
            // value removes the key so no blank attribute is emitted.
            String commLang = addressAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            if (Util.isNotNullOrEmpty(commLang)) {
                // get language name from abbreviation
                if (commLang.equals("a")) {
                    commLang = "Afrikaans";
                } else if (commLang.equals("A")) {
                    commLang = "Arabic";
                } else if (commLang.equals("W")) {
                    commLang = "Bulgarian";
                } else if (commLang.equals("c")) {
                    commLang = "Catalan";
                } else if (commLang.equals("1")) {
                    commLang = "Chinese";
                } else if (commLang.equals("M")) {
                    commLang = "Chinese traditional";
                } else if (commLang.equals("6")) {
                    commLang = "Croatian";
                } else if (commLang.equals("Z")) {
                    commLang = "Customer reserve";
                } else if (commLang.equals("C")) {
                    commLang = "Czech";
                } else if (commLang.equals("K")) {
                    commLang = "Danish";
                } else if (commLang.equals("N")) {
                    commLang = "Dutch";
                } else if (commLang.equals("E")) {
                    commLang = "English";
                } else if (commLang.equals("9")) {
                    commLang = "Estonian";
                } else if (commLang.equals("U")) {
                    commLang = "Finnish";
                } else if (commLang.equals("F")) {
                    commLang = "French";
                } else if (commLang.equals("D")) {
                    commLang = "German";
                } else if (commLang.equals("G")) {
                    commLang = "Greek";
                } else if (commLang.equals("B")) {
                    commLang = "Hebrew";
                } else if (commLang.equals("H")) {
                    commLang = "Hungarian";
                } else if (commLang.equals("b")) {
                    commLang = "Icelandic";
                } else if (commLang.equals("i")) {
                    commLang = "Indonesian";
                } else if (commLang.equals("I")) {
                    commLang = "Italian";
                } else if (commLang.equals("J")) {
                    commLang = "Japanese";
                } else if (commLang.equals("3")) {
                    commLang = "Korean";
                } else if (commLang.equals("Y")) {
                    commLang = "Latvian";
                } else if (commLang.equals("X")) {
                    commLang = "Lithuanian";
                } else if (commLang.equals("7")) {
                    commLang = "Malay";
                } else if (commLang.equals("O")) {
                    commLang = "Norwegian";
                } else if (commLang.equals("L")) {
                    commLang = "Polish";
                } else if (commLang.equals("P")) {
                    commLang = "Portugese";
                } else if (commLang.equals("4")) {
                    commLang = "Romanian";
                } else if (commLang.equals("R")) {
                    commLang = "Russian";
                } else if (commLang.equals("0")) {
                    commLang = "Serbian";
                } else if (commLang.equals("d")) {
                    commLang = "Serbian (Latin)";
                } else if (commLang.equals("Q")) {
                    commLang = "Slovak";
                } else if (commLang.equals("5")) {
                    commLang = "Slovenian";
                } else if (commLang.equals("S")) {
                    commLang = "Spanish";
                } else if (commLang.equals("V")) {
                    commLang = "Swedish";
                } else if (commLang.equals("2")) {
                    commLang = "Thai";
                } else if (commLang.equals("T")) {
                    commLang = "Turkish";
                } else if (commLang.equals("8")) {
                    commLang = "Ukrainian";
                }
                addressAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"), commLang);
            } else {
                addressAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            }

            attrs.putAll(addressAttrs);
        }

        // Get License Data
        if (!this._skipLicenseData && schema.getAttributeDefinition("Contractual User Type ID") != null) {
            // The license lookup uses the escaped id, while the username attribute below keeps the
            // raw id.
            String tempid = escapeSpecialCharactor(id);
            Attributes licenseAttrs = getLicenseDataOfUser(destination, tempid, this._isCUASystem, getDetail);

            attrs.putAll(licenseAttrs);
        }
        // Set after the address and license data so neither can replace the user name. Later
        // putAll calls could still replace it if a structure yields the same display name.
        attrs.put(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"), id);

        // Get User Logon Data
        JCoStructure logonData = getDetail.getExportParameterList().getStructure("LOGONDATA");
        if (logonData != null) {
            Attributes logonAttrs = buildAttributesFromStructure(logonData);
            String userType = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
            if (Util.isNotNullOrEmpty(userType)) {
                String val = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
                // Known user type codes become readable labels. Any other code is kept as
                // returned.
                if (val.equals("A")) {
                    val = "Dialog";
                } else if (val.equals("B")) {
                    val = "System";
                } else if (val.equals("C")) {
                    val = "Communications Data";
                } else if (val.equals("L")) {
                    val = "Reference (Logon not possible)";
                } else if (val.equals("S")) {
                    val = "Service";
                }
                logonAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("USTYP"), val);
            } else {
                logonAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
            }
            attrs.putAll(logonAttrs);
        }

        // Read only when the schema declares Parameters, and stored only when at least one entry
        // results.
        if (attrNames.contains("Parameters")) {
            // Get Parameters table

            JCoTable parameters = getTable(getDetail, "PARAMETER1");
            List parameterList = getParametersList(parameters);
            if (Util.size(parameterList) > 0)
                attrs.put("Parameters", parameterList);
        }

        // Get User Defaults
        JCoStructure defaults = getDetail.getExportParameterList().getStructure("DEFAULTS");
        if (defaults != null) {
            Attributes defaultAttrs = buildAttributesFromStructure(defaults);

            String checkIndicator = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            if (Util.isNotNullOrEmpty(checkIndicator)) {
                // Only X and * are translated, and other values pass through unchanged. The
                // decimal, print and time settings below follow the same rule.
                if (checkIndicator.equals("X"))
                    checkIndicator = "Yes";
                else if (checkIndicator.equals("*"))
                    checkIndicator = "No";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"), checkIndicator);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            }

            // DATFM codes 1 to 9 and A to C become readable patterns. Any other code is stored as
            // returned.
            String dateFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            if (Util.isNotNullOrEmpty(dateFormat)) {
                if (dateFormat.equals("1"))
                    dateFormat = "DD.MM.YYYY";
                else if (dateFormat.equals("2"))
                    dateFormat = "MM/DD/YYYY";
                else if (dateFormat.equals("3"))
                    dateFormat = "MM-DD-YYYY";
                else if (dateFormat.equals("4"))
                    dateFormat = "YYYY.MM.DD";
                else if (dateFormat.equals("5"))
                    dateFormat = "YYYY/MM/DD";
                else if (dateFormat.equals("6"))
                    dateFormat = "YYYY-MM-DD";
                else if (dateFormat.equals("7"))
                    dateFormat = "GYY.MM.DD (Japanese Date)";
                else if (dateFormat.equals("8"))
                    dateFormat = "GYY/MM/DD (Japanese Date)";
                else if (dateFormat.equals("9"))
                    dateFormat = "GYY-MM-DD (Japanese Date)";
                else if (dateFormat.equals("A"))
                    dateFormat = "YYYY/MM/DD (Islamic Date 1)";
                else if (dateFormat.equals("B"))
                    dateFormat = "YYYY/MM/DD (Islamic Date 2)";
                else if (dateFormat.equals("C"))
                    dateFormat = "YYYY/MM/DD (Iranian Date)";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DATFM"), dateFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            }

            String decimalNotation = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));
            if (Util.isNotNullOrEmpty(decimalNotation)) {
                if (decimalNotation.equals("*"))
                    decimalNotation = "1.234.567,89";
                else if (decimalNotation.equals("X"))
                    decimalNotation = "1,234,567.89";
                else if (decimalNotation.equals("Y"))
                    decimalNotation = "1 234 567,89";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"), decimalNotation);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));
            }

            // Same mapping as the communication language above. Keep the two tables in step when
            // adding a code.
            String logonLang = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            if (Util.isNotNullOrEmpty(logonLang)) {
                // get language name from abbreviation
                if (logonLang.equals("a")) {
                    logonLang = "Afrikaans";
                } else if (logonLang.equals("A")) {
                    logonLang = "Arabic";
                } else if (logonLang.equals("W")) {
                    logonLang = "Bulgarian";
                } else if (logonLang.equals("c")) {
                    logonLang = "Catalan";
                } else if (logonLang.equals("1")) {
                    logonLang = "Chinese";
                } else if (logonLang.equals("M")) {
                    logonLang = "Chinese traditional";
                } else if (logonLang.equals("6")) {
                    logonLang = "Croatian";
                } else if (logonLang.equals("Z")) {
                    logonLang = "Customer reserve";
                } else if (logonLang.equals("C")) {
                    logonLang = "Czech";
                } else if (logonLang.equals("K")) {
                    logonLang = "Danish";
                } else if (logonLang.equals("N")) {
                    logonLang = "Dutch";
                } else if (logonLang.equals("E")) {
                    logonLang = "English";
                } else if (logonLang.equals("9")) {
                    logonLang = "Estonian";
                } else if (logonLang.equals("U")) {
                    logonLang = "Finnish";
                } else if (logonLang.equals("F")) {
                    logonLang = "French";
                } else if (logonLang.equals("D")) {
                    logonLang = "German";
                } else if (logonLang.equals("G")) {
                    logonLang = "Greek";
                } else if (logonLang.equals("B")) {
                    logonLang = "Hebrew";
                } else if (logonLang.equals("H")) {
                    logonLang = "Hungarian";
                } else if (logonLang.equals("b")) {
                    logonLang = "Icelandic";
                } else if (logonLang.equals("i")) {
                    logonLang = "Indonesian";
                } else if (logonLang.equals("I")) {
                    logonLang = "Italian";
                } else if (logonLang.equals("J")) {
                    logonLang = "Japanese";
                } else if (logonLang.equals("3")) {
                    logonLang = "Korean";
                } else if (logonLang.equals("Y")) {
                    logonLang = "Latvian";
                } else if (logonLang.equals("X")) {
                    logonLang = "Lithuanian";
                } else if (logonLang.equals("7")) {
                    logonLang = "Malay";
                } else if (logonLang.equals("O")) {
                    logonLang = "Norwegian";
                } else if (logonLang.equals("L")) {
                    logonLang = "Polish";
                } else if (logonLang.equals("P")) {
                    logonLang = "Portugese";
                } else if (logonLang.equals("4")) {
                    logonLang = "Romanian";
                } else if (logonLang.equals("R")) {
                    logonLang = "Russian";
                } else if (logonLang.equals("0")) {
                    logonLang = "Serbian";
                } else if (logonLang.equals("d")) {
                    logonLang = "Serbian (Latin)";
                } else if (logonLang.equals("Q")) {
                    logonLang = "Slovak";
                } else if (logonLang.equals("5")) {
                    logonLang = "Slovenian";
                } else if (logonLang.equals("S")) {
                    logonLang = "Spanish";
                } else if (logonLang.equals("V")) {
                    logonLang = "Swedish";
                } else if (logonLang.equals("2")) {
                    logonLang = "Thai";
                } else if (logonLang.equals("T")) {
                    logonLang = "Turkish";
                } else if (logonLang.equals("8")) {
                    logonLang = "Ukrainian";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU"), logonLang);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
                // LANGU is also removed from attrs, because an earlier merge may already have put
                // a key with that display name there. Without this, an empty logon language would
                // leave that older value in place.
                attrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            }

            String delAfterPrint = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));
            if (Util.isNotNullOrEmpty(delAfterPrint)) {
                if (delAfterPrint.equals("D"))
                    delAfterPrint = "Yes";
                else if (delAfterPrint.equals("K"))
                    delAfterPrint = "No";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDA"), delAfterPrint);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));
            }

            String printImmed = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));
            if (Util.isNotNullOrEmpty(printImmed)) {
                if (printImmed.equals("G"))
                    printImmed = "Yes";
                else if (printImmed.equals("H"))
                    printImmed = "No";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDB"), printImmed);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));
            }

            String timeFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));
            if (Util.isNotNullOrEmpty(timeFormat)) {
                if (timeFormat.equals("0"))
                    timeFormat = "24 Hour Format (Example: 12:05:10)";
                else if (timeFormat.equals("1"))
                    timeFormat = "12 Hour Format (Example:12:05:10 PM)";
                else if (timeFormat.equals("2"))
                    timeFormat = "12 Hour Format (Example: 12:05:10 pm)";
                else if (timeFormat.equals("3"))
                    timeFormat = "Hours from 0 to 11 (Example:00:05:10 PM)";
                else if (timeFormat.equals("4"))
                    timeFormat = "Hours from 0 to 11 (Example: 00:05:10 pm)";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"), timeFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));
            }

            attrs.putAll(defaultAttrs);
        }

        JCoStructure snc = getStructure(getDetail, "SNC", false);
        if (snc != null) {
            Attributes sncAttrs = buildAttributesFromStructure(snc);
            String sncName = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
            // The name is written back unchanged, so this block only drops an empty value.
            // REF_USER below follows the same rule.
            if (Util.isNotNullOrEmpty(sncName)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
                sncAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("PNAME"), val);
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
            }

            String guiFlag = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            if (Util.isNotNullOrEmpty(guiFlag)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
                if (val.equals("X"))
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(true));
                else if (val.equals(""))
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(false));
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            }

            attrs.putAll(sncAttrs);
        }

        // REFERENCE User
        JCoStructure refUser = getStructure(getDetail, "REF_USER", false);
        if (refUser != null) {
            Attributes refUserAttrs = buildAttributesFromStructure(refUser);
            String refuser = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            if (Util.isNotNullOrEmpty(refuser)) {
                String val = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
                refUserAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"), val);
            } else {
                refUserAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            }

            attrs.putAll(refUserAttrs);
        }
        if (attrNames.contains("Remote Communication List")) {
            // Each list attribute is fetched only when the schema names it and stored only when
            // non-empty. An empty table and an absent attribute therefore look the same to the
            // caller.
            List remoteCommunication = getColumnValues(getDetail, "ADDCOMREM", "COMM_NOTES");
            if (Util.size(remoteCommunication) > 0) {
                attrs.put("Remote Communication List", remoteCommunication);
            }
        }

        if (attrNames.contains("Fax List")) {
            List fax = getColumnValues(getDetail, "ADDFAX", "FAX");
            if (Util.size(fax) > 0) {
                attrs.put("Fax List", fax);
            }
        }

        if (attrNames.contains("Pager SMS List")) {
            JCoTable pager = getTable(getDetail, "ADDPAG");
            if (pager != null) {
                List pagerList = new ArrayList();
                // Each row becomes type#number, so type X with number 123 gives X#123. A row
                // missing either part is dropped.
                for (int i = 0; i < pager.getNumRows(); i++) {
                    pager.setRow(i);
                    String pagerType = pager.getString("PAGER_TYPE");
                    String pagerNo = pager.getString("PAGER");
                    if (Util.isNotNullOrEmpty(pagerType) && Util.isNotNullOrEmpty(pagerNo))
                        pagerList.add(pagerType + "#" + pagerNo);
                }
                if (Util.size(pagerList) > 0) {
                    attrs.put("Pager SMS List", pagerList);
                }
            }
        }

        if (attrNames.contains("Printer List")) {
            List printer = getColumnValues(getDetail, "ADDPRT", "PRINT_DEST");
            if (Util.size(printer) > 0) {
                attrs.put("Printer List", printer);
            }
        }

        if (attrNames.contains("Remote Function Call List")) {
            List remoteFunctionCall = getColumnValues(getDetail, "ADDRFC", "LOG_DEST");
            if (Util.size(remoteFunctionCall) > 0) {
                attrs.put("Remote Function Call List", remoteFunctionCall);
            }
        }

        if (attrNames.contains("Remote Mail List")) {
            List remoteMail = getColumnValues(getDetail, "ADDRML", "R_MAIL");
            if (Util.size(remoteMail) > 0) {
                attrs.put("Remote Mail List", remoteMail);
            }
        }

        if (attrNames.contains("E-Mail List")) {
            List eMail = getColumnValues(getDetail, "ADDSMTP", "E_MAIL");
            if (Util.size(eMail) > 0) {
                attrs.put("E-Mail List", eMail);
            }
        }

        if (attrNames.contains("Telephone List")) {
            List telephone = getColumnValues(getDetail, "ADDTEL", "TELEPHONE");
            if (Util.size(telephone) > 0) {
                attrs.put("Telephone List", telephone);
            }
        }

        if (attrNames.contains("Telex List")) {
            List telex = getColumnValues(getDetail, "ADDTLX", "TELEX_NO");
            if (Util.size(telex) > 0) {
                attrs.put("Telex List", telex);
            }
        }

        if (attrNames.contains("Teletex List")) {
            List teletex = getColumnValues(getDetail, "ADDTTX", "TELETEX");
            if (Util.size(teletex) > 0) {
                attrs.put("Teletex List", teletex);
            }
        }

        if (attrNames.contains("URL Homepage List")) {
            JCoTable urlHomepage = getTable(getDetail, "ADDURI");
            if (urlHomepage != null) {
                List urlHomepageList = new ArrayList();
                // Rows are joined as type#value in the same way as the pager list, and rows
                // missing either part are dropped.
                for (int i = 0; i < urlHomepage.getNumRows(); i++) {
                    urlHomepage.setRow(i);
                    String uriType = urlHomepage.getString("URI_TYPE");
                    String uri = urlHomepage.getString("URI");
                    if (Util.isNotNullOrEmpty(uriType) && Util.isNotNullOrEmpty(uri))
                        urlHomepageList.add(uriType + "#" + uri);
                }
                if (Util.size(urlHomepageList) > 0) {
                    attrs.put("URL Homepage List", urlHomepageList);
                }
            }
        }

        if (attrNames.contains("X.400 List")) {
            List x400 = getColumnValues(getDetail, "ADDX400", "ORGANIZATN");
            if (Util.size(x400) > 0) {
                attrs.put("X.400 List", x400);
            }
        }

        // User Aliases
        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("USERALIAS"))) {
            // The ALIAS fields are merged flat into attrs under their own display names, not
            // nested under the alias attribute. COMPANY below does the same.
            JCoStructure alias = getDetail.getExportParameterList().getStructure("ALIAS");
            Attributes subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }

        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("COMPANY"))) {
            JCoStructure alias = getDetail.getExportParameterList().getStructure("COMPANY");
            Attributes subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }

        if (attrNames.contains("User Groups")) {
            List userGroups = getColumnValues(getDetail, "GROUPS", "USERGROUP");
            if (Util.size(userGroups) > 0) {
                attrs.put("User Groups", userGroups);
            }
        }

        // Get Admin Data, or read TRDAT from the USR02 table when it is missing
        JCoStructure adminData = getStructure(getDetail, "ADMINDATA", false);
        if (adminData != null) {
            Attributes adminDataAttrs = buildAttributesFromStructure(adminData);
            attrs.putAll(adminDataAttrs);
        } else if (adminData == null) {
            ArrayList conditions = new ArrayList();
            String tempid = escapeSpecialCharactor(id);
            conditions.add("BNAME = '" + tempid + "'");
            List fields = new ArrayList();
            fields.add("TRDAT");// pull the TRDAT(last_logon_date) attribute
            if (log.isDebugEnabled()) {
                log.debug("Executing RFC_READ_TABLE call to USR02 table");
            }
            List licStrDates = querySAPTable(destination, "USR02", conditions, fields, "DATA");
            if (!Util.isEmpty(licStrDates)) {
                // If several rows come back, each one overwrites TRDAT and the last row that
                // parses wins. A value that fails to parse is logged and skipped, so the attribute
                // keeps any earlier value or stays absent.
                for (Object obj : licStrDates) {
                    String licdate = (String) obj;
                    if (Util.isNotNullOrEmpty(licdate)) {
                        df = new SimpleDateFormat(licenseDateFormatString);
                        try {
                            licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                            // An all-zero date is stored as the literal 00.00.0000 without
                            // parsing, keeping the dd.MM.yyyy shape used for real dates.
                            if (licdate.equalsIgnoreCase("00000000")) {
                                licdate = "00.00.0000";
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licdate);
                            } else {
                                // Other values are parsed with licenseDateFormatString and
                                // rewritten as dd.MM.yyyy. For example, day 5 of month 7 becomes
                                // 05.07 followed by the four-digit year.
                                Date licStrDate = df.parse(licdate);
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licenseDateFormat.format(licStrDate));
                            }
                        } catch (ParseException pe) {
                            if (log.isErrorEnabled()) {
                                log.error("\nException occured. ", pe);
                            }
                        }
                    }
                }
            }
        }

        // Check Lock status
        JCoStructure isLocked = getStructure(getDetail, "ISLOCKED", false);
        if (isLocked != null) {
            Attributes lockedAttrs = buildAttributesFromStructure(isLocked);
            if (lockedAttrs != null) {
                boolean disabled = false;
                String local = lockedAttrs.getString("LOCAL_LOCK");
                // A local or a global lock code of L marks the account disabled. Only an exact L
                // counts, and the flag is only ever set to true, so an unlocked account simply
                // lacks IIQDisabled.
                if (Util.nullSafeCompareTo("L", local) == 0)
                    disabled = true;
                String global = lockedAttrs.getString("GLOB_LOCK");
                if (Util.nullSafeCompareTo("L", global) == 0)
                    disabled = true;
                if (disabled) {
                    attrs.put("IIQDisabled", new Boolean(true));
                }
                boolean locked = false;
                String wrngLogon = lockedAttrs.getString("WRNG_LOGON");
                // A wrong-logon lock of L is reported as IIQLocked rather than disabled, keeping
                // it apart from the local and global locks above.
                if (Util.nullSafeCompareTo("L", wrngLogon) == 0)
                    locked = true;
                String nopw = lockedAttrs.getString("NO_USER_PW");
                // NO_USER_PW of L sets the attribute named by CODVN's display name to true. It is
                // never set to false.
                if (Util.nullSafeCompareTo("L", nopw) == 0) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("CODVN"), new Boolean(true));
                }

                if (locked)
                    attrs.put("IIQLocked", new Boolean(true));
            }
        }

        /**
         * If system is CUA system, fetch Systems from GETDETAIL and Roles from BAPI_USER_LOCACTGROUPS_READ otherwise
         * fetch Roles from GETDETAIL bapi
         *
         * If system is CUA system, fetch Profile from BAPI_USER_LOCPROFILES_READ otherwise fetch Profiles from GETDETAIL
         * bapi
         *
         */
        if (this._isCUASystem) {
            // Getting Systems of the CUA system only
            if (attrNames.contains("Systems")) {
                // On a CUA system the Systems list comes from the same detail call. Roles and
                // profiles each need a separate BAPI round trip, made only when the schema asks
                // for them.
                List systems = getColumnValues(getDetail, "SYSTEMS", "SUBSYSTEM");
                if (Util.size(systems) > 0) {
                    attrs.put("Systems", systems);
                }
            }
            if (attrNames.contains("Roles")) {
                // Local role assignments are read with BAPI_USER_LOCACTGROUPS_READ. Both the role
                // names and the role details come from its ACTIVITYGROUPS table.
                JCoFunction localRolesRead = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");
                localRolesRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, localRolesRead);
                List localRoles = buildCUARoleNames(localRolesRead, "ACTIVITYGROUPS");
                if (Util.size(localRoles) > 0) {
                    attrs.put("Roles", localRoles);
                }

                List roleDetails = getRoleDetails(localRolesRead, "ACTIVITYGROUPS", options);
                if (!Util.isEmpty(roleDetails)) {
                    attrs.put("Role Details", roleDetails);
                }
            }
            if (attrNames.contains("Profiles")) {
                // Local profiles come from BAPI_USER_LOCPROFILES_READ and, unlike the non-CUA
                // branch, carry no USR11 descriptions.
                JCoFunction profileRead = getFunction(destination, "BAPI_USER_LOCPROFILES_READ");
                profileRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, profileRead);
                List localProfiles = buildCUAProfileNames(profileRead, "PROFILES");
                if (Util.size(localProfiles) > 0) {
                    attrs.put("Profiles", localProfiles);
                }
            }
        } else {
            // Roles
            if (attrNames.contains("Roles")) {
                // Outside CUA, roles and role details come from the ACTIVITYGROUPS table already
                // returned by the detail call, so no further call is made.
                List roles = getDirectRoles(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG");
                if (Util.size(roles) > 0) {
                    attrs.put("Roles", roles);
                }

                List roleDetails = getRoleDetails(getDetail, "ACTIVITYGROUPS", options);
                if (Util.size(roleDetails) > 0)
                    attrs.put("Role Details", roleDetails);

                if (!Util.isEmpty(options) && options.containsKey("Child Roles")) {
                    getMultiColumnValues(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG", options);
                }
            }

            // Profiles
            if (!skipWhenSAPOnCloud) {
                JCoTable profiles = getTable(getDetail, "PROFILES");
                if (profiles != null) {
                    List profs = new ArrayList();
                    for (int i = 0; i < profiles.getNumRows(); i++) {
                        profiles.setRow(i);
                        String profileType = profiles.getString("BAPITYPE");
                        // Rows with an empty type, or with type G in either case, are skipped.
                        // Every other profile is listed.
                        if (Util.isNotNullOrEmpty(profileType) && (!profileType.equalsIgnoreCase("G"))) {
                            /**
                             * Fetch profile short description from USR11 table. Search criteria is based on profile name and
                             * language. If profile description is pulled successfully, then append description to profile.
                             * Field list is made only with "PTEXT" as only description is needed
                             */
                            List descList;
                            // Each listed profile costs one RFC_READ_TABLE call against USR11, so
                            // the number of round trips grows with the user's profile count.
                            List conditions = new ArrayList();
                            List fields = new ArrayList();
                            String description = null;
                            String prof = profiles.getString("BAPIPROF");
                            fields.add("PTEXT");
                            conditions.add("PROFN = '" + prof + "'");
                            // Descriptions are read in _descriptionLanguage, falling back to E
                            // when that is null or empty.
                            if (Util.isNotNullOrEmpty(this._descriptionLanguage)) {
                                conditions.add("LANGU = '" + this._descriptionLanguage + "'");
                            } else {
                                conditions.add("LANGU = 'E'");
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Executing RFC_READ_TABLE call to USR11 table");
                            }
                            // Only the first returned description is used.
                            if (!Util.isEmpty(descList = querySAPTable(destination, "USR11", conditions, fields, "DATA", "#")))
                                description = (String) descList.get(0);
                            if (log.isDebugEnabled()) {
                                log.debug("Description of profile " + prof + " is " + description);
                            }
                            // A profile with a description is listed as its name, a space and the
                            // description in parentheses, so P1 with text Admin becomes "P1
                            // (Admin)". Without a description the bare name is kept.
                            if (Util.isNotNullOrEmpty(description))
                                prof = prof + " " + "(" + description + ")";
                            if (Util.isNotNullOrEmpty(prof))
                                profs.add(prof);

                            // The same list is put again on each matching row, so the attribute
                            // ends up holding every collected profile. It is absent when no
                            // profile qualifies.
                            if (Util.size(profs) > 0)
                                attrs.put("Profiles", profs);
                        }
                    }
                }
            }
        }
        // build the resource object from the collected attributes
        ResourceObject resourceObject = buildResourceObject(destination, schema, attrs, state);
        return resourceObject;
    }
}
