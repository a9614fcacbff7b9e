/*
 * Represents one role-assigner identifier: the identifier text, plus a
 * Role_AssignerReferenceEnumeration giving its kind. toXml renders the pair as an XML fragment.
 * Every constructor and accessor call is wrapped in tracing on a per-class ConnectorTracingAspect.
 * A JoinPoint built from the matching static descriptor is reported on entry, then on exit with
 * the result, or on a throwable that is then rethrown. toXml writes nothing unless the type is
 * set. Otherwise it appends the type's own XML, followed by the escaped text and a closing bsvc:ID
 * tag.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Role_AssignerObjectIDType
    implements XmlRequest
{
    /**
     * Identifier text, stored as given; it is escaped only when written into the XML.
     */
    protected String localString;
    /**
     * Kind of identifier; while it is null, toXml emits nothing, even when localString is set.
     */
    protected Role_AssignerReferenceEnumeration localType;

    // Per-type tracing aspect instance and the join point descriptors it is called with.
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;

    static {
        // The descriptors must exist before initLogger below reads ajc$tjp_6.
        ajc$preClinit();
        // Created before any traced member can run; localAspectOf only returns this field.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
    }

    public Role_AssignerObjectIDType() {
        // The join point records this object as both the executing object and the target.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    public String getString() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String value = this.localString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, value);
            return value;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the value of the string property.
     * 
     * @param param
     */
    public void setString(String param) {
        // The argument is captured in the join point, so the tracer sees the value being set.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // No checks apply here: null and text of any length are accepted.
            localString = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toString() {
        // Not traced; returns the raw, unescaped text, with null printed as "null".
        return String.valueOf(localString);
    }
    
    /**
     * Gets the value of the type property.
     * 
     * @return
     *         possible object is
     *         {@link Role_AssignerReferenceEnumeration }
     *         
     */
    public Role_AssignerReferenceEnumeration getType() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Role_AssignerReferenceEnumeration value = this.localType;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, value);
            return value;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the value of the type property.
     * 
     * @param param
     */
    public void setType(Role_AssignerReferenceEnumeration param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            localType = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toXml() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder jrc = new StringBuilder();
            // The type markup and the text are skipped together when the type is missing, so
            // identifier text on its own never produces a lone closing tag.
            if (localType != null) {
                jrc.append(localType.toXml());
                // MessageFormat places the escaped text before the closing tag; the pattern
                // contains no quotes, so it is copied literally. If localString is null, escapeXml
                // returns null and MessageFormat prints it as "null". Example: the text "A&B"
                // gives "A&amp;B</bsvc:ID>" followed by a newline.
                jrc.append(MessageFormat.format("{0}</bsvc:ID>\n", escapeXml(localString)));
            }
            // This is the empty string when the type is null.
            String xml = jrc.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
            return xml;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Replaces the five characters that have meaning in XML with their entities, so the value
     * cannot end or alter the element. Every other character is copied unchanged, and null returns
     * null. Example: "A&B<1>" becomes "A&amp;B&lt;1&gt;".
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length as a starting capacity; entities only make the output longer.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            // Works one char at a time, so the two halves of a surrogate pair fall to the default
            // case and are copied unchanged.
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Single entry point for all tracing calls in this class.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used for tracing.
    private static void ajc$preClinit() {
        // ajc$tjp_6, the static-initialization descriptor, is built last but is the first one
        // used, by the static initializer.
        Factory factory = new Factory("Role_AssignerObjectIDType.java", Role_AssignerObjectIDType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType", "", "", ""), 11);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getString",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType", "", "", "",
                "java.lang.String"), 33);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setString",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType", "java.lang.String", "param",
                "", "void"), 41);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getType",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType", "", "", "",
                "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration"), 53);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setType",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType",
                "eldevan.connector.workday.xml.staffing.Role_AssignerReferenceEnumeration", "param", "", "void"),
                61);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "toXml",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType", "", "", "",
                "java.lang.String"), 66);
        ajc$tjp_6 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType"), 0);
    }
}
