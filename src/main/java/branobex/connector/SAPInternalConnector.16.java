package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.object.ProvisioningPlan;

/**
 * Wraps JCo table, structure and function calls for the SAP connector. The retry counters and the
 * date formatter are instance fields that every call changes.
 */
public class SAPInternalConnector extends AbstractConnector
{
    /**
     * The logger
     */
    private static Log log;

    /**
     * Selects the CUA role format, which prefixes the subsystem and uses backslash separators.
     */
    public boolean _isCUASystem;
    public boolean _skipInactiveRoles;
    /**
     * Compared against role validity dates; it must be yyyy-MM-dd whenever _skipInactiveRoles is
     * set.
     */
    public String _aggrDate;

    private long retryInterval;
    private int retryCount;
    /**
     * Incremented on every retry; the shown code never resets it.
     */
    private int currentRetryCount;

    private DateFormat serverDateFormatter;

    /**
     * Gets the values of a column from the specified table.
     *
     * @param function The function.
     * @param tableKey The table name.
     * @param rowKey1  The column whose values are collected.
     * @param rowKey2  The filter column; when set, only rows with an empty filter value are collected.
     * @param rowKey3  The first column appended to a filtered value.
     * @param rowKey4  The second column appended to a filtered value.
     * @param rowKey5  Not used.
     * @return A list of column values.
     * @throws ConnectorException If an error occurs processing this.
     */
    public List<String> getColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2, String rowKey3, String rowKey4, String rowKey5)
            throws ConnectorException {
        List<String> columnValues;
        columnValues = new ArrayList();
        JCoTable table = getTable(function, tableKey);
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            String val = Util.getString(table.getString(rowKey1));
            if (Util.isNotNullOrEmpty(val)) {
                // skip if we already have the value
                if (!columnValues.contains(val)) {
                    if (Util.isNotNullOrEmpty(rowKey2)) {
                        String filterValue = Util.getString(table.getString(rowKey2));
                        if (Util.isNullOrEmpty(filterValue)) {
                            // A filtered row is stored as "value#col3#col4", for example "R1#A#B",
                            // and only when the filter column is empty.
                            columnValues.add(val + "#" + Util.getString(table.getString(rowKey3))
                                    + "#" + Util.getString(table.getString(rowKey4)));
                        }
                    } else {
                        columnValues.add(val);
                    }
                }
            }
        }
        return columnValues;
    }

    /**
     * Get Direct Roles for a Role Object and a Filter Value for 'Org Flag'
     *
     * @param function  The JCoFunction
     * @param tableKey  The tableKey
     * @param rowKey1   The rowKey1
     * @param orgFlag   The rowkey for Organization Flag
     * @return List String
     * @throws ConnectorException
     */
    public List<String> getDirectRoles(JCoFunction function, String tableKey, String rowKey1, String orgFlag) throws ConnectorException {
        List<String> columnValues = new ArrayList<String>();
        JCoTable table = getTable(function, tableKey);
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            String toDate = Util.getString(table.getString("TO_DAT"));
            String fromDate = Util.getString(table.getString("FROM_DAT"));
            try {
                if (_skipInactiveRoles) {
                    // A new formatter is created for every row and assigned to the shared field.
                    serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    final Date DATE1 = serverDateFormatter.parse(toDate);
                    final Date DATE2 = serverDateFormatter.parse(fromDate);
                    final Date DATE3 = serverDateFormatter.parse(_aggrDate);
                    // Skips a role whose TO_DAT is before the aggregation date or whose FROM_DAT
                    // is after it. All three values must be yyyy-MM-dd; if any fails to parse, the
                    // exception is only logged and the row is kept.
                    if (DATE1.compareTo(DATE3) < 0 || DATE2.compareTo(DATE3) > 0) {
                        continue;
                    }
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception occured while parsing date for getting role : " + e);
                }
            }
            String val = Util.getString(table.getString(rowKey1));
            if (Util.isNotNullOrEmpty(val) && !columnValues.contains(val)) {
                // Nothing is collected when orgFlag is empty. Otherwise only rows with an empty
                // flag column are kept, and duplicates by value are dropped.
                if (Util.isNotNullOrEmpty(orgFlag)) {
                    String orgFlagValue = Util.getString(table.getString(orgFlag));
                    if (Util.isNullOrEmpty(orgFlagValue)) {
                        columnValues.add(val);
                    }
                }
            }
        }

        return columnValues;
    }

    /**
     * Gets the Role Details for all the Assigned Roles of an Account.
     *
     * @param function The function.
     * @param tableKey The table name.
     * @param options  The options.
     * @return A list of column values.
     * @throws ConnectorException If an error occurs processing this.
     */
    public List<String> getRoleDetails(JCoFunction function, String tableKey, Map<String, Object> options) throws ConnectorException {
        List<String> columnValues = new ArrayList<String>();
        String server = null;
        String toDate = null;
        String fromDate = null;
        JCoTable table = getTable(function, tableKey);
        if (table == null) {
            throw new ConnectorException("Unable to find table[" + tableKey + "]");
        }
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            StringBuilder roleDetails = new StringBuilder();
            if (_isCUASystem) {
                server = Util.getString(table.getString("SUBSYSTEM"));
                if (Util.isNotNullOrEmpty(server)) {
                    roleDetails.append(server);
                    roleDetails.append("\\");
                }
            }
            String val = Util.getString(table.getString("AGR_NAME"));
            if (Util.isNotNullOrEmpty(val)) {
                roleDetails.append(val);
                toDate = Util.getString(table.getString("TO_DAT"));
                fromDate = Util.getString(table.getString("FROM_DAT"));

                // The validity-date filter is applied only when no "Roles" option is given. A
                // failed date parse is logged and the row is still kept.
                if (Util.isEmpty(options) || !options.containsKey("Roles")) {
                    try {
                        if (_skipInactiveRoles) {
                            serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                            final Date DATE1 = serverDateFormatter.parse(toDate);
                            final Date DATE2 = serverDateFormatter.parse(fromDate);
                            final Date DATE3 = serverDateFormatter.parse(_aggrDate);
                            if (DATE1.compareTo(DATE3) < 0 || DATE2.compareTo(DATE3) > 0) {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("Exception occured while parsing date for getting role : " + val + e);
                        }
                    }
                }

                String filterValue = Util.getString(table.getString("ORG_FLAG"));
                if (Util.isNullOrEmpty(filterValue)) {
                    // Builds "SUBSYSTEM\AGR_NAME\FROM\TO" on a CUA system (without the SUBSYSTEM
                    // prefix when it is empty) and "AGR_NAME#FROM#TO" otherwise. Rows are not
                    // deduplicated.
                    if (_isCUASystem) {
                        roleDetails.append("\\");
                        roleDetails.append(fromDate);
                        roleDetails.append("\\");
                        roleDetails.append(toDate);
                    } else {
                        roleDetails.append("#");
                        roleDetails.append(fromDate);
                        roleDetails.append("#");
                        roleDetails.append(toDate);
                    }
                    columnValues.add(roleDetails.toString());
                }
            }
        }

        return columnValues;
    }

    /**
     * Gets the values of a multiple columns from the specified table.
     *
     * @param function      The function.
     * @param tableKey      The table name.
     * @param rowKey1       The 1st row name.
     * @param rowKey2       The 2nd row name.
     * @param columnValues  The column value.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void getMultiColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2, Map<String, Object> columnValues) throws ConnectorException {

        List<String> listRoles = new ArrayList<String>();
        JCoTable table = getTable(function, tableKey);
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            String val1 = Util.getString(table.getString(rowKey1));
            if (Util.isNotNullOrEmpty(val1)) {
                if (!listRoles.contains(val1)) {
                    String val2 = Util.getString(table.getString(rowKey2));
                    // Only rows whose second column equals "C", ignoring case, count as child
                    // roles. Duplicates are dropped.
                    if (Util.isNotNullOrEmpty(val2) && val2.equalsIgnoreCase("C")) {
                        listRoles.add(val1);
                    }
                }
            }
        }
        // The key is written only when at least one child role is found, so an existing "Child
        // Roles" entry is left untouched otherwise.
        if (!Util.isEmpty(listRoles)) {
            columnValues.put("Child Roles", listRoles);
        }
    }

    /**
     * Format Validation of Partition Statement
     *
     * @param partitionStmt The partitionStmt
     * @return returnPatternMatchStat The returnPatternMatchStat
     * @throws ConnectorException
     */
    public boolean validatePartition(String partitionStmt) throws ConnectorException {
        boolean returnPatternMatchStat = false;
        if (Util.isNotNullOrEmpty(partitionStmt)) {
            if (partitionStmt.length() >= 2) {
                // Drops the last character, measured on the trimmed length, then requires a '-' in
                // the rest: "A-M," keeps "A-M" and passes, while "AB" keeps "A" and throws. Null
                // or empty input returns false without throwing, and any other input either throws
                // or returns true.
                String patternNeeded = partitionStmt.substring(0, partitionStmt.trim().length() - 1).trim();
                if (patternNeeded.contains("-")) {
                    returnPatternMatchStat = true;
                } else {
                    throw new ConnectorException("Partition is not in valid format " + partitionStmt);
                }
            } else {
                throw new ConnectorException("Partition is not in valid format " + partitionStmt);
            }
        }
        return returnPatternMatchStat;
    }

    /**
     * Sets the specified column value in the specified structure.
     *
     * @param function  The function.
     * @param structKey The structure name.
     * @param columnKey The column key.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void setColumnValue(JCoFunction function, String structKey, String columnKey) throws ConnectorException {
        JCoStructure structure = function.getImportParameterList().getStructure(structKey);
        if (structure == null) {
            throw new ConnectorException("Unable to find structure [" + structKey + "]");
        }
        // "X" is the ABAP convention for a set flag.
        structure.setValue(columnKey, "X");
    }


    /**
     * Gets the specified table from the specified function.
     *
     * @param function  The function.
     * @param tableName The table name.
     * @return The table.
     * @throws ConnectorException If an error occurs processing this.
     */
    public JCoTable getTable(JCoFunction function, String tableName) throws ConnectorException {
        JCoTable table;

        try {
            table = function.getTableParameterList().getTable(tableName);
            // table is null if you request table which was not in function metadata
            if (table == null) {
                throw new ConnectorException("Table [" + tableName + "] could not be found.");
            }
        } catch (ConnectorException ce) {
            // Rethrown as is, so the missing-table error is not wrapped a second time by the
            // generic handler below.
            throw ce;
        } catch (Exception e) {
            throw new ConnectorException("Error getting table [" + tableName + "].", e);
        }
        return table;
    }

    /**
     * Gets the specified function.
     *
     * @param destination The destination.
     * @param name        The function name.
     * @return The function.
     * @throws ConnectorException If an error occurs processing this.
     */
    public JCoFunction getFunction(JCoDestination destination, String name) throws ConnectorException {
        JCoFunction function = null;

        try {
            function = destination.getRepository().getFunction(name);
            // reset retry count/interval after a successful call
            retryCount = 3;
            retryInterval = 3L;
        } catch (JCoException e) {
            // A connection reset retries by calling this method again, so each retry adds a stack
            // frame. The retry state is counted in instance fields shared by all calls on this
            // connector.
            if (!retryForConnectionReset(e.getMessage())) {
                throw new ConnectorException("Error getting function [" + name + "]." + e.toString());
            } else {
                log.info("Retrying for method getFunction() due to connection reset. Current retry count is " + currentRetryCount + " and retry interval is " + (retryInterval - 3L) + " second");
                currentRetryCount = currentRetryCount + 1;
                function = getFunction(destination, name);
            }
        }
        // The repository returns null for an unknown function name, so a successful lookup can
        // still end up here.
        if (function == null) {
            throw new ConnectorException("Function [" + name + "] was not found.");
        }
        return function;
    }

    /**
     * Executes the specified function.
     *
     * @param destination The destination.
     * @param function    The function.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void executeFunction(JCoDestination destination, JCoFunction function) throws ConnectorException {
        try {
            function.execute(destination);
            // The counters are reset before checkForExceptions, so an error reported by the
            // function itself still leaves the retry state as after a successful call.
            retryCount = 3;
            retryInterval = 3L;
            checkForExceptions(function);
        } catch (JCoException e) {
            if (!retryForConnectionReset(e.getMessage())) {
                // Only a non-retriable JCo error reaches here, and its group is passed along as a
                // string.
                throw new ConnectorException(e, String.valueOf(e.getGroup()));
            } else {
                log.info("Retrying for method executeFunction() due to connection reset. Current retry count is " + currentRetryCount + " and retry interval is " + (retryInterval - 3L) + " second");
                currentRetryCount = currentRetryCount + 1;
                // The retry re-executes the same function object with the parameters it already
                // holds.
                executeFunction(destination, function);
            }
        }
    }

    /**
     * Executes the specified function.
     *
     * @param destination The destination.
     * @param function    The function.
     * @param req         The request the function is executed for.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void executeFunctionForTable(JCoDestination destination, JCoFunction function, ProvisioningPlan.AbstractRequest req) throws ConnectorException {
        try {
            function.execute(destination);
            retryCount = 3;
            retryInterval = 3L;
            checkForExceptionsInTable(function, req);
        } catch (JCoException e) {
            if (!retryForConnectionReset(e.getMessage())) {
                throw new ConnectorException(e);
            } else {
                log.info("Retrying for method executeFunctionForTable() due to connection reset. Current retry count is " + currentRetryCount + " and retry interval is " + (retryInterval - 3L) + " second");
                currentRetryCount = currentRetryCount + 1;
                executeFunctionForTable(destination, function, req);
            }
        }
    }

    /**
     * Reads the specified SAP table with RFC_READ_TABLE.
     *
     * @return The values of the result table, or null if there are none.
     * @throws ConnectorException If an error occurs processing this.
     */
    public List<String> querySAPTableForLicense(JCoDestination destination, String tableName, List<String> conditions,
                                                Collection<String> fields, String resultName, String delimiter) throws ConnectorException {
        List<String> licenseValueList = null;
        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");
        try {
            readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);
            if (Util.isNotNullOrEmpty(delimiter)) {
                // The delimiter is set only when one is given.
                readTable.getImportParameterList().setValue("DELIMITER", delimiter);
            }

            if (!Util.isEmpty(conditions)) {
                JCoTable optionsTable = getTable(readTable, "OPTIONS");
                for (int i = 0; i < conditions.size(); i++) {
                    String query = conditions.get(i);
                    // Each condition becomes its own OPTIONS row, in list order.
                    optionsTable.appendRow();
                    String fqQuery = null;
                    if (i > 0) {
                        // Every condition after the first is joined with " OR " when its text
                        // contains "IN" anywhere, case-sensitive, and with " AND " otherwise. For
                        // example, ["A = 'x'", "B IN ('y')"] becomes the OPTIONS rows "A = 'x'"
                        // and " OR B IN ('y')".
                        if (query.contains("IN")) {
                            fqQuery = " OR " + query;
                        } else {
                            fqQuery = " AND " + query;
                        }
                    } else {
                        fqQuery = query;
                    }

                    optionsTable.setValue("TEXT", fqQuery);
                }
            }

            if (!Util.isEmpty(fields)) {
                JCoTable fieldsTable = getTable(readTable, "FIELDS");
                for (String field : fields) {
                    fieldsTable.appendRow();
                    fieldsTable.setValue("FIELDNAME", field);
                }
            }

            executeFunction(destination, readTable);

            licenseValueList = getColumnValues(readTable, resultName, "WA");
        } catch (Exception e) {
            // Every failure is rewrapped with the table name appended, including a
            // ConnectorException from getFunction, getTable or executeFunction.
            throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
        }

        // An empty result is returned as null rather than an empty list, so callers must check for
        // null.
        return (Util.isEmpty(licenseValueList)) ? null : licenseValueList;
    }
}
