package eldevan.connector.cerner.helper;

import connector.common.logging.ConnectorLogger;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Util;

/**
 * Helper methods for building the Cerner request xml
 */
public class RequestHelper {
    private static final ConnectorLogger log = ConnectorLogger.getLogger(RequestHelper.class);

	public static String ERROR_MESSAGE_FOR_MULTIPLE_POSITION = "Ensure that only one position is selected.";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private RequestHelper() {/*empty constructor*/}

    /**
     * Escapes the XML special characters of a value placed in element content or an attribute.
     *
     * @param text - value to escape
     * @return escaped value, or null if text is null
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Quotes are escaped too, because the same method fills attribute values such as version
        // and targetID.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns the xml value for the reference data values with display name and value
     *
     * @param name          - attribute name
     * @param value         - attribute value
     * @param displayName   - attribute display name
     * @param referenceData -> reference data attributes
     * @return xml value for the reference data values with display name and value
     */
    private static String fetchXmlValue(String name, String value, String displayName, Map<String, Map<String, String>> referenceData) {
        if (Util.isEmpty(value)) {
            return null;
        } else {
            String xmlValue = null;
            // The date check comes first and uses the display name, so a date attribute is
            // converted even inside an entity such as credential.
            if (CernerUtil.DATE_ATTRIBUTES.contains(displayName)) {
                xmlValue = CernerUtil.convertDateToXmlDate(value);
            } else if (name.equals("position") || name.equals("physicianInd")) {
                xmlValue = value;
            } else {
                switch (name) {
                    case "credential":
                        xmlValue = getXmlValueForDisplayName(value, displayName, referenceData, CernerUtil.CRED_RELATED_REF_DISPLAY_NAMES, CernerUtil.CRED_RELATED_REF_DATA, "credential");
                        break;
                    case "phone":
                        xmlValue = getXmlValueForDisplayName(value, displayName, referenceData, CernerUtil.PHONE_REF_DISPLAY_NAMES, CernerUtil.PHONE_RELATED_REF_DATA, "phone");
                        break;
                    case "address":
                        xmlValue = getXmlValueForDisplayName(value, displayName, referenceData, CernerUtil.ADDRESS_REF_DISPLAY_NAMES, CernerUtil.ADDRESS_RELATED_REF_DATA, "address");
                        break;
                    case "personnelAlias":
                        xmlValue = getXmlValueForDisplayName(value, displayName, referenceData, CernerUtil.PERSONNEL_ALIAS_DISPLAY_NAMES, CernerUtil.PERSONNEL_ALIAS_RELATED_REF_DATA, "personnelAlias");
                        break;
                    default:
                        // Reference tables are keyed by the lowercased name. A missing table or
                        // value yields null here without an exception.
                        Map<String, String> refMap = referenceData.get(name.toLowerCase());
                        if (!Util.isEmpty(refMap) && refMap.containsKey(value)) {
                            xmlValue = refMap.get(value);
                        }
                        break;
                }
            }
            return xmlValue;
        }
    }

    /**
     * Returns the xml value for the given display name and value
     *
     * @param value                  - display name or id value
     * @param displayName            - display name
     * @param referenceData          - reference data values
     * @param attrDisplayNames       - list of display names for an entity like personnelAlias
     * @param attrRelatedReferenceData - reference data table for the entity
     * @param attributeName          - entity name
     * @return xml value for the given display name and value
     */
    private static String getXmlValueForDisplayName(String value, String displayName, Map<String, Map<String, String>> referenceData, List<String> attrDisplayNames, List<String> attrRelatedReferenceData, String attributeName) {
        String xmlValue;
        if (attrDisplayNames.contains(displayName)) {

            // Tables are searched in list order, and the first table whose map holds the value
            // wins. Table names are lowercased before the lookup.
            xmlValue = attrRelatedReferenceData.stream().map(refDataAttribute -> referenceData.get(refDataAttribute.toLowerCase())).filter(attributeMap -> !Util.isEmpty(attributeMap) && attributeMap.containsKey(value)).map(attributeMap -> attributeMap.get(value)).findFirst().orElse(null);
            if (Util.isEmpty(xmlValue)) {
                // This throws instead of returning null, so the raw-value fallback in
                // addRelationShipElement never applies to display names listed for credential,
                // phone, address or personnelAlias.
                throwExceptionForEmptyReferenceData(attributeName, displayName);
            }
        } else {
            xmlValue = value;
        }
        return xmlValue;
    }

