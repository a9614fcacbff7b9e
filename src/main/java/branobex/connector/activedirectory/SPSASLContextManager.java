/*
 * Opens Kerberos (GSSAPI) SASL LDAP contexts for an Active Directory connector: getInstance checks
 * the UPN and resolves the domain controller, then getSASLContextForLDAP logs in through a JAAS
 * LoginContext and opens the LDAP context inside Subject.doAs. Every manager instance shares two
 * static caches: KDC entries keyed by domain, which are written out as a krb5 configuration file
 * in the temp directory, and logged-in LoginContexts keyed by user and application. One fair
 * static read-write lock guards both caches and the file. When a domain is missing from the cache,
 * or caching is off, the code takes the write lock, checks again, adds the missing domains and
 * rewrites the whole file before it logs in. A failed attempt is retried once with a forced
 * rewrite and a fresh login that is not cached, unless the error says the credentials are expired,
 * invalid or revoked.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.activedirectory.Constants.BindType;

/**
 * This class will be responsible for creating and managing different
 * {@link ConnectionManager.SaslContext} objects. Primary responsibility of
 * this class is to transparently manage the KRB configuration file and cache
 * the update the KDC entry in the current KRB configuration file. This class is
 * also responsible for creating, managing and caching LoginContext objects
 * using the appropriate Kerberos Login module.
 * 
 *
 */
@Untraced
public class SPSASLContextManager
{
    /**
     * TGT Cache key to store the key and value pair for User name and its
     * entry in the cache.
     * 
     *
     */
    public static class TGTCacheKey
    {
        /**
         * Half of the cache identity; equals and hashCode compare it without regard to case, so
         * "AD" and "ad" name the same cache slot.
         */
        private final String applicationName;
        /**
         * User Principal Name
         */
        private final String userName;
        /**
         * Set at construction and never used by equals or hashCode, so a key built later still
         * finds an entry cached earlier.
         */
        private final Long timeStamp;

        /**
         * init upper-cases the user name before it reaches here, and equality ignores case, so the
         * key is insensitive to how the UPN was typed.
         */
        public TGTCacheKey(final String userName, final String applicationName)
        {
            this.applicationName = applicationName;
            this.userName = userName;
            timeStamp = System.currentTimeMillis();
        }

        /**
         * @return the userName
         */
        public String getUserName()
        {
            return userName;
        }

        /**
         * @return the applicationName
         */
        public String getApplicationName()
        {
            return applicationName;
        }

        /**
         * @return the timeStamp
         */
        public Long getTimeStamp()
        {
            return timeStamp;
        }

