// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a resource's "meta"
// (resourceType, created, lastModified, location, version).
package branobex.scim.common;

public class Metadata extends ComplexValue {

    public String getResourceType() {
        SCIMValue v = getValue("resourceType");
        return (v == null || v.getValue() == null) ? null : v.getValue().toString();
    }

    public void setResourceType(String resourceType) {
        setValue("resourceType", new SCIMValue(resourceType));
    }
}
