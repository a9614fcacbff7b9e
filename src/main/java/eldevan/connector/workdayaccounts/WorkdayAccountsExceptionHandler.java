package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;

import org.apache.axis2.AxisFault;

import workday.com.Processing_FaultMsg;
import workday.com.Validation_FaultMsg;

/**
 * Maps failures from Workday SOAP calls to connector exceptions. For a non-null exception, every
 * handling path ends in a throw, so callers never get control back normally.
 */
public class WorkdayAccountsExceptionHandler implements WorkdayAccountsExceptionHandlerService{

    /**
     * The logger
     */
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsExceptionHandler.class);

    /**
     * Pattern to find the value of faultCode tag from a SOAPFaultException's message.
     */
    private static final Pattern FAULT_CODE_REGEX = Pattern.compile("<faultcode>(.+?)</faultcode>", Pattern.DOTALL);

    /**
     * Pattern to find the value of faultString tag from a SOAPFaultException's message.
     */
    private static final Pattern FAULT_STRING_REGEX = Pattern.compile("<faultstring>(.+?)</faultstring>", Pattern.DOTALL);

    /**
     * Pattern to find the value of Detail_Message tag from a SOAPFaultException's message.
     */
    private static final Pattern FAULT_DETAILS_REGEX = Pattern.compile("<wd:Detail_Message>(.+?)</wd:Detail_Message>", Pattern.DOTALL);

    /**
     * Pattern to find the value of Message tag from a SOAPFaultException's message.
     */
    private static final Pattern FAULT_MESSAGE_REGEX = Pattern.compile("<wd:Message>(.+?)</wd:Message>", Pattern.DOTALL);

    /*
     * Default Constructor
     */
    public WorkdayAccountsExceptionHandler(){
    }

    /**
     * This method handles the exception and maps the exception occurred to the respective
     * connector exception for the given operation.
     */
    @Override
    public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType){
    	// A switch on a null enum throws NullPointerException, so a missing operation type is
    	// treated as UNKNOWN here.
    	if (null == opType) {
    		opType = ExceptionOperationTypes.UNKNOWN;
    	}

        switch(opType){
        case TESTCONNECTION:
            handleException(ex, "Test Connection Failed: ");
            break;
        // The default label sits between these cases on purpose. ITERATE and GET_OBJECT fall
        // through into it, while CREATE and UPDATE are still reached by their own labels.
        case ITERATE:
        case GET_OBJECT:
            handleException(ex, "Aggregation Failed: ");
            // no break so that throw code is executed for ExceptionOperationTypes.ITERATE
        default:
            // For a non-null ex, the handleException call above always throws. This line only runs
            // for UNKNOWN and unlisted types, or when that call returned without throwing.
            buildAndThrowException(ex, ConnectorException.class, "err_workdayaccount_default", null, null,
                    nativeIdentity);
            break;
        case CREATE:
            handleCreateException(ex, "Create Failed: ");
            break;
        case UPDATE:
            handleAddRemoveRoleException(ex);
            break;
        }
    }

    /**
     * This method encapsulates the CREATE operation exceptions.
     * Exception are encapsulated into Connector Exceptions
     * @param e
     * @param operation
     */
    private void handleCreateException(Exception e, String operation) {
        logger.error(()->"Error while create account ", e);
        handleSOAPException(e);
    }

    /**
     * This method encapsulates all other operation exceptions except the 'CREATE' actions.
     * Exception are encapsulated into Connector Exceptions
     * @param ex
     * @param operation
     */
    private void handleException(Exception ex, String operation) {
        // A null ex matches neither branch, so the method returns without throwing.
        if (ex instanceof Exception) {
            if (ex instanceof Processing_FaultMsg || ex instanceof Validation_FaultMsg || ex instanceof AxisFault) {
                checkingWorkdayTestException(ex, operation);
            } else {
                buildAndThrowException(ex, ConnectorException.class, ex.getMessage(), operation, null, null);
            }
        }
        else if(ex instanceof Throwable) {
            buildAndThrowException(ex, ConnectorException.class, ex.getMessage(), operation, null, null);
        }
    }

    /**
     * Called only for the three fault types tested before the call, so one of the first three
     * branches always handles it.
     */
    private void checkingWorkdayTestException(Exception e, String exOperationType) {

        if (e instanceof Processing_FaultMsg) {
            handleProcessingFaultException(e, exOperationType);
        } else if(e instanceof Validation_FaultMsg) {
            handleValidationFaultException(e, exOperationType);
        } else if(e instanceof AxisFault) {
            handleAxisFaultException(e, exOperationType);
        }else if(e.getMessage() != null && e.getMessage().contains("Unexpected subelement") ){
        	buildAndThrowException(e, ConnectorException.class, e.getMessage(), exOperationType, null, null);
        } else {
            buildAndThrowException(e, ConnectorException.class, e.getMessage(), exOperationType, null, null);
        }
    }

    /**
     * Handling Processing Fault Exception to display respective error messages
     * @param e
     * @param exOperationType
     */
    private void handleProcessingFaultException(Exception e, String exOperationType) {
        Processing_FaultMsg procFaultExc = (Processing_FaultMsg)e;
        // Every step of the fault-message chain is checked for null. If any link is missing, the
        // exception's own message is used.
        if(procFaultExc != null && procFaultExc.getFaultMessage() != null && procFaultExc.getFaultMessage().getProcessing_Fault() != null && procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message() != null) {
            logger.error(()->procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), procFaultExc);
            buildAndThrowException(procFaultExc, ConnectorException.class, procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), exOperationType, null, null);
        }
        else {
            logger.error(()->"Exception : ", e);
            buildAndThrowException(e, ConnectorException.class, e.getMessage(), exOperationType, null, null);

        }
    }

    /**
     * Hadling AXIS Fault Exception to display respective error messages
     * @param e
     * @param exOperationType
     */
    private void handleAxisFaultException(Exception e, String exOperationType) {
        AxisFault valFaultExc = (AxisFault)e;
        logger.error(()->valFaultExc.getMessage(), valFaultExc);
        // The order of these checks matters. Bad credentials come first, then unknown worker IDs
        // (reported as not found), then network causes or a null message (reported as a server/URL
        // configuration problem).
        if(valFaultExc.getMessage() != null && valFaultExc.getMessage().indexOf("invalid username or password") > -1) {
            buildAndThrowException(valFaultExc, InvalidConfigurationException.class, valFaultExc.getMessage(), exOperationType, null, null);
        } else if(valFaultExc.getMessage() != null && (valFaultExc.getMessage().contains("is not a valid ID value for type = 'Employee_ID'")
                || valFaultExc.getMessage().contains("is not a valid ID value for type = 'Contingent_Worker_ID'"))) {
            logger.debug(()->"Object Not Found : "+valFaultExc.getMessage());
            throw new ObjectNotFoundException(valFaultExc.getMessage(), null);
        } else if(valFaultExc.getCause() instanceof UnknownHostException || valFaultExc.getCause() instanceof java.rmi.UnknownHostException ||
                valFaultExc.getCause() instanceof SocketException || valFaultExc.getCause() instanceof NoRouteToHostException || valFaultExc.getCause() instanceof ConnectException
                || (valFaultExc.getMessage() == null) || valFaultExc.getMessage().contains("Unrecognized service definition for path") || valFaultExc.getMessage().contains("Invalid request")) {
            buildAndThrowException(valFaultExc, InvalidConfigurationException.class, "Exception check server name or URL : "+valFaultExc.getMessage(), exOperationType, null, null);
        } else {
            buildAndThrowException(valFaultExc, ConnectorException.class, valFaultExc.getMessage(), exOperationType, null, null);
        }
    }

    /**
     * Hadling Validation FaultException to display respective Error messages
     * @param e
     * @param exOperationType
     */
    private void handleValidationFaultException(Exception e, String exOperationType) {
        Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e;
        // Only the first Validation_Error is examined. Any further errors in the array are not
        // reported.
        if(valFaultExc.getFaultMessage() != null && valFaultExc.getFaultMessage().getValidation_Fault() != null && valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()!= null && valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null && valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage() != null) {
            logger.error(()->valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(), valFaultExc);
            if(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage().contains("is not a valid ID value for type = 'Employee_ID'") ||
                    valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage().contains("is not a valid ID value for type = 'Contingent_Worker_ID'")) {
                logger.debug(()->"Object Not Found : "+valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage());
                throw new ObjectNotFoundException(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(), null);
            } else {
                buildAndThrowException(valFaultExc, ConnectorException.class, valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(), exOperationType, null, null);
            }
        } else {
            logger.error(()->"Exception : ", e);

            buildAndThrowException(e, ConnectorException.class, e.getMessage(), exOperationType, null, null);

        }
    }

    /**
     * Builds an exception of the given type wrapping the root exception, logs it and throws it.
     *
     * @param rootException
     * @param identifiedExClassType
     * @param errorMessageKey
     * @param exOperationType
     * @param suggestionMessageKey
     * @param nativeIdentity
     * @throws T the built exception
     */
    private <T extends ConnectorException> void buildAndThrowException(
            Throwable rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity)
                    throws T
    {
        ConnectorException built = null;
        try {
            // This requires a public no-argument constructor on the target class. A reflection
            // failure surfaces as a plain ConnectorException instead of T.
            built = identifiedExClassType.newInstance();

            // The original exception is kept as the cause so its stack trace survives in the
            // thrown exception.
            built.initCause(rootException);

            if (null != errorMessageKey) {
                if (null != exOperationType) {
                    // Argument order is operation text first, then the root message. Message
                    // patterns for this key must expect that order.
                    built.setDetailedError(errorMessageKey,
                            new Object[] { exOperationType, rootException.getMessage() });
                } else {
                    built.setDetailedError(errorMessageKey, new Object[] { rootException.getMessage() });
                }

                // The check matches against the message text itself, not a resolved key. This
                // works because callers often pass a raw exception message here.
                if (errorMessageKey.contains("tenant is temporarily unavailable")) {
                    built.setPossibleSuggestion("Check tenant/username valid or not", new Object[] {});
                }
            }

            // This runs after the tenant check, so an explicit suggestion key is applied after the
            // built-in one.
            if (null != suggestionMessageKey) {
                built.setPossibleSuggestion(suggestionMessageKey, new Object[] {});
            }
        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            throw new ConnectorException(
                    "Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
        }

        // built is assigned inside the try and is not effectively final, so the lambdas below
        // capture this copy instead.
        String expMsg = built.getMessage();
        if (null != nativeIdentity) {
            logger.error(()->"Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity
                    + ". " + expMsg, built);
        } else {
            logger.error(()->"Error occurred in " + exOperationType + ". " + expMsg, built);
        }

        // ConnectorException is unchecked, so throwing it here needs no extra declaration.
        throw built;
    }

    /**
     * Handle exceptions that might occur while perform add/drop roles
     * @param e the exception raised during the role assignment
     */
    private void handleAddRemoveRoleException(Exception e) {
        logger.error(()->"Error while role assignment ", e);
        handleSOAPException(e);
    }

    /**
     * Maps server side exceptions to connector exceptions. The SOAPFaultException message is broken
     * into relevant tags and reported in an understandable format.
     *
     * @param e SOAPFaultException message
     * @throws ConnectorException Maps the exceptions to connector exception.
     */
    public void handleSOAPException(Exception e) {
        String message = e.getMessage();
        // Without a message there is nothing to parse. e itself is wrapped so its stack trace is
        // kept.
        if (Util.isNullOrEmpty(message)) {
            throw new ConnectorException(e);
        }
        StringBuilder preparedMessage = new StringBuilder();
        // DOTALL lets a tag's content span lines. The reluctant .+? stops at the first closing
        // tag, so repeated tags match one at a time.
        Matcher faultCodeMatcher = FAULT_CODE_REGEX.matcher(message);
        Matcher faultStringMatcher = FAULT_STRING_REGEX.matcher(message);
        Matcher faultDetailsMatcher = FAULT_DETAILS_REGEX.matcher(message);
        Matcher faultMessageMatcher = FAULT_MESSAGE_REGEX.matcher(message);

        // group() keeps the surrounding tags for code and string. For example,
        // "<faultcode>X</faultcode>" is appended whole, while details and messages below keep only
        // the inner text.
        String faultCode = faultCodeMatcher.find() ? faultCodeMatcher.group() : "";
        String faultString = faultStringMatcher.find() ? faultStringMatcher.group() : "";
        String faultDetails = "";
        String faultMessage = "";

        // Every occurrence is joined with no separator. For example, details "A" and "B" become
        // "AB".
        while (faultDetailsMatcher.find()) {
            faultDetails = faultDetails.concat(faultDetailsMatcher.group(1));
        }

        while (faultMessageMatcher.find()) {
            faultMessage = faultMessage.concat(faultMessageMatcher.group(1));
        }

        if (Util.isNotNullOrEmpty(faultCode)) {
            preparedMessage.append(faultCode);
        }

        // Any wd:Message content replaces both faultstring and Detail_Message. faultcode is always
        // kept and always comes first.
        if (Util.isNotNullOrEmpty(faultString) && Util.isNullOrEmpty(faultMessage)) {
            preparedMessage.append(faultString);
        }

        //For exception messages of this form - <wd:Detail_or_Description_Message>
        if (Util.isNotNullOrEmpty(faultDetails) && Util.isNullOrEmpty(faultMessage)) {
            preparedMessage.append(faultDetails);
        }
        // For exception messages of this form - <wd:Detail_or_Description_Message> & <wd:Message>
        if (Util.isNotNullOrEmpty(faultMessage)) {
            preparedMessage.append(faultMessage);
        }
        // If no tag matched, the original message is used, and the original exception is still
        // attached as the cause.
        if (preparedMessage.length() == 0) {
            preparedMessage.append(message);
        }
        throw new ConnectorException(preparedMessage.toString(), e);
    }
}
