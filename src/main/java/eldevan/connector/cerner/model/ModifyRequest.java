/*
 * Turns one update request into an SPML modifyRequest XML string wrapped in an envelope built by
 * CernerEnvelopHelper. toXML writes the header and psoID, then buildModifyRequestQuery validates
 * the items and emits the position and user removals first. It then sorts the remaining items by
 * name into personnel, account, relationship and reference groups, and appends one modification
 * block per group or per item. All builders append to one shared StringBuilder, so the order of
 * calls fixes the order of modification elements in the output. Missing ids throw
 * InvalidRequestException, which aborts the whole build.
 */
package eldevan.connector.cerner.model;

import connector.common.Util;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Item.Operation;
import eldevan.connector.cerner.helper.CernerEnvelopHelper;
import eldevan.connector.cerner.helper.CernerUtil;
import eldevan.connector.cerner.helper.RequestHelper;

/**
 * Represents modify request for cerner connector update operation. Operation
 * generates modifyRequest query for specified cerner entity id.
 *
 */
public class ModifyRequest {

    /**
     * Entity id written into the psoID element; targetId is repeated as targetID on psoID and on
     * every toPsoID.
     */
    private final String id;
    private final String targetId;
    /**
     * handleSpecialCases removes entries from this list, so it must support remove.
     */
    private final List<Item> items;
    private final String version;
    /**
     * Per attribute name, a map from display value to id; personnel group removals look it up
     * under the lower-case key "personnelgroup".
     */
    private final Map<String, Map<String, String>> referenceData;
    private final String cernerDelimiter;
    /**
     * Decides which relationship attributes are written at all and whether personnelGroup removals
     * are emitted; also passed to the personnel data builder.
     */
    private final Set<String> schemaAttributes;
    /**
     * Maps a relationship value to the id written in its removal; a value with no entry throws.
     */
    private final Map<String, String> contentIdMap;
    /**
     * Written as the disassociateAccount attribute ("true" or "false") of the user removal.
     */
    private final boolean dissociateAccount;
    /**
     * When empty, a username item is sent as its own add modification instead of inside the
     * replace block.
     */
    private final String username;

    /**
     * {0} is the requestID; the opening tag is closed by MODIFY_REQUEST_END when the envelope is
     * finished.
     */
    private static final String MODIFY_REQUEST_NAMESPACE_START = "\t<modifyRequest xmlns=\"urn:oasis:names:tc:SPML:2:0\"\n" +
            "\t\txmlns:mlnm=\"urn:cerner:xmlns:security-provisioning\"\n" +
            "\t\trequestID=\"{0}\">\n";

    private static final String MODIFY_REQUEST_END = "\t</modifyRequest>\n";

    private static final String MODIFICATION_END = "\t\t</modification>\n";
    /**
     * Closes the capabilityData element left open by addModificationConstruct; it must be appended
     * before MODIFICATION_END.
     */
    private static final String CAPABILITY_DATA_END = "\t\t\t</capabilityData>\n";
    
    /**
     * Stores the parameter's values without checking them; all XML is produced later by toXML.
     */
    public ModifyRequest(UpdateParameter parameter) {
        id=parameter.getId();
        targetId=parameter.getTargetId();
        items=parameter.getItems();
        version=parameter.getVersion();
        referenceData=parameter.getReferenceData();
        cernerDelimiter=parameter.getCernerDelimiter();
        schemaAttributes=parameter.getSchemaAttributes();
        contentIdMap=parameter.getContentIdMap();
        username=parameter.getUsername();
        dissociateAccount=parameter.isDisAssociateAccount();
    }


