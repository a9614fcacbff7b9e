/*
 * Builds the SDK endpoint configurations for the calls this connector makes to the HCM REST API,
 * and post-processes the account maps those calls return. The calls cover the connection test,
 * full aggregation over the emps and workers resources, atom-feed delta aggregation, single-person
 * reads, SCIM, user-account and public-worker lookups, and update or create requests. URLs join
 * the "url" attribute to fixed resource paths; placeholder words such as startDate, endDate,
 * currentDate and effectiveDateValue become UTC dates from getDate, and $offset$ is left for the
 * paging processor. Most builders read one caller-owned attributes map, and several write to its
 * "attributeMappings" entry, so the mapping in force depends on which methods ran before. The
 * account helpers pick the chosen assignment or work relationship, copy its fields into
 * ASSIGNMENT_* keys, set FUTURE_ACTION, FUTURE_DATE and the *disabled* flag, then turn values into
 * strings and drop keys outside the account schema.
 */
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
import connector.common.Util;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import connector.common.JsonUtil;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;
import java.text.MessageFormat;
import java.util.Collections;
import eldevan.ObjectNotFoundException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import connector.common.http.exception.HttpException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;
import eldevan.tools.Message;
import java.util.HashSet;
import java.util.Iterator;
import eldevan.Schema;
import connector.sdk.webservices.exception.WebServicesSdkException;
import java.math.BigDecimal;


/**
 * This class builds the endpoint configurations used to connect with oracle fusion HCM
 */
public class OracleFusionHCMUtil {
	/**
	 * Passed as the source class to the LoggingUtil calls in this file, so their log lines are
	 * attributed to this utility.
	 */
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

		// Unlike the aggregation builders, this endpoint gets no paging processor.
		EndpointConfig tcEndpoint = new EndpointConfig("Test Connection", "Test Connection");

