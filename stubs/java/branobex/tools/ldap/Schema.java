// Stand-in for the host's API (not in this repo): the object classes of an LDAP directory's schema.
package branobex.tools.ldap;

import java.util.LinkedHashMap;
import java.util.Map;

public class Schema {

    // by lower-case name: LDAP names are case-insensitive
    private Map<String, ObjectClass> _classes = new LinkedHashMap<String, ObjectClass>();

    public void addObjectClass(ObjectClass clazz) {
        _classes.put(clazz.getName().toLowerCase(), clazz);
    }

    /** The object class of that name in any case, or null. */
    public ObjectClass getObjectClass(String name) {
        return (name == null) ? null : _classes.get(name.toLowerCase());
    }
}
