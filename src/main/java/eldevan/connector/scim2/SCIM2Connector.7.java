package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMException;
import branobex.scim.common.SchemaAttribute;
import branobex.scim.mapping.AttributeMapping;
import branobex.service.scim.AttributePropertyMapping;

/**
 * IdentityIQ's SCIM2.0 Connector.
 */
public class SCIM2Connector extends AbstractConnector {

	private static final ConnectorLogger log;

	private static final String SCIM2_MULTIVALUED_PROPERTY_SETTER;
	private static final String SCIM2_MULTIVALUED_PROPERTY_GETTER;

	private static final String SCIM2_DEFAULT_PROPERTY_SETTER;
	private static final String SCIM2_DEFAULT_PROPERTY_GETTER;

	// ==============================================================================
	// private helper APIs
	// ==============================================================================

	/**
	 * Gets the multivalued attribute mapping for given SCIM attribute
	 * 
	 * @param scimAttribute
	 *            the SCIM attribute
	 * @param attributePropertyMapping
	 *            the scim attribute property mapping object
	 * @param schema
	 *            the IIQ connector schema object
	 * @param discoverSchema
	 *            whether discover schema or not
	 */
	private void getMultivaluedAttributePropertyMapping(
			SchemaAttribute scimAttribute,
			AttributePropertyMapping attributePropertyMapping,
			eldevan.Schema schema, boolean discoverSchema) {

		// multivalued attribute i.e. emails, phoneNumbers, ims, addresses on
		// both side (local and remote)
		// from SCIM side, it may have multivalued complex attribute support,
		// hence mapping on both ends may be multilevel
		// from IIQ side, it may only have single level/flat multivalued complex
		// attribute mapping support
		attributePropertyMapping
				.setSetter(SCIM2Connector.SCIM2_MULTIVALUED_PROPERTY_SETTER);
		attributePropertyMapping
				.setGetter(SCIM2Connector.SCIM2_MULTIVALUED_PROPERTY_GETTER);

		List<SchemaAttribute> subAttributesList = scimAttribute
				.getSubAttributes();

		// With no sub-attributes, the mapping keeps only the multivalued setter and getter: no
		// child mappings and no schema attributes are created.
		if (!Util.isEmpty(subAttributesList)) {

			// this is multivalued attribute, so need to locally add the sub
			// attributes (flat) as mapping
			List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();

			// type attribute would contain the supported canonical values for
			// the parent multivalued attributes.
			List<String> canonicalTypes = null;

			// this flag is required to distinguish if the multivalued complex
			// attribute has any primary and secondary support.
			boolean isPrimaryAttribute = false;

			/*
			 * loop through all the child attributes and check for the presense
			 * of "type" and "primary" attributes. These attribute are required
			 * or rather needs to be handled separately.
			 */
			for (SchemaAttribute subAttribute : subAttributesList) {

				// getName() must be non-null for every sub-attribute. If "type" appears twice, the
				// later one's canonical values are used.
				if (subAttribute.getName().equals("type")) {
					canonicalTypes = subAttribute.getCanonicalValues();
				}

				if (subAttribute.getName().equals("primary")) {
					isPrimaryAttribute = true;
				}

				// adding all sub attribute mapping under the parent multivalued
				// attribute
				AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();
				// "type" and "primary" still get child mappings. The property is the bare
				// sub-attribute name, unlike the dotted property used for single-valued complex
				// attributes.
				childAttributePropertyMapping.setName(subAttribute.getName());
				childAttributePropertyMapping.setProperty(subAttribute
						.getName());

				childAttributeMappingList.add(childAttributePropertyMapping);

			}

			// creating dynamic schema attribute for multivalued attribute, this
			// will add attribute at the root level as well as it support
			// "primary" and secondary attribute
			// assumption is the canonical values for the multivalued attributes
			// remains fixed.
			createSchemaAttributeForMultivalued(canonicalTypes,
					isPrimaryAttribute, scimAttribute, schema, discoverSchema);

			attributePropertyMapping
					.setChildAttributeMappingList(childAttributeMappingList);

		}

	}

