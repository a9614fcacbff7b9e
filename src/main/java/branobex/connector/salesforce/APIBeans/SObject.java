/*
 * Holds one partner record and writes it as XML for a create or update call. Callers fill it
 * through the setters, then toXML appends, between the sObject prefix and suffix, the type if set,
 * one clear element per name in fieldsToNull, the Id if set, and one urn1 element per usable field
 * in _any. Nothing here sends the request; the fragment is joined into the request by the caller.
 */
package branobex.connector.salesforce.APIBeans;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringEscapeUtils;

import branobex.connector.salesforce.ForceConstants;
import branobex.tools.Util;

/**
 * A record of the partner API: its type, its Id, its fields (as elements) and the fields to clear.
 * toXML writes it as the urn:sObjects element of a create or update request.
 */
public class SObject implements ForceXML {

    private String type;
    private String id;
    /**
     * Field elements written by toXML; an element that is null, has no name or is named Id is
     * skipped, because the Id is written from the id field instead.
     */
    private MessageElement[] _any;
    private String[] fieldsToNull;

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MessageElement[] get_any() {
        return _any;
    }

    public void set_any(MessageElement[] any) {
        this._any = any;
    }

    public void setFieldsToNull(String[] fieldsToNull) {
        this.fieldsToNull = fieldsToNull;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder(ForceConstants.SOBJECT_PREFIX);
        if (Util.isNotNullOrEmpty(type))
            xml.append(MessageFormat.format(ForceConstants.TYPE, type));
        // A null array writes no clear elements; each name is put into the FIELDS_TO_NULL template
        // as it stands, without escaping.
        if (fieldsToNull != null) {
            for (String field : fieldsToNull)
                xml.append(MessageFormat.format(ForceConstants.FIELDS_TO_NULL, field));
        }
        if (Util.isNotNullOrEmpty(id))
            xml.append(MessageFormat.format(ForceConstants.ID, id));
        if (_any != null) {
            for (MessageElement element : _any) {
                if (element == null || element.getName() == null || "Id".equals(element.getName()))
                    continue;
                // Only the value is escaped, with XML 1.1 rules, so a value a<b is written as
                // a&lt;b; the element name is used as given, and a null value gives an empty
                // element such as <urn1:Phone></urn1:Phone>.
                xml.append("<urn1:").append(element.getName()).append(">")
                        .append(element.getValue() == null ? "" : StringEscapeUtils.escapeXml11(element.getValue()))
                        .append("</urn1:").append(element.getName()).append(">\r\n");
            }
        }
        xml.append(ForceConstants.SOBJECT_SUFFIX);
        return xml.toString();
    }
}
