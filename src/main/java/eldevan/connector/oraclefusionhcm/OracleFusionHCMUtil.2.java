package eldevan.connector.oraclefusionhcm;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility to do common task pertaining to the Connector Implementation.
 */
public class OracleFusionHCMUtil {

    /**
     * Class reference used for logging.
     */
    private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;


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

        // The path is appended directly, so a configured url ending in "/" yields a double slash.
        StringBuilder endPointBuilder = new StringBuilder((String) attributeMap.get("url"));
        endPointBuilder.append("/hcmRestApi/scim/Users");
        endPointBuilder.append("?filter=");
        try {
            // UTF-8 is always supported by Java, so the catch should not run. If it did, the URL
            // would end in "?filter=" with no value.
            endPointBuilder.append(URLEncoder.encode(query.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LoggingUtil.error(CLASS, "Error while encodding url - {0}.",
                    new Object[]{query});
        }
        endPointUrl = endPointBuilder.toString();

        LoggingUtil.debug(CLASS, "URL for fetching sub resource {0}", new Object[]{endPointUrl});

        // rootPath "Resources" points the response mapping at the SCIM list-response array.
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
        Map<String, Object> schemaAttributes =
            (Map<String, Object>) attributeMap.get("attributeMappings");
        boolean isCustomAttributeFlag = false;

        // A missing attributeMappings entry makes this throw a NullPointerException.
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

        // Credentials are set only when authenticationType is exactly "Basic", case-sensitive. Any
        // other value leaves this endpoint without authentication here.
        if ("Basic"
                .equals((String) attributeMap.get("authenticationType"))) {
            LoggingUtil.debug(CLASS,
                    "Basic authentication has been set to connect system.",
                    null);
            setBasicAuthentication(getObjectEndpoint, attributeMap);
        }

        Map<String, String> getObjectQuery = new HashMap<>();
        getObjectQuery.put("q", "PersonNumber=" + personNumber);
        // The placeholder goes through query encoding and is swapped for the formatted date
        // afterwards. It holds only letters, so encoding leaves it unchanged and the replace still
        // finds it.
        getObjectQuery.put("effectiveDate", "effectiveDateValue");

        String endPointUrl = null;

        StringBuilder endPointBuilder = new StringBuilder((String) attributeMap.get("url"));
        endPointBuilder.append("/hcmRestApi/resources/latest/emps"
                + "?expand=assignments");
        // personDFF is expanded only when some mapped attribute name ends in "__c", ignoring case.
        // For example, "Grade__C" counts.
        if (isAggregateCustomAttribute(attributeMap)) {
            endPointBuilder.append(",");
            endPointBuilder.append("personDFF");
        }
        // The trailing "&" joins the encoded query parameters.
        endPointBuilder.append("&onlyData=true&");
        endPointBuilder.append(getQueryEncodedWithAppendedWorkerType(getObjectQuery, false));
        endPointUrl = endPointBuilder.toString();

        int effectiveOffsetDays = 0;
        // When no offset is configured, the date uses a zero-day offset.
        if (attributeMap.get("effectiveDateOffset") != null) {
            effectiveOffsetDays =
                Util.otoi((String) attributeMap.get("effectiveDateOffset"));
        }
        endPointUrl =
                endPointUrl.replace("effectiveDateValue",
                        OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
        LoggingUtil.debug(CLASS, "GetObject Url is: {0} ",
                new Object[] { endPointUrl });
        // This throws MalformedURLException if the configured base url does not form a valid URL.
        final URL getObjectUrl = new URL(endPointUrl);

        final RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
        tcReqConfig.setUrl(getObjectUrl);
        tcReqConfig.setSslOptions(getSslOptionMap(timeout));
        getObjectEndpoint.setRequestConfig(tcReqConfig);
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

        // Zero falls back to 499. Any other parsed value, including a negative one, is used as
        // given in both the URL and the paging processor.
        pageSize = Util.otoi(attributeMap.get("pageSize"));
        if (pageSize == 0) {
            pageSize = 499;
        }

        // The three child endpoints hang off the update endpoint, and only that parent is
        // returned. Basic authentication is set on the parent only.
        EndpointConfig nonEffectiveEmpAssignmentDeltaEndpoint = nonEffectiveEmpUpdateDeltaEndpoint
                .createChildEndpoint();
        nonEffectiveEmpAssignmentDeltaEndpoint
        .setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy());

        EndpointConfig nonEffectiveEmpNewHireDeltaEndpoint = nonEffectiveEmpUpdateDeltaEndpoint
                .createChildEndpoint();
        // Only the new-hire child gets the strategy built with true.
        nonEffectiveEmpNewHireDeltaEndpoint
        .setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy(true));

        EndpointConfig nonEffectiveEmpTerminationDeltaEndpoint = nonEffectiveEmpUpdateDeltaEndpoint
                .createChildEndpoint();
        nonEffectiveEmpTerminationDeltaEndpoint
        .setResourceResolutionStrategy(new OracleFusionHCMDeltaResourceResolutionStratergy());


        if ("Basic"
                .equals((String) attributeMap.get("authenticationType"))) {
            LoggingUtil.debug(CLASS,
                    "Basic authentication has been set to connect system.",
                    null);
            setBasicAuthentication(nonEffectiveEmpUpdateDeltaEndpoint,
                    attributeMap);
        }

        // The date names are literal tokens passed with the dates to addTimeStampInDeltaQuery. For
        // nonEffective, a published range comes before the updated range.
        String timeStampQuery = "?updated-min=" + "updatedMinDate" + "&updated-max="
                + "updatedMaxDate";
        // aggType must be non-null, or this call throws.
        if (aggType.equalsIgnoreCase("nonEffective")) {
            timeStampQuery = "?published-min=" + "publishedMinDate"
                    + "&published-max=" + "publishedMaxDate"
                    + "&updated-min=" + "updatedMinDate"
                    + "&updated-max=" + "updatedMaxDate";
        }
        String baseEndpointUrl = (String) attributeMap.get("url");
        /* Non-Effective Employee Update Endpoint. */

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        Date lastAggDate =
            getLastAggregationDate(attributeMap.get("lastAggregationDate"));
        Date updateMinDate = getStartOfDay(cal, lastAggDate);

        // shift the delta start date by the "past effective date offset" value, if provided
        if (aggType.equalsIgnoreCase("nonEffective") &&
            Util.isNotNullOrEmpty((String) attributeMap.get("pastEffectiveDateOffset"))) {
            String pastEffectiveOffset = (String) attributeMap.get("pastEffectiveDateOffset");
            int pastOffsetDays = Util.otoi(pastEffectiveOffset);
            LoggingUtil.debug(CLASS, "Found past effective offset provided for delta {0} ",
                    new Object[] { pastOffsetDays });
            updateMinDate = addDaysInDate(pastOffsetDays, updateMinDate, cal);
        }

        // The upper bound comes from getDate(0), not from the last aggregation, so the window runs
        // from the shifted start to the end of that day.
        Date updatedMaxDate = getEndOfDay(cal, getDate(0));
        timeStampQuery = addTimeStampInDeltaQuery(timeStampQuery, lastAggDate,
                updateMinDate, updatedMaxDate);
        // The literal $offset$ stays in the URL so the paging processor can substitute the page
        // number on each request.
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

        Map<String, String> attributeMapWithLatestDeltaRoot = (Map<String, String>)
                attributeMap.get("attributeMappings");
        // This writes CONTENT and SUMMARY into the mapping map held inside attributeMap, so the
        // caller's map changes too and keeps these keys for later calls. They must be in place
        // before the response configs are built below.
        attributeMapWithLatestDeltaRoot.put("CONTENT", "content");
        attributeMapWithLatestDeltaRoot.put("SUMMARY", "summary");

        attributeMap.put("attributeMappings", attributeMapWithLatestDeltaRoot);

        nonEffectiveEmpUpdateDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));
        nonEffectiveEmpAssignmentDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));
        nonEffectiveEmpNewHireDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));
        nonEffectiveEmpTerminationDeltaEndpoint.setResponseConfig(getResponseConfig(attributeMap, "feed.entries"));

        // Paging stops when a page is empty or holds fewer than 10 records, whatever pageSize is;
        // otherwise $offset$ goes up by one, so the "page" parameter counts pages, not records.
        // All four endpoints share this one step list.
        List<String> pSteps = Arrays.asList("TERMINATE_IF ($NO_RECORDS$) || ($RECORD_COUNT$ < 10)",
                "$offset$ = $offset$ + 1");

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
        return nonEffectiveEmpUpdateDeltaEndpoint;
    }

}
