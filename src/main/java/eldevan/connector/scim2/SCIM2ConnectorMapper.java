package eldevan.connector.scim2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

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
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.Mapper;
import branobex.scim.mapping.MappingConfiguration;
import branobex.scim.mapping.ReflectionGetter;
import branobex.scim.mapping.SchemaMapping;

/**
 * Customized connector mapper to handle additional schema and ResourceType logic.
 * 
 */
public class SCIM2ConnectorMapper extends Mapper {
    private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2ConnectorMapper.class);     

    private String identityAttribute;

    

    /**
     * Constructor.
     * 
     * @param scimContext SCIM context
     * @param mappingConfig The SCIM mapping configuration.
     * @param identityAttribute The identity attribute name.  This is required to ensure that the identity
     *      attribute is never marked as read only.
     */
    public SCIM2ConnectorMapper(SCIMContext scimContext, MappingConfiguration mappingConfig, String identityAttribute) {
        super(scimContext, mappingConfig);
        this.identityAttribute = identityAttribute;
    }

    /**
     * This constructor leaves identityAttribute null, so isAttributeReadOnly exempts no attribute
     * by name and relies on the required flag and mutability alone.
     */
    public SCIM2ConnectorMapper(SCIMContext scimContext, MappingConfiguration mappingConfig, ReflectionGetter refGetter) {
        super(scimContext, mappingConfig, refGetter);
    }

    /**
     * Missing required attributes are never rejected here.
     */
    protected void validateRequiredAttribute(SchemaAttribute scimAttribute, SCIMValue attrValue) throws SCIMException {
        // Required attributes are not validated.
    }

    /**
     * Every attribute is treated as writable, whatever its schema says.
     */
    protected boolean isWritableAttribute(SchemaAttribute scimAttribute) {
        return true;
    }

    protected boolean isAttributeReadOnly(SchemaAttribute scimAttribute) {
        boolean readOnly = false;
        // An attribute is read-only only if it is not the identity attribute, is not required, and
        // its mutability is missing or "readOnly", so a missing mutability counts as read-only.
        // With a null identityAttribute, no name is exempted.
        if (!scimAttribute.getName().equals(identityAttribute) && !scimAttribute.isRequired()
                && ((scimAttribute.get("mutability") == null) || SchemaAttribute.Mutability.readOnly.toString().equals(scimAttribute.get("mutability").toString()))) {
            log.debug(()->"Attribute is readOnly :" + scimAttribute.getName());

            readOnly = true;
        } else {
            log.debug(()->"Attribute is not readOnly :" + scimAttribute.getName());
        }
        return readOnly;
    }

    @Override
    protected boolean shouldReturnAttribute(String schemaId, boolean isCoreSchema, SchemaAttribute attrDef,
            List<String> includes, List<String> excludes) {
        // Password is returned regardless of includes and excludes, but build still drops it first
        // if isAttributeReadOnly says so.
        if (attrDef.getName().equals("password")) {
            return true;
        } else {
            return super.shouldReturnAttribute(schemaId, isCoreSchema, attrDef, includes, excludes);
        }
    }

    /*
     * For the CustomClass, allow the reference to not be found and invoke the instantiator instead
     */
    @SuppressWarnings("unchecked")
    protected <T> T instantiateClass(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Object instance = null;
        try {
            Class<?> clazz = Class.forName(className);
            instance = clazz.newInstance();

        } catch (ClassNotFoundException e) {
            if (instantiator != null) {
                instance = instantiator.instantiateClass(className);
            } else {
                // Without an instantiator, the original lookup failure is rethrown.
                throw e;
            }
        }

        return (T) instance;
    }

    /**
     * Builds a SCIM schema from an object by applying the attribute mappings in the schemaId.
     * 
     * Override to skip read-only attributes and to clean up null values inside complex values.
     * 
     * @param object the object to build the schema attributes from
     * @param schemaId id of the schema whose attributes are to be built
     * @param isCoreSchema returns the relevant core schema attributes if true
     * @param includes what SCIM attributes should be returned
     * @param excludes what SCIM attributes should not be returned
     * @return the built complex value
     * @throws SCIMException if problems occur
     */
    public ComplexValue build(Object object, String schemaId, boolean isCoreSchema, List<String> includes, List<String> excludes) throws SCIMException {
        Schema schema = this.scimContext.getSchema(schemaId);
        ComplexValue value = new ComplexValue();
        SchemaMapping schemaMapping = getSchemaMapping(schemaId, schema);

        // With no mapping, the result is an empty value with no attributes and no meta.
        if (schemaMapping == null) {
            log.warn(()->"SCIM schema property mapping is null for schemaId: " + schemaId);
        } else {
            if (schema != null) {
                List<SchemaAttribute> attributes = schema.getAttributes();
                if (!Util.isEmpty(attributes)) {
                    for (SchemaAttribute scimAttribute : attributes) {
                        // Read-only attributes are skipped before includes and excludes are
                        // consulted, so listing one in includes does not bring it back.
                        if (!isAttributeReadOnly(scimAttribute) &&
                            (shouldReturnAttribute(schemaId, isCoreSchema, scimAttribute, includes, excludes))) {
                            AttributeMapping attrMapping = schemaMapping.getAttributePropertyMapping(scimAttribute.getName());
                            SCIMValue scimValue = buildAttribute(schemaId, scimAttribute, object, attrMapping);
                            
                            // A null result leaves the attribute out of the value rather than
                            // setting it to null.
                            if ((scimValue != null) && (!scimValue.equals(null))) {
                                if(scimValue instanceof ComplexValue) {
                                    //Populate null values inside complexValue
                                    updateNullValuesOfComplexValue(scimValue);
                                    value.setValue(scimAttribute.getName(), scimValue);
                                }
                                else {
                                    value.setValue(scimAttribute.getName(), scimValue);
                                }
                            }
                        }
                    }
                }
            }
            // Meta is built unless "meta" is in excludes, with null or empty excludes counting as
            // not excluded. It is built even when the schema was not found.
            if (Util.isEmpty(excludes) || !excludes.contains("meta")) {
                // Hard-coded logic for building the meta complex
                AttributeMapping metaMapping = schemaMapping.getAttributePropertyMapping("meta");
                if (metaMapping != null) {
                    Metadata metaValue = new Metadata();
                    for (AttributeMapping metaAttrMapping : metaMapping.getChildAttributeMappingList()) {
                        // Meta children have no schema attribute definition, so null is passed and
                        // only the mapping drives the value.
                        SCIMValue metaAttrValue = buildAttribute(schemaId, null, object, metaAttrMapping);
                        metaValue.setValue(metaAttrMapping.getName(), metaAttrValue);
                    }
                    value.setValue("meta", metaValue);
                }
            }
        }
        return value;
    }
    
  /*
   * Sets every entry of the complex value that is null or equals "null" to null.
   */
    private void updateNullValuesOfComplexValue(SCIMValue scimValue) {
        ComplexValue complexValue = (ComplexValue) scimValue;
        Map<String, SCIMValue> complexValueMap = (Map<String, SCIMValue>) complexValue.getValue();
        complexValueMap.entrySet().stream().forEach(entry -> {
            // Entries are rewritten to null through the map returned by getValue; other entries
            // keep their values.
            if (entry.getValue() == null || entry.getValue().equals("null")) {
                entry.setValue(null);
            }
        });
    }

    /**
     * Builds a SCIM resource from an object by applying the attribute mappings in the resourceType.
     * 
     * Override to include the ResourceType information in the response unless "meta" is excluded.
     * 
     * @param object the object to build Resource from
     * @param resourceType name of the ResourceType of the Resource to build
     * @param includes what SCIM attributes should be returned
     * @param excludes what SCIM attributes should not be returned
     * @return the built Resource
     * @throws SCIMException if problems occur
     */
    @Override
    public Resource build(Object object, String resourceType, List<String> includes, List<String> excludes)
            throws SCIMException {
        Resource resource = new Resource();
        ResourceType rsrcType = scimContext.getResourceType(resourceType);

        // An unknown resource type yields an empty resource rather than an error.
        if (rsrcType != null ) {
            String schemaId = rsrcType.getSchema();
            // The core schema is built with isCoreSchema true, and each extension with false.
            ComplexValue schemaValue = this.build(object, schemaId, true, includes, excludes);
            resource.addValue(schemaId, schemaValue, true);

            for (ResourceType.SchemaExtension extension : Util.safeIterable(rsrcType.getSchemaExtensions())) {
                String schemaExtId = extension.getSchema();
                ComplexValue schemaExtendValue = this.build(object, schemaExtId, false, includes, excludes);
                resource.addValue(schemaExtId, schemaExtendValue, true);
            }
            // The resource type is added under the same "meta" exclusion rule that build applies
            // per schema.
            if (Util.isEmpty(excludes) || !excludes.contains("meta")) {
                setResourceType(rsrcType, resource);
            }
        }
        return resource;
    }
}
