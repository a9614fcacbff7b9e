// Stand-in for the host's API (not in this repo): the object classes of an LDAP directory's schema.
package branobex.tools.ldap;

public class Schema {
}
