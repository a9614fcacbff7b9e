package branobex.connector.successfactors;

import connector.common.logging.ConnectorLogger;

import java.util.Map;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.SuccessFactorsConnector;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * This class contains the implementations of the Connector methods such as
 * getObject, iterateObjects and provision.
 * 
 */
public class SuccessFactorsConnectorImpl extends AbstractConnector {
	private static final ConnectorLogger log = ConnectorLogger
			.getLogger(SuccessFactorsConnectorImpl.class);;

	public Application app;
	/**
	 * Assigned once in the constructor and handed to every provisioner that provision() creates.
	 */
	private SuccessFactorsConnector _successFactorsConn;

	private IMSFExceptionHandlerService _sfExceptionHandler;
	/**
	 * Assigned only by provision(), so provisionEmail, provisionPhone and provisionUsername rely
	 * on provision() having run on this instance first.
	 */
	SuccessFactorsProvisioner _provisionExecutor;

	/**
	 * Constructor *
	 * 
	 * @param application
	 * @param successFactorsConnector
	 */
	public SuccessFactorsConnectorImpl(final Application application, final SuccessFactorsConnector successFactorsConnector) {
		super(application);
		// The setter below does not change this field, so the application stays the one given
		// here.
		this.app = application;
		this._successFactorsConn = successFactorsConnector;
		this._sfExceptionHandler = new SFExceptionHandlerService();
	}

	/**
	 * Gets application. *
	 * 
	 * @return application.
	 */
	public Application getApplication() {
		return app;
	}

	/**
	 * Does not change the application; the given value is ignored.
	 * 
	 * @param app
	 */
	public void setApplication(final Application app) {
	}

	/**
	 * Tests the application's configuration.
	 * 
	 * @throws ConnectorException
	 *             if the test fails.
	 */
	public void testConfiguration() throws ConnectorException {
		SuccessFactorsAccountAggregator tcExecutor = new SuccessFactorsAccountAggregator(
				this.app, this);
		tcExecutor.testConfiguration();
	}

	/**
	 * Fetches a single account, role or group object.
	 */
	public ResourceObject getObject(final String objectType,
			final String identity, final Map<String, Object> options)
			throws ConnectorException {

		// Type names match exactly and case-sensitively; a null or other objectType falls through
		// to the exception below.
		if ("account".equals(objectType)) {
			SuccessFactorsAccountAggregator tcExecutor = new SuccessFactorsAccountAggregator(
					this.app, this);
			return (tcExecutor.getObject(objectType, identity, options));
		} else if ("role".equals(objectType)) {
			SuccessFactorsRoleAggregator roleAggregator = new SuccessFactorsRoleAggregator(
					this.app);
			return roleAggregator.getRole(objectType, identity, options);
		} else if ("group".equals(objectType)) {
			SuccessFactorsGroupAggregator groupAggregator = new SuccessFactorsGroupAggregator(
					app, objectType);
			return groupAggregator.getGroup(objectType, identity);
		}
		log.error(() -> "Get Object is not supported for the objectType "
				+ objectType);
		throw new ConnectorException(
				"Get object is not supported for the objectType " + objectType);

	}

	/**
	 * Iterates accounts, roles or groups.
	 * 
	 * @see branobex.connector.AbstractConnector#iterateObjects(java.lang.String,
	 *      branobex.object.Filter, java.util.Map)
	 */
	public CloseableIterator<ResourceObject> iterateObjects(
			final String objectType, final Filter filter,
			final Map<String, Object> options) throws ConnectorException {
		CloseableIterator<ResourceObject> Iterator = null;
		log.info(() -> "Starting aggregation");

		String pageSize = this.app.getStringAttributeValue("aggPageSize");
		log.debug(() -> "Page size set for aggregation is "
				+ pageSize);

		SuccessFactorsAccountAggregator aggExecutor = new SuccessFactorsAccountAggregator(
				this.app, this);

		// The same exact, case-sensitive type names as getObject; anything else throws.
		if ("account".equals(objectType)) {
			Iterator = aggExecutor.iterateObjects(objectType, filter, options);

		} else if ("role".equals(objectType)) {
			SuccessFactorsRoleAggregator roleAggregator = new SuccessFactorsRoleAggregator(
					this.app);
			Iterator = roleAggregator.iterateRoles(objectType);

		} else if ("group".equals(objectType)) {
			SuccessFactorsGroupAggregator groupAggregator = new SuccessFactorsGroupAggregator(
					app, objectType);
			Iterator = groupAggregator.iterateGroups(objectType);

		} else {
			log.error(() -> "Unsupported Exception  :- Aggregation is not supported for the objectType "
					+ objectType);
			throw new ConnectorException(
					" Aggregation is not supported for the objectType "
							+ objectType);
		}

		return (Iterator);
	}

