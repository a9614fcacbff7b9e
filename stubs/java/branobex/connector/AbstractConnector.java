// Stand-in for the host's API (not in this repo): the base class of connectors the host creates with an Application.
package branobex.connector;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;
import eldevan.ConnectorServices;

/**
 * Serves the application's configuration attributes and schemas to its subclass. The
 * operations a connector does not implement throw a ConnectorException saying so.
 */
public abstract class AbstractConnector extends CollectorServices implements Connector {

    public static final String OBJECT_TYPE_ACCOUNT = TYPE_ACCOUNT;
    public static final String OBJECT_TYPE_GROUP = TYPE_GROUP;

    private Application _application;
    private String _instance;
    private ConnectorServices _connectorServices;
    /** Values the connector wants kept on the application between runs. */
    private Map<String, Object> _connectorState;

    public AbstractConnector(Application application) {
        _application = application;
    }

    public AbstractConnector(Application application, String instance) {
        this(application);
        _instance = instance;
    }

    // ---- application and configuration ----

    public Application getApplication() {
        return _application;
    }

    public void setApplication(Application application) {
        _application = application;
    }

    /** The application a proxy connector works for (the host sets it when the application is proxied), or null. */
    private Application _targetApplication;

    public Application getTargetApplication() {
        return _targetApplication;
    }

    public void setTargetApplication(Application targetApplication) {
        _targetApplication = targetApplication;
    }

    /** Writes the application, as XML, to the debug log. */
    public void logApplication(Application app) {
        org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(getClass());
        if (log.isDebugEnabled() && app != null) {
            try {
                log.debug(app.toXml());
            } catch (GeneralException e) {
                log.debug("Application " + app.getName() + ": " + e.getMessage());
            }
        }
    }

    /** The instance of the application this connector serves, for multi-instance applications. */
    public String getInstance() {
        return _instance;
    }

    public ConnectorServices getConnectorServices() {
        return _connectorServices;
    }

    public void setConnectorServices(ConnectorServices connectorServices) {
        _connectorServices = connectorServices;
    }

    /** The application's configuration attributes (never null). */
    public Attributes<String, Object> getAttributes() {
        return (_application != null) ? _application.getAttributes() : new Attributes<String, Object>();
    }

    public Object getAttribute(String name) {
        return getAttributes().get(name);
    }

    public String getStringAttribute(String name) {
        return Util.otos(getAttribute(name));
    }

    /** The attribute's text; missing or empty is an error. */
    public String getRequiredStringAttribute(String name) throws GeneralException {
        String value = getStringAttribute(name);
        if (Util.isNullOrEmpty(value))
            throw new GeneralException("Required attribute '" + name + "' is not set.");
        return value;
    }

    public boolean getBooleanAttribute(String name) {
        return Util.otob(getAttribute(name));
    }

    public int getIntAttribute(String name) {
        return Util.otoi(getAttribute(name));
    }

    /** The attribute as a Long, or null when it is not set. */
    public Long getLongAttribute(String name) {
        Object value = getAttribute(name);
        return (value == null) ? null : Long.valueOf(Util.atol(value.toString()));
    }

    /** A list as it is, a comma-separated string split into a list, any other value wrapped. */
    public List getListAttribute(String name) {
        return getAttributes().getList(name);
    }

    /** The list attribute; missing or empty is an error. */
    public List getRequiredListAttribute(String name) throws GeneralException {
        List value = getListAttribute(name);
        if (Util.isEmpty(value))
            throw new GeneralException("Required attribute '" + name + "' is not set.");
        return value;
    }

    /** The attribute decrypted by the host's services when they are set, else as stored. */
    public String getEncryptedAttribute(String name) {
        String value = getStringAttribute(name);
        if (Util.isNotNullOrEmpty(value) && _connectorServices != null)
            value = _connectorServices.decrypt(value);
        return value;
    }

    /** A stored secret decrypted by the host's services when they are set, else as given. */
    public String getDecryptedAttributeValue(String value) throws GeneralException {
        if (Util.isNotNullOrEmpty(value) && _connectorServices != null)
            value = _connectorServices.decrypt(value);
        return value;
    }

    /** Same as getEncryptedAttribute. */
    public String getEncryptedAttr(String name) {
        return getEncryptedAttribute(name);
    }

