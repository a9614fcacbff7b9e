package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * The Class OracleDBConnector.
 */
public class OracleDBConnector extends JDBCConnector
{

    /** The bLog enabled. */
    private boolean bLogEnabled;

    /** The table holding the object privileges of users. */
    public static String USER_PRIV_TABLE;

    /** The table holding the privileges of roles. */
    public static String ROLE_PRIV_TABLE;

    /** The table holding the column privileges of users. */
    public static String USER_COL_PRIV_TABLE;

    /** The table holding the roles granted to an object. */
    public static String OBJECT_ROLE_TABLE;

    /** The logger. */
    private static Log log;

    /** The name of the authentication type column. */
    public String AUTHENTICATION_TYPE;

    /** The iiQCustomAttributeList */
    public List<String> iiqCustomAttributeList;

    private void populateAdminprivileges(ResultSet rs, List<String> admRightsList) throws SQLException {
        String rights[] = { "SYSDBA", "SYSOPER", "SYSASM" };

        String skip = "TRUE";
        String priv = null;

        for (String aPriv : rights) {
            // Each of the three names must be a column of rs. A null value is skipped and only the
            // exact string "TRUE" counts, so "true" is not added.
            priv = rs.getString(aPriv);
            if (priv != null)
                if (priv.equals(skip))
                    admRightsList.add(aPriv); // populate with only TRUE values
        }

    }

    /**
     * parseJdbcUrl- for the accounts schema or group schema
     * 
     * @param config_url
     *            the JDBC connection url
     * @return the last url segment followed by the third last one, or null
     */
    private String parseJdbcUrl(String config_url)
    {
        if (bLogEnabled) {
            enterFunction("parseJdbcUrl");
        }

        String str = null;
        String str1 = null;
        String target = null;
        String arrayStr[] = new String[4];

        // With a null url the array keeps its four null entries, so both parts stay null and null
        // is returned.
        if (config_url != null) {
            arrayStr = config_url.split(":");
        }
        if (arrayStr != null) {
            int count = arrayStr.length;
            // For "jdbc:oracle:thin:@dbhost:1521:ORCL" the six segments give "ORCL" and "@dbhost",
            // so target is "ORCL@dbhost". The url must have at least three colon-separated
            // segments.
            str = arrayStr[count - 1];// last segment of the url
            str1 = arrayStr[count - 3];// third segment from the end

        }

        if (str != null && str1 != null)
            target = str + str1;
        if (bLogEnabled) {
            log.debug("target:" + target);

        }
        if (bLogEnabled) {
            exitFunction("parseJdbcUrl");
        }

        return target;

    }

