package branobex.connector.sm;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;

import branobex.connector.AbstractConnector;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.GenericRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector {
	private static Log log;

	/**
	 * Applies one account request to the target through getSMWrapper. The account-level call (add,
	 * delete, update) comes first, then one connection call per requested group. Validation
	 * failures set a "failed" result and return without throwing. Exceptions from the account
	 * phase set a result and are rethrown. Exceptions from the connection phase are recorded per
	 * group.
	 */
	private void handleAccountRequest(AccountRequest accountReq, String accntId, String source)
		throws Exception {

		ProvisioningResult provResult = new ProvisioningResult();
		Map result = null;
		boolean forceResetPassword = false;
		// Stays "Rc_Undefined" when no call is made. At the end, "Rc_Undefined" counts as
		// committed just like "Rc_Success".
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
		if (schema.getAttributeDefinition("groups") != null) {
			strGroupAttr = "groups";
		}
		if (log.isTraceEnabled()) {
			log.trace("Group Attribue:" + strGroupAttr);
		}

		AccountRequest.Operation op = accountReq.getOperation();
		// A request with no operation is handled as Modify.
		if (op == null) {
			op = AccountRequest.Operation.Modify;
		}

		String shouldUseMSAdminDefined = (String) SMCommon.getAttribute(app,
				"useMSAdminDefined", new String());
		String msAdmin = null;
		// The requester's msAdmin argument is used only when useMSAdminDefined is exactly "Y".
		// Without it, only a password Set coming from "PasswordInterceptor" falls back to the
		// application "user". Every other request fails.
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

		// For Create without a native identity, the USER_ID attribute value is used first, then
		// the accntId parameter.
		if ((accountId == null) && (op.equals(AccountRequest.Operation.Create))) {
			AttributeRequest attreq = accountReq.getAttributeRequest("USER_ID");
			if (attreq != null) {
				accountId = Util.otos(attreq.getValue());
			}

			if ((accountId == null) && (accntId != null)) {
				accountId = accntId;
			}
		}

		if (Util.isNullOrEmpty(accountId)) {
			SMExceptionHandler.checkException(new GeneralException(
					"Missing account identity"));
		}

		// An account is never provisioned under its own identity. The application "user" is used
		// instead.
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

				// A missing operation is written back to the request as Add. The connection loop
				// below then also sees Add.
				if (attrRequest.getOperation() == null) {
					attrRequest.setOperation(Operation.Add);
				}
				if ("password".equalsIgnoreCase(attrName)) {
					data.put("USER_PWD", attrRequest.getValue());

					if (attrRequest.getArgs() != null) {
						if (attrRequest.getArgs().containsKey("currentPassword")) {
							_currentPassword = (String) attrRequest.getArgs().get(
									"currentPassword");
						}
					}
				} else if ((strGroupAttr != null) && (strGroupAttr.equals(attrName))) {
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
					continue;
				} else if ((app.getType().equals("ACF2 - Full"))
						&& ((attrName.equals("Roles")) || (attrName
								.equals("Sources")))) {
					continue;
				} else if (op == AccountRequest.Operation.Modify) {
					List attrDefs = schema.getAttributes();

					AttributeDefinition attrDef = null;

					attrDef = schema.getAttributeDefinition(attrRequest.getName());

					if (attrDef == null) {
						data.put(attrRequest.getName(), attrRequest.getValue());
					} else if ((!attrDef.isMulti())
							&& (attrRequest.getOperation().equals(Operation.Remove))) {
						// A Remove on a single-valued attribute is sent as an empty value to clear
						// it.
						data.put(attrRequest.getName(), "");
					} else {
						boolean processingSystemAccessAttribute = false;

						if ((attrDef.isMulti())
								&& (!attrRequest.getOperation().equals(
										Operation.Set))) {
							// SYSTEM_ACCESS is never merged with the user's current values. Adds
							// and negated removes accumulate in systemAccessLst across every
							// SYSTEM_ACCESS request in this plan.
							if (!attrRequest.getName().equals("SYSTEM_ACCESS")) {
								// The current user is fetched at most once per request, and only
								// for the first multi-valued non-SYSTEM_ACCESS attribute. Adds and
								// removes are applied to that fetched list, and the whole list is
								// sent.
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
											// A SYSTEM_ACCESS removal is sent as a negated keyword
											// rather than deleted from a list. For example,
											// removing OPERATIONS sends "NOOPERATIONS".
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

							if (processingSystemAccessAttribute) {
								data.put(attrRequest.getName(), systemAccessLst);
							} else {
								data.put(attrRequest.getName(), currentValue);
							}

						} else if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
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

							// The values are deduplicated through a HashSet before being
							// converted.
							List<String> systemAccess = getAddRemoveConnectionAttributes(
									new HashSet(systemAccessLst),
									attrRequest.getName());

							data.put(attrRequest.getName(), systemAccess);
						} else {
							data.put(attrRequest.getName(), attrRequest.getValue());
						}
					}
				} else {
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

				if (attrRequest.getName().equalsIgnoreCase("password")) {
					changePwdCmd = true;
				}
				if ((attrRequest.getName().equalsIgnoreCase("password"))
						&& ("true".equalsIgnoreCase(attrRequest
								.getString("preExpire")))) {
					forceResetPassword = true;
				}

			}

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
							// isPrivilegedAccessRequest may change the candidate, so UG_DEF and
							// userDefaultGrp take whatever it returns.
							tempDefaultGrp = isPrivilegedAccessRequest(tempDefaultGrp, data);
							data.put("UG_DEF", tempDefaultGrp);
							userDefaultGrp = tempDefaultGrp;
						} else {
							userDefaultGrp = data.get("UG_DEF").toString();
						}
					} else if (Util.isNotNullOrEmpty((String) data.get("UG_DEF"))) {
						userDefaultGrp = data.get("UG_DEF").toString();
					}
					// With setDefaultGroupAndAccountOwner on, an unset OWNER defaults to the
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
					Map connectionKwds = null;
					connectionKwds = (Map) SMCommon.getAttribute(app,
							"splConnectionAttributes", new HashMap());
					// CONNECTION_OWNER is set to "self" only when the splConnectionAttributes flag
					// is "true" (case-insensitive) and the request gave none. On Create, "self" is
					// resolved to the default group further below.
					if ((connectionKwds != null)
							&& (connectionKwds.containsKey("CONNECTION_OWNER"))
							&& (((String) connectionKwds.get("CONNECTION_OWNER"))
									.equalsIgnoreCase(Boolean.TRUE.toString()))
							&& (Util.isNullOrEmpty((String) data.get("CONNECTION_OWNER")))) {
						data.put("CONNECTION_OWNER", "self");
					}
				}
			}

			if ((app.getType().equalsIgnoreCase("TopSecret - Full"))
					&& (Util.isNotNullOrEmpty((String) data.get("DFLTGRP")))) {
				userDefaultGrp = data.get("DFLTGRP").toString();
			}

			// Dropped so that the fetched user is not reused after this loop.
			object = null;
		}

		long ThreadId = Thread.currentThread().getId();

		Boolean isHotpathDisabled = Boolean.valueOf(false);
		String strDisableHotpathForUpdate = (String) SMCommon.getAttribute(app,
				"disableHotpathForUpdate", new String());

		// Only the exact string "true" disables hotpath. Disabling it for updates also disables it
		// for connections, and connections can also be disabled on their own.
		if ((strDisableHotpathForUpdate != null)
				&& (strDisableHotpathForUpdate.equals("true"))) {
			isHotpathDisabled = Boolean.valueOf(true);
		}

		Boolean isConnectionHotpathDisabled = Boolean.valueOf(false);
		if (isHotpathDisabled.booleanValue()) {
			isConnectionHotpathDisabled = Boolean.valueOf(true);
		} else {
			String strConnectionHotpathForUpdate = (String) SMCommon
					.getAttribute(app, "disableHotpathForConnection",
							new String());
			if ((strConnectionHotpathForUpdate != null)
					&& (strConnectionHotpathForUpdate.equals("true"))) {
				isConnectionHotpathDisabled = Boolean.valueOf(true);
			}
		}

		try {
			isUserAdminAndSystemAccess = checkUserAdminAndSystemAccess(data);

			isOperationsAndSystemAccessOperations = checkOperationsAndSystemAccessOperations(data);

			// Validation runs before any target call, so a rejected request changes nothing on the
			// target.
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
			// UG_DEF, OWNER and CONNECTION_OWNER are each rejected when isConnectionAttribute
			// reports the value.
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
				// This is thrown inside the try, so the generic handler records the error on the
				// request before rethrowing.
				if (Util.size(attrRequests) == 0) {
					throw new Exception("AccountRequest for ["
							+ accountReq.getNativeIdentity() + "] for ["
							+ accountReq.getApplication()
							+ "] did not have any attribute requests.");
				}

				smWrapperObj = getSMWrapper(msAdmin);

				result = smWrapperObj.addUser(accountId, data,
						app.getSchema("account"), app);

				prepostFailed = checkRcStatus(result);

				// A failed addUser returns at once, so no connection calls are made for a user
				// that was not created.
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
				result = getSMWrapper(msAdmin).deleteUser(accountId, data,
						app.getSchema("account"), app);
			} else if (op.equals(AccountRequest.Operation.Disable)) {
				Map appConfig = app.getAttributes();

				// Disable sets the configured RevokeKey to "Y", or else User_STA to "1". The
				// matching attribute requests are added so the result records the change. Enable
				// uses "N" and "2".
				String strRevokeKey = (String) SMCommon.getAttribute(app,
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
					String strRuSuspended = (String) splAcntAttr
							.get("RU_SUSPENDED");
					// RU_SUSPENDED is sent only when splAccountAttributes contains that key.
					if (strRuSuspended != null) {
						data.put("RU_SUSPENDED", "Y");
					}
				}
				accountReq.add(new AttributeRequest("IIQDisabled",
						Operation.Set, "true"));
				if (!isHotpathDisabled.booleanValue()) {
					String strIsHotpathDisabled = (String) SMCommon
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

				// The returned object is built from the update result only while hotpath is on.
				if (!isHotpathDisabled.booleanValue()) {
					resultResObject = buildResourceObjectFromMap(schema, result,
							smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
				}
			} else if (op.equals(AccountRequest.Operation.Enable)) {
				Map appConfig = app.getAttributes();

				String strRevokeKey = (String) SMCommon.getAttribute(app,
						"RevokeKey", new String());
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
					String strIsHotpathDisabled = (String) SMCommon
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
				data.put("RU_LOCKED", "N");
				accountReq.add(new AttributeRequest("IIQLocked", Operation.Set,
						"false"));
				if (!isHotpathDisabled.booleanValue()) {
					String strIsHotpathDisabled = (String) SMCommon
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
					userMap = new HashMap();

					// The current password is verified by a separate updateUser call carrying
					// VERIFY_PWD before the change is sent.
					userMap.put("VERIFY_PWD", "Y");
					userMap.put("USER_PWD", _currentPassword);
					try {
						if (!isHotpathDisabled.booleanValue()) {
							String strIsHotpathDisabled = (String) SMCommon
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

						// An SP_Exist value of "0" means the account is missing on the target.
						if ((userMap.get("SP_Exist") != null)
								&& (userMap.get("SP_Exist").equals("0"))) {
							throw new ObjectNotFoundException();
						}

						String res = (String) userMap.get("SP_ActualMsg");

						// Success is recognised only by the substring "successfull" in
						// SP_ActualMsg. A password that must change or has expired still counts as
						// verified, and the change goes ahead. Each of the other known codes maps
						// to its own message key.
						if ((res == null) || (!res.contains("successfull"))) {
							boolean _resetOrExpirePassword = false;

							if ((res.indexOf("ERROR_PASSWORD_MUST_CHANGE") > -1)
									|| (res.indexOf("ERROR_PASSWORD_EXPIRED") > -1)) {
								_resetOrExpirePassword = true;
							} else {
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
								// The text after "ERROR_OTHER" is taken from 12 characters past
								// the start of the marker, which skips the 11-character marker and
								// one separator. What remains starts with a length in angle
								// brackets followed by the message.
								if (res.indexOf("ERROR_OTHER") > -1) {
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

				// A password change always sets PASSWORD_LIFE. A "preExpire" argument of "true" on
				// the password request gives "2", and anything else gives "1".
				if (changePwdCmd) {
					if (forceResetPassword) {
						data.put("PASSWORD_LIFE", "2");
					} else {
						data.put("PASSWORD_LIFE", "1");
					}
				}

				// The user update is skipped when data is empty, or when it holds only
				// CONNECTION_OWNER. That key is used only by the connection calls. For example,
				// data {CONNECTION_OWNER=self} triggers no updateUser.
				if ((data.size() > 0)
						&& ((data.size() != 1) || (!data
								.containsKey("CONNECTION_OWNER")))) {
					if (!isHotpathDisabled.booleanValue()) {
						String strIsHotpathDisabled = (String) SMCommon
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

		// Per-group results are attached to this deep copy's attribute requests. The originals are
		// later replaced by the copy's requests, so the results travel with accountReq.
		AccountRequest newAccReq = (AccountRequest) getConnectorServices()
				.deepCopy(accountReq);
		Map res = null;

		Map groupAccessMap = new HashMap();

		boolean getConnection = true;
		if (attrRequests != null && attrRequests.size() > 0) {
			ListIterator it = attrRequests.listIterator();
			String groupStr = "";
			List<String> objectsList = new ArrayList();

			while (it.hasNext()) {
				AttributeRequest attrReq = (AttributeRequest) it.next();
				String attrName = attrReq.getName();

				// Group, Roles and Sources requests are collected per object into groupAccessMap.
				// The type is set only for ACF2.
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
					removeACF2Permissions(attrRequests, attrReq, app, msAdmin,
							newAccReq, "1");
				}
			}

			if (!Util.isEmpty(groupAccessMap)) {
				List<String> processedConnections = new ArrayList();
				Iterator localIterator = groupAccessMap.entrySet().iterator();
				while (localIterator.hasNext()) {
					Map.Entry entry = (Map.Entry) localIterator.next();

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

							// The checks run in a fixed order. If a group's access set contains
							// "Add", it is treated as an add even when "Remove" or "Set" markers
							// are also present. "Remove" likewise wins over "Set".
							if (accessSet.contains("Add")) {
								operation = "ADD";

								if ((group != null) && (group.length() != 0)) {
									// The default group connection already exists after create
									if ((userDefaultGrp.equalsIgnoreCase(group))
											&& (accessSet.size() == 1)) {
										continue;
									}

									// removeOperations takes the operation markers out of
									// accessSet, leaving only connection attributes. Every size
									// and emptiness check below counts attributes only.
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
									removeOperations(accessSet);

									// When no attributes remain the whole connection is deleted,
									// and the same applies on ACF2 when exactly one remains.
									// Otherwise only the listed attributes are removed through an
									// update of the connection.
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
									Map retObject = null;
									retObject = getSMWrapper(msAdmin).getUser(
											accountId, schema, app, true);

									if (app.getType().equals("ACF2 - Full")) {
										populateConnectionAttributes(app.getType(),
												data, accessSet, disableRefresh);
									}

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
									// processedConnections keeps a group from being touched twice
									// in one request. That covers groups updated or deleted during
									// the replace, and groups later reached by the outer map
									// iteration.
									if (groupsToRemove.size() > 0) {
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
							// CTS1120E and CTS1121E in the actual message turn a failed connection
							// call into a committed result with a warning instead of an error.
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

				// Only the last connection call's result is used to refresh the returned object.
				// It is used only when hotpath is on and that result carries the group attribute.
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
			// The list is emptied in place through its iterator before the copy's requests are
			// added back.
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

		// With no account-level result, for example a Modify with only group changes, no account
		// result is set here. Only the per-group results exist.
		if (result != null) {
			prepostFailed = checkRcStatus(result);

			if ((prepostFailed.equals("Rc_Success"))
					|| (prepostFailed.equals("Rc_Undefined"))) {
				provResult.setStatus("committed");
				provResult.setRequestID(result.get("SP_SIID").toString());

				if (resultResObject != null) {
					// When no wrapper was used, or one-phase aggregation is disabled, connections
					// are read back separately and set on the group attribute.
					if ((smWrapperObj == null)
							|| ((smWrapperObj != null) && (smWrapperObj.m_objConnectSM.disableOnePhaseAggregation))) {
						List connections = getSMWrapper(msAdmin)
								.getConnections(accountId);
						resultResObject.setAttribute(strGroupAttr, connections);
					}

					provResult.setObject(resultResObject);

					// After a Create, the default group from the result is added as a committed
					// group request, so it shows as granted.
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
					// These warnings apply only when a result object exists.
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
}