		// Credentials are attached only when authenticationType is exactly "Basic", with matching
		// case; a missing or different value leaves the endpoint without an authentication
		// provider. Calling equals on the constant keeps a null value from throwing.
		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(tcEndpoint, attributes);
		}

		URL testConnUrl = new URL((String) attributes.get("url")
				+ (String) attributes.get("contextUrl"));

		LoggingUtil.debug(CLASS, "test Connection url : {0} ", new Object[] { testConnUrl.toString() });

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(testConnUrl);

		// The timeout argument is in minutes; getSslOptionMap turns it into millisecond connection
		// and socket timeouts, so 2 becomes 120000.
		tcReqConfig.setSslOptions(getSslOptionMap(timeout));
		// The empty ResponseConfig set next has no root path and no attribute mapping, so no
		// records are mapped from the test response.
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

		StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));

		endPointBuilder.append("/hcmRestApi/resources/latest/emps?expand=assignments");

		// isAggregateCustomAttribute is true when any mapped attribute name ends in "__c", in any
		// case. The personDFF child is then added to the same expand list, which gives
		// "expand=assignments,personDFF".
		if (isAggregateCustomAttribute(attributes)) {
			endPointBuilder.append(",");
			endPointBuilder.append("personDFF");
		}

		endPointBuilder.append("&");
		endPointBuilder.append("onlyData=true");
		endPointBuilder.append("&");
		// queryParam is inserted with no further encoding, so it must already be URL-encoded. The
		// placeholder words that the switch below replaces (startDate, endDate, currentDate,
		// effectiveDateValue) can only come from it, because the fixed parts of this URL contain
		// none of them.
		endPointBuilder.append(queryParam);
		// For the two future types the literal token $application.personIds$ is placed right after
		// queryParam, so the caller's query must end where a person id list belongs. This method
		// does not replace the token.
		if ("futureConvertedAssignment".equals(aggregationType)
				|| "futureTerminatedWorker".equals(aggregationType)) {
			endPointBuilder.append("$application.personIds$");
		}

		// $offset$ is the record offset that the paging processor built below fills in and
		// advances; pageInitialOffset makes it start at 0.
		endPointBuilder.append("&");
		endPointBuilder.append("offset");
		endPointBuilder.append("=");
		endPointBuilder.append("$offset$");

		String endPointUrl = endPointBuilder.toString();

		String effectiveDateOffSet = (String) attributes.get("effectiveDateOffset");

		// A switch on a String throws NullPointerException when aggregationType is null. Any type
		// not listed here leaves every placeholder in the URL unchanged.
		switch (aggregationType) {
		case "pastTerminatedWorkers":
			// pastTerminationOffset is a count of days back from today; an empty value makes
			// setPastTerminationDates use DEFAULT_PAST_OFFSET.
			String pastOffset = (String) attributes.get("pastTerminationOffset");
			endPointUrl = setPastTerminationDates(endPointUrl, pastOffset);
			break;
		case "futureHireWorker":
			// startDate becomes today, and effectiveDateValue and endDate become today plus
			// effectiveDateOffset days. An offset of "30" therefore gives a window from today to
			// thirty days ahead.
			endPointUrl = setEffectiveStartEndDateoffset(endPointUrl, effectiveDateOffSet);
			break;
		case "futureConvertedAssignment":
			// Only effectiveDateValue is set here, to today plus the offset; startDate and
			// endDate, if the query has them, stay unreplaced.
			endPointUrl = setEffectiveDateoffset(endPointUrl, effectiveDateOffSet);
			break;
		case "futureTerminatedWorker":
			// Makes the same three replacements as the future-hire case, through
			// setFutureTerminationDates.
			endPointUrl = setFutureTerminationDates(endPointUrl, effectiveDateOffSet);
			break;
		case "ActiveWorkers":
			// String.replace swaps every occurrence of currentDate for today's date from
			// QUERY_DATE_FORMATTER, wrapped in single quotes.
			endPointUrl = endPointUrl.replace("currentDate",
					"'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");
			break;
		}
		// limit comes last, so pageSize 499 ends the URL with "&offset=$offset$&limit=499". The
		// dollar signs stay literal in the URL until paging fills the token.
		String encodedParamUrl = endPointUrl + "&" + "limit" + "=" + pageSize;

		LoggingUtil.debug(CLASS, "Aggregation Endpoint Url is: {0} ", new Object[] { encodedParamUrl });

		URL activeEmployeeUrl = null;
		try {
			// Only URL syntax is checked here. A malformed base url or an unknown protocol becomes
			// a ConnectorException that keeps the original exception as its cause.
			activeEmployeeUrl = new URL(encodedParamUrl);
		} catch (MalformedURLException e) {
			LoggingUtil.error(CLASS, "Error while creating endpoint for aggregation {0} ", new Object[] { e });
			throw new ConnectorException("Error while encoding url for aggregation ", e);
		}

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(activeEmployeeUrl);

		tcReqConfig.setSslOptions(getSslOptionMap(timeout));
		aggEndpoint.setRequestConfig(tcReqConfig);

		// After each page the loop stops if the response's hasMore is FALSE; otherwise the offset
		// grows by pageSize. With 499 the requests use offset 0, 499, 998 and so on.
		BasePagingProcessor pagingProcessor = GenericExpressionPagingProcessor.builder().pagingSteps(Arrays.asList(
				"TERMINATE_IF $response.hasMore$ == FALSE", "$offset$ = $offset$ + " + pageSize))
				.pageInitialOffset(0).pageSize(pageSize).endpointConfig(aggEndpoint).build();

		aggEndpoint.setPagingProcessor(pagingProcessor);

		/* updating response config */
		aggEndpoint.setResponseConfig(getResponseConfig(attributes, "items"));

		return aggEndpoint;
	}

	/**
	 * Builds the workers-resource counterpart of createAggregationEndpointConfig. It uses the same
	 * authentication and timeouts, takes its URL from createAggregationUrl, adds a
	 * REST-Framework-Version 2 header, and uses paging that also ends on an empty page.
	 */
	protected static EndpointConfig createAggregationWorkersEndpointConfig(Map<String, Object> attributes, int pageSize,
			String queryParam, String aggregationType, int timeout) {

		LoggingUtil.debug(CLASS, "Creating workers endpoint config for aggregation of active employee", null);

		EndpointConfig aggEndpoint = new EndpointConfig("Account Aggregation", "Account Aggregation");

		if ("Basic".equals((String) attributes.get("authenticationType"))) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(aggEndpoint, attributes);
		}

		// createAggregationUrl fills the date placeholders for the aggregation type and appends
		// limit, so the string is ready for URL parsing.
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

		// Asks for version 2 of the REST framework for this request; the emps builder above sends
		// no such header.
		Map<String, String> headers = new HashMap<>();
		headers.put("REST-Framework-Version", "2");
		tcReqConfig.setHeaders(headers);

		// Besides hasMore being FALSE, $NO_RECORDS$ also ends paging, so a page with no items
		// stops the loop even when hasMore is missing or true.
		BasePagingProcessor pagingProcessor = GenericExpressionPagingProcessor.builder().pagingSteps(Arrays.asList(
				"TERMINATE_IF ($response.hasMore$ == FALSE || $NO_RECORDS$)", "$offset$ = $offset$ + " + pageSize))
				.pageInitialOffset(0).pageSize(pageSize).endpointConfig(aggEndpoint).build();

		aggEndpoint.setPagingProcessor(pagingProcessor);

		aggEndpoint.setResponseConfig(getResponseConfig(attributes, "items"));

		return aggEndpoint;
	}

	/**
	 * Assembles the workers aggregation URL. Unlike the emps variant it has no
	 * futureConvertedAssignment case and no $application.personIds$ token, so a future-converted
	 * query keeps its placeholders here.
	 */
	private static String createAggregationUrl(Map<String, Object> attributes, int pageSize, String queryParam,
			String aggregationType) {
		String endPointUrl = null;
		StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));

		// Within the fields parameter each child collection is separated by ";" and ":*" asks for
		// all of that child's attributes. The last segment lists top-level person attributes
		// separated by commas.
		endPointBuilder.append("/hcmRestApi/resources/latest/workers?fields=names:*;workRelationships:*;workRelationships.assignments:*;workRelationships.assignments.managers:*;emails:*;addresses:*;phones:*;nationalIdentifiers:*;PersonId,PersonNumber,RegionOfBirth");

		if (isAggregateCustomAttribute(attributes)) {
			// When a custom "__c" attribute is mapped, the workersDFF child is added as one more
			// ";" segment of the fields list.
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
			// effectiveDateValue is set to today before setPastTerminationDates runs. That method
			// would also put today there, so only startDate and endDate are left for it to change.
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
		// limit is appended after the placeholders are filled, so pageSize 200 ends the URL with
		// "&offset=$offset$&limit=200".
		return endPointUrl + "&" + "limit" + "=" + pageSize;
	}


    /**
     * This method gives the Endpoint Config for SCIM users aggregation.
     *
     * @param attributeMap attribute Map
     * @param query SCIM filter query
     *
     * @return EndpointConfig Endpoint Config.
     */
    protected static EndpointConfig createSCIMUsersEndpointConfig(
            final Map<String, Object> attributeMap, final StringBuilder query) {
        LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation "
                + "of Sub-Resource attributes", null);

        String endPointUrl = null;

        StringBuilder endPointBuilder = new StringBuilder((String) attributeMap.get("url"));
        endPointBuilder.append("/hcmRestApi/scim/Users");
        endPointBuilder.append("?filter=");
        try {
            // The SCIM filter is URL-encoded as UTF-8, so a clause such as PersonNumber eq "1001"
            // reaches the URL with spaces as "+", quotes as %22 and colons as %3A.
            endPointBuilder.append(URLEncoder.encode(query.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // A failed encoding is only logged; the URL then ends at "?filter=" with no value.
            LoggingUtil.error(CLASS, "Error while encodding url - {0}.",
                    new Object[]{query});
        }
        endPointUrl = endPointBuilder.toString();

        LoggingUtil.debug(CLASS, "URL for fetching sub resource {0}", new Object[]{endPointUrl});

        // The endpoint name is the concatenation "Account AggregationAccount Aggregation".
        // Credentials are always basic here, whatever authenticationType says, no SSL timeout
        // options are set, and records are read from "Resources". attributeMappings is read at
        // build time, and getSubResourceAttributes swaps in its SCIM mapping just before calling
        // this.
        final EndpointConfig accountAggregationEndpoint = new EndpointConfigBuilder(
                new StringBuilder("Account Aggregation".toString())
                .append("Account Aggregation")
                .toString(), "Account Aggregation")
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
                .url(endPointUrl)
                .authenticationProvider(
                        new BasicAuthentication((String) attributeMap.get("username"), (String) attributeMap
                                .get("password"))
                                )
                .attributeMapping(
                        (Map<String, String>) attributeMap
                        .get("attributeMappings"))
                        .rootPath("Resources")
                        .build();

        return accountAggregationEndpoint;
    }

    /**
     * Check for custom attributes in schema attribute mapping.
     *
     * @param attributeMap attributeMap
     * @return boolean - flag whether to aggregate custom attributes
     */
    private static boolean isAggregateCustomAttribute(final Map<String, Object> attributeMap) {
        // Only the keys of the caller's attributeMappings are checked; their mapped paths play no
        // part.
        Map<String, Object> schemaAttributes =
            (Map<String, Object>) attributeMap.get("attributeMappings");
        boolean isCustomAttributeFlag = false;

        // A single key ending in "__c" is enough to make the result true. Because the key is
        // lower-cased first, a key such as "Badge__C" also counts.
        isCustomAttributeFlag = schemaAttributes.keySet().stream()
           .filter(e -> e.toLowerCase().endsWith("__c"))
           .count() > 0;

        return isCustomAttributeFlag;
    }

    /**
     * This method returns the Endpoint Configuration for the Get Object operation.
     *
     * @param attributeMap attribute Map
     * @param personNumber PersonNumber
     * @param timeout timeout
     * @return EndpointConfig EndPoint Configuration
     * @throws Exception if error occurs while creating endpoint config.
     */
    public static EndpointConfig createGetObjectEndpointConfig(final Map<String, Object> attributeMap,
            final String personNumber, final int timeout) throws Exception {
        LoggingUtil.debug(CLASS, "Creating endpoint config for getObject",
                null);

        final EndpointConfig getObjectEndpoint = new EndpointConfig(
                "Get Object",
                "Get Object");

        if ("Basic"
                .equals((String) attributeMap.get("authenticationType"))) {
            LoggingUtil.debug(CLASS,
                    "Basic authentication has been set to connect system.",
                    null);
            setBasicAuthentication(getObjectEndpoint, attributeMap);
        }

        // Both parameters go through getQueryEncodedWithAppendedWorkerType, which joins them in
        // HashMap iteration order. effectiveDateValue contains only letters, so it survives URL
        // encoding unchanged and can still be replaced after the URL is built.
        Map<String, String> getObjectQuery = new HashMap<>();
        // After encoding this becomes q=PersonNumber%3D1001 for person number 1001, since
        // URLEncoder turns "=" into %3D.
        getObjectQuery.put("q", "PersonNumber=" + personNumber);
        getObjectQuery.put("effectiveDate", "effectiveDateValue");

        String endPointUrl = null;

        StringBuilder endPointBuilder = new StringBuilder((String) attributeMap.get("url"));
        endPointBuilder.append("/hcmRestApi/resources/latest/emps"
                + "?expand=assignments");
        if (isAggregateCustomAttribute(attributeMap)) {
            endPointBuilder.append(",");
            endPointBuilder.append("personDFF");
        }
        endPointBuilder.append("&onlyData=true&");
        // false limits the worker-type substitution to 'C' or 'E', though neither value in this
        // map contains workerTypeValue.
        endPointBuilder.append(getQueryEncodedWithAppendedWorkerType(getObjectQuery, false));
        endPointUrl = endPointBuilder.toString();

        int effectiveOffsetDays = 0;
        // Without an effectiveDateOffset the effective date is today in UTC; a value of "5" moves
        // it five days ahead.
        if (attributeMap.get("effectiveDateOffset") != null) {
            effectiveOffsetDays =
                Util.otoi((String) attributeMap.get("effectiveDateOffset"));
        }
        endPointUrl =
                endPointUrl.replace("effectiveDateValue",
                        OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
        LoggingUtil.debug(CLASS, "GetObject Url is: {0} ",
                new Object[] { endPointUrl });
        // An invalid base url surfaces here as a MalformedURLException, thrown under the declared
        // Exception.
        final URL getObjectUrl = new URL(endPointUrl);

        final RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
        tcReqConfig.setUrl(getObjectUrl);
        tcReqConfig.setSslOptions(getSslOptionMap(timeout));
        getObjectEndpoint.setRequestConfig(tcReqConfig);
        // Person rows are read from "items" unless a rootPath attribute overrides it.
        getObjectEndpoint.setResponseConfig(getResponseConfig(attributeMap, "items"));
        return getObjectEndpoint;
    }

    /**
     * This method return the Endpoint Config for Non-Effective Employee Delta Aggregation.
     *
     * @param attributeMap attribute Map
     * @param aggType aggType
     * @param timeout timeout
     * @return EndpointConfig End Point Config.
     * @throws MalformedURLException if error occurs on creating URL
     */
    public static EndpointConfig createDeltaAggregationEndpoint(
            final Map<String, Object> attributeMap, final String aggType, final int timeout) throws MalformedURLException {
        LoggingUtil.debug(CLASS,
                "Creating endpoint config for non effective delta aggregation",
                null);
        int pageSize = 0;
        EndpointConfig nonEffectiveEmpUpdateDeltaEndpoint = new EndpointConfig(
                        "Account Aggregation".toString(),
                        "Account Aggregation");

        // A pageSize attribute that converts to 0 falls back to DEFAULT_PAGE_SIZE. The value is
        // used both in the page-size parameter and as the paging processor's pageSize.
        pageSize = Util.otoi(attributeMap.get("pageSize"));
        if (pageSize == 0) {
            pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;
        }

        // The parent fetches the empupdate feed. The three children created from it fetch
        // assignment changes, new hires and terminations, each with a delta resolution strategy;
        // only the new-hire child gets the strategy built with true.
        EndpointConfig nonEffectiveEmpAssignmentDeltaEndpoint = nonEffectiveEmpUpdateDeltaEndpoint
                .createChildEndpoint();
        nonEffectiveEmpAssignmentDeltaEndpoint
        .setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy());

        EndpointConfig nonEffectiveEmpNewHireDeltaEndpoint = nonEffectiveEmpUpdateDeltaEndpoint
                .createChildEndpoint();
        nonEffectiveEmpNewHireDeltaEndpoint
        .setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy(true));

        EndpointConfig nonEffectiveEmpTerminationDeltaEndpoint = nonEffectiveEmpUpdateDeltaEndpoint
                .createChildEndpoint();
        nonEffectiveEmpTerminationDeltaEndpoint
        .setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy());


        // Basic credentials are set on the parent endpoint only.
        if ("Basic"
                .equals((String) attributeMap.get("authenticationType"))) {
            LoggingUtil.debug(CLASS,
                    "Basic authentication has been set to connect system.",
                    null);
            setBasicAuthentication(nonEffectiveEmpUpdateDeltaEndpoint,
                    attributeMap);
        }

        // addTimeStampInDeltaQuery later replaces the placeholder names in this query. The
        // nonEffective type adds a published window in front of the updated window.
        String timeStampQuery = "?updated-min=" + "updatedMinDate" + "&updated-max="
                + "updatedMaxDate";
        if (aggType.equalsIgnoreCase("nonEffective")) {
            timeStampQuery = "?published-min=" + "publishedMinDate"
                    + "&published-max=" + "publishedMaxDate"
                    + "&updated-min=" + "updatedMinDate"
                    + "&updated-max=" + "updatedMaxDate";
        }
        String baseEndpointUrl = (String) attributeMap.get("url");
        /* Non-Effective Employee Update Endpoint. */

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // lastAggregationDate may arrive as a Date, as a String in Date.toString() layout, or not
        // at all. When it is absent, getLastAggregationDate returns the current moment, so the
        // updated window shrinks to today alone.
        Date lastAggDate =
            getLastAggregationDate(attributeMap.get("lastAggregationDate"));
        // One UTC calendar is reused by getStartOfDay, addDaysInDate and getEndOfDay. Each calls
        // setTime first, and Calendar.getTime returns a new Date, so later calls do not change
        // earlier results.
        Date updateMinDate = getStartOfDay(cal, lastAggDate);

        // shift the delta start date by the "past effective date offset" value, if provided
        if (aggType.equalsIgnoreCase("nonEffective") &&
            Util.isNotNullOrEmpty((String) attributeMap.get("pastEffectiveDateOffset"))) {
            String pastEffectiveOffset = (String) attributeMap.get("pastEffectiveDateOffset");
            int pastOffsetDays = Util.otoi(pastEffectiveOffset);
            LoggingUtil.debug(CLASS, "Found past effective offset provided for delta {0} ",
                    new Object[] { pastOffsetDays });
            // The offset is added as given. A value of -3 moves updated-min to three days before
            // the last aggregation day; a positive value moves it later.
            updateMinDate = addDaysInDate(pastOffsetDays, updateMinDate, cal);
        }

        // updated-max is 23:59:59.000 UTC on the current day, so the window ends with today
        // whatever the last aggregation date was.
        Date updatedMaxDate = getEndOfDay(cal, getDate(0));
        // published-min takes the raw last-aggregation moment and published-max the current
        // moment, while the updated pair takes the day-rounded bounds computed above.
        timeStampQuery = addTimeStampInDeltaQuery(timeStampQuery, lastAggDate,
                updateMinDate, updatedMaxDate);
        // Each feed URL ends with page-size and page=$offset$. Here $offset$ is a page number
        // starting at 1, not a record offset.
        String nonEffectiveEmpUpdateDeltaEndpointUrl = baseEndpointUrl
                + "/hcmRestApi/atomservlet/employee/empupdate" + timeStampQuery
                + "&" + "page-size" + "=" + pageSize + "&"
                + "page" + "=" + "$offset$";
        LoggingUtil.debug(CLASS,
                "non Effective Employee Update Delta Endpoint url: {0} ",
                new Object[] { nonEffectiveEmpUpdateDeltaEndpointUrl });
        /* Non-Effective Employee Assignment Endpoint. */

        String nonEffectiveEmpAssignmentDeltaEndpointUrl = baseEndpointUrl
                + "/hcmRestApi/atomservlet/employee/empassignment" + timeStampQuery
                + "&" + "page-size" + "=" + pageSize + "&" + "page" + "="
                + "$offset$";
        LoggingUtil
        .debug(CLASS,
                "non Effective Employee Assignment Delta Endpoint url: {0} ",
                new Object[] { nonEffectiveEmpAssignmentDeltaEndpointUrl });
        /* Non-Effective Employee New Hire Endpoint. */

        String nonEffectiveEmpNewHireDeltaEndpointUrl = baseEndpointUrl
                + "/hcmRestApi/atomservlet/employee/newhire" + timeStampQuery
                + "&" + "page-size" + "=" + pageSize + "&" + "page" + "="
                + "$offset$";
        LoggingUtil
        .debug(CLASS,
                "non Effective Employee New Hire Delta Endpoint url: {0} ",
                new Object[] { nonEffectiveEmpNewHireDeltaEndpointUrl });
        /* Non-Effective Employee Termination Endpoint. */

        String nonEffectiveEmpTerminationDeltaEndpointUrl = baseEndpointUrl
                + "/hcmRestApi/atomservlet/employee/termination"
                + timeStampQuery + "&" + "page-size" + "=" + pageSize + "&"
                + "page" + "=" + "$offset$";
        LoggingUtil.debug(CLASS,
                "non Effective Employee Termination Delta Endpoint url: {0} ",
                new Object[] { nonEffectiveEmpTerminationDeltaEndpointUrl });

        // The same header map instance is handed to all four request configs.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept", "application/json");

        nonEffectiveEmpUpdateDeltaEndpoint.setRequestConfig(getRequestConfig(
                nonEffectiveEmpUpdateDeltaEndpointUrl, headerMap, timeout));
        nonEffectiveEmpAssignmentDeltaEndpoint.setRequestConfig(getRequestConfig(
                nonEffectiveEmpAssignmentDeltaEndpointUrl, headerMap, timeout));
        nonEffectiveEmpNewHireDeltaEndpoint.setRequestConfig(getRequestConfig(
                nonEffectiveEmpNewHireDeltaEndpointUrl, headerMap, timeout));
        nonEffectiveEmpTerminationDeltaEndpoint.setRequestConfig(getRequestConfig(
                nonEffectiveEmpTerminationDeltaEndpointUrl, headerMap, timeout));

        // This changes the caller's own mapping: CONTENT and SUMMARY stay in attributeMappings
        // after this call and reach any later builder that reads the same attributes. The put
        // below stores the same map instance back.
        Map<String, String> attributeMapWithLatestDeltaRoot = (Map<String, String>)
                attributeMap.get("attributeMappings");
        attributeMapWithLatestDeltaRoot.put("CONTENT", "content");
        attributeMapWithLatestDeltaRoot.put("SUMMARY", "summary");

        attributeMap.put("attributeMappings", attributeMapWithLatestDeltaRoot);

        // All four feeds read records from feed.entries unless a rootPath attribute is set.
        nonEffectiveEmpUpdateDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));
        nonEffectiveEmpAssignmentDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));
        nonEffectiveEmpNewHireDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));
        nonEffectiveEmpTerminationDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));

        // Paging stops when a page is empty or holds fewer than 10 records, whatever pageSize is;
        // $offset$ goes up by one first, so the "page" parameter counts pages, not records, and a
        // finished child feed that a later parent page asks again gets the next, empty page.
        // All four endpoints share this one step list.
        List<String> pSteps = Arrays.asList("$offset$ = $offset$ + 1",
                "TERMINATE_IF ($NO_RECORDS$) || ($RECORDS_COUNT$ < 10)");

        // Each paging processor is bound to its own endpoint, but all of them start at page 1 and
        // share the step list above.
        nonEffectiveEmpUpdateDeltaEndpoint.setPagingProcessor(
                GenericExpressionPagingProcessor.builder().pagingSteps(pSteps)
                .endpointConfig(nonEffectiveEmpUpdateDeltaEndpoint)
                .pageInitialOffset(1)
                .pageSize(pageSize).build());
        nonEffectiveEmpAssignmentDeltaEndpoint.setPagingProcessor(
                GenericExpressionPagingProcessor.builder().pagingSteps(pSteps)
                .endpointConfig(nonEffectiveEmpAssignmentDeltaEndpoint)
                .pageInitialOffset(1)
                .pageSize(pageSize).build());
        nonEffectiveEmpNewHireDeltaEndpoint.setPagingProcessor(
                GenericExpressionPagingProcessor.builder().pagingSteps(pSteps)
                .endpointConfig(nonEffectiveEmpNewHireDeltaEndpoint)
                .pageInitialOffset(1)
                .pageSize(pageSize).build());
        nonEffectiveEmpTerminationDeltaEndpoint.setPagingProcessor(
                GenericExpressionPagingProcessor.builder().pagingSteps(pSteps)
                .endpointConfig(nonEffectiveEmpTerminationDeltaEndpoint)
                .pageInitialOffset(1)
                .pageSize(pageSize).build());
        // Only the parent is returned; the children are reached through the parent they were
        // created from.
        return nonEffectiveEmpUpdateDeltaEndpoint;
    }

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

		// effectiveDateOffset pushes the end of the window into the future; it does not move the
		// window's start.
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
			pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;
		}

		// The new-hire parent and its termination child both use the resolution strategy built
		// with true. In the non-effective delta, only the new-hire child does.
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

		// Builds the same placeholder query as createDeltaAggregationEndpoint, chosen with a
		// conditional.
		String timeStampQuery = aggType
				.equalsIgnoreCase("nonEffective") ? 
				"?published-min=publishedMinDate&published-max=publishedMaxDate&updated-min=updatedMinDate&updated-max=updatedMaxDate"
									: "?updated-min=updatedMinDate&updated-max=updatedMaxDate";
		
		String baseEndpointUrl = (String) attributes.get("url");


		//Calendar in UTC time zone
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		Date lastAggDate = getLastAggregationDate(attributes.get("lastAggregationDate"));
		Date updateMinDate = getStartOfDay(cal,lastAggDate);		
		// The window runs from midnight UTC on the last aggregation day to 23:59:59 UTC on the day
		// effectiveOffset days from now; an offset of 30 ends it thirty days ahead.
		Date updatedMaxDate = getEndOfDay(cal,getDate(effectiveOffset));
		
		timeStampQuery = addTimeStampInDeltaQuery(timeStampQuery,lastAggDate,updateMinDate,updatedMaxDate);
		
		// The feed URLs are built the same way as in the non-effective builder, with page-size and
		// a page-number placeholder.
		String nonEffectiveEmpNewHireDeltaEndpointUrl = baseEndpointUrl
				+ "/hcmRestApi/atomservlet/employee/newhire" + timeStampQuery 
				+ "&" + "page-size" + "=" + pageSize
				+ "&" + "page" + "=" + "$offset$";
		LoggingUtil
				.debug(CLASS,
						"non Effective Employee New Hire Delta Endpoint url: {0} ",
						new Object[] { nonEffectiveEmpNewHireDeltaEndpointUrl });

		String nonEffectiveEmpTerminationDeltaEndpointUrl = baseEndpointUrl
				+ "/hcmRestApi/atomservlet/employee/termination" + timeStampQuery
				+ "&" + "page-size" + "=" + pageSize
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
		// As in createDeltaAggregationEndpoint, CONTENT and SUMMARY are written into the caller's
		// mapping and stay there.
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
		// size. $offset$ is a page number that rises by one per page first, so a finished child
		// feed that a later parent page asks again gets the next, empty page.
		List pSteps = Arrays
				.asList(new String[] {
						"$offset$ = $offset$ + 1",
						"TERMINATE_IF ($NO_RECORDS$) || ($RECORDS_COUNT$ < 10)" });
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

		// Returns the new-hire parent; the termination child is reached through it.
		return nonEffectiveEmpNewHireDeltaEndpoint;

	}

	/**
	 * Builds a GET request for a URL that is already assembled. The header map is stored as
	 * passed, and a malformed url throws MalformedURLException to the caller.
	 */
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

	/**
	 * Resolves the last aggregation time. A Date is returned as is, and a String is parsed in the
	 * layout Date.toString() writes, with English day and month names and a zone abbreviation. A
	 * String that will not parse gives null; null or any other type gives the current moment.
	 */
	public static Date getLastAggregationDate(Object lastAggDate) {
		Date value;
		if (lastAggDate != null && lastAggDate instanceof Date) {
			value = (Date) lastAggDate;
		} else if (lastAggDate instanceof String) {
			try {
				// A new SimpleDateFormat is made on each call, so this parser is not shared
				// between calls.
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
	 * Fills the four window placeholders with UTC timestamps that carry milliseconds. For example,
	 * a start of day becomes ...T00:00:00.000Z and getEndOfDay's result becomes ...T23:59:59.000Z.
	 */
	public static String addTimeStampInDeltaQuery(String timeStampQuery,Date lastAggDate,Date updatedMinDate,Date updatedMaxDate){
		/*
		 * Replace all the date to proper format for query
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The zone must be UTC because 'Z' in the pattern is a quoted literal, not a zone field;
		// the wall time printed must therefore already be UTC for the suffix to be true.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String lastAggregationDate = sdf.format(lastAggDate);				
		// publishedMaxDate gets the moment of formatting, whatever dates were passed in.
		String currentMoment = sdf.format(getDate(0));
		String updatedMin = sdf.format(updatedMinDate);		
		String updatedMax = sdf.format(updatedMaxDate);			
		
		// None of the four placeholder names contains another, so the order of these replacements
		// does not matter. A query without the published pair is left unchanged by the first two.
		timeStampQuery = timeStampQuery.replace("publishedMinDate", lastAggregationDate);
		timeStampQuery = timeStampQuery.replace("publishedMaxDate", currentMoment);
		timeStampQuery = timeStampQuery.replace("updatedMinDate", updatedMin);
		timeStampQuery = timeStampQuery.replace("updatedMaxDate", updatedMax);
			
		return timeStampQuery;
	}
	
	/**
	 * Changes the passed calendar and returns a new Date. Day boundaries follow that calendar's
	 * time zone, and a negative offset subtracts days.
	 */
	public static Date addDaysInDate(int offset,Date date,Calendar cal){
		cal.setTime(date);
		cal.add(Calendar.DATE,offset);
		return cal.getTime();
	}
	
	/**
	 * Sets the time to 00:00:00.000 in the calendar's own time zone, changing the passed calendar.
	 * Callers here pass a UTC calendar, so the result is midnight UTC.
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
	 * Sets the time to 23:59:59 with milliseconds at 0, in the calendar's time zone, changing the
	 * passed calendar.
	 */
	public static Date getEndOfDay(Calendar calendar_time,Date date){
		calendar_time.setTime(date);
		calendar_time.set(Calendar.HOUR_OF_DAY, 23);
	    calendar_time.set(Calendar.MINUTE, 59);
	    calendar_time.set(Calendar.SECOND, 59);
	    calendar_time.set(Calendar.MILLISECOND, 0);
	    
	    return calendar_time.getTime();
	}
	
	/**
	 * Builds a PATCH endpoint for one person. Building it already runs a live GET through
	 * getSelfLinkForUpdateOperation to find the person's self link. That GET can throw
	 * ObjectNotFoundException, and it leaves updateAttributesSelfLink added to the caller's
	 * attributeMappings.
	 */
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
			
			// For UPDATE_CUSTOM_ATTRIBUTE the request goes to "<self link>/child/personDFF"; any
			// other updateOp patches the self link itself.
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
			// The body object is handed to the request config exactly as the caller passed it.
			updateAttributesRequestConfig.setBody(updateAttributesMap);
			updateAttributesRequestConfig.setSslOptions(getSslOptionMap(timeout));
			updateAttributesEndpoint.setRequestConfig(updateAttributesRequestConfig);
			// The empty ResponseConfig maps no attributes from the update response.
			updateAttributesEndpoint.setResponseConfig(new ResponseConfig());
			
			LoggingUtil.debug(CLASS,
					"Returning update operation endpoint with ID {0}",
					new Object[] { updateAttributesEndpoint
							.getEndpointIdentifier() });
			
		return updateAttributesEndpoint;
	}
	
	/**
	 * Builds the update endpoint for the workers resource. createRequestConfig finds the person's
	 * self links with a live GET, then chooses PATCH on an existing record or POST to create one.
	 * selfLinkPath and createAttributeSelfLinkPath are the response paths of those two links.
	 */
	public static EndpointConfig createUpdateAttributesEndpointConfigForWorkers(
			Map<String, Object> attributes, String personNumber,
			Object updateAttributesMap, String updateOp, int timeout,String selfLinkPath, String createAttributeSelfLinkPath) throws Exception {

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
	
	/**
	 * Runs a GET for the person and returns the href found at links[0].href of the first matching
	 * item. It throws ObjectNotFoundException when nothing matches.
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
		// With the workers flag, the lookup goes to userAccounts with onlyData=false and fields
		// limited to Username. Otherwise it queries emps with links=self.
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
		// This mapping entry is added to the caller's attributeMappings and is never removed here.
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

		// try-with-resources closes the mediator even when processEndpoint throws; the exception
		// still propagates to the caller.
		try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
			listResources = executionMediator.processEndpoint(getObjectWithLinks, null, null);
		}

		if (Util.isEmpty(listResources)) {
			throw new ObjectNotFoundException(personNumber);
		}

		String updateEndpoint = null;
		// Only the first resource is read, so when several items match, the rest are ignored. The
		// result is null when no link value was mapped.
		Map object = (Map) listResources.get(0);
		updateEndpoint = (String) object.get("updateAttributesSelfLink");
		LoggingUtil.debug(CLASS, "Returning self link for update operation of person {0} : {1}",
				new Object[] { personNumber, updateEndpoint });

		return updateEndpoint;
	}
	
	public static RequestConfig createRequestConfig(Map<String, Object> attributes, String personNumber, int timeout, 
			String selfLinkPath, String createAttributeSelfLinkPath, Object updateAttributesMap)
			throws Exception {
		//Step 1 - Get the self links of the person from the workers get response
		RequestConfig requestConfig = null;
		// getSelfLinkResource throws rather than return an empty list, so the list has at least
		// one element here.
		List<Resource> listResources = getSelfLinkResource(attributes, personNumber, timeout, selfLinkPath, createAttributeSelfLinkPath);
		
		String updateEndpoint = null;
		Map object = (Map) listResources.get(0);
		// Falls back to the create self link when there is no update self link
		Object updateApis = object.get("updateAttributesSelfLink");
		boolean isCreateRecord = false;
		
		// A non-empty list uses its first link with PATCH, and a single String is used as is with
		// PATCH. An empty list or a missing value uses the first create link with POST, so
		// updateApis = [] with createAttributesSelfLink = [L] sends a POST to L.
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

		// isCreateRecord is true only on the two branches that took the create link.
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
	 * Fetches the person from the workers resource with the emails, phones and workersDFF
	 * children. Before that it writes both self-link paths into the caller's attributeMappings,
	 * where they remain.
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
		// For person 1001 the URL ends with
		// "fields=emails:*;phones:*;workersDFF:*&q=PersonNumber%3D1001".
		String endPointUrl = (String) attributes.get("url") + MessageFormat.format("/hcmRestApi/resources/latest/workers?fields=emails:*;phones:*;workersDFF:*&{0}", getQueryEncodedWithAppendedWorkerType(query, false));
					
		// Add updateAttributesSelfLink and createAttributesSelfLink to
		// attribute Mappings for update operation
		Map updateSelfLinkMap = (Map) attributes.get("attributeMappings");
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
			listResources = executionMediator.processEndpoint(getObjectWithLinks, null, null);
		}

		if (Util.isEmpty(listResources)) {
			throw new ObjectNotFoundException(personNumber);
		}

		return listResources;
	}
	
	/**
	 * Returns the current moment moved by whole days on a UTC calendar: 0 returns now and -30
	 * returns thirty days ago. A Date is an instant, so which calendar date it prints as depends
	 * on the formatter's time zone.
	 */
	public static Date getDate(int offSetDays) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (offSetDays != 0)
			cal.add(Calendar.DATE, offSetDays);
		
		return cal.getTime();
	}
	
	/**
	 * Encodes each entry as key=value, URL-encoding only the value as UTF-8, and joins the pairs
	 * with "&" in map iteration order; an empty map gives "". Before encoding, workerTypeValue
	 * becomes 'C' or 'E', plus 'P' and 'N' when the flag is true, so "'C' or 'E'" ends up as
	 * %27C%27+or+%27E%27.
	 */
	public static String getQueryEncodedWithAppendedWorkerType(Map<String, String> queryParamMap, boolean isAggregatePendingNonWorker) {
		String encodedQueryUrl = "";
		for (Map.Entry<String, String> entry : queryParamMap.entrySet()) {
			String queryString = entry.getValue();
			if (queryString.contains("workerTypeValue"))
			{
				String workerTypeString = "'C' or 'E'";
				if (isAggregatePendingNonWorker)
					workerTypeString = "'C' or 'E' or 'P' or 'N'";
				
				queryString = queryString.replace("workerTypeValue", workerTypeString);
			}
			
			try {
				// The separator is placed before every pair except the first.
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
	 * Encodes like getQueryEncodedWithAppendedWorkerType, but workerTypeValue always becomes an OR
	 * over all four worker types on workRelationships.WorkerType.
	 */
	public static String getQueryEncodedWithAppendedWorkerTypeForWorkersEndPoint(Map<String, String> queryParamMap) {
		String encodedQueryUrl = "";
		for (Map.Entry<String, String> entry : queryParamMap.entrySet()) {
			String queryString = entry.getValue();
			if (queryString.contains("workerTypeValue"))
			{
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
	 * Reads the value at the hasMoreElement path of the JSON text and converts it to a boolean
	 * with Util.otob.
	 */
	public static boolean checkHasMore(String response, String hasMoreElement) {
		boolean hasMore = Util.otob(JsonUtil.get(response, hasMoreElement));
		return hasMore;
	}
	
	/**
	 * With offset "10", startDate becomes today in quotes, effectiveDateValue becomes today plus
	 * ten days without quotes, and endDate becomes today plus ten days in quotes. An empty offset
	 * counts as 0, so all three become today.
	 */
	public static String setEffectiveStartEndDateoffset(String endPointUrl, String effectiveDateOffset) {
		int effectiveOffsetDays = 0;
		if (!Util.isEmpty(effectiveDateOffset)) {
			effectiveOffsetDays = Util.otoi(effectiveDateOffset);
		}

		//Code for replacing start date and end date
		endPointUrl = endPointUrl.replace("startDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");

		endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
		
		// replaceAll treats "endDate" as a regular expression; made only of letters, it matches
		// just the literal word.
		endPointUrl = endPointUrl.replaceAll("endDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)) + "'");

		return endPointUrl;
	}
	
	public static String setEffectiveDateoffset(String endPointUrl, String effectiveDateOffset) {
		int offsetDays = 0;
		if (!Util.isEmpty(effectiveDateOffset)) {
			offsetDays = Util.otoi(effectiveDateOffset);
		}
				
		endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(offsetDays)));
		
		return endPointUrl;
	}
	
	/**
	 * startDate moves back by the offset while effectiveDateValue and endDate are today, so "30"
	 * gives a range from thirty days ago to today. An empty offset uses DEFAULT_PAST_OFFSET.
	 */
	public static String setPastTerminationDates(String endPointUrl, String pastOffset) {
		int pastOffsetDays = OracleFusionHCMConstants.DEFAULT_PAST_OFFSET;
		if (!Util.isEmpty(pastOffset))
			pastOffsetDays = Util.otoi(pastOffset);
		
		//Code for replacing start date and end date
		endPointUrl = endPointUrl.replace("startDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(-pastOffsetDays)) + "'");

		endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
		
		endPointUrl = endPointUrl.replaceAll("endDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");

		return endPointUrl;
	}

    /**
     * set future termination dates
     *
     * @param endPointUrl
     * @param offset
     */
    public static String setFutureTerminationDates(String endPointUrl, String offset) {
        // Makes the same three replacements as setEffectiveStartEndDateoffset: today for
        // startDate, and today plus the offset for effectiveDateValue and endDate.
        int effectiveOffsetDays = 0;
        if (!Util.isEmpty(offset)) {
            effectiveOffsetDays = Util.otoi(offset);
        }

        endPointUrl = endPointUrl.replace("startDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");
        endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
        endPointUrl = endPointUrl.replaceAll("endDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)) + "'");
        return endPointUrl;
    }

    /**
     * Fetch response config
     *
     * @param attributes
     * @param defaultPath
     * @return
     */
    public static ResponseConfig getResponseConfig(Map<String, Object> attributes, String defaultPath) {
        // Builds the response mapping shared by the read builders. A rootPath attribute wins over
        // defaultPath, and the caller's attributeMappings is used as is. The optional success and
        // error sets are applied only when present and non-empty; otherwise they are left unset.
        LoggingUtil.debug(CLASS, "Creating response config", null);
        Map attributeMapping = (Map) attributes.get("attributeMappings");
        Set successCodes = (Set) attributes.get("successCodes");
        Set possibleHttpErrorCodes = (Set) attributes.get("possibleHttpErrorCodes");
        Set possibleHttpErrorMessages = (Set) attributes.get("possibleHttpErrorMessages");

        String rootPath = (String) attributes.get("rootPath");

        ResponseConfig aggResConfig = new ResponseConfig();
        if (Util.isEmpty(rootPath)) {
            rootPath = defaultPath;
        }
        aggResConfig.setRootPath(rootPath);
        aggResConfig.setAttributeMapping(attributeMapping);

        if (!Util.isEmpty(successCodes)) {

            LoggingUtil.debug(CLASS, "Found success code provided for aggregation", new Object[]{successCodes});

            // String.valueOf turns the codes into strings, so a set holding both 200 and "200"
            // becomes the single entry "200".
            successCodes = (Set<String>) successCodes.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toSet());
            aggResConfig.setSuccessCodes(successCodes);
        }
        if (!Util.isEmpty(possibleHttpErrorCodes)) {

            LoggingUtil.debug(CLASS, "Found possible http error code provided for aggregation", new Object[]{possibleHttpErrorCodes});
            aggResConfig.setPossibleHttpErrorCodes(possibleHttpErrorCodes);
        }
        if (!Util.isEmpty(possibleHttpErrorMessages)) {

            LoggingUtil.debug(CLASS, "Found possible http error messages provided for aggregation", new Object[]{possibleHttpErrorMessages});
            aggResConfig.setPossibleHttpErrorMessages(possibleHttpErrorMessages);
        }
        return aggResConfig;
    }

    /**
     * set basic authentication
     *
     * @param endpoint
     * @param attributes
     */
    public static void setBasicAuthentication(EndpointConfig endpoint, Map<String, Object> attributes) {
        // Reads username and password from the attributes on each call; null values are passed to
        // BasicAuthentication as they are.
        endpoint.setAuthenticationProvider(new BasicAuthentication((String) attributes.get("username"), (String) attributes.get("password")));
    }

    /**
     * @param e
     */
    public static void handleConnectorException(Throwable e) {
        // Never returns normally, because every path throws a ConnectorException. Error codes 401,
        // 403 and 404 become localized messages, while any other code uses the exception's own
        // message. Exceptions that are not HttpException are wrapped whole.
        LoggingUtil.debug(CLASS, "Handling exception {0}", new Object[]{e.getClass()});
        if (e instanceof HttpException) {
            HttpException httpEx = (HttpException) e;
            int errorCode = httpEx.getErrorCode();
            // This value reaches only the debug log below; each case of the switch replaces it
            // before the exception is thrown.
            String errorMsg = (httpEx.getCause() == null) ? httpEx.getMessage() : httpEx.getCause().getMessage();

            LoggingUtil.debug(CLASS, "Handling HttpException: Error code - {0}, Message - {1}",
                    new Object[]{errorCode, errorMsg});

            switch (errorCode) {
                case 401:
                    errorMsg = new Message("err_msg_oracle_fusion_hcm_invalid_url_username_password", new Object[0]).getMessage();
                    break;
                case 403:
                    errorMsg = new Message("err_msg_oracle_fusion_hcm_operation_forbidden", new Object[0]).getMessage();
                    break;
                case 404:
                    errorMsg = new Message("err_msg_oracle_fusion_hcm_unable_to_connect_to_host", new Object[0]).getMessage();
                    break;

                default:
                    errorMsg = httpEx.getMessage();
            }
            throw new ConnectorException(errorMsg);
        } else {
            LoggingUtil.debug(CLASS, "Handling exception: {0} ", new Object[]{e.getClass()});
            throw new ConnectorException(e);
        }
    }

    /**
     * Check is person terminated
     *
     * @param newAccountMap
     * @return
     * @throws ParseException
     */
    public static boolean isPersonTerminated(Map<String, Object> newAccountMap) throws ParseException {
        // True only when TERMINATION_DATE is non-empty and falls strictly before today: yesterday
        // gives true and today gives false. A date that will not parse throws ParseException.
        if (!Util.isEmpty(newAccountMap) && newAccountMap.containsKey("TERMINATION_DATE") && !Util.isEmpty((String) newAccountMap.get("TERMINATION_DATE"))) {
            String terminationDate = (String) newAccountMap.get("TERMINATION_DATE");
            Date termDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(terminationDate);
            // Formats now and parses it back, so today is compared in the same form the formatter
            // gives the termination date.
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found worker terminated with termination date {0} ", new Object[]{termDate});
            if (termDate != null && today != null && termDate.before(today)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if full create, update is done for current day
     *
     * @param lastAggregationDate
     * @return
     */
    public static boolean isEffectiveDeltaDoneForDay(Date lastAggregationDate) {
        // Both dates are cut to midnight UTC, so the result is true when the last aggregation fell
        // on the current UTC day. getTime returns a new Date each time, so reusing the calendar
        // does not alter the first result.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastAggregationDate = getStartOfDay(cal, lastAggregationDate);
        Date currentDay = getDate(0);
        currentDay = getStartOfDay(cal, currentDay);
        return lastAggregationDate.equals(currentDay);
    }

    /**
     * check person is future hire
     *
     * @param accountMap
     * @return
     * @throws ParseException
     */
    public static boolean isPersonFutureHire(Map<String, Object> accountMap) throws ParseException {
        // A hire dated today is not a future hire; only a date strictly after today returns true.
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("HIRE_DATE") && !Util.isEmpty((String) accountMap.get("HIRE_DATE"))) {
            String hireDate = (String) accountMap.get("HIRE_DATE");
            Date futureHireDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(hireDate);
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future hire worker with hire date: {0} ", new Object[]{futureHireDate});
            if (futureHireDate != null && today != null && today.before(futureHireDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check person is future terminated
     *
     * @param accountMap
     * @return
     * @throws ParseException
     */
    public static boolean isPersonFutureTerminated(Map<String, Object> accountMap) throws ParseException {
        // Applies the same rule to TERMINATION_DATE: true only when it falls strictly after today.
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("TERMINATION_DATE") && !Util.isEmpty((String) accountMap.get("TERMINATION_DATE"))) {
            String terminationDate = (String) accountMap.get("TERMINATION_DATE");
            Date futureTerminationDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(terminationDate);
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future terminated worker with hire date: {0} ", new Object[]{futureTerminationDate});
            if (futureTerminationDate != null && today != null && today.before(futureTerminationDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set future values of converted worker
     *
     * @param oracleFusionHcmresouceList
     * @return List<Resource>
     */
    public static List<Resource> setFutureValuesForConvertedWorker(List<Resource> oracleFusionHcmresouceList) {

        // Returns a new list holding only resources with at least two assignments whose next
        // upcoming assignment is not a TERMINATION or RESIGNATION action. Those resources get
        // FUTURE_ACTION and FUTURE_DATE set in place; all others are left out of the result.
        List<Resource> accountList = new ArrayList<>();

        for (Resource resource : oracleFusionHcmresouceList) {
            Map<String, Object> newAccountMap = (Map<String, Object>) resource;

            List<Map<String, Object>> assignmentList = (List<Map<String, Object>>) newAccountMap.get("TEMP_ATTR_ASSIGNMENTS");
            if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {
                // assignmentFilter sorts ascending and keeps only starts after now, so index 0 is
                // the next assignment to take effect. Assignments starting last year, in 5 days
                // and in 20 days leave the 5-day one first.
                assignmentList = assignmentFilter(assignmentList);
                // The action code is upper-cased before the comparison, so "termination" is
                // excluded as well.
                if (!assignmentList.isEmpty() && !assignmentList.get(0).get("ActionCode").toString().toUpperCase().equals("TERMINATION") &&
                        !assignmentList.get(0).get("ActionCode").toString().toUpperCase().equals("RESIGNATION")) {
                    newAccountMap.put("FUTURE_ACTION", assignmentList.get(0).get("ActionCode"));
                    newAccountMap.put("FUTURE_DATE", assignmentList.get(0).get("EffectiveStartDate"));
                    accountList.add((Resource) newAccountMap);
                }
            }
        }
        return accountList;
    }


    /**
     * Set latest assignment values
     *
     * @param newAccountMap
     */
    public static void setLatestAssignmentValuesForFutureWorker(Map<String, Object> newAccountMap) {

        // assignmentFilter returns an empty list for fewer than two assignments, so a worker with
        // one assignment gets no values here.
        List<Map<String, Object>> assignmentList = (List<Map<String, Object>>) newAccountMap.get("TEMP_ATTR_ASSIGNMENTS");
        assignmentList = assignmentFilter(assignmentList);
        if (!Util.isEmpty(assignmentList)) {
            setAssignmentsValue(newAccountMap, assignmentList.get(0));
        }
    }


    /**
     * Set assignment values
     *
     * @param newAccountMap
     * @param call
     */
    public static void setActiveAssignmentValues(Map<String, Object> newAccountMap, boolean call) {
        // call picks the source: true reads work relationships from the workers response, false
        // reads the emps assignments.
        List<Map<String, Object>> assignmentList = null;
        List workersAttrAssignmentsList = null;
        // Get Assignment Values From Workers Api
        if (call) {
            workersAttrAssignmentsList = (List) newAccountMap.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
            // Sorting is skipped when the first element is already a WorkRelationShipPojo, since
            // filterWorkers stores sorted POJOs in that key.
            if (!Util.isEmpty(workersAttrAssignmentsList) && workersAttrAssignmentsList.size() > 1) {
                Object object = workersAttrAssignmentsList.get(0);
                //Sort List of Work Relationship based On StartDate Field, latest first
                if (!(object instanceof WorkRelationShipPojo)) {
                    Collections.sort(workersAttrAssignmentsList,
                            new Comparator<Map<String, Object>>() {
                                public int compare(Map<String, Object> s1,
                                                   Map<String, Object> s2) {

                                    Date dateObject1 = null;
                                    Date dateObject2 = null;
                                    try {
                                        dateObject1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) s1.get("StartDate"));
                                        dateObject2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) s2.get("StartDate"));
                                    } catch (ParseException e) {
                                        LoggingUtil.error(CLASS, "Error while parsing date :" + e.getMessage(), null);
                                    }
                                    // Comparing dateObject2 to dateObject1 puts the latest
                                    // StartDate first.
                                    return (dateObject2.compareTo(dateObject1));
                                }
                            });
                }
            }
            if (!Util.isEmpty(workersAttrAssignmentsList)) {
                Gson gson = new Gson();
                // The Gson tree round trip turns the first element into a WorkRelationShipPojo,
                // whether it was a map or already a POJO.
                JsonElement element = gson.toJsonTree(workersAttrAssignmentsList.get(0));
                WorkRelationShipPojo workRelationShipPojo = gson.fromJson(element, WorkRelationShipPojo.class);
                setWorkersAssignmentsValue(newAccountMap, workRelationShipPojo);
            }
        } else {
            // Get Assignment Values From Hcm Api
            assignmentList = (List<Map<String, Object>>) newAccountMap.get("TEMP_ATTR_ASSIGNMENTS");
            // On the emps path a single assignment is not copied. With two or more, the first one
            // whose AssignmentStatus is ACTIVE, in any case, is copied and the loop stops.
            if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {
                for (Map<String, Object> assignment : assignmentList) {
                    String activeAssignment = (String) assignment.get("AssignmentStatus");
                    if ("ACTIVE".equalsIgnoreCase(activeAssignment)) {
                        setAssignmentsValue(newAccountMap, assignment);
                        break;
                    }
                }
            }
        }
    }
	
	/**
	 * Orders maps by the date string stored under key. It returns -1 when the first date is
	 * earlier and 1 otherwise, equal dates included, so it never reports two entries as equal.
	 */
	private static class DateSortAscending implements Comparator<Map<String, Object>> {

		/**
		 * The map key whose value is parsed, for example EffectiveStartDate, ActualTerminationDate
		 * or StartDate.
		 */
		String key;
		
		public DateSortAscending(String key) {
			this.key = key;
		}

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {

            Date date1 = null;
            Date date2 = null;
            try {
                date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get(key));
                date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get(key));
            } catch (ParseException e) {
                LoggingUtil.error(CLASS, new StringBuilder("Error while parsing date :").append(e.getMessage()).toString(), null);
            }
            if (date1.before(date2)) {
                return -1;
            }
            return 1;
        }
	}

	/**
	 * Method sets latest Assignment values of a past worker. For Workers Api,
	 * the latest work relationship is used when its first assignment has INACTIVE
	 * status; otherwise the assignment with the latest ActualTerminationDate is used.
	 * 
	 * @param newAccountMap
	 * @param useWorkersApi
	 */
	public static void setLatestAssignmentValuesForPastWorker(Map<String, Object> newAccountMap,  
			boolean useWorkersApi) {
		List<Map<String, Object>> assignmentList = null;

		if (useWorkersApi) {
			// Takes the work relationship with the latest StartDate.
			WorkRelationShipPojo workRelationShip = getLastestWorkRelationShip(newAccountMap);
			
			// Values are copied only when the first assignment is INACTIVE; otherwise the account
			// map is left as it was.
			if ((workRelationShip.getAssignments().size() > 0) && 
					"INACTIVE".equalsIgnoreCase(workRelationShip.getAssignments().get(0).getAssignmentStatusType())) {
				
				setWorkersAssignmentsValue(newAccountMap, workRelationShip);
				
				// The termination date is the day before the inactive assignment starts, so a
				// start on day D gives D-1. It replaces the TERMINATION_DATE that
				// setWorkersAssignmentsValue stored as a Date. This calendar uses the default time
				// zone.
				Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(effectiveStartDate);
				cal.add(Calendar.DATE, -1);
				Date date = cal.getTime();
				String futureDate = OracleFusionHCMConstants.formatter.format(date);
				newAccountMap.put("TERMINATION_DATE", futureDate);
				newAccountMap.put("ASSIGNMENT_TERMINATION_DATE", futureDate);
				newAccountMap.put("LEGAL_ENTITY_ID", workRelationShip.getLegalEntityId());
			}
		} else {
			assignmentList = (List<Map<String, Object>>) newAccountMap
					.get("TEMP_ATTR_ASSIGNMENTS");

			// On the emps path, assignments without an ActualTerminationDate are removed from the
			// list held in the account map itself, but only while the list has at least two
			// entries.
			if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {
				Iterator<Map<String, Object>> itr = assignmentList.iterator();
				while (itr.hasNext()) {

					Map<String, Object> map = itr.next();

					if (map.get("ActualTerminationDate") == null
							|| Util.isNullOrEmpty((String) map.get("ActualTerminationDate"))) {
						itr.remove();
						LoggingUtil.warn(CLASS,
								"Removing employee's Assignments with null value in ActualTerminationDate :" + map,
								null);
					}
				}
			}
			// An ascending sort followed by a reverse puts the latest ActualTerminationDate first,
			// so dates A<B<C give C first. A single remaining assignment is used directly, and an
			// empty list sets nothing.
			if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {

				DateSortAscending dateComparator = new DateSortAscending("ActualTerminationDate");

				Collections.sort(assignmentList, dateComparator);

				Collections.reverse(assignmentList);

				setAssignmentsValue(newAccountMap, assignmentList.get(0));
			} else {
				if (!Util.isEmpty(assignmentList) && assignmentList.size() == 1) {
					setAssignmentsValue(newAccountMap, assignmentList.get(0));
				}
			}
		}
	}

	/**
	 * Copies a fixed set of emps assignment fields into ASSIGNMENT_* keys; a missing field stores
	 * null under its key. These are the fields that the TEMP_ATTR_ASSIGNMENTS mapping in
	 * updateMapping selects.
	 */
	private static void setAssignmentsValue(Map<String, Object> newAccountMap, Map<String, Object> assignment) {
		newAccountMap.put("ASSIGNMENT_MANAGER_TYPE", assignment.get("ManagerType"));
		newAccountMap.put("ASSIGNMENT_STATUS", assignment.get("AssignmentStatus"));
		newAccountMap.put("ASSIGNMENT_EFFECTIVE_START_DATE",
				assignment.get("EffectiveStartDate"));
		newAccountMap.put("ASSIGNMENT_DEPARTMENT_ID", assignment.get("DepartmentId"));
		newAccountMap.put("ASSIGNMENT_POSITION_ID", assignment.get("PositionId"));
		newAccountMap.put("ASSIGNMENT_EFFECTIVE_END_DATE",
				assignment.get("EffectiveEndDate"));
		newAccountMap.put("ASSIGNMENT_MANAGER_ID", assignment.get("ManagerId"));
		newAccountMap.put("ASSIGNMENT_NAME", assignment.get("AssignmentName"));
		newAccountMap.put("ASSIGNMENT_LOCATION_ID", assignment.get("LocationId"));
		newAccountMap.put("ASSIGNMENT_ACTION_CODE", assignment.get("ActionCode"));
		newAccountMap.put("ASSIGNMENT_TERMINATION_DATE",
				assignment.get("ActualTerminationDate"));
		newAccountMap.put("ASSIGNMENT_JOB_ID", assignment.get("JobId"));
		newAccountMap.put("ASSIGNMENT_BUSINESS_UNIT_ID", assignment.get("BusinessUnitId"));
		newAccountMap.put("ASSIGNMENT_WORKER_CATEGORY", assignment.get("WorkerCategory"));
	}

	/**
	 * Copies the relationship's first assignment into the account keys; callers order the
	 * assignments beforehand, so that first one is the chosen assignment.
	 */
	private static void setWorkersAssignmentsValue(Map<String, Object> newAccountMap, WorkRelationShipPojo workRelationShip) {
		WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);

		newAccountMap.put(EmployeeAttribute.WORKER_TYPE.toString(), workRelationShip.getWorkerType());

		// Only the first manager's type and assignment id are used.
		if (ap.getManagers() != null && ap.getManagers().size() > 0) {
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_MANAGER_TYPE.toString(),
					ap.getManagers().get(0).getManagerType());
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_MANAGER_ID.toString(),
					ap.getManagers().get(0).getManagerAssignmentId());
		}

		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_STATUS.toString(), ap.getAssignmentStatusType());
		if (ap.getEffectiveStartDate() != null) {
			// These dates use yyyy-MM-dd in the default time zone, unlike the formatter constants
			// used further down.
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_START_DATE.toString(),
					new SimpleDateFormat("yyyy-MM-dd").format(ap.getEffectiveStartDate()));
		}
		if (ap.getEffectiveEndDate() != null) {
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_END_DATE.toString(),
					new SimpleDateFormat("yyyy-MM-dd").format(ap.getEffectiveEndDate()));
		}

		// For an inactive assignment TERMINATION_DATE is set to the start Date itself, not a
		// string. For any other status the key is removed, so an earlier value does not remain.
		if (ap.getAssignmentStatusType().equals("INACTIVE") && ap.getEffectiveStartDate() != null) {
			newAccountMap.put(EmployeeAttribute.TERMINATION_DATE.toString(), ap.getEffectiveStartDate());	
		} else {
			newAccountMap.remove(EmployeeAttribute.TERMINATION_DATE.toString());
		}
		newAccountMap.put(EmployeeAttribute.HIRE_DATE.toString(),
				OracleFusionHCMConstants.formatter.format(workRelationShip.getStartDate()));
		
		newAccountMap.put(EmployeeAttribute.LEGAL_ENTITY_ID.toString(), workRelationShip.getLegalEntityId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_DEPARTMENT_ID.toString(), ap.getDepartmentId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_POSITION_ID.toString(), ap.getPositionId());

		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_NAME.toString(), ap.getAssignmentName());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_LOCATION_ID.toString(), ap.getLocationId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_ACTION_CODE.toString(), ap.getActionCode());
		
		// A HIRE action that starts after the current moment also sets FUTURE_ACTION and
		// FUTURE_DATE.
		if("HIRE".equals(ap.getActionCode()) && (ap.getEffectiveStartDate().after(new Date()))){
			newAccountMap.put("FUTURE_DATE",
					OracleFusionHCMConstants.formatter.format(ap.getEffectiveStartDate()));
			newAccountMap.put("FUTURE_ACTION", "HIRE");
		}
			
		
		// ASSIGNMENT_TERMINATION_DATE is written only when the relationship has a termination
		// date; otherwise any earlier value stays.
		if (workRelationShip.getTerminationDate() != null) 
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_TERMINATION_DATE.toString(),
					OracleFusionHCMConstants.formatter.format(workRelationShip.getTerminationDate()));

		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_JOB_ID.toString(), ap.getJobId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_BUSINESS_UNIT_ID.toString(), ap.getBusinessUnitId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_WORKER_CATEGORY.toString(), ap.getWorkerCategory());
	}

	/**
	 * Returns an immutable empty list for fewer than two entries. Otherwise it sorts the caller's
	 * list in place by EffectiveStartDate and returns a new list of the entries starting after the
	 * current moment, dropping any whose date will not parse.
	 */
	private static List<Map<String, Object>> assignmentFilter(List<Map<String, Object>> assignmentList) {

		if (Util.isEmpty(assignmentList) || assignmentList.size() <= 1) {
			return Collections.emptyList();
		}

		DateSortAscending dateComparator = new DateSortAscending("EffectiveStartDate");
		Date currentDate = getDate(0);

		Collections.sort(assignmentList, dateComparator);

		// keep only assignments starting after the current date
		assignmentList = assignmentList.stream().filter(entry -> {
			try {
				return OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) entry.get("EffectiveStartDate"))
						.after(currentDate);
			} catch (ParseException e) {
				return false;
			}
		}).collect(Collectors.toList());

		return assignmentList;
	}

	/**
	 * method adds Future date attribute for terminated employee. which is could be used
	 * to check whether the termination date is in future.
	 * 
	 * @param accountList of terminated employee
	 */
	public static void setFutureValuesForTerminatedEmployee(List<Resource> accountList) {
		// Copies TERMINATION_DATE into FUTURE_DATE as it is, without checking that it lies in the
		// future.
		for (Resource resource : accountList) {
			Map<String, Object> newAccountMap = (Map<String, Object>) resource;
			newAccountMap.put("FUTURE_ACTION", "TERMINATION");
			newAccountMap.put("FUTURE_DATE", newAccountMap.get("TERMINATION_DATE"));
		}
	}
	
	/**
	 * method adds Future date attribute for terminated worker. which is could be used
	 * to check whether the termination date is in future.
	 * 
	 * @param accountList of terminated worker
	 */
	public static void setFutureValuesForTerminatedWorker(List<Resource> accountList) {
		// Uses the first work relationship as stored and, within it, the assignment with the
		// latest effective start; that Date becomes FUTURE_DATE. Resources without relationships
		// are left unchanged.
		for (Resource resource : accountList) {
			Map<String, Object> newAccountMap = (Map<String, Object>) resource;
			List<Map<String, Object>> workRelationshipList = (List<Map<String, Object>>) newAccountMap
					.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");

			if (!Util.isEmpty(workRelationshipList)) {
				Gson gson = new Gson();
				JsonElement jsonElement = gson.toJsonTree(workRelationshipList.get(0));
				WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
				workRelationShip.getAssignments().sort(Comparator
						.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate).reversed());
				
				newAccountMap.put("FUTURE_ACTION", "TERMINATION");
				newAccountMap.put("FUTURE_DATE", workRelationShip.getAssignments().get(0).getEffectiveStartDate()); 
			}
		}
	}

	/**
	 * method converting resource list to map of resource with key as person number
	 * 
	 * @param resourceList
	 * @return
	 */
	public static Map<String, Resource> convertResourceListToMap(List<Resource> resourceList) {
		// Keys are PERSON_NUMBER strings; when a person number repeats, the later resource
		// replaces the earlier one.
		Map<String, Resource> accountMap = new HashMap<String, Resource>();
		for (Resource resource : resourceList) {
			accountMap.put(resource.get("PERSON_NUMBER").toString(), resource);
		}
		return accountMap;
	}
	
	/**
	 * method to build ssl options map which includes socket and connection timeout
	 * values.
	 * @param timeout in minutes
	 * @return the options Map.
	 */
	public static Map<String, Object> getSslOptionMap(int timeout) {
		// Converts minutes to milliseconds, so 3 gives 180000, and zero or a negative value gives
		// 60000. Values above 35791 minutes exceed the int range when multiplied.
		int setTimeout = timeout > 0 ? timeout * 60000 : 60 * 1000;
		Map sslOptionMap = new HashMap<>();
		sslOptionMap.put("http.connection.timeout", setTimeout);
		sslOptionMap.put("http.socket.timeout", setTimeout);
		return sslOptionMap;
	}
	
	/**
	 * returns the sub-resource attribute names configured in the schema
	 * @param schema
	 * @param useWorkersApi
	 * @return
	 */
	public static Set<String> containsSubResourceAttribute(List<Schema> schema, boolean useWorkersApi) {
		// The result is null when the schema list is null or empty and the workers flag is false.
		// With the flag, USER_NAME is always added. Attribute names must match the four listed
		// names exactly, including case.
		Set<String> configuredSubResourcesAttribute = null;
		List<String> subResourceNames = Arrays.asList("Business_Unit_Name", "Department_Name", "Job_Name", "Manager_Name");
		if (schema != null) {
			for (Schema subResource : schema) {
				configuredSubResourcesAttribute = subResource.getAttributeNames().stream()
						.filter(a -> subResourceNames.contains(a)).collect(Collectors.toSet());
			}
		}
		if (useWorkersApi) {
			if (configuredSubResourcesAttribute == null) {
				configuredSubResourcesAttribute = new HashSet<>();
			}
			configuredSubResourcesAttribute.add("USER_NAME");
		}
		LoggingUtil.debug(CLASS, "Configured sub-resource attribites are {0}",
				new Object[] { configuredSubResourcesAttribute });
		return configuredSubResourcesAttribute;
	}

	
	/**
	 * Performs aggregation to fetch assignment sub-resource attributes for the given persons.
	 * 
	 * @param itr - Iterator to the list of accounts fetched. 
	 * @param attributes - Aggregation attribute map  
	 * @param userNameAndSubResources - Holder for the fetched sub-resources, keyed by person number
	 */
	@SuppressWarnings("unchecked")
	public static void getSubResourceAttributes(Iterator<Resource> itr, Map<String, Object> attributes,
			Map<String, Resource> userNameAndSubResources) {
		// Builds a SCIM mapping for person number, user name and the four names, and swaps it into
		// attributes while SCIM results are fetched in batches. Each result is stored under its
		// person number, and the original mapping is put back after the loop.
		Map<String, Object> attributeMapping = new HashMap<>();
		// When Manager_Name is missing from the original mapping, all four names use default SCIM
		// extension paths. Otherwise the four configured paths are copied, and any of them that
		// are absent map to null.
		Map<String, Object> tempAttrMapping = (Map<String, Object>) attributes.get("attributeMappings");

		// Preparing attribute mapping for sub-resource
		if (!tempAttrMapping.containsKey("Manager_Name")) {
			attributeMapping.put("Manager_Name",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.manager");
			attributeMapping.put("Business_Unit_Name",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.businessUnit");
			attributeMapping.put("Department_Name",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.department");
			attributeMapping.put("Job_Name", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.job");
			attributeMapping.put("USER_NAME", "userName");
			attributeMapping.put("PERSON_NUMBER",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber");
		} else {
			attributeMapping.put("USER_NAME", "userName");
			attributeMapping.put("Manager_Name", (String) tempAttrMapping.get("Manager_Name"));
			attributeMapping.put("Business_Unit_Name", (String) tempAttrMapping.get("Business_Unit_Name"));
			attributeMapping.put("Department_Name", (String) tempAttrMapping.get("Department_Name"));
			attributeMapping.put("Job_Name", (String) tempAttrMapping.get("Job_Name"));
			attributeMapping.put("PERSON_NUMBER",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber");
		}

		// Point the attribute mapping to the sub-resource attributes while the sub-resource is fetched
		attributes.put("attributeMappings", attributeMapping);
		
		// Query for sub-resource
		StringBuilder filterSubResource = new StringBuilder("?filter=");
		while (itr.hasNext()) {
			// Each person adds one eq clause, joined with " or " until the filter reaches
			// SCIM2_API_URI_LENGHT_LIMIT or the iterator ends; three persons under the limit give
			// one request with ... eq "A" or ... eq "B" or ... eq "C". The length is checked after
			// a clause is added, so a batch can pass the limit by one clause.
			filterSubResource.append("urn:scim:schemas:extension:fa:2.0:faUser:PersonNumber eq ").append("\"")
					.append(itr.next().get("PERSON_NUMBER")).append("\"");
			
			// Join person filters until the filter reaches its length limit
			if (itr.hasNext() && filterSubResource.length() < OracleFusionHCMConstants.SCIM2_API_URI_LENGHT_LIMIT) {
				filterSubResource.append(" or ");
			} else {
				LoggingUtil.trace(CLASS, "Fetching sub-resource attributes for person :{0} ", new Object[] {filterSubResource});
				
				// Strip the "?filter=" prefix
				StringBuilder filter = new StringBuilder(filterSubResource.substring(8, filterSubResource.length()));
				EndpointConfig aggEp = createSCIMUsersEndpointConfig(attributes, filter);

				List<Resource> follwingSCIMUsers = getEmployeeSubResource(attributes, aggEp);
				// Each SCIM user is stored under the PERSON_NUMBER it maps to, so the caller's map
				// fills up across batches.
				follwingSCIMUsers.stream().forEach(scimUser -> userNameAndSubResources
						.put((String) scimUser.get("PERSON_NUMBER"), scimUser));

				//Reset the query
				filterSubResource = new StringBuilder("?filter=");
			}
		}
		// Restore the original attribute mapping
		attributes.put("attributeMappings", tempAttrMapping);
	}
	
	/**
	 * Make the API call for getting assignment attributes and return the response 
	 * @param attributes
	 * @param aggEp
	 * @return List<Resource> 
	 */
	private static List<Resource> getEmployeeSubResource(Map<String, Object> attributes, EndpointConfig aggEp) {
		// Any failure is logged and passed to handleConnectorException, which always throws. For a
		// WebServicesSdkException its cause is handled instead, so the second call runs only for
		// other exceptions.
		List<Resource> follwingSCIMUsers = null;
		try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
			follwingSCIMUsers = executionMediator.processEndpoint(aggEp, null, null);
		} catch (Exception exception) {
			LoggingUtil.error(CLASS, "Exception while aggregation : ", new Object[] { exception });
			if (exception instanceof WebServicesSdkException) {
				Throwable sdkexception = exception.getCause();
				handleConnectorException(sdkexception);
			}
			handleConnectorException(exception);
		}
		return follwingSCIMUsers;
	}

	

	/**
	 * This method parses the work relationships and return the latest WR for the
	 * effective date
	 * 
	 * @param futureResources
	 */
	@SuppressWarnings("unchecked")
	protected static WorkRelationShipPojo getLastestWorkRelationShip(Map<String, Object> futureResources) {
		// Sorts the list held in the account map by StartDate, latest first, unless it already
		// holds POJOs, then converts its first entry.
		List<Map<String, Object>> workRelationships = (List<Map<String, Object>>) futureResources
				.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
		if (!Util.isEmpty(workRelationships)) {
			Object workRelationshipObject = workRelationships.get(0);
			if (!(workRelationshipObject instanceof WorkRelationShipPojo)) {
				// Sort by start date, latest first
				Collections.sort(workRelationships, new Comparator<Map<String, Object>>() {

					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						Date date1 = null;
						Date date2 = null;
						try {
							date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get("StartDate"));
							date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get("StartDate"));
						} catch (ParseException e) {
							LoggingUtil.error(CLASS,
									new StringBuilder("Error while parsing date :").append(e.getMessage()).toString(),
									null);
						}

						return date2.compareTo(date1);

					}

				});
			}
		}
		Gson gson = new Gson();
		JsonElement jsonElement = gson.toJsonTree(workRelationships.get(0));
		WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
		return workRelationShip;
	}

	/**
	 * Copies the future action and date from the future record for personNumber onto the account,
	 * then removes that record from futureResources. Entries left afterwards are therefore future
	 * records with no account handled here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void putFutureAttributesForFutureRecord(String personNumber, Map<String, Object> accountMap,
			Map<String, Resource> futureResources, boolean useWorkersApi, boolean isFutureHireRecord) {
		if (useWorkersApi) {
			Map<String, Object> personData = (Map<String, Object>) futureResources.get(personNumber);
			List<Map<String, Object>> workRelationships = (List<Map<String, Object>>) personData
					.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
			if (!Util.isEmpty(workRelationships)) {
				// With two or more relationships still held as maps, they are sorted latest
				// StartDate first.
				if (workRelationships.size() > 1) {

					Object workRelationshipObject = workRelationships.get(0);
					if (!(workRelationshipObject instanceof WorkRelationShipPojo)) {
						// Sort by start date, latest first
						Collections.sort(workRelationships, new Comparator<Map<String, Object>>() {

							@Override
							public int compare(Map<String, Object> o1, Map<String, Object> o2) {
								Date date1 = null;
								Date date2 = null;
								try {
									date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get("StartDate"));
									date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get("StartDate"));
								} catch (ParseException e) {
									LoggingUtil.error(CLASS, new StringBuilder("Error while parsing date :")
											.append(e.getMessage()).toString(), null);
								}

								return date2.compareTo(date1);

							}

						});
					}

				}
				Gson gson = new Gson();
				JsonElement jsonElement = gson.toJsonTree(workRelationships.get(0));
				WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);

				// The future date is the day before the assignment becomes effective
				Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
				// An assignment effective on day D gives FUTURE_DATE D-1 in the formatter's
				// layout; this calendar uses the default time zone.
				Calendar cal = Calendar.getInstance();
				cal.setTime(effectiveStartDate);
				cal.add(Calendar.DATE, -1);
				Date futureDate = cal.getTime();
				String strDate = OracleFusionHCMConstants.formatter.format(futureDate);
				accountMap.put("FUTURE_DATE", strDate);
				if (isFutureHireRecord) {
					accountMap.put("FUTURE_ACTION", "HIRE");
				} else {
					accountMap.put("FUTURE_ACTION", "TERMINATION");
				}
				// TERMINATION_DATE and ASSIGNMENT_TERMINATION_DATE get this date for hire records
				// and termination records alike.
				accountMap.put("TERMINATION_DATE", strDate);
				accountMap.put("ASSIGNMENT_TERMINATION_DATE", strDate);
				accountMap.put("LEGAL_ENTITY_ID", workRelationShip.getLegalEntityId());
				accountMap.put("HIRE_DATE", OracleFusionHCMConstants.formatter.format(workRelationShip.getStartDate()));

			} else {
				// With no work relationships, only the action and the record's stored FUTURE_DATE
				// are copied.
				if (isFutureHireRecord) {
					accountMap.put("FUTURE_ACTION", "HIRE");
				} else {
					accountMap.put("FUTURE_ACTION", "TERMINATION");
				}
				accountMap.put("FUTURE_DATE",
						((HashMap) futureResources.get(personNumber)).get("FUTURE_DATE"));
			}
		} else {
			// On the emps path both values come straight from the future record.
			accountMap.put("FUTURE_ACTION",
					((HashMap) futureResources.get(personNumber)).get("FUTURE_ACTION"));
			accountMap.put("FUTURE_DATE",
					((HashMap) futureResources.get(personNumber)).get("FUTURE_DATE"));
		}
		futureResources.remove(personNumber);
	}
	
	/**
	 * For active persons, populates the active assignment values and, when a future hire, conversion or
	 * termination record exists for the person, copies its future action and date into the record.
	 *  
	 * @param personNumber
	 * @param newAccountMap
	 * @param futureHiringResources
	 * @param futureConvertedResource
	 * @param futureTerminatedResource
	 * @param activeWorkerIDs
	 * @param useWorkersApi
	 */
	@SuppressWarnings("unchecked")
	public static void processActiveRO(String personNumber, Map<String, Object> newAccountMap,
			Map<String, Resource> futureHiringResources, Map<String, Resource> futureConvertedResource,
			Map<String, Resource> futureTerminatedResource, Set<String> activeWorkerIDs, boolean useWorkersApi) {

		// Active assignment values are set first. Then at most one future record is applied,
		// checked in the order hire, conversion, termination. futureConvertedResource is
		// null-checked, but the other two maps must not be null.
		setActiveAssignmentValues(newAccountMap, useWorkersApi);

		if (futureHiringResources.containsKey(personNumber)) {
			Map<String, Object> map = (Map<String, Object>) futureHiringResources.get(personNumber);
			LoggingUtil.debug(CLASS,
					"Found active as well as future hiring person record for ID {0}:  Active : {1} Future:{2}",
					new Object[] { personNumber, newAccountMap, map });

			putFutureAttributesForFutureRecord(personNumber, newAccountMap, futureHiringResources, useWorkersApi, true);
		} else if (futureConvertedResource != null && futureConvertedResource.containsKey(personNumber)) {
			Map<String, Object> map = (Map<String, Object>) futureConvertedResource.get(personNumber);
			LoggingUtil.debug(CLASS,
					"Found active as well as future converted person record for ID {0}:  Active : {1} Future:{2}",
					new Object[] { personNumber, newAccountMap, map });

			// A conversion is passed with the hire flag, so on the workers path it gets
			// FUTURE_ACTION HIRE.
			putFutureAttributesForFutureRecord(personNumber, newAccountMap, futureConvertedResource, useWorkersApi,
					true);

		} else if (futureTerminatedResource.containsKey(personNumber)) {
			Map<String, Object> map = (Map<String, Object>) futureTerminatedResource.get(personNumber);
			LoggingUtil.debug(CLASS,
					"Found active as well as future Terminating person record for ID {0}:  Active : {1} Future:{2}",
					new Object[] { personNumber, newAccountMap, map });
			putFutureAttributesForFutureRecord(personNumber, newAccountMap, futureTerminatedResource, useWorkersApi,
					false);

		}

		// Add the person number to the list of active workers
		activeWorkerIDs.add(personNumber);

	}
	
	/**
	 * This method sets the latest assignment values for the past worker and marks the record as disabled,
	 * unless the assignment is still active.
	 * @param newAccountMap
	 */
	@SuppressWarnings("unchecked")
	public static void processPastRO(Map<String, Object> newAccountMap) {
		// Always uses the emps path. An ACTIVE status keeps the account enabled with a pending
		// termination dated at the assignment's effective start; any other status, or none,
		// disables the account.
		setLatestAssignmentValuesForPastWorker(newAccountMap, false);
		String assignmentStatus = (String) newAccountMap.get("ASSIGNMENT_STATUS");
		if ("ACTIVE".equalsIgnoreCase(assignmentStatus)) {
			newAccountMap.put("*disabled*", false);
			newAccountMap.put("FUTURE_ACTION", "TERMINATION");
			newAccountMap.put("FUTURE_DATE",
					newAccountMap.get(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_START_DATE.toString()));
		} else {
			newAccountMap.put("*disabled*", true);
		}
	}

	/**
	 * Gives the same outcome as processPastRO, but the path is chosen by the flag and FUTURE_DATE
	 * comes from the assignment's effective end date. On the workers path values are set only for
	 * an INACTIVE assignment, so an ACTIVE status there can only be one already in the map.
	 */
	public static void processPastWorkersRO(Map<String, Object> newAccountMap, boolean useWorkersApi) {
		setLatestAssignmentValuesForPastWorker(newAccountMap, useWorkersApi);
		String assignmentStatus = (String) newAccountMap.get("ASSIGNMENT_STATUS");
		if ("ACTIVE".equalsIgnoreCase(assignmentStatus)) {
			newAccountMap.put("*disabled*", false);
			newAccountMap.put("FUTURE_ACTION", "TERMINATION");
			newAccountMap.put("FUTURE_DATE", newAccountMap.get("ASSIGNMENT_EFFECTIVE_END_DATE"));
		} else {
			newAccountMap.put("*disabled*", true);
		}

	}
	
	/**
	 * The method converts floating point values in list attributes to plain decimal strings and converts
	 * the attribute values, except the assignment holders, to strings.
	 * 
	 * @param accountMap
	 */
	@SuppressWarnings("unchecked")
	public static void formatRoForDecimalNumber(Map<String, Object> accountMap) {
		// Values are replaced through setValue while iterating. TEMP_ATTR_ASSIGNMENTS and
		// TEMP_WORKERS_ATTR_ASSIGNMENTS keep their original values, because the converted list is
		// stored only through setValue, which skips those keys.
		accountMap.entrySet().forEach((entry) -> {
			Object value = entry.getValue();
			if (value instanceof List<?>) {
				List<Object> newValueList = new ArrayList<>();
				for (Object vl : (List<Object>) value) {
					if (vl instanceof Double) {
						// BigDecimal.valueOf uses the double's shortest decimal form and trailing
						// zeros are stripped, so 1.0E7 becomes "10000000", 42.0 "42" and 0.1 "0.1".
						newValueList.add(BigDecimal.valueOf(((Double) vl)).stripTrailingZeros().toPlainString());
					} else {
						newValueList.add(vl);
					}
				}
				value = newValueList;
			}

			if (!(entry.getKey()).equalsIgnoreCase("TEMP_ATTR_ASSIGNMENTS")
					&& !(entry.getKey()).equalsIgnoreCase("TEMP_WORKERS_ATTR_ASSIGNMENTS")) {
				// Every other value, whether a converted list or not, becomes a string through
				// Util.otos.
				entry.setValue(Util.otos(value));
			}
		});
	}


	/**
	 * Orders work relationships by the effective start date of their first assignment.
	 *
	 */
	private static class WorkRelationShipComparator implements Comparator<WorkRelationShipPojo> {
		/**
		 * Orders relationships ascending by their first assignment's effective start, returning 1
		 * for ties or null dates. filterWorkers reverses the sorted list to put the latest first,
		 * and it only passes relationships that have at least one assignment.
		 */
		@Override
		public int compare(WorkRelationShipPojo wrPojo1, WorkRelationShipPojo wrPojo2) {
			Date date1 = wrPojo1.getAssignments().get(0).getEffectiveStartDate();
			Date date2 = wrPojo2.getAssignments().get(0).getEffectiveStartDate();
			if (date1 != null && date2 != null && date1.before(date2)) {
				return -1;
			}
			return 1;
		}
	}


	/**
	 * Keeps only the entries of the account map that are in the account schema, plus the disabled flag.
	 *
	 * @param accountMap
	 * @param attributes
	 * @return the filtered account map
	 */
	public static Map<String, Object> checkROWithAccountSchema(Map<String, Object> accountMap, Map<String, Object> attributes) {
		// Builds a new map. Because updateMapping adds the TEMP_ names to
		// accountSchemaAttributeNames, those keys survive this filter when updateMapping has run.
		List<String> schemaAttrs = (List<String>) attributes.get("accountSchemaAttributeNames");
		HashMap<String, Object> newAccountMap = new HashMap<>();
		accountMap.entrySet().forEach(entry -> {
			if (schemaAttrs.contains(entry.getKey()) || entry.getKey().equals("*disabled*")) {
				newAccountMap.put(entry.getKey(), entry.getValue());
			}
		});
		return newAccountMap;
	}
	
	/**
	 * Copies the configured, non-empty sub resource attributes of the person onto the account.
	 * 
	 * @param newAccountMap
	 * @param userNameAndSubResources
	 * @param configuredSubResourcesAttribute
	 */
	public static void addSubResourceAttributeToRo(Map<String, Object> newAccountMap, Map<String, Resource> userNameAndSubResources, Set<String> configuredSubResourcesAttribute) {
		Resource subResource = userNameAndSubResources.get(newAccountMap.get("PERSON_NUMBER"));
		if (subResource != null) {
			for (String subAttribute : configuredSubResourcesAttribute) {
				// Only non-null values whose string form Util.isNothing rejects are skipped; for
				// those attributes the account keeps its existing value.
				if (subResource.get(subAttribute) != null && !Util.isNothing(subResource.get(subAttribute).toString())) {
					newAccountMap.put(subAttribute, subResource.get(subAttribute));
				}
			}
		}
	}

	/**
	 * Copies the user name of the person onto the account.
	 * 
	 * @param newAccountMap
	 * @param userNameMap
	 */
	public static void addUserNameToRo(Map<String, Object> newAccountMap, Map<String, Resource> userNameMap) {

		// Leaves the account unchanged when the person has no entry or no user name.
		Resource subResource = userNameMap.get(newAccountMap.get("PERSON_NUMBER"));
		if (subResource != null) {
			String userName = (String) subResource.get("USER_NAME");
			if (userName != null && !Util.isNothing(userName)) {
				newAccountMap.put("USER_NAME", userName);
			}
		}
	}
	
	/**
	 * Copies the first manager name of the person onto the account.
	 * 
	 * @param newAccountMap
	 * @param userNameMap
	 */
	public static void addManagerNameToRo(Map<String, Object> newAccountMap, Map<String, Resource> userNameMap) {

		// Manager_Name is expected as a list, as the JSON path filter set by
		// setAttributeMappingForManagerNamePublicWorkersAPI produces, and only its first element
		// is kept.
		Resource subResource = userNameMap.get(newAccountMap.get("PERSON_NUMBER"));
		if (subResource != null) {
			List<String> managerName = (List<String>) subResource.get("Manager_Name");
			if (!Util.isEmpty(managerName)) {
				
				newAccountMap.put("Manager_Name", managerName.get(0));
			}
			
			
		}
	}

	/**
	 * Builds the endpoint config for fetching user names from the user accounts API.
	 *
	 * @param attributes
	 * @param query
	 * @param timeout
	 * @return the endpoint config
	 */
	protected static EndpointConfig createUserNameEndpointConfig(final Map<String, Object> attributes, StringBuilder query, final int timeout) {
		// query is appended after "?" without encoding, as built by prepareFinalQueryForUserName.
		// Credentials are always basic, and results are read from items using the
		// attributeMappings in place at build time. setAttributeMappingForUserNameWorkersAPI must
		// run first for USER_NAME to map from Username.
		LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation of username", null);
		String endPointUrl = null;
		final StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));
		endPointBuilder.append("/hcmRestApi/resources/latest/userAccounts");
		endPointBuilder.append("?");
		endPointBuilder.append(query);
		endPointUrl = endPointBuilder.toString();
		LoggingUtil.debug(CLASS, "URL for fetching username {0}",endPointUrl);

		final Map<String,String> headers = new HashMap<String, String>();
		headers.put("REST-Framework-Version", "2");

		return new EndpointConfigBuilder("Account AggregationAccount Aggregation",
				"Account Aggregation").httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
						.url(endPointUrl).authenticationProvider(new BasicAuthentication((String) attributes.get("username"), (String) attributes.get("password")))
						.attributeMapping((Map<String, String>) attributes.get("attributeMappings")).rootPath("items").headers(headers).sslOptions(getSslOptionMap(timeout)).build();
		}

	/**
	 * Builds the endpoint config for fetching manager names from the public workers API.
	 *
	 * @param attributes
	 * @param query
	 * @param timeout
	 * @return the endpoint config
	 */
	protected static EndpointConfig createManagerNameEndpointConfig(final Map<String, Object> attributes, StringBuilder query, final int timeout) {
		// Built the same way against publicWorkers;
		// setAttributeMappingForManagerNamePublicWorkersAPI must run first for Manager_Name to be
		// mapped.
		LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation of manager name", null);
		String endPointUrl = null;
		final StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));
		endPointBuilder.append("/hcmRestApi/resources/latest/publicWorkers");
		endPointBuilder.append("?");
		endPointBuilder.append(query);
		endPointUrl = endPointBuilder.toString();
		LoggingUtil.debug(CLASS, "URL for fetching manager name {0}",endPointUrl);

		final Map<String,String> headers = new HashMap<String, String>();
		headers.put("REST-Framework-Version", "2");

		return new EndpointConfigBuilder("Account AggregationAccount Aggregation",
				"Account Aggregation").httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
						.url(endPointUrl).authenticationProvider(new BasicAuthentication((String) attributes.get("username"), (String) attributes.get("password")))
						.attributeMapping((Map<String, String>) attributes.get("attributeMappings")).rootPath("items").headers(headers).sslOptions(getSslOptionMap(timeout)).build();
		}
	
	/**
	 * Sets the attribute mapping used for the user accounts API.
	 * 
	 * @param attributes
	 * @param originalAttrMapping
	 */
	protected static void setAttributeMappingForUserNameWorkersAPI(final Map<String, Object> attributes, final Map<String, String> originalAttrMapping) 
	{
		// Replaces the whole attributeMappings entry, so the caller must keep originalAttrMapping
		// to restore it. PERSON_NUMBER keeps its configured path, or uses PersonNumber when none
		// is configured.
		final Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("USER_NAME", "Username");
		attributeMapping.put("PERSON_NUMBER",originalAttrMapping.get("PERSON_NUMBER"));
		if(attributeMapping.get("PERSON_NUMBER") == null){
			attributeMapping.put("PERSON_NUMBER", "PersonNumber");
		}
		attributes.put("attributeMappings", attributeMapping);
	}
	
	/**
	 * Sets the attribute mapping used for the public workers API.
	 * 
	 * @param attributes
	 * @param originalAttrMapping
	 */
	protected static void setAttributeMappingForManagerNamePublicWorkersAPI(final Map<String, Object> attributes, final Map<String, String> originalAttrMapping) 
	{
		final Map<String, String> attributeMapping = new HashMap<>();
		// The JSON path filter takes ManagerName from the assignments whose PrimaryAssignmentFlag
		// is true, which can yield a list.
		attributeMapping.put("Manager_Name", "assignments[?(@.PrimaryAssignmentFlag==true)].ManagerName");
		attributeMapping.put("PERSON_NUMBER",originalAttrMapping.get("PERSON_NUMBER"));
		if(attributeMapping.get("PERSON_NUMBER") == null){
			attributeMapping.put("PERSON_NUMBER", "PersonNumber");
		}
		attributes.put("attributeMappings", attributeMapping);
	}
	
	/**
	 * Returns the fixed query parameters, ending with the start of the filter parameter.
	 * 
	 * @return the partial query
	 */
	protected static StringBuilder getPartialQueryString() 
	{
		// Returns a new builder on each call, so appending to it does not affect later calls. The
		// limit is fixed at 499, and the string ends with "q=" so the encoded filter can follow
		// directly.
		StringBuilder partialQueryString = new StringBuilder("expand=all&onlyData=true&limit=499&q=");
		return partialQueryString;
	}
	
	/**
	 * Appends the URL-encoded person number filter to the partial query.
	 * 
	 * @param workerIdList
	 * @param partialQuery
	 * @return the final query
	 */
	protected static StringBuilder prepareFinalQueryForUserName(final List<String> workerIdList, final StringBuilder partialQuery) 
	{
		// ["1001","1002"] gives PersonNumber in ('1001','1002'), which is encoded as
		// PersonNumber+in+%28%271001%27%2C%271002%27%29. An empty list gives PersonNumber in ('').
		final StringBuilder idListQuery = new StringBuilder();
		idListQuery.append("PersonNumber in ('");
		idListQuery.append(workerIdList.stream().collect(Collectors.joining("','")));
		idListQuery.append("')");
		LoggingUtil.debug(CLASS, "Fetching user name/ manager name for id's : {0} ",idListQuery.toString());
		final StringBuilder finalQuery = new StringBuilder();
		try {
			finalQuery.append(partialQuery).append(URLEncoder.encode(idListQuery.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// partialQuery is appended before the encode call runs, so on failure the result is
			// the partial query with no filter.
			LoggingUtil.error(CLASS, "Error while encodding query param - {0}.", idListQuery);
		}
		return finalQuery;
	}
	
	/**
	 * Keeps the workers that still have work relationships after filtering for the aggregation type.
	 * 
	 * @param activeWorkerResourceList
	 * @param aggregatePendingAndNonWorkers
	 * @param aggregationType
	 * @return the kept workers
	 */
	protected static List<Resource> filterWorkers(final List<Resource> activeWorkerResourceList, final boolean aggregatePendingAndNonWorkers, final String aggregationType) 
	{
		// Replaces each kept worker's relationship maps with sorted WorkRelationShipPojo objects,
		// latest first. It returns a new list of only the workers with at least one relationship
		// left; an aggregationType other than activeData or pastData keeps none.
		final List<Resource> activeWorkerRoList = new ArrayList<>();
		LoggingUtil.debug(CLASS, "Workers resource list size- BEFORE FILTER- {0}",activeWorkerResourceList.size());
		for(final Resource ro : activeWorkerResourceList){
			LoggingUtil.debug(CLASS, "Filtering of {0} and AggregationType - {1}",ro.get("PERSON_NUMBER"), aggregationType);
			List<WorkRelationShipPojo> filteredWorkRelationshipList = new ArrayList<>();
			if("activeData".equals(aggregationType)){
				filterWorkRelationship(ro,filteredWorkRelationshipList,aggregatePendingAndNonWorkers);
			}else if("pastData".equals(aggregationType)){
				filterTerminatedWorkRelationship(ro,filteredWorkRelationshipList,aggregatePendingAndNonWorkers);
			}

			if (!Util.isEmpty(filteredWorkRelationshipList)) {
				WorkRelationShipComparator wrComparator = new WorkRelationShipComparator();
				Collections.sort(filteredWorkRelationshipList, wrComparator);
				Collections.reverse(filteredWorkRelationshipList);
				// Storing POJOs here is why later helpers check instanceof WorkRelationShipPojo
				// before sorting.
				ro.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", filteredWorkRelationshipList);
				activeWorkerRoList.add(ro);
			}
			else {
				LoggingUtil.debug(CLASS, "Discarding worker after filteration steps - {0} and AggregationType -",ro, aggregationType);
				
			}
		}
		LoggingUtil.debug(CLASS, "Workers resource list size- AFTER FILTER- {0}",activeWorkerRoList.size());
		return activeWorkerRoList;
}

/**
 * Adds the work relationships of the worker that have active or suspended assignments.
 *
 * @param ro
 * @param filteredWorkRelationshipList
 * @param aggregatePendingAndNonWorkers
 * @return the filtered work relationships
 */

	protected static List<WorkRelationShipPojo> filterWorkRelationship(final Resource ro,
			List<WorkRelationShipPojo> filteredWorkRelationshipList, final boolean aggregatePendingAndNonWorkers) {
		// For each relationship, keeps only ACTIVE or SUSPENDED assignments, in any case, sorted
		// by effective start ascending. A relationship with none left is dropped, and worker types
		// P and N are dropped unless the flag allows them. Results are appended to the passed
		// list, which is also returned.
		List<Map<String, String>> workRelationshipList = null;
		workRelationshipList = (List<Map<String, String>>) ro.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
		if (!Util.isEmpty(workRelationshipList)) {
			for (Map<String, String> entry : workRelationshipList) {
				Gson gson = new Gson();
				JsonElement jsonElement = gson.toJsonTree(entry);
				WorkRelationShipPojo workRelationShipPojo = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
				List<WorkRelationShipPojo.AssignementPojo> filteredAssignmentList = workRelationShipPojo.getAssignments().stream()
						.filter(x -> x.getAssignmentStatusType().equalsIgnoreCase("ACTIVE")
								|| x.getAssignmentStatusType().equalsIgnoreCase("SUSPENDED"))
						.collect(Collectors.toList());
				Collections.sort(filteredAssignmentList,
						Comparator.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate));

				if (!Util.isEmpty(filteredAssignmentList)) {
					workRelationShipPojo.setAssignments(filteredAssignmentList);
					if (aggregatePendingAndNonWorkers) {
						filteredWorkRelationshipList.add(workRelationShipPojo);
					} else if (!workRelationShipPojo.getWorkerType().equalsIgnoreCase("P")
							&& !workRelationShipPojo.getWorkerType().equalsIgnoreCase("N")) {
						{
							filteredWorkRelationshipList.add(workRelationShipPojo);
						}
					}
				}
			}
		}
		return filteredWorkRelationshipList;
	}

    /**
     * Sorts the assignments of each Work Relationship by effective start date and returns the Work Relationships list.
     * Pending and non-workers are left out unless they are to be aggregated.
     */
    protected static List<WorkRelationShipPojo> filterTerminatedWorkRelationship(Resource ro,
                    List<WorkRelationShipPojo> filteredWorkRelationshipList, boolean aggregatePendingAndNonWorkers) {

        // Keeps every assignment, sorted by effective start ascending. Relationships without
        // assignments are dropped, and P or N worker types are logged and dropped unless the flag
        // allows them.
        List<Map> workRelationshipList = null;
        workRelationshipList = (List<Map>) ro.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        if (!Util.isEmpty(workRelationshipList)) {
            for (Map rls : workRelationshipList) {
                final Gson gson = new Gson();
                JsonElement jsonElement = gson.toJsonTree(rls);
                final WorkRelationShipPojo workRelationShipPojo = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
                List<WorkRelationShipPojo.AssignementPojo> filteredAssignmentList = workRelationShipPojo.getAssignments().stream().collect(Collectors.toList());
                Collections.sort(filteredAssignmentList, Comparator.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate));
                if (!Util.isEmpty(filteredAssignmentList)) {
                    workRelationShipPojo.setAssignments(filteredAssignmentList);
                    if (aggregatePendingAndNonWorkers) {
                        filteredWorkRelationshipList.add(workRelationShipPojo);
                    } else {
                        if (workRelationShipPojo.getWorkerType().equalsIgnoreCase("P") || workRelationShipPojo.getWorkerType().equalsIgnoreCase("N")) {
                            LoggingUtil.debug(CLASS, "filtered terminated WorkRelationShip-{0}", new Object[] {workRelationShipPojo});
                        } else {
                            filteredWorkRelationshipList.add(workRelationShipPojo);
                        }
                    }
                }
            }
        }
        return filteredWorkRelationshipList;
    }

    /**
     * Creates the request for Retrieving Workers Object based on PersonNumber
     *
     * @param attributes
     * @param personNumber
     * @param timeout
     */
    public static EndpointConfig createWorkersGetObjectEndpointConfig(Map<String, Object> attributes, String personNumber,
                    int timeout) throws Exception {

        // Works like createGetObjectEndpointConfig but against the workers resource. It uses the
        // same field list as aggregation, adds workersDFF when a "__c" attribute is mapped, and
        // sets effectiveDateValue to today plus effectiveDateOffset days after encoding.
        LoggingUtil.debug(CLASS, "Creating endpoint config for Workers Api getObject", null);
        EndpointConfig getObjectEndpoint = new EndpointConfig("Get Object", "Get Object");

        if ("Basic".equals((String) attributes.get("authenticationType"))) {
            LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
            setBasicAuthentication(getObjectEndpoint, attributes);
        }
        Map<String, String> getObjectQuery = new HashMap<>();
        getObjectQuery.put("q", "PersonNumber=" + personNumber);
        getObjectQuery.put("effectiveDate", "effectiveDateValue");
        String endPointUrl = null;
        StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));
        endPointBuilder.append(
                        "/hcmRestApi/resources/latest/workers?fields=names:*;workRelationships:*;workRelationships.assignments:*;workRelationships.assignments.managers:*;emails:*;addresses:*;phones:*;nationalIdentifiers:*;PersonId,PersonNumber,RegionOfBirth");
        if (isAggregateCustomAttribute(attributes)) {
            endPointBuilder.append(";workersDFF:*");
        }
        endPointBuilder.append("&onlyData=true&");
        endPointBuilder.append(getQueryEncodedWithAppendedWorkerType(getObjectQuery, false));
        endPointUrl = endPointBuilder.toString();
        int effectiveOffsetDays = 0;
        if (attributes.get("effectiveDateOffset") != null) {
            effectiveOffsetDays = Util.otoi((String) attributes.get("effectiveDateOffset"));
        }
        endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
        LoggingUtil.debug(CLASS, "GetObject Url is: {0} ", new Object[] {endPointUrl});
        URL getObjectUrl = new URL(endPointUrl);
        RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
        tcReqConfig.setUrl(getObjectUrl);
        tcReqConfig.setSslOptions(getSslOptionMap(timeout));
        getObjectEndpoint.setRequestConfig(tcReqConfig);
        getObjectEndpoint.setResponseConfig(getResponseConfig(attributes, "items"));
        return getObjectEndpoint;
    }

    /**
     * Sorts the Work Relationships by StartDate, latest first, and their assignments by EffectiveStartDate, then updates
     * the account with the selected Work Relationship.
     */
    public static void sortWorkRelationshipAndAssignment(Map<String, Object> object) throws ParseException {

        // With two or more relationships, sorts them latest StartDate first, using the second when
        // the latest has no assignments, sorts its assignments by effective start ascending, and
        // processes the result. A single relationship is processed only when it has assignments,
        // and an empty list changes nothing. The sort reorders the list held in the map.
        List<Map<String, Object>> workRelationshipList = (List<Map<String, Object>>) object.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        if (!Util.isEmpty(workRelationshipList) && (workRelationshipList.size() > 1)) {
            OracleFusionHCMUtil.DateSortAscending dateComparator = new OracleFusionHCMUtil.DateSortAscending("StartDate");
            Collections.sort(workRelationshipList, dateComparator);
            Collections.reverse(workRelationshipList);
            final Gson gson = new Gson();
            JsonElement jsonElement = gson.toJsonTree(workRelationshipList.get(0));
            WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
            List<WorkRelationShipPojo.AssignementPojo> assignmentList = workRelationShip.getAssignments();
            if (assignmentList.isEmpty()) {
                jsonElement = gson.toJsonTree(workRelationshipList.get(1));
                workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
                assignmentList = workRelationShip.getAssignments();
            }
            if ((assignmentList.size() > 1)) {
                Collections.sort(assignmentList, Comparator.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate));
                workRelationShip.setAssignments(assignmentList);
            }
            processWorkersGetObjectRO(object, workRelationShip);
        } else if (!Util.isEmpty(workRelationshipList) && (workRelationshipList.size() == 1)) {
            final Gson gson = new Gson();
            JsonElement jsonElement = gson.toJsonTree(workRelationshipList.get(0));
            final WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
            List<WorkRelationShipPojo.AssignementPojo> assignmentList = workRelationShip.getAssignments();
            if (!Util.isEmpty(assignmentList) && (assignmentList.size() > 1)) {
                Collections.sort(assignmentList, Comparator.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate));
                workRelationShip.setAssignments(assignmentList);
                processWorkersGetObjectRO(object, workRelationShip);
            } else if (!Util.isEmpty(assignmentList) && (assignmentList.size() == 1)) {
                processWorkersGetObjectRO(object, workRelationShip);
            }
        }
    }

    /**
     * This performs All Actions Required for creating or updating the Final RO.
     */
    private static void processWorkersGetObjectRO(Map<String, Object> newAccountMap, WorkRelationShipPojo workRelationShip) throws ParseException {

        // The checks run in order and the first match wins: terminated, future hire, future
        // terminated, else active. Each check writes TERMINATION_DATE or HIRE_DATE into the map as
        // it tests, and setWorkersAssignmentsValue later overwrites or removes them.
        final WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);
        if (isWorkersPersonTerminated(newAccountMap, workRelationShip)) {
            newAccountMap.put("*disabled*", true);
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            // An inactive assignment starting on day D gives TERMINATION_DATE D-1, replacing the
            // Date that setWorkersAssignmentsValue stored.
            final Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(effectiveStartDate);
            cal.add(Calendar.DATE, -1);
            final Date date = cal.getTime();
            String futureDate = OracleFusionHCMConstants.formatter.format(date);
            newAccountMap.put("TERMINATION_DATE", futureDate);
            newAccountMap.put("ASSIGNMENT_TERMINATION_DATE", futureDate);
            newAccountMap.put("LEGAL_ENTITY_ID", workRelationShip.getLegalEntityId());
        } else if (isWorkersPersonFutureHire(newAccountMap, workRelationShip)) {
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            newAccountMap.put("*disabled*", true);
            newAccountMap.put("FUTURE_ACTION", "HIRE");
            // Future hires stay disabled, and the relationship start date becomes FUTURE_DATE.
            newAccountMap.put("FUTURE_DATE", OracleFusionHCMConstants.formatter.format(workRelationShip.getStartDate()));

        } else if (isWorkersPersonFutureTerminated(newAccountMap, workRelationShip)) {
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            // Future terminations stay enabled, with FUTURE_DATE and TERMINATION_DATE one day
            // before the first assignment starts.
            newAccountMap.put("*disabled*", false);
            newAccountMap.put("FUTURE_ACTION", "TERMINATION");
            final Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(effectiveStartDate);
            cal.add(Calendar.DATE, -1);
            final Date date = cal.getTime();
            String futureDate = OracleFusionHCMConstants.formatter.format(date);
            newAccountMap.put("FUTURE_DATE", futureDate);
            newAccountMap.put("TERMINATION_DATE", futureDate);
        } else {
            // In the active case setWorkersAssignmentsValue removes TERMINATION_DATE unless the
            // assignment is INACTIVE, clearing the value that the terminated check wrote.
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            newAccountMap.put("*disabled*", false);
        }
    }

    /**
     * Checks for termination: the day before the first assignment's effective start date is before today and the
     * assignment status type is "INACTIVE".
     */
    public static boolean isWorkersPersonTerminated(Map<String, Object> accountMap, WorkRelationShipPojo workRelationShip) throws ParseException {

        // Writes TERMINATION_DATE, the day before the first assignment starts, into the map before
        // testing it. An INACTIVE assignment that started yesterday gives two days ago and true;
        // one starting tomorrow gives today, which is not before today, so false.
        final WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);
        boolean terminated = false;
        final Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(effectiveStartDate);
        cal.add(Calendar.DATE, -1);
        final Date date = cal.getTime();
        String futureDate = OracleFusionHCMConstants.formatter.format(date);
        accountMap.put("TERMINATION_DATE", futureDate);
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("TERMINATION_DATE") && (accountMap.get("TERMINATION_DATE") != null)) {
            String terminationDate = (String) accountMap.get("TERMINATION_DATE");
            Date termDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(terminationDate);
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found worker terminated with termination date {0} ", new Object[] {termDate});
            if ((termDate != null) && (today != null) && termDate.before(today) && "INACTIVE".equalsIgnoreCase(ap.getAssignmentStatusType())) {
                terminated = true;
            }
        }
        return terminated;
    }

    /**
     * Checks for a future hire: the Work Relationship start date is after today and the first assignment's action code
     * is neither RESIGNATION nor TERMINATION.
     */
    public static boolean isWorkersPersonFutureHire(Map<String, Object> accountMap, WorkRelationShipPojo workRelationShip) throws ParseException {

        // Stores the relationship's start Date under HIRE_DATE, then runs it through
        // QUERY_DATE_FORMATTER so it compares in the same form as today. A start today gives
        // false; a start tomorrow gives true unless the first action is RESIGNATION or
        // TERMINATION.
        final WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);
        boolean futureHire = false;
        accountMap.put("HIRE_DATE", workRelationShip.getStartDate());
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("HIRE_DATE") && (accountMap.get("HIRE_DATE") != null)) {
            Date hireDate = (Date) accountMap.get("HIRE_DATE");
            Date futureHireDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(hireDate));
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future hire worker with hire date: {0} ", new Object[] {futureHireDate});
            if ((futureHireDate != null) && (today != null) && today.before(futureHireDate) && !("RESIGNATION".equalsIgnoreCase(ap.getActionCode())) && !("TERMINATION".equalsIgnoreCase(ap.getActionCode()))) {
                futureHire = true;
            }
        }
        return futureHire;
    }

    /**
     * Checks for a future termination: the day before the first assignment's effective start date is after today and
     * its action code is RESIGNATION or TERMINATION.
     */
    public static boolean isWorkersPersonFutureTerminated(Map<String, Object> accountMap, WorkRelationShipPojo workRelationShip) throws ParseException {

        // Because the test uses the day before the assignment starts, the assignment must start at
        // least two days ahead. Starting in two days gives tomorrow, which is after today;
        // starting tomorrow gives today, so false.
        final WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);
        boolean futureTerminated = false;
        final Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(effectiveStartDate);
        cal.add(Calendar.DATE, -1);
        final Date date = cal.getTime();
        String futureDate = OracleFusionHCMConstants.formatter.format(date);
        accountMap.put("TERMINATION_DATE", futureDate);
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("TERMINATION_DATE") && (accountMap.get("TERMINATION_DATE") != null)) {
            String terminationDate = (String) accountMap.get("TERMINATION_DATE");
            Date futureTerminationDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(terminationDate);
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future terminated worker with hire date: {0} ", new Object[] {futureTerminationDate});
            if ((futureTerminationDate != null) && (today != null) && today.before(futureTerminationDate) && (("RESIGNATION".equalsIgnoreCase(ap.getActionCode())) || ("TERMINATION".equalsIgnoreCase(ap.getActionCode())))) {
                futureTerminated = true;
            }
        }
        return futureTerminated;
    }

    /**
     * Updates the Mapping with Temp_Assignment with assignment details
     *
     */
    public static void updateMapping(Map<String, Object> attributes) {

        // Adds TEMP_ATTR_ASSIGNMENTS, TEMP_WORKERS_ATTR_ASSIGNMENTS and TEMP_PERSON_ID to the
        // caller's mapping and schema name list. Responses then carry the raw assignment rows,
        // work relationships and PersonId, and checkROWithAccountSchema keeps them. The name list
        // must be mutable, and each call adds the names again.
        Map<String, Object> updateMapping = (Map<String, Object>) attributes.get("attributeMappings");
        List<String> schemaAttrs = (List<String>) attributes.get("accountSchemaAttributeNames");
        // The selected assignment fields are the ones setAssignmentsValue reads into ASSIGNMENT_*
        // keys.
        updateMapping.put("TEMP_ATTR_ASSIGNMENTS",
                        "assignments[*]['EffectiveStartDate', 'ActionCode', 'ManagerType', 'AssignmentStatus', 'DepartmentId', 'PositionId', 'EffectiveEndDate', 'ManagerId', 'AssignmentName', 'LocationId', 'ActualTerminationDate', 'JobId', 'BusinessUnitId', 'WorkerCategory']");
        updateMapping.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", "workRelationships[*]");
        updateMapping.put("TEMP_PERSON_ID", "PersonId");
        schemaAttrs.add("TEMP_ATTR_ASSIGNMENTS");
        schemaAttrs.add("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        schemaAttrs.add("TEMP_PERSON_ID");
        attributes.put("attributeMappings", updateMapping);
        attributes.put("accountSchemaAttributeNames", schemaAttrs);

    }

}
