/*
 * Builds a signed JWT assertion for the JWT bearer grant from the given credentials. Issuer,
 * audience, expiry and subject are set first. Then the reserved payload keys jti, iat and nbf are
 * set and taken out of the credentials' own payload map, which this call changes. The remaining
 * payload entries become string claims, and the token is signed with the decrypted private key and
 * returned in compact form.
 */
package branobex.connector.salesforce;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.oauth2.client.OAuth2JwtClient;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

public class ForceJwtClient extends OAuth2JwtClient.OAuth2JwtBuilder {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ForceJwtClient.class);

    public ForceJwtClient() {
        super(false);
    }

    @Override
    protected String constructJWTAssertion(JwtGrantCredentials credentials) throws Exception {
        _log.info(() ->{return "constructing JWTAssertion";});

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(credentials.getIssuer());

        // The audience is split on commas without trimming, so "a, b" yields the entries "a" and "
        // b".
        String[] salesAdmn = credentials.getAudience().split(",");
        claims.setAudience(new ArrayList<>(Arrays.asList(salesAdmn)));
        // Expiry is given in minutes as a float: "3" sets exp to now plus 180 seconds, and "0.5"
        // sets it to now plus 30 seconds.
        claims.setExpirationTimeMinutesInTheFuture(Float.parseFloat(credentials.getAssertionExpiry()));
        claims.setSubject(credentials.getSubject());

        // Reserved claims from the payload are applied explicitly and then removed,
        // so that they are not copied again with the additional claims below.
        if(credentials.getPayload().containsKey("jti")) {
            String jtiString = credentials.getPayload().get("jti");
            // A non-empty jti must parse as an Integer; an empty value gets a generated id
            // instead.
            if(Util.isNotNullOrEmpty(jtiString))
                claims.setGeneratedJwtId(Integer.valueOf(jtiString));
            else
                claims.setGeneratedJwtId();
            credentials.getPayload().remove("jti");
        }

        if(credentials.getPayload().containsKey("iat")){
            // iat is read as epoch milliseconds, so "1700000000000" gives 1700000000 seconds.
            String issuedAtString = credentials.getPayload().get("iat");
            if(Util.isNotNullOrEmpty(issuedAtString))
                claims.setIssuedAt(NumericDate.fromMilliseconds(Long.valueOf(issuedAtString)));
            else
                claims.setIssuedAtToNow();
            credentials.getPayload().remove("iat");
        }

        // Unlike iat, nbf is minutes back from now: "2" means valid from two minutes ago.
        String nbf = credentials.getPayload().get("nbf");
        if(Util.isNotNullOrEmpty(nbf))
            claims.setNotBeforeMinutesInThePast(Float.parseFloat(nbf));
        credentials.getPayload().remove("nbf");

        _log.info(() ->{return "Populating additional claims from payload";});
        for(Map.Entry<String, String> claim : credentials.getPayload().entrySet()){
            claims.setClaim(claim.getKey(), claim.getValue());
        }

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(decryptPrivateKey(credentials.getPrivateKey(),
                credentials.getPrivateKeyPassword()));

        _log.info(() ->{return "Populating JsonWebSignature headers";});
        // Every JWS header, the algorithm included, comes from the credentials' header map.
        for(Map.Entry<String, String> header : credentials.getHeader().entrySet()){
            jws.setHeader(header.getKey(), header.getValue());
        }

        String serializedJws;
        try {
            serializedJws = jws.getCompactSerialization();
            return serializedJws;
        } catch (JoseException e) {
            throw new Exception("Error in serializing tokens. " + e.getMessage(), e);
        }
    }
}
