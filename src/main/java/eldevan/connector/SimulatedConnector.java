/*
 * Simulates a connector for tests, with all behaviour driven by config attributes and plan
 * options. provision records each plan in the shared static _plans list and attaches Result
 * objects to the plan, its requests and their items, using plan options that fall back to config
 * values. iterate replays objects from config or throws a configured error. close advances a
 * watermark, kept either in a config map or in the connector state. configure must run before
 * provision for tracing to take effect.
 */
package eldevan.connector;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

/**
 * Special connector used for testing.
 */
@SuppressWarnings("unchecked")
public class SimulatedConnector extends AbstractConnector {

    /**
     * Config attribute names; most provisioning options are looked up on the plan first and then
     * in config through getOption.
     */
    static public final String ATT_TRACE = "trace";
    static public final String ATT_ITERATION_OBJECTS = "iterationObjects";
    static public final String ATT_ITERATION_ERROR = "iterationError";
    static public final String ATT_SIMULATE_DELTA = "simulateDeltaAggregation";
    static public final String ATT_SIMULATE_CONNECTOR_STATE = "simulateConnectorState";
    
    /**
     * A resultStatus value must exactly match a Result.Status constant name, since getStatus
     * converts it with Enum.valueOf.
     */
    static public final String ATT_RESULT_STATUS = "resultStatus";
    static public final String ATT_RESULT_OBJECT = "resultObject";
    static public final String ATT_RESULT_TOKEN = "resultToken";
    static public final String ATT_PROVISIONING_ERROR = "provisioningError";
    static public final String ATT_PROVISIONING_EXCEPTION = "provisioningException";
    /**
     * Static, so plans from every instance accumulate in one list, created lazily by the first
     * provision call.
     */
    static List<Plan> _plans;        // plans evaluated for testing
    static List<Map> _objects;       // objects managed
    /**
     * Set from the "trace" config attribute when the connector
     * is configured.  If true the connector will dump the plan
     * to stdout before evaluating it, and again prior to returning
     * it with status filled in.
     */
    boolean _trace; 
    
    public SimulatedConnector() {
    }

    public SimulatedConnector(ConnectorConfig config, Log log) {
        super(config, log);
    }

    public void configure(ConnectorConfig config, Log log) {
        super.configure(config, log);
        _trace = config.getBoolean(ATT_TRACE);
    }

    static void println(Object o)
    {
        System.out.println(o);
    }

    public void close() {
        
        // Delta simulation takes precedence over connector-state simulation; with neither flag set
        // close does nothing.
        if (config.getBoolean(ATT_SIMULATE_DELTA)) {
            
            // advance the watermark kept in the deltaAggregationState map
            Map state = (Map)config.getAttribute("deltaAggregationState");
            // The map is created on the first close and stored back in config so later closes keep
            // incrementing the same watermark.
            if (state == null) {
                state = new HashMap();
                config.setAttribute("deltaAggregationState", state);
            }
            // A stored watermark of "4" is read as 4 and written back as the string "5".
            int mark = Util.otoi(state.get("watermark"));
            state.put("watermark", Util.itoa(mark+1));
        }
        else if (config.getBoolean(ATT_SIMULATE_CONNECTOR_STATE)) {
            
            // advance the watermark through the connector state
            int mark = Util.otoi(config.getAttribute("watermark"));
            // The watermark is read from a config attribute but written to the connector state,
            // then persisted by saveConnectorState.
            setConnectorState("watermark", mark+1);
            saveConnectorState();
        }
    }

    public void testConnection() {
    }

