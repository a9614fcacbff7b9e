/*
 * Holds what a modify request is built from. The id, targetId and reference data are fixed at
 * construction, and every other field is set afterwards through its setter, so whoever reads an
 * instance relies on those setters having been called first. A field whose setter was never called
 * stays null, or false for disAssociateAccount. The getters hand back the stored collections
 * themselves, so a change made through one is seen by every holder of the instance.
 */
package eldevan.connector.cerner.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.Item;

/**
 * What a ModifyRequest is built from: the personnel's id and target, the items to apply, the
 * reference data (display value to id), the content-to-id map of its relationships, and the
 * connector settings the request needs.
 */
public class UpdateParameter {

    private final String id;
    private final String targetId;
    /**
     * The constructor keeps the caller's map itself, not a copy, so changes the caller makes later
     * show through getReferenceData.
     */
    private final Map<String, Map<String, String>> referenceData;
    /**
     * Null until setItems is called, like the other non-final fields that are filled in after
     * construction.
     */
    private List<Item> items;
    private String version;
    private String cernerDelimiter;
    private Set<String> schemaAttributes;
    private Map<String, String> contentIdMap;
    /**
     * False unless setDisAssociateAccount(true) is called.
     */
    private boolean disAssociateAccount;
    private String username;

    /**
     * No argument is checked, so any of the three may be null and then stays null for the life of
     * the instance.
     */
    public UpdateParameter(String id, String targetId, Map<String, Map<String, String>> referenceData) {
        this.id = id;
        this.targetId = targetId;
        this.referenceData = referenceData;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }

    public Map<String, Map<String, String>> getReferenceData() {
        return referenceData;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCernerDelimiter() {
        return cernerDelimiter;
    }

    public void setCernerDelimiter(String cernerDelimiter) {
        this.cernerDelimiter = cernerDelimiter;
    }

    public Set<String> getSchemaAttributes() {
        return schemaAttributes;
    }

    public void setSchemaAttributes(Set<String> schemaAttributes) {
        this.schemaAttributes = schemaAttributes;
    }

    public Map<String, String> getContentIdMap() {
        return contentIdMap;
    }

    public void setContentIdMap(Map<String, String> contentIdMap) {
        this.contentIdMap = contentIdMap;
    }

    public boolean isDisAssociateAccount() {
        return disAssociateAccount;
    }

    public void setDisAssociateAccount(boolean disAssociateAccount) {
        this.disAssociateAccount = disAssociateAccount;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
