/*
 * Wraps a single string naming the kind of a user identifier. System_UserObjectIDType reads this
 * string directly and escapes it into its bsvc:type attribute. The getter, setter and constructor
 * report to this class's ConnectorTracingAspect just as the other classes do. toXML writes nothing
 * of its own, so the value reaches XML only through the enclosing identifier.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class System_UserReferenceEnumeration
  implements WorkdayXMLRequest
{
  /**
   * Read by System_UserObjectIDType.toXML through package access, bypassing the traced getter, so
   * that read is not traced.
   */
  protected String localSystem_UserReferenceEnumeration;
  private static transient ConnectorTracingAspect tracingAspectInstance;
  
  public System_UserReferenceEnumeration()
  {
    JoinPoint localJoinPoint = Factory.makeJP(constructorJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(localJoinPoint);
      
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(localJoinPoint);
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public String getSystem_UserReferenceEnumeration()
  {
    JoinPoint localJoinPoint = Factory.makeJP(getSystemUserReferenceEnumerationJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      // Returns the raw, unescaped string; escaping happens only in System_UserObjectIDType.toXML.
      String str = this.localSystem_UserReferenceEnumeration;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
      return str;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void setSystem_UserReferenceEnumeration(String param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(setSystemUserReferenceEnumerationJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      // Any string is accepted. Quotes or ampersands are allowed, because the enclosing identifier
      // escapes the value before writing it.
      this.localSystem_UserReferenceEnumeration = param;
      
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public String toString()
  {
    // Untraced; String.valueOf yields "null" when no value has been set.
    return String.valueOf(this.localSystem_UserReferenceEnumeration);
  }
  
  public String toXML()
  {
    JoinPoint localJoinPoint = Factory.makeJP(toXmlJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      // The exit is traced with null and null is returned, so a caller that appends this result to
      // a builder would add the text "null".
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);return null;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);throw localThrowable;
    }
  }
  
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
  {
    // Returns the instance assigned in the static block below.
    return tracingAspectInstance;
  }
  
  private static void initJoinPoints()
  {
    // One factory builds every static part for this class; each part carries the class and file
    // name.
    Factory localFactory = new Factory("System_UserReferenceEnumeration.java", System_UserReferenceEnumeration.class);
    

    // The signature strings repeat each member's name, declaring class, parameters and return
    // type, and must follow any rename.
    constructorJp = localFactory.makeSJP("constructor-execution", localFactory
      .makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration", "", "", ""), 5);
    



    getSystemUserReferenceEnumerationJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "getSystem_UserReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration", "", "", "", "java.lang.String"), 18);
    



    setSystemUserReferenceEnumerationJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "setSystem_UserReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration", "java.lang.String", "param", "", "void"), 28);
    



    toXmlJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration", "", "", "", "java.lang.String"), 41);
    



    initializerJp = localFactory.makeSJP("staticinitialization", localFactory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration"), 0);
  }
  

  private static JoinPoint.StaticPart constructorJp;
  
  private static JoinPoint.StaticPart getSystemUserReferenceEnumerationJp;
  
  private static JoinPoint.StaticPart setSystemUserReferenceEnumerationJp;
  
  private static JoinPoint.StaticPart toXmlJp;
  
  private static JoinPoint.StaticPart initializerJp;
  static
  {
    // Join points come first because initLogger needs initializerJp. The aspect must be created
    // before the accessor is used on the next line.
    initJoinPoints();
    tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerJp);
  }
}
