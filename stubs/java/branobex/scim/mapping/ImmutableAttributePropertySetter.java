// Stand-in for the host's SCIM library (not in this repo, no registry serves it): writes the value of
// one mapped attribute into an object that it changes in place.
package branobex.scim.mapping;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;

public interface ImmutableAttributePropertySetter<C extends SCIMContext> {

    /** The value as plain Java values: a map for a complex value, a list for a multi-valued one. */
    void setPropertyValue(Object object, AttributeMapping mapping, C context, Object value) throws SCIMException;

    /** What the object holds for the attribute now, or null. */
    Object getCurrentValue(Object object, AttributeMapping mapping, C context) throws SCIMException;
}
