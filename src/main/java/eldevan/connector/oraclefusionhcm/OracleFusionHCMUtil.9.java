package eldevan.connector.oraclefusionhcm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.resource.Resource;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OracleFusionHCMUtil {

    private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;

    /**
     * Sorts the assignments of each Work Relationship by effective start date and returns the Work Relationships list.
     * Pending and non-workers are left out unless they are to be aggregated.
     */
    protected static List<WorkRelationShipPojo> filterTerminatedWorkRelationship(Resource ro,
                    List<WorkRelationShipPojo> filteredWorkRelationshipList, boolean aggregatePendingAndNonWorkers) {

        List<Map> workRelationshipList = null;
        workRelationshipList = (List<Map>) ro.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        if (!Util.isEmpty(workRelationshipList)) {
            for (Map rls : workRelationshipList) {
                final Gson gson = new Gson();
                // Going through a JSON tree converts the raw attribute map into
                // WorkRelationShipPojo, including its assignment list.
                JsonElement jsonElement = gson.toJsonTree(rls);
                final WorkRelationShipPojo workRelationShipPojo = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
                // The assignments are sorted as a new list, and that list then replaces the Work
                // Relationship's assignments.
                List<WorkRelationShipPojo.AssignementPojo> filteredAssignmentList = workRelationShipPojo.getAssignments().stream().collect(Collectors.toList());
                Collections.sort(filteredAssignmentList, Comparator.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate));
                // A Work Relationship with no assignments is never added to the result.
                if (!Util.isEmpty(filteredAssignmentList)) {
                    workRelationShipPojo.setAssignments(filteredAssignmentList);
                    if (aggregatePendingAndNonWorkers) {
                        filteredWorkRelationshipList.add(workRelationShipPojo);
                    } else {
                        // Worker types "P" and "N" match in any case and are only logged when
                        // pending and non-workers are not aggregated.
                        if (workRelationShipPojo.getWorkerType().equalsIgnoreCase("P") || workRelationShipPojo.getWorkerType().equalsIgnoreCase("N")) {
                            LoggingUtil.debug(CLASS, "filtered terminated WorkRelationShip-{0}", new Object[] {workRelationShipPojo});
                        } else {
                            filteredWorkRelationshipList.add(workRelationShipPojo);
                        }
                    }
                }
            }
        }
        // The list passed in is the one returned, so qualifying entries are appended to the
        // caller's list.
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

        LoggingUtil.debug(CLASS, "Creating endpoint config for Workers Api getObject", null);
        EndpointConfig getObjectEndpoint = new EndpointConfig("Get Object", "Get Object");

        // Only the exact value "Basic" sets credentials here. Any other authenticationType leaves
        // the endpoint without them at this point.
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
            // The DFF expansion joins the fields list with ';', so it must be appended before
            // "&onlyData=true".
            endPointBuilder.append(";workersDFF:*");
        }
        endPointBuilder.append("&onlyData=true&");
        endPointBuilder.append(getQueryEncodedWithAppendedWorkerType(getObjectQuery, false));
        endPointUrl = endPointBuilder.toString();
        int effectiveOffsetDays = 0;
        if (attributes.get("effectiveDateOffset") != null) {
            // effectiveDateOffset is read as a String and converted with Util.otoi.
            effectiveOffsetDays = Util.otoi((String) attributes.get("effectiveDateOffset"));
        }
        // The placeholder is swapped in after the query string is built, so the formatted date
        // goes into the URL as-is. With no effectiveDateOffset configured, the offset passed to
        // getDate is 0.
        endPointUrl = endPointUrl.replace("effectiveDateValue", OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(effectiveOffsetDays)));
        LoggingUtil.debug(CLASS, "GetObject Url is: {0} ", new Object[] {endPointUrl});
        URL getObjectUrl = new URL(endPointUrl);
        RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
        tcReqConfig.setUrl(getObjectUrl);
        tcReqConfig.setSslOptions(getSslOptionMap(timeout));
        getObjectEndpoint.setRequestConfig(tcReqConfig);
        // Records are read from the "items" array of the response.
        getObjectEndpoint.setResponseConfig(getResponseConfig(attributes, "items"));
        return getObjectEndpoint;
    }

    /**
     * Sorts the Work Relationships by StartDate, latest first, and their assignments by EffectiveStartDate, then updates
     * the account with the selected Work Relationship.
     */
    public static void sortWorkRelationshipAndAssignment(Map<String, Object> object) throws ParseException {

        List<Map<String, Object>> workRelationshipList = (List<Map<String, Object>>) object.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        // With no Work Relationships the account map is left unchanged.
        if (!Util.isEmpty(workRelationshipList) && (workRelationshipList.size() > 1)) {
            OracleFusionHCMUtil.DateSortAscending dateComparator = new OracleFusionHCMUtil.DateSortAscending("StartDate");
            Collections.sort(workRelationshipList, dateComparator);
            // DateSortAscending orders by StartDate oldest first, so reversing puts the latest
            // Work Relationship at index 0.
            Collections.reverse(workRelationshipList);
            final Gson gson = new Gson();
            JsonElement jsonElement = gson.toJsonTree(workRelationshipList.get(0));
            WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
            List<WorkRelationShipPojo.AssignementPojo> assignmentList = workRelationShip.getAssignments();
            // If the latest Work Relationship has no assignments, the second latest is used
            // instead. Index 1 always exists in this branch because the list holds more than one
            // entry.
            if (assignmentList.isEmpty()) {
                jsonElement = gson.toJsonTree(workRelationshipList.get(1));
                workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
                assignmentList = workRelationShip.getAssignments();
            }
            // A single assignment needs no sorting. processWorkersGetObjectRO reads index 0, which
            // must be the earliest effective start.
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

        final WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);
        // The checks run in a fixed order: terminated, future hire, future termination, then
        // active. Each check method writes TERMINATION_DATE or HIRE_DATE into the account as it
        // runs. An account that ends in a later branch therefore still carries the
        // TERMINATION_DATE written by the earlier check.
        if (isWorkersPersonTerminated(newAccountMap, workRelationShip)) {
            newAccountMap.put("*disabled*", true);
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            final Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(effectiveStartDate);
            // The termination date is the day before the first assignment's effective start.
            // Calendar rolls across months, so an assignment starting on the 1st gives the last
            // day of the previous month.
            cal.add(Calendar.DATE, -1);
            final Date date = cal.getTime();
            String futureDate = OracleFusionHCMConstants.formatter.format(date);
            newAccountMap.put("TERMINATION_DATE", futureDate);
            newAccountMap.put("ASSIGNMENT_TERMINATION_DATE", futureDate);
            newAccountMap.put("LEGAL_ENTITY_ID", workRelationShip.getLegalEntityId());
        } else if (isWorkersPersonFutureHire(newAccountMap, workRelationShip)) {
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            // A future hire stays disabled until the start date, which is exposed as FUTURE_DATE.
            newAccountMap.put("*disabled*", true);
            newAccountMap.put("FUTURE_ACTION", "HIRE");
            newAccountMap.put("FUTURE_DATE", OracleFusionHCMConstants.formatter.format(workRelationShip.getStartDate()));

        } else if (isWorkersPersonFutureTerminated(newAccountMap, workRelationShip)) {
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            // A future termination stays enabled, and FUTURE_DATE and TERMINATION_DATE both hold
            // the day before the new assignment's effective start.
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
            setWorkersAssignmentsValue(newAccountMap, workRelationShip);
            newAccountMap.put("*disabled*", false);
        }
    }

    /**
     * Checks for termination: the day before the first assignment's effective start date is before today and the
     * assignment status type is "INACTIVE".
     */
    public static boolean isWorkersPersonTerminated(Map<String, Object> accountMap, WorkRelationShipPojo workRelationShip) throws ParseException {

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
            // Formatting and then parsing today drops the time of day. The comparison is then by
            // calendar date only.
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found worker terminated with termination date {0} ", new Object[] {termDate});
            // before() is strict, so a termination date equal to today does not yet count as
            // terminated.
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

        final WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);
        boolean futureHire = false;
        accountMap.put("HIRE_DATE", workRelationShip.getStartDate());
        if (!Util.isEmpty(accountMap) && accountMap.containsKey("HIRE_DATE") && (accountMap.get("HIRE_DATE") != null)) {
            Date hireDate = (Date) accountMap.get("HIRE_DATE");
            // The hire date gets the same round trip as today so that both sides compare at day
            // precision.
            Date futureHireDate = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(hireDate));
            Date today = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse(OracleFusionHCMConstants.QUERY_DATE_FORMATTER.format(getDate(0)));
            LoggingUtil.debug(CLASS, "Found future hire worker with hire date: {0} ", new Object[] {futureHireDate});
            // A hire starting today is not a future hire, because today must be strictly before
            // the hire date.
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
            // A future termination needs the day before the effective start to be after today,
            // plus a RESIGNATION or TERMINATION action code.
            if ((futureTerminationDate != null) && (today != null) && today.before(futureTerminationDate) && (("RESIGNATION".equalsIgnoreCase(ap.getActionCode())) || ("TERMINATION".equalsIgnoreCase(ap.getActionCode())))) {
                futureTerminated = true;
            }
        }
        return futureTerminated;
    }

    /**
     * Performs Ascending date sort for given mapping and value
     */
    private static class DateSortAscending implements Comparator<Map<String, Object>> {

        String key;

        public DateSortAscending(String key) {
            this.key = key;
        }

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {

            // Values under the key are expected to be strings in QUERY_DATE_FORMATTER's pattern.
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get(key));
                date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get(key));
            } catch (ParseException e) {
                LoggingUtil.error(CLASS, new StringBuilder("Error while parsing date :").append(e.getMessage()).toString(), null);
            }
            // Equal dates return 1, so compare never returns 0.
            if (date1.before(date2)) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Updates the Mapping with Temp_Assignment with assignment details
     *
     */
    public static void updateMapping(Map<String, Object> attributes) {

        Map<String, Object> updateMapping = (Map<String, Object>) attributes.get("attributeMappings");
        List<String> schemaAttrs = (List<String>) attributes.get("accountSchemaAttributeNames");
        // These temporary attributes make the aggregated record carry the assignments, the Work
        // Relationships and the person id. The other methods here read
        // TEMP_WORKERS_ATTR_ASSIGNMENTS from that record.
        updateMapping.put("TEMP_ATTR_ASSIGNMENTS",
                        "assignments[*]['EffectiveStartDate', 'ActionCode', 'ManagerType', 'AssignmentStatus', 'DepartmentId', 'PositionId', 'EffectiveEndDate', 'ManagerId', 'AssignmentName', 'LocationId', 'ActualTerminationDate', 'JobId', 'BusinessUnitId', 'WorkerCategory']");
        updateMapping.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", "workRelationships[*]");
        updateMapping.put("TEMP_PERSON_ID", "PersonId");
        // Both maps are changed in place, and the schema list must accept additions. Each call
        // appends the three names again, while the mapping entries are overwritten.
        schemaAttrs.add("TEMP_ATTR_ASSIGNMENTS");
        schemaAttrs.add("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        schemaAttrs.add("TEMP_PERSON_ID");
        attributes.put("attributeMappings", updateMapping);
        attributes.put("accountSchemaAttributeNames", schemaAttrs);

    }
}