    /** The decrypted attribute; missing or empty is an error. */
    public String getRequiredEncryptedAttribute(String name) throws GeneralException {
        getRequiredStringAttribute(name);
        return getEncryptedAttribute(name);
    }

    /**
     * The host's feature flag of that name: the system property of that name when it is set,
     * else the given default.
     */
    public Boolean getFeatureFlagValue(String flagName, boolean defaultValue) {
        String value = System.getProperty(flagName);
        return (value != null) ? Boolean.valueOf(value.trim()) : defaultValue;
    }

    /** The application's schema for the object type; a missing one is an error. */
    public Schema getSchema(String objectType) throws SchemaNotDefinedException {
        return getSchema(objectType, true);
    }

    /** The application's schema for the object type; null when it has none and it is not required. */
    public Schema getSchema(String objectType, boolean required) throws SchemaNotDefinedException {
        Schema schema = (_application != null) ? _application.getSchema(objectType) : null;
        if (schema == null && required)
            throw new SchemaNotDefinedException("Schema for object type '" + objectType + "' is not defined.");
        return schema;
    }

    /**
     * The names of the attributes to read for the object type: the "attributeNames" option when the
     * caller gives one, else the schema's attribute names, in a new list the caller may change; null
     * when there is neither.
     */
    @SuppressWarnings("unchecked")
    public List<String> getAttributesToRetrieve(String objectType, Map<String, Object> options) {
        List<String> names = (options != null) ? (List<String>) options.get("attributeNames") : null;
        Schema schema = (_application != null) ? _application.getSchema(objectType) : null;
        if (names == null && schema != null)
            names = schema.getAttributeNames();
        return (names != null) ? new ArrayList<String>(names) : null;
    }

    /**
     * Checks that the filter strings the application and its schemas set (iterateFilter)
     * compile; a malformed one throws InvalidConfigurationException.
     */
    public void validateFilters() throws ConnectorException {
        List<Schema> schemas = (getApplication() != null) ? getApplication().getSchemas() : null;
        List<Object> filters = new java.util.ArrayList<Object>();
        filters.add(getAttribute("iterateFilter"));
        if (schemas != null)
            for (Schema schema : schemas)
                filters.add(schema.getConfigValue("iterateFilter"));
        for (Object f : filters) {
            if (f instanceof String && !((String) f).trim().isEmpty()) {
                try {
                    Filter.compile((String) f);
                } catch (IllegalArgumentException e) {
                    throw new InvalidConfigurationException("Invalid iterateFilter '" + f + "': " + e.getMessage(), e);
                }
            }
        }
    }

    public boolean isAccount(Schema schema) {
        return schema != null && TYPE_ACCOUNT.equals(schema.getObjectType());
    }

    public boolean isGroup(Schema schema) {
        return schema != null && TYPE_GROUP.equals(schema.getObjectType());
    }

    /** A setting of the schema, falling back to the application's attribute of that name. */
    public Object getSchemaConfig(Schema schema, String name) {
        return getSchemaConfig(schema, name, true);
    }

    /**
     * A setting of the schema; when the schema does not set it and the fallback is asked for,
     * the application's attribute of that name.
     */
    public Object getSchemaConfig(Schema schema, String name, boolean fallBackToApplication) {
        Object value = (schema != null) ? schema.getConfigValue(name) : null;
        if (value == null && fallBackToApplication)
            value = getAttribute(name);
        return value;
    }

    /** getSchemaConfig as a list: a list as it is, a comma-separated text split; null when not set. */
    @SuppressWarnings("unchecked")
    public List<String> getSchemaConfigList(Schema schema, String name) {
        Object value = getSchemaConfig(schema, name);
        if (value == null)
            return null;
        if (value instanceof String)
            return Util.csvToList((String) value);
        List<String> list = new ArrayList<String>();
        for (Object v : (List<Object>) Util.asList(value))
            list.add(Util.otos(v));
        return list;
    }

    /** getSchemaConfig as text, decrypted by the host's services when they are set. */
    public String getEncryptedSchemaConfig(Schema schema, String name) throws GeneralException {
        String value = Util.otos(getSchemaConfig(schema, name));
        if (Util.isNotNullOrEmpty(value) && _connectorServices != null)
            value = _connectorServices.decrypt(value);
        return value;
    }

