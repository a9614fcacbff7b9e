/*
 * Wraps a single Ehcache cache behind the GenericCache interface and wires it for RMI replication
 * among a list of cache hosts. One CacheManager per cache name is kept in a class-wide map guarded
 * by the class lock, so every instance for the same name shares that manager and, through it, the
 * cache. Construction first builds or reuses the manager, configuring manual peer discovery from
 * the hosts whose name differs from this machine's; it then reuses or creates the cache, adding an
 * asynchronous replicator and bootstrap loader when several hosts are given. A size control record
 * written by putCompletionKey lets isReplicated decide whether replicate must rebootstrap. The
 * inner listener reacts to a remove-all event by clearing the local cache and shutting its manager
 * down.
 */
package connector.common.cache;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.reflection.LibraryVersionDetector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.event.CacheEventListener;

/**
 * EHCache Distributed Cache Implementation.
 */

public class DistributedCache implements GenericCache {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(DistributedCache.class);

    /**
     * The cache this instance works on; filled by the full constructor or lazily by destroy, and
     * set to null by the listener after a remove-all teardown.
     */
    private Cache _cache = null;
    /**
     * Shared by all instances and keyed by cache name; created on first add and read or changed
     * only under the DistributedCache class lock.
     */
    private static Map<String, CacheManager> _cacheManagers = null;
    private String _cacheName = null;
    /**
     * Host list derived from the servers argument; the local host is picked out of it by hostname
     * and the rest become RMI peers.
     */
    protected List<CacheHost> _cacheHosts;

    /**
     * Read by the inner listener; while false, remove-all events are logged and ignored.
     */
    private boolean _notificationsEnabled;

    /**
     * Either a listener this instance registered on a new cache or the CacheListener found on a
     * cache that already existed in the manager.
     */
    private CacheListener _eventListener;

    /**
     * Passes -1 as maxElementsInMemory, which later selects an in-memory cache with no element
     * limit and no disk store.
     */
    public static DistributedCache newInstance(final int socketTimeoutMillis, String cacheName, Object servers,
                                               int rmiPort, int remoteObjectPort) throws Exception {
        return newInstance(socketTimeoutMillis, cacheName,servers, rmiPort, remoteObjectPort, -1);
    }

    /**
     * Marks the call as an initial creation, so building fails with an exception when the named
     * cache already holds elements in memory.
     */
    public static DistributedCache newInstance(final int socketTimeoutMillis, String cacheName, Object servers,
                                               int rmiPort, int remoteObjectPort, int maxElementsInMemory) throws Exception {
        return new DistributedCache(socketTimeoutMillis, cacheName, servers, rmiPort, remoteObjectPort, maxElementsInMemory, true);
    }

    /**
     * Attaches without the initial-creation check, then rebootstraps from peers unless the stored
     * control record already matches the current cache size.
     */
    public static DistributedCache existingInstance(final int socketTimeoutMillis, String cacheName, Object servers,
                                                    int rmiPort, int remoteObjectPort) throws Exception {
        DistributedCache cache = new DistributedCache(socketTimeoutMillis, cacheName, servers, rmiPort,
                remoteObjectPort, -1, false);
        if (!cache.isReplicated()) {
            cache.replicate();
        }
        return cache;
    }

    /**
     * Uses the name-only constructor, which builds no manager and sets no cache, so destroy looks
     * the cache up from the shared manager itself; nothing happens when no manager is registered
     * for the name.
     */
    public static void destroyInstance(String cacheName) throws Exception {
        if (getCacheManager(cacheName) != null) {
            DistributedCache cache = new DistributedCache(cacheName);
            cache.destroy();
        }
    }


    public static CacheManager getCacheManager(String cacheName) {
        // This reads under the class lock and returns null before any manager has been added.
        synchronized(DistributedCache.class) {
            if (!Util.isEmpty(_cacheManagers)) {
                return _cacheManagers.get(cacheName);
            }
            return null;
        }
    }

    /**
     * Only drops the map entry; the manager itself is not shut down here.
     */
    public static void removeCacheManager(String cacheName) {
        synchronized(DistributedCache.class) {
            if (!Util.isEmpty(_cacheManagers)) {
                _log.info( () -> "Removing cache manager for " + cacheName + " from map");
                _cacheManagers.remove(cacheName);
            }
        }
    }

