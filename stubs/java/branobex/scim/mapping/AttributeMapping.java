// Stand-in for the host's SCIM library (not in this repo, no registry serves it): how one SCIM
// attribute maps onto an object: the object's property, the getter and setter classes that read and
// write it, and the mappings of its sub-attributes.
package branobex.scim.mapping;

import java.util.List;

import branobex.object.Attributes;

public class AttributeMapping {

    private String name;
    private String property;
    private String getter;
    private String setter;
    private List<AttributeMapping> childAttributeMappingList;
    private Attributes<String, Object> attributes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /** The class name of an AttributePropertyGetter, or null. */
    public String getGetter() {
        return getter;
    }

    public void setGetter(String getter) {
        this.getter = getter;
    }

    /** The class name of an ImmutableAttributePropertySetter, or null. */
    public String getSetter() {
        return setter;
    }

    public void setSetter(String setter) {
        this.setter = setter;
    }

    public List<AttributeMapping> getChildAttributeMappingList() {
        return childAttributeMappingList;
    }

    public void setChildAttributeMappingList(List<AttributeMapping> childAttributeMappingList) {
        this.childAttributeMappingList = childAttributeMappingList;
    }

    /** Options of the mapping, or null. */
    public Attributes<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return name + (property != null ? "=" + property : "")
                + (childAttributeMappingList != null ? childAttributeMappingList.toString() : "");
    }
}
