/*
 * Simulates a provisioning connector for tests, driven by application attributes, per-plan
 * arguments and static lists that test code fills. Tests load accounts and other objects through
 * the static setters. Aggregation runs through iterateObjects, which picks an object list and
 * wraps it in ObjectIterator, and lookups run through getObject and authenticate. provision
 * records each plan in a static list and writes result statuses onto the plan and its requests
 * rather than applying it anywhere. The lists and the id counter are static, so every instance
 * shares them, and they last until reset or clearAggregationObjects is called.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.GenericRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class TestProvisioningConnector extends AbstractConnector {

    public static final String ATT_TRACE = "trace";
    public static final String ARG_ABSTRACT_REQUEST_RESULT_STATUS = "abstractRequestResultStatus";
    public static final String ARG_GENERIC_REQUEST_RESULT_STATUS = "genericRequestResultStatus";
    public static final String ARG_RESULT_STATUS = "resultStatus";
    public static final String ARG_RESULT_REQUEST_ID = "resultRequestId";
    public static final String ARG_RESULT_OBJECT = "resultObject";        
    public static final String ARG_SIMULATED_ERROR = "simulatedError";
    public static final String ARG_SIMULATED_THROW = "simulatedThrow";
    public static final String ARG_SIMULATE_DELTA = "simulateDeltaAggregation";
    public static final String ARG_ITERATION_ERROR = "iterationError";
    public static final String ARG_ITERATION_OBJECTS = "iterationObjects";
    public static final String ARG_PARTITIONS = "partitions";
    public static final String ARG_ITERATION_DELAY = "iterationDelay";
    public static final String ARG_ASSERT_PASSWORD = "assertPassword";
    public static final String PASS_EXPIRED = "expired";
    public static final String PASS_INVALID = "invalid";
    public static final String PASS_NOT_FOUND = "notfound";
    public static final String ARG_GENERATE_ACCOUNT_IDS = "generateAccountIds";
    private static Log log = LogFactory.getLog(TestProvisioningConnector.class);

    /**
     * Every plan passed to provision, in call order; it stays null until the first provision call
     * and goes back to null on reset.
     */
    static List<ProvisioningPlan> _plans = null;
    
    /**
     * Account objects used for lookups and for account aggregation; iterateObjects may replace
     * this list with the application's configured iteration objects.
     */
    static List<ResourceObject> _objects = null;
    /**
     * Seconds to wait between objects during iteration; when it is non-zero it takes precedence
     * over the application's iterationDelay attribute.
     */
    static int _iterationDelay = 0;
    /**
     * Returned instead of _objects for account iteration only while the application's
     * simulateDeltaAggregation attribute is true.
     */
    static List<ResourceObject> _deltaObjects;    
    // objects of types other than "account", keyed by type
    static Map<String, List<ResourceObject>> _groupObjects;
    /**
     * Counter behind generated native identities; it is pre-incremented, so the first generated id
     * ends in 1.
     */
    static int _idGenerator = 0;

    
    public TestProvisioningConnector(Application app) {
    	super(app);
    }
    
    public TestProvisioningConnector(Application app, String instance) {
    	super(app, instance);
    }
    
    public static void println(Object o) {
        System.out.println(o);
    }
    
    public boolean isTrace() {
        Application app = getApplication();        
        return Util.otob(app.getAttributeValue(ATT_TRACE));
    }

    /**
     * Used for requests whose static type is AbstractRequest: the request's own resultStatus wins,
     * then the abstractRequestResultStatus option from the plan or application; null means neither
     * is set.
     */
    private String getResultStatus(ProvisioningPlan plan, AbstractRequest req) {

        String status = req.getString(ARG_RESULT_STATUS);
        if (status != null) 
            return status;
        return getOption(plan, ARG_ABSTRACT_REQUEST_RESULT_STATUS); 
    }
    
    /**
     * Same lookup as the AbstractRequest overload, but it falls back to the
     * genericRequestResultStatus option instead; overload resolution picks it from the argument's
     * static type.
     */
    private String getResultStatus(ProvisioningPlan plan, GenericRequest req) {

        String status = req.getString(ARG_RESULT_STATUS);
        if ( status != null ) 
            return status; 
        return getOption(plan, ARG_GENERIC_REQUEST_RESULT_STATUS);
    }

    /**
     * Clears the recorded plans and restarts generated ids at 1, but leaves the aggregation lists
     * untouched; clearAggregationObjects handles those.
     */
    public static void reset() { 
        _plans = null;
        _idGenerator = 0;
    }

    public static List<ProvisioningPlan> getProvisions() {
        return _plans;
    }

    public static void setIterationDelay(int seconds) {
        _iterationDelay = seconds;
    }

    public static void clearAggregationObjects() {
        _objects = null;
        _deltaObjects = null;
        _groupObjects = null;
    }
    
    public static void setAggregationObjects(List<ResourceObject> objects) {
        _objects = objects;
    }
    
    public static void setDeltaObjects(List<ResourceObject> objects) {
        _deltaObjects = objects;
    }

    public static void setGroupObjects(Map<String, List<ResourceObject>> objects) {
        _groupObjects = objects;
    }
    
    /** 
     * Look the object up by identity in the set of aggregation objects
     * and add it if that instance is not already there.
     */
    public static void setAggregationObject(ResourceObject obj) {

        // When obj is already the stored instance for its identity, nothing changes. Otherwise any
        // element equal to obj is removed before obj is appended, so repeated calls do not pile up
        // duplicates.
        if ( obj != null ) {
            ResourceObject found = getResourceObject(obj.getIdentity());
            if ( found == null || found != obj ) {
                if ( _objects == null ) {
                    _objects = new ArrayList<ResourceObject>();
                }
                else if ( found != obj ) {
                    // ensure there is only one of it in the list
                    _objects.remove(obj);
                }
                _objects.add(obj);
            }
        }
    } 

    static ResourceObject getResourceObject(String id) {
        return getResourceObject("account", id);
    }

    // Also finds objects of types other than "account"
    static ResourceObject getResourceObject(String type, String id) {
        ResourceObject found = null;
        
        // Accounts are searched in _objects and returned as the stored instance, so callers that
        // change them change the shared list. Every other type is searched in _groupObjects under
        // its type key.
        if ("account".equals(type)) {
            if (_objects != null && id != null) {
                for (ResourceObject obj : _objects ) {
                    if (id.equals(obj.getIdentity())) {
                        found = obj;
                        break;
                    }
                }
            }
        } else {
            //Get the "existing" objects from the groupObjects map
            if (_groupObjects != null && id != null && type != null
                && _groupObjects.get(type) != null) {
                for (ResourceObject obj : _groupObjects.get(type)) {
                    if (id.equals(obj.getIdentity())) {
                        found = obj;
                        break;
                    }
               }
            }
            // For non-account types the caller receives a deep copy; if copying fails, the error
            // is logged and null is returned, as if the object were absent.
            if (found != null) {
                // return a copy rather than the stored object
                try {
                    found = (ResourceObject)found.deepCopy(null);
                } catch(Throwable t) {
                    log.error("Unable to clone ResourceObject");
                    found = null;
                }
            }
        }

        return found;
    }

    /**
     * Plan arguments override application attributes, so one plan can change the outcome for a
     * single call; for example, a plan simulatedError wins over none on the application.
     */
    private String getOption(ProvisioningPlan plan, String name) {
        
        String status = plan.getString(name);
        if (status == null) {
            Application app = getApplication();
            status = app.getStringAttributeValue(name);
        }

        return status;
    }
    
    @Override
    public void testConfiguration() throws ConnectorException {
    }
    
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options)
        throws ConnectorException {

        // A null result, whether from an unknown id, a missing list or a failed copy, becomes
        // ObjectNotFoundException.
        ResourceObject obj = getResourceObject(objectType, identity);
        if (obj == null)
            throw new ObjectNotFoundException();

        return obj;
    }

    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
        throws ConnectorException {

        List<ResourceObject> objects = null;

        Application app = getApplication();
        // A configured iterationError makes iteration fail before any object is read, with that
        // text as the exception message.
        String error = (String)app.getAttributeValue(ARG_ITERATION_ERROR);
        if ( error != null ) 
            throw new ConnectorException(error);

        // Only the partition's own iterationObjects are used here, never the static lists; with no
        // partition the iterator yields nothing, because hasNext returns false for a null list.
        if ( partition != null )
            objects = (List<ResourceObject>)partition.get(ARG_ITERATION_OBJECTS);

        int delay = _iterationDelay;
        if ( delay == 0 ) {
            delay = Util.otoi(app.getAttributeValue(ARG_ITERATION_DELAY));
        }

        return new ObjectIterator(objects, delay);
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String,Object> options)
        throws ConnectorException {

        List<ResourceObject> objects = null;

        Application app = getApplication();
        String error = (String)app.getAttributeValue(ARG_ITERATION_ERROR);
        if ( error != null ) 
            throw new ConnectorException(error);
            
        objects = _objects;

        //if we are running for other objects, such as group, and we have supplied groupObjects, 
        // iterate over the ResourceObjects for that group
        if (!"account".equals(objectType))
        {
            if (_groupObjects != null ) {
                objects = _groupObjects.get(objectType);
            }
         } else {
            if ( Util.otob(app.getAttributeValue(ARG_SIMULATE_DELTA)) && _deltaObjects != null) {
               
                // the filter is not used here
                objects = _deltaObjects;
            }
        }
        
        // objects configured on the application replace the others
        Object o = app.getAttributeValue(ARG_ITERATION_OBJECTS);
        // The filtered copy keeps objects whose type matches and, for account iteration, also
        // objects with no type. It is stored back into _objects, so later getResourceObject
        // lookups see it even when a non-account type was iterated.
        if ( o instanceof List ) {
            List<ResourceObject> objs = (List<ResourceObject>)o;
            objects = new ArrayList<ResourceObject>();
            for ( ResourceObject obj : objs ) {
                if (objectType.equals(obj.getObjectType()) || ("account".equals(objectType) && obj.getObjectType() == null)) {
                    objects.add(obj);
                }
            }
            _objects = objects;
        }
        
        int delay = _iterationDelay;
        if (delay == 0) {
            delay = Util.otoi(app.getAttributeValue(ARG_ITERATION_DELAY));
        }

        return new ObjectIterator(objects, delay);
    }

    private static void sleep(int seconds){
        try {
            // The argument is seconds, converted to milliseconds; an interruption or any other
            // throwable just ends the wait early.
            Thread.sleep(seconds * 1000);
        } catch (Throwable t) { }
    }
    /**
     * Look the account up by identity in the application's iteration objects.
     *
     * If the bootstrap argument is true and no such account exists,
     * a new account object with that identity is returned.
     */
    private ResourceObject getResourceObject(String identity, boolean bootstrap) {

        // Searches the application's iterationObjects attribute, not the static _objects list;
        // identity must be non-null, because identity.equals is called on each element.
        ResourceObject found = null;
        Application app = getApplication();
        Object o = app.getAttributeValue(ARG_ITERATION_OBJECTS);
        if ( o instanceof List ) {
            List<ResourceObject> accounts = (List<ResourceObject>)o;
            for ( ResourceObject obj : accounts ) {
                if (identity.equals(obj.getIdentity())) {
                    found = obj;
                    break;
                }
            }
        }
        if ( found == null && bootstrap ) {
            found = new ResourceObject();
            found.setIdentity(identity);
            found.setObjectType("account");
        }

        return found;
    }

    public ResourceObject authenticate(String username, String password) 
        throws ConnectorException, ObjectNotFoundException,
               AuthenticationFailedException, ExpiredPasswordException {

        // The special passwords are checked in order before any lookup, so "expired", "invalid"
        // and "notfound" give their exceptions whether or not the user exists.
        if ( username == null )
            throw new ConnectorException("Missing user name");
        
        // The expired-password exception carries the user's account, or a new account object with
        // that identity when none is configured.
        if ( PASS_EXPIRED.equals(password) )
            throw new ExpiredPasswordException(username, 
                    getResourceObject(username, true));

        if ( PASS_INVALID.equals(password) )
            throw new AuthenticationFailedException();

        if ( PASS_NOT_FOUND.equals(password) ) 
            throw new ObjectNotFoundException();

        // Any other password is accepted without comparison; the result depends only on whether
        // the user name is among the application's iteration objects.
        ResourceObject obj = 
            getResourceObject(username, false);
        if ( obj == null )
            throw new ObjectNotFoundException();
        
        return obj;
    }  

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        ProvisioningResult res = null;

        Application app = getApplication();

        if ( isTrace() ) {
            println("TestProvisioningConnector: evaluating plan");
            println(plan.toXml());
        }
        else if ( log.isInfoEnabled() ) {
            log.info("TestProvisioningConnector: evaluating plan");
            log.info(plan.toXml());
        }


        // The plan is recorded before any simulated failure, so a test can inspect even plans that
        // made provision throw.
        if (_plans == null) _plans = new ArrayList<ProvisioningPlan>();
        _plans.add(plan);

        String resultStatus = getOption(plan, ARG_RESULT_STATUS); 
        Object resultObject =  app.getAttributeValue(ARG_RESULT_OBJECT);
        String simulatedError = getOption(plan, ARG_SIMULATED_ERROR);
        String simulatedThrow = getOption(plan, ARG_SIMULATED_THROW);

        String assertPassword = getOption(plan, ARG_ASSERT_PASSWORD);

        // A simulated throw happens before a result exists, so such a plan ends up with no result
        // attached.
        if ( simulatedThrow != null ) {
             throw new ConnectorException(simulatedThrow);
        }
        
        res = new ProvisioningResult();        
        plan.setResult(res);
        
        // A simulated error marks the plan failed and skips all per-request processing, including
        // id generation and the password check.
        if ( simulatedError != null ) {
            res.setStatus("failed");
            res.addError(simulatedError);
        }
        else {
            if ( resultStatus != null ) {
                res.setStatus(resultStatus);
            }
            else {
                res.setStatus("queued");
            }

            // if we have requests, set the status on each
            List<AbstractRequest> requests = plan.getAllRequests();
            if (requests != null) {
                for (AbstractRequest req : requests) {
                    // Fallback order for a request is the request's resultStatus, then
                    // abstractRequestResultStatus, then the plan-level resultStatus. For example,
                    // plan resultStatus "committed" with neither of the others set gives the
                    // request "committed".
                    String status = getResultStatus(plan, req);
                    if ( status == null ) {
                        // fall back to the plan-level option
                        status = resultStatus;
                    }
                    if ( status != null ) {
                        res = new ProvisioningResult();
                        res.setStatus(status);
                        req.setResult(res);                        
                    }
                    // if the request has an embedded result object, use it otherwise
                    // fall back to the application's
                    Object resobj = req.get(ARG_RESULT_OBJECT);
                    if ( resobj == null )
                        resobj = resultObject;                    
                    res.setObject((ResourceObject)resobj);
                    
                    // Attribute requests get a result only when their own status or the
                    // genericRequestResultStatus option is set; the plan-level status is not used
                    // here. When a result is made, its request id comes from the attribute
                    // request's resultRequestId argument.
                    List<AttributeRequest> atts = req.getAttributeRequests();
                    if (atts != null) {
                        for (AttributeRequest att : atts) {
                            status = getResultStatus(plan, att);
                            if (status != null) {
                                res = new ProvisioningResult();
                                res.setStatus(status);
                                att.setResult(res);
                                res.setRequestID(att.getString(ARG_RESULT_REQUEST_ID));
                            }
                        }
                    }
                    // embedded permissions
                    List<PermissionRequest> perms = req.getPermissionRequests();        
                    if (perms != null) {
                        for (PermissionRequest perm : perms) {
                            status = getResultStatus(plan, perm);
                            if (status != null) {
                                res = new ProvisioningResult();
                                res.setStatus(status);
                                res.setRequestID(perm.getString(ARG_RESULT_REQUEST_ID));
                                perm.setResult(res);
                            }
                        }
                    } 

                    // generate a native identity when the request has none
                    // and the application asks for it
                    if ( req.getNativeIdentity() == null &&
                            Util.otob(app.getAttributeValue(ARG_GENERATE_ACCOUNT_IDS)) ) {
                        String id = "generatedId" + Util.itoa(++_idGenerator);
                        req.setNativeIdentity(id);
                    }
                }
            }
            // This check needs at least one account request, and its first one must have a
            // password attribute; otherwise get(0) or att.getValue() throws. A mismatch raises
            // IllegalArgumentException that includes both values.
            if ( assertPassword != null ) {
            	AccountRequest ar = plan.getAccountRequests().get(0);
            	AttributeRequest att = ar.getAttributeRequest("password");
                if(!assertPassword.equals(att.getValue())){                	
                    throw new IllegalArgumentException("Actual password: " + att.getValue() + " does not match: " + assertPassword);
                }
            }
        }
        
        if ( isTrace() ) {
            println("TestProvisioningConnector: result plan");
            println(plan.toXml());
        }
        
        // The caller receives null; outcomes are read from the results attached to the plan and
        // its requests.
        return null;
    }
        
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
                                                Map<String, Object> ops)
        throws ConnectorException {
            
        Application app = getApplication();
        // A partitions attribute on the application is returned as is. Otherwise four partitions
        // named "Partition 1" to "Partition 4", each sized 100, are built; the suggested count,
        // object type and filter do not change the outcome.
        List<Partition> parts = (List<Partition>)app.getAttributeValue(ARG_PARTITIONS);
        if ( parts == null ) {
            int nparts = 4;
            parts = new ArrayList<Partition>();
            for ( int i = 0 ; i < nparts ; i++ ) {
                Partition p = new Partition();
                p.setName("Partition " + Util.itoa(i+1));
                p.setSize(100);
                parts.add(p);
            }
        }
        return parts;
    }

    /**
     * The iterator for aggregation we use for our tests.
     */
    protected class ObjectIterator implements CloseableIterator<ResourceObject> {
    
        /**
         * The list of objects we are iterating over.
         */
        List<ResourceObject> _objects;
        /**
         * Null when the list is null, which makes hasNext false and next return null.
         */
        Iterator<ResourceObject> _iterator;
        int _delay;
        /**
         * Number of next calls so far; it lets the delay skip the first object.
         */
        int _count;
        
        public ObjectIterator(List<ResourceObject> objects, int delay) {
            _objects = objects;
            _delay = delay;
            _iterator = (_objects != null) ? _objects.iterator() : null;
        }
    
        @Override
        public void close() {
            // With simulateDeltaAggregation on, closing the iterator stores the application's
            // deltaAggregation value plus one as connector state and saves it; for example, 3
            // becomes "4".
            Application app = getApplication();
            if (Util.otob(app.getAttributeValue(ARG_SIMULATE_DELTA))) {
                int ival = Util.otoi(app.getAttributeValue("deltaAggregation"));
                setConnectorState("deltaAggregation", Util.otoa(++ival));
                saveConnectorState();
            }
        }
    
        @Override
        public boolean hasNext() {
            return (_iterator != null) ? _iterator.hasNext() : false;
        }
        
        @Override
        public ResourceObject next() {

            // With delay 2 and three objects, the iterator waits before the second and third
            // objects, four seconds in total, so the first object comes back without waiting.
            if ( _delay > 0 && _count > 0 ) {
                if ( log.isInfoEnabled() ) {
                    log.info("ObjectIterator.next delay: " + _delay);
                }
                sleep(_delay);
            }
            _count++;
    
            return (_iterator != null) ? _iterator.next() : null;
        }
    }

}
