// Stand-in for the host's SCIM library (not in this repo, no registry serves it): the attribute
// mappings of one SCIM schema, by the schema's id (urn).
package branobex.scim.mapping;

import java.util.ArrayList;
import java.util.List;

public class SchemaMapping {

    private String urn;
    private List<AttributeMapping> attributeMappingList = new ArrayList<>();

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    public List<AttributeMapping> getAttributeMappingList() {
        return attributeMappingList;
    }

    public void setAttributeMappingList(List<AttributeMapping> attributeMappingList) {
        this.attributeMappingList = (attributeMappingList != null) ? attributeMappingList : new ArrayList<AttributeMapping>();
    }

    /** The mapping of the attribute of this name, or null. */
    public AttributeMapping getAttributePropertyMapping(String name) {
        for (AttributeMapping mapping : attributeMappingList)
            if (mapping.getName() != null && mapping.getName().equals(name))
                return mapping;
        return null;
    }

    @Override
    public String toString() {
        return urn + attributeMappingList;
    }
}