    /**
     * Builds the column names to be returned from the database
     * 
     * @param sch
     *            the sch
     * @param options
     *            the options
     * @param conn
     *            the conn
     * @return the column names as CSV, or null if there are none
     * @throws ConnectorException
     *             the connector exception
     */
    private String buildColumnNames(Schema sch, Map<String, Object> options, Connection conn) throws ConnectorException
    {
        String tabName = null;
        List<String> c = null;
        PreparedStatement pstmt = null;
        List<String> attributesToRetrieve = null;
        attributesToRetrieve = getAttributesToRetrieve(sch.getObjectType(), options);
        boolean authTypeFlag = true;

        if (attributesToRetrieve != null) {

            // Remove ROLES and SYSTEM_PRIVILEGES from the list of attributes
            if (attributesToRetrieve.contains("ROLES")) {
                attributesToRetrieve.remove("ROLES");
            }

            if (attributesToRetrieve.contains("SYSTEM_PRIVILEGES")) {
                attributesToRetrieve.remove("SYSTEM_PRIVILEGES");
            }
            // check that the column exists before keeping it
            if (attributesToRetrieve.contains(AUTHENTICATION_TYPE)) {
                authTypeFlag = checkIfColumnPresent(conn, AUTHENTICATION_TYPE, "DBA_USERS");
                // When the column is absent it is dropped, so it does not fail the missing-column
                // check below.
                if (authTypeFlag == false) {
                    if (log.isDebugEnabled())
                        log.debug("AUTHENTICATION_TYPE Column does not exists in Oracle Database");
                    attributesToRetrieve.remove(AUTHENTICATION_TYPE);
                }
            }

            // Custom Attribute list handling
            if (iiqCustomAttributeList != null) {
                // Custom attributes are not read from the table, so they are removed before
                // matching to keep them out of the missing-column check.
                for (String custAttrName : iiqCustomAttributeList) {
                    if (attributesToRetrieve.contains(custAttrName)) {
                        attributesToRetrieve.remove(custAttrName);
                        if (log.isDebugEnabled())
                            log.debug("Skipped the custom Attribute " + custAttrName + " from CSV list");
                    }
                }

            }

            if (sch.getObjectType().equals("account"))
                tabName = "DBA_USERS";
            else if (sch.getObjectType().equals("group"))
                tabName = "DBA_ROLES";

            try {
                c = getColumnNameFromTable(conn, pstmt, tabName, attributesToRetrieve);
            }
            catch (SQLException e) {
                throw new ConnectorException(e);
            }

            // LAST_LOGIN is appended to the query as a formatted TO_CHAR expression later
            if (sch.getObjectType().equalsIgnoreCase("account") && sch.getAttributeNames().contains("LAST_LOGIN")) {
                // getColumnNameFromTable never matches LAST_LOGIN, so it is removed here to keep
                // it from being reported as a missing column.
                if (attributesToRetrieve.contains("LAST_LOGIN")) {
                    attributesToRetrieve.remove("LAST_LOGIN");
                }
            }

            // Any name still left here matched no column of the table, because
            // getColumnNameFromTable removes each name it finds. Every removal above must
            // therefore run before this check, or the request fails with a missing-column error.
            if (attributesToRetrieve.isEmpty() == false)
                throw new ConnectorException("The column " + attributesToRetrieve.toString() + " does not exist");

        }
        String str = null;
        // null is returned when nothing matched, and the callers then select "*".
        if (!Util.isEmpty(c)) {
            str = Util.listToCsv(c);
        }
        return str;
    }

    private List<String> getColumnNameFromTable(Connection conn, PreparedStatement pstmt, String tabName, List<String> columnList)
            throws SQLException, ConnectorException
    {
        // query returns no rows, only the column metadata is used
        String sql = "SELECT * FROM " + tabName + " where 1<>1";
        // Reassigning pstmt changes only this parameter; the caller's variable keeps its old
        // value.
        pstmt = getStatement(conn, sql);
        ResultSet rs = executeStatement(pstmt, false);
        List<String> fCLValues = new ArrayList<String>();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        int numberOfColumns = rsMetaData.getColumnCount();

        for (int i = 1; i <= numberOfColumns; i++) {
            // Names are compared case-sensitively against the metadata, so requested names must
            // match the spelling the database reports.
            String cName = rsMetaData.getColumnName(i);
            // LAST_LOGIN stays out of the plain column list and stays in columnList, because the
            // callers add it separately as a formatted to_char expression.
            if (!cName.equals("LAST_LOGIN"))
                if (columnList.contains(cName)) {
                    columnList.remove(cName);
                    fCLValues.add(rsMetaData.getColumnName(i));
                }
        }
        return fCLValues;
    }

    /**
     * Prepares a SQL to fetch an object
     * 
     * @param sch
     *            the sch
     * @param id
     *            the identity
     * @param options
     *            the options
     * @param conn
     *            the conn
     * @return the string
     * @throws ConnectorException
     *             the connector exception
     */
    private String fetchObjectSQL(Schema sch, String id, Map<String, Object> options, Connection conn) throws ConnectorException
    {

        boolean identityAtrCol = false;
        String identityAttribute = null;
        String tableName = null;
        identityAttribute = sch.getIdentityAttribute();
        if (sch.getObjectType().equalsIgnoreCase("account"))
            tableName = "DBA_USERS";
        else if (sch.getObjectType().equalsIgnoreCase("group"))
            tableName = "DBA_ROLES";

        // The identity column is checked first because it is used unquoted in the where clause. A
        // missing column ends the call before any SQL is built.
        identityAtrCol = checkIfColumnPresent(conn, identityAttribute, tableName);
        if (!identityAtrCol) {
            throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_identityattr_exist_error", identityAttribute, null).toString());

        }
        String str = buildColumnNames(sch, options, conn);
        // When no requested name matched a column, every column of the table is selected.
        if (str == null)
            str = "*";
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(str);

        if (tableName.equals("DBA_USERS")) {
            if (sch.getAttributeNames().contains("LAST_LOGIN")) {
                // The to_char mask keeps fractional seconds, AM/PM and the time zone region in the
                // returned text. The alias keeps the attribute name LAST_LOGIN.
                sql.append(", " + "to_char(" + "LAST_LOGIN" + ", 'MM/DD/YYYY HH24:MI:SS.FF AM TZR')" + " AS LAST_LOGIN " + "");
            }
        }

        sql.append(" from ");
        sql.append(tableName);
        sql.append(" where ");
        sql.append(identityAttribute);
        sql.append("=?");

        if (bLogEnabled) {
            log.debug("The sql query is " + sql.toString());
            exitFunction("fetchObjectSQL");
        }
        return sql.toString();
    }

