/*
 * Holds an LDAP SearchResult together with an LdapContext so both can be passed around and read
 * back as one object. The constructor and each getter and setter report entry and exit, or a
 * thrown error, to one ConnectorTracingAspect kept in a static field. The static initializer at
 * the end of the class creates that aspect, but only after ajc$preClinit has built the join point
 * descriptions it logs with.
 */
package branobex.connector.activedirectory;

import connector.common.logging.ConnectorTracingAspect;

import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class AuthenticationSearchResult
{
  /**
   * Never copied: the getter returns and the setter stores the same reference, and nothing rejects
   * null.
   */
  private SearchResult searchResult;
  /**
   * Context paired with the search result; this class only stores and returns it and never closes
   * it or calls any method on it.
   */
  private LdapContext context;
  /**
   * Assigned in the static initializer and shared by all instances.
   */
  private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
  private static JoinPoint.StaticPart ajc$tjp_0;
  private static JoinPoint.StaticPart ajc$tjp_1;
  private static JoinPoint.StaticPart ajc$tjp_2;
  private static JoinPoint.StaticPart ajc$tjp_3;
  private static JoinPoint.StaticPart ajc$tjp_4;
  private static JoinPoint.StaticPart ajc$tjp_5;
  
  public AuthenticationSearchResult(SearchResult searchResult, LdapContext context)
  {
    // With no explicit super call to come first, the join point is built and entry traced before
    // either field is assigned.
    JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, searchResult, context);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
      this.searchResult = searchResult;
      this.context = context;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
      throw e;
    }
  }
  
  public SearchResult getSearchResult()
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      // Held in a local so the exact value traced as the exit result is the one returned.
      SearchResult result = this.searchResult;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
      return result;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  public void setSearchResult(SearchResult searchResult)
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, searchResult);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      this.searchResult = searchResult;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  public LdapContext getContext()
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      LdapContext result = this.context;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
      return result;
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  public void setContext(LdapContext context)
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, context);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
      this.context = context;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    }
    catch (Throwable e)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
      throw e;
    }
  }
  
  /**
   * Prepares six descriptions: one for the constructor, one for each of the four accessors and one
   * for static initialization; all must exist before initLogger receives ajc$tjp_5.
   */
  private static void ajc$preClinit()
  {
    Factory factory = new Factory("AuthenticationSearchResult.java", AuthenticationSearchResult.class);
    
    ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.AuthenticationSearchResult", "javax.naming.directory.SearchResult:javax.naming.ldap.LdapContext", "searchResult:context", ""), 19);
    ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSearchResult", "branobex.connector.activedirectory.AuthenticationSearchResult", "", "", "", "javax.naming.directory.SearchResult"), 25);
    ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSearchResult", "branobex.connector.activedirectory.AuthenticationSearchResult", "javax.naming.directory.SearchResult", "searchResult", "", "void"), 29);
    ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getContext", "branobex.connector.activedirectory.AuthenticationSearchResult", "", "", "", "javax.naming.ldap.LdapContext"), 33);
    ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setContext", "branobex.connector.activedirectory.AuthenticationSearchResult", "javax.naming.ldap.LdapContext", "context", "", "void"), 37);
    ajc$tjp_5 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.activedirectory.AuthenticationSearchResult"), 0);
  }
  
  /**
   * Although it sits after the members, this block runs at class initialization, before any
   * constructor or static call. The fields it fills have no initializers of their own, so nothing
   * resets them. The order of the three steps inside it still matters.
   */
  static
  {
    ajc$preClinit();
    ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.activedirectory.AuthenticationSearchResult");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_5);
  }
  
  /**
   * Returns the static aspect, which is null only while static initialization is still in
   * progress.
   */
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
  {
    return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
  }
}
