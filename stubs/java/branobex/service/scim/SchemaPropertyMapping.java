// Stand-in for the host's API (not in this repo): how one SCIM schema maps onto an object type.
package branobex.service.scim;

import java.util.List;

import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.SchemaMapping;
import branobex.tools.GeneralException;

public class SchemaPropertyMapping extends SchemaMapping {

    public void addAttributePropertyMappings(List<AttributeMapping> mappings) {
        if (mappings != null)
            getAttributeMappingList().addAll(mappings);
    }

    /** The mapping as the host stores it, in XML. */
    public String toXml() throws GeneralException {
        StringBuilder xml = new StringBuilder("<SchemaPropertyMapping urn=\"").append(escape(getUrn())).append("\">");
        for (AttributeMapping mapping : getAttributeMappingList())
            toXml(mapping, xml);
        return xml.append("</SchemaPropertyMapping>").toString();
    }

    private static void toXml(AttributeMapping mapping, StringBuilder xml) {
        xml.append("<AttributePropertyMapping name=\"").append(escape(mapping.getName())).append('"');
        if (mapping.getProperty() != null)
            xml.append(" property=\"").append(escape(mapping.getProperty())).append('"');
        if (mapping.getGetter() != null)
            xml.append(" getter=\"").append(escape(mapping.getGetter())).append('"');
        if (mapping.getSetter() != null)
            xml.append(" setter=\"").append(escape(mapping.getSetter())).append('"');
        xml.append('>');
        if (mapping.getChildAttributeMappingList() != null)
            for (AttributeMapping child : mapping.getChildAttributeMappingList())
                toXml(child, xml);
        xml.append("</AttributePropertyMapping>");
    }

    private static String escape(String s) {
        return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
