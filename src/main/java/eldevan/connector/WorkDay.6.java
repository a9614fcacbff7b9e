package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.xml.WorkDayXMLGetObjectHandler;

public class WorkDay extends AbstractConnector {

    private static final ConnectorLogger LOGGER;

    private String _workerTypeID = null;

    String xsltRequest;

    Map<String, String> Primary_Contacts_Map;

    public String _responsePrefix;

    private String createXSLTForAdditionalPhone(String type,String schemaAttr) {
        String versionSpecificPhoneFormat = null;
        // Version "32.1" reads the phone number from the Workday_Traditional_Formatted_Phone
        // attribute, and every other version reads it from Formatted_Phone.
        if (config.getString("version").equalsIgnoreCase("32.1")) {
            versionSpecificPhoneFormat = "Workday_Traditional_Formatted_Phone";
        } else {
            versionSpecificPhoneFormat = "Formatted_Phone";
        }
        // This picks the public, non-primary phones whose usage type ID equals type. Each match is
        // written as "<number>^<device type ID>###", so two matches give "n1^d1###n2^d2###". The
        // type is placed inside a single-quoted XPath literal, so it must not contain a single
        // quote. _responsePrefix must be set first, or the path starts with "null:".
        String phoneXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                +"<xsl:for-each select=\""+_responsePrefix+":Worker_Data/"+_responsePrefix+":Personal_Data/"+_responsePrefix+":Contact_Data/"+_responsePrefix+":Phone_Data["+_responsePrefix+":Usage_Data[@"+_responsePrefix+":Public='true']/"+_responsePrefix+":Type_Data[@"+_responsePrefix+":Primary='false']/"+_responsePrefix+":Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Communication_Usage_Type_ID'] ='"+type+"']\">"
                +"<xsl:value-of select=\""+"@"+_responsePrefix+":"+versionSpecificPhoneFormat+"\""+"/>"+"^"
                +"<xsl:value-of select=\"concat("+_responsePrefix+":Phone_Device_Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Phone_Device_Type_ID'],'"+"###"+"')\"/>"
                +"</xsl:for-each></xsl:element>";
        return phoneXslt;
    }

    private String createXSLTForAdditionalPhoneReferenceID(String type,String schemaAttr) {
        // This uses the same selection as createXSLTForAdditionalPhone but writes the phone WID in
        // place of the number. Because the matches come out in the same document order, the
        // entries line up one to one with that attribute for the same type.
        String phoneXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                +"<xsl:for-each select=\""+_responsePrefix+":Worker_Data/"+_responsePrefix+":Personal_Data/"+_responsePrefix+":Contact_Data/"+_responsePrefix+":Phone_Data["+_responsePrefix+":Usage_Data[@"+_responsePrefix+":Public='true']/"+_responsePrefix+":Type_Data[@"+_responsePrefix+":Primary='false']/"+_responsePrefix+":Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Communication_Usage_Type_ID'] ='"+type+"']\">"
                +"<xsl:value-of select=\""+_responsePrefix+":Phone_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='WID']\""+"/>"+"^"
                +"<xsl:value-of select=\"concat("+_responsePrefix+":Phone_Device_Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Phone_Device_Type_ID'],'"+"###"+"')\"/>"
                +"</xsl:for-each></xsl:element>";
        return phoneXslt;
    }

    private String createXSLTForAdditionalEmail(String type,String schemaAttr) {
        // This picks the public, non-primary email addresses for the given usage type and ends
        // each one with "###", with no device part.
        String emailXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                +"<xsl:for-each select=\""+_responsePrefix+":Worker_Data/"+_responsePrefix+":Personal_Data/"+_responsePrefix+":Contact_Data/"+_responsePrefix+":Email_Address_Data["+_responsePrefix+":Usage_Data[@"+_responsePrefix+":Public='true']/"+_responsePrefix+":Type_Data[@"+_responsePrefix+":Primary='false']/"+_responsePrefix+":Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Communication_Usage_Type_ID'] ='"+type+"']\">"
                +"<xsl:value-of select=\""+"concat("+_responsePrefix+":Email_Address,'"+"###"+"')"+"\""+"/>"
                +"</xsl:for-each></xsl:element>";
        return emailXslt;
    }

    private String createXSLTForAdditionalEmailReferenceID(String type,String schemaAttr) {
        // This uses the same selection as createXSLTForAdditionalEmail but writes the email WID,
        // so the entries line up one to one with the addresses.
        String emailXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                + "<xsl:for-each select=\""
                + _responsePrefix+":Worker_Data/"
                + _responsePrefix+":Personal_Data/"
                + _responsePrefix+":Contact_Data/"
                + _responsePrefix+":Email_Address_Data["
                + _responsePrefix+":Usage_Data[@"
                + _responsePrefix+":Public='true']/"
                + _responsePrefix+":Type_Data[@"
                + _responsePrefix+":Primary='false']/"
                + _responsePrefix+":Type_Reference/"
                + _responsePrefix+":ID[@"
                + _responsePrefix+":type='Communication_Usage_Type_ID'] "
                + "='"+type+"']\">"
                + "<xsl:value-of select=\""+"concat("
                + _responsePrefix+":Email_Reference/"
                + _responsePrefix+":ID[@"
                + _responsePrefix+":type='WID'],'"+"###"+"')"+"\""+"/>"
                + "</xsl:for-each></xsl:element>";
        return emailXslt;
    }