	/**
	 * Gets the not multivalued attribute mappings
	 * 
	 * @param scimAttribute
	 *            the SCIM attribute
	 * @param attributePropertyMapping
	 *            the scim attribute property mapping object
	 * @param schema
	 *            the IIQ connector schema object
	 * @param discoverSchema
	 *            whether discover schema or not
	 */
	private void getNonMultiValuedAttributePropertyMapping(
			SchemaAttribute scimAttribute,
			AttributePropertyMapping attributePropertyMapping,
			eldevan.Schema schema, boolean discoverSchema) {

		// nonMultivalued attribute on local side
		// nonMultivalued attribute can either be non complex attribute like :
		// username,displayname,preferredLanguage etc, or nonMultiValued
		// complexProperty like name, meta etc or nonMultivalued
		// complexTypeProperty (singleValued with multiValued sub attribute) like
		// "meta.resourceType","name.familyName"
		List<SchemaAttribute> subAttributesList = scimAttribute
				.getSubAttributes();

		if (!Util.isEmpty(subAttributesList)) {

			// this is the case of nonmultivalued property complex type property
			// i.e complex attributes with multivalued attribute support, but
			// just locally single inner most non multivalued attributes does
			// not need a count
			List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();

			// create an attribute mapping in for all scim attribute's subAttr
			for (SchemaAttribute subAttribute : subAttributesList) {

				// non multivalued attribute has parent-child relationship, but
				// children are defined as flat attribute, so creating a new
				// mapping for this complex properties's sub attribute.
				AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();

				// For example, parent "meta" and sub "resourceType" give property
				// "meta.resourceType", while the mapping name stays "resourceType".
				String childAttributeProperty = scimAttribute.getName() + "."
						+ subAttribute.getName();

				// important, name of the new mapping and property for the
				// attribute mapping removes the scim level mapping. New name of
				// the mapping will be "resourceType", the property will
				// be meta.resourceType
				childAttributePropertyMapping.setName(subAttribute.getName());
				childAttributePropertyMapping
						.setSetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_SETTER);
				childAttributePropertyMapping
						.setGetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_GETTER);
				childAttributePropertyMapping
						.setProperty(childAttributeProperty);

				childAttributeMappingList.add(childAttributePropertyMapping);

				// now the same SCIM attribute can be defined as a flat schema
				// attribute as well, like root level "type" and also inner
				// "type" for displayName
				if (discoverSchema) {
					// The schema attribute uses the full dotted name and the sub-attribute's own
					// type and is always single-valued.
					createSchemaAttribute(childAttributeProperty, false,
							getSchemaType(subAttribute.getType()),
							getObjectType(), schema,
							getSchemaAttributeDescription(scimAttribute,
									subAttribute));
				}

			}

