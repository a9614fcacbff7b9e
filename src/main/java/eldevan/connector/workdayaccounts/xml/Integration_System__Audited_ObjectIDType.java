/*
 * Pairs an ID value with a reference type and renders them as an XML fragment. The fragment opens
 * with whatever the type's own toXML returns; this class adds the value and the closing
 * </bsvc:ID>. toXML writes nothing unless both the value and the type are set. One class-wide
 * tracing aspect wraps the constructor, every accessor and toXML, recording entry, result and any
 * Throwable, which is then rethrown; toString is not traced. The static initializer must fill the
 * join-point descriptors before it creates the aspect and passes the static-initialization
 * descriptor to initLogger.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Integration_System__Audited_ObjectIDType implements WorkdayAccountsXMLRequest
{

   /**
    * Text written inside the element. If null, toXML returns an empty string even when a type is
    * set.
    */
   protected String localString;
   /**
    * Supplies the leading part of the element through its own toXML. If null, nothing is rendered.
    */
   protected Integration_System__Audited_ReferenceEnumeration localType;

   /*
    * Per-type tracing aspect instance and the join points it traces.
    */
   private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
   /**
    * tjp_0 to tjp_5 serve the constructor, getString, setString, getType, setType and toXML in
    * that order. tjp_6 is given only to initLogger.
    */
   private static JoinPoint.StaticPart ajc$tjp_0;
   private static JoinPoint.StaticPart ajc$tjp_1;
   private static JoinPoint.StaticPart ajc$tjp_2;
   private static JoinPoint.StaticPart ajc$tjp_3;
   private static JoinPoint.StaticPart ajc$tjp_4;
   private static JoinPoint.StaticPart ajc$tjp_5;
   private static JoinPoint.StaticPart ajc$tjp_6;

   static
   {
      // Descriptors come first: initLogger two statements later reads ajc$tjp_6, and every traced
      // call reads the others.
      ajc$preClinit();
      // Created before any instance can exist, because the constructor's first trace call goes
      // through localAspectOf.
      ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType");
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
   }

   public Integration_System__Audited_ObjectIDType()
   {
      // Only this and the target are recorded, since there are no constructor arguments.
      JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
      } catch (Throwable e) {
         // The aspect sees the failure, which is then rethrown unchanged to the caller.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
         throw e;
      }
   }

   /**
    * Gets the value of the string property.
    * 
    * @return
    *    possible object is
    *    {@link String }
    *    
    */
   public String getString()
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Read into a local so the exit trace receives the same value that is returned.
         String result = localString;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Sets the value of the string property.
    * 
    * @param param
    *     allowed object is
    *     {@link String }
    *     
    */
   public void setString(String param)
   {
      // Passing the argument lets the entry trace record the incoming value.
      JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Stored as given, including null. No trimming or checking happens.
         localString = param;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   public String toString()
   {
         // Not traced. Reports only the value, not the type, and gives "null" when the value is
         // unset.
         return String.valueOf(this.localString);
   }

   /**
    * Gets the value of the type property.
    * 
    * @return
    *    possible object is
    *    {@link Integration_System__Audited_ReferenceEnumeration }
    *    
    */
   public Integration_System__Audited_ReferenceEnumeration getType() {
      JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         Integration_System__Audited_ReferenceEnumeration result = localType;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Sets the value of the type property.
    * 
    * @param param
    *     allowed object is
    *     {@link Integration_System__Audited_ReferenceEnumeration }
    *     
    */
   public void setType(Integration_System__Audited_ReferenceEnumeration param)
   {
      // The enumeration argument is recorded in the join point before it is stored. Passing null
      // clears the type, which makes toXML return an empty string.
      JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         localType = param;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Returns the XML fragment for this ID, or an empty string when the value or type is missing.
    * 
    * @return
    */
   @Override
   public String toXML()
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         StringBuilder integration_System__Audited_ObjectIDTypeString = new StringBuilder();

         // Both parts must be set. If either is null, the builder stays empty and "" is returned
         // rather than a partial element. For example, type T and value "7" give T.toXML()
         // followed by 7</bsvc:ID> and CRLF.
         if (localString != null && localType != null)
         {
            // localType.toXML() is called only here. If it throws, the failure reaches the catch
            // below and is traced before it is rethrown.
            integration_System__Audited_ObjectIDTypeString.append(localType.toXML());
            // The value goes in unchanged as a MessageFormat argument, followed by the closing tag
            // and CRLF.
            integration_System__Audited_ObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", localString));
         }

         String result = integration_System__Audited_ObjectIDTypeString.toString();
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Accessor for the class-wide aspect instance used by every traced member of this class.
    */
   public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
   {
      return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
   }

   /**
    * Registers the descriptors with Factory under this class's file name. Each records the
    * member's kind, name, declaring type, parameter types and names, and return type.
    */
   private static void ajc$preClinit()
   {
      Factory factory = new Factory("Integration_System__Audited_ObjectIDType.java",
            Integration_System__Audited_ObjectIDType.class);
      ajc$tjp_0 = factory.makeSJP("constructor-execution",
            factory.makeConstructorSig("1",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType", "", "", ""), 5);
      ajc$tjp_1 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getString",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType", "", "", "",
            "java.lang.String"), 10);
      ajc$tjp_2 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "setString",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType",
            "java.lang.String", "param", "", "void"), 14);
      ajc$tjp_3 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getType",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType", "", "", "",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ReferenceEnumeration"), 22);
      ajc$tjp_4 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "setType",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ReferenceEnumeration", "param",
            "", "void"), 26);
      ajc$tjp_5 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "toXML",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType", "", "", "",
            "java.lang.String"), 32);
      ajc$tjp_6 = factory.makeSJP("staticinitialization",
            factory.makeInitializerSig("8",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType"), 0);
   }
}