    /**
     * Returns sql to retrieve the object privileges from DBA table
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String getObjectPrivilegesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("getObjectPrivilegesSQL");
        }
        obj.getObjectType();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("TABLE_NAME");
        sql.append(",");
        sql.append("PRIVILEGE");
        sql.append(",");
        sql.append("OWNER");
        sql.append(" from ");
        // This always reads USER_PRIV_TABLE, whatever the object type, and binds the grantee to
        // the single placeholder.
        String table = USER_PRIV_TABLE;
        sql.append(table);
        sql.append(" where ");
        sql.append("GRANTEE").append("=?");

        if (bLogEnabled) {
            exitFunction("getObjectPrivilegesSQL");
        }
        return sql.toString();

    }

    /**
     * Returns sql to retrieve the column privileges from DBA table.
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String getColumnPrivilegesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("getColumnPrivilegesSQL");
        }
        String objectType = obj.getObjectType();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("TABLE_NAME");
        sql.append(",");
        sql.append("COLUMN_NAME");
        sql.append(",");
        sql.append("PRIVILEGE");
        sql.append(" from ");
        String table = USER_COL_PRIV_TABLE;
        // For accounts the userColumnPrivTable attribute, when set, replaces USER_COL_PRIV_TABLE.
        // For groups the rolePrivTable attribute replaces ROLE_PRIV_TABLE.
        if (objectType.compareTo("account") == 0) {
            String override = getStringAttribute("userColumnPrivTable");
            if (override != null)
                table = override;
        }
        else if (objectType.compareTo("group") == 0) {
            table = ROLE_PRIV_TABLE;
            String override = getStringAttribute("rolePrivTable");
            if (override != null)
                table = override;
        }
        sql.append(table);
        sql.append(" where ");
        if (objectType.compareTo("account") == 0) {
            sql.append("GRANTEE");
        }
        else if (objectType.compareTo("group") == 0) {
            sql.append("ROLE");
        }
        sql.append("=");
        sql.append("'");
        String objName = null;
        if (getObjectName(obj) != null) {
            // The name is inlined as a string literal, so its apostrophes are doubled first: A'B
            // ends up as 'A''B'.
            objName = ObjectWithAposTrophie(getObjectName(obj));

        }
        sql.append(objName);
        sql.append("'");

        if (bLogEnabled) {
            exitFunction("getColumnPrivilegesSQL");
        }
        return sql.toString();

    }

    /**
     * Returns sql to retrieve the system privileges from DBA table
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String getSystemPrivilegesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("getSystemPrivilegesSQL");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("PRIVILEGE");
        sql.append(", ");
        sql.append("ADMIN_OPTION");
        sql.append(" from ");
        // The table is fixed here, and the grantee is bound as the only parameter.
        sql.append("SYS.DBA_SYS_PRIVS");
        sql.append(" where ");
        sql.append("GRANTEE");
        sql.append("=?");

        if (bLogEnabled) {
            exitFunction("getSystemPrivilegesSQL");
        }
        return sql.toString();
    }

    /**
     * Doubles the double quotes in a name.
     * 
     * @param name
     *            the name
     * @return the escaped name
     */
    public String ObjectWithDoubleQuotes(String name)
    {
        if (bLogEnabled) {
            enterFunction("ObjectWithDoubleQuotes");
        }

        // Each double quote becomes two, so a"b becomes a""b, the form used inside a quoted
        // identifier. name must not be null.
        String nameModified = name.replace("\"", "\"\"");

        if (bLogEnabled) {
            exitFunction("ObjectWithDoubleQuotes");
        }

        return nameModified;

    }

