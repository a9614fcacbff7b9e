/*
 * Turns an exception raised during an Oracle connector operation into a typed ConnectorException
 * and throws it. The new exception carries a detailed error key, an optional suggestion key and
 * the original exception as its cause. handleOracleDBException is the only public entry; it picks
 * handlers by operation type, and each handler tests substrings of the exception message against
 * an ordered chain of branches. For most operations preOperationCheck runs first and throws on
 * connection and account problems, and only if nothing matches does the operation-specific handler
 * run. Each handler ends in buildAndThrowException, which builds, logs and throws, so the entry
 * method never returns normally.
 */
package branobex.connector.oracledb;

import connector.common.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidResponseException;
import branobex.connector.ObjectAlreadyExistsException;
import branobex.connector.ObjectNotFoundException;

/**
 * Keeps no instance fields; everything read is either the arguments or the static fields below.
 */
public class ExceptionHandlerService {

    /**
     * Used only in buildAndThrowException, once for each converted exception, and only at error
     * level.
     */
    private static Log log = LogFactory.getLog(ExceptionHandlerService.class);
    /**
     * Tested by handleTestConfigurationException and preOperationCheck after ENCRYPTION_ALGORITHM
     * and before ORA12650; in that branch the whole exception message, not a bundle key, becomes
     * the error key.
     */
    private static String ORA12660 = "ORA-12660";
    private static String ORA12650 = "ORA-12650";
    /**
     * A phrase of message text rather than a code; it is tested before both constants above, so a
     * message holding it and either code gets the additionalparam_error suggestion.
     */
    private static String ENCRYPTION_ALGORITHM = "Unknown Authentication, Encryption or Data Integrity algorithm";

