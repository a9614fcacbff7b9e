package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.logging.Log;

/**
 * Looks up HR organization, position, job and supervisor data from tables HRP1000 and HRP1001,
 * always in plan version '01'. Date filters compare table dates against the current date as
 * formatted text.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {

    // Logs
    private static Log log;
    
    /**
     * One formatter serves two roles: it writes the date strings compared with ENDDA/BEGDA, and it
     * parses the dates in getPositionID. The two formats must therefore stay the same.
     */
    private final DateFormat _dateFormatter;

    /**
     * Cache used to lookup for the Organization  information
     */
    private HashMap<String, String> _organizationCache = null;
    
    /**
     * Cache used to lookup for the position information
     */
    private HashMap<String, String> _positionCache = null;
    
    /**
     * Cache used to look up for Job
     */
    private HashMap<String, String> _jobCache = null;
    
    /**
     * Current date on the server
     */
    private Date _serverDate;

    /**
     * Resolves the chief position of an organization from its RELAT '012' relation and returns the
     * first matching SOBID. Only ENDDA is bounded, so relations that start in the future also
     * match.
     */
    private String getChiefPosition(JCoDestination destination, String orgUnit, String position, String id) throws ConnectorException {
        String todayDate = _dateFormatter.format(_serverDate);
        String chiefPosition = null;

        List<String> fields = new ArrayList<String>();
        fields.add("SOBID"); // Position

        List<String> options = new ArrayList<String>();
        options.add(" OTYPE = 'O' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '012' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID ='", orgUnit));

        List<String> postionTextResultData = new ArrayList<String>();
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA");
        if (!Util.isEmpty(postionTextResultData)) {
            chiefPosition = postionTextResultData.get(0);

            if (log.isDebugEnabled())
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " have chief position =" + chiefPosition);

            return chiefPosition;
        } else //Certain position do no have Chief then Lets use Parent Organization to get Chief
        {
            if (log.isDebugEnabled())
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " does not have chief proceeding to parent organization.");
        }

        // The climb to the parent organization runs only when the query result is null. An empty
        // list skips it and returns null.
        if (postionTextResultData == null) {
            orgUnit = getParentOrganization(destination, orgUnit, chiefPosition, id);
            if (Util.isNullOrEmpty(orgUnit)) {
                if (log.isDebugEnabled())
                    log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " Returning null because no organization is there.");

                return null;
            }
            // Recursion stops when a chief is found or when no parent organization exists.
            chiefPosition = getChiefPosition(destination, orgUnit, position, id);
        }
        return chiefPosition;
    }

    /**
     * Returns the first parent organization (RSIGN 'A', RELAT '002') valid today, or null if none.
     * Both BEGDA and ENDDA bound today.
     */
    private String getParentOrganization(JCoDestination destination, String orgUnit, String position, String id) throws ConnectorException {
        String parentOrg = null;

        String currentDate = getTodaysDateFormatted();

        List<String> fields = new ArrayList<String>();
        fields.add("SOBID"); // Organization

        List<String> options = new ArrayList<String>();
        options.add(" OTYPE = 'O' ");
        options.add(" PLVAR = '01' ");
        options.add(" RSIGN = 'A' ");
        options.add(" RELAT = '002' ");
        options.add(" SCLAS = 'O' ");
        options.add(createQueryString("ENDDA >= '", currentDate));
        options.add(createQueryString("BEGDA <= '", currentDate));
        options.add(createQueryString("OBJID ='", orgUnit));

        List<String> postionTextResultData = new ArrayList<String>();
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA");
        if (!Util.isEmpty(postionTextResultData)) {
            parentOrg = postionTextResultData.get(0);
        }

        if (log.isDebugEnabled())
            log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " have a Parent Organization=" + parentOrg);

        return parentOrg;
    }

    /**
     * Returns the first organization (RELAT '003') the position belongs to, or null. Only ENDDA is
     * bounded.
     */
    private String getOrganizationOfPosition(JCoDestination destination, String position, String id) throws ConnectorException {
        String orgUnitForPosition = null;

        String todayDate = _dateFormatter.format(_serverDate);

        List<String> fields = new ArrayList<String>();
        fields.add("SOBID"); // Organization

        List<String> options = new ArrayList<String>();
        options.add(" OTYPE = 'S' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '003' ");
        options.add(" SCLAS = 'O' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID = '", position));

        List<String> postionAndDateTextResultData = new ArrayList<String>();
        postionAndDateTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA", "#");
        if (!Util.isEmpty(postionAndDateTextResultData)) {
            orgUnitForPosition = postionAndDateTextResultData.get(0);
        }

        if (log.isDebugEnabled())
            log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition));

        return orgUnitForPosition;
    }

    /**
     * Builds a log prefix. Only the employee id is shown when position and organization id are
     * also null or empty. If any of the three has a value, all three are printed.
     */
    public static String getEmployeeOOSPDetails(String id, String position, String orgUnit) {
        String details = null;
        if (!Util.isNotNullOrEmpty(id) && !Util.isNotNullOrEmpty(position) && !Util.isNotNullOrEmpty(orgUnit))
            details = "[Employee id= " + id + "]";

        else
            details = "[Employee id= " + id + ", Position id= " + position + ", Organization id = " + orgUnit + "]";

        return details;
    }

    /**
     * Rows have the form "id#date", and the id with the latest date wins. For example, rows
     * "A#20200101" and "B#20210101" give "B". On equal dates the earlier row is kept, because only
     * a strictly later date replaces it.
     */
    private String getPositionID(List<String> postionAndDateTextResultData) {
        String positionId = null;
        String id = null;
        String date = null;

        for (String postion : Util.iterate(postionAndDateTextResultData)) {
            // A row without '#', or with a date the formatter cannot parse, is logged and skipped;
            // it does not end the loop.
            try {
                if(Util.isNotNullOrEmpty(postion)) {
                    String postionDetails[] = postion.split("#");
                    id = postionDetails[0];
                    String tempDate = postionDetails[1];

                    // Rows with an empty id or date are ignored and never seed the comparison.
                    if(Util.isEmpty(id) || Util.isEmpty(tempDate)) continue;
                    if(Util.isNullOrEmpty(date)) {
                        positionId = id;
                        date = tempDate;
                        continue;
                    }

                    Date currentDate = _dateFormatter.parse(date);
                    Date changedDate = _dateFormatter.parse(tempDate);
                    if (changedDate.compareTo(currentDate) > 0) {
                        positionId = id;
                        date = tempDate;
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception occurred while getting position id" + e);
            }
        }

        return positionId;
    }

    /**
     * A null cache disables caching for this lookup. Only non-null descriptions are stored, so an
     * id with no description is queried again on every call.
     */
    private String getFullOrgDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;

        if (id != null) {
            // look in the org cache
            if(_organizationCache != null)
                description = _organizationCache.get(id);

            // if not found go get it
            if (description == null)
                description = getDescriptionFromHRP1000(destination, "O", "01", id);

            // save it in the cache
            if (description != null && _organizationCache != null)
                _organizationCache.put(id, description);
        }
        return description;
    }

    /**
     * Same cache rules as getFullOrgDescription, with object type 'C'.
     */
    private String getFullJobDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;

        if (id != null) {
            // look in the job cache
            if(_jobCache != null)
                description = _jobCache.get(id);

            // if not found go get it
            if (description == null)
                description = getDescriptionFromHRP1000(destination, "C", "01", id);

            // save it in the cache
            if (description != null && _jobCache != null)
                _jobCache.put(id, description);
        }
        return description;
    }

    /**
     * Same cache rules as getFullOrgDescription, with object type 'S'.
     */
    private String getFullPositionDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;

        if (id != null) {
            // look in the position cache
            if(_positionCache != null)
                description = _positionCache.get(id);

            // if not found go get it
            if (description == null)
                description = getDescriptionFromHRP1000(destination, "S", "01", id);

            // save it in the cache
            if (description != null && _positionCache != null)
                _positionCache.put(id, description);
        }
        return description;
    }

    /**
     * Returns the STEXT of the object in the connector's language and still valid today. When
     * several rows match, the first is used and a warning is logged.
     */
    private String getDescriptionFromHRP1000(JCoDestination destination, String otype, String plvar, String id) throws ConnectorException {
        String description = null;

        List<String> fields = new ArrayList<String>();
        fields.add("STEXT");

        List<String> conditions = new ArrayList<String>();
        conditions.add("PLVAR = '" + plvar + "'");
        conditions.add("OTYPE = '" + otype + "'");
        conditions.add("OBJID = '" + id + "'");
        conditions.add("ENDDA >= '" + getTodaysDateFormatted() + "'");
        conditions.add("LANGU = '" + getLanguage() + "'");

        List<String> descriptions = querySAPTable(destination, "HRP1000", conditions, fields, "DATA");

        if(Util.size(descriptions) > 0) {
            description = descriptions.get(0);
            if (Util.size(descriptions) > 1 && log.isWarnEnabled())
                log.warn("More then one description found for for " + otype + " id:" + id);
        } else {
            if (log.isDebugEnabled())
                log.debug("Description not found for " + otype + " id:" + id);
        }

        return description;
    }


    /**
     * Finds the supervisor in two steps. First the position's RELAT '002' relation valid today
     * gives the supervisor position. Then that position's RELAT '008' holders, returned as
     * "SOBID#BEGDA", give the supervisor id. Returns null when either step finds nothing.
     */
    private String lookupSupervisor(JCoDestination destination, String id, String position) throws ConnectorException {

        String supervisorId = null;

        try {
            String currentDate = getTodaysDateFormatted();

            //First get the position hierarchy information for the employee position. The result is Supervisor Position
            List<String> fields = new ArrayList<String>();
            fields.add("SOBID");  // The supervisor position ID

            List<String> conditions = new ArrayList<String>();
            conditions.add(" OTYPE = 'S' ");
            conditions.add(" RELAT = '002' ");
            conditions.add(createQueryString("OBJID = '", position));
            conditions.add(" PLVAR = '01' ");
            conditions.add(" ISTAT = '1' ");
            conditions.add(" RSIGN = 'A' ");
            conditions.add(createQueryString("ENDDA >= '", currentDate));
            conditions.add(createQueryString("BEGDA <= '", currentDate));

            List<String> supervisorPositions = querySAPTable(destination, "HRP1001", conditions, fields, "DATA");
            if(!Util.isEmpty(supervisorPositions)) {
                if(Util.size(supervisorPositions) > 0) {
                    String supervisorPosition = getOneValue(supervisorPositions, "supervisorPosition", id);
                    if(Util.isNotNullOrEmpty(supervisorPosition)) {
                        if (log.isDebugEnabled())
                            log.debug("SupervisorPosition resolved[" + supervisorPosition + "]");

                        // Get the supervisors for the supervisor position
                        conditions.clear();
                        // The field and condition lists are reused for the second query. They are
                        // cleared here so the first query's conditions do not carry over.
                        fields.clear();
                        fields.add("SOBID");  // The supervisor id
                        fields.add("BEGDA");
                        conditions.add(" OTYPE = 'S' ");
                        conditions.add(" RELAT = '008' ");
                        conditions.add(createQueryString("OBJID = '", supervisorPosition));
                        conditions.add(" PLVAR = '01' ");
                        conditions.add(" ISTAT = '1' ");
                        conditions.add(" RSIGN = 'A' ");
                        conditions.add(createQueryString("ENDDA >= '", currentDate));

                        // The '#' delimiter keeps BEGDA joined to each holder id for
                        // populateFutureDataManagerForSSModel.
                        List<String> supervisorIdList = querySAPTable(destination, "HRP1001", conditions, fields, "DATA", "#");
                        if (!Util.isEmpty(supervisorIdList)) {
                            List<String> supervisorIds = populateFutureDataManagerForSSModel(supervisorIdList);
                            supervisorId = getOneValue(supervisorIds, "supervisor", supervisorPosition);
                            if(!Util.isEmpty(supervisorId)) {
                                if (log.isDebugEnabled())
                                    log.debug("SupervisorId resolved[" + supervisorId + "] for [" + id + "].");
                            } else {
                                if (log.isWarnEnabled())
                                    log.warn("SupervisorId NOT resolved[" + supervisorPosition + "] for [" + id + "].");
                            }
                        } else if (log.isWarnEnabled())
                            // No supervisor associated with the position
                            log.warn("Supervisor is not associated with the position id " + supervisorPosition);
                    } else if (log.isWarnEnabled())
                        log.warn("SupervisorPosition(2) NOT resolved[" + supervisorPosition + "] for [" + id + "].");
                } else if (log.isWarnEnabled())
                    log.warn("SupervisorPosition(1) NOT resolved for employee [" + id + "] and position[" + position + "]");
            } else if (log.isWarnEnabled())
              log.warn("Supervisor Positions List is null");
        }
        catch (Exception ex) {
            // Every failure, including a ConnectorException from the queries, is rethrown as a new
            // ConnectorException carrying only the message text.
            if (log.isErrorEnabled())
                log.error("Getting exception while populating future data manager : " + ex);

            throw new ConnectorException("Getting exception while populating future data manager : " + ex);
        }

        return supervisorId;
    }

}
