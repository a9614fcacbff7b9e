package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

/**
 * Connector that changes SAP user accounts through JCo BAPI calls. It keeps per-call state in
 * instance fields, so the same instance must not run two modify calls at once.
 */
public class SAPInternalConnector extends AbstractConnector {
	/**
	 * Attribute Mapper for SAP attributes,
	 */
	public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER;

	/***
	 * Current values of the supported multi-valued attributes, keyed by SAP table
	 * name.
	 */
	private Map<String, List<String>> supportedProvisioningAttrMap;

	/***
	 * Flag set when the target is a CUA system.
	 */
	public boolean _isCUASystem;
	/**
	 * Licence and CUA flags that are read right after checkLicenseExist during modify.
	 */
	public boolean _validLicence;
	public String _prodPasswordValue;
	public boolean _isCUASetEmpty;
	List<String> licenseList;

	private static Log log;

	private static JoinPoint.StaticPart ajc$tjp_32;

	/**
	 * modify operation. This is used to modify an existing account.
	 * 
	 * @param accountReq ProvisioningPlan accountRequest
	 * @exception throws ObjectNotFoundException, ConnectorException,
	 *            ConnectionFailedException
	 */
	@SuppressWarnings("unchecked")
	public void modify(ProvisioningPlan.AbstractRequest accountReq)
			throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {

		JoinPoint jp = Factory.makeJP(ajc$tjp_32, this, this, accountReq);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

		JCoDestination destination = connect();
		JCoFunction userData;
		JCoFunction roleData;
		JCoFunction profileData;
		JCoFunction locRoleData;
		JCoFunction locProfileData;

		// List for storing the existing Roles and Profiles
		List userGroupList = null;
		List roleList = null;
		List profileList = null;
		List locRoleList = null;
		List locProfileList = null;
		List roleDetailList = null;
		List userLicenseList = null;

		JCoTable userGroups;
		JCoTable roles;
		JCoTable profiles;
		JCoTable locRoles;
		JCoTable locProfiles;

		boolean roleFound = false;
		boolean profileFound = false;
		boolean localRoleFound = false;
		boolean localProfileFound = false;
		boolean userGroupFound = false;

		ProvisioningResult result = new ProvisioningResult();
		List<Message> warnList = new ArrayList<Message>();
		Map roleType = new HashMap();
		roleType.put("Child Roles", null);
		roleType.put("Roles", null);
		// This map is read again below for "Child Roles", so the same instance must be the one
		// passed here. Its keys start out null.
		ResourceObject object = getObject("account", accountReq.getNativeIdentity().toUpperCase(), roleType);

		// Fetch data for User Groups, Profiles, Roles and Local Profiles
		userGroupList = object.getStringList("User Groups");
		userLicenseList = object.getStringList("Contractual User Type ID");
		// These entries are overwritten on every modify call. They hold the account's current
		// values, keyed by SAP table name. Later steps clear these lists after writing them to the
		// BAPI tables.
		supportedProvisioningAttrMap.put("PARAMETER1", object.getStringList("Parameters"));
		supportedProvisioningAttrMap.put("ADDCOMREM", object.getStringList("Remote Communication List"));
		supportedProvisioningAttrMap.put("ADDFAX", object.getStringList("Fax List"));
		supportedProvisioningAttrMap.put("ADDPAG", object.getStringList("Pager SMS List"));
		supportedProvisioningAttrMap.put("ADDPRT", object.getStringList("Printer List"));
		supportedProvisioningAttrMap.put("ADDRFC", object.getStringList("Remote Function Call List"));
		supportedProvisioningAttrMap.put("ADDRML", object.getStringList("Remote Mail List"));
		supportedProvisioningAttrMap.put("ADDSMTP", object.getStringList("E-Mail List"));
		supportedProvisioningAttrMap.put("ADDSSF", object.getStringList("Secure Store and Forward List"));
		supportedProvisioningAttrMap.put("ADDTEL", object.getStringList("Telephone List"));
		supportedProvisioningAttrMap.put("ADDTLX", object.getStringList("Telex List"));
		supportedProvisioningAttrMap.put("ADDTTX", object.getStringList("Teletex List"));
		supportedProvisioningAttrMap.put("ADDURI", object.getStringList("URL Homepage List"));
		supportedProvisioningAttrMap.put("ADDX400", object.getStringList("X.400 List"));
		if (_isCUASystem) {
			String id = accountReq.getNativeIdentity();
			// On CUA systems, local roles come with their dates and use the identity as given. The
			// account itself is read upper-cased.
			locRoleList = getCUARolesWithDates(destination, id);
			locProfileList = object.getStringList("Profiles");
		} else if (!_isCUASystem) {
			roleList = object.getStringList("Roles");
			roleDetailList = object.getStringList("Role Details");
			List childRoles = (List) roleType.get("Child Roles");
			if (!Util.isEmpty(childRoles) && !Util.isEmpty(roleList)) {
				// Child roles are dropped from roleList, which is later used for the duplicate
				// check when roles are removed.
				roleList.removeAll(childRoles);
			}
			profileList = object.getStringList("Profiles");
		}

		userData = getFunction(destination, "BAPI_USER_CHANGE");
		// BAPI_USER_CHANGE gets the user name upper-cased. The assign BAPIs below get it
		// unchanged.
		userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());