    /**
     * A second add under the same name replaces the earlier manager in the map without shutting it
     * down.
     */
    public static void addCacheManager(CacheManager cacheManager, String cacheName) {
        synchronized(DistributedCache.class) {
            if (_cacheManagers == null) {
                _cacheManagers = new HashMap<>();
            }
            _cacheManagers.put(cacheName, cacheManager);
            _log.info( () -> "Cache manager for " + cacheName + " added to map");
        }
    }

    /**
     * Records the name and turns notifications on; it neither touches the manager map nor sets
     * _cache.
     */
    protected DistributedCache(String cacheName) throws Exception {

        _cacheName = cacheName;

        enableNotifications();
    }
    /**
     * Same as the full constructor with an unlimited in-memory size and no initial-creation check.
     */
    public DistributedCache(final int socketTimeoutMillis, String cacheName, Object servers,
                            int rmiPort, int remoteObjectPort) throws Exception {

        this (socketTimeoutMillis, cacheName, servers, rmiPort, remoteObjectPort, -1, false);
    }

    /**
     * Builds or reuses the manager, then reuses the named cache if the manager already has it, or
     * else creates, wires and registers a new one.
     */
    public DistributedCache(final int socketTimeoutMillis, String cacheName, Object servers,
                            int rmiPort, int remoteObjectPort, int maxElementsInMemory,
                            boolean isInitialCreation) throws Exception {

        this(cacheName);

        // This call must come first, because it is what fills _cacheHosts, which the replicator
        // branch below reads.
        CacheManager manager = getCacheManager(_cacheName, servers, rmiPort, remoteObjectPort, maxElementsInMemory,
                isInitialCreation, socketTimeoutMillis);

        if (manager == null) {
            _log.error( () -> "Failed to create Cache Manager" );
            throw new Exception("Could not create cache manager");
        }

        // The class lock keeps two instances with the same name from both creating and adding a
        // cache at the same time.
        synchronized (DistributedCache.class) {

            // check for existing cache
            _cache = manager.getCache(_cacheName);

            if (_cache != null) {
                _log.info( () -> "Got cache " +  _cacheName + " having " + _cache.getSize() + " elements from cache manager");

                // Reusing the listener already on the cache avoids registering a second
                // CacheListener for the same remove-all events.
                Set<CacheEventListener> cacheEventListeners = _cache.getCacheEventNotificationService().getCacheEventListeners();
                //find the instance of _eventListener
                for(CacheEventListener listener : Util.safeIterable(cacheEventListeners)) {
                    if(listener instanceof CacheListener) {
                        _eventListener = (CacheListener)listener;
                        _log.info( ()-> "Got cache listener, for  " + cacheName);
                        break;
                    }
                }
            } else {

                // With -1 the cache keeps up to Integer.MAX_VALUE elements in memory with no disk
                // overflow; any other value caps memory and allows overflow to the disk store set
                // up in getCacheManager.
                if (maxElementsInMemory == -1) {
                    // default - no limit
                    _cache = new Cache(_cacheName, Integer.MAX_VALUE, false, true, Long.MAX_VALUE, Long.MAX_VALUE);
                    _log.info( () -> "[Default] Created Cache with maxElementsInMemory as "+Integer.MAX_VALUE);
                } else {
                    // enable disk tier
                    _cache = new Cache(_cacheName, maxElementsInMemory, true, true, Long.MAX_VALUE, Long.MAX_VALUE);
                    _log.info( () -> "Created Cache with maxElementsInMemory as "+maxElementsInMemory);
                }


                // *** Start of listeners ***

                if (_cacheHosts != null && _cacheHosts.size() > 1 ) {

                    // first register a listener to replicate
                    RMIAsynchronousCacheReplicator replicator = null;
                    // Replication listeners are added only when the host list has more than one
                    // entry; a single host or none gives a purely local cache.
                    try {
                        replicator = getRMIAsynchronousCacheReplicator();
                    }
                    catch(InstantiationException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ie)
                    {
                        throw new Exception("Failed to create instance of RMIAsynchronousCacheReplicator "+ie);
                    }

                    _cache.getCacheEventNotificationService().registerListener(replicator);

                    // create bootstrap cache manager
                    BootstrapCacheLoader bootstrapLoader = new DistributedCacheReplicator(true, 5000000);
                    // The loader is set before the cache is added to the manager below.
                    _cache.setBootstrapCacheLoader(bootstrapLoader);
                }

                // our own listener waiting for removeAll callbacks
                _eventListener = new CacheListener();
                // Registered in both the single-host and the multi-host case, so every newly
                // created cache gets this instance's remove-all listener.
                _cache.getCacheEventNotificationService().registerListener(_eventListener);

                // *** end of getting peers ***

                // check there wasn't a cache added in the meantime ...
                Cache found = manager.getCache(_cacheName);
                // If another cache with this name appeared, that one is used and the freshly built
                // cache, with its listeners, is dropped.
                if (found == null) {
                    manager.addCache(_cache);
                    _log.info( () -> "New Cache " + _cacheName + " was added to the manager");
                } else {
                    _log.warn( () -> "Found cache when not expecting it - using the configured cache.");
                    _cache = found;
                }
            }
        }
    }

