package eldevan.connector.oraclefusionhcm;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.resource.Resource;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;

/**
 * Utility class for Oracle Fusion HCM Connector.
 *
 */
public class OracleFusionHCMUtil {

	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;
	
	/**
	 * Looks up the person by PersonNumber and returns the href of the first self link. It throws
	 * ObjectNotFoundException when nothing matches.
	 */
	public static String getSelfLinkForUpdateOperation(Map<String, Object> attributes, String personNumber, int timeout, boolean isWorkersApi)
			throws Exception {
		LoggingUtil.debug(CLASS, "Creating self link for update operation of person {0}", new Object[] { personNumber });
		EndpointConfig getObjectWithLinks = new EndpointConfig("Get Object", "Get Object");
		// If the authentication is Basic, apply basic Authorization to Endpoint
		// config
		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(getObjectWithLinks, attributes);
		}

		// Now creating endpoint to get the self link for person which will be
		// later used for the update operation
		Map query = new HashMap();
		query.put("q", "PersonNumber=" + personNumber);
		String endPointUrl = null;
		if(isWorkersApi)
		{
			endPointUrl = (String) attributes.get("url") + "/hcmRestApi/resources/latest/userAccounts?fields=Username&onlyData=false&" + 
					getQueryEncodedWithAppendedWorkerType(query, false);
		}
		else
		{
		
		endPointUrl = (String) attributes.get("url") + 
				MessageFormat.format("/hcmRestApi/resources/latest/emps?{0}&links=self", getQueryEncodedWithAppendedWorkerType(query, false));
		}
				
		// Add updateAttributesSelfLink to attribute Mappings for update
		// operation
		Map updateSelfLinkMap = (Map) attributes.get("attributeMappings");
		// The entry is added to the caller's shared mapping before the request runs, so the
		// returned item exposes links[0].href as updateAttributesSelfLink, which is read below.
		updateSelfLinkMap.put("updateAttributesSelfLink", "links[0].href");
		attributes.put("attributeMappings", updateSelfLinkMap); 
		
					
		URL getObjectUrl;
		try {
			getObjectUrl = new URL(endPointUrl);
		} catch (MalformedURLException e) {
			LoggingUtil.error(CLASS, "Error while creating endpoint for getObject with Self Links ", new Object[] { e });
			throw new ConnectorException("Error while encoding url for getObject with Self Links ", e);
		}

		RequestConfig getObjectRequestConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		getObjectRequestConfig.setUrl(getObjectUrl);
		getObjectRequestConfig.setSslOptions(getSslOptionMap(timeout));

		getObjectWithLinks.setRequestConfig(getObjectRequestConfig);

		getObjectWithLinks.setResponseConfig(getResponseConfig(attributes, "items"));
		List<Resource> listResources = Collections.<Resource> emptyList();

