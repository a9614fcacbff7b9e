package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.aspectj.lang.JoinPoint;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class SAPHANAConnector extends JDBCConnector {
    private static final ConnectorLogger log;
    private static JoinPoint.StaticPart ajc$tjp_141;
    private static JoinPoint.StaticPart ajc$tjp_142;
    private static JoinPoint.StaticPart ajc$tjp_143;
    private static JoinPoint.StaticPart ajc$tjp_144;
    private static JoinPoint.StaticPart ajc$tjp_145;
    private static JoinPoint.StaticPart ajc$tjp_146;
    private static JoinPoint.StaticPart ajc$tjp_147;
    private static JoinPoint.StaticPart ajc$tjp_148;
    private static JoinPoint.StaticPart ajc$tjp_149;
    private static JoinPoint.StaticPart ajc$tjp_150;
    private static JoinPoint.StaticPart ajc$tjp_151;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;

    /**
     * This method removes redundant and empty entries from Set operation and returns the AttributeRequest object
     * of the empty entry, which is marked with an error if removal of existing entitlements fails.
     *
     * @param userName
     * @param mapWithEntitlementNames
     * @param attrName
     * @param paramsToSet
     * @param entitlementsToRemove
     * @param attrReqForEmptyEntry
     * @param isRole
     *            This is set true if its method being called for roles. False if its being called for privileges.
     * @return attrReqForEmptyEntry : AttributeRequest Object of the empty entry received for the Set operation.
     */
    private ProvisioningPlan.AttributeRequest removeRedundanciesAndEmptyEntries(
            final String userName,
            final Map<String, ProvisioningPlan.AttributeRequest> mapWithEntitlementNames,
            final String attrName,
            StringBuilder paramsToSet,
            final List<String> entitlementsToRemove,
            ProvisioningPlan.AttributeRequest attrReqForEmptyEntry,
            final boolean isRole) {
        // Entries are dropped through the iterator so the key set can shrink while it is walked;
        // removing from the map directly here would throw ConcurrentModificationException.
        for (Iterator<String> entitlementIter = mapWithEntitlementNames
                .keySet().iterator(); entitlementIter.hasNext();) {
            final String entitlementToSet = entitlementIter.next();
            // A null or empty name is not provisioned, but its request is kept and returned so a
            // later failure can be reported on it. If several such entries exist, the last one
            // seen wins.
            if (Util.isNullOrEmpty(entitlementToSet)) {
                log.debug(() -> " Empty entry received in Attribute Request for Set Operation.");
                attrReqForEmptyEntry = mapWithEntitlementNames.get(entitlementToSet);
                entitlementIter.remove();
                // Only roles trim paramsToSet, two characters per dropped entry; privileges leave
                // it untouched.
                if (isRole) {
                    paramsToSet = subStringMethod(paramsToSet, 2);
                }
            } else if (!Util.isEmpty(entitlementsToRemove)
                    && entitlementsToRemove.contains(entitlementToSet)) {
                if (isRole) {
                    log.debug(() -> "Role having ID " + entitlementToSet
                            + " received for Set Operation but is already assigned to the user :" + userName);
                } else {
                    log.debug(() -> "Privilege " + entitlementToSet
                            + " received for Set Operation but is already assigned to the user :" + userName);
                }
                entitlementsToRemove.remove(entitlementToSet);
                entitlementIter.remove();
                if (isRole) {
                    paramsToSet = subStringMethod(paramsToSet, 2);
                }
            }
        }
        // This only logs; callers still check both collections before touching the database.
        if (Util.isEmpty(entitlementsToRemove) && Util.isEmpty(mapWithEntitlementNames)) {
            log.debug(() -> "There are no valid entitlement to Add and Remove for this Set operation. "
                    + "No database calls need to be made.");
        }
        // When no empty entry was found, the value passed in is returned unchanged.
        return attrReqForEmptyEntry;
    }

    /**
     * This method removes the existing roles of the user and then sets the roles received in the Set request,
     * rolling back the changes if a step fails.
     *
     * @param con
     * @param userName
     * @param mapWithEntitlementNames
     * @param attrName
     * @param paramsToSet
     * @param entitlementsToRemove
     * @throws ConnectorException
     * @throws SQLException
     */
    private void executeSetForRoles(final Connection con,
            final String userName,
            final Map<String, ProvisioningPlan.AttributeRequest> mapWithEntitlementNames,
            final String attrName,
            final StringBuilder paramsToSet,
            final List<String> entitlementsToRemove)
                    throws ConnectorException, SQLException {
        boolean allEntitlementsWereSet = false;
        boolean allEntitlementsWereRemoved = false;
        ProvisioningPlan.AttributeRequest attrReqForEmptyEntry = null;
        // Collects each role actually removed, so a later failure can re-add exactly those.
        final Map<String, ProvisioningPlan.AttributeRequest> rolesRemoved = new HashMap<>();
        // Must run first: the lists it trims decide which of the branches below runs.
        attrReqForEmptyEntry = removeRedundanciesAndEmptyEntries(userName, mapWithEntitlementNames, attrName, paramsToSet,
                entitlementsToRemove, attrReqForEmptyEntry, true);

        if (!Util.isEmpty(entitlementsToRemove)) {
            log.debug(() -> "Removing existing roles " + entitlementsToRemove.toString() + " for user " + userName);
            // Existing roles are removed before any are set; a failed removal stops the Set and
            // nothing new is added.
            allEntitlementsWereRemoved = removeEntitlements(con, userName, entitlementsToRemove,
                    ProvisioningPlan.Operation.Remove, attrName, true, rolesRemoved);
            if (allEntitlementsWereRemoved) {
                if (!Util.isEmpty(mapWithEntitlementNames)) {
                    log.debug(() -> "Removal of roles is successful. Proceed for Set operation with roles "
                            + mapWithEntitlementNames.toString());
                    final List<String> invalidRoleList = getRoleNames(con, mapWithEntitlementNames, paramsToSet, userName);
                    if (Util.isEmpty(invalidRoleList)) {//These are valid so go ahead for add/remove
                        log.debug(() -> "Roles :" + mapWithEntitlementNames.keySet().toString()
                                + " received for Set operation are valid/existent. Go ahead for Set.");
                        setEntitlementsAndRollBackIfSetFails(con, userName, mapWithEntitlementNames,
                                rolesRemoved, attrName, allEntitlementsWereSet);
                    } else {// some roles no longer exist, so only roll back the roles that were removed
                        log.debug(() -> "Set operation contained roles that no longer exists : "
                                + invalidRoleList.toString()
                                + " .Just roll back roles " + rolesRemoved.keySet().toString()
                                + " that were removed from user " + userName);
                        rollBackEntitlements(con, userName, rolesRemoved, ProvisioningPlan.Operation.Add, attrName);
                    }
                }
            } else {
                log.debug(() -> "Remove Operation for existing roles failed. Add all roles that have been removed."
                        + rolesRemoved.keySet().toString()
                );
                rollBackEntitlements(con, userName, rolesRemoved, ProvisioningPlan.Operation.Add, attrName);
                // The failure is recorded only on the empty entry's request; without one, no error
                // result is attached here.
                if (attrReqForEmptyEntry != null) {
                    logErrorForSetIfRemoveFails(attrReqForEmptyEntry, userName);
                }
            }
        } else if (!Util.isEmpty(mapWithEntitlementNames)) {
            log.debug(() -> "No existing roles to remove. Add the roles received in the Set request."
                    + mapWithEntitlementNames.keySet().toString());
            final List<String> invalidRoleList = getRoleNames(con, mapWithEntitlementNames, paramsToSet, userName);
            // If any requested role is invalid and nothing was removed, nothing is changed and no
            // error is recorded here.
            if (Util.isEmpty(invalidRoleList)) {//These are valid so go ahead for add
                setEntitlementsAndRollBackIfSetFails(con, userName, mapWithEntitlementNames,
                        rolesRemoved, attrName, allEntitlementsWereSet);
            }
        }
    }

    /**
     * This method sets the entitlements and rolls back successfully set and removed entitlements incase of set
     * operation failure.
     *
     * @param con
     * @param userName
     * @param mapWithRoleIDs
     * @param rolesRemoved
     * @param attrName
     * @param allEntitlementsWereSet
     */
    private void setEntitlementsAndRollBackIfSetFails(final Connection con,
                                                      final String userName,
                                                      final Map<String, ProvisioningPlan.AttributeRequest> mapWithRoleIDs,
                                                      final Map<String, ProvisioningPlan.AttributeRequest> rolesRemoved,
                                                      final String attrName,
                                                      boolean allEntitlementsWereSet) {
        allEntitlementsWereSet = setEntitlements(con, userName, mapWithRoleIDs,
                ProvisioningPlan.Operation.Set, attrName);
        if (!allEntitlementsWereSet) {
            log.debug(() -> "Set operation failed. Go for rollback of successfully Set entitlements "
                    + mapWithRoleIDs.keySet().toString()
                    + " and successfully Removed entitlements " + rolesRemoved.keySet().toString());
            // Every requested role is removed again, not only those that were set before the
            // failure.
            rollBackEntitlements(con, userName, mapWithRoleIDs, ProvisioningPlan.Operation.Remove, attrName);//Roll back all that were set successfully
            // Empty when the Set did not follow a removal, so there is nothing to re-add.
            if (!Util.isEmpty(rolesRemoved)) {
                rollBackEntitlements(con, userName, rolesRemoved, ProvisioningPlan.Operation.Add, attrName);//Roll back all that were removed
            }
        }
    }

    /**
     * In case of Roles this method generates ProvisioningResult object with error once the removal of entitlements
     * fails against Remove Operation.
     *
     * @param attrReqForEmptyEntry
     * @param userName
     */
    private void logErrorForSetIfRemoveFails(final ProvisioningPlan.AttributeRequest attrReqForEmptyEntry,
                                             final String userName) {
        ProvisioningResult provResult;
        provResult = new ProvisioningResult();
        provResult.addError("Removal of existing entitlements failed against Set operation for user "
                + userName);
        // Marks the empty entry's request as failed for the user named in the error.
        provResult.setStatus("failed");
        attrReqForEmptyEntry.setResult(provResult);
    }
}
