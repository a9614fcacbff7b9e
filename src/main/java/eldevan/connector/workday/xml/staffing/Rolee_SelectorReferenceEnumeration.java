/*
 * Holds one string and renders it as the opening tag of a bsvc:ID element, with the string escaped
 * into the element's type attribute. No closing tag or element text is written here. The
 * constructor, the getter, the setter and toXml each report entry, exit and any thrown exception
 * to a shared ConnectorTracingAspect. Each report passes an AspectJ JoinPoint built from a static
 * part that the static initializer prepares once. Java runs that initializer before any instance
 * exists, so the aspect instance and static parts are set before any constructor runs.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Rolee_SelectorReferenceEnumeration implements XmlRequest {

    /**
     * Shared by all instances and assigned once in the static block. It is null until then, and
     * that null is what localAspectOf returns before that point.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Holds the raw value. Escaping happens only in toXml, so the getter returns exactly what was
     * set, including null.
     */
    protected String localRolee_SelectorReferenceEnumeration;

    
    public Rolee_SelectorReferenceEnumeration() {
        super();
        // The join point pairs the constructor's prepared static part with this object as both the
        // executing object and the target. It is built before the try so that the catch can report
        // with the same point.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            // The same Throwable is rethrown after tracing, so the caller sees the original
            // exception. The try body throws only unchecked exceptions, so Java accepts this
            // without a throws clause.
            throw e;
        }
    }

    public String getRolee_SelectorReferenceEnumeration() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String result = localRolee_SelectorReferenceEnumeration;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setRolee_SelectorReferenceEnumeration(String param) {
        // The argument is carried in the join point, so the entry trace can show the value being
        // set.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localRolee_SelectorReferenceEnumeration = param;
            // The method returns void, so null is reported as the result.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * This method is not traced.
     */
    public String toString() {
        // String.valueOf turns an unset field into the text null instead of throwing.
        return String.valueOf(localRolee_SelectorReferenceEnumeration);
    }

    public String toXml() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder xmlBuffer = new StringBuilder();
            // Escaping matters because the value sits inside a double-quoted attribute. For
            // example, R&D gives <bsvc:ID bsvc:type="R&amp;D">. MessageFormat writes a null value
            // as the text null.
            Object[] parms = new Object[]{escapeXml(localRolee_SelectorReferenceEnumeration)};
            // The pattern has no apostrophes, which MessageFormat would treat as quoting. The
            // substituted string argument is inserted as is and is not parsed again.
            String pattern = "<bsvc:ID bsvc:type=\"{0}\">";
            xmlBuffer.append(MessageFormat.format(pattern, parms));
            String result = xmlBuffer.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Replaces the five predefined XML entities so a value cannot end the attribute or start
     * markup. For example, a"b<c becomes a&quot;b&lt;c. A null input returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length. Each escaped character adds up to five more
        // characters, and the builder grows as needed.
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
        // Returns the instance assigned in the static block. Every traced step fetches it through
        // here instead of keeping it in a local.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    /**
     * Builds one static part per traced point: the constructor, the getter, the setter, toXml and
     * the static initialization, each tied to this class and its source name. The first four feed
     * Factory.makeJP at run time, and the last is handed to initLogger.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("Rolee_SelectorReferenceEnumeration.java", eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRolee_SelectorReferenceEnumeration", "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration", "", "", "", "java.lang.String"), 20);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRolee_SelectorReferenceEnumeration", "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration", "java.lang.String", "param", "", "void"), 28);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration", "", "", "", "java.lang.String"), 37);
        ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration"), 0);
    }

    static {
        // The order matters. The static parts must exist before initLogger receives the last one,
        // and the aspect instance must be assigned before localAspectOf is called below.
        ajc$preClinit();
        // The aspect instance is created under this class's fully qualified name.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Rolee_SelectorReferenceEnumeration");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
    }

}
