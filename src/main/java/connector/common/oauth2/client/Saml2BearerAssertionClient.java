package connector.common.oauth2.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.OAuth2Exception;
import connector.common.oauth2.TokenGeneratorFactory;
import connector.common.oauth2.common.OAuthConstants;
import connector.common.oauth2.common.credentials.Saml2BearerAssertionCredentials;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;
import connector.common.oauth2.request.RequestFormatterFactory;
import connector.common.oauth2.request.SOAPRequestFormatter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.Calendar;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import lombok.SneakyThrows;

import org.w3c.dom.Document;

/**
 * <p>Saml2BearerAssertionClient obtains a token by exchanging a Saml assertion 
 * for an access token. The class does this by performing the following:</p>
 * <ol>
 * <li>create the SAML assertion</li>
 * <li>request an access token using the SAML assertion.</li>
 * </ol>
 */
public class Saml2BearerAssertionClient extends BaseTokenClient {

    /**
     * End Tag for Saml Assertion.
     * Used for extracting the Assertion from the response.
     */
    private static final String SAML_ASSERTION_END_TAG = "</saml:Assertion>";
    
    /**
     * Logger identity passed to every LoggingUtil call in this class.
     */
    private static final Class<Saml2BearerAssertionClient> CLASS = Saml2BearerAssertionClient.class;
    
    /**
     * The buffer time in milliseconds applied when checking Saml Assertion expiry.
     */
    protected static final Long EXPIRY_BUFFER_IN_MILLIS = 60 * 1000L;
    
    /**
     * The builder assigns the caller's applicationAttributes map by reference, not a copy. It must
     * be non-null before generateToken runs, since getValidToken reads it. The token exchange
     * writes assertion and grant_type into this same map, so the caller sees those entries.
     */
    Map<String, Object> oAuth2Attributes;
    
    /**
     * Constructor
     */
    protected Saml2BearerAssertionClient(boolean forceRefresh) {
        super(forceRefresh);
    }
    
    @Override
    public BaseOAuth2Token generateToken() throws OAuth2Exception {
        // The result is kept in tokenInfo, so the next call on this client can reuse it or its
        // assertion.
        LoggingUtil.entering(CLASS, "generateToken", null);
        // Get the Token, if already generated.
        tokenInfo = getValidToken();
        
        LoggingUtil.debug(CLASS, 
                "Token generated: {0}", new Object[] { tokenInfo });
        LoggingUtil.exiting(CLASS, "generateToken", 
                null, tokenInfo);
        return tokenInfo;
    }
    
    /**
     * <p>Returns valid Token from previous requests of the same credential.
     * Generate a token under any of the following conditions:</p>
     * <ul>
     * <li>Token is either absent or expired</li>
     * <li>Force Refresh is requested</li>
     * </ul>
     * @return valid OAuth2Token {@code BaseOAuth2Token}
     * @throws OAuth2Exception 
     */
    private BaseOAuth2Token getValidToken() throws OAuth2Exception {
        // An assertion already in oAuth2Attributes is preferred over calling the assertion URL.
        // After the first exchange that entry holds the last assertion used, so a forced refresh
        // re-exchanges it while it is still valid, and otherwise fetches a new one.
        if( tokenInfo == null || forceRefresh ) {
            // If input attributes has the Assertion set in the input attributes.
            if( Util.isNotNullOrEmpty((String) oAuth2Attributes.get("assertion"))
                    && isSamlAssertionValid((String) oAuth2Attributes.get("assertion")) ) {
                return generateTokenFromSamlAssertion( (String) oAuth2Attributes.get("assertion") );
            } else {
                return generateTokenFromSamlAssertion( generateSAMLAssertion() );
            }
        } else if( tokenInfo.isValid() ) {
            return tokenInfo;
        } else if( Util.isNotNullOrEmpty(
                ((SamlAssertionOAuth2Token)tokenInfo).getSamlAssertion()) 
                && isSamlAssertionValid( 
                (( SamlAssertionOAuth2Token ) tokenInfo ).getSamlAssertion()) ) {
            return generateTokenFromSamlAssertion( 
                ((SamlAssertionOAuth2Token)tokenInfo).getSamlAssertion());
        } else {
            // Both the token and its stored assertion are unusable, so a fresh assertion is
            // fetched first.
            return generateTokenFromSamlAssertion( generateSAMLAssertion() );
        }
    }
    
