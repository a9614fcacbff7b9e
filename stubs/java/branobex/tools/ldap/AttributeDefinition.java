// Stand-in for the host's API (not in this repo): one attribute type of an LDAP directory's schema.
package branobex.tools.ldap;

public class AttributeDefinition {

    private String _name;
    private String _description;
    private boolean _multi;

    public AttributeDefinition(String name, String description, boolean multi) {
        _name = name;
        _description = description;
        _multi = multi;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    /** False only for an attribute type the directory declares SINGLE-VALUE. */
    public boolean isMulti() {
        return _multi;
    }
}