    /**
     * Both constructor shapes are looked up through LibraryVersionDetector, and the returned
     * constructor's parameter types are compared with the seven-argument signature to choose which
     * fixed argument list to pass.
     */
    private RMIAsynchronousCacheReplicator
    getRMIAsynchronousCacheReplicator()
            throws Exception, InstantiationException, IllegalAccessException, InvocationTargetException,
                   ClassNotFoundException
    {
        RMIAsynchronousCacheReplicator replicator = null;

        // Signature for first constructor
        Class paramClasses[] = new Class[]{ boolean.class,
                                            boolean.class,
                                            boolean.class,
                                            boolean.class,
                                            boolean.class,
                                            int.class,
                                            int.class };

        // Alternate signature
        Class alternateParamClasses[] = new Class[]{boolean.class,
                                                    boolean.class,
                                                    boolean.class,
                                                    boolean.class,
                                                    int.class};
        Constructor constructor = null;
        Class clazz = Class.forName("net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator");
        try {
            constructor =
                    LibraryVersionDetector.getConstructor(clazz, paramClasses, alternateParamClasses);
        }
        catch(NoSuchMethodException nm)
        {
            throw new Exception("Failed to get constructor for class RMIAsynchronousCacheReplicator "+nm);
        }
        Class[] parmClasses = constructor.getParameterTypes();
        // Arrays.equals compares the class arrays element by element, so only an exact match of
        // all seven parameter types takes the first branch.
        if (Arrays.equals(parmClasses, paramClasses)) {
            // First
            replicator = (RMIAsynchronousCacheReplicator) constructor.newInstance(true, true, true, true, true, 500, 5000);
        } else {
            //Alternate
            replicator = (RMIAsynchronousCacheReplicator) constructor.newInstance(true, true, true, true, 500);
        }

        return replicator;
    }

    /**
     * URL-encodes the name as UTF-8 and wraps the checked encoding exception in a plain Exception.
     */
    private String encodeCacheName(String cacheName) throws Exception
    {
        String encodeName = cacheName;
        try {
            encodeName = URLEncoder.encode(cacheName,"UTF-8");
        }
        catch (UnsupportedEncodingException ue)
        {
            throw new Exception(ue);
        }
        return encodeName;
    }

