package branobex.connector.azuread;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.RPCService;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;

/**
 * Reads and changes the Exchange Online side of Azure AD accounts (mailbox attributes and shared
 * mailbox membership) through IQService, which runs the Exchange Online commands for the
 * connector. The schema names these attributes with an "EXO_" prefix; IQService knows them
 * without it. Every answer carries the mailbox attributes keyed by userPrincipalName under
 * "mailBoxAttributesMap" and the shared mailboxes of each user under "membershipData".
 * IQService keeps one Exchange session per request id: the id it returns is sent again with
 * later requests so they reuse that session.
 */
public class ExchangeOnlineRequestHandler {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(ExchangeOnlineRequestHandler.class);

	private static final String RPC_SERVICE = "ExchangeOnline";
	private static final String EXO_PREFIX = "EXO_";
	private static final String SHARED_MAILBOX = "sharedMailbox";
	static final String MAILBOX_ATTRIBUTES = "mailBoxAttributesMap";
	static final String MEMBERSHIP_DATA = "membershipData";

	private Schema schema;
	private String objectType;
	private RPCService service;
	private Map<String, Object> app;
	/** Exchange attribute names without the prefix */
	private List<String> exoAttributes;
	private boolean sharedMailboxAttrPresent;
	private String exchangeEnvName;
	private boolean disposePSSessions;
	private boolean makeOneRequestPerExchangeAttr;
	private String iqserviceRequestID;

	public ExchangeOnlineRequestHandler(Schema schema, String objectType, RPCService service, Map<String, Object> app,
			List<String> exoAttributes, boolean sharedMailboxAttrPresent, String exchangeEnvName) {
		this.schema = schema;
		this.objectType = objectType;
		this.service = service;
		this.app = app;
		this.exoAttributes = exoAttributes;
		this.sharedMailboxAttrPresent = sharedMailboxAttrPresent;
		this.exchangeEnvName = exchangeEnvName;
	}

	/**
	 * Opens an Exchange Online session with the application's settings and keeps the request id
	 * IQService gives it.
	 */
	public void testConfiguration() throws Exception {
		RpcResponse response = execute("testConfiguration", new HashMap<String, Object>());
		if (response != null && Util.isNotNullOrEmpty(response.getRequestId())) {
			iqserviceRequestID = response.getRequestId();
		}
	}

