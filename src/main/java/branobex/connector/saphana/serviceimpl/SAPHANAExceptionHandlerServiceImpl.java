package branobex.connector.saphana.serviceimpl;

import connector.common.logging.ConnectorLogger;

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.saphana.service.SAPHANAExceptionHandlerService;

/**
 * This implementation has the logic to classify and handle the exceptions occurred in the connector.
 * The methods implemented here handle the given exception and throw an appropriate exception to fetch the BranoBex provided error message.
 */
public class SAPHANAExceptionHandlerServiceImpl implements SAPHANAExceptionHandlerService {

	private final static ConnectorLogger log = ConnectorLogger.getLogger(SAPHANAExceptionHandlerServiceImpl.class); 

	/**
	 * This method handles the given exception received for each operation individually to provide BranoBex provided error and suggestions.
	 * @throws ConnectorException This exception should be thrown with appropriate detail.
	 */
	@Override
	public void handleSAPHANAException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException {
		switch(opType) {
		case GETCONNECTION :
			handleConnectionConfigurationException(ex);
			break;
		default : 
			// Every operation other than GETCONNECTION gets the generic error key; nativeIdentity
			// is passed only so it appears in the log line.
			buildAndThrowException(ex, ConnectorException.class, "con_saphana_exception_default_error", null, null, nativeIdentity);
			break;
		}

	}

	/**
	 * This method handles the connection configuration related exception resulted from the test connection operation. This will be called from handleSAPHANAException() method only.
	 * @throws ConnectorException This exception should be thrown with appropriate detail.
	 */
	private void handleConnectionConfigurationException(Exception ex) throws ConnectorException {
		// Each branch passes this raw message text as the error key, so the detailed error shows
		// the original driver message and not a localized one.
		String exceptionStr = ex.getMessage() != null ? ex.getMessage() : "";

		// This check runs first, so any message containing the "[10]:" error code is reported as an
		// authentication failure, even if a later pattern also matches. Reordering the branches
		// changes the classification. A null message is treated as empty text.
		if(exceptionStr.contains("[10]:")) {
			buildAndThrowException(ex, AuthenticationFailedException.class, exceptionStr, null, "con_test_conf_saphana_invalidconfig_exception_suggestion", null);
		}
		else if(exceptionStr.contains("SQLException: No suitable driver")) {
			buildAndThrowException(ex, InvalidConfigurationException.class, exceptionStr, null, "con_test_conf_saphana_nosuitabledriverfound_exception_suggestion", null);
		}
		else if(exceptionStr.contains("ClassNotFoundException: com.sap.db.jdbc.Driver") || ex.getCause() instanceof ClassNotFoundException) {
			buildAndThrowException(ex, InvalidConfigurationException.class, exceptionStr, null, "con_test_conf_saphana_missingngdbcjar_exception_suggestion", null);
		}
		else if(exceptionStr.contains("[Unknown host") || exceptionStr.contains("-709")) {
			buildAndThrowException(ex, ConnectionFailedException.class, exceptionStr, null, "con_test_conf_saphana_incorrecthost_exception_suggestion", null);
		}
		else if(exceptionStr.contains("[Connection refused:") || exceptionStr.contains("-813")) {
			buildAndThrowException(ex, ConnectionFailedException.class, exceptionStr, null, "con_test_conf_saphana_managesystemdown_exception_suggestion", null);
		}
		else if(exceptionStr.contains("[4321]: only secure connections are allowed")) {
			buildAndThrowException(ex, ConnectionFailedException.class, exceptionStr, null, "con_test_conf_saphana_ssl_url_exception_suggestion", null);
		}
		else if(exceptionStr.contains("PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target")) {
			buildAndThrowException(ex, ConnectionFailedException.class, exceptionStr, null, "con_test_conf_saphana_ssl_certificate_exception_suggestion", null);
		}
		else {
			buildAndThrowException(ex, ConnectorException.class, "con_saphana_exception_default_error", null, null, null);
		}
	}

	/**
	 * This method builds the ConnectorException and throws the exception based on given parameters
	 * @throws ConnectorException This exception should be thrown with appropriate detail.
	 * @throws T The built exception of the identified type.
	 */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey,
			String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
		ConnectorException clientVisibleException = null;
		try {
			// The exception type needs a public no-argument constructor. If creating it fails, a
			// plain ConnectorException is thrown instead of the requested type.
			clientVisibleException = identifiedExClassType.newInstance();
			clientVisibleException.initCause(rootException);
			
			if(errorMessageKey != null) {
				if(exOperationType != null) {
					clientVisibleException.setDetailedError(errorMessageKey, new Object[] {exOperationType, rootException.getMessage()});
				}
				else {
					// The root message is the only format argument, so the key's text can refer to
					// it as {0}.
					clientVisibleException.setDetailedError(errorMessageKey, new Object[] {rootException.getMessage()});
				}
			}
			if(suggestionMessageKey != null) {
				clientVisibleException.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
			}
		}
		catch (InstantiationException | IllegalAccessException objCreateEx) {
			throw new ConnectorException("Failed to instantiate exception object."+objCreateEx.getMessage(), null, objCreateEx);
		}
		
		// This is copied into a final local because the lambda may only capture effectively final
		// variables, and clientVisibleException is assigned twice.
		final String errorToLog = clientVisibleException.getMessage();
		if(nativeIdentity != null) {
			log.error(()-> "Error occurred in "+exOperationType+" operation. Native identity: "+nativeIdentity+". "+errorToLog, clientVisibleException);
		}
		else {
			log.error(()-> "Error occurred in "+exOperationType+". "+errorToLog, clientVisibleException);
		}
		// The method never returns normally, so the break statements after its calls are never
		// reached.
		throw clientVisibleException;
	}
}