			// For a complex attribute, the parent mapping gets no setter, getter or property, only
			// children.
			attributePropertyMapping
					.setChildAttributeMappingList(childAttributeMappingList);

		} else {

			// this is case of simple non-multivalued non complex attribute
			if (discoverSchema) {
				// A simple attribute uses its own description directly, with no fallback.
				createSchemaAttribute(scimAttribute.getName(), false,
						getSchemaType(scimAttribute.getType()), getObjectType(),
						schema, scimAttribute.getDescription());
			}

			attributePropertyMapping
					.setSetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_SETTER);
			attributePropertyMapping
					.setGetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_GETTER);
			attributePropertyMapping.setProperty(scimAttribute.getName());

		}

	}

	/**
	 * Creates Multivalued schema attributes as per the local IIQ format : for
	 * type attribute, anything other than "primary" is created as simple nested
	 * attribute i.e emails.work.value, in case of "primary" attribute, both
	 * primary and secondary creates the nested attribute. "primary" and
	 * "secondary" create two attribute, i.e. emails.work.primary.value and
	 * emails.work.secondary.value
	 * 
	 * @param canonicalTypes
	 *            the canonical values for type attribute
	 * @param isPrimaryAttribute
	 *            whether this attribute has primary support
	 * @param scimAttribute
	 *            scimattribute to check
	 * @param schema
	 *            the schema object
	 * @param discoverSchema
	 *            whether discover schema or not
	 */
	private void createSchemaAttributeForMultivalued(
			List<String> canonicalTypes, boolean isPrimaryAttribute,
			SchemaAttribute scimAttribute, eldevan.Schema schema,
			boolean discoverSchema) {

		// Every schema change in this method is gated by discoverSchema, so with false it adds
		// nothing.
		List<SchemaAttribute> subAttributesList = scimAttribute
				.getSubAttributes();
		if (!Util.isEmpty(subAttributesList)) {

			// multivalued attribute will have sub attributes
			if (!Util.isEmpty(canonicalTypes)) {

				// multivalued complex attribute supports attribute like type,
				// primary etc, so creating nested variables for same

				// 1. assumption is that type would always contain canonical
				// values, if type is there.
				// 2. logic defined below is based on the fixed behavior of sub
				// attribute. CHANGE IN ANY ASSUMPTION WOULD BREAK THIS LOGIC.

				for (String type : canonicalTypes) {

					// With "primary" support, each canonical type gets two attributes per
					// remaining sub-attribute. For example, types [work, home] and sub-attributes
					// [value, display, type, primary] give 2 x 2 x 2 = 8 attributes, such as
					// emails.work.primary.value and emails.home.secondary.display.
					if (isPrimaryAttribute) {

						// loop through the sub attributes (second level) inside
						// the type attributes of multivalued parent attribute
						for (SchemaAttribute subAttribute : subAttributesList) {

							// "type" and "primary" only drive the naming above, so they never
							// become schema attributes of their own here.
							if (!(subAttribute.getName().equals("type") || (subAttribute
									.getName().equals("primary")))) {

								// name.<canonical type>.primary.<subattribute>
								// name.home.primary.familyName
								String primaryAttrName = scimAttribute
										.getName()
										+ "."
										+ type
										+ "."
										+ "primary"
										+ "."
										+ subAttribute.getName();

								// name.<canonical type>.secondary.<subattribute>
								// for multivalued attribute (complex),
								// complexType property, non-multivalued
								// (primitive), nonmultivalued attirbute handle
								// each seperatedly
								String secondaryAttrName = scimAttribute
										.getName()
										+ "."
										+ type
										+ "."
										+ "secondary"
										+ "."
										+ subAttribute.getName();

								if (discoverSchema) {
									// Expanded names are always typed STRING, whatever type the
									// sub-attribute declares.
									createSchemaAttribute(primaryAttrName,
											false,
											getSchemaType(SchemaAttribute.Type.STRING),
											getObjectType(), schema,
											getSchemaAttributeDescription(
													scimAttribute, subAttribute));
									createSchemaAttribute(secondaryAttrName,
											false,
											getSchemaType(SchemaAttribute.Type.STRING),
											getObjectType(), schema,
											getSchemaAttributeDescription(
													scimAttribute, subAttribute));
								}

							}
						}

					} else {
						// no need to create the additional primary/secondary
						// variable.
						// loop through the sub attributes of multivalued
						// attribute
						// except type, as we have already got canonical values
						for (SchemaAttribute subAttribute : subAttributesList) {

							// only creating the sub attributes
							if (!subAttribute.getName().equals("type")) {

								// name.<canonical type>.value
								// i.e. emails.work.value
								String attrName = scimAttribute.getName() + "."
										+ type + "." + subAttribute.getName();

								if (discoverSchema) {
									createSchemaAttribute(attrName, false,
											getSchemaType(SchemaAttribute.Type.STRING),
											getObjectType(), schema,
											getSchemaAttributeDescription(
													scimAttribute, subAttribute));
								}

							}

						}
					}

				}

			} else {

				// multivalued property, but does not support canonical types,
				// have to be handled seperately, creating the same as single
				// nested attribute.
				// i.e. entitlements.<subproperty>
				for (SchemaAttribute subAttribute : subAttributesList) {

					// Without canonical types there is one attribute per sub-attribute, such as
					// entitlements.value, with no per-type expansion.
					String attrName = scimAttribute.getName() + "."
							+ subAttribute.getName();

					if (discoverSchema) {
						createSchemaAttribute(attrName, false,
								getSchemaType(scimAttribute.getType()),
								getObjectType(), schema,
								getSchemaAttributeDescription(scimAttribute,
										subAttribute));
					}

				}

			}

		}

	}

	/**
	 * Gets the description for a schema attribute
	 * 
	 * @param parentAttribute
	 *            parentSCIMattribute
	 * @param childAttribute
	 *            child SCIM attribute
	 * @return child attr description if not null/empty else fallback to parent
	 */
	private static String getSchemaAttributeDescription(
			SchemaAttribute parentAttribute, SchemaAttribute childAttribute) {

		// A null child is allowed and falls back to the parent, which must be non-null. The result
		// can still be null or empty when both lack a description.
		String description = (childAttribute != null) ? childAttribute
				.getDescription() : null;

		if (Util.isNullOrEmpty(description)) {

			description = parentAttribute.getDescription();

		}

		return description;

	}

	/**
	 * Create a schema attribute object based on the scim attribute property,
	 * and need to be added to schema object
	 * 
	 * @param attrName
	 *            Name of the attribute
	 * @param isMultiValued
	 *            if attribute is multivalued
	 * @param attrType
	 *            schema attribute type
	 * @param objectType
	 *            the objectType attribute
	 * @param schema
	 *            the parent schema object
	 * @param attrDescription
	 *            the attribute description
	 */
	private void createSchemaAttribute(String attrName, boolean isMultiValued,
			eldevan.Schema.Type attrType, String objectType,
			eldevan.Schema schema, String attrDescription) {

		// Only the exact name "password" is skipped. Dotted names that contain it are still added.
		if (!attrName.equals("password")) {

			eldevan.Schema.Attribute schemaAttr = new eldevan.Schema.Attribute();

			schemaAttr.setName(attrName);
			schemaAttr.setMulti(isMultiValued);
			schemaAttr.setType(attrType);
			schemaAttr.setObjectType(objectType);

			// entitlements and roles are marked as managed entitlement
			// attributes with their own schema object type
			if (attrName.equals("entitlements") || attrName.equals("roles")) {

				schemaAttr.setSchemaObjectType(attrName);
				schemaAttr.setEntitlement(true);
				schemaAttr.setManaged(true);

			}

			if (attrName.equals("groups")) {

				// groups are managed entitlements of the "group" schema object
				schemaAttr.setSchemaObjectType("group");
				schemaAttr.setEntitlement(true);
				schemaAttr.setManaged(true);

			}

			if (Util.isNotNullOrEmpty(attrDescription)) {
				schemaAttr.setDescription(attrDescription);
			}

			List<String> existingSchemaAttributes = schema.getAttributeNames();

			// only add the schema attribute if no attribute with the same name
			// is already present
			if (!Util.isEmpty(existingSchemaAttributes)
					&& !existingSchemaAttributes.contains(attrName)) {

				schema.addAttribute(schemaAttr);
				log.debug(() -> {
					return "Created schema attribute " + attrName;
				});

			} else if (Util.isEmpty(existingSchemaAttributes)) {

				// no attributes as of now, lets create new one
				schema.addAttribute(schemaAttr);
				log.debug(() -> {
					return "Created schema attribute " + attrName;
				});

			}

		}

	}

	/**
	 * Method to get schema extensions defined for particular resource type
	 * 
	 * @param resourceType
	 *            the resource type
	 * @return List<String> the list of schema extension
	 */
	private List<String> getSchemaExtensionList(String resourceType)
			throws IOException, SCIMException {

		List<String> values = new ArrayList<>();
		SCIM2Context scimContext = null;

		try {

			scimContext = getSCIMContext(false);

			ResourceType resource = scimContext.getResourceType(resourceType);
			List<ResourceType.SchemaExtension> schemaExtensionsList = resource
					.getSchemaExtensions();

			if (!Util.isEmpty(schemaExtensionsList)) {

				for (ResourceType.SchemaExtension schema : schemaExtensionsList) {

					values.add(schema.getSchema());

				}

			}

		} catch (Exception e) {

			log.error(() -> {
				return "Error while fetching schema extension for resource "
						+ resourceType;
			}, e);

			throw new ConnectorException(e.getMessage(), e);

		}

		// This is empty when the resource type declares no schema extensions.
		return values;

	}

	/**
	 * Gets the schemaType for scimAttribute type
	 * 
	 * @param type
	 *            the SCIM type
	 * @return the equivalent type in schema
	 */
	private eldevan.Schema.Type getSchemaType(
			SchemaAttribute.Type type) {

		eldevan.Schema.Type schemaType = null;

		// A null type makes this switch throw NullPointerException, and any type not listed below
		// ends in ConnectorException, so callers get no null result for a bad type.
		switch (type) {
		// STRING falls through to the shared assignment below, together with REFERENCE, BINARY and
		// URI.
		case STRING:

		case REFERENCE:
		case BINARY:
		case URI:
			schemaType = eldevan.Schema.Type.STRING;
			break;

		case INTEGER:
		case DECIMAL:

			// Both branches yield INT, so INTEGER and DECIMAL attributes both become INT schema
			// attributes.
			schemaType = (type == SchemaAttribute.Type.INTEGER) ? eldevan.Schema.Type.INT
					: eldevan.Schema.Type.INT;

			// there is no datatype for long, so using int as default.
			break;

		case BOOLEAN:
			schemaType = eldevan.Schema.Type.BOOLEAN;
			break;

		case DATETIME:
			schemaType = eldevan.Schema.Type.DATETIME;
			break;

		default:
			throw new ConnectorException("Unknown type: " + type);

		}

		return schemaType;

	}

}
