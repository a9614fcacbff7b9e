// Stand-in for the host's API (not in this repo): one object class of an LDAP directory's schema.
package branobex.tools.ldap;

import java.util.ArrayList;
import java.util.List;

public class ObjectClass {

    /** The kind of object class, as the directory schema declares it. */
    public enum Type { STRUCTURAL, AUXILIARY, ABSTRACT }

    private String _name;
    private Type _type;
    private List<String> _supers = new ArrayList<String>();
    private List<AttributeDefinition> _attributes = new ArrayList<AttributeDefinition>();

    public ObjectClass(String name, Type type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public Type getType() {
        return _type;
    }

    /** The names of the classes this one derives from (SUP). */
    public List<String> getSupers() {
        return _supers;
    }

    /** The class's own required and optional attributes (MUST and MAY), not those of its supers. */
    public List<AttributeDefinition> getAllAttributes() {
        return _attributes;
    }
}
