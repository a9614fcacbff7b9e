/*
 * Holds an array of ID entries and a descriptor string, and renders the IDs as a
 * bsvc:Benefit_Plan_Reference XML fragment. Callers fill the array with setID, or one entry at a
 * time with addID, and then call toXML. toXML wraps each entry's own toXML output between the
 * opening and closing tags. The descriptor is kept and returned by its accessors, but toXML reads
 * only the ID array. Every method and the constructor report entry, exit and any throwable to one
 * ConnectorTracingAspect instance, held in a static field that the static initializer creates once
 * for the class.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  Benefit_PlanObjectType bean class
 */

public class Benefit_PlanObjectType implements WorkdayXMLRequest {

    /**
     * Null until setID or addID runs, and setID can set it back to null; while it is null or
     * empty, toXML writes only the two tag lines.
     */
    private eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[] localID;
    private java.lang.String localDescriptor;

    /**
     * Returns the stored array itself, so writing into its slots changes what toXML renders; after
     * a later addID, the returned array is no longer the one held.
     */
    public Benefit_PlanObjectIDType[] getID() {
        // The JoinPoint pairs the static signature in ajc$tjp_1 with this object as both the
        // executing and the target object; the same pattern opens every traced method below.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Benefit_PlanObjectIDType[] result = localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            // The throwable is logged and then rethrown unchanged, including one raised by
            // traceMethodExit itself; rethrowing a Throwable compiles without a throws clause
            // because the try block can throw only unchecked exceptions.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    private void validateID(eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[] param) {
        // the array is passed as a single argument, not as the argument list
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }



    /**
     * Stores the caller's array reference as given, so later changes the caller makes to its slots
     * show up in toXML; passing null clears all IDs.
     */
    public void setID(eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[] param) {
        // the array is passed as a single argument, not as the argument list
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            // Runs before the assignment, so anything validateID throws leaves localID unchanged
            // and goes to the catch below.
            validateID(param);

            localID = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * Appends one entry by building a new array one slot longer. For example, with two stored IDs,
     * l has length 3 and the list holds the two old entries plus param. toArray then fills l
     * because it is exactly large enough, so param ends up at index 2.
     */
    public void addID(eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType param) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            // A null array is first replaced by an empty one, so the length + 1 sizing and the
            // list conversion always have an array to work on; the first addID therefore yields a
            // one-element array.
            if (localID == null) {
                localID = new eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[]{
                };
            }



            //update the child array
            eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[] l = new eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[localID.length + 1];
            java.util.List list = org.apache.axis2.databinding.utils.ConverterUtil.toList(localID);
            list.add(param);
            // localID now points at the new array, so an array obtained earlier from getID or
            // passed to setID is no longer the one rendered. A null param becomes a null slot, and
            // toXML would then throw NullPointerException when it reaches that slot.
            localID = (eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType[]) list.toArray(l);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    public java.lang.String getDescriptor() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            java.lang.String result = localDescriptor;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * Stores the reference as given, null included; toXML never reads this field.
     */
    public void setDescriptor(java.lang.String param) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_6, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            localDescriptor = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }


    @Override
    public String toXML() {
        // Builds the fragment in one StringBuilder: the opening tag line, then each ID's toXML in
        // array order, then the closing tag line, with both tag lines ending in CRLF.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            StringBuilder xml = new StringBuilder();

            xml.append("<bsvc:Benefit_Plan_Reference >\r\n");

            if (localID != null)
                for (Benefit_PlanObjectIDType id : localID)
                    xml.append(id.toXML());

            xml.append("</bsvc:Benefit_Plan_Reference>\r\n");

            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }


    /**
     * Created once in the static initializer and returned by the localAspectOf accessor, which
     * every traced method and the constructor call on each run.
     */
    private static ConnectorTracingAspect aspectInstance;

    /**
     * Static signatures filled by ajc$preClinit: ajc$tjp_0 for the constructor, ajc$tjp_1 to
     * ajc$tjp_7 for the methods and ajc$tjp_8 for the static initializer; each traced member
     * passes its own one to Factory.makeJP.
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
        // Must run first, because it fills ajc$tjp_8, which initLogger receives two statements
        // later, and every other ajc$tjp field that the JoinPoints need.
        ajc$preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
    }

    /**
     * Returns null if reached before the static initializer assigns aspectInstance; the
     * initializer assigns it before calling initLogger through this accessor.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void ajc$preClinit() {
        // The Factory is keyed to this source file name and class. In each makeMethodSig call, the
        // strings give modifiers, name, declaring type, parameter types, parameter names,
        // exceptions and return type, with array types in JVM form such as [L...;.
        Factory factory = new Factory("Benefit_PlanObjectType.java", Benefit_PlanObjectType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "", "", ""), 18);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "", "", "", "[Leldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType;"), 30);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateID", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "[Leldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType;", "param", "", "void"), 37);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "[Leldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType;", "param", "", "void"), 46);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectIDType", "param", "", "void"), 58);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescriptor", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "", "", "", "java.lang.String"), 75);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescriptor", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "java.lang.String", "param", "", "void"), 85);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType", "", "", "", "java.lang.String"), 90);
        ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Benefit_PlanObjectType"), 0);
    }

    /**
     * Leaves both fields null and reports construction through traceConstructorEntry and
     * traceConstructorExit rather than through the method hooks.
     */
    public Benefit_PlanObjectType() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(makeJP);
            this.localID = null;
            this.localDescriptor = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(makeJP);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(makeJP, e);
            throw e;
        }
    }
}
