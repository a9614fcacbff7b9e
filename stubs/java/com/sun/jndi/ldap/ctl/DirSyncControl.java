// Stand-in for the DirSync request control of an LDAP controls library that no registry serves
// (written from its caller, ResourceForestDeltaIterator): Active Directory's DirSync control,
// OID 1.2.840.113556.1.4.841, with the value BER SEQUENCE { flags INTEGER, maxAttributeCount
// INTEGER, cookie OCTET STRING }.
package com.sun.jndi.ldap.ctl;

import javax.naming.ldap.BasicControl;

import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;

public class DirSyncControl extends BasicControl {

    public static final String OID = "1.2.840.113556.1.4.841";

    private static final long serialVersionUID = 1L;

    /** A null or empty cookie starts from the beginning (a full synchronisation). */
    public DirSyncControl(int flags, int maxAttributeCount, byte[] cookie, boolean criticality) {
        super(OID, criticality, new ASN1Sequence(new ASN1Integer(flags), new ASN1Integer(maxAttributeCount),
                new ASN1OctetString(cookie == null ? new byte[0] : cookie)).encode());
    }
}
