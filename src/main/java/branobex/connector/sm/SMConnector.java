package branobex.connector.sm;
import connector.common.Util;
import connector.common.logging.Untraced;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector {

	/**
	 * Configuration attribute that allows the user to configure which SM
	 * account attributes should be used during authentication.
	 */
	public static final String CONFIG_AUTH_SEARCH_ATTRIBUTES = "authSearchAttributes";

	/**
	 * Logger.
	 */
	private static Log log = LogFactory.getLog(SMConnector.class);

	/**
	 * Constant for connector type
	 */
	public static final String CONNECTOR_TYPE = "Service Manager";

	private boolean areKeywordsSynchronized;

	private boolean isTestConfig;

	/**
	 * Constants for return code processing
	 */
	public static final String RC_SUCCESS = "Rc_Success";
	public static final String RC_FAILED = "Rc_Failed";
	public static final String RC_UNDEFINED = "Rc_Undefined";

	/**
	 * Constants for return code processing
	 */
	public static final String SP_ACTUALRC = "SP_ActualReturnCode";
	public static final String SP_PRERC = "SP_PreReturnCode";
	public static final String SP_POSTRC = "SP_PostReturnCode";
	public static final String SP_RC_FAILED_3 = "3";
	public static final String SP_RC_FAILED_4 = "4";
	// success codes
	public static final String SP_RC_SUCCESS_A = "A";
	public static final String SP_RC_SUCCESS_0 = "0";
	public static final String SP_RC_SUCCESS_1 = "1";
	public static final String SP_RC_WARN_2 = "2";

	// configuration keys for treating skipped or warned results as failures
	public static final String FAIL_WHEN_SKIP = "failWhenSkip";
	public static final String FAIL_WHEN_WARN = "failWhenWarn";

	/** map to hold active transactions **/
	public static Map<String, Integer> activeTransMap = new HashMap<String, Integer>();

	/**
	 * This map is static, so every connector instance shares it. It is keyed by application name
	 * and holds the credential digest, never the raw password.
	 */
	private static Map<String, String> appAdminDetails =
	        new ConcurrentHashMap<String, String>();
	public static Set<String> failedRCSet = new HashSet<String>();

	public static Set<String> successRCSet = new HashSet<String>();

	static {
		// Codes 3 and 4 count as failures.
		failedRCSet.add(SP_RC_FAILED_3);
		failedRCSet.add(SP_RC_FAILED_4);

		successRCSet.add(SP_RC_SUCCESS_A);
		successRCSet.add(SP_RC_SUCCESS_0);
		successRCSet.add(SP_RC_SUCCESS_1);
		// Warning code 2 counts as success here. The failWhenWarn setting is the way to treat
		// warnings as failures.
		successRCSet.add(SP_RC_WARN_2);

	}

	@Untraced
	private String getAppAdminDetails(String applicationName) {
		return appAdminDetails.get(applicationName);
	}

	@Untraced
	private void setAppAdminDetails(String applicationName,
	        String usernameAndPassword) {
		appAdminDetails.put(applicationName, usernameAndPassword);
	}

	@Untraced
	private void removeAppAdminDetails(String appicationName) {
		if (appAdminDetails.containsKey(appicationName)) {
			appAdminDetails.remove(appicationName);
		}
	}

	// SHA-256 hex digest of the username followed by the password
	@Untraced
	private String encryptUsernameAndPassword(String username, String password)
	        throws NoSuchAlgorithmException {
		MessageDigest messageDigestinstance =
		        MessageDigest.getInstance("SHA-256");

		StringBuffer encryptedUsernamePassword = new StringBuffer();
		// With a null password only the username is hashed, so a missing password still produces a
		// digest rather than failing.
		if (password != null) {
			username += password;
		}
		messageDigestinstance.update(username.getBytes());
		byte byteData[] = messageDigestinstance.digest();

		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 before formatting and dropping the first digit keeps a leading zero, so
			// 0x0a becomes "10a" and then "0a". The 32-byte SHA-256 digest always yields 64 hex
			// characters.
			encryptedUsernamePassword.append(Integer.toString(
			        (byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return encryptedUsernamePassword.toString();
	}

	private boolean validateApplication(String applicationName)
	        throws GeneralException, ConnectorException {
		try {
			String username = getRequiredStringAttribute("user");
			String password = getEncryptedAttribute("password");
			String encryptedUsernamePassword =
			        encryptUsernameAndPassword(username, password);

			if (appAdminDetails.containsKey(applicationName)) {
				String _encryptedUsernamePassword =
				        getAppAdminDetails(applicationName);
				if (!encryptedUsernamePassword
				        .equals(_encryptedUsernamePassword)) {
					// Removing the entry first means callTestConfiguration finds no cached digest
					// and always runs testConfiguration for changed credentials.
					removeAppAdminDetails(applicationName);
					callTestConfiguration(encryptedUsernamePassword,
					        applicationName);
				}
			} else {
				callTestConfiguration(encryptedUsernamePassword,
				        applicationName);
			}
			return true;

		} catch (Exception e) {
			// let the exception handler inspect the exception first
			SMExceptionHandler.checkException(e);
			throw new GeneralException(e.getMessage());
		}
	}

	/**
	 * The method is synchronized and checks the cache again, because another call may have run
	 * between the check in validateApplication and acquiring the lock.
	 */
	private synchronized void callTestConfiguration(
	        String encryptedUsernamePassword, String applicationName)
	        throws Exception {
		//test if the credentials exist in the map
		if (appAdminDetails.containsKey(applicationName)) {
			String _encryptedUsernamePassword =
			        getAppAdminDetails(applicationName);
			if (!encryptedUsernamePassword.equals(_encryptedUsernamePassword)) {
				testConfiguration();
			}
		} else {
			testConfiguration();
		}
	}

	public SMConnector(Application app) {

		super(app);
		this.areKeywordsSynchronized = false;
		this.isTestConfig = false;

	}

	public List<String> getDefaultAuthAttrs() {
		List<String> attrs = new ArrayList<String>();
		Schema userSchema = getApplication().getSchema("account");
		if (userSchema != null) {
			// Add identity attribute
			String idAttr = userSchema.getIdentityAttribute();
			// The identity attribute comes first. The display attribute is added only if it
			// differs, so the list holds one or two names, or none when there is no account
			// schema.
			if (!attrs.contains(idAttr)) {
				attrs.add(idAttr);
			}
			// Add name attribute
			String nameAttr = userSchema.getDisplayAttribute();
			if (!attrs.contains(nameAttr)) {
				attrs.add(nameAttr);
			}
		}

		return attrs;
	}

	protected List<String> getAuthSearchAttrs()
	        throws SchemaNotDefinedException {
		// Get explicit attrs
		List<String> configuredAttrs;
		configuredAttrs = getListAttribute(CONFIG_AUTH_SEARCH_ATTRIBUTES);

		// Start with explicit attrs
		List<String> attrs = new ArrayList<String>();
		// A configured list overrides the defaults completely, even when it is empty. It is copied
		// into a new list, so callers cannot change the configured one.
		if (configuredAttrs != null) {
			attrs.addAll(configuredAttrs);
		} else {
			attrs = getDefaultAuthAttrs();
		}
		return attrs;
	}

	/**
	 *
	 * @see branobex.connector.AbstractConnector#provision(branobex.object.ProvisioningPlan)
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
	        throws GeneralException, ConnectorException {
		ProvisioningResult result = new ProvisioningResult();
		long ThreadId = Thread.currentThread().getId();
		List<AccountRequest> accounts = null;

		if (null != plan) {
			if (log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " Provisioning plan: "
				        + getLoggingPlan(plan).toXml());
			}
			String accountId = plan.getNativeIdentity();
			String source = plan.getSource();
			/** now processing all account requests **/
			accounts = plan.getAccountRequests();
			if (Util.size(accounts) > 0) {
				for (AccountRequest account : accounts) {
					try {
						Application app = getApplication();
						// For the ACF2, TopSecret and RACF "Full" types, the plan-level identity
						// is upper-cased. It stays upper-cased for every later account request in
						// the loop.
						if ((app.getType().equalsIgnoreCase("ACF2 - Full")
						        || app.getType()
						                .equalsIgnoreCase("TopSecret - Full") || app
						        .getType().equalsIgnoreCase("RACF - Full"))
						        && Util.isNotNullOrEmpty(accountId))
							accountId = accountId.toUpperCase();
						// Each account request gets the plan's native identity, not an identity of
						// its own.
						handleAccountRequest(account, accountId, source);
					} catch (Exception e) {
						if (log.isErrorEnabled())
							log.error(
							        "ThreadId: " + ThreadId
							                + " Exception handling accountRequest: "
							                + e.getMessage(), e);
						// A failure replaces the whole result, so only the last failing request's
						// error reaches the caller. Earlier successes and errors are dropped.
						result = new ProvisioningResult();
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addError(e.getMessage());
						if (account.getResult() != null && account.getResult()
						        .getErrors() == null)
							result.addError(account.getOperation()
							        + " account failed with error: "
							        + e.getMessage());
					}
				}
			}
			/** now processing permission requests of account requests **/
			accounts = plan.getAccountRequests();
			// Permission requests run only after all account requests, so any accounts they depend
			// on are handled first. Permissions still run when an account request failed.
			if (Util.size(accounts) > 0) {
				for (AccountRequest account : accounts) {
					List<PermissionRequest> perms =
					        account.getPermissionRequests();
					if (perms != null) {
						for (PermissionRequest perm : perms) {
							try {
								handlePermissionRequest(perm, account);
							} catch (Exception e) {
								if (log.isErrorEnabled())
									log.error(
									        "ThreadId: " + ThreadId
									                + " Exception handling permission request: "
									                + e.getMessage(), e);
								result = new ProvisioningResult();
								result.setStatus(
								        ProvisioningResult.STATUS_FAILED);
								result.addError(e.getMessage());
								// The failed result is also attached to the single permission
								// request, so callers can see which one failed.
								perm.setResult(result);
							}
						}
					}
				}
			}

			/** now processing permission requests of object requests **/
			List<ObjectRequest> _objects = plan.getObjectRequests();
			// Permissions on object requests are applied before the object requests themselves.
			if (Util.size(_objects) > 0) {
				for (ObjectRequest _object : _objects) {
					List<PermissionRequest> perms =
					        _object.getPermissionRequests();
					if (perms != null) {
						for (PermissionRequest perm : perms) {
							try {
								handleObjectPermissionRequest(perm, _object);
							} catch (Exception e) {
								if (log.isErrorEnabled())
									log.error(
									        "ThreadId: " + ThreadId
									                + " Exception handling permission request: "
									                + e.getMessage(), e);
								result = new ProvisioningResult();
								result.setStatus(
								        ProvisioningResult.STATUS_FAILED);
								result.addError(e.getMessage());
								perm.setResult(result);
							}
						}
					}
				}
			}

			/** now processing object requests **/
			List<ObjectRequest> objects = plan.getObjectRequests();
			if (Util.size(objects) > 0) {
				for (ObjectRequest object : objects) {
					try {
						handleObjectRequest(object);
					} catch (Exception e) {
						if (log.isErrorEnabled())
							log.error(
							        "ThreadId: " + ThreadId
							                + " Exception handling objectRequest: "
							                + e.getMessage(), e);
						result.addError("Provisioning group failed for operation "
						        + object.getOp() + " with error: "
						        + e.getMessage());
						result = new ProvisioningResult();
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addError(e.getMessage());
						object.setResult(result);
					}
				}
			}
		}
		// A null plan, or one with no requests, returns an empty result with no status set.
		return result;
	}

}
