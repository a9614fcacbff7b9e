package branobex.connector.mssql.serviceimpl;
import connector.common.logging.ConnectorTracingAspect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;

/**
 * This is the SQL Server JDBC connector. The group iterator below reads roles and their
 * permissions, using statements held on the connector that are shared across calls.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector
      
{
    ////////////////////////////////////////////////////////////////////////////
    //
    // Constants 
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private static final Log _log;
    
    // Shared prepared statements used while reading permissions; released when
    // the group iterator is closed.
    private PreparedStatement serverRolePermStmt;
    private PreparedStatement fixedServerRolePermStmt;
    private PreparedStatement dbRolePermStmt;
    private PreparedStatement fixedDBRolePermStmt;
    private PreparedStatement useDBstatement;
   
    /**
     * There is one static descriptor per traced join point, filled by ajc$preClinit. The number in
     * each name is the slot passed to Factory.makeJP, for example closeOpenCursors uses
     * ajc$tjp_19.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
       private static JoinPoint.StaticPart ajc$tjp_0;
       private static JoinPoint.StaticPart ajc$tjp_1;
       private static JoinPoint.StaticPart ajc$tjp_2;
       private static JoinPoint.StaticPart ajc$tjp_3;
       private static JoinPoint.StaticPart ajc$tjp_4;
       private static JoinPoint.StaticPart ajc$tjp_5;
       private static JoinPoint.StaticPart ajc$tjp_6;
       private static JoinPoint.StaticPart ajc$tjp_7;
       private static JoinPoint.StaticPart ajc$tjp_8;
       private static JoinPoint.StaticPart ajc$tjp_9;
       private static JoinPoint.StaticPart ajc$tjp_10;
       private static JoinPoint.StaticPart ajc$tjp_11;
       private static JoinPoint.StaticPart ajc$tjp_12;
       private static JoinPoint.StaticPart ajc$tjp_13;
       private static JoinPoint.StaticPart ajc$tjp_14;
       private static JoinPoint.StaticPart ajc$tjp_15;
       private static JoinPoint.StaticPart ajc$tjp_16;
       private static JoinPoint.StaticPart ajc$tjp_17;
       private static JoinPoint.StaticPart ajc$tjp_18;
       private static JoinPoint.StaticPart ajc$tjp_19;
       private static JoinPoint.StaticPart ajc$tjp_20;
       private static JoinPoint.StaticPart ajc$tjp_21;

    
    ////////////////////////////////////////////////////////////////////////////
    //
    // MSSQLGroupIterator inner class
    //
    ////////////////////////////////////////////////////////////////////////////    

    protected class MssqlGroupIterator extends JDBCConnector.JDBCObjectIterator
    {
        /** The current result set **/
        protected ResultSet _result;
        /** The statement producing the result set **/
        protected PreparedStatement _statement;
        /** The connection **/
        protected Connection _conn;

        /**
         * These static fields shadow the connector's fields of the same names, so the iterator's
         * methods use the iterator's own descriptors.
         */
        private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;
        private static JoinPoint.StaticPart ajc$tjp_2;
        private static JoinPoint.StaticPart ajc$tjp_3;
        private static JoinPoint.StaticPart ajc$tjp_4;
        private static JoinPoint.StaticPart ajc$tjp_5;
        private static JoinPoint.StaticPart ajc$tjp_6;
        private static JoinPoint.StaticPart ajc$tjp_7;
        private static JoinPoint.StaticPart ajc$tjp_8;
        private static JoinPoint.StaticPart ajc$tjp_9;
        private static JoinPoint.StaticPart ajc$tjp_10;
        private static JoinPoint.StaticPart ajc$tjp_11;
        private static JoinPoint.StaticPart ajc$tjp_12;
        private static JoinPoint.StaticPart ajc$tjp_13;
        private static JoinPoint.StaticPart ajc$tjp_14;
        private static JoinPoint.StaticPart ajc$tjp_15;
        private static JoinPoint.StaticPart ajc$tjp_16;
        private static JoinPoint.StaticPart ajc$tjp_17;
        private static JoinPoint.StaticPart ajc$tjp_18;
        private static JoinPoint.StaticPart ajc$tjp_19;
        private static JoinPoint.StaticPart ajc$tjp_20;
        private static JoinPoint.StaticPart ajc$tjp_21;
        
        public void closeOpenCursors()
        {
        	// The join point is built before the try so the throw handler reports against the same
        	// descriptor as the entry trace.
        	JoinPoint tracePoint = Factory.makeJP(ajc$tjp_19, this, this);
            try {
                    // Entry is traced inside the try, so a failure in the tracing aspect itself is
                    // also passed to traceMethodThrow and then rethrown.
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tracePoint);
        	// Ensure any open statement and result set are closed, but don't allow
            // exceptions out, just log them.
        	    try
            {
                // Each reference is cleared after closing, so a second call, for example close()
                // after an explicit closeOpenCursors(), skips what is already closed.
                if ( this._statement != null ) {
                    this._statement.close();
                    this._statement = null;
                }
                
                if( _result != null )
                {
                    _result.close();
                    _result = null;
                }
            }
            catch( Exception e )
            {
                // The guard avoids building the message string when error logging is off. Errors
                // are swallowed here, so callers such as close() always go on to release the
                // connection.
                if ( (boolean) _log.isErrorEnabled() ) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
            
                    // The exit result is null because the method is void.
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tracePoint,null);
                    return;
                } catch (Throwable throwable) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tracePoint, throwable);
                    // The original throwable is rethrown unchanged after it is traced, so callers
                    // see the same exception type they would without tracing.
                    throw throwable;
            }
        }

        /**
         * Close this iterator. This will close the underlying open cursors
         * if there are any, close the connection and release the shared
         * permission statements. 
         **/
        @Override
        public void close()
        {
        	JoinPoint tracePoint = Factory.makeJP(ajc$tjp_20, this, this);
            try {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tracePoint);
            
            try {
                // Cursors are closed before the connection. closeOpenCursors never lets its own
                // exceptions out, so the connection close below still runs if a cursor fails to
                // close.
                closeOpenCursors();
                
                // Clearing the field makes a repeated close() skip the connection.
                if( _conn != null ) {
                    _conn.close();
                    _conn = null;
                }
                
                _log.debug("Closing global prepared statement if anything remains open ==> " + 
                        "fixedServerRolePermStmt : " + fixedServerRolePermStmt +
                        " AND serverRolePermStmt : " + serverRolePermStmt +
                        " AND dbRolePermStmt : " + dbRolePermStmt +
                        " AND fixedDBRolePermStmt : " + fixedDBRolePermStmt +
                        " AND useDBstatement : " + useDBstatement );
                
                // These fields belong to the enclosing connector instance, not the iterator.
                // Closing any one iterator releases them for everything else using that connector.
                JDBCUtil.closeStatement(fixedServerRolePermStmt);
                JDBCUtil.closeStatement(serverRolePermStmt);
                JDBCUtil.closeStatement(dbRolePermStmt);
                JDBCUtil.closeStatement(fixedDBRolePermStmt);                
                JDBCUtil.closeStatement(useDBstatement);
            } catch (SQLException e) {
                if ( (boolean) _log.isErrorEnabled() ) {
                    _log.error("Failure closing JDBC connection: " + e.getMessage(), e);
                }
            }
            
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tracePoint,null);
                    return;
                } catch (Throwable throwable) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tracePoint, throwable);
                    throw throwable;
            }
        }


    /**
     * Every trace call in this class goes through this accessor, so all iterators share the single
     * static aspect instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used for tracing.
    private static void ajc$preClinit() {
       // The file name and class given here become the source location shown in trace output for
       // every descriptor built below.
       Factory factory = new Factory("MSSQLServerConnectorV2.java", MssqlGroupIterator.class);
       // The first argument of each signature is a java.lang.reflect.Modifier bit set in decimal,
       // for example "1" public and "2" private. Parameter types, names and declared exceptions
       // are colon-separated lists in matching order.
       ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2:branobex.object.Schema:java.sql.PreparedStatement:java.sql.ResultSet:java.sql.Connection", "arg0:schema:statement:result:con", ""), 3987);
       ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "hasNext", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "boolean"), 3995);
       ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "closeServerRoleGlobalPreparedStmt", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "void"), 4224);
       ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getPermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject", "connection:object", "branobex.connector.ConnectorException", "void"), 4247);
       ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDBRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList", "connection:object:permissionList", "branobex.connector.ConnectorException:java.sql.SQLException", "java.sql.ResultSet"), 4284);
       ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "useDatabaseForPerm", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String:java.sql.Connection:boolean", "dbName:connection:checkIfNewDB", "branobex.connector.ConnectorException", "void"), 4328);
       ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDbFixedRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList:boolean", "connection:object:permissionList:checkIfNewDB", "branobex.connector.ConnectorException", "void"), 4375);
       ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getServerRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList", "connection:object:permissionList", "java.sql.SQLException:branobex.connector.ConnectorException", "java.sql.ResultSet"), 4426);
       ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createQueryDBPerm", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "branobex.object.ResourceObject:java.lang.String", "object:dbname", "", "java.lang.String"), 4447);
       ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setPermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.ResultSet:java.util.ArrayList", "rsUserPerm:permissionList", "java.sql.SQLException", "void"), 4483);
       ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getServerFixedRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList", "connection:object:permissionList", "branobex.connector.ConnectorException", "void"), 4535);
       ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "closeOpenCursors", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "void"), 4561);
       ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "next", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "branobex.object.ResourceObject"), 4013);
       ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "void"), 4578);
       // "8" is the static modifier, since a static initializer has no access modifier.
       ajc$tjp_21 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator"), 0);
       ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroup", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "boolean"), 4028);
       ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroupWithOptimizedQueries", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "boolean"), 4064);
       ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createUnionQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.util.List", "localDBNameList", "", "java.lang.StringBuilder"), 4114);
       ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAllDatabaseRoleQueryForUnion", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String", "dbName", "", "java.lang.String"), 4133);
       ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDatabaseRoleQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String", "dbname", "", "java.lang.String"), 4150);
       ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDatabaseRoles", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String", "dbName", "branobex.connector.ConnectorException", "void"), 4169);
       ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildGroupObjectWithOptimizedQueries", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "branobex.object.Schema:java.sql.ResultSet:java.sql.Connection", "schema:results:conn", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4192);
    }

    // Rethrows any throwable without declaring it.
    private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // T is erased, so this cast is never checked at run time. A checked exception therefore
        // passes through even though no throws clause names it.
        throw (T) thrown;
    }
    }
}
