package eldevan.connector.oraclefusionhcm;

import connector.common.LoggingUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorException;

/**
 * This class builds the endpoint configurations used to connect with oracle fusion HCM
 */
public class OracleFusionHCMUtil {
	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;

	/**
	 * Construct endpoint for creating / testing connection to the target system
	 * 
	 * @param attributes
	 *            attribute map created by the user
	 * @param timeout
	 * @throws IOException
	 */
	protected static EndpointConfig createTestConnectionEndpointConfig(Map<String, Object> attributes, int timeout)
			throws IOException {

		LoggingUtil.debug(CLASS, "Creating Endpoint for Testing connection with oracle fusion HCM.", null);

		EndpointConfig tcEndpoint = new EndpointConfig("Test Connection", "Test Connection");

		// Credentials are attached only when authenticationType is exactly "Basic"; any other
		// value or a missing one leaves the endpoint without them here.
		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(tcEndpoint, attributes);
		}

		// The two parts are joined with no separator, so contextUrl must supply the leading slash
		// if url lacks a trailing one.
		URL testConnUrl = new URL((String) attributes.get("url")
				+ (String) attributes.get("contextUrl"));

		LoggingUtil.debug(CLASS, "test Connection url : {0} ", new Object[] { testConnUrl.toString() });

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(testConnUrl);

		tcReqConfig.setSslOptions(getSslOptionMap(timeout));
		tcEndpoint.setRequestConfig(tcReqConfig);

		/* Setting Response Config */
		tcEndpoint.setResponseConfig(new ResponseConfig());

