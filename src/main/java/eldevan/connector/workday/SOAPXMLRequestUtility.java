/*
 * Builds the text of a SOAP request as XML strings joined from fixed tag fragments, with no DOM or
 * XML library. createXMLSoapHeaderEnvelope produces the Header element: an optional Workday common
 * header and a WS-Security username token carrying the XML-escaped credentials.
 * createXMLSOAPRequest then wraps that header and a caller-supplied body in the Envelope. The
 * header method's result is meant to be passed as the first argument of the request method.
 */
package eldevan.connector.workday;

import connector.common.Util;
import connector.common.logging.LogContext;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class SOAPXMLRequestUtility {
    /**
     * Each fragment ends in a newline, and each PREFIX opens a tag that its matching SUFFIX
     * closes, so callers must append them in nested order.
     */
    public final static String SOAP_ENVELOPE_PREFIX = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bsvc=\"urn:com.workday/bsvc\">\n";
    public final static String HEADER_PREFIX = "<soapenv:Header>\n";
    public final static String WORKDAY_COMMON_HEADER_PREFIX = "<bsvc:Workday_Common_Header>\n";
    /**
     * The {0} slots here and in USERNAME and PASSWORD are filled by MessageFormat.format.
     */
    public final static String INCLUDE_REFERENCE_DESCRIPTORS_IN_RESPONSE = "<bsvc:Include_Reference_Descriptors_In_Response>{0}</bsvc:Include_Reference_Descriptors_In_Response>\n";
    public final static String WORKDAY_COMMON_HEADER_SUFFIX = "</bsvc:Workday_Common_Header>\n";

    public final static String SECURITY_USERNAME_TOKEN_PREFIX = "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n" +
            "    <wsse:UsernameToken>\n";
    public final static String USERNAME = "<wsse:Username>{0}</wsse:Username>\n";
    public final static String PASSWORD = "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">{0}</wsse:Password>\n";
    public final static String USERNAME_TOKEN_SUFFIX = "</wsse:UsernameToken>\n";
    public final static String SECURITY_SUFFIX = "</wsse:Security>\n";

    public final static String HEADER_SUFFIX = "</soapenv:Header>\n";
    public final static String BODY_PREFIX = "<soapenv:Body>\n";
    public final static String BODY_SUFFIX = "</soapenv:Body>\n";
    public final static String SOAP_ENVELOPE_SUFFIX = "</soapenv:Envelope>\n";

    //A $ symbol in the escaped password is replaced
    //with the html numeric code character entity for $.
    public final static String WEBSERVICES_SDK_PLACEHOLDER_DELIMITER_DOLLAR = "$";
    public final static String HTML_NUMERIC_CODE_CHARACTER_ENTITY_DOLLAR = "&#36;";

    public static String createXMLSoapHeaderEnvelope(String username, String password, Map<String, Object> config) {
        StringBuilder soapHeader = new StringBuilder();
        boolean includeReferenceDescriptors = Util.otob(config.get("Include_Reference_Descriptors_In_Response"));
        soapHeader.append(HEADER_PREFIX);
        if(includeReferenceDescriptors) {
            soapHeader.append(WORKDAY_COMMON_HEADER_PREFIX);
            // This block runs only when the flag is true, so the element always says "true"; a
            // false flag leaves out the whole common header.
            soapHeader.append(MessageFormat.format(INCLUDE_REFERENCE_DESCRIPTORS_IN_RESPONSE,
                    includeReferenceDescriptors));
            soapHeader.append(WORKDAY_COMMON_HEADER_SUFFIX);
        }

        //security headers
        soapHeader.append(SECURITY_USERNAME_TOKEN_PREFIX);
        // Escaping keeps characters such as & or < in the username from breaking the element, for
        // example "a&b" becomes "a&amp;b".
        soapHeader.append(MessageFormat.format(USERNAME, StringEscapeUtils.escapeXml(username)));

        // The $ replacement runs after escaping so the & of &#36; is not escaped again. For
        // example, "a$b&c" becomes "a$b&amp;c", then "a&#36;b&amp;c".
        String escapedPass = StringEscapeUtils.escapeXml(password);

        // The contains check only skips work, since replace returns the same text when no $ is
        // present.
        if (escapedPass.contains(SOAPXMLRequestUtility.WEBSERVICES_SDK_PLACEHOLDER_DELIMITER_DOLLAR)){
            escapedPass = escapedPass.replace(SOAPXMLRequestUtility.WEBSERVICES_SDK_PLACEHOLDER_DELIMITER_DOLLAR,
                    SOAPXMLRequestUtility.HTML_NUMERIC_CODE_CHARACTER_ENTITY_DOLLAR);
        }
        // The escaped form is registered because it, not the raw password, is the text that ends
        // up in the header.
        LogContext.addSensitiveValue(escapedPass);
        soapHeader.append(MessageFormat.format(PASSWORD, escapedPass));
        soapHeader.append(USERNAME_TOKEN_SUFFIX);

        soapHeader.append(SECURITY_SUFFIX);

        soapHeader.append(HEADER_SUFFIX);
        return soapHeader.toString();
    }

    /**
     * The body is appended as given, with no escaping or checks, so it must already be well-formed
     * XML of the request's elements.
     */
    public static String createXMLSOAPRequest(String soapHeader, String soapBody) {
        StringBuilder soapRequest = new StringBuilder();
        soapRequest.append(SOAP_ENVELOPE_PREFIX);

        //header
        soapRequest.append(soapHeader);

        //body
        soapRequest.append(BODY_PREFIX);
        soapRequest.append(soapBody);
        soapRequest.append(BODY_SUFFIX);

        soapRequest.append(SOAP_ENVELOPE_SUFFIX);
        return soapRequest.toString();
    }
}
