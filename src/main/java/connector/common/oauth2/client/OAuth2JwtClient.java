/*
 * Builds a token client for the JWT bearer grant, in which the token request carries a signed JWT
 * in the assertion parameter. The validate method treats only a wrong credential type and an empty
 * token URL as hard errors, and just logs the other missing fields. The build method calls
 * constructJWTAssertion, which turns the credentials' claims and payload map into a JwtClaims set.
 * It signs that set with the key from decryptPrivateKey and the headers from the credentials, and
 * returns the compact string. A Basic authorization header is added only when the credentials also
 * carry a client id and secret.
 */
package connector.common.oauth2.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;

import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

/**
 * OAuth2JwtClient is confidential OAuth2 client.
 *
 * It's used for requesting and refreshing OAuth 2.0 access tokens.
 * 
 */
public class OAuth2JwtClient extends BaseTokenClient {
  private static final Class <OAuth2JwtClient> CLASS = OAuth2JwtClient.class;
  private static final Log JWT_LOGGER = LogFactory.getLog(CLASS);

  static{
    Security.addProvider(new BouncyCastleProvider());
  }
  
  /**
   * Ctor
   */
  private OAuth2JwtClient(boolean forceRefresh) {
    super(forceRefresh);
  }

  /**
   * OAuth2JwtBuilder builder to produce OAuth2JwtClient
   * 
   * 
   */
  public static class OAuth2JwtBuilder extends OAuth2TokenClientBuilder {
    private static final Class<OAuth2JwtBuilder> BUILDER_CLASS = OAuth2JwtBuilder.class;

    public OAuth2JwtBuilder(boolean forceRefresh) {
      super(forceRefresh);
    }
    
    @Override
    protected void build() throws Exception {
      LoggingUtil.entering(BUILDER_CLASS, "build", null);
      client = new OAuth2JwtClient(forceRefresh);
      // The cast throws ClassCastException for any other credential type; validate is where that
      // type is checked with a readable message.
      JwtGrantCredentials creds = (JwtGrantCredentials)credentials;
      //Add grant parameter
      addRequestParameter("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
      //Add assertion
      addRequestParameter("assertion", constructJWTAssertion(creds));
      LoggingUtil.debug(BUILDER_CLASS, "Added grant and assertion", null);
      
      //optionally add basic header
      if (Util.isNotNullOrEmpty(credentials.getClientId()) && Util.isNotNullOrEmpty(credentials.getClientSecret())) {
        if(Util.isEmpty(headers) || Util.isEmpty(headers.get("Authorization"))) {
          addBasicAuthorizationHeader(credentials.getClientId(), credentials.getClientSecret());
          LoggingUtil.debug(BUILDER_CLASS, "Authorization header missing. Adding one explicitly.", null);
        }
      }
      LoggingUtil.exiting(BUILDER_CLASS, "build", null, null);
    }

    @Override
    protected void validate() throws Exception {
      LoggingUtil.entering(BUILDER_CLASS, "bvalidateuild", null);
      //Check if credentials are of correct type
      if (!(credentials instanceof JwtGrantCredentials)) {
        throw new Exception(
            "Credentials of type " + JwtGrantCredentials.class.getSimpleName() + " required. Found " + (credentials == null ? "null" : credentials.getClass().getSimpleName()));
      }
      
      JwtGrantCredentials creds = (JwtGrantCredentials)credentials;
      
      if(JWT_LOGGER.isDebugEnabled()) {
        JWT_LOGGER.debug("Token URL :" + tokenUrl);
        JWT_LOGGER.debug("Credentials :" + creds.toString());
      }

      //check url
      if (Util.isEmpty(tokenUrl)) {
        throw new Exception("Token url is missing!");
      }

      // Issuer, subject, audience, expiry, key, password and alg are only logged at debug level
      // when missing, so validation passes without them. Even so, constructJWTAssertion needs the
      // expiry, the key and the alg header to produce an assertion.
      if(Util.isNullOrEmpty(creds.getIssuer())) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: issuer (iss)", null);
      }
      
      if(Util.isNullOrEmpty(creds.getSubject())) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: subject (sub)", null);
      }
      
