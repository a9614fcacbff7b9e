/*
 * Holds one string naming an ID type and renders it as an opening bsvc:ID element that carries the
 * string in its bsvc:type attribute. The value is read and written through a plain getter and
 * setter, and toXML returns an empty string while it is unset. The constructor and every method
 * report entry, exit with their result, or a thrown Throwable to a single static
 * ConnectorTracingAspect instance, and then rethrow.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Position_ElementReferenceEnumeration implements WorkdayXMLRequest {
	
	/**
	 * The ID type text; null means toXML writes nothing.
	 */
	private java.lang.String localPosition_ElementReferenceEnumeration;

    /**
     * Shared tracing aspect, created once in the static initializer and returned by localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;

    static {
        // This fills the join-point fields first, because initLogger two lines down reads
        // ajc$tjp_4.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Position_ElementReferenceEnumeration");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
    }

	public Position_ElementReferenceEnumeration()
    { JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_0, this, this);
        // Tracing wrapper: an entry trace, the body, an exit trace, or on any Throwable a throw
        // trace and a rethrow.
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinpoint$);
            localPosition_ElementReferenceEnumeration = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinpoint$);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinpoint$, e);
            throw e;
        }}
	
	/**
     * Auto generated getter method
     * @return java.lang.String
     */
    public  java.lang.String getPosition_ElementReferenceEnumeration(){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);
            // Returns the stored reference unchanged, with no trimming or checks.
            java.lang.String result$ = this.localPosition_ElementReferenceEnumeration;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
            return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}
    
    /**
     * Auto generated setter method
     * @param param Position_ElementReferenceEnumeration
     */
    public  void setPosition_ElementReferenceEnumeration(java.lang.String param){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);

            // Accepts any string; setting null makes toXML produce an empty string again.
            this.localPosition_ElementReferenceEnumeration=param;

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
		// The null check comes before formatting, so an unset value yields an empty result instead
		// of MessageFormat writing the text null into the attribute.
		if (localPosition_ElementReferenceEnumeration != null)
		{
			// MessageFormat puts the string in place of {0}, so a value of abc produces <bsvc:ID
			// bsvc:type="abc">, and only this opening tag is appended here.
			sb.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",  localPosition_ElementReferenceEnumeration));
		}
		String result$ = sb.toString();
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
        return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }
	}

    /**
     * Accessor that each traced constructor and method uses to reach the shared aspect instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join points used for tracing.
    private static void ajc$preClinit() {
        // The Factory is bound to this class and its source name; each makeSJP call records a
        // join-point kind and one member's signature.
        Factory factory = new Factory("Position_ElementReferenceEnumeration.java", Position_ElementReferenceEnumeration.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Position_ElementReferenceEnumeration", "", "", ""), 21);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPosition_ElementReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.Position_ElementReferenceEnumeration", "", "", "", "java.lang.String"), 28);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPosition_ElementReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.Position_ElementReferenceEnumeration", "java.lang.String", "param", "", "void"), 38);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Position_ElementReferenceEnumeration", "", "", "", "java.lang.String"), 44);
        // Class-initialization join point, which the static block passes to initLogger.
        ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Position_ElementReferenceEnumeration"), 0);
    }
 
}
