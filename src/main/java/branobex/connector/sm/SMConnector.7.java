package branobex.connector.sm;
import connector.common.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Connector that reads accounts, groups and roles through an SMWrapper.
 */
public class SMConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SMConnector.class);

    // **********************************************************************
    // Inner Classes
    // **********************************************************************

    protected class SMIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * Null before the first fetch and after the last one; with a filter, hasNext() also uses
         * null to tell the single fetch apart from the end.
         */
        private Iterator<Map<String, Object>> _iterator;
        /** The SMWrapper which does the work of communicating. */
        private SMWrapper _smWrapper;

        /** Options passed in by the caller. */
        Map<String, Object> _options;
        String _objectType;
        /** When set, records are fetched with this filter instead of block by block. */
        Filter _filter;
        /** Set when debug logging is on and the schema holds permission
         * attributes whose counts are to be logged on close.
         */
        boolean preparePermissionsLog = false;
        int totalAccountOrGroupDirectPermissions = 0;
        int totalAccountIndirectPermissions = 0;
        int totalAccountRoleDirectPermissions = 0;
        int totalAccountRoleIndirectPermissions = 0;
        int maxRoleDirectPermissionsUser = 0;
        int maxRoleIndirectPermissionsUser = 0;
        int maxDirectPermissionsUserOrGroup = 0;
        int maxIndirectPermissionsUser = 0;
        String userOrGroupWithMaxDirectPermissions = null;
        String userOrGroupWithMaxIndirectPermissions = null;
        String userWithMaxRoleDirectPermissions = null;
        String userWithMaxRoleIndirectPermissions = null;
        List<String> incompleteObjectsList = null;
        boolean isIncompletePresentInSchema = false;

        /**
         * This is the block size how much to download in a pass.
         * Set from the page size in prepare(), 1000 when that is below 1.
         */
        int _blockSize;

        /**
         * Creates the iterator and sets the member variables.
         *
         * @param schema
         *            this determines the the attributes to be pulled back for
         *            the resource.
         * @param filter
         *            filter used to fetch the objects; when null, objects
         *            are downloaded block by block.
         * @param objectType
         *            type of the object e.g. Users, Group etc.
         * @param ops
         *            other options required.
         * @param containers
         *            not used by this class.
         */
        public SMIterator(Schema schema, Filter filter, String objectType, Map<String, Object> ops, List<String> containers) {
            super(schema);

            this._filter = filter;
            this._options = ops;
            this._objectType = objectType;

            this.incompleteObjectsList = new ArrayList<String>();
            // Incomplete-object tracking in next() happens only when the schema defines an
            // "isIncomplete" attribute and debug logging is on.
            this.isIncompletePresentInSchema = (getSchema().getAttributeDefinition("isIncomplete") != null);
        }

        /*
         * (non-Javadoc)
         *
         * @see branobex.connector.AbstractObjectIterator#prepare()
         */
        public void prepare() throws ConnectorException {
            // page size is the number of records to pull in a single call
            _blockSize = SMConnector.this.getIntAttribute("pageSize");
            // A page size of zero or less, or an unset one, falls back to 1000 records per
            // download.
            if (_blockSize < 1) {
                _blockSize = 1000;
            }

            try {
                _smWrapper = getSMWrapper(null);
            } catch (GeneralException e) {
                // Lets the exception handler inspect the failure before it is wrapped. Any
                // exception it throws takes the place of the wrapped ConnectorException.
                SMExceptionHandler.checkException(e);
                throw new ConnectorException(e);
            }

            // Permission counting is a debug aid. It runs only for "ACF2 - Full" applications and
            // for account, group or role aggregation.
            if (log.isDebugEnabled() && getApplication().getType().equalsIgnoreCase("ACF2 - Full") &&
                    (_objectType.equalsIgnoreCase("account") ||
                    _objectType.equalsIgnoreCase("group") ||
                    _objectType.equalsIgnoreCase("role"))) {
                List<AttributeDefinition> attrDefs = getSchema().getAttributes();
                if (attrDefs != null) {
                    for (AttributeDefinition attr : attrDefs) {
                        String name = attr.getName();
                        if (name.equals("AccountDirectPermissions") ||
                                name.equals("AccountIndirectPermissions") ||
                                name.equals("GroupDirectPermissions") ||
                                name.equals("RoleDirectPermissions") ||
                                name.equals("AccountRoleDirectPermissions") ||
                                name.equals("AccountRoleIndirectPermissions")) {

                            // One matching attribute is enough to turn counting on, so the scan
                            // stops at the first hit.
                            preparePermissionsLog = true;
                            break;
                        }
                    }
                }
            }
        }

        public boolean hasNext() {
            boolean next = false;
            // Loops until the current iterator has an element or there is nothing left to fetch. A
            // fetched but empty list sends control around again instead of returning false early.
            while (_iterator == null || (! (next = _iterator.hasNext()))) {
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("Getting next record.");
                    }
                    // A filter means one fetch only. The first pass loads every match. The next
                    // pass, reached once that list is used up or empty, clears the iterator and
                    // ends the iteration.
                    if (_filter != null) {
                        if (_iterator == null) {
                            List<Map<String, Object>> list = null;
                            try {
                                list = getObjectUsingFilter(_objectType, _filter, null);
                            } catch (ObjectNotFoundException e) {
                                // no matching object
                                next = false;
                                // No matching object is an empty result, not an error, so
                                // hasNext() returns false.
                                break;
                            }
                            _iterator = list.iterator();
                        } else {
                            // the filtered records are consumed, nothing more to fetch
                            _iterator = null;
                        }
                    } else {
                        // Paged mode: a null result here, from an empty or null block, ends the
                        // iteration.
                        _iterator = getNextBlockOfRecords();
                    }
                    if (_iterator != null) {
                        continue;
                    }
                    else if(log.isDebugEnabled())
                    {
                        log.debug("ran out of records.");
                    }
                } catch (Exception e) {
                    // Fetch failures reach the caller as unchecked exceptions, since hasNext()
                    // cannot throw checked ones.
                    throw new RuntimeException(e);
                }

                break;
            }
            return next;
        }

        public ResourceObject next() {
            // Build the resource object for the next record
            Map<String, Object> nextRecord = _iterator.next();
            Schema schema = getSchema();
            if (log.isDebugEnabled() && isIncompletePresentInSchema) {
                if (SMCommon.isObjectIncomplete(nextRecord)) {
                    // Keys the list by the schema's identity attribute, so a record with no
                    // identity value adds a null entry.
                    incompleteObjectsList.add((String) nextRecord.get(schema.getIdentityAttribute()));
                }
            }
            ResourceObject robj = null;
            // A ConnectorException from building is only printed. The null result then surfaces as
            // NoSuchElementException.
            try {
                robj = buildResourceObjectFromMap(schema, nextRecord, _smWrapper.m_objConnectSM.disableOnePhaseAggregation);
            } catch (ConnectorException e) {
                e.printStackTrace();
            }
            if (robj == null)
                throw new NoSuchElementException();

            if (preparePermissionsLog) {
                calculatePermissions(robj);
            }
            return robj;
        }

        private void calculatePermissions(ResourceObject robj) {
            int permissionsCount = 0;
            Object permissions = null;
            // The type is compared case-sensitively here, unlike in prepare(). A type that matches
            // none of the three leaves permissions null and counts nothing.
            if (_objectType.equals("account")) {
                permissions = robj.get("AccountDirectPermissions");
                Object indirectPermissions = robj.get("AccountIndirectPermissions");
                if (indirectPermissions != null && indirectPermissions instanceof List<?>) {
                    // The size of the list is the count. A value that is not a List is not counted
                    // at all.
                    permissionsCount = ((List<?>)indirectPermissions).size();
                    totalAccountIndirectPermissions += permissionsCount;
                    // The strict comparison keeps the first object with the top count. For counts
                    // 3, 5, 5 the maximum is 5, held by the second object.
                    if (permissionsCount > maxIndirectPermissionsUser) {
                        maxIndirectPermissionsUser = permissionsCount;
                        userOrGroupWithMaxIndirectPermissions = (String)robj.get("USER_ID");
                    }
                }

                calculateAccRolePermissionData(robj);
            }
            else if (_objectType.equals("group")) {
                permissions = robj.get("GroupDirectPermissions");
            }
            else if (_objectType.equals("role")) {
                permissions = robj.get("RoleDirectPermissions");
            }

            if (permissions != null && permissions instanceof List<?>) {
                permissionsCount = ((List<?>)permissions).size();
                // Despite its name, this total also accumulates role direct permissions when
                // iterating roles.
                totalAccountOrGroupDirectPermissions += permissionsCount;
                if (permissionsCount > maxDirectPermissionsUserOrGroup) {
                    maxDirectPermissionsUserOrGroup = permissionsCount;
                    // Only one of the three object types fills this slot per iterator, so the
                    // holder is named by that type's identity attribute.
                    if (_objectType.equals("account")) {
                        userOrGroupWithMaxDirectPermissions = (String)robj.get("USER_ID");
                    }
                    else if (_objectType.equals("group")) {
                        userOrGroupWithMaxDirectPermissions = (String)robj.get("GROUP_ID");
                    }
                    else if (_objectType.equals("role")) {
                        userOrGroupWithMaxDirectPermissions = (String)robj.get("RoleName");
                    }
                }
            }
        }

        /**
         * This function calculates the total number of direct, indirect
         * permissions of an account role for the identity that is currently building
         * and compares it with earlier calculated results to find the maximum
         * permissions for a user so far.
         *
         * @param userObj The resource object which has the identity details.
         */
        private void calculateAccRolePermissionData(ResourceObject userObj) {
            Object directPermissions = userObj.get("AccountRoleDirectPermissions");
            int permissionsCount = 0;
            if (directPermissions != null && directPermissions instanceof List<?>) {
                permissionsCount = ((List<?>)directPermissions).size();
                totalAccountRoleDirectPermissions += permissionsCount;
                if (permissionsCount > maxRoleDirectPermissionsUser) {
                    maxRoleDirectPermissionsUser = permissionsCount;
                    userWithMaxRoleDirectPermissions = (String)userObj.get("USER_ID");
                }
            }
            Object indirectPermissions = userObj.get("AccountRoleIndirectPermissions");
            if (indirectPermissions != null && indirectPermissions instanceof List<?>) {
                // permissionsCount is reused from the direct count. It is overwritten before use,
                // so the two counts never mix.
                permissionsCount = ((List<?>)indirectPermissions).size();
                totalAccountRoleIndirectPermissions += permissionsCount;
                if (permissionsCount > maxRoleIndirectPermissionsUser) {
                    maxRoleIndirectPermissionsUser = permissionsCount;
                    userWithMaxRoleIndirectPermissions = (String)userObj.get("USER_ID");
                }
            }
        }

        /**
         * This function prints the log of maximum number of permissions aggregated
         * for an identity along with the count of all the permissions aggregated so
         * far.
         */
        private void printLog() {
            // The thread id lets concurrent aggregations be told apart in the log.
            long ThreadId = Thread.currentThread().getId();
            StringBuilder logStr = new StringBuilder();
            logStr.append("ThreadId: ").append(ThreadId)
                .append(" Application: ").append(getApplication().getName())
                .append(" (").append(_objectType).append(").")
                .append(" Total Direct permissions aggregated: ")
                .append(totalAccountOrGroupDirectPermissions);

            // Account totals also cover indirect and account-role permissions. Group and role logs
            // report only direct maxima.
            if (_objectType.equals("account")) {
                logStr.append(" Total Indirect permissions aggregated: ")
                .append(totalAccountIndirectPermissions);

                logStr.append("\nUser with maximum Direct permissions: ")
                    .append(userOrGroupWithMaxDirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxDirectPermissionsUserOrGroup);
                logStr.append("\nUser with maximum Indirect permissions: ")
                    .append(userOrGroupWithMaxIndirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxIndirectPermissionsUser);

                logStr.append("\nTotal account role direct permissions aggregated: ")
                    .append(totalAccountRoleDirectPermissions);
                logStr.append("\nUser with maximum role direct permissions: ")
                    .append(userWithMaxRoleDirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxRoleDirectPermissionsUser);
                logStr.append("\nTotal account role indirect permissions aggregated: ")
                    .append(totalAccountRoleIndirectPermissions);
                logStr.append("\nUser with maximum role indirect permissions: ")
                    .append(userWithMaxRoleIndirectPermissions).append(". ")
                    .append("Total permissions: ")
                    .append(maxRoleIndirectPermissionsUser);
            }
            else if (_objectType.equals("group")) {
                logStr.append("\nGroup with maximum Direct permissions: ")
                .append(userOrGroupWithMaxDirectPermissions).append(". ")
                .append("Total permissions: ")
                .append(maxDirectPermissionsUserOrGroup);
            }
            else if (_objectType.equals("role")) {
                logStr.append("\nRole with maximum Direct permissions: ")
                .append(userOrGroupWithMaxDirectPermissions).append(". ")
                .append("Total permissions: ")
                .append(maxDirectPermissionsUserOrGroup);
            }
            log.debug(logStr.toString());
        }

        private Iterator<Map<String, Object>> getNextBlockOfRecords() throws ConnectorException {
            try {
                List<Map<String, Object>> list = _smWrapper.download(_objectType, _blockSize, this.getSchema(), getApplication());
                // A null or empty block ends paged iteration, because hasNext() stops on a null
                // iterator.
                if (Util.size(list) > 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("records.size: " + list.size());
                    }
                    _iterator = list.iterator();
                } else {
                    _iterator = null;
                }
            } catch (Exception e) {
                _iterator = null;
                if (log.isErrorEnabled()) {
                    log.error("ThreadId: " + Thread.currentThread().getId()
                            + " Error while iterating. " + e.getMessage(), e);
                }
                // The handler sees the raw exception before it is rethrown as unchecked.
                SMExceptionHandler.checkException(e);
                throw new RuntimeException("Error while iterating. " + e.toString(), e);
            }

            return _iterator;
        }

        public void close() {
            _iterator = null;
            // Both download-end calls run before any summary logging.
            _smWrapper.downLoadEndAgent();
            _smWrapper.downLoadEnd();
            if (preparePermissionsLog) {
                printLog();
            }
            // The list fills only under debug logging with an isIncomplete schema attribute, so in
            // all other cases this block is skipped.
            if (!Util.isEmpty(incompleteObjectsList)) {
                log.debug("ThreadId: " + Thread.currentThread().getId() +
                        " Application: " + getApplication().getName() +
                        " (" + _objectType + ") Total incomplete objects received: " +
                        incompleteObjectsList.size()
                        + ". Incomplete objects: " + incompleteObjectsList.toString());
            }
        }
    }

}