    /**
     * Creates and registers the manager only when none exists for the name, then applies the
     * initial-creation check and returns whatever is in the map.
     */
    private CacheManager getCacheManager(String cacheName, Object servers, int rmiPort,
                                         int remoteObjectPort, int maxElementsInMemory,
                                         boolean isInitialCreation, final int socketTimeoutMillis) throws Exception {

        // Runs on every call, even when a manager already exists, so this instance always gets its
        // own host list.
        _cacheHosts = toCacheHost(servers, rmiPort, remoteObjectPort);

        synchronized (DistributedCache.class) {
            if (getCacheManager(cacheName) == null) {
                Configuration config = new Configuration();

                // handle change in API: setName may not exist in the loaded ehcache version
                Class parmClasses[] = new Class[] { String.class };
                Method m = null;
                try {
                    // setName is called through reflection because it may be missing from the
                    // loaded library; when it is missing the lookup is logged and the manager
                    // keeps no explicit name.
                    m = LibraryVersionDetector.getJarMethod(Configuration.class, "setName", parmClasses, null);
                }
                catch (NoSuchMethodException e) {
                    _log.info( () -> "setName method is not available. IIQ is using ehcache-1.6.0-beta3.jar");

                }

                if (m != null){
                    try {
                        m.invoke(config, cacheName);
                    }
                    catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException iae)
                    {
                        throw new Exception("Failed to set cache manager name"+iae);
                    }
                }
                // Manual method
                FactoryConfiguration factory = new FactoryConfiguration();
                // The manual peer provider factory is added to the configuration only when remote
                // peers exist.
                factory.setClass(RMICacheManagerPeerProviderFactory.class.getName());

                // Peers are every host whose name differs from this machine's hostname, compared
                // without regard to case.
                List<CacheHost> peers = getRemoteCacheHosts();

                // With no remote peers neither the provider nor the listener factory is added, so
                // the manager runs standalone.
                if (!Util.isEmpty(peers)) {
                    String urls = "";
                    String glue = "";
                    for (CacheHost cacheHost : peers) {
                        // URLs are joined with a bar, e.g. hosts alpha:40001 and beta:40002 for
                        // cache users give //alpha:40001/users|//beta:40002/users.
                        urls += glue + createRmiUrl(cacheHost, cacheName);
                        glue = "|";
                    }
                    factory.setProperties("peerDiscovery=manual, rmiUrls=" + urls);

                    config.addCacheManagerPeerProviderFactory(factory);

                    // The listener port comes from the rmiPort argument, while the remote object
                    // port comes from the local CacheHost, not from the remoteObjectPort argument;
                    // e.g. rmiPort 40001, remote object port 40011 and timeout 2000 give
                    // "port=40001, remoteObjectPort=40011, socketTimeoutMillis=2000".
                    String props = "port=" + rmiPort;

                    // Throws IllegalArgumentException unless exactly one host in the list matches
                    // this machine's hostname.
                    CacheHost myCacheHost = getLocalCacheHost();
                    if (myCacheHost.getRemoteObjectPort() != null) {
                        props += ", remoteObjectPort=" + myCacheHost.getRemoteObjectPort();
                    }
                    if (socketTimeoutMillis != -1) {
                        props += ", socketTimeoutMillis=" + socketTimeoutMillis;
                    }
                    FactoryConfiguration listenerFactory = new FactoryConfiguration();
                    listenerFactory.setClass(RMICacheManagerPeerListenerFactory.class.getName());
                    listenerFactory.setProperties(props);
                    config.addCacheManagerPeerListenerFactory(listenerFactory);
                }

                CacheConfiguration cc = new CacheConfiguration();

                // The default cache entry is added with a CacheConfiguration left at its defaults.
                config.addDefaultCache(cc);

                // The disk store is configured only for a capped cache, placing it under the JVM
                // temporary directory.
                if(maxElementsInMemory != -1)
                {
                    //Cache tier diskStore
                    _log.warn( () -> " Enabling Cache Disk Store Tier ");
                    DiskStoreConfiguration diskStoreConfiguration = new DiskStoreConfiguration();
                    diskStoreConfiguration.setPath(System.getProperty("java.io.tmpdir"));
                    config.addDiskStore(diskStoreConfiguration);
                    _log.warn( () -> " Cache Disk Store Tier would be maintained at ["+System.getProperty("java.io.tmpdir")+"\\"+cacheName+".data " +"]");
                }

                // Registering under the class lock means a later instance with the same name finds
                // this manager instead of building another.
                addCacheManager(new CacheManager(config), cacheName);
            } else {
                _log.info( () -> "Found cacheManager in map");
            }
        }

