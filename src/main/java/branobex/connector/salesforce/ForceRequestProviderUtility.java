/*
 * Builds SOAP request strings for the Salesforce partner calls. Every call except login is wrapped
 * by envelope, which puts a header block built from the header attributes in front of the body.
 * Each body is made of prefix and suffix constants around XML produced by MessageFormat templates,
 * ForceConnectorUtil or the APIBeans request objects.
 */
package branobex.connector.salesforce;

import java.text.MessageFormat;
import java.util.Map;

import branobex.connector.salesforce.APIBeans.ForceXML;
import branobex.connector.salesforce.APIBeans.Headers;
import branobex.connector.salesforce.APIBeans.LoginRequest;
import branobex.connector.salesforce.APIBeans.Query;
import branobex.connector.salesforce.APIBeans.ResetPasswordRequest;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SetPasswordRequest;
import branobex.tools.Util;

/**
 * Builds the SOAP envelopes of the partner calls: the headers (session, batch size, e-mail) from
 * the header attributes, then the body of the call.
 */
public final class ForceRequestProviderUtility {

    private ForceRequestProviderUtility() {
    }

    /**
     * The pieces go in this order: envelope prefix, Headers block, body prefix, body, body suffix,
     * envelope suffix.
     */
    private static String envelope(Map<String, ?> headerAttributes, String body) {
        return ForceConstants.SOAP_ENVELOPE_PREFIX + new Headers(headerAttributes).toXML()
                + ForceConstants.SOAP_ENVELOPE_BODY_PREFIX + body + ForceConstants.SOAP_ENVELOPE_BODY_SUFFIX
                + ForceConstants.SOAP_ENVELOPE_SUFFIX;
    }

    /** The login call, which carries no session header. */
    public static String login(String username, String password) {
        // This has the same layout as envelope, but nothing sits between the envelope prefix and
        // the body prefix.
        return ForceConstants.SOAP_ENVELOPE_PREFIX + ForceConstants.SOAP_ENVELOPE_BODY_PREFIX
                + new LoginRequest(username, password).toXML() + ForceConstants.SOAP_ENVELOPE_BODY_SUFFIX
                + ForceConstants.SOAP_ENVELOPE_SUFFIX;
    }

    public static String query(String query, Map<String, Object> headerAttributes) {
        return envelope(headerAttributes, new Query(query).toXML());
    }

    public static String describeSObject(String sObjectType, Map<String, Object> headerAttributes) {
        return envelope(headerAttributes, ForceConstants.DESCRIBE_SO_OBJECT_PREFIX
                + MessageFormat.format(ForceConstants.SO_OBJECT_TYPE, sObjectType) + ForceConstants.DESCRIBE_SO_OBJECT_SUFFIX);
    }

    public static String create(SObject[] objects, Map<String, Object> headerAttributes) {
        // create and update serialize the objects the same way, through getXmlTagsForSObjects.
        // They differ only in the prefix and suffix constants around that XML.
        return envelope(headerAttributes, ForceConstants.CREATE_PREFIX
                + ForceConnectorUtil.getXmlTagsForSObjects(objects) + ForceConstants.CREATE_SUFFIX);
    }

    public static String update(SObject[] objects, Map<String, Object> headerAttributes) {
        return envelope(headerAttributes, ForceConstants.UPDATE_PREFIX
                + ForceConnectorUtil.getXmlTagsForSObjects(objects) + ForceConstants.UPDATE_SUFFIX);
    }

    public static String delete(String[] ids, Map<String, Object> headerAttributes) {
        // String.replace renames every urn1:Id tag, opening and closing, to urn:ids. With two ids,
        // both elements and both closing tags are renamed.
        return envelope(headerAttributes, ForceConstants.DELETE_PREFIX
                + ForceConnectorUtil.getXmlTagsforIds(ids).replace("urn1:Id", "urn:ids") + ForceConstants.DELETE_SUFFIX);
    }

    public static String retrieve(String fieldList, String sObjectType, String[] ids,
                                  Map<String, Object> headerAttributes) {
        // The body holds the field list, then the object type, then the ids. The ids get the same
        // tag renaming as in delete.
        return envelope(headerAttributes, ForceConstants.RETRIEVE_PREFIX
                + MessageFormat.format(ForceConstants.FIELDLIST, fieldList)
                + MessageFormat.format(ForceConstants.SO_OBJECT_TYPE, sObjectType)
                + ForceConnectorUtil.getXmlTagsforIds(ids).replace("urn1:Id", "urn:ids") + ForceConstants.RETRIEVE_SUFFIX);
    }

    /** setPassword when a password is given, else resetPassword (the target generates one). */
    public static String setPassword(String userId, String password, Map<String, ?> headerAttributes) {
        // Both request classes are ForceXML, so a single envelope call serves either one.
        ForceXML body = Util.isNullOrEmpty(password) ? new ResetPasswordRequest(userId)
                : new SetPasswordRequest(userId, password);
        return envelope(headerAttributes, body.toXML());
    }
}
