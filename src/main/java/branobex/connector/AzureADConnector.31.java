package branobex.connector;

import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import branobex.object.Server;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {



    private static final String CACHE_HOSTS = "cacheHosts";

    private static final String CACHE_RMI_PORT = "cacheRmiPort";

    private static final String CACHE_REMOTE_OBJECT_PORT = "cacheRemoteObjectPort";

    private static final String VALIDATE_CACHE_CONFIG = "Invalid Cache Configuration: ";


    private List<CacheHost> _cacheHosts;

    List<Server> _taskServers;

    private static ConnectorLogger logger;

    public List<CacheHost> getCacheHosts()
        throws ConnectorException {
        // Built once and cached, but left null when neither source yields hosts, so each later
        // call re-reads the configuration.
        if (_cacheHosts == null) {
            List<Map<String, String>> hostsFromAppConfig =
                getListAttribute(CACHE_HOSTS);
            // Hosts listed on the application take precedence; task servers are used only when
            // that list is empty.
            if (!Util.isEmpty(hostsFromAppConfig)) {
                logger.debug(() -> "Cache hosts are defined in application : "
                    + Arrays.toString(hostsFromAppConfig.toArray()));
                this._cacheHosts = new ArrayList<>();
                for (Map<String, String> cacheHostMap : hostsFromAppConfig) {
                    try {
                        this._cacheHosts.add(new CacheHost(cacheHostMap));
                    } catch (Exception e) {
                        throw new ConnectorException(e);
                    }
                }
            } else {
                if (!Util.isEmpty(_taskServers)) {
                    String rmiPort = (String) getAttribute(CACHE_RMI_PORT);
                    // A missing port passes this check because isNumeric treats null as numeric.
                    if (!isNumeric(rmiPort)) {
                        throw new ConnectorException(
                            VALIDATE_CACHE_CONFIG + "cacheRmiPort is not valid");
                    }
                    logger.debug(() -> "Reading from task Servers  : "
                        + Arrays.toString(this._taskServers.toArray()));
                    int cacheRmiPort = getIntAttribute(CACHE_RMI_PORT);
                    int cacheRemoteObjectPort =
                        getIntAttribute(CACHE_REMOTE_OBJECT_PORT);
                    // With a non-positive RMI port no hosts are built and the method returns null.
                    if (cacheRmiPort > 0) {
                        this._cacheHosts = new ArrayList<>();
                        // a remote object port of -1 means it is not set
                        for (Server server : this._taskServers) {
                            this._cacheHosts
                                .add(new CacheHost(server.getName(),
                                        cacheRmiPort,
                                        cacheRemoteObjectPort == -1 ? null
                                            : cacheRemoteObjectPort));
                        }
                    }
                }
            }
        }
        return _cacheHosts;
    }

    public int getRemoteObjectPort()
        throws ConnectorException {
        String remoteObjectPort = (String) getAttribute(CACHE_REMOTE_OBJECT_PORT);
        int rop = -1;
        // Validation runs before the cache hosts are consulted, so a non-numeric setting throws
        // even when hosts would supply the port.
        if (isNumeric(remoteObjectPort)) {
            rop = getIntAttribute(CACHE_REMOTE_OBJECT_PORT);
        } else {
            throw new ConnectorException(VALIDATE_CACHE_CONFIG
                + "cacheRemoteObjectPort provided is not valid");
        }
        // The first cache host's remote object port replaces the configured value, and a null port
        // there becomes -1.
        if (!Util.isEmpty(getCacheHosts())) {
            Integer cacheRemoteObjectPort =
                getCacheHosts().get(0).getRemoteObjectPort();
            rop = cacheRemoteObjectPort == null ? -1
                : getCacheHosts().get(0).getRemoteObjectPort();
        }
        return rop;
    }

    public String encodeCacheName(String namespace)
            throws ConnectorException {
        // URLEncoder turns spaces into '+', so "my cache" becomes "my+cache".
        try {
            namespace = URLEncoder.encode(namespace, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }
        return namespace;
    }


    // A missing value counts as numeric; otherwise it has to parse as an int.
    public static boolean isNumeric(String stringToParse) {
        if (stringToParse == null) {
            return true;
        }
        try {
            Integer.parseInt(stringToParse);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