    /**
     * gets xml for modifyRequest.
     *
     * @return modifyRequest xml
     */
    public String toXML() {
        // handleSpecialCases removes the items it handles, so a second call on the same instance
        // no longer emits the position and user removals.
        final StringBuilder sb = new StringBuilder();
        CernerEnvelopHelper.buildStartConstructsOfEnvelop(sb);
        // The template has only the {0} placeholder, so requestID is the current local date-time
        // as rendered by MessageFormat, and each call gives a new value.
        sb.append(MessageFormat.format(MODIFY_REQUEST_NAMESPACE_START, LocalDateTime.now(),
                targetId));
        final String psoIdRow = "\t\t<psoID ID=\"{0}\" targetID=\"{1}\"/>\n";
        // Both ids are escaped because they land inside double-quoted attributes.
        sb.append(MessageFormat.format(psoIdRow, escapeXml(id), escapeXml(targetId)));
        buildModifyRequestQuery(sb);
        CernerEnvelopHelper.buildEndConstructsOfEnvelop(sb, MODIFY_REQUEST_END);
        return sb.toString();
    }

    /**
     * Generates modification of provisioning attribute values for personnel.
     *
     * @param sb
     */
    private void buildModifyRequestQuery(final StringBuilder sb) {
        // The last confidentialityLevel or formConfLevel item wins; this stays null if neither is
        // present and is used only by reference additions.
        String confLevel = null;
        // Values collected in these three maps end up in a single replace modification; HashMap
        // keys are unique, so a repeated attribute name keeps its last value.
        final Map<String, Object> personnelMiscAttrMap = new HashMap<>();
        final Map<String, Object> personnelNameAttrMap = new HashMap<>();
        final Map<String, Object> personnelAccountAttrMap = new HashMap<>();
        // Relationship and reference items keep list order, and each becomes its own modification.
        final List<ModifiedItem> modifiedComplexItems = new ArrayList<>();
        final List<ModifiedItem> modifiedReferenceItems = new ArrayList<>();

        // Runs on the full list, before handleSpecialCases removes the position item.
        RequestHelper.validatePosition(items);
        // Removal blocks are appended here, so they come before every other modification in the
        // output.
        handleSpecialCases(sb);
        for (final Item item : items) {
            final String name = item.getName();
            final Object value = item.getValue();

            // Items with a null value are skipped; the first matching set decides the group, so a
            // name in two sets only reaches the earlier one.
            if (Objects.nonNull(value)) {
                if (CernerUtil.PERSONNEL_MISC_ATTRS.contains(name)) {
                    personnelMiscAttrMap.put(name, value);
                } else if (CernerUtil.PERSONNEL_NAME_ATTRS.contains(name)) {
                    personnelNameAttrMap.put(name, value);
                } else if (CernerUtil.ACCOUNT_ATTRS.contains(name)) {
                    // With no known username, the value is written at once as an add modification,
                    // placing it before the replace block built after the loop; otherwise it is
                    // replaced along with the other account fields.
                    if("username".equals(name) && Util.isEmpty(username)){
                        buildUsernameConstruct(sb, value);
                    }else {
                        personnelAccountAttrMap.put(item.getName(), value);
                    }
                } else if (CernerUtil.RELATIONSHIP_ATTR_LIST.contains(name)) {
                    constructComplexReferenceList(modifiedComplexItems, item);
                } else if (CernerUtil.REFERENCE_ATTR_LIST.contains(name)) {
                    constructComplexReferenceList(modifiedReferenceItems, item);
                } else if ("confidentialityLevel".equals(name) ||
                        "formConfLevel".equals(name)) {
                    // Both names resolve against the "confidentialityLevel" reference data.
                    confLevel = RequestHelper.evaluateXmlValue(value, referenceData,
                            "confidentialityLevel");
                }
            }
        }
        // The replace block is omitted when all three maps are empty.
        if (!personnelMiscAttrMap.isEmpty() || !personnelNameAttrMap.isEmpty() ||
                !personnelAccountAttrMap.isEmpty()) {
            sb.append("\t\t<modification modificationMode=\"replace\">\n");
            RequestHelper.buildPersonnelData(sb, personnelMiscAttrMap, personnelNameAttrMap,
                    personnelAccountAttrMap, version, schemaAttributes, referenceData);
            sb.append(MODIFICATION_END);
        }
        // Relationship modifications are written before reference modifications.
        if (!modifiedComplexItems.isEmpty() || !modifiedReferenceItems.isEmpty()) {
            buildCapabilityDataConstruct(sb, confLevel, modifiedComplexItems, modifiedReferenceItems);
        }
    }

