/*
 * Builds the SOAP body of an SPML add request for one target. toXML opens the envelope, writes the
 * addRequest start tag with the current time as request ID, then sorts the item list into
 * personnel, relationship and reference buckets before handing each to RequestHelper. Personnel
 * data is written on every call, while the capabilityData block appears only when at least one
 * relationship or reference value was collected. Every field is set once in the constructor and
 * read on each call, and referenceData and the delimiter are passed through for the helpers to
 * render values.
 */
package eldevan.connector.cerner.model;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.connector.cerner.helper.CernerEnvelopHelper;
import eldevan.connector.cerner.helper.CernerUtil;
import eldevan.connector.cerner.helper.RequestHelper;

/**
 * AddRequest query model
 */
public class AddRequest {

    private final String targetId;
    private final List<Item> items;
    private final String version;
    private final Map<String, Map<String, String>> referenceData;
    private final String cernerDelimeter;
    /**
     * Names accepted by the target schema; here only relationship entries are filtered by it, and
     * it is also forwarded to personnel rendering.
     */
    private final Set<String> schemaAttributes;

    /**
     * {0} receives the request ID and {1} the target ID; MessageFormat treats single quotes as
     * escape marks, so the template must not contain any.
     */
    private static final String ADD_REQUEST_NAMESPACE_START =   "	<addRequest xmlns=\"urn:oasis:names:tc:SPML:2:0\"\n" +
                                                                "		xmlns:mlnm=\"urn:cerner:xmlns:security-provisioning\"\n" +
                                                                "		requestID=\"{0}\"\n" +
                                                                "		targetID=\"{1}\">\n";
    
    private static final String ADD_REQUEST_END =   "</addRequest>";

