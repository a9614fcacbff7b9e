package eldevan.connector.oraclefusionhcm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.resource.Resource;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import eldevan.ConnectorException;
import eldevan.tools.Message;

/**
 * Util methods
 */
@SuppressWarnings("unchecked")
public class OracleFusionHCMUtil {

    private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;

    /**
     * set future termination dates
     *
     * @param endPointUrl
     * @param offset
     */
    public static String setFutureTerminationDates(String endPointUrl, String offset) {
        int effectiveOffsetDays = 0;
        if (!Util.isEmpty(offset)) {
            effectiveOffsetDays = Util.otoi(offset);
        }

        // A null or empty offset leaves the offset at zero, so startDate, effectiveDateValue and
        // endDate all resolve to the same day.
        endPointUrl = endPointUrl.replace("startDate", "'" + OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)) + "'");
        // effectiveDateValue is substituted without quotes, while startDate and endDate are
        // wrapped in single quotes, so the template must supply its own quoting where it is
        // needed.
        endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
        // replaceAll reads "endDate" as a regex, which is the same as a literal here because it
        // has no metacharacters. Like replace, it substitutes every occurrence.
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
        LoggingUtil.debug(CLASS, "Creating response config", null);
        Map attributeMapping = (Map) attributes.get("attributeMappings");
        Set successCodes = (Set) attributes.get("successCodes");
        Set possibleHttpErrorCodes = (Set) attributes.get("possibleHttpErrorCodes");
        Set possibleHttpErrorMessages = (Set) attributes.get("possibleHttpErrorMessages");

        String rootPath = (String) attributes.get("rootPath");

        ResponseConfig aggResConfig = new ResponseConfig();
        // An empty configured root path falls back to the caller's default.
        if (Util.isEmpty(rootPath)) {
            rootPath = defaultPath;
        }
        aggResConfig.setRootPath(rootPath);
        aggResConfig.setAttributeMapping(attributeMapping);

        if (!Util.isEmpty(successCodes)) {

            LoggingUtil.debug(CLASS, "Found success code provided for aggregation", new Object[]{successCodes});

            // Codes may arrive as numbers, so they are turned into strings, e.g. 200 becomes
            // "200". Error codes and error messages are passed on unconverted.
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
        endpoint.setAuthenticationProvider(new BasicAuthentication((String) attributes.get("username"), (String) attributes.get("password")));
    }

    /**
     * @param e
     */
    public static void handleConnectorException(Throwable e) {
        LoggingUtil.debug(CLASS, "Handling exception {0}", new Object[]{e.getClass()});
        if (e instanceof HttpException) {
            HttpException httpEx = (HttpException) e;
            int errorCode = httpEx.getErrorCode();
            // This message is only logged. Every branch of the switch replaces it before throwing.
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
                    // For unmapped codes the message comes from the HttpException itself, not from
                    // its cause.
                    errorMsg = httpEx.getMessage();
            }
            // This method never returns normally. Every path throws a ConnectorException.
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
        if (!Util.isEmpty(newAccountMap) && newAccountMap.containsKey("TERMINATION_DATE") && !Util.isEmpty((String) newAccountMap.get("TERMINATION_DATE"))) {
            String terminationDate = (String) newAccountMap.get("TERMINATION_DATE");
            Date termDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(terminationDate);
            // Formatting today and parsing it back drops any fields the query format does not
            // hold, so both dates compare at the same precision.
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found worker terminated with termination date {0} ", new Object[]{termDate});
            // The check is strictly before: a termination dated today does not yet count as
            // terminated.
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
        // The same UTC calendar normalises both dates, so the result does not depend on the
        // server's default time zone.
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
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("HIRE_DATE") && !Util.isEmpty((String) accountMap.get("HIRE_DATE"))) {
            String hireDate = (String) accountMap.get("HIRE_DATE");
            Date futureHireDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(hireDate);
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future hire worker with hire date: {0} ", new Object[]{futureHireDate});
            // The check is strictly after today, so a hire dated today is not a future hire.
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
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("TERMINATION_DATE") && !Util.isEmpty((String) accountMap.get("TERMINATION_DATE"))) {
            String terminationDate = (String) accountMap.get("TERMINATION_DATE");
            Date futureTerminationDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(terminationDate);
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future terminated worker with hire date: {0} ", new Object[]{futureTerminationDate});
            // A termination dated today is neither future-terminated nor terminated, since both
            // checks are strict.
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

        List<Resource> accountList = new ArrayList<>();

        for (Resource resource : oracleFusionHcmresouceList) {
            Map<String, Object> newAccountMap = (Map<String, Object>) resource;

            List<Map<String, Object>> assignmentList = (List<Map<String, Object>>) newAccountMap.get("TEMP_ATTR_ASSIGNMENTS");
            // Workers with zero or one assignment are never returned.
            if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {
                assignmentList = assignmentFilter(assignmentList);
                // ActionCode is compared case-insensitively. Workers whose first filtered
                // assignment is a termination or resignation are left out.
                if (!assignmentList.isEmpty() && !((Map<String, Object>) assignmentList.get(0)).get("ActionCode").toString().toUpperCase().equals("TERMINATION") &&
                        !((Map<String, Object>) assignmentList.get(0)).get("ActionCode").toString().toUpperCase().equals("RESIGNATION")) {
                    // The resource is changed in place, and the same object is added to the
                    // returned list.
                    newAccountMap.put("FUTURE_ACTION", ((Map<String, Object>) assignmentList.get(0)).get("ActionCode"));
                    newAccountMap.put("FUTURE_DATE", ((Map<String, Object>) assignmentList.get(0)).get("EffectiveStartDate"));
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

        List<Map<String, Object>> assignmentList = (List<Map<String, Object>>) newAccountMap.get("TEMP_ATTR_ASSIGNMENTS");
        assignmentList = assignmentFilter(assignmentList);
        if (!Util.isEmpty(assignmentList)) {
            setAssignmentsValue(newAccountMap, (Map<String, Object>) assignmentList.get(0));
        }
    }


    /**
     * Set assignment values
     *
     * @param newAccountMap
     * @param call
     */
    public static void setActiveAssignmentValues(Map<String, Object> newAccountMap, boolean call) {
        List<Map<String, Object>> assignmentList = null;
        List workersAttrAssignmentsList = null;
        // Get Assignment Values From Workers Api
        if (call) {
            workersAttrAssignmentsList = (List) newAccountMap.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
            // Sorting is only needed when there is more than one relationship. Lists already
            // holding WorkRelationShipPojo are left in their order.
            if (!Util.isEmpty(workersAttrAssignmentsList) && workersAttrAssignmentsList.size() > 1) {
                Object object = workersAttrAssignmentsList.get(0);
                //Sort List of Work Relationship based On StartDate Field, latest first
                if (!(object instanceof WorkRelationShipPojo)) {
                    // The list stored in the map is sorted in place, so the caller sees the new
                    // order.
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
                                    // Comparing dateObject2 with dateObject1 gives descending
                                    // order, so the latest StartDate comes first.
                                    return (dateObject2.compareTo(dateObject1));
                                }
                            });
                }
            }
            if (!Util.isEmpty(workersAttrAssignmentsList)) {
                Gson gson = new Gson();
                // Gson round-trips the first entry into a WorkRelationShipPojo, whether it started
                // as a map or as a pojo.
                JsonElement element = gson.toJsonTree(workersAttrAssignmentsList.get(0));
                WorkRelationShipPojo workRelationShipPojo = gson.fromJson(element, WorkRelationShipPojo.class);
                setWorkersAssignmentsValue(newAccountMap, workRelationShipPojo);
            }
        } else {
            // Get Assignment Values From Hcm Api
            assignmentList = (List<Map<String, Object>>) newAccountMap.get("TEMP_ATTR_ASSIGNMENTS");
            // Only lists with more than one assignment are scanned. A single assignment leaves the
            // account unchanged.
            if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {
                for (Map<String, Object> assignment : assignmentList) {
                    String activeAssignment = (String) assignment.get("AssignmentStatus");
                    // The first assignment whose status matches ACTIVE, ignoring case, wins. If
                    // none is active, nothing is set.
                    if ("ACTIVE".equalsIgnoreCase(activeAssignment)) {
                        setAssignmentsValue(newAccountMap, assignment);
                        break;
                    }
                }
            }
        }
    }

}
