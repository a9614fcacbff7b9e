/*
 * Wraps the SuccessFactors OData REST API for a connector: each public method builds an
 * EndpointConfig (URL, JSON root path, attribute mapping, placeholder Authorization header, auth
 * provider) and hands it to the web-services SDK's ExecutionMediator, which returns the mapped
 * records. Simple reads share one lazily created mediator that cleanUp closes. The three $batch
 * methods each open and close their own mediator subclass, which passes response headers to
 * SuccessFactorsBatchResponseParser. Aggregation endpoints carry SDK pagination steps, either
 * $skip/$top arithmetic seeded from a count or the server's __next link. Batch calls retry after a
 * configured wait when the error text carries COE0050 or COE0051, and user records become
 * ResourceObjects with date and status conversion.
 */
package branobex.connector.successfactors.sdk.service;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.successfactors.SuccessFactorsStatisticMeter;
import branobex.connector.successfactors.batch.SuccessFactorsBatchResponseParser;
import branobex.connector.successfactors.odata.SuccessFactorsRestAuthProvider;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Instances keep configuration copied at construction plus a lazily created shared mediator, so
 * cleanUp should be called once an instance's non-batch reads are done.
 */
public final class SuccessFactorsRestSDKService {
    private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsRestSDKService.class);
    /**
     * Private copy of the caller's attributes, so later changes to the caller's map are not seen
     * here; this copy is what every mediator in this class is built from.
     */
    private final Map<String, Object> applicationAttributes;
    /**
     * SuccessFactors settings derived from the attributes by SFUtil; read here for restOdataUrl
     * and apiTimeout.
     */
    private final Map<String, String> sfConfigMap;
    /**
     * Shared by every endpoint built below, so each request is authenticated the same way.
     */
    private final AuthenticationProvider<?> restAuthProvider;

    /**
     * Seconds to sleep before a batch retry; 300 unless waitTimeForRetryInSeconds is set.
     */
    private long waitTimeForRetry = 300L;
    /**
     * Created on first use by executeEndPoint and reused for all non-batch calls until cleanUp
     * closes it; setExecMediator can supply one instead.
     */
    private ExecutionMediator execMediator;
    private Map<String,String> genderKVMap;

    public List<String> currentListInExecution;
    private int currentProcessingListSize;
    /**
     * Request timeout in seconds for batch calls; initializeHTTPTimeout derives it from apiTimeout
     * given in minutes, and prepareSSLOptionsMap turns it into milliseconds.
     */
    private int httpTimeOut;

    /**
     * Precondition: applicationAttributes must be an Attributes instance, because it is cast for
     * SFUtil. waitTimeForRetryInSeconds, when present, must be a String holding a whole number,
     * since it is cast and parsed with Long.valueOf.
     */
    public SuccessFactorsRestSDKService(Map<String, Object> applicationAttributes) throws ConnectorException {
        genderKVMap = new HashMap<>();
        currentListInExecution = new ArrayList<>();
        httpTimeOut = 60;
        genderKVMap.put("M", "Male");
        genderKVMap.put("F", "Female");
        genderKVMap.put("O", "Others");
        this.sfConfigMap = SFUtil.populateSFConfigMap((Attributes) applicationAttributes);

        this.applicationAttributes = new HashMap<>();
        this.applicationAttributes.putAll(applicationAttributes);

        // The auth provider gets the private copy rather than the caller's map, so it works from
        // the same values as the mediators.
        restAuthProvider = new SuccessFactorsRestAuthProvider(this.applicationAttributes, null, this.sfConfigMap);
        if (applicationAttributes.get("waitTimeForRetryInSeconds") != null)
            waitTimeForRetry = Long.valueOf((String)applicationAttributes.get("waitTimeForRetryInSeconds"));
        // Runs last because it reads sfConfigMap, which is filled above.
        initializeHTTPTimeout();
    }

    /**
     * Adds a user to or removes a user from a static group by calling the updateStaticGroup
     * function through GET. op becomes the action value, and the result's updateStaticGroup field
     * is mapped to updatedGroupCount. A blank userId returns an empty list without any request.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<? extends Map<String, Object>> updateUser(String userId,String groupId,String op) throws ConnectorException {
        if (Util.isNothing(userId)) {
            return Collections.emptyList();
        }
        String endPointIdentifier = "SuccessFactors::AssignGroupToUser::" + userId;
        String odataUrl = Util.otos(sfConfigMap.get("restOdataUrl"));

        // MessageFormat turns each doubled quote into one literal quote, so groupId "12", op "add"
        // and userId "u1" give
        // updateStaticGroup?groupId=12L&action='add'&userIds='u1'&$format=json; the three values
        // are inserted as given.
        String functionName="updateStaticGroup?groupId={0}L&action=''{1}''&userIds=''{2}''&$format=json";
        odataUrl = odataUrl + MessageFormat.format(functionName,groupId,op,userId);

        Map<String,String> schemaAttrToSFEntityMapping = new HashMap<>();
        schemaAttrToSFEntityMapping.put("updatedGroupCount", "updateStaticGroup");

        // This endpoint carries no possibleHttpErrorMessages set, and the root path $.d takes the
        // single result object.
        EndpointConfig endPoint =
                new EndpointConfigBuilder(endPointIdentifier, "Update Account")
                        .httpMethod(HTTP_METHOD.GET).url(odataUrl)
                        .headers(preparePlaceHolderAuthorizationHeader())
                        .attributeMapping(schemaAttrToSFEntityMapping)
                        .rootPath("$.d").authenticationProvider(restAuthProvider).build();

        List<? extends Map<String, Object>> resources = executeEndPoint(endPoint, applicationAttributes);

        return resources;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<? extends Map<String, Object>> fetchGroupsForUser(String userId) throws ConnectorException {
        if (Util.isNothing(userId)) {
            return Collections.emptyList();
        }
        String endPointIdentifier = "SuccessFactors::FindGroupsForUser::" + userId;
        String odataUrl = Util.otos(sfConfigMap.get("restOdataUrl"))
                + "getDynamicGroupsByUser?$format=json&groupSubType='permission'&userId=" + "'" + userId + "'";

        Map<String,String> schemaAttrToSFEntityMapping = new HashMap<>();
        schemaAttrToSFEntityMapping.put("Groups", "groupId");

        EndpointConfig endPoint =
                new EndpointConfigBuilder(endPointIdentifier, "Account Aggregation")
                        .httpMethod(HTTP_METHOD.GET).url(odataUrl)
                        .headers(preparePlaceHolderAuthorizationHeader())
                        .attributeMapping(schemaAttrToSFEntityMapping)
                        .rootPath("$.d.[*]").possibleHttpErrorMessages(getErrorMessages()).authenticationProvider(restAuthProvider).build();

        List<? extends Map<String, Object>> resources = executeEndPoint(endPoint, applicationAttributes);

        return resources;
    }

    /**
     * Same flow as fetchGroupsForUser but for getUserRolesByUserId, whose records sit under
     * d.results; each role's roleId becomes a Roles attribute.
     */
    public List<? extends Map<String, Object>> fetchRolesForUser(String userId) throws ConnectorException {
        if (Util.isNothing(userId)) {
            return Collections.emptyList();
        }
        String endPointIdentifier = "SuccessFactors::FindRolesForUser::" + userId;
        String odataUrl = Util.otos(sfConfigMap.get("restOdataUrl"))
                + "getUserRolesByUserId?$format=json&userId=" + "'" + userId + "'";

        Map<String,String> schemaAttrToSFEntityMapping = new HashMap<>();
        schemaAttrToSFEntityMapping.put("Roles", "roleId");

        EndpointConfig endPoint =
                new EndpointConfigBuilder(endPointIdentifier, "Account Aggregation")
                        .httpMethod(HTTP_METHOD.GET).url(odataUrl)
                        .headers(preparePlaceHolderAuthorizationHeader())
                        .attributeMapping(schemaAttrToSFEntityMapping)
                        .rootPath("$.d.results[*]").possibleHttpErrorMessages(getErrorMessages()).authenticationProvider(restAuthProvider).build();

        List<? extends Map<String, Object>> resources = executeEndPoint(endPoint, applicationAttributes);

        return resources;
    }


    /**
     * Central path for every non-batch request. The mediator is created on the first call from the
     * attributes passed then and reused afterwards, so attributes given on later calls do not
     * change it. SDK and clone failures are rethrown as ConnectorException with the original
     * message and cause.
     */
    private List<? extends Map<String, Object>> executeEndPoint(EndpointConfig endPoint,  Map<String, Object> applicationAttrs) throws ConnectorException {
        List<Resource> resources;
        try {
            if (execMediator == null) {
                execMediator = new ExecutionMediator(applicationAttrs);
            }
            resources = execMediator.processEndpoint(endPoint, null, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        return resources;
    }

    /**
     * The token value is a placeholder string, not a literal token. A new mutable map is returned
     * each time so the batch methods can add their Content-Type header without affecting other
     * endpoints.
     */
    private Map<String, String> preparePlaceHolderAuthorizationHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "$application.accesstoken$");
        return header;
    }


    /**
     * Runs an endpoint prepared by createEndpointForRoleAggregation, so the caller can build it
     * once with the role count and execute it here.
     */
    public List<? extends Map<String, Object>> fetchRoles(EndpointConfig roleAggregationEndpoint) throws ConnectorException {
        List<? extends Map<String, Object>> resources = executeEndPoint(roleAggregationEndpoint, applicationAttributes);
        return resources;
    }

    /**
     * Reads one RBP role with its rules and access groups by reusing the aggregation endpoint's
     * mappings. It then replaces the URL with RBPRole(identity), points the root at the single
     * object under d and drops the paging processor. identity is inserted verbatim, so "5"
     * requests RBPRole(5). A malformed resulting URL raises MalformedURLException.
     */
    public List<? extends Map<String, Object>> fetchRole(String identity) throws ConnectorException, MalformedURLException {
        String roleUrl = MessageFormat.format("RBPRole({0})?$format=json&$expand=rules/accessGroups", identity);
        EndpointConfig roleAggregationEndpoint = createEndpointForRoleAggregation(0);
        roleAggregationEndpoint.getRequestConfig().setUrl(new URL(Util.otos(sfConfigMap.get("restOdataUrl")) + roleUrl));
        roleAggregationEndpoint.getResponseConfig().setRootPath("$.d");
        roleAggregationEndpoint.setPagingProcessor(null);
        List<? extends Map<String, Object>> resources = executeEndPoint(roleAggregationEndpoint, applicationAttributes);
        return resources;
    }
    
    /**
     * Reads one dynamic group by id with the same attribute mapping as group aggregation. The
     * group-type filter from createFilterForGroup is appended after
     * DynamicGroup(identity)?$format=json, and the root path is set to the single object under d.
     */
    public List<? extends Map<String, Object>> fetchGroup(String identity) throws ConnectorException, MalformedURLException {
        String groupUrl = MessageFormat.format("DynamicGroup({0})?$format=json", identity);
        EndpointConfig groupAggregationEndpoint = createEndpointForGroupAggregation(0);
        groupAggregationEndpoint.getRequestConfig().setUrl(new URL(Util.otos(sfConfigMap.get("restOdataUrl")) + groupUrl+createFilterForGroup()));
        groupAggregationEndpoint.getResponseConfig().setRootPath("$.d");
        List<? extends Map<String, Object>> resources = executeEndPoint(groupAggregationEndpoint, applicationAttributes);
        return resources;
    }

    /**
     * Builds the paged RBPRole request with rules and access groups expanded. By default the
     * Groups path keeps only groupIDs from rules whose status is 1; includeInactiveGroupsOfRole
     * widens it to all rules. The first URL asks for $top pageSize, and the pagination steps
     * seeded with roleCount build each later page URL, so roleCount is normally taken from
     * getRoleCount.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EndpointConfig createEndpointForRoleAggregation(int roleCount) {
        Map attributeMapping = new HashMap();
        if (Util.otob(applicationAttributes.get("includeInactiveGroupsOfRole"))) {
            log.debug(()-> "Attribute map is set with path to fetch all associated groups of role");
            attributeMapping.put("Groups", "rules.results[*].accessGroups.results[*].groupID");
        } else {
            log.debug(() -> "Attribute map is set with path to fetch only active groups of role");
            attributeMapping.put("Groups", "rules.results[?(@.status == 1)].accessGroups.results[*].groupID");
        }
        int pageSize = getPageSize();
        List<String> roleAggregationPaginationSteps = createPaging(roleCount, Util.otos(sfConfigMap.get("restOdataUrl")), "RBPRole?$format=json"+"&$expand=rules/accessGroups");
        // Role ID
        attributeMapping.put("RoleID", "roleId");
        // Role Name
        attributeMapping.put("RoleName", "roleName");

        EndpointConfig config = new EndpointConfigBuilder("SuccessFactors::AggregateRoles::Group Aggregation", "Group Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(Util.otos(sfConfigMap.get("restOdataUrl")) + "RBPRole?$format=json"+"&$expand=rules/accessGroups"+ "&$top=" + pageSize)
                .authenticationProvider(restAuthProvider).attributeMapping(attributeMapping)
                .headers(preparePlaceHolderAuthorizationHeader()).rootPath("$.d.results")
                .paginationSteps(roleAggregationPaginationSteps)
                .possibleHttpErrorMessages(getErrorMessages())
                .pageSize(pageSize).build();
        return config ;
    }

    /**
     * Page size for aggregation: aggPageSize from the attributes when non-empty, else 200. A value
     * of zero or below falls back to 200, so "50" gives 50 and "-5" gives 200. The attribute must
     * be a String because of the cast.
     */
    public int getPageSize() {
        int pageSizeValue = 200;
        String pageSize = (String) applicationAttributes.get("aggPageSize");
        if (Util.isNotNullOrEmpty(pageSize)) {
            pageSizeValue = Util.otoi(pageSize);
            if (pageSizeValue <= 0) {
                pageSizeValue = 200;
            }
        }

        return pageSizeValue;
    }

    /**
     * Copies a role record into the resource object's attributes after removing duplicate group
     * ids, keeping first-seen order. Duplicates can occur because the Groups path collects access
     * groups across all matching rules of a role. The deduplicated list is also written back into
     * roleMap, so the caller's map changes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void buildRoleObject(ResourceObject resourceObj, HashMap<String, Object> roleMap) {
        Attributes resourceObjMap = new Attributes();
        List groups = (List) roleMap.get("Groups");
        if(!Util.isEmpty(groups)) {
            groups = (List) groups.stream().distinct().collect(Collectors.toList());
            roleMap.put("Groups", groups);
        }
        resourceObjMap.putAll(roleMap);
        resourceObj.setAttributes(resourceObjMap);
    }

    /**
     * Runs an endpoint prepared by createEndpointForGroupAggregation.
     */
    public List<? extends Map<String, Object>> fetchGroups(EndpointConfig groupAggregationEndpoint) throws ConnectorException {
        return executeEndPoint(groupAggregationEndpoint, applicationAttributes);
    }

    /**
     * Builds the paged DynamicGroup request. The first URL carries the group-type filter and $top
     * pageSize, and the pagination steps rebuild the same filtered URL with $skip and $top,
     * bounded by groupCount, which is normally taken from getGroupCount. Six group fields are
     * mapped to schema names, including staticGroup as IsStaticGroup.
     */
    public EndpointConfig createEndpointForGroupAggregation(int groupCount) throws ConnectorException {

        String restOdataURL = Util.otos(sfConfigMap.get("restOdataUrl"));
        int pageSize = getPageSize();

        // The filter is built again for the first URL below, so both URL forms carry the same
        // filter.
        List<String> groupAggregationPaginationSteps = createPaging(groupCount, restOdataURL, "DynamicGroup?$format=json" + createFilterForGroup());

        Map<String, String> attributeMapping = new HashMap<>();
        attributeMapping.put("GroupName", "groupName");
        attributeMapping.put("GroupID", "groupID");
        attributeMapping.put("GroupType", "groupType");
        attributeMapping.put("CreatedBy", "createdBy");
        attributeMapping.put("LastModifiedDate", "lastModifiedDate");
        attributeMapping.put("IsStaticGroup", "staticGroup");

        EndpointConfig groupAggregationEndpoint = new EndpointConfigBuilder("SuccessFactors::AggregateGroups::Group Aggregation", "Group Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(restOdataURL + "DynamicGroup?$format=json" + createFilterForGroup() + "&$top=" + pageSize)
                .authenticationProvider(restAuthProvider)
                .attributeMapping(attributeMapping)
                .headers(preparePlaceHolderAuthorizationHeader()).rootPath("$.d.results")
                .paginationSteps(groupAggregationPaginationSteps)
                .possibleHttpErrorMessages(getErrorMessages())
                .pageSize(pageSize).build();
        return groupAggregationEndpoint;
    }

    /**
     * Returns an empty string when includeWorkflowGroups is true, so all group types are fetched.
     * Otherwise it returns &$filter=groupType followed by the URL-encoded condition eq
     * 'permission', which limits results to permission groups. Java always supports UTF-8, so the
     * wrapped UnsupportedEncodingException is not expected in practice.
     */
    private String createFilterForGroup() throws ConnectorException {
        StringBuffer grpTypefilter=new StringBuffer();
        try {
            if (Util.otob(applicationAttributes.get("includeWorkflowGroups"))) {
                return grpTypefilter.toString();
            }
            else{
                grpTypefilter.append("&$filter=");
                grpTypefilter.append("groupType");
                String filter = "  eq 'permission'";
                grpTypefilter.append((URLEncoder.encode(filter,"UTF-8")).replace(" ", "%20"));
            }


        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }
        return grpTypefilter.toString();
    }

    /**
     * Asks RBPRole/$count for the total number of roles and returns the raw response body as text
     * instead of mapped resources, because the count endpoint answers with a bare number. The body
     * is read from the endpoint's raw response after executeEndPoint returns, and the caller
     * parses it before passing it to createEndpointForRoleAggregation.
     */
    public String getRoleCount() throws ConnectorException {
        EndpointConfig endpoint = new EndpointConfigBuilder("SuccessFactors::AggregateRoles::Group Aggregation", "Group Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(Util.otos(sfConfigMap.get("restOdataUrl")) + "RBPRole/$count")
                .authenticationProvider(restAuthProvider).headers(preparePlaceHolderAuthorizationHeader()).rootPath("$.d.results")
                .possibleHttpErrorMessages(getErrorMessages())
                .build();

        Instant start = Instant.now();
        executeEndPoint(endpoint, applicationAttributes);
        log.debug(() -> "Time taken to fetch total role count is : " + SuccessFactorsStatisticMeter.getTimeDiff(start)/1000L +"' seconds");
        return endpoint.getRawResponse().getResponse();
    }

	/**
	 * Looks up a user's person id and external person id with a URL template taken from optionsMap
	 * under "URL", whose {0} receives userId. The template has to end inside a $filter expression,
	 * because " and status in ..." and then &$select are appended to it. The mapping reads only
	 * results[0], the first match.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<Resource> getUser(String userId, Map<String, Object> optionsMap) throws ConnectorException {
		
		Map attributeMapping = new HashMap();
		attributeMapping.put("PersonId", "results[0].personKeyNav.personId");
		attributeMapping.put("PersonIdExternal", "results[0].personKeyNav.personIdExternal");
		String userUrl = MessageFormat.format((String) optionsMap.get("URL"), userId);
        // Codes from userStatusCodes are split on commas and wrapped in quotes, so "t,f" becomes
        // 't','f'. Only the whole string is trimmed, so a space after a comma stays inside its
        // quotes. Without the attribute, six default codes are used.
        String userStatusCodes = Optional.ofNullable(applicationAttributes.get("userStatusCodes")).map(commaSepratedCodes-> {
            String[] array = commaSepratedCodes.toString().trim().split(",");
            return Stream.of(array).collect(Collectors.joining("','","'","'"));
        }).orElse("'t','f','T','F','e','d'");
        log.debug(()-> "user status codes being used for get user :"+userStatusCodes);
		
		EndpointConfig endpoint = new EndpointConfigBuilder("SuccessFactors::CreateUser::Create Account",
				"Create Account").httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
						.url(Util.otos(sfConfigMap.get("restOdataUrl")) + userUrl +
                                MessageFormat.format(" and status in {0}",userStatusCodes) +
                                "&$select=userId,personKeyNav/personId,personKeyNav/personIdExternal")
			            .headers(preparePlaceHolderAuthorizationHeader())
						.authenticationProvider(restAuthProvider).rootPath("$.d")
						.possibleHttpErrorMessages(getErrorMessages()).attributeMapping(attributeMapping).build();
		List<Resource> resources = (List) executeEndPoint(endpoint, applicationAttributes);
		return resources;
	}

    /**
     * Same pattern as getRoleCount for DynamicGroup/$count. This count has no group-type filter,
     * and paging also stops as soon as a page returns fewer than $limit$ records.
     */
    public String getGroupCount() throws ConnectorException {
        EndpointConfig endpoint = new EndpointConfigBuilder("SuccessFactors::AggregateGroups::Group Aggregation", "Group Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(Util.otos(sfConfigMap.get("restOdataUrl")) + "DynamicGroup/$count")
                .authenticationProvider(restAuthProvider).headers(preparePlaceHolderAuthorizationHeader())
                .possibleHttpErrorMessages(getErrorMessages())
                .rootPath("$.d.results").build();

        Instant start = Instant.now();
        executeEndPoint(endpoint, applicationAttributes);
        log.debug(() -> "Time taken to fetch total group count is : " + SuccessFactorsStatisticMeter.getTimeDiff(start)/1000L + "' seconds");
        return endpoint.getRawResponse().getResponse();
    }

    /**
     * Produces pagination steps in the SDK's expression language. They store the total, stop when
     * a page returns fewer records than the limit or the offset has passed the total, and
     * otherwise advance the offset by the limit and rewrite the endpoint URL with $skip and $top.
     * With limit 200 and a total of 450, the offset grows by 200 before each new URL, and a page
     * of 50 records ends paging because 50 < 200. baseUrl plus url must already contain a query
     * string, since &$skip is appended.
     */
    private List<String> createPaging(int totalCount, String baseUrl, String url) {
        List<String> paginationSteps = Arrays.asList(
                "$total_count$ = " + totalCount,
                "TERMINATE_IF ($RECORDS_COUNT$ < $limit$) || ($offset$ > $total_count$)",
                "$offset$ = $offset$ + $limit$",
                "$endpoint.url$ = \"" + baseUrl + url + "&$skip=\" + $offset$ + \"&$top=\" + $limit$");
        return paginationSteps;
    }

    /**
     * Posts a multipart OData $batch body whose parts return the users of groups, mapping each
     * part's d[*].userId into userIds. requestBody must use the same boundary passed here, because
     * that boundary goes into the Content-Type header. retriesRemaining counts attempts: 2 allows
     * one retry and 1 allows none.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Resource> getBatchResponseForAccountGroups(String requestBody, String boundary, Integer retriesRemaining) throws ConnectorException {
        EndpointConfig endpoint;
        HttpResponseWrapper rawResponse = null;
        List<Resource> resources = null;
        String requestNo = null;
        Map attributeMapping = new HashMap();
        attributeMapping.put("userIds", "$.d" + "[*]."+"userId");

        // The decrement happens before the attempt, so the retry test below reads the attempts
        // left after this one. A null Integer here would throw on unboxing.
        retriesRemaining = retriesRemaining - 1;

        try {
            // The placeholder-auth map is extended with the multipart Content-Type, and
            // prepareSSLOptionsMap adds the configured timeouts, which only the batch endpoints
            // carry.
            Map<String, String> headerMap = preparePlaceHolderAuthorizationHeader();
            headerMap.putAll(prepareBatchRequestHeaderMap(boundary));
            endpoint = new EndpointConfigBuilder("SuccessFactors::AggregateAccountGroups::Account Aggregation", "Account Aggregation")
                    .httpMethod(HTTP_METHOD.POST)
                    .url(Util.otos(sfConfigMap.get("restOdataUrl")) + "$batch")
                    .authenticationProvider(restAuthProvider)
                    .headers(headerMap)
                    .sslOptions(prepareSSLOptionsMap())
                    .possibleHttpErrorMessages(getErrorMessages())
                    .body(requestBody)
                    .responseParser(new SuccessFactorsBatchResponseParser())
                    .attributeMapping(attributeMapping)
                    .build();

            Instant start = null;
            // Use custom execution mediator which sets response headers in response parser
            try (ExecutionMediator execMediator = getExecutionMediatorWithCustomBatchParser(applicationAttributes)) {
                start = Instant.now();
                resources = execMediator.processEndpoint(endpoint, null, null);
            }
            rawResponse = endpoint.getRawResponse();

            // RequestNo is read from the response headers only for the timing log; if the header
            // is missing, the log shows null.
            requestNo = rawResponse.getHeaders().get("RequestNo");
            String reqNo = requestNo;
            // Log time taken by fetch batch group request
            Instant startTime = start;
            log.debug(() -> "Time taken to fetch batch of groups request : " +reqNo+ SuccessFactorsStatisticMeter.getTimeDiff(startTime)/1000L + "' seconds");
        } catch (Exception e) {
            log.warn(() -> "Exception while fetching batch of groups", e);
            log.warn(() -> "*** Request Body Start *** " + requestBody + " *** Request Body End ***");

            // String.valueOf guards against a null message. Only COE0050 or COE0051 in the text
            // triggers a retry, after sleeping waitTimeForRetry seconds. The recursive call sits
            // outside the try, so its own failure propagates instead of being caught here.
            // Starting from 2, the first attempt leaves 1, so a COE0050 error retries once; that
            // retry leaves 0 and any failure is thrown.
            if ((String.valueOf(e.getMessage()).contains("COE0050") || String.valueOf(e.getMessage()).contains("COE0051")) && retriesRemaining > 0) {
                log.warn(()->"Waiting for "+waitTimeForRetry+" seconds for executing batch request for fetching groups");
                try {
                    TimeUnit.SECONDS.sleep(waitTimeForRetry);
                    resources = getBatchResponseForAccountGroups(requestBody, boundary, retriesRemaining);
                } catch (InterruptedException exc) {
					// Restores the interrupt flag before converting the interruption into a
					// ConnectorException, so callers can still see that the thread was
					// interrupted.
					Thread.currentThread().interrupt();
					throw new ConnectorException(exc.getMessage(), exc);
                }
            } else {
                // Reached both for other errors and for exhausted retries; either way the original
                // message and cause are kept.
                log.error(() ->"Retry limit has exceeded to fetch groups of user", e);
                throw new ConnectorException(e.getMessage(), e);
            }
        }
        return resources;
    }

    /**
     * Same retry flow as getBatchResponseForAccountGroups, but posts a create-user $batch body and
     * maps each part's key, status and editStatus. batchReqBoudary must match the outer boundary
     * written in requestBody, because it is placed in the Content-Type header.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Resource> getBatchResponseForCreateUser(String requestBody, String batchReqBoudary,
                                                        String changeSetBoundary, Integer retriesRemaining) throws ConnectorException {
        EndpointConfig endpoint;
        HttpResponseWrapper rawResponse = null;
        List<Resource> resources = null;
        String requestNo = null;
        Map attributeMapping = new HashMap();
        attributeMapping.put("UserKey", "$.d" + "[*]."+"key");
        attributeMapping.put("UserStatus", "$.d" + "[*]."+"status");
        attributeMapping.put("UserEditStatus", "$.d" + "[*]."+"editStatus");

        retriesRemaining = retriesRemaining - 1;

        try {
            Map<String, String> headerMap = preparePlaceHolderAuthorizationHeader();
            headerMap.putAll(prepareBatchRequestHeaderMap(batchReqBoudary));

            endpoint = new EndpointConfigBuilder("SuccessFactors::CreateUser::Create Account", "Create Account")
                    .httpMethod(HTTP_METHOD.POST)
                    .url(Util.otos(sfConfigMap.get("restOdataUrl")) + "$batch")
                    .authenticationProvider(restAuthProvider)
                    .headers(headerMap)
                    .sslOptions(prepareSSLOptionsMap())
                    .possibleHttpErrorMessages(getErrorMessages())
                    .body(requestBody)
                    .responseParser(new SuccessFactorsBatchResponseParser())
                    .attributeMapping(attributeMapping)
                    .build();

            Instant start = null;

            // Use custom execution mediator which sets response headers in response parser
            try (ExecutionMediator executionMediator = getExecutionMediatorWithCustomBatchParser(applicationAttributes)) {
                start = Instant.now();
                resources = executionMediator.processEndpoint(endpoint, null, null);
                rawResponse = endpoint.getRawResponse();
                requestNo = rawResponse.getHeaders().get("RequestNo");
                // Log time taken by execute batch of request
                String reqNo = requestNo;
                Instant startTime = start;
                log.debug(() -> "Time taken to execute batch of create request : " + reqNo + SuccessFactorsStatisticMeter.getTimeDiff(startTime) / 1000L + "' seconds");
            }
        } catch (Exception e) {
            log.warn(()-> "Exception while executing batch request for create user ", e);
            log.warn(() -> "*** Request Body Start *** " + requestBody + " *** Request Body End ***");

            // Retry rule as in getBatchResponseForAccountGroups: only COE0050 or COE0051 with
            // attempts left leads to a wait and another call.
            if ((String.valueOf(e.getMessage()).contains("COE0050") || String.valueOf(e.getMessage()).contains("COE0051")) && retriesRemaining > 0) {
                log.warn(() -> "Waiting for "+waitTimeForRetry+" seconds for executing batch request for create user");
                try {
                    TimeUnit.SECONDS.sleep(waitTimeForRetry);
                    resources = getBatchResponseForCreateUser(requestBody, batchReqBoudary,
                            changeSetBoundary, retriesRemaining);
                } catch (InterruptedException exc) {
					Thread.currentThread().interrupt();
					throw new ConnectorException(exc.getMessage(), exc);
                }
            } else {
                log.error(()->"Retry limit has exceeded to execute batch request for create ", e);
                throw new ConnectorException(e.getMessage(), e);
            }
        }
        return resources;
    }

    /**
     * Returns a mediator subclass that hands the HTTP response headers to the endpoint's
     * SuccessFactorsBatchResponseParser before the default resource processing. Any endpoint run
     * through it must have that parser set, or the cast throws ClassCastException; all three batch
     * methods here set it.
     */
    private ExecutionMediator getExecutionMediatorWithCustomBatchParser(Map<String, Object> applicationAttributes) {
        return new ExecutionMediator(applicationAttributes) {
            @Override
            protected List<Resource> processResources(EndpointConfig endpoint, HttpResponseWrapper responseWrapper) {
                SuccessFactorsBatchResponseParser sfBatchParser =
                        (SuccessFactorsBatchResponseParser)endpoint.getResponseConfig().getResponseParser();
                sfBatchParser.setHeaders(responseWrapper.getHeaders());
                return super.processResources(endpoint, responseWrapper);
            }
        };
    }

    /**
     * The boundary given here must equal the one separating parts in the body, or the multipart
     * batch cannot be split into its parts.
     */
    private Map<String, String> prepareBatchRequestHeaderMap(String boundary) {
        Map<String, String> batchHeaders = new HashMap<>();
        batchHeaders.put("Content-Type", "multipart/mixed;" + "boundary=" + boundary);
        return batchHeaders;
    }

    /**
     * Timeouts are set in milliseconds: an httpTimeOut of 120 seconds becomes 120000 for both the
     * socket and the connection key.
     */
    private Map<String, Object> prepareSSLOptionsMap() {
        Map<String, Object> sslOptions = new HashMap<>();
        sslOptions.put("http.socket.timeout", httpTimeOut * 1000);
        sslOptions.put("http.connection.timeout", httpTimeOut * 1000);
        return sslOptions;
    }

    /**
     * apiTimeout is read as minutes: "2" gives 120 seconds, while "0" or "-3" give 60 because
     * values below one are raised to one minute. A non-number also leaves 60, and an empty value
     * keeps the 60 set in the constructor.
     */
    private void initializeHTTPTimeout() {
        try {
            String timeOut = sfConfigMap.get("apiTimeout");
            if (!Util.isEmpty(timeOut)) {
                httpTimeOut = Integer.parseInt(timeOut);
                httpTimeOut = (httpTimeOut > 0 ? httpTimeOut : 1) * 60;
            }
        } catch (NumberFormatException e) {
            httpTimeOut = 60;
        }
    }

    /**
     * Posts a $batch of getUserRolesByUserId calls built by
     * createODATABatchRequestBodyForUserRoles and maps every returned roleId into roleIds. Retry
     * and interrupt handling match the other batch methods, except that the request body is not
     * logged on failure.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Resource> executeBatchRequestToFetchRolesForUser(String requestBody, String boundary,
                                                                 Integer retriesRemaining) throws ConnectorException {
        EndpointConfig endpoint;
        HttpResponseWrapper rawResponse = null;
        List<Resource> resources = null;
        String requestNo = null;
        Map attributeMapping = new HashMap();
        attributeMapping.put("roleIds", "$.d.results[*].roleId");

        retriesRemaining = retriesRemaining - 1;

        try {
            Map<String, String> headerMap = preparePlaceHolderAuthorizationHeader();
            headerMap.putAll(prepareBatchRequestHeaderMap(boundary));

            endpoint = new EndpointConfigBuilder("SuccessFactors::FindRolesForUser::Account Aggregation", "Account Aggregation")
                    .httpMethod(HTTP_METHOD.POST)
                    .url(Util.otos(sfConfigMap.get("restOdataUrl")) + "$batch")
                    .authenticationProvider(restAuthProvider)
                    .headers(headerMap)
                    .sslOptions(prepareSSLOptionsMap())
                    .body(requestBody)
                    .possibleHttpErrorMessages(getErrorMessages())
                    .responseParser(new SuccessFactorsBatchResponseParser())
                    .attributeMapping(attributeMapping)
                    .build();

            Instant start = null;
            // Use custom execution mediator which sets response headers in response parser
            try (ExecutionMediator execMediator = getExecutionMediatorWithCustomBatchParser(applicationAttributes)) {
                start = Instant.now();
                resources = execMediator.processEndpoint(endpoint, null, null);
            }
            rawResponse = endpoint.getRawResponse();

            requestNo = rawResponse.getHeaders().get("RequestNo");

            // Log time taken for execute batch of request
            String reqNo = requestNo;
            Instant startTime = start;
            log.debug(()-> "Time taken to fetch batch of roles for requestNo = " + reqNo + SuccessFactorsStatisticMeter.getTimeDiff(startTime)/1000L + "' seconds");

        } catch (Exception e) {
            log.warn(()-> "Exception while fetching roles of user", e);
            if ((String.valueOf(e.getMessage()).contains("COE0050") || String.valueOf(e.getMessage()).contains("COE0051")) && retriesRemaining > 0) {
                try {
                    log.warn(()->"Waiting for "+waitTimeForRetry+" seconds for executing batch request for fetching roles");
                    TimeUnit.SECONDS.sleep(waitTimeForRetry);
                    resources = executeBatchRequestToFetchRolesForUser(requestBody, boundary, retriesRemaining);
                } catch (InterruptedException exc) {
					Thread.currentThread().interrupt();
					throw new ConnectorException(exc.getMessage(), exc);
                }
            } else {
                log.error(()-> "Retry limit has exceeded to fetch roles of user", e);
                throw new ConnectorException(e.getMessage(), e);
            }
        }
        return resources;
    }

    /**
     * A new set holding the single code LGN0022, attached to every endpoint built here except the
     * one in updateUser.
     */
    private Set<String> getErrorMessages() {
        Set<String> errorMsg = new HashSet<>();
        errorMsg.add("LGN0022");
        return errorMsg;
    }

    /**
     * Fetches the members of one group in a single non-batch request on the shared mediator.
     */
    public List<? extends Map<String, Object>> getFailedGroupIdsResponse(String groupId) throws ConnectorException {
        EndpointConfig groupAggregationEndpoint = createEndpointForGroupsToFetchUsers(groupId);
        return executeEndPoint(groupAggregationEndpoint, applicationAttributes);
    }

    /**
     * groupId is followed by L in the function call, so "42" yields
     * getUsersByDynamicGroup?groupId=42L&$format=json. Each returned record's userId is mapped
     * under the same name.
     */
    public EndpointConfig createEndpointForGroupsToFetchUsers(String groupId) throws ConnectorException {

        String groupUrl = MessageFormat.format("getUsersByDynamicGroup?groupId={0}L"+"&$format=json", groupId);
        String restOdataURL = Util.otos(sfConfigMap.get("restOdataUrl"));
        Map<String,String> attributeMapping = new HashMap<>();
        attributeMapping.put("userId", "userId");
        EndpointConfig groupsToFetchUsersEndpoint = new EndpointConfigBuilder("SuccessFactors::AggregateAccountGroups::Account Aggregation", "Account Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(restOdataURL + groupUrl)
                .authenticationProvider(restAuthProvider).attributeMapping(attributeMapping).headers(preparePlaceHolderAuthorizationHeader())
                .rootPath("$.d").possibleHttpErrorMessages(getErrorMessages())
                .build();
        return groupsToFetchUsersEndpoint;
    }

    /**
     * Builds the paged User aggregation. The select list and the attribute mapping both come from
     * the same additional attribute map, so each extra attribute that resolves is both requested
     * and mapped. Paging follows the server's d.__next link until it is absent. With
     * aggregateInactiveUsers the filter keeps status t and f; without it no filter is added.
     */
    public EndpointConfig createEndpointForGetUserAccounts(boolean aggregateInactiveUsers, Map<String,String> additionalAttributeMap) {

        String restOdataURL = Util.otos(sfConfigMap.get("restOdataUrl"));
        String url = restOdataURL + "/User" + "?$format=json"
                + getSelectQuery(additionalAttributeMap) + "&$expand=personKeyNav";
        if (aggregateInactiveUsers) {
            url += "&$filter=" + "status in 't','f'";
            log.debug(() -> "Aggregating user accounts with including inactive users.");
        }
        List<String> paginationSteps = Arrays.asList(
                "TERMINATE_IF $response.d.__next$ == NULL",
                "$endpoint.url$ = $response.d.__next$");
        EndpointConfig endpoint = new EndpointConfigBuilder("UserAggregation" + "Account Aggregation",
                "Account Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(url)
                .authenticationProvider(restAuthProvider)
                .attributeMapping(getAttributeMapingForUserAccount(additionalAttributeMap))
                .headers(preparePlaceHolderAuthorizationHeader())
                .paginationSteps(paginationSteps)
                .rootPath("$.d.results")
                .possibleHttpErrorMessages(getErrorMessages())
                .build();

        return endpoint;
    }

    /**
     * Fetches one user by personKeyNav/personId with status t or f and converts each match; an
     * empty result throws ObjectNotFoundException. The additional mapping is computed once and
     * passed both to the endpoint and to the converter, so both work from the same attribute set.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<ResourceObject> getUserAccount(String nativeIdentity, Schema accountSchema)
            throws ConnectorException {

        List<ResourceObject> finalResourceList = new ArrayList<>();
        Map<String,String> addtionalAttrMapping = SFUtil.getAdditionalAttributeMapping(accountSchema);
        List<Resource> resources = (List) executeEndPoint(createEndpointForGetUserAccount(nativeIdentity,addtionalAttrMapping),applicationAttributes);
        if (Util.isEmpty(resources)) {
            throw new ObjectNotFoundException();
        }
        for (Resource resource : resources) {
            ResourceObject ro = buildUserAccountResourceObject(resource, accountSchema,addtionalAttrMapping);
            finalResourceList.add(ro);
        }

        return finalResourceList;
    }

    /**
     * Returns the external person id of the first user whose personId matches, or null when
     * nothing matches. The key read here must equal the schema name mapped in
     * createEndpointForGetUserPersonIdExternal.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String getUserPersonIdExternal(String nativeIdentity) throws ConnectorException{

        String personIdExternal = null;
        List<Resource> resources = (List) executeEndPoint(createEndpointForGetUserPersonIdExternal(nativeIdentity), applicationAttributes);
        if (!Util.isEmpty(resources)) {
            personIdExternal = (String) resources.get(0).get("Person ID External");
        }

        return personIdExternal;

    }

    /**
     * Converts one user record. The identity comes from the schema's identity attribute and the
     * display name from FormalName, and IIQDisabled is true for status f, false for t and unset
     * otherwise. Only keys that are schema attributes or additional attributes are copied, and the
     * result passes through AbstractConnector's default transform against the account schema.
     */
    public ResourceObject buildUserAccountResourceObject(Resource resource, Schema accountSchema,Map<String,String> addtionalAttrMapping)   {
        // Account Type is added before the copy loop, so it is copied only if the schema lists it.
        resource.put("Account Type", "Users");
        String formalName = Util.otos(resource.get("FormalName"));
        ResourceObject resourceObject = new ResourceObject((String)resource.get(accountSchema.getIdentityAttribute()), formalName, "account");
        log.debug(()-> "Building RO for user account :"+resourceObject.getIdentity());
            String status = (String)resource.get("User.Status");
            if(Util.isNotNullOrEmpty(status)) {
                if("f".equalsIgnoreCase(status)) {
                    resourceObject.setAttribute("IIQDisabled", true);
                }else if("t".equalsIgnoreCase(status)) {
                    resourceObject.setAttribute("IIQDisabled", false);
                }
            }

        List<String> schemaAttributes = accountSchema.getAttributeNames();
        List<String> additionalSchemaAttr = addtionalAttrMapping.entrySet().
                stream().map(Map.Entry::getKey).collect(Collectors.toList());
        log.debug(()->"Additional schema attribute" +
                additionalSchemaAttr);
        schemaAttributes.addAll(additionalSchemaAttr);
        resource.forEach((key, value) -> {
            if (schemaAttributes.contains(key)) {
                // Dates arrive as /Date(n)/ or /Date(n+offset)/. The digits between the
                // parentheses, cut before any '+', become a Long, so /Date(1500000000000+0000)/
                // yields 1500000000000.
                if (value != null && value.toString().contains("/Date(")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String dob = (String) value;
                    dob = dob.substring(dob.indexOf('(') + 1, dob.lastIndexOf(')'));
                    if (dob.contains("+")) {
                        dob = dob.substring(0, dob.indexOf('+'));
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    }
                    resourceObject.setAttribute(key, Long.parseLong(dob));
                } else if("User.Status".equals(key) && value != null) {
                    computeUsertAccountStatus(resourceObject,key,value);
                }
                else {
                    // Other values, including null, are copied unchanged.
                    resourceObject.setAttribute(key, value);
                }
            }
        });

        // An anonymous AbstractConnector is created with a null argument only to call
        // defaultTransformObject.
        return  new AbstractConnector(null) { }.defaultTransformObject(accountSchema, resourceObject.getAttributes());
    }

    private void computeUsertAccountStatus(ResourceObject resourceObject, String key, Object value) {
        String userStatus = (String)value;
        if("f".equalsIgnoreCase(userStatus)) {
            resourceObject.setAttribute(key, "inactive");
        }else if("t".equalsIgnoreCase(userStatus)) {
            resourceObject.setAttribute(key, "active");
        }
    }

    /**
     * Uses the same select list and mapping as aggregation, narrowed by a filter on
     * personKeyNav/personId and status t or f. The doubled quotes print as single quotes, so id
     * 1001 gives personKeyNav/personId eq '1001' and status in 't','f'. No pagination steps are
     * set.
     */
    private EndpointConfig createEndpointForGetUserAccount(String nativeIdentity,Map<String,String> additionalAttrMapping) {

        String restOdataURL = Util.otos(sfConfigMap.get("restOdataUrl"));

        String url = restOdataURL + "/User" + "?$format=json"
                + getSelectQuery(additionalAttrMapping) + "&$expand=personKeyNav"
                + "&$filter=" +
                MessageFormat.format("personKeyNav/personId eq ''{0}'' and status in ''t'',''f''", nativeIdentity);

        EndpointConfig endpoint = new EndpointConfigBuilder("UserAggregation" + "Account Aggregation",
                "Account Aggregation")
                .httpMethod(HTTP_METHOD.GET)
                .url(url)
                .authenticationProvider(restAuthProvider)
                .attributeMapping(getAttributeMapingForUserAccount(additionalAttrMapping))
                .headers(preparePlaceHolderAuthorizationHeader())
                .rootPath("$.d.results")
                .possibleHttpErrorMessages(getErrorMessages())
                .build();
        return endpoint;
    }

    /**
     * Selects only personKeyNav/personIdExternal with the same person filter and maps it to the
     * schema name Person ID External, which getUserPersonIdExternal reads.
     */
    private EndpointConfig createEndpointForGetUserPersonIdExternal(String nativeIdentity){

        String restOdataURL = Util.otos(sfConfigMap.get("restOdataUrl"));
        String url = restOdataURL + "/User" + "?$format=json" +
                "&$select=personKeyNav/personIdExternal" + "&$expand=personKeyNav" +
                "&$filter=" +
                MessageFormat.format("personKeyNav/personId eq ''{0}'' and status in ''t'',''f''", nativeIdentity);

        Map<String,String> attributeMapping = new HashMap<>();
        attributeMapping.put("Person ID External", "personKeyNav.personIdExternal");

        EndpointConfig endpoint = new EndpointConfigBuilder(
                "GetPersonIdExternalGet Object",
                "Get Object")
                .httpMethod(HTTP_METHOD.GET)
                .url(url)
                .authenticationProvider(restAuthProvider)
                .attributeMapping(attributeMapping)
                .headers(preparePlaceHolderAuthorizationHeader())
                .rootPath("$.d.results")
                .possibleHttpErrorMessages(getErrorMessages()).build();

        return endpoint;
    }

    /**
     * Maps schema names to JSON paths in each user record: eight fixed ones plus additional ones
     * whose source field SFUtil resolves. Entries that resolve to empty are skipped with a
     * warning. Additional entries that reuse a fixed name replace the fixed path, because they are
     * added last. A null map adds nothing.
     */
    private Map<String,String> getAttributeMapingForUserAccount(Map<String,String> additionalAttributeMap){
        Map<String,String> attributeMapping = new HashMap<>();
        attributeMapping.put("PersonID", "personKeyNav.personId");
        attributeMapping.put("Username", "username");
        attributeMapping.put("Userid", "userId");
        attributeMapping.put("User.FirstName", "firstName");
        attributeMapping.put("User.LastName", "lastName");
        attributeMapping.put("User.Status", "status");
        attributeMapping.put("User.Email", "email");
        attributeMapping.put("FormalName", "defaultFullName");

        Map<String,String> possibleAdditialAttributeMapping = additionalAttributeMap;

        Map<String,String> addAttreMap = Optional.ofNullable(possibleAdditialAttributeMapping).map(mp->{
          Map<String,String> processedadditionalAttreMap = new HashMap<>();
          mp.forEach((key,value)->{
              String mapping = SFUtil.getAdditionalAttributeName(value);
              if (Util.isNotNullOrEmpty(mapping)) {
                  log.debug(()->"Adding additional attribute maping for attribute '" + key + "' with '" + mapping + "'");
                  processedadditionalAttreMap.put(key, mapping);
              }else {
                  log.warn(()-> "Invalid mapping found for attribute " + key);
              }
          });
            return processedadditionalAttreMap;
        }).orElse(new HashMap<>());

        attributeMapping.putAll(addAttreMap);
        return attributeMapping;
    }

    /**
     * Splits userIdList into chunks of batchSizeUserRole and sends one $batch per chunk, each with
     * its own boundary and two attempts; 250 ids with a size of 100 give batches of 100, 100 and
     * 50. Results from all batches are concatenated in order, and the first batch that fails stops
     * the loop with its exception.
     */
    @SuppressWarnings("unchecked")
    public List<Resource> executeRequestAndFetchResponseForUserRoles(List<String> userIdList, int batchSizeUserRole) throws ConnectorException {
        List<Resource>  listOfROFromBatchResponse;

        List<List<String>> subListOfUserIds = Util.partition(userIdList, batchSizeUserRole);
        listOfROFromBatchResponse = new ArrayList<>();

        for (List<String> userIds: Util.safeIterable(subListOfUserIds)
             ) {
            String boundary = SFUtil.generateOdataBoundary();

            String batchRequest = createODATABatchRequestBodyForUserRoles(userIds, boundary);
            log.diag(() -> "Batch request for fetching roles for accounts = " + "\n" + batchRequest);

            List<Resource> rawResponse = executeBatchRequestToFetchRolesForUser(batchRequest, boundary, 2);
            listOfROFromBatchResponse.addAll(rawResponse);

            // The logged size is the running total across all batches so far, not the size of this
            // batch.
            log.debug(()-> "Response details size = " + listOfROFromBatchResponse.size() + " for user list = " + userIds +
                ". User List Size = "+ (userIds == null ? "[]" : userIds.size()));
        }
        return listOfROFromBatchResponse;
    }

    /**
     * Builds the multipart body: SFUtil's skeleton is formatted once per user, with the quoted id
     * as argument {0}, and each result is appended. The closing --boundary-- delimiter ends the
     * body, so an empty list yields only that delimiter. The same boundary must be used in the
     * request header.
     */
    public String createODATABatchRequestBodyForUserRoles(List<String> userIdList, String boundary) {
        StringBuilder batchReqBuilder = new StringBuilder();
        String batchRequestSkeleton = SFUtil.createODATABatchRequest(boundary, "GET getUserRolesByUserId?userId={0}&$format=json");
        for (String userId : Util.safeIterable(userIdList)) {
            userId = "'" + userId + "'";
            String singleRequestForBatch = MessageFormat.format(batchRequestSkeleton, userId);
            batchReqBuilder.append(singleRequestForBatch);
        }
        batchReqBuilder.append("--" + boundary + "--");

        return batchReqBuilder.toString();
    }

    /**
     * Runs an endpoint from createEndpointForGetUserAccounts on the shared mediator, which follows
     * its __next pagination steps.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Resource> getSuccessFactorUserAccounts(EndpointConfig endpointConfig) throws ConnectorException {
        List<Resource> resources = (List) executeEndPoint(endpointConfig,applicationAttributes);
        return resources;
    }

    /**
     * Replaces the shared mediator used by executeEndPoint; a mediator set here is closed by
     * cleanUp.
     */
    public void setExecMediator(ExecutionMediator execMediator) {
        this.execMediator = execMediator;
    }

    /**
     * Builds the $select clause from eight fixed fields plus each resolvable additional field,
     * comma-joined with the trailing comma removed. Additional names hireDate and country give
     * ...,defaultFullName,hireDate,country. Names that resolve to empty are left out, the same as
     * in getAttributeMapingForUserAccount.
     */
    private  String getSelectQuery(Map<String,String> additionalAttributeMap) {
        String selectQuery = "&$select="+"personKeyNav/personId,userId,username,firstName,lastName,status,email,defaultFullName";
        StringBuilder additionalAttrbutes =  Optional.ofNullable(additionalAttributeMap).map(mp-> {
            StringBuilder addAttrNames = new StringBuilder();
            mp.forEach((key, value) -> {
                String attributeName = SFUtil.getAdditionalAttributeName(value);
                if (Util.isNotNullOrEmpty(attributeName)) {
                    log.debug(() -> "Adding additional attribute maping for attribute '" + key + "' with '" + attributeName + "'");
                    addAttrNames.append(attributeName + ",");
                } else {
                    log.warn(()-> "Skipping attribute as invalid mapping found for attribute " + key);
                }
            });
            return addAttrNames;
        }).orElse(new StringBuilder());
        if(additionalAttrbutes.length() > 0) {
            additionalAttrbutes.deleteCharAt(additionalAttrbutes.length() - 1);
            selectQuery += "," + additionalAttrbutes.toString();
        }
        return selectQuery;
    }

    /**
     * Closes only the shared mediator; the batch methods close their own. Call it after the last
     * non-batch request of this instance.
     */
    public void cleanUp() {
        if (execMediator != null) {
            execMediator.close();
         }
    }
}
