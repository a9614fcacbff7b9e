package branobex.connector.activedirectory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the Active Directory connector and its helpers.
 */
public class Constants {

    /** Line separator of the files the connector writes (the Kerberos configuration). */
    public static final String NEW_LINE = "\n";

    /**
     * Exchange attributes whose names do not start with msExch, lower-cased; with the msExch
     * ones they are what a shadow account in a resource forest contributes to its master account.
     */
    public static final Set<String> exchAttributes = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "mail", "mailnickname", "proxyaddresses", "legacyexchangedn", "homemdb", "homemta",
            "showinaddressbook", "textencodedoraddress", "targetaddress", "mdbusedefaults",
            "authorig", "unauthorig", "publicdelegates", "dlmemsubmitperms", "altrecipient",
            "delivcontlength", "submissioncontlength", "deliverandredirect")));

    /**
     * How the address of the domain controller a SASL bind goes to was found: a server named in
     * the configuration, or the domain's DNS name (serverless), which is resolved to an address.
     */
    public enum BindType {
        SERVER,
        DNS
    }

    /** Parts of the Kerberos configuration file written for SASL (GSSAPI) binds. */
    public static class Kerberos {

        public static final String HEADER = "[libdefaults]" + NEW_LINE
                + " dns_lookup_kdc = false" + NEW_LINE
                + " dns_lookup_realm = false" + NEW_LINE
                + " udp_preference_limit = 1" + NEW_LINE;

        /** One realm: DOMAIN.NAME becomes the realm, kdcEntries its "kdc = " lines. */
        public static final String MULTIPLE_REALM_ENTRIES = "DOMAIN.NAME = {" + NEW_LINE
                + "kdcEntries"
                + "}" + NEW_LINE;

        public static final String FOOTER = "";
    }
}
