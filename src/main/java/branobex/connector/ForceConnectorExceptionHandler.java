package branobex.connector;

import java.io.IOException;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;
import connector.common.logging.ConnectorLogger;

/**
 * Turns the failures of the Salesforce calls into connector exceptions: a failed login
 * (INVALID_LOGIN) is an authentication failure, an unreachable server a connection failure, and a
 * record the target does not hold, on a get, "object not found". The given message leads the text.
 */
public class ForceConnectorExceptionHandler {

    private static final ConnectorLogger _log = ConnectorLogger.getLogger(ForceConnectorExceptionHandler.class);

    /** The operation during which a failure happened. */
    public enum ExceptionOperationTypes {
        TESTCONNECTION, ITERATE, GETOBJECT, PROVISION
    }

    private ForceConnectorExceptionHandler() {
    }

    public static void handleException(Exception e, ExceptionOperationTypes opType, String errorMessage)
            throws ConnectorException {
        _log.error(() -> "Salesforce operation " + opType + " failed: " + errorMessage, e);
        String cause = (e.getMessage() != null) ? e.getMessage() : e.toString();
        String text = Util.isNotNullOrEmpty(errorMessage) ? errorMessage + " : " + cause : cause;
        if (e instanceof ConnectorException && !Util.isNotNullOrEmpty(errorMessage)) {
            throw (ConnectorException) e;
        }
        if (cause.contains("INVALID_LOGIN") || e instanceof AuthenticationFailedException) {
            throw new AuthenticationFailedException(text, e);
        }
        if (e instanceof IOException || e.getCause() instanceof IOException) {
            throw new ConnectionFailedException(text);
        }
        if (opType == ExceptionOperationTypes.GETOBJECT && e instanceof ObjectNotFoundException) {
            throw (ObjectNotFoundException) e;
        }
        throw new ConnectorException(text, e);
    }

    /**
     * Records a failed request on the plan's result (made when there is none yet) and on the
     * request's own result, and hands back the plan's result.
     */
    public static ProvisioningResult handleProvisionResult(ProvisioningResult result,
            ProvisioningPlan.AbstractRequest request, Exception e, ExceptionOperationTypes opType) {
        if (result == null) {
            result = new ProvisioningResult();
        }
        String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        result.addError(text);
        if (request != null) {
            ProvisioningResult requestResult = (request.getResult() != null) ? request.getResult() : new ProvisioningResult();
            requestResult.setStatus(ProvisioningResult.STATUS_FAILED);
            requestResult.addError(text);
            request.setResult(requestResult);
        }
        return result;
    }
}