    /**
     * A null message is matched as an empty one. Within each handler, matching is by substring and
     * the first branch that matches wins, so branch order decides which type and key are reported.
     */
    public void handleOracleDBException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException {

        // A ConnectorException that already has a detailed error is wrapped in a new plain
        // ConnectorException and thrown at once, skipping all message matching; one whose
        // getDetailedError is null is matched like any other exception.
        if (ex instanceof ConnectorException) {
            ConnectorException ce = (ConnectorException) ex;
            if (ce.getDetailedError() != null) {
                throw new ConnectorException(ex);
            }
        }

        // opType's toString text becomes the operation label passed to setDetailedError and
        // written into the log line.
        String exceptionOpType = opType.toString();
        switch (opType) {
            // Connection tests skip preOperationCheck because handleTestConfigurationException
            // tests the same connection codes itself, with test-specific keys, and ends in an else
            // branch, so it always throws.
            case TESTCONNECTION:
                handleTestConfigurationException(ex);
                break;

            // Create and modify differ from unlock, enable and disable only by the label carried
            // in exceptionOpType; all five use the same checks and keys.
            case CREATE:
            case MODIFY:
                // handleProvisionException always throws, so this case never reaches the next one
                preOperationCheck(ex, exceptionOpType);
                handleProvisionException(ex, exceptionOpType, nativeIdentity);

            // handleDeleteObjectsException has the same first eight branches and keys as
            // handleProvisionException, so a delete failure is reported like a provision failure.
            case DELETE:
                preOperationCheck(ex, exceptionOpType);
                handleDeleteObjectsException(ex, exceptionOpType, nativeIdentity);
                break;

            case UNLOCK:
            case ENABLE:
            case DISABLE:
                preOperationCheck(ex, exceptionOpType);
                handleProvisionException(ex, exceptionOpType, nativeIdentity);
                break;

            // Iteration reports permission codes with aggregate keys and logs without a native
            // identity.
            case ITERATE:
                preOperationCheck(ex, exceptionOpType);
                handleIterateObjectsException(ex, exceptionOpType);
                break;

            // Order matters: a message containing "Object not found" becomes
            // ObjectNotFoundException before preOperationCheck runs. Any other message gets the
            // connection checks and then the provision mapping, so a message with ORA-01919 gets
            // the con_create 01919 key, not the con_provision one.
            case GETOBJECT:
                handleGetObjectException(ex, exceptionOpType, nativeIdentity);
                preOperationCheck(ex, exceptionOpType);
                handleProvisionException(ex, exceptionOpType, nativeIdentity);
                break;

            // Reached only by an enum constant with no case above; the message is not inspected,
            // and no operation label or suggestion is set.
            default:
                buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, nativeIdentity);

        }

    }

    /**
     * Always throws, since the final else reports the default key. NoSuchElementException is
     * matched as text inside the message, not by exception type.
     */
    private void handleDeleteObjectsException(Exception ex, String exceptionOpType, String nativeIdentity) throws ConnectorException {

        // A null message becomes empty so contains can be called on it; an empty message matches
        // no branch and takes the default.
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // The first match wins: a message holding both ORA-01031 and ORA-01920 becomes
        // InsufficientPermissionException, not ObjectAlreadyExistsException.
        if (exceptionMessage.contains("ORA-01045") ||
                exceptionMessage.contains("NoSuchElementException") ||
                exceptionMessage.contains("ORA-00942") ||
                exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_provision_oracle_insufficientPermission_exception_error", exceptionOpType, "con_provision_oracle_insufficientPermission_exception_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00972")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00972_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00972_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00922")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00922_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00922_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01920")) {
            buildAndThrowException(ex, ObjectAlreadyExistsException.class, "con_create_oracle_objectexists_exception_ora_01920_error", exceptionOpType, "con_create_oracle_objectexists_exception_ora_01920_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00959")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_00959_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_00959_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-02380")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_02380_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_02380_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01919")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_objectnotfound_exception_01919_error", exceptionOpType, "con_create_oracle_objectnotfound_exception_01919_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01918")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_enable_deleted_oracle_exception_ora_01918_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_01918_error_suggestion", nativeIdentity);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, nativeIdentity);
        }
    }

    /**
     * Unlike the other handlers this one has no else: without "Object not found" it returns
     * normally, and handleOracleDBException goes on to preOperationCheck. The label is null, so
     * the two-argument setDetailedError is used.
     */
    private void handleGetObjectException(Exception ex, String exceptionOpType, String nativeIdentity) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        if (exceptionMessage.contains("Object not found")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_provision_oracle_object_not_found_exception_01919_error", null, "con_provision_oracle_object_not_found_exception_01919_suggestion", nativeIdentity);
        }
    }

    /**
     * Always throws. Every branch passes a null label and a null native identity, so each detailed
     * error uses the two-argument setDetailedError and the log line names no identity.
     */
    private void handleTestConfigurationException(Exception ex) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        if (exceptionMessage.contains("ORA-01005")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_null_password_error", null, "con_test_conf_oracle_invalidconfig_exception_null_password_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01920")) {
            buildAndThrowException(ex, ObjectAlreadyExistsException.class, "con_provision_oracle_object_exist_exception_01920_error", null, "con_provision_oracle_object_exist_exception_01920_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01919")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_provision_oracle_object_not_found_exception_01919_error", null, "con_provision_oracle_object_not_found_exception_01919_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01017")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_01017_error", null, "con_test_conf_oracle_invalidconfig_exception_01017_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01089") || exceptionMessage.contains("ORA-12528")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_01089_error", null, "con_test_conf_oracle_invalidconfig_exception_01089_suggestion", null);
        } else if (exceptionMessage.contains("ORA-12505") || exceptionMessage.contains("ORA-12514")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_12505_error", null, "con_test_conf_oracle_invalidconfig_exception_12505_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28001")) {
            buildAndThrowException(ex, ExpiredPasswordException.class, "con_test_conf_oracle_invalidconfig_exception_password_expire_error", null, "con_test_conf_oracle_invalidconfig_exception_password_expire_suggestion", null);
        } else if (Util.stackToString(ex).indexOf("java.lang.ClassNotFoundException") != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_error", null, "con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28000")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_28000_error", null, "con_test_conf_oracle_invalidconfig_exception_28000_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01045")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_test_conf_oracle_insufficientPermission_exception_01045_error", null, "con_test_conf_oracle_insufficientPermission_exception_01045_suggestion", null);
        } else if (exceptionMessage.contains(ENCRYPTION_ALGORITHM)) {
            // The raw message itself is passed as the error key, so the detailed error carries the
            // exception text rather than a bundle key; the next two branches do the same.
            buildAndThrowException(ex, InvalidConfigurationException.class, exceptionMessage, null, "con_test_conf_oracle_invalidconfig_exception_additionalparam_error_suggestion", null);
        } else if (exceptionMessage.contains(ORA12660)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, exceptionMessage, null, "con_test_conf_oracle_invalidconfig_exception_additionalparam_client_error_suggestion", null);
        } else if (exceptionMessage.contains(ORA12650)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, exceptionMessage, null, "con_test_conf_oracle_invalidconfig_exception_additionalparam_algorithm_error_suggestion", null);
        } else if (exceptionMessage.contains("The Network Adapter could not establish the connection")) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_test_conf_oracle_invalidconfig_exception_network_error", null, "con_test_conf_oracle_invalidconfig_exception_network_suggestion", null);
        } else {
            // Unmatched messages get the generic key and no suggestion.
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, null);
        }
    }

    /**
     * Has no else and returns normally when nothing matches, which is what lets the caller go on
     * to the operation-specific handler. Every throw here passes a null native identity; the three
     * encryption branches also pass a null label and use the test-connection suggestion keys.
     */
    private void preOperationCheck(Exception ex, String exceptionOpType) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        if (exceptionMessage.contains("ORA-01017")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_01017_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_01017_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01089") || exceptionMessage.contains("ORA-12528")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_01089_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_01089_suggestion", null);
        } else if (exceptionMessage.contains("ORA-12505") || exceptionMessage.contains("ORA-12514")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_12505_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_12505_suggestion", null);
        } else if (Util.stackToString(ex).indexOf("java.lang.ClassNotFoundException") != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28000")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_28000_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_28000_suggestion", null);
        } else if (exceptionMessage.contains("The Network Adapter could not establish the connection")) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_preopcheck_oracle_invalidconfig_exception_network_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_network_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28001")) {
            buildAndThrowException(ex, ExpiredPasswordException.class, "con_preopcheck_oracle_invalidconfig_exception_password_expire_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_password_expire_suggestion", null);
        } else if (exceptionMessage.contains(ENCRYPTION_ALGORITHM)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, exceptionMessage, null, "con_test_conf_oracle_invalidconfig_exception_additionalparam_error_suggestion", null);
        } else if (exceptionMessage.contains(ORA12660)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, exceptionMessage, null, "con_test_conf_oracle_invalidconfig_exception_additionalparam_client_error_suggestion", null);
        } else if (exceptionMessage.contains(ORA12650)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, exceptionMessage, null, "con_test_conf_oracle_invalidconfig_exception_additionalparam_algorithm_error_suggestion", null);
        }
    }

    /**
     * Always throws. Unlike the provision and delete handlers, the text NoSuchElementException is
     * not tested here, so it falls to the default key.
     */
    private void handleIterateObjectsException(Exception ex, String exceptionOpType) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        if (exceptionMessage.contains("ORA-01045") ||
                exceptionMessage.contains("ORA-00942") ||
                exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_aggregate_oracle_insufficientPermission_exception_01045_error", exceptionOpType, "con_aggregate_oracle_insufficientPermission_exception_01045_suggestion", null);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, null);

        }
    }

    /**
     * Always throws. Used for create, modify, unlock, enable and disable, and for get-object
     * messages without "Object not found"; the first substring match in the order below decides
     * the type and keys.
     */
    private void handleProvisionException(Exception ex, String exceptionOpType, String nativeIdentity) throws ConnectorException {

        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // Example: a message with ORA-00922 and ORA-01918 passes this branch and the 00972 test,
        // then matches ORA-00922 and becomes InvalidResponseException with the 00922 key.
        if (exceptionMessage.contains("ORA-01045") ||
                exceptionMessage.contains("NoSuchElementException") ||
                exceptionMessage.contains("ORA-00942") ||
                exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_provision_oracle_insufficientPermission_exception_error", exceptionOpType, "con_provision_oracle_insufficientPermission_exception_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00972")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00972_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00972_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00922")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00922_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00922_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01920")) {
            buildAndThrowException(ex, ObjectAlreadyExistsException.class, "con_create_oracle_objectexists_exception_ora_01920_error", exceptionOpType, "con_create_oracle_objectexists_exception_ora_01920_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00959")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_00959_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_00959_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-02380")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_02380_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_02380_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01919")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_objectnotfound_exception_01919_error", exceptionOpType, "con_create_oracle_objectnotfound_exception_01919_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01918")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_enable_deleted_oracle_exception_ora_01918_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_01918_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-00972")) {
            buildAndThrowException(ex, ConnectorException.class, "con_enable_deleted_oracle_exception_ora_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_00972_error_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, ConnectorException.class, "con_enable_deleted_oracle_exception_ora_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_01031_error_suggestion", nativeIdentity);
        } else {
            // No label and no suggestion are set, but the native identity still reaches the log
            // line.
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, nativeIdentity);

        }

    }

    /**
     * Always ends in a throw: either the built exception or, if it cannot be created, a plain
     * ConnectorException. The class is created through its no-argument constructor, so each class
     * passed here needs an accessible one.
     */
    private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
        ConnectorException connectorEx = null;
        try {
            // Class.newInstance reports a missing or inaccessible no-argument constructor as
            // InstantiationException or IllegalAccessException, both caught below; an exception
            // thrown inside the constructor itself propagates unchanged.
            connectorEx = identifiedExClassType.newInstance();
            // Attaches the original exception as the cause; Throwable.initCause throws
            // IllegalStateException if a cause was already set.
            connectorEx.initCause(rootException);
            if (errorMessageKey != null) {
                // When a label is given it goes between the key and the message in the
                // three-argument form. The message passed is rootException.getMessage() itself and
                // can be null, because the handlers' null-to-empty substitution is local to them.
                if (exOperationType != null) {
                    connectorEx.setDetailedError(errorMessageKey, exOperationType, rootException.getMessage());
                } else {
                    connectorEx.setDetailedError(errorMessageKey, rootException.getMessage());
                }
            }

            if (suggestionMessageKey != null) {
                connectorEx.setPossibleSuggestion(suggestionMessageKey);
            }
        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            // The message is joined without a space, and the cause here is the reflection failure
            // rather than rootException.
            throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
        }

        // The guard skips building the log string when error level is off; the exception is thrown
        // either way.
        if (log.isErrorEnabled()) {
            if (nativeIdentity != null) {
                // The native identity is added only when one was passed, and the built exception
                // is logged with its stack.
                log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity + ". " + connectorEx.getMessage(), connectorEx);
            } else {
                log.error("Error occurred in " + exOperationType + ". " + connectorEx.getMessage(), connectorEx);
            }
        }
        // The thrown object is the instance created from identifiedExClassType, so its runtime
        // class is the one the caller chose.
        throw connectorEx;
    }
}
