package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.jdbc.JDBCExceptionHandlerService;
import branobex.connector.jdbc.JDBCExceptionOperationTypes;
import branobex.connector.sqlloader.SQLLoaderExceptionHandlerService;
import branobex.connector.sqlloader.SQLLoaderExceptionOperationTypes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 *
 * A connector that supports reading accounts from JDBC databases in various
 * ways.
 *
 *
 */
public class JDBCConnector extends AbstractConnector {

    private static ConnectorLogger log;

    public static String CONNECTOR_SQLLOADER_TYPE;

    private JDBCExceptionHandlerService _jdbcexceptionHandlerService;
    private JDBCExceptionOperationTypes _currOpType;
    private SQLLoaderExceptionHandlerService _sqlloaderexceptionHandlerService;
    private SQLLoaderExceptionOperationTypes _sqlloadercurrOpType;
    private boolean isSQLLoaderConn;

    /**
     * Should we perform a delta aggregation instead of iterating over the entire
     * collection of accounts?
     */
    private boolean _isDeltaAggregation;

    private boolean jdbcExcBucket;

    @Override
    public void testConfiguration()
            throws ConnectionFailedException, ConnectorException {

        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        if (CONNECTOR_SQLLOADER_TYPE.equals(getApplication().getType())) {
            isSQLLoaderConn = true;
        }

        _currOpType = JDBCExceptionOperationTypes.TESTCONNECTION;
        _sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.TESTCONNECTION;

        Connection connection = null;
        ResultSet result = null;

        /* Procedure Variables */
        CallableStatement stmt = null;
        PreparedStatement statement = null;

        try {
            connection = getConnection(getSchema("account"), null);

            String query = getTestConnSQL(getSchema("account", false));
            boolean useStoredProc = getBooleanAttribute("useStoredProcedureTestConn");

            if (Util.isNullOrEmpty(query)) {
                query = getIterateSQL(getSchema("account", false), null);
                useStoredProc = getBooleanAttribute("useStoredProcedureSqlStmt");
            }

            result = execute(statement, stmt, connection, query, false,
                    useStoredProc);

            log.info(() -> "Test Connection Successful for Application : "
                    + getApplication().getName());

        } catch (ConnectorException ce) {

            log.error(() -> "Exception in test connection ", ce);

            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);

            ce.printStackTrace(pWriter);
            String strStackTrace = sWriter.toString();

            if ((strStackTrace.indexOf("sql.text") != -1 && !isSQLLoaderConn)
                    || (strStackTrace.contains("java.lang.ClassNotFoundException") && isSQLLoaderConn)) {
                throw new ConnectorException(
                        "Driver is not valid " + ce.getMessage());
            } else {
                handleExceptionBuketing(ce);
            }

        } catch (GeneralException e) {

            log.error(() -> "Error occurred in test connection ", e);
            handleExceptionBuketing(e);

        } finally {

            closeStatement(statement);
            closeResult(result);
            closeConnection(connection);
            closeStatement(stmt);
        }
    }

    private void handleExceptionBuketing(Exception e) throws ConnectorException {
        if (jdbcExcBucket) {
            _jdbcexceptionHandlerService.handleJDBCException(e, null,
                    _currOpType);
        } else if (isSQLLoaderConn) {
            _sqlloaderexceptionHandlerService
                    .handleSQLLoaderException(e, null, _sqlloadercurrOpType);
        } else
            throw new ConnectorException(e);
    }

    /**
     * Get the SQL to test a connection.
     */
    private String getTestConnSQL(Schema schema) throws ConnectorException {
		return (String) getSchemaConfig(schema, "testConnSQL");
	}

    /**
     * Gets the SQL used to fetch a single object by identity from the database.
     * @param schema The schema.
     * @param identity The identity to fetch.
     * @return A string containing the SQL.
     * @throws ConnectorException
     */
    protected String getDeltaFetchSQL(Schema schema, String identity) throws ConnectorException {
	String deltaFetchSql = (String) getSchemaConfig(schema, "getDeltaSQL");

	if ( !Util.isNothing(deltaFetchSql) ) {
	    Map vars = getAttributes();
	    if ( vars == null ) {
		vars = new HashMap<>();
	    }

	    // Double single quotes so the identity stays inside the SQL literal.
	    vars.put("identity", identity == null ? null : identity.replace("'", "''"));
	    deltaFetchSql = Util.expandVariables(deltaFetchSql, vars);
	    
	} else {
	    deltaFetchSql = getIterateSQL(schema, null);

	    if ( !Util.isNothing(deltaFetchSql) ) {
		// Blank out semicolons, such as a trailing one.
		deltaFetchSql = deltaFetchSql.replace(';', ' ');
		// Double single quotes so the identity stays inside the SQL literal.
		String quotedIdentity = identity == null ? null : identity.replace("'", "''");
		if ( deltaFetchSql.contains("where") || deltaFetchSql.contains("WHERE") ) {
		    deltaFetchSql += " and " + schema.getIdentityAttribute() + " = '" + quotedIdentity + "'";
		} else {
		    deltaFetchSql += " where " + schema.getIdentityAttribute() + " = '" + quotedIdentity + "'";
		}
	    }
	}
	return deltaFetchSql;
    }

    /**
     * Gets the SQL used to fetch a single object by identity from the database.
     *
     * @param schema The schema.
     * @param identity The identity to fetch.
     *
     * @return A string containing the SQL.
     */
    protected String getFetchSQL(Schema schema, String identity) throws ConnectorException {
        String fetchSql = (String) getSchemaConfig(schema, "getObjectSQL");
        if (fetchSql == null) {
            fetchSql = getDefaultFetchSQL(schema, identity);
        } else {
            Map vars = getAttributes();
            if (vars == null) {
                vars = new HashMap<>();
            }

            // Double single quotes so the identity stays inside the SQL literal.
            vars.put("identity", identity == null ? null : identity.replace("'", "''"));

            fetchSql = Util.expandVariables(fetchSql, vars);
        }
        return fetchSql;
    }

    protected String getDefaultFetchSQL(Schema schema, String identity) {
        List attrNames = schema.getAttributeInternalOrNames();
        String csvList = Util.listToCsv(attrNames);
        if (csvList == null) {
            csvList = "*";
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(csvList);
        sql.append(" from ");
        sql.append(schema.getNativeObjectType());
        sql.append(" where ");
        sql.append(schema.getIdentityAttribute());
        sql.append("='");
        // Double single quotes so the identity stays inside the SQL literal.
        sql.append(identity == null ? null : identity.replace("'", "''"));
        sql.append("'");

        return sql.toString();

    }

    @Override
    public ResourceObject getObject(String objectType, String identity,
            Map<String, Object> options) throws SchemaNotDefinedException,
            ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        Connection connection = null;

        Schema schema = getSchema(objectType);

        ResourceObject object = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String queryIterate = null;
        /* Procedure Variables */
        CallableStatement stmt = null;
        boolean useStoredProc = false;

        try {
            connection = getConnection(schema, options);
            if (_isDeltaAggregation) {
                queryIterate = getDeltaFetchSQL(schema, identity);
                useStoredProc = Util
                        .otob(getSchemaConfig(schema, "useStoredProcedureDelta"));
            } else {
                queryIterate = getFetchSQL(schema, identity);
                useStoredProc = Util.otob(
                        getSchemaConfig(schema, "useStoredProcedureGetObject"));
            }

            // warn when no get object sql is defined
            final String getObjectQuery = (String) getSchemaConfig(schema, "getObjectSQL");
            if (getObjectQuery == null || getObjectQuery.trim().isEmpty()) {
                log.warn(() -> "There is no GetObject Query found for identity [" + identity + "]");
            }

            result = execute(statement, stmt, connection, queryIterate, false,
                    useStoredProc);

            if (result == null) {
                throw new ObjectNotFoundException(
                        "Error while executing sql:" + queryIterate.toString());
            } else {
                object = assembleObject(schema, result, connection,
                        new HashMap<String, Object>(), null);

                if (object == null) {
                    if (!_isDeltaAggregation) {
                        throw new ObjectNotFoundException(
                                "Object not found:" + queryIterate.toString());
                    }
                }
            }
        } catch (GeneralException e) {
            log.error(() -> "Exception in getObject method ", e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeResult(result);
            closeConnection(connection);
            closeStatement(stmt);
        }
        return object;
    }
}
