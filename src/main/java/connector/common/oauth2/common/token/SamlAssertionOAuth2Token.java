package connector.common.oauth2.common.token;

import connector.common.Util;

/**
 * Implements {@link OAuth2Token} container for OAuth 2.0 authorization grant types that retrieve SAML assertion tokens.
 */
public class SamlAssertionOAuth2Token extends BaseOAuth2Token {
    private String samlAssertion;


    public SamlAssertionOAuth2Token(String accessToken, String tokenType, Long expiresIn, String refreshToken, String scope, String samlAssertion) {
        super(accessToken,tokenType,expiresIn,refreshToken,scope);
        this.samlAssertion = samlAssertion;
    }


    /**
     * Creates a new instance of SAML assertion token from an existing OAuth token.
     *
     * @param oAuth2Token The OAuth token to copy the token data from.
     * @param samlAssertion The SAML assertion.
     */
    public SamlAssertionOAuth2Token(OAuthToken oAuth2Token, String samlAssertion) {
        // Copies the access token, type, expiry, refresh token and scope from the source. The SAML
        // assertion is supplied separately.
        super(oAuth2Token.getAccessToken(),oAuth2Token.getTokenType(),oAuth2Token.getExpiresIn(),oAuth2Token.getRefreshToken(),oAuth2Token.getScope());
        this.samlAssertion = samlAssertion;
    }

    /**
     * Computes the hash code of this token.
     *
     * @return The generated hash code.
     * */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Extends the base hash with the assertion using the usual 31 multiplier, and a null
        // assertion adds 0. This must stay consistent with equals.
        result = prime * result + ((samlAssertion == null) ? 0 : samlAssertion.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SamlAssertionOAuth2Token [");
        // The token's hash code stands in for the assertion text, so the assertion itself is never
        // printed.
        if(!Util.isEmpty(samlAssertion)) { builder.append("samlAssertion=" + hashCode()+" ,"); }
        builder.append(logTokenInfo()+"]");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Base token fields are compared first, and a null obj fails there.
        if (!super.equals(obj))
            return false;
        // Requires an exact class match, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass())
            return false;
        SamlAssertionOAuth2Token other = (SamlAssertionOAuth2Token) obj;
        if (samlAssertion == null) {
            if (other.samlAssertion != null)
                return false;
        } else if (!samlAssertion.equals(other.samlAssertion))
            return false;
        return true;
    }

    public final String getSamlAssertion() {
        return samlAssertion;
    }

}
