package eldevan.connector.workday.requests;

import java.util.Map;

/**
 * A worker iterator that can hand over every worker it collected, keyed by worker id
 * (or null where it collects none).
 */
public interface WorkDayRequestor {

	Map<String, Map<String, Object>> getAllWorkers();
}