    public AddRequest(String targetId, List<Item> items, String version, Map<String, Map<String, String>> referenceData, String cernerDelimeter, Set<String> schemaAttributes) {
        this.targetId = targetId;
        this.items = items;
        this.version = version;
        this.referenceData = referenceData;
        this.cernerDelimeter = cernerDelimeter;
        this.schemaAttributes = schemaAttributes;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);
        // MessageFormat renders the LocalDateTime through its toString, and the target ID is
        // inserted exactly as given.
        sb.append(MessageFormat.format(ADD_REQUEST_NAMESPACE_START, LocalDateTime.now(), targetId));
        buildAddRequestQuery(sb);
        CernerEnvelopHelper.buildEndConstructsOfEnvelop(sb, ADD_REQUEST_END);
        return sb.toString();
    }

    private void buildAddRequestQuery(StringBuilder sb) {
        Map<String, List<String>> complexAttrMap = new HashMap<>();
        Map<String, List<String>> referenceAttrMap = new HashMap<>();
        Map<String, Object> personnelMiscAttrMap = new HashMap<>();
        Map<String, Object> personnelNameAttrMap = new HashMap<>();
        Map<String, Object> personnelAccountAttrMap = new HashMap<>();
        String confLevel = null;
        int positionCount = 0;
        for (Item item : this.items) {
            String itemName = item.getName();
            Object itemValue = item.getValue();
            // The count runs before the null check, so a second item named position fails the
            // request even if one of the values is null. The throw happens as soon as that second
            // item is reached, before any later items are seen.
            if(itemName.equals("position")) positionCount++;
            if (positionCount > 1) {
                throw new InvalidRequestException(RequestHelper.ERROR_MESSAGE_FOR_MULTIPLE_POSITION);
            }

            // Null values and attributes outside the known lists are skipped
            if(Objects.nonNull(itemValue)) {
                // Within each personnel map, a later item with the same name overwrites an earlier
                // one.
                if (CernerUtil.PERSONNEL_MISC_ATTRS.contains(itemName)) {
                    personnelMiscAttrMap.put(item.getName(), itemValue);
                } else if (CernerUtil.PERSONNEL_NAME_ATTRS.contains(itemName)) {
                    personnelNameAttrMap.put(item.getName(), itemValue);
                } else if (CernerUtil.ACCOUNT_ATTRS.contains(itemName)) {
                    personnelAccountAttrMap.put(item.getName(), itemValue);
                } else if (CernerUtil.RELATIONSHIP_ATTR_LIST.contains(itemName)) {
                    constructComplexReferenceMap(complexAttrMap, itemName, itemValue);
                } else if (CernerUtil.REFERENCE_ATTR_LIST.contains(itemName)) {
                  constructComplexReferenceMap(referenceAttrMap, itemName, itemValue);
                } else if ("confidentialityLevel".equals(itemName) || "formConfLevel".equals(itemName)) {
                    // If both confidentialityLevel and formConfLevel appear, the later item sets
                    // the value.
                    confLevel = RequestHelper.evaluateXmlValue(itemValue, referenceData, "confidentialityLevel");
                }
            }
        }
        buildPersonnelDataConstruct(sb, personnelMiscAttrMap, personnelNameAttrMap, personnelAccountAttrMap);
        // A confidentiality level on its own does not produce capabilityData, because it is only
        // written inside reference elements.
        if(!(complexAttrMap.isEmpty() && referenceAttrMap.isEmpty())) {
            buildCapabilityDataConstruct(sb, confLevel, complexAttrMap, referenceAttrMap);
        }
    }

    /**
     * Merges a value into the list stored for itemName, with new values placed ahead of earlier
     * ones: "x" followed by [y, z] gives [y, z, x]. A value that is neither a String nor a List
     * stores only the existing list, or an empty one if there was none.
     */
    private void constructComplexReferenceMap(Map<String, List<String>> complexAttrMap, String itemName, Object itemValue) {
        List<String> attrList = new ArrayList<>();
        if (itemValue instanceof String) {
            attrList.add(String.valueOf(itemValue));
        } else if (itemValue instanceof List) {
            attrList.addAll((List<String>) itemValue);
        }
        if (complexAttrMap.get(itemName) != null){
            List<String> alreadyPresentValue = complexAttrMap.get(itemName);
            attrList.addAll(alreadyPresentValue);
        }
        complexAttrMap.put(itemName, attrList);
    }

    private void buildPersonnelDataConstruct
            (StringBuilder sb, Map<String, Object> personnelMiscAttrMap, Map<String, Object> personnelNameAttrMap, Map<String, Object> personnelAccountAttrMap) {
        RequestHelper.buildPersonnelData(sb, personnelMiscAttrMap, personnelNameAttrMap, personnelAccountAttrMap, version, schemaAttributes, referenceData);
    }

    private void buildCapabilityDataConstruct
            (StringBuilder sb, String confLevel, Map<String, List<String>> complexAttrMap, Map<String, List<String>> referenceAttrMap) {
        sb.append("	<capabilityData mustUnderstand=\"true\">\n");
        buildRelationshipElementConstruct(sb, complexAttrMap);
        buildReferenceElementConstruct(sb, confLevel, referenceAttrMap);
        sb.append("	</capabilityData>\n");
    }

    /**
     * Iterating a HashMap emits relationship elements in no fixed order. Names missing from
     * schemaAttributes are dropped without an error.
     */
    private void buildRelationshipElementConstruct(StringBuilder sb, Map<String, List<String>> complexAttrMap) {
        Set<Map.Entry<String, List<String>>> entries = complexAttrMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            String relationshipName = entry.getKey();
            if(!this.schemaAttributes.contains(relationshipName)) {
                continue;
            }
            List<String> value = entry.getValue();
            RequestHelper.addRelationShipElement(sb, relationshipName, value, this.cernerDelimeter, referenceData);
        }
    }

        /**
         * Unlike relationships, reference entries are not checked against schemaAttributes. Every
         * entry gets the shared confLevel and the target ID.
         */
        private void buildReferenceElementConstruct(StringBuilder sb, String confLevel, Map<String, List<String>> referenceAttrMap) {
            Set<Map.Entry<String, List<String>>> entries = referenceAttrMap.entrySet();
            for (Map.Entry<String, List<String>> entry : entries) {
                String referenceName = entry.getKey();
                List<String> value = entry.getValue();
                RequestHelper.addReferenceElement(sb, confLevel, value, referenceName, referenceData, this.targetId);
            }
        }
}
