/*
 * Declares the Salesforce connector operations an implementation must supply and holds, in
 * connector, the ForceConnector it serves. Each operation reports failure as ConnectorException,
 * except provision, which may also throw GeneralException, and getDefaultAttributes, which
 * declares nothing.
 */
package branobex.connector.salesforce;

import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * The operations ForceConnector hands on to its implementation (ForceConnectorV2), which works
 * through connector, the connector it was made for.
 */
public abstract class ForceConnectorFacade {

    protected ForceConnector connector;

    public abstract CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException;

    public abstract void testConnection() throws ConnectorException;

    /**
     * opType is typed Object, so callers can pass any kind of operation value. The implementation
     * decides what to do with the exception and message, and may throw ConnectorException.
     */
    public abstract void handleInvalidSessionException(Exception e, Object opType, String errorMessage)
            throws ConnectorException;

    public abstract ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException;

    public abstract ResourceObject authenticate(String userName, String password) throws ConnectorException;

    public abstract ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException;

    /**
     * No checked exception is declared here, so an implementation cannot throw ConnectorException
     * from this method.
     */
    public abstract List<AttributeDefinition> getDefaultAttributes();
}
