package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;

/**
 * The Class SAPHANAConnector.
 *
 */
@SuppressWarnings("serial")
public class SAPHANAConnector extends JDBCConnector {

    /** Field to enable or disable the logging by the connector. */
    private static final ConnectorLogger log = ConnectorLogger.getLogger();

    /** The _application name. */
    private String _applicationName;

    /** The iterator. */
    private JDBCObjectIterator iterator;

    /**
     * Entitlement attribute types handled by the connector.
     */
    enum SAPHANAGroupType {
        /**
         * The constant names double as attribute names: callAddRemoveMethodsForEntitlements
         * compares attrName with toString(), so renaming a constant changes which attribute it
         * handles.
         */
        CATALOG_ROLES,
        REPOSITORY_ROLES,
        SYSTEM_PRIVILEGES,
        APPLICATION_PRIVILEGES
    }

    /**
     * Executes a Set request for one entitlement attribute: removes the existing entitlements
     * and adds the requested ones.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param mapWithEntitlementNames
     *          - Map of entitlements(entitlement name as key & ProvisioningPlan Attribute Request as value).
     * @param attrName
     *          - Name of the attribute.
     * @param entitlementsToRemove
     *          - List of existing entitlements to be removed.
     * @throws ConnectorException
     * @throws SQLException
     */
    private void executeSetForPrivs(Connection connection, String userName,
            Map<String, AttributeRequest> mapWithEntitlementNames, String attrName, List<String> entitlementsToRemove)
            throws ConnectorException, SQLException {
        // Java passes this by value, so it stays false here whatever
        // setEntitlementsAndRollBackIfSetFails does with it.
        boolean allEntitlementsWereSet = false;
        boolean allEntitlementsWereRemoved = false;
        AttributeRequest attrReqForEmptyEntry = null;
        // Filled by removeEntitlements with only the names actually revoked; in the add-only
        // branch it is passed on empty.
        Map<String, AttributeRequest> privsRemoved = new HashMap<>();

        // Drop redundant and empty entries from the Set request.
        attrReqForEmptyEntry = removeRedundanciesAndEmptyEntries(userName, mapWithEntitlementNames, attrName,
                new StringBuilder(), entitlementsToRemove, attrReqForEmptyEntry, false);

        // Remove operation Process begins.
        // entitlementsToRemove contains existing entitlements which need to be removed for the user.
        // privsRemoved collects the entitlements of entitlementsToRemove that were removed successfully.
        if (!Util.isEmpty(entitlementsToRemove)) {

            log.debug(() -> new StringBuilder("Removing existing privileges ").append(entitlementsToRemove.toString())
                    .append(" for user ").append(userName).toString());
            // This call drains entitlementsToRemove into privsRemoved, so after it the list is
            // empty and privsRemoved is the one to read.
            allEntitlementsWereRemoved = removeEntitlements(connection, userName, entitlementsToRemove, Operation.Remove,
                    attrName, false, privsRemoved);

            // Remove Operation passed. Set the entitlements from the Set request.
            if (allEntitlementsWereRemoved) {

                // An empty Set request after cleanup means the removal alone completes it.
                if (!Util.isEmpty(mapWithEntitlementNames)) {

                    log.debug(() -> new StringBuilder("Removal of privileges is successful. Proceed for Set operation with privileges ")
                            .append(mapWithEntitlementNames.toString()).toString());

                    setEntitlementsAndRollBackIfSetFails(connection, userName,
                            mapWithEntitlementNames, privsRemoved, attrName, allEntitlementsWereSet);
                }
            }
            // Remove operation failed. Add back all entitlements that were removed
            else {
                log.debug(() -> new StringBuilder("Remove Operation for existing privileges failed. Add all privileges that have been removed.")
                        .append(privsRemoved.keySet().toString()).toString());
                // Re-adds only what was really revoked. The returned flag is not checked, so a
                // failed re-add shows up only in the error log.
                rollBackEntitlements(connection, userName, privsRemoved, Operation.Add, attrName);

                // Set operation failed. Hence log an error for the Set request
                if (attrReqForEmptyEntry != null) {
                    // The failure is recorded against the request of the empty entry, and only
                    // when such an entry was found.
                    logErrorForSetIfRemoveFails(attrReqForEmptyEntry, userName);
                }

            }
        }
        // No privileges to remove. Only add operation
        else {

            // With nothing to remove, an empty Set request needs no database call.
            if (!Util.isEmpty(mapWithEntitlementNames)) {
                log.debug(() -> new StringBuilder("No existing privileges to remove. Add the privileges received in the Set request.")
                        .append(mapWithEntitlementNames.keySet().toString()).toString());
                setEntitlementsAndRollBackIfSetFails(connection, userName,
                        mapWithEntitlementNames, privsRemoved, attrName, allEntitlementsWereSet);

            }
        }

    }

