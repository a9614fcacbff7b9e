// Stand-in for the host's API (not in this repo): one object class of an LDAP directory's schema.
package branobex.tools.ldap;

public class ObjectClass {

    /** The kind of object class, as the directory schema declares it. */
    public enum Type { STRUCTURAL, AUXILIARY, ABSTRACT }
}