    /**
     * Throws an {@link ConnectorException} if reference data is empty
     *
     * @param element       - relationship name
     * @param attributeName - name of the attribute which has reference data
     */
    private static void throwExceptionForEmptyReferenceData(String element, String attributeName) {
        // element receives the entity name and attributeName the display name, as passed by
        // getXmlValueForDisplayName.
        String msg = "Reference data not found for " + element + " with name " + attributeName;
        ConnectorException ex = new ConnectorException(msg, null);
        log.error(() -> msg, ex);
        throw ex;
    }

    /**
     * Adds xml tags for the relationship element
     *
     * @param sb            - xml request structure
     * @param relationshipName - relationship name
     * @param values       - list of attribute values for the given relationship name
     * @param delimiter     - delimiter for separating two attribute name-value pairs
     * @param referenceData -> reference data table for the relationship name
     */
    public static void addRelationShipElement(StringBuilder sb, String relationshipName, List<String> values, String delimiter, Map<String, Map<String, String>> referenceData) {
        final String spmlRelStart = "\t\t\t<spmlref:relationship typeOfRelationship=\"{0}\" xmlns:spmlref=\"urn:cerner:xmlns:security-provisioning:relationship\">\n";
        final String attributeDisplayRow = "\t\t\t\t\t\t<spmlref:{0}>{1}</spmlref:{2}>\n";
        final String spmlRefStart = "\t\t\t\t\t<spmlref:{0} xmlns:spmlref=\"urn:cerner:xmlns:security-provisioning\">\n";
        final String smplRefEnd = "\t\t\t\t\t</spmlref:{0}>\n";
        // Each value produces its own relationship block. An empty list appends nothing.
        for (String elementStr : values) {
            sb.append(MessageFormat.format(spmlRelStart, relationshipName));
            sb.append("\t\t\t\t<spmlref:data>\n");
            sb.append(MessageFormat.format(spmlRefStart, relationshipName));
            // The delimiter is used as a regular expression, so characters like "|" or "." must
            // arrive escaped. For example, "type=Work\\|number=555" with delimiter "\\|" gives two
            // pairs.
            for (String keyValStr : elementStr.split(delimiter)) {
                // Only the first two parts are used, so "a=b=c" becomes key "a" and value "b".
                // "key=" yields one part, because split drops trailing empty strings, so it is
                // skipped.
                String[] keyVal = keyValStr.split("=");
                if (keyVal.length < 2) {
                    log.debug(() -> "Skipping provisioning for " + relationshipName + " attribute with " + keyValStr + " as it is not in the correct format");
                    continue;
                }
                String key = keyVal[0].trim();
                String value = keyVal[1].trim();
                // The key acts as the display name, which decides date conversion and entity
                // lookups.
                String xmlValue = fetchXmlValue(relationshipName, value, key, referenceData);
                // Unmatched values, including those from the default branch of fetchXmlValue, are
                // written as given rather than dropped.
                if (Util.isEmpty(xmlValue)) {
                    log.error(() -> "Reference data not found for element " + relationshipName + " with  " + key);
                    xmlValue = value;
                }
                // The key is the name of both the opening and the closing tag.
                sb.append(MessageFormat.format(attributeDisplayRow, escapeXml(key), escapeXml(xmlValue), escapeXml(key)));
            }
            sb.append(MessageFormat.format(smplRefEnd, relationshipName));
            sb.append("\t\t\t\t</spmlref:data>\n");
            sb.append("\t\t\t</spmlref:relationship>\n");
        }
    }

