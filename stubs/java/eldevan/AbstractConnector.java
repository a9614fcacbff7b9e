// Stand-in for the host's open-connector SPI (not in this repo): the base class of open connectors (config, log, object type, connector state, unsupported defaults).
package eldevan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractConnector implements Connector {

    protected ConnectorConfig config;
    protected Log log;
    protected String objectType = OBJECT_TYPE_ACCOUNT;
    /** The schema a subclass works with; subclasses set it. */
    protected Schema schema;

    private ConnectorServices connectorServices;

    // changes to the connector state not yet saved into the configuration
    private Map<String, Object> connectorState = new HashMap<String, Object>();

    public AbstractConnector() {
    }

    public AbstractConnector(ConnectorConfig config, Log log) {
        configure(config, log);
    }

    public void configure(ConnectorConfig config, Log log) {
        this.config = config;
        this.log = log;
    }

    public ConnectorConfig getConfig() {
        return config;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
        // the host hands the connector the schema of the object type it works on
        if (config != null && config.getSchema(objectType) != null)
            schema = config.getSchema(objectType);
    }

    public String getObjectType() {
        return objectType;
    }

    public String getString(String name) {
        return (config != null) ? config.getString(name) : null;
    }

    /** The setting's text; missing or empty is a configuration error. */
    public String getRequiredString(String name) {
        String value = getString(name);
        if (Util.isNullOrEmpty(value))
            throw new InvalidConfigurationException("Required setting '" + name + "' is not set.");
        return value;
    }

    public boolean getBoolean(String name) {
        return (config != null) && config.getBoolean(name);
    }

    /** The default when the setting is missing or not a number. */
    public int getInt(String name, int defaultValue) {
        String value = getString(name);
        try {
            return (value == null) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public ConnectorServices getConnectorServices() {
        return connectorServices;
    }

    /**
     * Notes a value the connector wants kept for its next run; saveConnectorState writes the
     * noted values into the configuration's attributes.
     */
    public void setConnectorState(String name, Object value) {
        connectorState.put(name, value);
    }

    public void saveConnectorState() {
        if (config != null) {
            for (Map.Entry<String, Object> e : connectorState.entrySet())
                config.setAttribute(e.getKey(), e.getValue());
        }
        connectorState.clear();
    }

    /**
     * Account only; subclasses add the others they support. The list is new and mutable.
     */
    public List<String> getSupportedObjectTypes() {
        List<String> types = new ArrayList<String>();
        types.add(OBJECT_TYPE_ACCOUNT);
        return types;
    }

    public List<Feature> getSupportedFeatures(String objectType) {
        return new ArrayList<Feature>();
    }

    public void testConnection() {
        throw new UnsupportedOperationException("testConnection");
    }

    public Schema discoverSchema() {
        throw new UnsupportedOperationException("discoverSchema");
    }

    public Iterator<Map<String, Object>> iterate(Filter filter) {
        throw new UnsupportedOperationException("iterate");
    }

    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> options) {
        throw new UnsupportedOperationException("getIteratorPartitions");
    }

    public Iterator<Map<String, Object>> iterate(Partition partition) {
        throw new UnsupportedOperationException("iterate(Partition)");
    }

    public Map<String, Object> read(String nativeIdentifier) {
        throw new UnsupportedOperationException("read");
    }

    public Result create(String nativeIdentifier, List<Item> items) {
        throw new UnsupportedOperationException("create");
    }

    public Result update(String nativeIdentifier, List<Item> items) {
        throw new UnsupportedOperationException("update");
    }

    public Result delete(String nativeIdentifier, Map<String, Object> options) {
        throw new UnsupportedOperationException("delete");
    }

    public Result enable(String nativeIdentifier, Map<String, Object> options) {
        throw new UnsupportedOperationException("enable");
    }

    public Result disable(String nativeIdentifier, Map<String, Object> options) {
        throw new UnsupportedOperationException("disable");
    }

    public Result unlock(String nativeIdentifier, Map<String, Object> options) {
        throw new UnsupportedOperationException("unlock");
    }

    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
                              Map<String, Object> options) {
        throw new UnsupportedOperationException("setPassword");
    }

    public Map<String, Object> authenticate(String identity, String password) {
        throw new UnsupportedOperationException("authenticate");
    }

    /**
     * Connectors that take a whole plan override this; for the others the host turns the
     * plan's requests into create/update/delete/... calls itself.
     */
    public void provision(Plan plan) {
        throw new UnsupportedOperationException("provision");
    }

    /**
     * The current state of a request that an earlier call left Queued.
     */
    public Result checkStatus(String id) {
        throw new UnsupportedOperationException("checkStatus");
    }

    protected void throwUnsupported(String operation) {
        throw new UnsupportedOperationException(operation);
    }

    /**
     * Whether a failure is one the configuration lists as worth retrying: the message (the
     * exception's when none is given) contains one of the texts of the "retryableErrors"
     * setting (a list, or comma-separated text).
     */
    public boolean shouldRetry(Exception e, String message) {
        String text = (message != null) ? message : (e != null) ? e.getMessage() : null;
        Object errors = (config != null) ? config.getAttribute("retryableErrors") : null;
        if (text == null || errors == null)
            return false;
        List<?> list = (errors instanceof List) ? (List<?>) errors : Arrays.asList(errors.toString().split(","));
        for (Object error : list) {
            if (error != null && !error.toString().trim().isEmpty() && text.contains(error.toString().trim()))
                return true;
        }
        return false;
    }

    /**
     * Carries out the system items of a request that the schema items don't cover: "*password*"
     * (setPassword, the item's "currentPassword" argument as the current one), "*enable*",
     * "*disable*" and "*unlock*" (a false value skips the item), with the request's arguments as
     * options. Null when there are none; else one result with the calls' messages, failed (or
     * retried, or queued) as the first call that was not committed, a thrown error included.
     */
    protected Result doSystemItems(Request req, List<Item> systemItems, String id) {
        if (systemItems == null || systemItems.isEmpty())
            return null;
        Map<String, Object> options = (req.getArguments() != null) ? req.getArguments() : new HashMap<String, Object>();
        Result result = new Result(Result.Status.Committed);
        for (Item item : systemItems) {
            String name = item.getName();
            if (Boolean.FALSE.equals(item.getValue()))
                continue;
            Result r;
            try {
                if ("*password*".equals(name)) {
                    Object current = item.getArgument("currentPassword");
                    r = setPassword(id, (item.getValue() == null) ? null : item.getValue().toString(),
                            (current == null) ? null : current.toString(), null, options);
                } else if ("*enable*".equals(name))
                    r = enable(id, options);
                else if ("*disable*".equals(name))
                    r = disable(id, options);
                else if ("*unlock*".equals(name))
                    r = unlock(id, options);
                else
                    continue;
            } catch (RuntimeException e) {
                r = new Result();
                r.fail(e);
            }
            if (r == null)
                continue;
            result.add(r.getMessages());
            if (r.getStatus() != null && r.getStatus() != Result.Status.Committed && result.getStatus() == Result.Status.Committed)
                result.setStatus(r.getStatus());
        }
        return result;
    }

    /**
     * A failed result whose message (one of them) the configuration lists as retryable (see
     * shouldRetry) becomes Retry.
     */
    protected void setRetryStatus(Result result) {
        if (result == null || !result.isFailed() || result.getMessages() == null)
            return;
        for (String message : result.getMessages()) {
            if (shouldRetry(null, message)) {
                result.setStatus(Result.Status.Retry);
                return;
            }
        }
    }

    /** The options of a request's calls (delete...): a new, changeable map of its arguments. */
    protected Map<String, Object> buildOptions(Request req) {
        Map<String, Object> options = new HashMap<String, Object>();
        if (req != null && req.getArguments() != null)
            options.putAll(req.getArguments());
        return options;
    }

    /** Whether a failure is one the configuration lists as worth retrying (see shouldRetry). */
    protected boolean isExceptionRetryable(Exception e) {
        return shouldRetry(e, null);
    }

    public void close() {
    }

    /** The schema of the object type the connector works on (setObjectType sets it), or null. */
    public Schema getSchema() {
        return schema;
    }

    /**
     * A value as a new, changeable list: null stays null, a collection or an array gives its
     * elements, any other value (text too, unsplit) a one-element list.
     */
    public List<Object> getAsList(Object value) {
        if (value == null)
            return null;
        if (value instanceof java.util.Collection)
            return new ArrayList<Object>((java.util.Collection<?>) value);
        if (value instanceof Object[])
            return new ArrayList<Object>(Arrays.asList((Object[]) value));
        List<Object> list = new ArrayList<Object>();
        list.add(value);
        return list;
    }

    /** As getAsList, with each element's text (a null element stays null). */
    public List<String> getAsStringList(Object value) {
        List<Object> values = getAsList(value);
        if (values == null)
            return null;
        List<String> list = new ArrayList<String>();
        for (Object v : values)
            list.add(v == null ? null : v.toString());
        return list;
    }

    /** A plan's items as a changeable map of attribute name to value (Util.getMapFromItemsList). */
    protected Map<String, Object> itemsToMap(List<Item> items) {
        return Util.getMapFromItemsList(items);
    }
}
