// Stand-in for the host's SCIM library (not in this repo, no registry serves it): maps between an
// object (for the connectors, a map of attribute values) and SCIM resources, through the schema
// mappings of a MappingConfiguration and the getter and setter classes that they name.
package branobex.scim.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.scim.common.ComplexValue;
import branobex.scim.common.Metadata;
import branobex.scim.common.Resource;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.common.SCIMValue;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;

public abstract class Mapper {

    /** Makes the getters and setters whose classes can't be loaded by name. */
    public interface Instantiator {
        Object instantiateClass(String className);
    }

    protected SCIMContext scimContext;
    protected Instantiator instantiator;
    private final MappingConfiguration mappingConfig;
    private final ReflectionGetter reflectionGetter;
    private final Map<String, Object> instances = new HashMap<>();

    public Mapper(SCIMContext scimContext, MappingConfiguration mappingConfig) {
        this(scimContext, mappingConfig, new ReflectionGetter());
    }

    public Mapper(SCIMContext scimContext, MappingConfiguration mappingConfig, ReflectionGetter refGetter) {
        this.scimContext = scimContext;
        this.mappingConfig = mappingConfig;
        this.reflectionGetter = refGetter;
    }

    /** A resource of the named resource type built from the object. */
    public abstract Resource build(Object object, String resourceType, List<String> includes, List<String> excludes)
            throws SCIMException;

    /**
     * Writes the resource's attributes into the object: for each schema of the resource type (core and
     * extensions), each attribute that its mapping names and that is writable.
     */
    public void apply(String resourceType, Resource resource, Object object) throws SCIMException {
        ResourceType type = scimContext.getResourceType(resourceType);
        if (type == null || type.getSchema() == null)
            throw new SCIMException("Unknown resource type: " + resourceType);
        applySchema(type.getSchema(), resource, object);
        for (ResourceType.SchemaExtension extension : type.getSchemaExtensions())
            applySchema(extension.getSchema(), resource, object);
    }

    private void applySchema(String schemaId, Resource resource, Object object) throws SCIMException {
        Schema schema = scimContext.getSchema(schemaId);
        SchemaMapping schemaMapping = getSchemaMapping(schemaId, schema);
        ComplexValue values = resource.getValue(schemaId);
        if (schemaMapping == null || values == null)
            return;
        for (AttributeMapping mapping : schemaMapping.getAttributeMappingList()) {
            SchemaAttribute attribute = (schema == null) ? null : schema.getAttribute(mapping.getName());
            if (attribute != null && !isWritableAttribute(attribute))
                continue;
            SCIMValue value = "meta".equals(mapping.getName()) ? resource.getMeta() : values.getValue(mapping.getName());
            applyAttribute(mapping, value, object);
        }
    }