    /**
     * The result is keyed by object id. An attribute with any value children becomes the list of
     * their trimmed texts, and otherwise its own trimmed text. A later object with the same id
     * replaces the earlier one.
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Map<String, Object>> getReferenceIDsFromXMLResponse(String formattedXmlResponse)
            throws Exception {

        Map<String, Map<String, Object>> retVal = new HashMap<>();

        /* Start parsing */
        Map<String, Object> object = null;
        XMLStreamReader xmlr;
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // DTDs and external entities are turned off, so the response is parsed only as given and
        // nothing outside it is pulled in.
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            String property, element, id;
            property = element = id = null;
            // Text may arrive in several CHARACTERS events, so it is gathered here and reset at
            // every end tag.
            StringBuilder chars = new StringBuilder();
            List values = null;

            boolean widFound = false;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            object = new HashMap<>();
                            id = xmlr.getAttributeValue("", "id");
                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            values = new ArrayList<>();

                            // Once set, widFound stays true for the rest of the document and
                            // affects every later object that has no id.
                            if (!widFound
                                    && ("WORKER_WID".equals(property))) {
                                widFound = true;
                            }
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        element = xmlr.getLocalName();
                        String content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(element)) {
                            // if the value list is populated, then use it
                            if ((values.size() > 0) && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                // Empty content is only logged. It is still stored as an empty
                                // string when the attribute has a name.
                                if (!Util.isNotNullOrEmpty(content)) {
                                    final String effId = id;
                                    final String effProperty = property;
                                    LOGGER.debug(() -> "For Worker Id [" + effId + "] unable to fetch Attribute [" + effProperty + "] Please check provided XPATH or check whether worker [" + effId + "] have permission to access [" + effProperty + "]");
                                }
                                if (Util.isNotNullOrEmpty(property)) {
                                    object.put(property, content);
                                }
                            }
                        } else if ("object".equals(element)) {

                            // Without an id, the object is keyed as WORKER_WID once a WID attribute was seen
                            if (Util.isNullOrEmpty(id) && widFound) {

                                // An object with no attributes is never stored, even under
                                // WORKER_WID.
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<>();
                                }
                                id = "WORKER_WID";
                            }

                            if (!Util.isEmpty(object)) {
                                retVal.put(id, object);
                            }
                        } else if ("value".equals(element)) {
                            values.add(content);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (final XMLStreamException e) {
            // The parse error is logged and rethrown unchanged.
            LOGGER.error(() -> e);
            throw e;
        }
        return retVal;
    }

    /**
     * Retrieve the Worker details for a identity.
     *
     * @param nativeIdentifier
     *            Unique string used to identify a Worker in Workday.
     * @see eldevan.AbstractConnector#read(java.lang.String)
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        // Only the native identity is cleared in the finally block. The operation and object type
        // stay set after this call.
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        LoggerUtil.setNativeIdentity(nativeIdentifier);
        LoggerUtil.setObjectType("account");

        try {
            Map<String, Object> accPropMap = null;

            try {
                prepareHeaders(true);
                LOGGER.debug(() -> "Started indepenent individual aggregation with LATEST_WORKER_RECORD");

                accPropMap = independentGetObject(nativeIdentifier, true);

                // The not-found exception raised here is caught just below and also goes through
                // exceptionBucketing.
                if (Util.isEmpty(accPropMap)) {
                    LOGGER.debug(() -> "No worker found for ID : " + nativeIdentifier);
                    WorkDayExceptionHandler.throwObjectNotFound(nativeIdentifier, objectType);
                }
            } catch (final Exception e) {
                LOGGER.error(() -> "Exception while get object for identity " + nativeIdentifier, e);
                // exceptions that are thrown while getting the object
                // are converted to a ConnectorException.
                throw WorkDayExceptionHandler.exceptionBucketing(e);
            }
            return accPropMap;
        } finally {
            LoggerUtil.unsetNativeIdentity();
        }
    }

    public Map<String, Object> independentGetObject(String nativeIdentifier, boolean isOpRead)
            throws ConnectorException {

        setSchemaConfiguration(isOpRead);

        // Connection attributes for the request.
        Map<String, Object> attributes = new HashMap<>();
        // url, user and password are required. version is optional and may be null.
        attributes.put("url", getRequiredString("url"));
        attributes.put("user", getRequiredString("user"));
        attributes.put("password", getRequiredString("password"));
        attributes.put("version", getString("version"));

        /* Get Worker from Workdays */
        final WorkDayXMLGetObjectHandler getWorker = new WorkDayXMLGetObjectHandler(xsltRequest, config, attributes);

        Map<String, Object> accPropMap = getWorker.getIndividualWorker(nativeIdentifier);

        if (!Util.isEmpty(accPropMap)) {
            // Cache for later
            Primary_Contacts_Map = WorkDayCommonHelperUtility.fetchPrimaryContactAttributes(accPropMap, config);

            WorkDayCommonHelperUtility.processWorkerObject(accPropMap, config, true);

            WorkDayCommonHelperUtility.formatEmployeeType(accPropMap, config);

            // Keep the worker type before it is removed from the map.
            _workerTypeID = (String) accPropMap.get("WORKER_TYPE");

            // The worker type and these flag keys are removed so they are not part of the returned
            // account attributes.
            accPropMap.remove("WORKER_TYPE");
            if (accPropMap.containsKey("IS_RESCIND")) {
                accPropMap.remove("IS_RESCIND");
            }
            if (accPropMap.containsKey("IS_CORRECTED")) {
                accPropMap.remove("IS_CORRECTED");
            }
            if (accPropMap.containsKey("FUTURE_ACTION_DESCRIPTION")) {
                accPropMap.remove("FUTURE_ACTION_DESCRIPTION");
            }
            LOGGER.diag(() -> "Worker Map read method " + accPropMap);
        } else {
            LOGGER.error(() -> "No worker found for ID : " + nativeIdentifier);

            // A null or empty result from the handler always ends here as a not-found exception.
            WorkDayExceptionHandler.throwObjectNotFound(nativeIdentifier, objectType);
        }

        return accPropMap;
    }

}
