/*
 * Checks which ConnectorException JDBCExceptionHandlerService.handleJDBCException throws for a
 * given failure and operation type, and which detailed-error key it carries. Some failures are
 * real: JDBCUtil.getConnection is made to fail against an in-memory H2 database, a missing driver
 * class or a closed SQL Server port. Others are SQLExceptions written with vendor text. The handle
 * helper requires the handler to throw and returns what it threw, so each test inspects only that
 * result. Cases cover vendor codes and texts, the operation type, and input that already is a
 * ConnectorException.
 */
package branobex.connector.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.util.JDBCUtil;
import branobex.tools.GeneralException;

/** How JDBCExceptionHandlerService turns a failure of the JDBC connector into a ConnectorException. */
class JDBCExceptionHandlerServiceTest {

    /**
     * JUnit 5 makes a new test-class instance for each test method by default, so each test gets
     * its own handler.
     */
    final JDBCExceptionHandlerService handler = new JDBCExceptionHandlerService();

    ConnectorException handle(Exception ex, JDBCExceptionOperationTypes opType) {
        // assertThrows fails the test if the handler returns normally. Its type argument lets any
        // subclass through, which is why the tests compare getClass() exactly.
        return assertThrows(ConnectorException.class, () -> handler.handleJDBCException(ex, "jdoe", opType));
    }

    /**
     * Holds the four keys JDBCUtil.getConnection is given here: driverClass, url, user and
     * password.
     */
    static Map<String, Object> connectionMap(String driverClass, String url, String user, String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("driverClass", driverClass);
        map.put("url", url);
        map.put("user", user);
        map.put("password", password);
        return map;
    }

    static GeneralException connectFailure(Map<String, Object> map) {
        // The failure returned here carries the driver's own message, which the handler then has
        // to classify.
        return assertThrows(GeneralException.class, () -> JDBCUtil.getConnection(map));
    }

    @Test
    void wrongPasswordOfAGenericDatabaseGivesTheDefaultErrorWithTheDriversText() throws Exception {
        // A named H2 in-memory database lives only while a connection to it is open. The outer try
        // keeps the first connection, opened with "right", alive so the second attempt with
        // "wrong" meets the same database and user.
        String url = "jdbc:h2:mem:jdbcA_handler";
        try (Connection open = JDBCUtil.getConnection(connectionMap("org.h2.Driver", url, "sa", "right"))) {
            GeneralException ge = connectFailure(connectionMap("org.h2.Driver", url, "sa", "wrong"));
            ConnectorException ce = handle(ge, JDBCExceptionOperationTypes.TESTCONNECTION);
            // For this H2 failure the expected result is the plain default: the exact base class,
            // the original as cause, and the driver's text in the message.
            assertEquals(ConnectorException.class, ce.getClass());
            assertSame(ge, ce.getCause());
            assertEquals("con_jdbc_exception_default_error", ce.getDetailedError().getKey());
            assertTrue(ce.getMessage().contains("Wrong user name or password"), ce.getMessage());
        }
    }

    @Test
    void missingDriverIsAConfigurationError() {
        GeneralException ge = connectFailure(connectionMap("no.such.Driver", "jdbc:none:x", "u", "p"));
        // The class can't be loaded, so no server is reached. The loop checks that both operation
        // types give the same configuration error and key.
        for (JDBCExceptionOperationTypes op : new JDBCExceptionOperationTypes[] {
                JDBCExceptionOperationTypes.TESTCONNECTION, JDBCExceptionOperationTypes.ITERATE }) {
            ConnectorException ce = handle(ge, op);
            assertEquals(InvalidConfigurationException.class, ce.getClass());
            assertEquals("con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound",
                    ce.getDetailedError().getKey());
        }
    }

    @Test
    void vendorErrorsGoToThatVendorsRules() {
        // Oracle: a wrong password (ORA-01017) is a configuration error
        ConnectorException ora = handle(new GeneralException(new SQLException("ORA-01017: invalid username/password; logon denied")),
                JDBCExceptionOperationTypes.TESTCONNECTION);
        assertEquals(InvalidConfigurationException.class, ora.getClass());
        assertEquals("con_test_conf_oracle_invalidconfig_exception_01017_error", ora.getDetailedError().getKey());
        // Sybase: 01ZZZ is an expired password
        ConnectorException syb = handle(new SQLException("01ZZZ: The login's password has expired."),
                JDBCExceptionOperationTypes.TESTCONNECTION);
        // Here the SQLException is passed bare rather than wrapped in GeneralException, so the
        // handler must accept both forms.
        assertEquals(ExpiredPasswordException.class, syb.getClass());
        // Oracle's unreachable listener, named by the driver's text
        ConnectorException net = handle(new SQLException("IO Error: The Network Adapter could not establish the connection"),
                JDBCExceptionOperationTypes.ITERATE);
        // Under ITERATE the network text is expected to give a connection failure whose suggestion
        // key points at the network settings.
        assertEquals(ConnectionFailedException.class, net.getClass());
        assertEquals("con_test_conf_jdbc_invalidconfig_exception_network_suggestion", net.getPossibleSuggestion().getKey());
    }

    @Test
    void aSybaseFailureOfAnAggregationWithAnUnlistedCodeStillFailsIt() {
        // JZ006 is given both in the text and as the SQLState. It has no listed rule of its own,
        // yet the expected key is the Sybase default for aggregation rather than the generic
        // default.
        SQLException down = new SQLException("JZ006: Caught IOException: Connection refused", "JZ006");
        ConnectorException ce = handle(new GeneralException(down), JDBCExceptionOperationTypes.ITERATE);
        assertEquals(ConnectorException.class, ce.getClass());
        assertEquals("con_sybase_aggregation_default_exception", ce.getDetailedError().getKey());
    }

    @Test
    void sqlServerOutOfReachIsAConnectionFailure() {
        // Port 1 on the loopback address is expected to refuse. loginTimeout=2 bounds the wait,
        // and encrypt=false keeps TLS setup out of the failure. The expected key names SQLState
        // 08S01.
        GeneralException ge = connectFailure(connectionMap("com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "jdbc:sqlserver://127.0.0.1:1;loginTimeout=2;encrypt=false", "sa", "p"));
        ConnectorException ce = handle(ge, JDBCExceptionOperationTypes.TESTCONNECTION);
        assertEquals(ConnectionFailedException.class, ce.getClass());
        assertEquals("test_conf_mssql_invalidconfig_0_08S01_error", ce.getDetailedError().getKey());
    }

    @Test
    void classifiedErrorsPassAndOtherOperationsGetTheDefault() {
        // An already classified exception is not reclassified: the handler throws a new base-class
        // ConnectorException with the original as its cause.
        InvalidConfigurationException classified = new InvalidConfigurationException();
        classified.setDetailedError("some_key");
        ConnectorException passed = handle(classified, JDBCExceptionOperationTypes.TESTCONNECTION);
        assertEquals(ConnectorException.class, passed.getClass());
        assertSame(classified, passed.getCause());

        // UNKNOWN is not a connect or iterate operation, so even the Oracle 01017 code gets only
        // the Oracle default key, not the configuration error that TESTCONNECTION gives.
        ConnectorException other = handle(new SQLException("ORA-01017"), JDBCExceptionOperationTypes.UNKNOWN);
        assertEquals(ConnectorException.class, other.getClass());
        assertEquals("con_oracle_exception_default_error", other.getDetailedError().getKey());
    }
}