    /**
     * Return all features as supported.
     */
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Every Feature constant is reported regardless of objectType.
        return Arrays.asList(Connector.Feature.values());
    }

	public List<String> getSupportedObjectTypes() {
		// Adds "group" to whatever list the base class returns.
		List<String> types = super.getSupportedObjectTypes();
        types.add("group");
		return types;
	}

    @Override
    public Map<String, Object> read(String id)
    throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        Map<String, Object> object = null;
        return object;
    }

    /**
     * Return an iterator over objects to be aggregated.
     * The objects come from the iterationObjects config attribute.
     * If there is an iteration error the exception is thrown.
     */
    public Iterator<Map<String,Object>> iterate(Filter filter)
    throws ConnectorException {

        // The error is checked first, so a configured iterationError wins even when iteration
        // objects are also configured.
        String err = config.getString(ATT_ITERATION_ERROR);
        if (err != null)
            throw new ConnectorException(err);

        List<Map<String,Object>> objects = 
            (List<Map<String,Object>>)config.getAttribute(ATT_ITERATION_OBJECTS);
        // A missing attribute yields an empty iterator rather than null.
        if (objects == null)
            objects = new ArrayList<Map<String,Object>>();
        return objects.iterator();
    }

    /**
     * A plan value overrides the config value; the result is null only when both are absent.
     */
    private String getOption(Plan plan, String name) {
        String option = plan.getString(name);
        if (option == null)
            option = config.getString(name);
        return option;
    }

    /**
     * A null name yields null, meaning no status was specified; an unknown name makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    private Result.Status getStatus(String name) {
        Result.Status status = null;
        if (name != null)
            status = Enum.valueOf(Result.Status.class, name);
        return status;
    }

    public void provision(Plan plan) throws ConnectorException {

        if (_trace) {
            println("SimulatedConnector: evaluating plan");
            println(plan.toJson());
        }

        // The plan is recorded before any simulated exception, so plans that fail are kept too.
        if (_plans == null)
            _plans = new ArrayList();
        _plans.add(plan);

        Result.Status resultStatus;
        Object resultObject;
        String simulatedError;
        String simulatedThrow;
        
        resultStatus = getStatus(getOption(plan, ATT_RESULT_STATUS));
        // Unlike the other options, the default result object comes only from config, not from the
        // plan.
        resultObject = config.getAttribute(ATT_RESULT_OBJECT);
        
        simulatedError = getOption(plan, ATT_PROVISIONING_ERROR);
        simulatedThrow = getOption(plan, ATT_PROVISIONING_EXCEPTION);

        // Throwing here happens before setResult, so a plan that throws carries no Result.
        if (simulatedThrow != null)
            throw new ConnectorException(simulatedThrow);

        // this one method has more Result's than most!
        Result result = new Result();
        plan.setResult(result);

        // A simulated error outranks resultStatus, and in that case no request or item receives a
        // Result.
        if (simulatedError != null) {
            result.setStatus(Result.Status.Failed);
            result.add(simulatedError);
        }
        else {

            // Without a configured status the plan result defaults to Queued.
            if (resultStatus != null)
                result.setStatus(resultStatus);
            else
                result.setStatus(Result.Status.Queued);
            
            // bury results down the tree
            List<Request> requests = plan.getRequests();
            if (requests != null) {
                for ( Request req : requests ) {
                    // A request's own status falls back to the plan-level status; if both are null
                    // the request gets no new Result.
                    Result.Status status = getStatus(req.getString(ATT_RESULT_STATUS));
                    if (status == null)
                        status = resultStatus;
                    if (status != null) {
                        result = new Result();
                        result.setStatus(status);
                        req.setResult(result);
                    }


                    // The request argument overrides the configured result object, which is
                    // attached only when a status was resolved.
                    Object resobj = req.getArgument(ATT_RESULT_OBJECT);
                    if (resobj == null)
                        resobj = resultObject;
                    if (status != null)
                        result.setObject((Map)resobj);

                    List<Item> items = req.getItems();
                    if (items != null) {
                        for (Item item : items) {
                            // Items use only their own resultStatus argument, with no fallback,
                            // and receive their token from the resultToken argument.
                            status = getStatus((String)item.getArgument(ATT_RESULT_STATUS));
                            if (status != null) {
                                result = new Result();
                                result.setStatus(status);
                                item.setResult(result);
                                result.setToken((String)item.getArgument(ATT_RESULT_TOKEN));
                            }
                        }
                    }
                }
            }
        }
        
        // The second dump shows the plan with the results filled in above.
        if (_trace) {
            println("SimulatedConector: result plan");
            println(plan.toJson());
        }
    }
}