    /** As getSchemaConfig; a missing or empty setting is a configuration error. */
    public Object getRequiredSchemaConfig(Schema schema, String name) throws ConnectorException {
        Object value = getSchemaConfig(schema, name);
        if (value == null || "".equals(value))
            throw new InvalidConfigurationException("Required attribute '" + name + "' is not set.");
        return value;
    }

    /** The name the target uses for the schema attribute (its internal name where it has one). */
    public String getEffectiveAttribute(Schema schema, String name) {
        AttributeDefinition def = (schema != null) ? schema.getAttributeDefinition(name) : null;
        return (def != null) ? def.getInternalOrName() : name;
    }

    /** A schema of the object type with one string attribute per name; the first is the identity. */
    public Schema stringListToSchema(String objectType, List<String> names) {
        Schema schema = new Schema(objectType, objectType);
        if (names != null) {
            for (String name : names) {
                if (name != null)
                    schema.addAttributeDefinition(new AttributeDefinition(name, AttributeDefinition.TYPE_STRING));
            }
            if (!names.isEmpty())
                schema.setIdentityAttribute(names.get(0));
        }
        return schema;
    }

    /**
     * The connector of the named class for this same application, given this connector's
     * services. A failure to load or build it is a ConnectorException caused by that failure.
     */
    public Connector getRealConnector(String className) throws ConnectorException {
        try {
            Class<?> cls = Class.forName(className);
            Connector connector = (Connector) cls.getConstructor(Application.class).newInstance(getApplication());
            if (connector instanceof AbstractConnector)
                ((AbstractConnector) connector).setConnectorServices(getConnectorServices());
            return connector;
        } catch (InvocationTargetException e) {
            throw new ConnectorException("Cannot create connector " + className + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new ConnectorException("Cannot create connector " + className + ": " + e, e);
        }
    }

    // ---- host services ----

    /**
     * Runs the named rule through the host's services with the given arguments; a failure of
     * the rule comes back as a GeneralException.
     */
    public Object runRule(String ruleName, Map<String, Object> arguments) throws GeneralException {
        if (_connectorServices == null)
            throw new GeneralException("Cannot run rule '" + ruleName + "': no host services are set.");
        try {
            return _connectorServices.runRule(ruleName, arguments);
        } catch (RuntimeException e) {
            throw new GeneralException(e.getMessage(), e);
        }
    }

    /**
     * A copy of the plan to log: the same requests, with the value of each "password" request,
     * and of each attribute its schema types secret, masked. The plan given is not changed.
     */
    public ProvisioningPlan getLoggingPlan(ProvisioningPlan plan) {
        if (plan == null)
            return null;
        ProvisioningPlan copy = new ProvisioningPlan();
        copy.setArguments(plan.getArguments());
        copy.setResult(plan.getResult());
        for (ProvisioningPlan.AbstractRequest req : Util.safeIterable(plan.getAllRequests())) {
            ProvisioningPlan.AbstractRequest reqCopy = req.instantiate();
            reqCopy.cloneRequestProperties(req);
            reqCopy.setResult(req.getResult());
            reqCopy.setPermissionRequests(req.getPermissionRequests());
            Schema schema = null;
            if (_application != null)
                schema = req.isAccountRequest() ? _application.getAccountSchema() : _application.getSchema(req.getType());
            for (ProvisioningPlan.AttributeRequest attr : Util.safeIterable(req.getAttributeRequests())) {
                ProvisioningPlan.AttributeRequest attrCopy = new ProvisioningPlan.AttributeRequest(attr);
                attrCopy.setResult(attr.getResult());
                AttributeDefinition def = (schema != null) ? schema.getAttributeDefinition(attr.getName()) : null;
                boolean secret = "password".equals(attr.getName())
                        || (def != null && AttributeDefinition.TYPE_SECRET.equals(def.getType()));
                if (secret && attr.getValue() != null)
                    attrCopy.setValue("******");
                reqCopy.add(attrCopy);
            }
            copy.add(reqCopy);
        }
        return copy;
    }

    /**
     * Whether an attribute's values are secrets: a name the host keeps secret
     * (ProvisioningPlan.isSecret), or an attribute the account schema types secret.
     */
    public boolean isSecret(String name) {
        if (ProvisioningPlan.isSecret(name))
            return true;
        Schema schema = (_application != null) ? _application.getAccountSchema() : null;
        AttributeDefinition def = (schema != null) ? schema.getAttributeDefinition(name) : null;
        return def != null && AttributeDefinition.TYPE_SECRET.equals(def.getType());
    }

    /** The object as XML text, for logging. */
    public String toXml(Object object) {
        try {
            return XMLObjectFactory.getInstance().toXml(object);
        } catch (GeneralException e) {
            return String.valueOf(object);
        }
    }

    // ---- building objects from maps ----

    /**
     * The object built from a map of values: by the rule named in mapToResourceObjectRule
     * (given application, schema and object) when one is set, else by defaultTransformObject.
     */
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> map) {
        String ruleName = getStringAttribute("mapToResourceObjectRule");
        if (ruleName == null)
            return defaultTransformObject(schema, map, true);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("application", getApplication());
        args.put("schema", schema);
        args.put("object", map);
        try {
            Object result = runRule(ruleName, args);
            if (result != null && !(result instanceof ResourceObject))
                throw new GeneralException("Rule '" + ruleName + "' did not return a ResourceObject.");
            return (ResourceObject) result;
        } catch (GeneralException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The host's static form (called as AbstractConnector.defaultTransformObject(schema, map)):
     * the same transformation with text values of multi-valued attributes split on commas, and no
     * application settings read.
     */
    @SuppressWarnings("unchecked")
    public static ResourceObject defaultTransformObject(Schema schema, Map<String, Object> map) {
        if (map == null)
            return null;
        ResourceObject ro = new ResourceObject();
        ro.setObjectType(schema.getObjectType());
        Attributes<String, Object> attrs = new Attributes<String, Object>();
        for (AttributeDefinition def : schema.getAttributes()) {
            String key = def.getInternalOrName();
            Object value = map.containsKey(key) ? map.get(key) : map.get(def.getName());
            if (value == null)
                continue;
            if (value instanceof List) {
                List<Object> list = new ArrayList<Object>();
                for (Object v : (List<Object>) value)
                    list.add(coerceValue(def, v));
                value = list;
            } else {
                value = coerceValue(def, value);
                if (def.isMultiValued())
                    value = (value instanceof String) ? buildStringList((String) value, true) : buildList(value);
            }
            attrs.put(def.getName(), value);
        }
        if (schema.includePermissions() && map.get("directPermissions") != null)
            attrs.put("directPermissions", map.get("directPermissions"));
        ro.setAttributes(attrs);
        AttributeDefinition idDef = schema.getAttributeDefinition(schema.getIdentityAttribute());
        ro.setIdentity(Util.otos(map.get(idDef != null ? idDef.getInternalOrName() : schema.getIdentityAttribute())));
        String display = schema.getDisplayAttribute();
        AttributeDefinition dispDef = (display != null) ? schema.getAttributeDefinition(display) : null;
        Object name = (display != null) ? map.get(dispDef != null ? dispDef.getInternalOrName() : display) : null;
        ro.setDisplayName((name != null) ? Util.otos(name) : ro.getIdentity());
        return ro;
    }

    /**
     * The object the schema describes, read from a map keyed by the target's attribute names:
     * identity and display name from the schema's identity and display attributes, then each
     * schema attribute present in the map, coerced to its type. A multi-valued attribute
     * becomes a list; when transformCsvs is set a text value of it is split on commas, except
     * for the attributes listed in the application's dontTranformCsvsToListAttrs. When the
     * schema includes permissions, the map's "directPermissions" value is kept as it is.
     */
    @SuppressWarnings("unchecked")
    public ResourceObject defaultTransformObject(Schema schema, Map<String, Object> map, boolean transformCsvs) {
        if (map == null)
            return null;
        ResourceObject ro = new ResourceObject();
        ro.setObjectType(schema.getObjectType());
        List<String> keepAsIs = getListAttribute("dontTranformCsvsToListAttrs");
        Attributes<String, Object> attrs = new Attributes<String, Object>();
        for (AttributeDefinition def : schema.getAttributes()) {
            String key = def.getInternalOrName();
            Object value = map.containsKey(key) ? map.get(key) : map.get(def.getName());
            if (value == null)
                continue;
            if (value instanceof List) {
                List<Object> list = new ArrayList<Object>();
                for (Object v : (List<Object>) value)
                    list.add(coerceValue(def, v));
                value = list;
            } else {
                value = coerceValue(def, value);
                if (def.isMultiValued()) {
                    boolean split = transformCsvs && value instanceof String
                            && (keepAsIs == null || !keepAsIs.contains(key));
                    value = split ? buildStringList((String) value, true) : buildList(value);
                }
            }
            attrs.put(def.getName(), value);
        }
        if (schema.includePermissions() && map.get("directPermissions") != null)
            attrs.put("directPermissions", map.get("directPermissions"));
        ro.setAttributes(attrs);
        Object identity = map.get(getEffectiveAttribute(schema, schema.getIdentityAttribute()));
        ro.setIdentity(Util.otos(identity));
        String display = schema.getDisplayAttribute();
        Object name = (display != null) ? map.get(getEffectiveAttribute(schema, display)) : null;
        ro.setDisplayName((name != null) ? Util.otos(name) : ro.getIdentity());
        return ro;
    }

    /**
     * Merges two rows of the same object: by the rule named in mergeMapsRule (given current,
     * newObject and mergeAttrs) when one is set, else by defaultMergeMaps.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> mergeMaps(Schema schema, Map<String, Object> current, Map<String, Object> newObject,
                                         List<String> mergeColumns) throws ConnectorException {
        String ruleName = getStringAttribute("mergeMapsRule");
        if (ruleName == null)
            return defaultMergeMaps(current, newObject, mergeColumns);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("application", getApplication());
        args.put("schema", schema);
        args.put("current", current);
        args.put("newObject", newObject);
        args.put("mergeAttrs", mergeColumns);
        try {
            Object result = runRule(ruleName, args);
            if (!(result instanceof Map))
                throw new ConnectorException("Rule '" + ruleName + "' did not return a Map.");
            return (Map<String, Object>) result;
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * A new map holding the current values with the new row's folded in: for the merge
     * columns the values of both, as a list without repeats; for other keys the current value,
     * or the new one where the current map has none.
     */
    public static Map<String, Object> defaultMergeMaps(Map<String, Object> current, Map<String, Object> newObject,
                                                       List<String> mergeColumns) {
        Map<String, Object> merged = (current != null) ? new HashMap<String, Object>(current)
                                                       : new HashMap<String, Object>();
        if (newObject == null)
            return merged;
        for (Map.Entry<String, Object> e : newObject.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (mergeColumns != null && mergeColumns.contains(key)) {
                Set<Object> values = new LinkedHashSet<Object>();
                values.addAll(buildList(merged.get(key)));
                values.addAll(buildList(value));
                merged.put(key, new ArrayList<Object>(values));
            } else if (merged.get(key) == null) {
                merged.put(key, value);
            }
        }
        return merged;
    }

    /** The permissions of both lists, those on the same target joined into one with all their rights. */
    public List<Permission> mergePermissions(List<Permission> current, List<Permission> added) {
        Map<String, Set<String>> rightsByTarget = new LinkedHashMap<String, Set<String>>();
        Map<String, Permission> byTarget = new HashMap<String, Permission>();
        List<Permission> all = new ArrayList<Permission>();
        if (current != null)
            all.addAll(current);
        if (added != null)
            all.addAll(added);
        for (Permission p : all) {
            Set<String> rights = rightsByTarget.get(p.getTarget());
            if (rights == null) {
                rights = new LinkedHashSet<String>();
                rightsByTarget.put(p.getTarget(), rights);
                byTarget.put(p.getTarget(), p);
            }
            if (p.getRightsList() != null)
                rights.addAll(p.getRightsList());
        }
        List<Permission> merged = new ArrayList<Permission>();
        for (Map.Entry<String, Set<String>> e : rightsByTarget.entrySet()) {
            Permission p = (Permission) byTarget.get(e.getKey()).clone();
            p.setRights(Util.listToCsv(new ArrayList<String>(e.getValue())));
            merged.add(p);
        }
        return merged;
    }

    // ---- connector state ----

    /** Records a value to keep on the application; saveConnectorState stores what was recorded. */
    public void setConnectorState(String name, Object value) {
        if (_connectorState == null)
            _connectorState = new HashMap<String, Object>();
        _connectorState.put(name, value);
    }

    /**
     * Writes the recorded values into the application's attributes and, when the host's
     * services are set, saves the application through them.
     */
    public void saveConnectorState() {
        if (_connectorState == null)
            return;
        saveConnectorState(_connectorState);
        _connectorState.clear();
    }

    /** Writes the given values into the application's attributes and saves it as saveConnectorState does. */
    public void saveConnectorState(Map<String, Object> state) {
        if (state == null || _application == null)
            return;
        for (Map.Entry<String, Object> e : state.entrySet())
            _application.setAttribute(e.getKey(), e.getValue());
        if (_connectorServices != null)
            _connectorServices.saveObject(_application);
    }

    // ---- the connector API; each subclass implements what it supports ----

    protected ConnectorException unsupported(String operation) {
        return new ConnectorException(getClass().getName() + " does not support " + operation + ".");
    }

    /**
     * Whether a failure is one the application lists as worth retrying: the message (the
     * exception's when none is given) contains one of the texts of its "retryableErrors"
     * attribute. If so, the result (when given) gets the retry status.
     */
    public boolean shouldRetry(Exception e, String message, ProvisioningResult result) {
        String text = (message != null) ? message : (e != null) ? e.getMessage() : null;
        if (text == null)
            return false;
        for (Object error : Util.safeIterable((List<?>) getListAttribute("retryableErrors"))) {
            if (error != null && text.contains(error.toString())) {
                if (result != null)
                    result.setStatus(ProvisioningResult.STATUS_RETRY);
                return true;
            }
        }
        return false;
    }

    public String getConnectorType() {
        return getClass().getSimpleName();
    }

    public List<Schema> getDefaultSchemas() {
        return new ArrayList<Schema>();
    }

    public List<AttributeDefinition> getDefaultAttributes() {
        return new ArrayList<AttributeDefinition>();
    }

    public List<Application.Feature> getSupportedFeatures() {
        return new ArrayList<Application.Feature>();
    }

    public void testConfiguration() throws ConnectorException {
        throw unsupported("testConfiguration");
    }

    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException {
        throw unsupported("getObject");
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException {
        throw unsupported("iterateObjects");
    }

    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
                                                 Map<String, Object> options)
        throws ConnectorException {
        throw unsupported("getIteratorPartitions");
    }

    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        throw unsupported("iterateObjects(Partition)");
    }

    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        throw unsupported("provision");
    }

