/*
 * Collects any number of ID entries and renders them inside one Effective_Timezone_Reference
 * element, with each entry's toXml contributing its own ID element. The entries are kept as a
 * plain array. setID replaces the array wholesale after calling a validateID hook, while addID
 * rebuilds it one element larger on each call. A descriptor string is held with its own accessors.
 * The constructor, the accessors, validateID, addID and toXml report entry, exit and exceptions to
 * a ConnectorTracingAspect through AspectJ join points prepared in the static initializer.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Time_ZoneObjectType implements XmlRequest {

    /**
     * Assigned once in the static block and shared by all instances. localAspectOf returns it to
     * every traced step.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Null until setID or addID runs, and toXml treats null the same as an empty array. getID and
     * setID pass the array reference through without copying, so a caller holding it shares its
     * slots with this object. addID, by contrast, swaps in a new array.
     */
    protected Time_ZoneObjectIDType[] localID;
    /**
     * Stored and returned exactly as given, with no escaping or checks.
     */
    protected String localDescriptor;

    
    public Time_ZoneObjectType() {
        super();
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    public Time_ZoneObjectIDType[] getID() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the internal array itself, or null if it was never set.
            Time_ZoneObjectIDType[] result = localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Protected, so a subclass can override it. setID calls it before assigning, so an override
     * that throws leaves the current array in place.
     */
    protected void validateID(Time_ZoneObjectIDType[] param) {
        // The casts select the makeJP overload that takes one argument object. Without them the
        // array would match the Object[] overload, and its elements would be recorded as separate
        // arguments.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // no constraints are checked
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setID(Time_ZoneObjectIDType[] param) {
        // The same casts as in validateID keep the whole array as one recorded argument.
        JoinPoint point = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Validation runs first, so nothing is stored if it throws.
            validateID(param);
            // The caller's array is kept by reference, not copied.
            localID = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void addID(Time_ZoneObjectIDType param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Starting from an empty array lets the first add go through the same copy path as
            // later ones.
            if (localID == null) {
                localID = new Time_ZoneObjectIDType[0];
            }

            // Arrays.asList returns a fixed-size view, so its contents are copied into an
            // ArrayList before adding. For example, an array of two entries becomes a list of
            // three and then a new array of length three.
            List list = new ArrayList<>(Arrays.asList(localID));
            list.add(param);
            // The correctly sized, typed target array is filled and returned by toArray, so the
            // cast holds. Earlier references obtained from getID keep pointing at the old, shorter
            // array.
            localID = (Time_ZoneObjectIDType[]) list.toArray(new Time_ZoneObjectIDType[list.size()]);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public String getDescriptor() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String result = localDescriptor;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setDescriptor(String param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localDescriptor = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public String toXml() {
        JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder xmlBuffer = new StringBuilder();

            // The wrapper is always written, so an unset or empty ID array yields just the opening
            // and closing tags, each followed by a newline.
            xmlBuffer.append("<bsvc:Effective_Timezone_Reference>\n");
            if (this.localID != null) {
                // Entries are emitted in array order. Each entry's toXml supplies its own tags and
                // trailing newline, or nothing when that entry has no type.
                for(Time_ZoneObjectIDType object : localID) {
                    xmlBuffer.append(object.toXml());
                }
            }
            xmlBuffer.append("</bsvc:Effective_Timezone_Reference>\n");
            String result = xmlBuffer.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Aspect Oriented Methods. Inject tracing capability.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the static instance, which is null only before the static block has assigned it.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    /**
     * Prepares nine static parts: one for each of the eight traced members and one for the static
     * initialization, which initLogger receives.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("Time_ZoneObjectType.java", eldevan.connector.workday.xml.staffing.Time_ZoneObjectType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "", "", ""), 12);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "", "", "", "[Leldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType;"), 30);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "validateID", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "[Leldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType;", "param", "", "void"), 37);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "[Leldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType;", "param", "", "void"), 44);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "param", "", "void"), 54);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescriptor", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "", "", "", "java.lang.String"), 68);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescriptor", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "java.lang.String", "param", "", "void"), 76);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType", "", "", "", "java.lang.String"), 81);
        ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectType"), 0);
    }

    static {
        // The static parts must exist before initLogger runs, and the aspect instance must be
        // assigned before localAspectOf is called.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Time_ZoneObjectType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
    }

}
