/*
 * Checks what SQLLoaderExceptionHandlerService.handleSQLLoaderException throws for SQLExceptions
 * whose text, cause and operation type choose the outcome. Each test looks at the thrown
 * exception's class, detailed-error key and parameters, and suggestion key. The user argument is
 * null in every call.
 */
package branobex.connector.sqlloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

/** How SQLLoaderExceptionHandlerService turns a failure of the SQL loader into a ConnectorException. */
class SQLLoaderExceptionHandlerServiceTest {

    ConnectorException handle(Exception ex, SQLLoaderExceptionOperationTypes opType) {
        // A new service is built per call. The thrown exception comes back typed as
        // ConnectorException whatever its subclass.
        return assertThrows(ConnectorException.class,
                () -> new SQLLoaderExceptionHandlerService().handleSQLLoaderException(ex, null, opType));
    }

    /**
     * Under ITERATE every connection failure shares one detailed key with the parameters operation
     * name and original message. Only the suggestion key tells the cases apart.
     */
    void assertConnectionFailure(String message, String suggestion) {
        Exception ex = new SQLException(message);
        ConnectorException ce = handle(ex, SQLLoaderExceptionOperationTypes.ITERATE);
        assertEquals(ConnectionFailedException.class, ce.getClass(), message);
        assertEquals("con_conf_sqlloader_exception_error", ce.getDetailedError().getKey());
        assertArrayEquals(new Object[] { "ITERATE", message }, ce.getDetailedError().getParameters());
        assertEquals(suggestion, ce.getPossibleSuggestion().getKey(), message);
    }

    @Test
    void dataFileAndLoginProblemsAreConnectionFailures() {
        // a location that can't be reached wins over a login failure in the same text
        assertConnectionFailure("/in/users.csv doesn't exist or can't be accessed (Auth fail)",
                "con_test_conf_sqlloader_invalid_datafile_location_suggestion");
        assertConnectionFailure("Auth fail", "con_test_conf_sqlloader_invalidconfig_exception_wrong_user_password_suggestion");
        // An HTTP 401 in the text counts as a wrong user or password, like "Auth fail".
        assertConnectionFailure("java.io.IOException: Server returned HTTP response code: 401 for URL: https://h/u.csv",
                "con_test_conf_sqlloader_invalidconfig_exception_wrong_user_password_suggestion");
        // A FileNotFoundException for an http location gets its own suggestion, and "Table ...
        // doesn't exist" is treated as a query problem.
        assertConnectionFailure("java.io.FileNotFoundException: http://h/u.csv",
                "con_test_conf_sqlloader_invalid_http_datafile_location_or_sql_suggestion");
        assertConnectionFailure("Table users.csv doesn't exist", "con_test_conf_sqlloader_invalid_sql_query_suggestion");
    }

    @Test
    void anExceptionThatAlreadyCarriesADetailedErrorIsPassedOnAsItIs() {
        ConnectionFailedException failed = new ConnectionFailedException();
        failed.setDetailedError("con_conf_sqlloader_exception_error", "ITERATE", "Auth fail");
        // assertSame shows the same object is rethrown rather than wrapped.
        assertSame(failed, handle(failed, SQLLoaderExceptionOperationTypes.ITERATE));
    }

    @Test
    void otherErrorsGetTheDefaultOfTheirOperation() {
        // a missing .csv without "Table" is not a query error
        ConnectorException csv = handle(new SQLException("users.csv doesn't exist"), SQLLoaderExceptionOperationTypes.TESTCONNECTION);
        // The expected default for TESTCONNECTION here is the exact base class, the default key
        // and no suggestion.
        assertEquals(ConnectorException.class, csv.getClass());
        assertEquals("con_conf_sqlloader_exception_default_error", csv.getDetailedError().getKey());
        assertNull(csv.getPossibleSuggestion());

        // a missing driver class is a configuration error when iterating only
        Exception cnf = new SQLException("no driver", new ClassNotFoundException("x.Driver"));
        assertEquals(InvalidConfigurationException.class, handle(cnf, SQLLoaderExceptionOperationTypes.ITERATE).getClass());

        // Under UNKNOWN the parameters hold only the message, without the operation name the
        // ITERATE case adds.
        ConnectorException unknown = handle(new SQLException("x"), SQLLoaderExceptionOperationTypes.UNKNOWN);
        assertArrayEquals(new Object[] { "x" }, unknown.getDetailedError().getParameters());
    }
}
