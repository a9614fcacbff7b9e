package connector.common.statisticscollector;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Collects the statistics of one aggregation: time spent per timer category and the counts and
 * values the connector pushes. Each value is written to the connector's log (set with
 * {@link #setConnectorLogObject(Log)}) at debug level as it arrives. Timers are started and
 * stopped per thread; the time of every start/stop pair is added to its category's total.
 */
public class StatisticsCollector {

    public enum TimerCategory {
        OBJECT_TIMER,
        OBJECT_NETWORK_TIMER,
        PRE_AGGREGATION_TIMER,
        PRE_AGGREGATION_NETWORK_TIMER,
        PAGE_TIMER,
        PAGE_NETWORK_TIMER
    }

    public enum Statistics {
        FAILURE
    }

    private final ThreadLocal<Map<TimerCategory, Long>> started = ThreadLocal.withInitial(() -> new EnumMap<>(TimerCategory.class));
    private final Map<TimerCategory, Long> totalMillis = new EnumMap<>(TimerCategory.class);
    private final Map<String, Object> stats = new LinkedHashMap<>();
    private Log log;

    public void setConnectorLogObject(Log log) {
        this.log = log;
    }

    public void start(TimerCategory category) {
        started.get().put(category, System.currentTimeMillis());
    }

    /** Adds the time since the thread's start of the category; a stop without a start is ignored. */
    public void stop(TimerCategory category) {
        Long start = started.get().remove(category);
        if (start == null) {
            return;
        }
        long elapsed = System.currentTimeMillis() - start;
        long total;
        synchronized (this) {
            total = totalMillis.merge(category, elapsed, Long::sum);
        }
        write(category + ": " + elapsed + "ms (total " + total + "ms)");
    }

    public void pushAggregationStatus(Statistics status, String message) {
        put("AGGREGATION STATUS", status + (message == null ? "" : ": " + message));
    }

    public void pushPartitionStats(String partitionName, int count, Map<?, ?> partitionStats, String objectType) {
        put("PARTITION " + partitionName + " (" + objectType + ")", (count < 0 ? "" : count + " ") + partitionStats);
    }

    public void pushObjectWiseStats(String name, int count) {
        put("OBJECT " + name, count);
    }

    public void pushObjectCountStats(String objectType, int count) {
        put("COUNT " + objectType, count);
    }

    public void pushPageStats(String objectType, int count) {
        put("PAGE " + objectType, count);
    }

    public void pushPreAggregationStats(String name, int count) {
        put("PRE AGGREGATION " + name, count);
    }

    public void pushCustomParameterStats(String name, String value) {
        put(name, value);
    }

    private void put(String key, Object value) {
        synchronized (this) {
            stats.put(key, value);
        }
        write(key + ": " + value);
    }

    private void write(String message) {
        if (log != null && log.isDebugEnabled()) {
            log.debug("Statistics - " + message);
        }
    }
}
