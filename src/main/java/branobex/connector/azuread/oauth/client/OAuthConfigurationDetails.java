/*
 * Holds fifteen String settings for an OAuth client, such as client credentials, endpoint URLs,
 * scope, refresh token, key and certificate text, user credentials, a SAML request and tenant
 * identifiers, as plain mutable properties with no validation. The constructor and each of the
 * thirty getters and setters run the same tracing sequence: build a JoinPoint from a prebuilt
 * static part, report entry, read or write one field, report exit, and on any Throwable report it
 * and rethrow it unchanged. The static parts and the single ConnectorTracingAspect instance are
 * shared by all instances and are created once in the static initializer. That initializer must
 * build the join points and the aspect before it asks the aspect to set up its logger. Apart from
 * these statics, instances share no state; every field starts null and each setter stores whatever
 * it receives.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A mutable holder whose properties are independent strings; nothing here checks format, emptiness
 * or consistency, or requires any two of them to be set together.
 */
public class OAuthConfigurationDetails {
    /**
     * Each property starts as null and is touched only by its own getter and setter pair below; no
     * method reads or writes more than one property.
     */
    private String clientID;
    private String clientSecret;
    private String domain;
    private String tokenURL;
    private String scope;
    private String refreshToken;
    /**
     * Key material and its password are kept as separate plain strings; this class never parses,
     * decodes or combines them.
     */
    private String privateKey;
    private String privateKeyPassword;
    private String certificate;
    private String authURL;
    private String username;
    private String password;
    private String samlRequest;
    /**
     * tenantId and resourceTenantId are stored independently; setting one never fills in or
     * changes the other.
     */
    private String tenantId;
    private String resourceTenantId;

    /** AspectJ **/
    private transient static ConnectorTracingAspect tracingAspectInstance;
    /**
     * Each traced member has one static part, shared by every instance; Factory.makeJP pairs it
     * with the current object and arguments on each call. All of these stay null until
     * initJoinPoints runs in the static initializer.
     */
    private static JoinPoint.StaticPart constructorJoinPoint;
    private static JoinPoint.StaticPart getClientIDJoinPoint;
    private static JoinPoint.StaticPart setClientIDJoinPoint;
    private static JoinPoint.StaticPart getClientSecretJoinPoint;
    private static JoinPoint.StaticPart setClientSecretJoinPoint;
    private static JoinPoint.StaticPart getDomainJoinPoint;
    private static JoinPoint.StaticPart setDomainJoinPoint;
    private static JoinPoint.StaticPart getTokenURLJoinPoint;
    private static JoinPoint.StaticPart setTokenURLJoinPoint;
    private static JoinPoint.StaticPart getScopeJoinPoint;
    private static JoinPoint.StaticPart setScopeJoinPoint;
    private static JoinPoint.StaticPart getRefreshTokenJoinPoint;
    private static JoinPoint.StaticPart setRefreshTokenJoinPoint;
    private static JoinPoint.StaticPart getPrivateKeyJoinPoint;
    private static JoinPoint.StaticPart setPrivateKeyJoinPoint;
    private static JoinPoint.StaticPart getPrivateKeyPasswordJoinPoint;
    private static JoinPoint.StaticPart setPrivateKeyPasswordJoinPoint;
    private static JoinPoint.StaticPart getCertificateJoinPoint;
    private static JoinPoint.StaticPart setCertificateJoinPoint;
    private static JoinPoint.StaticPart getAuthURLJoinPoint;
    private static JoinPoint.StaticPart setAuthURLJoinPoint;
    private static JoinPoint.StaticPart getUsernameJoinPoint;
    private static JoinPoint.StaticPart setUsernameJoinPoint;
    private static JoinPoint.StaticPart getPasswordJoinPoint;
    private static JoinPoint.StaticPart setPasswordJoinPoint;
    private static JoinPoint.StaticPart getSamlRequestJoinPoint;
    private static JoinPoint.StaticPart setSamlRequestJoinPoint;
    private static JoinPoint.StaticPart getTenantIdJoinPoint;
    private static JoinPoint.StaticPart setTenantIdJoinPoint;
    private static JoinPoint.StaticPart getResourceTenantIdJoinPoint;
    private static JoinPoint.StaticPart setResourceTenantIdJoinPoint;
    /**
     * Describes class initialization rather than a member; it is used once, when it is handed to
     * initLogger during static initialization.
     */
    private static JoinPoint.StaticPart staticInitializationJoinPoint;