    /**
     * Writes a standalone add modification holding only the username inside the account element of
     * the personnel data at this request's version.
     */
    private void buildUsernameConstruct(final StringBuilder sb, final Object value) {
        sb.append("\t\t<modification modificationMode=\"add\">\n");
        sb.append("\t\t<data>\n");
        final String personnelStart = "\t\t\t<mlnm:personnel version=\"{0}\">\n";
        sb.append(MessageFormat.format(personnelStart, version));
        sb.append("\t\t\t\t<mlnm:account>\n");
        final String attributeDisplayRow = "\t\t\t\t\t<mlnm:{0}>{1}</mlnm:{2}>\n";
        // String.valueOf writes a non-string value in its text form before it is escaped.
        sb.append(MessageFormat.format(attributeDisplayRow, "username",
                escapeXml(String.valueOf(value)), "username"));
        sb.append("\t\t\t\t</mlnm:account>\n");
        sb.append("\t\t\t</mlnm:personnel>\n");
        sb.append("\t\t</data>\n");
        sb.append(MODIFICATION_END);

    }

    /**
     * Position is checked first, so when both apply, the position removal precedes the user
     * removal. Each handled item is removed from items so the main loop does not treat it as an
     * ordinary attribute.
     */
    private void handleSpecialCases(final StringBuilder sb) {
        final Item removePositionItem = getRemovePositionItem(items);
        if(removePositionItem != null){
            constructRemoveRequestForPosition(sb);
            items.remove(removePositionItem);
        }

        // Only a removeUserName item whose value Util.otob reports as true is handled here;
        // otherwise it stays in items for the main loop.
        final Item removeUserItem = items.stream().filter(
                item -> item.getName().equals("removeUserName") && Util.otob(item.getValue()))
                .findFirst().orElse(null);
        if(removeUserItem != null){
            constructRemoveUserForAccount(sb);
            items.remove(removeUserItem);
        }

    }

    /**
     * Deletes the username stored in this request, not the item's value, and flags whether the
     * account is dissociated.
     */
    private void constructRemoveUserForAccount(final StringBuilder sb) {
        final String modRequest =
                "\t\t<modification modificationMode=\"delete\" disassociateAccount=\"{0}\">\n" +
                "\t\t\t<data>\n" +
                "\t\t\t\t<mlnm:personnel version=\"{1}\">\n" +
                "\t\t\t\t\t<mlnm:account>\n" +
                "\t\t\t\t\t\t<mlnm:username>{2}</mlnm:username>\n" +
                "\t\t\t\t\t</mlnm:account>\n" +
                "\t\t\t\t</mlnm:personnel>\n" +
                "\t\t\t</data>\n" +
                "\t\t</modification>\n";
        // Example: dissociateAccount true, version "2" and username "a&b" give
        // disassociateAccount="true", version="2" and <mlnm:username>a&amp;b</mlnm:username>.
        sb.append(MessageFormat.format(modRequest,dissociateAccount, version, escapeXml(username)));

    }

    /**
     * Replaces the five XML special characters with entity references so values can sit in text
     * and in quoted attributes. Null input returns null, which MessageFormat writes as the text
     * "null". Example: a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeXml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Clears the position by replacing it with an empty position element at the current version.
     */
    private void constructRemoveRequestForPosition(final StringBuilder sb) {
        final String modRequest = "\t<modification modificationMode=\"replace\">\n" +
            "\t\t\t<data>\n" +
            "\t\t\t\t<mlnm:personnel version=\"{0}\">\n" +
            "\t\t\t\t\t<mlnm:position></mlnm:position>\n" +
            "\t\t\t\t</mlnm:personnel>\n" +
            "\t\t\t</data>\n" +
            "\t\t</modification>\n";
        sb.append(MessageFormat.format(modRequest, version));

    }

