package eldevan.connector.aws;

import connector.common.Util;
import connector.common.logging.Untraced;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import org.apache.commons.logging.Log;

public class AWSConnectorSDK extends AbstractConnector {

	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;
	private AWSConnectorHelper _helper;
	private static Log log;
	
	/**
	 * Only InlinePolicies can be provisioned, and only for the "group" and "Role" object types,
	 * compared case-sensitively. Any other object type returns without doing anything.
	 */
	private void switchToIndividualGroupAddRemoveMethods(String entitlementARN, String nativeIdentityName, String entitlementAttrName, Item.Operation op) throws ConnectorException, Exception {
		if("group".equals(objectType)) {
			switch(entitlementAttrName) {
				case "InlinePolicies":
					addRemoveInlinePolicyFromGroup(entitlementARN, nativeIdentityName, op);
					return;
				default:
					throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
			}
		}
		if("Role".equals(objectType)) {
			switch(entitlementAttrName) {
				case "InlinePolicies":
					addRemoveInlinePolicyFromRole(entitlementARN, nativeIdentityName, op);
					return;
				default:
					throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
			}
		}
	}
	
	/**
	 * The operation type is set before setup so that failures during setup and provisioning are
	 * reported as ENABLE. A ConnectorException is rethrown unchanged, and any other exception is
	 * wrapped.
	 */
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ENABLE;

		this.initialSetUp();
		
		Result result = new Result(Result.Status.Committed);
		
		try {
			this.setUpForOrgProvisioning(nativeIdentifier, null);
			executeEnableRequest(nativeIdentifier, options);
		} catch (ConnectorException ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Enable operation failed.", ex);
			throw ex;
		} catch(Exception ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Enable operation failed.", ex);
			throw new ConnectorException("Enable operation failed.", ex);
		}
		