    /**
     * Adds xml tags for the reference element
     *
     * @param sb          - base xml structure
     * @param confLevel   - confidentiality level
     * @param values      - list of reference name-id pairs for the given reference name
     * @param referenceName - name of the reference element
     * @param referenceData - reference data for the given reference name
     * @param targetId      - target id of the personnel
     */
    public static void addReferenceElement(StringBuilder sb, String confLevel, List<String> values, String referenceName, Map<String, Map<String, String>> referenceData, String targetId) {
        final String xmlWithOrganizationRelationship = "\t\t\t<spmlref1:reference typeOfReference=\"{0}\" xmlns:spmlref1=\"urn:oasis:names:tc:SPML:2:0:reference\">\n" + "\t\t\t\t<spmlref1:toPsoID ID=\"{1}\" targetID=\"{2}\"/>\n" + "\t\t\t\t\t<spmlref1:referenceData>\n" + "\t\t\t\t\t\t<mlnm:{3}>\n" + "\t\t\t\t\t\t\t<mlnm:confidentialityLevel>{4}</mlnm:confidentialityLevel>\n" + "\t\t\t\t\t\t</mlnm:{5}>\n" + "\t\t\t\t\t</spmlref1:referenceData>\n" + "\t\t\t</spmlref1:reference>\n";
        final String xmlWithoutOrganizationRelationship = "\t\t\t<spmlref1:reference typeOfReference=\"{0}\" xmlns:spmlref1=\"urn:oasis:names:tc:SPML:2:0:reference\">\n" + "\t\t\t\t<spmlref1:toPsoID ID=\"{1}\" targetID=\"{2}\"/>\n" + "\t\t\t</spmlref1:reference>\n";

        for (String elementStr : values) {
            String id;
            // personnelGroup ids come from its reference table, looked up under "personnelgroup".
            // Other references derive the id from the element string itself.
            if ("personnelGroup".equals(referenceName)) {
                // retrieve id value by querying its reference data
                id = fetchXmlValue(referenceName, elementStr, referenceName, referenceData);
            } else id = CernerUtil.extractID(elementStr);
            String finalElementStr = elementStr;
            // If no id is found, the raw element string is sent as the id.
            if (Util.isEmpty(id)) {
                log.debug(() -> "Id for " + referenceName + " is not present");
                id = finalElementStr;
            }
            // personnelGroup never gets a confidentiality block. Other references get one only
            // when confLevel is non-null.
            if (!"personnelGroup".equals(referenceName) && confLevel != null) {
                // Any reference name other than "organization" gets organizationGroupRelationship.
                String relationship = referenceName.equals("organization") ? "organizationRelationship" : "organizationGroupRelationship";
                // relationship fills both {3} and {5}, the opening and closing tags.
                sb.append(MessageFormat.format(xmlWithOrganizationRelationship, referenceName, escapeXml(id), escapeXml(targetId), relationship, escapeXml(confLevel), relationship));
            } else {
                sb.append(MessageFormat.format(xmlWithoutOrganizationRelationship, referenceName, escapeXml(id), escapeXml(targetId)));
            }
        }
    }