    /**
     * Collects position items whose operation is Remove: more than one throws, none returns null,
     * and exactly one is returned. Both filters run as one pipeline over a single stream.
     */
    private Item getRemovePositionItem(final List<Item> items) {
        final Stream<Item> posStream = items.stream()
                .filter(l -> l.getName().equals("position"));

        final List<Item> posRemove = posStream
                .filter((Item i) -> i.getOperation() == Item.Operation.Remove)
                .collect(Collectors.toList());
        if(posRemove.size() > 1){
            throw new InvalidRequestException(RequestHelper.ERROR_MESSAGE_FOR_MULTIPLE_POSITION);
        }

        return posRemove.isEmpty() ? null: posRemove.get(0);
    }

    /**
     * Builds capabilityData constructs for complex and reference attributes
     * in modify request for cerner.
     *
     * @param sb
     * @param confLevel
     * @param complexItems
     * @param referenceItems
     */
    private void buildCapabilityDataConstruct(
            final StringBuilder sb,
            final String confLevel,
            final List<ModifiedItem> complexItems,
            final List<ModifiedItem> referenceItems) {
        // Each list produces its own modification blocks.
        buildComplexElements(sb, complexItems);
        buildReferenceElements(sb, confLevel, referenceItems);
    }

    /**
     * A String value becomes a one-element list and a List value is added in whole, with its
     * elements taken as strings; any other type yields an empty list, but the item is still added.
     */
    private void constructComplexReferenceList(
            final List<ModifiedItem> items,
            final Item item) {
        final List<String> attrList = new ArrayList<>();
        final Object itemValue = item.getValue();
        if (itemValue instanceof String) {
            attrList.add(String.valueOf(itemValue));
        } else if (itemValue instanceof List<?>) {
            attrList.addAll((List<String>)itemValue);
        }

        final ModifiedItem modifiedItem = new ModifiedItem(item.getName(), attrList,
                item.getOperation());
        items.add(modifiedItem);
    }

    /**
     * Generates capabilityData for complex attributes in modification rows
     * of modify request.
     *
     * @param sb
     * @param itemList
     */
    private void buildComplexElements(final StringBuilder sb, final List<ModifiedItem> itemList) {
        // Names absent from schemaAttributes are skipped with no output; each remaining item gets
        // its own modification and capabilityData pair, closed by the two end tags below.
        for (final ModifiedItem item : itemList) {
            final String relationshipName = item.getName();
            final Operation operation = item.getOperation();
            if (schemaAttributes.contains(relationshipName)) {
                addModificationConstruct(sb, item);
                final List<String> values = item.getValue();
                // Set is handled like Add, matching the "add" mode chosen in
                // addModificationConstruct; any other operation leaves the capabilityData empty.
                if (operation == Operation.Add || operation == Operation.Set) {
                    RequestHelper.addRelationShipElement(sb, relationshipName, values, cernerDelimiter, referenceData);
                } else if (operation == Operation.Remove) {
                    removeRelationShip(sb, relationshipName, values);
                }
                sb.append(CAPABILITY_DATA_END);
                sb.append(MODIFICATION_END);
            }
        }

    }

    /**
     * Builds construct for removing relationship attribute.
     *
     * @param sb
     * @param relationshipName
     * @param values
     */
    private void removeRelationShip(
            final StringBuilder sb,
            final String relationshipName,
            final List<String> values) {
        // Writes one relationship element per value, all inside the single capabilityData opened
        // by the caller.
        for (final String value : values) {
            final String removeRelationship = "\t\t\t\t<spmlrel:relationship "
                    + "typeOfRelationship=\"{0}\" "
                    + "xmlns:spmlrel=\"urn:cerner:xmlns:security-provisioning:relationship\">\n"
                    + "\t\t\t\t\t<spmlrel:toPsoID ID=\"{1}\" targetID=\"{2}\"/>\n"
                    + "\t\t\t\t</spmlrel:relationship>\n";
            // Example: a value mapped to "42" writes toPsoID ID="42" with this request's targetId;
            // an unmapped value throws, and the whole toXML call fails.
            final String elementId = contentIdMap.get(value);
            if (elementId == null) {
                throw new InvalidRequestException(
                        "Id for the attribute " + relationshipName + " not found");
            }
            sb.append(MessageFormat.format(removeRelationship,
                    escapeXml(relationshipName),
                    escapeXml(elementId),
                    escapeXml(targetId)));

        }

    }

