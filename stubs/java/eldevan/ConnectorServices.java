// Stand-in for the host's open-connector SPI (not in this repo): services the host lends a connector (decrypting secrets, reading and saving its own objects, running rules).
package eldevan;

import branobex.connector.ConnectorException;

import java.util.List;
import java.util.Map;

public interface ConnectorServices {

    String decrypt(String value);

    Object deepCopy(Object obj);

    Object getObject(Class<?> cls, String name);

    void saveObject(Object obj);

    /** Attributes of a stored object (e.g. a Link of the application) that matches the filter. */
    Map<String, Object> getAttributes(Class<?> cls, Map<String, Object> filter, List<String> attributeNames)
        throws ConnectorException;

    Object runRule(Object rule, Map<String, Object> arguments);
}
