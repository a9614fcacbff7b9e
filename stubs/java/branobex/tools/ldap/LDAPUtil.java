// Stand-in for the host's API (not in this repo): helpers for reading an LDAP directory.
package branobex.tools.ldap;

public class LDAPUtil {
}
