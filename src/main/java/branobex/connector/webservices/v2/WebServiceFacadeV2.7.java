package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import branobex.connector.ConnectorException;
import branobex.connector.webservices.WebServiceFacade;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;

public class WebServiceFacadeV2  extends WebServiceFacade {


	private static final ConnectorLogger LOGGER = ConnectorLogger
			.getLogger(WebServiceFacadeV2.class);

	/**
	 * List that contains the details(like Operation, Response mapping) for the required operation
	 */
	private List<EndpointConfig> endpoints;
	
	
	/**
	 * Request orchestrator to execute commands for the provided endpoints.
	 */
	private RequestOrchestratorV2 requestOrchestratorV2;
	

	/**
	 * Builds an error message from the HTTP status code of the exception cause.
	 * 
	 * @param e
	 *            the exception whose cause may be an {@link HttpException}
	 * @return "status : description" for known status codes, otherwise null
	 */
	private String addErrorMessageAsPerErrorCode(Exception e) {
		String info = null;
		int responseStatus = 0;
		// Without an HttpException cause the status stays 0, which matches no branch, so the
		// method returns null.
		if (e.getCause() != null && e.getCause() instanceof HttpException) {
			responseStatus = ((HttpException) e.getCause()).getErrorCode();
		}
		if (responseStatus == 404) {
			info = "Not Found";
		} else if (responseStatus == 408) {
			info = "Request Timeout";
		} else if (responseStatus == 503) {
			info = "Service Unavailable";
		} else if (responseStatus == 403) {
			info = "Forbidden";
		} else if (responseStatus == 401) {
			info = "Unauthorized";
		} else if (responseStatus == 400) {
			info = "Bad Request";
		} else if (responseStatus == 201) {
			info = "Created";
		}
		// For a 404 this gives "404 : Not Found". Unlisted codes such as 500 give null.
		return info != null ? responseStatus + " : " + info : null;
	}

	private void changePassword(final List<AttributeRequest> attributeRequests,
			final String nativeIdentity, final String planNativeIdentity ) throws ConnectorException {
		ProvisioningResult result = null;
		Map<String, Object> dataMap = new HashMap<String, Object>();
	    try {
	    	    	
	    	List<EndpointConfig> changePasswordEndPoints = extractEndpoints("Change Password", true);
	    	// Extract values from the attribute request.
			dataMap = extractAttributeRequestValues(attributeRequests, nativeIdentity, planNativeIdentity);
			LOGGER.debug(() -> "Operation: Change Password"
					+ ", endpoints count: " + endpoints.size());

			// The same map serves as both arguments, so the orchestrator reads and writes one map.
			List<Map<String, Object>> response = requestOrchestratorV2.process(changePasswordEndPoints, dataMap, dataMap, null);

			LOGGER.debug(() -> "Change password operation response : "
					+ response);

		} catch (WebServicesSdkException | CloneNotSupportedException | ConnectorException e) {
			LOGGER.error(() -> "Error performing change password operation: "
					+ e.getMessage());
			String errorMessage = null;
			// With an empty exception message the text comes from the HTTP status. It stays null
			// for a status not listed there.
			if(Util.isNullOrEmpty(e.getMessage())) {
				errorMessage = addErrorMessageAsPerErrorCode(e);
			} else {
				errorMessage = e.getMessage();
			}
			// Every attribute request gets its own result carrying the same message, since the
			// endpoints ran once for all of them.
			for (AttributeRequest attributeRequest : attributeRequests) {
				result = new ProvisioningResult();
				result.addError(errorMessage);
				connector.shouldRetry(e, errorMessage,result);
				attributeRequest.setResult(result);
			}
		}
	}

