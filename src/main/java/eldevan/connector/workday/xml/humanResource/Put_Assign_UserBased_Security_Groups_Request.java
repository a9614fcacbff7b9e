/*
 * Wraps a single Put_Assign_UserBased_Security_Groups_RequestType and serializes the request by
 * delegating entirely to that object's toXML, without adding an element of its own. The wrapped
 * object comes in through the setter and stays null until then, and in that case toXML returns an
 * empty string. The constructor and every method report entry, exit with their result, or any
 * Throwable to a shared static ConnectorTracingAspect instance, and then rethrow.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Put_Assign_UserBased_Security_Groups_Request implements WorkdayXMLRequest {

	/**
	 * Protected, so code in this package and subclasses can read or replace it without going
	 * through the traced setter; it is null until set.
	 */
	protected Put_Assign_UserBased_Security_Groups_RequestType localPut_Assign_UserBased_Security_Groups_Request;

    /**
     * Tracing aspect shared by all instances; it is assigned once in the static initializer.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;

    static {
        // This must run before initLogger, because it assigns ajc$tjp_4, which initLogger
        // receives.
        ajc$preClinit();
        // The aspect instance is created for this class's fully qualified name, before
        // localAspectOf is first called.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
    }

    public Put_Assign_UserBased_Security_Groups_Request()
    { JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_0, this, this);
        // The constructor only traces; the wrapped request keeps its default null.
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinpoint$);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinpoint$);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinpoint$, e);
            throw e;
        }}


    /**
     * Auto generated getter method
     * @return Put_Assign_UserBased_Security_Groups_RequestType
     */
    public  Put_Assign_UserBased_Security_Groups_RequestType getPut_Assign_UserBased_Security_Groups_Request(){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);
            // Returns the held object itself, so changes made through it affect later toXML
            // output.
            Put_Assign_UserBased_Security_Groups_RequestType result$ = this.localPut_Assign_UserBased_Security_Groups_Request;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
            return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}


    /**
     * Auto generated setter method
     * @param param Put_Assign_UserBased_Security_Groups_Request
     */
    public  void setPut_Assign_UserBased_Security_Groups_Request(Put_Assign_UserBased_Security_Groups_RequestType param){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);

            // No check is made: null is accepted and makes toXML produce an empty string.
            this.localPut_Assign_UserBased_Security_Groups_Request=param;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}


	@Override
	public String toXML() { JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);

		StringBuilder sb = new StringBuilder();
		// The null check keeps an unset request from raising NullPointerException and leaves the
		// output empty instead.
		if (localPut_Assign_UserBased_Security_Groups_Request != null)
		{
			// Whatever the nested type emits is passed through unchanged; any exception it throws
			// is traced here and rethrown.
			sb.append(localPut_Assign_UserBased_Security_Groups_Request.toXML());
		}
		java.lang.String result$ = sb.toString();
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
        return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }
	}

    /**
     * Accessor that every traced constructor and method uses to reach the shared aspect instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join points used for tracing.
    private static void ajc$preClinit() {
        // The Factory is bound to this class and its source name; each makeSJP call records one
        // join-point kind with a member signature.
        Factory factory = new Factory("Put_Assign_UserBased_Security_Groups_Request.java", Put_Assign_UserBased_Security_Groups_Request.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request", "", "", ""), 13);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPut_Assign_UserBased_Security_Groups_Request", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request", "", "", "", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType"), 18);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPut_Assign_UserBased_Security_Groups_Request", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType", "param", "", "void"), 22);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request", "", "", "", "java.lang.String"), 28);
        // Class-initialization join point, which the static block passes to initLogger.
        ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_Request"), 0);
    }

}
