// Stand-in for the host's open-connector SPI (not in this repo): the schema of one object type (identity attribute, attributes with type and multi flag).
package eldevan;

import java.util.ArrayList;
import java.util.List;

public class Schema {

    public enum Type {
        STRING, INT, LONG, BOOLEAN, DATE, DATETIME, TIME
    }

    public static class Attribute {

        private String name;
        private Type type;
        private boolean multi;
        private boolean entitlement;
        private boolean managed;
        private String schemaObjectType;
        private String objectType;
        private String description;

        public Attribute() {
        }

        public Attribute(String name, Type type) {
            this(name, type, false);
        }

        public Attribute(String name, Type type, boolean multi) {
            this.name = name;
            this.type = type;
            this.multi = multi;
        }

        public Attribute(String name, Type type, String objectType, boolean multi) {
            this(name, type, multi);
            this.objectType = objectType;
        }

        public Attribute(String name, Type type, String objectType, boolean multi, String schemaObjectType,
                String description) {
            this(name, type, objectType, multi);
            this.schemaObjectType = schemaObjectType;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public void setObjectType(String objectType) {
            this.objectType = objectType;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isMulti() {
            return multi;
        }

        public void setMulti(boolean multi) {
            this.multi = multi;
        }

        public boolean isEntitlement() {
            return entitlement;
        }

        public void setEntitlement(boolean entitlement) {
            this.entitlement = entitlement;
        }

        public void setManaged(boolean managed) {
            this.managed = managed;
        }

        public void setSchemaObjectType(String schemaObjectType) {
            this.schemaObjectType = schemaObjectType;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return name + ":" + type + (multi ? "[]" : "");
        }
    }

    private String objectType;
    private String nativeObjectType;
    private String identityAttribute;
    private boolean includePermissions;
    private List<Attribute> attributes = new ArrayList<Attribute>();

    public Schema() {
    }

    public Schema(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setNativeObjectType(String nativeObjectType) {
        this.nativeObjectType = nativeObjectType;
    }

    public String getIdentityAttribute() {
        return identityAttribute;
    }

    public void setIdentityAttribute(String identityAttribute) {
        this.identityAttribute = identityAttribute;
    }

    public boolean getIncludePermissions() {
        return includePermissions;
    }

    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public void addAttribute(String name, Type type) {
        addAttribute(name, type, false);
    }

    public void addAttribute(String name, Type type, boolean multi) {
        attributes.add(new Attribute(name, type, multi));
    }

    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (Attribute a : attributes)
            names.add(a.getName());
        return names;
    }

    /** The attribute that holds the object's groups: the first attribute marked as an entitlement, or null. */
    public String getGroupAttribute() {
        for (Attribute a : attributes)
            if (a.isEntitlement())
                return a.getName();
        return null;
    }

    public Attribute getAttribute(String name) {
        for (Attribute a : attributes)
            if (a.getName() != null && a.getName().equals(name))
                return a;
        return null;
    }

    @Override
    public String toString() {
        return "Schema[" + objectType + ", id=" + identityAttribute + ", " + attributes + "]";
    }
}
