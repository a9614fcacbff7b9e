/*
 * Keeps named in-memory key/value maps in a static registry shared across the JVM. A
 * LocalObjectsCache made by getNewInstance and later ones opened by getExistingInstance under the
 * same name therefore read and write the same HashMap. Each instance holds a reference to its
 * named map, and put, get, remove and getKeys act on it directly; destroy empties the map and
 * drops its name from the registry. Creating instances and changing the registry lock on the class
 * object, and the registry is built on the first construction. The constructors and cache methods
 * report entry, exit or a thrown error to one ConnectorTracingAspect, using join points prepared
 * in the static initializer.
 */
package branobex.connector.azuread;

import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;
import branobex.tools.Util;

/**
 * Implements GenericCache over a plain HashMap; isReplicated reports true, and replicate and
 * putCompletionKey only emit trace calls.
 */
public class LocalObjectsCache implements GenericCache {
    private static Log _log;
    /**
     * The map this instance reads and writes, and the same object stored in _cacheManager under
     * _cacheName, which is how instances for one name share contents. It is null until the
     * two-argument constructor sets it, null when getExistingInstance finds no map for the name,
     * and null again after destroy; the cache methods then throw NullPointerException.
     */
    private Map _cache;
    /**
     * Registry key; destroy uses it to remove this cache's entry from _cacheManager.
     */
    private String _cacheName;
    // Named caches shared by all instances in this JVM
    private static Map<String, Map> _cacheManager;
    /**
     * Created once in the static initializer; every traced member passes its join point to this
     * one instance.
     */
    private static transient ConnectorTracingAspect tracingAspectInstance = null;
    /**
     * One static join point part per traced member, all filled in by initJoinPoints.
     */
    private static JoinPoint.StaticPart jpStaticInit;
    private static JoinPoint.StaticPart jpConstructor;
    private static JoinPoint.StaticPart jpConstructorWithFlag;
    private static JoinPoint.StaticPart jpGetNewInstance;
    private static JoinPoint.StaticPart jpGetExistingInstance;
    private static JoinPoint.StaticPart jpGetCacheManager;
    private static JoinPoint.StaticPart jpGetCacheFromManager;
    private static JoinPoint.StaticPart jpPut;
    private static JoinPoint.StaticPart jpPutCompletionKey;
    private static JoinPoint.StaticPart jpGet;
    private static JoinPoint.StaticPart jpRemove;
    private static JoinPoint.StaticPart jpGetKeys;
    private static JoinPoint.StaticPart jpIsReplicated;
    private static JoinPoint.StaticPart jpReplicate;
    private static JoinPoint.StaticPart jpDestroy;
    static {
        // Must run first, because jpStaticInit is handed to initLogger below on both the success
        // path and the failure path.
        initJoinPoints();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.LocalObjectsCache");
        try {
            _log = LogFactory.getLog(LocalObjectsCache.class);
            // The registry starts out null; getCacheManager creates it when the first instance is
            // constructed.
            _cacheManager = null;
        }
        catch(Throwable t) {
            // An ExceptionInInitializerError is rethrown without calling initLogger; any other
            // throwable still initializes the logger before it propagates.
            if (t instanceof ExceptionInInitializerError) throw (ExceptionInInitializerError)t;
            tracingAspectInstance.initLogger(jpStaticInit);
            throw t;
        }
        tracingAspectInstance.initLogger(jpStaticInit);
    }

