// Stand-in for the host's API (not in this repo): the interface through which the host drives a connector.
package branobex.connector;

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

public interface Connector {

    /** Object type of accounts. */
    String TYPE_ACCOUNT = "account";
    /** Object type of groups. */
    String TYPE_GROUP = "group";

    Application getApplication();

    String getConnectorType();

    List<Schema> getDefaultSchemas();

    List<AttributeDefinition> getDefaultAttributes();

    List<Application.Feature> getSupportedFeatures();

    void testConfiguration() throws ConnectorException;

    ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException;

    CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException;

    List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
                                          Map<String, Object> options)
        throws ConnectorException;

    CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException;

    ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException;

    ResourceObject authenticate(String username, String password)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException;

    Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException;
}