    /**
     * Creates a new instance of OAuthConfigurationDetails
     */
    public OAuthConfigurationDetails() {
        // Object's constructor runs first, as Java requires, so construction is traced only after
        // the object exists.
        super();
        // There are no arguments, so the join point carries only this, passed as both the
        // executing object and the target.
        final JoinPoint jp = Factory.makeJP(OAuthConfigurationDetails.constructorJoinPoint, this, this);
        try
        {
            // Entry and exit are reported back to back because the constructor does no other work,
            // and all fields stay null.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(jp);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(jp);
            // The explicit return keeps the normal path separate, so the catch below sees only
            // failures raised by the two trace calls.
            return;
        } catch(Throwable throwable) {
            // Any Throwable, including one thrown by the trace calls themselves, is reported and
            // then rethrown as the same object. Because the try block can only throw unchecked
            // exceptions and errors, Java's precise rethrow lets this compile without a throws
            // clause.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the client ID
     */
    public String getClientID() {
        // A new JoinPoint is built on every call and nothing is cached per instance, so each read
        // pays the full tracing cost.
        final JoinPoint jp = Factory.makeJP(OAuthConfigurationDetails.getClientIDJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // The field is copied into a local first, so the value reported to traceMethodExit is
            // exactly the one returned, even if another thread writes the field in between.
            String retValue= clientID;
            // The returned value is passed on to the aspect; before setClientID has been called,
            // that value is null.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            // Failures are reported with the same join point that was used on entry, so the aspect
            // can pair the two, and the caller then receives the original Throwable.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param clientID the client ID to set
     */
    public void setClientID(String clientID) {
        // The static part is reached through this, which Java resolves to the static field, so the
        // result matches the class-qualified form in getClientID. The new value is the join
        // point's single argument, so traceMethodEntry sees it before it is stored.
        final JoinPoint jp = Factory.makeJP(this.setClientIDJoinPoint,this, this, clientID);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // No null, empty or format check is made; the value replaces any earlier one.
            this.clientID = clientID;
            // The setters are void, so null is reported as the exit value.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the client secret
     */
    public String getClientSecret() {
        // Same sequence as every getter: entry, read, exit, return. If traceMethodEntry throws,
        // the field is never read.
        final JoinPoint jp = Factory.makeJP(this.getClientSecretJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // This returns null until setClientSecret has stored a value.
            String retValue= clientSecret;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param clientSecret the client secret to set
     */
    public void setClientSecret(String clientSecret) {
        // The join point's argument array holds the new secret, so entry tracing sees it before
        // the assignment.
        final JoinPoint jp = Factory.makeJP(this.setClientSecretJoinPoint,this, this, clientSecret);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // The assignment happens only after traceMethodEntry returns normally; if entry
            // tracing throws, the previous value stays in place.
            this.clientSecret = clientSecret;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        // This returns the last value passed to setDomain, or null if setDomain has never been
        // called.
        final JoinPoint jp = Factory.makeJP(this.getDomainJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue= domain;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(String domain) {
        // If setDomain is called twice, only the last value is kept; no earlier value is retained
        // anywhere.
        final JoinPoint jp = Factory.makeJP(this.setDomainJoinPoint, this, this, domain);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // This is a plain field write with no synchronization; it is ordered only by whatever
            // happens-before the caller sets up.
            this.domain = domain;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the tokenURL
     */
    public String getTokenURL() {
        // The URL is held as raw text and never parsed here, so a malformed value is returned
        // exactly as it was stored.
        final JoinPoint jp = Factory.makeJP(this.getTokenURLJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = tokenURL;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param tokenURL the tokenURL to set
     */
    public void setTokenURL(String tokenURL) {
        // The string is stored as given, with no trimming or URL validation.
        final JoinPoint jp = Factory.makeJP(this.setTokenURLJoinPoint, this, this, tokenURL);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // If traceMethodExit throws after this assignment, the new value stays stored even
            // though the caller sees an exception.
            this.tokenURL = tokenURL;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the scope
     */
    public String getScope() {
        // The scope is one string; this class does not split it into separate values.
        final JoinPoint jp = Factory.makeJP(this.getScopeJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue= scope;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param scope the scope to set
     */
    public void setScope(String scope) {
        // An empty string is stored as it is and is distinct from null when read back.
        final JoinPoint jp = Factory.makeJP(this.setScopeJoinPoint, this, this, scope);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.scope = scope;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the refreshToken
     */
    public String getRefreshToken() {
        // No expiry or freshness is tracked; the getter returns whatever setRefreshToken stored
        // last.
        final JoinPoint jp = Factory.makeJP(this.getRefreshTokenJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = refreshToken;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param refreshToken the refreshToken to set
     */
    public void setRefreshToken(String refreshToken) {
        // The new token is carried as the join point's argument in the same way as every other
        // setter's value.
        final JoinPoint jp = Factory.makeJP(this.setRefreshTokenJoinPoint, this, this, refreshToken);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // The old token is overwritten in place, and no earlier value is kept.
            this.refreshToken = refreshToken;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the privateKey
     */
    public String getPrivateKey() {
        // The key is returned exactly as stored; nothing here checks that it pairs with
        // privateKeyPassword or certificate.
        final JoinPoint jp = Factory.makeJP(this.getPrivateKeyJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = privateKey;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param privateKey the privateKey to set
     */
    public void setPrivateKey(String privateKey) {
        // Setting the key does not clear or change the stored password or certificate.
        final JoinPoint jp = Factory.makeJP(this.setPrivateKeyJoinPoint, this, this, privateKey);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.privateKey = privateKey;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the privateKeyPassword
     */
    public String getPrivateKeyPassword() {
        // This returns null until setPrivateKeyPassword is called, whatever the state of
        // privateKey.
        final JoinPoint jp = Factory.makeJP(this.getPrivateKeyPasswordJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = privateKeyPassword;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param privateKeyPassword the privateKeyPassword to set
     */
    public void setPrivateKeyPassword(String privateKeyPassword) {
        // The password is kept apart from the key it belongs to; the two setters can be called in
        // either order.
        final JoinPoint jp = Factory.makeJP(this.setPrivateKeyPasswordJoinPoint, this, this, privateKeyPassword);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.privateKeyPassword = privateKeyPassword;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the certificate
     */
    public String getCertificate() {
        // The certificate text is returned without any parsing or validation.
        final JoinPoint jp = Factory.makeJP(this.getCertificateJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = certificate;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param certificate the certificate to set
     */
    public void setCertificate(String certificate) {
        // The argument array passed to makeJP lets the aspect see the certificate text on entry.
        final JoinPoint jp = Factory.makeJP(this.setCertificateJoinPoint, this, this, certificate);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.certificate = certificate;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the authURL
     */
    public String getAuthURL() {
        // This returns the stored string unchanged, or null if setAuthURL has never been called.
        final JoinPoint jp = Factory.makeJP(this.getAuthURLJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = authURL;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param authURL the authURL to set
     */
    public void setAuthURL(String authURL) {
        // The value is stored as given; this class never builds or checks a URL from it.
        final JoinPoint jp = Factory.makeJP(this.setAuthURLJoinPoint, this, this, authURL);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.authURL = authURL;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the username
     */
    public String getUsername() {
        // This reads only username; password is a separate property with its own pair of methods.
        final JoinPoint jp = Factory.makeJP(this.getUsernameJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = username;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        // No normalisation, such as case folding or trimming, is applied before the value is
        // stored.
        final JoinPoint jp = Factory.makeJP(this.setUsernameJoinPoint, this, this, username);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.username = username;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the password
     */
    public String getPassword() {
        // This returns the stored password string, or null if none has been set.
        final JoinPoint jp = Factory.makeJP(this.getPasswordJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = password;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        // The string is stored as given; an empty password is kept and read back as empty, not as
        // null.
        final JoinPoint jp = Factory.makeJP(this.setPasswordJoinPoint, this, this, password);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.password = password;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the samlRequest
     */
    public String getSamlRequest() {
        // The request is held as opaque text; this class neither encodes nor decodes it.
        final JoinPoint jp = Factory.makeJP(this.getSamlRequestJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = samlRequest;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param samlRequest the samlRequest to set
     */
    public void setSamlRequest(String samlRequest) {
        // The new value replaces any earlier request text in full.
        final JoinPoint jp = Factory.makeJP(this.setSamlRequestJoinPoint, this, this, samlRequest);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.samlRequest = samlRequest;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the tenantId
     */
    public String getTenantId() {
        // This returns the last value given to setTenantId; it never falls back to
        // resourceTenantId.
        final JoinPoint jp = Factory.makeJP(this.getTenantIdJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = tenantId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param tenantId the tenantId to set
     */
    public void setTenantId(String tenantId) {
        // Each call builds its own JoinPoint, so this method keeps no state between calls beyond
        // the field itself.
        final JoinPoint jp = Factory.makeJP(this.setTenantIdJoinPoint, this, this, tenantId);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.tenantId = tenantId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @return the resourceTenantId
     */
    public String getResourceTenantId() {
        // This returns null until setResourceTenantId is called, even when tenantId is set.
        final JoinPoint jp = Factory.makeJP(this.getResourceTenantIdJoinPoint, this,this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String retValue = resourceTenantId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, retValue);
            return retValue;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /**
     * @param resourceTenantId the resourceTenantId to set
     */
    public void setResourceTenantId(String resourceTenantId) {
        // This is the last traced setter; its static part is created last in initJoinPoints, just
        // before the static-initialization part.
        final JoinPoint jp = Factory.makeJP(this.setResourceTenantIdJoinPoint, this, this, resourceTenantId);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            this.resourceTenantId = resourceTenantId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
            return;
        } catch(Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, throwable);
            throw throwable;
        }
    }

    /** AOP Related methods **/
    /**
     * this method will simply handle the returning of the aspect instance
     * @return tracingAspectInstance
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // This returns the shared static instance set in the static initializer. Any call made
        // before that assignment would get null, which is why the logger is set up only after the
        // aspect exists.
        return tracingAspectInstance;
    }

    /**
     * create the join points for the methods to be aspectized
     */
    private static void initJoinPoints() {
        // The Factory is bound to this class and a source file name, and each of its makeSJP calls
        // builds one immutable static part.
        final Factory _factory = new Factory("OAuthConfigurationDetails.java", OAuthConfigurationDetails.class);
        //initializing the join points
        constructorJoinPoint = _factory.makeSJP(JoinPoint.CONSTRUCTOR_EXECUTION, _factory.makeConstructorSig("1", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails","", "", ""), 8);
        // The static parts are created in an order unrelated to field or method order. Each one is
        // tied to its accessor only through the field that the accessor's makeJP call reads, so a
        // new or renamed accessor needs its own field and its own line here.
        setClientIDJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setClientID", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "clientID", "", "void"), 36);
        // Getter signatures have no parameter types or names and return java.lang.String; setter
        // signatures list java.lang.String and the parameter name and return void.
        getClientIDJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getClientID", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 29);
        setClientSecretJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setClientSecret", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "clientSecret", "", "void"), 50);
        getClientSecretJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getClientSecret", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 43);
        getDomainJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getDomain", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 57);
        setDomainJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setDomain", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "domain", "", "void"), 64);
        getTokenURLJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getTokenURL", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 71);
        setTokenURLJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setTokenURL", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "tokenURL", "", "void"), 78);
        getScopeJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getScope", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 85);
        setScopeJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setScope", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "scope", "", "void"), 92);
        getRefreshTokenJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getRefreshToken", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 99);
        setRefreshTokenJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setRefreshToken", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "refreshToken", "", "void"), 106);
        getPrivateKeyJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getPrivateKey", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 113);
        setPrivateKeyJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setPrivateKey", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "privateKey", "", "void"), 120);
        getPrivateKeyPasswordJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getPrivateKeyPassword", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 127);
        setPrivateKeyPasswordJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setPrivateKeyPassword", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "privateKeyPassword", "", "void"), 134);
        getCertificateJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getCertificate", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 141);
        setCertificateJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setCertificate", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "certificate", "", "void"), 148);
        getAuthURLJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getAuthURL", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 155);
        setAuthURLJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setAuthURL", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "authURL", "", "void"), 162);
        getUsernameJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getUsername", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 169);
        setUsernameJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setUsername", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "username", "", "void"), 176);
        getPasswordJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getPassword", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 183);
        setPasswordJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setPassword", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "password", "", "void"), 190);
        getSamlRequestJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getSamlRequest", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 197);
        setSamlRequestJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setSamlRequest", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "samlRequest", "", "void"), 204);
        getTenantIdJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getTenantId", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 211);
        setTenantIdJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setTenantId", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "tenantId", "", "void"), 218);
        getResourceTenantIdJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "getResourceTenantId", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "", "", "", "java.lang.String"), 225);
        setResourceTenantIdJoinPoint = _factory.makeSJP(JoinPoint.METHOD_EXECUTION, _factory.makeMethodSig("1", "setResourceTenantId", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails", "java.lang.String", "resourceTenantId", "", "void"), 232);

        // An initializer signature is used here instead of a method signature, because this part
        // stands for the class's static initialization.
        staticInitializationJoinPoint = _factory.makeSJP(JoinPoint.STATICINITIALIZATION, _factory.makeInitializerSig("8", "branobex.connector.azuread.oauth.client.OAuthConfigurationDetails"), 0);
    }

    static{
        // This must run first: every traced call needs its static part in place, and initLogger
        // below needs staticInitializationJoinPoint.
        initJoinPoints();
        // The aspect instance is keyed by the fully qualified class name; from here on,
        // localAspectOf returns a non-null instance.
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.oauth.client.OAuthConfigurationDetails");
        // The logger is set up last because it needs both the aspect and the static part. If this
        // line ran before the assignment above, localAspectOf would return null, causing a
        // NullPointerException that would surface as ExceptionInInitializerError.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitializationJoinPoint);
    }
    /** END AOP Related methods **/
}
