/*
 * Holds one string that names an ID type and renders it as the opening tag of a bsvc:ID element,
 * with the string XML-escaped into the bsvc:type attribute. The constructor, the getter, the
 * setter and toXml each report entry, exit or a thrown error to a ConnectorTracingAspect kept in a
 * static field. The static initializer must build that aspect and the join point descriptors
 * before any instance method runs. The getter, setter and toXml all work on the single field
 * localRole_AssignerReferenceEnumeration, and the caller must finish the element that toXml opens.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Role_AssignerReferenceEnumeration
  implements XmlRequest
{
  /**
   * Holds the raw value. Escaping happens only inside toXml, so the getter returns exactly what
   * was set, null included.
   */
  protected String localRole_AssignerReferenceEnumeration;
  
  public String getRole_AssignerReferenceEnumeration()
  {
    // Pairs the static descriptor built in preClinit with this instance. Class initialization
    // finishes before any instance exists, so getJp is already set here.
    JoinPoint localJoinPoint = Factory.makeJP(getJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      String str = this.localRole_AssignerReferenceEnumeration;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
      return str;
    }
    catch (Throwable localThrowable)
    {
      // Any throwable is reported and then rethrown unchanged, including one raised by
      // traceMethodExit. The try block throws only unchecked types, so rethrowing Throwable needs
      // no throws clause.
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void setRole_AssignerReferenceEnumeration(String param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(setJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      this.localRole_AssignerReferenceEnumeration = param;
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
    // Not traced. A null field yields the text null rather than a null reference.
    return String.valueOf(this.localRole_AssignerReferenceEnumeration);
  }
  
  // Only opens the ID element; the owning ID type appends the value and the closing tag.
  public String toXml()
  {
    JoinPoint localJoinPoint = Factory.makeJP(toXmlJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      StringBuilder localStringBuilder = new StringBuilder();
      // The pattern must stay free of single quotes, which MessageFormat treats as quoting. The
      // escaped value is inserted as given, so R&D gives <bsvc:ID bsvc:type="R&amp;D">. A null
      // value is printed as the text null.
      localStringBuilder.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", new Object[] { escapeXml(this.localRole_AssignerReferenceEnumeration) }));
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
   * Escapes the five XML special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A
   * null input returns null.
   */
  private static String escapeXml(String value)
  {
    if (value == null) {
      return null;
    }
    // Capacity starts at the input length and grows as entities are added. For example, each &
    // adds four characters beyond the one it replaces.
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
    // preClinit must run first, because it fills initJp and the other descriptors that the next
    // call and every traced method read.
    preClinit();
    tracingAspect = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(Role_AssignerReferenceEnumeration.initJp);
  }
  
  public Role_AssignerReferenceEnumeration()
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
   * These static fields have no initializers, so the values assigned in the earlier static block
   * stay in place. Adding "= null" here would run after that block and erase them.
   */
  private static transient ConnectorTracingAspect tracingAspect;
  private static JoinPoint.StaticPart constructorJp;
  private static JoinPoint.StaticPart getJp;
  private static JoinPoint.StaticPart setJp;
  private static JoinPoint.StaticPart toXmlJp;
  private static JoinPoint.StaticPart initJp;
  
  /**
   * Every traced method goes through this accessor. It returns null until the static initializer
   * has assigned tracingAspect.
   */
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	return tracingAspect;
  }
  
  private static void preClinit()
  {
	Factory localFactory = new Factory("Role_AssignerReferenceEnumeration.java", Role_AssignerReferenceEnumeration.class);
	
	// Modifier strings are java.lang.reflect.Modifier bits: 1 for public members and 8 for the
	// static initializer.
	constructorJp = localFactory.makeSJP("constructor-execution", 
	  localFactory.makeConstructorSig("1", 
	  "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration", 
	  "", 
	  "", 
	  ""), 12);
	
	getJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "getRole_AssignerReferenceEnumeration", 
	  "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration", 
	  "", 
	  "", 
	  "",  
	  "java.lang.String"), 22);
	
	setJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "setRole_AssignerReferenceEnumeration", 
	  "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration", 
	  "java.lang.String", 
	  "param", 
	  "", 
	  "void"), 30);
	
	toXmlJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "toXml", 
	  "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration", 
	  "", 
	  "", 
	  "",  
	  "java.lang.String"), 39);
	
	initJp = localFactory.makeSJP("staticinitialization", 
	  localFactory.makeInitializerSig("8", 
	  "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration"), 0);
  }
}