    /**
     * Generates the SAML Assertion by invoking the URL using the credentials.
     * @return The SAML Assertion from the response.
     * @throws OAuth2Exception 
     */
    @SneakyThrows
    private String generateSAMLAssertion() throws OAuth2Exception {
        HttpResponseWrapper response = null;
        
        // The method name from the formatter must match a HttpRequestWrapper.Type constant, or
        // valueOf throws IllegalArgumentException.
        HttpRequestWrapper request = new HttpRequestWrapper(
                HttpRequestWrapper.Type.valueOf(requestFormatter.getHttpMethod().getValue()),
                requestFormatter.getUrl(),
                requestFormatter.getHeaders(), 
                requestFormatter.getBody(), 
                null);
        
        // Get the host and port details from the URL
        URL url;
        try {
            // The URL is parsed only to configure the client's host, port and scheme. getPort() is
            // -1 when the URL has no explicit port.
            url = new URL(requestFormatter.getUrl());
        } catch (MalformedURLException e) {
            throw new OAuth2Exception(new StringBuilder(
                    "Unable to generate SAML Assertion: ")
                    .append(e.getMessage()).toString(), e);
        }
        try {
            // The client is closed on leaving this block, so the response body is read only after
            // the connection is closed.
            try (HttpClientWrapper client = HttpClientWrapper.configure(
                        url.getHost(), url.getPort(), 
                        "https".equals(url.getProtocol()), 
                        null, null, httpOptions)) {
                LoggingUtil.debug(CLASS, 
                        "Attempting to generate SAML Assertion using SAML Assertion URL {0}...", 
                        new Object[] { requestFormatter.getUrl() });
                response = client.execute(request);
            }
        } catch (HttpException | IOException e) {
            // An HttpException with an empty message reports its error code instead.
            throw new OAuth2Exception(
                    new StringBuilder("Unable to generate SAML Assertion. Response returned: ")
                            .append(e instanceof HttpException && Util.isEmpty(e.getMessage()) ? 
                                    ((HttpException)e).getErrorCode() : e.getMessage()).toString(), e);
        } 
        LoggingUtil.debug(CLASS, "SAML Assertion response received from {0}. Extracting info...",
                new Object[] { requestFormatter.getUrl() });
        
        String responseXML = response.getResponse();
        // Check if the token is part of the XML response.
        if( Util.isEmpty(responseXML) 
                || !responseXML.contains("<saml:Assertion") 
                || !responseXML.contains(SAML_ASSERTION_END_TAG) ) {
            throw new OAuth2Exception("SAML assretion is missing from SAML Assertion response");
        }
        // This keeps the text from the first opening tag through the first end tag inclusive. For
        // example, "<env><saml:Assertion ID='a'>x</saml:Assertion></env>" yields "<saml:Assertion
        // ID='a'>x</saml:Assertion>".
        return responseXML.substring(
                responseXML.indexOf("<saml:Assertion"), 
                responseXML.indexOf(SAML_ASSERTION_END_TAG) + SAML_ASSERTION_END_TAG.length() );
    }
    
