package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.tools.Message;
import branobex.scim.common.ResourceType;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;
import branobex.scim.mapping.AttributeMapping;
import branobex.service.scim.AttributePropertyMapping;
import branobex.service.scim.SchemaPropertyMapping;

/**
 * <p>Title: SCIM2Connector</p>
 * <p>Description: An implementation of {@link AbstractConnector} that connects to a SCIM2 compliant Service Provider</p>
 *
 */
public class SCIM2Connector extends AbstractConnector {

    private static final ConnectorLogger log;

    private static final String SCIM2_MULTIVALUED_PROPERTY_GETTER;

    private static final String SCIM2_DEFAULT_PROPERTY_SETTER;

    private static final String SCIM2_DEFAULT_PROPERTY_GETTER;

    private static final String SCIM2_EXTENDED_PROPERTY_SETTER;

    private static final String SCIM2_EXTENDED_PROPERTY_GETTER;

    private static final String SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER;

    private List<SchemaPropertyMapping> _schemaPropertyMappingList;

    /**
     * True only when a non-null existing mapping has a non-empty URN exactly equal to
     * newMappingUrn; a null or empty newMappingUrn never matches.
     */
    private boolean checkForExistingMapping(String newMappingUrn) {
        boolean result = false;
        if (!Util.isEmpty(_schemaPropertyMappingList)) {
            for (SchemaPropertyMapping existingMapping : _schemaPropertyMappingList) {
                String urn = existingMapping != null ? existingMapping.getUrn() : null;
                if (Util.isNotNullOrEmpty(urn) && urn.equals(newMappingUrn)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps connector object types to SCIM resource names, for example "account" to "User"; any
     * other type is passed through unchanged.
     */
    private String mapObjectTypeToSCIMResource() {
        String resourceName;
        if ("account".equals(getObjectType())) {
            resourceName = "User";
        } else if ("group".equals(getObjectType())) {
            resourceName = "Group";
        } else if (getObjectType().equals("entitlements")) {
            resourceName = "Entitlement";
        } else if (getObjectType().equals("roles")) {
            resourceName = "Role";
        }  else {
            resourceName = getObjectType();
        }
        return resourceName;
    }

    /**
     * Inverse of mapObjectTypeToSCIMResource, for example "Group" to "group"; unknown resource
     * types are returned as given.
     */
    private String getObjectTypeFromSCIMResource(String resourceType) {
        String iiqObjectType;
        switch (resourceType) {
            case "User":
                iiqObjectType = "account";
                break;
            case "Group":
                iiqObjectType = "group";
                break;
            case "Entitlement":
                iiqObjectType = "entitlements";
                break;
            case "Role":
                iiqObjectType = "roles";
                break;
            default:
                iiqObjectType = resourceType;
        }
        // Copy into an effectively final local so the logging lambda can capture it.
        String effIiqObjectType = iiqObjectType;
        log.debug(()-> "Object type being read : "+effIiqObjectType);
        return iiqObjectType;
    }

    /**
     * Fetches the schema of the SCIM Service Provider
     * @return returns the {@link eldevan.Schema} object
     */
    @Override
    public eldevan.Schema discoverSchema() {
        eldevan.Schema discoveredSchema = new eldevan.Schema();
        // Sets the inherited schema field from the configured schema before the SCIM lookup, so
        // the identity attribute comes from configuration, not from the service provider.
        schema = config.getSchema(getObjectType());
        discoveredSchema.setIdentityAttribute(schema.getIdentityAttribute());

        try {
            discoveredSchema.setObjectType(getObjectType());
            // The native object type is the SCIM resource name, not the connector object type.
            discoveredSchema.setNativeObjectType(mapObjectTypeToSCIMResource());
            SCIM2Context scimContext = getSCIMContext(false);
            ResourceType resourceType = scimContext.getResourceType(mapObjectTypeToSCIMResource());
            if (resourceType == null) {
                // This exception is raised inside the try, so it also reaches the catch below and
                // is wrapped in another ConnectorException unless isValidForRetry accepts it.
                throw new ConnectorException(new Message(Message.Type.Error, "err_scim_resource_doesnt_exist").toString() + " : " + mapObjectTypeToSCIMResource());
            }
            // Passing true makes the mapping step add the discovered attributes to
            // discoveredSchema.
            generateSchemaPropertyMapping(true, discoveredSchema);
            List schemaAttributes = discoveredSchema.getAttributes();
            if (!Util.isEmpty(schemaAttributes)) {
                log.debug(() -> "Schema Attributes : ");
                for (eldevan.Schema.Attribute schemaAttr : (List<eldevan.Schema.Attribute>)schemaAttributes) {
                    log.debug(()-> "Attribute : "+schemaAttr.getName());
                }
            }

        } catch (Exception e) {
            if (!isValidForRetry(e)) {
                log.error(() -> new Message(Message.Type.Error, "err_scim_discover_schema").toString(), e);
                throw new ConnectorException(e);
            } else {
                log.debug(()-> "Retyring discover schema");
                regenerateAccessToken(e);
                // The retry rebuilds from a new Schema after the token is regenerated, and its
                // result replaces the one built so far, so attributes added before the failure are
                // dropped.
                discoveredSchema = discoverSchema();
            }
        }

        return discoveredSchema;
    }

    /**
     * Creates the schema property mapping for a core attribute type and return the created {@link SchemaPropertyMapping}
     * Also adds the attribute to the given {@link eldevan.Schema}
     * @param coreSchema the core schema namespace
     * @param scimContext the current {@link SCIM2Context}
     * @param newSchema the {@link eldevan.Schema} in which the attribute list is to be added
     * @return the created {@link SchemaPropertyMapping}
     * @throws Exception
     */
    private SchemaPropertyMapping createCoreSchemaPropertyMapping(String coreSchema, SCIM2Context scimContext, eldevan.Schema newSchema, boolean isDiscoverSchema) throws Exception
    {
        SchemaPropertyMapping schemaPropertyMapping = null;
        Schema scimSchema;
        if (Util.isNotNullOrEmpty(coreSchema)) {
            // A mapping is created before the lookup, so an unknown coreSchema yields a mapping
            // without a URN or attributes; null is returned only for a null or empty coreSchema.
            schemaPropertyMapping = new SchemaPropertyMapping();
            scimSchema = scimContext.getSchema(coreSchema);
            if (scimSchema != null) {
                schemaPropertyMapping.setUrn(coreSchema);
                List scimSchemaAttributes = scimSchema.getAttributes();
                if (!Util.isEmpty(scimSchemaAttributes)) {
                    List schemaAttributeMappingList = new ArrayList<AttributePropertyMapping>();
                    for (Object schemaAttribute : scimSchemaAttributes) {
                        SchemaAttribute scimAttribute = (SchemaAttribute) schemaAttribute;
                        AttributePropertyMapping attributePropertyMapping = new AttributePropertyMapping();
                        attributePropertyMapping.setName(scimAttribute.getName());
                        // These four names always use the multivalued getter and are added to
                        // newSchema as multi-valued, whatever multiValued flag the service
                        // provider reports and whatever isDiscoverSchema is.
                        if (scimAttribute.getName().equals("entitlements") ||
                                scimAttribute.getName().equals("roles")
                                || scimAttribute.getName().equals("groups")
                                || scimAttribute.getName().equals("members")) {
                            attributePropertyMapping.setSetter(SCIM2_DEFAULT_PROPERTY_SETTER);
                            attributePropertyMapping.setGetter(SCIM2_MULTIVALUED_PROPERTY_GETTER);
                            attributePropertyMapping.setProperty(scimAttribute.getName());
                            createChildAttributesMapping(scimAttribute, attributePropertyMapping);
                            createSchemaAttribute(scimAttribute.getName(), true, getSchemaType(scimAttribute.getType()), getObjectType(), newSchema, scimAttribute.getDescription());
                        } else {
                            if (scimAttribute.isMultiValued()) {
                                getMultivaluedAttributePropertyMapping(scimAttribute, attributePropertyMapping, newSchema, isDiscoverSchema);
                            } else {
                                getNonMultiValuedAttributePropertyMapping(scimAttribute, attributePropertyMapping, newSchema, isDiscoverSchema);
                            }
                        }
                        schemaAttributeMappingList.add(attributePropertyMapping);
                    }
                    schemaPropertyMapping.addAttributePropertyMappings(schemaAttributeMappingList);
                }
            }
        }
        return schemaPropertyMapping;
    }

    /**
     * Child mappings carry only name and property, both set to the sub-attribute name, with no
     * getter or setter.
     */
    private void createChildAttributesMapping(SchemaAttribute scimAttribute, AttributeMapping attrMapping) {
        List childAttributes = scimAttribute.getSubAttributes();
        List childAttributeMappingList = new ArrayList<AttributePropertyMapping>();
        for (Object subAttr : childAttributes) {
            SchemaAttribute subAttribute = (SchemaAttribute)subAttr;
            AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();
            childAttributePropertyMapping.setName(subAttribute.getName());
            childAttributePropertyMapping.setProperty(subAttribute.getName());
            childAttributeMappingList.add(childAttributePropertyMapping);
        }
        attrMapping.setChildAttributeMappingList(childAttributeMappingList);
    }


    /**
     * Creates the schema property mapping for {@link eldevan.Schema} object
     * @param resourceSchemaList list of URN
     * @param scimContext the current {@link SCIM2Context}
     * @param newSchema {@link eldevan.Schema} object in which the fetched attributes are to be added
     * @param isDiscoverSchema true if discover schema or attributes are to be added to the schema
     * @return {@link List} of {@link SchemaPropertyMapping}
     * @throws Exception
     */
    private List<SchemaPropertyMapping> createExtendedSchemaPropertyMapping(List<String> resourceSchemaList, SCIM2Context scimContext, eldevan.Schema newSchema, boolean isDiscoverSchema) throws Exception {
        List schemaPropertyMappingList = new ArrayList<SchemaPropertyMapping>();
        for (String schema : resourceSchemaList) {
            Schema scimSchema = scimContext.getSchema(schema);
            if (scimSchema != null) {
                SchemaPropertyMapping schemaPropertyMapping = new SchemaPropertyMapping();
                schemaPropertyMapping.setUrn(schema);
                List scimSchemaAttributes = scimSchema.getAttributes();
                if (!Util.isEmpty(scimSchemaAttributes)) {
                    List schemaAttributeMappingList = new ArrayList<AttributePropertyMapping>();
                    for (Object schemaAttribute : scimSchemaAttributes) {
                        SchemaAttribute scimAttribute = (SchemaAttribute) schemaAttribute;
                        String attrName = scimAttribute.getName();
                        // id and externalId are left out of extension schemas, so they are never
                        // mapped under an extension URN.
                        if (!attrName.equals("id")
                                && !attrName.equals("externalId")) {
                            AttributePropertyMapping attributePropertyMapping = new AttributePropertyMapping();
                            attributePropertyMapping.setName(scimAttribute.getName());
                            attributePropertyMapping.setProperty(scimAttribute.getName());
                            attributePropertyMapping.setSetter(SCIM2_EXTENDED_PROPERTY_SETTER);
                            attributePropertyMapping.setGetter(getExtendedAttributeGetter(scimAttribute));
                            createChildAttributesMapping(scimAttribute, attributePropertyMapping);
                            // Mappings are always built, but schema attributes are added only
                            // during discovery.
                            if (isDiscoverSchema) {
                                createSchemaAttribute(scimAttribute.getName(), scimAttribute.isMultiValued(), getSchemaType(scimAttribute.getType()), getObjectType(), newSchema, scimAttribute.getDescription());
                            }
                            schemaAttributeMappingList.add(attributePropertyMapping);
                        }

                    }
                    schemaPropertyMapping.addAttributePropertyMappings(schemaAttributeMappingList);
                }
                // A schema the service provider returns is kept even with no attributes; a URN it
                // does not return is skipped without error.
                schemaPropertyMappingList.add(schemaPropertyMapping);
            }
        }
        return schemaPropertyMappingList;
    }

    private static String getExtendedAttributeGetter(SchemaAttribute scimAttribute) {
        String getter = SCIM2_DEFAULT_PROPERTY_GETTER;
        // Multi-valued is checked first, so a multi-valued attribute with sub-attributes gets the
        // extended getter, not the complex one.
        if (scimAttribute.isMultiValued()) {
            getter = SCIM2_EXTENDED_PROPERTY_GETTER;
        } else if (!Util.isEmpty(scimAttribute.getSubAttributes())) {
            getter = SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER;
        }
        return getter;
    }
}
