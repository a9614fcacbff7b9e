/*
 * Connector that builds a versioned web-service facade before each operation and hands the call to
 * it. Each operation method first calls initFacade, which reads the "version" attribute and
 * feature flags, decides whether throttling is on, stores that in the attributes unless a value is
 * already there, and puts a V1 or V2 facade into the shared field. The operation then runs on that
 * facade and always calls its cleanup in a finally block, whether it returns or throws.
 */
package branobex.connector.webservices;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.List;
import java.util.Map;

import branobex.connector.AbstractConnector;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.webservices.v1.WebServiceFacadeV1;
import branobex.connector.webservices.v2.WebServiceFacadeV2;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class WebServicesConnector extends AbstractConnector {

    // Static Logger
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesConnector.class);

    /**
     * Replaced by initFacade at the start of each operation; null until the first such call.
     */
    WebServiceFacade webServiceFacade;

    public WebServicesConnector(Application application) throws ConnectorException {
        super(application);
    }

    /**
     * Instantiates WebServiceFacade based on version attribute
     */
    protected void initFacade() {
        String connectorVersion = (String) getAttribute("version");

        // Throttling starts off and is only switched on by one of the branches below.
        boolean throttleEnabled = false;
        if (Util.isIdentityNow()) {
            // Check feature flag
            boolean useWebServicesV2 = Util.otob(getFeatureFlagValue("CON_WEB_SERVICES_V2", false));
            // Throttling follows its own flag when the V2 flag is set or a version is configured;
            // otherwise the version is forced to "v1", so a V1 facade is built with throttling
            // off.
            if (useWebServicesV2 || !Util.isEmpty(connectorVersion)) {
                throttleEnabled = Util.otob(getFeatureFlagValue("CON_WEB_SERVICES_THROTTLE_ENABLED", false));
            } else {
                connectorVersion = "v1";
            }
        } else {
            // Enable throttling by default for every version except v1.
            if (!"v1".equals(connectorVersion)) {
                throttleEnabled = true;
            }
        }

        // putIfAbsent keeps a throttleEnabled value already present in the attributes, so that
        // value wins over the computed one and later calls see the first stored value.
        getAttributes().putIfAbsent("throttleEnabled", throttleEnabled);

        LOGGER.debug(() -> "Web Services Throttling Enabled? - " + getAttributes().getBoolean("throttleEnabled"));
        // connectorVersion is reassigned above, so the lambda needs this effectively final copy.
        String current = connectorVersion;
        LOGGER.debug(() -> "Connector Version : " + current);

        // Only the exact string "v1" selects V1; null, empty or any other value selects V2.
        webServiceFacade = "v1".equals(connectorVersion) ? new WebServiceFacadeV1(this) : new WebServiceFacadeV2(this);
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        // The facade is rebuilt here so it reflects the current attributes and flags.
        initFacade();

        try {
            webServiceFacade.testConnection();
        } finally {
            // Cleanup runs even when testConnection throws.
            webServiceFacade.cleanup();
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws ConnectorException, GeneralException {
        initFacade();

        try {
            return webServiceFacade.provision(plan);
        } finally {
            webServiceFacade.cleanup();
        }
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options)
            throws ConnectorException, ObjectNotFoundException {
        initFacade();

        try {
            return webServiceFacade.getObject(objectType, identity, options);
        } finally {
            webServiceFacade.cleanup();
        }
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options)
            throws ConnectorException, SchemaNotDefinedException {
        initFacade();

        try {
            // The finally block runs once the iterator is returned, not when the caller closes it.
            return webServiceFacade.iterateObjects(objectType, filter, options);
        } finally {
            webServiceFacade.cleanup();
        }
    }


    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
            throws ConnectorException {
        initFacade();

        try {
            return webServiceFacade.iterateObjects(partition);
        } finally {
            webServiceFacade.cleanup();
        }
    }


    public ResourceObject authenticate(final String username, final String password)
            throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        initFacade();

        try {
            return webServiceFacade.authenticate(username, password);
        } finally {
            webServiceFacade.cleanup();
        }
    }


    /**
     * Supports partitions.
     */
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String,Object> ops) throws ConnectorException {
        initFacade();

        try {
            // suggestedPartitionCount, filter and ops are passed to the facade unchanged.
            return webServiceFacade.getIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
        } finally {
            webServiceFacade.cleanup();
        }
    }
}
