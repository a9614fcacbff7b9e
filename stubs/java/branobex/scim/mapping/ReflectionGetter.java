// Stand-in for the host's SCIM library (not in this repo, no registry serves it): the getter of a
// mapping that names none: the mapped property (else the attribute's name) of a map, or the bean
// property of that name.
package branobex.scim.mapping;

import java.util.Map;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;

public class ReflectionGetter implements AttributePropertyGetter<SCIMContext> {

    @Override
    public Object getAttributeValue(Object object, AttributeMapping mapping, SCIMContext context) throws SCIMException {
        String property = (mapping.getProperty() != null) ? mapping.getProperty() : mapping.getName();
        if (object == null || property == null)
            return null;
        if (object instanceof Map)
            return ((Map<?, ?>) object).get(property);
        String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            return object.getClass().getMethod(getter).invoke(object);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new SCIMException(e);
        }
    }
}