	/**
	 * This method is to add permission request to the result object
	 * @param accountRequest
	 * @param planNativeIdentity
	 */
	private void handlePermissionRequests(final AbstractRequest accountRequest, final String planNativeIdentity) {
		List<PermissionRequest> permissionRequestList = accountRequest.getPermissionRequests();
		if(Util.isEmpty(permissionRequestList)) {
			return;
		}
		for(PermissionRequest permissionRequest : permissionRequestList) {
			// A fresh map per permission request keeps one request's target value out of the next.
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("nativeIdentity", accountRequest.getNativeIdentity());
	    	if (!Util.isEmpty(planNativeIdentity)) {
	    		dataMap.put("planNativeIdentity", planNativeIdentity);
	    	}
	    	final String connectorOperation = getConnectorOperationFromPermissionRequest(permissionRequest);
	    	ProvisioningResult result = new ProvisioningResult();
			try {
				// The result starts as committed and only gains an error if some call below
				// throws.
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				List<EndpointConfig> permissionEndPoints = extractEndpoints(connectorOperation, true);
				LOGGER.debug(() -> "Operation: "
						+ connectorOperation
						+ ", dataMap: " + dataMap + ", endpoints count: " + endpoints.size());
				final Object attributevalue = permissionRequest.getValue();
				LOGGER.debug(() -> "Attempting to execute request for permission value: " + attributevalue);
				try {
					if(attributevalue instanceof String) {
						dataMap.put(permissionRequest.getTarget(), attributevalue);
						requestOrchestratorV2.process(permissionEndPoints, dataMap, dataMap, null);
					} else if (attributevalue instanceof List) {
						List<String> valueList = new ArrayList<String>();
						valueList.addAll((List)attributevalue);
						// The same map is reused for each value, so only the target key changes
						// between calls. For ["a","b"] two requests run, with target=a and then
						// target=b.
						for(String value : valueList) {
							dataMap.put(permissionRequest.getTarget(), value);
							requestOrchestratorV2.process(permissionEndPoints, dataMap, dataMap, null);
						}
					}
				} catch (CloneNotSupportedException e) {
					// Wrapped so the outer catch records it on this permission's result.
					throw new ConnectorException(e.getMessage(), e);
				}
			} catch (ConnectorException e) {
				LOGGER.warn(
						() -> "Exception while updating permission(s) : " + e.getMessage(), e);
				String errorMessage = null;
				if(Util.isNullOrEmpty(e.getMessage())) {
					errorMessage = addErrorMessageAsPerErrorCode(e);
					result.addError(errorMessage);
				} else {
					result.addError(e.getMessage());
				}
				connector.shouldRetry(e,errorMessage,result);
			}
			permissionRequest.setResult(result);
		}
	}
	

	/**
	 * This method will extract the request attributes into a {@link Map}.
	 * 
	 * @param accountRequest
	 *            {@link AbstractRequest}
	 * @return {@link Map} of request attribute to Map of values
	 */
	private static Map<String, Object> extractAccountRequestValues(
			final AbstractRequest accountRequest, String nativeIdentity, final String planNativeIdentity) {
		final Map<String, Object> extractedAttributeRequestAttrs = new HashMap<String, Object>();

		// Setting the native identity and planNativeIdentifiy if available.
		List<AttributeRequest> attributeList = null;
		// Request attributes are collected only when the caller passes no nativeIdentity; the
		// identity then comes from the request. With a caller-supplied identity the map holds only
		// the identity keys.
		if(!Util.isNotNullOrEmpty(nativeIdentity)) {
			attributeList = accountRequest.getAttributeRequests();
			nativeIdentity = accountRequest.getNativeIdentity();
		}
		extractedAttributeRequestAttrs.put("nativeIdentity",
				nativeIdentity);
		if (!Util.isEmpty(planNativeIdentity))
			extractedAttributeRequestAttrs.put("planNativeIdentity", planNativeIdentity
					);

		if (attributeList != null) {
			for (final AttributeRequest attribute : attributeList) {
				final String name = attribute.getName();
				final Object attributeValue = attribute.getValue();
				if (Util.isNotNullOrEmpty(name) && attributeValue != null) {
					extractedAttributeRequestAttrs.put(name,
							getAttributeValue(attributeValue));
				}
			}
		}

		return extractedAttributeRequestAttrs;
	}
	
