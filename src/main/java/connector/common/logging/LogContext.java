package connector.common.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logging state of the current thread: the sensitive values (passwords, tokens, secrets) that
 * ConnectorLogger masks in every message it writes. Threads started from a thread share its
 * context, so a value registered before work is handed to a worker thread stays masked there.
 */
public class LogContext {

    /** Text written in place of a sensitive value. */
    private static final String MASK = "****";

    private static final InheritableThreadLocal<LogContext> CONTEXT = new InheritableThreadLocal<LogContext>() {
        @Override
        protected LogContext initialValue() {
            return new LogContext();
        }
    };

    private final Set<String> sensitive = ConcurrentHashMap.newKeySet();

    /** @return the context of the current thread */
    public static LogContext get() {
        return CONTEXT.get();
    }

    /** @return the live set of values masked in log messages */
    public Set<String> sensitive() {
        return sensitive;
    }

    /**
     * Registers a value to be masked in log messages. A map registers its values and a collection
     * its elements; null and empty values are ignored.
     */
    public static void addSensitiveValue(Object value) {
        get().add(value);
    }

    private void add(Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Map) {
            for (Object v : ((Map<?, ?>) value).values()) {
                add(v);
            }
        } else if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                add(v);
            }
        } else {
            String s = value instanceof char[] ? new String((char[]) value) : value.toString();
            if (!s.isEmpty()) {
                sensitive.add(s);
            }
        }
    }

    /** @return the message with every registered sensitive value replaced by {@link #MASK} */
    public String mask(String message) {
        if (message == null || sensitive.isEmpty()) {
            return message;
        }
        String masked = message;
        String[] values = sensitive.toArray(new String[0]);
        Arrays.sort(values, (a, b) -> Integer.compare(b.length(), a.length()));
        for (String value : values) {
            if (masked.contains(value)) {
                masked = masked.replace(value, MASK);
            }
        }
        return masked;
    }
}