    /**
     * Method to call relevant methods that would process any of the 4 types of add requests for the user.
     * This method handles the loop for applying each entitlement in the map.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param mapWithEntitlementNames
     *          - Map of entitlements(entitlement name as key & ProvisioningPlan Attribute Request as value).
     * @param operation
     *          - Operation to be performed.
     * @param attrName
     *          - Name of the attribute.
     * @return - <b>True</b> if all entitlements in the list are successfully added
     *           <b>False</b> if all entitlemnets are not added (atleast one failure occured in adding.)
     * @see SAPHANAConnector#addRemoveCatalogRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveRepositoryRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveSystemPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveApplicationPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     */
    private boolean  setEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames,
            Operation operation, String attrName) {
            // Starts true, so an empty map returns true with nothing executed.
            boolean allEntitlementsWereSet = true;
            List<String> entitlementsThatWereSet = new ArrayList<>();
            // Process every entitlement of the map for this user
            for (Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator(); entitlementIter.hasNext();) {
                String entitlementName = entitlementIter.next();
                AttributeRequest attrReq = mapWithEntitlementNames.get(entitlementName);
                // AttrReq would contain the result for this request. Fetch it.
                ProvisioningResult provAttrReqResult = attrReq.getResult();
                // A fresh result is attached to the request only on failure; on success it is
                // discarded and the request keeps no result.
                if (provAttrReqResult == null) {
                    provAttrReqResult = new ProvisioningResult();
                }
                // One failure does not stop the loop; the remaining entitlements are still
                // attempted.
                try {
                    callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
                    entitlementsThatWereSet.add(entitlementName);
                } catch (Exception e) {
                    allEntitlementsWereSet = false;
                    String strActualError = e.getMessage();
                    // getMessage() may be null, and that null is then what the result records.
                    provAttrReqResult.addError(strActualError);
                    provAttrReqResult.setStatus("failed");
                    attrReq.setResult(provAttrReqResult);
                    // Error occurred while applying the entitlement- log
                    log.error(() -> new StringBuilder("Exception in setEntitlements method for user ").append(userName)
                            .append(" while ").append(operation).append("ing Entitlement ").append(entitlementName)
                            .append(" (").append(attrName).append(" ) for Application : ")
                            .append(_applicationName).append(" Exception is ").append(strActualError)
                            .toString());
                    // Remove entry from original list as we need to rollback
                    entitlementIter.remove();
                }

            }

            // After a failure keep only the entitlements that were set.
            if (!allEntitlementsWereSet) {
                for (Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator(); entitlementIter.hasNext();) {
                    String entitlement = entitlementIter.next();
                    if (!Util.isEmpty(entitlementsThatWereSet) && !entitlementsThatWereSet.contains(entitlement)) {
                        entitlementIter.remove();
                    }
                }
            }

            return allEntitlementsWereSet;
    }

  /**
     * Method to call relevant methods that would process any of the 4 types of remove requests for the user.
     * This method handles the loop for removing each entitlement in the list.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param listOfEntsToRemove
     *          - List of entitlements to be removed.
     * @param operation
     *          - Operation to be performed.
     * @param attrName
     *          - Name of the attribute.
     * @param isRole
     *          - True if it is group role, false otherwise.
     * @param mapOfRemovedEntitlements
     *          - Contains details of entitlements being removed.
     * @return - <b>True</b> if all entitlements in the list are successfully removed,
     *           <b>False</b> if all entitlements are not removed (atleast one failure occured in removal of a privilege).
     *
     * @see SAPHANAConnector#addRemoveCatalogRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveRepositoryRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveSystemPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveApplicationPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     */
    private boolean  removeEntitlements(Connection connection, String userName, List<String> listOfEntsToRemove, Operation operation,
            String attrName, boolean isRole, Map<String, AttributeRequest> mapOfRemovedEntitlements)
                                throws ConnectorException, SQLException {
            // Starts true, so with nothing to remove it returns true.
            boolean allEntitlementsWereRemoved = true;

            List<String> entitlementsThatWereRemoved = new ArrayList<>();
            StringBuilder paramsToSet = new StringBuilder();

            // Move the entitlements from the list into the map of removed entitlements

            for (Iterator<String> it = listOfEntsToRemove.iterator(); it.hasNext();) {

                String roleToRemove = it.next();
                // Values stay null because only the names are used below; a name listed twice
                // becomes one key and is revoked once.
                mapOfRemovedEntitlements.put(roleToRemove, null);
                if (isRole) {
                    // One placeholder per list entry with a trailing comma, so three roles give
                    // "?,?,?,". A name listed twice still adds two placeholders for its single
                    // key.
                    paramsToSet.append("?,");
                }
                // Removing through the iterator empties the caller's list, so after this call the
                // map is the only record of which entitlements were targeted.
                it.remove();

            }
            // Look up the role names (only for roles)
            if (isRole) {
                // Runs before any revoke so the lookup sees every name just moved into the map.
                getRoleNames(connection, mapOfRemovedEntitlements, paramsToSet,
                        userName);
            }

            // Iterate through the map of removed entitlements.
            for (Iterator<String> iterator = mapOfRemovedEntitlements.keySet().iterator(); iterator.hasNext();) {
                // Entry to be fetched from iterator is same as entitlementName.
                String entitlementName = iterator.next();
                // Errors are caught per entitlement and the loop goes on; the declared checked
                // exceptions can only come from the getRoleNames call above.
                try {
                    callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
                    entitlementsThatWereRemoved.add(entitlementName);
                } catch (Exception e) {
                    allEntitlementsWereRemoved = false;
                    log.error(() -> new StringBuilder("Exception in removeEntitlements method for user ").append(userName)
                            .append(" while ").append(operation).append("ing Entitlement ").append(entitlementName)
                            .append(" (").append(attrName).append(" ) for Application : ")
                            .append(_applicationName).append(" Exception is ").append(e.getMessage())
                            .toString());
                    // Remove entry from original list as we need to rollback
                    iterator.remove();
                }
            }

            // After a failure keep only the entitlements that were removed.
            if (!allEntitlementsWereRemoved) {
                for (Iterator<String> entitlementIter = mapOfRemovedEntitlements.keySet().iterator(); entitlementIter
                        .hasNext();) {
                    String entitlement = entitlementIter.next();
                    if (!Util.isEmpty(entitlementsThatWereRemoved) && !entitlementsThatWereRemoved.contains(entitlement)) {
                        entitlementIter.remove();
                    }
                }
            }

            return allEntitlementsWereRemoved;
    }

  /**
     * Rolls back entitlements as part of set failure.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user.
     * @param mapWithEntitlementNames
     *          - Map of entitlements(Name as key and ProvisioningPlan Attribute Request as value).
     * @param operation
     *          - Operation to be performed(add or remove).
     * @param attrName
     *          - Name of the attribute.
     * @return <b>True</b> if roll back is successful. <b>False</b> if roll back fails.
     *
     * @see SAPHANAConnector#removeEntitlements
     */
    private boolean  rollBackEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames,
            Operation operation, String attrName) {
            // Starts true, so a null or empty map returns true with nothing executed.
            boolean allSetEntitlementsWereRolledBack = true;
            // Apply the given operation to each entitlement to undo the earlier change.
            if (!Util.isEmpty(mapWithEntitlementNames)) {
                // A failure is logged and the loop continues, so one bad entitlement does not stop
                // the others being restored. The map itself is never changed here.
                for (Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator(); entitlementIter.hasNext();) {
                    String entitlementName = entitlementIter.next();
                    try {
                        callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
                    } catch (Exception e) {
                        allSetEntitlementsWereRolledBack = false;
                        // Error occurred while rolling back the entitlement- log
                        log.error(() -> new StringBuilder("Exception in rollBackEntitlements method for user ").append(userName)
                                .append(" while ").append(operation).append("ing Entitlement ").append(entitlementName)
                                .append(" (").append(attrName).append(" ) for Application : ")
                                .append(_applicationName).append(" Exception is ").append(e.getMessage())
                                .toString());
                    }
                }
            }

            return allSetEntitlementsWereRolledBack;
    }

    /**
     * Method would call relevant method to add/revoke the current entitlement to/from the user.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param entitlementName
     *          - Name of the entitlement to be added/revoked.
     * @param operation
     *          - ProvisioningPlan Operation (add or remove).
     * @param attrName
     *          - Name of the attribute.
     * @throws ConnectorException
     *
     * @see SAPHANAConnector#addRemoveCatalogRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveRepositoryRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveSystemPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveApplicationPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     */
    private void callAddRemoveMethodsForEntitlements(Connection connection, String userName,
            String entitlementName, Operation operation, String attrName) throws ConnectorException {

            // Dispatch by attribute type
            if (attrName.equals(SAPHANAGroupType.CATALOG_ROLES.toString())) {
                // attrName must equal a constant name exactly, case included; any other value
                // matches no branch, runs nothing and throws nothing, so callers count it as
                // applied.
                addRemoveCatalogRoles(connection, userName, entitlementName, operation);
            } else if (attrName.equals(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {
                addRemoveRepositoryRoles(connection, userName, entitlementName, operation);
            } else if (attrName.equals(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
                addRemoveSystemPrivileges(connection, userName, entitlementName, operation);
            } else if (attrName.equals(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {
                addRemoveApplicationPrivileges(connection, userName, entitlementName, operation);
            }
    }

}
