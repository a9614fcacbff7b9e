package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private static ConnectorLogger logger;

	private HttpResponseWrapper httpResponse;
	private String responseErrorMsg;

	private Map _jsonObject;
	List<Server> _taskServers;
	private int _currentPartitionPhase;

	private void setOtherMail(String nativeIdentifier, ProvisioningPlan.AttributeRequest itemObject, boolean isModify,
			ProvisioningResult result) {

		logger.debug(() -> "Enter " + "setOtherMail");

		Object itemValue = itemObject.getValue();
		ProvisioningPlan.Operation op = itemObject.getOperation();

		List existingValue = null;

		List otherMails = new ArrayList();
		StringBuffer paramBuffer = new StringBuffer();

		try {
			String objectURL = getBaseUrl(nativeIdentifier, false);

			if (itemValue != null && itemValue instanceof String && Util.isNotNullOrEmpty(itemValue.toString())) {
				String _strOtherMail = itemValue.toString();

				// A single string may carry several addresses separated by ';'.
				if (_strOtherMail.contains(";")) {
					String[] strOtherMails = _strOtherMail.split(";");
					otherMails.addAll(Arrays.asList(strOtherMails));
				} else {
					otherMails.add(_strOtherMail);
				}
			} else {
				otherMails = (List) itemValue;
			}

			// Add or remove other mail
			if (isModify) {
				// Fetch the existing user information
				processReadRequest(objectURL);

				// The copy is shallow, so the otherMails list read from it is the same list held
				// by _jsonObject, and the removals below change that list too.
				Map fetchedObjectMap = new HashMap(_jsonObject);

				if (!Util.isEmpty(fetchedObjectMap)) {

					if (fetchedObjectMap.containsKey("otherMails")) {
						existingValue = (List) fetchedObjectMap.get("otherMails");
					}
				}
			}

			// Without a modify read, existingValue stays null, so Add sends only the requested
			// mails and Remove reports an error.
			if (op.equals(ProvisioningPlan.Operation.Add)) {
				if (!Util.isEmpty(existingValue)) {
					otherMails.addAll(existingValue);
				}

			} else if (op.equals(ProvisioningPlan.Operation.Remove)) {
				if (!Util.isEmpty(existingValue)) {
					Iterator itr = otherMails.iterator();
					while (itr.hasNext()) {
						String mail = (String) itr.next();
						// check to mail exist in existing mail list
						boolean removeMail = false;
						Iterator itrExistingValue = existingValue.iterator();
						while (itrExistingValue.hasNext()) {
							String strMail = (String) itrExistingValue.next();
							// Matching ignores case and removes only the first matching existing
							// entry for each requested mail.
							if (strMail.equalsIgnoreCase(mail)) {
								// Remove the existing entry, whatever its case
								itrExistingValue.remove();
								removeMail = true;
								break;
							}
						}

						if (!removeMail) {
							result.addError("Existing otherMail list doesn't contain " + mail);
						}
					}

					// The PATCH body replaces the whole otherMails array, so Remove sends the
					// existing list minus the matched entries. Mails that were not found are
					// reported as errors but do not stop the update.
					otherMails = existingValue;
				} else {
					result.addError("Invalid operation, otherMails is not set for the user " + nativeIdentifier);
				}
			}

			Map jsonObject = new HashMap();
			jsonObject.put("otherMails", otherMails);

			paramBuffer.append(JsonUtil.toJson(jsonObject));

			// Get Request details for Update Account API
			RequestDetails apiRequest = getRequestDetails("updateAccount", nativeIdentifier);

			int responseCode = processUpdateRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);

			// Check for response code to be 204 (success)
			if (responseCode != 204) {
				if (httpResponse != null) {
					// responseErrorMsg is set before retrieveErrorMessage builds the error text.
					responseErrorMsg = httpResponse.getResponse();
				}
				String errorMsg = "Error occurred while setting 'otherMails' value. ResponseCode: " + responseCode + " "
						+ retrieveErrorMessage();
				logger.error(() -> errorMsg);
				result.addError(errorMsg);
			}

		} catch (Exception exp) {
			logger.error(() -> "Error occurred while setting 'otherMails'. ", exp);
			result.addError("Error occurred while setting 'otherMails. " + getExceptionMessage(exp));
		}

		logger.debug(() -> "Exit " + "setOtherMail");
	}

	private List<ProvisioningPlan.AttributeRequest> handleListValue(List<String> objectList, String name,
			ProvisioningPlan.Operation op) {
		logger.debug(() -> "Enter " + "handleListValue");

		List<ProvisioningPlan.AttributeRequest> listOfItem = new ArrayList<ProvisioningPlan.AttributeRequest>();
		for (String objValue : objectList) {

			// Null or empty values are skipped, and an empty name yields an empty list.
			if (Util.isNotNullOrEmpty(objValue) && Util.isNotNullOrEmpty(name)) {
				ProvisioningPlan.AttributeRequest item = new ProvisioningPlan.AttributeRequest(name, op,
						objValue);
				listOfItem.add(item);
			}
		}
		logger.debug(() -> "Exit " + "handleListValue");

		return listOfItem;
	}

	/**
	 * Convert an UUID to a byte[] using Microsoft format (for the first three
	 * elements)
	 *
	 * @param uuid The Guid to convert
	 * @return A byte[] that contains the Guid in Microsoft format
	 */

	private byte[] UuidToGuidByteArray(UUID uuid) {

		logger.debug(() -> "Enter " + "UuidToGuidByteArray");

		ByteBuffer bytebuffObj = ByteBuffer.wrap(new byte[16]);

		bytebuffObj.putLong(uuid.getMostSignificantBits());
		bytebuffObj.putLong(uuid.getLeastSignificantBits());

		byte[] guidFormatObj = bytebuffObj.array();
		byte swap;

		// Swap bytes (it's little endian in .NET)
		swap = guidFormatObj[0];
		// The swaps turn the big-endian UUID into the GUID byte layout: bytes 0-3, 4-5 and 6-7 are
		// each reversed and bytes 8-15 stay as they are. For example,
		// 00112233-4455-6677-8899-aabbccddeeff gives 33 22 11 00 55 44 77 66 88 99 aa bb cc dd ee
		// ff.
		guidFormatObj[0] = guidFormatObj[3];
		guidFormatObj[3] = swap;
		swap = guidFormatObj[1];
		guidFormatObj[1] = guidFormatObj[2];
		guidFormatObj[2] = swap;
		swap = guidFormatObj[4];
		guidFormatObj[4] = guidFormatObj[5];
		guidFormatObj[5] = swap;
		swap = guidFormatObj[6];
		guidFormatObj[6] = guidFormatObj[7];
		guidFormatObj[7] = swap;

		logger.debug(() -> "Exit " + "UuidToGuidByteArray");

		return guidFormatObj;
	}

	/**
	 * Composing the scheme since it is different for accounts and group
	 *
	 * @param req the account or group request
	 * @return Schema
	 */

	private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
		// Any request that is not an AccountRequest uses the group schema.
		return ((req instanceof ProvisioningPlan.AccountRequest) ? this.getApplication().getSchema("account")
				: this.getApplication().getSchema("group"));
	}

	private Map<String, Object> EncodePasswords() throws Exception {
		Map app = new HashMap();
		String encodedValue;

		// Work on a deep copy so the encoded values never replace the attributes of the live
		// application.
		Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
		List<String> encryptedAttrs = appObj.getEncrpytedConfigAttributes();
		Set<String> passwordAttr = new HashSet<String>();
		passwordAttr.add("exchangeUserPassword");

		app = appObj.getAttributes();
		// Encode the encrypted attributes for the RPC service; the IQService
		// password is only marked as sensitive
		for (String attr : encryptedAttrs) {
			if (!"IQServicePassword".equalsIgnoreCase(attr)) {
				if (passwordAttr.contains(attr)) {
					// Only exchangeUserPassword is decrypted before encoding; the other encrypted
					// attributes are encoded as stored. A missing attribute becomes the text
					// "null".
					encodedValue = RPCService.encode(getDecryptedAttributeValue(String.valueOf(app.get(attr))));
				} else {
					encodedValue = RPCService.encode(String.valueOf(app.get(attr)));
				}

				app.put(attr, encodedValue);
				LogContext.addSensitiveValue(encodedValue);
			} else {
				// The IQService password is passed on unencoded but is still masked in logs.
				LogContext.addSensitiveValue(app.get(attr));
			}
		}
		return app;
	}

	/**
	 * Sets correct error message and status in the response object.
	 * 
	 * @param errorMSg
	 * @param result
	 */
	public void setErrorMessage(String errorMSg, ProvisioningResult result) {

		result.addError(errorMSg);
		result.setStatus("failed");
		logger.error(() -> errorMSg);
	}

	public String getExceptionMessage(Exception expObj) {

		String message = null;

		// A cause is preferred and is rendered with its class name; the result is never null.
		if (expObj.getCause() != null) {
			message = expObj.getCause().toString();
		} else if (expObj.getMessage() != null) {
			message = expObj.getMessage();
		} else {
			message = expObj.toString();
		}

		return message;
	}

	/**
	 * @param objectType
	 * @param suggestedPartitionCount
	 * @param filter
	 * @param ops
	 * @throws ConnectorException
	 */

	public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException {

		List<Partition> partitionsList = new ArrayList<Partition>();

		this.getApplication().getAttributeValue("deltaAggregation");
		
		this._currentPartitionPhase = 0;

		_taskServers = (List<Server>) ops.get("SERVER_INFO");
		suggestedPartitionCount = getSuggestedPartitionCount(suggestedPartitionCount);
		// The preload partition is built first, as phase 0, and gets the count before a value of
		// zero or less is replaced by 5.
		Partition deltaChangePreloadParition = getCacheBuilderPartition(objectType, ops, suggestedPartitionCount,
				this._currentPartitionPhase);
		partitionsList.add(deltaChangePreloadParition);

		// Increment the currentPartitionPhase counter.
		this._currentPartitionPhase++;

		if (suggestedPartitionCount <= 0) {
			suggestedPartitionCount = 5;
		}

		ops.put("NumberOfPartitionThread", suggestedPartitionCount);

		for (int prtitionIndex = 0; prtitionIndex < suggestedPartitionCount; prtitionIndex++) {
			ops.put("partitionIndex", prtitionIndex);
			// Each partition needs its own copy of ops because partitionIndex is overwritten on
			// every pass. The cast requires ops to be a HashMap.
			Map partitionMap = (Map) ((HashMap) ops).clone();

			Partition partition = createChangedObjectsPartitions(objectType, prtitionIndex, filter, partitionMap);
			partitionsList.add(partition);

		}
		
		// The cleanup partition is added only when more than one task server is listed and
		// cacheRmiPort is empty.
		if(!Util.isEmpty(_taskServers) && _taskServers.size() >1 ){
		if(Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))){
			Partition partition = getCacheCleanUpPartition(objectType, ops);
			partitionsList.add(partition);
		}
		}
		
		logger.debug(() -> "Task Servers " + (ArrayList) ops.get("SERVER_INFO"));
		insertServerInfoInPartitions(partitionsList, ops);

		return (partitionsList.isEmpty() ? null : partitionsList);

	}
}
