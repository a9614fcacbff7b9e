// Stand-in for the host's open-connector SPI (not in this repo): the connector interface the host calls, its object type names and features.
package eldevan;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Declares the calls a host makes on a connector, the two object type names and the features a
 * connector can report; it carries no behavior of its own.
 */
public interface Connector {

    String OBJECT_TYPE_ACCOUNT = "account";
    String OBJECT_TYPE_GROUP = "group";

    enum Feature {
        ITERATE, GET, CREATE, UPDATE, DELETE, ENABLE, UNLOCK, SET_PASSWORD, AUTHENTICATE, DISCOVER_SCHEMA
    }

    void configure(ConnectorConfig config, Log log);

    void setObjectType(String objectType);

    String getObjectType();

    List<String> getSupportedObjectTypes();

    List<Feature> getSupportedFeatures(String objectType);

    void testConnection();

    Schema discoverSchema();

    Iterator<Map<String, Object>> iterate(Filter filter);

    List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> options);

    Iterator<Map<String, Object>> iterate(Partition partition);

    Map<String, Object> read(String nativeIdentifier);

    Result create(String nativeIdentifier, List<Item> items);

    Result update(String nativeIdentifier, List<Item> items);

    Result delete(String nativeIdentifier, Map<String, Object> options);

    Result enable(String nativeIdentifier, Map<String, Object> options);

    Result disable(String nativeIdentifier, Map<String, Object> options);

    Result unlock(String nativeIdentifier, Map<String, Object> options);

    Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
                       Map<String, Object> options);

    Map<String, Object> authenticate(String identity, String password);

    void provision(Plan plan);

    Result checkStatus(String id);

    void close();
}
