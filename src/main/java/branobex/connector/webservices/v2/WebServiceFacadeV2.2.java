package branobex.connector.webservices.v2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import branobex.connector.ConnectorException;
import branobex.connector.LoggerUtil;
import branobex.connector.webservices.WebServiceFacade;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class WebServiceFacadeV2 extends WebServiceFacade {
    private static final ConnectorLogger LOGGER;

    private List<EndpointConfig> endpoints;
    private RequestOrchestratorV2 requestOrchestratorV2;
    private boolean init;
    private Map<String, Object> applicationAttributes;
    private final Map<String, Object> connectorStateToUpdate;

    @Override
    public void testConnection() throws ConnectorException {
        // Force a fresh authentication for the test
        applicationAttributes.put("oauth_force_authentication", true);

        // First call init() to ensure endpoints are initialized
        init();
        List<EndpointConfig> testConnectionEndPoints = endpoints.stream()
                .filter(ep -> "Test Connection".equals(ep.getOperationType()))
                .collect(Collectors.toList());

        // Fails before any request is sent when no endpoint has the exact operation type "Test
        // Connection".
        if (Util.isEmpty(testConnectionEndPoints)) {
            throw new ConnectorException("No configuration found for 'Test Connection'. Please add at least one operation and try again.");
        }

        try {
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            requestOrchestratorV2.process(testConnectionEndPoints, null, null);
        } catch (final Exception e) {
            final String errMsg = getLoggableErrorMessage("Exception occurred in Test Connection.", e);
            LOGGER.error(() -> errMsg, e);
            // A ConnectorException is rethrown unchanged to keep its message; any other exception
            // is replaced by one carrying the loggable message, without the cause attached.
            final ConnectorException ce = (e instanceof ConnectorException) ? (ConnectorException) e : new ConnectorException(errMsg);
            throw ce;
        } finally {
            // Connector state collected during the call is saved even when the call failed, but
            // only when there is something to save.
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }
            // Clears the logging context so the operation name set above does not carry over to
            // later logging on this thread.
            LoggerUtil.clearMDCData();
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws ConnectorException, GeneralException {

        //initialize non-static fields
        init(plan);

        try {
            LoggerUtil.setNativeIdentity(plan.getNativeIdentity());

            // The plan result stays committed unless a create fails with a retryable error or the
            // outer catch fires. Other per-request failures are recorded only on that request's
            // result.
            final ProvisioningResult provResult = new ProvisioningResult();
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
            try {
                final List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                // handle the plan
                if (!Util.isEmpty(requests)) {
                    ProvisioningResult accountResult = null;
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        try {
                            // Initialize result
                            accountResult = new ProvisioningResult();
                            accountResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            if (req != null) {
                                ProvisioningPlan.ObjectOperation op = req.getOp();
                                // A request without an operation is treated as Modify.
                                if (op == null) {
                                    op = ProvisioningPlan.ObjectOperation.Modify;
                                }
                                // The lambdas need an effectively final copy, since op may be
                                // reassigned above.
                                final ProvisioningPlan.ObjectOperation finalOp = op;
                                LOGGER.debug(() -> "Operation " + finalOp + " started on identity " + req.getNativeIdentity());
                                switch (op) {
                                    case Create:
                                        create(req, plan.getNativeIdentity(), accountResult);
                                        break;
                                    case Modify:
                                        update(req, plan.getNativeIdentity());
                                        break;
                                    case Delete:
                                        delete(req, plan.getNativeIdentity());
                                        break;
                                    case Disable:
                                        disable(req, plan.getNativeIdentity());
                                        break;
                                    case Enable:
                                        enable(req, plan.getNativeIdentity());
                                        break;
                                    case Unlock:
                                        unlock(req, plan.getNativeIdentity());
                                        break;
                                    default:
                                        LOGGER.debug(() -> "Cannot determine operation : " + finalOp);
                                        // Thrown inside the per-request try, so only this request
                                        // fails and the loop goes on to the next one.
                                        throw new ConnectorException("Cannot determine operation : " + op);
                                }
                                LOGGER.debug(() -> "Operation " + finalOp + " completed on identity " + req.getNativeIdentity());
                            }
                        } catch (final Exception e) {
                            // accountResult is non-null here because it is assigned first in the
                            // try block.
                            accountResult.setStatus(ProvisioningResult.STATUS_FAILED);

                            LOGGER.error(() -> "Exception occurred in handling object request for ''"
                                    + req.getNativeIdentity() + "'' for operation ''" + req.getOp() + "''", e);
                            //Check the retry status and set appropriate status to ProvisioningResult and AttributeResult.
                            //Update the ProvisioningResult
                            String errorMessage = e.getMessage();
                            // An exception with a null or empty message gets its text from the
                            // error code instead, so every failure carries a message.
                            if (Util.isNullOrEmpty(errorMessage)) {
                                errorMessage = addErrorMessageAsPerErrorCode(e);
                            }
                            boolean shouldRetry = connector.shouldRetry(e, errorMessage, accountResult);
                            LOGGER.error(() -> "Set status retry: for all attributes" + shouldRetry);
                            if (shouldRetry) {
                                ProvisioningResult attrResult = null;
                                // Each attribute request gets its own result instance carrying the
                                // same message and a retry status.
                                for (ProvisioningPlan.AttributeRequest attributeRequest : req.getAttributeRequests()) {
                                    attrResult = new ProvisioningResult();
                                    //Set error message to ProvisioningResult
                                    attrResult.addError(errorMessage);
                                    attrResult.setStatus(ProvisioningResult.STATUS_RETRY);
                                    attributeRequest.setResult(attrResult);
                                }
                            }
                            // A retryable failure of a create also fails the whole plan result
                            if (shouldRetry && ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
                                provResult.addError(e);
                                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                            }
                            accountResult.addError("Exception occurred while performing '" + req.getOp() + "' operation on identity '" + req.getNativeIdentity() + "': " + errorMessage);
                            LOGGER.warn(() -> "Updating account " + req.getNativeIdentity() + " result with error message " + e.getMessage());
                            req.setResult(accountResult);
                            // The failed result is already set on the request, so the warning
                            // merge and the final setResult below are skipped.
                            continue;
                        }
                        // Copies warnings from the request's existing result onto the new result,
                        // because the setResult call below replaces that result and would
                        // otherwise drop them.
                        final ProvisioningResult warnResult = req.getResult();
                        if (warnResult != null) {
                            final List<Message> warnMsg = warnResult.getWarnings();
                            if (warnMsg != null) {
                                for (Message m : warnMsg) {
                                    accountResult.addWarning(m.getMessage());
                                }
                            }
                        }
                        req.setResult(accountResult);
                    }
                }
            } catch (final Exception e) {
                final String errMsg = MessageFormat.format("Exception occurred in handling object request for identity ''{0}''.", plan.getNativeIdentity());
                final String loggableErrMsg = getLoggableErrorMessage(errMsg, e);
                LOGGER.error(() -> loggableErrMsg, e);
                provResult.addError(loggableErrMsg);
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
            }
            return provResult;
        } finally {
            // Saved even when a request or the plan failed, so any state gathered before the
            // failure is kept.
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }

            // Clears the native identity from the logging context before returning.
            LoggerUtil.clearMDCData();
        }
    }
}
