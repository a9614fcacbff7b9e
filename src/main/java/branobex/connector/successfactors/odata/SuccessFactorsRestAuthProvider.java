package branobex.connector.successfactors.odata;

import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;

/**
 *  This class holds or fetches the token and overrides the authenticate method.
 *   It does a double-checked locking on fetching the token value so it can re-use them until the reauthenticate method is used.
 */
public class SuccessFactorsRestAuthProvider extends RetryableAuthentication<String> {

    private final Object mutex;
    private final SuccessFactorsOauthToken oauthToken;
    private final Map<String, Object> applicationAttributes;

    public SuccessFactorsRestAuthProvider(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate, Map<String, String> sfConfigMap) {
        super(applicationAttributes, connectorStateToUpdate);
        this.mutex = new Object();
        this.applicationAttributes = applicationAttributes;
        this.oauthToken = new SuccessFactorsOauthToken(sfConfigMap);
    }

    // Volatile so the unsynchronized read in authenticate sees a token set by another thread.
    private volatile String cachedTokenValue;

    @Override
    @SensitiveTraceReturn
    public String authenticate() throws WebServicesSdkAuthException {
        // Reads the volatile field once, so this call returns the same token it checked even if
        // reauthenticate clears the field meanwhile.
        String accesstoken = cachedTokenValue;
        if(accesstoken==null) {
            synchronized (mutex) {
                // Checks again under the lock, so threads that waited reuse the token the first
                // thread fetched instead of fetching again.
                if (cachedTokenValue == null) {
                    try {
                        accesstoken = oauthToken.getAccessToken(oauthToken.getSAMLAssertion());
                        cachedTokenValue = accesstoken;
                    } catch (Exception ex) {
                        // On failure the cache stays null, so the next call tries the fetch again.
                        throw new WebServicesSdkAuthException(ex.getMessage(), ex);
                    }
                    applicationAttributes.put("accesstoken", "Bearer " + accesstoken);
                } else {
                    accesstoken = cachedTokenValue;
                }
            }
        }
        // Runs on every path, so the returned token is always masked in logs.
        LogContext.addSensitiveValue(accesstoken);

        return accesstoken;
    }

    @Override
    @SensitiveTraceReturn
    public String reauthenticate() {
        if(cachedTokenValue!=null){
            synchronized (mutex) {
                if (cachedTokenValue != null) {
                    cachedTokenValue = null;
                }
            }
        }
        // Fetches a new token unless another thread already refilled the cache after the clear.
        return authenticate();
    }
}
