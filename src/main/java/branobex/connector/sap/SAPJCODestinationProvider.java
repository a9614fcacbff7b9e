package branobex.connector.sap;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import branobex.object.Application;

/**
 * The connectors' source of JCo destinations: one destination per application, named after it,
 * whose jco.client.* properties the connector sets from the application before connecting. JCo
 * allows one provider per process, so this one is a singleton registered with JCo's Environment on
 * first use; when an application's properties change, JCo is told to drop what it holds for it.
 */
public class SAPJCODestinationProvider implements DestinationDataProvider {

    private static final Log log = LogFactory.getLog(SAPJCODestinationProvider.class);

    private static SAPJCODestinationProvider _instance;

    private final Map<String, Properties> _destinations = new HashMap<String, Properties>();

    private DestinationDataEventListener _listener;

    private SAPJCODestinationProvider() {
    }

    public static synchronized SAPJCODestinationProvider getInstance() {
        if (_instance == null) {
            SAPJCODestinationProvider provider = new SAPJCODestinationProvider();
            Environment.registerDestinationDataProvider(provider);
            _instance = provider;
        }
        return _instance;
    }

    /** Sets the connection properties of the application's destination. */
    public synchronized void setApplicationAttributes(Application app, Properties props) {
        String name = app.getName();
        Properties old = _destinations.put(name, props);
        if (old != null && !old.equals(props) && _listener != null)
            _listener.updated(name);
    }

    /**
     * The destination of that name; with validate, it is pinged first so that a refused logon
     * fails here.
     */
    public JCoDestination connectByDestinationProvider(String destinationName, boolean validate) throws JCoException {
        JCoDestination destination = JCoDestinationManager.getDestination(destinationName);
        if (validate) {
            destination.ping();
            if (log.isDebugEnabled())
                log.debug("Destination " + destinationName + " answered.");
        }
        return destination;
    }

    public synchronized Properties getDestinationProperties(String destinationName) {
        return _destinations.get(destinationName);
    }

    public boolean supportsEvents() {
        return true;
    }

    public void setDestinationDataEventListener(DestinationDataEventListener listener) {
        _listener = listener;
    }
}
