package branobex.connector;

import javax.naming.ldap.Control;

/**
 * A request control given by its OID, criticality and BER-encoded value as they are, for the
 * controls JNDI has no class of its own for (e.g. Active Directory's extended DN control).
 */
public class GenericLDAPControl implements Control {

    private static final long serialVersionUID = 1L;

    private final String _id;
    private final boolean _critical;
    private final byte[] _value;

    public GenericLDAPControl(String id, boolean critical, byte[] value) {
        _id = id;
        _critical = critical;
        _value = (value != null) ? value.clone() : null;
    }

    @Override
    public String getID() {
        return _id;
    }

    @Override
    public boolean isCritical() {
        return _critical;
    }

    @Override
    public byte[] getEncodedValue() {
        return (_value != null) ? _value.clone() : null;
    }
}
