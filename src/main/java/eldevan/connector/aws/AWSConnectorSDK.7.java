package eldevan.connector.aws;

import connector.common.Util;
import connector.services.aws.IAMUtil;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSConnectorSDK extends AbstractConnector {

	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;

	private AWSConnectorHelper _helper;

	private boolean _isNativeIdentityARN;

	private static Log log = LogFactory.getLog(AWSConnectorSDK.class);

	/**
	 * Add a user to a group or remove it from the group
	 * 
	 * @param groupName
	 *            IAM group to add the user to
	 * @param userName
	 *            user to be added to the group
	 * @param op
	 *            add/set/remove operation type
	 * @throws ConnectorException
	 */
	private void addRemoveGroups(String groupName, String userName, Item.Operation op) throws ConnectorException, Exception {
		// The group value is converted to the form the helper expects, depending on whether group
		// identities are configured as ARNs.
		groupName = IAMUtil.getNativeIdentity(groupName, isNativeIdentityARN("group"));
		// Set is handled like Add. It only adds this membership and never removes the user's other
		// groups.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			_helper.addUserToGroup(groupName, userName);
		} else if (op == Item.Operation.Remove) {
			_helper.removeUserFromGroup(groupName, userName);
		}
	}

	/**
	 * attach a managed policy to user or detach it from the user
	 * 
	 * @param policyARN
	 *            AWS managed policy to attach to the user
	 * @param userName
	 *            IAM user to attach policy to
	 * @param op
	 *            add/set/remove operation type
	 * @throws ConnectorException
	 */
	private void addRemoveManagedPolicies(String policyARN, String userName, Item.Operation op) throws ConnectorException, Exception {
		// Set only attaches this policy. Other attached policies are left as they are.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			_helper.attachManagedPolicyToUser(policyARN, userName);
		} else if (op == Item.Operation.Remove) {
			_helper.detachManagedPolicyFromUser(policyARN, userName);
		}
	}

	/**
	 * delete inline policy of an IAM user; adding is not supported
	 * 
	 * @param policyName
	 * @param userName
	 * @param op
	 * @throws ConnectorException
	 */
	private void addRemoveInlinePolicyFromUser(String policyName, String userName, Item.Operation op) throws ConnectorException, Exception {
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :"
					+ "InlinePolicies");
		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM User's Inline policy :" + policyName);
			String policyNameversionId = IAMUtil.getInlinePolicyName(policyName);
			// If no inline policy name can be derived, nothing is deleted and no error is raised.
			if (!Util.isNothing(policyNameversionId))
				_helper.deleteInlinePolicyOfIAMUser(userName, policyNameversionId);
		}
	}

	/**
	 * delete inline policy of an IAM group; adding is not supported
	 * 
	 * @param policyName
	 * @param groupName
	 * @param op
	 * @throws ConnectorException
	 */
	private void addRemoveInlinePolicyFromGroup(String policyName, String groupName, Item.Operation op) throws ConnectorException, Exception {
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :"
					+ "InlinePolicies");

		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM Group's Inline policy :" + policyName);
			String policyNameversionId = IAMUtil.getInlinePolicyName(policyName);
			if (!Util.isNothing(policyNameversionId))
				_helper.deleteInlinePolicyOfIAMGroup(groupName, policyNameversionId);
		}
	}

	/**
	 * delete inline policy of an IAM Role; adding is not supported
	 * 
	 * @param policyName
	 * @param roleName
	 * @param op
	 * @throws ConnectorException
	 */
	private void addRemoveInlinePolicyFromRole(String policyName, String roleName, Item.Operation op) throws ConnectorException, Exception {
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :"
					+ "InlinePolicies");

		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM Role's Inline policy :" + policyName);
			String policyNameversionId = IAMUtil.getInlinePolicyName(policyName);
			if (!Util.isNothing(policyNameversionId))
				_helper.deleteInlinePolicyOfIAMRole(roleName, policyNameversionId);
		}
	}

	/**
	 * Not supported; always throws an invalid request exception.
	 */
	public void removePermissions(String identity, String permissions) throws ConnectorException {
		throwInvalidRequestException("Remove Permissions");
	}

	/**
	 * Not supported; always throws an invalid request exception.
	 */
	public void removeEntitlements(String nativeIdentifier) throws ConnectorException {
		throwInvalidRequestException("Remove Entitlements");
	}

	/**
	 * Deletes an IAM group or an IAM user. Deleting roles is not supported.
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// The operation type is set before any other step, so it is in place for everything that
		// follows.
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.DELETE;
		initialSetUp();
		Result result = new Result(Result.Status.Committed);

		try {
			// Roles are rejected before any org provisioning setup runs. This check is
			// case-sensitive, while "group" below is matched ignoring case and "account" exactly.
			if ("Role".equals(objectType))
				throwInvalidRequestException("Delete", objectType);

			setUpForOrgProvisioning(nativeIdentifier, null);

			if ("group".equalsIgnoreCase(objectType)) {
				// The ARN setting is kept in a field so that later steps of this request can read
				// it.
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				log.info("Deleting IAM group : " + nativeIdentifier);
				_helper.deleteGroup(IAMUtil.getNativeIdentity(nativeIdentifier, _isNativeIdentityARN));
			} else if ("account".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				executeDeleteIAMUserReq(nativeIdentifier, options);
			} else {
				throwInvalidRequestException("Delete");
			}
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Delete operation failed. Exception : ", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Delete operation failed. Exception : ", e);
			throw new ConnectorException(e);
		}
		return result;
	}

	/**
	 * Deletes or detaches all associations of the IAM user and then deletes
	 * the user. The user is kept if any association could not be removed.
	 * 
	 * @param nativeIdentity
	 * @param deleteOptions
	 * @throws ConnectorException
	 */
	private void executeDeleteIAMUserReq(String nativeIdentity, Map<String, Object> deleteOptions) throws Exception {

		// Collects the associations that could not be deleted or detached.
		Set<String> associationsNotDeleted = new HashSet<String>();
		// The current associations are read first. Each step below works only from this snapshot,
		// so anything missing from it is neither removed nor reported.
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));

		if (log.isInfoEnabled()) {
			log.info("Deleting associations of IAM user: " + nativeIdentity + " ," + "so as to delete the IAM user.");
		}

		// Every association must be removed before the user itself can be deleted. Each step
		// records failures instead of throwing, so all steps run and one final error lists
		// everything left behind.
		deleteLoginProfileForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteAccessKeyForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteSigningCertsForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteSSHPublicKeysForIAMUser(userName, resourceObject, associationsNotDeleted);
		deleteServiceSpecificCredsForIAMUser(userName, resourceObject, associationsNotDeleted);
		// No retries on temporarily unmodifiable entities for the remaining steps.
		_helper.entityTemporarilyUnmodifiableMaxRetry = 0;
		deactivateMFADeviceForIAMUser(userName, resourceObject, associationsNotDeleted);
		detachUserEntitlements(userName, resourceObject, associationsNotDeleted);

		// The user is deleted only when every step succeeded. Because the set holds category
		// names, several failed keys of one kind add a single entry, such as "Access Keys".
		if (associationsNotDeleted.size() == 0)
			_helper.deleteIAMUser(userName);
		else {
			String exception = "Cannot delete the IAM user: " + nativeIdentity
					+ " because there were" + " exceptions while deleting/detaching its " + " associations. The associations being : "
					+ Util.setToCsv(associationsNotDeleted);
			throw new ConnectorException(exception);
		}
	}

	/**
	 * Deletes the console password of the IAM user if console access is
	 * enabled.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deleteLoginProfileForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted)
			throws Exception {

		String currConsoleStatus = Util.otos(resourceObject.get("ConsoleAccess"));

		// Console access is removed only when the status is "Enabled", ignoring case. A null,
		// empty or other status skips this step.
		if (!Util.isNothing(currConsoleStatus) && currConsoleStatus.equalsIgnoreCase("Enabled")) {
			log.debug("Deleting IAM user's console access.");
			try {
				_helper.deletePasswordForIAMUser(userName);
			} catch (ConnectorException e) {
				log.error("Unable to delete console access for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
				associationsNotDeleted.add("ConsoleAccess");
			}
		}
	}

	/**
	 * Deactivate the MFA Device associated with the IAM user.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deactivateMFADeviceForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted)
			throws Exception {

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> mfaDevicesForUser = (List<Map<String, Object>>) resourceObject.get("Multi-Factor Authentication Device");
		// A missing or empty device list means there is nothing to detach.
		if (!Util.isEmpty(mfaDevicesForUser)) {
			log.debug("Detaching the MFA device associated with IAM user.");
			// A failing device does not stop the loop. The remaining devices are still detached,
			// and the category is recorded once.
			for (Map<String, Object> mfaDevice : Util.iterate(mfaDevicesForUser)) {
				try {
					_helper.detachMFADeviceForIAMUser(userName, Util.otos(mfaDevice.get("SerialNumber")));
				} catch (ConnectorException e) {
					log.error("Unable to detach MFA device with serial number " + Util.otos(mfaDevice.get("SerialNumber"))
							+ " for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Multi-Factor Authentication Device");
				}
			}
		}
	}

	/**
	 * Deletes all the access keys associated with IAM user
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deleteAccessKeyForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> accessKeys = (List<Map<String, Object>>) resourceObject.get("Access Keys");

		if (!Util.isEmpty(accessKeys)) {
			log.debug("Deleting IAM user's access keys.");
			// A failing key does not stop the loop, so the remaining keys are still deleted.
			for (Map<String, Object> accessKey : Util.iterate(accessKeys)) {
				try {
					_helper.deleteAccessKeyForIAMUser(userName, Util.otos(accessKey.get("AccessKeyId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete access key with access key id: " + Util.otos(accessKey.get("AccessKeyId"))
							+ " for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Access Keys");
				}
			}
		}

	}

	/**
	 * Deletes all the signing certificates associated with IAM user
	 * 
	 * @param userName
	 * @param resourceObject 
	 * @param associationsNotDeleted 
	 * @throws Exception
	 */
	private void deleteSigningCertsForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> listOfCertificates = (List<Map<String, Object>>) resourceObject.get("Signing Certificates");

		if (!Util.isEmpty(listOfCertificates)) {
			log.debug("Deleting signing certificates associated with an IAM user.");
			// A failing certificate does not stop the loop, so the remaining certificates are
			// still deleted.
			for (Map<String, Object> certificate : Util.iterate(listOfCertificates)) {
				try {
					_helper.deleteSigningCertificateForIAMUser(userName, Util.otos(certificate.get("CertificateId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete signing certificate with certificate-id: " + Util.otos(certificate.get("CertificateId"))
							+ " associated with IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Signing Certificates");
				}
			}
		}
	}

}