	/**
	 * Entry point for provisioning.
	 */
	public ProvisioningResult provision(final ProvisioningPlan plan)
			throws ConnectorException {
		// A new provisioner is built on every call and replaces the one kept in the field, which
		// the email, phone and username helpers then use.
		_provisionExecutor = new SuccessFactorsProvisioner(app,
				_successFactorsConn);
		ProvisioningResult result = _provisionExecutor.provision(plan);
		return (result);
	}

	/**
	 * This method calls the provision Email to add email information to the
	 * SuccessFactors Account.
	 * 
	 * @param nativeIdentity
	 * @param isPrimary
	 * @param emailObject
	 * @param emailType
	 * @param emailMap
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	public void provisionEmail(final String nativeIdentity,
			final boolean isPrimary, final Object emailObject,
			final String emailType, final Map<String, Object> emailMap)
			throws ConnectorException, GeneralException {

		try {
			_provisionExecutor.provisionEmail(nativeIdentity, isPrimary,
					emailObject, emailType);
		} catch (Exception e) {
			// Failures are logged and passed to the exception handler as a MODIFY on this identity
			// rather than rethrown directly.
			log.error(()-> "Exception occured in handling Object Request. " , e);
			_sfExceptionHandler.handleException(e, nativeIdentity,
					IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
		}

	}

	/**
	 * This method calls the provision Phone to add Phone information to the
	 * SuccessFactors Account.
	 * 
	 * @param nativeIdentity
	 * @param isPrimary
	 * @param phoneObject
	 * @param phoneType
	 * @param phoneMap
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	public void provisionPhone(final String nativeIdentity,
			final boolean isPrimary, final Object phoneObject,
			final String phoneType, final Map<String, Object> phoneMap)
			throws ConnectorException, GeneralException {
		try {
			_provisionExecutor.provisionPhone(nativeIdentity, isPrimary,
					phoneObject, phoneType);
		} catch (Exception e) {
			// Unlike the email and username paths, failures here are wrapped in a
			// ConnectorException without going through the exception handler.
			throw new ConnectorException(e);
		}
	}

	/**
	 * This method calls the provision usernames to add username information to
	 * the SuccessFactors Account.
	 * 
	 * @param nativeIdentity
	 * @param usernameObject
	 * @param usernameMap
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	public void provisionUsername(final String nativeIdentity,
			final Object usernameObject, final Map<String, Object> usernameMap)
			throws ConnectorException, GeneralException {
	
		// A null reference casts without error, so the null check can follow the cast.
		ProvisioningPlan.AttributeRequest usernameObj = (ProvisioningPlan.AttributeRequest) usernameObject;

		if (usernameObj == null) {
			throw new ConnectorException(
					"Null usernameObject is provided via rule");
		}

		try {
			// A value that is not a String fails the cast inside this try and reaches the handler
			// as a MODIFY failure.
			_provisionExecutor.provisionUsername(nativeIdentity,
					usernameObj.getName(), (String) usernameObj.getValue());
		} catch (Exception e) {
			_sfExceptionHandler.handleException(e, nativeIdentity,
					IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
		}
	}

	public SuccessFactorsRestApi getRESTConnection() throws ConnectorException,
			Exception {
		// A new aggregator is built on each call, so every call asks it for its own client
		// connection.
		SuccessFactorsAccountAggregator tcExecutor = new SuccessFactorsAccountAggregator(
				this.app, this);
		return (tcExecutor.getRESTClientConnection());
	}
}
