/*
 * Pairs an ID value string with a type object and renders them as one ID element. The type's toXml
 * supplies the opening tag, and this class then appends the escaped value, the closing bsvc:ID tag
 * and a newline. The output depends on the type being set: with no type the whole element is
 * skipped and an empty string is returned. The constructor, the accessors and toXml report entry,
 * exit and exceptions to a ConnectorTracingAspect held in a static field. Each report uses an
 * AspectJ join point built from static parts prepared in the static initializer.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Time_ZoneObjectIDType implements XmlRequest {

    /**
     * Assigned once in the static block and shared by all instances. Every traced step reads it
     * through localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Holds the element text unescaped. escapeXml is applied only when toXml runs.
     */
    protected String localString;
    /**
     * Decides whether anything is written at all: toXml emits nothing while this is null.
     */
    protected Time_ZoneReferenceEnumeration localType;

    
    public Time_ZoneObjectIDType() {
        super();
        // Built before the try, so the entry, exit and throw traces all share one join point.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            // The same Throwable is rethrown after tracing, so callers see the original exception.
            throw e;
        }
    }

    public String getString() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String result = localString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setString(String param) {
        // The new value travels in the join point's arguments, which makes it visible to the entry
        // trace.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localString = param;
            // A void setter reports a null result on exit.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Shows only the value string, with null printed as the text null. The type is left out.
     */
    public String toString() {
        // This method is not traced.
        return String.valueOf(localString);
    }

    public Time_ZoneReferenceEnumeration getType() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Time_ZoneReferenceEnumeration result = localType;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setType(Time_ZoneReferenceEnumeration param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The reference is stored as given. toXml asks it for its tag each time, so the
            // opening tag reflects the type object's state at rendering time.
            this.localType = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public String toXml() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder xmlBuffer = new StringBuilder();
            // Without a type there is no opening tag, so the value and closing tag are skipped as
            // well and no unmatched closing tag is written. For example, a null type with the
            // value UTC gives an empty string.
            if (localType != null) {
                // the type writes the opening ID tag; the value and closing tag follow
                xmlBuffer.append(localType.toXml());
                // For example, the string A&B yields the type's opening tag, then
                // A&amp;B</bsvc:ID> and a newline. MessageFormat writes a null string as the text
                // null.
                Object[] parms = new Object[]{escapeXml(localString)};
                // The trailing newline puts each ID on its own line when several are rendered one
                // after another inside a reference wrapper.
                String pattern = "{0}</bsvc:ID>\n";
                xmlBuffer.append(MessageFormat.format(pattern, parms));
            }
            String result = xmlBuffer.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Replaces the same five characters with entities, here to protect element text. For example,
     * 5<6 becomes 5&lt;6 and A&B becomes A&amp;B. A null input returns null, and MessageFormat
     * then prints it as the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length, and entity replacements grow the builder as
        // needed.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Aspect Oriented Methods. Inject tracing capability.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the static instance, which is null only before the static block has run.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    /**
     * Prepares seven static parts: one each for the constructor, the four accessors and toXml, and
     * one for the static initialization. They are numbered in that order.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("Time_ZoneObjectIDType.java", eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "", "", "", "java.lang.String"), 27);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "java.lang.String", "param", "", "void"), 35);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "", "", "", "eldevan.connector.workday.xml.staffing.Time_ZoneReferenceEnumeration"), 47);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "eldevan.connector.workday.xml.staffing.Time_ZoneReferenceEnumeration", "param", "", "void"), 55);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType", "", "", "", "java.lang.String"), 60);
        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType"), 0);
    }

    static {
        // The static parts are filled first, because initLogger on the line after the assignment
        // needs the last of them.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Time_ZoneObjectIDType");
        // initLogger receives the static-initialization part, which ajc$preClinit has already
        // filled in.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
    }

}
