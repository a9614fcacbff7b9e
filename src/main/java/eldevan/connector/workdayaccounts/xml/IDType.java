/*
 * Holds an identifier value and an optional system ID, and renders them as one bsvc:ID XML element
 * through toXML. When both are null, toXML renders no element at all. One tracing aspect instance
 * is shared by the whole class. The constructor and every method except toString run their body
 * between entry and exit calls on that aspect, and report any Throwable to it before rethrowing.
 * The static initializer must build the join-point descriptors first, then the aspect instance,
 * then the logger, because all traced code reads them.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class IDType implements WorkdayAccountsXMLRequest
{

   /**
    * Element text of the ID. When null, toXML writes no text, and it writes no element at all
    * unless a system ID is set.
    */
   protected String localString;
   /**
    * Written into the System_ID attribute by toXML. When null, the element is written without the
    * attribute.
    */
   protected String localSystem_ID;

   /*
    * Per-type tracing aspect instance and the join points it traces.
    */
   private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
   /**
    * Each descriptor is assigned once in ajc$preClinit. tjp_0 to tjp_5 serve the constructor,
    * getString, setString, getSystem_ID, setSystem_ID and toXML in that order, and tjp_6 is given
    * only to initLogger.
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
      // Must run first so that ajc$tjp_6, passed to initLogger two steps later, and every other
      // descriptor are set before any instance is built.
      ajc$preClinit();
      // The aspect instance is keyed by this class's name. localAspectOf returns this field, so it
      // has to be set before any constructor or traced method runs.
      ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.IDType");
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
   }

   public IDType()
   {
      // The join point records this object as both this and target. The constructor takes no
      // arguments, so none are recorded.
      JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
      } catch (Throwable e) {
         // Any Throwable is reported to the aspect and then rethrown unchanged, so the caller
         // still sees the original failure.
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
   public String getString() {
      JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // The value is read into a local before the exit trace, so the aspect sees exactly what
         // is returned.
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
      // The argument goes into the join point so the entry trace can record it. Null is stored as
      // given.
      JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         this.localString = param;
         // A void method reports null as its result to the exit trace.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   public String toString()
   {
         // Not traced. A null value yields the text "null" instead of throwing.
         return String.valueOf(this.localString);
   }

   /**
    * Gets the value of the system_ID property.
    * 
    * @return
    *    possible object is
    *    {@link String }
    *    
    */
   public String getSystem_ID() {
      JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         String result = localSystem_ID;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Sets the value of the system_ID property.
    * 
    * @param param
    *     allowed object is
    *     {@link String }
    *     
    */
   public void setSystem_ID(String param)
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         this.localSystem_ID = param;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Returns the XML fragment for this ID.
    * 
    * @return
    */
   @Override
   public String toXML()
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         StringBuilder iDTypeString = new StringBuilder();

         // Chooses the opening tag. With a system ID, the attribute form is used even if the text
         // is null. With only text, a plain <bsvc:ID> is opened. With neither, nothing is written.
         if (localSystem_ID != null)
            iDTypeString.append(MessageFormat.format("<bsvc:ID bsvc:System_ID=\"{0}\">", localSystem_ID));
         else if (localString != null)
            iDTypeString.append("<bsvc:ID>");

         // The closing part mirrors the opening: either the text then </bsvc:ID> and CRLF, or a
         // bare close when only the system ID exists. For example, System_ID "S" and text "42"
         // give <bsvc:ID bsvc:System_ID="S">42</bsvc:ID> plus CRLF, while both null give an empty
         // string.
         if (localString != null)
            iDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", localString));
         else if (localSystem_ID != null)
            iDTypeString.append("</bsvc:ID>\r\n");

         String result = iDTypeString.toString();
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Returns the shared aspect instance set in the static initializer. Every trace call in this
    * class goes through here.
    */
   public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
   {
      return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
   }

   /**
    * Builds one static join-point descriptor for each traced member, recording its kind, name,
    * declaring type, parameter types and names, and return type.
    */
   private static void ajc$preClinit()
   {
      Factory factory = new Factory("IDType.java", IDType.class);
      ajc$tjp_0 = factory.makeSJP("constructor-execution",
            factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.IDType", "", "", ""), 5);
      ajc$tjp_1 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getString", "eldevan.connector.workdayaccounts.xml.IDType", "", "",
            "", "java.lang.String"), 22);
      ajc$tjp_2 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "setString", "eldevan.connector.workdayaccounts.xml.IDType",
            "java.lang.String", "param", "", "void"), 30);
      ajc$tjp_3 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getSystem_ID", "eldevan.connector.workdayaccounts.xml.IDType", "", "",
            "", "java.lang.String"), 42);
      ajc$tjp_4 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "setSystem_ID", "eldevan.connector.workdayaccounts.xml.IDType",
            "java.lang.String", "param", "", "void"), 50);
      ajc$tjp_5 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.IDType", "", "", "",
            "java.lang.String"), 55);
      ajc$tjp_6 = factory.makeSJP("staticinitialization",
            factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.IDType"), 0);
   }
}
