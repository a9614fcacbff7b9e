/*
 * Specializes the shared MembershipCache for the Active Directory connector with factory methods,
 * a membership test and a way to store per-partition forest statistics. Callers get an instance
 * from newInstance, which creates the cache with isInitialCreation true, or from existingInstance,
 * which passes false. They release a cache by name with destroyInstance. Nearly every method and
 * constructor builds a JoinPoint from a static part prepared at class initialization. It reports
 * entry, exit or the thrown error to one ConnectorTracingAspect held in a static field, then
 * rethrows the error unchanged, so the static parts must exist before that aspect's logger is
 * initialized.
 */
package branobex.connector.activedirectory;

import connector.common.cache.CacheHost;
import connector.common.cache.MembershipCache;
import connector.common.logging.ConnectorTracingAspect;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;

public class ActiveDirectoryMembershipCache
  extends MembershipCache
{
  /**
   * Shared tracing aspect for the whole class, created once in the static initializer and returned
   * by localAspectOf; it stays null until that initializer has assigned it.
   */
  private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
  /**
   * Static join point descriptions, one for each traced method or constructor plus one for static
   * initialization; ajc$preClinit fills them all before anything reads them.
   */
  private static JoinPoint.StaticPart ajc$tjp_0;
  private static JoinPoint.StaticPart ajc$tjp_1;
  private static JoinPoint.StaticPart ajc$tjp_2;
  private static JoinPoint.StaticPart ajc$tjp_3;
  private static JoinPoint.StaticPart ajc$tjp_4;
  private static JoinPoint.StaticPart ajc$tjp_5;
  private static JoinPoint.StaticPart ajc$tjp_6;
  private static JoinPoint.StaticPart ajc$tjp_7;
  private static JoinPoint.StaticPart ajc$tjp_8;
  private static JoinPoint.StaticPart ajc$tjp_9;
  private static JoinPoint.StaticPart ajc$tjp_10;
  private static JoinPoint.StaticPart ajc$tjp_11;
  
  static
  {
    // Must run first: initLogger two lines down receives ajc$tjp_11, which would still be null if
    // the static parts had not been built yet.
    ajc$preClinit();
    // The aspect instance is created from this class's fully qualified name and must be assigned
    // before initLogger is called on it through localAspectOf.
    ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.activedirectory.ActiveDirectoryMembershipCache");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_11);
  }
  
  /**
   * Delegates to the six-argument newInstance with maxElementsInMemory set to -1, so the result is
   * built exactly as that overload builds it, with isInitialCreation true; this wrapper only adds
   * its own trace around the inner call's trace.
   */
  public static ActiveDirectoryMembershipCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort)
    throws Exception
  {
    // Primitive arguments are boxed with Conversions so the join point can carry all five values
    // in an Object array for the trace.
    JoinPoint point = Factory.makeJP(ajc$tjp_0, null, null, new Object[] { Conversions.intObject(socketTimeoutMillis), cacheName, cacheHosts, Conversions.intObject(rmiPort), Conversions.intObject(remoteObjectPort) });
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      ActiveDirectoryMembershipCache cache = newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, cache);
      return cache;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      // Rethrowing the caught Throwable compiles because Java's precise rethrow limits it to what
      // the try body can throw, here Exception or unchecked errors, so callers receive the
      // original exception after it is traced.
      throw e;
    }
  }
  
  /**
   * Creates a new cache through the seven-argument constructor with isInitialCreation true; every
   * argument goes to MembershipCache unchanged.
   */
  public static ActiveDirectoryMembershipCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory)
    throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_1, null, null, new Object[] { Conversions.intObject(socketTimeoutMillis), cacheName, cacheHosts, Conversions.intObject(rmiPort), Conversions.intObject(remoteObjectPort), Conversions.intObject(maxElementsInMemory) });
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      ActiveDirectoryMembershipCache cache = new ActiveDirectoryMembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, cache);
      return cache;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Takes the same arguments as the five-argument newInstance but constructs with
   * maxElementsInMemory -1 and isInitialCreation false, so the superclass is told the cache is not
   * being created for the first time.
   */
  public static ActiveDirectoryMembershipCache existingInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort)
    throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_2, null, null, new Object[] { Conversions.intObject(socketTimeoutMillis), cacheName, cacheHosts, Conversions.intObject(rmiPort), Conversions.intObject(remoteObjectPort) });
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      ActiveDirectoryMembershipCache cache = new ActiveDirectoryMembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, cache);
      return cache;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Destroys the named cache only when getCacheManager returns a manager for that name; otherwise
   * it returns after tracing and does nothing else. A wrapper is built with the name-only
   * constructor solely so destroy can be called on it.
   */
  public static void destroyInstance(String cacheName)
    throws ConnectorException
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, cacheName);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      if (getCacheManager(cacheName) != null)
      {
        ActiveDirectoryMembershipCache cache;
        try
        {
          cache = new ActiveDirectoryMembershipCache(cacheName);
        }
        catch (Exception e)
        {
          // Construction failures are wrapped in ConnectorException to fit the declared throws
          // clause; the outer catch then traces that wrapper and rethrows it.
          throw new ConnectorException(e);
        }
        cache.destroy();
      }
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Attaches by name only, without connection settings; destroyInstance uses it to reach an
   * existing cache just long enough to destroy it.
   */
  protected ActiveDirectoryMembershipCache(String cacheName)
    throws Exception
  {
    super(cacheName);
    // The join point is built after super returns because Java requires the super call first, so
    // an exception from the superclass constructor escapes without this constructor's throw trace.
    JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, cacheName);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Passes the five connection arguments straight to MembershipCache; this constructor adds only
   * tracing.
   */
  public ActiveDirectoryMembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort)
    throws Exception
  {
    super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort);
    JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, new Object[] { Conversions.intObject(socketTimeoutMillis), cacheName, cacheHosts, Conversions.intObject(rmiPort), Conversions.intObject(remoteObjectPort) });
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Both factories use this constructor; isInitialCreation is the only difference between
   * newInstance (true) and existingInstance (false).
   */
  public ActiveDirectoryMembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation)
    throws Exception
  {
    super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation);
    JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, new Object[] { Conversions.intObject(socketTimeoutMillis), cacheName, cacheHosts, Conversions.intObject(rmiPort), Conversions.intObject(remoteObjectPort), Conversions.intObject(maxElementsInMemory), Conversions.booleanObject(isInitialCreation) });
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
      throw e;
    }
  }
  
  // The servers are expected to already be a list of cache hosts.
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected List<CacheHost> toCacheHost(Object servers, int rmiPort, int remoteObjectPort)
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this, new Object[] { servers, Conversions.intObject(rmiPort), Conversions.intObject(remoteObjectPort) });
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      // Raw unchecked cast: a value that is not a List fails here with ClassCastException, which
      // is traced and rethrown. Null passes through and is returned as null. Elements are not
      // checked to be CacheHost, so a wrong element type only surfaces when the list is read.
      List hosts = (List)servers;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, hosts);
      return hosts;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Not traced. When the underlying cache exists it reports getCache().getSize(), for example
   * "Cache Size : 42" for a size of 42; when getCache() returns null it falls back to the
   * superclass text.
   */
  @Override
  public String toString()
  {
    if (getCache() != null) {
      return "Cache Size : " + getCache().getSize();
    }
    return super.toString();
  }
  
  /**
   * Membership depends on get alone: a key counts as present only when get returns non-null, so an
   * entry stored with a null value, or one get no longer returns, counts as absent.
   */
  public boolean contains(String key)
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, key);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      boolean contained = get(key) != null;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(contained));
      return contained;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Applies the same rule to any key type; overloads are chosen by static type, so an argument
   * typed as String goes to the overload above and is traced under that one's join point.
   */
  public boolean contains(Object key)
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this, key);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      boolean contained = get(key) != null;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(contained));
      return contained;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Stores the statistics map under the partition name through the inherited put, so
   * contains(partitionName) reports true afterwards if get returns it. ConnectorException from put
   * is traced and rethrown as is.
   */
  public void addParitionStatistics(String partitionName, Map<String, ForestStats> forestStatsMap)
    throws ConnectorException
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this, partitionName, forestStatsMap);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      put(partitionName, forestStatsMap);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Returns the aspect assigned in the static initializer; each traced member calls this for every
   * entry, exit or throw event.
   */
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
  {
    return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
  }
  
  /**
   * Builds every static join point description from a kind, a signature (modifiers, name,
   * declaring type, parameter types and names, thrown types, return type) and a number passed as
   * given; the order of assignment does not matter because none is read before this returns.
   */
  private static void ajc$preClinit()
  {
    Factory factory = new Factory("ActiveDirectoryMembershipCache.java", ActiveDirectoryMembershipCache.class);
    
    ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "newInstance", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "int:java.lang.String:java.lang.Object:int:int", "socketTimeoutMillis:cacheName:cacheHosts:rmiPort:remoteObjectPort", "java.lang.Exception", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache"), 40);
    ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "newInstance", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "int:java.lang.String:java.lang.Object:int:int:int", "socketTimeoutMillis:cacheName:cacheHosts:rmiPort:remoteObjectPort:maxElementsInMemory", "java.lang.Exception", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache"), 70);
    ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addParitionStatistics", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "java.lang.String:java.util.Map", "partitionName:forestStatsMap", "branobex.connector.ConnectorException", "void"), 272);
    ajc$tjp_11 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache"), 0);
    ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "existingInstance", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "int:java.lang.String:java.lang.Object:int:int", "socketTimeoutMillis:cacheName:cacheHosts:rmiPort:remoteObjectPort", "java.lang.Exception", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache"), 95);
    ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "destroyInstance", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "java.lang.String", "cacheName", "branobex.connector.ConnectorException", "void"), 123);
    ajc$tjp_4 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("4", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "java.lang.String", "cacheName", "java.lang.Exception"), 150);
    ajc$tjp_5 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "int:java.lang.String:java.lang.Object:int:int", "socketTimeoutMillis:cacheName:cacheHosts:rmiPort:remoteObjectPort", "java.lang.Exception"), 171);
    ajc$tjp_6 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "int:java.lang.String:java.lang.Object:int:int:int:boolean", "socketTimeoutMillis:cacheName:cacheHosts:rmiPort:remoteObjectPort:maxElementsInMemory:isInitialCreation", "java.lang.Exception"), 201);
    ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "toCacheHost", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "java.lang.Object:int:int", "servers:rmiPort:remoteObjectPort", "", "java.util.List"), 215);
    ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "contains", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "java.lang.String", "key", "", "boolean"), 241);
    ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "contains", "branobex.connector.activedirectory.ActiveDirectoryMembershipCache", "java.lang.Object", "key", "", "boolean"), 255);
  }
}
