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
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.TimeoutException;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.GenericRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ResourceObject;
import connector.common.JsonUtil;
import branobex.object.ProvisioningPlan.AbstractRequest;
import java.util.Arrays;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.InvalidConfigurationException;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import branobex.object.Configuration;
import java.util.StringTokenizer;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.tools.CloseableIterator;
import java.util.NoSuchElementException;
import branobex.connector.AbstractObjectIterator;


/**
 * Per-instance state is limited to areKeywordsSynchronized and isTestConfig. The credential digest
 * map, the transaction map and both return-code sets are static, so every connector instance in
 * the JVM shares them, including instances for different applications.
 */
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

	/**
	 * Set after a handshake has synced schema keywords. While it is set, getSMWrapper stops
	 * comparing schema modification times with the last sync time, so only a missing
	 * lastSchemaSyncTime can trigger another handshake from this instance.
	 */
	private boolean areKeywordsSynchronized;

	/**
	 * Constants for return code processing
	 */
	public static final String RC_SUCCESS = "Rc_Success";
	/**
	 * checkRcStatus only ever returns the success or the failed value. handleAccountRequest starts
	 * from the undefined value and compares against the same literal strings rather than these
	 * constants, so any change to a value here must be made there too.
	 */
	public static final String RC_FAILED = "Rc_Failed";
	public static final String RC_UNDEFINED = "Rc_Undefined";

	/**
	 * Constants for return code processing
	 */
	public static final String SP_ACTUALRC = "SP_ActualReturnCode";
	/**
	 * Keys of a wrapper result map. checkRcStatus reads all three, and a missing key counts as
	 * failure.
	 */
	public static final String SP_PRERC = "SP_PreReturnCode";
	public static final String SP_POSTRC = "SP_PostReturnCode";
	/**
	 * These two codes make up failedRCSet: any of the three return codes matching one of them
	 * fails the request, whatever the other two codes are.
	 */
	public static final String SP_RC_FAILED_3 = "3";
	public static final String SP_RC_FAILED_4 = "4";
	// success codes
	public static final String SP_RC_SUCCESS_A = "A";
	/**
	 * The members of successRCSet. A request succeeds only when all three codes are in that set.
	 * Code "1" and code "2" can still be turned into failures by the failWhenSkip and failWhenWarn
	 * settings.
	 */
	public static final String SP_RC_SUCCESS_0 = "0";
	public static final String SP_RC_SUCCESS_1 = "1";
	public static final String SP_RC_WARN_2 = "2";

	// configuration keys for treating skipped or warned results as failures
	public static final String FAIL_WHEN_SKIP = "failWhenSkip";
	public static final String FAIL_WHEN_WARN = "failWhenWarn";

	/** map to hold active transactions **/
	public static Map<String, Integer> activeTransMap = new HashMap<String, Integer>();

	/**
	 * Maps an application name to the hex digest of the administrator user and password that last
	 * passed testConfiguration. Because it is static, a successful test by one instance spares the
	 * other instances for the same application a retest until the configured credentials change.
	 */
	private static Map<String, String> appAdminDetails =
	        new ConcurrentHashMap<String, String>();
	public static Set<String> failedRCSet = new HashSet<String>();

	public static Set<String> successRCSet = new HashSet<String>();

	static {
		// Both sets are filled once, when the class loads; checkRcStatus only reads them
		// afterwards.
		failedRCSet.add(SP_RC_FAILED_3);
		failedRCSet.add(SP_RC_FAILED_4);

		successRCSet.add(SP_RC_SUCCESS_A);
		successRCSet.add(SP_RC_SUCCESS_0);
		successRCSet.add(SP_RC_SUCCESS_1);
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
		// The Java platform must provide SHA-256, so the declared NoSuchAlgorithmException is not
		// expected in practice.
		MessageDigest messageDigestinstance =
		        MessageDigest.getInstance("SHA-256");

		StringBuffer encryptedUsernamePassword = new StringBuffer();
		// With a null password the digest covers the username alone.
		if (password != null) {
			username += password;
		}
		// String.getBytes() with no charset uses the JVM default charset, so credentials with
		// non-ASCII characters digest differently under different default encodings.
		messageDigestinstance.update(username.getBytes());
		byte byteData[] = messageDigestinstance.digest();

		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 makes every byte format as three hex digits, and substring(1) drops the
			// leading 1, so each byte gives exactly two digits. Byte 0x0A becomes 0x10A, then
			// "10a", then "0a". The 32 digest bytes therefore give 64 characters.
			encryptedUsernamePassword.append(Integer.toString(
			        (byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return encryptedUsernamePassword.toString();
	}

	/**
	 * Compares the digest of the currently configured user and password with the one cached for
	 * this application. A mismatch drops the cache entry and retests the connection, and a missing
	 * entry also leads to a test. It returns true whenever nothing is thrown; any failure reaches
	 * the caller as an exception, rethrown as GeneralException with the original message if the
	 * handler lets it through.
	 */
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
					// The stale digest is removed before the test, so callTestConfiguration finds
					// no entry and always tests. If that test fails, no digest stays behind to let
					// later calls through.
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
	 * Synchronized on this instance and checks the map again, so when another thread of the same
	 * instance has just stored a matching digest, the test is skipped. The lock belongs to the
	 * instance while the map is static, so separate instances can still run tests at the same
	 * time.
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

	/**
	 * With isTestConfig false, the first getSMWrapper call made without an administrator override
	 * validates the credentials, unless skipTestConnection is set.
	 */
	public SMConnector(Application app) {

		super(app);
		this.areKeywordsSynchronized = false;
		this.isTestConfig = false;

	}

	/**
	 * Returns the account schema's identity attribute followed by its display attribute. The
	 * display attribute is left out when it equals the identity attribute. Without an account
	 * schema the list is empty. A null identity name is added as null, and a null display name is
	 * then skipped as a duplicate.
	 */
	public List<String> getDefaultAuthAttrs() {
		List<String> attrs = new ArrayList<String>();
		Schema userSchema = getApplication().getSchema("account");
		if (userSchema != null) {
			// Add identity attribute
			String idAttr = userSchema.getIdentityAttribute();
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

	/**
	 * Configured authSearchAttributes take precedence outright; the schema defaults are used only
	 * when the attribute is absent, that is, when the list is null. An empty configured list gives
	 * an empty result, not the defaults. SchemaNotDefinedException is declared but nothing here
	 * throws it.
	 */
	protected List<String> getAuthSearchAttrs()
	        throws SchemaNotDefinedException {
		// Get explicit attrs
		List<String> configuredAttrs;
		configuredAttrs = getListAttribute(CONFIG_AUTH_SEARCH_ATTRIBUTES);

		// Start with explicit attrs
		List<String> attrs = new ArrayList<String>();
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
		// The returned result stays the empty one created here unless a request throws. Each
		// failure replaces it with a new failed result, so only the last failure's errors come
		// back to the caller. Results for individual requests, successful or not, are stored on
		// the requests themselves.
		ProvisioningResult result = new ProvisioningResult();
		long ThreadId = Thread.currentThread().getId();
		List<AccountRequest> accounts = null;

		if (null != plan) {
			if (log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " Provisioning plan: "
				        + getLoggingPlan(plan).toXml());
			}
			// The plan-level native identity is passed to each account request. It serves as the
			// fallback account id for a create whose own identity and USER_ID attribute are both
			// missing.
			String accountId = plan.getNativeIdentity();
			String source = plan.getSource();
			/** now processing all account requests **/
			accounts = plan.getAccountRequests();
			if (Util.size(accounts) > 0) {
				for (AccountRequest account : accounts) {
					try {
						Application app = getApplication();
						// For the three application types tested here the plan identity is
						// upper-cased before use; every other type passes it on unchanged.
						if ((app.getType().equalsIgnoreCase("ACF2 - Full")
						        || app.getType()
						                .equalsIgnoreCase("TopSecret - Full") || app
						        .getType().equalsIgnoreCase("RACF - Full"))
						        && Util.isNotNullOrEmpty(accountId))
							accountId = accountId.toUpperCase();
						// Each account request is attempted even when an earlier one threw,
						// because the catch below only logs the failure and records it.
						handleAccountRequest(account, accountId, source);
					} catch (Exception e) {
						if (log.isErrorEnabled())
							log.error(
							        "ThreadId: " + ThreadId
							                + " Exception handling accountRequest: "
							                + e.getMessage(), e);
						result = new ProvisioningResult();
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addError(e.getMessage());
						// The second error line is added only when the request already carries a
						// result and that result has no errors.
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
			// Permission requests run only after every account request has been handled, so the
			// account changes are already sent when permissions are processed.
			if (Util.size(accounts) > 0) {
				for (AccountRequest account : accounts) {
					List<PermissionRequest> perms =
					        account.getPermissionRequests();
					if (perms != null) {
						for (PermissionRequest perm : perms) {
							try {
								// A failure is stored on the permission request itself and also
								// replaces the result that provision returns.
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
								perm.setResult(result);
							}
						}
					}
				}
			}

			/** now processing permission requests of object requests **/
			List<ObjectRequest> _objects = plan.getObjectRequests();
			// Permission requests of object requests are handled before the object requests
			// themselves.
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
						result = new ProvisioningResult();
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						// Two errors are added for one failure: a message that names the object
						// operation, and the bare exception message.
						result.addError("Provisioning group failed for operation "
						        + object.getOp() + " with error: "
						        + e.getMessage());
						result.addError(e.getMessage());
						object.setResult(result);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Turns one account request into wrapper calls in three phases. First the attribute requests
	 * are folded into a data map, merging multi-valued attributes with current values on modify
	 * and applying the default-group rules. Next comes the call for the operation. Last, group,
	 * role and source connections collected from the requests are added, removed or replaced group
	 * by group. Validation failures set a failed result and return without throwing, while wrapper
	 * exceptions set a result and are rethrown.
	 */
	private void handleAccountRequest(AccountRequest accountReq, String accntId, String source)
		throws Exception {

		ProvisioningResult provResult = new ProvisioningResult();
		Map result = null;
		boolean forceResetPassword = false;
		String prepostFailed = "Rc_Undefined";
		boolean changePwdCmd = false;
		String _currentPassword = "";
		String userDefaultGrp = "";
		boolean isMultiEntitlementsProvided = false;

		String appName = accountReq.getApplication();
		String objectType = accountReq.getType();
		Application app = getApplication();
		String strGroupAttr = "";
		Map object = null;
		List<String> groupsToRemove = new ArrayList();
		ResourceObject resultResObject = null;
		boolean isUserAdminAndSystemAccess = false;
		boolean isOperationsAndSystemAccessOperations = false;
		SMWrapper smWrapperObj = null;

		boolean setDefaultGroupAndAccountOwner = app.getBooleanAttributeValue("setDefaultGroupAndAccountOwner");
		if (app == null) {
			throw new GeneralException(
					"Unable to find application named[" + appName + "]");
		}
		Schema schema = app.getSchema("account");
		if (schema == null) {
			throw new GeneralException(
					"Unable to find account schema for application named["
							+ appName + "]");
		}
		Map userMap;
		// The group attribute name stays empty unless the account schema defines groups. An empty
		// name matches no attribute request, so group values are then neither kept out of data nor
		// turned into connections; only Roles and Sources still become connections.
		if (schema.getAttributeDefinition("groups") != null) {
			strGroupAttr = "groups";
		}
		if (log.isTraceEnabled()) {
			log.trace("Group Attribue:" + strGroupAttr);
		}

		// A request with no operation is handled as a modify.
		AccountRequest.Operation op = accountReq.getOperation();
		if (op == null) {
			op = AccountRequest.Operation.Modify;
		}

		// With useMSAdminDefined set to Y, the wrapper runs as the msAdmin argument of the
		// request. Without that argument, only a password Set coming from the PasswordInterceptor
		// source falls back to the configured user; any other request fails here.
		String shouldUseMSAdminDefined = SMCommon.getAttribute(app,
				"useMSAdminDefined", new String());
		String msAdmin = null;
		if ((Util.isNotNullOrEmpty(shouldUseMSAdminDefined))
				&& (shouldUseMSAdminDefined.equals("Y"))) {
			msAdmin = (String) accountReq.getArgument("msAdmin");
			if (Util.isNullOrEmpty(msAdmin)) {
				AttributeRequest attReq = accountReq
						.getAttributeRequest("password");
				if ((attReq != null)
						&& (attReq.getOperation().equals(Operation.Set))
						&& (Util.isNotNullOrEmpty(source))
						&& (source.equals("PasswordInterceptor"))) {
					msAdmin = app.getStringAttributeValue("user");
				} else {
					throw new GeneralException(
							"Unable to find MS Administrator associated to IIQ Administrator (Requester) for ["
									+ appName + "]");
				}
			}
		}

		String accountId = accountReq.getNativeIdentity();

		// For a create without a native identity, the USER_ID attribute value is used first, then
		// the plan-level identity passed in.
		if ((accountId == null) && (op.equals(AccountRequest.Operation.Create))) {
			AttributeRequest attreq = accountReq.getAttributeRequest("USER_ID");
			if (attreq != null) {
				accountId = Util.otos(attreq.getValue());
			}

			if ((accountId == null) && (accntId != null)) {
				accountId = accntId;
			}
		}

		// Whether a missing identity is fatal is decided by SMExceptionHandler. If checkException
		// returns normally, processing goes on with the null or empty id.
		if (Util.isNullOrEmpty(accountId)) {
			SMExceptionHandler.checkException(new GeneralException(
					"Missing account identity"));
		}

		// When the override administrator is the very account being changed, the configured user
		// runs the call instead.
		if ((msAdmin != null) && (msAdmin.equals(accountId))) {
			msAdmin = app.getStringAttributeValue("user");
		}

		List attrRequests = accountReq.getAttributeRequests();

		Map data = new HashMap();

		if (attrRequests != null && attrRequests.size() > 0) {
			ListIterator it = attrRequests.listIterator();
			List currentValue = null;
			List<String> systemAccessLst = null;
			String tempDefaultGrp = "";

			while (it.hasNext()) {
				AttributeRequest attrRequest = (AttributeRequest) it.next();
				String attrName = attrRequest.getName();

				// A missing operation is replaced with Add on the request object itself, so the
				// connection phase and result copying later also see Add.
				if (attrRequest.getOperation() == null) {
					attrRequest.setOperation(Operation.Add);
				}
				// The password goes under USER_PWD whatever its operation. A currentPassword
				// argument makes a modify verify that password with a separate call before the
				// change is sent.
				if ("password".equalsIgnoreCase(attrName)) {
					data.put("USER_PWD", attrRequest.getValue());

					if (attrRequest.getArgs() != null) {
						if (attrRequest.getArgs().containsKey("currentPassword")) {
							_currentPassword = (String) attrRequest.getArgs().get(
									"currentPassword");
						}
					}
				} else if ((strGroupAttr != null) && (strGroupAttr.equals(attrName))) {
					// Group values never go into data; they are applied as connections later. For
					// this type with setDefaultGroupAndAccountOwner set, a create also tracks
					// whether several groups were requested. Example: a list [A, B] gives
					// candidate A and sets the multiple flag, and a second group request, say for
					// C, sets the flag too.
					if ((app.getType().equalsIgnoreCase("RACF - Full"))
							&& (setDefaultGroupAndAccountOwner)) {
						if ((op == AccountRequest.Operation.Create)) {
							// The first requested group is the candidate default group
							if (Util.isNullOrEmpty(tempDefaultGrp)) {
								if ((attrRequest.getValue() instanceof List)) {
									List grpList = (List) attrRequest
											.getValue();

									tempDefaultGrp = (String) ((List) attrRequest
											.getValue()).get(0);
									if (grpList.size() > 1) {
										isMultiEntitlementsProvided = true;
									}
								} else {
									tempDefaultGrp = (String) attrRequest
											.getValue();
								}

							} else {
								isMultiEntitlementsProvided = true;
							}
						}

					}
				} else if ((app.getType().equals("ACF2 - Full"))
						&& ((attrName.equals("AccountDirectPermissions")) || (attrName
								.equals("AccountIndirectPermissions")))) {
					// Permission attributes of this type stay out of data; the connection phase
					// deletes them through removeACF2Permissions.
					continue;
				} else if ((app.getType().equals("ACF2 - Full"))
						&& ((attrName.equals("Roles")) || (attrName
								.equals("Sources")))) {
					// Roles and Sources stay out of data for this type; the connection phase
					// handles them as typed connections.
					continue;
				} else if (op == AccountRequest.Operation.Modify) {
					List attrDefs = schema.getAttributes();

					AttributeDefinition attrDef = null;

					attrDef = schema.getAttributeDefinition(attrRequest.getName());

					// Attributes unknown to the schema go to the wrapper exactly as requested.
					if (attrDef == null) {
						data.put(attrRequest.getName(), attrRequest.getValue());
					} else if ((!attrDef.isMulti())
							&& (attrRequest.getOperation().equals(Operation.Remove))) {
						// Removing a single-valued attribute sends an empty string, which clears
						// it.
						data.put(attrRequest.getName(), "");
					} else {
						boolean processingSystemAccessAttribute = false;

						// For a multi-valued Add or Remove, the user is read once per request
						// through the object cache, and the current values are edited in place. A
						// Set skips this merge and sends the requested value as the new value.
						if ((attrDef.isMulti())
								&& (!attrRequest.getOperation().equals(
										Operation.Set))) {
							// SYSTEM_ACCESS is never merged with current values; it collects its
							// own list of flag tokens instead.
							if (!attrRequest.getName().equals("SYSTEM_ACCESS")) {
								if (object == null) {
									object = getSMWrapper(msAdmin).getUser(
											accountId, schema, getApplication(),
											false);

									currentValue = (List) object.get(attrDef
											.getInternalOrName());

									if (currentValue == null) {
										currentValue = new ArrayList();
									}
								}

							} else {
								processingSystemAccessAttribute = true;

								if (systemAccessLst == null) {
									systemAccessLst = new ArrayList();
								}
							}

							if (attrRequest.getOperation().equals(Operation.Remove)) {
								Object lvalue = attrRequest.getValue();

								if ((lvalue instanceof List)) {
									Iterator listit = ((List) lvalue).iterator();

									if (attrRequest.getName().equals(
											"SYSTEM_ACCESS")) {
										while (listit.hasNext()) {
											// Removing a SYSTEM_ACCESS value is sent as its
											// NO-prefixed token: removing AUDITOR adds NOAUDITOR.
											String newVal = "NO"
													+ (String) listit.next();

											systemAccessLst.add(newVal);
										}
									} else {
										while (listit.hasNext()) {
											String toRemove = (String) listit
													.next();

											currentValue.remove(toRemove);
										}
									}

								} else if (attrRequest.getName().equals(
										"SYSTEM_ACCESS")) {
									String newVal = "NO"
											+ attrRequest.getValue().toString();

									systemAccessLst.add(newVal);
								} else {
									currentValue.remove(attrRequest.getValue()
											.toString());
								}

							} else if (attrRequest.getOperation().equals(
									Operation.Add)) {
								Object lvalue = attrRequest.getValue();

								if ((lvalue instanceof List)) {
									Iterator listit = ((List) lvalue).iterator();

									if (attrRequest.getName().equals(
											"SYSTEM_ACCESS")) {
										while (listit.hasNext())
											systemAccessLst.add((String) listit
													.next());
									} else {
										while (listit.hasNext())
											currentValue.add((String) listit.next());
									}

								} else if (attrRequest.getName().equals(
										"SYSTEM_ACCESS")) {
									systemAccessLst.add(attrRequest.getValue()
											.toString());
								} else {
									currentValue
											.add(attrRequest.getValue().toString());
								}

							}

							// The whole edited list is sent, not just the difference. For example,
							// current [X, Y] with Remove Y sends [X].
							if (processingSystemAccessAttribute) {
								data.put(attrRequest.getName(), systemAccessLst);
							} else {
								data.put(attrRequest.getName(), currentValue);
							}

						} else if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
							// Set values of SYSTEM_ACCESS are first gathered into systemAccessLst,
							// together with anything an earlier request for the attribute added.
							if ((attrRequest.getValue() instanceof List)) {
								if (systemAccessLst == null) {
									systemAccessLst = new ArrayList();
								}
								systemAccessLst.addAll((List) attrRequest
										.getValue());
							} else {
								if (Util.isEmpty(systemAccessLst)) {
									systemAccessLst = new ArrayList();
								}

								systemAccessLst.add((String) attrRequest.getValue());
							}

							// The gathered tokens are expanded into an explicit on or off token
							// for every flag. Example: Set [SPECIAL] is sent as SPECIAL,
							// NOOPERATIONS, NOAUDITOR, NOROAUDIT.
							List<String> systemAccess = getAddRemoveConnectionAttributes(
									new HashSet(systemAccessLst),
									attrRequest.getName());

							data.put(attrRequest.getName(), systemAccess);
						} else {
							data.put(attrRequest.getName(), attrRequest.getValue());
						}
					}
				} else {
					// For operations other than modify, multi-valued attributes requested several
					// times collect into one list, while a single-valued attribute keeps the value
					// of the last request.
					AttributeDefinition definition = schema
							.getAttributeDefinition(attrRequest.getName());
					if ((definition != null) && (definition.isMulti())) {
						if (data.get(attrRequest.getName()) == null) {
							List list = new ArrayList();
							if ((attrRequest.getValue() instanceof List)) {
								list.addAll((List) attrRequest.getValue());
							} else {
								list.add((String) attrRequest.getValue());
							}

							data.put(attrRequest.getName(), list);
						} else {
							List list = (List) data.get(attrRequest.getName());
							if ((attrRequest.getValue() instanceof List)) {
								list.addAll((List) attrRequest.getValue());
							} else {
								list.add((String) attrRequest.getValue());
							}

							data.put(attrRequest.getName(), list);
						}
					} else {
						data.put(attrRequest.getName(), attrRequest.getValue());
					}
				}

				// Any password request marks the request as a password change. The preExpire
				// argument "true" also asks for the password to be expired, which is sent as
				// PASSWORD_LIFE 2 instead of 1.
				if (attrRequest.getName().equalsIgnoreCase("password")) {
					changePwdCmd = true;
				}
				if ((attrRequest.getName().equalsIgnoreCase("password"))
						&& ("true".equalsIgnoreCase(attrRequest
								.getString("preExpire")))) {
					forceResetPassword = true;
				}

			}

			// Default-group and owner rules for the application type tested here, applied after
			// every attribute request has been read.
			if (app.getType().equalsIgnoreCase("RACF - Full")) {
				if (op == AccountRequest.Operation.Create) {
					if (setDefaultGroupAndAccountOwner) {
						// Without an explicit default group, exactly one requested group is required
						if (Util.isNullOrEmpty((String) data.get("UG_DEF"))) {
							if ((isMultiEntitlementsProvided)
									|| (!Util.isNotNullOrEmpty(tempDefaultGrp))) {
								String errorString = "Create account request for ["
										+ accountReq.getNativeIdentity() + "] failed.";
								if (isMultiEntitlementsProvided) {
									errorString = errorString
											+ " Specifying default group is mandatory when more than one entitlement is requested.";
								} else {
									errorString = errorString
											+ " Specifying default group or one membership is mandatory.";
								}

								provResult.setStatus("failed");
								provResult.addError(errorString);
								accountReq.setResult(provResult);
								log.error(errorString);
								return;
							}
							// A prefixed candidate such as SPECIAL.G1 is split up: data gets
							// CONNECTION_ATTRIBUTES [SPECIAL] and the default group becomes G1. An
							// unprefixed candidate removes CONNECTION_ATTRIBUTES instead.
							tempDefaultGrp = isPrivilegedAccessRequest(tempDefaultGrp, data);
							data.put("UG_DEF", tempDefaultGrp);
							userDefaultGrp = tempDefaultGrp;
						} else {
							userDefaultGrp = data.get("UG_DEF").toString();
						}
					} else if (Util.isNotNullOrEmpty((String) data.get("UG_DEF"))) {
						userDefaultGrp = data.get("UG_DEF").toString();
					}
					// With the flag set, an account owner missing from the request defaults to the
					// default group.
					if ((Util.isNullOrEmpty((String) data.get("OWNER")))
							&& (setDefaultGroupAndAccountOwner)) {
						data.put("OWNER", userDefaultGrp);
					}
				} else if ((op == AccountRequest.Operation.Modify)
						&& (Util.isNotNullOrEmpty((String) data.get("UG_DEF")))) {
					userDefaultGrp = data.get("UG_DEF").toString();
				}

				if ((op == AccountRequest.Operation.Create)
						|| (op == AccountRequest.Operation.Modify)) {
					// When the splConnectionAttributes map holds CONNECTION_OWNER "true" and the
					// request gives no connection owner, the placeholder self is stored. After a
					// create, self stands for the default group when the owner update below is
					// decided.
					Map connectionKwds = null;
					connectionKwds = (Map) SMCommon.getAttribute(app,
							"splConnectionAttributes", new HashMap());
					if ((connectionKwds != null)
							&& (connectionKwds.containsKey("CONNECTION_OWNER"))
							&& (((String) connectionKwds.get("CONNECTION_OWNER"))
									.equalsIgnoreCase(Boolean.TRUE.toString()))
							&& (Util.isNullOrEmpty((String) data.get("CONNECTION_OWNER")))) {
						data.put("CONNECTION_OWNER", "self");
					}
				}
			}

			// For the type tested here the default group comes from DFLTGRP rather than UG_DEF.
			if ((app.getType().equalsIgnoreCase("TopSecret - Full"))
					&& (Util.isNotNullOrEmpty((String) data.get("DFLTGRP")))) {
				userDefaultGrp = data.get("DFLTGRP").toString();
			}

			// Drops the user read for the multi-valued merges, so the connection phase starts
			// without it.
			object = null;
		}

		long ThreadId = Thread.currentThread().getId();

		// With disableHotpathForUpdate true, connection calls also run without hotpath; otherwise
		// disableHotpathForConnection decides for connection calls alone. While hotpath is on, a
		// wrapper result map is turned into the resource object that is returned.
		Boolean isHotpathDisabled = Boolean.valueOf(false);
		String strDisableHotpathForUpdate = SMCommon.getAttribute(app,
				"disableHotpathForUpdate", new String());

		if ((strDisableHotpathForUpdate != null)
				&& (strDisableHotpathForUpdate.equals("true"))) {
			isHotpathDisabled = Boolean.valueOf(true);
		}

		Boolean isConnectionHotpathDisabled = Boolean.valueOf(false);
		if (isHotpathDisabled.booleanValue()) {
			isConnectionHotpathDisabled = Boolean.valueOf(true);
		} else {
			String strConnectionHotpathForUpdate = SMCommon
					.getAttribute(app, "disableHotpathForConnection",
							new String());
			if ((strConnectionHotpathForUpdate != null)
					&& (strConnectionHotpathForUpdate.equals("true"))) {
				isConnectionHotpathDisabled = Boolean.valueOf(true);
			}
		}

		try {
			// These two checks drop USER_ADMIN and OPERATIONS from data when SYSTEM_ACCESS is also
			// requested. The returned flags later add warnings to a committed result.
			isUserAdminAndSystemAccess = checkUserAdminAndSystemAccess(data);

			isOperationsAndSystemAccessOperations = checkOperationsAndSystemAccessOperations(data);

			// Checked against the merged or expanded SYSTEM_ACCESS value, so a NO-prefixed token
			// made by a removal still passes.
			if (isInvalidSystemAccess(data.get("SYSTEM_ACCESS"))) {
				String errorString;
				if (op.equals(AccountRequest.Operation.Create)) {
					errorString = "Create account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				} else {
					errorString = "Update account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				}
				errorString = errorString
						+ " Provide a valid SYSTEM_ACCESS value. Supported values are SPECIAL, OPERATIONS, AUDITOR and ROAUDIT";

				provResult.setStatus("failed");
				provResult.addError(errorString);
				accountReq.setResult(provResult);
				log.error(errorString);
				return;
			}
			// A default group, account owner or connection owner written with a privileged prefix,
			// such as SPECIAL.G1, fails the request here. Names are matched without regard to
			// case, and nothing is sent to the wrapper.
			if (isConnectionAttribute((String) data.get("UG_DEF"))) {
				String errorString;
				if (op.equals(AccountRequest.Operation.Create)) {
					errorString = "Create account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				} else {
					errorString = "Update account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				}
				errorString = errorString + "[" + (String) data.get("UG_DEF")
						+ "] is not a valid default group.";

				provResult.setStatus("failed");
				provResult.addError(errorString);
				accountReq.setResult(provResult);
				log.error(errorString);
				return;
			}
			if (isConnectionAttribute((String) data.get("OWNER"))) {
				String errorString;
				if (op.equals(AccountRequest.Operation.Create)) {
					errorString = "Create account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				} else {
					errorString = "Update account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				}
				errorString = errorString + "[" + (String) data.get("OWNER")
						+ "] is not a valid account owner.";

				provResult.setStatus("failed");
				provResult.addError(errorString);
				accountReq.setResult(provResult);
				log.error(errorString);
				return;
			}
			if (isConnectionAttribute((String) data.get("CONNECTION_OWNER"))) {
				String errorString;
				if (op.equals(AccountRequest.Operation.Create)) {
					errorString = "Create account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				} else {
					errorString = "Update account request for ["
							+ accountReq.getNativeIdentity() + "] failed.";
				}
				errorString = errorString
						+ "["
						+ (String) data.get("CONNECTION_OWNER")
						+ "] is not a valid connection owner.";

				provResult.setStatus("failed");
				provResult.addError(errorString);
				accountReq.setResult(provResult);
				log.error(errorString);
				return;
			}

			if (op.equals(AccountRequest.Operation.Create)) {
				// A create must carry at least one attribute request; otherwise the exception is
				// caught below and stored as the request's result.
				if (Util.size(attrRequests) == 0) {
					throw new Exception("AccountRequest for ["
							+ accountReq.getNativeIdentity() + "] for ["
							+ accountReq.getApplication()
							+ "] did not have any attribute requests.");
				}

				smWrapperObj = getSMWrapper(msAdmin);

				result = smWrapperObj.addUser(accountId, data,
						app.getSchema("account"), app);

				// Any status other than success, including a skip or warn code configured to fail,
				// ends the request with a failed result that holds the pre, actual and post
				// messages.
				prepostFailed = checkRcStatus(result);

				if (!prepostFailed.equals("Rc_Success")) {
					provResult.setStatus("failed");
					provResult.setRequestID((String) result.get("SP_SIID"));
					String preScriptResult = "PreScript Message: "
							+ (String) result.get("SP_PreMsg") + "  ";
					String pstScriptResult = "PostScript Message: "
							+ (String) result.get("SP_PostMsg") + "  ";
					String ActualResult = "ActualMsg: "
							+ (String) result.get("SP_ActualMsg") + "  ";

					provResult.addError(preScriptResult + ActualResult
							+ pstScriptResult);
					accountReq.setResult(provResult);
					log.error(preScriptResult + ActualResult + pstScriptResult);
					return;
				}
				resultResObject = buildResourceObjectFromMap(schema, result,
						smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);

				// After a create, when a connection owner is known and differs from the account
				// owner, the connection to the default group is updated. Example: default group
				// G1, OWNER G2 and CONNECTION_OWNER self gives G1 as the connection owner, so the
				// G1 connection is updated. With OWNER G1 nothing is updated.
				if (app.getType().equalsIgnoreCase("RACF - Full")) {
					String connectionOwner = (String) data
							.get("CONNECTION_OWNER");

					if ((Util.isNotNullOrEmpty(userDefaultGrp))
							&& (Util.isNotNullOrEmpty(connectionOwner))
							&& (connectionOwner.equals("self"))) {
						connectionOwner = userDefaultGrp;
					}

					String accountOwner = (String) data.get("OWNER");

					if (Util.isNotNullOrEmpty(connectionOwner)) {
						if ((Util.isNotNullOrEmpty(userDefaultGrp))
								&& (!connectionOwner.equals(accountOwner))) {
							smWrapperObj = getSMWrapper(msAdmin);
							Map resUpdateConn = smWrapperObj.updateConnection(
									accountId, data, app, userDefaultGrp,
									isConnectionHotpathDisabled.booleanValue());

							prepostFailed = checkRcStatus(resUpdateConn);

							// A failed owner update only adds a warning; the account create itself
							// stays committed.
							if (!prepostFailed.equals("Rc_Success")) {
								provResult.addWarning("Update Connection owner for connection with "
										+ userDefaultGrp + " failed.");
								log.warn("Update Connection owner for connection with "
										+ userDefaultGrp + " failed.");
							} else if (!isConnectionHotpathDisabled
									.booleanValue()
									&& resUpdateConn != null
									&& resUpdateConn
											.containsKey(strGroupAttr)) {
								smWrapperObj = getSMWrapper(msAdmin);
								resultResObject = buildResourceObjectFromMap(
										schema,
										resUpdateConn,
										smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
								result = resUpdateConn;
							}
						}
					}
				}
			} else if (op.equals(AccountRequest.Operation.Delete)) {
				// A delete builds no resource object, so a successful delete is committed without
				// an object.
				result = getSMWrapper(msAdmin).deleteUser(accountId, data,
						app.getSchema("account"), app);
			} else if (op.equals(AccountRequest.Operation.Disable)) {
				Map appConfig = app.getAttributes();

				// Disable sets the configured RevokeKey to Y, or User_STA to 1 when no key is
				// returned. The matching attribute requests are also added to the account request,
				// together with the disabled flag set to true, so the caller sees the new values.
				String strRevokeKey = SMCommon.getAttribute(app,
						"RevokeKey", new String());
				if (strRevokeKey != null) {
					if (log.isTraceEnabled()) {
						log.trace("Revoke Key = " + strRevokeKey);
					}
					data.put(strRevokeKey, "Y");
					accountReq.add(new AttributeRequest(strRevokeKey,
							Operation.Set, "Y"));
				} else {
					data.put("User_STA", "1");
					accountReq.add(new AttributeRequest("User_STA",
							Operation.Set, "1"));
				}
				Map splAcntAttr = (Map) SMCommon.getAttribute(app,
						"splAccountAttributes", new HashMap());
				if (splAcntAttr != null) {
					if (log.isTraceEnabled()) {
						log.trace("splAcntAttr = " + splAcntAttr);
					}
					// RU_SUSPENDED is sent only when splAccountAttributes lists it; its configured
					// value itself is not used.
					String strRuSuspended = (String) splAcntAttr
							.get("RU_SUSPENDED");
					if (strRuSuspended != null) {
						data.put("RU_SUSPENDED", "Y");
					}
				}
				accountReq.add(new AttributeRequest("IIQDisabled",
						Operation.Set, "true"));
				// disableHotpathForManageAcntOp can switch hotpath off for disable, enable and
				// unlock, even when updates in general keep it.
				if (!isHotpathDisabled.booleanValue()) {
					String strIsHotpathDisabled = SMCommon
							.getAttribute(app, "disableHotpathForManageAcntOp",
									new String());
					if ((strIsHotpathDisabled != null)
							&& ("true".equals(strIsHotpathDisabled))) {
						isHotpathDisabled = Boolean.valueOf(true);
					}
				}
				smWrapperObj = getSMWrapper(msAdmin);
				result = smWrapperObj.updateUser(accountId, data,
						app.getSchema("account"), app,
						isHotpathDisabled.booleanValue());

				if (!isHotpathDisabled.booleanValue()) {
					resultResObject = buildResourceObjectFromMap(schema, result,
							smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
				}
			} else if (op.equals(AccountRequest.Operation.Enable)) {
				Map appConfig = app.getAttributes();

				String strRevokeKey = SMCommon.getAttribute(app,
						"RevokeKey", new String());
				// Enable mirrors disable, with N for the revoke key, User_STA 2 and the disabled
				// flag set to false.
				if (strRevokeKey != null) {
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " Revoke Key = "
								+ strRevokeKey);
					}
					data.put(strRevokeKey, "N");
					accountReq.add(new AttributeRequest(strRevokeKey,
							Operation.Set, "N"));
				} else {
					data.put("User_STA", "2");
					accountReq.add(new AttributeRequest("User_STA",
							Operation.Set, "2"));
				}
				Map splAcntAttr = (Map) SMCommon.getAttribute(app,
						"splAccountAttributes", new HashMap());
				if (splAcntAttr != null) {
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " splAcntAttr = "
								+ splAcntAttr);
					}
					String strRuSuspended = (String) splAcntAttr
							.get("RU_SUSPENDED");
					if (strRuSuspended != null) {
						data.put("RU_SUSPENDED", "N");
					}
				}
				accountReq.add(new AttributeRequest("IIQDisabled",
						Operation.Set, "false"));
				if (!isHotpathDisabled.booleanValue()) {
					String strIsHotpathDisabled = SMCommon
							.getAttribute(app, "disableHotpathForManageAcntOp",
									new String());
					if ((strIsHotpathDisabled != null)
							&& ("true".equals(strIsHotpathDisabled))) {
						isHotpathDisabled = Boolean.valueOf(true);
					}
				}
				smWrapperObj = getSMWrapper(msAdmin);
				result = smWrapperObj.updateUser(accountId, data,
						app.getSchema("account"), app,
						isHotpathDisabled.booleanValue());

				if (!isHotpathDisabled.booleanValue()) {
					resultResObject = buildResourceObjectFromMap(schema, result,
							smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
				}
			} else if (op.equals(AccountRequest.Operation.Unlock)) {
				// Unlock only sends RU_LOCKED N and sets the locked flag to false on the request.
				data.put("RU_LOCKED", "N");
				accountReq.add(new AttributeRequest("IIQLocked", Operation.Set,
						"false"));
				if (!isHotpathDisabled.booleanValue()) {
					String strIsHotpathDisabled = SMCommon
							.getAttribute(app, "disableHotpathForManageAcntOp",
									new String());
					if ((strIsHotpathDisabled != null)
							&& ("true".equals(strIsHotpathDisabled))) {
						isHotpathDisabled = Boolean.valueOf(true);
					}
				}
				smWrapperObj = getSMWrapper(msAdmin);
				result = smWrapperObj.updateUser(accountId, data,
						app.getSchema("account"), app,
						isHotpathDisabled.booleanValue());

				if (!isHotpathDisabled.booleanValue()) {
					resultResObject = buildResourceObjectFromMap(schema, result,
							smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
				}
			} else if (op.equals(AccountRequest.Operation.Modify)) {
				// Verify the current password before changing it
				if (!Util.isNullOrEmpty(_currentPassword)) {
					// The current password is checked by a separate update carrying VERIFY_PWD Y.
					// The actual message of that call alone decides whether the change goes ahead,
					// before any other attribute is sent.
					userMap = new HashMap();

					userMap.put("VERIFY_PWD", "Y");
					userMap.put("USER_PWD", _currentPassword);
					try {
						if (!isHotpathDisabled.booleanValue()) {
							String strIsHotpathDisabled = SMCommon
									.getAttribute(app,
											"disableHotpathForChgPwd",
											new String());
							if (((strIsHotpathDisabled != null) && ("true"
									.equals(strIsHotpathDisabled)))
									&& (changePwdCmd)) {
								isHotpathDisabled = Boolean.valueOf(true);
							}

						}

						userMap = getSMWrapper(msAdmin)
								.updateUser(
										accountId,
										userMap,
										getSchema("account"),
										getApplication(),
										isHotpathDisabled.booleanValue());

						// SP_Exist "0" reports that the account does not exist.
						if ((userMap.get("SP_Exist") != null)
								&& (userMap.get("SP_Exist").equals("0"))) {
							throw new ObjectNotFoundException();
						}

						String res = (String) userMap.get("SP_ActualMsg");

						// A message without the substring "successfull" is a failure unless it
						// reports that the password must change or has expired; in those two cases
						// the change is still sent.
						if ((res == null) || (!res.contains("successfull"))) {
							boolean _resetOrExpirePassword = false;

							if ((res.indexOf("ERROR_PASSWORD_MUST_CHANGE") > -1)
									|| (res.indexOf("ERROR_PASSWORD_EXPIRED") > -1)) {
								_resetOrExpirePassword = true;
							} else {
								// Each known error token maps to its own message key; the first
								// token found in the message decides which one.
								if (res.indexOf("ERROR_ACCOUNT_LOCKED_OUT") > -1) {
									throw new AuthenticationFailedException(
											"pe2_auth_failure_locked_user");
								}
								if (res.indexOf("ERROR_ACCOUNT_DISABLED") > -1) {
									throw new AuthenticationFailedException(
											"pe2_auth_failure_disabled_user");
								}
								if (res.indexOf("ERROR_INVALID_LOGON_HOURS") > -1) {
									throw new AuthenticationFailedException(
											"pe2_auth_failure_invalid_logon_hours");
								}
								if (res.indexOf("ERROR_ACCOUNT_RESTRICTION") > -1) {
									throw new AuthenticationFailedException(
											"pe2_auth_failure_account_restriction");
								}
								if (res.indexOf("ERROR_ACCOUNT_EXPIRED") > -1) {
									throw new AuthenticationFailedException(
											"pe2_auth_failure_account_expired");
								}
								if (res.indexOf("ERROR_OTHER") > -1) {
									// Skips the ERROR_OTHER token plus one more character. The
									// message text is then cut from the bytes in the configured
									// character set. Example: "<5>HELLO" gives strLen "5" and
									// start 0 + 1 + 2 = 3, and 5 bytes from offset 3 give HELLO.
									// Byte and character offsets agree only for single-byte
									// character sets.
									String strTemp = res.substring(res
											.indexOf("ERROR_OTHER") + 12);

									String ebcdicCharSet = getApplication()
											.getStringAttributeValue("IBMcharacterSet");
									ebcdicCharSet = SMCommon.getCharacterSet(
											ebcdicCharSet).name();
									byte[] msgInBytes = strTemp.getBytes(ebcdicCharSet);

									// The message is prefixed with its length in angle brackets
									String strLen = strTemp.substring(
											strTemp.indexOf('<') + 1,
											strTemp.indexOf('>'));
									int msgStartIndex = strTemp.indexOf('<')
											+ strLen.length() + 2;

									String strMsg = new String(msgInBytes,
											msgStartIndex, Integer.parseInt(strLen),
											ebcdicCharSet);

									throw new AuthenticationFailedException(strMsg);
								}
							}

							if (!_resetOrExpirePassword) {
								throw new AuthenticationFailedException(
										"pe2_login_invalid_current_password");
							}
						}
					} catch (GeneralException e) {
						// Errors of the known kinds are logged and rethrown unchanged; any other
						// exception, such as a failure parsing the message, becomes the invalid
						// current password error.
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " Connection refused:" + e.getMessage(),
									e);
						}
						throw e;
					} catch (ObjectNotFoundException e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " Object not found:" + e.getMessage(), e);
						}
						throw e;
					} catch (AuthenticationFailedException e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " Authentication Failed:"
									+ e.getMessage(), e);
						}
						throw e;
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " Actual Exception:" + e.getMessage(), e);
						}

						throw new AuthenticationFailedException(
								"pe2_login_invalid_current_password");
					}
				}

				// PASSWORD_LIFE is added only when a password was requested, 2 when preExpire
				// asked for it and 1 otherwise.
				if (changePwdCmd) {
					if (forceResetPassword) {
						data.put("PASSWORD_LIFE", "2");
					} else {
						data.put("PASSWORD_LIFE", "1");
					}
				}

				// The update is skipped when data is empty or holds only CONNECTION_OWNER. That
				// lone value still reaches the wrapper through the connection calls below, which
				// receive data too.
				if ((data.size() > 0)
						&& ((data.size() != 1) || (!data
								.containsKey("CONNECTION_OWNER")))) {
					// disableHotpathForChgPwd turns hotpath off only for requests that change the
					// password.
					if (!isHotpathDisabled.booleanValue()) {
						String strIsHotpathDisabled = SMCommon
								.getAttribute(app, "disableHotpathForChgPwd",
										new String());
						if (((strIsHotpathDisabled != null) && ("true"
								.equals(strIsHotpathDisabled)))
								&& (changePwdCmd)) {
							isHotpathDisabled = Boolean.valueOf(true);
						}
					}
					smWrapperObj = getSMWrapper(msAdmin);
					result = smWrapperObj.updateUser(accountId, data,
							app.getSchema("account"), app,
							isHotpathDisabled.booleanValue());

					if (!isHotpathDisabled.booleanValue()) {
						resultResObject = buildResourceObjectFromMap(schema,
								result,
								smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
					}
				}
			}

		} catch (TimeoutException e) {
			// Timeouts mark the request for retry directly, while other failures let shouldRetry
			// adjust the result. Every catch rethrows, so provision also records the failure.
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId
						+ " TimeoutException in provision:" + e.getMessage(), e);
			}

			ProvisioningResult pResult = new ProvisioningResult();
			pResult.addError(op + " account failed with error: "
					+ e.getMessage());
			pResult.setStatus("retry");
			accountReq.setResult(pResult);

			throw e;
		} catch (GeneralException e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId
						+ " GeneralException in provision:" + e.getMessage(), e);
			}

			ProvisioningResult pResult = new ProvisioningResult();
			pResult.addError(op + " account failed with error: "
					+ e.getMessage());
			shouldRetry(e, op + " account failed with error: " + e.getMessage(),
					pResult);
			accountReq.setResult(pResult);

			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " Exception in provision:"
						+ e.getMessage(), e);
			}

			ProvisioningResult pResult = new ProvisioningResult();
			pResult.addError(op + " account failed with error: "
					+ e.getMessage());
			shouldRetry(e, op + " account failed with error: " + e.getMessage(),
					pResult);
			accountReq.setResult(pResult);

			throw e;
		}

		// The connection phase works on a deep copy. Per-value results are attached to cloned
		// attribute requests in newAccReq, and at the end its attribute requests replace the
		// originals. Validation failures return before this point, so they skip the phase.
		AccountRequest newAccReq = (AccountRequest) getConnectorServices()
				.deepCopy(accountReq);
		Map res = null;

		Map groupAccessMap = new HashMap();

		boolean getConnection = true;
		// Runs for every operation that carried attribute requests, delete included.
		if (attrRequests != null && attrRequests.size() > 0) {
			ListIterator it = attrRequests.listIterator();
			String groupStr = "";
			List<String> objectsList = new ArrayList();

			while (it.hasNext()) {
				AttributeRequest attrReq = (AttributeRequest) it.next();
				String attrName = attrReq.getName();

				// Group, Roles and Sources requests feed groupAccessMap. A type token is set only
				// for the application type tested below; for other types, roles and sources are
				// keyed by name just like groups, with no type entry.
				if ((strGroupAttr != null && strGroupAttr.equals(attrName))
						|| (attrName.equals("Roles"))
						|| (attrName.equals("Sources"))) {
					String type = null;
					if (app.getType().equals("ACF2 - Full")) {
						if (strGroupAttr.equals(attrName)) {
							type = "Group";
						} else if (attrName.equals("Roles")) {
							type = "Role";
						} else if (attrName.equals("Sources")) {
							type = "Source";
						}
					}

					Object attrVal = attrReq.getValue();
					if ((attrVal instanceof List)) {
						objectsList = (List) attrVal;

						for (String group : objectsList) {
							generateGroupAccessMap(groupAccessMap, group,
									attrReq.getOperation(), type);
						}
					} else {
						groupStr = (String) attrReq.getValue();
						generateGroupAccessMap(groupAccessMap, groupStr,
								attrReq.getOperation(), type);
					}

				} else if ((app.getType().equals("ACF2 - Full"))
						&& ((attrName.equals("AccountDirectPermissions")) || (attrName
								.equals("AccountIndirectPermissions")))) {
					// Permission requests of this type are handled immediately, value by value,
					// and get their own results. Only removals of direct permissions are carried
					// out.
					removeACF2Permissions(attrRequests, attrReq, app, msAdmin,
							newAccReq, "1");
				}
			}

			// Each group's access set leads to one kind of call. Add is checked before Remove and
			// Remove before Set, so a set holding both Add and Remove is handled as an add.
			if (!Util.isEmpty(groupAccessMap)) {
				List<String> processedConnections = new ArrayList();
				Iterator groupAccessIterator = groupAccessMap.entrySet().iterator();
				while (groupAccessIterator.hasNext()) {
					Map.Entry entry = (Map.Entry) groupAccessIterator.next();

					String group = (String) entry.getKey();
					Set accessSet = (Set) entry.getValue();
					String operation = null;
					try {
						Map connectionKwds = (Map) SMCommon.getAttribute(app,
								"splConnectionAttributes", new HashMap());
						if (log.isTraceEnabled()) {
							log.trace("ThreadId: " + ThreadId
									+ " Connection Keywords: " + connectionKwds);
							log.trace("ThreadId: " + ThreadId
									+ " Add-Info Keywords: " + data);
						}
						if (!Util.isEmpty(accessSet)) {
							boolean disableRefresh = app
									.getBooleanAttributeValue("disableRefresh");

							if (accessSet.contains("Add")) {
								operation = "ADD";

								if ((group != null) && (group.length() != 0)) {
									// The default group connection already exists after create
									if ((userDefaultGrp.equalsIgnoreCase(group))
											&& (accessSet.size() == 1)) {
										continue;
									}

									// The operation markers are dropped so that only access and
									// type tokens remain. Example: {Add, SPECIAL} becomes
									// {SPECIAL} and is sent as CONNECTION_ATTRIBUTES [SPECIAL]. A
									// skipped default-group add gets no per-value result.
									removeOperations(accessSet);
									data.remove("CONNECTION_ATTRIBUTES");

									populateConnectionAttributes(app.getType(), data,
											accessSet, disableRefresh);
									res = getSMWrapper(msAdmin).addConnection(
											accountId, group, data, connectionKwds,
											app, isConnectionHotpathDisabled
													.booleanValue());
								}
							} else if (accessSet.contains("Remove")) {
								operation = "DEL";

								if ((group != null) && (group.length() != 0)) {
									// An empty set after the markers are dropped, or a lone type
									// token for the type tested here, deletes the whole
									// connection. Otherwise the remaining NO-prefixed tokens
									// update it. Example: removing SPECIAL.G1 gives {Remove,
									// NOSPECIAL}, then {NOSPECIAL}, so G1 is updated, not deleted.
									removeOperations(accessSet);

									if (((app.getType().equals("ACF2 - Full")) && (accessSet
											.size() == 1)) || (Util.isEmpty(accessSet))) {
										populateConnectionAttributes(app.getType(),
												data, accessSet, disableRefresh);
										res = getSMWrapper(msAdmin).deleteConnection(
												accountId, group, data, connectionKwds,
												app, isConnectionHotpathDisabled
														.booleanValue());

									} else {
										data.put("CONNECTION_ATTRIBUTES", new ArrayList(
												accessSet));
										res = getSMWrapper(msAdmin).updateConnection(
												accountId, data, app, group,
												isConnectionHotpathDisabled
														.booleanValue());
									}
								}

							} else if (accessSet.contains("Set")) {
								operation = "REP";

								removeOperations(accessSet);
								// On the first Set, drop or update the current connections once
								if (getConnection) {
									// The current connections are read once. Each one that is also
									// requested is updated with explicit flags, for example {Set,
									// SPECIAL} for G1 gives SPECIAL, NOOPERATIONS, NOAUDITOR. Each
									// one not requested is deleted, except prefixed values.
									// processedConnections keeps a group from being handled twice.
									Map retObject = null;
									retObject = getSMWrapper(msAdmin).getUser(
											accountId, schema, app, true);

									if (app.getType().equals("ACF2 - Full")) {
										populateConnectionAttributes(app.getType(),
												data, accessSet, disableRefresh);
									}

									// TYPE is present only when populateConnectionAttributes put
									// it for the type tested above; it selects whether existing
									// roles, sources or groups are compared.
									String type = (String) data.get("TYPE");

									if (Util.isNotNullOrEmpty(type)) {
										if (type.equals("Role")) {
											groupsToRemove = (List) retObject
													.get("Roles");
										} else if (type.equals("Source")) {
											groupsToRemove = (List) retObject
													.get("Sources");
										}
									} else {
										groupsToRemove = (List) retObject
												.get(strGroupAttr);
									}
									if (groupsToRemove != null && groupsToRemove.size() > 0) {
										for (String xGroup : groupsToRemove) {
											if ((groupAccessMap
													.containsKey(xGroup))
													&& (!processedConnections
															.contains(xGroup))) {
												Set tmpAccess = (Set) groupAccessMap
														.get(xGroup);
												removeOperations(tmpAccess);
												data.put("CONNECTION_ATTRIBUTES",
														getAddRemoveConnectionAttributes(
																tmpAccess,
																strGroupAttr));
												res = getSMWrapper(msAdmin)
														.updateConnection(
																accountId,
																data,
																app,
																xGroup,
																isConnectionHotpathDisabled
																		.booleanValue());

												// The results of these intermediate updates and
												// deletes are dropped. Only a later add for the
												// current group sets res for that group's result.
												res.clear();
												res = null;

												processedConnections.add(xGroup);

											} else if ((!processedConnections
													.contains(xGroup))
													&& (!isConnectionAttribute(xGroup))) {
												res = getSMWrapper(msAdmin)
														.deleteConnection(
																accountId,
																xGroup,
																data,
																connectionKwds,
																app,
																isConnectionHotpathDisabled
																		.booleanValue());

												res.clear();
												res = null;

												processedConnections.add(xGroup);
											}

										}

									}

									retObject.clear();

									getConnection = false;
								}
								// A requested group that did not exist yet is added with its
								// access flags. A group already updated above is not added again.
								if ((group != null) && (group.length() != 0)
										&& (!processedConnections.contains(group))) {
									if (Util.isEmpty(accessSet)) {
										data.remove("CONNECTION_ATTRIBUTES");
									}

									populateConnectionAttributes(app.getType(), data,
											accessSet, disableRefresh);

									res = getSMWrapper(msAdmin).addConnection(
											accountId, group, data, connectionKwds,
											app, isConnectionHotpathDisabled
													.booleanValue());

									processedConnections.add(group);
								}
							}
						}
					} catch (TimeoutException e) {
						// A failure for one group records a result for that group's values, and
						// the loop goes on with the next group.
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " TimeoutException in provision:"
									+ e.getMessage(), e);
						}

						ProvisioningResult pResult = new ProvisioningResult();
						pResult.addError(op + " account failed with error: "
								+ e.getMessage());
						pResult.setStatus("retry");
						setProvisioningResult(strGroupAttr, attrRequests,
								newAccReq, group, pResult);
						continue;
					} catch (GeneralException e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " GeneralException in provision:"
									+ e.getMessage(), e);
						}

						ProvisioningResult pResult = new ProvisioningResult();
						pResult.addError(op + " account failed with error: "
								+ e.getMessage());
						shouldRetry(e, op + " account failed with error: "
								+ e.getMessage(), pResult);
						setProvisioningResult(strGroupAttr, attrRequests,
								newAccReq, group, pResult);
						continue;
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId
									+ " ConnectorException in provision:"
									+ e.getMessage(), e);
						}

						ProvisioningResult pResult = new ProvisioningResult();
						pResult.addError(op + " account failed with error: "
								+ e.getMessage());
						shouldRetry(e, op + " account failed with error: "
								+ e.getMessage(), pResult);
						setProvisioningResult(strGroupAttr, attrRequests,
								newAccReq, group, pResult);
						continue;
					}

					ProvisioningResult pResult = new ProvisioningResult();
					// A group whose calls all ran above without an add has res null here, and
					// checkRcStatus treats a null map as failed.
					prepostFailed = checkRcStatus(res);

					if (prepostFailed.equals("Rc_Success")) {
						pResult.setStatus("committed");
						pResult.setRequestID((String) res.get("SP_SIID"));

						populateResultForRolesAndSources(pResult, accessSet, accountId,
								operation, group, res);
					} else {
						pResult.setStatus("failed");

						if (res != null) {
							pResult.setRequestID((String) res.get("SP_SIID"));
							String preScriptResult = "PreScript Message: "
									+ (String) res.get("SP_PreMsg") + "  ";
							String pstScriptResult = "PostScript Message: "
									+ (String) res.get("SP_PostMsg") + "  ";
							String ActualResult = "ActualMsg: "
									+ (String) res.get("SP_ActualMsg") + "  ";
							// Messages containing either of these two codes are recorded as
							// committed, with the message kept as a warning instead of an error.
							if ((Util.isNotNullOrEmpty(ActualResult))
									&& ((ActualResult.contains("CTS1120E")) || (ActualResult
											.contains("CTS1121E")))) {
								pResult.setStatus("committed");
								pResult.addWarning(ActualResult);
							} else {
								pResult.addError(preScriptResult + ActualResult
										+ pstScriptResult);
							}
						}
					}
					setProvisioningResult(strGroupAttr, attrRequests, newAccReq,
							group, pResult);
				}

				// After the loop, res holds the last connection call's result. When hotpath is on
				// and it carries the group attribute, it replaces the account result and object.
				if ((!isConnectionHotpathDisabled.booleanValue())
						&& (res != null) && (res.containsKey(strGroupAttr))) {
					smWrapperObj = getSMWrapper(msAdmin);
					resultResObject = buildResourceObjectFromMap(schema, res,
							smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
					result = res;
				}
			}

			// Replace the attribute requests with the copies carrying the per-connection results
			it = attrRequests.listIterator();
			while (it.hasNext()) {
				it.next();
				it.remove();
			}
			attrRequests = newAccReq.getAttributeRequests();
			it = attrRequests.listIterator();
			while (it.hasNext()) {
				accountReq.add((GenericRequest) it.next());
			}

		}

		// When no wrapper call produced a result map, for example a modify with empty data and no
		// connection result, no final result is set here.
		if (result != null) {
			prepostFailed = checkRcStatus(result);

			if ((prepostFailed.equals("Rc_Success"))
					|| (prepostFailed.equals("Rc_Undefined"))) {
				provResult.setStatus("committed");
				provResult.setRequestID(result.get("SP_SIID").toString());

				if (resultResObject != null) {
					// When one-phase aggregation is disabled, or no wrapper was made in this call,
					// the connections are read with a separate call and stored under the group
					// attribute.
					if ((smWrapperObj == null)
							|| ((smWrapperObj != null) && (smWrapperObj.m_objConnectSM.disableOnePhaseAggregation))) {
						List connections = getSMWrapper(msAdmin)
								.getConnections(accountId);
						resultResObject.setAttribute(strGroupAttr, connections);
					}

					provResult.setObject(resultResObject);

					// After a create that set a default group, a committed Add request for that
					// group is appended, so the connection made by the create also appears as a
					// committed group value.
					if ((Util.isNotNullOrEmpty((String) result.get("UG_DEF")))
							&& (AccountRequest.Operation.Create.equals(
									accountReq.getOperation()))) {
						AttributeRequest defGrpAttrReq = new AttributeRequest(
								strGroupAttr, result.get("UG_DEF").toString());

						defGrpAttrReq.setOperation(Operation.Add);
						ProvisioningResult newResult = new ProvisioningResult();
						newResult.setStatus("committed");
						newResult.setRequestID((String) result.get("SP_SIID"));
						defGrpAttrReq.setResult(newResult);
						accountReq.add(defGrpAttrReq);
					}
					if (isUserAdminAndSystemAccess) {
						provResult
								.addWarning("Processing SYSTEM_ACCESS attribute request; ignoring USER_ADMIN");
					}

					if (isOperationsAndSystemAccessOperations) {
						provResult
								.addWarning("Processing SYSTEM_ACCESS attribute request; ignoring OPERATIONS");
					}
				}
			} else {
				provResult.setStatus("failed");
				provResult.setRequestID((String) result.get("SP_SIID"));
				String preScriptResult = "PreScript Message: "
						+ (String) result.get("SP_PreMsg") + "  ";
				String pstScriptResult = "PostScript Message: "
						+ (String) result.get("SP_PostMsg") + "  ";
				String ActualResult = "ActualMsg: "
						+ (String) result.get("SP_ActualMsg") + "  ";

				provResult.addError(preScriptResult + ActualResult
						+ pstScriptResult);
			}

			accountReq.setResult(provResult);

			if (log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " provResult --> "
						+ provResult.getRequestID() + " -- "
						+ provResult.getStatus() + " -- "
						+ provResult.getErrors());

				log.debug("ThreadId: " + ThreadId + " provResult --> "
						+ provResult.toXml());
			}

		}

	}
	 
 	/**
 	 * Marks a group result queued when the returned Roles or Sources list does not yet show the
 	 * change. That means an add or replace whose value is missing, or a delete whose value is
 	 * still listed. The request id then becomes JSON holding USER_ID, SP_SIID, the attribute and
 	 * the operation, with replace recorded as ADD. Example: ADD role R1 with Roles [R2] returned
 	 * is queued.
 	 */
 	private void populateResultForRolesAndSources(ProvisioningResult pResult, Set<String> accessSet, String accountId, String operation, String group, Map<String,Object> res){
		String attribute = null;
		if (accessSet.contains("Role"))
			attribute = "Roles";
		else if(accessSet.contains("Source"))
			attribute = "Sources";
		
		if((accessSet.contains("Role") || accessSet.contains("Source")) && res.containsKey(attribute)){
			Object roData = res.get(attribute);
			Map<String,String> requestData = new HashMap<String,String>();
			requestData.put("USER_ID", accountId);
			requestData.put("SP_SIID", (String)res.get("SP_SIID"));
    		if(roData instanceof List){
    			List<String> roDataList = (List<String>) roData;
    			if((operation.equalsIgnoreCase("ADD") || operation.equalsIgnoreCase("REP")) && !roDataList.contains(group)){
    				pResult.setStatus(ProvisioningResult.STATUS_QUEUED);
    				requestData.put(attribute, group);
    				requestData.put("OPERATION", "ADD");
    				pResult.setRequestID(JsonUtil.toJson(requestData));
    			}else if(operation.equalsIgnoreCase("DEL") && roDataList.contains(group)){
    				pResult.setStatus(ProvisioningResult.STATUS_QUEUED);
    				requestData.put(attribute, group);
    				requestData.put("OPERATION", "DEL");
    				pResult.setRequestID(JsonUtil.toJson(requestData));
    			}
    		}
		}
	}
 	
 	/**
 	 * Parses the JSON request id and reads the account again. The result stays queued until Roles
 	 * or Sources shows the change, and then becomes committed with the account attached. Example:
 	 * {USER_ID U1, Roles R1, OPERATION ADD} commits once U1's Roles contain R1. A request id
 	 * without USER_ID fails at once.
 	 */
 	public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {
		Map<String,String> requestData = (Map) JsonUtil.toMap(id);
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		result.setRequestID(id);
		String accountID = requestData.get("USER_ID");
		if(Util.isNotNullOrEmpty(accountID)){
			String op = requestData.get("OPERATION");
			ResourceObject obj = getObject("account", accountID, null);
			if(requestData.containsKey("Roles")){
				String requestedRole = requestData.get("Roles");
				List<String> roles = (List<String>)obj.getAttribute("Roles");
				if(((op.equalsIgnoreCase("ADD") || op.equalsIgnoreCase("REP")) && !Util.isEmpty(roles) && roles.contains(requestedRole)) ||
				   (op.equalsIgnoreCase("DEL") && (Util.isEmpty(roles) || !roles.contains(requestedRole)))){
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					result.setObject(obj);
				}
			}
			
			if(requestData.containsKey("Sources")){
				String requestedSource = requestData.get("Sources");
				List<String> sources = (List<String>)obj.getAttribute("Sources");
				if(((op.equalsIgnoreCase("ADD") || op.equalsIgnoreCase("REP")) && !Util.isEmpty(sources) && sources.contains(requestedSource)) ||
						   (op.equalsIgnoreCase("DEL") && (Util.isEmpty(sources) || !sources.contains(requestedSource)))){
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							result.setObject(obj);
						}
			}
		}else{
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		return result;
	}

	/**
	 * This method populates the connection attributes in <code>data</code>.
	 * For "ACF2 - Full" applications the first access type is put as TYPE,
	 * together with a REFRESH flag unless the type is Group; otherwise the
	 * whole access set is put as CONNECTION_ATTRIBUTES.
	 * 
	 * @param appType
	 * @param data
	 * @param accessSet
	 * @param disableRefresh 
	 */
	private void populateConnectionAttributes(String appType, Map<String,Object> data, Set<String>accessSet, boolean disableRefresh)
	{	
		if(appType.equals("ACF2 - Full"))
		{
			// Only the first token the set's iterator returns becomes TYPE, so callers are
			// expected to pass a set holding just the type token on this path.
			Iterator<String> itr= accessSet.iterator();
			if(itr.hasNext()){
				String type = itr.next();
		     	data.put("TYPE", type);
		     	if(!type.equals("Group")){
		     	data.put("REFRESH", disableRefresh ? "N" : "Y");
		     	}
			}
		}
		else
		{
			// An empty set leaves CONNECTION_ATTRIBUTES as it was; the callers remove the key
			// first where that matters.
			if(!Util.isEmpty(accessSet))
				data.put("CONNECTION_ATTRIBUTES",  new ArrayList<String>(accessSet));
		}
		
		
		
	}

	/**
	 * This method is used to delete ACF2 user Permissions and sets the
	 * provisioning result of each deleted permission.
	 * 
	 * @param attrRequests
	 *            The list of ProvisioningPlan.AttributeRequests in a
	 *            ProvisioningPlan object for the purpose of determining the
	 *            status of each ProvisioningPlan.AttributeRequests.
	 * @param attrRequest
	 *            The attrRequest is ProvisioningPlan.AttributeRequest object which
	 *            holds the ProvisioningPlan.AttributeRequest that is being
	 *            provisioned.
	 * @param app
	 *            The app is Application object holding values from application
	 *            XML definition.
	 * @param msAdmin is mainframe userIdentity for mainframe connection   
	 * @param request
	 *            The request is ProvisioningPlan.AbstractRequest object
	 * @param strAceType
	 *            is String object which signifies if attrbute is AccountRequest/GroupRequest            
	 */
	private void removeACF2Permissions(List<AttributeRequest> attrRequests, AttributeRequest attrRequest, Application app,
									   String msAdmin, AbstractRequest request, String strAceType)
	{
		
		String attrName = attrRequest.getName();
		String strAceUserName = request.getNativeIdentity();
		ProvisioningResult pResult = new ProvisioningResult();
		try
		{
			// Only a Remove of direct permissions is carried out. Any other operation, and every
			// request for indirect permissions, gets a failed result without a wrapper call.
			if (attrRequest.getOperation().equals(Operation.Remove) && (attrName.equals("AccountDirectPermissions") || attrName.equals("GroupDirectPermissions")))
			{
				boolean delResult = false;
				Object permission = attrRequest.getValue();
				if (permission instanceof List)
					{
					List<String> listOfPermissions = (List<String>)permission;
					// Each permission is deleted separately, and its result is recorded on its own
					// cloned request through setProvisioningResult. A failed deletion is logged
					// and does not stop the remaining ones.
					for(String permissionString : listOfPermissions)
						{
						permissionString = permissionString.toString();
						log.debug("Permission string : " + permissionString);
						try
						{
							delResult = getSMWrapper(msAdmin).deleteACF2Permission(permissionString, strAceUserName, strAceType, app);
							
						} catch (Exception e){
							log.error("Error while deleting permission : " + permissionString);
							log.error("Exception during deletion : " + e.toString());
						}
						if(delResult){
							pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
						} else {
							pResult.setStatus(ProvisioningResult.STATUS_FAILED);
						}
						setProvisioningResult(null, attrRequests, request, permissionString, pResult);
						}
					} 
				else
					{
					// A single value is deleted directly, and its result is set on the original
					// attribute request.
					delResult = getSMWrapper(msAdmin).deleteACF2Permission(permission.toString(), strAceUserName, strAceType, app);
					if(delResult){
						pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
					} else {
						pResult.setStatus(ProvisioningResult.STATUS_FAILED);
					}
					attrRequest.setResult(pResult);
					}

			}
			else
			{
				String err = "Operation :" + attrRequest.getOperation() + " is not supported for attribute : "+attrName;
				log.error(err);
				pResult.addError(err);
				pResult.setStatus(ProvisioningResult.STATUS_FAILED);
				attrRequest.setResult(pResult);
			}
		}
		catch (TimeoutException e){
			log.error("TimeoutException in provision : "+e.getMessage(), e);
			pResult.addError(e);
			pResult.setStatus(ProvisioningResult.STATUS_RETRY);
			attrRequest.setResult(pResult);
		}
		catch (Exception e){
			log.error("Exception in provision : "+ e.getMessage(), e);
			pResult.addError(e);
			pResult.setStatus(ProvisioningResult.STATUS_FAILED);
			attrRequest.setResult(pResult);
		}
	
	}
	/**
	 * 
	 * @param	systemAccess	The requested system access value or list of values.
	 * @return 	invalidSystemAccess Returns flag signifying if system access request is invalid. 
	 */
	private boolean isInvalidSystemAccess(Object systemAccess){
		// Valid tokens are the four flags and their NO forms. A list is invalid as soon as one
		// element falls outside them: [SPECIAL, FOO] is invalid while [NOSPECIAL] is valid. A null
		// or empty value is always valid.
		boolean invalidSystemAccess = false;
		List <String> defaultSysAccessLst = null;
		if (((systemAccess instanceof List) && !Util.isEmpty((List<String>)systemAccess))){
			defaultSysAccessLst = getDefaultSystemAccess();
			for(String sysAccess : (List<String>)systemAccess){
				if(!defaultSysAccessLst.contains(sysAccess)){
					invalidSystemAccess = true;
					break;
				}
			}
		}else if (Util.isNotNullOrEmpty((String) systemAccess)){
			defaultSysAccessLst = getDefaultSystemAccess();
			if(!defaultSysAccessLst.contains(systemAccess)){
				invalidSystemAccess = true;
			}
		}
		return invalidSystemAccess;
	}
	/**
	 * 
	 * @return defaultSysAccessLst Returns the default list of system access values.
	 */
	private List<String> getDefaultSystemAccess(){
		List<String> defaultSysAccessLst = new ArrayList<String>();
		defaultSysAccessLst.add("SPECIAL");
		defaultSysAccessLst.add("NOSPECIAL");
		defaultSysAccessLst.add("OPERATIONS");
		defaultSysAccessLst.add("NOOPERATIONS");
		defaultSysAccessLst.add("AUDITOR");
		defaultSysAccessLst.add("NOAUDITOR");
		defaultSysAccessLst.add("ROAUDIT");
		defaultSysAccessLst.add("NOROAUDIT");
		return defaultSysAccessLst;
	}

	/**
	 * Removes account operations from the access value list.
	 * 
	 * @param accessSet
	 *            The Set value that will have Add, Remove and Set values
	 *            removed.
	 */
	private void removeOperations(Set<String> accessSet)
	{
		accessSet.remove("Add");
		accessSet.remove("Remove");
		accessSet.remove("Set");
	}
	
	/**
	 * This method sets provisioning result on array of attributeRequests
	 * 
	 * @param strGroupAttr
	 *            	strGroupAttr which is the string representation of attributeRequest
	 * @param attrRequests
	 *            The list of ProvisioningPlan.AttributeRequests in a
	 *            ProvisioningPlan object for the purpose of determining the
	 *            status of each ProvisioningPlan.AttributeRequests.
	 * @param newReq
	 *            is ProvisioningPlan.AbstractRequest on Which attributeRequests are dependent.
	 * @param strValue
	 *            is String object which has values of groups/RACF attributes which have changed. 
	 * @param pResult
	 * 			  status of provisioned/non provisioned during commit transaction           
	 * 
	 */
	private void setProvisioningResult(String strGroupAttr, List<AttributeRequest> attrRequests, AbstractRequest newReq, String strValue, ProvisioningResult pResult) throws Exception
	{
		// Attaches pResult to the requests in newReq that match strValue. For the group attribute,
		// a list value is split into one copy per matching value, and a single value is replaced
		// by a copy when it contains strValue; matching by substring means SPECIAL.G1 matches
		// group G1. Direct permission requests get one copy per permission. A Roles or Sources
		// request gets a copy for each equal list value.
		AttributeRequest newAttrReq = null;
		AttributeRequest attrReq = null;
		String attrName;
		Object value;
		
		for (ListIterator<AttributeRequest> iter = attrRequests.listIterator(); iter.hasNext();)
		{
			attrReq = iter.next();
			attrName = attrReq.getName();
			value = attrReq.getValue();
			
			// Group Request
			if ((strGroupAttr != null) && (strGroupAttr.equals(attrName)))
			{
				if (value instanceof List)
				{
					setResultForMergedAttributeRequests(newReq,attrReq, (List<String>)value,strValue, pResult);
					newReq.remove(attrReq);
				}
				else
				{
					if (((String)value).contains(strValue)){
						newAttrReq = (AttributeRequest) getConnectorServices().deepCopy(attrReq); //clone attributeRequest
						newAttrReq.setResult(pResult);
						newReq.add(newAttrReq);
						newReq.remove(attrReq);
					}
				}
			}
			// Account request direct Permission OR Group Request direct Permission

			else if ((strGroupAttr == null) && attrName.equals("AccountDirectPermissions") || attrName.equals("GroupDirectPermissions")){
				// strValue is a single permission here, so the copy carries just that value; a
				// list request is turned into one copy per deleted permission.
				newAttrReq = (AttributeRequest) getConnectorServices().deepCopy(attrReq); //clone attributeRequest
				newAttrReq.setResult(pResult);
				newAttrReq.setValue(strValue);
				newReq.add(newAttrReq);
				newReq.remove(attrReq);
			}
			
			// Request on other RACF attribute
			else if ((attrName.equals("Sources")) || (attrName.equals("Roles"))){
				if (value instanceof List){
					AttributeRequest dummyAttrReq = null;
					List<String> attributrList = (List<String>)value;
					for(String listValue : attributrList){
						if(listValue.equals(strValue)){
							dummyAttrReq = (AttributeRequest) getConnectorServices().deepCopy(attrReq);
							dummyAttrReq.setValue(listValue);
							dummyAttrReq.setResult(pResult);
							newReq.add(dummyAttrReq);
						}
					}
					newReq.remove(attrReq);
					// Stops after the first list-valued Sources or Roles request
					return;
				}
				else{	
						// A single-valued Roles or Sources request gets the result on the original
						// object, which is then added to newReq without removing anything.
						if (((String)value).equals(strValue)){
							attrReq.setResult(pResult);
							newReq.add(attrReq);
						}
					}
			} 
		}
	}
	
	/**
	 * This method returns connection attributes to be ADDed/REMOVEd
	 * 
	 * @param accessLst
	 * 			  This string list has values of APPLY/REMOVE tokens
	 * 
	 * @param reqName
	 * 			  This string has NAME of attribute Requested in Access Request
	 * 
	 */
	private List<String> getAddRemoveConnectionAttributes(Set<String> accessLst, String reqName){
		// Expands a token set into one explicit on or off token per flag, in the fixed order
		// SPECIAL, OPERATIONS, AUDITOR, plus ROAUDIT only for SYSTEM_ACCESS. Only the plain flag
		// names count. Example: {OPERATIONS, Group} for groups gives NOSPECIAL, OPERATIONS,
		// NOAUDITOR. A null or empty set gives every flag's NO form.
		List<String> addRemoveAccessLst = new ArrayList<String>();					
		if(!Util.isEmpty(accessLst)){			
			if(accessLst.contains("SPECIAL")){
				addRemoveAccessLst.add("SPECIAL");
			}else{
				addRemoveAccessLst.add("NOSPECIAL");
			}
			
			if(accessLst.contains("OPERATIONS")){
				addRemoveAccessLst.add("OPERATIONS");
			}else{
				addRemoveAccessLst.add("NOOPERATIONS");
			}
			
			if(accessLst.contains("AUDITOR")){
				addRemoveAccessLst.add("AUDITOR");
			}else{
				addRemoveAccessLst.add("NOAUDITOR");
			}
			if(Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")){
				if(accessLst.contains("ROAUDIT")){
					addRemoveAccessLst.add("ROAUDIT");
				}else{
					addRemoveAccessLst.add("NOROAUDIT");
				}
			}
		}else{
			addRemoveAccessLst.add("NOSPECIAL");
			addRemoveAccessLst.add("NOOPERATIONS");
			addRemoveAccessLst.add("NOAUDITOR");
			if(Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")){	
				addRemoveAccessLst.add("NOROAUDIT");	
			}
		}
		return addRemoveAccessLst;
	}
	/**
	 * This method validates if token is RACF connect attribute
	 * 
	 * @param strValue
	 * 			  The token to check.
	 * 
	 */
	private boolean isConnectionAttribute(String strValue)
	{
		// The prefix test ignores case, so special.g1 counts. generateGroupAccessMap and
		// isPrivilegedAccessRequest match only upper-case prefixes. A null or empty value never
		// counts.
		boolean isConnectAttr = false;
		if (Util.isNotNullOrEmpty(strValue) && (strValue.toUpperCase().startsWith("SPECIAL.")||strValue.toUpperCase().startsWith("OPERATIONS.")|| strValue.toUpperCase().startsWith("AUDITOR."))){
				isConnectAttr = true;
		}
	    return isConnectAttr;
	}
	
	/**
	 * This method removes the OPERATIONS entry from <code>data</code> when
	 * <code>data</code> also holds SYSTEM_ACCESS.
	 * 
	 * @param data
	 * 			  The request data map.
	 * @return true if OPERATIONS was removed
	 */
	private boolean checkOperationsAndSystemAccessOperations(Map<String, Object> data)
	{
        boolean opsRemoved = false;
		if (data.containsKey("OPERATIONS") && data.containsKey("SYSTEM_ACCESS"))
        {
			data.remove("OPERATIONS");
            opsRemoved = true;
		}
        
        return opsRemoved;
	}
    /**
     * Static join point descriptors, one for each traced method below. They are built in
     * ajc$preClinit and passed to the tracing aspect's entry, exit and throw hooks.
     */
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    /**
     * The single tracing aspect instance for this class. It is created in the static block and
     * returned by localAspectOf.
     */
    private static transient connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    static {
        // The descriptors must exist before any traced method runs, so they are built first when
        // the class is initialized.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = connector.common.logging.ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.sm.SMConnector");
    }

    public static connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        // Each descriptor records the method name, declaring class, parameter types and names,
        // declared exceptions and return type that the tracing hooks report.
        Factory factory = new Factory("SMConnector.java", SMConnector.class);
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkUserAdminAndSystemAccess", "branobex.connector.sm.SMConnector", "java.util.Map", "data", "", "boolean"), 2261);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setResultForMergedAttributeRequests", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.ProvisioningPlan$AttributeRequest:java.util.List:java.lang.String:branobex.object.ProvisioningResult", "accountReq:attrReq:groupList:group:pResult", "java.lang.Exception", "void"), 2290);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "generateGroupAccessMap", "branobex.connector.sm.SMConnector", "java.util.Map:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String", "groupAccessMap:group:operation:type", "", "void"), 2317);
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isPrivilegedAccessRequest", "branobex.connector.sm.SMConnector", "java.lang.String:java.util.Map", "group:data", "", "java.lang.String"), 2394);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleObjectRequest", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$ObjectRequest", "objectReq", "java.lang.Exception", "void"), 2423);
    }

    // USER_ADMIN is dropped when SYSTEM_ACCESS is requested as well
    private boolean checkUserAdminAndSystemAccess(Map<String, Object> data)
    {
        // Every traced method follows the same pattern: the entry hook runs, the body runs, and
        // then the exit hook runs with the return value, or the throw hook runs before the
        // throwable is rethrown.
        JoinPoint tjp = Factory.makeJP(ajc$tjp_19, (Object)this, this, (Object)data);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            boolean result = false;
            if(data.containsKey("USER_ADMIN") && data.containsKey("SYSTEM_ACCESS")){
                data.remove("USER_ADMIN");
                result=true;
            }
            
            final boolean result2 = result;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, Conversions.booleanObject(result));
            return result2;
        }
        catch (Throwable t4) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t4);
            throw t4;
        }
    }

    
    /**
     * For a list-valued group request, adds one clone for each list value that contains group,
     * each with that single value and pResult. Values that do not match get no copy here. Example:
     * [SPECIAL.G1, G2] with group G1 gives a single copy, valued SPECIAL.G1.
     */
    private void setResultForMergedAttributeRequests(ProvisioningPlan.AbstractRequest accountReq, ProvisioningPlan.AttributeRequest attrReq, List<String> groupList, String group, ProvisioningResult pResult) throws Exception{
        JoinPoint tjp = Factory.makeJP(ajc$tjp_20, (Object)this, this, new Object[] { accountReq,attrReq,groupList,group,pResult} );
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            ProvisioningPlan.AttributeRequest dummyAttrReq = null;
            for(String strGroup : groupList) {
                if(strGroup.contains(group)) {
                    dummyAttrReq = (ProvisioningPlan.AttributeRequest) getConnectorServices().deepCopy(attrReq);
                    dummyAttrReq.setValue(strGroup);
                    dummyAttrReq.setResult(pResult);
                    accountReq.add(dummyAttrReq);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, (Object)null);
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }
    
    /**
     * Folds one requested value into groupAccessMap under its bare group name. The access set
     * holds the operation names, the type token for new entries, and an access token taken from a
     * privileged prefix, with NO added on Remove. Example: Add SPECIAL.G1 then Add G1 gives G1
     * mapped to {Add, SPECIAL}; Remove OPERATIONS.G2 gives G2 mapped to {Remove, NOOPERATIONS}.
     */
    private void generateGroupAccessMap(Map<String, Set<String>> groupAccessMap, String group, ProvisioningPlan.Operation operation,String type) {
        JoinPoint tjp = Factory.makeJP(ajc$tjp_21, (Object)this, this, new Object[] { groupAccessMap,group,operation,type} );
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            String access = "";
            String groupName = "";
            
            if (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR."))
            {
                access = group.substring(0, group.indexOf("."));
                if (operation.equals(ProvisioningPlan.Operation.Remove))
                    access = "NO"+access;
                
                groupName = group.substring(group.indexOf(".")+1, group.length());
            }
            else{
                groupName = group;
            }
            // merge multiple requests for the same group
            if (groupAccessMap.containsKey(groupName)){
                Set accessSet = groupAccessMap.get(groupName);
                // A plain Remove arriving for a set that already holds Remove collapses it to
                // {Remove}, which deletes the whole connection. Example: {Remove, NOSPECIAL}
                // becomes {Remove}. A set that is already just {Remove} stays as it is.
                if (operation.name().equals("Remove")){
                    if (!(accessSet.contains("Remove") && accessSet.size() == 1)){
                        if (accessSet.contains("Remove") && Util.isNullOrEmpty(access)){
                            accessSet.clear();
                            accessSet.add("Remove");
                        }
                        else{
                            accessSet.add(operation.name());
                            if (Util.isNotNullOrEmpty(access))
                                accessSet.add(access);
                        }
                    }

                }
                else{
                    accessSet.add(operation.name());
                    if (Util.isNotNullOrEmpty(access))
                        accessSet.add(access);
                }
                groupAccessMap.put(groupName,accessSet);
            }
            else{

                // The type token is added only when an entry is created, so later requests for the
                // same group cannot change it.
                Set accessSet = new HashSet();
                accessSet.add(operation.name());
                if (Util.isNotNullOrEmpty(type))
                    accessSet.add(type);
                if (Util.isNotNullOrEmpty(access))
                    accessSet.add(access);
                groupAccessMap.put(groupName, accessSet);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, (Object)null);
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
  

    /**
     * Returns the bare group name and, as a side effect, sets CONNECTION_ATTRIBUTES to the single
     * access token of a prefixed value, or removes it otherwise. Example: OPERATIONS.G5 returns G5
     * with [OPERATIONS]; G5 alone returns G5 with the key removed.
     */
    private String isPrivilegedAccessRequest(String group, Map<String, Object> data) {
        JoinPoint tjp = Factory.makeJP(ajc$tjp_22, (Object)this, this, group, data);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            if (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR.")){
                String access = group.substring(0, group.indexOf("."));
                data.put("CONNECTION_ATTRIBUTES", Arrays.asList(new String[]{access}));
                group = group.substring(group.indexOf(".")+1, group.length());
            }
            else{
                data.remove("CONNECTION_ATTRIBUTES");
            }
           
            final String result = group;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, group);
            return result;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    /**
     * Builds a data map from an object request and calls DeleteGroup, AddGroup or UpdateGroup for
     * groups, roles and sources. GROUP_OE_PR and GROUP_PR are passed to the wrapper separately
     * from data, the identity attribute can supply a missing native identity, and on modify
     * multi-valued attributes are merged with current values. Success is judged by the word
     * "successfully" in the actual message, not by checkRcStatus.
     */
    private void handleObjectRequest(ProvisioningPlan.ObjectRequest objectReq) throws Exception 
    {
        JoinPoint tjp = Factory.makeJP(ajc$tjp_23, (Object)this, this, objectReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            
        ProvisioningResult provResult = new ProvisioningResult();
        
        Map result = null;
        String strGroupOE = "";
        String strGroupPR = "";
        String appName = objectReq.getApplication();
        Map object = null;
        Application app = this.getApplication();
        
        if(app == null) {
            throw new GeneralException("Unable to find application named[" + appName + "]");
        }
        
        String objectType = objectReq.getType();
        Schema schema = app.getSchema(objectType);
        
        if(schema == null) {
            throw new GeneralException("Unable to find group schema for application named["+appName+"]");
        }
        schema.getAttributes();
        
        String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
        String msAdmin = null;
        // Unlike account requests, there is no fallback to the configured user when msAdmin is
        // missing.
        if( Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y") ){
            msAdmin = (String) objectReq.getArgument("msAdmin");
            if(Util.isNullOrEmpty(msAdmin)){
                throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }         
        
        Map data = new HashMap();
        String errorString = "";
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        String groupId = objectReq.getNativeIdentity();
        String identityAttribute = schema.getIdentityAttribute();
    //Check for mainframe connector version
      boolean isRoleSrcProvSupported = isRoleAndSourceProvisioningSupported();
    if(!isRoleSrcProvSupported && !objectType.equalsIgnoreCase("group")){
        errorString=op.name()+" "+objectType+" is not supported.";
        throw new InvalidConfigurationException(errorString, "Upgrade Mainframe Connector to the latest version.",null);
    }
        List attrRequests = objectReq.getAttributeRequests();
        ResourceObject resultResObject = null; 
        if(attrRequests!=null && attrRequests.size()>0){
            ListIterator iterator =  attrRequests.listIterator();
            ProvisioningPlan.AttributeRequest attrRequest =  null;
            AttributeDefinition attrDef = null;
            List currentValue = null;
            while (iterator.hasNext()) {
                attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                
                String attrName = attrRequest.getName();
                if("GROUP_OE_PR".equals(attrName)) {
                    strGroupOE = attrRequest.getValue().toString();
                } else if("GROUP_PR".equals(attrName)) {
                    strGroupPR = attrRequest.getValue().toString();
                }else if(schema.getIdentityAttribute().equals(attrName)){
                    if(groupId==null)
                        groupId=attrRequest.getValue().toString();
                }
                else if (app.getType().equals("ACF2 - Full") && (attrName.equals("GroupDirectPermissions"))){
                    removeACF2Permissions(attrRequests, attrRequest, app, msAdmin, objectReq,"2");
                }else if(app.getType().equals("ACF2 - Full") && (attrName.equalsIgnoreCase("IncludeList") || attrName.equalsIgnoreCase("ExcludeList"))){
                   List newValue = new ArrayList();
                   Object lvalue = attrRequest.getValue();
                   String attrOp = "";
                   int index=0;
                   if(data.containsKey(attrName)){
                       newValue = (List)data.get(attrName);
                       if(!Util.isEmpty(newValue)){
                           index = newValue.size()-1;
                           attrOp = (String)newValue.get(index);
                           char delimitForCol = (char)2;
                           attrOp = attrOp+String.valueOf(delimitForCol);
                       }
                       
                   }
                   
                   if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)){
                       attrOp = attrOp+"DEL";   
                   }
                   else if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set)){
                       attrOp = attrOp+"REP";
                   }else{
                        attrOp = attrOp+"ADD";
                   }
                   if(index >= newValue.size()){
                    newValue.add(attrOp);
                   }else{
                     newValue.set(index, attrOp);
                   }
                   if(lvalue instanceof   List){
                   
                       for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                         
                         String itValue  = (String)it.next();
                         if(itValue != null && itValue.length() != 0)
                            newValue.add(itValue);
                       }
                   }else{
                     if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                        newValue.add(attrRequest.getValue().toString());
                     else
                         {
                        newValue.add("");
                         }
                    }
                   data.put(attrName,newValue);
                }
                else if(app.getType().equals("ACF2 - Full") && attrName.equalsIgnoreCase("disableRefresh")){
                    Object lvalue = attrRequest.getValue();
                    if(lvalue instanceof String){
                     if(lvalue.toString().equalsIgnoreCase("true"))
                            data.put("REFRESH", "N");
                     else
                            data.put("REFRESH", "Y");
                    }
                }      
                else if(app.getType().equals("ACF2 - Full") && (attrName.equalsIgnoreCase("RoleName") || (attrName.equalsIgnoreCase("SourceName")))){
                    // ignored
                }
                else{
                    // Unlike the account path, empty values are skipped both when merging and when
                    // building a Set list.
                    if (op == ProvisioningPlan.ObjectOperation.Modify){
                        schema.getAttributes();
                        attrDef =  null;
                        attrDef = schema.getAttributeDefinition(attrRequest.getName());
                        if(attrDef == null){
                            data.put(attrRequest.getName(), attrRequest.getValue());//If not in the schema then put it as is
                        }else{
                            if(!attrDef.isMulti() && (attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove))){
                                data.put(attrRequest.getName(), "");//If not multi and operation is REMOVE then put it as blank
                            }else if(attrDef.isMulti() && !(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set))){
                                
                                if(object==null){//Fetch the object only once for all attribute requests of this object.
                                    object = this.getSMWrapper(msAdmin).getEntitlementObject(groupId,schema,app);
                                    currentValue = (List)object.get(attrDef.getInternalOrName());
                                }
                                
                                if(currentValue == null || currentValue.size() == 0){//If the current value is null/blank simply create a new List.
                                   currentValue = new ArrayList();
                                }
                                
                                if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)){//If multi and operation is REMOVE then remove each value
                                    Object lvalue = attrRequest.getValue();
                                    if(lvalue instanceof List){
                                        for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                                        String itValue  = (String)it.next();
                                        if(itValue != null && itValue.length() != 0)
                                        currentValue.remove(itValue);
                                        }
                                    }else{
                                        if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                                        currentValue.remove(attrRequest.getValue().toString());}
                                         
                                }else if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add)){//If multi and operation is ADD then add each value
                                    Object lvalue = attrRequest.getValue();
                                    if(lvalue instanceof List){
                                        for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                                            String itValue  = (String)it.next();
                                            if(itValue != null && itValue.length() != 0)   
                                            currentValue.add(itValue);
                                            }
                                    }
                                    else{
                                        if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                                        currentValue.add(attrRequest.getValue().toString());}
                                }
                                data.put(attrRequest.getName(), currentValue);
                            }else if(attrDef.isMulti() && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set)){
                                List newValue = new ArrayList();
                                Object lvalue = attrRequest.getValue();
                                if(lvalue instanceof List){
                                             for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                                                 
                                                    String itValue  = (String)it.next();
                                                    if(itValue != null && itValue.length() != 0)
                                                        newValue.add(itValue);
                                                
                                                }
                                }else{
                                        if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                                        newValue.add(attrRequest.getValue().toString());}
                                data.put(attrRequest.getName(),newValue);
                            } else{
                                 data.put(attrRequest.getName(), attrRequest.getValue());
                            }
                
                        }
                }
                else{data.put(attrRequest.getName(), attrRequest.getValue());//If not modify then put it as is
        
                }
                }
            }
            
        }
        long ThreadId = Thread.currentThread().getId();
        // A group id with a privileged prefix fails here without throwing and without a wrapper
        // call.
        if (isConnectionAttribute(groupId))
        {
            errorString = op.name() + " group failed. [" + groupId + "] is not a valid group.";
            provResult.setStatus("failed");
            provResult.addError(errorString);
            objectReq.setResult(provResult);
            log.error(errorString);
        }
        else {
            // make sure groupId is not null or empty
            if(Util.isNullOrEmpty(groupId)){
                // Thrown rather than stored on the request, so provision catches it and records
                // the failure.
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("err_msg_pe2_empty_IdentityAttribute", new Object[]{objectType, identityAttribute});
                ex.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute", new Object[]{identityAttribute});
                throw ex;
            }
            
            try
            {
                // For the type tested here, TYPE names the object kind. A REFRESH set by a
                // disableRefresh request takes precedence over the application's disableRefresh
                // setting.
                if(app.getType().equals("ACF2 - Full") && isRoleSrcProvSupported){
                    if(objectType.equalsIgnoreCase("Group")) 
                          data.put("TYPE","Group");
                    else if(objectType.equalsIgnoreCase("Role")) 
                          data.put("TYPE","Role");
                    else
                          data.put("TYPE","Source");
                    if(objectType.equalsIgnoreCase("role") || objectType.equalsIgnoreCase("source")){
                        if(!data.containsKey("REFRESH")) {
                            if(app.getBooleanAttributeValue("disableRefresh")) {
                               data.put("REFRESH", "N");
                            }
                            else {
                               data.put("REFRESH", "Y");
                            }
                        }
                           
                    }
                    
                }
         
           if((op.equals(ProvisioningPlan.ObjectOperation.Delete))){
                result = this.getSMWrapper(msAdmin).DeleteGroup(groupId, data, app.getSchema(objectType), app);                   
            }
                    
            else if(op.equals(ProvisioningPlan.ObjectOperation.Create)){
                    SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    result = smWrapperObj.AddGroup(groupId, data, strGroupOE, strGroupPR, app.getSchema(objectType),app);
                    // A create counts as successful only when the actual message contains
                    // "successfully"; only then is the resource object built.
                    if(result.get("SP_ActualMsg").toString().indexOf("successfully") > -1)
                    {
                        resultResObject = buildResourceObjectFromMap(schema, result,smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
            }
        
            else if(op.equals(ProvisioningPlan.ObjectOperation.Modify)&& (data.size() > 0 || Util.isNotNullOrEmpty(strGroupPR))){
                SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    result = smWrapperObj.UpdateGroup(groupId, data,strGroupPR,app.getSchema(objectType),app);
                    if(result.get("SP_ActualMsg").toString().indexOf("successfully") > -1)
                    {
                        resultResObject = buildResourceObjectFromMap(schema, result,smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
            }
        }
        catch (TimeoutException e)
        {
            // Timeouts and general exceptions both mark the request for retry. Other exceptions
            // let shouldRetry decide, and add the exception as an error.
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " TimeoutException in provision:" + e.getMessage(),e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.setStatus("retry");
            objectReq.setResult(pResult);
            throw e;
        }
        catch (GeneralException e)
        {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " GeneralException in provision:" + e.getMessage(),e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.setStatus("retry");
            objectReq.setResult(pResult);
            throw e;
        }
        catch (Exception e)
        {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " Exception in provision:"+ e.getMessage(),e);

            ProvisioningResult pResult   = new ProvisioningResult(); 
            shouldRetry(e, null, pResult);                           
            pResult.addError(e);
            objectReq.setResult(pResult);
            throw e;
        }
        
        // The resource object is set again after the branch, so a built object is attached
        // whatever the operation was.
        if (result != null){
            if(result.get("SP_ActualMsg").toString().indexOf("successfully") > -1){
                provResult.setStatus("committed");
                provResult.setRequestID(result.get("SP_SIID").toString());
                if(resultResObject!=null && op.equals(ProvisioningPlan.AccountRequest.Operation.Create)){
                    provResult.setObject(resultResObject);
                }
            }else{
                provResult.setStatus("failed");
                provResult.setRequestID((String)result.get("SP_SIID"));
                provResult.addError((String)result.get("SP_ActualMsg"));
            }
            provResult.setObject(resultResObject);
            objectReq.setResult(provResult);
            if (log.isDebugEnabled()){
                log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.getRequestID()+ " -- " + provResult.getStatus() +" -- " + provResult.getErrors());
                log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.toXml());
            }
        }
        }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, (Object)null);
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    /**
     * Single-use flag: testConfiguration and getObject set it so the next getSMWrapper call skips
     * credential validation, and every getSMWrapper call clears it.
     */
    private boolean isTestConfig = false;

    /**
     * Checks the return code status and returns the status accordingly
     *
     * @param rc result holding the actual, pre and post return codes
     * @return "Rc_Success" or "Rc_Failed"
     * @throws ConnectorException
     */
    private String checkRcStatus(Map<String, Object> rc) throws ConnectorException {
        // Example: actual 0, pre A, post 2 with failWhenWarn unset gives success, and with
        // failWhenWarn true gives failure. Actual 3 fails whatever the other codes are, and a code
        // in neither set, such as 5, also fails. The codes are compared as Strings, so a numeric
        // value would never match either set.
        String result = null;
        if (rc == null) {
            if (log.isDebugEnabled()) {
                log.debug("checkRcStatus() returned failure since result was null");
            }

            result = "Rc_Failed";
        } else if ((rc.get("SP_ActualReturnCode") == null) || (rc.get("SP_PreReturnCode") == null)
                || (rc.get("SP_PostReturnCode") == null)) {
            if (log.isDebugEnabled()) {
                log.debug("checkRcStatus() returned failure since Actual or Pre or Post "
                        + "return code was null");
            }
            result = "Rc_Failed";
        } else if (failedRCSet.contains(rc.get("SP_ActualReturnCode"))
                || failedRCSet.contains(rc.get("SP_PreReturnCode"))
                || failedRCSet.contains(rc.get("SP_PostReturnCode"))) {
            if (log.isDebugEnabled()) {
                log.debug("checkRcStatus() returned failure since Actual or Pre or Post "
                        + "return code was ERROR or FATAL");
            }
            result = "Rc_Failed";
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Configured return codes status: failWhenSkip = "
                        + SMCommon.getAttribute(getApplication(),"failWhenSkip", new String()) + " failWhenWarn = "
                        + SMCommon.getAttribute(getApplication(),"failWhenWarn", new String()));
            }
            if (!this.isRCConfiguredAsFailure(rc.get("SP_ActualReturnCode"))
                    && !this.isRCConfiguredAsFailure(rc.get("SP_PreReturnCode"))
                    && !this.isRCConfiguredAsFailure(rc.get("SP_PostReturnCode"))) {
                if (successRCSet.contains(rc.get("SP_ActualReturnCode"))
                        && successRCSet.contains(rc.get("SP_PreReturnCode"))
                        && successRCSet.contains(rc.get("SP_PostReturnCode"))) {
                    result = "Rc_Success";
                } else {
                    result = "Rc_Failed";
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("checkRcStatus() returned failure since SKIP or WARN "
                            + "return code was configured to fail failWhenSkip = "
                            + SMCommon.getAttribute(getApplication(),"failWhenSkip", new String()) + " failWhenWarn = "
                            + SMCommon.getAttribute(getApplication(),"failWhenWarn", new String()));
                }
                result = "Rc_Failed";
            }
        }
        return result;
    }

    /**
     * Check whether skip and warn return values are configured as fail or not
     *
     * @param returnCode
     * @return true if fail is configured for skip/warn return code
     * @throws ConnectorException
     */
    private boolean isRCConfiguredAsFailure(Object returnCode) throws ConnectorException {
        // Both settings are read from the application again on every call, and only the exact
        // string true turns them on. returnCode is never null here, because checkRcStatus rejects
        // null codes first.
        boolean rcConfigValue = false;
        String failWhenSkip = SMCommon.getAttribute(getApplication(), "failWhenSkip", new String());
        String failWhenWarn = SMCommon.getAttribute(getApplication(),"failWhenWarn", new String());

        // "1" is the skip return code, "2" the warn return code
        if (returnCode.equals("1") && Util.isNotNullOrEmpty(failWhenSkip) && failWhenSkip.equals("true")) {
            rcConfigValue = true;
        } else if (returnCode.equals("2") && Util.isNotNullOrEmpty(failWhenWarn) && failWhenWarn.equals("true")) {
            rcConfigValue = true;
        }
        return rcConfigValue;
    }

    /**
     * Handles a permission request of an account by deleting the target permission.
     *
     * @param perm permission request
     */
    private void handlePermissionRequest(ProvisioningPlan.PermissionRequest perm, ProvisioningPlan.AccountRequest account)
            throws Exception {

        // The target permission is deleted whatever the request's operation. The rights and the
        // splTargetPermissionsInterestingKwds map go to the wrapper, accountDetails is passed
        // empty, and the boolean returned decides committed or failed.
        ProvisioningResult provResult = new ProvisioningResult();

        String target = perm.getTarget();
        String rights = perm.getRights();

        Map addInfoKeys = new HashMap();
        boolean result = false;
        Map accountDetails = new HashMap();
        final Application app = this.getApplication();
        addInfoKeys = (Map) SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds",
                new HashMap());
        String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
        SMWrapper smWrapperInstance;
        String msAdmin = null;
        String appName = account.getApplicationName();
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) account.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                throw new GeneralException(
                        "Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }
        smWrapperInstance = getSMWrapper(msAdmin);
        result = smWrapperInstance.deleteTargetPermission(target, rights, addInfoKeys, accountDetails, app);

        provResult = new ProvisioningResult();

        if (result) {
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } else {
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
        }

        perm.setResult(provResult);

    }

    /**
     * Handles a permission request of an object by deleting the target permission.
     *
     * @param perm permission request
     */
    private void handleObjectPermissionRequest(ProvisioningPlan.PermissionRequest perm, ProvisioningPlan.ObjectRequest permrequest)
            throws Exception {
        // Works the same way as handlePermissionRequest, but takes msAdmin from the object
        // request.
        ProvisioningResult provResult = new ProvisioningResult();

        String target = perm.getTarget();
        String rights = perm.getRights();

        Map addInfoKeys = new HashMap();
        boolean result = false;
        Map accountDetails = new HashMap();

        final Application app = this.getApplication();
        addInfoKeys = (Map) SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds",
                new HashMap());

        String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
        SMWrapper smWrapperInstance;
        String msAdmin = null;
        String appName = permrequest.getApplicationName();
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) permrequest.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                throw new GeneralException(
                        "Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }
        smWrapperInstance = getSMWrapper(msAdmin);
        result = smWrapperInstance.deleteTargetPermission(target, rights, addInfoKeys, accountDetails, app);

        provResult = new ProvisioningResult();

        if (result) {
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } else {
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
        }

        perm.setResult(provResult);

    }

    /**
     * Read an object from the resource.
     *
     * @param objectType type of the object to fetch
     * @param identity   identity of the object to fetch
     * @param options    option for this request
     * @return ResourceObject fetched object
     * @throws ConnectorException
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {
        // Accounts come from getUser, and their connections are read separately into groups when
        // one-phase aggregation is disabled. Groups, roles and sources come from
        // getEntitlementObject, with roles and sources first checked against the agent version.
        // Any other type leaves schema and object null.
        Map object = null;
        Schema schema = null;
        SMWrapper smWrapperObj = null;
        if (objectType.equals("account")) {

            try {

                schema = getApplication().getSchema("account");
                smWrapperObj = getSMWrapper(null);
                object = smWrapperObj.getUser(identity, schema, getApplication(), true);

                // Set after the first wrapper call, so the wrapper built for getConnections below
                // skips credential validation.
                isTestConfig = true;
                String strGroupAttr = "";
                if (schema.getAttributeDefinition("groups") != null) {
                    strGroupAttr = "groups";
                }

                List connectionList = new ArrayList();
                if (smWrapperObj.m_objConnectSM.disableOnePhaseAggregation) {
                    if (strGroupAttr != null && "groups".equals(strGroupAttr)) {
                        connectionList = getSMWrapper(null).getConnections(identity);
                        if (log.isTraceEnabled()) {
                            log.trace("ThreadId: " + Thread.currentThread().getId()
                                    + "connectionList: " + connectionList);
                        }
                        object.put("groups", connectionList);
                    }
                }
            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

        } else if (objectType.equals("group") || objectType.equals("role")
                || objectType.equals("source")) {
            if (objectType.equals("role")
                    || objectType.equals("source")) {
                this.validateRoleAndSourceAggregationSupported(objectType, "Get object");
            }
            try {
                schema = getSchema(objectType);
                object = getSMWrapper(null).getEntitlementObject(identity, schema, getApplication());
            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }
        // Only the account path creates a wrapper, so the other types are always marked
        // incomplete.
        if (smWrapperObj == null) {
            return buildResourceObjectFromMap(schema, object, true);
        }
        return buildResourceObjectFromMap(schema, object,
                smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
    }

    /**
     * Builds a new wrapper on every call from the application settings. Unless an administrator
     * override is given, isTestConfig is set or skipTestConnection is on, the configured
     * credentials are validated first. When schema sync applies, a handshake is made, the sync
     * time is saved and a second, fresh wrapper is returned instead.
     */
    SMWrapper getSMWrapper(String msAdmin) throws GeneralException, ConnectorException {
        SMWrapper smWrapperInstance = null;
        boolean validateAppAdmin = true;
        String timeOut;
        int sm_timeout;
		
		if (Util.isNotNullOrEmpty(msAdmin)) {
			validateAppAdmin = false;
		}
		
		final long ThreadId = Thread.currentThread().getId();
		if (validateAppAdmin && !isTestConfig && !this.getBooleanAttribute("skipTestConnection")) {
			if (!validateApplication(getApplication().getName())) {
				throw new GeneralException(
						"Perform Test Connection to authenticate administrator before performing any operation.");
			}
		}
		// Cleared even when it was not needed, so each setting of the flag spares exactly one
		// call.
		isTestConfig = false;

		final String host = getRequiredStringAttribute("host");
		int port;
		try {
			// A non-numeric port fails with a general error before any connection is tried.
			port = Integer.parseInt(getRequiredStringAttribute("port"));
		} catch (NumberFormatException e) {
			throw new GeneralException("Invalid input:- Please check the port configured");
		}
		getStringAttribute("Protocol");
		final String encryption = getStringAttribute("Encryption");
		final String desKeyFileName = getStringAttribute("EncryptionKeyFileName");
		String user;
		if (Util.isNullOrEmpty(msAdmin)) {
			user = getRequiredStringAttribute("user");
		} else {
			user = msAdmin;
		}
		final String password = getStringAttribute("password");
		final String mscsName = getRequiredStringAttribute("MscsName");
		final String mscsType = getRequiredStringAttribute("MscsType");
		final String ebcdicCharSet = SMCommon.getAttribute(getApplication(), "IBMcharacterSet", "");

		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " EBCDIC charSet --> " + ebcdicCharSet);
		}

		// The application's smReadTimeout is used first, then the system configuration, then 10.
		// Example: "15" gives 15, while "abc" keeps 10.
		timeOut = SMCommon.getAttribute(getApplication(), "smReadTimeout", "");
		if (Util.isNullOrEmpty(timeOut)) {
			timeOut = (String) Configuration.getSystemConfig().get("smReadTimeout");
		}
		sm_timeout = 10;// default read timeout in minutes
		if (timeOut != null && !"".equals(timeOut)) {
			try {
				sm_timeout = Integer.parseInt(timeOut);

			} catch (NumberFormatException e) {
				// keep the default timeout
			}

		}
		final boolean isSSLEnabled = getApplication().getBooleanAttributeValue("TLSEnabled");

		// Both spellings of the setting are accepted; either one set to true turns the limit on.
		boolean limitNumbOftrans = getApplication().getBooleanAttributeValue("limitNumberOfTransactions");

		if (!limitNumbOftrans) {
			limitNumbOftrans = getApplication().getBooleanAttributeValue("limitNumberOftransactions");
		}

		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " SM Read timeout value in minutes: " + sm_timeout);
		}

		final String smSocketConnectRetry = SMCommon.getAttribute(getApplication(), "smSocketConnectRetry","");
		final String strMaxActiveTrans = SMCommon.getAttribute(getApplication(), "smMaxActiveTransactions", "");

		String appUserName = getApplication().getStringAttributeValue("user");
		boolean disableHostnameVerification = Util.atob(
				(String) getApplication().getStringAttributeValue("disableHostnameVerification"));

		final String cgCertSubject = getApplication().getStringAttributeValue("CGCertSubject");

		smWrapperInstance = new SMWrapper(getApplication().getName(), host, port, mscsName, mscsType, user, encryption,
				desKeyFileName, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
				Util.atob(getApplication().getStringAttributeValue("disableOnePhaseAggregation")),
				smSocketConnectRetry, strMaxActiveTrans, appUserName, password, disableHostnameVerification,
				cgCertSubject);

		boolean syncReq = false;
		Date lastSchemaSynch = null;
		boolean synchSchema = true;

		// When the application lookup returns a value, it alone decides. The system configuration
		// is consulted only when that lookup returns null, and sync stays on when neither gives a
		// value.
		String isSyncSchemaPresent = SMCommon.getAttribute(getApplication(), "syncSchema", "");
		if (isSyncSchemaPresent != null) {
			if (Boolean.parseBoolean(isSyncSchemaPresent)) {
				synchSchema = true;
			}else {
				synchSchema = false;
			}
		} else {
			final String systemVal = (String) Configuration.getSystemConfig().get("syncSchema");
			if (systemVal != null) {
				if (Boolean.parseBoolean(systemVal)) {
					synchSchema = true;
				} else {
					synchSchema = false;
				}
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " synchSchema --> " + synchSchema);
		}

		if (smWrapperInstance != null && synchSchema) {

			lastSchemaSynch = Util.getDate(getApplication().getAttributeValue("lastSchemaSyncTime"));
			if (lastSchemaSynch != null) {
				List schemaList = getApplication().getSchemas();
				for (Object element : schemaList) {
					Schema schemaObj = (Schema) element;
					Date schemaModifiedTime = schemaObj.getModified();
					// Once this instance has synced, modification times are no longer compared.
					if (!areKeywordsSynchronized) {
						if (schemaModifiedTime != null && schemaModifiedTime.after(lastSchemaSynch)) {
							syncReq = true;
						}
					}
				}
			}

			// Sync keywords when never synced or a schema has been modified after the last sync time
			if (syncReq || lastSchemaSynch == null) {

				try {

					final Application app = getApplication();

					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " Setting interested keywords");
					}

					smWrapperInstance.handshake(app);

					// updating last schema sync time
					if (app.getId() != null) {
						// Stores the current time plus one second. The state is saved only for an
						// application with an id, and only then is areKeywordsSynchronized set.
						setConnectorState("lastSchemaSyncTime", (System.currentTimeMillis())
								+ 1000); 
						this.saveConnectorState();
						areKeywordsSynchronized = true;
					}

					// The handshake wrapper is not returned; callers get a new one built with the
					// same settings.
					smWrapperInstance = new SMWrapper(app.getName(), host, port, mscsName, mscsType, user, encryption,
							desKeyFileName, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
							Util.atob(app.getStringAttributeValue("disableOnePhaseAggregation")), smSocketConnectRetry,
							strMaxActiveTrans, appUserName, password, disableHostnameVerification, cgCertSubject);

				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("ThreadId: " + ThreadId + " " + e.getMessage(), e);
					}
					throw new GeneralException(e);
				}
			}
		}
		return smWrapperInstance;
    }

    /**
     * Test connection to the resource.
     *
     * @throws ConnectorException - if anything goes wrong
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        // Checks filters and, for any encryption other than "-", that the key file exists. It then
        // builds a wrapper with validation skipped, sends the password to it and, on success,
        // stores the credential digest that validateApplication compares against. Any failure
        // removes the stored digest before SMExceptionHandler decides what is thrown.
        try {

            this.validateFilters();

            String encryption = (String) this.getStringAttribute("Encryption");

            if(encryption != null && !encryption.equals("-")) {
                String desKeyFileName = (String) this.getRequiredStringAttribute("EncryptionKeyFileName");
                File desKeyFile = new File(desKeyFileName);

                if (!desKeyFile.exists()) {
                    throw new FileNotFoundException("The encryption key file " + desKeyFileName
                            + " does not exists. Please check the file name");
                }
            }

            isTestConfig = true;
            String password = (String) getStringAttribute("password");
            SMWrapper tempSM = getSMWrapper(null);
            tempSM.updateAdminPwd(password);
            String username = (String) this.getRequiredStringAttribute("user");
            String encryptedUsernamePassword = this.encryptUsernameAndPassword(username, password);
            this.setAppAdminDetails(getApplication().getName(), encryptedUsernamePassword);


        } catch (Exception e) {
            this.removeAppAdminDetails(getApplication().getName());
            if (log.isErrorEnabled()) {
                log.error("ThreadId: " + Thread.currentThread().getId()
                        + " Exception in testConfiguration : " + e.getMessage(), e);
            }
            SMExceptionHandler.checkException(e);
        }
    }

    public Map doHealthCheck(Map<String, Object> arguments) throws ConnectorException, UnsupportedOperationException {
        // Logs, at warn level, only whether a password is configured and the TLS flag, then
        // returns the gateway details from getDependencyData.
        StringBuilder logStatement = new StringBuilder();
        logStatement.append("Health Check for Provisioning Engine connector");
        if (Util.isNullOrEmpty(getStringAttribute("password"))){
            logStatement.append("Administrator is configured with no password.");
        }else{
            logStatement.append("Administrator is configured with password.");
        }
        logStatement.append(" TLSEnabled : ").append(getApplication().getBooleanAttributeValue("TLSEnabled"));
        log.warn(logStatement);
        return getDependencyData();
    }

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getSupportedFeatures()
	 */
	public List<Application.Feature> getSupportedFeatures() {
		
		// Four features are reported, and none of them is created or deleted here.
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.PROXY);
		features.add(Application.Feature.ENABLE);
		features.add(Application.Feature.UNLOCK);
		features.add(Application.Feature.AUTHENTICATE);
		return features;
	}	
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		
		// pageSize defaults to 1000, the same value SMIterator falls back to. authSearchAttributes
		// defaults to the account schema's identity and display attribute.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();		
		//	Add the default connector attributes to the config list.
		config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "SM Host", true));
		config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING, "SM Port", true));
		config.add(new AttributeDefinition("MscsName", AttributeDefinition.TYPE_STRING, "MSCS Name", true));
		config.add(new AttributeDefinition("MscsType", AttributeDefinition.TYPE_STRING, "MSCS Type", true));
		config.add(new AttributeDefinition("Protocol", AttributeDefinition.TYPE_STRING, "SM Protocol", false));
		config.add(new AttributeDefinition("Encryption", AttributeDefinition.TYPE_STRING, "SM Encryption", false));
		config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "SM User", true));
		config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "SM UserPassword", false));
	    config.add(new AttributeDefinition("pageSize", AttributeDefinition.TYPE_STRING, "How many object to get in a single page", true, "1000"));		
		AttributeDefinition attr = new AttributeDefinition("authSearchAttributes", AttributeDefinition.TYPE_STRING, "Attribute that will be used when authenticating to this application using pass-through authentication", false, getDefaultAuthAttrs());
		attr.setMulti(true);
		config.add(attr);
		return config;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getDefaultSchemas()
	 */	
	public List<Schema> getDefaultSchemas() {
		
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getConnectorType()
	 */
	public String getConnectorType() {
		
		return "Service Manager";
	}


	/**
	 * Looks up account objects matching the given identity or filter.
	 * 
	 * @param objectType Type of object.
	 * @param filter Filter that defines criteria search. 
	 * @param identity Identity of the searched object; taken from the filter when null.
	 * 
	 * @return List of map of filtered objects.
	 * 
	 * @throws ObjectNotFoundException Object not found.
	 * @throws ConnectorException
	 */
	public List<Map<String, Object>> getObjectUsingFilter(String objectType, Filter filter, String identity) throws ConnectorException {

		String strUniqueAttributeName = new String("USER_ID");
		
		List<Map<String, Object>> objectList = null;
		Schema objidSchema = null;
		
		if (objectType.equals("account")) {
			try {
				
				// Without an identity, take it from the first child of the composite filter.
				if (identity == null)
				{
					// The filter must be a composite whose children are leaf filters, or the casts
					// fail. Only the first child's value is used; its attribute and operator are
					// ignored.
					Filter.CompositeFilter cf = (Filter.CompositeFilter) filter;
					List<Filter> lf = cf.getChildren();

					for (Filter f : lf) {
						Filter.LeafFilter leafFilter = (Filter.LeafFilter) f;
						identity = (String) leafFilter.getValue();
						break;
					}
				}
				
				objidSchema = getApplication().getSchema(objectType);
				SMWrapper objWrp = getSMWrapper(null);
				objectList = objWrp.getUsersUsingFilter(identity, objidSchema, getApplication());
				
				// Connections are added under groups only when exactly one record matches. Several
				// matches are returned without them. The single record is removed and appended
				// again, so it stays the only element.
				if (objectList.size() == 1) {
					String smGroupAttrName = new String("");
					
					Map<String, Object> m_objObjectId = new HashMap<String, Object>();
					
					objectList.contains(strUniqueAttributeName);
						
					m_objObjectId = objectList.get(0);
					
					// Get groups for Users
					objectList.remove(0);
					
					if (objidSchema.getAttributeDefinition("groups") != null)
						smGroupAttrName = "groups";
					
					List<String> smGroupListNames = new ArrayList<String>();
					if (smGroupAttrName != null && smGroupAttrName.equals("groups")) {
						SMWrapper objWrpGroup = getSMWrapper(null);
						smGroupListNames = objWrpGroup.getConnections((String) m_objObjectId.get("USER_ID"));
						  if (log.isTraceEnabled()) {
							  log.trace(new StringBuilder("ThreadId: ").append(Thread.currentThread().getId()).append(" connectionList: ").append(smGroupListNames).toString());
						  }
						m_objObjectId.put(smGroupAttrName, smGroupListNames);
						
					}
					
					
					objectList.add(m_objObjectId);
				}
			}
			catch(ObjectNotFoundException oe) {
				throw oe;
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		}

		return objectList;
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#iterateObjects(String, Filter, Map)
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        validateFilters();
        
		SMIterator myIterator = null;
		
		// Containers are given as a ';' separated list.
		String containers = getStringAttribute("container");
		List<String> cont = null;
		if(containers != null) {
			cont = new ArrayList<String>();
			// Example: "A;B;;C" gives [A, B, C], because StringTokenizer skips empty tokens.
			StringTokenizer st = new StringTokenizer(containers, ";");
			while(st.hasMoreTokens())
				cont.add(st.nextToken());
		}
											
		if(objectType.equals("role")||objectType.equals("source"))
			validateRoleAndSourceAggregationSupported(objectType,"Aggregation");

		Schema schema = getSchema(objectType);
		myIterator = new SMIterator(schema, filter, objectType, options,cont);
			
		
		// prepare() builds the wrapper before the iterator is returned, so connection errors show
		// up here rather than on the first hasNext.
		myIterator.prepare();

		return myIterator;
	}
    
    private void validateRoleAndSourceAggregationSupported(String objectType,String operationType)throws ConnectorException
    {
    	// Returns when the agent version in the gateway details supports roles and sources.
    	// Otherwise it pushes the administrator password to a second wrapper and checks the
    	// version that wrapper reports. Errors while checking become ConnectorException, and a
    	// version without support ends in InvalidConfigurationException.
    	try {
    		SMWrapper objaggr = getSMWrapper(null);
			String agentVersion = "";
			Map<String,String> smDataMap = objaggr.getCGDetails();
			agentVersion = smDataMap.get("MF Agent Version");		
			
			if (Util.isNotNullOrEmpty(agentVersion)) {
				if (SMCommon.isRoleAndSourceTypeSupportedForAgent(agentVersion))
					return;
			}
			String strAdminPwd = getStringAttribute("password");
			SMWrapper objaggrTemp = getSMWrapper(null);
			objaggrTemp.updateAdminPwd(strAdminPwd);
			if (SMCommon.isRoleAndSourceTypeSupportedForAgent(objaggrTemp.m_objConnectSM.getAgentVersion())) {
				return;
			}
    	}
    	catch(Exception e) {
    		throw new ConnectorException(e);
    	}
		throw new InvalidConfigurationException(operationType + " for " + objectType + " is not supported.", "Upgrade Mainframe Connector to the latest version.",null);
    }
    
    private boolean isRoleAndSourceProvisioningSupported() throws ConnectorException
	{
		// Performs the same two-step version check as validateRoleAndSourceAggregationSupported,
		// but returns false instead of throwing when support is missing.
		try {
			SMWrapper objWrp = getSMWrapper(null);
			String agentVersion = "";
			Map<String,String> smDataMap = objWrp.getCGDetails();
			agentVersion = smDataMap.get("MF Agent Version");		
			
			if (Util.isNotNullOrEmpty(agentVersion)) {
				if (SMCommon.isRoleAndSourceProvisioningSupportedByAgent(agentVersion))
					return true;
			}
			
			String strAdminPwd = (String) this.getAttribute("password");
			SMWrapper objWrpTemp = getSMWrapper(null);
			objWrpTemp.updateAdminPwd(strAdminPwd);
					
			if (SMCommon.isRoleAndSourceProvisioningSupportedByAgent(objWrpTemp.m_objConnectSM.getAgentVersion())) {
				return true;
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		
		return false;
	}
		

	/**
	 * Builds a resource object from the attribute map, converting direct permissions
	 * into Permission objects when the schema includes permissions.
	 */	
	public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String,Object> attributes,boolean disableOnePhaseAggregation) 
																						throws ConnectorException {
		
		// A map holding exactly USER_ID and groups is treated as a partial update: no null
		// attributes are added and no final-update flag is set. Any other map gets every missing
		// schema attribute set to null, except groups, account status flags for accounts, and the
		// final-update flag.
		ResourceObject obj = defaultTransformObject(schema, attributes, false);

		if(disableOnePhaseAggregation)
			obj.setIncomplete(true);
		
		if (attributes.containsKey("USER_ID") == true && attributes.containsKey("groups") == true && attributes.size() == 2)
		{
			Object groupValue = obj.getAttribute("groups");
		
			if (groupValue == null) {
				obj.setAttribute("groups", null);
			}
		}
		else {
			addNullAttributesToMap(obj,schema,attributes);
			if(schema.getObjectType().equals("account"))
				setAccountStatus(attributes,obj);
			obj.setFinalUpdate(true);
		}

		// Without permissions in the schema, the raw directPermissions value is removed from the
		// object instead of being converted.
		if (attributes.containsKey("directPermissions")) {

	    	if (schema.includePermissions()) {
	    	
    			if (log.isTraceEnabled()) {
        		  log.trace(new StringBuilder("ThreadId: ").append(Thread.currentThread().getId()).append(" Converting DirectPermissions into Permission Object ").toString());
        		}
    	    	String smMultiColumnSeperator = SMCommon.getAttribute(getApplication(), "multiColumnSeperator", new String());
    	    	if (smMultiColumnSeperator == null)
    	    		smMultiColumnSeperator = "#";	// Default multi column seperator string
	    		
	    		List <String> lsDirectPermissions = (List<String>)attributes.get("directPermissions");
	    		List <Permission> p_lsDirectPermissions = new ArrayList<Permission>();
	    		
	    		if (lsDirectPermissions != null) {
	    			
	    			for (String p_str : lsDirectPermissions) {
	    				
	    				StringBuffer anoteStr=new StringBuffer();
						// split() treats the separator as a regular expression. Entries with fewer
						// than four fields are dropped. Fields 0 and 1 form the target, field 2
						// the rights, and the rest, each followed by the separator, the
						// annotation. Example: DS#VOL#READ#x#y gives target DS#VOL, rights READ
						// and annotation x#y#.
						String[] strarray = p_str.split(smMultiColumnSeperator);
						if(strarray.length > 3 ) {
			    			String rights = "";
			    			String target = "";
			    			target = strarray[0] + smMultiColumnSeperator + strarray[1];
		    				rights = strarray[2];
		    			 	if(rights.equals("") || rights == null)	{
		    			 		rights = "ACCESS";
		    			 	}
		    			 	Permission p = new Permission();
							p.setRights(rights);
							p.setTarget(target);
		    			 		
		    			 	for(int indx=3;indx<strarray.length;indx++)	{
		    			 		anoteStr.append(strarray[indx]);
		    			 		anoteStr.append(smMultiColumnSeperator);
		    			 	}
								
		    			 	p.setAnnotation(anoteStr.toString());
		    			 	p_lsDirectPermissions.add(p);

    		    		}
					    		
    	    				
    	    			}
    	    			obj.setAttribute("directPermissions", p_lsDirectPermissions);
    	    		}
    	    	}
    	    	else
    	    		obj.remove("directPermissions");
    	    }	
		
		return obj;		

	}
	
	/**
	 * Missing values count as empty. With User_STA 1, the account is disabled when it is suspended
	 * or not locked, and locked for RU_LOCKED Y or unlocked for N. Otherwise, RU_SUSPENDED N
	 * enables the account and RU_LOCKED N unlocks it. Example: User_STA 1, suspended N, locked Y
	 * leaves the disabled flag unset and sets locked.
	 */
	private void setAccountStatus(Map<String,Object> attributes, ResourceObject rObj)
	{
		String ruSuspend = "";
		if (attributes.containsKey("RU_SUSPENDED"))
			ruSuspend = (String) attributes.get("RU_SUSPENDED");
		
		String userSta = "";
		if (attributes.containsKey("User_STA"))
			userSta = (String) attributes.get("User_STA");
		
		String ruLocked = "";
		if (attributes.containsKey("RU_LOCKED"))
			ruLocked = (String) attributes.get("RU_LOCKED");
		
		if (userSta.equals("1"))
		{
			if (ruSuspend.equals("Y"))
				rObj.setAttribute("IIQDisabled", new Boolean(true));
			else {
				if (!ruLocked.equals("Y"))
					rObj.setAttribute("IIQDisabled", new Boolean(true));
			}
			
			if (ruLocked.equals("Y"))
				rObj.setAttribute("IIQLocked", new Boolean(true));
			else {
				if (ruLocked.equals("N"))
					rObj.setAttribute("IIQLocked", new Boolean(false));
			}	
		}
		else {
			if (ruSuspend.equals("N")) {
				rObj.setAttribute("IIQDisabled", new Boolean(false));
				if (ruLocked.equals("N"))
					rObj.setAttribute("IIQLocked", new Boolean(false));
			}
			else {
				if (ruLocked.equals("N"))
					rObj.setAttribute("IIQLocked", new Boolean(false));
				else
					rObj.setAttribute("IIQDisabled", new Boolean(false));
			}
				
		}
	}
	
	private void addNullAttributesToMap(ResourceObject obj, Schema schema, Map<String,Object> attributes)
	{
		// Each schema attribute missing from the object, keyed by internal name when defined, is
		// set explicitly to null; groups is never set to null here.
		for(AttributeDefinition def : Util.iterate(schema.getAttributes())) {
			String name = def.getInternalOrName();
			if (null != name && null == obj.getAttribute(name) && !name.equals("groups") )
				obj.setAttribute(name, null);
		}
	}
	
	public Map<String, Object> getDependencyData() throws ConnectorException {
		
		// Builds its own wrapper with a fixed timeout of 2 instead of smReadTimeout, so it skips
		// credential validation and schema sync. An empty encryption setting becomes "-". The
		// certificate validation log and the gateway details are logged at warn level and returned
		// under Connector Gateway.
		Map<String, Object> newState = new HashMap<String, Object>();
		Map<String, String> m_smDIData = new HashMap<String, String>();
		SMWrapper smWrapper = null;
		
		try {
			// Extract all parameters.
			Application app = super.getApplication();
			String strAppName = app.getName();
			String strHost = app.getStringAttributeValue("host");
			String strMSCSName = app.getStringAttributeValue("MscsName");
			String strMSCSType = app.getStringAttributeValue("MscsType");
			String strMSCSAdmin = app.getStringAttributeValue("user");
			int nPort = Integer.valueOf(app.getStringAttributeValue("port")).intValue();
			String desKeyFileName = app.getStringAttributeValue("EncryptionKeyFileName");
			String strEncrypt = app.getStringAttributeValue("Encryption");
			String strCfgPwd = app.getStringAttributeValue("password");
			
			boolean isSSLEnabled = getApplication().getBooleanAttributeValue("TLSEnabled");
			
			if (Util.isNullOrEmpty(strEncrypt))
				strEncrypt = "-";
			
			String stringIBMcharset = app.getStringAttributeValue("IBMcharacterSet");
			
			boolean limitNumbOftrans = app.getBooleanAttributeValue("limitNumberOfTransactions"); // Limit number of transaction flag
			if (!limitNumbOftrans) {
				limitNumbOftrans = app.getBooleanAttributeValue("limitNumberOftransactions");
			}
			int timeout = 2;
			
			String strSocketConnectRetry = SMCommon.getAttribute(getApplication(), "smSocketConnectRetry", new String());
			String strMaxActiveTrans = SMCommon.getAttribute(getApplication(),"smMaxActiveTransactions", new String());
			boolean disableHostnameVerification = Util.atob(getApplication().getStringAttributeValue("disableHostnameVerification"));
			String cgCertSubject = getApplication().getStringAttributeValue("CGCertSubject");
			
			smWrapper = new SMWrapper(strAppName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt,
					desKeyFileName, timeout, limitNumbOftrans, stringIBMcharset,isSSLEnabled,
					Util.atob(app.getStringAttributeValue("disableOnePhaseAggregation")),strSocketConnectRetry,strMaxActiveTrans,strMSCSAdmin,strCfgPwd,disableHostnameVerification,cgCertSubject);
			
			log.warn(smWrapper.m_objConnectSM.getCertValidationLog());
			
			m_smDIData.putAll(smWrapper.getCGDetails());
			log.warn("Connector Gateway details: " + m_smDIData.values());
			
		}
		catch (GeneralException gex) {
			if (null != smWrapper && smWrapper.m_objConnectSM.getCertValidationLog() != null)
				log.error(smWrapper.m_objConnectSM.getCertValidationLog());
			log.error("Exception in getDependancyData" + gex);
			throw new ConnectorException(gex);
		}
		catch (Exception ex) {
			if (null != smWrapper && smWrapper.m_objConnectSM.getCertValidationLog() != null)
				log.error(smWrapper.m_objConnectSM.getCertValidationLog());
			log.error("Exception in getDependancyData" + ex);
			throw new ConnectorException(ex);
		}
		
		newState.put("Connector Gateway", m_smDIData);
		
		return newState;
	}

    // **********************************************************************
    // Inner Classes
    // **********************************************************************

    protected class SMIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * The current batch of records. Null means no batch is loaded, so hasNext fetches the next
         * block or, with a filter, runs the filter once.
         */
        private Iterator<Map<String, Object>> _iterator;
        /** The SMWrapper which does the work of communicating. */
        private SMWrapper _smWrapper;

        /** Options passed in by the caller. */
        Map<String, Object> _options;
        String _objectType;
        /** When set, records are fetched with this filter instead of block by block. */
        Filter _filter;
        /** Set when debug logging is on and the schema holds permission
         * attributes whose counts are to be logged on close.
         */
        boolean preparePermissionsLog = false;
        /**
         * Debug-only tallies filled by calculatePermissions and written by printLog when the
         * iterator is closed.
         */
        int totalAccountOrGroupDirectPermissions = 0;
        int totalAccountIndirectPermissions = 0;
        int totalAccountRoleDirectPermissions = 0;
        int totalAccountRoleIndirectPermissions = 0;
        int maxRoleDirectPermissionsUser = 0;
        int maxRoleIndirectPermissionsUser = 0;
        int maxDirectPermissionsUserOrGroup = 0;
        int maxIndirectPermissionsUser = 0;
        String userOrGroupWithMaxDirectPermissions = null;
        String userOrGroupWithMaxIndirectPermissions = null;
        String userWithMaxRoleDirectPermissions = null;
        String userWithMaxRoleIndirectPermissions = null;
        /**
         * Ids of incomplete records, collected only while debug logging is on and the schema
         * defines isIncomplete, and logged on close.
         */
        List<String> incompleteObjectsList = null;
        boolean isIncompletePresentInSchema = false;

        /**
         * This is the block size how much to download in a pass.
         * Set from the page size in prepare(), 1000 when that is below 1.
         */
        int _blockSize;

        /**
         * Creates the iterator and sets the member variables.
         *
         * @param schema
         *            this determines the the attributes to be pulled back for
         *            the resource.
         * @param filter
         *            filter used to fetch the objects; when null, objects
         *            are downloaded block by block.
         * @param objectType
         *            type of the object e.g. Users, Group etc.
         * @param ops
         *            other options required.
         * @param containers
         *            not used by this class.
         */
        public SMIterator(Schema schema, Filter filter, String objectType, Map<String, Object> ops, List<String> containers) {
            // containers is accepted but never stored.
            super(schema);

            this._filter = filter;
            this._options = ops;
            this._objectType = objectType;

            this.incompleteObjectsList = new ArrayList<String>();
            this.isIncompletePresentInSchema = (getSchema().getAttributeDefinition("isIncomplete") != null);
        }

        /*
         * (non-Javadoc)
         *
         * @see branobex.connector.AbstractObjectIterator#prepare()
         */
        public void prepare() throws ConnectorException {
            // page size is the number of records to pull in a single call
            _blockSize = SMConnector.this.getIntAttribute("pageSize");
            // Example: a page size of 0 or below gives blocks of 1000.
            if (_blockSize < 1) {
                _blockSize = 1000;
            }

            try {
                // Created once per iteration, so every block is downloaded through the same
                // wrapper, and close() ends the download on it.
                _smWrapper = getSMWrapper(null);
            } catch (GeneralException e) {
                SMExceptionHandler.checkException(e);
                throw new ConnectorException(e);
            }

            // The permission tally runs only at debug level, for the type tested here, and only
            // when the schema has a permission attribute.
            if (log.isDebugEnabled() && getApplication().getType().equalsIgnoreCase("ACF2 - Full") &&
                    (_objectType.equalsIgnoreCase("account") ||
                    _objectType.equalsIgnoreCase("group") ||
                    _objectType.equalsIgnoreCase("role"))) {
                List<AttributeDefinition> attrDefs = getSchema().getAttributes();
                if (attrDefs != null) {
                    for (AttributeDefinition attr : attrDefs) {
                        String name = attr.getName();
                        if (name.equals("AccountDirectPermissions") ||
                                name.equals("AccountIndirectPermissions") ||
                                name.equals("GroupDirectPermissions") ||
                                name.equals("RoleDirectPermissions") ||
                                name.equals("AccountRoleDirectPermissions") ||
                                name.equals("AccountRoleIndirectPermissions")) {

                            preparePermissionsLog = true;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Loops until the current batch has an element or no more records come. Without a filter,
         * an exhausted batch fetches another block. With a filter, the first pass runs it once and
         * the next pass ends iteration. Example: blocks of 1000, 1000 and then an empty one give
         * 2000 records, then false.
         */
        public boolean hasNext() {
            boolean next = false;
            while (_iterator == null || (! (next = _iterator.hasNext()))) {
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("Getting next record.");
                    }
                    if (_filter != null) {
                        if (_iterator == null) {
                            List<Map<String, Object>> list = null;
                            try {
                                list = getObjectUsingFilter(_objectType, _filter, null);
                            } catch (ObjectNotFoundException e) {
                                // no matching object
                                next = false;
                                // The filter found nothing, so iteration ends with no records.
                                break;
                            }
                            _iterator = list.iterator();
                        } else {
                            // the filtered records are consumed, nothing more to fetch
                            _iterator = null;
                        }
                    } else {
                        _iterator = getNextBlockOfRecords();
                    }
                    if (_iterator != null) {
                        continue;
                    }
                    else if(log.isDebugEnabled())
                    {
                        log.debug("ran out of records.");
                    }
                } catch (Exception e) {
                    // Checked exceptions from fetching are wrapped, since hasNext cannot declare
                    // them.
                    throw new RuntimeException(e);
                }

                break;
            }
            return next;
        }

        public ResourceObject next() {
            // Build the resource object for the next record
            Map<String, Object> nextRecord = _iterator.next();
            Schema schema = getSchema();
            if (log.isDebugEnabled() && isIncompletePresentInSchema) {
                if (SMCommon.isObjectIncomplete(nextRecord)) {
                    incompleteObjectsList.add((String) nextRecord.get(schema.getIdentityAttribute()));
                }
            }
            ResourceObject robj = null;
            // A ConnectorException from building reaches the caller as an unchecked exception,
            // since next() cannot throw checked ones.
            try {
                robj = buildResourceObjectFromMap(schema, nextRecord, _smWrapper.m_objConnectSM.disableOnePhaseAggregation);
            } catch (ConnectorException e) {
                throw new RuntimeException(e);
            }
            if (robj == null)
                throw new NoSuchElementException();

            if (preparePermissionsLog) {
                calculatePermissions(robj);
            }
            return robj;
        }

        /**
         * Keeps running totals and the id of the object with the most permissions. Only a strictly
         * larger count replaces the current maximum, so ties keep the first object seen. Group and
         * role counts share the direct totals. Example: accounts with 3, 5 and 5 direct
         * permissions give a total of 13 and the first 5-permission account as maximum.
         */
        private void calculatePermissions(ResourceObject robj) {
            int permissionsCount = 0;
            Object permissions = null;
            if (_objectType.equals("account")) {
                permissions = robj.get("AccountDirectPermissions");
                Object indirectPermissions = robj.get("AccountIndirectPermissions");
                if (indirectPermissions != null && indirectPermissions instanceof List<?>) {
                    permissionsCount = ((List<?>)indirectPermissions).size();
                    totalAccountIndirectPermissions += permissionsCount;
                    if (permissionsCount > maxIndirectPermissionsUser) {
                        maxIndirectPermissionsUser = permissionsCount;
                        userOrGroupWithMaxIndirectPermissions = (String)robj.get("USER_ID");
                    }
                }

                calculateAccRolePermissionData(robj);
            }
            else if (_objectType.equals("group")) {
                permissions = robj.get("GroupDirectPermissions");
            }
            else if (_objectType.equals("role")) {
                permissions = robj.get("RoleDirectPermissions");
            }

            if (permissions != null && permissions instanceof List<?>) {
                permissionsCount = ((List<?>)permissions).size();
                totalAccountOrGroupDirectPermissions += permissionsCount;
                if (permissionsCount > maxDirectPermissionsUserOrGroup) {
                    maxDirectPermissionsUserOrGroup = permissionsCount;
                    if (_objectType.equals("account")) {
                        userOrGroupWithMaxDirectPermissions = (String)robj.get("USER_ID");
                    }
                    else if (_objectType.equals("group")) {
                        userOrGroupWithMaxDirectPermissions = (String)robj.get("GROUP_ID");
                    }
                    else if (_objectType.equals("role")) {
                        userOrGroupWithMaxDirectPermissions = (String)robj.get("RoleName");
                    }
                }
            }
        }

        /**
         * This function calculates the total number of direct, indirect
         * permissions of an account role for the identity that is currently building
         * and compares it with earlier calculated results to find the maximum
         * permissions for a user so far.
         *
         * @param userObj The resource object which has the identity details.
         */
        private void calculateAccRolePermissionData(ResourceObject userObj) {
            Object directPermissions = userObj.get("AccountRoleDirectPermissions");
            int permissionsCount = 0;
            if (directPermissions != null && directPermissions instanceof List<?>) {
                permissionsCount = ((List<?>)directPermissions).size();
                totalAccountRoleDirectPermissions += permissionsCount;
                if (permissionsCount > maxRoleDirectPermissionsUser) {
                    maxRoleDirectPermissionsUser = permissionsCount;
                    userWithMaxRoleDirectPermissions = (String)userObj.get("USER_ID");
                }
            }
            Object indirectPermissions = userObj.get("AccountRoleIndirectPermissions");
            if (indirectPermissions != null && indirectPermissions instanceof List<?>) {
                permissionsCount = ((List<?>)indirectPermissions).size();
                totalAccountRoleIndirectPermissions += permissionsCount;
                if (permissionsCount > maxRoleIndirectPermissionsUser) {
                    maxRoleIndirectPermissionsUser = permissionsCount;
                    userWithMaxRoleIndirectPermissions = (String)userObj.get("USER_ID");
                }
            }
        }

        /**
         * This function prints the log of maximum number of permissions aggregated
         * for an identity along with the count of all the permissions aggregated so
         * far.
         */
        private void printLog() {
            long ThreadId = Thread.currentThread().getId();
            StringBuilder logStr = new StringBuilder();
            logStr.append("ThreadId: ").append(ThreadId)
                .append(" Application: ").append(getApplication().getName())
                .append(" (").append(_objectType).append(").")
                .append(" Total Direct permissions aggregated: ")
                .append(totalAccountOrGroupDirectPermissions);

            if (_objectType.equals("account")) {
                logStr.append(" Total Indirect permissions aggregated: ")
                .append(totalAccountIndirectPermissions);

                logStr.append("\nUser with maximum Direct permissions: ")
                    .append(userOrGroupWithMaxDirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxDirectPermissionsUserOrGroup);
                logStr.append("\nUser with maximum Indirect permissions: ")
                    .append(userOrGroupWithMaxIndirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxIndirectPermissionsUser);

                logStr.append("\nTotal account role direct permissions aggregated: ")
                    .append(totalAccountRoleDirectPermissions);
                logStr.append("\nUser with maximum role direct permissions: ")
                    .append(userWithMaxRoleDirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxRoleDirectPermissionsUser);
                logStr.append("\nTotal account role indirect permissions aggregated: ")
                    .append(totalAccountRoleIndirectPermissions);
                logStr.append("\nUser with maximum role indirect permissions: ")
                    .append(userWithMaxRoleIndirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxRoleIndirectPermissionsUser);
            }
            else if (_objectType.equals("group")) {
                logStr.append("\nGroup with maximum Direct permissions: ")
                .append(userOrGroupWithMaxDirectPermissions).append(". ")
                .append("Total permissions: ")
                .append(maxDirectPermissionsUserOrGroup);
            }
            else if (_objectType.equals("role")) {
                logStr.append("\nRole with maximum Direct permissions: ")
                .append(userOrGroupWithMaxDirectPermissions).append(". ")
                .append("Total permissions: ")
                .append(maxDirectPermissionsUserOrGroup);
            }
            log.debug(logStr.toString());
        }

        /**
         * No offset is passed, so the wrapper decides which block comes next. An empty or null
         * list ends iteration. Errors go through SMExceptionHandler and then become a
         * RuntimeException.
         */
        private Iterator<Map<String, Object>> getNextBlockOfRecords() throws ConnectorException {
            try {
                List<Map<String, Object>> list = _smWrapper.download(_objectType, _blockSize, this.getSchema(), getApplication());
                if (Util.size(list) > 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("records.size: " + list.size());
                    }
                    _iterator = list.iterator();
                } else {
                    _iterator = null;
                }
            } catch (Exception e) {
                _iterator = null;
                if (log.isErrorEnabled()) {
                    log.error("ThreadId: " + Thread.currentThread().getId()
                            + " Error while iterating. " + e.getMessage(), e);
                }
                SMExceptionHandler.checkException(e);
                throw new RuntimeException("Error while iterating. " + e.toString(), e);
            }

            return _iterator;
        }

        /**
         * prepare must have run first, because the download is ended on _smWrapper before the
         * tallies and incomplete ids are logged.
         */
        public void close() {
            _iterator = null;
            _smWrapper.downLoadEndAgent();
            _smWrapper.downLoadEnd();
            if (preparePermissionsLog) {
                printLog();
            }
            if (!Util.isEmpty(incompleteObjectsList)) {
                log.debug("ThreadId: " + Thread.currentThread().getId() +
                        " Application: " + getApplication().getName() +
                        " (" + _objectType + ") Total incomplete objects received: " +
                        incompleteObjectsList.size()
                        + ". Incomplete objects: " + incompleteObjectsList.toString());
            }
        }
    }

}
