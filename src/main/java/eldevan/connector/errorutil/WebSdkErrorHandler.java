package eldevan.connector.errorutil;

import connector.common.http.exception.HttpException;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.function.Consumer;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.TimeoutException;

/**
 * Turns a failure of the web services SDK into the connector exception that fits it: an HTTP
 * status becomes a configuration, permission or request error, a failure to reach the server a
 * connection or timeout error. The application name goes into the messages.
 */
public class WebSdkErrorHandler {

    private WebSdkErrorHandler() {
    }

    /**
     * Throws the connector exception for the failure; it never returns normally.
     */
    public static void handleError(WebServicesSdkException wse, String appName) {
        Throwable cause = wse.getCause();
        if (!(cause instanceof HttpException)) {
            throw new ConnectorException("Request execution failed. " + wse.getMessage(), null, wse);
        }
        HttpException httpEx = (HttpException) cause;
        int code = httpEx.getErrorCode();
        String body = httpEx.getMessage();
        if (code == 0) {
            // no response: the cause of the HttpException tells why
            Throwable t = httpEx.getCause() == null ? httpEx : httpEx.getCause();
            String msg = t.getMessage();
            if (t instanceof UnknownHostException) {
                throw new InvalidConfigurationException("Unknown host. " + msg,
                        "Ensure that the " + appName + " URL is correct.", wse);
            } else if (t instanceof ConnectException || t instanceof NoRouteToHostException) {
                throw new ConnectionFailedException("Failed to connect to " + appName + ". " + msg,
                        "Ensure that " + appName + " is up and reachable.", wse);
            } else if (t instanceof SocketTimeoutException) {
                throw new TimeoutException("Timeout occurred while connecting to " + appName + ". " + msg,
                        "Ensure that " + appName + " is up and reachable.", wse);
            } else if (t instanceof IOException) {
                throw new ConnectionFailedException("Request execution failed. " + msg,
                        "Ensure that " + appName + " is up and reachable.", wse);
            }
            throw new ConnectorException("Request execution failed. " + msg, null, wse);
        }
        String detail = "Request execution failed. " + appName + " returned " + code + ": " + body;
        switch (code) {
        case 400:
        case 422:
            throw new InvalidRequestException(detail, "Ensure that the field values are correct.", wse);
        case 401:
            throw new InvalidConfigurationException(detail,
                    "Ensure that the credentials in the " + appName + " configuration are valid.", wse);
        case 403:
            throw new InsufficientPermissionException(detail,
                    "Ensure that the " + appName + " user has the permissions the operation needs.", wse);
        default:
            throw new ConnectorException(detail, null, wse);
        }
    }

    /**
     * An HTTP failure whose status is one of codesToOverride goes to the caller's handler; every
     * other failure gets the handling of {@link #handleError(WebServicesSdkException, String)}.
     */
    public static void handleError(WebServicesSdkException wse, String appName,
            Consumer<WebServicesSdkException> customHandler, int... codesToOverride) {
        if (wse.getCause() instanceof HttpException) {
            int code = ((HttpException) wse.getCause()).getErrorCode();
            for (int c : codesToOverride) {
                if (c == code) {
                    customHandler.accept(wse);
                    return;
                }
            }
        }
        handleError(wse, appName);
    }
}
