/*
 * Supplies a token map for custom authentication by reusing the JSON token cached in the
 * application attributes under "custom_auth_token_info", or, when nothing is cached or a refresh
 * is forced, by running the configured endpoints through the request orchestrator and taking the
 * first result. Each token entry is copied into the application attributes. The serialized map is
 * written to both the attributes and the connector state when it differs from the cached text.
 * Token values are registered with the log context as sensitive before anything is logged.
 */
package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.List;
import java.util.Map;

/**
 * Authentication provider for Custom Auth.
 */
public class CustomAuthenticationProvider extends RetryableAuthentication<Map<String, Object>> {
    private static final Class<CustomAuthenticationProvider> CLASS = CustomAuthenticationProvider.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    /**
     * Constructor.
     *
     * @param applicationAttributes Application attributes.
     * @param connectorStateToUpdate Connector state to update.
     * @param rOV2 Request Orchestrator.
     * @param customAuthEndpoints Custom Auth Endpoints.
     */
    public CustomAuthenticationProvider(final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate, final RequestOrchestratorV2 rOV2,
            final List<EndpointConfig> customAuthEndpoints) {
        // Delegates with forceRefresh false, so a cached token is reused whenever one parses.
        this(applicationAttributes, connectorStateToUpdate, rOV2, customAuthEndpoints, false);
    }
    private List<EndpointConfig> customAuthEndpoints;
    private RequestOrchestratorV2 customAuthRequestExecutor;

    /**
     * Constructor.
     *
     * @param applicationAttributes Application attributes.
     * @param connectorStateToUpdate Connector state to update.
     * @param rOV2 Request Orchestrator.
     * @param customAuthEndpoints Custom Auth Endpoints.
     * @param forceRefresh True to force a refresh.
     */
    public CustomAuthenticationProvider(final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate, final RequestOrchestratorV2 rOV2,
            final List<EndpointConfig> customAuthEndpoints, final boolean forceRefresh) {
        super(applicationAttributes, connectorStateToUpdate, forceRefresh);
        this.customAuthRequestExecutor = rOV2;
        this.customAuthEndpoints = customAuthEndpoints;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> authenticate() {
        List<Map<String, Object>> oauth2TokenInfoList = null;
        Map<String, Object> tokenInfo = null;
        // The cached value is marked sensitive before any debug output can include it.
        String existingTokenInfo = (String) applicationAttributes.get("custom_auth_token_info");
        LogContext.addSensitiveValue(existingTokenInfo);
        if (!Util.isEmpty(existingTokenInfo)) {
            LOGGER.debug("Attempting to deserialize token info...");
            tokenInfo = (Map<String, Object>) JsonUtil.parseJson(existingTokenInfo, null);
        }
        // A fetch happens when the cache was absent or unparseable, or when a refresh is forced.
        if (tokenInfo == null || isForceRefresh()) {
            LOGGER.debug("Generating new token...");
            try {
                // The orchestrator result is treated as a list of maps. If it is null or empty,
                // tokenInfo keeps its prior value: null, or the parsed cached map under a forced
                // refresh.
                oauth2TokenInfoList = (List) customAuthRequestExecutor.process(customAuthEndpoints, null, null);
            } catch (WebServicesSdkException ex) {
                throw ex;
            } catch (CloneNotSupportedException ex) {
                // Wraps the checked clone failure so callers only ever see WebServicesSdkException
                // from this method.
                throw new WebServicesSdkException(ex);
            }
            if (!Util.isEmpty(oauth2TokenInfoList)) {
                tokenInfo = oauth2TokenInfoList.get(0);
            }
        }
        if (tokenInfo != null) {
            for (Map.Entry<String, Object> entry : tokenInfo.entrySet()) {
                LogContext.addSensitiveValue(entry.getValue());
                // Each token field also becomes a top-level attribute under its own key.
                applicationAttributes.put(entry.getKey(), entry.getValue());
            }
            String newOauthTokenInfo = JsonUtil.toJson(tokenInfo);
            LogContext.addSensitiveValue(newOauthTokenInfo);
            // Connector state is only updated when the serialized token differs from the cached
            // text.
            if (!newOauthTokenInfo.equals(existingTokenInfo)) {
                applicationAttributes.put("custom_auth_token_info", newOauthTokenInfo);
                connectorStateToUpdate.put("custom_auth_token_info", newOauthTokenInfo);
            }
            LogContext.addSensitiveValue(newOauthTokenInfo);
        }
        // Effectively final copy for the logging supplier
        final Map<String, Object> tokenValueForLogging = tokenInfo;
        // The token is logged only when the isDevelopmentMode attribute is truthy, and the
        // supplier defers building the message.
        if (Util.otob(applicationAttributes.get("isDevelopmentMode"))) {
            LOGGER.debug("Token information generated: {0}", () -> tokenValueForLogging);
        }
        // Null when nothing was cached and the endpoints returned no entries.
        return tokenInfo;
    }

    @Override
    public Map<String, Object> reauthenticate() {
        // Dropping the cache makes the following authenticate call fetch from the endpoints
        // without needing forceRefresh.
        applicationAttributes.remove("custom_auth_token_info");
        return authenticate();
    }
}
