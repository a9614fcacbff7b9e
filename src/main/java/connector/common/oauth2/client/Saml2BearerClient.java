package connector.common.oauth2.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.OAuth2Exception;
import connector.common.oauth2.common.credentials.Saml2BearerCredentials;

/**
 * <p>Saml2BearerClient obtains a token using the SAML 2.0 bearer grant type. 
 * The class does this by performing the following:</p>
 * <ol>
 * <li>accepting an assertion or throws an exception if any parameters are missing</li>
 * <li>invoking the token endpoint directly providing the assertion while sending 
 * the client credentials</li>
 * </ol>
 */
public class Saml2BearerClient extends BaseTokenClient {

    /**
     * Logger identity for this client class.
     */
    private static final Class<Saml2BearerClient> CLASS = Saml2BearerClient.class;

    /**
     * Constructor
     */
    protected Saml2BearerClient(boolean forceRefresh) {
        super(forceRefresh);
    }
    
    /**
     * <p>The Saml2BearerGrantBuilder builder class is a specialization of the 
     * OAuth2TokenClientBuilder class, as required by the SAML 2.0 Bearer Grant type.</p>
     * <p>
     * It verifies the supplied {@code Credentials} and populates the request
     * parameters and headers for the token request.</p>
     */
    public static class Saml2BearerGrantBuilder extends OAuth2TokenClientBuilder {
        private static final Class<Saml2BearerGrantBuilder> BUILDER_CLASS = Saml2BearerGrantBuilder.class;
        
        public Saml2BearerGrantBuilder(boolean forceRefresh) {
            super(forceRefresh);
        }

        @Override
        protected void build() throws Exception {
            LoggingUtil.entering(BUILDER_CLASS, "init", null);
            // The cast relies on credentials being Saml2BearerCredentials, which validate checks.
            client = new Saml2BearerClient(forceRefresh);
            Saml2BearerCredentials creds = (Saml2BearerCredentials) credentials;
            
            // populate requestParameters
            if( Util.isEmpty((String) requestParams.get("grant_type")) ) {
                addRequestParameter("grant_type",
                        "urn:ietf:params:oauth:grant-type:saml2-bearer");
            }
            // The assertion always comes from the credentials. The request parameter is added here
            // without being checked for emptiness.
            addRequestParameter("assertion", creds.getSamlAssertion() );
            
            // The client id and secret are sent as body parameters, and also as a Basic header
            // when no Authorization header exists, so both may be sent together.
            if( Util.isNotNullOrEmpty(credentials.getClientId()) ) {
                addRequestParameter("client_id", 
                        credentials.getClientId());
            }
            if( Util.isNotNullOrEmpty(credentials.getClientSecret()) ) {
                addRequestParameter("client_secret", 
                        credentials.getClientSecret());
            }
            
            // add Basic Authorization Header if Headers and Authorization are empty
            if( ( Util.isEmpty(headers) 
                        || Util.isEmpty(headers.get("Authorization")) ) 
                    && Util.isNotNullOrEmpty(credentials.getClientId()) 
                    && Util.isNotNullOrEmpty(credentials.getClientSecret()) ) {
                LoggingUtil.debug(CLASS, 
                        "Authorization header missing. Hence adding explicitly.", new Object[0]);
                addBasicAuthorizationHeader(credentials.getClientId(), 
                        credentials.getClientSecret());
            }
            LoggingUtil.exiting(BUILDER_CLASS, "init", null, null);
        }
        
        @Override
        protected void validate() throws Exception {
            LoggingUtil.entering(BUILDER_CLASS, "validate", null);
            
            // The type check must precede the assertion check, which casts credentials.
            if( !( credentials instanceof Saml2BearerCredentials) ) {
                throw new OAuth2Exception(
                        new StringBuilder("Credentials of type ")
                            .append(Saml2BearerCredentials.class.getSimpleName())
                            .append(" required. Found ")
                            .append(credentials == null ? "null" : credentials.getClass().getSimpleName())
                            .toString());
            }
            // An empty assertion is rejected here, because build adds it unconditionally.
            if( Util.isEmpty(((Saml2BearerCredentials)credentials).getSamlAssertion()) ) {
                throw new OAuth2Exception("Missing crendentials: assertion");
            } 
            if( Util.isEmpty(tokenUrl) ) {
                throw new OAuth2Exception("Token url is missing!");
            }
            LoggingUtil.exiting(BUILDER_CLASS, "validate", 
                    null, null);
        }
        
    }
}