		return tcEndpoint;
	}

	/**
	 * Construct endpoint for get the records from target system
	 * 
	 * @param attributes
	 *            attribute map (Configuration created by user)
	 * @param pageSize
	 *            number of records requested per page
	 * @param queryParam
	 *            query string for aggregation.
	 * @param aggregationType
	 * @param timeout
	 */
	protected static EndpointConfig createAggregationEndpointConfig(Map<String, Object> attributes, int pageSize,
			String queryParam, String aggregationType, int timeout) {

		LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation of active employee", null);

		EndpointConfig aggEndpoint = new EndpointConfig("Account Aggregation", "Account Aggregation");

		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(aggEndpoint, attributes);
		}

		// The url attribute is required; a null value makes the StringBuilder constructor throw
		// NullPointerException.
		StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));

		endPointBuilder.append("/hcmRestApi/resources/latest/emps?expand=assignments");

		if (isAggregateCustomAttribute(attributes)) {
			endPointBuilder.append(",");
			endPointBuilder.append("personDFF");
		}

		endPointBuilder.append("&");
		endPointBuilder.append("onlyData=true");
		endPointBuilder.append("&");
		endPointBuilder.append(queryParam);
		// For these two types the person-id placeholder is appended directly after queryParam with
		// no separator, so the query must end where that list belongs.
		if ("futureConvertedAssignment".equals(aggregationType)
				|| "futureTerminatedWorker".equals(aggregationType)) {
			endPointBuilder.append("$application.personIds$");
		}

		// $offset$ is a placeholder that the paging processor fills in for each page: first 0,
		// then advanced by pageSize.
		endPointBuilder.append("&");
		endPointBuilder.append("offset");
		endPointBuilder.append("=");
		endPointBuilder.append("$offset$");

		String endPointUrl = endPointBuilder.toString();

		String effectiveDateOffSet = (String) attributes.get("effectiveDateOffset");

		// A null aggregationType throws NullPointerException in the switch; an unlisted type
		// leaves the URL without any date substitution.
		switch (aggregationType) {
		case "pastTerminatedWorkers":
			String pastOffset = (String) attributes.get("pastTerminationOffset");
			endPointUrl = setPastTerminationDates(endPointUrl, pastOffset);
			break;
		case "futureHireWorker":
			endPointUrl = setEffectiveStartEndDateoffset(endPointUrl, effectiveDateOffSet);
			break;
		case "futureConvertedAssignment":
			endPointUrl = setEffectiveDateoffset(endPointUrl, effectiveDateOffSet);
			break;
		case "futureTerminatedWorker":
			endPointUrl = setFutureTerminationDates(endPointUrl, effectiveDateOffSet);
			break;
		case "ActiveWorkers":
			// Every occurrence of the token "currentDate" is replaced with today's date in single
			// quotes.
			endPointUrl = endPointUrl.replace("currentDate",
					"'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");
			break;
		}
		// The limit is appended after the date substitution, so it is never altered by it; for
		// example, pageSize 100 gives "&limit=100".
		String encodedParamUrl = endPointUrl + "&" + "limit" + "=" + pageSize;

		LoggingUtil.debug(CLASS, "Aggregation Endpoint Url is: {0} ", new Object[] { encodedParamUrl });

		URL activeEmployeeUrl = null;
		try {
			activeEmployeeUrl = new URL(encodedParamUrl);
		} catch (MalformedURLException e) {
			LoggingUtil.error(CLASS, "Error while creating endpoint for aggregation {0} ", new Object[] { e });
			// The checked MalformedURLException is rethrown as ConnectorException, which this
			// method does not declare.
			throw new ConnectorException("Error while encoding url for aggregation ", e);
		}

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(activeEmployeeUrl);

		tcReqConfig.setSslOptions(getSslOptionMap(timeout));
		aggEndpoint.setRequestConfig(tcReqConfig);

		// Paging stops when the response reports hasMore as false; otherwise the offset grows by
		// pageSize, for example 0, 50, 100 with pageSize 50.
		BasePagingProcessor pagingProcessor = GenericExpressionPagingProcessor.builder().pagingSteps(Arrays.asList(
				"TERMINATE_IF $response.hasMore$ == FALSE", "$offset$ = $offset$ + " + pageSize))
				.pageInitialOffset(0).pageSize(pageSize).endpointConfig(aggEndpoint).build();

		aggEndpoint.setPagingProcessor(pagingProcessor);

		/* updating response config */
		aggEndpoint.setResponseConfig(getResponseConfig(attributes, "items"));

		return aggEndpoint;
	}

	/**
	 * Same as createAggregationEndpointConfig but for the workers resource, with an extra request
	 * header and an extra stop condition.
	 */
	protected static EndpointConfig createAggregationWorkersEndpointConfig(Map<String, Object> attributes, int pageSize,
			String queryParam, String aggregationType, int timeout) {

		LoggingUtil.debug(CLASS, "Creating workers endpoint config for aggregation of active employee", null);

		EndpointConfig aggEndpoint = new EndpointConfig("Account Aggregation", "Account Aggregation");

		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(aggEndpoint, attributes);
		}

		String encodedParamUrl = createAggregationUrl(attributes, pageSize, queryParam, aggregationType);

		LoggingUtil.debug(CLASS, "Aggregation Endpoint Url is: {0} ", new Object[] { encodedParamUrl });

		URL activeEmployeeUrl = null;
		try {
			activeEmployeeUrl = new URL(encodedParamUrl);
		} catch (MalformedURLException e) {
			LoggingUtil.error(CLASS, "Error while creating endpoint for aggregation {0} ", new Object[] { e });
			throw new ConnectorException("Error while encoding url for aggregation ", e);
		}

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(activeEmployeeUrl);

		tcReqConfig.setSslOptions(getSslOptionMap(timeout));
		aggEndpoint.setRequestConfig(tcReqConfig);

		Map<String, String> headers = new HashMap<>();
		headers.put("REST-Framework-Version", "2");
		tcReqConfig.setHeaders(headers);

		// Paging also stops on $NO_RECORDS$, so an empty page ends paging even if hasMore is not
		// false.
		BasePagingProcessor pagingProcessor = GenericExpressionPagingProcessor.builder().pagingSteps(Arrays.asList(
				"TERMINATE_IF ($response.hasMore$ == FALSE || $NO_RECORDS$)", "$offset$ = $offset$ + " + pageSize))
				.pageInitialOffset(0).pageSize(pageSize).endpointConfig(aggEndpoint).build();

		aggEndpoint.setPagingProcessor(pagingProcessor);

		aggEndpoint.setResponseConfig(getResponseConfig(attributes, "items"));

		return aggEndpoint;
	}

	/**
	 * Builds the workers URL; unlike the emps URL, no person-id placeholder is appended and
	 * futureConvertedAssignment gets no date substitution.
	 */
	private static String createAggregationUrl(Map<String, Object> attributes, int pageSize, String queryParam,
			String aggregationType) {
		String endPointUrl = null;
		StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));

		endPointBuilder.append("/hcmRestApi/resources/latest/workers?fields=names:*;workRelationships:*;workRelationships.assignments:*;workRelationships.assignments.managers:*;emails:*;addresses:*;phones:*;nationalIdentifiers:*;PersonId,PersonNumber,RegionOfBirth");

		// With custom attributes enabled, workersDFF is added to the fields list with the same ";"
		// separator the other fields use.
		if (isAggregateCustomAttribute(attributes)) {
			endPointBuilder.append(";workersDFF:*");
		}

		endPointBuilder.append("&");
		endPointBuilder.append("onlyData=true");
		endPointBuilder.append("&");
		endPointBuilder.append(queryParam);
		endPointBuilder.append("&");
		endPointBuilder.append("offset");
		endPointBuilder.append("=");
		endPointBuilder.append("$offset$");

		endPointUrl = endPointBuilder.toString();

		String effectiveDateOffSet = (String) attributes.get("effectiveDateOffset");

		switch (aggregationType) {
		case "pastTerminatedWorkers":
			// Here the date is inserted unquoted, and this happens before the past termination
			// dates are applied.
			endPointUrl = endPointUrl.replace("effectiveDateValue",
					OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
			String pastOffset = (String) attributes.get("pastTerminationOffset");
			endPointUrl = setPastTerminationDates(endPointUrl, pastOffset);
			break;
		case "futureHireWorker":
			endPointUrl = setEffectiveStartEndDateoffset(endPointUrl, effectiveDateOffSet);
			break;
		case "futureTerminatedWorker":
			endPointUrl = setFutureTerminationDates(endPointUrl, effectiveDateOffSet);
			break;
		case "ActiveWorkers":
			endPointUrl = endPointUrl.replace("currentDate",
					"'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");
			break;
		}
		return endPointUrl + "&" + "limit" + "=" + pageSize;
	}

}
