package connector.common;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.logging.log4j.util.Supplier;

import connector.common.logging.ConnectorLogger;

/**
 * Logging through the ConnectorLogger of a class, either statically (the class is the first
 * argument) or through an instance made for the class. Messages are {@link MessageFormat}
 * patterns ("{0}", with '' for a quote) filled with the given parameters; an instance takes its
 * parameters as suppliers, called only when the level is enabled. Without parameters the message
 * is written as given. Entering and exiting are traced at trace level.
 */
public class LoggingUtil {

    private final ConnectorLogger log;
    /** When set, the instance's debug messages are written at info level. */
    private final boolean troubleshoot;

    public LoggingUtil(Class<?> clazz) {
        this(clazz, false);
    }

    public LoggingUtil(Class<?> clazz, boolean troubleshoot) {
        this.log = ConnectorLogger.getLogger(clazz);
        this.troubleshoot = troubleshoot;
    }

    public void trace(String message, Supplier<?>... params) {
        if (log.isTraceEnabled()) {
            log.trace(format(message, values(params)));
        }
    }

    public void debug(String message, Supplier<?>... params) {
        if (troubleshoot) {
            info(message, params);
        } else if (log.isDebugEnabled()) {
            log.debug(format(message, values(params)));
        }
    }

    public void debug(Supplier<?> message) {
        if (troubleshoot) {
            log.info(plain(message));
        } else {
            log.debug(plain(message));
        }
    }

    public void info(String message, Supplier<?>... params) {
        if (log.isInfoEnabled()) {
            log.info(format(message, values(params)));
        }
    }

    public void info(Supplier<?> message) {
        log.info(plain(message));
    }

    public void warn(String message, Supplier<?>... params) {
        log.warn(() -> format(message, values(params)));
    }

    public void warn(Supplier<?> message) {
        log.warn(plain(message));
    }

    public void error(Supplier<?> message) {
        log.error(plain(message));
    }

    public void error(Supplier<?> message, Throwable t) {
        log.error(plain(message), t);
    }

    /** @return the log4j supplier as the java.util.function.Supplier that ConnectorLogger takes */
    private static java.util.function.Supplier<Object> plain(Supplier<?> message) {
        return () -> message == null ? null : message.get();
    }

    private static Object[] values(Supplier<?>[] params) {
        if (params == null) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i] == null ? null : params[i].get();
        }
        return values;
    }

    public static void entering(Class<?> clazz, String method, Object... params) {
        ConnectorLogger log = ConnectorLogger.getLogger(clazz);
        if (log.isTraceEnabled()) {
            log.trace("Entering " + method + "(" + join(params) + ")");
        }
    }

    /**
     * Traces the exit of a method: the values are the method's parameters (often given as one
     * array) followed by its result.
     */
    public static void exiting(Class<?> clazz, String method, Object... values) {
        ConnectorLogger log = ConnectorLogger.getLogger(clazz);
        if (log.isTraceEnabled()) {
            Object[] v = values == null ? new Object[] {null} : values;
            Object[] params = Arrays.copyOf(v, Math.max(0, v.length - 1));
            Object result = v.length > 0 ? v[v.length - 1] : null;
            if (params.length == 1 && params[0] instanceof Object[]) {
                params = (Object[]) params[0];
            }
            log.trace("Exiting " + method + "(" + join(params) + ") = " + show(result));
        }
    }

    public static void trace(Class<?> clazz, String message, Object... params) {
        ConnectorLogger log = ConnectorLogger.getLogger(clazz);
        if (log.isTraceEnabled()) {
            log.trace(format(message, params), thrown(params));
        }
    }

    public static void debug(Class<?> clazz, String message, Object... params) {
        ConnectorLogger log = ConnectorLogger.getLogger(clazz);
        if (log.isDebugEnabled()) {
            log.debug(format(message, params), thrown(params));
        }
    }

    public static void info(Class<?> clazz, String message, Object... params) {
        ConnectorLogger log = ConnectorLogger.getLogger(clazz);
        if (log.isInfoEnabled()) {
            log.info(format(message, params), thrown(params));
        }
    }

    public static void warn(Class<?> clazz, String message, Object... params) {
        ConnectorLogger.getLogger(clazz).warn(() -> format(message, params), thrown(params));
    }

    /** A Throwable given as the last parameter is also logged with its stack trace. */
    public static void error(Class<?> clazz, String message, Object... params) {
        ConnectorLogger.getLogger(clazz).error(() -> format(message, params), thrown(params));
    }

    public static void error(Class<?> clazz, String message, Object[] params, Throwable t) {
        ConnectorLogger.getLogger(clazz).error(() -> format(message, params), t);
    }

    /** @return the last parameter when it is a Throwable */
    private static Throwable thrown(Object[] params) {
        if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) {
            return (Throwable) params[params.length - 1];
        }
        return null;
    }

    private static String format(String message, Object[] params) {
        if (message == null || params == null || params.length == 0) {
            return message;
        }
        Object[] shown = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            shown[i] = show(params[i]);
        }
        try {
            return MessageFormat.format(message, shown);
        } catch (IllegalArgumentException e) {
            return message + " " + Arrays.toString(shown);
        }
    }

    private static String join(Object[] params) {
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(show(params[i]));
        }
        return sb.toString();
    }

    /** Arrays are written element by element; everything else as text, so numbers keep no grouping. */
    private static String show(Object o) {
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        return String.valueOf(o);
    }
}
