/*
 * Holds the parts of a workers lookup request (references, criteria, response filter, response
 * group and a version string) and turns the four element parts into one XML string. Callers fill
 * the object through the setters, then call toXML, which appends each non-null part's own XML in a
 * fixed order. Every constructor and method body is wrapped in the same tracing pattern on one
 * per-class ConnectorTracingAspect instance: report entry, do the work, report exit with the
 * result, or report the Throwable and rethrow it. The static initializer must finish building the
 * join-point descriptors and the aspect instance before any of these bodies run.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Serialization goes through the WorkdayXMLRequest contract. The getters and setters only read and
 * write fields, with no copying or validation, so a part passed to a setter stays shared with the
 * caller.
 */
public  class Get_Workers_RequestType implements WorkdayXMLRequest  
{

  //
  // Fields
  //

  private Worker_Request_ReferencesType localRequest_References ;
  /**
   * Each element field may be null; toXML skips null parts rather than failing.
   */
  private Worker_Request_CriteriaType localRequest_Criteria ;
  private Response_FilterType localResponse_Filter ;
  private Worker_Response_GroupType localResponse_Group ;
  /**
   * toXML reads only the four element fields above, so this value is reachable only through
   * getVersion.
   */
  private String localVersion ;

  //Tracing Instrumentation
  private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

  /**
   * These join-point descriptors are filled in by ajc$preClinit, one per traced point: _0 is the
   * constructor, _1 to _10 are the accessors, _11 is toXML and _12 is static initialization. Each
   * body passes its own descriptor to Factory.makeJP, so they must be set before any instance
   * exists.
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
  private static JoinPoint.StaticPart ajc$tjp_12;

  static {
      // The order is required. The descriptors must exist before ajc$tjp_12 is passed to
      // initLogger, and the aspect field must be assigned before localAspectOf is called, since
      // that method just returns the field.
      ajc$preClinit();
      ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType");
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_12);
  }
  
  //
  // Constructors
  //
  public Get_Workers_RequestType () { 
      // The join point is built outside the try, so a failure here is not reported to
      // traceConstructorThrow.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_0, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(thisJoinPoint);
          // These assignments only repeat the default nulls, so a new object's toXML returns the
          // empty string "".
          localRequest_References = null;
          localRequest_Criteria = null;
          localResponse_Filter = null;
          localResponse_Group = null;
          localVersion = null;
          // The exit trace sits inside the try, so an exception thrown by the tracer itself is
          // also passed to traceConstructorThrow and then rethrown.
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(thisJoinPoint);
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, t);
          // Rethrowing a Throwable needs no throws clause here because Java's precise rethrow sees
          // that the try body throws only unchecked exceptions.
          throw t;
      }
  }
 
  //
  // Methods
  //


  // Accessor methods for localRequest_References
  /**
   * Get the field
   */
  public Worker_Request_ReferencesType getRequest_References() {
      // Getter join points carry no arguments. This and target are both the current object.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_1, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          // The value is read once into result, so the exit trace logs exactly what is returned.
          Worker_Request_ReferencesType result = this.localRequest_References;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
          return result;
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }

  /**
   * Set the field
   */
  public void setRequest_References(Worker_Request_ReferencesType param) {
      // param is included in the join point, so the entry trace can see the incoming value. The
      // exit trace gets null because the method returns void.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          // null is accepted and clears the part, which drops its XML from toXML output.
          this.localRequest_References = param;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }
 

  // Accessor methods for localRequest_Criteria
  /**
   * Get the field
   */
  public Worker_Request_CriteriaType getRequest_Criteria() {
      // Same trace-then-read pattern as getRequest_References, using descriptor _3.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_3, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          Worker_Request_CriteriaType result = this.localRequest_Criteria;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
          return result;
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }

  /**
   * Set the field
   */
  public void setRequest_Criteria(Worker_Request_CriteriaType param) {
      // As with the other setters, a null argument removes the criteria from the serialized
      // request.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_4, this, this, param);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          this.localRequest_Criteria = param;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }
 

  // Accessor methods for localResponse_Filter
  /**
   * Get the field
   */
  public Response_FilterType getResponse_Filter() {
      // Returns the stored filter part, or null if none was set.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_5, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          Response_FilterType result = this.localResponse_Filter;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
          return result;
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }

  /**
   * Set the field
   */
  public void setResponse_Filter(Response_FilterType param) {
      // Replaces any filter set earlier; only the latest value is serialized.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_6, this, this, param);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          this.localResponse_Filter = param;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }
 

  // Accessor methods for localResponse_Group
  /**
   * Get the field
   */
  public Worker_Response_GroupType getResponse_Group() {
      // Returns the stored response group part, or null if none was set.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_7, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          Worker_Response_GroupType result = this.localResponse_Group;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
          return result;
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }

  /**
   * Set the field
   */
  public void setResponse_Group(Worker_Response_GroupType param) {
      // The last call wins; an earlier group object is no longer referenced by this request.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_8, this, this, param);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          this.localResponse_Group = param;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }
 

  // Accessor methods for localVersion
  /**
   * Get the field
   */
  public String getVersion() {
      // Returns the stored string as it was set, null by default.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_9, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          String result = this.localVersion;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
          return result;
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }

  /**
   * Set the field
   */
  public void setVersion(String param) {
      // This value is kept only for getVersion; serialization does not read it.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_10, this, this, param);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          this.localVersion = param;
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
  }
  
  //
  // Other methods
  //
       
 /**
  * Get the XML for this Get_Workers_RequestType object
  */
  @Override
  public  String  toXML()  {
      // If a child's toXML throws, the exception goes through traceMethodThrow and propagates; no
      // partial string is returned.
      JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_11, this, this);
      try {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
          // No enclosing element is written here. The result is the plain concatenation of the
          // children's XML, in the order references, criteria, filter, group. For example, if only
          // the criteria and group are set, the result is criteria.toXML() followed by
          // group.toXML(). If none are set, the result is "".
          StringBuilder Get_Workers_RequestTypeString = new StringBuilder();
          //Optional Field
          if(localRequest_References != null) {
            Get_Workers_RequestTypeString.append(localRequest_References.toXML());
          }
          
          //Optional Field
          if(localRequest_Criteria != null) {
            Get_Workers_RequestTypeString.append(localRequest_Criteria.toXML());
          }
          
          //Optional Field
          if(localResponse_Filter != null) {
            Get_Workers_RequestTypeString.append(localResponse_Filter.toXML());
          }
          
          //Optional Field
          if(localResponse_Group != null) {
            Get_Workers_RequestTypeString.append(localResponse_Group.toXML());
          }
          
          // The finished string is built once, so the logged value and the returned value are the
          // same object.
          String result = Get_Workers_RequestTypeString.toString();
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
          return result;
      } catch (Throwable t) {
          ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
          throw t;
      }
 }


 // Looked up by name by the AspectJ runtime for per-type tracing
 public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
     // Returns null if called before the static initializer has assigned the instance, and callers
     // would then fail when they use it.
     return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
 }

 private static void ajc$preClinit() {
    // All descriptors come from this one factory, tied to this class and its source file name.
    Factory factory = new Factory("Get_Workers_RequestType.java", Get_Workers_RequestType.class);
    
    // Assignment order here does not matter: every descriptor is set before the static block uses
    // ajc$tjp_12 and before any instance method can run.
    ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", ""), 15);
    
    // The signature strings give the method name, declaring type, parameter types and names, and
    // return type as literals. Renaming or retyping a member leaves them unchanged unless they are
    // edited to match.
    ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRequest_References", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", "", "eldevan.connector.workday.xml.humanResource.Worker_Request_ReferencesType"), 42);
    
    // Setter signatures list the parameter's declared type together with the name param.
    ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVersion", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "java.lang.String", "param", "", "void"), 116);
    
    // The toXML signature describes a no-argument method returning java.lang.String, which matches
    // what the traced body returns.
    ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", "", "java.lang.String"), 121);
    
    // This static-initialization descriptor is the one handed to initLogger in the static block,
    // not to any per-call join point.
    ajc$tjp_12 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType"), 0);
    
    // Descriptor for setRequest_References, whose parameter type is the references type.
    ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRequest_References", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "eldevan.connector.workday.xml.humanResource.Worker_Request_ReferencesType", "param", "", "void"), 50);
    
    // Descriptor for getRequest_Criteria, used only by that getter's makeJP call.
    ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRequest_Criteria", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", "", "eldevan.connector.workday.xml.humanResource.Worker_Request_CriteriaType"), 59);
    
    // Descriptor for setRequest_Criteria; the setter passes its argument into the join point built
    // from it.
    ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRequest_Criteria", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "eldevan.connector.workday.xml.humanResource.Worker_Request_CriteriaType", "param", "", "void"), 67);
    
    // Descriptor for getResponse_Filter, with the filter type as its return type.
    ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getResponse_Filter", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", "", "eldevan.connector.workday.xml.humanResource.Response_FilterType"), 76);
    
    // Descriptor for setResponse_Filter, with void as its return type.
    ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setResponse_Filter", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "eldevan.connector.workday.xml.humanResource.Response_FilterType", "param", "", "void"), 84);
    
    // Descriptor for getResponse_Group, with the response group type as its return type.
    ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getResponse_Group", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", "", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType"), 92);
    
    // Descriptor for setResponse_Group, used by that setter's makeJP call.
    ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setResponse_Group", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "param", "", "void"), 100);
    
    // Descriptor for getVersion, the last one assigned here. Once it is set, all thirteen
    // descriptors are non-null.
    ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getVersion", "eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType", "", "", "", "java.lang.String"), 108);
 }
} // Get_Workers_RequestType
