/*
 * Answers an SAP system's connector type, default settings, schemas and features itself. Every
 * data call goes through the connector resolved from the class name held in CONNECTOR_INTERNAL,
 * and that connector's result comes back unchanged. ATTRIBUTE_MAPPER turns SAP field names into
 * schema attribute names when the default account schema is built. Its table maps only BAPIPWD to
 * password, so every other field keeps its own name.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * The SAP connector that the host loads for an SAP system (SAP direct). It is a proxy: every call
 * goes to the internal connector named by CONNECTOR_INTERNAL, which does the work through JCo. The
 * connector type, default schemas, attributes and features are answered here. SAPHRConnector
 * extends it for SAP HR.
 */
public class SAPConnector extends AbstractConnector {

    /** jco.client.snc_mode value with Secure Network Communication switched off. */
    public static final String SNC_MODE_OFF = "0";

    /**
     * getConnectorType returns this value.
     */
    public static final String CONNECTOR_TYPE = "SAP Connector";

    /**
     * Translates the native SAP field names to the names of the schema attributes and back. A name
     * without an entry is its own display name.
     */
    public static class AttributeMapper {
        /**
         * Filled by init. init is public and overridable, so a subclass can supply a different
         * table.
         */
        protected Map<String, String> _nativeToDisplay;

        public AttributeMapper() {
            init();
        }

        /** Builds the native-to-display table: the SAP direct one has the password only. */
        public void init() {
            // A new map on each call, so calling init again drops any entries added since the last
            // call.
            _nativeToDisplay = new HashMap<String, String>();
            _nativeToDisplay.put("BAPIPWD", "password");
        }

        public String getDisplayName(String nativeName) {
            // "BAPIPWD" gives "password"; "USERNAME" has no entry and comes back as "USERNAME".
            String display = _nativeToDisplay.get(nativeName);
            return display != null ? display : nativeName;
        }

        /** The native name whose display name this is, or the name itself. */
        public String getKeyFromValue(String displayName) {
            // A linear scan over the entries: "password" gives "BAPIPWD". If two native names
            // share a display name, the one the HashMap yields first wins.
            for (Map.Entry<String, String> e : _nativeToDisplay.entrySet())
                if (e.getValue().equals(displayName))
                    return e.getKey();
            return displayName;
        }

        /** The display names, sorted. */
        public List<String> getDisplayNames() {
            // Sorting a copy leaves the map untouched. Duplicate display names would stay in the
            // list.
            List<String> names = new ArrayList<String>(_nativeToDisplay.values());
            Collections.sort(names);
            return names;
        }
    }

    /**
     * One shared instance, built with the SAP direct table when the class loads, and read by
     * getDefaultSchemas.
     */
    public static final AttributeMapper ATTRIBUTE_MAPPER = new AttributeMapper();

    /**
     * Set once in the constructor. Every delegating method passes it to the inherited lookup.
     */
    private String CONNECTOR_INTERNAL;

    public SAPConnector(Application app) {
        super(app);
        CONNECTOR_INTERNAL = "branobex.connector.SAPInternalConnector";
    }

    /**
     * Each delegating method resolves the internal connector anew through this call, and a failure
     * surfaces as ConnectorException.
     */
    private Connector getRealConnector() throws ConnectorException {
        return getRealConnector(CONNECTOR_INTERNAL);
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // A new list on each call, so a caller may change it. router is the only entry built
        // without the boolean flag and default value.
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "SAP Server", true));
        config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "SAP Administrator", true));
        config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Password for SAP Administrator", true));
        config.add(new AttributeDefinition("clientNumber", AttributeDefinition.TYPE_STRING, "Client Number", true, "001"));
        config.add(new AttributeDefinition("systemID", AttributeDefinition.TYPE_STRING, "System Number", true, "00"));
        config.add(new AttributeDefinition("clientLanguage", AttributeDefinition.TYPE_STRING, "Client Language", true, "EN"));
        config.add(new AttributeDefinition("router", AttributeDefinition.TYPE_STRING, "SAP ROUTER"));
        // Defaults to SNC_MODE_OFF, "0".
        config.add(new AttributeDefinition("jco.client.snc_mode", AttributeDefinition.TYPE_STRING, "SAP SNC setting is disabled", true, SNC_MODE_OFF));
        return config;
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<Schema>();
        Schema account = new Schema(Schema.TYPE_ACCOUNT, "user");
        // USERNAME has no mapper entry, so the identity and display attribute are both "USERNAME".
        account.setIdentityAttribute(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"));
        account.setDisplayAttribute(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"));
        // Each name passes through the mapper. With the SAP direct table none of these is mapped,
        // so all ten appear exactly as written, each as a string.
        for (String name : new String[] { "USERNAME", "FIRSTNAME", "LASTNAME", "FULLNAME", "E_MAIL", "USTYP", "CLASS", "User Groups", "Roles", "Profiles" })
            account.addAttributeDefinition(ATTRIBUTE_MAPPER.getDisplayName(name), AttributeDefinition.TYPE_STRING);
        schemas.add(account);
        // Builds "role" and "profile" alike. The type string is both constructor arguments, and
        // Name is the identity and display attribute.
        for (String type : new String[] { "role", "profile" }) {
            Schema group = new Schema(type, type);
            group.setIdentityAttribute("Name");
            group.setDisplayAttribute("Name");
            group.addAttributeDefinition("Name", AttributeDefinition.TYPE_STRING);
            group.addAttributeDefinition("Description", AttributeDefinition.TYPE_STRING);
            group.addAttributeDefinition("Type", AttributeDefinition.TYPE_STRING);
            schemas.add(group);
        }
        return schemas;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        // Five features, in a new list on each call.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.AUTHENTICATE);
        features.add(Application.Feature.ENABLE);
        features.add(Application.Feature.PASSWORD);
        features.add(Application.Feature.PROVISIONING);
        features.add(Application.Feature.UNLOCK);
        return features;
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        // This and the calls below only forward, with their arguments unchanged, to the internal
        // connector.
        getRealConnector().testConfiguration();
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {
        return getRealConnector().getObject(objectType, identity, options);
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        // Reads a whole object type under the filter. The overload below reads one partition
        // returned by getIteratorPartitions.
        return getRealConnector().iterateObjects(objectType, filter, options);
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        return getRealConnector().iterateObjects(partition);
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        // The suggested count goes through as given. The internal connector alone decides how many
        // partitions it returns.
        return getRealConnector().getIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        // Besides ConnectorException, a GeneralException from the internal connector reaches the
        // caller.
        return getRealConnector().provision(plan);
    }

    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException {
        return getRealConnector().authenticate(username, password);
    }
}
