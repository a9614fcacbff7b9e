package eldevan.connector.aws;

import connector.common.Util;
import connector.services.aws.IAMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Connector implementation for managing Amazon Web Services IAM objects.
 */
public class AWSConnectorSDK extends AbstractConnector {

	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;

	/**
	 * Helper class to perform different operations on the AWS service.
	 */
	private AWSConnectorHelper _helper;

	/**
	 * List of AWS Account Ids resolved for provisioning.
	 */
	private List<String> _awsAccountIds;

	/**
	 * List of AWS IAM objectTypes for which organization based provisioning is set up.
	 */
	List<String> _iamObjectTypes;

	/**
	 * If provisioning operation is Update and entitlements are going to be added, this list will hold the 
	 * entitlements added.
	 */
	private List<String> _addOpEntitlemetsList;

	/**
	 * If provisioning operation is Update, this list will hold the entitlements to be removed.
	 */
	private List<String> _removeOpEntitlemetsList;

	/**
	 * Flag to get known if native identity of IAM objects is IAM object name or ARN.
	 */
	private boolean _isNativeIdentityARN;

	/**
	 * Role name to assume and deliver the provisioning request to several accounts, specially
	 * important while working with organizations.
	 */
	private String _assumeRoleName;


	private static Log log;

	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;

