// Stand-in for the host's API (not in this repo): how one SCIM attribute maps onto an object property.
package branobex.service.scim;

import branobex.scim.mapping.AttributeMapping;

public class AttributePropertyMapping extends AttributeMapping {
}
