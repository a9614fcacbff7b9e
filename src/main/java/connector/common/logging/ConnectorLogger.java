package connector.common.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger of the connectors, over a commons-logging {@link Log}. Messages may be given as text or
 * as a supplier that is only called when the level is enabled. Every message is passed through
 * the thread's {@link LogContext}, so registered sensitive values never reach the log.
 * {@code diag} writes diagnostic detail (whole requests and responses) at trace level.
 */
public class ConnectorLogger {

    private static final Map<String, ConnectorLogger> LOGGERS = new ConcurrentHashMap<>();

    private final Log log;

    public ConnectorLogger(Class<?> clazz) {
        this(clazz.getName());
    }

    public ConnectorLogger(String name) {
        this.log = LogFactory.getLog(name);
    }

    public static ConnectorLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static ConnectorLogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, ConnectorLogger::new);
    }

    /** @return the commons-logging Log this logger writes to */
    public Log getInnerLogger() {
        return log;
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    private static String text(Object message) {
        Object m = message instanceof Supplier ? ((Supplier<?>) message).get() : message;
        return LogContext.get().mask(String.valueOf(m));
    }

    public void trace(Object message) {
        if (log.isTraceEnabled()) log.trace(text(message));
    }

    public void trace(Object message, Throwable t) {
        if (log.isTraceEnabled()) log.trace(text(message), t);
    }

    public void diag(Supplier<?> message) {
        trace((Object) message);
    }

    public void debug(Object message) {
        if (log.isDebugEnabled()) log.debug(text(message));
    }

    public void debug(Object message, Throwable t) {
        if (log.isDebugEnabled()) log.debug(text(message), t);
    }

    public void debug(Supplier<?> message) {
        debug((Object) message);
    }

    public void info(Object message) {
        if (log.isInfoEnabled()) log.info(text(message));
    }

    public void info(Object message, Throwable t) {
        if (log.isInfoEnabled()) log.info(text(message), t);
    }

    public void info(Supplier<?> message) {
        info((Object) message);
    }

    public void warn(Object message) {
        if (log.isWarnEnabled()) log.warn(text(message));
    }

    public void warn(Object message, Throwable t) {
        if (log.isWarnEnabled()) log.warn(text(message), t);
    }

    public void warn(Supplier<?> message) {
        warn((Object) message);
    }

    public void warn(Supplier<?> message, Throwable t) {
        warn((Object) message, t);
    }

    public void error(Object message) {
        if (log.isErrorEnabled()) log.error(text(message));
    }

    public void error(Object message, Throwable t) {
        if (log.isErrorEnabled()) log.error(text(message), t);
    }

    public void error(Supplier<?> message) {
        error((Object) message);
    }

    public void error(Supplier<?> message, Throwable t) {
        error((Object) message, t);
    }
}
