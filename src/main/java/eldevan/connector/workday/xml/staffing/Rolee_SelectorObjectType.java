/*
 * Builds an Event_Target_Assignee_Reference element from an array of ID objects, appending each
 * ID's own XML in array order between the opening and closing tags. IDs can be set as a whole
 * array, which first passes through validateID. They can also be appended one at a time with
 * addID, which replaces the array with a longer copy. A descriptor string is stored alongside the
 * IDs. The constructor and every instance method are traced through the per-class
 * ConnectorTracingAspect created in the static initializer.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Rolee_SelectorObjectType
  implements XmlRequest
{
  /**
   * Null until IDs are set or added. It may then hold any number of IDs, including duplicates, in
   * the order they were given.
   */
  protected Rolee_SelectorObjectIDType[] localID;
  /**
   * Stored and returned unchanged, with no escaping or checks.
   */
  protected String localDescriptor;
  
  public Rolee_SelectorObjectIDType[] getID()
  {
    JoinPoint localJoinPoint = Factory.makeJP(getIDJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      // Returns the stored array itself. Changes the caller makes to its elements show up in later
      // toXml output.
      Rolee_SelectorObjectIDType[] arrayOfRolee_SelectorObjectIDType = this.localID;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, arrayOfRolee_SelectorObjectIDType);
      return arrayOfRolee_SelectorObjectIDType;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void setID(Rolee_SelectorObjectIDType[] param)
  {
    // The cast passes the array as one join point argument instead of the Object[] overload.
    JoinPoint localJoinPoint = Factory.makeJP(setIDJp, this, this, (Object) param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      // Validation runs before the assignment. If validateID throws, localID keeps its previous
      // array, and the error is traced and rethrown.
      validateID(param);
      // Keeps the caller's array by reference rather than copying it. Later edits to that array by
      // the caller change what toXml writes.
      this.localID = param;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  /**
   * setID calls this with the incoming array before storing it. When the caller clears the IDs
   * with setID(null), this receives null.
   */
  protected void validateID(Rolee_SelectorObjectIDType[] param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(validateIDJp, this, this, (Object) param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
      return;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void addID(Rolee_SelectorObjectIDType param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(addIDJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      // A null array is first replaced by an empty one so that the list copy below has something
      // to wrap. The first addID on a new object therefore leaves an array of length 1.
      if (this.localID == null) {
        this.localID = new Rolee_SelectorObjectIDType[0];
      }
      // Arrays.asList is fixed-size, so it is copied into an ArrayList before adding. The result
      // is a new array, e.g. length 2 becomes 3. Arrays previously returned by getID or passed to
      // setID are left unchanged.
      List localList = new ArrayList(Arrays.asList(this.localID));
      // The new ID goes after all existing ones, so the output order follows the order of the
      // calls.
      localList.add(param);
      // Sizing the target to the list size lets toArray fill this array directly instead of
      // allocating another.
      this.localID = ((Rolee_SelectorObjectIDType[])localList.toArray(new Rolee_SelectorObjectIDType[localList.size()]));
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public String getDescriptor()
  {
    JoinPoint localJoinPoint = Factory.makeJP(getDescriptorJp, this, this);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      String str = this.localDescriptor;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
      return str;
    }
    catch (Throwable localThrowable)
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
      throw localThrowable;
    }
  }
  
  public void setDescriptor(String param)
  {
    JoinPoint localJoinPoint = Factory.makeJP(setDescriptorJp, this, this, param);
    try
    {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);
      this.localDescriptor = param;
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
      // The wrapper tags are written even when there are no IDs. A null or empty array yields just
      // the opening and closing lines.
      localStringBuilder.append("<bsvc:Event_Target_Assignee_Reference>\n");
      if (this.localID != null)
      {
        Rolee_SelectorObjectIDType[] arrayOfRolee_SelectorObjectIDType;
        // The array reference and its length are read once, so the loop walks the array held when
        // toXml started.
        int j = (arrayOfRolee_SelectorObjectIDType = this.localID).length;
        for (int i = 0; i < j; i++)
        {
          Rolee_SelectorObjectIDType localRolee_SelectorObjectIDType = arrayOfRolee_SelectorObjectIDType[i];
          // Each ID appends its own element. An ID without a type returns an empty string, so with
          // two IDs of which one is untyped, the wrapper holds a single ID element.
          localStringBuilder.append(localRolee_SelectorObjectIDType.toXml());
        }
      }
      localStringBuilder.append("</bsvc:Event_Target_Assignee_Reference>\n");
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
  
  static
  {
    preClinit();
    tracingAspect = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(Rolee_SelectorObjectType.initJp);
  }
  
  /**
   * localID starts null, so toXml writes only the empty wrapper until IDs are set or added.
   */
  public Rolee_SelectorObjectType()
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
   * These fields have no initializers, so Java keeps the values the earlier static block assigned.
   * Adding an initializer would run after that block and reset them.
   */
  private static transient ConnectorTracingAspect tracingAspect;
  private static JoinPoint.StaticPart constructorJp;
  private static JoinPoint.StaticPart getIDJp;
  private static JoinPoint.StaticPart validateIDJp;
  private static JoinPoint.StaticPart setIDJp;
  private static JoinPoint.StaticPart addIDJp;
  private static JoinPoint.StaticPart getDescriptorJp;
  private static JoinPoint.StaticPart setDescriptorJp;
  private static JoinPoint.StaticPart toXmlJp;
  private static JoinPoint.StaticPart initJp;
  
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	return tracingAspect;
  }
  
  private static void preClinit()
  {
	Factory localFactory = new Factory("Rolee_SelectorObjectType.java", Rolee_SelectorObjectType.class);
	
	constructorJp = localFactory.makeSJP("constructor-execution", 
	  localFactory.makeConstructorSig("1", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "", 
	  "", 
	  ""), 12);
	
	// Array types are written in JVM descriptor form: [L, then the class name, then a semicolon.
	getIDJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "getID", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "", 
	  "", 
	  "",  
	  "[Leldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType;"), 
	  30);
	
	// Modifier 4 marks validateID as protected, matching its declaration.
	validateIDJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("4", 
	  "validateID", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "[Leldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType;", 
	  "param", 
	  "", 
	  "void"), 37);
	
	setIDJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "setID", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "[Leldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType;", 
	  "param", 
	  "", 
	  "void"), 44);
	
	addIDJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "addID", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectIDType", 
	  "param", 
	  "", 
	  "void"), 54);
	
	getDescriptorJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "getDescriptor", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "", 
	  "", 
	  "",  
	  "java.lang.String"), 68);
	
	setDescriptorJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "setDescriptor", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "java.lang.String", 
	  "param", 
	  "", 
	  "void"), 76);
	
	toXmlJp = localFactory.makeSJP("method-execution", 
	  localFactory.makeMethodSig("1", 
	  "toXml", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType", 
	  "", 
	  "", 
	  "",  
	  "java.lang.String"), 81);
	
	// Descriptor for the static initializer, handed to initLogger.
	initJp = localFactory.makeSJP("staticinitialization", 
	  localFactory.makeInitializerSig("8", 
	  "eldevan.connector.workday.xml.staffing.Rolee_SelectorObjectType"), 0);
  }
}