	/**
	 * method to perform organization based provisioning. The AWS account id is resolved from the native
	 * identifier ARN or from the AccountId item, and the IAM client is built for that account.
	 * @param items
	 * @param nativeIdentifier
	 * @throws Exception
	 */
	private void doAWSAccountBasedProvisioning(List<Item> items, String nativeIdentifier) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_46, this, this, items, nativeIdentifier);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			String awsAccountId = null;
			// An ARN native identifier takes precedence, and the AccountId items are then ignored.
			// Otherwise every AccountId item is resolved and the last one wins.
			if (Util.isNotNullOrEmpty(nativeIdentifier)) {
				awsAccountId = IAMUtil.getAccountIdfromARN(nativeIdentifier);
			} else if (!Util.isEmpty(items)) {
				for (Item item : items) {
					if (item.getName().equalsIgnoreCase("AccountId")) {
						awsAccountId = _helper
								.getAWSAccountId(Util.otos(item.getValue()));
					}
				}
			}
			// Each call appends to _awsAccountIds; earlier entries are kept. The IAM client is
			// built only after the account id has been recorded.
			if (Util.isNotNullOrEmpty(awsAccountId)) {
				_awsAccountIds.add(awsAccountId);
				buildIAMClientForAWSAccount();
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
				.traceMethodExit(point, null);
				return;
			}
			throw new InvalidConfigurationException(
					"AWS Account ARN is mandatory for management of an AWS organisation.");
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to create provisioning request either on AWS account, group or managed policy. 
	 * This is an overriden method of AbstractConnector class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Result create(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectAlreadyExistsException {
		JoinPoint point = Factory.makeJP(ajc$tjp_47, this, this, nativeIdentifier, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);

			// The operation type is recorded before setup, so every later step of this call sees
			// CREATE.
			_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.CREATE;

			initialSetUp();

			Result result = new Result(Result.Status.Committed);
			Map<String, Object> resourceObject = null;
			try {

				// Role objects are handed to throwInvalidRequestException before any organization
				// setup or client building happens.
				if ("Role" .equals(objectType)) {
					throwInvalidRequestException("Create", objectType);
				}

				setUpForOrgProvisioning(nativeIdentifier, items);

				if ("account" .equals(objectType)) {
					// The identity mode is re-read from the schema on each create, because the
					// field is shared by later helpers in this call.
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = createIAMUserAndAddRemoveEntitlements(nativeIdentifier, items);
				} else if ("group" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = createIAMGroupWithEntitlement(nativeIdentifier, items);
				} else if ("CustomerManagedPolicy" .equals(objectType)) {
					resourceObject = createIAMPolicy(items);
				}

				result.setObject(resourceObject);

			} catch (ConnectorException e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Create operation failed. Exception : ", e);
				throw e;
			} catch (Exception e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Create operation failed. Exception : ", e);
				throw new ConnectorException(e);
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Method to perform create/update operation on AWS organization
	 * @param nativeIdentifier
	 * @param items
	 * @throws Exception
	 */
	private void setUpForOrgProvisioning(String nativeIdentifier,
			List<Item> items) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, nativeIdentifier, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Organization setup runs only for object types listed in _iamObjectTypes, and only
			// when the request spans accounts or an assume-role name is set. With a multi-account
			// request and a null role name, the next check throws. An empty role name also throws.
			if ((!isRequestForSingleAccount() || (_assumeRoleName != null)) && _iamObjectTypes.contains(objectType) ) {

				if (Util.isNullOrEmpty(_assumeRoleName)) {
					throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
				} else {
					doAWSAccountBasedProvisioning(items, nativeIdentifier);
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * check whether native identifier of objectType is a ARN or not.
	 * Schema identity attributes are used to return a value.
	 * @param objectType
	 */
	public boolean isNativeIdentityARN(String objectType) {
		JoinPoint point = Factory.makeJP(ajc$tjp_49, this, this, objectType);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// A null or empty object type is rejected before the schema lookup.
			if (Util.isNothing(objectType)) {
				throw new ConnectorException("Object type was null or empty");
			}
			boolean returnValue = false;

			Schema schema = this.config.getSchema(objectType);
			String nativeIdentity = null;
			if (schema != null) {
				nativeIdentity = schema.getIdentityAttribute();
				if (Util.isNothing(nativeIdentity)) {
					throw new ConnectorException("Identity Attribute not defined for " + objectType + " schema");
				}

				// Supported pairs: account or group with ARN gives true, account with UserName
				// gives false, group with GroupName gives false. Any other pair throws, so only
				// account and group types may be passed in.
				if ((objectType.equals("account") || objectType.equals("group")) && nativeIdentity.equals("ARN")) {
					returnValue = true;
				} else if (objectType.equals("account") && nativeIdentity.equals("UserName")) {
					returnValue = false;
				} else if (objectType.equals("group") && nativeIdentity.equals("GroupName")) {
					returnValue = false;
				} else {
					throw new ConnectorException(
							"Un-supported identity attribute for "+ objectType);
				}
			} else {
				// A type with no schema throws rather than defaulting to name-based identity.
				throw new ConnectorException("Schema not defined for " + objectType + " schema");
			}

			boolean traced = returnValue;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, Conversions
					.booleanObject(traced));
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to create a group and attaching policies to it.
	 * @param nativeIdentifier
	 * @param items
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public Map<String, Object> createIAMGroupWithEntitlement(
			String nativeIdentifier, List<Item> items)
					throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_50, this, this, nativeIdentifier,
				items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			Map<String, Object> resourceObject = null;
			Map<String, Object> provAttributes = prepareGroupProvAttrMap(items);

			// For a name-based identity, the native identifier replaces any GroupName item. For an
			// ARN identity, the name must come from the items, or createIAMGroup throws.
			if (!_isNativeIdentityARN) {
				provAttributes.put("GroupName",
						nativeIdentifier);
			}
			String groupName = createIAMGroup(provAttributes);
			// Both AWS and customer managed policy items are copied under managedPolicies, so this
			// attaches both kinds. Inline policies are not attached here.
			if (provAttributes.containsKey("managedPolicies")) {
				attachPoliciesToGroup(provAttributes);
			}

			// get the created Group and return as provisioning result.
			resourceObject = _helper.getIAMGroup(IAMUtil
					.getNativeIdentity(groupName));
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Create the group as per schema attribute name - GroupName
	 * @param provAttributes
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public String createIAMGroup(Map<String, Object> provAttributes)
			throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_51, this, this, provAttributes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			String nativeIdentifier = null;
			// A null map or a missing GroupName key both end in the same ConnectorException.
			if (provAttributes != null
					&& provAttributes.containsKey("GroupName")) {
				nativeIdentifier = _helper.createIAMGroup(provAttributes);
				String returnValue = nativeIdentifier;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
				.traceMethodExit(point, returnValue);
				return returnValue;
			} else {
				throw new ConnectorException("GroupName is required for creating IAM group");
			}
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to get provisioning attributes and keeping in a map.
	 * @param items
	 */
	public Map<String, Object> prepareGroupProvAttrMap(List<Item> items) {
		JoinPoint point = Factory.makeJP(ajc$tjp_52, this, this, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			Map<String, Object> provAttributes = new HashMap<String, Object>();

			String groupName = null;
			for (Item item : items) {
				String name = item.getName();
				if (name.equalsIgnoreCase("GroupName")) {
					groupName = (String) item.getValue();
					provAttributes.put("GroupName",
							groupName);
				} else if (name.equalsIgnoreCase("Path")) {
					String path = (String) item.getValue();
					provAttributes.put("Path", path);
				} else if (name.equalsIgnoreCase("AccountId")) {
					String accountId = (String) item.getValue();
					provAttributes.put("AccountId",
							accountId);
				} else if (name.equalsIgnoreCase("AWSManagedPolicies")) {
					// Each managed policy item is stored under its own key and also under
					// managedPolicies. The combined key is what the attach and update paths read.
					populateEntitlementReqInMap(provAttributes, item,
							"AWSManagedPolicies");

					populateEntitlementReqInMap(provAttributes, item,
							"managedPolicies");
				} else if (name.equalsIgnoreCase("CustomerManagedPolicies")) {
					populateEntitlementReqInMap(provAttributes, item,
							"CustomerManagedPolicies");

					populateEntitlementReqInMap(provAttributes, item,
							"managedPolicies");
				} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
					populateEntitlementReqInMap(provAttributes, item,
							"InlinePolicies");
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, provAttributes);
			return provAttributes;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Attach the policies to the group. Single group can obviously have multiple managed policies attached.
	 * @param provAttributes
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void attachPoliciesToGroup(Map<String, Object> provAttributes)
			throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_53, this, this, provAttributes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// Policy ARNs are grouped per request item so that a failure can be reported against
			// the item that asked for it.
			if (provAttributes.get("managedPolicies") != null) {
				String groupName = Util.otos(provAttributes
						.get("GroupName"));
				Map<Item, Object> managedPolicies = (Map<Item, Object>) provAttributes
						.get("managedPolicies");
				Set<Item> policies = managedPolicies.keySet();

				for (Iterator<Item> itr = policies.iterator(); itr.hasNext();) {
					Item item = itr.next();
					List<String> policyArns = Util
							.otol(managedPolicies.get(item));
					if (!Util.isEmpty(policyArns)) {
						for (String policyArn : policyArns) {
							try {
								_helper.attachManagedPolicyToGroup(policyArn,
										groupName);
							} catch (Exception e) {
								if (log.isErrorEnabled()) {
									log.error("Exception while attaching policy: "
											+ policyArn + " to IAM group: "
											+ groupName, e);
								}
								failItemResult(item, e.getMessage());
							}
						}
					}
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * fail the result in case of exception received.
	 * @param result
	 * @param exceptionMessage
	 */
	private void setProvisioningResult(Result result, String exceptionMessage) {
		JoinPoint point = Factory.makeJP(ajc$tjp_54, this, this, result, exceptionMessage);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			// A null result is ignored. Otherwise the status becomes Failed and the message is
			// appended.
			if (result != null) {
				result.setStatus(Result.Status.Failed);
				result.add(exceptionMessage);
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to create aws account(user) and assign entitlements(policies).
	 * @param nativeIdentity
	 * @param items
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> createIAMUserAndAddRemoveEntitlements(String nativeIdentity, List<Item> items)
			throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_55, this, this, nativeIdentity,
				items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			Map<String, Object> resourceObject = null;
			Map<String, Object> provAttributes = prepareAccProvAttrMap(items);

			// With a name-based identity, the native identifier becomes the UserName. With an ARN
			// identity, the items must supply it.
			if (!_isNativeIdentityARN) {
				provAttributes.put("UserName", nativeIdentity);
			}
			// The user must exist before a password or access key can be created for it, so these
			// three calls keep this order.
			createIAMUser(provAttributes);
			createPasswordForIAMUser(provAttributes);
			resourceObject = createAccessKeyAndAddRemoveEntitlements(provAttributes);
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	private Map<String, Object> createIAMPolicy(List<Item> items) throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_56, this, this, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			Map<String, Object> resourceObject = null;

			// The new policy is read back by its ARN, so the result reflects the stored object
			// rather than the request.
			String nativeIdentityArn = _helper.createIAMPolicy(items);

			resourceObject = read(nativeIdentityArn);
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to update aws account(user), group or role.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		JoinPoint point = Factory.makeJP(ajc$tjp_57, this, this, nativeIdentifier, items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);

			// The operation type is recorded before setup, so every later step of this call sees
			// UPDATE.
			_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UPDATE;

			initialSetUp();

			Result result = new Result(Result.Status.Committed);
			Map<String, Object> resourceObject = null;
			try {

				// Customer managed policies cannot be updated; only account, group and Role
				// continue.
				if ("CustomerManagedPolicy" .equals(objectType)) {
					throwInvalidRequestException("Update", objectType);
				}

				setUpForOrgProvisioning(nativeIdentifier, items);

				if ("account" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = updateIAMUserAndAddRemoveEntitlements(nativeIdentifier, items);
				} else if ("group" .equals(objectType)) {
					_isNativeIdentityARN = isNativeIdentityARN(objectType);
					resourceObject = updateIAMGroupAndAddRemoveEntitlements(nativeIdentifier, items);
				} else if ("Role" .equals(objectType)) {
					// Role skips isNativeIdentityARN, because that check throws for any type other
					// than account or group.
					resourceObject = updateIAMRoleAndAddRemoveEntitlements(nativeIdentifier, items);
				}

				result.setObject(resourceObject);
			} catch (ConnectorException e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Update operation failed. Exception : ", e);
				throw e;
			} catch (Exception e) {
				setProvisioningResult(result, e.getMessage());
				log.error("Update operation failed. Exception : ", e);
				throw new ConnectorException(e);
			}

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to update aws group.
	 * @param nativeIdentity
	 * @param items
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> updateIAMGroupAndAddRemoveEntitlements(String nativeIdentity, List<Item> items)
			throws ConnectorException, Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_58, this, this, nativeIdentity,
				items);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);
			Map<String, Object> resourceObject = null;

			Map<String, Object> provAttributes = prepareGroupProvAttrMap(items);
			// The native identifier is passed to addRemoveGroupEntitlement through the attribute
			// map under this key.
			provAttributes.put("nativeIdentity", nativeIdentity);

			// Managed policies are attached and detached first, then the other group entitlements
			// are processed. After that the group is read back as the result.
			addRemoveGroupEntitlement(provAttributes);
			processGroupEntitlements(provAttributes);
			resourceObject = read(nativeIdentity);
			Map<String, Object> returnValue = resourceObject;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, resourceObject);
			return returnValue;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * method to add and remove entitlements to group according to the change request.
	 * @param provAttributes
	 * @throws Exception
	 */
	public void addRemoveGroupEntitlement(Map<String, Object> provAttributes)
			throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_59, this, this, provAttributes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodEntry(point);

			@SuppressWarnings("unchecked")
			Map<Item, List<String>> policiiesMap = (Map<Item, List<String>>) provAttributes
			.get("managedPolicies");

			// A missing or empty managedPolicies entry means nothing is attached or detached here,
			// even for a set operation.
			if (!Util.isEmpty(policiiesMap)) {
				List<String> grpEntitlementList = null;
				String nativeIdentityArn = Util.otos(provAttributes
						.get("nativeIdentity"));
				String nativeIdentity = IAMUtil.getNativeIdentity(nativeIdentityArn,
						_isNativeIdentityARN);

				// for a set operation the group's current entitlements are queued for removal
				boolean isSetOpAvailable = segregatePoliciesAsPerOperation(policiiesMap);

				if (isSetOpAvailable) {
					// The current group entitlements are looked up with the raw native identifier.
					// The detach and attach calls below use the value derived from it.
					grpEntitlementList = getGroupEntilements(nativeIdentityArn,
							provAttributes);
				}

				if (!Util.isEmpty(grpEntitlementList)) {
					// The remove list may still be null or empty at this point, so it is created
					// before the current entitlements are appended.
					if (Util.isEmpty(_removeOpEntitlemetsList)) {
						_removeOpEntitlemetsList = new ArrayList<String>();
					}
					_removeOpEntitlemetsList.addAll(grpEntitlementList);
				}

				// All detaches run before any attaches. A policy that is in both the remove list
				// and the add list therefore ends up attached.
				if (!Util.isEmpty(_removeOpEntitlemetsList)) {
					for (String policyArn : _removeOpEntitlemetsList) {
						_helper.detachGroupManagedPolicy(policyArn, nativeIdentity);
					}
				}

				if (!Util.isEmpty(_addOpEntitlemetsList)) {
					for (String policyArn : _addOpEntitlemetsList) {
						_helper.attachManagedPolicyToGroup(policyArn, nativeIdentity);
					}
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
			.traceMethodThrow(point, e);
			throw e;
		}
	}

}
