package branobex.connector.sm;
import connector.common.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Configuration;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector{

	private static Log log = LogFactory.getLog(SMConnector.class);

    private boolean areKeywordsSynchronized;
    /**
     * One-shot flag that lets the next getSMWrapper call skip the administrator check.
     */
    private boolean isTestConfig = false;

    /**
     * Shared by all instances. checkRcStatus compares the actual, pre and post return codes
     * against these sets.
     */
    public static Set<String> failedRCSet;
    public static Set<String> successRCSet;

    /**
     * Checks the return code status and returns the status accordingly
     *
     * @param rc result holding the actual, pre and post return codes
     * @return "Rc_Success" or "Rc_Failed"
     * @throws ConnectorException
     */
    private String checkRcStatus(Map<String, Object> rc) throws ConnectorException {
        // Codes are checked in this order: missing map, missing code, any code in failedRCSet,
        // configured skip or warn, then all three in successRCSet. A code found in neither set
        // fails.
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
            // This runs before the successRCSet check, so a configured skip or warn code fails
            // even if successRCSet lists it.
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
        boolean rcConfigValue = false;
        String failWhenSkip = SMCommon.getAttribute(getApplication(), "failWhenSkip", new String());
        String failWhenWarn = SMCommon.getAttribute(getApplication(),"failWhenWarn", new String());

        // "1" is the skip return code, "2" the warn return code
        if (returnCode.equals("1") && Util.isNotNullOrEmpty(failWhenSkip) && failWhenSkip.equals("true")) {
            rcConfigValue = true;
        } else if (returnCode.equals("2") && (!Util.isNotNullOrEmpty(failWhenWarn) || !failWhenWarn.equals("false"))) {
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
        // With useMSAdminDefined "Y", the request must carry an msAdmin argument. Otherwise
        // msAdmin stays null, and the wrapper uses the configured user after the administrator
        // check.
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

        // Only a true result from deleteTargetPermission commits; anything else is recorded as
        // failed on the permission request.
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
        // Same msAdmin rule as for account permission requests.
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
        Map object = null;
        Schema schema = null;
        SMWrapper smWrapperObj = null;
        if (objectType.equals("account")) {

            try {

                schema = getApplication().getSchema("account");
                smWrapperObj = getSMWrapper(null);
                object = smWrapperObj.getUser(identity, schema, getApplication(), true);

                // Set after the first wrapper is built, so the getConnections wrapper below skips
                // the administrator check; getSMWrapper clears the flag again.
                isTestConfig = true;
                String strGroupAttr = "";
                if (schema.getAttributeDefinition("groups") != null) {
                    strGroupAttr = "groups";
                }

                List connectionList = new ArrayList();
                // "groups" is replaced with the connection list only when one-phase aggregation is
                // disabled and the schema defines "groups".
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
                // ObjectNotFoundException is rethrown unwrapped so callers can tell a missing
                // object from other failures.
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

        } else if (objectType.equals("group") || objectType.equals("role")
                || objectType.equals("source")) {
            if (objectType.equals("role")
                    || objectType.equals("source")) {
                // Role and source reads are checked as supported before any wrapper is built.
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
        // Group, role and source reads never set smWrapperObj, so they always pass true.
        if (smWrapperObj == null) {
            return buildResourceObjectFromMap(schema, object, true);
        }
        return buildResourceObjectFromMap(schema, object,
                smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
    }

    SMWrapper getSMWrapper(String msAdmin) throws GeneralException, ConnectorException {
        SMWrapper smWrapperInstance = null;
        boolean validateAppAdmin = true;
        String timeOut;
        int sm_timeout;
		
		// A non-empty msAdmin replaces the configured user and turns off the administrator check.
		if (Util.isNotNullOrEmpty(msAdmin)) {
			validateAppAdmin = false;
		}
		
		final long ThreadId = Thread.currentThread().getId();
		// The stored administrator is checked only for the configured user. It is skipped for an
		// msAdmin, for a call right after isTestConfig was set, or when skipTestConnection is
		// true.
		if (validateAppAdmin && !isTestConfig && !this.getBooleanAttribute("skipTestConnection")) {
			if (!validateApplication(getApplication().getName())) {
				throw new GeneralException(
						"Perform Test Connection to authenticate administrator before performing any operation.");
			}
		}
		// This flag works for one call only: every call clears it, so only the wrapper built right
		// after it was set skips the administrator check.
		isTestConfig = false;

		final String host = getRequiredStringAttribute("host");
		int port;
		try {
			// A non-numeric port is reported as a configuration error instead of a
			// NumberFormatException.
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

		// The application attribute takes precedence over the system configuration. Non-numeric
		// text keeps the default: "15" gives 15 minutes, "abc" gives 10.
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

		boolean limitNumbOftrans = getApplication().getBooleanAttributeValue("limitNumberOfTransactions");

		// Both spellings of the attribute are accepted; either one set to true enables the limit.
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

		String isSyncSchemaPresent = SMCommon.getAttribute(getApplication(), "syncSchema", "");
		// An empty value parses as false and turns sync off. The system "syncSchema" setting is
		// read only when the lookup yields null; if neither is set, sync stays on.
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
					// Once this instance has synchronized keywords, later schema changes no longer
					// trigger a handshake. Only a missing lastSchemaSyncTime still does.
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
						// The stored sync time is one second ahead of now, so a schema saved
						// within that second does not count as modified after the sync.
						setConnectorState("lastSchemaSyncTime", (System.currentTimeMillis())
								+ 1000); 
						this.saveConnectorState();
						areKeywordsSynchronized = true;
					}

					// The wrapper used for the handshake is not returned; callers get a new one
					// built with the same settings.
					smWrapperInstance = new SMWrapper(app.getName(), host, port, mscsName, mscsType, user, encryption,
							desKeyFileName, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
							Util.atob(app.getStringAttributeValue("disableOnePhaseAggregation")), smSocketConnectRetry,
							strMaxActiveTrans, appUserName, password, disableHostnameVerification, cgCertSubject);

				} catch (Exception e) {
					// The failure is logged here with its stack trace and rethrown wrapped.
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
        try {

            this.validateFilters();

            String encryption = (String) this.getStringAttribute("Encryption");

            // A null Encryption or "-" means no encryption; any other value requires the key file
            // to exist before connecting.
            if(encryption != null && !encryption.equals("-")) {
                String desKeyFileName = (String) this.getRequiredStringAttribute("EncryptionKeyFileName");
                File desKeyFile = new File(desKeyFileName);

                if (!desKeyFile.exists()) {
                    throw new FileNotFoundException("The encryption key file " + desKeyFileName
                            + " does not exists. Please check the file name");
                }
            }

            // Skips the administrator check in getSMWrapper; the details it looks for are stored
            // only after this test succeeds.
            isTestConfig = true;
            String password = (String) getStringAttribute("password");
            SMWrapper tempSM = getSMWrapper(null);
            tempSM.updateAdminPwd(password);
            String username = (String) this.getRequiredStringAttribute("user");
            String encryptedUsernamePassword = this.encryptUsernameAndPassword(username, password);
            // The username and password are stored encrypted under the application name, and only
            // after the password update has succeeded.
            this.setAppAdminDetails(getApplication().getName(), encryptedUsernamePassword);


        } catch (Exception e) {
            // On any failure the stored details are removed, so a failed test leaves no stored
            // credentials for this application.
            this.removeAppAdminDetails(getApplication().getName());
            if (log.isErrorEnabled()) {
                log.error("ThreadId: " + Thread.currentThread().getId()
                        + " Exception in testConfiguration : " + e.getMessage(), e);
            }
            SMExceptionHandler.checkException(e);
        }
    }

    public Map doHealthCheck(Map<String, Object> arguments) throws ConnectorException, UnsupportedOperationException {
        StringBuilder logStatement = new StringBuilder();
        logStatement.append("Health Check for Provisioning Engine connector");
        // Only whether a password is set is logged, never the password itself.
        if (Util.isNullOrEmpty(getStringAttribute("password"))){
            logStatement.append("Administrator is configured with no password.");
        }else{
            logStatement.append("Administrator is configured with password.");
        }
        logStatement.append(" TLSEnabled : ").append(getApplication().getBooleanAttributeValue("TLSEnabled"));
        log.warn(logStatement);
        return getDependencyData();
    }
}
