// Stand-in for the host's API (not in this repo): one attribute of a schema or one configuration item.
package branobex.object;

import java.io.Serializable;

public class AttributeDefinition implements Serializable {

    public static final String TYPE_STRING = "string";
    public static final String TYPE_SECRET = "secret";
    public static final String TYPE_INT = "int";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_DATE = "date";

    private String _name;
    private String _internalName;
    private String _type;
    private String _description;
    private boolean _required;
    private Object _defaultValue;
    private boolean _multiValued;
    private boolean _entitlement;
    private boolean _managed;
    /** For an account attribute that holds group references: the object type of those groups. */
    private String _schemaObjectType;
    /** Whether the attribute's values are groups of the application. */
    private boolean _group;

    public AttributeDefinition() {
    }

    public AttributeDefinition(String name, String type) {
        _name = name;
        _type = type;
    }

    public AttributeDefinition(String name, String type, String description) {
        this(name, type);
        _description = description;
    }

    public AttributeDefinition(String name, String type, String description, boolean required) {
        this(name, type, description);
        _required = required;
    }

    public AttributeDefinition(String name, String type, String description, boolean required,
                               Object defaultValue) {
        this(name, type, description, required);
        _defaultValue = defaultValue;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /** The name the target uses for this attribute when it differs from the name. */
    public String getInternalName() {
        return _internalName;
    }

    public void setInternalName(String internalName) {
        _internalName = internalName;
    }

    public String getInternalOrName() {
        return (_internalName != null) ? _internalName : _name;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setRequired(boolean required) {
        _required = required;
    }

    public void setDefaultValue(Object defaultValue) {
        _defaultValue = defaultValue;
    }

    public boolean isMultiValued() {
        return _multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        _multiValued = multiValued;
    }

    /** Same as isMultiValued. */
    public boolean isMulti() {
        return _multiValued;
    }

    /** Same as setMultiValued. */
    public void setMulti(boolean multi) {
        _multiValued = multi;
    }

    public boolean isEntitlement() {
        return _entitlement;
    }

    public void setEntitlement(boolean entitlement) {
        _entitlement = entitlement;
    }

    public void setManaged(boolean managed) {
        _managed = managed;
    }

    public String getSchemaObjectType() {
        return _schemaObjectType;
    }

    public void setSchemaObjectType(String schemaObjectType) {
        _schemaObjectType = schemaObjectType;
    }

    public void setGroup(boolean group) {
        _group = group;
    }

    /** Copies every property of the other definition into this one. */
    public void assimilate(AttributeDefinition other) {
        if (other == null)
            return;
        _name = other._name;
        _internalName = other._internalName;
        _type = other._type;
        _description = other._description;
        _required = other._required;
        _defaultValue = other._defaultValue;
        _multiValued = other._multiValued;
        _entitlement = other._entitlement;
        _managed = other._managed;
        _schemaObjectType = other._schemaObjectType;
    }
}
