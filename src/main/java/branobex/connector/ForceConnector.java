/*
 * Adapts the host's connector API to a ForceConnectorFacade. Each operation (configuration test,
 * iteration, single lookup, provisioning, authentication, default attributes and invalid-session
 * handling) is passed unchanged to the facade built in the constructor, and its result or
 * exception is returned as it is. The facade is given this connector, so it can reach the
 * application and this class's methods through it. Only getSchemaAttributeNames does work of its
 * own, reading the attribute names off the schema of an object type.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.salesforce.ForceConnectorFacade;
import branobex.connector.salesforce.ForceConnectorV2;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * The Salesforce connector the host loads. It hands every operation to ForceConnectorV2, which keeps
 * the session on the application and talks to the partner SOAP API.
 */
public class ForceConnector extends AbstractConnector {

    public static final String CONNECTOR_TYPE = "Salesforce";

    /**
     * Set once in the constructor and never replaced, so every call on this connector goes to the
     * same facade object.
     */
    private final ForceConnectorFacade facade;

    public ForceConnector(Application application) {
        super(application);
        // The facade receives this connector while it is being constructed; the base class state
        // from super(application) is already in place at this point.
        facade = new ForceConnectorV2(this);
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        facade.testConnection();
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException {
        return facade.iterateObjects(objectType, filter, options);
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {
        return facade.getObject(objectType, identity, options);
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        return facade.provision(plan);
    }

    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException {
        return facade.authenticate(username, password);
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        return facade.getDefaultAttributes();
    }

    /** An expired session logs in again; any other failure goes to the exception handler. */
    public void handleInvalidSessionException(Exception e, Object opType, String errorMessage)
            throws ConnectorException {
        facade.handleInvalidSessionException(e, opType, errorMessage);
    }

    /** The names of the attributes of the schema of that object type. */
    public List<String> getSchemaAttributeNames(String objectType) throws ConnectorException {
        List<String> names = new ArrayList<String>();
        // Uses the schema lookup inherited from AbstractConnector for the given object type.
        Schema schema = getSchema(objectType);
        // A type without a schema gives an empty list rather than null, so callers can loop over
        // the result without a check.
        if (schema != null) {
            for (AttributeDefinition def : schema.getAttributes())
                names.add(def.getName());
        }
        return names;
    }
}
