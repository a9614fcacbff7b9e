package branobex.connector;

import java.util.List;
import java.util.Map;

import eldevan.ConnectorServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.mssql.MSSQLConnectorFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Microsoft SQL Server connector.
 */
public class MSSQLServerConnector extends AbstractConnector {

    private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);
    /**
     * Only the overridden methods reach this delegate. Any other AbstractConnector method runs the
     * superclass behaviour instead.
     */
    private AbstractConnector mssqlConnectorService;

    /**
     * Constructs a new connector using the supplied configuration.
     *
     * @param application  The Application object that configures the connector.
     */
    public MSSQLServerConnector(Application application) {
	super(application);
	// The implementation is chosen once, from the application, and kept for the connector's
	// lifetime. Every overridden method forwards to it, so a later change to the application's
	// configuration does not switch implementations.
	this.mssqlConnectorService = MSSQLConnectorFactory.getMSSQLConnectorImpl(application);
    }

    /**
     * A type string that names this connector.
     */
    public String getConnectorType() {
	// This name stays the same whichever implementation the factory supplied.
	return "Microsoft SQL Server";
    }

    /**
     * Captures the connector services by calling the superclass
     * implementation of setConnectorServices and, in addition, calls
     * the setConnectorServices() method on the underlying implementation
     * instance in case it also needs to deal with the ConnectorServices. 
     */
    @Override
    public void setConnectorServices(ConnectorServices connServices) {
	super.setConnectorServices(connServices);
	// The delegate gets the same services as this wrapper. Without this call, every forwarded
	// operation would run in an implementation that never received them.
	mssqlConnectorService.setConnectorServices(connServices);
    }

    /**
     * Test that the configuration is valid.  This is done by simply
     * delegating this call to the underlying MSSQL connector
     * implementation instance that is in use.
     */
    @Override
    public void testConfiguration() throws ConnectorException {
	if (_log.isDebugEnabled()) {
	    _log.debug("-- testConfiguration()");
	}
	mssqlConnectorService.testConfiguration();
    }

    /**
     * Delegate to the underlying MSSQL connector service
     * implementation to get the requested object.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
    	    throws ConnectorException {
	if (_log.isDebugEnabled()) {
		_log.debug("-- getObject()");
	}
	return mssqlConnectorService.getObject(objectType, identity, options);
    }

    /**
     * Delegate to the underlying MSSQL connector service
     * implementation to get the default attribute definitions.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
	if (_log.isDebugEnabled()) {
	    _log.debug("-- getDefaultAttributes()");
	}
	return mssqlConnectorService.getDefaultAttributes();
    }

    /**
     * Create a closeable iterator to return objects from the source.
     * The underlying MSSQL connector service implementation
     * provides the iterator.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
	    throws ConnectorException {

	if (_log.isDebugEnabled()) {
	    _log.debug("-- iterateObjects()");
	}
	// The delegate's iterator is returned unwrapped, so the caller must close it to release
	// whatever it holds.
	return mssqlConnectorService.iterateObjects(objectType, filter, options);
    }

    /**
     * Delegate everything to the underlying target connector.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
	if (_log.isDebugEnabled()) {
	    _log.debug("-- provision()");
	}
	return mssqlConnectorService.provision(plan);
    }
}
