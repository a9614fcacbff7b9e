// Stand-in for the DirSync response control of an LDAP controls library that no registry serves
// (written from its caller, ResourceForestDeltaIterator): OID 1.2.840.113556.1.4.841, value BER
// SEQUENCE { moreResults INTEGER, unused INTEGER, cookie OCTET STRING }. JNDI makes it from the
// server's response through ResponseControlFactory.
package com.sun.jndi.ldap.ctl;

import java.io.IOException;

import javax.naming.ldap.BasicControl;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;

public class DirSyncResponseControl extends BasicControl {

    private static final long serialVersionUID = 1L;

    private final boolean moreData;
    private final byte[] cookie;

    public DirSyncResponseControl(String id, boolean criticality, byte[] value) throws IOException {
        super(id, criticality, value);
        try {
            ASN1Element[] elements = ASN1Sequence.decodeAsSequence(value).elements();
            moreData = ASN1Integer.decodeAsInteger(elements[0]).intValue() != 0;
            cookie = ASN1OctetString.decodeAsOctetString(elements[2]).getValue();
        } catch (ASN1Exception | RuntimeException e) {
            throw new IOException("Not a DirSync response control value", e);
        }
    }

    /** Whether the server has more changes than it returned (ask again with the new cookie). */
    public boolean hasMoreData() {
        return moreData;
    }

    /** The cookie to send in the next DirSync request. */
    public byte[] getCookie() {
        return cookie;
    }
}
