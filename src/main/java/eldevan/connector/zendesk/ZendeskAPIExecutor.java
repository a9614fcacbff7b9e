/*
 * Sends requests to the Zendesk REST API through a shared ExecutionMediator and turns failures
 * into connector exceptions. Each public call builds an endpoint config from the URL, body, method
 * and attribute mapping, adding JSON headers and an authentication provider chosen from the
 * application attributes. The config is then run in a loop that waits and retries on 429 and 503
 * responses, and maps other HTTP and OAuth2 failures through the error handler. Retry limits are
 * read once in the constructor. The mediator lives as long as this object and is released by
 * close.
 */
package eldevan.connector.zendesk;

import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.common.oauth2.OAuth2Exception;
import connector.common.oauth2.common.GrantType;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.errorutil.WebSdkErrorHandler;
import eldevan.tools.Message;

public class ZendeskAPIExecutor {
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZendeskAPIExecutor.class);
    /**
     * The constructor replaces this empty map with the caller's map itself, so later changes to
     * that map are seen by every new authentication provider.
     */
    private Map<String, Object> applicationAttributes = new HashMap<>();
    ExecutionMediator executionMediator;
    private int rateLimitMaxRetryCount;
    private int rateLimitRetryAfter;

    public ZendeskAPIExecutor(Map<String, Object> applicationAttributes) {
        this.applicationAttributes = applicationAttributes;
        executionMediator = new ExecutionMediator(applicationAttributes);
        // Both settings must be Integer objects if present, or the cast fails; without them there
        // are 5 attempts and a 30-second fallback wait.
        rateLimitMaxRetryCount = (Integer) this.applicationAttributes.getOrDefault("rateLimitMaxRetryCount", 5);
        rateLimitRetryAfter = (Integer) this.applicationAttributes.getOrDefault("rateLimitRetryAfterSeconds", 30);
    }

    /*
     * execute request
     */
    public List<Resource> buildAndExecute(String url, String body, String operation, WebServicesSdkConstants.HTTP_METHOD httpMethod, Map<String, String> attributeMapping, String rootElement) {
        EndpointConfig endpointConfig = buildEndpointConfig(url, body, operation, httpMethod, attributeMapping, rootElement);
        List<Resource> response = executeRequest(endpointConfig);
        return response;
    }

    /**
     * Runs the same request without a root path and ignores the mapped resources, returning the
     * raw response text the mediator left on the config.
     */
    public String buildAndExecute(String url, String body, String operation, WebServicesSdkConstants.HTTP_METHOD httpMethod, Map<String, String> attributeMapping) {
        EndpointConfig endpointConfig = buildEndpointConfig(url, body, operation, httpMethod, attributeMapping, null);
        executeRequest(endpointConfig);
        return endpointConfig.getRawResponse().getResponse();
    }

    /*
     * building endpointconfig object
     */
    private EndpointConfig buildEndpointConfig(String url, String body, String operation, WebServicesSdkConstants.HTTP_METHOD httpMethod, Map<String, String> attributeMapping, String rootElement) {
        // The operation name serves as both builder arguments, and headers and authentication are
        // rebuilt on every call, so an attributes change takes effect on the next request.
        return new EndpointConfigBuilder(operation, operation)
                .url(url)
                .httpMethod(httpMethod)
                .headers(prepareHeaders())
                .body(body)
                .attributeMapping(attributeMapping)
                .authenticationProvider(getAuthenticationProvider())
                .rootPath(rootElement)
                .build();
    }

    /*
     * execute request using execution mediator, retrying on rate limit responses
     */
    private List<Resource> executeRequest(EndpointConfig endpointConfig) {
        List<Resource> response = Collections.emptyList();
        // Each pass is one attempt, so the default of 5 allows up to five calls. If the limit is
        // zero or less, nothing is sent and the empty list is returned.
        for (int retryCount = 0; retryCount < rateLimitMaxRetryCount; retryCount++) {
            try {
                response = executionMediator.processEndpoint(endpointConfig, null, null);
                // A successful call ends the loop at once, so only failed attempts lead to another
                // pass.
                break;
            } catch (WebServicesSdkException wse) {
                if (wse.getCause() instanceof HttpException) {
                    final HttpException httpException = (HttpException) wse.getCause();
                    int code = httpException.getErrorCode();
                    // Only these two codes are retried; handleRateLimit either sleeps, letting the
                    // loop try again, or throws on the last allowed attempt.
                    if (code == 429 || code == 503) {
                        Supplier<String> message = () -> MessageFormat.format(new Message("err_msg_zendesk_exceeded_rate_limit").toString(), endpointConfig.getOperationType());
                        handleRateLimit(retryCount, httpException, message);
                    } else {
                        // These codes go to handleCustomException, which can throw a more specific
                        // exception than the generic handler.
                        final int[] codesToOverride = {404, 422, 403};
                        WebSdkErrorHandler.handleError(wse, "Zendesk", wse1 -> handleCustomException(wse), codesToOverride);
                    }
                } else if (wse.getCause() instanceof OAuth2Exception) {
                    // The OAuth2 exception's own cause is wrapped again, so the handler sees the
                    // underlying failure rather than the OAuth2 wrapper.
                    WebServicesSdkException we = new WebServicesSdkException(wse.getCause().getCause());
                    WebSdkErrorHandler.handleError(we, "Zendesk");
                } else {
                    WebSdkErrorHandler.handleError(wse, "Zendesk");
                }
            } catch (Exception e) {
                // Exceptions thrown inside the previous catch block, such as those from
                // handleRateLimit or the error handler, are not caught here and pass out
                // unwrapped.
                throw new ConnectorException(e);
            }
        }
        return response;
    }

    /*
     * Handles error in case of 404, 422 and 403 to throw exceptions.
     */
    private void handleCustomException(WebServicesSdkException wse) {
        // Safe only because this is reached from the branch that has already checked that the
        // cause is an HttpException.
        HttpException httpEx = (HttpException) wse.getCause();
        String errorMsg = httpEx.getMessage();
        int errorCode = httpEx.getErrorCode();

        switch (errorCode) {
            case 404:
                // A 404 whose message lacks the RecordNotFound marker gets the generic handling
                // instead.
                if (errorCode == 404 && errorMsg.contains("RecordNotFound")) {
                    throw new ObjectNotFoundException("Resource not found", null, wse);
                } else {
                    WebSdkErrorHandler.handleError(wse, "Zendesk");
                }
                break;
            case 422:
                // Every 422 becomes an invalid-request error that carries the server message in
                // its detail.
                InvalidRequestException ex = new InvalidRequestException(wse);
                ex.setDetailedError("Request execution failed " + errorMsg);
                ex.setPossibleSuggestion("Ensure that the field values are correct.");
                throw ex;
            case 403:
                // Only the HTTPS-only 403 is reported as a configuration problem; other 403
                // responses go to the generic handler.
                if (errorCode == 403 && errorMsg.contains("This is an HTTPS only API")) {
                    InvalidConfigurationException exception = new InvalidConfigurationException();
                    exception.setDetailedError(MessageFormat.format(new Message("err_msg_zendesk_https_api").toString(), errorCode, errorMsg));
                    exception.setPossibleSuggestion("sugg_msg_zendesk_https_api");
                    throw exception;
                } else {
                    WebSdkErrorHandler.handleError(wse, "Zendesk");
                }
                break;
        }
    }

    /*
     * Sets the request headers.
     */
    private static Map<String, String> prepareHeaders() {
        // A new map is built for each request, so no header state is shared between calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /*
     * Gets authentication provider.
     */
    private AuthenticationProvider<?> getAuthenticationProvider() {
        // Throws a NullPointerException if authenticationType is absent. Basic also needs username
        // and password to be present.
        if("Basic".equals(applicationAttributes.get("authenticationType").toString())) {
            return new BasicAuthentication(applicationAttributes.get("username").toString(),
                    applicationAttributes.get("password").toString());
        } else if("OAuth2".equals(applicationAttributes.get("authenticationType").toString())){
            Map<String, Object> connectorStateToUpdate = new HashMap<>();
            final String grantType = applicationAttributes.get("grant_type").toString();
            // Only the password grant gets a provider here, with client credentials and a scope
            // that defaults to "read write"; any other grant type returns null.
            if (GrantType.PASSWORD.toString().equalsIgnoreCase(grantType)) {
                Map<String, Object> customRequestParameters = new HashMap<>();
                customRequestParameters.put("client_id", applicationAttributes.get("client_id"));
                customRequestParameters.put("client_secret", applicationAttributes.get("client_secret"));
                customRequestParameters.put("scope", applicationAttributes.getOrDefault("scope", "read write"));
                return new OAuth2Authentication(applicationAttributes, connectorStateToUpdate, null, customRequestParameters, null, true);
            }
            return null;
        }
        // Reached for any authentication type other than Basic or OAuth2.
        throw new InvalidRequestException("Invalid grant type", null, null);
    }


    private void handleRateLimit(int count, HttpException e, Supplier<String> message) {
        // The loop index starts at 0, so with a limit of 5 the fifth rate-limited attempt (index
        // 4) throws instead of waiting.
        if (count == rateLimitMaxRetryCount - 1) {
            throw new InvalidRequestException("err_msg_zendesk_transaction_reach");
        }
        Map<String, String> headerMap = e.getResponseHeaders();
        // A Retry-After header, when present, must be numeric. A positive value gets one extra
        // second, so 10 becomes an 11-second wait. A missing header, or zero or less, falls back
        // to the configured default, which is 30 seconds unless set.
        String retryAfterHeader = headerMap == null ? null : headerMap.get("Retry-After");
        // A non-numeric header makes parseInt throw NumberFormatException, which leaves
        // executeRequest unwrapped.
        int retryAfterInSeconds = retryAfterHeader == null ? 0 : Integer.parseInt(retryAfterHeader);
        if (retryAfterInSeconds > 0) {
            retryAfterInSeconds += 1;
        } else {
            retryAfterInSeconds = rateLimitRetryAfter;
        }
        int finalRetryAfterInSeconds = retryAfterInSeconds;
        // The message is built only if the warning is logged. The count is shown from 1, so the
        // first retry logs "Retry count: 1".
        logger.warn(() -> new StringBuilder()
            .append(message.get())
            .append(". Retry count: ")
            .append(count + 1)
            .append(". Retrying after: ")
            .append(finalRetryAfterInSeconds)
            .append(" seconds.")
            .toString());
        try {
            // The wait is converted to milliseconds, so the default of 30 seconds sleeps for 30000
            // ms.
            Thread.sleep(1000 * finalRetryAfterInSeconds);
        } catch (InterruptedException e1) {
            // The interrupt flag is set again before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ConnectorException(e1);
        }
    }

    /**
     * calling close on execution mediator to close the instances that
     * are maintained inside
     */
    public void close() {
        // The check guards against a mediator that was never set or was cleared, since the field
        // is not final.
        if (executionMediator != null) {
            executionMediator.close();
        }
    }
}
