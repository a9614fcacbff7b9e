// Stand-in for the host's API (not in this repo): the attributes of one object type of an application.
package branobex.object;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

public class Schema extends BranoBexObject {

    public static final String TYPE_ACCOUNT = "account";
    public static final String TYPE_GROUP = "group";

    private String _objectType;
    private String _nativeObjectType;
    private String _identityAttribute;
    private String _displayAttribute;
    /** Whether objects of this type carry their direct permissions. */
    private boolean _includePermissions;
    private List<AttributeDefinition> _attributes = new ArrayList<AttributeDefinition>();
    private Attributes<String, Object> _config;
    /** The features of this object type, comma-separated. */
    private String _featuresString;

    public Schema() {
    }

    public Schema(String objectType, String nativeObjectType) {
        _objectType = objectType;
        _nativeObjectType = nativeObjectType;
    }

    public Schema(String objectType, String nativeObjectType, List<AttributeDefinition> attributes) {
        this(objectType, nativeObjectType);
        setAttributes(attributes);
    }

    public String getObjectType() {
        return _objectType;
    }

    public void setObjectType(String objectType) {
        _objectType = objectType;
    }

    public String getNativeObjectType() {
        return _nativeObjectType;
    }

    public void setNativeObjectType(String nativeObjectType) {
        _nativeObjectType = nativeObjectType;
    }

    public String getIdentityAttribute() {
        return _identityAttribute;
    }

    public void setIdentityAttribute(String identityAttribute) {
        _identityAttribute = identityAttribute;
    }

    public String getDisplayAttribute() {
        return _displayAttribute;
    }

    public void setDisplayAttribute(String displayAttribute) {
        _displayAttribute = displayAttribute;
    }

    public boolean includePermissions() {
        return _includePermissions;
    }

    public void setIncludePermissions(boolean includePermissions) {
        _includePermissions = includePermissions;
    }

    public List<AttributeDefinition> getAttributes() {
        return _attributes;
    }

    public void setAttributes(List<AttributeDefinition> attributes) {
        _attributes = (attributes != null) ? attributes : new ArrayList<AttributeDefinition>();
    }

    public void addAttributeDefinition(AttributeDefinition def) {
        if (def != null)
            _attributes.add(def);
    }

    public void addAttributeDefinition(String name, String type) {
        addAttributeDefinition(new AttributeDefinition(name, type));
    }

    public void addAttributeDefinition(String name, String type, String description) {
        addAttributeDefinition(new AttributeDefinition(name, type, description));
    }

    public void addMultiValuedAttributeDefinition(String name, String type, String description) {
        AttributeDefinition def = new AttributeDefinition(name, type, description);
        def.setMultiValued(true);
        addAttributeDefinition(def);
    }

    /** The attribute definitions keyed by name, in schema order. */
    public Map<String, AttributeDefinition> getAttributeMap() {
        Map<String, AttributeDefinition> map = new LinkedHashMap<String, AttributeDefinition>();
        for (AttributeDefinition def : _attributes)
            map.put(def.getName(), def);
        return map;
    }

    public AttributeDefinition getAttributeDefinition(String name) {
        if (name != null) {
            for (AttributeDefinition def : _attributes) {
                if (name.equals(def.getName()))
                    return def;
            }
        }
        return null;
    }

    /** The type of the named attribute, or null when the schema has no such attribute. */
    public String getAttributeType(String name) {
        AttributeDefinition def = getAttributeDefinition(name);
        return (def != null) ? def.getType() : null;
    }

    /** The attribute whose internal name is the given one, or null. */
    public AttributeDefinition getAttributeWithInternalName(String internalName) {
        if (internalName != null) {
            for (AttributeDefinition def : _attributes) {
                if (internalName.equals(def.getInternalName()))
                    return def;
            }
        }
        return null;
    }

    public List<AttributeDefinition> getEntitlementAttributes() {
        List<AttributeDefinition> defs = new ArrayList<AttributeDefinition>();
        for (AttributeDefinition def : _attributes) {
            if (def.isEntitlement())
                defs.add(def);
        }
        return defs;
    }

    /** The names of the attributes, as a set. */
    public HashSet<String> getAttributeNamesHashSet() {
        return new HashSet<String>(getAttributeNames());
    }

    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : _attributes)
            names.add(def.getName());
        return names;
    }

    /** For each attribute its internal name where it has one, else its name. */
    public List<String> getAttributeInternalOrNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : _attributes)
            names.add(def.getInternalOrName());
        return names;
    }

    /** Marks the attribute as the one holding references to objects of the given schema type. */
    public void setGroupAttribute(String attributeName, String objectType) {
        AttributeDefinition def = getAttributeDefinition(attributeName);
        if (def != null)
            def.setSchemaObjectType(objectType);
    }

    public void setFeaturesString(String features) {
        _featuresString = features;
    }

    public void setConfig(Attributes<String, Object> config) {
        _config = config;
    }

    public Object getConfigValue(String name) {
        return (_config != null) ? _config.get(name) : null;
    }

    /** Whether the named attribute is multi-valued (false when the schema has no such attribute). */
    public boolean isMultiValued(String name) {
        AttributeDefinition def = getAttributeDefinition(name);
        return def != null && def.isMultiValued();
    }

    /** The attribute holding references to objects of the given schema type, or null. */
    public String getGroupAttribute(String objectType) {
        for (AttributeDefinition def : _attributes) {
            if (objectType != null && objectType.equals(def.getSchemaObjectType()))
                return def.getName();
        }
        return null;
    }

    private java.util.Date _modified;

    /** When the schema was last changed, or null. */
    public java.util.Date getModified() {
        return _modified;
    }
}
