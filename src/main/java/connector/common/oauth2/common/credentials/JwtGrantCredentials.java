/*
 * Holds the inputs for a JWT bearer grant: the client id and secret go to BaseOAuth2Credentials,
 * and the issuer, audience, subject, assertion expiry, private key, key password and custom header
 * and payload maps are kept here. Every field is set once in the constructor and only read through
 * getters, since the class has no setters. toString prints the claims and both maps but masks the
 * secret and leaves out the key and its password.
 */
package connector.common.oauth2.common.credentials;

import java.util.Map;

/**
 * Implements {@link OAuth2Credentials} container for <b>JWT Bearer Grant</b> grant type.
 */
public class JwtGrantCredentials extends BaseOAuth2Credentials {

    private String issuer;
    private String audience;
    private String subject;
    /**
     * Kept as the raw string given; nothing here parses or checks it as a time or duration.
     */
    private String assertionExpiry;
    private String privateKey;
    private String privateKeyPassword;
    /**
     * Both maps are stored by reference, so changes the caller later makes to them are seen
     * through the getters.
     */
    private Map<String, String> header;
    private Map<String, String> payload;

    /**
     * Creates an instance of JwtGrantCredentials.
     *
     * @param clientId Client identifier.
     * @param clientSecret Client secret.
     * @param issuer Issuer
     * @param audience Audience
     * @param subject Subject
     * @param assertionExpiry Assertion expiry.
     * @param privateKey Private key.
     * @param privateKeyPassword Private key password.
     * @param header Custom header params.
     * @param payload Custom payload params.
     */
    public JwtGrantCredentials(String clientId,
                               String clientSecret,
                               String issuer,
                               String audience,
                               String subject,
                               String assertionExpiry,
                               String privateKey,
                               String privateKeyPassword,
                               Map<String, String> header,
                               Map<String, String> payload) {

        // Client id and secret live in the base class and are read back through getClientId and
        // getClientSecret.
        super(clientId, clientSecret);
        this.issuer = issuer;
        this.audience = audience;
        this.subject = subject;
        this.assertionExpiry = assertionExpiry;
        this.privateKey = privateKey;
        this.privateKeyPassword = privateKeyPassword;
        this.header = header;
        this.payload = payload;
    }

    /**
     * Retrieves an issuer.
     *
     * @return Issuer.
     */
    public String getIssuer() {
        return this.issuer;
    }

    public String getAudience() {
        return this.audience;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getAssertionExpiry() {
        return this.assertionExpiry;
    }

    /**
     * Returns the key string exactly as passed in; toString never includes it or its password.
     */
    public String getPrivateKey() {
        return privateKey;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public Map<String, String> getHeader() {
        return this.header;
    }

    public Map<String, String> getPayload() {
        return this.payload;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JwtGrantCredentials [");
        builder.append("issuer=");
        builder.append(this.getIssuer());
        builder.append(", clientId=");
        builder.append(this.getClientId());
        builder.append(", clientSecret=");
        // A fixed mask is written whatever the secret holds, so a null or empty secret also prints
        // as ****.
        builder.append("****");
        builder.append(", subject=");
        builder.append(this.getSubject());
        builder.append(", audience=");
        builder.append(this.getAudience());
        builder.append(", assertionExpiry=");
        builder.append(this.getAssertionExpiry());
        builder.append(", header=");
        // toString is called directly on the header and payload maps, so both must be non-null
        // when this object is printed; unlike the secret, their entries are printed in full.
        builder.append(this.getHeader().toString());
        builder.append(", payload=");
        builder.append(this.getPayload().toString());
        builder.append("]");
        return builder.toString();
    }
}
