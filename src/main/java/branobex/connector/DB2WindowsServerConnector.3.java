package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.util.JDBCUtil;
import branobex.object.Permission;
import branobex.tools.Message;

@SuppressWarnings("unchecked")
public class DB2WindowsServerConnector extends JDBCConnector {
    /**
     * The log object for this class.
     */
    private static Log _log = LogFactory
            .getLog(DB2WindowsServerConnector.class);

    private StringBuilder _getTablePermsQuery;

    private StringBuilder _getViewPermsQuery;

    private StringBuilder _getDbPermsQuery;

    private StringBuilder _getSchemaPermsQuery;

    private StringBuilder _getPackPermsQuery;

    private StringBuilder _getIndexPermsQuery;

    private HashMap<String, String> _permissionsTarget;

    private static String singleQuote;


    /**
     * Collects direct permissions of group across several object types, appending in the order
     * called. Any failure, including unchecked ones, is rethrown as a ConnectorException with a
     * localized message.
     */
    private List<Permission> getDirectPermissions(String group, Connection con) throws ConnectorException {
        List<Permission> toReturn = new ArrayList<Permission>();

        String op = "Get";
        try {
            // The per-object lookups below read the _get...Query builders, so this call comes
            // first.
            this.db2PermissionsQuery();
            this.tablePerms(toReturn, op, group, con);
            this.schemaPerms(toReturn, op, group, con);
            this.indexPerms(toReturn, op, group, con);
            this.tableSpacePerms(toReturn, op, group, con);
            this.packagePerms(toReturn, op, group, con);
            this.methodPerms(toReturn, op, group, con);
            this.functionPerms(toReturn, op, group, con);
            this.procedurePerms(toReturn, op, group, con);
        } catch (Exception e) {
            throw new ConnectorException(new Message("con_db2_direct_permission_error").getLocalizedMessage(), e);
        }
        return toReturn;
    }