    /**
     * Generates the Token from the SAML Assertion submitted as input.
     * @param samlAssertion SAML Assertion as String to be used.
     * @return OAauth2Token {@code BaseOAuth2Token} which is valid.
     * @throws OAuth2Exception 
     */
    private BaseOAuth2Token generateTokenFromSamlAssertion(String samlAssertion) 
            throws OAuth2Exception {
        
        LoggingUtil.entering(CLASS, "generateTokenFromSamlAssertion", null);
        
        BaseOAuth2Token oAuth2Token;
        
        // add the oAuth2 Attributes
        oAuth2Attributes.put("assertion", samlAssertion);
        oAuth2Attributes.put("grant_type", "SAML2_BEARER");
        
        try {
            // Any failure from the generator is rethrown as OAuth2Exception, using the
            // HttpException error code when its message is empty.
            oAuth2Token = TokenGeneratorFactory
                              .getTokenGenerator(oAuth2Attributes)
                              .generateToken();
        } catch (Exception e) {
            throw new OAuth2Exception(
                    new StringBuilder("Unable to generate access token from Assertion. Response returned: ")
                        .append(e instanceof HttpException && Util.isEmpty(e.getMessage()) ? 
                            ((HttpException)e).getErrorCode() : e.getMessage()).toString(), e);
        }
        // The assertion is stored with the token so an expired token can later be renewed from the
        // same assertion.
        tokenInfo = new SamlAssertionOAuth2Token(oAuth2Token, samlAssertion);
        
        LoggingUtil.exiting(CLASS, "generateTokenFromSamlAssertion", 
                null, tokenInfo);
        return tokenInfo;
    }
    
    /**
     * Checks whether the SAML Assertion has not yet expired, using its
     * NotOnOrAfter condition and the expiry buffer.
     * @param samlAssertion to be tested for validity as String
     * @return true if the {@code samlAssertion} is valid
     */
    private boolean isSamlAssertionValid(String samlAssertion) {
        try {
            Document doc = XmlUtil.getDocument( samlAssertion );
            
            // Get the expiry_time from the SAML Assertion
            String expiryTime = (String) XmlUtil.evaluateXpath(
                    doc, 
                    "//saml:Assertion/saml:Conditions/@NotOnOrAfter", 
                    XmlUtil.extractNamespaces(samlAssertion), 
                    XPathConstants.STRING);
            // XPath string evaluation yields an empty string when the Conditions attribute is
            // absent, which triggers the SubjectConfirmationData fallback.
            if( Util.isNullOrEmpty(expiryTime)) {
                expiryTime = (String) XmlUtil.evaluateXpath(
                        doc, 
                        "//saml:Assertion/saml:Subject/saml:SubjectConfirmation/saml:SubjectConfirmationData/@NotOnOrAfter", 
                        XmlUtil.extractNamespaces(samlAssertion), 
                        XPathConstants.STRING);
            }
            LoggingUtil.debug(CLASS, "Saml Assertion expiry time {0}", 
                    new Object[] {expiryTime});
            
            // The Saml Assertion is treated as expired once the current time
            // plus the buffer reaches its expiry time
            // An xs:dateTime in UTC ('Z'), with or without fractions of a second
            Long expiryDateTime = Instant.parse( expiryTime ).toEpochMilli();
            // Worked numbers with the 60000 ms buffer: NotOnOrAfter 10:00:00.000Z still passes at
            // 09:58:59.999 and fails from 09:59:00.000.
            if( expiryDateTime != null 
                    && ( Calendar.getInstance().getTime().getTime()
                            + EXPIRY_BUFFER_IN_MILLIS ) >= expiryDateTime ) {
                return false;
            }
        } catch (Exception e) {
            // A missing, empty or differently formatted expiry throws here. It is reported as
            // invalid, so a new assertion is requested.
            LoggingUtil.warn(CLASS, "Unable to verify validity of Saml Assertion : {0}", 
                    new Object[] {e.getMessage()});
            return false;
        }
        return true;
    }
    
    /**
     * <p>Builder for {@code Saml2BearerAssertionClient}. It verifies the supplied
     * {@code Credentials} and prepares the request used to obtain the SAML assertion.</p>
     */
    public static class Saml2BearerAssertionGrantBuilder extends OAuth2TokenClientBuilder {
        private static final Class<Saml2BearerAssertionGrantBuilder> BUILDER_CLASS = Saml2BearerAssertionGrantBuilder.class;
        
        Map<String, Object> applicationAttributes;
        
        /**
         * Constructor
         * @param forceRefresh whether a new token must be generated
         */
        public Saml2BearerAssertionGrantBuilder(boolean forceRefresh) {
            super(forceRefresh);
        }