      if(Util.isNullOrEmpty(creds.getAudience())) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: audience (aud)", null);
      }
      
      if(Util.isNullOrEmpty(creds.getAssertionExpiry())) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: expiry (exp)", null);
      }

      if(Util.isNullOrEmpty(creds.getPrivateKey())) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: private key", null);
      }
      
      if(Util.isNullOrEmpty(creds.getPrivateKeyPassword())) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: private key password", null);
      }

      if(Util.isNullOrEmpty(creds.getHeader().get("alg"))) {
        LoggingUtil.debug(BUILDER_CLASS, "Missing credentials: algorithm (alg)", null);
      }
        
      LoggingUtil.exiting(BUILDER_CLASS, "validate", null, null);
    }
    
    /**
     * Decrypts private key using password.
     * @param privateKey private key in PEM string format, optionally encrypted.
     * @param privateKeyPassword password to decrypt key.
     * @return returns decrypted private key.
     */
    protected PrivateKey decryptPrivateKey(String privateKey, String privateKeyPassword) throws Exception {
      LoggingUtil.entering(BUILDER_CLASS, "decryptPrivateKey", null);
      PrivateKey decryptedPrivateKey = null;
      try {
        // PEMParser returns the first PEM object in the string. readObject gives null when it
        // finds none, and that case is turned into an IOException so the catch below reports it
        // with the common message.
        PEMParser keyReader = new PEMParser(new StringReader(privateKey));
        Object keyPair = keyReader.readObject(); 
        keyReader.close();
        LoggingUtil.debug(BUILDER_CLASS, "Key read completed", null);
        
        if(keyPair == null) {
          throw new IOException("");
        }
        
        //Check if key pair is encrypted
        if (keyPair instanceof PEMEncryptedKeyPair) {
          LoggingUtil.debug(BUILDER_CLASS, "Found PEMEncryptedKeyPair", null);        
          JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder();
          PEMDecryptorProvider decryptionProvider = builder.build(privateKeyPassword.toCharArray());
          keyPair = ((PEMEncryptedKeyPair)keyPair).decryptKeyPair(decryptionProvider);
        }
        LoggingUtil.debug(BUILDER_CLASS, "Found Unencrypted private key", null);
        // An unencrypted PKCS#8 key is read as key info directly; otherwise the PEM is expected to hold a key pair.
        PrivateKeyInfo keyInfo = (keyPair instanceof PrivateKeyInfo) ? (PrivateKeyInfo)keyPair : ((PEMKeyPair)keyPair).getPrivateKeyInfo();
        // JcaPEMKeyConverter turns the ASN.1 key info into a JCA PrivateKey. A PEM object other
        // than PrivateKeyInfo or PEMKeyPair fails the cast above with ClassCastException, which
        // the IOException handler does not wrap.
        decryptedPrivateKey = new JcaPEMKeyConverter().getPrivateKey(keyInfo);
      }catch (IOException e) {
        throw new Exception("Error extracting private key, please check password and data." + e.getMessage(), e);
      } 
      // The key is masked as ***** in the exit log, so the key itself is not logged.
      LoggingUtil.exiting(BUILDER_CLASS, "decryptPrivateKey", null, "*****");
      return decryptedPrivateKey;
    }

    /**
     * Constructs JWT assertion.
     * @param creds contains various claims and headers.
     * @return constructed assertion token.
     * @throws Exception
     */
    protected String constructJWTAssertion(JwtGrantCredentials creds) throws Exception {
      LoggingUtil.exiting(BUILDER_CLASS, "constructJWTAssertion", null, "*****");
      //Create claims
      JwtClaims claims = new JwtClaims();
      if(Util.isNotNullOrEmpty(creds.getIssuer())) {
        claims.setIssuer(creds.getIssuer());
      }
        
      String[] audiences = null;
      ArrayList<String> audiencesList = null;    
      // The audience string is comma separated. Parts rejected by Util.isNotNullOrEmpty are
      // dropped, and aud is set only when at least one part remains.
      if(Util.isNotNullOrEmpty(creds.getAudience())) {
        audiences = creds.getAudience().split(",");
        audiencesList = (ArrayList<String>) Arrays.asList(audiences).stream().filter(aud -> Util.isNotNullOrEmpty(aud)).collect(Collectors.toList());
      }
      
      if(audiencesList != null && !audiencesList.isEmpty()) {
        claims.setAudience(audiencesList);
      }
        
      // Expiry is minutes from now and may be fractional: "5" gives exp = now + 300 seconds and
      // "0.5" gives now + 30 seconds. A null or non-numeric value throws here.
      claims.setExpirationTimeMinutesInTheFuture(Float.parseFloat(creds.getAssertionExpiry()));
      
      if(Util.isNotNullOrEmpty(creds.getSubject())) {
        claims.setSubject(creds.getSubject());
      }
      
      // A jti value sets the length in bytes of a randomly generated id, so "16" gives a random
      // 16-byte jti, and an empty value uses the library's default length. The key is then removed
      // so the copy loop below does not replace the generated id with the raw value.
      if(creds.getPayload().containsKey("jti")) {
        String jti = creds.getPayload().get("jti");
        if(Util.isNotNullOrEmpty(jti)) {
          claims.setGeneratedJwtId(Integer.valueOf(jti));
        }else {
          claims.setGeneratedJwtId();
        }
        creds.getPayload().remove("jti");
      }
      
      // A non-empty iat is read as epoch milliseconds, and an empty one means now. Like jti, it is
      // removed before the generic copy.
      if(creds.getPayload().containsKey("iat")) {
        String iat = creds.getPayload().get("iat");
          if (Util.isNotNullOrEmpty(iat)) {
            claims.setIssuedAt(NumericDate.fromMilliseconds(Long.valueOf(iat)));
          } else {
            claims.setIssuedAtToNow();
          }
        creds.getPayload().remove("iat");
      }
      
      // nbf is given in minutes before now, so "2" sets nbf = now − 120 seconds. It is removed
      // whether or not it was present, so even an empty nbf is never copied as a plain claim.
      String nbf = creds.getPayload().get("nbf");
      if(Util.isNotNullOrEmpty(nbf)) {
        claims.setNotBeforeMinutesInThePast(Float.parseFloat(nbf));
      }
      creds.getPayload().remove("nbf");
      
      LoggingUtil.debug(BUILDER_CLASS, "Populating additional claims from payload", null);
      //add additional claims
      Iterator<Entry<String,String>> additionalClaims = creds.getPayload().entrySet().iterator();
      while(additionalClaims.hasNext()) {
        Entry<String,String> entry = additionalClaims.next();
        claims.setClaim(entry.getKey(), entry.getValue());
      } 
      //Build the assertion
      JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      // The signing key comes from the PEM in the credentials, while the signature algorithm comes
      // only from the alg entry of the header map copied below.
      jws.setKey(decryptPrivateKey(creds.getPrivateKey(), creds.getPrivateKeyPassword()));
      //add additional headers
      LoggingUtil.debug(BUILDER_CLASS, "Populating JsonWebSignature headers", null);
      // All header map entries, alg included, are set on the JWS, and setHeader replaces a header
      // of the same name.
      Iterator<Entry<String,String>> additionalHeaders = creds.getHeader().entrySet().iterator();
      while(additionalHeaders.hasNext()) {
        Entry<String,String> entry = additionalHeaders.next();
        jws.setHeader(entry.getKey(), entry.getValue());
      }

      String assertion = null;
      try {
        // Compact serialization signs the payload and yields header.payload.signature in
        // base64url. A JoseException from this step is wrapped with its message.
        assertion = jws.getCompactSerialization();
      } catch (JoseException e) {
        throw new Exception("Error in serializing tokens. "+e.getMessage(), e);
      }
      LoggingUtil.exiting(BUILDER_CLASS, "constructJWTAssertion", null, "*****");
      return assertion;
    }
  }
}
