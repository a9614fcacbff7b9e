// Stand-in for the host's SCIM library (not in this repo, no registry serves it): reads the value of
// one mapped attribute from an object.
package branobex.scim.mapping;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;

public interface AttributePropertyGetter<C extends SCIMContext> {

    /** Plain Java values: a map for a complex value, a list for a multi-valued one; null for none. */
    Object getAttributeValue(Object object, AttributeMapping mapping, C context) throws SCIMException;
}
