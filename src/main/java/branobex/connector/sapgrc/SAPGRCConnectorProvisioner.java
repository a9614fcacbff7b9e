package branobex.connector.sapgrc;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.collections.map.MultiValueMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.LoggerUtil;
import branobex.connector.sapgrc.service.ISAPGRCExceptionHandlerService;
import branobex.connector.sapgrc.service.ISAPGRCExceptionHandlerService.ExceptionOperationTypes;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.connector.sapgrc.service.SAPGRCExceptionHandlerService;
import branobex.connector.sapgrc.service.SAPGRCSDKService;
import branobex.object.Application;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

/**
 * This class creates use request,modify user and disable and enable user in
 * GRC.Apart from this it servers following functionalities.
 * 
 * 1. It serves the SOAPEnvelope data for the user access request for
 * creating,modifying,enabling and disabling users. 2. It can direct change
 * object operation of the AttributeRequest if it is required. 3. It builds the
 * attribute map against which it map the AttributeRequest to the Schema
 * attribute of native application. 4. It prepare the request header data.
 * 
 * 
 */
public class SAPGRCConnectorProvisioner {

	private Application app;

	private SAPGRCSDKService grcSDKService;

	private SAPGRCConnectorService grcService;

	private ISAPGRCExceptionHandlerService sapGRCExceptionHandler;

	/**
	 * Overwritten from businessProcess each time a header is built.
	 */
	private String grcBusinessProc = "basis";

	private Map<String, String> attributeReqMapper;

	/**
	 * Formats today as eight digits in yyyyMMdd form, the date form used in the line items.
	 */
	private SimpleDateFormat displayDateformatter = new SimpleDateFormat("yyyyMMdd");

	/**
	 * A MultiValueMap appends on every put instead of replacing, so each system key collects a
	 * list of dates in put order. Putting SYS_A with a start date and then an end date gives SYS_A
	 * -> [start, end]. Every method that fills this map relies on that order, and the map must be
	 * emptied before it is filled again, or a second pair of dates is appended.
	 */
	Map<String, Object> systemMap = new MultiValueMap();