    /**
     * adds modification construct with the opening capabilityData element
     * to the query string.
     *
     * @param sb
     * @param item
     */
    private void addModificationConstruct(
            final StringBuilder sb,
            final ModifiedItem item) {
        // Add and Set map to "add"; every other operation, including Remove, maps to "delete".
        final String cernerOperation = (item.getOperation() == Operation.Add
                || item.getOperation() == Operation.Set) ? "add" : "delete";
        final String modificationRow = "\t\t<modification modificationMode=\"{0}\">\n";
        sb.append(MessageFormat.format(modificationRow, cernerOperation));
        sb.append("\t\t\t<capabilityData mustUnderstand=\"true\">\n");
    }

    /**
     * Generates capabilityData for reference attributes in modification rows
     * of modify request.
     *
     * @param sb
     * @param confLevel
     * @param referenceItems
     */
    private void buildReferenceElements(
            final StringBuilder sb,
            final String confLevel,
            final List<ModifiedItem> referenceItems) {
        // Reference items are not filtered by schemaAttributes here, so each one produces a
        // modification block even when nothing is written inside it.
        for (final ModifiedItem item : referenceItems) {
            final String referenceName = item.getName();
            final Operation operation = item.getOperation();
            addModificationConstruct(sb, item);
            final List<String> values = item.getValue();
            if (operation == Operation.Add || operation == Operation.Set) {
                // confLevel comes from the items loop and is null when no confidentiality item was
                // present.
                RequestHelper.addReferenceElement(sb,
                        confLevel,
                        values,
                        referenceName,
                        referenceData,
                        targetId);
            } else if (operation == Operation.Remove) {
                removeReferenceElement(sb, referenceName, values);
            }
            sb.append(CAPABILITY_DATA_END);
            sb.append(MODIFICATION_END);
        }
    }

    /**
     * Builds constructs for removing reference elements for specified
     * referenceName and their values.
     *
     * @param sb
     * @param referenceName
     * @param values
     */
    private void removeReferenceElement(
            final StringBuilder sb,
            final String referenceName,
            final List<String> values) {
        // For personnelGroup the id comes from reference data keyed by display value; for other
        // references it is derived from the display value by CernerUtil.extractID.
        for (final String displayValue : values) {
            final String id;
            if (referenceName.equals("personnelGroup")) {
                // When the schema lacks personnelGroup, values are skipped without error, leaving
                // the caller's capabilityData block empty.
                if (!schemaAttributes.contains("personnelGroup")) {
                    continue;
                }
                // Reference data is keyed by lower-case names, so the lookup uses
                // "personnelgroup".
                final Map<String, String> groupMap = referenceData.get("personnelGroup".toLowerCase());
                id = groupMap == null ? null : groupMap.get(displayValue);
                // A missing group map and a missing display value end in the same exception.
                if (id == null) {
                    throw new InvalidRequestException(
                            "Id for the attribute " + referenceName + " not found");
                }
            } else {
                id = CernerUtil.extractID(displayValue);
            }
            final String removeReferenceElement = "\t\t\t\t<spmlref:reference "
                    + "typeOfReference=\"{0}\" "
                    + "xmlns:spmlref=\"urn:oasis:names:tc:SPML:2:0:reference\">\n"
                    + "\t\t\t\t\t<spmlref:toPsoID ID=\"{1}\" targetID=\"{2}\"/>\n "
                    + "\t\t\t\t</spmlref:reference>\n";
            sb.append(MessageFormat.format(removeReferenceElement, escapeXml(referenceName),
                    escapeXml(id), escapeXml(targetId)));
        }
    }
}
