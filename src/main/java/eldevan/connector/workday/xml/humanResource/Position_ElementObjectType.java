/*
 * Holds a position reference as an array of ID objects plus a descriptor string, and renders it as
 * a bsvc:Position_Reference XML element whose body is the XML of each ID joined in array order.
 * IDs arrive either all at once through setID, which first passes them to the overridable
 * validateID hook, or one at a time through addID, which grows the array by one. The constructor
 * and every method report entry, exit with their result, or any thrown Throwable to one
 * ConnectorTracingAspect instance held in a static field, and then rethrow.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Position_ElementObjectType implements WorkdayXMLRequest {

	/**
	 * ID objects in output order; null until setID or addID stores a value, and toXML treats null
	 * the same as an empty array.
	 */
	private Position_ElementObjectIDType[] localID;

	/**
	 * Descriptor text kept by setDescriptor and returned by getDescriptor, stored exactly as given
	 * with no validation.
	 */
	private java.lang.String localDescriptor;

    /**
     * Single tracing aspect shared by all instances; it is assigned once in the static initializer
     * and handed out by localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Static join-point descriptions, one per traced constructor or method plus ajc$tjp_8 for
     * class initialization, all filled in by ajc$preClinit.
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

    static {
        // This must run first: it fills the join-point fields, and the initLogger call two lines
        // down reads ajc$tjp_8.
        ajc$preClinit();
        // The aspect instance is created for this class's fully qualified name, and it must exist
        // before localAspectOf is used on the next line.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Position_ElementObjectType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
    }

    public Position_ElementObjectType()
    { JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_0, this, this);
        // Same tracing wrapper as every method here: an entry trace, then the body, then an exit
        // trace, or on any Throwable a throw trace followed by rethrowing the same exception.
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinpoint$);
            // Explicit null, which addID and toXML both handle as no IDs yet.
            localID = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinpoint$);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinpoint$, e);
            throw e;
        }}


    /**
     * Auto generated getter method
     * @return Position_ElementObjectIDType[]
     */
    public  Position_ElementObjectIDType[] getID(){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);
            // Returns the stored array itself, so a caller that changes its elements changes what
            // later toXML calls write.
            Position_ElementObjectIDType[] result$ = localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
            return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}



    /**
     * Validation hook for ID; accepts any value.
     * @param param ID
     */
    protected void validateID(Position_ElementObjectIDType[] param){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) param);
        // Hook that setID runs before assigning; it checks nothing, so any array, including null,
        // is accepted, while an override that throws stops setID before the field changes.
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}


    /**
     * Auto generated setter method
     * @param param ID
     */
    public void setID(Position_ElementObjectIDType[] param){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);

            // Validation comes before the assignment so that a rejected array never replaces the
            // current one.
            validateID(param);

            // Stores the caller's array reference, so later edits to that array show up in toXML
            // output.
            this.localID=param;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}
        
        
     
    /**
    * Auto generated add method for the array for convenience
    * @param param Position_ElementObjectIDType
    */
    public  void addID(Position_ElementObjectIDType param){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_4, this, this, param);
       // Appends one ID by rebuilding the array: it converts the array to a list, adds param, and
       // copies the list back. For example, with two IDs stored, the result is a new array of
       // length 3 with param at index 2, so each call costs time proportional to the current
       // length.
       try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);
        
        // Starting from an empty array means the first addID produces a one-element array instead
        // of converting a null field.
        if (localID == null){
             localID = new  Position_ElementObjectIDType[]{};
        }

        List list =
        ConverterUtil.toList(localID);
        list.add(param);
        // Sizing the target array to list.size() lets toArray fill it exactly and keeps the
        // element type Position_ElementObjectIDType[] that the cast requires.
        this.localID =
        (Position_ElementObjectIDType[])list.
        toArray(
        new Position_ElementObjectIDType[
           list.
              size()]);
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, null);
        return;
       } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
        throw e;
       }}
        
        
    /**
     * Auto generated getter method
     * @return java.lang.String
     */
    public  java.lang.String getDescriptor(){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);
            java.lang.String result$ = localDescriptor;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
            return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}


    /**
     * Auto generated setter method
     * @param param Descriptor
     */
    public  void setDescriptor(java.lang.String param){ JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_6, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);

            // Any string, null included, is stored as given.
            this.localDescriptor=param;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }}


	@Override
	public String toXML() { JoinPoint joinpoint$ = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinpoint$);

		// The output is an opening tag, one fragment per ID, and a closing tag, with each tag
		// followed by CRLF.
		StringBuilder sb = new StringBuilder();
		sb.append("<bsvc:Position_Reference >\r\n");
		// When localID is null or empty, only the two tag lines are written, the opening line
		// followed directly by the closing line.
		if (localID != null) {
			for (Position_ElementObjectIDType tmp : localID) {
				// Each ID contributes its own XML in array order; if an ID's toXML throws, the
				// exception is traced here and rethrown.
				sb.append(tmp.toXML());
			}
		}
		sb.append("</bsvc:Position_Reference>\r\n");

		java.lang.String result$ = sb.toString();
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinpoint$, result$);
        return result$;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinpoint$, e);
            throw e;
        }
	}

    /**
     * Accessor that every traced constructor and method uses to reach the shared aspect instance
     * set in the static initializer.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join points used for tracing.
    private static void ajc$preClinit() {
        // The Factory is bound to this class and its source name; each makeSJP call records one
        // join-point kind together with the signature of one member.
        Factory factory = new Factory("Position_ElementObjectType.java", Position_ElementObjectType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "", "", ""), 18);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "", "", "", "[Leldevan.connector.workday.xml.humanResource.Position_ElementObjectIDType;"), 30);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "validateID", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "[Leldevan.connector.workday.xml.humanResource.Position_ElementObjectIDType;", "param", "", "void"), 37);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "[Leldevan.connector.workday.xml.humanResource.Position_ElementObjectIDType;", "param", "", "void"), 46);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectIDType", "param", "", "void"), 58);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescriptor", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "", "", "", "java.lang.String"), 75);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescriptor", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "java.lang.String", "param", "", "void"), 85);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType", "", "", "", "java.lang.String"), 90);
        // Class-initialization join point, which the static block passes to initLogger.
        ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Position_ElementObjectType"), 0);
    }
 
}
