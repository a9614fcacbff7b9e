package eldevan.connector.oraclefusionhcm;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * OracleFusionHCMUtil class is used to create all request config for delta and
 * account iterator.
 * 
 *
 */
public class OracleFusionHCMUtil {

	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;

	/**
	 * This method is used to create non effective delta aggregation. New hires
	 * are fetched by the parent endpoint and terminations by a child
	 * endpoint.
	 * 
	 * @param attributes
	 *            Attributes from connector schema.
	 * @param aggType
	 *            Type of aggregation.
	 * @param timeout
	 *            Timeout.
	 * @return endpointConfig.
	 * @throws MalformedURLException
	 */
	public static EndpointConfig createFutureDeltaAggregationEndpoint(
			Map<String, Object> attributes, String aggType, int timeout)
			throws MalformedURLException {
		Map headerMap;
		Map attributeMapping;
		LoggingUtil.debug(CLASS,
				"Creating endpoint config for non effective delta aggregation",
				null);

		String futureOffset = (String) attributes.get("effectiveDateOffset");

		int effectiveOffset = 0;
		if (Util.isNotNullOrEmpty(futureOffset)) {
			effectiveOffset = Util.otoi(futureOffset);
		}

		// Build endpoint and request config to retrieve delta
		EndpointConfig nonEffectiveEmpNewHireDeltaEndpoint = new EndpointConfig(
				"Account Aggregation".toString(), "Account Aggregation");
		int pageSize = Util.otoi(attributes.get("pageSize"));
		// Default page size as 499 is set
		if(pageSize == 0){
			// A page size of zero falls back to 499.
			pageSize = 499;
		}

		nonEffectiveEmpNewHireDeltaEndpoint
				.setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy(
						true));