	/**
	 * Reads the Exchange attributes and shared mailboxes of one user.
	 *
	 * @param identity objectId or userPrincipalName of the user
	 */
	public Map<String, Object> getObject(String identity) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("identity", identity);
		return toResultData(execute("getObject", data));
	}

	/**
	 * Reads the Exchange attributes of one page of users. Shared mailbox membership is read with
	 * the first page only, for all users.
	 *
	 * @param userObjectIds objectIds of the users of the page
	 * @param firstPage     true for the first page of the aggregation
	 * @param morePages     true when more pages of users follow, so the session stays open
	 */
	public Map<String, Object> iterate(List<String> userObjectIds, boolean firstPage, boolean morePages)
			throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("objectIds", userObjectIds);
		data.put("firstPage", firstPage);
		data.put("morePages", morePages);
		return toResultData(execute("iterate", data));
	}

	/**
	 * Applies Exchange attribute and shared mailbox requests to one user. Each request gets its
	 * result; a failure is also added to the overall result.
	 *
	 * @return the user's mailbox attributes and shared mailboxes after the change
	 */
	public Map<String, Object> perfromUpdate(List<ProvisioningPlan.AttributeRequest> attributeRequests,
			String nativeIdentity, ProvisioningResult result) throws Exception {
		List<List<ProvisioningPlan.AttributeRequest>> batches = new ArrayList<List<ProvisioningPlan.AttributeRequest>>();
		if (makeOneRequestPerExchangeAttr) {
			for (ProvisioningPlan.AttributeRequest req : attributeRequests) {
				List<ProvisioningPlan.AttributeRequest> one = new ArrayList<ProvisioningPlan.AttributeRequest>();
				one.add(req);
				batches.add(one);
			}
		} else {
			batches.add(attributeRequests);
		}

		Map<String, Object> resultData = new HashMap<String, Object>();
		for (List<ProvisioningPlan.AttributeRequest> batch : batches) {
			List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();
			for (ProvisioningPlan.AttributeRequest req : batch) {
				Map<String, Object> change = new HashMap<String, Object>();
				change.put("name", withoutPrefix(req.getName()));
				change.put("operation", req.getOperation() != null ? req.getOperation().toString() : null);
				change.put("value", req.getValue());
				changes.add(change);
			}
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("identity", nativeIdentity);
			data.put("attributeRequests", changes);

			ProvisioningResult batchResult = new ProvisioningResult();
			batchResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
			try {
				resultData = toResultData(execute("provision", data));
			} catch (Exception e) {
				String message = "Exchange Online update failed for " + nativeIdentity + ": " + e.getMessage();
				logger.error(() -> message);
				batchResult.setStatus(ProvisioningResult.STATUS_FAILED);
				batchResult.addError(message);
				result.addError(message);
			}
			for (ProvisioningPlan.AttributeRequest req : batch) {
				req.setResult(batchResult);
			}
		}
		return resultData;
	}

	/**
	 * Sends one request to IQService with the application, the object type, the Exchange
	 * attributes asked for and the session settings.
	 */
	private RpcResponse execute(String method, Map<String, Object> data) throws Exception {
		data.put("Application", app);
		data.put("objectType", objectType);
		data.put("exoAttributes", exoAttributes != null ? exoAttributes : new ArrayList<String>());
		data.put(SHARED_MAILBOX, sharedMailboxAttrPresent);
		data.put("ExchangeEnvironmentName", exchangeEnvName);
		data.put("disposePSSessions", disposePSSessions);
		if (schema != null) {
			data.put("identityAttribute", schema.getIdentityAttribute());
		}
		if (Util.isNotNullOrEmpty(iqserviceRequestID)) {
			data.put("requestId", iqserviceRequestID);
		}
		logger.debug(() -> "Sending Exchange Online request " + method);
		RpcResponse response = service.execute(new RpcRequest(RPC_SERVICE, method, data));
		if (response != null && Util.isNotNullOrEmpty(response.getRequestId())) {
			iqserviceRequestID = response.getRequestId();
		}
		return response;
	}

	/**
	 * The answer's mailbox attributes, renamed to their schema names ("Alias" to "EXO_Alias"), and
	 * its shared mailbox membership.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> toResultData(RpcResponse response) {
		Map<String, Object> resultData = new HashMap<String, Object>();
		Map<String, Object> attributes = response != null ? response.getResultAttributes() : null;
		HashMap<String, Map<String, Object>> mailboxAttributes = new HashMap<String, Map<String, Object>>();
		if (attributes != null && attributes.get(MAILBOX_ATTRIBUTES) instanceof Map) {
			Map<String, Object> byUser = (Map<String, Object>) attributes.get(MAILBOX_ATTRIBUTES);
			for (Map.Entry<String, Object> user : byUser.entrySet()) {
				Map<String, Object> schemaValues = new HashMap<String, Object>();
				if (user.getValue() instanceof Map) {
					for (Map.Entry<String, Object> attr : ((Map<String, Object>) user.getValue()).entrySet()) {
						schemaValues.put(EXO_PREFIX + withoutPrefix(attr.getKey()), attr.getValue());
					}
				}
				mailboxAttributes.put(user.getKey(), schemaValues);
			}
		}
		resultData.put(MAILBOX_ATTRIBUTES, mailboxAttributes);
		resultData.put(MEMBERSHIP_DATA, attributes != null && attributes.get(MEMBERSHIP_DATA) instanceof Map
				? new HashMap<String, Object>((Map<String, Object>) attributes.get(MEMBERSHIP_DATA))
				: new HashMap<String, Object>());
		return resultData;
	}

	private static String withoutPrefix(String name) {
		return name != null && name.toUpperCase().startsWith(EXO_PREFIX) ? name.substring(EXO_PREFIX.length()) : name;
	}

	public String getIqserviceRequestID() {
		return iqserviceRequestID;
	}

	public void setIqserviceRequestID(String iqserviceRequestID) {
		this.iqserviceRequestID = iqserviceRequestID;
	}

	public void setApp(Map<String, Object> app) {
		this.app = app;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setService(RPCService service) {
		this.service = service;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public void setExoAttributes(List<String> exoAttributes) {
		this.exoAttributes = exoAttributes;
	}

	public void setSharedMailboxAttrPresent(boolean sharedMailboxAttrPresent) {
		this.sharedMailboxAttrPresent = sharedMailboxAttrPresent;
	}

	public void setExchangeEnvName(String exchangeEnvName) {
		this.exchangeEnvName = exchangeEnvName;
	}

	public void setDisposePSSessions(boolean disposePSSessions) {
		this.disposePSSessions = disposePSSessions;
	}

	public void setMakeOneRequestPerExchangeAttr(boolean makeOneRequestPerExchangeAttr) {
		this.makeOneRequestPerExchangeAttr = makeOneRequestPerExchangeAttr;
	}
}