    /** Creates the object of a Create request from its attribute requests. */
    public ProvisioningResult create(ProvisioningPlan.AbstractRequest request,
                                     List<ProvisioningPlan.AttributeRequest> attributeRequests)
        throws ConnectorException {
        throw unsupported("create");
    }

    protected ProvisioningResult enable(ProvisioningPlan.AbstractRequest request) throws Exception {
        throw unsupported("enable");
    }

    protected ProvisioningResult disable(ProvisioningPlan.AbstractRequest request) throws Exception {
        throw unsupported("disable");
    }

    /** The partition of a partitioned delta aggregation that reads the changes and caches them. */
    public Partition getCacheBuilderPartition(String objectType, Map<String, Object> options,
                                              int suggestedPartitionCount, int currentPartitionPhase)
        throws ConnectorException {
        throw unsupported("getCacheBuilderPartition");
    }

    /** The partition of a partitioned delta aggregation that drops the cache at the end. */
    public Partition getCacheCleanUpPartition(String objectType, Map<String, Object> options)
        throws ConnectorException {
        throw unsupported("getCacheCleanUpPartition");
    }

    public ResourceObject authenticate(String username, String password)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        throw unsupported("authenticate");
    }

    public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {
        throw unsupported("discoverSchema");
    }

    /** Checks the connection and the target's parts; connectors that support it override this. */
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException, UnsupportedOperationException {
        throw new UnsupportedOperationException(getClass().getName() + " does not support doHealthCheck.");
    }

    public boolean supportsPartitionedDeltaAggregation() {
        return false;
    }

    /** A list attribute as strings: a list's elements, or a text value split on commas; null when unset. */
    public List<String> getStringListAttribute(String name) {
        Object value = getAttribute(name);
        if (value == null)
            return null;
        if (value instanceof List) {
            List<String> list = new ArrayList<String>();
            for (Object o : (List<?>) value)
                list.add(Util.otos(o));
            return list;
        }
        return buildStringList(value.toString(), true);
    }
}
