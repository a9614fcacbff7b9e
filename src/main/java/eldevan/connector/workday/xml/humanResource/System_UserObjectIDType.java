/*
 * Holds one user identifier, a text value plus a System_UserReferenceEnumeration naming its kind,
 * and renders it as a single bsvc:ID line with both parts XML-escaped. The two setters fill the
 * fields, and toXML reads them to build the line. Each traced accessor, and the constructor,
 * creates a join point, reports entry, then exit or a thrown exception to the shared
 * ConnectorTracingAspect, and rethrows. The static initializer must build the join-point parts and
 * the aspect before any instance is created, which class initialization guarantees.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class  System_UserObjectIDType
  implements WorkdayXMLRequest
{
  /**
   * Identifier text written as the element body; when unset, toXML writes the literal text null
   * (see the note in toXML).
   */
  protected String localString;
  /**
   * Supplies the bsvc:type attribute. It must be set before toXML, which dereferences it without a
   * null check.
   */
  protected System_UserReferenceEnumeration localType;
  /**
   * Shared by every instance. It is assigned once in the static initializer and returned by the
   * aspect accessor that every traced member calls.
   */
  private static transient ConnectorTracingAspect tracingAspectInstance;
  
public System_UserObjectIDType()
{
  // The same object is passed as both "this" and target. The resulting join point is handed to
  // entry, exit and throw, so the tracer can pair them.
  JoinPoint localJoinPoint = Factory.makeJP(constructorJp, this, this);
  try
  {
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(localJoinPoint);
    
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(localJoinPoint);
  }
  catch (Throwable localThrowable)
  {
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(localJoinPoint, localThrowable);
    // The exception is reported, then rethrown unchanged, so callers see the original failure and
    // not a tracing error.
    throw localThrowable;
  }
}


  public String getString()
{
    JoinPoint localJoinPoint = Factory.makeJP(getStringJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      String localString = this.localString;
      // The exit trace receives the returned value, so the log shows what the caller got.
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, localString);
      return localString;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  

public void setString(String param)
{
    // The new value goes into the join point's arguments, so the entry trace records what is about
    // to be stored.
    JoinPoint localJoinPoint = Factory.makeJP(setStringJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      // No validation: null or any text is accepted and is escaped only later, in toXML.
      this.localString = param;
      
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
    // Untraced, unlike the accessors. String.valueOf yields "null" when the identifier is unset.
    return String.valueOf(this.localString);
  }
  


  public System_UserReferenceEnumeration getType()
  {
    JoinPoint localJoinPoint = Factory.makeJP(getTypeJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      System_UserReferenceEnumeration localSystem_UserReferenceEnumeration = this.localType;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, localSystem_UserReferenceEnumeration);
      return localSystem_UserReferenceEnumeration;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  


  public void setType(System_UserReferenceEnumeration param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(setTypeJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      this.localType = param;
      
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  


/**
 * Builds one line, e.g. type "T" and string "a&b" give <bsvc:ID bsvc:type="T">a&amp;b</bsvc:ID>
 * followed by CRLF.
 */
public String toXML()
{
    JoinPoint localJoinPoint = Factory.makeJP(toXmlJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      
      StringBuilder localStringBuilder = new StringBuilder();
      
      // The protected field of the type object is read directly through package access, not
      // through its traced getter. A null localType therefore throws NullPointerException here,
      // and that exception is reported through traceMethodThrow.
      localStringBuilder.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", new Object[] { escapeXml(this.localType.localSystem_UserReferenceEnumeration) }));
      

      // MessageFormat parses only the pattern, so braces or apostrophes in the argument are copied
      // literally. A null argument is rendered as "null", so an unset string gives <bsvc:ID
      // ...>null</bsvc:ID>.
      localStringBuilder.append(MessageFormat.format("{0}</bsvc:ID>\r\n", new Object[] { escapeXml(this.localString) }));
      
      String str = localStringBuilder.toString();
      // Exit is traced with the full XML line, so the log shows the exact text produced.
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
      return str;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  /**
   * Replaces the five XML special characters with entities. Null gives null. Input is treated as
   * raw text, so "&amp;" becomes "&amp;amp;".
   */
  private static String escapeXml(String value)
  {
    // Returning null lets the caller's MessageFormat print "null" instead of failing on a length
    // call.
    if (value == null) {
      return null;
    }
    // The builder is sized to the input length. It grows when an entity replaces a character,
    // since each entity is four to six characters long.
    StringBuilder localStringBuilder = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // A character-by-character switch; for example "x"<1 becomes &quot;x&quot;&lt;1, and every
      // other character is copied unchanged.
      switch (c)
      {
      case '&': localStringBuilder.append("&amp;"); break;
      case '<': localStringBuilder.append("&lt;"); break;
      case '>': localStringBuilder.append("&gt;"); break;
      case '"': localStringBuilder.append("&quot;"); break;
      case '\'': localStringBuilder.append("&apos;"); break;
      default: localStringBuilder.append(c);
      }
    }
    return localStringBuilder.toString();
  }
  
  /**
   * Returns the aspect instance created in the static initializer, which is null only while that
   * initializer has not yet run.
   */
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
  {
    return tracingAspectInstance;
  }
  
  private static void initJoinPoints()
  {
    // The factory records the file name and class that appear in every join point it makes.
    Factory localFactory = new Factory("System_UserObjectIDType.java", System_UserObjectIDType.class);
    

    // Each static part pairs a kind of execution with a signature. The strings repeat the member's
    // name, declaring class, parameter types and names, and return type, so they must be updated
    // together with the member.
    constructorJp = localFactory.makeSJP("constructor-execution", localFactory
      .makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType", "", "", ""), 8);
    



    getStringJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "getString", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType", "", "", "", "java.lang.String"), 21);
    



    setStringJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "setString", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType", "java.lang.String", "param", "", "void"), 31);
    



    getTypeJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "getType", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType", "", "", "", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration"), 54);
    



    setTypeJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "setType", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType", "eldevan.connector.workday.xml.humanResource.System_UserReferenceEnumeration", "param", "", "void"), 64);
    



    toXmlJp = localFactory.makeSJP("method-execution", localFactory
      .makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType", "", "", "", "java.lang.String"), 69);
    



    // This part describes class initialization and is passed to initLogger in the static block
    // below.
    initializerJp = localFactory.makeSJP("staticinitialization", localFactory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.System_UserObjectIDType"), 0);
  }
  

  private static JoinPoint.StaticPart constructorJp;
  
  private static JoinPoint.StaticPart getStringJp;
  
  private static JoinPoint.StaticPart setStringJp;
  
  private static JoinPoint.StaticPart getTypeJp;
  
  private static JoinPoint.StaticPart setTypeJp;
  
  private static JoinPoint.StaticPart toXmlJp;
  
  private static JoinPoint.StaticPart initializerJp;
  static
  {
    // The order matters. initJoinPoints must fill initializerJp before initLogger uses it, and the
    // aspect must exist before the accessor returns it.
    initJoinPoints();
    tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.System_UserObjectIDType");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerJp);
  }
}
