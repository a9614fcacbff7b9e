package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;

/**
 * Connector for Workday worker data; each response Worker becomes one object whose attributes are
 * read through XPath expressions bound to the prefix in _responsePrefix.
 */
public class WorkDay extends AbstractConnector {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);

    private static final String SCHEMA_CLASS = "CLASS";

    private static final String SCHEMA_JOBCODE = "JOBCODE";

    private static final String SCHEMA_JOBTITLE = "JOBTITLE";

    private static final String SCHEMA_LOCATION = "LOCATION";

    private static final String SCHEMA_FULL_PARTTIME = "FULLPARTTIME";

    private static final String SCHEMA_ADDRESS_LINE_1 = "ADDRESS_LINE_1";

    private static final String SCHEMA_STATE = "STATE";

    private static final String SCHEMA_COUNTRY_CODE = "COUNTRY_CODE";

    /**
     * Names of the requested attributes; createXSLTXmlFromMap emits an element only for map keys
     * found here.
     */
    private ArrayList<String> _attributes;

    /**
     * This is concatenated verbatim into every XPath. If it is still null when the maps are built,
     * StringBuilder writes the text "null" as the prefix.
     */
    public String _responsePrefix;

    /**
     * Fills the map with XPath expressions that read position data below Worker_Job_Data.
     */
    public void getModifiedSchemaAttributesMap(Map<String, String> defaultSchemaAttributeMap) {
        // Three values joined by two spaces. For example, "Analyst", "Full_time" and "Regular"
        // give "Analyst  Full_time  Regular". A missing node adds an empty string, so both
        // separators stay: "Analyst    Regular".
        defaultSchemaAttributeMap.put(SCHEMA_CLASS, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'],'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Worker_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Employee_Type_ID'])")
                .toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBCODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Job_Profile_Summary_Data/").append(_responsePrefix)
                .append(":Job_Profile_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix).append(":type='Job_Profile_ID']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBTITLE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Title").toString());
        defaultSchemaAttributeMap.put(SCHEMA_LOCATION, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Name").toString());
        // Same as CLASS without the worker type: "Analyst" and "Full_time" give "Analyst
        // Full_time".
        defaultSchemaAttributeMap.put(SCHEMA_FULL_PARTTIME, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'])").toString());
        // The predicate tests the attribute named Type with a capital T, unlike the lower-case
        // type used by the ID references.
        defaultSchemaAttributeMap.put(SCHEMA_ADDRESS_LINE_1, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Address_Line_Data[@").append(_responsePrefix)
                .append(":Type = 'ADDRESS_LINE_1']").toString());
        // STATE takes the ID of type Country_Region_ID under Address_Data.
        defaultSchemaAttributeMap.put(SCHEMA_STATE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Region_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Country_Region_ID']").toString());
        // COUNTRY_CODE takes the ID of type ISO_3166-1_Numeric-3_Code, not the alpha code.
        defaultSchemaAttributeMap.put(SCHEMA_COUNTRY_CODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='ISO_3166-1_Numeric-3_Code']").toString());
    }

    /**
     * Fills the map with XPath expressions that read position data directly below Employment_Data.
     */
    public void getDefaultSchemaAttributesMap(Map<String, String> defaultSchemaAttributeMap) {
        // These keys are the same as in getModifiedSchemaAttributesMap, so whichever of the two
        // methods runs last decides the paths. Here Position_Data sits directly under
        // Employment_Data, with no Worker_Job_Data step.
        defaultSchemaAttributeMap.put(SCHEMA_CLASS, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'],'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Worker_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Employee_Type_ID'])")
                .toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBCODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Job_Profile_Summary_Data/").append(_responsePrefix)
                .append(":Job_Profile_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix).append(":type='Job_Profile_ID']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBTITLE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Title").toString());
        defaultSchemaAttributeMap.put(SCHEMA_LOCATION, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Name").toString());
        defaultSchemaAttributeMap.put(SCHEMA_FULL_PARTTIME, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'])").toString());
        defaultSchemaAttributeMap.put(SCHEMA_ADDRESS_LINE_1, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Address_Line_Data[@").append(_responsePrefix)
                .append(":Type = 'ADDRESS_LINE_1']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_STATE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Region_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Country_Region_ID']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_COUNTRY_CODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='ISO_3166-1_Numeric-3_Code']").toString());
    }

    /**
     * Builds the XSLT stylesheet that turns each worker of the response into an object,
     * one element per requested attribute; start and end may be overridden in the config.
     */
    private String createXSLTXmlFromMap(Map<String, String> defaultAttributeMap) throws ConnectorException {
        String XSLTStart, XSLTCentre = "", XSLTEnd;

        try {
            // The prefix is read before the stylesheet is built because the root template binds it
            // to urn:com.workday/bsvc; a null or empty setting keeps the current _responsePrefix.
            String prefix = config.getString("responsePrefix");
            if (Util.isNotNullOrEmpty(prefix)) {
                _responsePrefix = prefix;
                LOGGER.diag(() -> {
                    return new StringBuilder().append("Response prefix used ").append(_responsePrefix).toString();
                });
            }
            // The map's expressions carry whatever prefix _responsePrefix held when they were
            // built, but this header declares only the current one, so the two must match for the
            // paths to resolve.
            XSLTStart = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" /><xsl:template match=\"/\" xmlns:")
                    .append(_responsePrefix)
                    .append("=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<results>")
                    .append("<xsl:for-each select=\"").append(_responsePrefix)
                    .append(":Get_Workers_Response/").append(_responsePrefix)
                    .append(":Response_Data/").append(_responsePrefix)
                    .append(":Worker\">").append("<object>")
                    .append("<xsl:attribute name=\"id\">").append("<xsl:value-of select=\"").append(_responsePrefix)
                    .append(":Worker_Data/").append(_responsePrefix).append(":Worker_ID\" />")
                    .append("</xsl:attribute>").toString();
            // The closing tags must mirror the header's order: object, for-each, results,
            // template, stylesheet.
            XSLTEnd = "</object></xsl:for-each></results></xsl:template></xsl:stylesheet>";
            // With an empty map no elements are added, and each object holds only its id attribute
            // taken from Worker_Data/Worker_ID.
            if (!Util.isEmpty(defaultAttributeMap)) {
                // Elements follow the map's iteration order, so their order in the output depends
                // on the Map implementation the caller passes.
                for (Map.Entry entry : defaultAttributeMap.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // Only keys listed in _attributes produce elements; other map entries are
                    // skipped. A null _attributes throws here, and the catch block below rethrows
                    // it through the exception handler.
                    if (_attributes.contains(key)) {
                        // The four *_WID keys are checked first and case-insensitively, and their
                        // map value is never used. They are built from the Home or Work type
                        // alone, whether or not the schema marks them multi-valued.
                        if (key.equalsIgnoreCase("ADDITIONAL_PHONE_HOME_WID")) {
                            String attributeXSLT = createXSLTForAdditionalPhoneReferenceID("Home".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else if (key.equalsIgnoreCase("ADDITIONAL_PHONE_WORK_WID")) {
                            String attributeXSLT = createXSLTForAdditionalPhoneReferenceID("Work".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_HOME_WID")) {
                            String attributeXSLT = createXSLTForAdditionalEmailReferenceID("Home".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_WORK_WID")) {
                            String attributeXSLT = createXSLTForAdditionalEmailReferenceID("Work".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else {
                            // The multi-value check looks up the schema, so the same key can
                            // produce a single element or a multi-value element depending on the
                            // schema.
                            if (WorkDayCommonHelperUtility.isMultiValueAttribute(key, schema)) {
                                // These additional phone and email keys also ignore their map
                                // value and build their XPath from the upper-cased type.
                                if (key.equalsIgnoreCase("ADDITIONAL_PHONE_WORK")) {
                                    String attributeXSLT = createXSLTForAdditionalPhone("Work".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else if (key.equalsIgnoreCase("ADDITIONAL_PHONE_HOME")) {
                                    String attributeXSLT = createXSLTForAdditionalPhone("Home".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
                                    String attributeXSLT = createXSLTForAdditionalEmail("Work".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
                                    String attributeXSLT = createXSLTForAdditionalEmail("Home".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else {
                                    String attributeXSLT = WorkDayCommonHelperUtility.createCentreElementForMultivalueXPath(value, key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                }
                            } else {
                                String attributeXSLT = WorkDayCommonHelperUtility.createCentreElement(value, key);
                                XSLTCentre = XSLTCentre + attributeXSLT;
                            }
                        }
                    }
                }
            }
            // A non-empty XSLTStart in the config replaces the whole generated header, but the
            // attribute elements stay as built. The replacement must therefore declare the same
            // prefix and open results, for-each and object itself.
            if (Util.isNotNullOrEmpty(config.getString("XSLTStart"))) {
                LOGGER.debug(() -> {
                    return "XSLTStart attribute found in application config. replacing it in xslt";
                });
                XSLTStart = config.getString("XSLTStart");
            }
            // A replacement XSLTEnd must close exactly what the start opened, or the stylesheet is
            // not well-formed XML.
            if (Util.isNotNullOrEmpty(config.getString("XSLTEnd"))) {
                LOGGER.debug(() -> {
                    return "XSLTEnd attribute found in application config. replacing it in xslt";
                });
                XSLTEnd = config.getString("XSLTEnd");
            }
            return XSLTStart + XSLTCentre + XSLTEnd;
        } catch (Exception e) {
            LOGGER.error(() -> {
                return new StringBuilder().append("Error occurred in createing XSLT from map :").append(e).toString();
            });
            throw WorkDayExceptionHandler.exceptionBucketing(e);
        }
    }
}