    public void tablePerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {

        PreparedStatement tablePerms = null;
        ResultSet resultTablePerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getTablePermsQuery.toString());
            }
            tablePerms = con.prepareStatement(_getTablePermsQuery.toString());
            // Each permission query takes group as its single bind parameter.
            tablePerms.setString(1, group);

            resultTablePerm = tablePerms.executeQuery();

            // op picks the action. Get collects into toReturn, Add and Set do nothing, and Remove
            // revokes. Any other value also does nothing.
            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultTablePerm, "TABLE", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultTablePerm, "TABLE", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on TABLE for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultTablePerm);
            closeStatement(tablePerms);

            tablePerms = null;
            resultTablePerm = null;
        }
    }

    /**
     * Always revokes database-level privileges, whatever the op. Unlike the per-object methods, it
     * rethrows every SQLException.
     */
    public void dbPerms(Connection con, String group) throws SQLException {

        PreparedStatement dbPerms = null;
        ResultSet resultDbPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getDbPermsQuery.toString());
            }
            dbPerms = con.prepareStatement(_getDbPermsQuery.toString());
            dbPerms.setString(1, group);

            resultDbPerm = dbPerms.executeQuery();
            this.removeAllDirectPermission(resultDbPerm, "DATABASE", group, con);

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping permission on database for object " + group);
            }
            throw new SQLException(e);
        } finally {
            closeResult(resultDbPerm);
            closeStatement(dbPerms);

            dbPerms = null;
            resultDbPerm = null;
        }

    }

    /**
     * Revokes from the user every privilege flagged G or Y in each row of res. It consumes the
     * result set and runs one statement per row.
     */
    private void removeAllDirectPermission(ResultSet res, String type, String group, Connection con) throws SQLException {

        ResultSetMetaData rsmd = res.getMetaData();
        int nbColumn = rsmd.getColumnCount();
        String target;
        String value = "";
        PreparedStatement ps = null;
        StringBuilder grants = new StringBuilder();
        // Each row issues its own REVOKE. A failure stops the remaining rows, and revokes already
        // run are not undone here.
        while (res.next()) {
            // DATABASE revokes name no object, so TARGET is not read. Every other type revokes on
            // "<type> <TARGET>".
            if (type.equalsIgnoreCase("DATABASE")) {
                target = type;
            } else {
                target = type + " " + res.getString("TARGET");
            }
            grants = new StringBuilder();
            // Column 1 is never scanned. Columns 2 through nbColumn are read as flags, and only
            // "G" or "Y" (any case) adds that column to the REVOKE list.
            for (int i = 2; i < nbColumn + 1; i++) {

                if (res.getString(i).equalsIgnoreCase("G") || res.getString(i).equalsIgnoreCase("Y")) {
                    if (rsmd.getColumnName(i) != null) {
                        if (type.equalsIgnoreCase("DATABASE")) {
                            // For DATABASE rows the column name is looked up in _permissionsTarget
                            // to get the privilege text. Other types use the column name as it
                            // stands.
                            value = JDBCUtil.useQuoteForScripts(_permissionsTarget.get(rsmd.getColumnName(i)), "\"", singleQuote, false);
                            grants.append(value);
                            grants.append(" , ");
                        } else {
                            value = JDBCUtil.useQuoteForScripts(rsmd.getColumnName(i), "\"", singleQuote, false);
                            grants.append(value);
                            grants.append(" , ");
                        }

                    }

                }
            }
            // Strips the last comma of the trailing " , ", so "A , B , " becomes "A , B  ". A row
            // must set at least one column to G or Y; with none, lastIndexOf returns -1 and
            // deleteCharAt throws StringIndexOutOfBoundsException.
            grants.deleteCharAt(grants.lastIndexOf(","));

            try {
                target = JDBCUtil.useQuoteForScripts(target, "\"", singleQuote, false);
                // group goes through wrapInputInDoubleQuotes, and target and the grant names go
                // through useQuoteForScripts, before being joined into the statement text.
                String query = " REVOKE " + grants.toString() + " ON " + target + " FROM USER " + wrapInputInDoubleQuotes(group, false) + " ";

                if (_log.isDebugEnabled()) {
                    _log.debug(query);
                }
                ps = con.prepareCall(query);
                ps.execute();
            } catch (SQLException e) {
                throw new SQLException(e);
            } finally {
                closeStatement(ps);
                ps = null;
            }
        }

    }

    /**
     * Adds one Permission per G or Y column in each row. For example, TARGET "S.T" with column X =
     * "G" under type TABLE gives rights "X : GRANT " on target "TABLE S.T", with the trailing
     * space kept. Column 1 is skipped here too.
     */
    public void processResultSet(ResultSet res, String tagetType, List<Permission> toReturn) throws SQLException {

        Permission p = new Permission();
        ResultSetMetaData rsmd = res.getMetaData();
        int nbColumn = rsmd.getColumnCount();

        while (res.next()) {
            StringBuilder b = new StringBuilder();
            String tar = new String();
            b.append(tagetType);
            b.append(" " + res.getString("TARGET"));
            tar = b.toString();

            // Values other than G or Y add nothing, so a row with no flags contributes no
            // Permission.
            for (int i = 2; i < nbColumn + 1; i++) {
                p = new Permission();
                if (res.getString(i).equalsIgnoreCase("G")) {
                    StringBuilder c = new StringBuilder();
                    c.append(rsmd.getColumnName(i));
                    c.append(" : GRANT ");
                    p.setRights(c.toString());
                    p.setTarget(tar);
                    toReturn.add(p);
                } else if (res.getString(i).equalsIgnoreCase("Y")) {
                    StringBuilder c = new StringBuilder();
                    c.append(rsmd.getColumnName(i));
                    c.append(" : YES ");
                    p.setRights(c.toString());
                    p.setTarget(tar);
                    toReturn.add(p);
                }
            }
        }
    }

    public void schemaPerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {

        PreparedStatement schemaPerms = null;
        ResultSet resultSchemaPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getSchemaPermsQuery.toString());
            }
            schemaPerms = con.prepareStatement(_getSchemaPermsQuery.toString());
            schemaPerms.setString(1, group);

            resultSchemaPerm = schemaPerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultSchemaPerm, "SCHEMA", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultSchemaPerm, "SCHEMA", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on SCHEMA for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultSchemaPerm);
            closeStatement(schemaPerms);

            schemaPerms = null;
            resultSchemaPerm = null;
        }
    }

    public void indexPerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {
        PreparedStatement indexPerms = null;
        ResultSet resultIndexPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getIndexPermsQuery.toString());
            }
            indexPerms = con.prepareStatement(_getIndexPermsQuery.toString());
            indexPerms.setString(1, group);

            resultIndexPerm = indexPerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultIndexPerm, "INDEX", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultIndexPerm, "INDEX", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on INDEX for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultIndexPerm);
            closeStatement(indexPerms);

            indexPerms = null;
            resultIndexPerm = null;
        }
    }

    public void viewPerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {
        PreparedStatement viewPerms = null;
        ResultSet resultViewPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getViewPermsQuery.toString());
            }
            viewPerms = con.prepareStatement(_getViewPermsQuery.toString());
            viewPerms.setString(1, group);

            resultViewPerm = viewPerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultViewPerm, "VIEW", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {

            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultViewPerm, "VIEW", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on VIEW for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultViewPerm);
            closeStatement(viewPerms);
            viewPerms = null;
            resultViewPerm = null;
        }
    }

    public void packagePerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {
        PreparedStatement packagePerms = null;
        ResultSet resultPackPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getPackPermsQuery.toString());
            }
            packagePerms = con.prepareStatement(_getPackPermsQuery.toString());
            packagePerms.setString(1, group);

            resultPackPerm = packagePerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultPackPerm, "PACKAGE", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultPackPerm, "PACKAGE", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on PACKAGE for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultPackPerm);
            closeStatement(packagePerms);
            packagePerms = null;
            resultPackPerm = null;
        }

    }

}