        // Only elements in the memory store count, so a cache that exists but is empty passes the
        // check.
        if (isInitialCreation) {
            // sanity check
            if (getCacheManager(cacheName) != null) {
                Cache cleanCheck = getCacheManager(cacheName).getCache(cacheName);
                if (cleanCheck != null) {
                    if (cleanCheck.getMemoryStoreSize() > 0) {
                        throw new Exception("Cache already exists with data for '" + cacheName + "'");
                    }
                }
            }
        }
        // Read again from the map rather than a local variable, so a manager added by another
        // instance is returned too.
        return getCacheManager(cacheName);
    }

    /**
     * Builds //host:rmiPort/name from the peer's own RMI port, with the name inserted unencoded.
     */
    private String createRmiUrl(CacheHost host, String name) {
        String result = "//" + host.getHostname() + ":" + host.getRmiPort() + "/" + name;
        return result;
    }

    /**
     * Returns null when there are no hosts; otherwise, with local true it keeps hosts whose
     * uppercased name equals this machine's (e.g. node1 and NODE1 match), and with local false it
     * keeps all the others.
     */
    private List<CacheHost> getCacheHosts(boolean local)
    {
        List<CacheHost> hosts = null;
        String myHostname = Util.getHostName();
        if (!Util.isEmpty(_cacheHosts))
        {
            hosts = new ArrayList<>();
            for (CacheHost host : _cacheHosts)
            {
                _log.debug( () -> "Checking host: " + host.getHostname());
                // add the host when its locality matches the one requested
                boolean add = (local == myHostname.toUpperCase().equals(host.getHostname().toUpperCase()));
                if (add)
                {
                    _log.debug( () -> "Adding: " + host.getHostname());
                    hosts.add(host);
                } else {
                    _log.debug( () -> "Not adding: " + host);
                }
            }
        }
        return hosts;
    }

    /**
       Convert Object server's attribute to List<CacheHost> if it is
       List<CacheHost> type.
    */
    protected List<CacheHost> toCacheHost(Object servers, int rmiPort, int remoteObjectPort)
    {
        // Any input that is not a non-empty List whose first element is a CacheHost yields a new
        // empty list.
        List<CacheHost> hosts = new ArrayList<>();

        if (servers instanceof List)
        {
            if (Util.isEmpty((List)servers))
            {
                //nothing to convert
            }
            else
            {
                // Only the first element is type-checked; when it passes, the caller's list itself
                // is returned and stored.
                if(((List)servers).get(0) instanceof CacheHost)
                {
                    hosts = (List<CacheHost>)servers;
                }
            }
        }

        return hosts;
    }

    @Override
    public void put(String keyName, Object value) {

        // Each put wraps the key and value in a new Element, replacing any earlier entry with the
        // same key.
        _cache.put(new Element(keyName, value));
    }

    @Override
    public void put(Object keyName, Object value) {

        _cache.put(new Element(keyName, value));
    }

    /**
     * Returns the stored value, or null when the key is absent.
     */
    @Override
    public Object get(String keyName) {

        Object ret = null;
        if (_cache.get(keyName) != null)
            ret = _cache.get(keyName).getObjectValue();

        return ret;
    }

    @Override
    public Object get(Object keyName) {

        Object ret = null;
        if (_cache.get(keyName) != null)
            ret = _cache.get(keyName).getObjectValue();

        return ret;
    }

    @Override
    public void remove(String keyName) {
        _cache.remove(keyName);
    }

    @Override
    public void remove(Object keyName) {
        _cache.remove(keyName);
    }

    @Override
    public List<String> getKeys() {
        // Returns the cache's key list typed as strings, whatever key types were actually put.
        return _cache.getKeys();
    }

    /**
     * True only when the control record exists and the value it holds equals the current element
     * count, which includes the record itself; a missing record always gives false.
     */
    @Override
    public boolean isReplicated() {
        boolean ret = false;

        // find the control record and check the size

        Element ele = _cache.get("Cache.TotalSizeKey");

        if (ele != null) {
            long cnt = _cache.getSize();
            long from = (Long)ele.getValue();

            ret = (from == cnt);
            _log.debug( () -> "Cache.TotalSizeKey = " + from + " and cache current size = " + cnt);
        }
        else{
            _log.debug( () -> "cacheTotalSizeElement is null - cache size = "+_cache.getSize());
        }
        return ret;
    }

    @Override
    public void replicate() throws Exception {

        try {
            // The listener is taken off first so the clearing done during rebootstrap does not
            // trigger the remove-all teardown.
            if(null != this.getCacheEventListener()) {
                getCache().getCacheEventNotificationService().unregisterListener(this.getCacheEventListener()); // turn off listening for removeall before rebootstrapping.

            }
            // Turning notifications off also covers any CacheListener still registered, which
            // would otherwise react to the rebootstrap.
            disableNotifications();

            // checking whether listeners are there in the cache or not
            Set<CacheEventListener> cacheListeners = getCache().getCacheEventNotificationService().getCacheEventListeners();
            _log.info(() -> "The count of listeners for cache is : " + (cacheListeners != null ? cacheListeners.size() : 0));
            for(CacheEventListener eventListener : Util.safeIterable(cacheListeners)) {
                _log.info(() -> "Listener type is " + eventListener.getClass().toString());
            }
            // The synchronizer receives this instance and performs the actual reload from peers.
            DistributedCacheReplicatorSynchronizer sync = new DistributedCacheReplicatorSynchronizer(this);
            sync.rebootstrap();
        }
        finally {
            // This block runs even when rebootstrap fails; notifications end up on afterwards
            // whatever their state was before the call.
            if(null != this.getCacheEventListener()) {
                getCache().getCacheEventNotificationService().registerListener(this.getCacheEventListener()); // *always* turn listening for removeall back on..
            }
            enableNotifications();
        }
    }

    /**
     * Clears each remote peer first, then the local cache; does nothing when no manager is
     * registered for the name.
     */
    @Override
    public void destroy() {

        if (getCacheManager(_cacheName) != null) {

            // Needed for instances built with the name-only constructor, which never sets _cache.
            if (_cache == null) {
                _cache = getCacheManager(_cacheName).getCache(_cacheName);
            }
            if (_cache != null) {
                // The provider is looked up under the name RMI; when there is none, only the local
                // cache is cleared.
                CacheManagerPeerProvider peerProvider = getCacheManager(_cacheName).getCacheManagerPeerProvider("RMI");

                if (peerProvider != null) {
                    List<CachePeer> peers = peerProvider.listRemoteCachePeers(
                            getCacheManager(_cacheName).getCache(_cacheName));
                    // purge peers one by one..
                    for (CachePeer peer : Util.safeIterable(peers)) {
                        try {

                            String url = peer.getUrl();
                            _log.info( () ->"Trying to remove keys from peer " + url);
                            // A failure on one peer is logged and the loop carries on with the
                            // next peer.
                            peer.removeAll();
                        } catch (Exception e) {
                            _log.error( () -> "Exception while removing keys from peer " + e);
                        }
                    }
                }

                _log.info( () -> "Destroyed Peers, Now destroying myself (" + Util.getHostName() + ") ");
                if (_cache != null) {
                    _cache.removeAll(true);
                }
            }
        }
    }

    @Override
    public void putCompletionKey() {
    	
    	// The first put adds the record, raising the size by one when the key was not yet present;
    	// e.g. 10 data elements give a stored 10 and a size of 11.
    	long cacheSize = _cache.getSize();
    	Element ele = new Element("Cache.TotalSizeKey", Long.valueOf(cacheSize));
        _cache.put(ele);

        // The second put replaces the record with the size that now includes it, 11 in the
        // example, so isReplicated later compares 11 with 11.
        long totalCacheSize = _cache.getSize();
        ele = new Element("Cache.TotalSizeKey", Long.valueOf(totalCacheSize));
        _cache.put(ele);

        _log.info( () ->"Total current size of the cache " + Long.toString(totalCacheSize)+", before size update it was "+cacheSize);

    }

    public Cache getCache() {
        return this._cache;
    }

    public List<CacheHost> getRemoteCacheHosts()
    {
        // May return null when the instance has no host list.
        return getCacheHosts(false);
    }

    public CacheHost getLocalCacheHost()
    {
        // Exactly one host must match this machine's name; none or several raise
        // IllegalArgumentException.
        List<CacheHost> hosts = getCacheHosts(true);
        if (1 != hosts.size()) {
            throw new IllegalArgumentException("Expected a single local cache host.  Found: " + hosts);
        }

        return hosts.get(0);
    }

    public void disableNotifications() {
        this._notificationsEnabled=false;
    }

    public void enableNotifications() {
        this._notificationsEnabled=true;
    }

    public CacheListener getCacheEventListener() {
        return this._eventListener;
    }

    /*
     * Private class used as events listener for the Cache.
     */
    class CacheListener implements CacheEventListener {

        /**
         * CacheListener is an inner class, so the _notificationsEnabled and _eventListener it
         * reads belong to the DistributedCache that constructed it; only the remove-all callback
         * does anything.
         */
        public void notifyElementPut(Ehcache cache, Element element) throws CacheException { } // nop

        public void notifyElementUpdated(Ehcache cache, Element element)
                throws CacheException { }  // nop

        public void notifyElementRemoved(Ehcache cache, Element element)
                throws CacheException { } // nop

        public void notifyElementExpired(Ehcache cache, Element element) { } // nop

        public void notifyElementEvicted(Ehcache cache, Element element) { } // nop

        /**
         * Reacts to a remove-all of the cache by clearing it locally, removing it from its
         * manager, shutting the manager down and dropping the manager from the shared map.
         */
        public void notifyRemoveAll(Ehcache ehache) {

            final String cacheName = ehache.getName();

            // Events arriving during a rebootstrap of this cache, or while notifications are off,
            // are logged and ignored.
            if (!DistributedCacheReplicatorSynchronizer.isRebootstrapping(cacheName) &&
                    _notificationsEnabled) {

                _log.info( ()-> "notifyRemoveAll on " + Util.getHostName() + " called, input = " + cacheName);

                if (getCacheManager(cacheName) != null) {
                    if (getCacheManager(cacheName).getCache(cacheName) != null) {
                        try {
                            _log.info( ()-> "notifyRemoveAll: " + Util.getHostName() + " Cache size is " +
                                    getCacheManager(cacheName).getCache(cacheName).getSize());

                            // turn of event listening
                            if(_eventListener != null) {
                                // The listener is unregistered before the local removeAll so that
                                // clearing does not call back into this method.
                                getCacheManager(cacheName).getCache(cacheName).getCacheEventNotificationService().unregisterListener(_eventListener);
                            }

                            // remove all entries
                            // and broadcast it so peers remained don't get repopulated (under removeall)
                            getCacheManager(cacheName).getCache(cacheName).removeAll(true);
                            _log.info( ()-> "notifyRemoveAll: " + Util.getHostName() + " Cache size is now " +
                                    getCacheManager(cacheName).getCache(cacheName).getSize());
                            // Order matters: the cache is removed while the manager is still
                            // reachable in the map, and only then is the manager shut down.
                            removeCache(cacheName);
                            shutdownCacheManager(cacheName);
                        }
                        catch (Exception e) {
                            _log.error( () -> "Failed in notifyRemoveAll: " + e);
                        } finally {
                            // Runs even when clearing or shutdown failed, so the name is always
                            // dropped from the shared map if it is still there.
                            if (getCacheManager(cacheName) != null) {
                                removeCacheManager(cacheName);
                            }
                            // After a teardown this instance holds no cache; a later destroy would
                            // look the cache up again from the map.
                            _cache = null;
                        }
                    }
                }
            } else {
                _log.info( ()-> "notifyRemoveAll on " + Util.getHostName() + " called. Not responding since" +
                        (DistributedCacheReplicatorSynchronizer.isRebootstrapping(cacheName) ?
                                " cache is being rebootstrapped" : "notifications are off"));
            }
        }

        // clone and dispose are required by CacheEventListener
        @Override
        public Object clone() throws CloneNotSupportedException { return super.clone(); }

        public void dispose() { } // nop

        /**
         * Removes the cache through the manager that owns it; any exception is logged and not
         * rethrown.
         */
        private void removeCache(String cacheName) {
            try {
                if (getCacheManager(cacheName) != null) {
                    if (getCacheManager(cacheName).getCache(cacheName) != null) {
                        _log.info( ()-> "Removing cache " + cacheName + " from cache manager");
                        getCacheManager(cacheName).getCache(cacheName).getCacheManager().removeCache(cacheName);
                    }
                }
            } catch (Exception removeException) {
                _log.error( () -> "Failed to remove cache: " + removeException.getMessage());
            }
        }

        /**
         * Shuts down the manager registered for the name, if any; failures are logged so that the
         * caller's finally block still runs.
         */
        private void shutdownCacheManager(String cacheName) {
            try {
                if (getCacheManager(cacheName) != null) {
                    _log.info( ()-> "Shutting down cache manager");
                    getCacheManager(cacheName).shutdown();
                }
            } catch (Exception shutdownException) {
                _log.error( () -> "Failed to shutdown cache manager: " + shutdownException.getMessage());
            }
        }
    }
}