    /**
     * Populates the base request xml
     *
     * @param sb                     - xml request structure
     * @param personnelMiscAttrMap   -> returns personnel related attributes which are not related to account or nameType
     * @param personnelNameAttrMap   -> returns personnel name related attribute map
     * @param personnelAccountAttrMap -> returns personnel account attribute map
     * @param version                - current version
     * @param schemaAttributes       -> personnel schema attributes
     * @param referenceData           -> personnel attribute related reference data
     */
    public static void buildPersonnelData(StringBuilder sb, Map<String, Object> personnelMiscAttrMap, Map<String, Object> personnelNameAttrMap, Map<String, Object> personnelAccountAttrMap, String version, Set<String> schemaAttributes, Map<String, Map<String, String>> referenceData) {
        // Element order is fixed here, independent of map iteration order.
        sb.append("\t\t<data>\n");
        String personnelStart = "\t\t\t<mlnm:personnel version=\"{0}\">\n";
        sb.append(MessageFormat.format(personnelStart, escapeXml(version)));
        String attributeDisplayRow = "\t\t\t\t\t<mlnm:{0}>{1}</mlnm:{2}>\n";
        // Unlike gender, birthdate is not checked against schemaAttributes.
        if (personnelMiscAttrMap.containsKey("birthdate")) {
            String value = String.valueOf(personnelMiscAttrMap.get("birthdate")).trim();
            String xmlValue = CernerUtil.convertDateToXmlDate(value);
            sb.append(MessageFormat.format(attributeDisplayRow, "birthdate", escapeXml(xmlValue), "birthdate"));
        }
        if (personnelMiscAttrMap.containsKey("gender") && schemaAttributes.contains("gender")) {
            // Gender is omitted when its reference value cannot be resolved.
            String genderXmlValue = evaluateXmlValue(personnelMiscAttrMap.get("gender"), referenceData, "gender");
            if (genderXmlValue != null) {
                sb.append(MessageFormat.format(attributeDisplayRow, "gender", escapeXml(genderXmlValue), "gender"));
            }
        }
        // Below we are including the accounts and name type attributes and their values
        if (!personnelAccountAttrMap.isEmpty()) {
            sb.append("\t\t\t\t<mlnm:account>\n");
            // Output follows the order of ACCOUNT_ATTRS, and keys not in that list are ignored.
            for (String accAttr : CernerUtil.ACCOUNT_ATTRS) {
                if (personnelAccountAttrMap.containsKey(accAttr)) {
                    // The "*password*" key is written as a <password> element.
                    String displayVal = accAttr.equals("*password*")?"password":accAttr;
                    String xmlValue = String.valueOf(personnelAccountAttrMap.get(accAttr));
                    sb.append(MessageFormat.format(attributeDisplayRow, displayVal, escapeXml(xmlValue), displayVal));
                }
            }
            sb.append("\t\t\t\t</mlnm:account>\n");
        }
        if (!personnelNameAttrMap.isEmpty()) {
            sb.append("\t\t\t\t<mlnm:personnelName>\n");
            // Output follows the order of PERSONNEL_NAME_ATTRS, and other keys are ignored.
            for (String nameAttr : CernerUtil.PERSONNEL_NAME_ATTRS) {
                if (personnelNameAttrMap.containsKey(nameAttr)) {
                    String xmlValue = String.valueOf(personnelNameAttrMap.get(nameAttr));
                    sb.append(MessageFormat.format(attributeDisplayRow, nameAttr, escapeXml(xmlValue), nameAttr));
                }
            }
            sb.append("\t\t\t\t</mlnm:personnelName>\n");
        }
        if (personnelMiscAttrMap.containsKey("physicianInd")) {
            String xmlValue = String.valueOf(personnelMiscAttrMap.get("physicianInd"));
            sb.append(MessageFormat.format(attributeDisplayRow, "physicianInd", escapeXml(xmlValue), "physicianInd"));
        }
        if (personnelMiscAttrMap.containsKey("position")) {
            String xmlValue = String.valueOf(personnelMiscAttrMap.get("position"));
            sb.append(MessageFormat.format(attributeDisplayRow, "position", escapeXml(xmlValue), "position"));
        }
        if (personnelMiscAttrMap.containsKey("beginEffectiveDateTime")) {
            String value = String.valueOf(personnelMiscAttrMap.get("beginEffectiveDateTime"));
            String xmlValue = CernerUtil.convertDateToXmlDate(value);
            sb.append(MessageFormat.format(attributeDisplayRow, "beginEffectiveDateTime", escapeXml(xmlValue), "beginEffectiveDateTime"));
        }
        if (personnelMiscAttrMap.containsKey("endEffectiveDateTime")) {
            String value = String.valueOf(personnelMiscAttrMap.get("endEffectiveDateTime"));
            String xmlValue = CernerUtil.convertDateToXmlDate(value);
            sb.append(MessageFormat.format(attributeDisplayRow, "endEffectiveDateTime", escapeXml(xmlValue), "endEffectiveDateTime"));
        }
        sb.append("\t\t\t</mlnm:personnel>\n");
        sb.append("\t\t</data>\n");
    }

    /**
     * Validate whether multiple number of position are selected while creation.
     * @param items List of Item
     */
	public static void validatePosition(List<Item> items) {
		// Only Add operations count, so replacing or removing positions does not trigger this
		// check.
		long addPosCount = items.stream().filter(a -> (a.getName().equals("position") && a.getOperation() == Item.Operation.Add)).count();
		if (addPosCount > 1) {
			throw new InvalidRequestException(ERROR_MESSAGE_FOR_MULTIPLE_POSITION);
		}
	}

    /**
     * Checks whether to avoid creating modify request or not
     *
     * @param items - list of items
     * @return true, if status is the only attribute to be updated or if items list is null or empty
     */

    public static boolean isAvoidCreatingModRequest(List<Item> items) {
        if (items != null) {
            int size = items.size();
            // A null or empty list, or a lone status item, needs no modify request. Status
            // together with any other item returns false.
            return (size == 1 && items.get(0).getName().equals("status")) || size== 0;
        }
        return true;

    }

    /**
     * Creates xml tag for the schema attribute name and value
     *
     * @param value            - Xml attribute value
     * @param referenceData     -> reference data for schema attribute
     * @param schemaAttribute -> schema attribute name
     * @return xml value for schema attribute
     */
    public static String evaluateXmlValue(Object value, Map<String, Map<String, String>> referenceData, String schemaAttribute) {
        String xmlValue;
        // A null value becomes the literal string "null" and is then looked up like any other
        // value.
        String valueStr = String.valueOf(value).trim();
        xmlValue = fetchXmlValue(schemaAttribute, valueStr, schemaAttribute, referenceData);
        // Lookups on the default path return null here so the caller can omit the element. Entity
        // display names still throw from inside fetchXmlValue.
        if (Util.isEmpty(xmlValue)) {
            log.warn(() -> "Reference data not found for the attribute " + schemaAttribute + " with the value " + valueStr);
            return null;
        }
        return xmlValue;
    }
}
