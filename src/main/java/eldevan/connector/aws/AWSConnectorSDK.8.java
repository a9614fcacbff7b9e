package eldevan.connector.aws;

import connector.common.Util;
import connector.services.aws.IAMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSConnectorSDK extends AbstractConnector {

	private AWSConnectorHelper _helper;

	private List<String> _addOpEntitlemetsList;
	private List<String> _removeOpEntitlemetsList;
	private boolean _isNativeIdentityARN;

	private static Log		log						= LogFactory.getLog(AWSConnectorSDK.class);

	   @SuppressWarnings("unchecked")
	   private void deleteSSHPublicKeysForIAMUser(String userName, Map<String, Object> resourceObject,
		     Set<String> associationsNotDeleted) throws Exception {
		    // Each key is deleted on its own. A failure is logged and the attribute name recorded,
		    // and the loop moves on so the other keys are still deleted.
		    List<Map<String, Object>> sshKeys = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit SSH Keys");
		    if (!Util.isEmpty(sshKeys)) {
		          log.debug("Deleting SSH public keys associated with an IAM user.");
		          for (Map<String, Object> sshMap : Util.iterate(sshKeys)) {
		          try {
		             
		                  _helper.deleteSSHPublicKeyForIAMUser(userName, Util.otos(sshMap.get("SSHKeyId")));
		              
		          } catch (ConnectorException e) {
		              log.error("Unable to delete SSH public key with ssh key id " + Util.otos(sshMap.get("SSHKeyId")) + " associated with IAM user: " + Util.otos(resourceObject.get("ARN")), e);
		              // The set holds one entry per attribute no matter how many keys failed.
		              associationsNotDeleted.add("AWS CodeCommit SSH Keys");
		          }

		       }
		     }
		  }

		   @SuppressWarnings("unchecked")
		   private void deleteServiceSpecificCredsForIAMUser(String userName, Map<String, Object> resourceObject,
		     Set<String> associationsNotDeleted) throws Exception {
		    List<Map<String, Object>> serviceCredentials = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit HTTPS Credentials");
		    if (!Util.isEmpty(serviceCredentials)) {
		     log.debug("Deleting service specific credentials for IAM user.");
		     for (Map<String, Object> serviceCred : Util.iterate(serviceCredentials)) {
		      try {
		        _helper.deleteServiceSpecificCredsForIAMUser(userName,
		            Util.otos(serviceCred.get("CredentialId")));
		      } catch (ConnectorException e) {
		        log.error("Unable to delete service specific credential with credential-id: "+ Util.otos(serviceCred.get("CredentialId")) +" for IAM user: "
		              + Util.otos(resourceObject.get("ARN")), e);
		        associationsNotDeleted.add("AWS CodeCommit HTTPS Credentials");
		      }
		     }
		    }
		   }

	private void detachUserEntitlements(String userName, Map<String, Object> resourceObject,
			Set<String> associationsNotDeleted) throws ConnectorException, Exception {
		// A null or empty resource object detaches nothing and records nothing.
		if (!Util.isEmpty(resourceObject)) {
			// detach AWS managed policies from IAM user
			for (String awsManagedPolicy : Util.iterate(Util.otol(resourceObject.get("AWSManagedPolicies")))) {
				log.debug("Detaching AWSManagedPolicies: " + awsManagedPolicy);
				try {
					this._helper.detachManagedPolicyFromUser(awsManagedPolicy, userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + awsManagedPolicy + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("AWSManagedPolicies");
				}
			}
			// detach customer managed policies from IAM user
			for (String customerManagedPolicy : Util
					.iterate(Util.otol(resourceObject.get("CustomerManagedPolicies")))) {
				log.debug("Detaching CustomerManagedPolicies: " + customerManagedPolicy);
				try {
					this._helper.detachManagedPolicyFromUser(customerManagedPolicy, userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + customerManagedPolicy + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("CustomerManagedPolicies");
				}
			}

			// detach groups from IAM user
			for (String groupARN : Util.iterate(Util.otol(resourceObject.get("Groups")))) {
				log.debug("Detaching Groups: " + groupARN);
				try {
					// Groups are stored as identities and are reduced to the form the helper
					// expects according to _isNativeIdentityARN.
					this._helper.removeUserFromGroup(IAMUtil.getNativeIdentity(groupARN, this._isNativeIdentityARN),
							userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + groupARN + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Groups");
				}
			}
			// delete inline policies of IAM user
			for (String inlinePolicyNativeIdentity : Util
					.iterate(Util.otol(resourceObject.get("InlinePolicies")))) {
				log.debug("Deleting IAM user's: InlinePolicies: "
						+ inlinePolicyNativeIdentity);
				try {
					String inlinePolicyName = IAMUtil.getInlinePolicyName(inlinePolicyNativeIdentity);
					// An inline identity that yields no policy name is skipped without being
					// recorded as not deleted.
					if (!Util.isNothing(inlinePolicyName)) {
						this._helper.deleteInlinePolicyOfIAMUser(userName, inlinePolicyName);
					}
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + inlinePolicyNativeIdentity + " from IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("InlinePolicies");
				}
			}
		}
	}
	
	private Map<String, Object> updateIAMRoleAndAddRemoveEntitlements(String nativeIdentity, List<Item> items)
			throws ConnectorException, Exception {
		Map<String, Object> resourceObject = null;

		Map<String, Object> provAttributes = prepareRoleProvAttrMap(items);
		// This is added after the map is built because both steps below read the target from
		// "nativeIdentity".
		provAttributes.put("nativeIdentity", nativeIdentity);
		this.addRemoveRoleEntitlement(provAttributes);
		this.processGroupEntitlements(provAttributes);

		// The role is re-read so the returned object reflects the state after all attach and
		// detach calls.
		resourceObject = this.read(nativeIdentity);
		return resourceObject;
	}

	@SuppressWarnings("unchecked")
	public void addRemoveRoleEntitlement(Map<String, Object> provAttributes) throws Exception {
		// AWS and customer managed policies both land under "managedPolicies", as
		// prepareRoleProvAttrMap builds it.
		Map<Item, List<String>> policiiesMap = (Map<Item, List<String>>) provAttributes.get("managedPolicies");
		if (!Util.isEmpty(policiiesMap)) {
			String nativeIdentifier = Util.otos(provAttributes.get("nativeIdentity"));
			String groupName = IAMUtil.getNativeIdentity(nativeIdentifier);

			List<String> grpEntitlementList = null;
			boolean isSetOpAvailable = segregatePoliciesAsPerOperation(policiiesMap);
			if (isSetOpAvailable) {
				grpEntitlementList = getGroupEntilements(nativeIdentifier, provAttributes);
			}

			// The group's current entitlements, fetched only when segregatePoliciesAsPerOperation
			// returns true, are appended to the remove list so they are detached before the add
			// list is attached.
			if (!Util.isEmpty(grpEntitlementList)) {
				if (Util.isEmpty(_removeOpEntitlemetsList)) {
					_removeOpEntitlemetsList = new ArrayList<String>();
				}
				_removeOpEntitlemetsList.addAll(grpEntitlementList);
			}

			// Detaches run before attaches, so a policy present in both lists ends up attached.
			if (!Util.isEmpty(_removeOpEntitlemetsList)) {
				for (String policyArn : _removeOpEntitlemetsList) {
					_helper.detachRoleManagedPolicy(policyArn, groupName);
				}
			}

			if (!Util.isEmpty(_addOpEntitlemetsList)) {
				for (String policyArn : _addOpEntitlemetsList) {
					this._helper.attachManagedPolicyToRole(policyArn, groupName);
				}
			}

		}
	}

	/**
	 * Item names match case-insensitively and are stored under fixed-case keys. Unrecognised names
	 * are ignored, and a non-String value for RoleName, Path or AccountId throws
	 * ClassCastException. The "found" marker records which managed-policy kind was requested,
	 * since both share one map entry.
	 */
	public Map<String, Object> prepareRoleProvAttrMap(List<Item> items) {
		Map<String, Object> attrMap = new HashMap<String, Object>();
		String roleName = null;

		for (Item item : items) {
			String name = item.getName();
			if (name.equalsIgnoreCase("RoleName")) {
				roleName = (String) item.getValue();
				attrMap.put("RoleName", roleName);
			} else if (name.equalsIgnoreCase("Path")) {
				String path = (String) item.getValue();
				attrMap.put("Path", path);
			} else if (name.equalsIgnoreCase("AccountId")) {
				String accountId = (String) item.getValue();
				attrMap.put("AccountId", accountId);

			} else if (name.equalsIgnoreCase("AWSManagedPolicies")) {
				attrMap.put("AWSManagedPolicies", "found");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");

			} else if (name.equalsIgnoreCase("CustomerManagedPolicies")) {
				attrMap.put("CustomerManagedPolicies", "found");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");

			} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
				populateEntitlementReqInMap(attrMap, item, "InlinePolicies");
			}

		}

		return attrMap;
	}
	
	private void processGroupEntitlements(Map<String, Object> provAttributes) throws ConnectorException, Exception {

		// This guards the cast-and-iterate in processGroupEntitlementRequests, which has no null
		// check of its own.
		if (provAttributes.containsKey("InlinePolicies")) {
			this.processGroupEntitlementRequests(provAttributes, "InlinePolicies");
		}

	}

	@SuppressWarnings("unchecked")
	private void processGroupEntitlementRequests(Map<String, Object> accountProvAttrs, String entitlementAttrName)
			throws ConnectorException, Exception {
		String nativeIdentity = Util.otos(accountProvAttrs.get("nativeIdentity"));
		String nativeIdentityName = IAMUtil.getNativeIdentity(nativeIdentity, this._isNativeIdentityARN);

		Map<Item, List<String>> entitlementsToBeAdded = (Map<Item, List<String>>) accountProvAttrs.get(entitlementAttrName);
		// Each Item is handled on its own. A ConnectorException fails only that item's result, and
		// the remaining items are still processed.
		for (Map.Entry<Item, List<String>> listOfEntitlements : entitlementsToBeAdded.entrySet()) {
			Item itemToBeAdded = listOfEntitlements.getKey();
			try {
				Item.Operation op = itemToBeAdded.getOperation();
				List<String> entitlementList = listOfEntitlements.getValue();
				log.debug("Operation-->" + op + " entitlements->" + entitlementList + "for groupame " + nativeIdentityName);

				// A Set is turned into a Remove of only the surplus entries. Example: current
				// inline policies {A, B, C} with Set {A, B} becomes Remove {C}. If nothing surplus
				// is found, the op stays Set and the requested list is passed on unchanged.
				if (Item.Operation.Set.equals(op)) {
					List<String> groupEntitlementTobeRemoved = this.removeGroupEntitlementList(entitlementList,
							nativeIdentityName, nativeIdentity, entitlementAttrName);
					if (!Util.isEmpty(groupEntitlementTobeRemoved)) {
						op = Item.Operation.Remove;
						entitlementList = groupEntitlementTobeRemoved;
					}
				}

				for (String entitlementARN : Util.iterate(entitlementList)) {
					switchToIndividualGroupAddRemoveMethods(entitlementARN, nativeIdentityName,
							entitlementAttrName, op);
				}

			} catch (ConnectorException e) {
				failItemResult(itemToBeAdded, e.getMessage());
				if (log.isErrorEnabled()) {
					log.error("Exception while provisioning " + entitlementAttrName + " ,for IAM principal: "
							+ nativeIdentity, e);
				}
			}
		}

	}


	@SuppressWarnings("unchecked")
	private List<String> removeGroupEntitlementList(List<String> entitlementList, String nativeIdentityName,
			String nativeIdentity, String entitlementAttrName) throws Exception {
		List<String> entitlementListTobeRmoved = null;
		// The object type strings are compared case-sensitively. Any other type, or an attribute
		// other than InlinePolicies, returns null, which keeps the caller's op unchanged.
		if ("group".equals(this.objectType)) {
			switch (entitlementAttrName) {
			case "InlinePolicies":
				List<String> inlinePolicyList = this._helper.getAllGroupInlinePolicy(nativeIdentityName,
						nativeIdentity);
				// An empty Set request means every current inline policy is removed.
				if (Util.isEmpty(entitlementList)) {
					entitlementListTobeRmoved = inlinePolicyList;
				} else if (!Util.isEmpty(inlinePolicyList))
						if (CollectionUtils.isProperSubCollection(entitlementList, inlinePolicyList)) {
					entitlementListTobeRmoved = (List<String>) CollectionUtils.subtract(inlinePolicyList,
							entitlementList);
				}
				break;
			default:
				break;
			}

		} else if ("Role".equals(this.objectType)) {
			switch (entitlementAttrName) {
			case "InlinePolicies":
				List<String> inlinePolicyList = this._helper.getAllRoleInlinePolicy(nativeIdentityName,
						nativeIdentity);
				if (Util.isEmpty(entitlementList)) {
					entitlementListTobeRmoved = inlinePolicyList;
				} else if (!Util.isEmpty(inlinePolicyList))
						if (CollectionUtils.isProperSubCollection(entitlementList, inlinePolicyList)) {
					entitlementListTobeRmoved = (List<String>) CollectionUtils.subtract(inlinePolicyList,
							entitlementList);
				}
				break;
			default:
				break;
			}
		}

		return entitlementListTobeRmoved;
	}

}