	/**
	 * Maps a role's native identity to "RoleName", "RoleName:System" or "failed". It is filled
	 * while role items are built and read after the request is submitted.
	 */
	Map<String, String> roleDetailsMap = new HashMap<String, String>();

	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorProvisioner.class);

	public void setGrcSDKService(SAPGRCSDKService grcSDKService) {
		this.grcSDKService = grcSDKService;
	}

	/**
	 * Constructor
	 * 
	 * @param app
	 *            - Native Application
	 * 
	 * @param grcService
	 *            - GRC Specific Connectorservices
	 */
	public SAPGRCConnectorProvisioner(final Application app, final SAPGRCConnectorService grcService) {
		this.app = app;
		// The SDK service is built from the application; setGrcSDKService can replace it later.
		this.grcSDKService = new SAPGRCSDKService(this.app);
		this.grcService = grcService;
		this.sapGRCExceptionHandler = new SAPGRCExceptionHandlerService();
		buildAttributeMapper();
	}

	/**
	 * This method creates the user with the roles specified in AttributeRequest
	 * object. It prepare the SOAPEnvelope data out of the AttributeRequest
	 * object and passes it to the executeEndpointAndHandleException method to
	 * execute the SOAP web service on GRC server via SDK.
	 * 
	 * @param accountReq
	 *            - AccountRequest object
	 * @return ProvisioningResult Object which contains RequestID and current
	 *         status of the request. object.
	 * 
	 */
	public ProvisioningResult createUser(final AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opCreate);
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		// getAttributeMap runs outside the try, so its exceptions, such as an unknown attribute,
		// reach the caller instead of becoming a failed result.
		Map<String, Object> attributeMap = getAttributeMap(accountReq);
		log.debug(() -> "Attribute map which contains attribute request details = " + attributeMap);
		try {
			final String finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			log.debug(() -> "Create User Access Input XML : " + finalXmlBody);
			setRequestResult(this.executeEndpointAndHandleException(ExceptionOperationTypes.CREATE,
					accountReq.getNativeIdentity(), this.grcSDKService.createEndpointForUserAccess(finalXmlBody)),
					result, accountReq);
		} catch (ConnectorException e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error creating user access request. ", e);
		}
		return result;
	}

	/**
	 * This method submits the AccountRequest object for modify Request. The
	 * logic for direct change of assigned user attributes is implemented here
	 * i.e. if user has provide valid from or valid to date or user want to
	 * change userType and if those new dates and userGroup is available or
	 * certain roles are requested to add with the existing one then those
	 * changes can be easily applied by using this method.Similarly it prepare
	 * the SOAPEnvelope string out of the AccountRequest object,which will be
	 * used for executing SOAP web service to server via SDK
	 * 
	 * @param accountReq
	 *            - AccountRequest object
	 * @return ProvisioningResult Object which contains RequestID and current
	 *         status of the request. object.
	 */
	public ProvisioningResult modifyUser(final AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opModify);
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		// Outside the try as well, so errors from the attribute check or the account lookup reach
		// the caller.
		Map<String, Object> attributeMap = getAttributeMap(accountReq);
		log.debug(() -> "Attribute map which contains attribute request details = " + attributeMap);
		try {
			final String finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			log.debug(() -> "Modify User Access Input XML : " + finalXmlBody);
			setRequestResult(this.executeEndpointAndHandleException(ExceptionOperationTypes.MODIFY,
					accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody)), result,
					accountReq);

		} catch (ConnectorException e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error creating user access request. ", e);
		}
		return result;
	}

	/**
	 * This method accepts AccountRequest object creates a SOAPEnvelope String
	 * representing a disable user SOAP request.Further this SOAPEnvelope object
	 * is used to execute the SOAP Web service by Executing endPoints from SDK.
	 * 
	 * @param accountReq
	 *            - AccountRequest object.
	 * @return ProvisioningResult object.
	 */
	public ProvisioningResult disableUser(final AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opDisable);
		ProvisioningResult result = new ProvisioningResult();
		try {
			result.setStatus(ProvisioningResult.STATUS_QUEUED);
			// Here the whole build is inside the try, and any Exception becomes a failed result.
			Map<String, Object> attributeMap = getAttributeMap(accountReq);
			log.debug(() -> "Attribute map which contains attribute request details = " + attributeMap);
			final String finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			log.debug(() -> "Disable User Account Input XML : " + finalXmlBody);
			setRequestResult(this.executeEndpointAndHandleException(ExceptionOperationTypes.DISABLE,
					accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody)), result,
					accountReq);
		} catch (Exception e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error disabling user account. ", e);
		}
		return result;
	}

	/**
	 * This method accepts AccountRequest object and creates a SOAPEnvelope
	 * String which can be used for executing a SOAP Web service by using the
	 * Endpoints feature of the SDK. It creates a SOAPEnvelope String which
	 * represents a Enable user SOAP request.
	 * 
	 * @param accountReq
	 *            - AccountRequest object.
	 * @return ProvisioningResult object.
	 */
	public ProvisioningResult enableUser(final AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opEnable);
		ProvisioningResult result = new ProvisioningResult();
		try {
			result.setStatus(ProvisioningResult.STATUS_QUEUED);
			Map<String, Object> attributeMap = getAttributeMap(accountReq);
			log.debug(() -> "Attribute map which contains attribute request details = " + attributeMap);
			final String finalXmlBody = this.getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			log.debug(() -> "Enable User Account Input XML : " + finalXmlBody);
			setRequestResult(executeEndpointAndHandleException(ExceptionOperationTypes.ENABLE,
					accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody)), result,
					accountReq);
		} catch (Exception e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error enabling user account ", e);
		}
		return result;
	}

	private List<Resource> executeEndpointAndHandleException(final ExceptionOperationTypes operation,
			final String nativeIdentity, final EndpointConfig endpointConfig)
			throws ConnectorException {
		List<Resource> resources = null;
		try {
				Instant start = Instant.now();
				resources = this.grcSDKService.executeEndPoint(endpointConfig);
				log.debug(() -> "Time taken to execute " + operation + " user request is : "
						+ this.grcService.getTimeDiff(start) + "ms");

				// Only the first resource is checked. A GRC message of type ERROR becomes a
				// ConnectorException, so it goes through the same handler as call failures.
				if (!Util.isEmpty(resources)) {
					String messageType = (String) resources.get(0).get("msgType");
					if ("ERROR".equalsIgnoreCase(messageType)) {
						String errorMessage = (String) resources.get(0).get("msgStatement");
						throw new ConnectorException(errorMessage);
					}
				}
			}
		 catch (Exception e) {
			this.sapGRCExceptionHandler.handleException(e, nativeIdentity, operation);
		}
		// This is null when the call failed and the handler returned without throwing.
		// setRequestResult then leaves the result queued with no request ID.
		return resources;
	}

	/**
	 * 
	 * This method handle the response of the user access request then print the
	 * request ID.
	 * 
	 * @param resources
	 *            - List Object as a resource,which is actually represents the
	 *            resources on native application.
	 * @param result
	 *            - ProvisioningResult Object
	 * @param accountReq
	 *            - AccountRequest object
	 */
	public void setRequestResult(final List<Resource> resources, final ProvisioningResult result,
			final AccountRequest accountReq) {
		// An empty response sets nothing, so the result keeps its queued status.
		if (!Util.isEmpty(resources)) {
			String reqId = (String) resources.get(0).get("reqNo");
			// Per-role results are set before the overall request ID, and both come from reqNo.
			setAttributeLevelStatus(accountReq, reqId);
			result.setRequestID(reqId);
			log.info(() -> "Request ID " + reqId + " is created and submitted successfully.");
		}
	}

	/**
	 * This method separate the roles from the AttributeRequest list and sets
	 * the ProvisioningResult into the AttributeRequest object. So that
	 * ProvisioningResult which contain the status for each role can be provided
	 * to the IIQ/IDN.
	 * 
	 * @param accountReq
	 *            - AccountRequest Object
	 * @param requestNo
	 *            - Request ID
	 */
	@SuppressWarnings("unchecked")
	private void setAttributeLevelStatus(final AccountRequest accountReq, final String requestNo) {
		// separate single role request from combined provisioning result
		final List<AttributeRequest> attributeRequests = accountReq.getAttributeRequests();
		if (!Util.isEmpty(attributeRequests)) {
			List<AttributeRequest> roleAttributeReqList = new ArrayList<AttributeRequest>();
			// Each role of a Roles request gets its own AttributeRequest and result. The first
			// role reuses attrReq, with its value narrowed to that one role. After
			// that, roleCount is non-empty and new requests are built for the remaining roles.
			attributeRequests.forEach(attrReq -> {
				StringBuilder roleCount = new StringBuilder("");
				if ((attrReq.getValue() != null) && attributeReqMapper.containsKey(attrReq.getName())
						&& "Roles".equalsIgnoreCase(attrReq.getName()))
				{
					List<String> roles = new ArrayList<String>();
					Object value = attrReq.getValue();
					if (value instanceof List) {
						roles.addAll((List<String>) value);
					} else {
						roles.add((String) value);
					}

					roles.forEach(role -> {
						Map<String, String> roleRequestDetails = new HashMap<String, String>();
						ProvisioningResult result = new ProvisioningResult();
						AttributeRequest newRoleAttrReq = null;
						if (!roleCount.toString().isEmpty()) {
							newRoleAttrReq = new AttributeRequest();
							newRoleAttrReq.setOp(attrReq.getOp());
							newRoleAttrReq.setName("Roles");
							newRoleAttrReq.setValue(role);
							newRoleAttrReq.setOperation(attrReq.getOperation());
						}
						// roleDetailsMap is filled while the role line items are built, so this
						// step depends on getXmlBodyForUserAccess having run for the same request.
						// The value "failed" means the role lookup threw.
						String roleDetails = roleDetailsMap.get(role);
						if (roleDetails == null) {
							return;
						}
						if (roleDetails.equalsIgnoreCase("failed")) {
							result.setStatus(ProvisioningResult.STATUS_FAILED);
						} else {
							String roleName = roleDetails;
							String roleSystem = "";
							// The value is "RoleName:System" when the role has a system. For
							// example, "ROLE_A:SYS_A" splits into ROLE_A and SYS_A. A value
							// without a colon keeps an empty system.
							if (roleDetails.contains(":")) {
								String[] roleValues = roleDetails.split(":");
								roleName = roleValues[0];
								roleSystem = roleValues[1];
							}
							roleRequestDetails.put("roleName", roleName);
							roleRequestDetails.put("roleSystem", roleSystem);
							roleRequestDetails.put("requestId", requestNo);
							// Each role gets a JSON request ID rather than the bare number, so
							// checkStatus can tell which role of the shared GRC request it is
							// checking.
							String provisioningReqID = JsonUtil.toJson(roleRequestDetails);
							result.setStatus(ProvisioningResult.STATUS_QUEUED);
							result.setRequestID(provisioningReqID);
						}
						if (newRoleAttrReq != null) {
							newRoleAttrReq.setResult(result);
							roleAttributeReqList.add(newRoleAttrReq);
						} else {
							attrReq.setValue(role);
							attrReq.setResult(result);
						}
						roleCount.append("moreRoles");
					});
				}
			});
			// New requests are collected first and appended after the loop, because adding to an
			// ArrayList inside its own forEach throws ConcurrentModificationException.
			if (!Util.isEmpty(roleAttributeReqList)) {
				accountReq.getAttributeRequests().addAll(roleAttributeReqList);
			}
		}
	}

	/**
	 * This method handles the soap web service provisioning on GRC server,here
	 * via SOAP web service and GRC SDK. This endpoint method accepts and process
	 * the account attribute request for entire provisioning process .It handles
	 * the creating,modifying,enabling and disabling user and entire
	 * provisioning process.
	 * 
	 * @param attributeMap
	 *            - Attribute map which holds the attribute request details.
	 * @param operation
	 *            -Object Operation like create,modify,enable.etc
	 * @return - Final xml body which is actually created out of attributeMap.
	 *         This is provided with the EndpointConfig parameter for executing
	 *         the web service via SDK.
	 * 
	 */
	public String getXmlBodyForUserAccess(final Map<String, Object> attributeMap, final ObjectOperation operation)
			throws ConnectorException {
		StringBuilder sb = new StringBuilder();
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\">" + "<soapenv:Header/><soapenv:Body>"
				+ "<urn:GracIdmUsrAccsReqServices>");
		// The header must be built before the line items, because the line-item methods remove
		// "System" from the map and the header reads it for ReqInitSystem. getUserInfo runs last
		// and renders every key still left, so each line-item step removes the keys it used.
		sb.append(getRequestHeaderData(attributeMap, operation));
		sb.append(getRequestLineItem(attributeMap, operation));
		sb.append(getUserInfo(attributeMap));
		sb.append("</urn:GracIdmUsrAccsReqServices></soapenv:Body> </soapenv:Envelope>");
		return sb.toString();
	}

	/**
	 * This method creates a map out of AccountRequest object as per new mapping.
	 * There are certain attributes in SAP GRC which are not available in BranoBex
	 * default schema. For such attributes, we map those attributes in application
	 * schema. While setting them in AccountRequest, the attr.request name is
	 * something similar to what is provided in SchemaAttribute
	 * "officialName(technicalName)". so we store the use such technical name in
	 * map.
	 * 
	 * @param accountReq -
	 *                   AccountRequest object representing the attributes of
	 *                   account to be modified
	 * @return attributeMap - map which holds the attribute request details and user
	 *         technical name as per new mapping
	 * @throws ConnectorException -
	 *                            Exception which exposes to IIQ/IDN
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getAttributeMap(final AccountRequest accountReq) throws ConnectorException {
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		final List<String> roles = new ArrayList<String>();
		final List<String> rolesToRemove = new ArrayList<String>();
		final String nativeIdentity = accountReq.getNativeIdentity();
		if (!Util.isEmpty(nativeIdentity)) {
			attributeMap.put("Userid", nativeIdentity);
		}
		final List<AttributeRequest> attributeRequests = accountReq.getAttributeRequests();
		Boolean isRequestOnlyForRoles = true;
		if (!Util.isEmpty(attributeRequests)) {
			for (AttributeRequest attrReq : attributeRequests) {
				// An attribute name missing from attributeReqMapper rejects the whole request
				// before any line item is built. Names here are schema names such as "First Name".
				if (!(attributeReqMapper.containsKey(attrReq.getName()))) {
					throw new InvalidConfigurationException(
							new Message("sapgrc_invalid_attribute", attrReq.getName()));
				}
				if ((attrReq.getValue() != null) && attributeReqMapper.containsKey(attrReq.getName())) {
					if ("Roles".equalsIgnoreCase(attrReq.getName())) {
						Object value = attrReq.getValue();
						final Operation op = attrReq.getOp();
						if (op != null) {
							switch (op) {
							case Add:
								if (value instanceof List) {
									roles.addAll((List<String>) value);
								} else {
									roles.add((String) value);
								}
								// roles is a single list for the whole request, so several Add
								// requests for Roles accumulate into it, and the same list is put
								// under "Roles" each time.
								attributeMap.put(attributeReqMapper.get(attrReq.getName()), roles);

								break;

							case Remove:
								if (value instanceof List) {
									rolesToRemove.addAll((List<String>) value);
								} else {
									rolesToRemove.add((String) value);
								}
								attributeMap.put("RolesToRemove", rolesToRemove);
								break;
							default:
								// Any other operation, such as Set, marks only this attribute
								// request as failed; the remaining attributes are still sent.
								ProvisioningResult result = new ProvisioningResult();
								result.setStatus(ProvisioningResult.STATUS_FAILED);
								result.addError(new Message("sapgrc_invalid_operation", op.toString()));
								attrReq.setResult(result);
							}
						}
					} else if ("Status".equalsIgnoreCase(attrReq.getName())) {
						Object status = attrReq.getValue();
						if (status != null) {
							try {
								if (status instanceof List) {
									List<String> listOfStatus = (List) status;
									for (String seprateStatus : listOfStatus) {
										validateStatusAttribute(seprateStatus);
									}
								} else {
									validateStatusAttribute(status.toString());
								}
								// Status is stored in its raw form;
								// prepareRequestLineItemForStatus splits it later.
								attributeMap.put(attrReq.getName(), status);
							} catch (Exception e) {
								ProvisioningResult result = new ProvisioningResult();
								result.setStatus(ProvisioningResult.STATUS_FAILED);
								result.addError(e);
								attrReq.setResult(result);
							}
						} else {
							ProvisioningResult result = new ProvisioningResult();
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							result.addError(new Message("sapgrc_invalid_input_error", new Object[] {
									status, attrReq.getName() }));
							attrReq.setResult(result);
						}
					} else {
						attributeMap.put(attributeReqMapper.get(attrReq.getName()), attrReq.getValue());
						// Any attribute other than Roles or Status turns this into a user-data
						// modify, which makes the modify path resolve system dates. Status does
						// not clear this flag.
						isRequestOnlyForRoles = false;
					}
				}
			}
		}
		// Create sends only what was requested. Every other operation reads the current account,
		// so missing mandatory fields and system dates come from GRC. systemMap is instance state
		// left over from earlier requests, so it is cleared first.
		if (!ObjectOperation.Create.equals(accountReq.getOp())) {
			if (!systemMap.isEmpty()) {
				systemMap.clear();
			}
			final ResourceObject resourceObj = this.grcService.getObject(accountReq.getNativeIdentity(),
					"account");
			if (ObjectOperation.Modify.equals(accountReq.getOp())) {
				populateRequiredRequestFieldsForModify(attributeMap, resourceObj, isRequestOnlyForRoles);
			} else {
				populateMandatoryFields(attributeMap, resourceObj);
			}
		}

		return attributeMap;
	}

	/***
	 * 
	 * This method validates the status attribute while provisioning.If it is of
	 * format followed by slash(/) and has value either Active/Inactive then it
	 * is acceptable.
	 * 
	 * @param rawStatus -
	 *                  Status attribute requested along with the system
	 */
	private void validateStatusAttribute(final String rawStatus) throws ConnectorException {
		// The accepted form is "system/Active" or "system/Inactive", case-insensitive, and only
		// the second segment is checked. "SYS_A/" has no second segment, so indexing it throws
		// ArrayIndexOutOfBoundsException; the catch in getAttributeMap records that as a failed
		// result too.
		if (rawStatus.contains("/")) {
			final String[] statusWithSystem = rawStatus.split("/");
			if ("Active".equalsIgnoreCase(statusWithSystem[1])
					|| "Inactive".equalsIgnoreCase(statusWithSystem[1])) {
				return;
			} else {
				throw new ConnectorException(new Message("sapgrc_invalid_input_error",
						new Object[] { rawStatus, "Status" }).getMessage());
			}
		} else {
			throw new ConnectorException(new Message("sapgrc_invalid_input_error",
					new Object[] { rawStatus, "Status" }).getMessage());
		}
	}

	/**
	 * 
	 * This method populates the validFrom and validToDate from SystemMap for
	 * modifyUser operation. If ValidFrom or validTo attributes are provided in
	 * Create or Modify operation then only validity for system can be set. Hence
	 * only that time we go for getSystemDates method which returns the ValidFrom
	 * and ValidTo dates of system.
	 * 
	 * @param attributeMap           - The map which holds the attribute request
	 *                               details.
	 * @param resourceObj            - Native application user object against which
	 *                               the modify operation has to be performed.
	 * @param isRequestOnlyForRoles- isRequestOnlyForRoles This parameter helps to
	 *                               identify whether the modifyUser request is only
	 *                               for role addition or removal then we need to
	 *                               simply pass mandatory fields else we need to
	 *                               handle logic for modify the user attributes.
	 * @throws ConnectorException - The connector exception that will be exposed to
	 *                            IIQ/IDN
	 */
	private void populateRequiredRequestFieldsForModify(final Map<String, Object> attributeMap,
			final ResourceObject resourceObj, final Boolean isRequestOnlyForRoles) throws ConnectorException {
		// This is checked before populateMandatoryFields fills System from the account, so it
		// records whether the request itself named a system.
		Boolean isSystemRequested = false;
		if (Util.isNotNullOrEmpty((String) attributeMap.get("System"))) {
			isSystemRequested = true;
		}
		// Mandatory fields are filled first so that System holds the account's system when its
		// dates are looked up.
		populateMandatoryFields(attributeMap, resourceObj);
		// A modify that only adds or removes roles sends no system item, only role items.
		if (!isRequestOnlyForRoles) {
			// When no dates are requested, the account's current dates for the system are reused
			// so the system item keeps its validity.
			if (attributeMap.get("ValidFrom") == null
					&& attributeMap.get("ValidTo") == null) {
				getSystemDatesOfUser(attributeMap, resourceObj);
			} else {
				if (isSystemRequested) {
					/*
					 * the last consolidated systemmap doesn't have dates so add it. So populate
					 * validity dates from that map
					 */
					prepareSystemValidityMap(attributeMap);
					getSystemDatesOfUser(attributeMap, resourceObj);
					/*
					 * clear old system map as no more needed.
					 */
					if (!systemMap.isEmpty()) {
						systemMap.clear();
					}
				}
			}
		}
	}

	/**
	 * 
	 * This method populates the mandatory attributes like systemName to be
	 * provisioned, first name, last name and email to be provisioned. It can be
	 * populated from accountRequest called best map,failing which we need to get
	 * it from schema attribute.
	 * 
	 * @param attributeMap - The map which holds the attribute request details.
	 * @param resourceObj  - Native application user object against which the modify
	 *                     operation has to be performed.
	 */
	private void populateMandatoryFields(final Map<String, Object> attributeMap, final ResourceObject resourceObj) {
		// Values from the request win; the account fills in only fields that are null or empty.
		if (Util.isNullOrEmpty((String) attributeMap.get("System"))) {
			attributeMap.put("System", (String) resourceObj.get("System"));
		}
		if (Util.isNullOrEmpty((String) attributeMap.get("Fname"))) {
			attributeMap.put("Fname", (String) resourceObj.get("First Name"));
		}
		if (Util.isNullOrEmpty((String) attributeMap.get("Lname"))) {
			attributeMap.put("Lname", (String) resourceObj.get("Last Name"));
		}
		if (Util.isNullOrEmpty((String) attributeMap.get("Email"))) {
			attributeMap.put("Email", (String) resourceObj.get("Email"));
		}
	}

	/**
	 * 
	 * This method returns the ValidFrom and ValidTo dates of system requested in
	 * modifyUser operation,if validFrom and validTo date from user has failed to
	 * provided. If ValidFrom or validTo attributes are provided only that time we
	 * go for getSystemDates and it returns the ValidFrom and ValidTo dates of
	 * system. Because for modifyUser operation, without providing a new ValidFrom
	 * and ValidTo dates for a system,the error has been thrown for that operation by
	 * the WS. Hence it can only be changed for any system only if additionally
	 * ValidFrom or ValidTo attribute has been provided.
	 * 
	 * @param attributeMap-The map which holds the attribute request details.
	 * @param resourceObj-         Native application user object against which the
	 *                             modify operation has to be performed.
	 */
	@SuppressWarnings("unchecked")
	private void getSystemDatesOfUser(final Map<String, Object> attributeMap, final ResourceObject resourceObj) {
		final String systemRequested = (String) attributeMap.get("System");
		// If the requested system already has requested dates in systemMap, no ValidityDates entry
		// is added. The system is then sent only through the consolidated date items.
		if (!systemMap.containsKey(systemRequested)) {
			final Map<String, Object> datesMap = new HashMap<String, Object>();
			// Each account value is a list of "system/yyyyMMdd" entries, the same form as
			// requested dates, so prepareSystemValidityMap can parse them.
			datesMap.put("ValidTo", (List<String>) resourceObj.get("Valid To"));
			datesMap.put("ValidFrom", (List<String>) resourceObj.get("Valid From"));
			// The map is replaced so the account's dates are not mixed with entries collected from
			// the request for other systems.
			if (!systemMap.isEmpty()) {
				systemMap = new MultiValueMap();
			}
			prepareSystemValidityMap(datesMap);
			if (systemMap.containsKey(systemRequested)) {
				final List<String> validityDates = (List<String>) systemMap.get(systemRequested);
				attributeMap.put("ValidityDates", validityDates);
			} else {
				// The key is stored even without dates, because
				// createOrModifySystemRequestLineItem tests for its presence. No dates means the
				// account does not have this system yet.
				attributeMap.put("ValidityDates", null);
			}
		}
	}

	/**
	 * 
	 * This method builds the attribute request as per SOAPEnvelope data.Here we
	 * need to map the Attribute requests as per GRC parameter name.This is required
	 * to make modifyRequest
	 */
	public void buildAttributeMapper() {
		// Keys are the schema attribute names of incoming AttributeRequests, and values are the
		// GRC field names written to UserInfo. The key set also serves as the list of accepted
		// attributes.
		attributeReqMapper = new HashMap<String, String>();
		attributeReqMapper.put("First Name", "Fname");
		attributeReqMapper.put("Last Name", "Lname");
		attributeReqMapper.put("Email", "Email");
		attributeReqMapper.put("Phone", "Telnumber");
		attributeReqMapper.put("System", "System");
		attributeReqMapper.put("User ID", "Userid");
		// Schema Attribute names
		attributeReqMapper.put("Valid From", "ValidFrom");
		attributeReqMapper.put("Valid To", "ValidTo");
		attributeReqMapper.put("User Type", "UserType");
		attributeReqMapper.put("User Group", "UserGroup");
		attributeReqMapper.put("Department", "Department");
		attributeReqMapper.put("Roles", "Roles");
		attributeReqMapper.put("Manager ID", "Manager");
		attributeReqMapper.put("Status", "Status");
	}

	/***
	 * 
	 * This method prepare the request header data including requester details and
	 * grc provisioning system. The values of requestID are hardcoded for different
	 * provisioning operations will be created, modified, enabled and disabled.
	 * 
	 * @return request header data
	 * @throws ConnectorException - ConnectorException which has to be exposed to
	 *                            IIQ/IDN
	 */
	private String getRequestHeaderData(final Map<String, Object> attributeMap, final ObjectOperation operation)
			throws ConnectorException {
		String requesterId = null;
		String requesterEmail = null;
		// When the application has an owner, the owner replaces the requesterId and requesterEmail
		// application attributes, and the owner's email becomes mandatory.
		final Identity appOwner = this.app.getOwner();
		if (appOwner != null) {
			requesterId = appOwner.getName();
			requesterEmail = appOwner.getEmail();
			if (Util.isEmpty(requesterEmail)) {
				throw new ConnectorException("Application owner email is mandatory.");
			}
		} else {
			requesterId = app.getStringAttributeValue("requesterId");
			requesterEmail = app.getStringAttributeValue("requesterEmail");
		}
		// Without an owner, both application attributes must be set.
		if ((requesterEmail != null) && (requesterId != null)) {
			// This is set on every call, so a removed businessProcess falls back to "basis"
			// instead of keeping an earlier value.
			if (!Util.isEmpty(app.getStringAttributeValue("businessProcess"))) {
				grcBusinessProc = app.getStringAttributeValue("businessProcess");
			} else {
				grcBusinessProc = "basis";
			}
			String requestID = null;
			String branobexProduct = null;
			if (Util.isIdentityNow()) {
				branobexProduct = "IdentityNOW";
			} else {
				branobexProduct = "identityIQ";
			}
			// Request reason shared by all operations
			final String rqstReason = MessageFormat.format("{0} user request from {1}", operation.toString(),
					branobexProduct);
			// These codes match the ProvAction codes of the line items: 001 create, 002 modify,
			// 004 disable, 005 enable.
			if (ObjectOperation.Create.equals(operation)) {
				requestID = "001";
			} else if (ObjectOperation.Modify.equals(operation)) {
				requestID = "002";
			} else if (ObjectOperation.Disable.equals(operation)) {
				requestID = "004";
			} else if (ObjectOperation.Enable.equals(operation)) {
				requestID = "005";
			}
			return MessageFormat.format(
					"<RequestHeaderData>  <Reqtype>{0}</Reqtype>  <Priority>006</Priority>  <ReqInitSystem>{1}</ReqInitSystem>  <Requestorid>{2}</Requestorid>"
							+ "  <Email>{3}</Email>  <RequestReason>{4}</RequestReason>  " + "<Bproc>{5}</Bproc> </RequestHeaderData>",
					requestID, escapeXml(Objects.toString(attributeMap.get("System"), null)), escapeXml(requesterId),
					escapeXml(requesterEmail), escapeXml(rqstReason), escapeXml(grcBusinessProc));
		} else {
			throw new ConnectorException("User ID and Email of Requester is mandatory.");
		}
	}

	/**
	 * This method prepare a request line item which contains the request of access
	 * for different objects like systems, roles of particular user provided during
	 * Create,modify,enable and disable user.For create operation it requires
	 * mandatory system and provisioning parameters,in modify operation it can
	 * handles optional parameters provided by the IIQ/IDN. It also handles the
	 * adding and removing functionality of the role to the user during modify
	 * operation
	 * 
	 * @param  attributeMap the map representing attributes to be provisioned
	 * @param  operation  modifyUser,createUser or disableUser operation
	 * @return requestLineItems The Requested LineItem in SOAPEnvelope data
	 *                        .
	 * 
	 */
	private String getRequestLineItem(final Map<String, Object> attributeMap, final ObjectOperation operation)
			throws ConnectorException {
		final StringBuilder requestedLineItems = new StringBuilder();
		SimpleDateFormat displayDateformatter = new SimpleDateFormat("yyyyMMdd");
		requestedLineItems.append("<RequestedLineItem>");
		// Any of these values turns every "system/date" entry into a SYS item with action 001;
		// UserType alone adds none. The requested System gets its own default item only when it is
		// not already among them, so it is never sent twice.
		if (ObjectOperation.Create.equals(operation)) {
			systemMap.clear();
			if (attributeMap.get("ValidFrom") != null
					|| attributeMap.get("ValidTo") != null
					|| attributeMap.get("UserType") != null) {
				prepareSystemValidityMap(attributeMap);
				requestedLineItems.append(prepareSystemRequestLineItem("001"));
			}
			if (!systemMap.containsKey(attributeMap.get("System"))) {
				getLineItemRequestForSystem(attributeMap, requestedLineItems, "001");
			}
		} else if (ObjectOperation.Disable != operation && ObjectOperation.Enable != operation) {
			// enable and disable operations are handled in the else branch below
			if (ObjectOperation.Modify.equals(operation)) {
				createOrModifySystemRequestLineItem(attributeMap, requestedLineItems);
			}
		} else {//for enable and disable operation
			requestedLineItems.append(
					prepapreEnableDisableRequestLineItem((String) attributeMap.get("System"), operation));
		}

		// Role items read these spaced "Valid From" and "Valid To" keys, which are separate from
		// the system-level ValidFrom and ValidTo. Additions run from today to the fixed end value,
		// and removals send empty dates.
		if (attributeMap.containsKey("Roles")) {
			attributeMap.put("Valid From", displayDateformatter.format(new Date()));
			attributeMap.put("Valid To", "99991231");
			requestedLineItems.append(prepareRoleRequestLineItem(attributeMap));
		}
		if (attributeMap.containsKey("RolesToRemove")) {
			attributeMap.put("Valid From", "");
			attributeMap.put("Valid To", "");
			requestedLineItems.append(prepareRequestLineItemForRoleRemoval(attributeMap));
		}
		requestedLineItems.append("</RequestedLineItem>");
		// All four date keys are removed so that none of them reaches UserInfo, which is built
		// after this method.
		attributeMap.remove("Valid From");
		attributeMap.remove("Valid To");
		attributeMap.remove("ValidFrom");
		attributeMap.remove("ValidTo");
		return requestedLineItems.toString();
	}

	/**
	 * 
	 * 
	 * This method prepares the request line item when enable or disable operation
	 * done
	 * 
	 * @param systemName
	 *            - system to be enabled or disabled
	 * @param operation
	 *            - Operation that has to be carried out enable or disable
	 * @return systemRequestLineItem requestedlineItemXML as per new format
	 */
	private String prepapreEnableDisableRequestLineItem(final String systemName, final ObjectOperation operation) {
		final StringBuilder systemRequestLineItem = new StringBuilder();
		String requestType;
		// Any operation other than Disable, including null, is sent as enable 005.
		if (ObjectOperation.Disable == operation) {
			requestType = "004";
		} else {
			requestType = "005";
		}
		systemRequestLineItem.append(MessageFormat.format("<item>   <ItemName>{0}</ItemName>   <Connector>{0}</Connector>"
				+ "   <ProvItemType>{1}</ProvItemType>   <ValidFrom>{2}</ValidFrom>   <ValidTo>{3}</ValidTo>   "
				+ "<ProvAction>{4}</ProvAction>  </item>", escapeXml(systemName), "SYS",
				displayDateformatter.format(new Date()), "99991231", requestType));
		return systemRequestLineItem.toString();
	}

	/**
	 * This method act as a directory that decides whether request line item would be
	 * created,modified or it would be enabled/disabled for particular system as per
	 * request.
	 * 
	 * @param attributeMap- A map representing attribute list
	 * @param requestedLineItems - A string builder containing all request line
	 *                           items
	 */
	@SuppressWarnings("unchecked")
	private void createOrModifySystemRequestLineItem(final Map<String, Object> attributeMap, final StringBuilder requestedLineItems) {
		// ValidityDates exists only when getSystemDatesOfUser ran for this request. Existing dates
		// keep the system's current validity under action 002. No dates send action 001 starting
		// today.
		if (attributeMap.containsKey("ValidityDates")) {
			if (!Util.isEmpty((List<String>) attributeMap.get("ValidityDates"))) {
				getLineItemRequestForSystem(attributeMap, requestedLineItems, "002");
			} else { //if it doesnt contains dates then it is a new system requested in modifyUser.
				getLineItemRequestForSystem(attributeMap, requestedLineItems, "001");
			}
		}
		if (attributeMap.get("ValidFrom") != null
				|| attributeMap.get("ValidTo") != null || attributeMap.get("UserType") != null) {
			prepareSystemValidityMap(attributeMap);
			requestedLineItems.append(prepareSystemRequestLineItem("002"));
			attributeMap.remove("System");
		}
		if (attributeMap.containsKey("Status")) {
			Object status = attributeMap.get("Status");
			if(status instanceof List) {
				((List<String>)status).forEach(individualStatus->{
					prepareRequestLineItemForStatus(individualStatus, requestedLineItems);
				});
			}else {
				prepareRequestLineItemForStatus(status.toString(), requestedLineItems);
			}
			attributeMap.remove("Status");
		}
	}

	/**
	 * This method helps to prepare the request line item for system_status status
	 * attribute.
	 * 
	 * @param rawStatus-        The system status attribute provided by the user.
	 * @param requestedLineItems Requested lineItem which shall hold the XML
	 *                          representing quest for the system status attribute
	 *                          data.
	 */
	private void prepareRequestLineItemForStatus(final String rawStatus, final StringBuilder requestedLineItems) {
		final String[] statusWithSystem = rawStatus.split("/");
		ObjectOperation operation = null;
		// Only values accepted by validateStatusAttribute arrive here. Active enables the named
		// system with 005, and Inactive disables it with 004.
		if ("Active".equalsIgnoreCase(statusWithSystem[1])) {
			operation = ObjectOperation.Enable;
		} else if ("Inactive".equalsIgnoreCase(statusWithSystem[1])) {
			operation = ObjectOperation.Disable;
		}
		requestedLineItems.append(prepapreEnableDisableRequestLineItem(statusWithSystem[0], operation));
	}

	/**
	 * This method prepare the request for user access of particular system with
	 * Valid From and Valid Dates.
	 * 
	 * @param attributeMap the map representing attribute list
	 * @param requestedLineItems - A string builder containing all requested line
	 *                           items
	 * @param provAction - Request type which could be 001 for create or 002 for
	 *                   modify access
	 */
	@SuppressWarnings("unchecked")
	private void getLineItemRequestForSystem(final Map<String, Object> attributeMap, final StringBuilder requestedLineItems,
			final String provAction) {
		String startDate = null;
		String endDate = null;
		if (provAction.equals("001")) {
			SimpleDateFormat displayDateformatter = new SimpleDateFormat("yyyyMMdd");
			startDate = displayDateformatter.format(new Date());
			endDate = "99991231";
		} else if (provAction.equals("002")) {
			// Action 002 needs ValidityDates as [from, to], and callers pass 002 only when that
			// list is non-empty.
			final List<String> validityDates = (List<String>) attributeMap.get("ValidityDates");
			startDate = validityDates.get(0);
			endDate = validityDates.get(1);
		}
		// Both keys are consumed here so that neither the date list nor the system reaches
		// UserInfo.
		attributeMap.remove("ValidityDates");
		requestedLineItems.append(MessageFormat.format("<item>   <ItemName>{0}</ItemName>   <Connector>{0}</Connector>   "
				+ "<ProvItemType>{1}</ProvItemType>   <ValidFrom>{2}</ValidFrom>   <ValidTo>{3}</ValidTo>   <ProvAction>{4}</ProvAction>  </item>",
				escapeXml(Objects.toString(attributeMap.remove("System"), null)), "SYS", escapeXml(startDate),
				escapeXml(endDate), provAction));
	}

	/**
	 * This method prepare a consolidated request line item for all systems and
	 * their individual validity dates, which has to be either created or modified.
	 * 
	 * @param provAction
	 *            - Request type which could be 001 for create or 002 for
	 *            modify access
	 * @return systemRequestLineItem the effective requestedLineItemXml which is
	 *         formated as per requirement
	 */
	@SuppressWarnings("unchecked")
	private String prepareSystemRequestLineItem(final String provAction) {
		final StringBuilder systemRequestLineItem = new StringBuilder();
		// One SYS item is written per system in systemMap, using the dates at index 0 and 1. The
		// list is completed in place.
		systemMap.forEach((key, value) -> {
			final List<String> validityDates = (List<String>) value;
			if (validityDates.size() == 1) {/*
											 * in case of modity this logic will skip execution while creating only valid
											 * from date is added list wil have size of 1. So update valid to date with
											 * default value
											 */
				validityDates.add("99991231");
			}
			systemRequestLineItem.append(MessageFormat.format("<item>   <ItemName>{0}</ItemName>   <Connector>{0}</Connector>   "
					+ "<ProvItemType>{1}</ProvItemType>   <ValidFrom>{2}</ValidFrom>   <ValidTo>{3}</ValidTo>   <ProvAction>{4}</ProvAction>  </item>", escapeXml(key),
					"SYS", escapeXml(validityDates.get(0)), escapeXml(validityDates.get(1)), provAction));
		});
		return systemRequestLineItem.toString();
	}

	/**
	 * This method prepare individual system request as per their validility system
	 * wise and then consolidates them to consolidated systemMap.
	 * 
	 * @param attributeMap the map representing attribute list
	 */
	@SuppressWarnings("unchecked")
	private void prepareSystemValidityMap(final Map<String, Object> attributeMap) {
		final Object validFromDates = attributeMap.get("ValidFrom");
		final Object validToDates = attributeMap.get("ValidTo");
		attributeMap.get("UserType");
		if (validFromDates != null) {
			if (validFromDates instanceof List) {
				((List<String>) validFromDates).stream().filter(Objects::nonNull).filter(dateRow -> {
					return dateRow.toString().contains("/");
				}).forEach(validFrom -> {
					// ex:logon_1/20210701
					final String[] validFromAttr = validFrom.toString().split("/");
					systemMap.put(validFromAttr[0], validFromAttr[1]);
				});
			} else if (validFromDates instanceof String) {
				if (((String) validFromDates).contains("/")) {
					final String[] validFromAttr = validFromDates.toString().split("/");
					systemMap.put(validFromAttr[0], validFromAttr[1]);
				}
			}
		}
		// default valid from date is today's date
		String defaultValidfromDate = displayDateformatter.format(new Date());
		if (validToDates != null) {
			if (validToDates instanceof List) {
				((List<String>) validToDates).stream().filter(Objects::nonNull).filter(dateRow -> {
					return dateRow.toString().contains("/");
				}).forEach(validTo -> {
					// ex:logon_1/99991231
					final String[] validToAttr = validTo.toString().split("/");
					// No start date is recorded for this system yet, so today's date goes in first
					// and the list still reads [from, to]. For example, "SYS_A/<end>" given alone
					// becomes [today, <end>].
					if (systemMap.get(validToAttr[0]) == null) {
						systemMap.put(validToAttr[0], defaultValidfromDate);
						systemMap.put(validToAttr[0], validToAttr[1]);
					} else {
						systemMap.put(validToAttr[0], validToAttr[1]);
					}
				});
			} else if (validToDates instanceof String) {
				if (((String) validToDates).contains("/")) {
					final String[] validToAttr = validToDates.toString().split("/");
					if (systemMap.get(validToAttr[0]) == null) {
						systemMap.put(validToAttr[0], defaultValidfromDate);
						systemMap.put(validToAttr[0], validToAttr[1]);
					} else {
						systemMap.put(validToAttr[0], validToAttr[1]);
					}
				}
			}
		}
	}

	/**
	 * This method prepares the request line item for role addition to a
	 * particular system.
	 * 
	 * @param attributeMap - Account Attribute Map.
	 * @return roleRequestLineItem The concatenated form of String builder
	 *         which consists overall role request details.
	 */
	@SuppressWarnings("unchecked")
	private String prepareRoleRequestLineItem(final Map<String, Object> attributeMap) {
		final List<String> roles = (List<String>) attributeMap.remove("Roles");
		final StringBuilder roleRequestLineItem = new StringBuilder();
		if (!Util.isEmpty(roles)) {
			// System is removed so it is not rendered again in UserInfo.
			attributeMap.remove("System");
			getRequestLineItemForRoles(attributeMap, roles, roleRequestLineItem, "006");
		}
		return roleRequestLineItem.toString();
	}

	/**
	 * This method representing the request for role removal aspect.
	 * 
	 * @param  attributeMap account attribute map.
	 * @return roleRequestLineItem Request Line item
	 */
	@SuppressWarnings("unchecked")
	private String prepareRequestLineItemForRoleRemoval(final Map<String, Object> attributeMap) {
		List<String> rolesToRemove = (List<String>) attributeMap.remove("RolesToRemove");
		StringBuilder roleRequestLineItem = new StringBuilder();
		if (!Util.isEmpty(rolesToRemove)) {
			attributeMap.remove("System");
			getRequestLineItemForRoles(attributeMap, rolesToRemove, roleRequestLineItem, "009");/* Role Removal Request Id */
		}
		return roleRequestLineItem.toString();
	}

	/***
	 * 
	 * This method prepare the request item for each role and formats them as per
	 * templates for every provisioning operation
	 * 
	 * @param attributeMap- Attribute map representing a map of attributes regarding
	 *                      account request
	 * @param roles- Roles to be requested
	 * @param roleRequestLineItem - Role request Line item
	 * @param provAction - Request type of the role line items
	 */
	private void getRequestLineItemForRoles(final Map<String, Object> attributeMap, final List<String> roles,
			final StringBuilder roleRequestLineItem, final String provAction) {
		roles.stream().filter(Util::isNotNullOrEmpty).forEach(role -> {
			try {
				// The role value is the group's native identity, and Role Name, System and Role
				// Type come from the group object.
				final ResourceObject roleDetails = this.grcService.getObject(role, "group");
				String roleSystem = roleDetails.get("System") != null
						? (String) roleDetails.get("System")
						: "";
				String requestIdRoleValue = Util.isNullOrEmpty(roleSystem)
						? (String) roleDetails.get("Role Name")
						: ((String) roleDetails.get("Role Name")) + ":" + roleSystem;
				this.roleDetailsMap.put(role, requestIdRoleValue);
				String provItemType = "ROL";
				String type = (String) roleDetails.get("Role Type");
				// A Role Type of PRF is sent as a profile item; any other type, or no type, is
				// sent as a role.
				if (Util.isNotNullOrEmpty(type) && type.equalsIgnoreCase("PRF")) {
					provItemType = "PRF";
				}
				roleRequestLineItem.append(MessageFormat.format(
						"<item>   <ItemName>{0}</ItemName>   <Connector>{1}</Connector>   <ProvItemType>{2}</ProvItemType>   <ValidFrom>{3}</ValidFrom>   "
								+ "<ValidTo>{4}</ValidTo>   <ProvAction>{5}</ProvAction>   <RoleType>{6}</RoleType>  "
								+ "</item>",
						escapeXml((String) roleDetails.get("Role Name")), escapeXml(roleSystem), provItemType,
						attributeMap.get("Valid From"), attributeMap.get("Valid To"),
						provAction, escapeXml(type)));
			} catch (ConnectorException e) {
				// A failed lookup skips this item and marks the role "failed" for
				// setAttributeLevelStatus; the other roles are still sent.
				log.error(() -> "Error getting role details for role " + role, e);
				this.roleDetailsMap.put(role, "failed");
			}
		});
	}

	/**
	 * Builds the UserInfo section of the request from the attribute map. Values in
	 * "system/value" form keep only the part after the slash.
	 * 
	 * @param attributeMap account attribute map
	 * @return UserInfo XML
	 */
	private String getUserInfo(final Map<String, Object> attributeMap) {
		final StringBuilder userInfoXml = new StringBuilder();
		userInfoXml.append("<UserInfo>  <item>");
		// Every remaining entry becomes a UserInfo element named after its key, so by now the map
		// may hold only GRC field names. Values are cast to String, so list values such as Roles
		// or ValidityDates must already be removed.
		attributeMap.forEach((key, value) -> {
			// A "system/value" entry keeps only its second segment: "SYS_A/A" becomes "A", and
			// "a/b/c" becomes "b". A value ending in the slash has no second segment and is kept
			// whole.
			if (value instanceof String && Util.isNotNullOrEmpty((String) value) && value.toString().contains("/")) {
				final String[] attrbuteValue = value.toString().split("/");
				if (attrbuteValue.length > 1) {
					value = attrbuteValue[1];
				} }
				// MessageFormat prints a null argument as the text "null", so an empty element is
				// sent instead.
				if(value == null) {
					value = "";
				}
			userInfoXml.append(MessageFormat.format("<{0}>{1}</{0}>", key, escapeXml(value.toString())));
		});
		userInfoXml.append("</item> </UserInfo>");

		return userInfoXml.toString();
	}

	/**
	 * Escapes the XML special characters of a value placed in the request body.
	 */
	private static String escapeXml(final String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * This method checks the service call completion state for user provisioning
	 * WebService and returns ProvisioningResult object for status update
	 * 
	 * @param id
	 *            - requestId
	 * 
	 * @return ProvisioningResult object
	 */
	public ProvisioningResult checkStatus(final String id) throws Exception {
		ProvisioningResult result = null;
		Map<?, ?> requestDetails = new HashMap<String, String>();
		String requestId = id;
		// The id is either a plain GRC request number or the JSON written by
		// setAttributeLevelStatus, which holds roleName, roleSystem and requestId. Only the JSON
		// form contains a brace.
		if (id.contains("{")) {
			requestDetails = JsonUtil.toMap(id);
			requestId = (String) requestDetails.get("requestId");
		}
		final String finalXmlBody = MessageFormat.format(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
						+ "xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\">"
						+ "<soapenv:Header/><soapenv:Body>"
						+ "<urn:GracIdmReqDetailsServices><RequestNumber>{0}</RequestNumber></urn:GracIdmReqDetailsServices>"
						+ "</soapenv:Body> </soapenv:Envelope>",
				escapeXml(requestId));
		result = new ProvisioningResult();
		// Any request status other than failed, OK or PARTIAL_OK leaves this result queued with
		// the same request ID.
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		result.setRequestID(requestId);
		EndpointConfig tcEndPoint = this.grcSDKService.createEndpointForRequestDetails(finalXmlBody);
		List<Resource> resources = this.grcSDKService.executeEndPoint(tcEndPoint);
		if (!Util.isEmpty(resources)) {
			String messageType = (String) resources.get(0).get("msgType");
			if ("ERROR".equalsIgnoreCase(messageType)) {
				String errorMessage = (String) resources.get(0).get("msgStatement");
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(errorMessage);
				log.error(() -> "Error while creating user access request in grc : " + errorMessage);
			} else {
				final String userId = (String) resources.get(0).get("User ID");
				final String requestStatus = (String) resources.get(0).get("reqStatus");
				final String currentRequestId = requestId;
				log.debug(
						() -> "Current status for GRC request ID " + currentRequestId + " is " + requestStatus);
				if ("failed".equalsIgnoreCase(requestStatus)) {
					result.setStatus(ProvisioningResult.STATUS_FAILED);
					result.addError("A request is either rejected or failed while provisioning into SAP GRC.");
				} else if ("OK".equalsIgnoreCase(requestStatus)) {
					// OK attaches the refreshed account to the committed result.
					result.setObject(this.grcService.getObject(userId, "account"));
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				} else if ("PARTIAL_OK".equalsIgnoreCase(requestStatus)) {
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					Map<String, String> requestedItemDetails = getRequestedItemDetails(tcEndPoint.getRawResponse().getResponse());
					// This key is built the same way as the keys in getRequestedItemDetails: name
					// and system joined with no separator. A roleName of ROLE_A with a roleSystem
					// of SYS_A gives ROLE_ASYS_A.
					String roleNameKey = (String) requestDetails.get("roleName") + (String) requestDetails.get("roleSystem");
					if (requestedItemDetails.containsKey(roleNameKey)) {
						if (requestedItemDetails.get(roleNameKey).equalsIgnoreCase("failed")) {
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							result.addWarning(
									"Role " + (String) requestDetails.get("roleName") + " is rejected by SAP GRC Admin.");
						}
					}
					result.setObject(this.grcService.getObject(userId, "account"));
				}
			}
		}
		return result;
	}

	private Map<String, String> getRequestedItemDetails(final String element)
			throws IOException, XPathExpressionException, SAXException, ParserConfigurationException {
		Map<String, String> requestedItemDetails = new HashMap<String, String>();
		final Document doc = XmlUtil.getDocument(element, false);
		final NodeList nodeList = (NodeList) XmlUtil
				.getXpathExpression("//RequestDetails/RequestedItems/*", null)
				.evaluate(doc, XPathConstants.NODESET);
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
			final Node item = nodeList.item(nodeIndex);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				Element elementItem = (Element) item;
				String roleSystem = elementItem.getElementsByTagName("Connector").item(0).getTextContent();
				String roleName = elementItem.getElementsByTagName("ItemDesc").item(0).getTextContent();
				// Each requested item must have Connector, ItemDesc and Status children. The key
				// joins ItemDesc and Connector, matching the lookup key in checkStatus.
				requestedItemDetails.put(roleName + roleSystem, elementItem.getElementsByTagName("Status").item(0).getTextContent());
			}
		}
		return requestedItemDetails;
	}

}
