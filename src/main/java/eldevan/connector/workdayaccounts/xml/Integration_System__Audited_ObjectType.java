/*
 * Collects Integration_System__Audited_ObjectIDType entries in a list. The list can be replaced
 * wholesale through setID, or grown one entry at a time through addID, which creates it on first
 * use. The list is held by reference: getID returns the stored list and setID keeps the caller's
 * list, so changes made through either side are shared. toXML renders none of the entries.
 * Construction, each list operation and toXML are traced by a class-wide aspect instance, which
 * the static initializer must create after the join-point descriptors and before any instance
 * exists.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Integration_System__Audited_ObjectType implements WorkdayAccountsXMLRequest
{

   /**
    * Null until setID or addID supplies a list, so getID returns null before then.
    */
   protected List<Integration_System__Audited_ObjectIDType> localID;

   /*
    * Per-type tracing aspect instance and the join points it traces.
    */
   private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
   /**
    * tjp_0 to tjp_5 serve the constructor, getID, validateID, setID, addID and toXML in that
    * order. tjp_6 is given only to initLogger.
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
      // Descriptors must exist before initLogger receives ajc$tjp_6 and before any traced member
      // builds a join point.
      ajc$preClinit();
      // Assigned here so that localAspectOf already has an instance by the time the first
      // constructor runs.
      ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType");
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
   }

   public Integration_System__Audited_ObjectType()
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
         // Construction leaves the list unset. Nothing is allocated until addID or setID supplies
         // one.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
         throw e;
      }
   }

   /**
    * Gets the value of the iD property.
    * 
    * @return
    *    possible object is
    *    {@link List }
    *    
    */
   public List<Integration_System__Audited_ObjectIDType> getID()
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Returns the live list, not a copy, so adding to it changes this object's IDs.
         List<Integration_System__Audited_ObjectIDType> result = localID;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Validation hook for the iD list; accepts any value.
    *
    * @param param
    */
   protected void validateID(java.util.List<Integration_System__Audited_ObjectIDType> param)
   {
      // The join point carries the candidate list, so the aspect can trace what setID is about to
      // store.
      JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // No checks run between entry and exit, so any list passes, including null or a list
         // holding null entries. A subclass override could reject input by throwing before setID
         // stores it.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }


   /**
    * Sets the value of the iD property.
    * 
    * @param param
    *     allowed object is
    *     {@link List }
    *     
    */
   public void setID(List<Integration_System__Audited_ObjectIDType> param)
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Validation runs before assignment, so a check that throws leaves the previous list in
         // place.
         validateID(param);
         // Keeps the caller's list itself. Null resets to the unset state, after which addID
         // starts a fresh ArrayList.
         localID = param;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Adds a value to the iD property.
    *
    * @param param
    */
   public void addID(Integration_System__Audited_ObjectIDType param)
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Lazy creation lets addID work on a new object without calling setID first. The new list
         // does not pass through validateID.
         if (localID == null)
         {
            localID = new ArrayList<Integration_System__Audited_ObjectIDType>();
         }
         // Appends the entry as given, so duplicates and null entries are kept. If setID stored a
         // list that does not support add, the resulting exception is traced and rethrown.
         localID.add(param);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * This type produces no XML of its own; always returns null.
    * 
    * @return
    */
   @Override
   public String toXML()
   {
      JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Callers receive null, not an empty string. Concatenating the result yields "null", and
         // calling a method on it throws NullPointerException.
         String result = null;
         // The exit trace is handed a literal null, which matches the returned value.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Returns the shared aspect instance from the static initializer. All trace calls in this class
    * go through it.
    */
   public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
   {
      return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
   }

   /**
    * Builds the descriptors under this class's file name. Each records the member's kind, name,
    * declaring type, parameter types and names, and return type.
    */
   private static void ajc$preClinit()
   {
      Factory factory = new Factory("Integration_System__Audited_ObjectType.java",
            Integration_System__Audited_ObjectType.class);
      ajc$tjp_0 = factory.makeSJP("constructor-execution",
            factory.makeConstructorSig("1",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType", "", "", ""), 6);
      ajc$tjp_1 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getID",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType", "", "", "",
            "java.util.List"), 10);
      ajc$tjp_2 = factory.makeSJP("method-execution",
            factory.makeMethodSig("4", "validateID",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType", "java.util.List",
            "param", "", "void"), 14);
      ajc$tjp_3 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "setID",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType", "java.util.List",
            "param", "", "void"), 17);
      ajc$tjp_4 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "addID",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectIDType", "param", "",
            "void"), 22);
      ajc$tjp_5 = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "toXML",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType", "", "", "",
            "java.lang.String"), 31);
      ajc$tjp_6 = factory.makeSJP("staticinitialization",
            factory.makeInitializerSig("8",
            "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType"), 0);
   }
}