        @Override
        protected void build() throws Exception {
            LoggingUtil.entering(BUILDER_CLASS, "init", null);
            // The client shares applicationAttributes by reference, so entries added later to
            // either map are visible to both.
            client = new Saml2BearerAssertionClient(forceRefresh);
            
            // Add the SamlAssertion Attributes
            ((Saml2BearerAssertionClient)client).oAuth2Attributes = applicationAttributes;
            
            // populate requestParameters
            if( Util.isNotNullOrEmpty(credentials.getClientId()) ) {
                // The client credentials go to the assertion service as saml_username and
                // saml_password parameters. Each is added only when non-empty.
                addRequestParameter("saml_username", 
                        credentials.getClientId());
            }
            if( Util.isNotNullOrEmpty(credentials.getClientSecret()) ) {
                addRequestParameter("saml_password", 
                        credentials.getClientSecret());
            }
            // add Basic Authorization Header if Headers and Authorization are empty
            if( ( Util.isEmpty(headers) 
                        || Util.isEmpty(headers.get("Authorization")) ) 
                    && Util.isNotNullOrEmpty(credentials.getClientId()) 
                    && Util.isNotNullOrEmpty(credentials.getClientSecret()) ) {
                // A Basic header is added only when both client id and secret are present and no
                // Authorization header exists.
                LoggingUtil.debug(BUILDER_CLASS, 
                        "Authorization header missing. Hence adding explicitly.", new Object[0]);
                addBasicAuthorizationHeader(credentials.getClientId(), 
                        credentials.getClientSecret());
            }
            
            // Add the default Content-Type if not already specified
            if( Util.isEmpty(headers) 
                    || Util.isEmpty(headers.get("Content-Type") ) ) {
                // The SOAP formatter is installed only when the caller gave no Content-Type. With
                // a caller-supplied Content-Type, requestFormatter keeps whatever was set before
                // build. The body is applied only when applicationAttributes is non-empty.
                addHeader("Content-Type", OAuthConstants.ContentType.SOAP_XML.getValue());
                requestFormatter = 
                        RequestFormatterFactory.getFormatter(RequestFormatterFactory.RequestFormat.SOAP_XML);
                
                // Add the Saml body Request
                if(!Util.isEmpty(applicationAttributes)) {
                    ((SOAPRequestFormatter) requestFormatter).setBody(
                            (String) applicationAttributes.get(
                                    "saml_request_body"));
                }
            }
            LoggingUtil.exiting(BUILDER_CLASS, "init", 
                    null, null);
        }

        @Override
        protected void validate() throws Exception {
            LoggingUtil.entering(BUILDER_CLASS, "validate", null);
            // Checking the credential type first keeps the error message clear for a wrong
            // credentials class.
            if( !( credentials instanceof Saml2BearerAssertionCredentials) ) {
                throw new OAuth2Exception(
                        new StringBuilder("Credentials of type ")
                            .append(Saml2BearerAssertionCredentials.class.getSimpleName())
                            .append(" required. Found ")
                            .append(credentials == null ? "null" : credentials.getClass().getSimpleName()).toString());
            }
            // In this builder tokenUrl is reported as the SAML Assertion URL.
            if( Util.isEmpty(tokenUrl) ) {
                throw new OAuth2Exception("SAML Assertion URL is missing!");
            } 
            // Without a URL-encoded Content-Type, a non-empty attribute map must carry
            // saml_request_body. A null or empty map passes this check.
            if( !Util.isEmpty(headers) 
                    && OAuthConstants.ContentType.URL_ENCODED.getValue()
                            .equals(headers.get("Content-Type")) ) {
                // URL encoded requests need no SAML Request Body
            }
            else if( !Util.isEmpty(applicationAttributes) 
                    && Util.isEmpty((String) applicationAttributes.get(
                            "saml_request_body")) ) {
                throw new OAuth2Exception("SAML Request Body is missing!");
            }
            LoggingUtil.exiting(BUILDER_CLASS, "validate", 
                    null, null);
        }

        /**
         * The map is stored by reference and later receives assertion and grant_type entries.
         */
        public void setApplicationAttributes(Map<String, Object> applicationAttributes) {
            this.applicationAttributes = applicationAttributes;
        }
    }
}