		// Creating child endpoint to fetch terminations
		EndpointConfig nonEffectiveEmpTerminationDeltaEndpoint = nonEffectiveEmpNewHireDeltaEndpoint
				.createChildEndpoint();
		nonEffectiveEmpTerminationDeltaEndpoint
				.setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy(
						true));

		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS,
					"Basic authentication has been set to connect system.",
					null);
			setBasicAuthentication(nonEffectiveEmpNewHireDeltaEndpoint,
					attributes);
		}

		// aggType is compared ignoring case and must not be null. Only "nonEffective" adds the
		// published-min and published-max bounds; any other value filters on updated time alone.
		String timeStampQuery = aggType
				.equalsIgnoreCase("nonEffective") ? 
				"?published-min=publishedMinDate&published-max=publishedMaxDate&updated-min=updatedMinDate&updated-max=updatedMaxDate"
									: "?updated-min=updatedMinDate&updated-max=updatedMaxDate";
		
		String baseEndpointUrl = (String) attributes.get("url");


		//Calendar in UTC time zone
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		Date lastAggDate = getLastAggregationDate(attributes.get("lastAggregationDate"));
		// Both bounds come from one UTC calendar, so day edges fall at UTC midnight. A last
		// aggregation at 14:30 UTC gives an updated-min of 00:00:00.000 on that day.
		Date updateMinDate = getStartOfDay(cal,lastAggDate);		
		Date updatedMaxDate = getEndOfDay(cal,getDate(effectiveOffset));
		
		// Both URLs below reuse this one query string, so new hires and terminations are read over
		// the same time window.
		timeStampQuery = addTimeStampInDeltaQuery(timeStampQuery,lastAggDate,updateMinDate,updatedMaxDate);
		
		String nonEffectiveEmpNewHireDeltaEndpointUrl = baseEndpointUrl
				+ "/hcmRestApi/atomservlet/employee/newhire" + timeStampQuery 
				+ "&" + "=" + pageSize
				+ "&" + "page" + "=" + "$offset$";
		LoggingUtil
				.debug(CLASS,
						"non Effective Employee New Hire Delta Endpoint url: {0} ",
						new Object[] { nonEffectiveEmpNewHireDeltaEndpointUrl });

		String nonEffectiveEmpTerminationDeltaEndpointUrl = baseEndpointUrl
				+ "/hcmRestApi/atomservlet/employee/termination" + timeStampQuery
				+ "&" + "=" + pageSize
				+ "&" + "page" + "=" + "$offset$";
		LoggingUtil
				.debug(CLASS,
						"non Effective Employee Termination Delta Endpoint url: {0} ",
						new Object[] { nonEffectiveEmpTerminationDeltaEndpointUrl });

		headerMap = new HashMap();
		headerMap.put("Accept", "application/json");

		/* Set request config for parent endpoint */
		nonEffectiveEmpNewHireDeltaEndpoint.setRequestConfig(getRequestConfig(
				nonEffectiveEmpNewHireDeltaEndpointUrl, headerMap, timeout));
		/* Set request config for child endpoint */

		nonEffectiveEmpTerminationDeltaEndpoint
				.setRequestConfig(getRequestConfig(
						nonEffectiveEmpTerminationDeltaEndpointUrl,
						headerMap, timeout));
		/* Add content and summary to the attribute mappings */
		attributeMapping = (Map) attributes
				.get("attributeMappings");
		// "attributeMappings" must already hold a map. The two entries are added to the caller's
		// map in place, so they stay there after this call.
		attributeMapping.put("CONTENT", "content");
		attributeMapping.put("SUMMARY", "summary");
		attributes.put("attributeMappings",
				attributeMapping);

		/* Set response config for parent and child endpoints */
		nonEffectiveEmpNewHireDeltaEndpoint.setResponseConfig(getResponseConfig(
				attributes, "feed.entries"));
		nonEffectiveEmpTerminationDeltaEndpoint
				.setResponseConfig(getResponseConfig(attributes,
						"feed.entries"));

		// Paging stops on an empty page or a page of fewer than 10 records, whatever the page
		// size. Otherwise $offset$ is a page number that rises by one per page.
		List pSteps = Arrays
				.asList(new String[] {
						"TERMINATE_IF ($NO_RECORDS$) || ($RECORD_COUNT$ < 10)",
						"$offset$ = $offset$ + 1" });
		// Both endpoints share this step list and start at page 1. Arrays.asList gives a
		// fixed-size list.
		nonEffectiveEmpNewHireDeltaEndpoint.setPagingProcessor(
				GenericExpressionPagingProcessor.builder()
						.pagingSteps(pSteps)
						.endpointConfig(nonEffectiveEmpNewHireDeltaEndpoint)
						.pageInitialOffset(1).pageSize(pageSize).build());
		nonEffectiveEmpTerminationDeltaEndpoint
				.setPagingProcessor(GenericExpressionPagingProcessor
						.builder()
						.pagingSteps(pSteps)
						.endpointConfig(nonEffectiveEmpTerminationDeltaEndpoint)
						.pageInitialOffset(1).pageSize(pageSize).build());

		// Only the new hire endpoint is returned. The termination endpoint was created from it as
		// a child.
		return nonEffectiveEmpNewHireDeltaEndpoint;

	}

	public static RequestConfig getRequestConfig(String url,
			Map<String, String> headers, int timeout)
			throws MalformedURLException {
		RequestConfig requestConfig = new RequestConfig(
				WebServicesSdkConstants.HTTP_METHOD.GET);
		requestConfig.setUrl(new URL(url));
		requestConfig.setHeaders(headers);
		requestConfig.setSslOptions(getSslOptionMap(timeout));
		return requestConfig;
	}

	public static Date getLastAggregationDate(Object lastAggDate) {
		Date value;
		// A Date is returned as is. A String must match the Date.toString layout in English, and a
		// parse failure returns null. Any other type, null included, gives the current time.
		if (lastAggDate != null && lastAggDate instanceof Date) {
			value = (Date) lastAggDate;
		} else if (lastAggDate instanceof String) {
			try {
				DateFormat df = new SimpleDateFormat(
						"EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
				value = df.parse((String) lastAggDate);
			} catch (ParseException e) {
				value = null;
			}
		} else {
			value = new Date();
		}
		return value;
	}
	
	/**
	 * Every date is written in UTC with a literal Z suffix, for example 2-digit fields plus
	 * milliseconds as in 00:00:00.000Z. A placeholder that is absent from the query is left out
	 * without error.
	 */
	public static String addTimeStampInDeltaQuery(String timeStampQuery,Date lastAggDate,Date updatedMinDate,Date updatedMaxDate){
		/*
		 * Replace all the date to proper format for query
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String lastAggregationDate = sdf.format(lastAggDate);				
		String currentMoment = sdf.format(getDate(0));
		String updatedMin = sdf.format(updatedMinDate);		
		String updatedMax = sdf.format(updatedMaxDate);			
		
		timeStampQuery = timeStampQuery.replace("publishedMinDate", lastAggregationDate);
		timeStampQuery = timeStampQuery.replace("publishedMaxDate", currentMoment);
		timeStampQuery = timeStampQuery.replace("updatedMinDate", updatedMin);
		timeStampQuery = timeStampQuery.replace("updatedMaxDate", updatedMax);
			
		return timeStampQuery;
	}
	
	/**
	 * This changes the passed calendar. A negative offset moves back, and month and year rollover
	 * is handled by Calendar.add.
	 */
	public static Date addDaysInDate(int offset,Date date,Calendar cal){
		cal.setTime(date);
		cal.add(Calendar.DATE,offset);
		return cal.getTime();
	}
	
	/**
	 * The calendar's time zone decides where the day starts. The calendar keeps the new time after
	 * the call.
	 */
	public static Date getStartOfDay(Calendar calendar_time,Date date){
		calendar_time.setTime(date);
		calendar_time.set(Calendar.HOUR_OF_DAY, 0);
	    calendar_time.set(Calendar.MINUTE, 0);
	    calendar_time.set(Calendar.SECOND, 0);
	    calendar_time.set(Calendar.MILLISECOND, 0);
	    
	    return calendar_time.getTime();
	}
	
	/**
	 * The upper bound is 23:59:59.000, so the last 999 milliseconds of the day fall outside it.
	 */
	public static Date getEndOfDay(Calendar calendar_time,Date date){
		calendar_time.setTime(date);
		calendar_time.set(Calendar.HOUR_OF_DAY, 23);
	    calendar_time.set(Calendar.MINUTE, 59);
	    calendar_time.set(Calendar.SECOND, 59);
	    calendar_time.set(Calendar.MILLISECOND, 0);
	    
	    return calendar_time.getTime();
	}
	
	public static EndpointConfig createUpdateAttributesEndpointConfig(
			Map<String, Object> attributes, String personNumber,
			Object updateAttributesMap, String updateOp, int timeout, boolean isWorkersApi) throws Exception {

		LoggingUtil.debug(CLASS,
				"Creating endpoint config for update operation",
				null);

			EndpointConfig updateAttributesEndpoint = new EndpointConfig(
					"Update Account".toString(), "Update Account");
			if ("Basic".equals((String) attributes.get("authenticationType"))) {
				LoggingUtil.debug(CLASS,
						"Basic authentication has been set to connect system.",
						null);
				setBasicAuthentication(updateAttributesEndpoint, attributes);
			}
			
			String uRLString = getSelfLinkForUpdateOperation(attributes, personNumber, timeout, isWorkersApi);
			
			// updateOp must not be null. Custom attributes are patched on the personDFF child
			// resource instead of the person resource itself.
			if(updateOp.equals("UPDATE_CUSTOM_ATTRIBUTE"))
				uRLString = uRLString+"/child/personDFF";
			
			LoggingUtil.debug(CLASS,
					"Person Number is {0} and Self link Update URL {1}",
					new Object[]{personNumber,uRLString});
			LoggingUtil.debug(CLASS, 
					"Request Body {0}",
					new Object[] { updateAttributesMap });
			
			URL updateAttributesUrl = new URL(uRLString);
			RequestConfig updateAttributesRequestConfig = new RequestConfig(
					WebServicesSdkConstants.HTTP_METHOD.PATCH);
			updateAttributesRequestConfig.setUrl(updateAttributesUrl);
			// The body is sent as given with the PATCH request.
			updateAttributesRequestConfig.setBody(updateAttributesMap);
			updateAttributesRequestConfig.setSslOptions(getSslOptionMap(timeout));
			updateAttributesEndpoint.setRequestConfig(updateAttributesRequestConfig);
			updateAttributesEndpoint.setResponseConfig(new ResponseConfig());
			
			LoggingUtil.debug(CLASS,
					"Returning update operation endpoint with ID {0}",
					new Object[] { updateAttributesEndpoint
							.getEndpointIdentifier() });
			
		return updateAttributesEndpoint;
	}
	
	public static EndpointConfig createUpdateAttributesEndpointConfigForWorkers(
			Map<String, Object> attributes, String personNumber,
			Object updateAttributesMap, String updateOp, int timeout,String selfLinkPath, String createAttributeSelfLinkPath) throws Exception {

		// Unlike the method above, the URL and body are built by createRequestConfig from the two
		// self link paths.
		LoggingUtil.debug(CLASS,
				"Creating endpoint config for update operation",
				null);

			EndpointConfig updateAttributesEndpoint = new EndpointConfig(
					"Update Account".toString(), "Update Account");
			if ("Basic".equals((String) attributes.get("authenticationType"))) {
				LoggingUtil.debug(CLASS,
						"Basic authentication has been set to connect system.",
						null);
				setBasicAuthentication(updateAttributesEndpoint, attributes);
			}
			
			RequestConfig requestConfig = createRequestConfig(attributes, personNumber, timeout, selfLinkPath, createAttributeSelfLinkPath, updateAttributesMap);
			
			updateAttributesEndpoint.setRequestConfig(requestConfig);
			updateAttributesEndpoint.setResponseConfig(new ResponseConfig());
			
			LoggingUtil.debug(CLASS,
					"Returning update operation endpoint with ID {0}",
					new Object[] { updateAttributesEndpoint
							.getEndpointIdentifier() });
			
		return updateAttributesEndpoint;
	}

}