    /**
     * Sets only the name and leaves _cache null, so a usable instance always comes through the
     * two-argument constructor.
     */
    private LocalObjectsCache(String aCacheName) {
        // Builds a join point carrying this instance and the argument; the entry and exit trace
        // calls bracket the body, and any throwable is reported by traceConstructorThrow and
        // rethrown unchanged. The same wrapping is used by every traced member below.
        JoinPoint aroundClosure = Factory.makeJP(jpConstructor, this, this, aCacheName);
        try {
        tracingAspectInstance.traceConstructorEntry(aroundClosure);
        _cache = null;
        _cacheName = null;
        _cacheName = aCacheName;
        tracingAspectInstance.traceConstructorExit(aroundClosure);
        return;
        }
catch (Throwable throwable) {
        tracingAspectInstance.traceConstructorThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    private LocalObjectsCache(String secretName, boolean createCache) throws ConnectorException {
        this(secretName);
        JoinPoint aroundClosure = Factory.makeJP(jpConstructorWithFlag, this, this, secretName, Conversions.booleanObject(createCache));
        try {
        tracingAspectInstance.traceConstructorEntry(aroundClosure);
        // Called only for its side effect: after it returns, _cacheManager is non-null, so the
        // lookups in the locked block cannot hit a null registry.
        getCacheManager();
        // This is the same class lock used by getCacheManager and destroy, so checking and
        // registering a name cannot interleave with another constructor or with a destroy.
        synchronized(LocalObjectsCache.class) {
        if(createCache) {
            Map anExistingCache = _cacheManager.get(secretName);
            // Duplicate names are allowed only while the old map is empty. For example, a
            // registered map holding 2 entries causes a ConnectorException, while one holding 0
            // entries falls through and is replaced.
            if(anExistingCache != null && anExistingCache.size() > 0)
                throw new ConnectorException("Cache already exists with data for '" + secretName + "'");
            // The new map replaces any empty one under this name; instances already holding the
            // old empty map keep it and no longer share contents with this one.
            _cache = (Map)new HashMap();
            _cacheManager.put(secretName, _cache);
        } else {
            // Reached from getExistingInstance: the instance adopts whatever map is registered.
            // For an unknown name that is null, and no exception is raised here.
            _cache = getCacheFromManager(_cacheName);
        }
        }
        tracingAspectInstance.traceConstructorExit(aroundClosure);
        return;
                       }
catch (Throwable throwable) {
        tracingAspectInstance.traceConstructorThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    /**
     * Registers a fresh empty map under the name. It throws ConnectorException when the name
     * already maps to a non-empty map.
     */
    public static LocalObjectsCache getNewInstance(String secretName) throws ConnectorException {
        JoinPoint aroundClosure = Factory.makeJP(jpGetNewInstance, null, null, secretName);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        LocalObjectsCache aReturn = new LocalObjectsCache(secretName, true);
        tracingAspectInstance.traceMethodExit(aroundClosure, aReturn);
        return aReturn;
                       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    /**
     * Attaches to the map already registered under the name. A missing name does not throw; the
     * returned instance has a null _cache, so its first cache call fails.
     */
    public static LocalObjectsCache getExistingInstance(String secretName) throws ConnectorException {
        JoinPoint aroundClosure = Factory.makeJP(jpGetExistingInstance, null, null, secretName);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        LocalObjectsCache aReturn = new LocalObjectsCache(secretName, false);
        tracingAspectInstance.traceMethodExit(aroundClosure, aReturn);
        return aReturn;
                       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    private Map<String, Map> getCacheManager() {
        JoinPoint aroundClosure = Factory.makeJP(jpGetCacheManager, this, this);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        synchronized(LocalObjectsCache.class) {
            // Lazy creation under the class lock, so racing constructors still end up with a
            // single registry.
            if(_cacheManager == null)
                _cacheManager = new HashMap();
        }
        Map aReturn = _cacheManager;
        tracingAspectInstance.traceMethodExit(aroundClosure, aReturn);
        return aReturn;
                       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    private Map getCacheFromManager(String aCacheName) {
        JoinPoint aroundClosure = Factory.makeJP(jpGetCacheFromManager, this, this, aCacheName);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // When Util.isEmpty reports the registry empty, this returns null without a lookup;
        // otherwise HashMap.get returns null for a name that was never registered.
        Map aReturn = !Util.isEmpty(_cacheManager) ? _cacheManager.get(aCacheName) : null;
        tracingAspectInstance.traceMethodExit(aroundClosure, aReturn);
        return aReturn;
                       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    public void put(String keyName, Object value) {
        JoinPoint aroundClosure = Factory.makeJP(jpPut, this, this, keyName, value);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // Writes straight into the shared map, so other instances for the same name see the value
        // at once; an existing value under keyName is replaced.
        _cache.put(keyName, value);
        tracingAspectInstance.traceMethodExit(aroundClosure, null);
        return;
       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    /**
     * Only emits the trace calls; nothing is written to the map.
     */
    public void putCompletionKey() {
        JoinPoint aroundClosure = Factory.makeJP(jpPutCompletionKey, this, this);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        tracingAspectInstance.traceMethodExit(aroundClosure, null);
        return;
       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    public Object get(String keyName) {
        JoinPoint aroundClosure = Factory.makeJP(jpGet, this, this, keyName);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // Returns null both for an absent key and for a stored null value, and callers cannot tell
        // the two apart.
        Object aReturn = _cache.get(keyName);
        tracingAspectInstance.traceMethodExit(aroundClosure, aReturn);
        return aReturn;
                       }
        catch (Throwable throwable) {
            tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
            throw throwable;
        }
    }

    public void remove(String keyName) {
        JoinPoint aroundClosure = Factory.makeJP(jpRemove, this, this, keyName);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // Removing a key that is not present leaves the map unchanged.
        _cache.remove(keyName);
        tracingAspectInstance.traceMethodExit(aroundClosure, null);
        return;
       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    public List<String> getKeys() {
        JoinPoint aroundClosure = Factory.makeJP(jpGetKeys, this, this);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // Copies the key set into a new list, so later puts or removes do not change the returned
        // list; its order follows HashMap iteration, not insertion.
        List aReturn = new ArrayList(_cache.keySet());
        tracingAspectInstance.traceMethodExit(aroundClosure, aReturn);
        return aReturn;
                       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    public boolean isReplicated() {
        JoinPoint aroundClosure = Factory.makeJP(jpIsReplicated, this, this);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // Fixed result, independent of any state of this instance or the registry.
        boolean aReturn = true;
        tracingAspectInstance.traceMethodExit(aroundClosure, Conversions.booleanObject(aReturn));
        return aReturn;
        } catch (Throwable throwable) {
            tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
            throw throwable;
        }
    }

    /**
     * Only emits the trace calls; ConnectorException is declared, but the body throws nothing of
     * its own.
     */
    public void replicate() throws ConnectorException {
        JoinPoint aroundClosure = Factory.makeJP(jpReplicate, this, this);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        tracingAspectInstance.traceMethodExit(aroundClosure, null);
        return;
       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    public void destroy() {
        JoinPoint aroundClosure = Factory.makeJP(jpDestroy, this, this);
        try {
        tracingAspectInstance.traceMethodEntry(aroundClosure);
        // Clearing and unregistering happen under the class lock, so a concurrent getNewInstance
        // for this name sees either the filled map or no entry. Clearing also empties the map for
        // every other instance that shares it.
        synchronized(LocalObjectsCache.class) {
            _cache.clear();
            _cacheManager.remove(_cacheName);
        }
        // From here on this instance is unusable; a second destroy throws NullPointerException at
        // _cache.clear().
        _cache = null;
        tracingAspectInstance.traceMethodExit(aroundClosure, null);
        return;
       }
catch (Throwable throwable) {
        tracingAspectInstance.traceMethodThrow(aroundClosure, throwable);
        throw throwable;
    }
}

    // Looked up by name by the per-type-within tracing aspect
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the single aspect instance created in the static initializer.
        return tracingAspectInstance;
    }

    private static void initJoinPoints() {
        // The Factory is bound to this class. Each makeSJP call below pairs a join point kind with
        // the signature of the member it describes, and those parts are later handed to
        // Factory.makeJP in that member.
        Factory factory = new Factory("LocalObjectsCache.java", LocalObjectsCache.class);
        jpStaticInit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.LocalObjectsCache"), 37);
        jpConstructor = factory.makeSJP("constructor-execution", factory.makeConstructorSig("2", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String", "cacheName", ""), 62);
        jpRemove = factory.makeSJP("method-execution", factory.makeMethodSig("1", "remove", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String", "keyName", "", "void"), 159);
        jpGetKeys = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getKeys", "branobex.connector.azuread.LocalObjectsCache", "", "", "", "java.util.List"), 165);
        jpIsReplicated = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isReplicated", "branobex.connector.azuread.LocalObjectsCache", "", "", "", "boolean"), 170);
        jpReplicate = factory.makeSJP("method-execution", factory.makeMethodSig("1", "replicate", "branobex.connector.azuread.LocalObjectsCache", "", "", "branobex.connector.ConnectorException", "void"), 175);
        jpDestroy = factory.makeSJP("method-execution", factory.makeMethodSig("1", "destroy", "branobex.connector.azuread.LocalObjectsCache", "", "", "", "void"), 181);
        jpConstructorWithFlag = factory.makeSJP("constructor-execution", factory.makeConstructorSig("2", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String:boolean", "cacheName:isInitialCreation", "branobex.connector.ConnectorException"), 67);
        jpGetNewInstance = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getNewInstance", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String", "cacheName", "branobex.connector.ConnectorException", "branobex.connector.azuread.LocalObjectsCache"), 97);
        jpGetExistingInstance = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getExistingInstance", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String", "cacheName", "branobex.connector.ConnectorException", "branobex.connector.azuread.LocalObjectsCache"), 102);
        jpGetCacheManager = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getCacheManager", "branobex.connector.azuread.LocalObjectsCache", "", "", "", "java.util.Map"), 114);
        jpGetCacheFromManager = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getCacheFromManager", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String", "cacheName", "", "java.util.Map"), 123);
        jpPut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "put", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String:java.lang.Object", "keyName:value", "", "void"), 142);
        jpPutCompletionKey = factory.makeSJP("method-execution", factory.makeMethodSig("1", "putCompletionKey", "branobex.connector.azuread.LocalObjectsCache", "", "", "", "void"), 148);
        jpGet = factory.makeSJP("method-execution", factory.makeMethodSig("1", "get", "branobex.connector.azuread.LocalObjectsCache", "java.lang.String", "keyName", "", "java.lang.Object"), 154);
    }


}