    /**
     * Doubles the apostrophes in a name for use in a SQL string literal.
     * 
     * @param name
     *            the name
     * @return the escaped name
     */
    public String ObjectWithAposTrophie(String name)
    {
        if (bLogEnabled) {
            enterFunction("ObjectWithAposTrophie");
        }

        String nameModified = null;

        if (name.contains("'")) {
            // Each apostrophe becomes two, so A'B becomes A''B. name must not be null.
            nameModified = name.replace("'", "''");
            if (bLogEnabled) {
                exitFunction("ObjectWithAposTrophie");
            }

            return nameModified;
        }
        else {
            if (bLogEnabled) {
                exitFunction("ObjectWithAposTrophie");
            }
            return name;

        }

    }

    // ////// Logging Methods //////////////

    /**
     * Enter function.
     * 
     * @param name
     *            the name
     */
    public void enterFunction(String name)
    {
        // This logs at debug level without checking bLogEnabled, so callers test the flag first.
        log.debug("Entering function ********* " + name + " ************* ");

    }

    /**
     * Exit function.
     * 
     * @param name
     *            the name
     */
    public void exitFunction(String name)
    {

        log.debug("Exitting function ********* " + name + " ************* ");

    }

    /**
     * Write exception in log.
     * 
     * @param t
     *            the throwable
     */
    public void writeExceptionInLog(Throwable t)
    {

        log.debug("Exception : ", t);
        log.debug("Message : " + t.getMessage());

    }

    /**
     * Roles sql.
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String rolesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("rolesSQL");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("GRANTED_ROLE");
        sql.append(", ");
        sql.append("ADMIN_OPTION");
        sql.append(" from ");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(" where ");
        sql.append("GRANTEE");
        sql.append("=?");
        if (bLogEnabled) {
            exitFunction("rolesSQL");
        }
        return sql.toString();
    }

    /**
     * Iterate objects sql.
     * 
     * @param schema
     *            the schema
     * @param filter
     *            the filter
     * @param options
     *            the options
     * @param conn
     *            the conn
     * @return the string
     * @throws ConnectorException
     *             the connector exception
     */
    private String iterateObjectsSQL(Schema schema, Filter filter, Map<String, Object> options, Connection conn) throws ConnectorException
    {

        if (bLogEnabled) {
            enterFunction("iterateObjectsSQL");
        }
        StringBuffer sql = new StringBuffer();

        String objectType = schema.getObjectType();
        String str = buildColumnNames(schema, options, conn);

        if (str == null)
            str = "*";
        // With a non-null filter, or an object type other than account or group, nothing is
        // appended and an empty string is returned.
        if (filter == null) {
            if (objectType.equalsIgnoreCase("account")) {
                sql.append("select ");

                sql.append(str);

                if (schema.getAttributeNames().contains("LAST_LOGIN")) {
                    sql.append(", " + "to_char(" + "LAST_LOGIN" + ", 'MM/DD/YYYY HH24:MI:SS.FF AM TZR')" + " AS LAST_LOGIN " + "");
                }

                sql.append(" from ");
                sql.append("DBA_USERS");
                // Rows come back in name order, starting after the bound value, so a caller can
                // page through by binding the last name it has seen.
                sql.append(" where username > ?");
                sql.append(" order by " + "username");

            }
            else if (objectType.equalsIgnoreCase("group")) {
                sql.append("select ");
                sql.append(str);
                sql.append(" from ");
                sql.append("DBA_ROLES");
                sql.append(" where ");
                sql.append("role > ?");
                sql.append(" order by " + "role");

            }
        }
        if (bLogEnabled) {
            log.debug("The final sql query is " + sql.toString());
            exitFunction("iterateObjectsSQL");
        }
        return sql.toString();
    }

}
