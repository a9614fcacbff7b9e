/*
 * Pairs an ID string with a type object and renders them as one ID element. The type's own toXml
 * output comes first, then the XML-escaped string, then a closing bsvc:ID tag and a newline.
 * Nothing at all is written unless a type is set. As in the assigner enumeration class, the
 * constructor, each accessor and toXml report entry, exit and errors to a per-class
 * ConnectorTracingAspect. The static initializer creates that aspect, together with the join point
 * descriptors, before any instance exists.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Rolee_SelectorObjectIDType
  implements XmlRequest
{
  /**
   * Element text. It is stored unescaped and escaped only when toXml writes it.
   */
  protected String localString;
  /**
   * Supplies the start of the ID element. Its toXml output is appended verbatim, so it has to open
   * the element whose closing tag this class writes.
   */
  protected Rolee_SelectorReferenceEnumeration localType;
  
  public String getString()
  {
    JoinPoint localJoinPoint = Factory.makeJP(getStringJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      String str = this.localString;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
      return str;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void setString(String param)
  {
    // The new value goes into the join point so the entry trace can show it. Null and empty
    // strings are accepted.
    JoinPoint localJoinPoint = Factory.makeJP(setStringJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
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
    // Renders only the string, not the type. A null string gives the text null.
    return String.valueOf(this.localString);
  }
  
  public Rolee_SelectorReferenceEnumeration getType()
  {
    JoinPoint localJoinPoint = Factory.makeJP(getTypeJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      // Returns the same object that setType stored, not a copy.
      Rolee_SelectorReferenceEnumeration localRolee_SelectorReferenceEnumeration = this.localType;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, localRolee_SelectorReferenceEnumeration);
      return localRolee_SelectorReferenceEnumeration;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void setType(Rolee_SelectorReferenceEnumeration param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(setTypeJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      // Nothing ties the type to the string: either may be set first, and toXml reads both only
      // when it runs.
      this.localType = param;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public String toXml()
  {
    JoinPoint localJoinPoint = Factory.makeJP(toXmlJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      StringBuilder localStringBuilder = new StringBuilder();
      // Without a type the result is an empty string even when a string is set. Such an ID
      // therefore adds nothing to the enclosing Event_Target_Assignee_Reference element.
      if (this.localType != null)
      {
        // The type's fragment is appended as returned, without further escaping here.
        localStringBuilder.append(this.localType.toXml());
        // Example: type T and string a&b give <bsvc:ID bsvc:type="T">a&amp;b</bsvc:ID> followed by
        // a newline.
        localStringBuilder.append(MessageFormat.format("{0}</bsvc:ID>\n", new Object[] { escapeXml(this.localString) }));
      }
      // With type T and a null string, the element body becomes the text null. escapeXml passes
      // null through, and MessageFormat prints a null argument as null.
      String str = localStringBuilder.toString();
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
   * Maps each of & < > " ' to its entity and copies every other character, so it's becomes
   * it&apos;s. A null input is returned as null.
   */
  private static String escapeXml(String value)
  {
    if (value == null) {
      return null;
    }
    StringBuilder localStringBuilder = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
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
  
  static
  {
    // The descriptors are built first because the initLogger call two steps later reads initJp.
    preClinit();
    tracingAspect = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(Rolee_SelectorObjectIDType.initJp);
  }
  
  /**
   * Sets no fields, so the string and the type both start null. toXml returns an empty string
   * until setType is called.
   */
  public Rolee_SelectorObjectIDType()
  {
	JoinPoint localJoinPoint = Factory.makeJP(constructorJp, this, this);
	try
	{
	  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(localJoinPoint);
	
	  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(localJoinPoint);
	}
	catch (Throwable localThrowable)
	{
	  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(localJoinPoint, localThrowable); throw localThrowable;
	}
  }
  
  /**
   * Declared without initializers so that the values assigned in the static block above survive.
   * An explicit "= null" would reset them after that block runs.
   */
  private static transient ConnectorTracingAspect tracingAspect;
  private static JoinPoint.StaticPart constructorJp;
  private static JoinPoint.StaticPart getStringJp;
  private static JoinPoint.StaticPart setStringJp;
  private static JoinPoint.StaticPart getTypeJp;
  private static JoinPoint.StaticPart setTypeJp;
  private static JoinPoint.StaticPart toXmlJp;
  private static JoinPoint.StaticPart initJp;
  
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	return tracingAspect;
  }
  
  private static void preClinit()
  {
	Factory localFactory = new Factory("Rolee_SelectorObjectIDType.java", Rolee_SelectorObjectIDType.class);
	
	// Each makeSJP call pairs an AspectJ join point kind, such as constructor-execution, with a
	// signature built from string parts.
	constructorJp = localFactory.makeSJP("constructor-execution", 
	  localFactory.makeConstructorSig("1", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "", 
	  "", 
	  ""), 10);
	
	getStringJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "getString", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "", 
	  "", 
	  "",  
	  "java.lang.String"), 27);
	
	setStringJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "setString", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "java.lang.String", 
	  "param", 
	  "", 
	  "void"), 35);
	
	// The return type is given by its fully qualified class name so traces can show it.
	getTypeJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "getType", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "", 
	  "", 
	  "",  
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration"), 
	  47);
	
	setTypeJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "setType", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration", 
	  "param", 
	  "", 
	  "void"), 55);
	
	toXmlJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "toXml", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "", 
	  "", 
	  "",  
	  "java.lang.String"), 60);
	
	// Descriptor for the static initializer, passed to initLogger.
	initJp = localFactory.makeSJP("staticinitialization", 
	  localFactory.makeInitializerSig("8", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType"), 0);
  }
}
