package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import branobex.connector.RPCService;
import branobex.connector.activedirectory.Constants.BindType;

/**
 * Makes and checks the LDAP contexts of the Active Directory connector, and finds the domain
 * controllers of a domain.
 */
public class ConnectionManager {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ConnectionManager.class);

    private ConnectionManager() {
    }

    /** A context bound with the environment (host, port, credentials). */
    public static LdapContext createContext(Hashtable<?, ?> environment) throws NamingException {
        return new InitialLdapContext(environment, null);
    }

    /**
     * Whether the context still answers: it can read the DN (the root when none is given). A
     * closed or broken connection, or a bind that no longer holds, gives false.
     */
    public static boolean validateLDAPContext(LdapContext ctx, String dn) {
        if (ctx == null)
            return false;
        try {
            CompositeName name = new CompositeName();
            if (Util.isNotNullOrEmpty(dn))
                name.add(dn);
            ctx.getAttributes(name, new String[] { "objectClass" });
            return true;
        } catch (NamingException e) {
            _log.debug(() -> "Context for " + dn + " failed validation: " + e.getMessage());
            return false;
        }
    }

    /**
     * The servers configured for the domain (its DNS name, e.g. corp.example, or its DN): the
     * servers of its domainSettings entry. Empty when the domain is not configured.
     */
    public static List<String> getConfiguredDomains(ADApplicationConfig adConfig, String domain) {
        List<String> servers = new ArrayList<String>();
        DomainConfig config = findDomain(adConfig, domain);
        if (config != null && config.getServerList() != null) {
            for (String server : config.getServerList()) {
                if (Util.isNotNullOrEmpty(server))
                    servers.add(server.trim());
            }
        }
        return servers;
    }

    /**
     * The full host names of the domain controllers to use for the domain: the configured
     * servers, each resolved to its canonical name; the domain's own name when it is configured
     * serverless. An empty (modifiable) list when none is known.
     */
    public static List<String> getFqdnsForDomainName(String domain, List<String> configuredServers, RPCService rpcService,
                                                     ADApplicationConfig adConfig) throws UnknownHostException {
        List<String> fqdns = new ArrayList<String>();
        for (String server : Util.safeIterable(configuredServers)) {
            String fqdn = InetAddress.getByName(server).getCanonicalHostName();
            if (!fqdns.contains(fqdn))
                fqdns.add(fqdn);
        }
        DomainConfig config = findDomain(adConfig, domain);
        if (fqdns.isEmpty() && config != null && config.getUseServerless()) {
            String dnsName = ADUtil.getDomainNameFromDomainDN(config.getDomainDN());
            if (dnsName != null)
                fqdns.add(InetAddress.getByName(dnsName).getCanonicalHostName());
        }
        return fqdns;
    }

    /** The domain's configuration, the domain given by its DN or its DNS name. */
    private static DomainConfig findDomain(ADApplicationConfig adConfig, String domain) {
        if (adConfig == null || Util.isNullOrEmpty(domain))
            return null;
        if (domain.contains("="))
            return adConfig.getDomainDetailsFromDomainName(domain);
        for (DomainConfig config : Util.safeIterable(adConfig.getDomainList())) {
            if (domain.equalsIgnoreCase(ADUtil.getDomainNameFromDomainDN(config.getDomainDN())))
                return config;
        }
        return null;
    }

    /**
     * A context bound by SASL (Kerberos) as the logged-in subject of a LoginContext. Closing it
     * logs that login out too, unless the login is kept for later contexts (skipCredLogout).
     */
    public static class SaslContext extends InitialLdapContext {

        private LoginContext _loginCtx;
        private String _user;
        private String _domainControllerAddress;
        private boolean _isGcCall;
        private boolean _cacheTicket;
        private BindType _bindType;
        private boolean _skipCredLogout;

        public SaslContext(Hashtable<?, ?> environment, Control[] connCtls, LoginContext loginCtx, String user,
                           String password, ADApplicationConfig adConfig, RPCService rpcService,
                           String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> environmentSettings,
                           boolean cacheTicket, BindType bindType) throws NamingException {
            super(environment, connCtls);
            _loginCtx = loginCtx;
            _user = user;
            _domainControllerAddress = domainControllerAddress;
            _isGcCall = isGcCall;
            _cacheTicket = cacheTicket;
            _bindType = bindType;
        }

        public void set_skipCredLogout(boolean skipCredLogout) {
            _skipCredLogout = skipCredLogout;
        }

        @Override
        public void close() throws NamingException {
            try {
                super.close();
            } finally {
                if (!_skipCredLogout && !_cacheTicket && _loginCtx != null) {
                    try {
                        _loginCtx.logout();
                    } catch (LoginException e) {
                        _log.warn(() -> "Failed to log out " + _user + " after closing the context to "
                                + _domainControllerAddress + " (" + _bindType + (_isGcCall ? ", GC" : "") + "): "
                                + e.getMessage());
                    }
                }
            }
        }
    }
}