		return result;
	}

	@Untraced
	private void executeEnableRequest(String nativeIdentity, Map<String, Object> enableOptions) throws Exception {
		List<String> schemaAttributes = null;

		Schema accountSchema = config.getSchema("account");
		if(accountSchema != null) {
			schemaAttributes = accountSchema.getAttributeNames();
		}

		boolean schemaAttributeListEmpty = Util.isEmpty(schemaAttributes);
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));
		
		if(log.isInfoEnabled())
			log.info("Enabling IAM user : " + nativeIdentity);

		if(Util.otob(enableOptions.get("EnableAccessKeys"))) {
			
			if(!schemaAttributeListEmpty && schemaAttributes.contains("Access Keys")) {
				List<Map<String, Object>> accessKeyList = _helper.listAccessKeysForIAMUser(userName);
				enableSecurityCredentialsForIAMUser(userName, accessKeyList, "CreateDate", 
						"AccessKeyId", "Access Keys");
			}
			else {
				if(log.isInfoEnabled())
					log.info("To enable Access Keys , it should be a part of the schema of IAM user");
			}
		}	

		if(Util.otob(enableOptions.get("EnableSSHKeys"))) {
			
			if(!schemaAttributeListEmpty && schemaAttributes.contains("AWS CodeCommit SSH Keys")) {
				List<Map<String, Object>> sshKeyList = _helper.listSSHPublicKeysForIAMUser(userName);
				enableSecurityCredentialsForIAMUser(userName, sshKeyList, "UploadDate", 
						"SSHKeyId", "AWS CodeCommit SSH Keys");
			}
			else {
				if(log.isInfoEnabled())
					log.info("To enable AWS CodeCommit SSH Keys , it should be a part of the schema of IAM user");
			}
		}	
		
		if(Util.otob(enableOptions.get("EnableHTTPSCredentials"))) {
			
			if(!schemaAttributeListEmpty && schemaAttributes.contains("AWS CodeCommit HTTPS Credentials")) {
				List<Map<String, Object>> serviceSpecificCredentialList = _helper.listServiceSpecificCredentialsForIAMUser(userName);
				enableSecurityCredentialsForIAMUser(userName, serviceSpecificCredentialList, "CreateDate", 
						"CredentialId", "AWS CodeCommit HTTPS Credentials");
			}
			else {
				if(log.isInfoEnabled())
					log.info("To enable AWS CodeCommit HTTPS Credentials , it should be a part of the schema of IAM user");
			}
		}	
		
	}

	/**
	 * Reactivates only the newest credential of the given type, and only if its status is
	 * "Inactive". Older inactive credentials stay inactive. Returns true when there is nothing to
	 * do, and false only when the update call throws a ConnectorException.
	 */
	private boolean enableSecurityCredentialsForIAMUser(String userName, List<Map<String, Object>> securityCredList, String dateAttributeName, 
			String securityCredentialId, String typeOfSecurityCredential) throws Exception {
		boolean enableSuccessful = true;
		if((Util.isEmpty(securityCredList)) || (Util.isNothing(dateAttributeName)) || (Util.isNothing(securityCredentialId)))
			return enableSuccessful;

		if(log.isDebugEnabled())
			log.debug("Enabling IAM user's: " + typeOfSecurityCredential);

		//Find the latest security credential for enabling.
		String latestSecurityCredId = null;
		Date latestSecurityCredDate = null;
		String latestSecurityCredStatus = null;
		for(Map<String, Object> securityCredMap : Util.iterate(securityCredList)) {
			if(Util.isEmpty(securityCredMap))
				continue;

			String status = Util.otos(securityCredMap.get("Status"));
			Date securityCredCreateDate = (Date) securityCredMap.get(dateAttributeName);
			// The first non-empty entry seeds the search. If its date is null, the next entry
			// seeds the search again.
			if(latestSecurityCredDate == null) {
				latestSecurityCredDate = securityCredCreateDate;
				latestSecurityCredId = Util.otos(securityCredMap.get(securityCredentialId));
				latestSecurityCredStatus = status;
				continue;
			}

			// Using equals as well as after means that on a date tie the later entry in the list
			// wins. For example, with keys A and B both dated at the same instant, B is chosen.
			if(securityCredCreateDate.equals(latestSecurityCredDate) || securityCredCreateDate.after(latestSecurityCredDate)) {
				latestSecurityCredDate = securityCredCreateDate;
				latestSecurityCredId = Util.otos(securityCredMap.get(securityCredentialId));
				latestSecurityCredStatus = status;
			}
		}

		//Enable security credential for user.
		try {
			// The typeOfSecurityCredential strings must exactly match the attribute names used by
			// the callers. An unmatched type makes no update.
			if(!Util.isNothing(latestSecurityCredStatus) && (!Util.isNothing(typeOfSecurityCredential)) && latestSecurityCredStatus.equals("Inactive")) {
				if(typeOfSecurityCredential.equals("Access Keys")) {
					_helper.updateAccessKeyForIAMUser(userName, latestSecurityCredId, "Active");
				}
				else if(typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
					_helper.updateSSHKeysForIAMUser(userName, latestSecurityCredId, "Active");
				}
				else if(typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
					_helper.updateServiceCredentialForIAMUser(userName, latestSecurityCredId, "Active");
				}
				else if(typeOfSecurityCredential.equals("Signing Certificates")) {
					_helper.updateSigningCertificateForIAMUser(userName, latestSecurityCredId, "Active");
				}
			}
		} catch (ConnectorException ex) {
			if(log.isErrorEnabled())
				log.error("Exception while enabling " + typeOfSecurityCredential + " with id " + latestSecurityCredId + " for IAM user: " + userName, ex);
			enableSuccessful = false;
		}

		return enableSuccessful;
	}

	/**
	 * Returns a Committed result only when every step succeeded. Any failure is thrown after it is
	 * recorded and logged.
	 */
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.DISABLE;
		
		this.initialSetUp();
		
		Result result = new Result(Result.Status.Committed);

		try {
			this.setUpForOrgProvisioning(nativeIdentifier, null);
			
			executeDisableRequest(nativeIdentifier, options);
		} catch (ConnectorException ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Disable operation failed. Exception : ", ex);
			throw ex;
		} catch(Exception ex) {
			setProvisioningResult(result, ex.getMessage());
			log.error("Disable operation failed.", ex);
			throw new ConnectorException("Disable operation failed.", ex);
		}

		return result;
	}

	/**
	 * Console access is removed first, then each credential type in turn. A failure in one type
	 * does not stop the others. Failures are gathered and reported together at the end.
	 */
	private void executeDisableRequest(String nativeIdentity, Map<String, Object> disableOptions) throws Exception {
		Set entitiesNotDisabled = new HashSet();
		List securityCredentialList = null;
		// A credential type is skipped when its attribute is missing from the object that read
		// returns.
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));

		if(log.isInfoEnabled())
			log.info("Disabling IAM user: " + nativeIdentity);

		//Disable console access
		if(resourceObject.get("ConsoleAccess") != null) {
			deleteLoginProfileForIAMUser(userName, resourceObject, entitiesNotDisabled);
		}

		//Disable signing certificates.
		securityCredentialList = (List)resourceObject.get("Signing Certificates");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "Signing Certificates");
		}

		//Disable Access Keys.
		securityCredentialList = (List)resourceObject.get("Access Keys");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "Access Keys");
		}

		//Disable SSH keys.
		securityCredentialList = (List)resourceObject.get("AWS CodeCommit SSH Keys");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "AWS CodeCommit SSH Keys");
		}

		//Disable Service Specific Credentials.
		securityCredentialList = (List)resourceObject.get("AWS CodeCommit HTTPS Credentials");
		if(securityCredentialList != null) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "AWS CodeCommit HTTPS Credentials");
		}

		// The set holds credential types, not ids. Several failed keys of one type appear only
		// once in the message.
		if(entitiesNotDisabled.size() > 0) {
			String exceptionMessage = "Following security credential(s): " + Util.setToCsv(entitiesNotDisabled) + " were not successfully disabled while disabling the IAM user: " + nativeIdentity;
			throw new ConnectorException(exceptionMessage);
		}
	}

	/**
	 * Only credentials whose status is "Active" are set to "Inactive", so entries that are already
	 * inactive, or that have no status, are left untouched.
	 */
	private void disableSecurityCredentialsForIAMUser(String userName, List<Map<String, Object>> securityCredList, Set<String> entitiesNotDisabled,
			String typeOfSecurityCredential) throws Exception {
		if(Util.isEmpty(securityCredList))
			return;

		if(log.isDebugEnabled())
			log.debug("Disabling IAM user's: " + typeOfSecurityCredential);

		for(Map<String, Object> securityCredMap : Util.iterate(securityCredList)) {
			// The try is inside the loop, so a failure on one credential is recorded and the rest
			// of the list is still processed.
			try {
				if(Util.isEmpty(securityCredMap))
					continue;

				String status = Util.otos(securityCredMap.get("Status"));

				if(!Util.isNothing(status) && (!Util.isNothing(typeOfSecurityCredential)) && status.equals("Active")) {
					if(typeOfSecurityCredential.equals("Access Keys")) {
						_helper.updateAccessKeyForIAMUser(userName, Util.otos(securityCredMap.get("AccessKeyId")), 
								"Inactive");
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
						_helper.updateSSHKeysForIAMUser(userName, Util.otos(securityCredMap.get("SSHKeyId")), 
								"Inactive");
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
						_helper.updateServiceCredentialForIAMUser(userName, Util.otos(securityCredMap.get("CredentialId")), 
								"Inactive");
					}
					else if(typeOfSecurityCredential.equals("Signing Certificates")) {
						_helper.updateSigningCertificateForIAMUser(userName, Util.otos(securityCredMap.get("CertificateId")), 
								"Inactive");
					}

				}
			} catch(ConnectorException ex) {
				if(log.isErrorEnabled()) {
					// The id is looked up again here only so the log message can name the
					// credential that failed.
					String credentialId = null;

					if(typeOfSecurityCredential.equals("Access Keys")) {
						credentialId = Util.otos(securityCredMap.get("AccessKeyId"));
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
						credentialId = Util.otos(securityCredMap.get("SSHKeyId"));
					}
					else if(typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
						credentialId = Util.otos(securityCredMap.get("CredentialId"));
					}
					else if(typeOfSecurityCredential.equals("Signing Certificates")) {
						credentialId = Util.otos(securityCredMap.get("CertificateId"));
					}

					log.error("Exception while disabling " + typeOfSecurityCredential + " with id " + credentialId + " for IAM user: " + userName, ex);
				}

				// Only ConnectorException is recorded here. Any other exception escapes and ends
				// the whole disable request.
				entitiesNotDisabled.add(typeOfSecurityCredential);
			}
		}
	}
	
}