	/**
	 * This method will extract the request attributes into a {@link Map}.
	 * 
	 * @param attributeRequests
	 *            {@link List<AttributeRequest>}
	 * @return {@link Map} of request attribute to Map of values
	 */
	private static Map<String, Object> extractAttributeRequestValues(
			final List<AttributeRequest> attributeRequests, final String nativeIdentity, final String planNativeIdentity) {
		// The "nativeIdentity" key is always present, even when its value is null.
		final Map<String, Object> extractedAttributeRequestAttrs = new HashMap<String, Object>();

		// Setting the native identity and planNativeIdentifiy if available.
		extractedAttributeRequestAttrs.put("nativeIdentity",
				nativeIdentity);
		if (!Util.isEmpty(planNativeIdentity))
			extractedAttributeRequestAttrs.put("planNativeIdentity", planNativeIdentity
					);
		
		if (attributeRequests != null) {
			for (final AttributeRequest attribute : attributeRequests) {
				Attributes argumentList = attribute.getArguments();
				if (!Util.isEmpty(argumentList)) {
	
				   // Arguments are copied as they are, without getAttributeValue; one named
				   // "nativeIdentity" replaces the identity set above.
				   Iterator iter = argumentList.entrySet().iterator();
				   while (iter.hasNext()) {
					    Map.Entry arg = (Map.Entry)iter.next();
					    final String argumentName = (String) arg.getKey();
					    final Object argumentValue = arg.getValue();
					    extractedAttributeRequestAttrs.put(
					    		argumentName,
								argumentValue);
				   }
				}
				// The attribute's own value is written after its arguments, so it wins over an
				// argument of the same name. Later requests overwrite earlier ones.
				final String name = attribute.getName();
				final Object attributeValue = attribute.getValue();
				if (Util.isNotNullOrEmpty(name) && attributeValue != null) {
					extractedAttributeRequestAttrs.put(name,
							getAttributeValue(attributeValue));
				}
			}
		}

		return extractedAttributeRequestAttrs;
	}



	/**
	 * Booleans keep their type, lists become JSON text and anything else becomes its toString().
	 * For example, Integer 5 becomes "5".
	 */
	private static Object getAttributeValue(final Object attributeValue) {

		Object returnValue;

		if (attributeValue == null) {

			returnValue = null;

		} else if (attributeValue instanceof Boolean) {

			returnValue = (Boolean) attributeValue;

		} else if (attributeValue instanceof List<?>) {

			returnValue = JsonUtil.toJson(attributeValue);
			

		} else {

			returnValue = attributeValue.toString();

		}

		return returnValue;
	}

	/**
	 * Finds the endpoint(Operation configuration) for the required operation
	 * 
	 * @Param operationType Type of operation to be performed - create, delete
	 *        etc
	 */
	private List<EndpointConfig> extractEndpoints(String operationType, boolean failIfEmpty)
			throws ConnectorException {
		// A null operation type matches nothing and yields an empty list. Matching endpoints keep
		// their configured order.
		List<EndpointConfig> getObjectEndPoints = operationType != null ?endpoints.stream()
				.filter(ep -> operationType.equals(ep.getOperationType()))
				.collect(Collectors.toList()) : Collections.emptyList();
		
		// When failIfEmpty is false, a caller may get an empty list and must handle it.
		if ( Util.isEmpty(getObjectEndPoints) && failIfEmpty )   {
			throw new ConnectorException("No configuration found for '"
					+ (operationType == null ? "null" : operationType.toString())
					+ "'. Please add at least one operation and try again.");
		}
		
		return getObjectEndPoints;
	}

	private static String getLoggableErrorMessage(String baseErrMsg,
			Exception e) {
		baseErrMsg = baseErrMsg != null ? baseErrMsg : "";
		// An exception with a null cause fails the instanceof check and takes the plain branch.
		if (e instanceof WebServicesSdkException
				&& e.getCause() instanceof HttpException) {
			// No separator is added between the base message and "Url:".
			baseErrMsg = baseErrMsg + "Url: {0}, Message: {1},"
					+ " HTTP Error Code: {2}";
			HttpException hEx = (HttpException) e.getCause();
			// The whole string is a MessageFormat pattern, so braces or apostrophes in baseErrMsg
			// are read as pattern syntax.
			baseErrMsg = MessageFormat.format(baseErrMsg, hEx.getUrl(),
					hEx.getMessage(), hEx.getErrorCode());
		} else {
			baseErrMsg = baseErrMsg + " Error: " + e.getMessage();
		}
		return baseErrMsg;
	}
	
	/**
	 * Clean up request orchestrator and other resources
	 */
	@Override
	public void cleanup() {
	
		// The orchestrator may never have been set, so cleanup must not assume it exists.
		if(requestOrchestratorV2 != null) {
			requestOrchestratorV2.close();
		}
		
	}
}
