package branobex.connector;

import javax.naming.ldap.BasicControl;

/**
 * A request control given by its OID, criticality and already encoded value, for controls that
 * JNDI has no class of its own for (e.g. Active Directory's extended DN control).
 */
public class GenericLDAPControl extends BasicControl {

    private static final long serialVersionUID = 1L;

    public GenericLDAPControl(String id, boolean criticality, byte[] value) {
        super(id, criticality, value);
    }
}