        @Override
        public int hashCode()
        {
            // Both parts are lower-cased before hashing so that keys which equalsIgnoreCase calls
            // equal also land in the same HashMap bucket.
            final int prime = 31;
            int result = 1;
            result =
                prime * result + ((applicationName == null) ? 0 : applicationName.toLowerCase().hashCode());
            result = prime * result + ((userName == null) ? 0 : userName.toLowerCase().hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            boolean returnValue = false;
            if (this == obj)
            {
                returnValue = true;
            }
            else if (obj == null)
            {
                returnValue = false;
            }
            else if (getClass() != obj.getClass())
            {
                returnValue = false;
            }
            else
            {
                TGTCacheKey other = (TGTCacheKey) obj;
                // The application name is checked first, and a mismatch returns false at once so
                // the user name is never looked at.
                if (applicationName == null)
                {
                    if (other.applicationName != null)
                    {
                        returnValue = false;
                        return returnValue;
                    }
                }
                else if (!applicationName.equalsIgnoreCase(other.applicationName))
                {
                    returnValue = false;
                    return returnValue;
                }
                // Reached only when the application names matched; from here the user name alone
                // decides the result.
                if (userName == null)
                {
                    if (other.userName != null)
                    {
                        returnValue = false;
                    }
                    else
                    {
                        returnValue = true;
                    }
                }
                else if (!userName.equalsIgnoreCase(other.userName))
                {
                    returnValue = false;
                }
                else
                {
                    returnValue = true;
                }
            }
            return returnValue;
        }

        @Override
        public String toString()
        {
            // Leaves out the timestamp, which matches the fields that take part in equality.
            StringBuilder builder = new StringBuilder();
            builder.append("TGTCacheKey [applicationName=");
            builder.append(applicationName);
            builder.append(", userName=");
            builder.append(userName);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * This class represents the KDC information that will be written in the
     * KRB configuration file of the system.
     * 
     * Sample domain_realm entry:
     * 
     * [domain_realm]
     * .sub.corp.example = SUB.CORP.EXAMPLE
     * 
     * 
     *
     */
    @Untraced
    private static class KDCCacheEntry
    {
        // Represents the domain name : SUB.CORP.EXAMPLE
        private String domain = "";

        // Represents the domain realm entry
        private String domainRealm = "";

        // Represents the KDCs for the domain realm.
        // Example: dc01.sub.corp.example dc02.sub.corp.example
        private List<String> kdcDomainServers = null;

        /**
         * Only the domain and the server list are kept, and the list is stored by reference, so
         * addKDCServerIfNotPresent grows the caller's list. Lookup probes are built with null
         * realm and list, which works because equality uses the domain alone.
         */
        public KDCCacheEntry(final String domain,
            final String domainRealm,
            final List<String> kdcDomainServerList)
        {
            super();
            this.domain = domain;
            this.kdcDomainServers = kdcDomainServerList;
        }

        /**
         * Builds the server list for one domain. Without an application config it uses the
         * reverse-resolved host name of the domain itself. With a config it asks ConnectionManager
         * for the domain's FQDNs, and falls back to the domain's host name only when the domain
         * has no configuration in the application.
         */
        public static KDCCacheEntry getInstance(final String domain,
            final ADApplicationConfig adConfig,
            final RPCService rpcService) throws ConnectorException
        {
            // A blank domain cannot name a realm, so it is rejected before any DNS lookup.
            if (Util.isNullOrEmpty(domain))
            {
                throw new ConnectorException("Unable to Create KDC entry for the Domain. Provided domain is null or empty");
            }
            // get the domain realm.
            String domainRealm = getDomainReamEntry(domain);

            // create the KDC Server list.
            List<String> kdcDomainServerList = null;
            // With no config, the KDC list has exactly one entry: the name that reverse lookup of
            // the domain gives back, for example the host behind "corp.example".
            if (adConfig == null)
            {
                // Resolve the host name of the domain itself.
                List<String> kdcServers = new ArrayList<String>();
                try
                {
                    kdcServers.add(InetAddress.getByName(domain).getHostName());
                }
                catch (UnknownHostException e)
                {
                    throw new ConnectorException("Unable to find Host for the domain: " + domain, e);
                }
                kdcDomainServerList = kdcServers;

                // Create the KDC entry.
                return new KDCCacheEntry(domain, getDomainReamEntry(domain), kdcDomainServerList);
            }
            else
            {
                List<String> fqdnsForDomain;
                try
                {
                    // The configured domains for this name and the RPC service are passed through
                    // so that ConnectionManager can find the domain controllers to list as KDCs.
                    fqdnsForDomain =
                        ConnectionManager.getFqdnsForDomainName(domain,
                            ConnectionManager.getConfiguredDomains(adConfig, domain),
                            rpcService,
                            adConfig);
                    // An empty result is acceptable only for a domain the application does not
                    // configure; a configured domain that yields no servers ends at the check
                    // below.
                    if (Util.isEmpty(fqdnsForDomain))
                    {
                        // Domain not configured in the application: fall back
                        // to the host name of the domain itself.
                        if (adConfig.getDomainConfigFromDomainDN(domain) == null)
                        {
                            LOGGER.debug(() -> " Domain Configuration for the domain: " + domain + " is not present in the application");
                            fqdnsForDomain.add(InetAddress.getByName(domain).getHostName());
                        }
                        // Still empty after the fallback means no KDC can be written for the
                        // realm, so SASL setup for this domain stops here.
                        if (Util.isEmpty(fqdnsForDomain))
                        {
                            throw new ConnectorException("Empty FQDN servers were returned by the internal API. Cannot proceed with domain SASL context creation for: " + domain);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Every failure in the block, including the ConnectorException thrown just
                    // above and any lookup failure, is wrapped again under this one message.
                    throw new ConnectorException("Could not create LDAP context using SASL. Error occurred while finding the fastest dc for the domain " + domain,
                        e);
                }
                kdcDomainServerList = fqdnsForDomain;
                // Create the KDC entry.
                return new KDCCacheEntry(domain, domainRealm, kdcDomainServerList);
            }
        }

        /**
         * @return the realmEntry
         */
        public String getRealmEntry()
        {
            // This method will return the KDC entry that is needed to be
            // added in the KRB configuration file, one "kdc = " line per
            // server:
            // kdc = dc01.sub.corp.example
            // kdc = dc02.sub.corp.example
            StringBuilder kdcEntriesForRealm = new StringBuilder();
            // One line per server, so the list [dc01.corp.example, dc02.corp.example] becomes "kdc
            // = dc01.corp.example\nkdc = dc02.corp.example\n".
            for (String kdcServerEntry : kdcDomainServers)
            {
                kdcEntriesForRealm.append("kdc = " + kdcServerEntry).append("\n");
            }
            // Fills the shared realm template from Constants: every occurrence of the domain token
            // becomes the upper-case domain, for example CORP.EXAMPLE, and every "kdcEntries"
            // token becomes the kdc lines built above. An empty server list leaves that token
            // replaced by nothing.
            return new String(Constants.Kerberos.MULTIPLE_REALM_ENTRIES)
                .replace("DOMAIN.NAME".toUpperCase(), domain.toUpperCase())
                .replace("kdcEntries", kdcEntriesForRealm);
        }

        /**
         * @return the domainRealm
         */
        public String getDomainRealmEntry()
        {
            // Maps the domain and its subdomains to the realm; "sub.corp.example" gives
            // ".sub.corp.example = SUB.CORP.EXAMPLE".
            return "." + domain.toLowerCase() + " = " + domain.toUpperCase();
        }

        /**
         * Static form of the same mapping, usable in getInstance before any entry exists.
         */
        public static String getDomainReamEntry(final String domain)
        {
            return "." + domain.toLowerCase() + " = " + domain.toUpperCase();
        }

        public void addKDCServerIfNotPresent(final String kdcFQDNString)
        {
            // Does nothing on a blank name, on an empty or null list (so it never starts a list)
            // and on a name already present, which keeps duplicate kdc lines out of the file.
            if (Util.isNotNullOrEmpty(kdcFQDNString)
                && !Util.isEmpty(kdcDomainServers)
                && !isKDCServerFQDNPresent(kdcFQDNString))
            {
                kdcDomainServers.add(kdcFQDNString);
            }
        }

        public boolean isKDCServerFQDNPresent(final String kdcFQDNString)
        {
            boolean found = false;
            if (Util.isNotNullOrEmpty(kdcFQDNString) && !Util.isEmpty(kdcDomainServers))
            {
                for (String kdcServer : Util.safeIterable(kdcDomainServers))
                {
                    // Both sides are trimmed and compared ignoring case, so " DC01.corp.example "
                    // matches "dc01.CORP.EXAMPLE".
                    if (kdcFQDNString.trim().equalsIgnoreCase(kdcServer.trim()))
                    {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }

        @Override
        public int hashCode()
        {
            // Only the lower-cased domain is hashed, which matches equals. CURRENT_KDC_ENTRIES can
            // therefore hold one entry per domain whatever its case or server list.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((domain == null) ? 0 : domain.toLowerCase().hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            KDCCacheEntry other = (KDCCacheEntry) obj;
            if (domain == null)
            {
                if (other.domain != null)
                {
                    return false;
                }
            }
            else if (!domain.equalsIgnoreCase(other.domain))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("KDCEntry [domain=");
            builder.append(domain);
            builder.append(", domainRealm=");
            builder.append(domainRealm);
            builder.append(", kdcDomainServers=");
            builder.append(kdcDomainServers);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * This class represents the callback handler thats passed into the login
     * context. Using this mechanism, any callbacks received by the connector
     * will be passed to the specific prompt message handler provided by the JVM
     * i.e., the Krb5LoginModule.
     * 
     * This CallBackHandler will be called in case if the Krb5LoginModule
     * supports legacy or interactive mode for the user prompt. That is, could
     * pass the username and password while initiating the login operation.
     *
     */
    public static class LoginCallbackHandler implements CallbackHandler
    {
        /**
         * Supplied to NameCallback only when not null; PasswordCallback always receives the
         * password.
         */
        private String username = null;

        private String password = null;

        public LoginCallbackHandler(final String username, final String password)
        {
            super();
            this.username = username;
            this.password = password;
        }

        /**
         * Answers the Krb5LoginModule prompts during login(). Callback types other than name and
         * password are skipped silently rather than rejected with UnsupportedCallbackException.
         */
        @Override
        public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            if (callbacks != null)
            {
                for (int i = 0; i < callbacks.length; i++)
                {
                    if (callbacks[i] instanceof NameCallback && username != null)
                    {
                        NameCallback nc = (NameCallback) callbacks[i];
                        nc.setName(username);
                    }
                    else if (callbacks[i] instanceof PasswordCallback)
                    {
                        PasswordCallback pc = (PasswordCallback) callbacks[i];
                        pc.setPassword(password.toCharArray());
                    }
                }
            }
        }
    }

    /**
     * SASL context created for Kerberos (GSSAPI) authentication.
     */
    public static class KRBSaslContext extends ConnectionManager.SaslContext
    {
        /**
         * Private so that construction goes through getInstance, which sets the skipCredLogout
         * flag after the superclass constructor has received all the other settings.
         */
        private KRBSaslContext(final Hashtable<?, ?> environment,
            final Control[] connCtls,
            final LoginContext loginCtx,
            final String user,
            final String password,
            final ADApplicationConfig adConfig,
            final RPCService rpcService,
            final String domainControllerAddress,
            final boolean isGcCall,
            final Hashtable<String, Object> environmentSettings,
            final boolean cacheTicket,
            final BindType bindType) throws NamingException
        {
            super(environment,
                connCtls,
                loginCtx,
                user,
                password,
                adConfig,
                rpcService,
                domainControllerAddress,
                isGcCall,
                environmentSettings,
                cacheTicket,
                bindType);
        }

        public static KRBSaslContext getInstance(final Hashtable<?, ?> environment,
            final Control[] connCtls,
            final LoginContext loginCtx,
            final String user,
            final String password,
            final ADApplicationConfig adConfig,
            final RPCService rpcService,
            final String domainControllerAddress,
            final boolean isGcCall,
            final Hashtable<String, Object> environmentSettings,
            final boolean cacheTicket,
            final boolean skipCredLogout,
            final BindType bindType) throws NamingException
        {
            KRBSaslContext context = new KRBSaslContext(environment,
                connCtls,
                loginCtx,
                user,
                password,
                adConfig,
                rpcService,
                domainControllerAddress,
                isGcCall,
                environmentSettings,
                cacheTicket,
                bindType);
            // Only true is pushed down, so a false flag leaves whatever default the superclass
            // sets.
            if (skipCredLogout)
            {
                context.set_skipCredLogout(true);
            }
            return context;
        }
    }

    /**
     * Privileged action run through Subject.doAs to perform the LDAP Context
     * creation using SASL.
     * 
     *
     */
    public static class LDAPContextCreator<LdapContext> implements PrivilegedExceptionAction<LdapContext>
    {
        /**
         * Logger instance
         */
        private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(LDAPContextCreator.class);
        private String user = null;
        private String password = null;
        private String _domainControllerAddress = null;
        private ADApplicationConfig _adConfig = null;
        private RPCService _rpcService = null;
        private boolean _isGcCall = false;
        private Hashtable<String, Object> environmentSettings = null;
        private boolean _cacheTicket = false;
        private Constants.BindType _bindType = null;
        /**
         * The LoginContext that produced the Subject; it is handed to the SASL context along with
         * the other settings.
         */
        private LoginContext finalTicketToBePassed = null;
        private boolean skipCredLogout;

        public LDAPContextCreator()
        {
            super();
        }

        /**
         * Must be called before run, because run reads every field set here; returning this lets
         * the caller build and initialise the action inline in Subject.doAs. The log line masks
         * the password.
         */
        public PrivilegedExceptionAction<LdapContext> initVars(final String user,
            final String password,
            final ADApplicationConfig adConfig,
            final RPCService rpcService,
            final String domainControllerAddress,
            final boolean isGcCall,
            final Hashtable<String, Object> environmentSettings,
            final boolean cacheTicket,
            final Constants.BindType bindType,
            final LoginContext finalTicketToBePassed,
            final boolean skipCredLogout)
        {
            this.user = user;
            this.password = password;
            this._adConfig = adConfig;
            this._rpcService = rpcService;
            this._domainControllerAddress = domainControllerAddress;
            this._isGcCall = isGcCall;
            this.environmentSettings = environmentSettings;
            this._cacheTicket = cacheTicket;
            this._bindType = bindType;
            this.finalTicketToBePassed = finalTicketToBePassed;
            this.skipCredLogout = skipCredLogout;
            LOGGER.debug(() -> "Within PrivilegedAction::initVars(user = " + user + ", password = " + (password != null ? "******" : null) + ", adConfig = " + _adConfig + "," + " domainControllerAddress = " + _domainControllerAddress + ", isGcCall = " + _isGcCall + ", " + " cacheTicket = " + _cacheTicket + ", bindType = " + _bindType + ") ");
            return this;
        }

        /**
         * Runs inside Subject.doAs, so the GSSAPI mechanism takes the Kerberos credentials from
         * the Subject and not from the environment. The shared environmentSettings table is
         * changed in place and passed to the context as both of its environment arguments.
         */
        @SuppressWarnings("unchecked")
        @Override
        public LdapContext run() throws NamingException, UnknownHostException
        {
            // Most important points needed to create the LDAP Context using
            // SASL
            // 1) Need to pass the java.naming.security.authentication with
            // value: = GSSAPI
            // 2) Need to add a new property: javax.security.sasl.qop = :
            // auth-conf
            // 3) the credential values cannot be passed in the
            // environmentSettings
            environmentSettings.put(javax.naming.Context.SECURITY_AUTHENTICATION, "GSSAPI");
            // auth-conf = Authorization / Authentication and confidentiality
            // auth-int = Authorization / Authentication and integrity.
            // using auth-conf
            environmentSettings.put("javax.security.sasl.qop", "auth-conf");
            // With GSSAPI the password has already been used by the LoginContext, so it is taken
            // out of the environment the LDAP layer sees.
            environmentSettings.remove(javax.naming.Context.SECURITY_CREDENTIALS);
            // Replace the domain controller address in the URL with its host
            // name.
            String existingURL = (String) environmentSettings.get(javax.naming.Context.PROVIDER_URL);
            existingURL = existingURL.replace(_domainControllerAddress, InetAddress.getByName(_domainControllerAddress).getHostName());
            environmentSettings.put(javax.naming.Context.PROVIDER_URL, existingURL);

            ConnectionManager.SaslContext saslCtx = null;
            LdapContext ldapCtx = null;

            // Kerberos SASL context initialization.
            saslCtx = KRBSaslContext.getInstance(environmentSettings, null, finalTicketToBePassed,
                user, password, _adConfig, _rpcService, _domainControllerAddress, _isGcCall, environmentSettings,
                _cacheTicket, skipCredLogout, _bindType);
            // The KRBSaslContext is itself the LDAP context, so the cast returns it unchanged.
            ldapCtx = (LdapContext) saslCtx;
            return ldapCtx;
        }
    }

    /**
     * Represents the Runtime JAAS configuration that will be created at runtime
     * and will be passed into the LoginContext for creating the appropriate
     * KRB5LoginModule
     * 
     *
     */
    public static class RuntimeJAASConfiguration extends Configuration
    {
        // Actual config for the login module
        private final Map<String, AppConfigurationEntry[]> jaasConfigEntries;

        /** Creates a new instance of RuntimeJAASConfiguration */
        public RuntimeJAASConfiguration()
        {
            // Keyed by the name that LoginContext passes in, which here is always
            // LOGIN_MODULE_NAME.
            jaasConfigEntries = new HashMap<String, AppConfigurationEntry[]>();
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String domain)
        {
            // Returns null for any name that was never configured, and LoginContext construction
            // then fails for that name.
            return jaasConfigEntries.get(domain);
        }

        private void configureJAASConfigInstance(final String loginModuleName, final String loginClass, final AppConfigurationEntry.LoginModuleControlFlag controlFlag, final Map<String, ?> options)
        {
            // Exactly one login module per name; a second call with the same name replaces the
            // earlier array.
            AppConfigurationEntry jaasConfigEntry[] = new AppConfigurationEntry[1];
            jaasConfigEntry[0] = new AppConfigurationEntry(loginClass, controlFlag, options);
            jaasConfigEntries.put(loginModuleName, jaasConfigEntry);
        }

        public static RuntimeJAASConfiguration getJAASConfigInstance(final String loginModuleName, final String loginClass, final AppConfigurationEntry.LoginModuleControlFlag controlFlag, final Map<String, ?> options)
        {
            // Factory that builds a configuration holding the single given entry.
            RuntimeJAASConfiguration rjc = new RuntimeJAASConfiguration();
            rjc.configureJAASConfigInstance(loginModuleName, loginClass, controlFlag, options);
            return rjc;
        }
    }

    /**
     * Logger instance
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(SPSASLContextManager.class);

    /**
     * Reentrant read-write lock
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);

    /**
     * A thread holding the write lock may also take the read lock, as
     * generateAndInitializeLoginContext does under performAtomicCreateLdapCtxOperation. A thread
     * holding only the read lock must release it before taking the write lock, or it blocks
     * forever.
     */
    private static final WriteLock WRITE_LOCK = LOCK.writeLock();

    /**
     * Read view of the same fair lock; the read holds in this class are all short and released in
     * finally blocks.
     */
    private static final ReadLock READ_LOCK = LOCK.readLock();

    /**
     * Map representing the Current TGT ticket cached for users that access this
     * application instance.
     */
    private static final Map<TGTCacheKey, LoginContext> USER_TGT_CACHE = new HashMap<>();

    /**
     * Represents the KDC stored in the cache
     */
    private static final Set<KDCCacheEntry> CURRENT_KDC_ENTRIES = new HashSet<>();

    /**
     * Set once by the static block, and null when the temp directory property is missing; init
     * refuses to run in that case.
     */
    private static String KERBEROS_CONF_FILE_PATH;

    /**
     * JAAS login module class used for every Kerberos login made here.
     */
    private static final String KRB_LOGIN_MODULE_MECHANISM = "com.sun.security.auth.module.Krb5LoginModule";

    /**
     * Used both as the JAAS entry name in generateJAASConfigObject and as the LoginContext name,
     * so the two always match.
     */
    private static final String LOGIN_MODULE_NAME = SPSASLContextManager.class.getName();

    /**
     * Built once in the static block and shared by every LoginContext this class creates.
     */
    private static RuntimeJAASConfiguration JAAS_CONFIGURATION_OBJECT = null;

    /**
     * Connector instance
     */
    private ADLDAPConnector connectorInstance = null;

    /**
     * Chosen in init from the argument, then the connector's RPC service, then a service the
     * connector creates.
     */
    private RPCService rpcService = null;
    /**
     * AD Application config
     */
    private ADApplicationConfig adAppConfig = null;

    /**
     * User
     */
    private String userName = "";

    /**
     * Upper-case realm taken from the part of the UPN after '@'; it keys the KDC cache lookups.
     */
    private String userDomain = "";

    /**
     * Password
     */
    private String password = "";

    /**
     * For a DNS bind, init replaces this with the resolved IP address.
     */
    private String domainControllerAddress = "";

    // Kerberos options set in the bind settings
    private Map<String, Object> kerberosSASLOptions = null;

    /**
     * Cleared in init when the bind options turn off the Kerberos cache; then every call makes a
     * new login and none is stored.
     */
    private boolean useSASLCache = true;

    private Hashtable<String, Object> environmentSettings = null;

    private BindType bindType = null;

    private String applicationName = null;

    /**
     * False when the user's realm differs from the domain of the domain controller. Both realms
     * then go into the krb5 file, and the controller is not added as a KDC.
     */
    private boolean serviceAccountBelongsToDomain = true;

    /**
     * Holds the reverse-resolved host name of the controller at first; init then reduces it to
     * that host's domain.
     */
    private String dcDomainToBeAdded = "";

    private boolean isGCCall = false;

    // Passed on to the SASL context as its skipCredLogout flag; turned off
    // when the SASL cache is not used.
    private boolean skipCredLogout = true;

    /**
     * Static initialisers run in text order, and this block depends on LOGIN_MODULE_NAME, which is
     * declared above it.
     */
    static
    {
        JAAS_CONFIGURATION_OBJECT = SPSASLContextManager.generateJAASConfigObject();
        // The KRB configuration file is kept in the temp directory.
        String tempDir = System.getProperty("java.io.tmpdir");
        if (Util.isNotNullOrEmpty(tempDir))
        {
            // A temp directory of "/tmp" becomes "/tmp/" so the file name is joined with exactly
            // one separator.
            if (!tempDir.endsWith(File.separator))
            {
                tempDir += File.separator;
            }
            KERBEROS_CONF_FILE_PATH = tempDir + "iiq.ad.krb5.conf";
        }
        else
        {
            KERBEROS_CONF_FILE_PATH = null;
        }
    }

    /**
     * Creates the manager for the given connector instance
     */
    private SPSASLContextManager(final ADLDAPConnector connectorInstance)
    {
        // The connector has to be non-null here; getInstance checks this before calling the
        // constructor.
        this.connectorInstance = connectorInstance;
        this.adAppConfig = connectorInstance.getADApplicationConfig();
    }

    /**
     * The only way to build a manager. It constructs and initialises a new instance on every call,
     * and wraps a name-resolution failure from init in a ConnectorException.
     */
    public final static SPSASLContextManager getInstance(final ADLDAPConnector connectorInstance,
        final String userName,
        final String password,
        final String domainControllerAddress,
        final Hashtable<String, Object> environmentSettings,
        final RPCService rpcService,
        final BindType bindType,
        final Map<String, Object> kerberosSASLOptions,
        final boolean isGcCall) throws ConnectorException
    {
        if (connectorInstance == null)
        {
            throw new ConnectorException("Invalid request to create SASL context. Connector instance is null");
        }
        SPSASLContextManager saslManager = new SPSASLContextManager(connectorInstance);
        if (saslManager != null)
        {
            try
            {
                saslManager.init(userName,
                    password,
                    domainControllerAddress,
                    environmentSettings,
                    bindType,
                    rpcService,
                    kerberosSASLOptions,
                    isGcCall);
            }
            catch (UnknownHostException e)
            {
                throw new ConnectorException("ERROR occurred while instantiating SPSASLContextManager, cannot proceed with context creation",
                    e);
            }
        }
        return saslManager;
    }

    /**
     * Checks the inputs, normalises the UPN and realm, optionally swaps the controller host for
     * its IP, finds the controller's domain, and chooses the RPC service. getSASLContextForLDAP
     * depends on every field set here.
     */
    private void init(final String userName,
        final String password,
        final String domainControllerAddress,
        final Hashtable<String, Object> environmentSettings,
        final BindType bindType,
        final RPCService rpcService,
        final Map<String, Object> kerberosSASLOptions,
        final boolean isGcCall) throws UnknownHostException, ConnectorException
    {
        // Without a file path there is nowhere to write the krb5 configuration, so nothing else
        // can work.
        if (Util.isNullOrEmpty(KERBEROS_CONF_FILE_PATH))
        {
            throw new ConnectorException("Kerberos Configuration file is not initialized. Cannot proceed with authentication");
        }
        // Password and UPN must be non-blank and the controller address and environment non-empty.
        if (Util.isNullOrEmpty(userName)
            || Util.isNullOrEmpty(password)
            || Util.isEmpty(domainControllerAddress)
            || Util.isEmpty(environmentSettings))
        {
            throw new ConnectorException("ERROR:: Cannot create SPSASLContextManager instance. Invalid data received");
        }
        // Kerberos needs a realm, which comes from the UPN; "svc" alone is rejected.
        if (!userName.contains("@"))
        {
            throw new ConnectorException("Username " + userName + " must be in User Principal Name (UPN) format");
        }
        this.userName = userName.toUpperCase();
        userDomain = (this.userName.split("@")[1]).toUpperCase();
        this.password = password;
        this.domainControllerAddress = domainControllerAddress;
        this.environmentSettings = environmentSettings;
        this.bindType = bindType;
        this.applicationName = connectorInstance.getApplication().getName();
        this.kerberosSASLOptions = kerberosSASLOptions;
        this.isGCCall = isGcCall;

        // Check for the use KRB SASL cache attribute
        if (!Util.isEmpty(this.kerberosSASLOptions))
        {
            // The cache is turned off only when the option is present and Util.otob reads it as
            // false; a missing option leaves it on.
            if (this.kerberosSASLOptions.containsKey("useSASLKRBCache")
                && !Util.otob(this.kerberosSASLOptions.get("useSASLKRBCache")))
            {
                // In case if useSASLKRBCache is false then the LoginContext
                // is created every time instead of being taken from the cache
                useSASLCache = false;
            }
        }
        // For a DNS bind the URL is pointed at the controller's IP address; LDAPContextCreator.run
        // later puts back the reverse-resolved host name, so the final URL names the controller's
        // own host.
        if (this.bindType == BindType.DNS)
        {
            // Get the IP address of the domain controller
            String ipAddressOfDns = InetAddress.getByName(this.domainControllerAddress).getHostAddress();
            // Update the environment settings that will be used to create LDAP
            // Context.
            String existingURL = (String) environmentSettings.get(javax.naming.Context.PROVIDER_URL);
            existingURL = existingURL.replace(this.domainControllerAddress, ipAddressOfDns);
            environmentSettings.put(javax.naming.Context.PROVIDER_URL, existingURL);
            this.domainControllerAddress = ipAddressOfDns;
        }
        // Get the domain name of the domain controller address
        dcDomainToBeAdded = (InetAddress.getByName(this.domainControllerAddress).getHostName());

        // Count the dots to check that the name is a FQDN
        long count = dcDomainToBeAdded.chars().filter(ch -> ch == '.').count();
        if (count > 1)
        {
            dcDomainToBeAdded = (ADUtil.getDomainNameFromFqdn(dcDomainToBeAdded));
            // Realm names are upper-case, so the comparison ignores case; a user in CORP.EXAMPLE
            // with a controller in SUB.CORP.EXAMPLE clears serviceAccountBelongsToDomain.
            if (!userDomain.equalsIgnoreCase(dcDomainToBeAdded))
            {
                serviceAccountBelongsToDomain = false;
            }
        }
        else
        {
            throw new ConnectorException("FATAL :: Domain controller address: " + this.domainControllerAddress + " cannot be resolved to FQDN");
        }
        // Has to come after the useSASLCache option is read, because it depends on that flag.
        determineSkipCredLogoutBehavoir();
        // An explicit service wins; otherwise the connector's own service, and last a service the
        // connector is asked to create.
        if (rpcService != null)
        {
            this.rpcService = rpcService;
        }
        else if (connectorInstance.getRPCService() != null)
        {
            this.rpcService = connectorInstance.getRPCService();
        }
        else
        {
            this.rpcService = (connectorInstance.getService(true, false));
        }
    }

    private void determineSkipCredLogoutBehavoir()
    {
        // Without the cache, each login belongs to a single context only, and the false flag is
        // passed on to the SASL context.
        if (!useSASLCache)
        {
            skipCredLogout = false;
        }
    }

    /**
     * This method will return the SASL context for LDAP.
     * 
     * @return
     * @throws Exception
     */
    public LdapContext getSASLContextForLDAP() throws Exception
    {
        LdapContext ldapCtx = null;

        // Worked out without the write lock; performAtomicCreateLdapCtxOperation checks again once
        // it holds the lock, so two threads can both see true here while only the first one
        // rewrites the file.
        boolean atomicOperationNeeded = checkIfAtomicOperationIsNeeded();
        try
        {
            // Initial context creation using KRB. If something goes wrong, then
            // we will perform retry logic to recreate the context
            try
            {
                if (atomicOperationNeeded)
                {
                    LOGGER.info(() -> "The domain:" + userDomain + " for the service account: " + userName + " is not present in the KRB configuration file.");
                    // Returns null when another thread added the domain in the meantime, and the
                    // plain path below then builds the context.
                    ldapCtx = performAtomicCreateLdapCtxOperation(useSASLCache, false);
                }
                // Normal path: the realm is already in the file, so the cache is used for the
                // login and no lock is held for a long time.
                if (ldapCtx == null)
                {
                    LoginContext loginCtx = generateAndInitializeLoginContext(userName,
                        userDomain,
                        password,
                        JAAS_CONFIGURATION_OBJECT,
                        useSASLCache);
                    if (loginCtx != null)
                    {
                        ldapCtx = generateLDAPCtxForSASL(loginCtx.getSubject(),
                            environmentSettings,
                            userName,
                            password,
                            adAppConfig,
                            rpcService,
                            domainControllerAddress,
                            false,
                            false,
                            bindType,
                            loginCtx);
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.info(() -> "Performing retry operation as an error was occurred while generating context objects: " + e.getMessage());
                // In case of expired password or invalid/revoked credentials
                // don't do a retry.
                boolean shouldPerformRetry = shouldPerformRetry(e);
                // Any failure other than an expired password, bad pre-authentication or revoked
                // credentials leads to one forced retry.
                if (shouldPerformRetry)
                {
                    ldapCtx = performRetry();
                }
                else
                {
                    throw new Exception(e);
                }
            }
        }
        finally
        {
            // Releases every write and read hold the current thread still has on the shared static
            // lock, so none of them outlives this call.
            if (LOCK.isWriteLockedByCurrentThread())
            {
                try
                {
                    while (LOCK.isWriteLockedByCurrentThread())
                    {
                        WRITE_LOCK.unlock();
                    }
                }
                catch (Exception e)
                {
                    // DO NOTHING
                }

            }
            if (LOCK.getReadHoldCount() > 0)
            {
                try
                {
                    while (LOCK.getReadHoldCount() > 0)
                    {
                        READ_LOCK.unlock();
                    }
                }
                catch (Exception e)
                {
                    // DO NOTHING
                }
            }
        }
        return ldapCtx;
    }

    private boolean shouldPerformRetry(Exception e)
    {
        // Matches error text: "password has expired" ignoring case, the other two exactly. For
        // example "Pre-authentication information was invalid (24)" stops the retry, because a
        // wrong password would fail again.
        boolean shouldPerformRetry = true;
        if (e != null
            && Util.isNotNullOrEmpty(e.getMessage())
            &&
            (e.getMessage().toLowerCase().contains("password has expired")
                || e.getMessage().contains("Pre-authentication information was invalid (24)")
                || e.getMessage().contains("Clients credentials have been revoked")))
        {
            shouldPerformRetry = false;
        }
        return shouldPerformRetry;
    }

    private boolean checkIfAtomicOperationIsNeeded()
    {
        // The atomic path is needed when the user's realm is not yet cached, and every time the
        // cache is off, so those calls always rewrite the file and log in under the write lock.
        boolean needToUpdateKRBConf = true;
        if (isDomainPresentInKDCCache(userDomain))
        {
            needToUpdateKRBConf = false;
        }
        if (needToUpdateKRBConf || !useSASLCache)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The useSASLCache parameter hides the field and controls only the login; performRetry passes
     * false so the retry login is neither taken from the cache nor stored. The check at the start
     * of the locked block still reads the field.
     */
    private LdapContext performAtomicCreateLdapCtxOperation(boolean useSASLCache, boolean isRetry) throws ConnectorException
    {
        LOGGER.info(() -> "Performing Atomic Operation, if needed, to create LdapContext using user: " + userName + " for SASL authentication and for domain : " + domainControllerAddress);
        LOGGER.debug(() -> "Atomic Operation includes: updating KRB Configuration file if needed, creating LoginContext for user: " + userName + " and then creating LdapContext for domain: " + domainControllerAddress);
        LdapContext ldapCtx = null;
        LoginContext krbLoginCtx = null;
        // Lock for updating the information
        WRITE_LOCK.lock();
        // Filled with upper-case realm names; since the cache compares domains ignoring case,
        // mixed case would not create duplicate entries.
        Set<String> domainsToBeChecked = new HashSet<String>();
        try
        {
            // A retry always goes ahead; otherwise the condition is checked again under the lock,
            // in case another thread already wrote the realm.
            if (isRetry || checkIfAtomicOperationIsNeeded())
            {
                LOGGER.info(() -> "Atomic operation is needed for user: " + userName + ", for domain: " + domainControllerAddress);
                // Collect the domains that need a KDC entry
                String userDomainToBeAdded = userDomain.toUpperCase();
                // A user in CORP.EXAMPLE with a controller in SUB.CORP.EXAMPLE needs both realms,
                // so the file can route requests to each of them.
                if (serviceAccountBelongsToDomain)
                {
                    domainsToBeChecked.add(userDomain);
                }
                else
                {
                    domainsToBeChecked.add(userDomainToBeAdded);
                    // need to add the domain where the domain controller
                    // address belongs
                    domainsToBeChecked.add(dcDomainToBeAdded.toUpperCase());
                }
                // The first attempt adds only realms that are missing. A retry rebuilds the
                // entries for all listed realms and rewrites the file, which refreshes server
                // lists that may have gone stale.
                if (!isRetry)
                {
                    checkAndUpdateDomainRealmInformation(domainsToBeChecked);
                }
                else
                {
                    updateKRBConfiguration(domainsToBeChecked);
                }
                // The login runs while the write lock is held, so the krb5 file cannot be
                // rewritten during the login.
                krbLoginCtx = generateAndInitializeLoginContext(userName,
                    userDomain,
                    password,
                    JAAS_CONFIGURATION_OBJECT,
                    useSASLCache);
                if (krbLoginCtx != null)
                {
                    ldapCtx = generateLDAPCtxForSASL(krbLoginCtx.getSubject(),
                        environmentSettings,
                        userName,
                        password,
                        adAppConfig,
                        rpcService,
                        domainControllerAddress,
                        false,
                        false,
                        bindType,
                        krbLoginCtx);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from the login or the LDAP bind, comes out as a
            // ConnectorException carrying the original message.
            throw new ConnectorException("Erorr occurred while performing Atomic operation for user: " + userName + " and domain controller: " + domainControllerAddress + " : " + e.getMessage(),
                e);
        }
        finally
        {
            // Releases the single hold taken above; the holds taken by nested helpers have already
            // been released in their own finally blocks.
            WRITE_LOCK.unlock();
        }
        return ldapCtx;
    }

    private boolean isKRBUpdateRequiredDuringRetry()
    {
        // True when the realm's cached server list lacks one of the configured servers, or, for a
        // service account in the controller's domain, lacks the controller's host name. It is
        // false when there is no cached entry or either list is empty.
        boolean isUpdateRequired = false;
        KDCCacheEntry cachedKDCForUser = getKDCEntryFromCache(userDomain);
        if (cachedKDCForUser != null)
        {
            // See what are the domain servers are configured
            DomainConfig userDomainConfig = adAppConfig.getDomainConfigFromDomainDN(userDomain);
            if (userDomainConfig != null
                && !Util.isEmpty(userDomainConfig.getServerList())
                && !Util.isEmpty(cachedKDCForUser.kdcDomainServers))
            {
                // First check if the existing domain controller list and
                // the servers in the cache are same or not.
                for (String server : userDomainConfig.getServerList())
                {
                    try
                    {
                        // Compares the reverse-resolved name with exact, case-sensitive contains,
                        // unlike isKDCServerFQDNPresent, which trims and ignores case; a server
                        // that cannot be resolved is skipped.
                        if (!cachedKDCForUser.kdcDomainServers.contains(InetAddress.getByName(server)
                            .getHostName()))
                        {
                            isUpdateRequired = true;
                            break;
                        }
                    }
                    catch (UnknownHostException e)
                    {
                        // DO NOTHING
                    }
                }
                try
                {
                    // The controller is expected in the KDC list only when the service account
                    // belongs to its domain, matching addDomainToKDCCache.
                    if (!isUpdateRequired && serviceAccountBelongsToDomain)
                    {
                        String dcFQDN = InetAddress.getByName(domainControllerAddress).getHostName();
                        isUpdateRequired = !cachedKDCForUser.isKDCServerFQDNPresent(dcFQDN);
                    }
                }
                catch (Exception e)
                {
                    // ignore and leave the update flag as what it was
                    // originally set up at the start of block
                }
            }
        }
        return isUpdateRequired;
    }

    private KDCCacheEntry getKDCEntryFromCache(final String domain)
    {
        KDCCacheEntry entry = null;
        if (isDomainPresentInKDCCache(domain))
        {
            // Probes with an entry that holds only the domain; equality uses the domain alone, so
            // the cached entry with its real server list is returned.
            entry =
                CURRENT_KDC_ENTRIES.stream().filter((new KDCCacheEntry(domain, null, null))::equals).findAny().orElse(null);
        }
        return entry;
    }

    private void checkAndUpdateDomainRealmInformation(final Set<String> domainsToBeChecked) throws ConnectorException
    {
        // Nothing to do for an empty set, and the krb5 file is left untouched.
        if (Util.isEmpty(domainsToBeChecked))
        {
            return;
        }
        Set<String> domainsToUpdatedInKRB = new HashSet<String>();
        for (String currentDomain : Util.safeIterable(domainsToBeChecked))
        {
            // Domains already cached are skipped, so the file is rewritten only when at least one
            // realm is new.
            if (!isDomainPresentInKDCCache(currentDomain))
            {
                LOGGER.info(() -> " Domain: " + currentDomain + " is not present in the KDC cache. " + "Adding it to the list of domains to be updated in KRB file");
                domainsToUpdatedInKRB.add(currentDomain);
            }
        }
        if (!Util.isEmpty(domainsToUpdatedInKRB))
        {
            updateKRBConfiguration(domainsToUpdatedInKRB);
        }
    }

    /**
     * Precondition: the user's realm must already be in the KDC cache, which means it is in the
     * krb5 file. Returns a logged-in LoginContext, taken from the cache when the cache is on and
     * its Subject still holds Kerberos tickets none of which are destroyed; otherwise it logs in
     * again.
     */
    private LoginContext generateAndInitializeLoginContext(final String userName, final String userDomain,
        final String password,
        final Configuration jaasConfiguration,
        boolean useSASLCache) throws Exception
    {
        // initial login context
        if (!isDomainPresentInKDCCache(userDomain))
        {
            throw new ConnectorException("FATAL :: KDC entry was not found in the cache. Unable to proceed with LdapContext creation using SASL");
        }
        LoginContext krbLoginContext = null;
        // Built from the upper-case UPN and the application name, so each application keeps its
        // own login for the same user.
        TGTCacheKey tgtCacheKey = new TGTCacheKey(userName, applicationName);
        if (useSASLCache)
        {
            // Check in the cache if a TGT ticket exists for the current user. If
            // so, then get the Login Context. The same login context may be
            // used again because the in-memory context will contain its own TGT
            // ticket.
            krbLoginContext = getKRBContextFromCache(tgtCacheKey);
            if (krbLoginContext != null)
            {
                LOGGER.debug(() -> "Found LoginContext in Cache for: " + userName + ", reusing the same");
                Subject authenticatedSubject = krbLoginContext.getSubject();
                if (authenticatedSubject != null)
                {
                    boolean foundKrbTicket = false;
                    // Every private credential is looked at; one destroyed ticket is enough to
                    // throw the cached context away, even if other tickets are still valid.
                    for (Object o : Util.safeIterable(authenticatedSubject.getPrivateCredentials()))
                    {
                        if (o instanceof KerberosTicket)
                        {
                            if (!foundKrbTicket)
                            {
                                foundKrbTicket = true;
                            }
                            KerberosTicket kTkt = (KerberosTicket) o;
                            if (kTkt.isDestroyed())
                            {
                                krbLoginContext = null;
                                LOGGER.info(() -> "The Ticket for user: " + userName + " in the TGTCache is destroyed.");
                            }
                        }
                    }
                    // A Subject with no Kerberos tickets at all cannot authenticate GSSAPI, so the
                    // context is rebuilt.
                    if (!foundKrbTicket)
                    {
                        krbLoginContext = null;
                        LOGGER.info(() -> "The in-memory LoginContext does not contain TGT or TGS. Setting LoginContext to null so that it will be re-created for User: " + userName);
                    }
                }
                else
                {
                    krbLoginContext = null;
                    LOGGER.info(() -> "The in-memory LoginContext does not contain Subject. Setting LoginContext to null so that it will be re-created for User: " + userName);
                }
            }
        }
        else
        {
            LOGGER.info(() -> "Cache won't be used to locate the LoginContext for the User: " + userName);
        }

        try
        {
            if (krbLoginContext == null)
            {
                LOGGER.debug(() -> "Creating new LoginContext for the user: " + userName);
                // A JVM-wide property, set before every new login so that the module, with
                // refreshKrb5Config on, reads the file this class maintains.
                System.setProperty("java.security.krb5.conf", KERBEROS_CONF_FILE_PATH);
                // The name picks the single entry in the runtime configuration; a null Subject
                // lets LoginContext create a new one to hold the tickets.
                krbLoginContext =
                    new LoginContext(LOGIN_MODULE_NAME,
                        null,
                        new LoginCallbackHandler(userName, password),
                        jaasConfiguration);
                // Contacts the KDCs listed for the realm; a wrong password or an unreachable KDC
                // throws here and is wrapped below.
                krbLoginContext.login();
                if (useSASLCache)
                {
                    // put replaces any stale context stored under an equal key.
                    addLoginContextToCache(tgtCacheKey, krbLoginContext);
                }
            }
        }
        catch (Exception e)
        {
            StringBuilder errorBuilder = new StringBuilder();
            // The message records whether the cache was in use, which tells a fresh login failure
            // apart from a cache-path failure.
            errorBuilder.append("Exception occurred while generating LoginContext for user: ").append(userName).append(", option useSASLCache was: ").append(useSASLCache + ".");
            if (Util.isNotNullOrEmpty(e.getMessage()))
            {
                errorBuilder.append(" Reason for LoginError: ").append(e.getMessage());
            }
            throw new ConnectorException(errorBuilder.toString(), e);
        }
        return krbLoginContext;
    }

    @SuppressWarnings("unchecked")
    private LdapContext generateLDAPCtxForSASL(Subject subject,
        Hashtable<String, Object> environmentSettings,
        String user,
        String password,
        ADApplicationConfig adConfig,
        RPCService rpcService,
        String domainControllerAddress,
        boolean isGcCall,
        boolean cacheTicket,
        BindType bindType,
        LoginContext finalTicketToBePassed) throws ConnectorException
    {
        LOGGER.debug(() -> "Creating LdapContext for User: " + user + ", with the domain controller: " + domainControllerAddress);
        LdapContext ldapCtx = null;
        try
        {
            // Running the creator as the Subject gives the GSSAPI mechanism the tickets from the
            // login. Checked exceptions from run come back wrapped in PrivilegedActionException;
            // unchecked ones pass through unwrapped.
            ldapCtx = Subject.doAs(subject,
                new LDAPContextCreator<LdapContext>().initVars(user,
                    password,
                    adConfig,
                    rpcService,
                    domainControllerAddress,
                    isGcCall,
                    environmentSettings,
                    cacheTicket,
                    bindType,
                    finalTicketToBePassed,
                    skipCredLogout));
        }
        catch (PrivilegedActionException e)
        {
            StringBuilder errorBuilder = new StringBuilder();
            // Names the controller address and, when there is one, the wrapped exception's
            // message.
            errorBuilder.append("Exception occurred while creating LdapContext for domain controller: ").append(domainControllerAddress + ".");
            if (Util.isNotNullOrEmpty(e.getMessage()))
            {
                errorBuilder.append(" Reason for failure: ").append(e.getMessage());
            }
            throw new ConnectorException(errorBuilder.toString(), e);
        }
        return ldapCtx;
    }

    private void updateKRBConfiguration(Set<String> domains) throws ConnectorException
    {
        // The domains may be upper case at this point; the cache stores them as given and compares
        // them ignoring case.
        LOGGER.info(() -> "Domains: " + domains.stream().collect(Collectors.joining(",")) + " Will be added in the KRB configuration file");
        // lock the cache
        WRITE_LOCK.lock();
        try
        {
            // The cache is updated first because the file is rebuilt entirely from it; both steps
            // run under one write hold, so threads that take the lock see them as a single step.
            addDomainsToKDCCache(domains);
            // Update KRB File;
            updateKRBConfFile();
        }
        catch (Exception e)
        {
            throw new ConnectorException("FATAL:: Runtime exception occurred while updating he KDC cache and the KRB configuration file",
                e);
        }
        finally
        {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Updates the KRB Configuration file
     * 
     * @throws IOException
     */
    private void updateKRBConfFile() throws IOException
    {
        BufferedWriter configFileWriter = null;
        try
        {
            // delete the file
            deleteFile(KERBEROS_CONF_FILE_PATH);
            // The file is deleted and then recreated from the whole KDC cache, so every rewrite
            // carries all known realms, not just the domains that were just added.
            configFileWriter = new BufferedWriter(new FileWriter(KERBEROS_CONF_FILE_PATH));
            // Write the header and all entries;
            configFileWriter.write(Constants.Kerberos.HEADER);
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write("[realms]");
            configFileWriter.write(Constants.NEW_LINE);
            // Built as two parallel sections from the same entries, for example "CORP.EXAMPLE
            // realm block" under [realms] and ".corp.example = CORP.EXAMPLE" under [domain_realm].
            StringBuilder realmSection = new StringBuilder();
            StringBuilder domainRealmSection = new StringBuilder();
            for (KDCCacheEntry kdc : Util.safeIterable(CURRENT_KDC_ENTRIES))
            {
                realmSection.append(kdc.getRealmEntry()).append("\n");
                domainRealmSection.append(kdc.getDomainRealmEntry()).append("\n");
            }
            configFileWriter.write(realmSection.toString());
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write("[domain_realm]");
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write(domainRealmSection.toString());
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write(Constants.Kerberos.FOOTER);
            configFileWriter.close();
        }
        finally
        {
            try
            {
                if (configFileWriter != null)
                {
                    configFileWriter.close();
                }
            }
            catch (Exception closeError)
            {
                // Logs the failure to close and rethrows it, so the caller still learns the file
                // may be incomplete.
                LOGGER.error(() -> "Exception occurred while closing file " + closeError);
                throw closeError;
            }
        }
    }

    /**
     * The read lock allows many threads to check at once while a writer is changing the set.
     */
    private boolean isDomainPresentInKDCCache(final KDCCacheEntry kdcEntry)
    {
        boolean isKDCPresent = false;
        // lock the cache
        READ_LOCK.lock();
        try
        {
            // A null probe or an empty cache counts as not present.
            if (kdcEntry != null && !(Util.isEmpty(CURRENT_KDC_ENTRIES)))
            {
                isKDCPresent = CURRENT_KDC_ENTRIES.contains(kdcEntry);
            }
        }
        finally
        {
            READ_LOCK.unlock();
        }
        return isKDCPresent;
    }

    private boolean isDomainPresentInKDCCache(final String domain)
    {
        if (Util.isNotNullOrEmpty(domain))
        {
            // A probe holding only the domain is enough, since KDCCacheEntry equality ignores the
            // server list.
            return isDomainPresentInKDCCache(new KDCCacheEntry(domain, null, null));
        }
        return false;
    }

    private void addDomainsToKDCCache(Set<String> domainsToBeUpdated) throws ConnectorException
    {
        // Blank names in the set are skipped one by one, and an empty set does nothing.
        if (Util.isEmpty(domainsToBeUpdated))
        {
            return;
        }
        for (String domain : Util.safeIterable(domainsToBeUpdated))
        {
            if (Util.isNotNullOrEmpty(domain))
            {
                addDomainToKDCCache(domain);
            }
        }
    }

    private void addDomainToKDCCache(final String domain) throws ConnectorException
    {
        if (Util.isNotNullOrEmpty(domain))
        {
            // May do DNS and RPC lookups, and throws ConnectorException when no servers can be
            // found.
            KDCCacheEntry kdcEntry = KDCCacheEntry.getInstance(domain, adAppConfig, rpcService);
            try
            {
                // When the user and the controller share a domain, the controller the caller chose
                // is added as a KDC even if the lookup did not list it.
                if (serviceAccountBelongsToDomain)
                {
                    String dcFQDN = InetAddress.getByName(domainControllerAddress).getHostName();
                    kdcEntry.addKDCServerIfNotPresent(dcFQDN);
                }
            }
            catch (UnknownHostException e1)
            {
                // Failing to resolve the controller is not fatal; the entry keeps the servers
                // found by getInstance.
                LOGGER.warn(() -> "Could not add domain controller FQDN address for : " + domainControllerAddress + " in the KRB configuration file");
            }
            if (kdcEntry != null)
            {
                WRITE_LOCK.lock();
                try
                {
                    // HashSet.add keeps an existing equal element, so the old entry for the domain
                    // is removed first; otherwise a new server list would be dropped.
                    CURRENT_KDC_ENTRIES.remove(kdcEntry);
                    CURRENT_KDC_ENTRIES.add(kdcEntry);
                }
                finally
                {
                    WRITE_LOCK.unlock();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private boolean isPresentInTGTCache(final TGTCacheKey key)
    {
        // Read-locked membership test on the TGT cache; a null key or an empty cache gives false.
        boolean isKeyPresent = false;
        // lock the cache
        READ_LOCK.lock();
        try
        {
            if (key != null && !(Util.isEmpty(USER_TGT_CACHE)))
            {
                isKeyPresent = USER_TGT_CACHE.containsKey(key);
            }
        }
        finally
        {
            READ_LOCK.unlock();
        }
        return isKeyPresent;
    }

    private void addLoginContextToCache(final TGTCacheKey tgtKey, final LoginContext krbLoginContext)
    {
        LOGGER.debug(() -> "Adding TGTCacheKey: " + tgtKey.toString() + " to the USER_TGT_CACHE");
        WRITE_LOCK.lock();
        try
        {
            // A null key or context is ignored rather than stored.
            if (tgtKey != null && krbLoginContext != null)
            {
                USER_TGT_CACHE.put(tgtKey, krbLoginContext);
            }
        }
        finally
        {
            WRITE_LOCK.unlock();
        }
    }

    private LoginContext getKRBContextFromCache(final TGTCacheKey tgtCacheKey)
    {
        LoginContext loginCtx = null;
        // lock the cache
        READ_LOCK.lock();
        try
        {
            // Returns null on a null key, an empty cache or a miss; the caller then logs in again.
            if (tgtCacheKey != null && !(Util.isEmpty(USER_TGT_CACHE)))
            {
                loginCtx = USER_TGT_CACHE.get(tgtCacheKey);
            }
        }
        finally
        {
            READ_LOCK.unlock();
        }
        return loginCtx;
    }

    /**
     * Clears the Context cache
     */
    @SuppressWarnings("unused")
    private static void clearContextCache()
    {
        // lock the cache
        WRITE_LOCK.lock();
        // Logs out every cached LoginContext under the write lock, logging a warning for each
        // logout failure and going on, then empties the cache even if some logouts failed.
        try
        {
            if (!Util.isEmpty(USER_TGT_CACHE))
            {
                for (LoginContext loginCtx : Util.safeIterable(USER_TGT_CACHE.values()))
                {
                    try
                    {
                        loginCtx.logout();
                    }
                    catch (LoginException e)
                    {
                        LOGGER.warn(() -> "A runtime exception occurred while performing the logout operation. Skipping the error: ",
                            e);
                    }
                }
            }
            USER_TGT_CACHE.clear();
        }
        finally
        {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Deletes the file in the given path
     * 
     * @param fileName
     */
    private static void deleteFile(final String fileName)
    {
        // Takes the write lock again (it is reentrant) so that no other locked path touches the
        // file during the delete; a missing file is left as it is.
        WRITE_LOCK.lock();
        try
        {
            File file = new File(fileName);
            if (file.exists())
            {
                file.delete();
            }
        }
        finally
        {
            WRITE_LOCK.unlock();
        }
    }

    private static RuntimeJAASConfiguration generateJAASConfigObject()
    {
        // refreshKrb5Config makes Krb5LoginModule read the krb5 file again before each login, so
        // changes written by updateKRBConfFile take effect without a JVM restart.
        Map<String, String> jaasOptions = new HashMap<String, String>();
        jaasOptions.put("refreshKrb5Config", "true");
        jaasOptions.put("client", "true");
        // The login module is REQUIRED, so the whole login fails whenever the Kerberos login
        // fails.
        return RuntimeJAASConfiguration.getJAASConfigInstance(LOGIN_MODULE_NAME,
            KRB_LOGIN_MODULE_MECHANISM,
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            jaasOptions);
    }

    private LdapContext performRetry() throws Exception
    {
        LOGGER.info(() -> "Performing retry operation to generate LdapContext for the domain " + domainControllerAddress + ", using user: " + userName + " for Kerberos V5 authentication");
        LdapContext ldapCtx = null;
        try
        {
            // isRetry true forces the krb5 file to be rebuilt for every relevant realm, and false
            // for the cache flag makes a fresh login that is never stored.
            ldapCtx = performAtomicCreateLdapCtxOperation(false, true);
        }
        catch (Exception e)
        {
            LOGGER.warn(() -> "Error occurred while generating context (SASL) objects during retry operation ",
                e);
            throw new Exception("FATAL :: Error occurred while generating context (SASL) objects during retry operation for userName:  " + userName + " :" + e.getMessage(),
                e);
        }
        // A null context after the retry is treated as a failure rather than handed back to the
        // caller.
        if (ldapCtx == null)
        {
            throw new Exception("FATAL :: Unable to create LdapContext in retry block for domain controller: " + domainControllerAddress + ", using user: " + userName);
        }
        return ldapCtx;
    }
}