		// The mediator is closed as soon as the lookup finishes, even if it throws.
		try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
			listResources = (List<Resource>) executionMediator.processEndpoint(getObjectWithLinks, null, null);
		}

		if (Util.isEmpty(listResources)) {
			throw new ObjectNotFoundException(personNumber);
		}

		String updateEndpoint = null;
		// Only the first matching item is used. An empty result has already been turned into
		// ObjectNotFoundException.
		Map object = (Map) listResources.get(0);
		updateEndpoint = (String) object.get("updateAttributesSelfLink");
		LoggingUtil.debug(CLASS, "Returning self link for update operation of person {0} : {1}",
				new Object[] { personNumber, updateEndpoint });

		return updateEndpoint;
	}
	
	/**
	 * Builds the request that writes updateAttributesMap for the person. It uses PATCH on the
	 * update self link or POST on the create self link, depending on which one the workers lookup
	 * returns.
	 */
	public static RequestConfig createRequestConfig(Map<String, Object> attributes, String personNumber, int timeout, 
			String selfLinkPath, String createAttributeSelfLinkPath, Object updateAttributesMap)
			throws Exception {
		//Step 1 - Get the self links of the person from the workers get response
		RequestConfig requestConfig = null;
		List<Resource> listResources = getSelfLinkResource(attributes, personNumber, timeout, selfLinkPath, createAttributeSelfLinkPath);
		
		String updateEndpoint = null;
		Map object = (Map) listResources.get(0);
		// Falls back to the create self link when there is no update self link
		Object updateApis = object.get("updateAttributesSelfLink");
		boolean isCreateRecord = false;
		
		// The self link may come back as a list or a single string. A missing link or an empty
		// list falls back to the first create link and marks the call as a create, so
		// createAttributesSelfLink must then hold at least one entry.
		if (null != updateApis)
		{
			if (updateApis instanceof List)
			{
				List lstEndpoints = (List)updateApis;
				if (!lstEndpoints.isEmpty())
				{
					updateEndpoint = (String)lstEndpoints.get(0);
				}
				else
				{
					Object createObject = object.get("createAttributesSelfLink");
					List createEndpoints = (List)createObject;
					updateEndpoint = (String)createEndpoints.get(0);
					isCreateRecord = true;
				}	
			}
			else
				updateEndpoint = (String)updateApis;
		}
		else
		{
			Object createObject = object.get("createAttributesSelfLink");
			List createEndpoints = (List)createObject;
			updateEndpoint = (String)createEndpoints.get(0);
			isCreateRecord = true;
		}
			
		LoggingUtil.debug(CLASS, "Returning self link for update operation of person {0} : {1}",
				new Object[] { personNumber, updateEndpoint });
		
		// Step 2 - After getting the self link, creating endpoint with Patch
		// operation to update the user, or Post to create the record
		URL updateAttributesUrl = new URL(updateEndpoint);

		// A create self link gets a POST that adds a record, and an update self link gets a PATCH
		// on the existing one.
		if (isCreateRecord)
			requestConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.POST);
		else
			requestConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.PATCH);
		
		requestConfig.setUrl(updateAttributesUrl);
		requestConfig.setBody(updateAttributesMap);
		requestConfig.setSslOptions(getSslOptionMap(timeout));

		return requestConfig;
	}
	
	/**
	 * Queries workers by PersonNumber, including emails, phones and workersDFF. It returns the
	 * non-empty item list or throws ObjectNotFoundException.
	 */
	private static List<Resource> getSelfLinkResource(Map<String, Object> attributes, String personNumber, int timeout, 
			String selfLinkPath, String createAttributeSelfLinkPath )
			throws CloneNotSupportedException{
		LoggingUtil.debug(CLASS, "Creating self link for update operation of person {0}", new Object[] { personNumber });
		EndpointConfig getObjectWithLinks = new EndpointConfig("Get Object", "Get Object");
		// If the authentication is Basic, apply basic Authorization to Endpoint
		// config
		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(getObjectWithLinks, attributes);
		}

		// Now creating endpoint to get the self links for person which will be
		// later used for the update operation
		Map query = new HashMap();
		query.put("q", "PersonNumber=" + personNumber);
		String endPointUrl = (String) attributes.get("url") + MessageFormat.format("/hcmRestApi/resources/latest/workers?fields=emails:*;phones:*;workersDFF:*&{0}", getQueryEncodedWithAppendedWorkerType(query, false));
					
		// Add updateAttributesSelfLink and createAttributesSelfLink to
		// attribute Mappings for update operation
		Map updateSelfLinkMap = (Map) attributes.get("attributeMappings");
		// This writes into the caller's shared attributeMappings map, so both paths stay there for
		// later calls that use the same attributes. They are set before the request runs so that
		// each returned item carries the two keys read in createRequestConfig.
		updateSelfLinkMap.put("updateAttributesSelfLink", selfLinkPath);
		updateSelfLinkMap.put("createAttributesSelfLink", createAttributeSelfLinkPath);
		attributes.put("attributeMappings", updateSelfLinkMap); 
		
		URL getObjectUrl;
		try {
			getObjectUrl = new URL(endPointUrl);
		} catch (MalformedURLException e) {
			LoggingUtil.error(CLASS, "Error while creating endpoint for getObject with Self Links ", new Object[] { e });
			throw new ConnectorException("Error while encoding url for getObject with Self Links ", e);
		}

		RequestConfig getObjectRequestConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		getObjectRequestConfig.setUrl(getObjectUrl);
		getObjectRequestConfig.setSslOptions(getSslOptionMap(timeout));

		getObjectWithLinks.setRequestConfig(getObjectRequestConfig);

		getObjectWithLinks.setResponseConfig(getResponseConfig(attributes, "items"));
		List<Resource> listResources = Collections.<Resource> emptyList();

		try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
			listResources = (List<Resource>) executionMediator.processEndpoint(getObjectWithLinks, null, null);
		}

		if (Util.isEmpty(listResources)) {
			throw new ObjectNotFoundException(personNumber);
		}

		return listResources;
	}
	
	/**
	 * The date is taken in UTC. A negative offset moves into the past, so -60 gives 60 days before
	 * now, and 0 gives now.
	 */
	public static Date getDate(int offSetDays) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (offSetDays != 0)
			cal.add(Calendar.DATE, offSetDays);
		
		return cal.getTime();
	}
	
	public static String getQueryEncodedWithAppendedWorkerType(Map<String, String> queryParamMap, boolean isAggregatePendingNonWorker) {
		String encodedQueryUrl = "";
		for (Map.Entry<String, String> entry : queryParamMap.entrySet()) {
			String queryString = entry.getValue();
			// The placeholder is replaced before encoding, so the inserted quotes and spaces get
			// encoded too.
			if (queryString.contains("workerTypeValue"))
			{
				// By default only types 'C' and 'E' match. The flag adds 'P' and 'N'.
				String workerTypeString = "'C' or 'E'";
				if (isAggregatePendingNonWorker)
					workerTypeString = "'C' or 'E' or 'P' or 'N'";
				
				queryString = queryString.replace("workerTypeValue", workerTypeString);
			}
			
			try {
				if (!Util.isEmpty(encodedQueryUrl))
					encodedQueryUrl = encodedQueryUrl.concat("&");
				// Pairs are joined with '&' in map iteration order, and an empty map yields "".
				// For example, q -> PersonNumber=1001 becomes q=PersonNumber%3D1001.
				encodedQueryUrl = encodedQueryUrl
						.concat(entry.getKey() + "=" + URLEncoder.encode(queryString, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				LoggingUtil.error(CLASS, "Error while creating endpoint for aggregation {0} ", new Object[] { e });
				throw new ConnectorException("Error while encoding url for aggregation ", e);
			}
		}

		return encodedQueryUrl;
	}
	
	public static String getQueryEncodedWithAppendedWorkerTypeForWorkersEndPoint(Map<String, String> queryParamMap) {
		String encodedQueryUrl = "";
		for (Map.Entry<String, String> entry : queryParamMap.entrySet()) {
			String queryString = entry.getValue();
			if (queryString.contains("workerTypeValue"))
			{
				// Unlike getQueryEncodedWithAppendedWorkerType, this always matches all four
				// types, written as separate workRelationships.WorkerType comparisons joined with
				// OR.
				String workerTypeString = "workRelationships.WorkerType='C' OR workRelationships.WorkerType='E' OR workRelationships.WorkerType='P' OR workRelationships.WorkerType='N'";
				queryString = queryString.replace("workerTypeValue", workerTypeString);
			}
			
			try {
				if (!Util.isEmpty(encodedQueryUrl))
					encodedQueryUrl = encodedQueryUrl.concat("&");
				encodedQueryUrl = encodedQueryUrl
						.concat(entry.getKey() + "=" + URLEncoder.encode(queryString, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				LoggingUtil.error(CLASS, "Error while creating endpoint for aggregation {0} ", new Object[] { e });
				throw new ConnectorException("Error while encoding url for aggregation ", e);
			}
		}

		return encodedQueryUrl;
	}
	
	/**
	 * Reads the named element from the JSON response and converts it to a boolean with Util.otob.
	 */
	public static boolean checkHasMore(String response, String hasMoreElement) {
		boolean hasMore = Util.otob(JsonUtil.get(response, hasMoreElement));
		return hasMore;
	}
	
	public static String setEffectiveStartEndDateoffset(String endPointUrl, String effectiveDateOffset) {
		int effectiveOffsetDays = 0;
		if (!Util.isEmpty(effectiveDateOffset)) {
			effectiveOffsetDays = Util.otoi(effectiveDateOffset);
		}

		//Code for replacing start date and end date
		endPointUrl = endPointUrl.replace("startDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");

		endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
		
		endPointUrl = endPointUrl.replaceAll("endDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)) + "'");

		return endPointUrl;
	}
	
	/**
	 * Replaces only effectiveDateValue, with the unquoted date shifted by the given offset in
	 * days.
	 */
	public static String setEffectiveDateoffset(String endPointUrl, String effectiveDateOffset) {
		int offsetDays = 0;
		if (!Util.isEmpty(effectiveDateOffset)) {
			offsetDays = Util.otoi(effectiveDateOffset);
		}
				
		endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(offsetDays)));
		
		return endPointUrl;
	}
	
	public static String setPastTerminationDates(String endPointUrl, String pastOffset) {
		// With no offset given, the window starts 60 days back. For example, an offset of "30"
		// makes startDate 30 days before today, while effectiveDateValue and endDate are today.
		int pastOffsetDays = 60;
		if (!Util.isEmpty(pastOffset))
			pastOffsetDays = Util.otoi(pastOffset);
		
		//Code for replacing start date and end date
		endPointUrl = endPointUrl.replace("startDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(-pastOffsetDays)) + "'");

		endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
		
		endPointUrl = endPointUrl.replaceAll("endDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");

		return endPointUrl;
	}
}