		List attrRequests = accountReq.getAttributeRequests();

		// With no attribute requests, no BAPI is called and only warning handling remains.
		if (!Util.isEmpty(attrRequests)) {
			ListIterator attrIterator = attrRequests.listIterator();

			// Each pass consumes its iterator, so each structure gets a fresh one. Every data
			// structure is paired with its X structure, which marks the fields to change.
			JCoStructure logonData = getImportStructure(userData, "LOGONDATA", false);
			buildStructureFromAttributes(logonData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure logonDataX = getImportStructure(userData, "LOGONDATAX", false);
			buildXStructureFromAttributes(logonDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaults = getImportStructure(userData, "DEFAULTS", false);
			buildStructureFromAttributes(defaults, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaultsX = getImportStructure(userData, "DEFAULTSX", false);
			buildXStructureFromAttributes(defaultsX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressData = getImportStructure(userData, "ADDRESS", false);
			buildStructureFromAttributes(addressData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressDataX = getImportStructure(userData, "ADDRESSX", false);
			buildXStructureFromAttributes(addressDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure company = getImportStructure(userData, "COMPANY", false);
			buildStructureFromAttributes(company, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure companyX = getImportStructure(userData, "COMPANYX", false);
			buildXStructureFromAttributes(companyX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure snc = getImportStructure(userData, "SNC", false);
			buildStructureFromAttributes(snc, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure sncX = getImportStructure(userData, "SNCX", false);
			buildXStructureFromAttributes(sncX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure password = getImportStructure(userData, "PASSWORD", false);
			buildStructureFromAttributes(password, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure passwordX = getImportStructure(userData, "PASSWORDX", false);
			buildXStructureFromAttributes(passwordX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUser = getImportStructure(userData, "REF_USER", false);
			buildStructureFromAttributes(refUser, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUserX = getImportStructure(userData, "REF_USERX", false);
			buildXStructureFromAttributes(refUserX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure alias = getImportStructure(userData, "ALIAS", false);
			buildStructureFromAttributes(alias, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure aliasX = getImportStructure(userData, "ALIASX", false);
			buildXStructureFromAttributes(aliasX, attrIterator);

			// PasswordValue attribute value handling
			String prodPass = getImportString(userData, "PRODUCTIVE_PWD", false);
			boolean isUnlockOnChgPwd = getBooleanAttribute("unlockOnChangePassword");

			if (prodPass != null) {
				attrIterator = attrRequests.listIterator();
				ProvisioningPlan.AttributeRequest attrReq = null;
				boolean isPreExpire = false;
				boolean isProdPwd = false;
				boolean isChangePassword = false;

				while (attrIterator.hasNext()) {
					attrReq = (ProvisioningPlan.AttributeRequest) attrIterator.next();
					if (attrReq != null) {
						if (log.isDebugEnabled()) {
							log.debug("inside attribute request change password for user "
									+ accountReq.getNativeIdentity().toUpperCase());
						}

						String attrName = attrReq.getName();

						Attributes attrAgrument = attrReq.getArguments();

						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if (log.isDebugEnabled()) {
								log.debug("This is a Change password request");
							}
							isChangePassword = true;
							if ((attrAgrument != null) && attrAgrument.containsKey("preExpire")
									&& (attrAgrument.get("preExpire").toString().equalsIgnoreCase("true"))) {
								if (log.isDebugEnabled()) {
									log.debug("Change password request sent by admin ,preExpire found ");
								}
								isPreExpire = true;
							}
						} else if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER"))) {
							if (attrReq.getValue().toString().equalsIgnoreCase("true")) {
								if (log.isDebugEnabled()) {
									log.debug("Change password request with productive flag value as true");
								}
								isProdPwd = true;
							}
						}
					}
				}
				if (isChangePassword) {
					String appConfigProdPassword = getStringAttribute("productivePasswordValue");

					// A configured productivePasswordValue overrides preExpire. For example,
					// preExpire "true" with a configured value gives productive mode, not reset.
					if (!Util.isEmpty(appConfigProdPassword) && isPreExpire) {
						isProdPwd = true;
					}

					// Reset mode applies only when preExpire is true, no productive value is
					// configured and SELF_REGISTER is not "true". It sends PRODUCTIVE_PWD as "".
					if (isPreExpire && !isProdPwd) {
						if (log.isDebugEnabled()) {
							log.debug("Change password request of account " + accountReq.getNativeIdentity()
									+ " with reset mode");
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", "");
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Change password request with productive mode with value " + _prodPasswordValue);
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", _prodPasswordValue);
					}

					// The unlock runs here, before BAPI_USER_CHANGE is executed further down.
					if (isUnlockOnChgPwd) {
						unlockAccount(accountReq, destination);
					}
				}
			} else {
				// Unlock the account on a password change
				attrIterator = attrRequests.listIterator();
				ProvisioningPlan.AttributeRequest attrReq = null;
				String attrName;
				while (attrIterator.hasNext()) {
					attrReq = (ProvisioningPlan.AttributeRequest) attrIterator.next();
					if (attrReq != null) {
						attrName = attrReq.getName();
						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if (isUnlockOnChgPwd) {
								unlockAccount(accountReq, destination);
							}
							// Only the first password request triggers an unlock.
							break;
						}
					}
				}
			}

			ProvisioningPlan.AttributeRequest attr = null;
			String attrName = null;
			List sourceList = null;
			List setList = new ArrayList();
			attrIterator = attrRequests.listIterator();

			// userLicenseList contains the LicenseList in server
			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();
				// Request names are display names. They are mapped back to SAP keys so they can
				// match the table-name keys of supportedProvisioningAttrMap.
				attrName = ATTRIBUTE_MAPPER.getKeyFromValue(attr.getName());
				if ("Contractual User Type ID".equals(attrName)) {
					licenseList = checkLicenseExist(destination, attr, userLicenseList);
					// Licence data and UCLASSX are set only for a valid, non-empty licence list.
					// UCLASSX alone is also set when _isCUASetEmpty is true.
					if (_validLicence && !(Util.isEmpty(licenseList))) {
						setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination,
								attrRequests.listIterator());
						setUCLASSX(attrRequests, userData);
					} else if (_isCUASetEmpty) {
						setUCLASSX(attrRequests, userData);
					}
				}
				if (supportedProvisioningAttrMap.containsKey(attrName)) {
					Object attrVal = attr.getValue();
					if (attrVal != null) {
						List attrValList = new ArrayList();
						// A value may be a single String or a List. Any other type yields an empty
						// list and is skipped.
						if (attrVal instanceof String) {
							attrValList.add((String) attrVal);
						} else if (attrVal instanceof List) {
							attrValList.addAll((List) attrVal);
						}

						if (Util.size(attrValList) > 0) {
							sourceList = ((Util.isEmpty(supportedProvisioningAttrMap.get(attrName)))
									? new ArrayList()
									: supportedProvisioningAttrMap.get(attrName));
							buildSourceListToAssign(sourceList, attrValList, attr, setList);
						}
					}
				}

			}

			attrIterator = attrRequests.listIterator();
			JCoTable table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();

				attrName = ATTRIBUTE_MAPPER.getKeyFromValue(attr.getName());
				if (supportedProvisioningAttrMap.containsKey(attrName)) {
					sourceList = ((Util.isEmpty(supportedProvisioningAttrMap.get(attrName)))
							? new ArrayList()
							: supportedProvisioningAttrMap.get(attrName));
					table = getTable(userData, attrName);
					Iterator sourceListIterator = sourceList.iterator();
					// An empty source list still writes the table, with no rows, so the table is
					// always touched for a requested attribute.
					if (sourceList.iterator().hasNext()) {
						buildTableFromAttributes(table, attrName, sourceListIterator);
					} else {
						buildTableFromAttributeIterator(table, attrName, new String[] {});
					}
					if (!sourceList.isEmpty()) {
						sourceList.clear();
					}
					// PARAMETER1 flags both PARID and PARVA in PARAMETERX. Other tables flag the
					// ADDCOMX column named by the table name minus its second character, for
					// example "ADDFAX" becomes "ADFAX" and "ADDX400" becomes "ADX400".
					if ("PARAMETER1".equals(attrName)) {
						setColumnValue(userData, "PARAMETERX", "PARID");
						setColumnValue(userData, "PARAMETERX", "PARVA");
					}else {
						StringBuilder sb = new StringBuilder(attrName);
						sb.deleteCharAt(1);
						setColumnValue(userData, "ADDCOMX", sb.toString());
					}
				}
			}

			userGroups = getTable(userData, "GROUPS");
			profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
			// Each assign BAPI gets its own function and table. A function is executed only if its
			// attribute is found in the request.
			profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			profiles = getTable(profileData, "PROFILES");
			roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
			roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			roles = getTable(roleData, "ACTIVITYGROUPS");
			locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
			locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			locRoles = getTable(locRoleData, "ACTIVITYGROUPS");
			locProfileData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
			locProfileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			locProfiles = getTable(locProfileData, "PROFILES");

			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			sourceList = null;
			boolean roleWarnPresent = false;
			boolean profileWarnPresent = false;

			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();
				attrName = attr.getName();
				// Here the names are compared to display names directly and case-insensitively,
				// without ATTRIBUTE_MAPPER.
				if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
						|| "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
						|| "LocalProfiles".equalsIgnoreCase(attrName)) {
					Object attrVal = attr.getValue();

					if (attrVal != null) {
						List attrValList = new ArrayList();
						if (attrVal instanceof String) {
							attrValList.add((String) attrVal);
						} else if (attrVal instanceof List) {
							attrValList.addAll((List) attrVal);
						}

						if (Util.size(attrValList) > 0) {
							if ("User Groups".equalsIgnoreCase(attrName)) {
								if (Util.isEmpty(userGroupList)) {
									userGroupList = new ArrayList();
								}
								sourceList = userGroupList;
							} else if ("Roles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									ArrayList finalList = new ArrayList();
									// On CUA systems, a Remove replaces locRoleList in place with
									// the prepared list, then checks the removed values against it
									// for the warning. A Set replaces the request values with the
									// prepared list instead.
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(prepareRoleList(locRoleList, attrValList,
												ProvisioningPlan.Operation.Remove));
										locRoleList.clear();
										locRoleList.addAll(finalList);
										roleWarnPresent = checkDuplicateRolesProfiles(attrVal, locRoleList, warnList,
												"Role");
									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(prepareRoleList(locRoleList, attrValList,
												ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(locRoleList)) {
										locRoleList = new ArrayList();
									}
									sourceList = locRoleList;
								} else if (!_isCUASystem) {
									ArrayList finalList = new ArrayList();
									// On non-CUA systems, the prepared list comes from
									// roleDetailList, while the duplicate check uses roleList,
									// from which child roles were removed.
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(prepareRoleList(roleDetailList, attrValList,
												ProvisioningPlan.Operation.Remove));
										roleDetailList = new ArrayList();
										roleDetailList.addAll(finalList);
										roleWarnPresent = checkDuplicateRolesProfiles(attrVal, roleList, warnList,
												"Role");
									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(prepareRoleList(roleDetailList, attrValList,
												ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(roleDetailList)) {
										roleDetailList = new ArrayList();
									}
									sourceList = roleDetailList;
								}
							} else if ("Profiles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									if (Util.isEmpty(locProfileList)) {
										locProfileList = new ArrayList();
									}
									sourceList = locProfileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										profileWarnPresent = checkDuplicateRolesProfiles(attrVal, locProfileList,
												warnList, "Profile");
									}
								} else if (!_isCUASystem) {
									if (Util.isEmpty(profileList)) {
										profileList = new ArrayList();
									}
									sourceList = profileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										profileWarnPresent = checkDuplicateRolesProfiles(attrVal, profileList, warnList,
												"Profile");
									}
								}
							}
							// The source lists start from the account's current values before this
							// request is applied to them.
							buildSourceListToAssign(sourceList, attrValList, attr, setList);
							sourceList = null;
						}
					}
				}
				attrName = null;
			}

			// Each kind of warning is added at most once, however many requests raised it.
			if (profileWarnPresent) {
				warnList.add(new Message(
						"Profile deassignment to user " + accountReq.getNativeIdentity() + " was not completely executed"));
			}
			if (roleWarnPresent) {
				warnList.add(
						new Message("Role deassignment to user " + accountReq.getNativeIdentity() + " not executed completely"));
			}
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();
				attrName = attr.getName();
				// Requests for other attributes leave sourceList null, so nothing is written for
				// them.
				if ("User Groups".equalsIgnoreCase(attrName)) {
					userGroupFound = true;
					table = userGroups;
					sourceList = userGroupList;
				} else if ("Roles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localRoleFound = true;
						table = locRoles;
						sourceList = locRoleList;
					} else if (!_isCUASystem) {
						roleFound = true;
						table = roles;
						sourceList = roleDetailList;
					}
				} else if ("Profiles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localProfileFound = true;
						table = locProfiles;
						sourceList = locProfileList;
					} else if (!_isCUASystem) {
						profileFound = true;
						table = profiles;
						sourceList = profileList;
					}
				}
				if (!(Util.isEmpty(sourceList))) {
					Iterator sourceListIterator = sourceList.iterator();
					buildTableFromAttributes(table, attrName, sourceListIterator);
					// The lists are cleared after writing, so a later request for the same
					// attribute finds them empty.
					if (!sourceList.isEmpty()) {
						sourceList.clear();
					}
					sourceList = null;
				}
				attrName = null;
			}

			if (userGroupFound) {
				// GROUPSX is flagged only when user groups were requested. Otherwise the groups
				// table is ignored by the change.
				setColumnValue(userData, "GROUPSX", "USERGROUP");
			}

			// BAPI_USER_CHANGE runs first. The role and profile assignments follow only for
			// attributes present in the request, even when their table ended up empty.
			executeFunctionForTable(destination, userData, accountReq);

			if (roleFound) {
				executeFunctionForTable(destination, roleData, accountReq);
			}
			if (profileFound) {
				executeFunctionForTable(destination, profileData, accountReq);
			}
			if (localRoleFound) {
				executeFunctionForTable(destination, locRoleData, accountReq);
			}
			if (localProfileFound) {
				executeFunctionForTable(destination, locProfileData, accountReq);
			}

		}
		// New warnings are appended after any warnings already on the request. The result set here
		// carries only warnings.
		if (!(Util.isEmpty(warnList))) {
			List warningList = new ArrayList();
			if (accountReq.getResult() != null) {
				if (!Util.isEmpty(accountReq.getResult().getWarnings())) {
					warningList = accountReq.getResult().getWarnings();
				}
			}
			Iterator it = warnList.iterator();
			while (it.hasNext()) {
				warningList.add((Message) it.next());
			}
			result.addWarning(warningList);
			accountReq.setResult(result);
		}
			// Entry, exit and any throwable are reported to the connector tracing aspect. The
			// throwable is rethrown unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
			return;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
			throw e;
		}
	}
}
