/*
 * Holds one name and value pair and renders it as a single XML element, using the name as the tag
 * and the escaped value as its text.
 */
package branobex.connector.salesforce.APIBeans;

import connector.common.Util;

public class MessageElement implements ForceXML {

    private String name;
    private String value;

    public MessageElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public MessageElement() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        // Only the value is escaped; the name is written as given, so it must already be a valid
        // XML element name.
        builder.append(name);
        // The empty xmlns places the element in no namespace instead of any default namespace
        // inherited from its parent.
        builder.append(" xmlns=\"\">");
        builder.append(Util.escapeXmlSpecialChar(value));
        builder.append("</");
        builder.append(name);
        builder.append(">\r\n");
        return builder.toString();
    }
}