    /** Through the mapping's setter; without one, a complex value goes to the sub-attributes' mappings. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void applyAttribute(AttributeMapping mapping, SCIMValue value, Object object) throws SCIMException {
        if (value == null || value.equals(null))
            return;
        List<AttributeMapping> children = mapping.getChildAttributeMappingList();
        if (mapping.getSetter() != null) {
            ImmutableAttributePropertySetter setter = instance(mapping.getSetter());
            setter.setPropertyValue(object, mapping, scimContext, value.toJava());
        } else if (children != null && !children.isEmpty() && value instanceof ComplexValue) {
            for (AttributeMapping child : children)
                applyAttribute(child, ((ComplexValue) value).getValue(child.getName()), object);
        } else if (object instanceof Map) {
            ((Map) object).put(mapping.getProperty() != null ? mapping.getProperty() : mapping.getName(), value.toJava());
        }
    }

    /**
     * The value of one attribute from the object: through the mapping's getter (ReflectionGetter when
     * it names none), or, for a complex attribute without a getter, from its sub-attributes' mappings.
     * Null when the mapping is null or the object holds no value.
     */
    @SuppressWarnings("rawtypes")
    protected SCIMValue buildAttribute(String schemaId, SchemaAttribute attribute, Object object, AttributeMapping mapping)
            throws SCIMException {
        if (mapping == null)
            return null;
        SCIMValue value;
        List<AttributeMapping> children = mapping.getChildAttributeMappingList();
        if (mapping.getGetter() == null && children != null && !children.isEmpty()) {
            ComplexValue complex = new ComplexValue();
            for (AttributeMapping child : children) {
                SchemaAttribute sub = (attribute == null) ? null : attribute.getSubAttribute(child.getName());
                SCIMValue v = buildAttribute(schemaId, sub, object, child);
                if (v != null)
                    complex.setValue(child.getName(), v);
            }
            value = ((Map) complex.getValue()).isEmpty() ? null : complex;
        } else {
            AttributePropertyGetter getter = (mapping.getGetter() == null) ? reflectionGetter : instance(mapping.getGetter());
            @SuppressWarnings("unchecked")
            Object v = getter.getAttributeValue(object, mapping, scimContext);
            value = SCIMValue.of(v);
        }
        if (attribute != null)
            validateRequiredAttribute(attribute, value);
        return value;
    }

    /** A required attribute must have a value. */
    protected void validateRequiredAttribute(SchemaAttribute scimAttribute, SCIMValue attrValue) throws SCIMException {
        if (scimAttribute.isRequired() && (attrValue == null || attrValue.equals(null)))
            throw new SCIMException("Required attribute has no value: " + scimAttribute.getName());
    }

    /** Whether a resource's value of the attribute may be written into an object: not when read-only. */
    protected boolean isWritableAttribute(SchemaAttribute scimAttribute) {
        return !SchemaAttribute.Mutability.readOnly.toString().equals(String.valueOf(scimAttribute.get("mutability")));
    }

    /**
     * Never for "returned": "never", always for "always"; else, when includes are given, only what
     * they name, and never what excludes name. An attribute is named by "schemaId:name", or, in the
     * core schema, also by its name alone.
     */
    protected boolean shouldReturnAttribute(String schemaId, boolean isCoreSchema, SchemaAttribute attrDef,
            List<String> includes, List<String> excludes) {
        SchemaAttribute.Returned returned = attrDef.getReturned();
        if (returned == SchemaAttribute.Returned.NEVER)
            return false;
        if (returned == SchemaAttribute.Returned.ALWAYS)
            return true;
        String name = attrDef.getName();
        String full = schemaId + ":" + name;
        if (includes != null && !includes.isEmpty() && !includes.contains(full) && !(isCoreSchema && includes.contains(name)))
            return false;
        return excludes == null || !(excludes.contains(full) || isCoreSchema && excludes.contains(name));
    }

    /** The mapping of the schema, by its id. */
    protected SchemaMapping getSchemaMapping(String schemaId, Schema schema) {
        return mappingConfig.getSchemaPropertyMapping(schemaId);
    }

    /** Marks the resource as one of the resource type: its meta.resourceType and its core schema. */
    protected void setResourceType(ResourceType resourceType, Resource resource) {
        if (resource.getMeta() == null)
            resource.setMeta(new Metadata());
        resource.getMeta().setResourceType(resourceType.getName());
        if (resourceType.getSchema() != null && !resource.getSchemas().contains(resourceType.getSchema()))
            resource.getSchemas().add(0, resourceType.getSchema());
    }

    /** The getter or setter class of this name, loaded once per mapper. */
    @SuppressWarnings("unchecked")
    private <T> T instance(String className) throws SCIMException {
        try {
            Object o = instances.get(className);
            if (o == null) {
                o = instantiateClass(className);
                instances.put(className, o);
            }
            return (T) o;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            throw new SCIMException(e);
        }
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    protected <T> T instantiateClass(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return (T) Class.forName(className).newInstance();
    }
}
